/*
 * Checks the low-level rules the login front end relies on. One test runs a local HTTP server that
 * reads each request body as a length-prefixed command and logs how it arrived. The other tests
 * call Strings, RecordCache, SceneManager and TextInput directly with hand-built inputs. The
 * stateful tests call Emu.boot or Emu.bootToLogin first, so the static GameConfig and LoginScreen
 * fields they set and assert on begin from that boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

/** The rules the front-end jobs rest on: framing, strings, stores, layouts, text entry, form checks. */
@RunWith(Emu.Fresh.class)
public class FrontEndRulesTest {

    /**
     * A command goes out as a POST whose body is len+1, the command and its payload: through the
     * gateway with X-Online-Host on the gateway line, straight to the login host on the direct
     * line. The reply, len and bytes, is read and its code acted on; the wait ends with it.
     */
    @Test
    public void httpCommandsAreFramedForEachLine() throws Exception {
        // The handler runs on the server's threads while the test reads the log, so the log is a
        // copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free port, and that port is passed to bootToLogin so the
        // login line points here.
        HttpServer login = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        login.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            // The body opens with a two-byte length, then that many bytes, the first of which is
            // the command. A length of 1 means the command comes alone.
            byte[] body = new byte[in.readShort()];
            in.readFully(body);
            // Each request is logged as method, URI, the X-Online-Host header (null when absent),
            // body length and command, which is the string the asserts compare.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Online-Host") + " " + body.length + " " + body[0]);
            // Command 24 gets length 2 with bytes 24, 0, and any other command gets length 1 with
            // the single byte -9. Both replies use the same length-then-bytes framing.
            byte[] reply = body[0] == 24 ? new byte[] {0, 2, 24, 0} : new byte[] {0, 1, -9};
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        login.start();
        try {
            LoginScreen s = Emu.bootToLogin(login.getAddress().getPort());
            Emu emu = Emu.emu();
            // On the gateway line the X-Online-Host header must carry host:port of this server.
            String host = "127.0.0.1:" + login.getAddress().getPort();
            // The first fire reaches the line prompt (state 16). A second fire takes its first
            // choice, the gateway line, and the menu (state 1) follows once command 24 is
            // answered.
            emu.key(-5);
            emu.until(() -> FrontEndTest.state(s) == 16);
            emu.key(-5);
            emu.until(() -> FrontEndTest.state(s) == 1);
            assertEquals("POST /LoginServer_1_01_05/PowerServlet " + host + " 1 24", requests.get(0));
            // The reply to command 24 has been read, so the screen no longer waits.
            assertFalse(s.awaitingReply);

            // Down and fire open the login form (state 3). The keys after that move through it and
            // back to the menu, where loginStep reads 2.
            emu.key(-2, -5);
            emu.until(() -> FrontEndTest.state(s) == 3);
            emu.key(-2, -3, -2, -5, -2, -2, -5, -5, -7);
            emu.until(() -> FrontEndTest.state(s) == 1);
            assertEquals(2, GameConfig.loginStep);
            emu.key(-5);
            // The next fire sends command 32 straight to the servlet path, with a channelFlag
            // query and no X-Online-Host header. The -9 reply must still end the wait.
            emu.until(() -> requests.size() == 2);
            assertEquals("POST /LoginServer_1_01_05/PowerServlet?channelFlag=f5_2 null 1 32", requests.get(1));
            emu.until(() -> !s.awaitingReply);
        } finally {
            login.stop(0);
        }
    }

    /** Table 0 is built in, table 1 comes from /Language/Language<key/100>.str; keys outside give null. */
    @Test
    public void stringsComeFromTheTableOrTheLanguageFiles() throws Exception {
        // Table 0 holds keys 0 to 10, so 11 and -1 fall outside it.
        assertEquals("\u786e\u5b9a", Strings.get((byte) 0, 0));
        assertEquals("\u8be6\u60c5", Strings.get((byte) 0, 10));
        assertNull(Strings.get((byte) 0, 11));
        assertNull(Strings.get((byte) 0, -1));
        // Key 1446 lives in Language14.str (1446 / 100 = 14) at position 46 (1446 % 100). The file
        // is read by hand past its leading short and 46 strings to get the expected text.
        DataInputStream file = new DataInputStream(Emu.class.getResourceAsStream("/Language/Language14.str"));
        file.readShort();
        for (int i = 0; i < 46; i++) {
            file.readUTF();
        }
        assertEquals(file.readUTF(), Strings.get((byte) 1, 1446));
        assertNull(Strings.get((byte) 1, -1));
        // Table 2 does not exist and gives null.
        assertNull(Strings.get((byte) 2, 1));
    }

    /** userinfo keeps one record, rewritten in place; firstinfo one 5-byte record per key. */
    @Test
    public void userInfoAndFirstInfoAreStoredAndRestored() throws Exception {
        Emu.boot();
        // Values spread over several static holders are saved together, blanked, and then restored
        // by loadUserInfo.
        GameConfig.inputValues[0] = "player1";
        GameConfig.inputValues[7] = "seven";
        GameConfig.loginStep = 1;
        GameConfig.playerName = "13800000001";
        LoginScreen.lastAccount = "last";
        RecordCache.saveUserInfo();
        // The second save, made after changing the account, must overwrite the first; the record
        // count of 1 below confirms it.
        GameConfig.inputValues[0] = "player2";
        RecordCache.saveUserInfo();
        GameConfig.inputValues[0] = "";
        GameConfig.inputValues[7] = "";
        GameConfig.loginStep = 0;
        GameConfig.playerName = "";
        LoginScreen.lastAccount = "";
        // loadUserInfo returns true here and puts all five saved values back.
        assertTrue(RecordCache.loadUserInfo());
        assertEquals("player2", GameConfig.inputValues[0]);
        assertEquals("seven", GameConfig.inputValues[7]);
        assertEquals(1, GameConfig.loginStep);
        assertEquals("13800000001", GameConfig.playerName);
        assertEquals("last", LoginScreen.lastAccount);
        assertEquals(1, RecordStore.openRecordStore("userinfo", false).getNumRecords());

        // Key 7 is saved twice, so applying it must give the later value 4, not 3.
        RecordCache.saveFirstInfo(7, (byte) 3);
        RecordCache.saveFirstInfo(8, (byte) 5);
        RecordCache.saveFirstInfo(7, (byte) 4);
        RecordCache.applyFirstInfo(7);
        assertEquals(4, GameConfig.unlockBits);
        // After key 7 is deleted, applying it leaves unlockBits at 0 while key 8 still yields 5,
        // so deletion touches only its own key.
        RecordCache.deleteFirstInfo(7);
        RecordCache.applyFirstInfo(7);
        assertEquals(0, GameConfig.unlockBits);
        RecordCache.applyFirstInfo(8);
        assertEquals(5, GameConfig.unlockBits);
        // Rewriting key 7 added no record and deleting it removed one, which leaves key 8's alone.
        assertEquals(1, RecordStore.openRecordStore("firstinfo", false).getNumRecords());
    }

    /** A bundled asset gets a 16-byte index record that the next opening of the stores reads back. */
    @Test
    public void bundledAssetsAreIndexed() throws Exception {
        Emu.boot();
        // The count taken before loading is the baseline, because booting may already have filled
        // the index store.
        int records = RecordStore.openRecordStore("index", false).getNumRecords();
        // Type 4 with name "1" is indexed, while name "4321" adds no record, so the count grows by
        // exactly one.
        DataEntry entry = RecordCache.loadEntry((byte) 4, "1");
        RecordCache.loadEntry((byte) 4, "4321");
        assertEquals(records + 1, RecordStore.openRecordStore("index", false).getNumRecords());
        // openStores reads the index again, so the next lookup builds a new DataEntry from the
        // stored record.
        RecordCache.openStores();
        DataEntry read = RecordCache.loadEntry((byte) 4, "1");
        assertTrue(read != entry);
        // The rebuilt entry must match the first in index, file flag, type, state and date, all
        // read back from the stored record.
        assertEquals(entry.infoIndex, read.infoIndex);
        assertTrue(read.isFile());
        assertEquals(4, read.getDataType());
        assertEquals(3, read.state);
        assertEquals(entry.lastDate, read.lastDate);
    }

    /** Each element kind reads its own tail: the element after it still loads where it should. */
    @Test
    public void layoutsLoadEveryElementKind() throws Exception {
        Emu.boot();
        // Each row gives an element kind, the class it must load as, and a tail sized for that
        // kind, with set byte values where that kind's tail needs them.
        Object[][] kinds = {
            {1, MapLabel.class, new byte[9]},
            {2, TextBox.class, new byte[7]},
            {3, ScrollingTextPanel.class, new byte[4]},
            {4, ImageItem.class, new byte[6]},
            {5, LabelledBar.class, new byte[] {1, 0, 0, 10, 0, 0, 0, 5}},
            {6, DateDisplay.class, new byte[3]},
            {7, HighlightedSprite.class, new byte[3]},
            {8, TableView.class, new byte[] {0, 12, 0, 0, 0, 0, 14, 1, 0, 50}},
            {9, OptionList.class, new byte[8]},
            {10, TextInputItem.class, new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0}},
            {11, SpriteProp.class, new byte[4]},
            {12, ItemGrid.class, new byte[] {2, 3}},
        };
        for (Object[] kind : kinds) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A fixed 15-byte layout header comes before the elements. Its last byte is 2, and
            // exactly two elements follow.
            out.write(new byte[] {0, 0, 0, 0, 0, (byte) 176, 0, (byte) 208, -1, 0, 0, 0, 0, 0, 2});
            // Element 1 is the kind under test with its tail. Element 2 is a kind 1 element at
            // left 77 with the 9-byte tail kind 1 uses.
            element(out, (Integer) kind[0], 1, 10);
            out.write((byte[]) kind[2]);
            element(out, 1, 2, 77);
            out.write(new byte[9]);
            SceneManager layout = new SceneManager();
            layout.loadFromStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals(kind[1], layout.getElement((byte) 1).getClass());
            // If a kind reads too few or too many tail bytes, element 2's header is read out of
            // place and its left is no longer 77.
            assertEquals("after kind " + kind[0], 77, layout.getElement((byte) 2).left);
        }
    }

    /**
     * Writes an element header: kind, id, a two-byte left, then 13 bytes that are the same for
     * every element here.
     */
    private static void element(DataOutputStream out, int kind, int id, int left) throws Exception {
        out.writeByte(kind);
        out.writeByte(id);
        out.writeShort(left);
        out.write(new byte[] {0, 20, 0, 40, 0, 20, -1, -1, -1, -1, 0, 0, 0});
    }

    /** Repeated presses of a key step through its letters; a pause or another key starts a new one. */
    @Test
    public void multiTapTypesLetters() throws Exception {
        Emu.boot();
        TextInput input = typing();
        // Two presses of '2' step to its second letter, 'b'. Pressing '3' is another key, so 'b'
        // is closed and 'd' begins.
        input.handleKey('2');
        input.handleKey('2');
        input.handleKey('3');
        assertEquals("bd", text[0]);
        // Fifteen paints let the pause pass, so the next '3' starts a new letter instead of
        // stepping on from 'd', and '1' then adds '1'.
        for (int i = 0; i < 15; i++) {
            input.paint(Image.createImage(240, 320).getGraphics());
        }
        input.handleKey('3');
        input.handleKey('1');
        assertEquals("bdd1", text[0]);
    }

    /** '*' opens the symbol grid; arrows move over it and fire types the symbol under the cursor. */
    @Test
    public void symbolGridTypesSymbols() throws Exception {
        Emu.boot();
        TextInput input = typing();
        // After '*' the grid is painted before any arrow acts on it. Right, down and fire then
        // type '('.
        input.handleKey('*');
        input.paint(Image.createImage(240, 320).getGraphics());
        input.handleKey(-4);
        input.handleKey(-2);
        input.handleKey(-5);
        assertEquals("(", text[0]);
        input.handleKey('*');
        input.paint(Image.createImage(240, 320).getGraphics());
        // After -7 the text is still "(", and the '2' that follows types 'a' as a new letter.
        input.handleKey(-7);
        input.handleKey('2');
        assertEquals("(a", text[0]);
    }

    /**
     * The listener writes each new text into this one-slot array, since a lambda cannot assign a
     * local.
     */
    private final String[] text = new String[1];

    /**
     * Builds an enabled field of at most 8 characters whose listener stores its text in text[0].
     */
    private TextInput typing() {
        TextInput input = new TextInput();
        input.enabled = true;
        input.setMaxLength(8);
        input.listener = t -> text[0] = t;
        return input;
    }

    /** An empty field is refused by the form and by the Login item; a wrong password is shown. */
    @Test
    public void loginFormRefusesEmptyFieldsAndShowsAWrongPassword() throws Exception {
        // Focus starts on Register. Pressing -3 then fire with both fields empty sets inputStatus
        // to 2 instead of logging in.
        LoginScreen s = FrontEndTest.loginForm();
        Emu emu = Emu.emu();
        emu.server.addAccount("player1", "secret1");
        emu.key(-3);
        emu.key(-5);
        assertEquals(2, (byte) Emu.<Byte>get(s, "inputStatus"));
        // Fire again, then two presses of -1 and fire, opens the native form for the fields.
        emu.key(-5);
        emu.key(-1, -1, -5);
        emu.until(() -> emu.screen() instanceof Form);
        // A one-space password is refused by the form with the alert text 1585 of table 1, and the
        // form comes back after the alert.
        emu.fill("player1", " ");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() instanceof Alert);
        assertEquals(Strings.get((byte) 1, 1585), ((Alert) emu.screen()).getString());
        emu.until(() -> emu.screen() instanceof Form);
        // The form accepts a wrong password but the server refuses it. The status screen (state 9)
        // shows the reply, and fire returns to the form (state 3).
        emu.fill("player1", "secret9");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == s);
        emu.key(-5);
        emu.until(() -> FrontEndTest.state(s) == 9 && s.nextState == 2);
        assertEquals("Wrong password for player1.", FrontEndTest.status(s));
        emu.key(-5);
        emu.until(() -> FrontEndTest.state(s) == 3);
    }
}
