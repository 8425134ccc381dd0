import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Connection and login settings (Options, Settings, Connection: screen 146): log in
 * automatically, remember the PIN, the connection type. The next start then waits at the login
 * form, and the settings reached from its link show the same choices; from there it signs in.
 */
public class ConnectionSettingsTest {

    @Test
    public void loginSettingsLastToTheNextStart() throws Exception {
        Phone.firstRun("0821112233");
        Phone.settings(386, 64);
        assertEquals("284 285 388", SettingsTest.checked());
        SettingsTest.toggle(284, () -> !MXit.autoLogin);
        SettingsTest.toggle(285, () -> !MXit.savePassword);
        Phone.select(390);
        Phone.waitFor("socket", () -> MXit.connectionType == 2 && MXit.connectionChanged);
        MidletHost.key(-7);
        Phone.waitScreen(20);
        String out = Phone.nextStart(ConnectionSettingsTest.class.getName());
        assertTrue(out, out.contains("loggedIn=false") && out.contains("| PIN:  | "));
        assertTrue(out, out.contains("connection=390\n"));
        assertTrue(out, out.contains("signed in from the form=true\n"));
    }

    /**
     * In the next start: from the login form's link, the checked rows of the connection settings;
     * Back to the form, a wrong PIN (the server's message, then the form again), the right PIN.
     */
    public static void nextStart() throws Exception {
        Phone.link(386);
        Phone.waitScreen(64);
        System.out.println("connection=" + SettingsTest.checked());
        MidletHost.key(-7);
        Phone.waitForm(1);
        Phone.type(243, "1357913");
        Phone.choose(26);
        Phone.answer("wrong password", 3);
        Phone.waitForm(1);
        Phone.type(243, "2468013");
        Phone.choose(26);
        Phone.waitScreen(20);
        System.out.println("signed in from the form=" + MXit.loggedIn);
    }
}
