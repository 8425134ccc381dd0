/*
 * Stand-in for javax.microedition.media.PlayerListener (JSR-135). MicroEmulator 2.0.4 ships this
 * interface without RECORD_STARTED; this copy keeps all of MicroEmulator's members and adds that
 * constant. It is compiled from stubs/ into target/classes, which comes before MicroEmulator's jars
 * on the class path.
 */
package javax.microedition.media;

public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String RECORD_STARTED = "recordStarted";

    void playerUpdate(Player player, String event, Object eventData);
}
