import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The next start after a registration: the stored login is refreshed (getset) and logs in by
 * itself, and the settings saved before come back. The first run is this JVM's; each next start
 * runs in a JVM of its own (Phone.nextStart) on a copy of the record stores.
 */
public class NextStartTest {

    static final String MOBILE = "0821112233";

    /** Registers, turns vibration off (saveSettings) and exits, with the record stores in files. */
    @BeforeClass
    public static void firstRun() throws Exception {
        Phone.firstRun(MOBILE);
        Phone.settings(296, 105);
        SettingsTest.toggle(43, () -> !MXit.vibrateEnabled);
        MidletHost.key(-7);
        Phone.waitScreen(20);
        Phone.exit();
    }

    @Test
    public void storedLoginIsRefreshedAndLogsInWithTheSavedSettings() throws Exception {
        int before = Phone.server.requests().size();
        String out = Phone.nextStart(Phone.home, Phone.server, NextStartTest.class.getName());
        assertTrue(out, out.contains("loggedIn=true") && out.contains("shown=[20] Ann Smith")); // the name titles the list
        List<String> asked = Phone.server.requests().subList(before, Phone.server.requests().size());
        assertTrue(asked.toString(), asked.get(0).startsWith("type=getset") && asked.get(0).contains("&m=" + MOBILE + "&"));
        assertTrue(out, out.contains("vibration=false"));
    }

    @Test
    public void storedLoginTheServerDoesNotKnowIsDropped() throws Exception {
        StubServer other = StubServer.start(0, 0, "stubs/data");
        String out = Phone.nextStart(Phone.home, other, NextStartTest.class.getName());
        assertTrue(out, out.contains("loggedIn=false"));
        assertTrue(other.requests().toString(), other.requests().get(0).startsWith("type=getset"));
    }

    /** In the next start, once logged in: whether the alert settings have vibration checked. */
    public static void nextStart() throws Exception {
        if (MXit.loggedIn) {
            Phone.settings(296, 105);
            System.out.println("vibration=" + MainCanvas.settingsMenu.isChecked(43));
        }
    }
}
