import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through WMA. A refused permission comes out as SecurityException, any
 * other failure as an exception of its own.
 */
public final class SmsSender {
    public static void send(String dest, String msg) throws IOException {
        MessageConnection conn = (MessageConnection) Connector.open("sms://" + dest);
        try {
            TextMessage text = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setPayloadText(msg);
            conn.send(text);
        } finally {
            conn.close();
        }
    }
}
