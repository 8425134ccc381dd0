import java.util.Vector;

/**
 * One chat message: its text and flags, the contact it is from or to, and the conversation that
 * shows it.
 *
 * Flags: 0x200 the text carries markup (see ChatScreen.parseWords), 0x400 every ".{name}"
 * emoticon in it is known (EmoticonSet.resolveFlags). body holds the words of the text as
 * ChatScreen.parseWords cuts them; it is null until the message has been rendered.
 */
public final class Message {
    public Contact contact;
    public Contact recipient;
    public ChatScreen chat;
    public int flags;
    public String text;
    public String messageId;
    public char[][] body;
    public FileData pendingFile;

    // how a chat shows it: 1 and 4 sent, 2 received, 0 plain text, -1 a notice
    int kind;
    // the command of the message's links and the screen that handles it (ChatScreen.addActionRow)
    MenuCommand command;
    UiScreen target;

    private static Object lock = new Object();

    public Message(Contact contact, String text) {
        this.contact = contact;
        this.text = text;
    }

    /**
     * The message type is not kept: nothing reads it.
     */
    public Message(Contact contact, int flags, int type, String text) {
        this(contact, text);
        this.flags = flags;
    }

    /**
     * A message for a file or text that waits in the unsent list.
     */
    public Message(FileData file) {
        this(file.owner, file.fileName);
    }

    /**
     * The loader of an inline image waits until its message has been rendered.
     */
    public static boolean isReady(Message m) {
        return m == null || m.body != null;
    }

    /**
     * The object to lock while the conversations' messages are read as a whole.
     */
    public static Object lock() {
        return lock;
    }

    /**
     * The last max messages sent to or received from the contact, oldest first; notices are left
     * out. A contact without a conversation has none.
     */
    public static Vector collect(int max, Contact contact) {
        Vector v = new Vector();
        if (contact != null && contact.hasChat()) {
            Vector all = contact.getConversation().messages;
            synchronized (lock) {
                for (int i = all.size() - 1; i >= 0 && v.size() < max; i--) {
                    Message m = (Message) all.elementAt(i);
                    if (m.kind == 1 || m.kind == 2 || m.kind == 4) {
                        v.insertElementAt(m, 0);
                    }
                }
            }
        }
        return v;
    }

    /**
     * The text of a saved conversation (".mxm"): the last count messages of msgs, one line each,
     * "name: text". The password is not used.
     */
    public static byte[] compose(Vector msgs, int count, String password) {
        StringBuffer sb = new StringBuffer();
        for (int i = Math.max(0, msgs.size() - count); i < msgs.size(); i++) {
            Message m = (Message) msgs.elementAt(i);
            String name = m.kind == 2 ? (m.contact == null ? "" : m.contact.label)
                    : "".equals(MXit.profile.displayName) ? MXit.displayName : MXit.profile.displayName;
            sb.append(name).append(": ").append(m.text).append("\r\n");
        }
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return sb.toString().getBytes();
        }
    }

    /**
     * The message of a conversation that shows the given file, or null.
     */
    public static Message forFile(FileData file) {
        synchronized (Contact.contacts) {
            for (int i = 0; i < Contact.contacts.size(); i++) {
                Contact c = (Contact) Contact.contacts.elementAt(i);
                if (c.hasChat()) {
                    Vector all = c.getConversation().messages;
                    for (int j = 0; j < all.size(); j++) {
                        Message m = (Message) all.elementAt(j);
                        if (m.pendingFile == file) {
                            return m;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cuts the text into body (ChatScreen.parseWords); local marks text made here, whose markup
     * counts. The other two flags are not used. Returns the flags.
     */
    public static int render(Message m, boolean local, boolean flag2, boolean flag3) {
        if (local) {
            m.flags |= 0x200;
        }
        Vector words = new Vector();
        ChatScreen.parseWords(m.text, m, words);
        char[][] wordArray = new char[words.size()][];
        words.copyInto(wordArray);
        m.body = wordArray;
        return m.flags;
    }

    /**
     * The conversation does not need the lines a message takes (ChatScreen.addMessage): none.
     */
    public Vector partsFor(ChatScreen chat) {
        return null;
    }

    /**
     * Sends the message again, to the given contact and with the given context.
     */
    public void sendTo(Contact to, String context) {
        contact = to;
        DeviceInfo.sendMessage(to, text, 1, context, flags);
    }
}
