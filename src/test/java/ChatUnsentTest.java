import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * E13: with "Chat history" on, a removed contact's chat is kept (record "hist"); a message sent
 * while the connection is lost waits in the unsent list (record "usm"), which the next start
 * offers and sends again on Send. The next start runs in a JVM of its own (ChatUnsentStart) on
 * this run's record stores.
 */
public class ChatUnsentTest {

    static final String ANN = "0811110001";

    @Test
    public void historyIsKeptAndUnsentMessagesGoAtTheNextStart() throws Exception {
        File home = Phone.home();
        StubServer server = StubServer.start(0, 0, "stubs/data");
        Phone.start(server, "file");
        Phone.register(ANN, "2468013", "Ann Smith");
        ChatPeer bob = ChatPeer.register("0812220002");
        bob.befriend(ANN, "Bob", "");
        ChatPeer cat = ChatPeer.register("0813330003");
        cat.befriend(ANN, "Cat", "");

        Phone.choose(208);
        Phone.waitScreen(22);
        Phone.select(278);
        Phone.waitScreen(23);
        Phone.select(129);
        Phone.waitFor("history kept", new Callable<Boolean>() {
            public Boolean call() {
                return MXit.keepHistory;
            }
        });
        ChatScreen chat = ChatPhone.open("Cat");
        cat.say(ANN, "Keep this");
        ChatPhone.waitShown(chat, "Keep this");
        ChatPhone.toList();
        ChatTest.selectRow("Cat");
        Phone.choose(145);
        Phone.waitScreen(103);
        Phone.select(217); // remove the contact (type 104)
        Phone.waitFor("the question", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().style == 4;
            }
        });
        Phone.choose(343);
        Phone.waitFor("Cat removed", new Callable<Boolean>() {
            public Boolean call() {
                return Contact.findByAddress("0813330003") == null;
            }
        });
        String kept = new String(MXit.readRecord("hist"), "UTF-8");
        assertTrue(kept, kept.contains("0813330003") && kept.contains("Keep this"));

        chat = ChatPhone.open("Bob");
        ChatPhone.write();
        ChatPhone.type("Sent offline");
        server.drop(ANN); // the program logs in again 5 s later
        Phone.waitFor("the connection lost", new Callable<Boolean>() {
            public Boolean call() {
                return !MXit.loggedIn;
            }
        });
        ChatPhone.send();
        ChatPhone.waitShown(chat, "Sent offline");
        assertNotNull(MXit.readRecord("usm"));
        ChatPhone.toList();
        Phone.exit();
        assertTrue(bob.messageFields().isEmpty());

        String out = nextStart(home, server);
        assertTrue(out, out.contains("unsent=[89] " + MXit.getString(1054)) && out.contains("Sent offline"));
        assertTrue(out, out.contains("resent, usm=false"));
        bob.waitMessage(ANN, "Sent offline");
    }

    /** Runs ChatUnsentStart on this run's record stores (user.home) against the server; returns its output. */
    static String nextStart(File home, StubServer s) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djava.awt.headless=true", "ChatUnsentStart", Integer.toString(s.httpPort())).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
        }
        assertTrue("the next start ends", p.waitFor(60, TimeUnit.SECONDS));
        return out.toString("UTF-8");
    }
}
