import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Chats with other users of the stand-in server (jobs E1, E3, E4, E9-E12 and the empty group),
 * from the contact list of a newly registered user: Bob and Cat in the group Pals, and Dan.
 */
public class ChatTest {

    static final String ANN = "0811110001";
    static ChatPeer bob, cat, dan;
    static int vibrations;

    @BeforeClass
    public static void contacts() throws Exception {
        Phone.startRegistered(ANN);
        bob = ChatPeer.register("0812220002");
        bob.befriend(ANN, "Bob", "Pals");
        cat = ChatPeer.register("0813330003");
        cat.befriend(ANN, "Cat", "Pals");
        dan = ChatPeer.register("0814440004");
        dan.befriend(ANN, "Dan", "");
        dan.send(5, "1", "0", "At work");
        // the phone's vibrator: the host's device answers and forgets it
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations++;
                        }
                        return m.invoke(device, args);
                    }
                }));
        Phone.waitFor("Dan's status", new Callable<Boolean>() {
            public Boolean call() {
                return "At work".equals(Contact.findByAddress(dan.name).description);
            }
        });
    }

    /** E1: a chat opens with the contact's status once; Help's opens with the chat-opened notice, which Help answers. */
    @Test
    public void aChatOpensWithItsFirstNotice() throws Exception {
        ChatScreen chat = ChatPhone.open("Dan");
        assertEquals("Dan", chat.title);
        ChatPhone.waitShown(chat, "At work");
        ChatPhone.open("Dan");
        String texts = ChatPhone.texts(chat);
        assertEquals(texts, texts.indexOf("At work"), texts.lastIndexOf("At work"));
        ChatScreen help = ChatPhone.open("Help");
        assertTrue(ChatPhone.texts(help), ChatPhone.texts(help).startsWith(MXit.getString(447)));
        ChatPhone.waitShown(help, ".help");
    }

    /** E3: Send (type 11) sends the text to the contact; written to a group row, it goes to every member. */
    @Test
    public void sendGoesToTheContactAndAGroupsToEveryMember() throws Exception {
        ChatScreen chat = ChatPhone.open("Bob");
        UiScreen editor = ChatPhone.write();
        assertEquals(11, ((MenuCommand) editor.commands.firstElement()).type);
        ChatPhone.type("Hello Bob");
        ChatPhone.send();
        bob.waitMessage(ANN, "Hello Bob");
        ChatPhone.waitShown(chat, "Hello Bob");

        ChatPhone.toList();
        selectRow("Pals");
        Phone.choose(145);
        Phone.waitScreen(103);
        Phone.select(12);
        ChatPhone.editor();
        ChatPhone.type("Hi Pals");
        ChatPhone.send();
        bob.waitMessage(ANN, "Hi Pals");
        cat.waitMessage(ANN, "Hi Pals");
        ChatPhone.waitShown(Contact.findByAddress(cat.name).getConversation(), "Hi Pals");
    }

    /** E4: a message marks its row and the header, alerts, shows in its chat, and marks its tab when another chat is up. */
    @Test
    public void aReceivedMessageIsMarkedAndAlerts() throws Exception {
        ChatPhone.toList();
        MXit.setVibration(0, 0, true); // Settings, Alerts, Normal, Available: Vibrate
        int tones = Manager.tones.size(), buzz = vibrations;
        final int unread = MainCanvas.chatUnread;
        cat.say(ANN, "Ping from Cat");
        final Contact c = Contact.findByAddress(cat.name);
        Phone.waitFor("Cat's row marked", new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.chatUnread == unread + 1 && row("Cat").state == 14;
            }
        });
        assertTrue(Manager.tones.size() > tones);
        assertTrue(vibrations > buzz);
        ChatScreen chat = ChatPhone.open("Cat");
        ChatPhone.waitShown(chat, "Ping from Cat");
        assertEquals(unread, MainCanvas.chatUnread);

        bob.say(ANN, "Ping from Bob");
        ChatPhone.waitShown(Contact.findByAddress(bob.name).getConversation(), "Ping from Bob");
        assertTrue(MainCanvas.instance.cardDeck.names.contains(bob.name));
        assertFalse(c.hasUnread());
    }

    /** E9: a link in a received message sends its text and shows it as sent. */
    @Test
    public void aLinkSendsItsText() throws Exception {
        ChatScreen chat = ChatPhone.open("Bob");
        bob.say(ANN, "Lunch? $yes$ or $no$");
        ChatPhone.waitShown(chat, "Lunch?");
        MidletHost.key(-2);
        Phone.waitFor("the link chosen", new Callable<Boolean>() {
            public Boolean call() {
                return MainCanvas.currentMenu().getSelectedItem() != null;
            }
        });
        MidletHost.key(-5);
        bob.waitMessage(ANN, "yes");
        ChatPhone.waitShown(chat, "yes\n");
    }

    /** E10: Delete on the chat asks, then empties it. */
    @Test
    public void clearingTheHistoryEmptiesTheChat() throws Exception {
        ChatScreen chat = ChatPhone.open("Cat");
        cat.say(ANN, "Something to clear");
        ChatPhone.waitShown(chat, "Something to clear");
        Phone.choose(45);
        Phone.waitFor("the question", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.shown().contains(MXit.getString(1053));
            }
        });
        Phone.choose(343);
        Phone.waitFor("an empty chat", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top() instanceof CardDeck && ChatPhone.texts(Contact.findByAddress(cat.name).getConversation()).isEmpty();
            }
        });
    }

    /** E11: the first send to a contact asks its password (361, 363 keep, 360 not again); with both ticked, the next send does not. */
    @Test
    public void thePasswordFormComesBeforeTheFirstSend() throws Exception {
        ChatScreen chat = ChatPhone.open("Dan");
        ChatPhone.write();
        ChatPhone.type("First to Dan");
        Phone.choose(13);
        Phone.waitFor("the password form", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type == 61 && MidletHost.current() == Phone.top().displayable;
            }
        });
        ChoiceGroup boxes = (ChoiceGroup) Phone.top().findItem(3);
        assertEquals(MXit.getString(363), boxes.getString(0));
        assertEquals(MXit.getString(360), boxes.getString(1));
        ChatPhone.password("dan-pw", true);
        dan.waitMessage(ANN, "First to Dan");
        ChatPhone.waitShown(chat, "First to Dan");
        Contact c = Contact.findByAddress(dan.name);
        assertEquals("dan-pw", c.sessionToken);
        ChatPhone.write();
        ChatPhone.type("Second to Dan");
        Phone.choose(13);
        dan.waitMessage(ANN, "Second to Dan");
    }

    /** E12: Save chat puts the chat as a .mxm file into the gallery, which confirms it. */
    @Test
    public void savingAChatStoresItInTheGallery() throws Exception {
        ChatScreen chat = ChatPhone.open("Bob");
        bob.say(ANN, "Worth keeping");
        ChatPhone.waitShown(chat, "Worth keeping");
        Phone.choose(31);
        Phone.waitFor("the save form", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type == 46 && MidletHost.current() == Phone.top().displayable;
            }
        });
        final String name = Phone.top().getValue2(MXit.getString(413));
        assertTrue(name, name.endsWith(".mxm"));
        Phone.choose(7);
        ChatPhone.waitShown(Contact.findByAddress("gallery").getConversation(), "Stored " + name);
    }

    /** 1035: a group whose last member left while its menu was open cannot be written to. */
    @Test
    public void aGroupWithoutMembersIsNotWrittenTo() throws Exception {
        ChatPhone.toList();
        final Contact dan2 = Contact.findByAddress(dan.name);
        DeviceInfo.updateContact(new Contact(0, "Solo", dan.name, "", 0, 0, null));
        Phone.waitFor("the group Solo", new Callable<Boolean>() {
            public Boolean call() {
                return "Solo".equals(dan2.displayName) && row("Solo") != null;
            }
        });
        selectRow("Solo");
        Phone.choose(145);
        Phone.waitScreen(103);
        DeviceInfo.updateContact(new Contact(0, "", dan.name, "", 0, 0, null));
        Phone.waitFor("Dan out of Solo", new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(dan2.displayName);
            }
        });
        Phone.select(12);
        Phone.waitFor("message 1035", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.shown().contains(MXit.getString(1035));
            }
        });
        Phone.choose(3);
        Phone.waitScreen(20);
    }

    static ItemNode row(String label) {
        ListScreen list = MainCanvas.mainScreen;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i).getDisplayText().startsWith(label)) {
                return list.getItem(i);
            }
        }
        return null;
    }

    /** Moves the selection of the contact list to the row (keys), without choosing it. */
    static void selectRow(final String label) throws Exception {
        for (int i = 0; i < 20 && !MainCanvas.mainScreen.getSelectedItem().getDisplayText().startsWith(label); i++) {
            final int at = MainCanvas.mainScreen.getSelectedIndex2();
            MidletHost.key(-2);
            Phone.waitFor("the next row", new Callable<Boolean>() {
                public Boolean call() {
                    return MainCanvas.mainScreen.getSelectedIndex2() != at;
                }
            });
        }
        assertTrue(Phone.shown(), MainCanvas.mainScreen.getSelectedItem().getDisplayText().startsWith(label));
    }
}
