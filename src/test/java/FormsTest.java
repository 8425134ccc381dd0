/*
 * Tests drive the program through Phone while a Peer contact sends msgType 2 messages that carry
 * form or command markup. Each test then fills or chooses on the screen that results and checks
 * the answer that reaches the peer: its msgType is field 3 and its text is field 5. start
 * registers the phone's user once for the class and makes the sender a stranger on the contact
 * list. The tests share that user and the open chat, which chat() reuses.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forms and commands that a contact sends (FormElement): shown, filled, and answered to the sender. */
public class FormsTest {

    static final String ME = "0811700001", PEER = "0811700002";
    static Peer peer;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(ME);
        peer = Peer.stranger(PEER, ME); // the sender joins the list
    }

    @Test
    public void aFormThatWaitsIsFilledAndSent() throws Exception {
        Phone.toList();
        // msgType 2 with no flags: the program keeps this form with the contact until the user
        // writes to them, which hasForm reports.
        peer.say(ME, StubServer.FORM, 2, 0);
        Phone.waitFor("the form waits", new Callable<Boolean>() {
            public Boolean call() {
                return Contact.findByAddress(PEER).hasForm();
            }
        });
        Phone.select(PEER);
        Phone.waitScreen(80);
        Phone.choose(12); // Write: the form that waits comes first
        Phone.waitScreen(2);
        assertTrue(Phone.shown(), Phone.shown().contains("Survey | Your name: "));
        Form f = Phone.form();
        // type sets the text and notifies the item, so the form sees a user's edit.
        Phone.type(f.get(0), "Ann");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
        ((Gauge) f.get(2)).setValue(7);
        Calendar day = Calendar.getInstance();
        // The leap day at noon, with seconds set to zero, is expected back as "2024-02-29
        // 12:00:00".
        day.set(2024, Calendar.FEBRUARY, 29, 12, 0, 0);
        ((DateField) f.get(3)).setDate(day.getTime());
        Phone.type(f.get(4), "1234");
        button("Send");

        // An empty part matches any text, so this takes the next message from ME, whatever it
        // says.
        String[] m = peer.message(ME, "");
        assertEquals("6", m[3]);
        // The answer has one "nm=…|res=…" line per element, with the form's own name and the
        // chosen button first; choice index 1 is sent as "green".
        assertTrue(m[5], m[5].startsWith("nm=survey|res=Send\nnm=name|res=Ann\nnm=colour|res=green\nnm=rating|res=7\n"
                + "nm=day|res=2024-02-29 12:00:00\nnm=pin"));
        assertFalse(m[5], m[5].contains("1234")); // a password field's value travels apart (ctx)
        Phone.waitScreen(80);
        assertTrue(Phone.shown(), Phone.shown().contains("nm=name|res=Ann"));
        // Once sent, the form is no longer held for the contact.
        Phone.waitFor("the form done with", () -> !Contact.findByAddress(PEER).hasForm());
    }

    @Test
    public void listAndPopupFormsSendWhatWasChosen() throws Exception {
        chat();
        // The elem labels and the res values pair up by position, so picking row 1 (Pear) sends
        // "p".
        peer.say(ME, "op=list|nm=fruit|lbl=Fruit|elem=Apple;Pear;Plum|res=a;p;l", 2, 0);
        Phone.waitScreen(2); // the chat is open: the form is shown at once
        ((List) Phone.top().displayable).setSelectedIndex(1, true);
        button(MXit.getString(11)); // Done
        assertEquals("nm=fruit|res=p", peer.message(ME, "")[5]);

        // The popup's elem entries become commands, and with no res the chosen label itself is
        // sent; %20 in the string item decodes to a space.
        peer.say(ME, "op=popup|nm=q|lbl=Question|elem=Yes;No\nop=string|lbl=Note|txt=Read%20this", 2, 0);
        Phone.waitScreen(2);
        assertEquals("[2] Question | Note: Read this", Phone.shown());
        button("No");
        assertEquals("nm=q|res=No", peer.message(ME, "")[5]);
        Phone.waitScreen(80);
    }

    @Test
    public void commandsAreCarriedOutAndAnswered() throws Exception {
        chat();
        peer.say(ME, "op=cmd|type=reply|nm=r1|replymsg=Pong", 2, 0);
        // Commands are answered with msgType 7, carrying err=0 on success.
        assertEquals("type=reply|nm=r1|res=Pong|err=0", reply("7"));
        Phone.waitShown("Pong");

        File outbox = File.createTempFile("sms", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        peer.say(ME, "op=cmd|type=sendsms|nm=s1|dest=%2B264811234567|msg=Hello%20there", 2, 0);
        assertEquals("type=sendsms|nm=s1|err=0", reply("7"));
        assertEquals("sms://+264811234567\tHello there\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        Phone.waitShown("SMS sent successfully");

        // selc: pick a contact; a question wider than the screen, ending in two dots, takes lines
        String ask = "Whom do you pick from all the people that you know and talk to every day..";
        // The question in PICK is swapped for a longer one, with its spaces encoded as %20.
        peer.say(ME, StubServer.PICK.replace("Whom%20do%20you%20pick%3F", ask.replace(" ", "%20")), 2, 0);
        Phone.waitScreen(1);
        assertTrue(Phone.shown(), Phone.shown().startsWith("[1] Pick a contact | Whom do you pick") && Phone.shown().contains(" | " + PEER)
                && Phone.shown().replace(" | ", "").contains(ask));
        Phone.select("Forms");
        assertEquals("type=selc|nm=pick|res=forms,Forms|err=0", reply("7"));

        StringBuffer platform = new StringBuffer(); // the host's platformRequest reports the address it is asked to open
        // The host reports platformRequest through its message listeners, so their texts are
        // collected here.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> platform.append(text));
        peer.say(ME, "op=cmd|type=platreq|nm=p1|dest=http%3A%2F%2Fexample.org%2F", 2, 0);
        assertEquals("type=platreq|nm=p1|err=0", reply("7"));
        Phone.waitFor("the platform asked to open it", () -> platform.toString().endsWith("http://example.org/"));
        Phone.waitScreen(1);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(1045))); // Yes would exit
        Phone.choose(23);
        Phone.waitScreen(80);
    }

    @Test
    public void aDateLeftEmptyIsSentWithoutAValue() throws Exception {
        chat();
        // mode=1 asks for a date; none is set, so only "nm=day" is sent.
        peer.say(ME, "op=form|nm=when|lbl=When|elem=Send\nop=date|nm=day|lbl=Day|mode=1", 2, 0);
        Phone.waitScreen(2);
        button("Send");
        assertEquals("nm=when|res=Send\nnm=day", peer.message(ME, "")[5]);
    }

    /** The chat with the sender, open. */
    static void chat() throws Exception {
        // A CardDeck on top means a chat is already open, so it is kept as it is.
        if (!(Phone.top() instanceof CardDeck)) {
            Phone.openChat(PEER);
        }
        Phone.waitScreen(80);
    }

    /** The text of the next message that reaches the sender, of this msgType. */
    static String reply(String msgType) throws Exception {
        String[] m = peer.message(ME, "");
        assertEquals(m[5], msgType, m[3]);
        return m[5];
    }

    /** Chooses the command with this label that the form put on its screen. */
    static void button(String label) throws Exception {
        // The form's commands can only be read once the host shows its displayable.
        Phone.waitFor("the form shown", () -> MidletHost.current() == Phone.top().displayable);
        Displayable d = MidletHost.current();
        // getCommands is not public, so reflection reaches the commands the form added.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                MidletHost.command(c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + Phone.shown());
    }
}
