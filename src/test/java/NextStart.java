import java.util.concurrent.Callable;

/**
 * The program's next start, run by NextStartTest in a JVM of its own: the MIDlet starts once per
 * JVM, and its record stores come from the files under the user.home it is given. Prints what
 * the program shows once it is up. Arguments: the stand-in server's HTTP port, and the class whose
 * static nextStart() then prints what its test checks (Phone.nextStart), if any.
 */
public class NextStart {

    public static void main(String[] args) throws Exception {
        try {
            Phone.start(Integer.parseInt(args[0]), "file");
            Phone.waitFor("the contact list or the login form", new Callable<Boolean>() {
                public Boolean call() {
                    UiScreen s = Phone.top();
                    return s.type == 20 && MXit.loggedIn || s.type == 5 && MidletHost.current() == s.displayable;
                }
            });
            System.out.println("shown=" + Phone.shown());
            System.out.println("loggedIn=" + MXit.loggedIn);
            if (args.length > 1 && args[1].length() > 0) {
                Class.forName(args[1]).getMethod("nextStart").invoke(null);
            } else if (MXit.loggedIn) {
                Phone.choose(208);
                Phone.waitScreen(22);
                Phone.select(296);
                Phone.waitScreen(105);
                System.out.println("vibration=" + MainCanvas.settingsMenu.isChecked(43));
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }
}
