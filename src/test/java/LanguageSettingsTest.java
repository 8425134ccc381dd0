import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Language (Options, Settings, Language: screen 141): the list comes from the registration
 * service (getchl with getla); a language the program has texts for is taken, one it lacks is
 * refused with the error number, and the choice lasts to the next start.
 */
public class LanguageSettingsTest {

    static void choose(String language, String message) throws Exception {
        Phone.select(language);
        Phone.choose(6);
        Phone.answer(message, 3);
        Phone.waitScreen(35);
    }

    @Test
    public void languageFromTheServiceIsChosenAndLastsToTheNextStart() throws Exception {
        Phone.firstRun("0821112233");
        Phone.settings(624, 35);
        Phone.waitFor("the languages", () -> !Phone.shown().contains(MXit.getString(447)));
        assertEquals("[35] Language | English | Afrikaans | isiZulu | Kiswahili", Phone.shown());
        assertTrue(Phone.server.requests().toString(), Phone.server.requests().contains(
                "type=getchl&getimg=false&getco=false&getla=true&getre=false&getci=false"));
        choose("Afrikaans", MXit.getString(1060) + "[err: 1]");
        assertEquals("", MXit.languageName);
        choose("English", MXit.getString(1061));
        MidletHost.key(-3);
        Phone.waitScreen(20);
        String out = Phone.nextStart(LanguageSettingsTest.class.getName());
        assertTrue(out, out.contains("language=en " + MXit.getString(624) + "\n"));
    }

    /** In the next start: the language chosen, and a text of its table. */
    public static void nextStart() {
        System.out.println("language=" + MXit.languageName + " " + MXit.getString(624));
    }
}
