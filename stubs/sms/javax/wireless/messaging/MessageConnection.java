// Stand-in for the JSR 120 (Wireless Messaging API) interface javax.wireless.messaging.MessageConnection, which
// MicroEmulator does not bundle; only the members the game calls (close() comes from javax.microedition.io.Connection).
// Implemented by the stand-in SMS device org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
