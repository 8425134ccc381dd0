import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * With "Chat history" on, a removed contact's chat is kept (record "hist"); a message and a
 * file sent while the connection is lost wait in the unsent list (record "usm"), which the next start
 * offers and sends again on Send. The next start runs in a JVM of its own (Phone.nextStart) on
 * this run's record stores.
 */
public class ChatUnsentTest {

    static final String ANN = "0811110001";

    @Test
    public void historyIsKeptAndUnsentMessagesGoAtTheNextStart() throws Exception {
        Phone.firstRun(ANN);
        Peer bob = Peer.register("0812220002");
        bob.befriend(ANN, "Bob", "");
        Peer cat = Peer.register("0813330003");
        cat.befriend(ANN, "Cat", "");

        Phone.settings(278, 23);
        SettingsTest.toggle(129, () -> MXit.keepHistory);
        ChatScreen chat = Phone.openChat("Cat");
        cat.say(ANN, "Keep this");
        Phone.waitShown(chat, "Keep this");
        Phone.toList();
        Phone.contactMenu("Cat");
        Phone.select(217); // remove the contact (type 104)
        Phone.answer(MainCanvas.formatString(1006, "Cat"), 343);
        Phone.waitFor("Cat removed", new Callable<Boolean>() {
            public Boolean call() {
                return Contact.findByAddress("0813330003") == null;
            }
        });
        String kept = new String(MXit.readRecord("hist"), "UTF-8");
        assertTrue(kept, kept.contains("0813330003") && kept.contains("Keep this"));

        chat = Phone.openChat("Bob");
        Phone.write();
        Phone.type("Sent offline");
        // the program logs in again once its canvas is back (showNotify), and would offer the
        // unsent list at once: its login waits for this block, which ends after the exit
        synchronized (Phone.server) {
            Phone.server.drop(ANN);
            Phone.waitFor("the connection lost", new Callable<Boolean>() {
                public Boolean call() {
                    return !MXit.loggedIn;
                }
            });
            Phone.send();
            Phone.waitShown(chat, "Sent offline");
            Phone.waitFor("the unsent list stored", () -> MXit.readRecord("usm") != null); // after the chat shows it
            // a file too, which the next start offers before the contact list is back
            Files.write(new File(Phone.root(), "note.txt").toPath(), "a note".getBytes());
            Phone.choose(MenuCommand.browseFilesCommand.getLabel());
            Phone.browse("c");
            Phone.waitShown("note.txt");
            Phone.focus("note.txt");
            Phone.choose(MenuCommand.sendFileCommand.getLabel());
            Phone.waitScreen(49);
            Phone.choose(13);
            Phone.waitFor("the file stored", () -> {
                byte[] usm = MXit.readRecord("usm");
                return usm != null && new String(usm, "UTF-8").contains("note.txt");
            });
            Phone.toList();
            Phone.exit();
        }
        assertTrue(bob.pushes(StubServer.P_MSG).isEmpty());
        String out = Phone.nextStart(Phone.home, Phone.server, ChatUnsentTest.class.getName());
        assertTrue(out, out.contains("unsent=[89] " + MXit.getString(1054)) && out.contains("Sent offline") && out.contains("note.txt"));
        assertTrue(out, out.contains("resent, usm=false"));
        bob.message(ANN, "Sent offline");
        assertEquals("a note", new String(bob.file(bob.offer("note.txt")[0]), "UTF-8"));
    }

    /** In the next start: the login offers the unsent messages; Send (13) sends them again. */
    public static void nextStart() throws Exception {
        Phone.waitScreen(89);
        System.out.println("unsent=" + Phone.shown());
        Phone.choose(13);
        Phone.waitScreen(20);
        Phone.waitFor("the messages sent", new Callable<Boolean>() {
            public Boolean call() {
                return !DeviceInfo.busy;
            }
        });
        System.out.println("resent, usm=" + (MXit.readRecord("usm") != null));
    }
}
