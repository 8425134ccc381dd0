import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main canvas. It keeps the stack of visible screens, maps each screen's commands onto the
 * softkeys or the native command set, and gathers repaint requests into pendingPaintState.
 */
public final class MainCanvas extends Canvas implements ImageListener, Runnable, ItemCommandListener, ItemStateListener
{
    public static boolean enabled;
    public static MainCanvas instance;
    public static Display display;
    private static int lastHeight;
    private static int lastWidth;
    public static int canvasHeight;
    public static int canvasWidth;
    public boolean dirty;
    private static Vector pendingActions = new Vector();
    public static long frameTime;
    // captcha image data received from the server
    private byte[] captchaData;
    public String countries[];
    private String countryName = "";
    private String countryCode = "";
    private String regionName;
    private String city;
    private String typedMobile = "";
    private String typedPin = "";
    private String captchaAnswer;
    public String regions[];
    public String cities[];
    private boolean hasRegions;
    private boolean hasCities;
    private String baseUrl;
    // session id returned by the registration server
    private String sessionId;
    private boolean hidden;
    public static Contact currentUser = new Contact();
    public static long connectStartTime;
    public static String clockText = "";
    public static boolean idleAway;
    private static Vector menuStack = new Vector();
    public boolean loadingShown;
    public static int state = 1;
    private static boolean active3;
    private static Vector screenStack = new Vector();
    Vector packetQueue = new Vector();
    private Vector nativeCommands = new Vector();
    public int listRefresh = 0;
    private String loadingText;
    Image splashImage;
    private int loadingFrame;
    private UiScreen returnScreen;
    private int duration;
    public int loadingProgress;
    public boolean indeterminate;
    public UiScreen loginForm;
    public UiScreen inputScreen;
    public ListScreen statusMenu;
    public static ListScreen optionsMenu;
    public static ListScreen contactMenu;
    private static ListScreen nestedMenu;
    public static ListScreen mainScreen;
    public static ListScreen settingsMenu;
    private ListScreen styleMenu;
    public static ListScreen screens[];
    private ChatScreen welcomeScreen;
    public CardDeck cardDeck;
    private int cheatCode[] = {
        53, 56, 53, 53, 54, 51, 51
    };
    private int cheatCode2[] = {
        51, 54, 57, 56, 53
    };
    private int cheatIndex;
    private int cheatIndex2;
    public boolean busy;
    private boolean cheatTwoUnlocked;
    private boolean plainSoftkeys;
    private long lastActivityTime;
    private long lastInputTime;
    private long lastUpdateTime;
    public static MenuCommand leftCommand;
    public static MenuCommand centerCommand;
    public static MenuCommand rightCommand;
    public static int chatUnread;
    public static int heldKey;
    private boolean shortcutPending;
    private int keyRepeat;
    private static int maxRetries = 5;
    private int pressY = -1;
    public static int paintMode;
    public static int pendingPaintState;
    public static boolean painting;
    private boolean skipSplash;
    private String splashFiles[] = {
        "plas1.png", "plas2.png"
    };
    private int frameDelays[] = new int[2];
    private int anchors[] = {
        3, 3
    };
    private int backgroundColors[] = {
        0, 0
    };
    public boolean keyHeld[] = new boolean[2];
    private boolean splashPressed[];
    public int frameIndex;
    private Image overlayImage;
    private boolean jitterLogo;
    private boolean debugOverlay;
    public HistoryStore history;


    public MainCanvas()
    {

        // The Display must already be set, because the next line reads numAlphaLevels from it.
        // createInstance sets it before it constructs the canvas.
        instance = this;
        MXit.alphaSupported = display.numAlphaLevels() > 7;
        setCommandListener(MXit.getInstance());
        (new Thread(this)).start();
    }
    public static void createInstance()
    {
        // The first call builds the Display and the canvas. Later calls only re-show the top
        // screen and run showNotify again, which requests a full repaint.
        if(display == null)
        {
            display = Display.getDisplay(MXit.getInstance());
            new MainCanvas();
        } else
        {
            instance.showScreen(topScreen());
            instance.showNotify();
        }
    }


    public final void requestExit()
    {
        if(MXit.flushNeeded)
        {
            MXit.flush();
        }
        if(MXit.exitPending)
        {
            state = 4;
        }
        // The exit prompt is shown only while logged in and when the device asks for confirmation.
        // In every other case the app exits at once.
        if(DeviceInfo.confirmExit && MXit.loggedIn)
        {
            showLocalized(105, mainScreen);
            DeviceInfo.promptExit();
        } else
        {
            exitApp();
        }
    }

    /**
     * destroyApp sets state 5, which ends the run loop, and saves the settings. Then the device is
     * told that the application is done.
     */
    public static void exitApp()
    {
        MXit.getInstance().destroyApp(true);
        MXit.getInstance().notifyDestroyed();
    }


    /**
     * Only codes 0 to 2 have their own icon. Any other value, negative ones included, falls back
     * to 423.
     */
    public static int slotLabelId(int i)
    {
        switch(i)
        {
        case 0:
            return 297;

        case 1:
            return 299;

        case 2:
            return 300;
        }
        return 423;
    }

    private final void initMenus()
    {
        try
        {
            // If the richer softkey setup throws, the plain one is tried and plainSoftkeys records the
            // fallback. If that also fails, the error is ignored.
            ListScreen.initSoftkeys(true);
        }
        catch(Exception _ex)
        {
            try
            {
                // fall back to the plain softkey layout
                ListScreen.initSoftkeys(false);
                plainSoftkeys = true;
            }
            catch(Throwable _ex2) { }
        }
        EmoticonSet.loadAll();
        UiScreen.defaultListener = this;
        welcomeScreen = new ChatScreen(null, 200, 9, 40);
        welcomeScreen.addNotice(1000);
        welcomeScreen.addCommand(MenuCommand.sliceCommand);
        // Undo is offered when the device lacks any one of edit menu, cursor keys or clear key.
        if(!MXit.supportsEditMenu() || !MXit.supportsCursorKeys() || !MXit.supportsClearKey())
        {
            welcomeScreen.addCommand(MenuCommand.signInCommand);
        }
        mainScreen = new ListScreen(null, "".equals(MXit.profile.displayName) ? MXit.getString(206) : MXit.profile.displayName, 2, 20);
        optionsMenu = new ListScreen(mainScreen, 9, 1, 27);
        contactMenu = new ListScreen(mainScreen, 145, 1, 103);
        if(MXit.cardMode)
        {
            refreshCards();
        }
        setupInputScreen(true);
        statusMenu = new ListScreen(mainScreen, 207, 43);
        ItemNode statusItem = statusMenu.addActionItem(364);
        statusItem.setFlag(true, 8);
        statusMenu.addSubItem(365, statusItem).value = 1;
        statusMenu.addSubItem(366, statusItem).value = 2;
        statusMenu.addSubItem(368, statusItem).value = 4;
        // Index 0 is the header item added just above, so the loop starts at 1. Only the sub-item
        // whose weight equals MXit.chosenPresence ends up checked.
        for(int j = 1; j < statusMenu.getItemCount(); j++)
        {
            ItemNode item = statusMenu.getItem(j);
            item.icon = Contact.iconFor(0, item.value);
            if(item.value == MXit.chosenPresence)
            {
                item.setChecked(true);
            }
        }

        statusMenu.addActionItem(80).setFlag(true, 8);
        statusMenu.addCommandOfType(MXit.profile.statusMessage == null ? MXit.getString(82) : MXit.profile.statusMessage, (short)178);
        ItemNode moodItem = statusMenu.addActionItem(900);
        moodItem.setFlag(true, 8);
        // startIndex marks where the emoticon entries begin, so the lookup below cannot match an
        // earlier item that has the same id.
        int startIndex = statusMenu.getItemCount();
        statusMenu.addIconItem(EmoticonSet.getIndex(":)"), 905, 4, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":("), 908, 7, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":D"), 903, 2, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex("8-)"), 907, 6, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex("(c)"), 909, 8, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":e"), 902, 1, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex("(z)"), 904, 3, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":o("), 910, 9, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":}"), 906, 5, moodItem);
        statusMenu.addIconItem(EmoticonSet.getIndex(":z"), 911, 10, moodItem);
        statusMenu.addIconItem(-1, 901, 0, moodItem);

        ItemNode choice;
        if(MXit.emoticonsEnabled)
        {
            choice = statusMenu.findItemWithValue(MXit.mood, startIndex);
        } else
        {
            // With emoticons off, the last entry is checked. That is the entry added with icon -1.
            choice = (ItemNode)statusMenu.items.elementAt(statusMenu.getItemCount() - 1);
        }
        if(choice != null)
        {
            choice.setChecked(true);
        }
        ItemNode emoticonsItem;
        (emoticonsItem = statusMenu.addFormItem(133)).target = statusMenu;
        emoticonsItem.setChecked(MXit.emoticonsEnabled);
        statusMenu.addActionItem(370).setFlag(true, 8);
        startIndex = statusMenu.getItemCount();
        short delays[] = {1, 2, 5, 10, 20};
        for(int index = 0; index < delays.length; index++)
        {
            // The first delay uses string 372 and the rest use 373. The weight is in seconds, for
            // example 5 gives 300.
            choice = statusMenu.addLabelItem(formatString(index != 0 ? 373 : 372, Integer.toString(delays[index])));
            choice.value = delays[index] * 60;
        }

        // Weight -1 keeps this entry from matching any positive away timeout.
        statusMenu.addNamedItem(352).value = -1;
        statusMenu.mode = 1;
        if((choice = statusMenu.findItemWithValue(MXit.idleTimeout, startIndex)) != null)
        {
            choice.setChecked(true);
        }
        styleMenu = new ListScreen(mainScreen, 428, 68);
        ItemNode styleItem = styleMenu.addStringCommand(429, (short)83);
        styleItem.data = "*";
        styleItem = styleMenu.addStringCommand(430, (short)83);
        styleItem.data = "/";
        styleItem = styleMenu.addStringCommand(431, (short)83);
        styleItem.data = "_";
        styleItem = styleMenu.addStringCommand(48, (short)83);
        styleItem.data = ".+";
        styleItem = styleMenu.addStringCommand(49, (short)83);
        styleItem.data = ".-";
        styleMenu.addStringCommand(50, (short)107);
        styleMenu.addStringCommand(51, (short)109);
        mainScreen.clearCommands();
        // slot 0 is the contact menu's (updateCommands case 20 writes it before the first sort)
        mainScreen.addCommand(MenuCommand.contactMenuCommand);
        mainScreen.addCommand(MenuCommand.openChatCommand);
        mainScreen.addCommand(MenuCommand.dialCommand);
        // The contacts menu (29: add, gateways, new group, invite, refresh, show offline) opens
        // over the main screen like the other submenus; the chat input offers it only on
        // smartphones without touch.
        mainScreen.addCommand(MenuCommand.keypadCommand);
        mainScreen.addCommand(new MenuCommand(276, (short)66, new int[] {
            139, 182, 140, 58, 245, 16, 629, 132, 101
        }));
        mainScreen.addCommand(new MenuCommand(600, (short)91));
        mainScreen.addCommand(new MenuCommand(208, (short)66, new int[] {
            278, 174, 411, 144, 296, 173, 624, 141, 386, 146, 
            22
        }));
        mainScreen.addCommand(new MenuCommand(210, (short)66, new int[] {
            141, 183, 211, 140, 142, 184, 19
        }));
        mainScreen.addCommand(new MenuCommand(213, (short)1));
    }

    private void setupInputScreen(boolean firstBuild)
    {
        String text = null;
        // A call with firstBuild false rebuilds an existing editor. Its text is kept, and when the
        // custom editor is available the call switches between it and the TextBox.
        if(!firstBuild)
        {
            text = inputScreen.getInputText();
            if(MXit.customTextEditor)
            {
                MXit.customTextEditorActive = !MXit.customTextEditorActive;
            }
        }
        int maxLength;
        if(MXit.customTextEditor && MXit.customTextEditorActive)
        {
            inputScreen = new TextEditor(7);
        } else
        {
            inputScreen = new UiScreen(new TextBox(null, null, 1000, MXit.textConstraints()), null, this, 7, 5);
        }
        // The length cap is 320 when connectionMode is 1, and 1000 otherwise.
        maxLength = DeviceInfo.connectionMode != 1 ? 1000 : 320;

        if(MXit.customTextEditor && MXit.customTextEditorActive)
        {
            ((TextEditor)inputScreen).setMaxLength(maxLength);
        } else
        {
            ((TextBox)inputScreen.displayable).setMaxSize(maxLength);
        }
        // On the first build text is still null here.
        inputScreen.setInputText(text);
    }

    /**
     * Returns the topmost screen that is not an action-key overlay. When there is none, it returns
     * a placeholder of type -2.
     */
    public static UiScreen peekScreen()
    {
        if(screenStack.size() > 0)
        {
            for(int i = screenStack.size() - 1; i >= 0; i--)
            {
                UiScreen screen;
                if(!UiScreen.isPopupStyle((screen = (UiScreen)screenStack.elementAt(i)).style))
                {
                    return screen;
                }
            }
        }
        // The placeholder is never pushed onto the stack.
        return new UiScreen(-2);
    }

    public static UiScreen topScreen()
    {
        if(!screenStack.isEmpty())
        {
            return (UiScreen)screenStack.lastElement();
        } else
        {
            return new UiScreen(-2);
        }
    }

    public static boolean isScreenOpen(UiScreen screen)
    {
        if(screen != null && !screenStack.isEmpty())
        {
            UiScreen last = (UiScreen)screenStack.lastElement();
            // An action-key overlay on top hides every screen below it. In that case only the
            // overlay itself counts as open.
            if(UiScreen.isPopupStyle(last.style) && screen != last)
            {
                return false;
            }
            for(int i = 0; i < screenStack.size(); i++)
            {
                UiScreen element;
                // A CardDeck also matches the type of the card it is showing.
                if((element = (UiScreen)screenStack.elementAt(i)) instanceof CardDeck && ((CardDeck)element).currentCard().type == screen.type || element.type == screen.type)
                {
                    return true;
                }
            }

        }
        return false;
    }

    public static boolean isTopScreenId(int type)
    {
        UiScreen screen;
        if((screen = topScreen()).type == type)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static ListScreen currentMenu()
    {
        UiScreen screen;
        // When the stack is empty, the -2 placeholder is returned and treated as no menu. Any
        // other top screen not of style 5 is cast to ListScreen.
        if((screen = topScreen()).style == 5 || isTopScreenId(-2))
        {
            return null;
        }
        ListScreen menu;
        if((menu = (ListScreen)screen).hasCards())
        {
            return ((CardDeck)menu).currentCard();
        } else
        {
            return menu;
        }
    }

    public final void refreshCommands(UiScreen screen)
    {
        applyCommands(screen, false);
    }

    public final void applyCommands(UiScreen screen, boolean skipRepaint)
    {
        Vector commands;
        // CardDeck screens take their commands from the current card, not from the deck.
        int count = (commands = screen instanceof CardDeck ? ((CardDeck)screen).currentCard().commands : screen.commands).size();
        if(!MXit.drawSoftkeys)
        {
            // Only native commands that the new screen does not share are removed. Adding a
            // command already present has no effect in MIDP, so shared commands stay in place.
            for(int i = 0; i < nativeCommands.size(); i++)
            {
                MenuCommand cmd = (MenuCommand)nativeCommands.elementAt(i);
                if(commands.indexOf(cmd) == -1)
                {
                    super.removeCommand(cmd);
                }
            }

        }
        if(MXit.drawSoftkeys)
        {
            // order the commands by priority
            boolean sorted = false;
            // This is a bubble pass. A command with lower priority than the one before it is
            // inserted one slot earlier. Its old copy then sits at i2 + 1 and is removed, so the
            // size stays count. Passes repeat until none moves anything.
            while(!sorted)
            {
                sorted = true;
                int lastPriority = 0;
                for(int i2 = 0; i2 < count; i2++)
                {
                    MenuCommand cmd;
                    if((cmd = (MenuCommand)commands.elementAt(i2)).getPriority() < lastPriority)
                    {
                        commands.insertElementAt(cmd, i2 - 1);
                        commands.removeElementAt(i2 + 1);
                        sorted = false;
                    }
                    lastPriority = cmd.getPriority();
                }

            }
        }
        boolean leftChanged = false;
        boolean centerChanged = false;
        boolean rightChanged = false;
        // The old labels are kept so that a softkey repaint happens only if a label actually
        // changed.
        String oldLeft = leftCommand == null ? "" : leftCommand.getLabel();
        String oldCenter = centerCommand == null ? "" : centerCommand.getLabel();
        String oldRight = rightCommand == null ? "" : rightCommand.getLabel();
        centerCommand = null;
        rightCommand = null;
        leftCommand = null;
        MenuCommand secondCommand = null;
        // With three softkeys and more than two commands, the second command goes to the right
        // key.
        if(MXit.threeSoftkeys && count > 2)
        {
            secondCommand = (MenuCommand)commands.elementAt(1);
        }
        for(int i = 0; i < count; i++)
        {
            if(MXit.drawSoftkeys)
            {
                MenuCommand command;
                int commandType = (command = (MenuCommand)commands.elementAt(i)).getCommandType();
                // The first command goes to the centre key when there are several commands, or
                // when it is the only one and of type BACK, CANCEL or EXIT.
                if(i == 0 && (count > 1 || count == 1 && (commandType == Command.BACK || commandType == Command.CANCEL || commandType == Command.EXIT)))
                {
                    centerCommand = command;
                    centerChanged = !oldCenter.equals(centerCommand.getLabel());
                } else
                if(MXit.threeSoftkeys && command == secondCommand)
                {
                    rightCommand = secondCommand;
                    rightChanged = !oldRight.equals(rightCommand.getLabel());
                } else
                if(leftCommand == null)
                {
                    leftCommand = command;
                    leftChanged = !oldLeft.equals(leftCommand.getLabel());
                } else
                {
                    // more commands than softkeys: move them into the options menu
                    if(leftCommand.type != 23 && leftCommand.type != 14)
                    {
                        // Clearing here drops any overflow entries left from a previous screen.
                        optionsMenu.clearItems();
                        // An Options submenu (onEvent 66) may have left its type here; type 27 is
                        // what sends a chosen entry to the screen the menu was opened from.
                        optionsMenu.type = 27;
                        optionsMenu.addCommandItem(leftCommand.getLabel(), leftCommand);
                        leftCommand = screen.type != 20 ? MenuCommand.editCommand : MenuCommand.refreshCommand;
                        leftChanged = !oldLeft.equals(leftCommand.getLabel());
                    }
                    optionsMenu.addCommandItem(command.getLabel(), command);
                }
            } else
            {
                super.addCommand((MenuCommand)commands.elementAt(i));
            }
        }

        // showScreen passes true and relies on its own repaint, so the softkey-only repaint (bit
        // 2) happens only when skipRepaint is false.
        if(MXit.drawSoftkeys && !skipRepaint && (leftChanged || centerChanged || rightChanged))
        {
            requestRepaint(2);
        }
        if(!MXit.drawSoftkeys)
        {
            // nativeCommands records which native commands were added, so the next call knows which ones to
            // remove.
            nativeCommands.removeAllElements();
            for(int i = 0; i < count; i++)
            {
                nativeCommands.addElement(commands.elementAt(i));
            }
        }
    }

    public static boolean setCurrentCanvas(Canvas canvas)
    {
        // Returns true only if the canvas was already current. Otherwise setCurrent leads to
        // showNotify, which requests the full repaint itself.
        if(display.getCurrent() != canvas)
        {
            display.setCurrent(canvas);
            return false;
        } else
        {
            return true;
        }
    }

    public final void showScreen(UiScreen screen)
    {
        heldKey = 0;
        loadingShown = false;
        if(screen != null)
        {
            if(screen instanceof ListScreen)
            {
                ListScreen list;
                if((list = (ListScreen)screen) == mainScreen)
                {
                    listRefresh = 4;
                } else
                {
                    list.relayout();
                }
                int repaintMode = 27;
                // A popup is pushed on top of the stack. Action-key overlays below it are dropped
                // unless the popup is stacked. If nothing was dropped, only bit 32 is repainted
                // rather than the full 27.
                if(ListScreen.isPopupStyle(list.style))
                {
                    if(!ListScreen.openScreens.contains(list))
                    {
                        ListScreen.openScreens.addElement(list);
                    }
                    boolean dropped = false;
                    if(screenStack.size() > 0)
                    {
                        UiScreen top;
                        while(screenStack.size() > 0 && UiScreen.isPopupStyle((top = (UiScreen)screenStack.lastElement()).style) && !list.isSubmenu())
                        {
                            screenStack.removeElement(top);
                            dropped = true;
                        }
                    }
                    screenStack.addElement(list);
                    if(dropped == false)
                    {
                        repaintMode = 32;
                    }
                } else
                if(list instanceof TextEditor)
                {
                    // An editor is kept above its parent. In card mode, a parent of style 3 is
                    // shown inside the CardDeck.
                    screenStack.removeAllElements();
                    if(MXit.cardMode && list.parent.style == 3)
                    {
                        cardDeck.addCard((ListScreen)list.parent, -1, true);
                        screenStack.addElement(cardDeck);
                    } else
                    {
                        screenStack.addElement(list.parent);
                    }
                    screenStack.addElement(list);
                } else
                {
                    // Any other list replaces the whole stack. In card mode, a chat with a contact
                    // is wrapped in the CardDeck.
                    screenStack.removeAllElements();
                    if(MXit.cardMode && (list instanceof ChatScreen) && ((ChatScreen)list).contact != null)
                    {
                        cardDeck.addCard(list, -1, true);
                        screenStack.addElement(cardDeck);
                    } else
                    {
                        screenStack.addElement(list);
                    }
                    ListScreen menu;
                    if((menu = currentMenu()) instanceof ChatScreen)
                    {
                        ChatScreen chat;
                        Contact contact = (chat = (ChatScreen)menu).contact;
                        // The notice is added only for a style 3 chat whose contact is not yet
                        // notified.
                        if(chat.style == 3 && !contact.notified)
                        {
                            // once: from now on the contact counts as notified
                            contact.notified = true;
                            if(contact.hasFlag16())
                            {
                                chat.addMessage(MXit.getString(447), 0);
                                DeviceInfo.sendMessage(contact, "", 2, null, 0);
                            } else
                            if(contact.description != null)
                            {
                                chat.addMessage(contact.description, 0);
                            }
                        }
                    }
                }
                updateCommands(true, false);
                applyCommands(list, true);
                list.onShow();
                if(setCurrentCanvas(this))
                {
                    requestRepaint(repaintMode);
                }
            } else
            {
                Screen nativeScreen;
                if((nativeScreen = (Screen)screen.displayable) instanceof Form)
                {
                    ((Form)nativeScreen).setItemStateListener(this);
                }
                // Screens that are not ListScreens become the only stack entry. Forms report item
                // changes to this canvas.
                screenStack.removeAllElements();
                screenStack.addElement(screen);
                display.setCurrent(nativeScreen);
            }
        }
    }

    /**
     * Closes the popup on top and shows again the screen it was opened over. Any other top screen
     * stays.
     */
    public final void closeDialog()
    {
        UiScreen screen;
        if(UiScreen.isPopupStyle((screen = topScreen()).style))
        {
            ListScreen.openScreens.removeElement(screen);
            showScreen(screen.parent);
        }
    }

    public static void requestUpdate()
    {
        requestRepaint(8);
    }

    public static void requestRelayout()
    {
        requestRepaint(27);
    }

    public static void requestRefresh()
    {
        requestRepaint(1);
    }

    public static void requestRepaint(int bits)
    {
        // A request made while loadingShown is dropped unless it carries bit 4. Bits accumulate until
        // the next paint. 27 is 1|2|8|16.
        if(!instance.loadingShown || (bits & 4) == 4)
        {
            pendingPaintState |= bits;
            // With an action-key overlay on top, a request that has no 0x30 bits, or any request
            // under an opaque style, is widened to a full repaint.
            if(UiScreen.isPopupStyle(topScreen().style) && ((pendingPaintState & 0x30) == 0 || Colors.getLayout(topScreen().style, 2).opaque))
            {
                pendingPaintState = 27;
            }
            Displayable displayable;
            // repaint is only issued while this canvas is on display. Otherwise the bits wait in
            // pendingPaintState.
            if((displayable = display.getCurrent()) == instance)
            {
                instance.repaint();
            }
        }
    }

    public final void showNotify()
    {
        keyRepeat = 0;
        heldKey = 0;
        if(MXit.loggedIn)
        {
            // The idle timer restarts only for a logged-in session.
            resetIdleTimer();
        }
        DeviceInfo.resume();
        hidden = false;
        requestRepaint(27);
    }

    public final void hideNotify()
    {
        // Set while the canvas is hidden and cleared again by showNotify.
        hidden = true;
    }

    public final void reloadTheme()
    {
        // Any failure while reloading is ignored, so dirty is still cleared and dismiss still
        // runs.
        try
        {
            Colors.reload();
            ListScreen.reloadImages(false);
            ListScreen.reloadImages(true);
            ListScreen.resetLayout();
            ListScreen.reloadScreens(false);
            refreshLayout();
            // Every stacked screen is reactivated so it picks up the reloaded colours, images and
            // layout.
            for(int i = 0; i < screenStack.size(); i++)
            {
                ((UiScreen)screenStack.elementAt(i)).onShow();
            }

        }
        catch(Exception _ex) { }
        dirty = false;
        dismiss();
    }


  public final void paint(Graphics g)
  {
    // A pending mode of 0 means none was requested, so the paint falls back to 27, the mode that
    // redraws every screen in the stack.
    if (pendingPaintState == 0) {
      pendingPaintState = 27;
    }
    // paintMode holds this pass's mode and pendingPaintState is cleared, so a request made
    // during this paint is kept for the next one.
    paintMode = pendingPaintState;
    pendingPaintState = 0;

    canvasWidth = getWidth();
    canvasHeight = getHeight();
    try
    {
      if (!loadingShown) //normal screen
      {
        switch (state)
        {
        case 1: 
          int logoX = 0;
          int logoY = 0;
          int anchor;
          // HCENTER|VCENTER centres the logo; BOTTOM|LEFT puts it
          // on the bottom edge. Other anchors draw at 0,0.
          if ((anchor = anchors[frameIndex]) == (Graphics.HCENTER | Graphics.VCENTER)) {
            logoX = canvasWidth >> 1;
            logoY = canvasHeight >> 1;
          } else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
            logoY = canvasHeight - 1;
          }
          g.setColor(backgroundColors[frameIndex]);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
          if (overlayImage != null)
          {
            if (jitterLogo)
            {
              Random random = new Random();
              // nextInt() can be negative, so each offset falls in -5..5 and the logo jitters
              // around its anchor.
              logoX += (random.nextInt() % 6);
              logoY += (random.nextInt() % 6);
            }
            g.drawImage(overlayImage, logoX, logoY, anchors[frameIndex]);
            // The text is drawn twice, black and then yellow one pixel lower and to the right,
            // giving a drop shadow.
            if (debugOverlay)
            {
              g.setColor(0);
              String debugLabel = MXit.getString(121);
              g.drawString(debugLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
              g.setColor(0xFFFF00);
              g.drawString(debugLabel, 1, 1, Graphics.TOP | Graphics.LEFT);
            }
          }
          break;
        case 3: 
          painting = true;
          if ((listRefresh != 0) && (isTopScreenId(20)))
          {
            refreshItems();
            updateCommands(true, true);
          }
          UiScreen lastScreen = topScreen();
          // Reacts once to a size change while shown: the new size is stored, a localized screen
          // is shown and the screens are reset. dirty stays true, so later size changes skip this
          // branch.
          if ((!dirty) && (isShown()) && //TODO OPTIMIZE THIS....
            (topScreen().style != 5) && 
            ((lastWidth != canvasWidth) || (lastHeight != canvasHeight)))
          {
            lastWidth = canvasWidth;
            lastHeight = canvasHeight;
            showLocalized(616, lastScreen);
            dirty = true;
            MXit.resetScreens();
            return;
          }
          if (lastScreen instanceof ListScreen)
          {
            for (int i = 0; i < screenStack.size(); i++) {
              Object entry;
              // In mode 27 every ListScreen in the stack is drawn, bottom first; in any other mode
              // only the top one is drawn.
              if (((paintMode == 27) || (i >= screenStack.size() - 1)) && ((entry = screenStack.elementAt(i)) instanceof ListScreen)) {
                ListScreen screen = (ListScreen) entry;
                // dim the screens below a dialog
                if (((paintMode == 32) || (paintMode != 16)) && (!screen.isSpecialMode()) && (UiScreen.isPopupStyle(screen.style))) {
                  // 1342177280 is 0x50000000: an alpha byte set over the body background's RGB, so
                  // the screens below show through the tint.
                  ListScreen.fillTiled(g, 1342177280 + (ListScreen.instance.getBodyLayout().backgroundColor() & 0xFFFFFF), 0, 0, canvasWidth, canvasHeight);
                  paintMode = 27;
                }
                if (paintMode == 32)
                  paintMode = 27;
                g.setClip(0, 0, canvasWidth, canvasHeight);

                screen.paint(g, screen.screenX, screen.screenY);
              }
            }
          }
          break; 
        }
      }
      else //loading page
      {
        if (indeterminate) {
          // While indeterminate, the counter steps by 100 on each paint and wraps at duration+100. With
          // duration 300 it runs 100, 200, 300, 0, 100 and so on.
          loadingProgress = ((loadingProgress += 100) % (duration + 100));
        }
        g.setColor(Colors.getColor(26));
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // The percentage is capped at 100. For example, progress 150 with duration 600 shows " 25%".
        String progressText = loadingText == null ? "" : loadingText + (indeterminate ? "..." : new StringBuffer().append(" ").append(Math.min(100, loadingProgress * 100 / duration)).append("%").toString());
        g.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
        int margin = canvasWidth / 10;
        int contentWidth = canvasWidth - margin;
        int fontHeight = ListScreen.measureFontHeight(g.getFont());
        int padding = MXit.scale(canvasHeight, 30);
        int contentHeight;
        if (splashImage == null) {
          // With no image the box is 1.5 font heights plus four paddings. For example, font 16 and
          // padding 5 give 24 + 20 = 44.
          contentHeight = (fontHeight * 3 >> 1) + (padding << 2);
        } else {
          contentHeight = splashImage.getHeight() + padding * 3 + fontHeight;
        }

        // Subtraction binds tighter than >>, so this is (canvasWidth - contentWidth) / 2, which
        // centres the box.
        int startX = canvasWidth - contentWidth >> 1;
        int startY = canvasHeight - contentHeight >> 1;

        int textX = startX + (contentWidth >> 1);
        int lineY = startY + padding;

        int textColor = 0xFFFFFF;
        if (splashImage == null)
        {
          ListScreen.drawGradient(g, startX, startY, contentWidth, contentHeight >> 1, 8887744, 13423588, false, true);
          // The lower half is one pixel taller so an odd contentHeight leaves no gap between the
          // two mirrored gradients.
          ListScreen.drawGradient(g, startX, startY + (contentHeight >> 1), contentWidth, (contentHeight >> 1) + 1, 13423588, 8887744, false, true);
          textColor = 0;
          g.setColor(textColor);
          g.drawRect(startX, startY, contentWidth, contentHeight);

          // lineY is moved down only for the bar and restored afterwards, so the text below keeps
          // its position.
          lineY += padding + fontHeight;
          int barX = startX + margin;
          drawProgressBar(g, barX, lineY, canvasWidth - (barX << 1), fontHeight >> 1, loadingProgress, duration);
          lineY -= padding + fontHeight;
        } else {
          // the image is a strip of 5 animation frames
          int frameWidth = splashImage.getWidth() / 5;
          int imgX = startX + (contentWidth - frameWidth >> 1);
          // The clip shows one frame. The strip is shifted left by loadingFrame frames, so frame loadingFrame
          // lands inside the clip.
          g.setClip(imgX, lineY, frameWidth, splashImage.getHeight());
          g.drawImage(splashImage, imgX - frameWidth * loadingFrame, lineY, Graphics.TOP | Graphics.LEFT);
          // Each paint advances one frame, cycling 0..4.
          loadingFrame = ++loadingFrame % 5;
          lineY += splashImage.getHeight() + padding;

          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        int textY = lineY - ListScreen.measureInkTop(g.getFont());
        g.setColor(textColor);
        // Word wrap for text wider than the box. A trailing space is added so the loop also
        // flushes the last word. Each word keeps its leading space, and lines are centred with
        // HCENTER|TOP.
        if (g.getFont().stringWidth(progressText) > canvasWidth - margin) {
          String wordBuffer = "";
          progressText = new StringBuffer().append(progressText).append(" ").toString();
          char[] chars = progressText.toCharArray();
          int lineWidth = 0; int wordWidth;
          int lastSpaceIndex = 0;

          for (int i = 0; i < progressText.length(); i++) {
            if (chars[i] != ' ')
              continue;
            if (lineWidth + (wordWidth = g.getFont().charsWidth(chars, lastSpaceIndex, i - lastSpaceIndex)) < canvasWidth - margin) {
              lineWidth += wordWidth;
              wordBuffer = new StringBuffer().append(wordBuffer).append(progressText.substring(lastSpaceIndex, i)).toString();
            } else {
              g.drawString(wordBuffer, textX, textY, Graphics.HCENTER | Graphics.TOP);
              textY += g.getFont().getHeight();
              wordBuffer = progressText.substring(lastSpaceIndex, i);
              lineWidth = wordWidth;
            }
            lastSpaceIndex = i;
          }
          g.drawString(wordBuffer, textX, textY, Graphics.HCENTER | Graphics.TOP);
        } else {
          g.drawString(progressText, textX, textY, Graphics.HCENTER | Graphics.TOP);
        }
      }
    } catch (Throwable t) { /* empty block */ }
    painting = false;
  }
  

  /**
   * When the device reports no game action, digit keys stand in for directions. A code the
   * platform rejects maps to 0 (no action).
   */
  public final int getGameAction(int keyCode)
  {
    int action;
    try
    {
      action = super.getGameAction(keyCode);
    }
    catch (IllegalArgumentException e)
    {
      return 0;
    }
    if (action == 0)
    {
      switch (keyCode) 
      {
      // '2' UP, '6' RIGHT, '4' LEFT, '8' DOWN, while '5' and -5 map to FIRE.
      case Canvas.KEY_NUM2: 
        return Canvas.UP;
      case Canvas.KEY_NUM6: 
        return Canvas.RIGHT;
      case Canvas.KEY_NUM4: 
        return Canvas.LEFT;
      case Canvas.KEY_NUM8: 
        return Canvas.DOWN;
      case Canvas.KEY_NUM5: 
      case -5: 
        return Canvas.FIRE;
      }
    }
    

    return action;
  }
  /**
   * Any input restarts the idle time. An idle away (idleAway) is cancelled and the presence goes
   * back to the chosen one.
   */
  private void resetIdleTimer()
  {
    lastActivityTime = System.currentTimeMillis();
    Notifier.displayTime = 7000;
    if (idleAway) {
      idleAway = false;
      // back to the presence chosen in the status menu, not always online
      setPresence(MXit.chosenPresence);
    }
  }
  
  public final void setPresence(int nextState)
  {
    Notifier.show(nextState, statusMenu.getLabel(364));
    if ((nextState == 2) && (MXit.vibrateEnabled)) {
      display.flashBacklight(0);
    }
    MXit.presence = nextState;
    requestRepaint(1);
  }
  
  /**
   * Drags count only inside the body of a ChatScreen of kind 3 or 9, or on the scroll bar of any
   * list. && binds tighter than ||, which splits the condition that way.
   */
  protected final void pointerDragged(int x, int y)
  {

    ListScreen curScreen;

    if ((curScreen = currentMenu()) != null)
    {
      FormElementHeightLayout bodyLayout = curScreen.getBodyLayout();

      if (((curScreen instanceof ChatScreen)) && (((curScreen.style == 3) || (curScreen.style == 9)) && (bodyLayout.y < y) && (y < bodyLayout.y + bodyLayout.height)) || ((curScreen.hasScrollbar) && (bodyLayout.x + bodyLayout.width - ListScreen.scrollBarWidth < x) && (x < bodyLayout.x + bodyLayout.width)))
      {

        // pressY is not updated while dragging, so the direction is taken from the press
        // point, with a 5-pixel dead zone. The chosen '2' or '8' key code is stored with a full
        // repeat count.
        if (y < pressY - 5)
        {

          heldKey = Canvas.KEY_NUM2;
          keyRepeat = maxRetries;

        }
        else if (y > pressY + 5)
        {

          heldKey = Canvas.KEY_NUM8;
          keyRepeat = maxRetries;

        }

      }

    }

  }
  
  /**
   * Ends any drag-driven scrolling and clears the press point.
   */
  protected final void pointerReleased(int x, int y)
  {
    pressY = -1;
    keyRepeat = 0;
    heldKey = 0;
  }
  
  /**
   * Called before a tap is handled, so no held or dragged key goes on repeating.
   */
  public final void resetInput()
  {
    pointerReleased(0, 0);
  }
  
  protected final void pointerPressed(int x, int y) {
    keyRepeat = (heldKey = 0);
    pressY = y;
    if (state == 3) {
      resetIdleTimer();
      topScreen().onPointerPressed(x, y);
      // a tapped contact becomes the current one, as a contact moved to by keys does
      updateCurrentUser();
      pressY = y;
    }
    else if (state == 1) {
      skipSplash = true;
    }
  }
  
  private void navigateBack(ListScreen screen)
  {
    if ((currentUser.hasForm()) && (isScreenOpen(currentUser.getForm()))) {
      openEditor(currentUser.getForm());
    } else {
      screen.handleCommand(MenuCommand.doneCommand);
    }
  }
  
  /**
   * Returns true only when a page was turned, which is the only case that needs a repaint here.
   */
  private boolean processMenuAction(ListScreen screen)
  {
    if (screen.hasCards()) {
      screen.previousPage();
      return true;
    }
    if ((screen == mainScreen) && (!currentUser.isHidden()) && (currentUser.relation != -2)) {
      openEditor(mainScreen);
    } else {
      screen.handleCommand(MenuCommand.backCommand);
    }
    return false;
  }
  
  /**
   * Returns 1000 for the left soft key, 1001 for the right one and 0 for anything else. When
   * invertDown is set, a key named "DOWN" is never treated as a soft key.
   */
  public static int mapSoftKey(int keyCode)
  {
    String keyName = "";
    try {
      keyName = instance.getKeyName(keyCode);
      if ((MXit.invertDown) && ("DOWN".equals(keyName))) {
        return 0;
      }
    } catch (Exception localException) { }
    if ((keyCode != -6) && (keyCode != -21) && (keyCode != -202)) {
      if ((keyCode == -7) || (keyCode == -22) || (keyCode == -203)) {
        return 1001;
      }
    } else {
      return 1000;
    }
    try
    {
      int softIndex;
      // Fallback by key name: "SOFT1" gives 1000, and "SOFT2" or "SOFT4" gives 1001. "1" is tested
      // first, so a name with both digits maps to 1000. If getKeyName failed, the name stays ""
      // and the result is 0.
      if ((softIndex = keyName.indexOf("SOFT")) == -1) {
        return 0;
      }
      if (keyName.indexOf("1", softIndex) != -1) {
        return 1000;
      }
      if (keyName.indexOf("2", softIndex) != -1) {
        return 1001;
      }
      if (keyName.indexOf("4", softIndex) == -1) {
        return 0;
      }
      return 1001;
    }
    catch (IllegalArgumentException localIllegalArgumentException) {
    }
    return 0;
  }
  
  public final void keyPressed(int keyCode) {
    // The repeat counter restarts only when a different key is pressed.
    if (heldKey != keyCode) {
      keyRepeat = 0;heldKey = keyCode;
    }
    resetIdleTimer();
    UiScreen lastScreen;
    // Key sequences are not tracked while a TextEditor is on top, so typed text cannot complete
    // them. A miss resets the index to 0.
    if (!((lastScreen = topScreen()) instanceof TextEditor))
    {
      if (!busy) {
        if (cheatCode[cheatIndex] == heldKey) {
          cheatIndex += 1;
        } else {
          cheatIndex = 0;
        }
        // busy stays set, so this sequence is tracked only until its first completion.
        if (cheatIndex >= cheatCode.length)
        {
          busy = true;
          if (isTopScreenId(41)) {
            ListScreen.showScreenById(140);
          }
          
        }
      }
      
      if (!cheatTwoUnlocked) {
        if (cheatCode2[cheatIndex2] == heldKey) {
          cheatIndex2 += 1;
        } else {
          this.cheatIndex2 = 0;
        }
        if (cheatIndex2 >= cheatCode2.length)
        {
          cheatTwoUnlocked = true;
          
          MXit.lastInput = "";
          
          MXit.setOption(0, false);
          MXit.setPrompt("");
          MXit.setSource("");
          MXit.saveSettings();
        }
      }
    }
    // While the loading page is up, keys are dropped in every state except the splash.
    if ((loadingShown) && (state != 1)) {
      keyRepeat = 0;heldKey = 0;
      return;
    }
    boolean needsRepaint;
    switch (state)
    {
    case 1: 
      // The splash tries the raw code first and then its game action. A key neither attempt
      // handles marks the splash as pressed.
      if (!handleSplashKey(keyCode)) {
        try {
          int gameAction = super.getGameAction(keyCode);
          
          if (gameAction != 0) {
            keyCode = gameAction;
          }
        }
        catch (Exception localException) { }
        if (!handleSplashKey(keyCode)) {
          skipSplash = true;
        }
        
        return;
      }
      
      break;
    case 3: 
      needsRepaint = true;
      boolean needsCommandUpdate = false;

      ListScreen screen;

      if ((lastScreen instanceof ListScreen)) {
        if ((screen = (ListScreen)lastScreen) == inputScreen) {
          // the editor types (multitap, modes, its soft keys); a held key goes to handleKey (keyRepeated)
          ((TextEditor) screen).keyPressed(keyCode);
          return;
        }

        updateCurrentUser();
        // A '#' press with shortcuts enabled sets shortcutPending, so the next key is read as a shortcut
        // and then shortcut mode ends.
        if (shortcutPending) {
          switch (keyCode) {
          case Canvas.KEY_POUND: 
            MXit.toggleSilent();
            if (lastScreen.type == 105) {
              ListScreen.showScreenById(173);
            }
            break;
          case Canvas.KEY_NUM0: 
            // Cycles the status through 1, 2, 4.
            MXit.chosenPresence = MXit.chosenPresence == 4 ? 1 : MXit.chosenPresence << 1;
            setPendingFlags(4);
            break;
          case Canvas.KEY_NUM1: 
            MXit.hideOffline = (!MXit.hideOffline);
            if (lastScreen.type == 29) {
              mainScreen.handleCommand(MenuCommand.refreshCommand);
            }
            setPendingFlags(4);
            break;
          case Canvas.KEY_NUM2: 
            showScreen(statusMenu);
            break;
          case Canvas.KEY_NUM3: 
            if (MXit.inputShortcutEnabled) {
              setupInputScreen(false);
              if (isTopScreenId(23))
                ListScreen.showScreenById(174);
            }
            break;
          case Canvas.KEY_NUM4: 
            if (MXit.chatShortcutEnabled) {
              closeChatTab();
            }
            break;
          case Canvas.KEY_NUM7: 
            ListScreen.showScreenById(132);
            break;
          case Canvas.KEY_NUM6: 
            MXit.showClock = (!MXit.showClock);
            updateClock();
            if (isTopScreenId(23)) {
              ListScreen.showScreenById(174);
            }
            break;
          case Canvas.KEY_NUM8: 
            if ((MXit.extrasEnabled) && (lastScreen.type != 48)) {
              lastScreen.handleCommand(MenuCommand.browseFilesCommand);
            }
            break;
          case Canvas.KEY_NUM9: 
            if ((MXit.searchEnabled) && (lastScreen.type != 37)) {
              lastScreen.handleCommand(MenuCommand.cameraCommand);
            }
            break;
          // Falls through to default: the flag is toggled, shortcutPending is cleared, and '*' goes on
          // into the normal handling below.
          case Canvas.KEY_STAR: 
            if (MXit.flagToggleAllowed) {
              MXit.setPopupsEnabled(!MXit.popupsEnabled);
            }
          default: 
            shortcutPending = false;
          }
          if (shortcutPending) {
            shortcutPending = false;
            MXit.updateIndicator();
            requestRepaint(27);
            return;
          }
        }
        
        // Soft keys are tested before the digit keys, so a device soft key that shares a digit
        // code acts as a soft key.
        if ((MXit.drawSoftkeys) && (mapSoftKey(keyCode) == 1000)) {
          needsRepaint = false;
          screen.handleCommand(leftCommand);
        } else if ((MXit.drawSoftkeys) && (mapSoftKey(keyCode) == 1001)) {
          needsRepaint = false;
          screen.handleCommand(centerCommand);
        } else if (keyCode == Canvas.KEY_NUM3) {
          screen.pageBackward();
          needsCommandUpdate = true;
        } else if ((keyCode == Canvas.KEY_NUM4) && (cardDeck == screen)) {
          needsRepaint = processMenuAction(screen);
        } else if ((keyCode == Canvas.KEY_NUM6) && (cardDeck == screen)) {
          needsRepaint = false;
          navigateBack(screen);
        } else if (keyCode == Canvas.KEY_NUM9) {
          screen.pageForward();
          needsCommandUpdate = true;
        } else if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM7)) {
          int jumpKey = keyCode;
          
          boolean moved;
          if ((chatUnread > 0) && (isScreenOpen(mainScreen))) {
            int prevRow = mainScreen.getSelectedIndex();
            // jump to the next unread entry, stopping after one full round
            do
            {
              if (jumpKey == Canvas.KEY_NUM1) {
                mainScreen.moveUp();
              } else {
                mainScreen.moveDown();
              }
            } while ((mainScreen.getSelectedItem().state != 14) && (mainScreen.getSelectedIndex() != prevRow));
            moved = true;
          } else if ((chatUnread <= 0) || (!isTopScreenId(80))) {
            moved = false;
          } else {
            cardDeck.switchTab(jumpKey == Canvas.KEY_NUM1);
            moved = true;
          }
          needsRepaint = moved;
          needsCommandUpdate = moved;
        } else {
          if ((keyCode == Canvas.KEY_POUND) && (MXit.shortcutsEnabled)) {
            shortcutPending = true;
            return;
          }
          
          // abs() accepts both 8 and -8 as backspace.
          if ((Math.abs(keyCode) == 8) && (currentMenu().style == 3))
          {

            onEvent(MenuCommand.backspaceCommand);
            return;
          }
          
          // Digit keys reaching here pass through the override above, so 2/4/6/8/5 act as
          // directions.
          switch (getGameAction(keyCode))
          {
          case Canvas.UP: 
            screen.moveUp();
            needsCommandUpdate = true;
            break;
          case Canvas.DOWN: 
            screen.moveDown();
            needsCommandUpdate = true;
            break;
          case Canvas.RIGHT: 
            if (screen.isEditing()) {
              ((TextEditor) screen).handleKey(keyCode);
              needsRepaint = false;
            }
            else {
              if (screen.hasCards()) {
                screen.nextPage();
                needsRepaint = true;
              } else {
                navigateBack(screen);
                needsRepaint = false;
              }
              needsCommandUpdate = needsRepaint;
            }
            break;
          case Canvas.LEFT: 
            if (screen.isEditing()) {
              ((TextEditor) screen).handleKey(keyCode);
              needsRepaint = false;
            }
            else {
              needsCommandUpdate = needsRepaint = processMenuAction(screen);
            }
            
            break;
          case Canvas.FIRE: 
            if ((MXit.middleCommandEnabled) && (rightCommand != null)) {
              screen.handleCommand(rightCommand);
            } else {
              screen.activateSelected();
            }
            
            needsRepaint = false;
            break;
          default: 
            needsRepaint = false;
          }
        }
        
        updateCurrentUser();
        if (needsCommandUpdate) {
          updateCommands(false, true);
        }
        if (needsRepaint) {
          // Popup kinds repaint with mode 16, which skips the dim layer.
          requestRepaint(ListScreen.isPopupStyle(topScreen().style) ? 16 : 8);
        }
      }
      break;
    default: 
      return;
    }
  }
  
  /**
   * On list 20, selecting a different contact makes it the current user and clears its unread
   * mark.
   */
  public final void updateCurrentUser() {
    if (isTopScreenId(20)) { ItemNode item;
      if ((item = mainScreen.getSelectedItem()) != null) { Contact contact;
        if (currentUser != (contact = (Contact)item.data)) {
          currentUser = contact;
          contact.markRefreshed(false);
        }
      }
    } else if (topScreen() == cardDeck) {
      currentUser = ((ChatScreen) cardDeck.currentCard()).contact;
    }
  }
  
  private void closeChatTab() {
    cardDeck.closeTab(cardDeck.currentCard());
    if (cardDeck.cards.size() == 0) {
      showScreen(mainScreen);
    } else {
      showScreen(cardDeck);
    }
  }
  
  /**
   * Rebuilds the commands for the top list by screen id. Ids without a case return before
   * applyCommands.
   */
  public final void updateCommands(boolean skipRepaint, boolean apply) { UiScreen lastScreen;
    if ((lastScreen = topScreen()) instanceof ListScreen) { ListScreen screen;
      ItemNode item = (screen = (ListScreen)lastScreen).getSelectedItem();
      
      switch (screen.type) {
      case 20: 
        // Slot 0 holds the contact-menu command. Slot 1 holds the middle command, which reflects
        // the selection.
        mainScreen.commands.setElementAt(MenuCommand.contactMenuCommand, 0);
        
        if (MXit.middleCommandEnabled) {
          MenuCommand middle = ((item == null) || (!item.isHeader())) ? MenuCommand.previousCommand : (item.hasFlag(8) ? MenuCommand.previousCommand : MenuCommand.writeCommand);

          mainScreen.commands.setElementAt(middle, 1);
        }
        
        break;
      case 25: 
        ListScreen.refreshSelectedEntry();
        break;
      case 48: 
        FileManager.refreshCommands();
        break;
      case 42: 
        // the emoticon grid (ListScreen case 28): its rows hold EmoticonFrames, so the title shows
        // the selected emoticon's name and the code it inserts
        EmoticonFrame emoticon = (EmoticonFrame)item.data;
        screen.setTitle(new StringBuffer().append(emoticon.path).append(" ").append(emoticon.key).toString());
        
        requestRepaint(1);
        break;
      case 56: 
        screen.addCommand(MenuCommand.doneCommand);
        
        // A theme or an emoticon pack can be deleted (one, or all); "Default" (value -1) cannot,
        // and a pack is not chosen.
        if (item.value != -1) {
          screen.addCommand(MenuCommand.downCommand);
          screen.addCommand(MenuCommand.upCommand);
        } else {
          screen.removeCommand(MenuCommand.downCommand);
          screen.removeCommand(MenuCommand.upCommand);
        }
        
        if ((item.data instanceof EmoticonSet)) {
          screen.removeCommand(MenuCommand.doneCommand);
        }
        break;
      case 102: 
        screen.removeCommand(MenuCommand.signInCommand);
        if ((MXit.extrasEnabled) && (MXit.multiAccountEnabled)) {
          screen.addCommand(MenuCommand.sliceCommand);
        }
        if (MXit.accounts.size() > 1) {
          screen.addCommand(MenuCommand.signInCommand);
        }
        break;
      case 85: 
      case 86: 
      case 87: 
      case 88: 
        if (screen.getSelectedItem().id == 5) {
          screen.addCommand(MenuCommand.chooseFileCommand);
        } else {
          screen.removeCommand(MenuCommand.chooseFileCommand);
        }
        break;
      default: 
        return;
      }
      
      if (apply) {
        applyCommands(screen, skipRepaint);
      }
    }
  }
  
  /**
   * A held key (MIDP repeats it): the editor on top takes it as a long press, a digit or its
   * symbol picker.
   */
  public final void keyRepeated(int keyCode) {
    if (state == 3 && topScreen() == inputScreen && inputScreen instanceof TextEditor) {
      ((TextEditor) inputScreen).handleKey(keyCode);
    }
  }

  public final void keyReleased(int keyCode) {
    // Only the first release ever seen updates the indicator.
    if (!MXit.keyReleaseSeen) {
      MXit.keyReleaseSeen = true;
      MXit.updateIndicator();
    }
    heldKey = (keyRepeat = 0);
    if (keyCode != 0) {
      topScreen().onKeyReleased(keyCode);
    }
  }

	/**
	 * The first maxRetries (5) calls resend the release event. After that, every call dispatches
	 * the key. Without touch, pointer or a held position, the count resets.
	 */
	private final void repeatKey(UiScreen screen)
	{
		if (!MXit.touchEnabled || heldKey == 0 || !MXit.pointerEnabled)
		{
			keyRepeat = 0;
			return;
		}
		if (keyRepeat < MainCanvas.maxRetries)
		{
			keyRepeat++;

			// repeat the held key while the finger stays down
			screen.onKeyReleased(heldKey);
		}
		else
		{
			if (pressY != -1)
			{
				ListScreen list = (ListScreen)screen;
				if ((heldKey == Canvas.KEY_NUM3) || (heldKey == Canvas.KEY_NUM9))
				{
					// auto-scroll up/down while holding finger above thumb or below thumb respectively
					if (pressY < list.thumbY)
					{
						heldKey = Canvas.KEY_NUM3;
					}
					else if (pressY > ((list.thumbY) + (ListScreen.scrollThumb.getHeight())))
					{
						heldKey = Canvas.KEY_NUM9;
					}
					else
					{
						// The finger is on the thumb, so nothing scrolls and the key is not
						// dispatched.
						pointerPressed(0, 0); // no movement
						return;
					}
				}
			}

			screen.dispatchKey(heldKey);
		}
	}

	private static void enqueue(Contact contact)
	{
		synchronized (MainCanvas.pendingActions)
		{
			MainCanvas.pendingActions.addElement(contact);
		}
	}

	public static void dequeue()
	{
		synchronized (MainCanvas.pendingActions)
		{
			// Removing from an empty queue does nothing.
			if (!MainCanvas.pendingActions.isEmpty())
			{
				MainCanvas.pendingActions.removeElementAt(0);
			}
		}
	}

	private void openEditor(UiScreen home)
	{
		// A self-type contact with no remaining members shows error 1035 instead of opening the
		// editor.
		boolean emptyGroup = (currentUser.isSelfType() && Contact.findContactsByName(currentUser.displayName).size() == 0);
		if (emptyGroup)
		{
			showErrorById(1035, home);
			return;
		}

		boolean hasRemove = inputScreen.commands.contains(MenuCommand.removeContactCommand);
		boolean normal = currentUser.isNormalType();
		// Together the first two terms equal "normal", so menus are rebuilt for normal contacts or
		// whenever the chat command is missing.
		if ((normal && !hasRemove) || (normal && hasRemove) || !inputScreen.commands.contains(MenuCommand.passwordCommand))
		{

			inputScreen.clearCommands();

			if (MXit.customTextEditor && MXit.customTextEditorActive)
			{
				// With text present and no soft keys, the menu command goes first and send is
				// appended last. Send is nextCommand (type 11); emoticonCommand (type 28) is the
				// emoticon picker further down.
				inputScreen.addCommand(MXit.drawSoftkeys? MenuCommand.nextCommand : (inputScreen.getInputText() == null ? MenuCommand.nextCommand
						: MenuCommand.menuCommand));
			}
			else
			{
				inputScreen.addCommand(MenuCommand.nextCommand);
			}

			inputScreen.addCommand(MenuCommand.backCommand);
			inputScreen.addCommand(MenuCommand.passwordCommand);
			inputScreen.addCommand(MenuCommand.emoticonCommand);
			inputScreen.addCommand(MenuCommand.styleCommand);
			if (currentUser.supportsFeatureT())
			{
				inputScreen.addCommand(MenuCommand.browseFilesCommand);
			}
			if (MXit.customTextEditor && MXit.customTextEditorActive)
			{
				if (!MXit.touchEnabled || (MXit.legacyMode && MXit.allowLegacy))
				{
					inputScreen.addCommand(MenuCommand.keypadCommand);
				}
			}
			if (currentUser.supportsFeatureP())
			{
				inputScreen.addCommand(MenuCommand.removeContactCommand);
			}

			if (MXit.customTextEditor && MXit.customTextEditorActive)
			{
				if (inputScreen.getInputText() != null && !MXit.drawSoftkeys)
				{
					inputScreen.addCommand(MenuCommand.nextCommand);
				}
			}

			MainCanvas.instance.applyCommands(inputScreen, false);
		}

		inputScreen.owner = currentUser;
		if (currentUser.isSelfType())
		{
			inputScreen.setParent(home);
		}
		else
		{
			inputScreen.setParent(currentUser.getConversation());
		}

		if (currentUser.hasForm())
		{
			showScreen(currentUser.getForm());
		}
		else
		{
			inputScreen.setTitle(currentUser.label);

			showScreen(inputScreen);
		}
	}

	private void sendMessage(Message msg, String password)
	{
		// get main conversation...
		ChatScreen chat = currentUser.getConversation();

		try
		{
			msg.sendTo(currentUser, password);

			Message.render(msg, true, false, false);
			chat.appendMessage(currentUser, msg, 2);
			showScreen(chat);
		}
		catch (Exception e)
		{
			// Any failure while preparing or encoding leaves the user on the conversation with
			// message 1120.
			currentUser.clearNeedsLogin();
			showMessageById(1120, chat, false);
		}
	}

	public final synchronized void processCommand(MenuCommand cmd, ItemNode selItem) throws IOException
	{
		ListScreen screen = (ListScreen)cmd.parent;
		boolean accepted = false;
		String fileName = "";
		if (selItem == null)
		{
			ListScreen channel = (ListScreen)screen.parent;
			FileData file = (FileData)screen.owner;
			fileName = file.fileName;
			if (file.getSize() > 50000)
			{
				accepted = false;
				showErrorById(1127, channel);
			}
			else
			{
				for (int row = 0; row < 3; row++)
				{
					for (int column = 0; column < 4; column++)
					{
						// Cell keys pack row and column as row * 4 + column. Row 2, column 3 gives
						// key 11, so keys run 0..11.
						if (screen.isChecked(row << 2 | column))
						{
							accepted = true;
						}
					}
				}
				if (accepted)
				{
					if (!MXit.isWithinQuota(file))
					{
						accepted = false;
						showErrorById(1129, channel);
					}
					else
					{
						// Stops at the first checked cell that fails validation and shows one
						// error.
						for (int row = 0; row < 3 && accepted; row++)
						{
							for (int column = 0; column < 4 && accepted; column++)
							{
								if (screen.findItemByKey(row << 2 | column).isChecked() && !MXit.storeCustomTone(row, column, file))
								{
									showErrorById(1113, channel);
									accepted = false;
								}
							}

						}
					}
				}
				else
				{
					// Nothing checked: return to the form without an error.
					showScreen(cmd.parent);
					return;
				}
			}
		}
		else
		{
			FileEntry entry = (FileEntry)selItem;
			fileName = entry.name;
			FileData file = new FileData(FileManager.readFile(entry.url), fileName);
			if (MXit.getChannelLimit() <= file.data.length || file.data.length >= 50000)
			{
				showErrorById(1127, cmd.parent);
				return;
			}
			ListScreen channel = (ListScreen)cmd.parent.parent;
			// The channel owner must be an int[] holding row then column.
			int row = ((int[])channel.owner)[0];
			int column = ((int[])channel.owner)[1];
			if (!MXit.isWithinQuota(file))
			{
				// Over quota is still accepted when the cell already holds this file name.
				if (!MXit.customToneName(row, column).equals(file.fileName))
				{
					accepted = false;
					showErrorById(1129, channel);
					fileName = "";
				}
			}
			else if (!MXit.storeCustomTone(row, column, file))
			{
				accepted = false;
				showErrorById(1113, channel);
				fileName = "";
			}
			else
			{
				ItemNode item = channel.getSelectedItem();
				channel.toggleGroup(item);
				item.setText(MXit.getString(419) + "[" + fileName + "]");
				requestRepaint(8);
			}
			// A non-empty fileName means every check passed. Each error path clears it (a file too big
			// returns at once).
			if (!"".equals(fileName))
			{
				accepted = true;
			}
		}
		if (accepted)
		{
			String notice = fileName + MXit.getString(1049);
			// The confirmation goes to the grandparent if that is a conversation, otherwise one
			// level higher.
			screen = (cmd.parent.parent instanceof ChatScreen? (ListScreen)cmd.parent.parent
					: (ListScreen)cmd.parent.parent.parent);
			showError(notice, screen);
		}
	}

	private void sendText(int options, String password)
	{
		Contact contact = (Contact)inputScreen.owner;
		int last = 0;
		int color = currentUser.getConversation().textColor;
		if (color == -1)
		{
			color = MXit.textColor;
		}
		String text;
		if (color != -1 && contact.supportsColor())
		{
			StringBuffer buffer = new StringBuffer(inputScreen.getInputText());
			if (buffer.length() > 0)
			{
				String prefix = MXit.toHexColor(color);
				buffer.insert(0, prefix);
				char[] chars = new char[buffer.length() - prefix.length()];
				buffer.getChars(prefix.length(), buffer.length(), chars, 0);
				int offset = prefix.length();
				int count = chars.length;
				// re-insert the colour prefix after every "#rrggbb ... #??????" span
				for (int i = 0; i < count; i++)
				{
					if (chars[i] == '#' && i + 6 < count)
					{
						try
						{
							Integer.parseInt(new String(chars, i + 1, 6), 16);
							while (!"??????".equals(new String(chars, i++ + 1, 6))) {}
							// No prefix is added after a span that ends exactly at the end of the
							// text.
							if ((i += "??????".length()) == count)
							{
								break;
							}
							offset += i - last;
							last = i;
							buffer.insert(offset, prefix);
							offset += prefix.length();
						}
						catch (Exception e) {}
					}
				}
			}
			text = buffer.toString();
		}
		else
		{
			text = inputScreen.getInputText();
		}

		int flags = EmoticonSet.resolveFlags(text, options);
		Message msg = new Message(contact, text);
		msg.flags = flags | 0x200;
		if (contact.isSelfType())
		{
			Vector members = Contact.findContactsByName(contact.displayName);
			showScreen(mainScreen);
			DeviceInfo.sendGroupMessage(contact, members, text, 1, password, msg.flags);
			String messageId = msg.messageId;
			for (int i = 0; i < members.size(); i++)
			{
				// One message object is re-targeted for each member, and its messageId is restored
				// before every append.
				msg.messageId = messageId;
				msg.flags &= ~0x10;
				Contact member = (Contact)members.elementAt(i);
				msg.recipient = member;
				member.getConversation().appendMessage(member, msg, 1);
			}
			setPendingFlags(2);
		}
		else
		{
			ChatScreen chat = contact.getConversation();
			chat.setTitle(contact.label);
			msg.flags &= ~0x10;
			chat.appendMessage(contact, msg, 1);
			showScreen(chat);
			DeviceInfo.sendMessage(contact, text, 1, password, flags);
		}
		inputScreen.setInputText("");
		// A 0x800000 flag in the send flags shows notice 444 after the send.
		if ((flags & 0x800000) != 0)
		{
			showError(MXit.getString(444), null);
		}
	}

	private static String parseAttributes(Contact contact, MenuCommand command)
	{
		String password = command.parent.getLabelledValue(361);

		// Both bits are cleared first so an unchecked box turns its bit off.
		contact.options &= ~((1 << 21) | (1 << 22));

		if (command.parent.getLabelledValue(363) == "true")
		{
			contact.password = password;
			contact.options |= 1 << 21;
		}

		if (command.parent.getLabelledValue(360) == "true")
		{
			contact.options |= 1 << 22;
		}

		// The token is returned even when it was not stored on the contact.
		return password;
	}

	private static String readGroup(UiScreen screen)
	{
		String group = screen.getLabelledValue(273);

		// The placeholder text counts as no group.
		if(group.equals(MXit.getString(230)))
			return "";
		
		return group;
	}

	private static int readAlertGroup(UiScreen screen)
	{
		String choice = screen.getLabelledValue(296);

		if(choice.equals(MXit.getString(416)))
			return 0;
		
		if(choice.equals(MXit.getString(417)))
			return 1;
		
		if(choice.equals(MXit.getString(418)))
			return 2;
		
		// Unrecognised values fall back to 0.
		return 0;
	}

	private static boolean validateName(String conversationName)
	{
		// The checks run in order: empty, placeholder, then duplicate name. The first failure
		// shows its error.
		if ("".equals(conversationName))
		{
			showError(formatString(1128, Integer.toString(1)), null);
			return false;
		}

		if (MXit.getString(230).equals(conversationName))
		{
			showError(MXit.getString(1133), null);
			return false;
		}

		if (Contact.findGroupByName(conversationName) != null)
		{
			showError(MXit.getString(1027), null);
			return false;
		}

		return true;
	}

	private static void saveGroups(Contact conversation, UiScreen screen)
	{
		boolean isNew;
		String name = screen.getLabelledValue(602);

		// A null conversation means a new group, which needs a unique, non-empty name.
		if (isNew = (conversation == null))
		{
			if (name == null || "".equals(name))
			{
				showMessageById(605, null, false);
				return;
			}

			if(Contact.findGroupByName(name) != null)
			{
				String message = formatString(1024, name);
				message = message + name + "'";
				showMessage(message, null, false);
				return;
			}
		}

		ChoiceGroup contactChoice = (ChoiceGroup)screen.findItem(3);
		Vector members = new Vector();
		for (int i = 0; i < contactChoice.size(); i++)
		{
			if (contactChoice.isSelected(i))
			{
				members.addElement(Contact.findByLabel(contactChoice.getString(i)));
			}
		}

		if (isNew)
		{
			DeviceInfo.updateGroups(isNew, name, members);
		}
		else if (members.isEmpty())
		{
			return;
		}

		// conversation will be null if it is a new group being created
		if (!isNew)
		{
			DeviceInfo.updateGroups(isNew, conversation.address, members);
		}
	}

	private static void setGroupName(Contact group, Vector members, String name)
	{
		for (int i = 0; i < members.size(); i++)
		{
			Contact member = (Contact)members.elementAt(i);
			member.displayName = name;
		}

		// update the group's name
		group.displayName = name;
		group.label = name;

		// save all changes
		MXit.saveSettings();
	}

	public final void dispatch(FileData transfer)
	{
		DeviceInfo.sendFile(transfer, prepareFile(transfer) == null && transfer.recipient != null ? transfer.recipient : transfer.owner);
	}

	private static Contact[] prepareFile(FileData transfer)
	{
		Contact[] recipients = null;
		Vector members = null;
		if (transfer.owner.isSelfType())
		{
			members = Contact.findContactsByName(transfer.owner.displayName);
		}
		char[][] entries;
		if (members != null)
		{
			entries = new char[members.size()][];
			for (int i = 0; i < members.size(); i++)
			{
				// Entries are built per member before self is appended. With saveToGallery,
				// recipients therefore holds one more element than entries.
				entries[i] = ((Contact)members.elementAt(i)).getConversation().formatEntry(108, transfer.fileName, 0, transfer.getSize(), -1);
			}
			if (transfer.saveToGallery)
			{
				members.addElement(Contact.findByType(8192));
			}
			recipients = new Contact[members.size()];
			members.copyInto(recipients);
		}
		else
		{
			entries = new char[1][];
			// Non-group transfers return null recipients and format their one entry on the
			// explicit recipient, falling back to the contact.
			entries[0] = (transfer.recipient != null ? transfer.recipient : transfer.owner).getConversation().formatEntry(108, transfer.fileName, 0, transfer.getSize(), -1);
		}
		transfer.preview = entries;
		return recipients;
	}

	private static void restart(ListScreen screen)
	{
		instance.showLocalized(127, screen);
		// Activation is toggled off then on, and failures while re-enabling are ignored.
		MXit.resetSession();
		DeviceInfo.active = false;
		try
		{
			DeviceInfo.active = true;
			DeviceInfo.suspended = false;
		}
		catch (Exception e)
		{
		}
		instance.dismiss();
	}

	private void refreshCards()
	{
		if (cardDeck != null)
		{
			CardDeck deck = cardDeck;
			for (int i = 0; i < deck.cards.size(); i++)
			{
				ListScreen card = (ListScreen)deck.cards.elementAt(i);
				if (MXit.useCardStack)
				{
					card.pagedOwner = deck;
					// Locked decks get no deck command.
					if (deck.locked == false)
					{
						card.addCommand(MenuCommand.closeChatCommand);
					}
				}
				else
				{
					card.pagedOwner = null;
					card.removeCommand(MenuCommand.closeChatCommand);
				}
				card.setDirty(true);
				card.layout(true);
			}
		}
		else
		{
			// The first call only creates the deck. Per-card stack settings apply on later calls.
			cardDeck = new CardDeck(MainCanvas.mainScreen, 129, 80);
		}
		cardDeck.refresh();
	}

	private void insertText(MenuCommand cmd)
	{
		String marker;
		if (cmd.type == 106)
		{
			marker = MXit.toHexColor(cmd.owner.value);
		}
		else
		{
			marker = (String)cmd.owner.data;
		}

		int caret = inputScreen.caretPosition();
		int end = inputScreen.getLength();
		// A caret at 0 or below is treated as the end of the text.
		if (caret <= 0)
		{
			caret = end;
		}

		if (end > 0)
		{
			char[] text = new char[end];
			if (MXit.customTextEditor && MXit.customTextEditorActive)
			{
				text = ((TextEditor)inputScreen).getText().toCharArray();
			}
			else
			{
				inputScreen.getChars(text);
			}

			// ".+" and ".-" are inserted once at the caret, with no closing marker.
			if (marker.equals(".+") || marker.equals(".-"))
			{
				inputScreen.insert(marker, caret);
			}
			else
			{
				// The opening marker goes after the whitespace before the caret, or at 0 if there
				// is none. The closing marker goes at the next whitespace at or after caret + len -
				// 1, or at the end. Example: "hello world" with the caret at 3 and marker "*" gives
				// "*hello* world".
				int start = caret;
				if (caret != text.length && caret != 0)
				{
					start = caret - 1;
				}
				// if prev char is white space -> insert
				for (int j = start; j >= 0; j--)
				{
					if ((j < text.length) && (text[j] == ' ' || text[j] == '\t' || text[j] == '\r' || text[j] == '\n'))
					{
						inputScreen.insert(marker, j + 1);
						break;
					}
					else if (j == 0)
					{
						inputScreen.insert(marker, j);
						break;
					}
				}

				end = caret + (marker.length() - 1);
				char newText[] = new char[inputScreen.getLength()];
				if (MXit.customTextEditor && MXit.customTextEditorActive)
				{
					newText = ((TextEditor)inputScreen).getText().toCharArray();
				}
				else
				{
					inputScreen.getChars(newText);
				}
				// if next char is white space -> insert
				if (marker.startsWith("#"))
				{
					// A colour marker is closed by "#??????", the terminator that sendText scans
					// for.
					marker = "#??????";
				}

				for (int j = end; j <= newText.length; j++)
				{
					if (j == newText.length)
					{
						inputScreen.insert(marker, j);
						break;
					}
					else if (newText[j] == ' ' || newText[j] == '\t' || newText[j] == '\r' || newText[j] == '\n')
					{
						inputScreen.insert(marker, j);
						break;
					}
				}
			}
		}
		else
		{
			if (marker.equals(".+") || marker.equals(".-"))
			{
				inputScreen.setInputText(marker);
			}
			else
			{
				if (marker.startsWith("#"))
				{
					inputScreen.setInputText(marker + "#??????");
				}
				else
				{
					inputScreen.setInputText(marker + marker);
				}

			}
		}

		showScreen(inputScreen);
	}

	public final synchronized void begin(String text, UiScreen screen)
	{
		heldKey = 0;
		returnScreen = screen;
		loadingText = text;
		// begin leaves indeterminate true. Only setDuration with a positive value clears it.
		duration = 2000;
		loadingProgress = 0;
		indeterminate = true;

		if (!loadingShown)
		{
			// The canvas is made current only on the first activation.
			setCurrentCanvas(this);

			loadingShown = true;
		}
	}

	public final synchronized void showLocalized(int id, UiScreen screen)
	{
		begin(MXit.getString(id), screen);
	}

	public final synchronized void dismiss()
	{
		if (loadingShown)
		{
			loadingShown = false;
			// Returns to the screen passed to begin, or the main screen.
			showScreen((returnScreen == null ? MainCanvas.mainScreen : returnScreen));
		}
	}

	public final void setDuration(int newDuration)
	{
		// Non-positive durations are ignored.
		if (newDuration > 0)
		{
			duration = newDuration;
			loadingProgress = 0;
			indeterminate = false;
		}
	}

	public final void increment(int delta)
	{
		loadingProgress += delta;
	}

	public final void drawProgressBar(Graphics g, int x, int y, int w, int h, long current, long end)
	{
		g.setColor(0x000000);
		g.drawRect(x, y, w, h);

		x += 1;
		y += 1;
		w -= 1;
		h -= 1;

		long t = w;
		// The fill is w * current / end, capped at w. Example: inner width 100, current 30, end
		// 120 gives 25. If end is 0 or current exceeds end, the bar is full.
		if ((current <= end) && (end != 0))
			t = Math.min(w, (w * current) / end);

		ListScreen.drawGradient(g, x, y, (int) t, h, 0xc6cee7, 0x737bbd, false, this.splashImage != null);
		x += t;
		t = w - t;
		// The tiled remainder and its inset apply only when more than one pixel is left.
		if (t > 1)
		{
			ListScreen.fillTiled(g, 0x8c8c8c, x, y, (int) t, h);
			x += 1;
			y += 1;
			t -= 1;
			h -= 1;
		}
		ListScreen.drawGradient(g, x, y, (int) t, h, 0xc6c6c6, 0xffffff, false, true);
	}

	private boolean handleSplashKey(int keyCode)
	{
		boolean handled = false;
		// '5' is consumed only while the current frame's key is held.
		if ((keyHeld[frameIndex]) && (keyCode == '5'))
		{
			splashPressed[frameIndex] = true;
			handled = true;
		}
		else if (keyCode == '#')
		{
			debugOverlay = !debugOverlay;
			requestRepaint(8);
			handled = true;
		}
		return handled;
	}

	public final void setOverlay(Image img, int delay, int anchor, int backColor)
	{
		// A null image leaves the overlay unchanged.
		if (img != null)
		{
			overlayImage = img;
			frameDelays[frameIndex] = delay;
			anchors[frameIndex] = anchor;
			backgroundColors[frameIndex] = backColor;
		}
	}

	private void playPendingSounds()
	{
		for (int i = 0; i < 2; i++)
		{
			if (splashPressed[i])
			{
				// The sound path must sit just before the file name in MXit.resourceList. A missing
				// name gives index -2 and elementAt throws.
				int index = MXit.resourceList.indexOf(splashFiles[i]) - 1;
				String soundLoc = (String)MXit.resourceList.elementAt(index);
				DeviceInfo.play(soundLoc);
			}
		}
	}

    public final void run() {
        //Main application loop
        int loopCounter = 0;
        if (MXit.fullScreen) {
            setFullScreenMode(true);
        }
        setCurrentCanvas(this);
        while (!instance.isShown()) {
            // An empty spin may never see the display change under a compiling VM; a sleep lets it.
            MXit.sleep(10);
        }
        instance.serviceRepaints();
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        while (state != 5) {
            if (DeviceInfo.active && !hidden && !MXit.connected && DeviceInfo.mode != 1) {
                if (DeviceInfo.isReady()) {
                    DeviceInfo.prepare();
                    DeviceInfo.mode = 1;
                    DeviceInfo.start();
                }
            }

            if (loadingShown) {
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
                    splashPressed = new boolean[2];
                    try {
                        if (!MXit.connected) {
                            MXit.loadSettings();
                            // a saved "keep history" needs its store before a contact is removed (case 123)
                            applyHistorySetting();
                            ListScreen.initFonts();
                            ListScreen.setLargeFont(false);
                            ListScreen.loadImages();
                        }
                        do {
                            skipSplash = false;

                            long jitterUntil = 0;
                            if (frameIndex == 0) {
                                if (branded) {
                                    MXit.loginAttempts = 0;
                                    MXit.connectAttempts = 0;
                                    MXit.resetSession();
                                    MXit.resetCounters();
                                }
                                doAutoLogin = MXit.isActivated() && MXit.savePassword && MXit.autoLogin && MXit.lastSessionOk;
                                if (MXit.strictAutoLogin && !MXit.lastSessionOk) {
                                    doAutoLogin = false;
                                }
                                MXit.lastSessionOk = false;
                                MXit.saveSettings();
                                Packet.showSplash(
                                        (byte[]) Colors.imageData.get(
                                                splashFiles[frameIndex]));
                                frameDelays[frameIndex] = 1500;
                            }
                            else {
                                int index = MXit.resourceList.indexOf(
                                        splashFiles[frameIndex]);
                                if (index != -1) {
                                    //The failure count follows the file name
                                    index = (index - 1) + 2;
                                    int fails = MXit.parseInt(
                                            (String) MXit.resourceList.elementAt(index), 3);
                                    if (fails < 3) {
                                        try {
                                            Packet.showSplash(
                                                    MXit.readRecord(splashFiles[
                                                    frameIndex]));
                                        }
                                        catch (Throwable ex2) {
                                            MXit.resourceList.setElementAt(Integer.toString(fails + 1), index);
                                            MXit.saveSettings();
                                        }
                                    }
                                }
                            }
                            if (overlayImage != null) {
                                requestRepaint(8);
                                serviceRepaints();
                                long splashEnd = System.currentTimeMillis() +
                                        frameDelays[frameIndex];
                                if (frameIndex == 0) {
                                    lastWidth = canvasWidth;
                                    lastHeight = canvasHeight;
                                }
                                while (debugOverlay || (!skipSplash && splashEnd > System.currentTimeMillis())) {
                                    Thread.sleep(50);
                                    if (splashPressed[frameIndex]) {
                                        if (jitterUntil == 0) {
                                            jitterUntil = System.currentTimeMillis() +
                                                    300;
                                            jitterLogo = true;
                                        }
                                        else {
                                            if (jitterUntil > System.currentTimeMillis()) {
                                                jitterLogo = false;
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
                            MXit.loginName = "";
                            MXit.userPassword = "";
                            MXit.userNickname = "";
                            MXit.userCountry = "";
                            MXit.userLanguage = "";
                            MXit.userBirthDate = "";
                            MXit.userGender = "";
                            MXit.userLocation = "";
                            doAutoLogin = false;
                        }
                        if (MXit.isActivated()) {
                            if (doAutoLogin) {
                                MXit.pendingAction = 1;
                                DeviceInfo.runPending();
                            }
                            else {
                                createLoginForm(1, true);
                            }
                        }
                        else {
                            showScreen(welcomeScreen);
                        }
                    }
                    else {
                        showScreen(mainScreen);
                    }
                    if (canvasWidth > 0 && canvasWidth <= 128 ||
                        canvasHeight > 0 && canvasHeight <= 160) {
                        ListScreen.avatarSize = 24;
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
                                buildAlert(topScreen(), c.inviteMessage, false,
                                           false, null, MenuCommand.infoCommand,
                                           4);
                            }
                            else {
                                String msg = MXit.getString(1009) +
                                        (c.isAliasDifferent() ?
                                         c + " (" + c.getDisplayAddress() + ")" :
                                         c.getDisplayAddress()) +
                                        ((c.inviteMessage == null ||
                                          c.inviteMessage.equals("")) ?
                                         "" : "\n" +
                                         MXit.toHexColor(ListScreen.
                                                getLayoutColor(
                                                4,
                                                null)) + c + ": " +
                                         c.inviteMessage);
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
                            !idleAway &&
                            MXit.timeoutMode == 1 &&
                            System.currentTimeMillis() - lastActivityTime >
                            MXit.idleTimeout * 1000) {

                            idleAway = true;
                            setPresence(2);
                        }
                        MXit.tick();

                        //Voicenote recording
                        VoiceRecordScreen vrScr =
                                VoiceRecordScreen.recorderScreen;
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

    final void flushPending() {
        synchronized (packetQueue) {
        if (packetQueue.size() > 0) {
            Vector removeCommands = new Vector();
            Vector packets = packetQueue;
            {
                int mask = listRefresh;
                while (packets.size() > 0) {
                    Packet packet = (Packet) packets.firstElement();
                    mask = processPacket(mask, packet);
                    packets.removeElement(packet);
                }
                setPendingFlags(mask);
            }
        }
        }
    }

    /**
     * One packet of the chat session (the codes are listed in DeviceInfo). It updates the
     * contacts, chats and screens, and returns mask with the refresh bits it needs added: 2 redraws
     * the contact rows, 4 sorts and rebuilds the contact list.
     */
    private int processPacket(int mask, Packet p) {
        try {
            String[] f = p.fields(0);
            if (p.seq != 0) {
                // a reply: an error, the login, a profile or an avatar
                if (p.status != 0) {
                    if (p.type == 1) {
                        showMessage(f[0], createLoginForm(1, false), false);
                    } else {
                        showError(f[0], null);
                    }
                } else if (p.type == 1) {
                    // loginName, userId, displayName: the name titles the contact list (ListScreen header)
                    MXit.profile.displayName = f[2];
                    if (MXit.loginType == 5) {
                        MXit.loginType = 1;
                        MXit.saveSettings();
                    }
                    returnScreen = null;
                    buildUnsentScreen(null);
                    showScreen(returnScreen != null ? returnScreen : mainScreen);
                } else if (p.type == 16) {
                    Contact c = Contact.findByAddress(f[0]);
                    for (int i = 2; c != null && i + 2 < f.length; i += 3) {
                        String value = "".equals(f[i + 2]) ? null : f[i + 2];
                        // screen 187 shows these four under 96, 94, 95 and 93: title, first name,
                        // last name and e-mail, the profile form's fields (appendField's names)
                        if (f[i].equals("title")) {
                            c.realName = value;
                        } else if (f[i].equals("firstname")) {
                            c.birthday = value;
                        } else if (f[i].equals("lastname")) {
                            c.region = value;
                        } else if (f[i].equals("email")) {
                            c.language = value;
                        } else if (f[i].equals("gender")) {
                            c.gender = MXit.parseInt(f[i + 2], 2);
                        } else if (f[i].equals("joindate")) {
                            c.joinDate = value;
                        } else if (f[i].equals("avatar") && value != null && c.avatarImages[1] == null) {
                            c.avatarRequest = value;
                            DeviceInfo.requestFile(Long.parseLong(value), 0, 0, c, null);
                        }
                    }
                    if (c != null && c == currentUser && topScreen().type == 104) {
                        ListScreen.showScreen(187, null);
                    }
                } else if (p.type == 29) {
                    try {
                        Contact.decodeAvatars();
                    } catch (OutOfMemoryError e) {
                        // no room for the new pictures: up to five other contacts' large avatars
                        // go (a profile view asks for its avatar again), then one more try
                        if (Contact.clearCachedAvatars()) {
                            Contact.decodeAvatars();
                        }
                    }
                    // a list row has an avatarSize square for the avatar and the profile view 96 x 96
                    // (ListScreen), the sizes processFile gives the own avatars
                    Contact c = (Contact) p.data;
                    c.avatarImages[0] = FrameSlot.sampleImage(c.avatarImages[0], ListScreen.avatarSize, ListScreen.avatarSize);
                    c.avatarImages[1] = FrameSlot.sampleImage(c.avatarImages[1], 96, 96);
                    if (p.data == currentUser && topScreen().type == 104) {
                        ListScreen.showScreen(187, null);
                    }
                    return mask | 2;
                }
                return mask;
            }
            switch (p.type) {
                case 3:
                    // contacts; status 1: the whole list, so the contacts it lacks go
                    if (p.status == 1) {
                        synchronized (Contact.contacts) {
                            for (int i = 0; i < Contact.contacts.size(); i++) {
                                Contact c = (Contact) Contact.contacts.elementAt(i);
                                c.pendingRemoval = !c.isSelfType();
                            }
                        }
                    }
                    for (int i = 0; i < p.args.size(); i++) {
                        applyContact(p.fields(i));
                    }
                    if (p.status == 1) {
                        Contact.removeMarkedContacts();
                        dismiss();
                    }
                    return mask | 4;
                case 4: {
                    Contact c = Contact.findByAddress(f[0]);
                    if (c != null) {
                        c.relation = c.statusCode = MXit.parseInt(f[1], 0);
                        c.mood = MXit.parseInt(f[2], 0);
                        c.description = "".equals(f[3]) ? null : f[3];
                    }
                    return mask | 4;
                }
                case 9: {
                    // a message; forms and commands to fill in come as msgType 2
                    mask |= Contact.findByAddress(f[0]) == null ? 4 : 2;
                    Contact c = contactFor(f[0], f[0]);
                    String text = f[5];
                    if (MXit.parseInt(f[3], 1) == 2 && text.startsWith("op=")) {
                        if (text.startsWith("op=cmd") && text.indexOf('\n') == -1) {
                            FormElement command = FormElement.parseElement(text);
                            if (command != null) {
                                command.submit(c);
                            }
                        } else if (FormElement.parseForm(c, text) != null && c.isConversationOpen()) {
                            showScreen(c.getForm());
                        }
                    } else if (!"".equals(text)) {
                        // markup counts in what comes in, as in what is typed here
                        c.applyUpdate(new Message(c, MXit.parseInt(f[4], 0) | 0x200, MXit.parseInt(f[3], 1), text));
                        if (!c.isConversationOpen()) {
                            addUnread(1);
                        }
                        alert(c);
                    }
                    return mask;
                }
                case 24: {
                    // an invite: a contact asks (type 0), or a room took us in (type 14)
                    Contact c = null;
                    for (int i = 0; i < pendingActions.size(); i++) {
                        if (((Contact) pendingActions.elementAt(i)).address.equals(f[0])) {
                            c = (Contact) pendingActions.elementAt(i);
                        }
                    }
                    if (c == null) {
                        c = MXit.parseInt(f[2], 0) == 14 ? new Contact(0, "", f[0], f[1], Contact.RELATION_BOTH, 14, null) : contactFor(f[0], f[1]);
                        c.inviteMessage = f[3];
                        enqueue(c);
                    }
                    if (!c.isInfoType()) {
                        // a pending invite is listed with relation -2
                        c.relation = -2;
                        if (Contact.findByAddress(f[0]) == null) {
                            Contact.insertSorted(c, false);
                        }
                    }
                    return mask | 4;
                }
                case 25: {
                    // a file offer: taken at once with autoAccept, else it shows in the sender's
                    // chat with its links (addFileLinks) and the user is asked
                    mask |= Contact.findByAddress(f[1]) == null ? 4 : 0;
                    Contact c = contactFor(f[1], f[1]);
                    FileData file = new FileData();
                    file.id = Long.parseLong(f[0]);
                    file.owner = c;
                    file.recipient = c;
                    file.fileName = f[2];
                    file.size = MXit.parseInt(f[3], 0);
                    file.description = f[5];
                    file.flags = MXit.parseInt(f[6], 0);
                    FileData.track(file, file.id);
                    if (MXit.autoAccept) {
                        DeviceInfo.processFile(file, 0L);
                    } else {
                        Message offer = new Message(c, f[2] + " (" + f[3] + MXit.getString(357) + ")");
                        offer.pendingFile = file;
                        c.getConversation().appendMessage(c, offer, 2);
                        addFileLinks(file, new int[] {134, 67, 23, 68, 33, 69});
                        MenuCommand accept = new MenuCommand(343, Command.OK, 3, (short) 67);
                        accept.data = file;
                        showDialog(c.getConversation(), c.label + ": " + f[2] + " (" + f[3] + MXit.getString(357) + ")", accept);
                    }
                    return mask;
                }
                case 26:
                    showMessage(f[0], createLoginForm(1, false), true);
                    return mask;
                case 30: {
                    Contact c = Contact.findByAddress(f[1]);
                    if (c != null && c.hasChat()) {
                        c.getConversation().addMessage(f[3], 0);
                    }
                    return mask;
                }
            }
        } catch (Throwable t) {
        }
        return mask;
    }

    /**
     * The alert of a message from the contact, as Settings, Alerts set it: the card of its alert
     * group (Contact.alertGroup: Normal, Important, Quiet) gives a tone when its sound (395) is on, and
     * the cell of the own presence (Available, Away, Busy, other) its tone (1-4, 5 the custom one)
     * and, when the group's vibration (42) is on, whether it vibrates.
     */
    private static void alert(Contact c) {
        int cell = MXit.presence == 2 ? 1 : MXit.presence == 4 ? 2 : MXit.presence <= 1 ? 0 : 3;
        int tone = MXit.alertTone(c.alertGroup, cell);
        if (MXit.alertSound(c.alertGroup) && tone == 5) {
            MXit.playCustomTone((c.alertGroup << 2) + cell);
        } else if (MXit.alertSound(c.alertGroup) && tone > 0) {
            MXit.playSound(MXit.sounds[tone - 1]);
        }
        if (MXit.alertVibrate(c.alertGroup) && MXit.vibrationOn(c.alertGroup, cell)) {
            MXit.vibrate(500);
        }
    }

    /**
     * An entry of the contact list from the server: address, alias, group, type, relation, mood,
     * status message, avatar file id, options. A group is the displayName of its members and has
     * a type-11 contact of that name.
     */
    private static void applyContact(String[] f) {
        int type = MXit.parseInt(f[3], 0);
        Contact c = Contact.findByAddress(f[0]);
        if (c == null) {
            c = new Contact(0, "", f[0], f[1], Contact.RELATION_NONE, type, null);
            Contact.insertSorted(c, false);
        } else if (c.type != type) {
            c.setTypeAndCapabilities(type);
        }
        // a network's gateway contact enables that network (Gateways, Add contact)
        c.updateGatewayType();
        String group = c.displayName;
        c.pendingRemoval = c.notOnList = false;
        if (!"".equals(f[1])) {
            c.label = f[1];
        }
        c.displayName = f[2];
        c.relation = c.statusCode = MXit.parseInt(f[4], 0);
        c.mood = MXit.parseInt(f[5], 0);
        c.description = "".equals(f[6]) ? null : f[6];
        // bits 21 and 22 are the user's answers on the contact's password form (parseAttributes)
        c.options = MXit.parseInt(f[8], 0) | c.options & ((1 << 21) | (1 << 22));
        // every member of a room may invite to it (ROOM_INVITE)
        c.hasInviteMenu = type == 14;
        if (!f[7].equals(c.avatarUrl == null ? "" : c.avatarUrl)) {
            c.avatarUrl = f[7];
            c.avatarImages[0] = null;
            c.avatarImages[1] = null;
            if (!"".equals(f[7])) {
                c.avatarRequest = f[7];
                DeviceInfo.requestFile(Long.parseLong(f[7]), 0, 0, c, null);
            }
        }
        if (!"".equals(f[2]) && Contact.findGroupByName(f[2]) == null) {
            Contact.insertSorted(new Contact(0, f[2]), false);
        }
        if (!"".equals(group) && !group.equals(f[2]) && Contact.findContactsByName(group).isEmpty()
                && Contact.findGroupByName(group) != null) {
            Contact.removeContact(Contact.findGroupByName(group));
        }
    }

    /**
     * Links under a file in its sender's chat, as text id and command type pairs: accept (67),
     * cancel (68) and details (69) while it is offered; play (113) and send to a contact (70) once
     * it is here. Each link's command carries the file.
     */
    static void addFileLinks(FileData file, int[] links) {
        Vector row = new Vector();
        for (int i = 0; i < links.length; i += 2) {
            ChatScreen.addActionRow(MXit.getString(links[i]), (short) links[i + 1], file, null, row);
        }
        for (int i = 0; i < row.size(); i++) {
            file.recipient.getConversation().appendMessage((Message) row.elementAt(i));
        }
    }

    /**
     * The contact at the address; one not on the list is added (RELATION_NOTONLIST) with the label.
     */
    private static Contact contactFor(String address, String label) {
        Contact c = Contact.findByAddress(address);
        if (c == null) {
            c = new Contact(0, "", address, label, Contact.RELATION_NOTONLIST, Contact.CONTACT_TYPE_NORMAL, null);
            c.notOnList = true;
            Contact.insertSorted(c, false);
        }
        return c;
    }

    /**
     * The resend row of an unsent message: it goes again and leaves the list.
     */
    private void resendUnsent(MenuCommand cmd) {
        DeviceInfo.resend((Packet) cmd.data);
        buildUnsentScreen(cmd);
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
        if (!DeviceInfo.busy && lastInputTime + 10000L <= System.currentTimeMillis()) {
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
        return Contact.iconFor(c.type, c.relation);
    }

    public final void bindItem(ItemNode item, Contact c) {
        if (item.isPlain()) {
            Contact contact = c;
            ItemNode row = item;
            int state = -1;
            if (!row.hasFlag(8)) {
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
            row.icon = iconFor( (Contact) row.data);
            row.state = state;
        }
        else {
            item.icon = iconFor(c);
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

    public static final void showMessageById(int msgId, UiScreen home, boolean exitOnly) {
        if (msgId > 0) {
            showMessage(MXit.getString(msgId), home, exitOnly);
        }
    }

    public static final void showMessage(String msg, UiScreen home, boolean exitOnly) {
        if (msg != null) {
            instance.showAlert(msg, home, exitOnly, null, true, 2);
        }
    }

    public static final void showErrorById(int msgId, UiScreen home) {
        showError(MXit.getString(msgId), home);
    }

    public static final void showError(String msg, UiScreen home) {
        instance.showAlert(msg, home, false, null, false, 2);
    }

    public final void showAlert(String msg, UiScreen home, boolean exitOnly, MenuCommand thirdCommand, boolean infoLabel, int kind) {
        if (exitOnly) {
            DeviceInfo.active = false;
        }

        if (MXit.loggedIn) {
            if (loadingShown || state == 1) {
                loadingShown = false;
                screenStack.removeAllElements();
                screenStack.addElement(returnScreen == null ?
                        mainScreen :
                        returnScreen);
            }
        }
        else {
            screenStack.removeAllElements();
            screenStack.addElement(welcomeScreen);

        }
        UiScreen topScreen = topScreen();
        if (home == null && !exitOnly) {
            home = topScreen;
        }
        if (home != null && UiScreen.isPopupStyle(home.style)) {
            home = home.parent;
        }
        if (topScreen instanceof ListScreen) {
            buildAlert(topScreen, msg, infoLabel, exitOnly, home, null, kind);
        }
        else {
            showForm(msg, home, exitOnly, null);
        }
        if (infoLabel) {
            MXit.vibrate(exitOnly ? 200 : 50);
        }
    }

    private static void buildAlert(UiScreen parent, String msg, boolean info, boolean exitOnly, UiScreen home, MenuCommand thirdCommand, int kind) {
        ChatScreen alertScreen = new ChatScreen(parent, null, 4, 1);
        alertScreen.clearCommands();
        MenuCommand t;
        if (exitOnly) {
            alertScreen.addCommand(MenuCommand.workerCommand);
        }
        else {
            if (kind == 5) {
                t = new MenuCommand(3, Command.OK, 3, (short) 117);
            }
            else if (kind == 4) {
                t = new MenuCommand(5, Command.OK, 3, (short) 24);
            }
            else if (kind == 2) {
                t = new MenuCommand(3, Command.OK, 3, (short) 0);
            }
            else {
                t = new MenuCommand(23, Command.BACK, 2, (short) 0);
            }
            alertScreen.addCommand(thirdCommand);
            t.data = home;
            alertScreen.addCommand(t);
        }
        Message m = new Message(null, 0, 7, (info ?
                ListScreen.getTitleColorCode() :
                alertScreen.getBodyColorCode()) +
                                msg);
        m.flags |= 0x200;
        alertScreen.appendMessage(m);
        instance.showScreen(alertScreen);
    }

    public static final void showForm(String msg, UiScreen home, boolean exitOnly, MenuCommand command) {
        UiScreen form;
        if (exitOnly) {
            form = new UiScreen(new Form(null), null, instance, 16, 5);
            form.addCommand(MenuCommand.workerCommand);
        }
        else {
            form = new UiScreen(new Form(null), home, null, 59, 5);
        }
        form.addCommand(command);
        form.appendText(MXit.replace(msg, "\\/", "/"));
        instance.showScreen(form);
    }

    private static void clearUsmRecord() {
        MXit.deleteRecord("usm");
    }

    private void resetView() {
        // The unsent list is done with, resent or dropped: its record goes, and the loading page
        // no longer returns to it.
        clearUsmRecord();
        returnScreen = null;
    }

    private void buildUnsentScreen(MenuCommand command) {
        ChatScreen screen = command != null ? (ChatScreen) command.parent : null;
        int unsentCount;
        Vector unsent;
        if (command == null) {
            unsent = Packet.getUnsent();
        }
        else {
            unsent = (Vector) ((ChatScreen) topScreen()).owner;
            unsent.removeElement(command.data);
            unsentCount = unsent.size();
            if (unsentCount == 0) {
                MXit.deleteRecord("usm");
                command.parent = mainScreen;
                return;
            }
            if (screen == null) {
                screen = new ChatScreen(null, 54, 9, 89);
            }
            command.parent = screen;
        }
        unsentCount = unsent.size();
        if (unsentCount == 0) {
            MXit.deleteRecord("usm");
            return;
        }
        if (screen == null) {
            screen = new ChatScreen(null, 54, 9, 89);
        }
        screen.clearItems();
        screen.addCommand(MenuCommand.resendCommand);
        screen.addCommand(MenuCommand.discardCommand);
        screen.setTitle(1054);
        screen.owner = unsent;
        Vector items = new Vector();
        for (int j = 0; j < unsentCount; ++j) {
            Packet packet = (Packet) unsent.
                                 elementAt(j);
            if (packet.type == 27) {
                FileData file = (FileData) packet.data;
                Contact c = Contact.findByAddress(file.owner.address);
                if (c != null) {
                    file.owner = c;
                }
                Message m = new Message(file);
                m.text = file.fileName + "  ";
                ChatScreen.addHeaderRow(3,
                                     4,
                                     MXit.profile.displayName,
                                     c == null ? file.owner.address : c.label,
                                     0, items);


                ChatScreen.addMessageRow(m.text, m, items);
                ChatScreen.addActionRow(MXit.getString(56),
                                       (short) 30, file,
                                       screen.getRoot().parent, items);
            }
            else if (packet.type == 10 ||
                     packet.type == 34) {
                String address = MXit.split( ( (String) packet.args.elementAt(0)).
                                     substring("ms=".length()), '\u0001')[0];
                Contact c = Contact.findByAddress(address);

                String[] fields = MXit.split((String) packet.args.elementAt(0), '\u0001');

                Message m = new Message(null, fields[fields.length-3] + "  ");
                ChatScreen.addHeaderRow(3,
                                     4, MXit.profile.displayName,
                                     c == null ? address : c.label,
                                     0, items);
                ChatScreen.addMessageRow(m.text, m,
                                     items);
                ChatScreen.addActionRow(MXit.getString(56),
                                       (short) 30, packet,
                                       screen.getRoot().parent, items);
            }
            ChatScreen.addMessageRow("\n", new Message(null, "\n"), items);
        }

        screen.setContent(null, items, 0, -1);
        returnScreen = screen;
    }

    private final void refreshItems() {
        //Rebuild contact list
        synchronized (Contact.contacts) {
            Vector contacts = Contact.contacts;
            Contact contact = null;

            //Screen rebuild -- Groupings
            if ( (listRefresh & 4) == 4 ||
                (listRefresh & 8) == 8) {
                if ( (listRefresh & 4) == 4) {
                    Contact.sortAll();
                }
                ItemNode item = null;
                ItemNode selection = mainScreen.getSelectedItem();
                if (selection != null) {
                    contact = (Contact) selection.data;
                    selection = null;
                }
                mainScreen.clearItems();
                int onlineCount = 0;
                int offlineCount = 0;
                int size = contacts.size();
                ItemNode groupItem = null;
                int groupEnd = 0;
                for (int i = 0; i < size; ++i) {
                    Contact c = (Contact) contacts.elementAt(i);
                    if (c.active && c.visible) {
                        if (c.isSelfType()) {
                            item = mainScreen.addLabel(c.displayName);
                            item.setFlag(c.showInList, 8);
                            if (groupItem != null) {
                                groupItem.text = groupItem.text + " (" +
                                        onlineCount + ")";
                                if (MXit.hideOffline && offlineCount > 0 &&
                                    onlineCount == 0 &&
                                    groupEnd + 1 ==
                                    mainScreen.getItemCount()) {
                                    mainScreen.removeItem(groupItem);
                                }
                            }
                            onlineCount = 0;
                            offlineCount = 0;
                            groupItem = item;
                            groupEnd = mainScreen.getItemCount();
                        }
                        else {
                            item = new ItemNode(c.label, MenuCommand.
                                    openChatCommand);
                            if (c.isSelectable()) {
                                if (groupItem != null) {
                                    item.target = groupItem;
                                }
                                if (c.isOfflineContact()) {
                                    ++offlineCount;
                                }
                                else {
                                    ++onlineCount;
                                }
                            }
                            if (MXit.hideOffline && c.isOfflineContact() && !c.isConversationOpen()) {
                                continue;
                            }
                            mainScreen.addItem(item);
                        }
                        item.data = c;
                        bindItem(item, c);
                        if (contact == c) {
                            selection = item;
                        }
                    }
                }
                if (groupItem != null) {
                    groupItem.text = groupItem.text + " (" +
                            onlineCount + ")";
                    if (MXit.hideOffline && onlineCount == 0 &&
                        groupEnd == mainScreen.getItemCount()) {
                        mainScreen.removeItem(groupItem);
                    }
                }

                mainScreen.relayout();
                if (selection != null) {
                    mainScreen.selectItem(selection);
                }
            }
            //Partial rebuild
            else if ( (listRefresh & 2) == 2) {
                int size = mainScreen.getItemCount();
                Vector items = mainScreen.getItems();
                for (int i = 0; i < size; ++i) {
                    ItemNode item = (ItemNode) items.elementAt(i);
                    if (item.data != null && item.data instanceof Contact) {
                        contact = (Contact) item.data;
                        bindItem(item, contact);
                    }
                }
            }

            listRefresh = 0;
        }
    }

    private void setPendingFlags(int flags) {
        //Decide refresh
        synchronized (Contact.contacts) {
            listRefresh |= flags;
            if (listRefresh != 0) {
                if (isTopScreenId(20)) {
                    requestRepaint(27);
                }
            }
        }
    }

    public static void addUnread(int count) {
        if (count > 0 && instance.listRefresh < 2) {
            instance.setPendingFlags(2);
        }
        if ((chatUnread+=count) < 0) {
            chatUnread = 0;
        } 
    }

    public final void onEvent(MenuCommand command) {
        try {
            if (state != 3) {
                return;
            }
            UiScreen topScreen = peekScreen();
            UiScreen caller = command.parent;
            ChatScreen currentChat = currentUser.hasChat() ? currentUser.getConversation() : null;
            short type = command.type;
            switch (command.type) {
                case 1:
                    if (!"".equals(MXit.awayMessage)) {
                        synchronized (Contact.contacts) {
                            for (int i = 0; i < Contact.contacts.size(); i++) {
                                Contact user = (Contact) Contact.contacts.elementAt(i);
                                if (user.type == Contact.CONTACT_TYPE_NORMAL && user.isOnline() && user.hasChat() && user.notified) {
                                    DeviceInfo.sendMessage(user, MXit.awayMessage, 1, "", 0);
                                }
                            }
                        }
                    }
                    requestExit();
                    return;
                case 8: // Done on a form of this canvas (the terms, 155) is its Select
                case 2:
                    switch (command.screenType) {
                        case 16:
                            exitApp();
                            return;
                        case 17:
                            showScreen(mainScreen);
                            return;
                        case 48:
                            showScreen(currentChat);
                            return;
                        case 55:
                            RegionPicker.fill((ChoiceGroup) topScreen.findItem(3));
                            RegionPicker.open(caller, false);
                            return;
                        case 59:
                            showScreen(caller);
                            return;
                        case 77: {
                            ChoiceGroup choiceGroup = (ChoiceGroup) topScreen.findItem(3);
                            if (choiceGroup != null) {
                                boolean newValue = choiceGroup.isSelected(0);
                                if (newValue != MXit.termsAccepted) {
                                    MXit.termsAccepted = newValue;
                                    MXit.saveSettings();
                                }
                            }
                            MXit.startRegistration(null);
                            return;
                        }
                        default:
                            return;
                    }
                case 3:
                    if (ListScreen.isPopupStyle(caller.style)) {
                        ListScreen.openScreens.removeElement(caller);
                    }
                    showScreen(caller.style != 1 && caller.style != 10 ? caller : caller.parent);
                    return;
                case 6: // OK on a dialog without a caption submits it, as a type-4 command does
                case 4:
                    switch (command.screenType) {
                        case 5:
                            login(command);
                            return;
                        case 6:
                            DeviceInfo.sendTimed(150000, MXit.account.displayName);
                            return;
                        case 8: {
                            // the sign-in form of the network (screen 164) carries its number
                            int network = ((Integer) topScreen.owner).intValue();
                            String alias = topScreen.getValue(Contact.fieldLabel(network, 2));
                            String password = topScreen.getValue(Contact.fieldLabel(network, 6));
                            MXit.setNetworkUser(network, alias);
                            MXit.setNetworkPassword(network, password);
                            DeviceInfo.addNetwork(alias, password, "", Contact.networkCode(network), network);
                            return;
                        }
                        case 11: {
                            String name = topScreen.getLabelledValue(231);
                            if (validateName(name)) {
                                Contact group = new Contact(readAlertGroup(topScreen), name);
                                Contact.insertSorted(group, true);
                                setPendingFlags(4);
                                showScreen(mainScreen);
                                return;
                            }
                            return;
                        }
                        case 15: {
                            String error = null;
                            int network = ((Integer) topScreen.owner).intValue();
                            String login = topScreen.getValue(Contact.fieldLabel(network, 2));
                            boolean numberLogin = false;
                            if (network == 0) {
                                ChoiceGroup addBy = (ChoiceGroup) topScreen.findItem(3);
                                if (addBy.getSelectedIndex() == 0) {
                                    numberLogin = true;
                                    String normalized = stripPlus(login);
                                    if (normalized != null) {
                                        login = normalized;
                                    }
                                } else {
                                    login = topScreen.getLabelledValue(98);
                                }
                            }
                            String nickname = topScreen.getValue(Contact.fieldLabel(0, 9));
                            if (login.length() < Contact.minFieldLength(network, 2)) {
                                error = new StringBuffer().append(MXit.getString(1039)).append(Contact.minFieldLength(network, 2)).toString();
                            } else if (network == 0 && numberLogin && !MXit.isValidNumber(login)) {
                                error = formatString(1023, new StringBuffer().append(MXit.dialCode).append("123456789").toString());
                            } else if (nickname.length() < 2) {
                                error = formatString(1022, Integer.toString(2));
                            } else if (Contact.findByLabel(nickname) != null) {
                                error = new StringBuffer().append(MXit.getString(1024)).append(nickname).append("'").toString();
                            }
                            if (error == null) {
                                String groupName = readGroup(topScreen);
                                Contact contact = new Contact(groupName.equals("") ? readAlertGroup(topScreen) : Contact.findGroupByName(groupName).alertGroup, groupName, login, nickname, Contact.RELATION_NONE, Contact.networkCode(network), null);
                                if (network == 3 && contact.address.indexOf('@') == -1) {
                                    contact.address = new StringBuffer().append(contact.address).append("@gmail.com").toString();
                                }
                                DeviceInfo.addContact(contact, topScreen.getLabelledValue(441));
                                // the request is sent: back to the list, where the server's entry appears
                                showScreen(mainScreen);
                                return;
                            }
                            showError(error, null);
                            return;
                        }
                        case 36: {
                            FileData upload = ((FileData) currentChat.getSelectedItem().data).copy();
                            upload.owner = upload.recipient;
                            upload.recipient = (Contact) ((ListScreen) topScreen).getSelectedItem().data;
                            prepareFile(upload);
                            DeviceInfo.sendFile(upload, upload.recipient);
                            showScreen(topScreen.parent);
                            return;
                        }
                        case 46: {
                            Contact galleryContact = Contact.findByType(8192);
                            if (galleryContact == null) {
                                showErrorById(1026, currentChat);
                            } else {
                                Gauge slider = (Gauge) topScreen.findItem(1);
                                int value = slider.getValue();
                                if (value > 0) {
                                    FileData file = new FileData(Message.compose((Vector) topScreen.owner, value, topScreen.getLabelledValue(325)));
                                    file.recipient = galleryContact;
                                    file.owner = currentUser;
                                    file.fileName = topScreen.getLabelledValue(413);
                                    if (MXit.hasInvalidChars(file.fileName)) {
                                        showMessageById(1136, topScreen, false);
                                        return;
                                    }
                                    if ("".equals(file.fileName)) {
                                        file.fileName = new StringBuffer().append(currentUser.displayName).append(MXit.timestamp()).append("mxm").toString();
                                    }
                                    MXit.fileCounter++;
                                    MXit.saveSettings();
                                    if (!file.fileName.endsWith(".mxm")) {
                                        file.fileName = new StringBuffer().append(file.fileName).append(".mxm").toString();
                                    }
                                    file.description = topScreen.getLabelledValue(324);
                                    dispatch(file);
                                }
                                showScreen(currentChat);
                            }
                            topScreen.owner = null;
                            return;
                        }
                        case 53: {
                            boolean change = false;
                            Contact contact = (Contact) topScreen.owner;
                            contact.alertGroup = readAlertGroup(topScreen);
                            if (contact.isSelfType()) {
                                Contact.updateAlertGroupByName(contact);
                                String groupName = topScreen.getLabelledValue(232);
                                if (validateName(groupName)) {
                                    Vector members = Contact.findContactsByName(currentUser.displayName);
                                    setGroupName(currentUser, members, groupName);
                                    if (!members.isEmpty()) {
                                        DeviceInfo.renameGroup(currentUser, groupName, members);
                                    }
                                    setPendingFlags(4);
                                }
                            } else if (!contact.isReadOnly()) {
                                String nickname = topScreen.getValue(Contact.fieldLabel(0, 9)).trim();
                                Contact existingUser = Contact.findByLabel(nickname);
                                if (existingUser != null && contact != existingUser && !contact.address.equals(existingUser.address)) {
                                    showError(new StringBuffer().append(MXit.getString(1024)).append(nickname).append("'").toString(), mainScreen);
                                    return;
                                }
                                String group = contact.isSystemType() ? contact.displayName : readGroup(topScreen);
                                if (!contact.label.equals(nickname)) {
                                    change = true;
                                    contact.label = nickname;
                                }
                                if (!contact.displayName.equals(group)) {
                                    change = true;
                                    contact.displayName = group;
                                }
                                if (contact.hasChat()) {
                                    contact.getConversation().title = nickname;
                                }
                                if (contact.relation == -2) {
                                    DeviceInfo.acceptContact(contact);
                                    // the invite is answered: its alert does not come back
                                    dequeue();
                                } else if (change) {
                                    setPendingFlags(4);
                                    DeviceInfo.updateContact(contact);
                                }
                            }
                            showScreen(mainScreen);
                            MXit.saveSettings();
                            return;
                        }
                        case 56:
                            showDialog(topScreen, MXit.getString(1047), new MenuCommand(343, Command.OK, 3, (short) 118));
                            return;
                        case 61:
                        case 62: {
                            String password = parseAttributes(currentUser, command);
                            if (command.screenType == 61) {
                                sendText(16 | currentUser.options, password);
                                return;
                            }
                            sendMessage((Message) command.data, password);
                            return;
                        }
                        case 63:
                            try {
                                FileData file = (FileData) command.data;
                                file.setAttributes(parseAttributes(currentUser, command));
                                file.attachTo(topScreen);
                                return;
                            } catch (Exception ex) {
                                currentUser.clearNeedsLogin();
                                showMessageById(1120, topScreen, false);
                                return;
                            }
                        case 66:
                            MXit.volume = 10 * ((Gauge) topScreen.findItem(1)).getValue();
                            if (MXit.silentMode) {
                                MXit.silentVolume = MXit.volume;
                            } else {
                                MXit.setVolume(MXit.volume);
                            }
                            settingsMenu.findItemByKey(421).text = new StringBuffer().append(MXit.getString(421)).append(" [").append(MXit.volume).append("%]").toString();
                            settingsMenu.handleCommand(MenuCommand.backCommand);
                            return;
                        case 71:
                            processCommand(command, null);
                            return;
                        case 74:
                            // the list first, so that a missing or taken name (605, 1024) is shown over it
                            showScreen(mainScreen);
                            saveGroups(null, caller);
                            return;
                        case 95: {
                            // the invite form (screen 145): the address in its login field gets an
                            // invite with the message and text 633, whose length the form keeps free
                            String address = topScreen.getValue(Contact.fieldLabel(0, 2));
                            DeviceInfo.addContact(new Contact(0, "", address, address, Contact.RELATION_NONE, Contact.networkCode(0), null), topScreen.getLabelledValue(441) + MXit.getString(633));
                            showScreen(mainScreen);
                            return;
                        }
                        case 96:
                            MXit.awayMessage = topScreen.getLabelledValue(629);
                            MXit.saveSettings();
                            showScreen(topScreen.parent);
                            return;
                        case 100:
                            MXit.setStatusMessage(topScreen.getLabelledValue(80));
                            // the status menu's row shows the new message (as initMenus builds it)
                            statusMenu.getSelectedItem().setText(MXit.profile.statusMessage == null ? MXit.getString(82) : MXit.profile.statusMessage);
                            setPresence(MXit.chosenPresence);
                            MXit.saveSettings();
                            showScreen(topScreen.parent);
                            return;
                        default:
                            return;
                    }
                case 5:
                    showScreen(caller.parent);
                    return;
                case 7:
                    showScreen((ListScreen) command.data);
                    return;
                case 9:
                    openEditor(caller);
                    return;
                case 10:
                case 20:
                    CameraCanvas.show();
                    return;
                case 11:
                    if (command.data instanceof Contact) {
                        currentUser = (Contact) command.data;
                    }
                    if (currentUser.needsLogin()) {
                        showInputForm(caller, 61, null);
                        return;
                    }
                    sendText(currentUser.options, currentUser.password);
                    return;
                case 12:
                case 189:
                case 190: {
                    boolean changed = false;
                    ListScreen menu = (ListScreen) topScreen;
                    switch (caller.type) {
                        case 20: {
                            ItemNode row = menu.getSelectedItem();
                            if (row.isPlain()) {
                                row.setFlag(!row.isExpanded(), 8);
                                MXit.saveSettings();
                                ((Contact) row.data).showInList = row.isExpanded();
                                setPendingFlags(row.isExpanded() ? 4 : 8);
                                return;
                            }
                            break;
                        }
                        case 23: {
                            ItemNode row = menu.getSelectedItem();
                            short code = (short) row.id;
                            boolean checked = menu.isChecked(code);
                            switch (code) {
                                case 83:
                                    row.setChecked(false);
                                    if (checked) {
                                        showDialog(menu, MXit.getString(157), new MenuCommand(3, (short) 192));
                                        break;
                                    }
                                    MXit.autoAccept = false;
                                    break;
                                case 84:
                                    MXit.showStatus = checked;
                                    Colors.getLayout(2, 0).invalidate();
                                    break;
                                case 126:
                                    setupInputScreen(false);
                                    break;
                                case 129:
                                    MXit.keepHistory = checked;
                                    applyHistorySetting();
                                    break;
                                case 131:
                                    MXit.showClock = checked;
                                    updateClock();
                                    break;
                                case 151:
                                case 152:
                                case 153:
                                    MXit.rowMode = code - 151;
                                    setPendingFlags(4);
                                    break;
                                case 280:
                                case 281:
                                case 282: {
                                    Font font = (Font) row.data;
                                    ListScreen.menuFont = font;
                                    MXit.fontSize = font.getSize();
                                    Colors.setFont(font);
                                    refreshLayout();
                                    break;
                                }
                                case 283:
                                    MXit.threeSoftkeys = checked;
                                    break;
                                case 393:
                                    MXit.inputMode = 0;
                                    break;
                                case 394:
                                    MXit.inputMode = 1;
                                    break;
                                case 448:
                                    if (MXit.backlightSupported) {
                                        MXit.cameraEnabled = checked;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            changed = true;
                            break;
                        }
                        case 105: // Silent (303) targets the settings deck that holds this card
                        case 26:
                            if (command.owner.getDisplayText().equals(MXit.getString(303))) {
                                MXit.toggleSilent();
                                break;
                            }
                            if (command.owner.getDisplayText().equals(MXit.getString(44))) {
                                MXit.setPopupsEnabled(settingsMenu.isChecked(44));
                                break;
                            }
                            if (command.owner.getDisplayText().equals(MXit.getString(43))) {
                                MXit.vibrateEnabled = settingsMenu.isChecked(43);
                                changed = true;
                            }
                            break;
                        case 29: {
                            ListScreen settings = (ListScreen) screenStack.lastElement();
                            boolean showOffline = settings.isChecked(224);
                            if (showOffline != !MXit.hideOffline) {
                                MXit.hideOffline = !showOffline;
                                MXit.saveSettings();
                                setPendingFlags(4);
                            }
                            break;
                        }
                        case 43: {
                            int presence = menu.selectedChoice(364).value;
                            if (presence != MXit.chosenPresence) {
                                MXit.chosenPresence = presence;
                                setPresence(presence);
                                changed = true;
                            }
                            int mood = menu.selectedChoice(900).value;
                            if (mood != MXit.mood) {
                                MXit.mood = mood;
                                DeviceInfo.setMood(mood);
                                changed = true;
                            }
                            boolean showEmoticons = menu.isChecked(133);
                            if (MXit.emoticonsEnabled != showEmoticons) {
                                MXit.emoticonsEnabled = showEmoticons;
                                changed = true;
                            }
                            int idle = menu.selectedChoice(370).value;
                            if (idle != MXit.idleTimeout) {
                                MXit.idleTimeout = idle;
                                changed = true;
                            }
                            break;
                        }
                        case 56: {
                            ListScreen themes = (ListScreen) command.parent;
                            int pack = themes.selectedChoice(347).value;
                            if (pack != MXit.emoticonPack) {
                                MXit.emoticonPack = pack;
                                showScreen(themes);
                                changed = true;
                            }
                            break;
                        }
                        case 64: {
                            MXit.autoLogin = menu.isChecked(284);
                            MXit.savePassword = menu.isChecked(285);
                            if (MXit.autoLogin) {
                                MXit.savePassword = true;
                            }
                            MXit.loginAttempts = 0;
                            int connectionType = menu.selectedChoice(387).value;
                            if (MXit.connectionType != connectionType) {
                                MXit.connectionType = menu.selectedChoice(387).value;
                                MXit.connectionChanged = true;
                            }
                            if (caller.parent.type == 5) {
                                MXit.disconnect();
                            }
                            MXit.saveLogin();
                            break;
                        }
                        case 82:
                        case 83:
                        case 84:
                            if (command.owner.getDisplayText().equals(MXit.getString(395))) {
                                MXit.setAlertSound(command.owner.value, command.owner.isChecked());
                                break;
                            }
                            if (command.owner.getDisplayText().equals(MXit.getString(42))) {
                                MXit.setAlertVibrate(command.owner.value, command.owner.isChecked());
                            }
                            break;
                        case 85:
                        case 86:
                        case 87:
                        case 88: {
                            ListScreen alertMenu = (ListScreen) caller;
                            int alertEvent = ((int[]) alertMenu.owner)[0];
                            int alertState = ((int[]) alertMenu.owner)[1];
                            ItemNode row = alertMenu.getSelectedItem();
                            if (row != null) {
                                if (row.getDisplayText().equals(MXit.getString(308))) {
                                    boolean vibrate = row.isChecked();
                                    MXit.setVibration(alertEvent, alertState, vibrate);
                                    if (vibrate) {
                                        MXit.vibrate(500);
                                    }
                                    break;
                                }
                                int tone = alertMenu.selectedChoice(307).id;
                                if (tone == 5 && row.text.equals(new StringBuffer().append(MXit.getString(419)).append(" []").toString())) {
                                    int currentTone = MXit.alertTone(alertEvent, alertState);
                                    if (currentTone != 5) {
                                        alertMenu.selectItem(alertMenu.findItemByKey(currentTone));
                                    } else {
                                        alertMenu.selectItem(alertMenu.findItemByKey(1));
                                        MXit.setAlertTone(alertEvent, alertState, 1);
                                    }
                                } else {
                                    MXit.setAlertTone(alertEvent, alertState, tone);
                                    if (tone != 0) {
                                        if (tone == 5) {
                                            MXit.playCustomTone((alertEvent << 2) + alertState);
                                        } else {
                                            MXit.playSound(MXit.sounds[tone - 1]);
                                        }
                                    }
                                }
                                showScreen(caller);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (changed) {
                        MXit.saveSettings();
                    }
                    requestRelayout();
                    return;
                }
                case 13:
                    // opening the chat clears the contact's mark, as selecting its row does
                    // (an inactive contact would leave the list and hold back its messages)
                    currentUser.markRefreshed(false);
                    if (currentUser.relation == -2) {
                        enqueue(currentUser);
                        return;
                    }
                    if (!currentUser.isSelfType()) {
                        currentUser.getConversation().refresh();
                        setPendingFlags(2);
                        return;
                    }
                    return;
                case 15:
                    return;
                case 16:
                    createLoginForm(2, true);
                    return;
                case 18:
                    DeviceInfo.addContact(currentUser, "");
                    currentUser.notOnList = false;
                    showScreen(mainScreen);
                    return;
                case 19:
                    showLocalized(120, mainScreen);
                    DeviceInfo.refreshContacts();
                    return;
                case 22: {
                    int network = ((ListScreen) topScreen).getSelectedItem().value;
                    Contact.markTypeForRemoval(Contact.networkCode(network));
                    if (Contact.removeMarkedContacts()) {
                        setPendingFlags(4);
                    }
                    DeviceInfo.removeNetwork(MXit.networkUser(network), Contact.networkCode(network), network);
                    MXit.setGatewayEnabled(network, false);
                    MXit.setNetworkUser(network, "");
                    MXit.setNetworkPassword(network, "");
                    ListScreen.showScreenById(162);
                    return;
                }
                case 24: {
                    Contact blockUser = (Contact) pendingActions.firstElement();
                    dequeue();
                    Contact.removeContact(Contact.findByAddress(blockUser.address));
                    showScreen(mainScreen);
                    DeviceInfo.blockContact(blockUser);
                    return;
                }
                case 25:
                    currentUser.displayName = ((ListScreen) topScreen).getSelectedIndex() == 0 ? "" : ((ListScreen) topScreen).getSelectedItem().text;
                    showScreen(mainScreen);
                    DeviceInfo.updateContact(currentUser);
                    return;
                case 26: {
                    String userName = MXit.storedUser();
                    String password = MXit.getPassword();
                    int formType = 5;
                    if (userName == null || "".equals(userName)) {
                        formType = 0;
                    } else if (password == null || "".equals(password)) {
                        formType = 4;
                    }
                    createLoginForm(formType, true);
                    return;
                }
                case 27:
                    DeviceInfo.resend((Packet) caller.owner);
                    showScreen(caller.parent);
                    return;
                case 28:
                case 46:
                case 64:
                case 70:
                case 71:
                case 74:
                case 91:
                case 92:
                case 107:
                case 109:
                case 111:
                case 132:
                case 139:
                case 140:
                case 141:
                case 143:
                case 144:
                case 145:
                case 146:
                case 150:
                case 151:
                case 152:
                case 153:
                case 156:
                case 157:
                case 158:
                case 162:
                case 163:
                case 164:
                case 173:
                case 174:
                case 178:
                case 182:
                    break;
                case 29:
                    VoiceRecordScreen.open(command);
                    return;
                case 30: {
                    boolean isResponse = true;
                    if (command.data instanceof FormElement) {
                        isResponse = !((FormElement) command.data).submit(null);
                    } else if (command.data instanceof String) {
                        String text = (String) command.data;
                        DeviceInfo.sendMessage(currentUser, text, 1, currentUser.password, currentUser.options);
                        currentChat.addText(currentUser, text, 1);
                        return;
                    } else if (command.data instanceof Packet) {
                        resendUnsent(command);
                    }
                    if (isResponse) {
                        showScreen(caller);
                        return;
                    }
                    return;
                }
                case 40:
                case 73:
                case 88: {
                    int position = inputScreen.caretPosition();
                    if (position <= 0) {
                        position = inputScreen.getLength();
                    }
                    if (type == 40) {
                        inputScreen.insert(MXit.upTo(caller.selectedText(), ' '), position);
                    } else if (type == 88) {
                        EmoticonFrame emoticon = (EmoticonFrame) command.owner.data;
                        inputScreen.insert(emoticon.key, position);
                        if (EmoticonSet.indexByName.get(emoticon.key) == null) {
                            EmoticonSet.indexByName.put(emoticon.key, new Integer(command.owner.getIcon()));
                        }
                    } else {
                        inputScreen.insert(new StringBuffer().append(":@").append(command.owner.value).toString(), position);
                    }
                    showScreen(inputScreen);
                    return;
                }
                case 44: {
                    Contact galleryContact = Contact.findByType(8192);
                    if (galleryContact == null) {
                        showErrorById(1026, caller);
                        return;
                    }
                    FileData file;
                    if (command.data instanceof FileData) {
                        file = ((FileData) command.data).copy();
                    } else {
                        file = ((FileData) command.parent.owner).copy();
                        // the chat of the file's contact (its sender), also when the file came while
                        // another contact was selected
                        showScreen(file.owner.getConversation());
                    }
                    file.owner = file.recipient;
                    file.recipient = galleryContact;
                    if (file.id == -1L) {
                        dispatch(file);
                        showScreen(currentChat);
                        return;
                    }
                    prepareFile(file);
                    DeviceInfo.sendFile(file, galleryContact);
                    return;
                }
                case 45:
                    FileManager.showBrowser(command, 1);
                    return;
                case 48:
                case 90:
                case 127:
                case 134:
                case 135:
                case 179:
                    if (command.data instanceof FileData) {
                        FileData file = (FileData) command.data;
                        if (type == 179 && MXit.autoAccept) {
                            DeviceInfo.processFile(file, 0L);
                        } else {
                            instance.dispatch(file);
                        }
                        showScreen(mainScreen);
                        return;
                    }
                    if (type == 179) {
                        showScreen(caller.parent);
                    }
                    FileManager.handleCommand(command);
                    return;
                case 50:
                    FileManager.saveFile(command, true);
                    return;
                case 51: {
                    FileData file = (FileData) command.data;
                    file.description = caller.getLabelledValue(324);
                    file.recipient = currentUser;
                    dispatch(file);
                    showScreen(currentUser.isSelfType() ? mainScreen : currentChat);
                    return;
                }
                case 52:
                    createLoginForm(1, true);
                    return;
                case 54:
                    if (MXit.account.restricted) {
                        showErrorById(1036, caller);
                        return;
                    }
                    if (MXit.hasLocation) {
                        ListScreen.showScreen(154, command);
                        return;
                    }
                    RegionPicker.open(caller, false);
                    return;
                case 57: {
                    FileData file = (FileData) command.data;
                    file.preview = new char[][]{file.recipient.getConversation().formatEntry(110, file.fileName, 0, file.getSize(), -1)};
                    DeviceInfo.requestFile(file.id, 0, file.chunkSize, null, null);
                    return;
                }
                case 58:
                    showScreen(statusMenu);
                    return;
                case 59:
                    showInputForm(caller, 61, null);
                    return;
                case 63:
                    FileManager.showBrowser(command, 2);
                    return;
                case 65: {
                    ListScreen list = (ListScreen) caller;
                    ItemNode row = list.getSelectedItem();
                    row.setChecked(!row.isChecked());
                    showScreen(list);
                    return;
                }
                case 66: {
                    // The last key code names the menu; the ones before it come in (text id, item id) pairs.
                    if (MXit.nestedMenus) {
                        int itemCount = command.keyCodes.length - 1;
                        nestedMenu = new ListScreen(optionsMenu, 9, 10, command.keyCodes[itemCount]);
                        nestedMenu.setLeftCommand(MenuCommand.backCommand);
                        nestedMenu.setRightCommand(MenuCommand.selectCommand);
                        for (int i = 0; i < itemCount; i++) {
                            nestedMenu.addStringCommand(command.keyCodes[i++], (short) command.keyCodes[i]);
                        }
                        if (nestedMenu.type == 29) {
                            if (DeviceInfo.serverMode != 1) {
                                nestedMenu.removeCloseItem(223);
                            }
                            nestedMenu.addFormItem(224).setChecked(!MXit.hideOffline);
                        }
                        showScreen(nestedMenu);
                        return;
                    }
                    int itemCount = command.keyCodes.length - 1;
                    optionsMenu = new ListScreen(mainScreen, 9, 1, command.keyCodes[itemCount]);
                    for (int i = 0; i < itemCount; i++) {
                        optionsMenu.addStringCommand(command.keyCodes[i++], (short) command.keyCodes[i]);
                    }
                    if (optionsMenu.type == 29) {
                        if (DeviceInfo.serverMode != 1) {
                            optionsMenu.removeCloseItem(223);
                        }
                        optionsMenu.addFormItem(224).setChecked(!MXit.hideOffline);
                    }
                    showScreen(optionsMenu);
                    return;
                }
                case 67: {
                    FileData file = (FileData) command.data;
                    if (file != null) {
                        Message message = Message.forFile(file);
                        if (message != null) {
                            message.pendingFile = null;
                            Message.render(message, false, false, false);
                        }
                        file.preview = new char[][]{file.recipient.getConversation().formatEntry(110, file.fileName, 0, file.getSize(), -1)};
                        DeviceInfo.requestFile(file.id, 0, file.getSize(), null, null);
                        return;
                    }
                    return;
                }
                case 68: {
                    MenuCommand confirm = new MenuCommand(343, Command.OK, 3, (short) 122);
                    confirm.data = command.data;
                    showDialog(topScreen, MXit.getString(1017), confirm);
                    return;
                }
                case 69: {
                    FileData file = (FileData) command.data;
                    showMessage(file == null ? MXit.getString(1111) : file.describe(file.recipient.getConversation()), caller, false);
                    return;
                }
                case 72:
                    showInputForm(caller, 62, command.data);
                    return;
                case 75:
                    MXit.showDetails(new int[]{((ListScreen) command.parent).getSelectedItem().value, -1, 0});
                    return;
                case 81: {
                    ListScreen skins = (ListScreen) caller;
                    String old = MXit.languageName;
                    MXit.languageName = (String) skins.getSelectedItem().data;
                    int err = MXit.loadLanguage();
                    if (err == 0) {
                        showErrorById(1061, skins);
                    } else {
                        showMessage(new StringBuffer().append(MXit.getString(1060)).append("[err: ").append(err).append("]").toString(), skins, false);
                        MXit.languageName = old;
                    }
                    MXit.saveSettings();
                    return;
                }
                case 82:
                    styleMenu.setParent(caller);
                    showScreen(styleMenu);
                    return;
                case 83:
                    insertText(command);
                    return;
                case 85: {
                    ListScreen list = (ListScreen) caller;
                    if (list.getItemCount() == 2) {
                        showError(new StringBuffer().append(list.getSelectedItem().text).append(MXit.getString(1048)).toString(), caller);
                        return;
                    }
                    buildAlert(list, MXit.getString(1016), false, false, list, new MenuCommand(343, Command.OK, 3, (short) 121), 3);
                    return;
                }
                case 86: {
                    ListScreen list = (ListScreen) caller;
                    String label = list.getSelectedItem().text;
                    // Row 0 heads the themes and row 1 is "Default"; the rows after them can go.
                    if (list.getSelectedIndex() == 1) {
                        showError(new StringBuffer().append(label).append(MXit.getString(1048)).toString(), caller);
                        return;
                    }
                    if (list.getSelectedIndex() > 1) {
                        buildAlert(list, new StringBuffer().append(label).append(MXit.getString(1047)).toString(), false, false, list, new MenuCommand(343, Command.OK, 3, (short) 118), 3);
                        return;
                    }
                    return;
                }
                case 93:
                    currentChat.addText(currentUser, ".list", 1);
                    currentChat.refresh();
                    DeviceInfo.sendMessage(currentUser, ".list", 2, null, 0);
                    return;
                case 94:
                case 104: {
                    MenuCommand closeChat = new MenuCommand(343, Command.OK, 3, (short) 123);
                    if (currentUser.isInfoType()) {
                        showDialog(mainScreen, new StringBuffer().append(formatString(611, currentUser.label)).append(" ").append(currentUser.memberCount() == 0 ? " " : new StringBuffer().append(" (").append(currentUser.memberCount()).append(MXit.getString(234)).toString()).toString(), closeChat);
                        return;
                    }
                    if (currentUser.isSelfType()) {
                        showDialog(currentMenu(), formatString(1008, currentUser.displayName), closeChat);
                        return;
                    }
                    showDialog(mainScreen, new StringBuffer().append(formatString(1006, currentUser.label)).append(currentUser.memberCount() == 0 ? " " : new StringBuffer().append(" (").append(currentUser.memberCount()).append(MXit.getString(234)).toString()).toString(), closeChat);
                    return;
                }
                case 95:
                    saveGroups(currentUser, caller);
                    showScreen(currentUser.getConversation());
                    return;
                case 96:
                    FileManager.showBrowser(command, 4);
                    return;
                case 99:
                    showDialog(topScreen, MXit.getString(1053), new MenuCommand(343, Command.OK, 3, (short) 120));
                    return;
                case 100:
                    if (MXit.account.restricted) {
                        showErrorById(1051, caller);
                        return;
                    }
                    if (!MXit.termsAccepted) {
                        ListScreen.showScreen(155, command);
                        return;
                    }
                    MXit.startRegistration(null);
                    return;
                case 101:
                    inputScreen.insert(command.owner.text, inputScreen.caretPosition());
                    showScreen(inputScreen);
                    return;
                case 105:
                    ((TextEditor) inputScreen).backspace();
                    return;
                case 106:
                    insertText(command);
                    return;
                case 108:
                    currentChat.textColor = command.owner.value;
                    showScreen(inputScreen);
                    return;
                case 110:
                    MXit.textColor = command.owner.value;
                    showScreen(mainScreen);
                    MXit.saveSettings();
                    return;
                case 112:
                    closeChatTab();
                    return;
                case 113:
                    MXit.playSound(command.data);
                    return;
                case 114:
                    VoiceRecordScreen.showScreen();
                    return;
                case 115: {
                    Vector batch = (Vector) caller.owner;
                    for (int i = 0; i < batch.size(); i++) {
                        Packet packet = (Packet) batch.elementAt(i);
                        if (packet.type == 27) {
                            prepareFile((FileData) packet.data);
                        }
                        DeviceInfo.resend(packet);
                    }
                }
                case 116:
                    resetView();
                    showScreen(mainScreen);
                    return;
                case 117:
                    showScreen(caller.parent);
                    MXit.disconnect();
                    DeviceInfo.reconnecting = true;
                    DeviceInfo.connect();
                    return;
                case 118: {
                    ListScreen emoticons = (ListScreen) caller.parent;
                    ItemNode row = emoticons.getSelectedItem();
                    if (row.data instanceof EmoticonSet) {
                        EmoticonSet set = (EmoticonSet) row.data;
                        EmoticonSet.removeRecord(set);
                        set.clearCache();
                        EmoticonSet.sets.removeElement(EmoticonSet.findByName(set.name));
                    } else {
                        int selected = row.value;
                        int chosen = emoticons.selectedChoice(347).value;
                        MXit.deleteRecord((String) MXit.emoticonPacks.elementAt(selected));
                        MXit.emoticonPacks.removeElementAt(selected);
                        if (chosen == selected) {
                            MXit.emoticonPack = -1;
                            showScreen(emoticons);
                        } else if (chosen > selected) {
                            MXit.emoticonPack--;
                        }
                    }
                    MXit.saveSettings();
                    ListScreen.showScreen(144, command);
                    return;
                }
                case 119:
                    FileManager.saveFile(command, false);
                    return;
                case 120: {
                    if (!currentUser.isSelfType()) {
                        currentChat.clearHistory();
                        showScreen(currentChat);
                        return;
                    }
                    Vector members = Contact.findContactsByName(currentUser.displayName);
                    for (int i = 0; i < members.size(); i++) {
                        Contact member = (Contact) members.elementAt(i);
                        if (member.hasChat()) {
                            member.getConversation().clearHistory();
                        }
                    }
                    showScreen(mainScreen);
                    return;
                }
                case 121:
                    EmoticonSet.reset();
                    while (MXit.emoticonPacks.size() > 0) {
                        MXit.deleteRecord((String) MXit.emoticonPacks.elementAt(0));
                        MXit.emoticonPacks.removeElementAt(0);
                    }
                    if (MXit.emoticonPack != -1) {
                        MXit.emoticonPack = -1;
                        showScreen((ListScreen) caller);
                    }
                    ListScreen.showScreen(144, command);
                    MXit.saveSettings();
                    return;
                case 122: {
                    FileData file = (FileData) command.data;
                    if (file != null) {
                        FileData.cancel(file.id);
                        Message message = Message.forFile(file);
                        if (message != null) {
                            message.pendingFile = null;
                            currentChat.addNotice(new StringBuffer().append(file.fileName).append(MXit.getString(334)).toString(), Message.render(message, true, false, false));
                        }
                        DeviceInfo.sendFileStatus(file.id, 7, "");
                    }
                    showScreen(currentChat);
                    return;
                }
                case 123: {
                    int itemCount = mainScreen.getItemCount();
                    int topIndex = mainScreen.getSelectedIndex();
                    if (MXit.keepHistory && currentUser.hasChat()) {
                        history.save(currentUser.getConversation());
                    }
                    if (currentUser.isSelfType()) {
                        DeviceInfo.leaveGroup(currentUser, false, Contact.findContactsByName(currentUser.displayName));
                    } else {
                        DeviceInfo.removeContact(currentUser);
                        if (currentUser.hasChat()) {
                            currentUser.getConversation().reset();
                        }
                        Contact.removeContact(currentUser);
                        if (currentUser.isInfoType()) {
                            int size = menuStack.size();
                            for (int i = 0; i < size; i++) {
                                Contact room = (Contact) menuStack.elementAt(i);
                                if (currentUser.address.equals(room.address)) {
                                    menuStack.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                    }
                    mainScreen.selectIndex(topIndex + 1 == itemCount ? topIndex - 1 : topIndex);
                    showScreen(mainScreen);
                    return;
                }
                case 124:
                    if (canOpenScreen((Integer) loginForm.owner)) {
                        createLoginForm(((Integer) loginForm.owner).intValue(), true);
                        return;
                    }
                    return;
                case 125:
                    CameraCanvas.show();
                    return;
                case 129:
                    RegionPicker.fill((ChoiceGroup) topScreen.findItem(3));
                    RegionPicker.open(command.parent, true);
                    return;
                case 137:
                    frameIndex = 1;
                    state = 1;
                    return;
                case 159:
                    command.data = pendingActions.firstElement();
                    // a notice (a room took us in) is done with once it is viewed
                    dequeue();
                    break;
                case 160:
                    if (countries == null) {
                        showLocalized(77, caller);
                        countries = MXit.split(MXit.split(new String((byte[]) fetchChannels(true, false, false, false, false)[1]), ';')[4], ',');
                    }
                    ListScreen.showScreen(147, command);
                    return;
                case 161:
                    command.data = pendingActions.firstElement();
                    ListScreen.showScreen(157, command);
                    return;
                case 165:
                case 166: {
                    int network = ((ListScreen) topScreen).getSelectedItem().value;
                    DeviceInfo.sendMessage(Contact.findByServiceType(network), type == 165 ? "5" : "4", 2, null, 0);
                    Contact.setTableEntry(network, 10, type == 165 ? 1 : 0);
                    ListScreen.refreshSelectedEntry();
                    return;
                }
                case 175:
                case 176:
                case 177: {
                    ChoiceGroup dropdown = (ChoiceGroup) caller.findItem(3);
                    int index = dropdown.getSelectedIndex();
                    if (index < 0) {
                        showMessageById(1062, caller, false);
                        return;
                    }
                    String chosen = dropdown.getString(index);
                    String[] codes = command.screenType == 97 ? countries : command.screenType == 98 ? regions : cities;
                    for (int i = 0; i < codes.length; i++) {
                        if (MXit.matches(codes[i].substring(codes[i].indexOf(124) + 1), chosen)) {
                            if (command.screenType == 97) {
                                if (!MXit.matches(countryName, chosen)) {
                                    countryName = chosen;
                                    regionName = "";
                                    countryCode = codes[i].substring(0, codes[i].indexOf(124));
                                    showLocalized(77, caller);
                                    Object[] response = fetchChannels(false, false, false, true, true);
                                    try {
                                        String[] fields = MXit.split(new String((byte[]) response[1]), ';');
                                        countryName = fields[6];
                                        countryCode = fields[7];
                                        regions = MXit.split(fields[8], '|');
                                        MXit.dialCode = fields[9];
                                        regionName = fields[10];
                                        MXit.regionCode = fields[11];
                                        MXit.languageCode = fields[12];
                                        cities = MXit.split(fields[13], '|');
                                        city = fields[14];
                                        hasRegions = !regions[0].equals("");
                                        MXit.setCountryCode("");
                                    } catch (Exception ex2) {
                                        showMessageById(1137, welcomeScreen, false);
                                        return;
                                    }
                                }
                                if (hasRegions) {
                                    ListScreen.showScreenById(148);
                                    return;
                                }
                            } else if (command.screenType == 98) {
                                if (!MXit.matches(regionName, chosen)) {
                                    regionName = chosen;
                                    showLocalized(77, command.parent);
                                    Object[] response = fetchChannels(false, false, false, false, true);
                                    try {
                                        String[] fields = MXit.split(new String((byte[]) response[1]), ';');
                                        cities = MXit.split(fields[13], '|');
                                        city = fields[14];
                                        hasCities = !cities[0].equals("");
                                    } catch (Exception ex3) {
                                        showMessageById(1137, welcomeScreen, false);
                                        return;
                                    }
                                }
                                if (hasCities) {
                                    ListScreen.showScreenById(149);
                                    return;
                                }
                            } else {
                                city = chosen;
                            }
                            // back to the sign-in or registration form the pickers were opened from
                            createLoginForm(((Integer) loginForm.owner).intValue(), true);
                            return;
                        }
                    }
                    return;
                }
                case 180:
                    if (MXit.autoAccept) {
                        FileManager.showBrowser(command, 5);
                        return;
                    }
                    return;
                case 181:
                    MXit.editProfile(MXit.account, null, false);
                    instance.showScreen(topScreen);
                    return;
                case 183: {
                    Contact helpUser = Contact.findByType(4096);
                    if (helpUser.hasChat()) {
                        DeviceInfo.sendMessage(helpUser, ".help", 2, null, 0);
                    }
                    showScreen(helpUser.getConversation());
                    return;
                }
                case 184: {
                    String cmdStr = ListScreen.getTitleColorCode();
                    String colourEnd = "#??????";
                    String shortcuts = new StringBuffer().append(cmdStr).append("##").append(colourEnd).append(" - ").append(MXit.getString(303)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#1").append(colourEnd).append(" - ").append(MXit.getString(224)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#2").append(colourEnd).append(" - ").append(MXit.getString(364)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#3").append(colourEnd).append(" - ").append(MXit.getString(126)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#4").append(colourEnd).append(" - ").append(MXit.getString(446)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#6").append(colourEnd).append(" - ").append(MXit.getString(131)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#7").append(colourEnd).append(" - ").append(MXit.getString(629)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#8").append(colourEnd).append(" - ").append(MXit.getString(67)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#9").append(colourEnd).append(" - ").append(MXit.getString(21)).append("\n").toString();
                    shortcuts = new StringBuffer().append(shortcuts).append(cmdStr).append("#*").append(colourEnd).append(" - ").append(MXit.getString(44)).append("\n").toString();
                    buildAlert(mainScreen, shortcuts, false, false, mainScreen, null, 2);
                    return;
                }
                case 187:
                    ListScreen.showScreen(type, command);
                    DeviceInfo.sendProfile(currentUser);
                    return;
                case 191:
                    FileManager.showBrowser(command, 6);
                    return;
                case 192:
                    ((ListScreen) command.parent.parent).getSelectedItem().setChecked(true);
                    MXit.autoAccept = true;
                    DeviceInfo.sendProfile(MXit.account);
                    MXit.saveProfile();
                    MXit.saveLogin();
                    showScreen(command.parent.parent);
                    return;
                default:
                    topScreen.handleCommand(command);
                    return;
            }
            ListScreen.showScreen(type, command);
        } catch (Throwable th) {
        }
    }

    private void applyHistorySetting() {
        // A removed contact's chat is saved only while there is a store (case 123).
        if (!MXit.keepHistory) {
            history = null;
        } else if (history == null) {
            history = new HistoryStore();
        }
    }

    private void refreshLayout() {
        synchronized (Contact.contacts) {
            synchronized (Message.lock()) {
                int depth = this.listRefresh;
                this.listRefresh = 0;
                int unread = chatUnread;
                Vector contacts = Contact.contacts;
                int count = contacts.size();
                for (int i = 0; i < count; i++) {
                    Contact user = (Contact) contacts.elementAt(i);
                    Vector messages = Message.collect(700, user);
                    int messageCount = messages.size();
                    if (messageCount > 0) {
                        ChatScreen chat = user.getConversation();
                        int scroll = chat.scrollPosition();
                        for (int i2 = messageCount - 1; i2 >= 0; i2--) {
                            Message msg = (Message) messages.elementAt(i2);
                            msg.contact = user;
                            char[][] lines = msg.body;
                            int marker = 0;
                            // The first line starting with \u0003 carries the style marker in its second char.
                            int line = 0;
                            while (line < lines.length) {
                                if (lines[line][0] != '\u0003') {
                                    line++;
                                    continue;
                                }
                                if (lines[line][1] == '\u0003') {
                                    marker = 1;
                                } else if (lines[line][1] == '\u0004') {
                                    marker = 2;
                                } else if (lines[line][1] == '\u0005') {
                                    marker = 4;
                                }
                                break;
                            }
                            Vector parts = msg.partsFor(chat);
                            Message.render(msg, false, false, false);
                            chat.addMessage(msg, parts, marker, -1);
                        }
                        chat.setScrollPosition(scroll);
                        if (scroll == 0) {
                            chat.reset();
                        }
                    }
                }
                this.listRefresh = depth;
                chatUnread = unread;
            }
        }
    }

    // Looks up a localized string and fills in its $N placeholder.
    public static String formatString(int id, String str) {
        return MXit.replace(MXit.getString(id), "$N", str);
    }

    private int baseGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }

    public final void itemStateChanged(Item item) {
        UiScreen activeScreen = topScreen();
        int type = activeScreen.type;
        if (item instanceof Gauge) {
            if (activeScreen.type == 46) {
                ListScreen.updateGauge(activeScreen);
                return;
            }
            Item mainItem = activeScreen.getMainItem();
            String label = mainItem instanceof Gauge ? ((Gauge) mainItem).getLabel() : ((StringItem) mainItem).getLabel();
            if (label == null) {
                label = " [";
            }
            int bracket = label.indexOf(" [");
            int val = ((Gauge) item).getValue();
            activeScreen.setMainLabel(label.substring(0, bracket + 2) + (activeScreen.type == 66 ? "" + (val * 10) : "" + val) + "]");
        } else if (item instanceof TextField) {
            if (type == 97 || type == 98 || type == 99) {
                ListScreen.showChoiceForm(activeScreen);
            } else if (type == 5 && ((Integer) activeScreen.owner).intValue() != 2) {
                typedMobile = activeScreen.getLabelledValue(241);
                typedPin = ((Integer) activeScreen.owner).intValue() == 1 ? activeScreen.getLabelledValue(243) : activeScreen.getLabelledValue(242);
                final Form form = (Form) activeScreen.displayable;
                // The captcha answer ends the form only before activation; after it a link (386) may
                // end it, and the cast would throw on every key typed.
                if (form.get(form.size() - 1) instanceof TextField) {
                    captchaAnswer = ((TextField) form.get(form.size() - 1)).getString();
                }
            } else if (type == 15) {
                String fullMobile = ((TextField) item).getString();
                int length = fullMobile.length();

                if (length > 0 && ((Integer) activeScreen.owner).intValue() == 1 && item.getLabel().equals(MXit.getString(258))) {
                    final Form form = (Form) activeScreen.displayable;
                    TextField loginField = (TextField) form.get(1);
                    String number = loginField.getString();
                    if (number.equals(fullMobile.substring(0, length - 1))) {
                        loginField.setString(fullMobile);
                    }
                }
            }
        } else if (item instanceof ChoiceGroup) {
            final ChoiceGroup choice = (ChoiceGroup) item;
            if (type == 97 || type == 98 || type == 99) {
                final int selectedIndex = choice.getSelectedIndex();
                int labelId = type == 97 ? 620 : (type == 98 ? 621 : 622);
                activeScreen.setValue(MXit.getString(labelId), selectedIndex <= 0 ? "" : choice.getString(selectedIndex));
                ListScreen.showChoiceForm(activeScreen);
            } else if (type == 100) {
                final Form form = (Form) activeScreen.displayable;
                TextField messageField = (TextField) form.get(0);
                messageField.setString(choice.getString(choice.getSelectedIndex()));
            } else if (type == 15 && choice.getLabel().equals(MXit.getString(97))) {
                int myIndex = choice.getSelectedIndex() == 0 ? 1 : 0;
                final Form form = (Form) activeScreen.displayable;
                TextField field = (TextField) form.get(1);
                // MIDP takes null as "empty"; MicroEmulator 2.0.4 throws on null, so "" is passed.
                field.setString("");
                field.setLabel(MXit.getString(myIndex != 0 ? 241 : 98));
                field.setConstraints(myIndex != 0 ? TextField.PHONENUMBER : TextField.ANY);
            }
        }
    }

    private static String stripPlus(String mobile) {
        int index = mobile.indexOf("+");
        if (index == 0) {
            mobile = mobile.substring(1);
        }
        return MXit.normalizeNumber(mobile);
    }

    private UiScreen createLoginForm(int formType, boolean show) {
        this.loginForm = new UiScreen(new Form(formType == 1 ? null : MXit.getString(formType == 0 ? 238 : formType == 4 ? 92 : 91)),
                formType == 2 ? mainScreen : welcomeScreen, this, 5, 5);
        if (formType == 2 && MXit.profile.fullName.equals("")) {
            this.loginForm.appendText(MXit.getString(77) + "..");
        } else {
            if ((!MXit.isActivated() || MXit.isReactivating()) && !ensureSession()) {
                return null;
            }
            TextField passwordField = new TextField(formType == 1 ? MXit.getString(243) : MXit.getString(242),
                    typedMobile.equals("") ? (MXit.savePassword ? MXit.getPassword() : "") : typedPin, 10,
                    TextField.PASSWORD | MXit.passwordFlags);
            String mobile = MXit.hasMobileNumber()
                    ? (!typedMobile.equals("") && formType != 2 ? typedMobile : MXit.getMobile())
                    : MXit.getProperty("m", "");
            String mobileLabel = MXit.getString(241);
            Item mobileItem = formType == 1 && !MXit.hasFixedMobile() || formType == 0
                    ? new TextField(mobileLabel, mobile, 16, TextField.PHONENUMBER)
                    : new StringItem(mobileLabel, mobile);
            this.loginForm.owner = new Integer(formType);
            // "Send" (13) submits as "Log in" does, with type 4; MenuCommand.nextCommand has type 11,
            // which sends a chat text. The profile form submits with "Update" (16); its Back comes
            // with its parent, the main screen.
            this.loginForm.addCommand(new MenuCommand(formType == 1 ? 26 : formType == 2 ? 16 : 13, (short) 4));
            if (!MXit.isActivated() || MXit.isReactivating()) {
                UiScreen form = this.loginForm;
                if (!"".equals(countryName)) {
                    StringItem info = new StringItem(MXit.getString(623), countryName);
                    info.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    form.addItem(info);
                }
                if (!"".equals(regionName)) {
                    StringItem info = new StringItem(MXit.getString(625), regionName);
                    info.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    form.addItem(info);
                }
                if (!"".equals(city)) {
                    StringItem info = new StringItem(MXit.getString(632), city);
                    info.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    form.addItem(info);
                }
                if (!MXit.hasCountryCode()) {
                    StringItem link = new StringItem(null, MXit.getString(75), Item.HYPERLINK);
                    link.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    link.addCommand(MenuCommand.mediaCommand);
                    link.setItemCommandListener(this);
                    form.addItem(link);
                }
                mobileItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            }
            if (formType != 5) {
                this.loginForm.addItem(mobileItem);
                if (formType == 1 || formType == 2 || formType == 4) {
                    this.loginForm.addItem(passwordField);
                }
            }
            if (formType == 2) {
                ChoiceGroup hideChoice = new ChoiceGroup(MXit.getString(246), ChoiceGroup.EXCLUSIVE,
                        new String[]{MXit.getString(343), MXit.getString(344)}, null);
                hideChoice.setSelectedIndex(MXit.profile.hideNumber ? 0 : 1, true);
                this.loginForm.addItem(hideChoice);
                this.loginForm.parent = mainScreen;
            } else {
                if (!MXit.isActivated() || MXit.isReactivating()) {
                    // captcha image and its answer field
                    this.loginForm.appendText(MXit.getString(57));
                    this.loginForm.addItem(new ImageItem(null, MXit.createImage(captchaData), Item.LAYOUT_NEWLINE_AFTER, null));
                    this.loginForm.addItem(new TextField(null, captchaAnswer, 6, TextField.NUMERIC));
                }
                if (MXit.hasFixedMobile()) {
                    StringItem link = new StringItem(null, MXit.getString(386), Item.HYPERLINK);
                    link.addCommand(MenuCommand.infoCommand);
                    link.setItemCommandListener(this);
                    this.loginForm.addItem(link);
                }
            }
            if (formType == 5 || formType == 2) {
                ChoiceGroup genderChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
                genderChoice.setLabel(MXit.getString(249));
                genderChoice.append(MXit.getString(250), null);
                genderChoice.append(MXit.getString(251), null);
                genderChoice.append(MXit.getString(252), null);
                genderChoice.setSelectedIndex(0, true);
                if (MXit.profile.gender == 0) {
                    genderChoice.setSelectedIndex(2, true);
                } else if (MXit.profile.gender == 1) {
                    genderChoice.setSelectedIndex(1, true);
                }
                this.loginForm.addItem(new TextField(MXit.getString(272), MXit.truncate(MXit.profile.fullName, 32), 32, TextField.ANY));
                if (formType == 2) {
                    this.loginForm.addItem(new TextField(MXit.getString(96), MXit.truncate(MXit.profile.title, 6), 6, TextField.ANY));
                    this.loginForm.addItem(new TextField(MXit.getString(94), MXit.truncate(MXit.profile.firstName, 32), 32, TextField.ANY));
                    this.loginForm.addItem(new TextField(MXit.getString(95), MXit.truncate(MXit.profile.lastName, 32), 32, TextField.ANY));
                    this.loginForm.addItem(new TextField(MXit.getString(93), MXit.truncate(MXit.profile.email, 50), 50, TextField.EMAILADDR));
                }
                this.loginForm.addItem(genderChoice);
                this.loginForm.addItem(new TextField(MXit.getString(247),
                        !"".equals(MXit.profile.birthDate) ? MXit.profile.birthDate.substring(0, 4) : "", 5, TextField.NUMERIC));
            }
        }
        if (show) {
            showScreen(this.loginForm);
        }
        return this.loginForm;
    }

    /**
     * The form asks for the current contact's password (361) and two options: 363 keeps the
     * password with the contact, 360 sends without asking again. The form type is the screenType its
     * command is posted with, so onEvent reads the form back through parseAttributes: 61 sends the
     * editor's text, 62 the Message given as data.
     */
    private void showInputForm(UiScreen caller, int formType, Object data) {
        UiScreen form = new UiScreen(new Form(currentUser.label), caller, this, formType, 5);
        form.addItem(new TextField(MXit.getString(361), MXit.truncate(currentUser.password, 32), 32, TextField.PASSWORD));
        ChoiceGroup options = new ChoiceGroup(null, ChoiceGroup.MULTIPLE,
                new String[]{MXit.getString(363), MXit.getString(360)}, null);
        options.setSelectedIndex(0, (currentUser.options & (1 << 21)) != 0);
        options.setSelectedIndex(1, (currentUser.options & (1 << 22)) != 0);
        form.addItem(options);
        MenuCommand submit = new MenuCommand(7, (short) 4);
        submit.data = data;
        form.addCommand(submit);
        showScreen(form);
    }

    /**
     * A form on record can be built again when it has a type: the profile form (2) at any time,
     * the sign-in and registration forms only while not logged in.
     */
    private boolean canOpenScreen(Integer formType) {
        return formType != null && (formType.intValue() == 2 || !MXit.loggedIn);
    }

    private final void login(MenuCommand command) {
        int type = ((Integer) command.parent.owner).intValue();
        int pinLen = type == 4 ? 7 : 4;
        UiScreen form = command.parent;
        String msisdn = stripPlus(form.getValue(MXit.getString(241)));
        String pin = form.getLabelledValue(type == 1 ? 243 : 242);
        String fullname = form.getLabelledValue(272);
        String email = form.getLabelledValue(93);
        String firstName = form.getLabelledValue(94);
        String surName = form.getLabelledValue(95);
        String title = form.getLabelledValue(96);
        boolean hidenumber = form.getLabelledValue(246).equals(MXit.getString(343));
        String dob = form.getLabelledValue(247);
        String genderText = form.getLabelledValue(249);
        int gender = genderText.equals(MXit.getString(252)) ? 0 : genderText.equals(MXit.getString(251)) ? 1 : 2;
        String error = null;
        boolean checkMobile = type != 5;
        boolean checkPin = type != 0 && type != 5;

        if (checkMobile && (msisdn == null || !MXit.isNumeric(msisdn)) && !MXit.hasFixedMobile()) {
            if ("".equals(MXit.dialCode)) {
                error = MXit.getString(1065);
            } else {
                // 1023 has one place ($N), for the example number, as its other two callers fill it
                error = formatString(1023,
                        MXit.dialCode + "123456789");
            }
        } else if (checkPin && pin.length() < pinLen) {
            error = MXit.replace(MXit.getString(1029), "$N", Integer.toString(pinLen));
        } else if (checkPin && !MXit.isNumeric(pin)) {
            error = MXit.getString(1030);
        } else if (checkPin && type != 1 && MXit.isWeakPin(pin)) {
            error = MXit.getString(1028);
        } else if (!checkMobile || type == 2) {
            if (fullname.length() < 2) {
                error = MXit.replace(MXit.getString(1031), "$N", Integer.toString(2));
            } else if (gender == 2) {
                error = MXit.getString(1032);
            } else if (MXit.parseInt(dob, 0) < 1920) {
                error = MXit.getString(628);
            } else if (MXit.parseInt(dob, 0) >= MXit.getCurrentYear() - 14) {
                error = MXit.getString(1071);
            }
        }

        if (error == null) {
            int separators = 0;
            StringBuffer regstring = new StringBuffer();

            if (type == 2) {
                if (!fullname.equals(MXit.profile.fullName)) {
                    appendField(regstring, fullname, 5);
                }
                if (gender != MXit.profile.gender) {
                    appendField(regstring, "" + gender, 3);
                }
                if (!dob.equals(!"".equals(MXit.profile.birthDate) ? MXit.profile.birthDate.substring(0, 4) : "")) {
                    appendField(regstring, dob, 2);
                }
                if (hidenumber != MXit.profile.hideNumber) {
                    appendField(regstring, hidenumber ? "1" : "0", 4);
                }
                if (!email.equals(MXit.profile.email)) {
                    appendField(regstring, email, 13);
                }
                if (!firstName.equals(MXit.profile.firstName)) {
                    appendField(regstring, firstName, 11);
                }
                if (!surName.equals(MXit.profile.lastName)) {
                    appendField(regstring, surName, 12);
                }
                if (!title.equals(MXit.profile.title)) {
                    appendField(regstring, title, 10);
                }

                // every changed field adds three separators
                for (int i = 0; i < regstring.length(); i++) {
                    if (regstring.charAt(i) == '\u0001') {
                        separators++;
                    }
                }
                if (separators != 0) {
                    // delete first separator
                    regstring.deleteCharAt(0);
                    MXit.profile.hideNumber = hidenumber;
                    MXit.profile.email = email;
                    MXit.profile.title = title;
                    MXit.profile.firstName = firstName;
                    MXit.profile.lastName = surName;
                }
            }

            MXit.loginType = type;
            // also for registration (0): a form rebuilt after a wrong captcha shows the typed number
            if (type == 4 || type == 1 || type == 0) {
                MXit.setMobile(msisdn);
            }
            boolean samePin = pin.equals(MXit.getPassword());
            if (type != 5 && type != 0) {
                MXit.setPassword(pin);
            }
            if (type == 5 || type == 2) {
                if (mainScreen != null && !"".equals(fullname)) {
                    mainScreen.setTitle(fullname);
                    requestRepaint(1);
                }
                MXit.profile.fullName = fullname;
                MXit.profile.birthDate = dob + "-01-01";
                MXit.profile.gender = gender;
            }
            MXit.saveSettings();
            if (type == 2) {
                showScreen(mainScreen);
                // changed fields, or a new PIN alone (the update carries the password)
                if (separators != 0 || !samePin) {
                    DeviceInfo.sendProfileUpdate(separators / 3, regstring.toString());
                    return;
                }
            } else {
                if (type == 4) {
                    createLoginForm(5, true);
                    return;
                }
                if (type == 5 || type == 1 && MXit.isActivated() && !MXit.isReactivating()) {
                    ChatScreen popup = new ChatScreen(command.parent, 201, 9, 6);
                    popup.addNotice(1001);
                    popup.addCommand(MenuCommand.backCommand);
                    showScreen(popup);
                    DeviceInfo.connect();
                    return;
                }
                if (type != 4 && (MXit.isActivated() && !MXit.isReactivating() || handleAction(type))) {
                    if (type == 0) {
                        createLoginForm(4, true);
                        return;
                    }
                    MXit.loginType = 1;
                    DeviceInfo.connect();
                }
            }
            return;
        }
        // Logged out, an alert without a home returns to the welcome screen; the form is kept instead.
        showError(error, form);
    }

    private static void appendField(StringBuffer regString, String value, int fieldType) {

        regString.append('\u0001');
        switch (fieldType) {
            case 5:
                regString.append("fullname\u000110");
                break;

            case 3:
                regString.append("gender\u00012");
                break;

            case 4:
                regString.append("hidenumber\u00012");
                break;

            case 2:
                regString.append("birthdate\u000118");
                break;

            case 13:
                regString.append("email\u000110");
                break;

            case 11:
                regString.append("firstname\u000110");
                break;

            case 12:
                regString.append("lastname\u000110");
                break;

            case 10:
                regString.append("title\u000110");
                break;

            default:
                break;
        }

        regString.append('\u0001').append(value);
    }

    public final void commandAction(Command c, Item item) {
        if (c == MenuCommand.infoCommand) {
            ListScreen.showScreenById(146);
        } else if (c == MenuCommand.mediaCommand) {
            MenuCommand.post(new MenuCommand((short) 160), this);
        }
    }

    public final Object[] fetchChannels(boolean getCo, boolean getLa, boolean getImg, boolean getRe, boolean getCi) {
        return DeviceInfo.request(MXit.getProperty("r", "") + "?type=getchl" +
                             "&getimg=" + getImg + "&getco=" + getCo + "&getla=" + getLa + "&getre=" + getRe +
                             (getLa ? "" : "&m=" + MXit.getMobile() + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : countryCode)) +
                             (getCi ? "&reg=" + MXit.encode(regionName, 0) : "") + "&getci=" + getCi, true);
    }

    private boolean handleAction(int activation) {
        int messageId = 0;
        Object[] response = null;

        if (activation == 3) {
            showLocalized(107, welcomeScreen);
            response = DeviceInfo.request(MXit.getProperty("r", "") + "?type=getset" +
                    "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=" + "X" +
                    "&m=" + MXit.getMobile() + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel(), true);
        } else {
            final UiScreen screen = topScreen();
            String country = screen.getLabelledValue(623);
            String mobile = stripPlus(screen.getValue(MXit.getString(241)));
            final Form form = (Form) screen.displayable;
            String captcha = ((TextField) form.get(form.size() - 1)).getString();

            if (country == null || country.equals("")) {
                messageId = 1065;
            } else if (mobile == null) {
                showMessage(formatString(1023, MXit.dialCode + "123456789"), screen, false);
                return false;
            } else {
                if (mobile.length() < 5 || captcha.length() < 5) {
                    messageId = 1058;
                }
            }

            if (messageId == 0) {
                showLocalized(59, screen);
                response = DeviceInfo.request(baseUrl + "?type=getpid" +
                                 "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=" + "X" +
                                 "&p=" + MXit.platformName() +
                                 "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : countryCode) +
                                 "&reg=" + MXit.encode(regionName, 0) +
                                 "&lo=" + mobile +
                                 "&chr=" + captcha + "&ci=" + MXit.encode(city, 0) + "&pa=" + activation +
                                 "&sid=" + sessionId + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel(), true);
            }
        }

        if (messageId == 0) {
            messageId = 1137;

            try {
                final String[] fields = MXit.split(new String((byte[]) response[1]), ';');
                int type = Integer.parseInt(fields[0]);

                if (type == 1) {
                    captchaData = MXit.decodeBytes(fields[1]);
                    captchaAnswer = "";
                    messageId = 1056;

                } else if (type == 2) {
                    sessionId = fields[1];
                    captchaData = MXit.decodeBytes(fields[2]);
                    messageId = 1057;

                } else if (type == 3 || type == 4 || type == 5 || type == 9) {
                    messageId = 1140;

                } else if (type == 6 || type == 7) {
                    sessionId = fields[1];
                    captchaData = MXit.decodeBytes(fields[2]);
                    captchaAnswer = "";
                    MXit.setPassword("");
                    MXit.saveSettings();
                    String msg = type == 7 ? MXit.getString(1063) : formatString(626, MXit.dialCode);
                    showMessage(msg, createLoginForm(activation, false), false);
                    return false;
                } else if (type == 8) {
                    return false;
                } else {
                    messageId = 0;
                    countries = null;
                    regions = null;
                    baseUrl = null;
                    captchaData = null;

                    MXit.userId = fields[1];
                    MXit.loginName = fields[2];
                    MXit.serverUrl = fields[3];
                    MXit.dialCode = fields[4];
                    MXit.regionCode = fields[5];
                    MXit.languageCode = fields[6];
                    MXit.displayName = fields[7];
                    MXit.socketAddress = fields[8];
                    MXit.httpAddress = fields[11];
                    // The refresh at each start (getset, activation 3) keeps the user's choice.
                    if (fields.length > 13 && activation != 3) {
                        MXit.autoLogin = !fields[13].equals("true");
                    }

                    if (activation != 3) {
                        MXit.setMobile(fields[10]);
                        MXit.setOption(0, !fields[10].equals(""));
                        welcomeScreen.setDefaultCommand(activation == 1 ? MenuCommand.signInCommand : MenuCommand.sliceCommand);
                    }

                    MXit.saveSettings();
                }
            } catch (Exception parse) {
                // NumberFormatException / ArrayIndexOutOfBounds / ClassCast
            }
        }

        // A registered number goes on to its PIN (form 4); a failed registration shows form 0 again.
        if (messageId == 0) {
            if (activation == 0) {
                activation = 4;
            }
        }

        showMessageById(messageId, messageId == 0 ? welcomeScreen : createLoginForm(activation, false), messageId == 1137);

        return messageId == 0 ? true : false;
    }

    private boolean ensureSession() {
        if (captchaData == null) {
            showLocalized(77, welcomeScreen);
            if (!MXit.isActivated()) {
                MXit.setMobile(MXit.getProperty("m", ""));
            }

            Object[] response = fetchChannels(false, false, true, true, true);
            try {
                final String[] fields = MXit.split(new String((byte[]) response[1]), ';');

                baseUrl = fields[1];
                sessionId = fields[2];
                captchaData = MXit.decodeBytes(fields[3]);
                countries = "".equals(fields[4]) ? null : MXit.split(fields[4], ',');
                countryName = fields[6];
                countryCode = fields[7];
                regions = MXit.split(fields[8], '|');
                MXit.dialCode = fields[9];
                regionName = fields[10];
                MXit.regionCode = fields[11];
                MXit.languageCode = fields[12];
                cities = MXit.split(fields[13], '|');
                city = fields[14];
                hasRegions = !"".equals(regions[0]);
                hasCities = !"".equals(cities[0]);
            } catch (Exception parse1) {
                // NumberFormatException / ArrayIndexOutOfBounds / ClassCast
                captchaData = null;
                showMessageById(1137, welcomeScreen, false);
            }
        }

        if (captchaData == null) {
            return false;
        }

        return true;
    }
}
