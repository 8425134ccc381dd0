import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Themes and emoticon packs (Options, Settings, Themes: screen 144): choose a theme, delete one,
 * a delete answered with Cancel, delete all. The program has no way to install either, so the
 * first run leaves two themes and two packs in the record stores as an install would (a theme is
 * a record store named "key|label" that the theme list names; packs are the records of
 * "cemostore"); the next start loads them itself.
 */
public class ThemeSettingsTest {

    static void store(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** An emoticon pack of one blank picture, as EmoticonSet reads it (header, block 108, name 133 unless null). */
    static byte[] pack(String name) throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/theme/blank.png"));
        byte[] one = {1};
        byte[] block = ByteReaderTest.tlv(108, ByteReaderTest.tlv(10, one), ByteReaderTest.tlv(4, png),
                ByteReaderTest.tlv(2, one), ByteReaderTest.tlv(2, one), name == null ? new byte[0] : ByteReaderTest.tlv(133, name.getBytes("UTF-8")));
        return ByteReaderTest.join(new byte[4], block);
    }

    @Test
    public void chooseDeleteOneAndDeleteAll() throws Exception {
        Phone.firstRun("0821112233");
        String theme = new String(Files.readAllBytes(Paths.get("src/main/resources/theme/theme.txt")), "UTF-8");
        // a theme need not have the pack entry (snapshot 0)
        store("t1|Dark", (theme.replace("snapshot 0 1 1 blank.png\n", "") + "color 13 800000\n").getBytes("UTF-8"));
        store("t2|Light", (theme + "color 13 008000\n").getBytes("UTF-8"));
        MXit.emoticonPacks.addElement("t1|Dark");
        MXit.emoticonPacks.addElement("t2|Light");
        store("cemostore", pack("Party"));
        store("cemostore", pack(null)); // a pack without a name
        store("cemostore", pack("Sparkle"));
        store("cemostore", pack("Glitter"));

        Phone.settings(411, 56);
        assertEquals("[56] Themes | Theme | Default | Dark | Light", Phone.shown());
        Phone.select("Dark");
        Phone.waitFor("Dark chosen", () -> MXit.emoticonPack == 0);
        Phone.settle(); // the handler shows the list again after the choice
        MidletHost.key(-7);
        Phone.waitScreen(20);

        String out = Phone.nextStart(ThemeSettingsTest.class.getName());
        assertTrue(out, out.contains("colour=800000\n"));
        assertTrue(out, out.contains("themes=[56] Themes | Theme | Default | Dark | Light | Emoticon sets | Party |  | Sparkle | Glitter (Dark)\n"));
        assertTrue(out, out.contains("deleted=[56] Themes | Theme | Default | Dark | Light | Emoticon sets | Party |  | Glitter (Dark)"
                + " records=[Party, null, Glitter]\n"));
        assertTrue(out, out.contains("kept=[56] Themes | Theme | Default | Dark | Light | Emoticon sets | Party |  | Glitter (Dark)\n"));
        assertTrue(out, out.contains("all deleted=[56] Themes | Theme | Default (Default) stores=[cfg, p]\n"));
    }

    static void delete(int command, String row, int answer, String question) throws Exception {
        Phone.focus(row);
        Phone.choose(command);
        Phone.answer(question, answer);
        Phone.waitScreen(56);
    }

    /** The rows of the shown list, and the one checked. */
    static String rows() {
        ListScreen list = MainCanvas.currentMenu();
        String chosen = null;
        for (int i = 0; i < list.getItemCount(); i++) {
            chosen = list.getItem(i).isChecked() ? list.getItem(i).text : chosen;
        }
        return Phone.shown() + " (" + chosen + ")";
    }

    /** The name in the stored record of each pack, by the record ID the pack holds. */
    static List<String> records() throws Exception {
        List<String> names = new ArrayList<String>();
        RecordStore rs = RecordStore.openRecordStore("cemostore", false);
        for (int i = 1; i < EmoticonSet.sets.size(); i++) {
            names.add(new EmoticonSet(rs.getRecord(((EmoticonSet) EmoticonSet.sets.elementAt(i)).recordId)).name);
        }
        rs.closeRecordStore();
        return names;
    }

    /** In the next start: the chosen theme's colour, then the list as each delete leaves it. */
    public static void nextStart() throws Exception {
        System.out.println("colour=" + Integer.toHexString(Colors.getColor(13)));
        Phone.settings(411, 56);
        System.out.println("themes=" + rows());
        delete(37, "Sparkle", 343, "Sparkle" + MXit.getString(1047));
        Phone.waitFor("Sparkle deleted", () -> !Phone.shown().contains("Sparkle"));
        System.out.println("deleted=" + rows() + " records=" + records());
        delete(37, "Glitter", 23, "Glitter" + MXit.getString(1047));
        System.out.println("kept=" + rows());
        delete(36, "Light", 343, MXit.getString(1016));
        Phone.waitFor("all deleted", () -> !Phone.shown().contains("Dark"));
        String[] stores = RecordStore.listRecordStores();
        Arrays.sort(stores);
        System.out.println("all deleted=" + rows() + " stores=" + Arrays.asList(stores));
    }
}
