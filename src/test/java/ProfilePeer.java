import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Another user of the stand-in server for the profile and presence tests: registered over its HTTP
 * service, logged in on a plain socket, speaking the frames described at the top of StubServer.
 */
public final class ProfilePeer {

    static final String SEP = "\u0001";

    public final String name;
    private final Socket socket;
    private final DataOutputStream out;
    private int seq;
    /** By push type: how many pushes the waits have gone past. */
    private final int[] seen = new int[64];
    /** Every frame received, in order: {int[] {type, seq, status}, List of args, blob or null}. */
    private final List<Object[]> frames = new ArrayList<Object[]>();

    private ProfilePeer(String name) throws Exception {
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
                        int type = d.readShort(), seq = d.readInt(), status = d.readShort();
                        List<String> args = new ArrayList<String>();
                        for (int i = d.readShort(); i > 0; i--) {
                            byte[] a = new byte[d.readInt()];
                            d.readFully(a);
                            args.add(new String(a, "UTF-8"));
                        }
                        int n = d.readInt();
                        byte[] blob = n < 0 ? null : new byte[n];
                        if (blob != null) {
                            d.readFully(blob);
                        }
                        synchronized (frames) {
                            frames.add(new Object[] {new int[] {type, seq, status}, args, blob});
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
    public static ProfilePeer register(String mobile) throws Exception {
        String reg = "http://127.0.0.1:" + Phone.server.httpPort() + "/reg?type=getpid&pa=0&cc=NA&lo=" + mobile;
        String sid = get(reg).split(";")[1];
        String record = get(reg + "&sid=" + sid + "&chr=" + Phone.server.lastCaptcha());
        if (!record.startsWith("0;")) {
            throw new AssertionError("registration: " + record);
        }
        ProfilePeer p = new ProfilePeer(mobile);
        p.call(1, mobile, "1357924", "1", "1", "en");
        return p;
    }

    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read()) {
                b.write(c);
            }
            return b.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Sends a request of this type with these fields; returns its seq. */
    public synchronized int send(byte[] blob, int type, String... fields) throws Exception {
        StringBuilder ms = new StringBuilder("ms=");
        for (int i = 0; i < fields.length; i++) {
            ms.append(i == 0 ? "" : SEP).append(fields[i]);
        }
        byte[] arg = ms.toString().getBytes("UTF-8");
        out.writeInt(2 + 4 + 2 + 2 + 4 + arg.length + 4 + (blob == null ? 0 : blob.length));
        out.writeShort(type);
        out.writeInt(++seq);
        out.writeShort(0);
        out.writeShort(1);
        out.writeInt(arg.length);
        out.write(arg);
        out.writeInt(blob == null ? -1 : blob.length);
        if (blob != null) {
            out.write(blob);
        }
        out.flush();
        return seq;
    }

    /** Sends a request and waits for its reply: the fields of its first arg (or the error text). */
    public String[] call(int type, String... fields) throws Exception {
        return reply(send(null, type, fields));
    }

    /** Waits for the reply to the request of this seq; returns its fields, and its blob as last. */
    public Object[] replyFrame(final int seq) throws Exception {
        final Object[][] found = new Object[1][];
        Phone.waitFor(name + " gets the reply to request " + seq, () -> {
            synchronized (frames) {
                for (Object[] f : frames) {
                    if (((int[]) f[0])[1] == seq) {
                        found[0] = f;
                    }
                }
            }
            return found[0] != null;
        });
        if (((int[]) found[0][0])[2] != 0) {
            throw new AssertionError(name + ": request " + seq + " failed: " + found[0][1]);
        }
        return found[0];
    }

    public String[] reply(int seq) throws Exception {
        List<?> args = (List<?>) replyFrame(seq)[1];
        return args.isEmpty() ? new String[0] : ((String) args.get(0)).split(SEP, -1);
    }

    /** The bytes of the file of this id at the server (FILE_GET). */
    public byte[] file(String id) throws Exception {
        return (byte[]) replyFrame(send(null, 29, id, "0", "0"))[2];
    }

    /** The reply status of a login with this name and PIN on a socket of its own (0 = logged in). */
    public static int login(String name, String pin) throws Exception {
        ProfilePeer p = new ProfilePeer(name);
        try {
            p.send(null, 1, name, pin, "1", "1", "en");
            Phone.waitFor("the login reply", () -> p.frames.size() > 0);
            return ((int[]) p.frames.get(0)[0])[2];
        } finally {
            p.close();
        }
    }

    /** The records (fields of each arg) of the pushes of this type received so far, oldest first. */
    public List<String[]> pushes(int type) {
        List<String[]> out = new ArrayList<String[]>();
        synchronized (frames) {
            for (Object[] f : frames) {
                if (((int[]) f[0])[0] == type && ((int[]) f[0])[1] == 0) {
                    for (Object a : (List<?>) f[1]) {
                        out.add(((String) a).split(SEP, -1));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Waits for the next push of this type (after the one the last wait found) whose record starts
     * with these fields (null = any); returns its record.
     */
    public String[] waitPush(final int type, final String... start) throws Exception {
        final String[][] found = new String[1][];
        Phone.waitFor(name + " gets push " + type + " " + java.util.Arrays.asList(start), () -> {
            List<String[]> all = pushes(type);
            for (int k = seen[type]; k < all.size() && found[0] == null; k++) {
                String[] r = all.get(k);
                boolean ok = r.length >= start.length;
                for (int i = 0; ok && i < start.length; i++) {
                    ok = start[i] == null || start[i].equals(r[i]);
                }
                if (ok) {
                    found[0] = r;
                    seen[type] = k + 1;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Asks the phone's user to be a contact; the phone takes the request (View, a name, OK), and
     * both see each other online.
     */
    public void befriend(String phone, String alias) throws Exception {
        call(11, phone, "", "", "0", "hello");
        Phone.waitFor("the request", () -> Phone.top().type == 1 && Phone.shown().contains(": hello"));
        Phone.choose(4);
        Phone.waitScreen(53);
        Phone.type(272, alias);
        Phone.choose(7);
        waitPush(3, phone, null, null, "0", "1");
        toList();
    }

    /** Back to the contact list: the LEFT key (Back) on the canvas, Back on a native screen. */
    public static void toList() throws Exception {
        for (int i = 0; i < 6 && Phone.top() != MainCanvas.mainScreen; i++) {
            if (Phone.top().displayable != null) {
                Phone.choose(1);
            } else {
                MidletHost.key(-3);
            }
            Thread.sleep(300);
        }
        Phone.waitScreen(20);
    }

    /** From the contact list: Options, Me, then the row of this text id. */
    public static void me(int row) throws Exception {
        Phone.choose(276);
        Phone.waitFor("the Me menu", () -> Phone.shown().startsWith("[101] Options | " + MXit.getString(139) + " |"));
        Phone.select(row);
    }

    /** Moves the contact list's selection down to the row with this text (no FIRE). */
    public static void highlight(final String label) throws Exception {
        final ListScreen list = MainCanvas.mainScreen;
        for (int i = 0; i < list.getItemCount() && !label.equals(list.getSelectedItem().getDisplayText()); i++) {
            final int row = list.getSelectedIndex2();
            MidletHost.key(-2);
            Phone.waitFor("the next row", () -> list.getSelectedIndex2() != row);
        }
        Phone.waitFor(label + " selected", () -> label.equals(list.getSelectedItem().getDisplayText()));
    }

    /** The texts the phone draws on its shown canvas now, in drawing order. */
    public static String drawn() {
        final StringBuffer b = new StringBuffer();
        final Graphics g = Image.createImage(240, 320).getGraphics();
        MidletHost.display().paint(new Graphics() {
            public void drawString(String s, int x, int y, int a) { b.append(s).append(" | "); }
            public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
            public void drawChars(char[] c, int o, int n, int x, int y, int a) { drawString(new String(c, o, n), x, y, a); }
            public void drawChar(char c, int x, int y, int a) { b.append(c); }
            public void translate(int x, int y) { g.translate(x, y); }
            public int getTranslateX() { return g.getTranslateX(); }
            public int getTranslateY() { return g.getTranslateY(); }
            public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
            public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
            public int getClipX() { return g.getClipX(); }
            public int getClipY() { return g.getClipY(); }
            public int getClipWidth() { return g.getClipWidth(); }
            public int getClipHeight() { return g.getClipHeight(); }
            public void setColor(int c) { g.setColor(c); }
            public void setColor(int r, int gr, int bl) { g.setColor(r, gr, bl); }
            public int getColor() { return g.getColor(); }
            public void setFont(Font f) { g.setFont(f); }
            public Font getFont() { return g.getFont(); }
            public void drawImage(Image i, int x, int y, int a) { }
            public void drawRegion(Image i, int a, int b, int c, int d, int e, int x, int y, int f) { }
            public void drawRGB(int[] r, int o, int l, int x, int y, int w, int h, boolean a) { }
            public void drawLine(int a, int b, int c, int d) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
            public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
            public void drawArc(int x, int y, int w, int h, int a, int b) { }
            public void fillArc(int x, int y, int w, int h, int a, int b) { }
            public void fillTriangle(int a, int b, int c, int d, int e, int f) { }
        });
        return b.toString();
    }

    public void close() throws Exception {
        socket.close();
    }
}
