import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pictures in messages (::op=img, downloaded .{name} emoticons), from another user. */
public class PictureTest {

    static final String ME = "0811000005";
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = Peer.register("0822000005");
        bob.befriend(ME, bob.name, "");
        Phone.openChat(bob.name);
    }

    /** The pictures drawn in the chat with Bob: "code=WxH" for each loaded one, in order. */
    static String pictures() {
        return pictures(true);
    }

    /** The same for each picture loaded, or else for each whose loading failed. */
    static String pictures(boolean loaded) {
        StringBuffer b = new StringBuffer();
        ChatScreen chat = Contact.findByAddress(bob.name).getConversation();
        for (int i = 0; i < chat.lines.size(); i++) {
            for (char[] s : (char[][]) chat.lines.elementAt(i)) {
                FrameSlot slot = s[0] == '\u0004' ? FrameSlot.get(s[1]) : null;
                if (slot instanceof CachedImage && (loaded ? ((CachedImage) slot).isLoaded() : ((CachedImage) slot).failed)) {
                    b.append(new String(s, 2, Math.min(8, s.length - 2))).append('=').append(slot.width).append('x').append(slot.height).append(' ');
                }
            }
        }
        return b.toString();
    }

    static byte[] png(int rgb, int width, int height) throws Exception {
        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            im.setRGB(i % width, i / width, rgb);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** A picture by URL (the server's /img/), by file id (a file Bob stored) and inline (base64). */
    @Test
    public void inlinePicturesComeByUrlByFileIdAndInline() throws Exception {
        String before = pictures();
        String id = bob.sendFile("gallery", "green.png", png(0x00FF00, 10, 10), 0);
        String url = ("http://127.0.0.1:" + Phone.server.httpPort() + "/img/blank.png").replace(":", "%3A");
        bob.say(ME, "A ::op=img|src=" + url + ": B ::op=img|sid=" + id + ": C ::op=img|dat="
                + Base64.getEncoder().encodeToString(png(0xFF0000, 12, 12)) + ":");
        Phone.waitFor("three pictures", () -> pictures().equals(before + "::op=img=32x32 ::op=img=10x10 ::op=img=12x12 "));
    }

    /**
     * An emoticon no set here has, in a text its sender marked as known (0x400), is fetched
     * from the registration service (type=emo), shown, and kept in record store "q". One whose
     * download failed is fetched again when a later text has it, and both show.
     */
    @Test
    public void anUnknownEmoticonIsFetchedShownAndKept() throws Exception {
        bob.say(ME, "hi .{wave}", 1, 0x400);
        Phone.waitFor("the emoticon", () -> pictures().contains(".{wave}="));
        assertTrue(String.join("\n", Phone.server.requests()).matches("(?s).*type=emo&mlh=\\d+&sc=wave.*"));
        DataInputStream index = new DataInputStream(new ByteArrayInputStream(MXit.readRecord("q")));
        index.readByte();
        assertEquals(".{wave}", index.readUTF());
        RecordStore q = RecordStore.openRecordStore("q", false);
        byte[] emo = q.getRecord(index.readInt());
        q.closeRecordStore();
        assertEquals(8, new FileData(emo).getType());

        bob.say(ME, "soon .{late}", 1, 0x400);
        Phone.waitFor("the download failed", () -> pictures(false).contains(".{late}="));
        Phone.server.addEmoticon("late");
        bob.say(ME, "now .{late}", 1, 0x400);
        Phone.waitFor("both shown", () -> pictures().indexOf(".{late}=") != pictures().lastIndexOf(".{late}="));
    }
}
