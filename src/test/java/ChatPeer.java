import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The other end of a chat for the tests: a second user of the stand-in server, registered over its
 * HTTP service and logged in on a plain socket (the frame format at the top of StubServer).
 */
public final class ChatPeer {

    static final String SEP = "\u0001";

    public final String name;
    private final DataOutputStream out;
    private int seq;
    /** Every frame received, in order: {type, status, args...}. */
    private final List<String[]> frames = new ArrayList<String[]>();

    private ChatPeer(String name) throws Exception {
        this.name = name;
        Socket socket = new Socket("127.0.0.1", Phone.server.chatPort());
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
                        List<String> f = new ArrayList<String>();
                        f.add(Integer.toString(d.readShort()));
                        d.readInt();
                        f.add(Integer.toString(d.readShort()));
                        for (int i = d.readShort(); i > 0; i--) {
                            byte[] a = new byte[d.readInt()];
                            d.readFully(a);
                            f.add(new String(a, "UTF-8"));
                        }
                        synchronized (frames) {
                            frames.add(f.toArray(new String[0]));
                        }
                    }
                } catch (Exception e) { // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Registers the mobile number at the stand-in server and logs in on a socket of its own. */
    public static ChatPeer register(String mobile) throws Exception {
        String reg = "http://127.0.0.1:" + Phone.server.httpPort() + "/reg?type=getpid&pa=0&cc=NA&lo=" + mobile;
        String sid = get(reg).split(";")[1];
        String record = get(reg + "&sid=" + sid + "&chr=" + Phone.server.lastCaptcha());
        if (!record.startsWith("0;")) {
            throw new AssertionError("registration: " + record);
        }
        ChatPeer p = new ChatPeer(mobile);
        p.send(1, mobile, "secret", "1", "1", "en");
        return p;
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

    /**
     * Makes this user a contact of the phone's user, in the group ("" for none): the program asks
     * for it as its add-contact request does, and this user accepts.
     */
    public Contact befriend(String phone, String alias, String group) throws Exception {
        DeviceInfo.addContact(new Contact(0, group, name, alias, 0, 0, null), "");
        Phone.waitFor(name + " is asked", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (frames) {
                    for (String[] f : frames) {
                        if (f[0].equals("24")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        send(14, phone, "", "");
        Phone.waitFor(name + " is a contact", new Callable<Boolean>() {
            public Boolean call() {
                Contact c = Contact.findByAddress(name);
                return c != null && c.relation > 0;
            }
        });
        return Contact.findByAddress(name);
    }

    /** Sends a request of this type with these fields. */
    public synchronized void send(int type, String... fields) throws Exception {
        StringBuilder ms = new StringBuilder("ms=");
        for (int i = 0; i < fields.length; i++) {
            ms.append(i == 0 ? "" : SEP).append(fields[i]);
        }
        byte[] arg = ms.toString().getBytes("UTF-8");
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

    /** A chat message to the address (msgType 1, no flags). */
    public void say(String to, String text) throws Exception {
        send(10, to, text, "1", "0");
    }

    /** Waits for a received message (push 9) from the address whose text contains part; returns the text. */
    public String waitMessage(final String from, final String part) throws Exception {
        final String[] found = new String[1];
        try {
            Phone.waitFor(name + " receives \"" + part + "\" from " + from, new Callable<Boolean>() {
                public Boolean call() {
                    for (String[] m : messageFields()) {
                        if (m[0].equals(from) && m[5].contains(part)) {
                            found[0] = m[5];
                            return true;
                        }
                    }
                    return false;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + name + " has: " + messages());
        }
        return found[0];
    }

    /** The fields (from, time, id, msgType, flags, text) of every message received. */
    public List<String[]> messageFields() {
        List<String[]> out = new ArrayList<String[]>();
        synchronized (frames) {
            for (String[] f : frames) {
                if (f[0].equals("9") && f.length > 2) {
                    out.add(f[2].split(SEP, -1));
                }
            }
        }
        return out;
    }

    public String messages() {
        StringBuilder b = new StringBuilder();
        for (String[] m : messageFields()) {
            b.append(m[0]).append(": ").append(m[5]).append(" | ");
        }
        return b.toString();
    }
}
