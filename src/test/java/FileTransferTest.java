import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files a contact sends: the offer in the chat and its links, the download, the file's
 * options (gallery, phone, alert tone), playing it and sending it on.
 */
public class FileTransferTest {

    static final String ME = "0811000002";
    static Peer bob, cat;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = Peer.register("0822000002");
        bob.befriend(ME, bob.name, "");
        cat = Peer.register("0833000002");
        cat.befriend(ME, cat.name, "");
    }

    /** Bob offers the file: the offer shows, and its question is answered with the softkey of text id. */
    static String offer(String name, byte[] data, int flags, int answer) throws Exception {
        String id = bob.sendFile(ME, name, data, flags);
        String text = bob.name + ": " + name + " (" + data.length + MXit.getString(357) + ")";
        Phone.waitFor("the question", () -> Phone.shown().contains(text) && !(Phone.top() instanceof CardDeck));
        UiScreen question = Phone.top();
        Phone.answer(text, answer);
        Phone.waitFor("the answer", () -> Phone.top() != question);
        return id;
    }

    /**
     * The offer's details, Accept; the file comes in parts (16384 bytes a reply), whole,
     * and Save to phone writes it to the chosen folder, asking before it replaces the file there.
     */
    @Test
    public void anAcceptedFileComesInPartsAndIsSavedOverAnOldOne() throws Exception {
        File old = new File(Phone.root(), "song.wav");
        Files.write(old.toPath(), "old".getBytes());
        byte[] song = wav(40000, true);
        Phone.openChat(bob.name);
        String id = offer("song.wav", song, 0x801, 23);
        Phone.waitShown("song.wav (" + song.length + MXit.getString(357) + ")");
        link(33);
        Phone.waitShown("song.wav\n" + song.length + MXit.getString(357));
        Phone.choose(3);
        link(134);
        Phone.waitScreen(50);
        bob.waitPush(StubServer.P_FILE_STATUS, id, ME, "2");

        Phone.select(327);
        Phone.browse("c");
        Phone.waitFor("c", () -> Phone.shown().startsWith("[48] c"));
        Phone.choose(24);
        Phone.waitShown(MXit.getString(1015) + "song.wav");
        assertEquals(3, old.length());
        Phone.choose(343);
        Phone.waitFor("song.wav replaced", () -> Arrays.equals(song, Files.readAllBytes(old.toPath())));
        Phone.choose(3);
        Phone.waitFor("back in the chat", () -> MainCanvas.currentMenu() == Contact.findByAddress(bob.name).getConversation());
    }

    /**
     * Cancel on an offer asks, then refuses the file: the sender is told (status 7). The offer's
     * links are reached by keys below a link that has scrolled out of view.
     */
    @Test
    public void aCancelledOfferIsRefused() throws Exception {
        Phone.openChat(bob.name);
        bob.say(ME, "$hi$\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\nend");
        Phone.waitShown("17\nend");
        String id = offer("no.wav", wav(10, false), 0x401, 23);
        link(23);
        Phone.waitShown(MXit.getString(1017));
        Phone.choose(343);
        Phone.waitShown("no.wav" + MXit.getString(334));
        bob.waitPush(StubServer.P_FILE_STATUS, id, ME, "7");
    }

    /**
     * A sound taken with Yes goes to the gallery; in the chat it plays, and goes on
     * to a contact its flags allow (0x4: users), who gets the same bytes.
     */
    @Test
    public void aReceivedSoundGoesToTheGalleryPlaysAndGoesOnToAnotherContact() throws Exception {
        byte[] tune = wav(16000, true);
        Phone.openChat(bob.name);
        offer("tune.wav", tune, 0x405, 343);
        Phone.waitScreen(50);
        Phone.select(328);
        Phone.waitStored("tune.wav");

        Phone.openChat(bob.name);
        MXit.currentPlayer = null;
        link(24);
        Phone.waitFor("the tune plays", () -> MXit.currentPlayer != null);
        link(358);
        Phone.waitScreen(36);
        String list = Phone.shown();
        assertTrue(list, list.contains("| " + bob.name) && list.contains("| " + cat.name) && !list.contains("Gallery"));
        Phone.select(cat.name);
        assertTrue(Arrays.equals(tune, cat.file(cat.offer("tune.wav")[0])));
        Phone.waitFor("back in the chat", () -> MainCanvas.currentMenu() == Contact.findByAddress(bob.name).getConversation());
    }

    /** A file taken with Yes on the contact list, another contact's row selected: Save to gallery shows the sender's chat. */
    @Test
    public void aFileTakenOnTheContactListIsSavedFromItsSendersChat() throws Exception {
        Phone.toList();
        Phone.focus(cat.name);
        offer("list.wav", wav(2000, true), 0x405, 343);
        Phone.waitScreen(50);
        Phone.select(328);
        Phone.waitFor("Bob's chat", () -> MainCanvas.currentMenu() == Contact.findByAddress(bob.name).getConversation());
    }

    /** Install makes a sound an alert tone of the cells checked; one over 50 000 bytes is refused (1127). */
    @Test
    public void onlyASoundUpTo50000BytesBecomesAnAlertTone() throws Exception {
        byte[] big = wav(50000, false), small = wav(3000, true);
        for (byte[] tone : new byte[][] {big, small}) {
            offer("tone.wav", tone, 0x1001, 343);
            Phone.waitScreen(50);
            Phone.select(434);
            Phone.waitScreen(71);
            Phone.select(MXit.getString(297));
            Phone.waitFor("the cell checked", () -> MainCanvas.currentMenu().isChecked(0));
            Phone.choose(63);
            Phone.waitShown(tone == big ? MXit.getString(1127) : "tone.wav" + MXit.getString(1049));
            Phone.choose(3);
        }
        assertEquals("tone.wav", MXit.customToneName(0, 0));
        assertEquals(5, MXit.alertTone(0, 0));
        assertTrue(Arrays.equals(small, MXit.readRecord("tone0")));
    }

    /** Chooses the newest link of the shown chat with the text id: down to the last link, up to it, FIRE. */
    static void link(int id) throws Exception {
        Phone.waitFor("a chat", () -> MainCanvas.currentMenu() instanceof ChatScreen && ((ChatScreen) MainCanvas.currentMenu()).contact != null);
        ListScreen chat = MainCanvas.currentMenu();
        for (int key : new int[] {-2, -1}) {
            for (int i = 0; i <= chat.getItemCount(); i++) {
                ItemNode at = chat.getSelectedItem();
                if (key == -1 && at != null && MXit.getString(id).equals(at.getDisplayText())) {
                    MidletHost.key(-5);
                    return;
                }
                int was = chat.getSelectedIndex(), line = ((ChatScreen) chat).firstLine;
                MidletHost.key(key);
                Phone.settle();
                if (chat.getSelectedIndex() == was && ((ChatScreen) chat).firstLine == line) {
                    break; // the key moved nothing: the end of the chat
                }
            }
        }
        throw new AssertionError("no link " + MXit.getString(id) + " on " + Phone.shown());
    }

    /** A WAV of n silent 8-bit samples, with the i-th sample set to i where mark (so copies can be told apart). */
    static byte[] wav(int n, boolean mark) throws Exception {
        byte[] pcm = new byte[n];
        for (int i = 0; mark && i < n; i++) {
            pcm[i] = (byte) i;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), n),
                AudioFileFormat.Type.WAVE, o);
        return o.toByteArray();
    }
}
