import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sounds and alerts (Options, Settings, Alerts: the tabbed screen 173): silent, vibration, the
 * volume form, and per alert the vibration test, the tone and a custom tone from a file.
 */
public class SoundSettingsTest {

    static volatile int vibrated;

    /** Counts what the program asks the phone to vibrate (the host's device only answers false). */
    static void recordVibration() throws Exception {
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        final Device device = (Device) f.get(null);
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, m, args) -> {
            if (m.getName().equals("vibrate")) {
                vibrated = (Integer) args[0];
            }
            return m.invoke(device, args);
        }));
    }

    @Test
    public void alertSettingsTakeEffectAndLastToTheNextStart() throws Exception {
        SettingsTest.firstRun();
        recordVibration();
        File tones = new File(SettingsTest.home, ".microemulator/filesystem/c/Tones");
        tones.mkdirs();
        Files.write(new File(tones, "ring.wav").toPath(), new byte[] {'R', 'I', 'F', 'F'});

        SettingsTest.open(296, 105);
        Phone.select(MXit.getString(421) + " [100%]");
        Phone.waitScreen(66);
        Gauge level = (Gauge) Phone.form().get(0);
        level.setValue(4);
        level.notifyStateChanged();
        assertEquals(MXit.getString(420) + " [40]", level.getLabel());
        Phone.choose(7);
        Phone.waitScreen(20);

        SettingsTest.open(296, 105);
        assertTrue(Phone.shown(), Phone.shown().endsWith("| " + MXit.getString(421) + " [40%]"));
        SettingsTest.toggle(303, () -> MXit.silentMode);
        MidletHost.key(-4);
        Phone.waitFor("the first alert card", () -> MainCanvas.currentMenu().type == 82);
        Phone.select(MainCanvas.slotLabelId(0));
        Phone.waitScreen(85);
        SettingsTest.toggle(308, () -> vibrated == 500);
        Phone.select(312);
        Phone.waitFor("tone 2", () -> MXit.alertMode(0, 0) == 2);
        SettingsTest.focus(MXit.getString(419) + " []");
        Phone.choose(38);
        Phone.waitScreen(48);
        Phone.select("c");
        Phone.waitFor("the folder c", () -> Phone.shown().contains("| Tones"));
        Phone.select("Tones");
        Phone.waitFor("the folder Tones", () -> Phone.shown().contains("| ring.wav"));
        Phone.select("ring.wav");
        SettingsTest.answer(3, "ring.wav" + MXit.getString(1049));
        Phone.waitScreen(105);
        MidletHost.key(-3);
        Phone.waitFor("the first card", () -> MainCanvas.currentMenu() == MainCanvas.settingsMenu);
        SettingsTest.toggle(43, () -> !MXit.vibrateEnabled);
        MidletHost.key(-7);
        Phone.waitScreen(20);

        String out = SettingsTest.nextStart(SoundSettingsTest.class);
        assertTrue(out, out.contains("alerts=303 44 | Volume [40%]\n"));
        assertTrue(out, out.contains("available=308 5 | Custom tone [ring.wav]\n"));
    }

    /** In the next start: the checked rows of the first card and of the first alert's screen. */
    public static void nextStart() throws Exception {
        SettingsTest.open(296, 105);
        System.out.println("alerts=" + SettingsTest.checked() + " | " + MainCanvas.settingsMenu.getItem(3).text);
        MidletHost.key(-4);
        Phone.waitFor("the first alert card", () -> MainCanvas.currentMenu().type == 82);
        Phone.select(MainCanvas.slotLabelId(0));
        Phone.waitScreen(85);
        System.out.println("available=" + SettingsTest.checked() + " | " + MainCanvas.currentMenu().findItemByKey(5).text);
    }
}
