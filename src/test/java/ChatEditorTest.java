import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writing a message (jobs E2, E5-E8): the phone's TextBox and the program's own editor (TextEditor,
 * switched with #3), emoticons, styles, colours and symbols; each message is sent to Bob.
 */
public class ChatEditorTest {

    static final String ANN = "0811110001";
    static ChatPeer bob;
    static ChatScreen chat;

    @BeforeClass
    public static void bob() throws Exception {
        Phone.startRegistered(ANN);
        bob = ChatPeer.register("0812220002");
        bob.befriend(ANN, "Bob", "");
    }

    @Before
    public void bobsChat() throws Exception {
        chat = ChatPhone.open("Bob");
    }

    /** #3 on the chat switches the editor; Write then opens the TextBox (false) or the TextEditor (true). */
    static UiScreen write(final boolean textEditor) throws Exception {
        if (MXit.customTextEditorActive != textEditor) {
            MidletHost.keys("#3");
            Phone.waitFor("the other editor", new Callable<Boolean>() {
                public Boolean call() {
                    return MainCanvas.instance.activeWidget instanceof TextEditor == textEditor;
                }
            });
        }
        return ChatPhone.write();
    }

    /** Keys of the keypad, then waits for the text they make and pauses, so the next key starts a new letter. */
    static void taps(UiScreen editor, String keys, String text) throws Exception {
        MidletHost.keys(keys);
        waitText(editor, text);
        Thread.sleep(800);
    }

    /** Waits until the editor is back on top with the text. */
    static void waitText(final UiScreen editor, final String text) throws Exception {
        ChatPhone.editor();
        Phone.waitFor("the text " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(editor.getText2());
            }
        });
    }

    /** E2: the TextBox's text goes out with Send. */
    @Test
    public void theTextBoxSends() throws Exception {
        UiScreen editor = write(false);
        assertSame(editor.displayable, MidletHost.current());
        ChatPhone.type("Typed in the box");
        ChatPhone.send();
        bob.waitMessage(ANN, "Typed in the box");
        ChatPhone.waitShown(chat, "Typed in the box");
    }

    /** E2: the TextEditor types by multitap (auto capital, ABC, abc, 123 on #), steps over markup, and FIRE sends. */
    @Test
    public void theTextEditorTypesByMultitap() throws Exception {
        final TextEditor editor = (TextEditor) write(true);
        taps(editor, "44", "H");
        taps(editor, "444", "Hi");
        taps(editor, "0#9", "Hi W");
        taps(editor, "666##42#", "Hi WO42");
        Phone.choose(428);
        Phone.waitScreen(68);
        Phone.select(429);
        waitText(editor, "Hi *WO42*");
        StringBuffer walk = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            final int at = editor.getCursorPos();
            MidletHost.key(-3);
            Phone.waitFor("the cursor moves", new Callable<Boolean>() {
                public Boolean call() {
                    return editor.getCursorPos() != at;
                }
            });
            walk.append(editor.getCursorPos()).append(' ');
        }
        assertEquals("7 6 5 3 ", walk.toString());
        MidletHost.key(-5);
        ChatPhone.passwordIfAsked();
        bob.waitMessage(ANN, "Hi *WO42*");
        ChatPhone.waitShown(chat, "Hi *WO42*");
    }

    /** E5: the emoticon grid shows the chosen emoticon's name and code, and puts the code at the caret. */
    @Test
    public void anEmoticonGoesIntoTheText() throws Exception {
        UiScreen editor = write(false);
        ChatPhone.type("Smile ");
        Phone.choose(28);
        Phone.waitScreen(42);
        assertEquals(":) :)", ((ListScreen) Phone.top()).title);
        MidletHost.key(-5);
        waitText(editor, "Smile :)");
        ChatPhone.send();
        bob.waitMessage(ANN, "Smile :)");
    }

    /** E6: bold wraps the word at the caret; bigger text goes in once. */
    @Test
    public void aStyleWrapsTheWordAtTheCaret() throws Exception {
        UiScreen editor = write(false);
        ChatPhone.type("make it bold");
        Phone.choose(428);
        Phone.waitScreen(68);
        Phone.select(429);
        waitText(editor, "make it *bold*");
        Phone.choose(428);
        Phone.waitScreen(68);
        Phone.select(48);
        waitText(editor, "make it *bold*.+");
        ChatPhone.send();
        bob.waitMessage(ANN, "make it *bold*.+");
    }

    /** E7: a colour from the palette wraps the word in #rrggbb ... #??????. */
    @Test
    public void aColourWrapsTheWord() throws Exception {
        final UiScreen editor = write(false);
        ChatPhone.type("red");
        Phone.choose(428);
        Phone.waitScreen(68);
        Phone.select(50);
        Phone.waitScreen(81);
        MidletHost.key(-5);
        ChatPhone.editor();
        Phone.waitFor("the colour", new Callable<Boolean>() {
            public Boolean call() {
                return editor.getText2().matches("#[0-9a-f]{6}red#\\?{6}");
            }
        });
        String text = editor.getText2();
        ChatPhone.send();
        bob.waitMessage(ANN, text);
    }

    /** E8: * in the TextEditor opens the symbol picker; the chosen symbol goes in at the cursor. */
    @Test
    public void aSymbolGoesIntoTheText() throws Exception {
        TextEditor editor = (TextEditor) write(true);
        taps(editor, "44", "H");
        taps(editor, "444", "Hi");
        MidletHost.keys("*");
        Phone.waitScreen(76);
        Phone.select(703);
        waitText(editor, "Hi!");
        MidletHost.key(-5);
        ChatPhone.passwordIfAsked();
        bob.waitMessage(ANN, "Hi!");
    }
}
