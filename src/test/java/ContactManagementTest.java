import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Contact management from the contact list (jobs F1-F10): each runs in the program against the
 * stand-in server, and the other users are sockets of their own (ContactPeer). One program for
 * the class, so the tests run in name order on one list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactManagementTest {

    static final String ANN = "0811111111";
    static ContactPeer bob;

    @BeforeClass
    public static void registered() throws Exception {
        Phone.startRegistered(ANN);
        bob = ContactPeer.register("264822222222");
    }

    /** F2: Networks, the own network, the form; the invite reaches Bob; another network asks to be enabled. */
    @Test
    public void a_addingAContactSendsItAnInvite() throws Exception {
        ContactPeer.menu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(0));
        Phone.waitScreen(15);
        Phone.type(241, bob.name);
        Phone.type(272, "Bob");
        Phone.type(441, "hi Bob");
        Phone.choose(7);
        assertEquals("hi Bob", bob.waitFor(24, ANN)[3]);
        ContactPeer.waitRow("Bob", true);
        assertTrue(ContactPeer.roster(ANN), ContactPeer.roster(ANN).contains(bob.name + "=Bob||false"));

        ContactPeer.menu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(4));
        ContactPeer.answer(MainCanvas.formatString(1019, Contact.networkName(4)), 3);
        Phone.waitScreen(8);
        Phone.choose(1);
        Phone.waitScreen(34);
        Phone.choose(1);
        Phone.waitScreen(20);
    }

    /** F4: Carol's invite comes up as an alert; View and OK accept it, both sides are contacts. */
    @Test
    public void b_anInviteIsAcceptedFromItsAlert() throws Exception {
        ContactPeer carol = ContactPeer.register("264833333333");
        carol.send(11, ANN, "Ann", "", "0", "let me in");
        ContactPeer.answer(MXit.getString(1009) + carol.name, 4);
        Phone.waitScreen(53);
        Phone.type(272, "Carol");
        Phone.choose(7);
        carol.waitFor(3, ANN + "|Ann||0|1|");
        assertTrue(ContactPeer.roster(ANN), ContactPeer.roster(ANN).contains(carol.name + "=Carol||true"));
        ContactPeer.waitRow("Carol", true);
        Phone.waitFor("Carol's presence", () -> ContactPeer.row("Carol").icon == Contact.iconFor(0, 1));
    }

    /** F4: Dave's invite is blocked from its alert: gone from the list and blocked at the server. */
    @Test
    public void c_anInviteIsBlockedFromItsAlert() throws Exception {
        ContactPeer dave = ContactPeer.register("264844444444");
        dave.send(11, ANN, "Ann", "", "0", "me too");
        ContactPeer.answer(MXit.getString(1009) + dave.name, 5);
        ContactPeer.waitRow(dave.name, false);
        assertTrue(ContactPeer.roster(ANN), ContactPeer.roster(ANN).endsWith("blocked [" + dave.name + "]"));
        Thread.sleep(1500);
        assertEquals("the alert stays answered", 20, Phone.top().type);
    }

    /** F1, F3: the contact menu of a contact; Details renames it, at the server too. */
    @Test
    public void d_theContactMenuEditsAContact() throws Exception {
        ContactPeer.select("Carol");
        Phone.choose(145);
        Phone.waitScreen(103);
        assertEquals("[103] " + MXit.getString(145) + " | " + MXit.getString(146) + " | " + MXit.getString(219)
                + " | " + MXit.getString(217) + " | " + MXit.getString(222), Phone.shown());
        Phone.select(219);
        Phone.waitScreen(53);
        assertEquals("Carol", Phone.form().getTitle());
        Phone.type(272, "Caro");
        Phone.choose(7);
        ContactPeer.waitRow("Caro", true);
        Phone.waitFor("the new name at the server", () -> ContactPeer.roster(ANN).contains("=Caro||true"));
    }

    /** F8, F7: a new group shows as an empty header; moving Carol into it files her there, at the server too. */
    @Test
    public void e_aNewGroupTakesAContact() throws Exception {
        ContactPeer.menu(221);
        Phone.waitScreen(11);
        Phone.type(231, "Friends");
        Phone.choose(7);
        ContactPeer.waitRow("Friends (0)", true);

        ContactPeer.contactMenu("Caro", 222);
        Phone.waitScreen(31);
        Phone.select("Friends");
        Phone.waitFor("Carol in Friends", () -> ContactPeer.roster(ANN).contains("=Caro|Friends|true"));
        ContactPeer.waitRow("Friends (1)", true);
        assertSame(ContactPeer.row("Friends"), ContactPeer.row("Caro").target);
    }

    /** F5: leaving the group files Carol under no group; removing Bob drops him at the server. */
    @Test
    public void f_aGroupIsLeftAndAContactRemoved() throws Exception {
        ContactPeer.contactMenu("Friends", 148);
        ContactPeer.answer(MainCanvas.formatString(1008, "Friends"), 343);
        Phone.waitFor("Carol in no group", () -> ContactPeer.roster(ANN).contains("=Caro||true"));
        ContactPeer.waitRow("Friends", false);

        ContactPeer.contactMenu("Bob", 217);
        ContactPeer.answer(MainCanvas.formatString(1006, "Bob"), 343);
        ContactPeer.waitRow("Bob", false);
        assertFalse(ContactPeer.roster(ANN), ContactPeer.roster(ANN).contains(bob.name));
    }

    /** F5: a room Bob made with Ann: its notice, then Remove leaves it; Bob hears so. */
    @Test
    public void g_aRoomIsLeft() throws Exception {
        bob.send(18, "Club", ANN);
        ContactPeer.answer("Club", 4);
        Phone.waitScreen(53);
        Phone.choose(1);
        ContactPeer.contactMenu("Club", 217);
        ContactPeer.answer(MainCanvas.formatString(611, "Club"), 343);
        ContactPeer.waitRow("Club", false);
        bob.waitFor(9, "Ann Smith left");
    }

    /** F6: a stranger's message lists him; Add to contacts from his menu invites him. */
    @Test
    public void h_aStrangerIsAdded() throws Exception {
        ContactPeer erin = ContactPeer.register("264855555555");
        erin.send(10, ANN, "hello there", "1", "0");
        ContactPeer.contactMenu(erin.name, 220);
        Phone.waitScreen(20);
        erin.waitFor(24, ANN);
        assertTrue(ContactPeer.roster(ANN), ContactPeer.roster(ANN).contains(erin.name + "=" + erin.name + "||false"));
    }

    /** F9: Invite a friend: the address gets an invite with the message and text 633. */
    @Test
    public void i_aFriendIsInvitedByAddress() throws Exception {
        ContactPeer frank = ContactPeer.register("264866666666");
        ContactPeer.menu(630);
        Phone.waitScreen(95);
        Phone.type(241, frank.name);
        Phone.type(441, "come along.");
        Phone.choose(7);
        assertEquals("come along." + MXit.getString(633), frank.waitFor(24, ANN)[3]);
        Phone.waitScreen(20);
    }

    /** F10: Gateways, MSN, its sign-in form; the request reaches the server, whose refusal shows. */
    @Test
    public void j_aGatewaySignInReachesTheServer() throws Exception {
        ContactPeer.menu(275);
        Phone.waitScreen(25);
        Phone.select(Contact.networkName(4));
        Phone.waitScreen(8);
        Form form = Phone.form();
        Phone.type(form.get(0), "ann@msn");
        Phone.type(form.get(1), "secret");
        Phone.choose(7);
        ContactPeer.answer("gateways are not available here", 3);
        Phone.waitScreen(8);
        Phone.choose(1);
        Phone.waitScreen(25);
        MidletHost.key(-3);
        Phone.waitScreen(20);
    }

    /** The mistakes the forms check: a short or taken nickname, an empty group name. */
    @Test
    public void k_checkedMistakesShowTheirMessageAndKeepTheForm() throws Exception {
        ContactPeer.menu(216);
        Phone.waitScreen(34);
        Phone.select(Contact.networkName(0));
        Phone.waitScreen(15);
        Phone.type(241, "264877777777");
        Phone.type(272, "C");
        Phone.choose(7);
        ContactPeer.answer(MainCanvas.formatString(1022, "2"), 3);
        Phone.waitScreen(15);
        Phone.type(272, "Caro");
        Phone.choose(7);
        ContactPeer.answer(MXit.getString(1024) + "Caro'", 3);
        Phone.waitScreen(15);
        assertEquals("264877777777", ((javax.microedition.lcdui.TextField) Phone.item(241)).getString());
        Phone.choose(1);
        Phone.waitScreen(34);
        Phone.choose(1);

        ContactPeer.menu(221);
        Phone.waitScreen(11);
        Phone.choose(7);
        ContactPeer.answer(MainCanvas.formatString(1128, "1"), 3);
        Phone.waitScreen(11);
        Phone.choose(1);
        Phone.waitScreen(20);
    }
}
