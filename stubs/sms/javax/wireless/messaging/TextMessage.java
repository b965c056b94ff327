// Stand-in for the JSR 120 (Wireless Messaging API) interface javax.wireless.messaging.TextMessage, which
// MicroEmulator does not bundle; only the member the game calls. Delivered by the stand-in SMS device org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
