/*
 * Stand-in for javax.wireless.messaging.TextMessage (WMA, JSR-120), which no registry serves. Only
 * the members called: SmsSender sets the text, the SMS stand-in reads it.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String data);
}
