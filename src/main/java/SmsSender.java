/*
 * Sends an SMS text one or more times over a single MessageConnection and reports the outcome as a
 * byte code instead of throwing: 0 on success, 1 when the platform refuses permission, 2 on an I/O
 * failure, and -1 for anything else. The connection is closed in every case before the code is
 * returned.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    private byte resultOk;

    private byte resultDenied = 1;

    private byte resultIoError = 2;

    private byte resultFailed = -1;

    public SmsSender() {
        this.resultOk = 0;
    }

    // Sends the text to the address the given number of times and returns one of the result codes above.
    public final byte sendSms(String address, String text, int count) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)
                    Connector.open(new StringBuffer("sms://")
                            .append(address).toString());

            // A count of zero or less sends nothing, yet the method still returns the success
            // code.
            for(byte i = 0; i < count; i++) {
                // A new message is built for every send, and the address is set on the message as
                // well as on the connection.
                Message message = connection.newMessage("text");
                message.setAddress(new StringBuffer("sms://")
                        .append(address).toString());
                ((TextMessage)message).setPayloadText(text);
                connection.send(message);
            }

            return this.resultOk;
        } catch (SecurityException e) {
            // SecurityException is caught before the general Exception so that a refused
            // permission gets its own code.
            return this.resultDenied;
        } catch (InterruptedIOException e) {
            return this.resultIoError;
        } catch (IOException e) {
            return this.resultIoError;
        } catch (Exception e) {
            return this.resultFailed;
        } finally {
            // A failure to close is only printed, so it never replaces the code already chosen.
            try {
                if(connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
}
