/*
 * Runs one HTTP exchange per command on its own thread. start takes a new number from the shared
 * counter LoginScreen.lastServerType and launches run, which waits until send or stop notifies it.
 * In each pass, run either probes for a redirect (when owner.redirectPending is set) or posts the
 * owner's out packet, then takes the next queued command or waits again. transact writes the
 * length, command and payload, reads the length-prefixed reply, and passes it to
 * LoginScreen.handlePacket only if this sender's number is still the latest. Commands arriving
 * during an exchange are counted in pending and queued.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends queued commands to the server over HTTP on a background thread.
public final class HttpSender implements Runnable {

    public HttpSender(LoginScreen screen) {
        alive = true;
        command = 0;
        pending = 0;
        sequence = 0;
        queue = new Vector();
        state = 0;
        connection = null;
        input = null;
        output = null;
        owner = screen;
    }

    public final void start() {
        // Each start claims a new number. A sender started earlier then no longer matches, so
        // transact drops its replies even though its requests still go out.
        LoginScreen.lastServerType++;
        sequence = LoginScreen.lastServerType;
        if (thread == null) {
            thread = new Thread(this);
        }
        thread.start();
    }

    public final void stop() {
        // alive is cleared before notifying, so the woken thread sees false at the loop test and
        // run ends.
        alive = false;
        synchronized (this) {
            notify();
        }
    }

    public final void run() {
        // Set to 1 while waiting for the first command; send sets it to 2.
        state = 1;
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        while (alive) {
            synchronized (this) {

                // Normal path. If the exchange fails, the owner's nextState becomes 11 and
                // awaitingReply is cleared.
                if (!owner.redirectPending) {
                    byte[] data = LoginScreen.getOutPacket(owner).toByteArray();
                    boolean packetSent = transact(data);
                    if (!packetSent) {
                        owner.nextState = 11;
                        owner.awaitingReply = false;
                    }
                } else {
                    // Setting locked makes transact take its GET branch, whose result is ignored.
                    // If the redirect produced a non-empty playerName, the thread ends here.
                    owner.locked = true;
                    owner.redirectPending = false;

                    byte[] data = LoginScreen.getOutPacket(owner).toByteArray();
                    transact(data);
                    LoginScreen.setResumeFlag((byte) 1);
                    if (!GameConfig.playerName.equals("")) {
                        owner.redirectPending = false;
                        return;
                    }
                }

                // pending counts the current command plus the queued ones. Example: send(5) while
                // idle makes pending 1; a later send(7) makes pending 2 and queues "7"; after the
                // first exchange pending is 1 and 7 is taken from the queue; after the second,
                // pending is 0, the queue is empty and run waits.
                if (pending > 0) {
                    pending--;
                }
                if (queue.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    owner.nextState = 0;
                    // Commands are kept as decimal strings and parsed back. Integer.toString and
                    // parseInt round-trip negative bytes too.
                    command = (byte) Integer.parseInt((String) queue.elementAt(0));
                    queue.removeElementAt(0);
                }
            }
        }
    }

    /**
     * run holds this monitor for a whole exchange, so a call made during an exchange blocks until
     * run waits or finishes its pass.
     */
    public final synchronized void send(byte b) {
        if (pending == 0) {
            pending++;
            owner.nextState = 0;
            command = b;
            synchronized (this) {
                notify();
                state = 2;
            }
        } else {
            pending++;
            queue.addElement(Integer.toString(b));
        }
    }

    /**
     * Returns true once a reply has been read or the redirect probe has completed. A reply read
     * under an old sequence number is dropped but still counts as true. Any exception gives false.
     */
    private synchronized boolean transact(byte[] data) {
        owner.messageTimer = 0;
        boolean sent = false;
        try {
            int statusCode;
            // Redirect probe: a GET to the selected server address plus accountToken. With
            // loginStep not 0, no request is made and the method returns true.
            if (owner.locked) {
                owner.locked = false;
                owner.messageTimer = -1;
                if (GameConfig.loginStep == 0) {
                    connection = (HttpConnection) Connector.open(new StringBuffer()
                            .append(GameConfig.protocol)
                            .append(GameConfig.serverAddresses[GameConfig.speed])
                            .append(GameConfig.accountToken).toString(), Connector.READ_WRITE);
                    connection.setRequestProperty("X-Online-Host", GameConfig.accountName);
                    connection.setRequestProperty("Accept", "*/*");
                    if (!owner.replyReady) {
                        owner.awaitingReply = true;
                    }

                    connection.setRequestMethod("GET");
                    // On a temporary redirect, playerName becomes the text after "corp=" in the
                    // location header. The search for "corp=" starts at index 7. Example: a
                    // location ending in "?corp=abc" gives "abc" and marks the owner as
                    // reconnecting. With no header, or no "corp=", playerName becomes "".
                    if ((statusCode = connection.getResponseCode()) == HttpConnection.HTTP_MOVED_TEMP) {
                        String location;
                        if ((location = connection.getHeaderField("location")) == null) {
                            location = connection.getHeaderField("Location");
                        }
                        if (location == null) {
                            GameConfig.playerName = "";
                        }
                        if (location != null) {
                            if (location.indexOf("corp=", 7) != -1) {
                                LoginScreen.setReconnecting(owner, true);
                                GameConfig.playerName = location.substring(location.indexOf("corp=", 7) + 5);
                            } else {
                                GameConfig.playerName = "";
                            }
                        }
                        return true;
                    }
                    // read and discard the response body
                    input = connection.openDataInputStream();
                    int readCount;
                    StringBuffer stringBuffer = new StringBuffer();
                    while ((readCount = input.read()) != -1) {
                        stringBuffer.append((char) readCount);
                    }
                }
                return true;
            }
            // At loginStep 0 the request goes to the server picked by GameConfig.speed, with an
            // X-Online-Host header. Otherwise it goes straight to loginHost with no such header.
            if (GameConfig.loginStep == 0) {
                connection = (HttpConnection) Connector.open(new StringBuffer()
                        .append(GameConfig.protocol)
                        .append(GameConfig.serverAddresses[GameConfig.speed])
                        .append(GameConfig.loginPath).toString(), Connector.READ_WRITE);
                connection.setRequestProperty("X-Online-Host", GameConfig.loginHost);
                connection.setRequestProperty("Accept", "*/*");
                if (!owner.replyReady) {
                    owner.awaitingReply = true;
                }
            } else {
                connection = (HttpConnection) Connector.open(new StringBuffer()
                        .append(GameConfig.protocol)
                        .append(GameConfig.loginHost)
                        .append(GameConfig.loginPath).toString(), Connector.READ_WRITE);
                if (!owner.replyReady) {
                    owner.awaitingReply = true;
                }
            }
            connection.setRequestMethod("POST");
            output = connection.openDataOutputStream();
            try {
                // Request layout is a 2-byte big-endian length, the command byte, then the
                // payload. The length counts the command byte, so a 10-byte payload sends 11.
                output.writeShort((short) (data.length + 1)); // Sends the overall packet length
                output.writeByte(command); // Sends the command id
                output.write(data); // Writes the packet data
                input = connection.openDataInputStream();
                // The reply uses the same 2-byte length prefix. readShort is signed, so a length
                // above 32767 turns negative, the allocation throws, and the outer catch makes the
                // result false.
                short len = input.readShort(); // Packet length is a 2-byte int
                byte[] buffer = new byte[len];
                input.readFully(buffer, 0, len); // Reads the packet contents into a buffer
                if (sequence == LoginScreen.lastServerType) {
                    LoginScreen.handlePacket(owner, buffer);
                }
                sent = true;
                if (GameConfig.online) {
                    GameConfig.online = false;
                }
                return true;
            } catch (IOException e) {
            }
        } catch (Exception e) {
        } finally {
            try {

                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                // If closing throws, this return replaces the try's result with whether the
                // exchange had completed.
                return sent;
            }
        }
        return false;
    }

    private Thread thread;
    private boolean alive;
    /**
     * The command id written before the next payload; it is set by send or taken from the queue.
     */
    public byte command;
    private int pending;
    /**
     * The counter value claimed by start; compared with LoginScreen.lastServerType before a reply
     * is delivered.
     */
    private byte sequence;
    private Vector queue;
    public byte state;
    private HttpConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private LoginScreen owner;
}
