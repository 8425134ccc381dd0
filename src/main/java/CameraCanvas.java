/*
 * Shows a live camera preview and turns it into a captured image file that the user names, reviews
 * and then saves or sends. show() records the screen to return to, puts up a command menu, raises
 * MXit.cameraLock and starts capture. startCapture tries a list of capture locators, then sizes
 * and centres the preview inside the list body area. onEvent drives the rest: it opens an encoding
 * and size menu that buildEncodingMenu builds once, takes a snapshot into pendingSnapshot, shows a
 * review form, and dispatches or sends the file. player, videoControl and pendingSnapshot are
 * shared by these steps and are reset by stopPlayer and clearState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas
        extends Canvas
        implements ImageListener {
    /**
     * Its final argument equals the onEvent case that takes the snapshot, and keyPressed posts it
     * on 5 or FIRE.
     */
    private MenuCommand backCommand = new MenuCommand(22, Command.OK, 4, (short) 35);
    private MenuCommand saveCommand = new MenuCommand(208, (short) 37);
    private MenuCommand retakeCommand = new MenuCommand(13, (short) 36);
    private MenuCommand nextCommand = new MenuCommand(24, (short) 98);
    /**
     * Its final argument equals the onEvent case that stops the preview and restores the camera
     * lock.
     */
    private MenuCommand cancelCommand = new MenuCommand(1, Command.BACK, 2, (short) 55);
    /**
     * Single shared canvas, created lazily by show() and reused on every later call.
     */
    public static CameraCanvas instance;
    /**
     * Screen that was on top when show() ran, and the screen that cancel, done and errors return
     * to.
     */
    private UiScreen returnScreen;
    private UiScreen form;
    /**
     * Stays null unless a gallery contact exists apart from the snapshot owner; case 2 reads its
     * first box into saveToGallery.
     */
    private ChoiceGroup galleryChoice;
    private Player player;
    private VideoControl videoControl;
    private ListScreen commandMenu;
    private TextField nameField;
    /**
     * Captured file waiting to be saved or sent; clearState and a successful send reset it to
     * null.
     */
    private FileData pendingSnapshot;
    private ListScreen encodingMenu;
    /**
     * Holds MXit.cameraLock as it was before show() set it to true, so that case 55 can put it
     * back.
     */
    private boolean previousCameraLock;

    public CameraCanvas() {
        if (MXit.fullScreen) setFullScreenMode(true);
        setCommandListener(MXit.getCommandListener());
    }


    public final void paint(Graphics g) {
        // After delegating the paint to the main canvas, a frame is drawn one pixel outside the
        // video area, clipped to the command menu's inner body.
        MainCanvas.pendingPaintState = 27;
        MainCanvas.instance.paint(g);

        if ((commandMenu != null) && (videoControl != null)) {
            FormElementHeightLayout box = commandMenu.getBodyLayout();
            g.setClip(box.innerX, box.innerY, box.innerWidth, box.innerHeight);
            g.setColor(Colors.getColor(0));
            g.drawRect(videoControl.getDisplayX() - 1, videoControl.getDisplayY() - 1,
                    videoControl.getDisplayWidth() + 1, videoControl.getDisplayHeight() + 1);
        }
    }


    private boolean startCapture() {
        // An existing player is only restarted, so the locator probing runs only when no player is
        // left.
        if (player != null)
            return resumePlayer();

        String[] captureSources = {"image", "camera", "video", "video?encoding=jpeg", "encoding=jpeg", "camera?encoding=jpeg", "image?encoding=jpeg"};

        for (int i = 0; i < captureSources.length; ) {
            try {
                // The index advances inside this call, so a failure at any step moves the next
                // pass on to the next locator; if all seven fail, false is returned.
                this.player = Manager.createPlayer("capture://" + captureSources[i++]);
                this.player.realize();

                this.videoControl = (VideoControl) this.player.getControl("VideoControl");
                this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                int fullW = 0, fullH = 0;

                try {
                    // Switching to full screen briefly reveals the full display size, which
                    // decides portrait orientation; on failure both stay 0 and the layout is
                    // treated as landscape.
                    if (MXit.fullScreen) {
                        this.videoControl.setDisplayFullScreen(true);
                        fullW = this.videoControl.getDisplayWidth();
                        fullH = this.videoControl.getDisplayHeight();

                        this.videoControl.setDisplayFullScreen(false);
                    }
                } catch (Throwable ignore) {
                }
                boolean fullScreenPortrait = fullH > fullW;

                int zoomW = this.videoControl.getDisplayWidth(), zoomH = this.videoControl.getDisplayHeight();

                FormElementHeightLayout lbox;
                int parentX = (lbox = ListScreen.instance.getBodyLayout()).x;
                int parentY = lbox.y;
                int parentW = lbox.width;
                int parentH = lbox.height;

                // Step down through the standard preview sizes until the 4:3 frame fits the body area
                // or no smaller size is left
                int[] sizes = {120, 160, 240, 320, 480, 640};
                int sizeIndex = sizes.length - 1;
                // Example, landscape with a 176x200 body: the first size not above 176 is 160,
                // giving 160x120, and since 120 < 200 the loop stops. With a 100-high body, 120 >=
                // 100 forces another pass that yields 120x90. If no size fits, newMax keeps its
                // last value.
                int targetW = fullScreenPortrait ? parentH : parentW;
                int newMax = fullScreenPortrait ? zoomH : zoomW;
                boolean losingData = false;
                while (!losingData && sizeIndex >= 0) {
                    for (; sizeIndex >= 0; sizeIndex--) {
                        if (sizes[sizeIndex] <= targetW) {
                            newMax = sizes[sizeIndex--];
                            break;
                        }
                    }
                    if (fullScreenPortrait) {
                        zoomH = newMax;
                        // Integer division runs first, so 160 gives 160/4*3 = 120 and 120 gives
                        // 90.
                        zoomW = newMax / 4 * 3;
                        if (zoomW >= parentW) continue;
                        losingData = true;
                        continue;
                    }
                    zoomW = newMax;
                    zoomH = newMax / 4 * 3;
                    if (zoomH >= parentH) continue;
                    losingData = true;
                }


                this.videoControl.setDisplaySize(zoomW, zoomH);
                // The device may adjust the requested size, so the menu is built from the size it
                // actually reports; it is built on the first capture only.
                buildEncodingMenu(this.videoControl.getDisplayWidth(), this.videoControl.getDisplayHeight());
                // Subtraction binds tighter than the shift, so each axis is offset by half the
                // spare space, e.g. (176-160)>>1 = 8.
                this.videoControl.setDisplayLocation(parentX + (parentW - zoomW >> 1), parentY + (parentH - zoomH >> 1));

                repaint();
                // The frame is painted before the player starts, so the preview border appears
                // around the video area.
                serviceRepaints();
                this.player.start();
                return true;
            } catch (Exception e) {
                stopPlayer();
            }
        }
        return false;
    }


    public final void showNotify() {
        MainCanvas.requestRelayout();
    }

    public final void clearState() {
        this.pendingSnapshot = null;
        this.returnScreen = null;
        this.commandMenu = null;
        this.nameField = null;
    }

    void stopPlayer() {
        try {
            // The player is closed and both fields are cleared, so the next startCapture probes
            // the locators again; any exception is ignored.
            if (this.player != null) {
                this.player.close();
                this.player = null;
                this.videoControl.setVisible(false);
                this.videoControl = null;
            }
        } catch (Exception ignore) {
        }
    }


    public static void show() {
        // Without capture support the call returns at once and nothing is shown.
        if (!MXit.canCapture) {
            return;
        }

        UiScreen returnScreen = MainCanvas.peekScreen();

        if (instance == null) {
            instance = new CameraCanvas();
        }

        MainCanvas.display.setCurrent(instance);
        // Blocks in 100 ms steps until the canvas is on screen, because the direct video display
        // needs a shown canvas.
        while (!instance.isShown()) {
            MXit.sleep(100L);
        }

        instance.returnScreen = returnScreen;

        // The command menu is built once; in full-screen mode the commands replace done and back
        // on the list screen, otherwise they are added to the canvas.
        if (instance.commandMenu == null) {
            instance.commandMenu = new ListScreen(returnScreen, 21, 37);
            if (MXit.fullScreen) {
                instance.commandMenu.removeCommand(MenuCommand.doneCommand);
                instance.commandMenu.removeCommand(MenuCommand.backCommand);
                instance.commandMenu.addCommand(instance.backCommand);
                instance.commandMenu.addCommand(instance.cancelCommand);
                instance.commandMenu.addCommand(instance.saveCommand);
                instance.commandMenu.setListener(instance);
            } else {
                instance.addCommand(instance.backCommand);
                instance.addCommand(instance.saveCommand);
                instance.addCommand(instance.cancelCommand);
                instance.commandMenu.setListener(instance);
            }
        }

        instance.previousCameraLock = MXit.cameraLock;
        MXit.cameraLock = true;

        MainCanvas.instance.showScreen(instance.commandMenu);
        boolean ok;
        if ((ok = instance.startCapture())) {
            MainCanvas.setCurrentCanvas(instance);
            instance.videoControl.setVisible(true);
        }

        if (!ok) {
            // When no preview could start, message 1104 is shown and the user returns to
            // returnScreen.
            MainCanvas.showMessageById(1104, returnScreen, false);
        }
    }

    private final boolean resumePlayer() {
        try {
            repaint();
            serviceRepaints();
            this.player.start();
            return true;
        } catch (MediaException mediaex) {
            stopPlayer();

            return startCapture();
        } catch (Exception e) {
            stopPlayer();
        }

        return false;
    }

    /**
     * Stops and restarts the existing player; it does nothing when no player is present and
     * ignores errors.
     */
    public static synchronized void restart() {
        if ((instance == null) || (instance.player == null)) {
            return;
        }
        try {
            instance.player.stop();
            instance.player.start();
        } catch (Exception ignore) {
        }
    }


    private void buildEncodingMenu(int width, int height) {
        if (this.encodingMenu != null) {
            return;
        }

        // The encodings property is a space-separated list of capture specs, parsed below as
        // name=value pairs joined by '&'.
        String encodings = MXit.getProperty("video.snapshot.encodings", "");

        this.encodingMenu = new ListScreen(null, 208, 0, 45);
        this.encodingMenu.setListener(this);

        this.encodingMenu.addCommand(new MenuCommand(1, Command.BACK, 1, (short) 49));

        this.encodingMenu.addActionItem(374);

        boolean hasPng = false;
        if (encodings.indexOf("=png") != -1) {
            this.encodingMenu.addLabelItem(new StringBuffer().append("   ").append(MXit.getString(375)).toString()).data = "png";
            hasPng = true;
        }

        // JPEG is always listed when PNG is not, so the encoding group is never empty.
        if ((!hasPng) || (encodings.indexOf("=jpeg") != -1)) {
            this.encodingMenu.addLabelItem(new StringBuffer().append("   ").append(MXit.getString(376)).toString()).data = "jpg";
        }

        ItemNode defaultItem;
        // The stored encoding preference is checked if it matches an item, otherwise the last item
        // added so far.
        if ((defaultItem = this.encodingMenu.findItemByData(MXit.encodingPref, 0)) == null) {
            defaultItem = this.encodingMenu.getItem(this.encodingMenu.getItemCount() - 1);
        }
        defaultItem.setChecked(true);

        this.encodingMenu.addActionItem(377);

        String[] parts = MXit.split(encodings, ' ');
        int added = 0;
        String unit = MXit.getString(319);
        // Specs are walked from last to first, and only those that give both width and height
        // within 640 are listed; a spec that throws is skipped.
        for (int i = parts.length - 1; i >= 0; i--) {
            try {
                String w = MXit.getParam("width", parts[i], '&');
                String h = MXit.getParam("height", parts[i], '&');
                if (("".equals(w)) || ("".equals(h))) continue;
                int sizeW = MXit.parseInt(w, 0);
                int sizeH = MXit.parseInt(h, 0);
                if ((sizeW <= 640) && (sizeH <= 640)) {
                    added++;
                    ItemNode item = this.encodingMenu.addLabelItem(new StringBuffer().append("   ").append(w).append(" x ").append(h).append(" ").append(unit).toString());
                    item.data = parts[i];
                }
            } catch (Exception ignore) {
            }
        }
        // When no usable size was listed, three sizes halving from 640 are made, e.g. 640x480,
        // 320x240 and 160x120 for a wider display, or 480x640 down to 120x160 for a taller one.
        if (added == 0) {
            int size = 640;
            for (int i = 0; i < 3; i++) {
                int w = width > height ? size : size / 4 * 3;
                int h = height > width ? size : size / 4 * 3;

                // With skipSmallest set, a 120x160 entry stops the list instead of being added.
                if ((!MXit.skipSmallest) || (w != 120) || (h != 160)) {
                    ItemNode item = this.encodingMenu.addLabelItem(new StringBuffer().append("   ").append(w).append(" x ").append(h).append(" ").append(unit).toString());
                    item.data = new StringBuffer().append("encoding=jpeg&width=").append(w).append("&height=").append(h).toString();
                } else
                    break;
                size /= 2;
            }
        }
        ItemNode defaultSize;
        if ((defaultSize = this.encodingMenu.findItemByData(MXit.sizePref, 0)) == null) {
            defaultSize = this.encodingMenu.getItem(this.encodingMenu.getItemCount() - 1);
        }
        defaultSize.setChecked(true);

        this.encodingMenu.relayout();
    }


    public final void onEvent(MenuCommand event) {
        switch (event.type) {
            case 37:
                // Case 37 reparents the encoding menu and shows it without the shared back
                // command.
                this.encodingMenu.setParent(event.parent);
                this.encodingMenu.removeCommand(MenuCommand.backCommand);
                MainCanvas.instance.showScreen(this.encodingMenu);
                return;
            case 49:
                MainCanvas.instance.showScreen(this.commandMenu);
                MainCanvas.setCurrentCanvas(this);
                return;
            case 12:
                ItemNode item;
                // The checked encoding and size choices become the stored preferences, with a null
                // item data stored as an empty string, and the settings are then saved.
                if ((item = this.encodingMenu.selectedChoice(374)) != null) {
                    MXit.encodingPref = item.data == null ? "" : (String) item.data;
                }
                if ((item = this.encodingMenu.selectedChoice(377)) != null) {
                    MXit.sizePref = item.data == null ? "" : (String) item.data;
                }
                MainCanvas.requestUpdate();
                MXit.saveSettings();
                return;
            case 55:
                stopPlayer();
                MXit.cameraLock = this.previousCameraLock;
                MainCanvas.instance.showScreen(this.returnScreen);
                return;
            case 98:
                // The text in the name field is copied into the snapshot before it is handed on.
                if (this.nameField != null) {
                    this.pendingSnapshot.fileName = this.nameField.getString();
                }
                event.data = this.pendingSnapshot;
                ListScreen.showScreen(98, event);
                return;
            case 3:
                MainCanvas.instance.showScreen(this.returnScreen);
                return;
            // Case 5 abandons everything: the preview stops, the previous screen returns and the
            // snapshot state is cleared.
            case 5:
                stopPlayer();
                MainCanvas.instance.showScreen(this.returnScreen);
                clearState();
                return;
            case 179:
                MainCanvas.instance.showScreen(this.returnScreen);
                DeviceInfo.processFile(this.pendingSnapshot, 0L);
                return;
            case 36:
                if (this.pendingSnapshot != null) {
                    if (this.nameField != null) {
                        this.pendingSnapshot.fileName = this.nameField.getString();
                    }
                    // The renamed snapshot is then handled by a nested onEvent call with the
                    // shared select command.
                    onEvent(MenuCommand.selectCommand);
                }
                return;
            // A snapshot whose id is -1 is dispatched and cleared. Otherwise it is announced
            // in the current conversation and sent to the current user. Exceptions here are
            // ignored.
            case 2:
                try {
                    if (this.pendingSnapshot.id == -1L) {
                        try {
                            if (this.galleryChoice != null) {
                                this.pendingSnapshot.saveToGallery = this.galleryChoice.isSelected(0);
                            }
                            MainCanvas.instance.dispatch(this.pendingSnapshot);
                            MainCanvas.instance.showScreen(this.returnScreen);
                        } finally {
                            if (instance != null) {
                                clearState();
                            }
                        }
                    } else {
                        ChatScreen chat = MainCanvas.currentUser.getConversation();
                        chat.addMessage(this.pendingSnapshot.fileName + MXit.getString(333) + this.pendingSnapshot.owner, -1);
                        DeviceInfo.sendFile(this.pendingSnapshot, MainCanvas.currentUser);
                        this.pendingSnapshot = null;
                    }
                } catch (Exception ignore) {
                }
                return;
            case 35:
                int errorMessageId = 0;
                try {
                    byte[] raw = null;
                    String spec = null;
                    if ((item = this.encodingMenu.selectedChoice(377)) != null) {
                        spec = (String) item.data;
                    }
                    // Choosing PNG rewrites the size spec, e.g.
                    // "encoding=jpeg&width=320&height=240" becomes
                    // "encoding=png&width=320&height=240", or the spec becomes "encoding=png" when
                    // no size is chosen.
                    if (((item = this.encodingMenu.selectedChoice(374)) != null) && (item.data != null) && (item.data.equals("png"))) {
                        if (spec == null) {
                            spec = "encoding=png";
                        } else {
                            spec = MXit.replace(spec.toLowerCase(), "jpeg", "png");
                        }
                    }

                    try {
                        raw = this.videoControl.getSnapshot(spec);
                    } catch (SecurityException secex) {
                        errorMessageId = 1109;
                    } catch (Exception ex) {
                        raw = this.videoControl.getSnapshot(null);
                    }
                    if (raw != null) {
                        this.pendingSnapshot = new FileData(raw);
                        this.pendingSnapshot.owner = MainCanvas.currentUser;
                        // Width and height are read from the spec here; when the image is decoded
                        // below, its real dimensions take their place in the form.
                        this.pendingSnapshot.width = MXit.parseInt(MXit.getParam("width", spec, '&'), 0);
                        this.pendingSnapshot.height = MXit.parseInt(MXit.getParam("height", spec, '&'), 0);
                        this.pendingSnapshot.fileName = new StringBuffer().append(MXit.getString(355)).append(MXit.timestampText()).append('.').append(FileData.extensionFor(this.pendingSnapshot.type)).toString();
                        this.pendingSnapshot.flags = 1025;
                        FileData data = this.pendingSnapshot;

                        this.form = new UiScreen(new Form(MXit.getString(353)), null, this, 3, 5);

                        // Here isPortrait means the return screen has type 102; it adds the avatar
                        // command when filtering is allowed and leaves out retake and next.
                        boolean isPortrait = this.returnScreen.type == 102;

                        this.form.addCommand(MenuCommand.cancelCommand);
                        if ((MXit.allowFilter) && (isPortrait))
                            this.form.addCommand(MenuCommand.useAsAvatarCommand);
                        this.nameField = new TextField(MXit.getString(413), MXit.truncate(data.fileName, 32), 32, MXit.textConstraints());
                        this.form.addItem(this.nameField);
                        int width;
                        int height;
                        // Snapshots above four times the canvas area are not decoded and only note
                        // 1117 is shown, e.g. on a 240x320 canvas the limit is 307200, so 640x480
                        // is still decoded but 640x640 is not.
                        if ((width = data.width) * (height = data.height) > (getWidth() * getHeight() << 2)) {
                            this.form.addItem(new StringItem(null, MXit.getString(1117)));
                        } else {
                            Image img = MXit.createImage(data.imageRef);
                            width = img.getWidth();
                            height = img.getHeight();

                            ImageItem imgItem = new ImageItem(null, img, ImageItem.LAYOUT_CENTER, null);
                            imgItem.setPreferredSize(this.commandMenu.getBodyLayout().innerWidth, this.commandMenu.getBodyLayout().innerHeight);
                            this.form.addItem(imgItem);

                            Contact galleryAlbum;
                            // The gallery choice is only added when a contact of type 8192 exists
                            // and is not the owner of the snapshot. A self-type owner whose label
                            // equals that contact's name also counts as the owner.
                            if (((galleryAlbum = Contact.findByType(8192)) == null) || ((data.owner.isSelfType()) && (galleryAlbum.displayName.equals(data.owner.label))) ||
                                    (data.owner == galleryAlbum)) {
                                this.galleryChoice = null;
                            } else {
                                this.galleryChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{MXit.getString(328)}, null);
                                this.galleryChoice.setSelectedIndex(0, false);
                                this.form.addItem(this.galleryChoice);
                            }
                        }

                        // The summary line reads e.g. "320x240 - " followed by the file size and
                        // string 357.
                        this.form.addItem(new StringItem(MXit.getString(356), new StringBuffer().append(width).append("x").append(height).append(" - ").append(data.getSize()).append(MXit.getString(357)).toString()));

                        if (!isPortrait) {
                            this.form.addCommand(this.retakeCommand);
                            this.form.addCommand(this.nextCommand);
                        }
                        MainCanvas.instance.showScreen(this.form);
                    }
                } catch (OutOfMemoryError oome) {
                    errorMessageId = 1112;
                    this.pendingSnapshot = null;
                } catch (Throwable ex) {
                    errorMessageId = 1110;
                    this.pendingSnapshot = null;
                }
                // The preview always stops after a snapshot attempt; when no image was captured,
                // an error form or the return screen is shown and the state is cleared.
                stopPlayer();
                if ((this.pendingSnapshot == null) || (this.pendingSnapshot.imageRef == null)) {
                    if (errorMessageId != 0) {
                        MainCanvas.showForm(MXit.getString(errorMessageId), this.returnScreen, false, null);
                    } else {
                        MainCanvas.instance.showScreen(this.returnScreen);
                    }
                    clearState();
                }
                return;
        }
    }


    public final void keyPressed(int key) {
        // 4 or LEFT cancels straight away, while 5 or FIRE posts the capture command so that it is
        // handled later.
        if ((key == Canvas.KEY_NUM4) || (getGameAction(key) == Canvas.LEFT)) {
            onEvent(this.cancelCommand);
            return;
        }


        if ((key == Canvas.KEY_NUM5) || (getGameAction(key) == Canvas.FIRE)) {
            MenuCommand.post(this.backCommand, this);
            return;
        }

        // 5 and FIRE have already returned above, so only keys with a nonzero soft-key mapping
        // reach the main canvas; all other keys are ignored.
        if ((key == Canvas.KEY_NUM5) || (MainCanvas.mapSoftKey(key) != 0) || (getGameAction(key) == Canvas.FIRE)) {
            MainCanvas.instance.keyPressed(key);
        }
    }
}
