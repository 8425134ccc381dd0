import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The next start after a registration: the stored login is refreshed (getset) and logs in by
 * itself, and the settings saved before come back. The first run is this JVM's; each next start
 * runs in a JVM of its own (NextStart) on a copy of the record stores.
 */
public class NextStartTest {

    static final String MOBILE = "0821112233";
    static File home;
    static StubServer server;

    /** Registers, turns vibration off (saveSettings) and exits, with the record stores in files. */
    @BeforeClass
    public static void firstRun() throws Exception {
        home = Phone.home();
        server = StubServer.start(0, 0, "stubs/data");
        Phone.start(server, "file");
        Phone.register(MOBILE, "2468013", "Ann Smith");
        Phone.choose(208);
        Phone.waitScreen(22);
        Phone.select(296);
        Phone.waitScreen(105);
        Phone.select(43);
        Phone.waitFor("vibration off", () -> !MXit.vibrateEnabled);
        MidletHost.key(-7);
        Phone.waitScreen(20);
        Phone.exit();
    }

    /** Runs NextStart on a copy of the first run's files against the server; returns its output. */
    static String nextStart(StubServer s) throws Exception {
        return Phone.nextStart(home, s, null);
    }

    @Test
    public void storedLoginIsRefreshedAndLogsInWithTheSavedSettings() throws Exception {
        int before = server.requests().size();
        String out = nextStart(server);
        assertTrue(out, out.contains("loggedIn=true") && out.contains("shown=[20] Ann Smith")); // the name titles the list
        List<String> asked = server.requests().subList(before, server.requests().size());
        assertTrue(asked.toString(), asked.get(0).startsWith("type=getset") && asked.get(0).contains("&m=" + MOBILE + "&"));
        assertTrue(out, out.contains("vibration=false"));
    }

    @Test
    public void storedLoginTheServerDoesNotKnowIsDropped() throws Exception {
        StubServer other = StubServer.start(0, 0, "stubs/data");
        String out = nextStart(other);
        assertTrue(out, out.contains("loggedIn=false"));
        assertTrue(other.requests().toString(), other.requests().get(0).startsWith("type=getset"));
    }
}
