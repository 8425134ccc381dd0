import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chats with other users of the stand-in server,
 * from the contact list of a newly registered user: Bob and Cat in the group Pals, and Dan.
 */
public class ChatTest {

    static final String ANN = "0811110001";
    static Peer bob, cat, dan;

    @BeforeClass
    public static void contacts() throws Exception {
        Phone.startRegistered(ANN);
        bob = Peer.register("0812220002");
        bob.befriend(ANN, "Bob", "Pals");
        cat = Peer.register("0813330003");
        cat.befriend(ANN, "Cat", "Pals");
        dan = Peer.register("0814440004");
        dan.befriend(ANN, "Dan", "");
        dan.call(StubServer.PRESENCE, "1", "0", "At work");
        Phone.recordVibrations();
        Phone.waitFor("Dan's status", new Callable<Boolean>() {
            public Boolean call() {
                return "At work".equals(Contact.findByAddress(dan.name).description);
            }
        });
    }

    /** A chat opens with the contact's status once; Help's opens with the chat-opened notice, which Help answers. */
    @Test
    public void aChatOpensWithItsFirstNotice() throws Exception {
        ChatScreen chat = Phone.openChat("Dan");
        assertEquals("Dan", chat.title);
        Phone.waitShown(chat, "At work");
        Phone.openChat("Dan");
        String texts = Phone.texts(chat);
        assertEquals(texts, texts.indexOf("At work"), texts.lastIndexOf("At work"));
        ChatScreen help = Phone.openChat("Help");
        assertTrue(Phone.texts(help), Phone.texts(help).startsWith(MXit.getString(447)));
        Phone.waitShown(help, ".help");
    }

    /** Send (type 11) sends the text to the contact; written to a group row, it goes to every member. */
    @Test
    public void sendGoesToTheContactAndAGroupsToEveryMember() throws Exception {
        ChatScreen chat = Phone.openChat("Bob");
        UiScreen editor = Phone.write();
        assertEquals(11, ((MenuCommand) editor.commands.firstElement()).type);
        Phone.type("Hello Bob");
        Phone.send();
        bob.message(ANN, "Hello Bob");
        Phone.waitShown(chat, "Hello Bob");

        Phone.toList();
        Phone.contactMenu("Pals");
        Phone.select(12);
        Phone.editor();
        Phone.type("Hi Pals");
        Phone.send();
        bob.message(ANN, "Hi Pals");
        cat.message(ANN, "Hi Pals");
        Phone.waitShown(Contact.findByAddress(cat.name).getConversation(), "Hi Pals");
    }

    /** A message marks its row and the header, alerts, shows in its chat, and marks its tab when another chat is up. */
    @Test
    public void aReceivedMessageIsMarkedAndAlerts() throws Exception {
        Phone.toList();
        MXit.setVibration(0, 0, true); // Settings, Alerts, Normal, Available: Vibrate
        int tones = Manager.tones.size(), buzz = Phone.vibrations.size();
        final int unread = MainCanvas.chatUnread;
        cat.say(ANN, "Ping from Cat");
        final Contact c = Contact.findByAddress(cat.name);
        Phone.waitFor("Cat's row marked", new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.chatUnread == unread + 1 && Phone.row("Cat").state == 14;
            }
        });
        assertTrue(Manager.tones.size() > tones);
        assertTrue(Phone.vibrations.size() > buzz);
        ChatScreen chat = Phone.openChat("Cat");
        Phone.waitShown(chat, "Ping from Cat");
        assertEquals(unread, MainCanvas.chatUnread);

        bob.say(ANN, "Ping from Bob");
        Phone.waitShown(Contact.findByAddress(bob.name).getConversation(), "Ping from Bob");
        assertTrue(MainCanvas.instance.cardDeck.unreadNames.contains(bob.name));
        assertFalse(c.hasUnread());
    }

    /** A link in a received message sends its text and shows it as sent. */
    @Test
    public void aLinkSendsItsText() throws Exception {
        ChatScreen chat = Phone.openChat("Bob");
        bob.say(ANN, "Lunch? $yes$ or $no$");
        Phone.waitShown(chat, "Lunch?");
        Phone.waitFor("the link chosen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (MainCanvas.currentMenu().getSelectedItem() == null) { // DOWN before the link is laid out moves nothing
                    MidletHost.key(-2);
                    Phone.settle();
                }
                return MainCanvas.currentMenu().getSelectedItem() != null;
            }
        });
        MidletHost.key(-5);
        bob.message(ANN, "yes");
        Phone.waitShown(chat, "yes\n");
    }

    /** Delete on the chat asks, then empties it. */
    @Test
    public void clearingTheHistoryEmptiesTheChat() throws Exception {
        said("Cat", cat, "Something to clear");
        Phone.choose(45);
        Phone.answer(MXit.getString(1053), 343);
        Phone.waitFor("an empty chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top() instanceof CardDeck && Phone.texts(Contact.findByAddress(cat.name).getConversation()).isEmpty();
            }
        });
    }

    /** The first send to a contact asks its password (361, 363 keep, 360 not again); with both ticked, the next send does not. */
    @Test
    public void thePasswordFormComesBeforeTheFirstSend() throws Exception {
        ChatScreen chat = Phone.openChat("Dan");
        Phone.write();
        Phone.type("First to Dan");
        Phone.choose(13);
        Phone.waitFor("the password form", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type == 61 && MidletHost.current() == Phone.top().displayable;
            }
        });
        ChoiceGroup boxes = (ChoiceGroup) Phone.top().findItem(3);
        assertEquals(MXit.getString(363), boxes.getString(0));
        assertEquals(MXit.getString(360), boxes.getString(1));
        Phone.password("dan-pw", true);
        dan.message(ANN, "First to Dan");
        Phone.waitShown(chat, "First to Dan");
        Contact c = Contact.findByAddress(dan.name);
        assertEquals("dan-pw", c.password);
        Phone.write();
        Phone.type("Second to Dan");
        Phone.choose(13);
        dan.message(ANN, "Second to Dan");
    }

    /** Save chat puts the chat as a .mxm file into the gallery, which confirms it. */
    @Test
    public void savingAChatStoresItInTheGallery() throws Exception {
        said("Bob", bob, "Worth keeping");
        Phone.choose(31);
        Phone.waitFor("the save form", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type == 46 && MidletHost.current() == Phone.top().displayable;
            }
        });
        final String name = Phone.top().getValue(MXit.getString(413));
        assertTrue(name, name.endsWith(".mxm"));
        Phone.choose(7);
        Phone.waitStored(name);
    }

    /** A group whose last member left while its menu was open cannot be written to (1035). */
    @Test
    public void aGroupWithoutMembersIsNotWrittenTo() throws Exception {
        Phone.toList();
        final Contact danContact = Contact.findByAddress(dan.name);
        DeviceInfo.updateContact(new Contact(0, "Solo", dan.name, "", 0, 0, null));
        Phone.waitFor("the group Solo", new Callable<Boolean>() {
            public Boolean call() {
                return "Solo".equals(danContact.displayName) && Phone.row("Solo") != null;
            }
        });
        Phone.contactMenu("Solo");
        DeviceInfo.updateContact(new Contact(0, "", dan.name, "", 0, 0, null));
        Phone.waitFor("Dan out of Solo", new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(danContact.displayName);
            }
        });
        Phone.select(12);
        Phone.answer(MXit.getString(1035), 3);
        Phone.waitScreen(20);
    }

    /** Opens the chat of the contact labelled so, where the contact then says the text. */
    static ChatScreen said(String label, Peer contact, String text) throws Exception {
        ChatScreen chat = Phone.openChat(label);
        contact.say(ANN, text);
        Phone.waitShown(chat, text);
        return chat;
    }
}
