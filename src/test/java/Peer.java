import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Another user of the stand-in server for the tests: registered over its HTTP service and logged
 * in on a plain socket of its own (the frames at the top of StubServer). It sends what a contact
 * sends and reads what reaches it; and it reads what the server holds.
 */
public final class Peer {

    public final String name;
    private final Socket socket;
    private int seq;
    /** Every frame received, in order. */
    private final List<StubServer.Frame> frames = new ArrayList<StubServer.Frame>();
    /** By push type: how many pushes of that type the waits have gone past. */
    private final int[] seen = new int[64];

    private Peer(String name) throws Exception {
        this.name = name;
        socket = new Socket("127.0.0.1", Phone.server.chatPort());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    StubServer.Frame f = StubServer.Frame.read(in);
                    synchronized (frames) {
                        frames.add(f);
                    }
                }
            } catch (Exception e) { // closed
            }
        }, "peer-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** Registers the mobile number at the stand-in server (getpid, answering its captcha) and logs it in. */
    public static Peer register(String mobile) throws Exception {
        String reg = "http://127.0.0.1:" + Phone.server.httpPort() + "/reg?type=getpid&pa=0&cc=NA&lo=" + mobile;
        String sid = get(reg).split(";")[1];
        String record = get(reg + "&sid=" + sid + "&chr=" + Phone.server.lastCaptcha());
        if (!record.startsWith("0;")) {
            throw new AssertionError("registration: " + record);
        }
        return login(mobile);
    }

    /** A user the phone's user (address phone) does not know: registers, writes "hello", and the contact list shows it. */
    public static Peer stranger(String mobile, String phone) throws Exception {
        Peer p = register(mobile);
        p.say(phone, "hello");
        Phone.waitRow(mobile, true);
        return p;
    }

    /** Logs the registered user in on a new socket. */
    public static Peer login(String mobile) throws Exception {
        Peer p = new Peer(mobile);
        p.call(StubServer.LOGIN, mobile, "secret", "1", "1", "en");
        return p;
    }

    /** The reply status of a login with this name and PIN on a socket of its own (0 = logged in). */
    public static int loginStatus(String name, String pin) throws Exception {
        Peer p = new Peer(name);
        try {
            return p.reply(p.send(null, StubServer.LOGIN, name, pin, "1", "1", "en")).status;
        } finally {
            p.close();
        }
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                b.write(c);
            }
            return b.toString("UTF-8");
        }
    }

    /** Sends a request of this type with these fields and the blob (or null); returns its seq. */
    public synchronized int send(byte[] blob, int type, String... fields) throws Exception {
        StubServer.Frame f = new StubServer.Frame(type, ++seq, 0).arg("ms=" + String.join(StubServer.SEP, fields));
        f.blob = blob;
        OutputStream o = socket.getOutputStream();
        o.write(f.encode());
        o.flush();
        return seq;
    }

    /** Waits for the reply to the request of this seq. */
    public StubServer.Frame reply(final int seq) throws Exception {
        final StubServer.Frame[] found = new StubServer.Frame[1];
        Phone.waitFor(name + " gets the reply to request " + seq, () -> {
            synchronized (frames) {
                for (StubServer.Frame f : frames) {
                    found[0] = f.seq == seq ? f : found[0];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Sends a request and waits for its reply, which must say ok; returns the reply (its fields(), its blob). */
    public StubServer.Frame request(byte[] blob, int type, String... fields) throws Exception {
        StubServer.Frame r = reply(send(blob, type, fields));
        if (r.status != 0) {
            throw new AssertionError(name + ": request " + type + " failed: " + r.args);
        }
        return r;
    }

    /** As request, without a blob; returns the fields of the reply. */
    public String[] call(int type, String... fields) throws Exception {
        return request(null, type, fields).fields();
    }

    /** A text message (msgType 1, no flags) to the address. */
    public void say(String to, String text) throws Exception {
        say(to, text, 1, 0);
    }

    /** A message of msgType (1 a text, 2 a form or command) with these flags to the address. */
    public void say(String to, String text, int msgType, int flags) throws Exception {
        call(StubServer.MSG, to, text, Integer.toString(msgType), Integer.toString(flags));
    }

    /** Sends a file to the address; returns its id at the server. */
    public String sendFile(String to, String fileName, byte[] data, int flags) throws Exception {
        return request(data, StubServer.FILE_SEND, to, fileName, "" + data.length, "0", "", "" + flags).fields()[0];
    }

    /** The bytes of the stored file of this id, part by part as the server gives them (FILE_GET). */
    public byte[] file(String id) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int total = 1; b.size() < total;) {
            StubServer.Frame r = request(null, StubServer.FILE_GET, id, "" + b.size(), "0");
            total = Integer.parseInt(r.fields()[2]);
            b.write(r.blob);
        }
        return b.toByteArray();
    }

    /** Waits for the offer of the file named so; returns its fields (id, from, name, size, type, description, flags). */
    public String[] offer(String fileName) throws Exception {
        return waitPush(StubServer.P_FILE_OFFER, null, null, fileName);
    }

    /**
     * Makes this user a contact of the phone's user (address phone), under the alias, in the group
     * ("" for none): the program asks for it as its add-contact request does, this user accepts,
     * and both see each other online.
     */
    public void befriend(String phone, String alias, String group) throws Exception {
        DeviceInfo.addContact(new Contact(0, group, name, alias, 0, 0, null), "");
        waitPush(StubServer.P_INVITE, phone);
        call(StubServer.ACCEPT, phone, "", "");
        waitPush(StubServer.P_CONTACT, phone, null, null, "0", "1");
        Phone.waitFor(name + " online on the list", () -> {
            Contact c = Contact.findByAddress(name);
            return c != null && c.relation > 0;
        });
    }

    /** The records of the pushes of this type received so far, oldest first. */
    public List<String[]> pushes(int type) {
        List<String[]> out = new ArrayList<String[]>();
        synchronized (frames) {
            for (StubServer.Frame f : frames) {
                for (int i = 0; f.type == type && f.seq == 0 && i < f.args.size(); i++) {
                    out.add(f.args.get(i).split(StubServer.SEP, -1));
                }
            }
        }
        return out;
    }

    /**
     * Waits for the next push of this type (after the one the last wait for that type found)
     * whose record starts with these fields (null = any); returns its record.
     */
    public String[] waitPush(int type, final String... start) throws Exception {
        return next(type, "push " + type + " " + Arrays.asList(start), r -> {
            boolean ok = r.length >= start.length;
            for (int i = 0; ok && i < start.length; i++) {
                ok = start[i] == null || start[i].equals(r[i]);
            }
            return ok;
        });
    }

    /**
     * Waits for the next message from the address (null = anyone) whose text contains part;
     * returns its fields (from, time, id, msgType, flags, text).
     */
    public String[] message(final String from, final String part) throws Exception {
        try {
            return next(StubServer.P_MSG, "\"" + part + "\" from " + from,
                    r -> (from == null || from.equals(r[0])) && r[5].contains(part));
        } catch (AssertionError e) {
            StringBuilder b = new StringBuilder();
            for (String[] m : pushes(StubServer.P_MSG)) {
                b.append(m[0]).append(": ").append(m[5]).append(" | ");
            }
            throw new AssertionError(e.getMessage() + "; " + name + " has: " + b);
        }
    }

    private String[] next(final int type, String what, final Predicate<String[]> match) throws Exception {
        final String[][] found = new String[1][];
        Phone.waitFor(name + " gets " + what, () -> {
            List<String[]> all = pushes(type);
            for (int k = seen[type]; k < all.size() && found[0] == null; k++) {
                if (match.test(all.get(k))) {
                    found[0] = all.get(k);
                    seen[type] = k + 1;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public void close() throws Exception {
        socket.close();
    }

    /** The user's account at the stand-in server; read or change it under the server's lock. */
    @SuppressWarnings("unchecked")
    static StubServer.User account(String user) throws Exception {
        Field f = StubServer.class.getDeclaredField("users");
        f.setAccessible(true);
        return ((Map<String, StubServer.User>) f.get(Phone.server)).get(user);
    }

    /** The user's roster at the server: "address=alias|group|mutual; ...", then who the user blocked. */
    static String roster(String user) throws Exception {
        synchronized (Phone.server) {
            StubServer.User u = account(user);
            StringBuilder b = new StringBuilder();
            for (StubServer.Entry e : u.roster.values()) {
                b.append(e.addr).append('=').append(e.alias).append('|').append(e.group).append('|').append(e.mutual).append("; ");
            }
            return b.append("blocked ").append(u.blocked).toString();
        }
    }
}
