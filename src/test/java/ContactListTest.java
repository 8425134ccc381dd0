import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact list with Bob, a contact in the group Friends, who is a socket
 * of his own (Peer). One program for the class; each test starts at the list.
 */
public class ContactListTest {

    static final String ANN = "0811111111";
    static Peer bob;

    @BeforeClass
    public static void aContactInAGroup() throws Exception {
        Phone.startRegistered(ANN);
        bob = Peer.register("264822222222");
        bob.befriend(ANN, "Bob", "Friends");
        Phone.waitFor("Bob online in Friends", () -> Phone.row("Friends (1)") != null && Phone.row("Bob") != null);
    }

    @Before
    public void theList() throws Exception {
        Phone.toList();
    }

    /** The header counts who is online; Bob's row shows his presence, mood, status and unread mark. */
    @Test
    public void rowsShowPresenceMoodStatusAndUnread() throws Exception {
        bob.call(StubServer.PRESENCE, "2", "3", "at work");
        Phone.waitFor("Bob away", () -> Phone.row("Bob").icon == Contact.iconFor(0, 2));
        Contact c = (Contact) Phone.row("Bob").data;
        assertEquals(3, c.mood);
        assertEquals("at work", c.description);
        assertSame(Phone.row("Friends (1)"), Phone.row("Bob").target);
        assertEquals(-1, Phone.row("Bob").state);
        bob.say(ANN, "are you there?");
        Phone.waitFor("Bob's unread mark", () -> Phone.row("Bob").state == 14);
    }

    /** DOWN and UP move the selection and the current contact; a tap selects a row, a second opens it. */
    @Test
    public void keysAndTapsMoveAndOpen() throws Exception {
        Phone.focus("Help");
        MidletHost.key(-2);
        Phone.waitFor("the next row", () -> MainCanvas.currentUser.label.equals("Forms"));
        MidletHost.key(-1);
        Phone.waitFor("the row before", () -> MainCanvas.currentUser.label.equals("Help"));
        Phone.focus("Bob");
        FormElementHeightLayout body = MainCanvas.mainScreen.getBodyLayout();
        ItemNode help = Phone.row("Help");
        MidletHost.tap(body.x + body.padLeft + help.x + 20, body.y + body.padTop + help.y + help.height / 2);
        Phone.waitFor("Help selected", () -> MainCanvas.currentUser.label.equals("Help"));
        assertSame(MainCanvas.mainScreen, Phone.top());
        MidletHost.tap(body.x + body.padLeft + help.x + 20, body.y + body.padTop + help.y + help.height / 2);
        Phone.waitFor("Help's chat", () -> MainCanvas.currentMenu() == MainCanvas.currentUser.getConversation());
        MidletHost.keys("#4");
        Phone.waitScreen(20);
    }

    /** FIRE on the group header closes it (Bob's row goes), and again opens it. */
    @Test
    public void aGroupHeaderClosesAndOpens() throws Exception {
        Phone.focus("Friends");
        MidletHost.key(-5);
        Phone.waitRow("Bob", false);
        assertFalse(((Contact) Phone.row("Friends").data).showInList);
        MidletHost.key(-5);
        Phone.waitRow("Bob", true);
    }

    /** Bob goes offline; the menu's Show offline contacts hides him, #1 shows him again. */
    @Test
    public void offlineContactsHideAndShow() throws Exception {
        bob.close();
        Phone.waitRow("Friends (0)", true);
        assertEquals(Contact.iconFor(0, 0), Phone.row("Bob").icon);
        Phone.contactsMenu(224);
        Phone.waitFor("hidden", () -> MXit.hideOffline);
        MidletHost.key(-7);
        Phone.waitRow("Bob", false);
        MidletHost.keys("#1");
        Phone.waitRow("Bob", true);
        assertFalse(MXit.hideOffline);
        bob = Peer.login(bob.name);
        Phone.waitRow("Friends (1)", true);
    }

    /** Refresh contacts fetches the list again: a name changed at the server shows. */
    @Test
    public void refreshFetchesTheListAgain() throws Exception {
        synchronized (Phone.server) {
            Peer.account(ANN).roster.get("gallery").alias = "Album";
        }
        Phone.contactsMenu(223);
        Phone.waitRow("Album", true);
        assertNull(Phone.row("Gallery"));
    }

    /** The main screen's options and the submenus they open. */
    @Test
    public void mainScreenCommandsAndSubmenus() throws Exception {
        MidletHost.key(-6);
        Phone.waitFor("the options", () -> Phone.top().style == 1);
        String options = Phone.shown();
        for (int id : new int[] {145, 23, 206, 276, 600, 208, 210, 213}) {
            assertTrue(options, options.contains("| " + MXit.getString(id)));
        }
        assertFalse(options, options.contains(MXit.getString(16)));
        int[][] menus = {{206, 216, 275, 221, 630, 223, 224}, {276, 139, 140, 245, 629}, {208, 278, 411, 296, 386}, {210, 141, 211, 142}};
        for (int[] menu : menus) {
            MidletHost.key(-7);
            Phone.waitScreen(20);
            Phone.choose(menu[0]);
            Phone.waitFor("submenu " + MXit.getString(menu[0]), () -> Phone.top().style == 1 && Phone.shown().contains(MXit.getString(menu[1])));
            for (int i = 1; i < menu.length; i++) {
                assertTrue(Phone.shown(), Phone.shown().contains("| " + MXit.getString(menu[i])));
            }
        }
        MidletHost.key(-7);
        Phone.waitScreen(20);
    }
}
