/*
 * Registers a user and a peer in the group Pals, takes a camera snapshot through the group's media
 * command, and sends it with the gallery box ticked. The peer must then receive a JPEG, and the
 * file must be stored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** A camera snapshot (the device stand-in's camera) sent to a group and to the gallery. */
public class CameraTest {

    @Test
    public void aSnapshotGoesToTheGroupAndTheGallery() throws Exception {
        String me = "0811000003";
        Phone.startRegistered(me);
        Peer bob = Peer.register("0822000003");
        bob.befriend(me, bob.name, "Pals");
        Phone.contactMenu("Pals (1)");
        Phone.select(MenuCommand.mediaCommand.getLabel());
        Phone.camera();
        MidletHost.key('5');
        Phone.waitFor("the snapshot", () -> Phone.top().type == 3 && MidletHost.current() == Phone.top().displayable);
        String name = ((javax.microedition.lcdui.TextField) Phone.item(413)).getString();
        assertTrue(name, name.matches(MXit.getString(355) + ".*\\.jpg"));
        ChoiceGroup gallery = (ChoiceGroup) Phone.form().get(2);
        gallery.setSelectedIndex(0, true);
        gallery.notifyStateChanged();
        Phone.choose(13);

        byte[] photo = bob.file(bob.offer(name)[0]);
        // A JPEG starts with the bytes 0xFF 0xD8, and the size floor of 100 bytes rules out an
        // empty image.
        assertTrue(photo.length > 100 && (photo[0] & 0xFF) == 0xFF && (photo[1] & 0xFF) == 0xD8);
        Phone.waitStored(name);
    }
}
