import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: starts a MIDlet in MicroEmulator in this process, headless, as the host does,
 * with its properties from a JAD, then drives it by keys, pointer and commands.
 */
public final class MidletHost {

    private MidletHost() {
    }

    /** Starts the MIDlet class with the given JAD properties; returns once it shows something. */
    public static void start(String midletClass, Map<String, String> properties) throws Exception {
        start(midletClass, properties, "memory");
    }

    /**
     * As start, with the record stores in memory ("memory") or in files under
     * ${user.home}/.microemulator ("file"), where a later start in another process finds them.
     */
    public static void start(String midletClass, Map<String, String> properties, String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        Map<String, String> all = new TreeMap<String, String>();
        all.put("MIDlet-Name", midletClass);
        all.put("MIDlet-Vendor", "test");
        all.put("MIDlet-Version", "1.0");
        all.put("MIDlet-1", midletClass + ",," + midletClass);
        all.putAll(properties);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            for (Iterator<Map.Entry<String, String>> i = all.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, String> e = i.next();
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        }
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem",
                midletClass, "--propertiesjad", jad.getAbsolutePath()});
        waitFor("the MIDlet shows a screen", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletAccess() != null && current() != null;
            }
        });
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases one key, as the phone's keypad does. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Types digits and letters on the keypad codes ('0'..'9', '*', '#'). */
    public static void keys(String codes) {
        for (int i = 0; i < codes.length(); i++) {
            key(codes.charAt(i));
        }
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /** Chooses a native command of the shown screen, as the phone's menu does. */
    public static void command(Command c) {
        display().commandAction(c, current());
    }

    /** Waits until the condition holds, or fails with its description. */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Boolean ok = null;
            try {
                ok = condition.call();
            } catch (ClassCastException e) {
                // the screen stack is being replaced (emptied, then filled): its top is for a moment the placeholder
            }
            if (ok != null && ok.booleanValue()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** Paints the shown screen into a PNG file and returns the picture. */
    public static BufferedImage screenshot(File png, int width, int height) throws IOException {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        display().paint(g);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, width, height, rgb, 0, width);
        if (png != null) {
            ImageIO.write(out, "png", png);
        }
        return out;
    }
}
