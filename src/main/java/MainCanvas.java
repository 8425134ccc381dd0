import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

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
    private byte[] buffer;
    public String menuLabels[];
    private String statusText = "";
    private String subtitle = "";
    private String errorText;
    private String city;
    private String statusText2 = "";
    private String infoText = "";
    private String pendingText;
    public String labels[];
    public String choiceCodes[];
    private boolean hasChoices;
    private boolean active2;
    private String baseUrl;
    private String currentText;
    private boolean autoLogin;
    public static Contact currentUser = new Contact();
    public static long connectStartTime;
    public static String clockText = "";
    public static boolean exitRequested;
    private static Vector menuStack = new Vector();
    public boolean active;
    public static int state = 1;
    private static boolean active3;
    private static Vector screenStack = new Vector();
    private Vector commandList = new Vector();
    private Vector queue = new Vector();
    public int menuDepth = 0;
    private String keyBuffer;
    Image splashImage;
    private int mode;
    private UiScreen currentScreen2;
    private int duration;
    public int currentPage;
    public boolean finished;
    public UiScreen currentScreen;
    public UiScreen activeWidget;
    public ListScreen controller;
    public static ListScreen chatMenu;
    public static ListScreen contactMenu;
    private static ListScreen dialog;
    public static ListScreen mainScreen;
    public static ListScreen settingsMenu;
    private ListScreen activeMenu;
    public static ListScreen screens[];
    private ChatScreen dialogScreen;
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
    private boolean flagM;
    private long lastActivityTime;
    private long lastInputTime;
    private long lastUpdateTime;
    public static MenuCommand leftCommand;
    public static MenuCommand centerCommand;
    public static MenuCommand rightCommand;
    public static int chatUnread;
    public static int cursorPosition;
    private boolean animating;
    private int keyRepeat;
    private static int maxRetries = 5;
    private int lastSelection = -1;
    public static int contactsDirty;
    public static int pendingPaintState;
    public static boolean painting;
    private boolean flagO;
    private String backgroundFiles[] = {
        "plas1.png", "plas2.png"
    };
    private int frameDelays[] = new int[2];
    private int anchorX[] = {
        3, 3
    };
    private int backgroundColors[] = {
        0, 0
    };
    public boolean keyHeld[] = new boolean[2];
    private boolean frameLoaded[];
    public int frameIndex;
    private Image backBuffer;
    private boolean clearOnResume;
    private boolean debugOverlay;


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


    public final void onTick()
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
     * Only codes 0 to 2 have their own icon. Any other value, negative ones included, falls back
     * to 423.
     */
    public static int codeToIcon(int i)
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
            // If the richer softkey setup throws, the plain one is tried and flagM records the
            // fallback. If that also fails, the error is ignored.
            ListScreen.initSoftkeys(true);
        }
        catch(Exception _ex)
        {
            try
            {
                // fall back to the plain softkey layout
                ListScreen.initSoftkeys(false);
                flagM = true;
            }
            catch(Throwable _ex2) { }
        }
        EmoticonSet.loadAll();
        UiScreen.defaultListener = this;
        dialogScreen = new ChatScreen(null, 200, 9, 40);
        dialogScreen.setInputLimit(1000);
        dialogScreen.addMenuCommand(MenuCommand.sliceCommand);
        // Undo is offered when the device lacks any one of edit menu, cursor keys or clear key.
        if(!MXit.supportsEditMenu() || !MXit.supportsCursorKeys() || !MXit.supportsClearKey())
        {
            dialogScreen.addMenuCommand(MenuCommand.undoCommand);
        }
        mainScreen = new ListScreen(null, "".equals(MXit.profile.displayName) ? MXit.getString(206) : MXit.profile.displayName, 2, 20);
        chatMenu = new ListScreen(mainScreen, 9, 1, 27);
        contactMenu = new ListScreen(mainScreen, 145, 1, 103);
        if(MXit.cardMode)
        {
            refreshCards();
        }
        setupInputScreen(true);
        controller = new ListScreen(mainScreen, 207, 43);
        ItemNode entry = controller.addActionItem(364);
        entry.setFlag(true, 8);
        controller.addSubItem(365, entry).weight = 1;
        controller.addSubItem(366, entry).weight = 2;
        controller.addSubItem(368, entry).weight = 4;
        // Index 0 is the header item added just above, so the loop starts at 1. Only the sub-item
        // whose weight equals MXit.displayMode ends up checked.
        for(int j = 1; j < controller.getItemCount(); j++)
        {
            ItemNode entry1 = controller.getItem(j);
            entry1.index = Contact.getResourceOffset(0, entry1.weight);
            if(entry1.weight == MXit.displayMode)
            {
                entry1.setChecked(true);
            }
        }

        controller.addActionItem(80).setFlag(true, 8);
        controller.addCommand3(MXit.profile.description == null ? MXit.getString(82) : MXit.profile.description, (short)178);
        ItemNode smileItem = controller.addActionItem(900);
        smileItem.setFlag(true, 8);
        // startIndex marks where the emoticon entries begin, so the lookup below cannot match an
        // earlier item that has the same id.
        int startIndex = controller.getItemCount();
        controller.addIconItem(EmoticonSet.getIndex(":)"), 905, 4, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":("), 908, 7, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":D"), 903, 2, smileItem);
        controller.addIconItem(EmoticonSet.getIndex("8-)"), 907, 6, smileItem);
        controller.addIconItem(EmoticonSet.getIndex("(c)"), 909, 8, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":e"), 902, 1, smileItem);
        controller.addIconItem(EmoticonSet.getIndex("(z)"), 904, 3, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":o("), 910, 9, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":}"), 906, 5, smileItem);
        controller.addIconItem(EmoticonSet.getIndex(":z"), 911, 10, smileItem);
        controller.addIconItem(-1, 901, 0, smileItem);

        ItemNode entry4;
        if(MXit.emoticonsEnabled)
        {
            entry4 = controller.findItemById(MXit.selectedEmoticon, startIndex);
        } else
        {
            // With emoticons off, the last entry is checked. That is the entry added with icon -1.
            entry4 = (ItemNode)controller.items.elementAt(controller.getItemCount() - 1);
        }
        if(entry4 != null)
        {
            entry4.setChecked(true);
        }
        ItemNode targetItem;
        (targetItem = controller.addFormItem(133)).target = controller;
        targetItem.setChecked(MXit.emoticonsEnabled);
        controller.addActionItem(370).setFlag(true, 8);
        startIndex = controller.getItemCount();
        short delays[] = {1, 2, 5, 10, 20};
        for(int index = 0; index < delays.length; index++)
        {
            // The first delay uses string 372 and the rest use 373. The weight is in seconds, for
            // example 5 gives 300.
            entry4 = controller.addOptionItem(formatString(index != 0 ? 373 : 372, Integer.toString(delays[index])));
            entry4.weight = delays[index] * 60;
        }

        // Weight -1 keeps this entry from matching any positive away timeout.
        controller.addNamedItem(352).weight = -1;
        controller.mode = 1;
        if((entry4 = controller.findItemById(MXit.awayTimeout, startIndex)) != null)
        {
            entry4.setChecked(true);
        }
        activeMenu = new ListScreen(mainScreen, 428, 68);
        ItemNode entry5 = activeMenu.addIconCommand(429, (short)83);
        entry5.payload = "*";
        entry5 = activeMenu.addIconCommand(430, (short)83);
        entry5.payload = "/";
        entry5 = activeMenu.addIconCommand(431, (short)83);
        entry5.payload = "_";
        entry5 = activeMenu.addIconCommand(48, (short)83);
        entry5.payload = ".+";
        entry5 = activeMenu.addIconCommand(49, (short)83);
        entry5.payload = ".-";
        activeMenu.addIconCommand(50, (short)107);
        activeMenu.addIconCommand(51, (short)109);
        mainScreen.resetCommands();
        mainScreen.addMenuCommand(MenuCommand.searchCommand);
        mainScreen.addMenuCommand(MenuCommand.alertCommand);
        mainScreen.addMenuCommand(MenuCommand.dialCommand);
        mainScreen.addMenuCommand(new MenuCommand(276, (short)66, new int[] {
            139, 182, 140, 58, 245, 16, 629, 132, 101
        }));
        mainScreen.addMenuCommand(new MenuCommand(600, (short)91));
        mainScreen.addMenuCommand(new MenuCommand(208, (short)66, new int[] {
            278, 174, 411, 144, 296, 173, 624, 141, 386, 146, 
            22
        }));
        mainScreen.addMenuCommand(new MenuCommand(210, (short)66, new int[] {
            141, 183, 211, 140, 142, 184, 19
        }));
        mainScreen.addMenuCommand(new MenuCommand(213, (short)1));
    }

    private void setupInputScreen(boolean flag)
    {
        String s = null;
        // A call with flag false rebuilds an existing editor. Its text is kept, and when the
        // custom editor is available the call switches between it and the TextBox.
        if(!flag)
        {
            s = activeWidget.getText2();
            if(MXit.customEditorAvailable)
            {
                MXit.useCustomEditor = !MXit.useCustomEditor;
            }
        }
        int i;
        if(MXit.customEditorAvailable && MXit.useCustomEditor)
        {
            activeWidget = new TextEditor(7);
        } else
        {
            activeWidget = new UiScreen(new TextBox(null, null, 1000, MXit.getTextConstraints()), null, this, 7, 5);
        }
        // The length cap is 320 when connectionMode is 1, and 1000 otherwise.
        i = DeviceInfo.connectionMode != 1 ? 1000 : 320;

        if(MXit.customEditorAvailable && MXit.useCustomEditor)
        {
            ((TextEditor)activeWidget).setMaxLength(i);
        } else
        {
            ((TextBox)activeWidget.displayable).setMaxSize(i);
        }
        // On the first build s is still null here.
        activeWidget.setText2(s);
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
                if(!UiScreen.isActionKey((screen = (UiScreen)screenStack.elementAt(i)).style))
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
            if(UiScreen.isActionKey(last.style) && screen != last)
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

    public static boolean isTopScreenId(int i)
    {
        UiScreen screen;
        if((screen = topScreen()).type == i)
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
        if((menu = (ListScreen)screen).isPagedList())
        {
            return ((CardDeck)menu).currentCard();
        } else
        {
            return menu;
        }
    }

    public final void pushScreen(UiScreen screen)
    {
        applyCommands(screen, false);
    }

    public final void applyCommands(UiScreen screen, boolean flag)
    {
        Vector vector;
        // CardDeck screens take their commands from the current card, not from the deck.
        int i = (vector = screen instanceof CardDeck ? ((CardDeck)screen).currentCard().commands : screen.commands).size();
        if(!MXit.customSoftkeys)
        {
            // Only native commands that the new screen does not share are removed. Adding a
            // command already present has no effect in MIDP, so shared commands stay in place.
            for(int i1 = 0; i1 < queue.size(); i1++)
            {
                MenuCommand cmd = (MenuCommand)queue.elementAt(i1);
                if(vector.indexOf(cmd) == -1)
                {
                    super.removeCommand(cmd);
                }
            }

        }
        if(MXit.customSoftkeys)
        {
            // order the commands by priority
            boolean flag1 = false;
            // This is a bubble pass. A command with lower priority than the one before it is
            // inserted one slot earlier. Its old copy then sits at i2 + 1 and is removed, so the
            // size stays i. Passes repeat until none moves anything.
            while(!flag1)
            {
                flag1 = true;
                int i1 = 0;
                for(int i2 = 0; i2 < i; i2++)
                {
                    MenuCommand cmd;
                    if((cmd = (MenuCommand)vector.elementAt(i2)).getPriority() < i1)
                    {
                        vector.insertElementAt(cmd, i2 - 1);
                        vector.removeElementAt(i2 + 1);
                        flag1 = false;
                    }
                    i1 = cmd.getPriority();
                }

            }
        }
        boolean flag2 = false;
        boolean flag3 = false;
        boolean flag4 = false;
        // The old labels are kept so that a softkey repaint happens only if a label actually
        // changed.
        String s = leftCommand == null ? "" : leftCommand.getLabel();
        String s1 = centerCommand == null ? "" : centerCommand.getLabel();
        String s2 = rightCommand == null ? "" : rightCommand.getLabel();
        centerCommand = null;
        rightCommand = null;
        leftCommand = null;
        MenuCommand cmd2 = null;
        // With three softkeys and more than two commands, the second command goes to the right
        // key.
        if(MXit.threeSoftkeys && i > 2)
        {
            cmd2 = (MenuCommand)vector.elementAt(1);
        }
        for(int i3 = 0; i3 < i; i3++)
        {
            if(MXit.customSoftkeys)
            {
                MenuCommand cmd1;
                int j = (cmd1 = (MenuCommand)vector.elementAt(i3)).getCommandType();
                // The first command goes to the centre key when there are several commands, or
                // when it is the only one and of type 2, 3 or 7.
                if(i3 == 0 && (i > 1 || i == 1 && (j == 2 || j == 3 || j == 7)))
                {
                    centerCommand = cmd1;
                    flag3 = !s1.equals(centerCommand.getLabel());
                } else
                if(MXit.threeSoftkeys && cmd1 == cmd2)
                {
                    rightCommand = cmd2;
                    flag4 = !s2.equals(rightCommand.getLabel());
                } else
                if(leftCommand == null)
                {
                    leftCommand = cmd1;
                    flag2 = !s.equals(leftCommand.getLabel());
                } else
                {
                    // more commands than softkeys: move them into the options menu
                    if(leftCommand.type != 23 && leftCommand.type != 14)
                    {
                        // Clearing here drops any overflow entries left from a previous screen.
                        chatMenu.clearItems();
                        chatMenu.addCommandItem(leftCommand.getLabel(), leftCommand);
                        leftCommand = screen.type != 20 ? MenuCommand.editCommand : MenuCommand.refreshCommand;
                        flag2 = !s.equals(leftCommand.getLabel());
                    }
                    chatMenu.addCommandItem(cmd1.getLabel(), cmd1);
                }
            } else
            {
                super.addCommand((MenuCommand)vector.elementAt(i3));
            }
        }

        // showScreen passes true and relies on its own repaint, so the softkey-only repaint (bit
        // 2) happens only when flag is false.
        if(MXit.customSoftkeys && !flag && (flag2 || flag3 || flag4))
        {
            requestRepaint(2);
        }
        if(!MXit.customSoftkeys)
        {
            // queue records which native commands were added, so the next call knows which ones to
            // remove.
            queue.removeAllElements();
            for(int i4 = 0; i4 < i; i4++)
            {
                queue.addElement(vector.elementAt(i4));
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
        cursorPosition = 0;
        active = false;
        if(screen != null)
        {
            if(screen instanceof ListScreen)
            {
                ListScreen list;
                if((list = (ListScreen)screen) == mainScreen)
                {
                    menuDepth = 4;
                } else
                {
                    list.relayout();
                }
                int flag = 27;
                // A popup is pushed on top of the stack. Action-key overlays below it are dropped
                // unless the popup is stacked. If nothing was dropped, only bit 32 is repainted
                // rather than the full 27.
                if(ListScreen.isPopupStyle(list.style))
                {
                    if(!ListScreen.openScreens.contains(list))
                    {
                        ListScreen.openScreens.addElement(list);
                    }
                    boolean flag2 = false;
                    if(screenStack.size() > 0)
                    {
                        UiScreen screen2;
                        while(UiScreen.isActionKey((screen2 = (UiScreen)screenStack.lastElement()).style) && !list.isStacked())
                        {
                            screenStack.removeElement(screen2);
                            flag2 = true;
                        }
                    }
                    screenStack.addElement(list);
                    if(flag2 == false)
                    {
                        flag = 32;
                    }
                } else
                if(list instanceof TextEditor)
                {
                    // An editor is kept above its parent. In card mode, a parent of style 3 is
                    // shown inside the CardDeck.
                    screenStack.removeAllElements();
                    if(MXit.cardMode && list.parent.style == 3)
                    {
                        cardDeck.showCard((ListScreen)list.parent, -1, true);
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
                        cardDeck.showCard(list, -1, true);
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
                            if(contact.supportsFeatureM())
                            {
                                chat.addMessage(MXit.getString(447), 0);
                                DeviceInfo.queueMessage(contact, "", 2, null, 0);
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
                list.activate();
                if(setCurrentCanvas(this))
                {
                    requestRepaint(flag);
                }
            } else
            {
                Screen screen1;
                if((screen1 = (Screen)screen.displayable) instanceof Form)
                {
                    ((Form)screen1).setItemStateListener(this);
                }
                // Screens that are not ListScreens become the only stack entry. Forms report item
                // changes to this canvas.
                screenStack.removeAllElements();
                screenStack.addElement(screen);
                display.setCurrent(screen1);
            }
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

    public static void requestRepaint(int i)
    {
        // A request made while active is dropped unless it carries bit 4. Bits accumulate until
        // the next paint. 27 is 1|2|8|16.
        if(!instance.active || (i & 4) == 4)
        {
            pendingPaintState |= i;
            // With an action-key overlay on top, a request that has no 0x30 bits, or any request
            // under an opaque style, is widened to a full repaint.
            if(UiScreen.isActionKey(topScreen().style) && ((pendingPaintState & 0x30) == 0 || Colors.getStyle(topScreen().style, 2).opaque))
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
        cursorPosition = 0;
        if(MXit.loggedIn)
        {
            // The idle timer restarts only for a logged-in session.
            resetIdleTimer();
        }
        DeviceInfo.resume();
        autoLogin = false;
        requestRepaint(27);
    }

    public final void hideNotify()
    {
        // Set while the canvas is hidden and cleared again by showNotify.
        autoLogin = true;
    }

    public final void release()
    {
        // Any failure while reloading is ignored, so dirty is still cleared and dismiss still
        // runs.
        try
        {
            Colors.reload();
            ListScreen.reloadImages(false);
            ListScreen.reloadImages(true);
            ListScreen.resetLayout();
            ListScreen.refreshScreens(false);
            refreshLayout();
            // Every stacked screen is reactivated so it picks up the reloaded colours, images and
            // layout.
            for(int i = 0; i < screenStack.size(); i++)
            {
                ((UiScreen)screenStack.elementAt(i)).activate();
            }

        }
        catch(Exception _ex) { }
        dirty = false;
        dismiss();
    }

}
