import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Contact management from the contact list: each runs in the program against the
 * stand-in server, and the other users are sockets of their own (Peer). One program for the
 * class; each test brings the contacts it works on.
 */
public class ContactManagementTest {

    static final String ANN = "0811111111";

    @BeforeClass
    public static void registered() throws Exception {
        Phone.startRegistered(ANN);
    }

    @Before
    public void theList() throws Exception {
        Phone.toList();
    }

    /** Networks, the own network, the form; the invite reaches Bob; another network (ICQ) asks to be signed in first. */
    @Test
    public void addingAContactSendsItAnInvite() throws Exception {
        Peer bob = Peer.register("264822222222");
        Phone.contactsMenu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(0));
        Phone.waitScreen(15);
        Phone.type(241, bob.name);
        Phone.type(272, "Bob");
        Phone.type(441, "hi Bob");
        Phone.choose(7);
        assertEquals("hi Bob", bob.waitPush(StubServer.P_INVITE, ANN)[3]);
        Phone.waitRow("Bob", true);
        assertTrue(Peer.roster(ANN), Peer.roster(ANN).contains(bob.name + "=Bob||false"));

        Phone.contactsMenu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(5));
        Phone.answer(MainCanvas.formatString(1019, Contact.networkName(5)), 3);
        Phone.waitScreen(8);
        Phone.choose(1);
        Phone.waitScreen(34);
        Phone.choose(1);
        Phone.waitScreen(20);
    }

    /** Carol's invite comes up as an alert; View and OK accept it, both sides are contacts. */
    @Test
    public void anInviteIsAcceptedFromItsAlert() throws Exception {
        Peer carol = Peer.register("264833333333");
        carol.call(StubServer.ADD, ANN, "Ann", "", "0", "let me in");
        Phone.answer(MXit.getString(1009) + carol.name, 4);
        Phone.waitScreen(53);
        Phone.type(272, "Carol");
        Phone.choose(7);
        carol.waitPush(StubServer.P_CONTACT, ANN, "Ann", "", "0", "1");
        assertTrue(Peer.roster(ANN), Peer.roster(ANN).contains(carol.name + "=Carol||true"));
        Phone.waitRow("Carol", true);
        Phone.waitFor("Carol's presence", () -> Phone.row("Carol").icon == Contact.iconFor(0, 1));
    }

    /** Dave's invite is blocked from its alert: gone from the list, blocked at the server, and the alert does not come back. */
    @Test
    public void anInviteIsBlockedFromItsAlert() throws Exception {
        Peer dave = Peer.register("264844444444");
        dave.call(StubServer.ADD, ANN, "Ann", "", "0", "me too");
        Phone.answer(MXit.getString(1009) + dave.name, 5);
        Phone.waitRow(dave.name, false);
        Phone.waitFor("Dave blocked at the server", () -> Peer.roster(ANN).endsWith("blocked [" + dave.name + "]"));
        // the list shows the first waiting invite again and again until it is taken off the queue
        java.lang.reflect.Field queue = MainCanvas.class.getDeclaredField("pendingActions");
        queue.setAccessible(true);
        Phone.waitFor("the invite off the queue", () -> ((java.util.Vector) queue.get(null)).isEmpty());
        Phone.settle();
        assertEquals("the alert stays answered", 20, Phone.top().type);
    }

    /** The contact menu of a contact; Details renames it, at the server too. */
    @Test
    public void theContactMenuEditsAContact() throws Exception {
        Peer.register("264833333335").befriend(ANN, "Dora", "");
        Phone.contactMenu("Dora");
        assertEquals("[103] " + MXit.getString(145) + " | " + MXit.getString(146) + " | " + MXit.getString(219)
                + " | " + MXit.getString(217) + " | " + MXit.getString(222), Phone.shown());
        Phone.select(219);
        Phone.waitScreen(53);
        assertEquals("Dora", Phone.form().getTitle());
        Phone.type(272, "Dori");
        Phone.choose(7);
        Phone.waitRow("Dori", true);
        Phone.waitFor("the new name at the server", () -> Peer.roster(ANN).contains("=Dori||true"));
    }

    /** A new group shows as an empty header; moving Eve into it files her there, at the server too. */
    @Test
    public void aNewGroupTakesAContact() throws Exception {
        Peer.register("264833333336").befriend(ANN, "Eve", "");
        Phone.contactsMenu(221);
        Phone.waitScreen(11);
        Phone.type(231, "Friends");
        Phone.choose(7);
        Phone.waitRow("Friends (0)", true);

        Phone.contactMenu("Eve");
        Phone.select(222);
        Phone.waitScreen(31);
        Phone.select("Friends");
        Phone.waitFor("Eve in Friends", () -> Peer.roster(ANN).contains("=Eve|Friends|true"));
        Phone.waitRow("Friends (1)", true);
        assertSame(Phone.row("Friends"), Phone.row("Eve").target);
    }

    /** Leaving a group files Fay under no group; removing Fay drops her at the server. */
    @Test
    public void aGroupIsLeftAndAContactRemoved() throws Exception {
        Peer fay = Peer.register("264833333337");
        fay.befriend(ANN, "Fay", "Team");
        Phone.contactMenu("Team");
        Phone.select(148);
        Phone.answer(MainCanvas.formatString(1008, "Team"), 343);
        Phone.waitFor("Fay in no group", () -> Peer.roster(ANN).contains("=Fay||true"));
        Phone.waitRow("Team", false);

        Phone.contactMenu("Fay");
        Phone.select(217);
        Phone.answer(MainCanvas.formatString(1006, "Fay"), 343);
        Phone.waitRow("Fay", false);
        Phone.waitFor("Fay gone at the server", () -> !Peer.roster(ANN).contains(fay.name));
    }

    /** A room Gil made with Ann: its notice, then Remove leaves it; Gil hears so. */
    @Test
    public void aRoomIsLeft() throws Exception {
        Peer gil = Peer.register("264833333338");
        String room = gil.call(StubServer.ROOM_CREATE, "Club", ANN)[0];
        Phone.answer("Club", 4);
        Phone.waitScreen(53);
        Phone.choose(1);
        Phone.contactMenu("Club");
        Phone.select(217);
        Phone.answer(MainCanvas.formatString(611, "Club"), 343);
        Phone.waitRow("Club", false);
        gil.message(room, "Ann Smith left");
    }

    /** A stranger's message lists him; Add to contacts from his menu invites him. A busy friend's menu has no Add. */
    @Test
    public void aStrangerIsAdded() throws Exception {
        Peer gus = Peer.register("264855555556");
        gus.befriend(ANN, "Gus", "");
        gus.call(StubServer.PRESENCE, "4", "0", "");
        Phone.waitFor("Gus busy", () -> Contact.findByAddress(gus.name).relation == 4);
        Phone.contactMenu("Gus");
        assertNull(Phone.shown(), MainCanvas.contactMenu.findItemByKey(220));
        Phone.toList();
        Peer erin = Peer.register("264855555555");
        erin.say(ANN, "hello there");
        Phone.contactMenu(erin.name);
        Phone.select(220);
        Phone.waitScreen(20);
        erin.waitPush(StubServer.P_INVITE, ANN);
        assertTrue(Peer.roster(ANN), Peer.roster(ANN).contains(erin.name + "=" + erin.name + "||false"));
    }

    /** Invite a friend: the address gets an invite with the message and text 633. */
    @Test
    public void aFriendIsInvitedByAddress() throws Exception {
        Peer frank = Peer.register("264866666666");
        Phone.contactsMenu(630);
        Phone.waitScreen(95);
        Phone.type(241, frank.name);
        Phone.type(441, "come along.");
        Phone.choose(7);
        assertEquals("come along." + MXit.getString(633), frank.waitPush(StubServer.P_INVITE, ANN)[3]);
        Phone.waitScreen(20);
    }

    /**
     * Gateways, MSN, its sign-in form; the server adds the MSN gateway, listed as a contact.
     * With that contact removed, the network is removed from the Gateways list.
     */
    @Test
    public void aGatewaySignInReachesTheServer() throws Exception {
        Phone.contactsMenu(275);
        Phone.waitScreen(25);
        Phone.select(Contact.networkName(4));
        Phone.waitScreen(8);
        Form form = Phone.form();
        Phone.type(form.get(0), "ann@msn");
        Phone.type(form.get(1), "secret");
        Phone.choose(7);
        Phone.waitFor("the MSN gateway at the server", () -> Peer.roster(ANN).contains("msn_gateway@gw=MSN"));
        Phone.toList();
        Phone.waitRow("MSN", true);

        // the gateway's contact removed, then the network: no contact of the network is listed
        Phone.contactMenu("MSN");
        Phone.select(217);
        Phone.answer(MainCanvas.formatString(1006, "MSN"), 343);
        Phone.waitRow("MSN", false);
        Phone.contactsMenu(275);
        Phone.waitScreen(25);
        Phone.focus(Contact.networkName(4));
        Phone.choose(16);
        Phone.waitFor("MSN signed out", () -> !MXit.isNetworkEnabled(4));
    }

    /** The mistakes the forms check: a short or taken nickname, an empty group name. */
    @Test
    public void checkedMistakesShowTheirMessageAndKeepTheForm() throws Exception {
        Peer.register("264833333339").befriend(ANN, "Kim", "");
        Phone.contactsMenu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(0));
        Phone.waitScreen(15);
        Phone.type(241, "264877777777");
        Phone.type(272, "K");
        Phone.choose(7);
        Phone.answer(MainCanvas.formatString(1022, "2"), 3);
        Phone.waitScreen(15);
        Phone.type(272, "Kim");
        Phone.choose(7);
        Phone.answer(MXit.getString(1024) + "Kim'", 3);
        Phone.waitScreen(15);
        assertEquals("264877777777", ((javax.microedition.lcdui.TextField) Phone.item(241)).getString());
        Phone.choose(1);
        Phone.waitScreen(34);
        Phone.choose(1);

        Phone.contactsMenu(221);
        Phone.waitScreen(11);
        Phone.choose(7);
        Phone.answer(MainCanvas.formatString(1128, "1"), 3);
        Phone.waitScreen(11);
        Phone.choose(1);
        Phone.waitScreen(20);
    }
}
