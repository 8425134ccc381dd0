import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of the chat session (the framing is written at the top of DeviceInfo), and one item
 * of the unsent list: type 10 or 34 is a message whose args[0] is "ms=" and its fields joined by
 * U+0001, with the text third from the end; type 27 is a file send whose data is the FileData.
 *
 * The unsent list is record 1 of the store "usm": an int count, then per item its type as a short,
 * the count of args as a short and each arg as UTF; a type-27 item adds the (first) recipient's
 * address and the file name as UTF, then the length of the file as an int and its bytes.
 */
public final class Packet {
    public int type;
    public int seq;
    public int status;
    public Vector args = new Vector();
    // a received frame: its blob (a reply: the request); a request: what the reply is for
    public Object data;

    public Packet(int type, String arg) {
        this.type = type;
        if (arg != null) {
            args.addElement(arg);
        }
    }

    /**
     * The frame, length field first.
     */
    public final byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(type);
        out.writeInt(seq);
        out.writeShort(status);
        out.writeShort(args.size());
        for (int i = 0; i < args.size(); i++) {
            byte[] b = ((String) args.elementAt(i)).getBytes("UTF-8");
            out.writeInt(b.length);
            out.write(b);
        }
        byte[] blob = data instanceof FileData ? ((FileData) data).data : null;
        out.writeInt(blob == null ? -1 : blob.length);
        if (blob != null) {
            out.write(blob);
        }
        byte[] frame = bytes.toByteArray();
        int len = frame.length - 4;
        frame[0] = (byte) (len >> 24);
        frame[1] = (byte) (len >> 16);
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        return frame;
    }

    /**
     * A frame read without its length field.
     */
    public static Packet decode(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        Packet p = new Packet(in.readShort(), null);
        p.seq = in.readInt();
        p.status = in.readShort();
        for (int i = in.readShort(); i > 0; i--) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            p.args.addElement(new String(b, "UTF-8"));
        }
        int n = in.readInt();
        if (n >= 0) {
            byte[] blob = new byte[n];
            in.readFully(blob);
            p.data = blob;
        }
        return p;
    }

    /**
     * The fields of args[0] after "ms=" (a reply or request), or of the arg i (a push record).
     */
    public final String[] fields(int i) {
        if (i >= args.size()) {
            return new String[0];
        }
        String s = (String) args.elementAt(i);
        return MXit.split(s.startsWith("ms=") ? s.substring(3) : s, '\u0001');
    }

    /**
     * Takes the items of the unsent list, oldest first (an empty Vector when there are none): the
     * record is cleared, and an item that fails again is stored again.
     */
    public static synchronized Vector getUnsent() {
        Vector list = read();
        MXit.deleteRecord("usm");
        return list;
    }

    private static Vector read() {
        Vector list = new Vector();
        byte[] record = MXit.readRecord("usm");
        if (record != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                for (int n = in.readInt(); n > 0; n--) {
                    Packet p = new Packet(in.readShort(), null);
                    for (int i = in.readShort(); i > 0; i--) {
                        p.args.addElement(in.readUTF());
                    }
                    if (p.type == 27) {
                        String address = in.readUTF();
                        String name = in.readUTF();
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        FileData file = new FileData(b, name);
                        file.owner = Contact.findByAddress(address);
                        if (file.owner == null) {
                            file.owner = new Contact(0, "", address, "", 0, 0, null);
                        }
                        p.data = file;
                    }
                    list.addElement(p);
                }
            } catch (IOException e) {
            }
        }
        return list;
    }

    /**
     * Adds the item to the end of the unsent list.
     */
    public static synchronized void store(Packet p) {
        Vector list = read();
        list.addElement(p);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(list.size());
            for (int j = 0; j < list.size(); j++) {
                Packet item = (Packet) list.elementAt(j);
                out.writeShort(item.type);
                out.writeShort(item.args.size());
                for (int i = 0; i < item.args.size(); i++) {
                    out.writeUTF((String) item.args.elementAt(i));
                }
                if (item.type == 27) {
                    FileData file = (FileData) item.data;
                    out.writeUTF(MXit.split(item.fields(0)[0], ',')[0]);
                    out.writeUTF(file.fileName == null ? "" : file.fileName);
                    out.writeInt(file.data.length);
                    out.write(file.data);
                }
            }
            MXit.writeRecord("usm", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Shows a splash picture (PNG) for 1.5 seconds, centred on black.
     */
    public static void showSplash(byte[] png) {
        MainCanvas.instance.setOverlay(MXit.createImage(png), 1500, Graphics.HCENTER | Graphics.VCENTER, 0);
    }
}
