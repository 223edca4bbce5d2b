/*
 * Stand-in for the game's game server (TCP): the server that the client's SocketClient connects
 * to (socket://127.0.0.1:<port>, the address the login reply's server list names) and MessageLoop
 * reads from. Part of StandIn. So far it holds the socket side only: accept, frames both ways and
 * the keep-alive; the game protocol itself goes into Session.handle.
 *
 * Frame, both ways: short 0x2425, short len (= 9 + payload length), byte hdrByte, int hdrInt,
 * short opcode, payload. The client adopts the hdrByte/hdrInt of each frame it receives, so the
 * server echoes the last ones the client sent. A frame with len 7 and nothing after hdrInt is the
 * empty frame: it dispatches nothing and keeps the link alive.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

final class GameServer {

    static final int MARKER = 0x2425;
    /** The client marks the link unresponsive after 40 s without a frame: keep-alive every 20 s. */
    static final long KEEP_ALIVE_MS = 20000;

    private final StandIn state;
    private final ServerSocket listener;
    private final List<Session> sessions = new ArrayList<Session>();
    private final Thread acceptor;
    private volatile boolean running = true;

    GameServer(StandIn state, int port) throws IOException {
        this.state = state;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(StandIn.HOST), port));
        acceptor = daemon("stand-in game accept", new Runnable() {
            public void run() {
                accept();
            }
        });
        daemon("stand-in game keep-alive", new Runnable() {
            public void run() {
                keepAlive();
            }
        });
    }

    private static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    int port() {
        return listener.getLocalPort();
    }

    void stop() {
        running = false;
        try {
            listener.close();
            // the port is free once the thread blocked in accept has left it
            acceptor.join(2000);
        } catch (IOException e) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (sessions) {
            for (Session session : sessions) {
                session.close();
            }
            sessions.clear();
        }
    }

    private void accept() {
        while (running) {
            try {
                final Session session = new Session(listener.accept());
                synchronized (sessions) {
                    sessions.add(session);
                }
                daemon("stand-in game session", new Runnable() {
                    public void run() {
                        session.run();
                    }
                });
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private void keepAlive() {
        while (running) {
            try {
                Thread.sleep(KEEP_ALIVE_MS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (sessions) {
                for (Session session : sessions) {
                    session.sendEmpty();
                }
            }
        }
    }

    /** One client connection. */
    final class Session {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private byte hdrByte;
        private int hdrInt;
        /** The account this connection logged in as (set by the game protocol's login). */
        StandIn.Account account;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void run() {
            try {
                // SocketClient.send writes nothing until the client has received a frame.
                sendEmpty();
                while (running) {
                    while (in.readShort() != MARKER) {
                    }
                    int len = in.readShort() & 0xFFFF;
                    hdrByte = in.readByte();
                    hdrInt = in.readInt();
                    int opcode = in.readShort();
                    byte[] payload = new byte[Math.max(len - 9, 0)];
                    in.readFully(payload);
                    handle(opcode, payload);
                }
            } catch (IOException e) {
                // the client closed the connection
            } finally {
                close();
                synchronized (sessions) {
                    sessions.remove(this);
                }
            }
        }

        /**
         * Answers one client message. The game protocol goes here: the login 277, the role list
         * 20, create 18/16, enter 6 and the world that follows, each answered in the layout the
         * client's GameProtocol reads (several messages may go in one frame, back to back).
         * Until it is written, messages get no answer.
         */
        void handle(int opcode, byte[] payload) throws IOException {
        }

        /** Sends one message: opcode and payload, in a frame echoing the client's header. */
        synchronized void send(int opcode, byte[] payload) throws IOException {
            out.writeShort(MARKER);
            out.writeShort(9 + payload.length);
            out.writeByte(hdrByte);
            out.writeInt(hdrInt);
            out.writeShort(opcode);
            out.write(payload);
            out.flush();
        }

        synchronized void sendEmpty() {
            try {
                out.writeShort(MARKER);
                out.writeShort(7);
                out.writeByte(hdrByte);
                out.writeInt(hdrInt);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
