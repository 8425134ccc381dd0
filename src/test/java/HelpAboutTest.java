import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help: the help contact answers .help; About shows the version, traffic and features, and debug lines. */
public class HelpAboutTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered("0812000001");
    }

    @Test
    public void theHelpContactAnswers() throws Exception {
        help(141); // opened the first time: the chat-opened notice is answered
        Phone.waitShown("[80] Help | " + MXit.getString(447) + " | Commands:\n.help to Help: this list");
        Phone.choose(1);
        Phone.waitScreen(20);
        help(141); // the chat is there now: .help is sent, and answered again
        Phone.waitFor("the second answer", () -> Phone.shown().split("Commands:").length == 3);
        Phone.choose(1);
        Phone.waitScreen(20);
    }

    @Test
    public void aboutShowsTheVersionTrafficAndFeaturesAndDebugLines() throws Exception {
        help(211);
        Phone.waitScreen(41);
        String about = Phone.shown();
        assertTrue(about, about.contains(MXit.getString(335) + "*#??????1.0-615 |")); // no decoded suffix
        assertTrue(about, about.contains(MXit.getString(290) + "* |     " + MXit.getString(292)));
        assertTrue(about, about.contains(MXit.getString(40) + MXit.getString(343)));
        assertFalse(about, about.contains("\nrc: "));
        MidletHost.keys("5855633"); // debug mode: the screen is built again with its extra lines
        Phone.waitFor("the debug lines", () -> Phone.shown().contains("\nrc: 0\nrs: "));
        assertTrue(Phone.shown(), Phone.shown().contains("\nph: MicroEmulator\n") && Phone.shown().contains("\n--\nseq="));
        Phone.choose(1);
        Phone.waitScreen(20);
    }

    /** An entry of the Help menu, from the contact list. */
    static void help(int entry) throws Exception {
        Phone.toList();
        Phone.choose(210);
        Phone.waitFor("the Help menu", () -> Phone.shown().startsWith("[19] " + MXit.getString(9) + " | " + MXit.getString(141)));
        Phone.select(entry);
    }
}
