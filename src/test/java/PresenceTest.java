/*
 * Drives the phone's My status screen and checks each choice twice: as a presence push that Bob, a
 * registered contact, receives through the stub server, and as text the phone paints on its
 * contact list. Setup registers the phone and Bob and befriends them once for the whole class, so
 * all tests share one phone and one contact. Each test opens My status with myStatus and returns
 * with Phone.toList. Each test resets the presence or message it changed so later tests start from
 * the same status. drawn reads the painted text by intercepting a Graphics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Presence, mood, away-after and the status message (My status, the statusMenu), and the
 * auto-away: each choice reaches the server, where a contact sees it, and shows on the phone.
 */
public class PresenceTest {

    static final String ME = "0821000001";
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = Peer.register("0821000002");
        bob.befriend(ME, "Bob", "");
    }

    /** My status: presence Away, mood Happy, away after 2 minutes. */
    @Test
    public void statusChoicesReachTheServerAndShow() throws Exception {
        myStatus();
        Phone.select(366);
        // Selecting 366 pushes presence "2"; selecting 905 then pushes "2" with mood "4", so a
        // mood push repeats the current presence.
        bob.waitPush(StubServer.P_PRESENCE, ME, "2");
        Phone.select(905);
        bob.waitPush(StubServer.P_PRESENCE, ME, "2", "4");
        Phone.select(MainCanvas.formatString(373, "2"));
        final ListScreen menu = MainCanvas.currentMenu();
        // Away after 2 minutes sets idleTimeout in seconds, 2 × 60 = 120; waitFor lets the change
        // land before the menu is checked.
        Phone.waitFor("away after 2 minutes", () -> MXit.idleTimeout == 120);
        assertTrue(menu.selectedChoice(364).getDisplayText(), menu.selectedChoice(364).value == 2);
        assertEquals(MXit.getString(905), menu.selectedChoice(900).getDisplayText());
        assertEquals(MainCanvas.formatString(373, "2"), menu.selectedChoice(370).getDisplayText());
        Phone.toList();
        assertTrue(drawn(), drawn().startsWith("Ann Smith | " + MXit.getString(905) + " | "));
        // These keys from the contact list reopen My status, and waitScreen(43) confirms it.
        MidletHost.keys("#2");
        Phone.waitScreen(43);
        // Presence 1 and mood 0 are restored here so the other tests do not start from Away and
        // Happy.
        Phone.select(365);
        bob.waitPush(StubServer.P_PRESENCE, ME, "1", "4");
        Phone.select(901);
        bob.waitPush(StubServer.P_PRESENCE, ME, "1", "0");
        Phone.toList();
    }

    /** The status message form: a message typed, then one taken from the presets. */
    @Test
    public void statusMessageWithItsPresets() throws Exception {
        myStatus();
        // With no message set, the row is labelled by string 82; after this call it carries "At
        // work", which is how the next call finds it.
        statusMessage(MXit.getString(82), "At work");
        Phone.waitScreen(43);
        statusMessage("At work", "Lunch");
        Phone.waitScreen(43);
        Phone.select("Lunch");
        Phone.waitScreen(100);
        // Item 2 is the presets group, newest first: "Lunch", then "At work".
        ChoiceGroup presets = (ChoiceGroup) Phone.form().get(2);
        assertEquals("Lunch", presets.getString(0));
        assertEquals("At work", presets.getString(1));
        presets.setSelectedIndex(1, true);
        // The state change is fired by hand so the form reacts as to a user's pick; the check
        // below expects the preset copied into the TextField at item 0.
        presets.notifyStateChanged();
        assertEquals("At work", Phone.form().get(0) instanceof javax.microedition.lcdui.TextField
                ? ((javax.microedition.lcdui.TextField) Phone.form().get(0)).getString() : null);
        Phone.choose(7);
        bob.waitPush(StubServer.P_PRESENCE, ME, null, null, "At work");
        Phone.toList();
        assertTrue(drawn(), drawn().startsWith("Ann Smith | At work | "));
        myStatus();
        // An empty message clears the status so later tests see the plain contact-list line.
        statusMessage("At work", "");
        Phone.toList();
    }

    /** Busy; idle past the away-after time the presence goes away; the next key brings busy back. */
    @Test
    public void idleGoesAwayAndTheNextKeyComesBack() throws Exception {
        myStatus();
        Phone.select(368);
        bob.waitPush(StubServer.P_PRESENCE, ME, "4");
        Phone.select(MainCanvas.formatString(372, "1"));
        Phone.waitFor("away after 1 minute", () -> MXit.idleTimeout == 60);
        Phone.toList();
        // Pushes are counted before idling so the final assertion can prove exactly two more came:
        // away, then busy.
        int pushes = bob.pushes(StubServer.P_PRESENCE).size();
        assertTrue(drawn(), drawn().startsWith("Ann Smith | "));
        Field last = MainCanvas.class.getDeclaredField("lastActivityTime");
        last.setAccessible(true);
        // Backdating the last activity by 61 s, one second past the 60 s timeout, makes the idle
        // check send away without a real minute's wait.
        last.setLong(MainCanvas.instance, System.currentTimeMillis() - 61000);
        bob.waitPush(StubServer.P_PRESENCE, ME, "2");
        // Any key counts as activity, which brings the presence back from away to busy.
        MidletHost.key(-2);
        bob.waitPush(StubServer.P_PRESENCE, ME, "4");
        assertEquals("the pushes: busy, away, busy", pushes + 2, bob.pushes(StubServer.P_PRESENCE).size());
        myStatus();
        Phone.select(365);
        bob.waitPush(StubServer.P_PRESENCE, ME, "1");
        Phone.toList();
    }

    /** From the contact list: Options, Me, My status (the statusMenu, 43). */
    static void myStatus() throws Exception {
        Phone.me(140);
        Phone.waitScreen(43);
    }

    /** On My status: the status message row (labelled with the message, or 82), the new message, OK; Bob is told. */
    static void statusMessage(String row, String text) throws Exception {
        Phone.select(row);
        Phone.waitScreen(100);
        Phone.type(80, text);
        Phone.choose(7);
        bob.waitPush(StubServer.P_PRESENCE, ME, null, null, text);
    }

    /** The texts the phone draws on its shown canvas now, in drawing order. */
    static String drawn() {
        final StringBuffer b = new StringBuffer();
        // A real 240×320 off-screen Graphics keeps translation, clip, colour and font state, so
        // the canvas's layout calls behave normally.
        final Graphics g = Image.createImage(240, 320).getGraphics();
        MidletHost.display().paint(new Graphics() {
            // Each string is followed by " | ", which gives lines such as "Ann Smith | At work |
            // ".
            public void drawString(String s, int x, int y, int a) { b.append(s).append(" | "); }
            public void drawSubstring(String s, int o, int n, int x, int y, int a) { drawString(s.substring(o, o + n), x, y, a); }
            public void drawChars(char[] c, int o, int n, int x, int y, int a) { drawString(new String(c, o, n), x, y, a); }
            // Single characters are appended with no separator, so characters drawn one by one
            // join into a word.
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
            // Images and shapes draw nothing, so only text reaches the buffer.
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
}
