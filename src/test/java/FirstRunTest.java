import static org.junit.Assert.*;

import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;

/** A new user's first run: splash, welcome, registration, login, contact list. */
public class FirstRunTest {

    @Test
    public void registrationLeadsToTheContactList() throws Exception {
        Phone.start();
        Phone.waitScreen(40);
        assertTrue(Phone.shown(), Phone.shown().contains(MXit.getString(1000)));

        Phone.register("0811234567", "2468013", "Ann Smith");

        assertTrue(MXit.loggedIn);
        String list = Phone.shown();
        assertTrue(list, list.contains("Help") && list.contains("Forms") && list.contains("Gallery"));
        List<String> asked = Phone.server.requests();
        String registration = URLDecoder.decode(asked.get(asked.size() - 1), "UTF-8");
        assertTrue(registration, registration.startsWith("type=getpid") && registration.contains("&cc=NA&reg=Erongo&lo=0811234567&")
                && registration.contains("&ci=Walvis Bay&pa=0&"));
    }
}
