import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Another user of the stand-in server for the contact tests, registered over its HTTP service and
 * logged in on a plain socket (the frames at the top of StubServer); and what the server holds.
 */
final class ContactPeer {

    static final String SEP = "\u0001";

    final String name;
    private final Socket socket;
    private final DataOutputStream out;
    private int seq;
    /** Every frame received: type, status, then each arg's fields. */
    private final List<Object[]> frames = new ArrayList<Object[]>();

    private ContactPeer(String name) throws Exception {
        this.name = name;
        socket = new Socket("127.0.0.1", Phone.server.chatPort());
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
                        int type = d.readShort();
                        d.readInt();
                        List<Object> f = new ArrayList<Object>();
                        f.add(type);
                        f.add((int) d.readShort());
                        for (int i = d.readShort(); i > 0; i--) {
                            byte[] a = new byte[d.readInt()];
                            d.readFully(a);
                            f.add(new String(a, "UTF-8").split(SEP, -1));
                        }
                        synchronized (frames) {
                            frames.add(f.toArray());
                        }
                    }
                } catch (Exception e) { // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Registers the mobile number at the stand-in server and logs in. */
    static ContactPeer register(String mobile) throws Exception {
        String reg = "http://127.0.0.1:" + Phone.server.httpPort() + "/reg?type=getpid&pa=0&cc=NA&lo=" + mobile;
        String sid = get(reg).split(";")[1];
        String record = get(reg + "&sid=" + sid + "&chr=" + Phone.server.lastCaptcha());
        if (!record.startsWith("0;")) {
            throw new AssertionError("registration: " + record);
        }
        return login(mobile);
    }

    /** Logs the registered user in on a new socket. */
    static ContactPeer login(String mobile) throws Exception {
        ContactPeer p = new ContactPeer(mobile);
        p.send(1, mobile, "secret", "1", "1", "en");
        p.waitFor(1, "");
        return p;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                b.write(c);
            }
            return b.toString("UTF-8");
        }
    }

    synchronized void send(int type, String... fields) throws Exception {
        byte[] arg = ("ms=" + String.join(SEP, fields)).getBytes("UTF-8");
        out.writeInt(2 + 4 + 2 + 2 + 4 + arg.length + 4);
        out.writeShort(type);
        out.writeInt(++seq);
        out.writeShort(0);
        out.writeShort(1);
        out.writeInt(arg.length);
        out.write(arg);
        out.writeInt(-1);
        out.flush();
    }

    /**
     * Waits for a frame of this type with a record whose fields, joined by '|', contain part;
     * returns that record's fields.
     */
    String[] waitFor(final int type, final String part) throws Exception {
        final String[][] found = new String[1][];
        Phone.waitFor(name + " receives a frame " + type + " with " + part, new Callable<Boolean>() {
            public Boolean call() {
                synchronized (frames) {
                    for (Object[] f : frames) {
                        for (int i = 2; (Integer) f[0] == type && i < f.length; i++) {
                            if (String.join("|", (String[]) f[i]).contains(part)) {
                                found[0] = (String[]) f[i];
                                return true;
                            }
                        }
                    }
                    return false;
                }
            }
        });
        return found[0];
    }

    /** The user's roster at the server: address -> "alias|group|mutual". */
    static String roster(String user) throws Exception {
        Field f = StubServer.class.getDeclaredField("users");
        f.setAccessible(true);
        synchronized (Phone.server) {
            StubServer.User u = ((Map<String, StubServer.User>) f.get(Phone.server)).get(user);
            StringBuilder b = new StringBuilder();
            for (StubServer.Entry e : u.roster.values()) {
                b.append(e.addr).append('=').append(e.alias).append('|').append(e.group).append('|').append(e.mutual).append("; ");
            }
            return b.append("blocked ").append(u.blocked).toString();
        }
    }

    void close() throws Exception {
        socket.close();
    }

    // ---- the program's side: its contact list, driven by keys and commands

    /** The row of the contact list whose text starts with text, or null. */
    static ItemNode row(String text) {
        ListScreen list = MainCanvas.mainScreen;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i).getDisplayText().startsWith(text)) {
                return list.getItem(i);
            }
        }
        return null;
    }

    /** Waits until the contact list shows a row that starts with text (or none, if !shown). */
    static void waitRow(final String text, final boolean shown) throws Exception {
        Phone.waitFor("the list " + (shown ? "shows " : "hides ") + text, new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top() == MainCanvas.mainScreen && (row(text) != null) == shown;
            }
        });
    }

    /** Moves down the contact list with the DOWN key until the row that starts with text is selected. */
    static void select(final String text) throws Exception {
        waitRow(text, true);
        for (int i = 0; !MainCanvas.mainScreen.getSelectedItem().getDisplayText().startsWith(text); i++) {
            if (i > 20) {
                throw new AssertionError("cannot reach " + text + " on " + Phone.shown());
            }
            final ItemNode at = MainCanvas.mainScreen.getSelectedItem();
            MidletHost.key(-2);
            Phone.waitFor("the next row", new Callable<Boolean>() {
                public Boolean call() {
                    return MainCanvas.mainScreen.getSelectedItem() != at;
                }
            });
        }
    }

    /** The contact menu (Contact, the middle softkey) of the row that starts with text; chooses item. */
    static void contactMenu(String text, int item) throws Exception {
        select(text);
        Phone.choose(145);
        Phone.waitScreen(103);
        Phone.select(item);
    }

    /** Options, Contacts (menu 29, whose last item is 224), then the item. */
    static void menu(int item) throws Exception {
        Phone.waitScreen(20);
        Phone.choose(206);
        Phone.waitFor("the contacts menu", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type == 29 && ((ListScreen) Phone.top()).findItemByKey(224) != null;
            }
        });
        Phone.select(item);
    }

    /** Waits for an alert (over a list, or over a form) that says text; chooses the command labelled id. */
    static void answer(final String text, int id) throws Exception {
        Phone.waitFor("an alert that says " + text, new Callable<Boolean>() {
            public Boolean call() {
                UiScreen top = Phone.top();
                // an alert over a list has its softkeys once they are its own commands
                return (top.type == 1 && top.commands.contains(MainCanvas.leftCommand) || top.type == 59)
                        && !MainCanvas.instance.active && Phone.shown().contains(text);
            }
        });
        Phone.choose(id);
    }
}
