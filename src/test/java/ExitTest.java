import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Exit while logged in: the away message goes to the contacts chatting, then "Logging out" and the logout. */
public class ExitTest {

    static final String ME = "0812100001", PEER = "0812100002";

    @Test
    public void exitSendsTheAwayMessageThenLogsOut() throws Exception {
        Phone.startRegistered(ME);
        PeerUser peer = PeerUser.join(Phone.server, PEER);
        peer.call(StubServer.ADD, ME, "Ann", "", "0", "hi"); // accepted: both online to each other
        Phone.waitScreen(1);
        Phone.choose(4);
        Phone.waitScreen(53);
        Phone.choose(7);
        Phone.waitFor("the contact online", () -> Contact.findByAddress(PEER).isOnline());
        peer.say(ME, "are you there?", 1); // a chat with it
        Phone.waitFor("the chat", () -> Contact.findByAddress(PEER).hasChat());

        Phone.choose(276); // Me, Away message
        Phone.waitFor("the Me menu", () -> Phone.shown().contains(MXit.getString(629)));
        Phone.select(629);
        Phone.waitScreen(96);
        ((TextBox) Phone.top().displayable).setString("Gone fishing");
        Phone.choose(7);
        Phone.waitScreen(20);

        Phone.choose(213);
        Field page = MainCanvas.class.getDeclaredField("keyBuffer");
        page.setAccessible(true);
        Phone.waitFor("Logging out", () -> MainCanvas.instance.active && MXit.getString(105).equals(page.get(MainCanvas.instance)));
        assertEquals("Gone fishing", peer.message(ME)[5]);
        assertEquals("0", peer.await(StubServer.P_PRESENCE, ME)[1]); // logged out after it
        Phone.waitFor("the program ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MXit));
    }
}
