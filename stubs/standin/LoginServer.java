/*
 * Stand-in for the game's login server (HTTP): the server that the client's login front end
 * (LoginScreen with HttpSender) posts its commands to, that the operator-identity probe of
 * HttpSender and the operator check of ServerRequest fetch from, and that Channels.bin points the
 * client at (as login host and as gateway). Part of StandIn; accounts are StandIn's, in memory.
 *
 * Request (POST, any path): short len+1, byte command, payload.
 * Reply (status 200): short len, byte replyId, payload; replyId is -command (23 and 24: +command).
 * The payload of each command and reply is in the comments below, in the order the client's
 * LoginScreen writes and reads it ("b" byte, "z" boolean byte, "i" int, "S" string).
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

final class LoginServer implements HttpHandler {

    /** The one game server of the server list: its id (the client's tabIndex) and name. */
    static final int SERVER_ID = 1;
    static final String SERVER_NAME = "Stand-in";

    private final StandIn state;
    private final HttpServer server;
    private final ExecutorService workers;
    private int nextSuggestion = 1;
    private int nextOperatorId = 1;

    LoginServer(StandIn state, int port) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandIn.HOST), port), 0);
        server.createContext("/", this);
        workers = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "stand-in login");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(workers);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                DataInputStream in = new DataInputStream(exchange.getRequestBody());
                int len = in.readShort();
                int command = in.readByte();
                byte[] payload = new byte[Math.max(len - 1, 0)];
                in.readFully(payload);
                byte[] reply = answer(command, payload);
                Wire.Writer body = new Wire.Writer().s(reply.length).bytes(reply, 0, reply.length);
                respond(exchange, 200, body.toByteArray());
            } else {
                get(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    // ---------------------------------------------------------------- GET

    /**
     * GET requests:
     * - the operator check of ServerRequest (path /check...): 200 with the headers hRet, status,
     *   userId and key, and the same as body text "hRet=..status=..userId=..key=..";
     * - the operator-identity probe of HttpSender (cmd 9 after reply 24; any other path, sent
     *   with the header X-Online-Host): 302 with Location "...corp=<operator id>", which the
     *   client keeps as its player name;
     * - anything else (the notice link, the website): a short page.
     */
    private void get(HttpExchange exchange) throws IOException {
        drain(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/check")) {
            String userId;
            synchronized (this) {
                userId = String.valueOf(nextOperatorId++);
            }
            String key = "key" + userId;
            exchange.getResponseHeaders().set("hRet", "0");
            exchange.getResponseHeaders().set("status", "0");
            exchange.getResponseHeaders().set("userId", userId);
            exchange.getResponseHeaders().set("key", key);
            respond(exchange, 200, ("hRet=0status=0userId=" + userId + "key=" + key)
                    .getBytes(StandardCharsets.UTF_8));
        } else if (exchange.getRequestHeaders().getFirst("X-Online-Host") != null) {
            exchange.getResponseHeaders().set("Location",
                    "http://" + state.loginHost() + "/identity?corp=" + operatorId());
            respond(exchange, 302, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            respond(exchange, 200, ("<html><body><p>" + SERVER_NAME + " login server: "
                    + noticeBody() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** An 11-digit mobile-style operator id, new for each probe. */
    private synchronized String operatorId() {
        return String.valueOf(13800000000L + nextOperatorId++);
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[512];
        while (in.read(buffer) != -1) {
        }
    }

    // ---------------------------------------------------------------- POST commands

    /** The reply (replyId, payload) to one command; a request cut short gets the failure form. */
    byte[] answer(int command, byte[] payload) {
        Wire.Reader in = new Wire.Reader(payload);
        Wire.Writer out = new Wire.Writer();
        try {
            switch (command) {
                case 1:
                case 22:
                    login(command, in, out);
                    break;
                case 2:
                    register(in, out);
                    break;
                case 9:
                    // Sent by POST only when the identity probe found no answer in time: -9, empty.
                    out.b(-9);
                    break;
                case 13:
                    suggestAccount(out);
                    break;
                case 14:
                    changePassword(in, out);
                    break;
                case 20:
                    changePasswordByForm(in, out);
                    break;
                case 21:
                    idOrPhone(in, out);
                    break;
                case 23:
                    clientInfo(in, out);
                    break;
                case 24:
                    // 24 (empty) -> 24: b 1, S host the probe names (X-Online-Host), S token.
                    out.b(24).b(1).str(state.loginHost()).str("/identity");
                    break;
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    helpService(command, in, out);
                    break;
                case 32:
                    // 32 (empty) -> -32: S title, S body (a first character ' ' would make the
                    // page optional; this one is shown), S link without "http://".
                    out.b(-32).str("Notice").str(noticeBody()).str(state.loginHost() + "/notice");
                    break;
                case 33:
                    // 33: b 1,b 5,b 3,b 21, S account, S value -> -33: S text.
                    skipHeader(in);
                    String account = in.str();
                    String value = in.str();
                    out.b(-33).str(state.account(account) == null ? noAccount(account)
                            : "Account " + account + ": request 33 (" + value + ") recorded.");
                    break;
                case 34:
                    // 34 (empty) -> -34: b code. Code 1 would make the register form ask for
                    // the optional fields too; 0 keeps it to account and password.
                    out.b(-34).b(0);
                    break;
                default:
                    out.b(-command);
                    break;
            }
        } catch (IOException e) {
            return failure(command, "The request was cut short.");
        }
        return out.toByteArray();
    }

    private static String noticeBody() {
        return "Welcome. This is the stand-in server on " + StandIn.HOST
                + ": register an account or log in to enter the game.";
    }

    private static String noAccount(String name) {
        return "There is no account named " + name + ".";
    }

    /** The bytes b 1, b 5, b 3, b 21 that some requests start with (b 1, 5, 3, 1 in the game's). */
    static void skipHeader(Wire.Reader in) throws IOException {
        in.b();
        in.b();
        in.b();
        in.b();
    }

    /**
     * 1 (login) and 22 (quick continue), the same payload:
     * b loginStep, b 1, b 5, b 3, b 21, i versionCode, S account, S password, S playerName,
     * z hasFeature.
     * -1: b 1, server list (see serverList) | b 0, S error. The client then sends 23.
     * -22: b 1, z, i userId, b server id, S "host:port", i roleId | b 0, S error.
     */
    private void login(int command, Wire.Reader in, Wire.Writer out) throws IOException {
        in.b();
        skipHeader(in);
        in.i();
        String name = in.str();
        String password = in.str();
        StandIn.Account account = state.account(name);
        out.b(-command);
        if (account == null) {
            out.b(0).str(noAccount(name));
            return;
        }
        if (!account.password.equals(password)) {
            out.b(0).str("Wrong password for " + name + ".");
            return;
        }
        out.b(1);
        if (command == 1) {
            serverList(out, account);
        } else {
            out.z(false).i(account.userId).b(SERVER_ID).str(state.gameHost()).i(account.roleId);
        }
    }

    /**
     * The server list that LoginScreen.loadServerList reads: z (unused), i userId, i count,
     * count x {i id, S name, S "host:port", b type (0-4), b load, S message ("" = selectable)}.
     */
    private void serverList(Wire.Writer out, StandIn.Account account) {
        out.z(false).i(account.userId).i(1);
        out.i(SERVER_ID).str(SERVER_NAME).str(state.gameHost()).b(0).b(0).str("");
    }

    /**
     * 2 (register): b loginStep, b 1, b 5, b 3, b 21, z hasFeature, b attempts,
     * [attempts != 0: S last account], i versionCode, S account, S password, S playerName,
     * S info, b infoType, S detail.
     * -2: b 1, server list | b 0, S error (shown; the form opens again).
     */
    private void register(Wire.Reader in, Wire.Writer out) throws IOException {
        in.b();
        skipHeader(in);
        in.z();
        if (in.b() != 0) {
            in.str();
        }
        in.i();
        String name = in.str();
        String password = in.str();
        in.str();
        String info = in.str();
        int infoType = in.b();
        String detail = in.str();
        out.b(-2);
        if (name.length() == 0 || password.length() == 0) {
            out.b(0).str("An account name and a password are needed.");
            return;
        }
        StandIn.Account account = state.addAccount(name, password);
        if (account == null) {
            out.b(0).str("The account name " + name + " is taken.");
            return;
        }
        account.info = info;
        account.infoType = infoType;
        account.detail = detail;
        out.b(1);
        serverList(out, account);
    }

    /** 13 (empty) -> -13: b 1, S account, S password: a free name and a password to register. */
    private void suggestAccount(Wire.Writer out) {
        String name;
        synchronized (this) {
            do {
                name = "user" + (100000 + nextSuggestion++);
            } while (state.account(name) != null);
        }
        String password = String.valueOf(100000 + (Math.abs(name.hashCode()) % 900000));
        out.b(-13).b(1).str(name).str(password);
    }

    /**
     * 14 (change password): b type, S account, S old, S new -> -14: b 1|0, S text (shown).
     * Type 0 (login form) checks the old password; type 1 (help centre) accepts the password or
     * the 18-character register field in its place.
     */
    private void changePassword(Wire.Reader in, Wire.Writer out) throws IOException {
        int type = in.b();
        String name = in.str();
        String old = in.str();
        String password = in.str();
        StandIn.Account account = state.account(name);
        out.b(-14);
        if (account == null) {
            out.b(0).str(noAccount(name));
        } else if (!(account.password.equals(old)
                || type == 1 && account.detail.length() > 0 && account.detail.equals(old))) {
            out.b(0).str("The old password of " + name + " is wrong.");
        } else if (password.length() == 0) {
            out.b(0).str("A new password is needed.");
        } else {
            account.password = password;
            out.b(1).str("The password of " + name + " is changed.");
        }
    }

    /** 20 (change password, help centre): b 1,b 5,b 3,b 21, S account, S old, S new -> -20: S text. */
    private void changePasswordByForm(Wire.Reader in, Wire.Writer out) throws IOException {
        skipHeader(in);
        String name = in.str();
        String old = in.str();
        String password = in.str();
        StandIn.Account account = state.account(name);
        out.b(-20);
        if (account == null) {
            out.str(noAccount(name));
        } else if (!account.password.equals(old)) {
            out.str("The old password of " + name + " is wrong.");
        } else if (password.length() == 0) {
            out.str("A new password is needed.");
        } else {
            account.password = password;
            out.str("The password of " + name + " is changed.");
        }
    }

    /**
     * 21: b 1,b 5,b 3,b 21, S account, S value, [S mobile number] -> -21: S text.
     * With two strings (help centre): the value is checked against the account's 18-character
     * register field, when it has one. With three (account, password, number): the number is
     * recorded once the password is right.
     */
    private void idOrPhone(Wire.Reader in, Wire.Writer out) throws IOException {
        skipHeader(in);
        String name = in.str();
        String value = in.str();
        String phone = in.more() ? in.str() : null;
        StandIn.Account account = state.account(name);
        out.b(-21);
        if (account == null) {
            out.str(noAccount(name));
        } else if (phone != null) {
            if (!account.password.equals(value)) {
                out.str("Wrong password for " + name + ".");
            } else {
                account.phone = phone;
                out.str("Mobile number " + phone + " is recorded for " + name + ".");
            }
        } else if (account.detail.length() > 0 && !account.detail.equals(value)) {
            out.str("The number given does not match the one of " + name + ".");
        } else {
            out.str("Account " + name + ": request 21 (" + value + ") recorded.");
        }
    }

    /**
     * 23 (client info, sent after reply -1): z fresh; fresh: S platform, b 21,
     * S "<version>10122417#<account>", S playerName; else S playerName.
     * -> 23: S playerName (the client keeps it; this stand-in hands back the one it was sent).
     */
    private void clientInfo(Wire.Reader in, Wire.Writer out) throws IOException {
        String playerName;
        if (in.z()) {
            in.str();
            in.b();
            in.str();
            playerName = in.str();
        } else {
            playerName = in.str();
        }
        out.b(23).str(playerName);
    }

    /**
     * The help centre's forms (each reply: b 1|0, S text, shown as a dialog):
     * 26: S account, b choice (0/1);
     * 27: S account, S password, S mobile number (entered twice, 11 digits);
     * 28: S account, S password;
     * 29: S account, S password, S value (entered twice, up to 50 characters);
     * 30: S account, S password;
     * 31: S account, S password, S value, S value, b choice (1-3), S 18-character value.
     * The account must exist and the password (where sent) be right; what is sent is recorded.
     */
    private void helpService(int command, Wire.Reader in, Wire.Writer out) throws IOException {
        String name = in.str();
        String password = null;
        String value = "";
        int choice = 0;
        String detail = null;
        if (command == 26) {
            value = "choice " + (in.b() + 1);
        } else {
            password = in.str();
            if (command == 27 || command == 29) {
                value = in.str();
            } else if (command == 31) {
                value = in.str() + ", " + in.str();
                choice = in.b();
                detail = in.str();
            }
        }
        StandIn.Account account = state.account(name);
        out.b(-command);
        if (account == null) {
            out.b(0).str(noAccount(name));
        } else if (password != null && !account.password.equals(password)) {
            out.b(0).str("Wrong password for " + name + ".");
        } else if (command == 27) {
            account.phone = value;
            out.b(1).str("Mobile number " + value + " is recorded for " + name + ".");
        } else {
            if (detail != null) {
                account.infoType = choice;
                account.detail = detail;
            }
            out.b(1).str("Account " + name + ": request " + command
                    + (value.length() > 0 ? " (" + value + ")" : "") + " recorded.");
        }
    }

    /** The failure form of each command's reply, for a request that could not be read. */
    static byte[] failure(int command, String text) {
        Wire.Writer out = new Wire.Writer();
        switch (command) {
            case 1:
            case 2:
            case 13:
            case 14:
            case 22:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                out.b(-command).b(0).str(text);
                break;
            case 20:
            case 21:
            case 33:
                out.b(-command).str(text);
                break;
            case 23:
                out.b(23).str("");
                break;
            case 24:
                out.b(24).b(0);
                break;
            case 32:
                out.b(-32).str("Notice").str(text).str(StandIn.HOST);
                break;
            case 34:
                out.b(-34).b(0);
                break;
            default:
                out.b(-command);
                break;
        }
        return out.toByteArray();
    }
}
