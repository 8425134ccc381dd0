import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public final class MainCanvas extends Canvas implements ActionHandler, Runnable, ItemCommandListener, ItemStateListener {
    public static boolean ready = false;
    public static MainCanvas instance;
    public static Display display;
    public static int canvasHeight;
    public boolean dirty;
    private static Vector pendingActions = new Vector();
    public static long frameTime;
    private byte[] buffer;
    public String[] menuLabels;
    private String statusText = "";
    private String subtitle = "";
    private String errorText;
    private String detailText;
    private String savedText = "";
    private String notice;
    public String[] labels;
    public String[] choiceCodes;
    private boolean hasChoices;
    private boolean hasSubChoices;
    private String pendingTitle;
    private boolean waiting;
    public static Contact currentUser = new Contact();
    public static String clockText = "";
    private static Vector menuStack = new Vector();
    public boolean shown;
    public static int state = 1;
    private static boolean initialized;
    private static Vector screenStack = new Vector();
    private Vector queue = new Vector();
    public int menuDepth = 0;
    Image splashImage;
    public int frameCount;
    public AppScreen pendingScreen;
    public AppScreen activeWidget;
    public MenuScreen controller;
    public static MenuScreen chatMenu;
    private static MenuScreen dialog;
    public static MenuScreen mainScreen;
    public static MenuScreen settingsMenu;
    private MenuScreen activeMenu;
    public static MenuScreen[] menus;
    private ChatScreen dialogScreen;
    public HistoryStore history;
    public boolean busy;
    private boolean locked;
    private boolean suspended;
    public static MenuAction centerCommand;
    public static MenuAction rightCommand;
    public static int chatUnread;
    public static int keyState;
    private boolean animating;
    private int lastSelection = -1;
    private boolean resumed;
    private String[] splashFiles = {"plas1.png", "plas2.png"};
    private int[] splashFrames = new int[2];
    private int[] splashFrameCounts = {3, 3};
    public boolean[] splashLoaded = new boolean[2];
    private boolean[] splashFlags;
    public int frameIndex;
    private boolean clearOnResume;

    public final void onEvent(MenuAction commandVar) {
        try {
            if (state != 3) {
                return;
            }
            AppScreen topScreen = peekScreen();
            AppScreen caller = commandVar.parent;
            ChatScreen currentChat = currentUser.hasChat() ? currentUser.chat() : null;
            short type = commandVar.type;
            switch (commandVar.type) {
                case 1:
                    if (!"".equals(MXit.awayMessage)) {
                        synchronized (Contact.all) {
                            for (int i = 0; i < Contact.all.size(); i++) {
                                Contact user = (Contact) Contact.all.elementAt(i);
                                if (user.type == 0 && user.isOnline() && user.hasChat() && user.notifyStatus) {
                                    Protocol.sendChat(user, MXit.awayMessage, 1, "", 0);
                                }
                            }
                        }
                    }
                    onTick();
                    return;
                case 2:
                    switch (commandVar.priority) {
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
                    if (MenuScreen.isTransient(caller.style)) {
                        MenuScreen.transientMenus.removeElement(caller);
                    }
                    showScreen(caller.style != 1 && caller.style != 10 ? caller : caller.parent);
                    return;
                case 4:
                    switch (commandVar.priority) {
                        case 5:
                            submitForm(commandVar);
                            return;
                        case 6:
                            Protocol.sendTimed(150000, MXit.account.nickname);
                            return;
                        case 8: {
                            int network = ((MenuScreen) topScreen).selectedItem().index;
                            String alias = topScreen.getStringResource(Contact.fieldLabel(network, 2));
                            String host = topScreen.getStringResource(Contact.fieldLabel(network, 6));
                            MXit.setNetworkAlias(network, alias);
                            MXit.setNetworkHost(network, host);
                            Protocol.addNetwork(alias, host, "", Contact.networkCode(network), network);
                            return;
                        }
                        case 11: {
                            String name = topScreen.getStringResource(231);
                            if (validateName(name)) {
                                Contact user2 = new Contact(readGroupSetting(topScreen), name);
                                Contact.add(user2, true);
                                setPendingFlags(4);
                                showScreen(mainScreen);
                                return;
                            }
                            return;
                        }
                        case 15: {
                            String error = null;
                            int t = ((Integer) topScreen.owner).intValue();
                            String login = topScreen.getStringResource(Contact.fieldLabel(t, 2));
                            boolean numberLogin = false;
                            if (t == 0) {
                                ChoiceGroup matrix = (ChoiceGroup) topScreen.findItem(3);
                                if (matrix.getSelectedIndex() == 0) {
                                    numberLogin = true;
                                    String normalized = normalizeLogin(login);
                                    if (normalized != null) {
                                        login = normalized;
                                    }
                                } else {
                                    login = topScreen.getStringResource(98);
                                }
                            }
                            String nickname = topScreen.getStringResource(Contact.fieldLabel(0, 9));
                            if (login.length() < Contact.minFieldLength(t, 2)) {
                                error = new StringBuffer().append(MXit.localized(1039)).append(Contact.minFieldLength(t, 2)).toString();
                            } else if (t == 0 && numberLogin && !MXit.isValidNumber(login)) {
                                error = formatString(1023, new StringBuffer().append(MXit.dialPrefix()).append("123456789").toString());
                            } else if (nickname.length() < 2) {
                                error = formatString(1022, Integer.toString(2));
                            } else if (Contact.findByNickname(nickname) != null) {
                                error = new StringBuffer().append(MXit.localized(1024)).append(nickname).append("'").toString();
                            }
                            if (error == null) {
                                String groupName = readTitle(topScreen);
                                Contact user3 = new Contact(groupName.equals("") ? readGroupSetting(topScreen) : Contact.groupByName(groupName).groupId, groupName, login, nickname, 0, Contact.networkCode(t), null);
                                if (t == 3 && user3.address.indexOf('@') == -1) {
                                    user3.address = new StringBuffer().append(user3.address).append("@gmail.com").toString();
                                }
                                Protocol.addContact(user3, topScreen.getStringResource(441));
                                return;
                            }
                            showError(error, null);
                            return;
                        }
                        case 36: {
                            FileItem upload = ((FileItem) currentChat.focused().value).copy();
                            upload.sender = upload.recipient;
                            upload.recipient = (Contact) ((MenuScreen) topScreen).selectedItem().value;
                            prepareRecipients(upload);
                            Protocol.sendFile(upload, upload.recipient);
                            showScreen(topScreen.parent);
                            return;
                        }
                        case 46: {
                            Contact cardUser = Contact.findByFlag(8192);
                            if (cardUser == null) {
                                showErrorById(1026, currentChat);
                            } else {
                                Gauge slider = (Gauge) topScreen.findItem(1);
                                int value = slider.getValue();
                                if (value > 0) {
                                    FileItem message = new FileItem(ChatMessage.compose((Vector) topScreen.owner, value, topScreen.getStringResource(325)));
                                    message.recipient = cardUser;
                                    message.sender = currentUser;
                                    message.fileName = topScreen.getStringResource(413);
                                    if (MXit.hasInvalidChars(message.fileName)) {
                                        showMessageById(1136, topScreen, false);
                                        return;
                                    }
                                    if ("".equals(message.fileName)) {
                                        message.fileName = new StringBuffer().append(currentUser.nickname).append(MXit.timestamp()).append("mxm").toString();
                                    }
                                    MXit.fileCounter++;
                                    MXit.saveSettings();
                                    if (!message.fileName.endsWith(".mxm")) {
                                        message.fileName = new StringBuffer().append(message.fileName).append(".mxm").toString();
                                    }
                                    message.description = topScreen.getStringResource(324);
                                    dispatch(message);
                                }
                                showScreen(currentChat);
                            }
                            topScreen.owner = null;
                            return;
                        }
                        case 53: {
                            boolean change = false;
                            Contact user4 = (Contact) topScreen.owner;
                            user4.groupId = readGroupSetting(topScreen);
                            if (user4.isGroup()) {
                                Contact.updateGroup(user4);
                                String alias2 = topScreen.getStringResource(232);
                                if (validateName(alias2)) {
                                    Vector members = Contact.membersOf(currentUser.group);
                                    setOwnerName(currentUser, members, alias2);
                                    if (!members.isEmpty()) {
                                        Protocol.renameGroup(currentUser, alias2, members);
                                    }
                                    setPendingFlags(4);
                                }
                            } else if (!user4.isReadOnly()) {
                                String str = topScreen.getStringResource(Contact.fieldLabel(0, 9)).trim();
                                Contact existingUser = Contact.findByNickname(str);
                                if (existingUser != null && user4 != existingUser && !user4.address.equals(existingUser.address)) {
                                    showError(new StringBuffer().append(MXit.localized(1024)).append(str).append("'").toString(), mainScreen);
                                    return;
                                }
                                String title = Contact.isSystemType(user4.type) ? user4.group : readTitle(topScreen);
                                if (!user4.nickname.equals(str)) {
                                    change = true;
                                    user4.nickname = str;
                                }
                                if (!user4.group.equals(title)) {
                                    change = true;
                                    user4.group = title;
                                }
                                if (user4.hasChat()) {
                                    user4.chat().title = str;
                                }
                                if (user4.status == -2) {
                                    Protocol.acceptContact(user4);
                                    refreshCards();
                                } else if (change) {
                                    setPendingFlags(4);
                                    Protocol.updateContact(user4);
                                }
                            }
                            showScreen(mainScreen);
                            MXit.saveSettings();
                            return;
                        }
                        case 56:
                            showDialog(topScreen, MXit.localized(1047), new MenuAction(343, 4, 3, (short) 118));
                            return;
                        case 61:
                        case 62: {
                            String string = parseAttributes(currentUser, commandVar);
                            if (commandVar.priority == 61) {
                                applyTextStyle(16 | currentUser.chatMode, string);
                                return;
                            }
                            sendMessage((ChatMessage) commandVar.data, string);
                            return;
                        }
                        case 63:
                            try {
                                FileItem fileData2 = (FileItem) commandVar.data;
                                fileData2.setAttributes(parseAttributes(currentUser, commandVar));
                                fileData2.attachTo(topScreen);
                                return;
                            } catch (Exception ex) {
                                currentUser.clearAttachment();
                                showMessageById(1120, topScreen, false);
                                return;
                            }
                        case 66:
                            MXit.volume = 10 * ((Gauge) topScreen.findItem(1)).getValue();
                            if (MXit.muted) {
                                MXit.savedVolume = MXit.volume;
                            } else {
                                MXit.setVolume(MXit.volume);
                            }
                            settingsMenu.find(421).label = new StringBuffer().append(MXit.localized(421)).append(" [").append(MXit.volume).append("%]").toString();
                            settingsMenu.onEvent(MenuAction.BACK);
                            return;
                        case 71:
                            processCommand(commandVar, null);
                            return;
                        case 74:
                            saveGroups((Contact) null, caller);
                            showScreen(mainScreen);
                            return;
                        case 95:
                            RegionPicker.select(commandVar);
                            return;
                        case 96:
                            MXit.awayMessage = topScreen.getStringResource(629);
                            MXit.saveSettings();
                            showScreen(topScreen.parent);
                            return;
                        case 100:
                            MXit.setCustomTheme(topScreen.getStringResource(80));
                            setNextState(MXit.theme);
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
                    showScreen((MenuScreen) commandVar.data);
                    return;
                case 9:
                    updateMenu(caller);
                    return;
                case 10:
                case 20:
                    Navigation.home();
                    return;
                case 11:
                    if (commandVar.data instanceof Contact) {
                        currentUser = (Contact) commandVar.data;
                    }
                    if (currentUser.needsInput()) {
                        showInputForm(caller, 61, null);
                        return;
                    }
                    applyTextStyle(currentUser.chatMode, currentUser.chatContext);
                    return;
                case 12:
                case 189:
                case 190: {
                    boolean changed = false;
                    MenuScreen menu = (MenuScreen) topScreen;
                    switch (caller.type) {
                        case 20: {
                            ListItem listItem = menu.selectedItem();
                            if (listItem.isToggleable()) {
                                listItem.setFlag(!listItem.isSet(), 8);
                                MXit.saveSettings();
                                ((Contact) listItem.value).hidden = listItem.isSet();
                                setPendingFlags(listItem.isSet() ? 4 : 8);
                                return;
                            }
                            break;
                        }
                        case 23: {
                            ListItem listItem2 = menu.selectedItem();
                            short code = (short) listItem2.id;
                            boolean checked = menu.isChecked(code);
                            switch (code) {
                                case 83:
                                    listItem2.setChecked(false);
                                    if (checked) {
                                        showDialog(menu, MXit.localized(157), new MenuAction(3, (short) 192));
                                        break;
                                    }
                                    MXit.autoAccept = false;
                                    break;
                                case 84:
                                    MXit.emoticonsEnabled = checked;
                                    TextRenderer.layout(2, 0).reset();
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
                                    MXit.sortOrder = code - 151;
                                    setPendingFlags(4);
                                    break;
                                case 280:
                                case 281:
                                case 282: {
                                    Font font = (Font) listItem2.value;
                                    MenuScreen.font = font;
                                    MXit.fontSize = font.getSize();
                                    TextRenderer.setFont(font);
                                    refreshLayout();
                                    break;
                                }
                                case 283:
                                    MXit.compactView = checked;
                                    break;
                                case 393:
                                    MXit.inputMode = 0;
                                    break;
                                case 394:
                                    MXit.inputMode = 1;
                                    break;
                                case 448:
                                    if (MXit.backlightSupported) {
                                        MXit.backlightOn = checked;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            changed = true;
                            break;
                        }
                        case 26:
                            if (commandVar.owner.caption().equals(MXit.localized(303))) {
                                MXit.switchView();
                                break;
                            }
                            if (commandVar.owner.caption().equals(MXit.localized(44))) {
                                MXit.setSilent(settingsMenu.isChecked(44));
                                break;
                            }
                            if (commandVar.owner.caption().equals(MXit.localized(43))) {
                                MXit.vibrateEnabled = settingsMenu.isChecked(43);
                                changed = true;
                            }
                            break;
                        case 29: {
                            MenuScreen settings = (MenuScreen) screenStack.lastElement();
                            boolean showOffline = settings.isChecked(224);
                            if (showOffline != MXit.showOffline) {
                                MXit.showOffline = showOffline;
                                MXit.saveSettings();
                                setPendingFlags(4);
                            }
                            break;
                        }
                        case 43: {
                            int theme = menu.selectedChoice(364).index;
                            if (theme != MXit.theme) {
                                MXit.theme = theme;
                                setNextState(theme);
                                changed = true;
                            }
                            int presence = menu.selectedChoice(900).index;
                            if (presence != MXit.presenceMode) {
                                MXit.presenceMode = presence;
                                Protocol.setPresence(presence);
                                changed = true;
                            }
                            boolean notify = menu.isChecked(133);
                            if (MXit.notifyOnline != notify) {
                                MXit.notifyOnline = notify;
                                changed = true;
                            }
                            int idle = menu.selectedChoice(370).index;
                            if (idle != MXit.idleMode) {
                                MXit.idleMode = idle;
                                changed = true;
                            }
                            break;
                        }
                        case 56: {
                            MenuScreen profile = (MenuScreen) commandVar.parent;
                            int pack = profile.selectedChoice(347).index;
                            if (pack != MXit.emoticonPack) {
                                MXit.emoticonPack = pack;
                                switchScreen(profile);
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
                            int deviceID = menu.selectedChoice(387).index;
                            if (MXit.connectionType != deviceID) {
                                MXit.connectionType = menu.selectedChoice(387).index;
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
                            if (commandVar.owner.caption().equals(MXit.localized(395))) {
                                MXit.setAlertSound(commandVar.owner.index, commandVar.owner.isChecked());
                                break;
                            }
                            if (commandVar.owner.caption().equals(MXit.localized(42))) {
                                MXit.setAlertVibrate(commandVar.owner.index, commandVar.owner.isChecked());
                            }
                            break;
                        case 85:
                        case 86:
                        case 87:
                        case 88: {
                            MenuScreen menu2 = (MenuScreen) caller;
                            int alertEvent = ((int[]) menu2.owner)[0];
                            int alertState = ((int[]) menu2.owner)[1];
                            ListItem listItem3 = menu2.selectedItem();
                            if (listItem3 != null) {
                                if (listItem3.caption().equals(MXit.localized(308))) {
                                    boolean vibrate = listItem3.isChecked();
                                    MXit.setVibration(alertEvent, alertState, vibrate);
                                    if (vibrate) {
                                        MXit.vibrate(500);
                                    }
                                    break;
                                }
                                int tone = menu2.selectedChoice(307).id;
                                if (tone == 5 && listItem3.label.equals(new StringBuffer().append(MXit.localized(419)).append(" []").toString())) {
                                    int currentTone = MXit.alertTone(alertEvent, alertState);
                                    if (currentTone != 5) {
                                        menu2.setSelected(menu2.find(currentTone));
                                    } else {
                                        menu2.setSelected(menu2.find(1));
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
                    redraw();
                    return;
                }
                case 13:
                    currentUser.setActive(false);
                    if (currentUser.status == -2) {
                        enqueue(currentUser);
                        return;
                    }
                    if (!currentUser.isGroup()) {
                        currentUser.chat().refresh();
                        setPendingFlags(2);
                        return;
                    }
                    return;
                case 15:
                    return;
                case 16:
                    createScreen(2, true);
                    return;
                case 18:
                    Protocol.addContact(currentUser, "");
                    return;
                case 19:
                    showLocalized(120, mainScreen);
                    Protocol.refreshContacts();
                    return;
                case 22: {
                    int network = ((MenuScreen) topScreen).selectedItem().index;
                    Contact.removeNetwork(Contact.networkCode(network));
                    if (Contact.anyRemoved()) {
                        setPendingFlags(4);
                    }
                    MXit.enableNetwork(network, false);
                    MXit.setNetworkAlias(network, "");
                    MXit.setNetworkHost(network, "");
                    MenuScreen.showById(162);
                    Protocol.removeNetwork(MXit.networkLogin(network), Contact.networkCode(network), network);
                    return;
                }
                case 24: {
                    Contact blockUser = (Contact) pendingActions.firstElement();
                    refreshCards();
                    Contact.remove(Contact.findByAddress(blockUser.address));
                    showScreen(mainScreen);
                    Protocol.blockContact(blockUser);
                    return;
                }
                case 25:
                    currentUser.group = ((MenuScreen) topScreen).selectedIndex() == 0 ? "" : ((MenuScreen) topScreen).selectedItem().label;
                    showScreen(mainScreen);
                    Protocol.updateContact(currentUser);
                    return;
                case 26: {
                    String userName = MXit.storedUser();
                    String password = MXit.storedPassword();
                    int screen = 5;
                    if (userName == null || "".equals(userName)) {
                        screen = 0;
                    } else if (password == null || "".equals(password)) {
                        screen = 4;
                    }
                    createScreen(screen, true);
                    return;
                }
                case 27:
                    Protocol.resend((PendingRequest) caller.owner);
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
                    Extras.handle(commandVar);
                    return;
                case 30: {
                    boolean isResponse = true;
                    if (commandVar.data instanceof ReplyHandler) {
                        isResponse = !((ReplyHandler) commandVar.data).handle((Contact) null);
                    } else if (commandVar.data instanceof String) {
                        String str2 = (String) commandVar.data;
                        Protocol.sendChat(currentUser, str2, 1, currentUser.chatContext, currentUser.chatMode);
                        currentChat.append(currentUser, str2, 1);
                        return;
                    } else if (commandVar.data instanceof PendingRequest) {
                        processPacket(commandVar);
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
                    int position = activeWidget.caretPosition();
                    if (position <= 0) {
                        position = activeWidget.length();
                    }
                    if (type == 40) {
                        activeWidget.insert(MXit.upTo(caller.selectedText(), ' '), position);
                    } else if (type == 88) {
                        Smiley button = (Smiley) commandVar.owner.value;
                        activeWidget.insert(button.text, position);
                        if (CustomEmoticon.usage.get(button.text) == null) {
                            CustomEmoticon.usage.put(button.text, new Integer(commandVar.owner.code()));
                        }
                    } else {
                        activeWidget.insert(new StringBuffer().append(":@").append(commandVar.owner.index).toString(), position);
                    }
                    showScreen(activeWidget);
                    return;
                }
                case 44: {
                    Contact cardUser2 = Contact.findByFlag(8192);
                    if (cardUser2 == null) {
                        showErrorById(1026, caller);
                        return;
                    }
                    FileItem cardMessage;
                    if (commandVar.data instanceof FileItem) {
                        cardMessage = ((FileItem) commandVar.data).copy();
                    } else {
                        cardMessage = ((FileItem) commandVar.parent.owner).copy();
                        showScreen(currentUser.chat());
                    }
                    cardMessage.sender = cardMessage.recipient;
                    cardMessage.recipient = cardUser2;
                    if (cardMessage.id == -1L) {
                        dispatch(cardMessage);
                        showScreen(currentChat);
                        return;
                    }
                    prepareRecipients(cardMessage);
                    Protocol.sendFile(cardMessage, cardUser2);
                    return;
                }
                case 45:
                    FileActions.handle(commandVar, 1);
                    return;
                case 48:
                case 90:
                case 127:
                case 134:
                case 135:
                case 179:
                    if (commandVar.data instanceof FileItem) {
                        FileItem fileData3 = (FileItem) commandVar.data;
                        if (type == 179 && MXit.autoAccept) {
                            Protocol.acceptFile(fileData3, 0L);
                        } else {
                            instance.dispatch(fileData3);
                        }
                        showScreen(mainScreen);
                        return;
                    }
                    if (type == 179) {
                        showScreen(caller.parent);
                    }
                    FileActions.open(commandVar);
                    return;
                case 50:
                    FileActions.save(commandVar, true);
                    return;
                case 51: {
                    FileItem fileData4 = (FileItem) commandVar.data;
                    fileData4.description = caller.getStringResource(324);
                    fileData4.recipient = currentUser;
                    dispatch(fileData4);
                    showScreen(currentUser.isGroup() ? (AppScreen) mainScreen : (AppScreen) currentChat);
                    return;
                }
                case 52:
                    createScreen(1, true);
                    return;
                case 54:
                    if (MXit.account.restricted) {
                        showErrorById(1036, caller);
                        return;
                    }
                    if (MXit.hasLocation) {
                        MenuScreen.open(154, commandVar);
                        return;
                    }
                    RegionPicker.open(caller, false);
                    return;
                case 57: {
                    FileItem alertData = (FileItem) commandVar.data;
                    alertData.preview = new char[][]{alertData.recipient.chat().formatLine(110, alertData.fileName, 0, alertData.size(), -1)};
                    Protocol.requestFileChunk(alertData.id, 0, alertData.chunkSize, null, null);
                    return;
                }
                case 58:
                    showScreen(controller);
                    return;
                case 59:
                    showInputForm(caller, 61, null);
                    return;
                case 63:
                    FileActions.handle(commandVar, 2);
                    return;
                case 65: {
                    MenuScreen settings2 = (MenuScreen) caller;
                    ListItem listItem4 = settings2.selectedItem();
                    listItem4.setChecked(!listItem4.isChecked());
                    showScreen(settings2);
                    return;
                }
                case 66: {
                    // The last key code names the menu; the ones before it come in (text id, item id) pairs.
                    if (MXit.nestedMenus) {
                        int itemCount = commandVar.keyCodes.length - 1;
                        dialog = new MenuScreen(chatMenu, 9, 10, commandVar.keyCodes[itemCount]);
                        dialog.setLeftCommand(MenuAction.BACK);
                        dialog.setRightCommand(MenuAction.SELECT);
                        for (int i2 = 0; i2 < itemCount; i2++) {
                            dialog.addItem(commandVar.keyCodes[i2++], (short) commandVar.keyCodes[i2]);
                        }
                        if (dialog.type == 29) {
                            if (Protocol.serverMode != 1) {
                                dialog.removeItem(223);
                            }
                            dialog.itemWithId(224).setChecked(MXit.showOffline);
                        }
                        showScreen(dialog);
                        return;
                    }
                    int itemCount = commandVar.keyCodes.length - 1;
                    chatMenu = new MenuScreen(mainScreen, 9, 1, commandVar.keyCodes[itemCount]);
                    for (int i2 = 0; i2 < itemCount; i2++) {
                        chatMenu.addItem(commandVar.keyCodes[i2++], (short) commandVar.keyCodes[i2]);
                    }
                    if (chatMenu.type == 29) {
                        if (Protocol.serverMode != 1) {
                            chatMenu.removeItem(223);
                        }
                        chatMenu.itemWithId(224).setChecked(MXit.showOffline);
                    }
                    showScreen(chatMenu);
                    return;
                }
                case 67: {
                    FileItem alertData2 = (FileItem) commandVar.data;
                    if (alertData2 != null) {
                        ChatMessage msgObj = ChatMessage.forFile(alertData2);
                        if (msgObj != null) {
                            msgObj.pendingFile = null;
                            ChatMessage.render(msgObj, false, false, false);
                        }
                        alertData2.preview = new char[][]{alertData2.recipient.chat().formatLine(110, alertData2.fileName, 0, alertData2.size(), -1)};
                        Protocol.requestFileChunk(alertData2.id, 0, alertData2.size(), null, null);
                        return;
                    }
                    return;
                }
                case 68: {
                    MenuAction popupCommand = new MenuAction(343, 4, 3, (short) 122);
                    popupCommand.data = commandVar.data;
                    showDialog(topScreen, MXit.localized(1017), popupCommand);
                    return;
                }
                case 69: {
                    FileItem alertData4 = (FileItem) commandVar.data;
                    showMessage(alertData4 == null ? MXit.localized(1111) : alertData4.describe(alertData4.recipient.chat()), caller, false);
                    return;
                }
                case 72:
                    showInputForm(caller, 62, commandVar.data);
                    return;
                case 75:
                    MXit.showDetails(new int[]{((MenuScreen) commandVar.parent).selectedItem().index, -1, 0});
                    return;
                case 81: {
                    MenuScreen skins = (MenuScreen) caller;
                    String old = MXit.getSkinName();
                    MXit.skinName = (String) skins.selectedItem().value;
                    int err = MXit.loadSkin();
                    if (err == 0) {
                        showErrorById(1061, skins);
                    } else {
                        showMessage(new StringBuffer().append(MXit.localized(1060)).append("[err: ").append(err).append("]").toString(), skins, false);
                        MXit.skinName = old;
                    }
                    MXit.saveSettings();
                    return;
                }
                case 82:
                    activeMenu.setReturnScreen(caller);
                    showScreen(activeMenu);
                    return;
                case 83:
                    insertText(commandVar);
                    return;
                case 85: {
                    MenuScreen menu3 = (MenuScreen) caller;
                    if (menu3.selectionCount() == 2) {
                        showError(new StringBuffer().append(menu3.selectedItem().label).append(MXit.localized(1048)).toString(), caller);
                        return;
                    }
                    showPrompt(menu3, MXit.localized(1016), false, false, menu3, new MenuAction(343, 4, 3, (short) 121), 3);
                    return;
                }
                case 86: {
                    MenuScreen menu4 = (MenuScreen) caller;
                    String label = menu4.selectedItem().label;
                    if (menu4.markedCount == 1) {
                        showError(new StringBuffer().append(label).append(MXit.localized(1048)).toString(), caller);
                        return;
                    }
                    if (menu4.markedCount > 1) {
                        showPrompt(menu4, new StringBuffer().append(label).append(MXit.localized(1047)).toString(), false, false, menu4, new MenuAction(343, 4, 3, (short) 118), 3);
                        return;
                    }
                    return;
                }
                case 93:
                    currentChat.append(currentUser, ".list", 1);
                    currentChat.refresh();
                    Protocol.sendChat(currentUser, ".list", 2, null, 0);
                    return;
                case 94:
                case 104: {
                    MenuAction closeChat = new MenuAction(343, 4, 3, (short) 123);
                    if (currentUser.isChatRoom()) {
                        showDialog(mainScreen, new StringBuffer().append(formatString(611, currentUser.nickname)).append(" ").append(currentUser.memberCount() == 0 ? " " : new StringBuffer().append(" (").append(currentUser.memberCount()).append(MXit.localized(234)).toString()).toString(), closeChat);
                        return;
                    }
                    if (currentUser.isGroup()) {
                        showDialog(currentListScreen(), formatString(1008, currentUser.group), closeChat);
                        return;
                    }
                    showDialog(mainScreen, new StringBuffer().append(formatString(1006, currentUser.nickname)).append(currentUser.memberCount() == 0 ? " " : new StringBuffer().append(" (").append(currentUser.memberCount()).append(MXit.localized(234)).toString()).toString(), closeChat);
                    return;
                }
                case 95:
                    saveGroups(currentUser, caller);
                    showScreen(currentUser.chat());
                    return;
                case 96:
                    FileActions.handle(commandVar, 4);
                    return;
                case 99:
                    showDialog(topScreen, MXit.localized(1053), new MenuAction(343, 4, 3, (short) 120));
                    return;
                case 100:
                    if (MXit.account.restricted) {
                        showErrorById(1051, caller);
                        return;
                    }
                    if (!MXit.termsAccepted) {
                        MenuScreen.open(155, commandVar);
                        return;
                    }
                    MXit.startRegistration(null);
                    return;
                case 101:
                    activeWidget.insert(commandVar.owner.label, activeWidget.caretPosition());
                    showScreen(activeWidget);
                    return;
                case 105:
                    ((TextEditor) activeWidget).backspace();
                    return;
                case 106:
                    insertText(commandVar);
                    return;
                case 108:
                    currentChat.colorIndex = commandVar.owner.index;
                    showScreen(activeWidget);
                    return;
                case 110:
                    MXit.chatStyle = commandVar.owner.index;
                    showScreen(mainScreen);
                    MXit.saveSettings();
                    return;
                case 112:
                    showOptions();
                    return;
                case 113:
                    MXit.playSound(commandVar.data);
                    return;
                case 114:
                    Extras.start();
                    return;
                case 115: {
                    Vector batch = (Vector) caller.owner;
                    for (int i12 = 0; i12 < batch.size(); i12++) {
                        PendingRequest updateObj = (PendingRequest) batch.elementAt(i12);
                        if (updateObj.kind == 27) {
                            prepareRecipients((FileItem) updateObj.payload);
                        }
                        Protocol.resend(updateObj);
                    }
                }
                case 116:
                    resetView();
                    showScreen(mainScreen);
                    return;
                case 117:
                    showScreen(caller.parent);
                    MXit.disconnect();
                    Protocol.reconnecting = true;
                    Protocol.connect();
                    return;
                case 118: {
                    MenuScreen emoticons = (MenuScreen) caller.parent;
                    ListItem listItem5 = emoticons.selectedItem();
                    if (listItem5.value instanceof CustomEmoticon) {
                        CustomEmoticon memoticon = (CustomEmoticon) listItem5.value;
                        CustomEmoticon.delete(memoticon);
                        memoticon.release();
                        CustomEmoticon.all.removeElement(CustomEmoticon.lookup(memoticon.code));
                        CustomEmoticon.save();
                    } else {
                        int selected = listItem5.index;
                        int emoticonsIndex = emoticons.selectedChoice(347).index;
                        MXit.deletePack((String) MXit.emoticonPacks.elementAt(selected));
                        MXit.emoticonPacks.removeElementAt(selected);
                        if (emoticonsIndex == selected) {
                            MXit.emoticonPack = -1;
                            switchScreen(emoticons);
                        } else if (emoticonsIndex > selected) {
                            MXit.emoticonPack--;
                        }
                    }
                    MXit.saveSettings();
                    MenuScreen.open(144, commandVar);
                    return;
                }
                case 119:
                    FileActions.save(commandVar, false);
                    return;
                case 120: {
                    if (!currentUser.isGroup()) {
                        currentChat.clearHistory();
                        showScreen(currentChat);
                        return;
                    }
                    Vector members2 = Contact.membersOf(currentUser.nickname);
                    for (int i13 = 0; i13 < members2.size(); i13++) {
                        Contact member = (Contact) members2.elementAt(i13);
                        if (member.hasChat()) {
                            member.chat().clearHistory();
                        }
                    }
                    showScreen(mainScreen);
                    return;
                }
                case 121:
                    CustomEmoticon.clearAll();
                    while (MXit.emoticonPacks.size() > 0) {
                        MXit.deletePack((String) MXit.emoticonPacks.elementAt(0));
                        MXit.emoticonPacks.removeElementAt(0);
                    }
                    if (MXit.emoticonPack != -1) {
                        MXit.emoticonPack = -1;
                        switchScreen((MenuScreen) caller);
                    }
                    MenuScreen.open(type, commandVar);
                    MXit.saveSettings();
                    return;
                case 122: {
                    FileItem postFile = (FileItem) commandVar.data;
                    if (postFile != null) {
                        FileItem.cancel(postFile.id);
                        ChatMessage msgObj2 = ChatMessage.forFile(postFile);
                        if (msgObj2 != null) {
                            msgObj2.pendingFile = null;
                            currentChat.appendNotice(new StringBuffer().append(postFile.fileName).append(MXit.localized(334)).toString(), ChatMessage.render(msgObj2, true, false, false));
                        }
                        Protocol.sendFileStatus(postFile.id, 7, "");
                    }
                    showScreen(currentChat);
                    return;
                }
                case 123: {
                    int itemCount = mainScreen.itemCount;
                    int topIndex = mainScreen.selectedIndex();
                    if (MXit.keepHistory && currentUser.hasChat()) {
                        history.save(currentUser.chat());
                    }
                    if (currentUser.isGroup()) {
                        Protocol.leaveGroup(currentUser, false, Contact.membersOf(currentUser.group));
                    } else {
                        Protocol.removeContact(currentUser);
                        if (currentUser.hasChat()) {
                            currentUser.chat().reset();
                        }
                        Contact.remove(currentUser);
                        if (currentUser.isChatRoom()) {
                            int size = menuStack.size();
                            for (int i15 = 0; i15 < size; i15++) {
                                Contact room = (Contact) menuStack.elementAt(i15);
                                if (currentUser.address.equals(room.address)) {
                                    menuStack.removeElementAt(i15);
                                    break;
                                }
                            }
                        }
                    }
                    mainScreen.select(topIndex + 1 == itemCount ? topIndex - 1 : topIndex);
                    showScreen(mainScreen);
                    return;
                }
                case 124:
                    if (canOpenScreen((Integer) pendingScreen.owner)) {
                        createScreen(((Integer) pendingScreen.owner).intValue(), true);
                        return;
                    }
                    return;
                case 129:
                    RegionPicker.fill((ChoiceGroup) topScreen.findItem(3));
                    RegionPicker.open(commandVar.parent, true);
                    return;
                case 137:
                    frameIndex = 1;
                    state = 1;
                    return;
                case 159:
                    commandVar.data = pendingActions.firstElement();
                    break;
                case 160:
                    if (menuLabels == null) {
                        showLocalized(77, caller);
                        menuLabels = MXit.split(MXit.split(new String((byte[]) fetchChannels(true, false, false, false, false)[1]), ';')[4], ',');
                    }
                    MenuScreen.open(147, commandVar);
                    return;
                case 161:
                    commandVar.data = pendingActions.firstElement();
                    MenuScreen.open(157, commandVar);
                    return;
                case 165:
                case 166: {
                    int network = ((MenuScreen) topScreen).selectedItem().index;
                    Protocol.sendChat(Contact.gatewayContact(network), type == 165 ? "5" : "4", 2, null, 0);
                    Contact.setNetworkOption(network, 10, type == 165 ? 1 : 0);
                    MenuScreen.refreshAll();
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
                    String code2 = dropdown.getString(index);
                    String[] codes = commandVar.priority == 97 ? menuLabels : commandVar.priority == 98 ? labels : choiceCodes;
                    for (int i16 = 0; i16 < codes.length; i16++) {
                        if (MXit.matches(codes[i16].substring(codes[i16].indexOf(124) + 1), code2)) {
                            if (commandVar.priority == 97) {
                                if (!MXit.matches(statusText, code2)) {
                                    statusText = code2;
                                    errorText = "";
                                    subtitle = codes[i16].substring(0, codes[i16].indexOf(124));
                                    showLocalized(77, caller);
                                    Object[] result2 = fetchChannels(false, false, false, true, true);
                                    try {
                                        String[] fields = MXit.split(new String((byte[]) result2[1]), ';');
                                        statusText = fields[6];
                                        subtitle = fields[7];
                                        labels = MXit.split(fields[8], '|');
                                        MXit.regionCode = fields[9];
                                        errorText = fields[10];
                                        MXit.regionNumber = fields[11];
                                        MXit.regionPrefix = fields[12];
                                        choiceCodes = MXit.split(fields[13], '|');
                                        detailText = fields[14];
                                        hasChoices = !labels[0].equals("");
                                        MXit.setPendingCode("");
                                    } catch (Exception ex2) {
                                        showMessageById(1137, dialogScreen, false);
                                        return;
                                    }
                                }
                                if (hasChoices) {
                                    MenuScreen.showById(148);
                                    return;
                                }
                            } else if (commandVar.priority == 98) {
                                if (!MXit.matches(errorText, code2)) {
                                    errorText = code2;
                                    showLocalized(77, commandVar.parent);
                                    Object[] result3 = fetchChannels(false, false, false, false, true);
                                    try {
                                        String[] fields2 = MXit.split(new String((byte[]) result3[1]), ';');
                                        choiceCodes = MXit.split(fields2[13], '|');
                                        detailText = fields2[14];
                                        hasSubChoices = !choiceCodes[0].equals("");
                                    } catch (Exception ex3) {
                                        showMessageById(1137, dialogScreen, false);
                                        return;
                                    }
                                }
                                if (hasSubChoices) {
                                    MenuScreen.showById(149);
                                    return;
                                }
                            } else {
                                detailText = code2;
                            }
                            createScreen(1, true);
                            return;
                        }
                    }
                    return;
                }
                case 180:
                    if (MXit.autoAccept) {
                        FileActions.handle(commandVar, 5);
                        return;
                    }
                    return;
                case 181:
                    MXit.editProfile(MXit.account, null, false);
                    instance.showScreen(topScreen);
                    return;
                case 183: {
                    Contact helpUser = Contact.findByFlag(4096);
                    if (helpUser.hasChat()) {
                        Protocol.sendChat(helpUser, ".help", 2, null, 0);
                    }
                    showScreen(helpUser.chat());
                    return;
                }
                case 184: {
                    String cmdStr = MenuScreen.shortcutPrefix();
                    String arg = "#??????";
                    String temp_words = new StringBuffer().append(cmdStr).append("##").append(arg).append(" - ").append(MXit.localized(303)).append("\n").toString();
                    String temp_words2 = new StringBuffer().append(temp_words).append(cmdStr).append("#1").append(arg).append(" - ").append(MXit.localized(224)).append("\n").toString();
                    String temp_words3 = new StringBuffer().append(temp_words2).append(cmdStr).append("#2").append(arg).append(" - ").append(MXit.localized(364)).append("\n").toString();
                    String temp_words4 = new StringBuffer().append(temp_words3).append(cmdStr).append("#3").append(arg).append(" - ").append(MXit.localized(126)).append("\n").toString();
                    String temp_words5 = new StringBuffer().append(temp_words4).append(cmdStr).append("#4").append(arg).append(" - ").append(MXit.localized(446)).append("\n").toString();
                    String temp_words6 = new StringBuffer().append(temp_words5).append(cmdStr).append("#6").append(arg).append(" - ").append(MXit.localized(131)).append("\n").toString();
                    String temp_words7 = new StringBuffer().append(temp_words6).append(cmdStr).append("#7").append(arg).append(" - ").append(MXit.localized(629)).append("\n").toString();
                    String temp_words8 = new StringBuffer().append(temp_words7).append(cmdStr).append("#8").append(arg).append(" - ").append(MXit.localized(67)).append("\n").toString();
                    String temp_words9 = new StringBuffer().append(temp_words8).append(cmdStr).append("#9").append(arg).append(" - ").append(MXit.localized(21)).append("\n").toString();
                    String temp_words10 = new StringBuffer().append(temp_words9).append(cmdStr).append("#*").append(arg).append(" - ").append(MXit.localized(44)).append("\n").toString();
                    showPrompt(mainScreen, temp_words10, false, false, mainScreen, null, 2);
                    return;
                }
                case 187:
                    MenuScreen.open(type, commandVar);
                    Protocol.sendProfile(currentUser);
                    return;
                case 191:
                    FileActions.handle(commandVar, 6);
                    return;
                case 192:
                    ((MenuScreen) commandVar.parent.parent).selectedItem().setChecked(true);
                    MXit.autoAccept = true;
                    Protocol.sendProfile(MXit.account);
                    MXit.saveProfile();
                    MXit.saveLogin();
                    showScreen(commandVar.parent.parent);
                    return;
                default:
                    topScreen.onEvent(commandVar);
                    return;
            }
            MenuScreen.open(type, commandVar);
        } catch (Throwable th) {
        }
    }

    private void refreshLayout() {
        synchronized (Contact.all) {
            synchronized (ChatMessage.lock()) {
                int depth = this.menuDepth;
                this.menuDepth = 0;
                int unread = chatUnread;
                Vector contacts = Contact.all;
                int count = contacts.size();
                for (int i = 0; i < count; i++) {
                    Contact user = (Contact) contacts.elementAt(i);
                    Vector vector = ChatMessage.recent(700, user);
                    int messageCount = vector.size();
                    if (messageCount > 0) {
                        ChatScreen currentChat = user.chat();
                        int indicator = currentChat.scrollPosition();
                        for (int i2 = messageCount - 1; i2 >= 0; i2--) {
                            ChatMessage msg = (ChatMessage) vector.elementAt(i2);
                            msg.contact = user;
                            char[][] formattedMId = (char[][]) msg.body;
                            int marker = 0;
                            // The first line starting with \u0003 carries the style marker in its second char.
                            int line = 0;
                            while (line < formattedMId.length) {
                                if (formattedMId[line][0] != '\u0003') {
                                    line++;
                                    continue;
                                }
                                if (formattedMId[line][1] == '\u0003') {
                                    marker = 1;
                                } else if (formattedMId[line][1] == '\u0004') {
                                    marker = 2;
                                } else if (formattedMId[line][1] == '\u0005') {
                                    marker = 4;
                                }
                                break;
                            }
                            Vector compoundMsgIds = msg.partsFor(currentChat);
                            ChatMessage.render(msg, false, false, false);
                            currentChat.addMessage(msg, compoundMsgIds, marker, -1);
                        }
                        currentChat.setScrollPosition(indicator);
                        if (indicator == 0) {
                            currentChat.reset();
                        }
                    }
                }
                this.menuDepth = depth;
                chatUnread = unread;
            }
        }
    }

    // Looks up a localized string and fills in its $N placeholder.
    public static String formatString(int i, String str) {
        return MXit.replace(MXit.localized(i), "$N", str);
    }

    private int baseGameAction(int keyCode) {
        return super.getGameAction(keyCode);
    }
}
