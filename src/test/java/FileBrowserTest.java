import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file browser on the phone's storage: MicroEmulator's JSR-75 roots c/ and
 * e/ under ${user.home}, opened with More on a chat or a group's menu.
 */
public class FileBrowserTest {

    static final String ME = "0811000001";
    static Peer bob, cat;
    static File pics;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        pics = new File(Phone.root(), "pics");
        pics.mkdirs();
        new File(pics.getParentFile().getParentFile(), "e").mkdirs();
        Files.write(new File(pics, "a.wav").toPath(), FileTransferTest.wav(100, false));
        Files.write(new File(pics, "b.png").toPath(), Files.readAllBytes(new File("stubs/data/img/blank.png").toPath()));
        Files.write(new File(pics, "old.txt").toPath(), "old".getBytes());
        bob = Peer.register("0822000001");
        bob.befriend(ME, bob.name, "Pals");
        cat = Peer.register("0833000001");
        cat.befriend(ME, cat.name, "Pals");
    }

    /** The rows of the browser in order of name, e.g. "..|a.wav/23|b.png/21" (icon 23 sound, 21 picture). */
    static String rows() {
        ListScreen list = MainCanvas.currentMenu();
        String[] r = new String[list.getItemCount()];
        for (int i = 0; i < r.length; i++) {
            ItemNode it = list.getItem(i);
            r[i] = it.getDisplayText() + (it.icon == 21 || it.icon == 23 ? "/" + it.icon : "");
        }
        Arrays.sort(r);
        return String.join("|", r);
    }

    /** The rows once the browser has listed its folder (which the program does on its event and command threads). */
    static String listed() throws Exception {
        Phone.waitFor("the browser", () -> Phone.top().type == 48);
        Phone.settle();
        return rows();
    }

    /** From wherever the browser opens (it keeps its folder), up to the roots by "..". */
    static void roots() throws Exception {
        for (String was = listed(); was.startsWith("..|"); was = listed()) {
            Phone.select("..");
            String from = was;
            Phone.waitFor("the folder above", () -> !rows().equals(from));
        }
        assertEquals("c|e", listed());
    }

    /** Enters the folder; waits until its rows start with listed. */
    static void enter(String folder, String listed) throws Exception {
        Phone.select(folder);
        Phone.settle();
        Phone.waitFor(listed, () -> Phone.top().type == 48 && rows().startsWith(listed));
    }

    /** The roots, a folder with its files, and ".." back up. */
    @Test
    public void browsingListsTheRootsAFolderAndGoesUp() throws Exception {
        Phone.openChat(bob.name);
        Phone.choose(MenuCommand.browseFilesCommand.getLabel());
        roots();
        enter("c", "..|pics");
        enter("pics", "..|a.wav/23|b.png/21");
        enter("..", "..|pics");
        enter("..", "c|e");
    }

    /**
     * A file is deleted after asking; another is previewed, then shared with a group
     * through the send dialog, and every member gets it with its description.
     */
    @Test
    public void aFileIsDeletedAnotherPreviewedAndSharedWithAGroup() throws Exception {
        Phone.toList();
        Phone.contactMenu("Pals (2)");
        Phone.select(MenuCommand.browseFilesCommand.getLabel());
        roots();
        enter("c", "..|pics");
        enter("pics", "..|a.wav/23|b.png/21|old.txt");

        Phone.focus("old.txt");
        Phone.choose(MenuCommand.deleteFileCommand.getLabel());
        Phone.waitShown(MXit.getString(634).replace("$N", "old.txt"));
        Phone.choose(343);
        Phone.waitFor("old.txt deleted", () -> !new File(pics, "old.txt").exists());

        roots();
        enter("c", "..|pics");
        enter("pics", "..|a.wav/23|b.png/21");
        Phone.focus("b.png");
        Phone.choose(MenuCommand.fileDetailsCommand.getLabel());
        Phone.waitShown("b.png\n" + new File(pics, "b.png").length() + MXit.getString(357));
        Phone.choose(3);
        Phone.waitScreen(48);
        Phone.choose(MenuCommand.sendFileCommand.getLabel());
        Phone.waitScreen(49);
        assertTrue(Phone.shown(), Phone.shown().contains(": b.png | "));
        Phone.type(324, "for you");
        Phone.choose(13);
        byte[] b = Files.readAllBytes(new File(pics, "b.png").toPath());
        for (Peer p : new Peer[] {bob, cat}) {
            String[] offer = p.offer("b.png");
            assertTrue(p.name, Arrays.equals(b, p.file(offer[0])));
            assertEquals("for you", offer[5]);
        }
    }
}
