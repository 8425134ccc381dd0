import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second user of the stand-in server, as a plain socket client in the test: registered through
 * the registration service, logged in to the chat server, it sends what a contact sends and
 * reads what reaches it (StubServer's frames).
 */
public final class PeerUser {

    public final String mobile;
    private final Socket socket;
    private final OutputStream out;
    private final LinkedBlockingQueue<StubServer.Frame> replies = new LinkedBlockingQueue<StubServer.Frame>();
    private final LinkedBlockingQueue<StubServer.Frame> pushes = new LinkedBlockingQueue<StubServer.Frame>();
    private int seq;

    private PeerUser(String mobile, Socket socket) throws Exception {
        this.mobile = mobile;
        this.socket = socket;
        this.out = socket.getOutputStream();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        StubServer.Frame f = StubServer.Frame.read(in);
                        (f.seq == 0 ? pushes : replies).add(f);
                    }
                } catch (Exception e) { // closed
                }
            }
        }, "peer-" + mobile);
        t.setDaemon(true);
        t.start();
    }

    /** Registers mobile with the server (getchl, then getpid with the captcha) and logs it in. */
    public static PeerUser join(StubServer server, String mobile) throws Exception {
        String reg = "http://127.0.0.1:" + server.httpPort() + "/reg?type=";
        String sid = get(reg + "getchl&getimg=true").split(";")[2];
        String[] record = get(reg + "getpid&pa=0&sid=" + sid + "&lo=" + mobile + "&chr=" + server.lastCaptcha()).split(";");
        String[] hostPort = record[8].substring("socket://".length()).split(":");
        PeerUser p = new PeerUser(mobile, new Socket(hostPort[0], Integer.parseInt(hostPort[1])));
        p.call(StubServer.LOGIN, mobile, "secret", "1", "1", "en");
        return p;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** Sends a request with these fields and returns the server's reply (status 0 expected). */
    public StubServer.Frame call(int type, String... fields) throws Exception {
        StubServer.Frame f = new StubServer.Frame(type, ++seq, 0).arg("ms=" + String.join(StubServer.SEP, fields));
        out.write(f.encode());
        out.flush();
        StubServer.Frame r = replies.poll(20, TimeUnit.SECONDS);
        if (r == null || r.status != 0) {
            throw new AssertionError("request " + type + ": " + (r == null ? "no reply" : r.args));
        }
        return r;
    }

    /** Sends a text of msgType (1 text, 2 a form or command) to an address. */
    public void say(String to, String text, int msgType) throws Exception {
        call(StubServer.MSG, to, text, Integer.toString(msgType), "0");
    }

    /** Waits for a push of this type whose record contains text; returns its fields. */
    public String[] await(int type, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        StubServer.Frame f;
        while ((f = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (f.type == type && f.args.get(0).contains(text)) {
                return f.args.get(0).split(StubServer.SEP, -1);
            }
        }
        throw new AssertionError("no push " + type + " with " + text);
    }

    /** Waits for a message from an address; returns its fields (from, time, id, msgType, flags, text). */
    public String[] message(String from) throws Exception {
        return await(StubServer.P_MSG, from + StubServer.SEP);
    }

    public void close() throws Exception {
        socket.close();
    }
}
