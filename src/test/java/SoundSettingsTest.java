import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/**
 * Sounds and alerts (Options, Settings, Alerts: the tabbed screen 173): silent, vibration, the
 * volume form, and per alert the vibration test, the tone and a custom tone from a file.
 */
public class SoundSettingsTest {

    /** From the first card of the alert settings: RIGHT to the alert cards, then the first alert's screen. */
    static void firstAlert() throws Exception {
        MidletHost.key(-4);
        Phone.waitFor("the first alert card", () -> MainCanvas.currentMenu().type == 82);
        Phone.select(MainCanvas.slotLabelId(0));
        Phone.waitScreen(85);
    }

    @Test
    public void alertSettingsTakeEffectAndLastToTheNextStart() throws Exception {
        Phone.firstRun("0821112233");
        Phone.recordVibrations();
        File tones = new File(Phone.root(), "Tones");
        tones.mkdirs();
        Files.write(new File(tones, "ring.wav").toPath(), new byte[] {'R', 'I', 'F', 'F'});
        Files.write(new File(tones, "big.wav").toPath(), new byte[30000]);

        Phone.settings(296, 105);
        Phone.select(MXit.getString(421) + " [100%]");
        Phone.waitScreen(66);
        Gauge level = (Gauge) Phone.form().get(0);
        level.setValue(4);
        level.notifyStateChanged();
        assertEquals(MXit.getString(420) + " [40]", level.getLabel());
        Phone.choose(7);
        Phone.waitScreen(20);

        Phone.settings(296, 105);
        assertTrue(Phone.shown(), Phone.shown().endsWith("| " + MXit.getString(421) + " [40%]"));
        SettingsTest.toggle(303, () -> MXit.silentMode);
        firstAlert();
        SettingsTest.toggle(308, () -> Phone.vibrations.size() > 0 && Phone.vibrations.get(Phone.vibrations.size() - 1) == 500);
        Phone.select(312);
        Phone.waitFor("tone 2", () -> MXit.alertTone(0, 0) == 2);
        Phone.focus(MXit.getString(419) + " []");
        Phone.choose(38);
        Phone.waitScreen(48);
        Phone.browse("c", "Tones", "big.wav");
        Phone.answer(MXit.getString(1127), 3); // too big: refused, and not stored as the tone
        Phone.waitScreen(48);
        assertNull(MXit.readRecord("tone0"));
        Phone.browse("ring.wav");
        Phone.answer("ring.wav" + MXit.getString(1049), 3);
        Phone.waitScreen(105);
        MidletHost.key(-3);
        Phone.waitFor("the first card", () -> MainCanvas.currentMenu() == MainCanvas.settingsMenu);
        SettingsTest.toggle(43, () -> !MXit.vibrateEnabled);
        MidletHost.key(-7);
        Phone.waitScreen(20);

        String out = Phone.nextStart(SoundSettingsTest.class.getName());
        assertTrue(out, out.contains("alerts=303 44 | Volume [40%]\n"));
        assertTrue(out, out.contains("available=308 5 | Custom tone [ring.wav]\n"));
    }

    /** In the next start: the checked rows of the first card and of the first alert's screen. */
    public static void nextStart() throws Exception {
        Phone.settings(296, 105);
        System.out.println("alerts=" + SettingsTest.checked() + " | " + MainCanvas.settingsMenu.getItem(3).text);
        firstAlert();
        System.out.println("available=" + SettingsTest.checked() + " | " + MainCanvas.currentMenu().findItemByKey(5).text);
    }
}
