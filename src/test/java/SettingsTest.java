import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Display settings (Options, Settings, Display: screen 174), and the helpers the settings tests
 * share: a first run with the record stores in files, a settings screen opened through the menus,
 * and the next start on those files (Phone.nextStart).
 */
public class SettingsTest {

    static File home;
    static StubServer server;

    /** Registers a new user with the record stores in files; ends at the contact list. */
    static void firstRun() throws Exception {
        home = Phone.home();
        server = StubServer.start(0, 0, "stubs/data");
        Phone.start(server, "file");
        Phone.register("0821112233", "2468013", "Ann Smith");
    }

    /** Exits (from the contact list), then the next start on a copy of the files; returns what the probe class's nextStart() prints there. */
    static String nextStart(Class probe) throws Exception {
        Phone.exit();
        return Phone.nextStart(home, server, probe.getName());
    }

    /** From the contact list: Options, Settings, then the entry with text id; waits for its screen. */
    static void open(int id, int type) throws Exception {
        Phone.choose(208);
        Phone.waitFor("the settings menu", () -> Phone.top().type == 22 && Phone.shown().contains("| " + MXit.getString(278) + " |"));
        Phone.select(id);
        Phone.waitScreen(type);
    }

    /** Moves down to the row with this text without choosing it. */
    static void focus(String label) throws Exception {
        for (int i = 0; i < 30 && !label.equals(MainCanvas.currentMenu().selectedText()); i++) {
            final int row = MainCanvas.currentMenu().getSelectedIndex2();
            MidletHost.key(-2);
            Phone.waitFor("the next row", () -> MainCanvas.currentMenu().getSelectedIndex2() != row);
        }
        assertEquals(label, MainCanvas.currentMenu().selectedText());
    }

    /** The ids of the checked rows on the shown list, e.g. "282 393 131". */
    static String checked() {
        ListScreen list = MainCanvas.currentMenu();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i).isChecked()) {
                b.append(b.length() == 0 ? "" : " ").append(list.getItem(i).id);
            }
        }
        return b.toString();
    }

    /**
     * Chooses the row with text id and waits until the program has acted on it (done): its
     * handler reads the row selected when it runs, so the next key must wait for it.
     */
    static void toggle(int id, Callable<Boolean> done) throws Exception {
        Phone.select(id);
        Phone.waitFor(MXit.getString(id) + " done", done);
    }

    /** Answers the question on the screen with the softkey of text id (3 Select, 343 Yes, 23 Dismiss). */
    static void answer(int id, String question) throws Exception {
        Phone.waitFor("the question " + question, () -> Phone.shown().contains(question)
                && (MainCanvas.leftCommand != null && MXit.getString(id).equals(MainCanvas.leftCommand.getLabel())
                || MainCanvas.centerCommand != null && MXit.getString(id).equals(MainCanvas.centerCommand.getLabel())));
        Phone.choose(id);
    }

    @Test
    public void displaySettingsTakeEffectAndLastToTheNextStart() throws Exception {
        firstRun();
        Phone.waitFor("the contacts", () -> MainCanvas.mainScreen.getItemCount() >= 3 && MainCanvas.mainScreen.getItem(2).height > 0);
        int rowHeight = MainCanvas.mainScreen.getItem(2).height;
        open(278, 23);
        assertEquals("281 393 448 84 152", checked());
        toggle(153, () -> MXit.rowMode == 2);
        MidletHost.key(-7);
        Phone.waitScreen(20);
        Phone.waitFor("every contact row expanded", () -> MainCanvas.mainScreen.getItem(2).height > rowHeight);
        open(278, 23);
        toggle(282, () -> ListScreen.menuFont.getSize() == Font.SIZE_LARGE);
        toggle(283, () -> MXit.threeSoftkeys);
        toggle(131, () -> MXit.showClock);
        toggle(84, () -> !MXit.showStatus);
        Phone.select(83);
        answer(3, MXit.getString(157));
        Phone.waitFor("files accepted without asking", () -> MXit.autoAccept && Phone.top().type == 23 && MainCanvas.currentMenu().isChecked(83));
        MidletHost.key(-7);
        Phone.waitScreen(20);
        assertTrue("three softkeys: a command on the right key", MainCanvas.rightCommand != null);
        String out = nextStart(SettingsTest.class);
        assertTrue(out, out.contains("checked=282 393 283 448 83 131 153\n") && out.contains("font=" + Font.SIZE_LARGE + "\n"));
    }

    /** In the next start: the display screen's checked rows and the list font. */
    public static void nextStart() throws Exception {
        open(278, 23);
        System.out.println("checked=" + checked());
        System.out.println("font=" + ListScreen.menuFont.getSize());
    }
}
