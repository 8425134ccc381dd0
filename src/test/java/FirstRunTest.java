import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;

/** A new user's first run: splash, welcome, the terms, registration, login, contact list. */
public class FirstRunTest {

    @Test
    public void registrationLeadsToTheContactList() throws Exception {
        Phone.start();
        Phone.waitScreen(40);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(1000)));
        Phone.choose(15);
        Phone.waitScreen(77);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(1050)));
        Phone.choose(1); // declined: back to the welcome, no registration form
        Phone.waitScreen(40);

        Phone.register("0811234567", "2468013", "Ann Smith"); // Sign in, the terms ticked, Done, ...

        assertTrue(MXit.loggedIn && MXit.termsAccepted);
        Phone.waitFor("the name as the list's title", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return Phone.shown().startsWith("[20] Ann Smith |");
            }
        });
        String list = Phone.shown();
        assertTrue(list, list.contains("Help") && list.contains("Forms") && list.contains("Gallery"));
        assertTrue(MainCanvas.mainScreen.commands.contains(MenuCommand.openChatCommand)); // not overwritten by the contact menu's
        List<String> asked = Phone.server.requests();
        String registration = URLDecoder.decode(asked.get(asked.size() - 1), "UTF-8");
        assertTrue(registration, registration.startsWith("type=getpid") && registration.contains("&cc=NA&reg=Erongo&lo=0811234567&")
                && registration.contains("&ci=Walvis Bay&pa=0&"));
    }
}
