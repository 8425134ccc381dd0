/*
 * Drives the group chat screens of one registered user while a second user, added to the list as a
 * stranger, reads the server's pushes and messages. Each test except the empty-name one builds its
 * own room through create, which types the name, ticks the other user if asked, confirms and
 * returns the room's address once its row shows. open then selects that row to reach the room's
 * chat. The user and the peer are set up once before all tests, so every test shares them and the
 * rooms they leave behind.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.Test;

/** Chat rooms: create one with members, invite to it, list its members, leave it; a name is needed. */
public class RoomsTest {

    static final String ME = "0811800001", PEER = "0811800002";
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        peer = Peer.stranger(PEER, ME); // the other user joins the list, so it can be chosen
    }

    @Test
    public void aRoomIsCreatedWithItsMembers() throws Exception {
        create("Team", true);
        String[] invite = peer.waitPush(StubServer.P_INVITE, null, "Team");
        assertEquals("14", invite[2]);
        assertEquals("Ann Smith added you to Team", invite[3]);
    }

    @Test
    public void aRoomMemberInvitesAnother() throws Exception {
        open(create("Crew", false));
        Phone.choose(606);
        Phone.waitScreen(74);
        assertTrue(Phone.shown(), Phone.shown().contains("Group name: Crew"));
        tick(PEER);
        Phone.choose(609);
        assertEquals("Ann Smith added you to Crew", peer.waitPush(StubServer.P_INVITE, null, "Crew")[3]);
        Phone.waitShown(PEER + " joined");
    }

    @Test
    public void theMembersAreListed() throws Exception {
        open(create("Club", true));
        Phone.choose(608);
        // Both members appear online, the creator first under its display name and then the peer
        // under its address.
        Phone.waitShown("Club: 2 members\nAnn Smith (" + ME + ", online)\n" + PEER + " (" + PEER + ", online)");
        assertTrue(Phone.shown(), Phone.shown().contains("| .list |"));
    }

    @Test
    public void aRoomIsLeft() throws Exception {
        String room = create("Band", true);
        open(room);
        Phone.choose(607);
        Phone.waitScreen(1);
        assertTrue(Phone.shown(), Phone.shown().contains(MainCanvas.formatString(611, "Band")));
        Phone.choose(343);
        Phone.waitScreen(20);
        Phone.waitRow("Band", false);
        assertEquals("Ann Smith left", peer.message(room, "")[5]);
    }

    @Test
    public void aRoomNeedsAName() throws Exception {
        Phone.toList();
        Phone.choose(600);
        Phone.waitScreen(74);
        // OK with the name field empty shows an alert instead of creating a room, and its command
        // 3 leads back to the list.
        Phone.choose(7);
        Phone.waitScreen(1);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(605)));
        Phone.choose(3);
        Phone.waitScreen(20);
    }

    /** Group chat from the list: the name, the other user ticked or not, OK; returns the room's address. */
    static String create(final String name, boolean withPeer) throws Exception {
        Phone.toList();
        Phone.choose(600);
        Phone.waitScreen(74);
        Phone.type(602, name);
        if (withPeer) {
            tick(PEER);
        }
        Phone.choose(7);
        // Waiting for the row first makes the lookup below run only after the room is in the list.
        Phone.waitRow(name, true);
        return Contact.findByLabel(name).address;
    }

    static void tick(String label) {
        ChoiceGroup members = (ChoiceGroup) Phone.item(604);
        for (int i = 0; i < members.size(); i++) {
            if (members.getString(i).equals(label)) {
                members.setSelectedIndex(i, true);
                // setSelectedIndex alone changes only the group; this call passes the tick on as a
                // user's edit would.
                members.notifyStateChanged();
                return;
            }
        }
        // No entry matched the label exactly; the shown screen is put in the message to show what
        // was there.
        throw new AssertionError("no member " + label + " on " + Phone.shown());
    }

    /** The room's chat. */
    static void open(String room) throws Exception {
        Phone.select(Contact.findByAddress(room).label);
        Phone.waitScreen(80);
    }
}
