/*
 * Stand-in for javax.microedition.media.control.RecordControl (JSR-135), which no registry serves
 * with MicroEmulator. Only the members the program calls. The microphone stand-in player in
 * stubs/javax/microedition/media/Manager.java implements it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
