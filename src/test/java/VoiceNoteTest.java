import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * A voice note (the device stand-in's microphone) recorded from a chat, played back and sent
 * to the contact and the gallery; a second recording stops by itself at 60 seconds (its start
 * moved back a minute rather than waited for).
 */
public class VoiceNoteTest {

    @Test
    public void aVoiceNoteIsRecordedPlayedAndSent() throws Exception {
        // a phone with a QWERTY keyboard: its chats offer the voice note
        System.setProperty("com.nokia.keyboard.type", "AlphaNumeric");
        String me = "0811000004";
        Phone.startRegistered(me);
        Peer bob = Peer.register("0822000004");
        bob.befriend(me, bob.name, "");
        Phone.openChat(bob.name);
        Phone.choose(MenuCommand.voiceNoteCommand.getLabel());
        Phone.waitScreen(78);
        Phone.waitShown(MXit.getString(443));
        running();
        Phone.select(409);
        Phone.waitScreen(79);
        String name = ((javax.microedition.lcdui.TextField) Phone.item(413)).getString();
        assertEquals(MXit.getString(415) + "000.wav", name);

        Phone.choose(410);
        Phone.waitFor("it plays", () -> MXit.currentPlayer != null && MXit.currentPlayer.getState() == Player.STARTED);
        ChoiceGroup gallery = (ChoiceGroup) Phone.form().get(2);
        gallery.setSelectedIndex(0, true);
        gallery.notifyStateChanged();
        String form = Phone.shown();
        Phone.choose(412);

        byte[] note = bob.file(bob.offer(name)[0]);
        assertEquals("RIFF", new String(note, 0, 4, "US-ASCII"));
        assertTrue(form, note.length > 8000 && form.contains(": " + note.length + MXit.getString(357)));
        Phone.waitStored(name);

        Phone.openChat(bob.name);
        Phone.choose(MenuCommand.voiceNoteCommand.getLabel());
        running();
        VoiceRecordScreen.recorderScreen.startTime -= 60000;
        Phone.waitScreen(79);
    }

    /** Waits until the recorder shows its time running (on a busy machine it may be seen first past 00:01). */
    static void running() throws Exception {
        Phone.waitFor("the time running", () -> Phone.top().type == 78 && Phone.shown().contains("/00:60") && !Phone.shown().contains("00:00/00:60"));
    }
}
