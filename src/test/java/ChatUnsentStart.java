import java.util.concurrent.Callable;

/**
 * The program's next start for ChatUnsentTest, in a JVM of its own (its record stores are the
 * files under the user.home it is given): the login offers the unsent messages, and Send (13)
 * sends them again. Prints what it shows. Argument: the stand-in server's HTTP port.
 */
public class ChatUnsentStart {

    public static void main(String[] args) throws Exception {
        try {
            Phone.start(Integer.parseInt(args[0]), "file");
            Phone.waitScreen(89);
            System.out.println("unsent=" + Phone.shown());
            Phone.choose(13);
            Phone.waitScreen(20);
            Phone.waitFor("the messages sent", new Callable<Boolean>() {
                public Boolean call() {
                    return !DeviceInfo.busy;
                }
            });
            System.out.println("resent, usm=" + (MXit.readRecord("usm") != null));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            System.out.flush();
            Runtime.getRuntime().halt(0);
        }
    }
}
