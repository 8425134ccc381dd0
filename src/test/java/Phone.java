import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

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
                return MainCanvas.state == 3 && top().type != -2 && !MainCanvas.instance.active;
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

    /** Sign in on the welcome screen; on the terms (screen type 77) ticks the box and chooses Done; ends at form 0. */
    public static void signIn() throws Exception {
        choose(15);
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
        ChoiceGroup g = (ChoiceGroup) item(249);
        g.setSelectedIndex(gender, true);
        g.notifyStateChanged();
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
        ChoiceGroup g = (ChoiceGroup) f.get(1);
        for (int i = 0; i < g.size(); i++) {
            if (g.getString(i).equals(name)) {
                g.setSelectedIndex(i, true);
                g.notifyStateChanged();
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
        final String label = MXit.getString(id);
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
        final ListScreen list = MainCanvas.currentMenu();
        for (int i = 0; i < list.getItemCount() && !label.equals(list.getSelectedItem().getDisplayText()); i++) {
            final int row = list.getSelectedIndex2();
            MidletHost.key(-2);
            waitFor("the next row", new Callable<Boolean>() {
                public Boolean call() {
                    return list.getSelectedIndex2() != row;
                }
            });
        }
        if (!label.equals(list.getSelectedItem().getDisplayText())) {
            throw new AssertionError("no row " + label + " on " + shown());
        }
        MidletHost.key(-5);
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
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + copy, "-Djava.awt.headless=true", "NextStart", Integer.toString(s.httpPort()),
                probe == null ? "" : probe).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
        }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the next start does not end");
        }
        return out.toString("UTF-8");
    }

    /** Waits until the top screen is of this type. */
    public static void waitScreen(final int type) throws Exception {
        waitFor("screen type " + type, new Callable<Boolean>() {
            public Boolean call() {
                return top().type == type && !MainCanvas.instance.active;
            }
        });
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
            MidletHost.waitFor(what, 15000, condition);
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
}
