/*
 * StubServer: stand-ins for the two servers the program talks to, which cannot be had here.
 *
 *  1. The registration web service, a sign-in service (HTTP): a plain stand-in. It answers
 *     type=getchl, getset and getpid with the ';'-separated fields the program reads, from the
 *     country, region and city file data/geo.txt; it draws a captcha and checks the answer; type=emo
 *     returns an emoticon built from a picture (a blank placeholder unless data/emo/NAME.png
 *     exists); /img/NAME serves the pictures of ::op=img links from data/img/.
 *  2. The chat server (TCP socket): a small working replacement. Accounts come from registration
 *     (getpid); it does login, contact lists with groups, invites (add, accept, block, remove),
 *     presence and mood, messages relayed and kept for offline users, rooms with .list, files
 *     (offer, store, download in chunks, status), profiles and avatars, and three service
 *     contacts: Help (.help), Gallery (stores files) and Forms (sends a form, answers the values).
 *
 * JDK only, Java 8 source level (stubs/ is compiled with the project at release 8), one file.
 * It listens on 127.0.0.1 only. State is kept in memory only.
 *
 * Start (from the project folder):  java stubs/StubServer.java <httpPort> <chatPort> [dataDir]
 *   dataDir defaults to stubs/data. The MIDlet's property r must be http://127.0.0.1:<httpPort>/reg
 * In a test:  StubServer s = StubServer.start(0, 0, "stubs/data");   (0 = any free port)
 *             s.httpPort(), s.chatPort(), s.lastCaptcha(), s.requests(), s.drop(user)
 *
 * ================================ REGISTRATION (HTTP GET, text/plain UTF-8) ================================
 * <r> = http://127.0.0.1:<httpPort>/reg . Booleans are "true"/"false". Every field is always sent.
 * getchl  ?type=getchl&getimg=B&getco=B&getla=B&getre=B[&m=MOBILE&cc=CC][&reg=REGION]&getci=B
 *   0;<r>;SID;CAPTCHA;COUNTRIES;LANGUAGES;COUNTRY;CC;REGIONS;DIAL;REGION;REGIONCODE;LANG;CITIES;CITY
 *   [0] 0  [1] base URL for getpid  [2],[3] new captcha session id and picture (only if getimg, else "")
 *   [4] "CC|Name,..." (if getco)  [5] languages "code|Name,..." (if getla)  [6] country name  [7] its code
 *   [8] region names "A|B" (if getre)  [9] dial code  [10] region (reg if it names one, else the first)
 *   [11] region code  [12] language code of the country  [13] cities of the region "A|B" (if getci)
 *   [14] first city (if getci). Country = cc if known, else the first in geo.txt. No regions: "".
 *   CAPTCHA = a PNG in plain base64 (RFC 4648 standard alphabet, no line breaks): 5 digits.
 * getpid  ?type=getpid&ver&loc&cat&p&cc=CC&reg=REGION&lo=MOBILE&chr=ANSWER&ci=CITY&pa=0|1&sid=SID&cid&cm
 *   unknown sid:            2;NEWSID;CAPTCHA
 *   wrong answer:           1;CAPTCHA           (new picture, same sid)
 *   pa=0, mobile known:     6;NEWSID;CAPTCHA    (already registered)
 *   pa=1, mobile unknown:   7;NEWSID;CAPTCHA    (not registered)
 *   otherwise (pa=0 creates the account, password unset until the first login):
 *   0;USERID;LOGINNAME;SERVERURL;DIAL;REGIONCODE;LANG;DISPLAYNAME;socket://127.0.0.1:<chatPort>;;MOBILE;HTTPURL;;false
 *   LOGINNAME = the mobile number (it is also the chat address); DISPLAYNAME = mobile until a full name is given.
 * getset  ?type=getset&ver&loc&cat=X&m=MOBILE&cid&cm  -> the same 0;... record, or 7;NEWSID;CAPTCHA
 * emo     ?type=emo&mlh=H&sc=NAME   (NAME listed in data/emoticons.txt as name|columns|rows|delayMs)
 *   binary: 4-byte header 7F 08 00 01 (byte 0 = 0x7F marks a typed blob, byte 1 = type 8 emoticon),
 *   then 111 { 12 NAME, 129 ".{NAME}", 130 PNG, 131 columns, 132 rows, 133 delayMs } in ByteReader TLV
 *   (tag byte; length <0x80, or 0x80|n and n big-endian bytes; ints minimal big-endian two's complement).
 *   The PNG is data/emo/NAME.png, or a blank (columns*H)x(rows*H) placeholder. Unknown NAME: 404.
 * /img/FILE  the file data/img/FILE (query ignored), or 404. In ::op=img|src=... links sent by the server the
 *   ':' of the URL is written %3A (FormElement %-decodes src), so the markup's closing ':' stays unambiguous.
 *
 * ================================ CHAT SESSION (TCP, one connection per client) ================================
 * Frame, big-endian (DataOutputStream):
 *   int32 len (bytes after this field) | int16 type | int32 seq | int16 status | int16 argc |
 *   argc x (int32 n, n bytes UTF-8) | int32 blobLen (-1 = none) | blob
 * Client -> server: status 0, seq counts up from 1, args[0] = "ms=" + fields joined by U+0001.
 * Reply: same type and seq. status 0 = ok (args as listed); else args[0] = error text and status is
 *   1 unknown login name, 2 wrong password, 3 not logged in, 4 unknown address/file/room or no invite,
 *   5 bad request (missing field, no file data), 8 not available here.
 * Push (seq 0): one record per arg, fields joined by U+0001. status 1 on a CONTACT push = full list.
 *
 * code  client -> server fields                      ok reply args[0]
 *  1 LOGIN        loginName, password, loginType, version, locale[, fullname, gender, birthYear (loginType 5)]
 *                                                    loginName, userId, displayName, serverMode(1)
 *                 First login sets the password. Then: CONTACT full list, pending INVITEs, stored messages,
 *                 file offers and notices, and PRESENCE to contacts (presence 1). A second login kicks the first (BYE).
 *  2 LOGOUT       -                                  - (then the server closes the connection)
 *  3 GET_CONTACTS -                                  - (then a CONTACT full-list push)
 *  5 PRESENCE     presence, mood, statusText         -   presence 0 = offline/invisible, else 1/2/4 (shown as relation)
 *  6 PING         -                                  -
 * 10 MSG          to, text, msgType, flags           msgId
 * 34 MSG_CTX      to, ctx, text, msgType, flags      msgId   (text is always the third field from the end)
 *                 to may list several addresses joined by ','. Kept for offline users (an empty type-2 text is
 *                 only passed to online users). Dropped silently when the recipient blocked the sender.
 * 11 ADD          address, alias, group, contactType, inviteText   -  (then a CONTACT push of the new entry)
 * 12 UPDATE       address, alias, group              -   ("" alias keeps the old one)
 * 13 REMOVE       address                            -   (a room: leave it; a pending invite: decline it)
 * 14 ACCEPT       address, alias, group              -
 * 15 BLOCK        address                            -   (drops the invite and the entry, blocks messages/invites;
 *                                                        ADD or ACCEPT lifts it; a room: leave it)
 * 16 PROFILE_GET  address                            address, count, then count triplets name, typecode, value:
 *                 fullname 10, gender 2, birthdate 18 (YYYY), email 10, firstname 10, lastname 10, title 10,
 *                 hidenumber 2, mobile 10 ("" if hidenumber=1), region 10, city 10, language 10, joindate 18 (YYYY-MM-DD),
 *                 avatar 10 (fileId or ""), displayname 10
 * 17 PROFILE_SET  password ("" = unchanged), count, triplets name, typecode, value ...   count stored
 * 18 ROOM_CREATE  name, member...                    room address (members may also be ','-joined)
 * 19 ROOM_INVITE  room, member...                    -
 * 20 ROOM_LEAVE   room                               -
 * 21 ROOM_RENAME  room, newName                      -
 * 22 NET_ADD     networkCode, login, password       -   (then a CONTACT push of the network's gateway contact)
 * 23 NET_REMOVE  networkCode, login                 -   (the gateway contact goes; no push)
 * 27 FILE_SEND    to[,to...], fileName, size, fileType, description, flags; blob = the bytes   fileId
 *                 to = own address: the file becomes the avatar; "gallery": stored there; a room: offered to members.
 * 28 FILE_ACCEPT  fileId, offset                     fileId, size, fileName   (sender gets FILE_STATUS 1)
 * 29 FILE_GET     fileId, offset, length (0 = to the end)   fileId, offset, total, fileName; blob = the slice
 *                 (at most 16384 bytes a reply, so a longer file comes in parts: the client asks on from offset+n)
 *                 (any logged-in user may fetch by id; a recipient's last chunk sends the sender FILE_STATUS 2)
 * 30 FILE_STATUS  fileId, status, text               -   sender + 7: file deleted, recipients told;
 *                                                        recipient: relayed to the sender (7 = rejected)
 * 31 TIMED        timeoutMs, nickname                -   (acknowledged only)
 *
 * code  server -> client push fields (seq 0)
 *  3 CONTACT      address, alias, group, type, relation, mood, statusText, avatarFileId, options
 *                 status 1: the whole list (one record per arg); status 0: one entry added or changed.
 *                 type: 0 user, 14 room, 13 Help (address "help"), 12 Gallery ("gallery"), 0 Forms ("forms"), 19-23 gateways.
 *                 The client finds Help and Gallery by type: Contact.filterByType maps type 13 to bit 4096 and
 *                 type 12 to bit 8192 (findByFlag/findByType(8192)); no options bit is involved.
 *                 relation: for a user, the contact's presence (1/2/4) when both accepted and it is online, else 0;
 *                 1 for rooms, services and gateways. mood/statusText/avatar only once both accepted. options always 0:
 *                 no contact needs a password here (the client keeps the password form's bits 21/22 and token itself).
 *                 group: the group name the client gave ("" = none); the client makes the folder contacts.
 *  4 PRESENCE     address, relation, mood, statusText
 *  9 MSG_IN       from, timeMs, msgId, msgType, flags, text
 *                 From a room: from = room address, text = "<sender name>: <text>" (notices without a prefix).
 *                 Forms and commands come with msgType 2: a form is several lines with an op=form line;
 *                 a command is one line op=cmd|... (FormElement grammar).
 * 24 INVITE       address, alias, type, inviteText   type 0: a user asks to be a contact (ACCEPT or BLOCK);
 *                                                    type 14: you were added to a room (information only)
 * 25 FILE_OFFER   fileId, from, fileName, size, fileType, description, flags   (size = bytes stored; from = room
 *                 address in a room, "gallery" for .get; fileType, description, flags as the sender gave them)
 * 26 BYE          reason                             (the server closes the connection)
 * 30 FILE_STATUS  fileId, address, status, text      1 accepted, 2 received, 7 rejected/cancelled
 *
 * Services (always on a new account's list; ADD brings a removed one back; no files to Help/Forms):
 *  help    .help and the chat-opened notice answer the list of commands below; anything else a pointer to .help.
 *  gallery FILE_SEND to it stores the file; .list lists the stored files (pictures also as ::op=img|sid=ID),
 *          .get ID offers a stored file back (FILE_OFFER from "gallery"); the chat-opened notice how to use it.
 *  forms   any text: the form (text name, choice colour, gauge rating, date day, password text pin whose
 *          value travels as ctx); the msgType-6 reply "nm=survey|res=<button>\nnm=<name>|res=<value>..." is
 *          answered from its values. .cmd sends a contact-picker command (selc); its msgType-7 reply
 *          "type=selc|nm=pick|res=<address,label>|err=N" is answered. .img sends ::op=img links to the
 *          pictures in data/img/ and the .{name} codes of data/emoticons.txt.
 * Gateways: NET_ADD's network code 2, 4, 5, 3, 18 (MSN, ICQ, AIM, Yahoo!, Google Talk) gives the gateway contact
 *  "msn_gateway@gw" (icq, aim, yahoo, gtalk) of type 19, 20, 21, 22, 23, relation 1; a plain gateway that answers
 *  the msgType-2 "5" with "Accepted." and "4" with "Declined." (it has no contacts of its own).
 * Rooms: address "roomN", type 14. Members are added at once (INVITE type 14 tells them), a message fans out
 *  to the other members, .list (any msgType) answers the members with their presence. Empty rooms vanish.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;

public final class StubServer {

    // client -> server
    static final int LOGIN = 1, LOGOUT = 2, GET_CONTACTS = 3, PRESENCE = 5, PING = 6, MSG = 10, MSG_CTX = 34,
            ADD = 11, UPDATE = 12, REMOVE = 13, ACCEPT = 14, BLOCK = 15, PROFILE_GET = 16, PROFILE_SET = 17,
            ROOM_CREATE = 18, ROOM_INVITE = 19, ROOM_LEAVE = 20, ROOM_RENAME = 21, NET_ADD = 22, NET_REMOVE = 23,
            FILE_SEND = 27, FILE_ACCEPT = 28, FILE_GET = 29, FILE_STATUS = 30, TIMED = 31;
    // server -> client pushes
    static final int P_CONTACT = 3, P_PRESENCE = 4, P_MSG = 9, P_INVITE = 24, P_FILE_OFFER = 25, P_BYE = 26,
            P_FILE_STATUS = 30;
    // reply status
    static final int E_LOGIN = 1, E_PASSWORD = 2, E_NOT_LOGGED_IN = 3, E_UNKNOWN = 4, E_BAD = 5, E_UNAVAILABLE = 8;

    static final String SEP = "\u0001";
    static final int CHUNK = 16384; // the most bytes of a file one FILE_GET reply carries
    static final String HELP = "help", GALLERY = "gallery", FORMS = "forms";
    static final byte[] EMO_HEADER = {0x7F, 8, 0, 1};

    /** Service contacts: address -> {contact type, alias}. */
    static final Map<String, String[]> SERVICES = new LinkedHashMap<String, String[]>();
    static {
        SERVICES.put(HELP, new String[] {"13", "Help"});
        SERVICES.put(GALLERY, new String[] {"12", "Gallery"});
        SERVICES.put(FORMS, new String[] {"0", "Forms"});
    }

    /** Gateways: the program's network code -> {contact type, address prefix, alias}. */
    static final Map<String, String[]> GATEWAYS = new HashMap<String, String[]>();
    static {
        GATEWAYS.put("2", new String[] {"19", "msn", "MSN"});
        GATEWAYS.put("4", new String[] {"20", "icq", "ICQ"});
        GATEWAYS.put("5", new String[] {"21", "aim", "AIM"});
        GATEWAYS.put("3", new String[] {"22", "yahoo", "Yahoo!"});
        GATEWAYS.put("18", new String[] {"23", "gtalk", "Google Talk"});
    }

    /** The dot-commands the services understand: command, contact, what it does (the .help answer). */
    static final String[][] COMMANDS = {
        {".help", "Help", "this list"},
        {".list", "a room", "who is in it"},
        {".list", "Gallery", "the files stored there"},
        {".get <id>", "Gallery", "sends a stored file back"},
        {".cmd", "Forms", "a contact picker"},
        {".img", "Forms", "pictures and emoticons"},
        {"anything else", "Forms", "a form to fill in"},
    };

    static final String FORM = "op=form|nm=survey|lbl=Survey|elem=Send;Cancel|help=Fill%20in%20and%20send\n"
            + "op=text|nm=name|lbl=Your%20name|max=30|constr=0\n"
            + "op=choice|nm=colour|lbl=Colour|elem=Red;Green;Blue|init=Red|res=red;green;blue\n"
            + "op=gauge|nm=rating|lbl=Rating|max=10|init=5\n"
            + "op=date|nm=day|lbl=A%20day|mode=1\n"
            + "op=text|nm=pin|lbl=PIN|max=8|constr=16|pw=1";
    static final String PICK = "op=cmd|type=selc|nm=pick|hdng=Pick%20a%20contact|msg=Whom%20do%20you%20pick%3F|ct=0|filt=4";

    /** 5x7 digits for the captcha, one row of 5 bits per entry (0x10 = left). */
    static final int[][] DIGITS = {
        {0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E}, {0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E},
        {0x0E, 0x11, 0x01, 0x02, 0x04, 0x08, 0x1F}, {0x1F, 0x02, 0x04, 0x02, 0x01, 0x11, 0x0E},
        {0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02}, {0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E},
        {0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E}, {0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08},
        {0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E}, {0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C},
    };

    // ---------------------------------------------------------------- state

    static final class User {
        String name, userId, mobile, password, displayName, cc = "", regionCode = "", region = "", city = "", lang = "";
        final long joined = System.currentTimeMillis();
        int presence, mood;
        String statusText = "";
        long avatar;
        final Map<String, String[]> profile = new LinkedHashMap<String, String[]>(); // name -> {typecode, value}
        final Map<String, Entry> roster = new LinkedHashMap<String, Entry>();
        final Map<String, String> invites = new LinkedHashMap<String, String>();     // from -> invite text
        final Set<String> blocked = new HashSet<String>();
        final List<Frame> offline = new ArrayList<Frame>();
        final List<Long> gallery = new ArrayList<Long>();
        Conn conn;
    }

    static final class Entry {
        final String addr;
        final int type;
        String alias, group;
        boolean mutual;

        Entry(String addr, int type, String alias, String group) {
            this.addr = addr; this.type = type; this.alias = alias; this.group = group;
        }
    }

    static final class Room {
        final String addr;
        String name;
        final Set<String> members = new LinkedHashSet<String>();

        Room(String addr, String name) { this.addr = addr; this.name = name; }
    }

    static final class StoredFile {
        long id;
        String from, name, fileType, description, flags;
        byte[] data;
        final Set<String> to = new HashSet<String>();
    }

    static final class Err extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Err(int status, String text) { super(text); this.status = status; }
    }

    private final File dataDir;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<Long, StoredFile> files = new HashMap<Long, StoredFile>();
    private final Map<String, String> captchas = new HashMap<String, String>(); // sid -> answer
    private final List<String[]> countries = new ArrayList<String[]>();  // code, name, dial, lang
    private final List<String[]> regions = new ArrayList<String[]>();    // cc, code, name
    private final List<String[]> cities = new ArrayList<String[]>();     // cc, region code, name
    private final List<String[]> languages = new ArrayList<String[]>();  // code, name
    private final Map<String, int[]> emoticons = new LinkedHashMap<String, int[]>(); // name -> cols, rows, delay
    private long userSeq, roomSeq, fileSeq, msgSeq;
    private String lastCaptcha;
    private final List<String> requests = new ArrayList<String>(); // queries of /reg, in order
    private HttpServer http;
    private ServerSocket chat;

    private StubServer(String dataDir) {
        this.dataDir = new File(dataDir);
    }

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/StubServer.java <httpPort> <chatPort> [dataDir]");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "stubs/data");
        System.out.println("StubServer: registration r=http://127.0.0.1:" + s.httpPort() + "/reg, chat socket://127.0.0.1:" + s.chatPort());
        Thread.currentThread().join();
    }

    /** Starts both servers on 127.0.0.1 (port 0 = any free port) and returns at once; they run until the JVM ends. */
    public static StubServer start(int httpPort, int chatPort, String dataDir) throws IOException {
        final StubServer s = new StubServer(dataDir);
        s.load();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        s.chat = new ServerSocket(chatPort, 50, local);
        s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
        s.http.createContext("/reg", ex -> s.serve(ex, false));
        s.http.createContext("/img/", ex -> s.serve(ex, true));
        s.http.start();
        daemon(s::acceptLoop, "stub-chat-accept").start();
        return s;
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int chatPort() { return chat.getLocalPort(); }

    /** The answer of the captcha drawn last (a test cannot read the picture). */
    public synchronized String lastCaptcha() { return lastCaptcha; }

    /** The query strings of the registration requests received so far, in order (for tests). */
    public synchronized List<String> requests() { return new ArrayList<String>(requests); }

    /** Serves the emoticon NAME from now on, one blank frame (for tests). */
    public synchronized void addEmoticon(String name) {
        emoticons.put(name, new int[] {1, 1, 0});
    }

    /** Closes the user's chat connection as a lost network does (for tests); the user may log in again. */
    public synchronized void drop(String name) {
        User u = users.get(lower(name));
        if (u != null && u.conn != null) { u.conn.kill(); }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void load() throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "geo.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|", -1);
            if (line.trim().isEmpty() || line.startsWith("#")) { continue; }
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "C": countries.add(rest); break;
                case "R": regions.add(rest); break;
                case "L": cities.add(rest); break;
                case "N": languages.add(rest); break;
                default: break;
            }
        }
        File emo = new File(dataDir, "emoticons.txt");
        if (emo.isFile()) {
            for (String line : Files.readAllLines(emo.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\|");
                if (f.length == 4 && !line.startsWith("#")) {
                    emoticons.put(f[0], new int[] {num(f[1], 1), num(f[2], 1), num(f[3], 0)});
                }
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex, boolean image) throws IOException {
        byte[] body = null;
        String type = "text/plain; charset=UTF-8";
        try {
            if (image) {
                File f = new File(new File(dataDir, "img"), new File(ex.getRequestURI().getPath()).getName());
                if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                    type = f.getName().endsWith(".png") ? "image/png" : f.getName().endsWith(".gif") ? "image/gif" : "image/jpeg";
                }
            } else {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                synchronized (this) { requests.add(ex.getRequestURI().getRawQuery()); }
                String t = q.containsKey("type") ? q.get("type") : "";
                if (t.equals("emo")) {
                    body = emoticon(q);
                    type = "application/octet-stream";
                } else {
                    String text = t.equals("getchl") ? getchl(q) : t.equals("getpid") ? getpid(q) : t.equals("getset") ? getset(q) : null;
                    body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (RuntimeException e) {
            body = null;
        }
        ex.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
        } else {
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        }
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
                try {
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (Exception e) { // keep the raw value
                }
                q.put(k, v);
            }
        }
        return q;
    }

    private String regUrl() { return "http://127.0.0.1:" + httpPort() + "/reg"; }

    private String[] country(String cc) {
        for (String[] c : countries) {
            if (c[0].equalsIgnoreCase(cc)) { return c; }
        }
        return countries.get(0);
    }

    private List<String[]> regionsOf(String cc) {
        List<String[]> out = new ArrayList<String[]>();
        for (String[] r : regions) {
            if (r[0].equals(cc)) { out.add(r); }
        }
        return out;
    }

    private String[] region(String cc, String name) {
        List<String[]> regs = regionsOf(cc);
        for (String[] r : regs) {
            if (r[2].equalsIgnoreCase(name)) { return r; }
        }
        return regs.isEmpty() ? null : regs.get(0);
    }

    private List<String> citiesOf(String cc, String[] region) {
        List<String> out = new ArrayList<String>();
        for (String[] c : cities) {
            if (region != null && c[0].equals(cc) && c[1].equals(region[1])) { out.add(c[2]); }
        }
        return out;
    }

    private static String codeList(List<String[]> rows) {
        StringBuilder s = new StringBuilder();
        for (String[] r : rows) { s.append(s.length() == 0 ? "" : ",").append(r[0]).append('|').append(r[1]); }
        return s.toString();
    }

    private synchronized String getchl(Map<String, String> q) {
        String[] c = country(q.get("cc"));
        String[] r = region(c[0], q.get("reg"));
        List<String> cs = citiesOf(c[0], r);
        StringBuilder regs = new StringBuilder();
        for (String[] x : regionsOf(c[0])) { regs.append(regs.length() == 0 ? "" : "|").append(x[2]); }
        boolean ci = is(q, "getci");
        String sid = "", pic = "";
        if (is(q, "getimg")) {
            sid = newSid();
            pic = captcha(sid);
        }
        return join(";", "0", regUrl(), sid, pic, is(q, "getco") ? codeList(countries) : "",
                is(q, "getla") ? codeList(languages) : "", c[1], c[0], is(q, "getre") ? regs.toString() : "",
                c[2], r == null ? "" : r[2], r == null ? "" : r[1], c[3],
                ci ? String.join("|", cs) : "", ci && !cs.isEmpty() ? cs.get(0) : "");
    }

    private synchronized String getpid(Map<String, String> q) {
        String sid = q.get("sid"), mobile = nz(q.get("lo")).trim().toLowerCase();
        String answer = sid == null ? null : captchas.get(sid);
        if (answer == null) {
            String s = newSid();
            return join(";", "2", s, captcha(s));
        }
        if (!answer.equals(nz(q.get("chr")).trim())) { return join(";", "1", captcha(sid)); }
        captchas.remove(sid);
        User u = users.get(mobile);
        boolean register = "0".equals(q.get("pa"));
        if (register == (u != null)) {
            String s = newSid();
            return join(";", register ? "6" : "7", s, captcha(s));
        }
        if (register) {
            u = new User();
            u.name = u.mobile = u.displayName = mobile;
            u.userId = "u" + (++userSeq);
            u.cc = country(q.get("cc"))[0];
            String[] r = region(u.cc, q.get("reg"));
            u.region = r == null ? "" : r[2];
            u.regionCode = r == null ? "" : r[1];
            u.city = nz(q.get("ci"));
            u.lang = country(u.cc)[3];
            for (Map.Entry<String, String[]> s : SERVICES.entrySet()) {
                u.roster.put(s.getKey(), new Entry(s.getKey(), num(s.getValue()[0], 0), s.getValue()[1], ""));
            }
            users.put(u.name, u);
        }
        return record(u);
    }

    private synchronized String getset(Map<String, String> q) {
        User u = users.get(nz(q.get("m")).trim().toLowerCase());
        if (u == null) {
            String s = newSid();
            return join(";", "7", s, captcha(s));
        }
        return record(u);
    }

    private String record(User u) {
        String base = "http://127.0.0.1:" + httpPort() + "/";
        return join(";", "0", u.userId, u.name, base, country(u.cc)[2], u.regionCode, u.lang, u.displayName,
                "socket://127.0.0.1:" + chatPort(), "", u.mobile, base, "", "false");
    }

    private String newSid() { return Long.toString(random.nextLong() & Long.MAX_VALUE, 36); }

    /** Draws a new 5-digit captcha for sid and returns the PNG in base64. */
    private String captcha(String sid) {
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 5; i++) { answer.append((char) ('0' + random.nextInt(10))); }
        captchas.put(sid, answer.toString());
        lastCaptcha = answer.toString();
        int scale = 3, w = 5 * 6 * scale + 12, h = 7 * scale + 16;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(170, 170, 200));
        for (int i = 0; i < 6; i++) {
            g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
        }
        for (int d = 0; d < 5; d++) {
            int[] glyph = DIGITS[answer.charAt(d) - '0'];
            int x0 = 6 + d * 6 * scale + random.nextInt(3), y0 = 5 + random.nextInt(6);
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), random.nextInt(120)));
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 5; x++) {
                    if ((glyph[y] & (0x10 >> x)) != 0) { g.fillRect(x0 + x * scale, y0 + y * scale, scale, scale); }
                }
            }
        }
        g.dispose();
        return Base64.getEncoder().encodeToString(png(img));
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            return o.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] emoticon(Map<String, String> q) {
        String name = q.get("sc");
        int[] e;
        synchronized (this) { e = name == null ? null : emoticons.get(name); }
        if (e == null) { return null; }
        int h = Math.max(8, Math.min(64, num(q.get("mlh"), 16)));
        byte[] pic;
        try {
            File f = new File(new File(dataDir, "emo"), name + ".png");
            if (f.isFile()) {
                pic = Files.readAllBytes(f.toPath());
            } else {
                BufferedImage img = new BufferedImage(e[0] * h, e[1] * h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(224, 224, 224));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                pic = png(img);
            }
        } catch (IOException x) {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        tlv(frame, 12, name.getBytes(StandardCharsets.UTF_8));
        tlv(frame, 129, (".{" + name + "}").getBytes(StandardCharsets.UTF_8));
        tlv(frame, 130, pic);
        tlv(frame, 131, BigInteger.valueOf(e[0]).toByteArray());
        tlv(frame, 132, BigInteger.valueOf(e[1]).toByteArray());
        tlv(frame, 133, BigInteger.valueOf(e[2]).toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(EMO_HEADER, 0, EMO_HEADER.length);
        tlv(out, 111, frame.toByteArray());
        return out.toByteArray();
    }

    /** One ByteReader element: tag, length (short or 0x80|n long form), value. */
    static void tlv(ByteArrayOutputStream o, int tag, byte[] value) {
        o.write(tag);
        int n = value.length;
        if (n < 0x80) {
            o.write(n);
        } else {
            int k = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            o.write(0x80 | k);
            for (int i = k - 1; i >= 0; i--) { o.write(n >>> (8 * i)); }
        }
        o.write(value, 0, n);
    }

    // ---------------------------------------------------------------- chat: frames and connections

    static final class Frame {
        final int type, seq, status;
        final List<String> args = new ArrayList<String>();
        byte[] blob;

        Frame(int type, int seq, int status) { this.type = type; this.seq = seq; this.status = status; }

        Frame arg(String s) { args.add(s); return this; }

        /** The fields of args[0] after "ms=". */
        String[] fields() {
            String s = args.isEmpty() ? "" : args.get(0);
            s = s.startsWith("ms=") ? s.substring(3) : s;
            return s.isEmpty() ? new String[0] : s.split(SEP, -1);
        }

        byte[] encode() {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(type);
                d.writeInt(seq);
                d.writeShort(status);
                d.writeShort(args.size());
                for (String a : args) {
                    byte[] x = a.getBytes(StandardCharsets.UTF_8);
                    d.writeInt(x.length);
                    d.write(x);
                }
                d.writeInt(blob == null ? -1 : blob.length);
                if (blob != null) { d.write(blob); }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                new DataOutputStream(all).writeInt(b.size());
                b.writeTo(all);
                return all.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Frame read(DataInputStream in) throws IOException {
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
            Frame f = new Frame(d.readShort(), d.readInt(), d.readShort());
            for (int i = d.readShort(); i > 0; i--) {
                byte[] a = new byte[d.readInt()];
                d.readFully(a);
                f.args.add(new String(a, StandardCharsets.UTF_8));
            }
            int n = d.readInt();
            if (n >= 0) {
                f.blob = new byte[n];
                d.readFully(f.blob);
            }
            return f;
        }
    }

    final class Conn {
        final Socket socket;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
        User user;

        Conn(Socket socket) { this.socket = socket; }

        void send(Frame f) { out.add(f.encode()); }

        /** Sends what is queued, then closes. */
        void finish() { out.add(new byte[0]); }

        void kill() { try { socket.close(); } catch (IOException e) { } }

        void writeLoop() {
            try {
                OutputStream o = socket.getOutputStream();
                for (byte[] b = out.take(); b.length > 0; b = out.take()) {
                    o.write(b);
                    if (out.isEmpty()) { o.flush(); }
                }
            } catch (Exception e) { // the socket is gone
            }
            kill();
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) { handle(this, Frame.read(in)); }
            } catch (IOException e) {
                // closed
            } finally {
                kill();
                finish();
                dropped(this);
            }
        }
    }

    private void acceptLoop() {
        while (!chat.isClosed()) {
            try {
                final Conn c = new Conn(chat.accept());
                daemon(c::writeLoop, "stub-chat-out").start();
                daemon(c::readLoop, "stub-chat-in").start();
            } catch (IOException e) {
            }
        }
    }

    private synchronized void dropped(Conn c) {
        User u = c.user;
        if (u != null && u.conn == c) {
            u.conn = null;
            presence(u);
        }
    }

    // ---------------------------------------------------------------- chat: commands

    synchronized void handle(Conn c, Frame f) {
        try {
            String[] a = f.fields();
            if (f.type != LOGIN && c.user == null) { throw new Err(E_NOT_LOGGED_IN, "not logged in"); }
            User u = c.user;
            switch (f.type) {
                case LOGIN: login(c, f, a); break;
                case LOGOUT:
                    c.send(ok(f));
                    c.user = null;
                    u.conn = null;
                    presence(u);
                    c.finish();
                    break;
                case GET_CONTACTS:
                    c.send(ok(f));
                    c.send(contactList(u));
                    break;
                case PRESENCE:
                    u.presence = num(get(a, 0), 1);
                    u.mood = num(opt(a, 1), 0);
                    u.statusText = opt(a, 2);
                    c.send(ok(f));
                    presence(u);
                    break;
                case PING:
                case TIMED:
                    c.send(ok(f));
                    break;
                case MSG:
                case MSG_CTX: message(c, f, a); break;
                case ADD: add(c, f, a); break;
                case UPDATE: {
                    Entry e = entry(u, get(a, 0));
                    e.alias = opt(a, 1).isEmpty() ? e.alias : a[1];
                    e.group = opt(a, 2);
                    c.send(ok(f));
                    c.send(contactPush(u, e));
                    break;
                }
                case REMOVE: remove(c, f, lower(get(a, 0))); break;
                case ACCEPT: accept(c, f, a); break;
                case BLOCK: {
                    String addr = lower(get(a, 0));
                    Room r = rooms.get(addr);
                    if (r != null && r.members.contains(u.name)) { leave(u, r); }
                    u.invites.remove(addr);
                    u.blocked.add(addr);
                    Entry e = u.roster.remove(addr);
                    c.send(ok(f));
                    if (e != null) { unfriend(u, addr); }
                    break;
                }
                case PROFILE_GET: {
                    User o = users.get(lower(get(a, 0)));
                    if (o == null) { throw new Err(E_UNKNOWN, "no profile for " + a[0]); }
                    c.send(ok(f, profile(o)));
                    break;
                }
                case PROFILE_SET: {
                    if (!opt(a, 0).isEmpty()) { u.password = a[0]; }
                    int n = 0;
                    for (int i = 2; i + 2 < a.length; i += 3, n++) { setProfile(u, a[i], a[i + 1], a[i + 2]); }
                    c.send(ok(f, Integer.toString(n)));
                    break;
                }
                case ROOM_CREATE: {
                    String name = get(a, 0);
                    List<User> add = members(u, a);
                    Room r = new Room("room" + (++roomSeq), name);
                    rooms.put(r.addr, r);
                    c.send(ok(f, r.addr));
                    join(r, u, null);
                    for (User m : add) { join(r, m, u); }
                    break;
                }
                case ROOM_INVITE: {
                    Room r = myRoom(u, get(a, 0));
                    List<User> add = members(u, a);
                    c.send(ok(f));
                    for (User m : add) {
                        if (!r.members.contains(m.name)) { join(r, m, u); }
                    }
                    break;
                }
                case ROOM_LEAVE: {
                    Room r = myRoom(u, get(a, 0));
                    c.send(ok(f));
                    leave(u, r);
                    break;
                }
                case ROOM_RENAME: {
                    Room r = myRoom(u, get(a, 0));
                    r.name = get(a, 1);
                    c.send(ok(f));
                    for (String m : r.members) {
                        User mu = users.get(m);
                        Entry e = mu.roster.get(r.addr);
                        e.alias = r.name;
                        if (mu.conn != null) { mu.conn.send(contactPush(mu, e)); }
                    }
                    roomSay(r, u.displayName + " renamed the room to " + r.name, null);
                    break;
                }
                case FILE_SEND: sendFile(c, f, a); break;
                case FILE_ACCEPT: {
                    StoredFile sf = file(get(a, 0));
                    c.send(ok(f, join(SEP, Long.toString(sf.id), Integer.toString(sf.data.length), sf.name)));
                    if (!sf.from.equals(u.name)) {
                        push(users.get(sf.from), fileStatus(sf.id, u.name, 1, "accepted"), false);
                    }
                    break;
                }
                case FILE_GET: {
                    StoredFile sf = file(get(a, 0));
                    int total = sf.data.length, off = Math.max(0, Math.min(total, num(opt(a, 1), 0)));
                    int len = num(opt(a, 2), 0), end = len <= 0 ? total : (int) Math.min(total, (long) off + len);
                    end = Math.min(end, off + CHUNK); // at most CHUNK bytes a reply: a longer file comes in parts
                    Frame r = ok(f, join(SEP, Long.toString(sf.id), Integer.toString(off), Integer.toString(total), sf.name));
                    r.blob = Arrays.copyOfRange(sf.data, off, end);
                    c.send(r);
                    if (end == total && !sf.from.equals(u.name) && sf.to.remove(u.name)) {
                        push(users.get(sf.from), fileStatus(sf.id, u.name, 2, "received"), false);
                    }
                    break;
                }
                case FILE_STATUS: {
                    StoredFile sf = file(get(a, 0));
                    int status = num(get(a, 1), 0);
                    c.send(ok(f));
                    if (!sf.from.equals(u.name)) {
                        sf.to.remove(u.name);
                        push(users.get(sf.from), fileStatus(sf.id, u.name, status, opt(a, 2)), false);
                    } else if (status == 7) {
                        files.remove(sf.id);
                        u.gallery.remove(sf.id);
                        for (String m : sf.to) { push(users.get(m), fileStatus(sf.id, u.name, 7, opt(a, 2)), false); }
                        if (u.avatar == sf.id) {
                            u.avatar = 0;
                            avatarChanged(u);
                        }
                    }
                    break;
                }
                case NET_ADD:
                case NET_REMOVE: {
                    String[] g = GATEWAYS.get(get(a, 0));
                    if (g == null) { throw new Err(E_UNAVAILABLE, "no gateway for network " + a[0]); }
                    String addr = g[1] + "_gateway@gw";
                    c.send(ok(f));
                    if (f.type == NET_REMOVE) {
                        u.roster.remove(addr);
                    } else {
                        Entry e = new Entry(addr, num(g[0], 0), g[2], "");
                        u.roster.put(addr, e);
                        c.send(contactPush(u, e));
                    }
                    break;
                }
                default:
                    throw new Err(E_UNAVAILABLE, "unknown command " + f.type);
            }
        } catch (Err e) {
            c.send(new Frame(f.type, f.seq, e.status).arg(e.getMessage()));
        } catch (RuntimeException e) {
            c.send(new Frame(f.type, f.seq, E_BAD).arg("bad request: " + e));
        }
    }

    private void login(Conn c, Frame f, String[] a) throws Err {
        User u = users.get(lower(get(a, 0)));
        if (u == null) { throw new Err(E_LOGIN, "unknown login name " + a[0]); }
        String pw = get(a, 1);
        if (u.password == null) {
            u.password = pw;
        } else if (!u.password.equals(pw)) {
            throw new Err(E_PASSWORD, "wrong password");
        }
        if (num(opt(a, 2), 1) == 5 && a.length >= 8) {
            setProfile(u, "fullname", "10", a[5]);
            setProfile(u, "gender", "2", a[6]);
            setProfile(u, "birthdate", "18", a[7]);
        }
        if (c.user != null && c.user != u) {
            User old = c.user;
            old.conn = null;
            presence(old);
        }
        if (u.conn != null && u.conn != c) {
            u.conn.send(new Frame(P_BYE, 0, 0).arg("logged in elsewhere"));
            u.conn.user = null;
            u.conn.finish();
        }
        u.conn = c;
        c.user = u;
        u.presence = 1;
        c.send(ok(f, join(SEP, u.name, u.userId, u.displayName, "1")));
        c.send(contactList(u));
        for (Map.Entry<String, String> i : u.invites.entrySet()) { c.send(invite(users.get(i.getKey()), i.getValue())); }
        for (Frame o : u.offline) {
            if (o.type != P_FILE_OFFER || files.containsKey(Long.parseLong(o.args.get(0).split(SEP)[0]))) { c.send(o); }
        }
        u.offline.clear();
        presence(u);
    }

    private void message(Conn c, Frame f, String[] a) throws Err {
        User u = c.user;
        int n = a.length;
        if (n < 4) { throw new Err(E_BAD, "a message needs to, text, msgType, flags"); }
        String ctx = n >= 5 ? a[1] : null, text = a[n - 3];
        int type = num(a[n - 2], 1), flags = num(a[n - 1], 0);
        List<String> to = targets(u, a[0]);
        long id = ++msgSeq;
        c.send(ok(f, Long.toString(id)));
        for (String t : to) {
            if (SERVICES.containsKey(t)) {
                service(u, t, text, type, ctx);
                continue;
            }
            if (t.endsWith("_gateway@gw")) { // a plain gateway: "5" accepts, "4" declines
                if (text.equals("5") || text.equals("4")) { say(u, t, text.equals("5") ? "Accepted." : "Declined."); }
                continue;
            }
            Room r = rooms.get(t);
            if (r != null) {
                if (text.trim().equals(".list")) {
                    say(u, r.addr, memberList(r));
                } else if (!text.isEmpty()) {
                    for (String m : r.members) {
                        if (!m.equals(u.name)) {
                            push(users.get(m), msgIn(r.addr, type, flags, u.displayName + ": " + text, id), true);
                        }
                    }
                }
                continue;
            }
            User o = users.get(t);
            if (!o.blocked.contains(u.name)) {
                push(o, msgIn(u.name, type, flags, text, id), !(type == 2 && text.isEmpty()));
            }
        }
    }

    private void add(Conn c, Frame f, String[] a) throws Err {
        User u = c.user;
        String addr = lower(get(a, 0)), alias = opt(a, 1), group = opt(a, 2);
        if (SERVICES.containsKey(addr)) {
            String[] s = SERVICES.get(addr);
            Entry e = new Entry(addr, num(s[0], 0), alias.isEmpty() ? s[1] : alias, group);
            u.roster.put(addr, e);
            c.send(ok(f));
            c.send(contactPush(u, e));
            return;
        }
        User o = users.get(addr);
        if (o == null || o == u) { throw new Err(E_UNKNOWN, "no such user: " + addr); }
        u.blocked.remove(addr);
        Entry e = u.roster.get(addr);
        if (e == null) {
            e = new Entry(addr, 0, "", "");
            u.roster.put(addr, e);
        }
        e.alias = alias.isEmpty() ? o.displayName : alias;
        e.group = group;
        c.send(ok(f));
        Entry back = o.roster.get(u.name);
        if (u.invites.remove(addr) != null && back != null) {
            befriend(e, o, back);
        } else if (!e.mutual && !o.blocked.contains(u.name)) {
            o.invites.put(u.name, opt(a, 4));
            push(o, invite(u, opt(a, 4)), false);
        }
        c.send(contactPush(u, e));
    }

    private void accept(Conn c, Frame f, String[] a) throws Err {
        User u = c.user;
        String addr = lower(get(a, 0)), alias = opt(a, 1), group = opt(a, 2);
        Entry e = u.roster.get(addr);
        if (e != null && e.type == 14) {
            e.alias = alias.isEmpty() ? e.alias : alias;
            e.group = group;
            c.send(ok(f));
            c.send(contactPush(u, e));
            return;
        }
        User o = users.get(addr);
        Entry back = o == null ? null : o.roster.get(u.name);
        if (back == null) { throw new Err(E_UNKNOWN, "no invite from " + addr); }
        u.invites.remove(addr);
        u.blocked.remove(addr);
        if (e == null) {
            e = new Entry(addr, 0, "", "");
            u.roster.put(addr, e);
        }
        e.alias = alias.isEmpty() ? o.displayName : alias;
        e.group = group;
        c.send(ok(f));
        befriend(e, o, back);
        c.send(contactPush(u, e));
    }

    private void remove(Conn c, Frame f, String addr) throws Err {
        User u = c.user;
        Room r = rooms.get(addr);
        if (r != null && r.members.contains(u.name)) {
            c.send(ok(f));
            leave(u, r);
            return;
        }
        Entry e = u.roster.remove(addr);
        boolean invited = u.invites.remove(addr) != null;
        if (e == null && !invited) { throw new Err(E_UNKNOWN, "not on your list: " + addr); }
        c.send(ok(f));
        if (e != null && users.containsKey(addr)) { unfriend(u, addr); }
    }

    /** Both sides accepted: presence is shared from now on. */
    private void befriend(Entry mine, User other, Entry theirs) {
        mine.mutual = theirs.mutual = true;
        if (other.conn != null) { other.conn.send(contactPush(other, theirs)); }
    }

    /** u dropped addr: addr keeps u on its list, without presence. */
    private void unfriend(User u, String addr) {
        User o = users.get(addr);
        Entry back = o == null ? null : o.roster.get(u.name);
        if (back != null && back.mutual) {
            back.mutual = false;
            if (o.conn != null) { o.conn.send(contactPush(o, back)); }
        }
    }

    private void sendFile(Conn c, Frame f, String[] a) throws Err {
        User u = c.user;
        if (f.blob == null) { throw new Err(E_BAD, "no file data"); }
        List<String> to = targets(u, get(a, 0));
        StoredFile sf = new StoredFile();
        sf.id = ++fileSeq;
        sf.from = u.name;
        sf.name = opt(a, 1);
        sf.fileType = opt(a, 3);
        sf.description = opt(a, 4);
        sf.flags = opt(a, 5);
        sf.data = f.blob;
        files.put(sf.id, sf);
        c.send(ok(f, Long.toString(sf.id)));
        for (String t : to) {
            Room r = rooms.get(t);
            if (t.equals(u.name)) {
                u.avatar = sf.id;
                avatarChanged(u);
            } else if (t.equals(GALLERY)) {
                u.gallery.add(sf.id);
                say(u, GALLERY, "Stored " + sf.name + " (" + sf.data.length + " bytes) as file " + sf.id + ".");
            } else if (SERVICES.containsKey(t)) {
                say(u, t, "I do not take files.");
            } else if (r != null) {
                for (String m : r.members) {
                    if (!m.equals(u.name)) { offer(users.get(m), sf, r.addr); }
                }
            } else if (!users.get(t).blocked.contains(u.name)) {
                offer(users.get(t), sf, u.name);
            }
        }
    }

    private void offer(User m, StoredFile sf, String from) {
        sf.to.add(m.name);
        push(m, new Frame(P_FILE_OFFER, 0, 0).arg(join(SEP, Long.toString(sf.id), from, sf.name,
                Integer.toString(sf.data.length), sf.fileType, sf.description, sf.flags)), true);
    }

    private void avatarChanged(User u) {
        for (Entry e : u.roster.values()) {
            User o = e.mutual && e.type == 0 ? users.get(e.addr) : null;
            Entry back = o == null ? null : o.roster.get(u.name);
            if (back != null && back.mutual && o.conn != null) { o.conn.send(contactPush(o, back)); }
        }
    }

    // ---------------------------------------------------------------- rooms

    private Room myRoom(User u, String addr) throws Err {
        Room r = rooms.get(lower(addr));
        if (r == null || !r.members.contains(u.name)) { throw new Err(E_UNKNOWN, "not in room " + addr); }
        return r;
    }

    /** The users named in fields 1.. (also ','-joined), without u. */
    private List<User> members(User u, String[] a) throws Err {
        List<User> out = new ArrayList<User>();
        for (int i = 1; i < a.length; i++) {
            for (String t : a[i].split(",")) {
                t = lower(t);
                User m = users.get(t);
                if (t.isEmpty() || m == u) { continue; }
                if (m == null) { throw new Err(E_UNKNOWN, "no such user: " + t); }
                out.add(m);
            }
        }
        return out;
    }

    private void join(Room r, User m, User by) {
        r.members.add(m.name);
        Entry e = new Entry(r.addr, 14, r.name, "");
        e.mutual = true;
        m.roster.put(r.addr, e);
        if (m.conn != null) { m.conn.send(contactPush(m, e)); }
        if (by != null) {
            push(m, new Frame(P_INVITE, 0, 0).arg(join(SEP, r.addr, r.name, "14", by.displayName + " added you to " + r.name)), true);
        }
        roomSay(r, m.displayName + " joined", m.name);
    }

    private void leave(User u, Room r) {
        r.members.remove(u.name);
        u.roster.remove(r.addr);
        roomSay(r, u.displayName + " left", null);
        if (r.members.isEmpty()) { rooms.remove(r.addr); }
    }

    private void roomSay(Room r, String text, String except) {
        for (String m : r.members) {
            if (!m.equals(except)) { say(users.get(m), r.addr, text); }
        }
    }

    private String memberList(Room r) {
        StringBuilder s = new StringBuilder(r.name + ": " + r.members.size() + " members");
        for (String m : r.members) {
            User mu = users.get(m);
            s.append("\n").append(mu.displayName).append(" (").append(m)
                    .append(mu.conn != null && mu.presence != 0 ? ", online)" : ", offline)");
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- services

    private void service(User u, String svc, String text, int type, String ctx) {
        String t = text.trim();
        if (t.isEmpty() && svc.equals(FORMS)) { return; } // Forms (type 0) is sent no chat-opened notice
        if (svc.equals(HELP)) { // the chat-opened notice (empty) is answered like .help
            say(u, HELP, t.equals(".help") || t.isEmpty() ? helpText() : "Send .help for the list of commands.");
        } else if (svc.equals(GALLERY)) {
            gallery(u, t);
        } else if (type == 6) {
            say(u, FORMS, formAnswer(text, ctx));
        } else if (type == 7) {
            say(u, FORMS, commandAnswer(t));
        } else if (t.equals(".cmd")) {
            push(u, msgIn(FORMS, 2, 0, PICK, ++msgSeq), true);
        } else if (t.equals(".img")) {
            say(u, FORMS, pictures());
        } else {
            push(u, msgIn(FORMS, 2, 0, FORM, ++msgSeq), true);
        }
    }

    static String helpText() {
        StringBuilder s = new StringBuilder("Commands:");
        for (String[] c : COMMANDS) { s.append("\n").append(c[0]).append(" to ").append(c[1]).append(": ").append(c[2]); }
        return s.toString();
    }

    private void gallery(User u, String t) {
        if (t.equals(".list")) {
            StringBuilder s = new StringBuilder(u.gallery.isEmpty() ? "The gallery is empty." : "Stored files:");
            for (long id : u.gallery) {
                StoredFile sf = files.get(id);
                s.append("\n").append(id).append(' ').append(sf.name).append(" (").append(sf.data.length).append(" bytes)");
                if (sf.name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif)")) {
                    s.append(" ::op=img|sid=").append(id).append("|w=64|h=64:");
                }
            }
            say(u, GALLERY, s.toString());
        } else if (t.startsWith(".get")) {
            long id = num(t.substring(4).trim(), -1);
            if (u.gallery.contains(id)) {
                offer(u, files.get(id), GALLERY);
            } else {
                say(u, GALLERY, "There is no file " + t.substring(4).trim() + " in the gallery.");
            }
        } else {
            say(u, GALLERY, "Send files here to keep them: .list lists them, .get <id> sends one back.");
        }
    }

    /** Values of a form reply: element name -> res (decoded); each line is nm=..|res=.. */
    static Map<String, String> formValues(String text) {
        Map<String, String> v = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            Map<String, String> p = pairs(line);
            if (p.containsKey("nm")) { v.put(p.get("nm"), p.containsKey("res") ? p.get("res") : ""); }
        }
        return v;
    }

    static Map<String, String> pairs(String line) {
        Map<String, String> p = new HashMap<String, String>();
        for (String kv : line.split("\\|")) {
            int i = kv.indexOf('=');
            if (i > 0) { p.put(kv.substring(0, i), pct(kv.substring(i + 1))); }
        }
        return p;
    }

    static String formAnswer(String text, String ctx) {
        Map<String, String> v = formValues(text);
        String pressed = v.get("survey");
        if (pressed == null) { return "That is not an answer to my form. Send anything for the form."; }
        if (pressed.equalsIgnoreCase("Cancel")) { return "Form cancelled. Send anything for a new one."; }
        String name = nz(v.get("name")).trim();
        int rating = num(v.get("rating"), 0);
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < rating; i++) { stars.append('*'); }
        return (name.isEmpty() ? "Thank you." : "Thank you, " + name + ".")
                + " Colour: " + (nz(v.get("colour")).isEmpty() ? "none" : v.get("colour"))
                + ". Rating: " + rating + "/10 " + stars
                + ". Day: " + (nz(v.get("day")).isEmpty() ? "none" : v.get("day"))
                + ". PIN: " + (ctx == null || ctx.isEmpty() ? "not given" : ctx.length() + " characters") + ".";
    }

    static String commandAnswer(String line) {
        Map<String, String> p = pairs(line);
        String nm = nz(p.get("nm")), err = p.containsKey("err") ? p.get("err") : "0", res = nz(p.get("res"));
        if (!err.equals("0")) { return "Command " + nm + " failed with error " + err + "."; }
        if (res.isEmpty()) { return "Command " + nm + ": nothing picked."; }
        StringBuilder s = new StringBuilder();
        for (String pick : res.split(";")) {
            int i = pick.indexOf(',');
            s.append(s.length() == 0 ? "" : ", ").append(i < 0 ? pick : pick.substring(i + 1) + " (" + pick.substring(0, i) + ")");
        }
        return "Command " + nm + ": you picked " + s + ".";
    }

    private String pictures() {
        StringBuilder s = new StringBuilder("Pictures:");
        String[] names = new File(dataDir, "img").list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                s.append(" ::op=img|src=").append(("http://127.0.0.1:" + httpPort() + "/img/" + n).replace(":", "%3A"))
                        .append("|w=64|h=64:");
            }
        }
        s.append("\nEmoticons:");
        for (String e : emoticons.keySet()) { s.append(" .{").append(e).append('}'); }
        return s.toString();
    }

    // ---------------------------------------------------------------- records and pushes

    private void push(User u, Frame f, boolean keep) {
        if (u.conn != null) {
            u.conn.send(f);
        } else if (keep) {
            u.offline.add(f);
        }
    }

    private void say(User u, String from, String text) {
        push(u, msgIn(from, 1, 0, text, ++msgSeq), true);
    }

    static Frame msgIn(String from, int type, int flags, String text, long id) {
        return new Frame(P_MSG, 0, 0).arg(join(SEP, from, Long.toString(System.currentTimeMillis()), Long.toString(id),
                Integer.toString(type), Integer.toString(flags), text));
    }

    static Frame fileStatus(long id, String who, int status, String text) {
        return new Frame(P_FILE_STATUS, 0, 0).arg(join(SEP, Long.toString(id), who, Integer.toString(status), text));
    }

    static Frame invite(User from, String text) {
        return new Frame(P_INVITE, 0, 0).arg(join(SEP, from.name, from.displayName, "0", text));
    }

    /** The relation owner sees for a user entry: the contact's presence once both accepted and it is online. */
    private int relation(Entry e) {
        if (e.type != 0 || SERVICES.containsKey(e.addr)) { return 1; }
        User o = users.get(e.addr);
        return e.mutual && o != null && o.conn != null ? o.presence : 0;
    }

    private String contactRecord(Entry e) {
        User o = e.type == 0 && e.mutual ? users.get(e.addr) : null;
        return join(SEP, e.addr, e.alias, e.group, Integer.toString(e.type), Integer.toString(relation(e)),
                o == null ? "0" : Integer.toString(o.mood), o == null ? "" : o.statusText,
                o == null || o.avatar == 0 ? "" : Long.toString(o.avatar), "0");
    }

    private Frame contactPush(User u, Entry e) { return new Frame(P_CONTACT, 0, 0).arg(contactRecord(e)); }

    private Frame contactList(User u) {
        Frame f = new Frame(P_CONTACT, 0, 1);
        for (Entry e : u.roster.values()) { f.arg(contactRecord(e)); }
        return f;
    }

    /** Tells u's mutual contacts that are online about u's presence. */
    private void presence(User u) {
        for (Entry e : u.roster.values()) {
            User o = e.mutual && e.type == 0 ? users.get(e.addr) : null;
            Entry back = o == null ? null : o.roster.get(u.name);
            if (back != null && back.mutual && o.conn != null) {
                o.conn.send(new Frame(P_PRESENCE, 0, 0).arg(join(SEP, u.name, Integer.toString(relation(back)),
                        Integer.toString(u.mood), u.statusText)));
            }
        }
    }

    private void setProfile(User u, String name, String type, String value) {
        u.profile.put(name, new String[] {type, value});
        if (name.equals("fullname") && !value.trim().isEmpty()) { u.displayName = value.trim(); }
    }

    private String profile(User o) {
        List<String> t = new ArrayList<String>();
        String[][] keys = {{"fullname", "10"}, {"gender", "2"}, {"birthdate", "18"}, {"email", "10"}, {"firstname", "10"},
            {"lastname", "10"}, {"title", "10"}, {"hidenumber", "2"}};
        for (String[] k : keys) {
            String[] v = o.profile.get(k[0]);
            t.add(k[0]);
            t.add(k[1]);
            t.add(v == null ? "" : v[1]);
        }
        String[] hide = o.profile.get("hidenumber");
        String[][] more = {{"mobile", "10", hide != null && hide[1].equals("1") ? "" : o.mobile}, {"region", "10", o.region},
            {"city", "10", o.city}, {"language", "10", o.lang},
            {"joindate", "18", new SimpleDateFormat("yyyy-MM-dd").format(new Date(o.joined))},
            {"avatar", "10", o.avatar == 0 ? "" : Long.toString(o.avatar)}, {"displayname", "10", o.displayName}};
        for (String[] k : more) { t.addAll(Arrays.asList(k)); }
        return o.name + SEP + (t.size() / 3) + SEP + String.join(SEP, t);
    }

    // ---------------------------------------------------------------- small helpers

    private List<String> targets(User u, String list) throws Err {
        List<String> out = new ArrayList<String>();
        for (String t : list.split(",")) {
            t = lower(t);
            Room r = rooms.get(t);
            if (t.isEmpty()) { continue; }
            if (!SERVICES.containsKey(t) && !users.containsKey(t) && !u.roster.containsKey(t) && (r == null || !r.members.contains(u.name))) {
                throw new Err(E_UNKNOWN, "unknown address: " + t);
            }
            out.add(t);
        }
        if (out.isEmpty()) { throw new Err(E_BAD, "no recipient"); }
        return out;
    }

    private Entry entry(User u, String addr) throws Err {
        Entry e = u.roster.get(lower(addr));
        if (e == null) { throw new Err(E_UNKNOWN, "not on your list: " + addr); }
        return e;
    }

    private StoredFile file(String id) throws Err {
        StoredFile sf = files.get(num(id, -1L));
        if (sf == null) { throw new Err(E_UNKNOWN, "no file " + id); }
        return sf;
    }

    static Frame ok(Frame req, String... args) {
        Frame f = new Frame(req.type, req.seq, 0);
        f.args.addAll(Arrays.asList(args));
        return f;
    }

    static String get(String[] a, int i) throws Err {
        if (i >= a.length) { throw new Err(E_BAD, "missing field " + i); }
        return a[i];
    }

    static String opt(String[] a, int i) { return i < a.length ? a[i] : ""; }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static boolean is(Map<String, String> q, String k) { return "true".equals(q.get(k)); }

    static String nz(String s) { return s == null || s.equals("null") ? "" : s; }

    static String lower(String s) { return s.trim().toLowerCase(); }

    static String join(String sep, String... parts) { return String.join(sep, parts); }

    /** %xx decoding as FormElement writes it (no '+'). */
    static String pct(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length()) {
                try {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) { // a lone '%'
                }
            }
            out.append(ch);
        }
        return out.toString();
    }
}
