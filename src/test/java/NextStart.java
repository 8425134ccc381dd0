import java.util.concurrent.Callable;

/**
 * The program's next start, run by Phone.nextStart in a JVM of its own: the MIDlet starts once per
 * JVM, and its record stores come from the files under the user.home it is given. Prints what
 * the program shows once it is up. Arguments: the stand-in server's HTTP port, and the class whose
 * static nextStart() then prints what its test checks.
 */
public class NextStart {

    public static void main(String[] args) throws Exception {
        try {
            Phone.start(Integer.parseInt(args[0]), "file");
            Phone.waitFor("the contact list (or the unsent messages over it) or the login form", new Callable<Boolean>() {
                public Boolean call() {
                    UiScreen s = Phone.top();
                    return (s.type == 20 || s.type == 89) && MXit.loggedIn || s.type == 5 && MidletHost.current() == s.displayable;
                }
            });
            System.out.println("shown=" + Phone.shown());
            System.out.println("loggedIn=" + MXit.loggedIn);
            Class.forName(args[1]).getMethod("nextStart").invoke(null);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }
}
