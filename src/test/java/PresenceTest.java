import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presence, mood, away-after and the status message (My status, the controller menu), and the
 * auto-away: each choice reaches the server, where a contact sees it, and shows on the phone.
 */
public class PresenceTest {

    static final String ME = "0821000001";
    static ProfilePeer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = ProfilePeer.register("0821000002");
        bob.befriend(ME, "Bob");
    }

    /** My status: presence Away, mood Happy, away after 2 minutes. */
    @Test
    public void statusChoicesReachTheServerAndShow() throws Exception {
        ProfilePeer.me(140);
        Phone.waitScreen(43);
        Phone.select(366);
        bob.waitPush(4, ME, "2");
        Phone.select(905);
        bob.waitPush(4, ME, "2", "4");
        Phone.select(MainCanvas.formatString(373, "2"));
        final ListScreen menu = MainCanvas.currentMenu();
        Phone.waitFor("away after 2 minutes", () -> MXit.idleTimeout == 120);
        assertTrue(menu.selectedChoice(364).getDisplayText(), menu.selectedChoice(364).value == 2);
        assertEquals(MXit.getString(905), menu.selectedChoice(900).getDisplayText());
        assertEquals(MainCanvas.formatString(373, "2"), menu.selectedChoice(370).getDisplayText());
        ProfilePeer.toList();
        assertTrue(ProfilePeer.drawn(), ProfilePeer.drawn().startsWith("Ann Smith | " + MXit.getString(905) + " | "));
        MidletHost.keys("#2");
        Phone.waitScreen(43);
        Phone.select(365);
        bob.waitPush(4, ME, "1", "4");
        Phone.select(901);
        bob.waitPush(4, ME, "1", "0");
        ProfilePeer.toList();
    }

    /** The status message form: a message typed, then one taken from the presets. */
    @Test
    public void statusMessageWithItsPresets() throws Exception {
        ProfilePeer.me(140);
        Phone.waitScreen(43);
        Phone.select(82);
        Phone.waitScreen(100);
        Phone.type(80, "At work");
        Phone.choose(7);
        bob.waitPush(4, ME, null, null, "At work");
        Phone.waitScreen(43);
        Phone.select("At work");
        Phone.waitScreen(100);
        Phone.type(80, "Lunch");
        Phone.choose(7);
        bob.waitPush(4, ME, null, null, "Lunch");
        Phone.waitScreen(43);
        Phone.select("Lunch");
        Phone.waitScreen(100);
        ChoiceGroup presets = (ChoiceGroup) Phone.form().get(2);
        assertEquals("Lunch", presets.getString(0));
        assertEquals("At work", presets.getString(1));
        presets.setSelectedIndex(1, true);
        presets.notifyStateChanged();
        assertEquals("At work", Phone.form().get(0) instanceof javax.microedition.lcdui.TextField
                ? ((javax.microedition.lcdui.TextField) Phone.form().get(0)).getString() : null);
        Phone.choose(7);
        bob.waitPush(4, ME, null, null, "At work");
        ProfilePeer.toList();
        assertTrue(ProfilePeer.drawn(), ProfilePeer.drawn().startsWith("Ann Smith | At work | "));
        ProfilePeer.me(140);
        Phone.waitScreen(43);
        Phone.select("At work");
        Phone.waitScreen(100);
        Phone.type(80, "");
        Phone.choose(7);
        bob.waitPush(4, ME, null, null, "");
        ProfilePeer.toList();
    }

    /** Busy; idle past the away-after time the presence goes away; the next key brings busy back. */
    @Test
    public void idleGoesAwayAndTheNextKeyComesBack() throws Exception {
        ProfilePeer.me(140);
        Phone.waitScreen(43);
        Phone.select(368);
        bob.waitPush(4, ME, "4");
        Phone.select(MainCanvas.formatString(372, "1"));
        Phone.waitFor("away after 1 minute", () -> MXit.idleTimeout == 60);
        ProfilePeer.toList();
        int pushes = bob.pushes(4).size();
        assertTrue(ProfilePeer.drawn(), ProfilePeer.drawn().startsWith("Ann Smith | "));
        Field last = MainCanvas.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        last.setLong(MainCanvas.instance, System.currentTimeMillis() - 61000);
        bob.waitPush(4, ME, "2");
        MidletHost.key(-2);
        bob.waitPush(4, ME, "4");
        assertEquals("the pushes: busy, away, busy", pushes + 2, bob.pushes(4).size());
        ProfilePeer.me(140);
        Phone.waitScreen(43);
        Phone.select(365);
        bob.waitPush(4, ME, "1");
        ProfilePeer.toList();
    }
}
