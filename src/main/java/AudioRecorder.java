/*
 * Captures audio from a media player into an in-memory buffer. The constructor creates and
 * realizes a player for the given locator, falling back to plain audio capture, and obtains its
 * record control. startRecording then points that control at a fresh buffer and starts both
 * recording and playback. The object listens to its own player, and when recording or playback
 * starts it posts the pause menu command to the main canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

public final class AudioRecorder
        implements PlayerListener {
    public Player player;
    RecordControl recordControl;
    ByteArrayOutputStream recordBuffer;

    /**
     * If the requested locator fails, plain audio capture is tried once. Any failure from that
     * attempt, or of plain audio capture itself, propagates to the caller.
     */
    public AudioRecorder(String locator) throws IOException, MediaException {
        try {
            this.player = Manager.createPlayer(locator);
            this.player.addPlayerListener(this);
        } catch (Exception ex) {
            if (!locator.equals("capture://audio")) {
                this.player = Manager.createPlayer("capture://audio");
                this.player.addPlayerListener(this);
            } else {
                throw ex;
            }

        }

        // The player must be realized first, because MMAPI only hands out controls such as
        // RecordControl once the player is realized.
        this.player.realize();
        this.recordControl = ((RecordControl) this.player.getControl("RecordControl"));
    }

    public final void startRecording() throws MediaException {
        try {
            // Any earlier buffer is emptied and closed, and errors from this are ignored, so a new
            // take always begins with an empty stream.
            if (this.recordBuffer != null) {
                this.recordBuffer.reset();
                this.recordBuffer.close();
            }
        } catch (Throwable ignore) {
        }

        this.recordBuffer = new ByteArrayOutputStream();
        this.recordControl.setRecordStream(this.recordBuffer);
        // The record stream is set before startRecord, and the player is started last, so captured
        // data goes into the new buffer.
        this.recordControl.startRecord();
        this.player.prefetch();
        this.player.start();
    }


    public final void playerUpdate(Player player, String event, Object eventData) {
        if ((event == PlayerListener.RECORD_STARTED) || (event == PlayerListener.STARTED))
            MenuCommand.post(MenuCommand.pauseCommand, MainCanvas.instance);
    }
}
