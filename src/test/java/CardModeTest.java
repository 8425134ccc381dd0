import static org.junit.Assert.*;

import org.junit.Test;

/** Card mode: each open chat is a tab; tabs switch by keys and taps, an unread one is marked, #4 closes. */
public class CardModeTest {

    static final String ME = "0811900001", PEER = "0811900002";

    @Test
    public void chatsAreTabsThatSwitchAndClose() throws Exception {
        Phone.startRegistered(ME);
        Peer peer = Peer.stranger(PEER, ME);
        Phone.select(PEER);
        Phone.waitScreen(80);
        Phone.choose(1);
        Phone.waitScreen(20);
        Phone.select("Forms");
        Phone.waitScreen(80);
        CardDeck deck = (CardDeck) Phone.top();
        assertEquals(2, deck.cards.size());
        assertTrue(Phone.shown(), Phone.shown().startsWith("[80] Forms"));

        peer.say(ME, "are you there?"); // to the tab behind: its name is marked unread
        Phone.waitFor("the unread tab", () -> deck.unreadNames.contains(PEER));
        MidletHost.key('1'); // to the unread chat
        Phone.waitFor("the unread tab shown", () -> Phone.shown().equals("[80] " + PEER + " | hello | are you there?"));
        assertTrue(deck.unreadNames.isEmpty());

        MidletHost.key(-4); // RIGHT: the next tab
        Phone.waitFor("the next tab", () -> Phone.shown().startsWith("[80] Forms"));
        MidletHost.key('4'); // back a tab
        Phone.waitFor("the tab before", () -> Phone.shown().startsWith("[80] " + PEER));
        MidletHost.tap(deck.tabX + deck.tabWidth + 1 + deck.tabWidth / 2, Colors.getLayout(1, 7).y + 2); // the second tab
        Phone.waitFor("the tapped tab", () -> Phone.shown().startsWith("[80] Forms"));

        MidletHost.keys("#4"); // closes the tab shown
        Phone.waitFor("one tab left", () -> deck.cards.size() == 1 && Phone.shown().startsWith("[80] " + PEER));
        MidletHost.keys("#4");
        Phone.waitScreen(20);
        assertEquals(0, deck.cards.size());
    }
}
