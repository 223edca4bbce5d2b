/*
 * Stand-in for the game's game server (TCP): the server that the client's SocketClient connects
 * to (socket://127.0.0.1:<port>, the address the login reply's server list names) and MessageLoop
 * reads from. Part of StandIn. This class holds the socket side: accept, frames both ways and the
 * keep-alive; each connection's game protocol is a GamePlayer, the shared state a GameWorld.
 *
 * Frame, both ways: short 0x2425, short len (= 7 + body length), byte hdrByte, int hdrInt, body.
 * A client frame's body is one message (short opcode, payload); a server frame's body holds one
 * or more messages back to back (the client reads opcode after opcode until the body ends). The
 * client adopts the hdrByte/hdrInt of each frame it receives, so the server echoes the last ones
 * the client sent (before that: the server id of the server list, 0). A frame with len 7 and no
 * body is the empty frame: it dispatches nothing and keeps the link alive.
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

    /** Largest body put in one frame (the length is a signed short). */
    static final int MAX_BODY = 30000;

    private final GameWorld world;
    private final ServerSocket listener;
    private final List<Session> sessions = new ArrayList<Session>();
    private final Thread acceptor;
    private volatile boolean running = true;

    GameServer(StandIn state, int port) throws IOException {
        this.world = new GameWorld(state);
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

    GameWorld world() {
        return world;
    }

    void stop() {
        running = false;
        world.timer.cancel();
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
            for (Session session : sessions()) {
                session.sendEmpty();
            }
        }
    }

    private List<Session> sessions() {
        synchronized (sessions) {
            return new ArrayList<Session>(sessions);
        }
    }

    /** The players in the world, but for the one of the given session (may be null). */
    List<GamePlayer> players(Session except) {
        List<GamePlayer> list = new ArrayList<GamePlayer>();
        for (Session session : sessions()) {
            if (session != except && session.player.entered && session.player.role != null) {
                list.add(session.player);
            }
        }
        return list;
    }

    /** The player in the world playing the given role, or null. */
    GamePlayer player(int roleId) {
        for (GamePlayer player : players(null)) {
            if (player.role.id == roleId) {
                return player;
            }
        }
        return null;
    }

    /** Sends the messages to every player in the world but the given session's. */
    void broadcast(Session except, GamePlayer.Reply reply) {
        for (GamePlayer player : players(except)) {
            player.session().send(reply);
        }
    }

    /** One client connection. */
    final class Session {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private byte hdrByte = (byte) LoginServer.SERVER_ID;
        private int hdrInt;
        final GamePlayer player;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            player = new GamePlayer(GameServer.this, world, this);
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
                    player.handle(opcode, payload);
                }
            } catch (IOException e) {
                // the client closed the connection
            } finally {
                close();
                boolean left = player.entered && player.role != null;
                synchronized (sessions) {
                    sessions.remove(this);
                }
                if (left) {
                    player.leaveTrade();
                    broadcast(null, GamePlayer.despawnMessage(player.role));
                }
            }
        }

        /**
         * Sends the messages of one answer: opcode and payload each, back to back, in frames
         * echoing the client's header; a frame never splits a message.
         */
        synchronized void send(GamePlayer.Reply reply) {
            try {
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                for (int i = 0; i < reply.opcodes.size(); i++) {
                    byte[] payload = reply.bodies.get(i).toByteArray();
                    if (body.size() > 0 && body.size() + 2 + payload.length > MAX_BODY) {
                        frame(body.toByteArray());
                        body.reset();
                    }
                    body.write(reply.opcodes.get(i) >> 8);
                    body.write(reply.opcodes.get(i));
                    body.write(payload);
                }
                if (body.size() > 0) {
                    frame(body.toByteArray());
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        private void frame(byte[] body) throws IOException {
            out.writeShort(MARKER);
            out.writeShort(7 + body.length);
            out.writeByte(hdrByte);
            out.writeInt(hdrInt);
            out.write(body);
        }

        synchronized void sendEmpty() {
            try {
                frame(new byte[0]);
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
