import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The shortcut list (Options, Help, Shortcuts) and the '#' keys on the contact list: ## silent,
 * #1 offline contacts, #3 own text editor, #6 clock, #* pop-ups, #8 the file browser. What they set shows on the
 * settings screens of the next start.
 */
public class ShortcutsTest {

    @Test
    public void shortcutKeysSetWhatTheListShows() throws Exception {
        Phone.firstRun("0821112233");
        HelpAboutTest.help(142);
        int[] texts = {303, 224, 364, 126, 446, 131, 629, 67, 21, 44};
        String[] keys = {"##", "#1", "#2", "#3", "#4", "#6", "#7", "#8", "#9", "#*"};
        for (int i = 0; i < keys.length; i++) {
            final String line = keys[i] + "#?????? - " + MXit.getString(texts[i]);
            Phone.waitFor(line, () -> Phone.shown().contains(line));
        }
        Phone.choose(3);
        Phone.waitScreen(20);
        for (String k : new String[] {"##", "#1", "#3", "#6", "#*"}) {
            MidletHost.keys(k);
        }
        Phone.waitFor("the keys done", () -> MXit.silentMode && MXit.hideOffline && MXit.customTextEditorActive
                && MXit.showClock && !MXit.popupsEnabled);
        Phone.waitFor("the clock in the softkey bar", () -> MainCanvas.clockText != null && MainCanvas.clockText.matches("\\d\\d:\\d\\d"));
        MidletHost.keys("#8");
        Phone.waitScreen(48);
        Phone.toList();
        String out = Phone.nextStart(ShortcutsTest.class.getName());
        assertTrue(out, out.contains("alerts=303 43\n"));
        assertTrue(out, out.contains("display=281 393 126 448 84 131 152\n"));
    }

    /** In the next start: the checked rows of the alerts and the display settings. */
    public static void nextStart() throws Exception {
        Phone.settings(296, 105);
        System.out.println("alerts=" + SettingsTest.checked());
        MidletHost.key(-7);
        Phone.waitScreen(20);
        Phone.settings(278, 23);
        System.out.println("display=" + SettingsTest.checked());
    }
}
