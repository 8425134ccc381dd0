/*
 * Stand-in for javax.wireless.messaging.Message (WMA, JSR-120), which no registry serves. Only the
 * members called here: the SMS stand-in (stubs/org/microemu/cldc/sms/Connection.java) reads the
 * address.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
