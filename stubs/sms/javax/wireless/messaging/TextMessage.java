// Stand-in for the JSR 120 (Wireless Messaging API) interface javax.wireless.messaging.TextMessage, which no registry
// serves; only the member the game calls. Delivered by the stand-in SMS device org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
