import static org.junit.Assert.*;

import org.junit.Test;

/** The terms left unticked, and each mistake that registration checks for: its message shown and its form kept. */
public class RegistrationMistakesTest {

    @Test
    public void eachCheckedMistakeShowsItsMessageAndKeepsItsForm() throws Exception {
        Phone.start();
        Phone.choose(15);
        Phone.waitScreen(77);
        Phone.choose(11); // Done without the tick: the terms stay
        Phone.settle();
        assertEquals(Phone.shown(), 77, Phone.top().type);
        Phone.terms();
        Phone.link(75);
        Phone.place(97, "Nam", "Namibia"); // not the first country: its dial code 264 must replace 27
        Phone.place(98, "Er", "Erongo");
        Phone.place(99, "Wal", "Walvis Bay");
        Phone.waitForm(0);
        Phone.choose(13);
        mistake(MainCanvas.formatString(1023, "264123456789"), 0);

        Phone.type(241, "0831234567");
        String answer = Phone.server.lastCaptcha();
        Phone.captcha(answer.equals("00000") ? "11111" : "00000");
        Phone.choose(13);
        mistake(MXit.getString(1056), 0);
        assertNotEquals(answer, Phone.server.lastCaptcha());

        assertEquals("0831234567", ((javax.microedition.lcdui.TextField) Phone.item(241)).getString());
        Phone.captcha(Phone.server.lastCaptcha());
        Phone.choose(13);
        Phone.waitForm(4);
        Phone.type(242, "123");
        Phone.choose(13);
        mistake(MXit.replace(MXit.getString(1029), "$N", "7"), 4);
        assertEquals("123", ((javax.microedition.lcdui.TextField) Phone.item(242)).getString());

        Phone.type(242, "2468013");
        Phone.choose(13);
        Phone.details("Ann Smith", 1, "1900");
        Phone.choose(13);
        mistake(MXit.getString(628), 5);
        assertFalse(MXit.loggedIn);
    }

    /** The alert shows text; its Select goes back to the form of this type. */
    static void mistake(String text, int form) throws Exception {
        Phone.waitScreen(1);
        assertTrue(Phone.shown(), Phone.shown().contains(text));
        Phone.choose(3);
        Phone.waitForm(form);
    }
}
