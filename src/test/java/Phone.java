import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The program as its user meets it, for the tests: MXit started as the host starts it against the
 * stand-in server, driven by keys, commands and typing, and read by what its screens show.
 * The MIDlet starts once per JVM (its state is static), so each test class starts its own.
 */
public final class Phone {

    /** The stand-in server the program talks to. */
    public static StubServer server;

    private Phone() {
    }

    /** A fresh temporary ${user.home} for the host's files (file record stores, the JSR-75 root). */
    public static File home() throws Exception {
        File home = Files.createTempDirectory("phone").toFile().getAbsoluteFile();
        System.setProperty("user.home", home.getAbsolutePath());
        return home;
    }

    /** Starts the stand-in server and the program (record stores in memory); returns after the splash. */
    public static void start() throws Exception {
        home();
        start(StubServer.start(0, 0, "stubs/data"), "memory");
    }

    /** Starts the program against the server; rms is "memory" or "file" (MidletHost.start). */
    public static void start(StubServer s, String rms) throws Exception {
        server = s;
        start(s.httpPort(), rms);
    }

    /** Starts the program against the server at this port (it may run in another JVM). */
    public static void start(int httpPort, String rms) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("r", "http://127.0.0.1:" + httpPort + "/reg");
        MidletHost.start("MXit", p, rms);
        waitFor("the splash ends", new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.state == 3 && top().type != -2 && !MainCanvas.instance.loadingShown;
            }
        });
    }

    /** A fresh program, registered through its screens as a new user, at its contact list. */
    public static void startRegistered(String mobile) throws Exception {
        start();
        register(mobile, "2468013", "Ann Smith");
    }

    /**
     * From the welcome screen: Sign in and the terms, the country, region and city pickers, the
     * mobile number and captcha, the PIN, name, gender and birth year; ends at the contact list.
     */
    public static void register(String mobile, String pin, String name) throws Exception {
        signIn();
        link(75);
        place(97, "Nam", "Namibia");
        place(98, "Er", "Erongo");
        place(99, "Wal", "Walvis Bay");
        waitForm(0);
        type(241, mobile);
        captcha(server.lastCaptcha());
        choose(13);
        waitForm(4);
        type(242, pin);
        choose(13);
        details(name, 1, "1990");
        choose(13);
        waitScreen(20);
    }

    /** Sign in on the welcome screen, then terms(); ends at form 0. */
    public static void signIn() throws Exception {
        choose(15);
        terms();
    }

    /** On the terms (screen type 77): ticks the box and chooses Done; ends at form 0. */
    public static void terms() throws Exception {
        waitScreen(77);
        ChoiceGroup box = (ChoiceGroup) top().findItem(3);
        box.setSelectedIndex(0, true);
        box.notifyStateChanged();
        choose(11);
        waitForm(0);
    }

    /** Exit from the contact list's options; returns once the MIDlet is destroyed (settings saved). */
    public static void exit() throws Exception {
        choose(213);
        waitFor("the program ends", new Callable<Boolean>() {
            public Boolean call() {
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MXit);
            }
        });
    }

    /** Fills the details form (5): name, gender (0 not given, 1 female, 2 male), birth year. */
    public static void details(String name, int gender, String year) throws Exception {
        waitForm(5);
        type(272, name);
        ChoiceGroup genders = (ChoiceGroup) item(249);
        genders.setSelectedIndex(gender, true);
        genders.notifyStateChanged();
        type(247, year);
    }

    /** Types into the answer field of the captcha, the form's last item. */
    public static void captcha(String answer) {
        Form f = form();
        type(f.get(f.size() - 1), answer);
    }

    /** One of the pickers (97 country, 98 region, 99 city): types the start, picks the name, OK. */
    public static void place(int type, String typed, String name) throws Exception {
        waitScreen(type);
        Form f = form();
        type(f.get(0), typed);
        ChoiceGroup places = (ChoiceGroup) f.get(1);
        for (int i = 0; i < places.size(); i++) {
            if (places.getString(i).equals(name)) {
                places.setSelectedIndex(i, true);
                places.notifyStateChanged();
            }
        }
        choose(63);
    }

    public static UiScreen top() {
        return MainCanvas.topScreen();
    }

    public static Form form() {
        return (Form) top().displayable;
    }

    /** The item of the shown form labelled with text id. */
    public static Item item(int id) {
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            if (MXit.getString(id).equals(f.get(i).getLabel())) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + MXit.getString(id) + " on " + shown());
    }

    /** Types into the text field labelled with text id, as the user does: the form is told. */
    public static void type(int id, String text) {
        type(item(id), text);
    }

    public static void type(Item field, String text) {
        ((TextField) field).setString(text);
        field.notifyStateChanged();
    }

    /** Chooses the link (a StringItem with a command) whose text is text id. */
    public static void link(int id) throws Exception {
        Form f = form();
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (it instanceof StringItem && MXit.getString(id).equals(((StringItem) it).getText())) {
                Command c = (Command) ((Vector) field(it, "commands")).elementAt(0);
                ((ItemCommandListener) field(it, "commandListener")).commandAction(c, it);
                return;
            }
        }
        throw new AssertionError("no link " + MXit.getString(id) + " on " + shown());
    }

    private static Object field(Item item, String name) throws Exception {
        Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    /**
     * Chooses the command labelled with text id on the shown screen: a native screen's command,
     * else a softkey, else the entry of the options menu that the left softkey opens.
     */
    public static void choose(int id) throws Exception {
        choose(MXit.getString(id));
    }

    public static void choose(final String label) throws Exception {
        settle(); // the screen shown has its softkeys
        final UiScreen screen = top();
        if (screen.displayable != null) {
            for (int i = 0; i < screen.commands.size(); i++) {
                MenuCommand c = (MenuCommand) screen.commands.elementAt(i);
                if (label.equals(c.getLabel())) {
                    MidletHost.command(c);
                    return;
                }
            }
            throw new AssertionError("no command " + label + " on " + shown());
        }
        waitFor("the loading page gone (it drops keys)", () -> !MainCanvas.instance.loadingShown);
        if (MainCanvas.leftCommand != null && label.equals(MainCanvas.leftCommand.getLabel())) {
            MidletHost.key(-6);
        } else if (MainCanvas.centerCommand != null && label.equals(MainCanvas.centerCommand.getLabel())) {
            MidletHost.key(-7);
        } else {
            MidletHost.key(-6);
            waitFor("the options menu", new Callable<Boolean>() {
                public Boolean call() {
                    return top() != screen && top() instanceof ListScreen;
                }
            });
            select(label);
        }
    }

    /** Chooses the row labelled with text id on the shown list: moves down to it, then FIRE. */
    public static void select(int id) throws Exception {
        select(MXit.getString(id));
    }

    public static void select(String label) throws Exception {
        moveTo(label, true);
        MidletHost.key(-5);
    }

    /** Moves down the shown list to the first row whose text starts with start, without choosing it. */
    public static void focus(String start) throws Exception {
        moveTo(start, false);
    }

    private static void moveTo(final String label, final boolean exact) throws Exception {
        waitFor("a row " + label, new Callable<Boolean>() {
            public Boolean call() {
                ListScreen list = MainCanvas.currentMenu();
                for (int i = 0; list != null && i < list.getItemCount(); i++) {
                    if (at(list.getItem(i).getDisplayText(), label, exact)) {
                        return true;
                    }
                }
                return false;
            }
        });
        final ListScreen list = MainCanvas.currentMenu();
        for (int i = 0; i <= list.getItemCount() && !at(list.selectedText(), label, exact); i++) {
            final int row = list.getSelectedIndex();
            MidletHost.key(-2);
            waitFor("the next row", new Callable<Boolean>() {
                public Boolean call() {
                    return list.getSelectedIndex() != row;
                }
            });
        }
        if (!at(list.selectedText(), label, exact)) {
            throw new AssertionError("no row " + label + " on " + shown());
        }
    }

    private static boolean at(String row, String label, boolean exact) {
        return exact ? label.equals(row) : row.startsWith(label);
    }

    /** The home of the first run (firstRun), whose record stores and files the next start copies. */
    public static File home;

    /**
     * A first run whose next start a test checks: a fresh home, the server and the program with
     * its record stores in files, registered through its screens; ends at the contact list.
     */
    public static void firstRun(String mobile) throws Exception {
        home = home();
        start(StubServer.start(0, 0, "stubs/data"), "file");
        register(mobile, "2468013", "Ann Smith");
    }

    /** Exits (from the contact list), then the next start; returns what it prints (nextStart(home, server, probe)). */
    public static String nextStart(String probe) throws Exception {
        exit();
        return nextStart(home, server, probe);
    }

    /**
     * The next start: runs NextStart in a JVM of its own on a copy of the record stores and files
     * under home, against the server; returns what it prints. probe (or null) names a class whose
     * static nextStart() runs there once the program is up, to print what the test checks.
     */
    public static String nextStart(File home, StubServer s, String probe) throws Exception {
        Path copy = Files.createTempDirectory("phone").toAbsolutePath();
        try (Stream<Path> files = Files.walk(home.toPath())) {
            for (Iterator<Path> i = files.iterator(); i.hasNext();) {
                Path from = i.next();
                Path to = copy.resolve(home.toPath().relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        File out = File.createTempFile("nextstart", ".txt");
        out.deleteOnExit();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + copy, "-Djava.awt.headless=true", "NextStart", Integer.toString(s.httpPort()),
                probe == null ? "" : probe).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("the next start does not end: " + new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        }
        return new String(Files.readAllBytes(out.toPath()), "UTF-8");
    }

    /** Waits until the top screen is of this type. */
    public static void waitScreen(final int type) throws Exception {
        waitFor("screen type " + type, new Callable<Boolean>() {
            public Boolean call() {
                return top().type == type && !MainCanvas.instance.loadingShown;
            }
        });
    }

    /**
     * Waits until the camera is shown and takes keys: while it opens, it shows the program's own
     * screen for a moment (CameraCanvas.show), which drops a key.
     */
    public static void camera() throws Exception {
        Callable<Boolean> shown = () -> MidletHost.current() instanceof CameraCanvas && top().type == 37;
        waitFor("the camera", shown);
        settle();
        waitFor("the camera", shown);
    }

    /** Waits until the sign-in or registration form of this form type (0, 1, 4, 5) is shown. */
    public static void waitForm(final int formType) throws Exception {
        waitFor("form " + formType, new Callable<Boolean>() {
            public Boolean call() {
                UiScreen s = top();
                return s.type == 5 && Integer.valueOf(formType).equals(s.owner) && MidletHost.current() == s.displayable;
            }
        });
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        try {
            MidletHost.waitFor(what, 30000, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + shown());
        }
    }

    /** The texts of the shown screen: its title, items or messages. */
    public static String shown() {
        UiScreen s = top();
        StringBuffer b = new StringBuffer("[" + s.type + "] ");
        if (s.displayable instanceof Form) {
            Form f = (Form) s.displayable;
            b.append(f.getTitle());
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                b.append(" | ").append(it.getLabel()).append(": ");
                b.append(it instanceof StringItem ? ((StringItem) it).getText()
                        : it instanceof TextField ? ((TextField) it).getString() : "");
            }
        } else if (s instanceof ListScreen) {
            if (s instanceof CardDeck) {
                s = MainCanvas.currentMenu();
            }
            b.append(((ListScreen) s).title);
            if (s instanceof ChatScreen) {
                Vector m = ((ChatScreen) s).messages;
                for (int i = 0; i < m.size(); i++) {
                    b.append(" | ").append(((Message) m.elementAt(i)).text);
                }
            } else {
                for (int i = 0; i < ((ListScreen) s).getItemCount(); i++) {
                    b.append(" | ").append(((ListScreen) s).getItem(i).getDisplayText());
                }
            }
        }
        return b.toString();
    }

    // ---- steps many tests share: the program's pace, the contact list, menus, questions, chats

    /**
     * Waits until the program has handled what it was given so far: the key, pointer and command
     * events on its event thread, the commands they queued for its worker, then what those posted.
     */
    public static void settle() throws Exception {
        serially();
        final CountDownLatch done = new CountDownLatch(1);
        MenuCommand.post(new MenuCommand("", (short) 0), new ImageListener() {
            public void onEvent(MenuCommand c) {
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the program's worker is stuck; shown: " + shown());
        }
        serially();
    }

    private static void serially() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        MidletHost.display().getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the program's event thread is stuck; shown: " + shown());
        }
    }

    /**
     * Back to the contact list: Back on a native screen, a chat or the editor, LEFT on the
     * program's own lists; from the screen shown once the program has handled the last step.
     */
    public static void toList() throws Exception {
        settle();
        for (int i = 0; i < 8 && top() != MainCanvas.mainScreen; i++) {
            final UiScreen from = top();
            if (from.displayable != null || from instanceof CardDeck || from instanceof TextEditor) {
                choose(1);
            } else {
                settle();
                MidletHost.key(-3);
            }
            waitFor("a step back from " + shown(), new Callable<Boolean>() {
                public Boolean call() {
                    return top() != from;
                }
            });
        }
        waitScreen(20);
    }

    /** The row of the contact list whose text starts with start, or null. */
    public static ItemNode row(String start) {
        ListScreen list = MainCanvas.mainScreen;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i).getDisplayText().startsWith(start)) {
                return list.getItem(i);
            }
        }
        return null;
    }

    /** Waits until the contact list is shown with a row that starts with start (or with none, if !shown). */
    public static void waitRow(final String start, final boolean shown) throws Exception {
        waitFor("the list " + (shown ? "shows " : "hides ") + start, new Callable<Boolean>() {
            public Boolean call() {
                return top() == MainCanvas.mainScreen && (row(start) != null) == shown;
            }
        });
    }

    /** From the contact list: the contact menu (Contact) of the row that starts with start. */
    public static void contactMenu(String start) throws Exception {
        waitRow(start, true);
        focus(start);
        choose(145);
        waitScreen(103);
    }

    /** From the contact list: Options, Contacts (menu 29, whose last entry is 224), then the entry of text id. */
    public static void contactsMenu(int item) throws Exception {
        waitScreen(20);
        choose(206);
        waitFor("the contacts menu", new Callable<Boolean>() {
            public Boolean call() {
                return top().type == 29 && ((ListScreen) top()).findItemByKey(224) != null;
            }
        });
        select(item);
    }

    /** From the contact list: Options, Me, then the entry of text id. */
    public static void me(int item) throws Exception {
        choose(276);
        waitFor("the Me menu", new Callable<Boolean>() {
            public Boolean call() {
                return shown().startsWith("[101] Options | " + MXit.getString(139) + " |");
            }
        });
        select(item);
    }

    /** From the contact list: Options, Settings, then the entry of text id; waits for its screen of this type. */
    public static void settings(int id, int type) throws Exception {
        choose(208);
        waitFor("the settings menu", new Callable<Boolean>() {
            public Boolean call() {
                return top().type == 22 && shown().contains("| " + MXit.getString(278) + " |");
            }
        });
        select(id);
        waitScreen(type);
    }

    /** Waits for a question or message that says text and offers the command of text id; chooses it. */
    public static void answer(final String text, final int id) throws Exception {
        waitFor("a screen that says " + text, new Callable<Boolean>() {
            public Boolean call() {
                UiScreen s = top();
                return shown().contains(text) && (s.displayable != null ? MidletHost.current() == s.displayable
                        : s.type == 59 || !MainCanvas.instance.loadingShown // its own softkeys (an alert from the run loop)
                        && (s.commands.contains(MainCanvas.leftCommand) || s.commands.contains(MainCanvas.centerCommand)));
            }
        });
        choose(id);
    }

    /** Waits until the shown screen has the text. */
    public static void waitShown(final String text) throws Exception {
        waitFor(text + " shown", new Callable<Boolean>() {
            public Boolean call() {
                return shown().contains(text);
            }
        });
    }

    /** The JSR-75 folder of root c/ (MicroEmulator's, under ${user.home}). */
    public static File root() {
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        return c;
    }

    /** In the file browser: into each folder named in turn, once it lists it (the last name may be a file). */
    public static void browse(String... names) throws Exception {
        for (final String name : names) {
            waitFor("the browser lists " + name, new Callable<Boolean>() {
                public Boolean call() {
                    return top().type == 48 && shown().contains("| " + name);
                }
            });
            select(name);
        }
    }

    /** From anywhere: back to the contact list, then the chat of the contact labelled so (its row, FIRE). */
    public static ChatScreen openChat(final String label) throws Exception {
        toList();
        select(label);
        waitFor("the chat with " + label, new Callable<Boolean>() {
            public Boolean call() {
                ListScreen s = MainCanvas.currentMenu();
                return s instanceof ChatScreen && ((ChatScreen) s).contact != null && label.equals(((ChatScreen) s).contact.label);
            }
        });
        return (ChatScreen) MainCanvas.currentMenu();
    }

    /** The texts of the chat's messages, one a line. */
    public static String texts(ChatScreen chat) {
        StringBuffer b = new StringBuffer();
        synchronized (Message.lock()) {
            for (int i = 0; i < chat.messages.size(); i++) {
                b.append(((Message) chat.messages.elementAt(i)).text).append('\n');
            }
        }
        return b.toString();
    }

    /** Waits until the chat has a message with the text. */
    public static void waitShown(final ChatScreen chat, final String text) throws Exception {
        waitFor("the chat shows " + text, new Callable<Boolean>() {
            public Boolean call() {
                return texts(chat).contains(text);
            }
        });
    }

    /** Waits until the Gallery's chat says it stored the file of this name. */
    public static void waitStored(final String name) throws Exception {
        final Contact gallery = Contact.findByType(8192);
        waitFor("the gallery stores " + name, new Callable<Boolean>() {
            public Boolean call() {
                return gallery.hasChat() && texts(gallery.getConversation()).contains("Stored " + name);
            }
        });
    }

    /** Opens the editor (Write) over the shown chat or contact menu. */
    public static UiScreen write() throws Exception {
        choose(12);
        return editor();
    }

    /** Waits until the editor is on top (the program's TextEditor, or the phone's TextBox shown). */
    public static UiScreen editor() throws Exception {
        waitFor("the editor", new Callable<Boolean>() {
            public Boolean call() {
                UiScreen w = MainCanvas.instance.inputScreen;
                return top() == w && (w instanceof TextEditor || MidletHost.current() == w.displayable);
            }
        });
        return top();
    }

    /** Types into the phone's TextBox editor as its own text input does. */
    public static void type(String text) {
        ((TextBox) top().displayable).setString(text);
    }

    /** Send (13); when the contact's password form comes first, gives a password and ticks both boxes. */
    public static void send() throws Exception {
        choose(13);
        passwordIfAsked();
    }

    /** After a send: fills the contact's password form (61) if it is shown. */
    public static void passwordIfAsked() throws Exception {
        waitFor("the chat or the password form", new Callable<Boolean>() {
            public Boolean call() {
                UiScreen t = top();
                return t.type == 61 && MidletHost.current() == t.displayable || t == MainCanvas.mainScreen
                        || t instanceof CardDeck || t instanceof ChatScreen && ((ChatScreen) t).contact != null;
            }
        });
        if (top().type == 61) {
            password("pw", true);
        }
    }

    /** On the password form: the password, both boxes (keep it, do not ask again) ticked or not, OK. */
    public static void password(String password, boolean tick) throws Exception {
        type(361, password);
        ChoiceGroup boxes = (ChoiceGroup) top().findItem(3);
        boxes.setSelectedIndex(0, tick);
        boxes.setSelectedIndex(1, tick);
        boxes.notifyStateChanged();
        choose(7);
        waitFor("the form closes", new Callable<Boolean>() {
            public Boolean call() {
                return top().type != 61;
            }
        });
    }

    /** What the program asked the phone to vibrate (ms), in order, once recordVibrations() has run. */
    public static final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());

    /** Wraps the host's device, whose vibrate only answers false, so that vibrations records each request. */
    public static void recordVibrations() throws Exception {
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        final Device device = (Device) f.get(null);
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("vibrate")) {
                    vibrations.add((Integer) args[0]);
                }
                return m.invoke(device, args);
            }
        }));
    }
}
