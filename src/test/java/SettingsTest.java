import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Display settings (Options, Settings, Display: screen 174), and the helpers the settings tests
 * share: the checked rows of a settings screen, and a row chosen until the program acted on it.
 * Each settings test registers with the record stores in files (Phone.firstRun), and its next
 * start on those files (Phone.nextStart) shows what lasted.
 */
public class SettingsTest {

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
     * Chooses the row with text id and waits until the program has acted on it (done) and its
     * handler has ended: it reads the row selected when it runs, and may show its screen again,
     * so the next key must wait for it.
     */
    static void toggle(int id, Callable<Boolean> done) throws Exception {
        Phone.select(id);
        Phone.waitFor(MXit.getString(id) + " done", done);
        Phone.settle();
    }

    @Test
    public void displaySettingsTakeEffectAndLastToTheNextStart() throws Exception {
        Phone.firstRun("0821112233");
        Phone.waitFor("the contacts", () -> MainCanvas.mainScreen.getItemCount() >= 3 && MainCanvas.mainScreen.getItem(2).height > 0);
        int rowHeight = MainCanvas.mainScreen.getItem(2).height;
        Phone.settings(278, 23);
        assertEquals("281 393 448 84 152", checked());
        toggle(153, () -> MXit.rowMode == 2);
        MidletHost.key(-7);
        Phone.waitScreen(20);
        Phone.waitFor("every contact row expanded", () -> MainCanvas.mainScreen.getItem(2).height > rowHeight);
        Peer bob = Peer.register("0822223344");
        bob.befriend("0821112233", "Bob", "");
        Phone.settings(278, 23);
        Phone.select(51); // message colour: from Default, ticked while none is chosen, down to the second of the palette
        Phone.waitScreen(81);
        for (int row = 0; row < 2; row++) {
            final int to = row;
            MidletHost.key(-2);
            Phone.waitFor("the next colour", () -> MainCanvas.currentMenu().getSelectedIndex() == to);
        }
        MidletHost.key(-5);
        Phone.waitFor("the message colour", () -> MXit.textColor == FrameSlot.palette[1] && Phone.top().type == 20);
        Phone.openChat("Bob");
        Phone.write();
        Phone.type("hi");
        Phone.send();
        bob.message("0821112233", MXit.toHexColor(FrameSlot.palette[1]) + "hi");
        Phone.toList();
        Phone.settings(278, 23);
        toggle(282, () -> ListScreen.menuFont.getSize() == Font.SIZE_LARGE);
        toggle(283, () -> MXit.threeSoftkeys);
        toggle(131, () -> MXit.showClock);
        toggle(84, () -> !MXit.showStatus);
        Phone.select(83);
        Phone.answer(MXit.getString(157), 3);
        Phone.waitFor("files accepted without asking", () -> MXit.autoAccept && Phone.top().type == 23 && MainCanvas.currentMenu().isChecked(83));
        MidletHost.key(-7);
        Phone.waitScreen(20);
        assertTrue("three softkeys: a command on the right key", MainCanvas.rightCommand != null);
        String out = Phone.nextStart(SettingsTest.class.getName());
        assertTrue(out, out.contains("checked=282 393 283 448 83 131 153\n") && out.contains("font=" + Font.SIZE_LARGE + "\n"));
        assertTrue(out, out.contains("colour ticked=" + FrameSlot.palette[1] + "\n") && out.contains("default chosen=true\n"));
    }

    /** In the next start: the display screen's checked rows, the list font and the message colour's row; then Default clears the colour. */
    public static void nextStart() throws Exception {
        Phone.settings(278, 23);
        System.out.println("checked=" + checked());
        System.out.println("font=" + ListScreen.menuFont.getSize());
        Phone.select(51);
        Phone.waitScreen(81);
        Phone.settle(); // the tick comes once the list is shown
        System.out.println("colour ticked=" + MainCanvas.currentMenu().getSelectedItem().value);
        MidletHost.key(-1);
        Phone.waitFor("the first colour", () -> MainCanvas.currentMenu().getSelectedIndex() == 0);
        MidletHost.key(-1);
        Phone.waitFor("Default", () -> MainCanvas.currentMenu().getSelectedItem().id == FrameSlot.palette.length);
        MidletHost.key(-5);
        Phone.waitFor("no message colour", () -> MXit.textColor == -1 && Phone.top().type == 20);
        System.out.println("default chosen=true");
    }
}
