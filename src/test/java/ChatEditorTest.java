import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writing a message: the phone's TextBox and the program's own editor (TextEditor,
 * switched with #3), emoticons, styles, colours and symbols; each message is sent to Bob.
 */
public class ChatEditorTest {

    static final String ANN = "0811110001";
    static Peer bob;
    static ChatScreen chat;

    @BeforeClass
    public static void bob() throws Exception {
        Phone.startRegistered(ANN);
        bob = Peer.register("0812220002");
        bob.befriend(ANN, "Bob", "");
    }

    @Before
    public void bobsChat() throws Exception {
        chat = Phone.openChat("Bob");
    }

    /** #3 on the chat switches the editor; Write then opens the TextBox (false) or the TextEditor (true). */
    static UiScreen write(final boolean textEditor) throws Exception {
        if (MXit.customTextEditorActive != textEditor) {
            MidletHost.keys("#3");
            Phone.waitFor("the other editor", new Callable<Boolean>() {
                public Boolean call() {
                    return MainCanvas.instance.inputScreen instanceof TextEditor == textEditor;
                }
            });
        }
        return Phone.write();
    }

    /** Keys of the keypad, then waits for the text they make and for the letter to be done, so the next key starts a new one. */
    static void taps(final UiScreen editor, String keys, String text) throws Exception {
        MidletHost.keys(keys);
        waitText(editor, text);
        final Field pressed = TextEditor.class.getDeclaredField("keyPressTime");
        pressed.setAccessible(true);
        Phone.waitFor("the letter done (700 ms after its key)", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                long t = pressed.getLong(editor);
                return t == -1 || System.currentTimeMillis() > t + 700;
            }
        });
    }

    /** Style (428) on the editor, then its entry of text id. */
    static void style(int item) throws Exception {
        Phone.choose(428);
        Phone.waitScreen(68);
        Phone.select(item);
    }

    /** Waits until the editor is back on top with the text. */
    static void waitText(final UiScreen editor, final String text) throws Exception {
        Phone.editor();
        Phone.waitFor("the text " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(editor.getInputText());
            }
        });
    }

    /** The TextBox's text goes out with Send. */
    @Test
    public void theTextBoxSends() throws Exception {
        UiScreen editor = write(false);
        assertSame(editor.displayable, MidletHost.current());
        Phone.type("Typed in the box");
        Phone.send();
        bob.message(ANN, "Typed in the box");
        Phone.waitShown(chat, "Typed in the box");
    }

    /** The TextEditor types by multitap (auto capital, ABC, abc, 123 on #), steps over markup, and FIRE sends. */
    @Test
    public void theTextEditorTypesByMultitap() throws Exception {
        final TextEditor editor = (TextEditor) write(true);
        taps(editor, "44", "H");
        taps(editor, "444", "Hi");
        taps(editor, "0#9", "Hi W");
        taps(editor, "666##42#", "Hi WO42");
        style(429);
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
        Phone.passwordIfAsked();
        bob.message(ANN, "Hi *WO42*");
        Phone.waitShown(chat, "Hi *WO42*");
    }

    /** The emoticon grid shows the chosen emoticon's name and code, and puts the code at the caret. */
    @Test
    public void anEmoticonGoesIntoTheText() throws Exception {
        UiScreen editor = write(false);
        Phone.type("Smile ");
        Phone.choose(28);
        Phone.waitScreen(42);
        Phone.waitFor("the emoticon's name and code", () -> ":) :)".equals(((ListScreen) Phone.top()).title));
        MidletHost.key(-5);
        waitText(editor, "Smile :)");
        Phone.send();
        bob.message(ANN, "Smile :)");
    }

    /** Bold wraps the word at the caret; bigger text goes in once. */
    @Test
    public void aStyleWrapsTheWordAtTheCaret() throws Exception {
        UiScreen editor = write(false);
        Phone.type("make it bold");
        style(429);
        waitText(editor, "make it *bold*");
        style(48);
        waitText(editor, "make it *bold*.+");
        Phone.send();
        bob.message(ANN, "make it *bold*.+");
    }

    /** A colour from the palette wraps the word in #rrggbb ... #??????. */
    @Test
    public void aColourWrapsTheWord() throws Exception {
        final UiScreen editor = write(false);
        Phone.type("red");
        style(50);
        Phone.waitScreen(81);
        MidletHost.key(-5);
        Phone.editor();
        Phone.waitFor("the colour", new Callable<Boolean>() {
            public Boolean call() {
                return editor.getInputText().matches("#[0-9a-f]{6}red#\\?{6}");
            }
        });
        String text = editor.getInputText();
        Phone.send();
        bob.message(ANN, text);
    }

    /** In the TextEditor, * opens the symbol picker; the chosen symbol goes in at the cursor. */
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
        Phone.passwordIfAsked();
        bob.message(ANN, "Hi!");
    }
}
