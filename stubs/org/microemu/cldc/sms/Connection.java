/*
 * Stand-in for the SMS billing service behind the game's purchases: the class MicroEmulator's
 * connector loads for "sms:" addresses. It answers unpaid: every send fails unless a test's own
 * call has set paid. No start, setting or run switch sets it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    public static boolean paid = false;

    public javax.microedition.io.Connection openConnection(String name, int mode,
            boolean timeouts) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
