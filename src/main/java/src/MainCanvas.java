import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MainCanvas extends Canvas implements ImageListener, Runnable, ItemCommandListener, ItemStateListener
{
    public static boolean initialized = false;

    public static MainCanvas instance;

    public boolean running;

    public static long startTime;

    // captcha image data received from the server
    private byte[] buffer;

    public String[] menuLabels;

    private String statusText = "";
    private String subtitle = "";
    private String city;
    private String locality;
    private String statusText2 = "";
    private String infoText = "";
    private String pendingText;

    public String[] labels;
    public String[] choiceCodes;
    private boolean hasChoices;
    private boolean active2;

    private String baseUrl;
    // session id returned by the registration server
    private String currentText;

    public static long lastUpdate;

    private Vector commandList = new Vector();

    private Vector queue = new Vector();

    Image splashImage;

    public int mode;

    public UiScreen loginScreen;

    public ListScreen controller;

    private static ListScreen mainScreen;

    public static ListScreen profileScreen;

    public static ListScreen[] screens;

    private PopupScreen dialogScreen;

    public Profile profile;

    public boolean fullScreen;

    public static int displayMode;

    public final void itemStateChanged(Item item) {
        UiScreen activeScreen = topScreen();
        int type = activeScreen.type;
        if (item instanceof Gauge) {
            if (activeScreen.type == 46) {
                ListScreen.updateGauge(activeScreen);
                return;
            }
            Item title = activeScreen.getMainItem();
            String label2 = title instanceof Gauge ? ((Gauge) title).getLabel() : ((StringItem) title).getLabel();
            if (label2 == null) {
                label2 = " [";
            }
            int label = label2.indexOf(" [");
            int val = ((Gauge) item).getValue();
            activeScreen.setMainLabel(label2.substring(0, label + 2) + (activeScreen.type == 66 ? "" + (val * 10) : "" + val) + "]");
        } else if (item instanceof TextField) {
            if (type == 97 || type == 98 || type == 99) {
                ListScreen.showChoiceForm(activeScreen);
            } else if (type == 5 && ((Integer) activeScreen.owner).intValue() != 2) {
                statusText2 = activeScreen.getStringResource(241);
                infoText = type == 5 ? activeScreen.getStringResource(243) : activeScreen.getStringResource(242);
                final Form form = (Form) activeScreen.displayable;
                pendingText = ((TextField) form.get(form.size() - 1)).getString();
            } else if (type == 15) {
                String fullMobile = ((TextField) item).getString();
                int len1 = fullMobile.length();

                if (len1 > 0 && ((Integer) activeScreen.owner).intValue() == 1 && item.getLabel().equals(MXit.getString(258))) {
                    final Form form2 = (Form) activeScreen.displayable;
                    TextField textBox = (TextField) form2.get(1);
                    String number = textBox.getString();
                    if (number.equals(fullMobile.substring(0, len1 - 1))) {
                        textBox.setString(fullMobile);
                    }
                }
            }
        } else if (item instanceof ChoiceGroup) {
            final ChoiceGroup settingsChoice = (ChoiceGroup) item;
            if (type == 97 || type == 98 || type == 99) {
                final int selectedIndex = settingsChoice.getSelectedIndex();
                int mid = type == 97 ? 620 : (type == 98 ? 621 : 622);
                activeScreen.setValue(MXit.getString(mid), selectedIndex <= 0 ? "" : settingsChoice.getString(selectedIndex));
                ListScreen.showChoiceForm(activeScreen);
            } else if (type == 100) {
                final Form form3 = (Form) activeScreen.displayable;
                TextField theme = (TextField) form3.get(0);
                theme.setString(settingsChoice.getString(settingsChoice.getSelectedIndex()));
            } else if (type == 15 && settingsChoice.getLabel().equals(MXit.getString(97))) {
                int myIndex = settingsChoice.getSelectedIndex() == 0 ? 1 : 0;
                final Form form4 = (Form) activeScreen.displayable;
                TextField field = (TextField) form4.get(1);
                field.setString(null);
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
        this.loginScreen = new UiScreen(new Form(formType == 1 ? null : MXit.getString(formType == 0 ? 238 : formType == 4 ? 92 : 91)),
                formType == 2 ? profileScreen : dialogScreen, this, 5, 5);
        if (formType == 2 && MXit.profile.fullName.equals("")) {
            this.loginScreen.appendText(MXit.getString(77) + "..");
        } else {
            if ((!MXit.isActivated() || MXit.isReactivating()) && !ensureSession()) {
                return null;
            }
            TextField passwordField = new TextField(formType == 1 ? MXit.getString(243) : MXit.getString(242),
                    statusText2.equals("") ? (MXit.savePassword ? MXit.getPassword() : "") : infoText, 10,
                    TextField.PASSWORD | MXit.passwordFlags);
            String mobile = MXit.hasMobileNumber()
                    ? (!statusText2.equals("") && formType != 2 ? statusText2 : MXit.getMobile())
                    : MXit.getProperty("m", "");
            String mobileLabel = MXit.getString(241);
            Item mobileItem = formType == 1 && !MXit.hasFixedMobile() || formType == 0
                    ? new TextField(mobileLabel, mobile, 16, TextField.PHONENUMBER)
                    : new StringItem(mobileLabel, mobile);
            this.loginScreen.owner = new Integer(formType);
            this.loginScreen.addCommand(formType == 2 ? MenuCommand.backCommand
                    : formType == 1 ? new MenuCommand(26, (short) 4) : MenuCommand.nextCommand);
            if (!MXit.isActivated() || MXit.isReactivating()) {
                UiScreen form = this.loginScreen;
                if (!"".equals(statusText)) {
                    StringItem info = new StringItem(MXit.getString(623), statusText);
                    info.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    form.addItem(info);
                }
                if (!"".equals(city)) {
                    StringItem info = new StringItem(MXit.getString(625), city);
                    info.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    form.addItem(info);
                }
                if (!"".equals(locality)) {
                    StringItem info = new StringItem(MXit.getString(632), locality);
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
                this.loginScreen.addItem(mobileItem);
                if (formType == 1 || formType == 2 || formType == 4) {
                    this.loginScreen.addItem(passwordField);
                }
            }
            if (formType == 2) {
                ChoiceGroup hideChoice = new ChoiceGroup(MXit.getString(246), ChoiceGroup.EXCLUSIVE,
                        new String[]{MXit.getString(343), MXit.getString(344)}, null);
                hideChoice.setSelectedIndex(MXit.profile.hideNumber ? 0 : 1, true);
                this.loginScreen.addItem(hideChoice);
                this.loginScreen.parent = profileScreen;
            } else {
                if (!MXit.isActivated() || MXit.isReactivating()) {
                    // captcha image and its answer field
                    this.loginScreen.appendText(MXit.getString(57));
                    this.loginScreen.addItem(new ImageItem(null, MXit.createImage(buffer), Item.LAYOUT_NEWLINE_AFTER, null));
                    this.loginScreen.addItem(new TextField(null, pendingText, 6, TextField.NUMERIC));
                }
                if (MXit.hasFixedMobile()) {
                    StringItem link = new StringItem(null, MXit.getString(386), Item.HYPERLINK);
                    link.addCommand(MenuCommand.infoCommand);
                    link.setItemCommandListener(this);
                    this.loginScreen.addItem(link);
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
                this.loginScreen.addItem(new TextField(MXit.getString(272), MXit.truncate(MXit.profile.fullName, 32), 32, TextField.ANY));
                if (formType == 2) {
                    this.loginScreen.addItem(new TextField(MXit.getString(96), MXit.truncate(MXit.profile.title, 6), 6, TextField.ANY));
                    this.loginScreen.addItem(new TextField(MXit.getString(94), MXit.truncate(MXit.profile.firstName, 32), 32, TextField.ANY));
                    this.loginScreen.addItem(new TextField(MXit.getString(95), MXit.truncate(MXit.profile.lastName, 32), 32, TextField.ANY));
                    this.loginScreen.addItem(new TextField(MXit.getString(93), MXit.truncate(MXit.profile.email, 50), 50, TextField.EMAILADDR));
                }
                this.loginScreen.addItem(genderChoice);
                this.loginScreen.addItem(new TextField(MXit.getString(247),
                        !"".equals(MXit.profile.birthDate) ? MXit.profile.birthDate.substring(0, 4) : "", 5, TextField.NUMERIC));
            }
        }
        if (show) {
            showScreen(this.loginScreen);
        }
        return this.loginScreen;
    }

    private final void login(MenuCommand command) {
        int type = ((Integer) command.screen.owner).intValue();
        int pinLen = type == 4 ? 7 : 4;
        UiScreen form = command.screen;
        String msisdn = stripPlus(form.getValue(MXit.getString(241)));
        String pin = form.getStringResource(type == 1 ? 243 : 242);
        String fullname = form.getStringResource(272);
        String email = form.getStringResource(93);
        String firstName = form.getStringResource(94);
        String surName = form.getStringResource(95);
        String title = form.getStringResource(96);
        boolean hidenumber = form.getStringResource(246).equals(MXit.getString(343));
        String dob = form.getStringResource(247);
        String genderText = form.getStringResource(249);
        int gender = genderText.equals(MXit.getString(252)) ? 0 : genderText.equals(MXit.getString(251)) ? 1 : 2;
        String error = null;
        boolean checkMobile = type != 5;
        boolean checkPin = type != 0 && type != 5;

        if (checkMobile && (msisdn == null || !MXit.isNumeric(msisdn)) && !MXit.hasFixedMobile()) {
            if ("".equals(MXit.getDialPrefix())) {
                error = MXit.getString(1065);
            } else {
                error = MXit.replace(formatString(1023, "" + (MXit.getDialPrefix().length() + 5)), "$N",
                        MXit.getDialPrefix() + "123456789");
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
            int offset2 = 0;
            StringBuffer regstring = new StringBuffer();

            if (type == 2) {
                if (!fullname.equals(MXit.profile.fullName)) {
                    appendField(regstring, fullname, 5);
                }
                if (gender != MXit.profile.gender) {
                    appendField(regstring, "" + gender, 3);
                }
                if (!dob.equals(MXit.profile.birthDate.substring(0, 4))) {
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
                        offset2++;
                    }
                }
                if (offset2 != 0) {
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
            if (type == 4 || type == 1) {
                MXit.setMobile(msisdn);
            }
            boolean samePin = pin.equals(MXit.getPassword());
            if (type != 5 && type != 0) {
                MXit.setPassword(pin);
            }
            if (type == 5 || type == 2) {
                if (profileScreen != null && !"".equals(fullname)) {
                    profileScreen.setName(fullname);
                    updateScreens(1);
                }
                MXit.profile.fullName = fullname;
                MXit.profile.birthDate = dob + "-01-01";
                MXit.profile.gender = gender;
            }
            MXit.saveSettings();
            if (type == 2) {
                showScreen((UiScreen) profileScreen);
                if (offset2 != 0 || samePin) {
                    DeviceInfo.sendProfileUpdate(offset2 / 3, regstring.toString());
                    return;
                }
            } else {
                if (type == 4) {
                    createLoginForm(5, true);
                    return;
                }
                if (type == 5) {
                    PopupScreen popup = new PopupScreen(command.screen, 201, 9, 6);
                    popup.setTextId(1001);
                    popup.addCommand(MenuCommand.backCommand);
                    showScreen((UiScreen) popup);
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
        showError(error, null);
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
                             (getLa ? "" : "&m=" + MXit.getMobile() + "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : subtitle)) +
                             (getCi ? "&reg=" + MXit.encode(city, 0) : "") + "&getci=" + getCi, true);
    }

    private boolean handleAction(int activation) {
        int appid = 0;
        Object[] res = null;

        if (activation == 3) {
            showLocalized(107, dialogScreen);
            res = DeviceInfo.request(MXit.getProperty("r", "") + "?type=getset" +
                    "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=" + "X" +
                    "&m=" + MXit.getMobile() + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel(), true);
        } else {
            final UiScreen s = topScreen();
            String country = s.getStringResource(623);
            String mobile = stripPlus(s.getValue(MXit.getString(241)));
            final Form form = (Form) s.displayable;
            String spin = ((TextField) form.get(form.size() - 1)).getString();

            if (country == null || country.equals("")) {
                appid = 1065;
            } else if (mobile == null) {
                showMessage(formatString(1023, MXit.dialCode + "123456789"), s, false);
                return false;
            } else {
                if (mobile.length() < 5 || spin.length() < 5) {
                    appid = 1058;
                }
            }

            if (appid == 0) {
                showLocalized(59, s);
                res = DeviceInfo.request(baseUrl + "?type=getpid" +
                                 "&ver=" + MXit.getVersion() + "&loc=" + MXit.getLocale() + "&cat=" + "X" +
                                 "&p=" + MXit.getPlatform() +
                                 "&cc=" + (MXit.hasCountryCode() ? MXit.getCountryCode() : subtitle) +
                                 "&reg=" + MXit.encode(city, 0) +
                                 "&lo=" + mobile +
                                 "&chr=" + spin + "&ci=" + MXit.encode(locality, 0) + "&pa=" + activation +
                                 "&sid=" + currentText + "&cid=" + MXit.getClientId() + "&cm=" + MXit.getClientModel(), true);
            }
        }

        if (appid == 0) {
            appid = 1137;

            try {
                String result = new String((byte[]) res[1]);
                final String[] append = MXit.split(result, ';');
                int type = Integer.parseInt(append[0]);

                if (type == 1) {
                    buffer = MXit.decodeBytes(append[1]);
                    pendingText = "";
                    appid = 1056;

                } else if (type == 2) {
                    currentText = append[1];
                    buffer = MXit.decodeBytes(append[2]);
                    appid = 1057;

                } else if (type == 3 || type == 4 || type == 5 || type == 9) {
                    appid = 1140;

                } else if (type == 6 || type == 7) {
                    currentText = append[1];
                    buffer = MXit.decodeBytes(append[2]);
                    pendingText = "";
                    MXit.setPassword("");
                    MXit.saveSettings();
                    String msg = type == 7 ? MXit.getString(1063) : formatString(626, MXit.dialCode);
                    showMessage(msg, createLoginForm(activation, false), false);
                    return false;
                } else if (type == 8) {
                    return false;
                } else {
                    appid = 0;
                    menuLabels = null;
                    labels = null;
                    baseUrl = null;
                    buffer = null;

                    MXit.userId = append[1];
                    MXit.loginName = append[2];
                    MXit.serverUrl = append[3];
                    MXit.dialCode = append[4];
                    MXit.regionCode = append[5];
                    MXit.languageCode = append[6];
                    MXit.displayName = append[7];
                    MXit.socketAddress = append[8];
                    MXit.httpAddress = append[11];
                    if (append.length > 13) {
                        MXit.autoLogin = !append[13].equals("true");
                    }

                    if (activation != 3) {
                        MXit.setMobile(append[10]);
                        MXit.setOption(0, !append[10].equals(""));
                        dialogScreen.setDefaultCommand(activation == 1 ? MenuCommand.undoCommand : MenuCommand.sliceCommand);
                    }

                    MXit.saveSettings();
                }
            } catch (Exception parse) {
                // NumberFormatException / ArrayIndexOutOfBounds / ClassCast
            }
        }

        if (activation == 0) {
            activation = 4;
        }

        showMessageById(appid, appid == 1063 ? dialogScreen : createLoginForm(activation, false), appid == 1137);

        return appid == 0 ? true : false;
    }

    private boolean ensureSession() {
        if (buffer == null) {
            showLocalized(77, dialogScreen);
            if (!MXit.isActivated()) {
                MXit.setMobile(MXit.getProperty("m", ""));
            }

            Object[] data = fetchChannels(false, false, true, true, true);
            try {
                String result = new String((byte[]) data[1]);
                final String[] append = MXit.split(result, ';');

                baseUrl = append[1];
                currentText = append[2];
                buffer = MXit.decodeBytes(append[3]);
                menuLabels = "".equals(append[4]) ? null : MXit.split(append[4], ',');
                statusText = append[6];
                subtitle = append[7];
                labels = MXit.split(append[8], '|');
                MXit.dialCode = append[9];
                city = append[10];
                MXit.regionCode = append[11];
                MXit.languageCode = append[12];
                choiceCodes = MXit.split(append[13], '|');
                locality = append[14];
                hasChoices = !"".equals(labels[0]);
                active2 = !"".equals(choiceCodes[0]);
            } catch (Exception parse1) {
                // NumberFormatException / ArrayIndexOutOfBounds / ClassCast
                buffer = null;
                showMessageById(1137, dialogScreen, false);
            }
        }

        if (buffer == null) {
            return false;
        }

        return true;
    }

}
