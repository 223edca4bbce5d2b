/*
 * Billing stand-in: the "sms://" connection MicroEmulator's Connector opens. SMS is the game's
 * billing, and this stand-in never sends: every send fails as an I/O error, so a payment by SMS
 * always ends unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    public javax.microedition.io.Connection open(String name) {
        return this;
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
        throw new IOException("SMS billing is not available: unpaid");
    }

    public void close() {
    }
}
