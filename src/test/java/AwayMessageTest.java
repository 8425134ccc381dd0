import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The away message (#7): at exit it goes to the online contacts who wrote in this session, and to no other. */
public class AwayMessageTest {

    static final String ME = "0823000001";

    @Test
    public void theAwayMessageGoesOutAtExitToTheContactsWhoWrote() throws Exception {
        Phone.startRegistered(ME);
        ProfilePeer bob = ProfilePeer.register("0823000002");
        bob.befriend(ME, "Bob");
        ProfilePeer carl = ProfilePeer.register("0823000003");
        carl.befriend(ME, "Carl");
        bob.call(10, ME, "are you there?", "1", "0");
        Phone.waitFor("Bob's message", () -> Contact.findByAddress(bob.name).hasChat());

        MidletHost.keys("#7");
        Phone.waitScreen(96);
        assertEquals(MXit.getString(629), ((TextBox) MidletHost.current()).getTitle());
        ((TextBox) MidletHost.current()).setString("Gone fishing");
        Phone.choose(7);
        Phone.waitScreen(20);
        Phone.exit();

        String[] m = bob.waitPush(9, ME);
        assertEquals("Gone fishing", m[5]);
        carl.waitPush(4, ME, "0");
        for (String[] r : carl.pushes(9)) {
            assertNotEquals("Carl did not write", ME, r[0]);
        }
    }
}
