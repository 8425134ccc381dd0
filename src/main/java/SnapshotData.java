/*
 * Plain holder for one image: its bytes, decoded image, size, offset, delay and a selection flag.
 */
import javax.microedition.lcdui.Image;

public final class SnapshotData {
    public byte[] data;
    public int delay;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public Image image;
    public boolean selected;
}
