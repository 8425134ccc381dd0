import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files a contact sends (jobs I3-I7): the offer in the chat and its links, the download, the file's
 * options (gallery, phone, alert tone), playing it and sending it on.
 */
public class FileTransferTest {

    static final String ME = "0811000002";
    static FilePeer bob, cat;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = new FilePeer("0822000002");
        bob.befriend(ME, "");
        cat = new FilePeer("0833000002");
        cat.befriend(ME, "");
    }

    /** Bob offers the file: the offer shows, and its question is answered with the softkey of text id. */
    static String offer(String name, byte[] data, int flags, int answer) throws Exception {
        String id = bob.send(ME, name, data, flags);
        FilePeer.shows(bob.name + ": " + name + " (" + data.length + MXit.getString(357) + ")");
        UiScreen question = Phone.top();
        Phone.choose(answer);
        Phone.waitFor("the answer", () -> Phone.top() != question);
        return id;
    }

    /**
     * I4 and I3: the offer's details, Accept; the file comes in parts (16384 bytes a reply), whole,
     * and Save to phone writes it to the chosen folder, asking before it replaces the file there.
     */
    @Test
    public void anAcceptedFileComesInPartsAndIsSavedOverAnOldOne() throws Exception {
        File old = new File(FilePeer.root(), "song.wav");
        Files.write(old.toPath(), "old".getBytes());
        byte[] song = FilePeer.wav(40000, true);
        FilePeer.chat(bob.name);
        String id = offer("song.wav", song, 0x801, 23);
        FilePeer.shows("song.wav (" + song.length + MXit.getString(357) + ")");
        FilePeer.link(33);
        FilePeer.shows("song.wav\n" + song.length + MXit.getString(357));
        Phone.choose(3);
        FilePeer.link(134);
        Phone.waitScreen(50);
        bob.push(30, id + ";" + ME + ";2");

        Phone.select(327);
        Phone.waitFor("the roots", () -> Phone.shown().contains("| c"));
        Phone.select("c");
        Phone.waitFor("c", () -> Phone.shown().startsWith("[48] c"));
        Phone.choose(24);
        FilePeer.shows(MXit.getString(1015) + "song.wav");
        assertEquals(3, old.length());
        Phone.choose(343);
        Phone.waitFor("song.wav replaced", () -> Arrays.equals(song, Files.readAllBytes(old.toPath())));
        Phone.choose(3);
        Phone.waitFor("back in the chat", () -> MainCanvas.currentMenu() == Contact.findByAddress(bob.name).getConversation());
    }

    /**
     * I4: Cancel on an offer asks, then refuses the file: the sender is told (status 7). The offer's
     * links are reached by keys below a link that has scrolled out of view.
     */
    @Test
    public void aCancelledOfferIsRefused() throws Exception {
        FilePeer.chat(bob.name);
        bob.say(ME, "$hi$\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\nend", 0);
        FilePeer.shows("17\nend");
        String id = offer("no.wav", FilePeer.wav(10, false), 0x401, 23);
        FilePeer.link(22);
        FilePeer.shows(MXit.getString(1017));
        Phone.choose(343);
        FilePeer.shows("no.wav" + MXit.getString(334));
        bob.push(30, id + ";" + ME + ";7");
    }

    /**
     * I5, I4 and I6: a sound taken with Yes goes to the gallery; in the chat it plays, and goes on
     * to a contact its flags allow (0x4: users), who gets the same bytes.
     */
    @Test
    public void aReceivedSoundGoesToTheGalleryPlaysAndGoesOnToAnotherContact() throws Exception {
        byte[] tune = FilePeer.wav(16000, true);
        FilePeer.chat(bob.name);
        offer("tune.wav", tune, 0x405, 343);
        Phone.waitScreen(50);
        Phone.select(328);
        Contact gallery = Contact.findByType(8192);
        Phone.waitFor("the gallery stores it", () -> gallery.hasChat() && text(gallery.getConversation()).contains("Stored tune.wav"));

        FilePeer.chat(bob.name);
        MXit.currentPlayer = null;
        FilePeer.link(24);
        Phone.waitFor("the tune plays", () -> MXit.currentPlayer != null);
        FilePeer.link(358);
        Phone.waitScreen(36);
        String list = Phone.shown();
        assertTrue(list, list.contains("| " + bob.name) && list.contains("| " + cat.name) && !list.contains("Gallery"));
        Phone.select(cat.name);
        assertTrue(Arrays.equals(tune, cat.receive("tune.wav", new String[7])));
        Phone.waitFor("back in the chat", () -> MainCanvas.currentMenu() == Contact.findByAddress(bob.name).getConversation());
    }

    /** I7: Install makes a sound an alert tone of the cells checked; one over 50 000 bytes is refused (1127). */
    @Test
    public void onlyASoundUpTo50000BytesBecomesAnAlertTone() throws Exception {
        byte[] big = FilePeer.wav(50000, false), small = FilePeer.wav(3000, true);
        for (byte[] tone : new byte[][] {big, small}) {
            offer("tone.wav", tone, 0x1001, 343);
            Phone.waitScreen(50);
            Phone.select(434);
            Phone.waitScreen(71);
            Phone.select(MXit.getString(297));
            Phone.waitFor("the cell checked", () -> MainCanvas.currentMenu().isChecked(0));
            Phone.choose(63);
            FilePeer.shows(tone == big ? MXit.getString(1127) : "tone.wav" + MXit.getString(1049));
            Phone.choose(3);
        }
        assertEquals("tone.wav", MXit.getCellValue(0, 0));
        assertEquals(5, MXit.alertMode(0, 0));
        assertTrue(Arrays.equals(small, MXit.readRecord("tone0")));
    }

    /** The texts of a chat's messages. */
    static String text(ChatScreen chat) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < chat.messages.size(); i++) {
            b.append(((Message) chat.messages.elementAt(i)).text).append('\n');
        }
        return b.toString();
    }
}
