import java.util.Vector;

/**
 * A file in memory: one taken with the camera or the recorder, read from the phone's storage,
 * offered by the server or being received. Its format is read from the first bytes.
 *
 * Formats (type, getType()): 0 unknown, 1 PNG, 2 JPEG, 3 GIF, 4 BMP, 5 emoticon pack, 6 AMR,
 * 7 WAV, 8 emoticon response, 9 MIDI, 10 MP3, 11 AU. The program's own blobs start with 0x7F and
 * give their type in the next byte, so an emoticon response (7F 08 00 01) is type 8. An emoticon
 * pack is any blob whose fifth byte starts the set's picture block (tag 108), as EmoticonSet reads
 * it.
 *
 * Kinds (kind(), kindForName()): 3 picture, 4 sound, 5 emoticon pack, 8 emoticon response, 0 other.
 */
public final class FileData {
    public byte[] data;
    public String fileName;
    public String description;
    public int type;
    /**
     * The server's file id; -1 while the file is only on the phone.
     */
    public long id = -1;
    /**
     * Contact types the file may be forwarded to and what may be done with it (bits 0x4, 0x8,
     * 0x10, 0x40, 0x400, 0x800, 0x1000; the camera and the recorder give 0x401).
     */
    public int flags;
    /**
     * Whom the file is from or about; the current contact when it is made here.
     */
    public Contact owner;
    public Contact recipient;
    /**
     * The size the server announced, while the bytes have not arrived.
     */
    public int size;
    /**
     * Bytes asked for at a time when the file is fetched (0: all at once).
     */
    public int chunkSize;
    /**
     * A copy goes to the gallery contact too.
     */
    public boolean saveToGallery;
    public ChatScreen chat;
    public boolean interactive = true;
    public int width, height;
    /**
     * The bytes of a picture, otherwise null.
     */
    public byte[] imageRef;
    /**
     * The lines of the file's message in the chat.
     */
    public char[][] preview;

    public FileData() {
        owner = MainCanvas.currentUser;
    }

    public FileData(byte[] data) {
        this();
        this.data = data;
        type = formatOf(data);
        if (kind() == 3) {
            imageRef = data;
        }
    }

    public FileData(byte[] data, String name) {
        this(data);
        fileName = name;
    }

    /**
     * The format read from the first bytes.
     */
    public int getType() {
        return type;
    }

    public int kind() {
        return kindOf(type);
    }

    public int getSize() {
        return data != null ? data.length : size;
    }

    /**
     * Another FileData for the same bytes, so that it can go to someone else.
     */
    public FileData copy() {
        FileData f = new FileData();
        f.data = data;
        f.fileName = fileName;
        f.description = description;
        f.type = type;
        f.id = id;
        f.flags = flags;
        f.owner = owner;
        f.recipient = recipient;
        f.size = size;
        f.chunkSize = chunkSize;
        f.saveToGallery = saveToGallery;
        f.width = width;
        f.height = height;
        f.imageRef = imageRef;
        return f;
    }

    /**
     * An emoticon pack joins the emoticon sets unless a set of its name is there already.
     */
    public void open(UiScreen parent) {
        if (kind() == 5) {
            EmoticonSet pack = new EmoticonSet(data);
            Vector sets = EmoticonSet.sets;
            for (int i = 0; i < sets.size(); i++) {
                String name = ((EmoticonSet) sets.elementAt(i)).name;
                if (name != null && name.equals(pack.name)) {
                    return;
                }
            }
            sets.addElement(pack);
            EmoticonSet.buildAnimations();
        }
    }

    /**
     * The file's name, size and description, as its info and preview show them.
     */
    public String describe(ListScreen screen) {
        StringBuffer sb = new StringBuffer(fileName == null ? "" : fileName);
        sb.append('\n').append(getSize()).append(MXit.getString(357));
        if (description != null && description.length() > 0) {
            sb.append('\n').append(description);
        }
        return sb.toString();
    }

    /**
     * A file travels without the chat context (the text of the contact's password form).
     */
    public void setAttributes(String context) {
    }

    /**
     * Sends the file from the screen's conversation, to the current contact unless it has a
     * recipient.
     */
    public void attachTo(UiScreen screen) {
        if (recipient == null) {
            recipient = MainCanvas.currentUser;
        }
        MainCanvas.instance.dispatch(this);
        MainCanvas.instance.showScreen(screen);
    }

    /**
     * The kind of a file by the extension of its name or url.
     */
    public static int kindForName(String url) {
        String name = url.toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String[] names = {"png", "jpg", "jpeg", "gif", "bmp", "amr", "wav", "mid", "midi", "mp3", "au"};
        int[] types = {1, 2, 2, 3, 4, 6, 7, 9, 9, 10, 11};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(ext)) {
                return kindOf(types[i]);
            }
        }
        return 0;
    }

    /**
     * The file-name extension of a format, without the dot.
     */
    public static String extensionFor(int type) {
        String[] names = {"bin", "png", "jpg", "gif", "bmp", "bin", "amr", "wav", "bin", "mid", "mp3", "au"};
        return type > 0 && type < names.length ? names[type] : "bin";
    }

    /**
     * Keeps the file for the parts of server file fileId that arrive.
     */
    public static void track(FileData file, long fileId) {
        DeviceInfo.files.put(new Long(fileId), file);
    }

    /**
     * Drops a file that was being received.
     */
    public static void cancel(long fileId) {
        DeviceInfo.files.remove(new Long(fileId));
    }

    private static int kindOf(int type) {
        if (type >= 1 && type <= 4) {
            return 3;
        }
        if (type == 6 || type == 7 || type >= 9 && type <= 11) {
            return 4;
        }
        return type == 5 || type == 8 ? type : 0;
    }

    static int formatOf(byte[] b) {
        if (b == null || b.length < 4) {
            return 0;
        }
        if (b[0] == 0x7F) {
            return b[1];
        }
        if (starts(b, "\u0089PNG")) {
            return 1;
        }
        if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return 2;
        }
        if (starts(b, "GIF8")) {
            return 3;
        }
        if (starts(b, "BM")) {
            return 4;
        }
        if (starts(b, "#!AMR")) {
            return 6;
        }
        if (starts(b, "RIFF") && b.length >= 12 && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') {
            return 7;
        }
        if (starts(b, "MThd")) {
            return 9;
        }
        if (starts(b, ".snd")) {
            return 11;
        }
        if (b.length > 4 && b[4] == 108) {
            return 5;
        }
        if (starts(b, "ID3") || (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0) {
            return 10;
        }
        return 0;
    }

    private static boolean starts(byte[] b, String magic) {
        if (b.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if ((b[i] & 0xFF) != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
