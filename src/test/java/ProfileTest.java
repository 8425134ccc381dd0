import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * My profile, my details and my avatar, and a contact's profile: what the phone's user does reaches
 * the server, where another user sees it, and shows on the phone.
 */
public class ProfileTest {

    static final String ME = "0822000001";
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        bob = Peer.register("0822000002");
        bob.call(StubServer.PROFILE_SET, "", "4", "fullname", "10", "Bob Jones", "title", "10", "Mr", "firstname", "10", "Bob",
                "email", "10", "bob@example.org");
        bob.befriend(ME, "Bob", "");
    }

    /** A tap at the right end of the header opens My profile; a picture from the files becomes my avatar. */
    @Test
    public void headerTapOpensMyProfileAndAPictureFromTheFilesBecomesMyAvatar() throws Exception {
        BufferedImage red = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 96, 96);
        File dir = new File(Phone.root(), "Pictures");
        dir.mkdirs();
        ImageIO.write(red, "png", new File(dir, "me.png"));
        byte[] png = java.nio.file.Files.readAllBytes(new File(dir, "me.png").toPath());

        MidletHost.tap(MainCanvas.canvasWidth - 2, 4);
        Phone.waitScreen(102);
        assertFalse("no picture yet", shows(red));
        MidletHost.key(-5);
        Phone.waitScreen(48);
        Phone.browse("c", "Pictures", "me.png");
        Phone.choose(81);

        String[] entry = bob.waitPush(StubServer.P_CONTACT, ME);
        assertArrayEquals(png, bob.file(entry[7]));
        Phone.toList();
        Phone.me(139);
        Phone.waitScreen(102);
        Phone.waitFor("my picture", () -> shows(red));
        Phone.toList();
        assertEquals("the small avatar in the header", ListScreen.avatarSize * ListScreen.avatarSize, pixels(0xFF0000));
    }

    /** My profile's camera: a snapshot with "Use as my picture" becomes my avatar. */
    @Test
    public void aSnapshotFromTheProfileScreenBecomesMyAvatar() throws Exception {
        Phone.me(139);
        Phone.waitScreen(102);
        Phone.choose(11);
        Phone.camera();
        MidletHost.key('5');
        Phone.waitScreen(3);
        Phone.choose(81);
        Phone.waitScreen(102);
        BufferedImage snapshot = ImageIO.read(new ByteArrayInputStream(bob.file(bob.waitPush(StubServer.P_CONTACT, ME)[7])));
        BufferedImage shown = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        shown.createGraphics().drawImage(snapshot, 0, 0, 96, 96, null);
        Phone.waitFor("the snapshot", () -> shows(shown));
        Phone.toList();
    }

    /** My details: the changed fields go to the server as name, typecode, value triplets. */
    @Test
    public void changedDetailsReachTheServer() throws Exception {
        myDetails();
        Phone.type(96, "Dr");
        Phone.type(93, "ann@example.org");
        Phone.choose(16);
        Phone.waitScreen(20);
        Phone.waitFor("the new details at the server", () -> Arrays.asList(profile(ME)).containsAll(
                Arrays.asList("title", "10", "Dr", "email", "10", "ann@example.org")));
        myDetails();
        assertTrue(Phone.shown(), Phone.shown().contains(row(96, "Dr")) && Phone.shown().contains(row(93, "ann@example.org")));
        Phone.toList();
    }

    /** My details refuse a birth year before 1920 and keep the form; a new PIN alone reaches the server. */
    @Test
    public void detailsRefuseAnEarlyBirthYearAndANewPinAloneReachesTheServer() throws Exception {
        myDetails();
        Phone.type(247, "1900");
        Phone.choose(16);
        Phone.waitScreen(59);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(628)));
        Phone.choose(3);
        Phone.waitForm(2);
        assertEquals("1900", ((javax.microedition.lcdui.TextField) Phone.item(247)).getString());
        assertEquals("1990-01-01", MXit.profile.birthDate);

        Phone.type(247, "1990");
        Phone.type(242, "97531");
        Phone.choose(16);
        Phone.waitScreen(20);
        Phone.waitFor("the old PIN refused", () -> Peer.loginStatus(ME, "2468013") == StubServer.E_PASSWORD);
    }

    /** A contact's menu, View profile: the title, first name and e-mail the contact gave. */
    @Test
    public void aContactsProfileIsShown() throws Exception {
        Phone.contactMenu("Bob");
        Phone.select(146);
        Phone.waitFor("Bob's profile", () -> Phone.top().type == 104 && Phone.shown().contains(row(96, "Mr")));
        assertTrue(Phone.shown(), Phone.shown().contains(row(94, "Bob")) && Phone.shown().contains(row(93, "bob@example.org")));
        Phone.toList();
    }

    /** A contact's new picture is shrunk to its list row (an avatarSize square) and to its profile view (96 x 96). */
    @Test
    public void aContactsPictureFitsItsRowAndItsProfile() throws Exception {
        byte[] png = PictureTest.png(0x0000FF, 200, 150);
        bob.request(png, StubServer.FILE_SEND, bob.name, "bob.png", Integer.toString(png.length), "3", "", "0");
        Phone.focus("Bob");
        Phone.waitFor("Bob's picture in his row", () -> pixels(0x0000FF) == ListScreen.avatarSize * ListScreen.avatarSize);
        Phone.contactMenu("Bob");
        Phone.select(146);
        Phone.waitFor("Bob's profile with his picture", () -> Phone.top().type == 104
                && Phone.form().get(Phone.form().size() - 1) instanceof javax.microedition.lcdui.ImageItem);
        javax.microedition.lcdui.Image shown = ((javax.microedition.lcdui.ImageItem) Phone.form().get(Phone.form().size() - 1)).getImage();
        assertEquals("96 x 96", shown.getWidth() + " x " + shown.getHeight());
        Phone.toList();
    }

    /** Display settings, "Accept files without asking", Yes: a file a contact sends is taken at once. */
    @Test
    public void autoAcceptTakesAFileWithoutAsking() throws Exception {
        Phone.settings(278, 23);
        Phone.select(83);
        Phone.answer(MXit.getString(157), 3);
        Phone.waitScreen(23);
        assertTrue(MainCanvas.currentMenu().isChecked(83));
        Phone.toList();

        String id = bob.sendFile(ME, "note.txt", "hello file".getBytes("UTF-8"), 0);
        bob.waitPush(StubServer.P_FILE_STATUS, id, ME, "1");
        bob.waitPush(StubServer.P_FILE_STATUS, id, ME, "2");
        Phone.waitScreen(50);
        Phone.toList();
    }

    /** From the contact list: Options, Me, My details (form 2). */
    static void myDetails() throws Exception {
        Phone.me(245);
        Phone.waitForm(2);
    }

    /** A labelled item as Phone.shown writes it. */
    static String row(int label, String value) {
        return "| " + MXit.getString(label) + ": " + value + " |";
    }

    /** The profile of the user at the address, as the server gives it (name, typecode, value...). */
    static String[] profile(String address) throws Exception {
        return bob.call(StubServer.PROFILE_GET, address);
    }

    /** How many pixels of the shown screen have exactly this colour. */
    static int pixels(int rgb) throws Exception {
        BufferedImage s = MidletHost.screenshot(null, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        int n = 0;
        for (int x = 0; x < s.getWidth(); x++) {
            for (int y = 0; y < s.getHeight(); y++) {
                n += (s.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether the shown screen has the picture's top left corner somewhere (colours within 40). */
    static boolean shows(BufferedImage pic) throws Exception {
        BufferedImage s = MidletHost.screenshot(null, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        for (int x = 0; x + 24 < s.getWidth(); x++) {
            for (int y = 0; y + 24 < s.getHeight(); y++) {
                boolean same = true;
                for (int i = 0; same && i < 24; i += 4) {
                    for (int j = 0; same && j < 24; j += 4) {
                        same = near(s.getRGB(x + i, y + j), pic.getRGB(i, j));
                    }
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean near(int a, int b) {
        for (int k = 0; k < 24; k += 8) {
            if (Math.abs((a >> k & 255) - (b >> k & 255)) > 40) {
                return false;
            }
        }
        return true;
    }
}
