/*
 * Stand-in for the game's two servers, which cannot be had: the login server (HTTP, the one the
 * client's HttpSender and ServerRequest talk to; LoginServer) and the game server (TCP, the one
 * SocketClient and MessageLoop talk to; GameServer). One plain desktop program that listens on
 * 127.0.0.1 only, answers the client in the formats the client's own code reads and writes, and
 * keeps its accounts in memory.
 *
 *   java -cp <classes> standin.StandIn [--login PORT] [--game PORT] [--channels DIR]
 *
 * The default ports are those that stubs/standin-res/Channels.bin names; port 0 picks a free one.
 * --channels DIR writes DIR/Channels.bin naming the ports in use. In a test:
 *   StandIn servers = StandIn.start(0, 0); servers.writeChannels(dir); ... servers.stop();
 */
package standin;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandIn {

    /** The only address the stand-in listens on and names. */
    public static final String HOST = "127.0.0.1";
    /** Default ports: the ports of the addresses the client names (login host :8080, game :1888). */
    public static final int LOGIN_PORT = 8080;
    public static final int GAME_PORT = 1888;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private int nextUserId = 10001;
    private LoginServer login;
    private GameServer game;

    private StandIn() {
    }

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public static StandIn start(int loginPort, int gamePort) throws IOException {
        StandIn servers = new StandIn();
        try {
            servers.game = new GameServer(servers, gamePort);
            servers.login = new LoginServer(servers, loginPort);
        } catch (IOException e) {
            servers.stop();
            throw e;
        }
        return servers;
    }

    public int loginPort() {
        return login.port();
    }

    public int gamePort() {
        return game.port();
    }

    /** "127.0.0.1:port" of the login server: the login host and gateway Channels.bin names. */
    public String loginHost() {
        return HOST + ":" + loginPort();
    }

    /** "127.0.0.1:port" of the game server: the address the login reply's server list names. */
    public String gameHost() {
        return HOST + ":" + gamePort();
    }

    public void stop() {
        if (login != null) {
            login.stop();
        }
        if (game != null) {
            game.stop();
        }
    }

    /** Writes dir/Channels.bin naming this stand-in's login server; returns the file. */
    public File writeChannels(File dir) throws IOException {
        return writeChannels(dir, loginPort());
    }

    /**
     * Writes dir/Channels.bin in the form GameMIDlet.loadChannels reads: four UTF strings, the area
     * code, the login host (also the gateway of the gateway line), the website URL and the default
     * URL, all on 127.0.0.1.
     */
    public static File writeChannels(File dir, int loginPort) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "Channels.bin");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeUTF("0001");
            out.writeUTF(HOST + ":" + loginPort);
            out.writeUTF("http://" + HOST + ":" + loginPort + "/");
            out.writeUTF("http://" + HOST + ":" + loginPort + "/");
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Adds an asset file the client does not ship (store index as GameProtocol.sendItemList sends
     * it: 0 img, 1 obj, 2 scn, 3 pgg, 4 wmp): the scene's resource list names it from then on and
     * the game server serves it when asked (opcode 11).
     */
    public void addAsset(int store, int id, byte[] file) {
        game.world().addAsset(store, id, file);
    }

    // ---------------------------------------------------------------- accounts

    /** Adds an account (as registering does); null if the name is taken. */
    public synchronized Account addAccount(String name, String password) {
        if (accounts.containsKey(name)) {
            return null;
        }
        Account account = new Account(name, password, nextUserId++);
        accounts.put(name, account);
        return account;
    }

    /**
     * Gives an account a new name and password (the game server's in-game registration of a guest
     * account); false if the name is taken by another account.
     */
    public synchronized boolean renameAccount(Account account, String name, String password) {
        Account other = accounts.get(name);
        if (other != null && other != account) {
            return false;
        }
        accounts.remove(account.name);
        account.name = name;
        account.password = password;
        accounts.put(name, account);
        return true;
    }

    public synchronized Account account(String name) {
        return accounts.get(name);
    }

    public synchronized Account accountById(int userId) {
        for (Account account : accounts.values()) {
            if (account.userId == userId) {
                return account;
            }
        }
        return null;
    }

    /** An account of the stand-in; its fields change under the StandIn's lock. */
    public static final class Account {
        public volatile String name;
        public final int userId;
        public volatile String password;
        /** Optional register fields: the text field, the choice (1-3) and the 18-character field. */
        public volatile String info = "";
        public volatile int infoType;
        public volatile String detail = "";
        /** Mobile number recorded by the help centre (cmd 27, or cmd 21 with a number). */
        public volatile String phone = "";
        /** The role the game server last entered with; quick continue (cmd 22) names it. */
        public volatile int roleId;
        /** Upgraded in the game (opcodes 182 and 184). */
        public volatile boolean upgraded;

        Account(String name, String password, int userId) {
            this.name = name;
            this.password = password;
            this.userId = userId;
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws IOException {
        int loginPort = LOGIN_PORT;
        int gamePort = GAME_PORT;
        File channels = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--login")) {
                loginPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--game")) {
                gamePort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--channels")) {
                channels = new File(args[i + 1]);
            } else {
                System.err.println("usage: standin.StandIn [--login PORT] [--game PORT] [--channels DIR]");
                System.exit(2);
            }
        }
        final StandIn servers = start(loginPort, gamePort);
        if (channels != null) {
            servers.writeChannels(channels);
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                servers.stop();
            }
        });
        System.out.println("stand-in login server http://" + servers.loginHost()
                + "/, game server " + servers.gameHost());
    }
}
