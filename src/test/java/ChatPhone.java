import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;

/** The chat steps of the phone's user, for the chat tests. */
public final class ChatPhone {

    private ChatPhone() {
    }

    /** Back to the contact list (its Back command, then the list's). */
    public static void toList() throws Exception {
        while (Phone.top() != MainCanvas.mainScreen) {
            final UiScreen from = Phone.top();
            if (from instanceof ListScreen && !(from instanceof TextEditor)) {
                MidletHost.key(-7);
            } else {
                Phone.choose(1);
            }
            Phone.waitFor("a step back", new Callable<Boolean>() {
                public Boolean call() {
                    return Phone.top() != from;
                }
            });
        }
        Phone.waitScreen(20);
    }

    /** From the contact list: opens the chat of the contact labelled so (its row, FIRE). */
    public static ChatScreen open(final String label) throws Exception {
        toList();
        Phone.select(label);
        Phone.waitFor("the chat with " + label, new Callable<Boolean>() {
            public Boolean call() {
                ListScreen s = MainCanvas.currentMenu();
                return s instanceof ChatScreen && ((ChatScreen) s).contact != null && label.equals(((ChatScreen) s).contact.label);
            }
        });
        return (ChatScreen) MainCanvas.currentMenu();
    }

    /** Opens the editor (Write) over the shown chat or contact menu. */
    public static UiScreen write() throws Exception {
        Phone.choose(12);
        return editor();
    }

    /** Waits until the editor is on top. */
    public static UiScreen editor() throws Exception {
        Phone.waitFor("the editor", new Callable<Boolean>() {
            public Boolean call() {
                UiScreen w = MainCanvas.instance.activeWidget;
                return Phone.top() == w && (w instanceof TextEditor || MidletHost.current() == w.displayable);
            }
        });
        return Phone.top();
    }

    /** Types into the TextBox editor as the phone's own text input does. */
    public static void type(String text) {
        ((TextBox) Phone.top().displayable).setString(text);
    }

    /**
     * Send (the editor's first command); when the contact's password form comes first, gives a
     * password and ticks both boxes, so later sends go without it.
     */
    public static void send() throws Exception {
        Phone.choose(13);
        passwordIfAsked();
    }

    /** Fills the password form (61) when it is shown after a send. */
    public static void passwordIfAsked() throws Exception {
        Phone.waitFor("the chat or the password form", new Callable<Boolean>() {
            public Boolean call() {
                UiScreen t = Phone.top();
                return t.type == 61 && MidletHost.current() == t.displayable || t == MainCanvas.mainScreen
                        || t instanceof CardDeck || t instanceof ChatScreen && ((ChatScreen) t).contact != null;
            }
        });
        if (Phone.top().type == 61) {
            password("pw", true);
        }
    }

    /** On the password form: the password, both boxes (Keep, do not ask again) or none, OK. */
    public static void password(String password, boolean tick) throws Exception {
        Phone.type(361, password);
        ChoiceGroup boxes = (ChoiceGroup) Phone.top().findItem(3);
        boxes.setSelectedIndex(0, tick);
        boxes.setSelectedIndex(1, tick);
        boxes.notifyStateChanged();
        Phone.choose(7);
        Phone.waitFor("the form closes", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.top().type != 61;
            }
        });
    }

    /** Waits until the chat shows a message containing the text. */
    public static void waitShown(final ChatScreen chat, final String text) throws Exception {
        Phone.waitFor("the chat shows " + text, new Callable<Boolean>() {
            public Boolean call() {
                return texts(chat).contains(text);
            }
        });
    }

    /** The texts of the chat's messages, one per line. */
    public static String texts(ChatScreen chat) {
        StringBuffer b = new StringBuffer();
        synchronized (Message.lock()) {
            for (int i = 0; i < chat.messages.size(); i++) {
                b.append(((Message) chat.messages.elementAt(i)).text).append('\n');
            }
        }
        return b.toString();
    }
}
