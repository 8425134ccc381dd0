import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * For the file tests: another user of the stand-in server on a plain socket (StubServer.Frame),
 * who sends and receives files; and the phone's own steps around files.
 */
public final class FilePeer {

    final String name;
    private final Socket socket;
    private int seq;
    private final Vector<StubServer.Frame> frames = new Vector<StubServer.Frame>();

    /** Registers the mobile number at the stand-in server and logs in. */
    FilePeer(String mobile) throws Exception {
        name = mobile;
        String reg = "http://127.0.0.1:" + Phone.server.httpPort() + "/reg?type=getpid&pa=0&cc=NA&lo=" + mobile;
        get(reg + "&sid=" + get(reg).split(";")[1] + "&chr=" + Phone.server.lastCaptcha());
        socket = new Socket("127.0.0.1", Phone.server.chatPort());
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    frames.add(StubServer.Frame.read(in));
                }
            } catch (Exception e) { // closed
            }
        });
        t.setDaemon(true);
        t.start();
        call(1, null, mobile, "secret", "1", "1", "en");
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(read(in), "UTF-8");
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            b.write(c);
        }
        return b.toByteArray();
    }

    /** Sends a request (with the blob) and returns its reply. */
    StubServer.Frame call(int type, byte[] blob, String... fields) throws Exception {
        StubServer.Frame f = new StubServer.Frame(type, ++seq, 0).arg("ms=" + String.join("\u0001", fields));
        f.blob = blob;
        OutputStream o = socket.getOutputStream();
        o.write(f.encode());
        o.flush();
        int s = seq;
        return frame(type, "", s);
    }

    /** Waits for the frame of the type and seq (0: a push) whose fields, joined by ';', contain part. */
    private StubServer.Frame frame(int type, String part, int seq) throws Exception {
        StubServer.Frame[] found = new StubServer.Frame[1];
        Phone.waitFor(name + " receives " + type + " " + part, () -> {
            for (StubServer.Frame f : new Vector<StubServer.Frame>(frames)) {
                if (f.type == type && f.seq == seq && String.join(";", f.fields()).contains(part)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The fields of the first push of the type that contains part. */
    String[] push(int type, String part) throws Exception {
        return frame(type, part, 0).fields();
    }

    /** Makes this user a contact of the phone's user, in the group: the program asks, this user accepts. */
    void befriend(String phone, String group) throws Exception {
        DeviceInfo.addContact(new Contact(0, group, name, name, 0, 0, null), "");
        push(24, phone);
        call(14, null, phone, "", "");
        Phone.waitFor(name + " on the list", () -> Contact.findByAddress(name) != null && Contact.findByAddress(name).relation > 0);
    }

    /** Sends a file to the address; returns its id at the server. */
    String send(String to, String fileName, byte[] data, int flags) throws Exception {
        return call(27, data, to, fileName, "" + data.length, "0", "", "" + flags).fields()[0];
    }

    /** A chat message with these flags. */
    void say(String to, String text, int flags) throws Exception {
        call(10, null, to, text, "1", "" + flags);
    }

    /** The offer of the file named so: its fields (id, from, name, size, type, description, flags) and bytes. */
    byte[] receive(String fileName, String[] offer) throws Exception {
        String[] f = push(25, fileName);
        System.arraycopy(f, 0, offer, 0, Math.min(f.length, offer.length));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int total = 1; b.size() < total;) {
            StubServer.Frame r = call(29, null, f[0], "" + b.size(), "0");
            total = Integer.parseInt(r.fields()[2]);
            b.write(r.blob);
        }
        return b.toByteArray();
    }

    // ---- the phone's steps

    /** The JSR-75 folder of root c/ (MicroEmulator's under ${user.home}). */
    static File root() {
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        return c;
    }

    /** Back to the contact list, then into the chat of the contact labelled so. */
    static void chat(String label) throws Exception {
        toList();
        Phone.select(label);
        Phone.waitFor("the chat with " + label, () -> MainCanvas.currentMenu() instanceof ChatScreen
                && ((ChatScreen) MainCanvas.currentMenu()).contact == Contact.findByAddress(label));
    }

    static void toList() throws Exception {
        for (int i = 0; i < 6 && Phone.top() != MainCanvas.mainScreen; i++) {
            UiScreen from = Phone.top();
            MidletHost.key(-7);
            Phone.waitFor("a step back", () -> Phone.top() != from);
        }
        Phone.waitScreen(20);
    }

    /** The entry of the options menu (left softkey) that runs the command. */
    static void option(MenuCommand c) throws Exception {
        UiScreen from = Phone.top();
        Phone.waitFor("the options menu", () -> {
            if (Phone.top() == from) {
                MidletHost.key(-6);
                Thread.sleep(300);
            }
            return Phone.top() != from && Phone.top().type == 27;
        });
        Phone.select(c.getLabel());
    }

    /** Moves down the shown list to the row with the text, without choosing it. */
    static void focus(String label) throws Exception {
        for (int i = 0; i < 30 && !label.equals(MainCanvas.currentMenu().selectedText()); i++) {
            int row = MainCanvas.currentMenu().getSelectedIndex2();
            MidletHost.key(-2);
            Phone.waitFor("the next row", () -> MainCanvas.currentMenu().getSelectedIndex2() != row);
        }
        Phone.waitFor(label, () -> label.equals(MainCanvas.currentMenu().selectedText()));
    }

    /** Chooses the newest link of the shown chat with the text id: down to the last link, up to it, FIRE. */
    static void link(int id) throws Exception {
        Phone.waitFor("a chat", () -> MainCanvas.currentMenu() instanceof ChatScreen && ((ChatScreen) MainCanvas.currentMenu()).contact != null);
        ListScreen chat = MainCanvas.currentMenu();
        for (int key : new int[] {-2, -1}) {
            for (int i = 0; i <= chat.getItemCount(); i++) {
                ItemNode at = chat.getSelectedItem();
                if (key == -1 && at != null && MXit.getString(id).equals(at.getDisplayText())) {
                    MidletHost.key(-5);
                    return;
                }
                int was = chat.getSelectedIndex2(), line = ((ChatScreen) chat).firstLine;
                MidletHost.key(key);
                for (int t = 0; t < 20 && chat.getSelectedIndex2() == was && ((ChatScreen) chat).firstLine == line; t++) {
                    Thread.sleep(50);
                }
                if (chat.getSelectedIndex2() == was && ((ChatScreen) chat).firstLine == line) {
                    break;
                }
            }
        }
        throw new AssertionError("no link " + MXit.getString(id) + " on " + Phone.shown());
    }

    /** Waits until the shown screen has the text. */
    static void shows(String text) throws Exception {
        Phone.waitFor(text, () -> Phone.shown().contains(text));
    }

    /** A WAV of n silent 8-bit samples, with the i-th sample set to i where mark (so copies can be told apart). */
    static byte[] wav(int n, boolean mark) throws Exception {
        byte[] pcm = new byte[n];
        for (int i = 0; mark && i < n; i++) {
            pcm[i] = (byte) i;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), n),
                AudioFileFormat.Type.WAVE, o);
        return o.toByteArray();
    }
}
