/*
 * Stand-in for javax.wireless.messaging.MessageConnection (WMA, JSR-120), which no registry serves.
 * Only the members SmsSender calls. Connector.open("sms://...") gives the SMS stand-in
 * (stubs/org/microemu/cldc/sms/Connection.java).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
