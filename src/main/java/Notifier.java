/**
 * The short notice given when the user's presence changes: the backlight comes on for
 * displayTime milliseconds. Any key or tap sets displayTime back to 7000.
 */
public final class Notifier {
    public static int displayTime = 7000;

    /**
     * Nothing happens when the state is the presence already in force. MIDP gives a MIDlet no
     * status area of the phone to write to, so the label (the presence chosen in the status
     * menu) is not shown; the canvas itself shows the new presence on its next repaint.
     */
    public static void show(int state, String label) {
        if (state != MXit.presence) {
            MainCanvas.display.flashBacklight(displayTime);
        }
    }
}
