import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Exit while logged in, with an away message (#7): it goes to the online contacts who wrote in
 * this session, and to no other; then "Logging out" and the logout.
 */
public class ExitTest {

    static final String ME = "0812100001";

    @Test
    public void exitSendsTheAwayMessageThenLogsOut() throws Exception {
        Phone.startRegistered(ME);
        Peer bob = Peer.register("0812100002");
        bob.befriend(ME, "Bob", "");
        Peer carl = Peer.register("0812100003");
        carl.befriend(ME, "Carl", "");
        bob.say(ME, "are you there?"); // a chat with Bob; Carl does not write
        Phone.waitFor("Bob's message", () -> Contact.findByAddress(bob.name).hasChat());

        MidletHost.keys("#7");
        Phone.waitScreen(96);
        assertEquals(MXit.getString(629), ((TextBox) MidletHost.current()).getTitle());
        ((TextBox) MidletHost.current()).setString("Gone fishing");
        Phone.choose(7);
        Phone.waitScreen(20);

        Phone.choose(213);
        Field page = MainCanvas.class.getDeclaredField("loadingText");
        page.setAccessible(true);
        Phone.waitFor("Logging out", () -> MainCanvas.instance.loadingShown && MXit.getString(105).equals(page.get(MainCanvas.instance)));
        bob.waitPush(StubServer.P_PRESENCE, ME, "0"); // logged out
        List<String[]> toBob = bob.pushes(StubServer.P_MSG);
        assertEquals("the away message, before the logout", ME + " Gone fishing",
                toBob.get(toBob.size() - 1)[0] + " " + toBob.get(toBob.size() - 1)[5]);
        carl.waitPush(StubServer.P_PRESENCE, ME, "0");
        for (String[] m : carl.pushes(StubServer.P_MSG)) {
            assertNotEquals("Carl did not write", ME, m[0]);
        }
        Phone.waitFor("the program ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MXit));
    }
}
