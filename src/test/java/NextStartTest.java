import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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
        Path copy = Files.createTempDirectory("phone").toAbsolutePath();
        try (Stream<Path> files = Files.walk(home.toPath())) {
            for (Iterator<Path> i = files.iterator(); i.hasNext();) {
                Path from = i.next();
                Path to = copy.resolve(home.toPath().relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + copy, "-Djava.awt.headless=true", "NextStart", Integer.toString(s.httpPort()))
                .redirectErrorStream(true).start();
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

    @Test
    public void storedLoginIsRefreshedAndLogsInWithTheSavedSettings() throws Exception {
        int before = server.requests().size();
        String out = nextStart(server);
        assertTrue(out, out.contains("loggedIn=true"));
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
