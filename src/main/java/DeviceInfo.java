import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The network. request is an HTTP GET: registration (the MIDlet property r: getchl, getset,
 * getpid, emo) and the pictures in messages. The chat session is one socket to
 * MXit.socketAddress, the address registration gives. The run loop of MainCanvas calls prepare and
 * start while active is set and no session runs (mode 0); start connects and logs in on a thread
 * of its own, and a second thread writes. Received frames become Packets in
 * MainCanvas.packetQueue, which poll (readState without a session) hands to
 * MainCanvas.processPacket about once a second. A lost session sets mode 0, and the run loop
 * starts a new one 5 seconds later.
 *
 * Session framing (the stand-in server, stubs/StubServer.java, speaks the same). Every frame is
 * written with DataOutputStream, big-endian:
 *   int32 len (bytes after this field) | int16 type | int32 seq | int16 status | int16 argc |
 *   argc x (int32 n, n bytes UTF-8) | int32 blobLen (-1 = none) | blob
 * Client to server: status 0, seq 1, 2, 3... from each login, args[0] = "ms=" + the fields joined
 * by U+0001. A reply has the type and seq of its request: status 0 = done, else args[0] is the
 * error text (1 unknown login, 2 wrong password, 3 not logged in, 4 unknown address, file or room,
 * 5 bad request, 8 not available). A push has seq 0 and one record (fields joined by U+0001) per
 * arg.
 *
 * code  client -> server fields                                reply args[0] fields
 *  1 login       loginName, password, loginType, version, locale
 *                [, fullname, gender, birthYear when loginType is 5]  loginName, userId, displayName, serverMode
 *  2 logout      -                                    (then the server closes the socket)
 *  3 contacts    -                                    (then a contact push with status 1: the whole list)
 *  5 presence    presence (1, 2 or 4), mood, statusText
 *  6 keep-alive  -
 * 10 message     to, text, msgType, flags                         msgId
 * 34 message     to, ctx, text, msgType, flags (with a context)    msgId
 * 11 add         address, alias, group, contactType, inviteText
 * 12 update      address, alias ("" keeps it), group
 * 13 remove      address (a room: leave it)
 * 14 accept      address, alias, group
 * 15 block       address
 * 16 profile     address                              address, count, count x (name, typecode, value)
 * 17 profile     password ("" = unchanged), count, count x (name, typecode, value)
 * 18 new room    name, member...                                  room address
 * 19 invite      room, member...
 * 20 leave room  room
 * 21 rename room room, newName
 * 22 gateway     networkCode, login, password (23: networkCode, login to remove it)
 * 27 file        to, fileName, size, fileType, description, flags; blob = the file   fileId
 * 28 accept file fileId, offset                                   fileId, size, fileName
 * 29 get file    fileId, offset, length (0 = to the end)          fileId, offset, total, fileName; blob
 * 30 file status fileId, status (7 = cancelled), text
 * 31 timed       timeoutMs, nickname
 *   ("to" may list several addresses joined by ',')
 * code  server -> client push fields
 *  3 contact     address, alias, group, type, relation (the presence), mood, statusText, avatarFileId, options
 *  4 presence    address, relation, mood, statusText
 *  9 message     from, timeMs, msgId, msgType, flags, text
 * 24 invite      address, alias, type (14: added to a room), inviteText
 * 25 file offer  fileId, from, fileName, size, fileType, description, flags
 * 26 bye         reason (then the server closes the socket)
 * 30 file status fileId, address, status (1 accepted, 2 received, 7 cancelled), text
 */
public final class DeviceInfo implements Runnable {
    // the network is wanted: the run loop keeps a session running
    public static boolean active;
    // 0: no session; 1: a session runs
    public static int mode;
    // a request waits for its reply
    public static boolean busy;
    // an exit while logged in logs out first
    public static boolean confirmExit = true;
    public static boolean suspended;
    public static boolean reconnecting;
    public static int serverMode;
    // 0: socket
    public static int connectionType;
    public static int connectionMode;
    public static int bytesSent;
    public static int bytesReceived;
    public static int packetsSent;
    public static int packetsReceived;
    public static int reconnects;
    public static int keepAlivesSent;
    public static int keepAliveMode;
    // seconds without sending before a keep-alive
    public static int keepAliveInterval = 60;
    // files being received, by Long file id
    static Hashtable files = new Hashtable();

    private static final String SEP = "\u0001";
    private static StreamConnection connection;
    private static DataOutputStream out;
    private static int session;
    private static int seq;
    // sent first to last; also the lock of the session state
    private static Vector queue = new Vector();
    // sent requests by Integer seq, until their reply
    private static Hashtable waiting = new Hashtable();
    private static long lastSent;
    private static long retryTime;
    private static long exitTime;
    private static boolean showMain;
    private static int sentState;
    private static int sentMood;
    private static String sentStatus = "";

    private final int id;
    private final boolean writer;

    private DeviceInfo(int id, boolean writer) {
        this.id = id;
        this.writer = writer;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    /**
     * An HTTP GET: {Integer response code, byte[] body}. The body is null unless the code is 200,
     * and both are null when the server cannot be reached. A plain GET needs no flag.
     */
    public static Object[] request(String url, boolean b) {
        Object[] result = new Object[2];
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            int code = c.getResponseCode();
            result[0] = new Integer(code);
            if (code == HttpConnection.HTTP_OK) {
                in = c.openInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
                result[1] = body.toByteArray();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Plays the sound at the locator.
     */
    public static void play(String loc) {
        try {
            Manager.createPlayer(loc).start();
        } catch (Throwable t) {
        }
    }

    // ------------------------------------------------------------------------------------------
    // Session

    public static boolean isReady() {
        return exitTime == 0 && System.currentTimeMillis() >= retryTime && !"".equals(MXit.socketAddress)
                && !"".equals(MXit.loginName) && !"".equals(MXit.getPassword());
    }

    /**
     * Ends any session left and gets a new one ready.
     */
    public static void prepare() {
        close();
        synchronized (queue) {
            seq = 0;
        }
        connectionMode = MXit.connectionType;
        keepAliveMode = 0;
    }

    /**
     * Connects and logs in on a new thread.
     */
    public static void start() {
        new Thread(new DeviceInfo(session, false)).start();
    }

    /**
     * The action chosen at start-up: 1 logs in.
     */
    public static void runPending() {
        if (MXit.pendingAction == 1) {
            MXit.pendingAction = 0;
            connect();
        }
    }

    /**
     * Logs in anew; the main screen follows unless this is a reconnect.
     */
    public static void connect() {
        showMain = !reconnecting;
        reconnecting = false;
        close();
        mode = 0;
        retryTime = 0;
        active = true;
    }

    /**
     * About once a second while no session runs: what came in last goes to processPacket.
     */
    public static void readState() {
        checkExit();
        MainCanvas.instance.flushPending();
    }

    public static void readSignal() {
        // this host reports no signal level
    }

    public static void readBattery() {
        // this host reports no battery level
    }

    /**
     * About once a second while a session runs: the received packets go to processPacket, and a
     * keep-alive goes out after keepAliveInterval seconds without sending.
     */
    public static void poll() {
        checkExit();
        if (MXit.loggedIn && System.currentTimeMillis() - lastSent > keepAliveInterval * 1000L) {
            keepAlivesSent++;
            keepAliveMode = 1;
            send(6, "", null);
        }
        MainCanvas.instance.flushPending();
    }

    /**
     * Sends the own presence (MXit.presence, 1, 2 or 4), mood and status message when they changed.
     */
    public static void publish() {
        if (MXit.loggedIn) {
            int state = MXit.presence == 0 ? 1 : MXit.presence;
            String status = MXit.profile.statusMessage == null ? "" : MXit.profile.statusMessage;
            if (state != sentState || !status.equals(sentStatus)) {
                sentState = state;
                sentStatus = status;
                send(5, state + SEP + sentMood + SEP + status, null);
            }
        }
    }

    /**
     * A new mood; publish sends it.
     */
    public static void setMood(int mood) {
        sentMood = mood;
        sentState = -1;
    }

    /**
     * Logs out; the exit follows the reply, or 5 seconds.
     */
    public static void promptExit() {
        exitTime = System.currentTimeMillis() + 5000L;
        send(2, "", null);
    }

    private static void checkExit() {
        if (exitTime != 0 && (!MXit.loggedIn || System.currentTimeMillis() > exitTime)) {
            exitTime = 0;
            active = false;
            close();
            mode = 0;
            MXit.exitPending = true;
            MainCanvas.instance.requestExit();
        }
    }

    /**
     * Back in the foreground: a lost session is started again at once.
     */
    public static void resume() {
        if (retryTime != Long.MAX_VALUE) {
            retryTime = 0;
        }
    }

    public static String localAddress() {
        try {
            return ((SocketConnection) connection).getLocalAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Closes the socket. Messages and files not yet done go to the unsent list.
     */
    private static void close() {
        synchronized (queue) {
            for (int i = 1; i <= seq; i++) {
                Packet p = (Packet) waiting.get(new Integer(i));
                if (p != null) {
                    keep(p);
                }
            }
            waiting.clear();
            queue.removeAllElements();
            busy = false;
            session++;
            queue.notifyAll();
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            connection = null;
            out = null;
        }
        MXit.connected = false;
        MXit.loggedIn = false;
    }

    /**
     * Stores a message or file for the unsent list; other requests are dropped.
     */
    private static void keep(Packet p) {
        if (p.type == 27 || (p.type == 10 || p.type == 34) && !"".equals(p.fields(0)[p.fields(0).length - 3])) {
            p.seq = 0;
            Packet.store(p);
        }
    }

    private static void lost(int id) {
        synchronized (queue) {
            if (id != session) {
                return;
            }
            close();
        }
        mode = 0;
        reconnects++;
        retryTime = Math.max(retryTime, System.currentTimeMillis() + 5000L);
    }

    public void run() {
        if (writer) {
            write();
            return;
        }
        try {
            StreamConnection c = (StreamConnection) Connector.open(MXit.socketAddress, Connector.READ_WRITE, true);
            DataInputStream in = c.openDataInputStream();
            synchronized (queue) {
                if (id != session) {
                    c.close();
                    return;
                }
                connection = c;
                out = c.openDataOutputStream();
            }
            MXit.connected = true;
            String login = MXit.loginName + SEP + MXit.getPassword() + SEP + MXit.loginType + SEP + MXit.getVersion() + SEP + MXit.getLocale();
            if (MXit.loginType == 5) {
                String year = MXit.profile.birthDate.length() >= 4 ? MXit.profile.birthDate.substring(0, 4) : "";
                login = login + SEP + MXit.profile.fullName + SEP + MXit.profile.gender + SEP + year;
            }
            send(new Packet(1, "ms=" + login));
            new Thread(new DeviceInfo(id, true)).start();
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                bytesReceived += 4 + frame.length;
                packetsReceived++;
                received(Packet.decode(frame));
            }
        } catch (Throwable t) {
            lost(id);
        }
    }

    private void write() {
        try {
            while (true) {
                Packet p;
                DataOutputStream o;
                synchronized (queue) {
                    while (id == session && queue.isEmpty()) {
                        queue.wait();
                    }
                    if (id != session) {
                        return;
                    }
                    p = (Packet) queue.firstElement();
                    queue.removeElementAt(0);
                    o = out;
                }
                byte[] frame = p.encode();
                o.write(frame);
                o.flush();
                bytesSent += frame.length;
                packetsSent++;
                lastSent = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            lost(id);
        }
    }

    /**
     * A frame from the server, on the reading thread: the session state and file data are taken
     * here, everything else goes to MainCanvas.packetQueue.
     */
    private void received(Packet p) {
        if (p.seq != 0) {
            Packet request;
            synchronized (queue) {
                if (id != session) {
                    return;
                }
                request = (Packet) waiting.remove(new Integer(p.seq));
                busy = !waiting.isEmpty();
            }
            String[] f = p.fields(0);
            if (p.type == 1) {
                if (p.status != 0) {
                    // no new login until the user asks for one (connect)
                    lost(id);
                    retryTime = Long.MAX_VALUE;
                } else {
                    serverMode = MXit.parseInt(f[3], 0);
                    // the own account: its address takes the own avatar (processFile), its name sendProfile
                    MXit.account.address = f[0];
                    MXit.account.displayName = f[2];
                    sentMood = MXit.mood;
                    sentState = -1;
                    MXit.loggedIn = true;
                    if (!showMain) {
                        return;
                    }
                    showMain = false;
                }
            } else if (p.type == 2) {
                MXit.loggedIn = false;
                return;
            } else if (p.type == 27 && p.status == 0) {
                ((FileData) request.data).id = Long.parseLong(f[0]);
                return;
            } else if (p.type == 29) {
                Object target = request == null ? null : request.data;
                if (p.status != 0) {
                    if (target instanceof ImageListener) {
                        MenuCommand.post(new MenuCommand((short) 84), (ImageListener) target);
                        return;
                    }
                } else {
                    received(p, f, target);
                    return;
                }
            } else if (p.type != 16 && p.status == 0) {
                return;
            }
            p.data = request;
        } else if (p.type == 26) {
            retryTime = Long.MAX_VALUE;
        }
        MainCanvas.instance.packetQueue.addElement(p);
    }

    /**
     * A part of a file: the next part is asked for until the file is whole. It then goes to the
     * listener that asked for it (type 84), to the contact it is the avatar of (through
     * processPacket), or to the screen of a received file (type 71).
     */
    private void received(Packet p, String[] f, Object target) {
        long fileId = Long.parseLong(f[0]);
        int offset = MXit.parseInt(f[1], 0);
        int total = MXit.parseInt(f[2], 0);
        byte[] part = (byte[]) p.data;
        FileData file = (FileData) files.get(new Long(fileId));
        if (file == null) {
            file = new FileData();
            file.id = fileId;
            files.put(new Long(fileId), file);
        }
        if (file.data == null || file.data.length != total) {
            file.data = new byte[total];
        }
        System.arraycopy(part, 0, file.data, offset, part.length);
        if (part.length > 0 && offset + part.length < total) {
            requestFile(fileId, offset + part.length, part.length, target, null);
            return;
        }
        files.remove(new Long(fileId));
        if (file.fileName == null) {
            file.fileName = f[3];
        }
        // what the bytes are, now that they are here
        file.type = FileData.formatOf(file.data);
        if (target instanceof ImageListener) {
            MenuCommand done = new MenuCommand((short) 84);
            done.data = file;
            MenuCommand.post(done, (ImageListener) target);
        } else if (target instanceof Contact) {
            Contact c = (Contact) target;
            c.avatarData[0] = file.data;
            c.avatarData[1] = file.data;
            c.avatarRequest = null;
            p.data = c;
            MainCanvas.instance.packetQueue.addElement(p);
        } else {
            if (file.recipient != null) {
                MainCanvas.addFileLinks(file, file.kind() == 4 ? new int[] {24, 113, 358, 70} : new int[] {358, 70});
            }
            MenuCommand done = new MenuCommand((short) 71);
            done.data = file;
            done.parent = MainCanvas.mainScreen;
            MenuCommand.post(done, MainCanvas.instance);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Requests

    private static void send(int type, String fields, Object data) {
        Packet p = new Packet(type, "ms=" + fields);
        p.data = data;
        send(p);
    }

    /**
     * Queues the request for the writer. Without a login, messages and files go to the unsent
     * list and other requests are dropped.
     */
    private static void send(Packet p) {
        synchronized (queue) {
            if (!MXit.loggedIn && p.type != 1 || connection == null) {
                keep(p);
                return;
            }
            p.seq = ++seq;
            waiting.put(new Integer(p.seq), p);
            queue.addElement(p);
            busy = true;
            queue.notifyAll();
        }
    }

    /**
     * Sends an item of the unsent list again.
     */
    public static void resend(Packet p) {
        send(p);
    }

    /**
     * The addresses joined by ','; a group stands for its members.
     */
    private static String addresses(Vector contacts) {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c != null) {
                String a = c.isSelfType() ? addresses(Contact.findContactsByName(c.displayName)) : c.address;
                if (!"".equals(a)) {
                    list.append(list.length() == 0 ? "" : ",").append(a);
                }
            }
        }
        return list.toString();
    }

    /**
     * A message, or a reply to a service (msgType 2 command, 6 form, 7 named command); ctx is the
     * contact's password or the form's pw value, and goes as type 34.
     */
    public static void sendMessage(Contact to, String text, int msgType, String ctx, int flags) {
        message(to.address, text, msgType, ctx, flags);
    }

    /**
     * One message to every member of a group.
     */
    public static void sendGroupMessage(Contact group, Vector members, String text, int msgType, String ctx, int flags) {
        message(addresses(members), text, msgType, ctx, flags);
    }

    private static void message(String to, String text, int msgType, String ctx, int flags) {
        if (ctx == null) {
            send(10, to + SEP + text + SEP + msgType + SEP + flags, null);
        } else {
            send(34, to + SEP + ctx + SEP + text + SEP + msgType + SEP + flags, null);
        }
    }

    public static void sendTimed(int ms, String nickname) {
        send(31, ms + SEP + nickname, null);
    }

    public static void addContact(Contact c, String inviteText) {
        send(11, c.address + SEP + c.label + SEP + c.displayName + SEP + c.type + SEP + inviteText, null);
    }

    public static void acceptContact(Contact c) {
        send(14, c.address + SEP + c.label + SEP + c.displayName, null);
    }

    public static void updateContact(Contact c) {
        send(12, c.address + SEP + c.label + SEP + c.displayName, null);
    }

    public static void removeContact(Contact c) {
        send(13, c.address, null);
    }

    public static void blockContact(Contact c) {
        send(15, c.address, null);
    }

    /**
     * The whole contact list again; offline, it comes with the next login.
     */
    public static void refreshContacts() {
        if (MXit.loggedIn) {
            send(3, "", null);
        } else {
            connect();
        }
    }

    /**
     * A new room with the members (isNew), or more members for the room at the address.
     */
    public static void updateGroups(boolean isNew, String nameOrAddress, Vector members) {
        send(isNew ? 18 : 19, nameOrAddress + SEP + addresses(members), null);
    }

    /**
     * Renames a group: its members move to the new name.
     */
    public static void renameGroup(Contact group, String name, Vector members) {
        for (int i = 0; i < members.size(); i++) {
            send(12, ((Contact) members.elementAt(i)).address + SEP + "" + SEP + name, null);
        }
    }

    /**
     * Drops a group: its members are removed (remove) or leave it.
     */
    public static void leaveGroup(Contact group, boolean remove, Vector members) {
        for (int i = 0; i < members.size(); i++) {
            Contact c = (Contact) members.elementAt(i);
            if (remove) {
                removeContact(c);
            } else {
                send(12, c.address + SEP + "" + SEP + "", null);
            }
        }
    }

    public static void addNetwork(String login, String password, String host, int networkCode, int network) {
        send(22, networkCode + SEP + login + SEP + password, null);
    }

    public static void removeNetwork(String login, int networkCode, int network) {
        send(23, networkCode + SEP + login, null);
    }

    /**
     * The own profile: count changed fields as name, typecode, value triplets, with the password.
     */
    public static void sendProfileUpdate(int count, String triplets) {
        send(17, MXit.getPassword() + SEP + count + SEP + triplets, null);
    }

    /**
     * Saves the own account's nickname (MXit.account), or asks for another contact's profile.
     */
    public static void sendProfile(Contact c) {
        if (c == MXit.account) {
            send(17, "" + SEP + 1 + SEP + "displayname" + SEP + 10 + SEP + c.displayName, null);
        } else {
            send(16, c.address, null);
        }
    }

    /**
     * Sends a file to the contact, or to every member of a group; with saveToGallery the gallery
     * keeps a copy.
     */
    public static void sendFile(FileData file, Contact to) {
        Vector recipients = new Vector();
        recipients.addElement(to);
        if (file.saveToGallery) {
            recipients.addElement(Contact.findByType(8192));
        }
        send(27, addresses(recipients) + SEP + file.fileName + SEP + file.data.length + SEP + file.kind() + SEP
                + (file.description == null ? "" : file.description) + SEP + file.flags, file);
    }

    /**
     * A file the user chose: a file offered by the server is accepted and fetched from offset;
     * a picture at hand (the avatar command of the profile screen's camera and of the avatar
     * browser) goes to the own address, where it becomes the avatar, and is the own avatar here.
     */
    public static void processFile(FileData file, long offset) {
        if (file.data == null) {
            files.put(new Long(file.id), file);
            send(28, file.id + SEP + offset, null);
            requestFile(file.id, (int) offset, 0, null, null);
        } else {
            sendFile(file, MXit.account);
            Image picture = MXit.createImage(file.data);
            MXit.profile.avatars[0] = FrameSlot.sampleImage(picture, ListScreen.avatarSize, ListScreen.avatarSize);
            MXit.profile.avatars[1] = FrameSlot.sampleImage(picture, 96, 96);
        }
    }

    /**
     * Fetches length bytes (0: all) of a server file from offset. The file comes as a type-84
     * MenuCommand whose data is the FileData to the listener, or as the avatar of target when it is
     * a Contact, or else as the screen of a received file.
     */
    public static void requestFile(long fileId, int offset, int length, Object target, ImageListener listener) {
        send(29, fileId + SEP + offset + SEP + length, listener != null ? listener : target);
    }

    /**
     * Status 7 cancels or rejects a file.
     */
    public static void sendFileStatus(long fileId, int status, String text) {
        send(30, fileId + SEP + status + SEP + text, null);
    }
}
