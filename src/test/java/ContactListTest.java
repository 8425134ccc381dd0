import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list (jobs D1-D7) with Bob, a contact in the group Friends, who is a socket of his
 * own (ContactPeer). One program for the class, so the tests run in name order on one list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    static final String ANN = "0811111111";
    static ContactPeer bob;

    /** Ann makes the group Friends, then accepts Bob's invite into it. */
    @BeforeClass
    public static void aContactInAGroup() throws Exception {
        Phone.startRegistered(ANN);
        ContactPeer.menu(221);
        Phone.waitScreen(11);
        Phone.type(231, "Friends");
        Phone.choose(7);
        bob = ContactPeer.register("264822222222");
        bob.send(11, ANN, "Ann", "", "0", "hi");
        ContactPeer.answer("hi", 4);
        Phone.waitScreen(53);
        Phone.type(272, "Bob");
        ChoiceGroup group = (ChoiceGroup) Phone.item(273);
        group.setSelectedIndex(1, true);
        group.notifyStateChanged();
        Phone.choose(7);
        Phone.waitFor("Bob online in Friends", () -> ContactPeer.row("Friends (1)") != null && ContactPeer.row("Bob") != null);
    }

    /** D1: the header counts who is online; Bob's row shows his presence, mood, status and unread mark. */
    @Test
    public void a_rowsShowPresenceMoodStatusAndUnread() throws Exception {
        bob.send(5, "2", "3", "at work");
        Phone.waitFor("Bob away", () -> ContactPeer.row("Bob").icon == Contact.iconFor(0, 2));
        Contact c = (Contact) ContactPeer.row("Bob").data;
        assertEquals(3, c.mood);
        assertEquals("at work", c.description);
        assertSame(ContactPeer.row("Friends (1)"), ContactPeer.row("Bob").target);
        assertEquals(-1, ContactPeer.row("Bob").state);
        bob.send(10, ANN, "are you there?", "1", "0");
        Phone.waitFor("Bob's unread mark", () -> ContactPeer.row("Bob").state == 14);
    }

    /** D2: DOWN and UP move the selection and the current contact; a tap selects a row, a second opens it. */
    @Test
    public void b_keysAndTapsMoveAndOpen() throws Exception {
        ContactPeer.select("Help");
        MidletHost.key(-2);
        Phone.waitFor("the next row", () -> MainCanvas.currentUser.label.equals("Forms"));
        MidletHost.key(-1);
        Phone.waitFor("the row before", () -> MainCanvas.currentUser.label.equals("Help"));
        ContactPeer.select("Bob");
        FormElementHeightLayout body = MainCanvas.mainScreen.getBodyLayout();
        ItemNode help = ContactPeer.row("Help");
        MidletHost.tap(body.x + body.padLeft + help.x + 20, body.y + body.padTop + help.y + help.height / 2);
        Phone.waitFor("Help selected", () -> MainCanvas.currentUser.label.equals("Help"));
        assertSame(MainCanvas.mainScreen, Phone.top());
        MidletHost.tap(body.x + body.padLeft + help.x + 20, body.y + body.padTop + help.y + help.height / 2);
        Phone.waitFor("Help's chat", () -> MainCanvas.currentMenu() == MainCanvas.currentUser.getConversation());
        MidletHost.keys("#4");
        Phone.waitScreen(20);
    }

    /** D3: FIRE on the group header closes it (Bob's row goes), and again opens it. */
    @Test
    public void c_aGroupHeaderClosesAndOpens() throws Exception {
        ContactPeer.select("Friends");
        MidletHost.key(-5);
        ContactPeer.waitRow("Bob", false);
        assertFalse(((Contact) ContactPeer.row("Friends").data).showInList);
        MidletHost.key(-5);
        ContactPeer.waitRow("Bob", true);
    }

    /** D4: Bob goes offline; the menu's Show offline contacts hides him, #1 shows him again. */
    @Test
    public void d_offlineContactsHideAndShow() throws Exception {
        bob.close();
        ContactPeer.waitRow("Friends (0)", true);
        assertEquals(Contact.iconFor(0, 0), ContactPeer.row("Bob").icon);
        ContactPeer.menu(224);
        Phone.waitFor("hidden", () -> MXit.hideOffline);
        MidletHost.key(-7);
        ContactPeer.waitRow("Bob", false);
        MidletHost.keys("#1");
        ContactPeer.waitRow("Bob", true);
        assertFalse(MXit.hideOffline);
        bob = ContactPeer.login(bob.name);
        bob.send(5, "1", "3", "at work");
        ContactPeer.waitRow("Friends (1)", true);
    }

    /** D5: Settings, Display, Expand all: every contact row shows its status line, so Bob's grows. */
    @Test
    public void e_rowModeFromTheDisplaySettings() throws Exception {
        ContactPeer.select("Help");
        int oneLine = ContactPeer.row("Bob").height;
        Phone.choose(208);
        Phone.waitFor("the settings menu", () -> Phone.top().type == 22);
        Phone.select(278);
        Phone.waitScreen(23);
        Phone.select(153);
        Phone.waitFor("row mode 2", () -> MXit.rowMode == 2);
        Phone.choose(1);
        Phone.waitFor("Bob's row with its status", () -> Phone.top() == MainCanvas.mainScreen && ContactPeer.row("Bob").height > oneLine);
    }

    /** D6: Refresh contacts fetches the list again: a name changed at the server shows. */
    @Test
    public void f_refreshFetchesTheListAgain() throws Exception {
        synchronized (Phone.server) {
            java.lang.reflect.Field f = StubServer.class.getDeclaredField("users");
            f.setAccessible(true);
            ((java.util.Map<String, StubServer.User>) f.get(Phone.server)).get(ANN).roster.get("forms").alias = "Survey";
        }
        ContactPeer.menu(223);
        Phone.waitFor("the refresh page", () -> MainCanvas.instance.active);
        ContactPeer.waitRow("Survey", true);
        assertNull(ContactPeer.row("Forms"));
    }

    /** D7: the main screen's options and the submenus they open. */
    @Test
    public void g_mainScreenCommandsAndSubmenus() throws Exception {
        MidletHost.key(-6);
        Phone.waitFor("the options", () -> Phone.top().style == 1);
        String options = Phone.shown();
        for (int id : new int[] {145, 23, 206, 276, 600, 208, 210, 213}) {
            assertTrue(options, options.contains("| " + MXit.getString(id)));
        }
        assertFalse(options, options.contains(MXit.getString(16)));
        int[][] menus = {{206, 216, 275, 221, 630, 223, 224}, {276, 139, 140, 245}, {208, 278, 411, 296, 386}, {210, 141, 211, 142}};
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
