import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public final class MainCanvas extends Canvas
        implements ImageListener, Runnable, ItemCommandListener, ItemStateListener {
    public static boolean enabled = false;
    public static MainCanvas instance;
    public static Display display;
    private static int lastHeight;
    private static int lastWidth;
    public static int canvasHeight;
    public static int canvasWidth;
    public boolean busy;
    public static long frameTime;

    private static Vector pendingActions = new Vector();
    private String statusText = "";
    private String subtitle = "";
    private String statusText2 = "";

    private String pendingText;
    public String[] labels;
    public String[] choiceCodes;
    private boolean hasChoices;
    private String inputText;
    private boolean me;
    public static Contact currentUser = new Contact();
    public static long connectStartTime;
    public static String clockText = "";
    public static boolean exitRequested;
    public boolean active;
    public static int state = 1;
    private static boolean active3;
    private static Vector screenStack = new Vector();
    private Vector commandList = new Vector();
    private Vector queue = new Vector();
    public int menuDepth = 0;
    Image logoImage;
    
    private UiScreen currentScreen2;
    public int currentPage;
    public UiScreen currentScreen;
    private static ListScreen dialog;
    public static ListScreen mainScreen;
    private ListScreen optionsList;
    public static ListScreen[] listScreens;
    private ChatScreen dialogScreen;
    public CardDeck cardDeck;
    private boolean keyHeld;
    private boolean pointerDragged;
    private long lastInputTime;
    private long lastUpdateTime;
    private long lastKeyTime;
    public static int chatUnread;
    public static int pendingPaintState;
    private boolean layoutDirty;
    private int keyRepeat;
    private int selectedIndex = -1;
    public static int scrollX;
    public static int scrollY;
    private boolean splashSkipped;

    private String[] backgroundFiles = new String[]{"plas1.png", "plas2.png"};
    private int[] frameDelays = new int[2];
    private boolean[] frameLoaded;
    public int frameIndex;
    private Image backBuffer;
    private boolean clearOnResume;
    private boolean debugOverlay;

    public final void run() {
        //Main application loop
        int loopCounter = 0;
        if (MXit.fullScreen) {
            setFullScreenMode(true);
        }
        setCurrentCanvas(this);
        while (!instance.isShown()) {
        }
        instance.serviceRepaints();
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        while (state != 5) {
            if (DeviceInfo.active && !me && !MXit.connected && DeviceInfo.mode != 1) {
                if (DeviceInfo.isReady()) {
                    DeviceInfo.prepare();
                    DeviceInfo.mode = 1;
                    DeviceInfo.start();
                }
            }

            if (active) {
                //Background
                if (instance.isShown()) {
                    requestRepaint(4);
                }
                MXit.sleep(200);
                loopCounter++;

                MXit.tick();
            }
            
            else if (state == 1) {
                //Boot
                boot:
                {
                    boolean showBranding, firstInstance, branded;
                    boolean doAutoLogin = false;

                    firstInstance = frameIndex == 0;

                    //Stored key differs from the current one
                    byte[] bytes = MXit.readRecord("p");
                    branded = bytes == null || !(new String(bytes).equals(MXit.getPlatformId()));

                    showBranding = (frameIndex == 0 && branded);

                    if (showBranding) {
                        state = 2;
                        MXit.startWorker();
                        while (state == 2) {
                                instance.repaint();
                                MXit.sleep(500);
                        }
                        if (state == 5) {
                            break boot;
                        }
                    }
                    frameLoaded = new boolean[2];
                    try {
                        if (!MXit.connected) {
                            MXit.loadSettings();
                            ListScreen.loadFonts();
                            ListScreen.setLargeFont(false);
                            ListScreen.loadImages();
                        }
                        do {
                            splashSkipped = false;

                            long startBank = 0;
                            if (frameIndex == 0) {
                                if (branded) {
                                    MXit.loginAttempts = 0;
                                    MXit.connectAttempts = 0;
                                    MXit.resetSession();
                                    MXit.resetCounters();
                                }
                                doAutoLogin = MXit.isRegistered() && MXit.rememberPassword && MXit.autoLogin && MXit.lastSessionOk;
                                if (MXit.strictAutoLogin && !MXit.lastSessionOk) {
                                    doAutoLogin = false;
                                }
                                MXit.lastSessionOk = false;
                                MXit.saveSettings();
                                Packet.loadImage(
                                        (byte[]) Colors.imageData.get(
                                                backgroundFiles[frameIndex]));
                                frameDelays[frameIndex] = 1500;
                            }
                            else {
                                int index = MXit.resourceList.indexOf(
                                        backgroundFiles[frameIndex]);
                                if (index != -1) {
                                    //The failure count follows the file name
                                    index = (index - 1) + 2;
                                    int fails = MXit.parseInt(
                                            (String) MXit.resourceList.elementAt(index), 3);
                                    if (fails < 3) {
                                        try {
                                            Packet.loadImage(
                                                    MXit.readRecord(backgroundFiles[
                                                    frameIndex]));
                                        }
                                        catch (Throwable ex2) {
                                            MXit.resourceList.setElementAt(Integer.toString(fails + 1), index);
                                            MXit.saveSettings();
                                        }
                                    }
                                }
                            }
                            if (backBuffer != null) {
                                requestRepaint(8);
                                serviceRepaints();
                                long time = System.currentTimeMillis() +
                                        frameDelays[frameIndex];
                                if (frameIndex == 0) {
                                    lastWidth = canvasWidth;
                                    lastHeight = canvasHeight;
                                }
                                while (debugOverlay || (!splashSkipped && time > System.currentTimeMillis())) {
                                    Thread.sleep(50);
                                    if (frameLoaded[frameIndex]) {
                                        if (startBank == 0) {
                                            startBank = System.currentTimeMillis() +
                                                    300;
                                            clearOnResume = true;
                                        }
                                        else {
                                            if (startBank > System.currentTimeMillis()) {
                                                clearOnResume = false;
                                            }
                                        }
                                        requestRepaint(8);
                                    }
                                }
                            }
                        }
                        while (frameIndex + 1 < 2 &&
                               ++frameIndex > 0);
                    }
                    catch (Throwable ex3) {}
                    Colors.imageData = null;
                    state = 3;
                    if (firstInstance) {
                        initMenus();
                        if (MXit.hasStoredLogin() && !handleAction(3)) {
                            MXit.userName = "";
                            MXit.userPassword = "";
                            MXit.userNickname = "";
                            MXit.userCountry = "";
                            MXit.userLanguage = "";
                            MXit.userBirthDate = "";
                            MXit.userGender = "";
                            MXit.userLocation = "";
                            doAutoLogin = false;
                        }
                        if (MXit.isRegistered()) {
                            if (doAutoLogin) {
                                MXit.pendingAction = 1;
                                DeviceInfo.runPending();
                            }
                            else {
                                createScreen(1, true);
                            }
                        }
                        else {
                            showScreen(dialogScreen);
                        }
                    }
                    else {
                        showScreen(mainScreen);
                    }
                    if (canvasWidth > 0 && canvasWidth <= 128 ||
                        canvasHeight > 0 && canvasHeight <= 160) {
                        ListScreen.itemPadding = 24;
                    }
                    playPendingSounds();
                    resetIdleTimer();
                }
            }

            else {
                //Main
                try {
                    UiScreen screen = topScreen();

                    //Screen onShow
                    if (keyRepeat == 0) {
                        if (screen.active) {
                            screen.onShow();
                        }
                    }

                    synchronized (pendingActions) {
                        if (!pendingActions.isEmpty() &&
                                (isTopScreenId(20) ||
                                 screen.style == 3)) {
                            Contact c = (Contact) pendingActions.firstElement();
                            if (c.isInfoType()) {
                                buildAlert(topScreen(), c.secondary_info, false,
                                           false, null, MenuCommand.infoCommand,
                                           4);
                            }
                            else {
                                String msg = MXit.getText(1009) +
                                        (c.isAliasDifferent() ?
                                         c + " (" + c.getDisplayAddress() + ")" :
                                         c.getDisplayAddress()) +
                                        ((c.secondary_info == null ||
                                          c.secondary_info.equals("")) ?
                                         "" : "\n" +
                                         MXit.fontCode(ListScreen.
                                                getFontMetric(
                                                4,
                                                null)) + c + ": " +
                                         c.secondary_info);
                                buildAlert(topScreen(), msg, false, false, null,
                                           MenuCommand.homeCommand,
                                           4);
                            }
                        }
                    }
                    if (loopCounter % 25 == 0) {

                        //Refresh contact statuses
                        if (loopCounter % 500 == 0 && MXit.loggedIn &&
                            Contact.checkRefreshTimeouts()) {
                            setPendingFlags(2);
                        }

                        if (MXit.connected &&
                            MXit.idleTimeout != -1 &&
                            !exitRequested &&
                            MXit.timeoutMode == 1 &&
                            System.currentTimeMillis() - lastInputTime >
                            MXit.idleTimeout * 1000) {

                            exitRequested = true;
                            setNextState(2);
                        }
                        MXit.tick();

                        //Voicenote recording
                        VoiceRecordScreen vrScr =
                                VoiceRecordScreen.instance2;
                        if (vrScr != null && vrScr.startTime != -1L) {
                            //Update recording time
                            VoiceRecordScreen scr = vrScr;
                            long secLength = (System.currentTimeMillis() - scr.startTime) / 1000L;
                            String timeStr = MXit.padLeft(Long.toString(secLength), 4, '0');
                            scr.timeItem.setText(
                                    timeStr.substring(0, 2) +
                                    ":" +
                                    timeStr.substring(2, 4) +
                                    "/00:" +
                                    Long.toString(60L));

                            //If recording more than 1 min, then stop it
                            if (secLength >= 60L) {
                                scr.stopRecording(true);
                            }

                            requestRepaint(27);
                        }

                        //Start the worker for queued transfers
                        if (!MXit.transferQueue.isEmpty() && !MXit.transferRunning) {
                            MXit.transferRunning = true;
                            MXit.startWorker();
                        }

                    }

                    boolean doGc = false;
                    if (!doGc) {
                        repeatKey(screen);
                    }
                    if (loopCounter % 250 == 0) {
                        flushPending();
                    }
                    if (MXit.showClock && MXit.loggedIn && loopCounter % 1500 == 0) {
                        updateClock();
                        requestRepaint(2);
                    }
                    Thread.sleep(40);
                    ++loopCounter;
                }
                catch (Throwable ex) {
                }
            }

            if (loopCounter % 25 == 0) {
                if (DeviceInfo.active) {
                    if (DeviceInfo.mode != 1) {
                        DeviceInfo.readState();
                        DeviceInfo.readSignal();
                        DeviceInfo.readBattery();
                    }
                    else {
                        DeviceInfo.poll();
                    }
                    DeviceInfo.publish();
                    CachedImage.startLoader();
                }

                if (MXit.backgroundSync && MXit.connected && !MXit.syncRunning &&
                    (!MXit.outbox.isEmpty() ||
                     !MXit.inbox.isEmpty())) {
                    MXit.syncRunning = true;
                    MXit.startWorker();
                }
            }
        }
    }

    private final void flushPending() {
        synchronized (commandList) {
        if (commandList.size() > 0) {
            Vector removeCommands = new Vector();
            Vector v = commandList;
            {
                int mask = menuDepth;
                while (v.size() > 0) {
                    Packet c = (Packet) v.firstElement();
                    mask = processPacket(mask, c);
                    v.removeElement(c);
                }
                setPendingFlags(mask);
            }
        }
        }
    }

    private static void updateClock() {
        if (MXit.showClock) {
            clockText = MXit.formatDate( new Date(
                    TimeZone.getDefault().getRawOffset() ==
                    0 ? System.currentTimeMillis() : System.currentTimeMillis() - (connectStartTime * 1000)),
                    2,
                    false).substring(0, 5);
        }
    }

    private boolean isTimedOut() {
        if (!DeviceInfo.busy && lastUpdateTime + 10000L <= System.currentTimeMillis()) {
            return false;
        }
        return true;
    }

    public static int iconFor(Contact c) {
        if (c.isSelfType()) {
            if (c.showInList) {
                return 16;
            }
            else {
                return 17;
            }
        }
        return Contact.getResourceOffset(c.type, c.relation);
    }

    public final void bindItem(ItemNode item, Contact c) {
        if (item.isEditing()) {
            Contact contact = c;
            ItemNode itemnode = item;
            int state = -1;
            if (!itemnode.hasFlag(8)) {
                Vector contacts = Contact.findContactsByName(contact.displayName);
                boolean alert = false;
                boolean highlight = false;
                int count = contacts.size();
                for (int i = 0; i < count; ++i) {
                    Contact other = (Contact) contacts.elementAt(i);
                    alert |= other.hasUnread();
                    highlight |= other.isConversationOpen();
                    if (other.needsRefresh) {
                        if (!MXit.hideOffline ||
                            (MXit.hideOffline && !other.isOfflineContact())) {

                            contact.needsRefresh = true;
                        }
                    }
                }
                if (alert) {
                    state = 14;
                }
                else if (highlight) {
                    state = 15;
                }
            }
            else {
                contact.markRefreshed(true);
            }
            itemnode.index = iconFor( (Contact) itemnode.payload);
            itemnode.state = state;
        }
        else {
            item.index = iconFor(c);
            if (c.hasUnread() || c.relation == -2) {
                item.state = 14;
            }
            else if (c.isConversationOpen()) {
                item.state = 15;
            }
            else {
                item.state = ( -1);
            }
        }
        if (isTimedOut()) {
            c.markRefreshed(true);
            item.setHighlighted(false);
            return;
        }
        item.setHighlighted(c.isNeedsRefresh());
    }

    public static void showDialog(UiScreen home, String message, MenuCommand yesCommand) {
        buildAlert(home, message, false, false, null, yesCommand, 3);
    }

    public static final void showMessageById(int msgId, UiScreen h, boolean info) {
        if (msgId > 0) {
            showMessage(MXit.getText(msgId), h, info);
        }
    }

    public static final void showMessage(String msg, UiScreen h, boolean paint) {
        if (msg != null) {
            instance.showAlert(msg, h, paint, null, true, 2);
        }
    }

    public static final void showErrorById(int msgId, UiScreen h) {
        showError(MXit.getText(msgId), h);
    }

    public static final void showError(String msg, UiScreen h) {
        instance.showAlert(msg, h, false, null, false, 2);
    }

    public final void showAlert(String msg, UiScreen home, boolean forwardScreen, MenuCommand thirdCommand, boolean infoLabel, int fontSize) {
        if (forwardScreen) {
            DeviceInfo.active = false;
        }

        if (MXit.loggedIn) {
            if (active || state == 1) {
                active = false;
                screenStack.removeAllElements();
                screenStack.addElement(currentScreen2 == null ?
                        mainScreen :
                        currentScreen2);
            }
        }
        else {
            screenStack.removeAllElements();
            screenStack.addElement(dialogScreen);

        }
        UiScreen topScreen = topScreen();
        if (home == null && !forwardScreen) {
            home = topScreen;
        }
        if (home != null && UiScreen.isActionKey(home.style)) {
            home = home.parent;
        }
        if (topScreen instanceof ListScreen) {
            buildAlert(topScreen, msg, infoLabel, forwardScreen, home, null, fontSize);
        }
        else {
            showForm(msg, home, forwardScreen, null);
        }
        if (infoLabel) {
            MXit.vibrate(forwardScreen ? 200 : 50);
        }
    }

    private static void buildAlert(UiScreen h, String msg, boolean info, boolean setForward, UiScreen selection, MenuCommand thirdCommand, int fontSize) {
        ChatScreen owner = new ChatScreen(h, null, 4, 1);
        owner.clearCommands();
        MenuCommand t;
        if (setForward) {
            owner.addCommand2(MenuCommand.workerCommand);
        }
        else {
            if (fontSize == 5) {
                t = new MenuCommand(3, 4, 3, (short) 117);
            }
            else if (fontSize == 4) {
                t = new MenuCommand(5, 4, 3, (short) 24);
            }
            else if (fontSize == 2) {
                t = new MenuCommand(3, 4, 3, (short) 0);
            }
            else {
                t = new MenuCommand(23, 2, 2, (short) 0);
            }
            owner.addCommand2(thirdCommand);
            t.data = selection;
            owner.addCommand2(t);
        }
        Message m = new Message(null, 0, 7, (info ?
                ListScreen.getTitleText() :
                owner.getHeaderPrefix()) +
                                msg);
        m.flags |= 0x200;
        owner.appendMessage(m);
        instance.showScreen(owner);
    }

    public static final void showForm(String msg, UiScreen h, boolean clearTop, MenuCommand t) {
        UiScreen s;
        if (clearTop) {
            s = new UiScreen(new Form(null), null, instance, 16, 5);
            s.addCommand2(MenuCommand.workerCommand);
        }
        else {
            s = new UiScreen(new Form(null), h, null, 59, 5);
        }
        s.addCommand2(t);
        s.appendText(MXit.replace(msg, "\\/", "/"));
        instance.showScreen(s);
    }

    private static void clearUsmRecord() {
        MXit.deleteRecord("usm");
    }

    private void buildMenu(MenuCommand parent) {
        ChatScreen screen = parent != null ? (ChatScreen) parent.parent : null;
        int unsentCount;
        Vector commands;
        if (parent == null) {
            commands = Packet.getUnsent();
        }
        else {
            commands = (Vector) ((ChatScreen) topScreen()).owner;
            commands.removeElement(parent.data);
            unsentCount = commands.size();
            if (unsentCount == 0) {
                MXit.deleteRecord("usm");
                parent.parent = mainScreen;
                return;
            }
            if (screen == null) {
                screen = new ChatScreen(null, 54, 9, 89);
            }
            parent.parent = screen;
        }
        unsentCount = commands.size();
        if (unsentCount == 0) {
            MXit.deleteRecord("usm");
            return;
        }
        if (screen == null) {
            screen = new ChatScreen(null, 54, 9, 89);
        }
        screen.clearItems();
        screen.addCommand2(MenuCommand.noCommand);
        screen.addCommand2(MenuCommand.yesCommand);
        screen.setTitle(1054);
        screen.owner = commands;
        Vector items = new Vector();
        for (int j = 0; j < unsentCount; ++j) {
            Packet c1 = (Packet) commands.
                                 elementAt(j);
            if (c1.type == 27) {
                OutgoingMessage unsentMsg = (OutgoingMessage) c1.data;
                unsentMsg.contact = Contact.findByAddress(unsentMsg.contact.address);
                Message m = new Message(unsentMsg);
                m.text = unsentMsg.text + "  ";
                ChatScreen.addHeaderRow(3,
                                     4,
                                     MXit.profile.label,
                                     unsentMsg.contact.label,
                                     0, items);


                ChatScreen.addMessageRow(m.text, m, items);
                ChatScreen.addActionRow(MXit.getText(56),
                                       (short) 30, unsentMsg,
                                       screen.getRoot().parent, items);
            }
            else if (c1.type == 10 ||
                     c1.type == 34) {
                String address = MXit.split( ( (String) c1.args.elementAt(0)).
                                     substring("ms=".length()), '\u0001')[0];
                Contact c = Contact.findByAddress(address);

                String[] info = MXit.split((String) c1.args.elementAt(0), '\u0001');

                Message m = new Message(null, info[info.length-3] + "  ");
                ChatScreen.addHeaderRow(3,
                                     4, MXit.profile.label,
                                     c == null ? address : c.label,
                                     0, items);
                ChatScreen.addMessageRow(m.text, m,
                                     items);
                ChatScreen.addActionRow(MXit.getText(56),
                                       (short) 30, c1,
                                       screen.getRoot().parent, items);
            }
            ChatScreen.addMessageRow("\n", new Message(null, "\n"), items);
        }

        screen.setContent(null, items, 0, -1);
        currentScreen2 = screen;
    }

    private final void refreshItems() {
        //Rebuild contact list
        synchronized (Contact.contacts) {
            Vector contacts = Contact.contacts;
            Contact contact = null;

            //Screen rebuild -- Groupings
            if ( (menuDepth & 4) == 4 ||
                (menuDepth & 8) == 8) {
                if ( (menuDepth & 4) == 4) {
                    Contact.sortAll();
                }
                ItemNode item = null;
                ItemNode selection = mainScreen.getSelectedItem();
                if (selection != null) {
                    contact = (Contact) selection.payload;
                    selection = null;
                }
                mainScreen.clearItems();
                int newOnlineCount = 0;
                int conversationsCount = 0;
                int size = contacts.size();
                ItemNode newOnlineNode = null;
                int newOnlineId = 0;
                for (int i = 0; i < size; ++i) {
                    Contact c = (Contact) contacts.elementAt(i);
                    if (c.active && c.visible) {
                        if (c.isSelfType()) {
                            item = mainScreen.addLabel(c.displayName);
                            item.setFlag(c.showInList, 8);
                            if (newOnlineNode != null) {
                                newOnlineNode.text = newOnlineNode.text + " (" +
                                        newOnlineCount + ")";
                                if (MXit.hideOffline && conversationsCount > 0 &&
                                    newOnlineCount == 0 &&
                                    newOnlineId + 1 ==
                                    mainScreen.getItemCount()) {
                                    mainScreen.removeItem(newOnlineNode);
                                }
                            }
                            newOnlineCount = 0;
                            conversationsCount = 0;
                            newOnlineNode = item;
                            newOnlineId = mainScreen.getItemCount();
                        }
                        else {
                            item = new ItemNode(c.label, MenuCommand.
                                    searchCommand);
                            if (c.isSelectable()) {
                                if (newOnlineNode != null) {
                                    item.target = newOnlineNode;
                                }
                                if (c.isOfflineContact()) {
                                    ++conversationsCount;
                                }
                                else {
                                    ++newOnlineCount;
                                }
                            }
                            if (MXit.hideOffline && c.isOfflineContact() && !c.isConversationOpen()) {
                                continue;
                            }
                            mainScreen.addItem(item);
                        }
                        item.payload = c;
                        bindItem(item, c);
                        if (contact == c) {
                            selection = item;
                        }
                    }
                }
                if (newOnlineNode != null) {
                    newOnlineNode.text = newOnlineNode.text + " (" +
                            newOnlineCount + ")";
                    if (MXit.hideOffline && newOnlineCount == 0 &&
                        newOnlineId == mainScreen.getItemCount()) {
                        mainScreen.removeItem(newOnlineNode);
                    }
                }

                mainScreen.relayout();
                if (selection != null) {
                    mainScreen.selectItem(selection);
                }
            }
            //Partial rebuild
            else if ( (menuDepth & 2) == 2) {
                int size = mainScreen.getItemCount();
                Vector items = mainScreen.getItems();
                for (int i = 0; i < size; ++i) {
                    ItemNode item = (ItemNode) items.elementAt(i);
                    if (item.payload != null && item.payload instanceof Contact) {
                        contact = (Contact) item.payload;
                        bindItem(item, contact);
                    }
                }
            }

            menuDepth = 0;
        }
    }

    private void setPendingFlags(int flags) {
        //Decide refresh
        synchronized (Contact.contacts) {
            menuDepth |= flags;
            if (menuDepth != 0) {
                if (isTopScreenId(20)) {
                    requestRepaint(27);
                }
            }
        }
    }

    public static void addElapsed2(int moreElapsed) {
        if (moreElapsed > 0 && instance.menuDepth < 2) {
            instance.setPendingFlags(2);
        }
        if ((chatUnread+=moreElapsed) < 0) {
            chatUnread = 0;
        } 
    }
}
