/*
 * Holds the MIDlet and the shared static state that the other classes read and write directly:
 * device switches, persisted settings, session queues, alert cells and sound players. startApp
 * probes the device on the first start only, then creates the main canvas. loadSettings and
 * saveSettings move the settings through three records of the store "cfg", and each record must be
 * read in exactly the order it is written. A worker thread started by startWorker drains the
 * transfer, outbox and inbox queues. The rest are stateless helpers for text, numbers, Base64,
 * CRC-32, dates, pixels and record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet, and the settings, texts, record stores, sounds and small helpers every other class
 * reads through static members.
 *
 * Settings live in the record store "cfg": record 1 holds the general settings (saveSettings),
 * record 2 the login data (saveLogin), record 3 the own profile (saveProfile). Each record starts
 * with a format byte, then DataOutput fields in the order written below. A custom alert tone is
 * kept in the store "tone" + cell, record 1.
 */
public class MXit extends MIDlet implements CommandListener, Runnable {

    /**
     * Set by the constructor. Until then getProperty can only see system properties, and
     * startWorker would fail, because both go through this reference.
     */
    private static MXit instance;

    /**
     * The store that holds the settings records 1 to 3. isWithinQuota also measures its free
     * space.
     */
    private static final String STORE = "cfg";
    /**
     * Prefix of the per-cell custom tone stores, which are named "tone" plus the cell index 0..11.
     */
    private static final String TONE_STORE = "tone";
    /**
     * Written as the first byte of every settings record. loadSettings reads that byte and
     * discards it without checking it.
     */
    private static final int FORMAT = 1;

    // ---- session and start-up state ----
    public static boolean connected;
    public static boolean loggedIn;
    public static boolean exitPending;
    public static boolean flushNeeded;
    public static int connectAttempts;
    public static int loginAttempts;
    public static int pendingAction;
    public static int loginType;
    public static boolean connectionChanged;
    public static boolean syncRunning;
    public static boolean transferRunning;
    /**
     * Set by resetScreens and cleared by run before the canvas reloads its theme on the worker
     * thread.
     */
    private static boolean screensPending;
    /**
     * FileData items, each sent to its own recipient by the worker. Items are taken out only
     * through next, under the vector's lock, so other threads may add to it while it drains.
     */
    public static Vector transferQueue = new Vector();
    /**
     * Message items that the worker applies to the contact each one carries. resetSession empties
     * it together with the other two queues.
     */
    public static Vector inbox = new Vector();
    /**
     * Packet items that the worker passes to DeviceInfo.resend before it touches the inbox.
     */
    public static Vector outbox = new Vector();

    // ---- settings (record 1) ----
    public static boolean autoAccept;
    /**
     * Saved with writeText, so a null value survives a save and load as null rather than failing
     * writeUTF.
     */
    public static String awayMessage = "";
    public static boolean cameraEnabled = true;
    public static int textColor = -1;
    public static int emoticonPack = -1;
    /**
     * Every element must be a String: writeList casts each one, and a ClassCastException there
     * stops record 1 from being written.
     */
    public static Vector emoticonPacks = new Vector();
    public static boolean emoticonsEnabled = true;
    public static String encodingPref = "";
    public static String sizePref = "";
    /**
     * Not part of any record, so it starts again at 0 on every run. recordingCounter is saved.
     */
    public static int fileCounter;
    public static int recordingCounter;
    /**
     * Saved in record 1 as a plain int, so it keeps whatever Font size constant was stored.
     */
    public static int fontSize = Font.SIZE_MEDIUM;
    public static boolean hideOffline;
    public static int idleTimeout = -1;
    /**
     * Not saved, unlike idleTimeout, so it goes back to 1 on each start.
     */
    public static int timeoutMode = 1;
    public static int inputMode;
    public static boolean keepHistory;
    public static String lastInput = "";
    /**
     * destroyApp sets this just before its final save, so the stored value tells the next start
     * whether the last run ended through destroyApp.
     */
    public static boolean lastSessionOk;
    public static int mood;
    /**
     * Not saved; chosenPresence is the value kept in record 1.
     */
    public static int presence;
    public static int chosenPresence = 1;
    public static boolean popupsEnabled = true;
    public static Vector resourceList = new Vector();
    public static int rowMode = 1;
    public static boolean showAvatars = true;
    public static boolean showClock;
    public static boolean showStatus = true;
    public static boolean silentMode;
    /**
     * toggleSilent copies volume here when silence begins. volume itself keeps its value, so
     * leaving silence restores it.
     */
    public static int silentVolume = 100;
    /**
     * Percent 0..100, passed both to Manager.playTone and to VolumeControl.setLevel, which use
     * that same range.
     */
    public static int volume = 100;
    public static String languageName = "";
    public static String statusPresets = "";
    /**
     * startRegistration moves on to the sign-up forms only while this is set.
     */
    public static boolean termsAccepted;
    public static boolean threeSoftkeys;
    public static boolean vibrateEnabled = true;
    public static boolean customTextEditorActive;
    public static Vector accounts = new Vector();
    /**
     * Maps a String key to a Byte. saveSettings walks it under its own lock, loadSettings replaces
     * it with a fresh table, and resetSession clears it.
     */
    public static Hashtable iconIds = new Hashtable();
    // alert cells, index (event << 2) + state
    private static int[] cellTones = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Twelve cells, because events 0..2 and states 0..3 give indices up to (2 << 2) + 3 = 11. All
     * vibration cells start off.
     */
    private static boolean[] cellVibrate = new boolean[12];
    /**
     * Starts as "" rather than null, because saveSettings writes the names with writeUTF, which
     * cannot take null.
     */
    private static String[] cellNames = {"", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * One entry per event 0..2. These flags are kept apart from the twelve per-cell tone and
     * vibration settings.
     */
    private static boolean[] groupSoundOn = {true, true, true};
    private static boolean[] groupVibrateOn = {true, true, true};

    // ---- login data (record 2) ----
    public static boolean autoLogin;
    // on by default: the server turns autoLogin on at registration, and auto-login (boot) needs
    // the PIN kept, as the connection settings keep it whenever autoLogin is on
    public static boolean savePassword = true;
    /**
     * Saved in record 2 along with loginType.
     */
    public static int connectionType;
    public static String userId = "";
    public static String loginName = "";
    /**
     * Not saved, and neither are the user* fields below it; they last only for this run.
     */
    public static String serverUrl = "";
    public static String dialCode = "";
    public static String regionCode = "";
    public static String languageCode = "";
    public static String displayName = "";
    public static String socketAddress = "";
    public static String httpAddress = "";
    public static String userPassword = "";
    public static String userNickname = "";
    public static String userCountry = "";
    public static String userLanguage = "";
    public static String userBirthDate = "";
    public static String userGender = "";
    public static String userLocation = "";
    /**
     * Never null: setMobile maps null to "", and saveLogin writes it with writeUTF.
     */
    private static String mobile = "";
    /**
     * Written to record 2 only while savePassword is set; otherwise "" is stored, and the next
     * loadSettings reads back an empty PIN.
     */
    private static String password = "";
    private static String countryCode = "";
    // bit 0: the server gave the mobile number; bit 1: an activation is being redone
    private static int options;
    // IM networks 0..8
    private static int networks;
    /**
     * One entry per IM network index 0..8. An empty login or password is stored as null, and
     * writeText keeps that null through a save.
     */
    private static String[] networkUsers = new String[9];
    private static String[] networkPasswords = new String[9];

    // ---- own profile (record 3) ----
    public static Profile profile = new Profile();
    /**
     * Passed to DeviceInfo.sendProfile by way of editProfile; record 3 stores only the fields of
     * profile.
     */
    public static Contact account = new Contact();
    public static Contact ownContact;

    // ---- device and feature switches, set once ----
    public static boolean alphaSupported;
    public static boolean noAlpha;
    public static boolean isNonTouch;
    public static boolean touchMode;
    public static boolean touchEnabled;
    public static boolean pointerEnabled;
    public static boolean hasQwerty;
    public static boolean canRenameFiles;
    public static boolean largeScreen;
    public static boolean fullScreen;
    public static boolean fullColor;
    public static boolean drawSoftkeys;
    public static boolean customTextEditor = true;
    public static boolean hasCamera;
    public static boolean canCapture;
    public static boolean hasLocation;
    public static boolean voiceRecordingEnabled;
    public static boolean canSendSms = true;
    public static boolean cameraAllowed = true;
    public static boolean cameraLock;
    // the avatar command (useAsAvatarCommand) on a portrait snapshot and on pictures in the avatar browser
    public static boolean allowFilter = true;
    public static boolean allowLegacy;
    public static boolean legacyMode;
    public static boolean backgroundSync = true;
    public static boolean backlightSupported = true;
    public static boolean cardMode = true;
    public static boolean cardDeckEnabled = true;
    public static boolean useCardStack = true;
    public static boolean chatRoomsEnabled = true;
    public static boolean chatShortcutEnabled = true;
    public static boolean compactSoftkeys;
    public static boolean extendedFeatures = true;
    public static boolean extrasEnabled;
    public static boolean multiAccountEnabled;
    public static boolean flagToggleAllowed = true;
    public static boolean fontSelectable = true;
    public static boolean friendlyFolderNames = true;
    public static boolean hashKeyPhone;
    public static boolean hashKeyPhoneAlt;
    // no platform layout: '*' opens the editor's symbol picker, '#' changes its input mode
    public static boolean starKeyPhone;
    public static boolean hideCommands;
    public static boolean inputLocked;
    public static boolean inputShortcutEnabled = true;
    public static boolean invertDown;
    public static boolean keyReleaseSeen;
    public static boolean mediaEnabled = true;
    public static boolean middleCommandEnabled;
    public static boolean nestedMenus;
    public static int passwordFlags;
    public static boolean playEnabled;
    public static boolean proMode;
    public static boolean rightToLeft;
    public static boolean searchEnabled = true;
    public static int securityLevel;
    public static boolean separateGaugeLabels;
    public static boolean settingsEnabled = true;
    public static boolean sharingEnabled = true;
    public static boolean shortcutsEnabled = true;
    public static boolean showOwnPresence = true;
    public static boolean skipSmallest;
    public static boolean soundEnabled = true;
    public static boolean specialMode;
    public static boolean strictAutoLogin;
    public static boolean transferEnabled = true;
    /**
     * resetCounters sets this and trafficCount back to 0; neither is saved.
     */
    public static int keepAliveCount;
    public static int keepAliveSetting;
    public static int trafficCount;
    /**
     * refreshFolder copies currentFolder here so the next browse starts from the folder last
     * shown.
     */
    public static String initialBrowsePath;
    public static String currentFolder;

    // ---- sound ----
    // tones 1..4 of the alert settings, as notes for Manager.playTone
    public static Object[] sounds = {new Integer(72), new Integer(76), new Integer(79), new Integer(84)};
    /**
     * Set by playFile. setVolume(int) adjusts it along with the custom tone player.
     */
    public static Player currentPlayer;
    /**
     * Only the custom alert tone uses this player. playCustomTone closes the old one before
     * starting another, and tick closes it once it has stopped.
     */
    private static Player tonePlayer;

    // ---- string table ----
    private static Hashtable strings;

    /**
     * Built on the first checksum call and reused after that. Building it twice from two threads
     * gives equal tables, so publishing either one is harmless.
     */
    private static int[] crcTable;
    /**
     * The standard Base64 alphabet: a character's index is its 6-bit value, which encodeData and
     * decodeBytes both rely on.
     */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Keeps the single MIDlet object reachable from static code: getAppProperty, the command
     * listener and the worker all go through instance.
     */
    public MXit() {
        instance = this;
    }

    public static MXit getInstance() {
        return instance;
    }

    public static CommandListener getCommandListener() {
        return instance;
    }

    protected void startApp() {
        // MainCanvas.display is still null only on the first start. When the MIDlet resumes, the
        // probe is skipped and only a canvas is created.
        if (MainCanvas.display == null) {
            // The device switches are read by MenuCommand.initCommands, the ListScreen class
            // initialiser and the first line of MainCanvas.run, all before loadSettings.
            Canvas probe = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
            touchMode = probe.hasPointerEvents();
            touchEnabled = touchMode;
            pointerEnabled = touchMode;
            isNonTouch = !touchMode;
            // The shorter side decides, so a 240 x 320 screen gives 240 and is not large, while a
            // 360 x 640 screen gives 360 and is.
            largeScreen = Math.min(probe.getWidth(), probe.getHeight()) >= 320;
            // The default "PhoneKeypad" makes a device without this property count as keypad-only,
            // so hasQwerty stays false.
            String keyboard = getProperty("com.nokia.keyboard.type", "PhoneKeypad");
            hasQwerty = !"PhoneKeypad".equals(keyboard) && !"None".equals(keyboard);
            // The presence of the FileConnection API version property is taken as file access
            // being available; its value is not examined.
            canRenameFiles = getProperty("microedition.io.file.FileConnection.version", null) != null;
            // #8 opens the file browser where there are files to browse
            extrasEnabled = canRenameFiles;
            hasLocation = getProperty("microedition.location.version", null) != null;
            // Defaults to "true", so only a device that explicitly reports "false" loses the
            // camera.
            hasCamera = !"false".equals(getProperty("supports.video.capture", "true"));
            canCapture = hasCamera;
            // The recorder's entry, voiceNoteCommand, exists only on QWERTY phones (MenuCommand.initCommands).
            voiceRecordingEnabled = hasQwerty && !"false".equals(getProperty("supports.audio.capture", "true"));
            // More than 4096 colours, that is, more than 12 bits per pixel, counts as full colour.
            fullColor = Display.getDisplay(this).numColors() > 4096;
            fullScreen = true;
            drawSoftkeys = true;
            // Both calls come after every switch above has been set, since the menu commands and
            // the canvas read them while they are built.
            MenuCommand.initCommands();
            MainCanvas.createInstance();
            noAlpha = !alphaSupported;
        } else {
            MainCanvas.createInstance();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The state is set before the save, so code that checks MainCanvas.state while the
        // settings are written sees the exiting value 5.
        MainCanvas.state = 5;
        lastSessionOk = true;
        saveSettings();
    }

    /**
     * Only MenuCommand instances go on, to whatever screen is on top at that moment; any other
     * Command is ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (c instanceof MenuCommand) {
            MainCanvas.topScreen().handleCommand((MenuCommand) c);
        }
    }

    /**
     * Application property (the JAD), then system property, else dflt (which may be null).
     */
    public static String getProperty(String key, String dflt) {
        String value = null;
        // Before the constructor has run there is no MIDlet to ask, so only system properties are
        // consulted.
        if (instance != null) {
            value = instance.getAppProperty(key);
        }
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? dflt : value;
    }

    // ------------------------------------------------------------------------------------------
    // Worker

    /**
     * Starts one worker thread. It does the first-start work while MainCanvas.state is 2, sends
     * the queued transfers while transferRunning is set, and drains outbox and inbox while
     * syncRunning is set. Each flag is cleared when its queue is empty.
     */
    public static void startWorker() {
        // Every call starts a new thread. Two workers can run at once, but next removes each item
        // under the queue's lock, so an item is handled by only one of them.
        new Thread(instance).start();
    }

    /**
     * The steps run in a fixed order on a single thread: the first-start record, then screen
     * layout, then file transfers, then outbox resends before inbox updates.
     */
    public void run() {
        try {
            if (MainCanvas.state == 2) {
                // Stores the current version and platform in record 1 of store "p", then marks the
                // first-start work done with state 1.
                writeRecord("p", getPlatformId().getBytes());
                MainCanvas.state = 1;
            }
            if (screensPending) {
                // Cleared before the reload, so a resize that comes in during reloadTheme sets it
                // again for the next worker.
                screensPending = false;
                MainCanvas.instance.reloadTheme();
            }
            if (transferRunning) {
                FileData transfer;
                // Stops as soon as next finds the queue empty. Items added after that wait for the
                // next worker that sees transferRunning set.
                while ((transfer = (FileData) next(transferQueue)) != null) {
                    DeviceInfo.sendFile(transfer, transfer.recipient);
                }
                transferRunning = false;
            }
            if (syncRunning) {
                Object item;
                while ((item = next(outbox)) != null) {
                    DeviceInfo.resend((Packet) item);
                }
                while ((item = next(inbox)) != null) {
                    Message message = (Message) item;
                    message.contact.applyUpdate(message);
                }
                syncRunning = false;
            }
        } catch (Throwable t) {
            transferRunning = false;
            syncRunning = false;
        }
    }

    /**
     * Takes the head under the vector's lock, so a concurrent add or clear cannot make the read
     * and the removal disagree. null signals an empty queue.
     */
    private static Object next(Vector queue) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                return null;
            }
            Object item = queue.elementAt(0);
            queue.removeElementAt(0);
            return item;
        }
    }

    /**
     * Housekeeping about once a second: a finished alert tone gives its player back.
     */
    public static void tick() {
        // Works on a local copy so a player swapped in meanwhile by playCustomTone is not closed
        // here. The field is cleared only if it still holds the closed player.
        Player player = tonePlayer;
        if (player != null && player.getState() != Player.STARTED) {
            player.close();
            if (tonePlayer == player) {
                tonePlayer = null;
            }
        }
    }

    /**
     * An interruption just ends the sleep early; the interrupt is dropped.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Lays the screens out again for a new canvas size, on the worker thread, so the loading page
     * shown by paint stays up meanwhile.
     */
    public static void resetScreens() {
        screensPending = true;
        startWorker();
    }

    public static void resetSession() {
        iconIds.clear();
        transferQueue.removeAllElements();
        inbox.removeAllElements();
        outbox.removeAllElements();
    }

    public static void resetCounters() {
        keepAliveCount = 0;
        trafficCount = 0;
    }

    /**
     * Leaves the chat session; the run loop starts a new one while DeviceInfo.active is set.
     */
    public static void disconnect() {
        connected = false;
        loggedIn = false;
        DeviceInfo.mode = 0;
    }

    /**
     * Only sets the flag. flush clears it before saving, so a change made during the save sets it
     * again rather than being lost.
     */
    public static void cacheChanged() {
        flushNeeded = true;
    }

    public static void flush() {
        flushNeeded = false;
        saveSettings();
    }

    /**
     * The sign-up flow after the terms (onEvent type 100 and the terms' Done): form 0, 4 or 5 by
     * what is stored (onEvent type 26); without the terms accepted, the terms stay.
     */
    public static void startRegistration(Object arg) {
        // Posting goes through MenuCommand.post to the main canvas rather than opening a form
        // here; without accepted terms, nothing is posted.
        if (termsAccepted) {
            MenuCommand.post(new MenuCommand((short) 26), MainCanvas.instance);
        }
    }

    public static void editProfile(Contact acc, Object data, boolean show) {
        // The profile goes to the server first, then record 3 is rewritten from MXit.profile.
        DeviceInfo.sendProfile(acc);
        saveProfile();
    }

    public static void setStatusMessage(String text) {
        // Both null and "" clear the status message, which then also keeps it out of the presets.
        profile.statusMessage = text == null || "".equals(text) ? null : text;
        // a new status message joins the presets the status form offers (ListScreen 178)
        if (profile.statusMessage != null && ("\n" + statusPresets + "\n").indexOf("\n" + text + "\n") == -1) {
            // The newest text goes first, so the status form lists recent messages at the top.
            statusPresets = "".equals(statusPresets) ? text : text + "\n" + statusPresets;
        }
    }

    public static void showDetails(int[] entry) {
        // The string id is 397 plus entry[0], so entry[0] = 2 shows text 399 over the current top
        // screen.
        MainCanvas.showMessageById(397 + entry[0], MainCanvas.topScreen(), true);
    }

    public static void updateIndicator() {
        MainCanvas.requestRepaint(2);
    }

    public static void refreshFolder() {
        initialBrowsePath = currentFolder;
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    public static synchronized void loadSettings() {
        byte[] data = readRecord(STORE, 1);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The format byte is skipped without a check, so the field order below must match
                // what saveSettings writes.
                in.readByte();
                autoAccept = in.readBoolean();
                awayMessage = readText(in);
                cameraEnabled = in.readBoolean();
                textColor = in.readInt();
                emoticonPack = in.readInt();
                emoticonPacks = readList(in);
                emoticonsEnabled = in.readBoolean();
                encodingPref = readText(in);
                sizePref = readText(in);
                recordingCounter = in.readInt();
                fontSize = in.readInt();
                hideOffline = in.readBoolean();
                idleTimeout = in.readInt();
                inputMode = in.readInt();
                keepHistory = in.readBoolean();
                lastInput = readText(in);
                lastSessionOk = in.readBoolean();
                mood = in.readInt();
                chosenPresence = in.readInt();
                popupsEnabled = in.readBoolean();
                resourceList = readList(in);
                rowMode = in.readInt();
                showAvatars = in.readBoolean();
                showClock = in.readBoolean();
                showStatus = in.readBoolean();
                silentMode = in.readBoolean();
                silentVolume = in.readInt();
                volume = in.readInt();
                languageName = readText(in);
                statusPresets = readText(in);
                termsAccepted = in.readBoolean();
                threeSoftkeys = in.readBoolean();
                vibrateEnabled = in.readBoolean();
                customTextEditorActive = in.readBoolean();
                accounts = readList(in);
                // The count comes first, then that many key/byte pairs, mirroring the loop in
                // saveSettings.
                int count = in.readInt();
                iconIds = new Hashtable();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    iconIds.put(key, new Byte(in.readByte()));
                }
                // Twelve alert cells, each as tone, vibration flag and file name, followed by the
                // three per-event switches.
                for (int i = 0; i < 12; i++) {
                    cellTones[i] = in.readInt();
                    cellVibrate[i] = in.readBoolean();
                    cellNames[i] = in.readUTF();
                }
                for (int i = 0; i < 3; i++) {
                    groupSoundOn[i] = in.readBoolean();
                    groupVibrateOn[i] = in.readBoolean();
                }
            } catch (Exception e) {
            }
        }
        data = readRecord(STORE, 2);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readByte();
                autoLogin = in.readBoolean();
                savePassword = in.readBoolean();
                connectionType = in.readInt();
                loginType = in.readInt();
                userId = in.readUTF();
                loginName = in.readUTF();
                dialCode = in.readUTF();
                displayName = in.readUTF();
                socketAddress = in.readUTF();
                // mobile, password and countryCode are written with writeUTF and cannot be null,
                // so their setters turn null into "".
                mobile = in.readUTF();
                password = in.readUTF();
                countryCode = in.readUTF();
                options = in.readInt();
                networks = in.readInt();
                // Nine network slots, each a login and a password written with writeText, so each
                // may come back null.
                for (int i = 0; i < 9; i++) {
                    networkUsers[i] = readText(in);
                    networkPasswords[i] = readText(in);
                }
            } catch (Exception e) {
            }
        }
        data = readRecord(STORE, 3);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                in.readByte();
                profile.displayName = in.readUTF();
                profile.statusMessage = readText(in);
                profile.mood = in.readInt();
                profile.fullName = in.readUTF();
                profile.title = in.readUTF();
                profile.firstName = in.readUTF();
                profile.lastName = in.readUTF();
                profile.email = in.readUTF();
                profile.hideNumber = in.readBoolean();
                profile.birthDate = in.readUTF();
                profile.gender = in.readInt();
            } catch (Exception e) {
            }
        }
        // The language table is loaded only for a stored name; otherwise getString loads the
        // English table on first use.
        if (!"".equals(languageName)) {
            loadLanguage();
        }
    }

    /**
     * Writes every setting: the general record, then the login and profile records.
     */
    public static synchronized void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            out.writeBoolean(autoAccept);
            writeText(out, awayMessage);
            out.writeBoolean(cameraEnabled);
            out.writeInt(textColor);
            out.writeInt(emoticonPack);
            writeList(out, emoticonPacks);
            out.writeBoolean(emoticonsEnabled);
            writeText(out, encodingPref);
            writeText(out, sizePref);
            out.writeInt(recordingCounter);
            out.writeInt(fontSize);
            out.writeBoolean(hideOffline);
            out.writeInt(idleTimeout);
            out.writeInt(inputMode);
            out.writeBoolean(keepHistory);
            writeText(out, lastInput);
            out.writeBoolean(lastSessionOk);
            out.writeInt(mood);
            out.writeInt(chosenPresence);
            out.writeBoolean(popupsEnabled);
            writeList(out, resourceList);
            out.writeInt(rowMode);
            out.writeBoolean(showAvatars);
            out.writeBoolean(showClock);
            out.writeBoolean(showStatus);
            out.writeBoolean(silentMode);
            out.writeInt(silentVolume);
            out.writeInt(volume);
            writeText(out, languageName);
            writeText(out, statusPresets);
            out.writeBoolean(termsAccepted);
            out.writeBoolean(threeSoftkeys);
            out.writeBoolean(vibrateEnabled);
            out.writeBoolean(customTextEditorActive);
            writeList(out, accounts);
            // Holds the table's lock so the size written matches the number of pairs written after
            // it.
            synchronized (iconIds) {
                out.writeInt(iconIds.size());
                for (Enumeration e = iconIds.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    out.writeUTF(key);
                    out.writeByte(((Byte) iconIds.get(key)).byteValue());
                }
            }
            for (int i = 0; i < 12; i++) {
                out.writeInt(cellTones[i]);
                out.writeBoolean(cellVibrate[i]);
                out.writeUTF(cellNames[i]);
            }
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(groupSoundOn[i]);
                out.writeBoolean(groupVibrateOn[i]);
            }
            // The whole record is built in memory first, so a failure while writing fields leaves
            // the previously stored record unchanged.
            writeRecord(STORE, 1, bytes.toByteArray());
        } catch (Exception e) {
        }
        // The login and profile records are saved even when record 1 could not be written.
        saveLogin();
        saveProfile();
    }

    public static synchronized void saveLogin() {
        // Field order here is the order the second block of loadSettings reads; a new field must
        // be added in both places at the same position.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            out.writeBoolean(autoLogin);
            out.writeBoolean(savePassword);
            out.writeInt(connectionType);
            out.writeInt(loginType);
            out.writeUTF(userId);
            out.writeUTF(loginName);
            out.writeUTF(dialCode);
            out.writeUTF(displayName);
            out.writeUTF(socketAddress);
            out.writeUTF(mobile);
            // the PIN is kept only when the user asked to remember it
            out.writeUTF(savePassword ? password : "");
            out.writeUTF(countryCode);
            out.writeInt(options);
            out.writeInt(networks);
            for (int i = 0; i < 9; i++) {
                writeText(out, networkUsers[i]);
                writeText(out, networkPasswords[i]);
            }
            writeRecord(STORE, 2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    public static synchronized void saveProfile() {
        // Each profile string written with writeUTF must not be null. A null one throws, and
        // record 3 then keeps its previous contents.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT);
            out.writeUTF(profile.displayName);
            writeText(out, profile.statusMessage);
            out.writeInt(profile.mood);
            out.writeUTF(profile.fullName);
            out.writeUTF(profile.title);
            out.writeUTF(profile.firstName);
            out.writeUTF(profile.lastName);
            out.writeUTF(profile.email);
            out.writeBoolean(profile.hideNumber);
            out.writeUTF(profile.birthDate);
            out.writeInt(profile.gender);
            writeRecord(STORE, 3, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * A boolean presence flag, then the text only when present; readText mirrors this. writeUTF
     * refuses text longer than 65535 encoded bytes.
     */
    private static void writeText(DataOutputStream out, String s) throws java.io.IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readText(DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Writes the count, then each element, under the list's lock so the count and the elements
     * agree. readList reads them back into a new Vector.
     */
    private static void writeList(DataOutputStream out, Vector list) throws java.io.IOException {
        synchronized (list) {
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                out.writeUTF((String) list.elementAt(i));
            }
        }
    }

    private static Vector readList(DataInputStream in) throws java.io.IOException {
        int count = in.readInt();
        Vector list = new Vector();
        for (int i = 0; i < count; i++) {
            list.addElement(in.readUTF());
        }
        return list;
    }

    // ---- login data ----

    public static String getMobile() {
        return mobile;
    }

    public static void setMobile(String number) {
        // Normalised to "" so hasMobileNumber and saveLogin never meet null.
        mobile = number == null ? "" : number;
    }

    public static boolean hasMobileNumber() {
        return !"".equals(mobile);
    }

    public static String getPassword() {
        return password;
    }

    public static void setPassword(String pin) {
        password = pin == null ? "" : pin;
    }

    public static String storedUser() {
        return loginName;
    }

    /**
     * Bit 0 is mask 1 and bit 1 is mask 2, so setOption(1, true) on options 1 gives 3, and
     * setOption(0, false) then gives 2.
     */
    public static void setOption(int bit, boolean on) {
        if (on) {
            options |= 1 << bit;
        } else {
            options &= ~(1 << bit);
        }
    }

    public static boolean hasFixedMobile() {
        return (options & 1) != 0;
    }

    public static boolean isReactivating() {
        return (options & 2) != 0;
    }

    /**
     * True once the server has given this device a user id (getpid succeeded).
     */
    public static boolean isActivated() {
        return !"".equals(userId);
    }

    /**
     * A login name is stored (getpid gave it). Boot refreshes it with getset and clears it when
     * the server does not answer with it.
     */
    public static boolean hasStoredLogin() {
        return !"".equals(loginName);
    }

    public static boolean hasCountryCode() {
        return !"".equals(countryCode);
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String code) {
        countryCode = code == null ? "" : code;
    }

    /**
     * Nothing keeps the prompt or the source (setSource): no code reads them.
     */
    public static void setPrompt(String text) {
    }

    public static void setSource(String text) {
    }

    public static boolean isNetworkEnabled(int net) {
        // Network n is bit n of networks, so network 3 tests mask 8.
        return (networks & (1 << net)) != 0;
    }

    public static void setGatewayEnabled(int net, boolean on) {
        if (on) {
            networks |= 1 << net;
        } else {
            networks &= ~(1 << net);
        }
    }

    public static String networkUser(int net) {
        return networkUsers[net];
    }

    public static String networkPassword(int net) {
        return networkPasswords[net];
    }

    public static void setNetworkUser(int net, String login) {
        // An empty login is stored as null, so writeText records it as absent.
        networkUsers[net] = "".equals(login) ? null : login;
    }

    public static void setNetworkPassword(int net, String pass) {
        networkPasswords[net] = "".equals(pass) ? null : pass;
    }

    public static String getVersion() {
        // Defaults to "1.0" when neither the JAD nor the system has MIDlet-Version.
        return getProperty("MIDlet-Version", "1.0");
    }

    public static String platformName() {
        return getProperty("microedition.profiles", "MIDP-2.0");
    }

    /**
     * Compared with record "p" at start: a new version or platform counts as a first start.
     */
    public static String getPlatformId() {
        // With the defaults this gives "1.0/MIDP-2.0". run stores it in record 1 of store "p".
        return getVersion() + "/" + platformName();
    }

    public static String versionString() {
        return getVersion() + " " + platformName();
    }

    public static String getClientId() {
        return userId;
    }

    public static String getClientModel() {
        return getProperty("microedition.platform", "");
    }

    public static String getLocale() {
        return getProperty("microedition.locale", "en");
    }

    /**
     * The client's parameters as "key=value" pairs joined by ';'. Mode 2 URL-encodes the values.
     */
    public static String getQueryParams(boolean withMobile, int mode) {
        // keys and values are paired by index, and "m" sits last so withMobile can drop it by
        // stopping the loop at 4.
        String[] keys = {"ver", "loc", "cid", "cm", "m"};
        String[] values = {getVersion(), getLocale(), getClientId(), getClientModel(), mobile};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < (withMobile ? 5 : 4); i++) {
            if (i > 0) {
                sb.append(';');
            }
            // Only mode 2 URL-encodes. With the defaults, an empty user id and mode 0, the result
            // is "ver=1.0;loc=en;cid=;cm=".
            sb.append(keys[i]).append('=').append(mode == 2 ? encode(values[i], 0) : values[i]);
        }
        return sb.toString();
    }

    /**
     * Would decode a text the code keeps hidden; it decodes nothing.
     */
    public static String hiddenText(byte[] hidden) {
        return "";
    }

    /**
     * The key of signed forms is not part of this program: there is none, so every signature is
     * refused.
     */
    public static String signaturePrefix() {
        throw new SecurityException("no form key");
    }

    public static String signatureSuffix() {
        throw new SecurityException("no form key");
    }

    // ---- options with side effects ----

    /**
     * Silent mode on or off ("##", item 303). While silent, no sound plays; silentVolume keeps
     * the volume shown for it.
     */
    public static void toggleSilent() {
        // Only the silent flag flips. volume is never changed here, so leaving silence sets active
        // players back to it, while entering silence mutes them to 0.
        silentMode = !silentMode;
        if (silentMode) {
            silentVolume = volume;
        }
        setVolume(silentMode ? 0 : volume);
        saveSettings();
    }

    public static void setPopupsEnabled(boolean on) {
        popupsEnabled = on;
        saveSettings();
    }

    // ---- alert cells: event 0..2, state 0..3 ----

    public static boolean vibrationOn(int event, int state) {
        // Cell index is event * 4 + state, so event 2, state 1 reads cell 9.
        return cellVibrate[(event << 2) + state];
    }

    public static void setVibration(int event, int state, boolean on) {
        cellVibrate[(event << 2) + state] = on;
    }

    /**
     * Tone of the cell: 0 none, 1..4 the built-in sounds, 5 the custom tone.
     */
    public static int alertTone(int event, int state) {
        return cellTones[(event << 2) + state];
    }

    public static void setAlertTone(int event, int state, int tone) {
        cellTones[(event << 2) + state] = tone;
    }

    /**
     * File name of the cell's custom tone, "" when it has none.
     */
    public static String customToneName(int event, int state) {
        return cellNames[(event << 2) + state];
    }

    public static boolean alertSound(int event) {
        // A per-event switch, separate from the per-cell tone and vibration values.
        return groupSoundOn[event];
    }

    public static void setAlertSound(int event, boolean on) {
        groupSoundOn[event] = on;
    }

    public static boolean alertVibrate(int event) {
        return groupVibrateOn[event];
    }

    public static void setAlertVibrate(int event, boolean on) {
        groupVibrateOn[event] = on;
    }

    public static int getChannelLimit() {
        // A fixed value of 30000.
        return 30000;
    }

    public static boolean isWithinQuota(FileData file) {
        RecordStore rs = null;
        try {
            // The store is opened with creation allowed, so it exists afterwards. Failing to open
            // it reports false rather than throwing.
            rs = RecordStore.openRecordStore(STORE, true);
            // Strictly greater: a file whose length equals the free space counts as not fitting.
            return rs.getSizeAvailable() > file.data.length;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordStore(rs);
        }
    }

    /**
     * Stores the file as the custom tone of the cell.
     */
    public static boolean storeCustomTone(int event, int state, FileData file) {
        // Event 1, state 2 gives cell 6, so the bytes go to store "tone6".
        int cell = (event << 2) + state;
        // The bytes are stored first, so the cell's name and tone change only once the write has
        // succeeded.
        if (!writeRecord(TONE_STORE + cell, file.data)) {
            return false;
        }
        cellNames[cell] = file.fileName;
        // Tone 5 marks the cell as using its custom tone, which playCustomTone then reads back
        // from the tone store.
        cellTones[cell] = 5;
        saveSettings();
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Sound, vibration

    public static boolean hasVolume() {
        return true;
    }

    public static void playSound(Object sound) {
        // Silent mode drops every sound here, whether a note or a file.
        if (silentMode) {
            return;
        }
        try {
            if (sound instanceof Integer) {
                // Any other object type plays nothing, and failures from the media API are
                // swallowed.
                Manager.playTone(((Integer) sound).intValue(), 300, volume);
            } else if (sound instanceof FileData) {
                playFile((FileData) sound);
            }
        } catch (Throwable t) {
        }
    }

    public static void playCustomTone(int cell) {
        if (silentMode) {
            return;
        }
        // A cell that never stored a tone has no store, readRecord returns null, and nothing
        // plays.
        byte[] data = readRecord(TONE_STORE + cell);
        if (data != null) {
            if (tonePlayer != null) {
                tonePlayer.close();
            }
            // The cell's file name supplies the extension that play uses to choose the content
            // type.
            tonePlayer = play(data, cellNames[cell]);
        }
    }

    /**
     * Plays a recording; currentPlayer is its player.
     */
    public static boolean playFile(FileData file) {
        // currentPlayer changes only when a player was actually made; on failure it keeps the
        // earlier one.
        Player player = play(file.data, file.fileName);
        if (player == null) {
            return false;
        }
        currentPlayer = player;
        return true;
    }

    private static Player play(byte[] data, String name) {
        try {
            String lower = name == null ? "" : name.toLowerCase();
            // The content type comes from the lowercased extension, so "Ring.MP3" plays as
            // audio/mpeg. An unknown or null name falls back to audio/x-wav.
            String type = lower.endsWith(".mid") || lower.endsWith(".midi") ? "audio/midi"
                    : lower.endsWith(".mp3") ? "audio/mpeg"
                    : lower.endsWith(".au") ? "audio/basic"
                    : lower.endsWith(".amr") ? "audio/amr" : "audio/x-wav";
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            if (player == null) {
                return null;
            }
            // realize comes before the volume is set because Player.getControl cannot be called on
            // an unrealized player.
            player.realize();
            // The level is applied before start, so the first samples already play at the chosen
            // volume or muted.
            setVolume(player, silentMode ? 0 : volume);
            player.start();
            return player;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Applies only to players that already exist; the volume field is left alone, so later players
     * still start at volume.
     */
    public static void setVolume(int percent) {
        if (currentPlayer != null) {
            setVolume(currentPlayer, percent);
        }
        if (tonePlayer != null) {
            setVolume(tonePlayer, percent);
        }
    }

    public static void setVolume(Object player, int level) {
        try {
            // Players without a VolumeControl, and any failure, leave the level unchanged without
            // an error.
            VolumeControl control = (VolumeControl) ((Player) player).getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Throwable t) {
        }
    }

    public static void setMuted(Object player, boolean muted) {
        try {
            VolumeControl control = (VolumeControl) ((Player) player).getControl("VolumeControl");
            if (control != null) {
                control.setMute(muted);
            }
        } catch (Throwable t) {
        }
    }

    public static void vibrate(int ms) {
        // The display is null before the first canvas exists, so vibration requests made that
        // early do nothing.
        if (vibrateEnabled && MainCanvas.display != null) {
            MainCanvas.display.vibrate(ms);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Device

    public static boolean supportsEditMenu() {
        return true;
    }

    public static boolean supportsCursorKeys() {
        // Tied to non-touch devices; the same holds for the clear key below.
        return isNonTouch;
    }

    public static boolean supportsClearKey() {
        return isNonTouch;
    }

    public static String cellId() {
        // The value comes from a device property; it is "" where the device does not provide it.
        return getProperty("com.nokia.mid.cellid", "");
    }

    public static String deviceId() {
        return getProperty("com.nokia.mid.imei", "");
    }

    public static Object sequence() {
        return lastInput;
    }

    public static long memoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long storageUsed() {
        // Sums the sizes of every record store of this suite. A store that cannot be opened adds
        // nothing, and a null list, meaning there are no stores, gives 0.
        long used = 0;
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(names[i], false);
                used += rs.getSize();
            } catch (Exception e) {
            } finally {
                closeRecordStore(rs);
            }
        }
        return used;
    }

    // ------------------------------------------------------------------------------------------
    // Record stores

    /**
     * Record 1 of the store, or null when there is none.
     */
    public static byte[] readRecord(String store) {
        return readRecord(store, 1);
    }

    private static byte[] readRecord(String store, int id) {
        RecordStore rs = null;
        try {
            // Opened without creation, so reading never creates a store. A missing store or record
            // gives null through the catch.
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(rs);
        }
    }

    /**
     * Writes record 1 of the store, which is made when missing; false when that fails.
     */
    public static boolean writeRecord(String store, byte[] data) {
        return writeRecord(store, 1, data);
    }

    /**
     * Record IDs in a store are handed out in sequence, so empty records are added until the next
     * ID reaches id. For a new store and id 3, two empty records come first and the data becomes
     * record 3.
     */
    private static boolean writeRecord(String store, int id, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            while (rs.getNextRecordID() < id) {
                rs.addRecord(null, 0, 0);
            }
            // The record is added when it is the next one; otherwise it already has an ID and is
            // overwritten. A deleted ID makes setRecord throw, and the method then returns false.
            if (rs.getNextRecordID() == id) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeRecordStore(rs);
        }
    }

    public static void deleteRecord(String store) {
        try {
            // Removes the whole store, not just a record; a store that does not exist is ignored.
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    public static void closeRecordStore(RecordStore rs) {
        // Tolerates null, so callers can use it in a finally block even when opening failed.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // String table: one "id=text" line each, UTF-8, in /strings_<language>.txt

    public static String getString(int id) {
        // If the English table cannot be read, strings stays null and the load is tried again on
        // the next call; until then every id gives null.
        if (strings == null) {
            strings = loadStrings(Colors.readResource("/strings_en.txt"));
        }
        return strings == null ? null : (String) strings.get(new Integer(id));
    }

    /**
     * Loads the texts of the language in languageName. 0 when done, 1 when there is no table for it,
     * 2 when it cannot be read; the texts in use stay as they were unless 0 is returned.
     */
    public static int loadLanguage() {
        // languageName "de" reads "/strings_de.txt".
        byte[] data = Colors.readResource("/strings_" + languageName + ".txt");
        if (data == null) {
            return 1;
        }
        Hashtable table = loadStrings(data);
        if (table == null) {
            return 2;
        }
        strings = table;
        return 0;
    }

    private static Hashtable loadStrings(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            String[] lines = split(new String(data, "UTF-8"), '\n');
            Hashtable table = new Hashtable();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                // Drops a trailing carriage return, so tables saved with CRLF line ends give the
                // same texts.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // Lines without '=' or starting with it are skipped. A non-numeric id throws, and
                // the whole table is then refused, which makes loadLanguage return 2.
                if (eq > 0) {
                    // Everything after the first '=' is the text, so texts may contain '='
                    // themselves; a repeated id keeps its last text.
                    table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1));
                }
            }
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Text and numbers

    /**
     * Splits at every sep; empty fields are kept, null gives no fields.
     */
    public static String[] split(String s, char sep) {
        // For example, "a,,b," split at ',' gives "a", "", "b" and "", while "" gives a single
        // empty field.
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Replaces left to right without overlaps, so replace("aaa", "aa", "b") gives "ba". A null
     * text gives null.
     */
    public static String replace(String s, String from, String to) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int found;
        while ((found = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, found)).append(to);
            start = found + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static int parseInt(String s, int dflt) {
        // Surrounding spaces are trimmed, so " 42 " gives 42. A null text or non-number gives
        // dflt.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /**
     * padLeft("7", 2, '0') gives "07"; a text already at least len long comes back unchanged.
     */
    public static String padLeft(String s, int len, char c) {
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < len; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    public static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        return s.substring(0, max);
    }

    /**
     * Cut to width w, ending in ".." when cut.
     */
    public static String fitText(String s, Font f, int w) {
        // Characters are removed one at a time until the text plus ".." fits. If even ".." alone
        // is too wide, ".." is returned anyway.
        if (f.stringWidth(s) <= w) {
            return s;
        }
        int len = s.length();
        while (len > 0 && f.stringWidth(s.substring(0, len) + "..") > w) {
            len--;
        }
        return s.substring(0, len) + "..";
    }

    public static String ellipsize(String s, int sWidth, Font f, int w) {
        // Takes a width the caller has already measured, to skip a second stringWidth call when
        // the text fits.
        return sWidth <= w ? s : fitText(s, f, w);
    }

    public static String statusLine(int presence, String text, int w, Font f) {
        // A null text gives an empty line; otherwise the text is cut to the width like any other.
        return text == null ? "" : fitText(text, f, w);
    }

    public static String labelPart(String s, char c) {
        // Returns the part after the first c, so "3:Name" with ':' gives "Name". Without c,
        // indexOf gives -1, plus 1 is 0, and the whole text comes back.
        return s.substring(s.indexOf(c) + 1);
    }

    public static String upTo(String s, char c) {
        int i = s.indexOf(c);
        return i == -1 ? s : s.substring(0, i);
    }

    public static String getParam(String key, String s, char sep) {
        // The first part starting with key and '=' wins, so getParam("cid", "ver=1.0;cid=abc",
        // ';') gives "abc"; no match gives "".
        String[] parts = split(s, sep);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith(key + "=")) {
                return parts[i].substring(key.length() + 1);
            }
        }
        return "";
    }

    public static boolean matches(String a, String b) {
        // Null-safe equality: two nulls match, and a null never matches text.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        // Text of only whitespace counts as empty, like null.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNumeric(String s) {
        // Only the ASCII digits 0 to 9 count, so signs, spaces and "" are rejected.
        if (s == null || s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A number of the current dial code: digits, starting with the code, at least five more.
     */
    public static boolean isValidNumber(String s) {
        // With dialCode "12", "1234567" passes with exactly five digits after the code, and
        // "123456" fails.
        return isNumeric(s) && s.startsWith(dialCode) && s.length() >= dialCode.length() + 5;
    }

    /**
     * A PIN of one repeated digit, or of digits rising or falling by one.
     */
    public static boolean isWeakPin(String pin) {
        // Each flag stays true only while every step between neighbouring digits fits it. "1111",
        // "1234" and "4321" are weak; "1357" and "9012" are not. A PIN of zero or one character
        // has no steps and counts as weak.
        boolean same = true;
        boolean up = true;
        boolean down = true;
        for (int i = 1; i < pin.length(); i++) {
            int step = pin.charAt(i) - pin.charAt(i - 1);
            same &= step == 0;
            up &= step == 1;
            down &= step == -1;
        }
        return same || up || down;
    }

    /**
     * Drops the spaces, dashes, dots and brackets people type into numbers.
     */
    public static String normalizeNumber(String s) {
        // "(012) 345-67.8" becomes "012345678". A leading '+' is kept.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (" -.()".indexOf(c) == -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean hasInvalidChars(String name) {
        if (name == null) {
            // null counts as invalid. The characters checked are those that common file systems
            // refuse in a file name.
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            if ("\\/:*?\"<>|".indexOf(name.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1 for a web address (the platform may have to close the program to open it), 2 for a phone
     * number, 0 otherwise.
     */
    public static int getAddressType(String s) {
        String lower = s == null ? "" : s.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:")) {
            return 1;
        }
        if (lower.startsWith("tel:")) {
            return 2;
        }
        return 0;
    }

    public static int scale(int v, int d) {
        // Integer division, so the fraction is dropped: scale(7, 2) gives 3.
        return v / d;
    }

    public static int textConstraints() {
        return TextField.ANY;
    }

    /**
     * Colour markup: "#rrggbb".
     */
    public static String toHexColor(int rgb) {
        // The alpha byte is masked off and the hex is padded to six digits, so 0xff00ff00 gives
        // "#00ff00".
        return "#" + padLeft(Integer.toHexString(rgb & 0xffffff), 6, '0');
    }

    /**
     * The source text of a rendered segment; like a text segment its characters start at 2.
     */
    public static String decodeChars(char[] segment) {
        // The first two chars of the segment are skipped, so a segment of length 2 gives "".
        return new String(segment, 2, segment.length - 2);
    }

    /**
     * URL-encodes a query value (UTF-8); null gives "".
     */
    public static String encode(String s, int mode) {
        if (s == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            // Works on UTF-8 bytes, so "é" becomes "%C3%A9". Letters, digits and "-_.~" pass
            // through unchanged, and a space becomes "%20".
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                    sb.append((char) b);
                } else {
                    sb.append('%').append(padLeft(Integer.toHexString(b).toUpperCase(), 2, '0'));
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Writes each character found in chars as '%' and two hex digits.
     */
    public static String escape(String s, int mode, String chars) {
        // Works on chars, not bytes: with '&' in chars, "a&b" becomes "a%26b". A char above 0xFF
        // gives more than two hex digits, since padLeft only pads.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (chars.indexOf(c) != -1) {
                sb.append('%').append(padLeft(Integer.toHexString(c).toUpperCase(), 2, '0'));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Base64 without '=' padding, so the text can stand in a "|" and "=" separated op string.
     */
    public static String encodeData(byte[] data) {
        StringBuffer sb = new StringBuffer();
        // Each group of three bytes becomes four characters. A final group of one byte gives two
        // characters and one of two bytes gives three, with no '=' added.
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            // "M" (0x4D) gives n = 0x4D0000, whose top two 6-bit groups are 19 and 16, so the
            // output is "TQ".
            sb.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            if (i + 1 < data.length) {
                sb.append(BASE64.charAt(n >> 6 & 63));
            }
            if (i + 2 < data.length) {
                sb.append(BASE64.charAt(n & 63));
            }
        }
        return sb.toString();
    }

    /**
     * Base64 to bytes, with or without padding; other characters are skipped.
     */
    public static byte[] decodeBytes(String s) {
        // Adds six bits per alphabet character and emits a byte whenever eight or more are held.
        // Bits shifted out of the int are no longer needed, and fewer than eight bits left over at
        // the end are dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        int bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = BASE64.indexOf(s.charAt(i));
            if (v == -1) {
                continue;
            }
            // For "TQ": 19, then 19 << 6 | 16 = 1232 with 12 bits held; 4 remain, and 1232 >> 4 =
            // 77 = 0x4D is written.
            n = n << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write(n >> bits & 0xff);
            }
        }
        return out.toByteArray();
    }

    public static long checksum(byte[] data) {
        return checksum(data, 0, data.length);
    }

    /**
     * CRC-32 of the bytes.
     */
    public static long checksum(byte[] data, int off, int len) {
        // The reflected polynomial 0xEDB88320 gives standard CRC-32, so "123456789" checks to
        // 0xCBF43926.
        if (crcTable == null) {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[i] = c;
            }
            crcTable = table;
        }
        int crc = 0xffffffff;
        for (int i = off; i < off + len; i++) {
            // data[i] sign-extends, but only the low eight bits of the XOR index the table, so
            // negative bytes give the right entry.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        // The final XOR completes the CRC, and the mask turns the int into an unsigned value in a
        // long.
        return (crc ^ 0xffffffff) & 0xffffffffL;
    }

    // ---- dates ----

    /**
     * mode is a DateField mode: 1 date, 2 time, 3 both. Shown as "YYYY-MM-DD HH:MM"; raw adds
     * the seconds, and parseDate reads it back.
     */
    public static String formatDate(Date d, int mode, boolean raw) {
        if (d == null) {
            return null; // a DateField left empty has no date (MIDP): no value
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        StringBuffer sb = new StringBuffer();
        if ((mode & DateField.DATE) != 0) {
            // Calendar months count from 0, hence the plus one; month and day are padded, so month
            // 9 appears as "09".
            sb.append(c.get(Calendar.YEAR)).append('-').append(padLeft(Integer.toString(c.get(Calendar.MONTH) + 1), 2, '0'))
                    .append('-').append(padLeft(Integer.toString(c.get(Calendar.DAY_OF_MONTH)), 2, '0'));
        }
        if ((mode & DateField.TIME) != 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Hours use the 24-hour field and are padded like the minutes, so 7 becomes "07".
            sb.append(padLeft(Integer.toString(c.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(':')
                    .append(padLeft(Integer.toString(c.get(Calendar.MINUTE)), 2, '0'));
            if (raw) {
                sb.append(':').append(padLeft(Integer.toString(c.get(Calendar.SECOND)), 2, '0'));
            }
        }
        return sb.toString();
    }

    public static Calendar parseDate(String s, int mode) {
        Vector numbers = new Vector();
        int value = -1;
        String text = s == null ? "" : s;
        // One step past the end reads a space, which stores a number still being collected at the
        // end of the text.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                value = (value == -1 ? 0 : value * 10) + (c - '0');
            } else if (value != -1) {
                numbers.addElement(new Integer(value));
                value = -1;
            }
        }
        // Fields the text does not supply keep these defaults; seconds stay 0 unless the text has
        // a third time number.
        int[] f = {1970, 1, 1, 0, 0, 0};
        // For time-only modes the first number fills the hour slot, so "7:45" in mode 2 gives
        // 07:45:00.
        int first = (mode & DateField.DATE) != 0 ? 0 : 3;
        int last = (mode & DateField.TIME) != 0 ? 6 : 3;
        for (int i = first, k = 0; i < last && k < numbers.size(); i++, k++) {
            f[i] = ((Integer) numbers.elementAt(k)).intValue();
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, f[0]);
        c.set(Calendar.MONTH, f[1] - 1);
        c.set(Calendar.DAY_OF_MONTH, f[2]);
        c.set(Calendar.HOUR_OF_DAY, f[3]);
        c.set(Calendar.MINUTE, f[4]);
        c.set(Calendar.SECOND, f[5]);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * "_YYYYMMDD_HHMMSS", used in default file names.
     */
    public static String timestampText() {
        String stamp = formatDate(new Date(), DateField.DATE_TIME, true);
        // ':' is among the characters hasInvalidChars refuses, so '-' and ':' are removed and the
        // space becomes '_' to keep the stamp usable in file names.
        return "_" + replace(replace(replace(stamp, "-", ""), ":", ""), " ", "_");
    }

    /**
     * The stamp with the dot before an extension.
     */
    public static String timestamp() {
        // Callers append only the extension, for example "jpg", after this.
        return timestampText() + ".";
    }

    // ------------------------------------------------------------------------------------------
    // Images

    public static Image createImage(byte[] data) {
        // Data that is not a supported image format makes Image.createImage throw
        // IllegalArgumentException.
        return Image.createImage(data, 0, data.length);
    }

    public static void readPixels(int[] dst, int off, int scan, Image src, int x, int y, int dx, int dy, int w, int h) {
        // The destination start moves down dy rows and across dx columns, so with scan 100, dx 10
        // and dy 2, pixels start at off + 210.
        src.getRGB(dst, off + dy * scan + dx, scan, x, y, w, h);
    }

    /**
     * Fills the pixels from (x1, y1) to (x2, y2), both included.
     */
    public static void fillPixels(int[] buf, int off, int scan, int argb, int x1, int y1, int x2, int y2) {
        // Both ends are included, so x1 = x2 fills one column. There is no bounds check: the
        // rectangle must lie inside buf.
        for (int y = y1; y <= y2; y++) {
            for (int x = x1; x <= x2; x++) {
                buf[off + y * scan + x] = argb;
            }
        }
    }
}
