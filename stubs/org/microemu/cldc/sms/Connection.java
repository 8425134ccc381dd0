/*
 * Stand-in for a phone's SMS sending (WMA "sms://" connections). MicroEmulator's Connector opens a
 * "<scheme>://" URL with the class org.microemu.cldc.<scheme>.Connection, so Connector.open("sms://...")
 * comes here and gives a MessageConnection that sends nothing: it writes each text message where a
 * test or a person can read it.
 *
 * - The file named by the system property "sms.outbox" (default: sms-outbox.txt in java.io.tmpdir)
 *   gets one line per message, in UTF-8: the address as opened (e.g. "sms://+27820000000"), a tab,
 *   then the text with '\' written as "\\", a newline as "\n", a carriage return as "\r" and a tab
 *   as "\t".
 * - System.out gets "SMS to <address>: <text>", escaped the same way.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages");
        }
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException("only text messages");
        }
        String text = ((TextMessage) msg).getPayloadText();
        String body = escape(text == null ? "" : text);
        write(msg.getAddress() + "\t" + body);
        System.out.println("SMS to " + msg.getAddress() + ": " + body);
    }

    public void close() throws IOException {
        closed = true;
    }

    public static File outbox() {
        String name = System.getProperty("sms.outbox");
        return name != null ? new File(name) : new File(System.getProperty("java.io.tmpdir"), "sms-outbox.txt");
    }

    private static synchronized void write(String line) throws IOException {
        OutputStream out = new FileOutputStream(outbox(), true);
        try {
            out.write((line + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\t') {
                sb.append("\\t");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final class Text implements TextMessage {
        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
