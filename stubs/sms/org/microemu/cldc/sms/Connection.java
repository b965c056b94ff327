// Stand-in SMS device for MicroEmulator: Connector.open("sms://...") loads this class from the host's class path
// (so stubs/sms must be on the plain java -cp). It "delivers" a text message by printing its address and text
// to stdout; nothing is sent anywhere.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; JSR 120 also accepts "binary", which this stub rejects.
        if (!"text".equals(type))
            throw new IllegalArgumentException("only text messages: " + type);
        Text msg = new Text();
        msg.address = address;
        return msg;
    }

    public void send(Message msg) throws IOException {
        if (address == null)
            throw new IOException("connection closed");
        Text text = (Text) msg;
        System.out.println("SMS to " + text.address + ": " + text.payload);
    }

    public void close() {
        address = null;
    }

    static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String addr) {
            address = addr;
        }

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
