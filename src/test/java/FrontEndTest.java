/*
 * Drives the login front end through whole user journeys: each test boots through Emu, presses key
 * codes, fills native forms, waits for screen states, then checks screens, statics, record stores
 * or messages. The static helpers chain together: menu boots to the main menu, loginForm opens the
 * form from it, credentials types an account and password, serverList logs in, and helpService
 * runs one help-centre item. FrontEndRulesTest uses some of these helpers too. Screen state and
 * texts are read by field name through Emu.get, and each until wait keeps the next key press from
 * landing before the screen it is meant for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

/** The front end's jobs, each as a user does it, from the start against the stand-in. */
@RunWith(Emu.Fresh.class)
public class FrontEndTest {

    /**
     * Reads LoginScreen's screenState by field name, since every journey is keyed on it.
     */
    static int state(LoginScreen s) {
        return (Byte) Emu.get(s, "screenState");
    }

    /**
     * Reads the message text that the status and help screens show.
     */
    static String status(LoginScreen s) {
        return Emu.get(s, "statusText");
    }

    /** First run: splash (sound off), music prompt (no), the direct line: the main menu. */
    static LoginScreen menu() throws IOException {
        return menu(0);
    }

    /** The same with Channels.bin naming another login server, if loginPort is not 0. */
    static LoginScreen menu(int loginPort) throws IOException {
        // The wait for state 16 keeps the second key pair from arriving before the prompt it
        // answers. The menu is state 1.
        LoginScreen s = Emu.bootToLogin(loginPort);
        Emu.emu().key(-5);
        Emu.emu().until(() -> state(s) == 16);
        Emu.emu().key(-2, -5);
        Emu.emu().until(() -> state(s) == 1);
        return s;
    }

    /** First run: splash (sound on), music prompt (yes), the direct line: the main menu. */
    static LoginScreen musicMenu() throws IOException {
        // Two down-and-fire pairs follow before the menu (state 1) is reached.
        LoginScreen s = Emu.bootToLogin(0, -6);
        Emu.emu().key(-2, -5, -2, -5);
        Emu.emu().until(() -> state(s) == 1);
        return s;
    }

    /** The login form (main menu row 1); its focus starts on Register (element 6). */
    static LoginScreen loginForm() throws IOException {
        return loginForm(menu());
    }

    /** The same from the main menu given. */
    static LoginScreen loginForm(LoginScreen s) {
        // Down and fire on the menu open the form, and state 3 marks it ready for keys.
        Emu.emu().key(-2, -5);
        Emu.emu().until(() -> state(s) == 3);
        return s;
    }

    /** From Register up to the password field, fire: the native form; both fields typed, OK. */
    static void credentials(LoginScreen s, String account, String password) {
        Emu emu = Emu.emu();
        // -3, two presses of -1 and fire move focus from Register to the password field and open
        // the native form. The wait keeps fill from running before the form shows.
        emu.key(-3, -1, -1, -5);
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill(account, password);
        emu.command(Command.OK);
        // Coming back to s means OK was handled and the form's values have returned to the screen.
        emu.until(() -> emu.screen() == s);
    }

    /** Logs in as a stand-in account: the server list. */
    static LoginScreen serverList() throws IOException {
        return serverList(menu());
    }

    /** The same from the main menu given. */
    static LoginScreen serverList(LoginScreen menu) {
        LoginScreen s = loginForm(menu);
        // The account exists before the credentials are sent, so login succeeds and fire reaches
        // the server list (state 6).
        Emu.emu().server.addAccount("player1", "secret1");
        credentials(s, "player1", "secret1");
        Emu.emu().key(-5);
        Emu.emu().until(() -> state(s) == 6);
        return s;
    }

    /** Help centre (login item 7): item n's form, filled, sent; the reply's text. */
    static String helpService(int item, String... fields) throws IOException {
        LoginScreen s = loginForm();
        Emu emu = Emu.emu();
        emu.server.addAccount("player1", "secret1");
        // From Register, down and fire open the help centre (state 19), and the downs that follow
        // pick the service.
        emu.key(-2, -5);
        emu.until(() -> state(s) == 19);
        for (int i = 0; i < item; i++) {
            emu.key(-2);
        }
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill(fields);
        emu.command(Command.OK);
        // dialogShown marks the reply as on screen, and the help centre must still be the state
        // when it shows.
        emu.until(() -> (Boolean) Emu.get(s, "dialogShown"));
        assertEquals(19, state(s));
        return status(s);
    }

    static DataInputStream userInfo() throws Exception {
        // getRecord returns a copy of the bytes, so the stream still reads after the finally
        // closes the store.
        RecordStore store = RecordStore.openRecordStore("userinfo", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void soundOnAtStartPlaysTheMenuMusic() throws Exception {
        musicMenu();
        assertTrue(MidiPlayer.enabled);
        // Menu music runs only after the sound prompt is answered yes, and then the current menu's
        // player must be in STARTED.
        assertEquals(Player.STARTED, ((Player) Emu.get(GameConfig.currentMenu, "player")).getState());
    }

    // a key released on the title is no answer to the sound prompt after it
    @Test
    public void keyOnTheTitleLeavesTheSoundPromptWaiting() throws Exception {
        Emu emu = Emu.boot();
        // Stage 0 is the title. The key is pressed there, and stage 1 follows.
        emu.until(() -> emu.screen() instanceof GameCanvas2 && Emu.get(emu.screen(), "stage").equals((byte) 0));
        emu.key(-6);
        emu.until(() -> Emu.get(emu.screen(), "stage").equals((byte) 1));
        // After 600 ms the stage must still be 1, because the key pressed on the title must not
        // count as an answer.
        Emu.pause(600);
        assertEquals((byte) 1, (byte) Emu.<Byte>get(emu.screen(), "stage"));
    }

    @Test
    public void directLineIsChosenAndKept() throws Exception {
        menu();
        DataInputStream in = userInfo();
        // The userinfo record starts with a flag and four strings, and the byte after them is 2
        // once the direct line is chosen.
        in.readBoolean();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        assertEquals(2, in.readByte());
        // The login host now points at Emu's server login address.
        assertEquals(Emu.emu().server.loginHost(), GameConfig.loginHost);
    }

    @Test
    public void operatorIdentityFillsTheRegisterForm() throws Exception {
        LoginScreen s = Emu.bootToLogin();
        Emu emu = Emu.emu();
        // Here the first choice at the line prompt is taken, and the menu is given a longer limit
        // of 120 to appear.
        emu.key(-5);
        emu.until(() -> state(s) == 16);
        emu.key(-5);
        emu.until(120, () -> state(s) == 1);
        emu.key(-5);
        // Fire on the menu reaches screen 88, and -6 is pressed only once pageReady is set.
        emu.until(() -> state(s) == 88 && (Boolean) Emu.get(s, "pageReady"));
        emu.key(-6);
        emu.until(() -> emu.screen() instanceof Form);
        String account = ((TextField) ((Form) emu.screen()).get(0)).getString();
        // The register form's first field comes filled with an account that matches 138 followed
        // by eight digits.
        assertTrue(account, account.matches("138\\d{8}"));
    }

    @Test
    public void noticeIsShownAndItsLinkOpened() throws Exception {
        LoginScreen s = menu();
        Emu emu = Emu.emu();
        // Fire on the menu shows the notice (state 88), and its title and body are read from the
        // screen's fields.
        emu.key(-5);
        emu.until(() -> state(s) == 88);
        assertEquals("Notice", Emu.get(s, "noticeTitle"));
        assertTrue(((String) Emu.get(s, "noticeBody")).startsWith("Welcome."));
        // Down and '0' open the notice link, and its address appears in Emu.messages.
        emu.key(-2, '0');
        emu.until(() -> Emu.messages.toString().contains("http://" + emu.server.loginHost() + "/notice"));
    }

    @Test
    public void registeringShowsTheAccountThenTheServerList() throws Exception {
        LoginScreen s = menu();
        Emu emu = Emu.emu();
        emu.key(-5);
        emu.until(() -> state(s) == 88 && (Boolean) Emu.get(s, "pageReady"));
        emu.key(-6);
        emu.until(() -> emu.screen() instanceof Form);
        // The form takes the account and the password twice. State 9 with nextState 1 shows the
        // new account before fire goes on to the server list.
        emu.fill("newuser1", "secret12", "secret12");
        emu.command(Command.OK);
        emu.until(() -> state(s) == 9 && s.nextState == 1);
        assertEquals("newuser1", GameConfig.inputValues[0]);
        emu.key(-5);
        emu.until(() -> state(s) == 6);
    }

    @Test
    public void loginShowsTheServerList() throws Exception {
        LoginScreen s = serverList();
        // Column 1 of the first row holds the server name.
        assertEquals("Stand-in", ((String[][]) Emu.get(s, "serverList"))[0][1]);
    }

    @Test
    public void accountAndPasswordAreEditedInTheForm() throws Exception {
        LoginScreen s = loginForm();
        // After the form, the two edit fields hold the typed values and focus sits on element 5.
        credentials(s, "player1", "secret1");
        assertEquals("player1", LoginScreen.getEditFieldOf(s, 0).text);
        assertEquals("secret1", LoginScreen.getEditFieldOf(s, 1).text);
        assertEquals(5, s.uiForm.activeId);
    }

    @Test
    public void anUncheckedRememberKeepsNoCredentials() throws Exception {
        LoginScreen s = loginForm();
        Emu emu = Emu.emu();
        emu.server.addAccount("player1", "secret1");
        // From Register, -3, -1 and fire turn Remember off. Then -2 and -4 bring focus back to
        // Register, where credentials() expects to start.
        emu.key(-3, -1, -5);
        assertFalse(LoginScreen.rememberAccount);
        emu.key(-2, -4);
        credentials(s, "player1", "secret1");
        emu.key(-5);
        emu.until(() -> state(s) == 6);
        // With Remember off, the saved record has a false flag and empty account and password
        // strings.
        DataInputStream in = userInfo();
        assertFalse(in.readBoolean());
        assertEquals("", in.readUTF());
        assertEquals("", in.readUTF());
    }

    @Test
    public void quickContinueEntersTheGame() throws Exception {
        LoginScreen s = serverList();
        Emu emu = Emu.emu();
        // -7 on the server list returns to the menu with row 2 selected, and fire there enters the
        // game directly.
        emu.key(-7);
        emu.until(() -> state(s) == 1);
        assertEquals(2, s.menuIndex);
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof GameScreen);
        // The game connects to the game host that Emu's server reports.
        assertEquals("socket://" + emu.server.gameHost(), SocketClient.SERVER_URL);
    }

    @Test
    public void passwordIsChanged() throws Exception {
        LoginScreen s = loginForm();
        Emu emu = Emu.emu();
        emu.server.addAccount("player1", "secret1");
        // From Register, down, -3 and fire open the change-password form with four fields:
        // account, old password, and the new password twice.
        emu.key(-2, -3, -5);
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("player1", "secret1", "secret2", "secret2");
        emu.command(Command.OK);
        emu.until(() -> state(s) == 9 && s.nextState == 2);
        assertEquals("The password of player1 is changed.", status(s));
    }

    @Test
    public void helpCentreServiceAnswers() throws Exception {
        // Item 0 takes only the account, and the reply text comes back as is.
        assertEquals("Account player1: request 26 (choice 1) recorded.", helpService(0, "player1"));
    }

    @Test
    public void mobileNumberIsBound() throws Exception {
        // Item 3 takes the account, the password and the number twice.
        assertEquals("Mobile number 13912345678 is recorded for player1.",
                helpService(3, "player1", "secret1", "13912345678", "13912345678"));
    }

    @Test
    public void clearingDataEmptiesTheAssetStores() throws Exception {
        LoginScreen s = loginForm();
        Emu emu = Emu.emu();
        // A record is put in img first so that the emptying can be seen.
        RecordStore img = RecordStore.openRecordStore("img", true);
        img.addRecord(new byte[] {1, 2, 3}, 0, 3);
        emu.key(-2, -2, -5);
        // Once subStage reaches 7, img must be empty. subStage then goes back to 0 when clearing
        // ends.
        emu.until(() -> s.subStage == 7);
        img = RecordStore.openRecordStore("img", true);
        assertEquals(0, img.getNumRecords());
        emu.until(() -> s.subStage == 0);
    }

    @Test
    public void choosingAServerEntersTheGame() throws Exception {
        LoginScreen s = serverList();
        Emu emu = Emu.emu();
        // Fire on the first server enters the game, after which tabIndex is 1.
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof GameScreen);
        assertEquals("socket://" + emu.server.gameHost(), SocketClient.SERVER_URL);
        assertEquals(1, GameConfig.tabIndex);
    }

    @Test
    public void gameIntroIsShownAndLeft() throws Exception {
        LoginScreen s = menu();
        Emu emu = Emu.emu();
        // Three downs and fire open the game intro (state 4), and -7 returns to the menu.
        emu.key(-2, -2, -2, -5);
        emu.until(() -> state(s) == 4);
        assertTrue(((String) Emu.get(s, "scrollText")).startsWith("Welcome to the game!"));
        emu.key(-7);
        emu.until(() -> state(s) == 1);
    }

    @Test
    public void aboutPageShowsAndReturns() throws Exception {
        LoginScreen s = menu();
        Emu emu = Emu.emu();
        // Two presses of -1 and fire open the about page (state 5), and -7 returns to the menu.
        emu.key(-1, -1, -5);
        emu.until(() -> state(s) == 5);
        emu.key(-7);
        emu.until(() -> state(s) == 1);
    }

    @Test
    public void mandatoryUpdateOpensItsAddressAndExits() throws Exception {
        // This local server answers command 1 with an update reply and any other command with a
        // fixed five-byte reply. menu(port) points the login line at it.
        HttpServer login = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        login.createContext("/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            // The request's length prefix is skipped, and the next byte is the command.
            in.readShort();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(bytes);
            if (in.readByte() == 1) {
                // Two placeholder length bytes come first, then -1 and 3, then the message and the
                // address as UTF strings.
                reply.write(new byte[] {0, 0, -1, 3});
                reply.writeUTF("Update needed");
                reply.writeUTF("127.0.0.1/new.jad");
            } else {
                reply.write(new byte[] {0, 0, 23, 0, 0});
            }
            byte[] body = bytes.toByteArray();
            // The length is set once the body is built. For the update reply that is 4 + 15 + 19 =
            // 38 bytes, so body[1] = 36. body[0] stays 0, which only holds while body.length - 2
            // is below 256.
            body[1] = (byte) (body.length - 2);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        login.start();
        try {
            LoginScreen s = loginForm(menu(login.getAddress().getPort()));
            Emu emu = Emu.emu();
            // Any credentials work here because this server replies without checking them.
            credentials(s, "player1", "secret1");
            emu.key(-5);
            // State 9 with nextState 21 shows the update message, and fire then opens the address
            // and exits.
            emu.until(() -> state(s) == 9 && s.nextState == 21);
            assertEquals("Update needed", status(s));
            emu.key(-5);
            emu.until(emu::exited);
            assertTrue(Emu.messages.toString().contains("127.0.0.1/new.jad"));
        } finally {
            login.stop(0);
        }
    }

    @Test
    public void exitOpensTheWebsite() throws Exception {
        LoginScreen s = menu();
        Emu emu = Emu.emu();
        // -1 and fire from the menu reach state 13, and fire leads to state 14. -6 there exits,
        // and the site's root address appears in Emu.messages.
        emu.key(-1, -5);
        emu.until(() -> state(s) == 13);
        emu.key(-5);
        emu.until(() -> state(s) == 14);
        emu.key(-6);
        emu.until(emu::exited);
        assertTrue(Emu.messages.toString().contains("http://" + emu.server.loginHost() + "/"));
    }
}
