/*
 * Tests the social traffic a second game connection can trigger, and the checks the in-game forms
 * make before they send anything. Player logs in over a plain socket with the same frame format
 * the client uses, and a daemon thread then keeps reading its incoming frames; Msg builds one
 * request body with length-prefixed strings. The social tests send a Msg from that player and wait
 * for the prompt or history line it causes on the client. The form tests open an InfoScreen in a
 * given mode, fill it and read the alert it refuses with through submit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The social jobs the client's code reaches (team invitations, mail and chat from other players),
 * each as a user sees it against the stand-in, and the rules of the in-game forms (InfoScreen).
 */
@RunWith(Emu.Fresh.class)
public class SocialTest {

    /**
     * Another player: a plain game-server connection that plays a guest role in the same world
     * and sends requests as its own client would.
     */
    static final class Player {
        /**
         * The streams are big-endian, as DataInput and DataOutput always are, matching the frame
         * layout read and written below.
         */
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;
        /**
         * These four are filled from the login reply and sent again in the later requests of the
         * constructor.
         */
        int userId;
        String password;
        int roleId;
        String name;

        Player(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // One frame the server sends first is read and discarded before the first request is
            // sent.
            frame();
            Msg m = new Msg(271).b(1).b(5).b(3).b(1).str("");
            send(m);
            DataInputStream r = frame();
            // The first short of a body is its opcode, so frames until the reply carrying 271 are
            // skipped.
            while (r.readShort() != 271) {
                r = frame();
            }
            // One byte of the reply is skipped before the fields kept.
            r.readByte();
            userId = r.readInt();
            password = r.readUTF();
            roleId = r.readInt();
            name = r.readUTF();
            // The same byte fields go out again, with the user id and password from the reply
            // appended; the next request adds the role id as well.
            send(new Msg(277).str("").b(1).b(5).b(3).b(1).str("").i(userId).str(password));
            send(new Msg(6).b(1).b(5).b(3).b(1).str("").i(userId).str(password).i(roleId));
            send(new Msg(10));
            // Keeps reading frames so incoming data is consumed while the test does not read; once
            // the socket closes, the IOException ends the thread. As a daemon it does not keep the
            // JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    while (true) {
                        frame();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            drain.setDaemon(true);
            drain.start();
        }

        /** One server frame's body. */
        private DataInputStream frame() throws IOException {
            // Reads shorts until the marker, then the unsigned length, then a byte and an int. The
            // length counts itself and everything after it, so len - 7 bytes remain: for a 3-byte
            // payload the sender writes 12, and the reader takes 1 + 4 bytes, then 5 (opcode plus
            // payload).
            while (in.readShort() != 0x2425) {
            }
            // The mask keeps lengths above 32767 from turning negative.
            int len = in.readShort() & 0xFFFF;
            in.readByte();
            in.readInt();
            byte[] body = new byte[len - 7];
            in.readFully(body);
            return new DataInputStream(new java.io.ByteArrayInputStream(body));
        }

        /**
         * Synchronized so that two concurrent calls cannot interleave their frame bytes on the
         * stream. The length written is 9 plus the payload: 2 for itself, 1 for the byte, 4 for
         * the int and 2 for the opcode.
         */
        synchronized void send(Msg m) throws IOException {
            byte[] payload = m.bytes.toByteArray();
            out.writeShort(0x2425);
            out.writeShort(9 + payload.length);
            out.writeByte(1);
            out.writeInt(0);
            out.writeShort(m.opcode);
            out.write(payload);
            out.flush();
        }

        void close() throws IOException {
            socket.close();
        }
    }

    /** A request: opcode and fields as the client's ByteStream writes them. */
    static final class Msg {
        final int opcode;
        /**
         * data writes into bytes, so every b, i and str call adds to the payload that send copies
         * out.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Msg(int opcode) {
            this.opcode = opcode;
        }

        /**
         * Only the low 8 bits of v are written.
         */
        Msg b(int v) throws IOException {
            data.writeByte(v);
            return this;
        }

        Msg i(int v) throws IOException {
            data.writeInt(v);
            return this;
        }

        /**
         * Writes a big-endian short byte count and then the UTF-8 bytes, so "Aria" becomes 0x0004
         * followed by four bytes, and "" is just 0x0000.
         */
        Msg str(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            data.writeShort(b.length);
            data.write(b);
            return this;
        }
    }

    static int roleId(GameScreen g) {
        return ((PlayerState) g.gameState.currentEntity).id;
    }

    /** The text of the prompt shown over the world (the messages queue), or null. */
    static String prompt(GameScreen g) {
        // Only the first queued message is read; null means no prompt is up.
        return g.gameState.messages.size() == 0 ? null : ((Message2) g.gameState.messages.elementAt(0)).text;
    }

    // another player invites; the user says yes and is in the team the server lists. A team
    // line (32) is refused out of a team and reaches the other member in it.
    @Test
    public void teamInvitationAcceptedJoinsTheTeam() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        Player other = new Player(emu.server.gamePort());
        // Before any team exists, row 222's line is refused with the alert for text 490, and the
        // form comes back; it is then left with backCommand.
        InfoScreen refused = PlayerMailChatTest.form(g, 222);
        emu.fill("Hi team");
        PlayerMailChatTest.choose(refused, "altConfirmCommand");
        emu.until(() -> emu.screen() instanceof Alert && text(490).equals(((Alert) emu.screen()).getString()));
        emu.until(() -> emu.screen() == refused);
        PlayerMailChatTest.choose(refused, "backCommand");
        // The invitation names the user's role id. Key -6 accepts it, after which the client's
        // activeIds holds both members and the prompt is gone.
        other.send(new Msg(57).i(roleId(g)));
        emu.until(() -> prompt(g) != null && prompt(g).startsWith(other.name));
        emu.key(-6);
        emu.until(() -> g.gameState.activeIds.size() == 2);
        assertTrue(g.gameState.activeIds.containsKey(String.valueOf(other.roleId)));
        assertEquals(null, prompt(g));
        // The same line from row 222 now goes through and ends up in the other role's heard list
        // on the server.
        InfoScreen line = PlayerMailChatTest.form(g, 222);
        emu.fill("Hi team");
        PlayerMailChatTest.choose(line, "altConfirmCommand");
        List<String> heard = Emu.get(WorldTest.role(other.name), "heard");
        emu.until(() -> heard.contains("Aria: Hi team"));
        other.close();
    }

    /** The lines of the message history at the foot of the world, newest last. */
    static String history(GameScreen g) {
        // Each history entry is a Blit, and the text of each one becomes one line.
        StringBuilder b = new StringBuilder();
        for (Object o : g.gameState.messageHistory) {
            b.append(((Blit) o).text).append('\n');
        }
        return b.toString();
    }

    // what another player says comes up in the history over the world.
    @Test
    public void chatOfAnotherPlayerIsShown() throws Exception {
        GameScreen g = Emu.toWorld();
        Player other = new Player(Emu.emu().server.gamePort());
        other.send(new Msg(58).str("Hello, Aria"));
        Emu.emu().until(() -> history(g).contains(other.name + ": Hello, Aria"));
        other.close();
    }

    // mail another player sends is announced; the notice goes with OK.
    @Test
    public void mailFromAnotherPlayerIsAnnounced() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        Player other = new Player(emu.server.gamePort());
        // The fields name the user "Aria" as recipient; the client announces the mail with its
        // subject, and -6 dismisses the notice.
        other.send(new Msg(336).b(1).b(5).b(3).b(1).str("Aria").str("Slimes").str("Three by the well."));
        emu.until(() -> ("Mail from " + other.name + ": Slimes").equals(prompt(g)));
        emu.key(-6);
        emu.until(() -> prompt(g) == null);
        other.close();
    }

    // a trade request of another player is put to the user.
    @Test
    public void tradeRequestOfAnotherPlayerIsShown() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        Player other = new Player(emu.server.gamePort());
        // The request carries the user's role id; the client stores the requester's name in
        // lastMessage as well as showing the prompt.
        other.send(new Msg(375).i(roleId(g)).b(0));
        emu.until(() -> prompt(g) != null && prompt(g).contains(other.name));
        assertEquals(other.name, g.gameState.lastMessage);
        other.close();
    }

    // ---- rules of the in-game forms (InfoScreen)

    static String text(int key) {
        // Looks the key up in string table 1, so expectations follow the same texts the client
        // shows.
        return Strings.get((byte) 1, key);
    }

    /**
     * Shows the form, types the texts into its fields, confirms: the alert it answers with, once
     * the alert has gone back to the form.
     */
    static String submit(GameScreen g, Displayable form, String... fields) {
        Emu emu = Emu.emu();
        // The form is shown directly rather than through a menu row, so any mode can be tested on
        // its own.
        g.showScreen(form);
        emu.until(() -> emu.screen() == form);
        emu.fill(fields);
        emu.command(Command.OK);
        emu.until(() -> emu.screen() instanceof Alert);
        String alert = ((Alert) emu.screen()).getString();
        // the alert times out back to the form, still filled in
        emu.until(() -> emu.screen() == form);
        return alert;
    }

    static InfoScreen form(GameScreen g, int mode) {
        return new InfoScreen(mode, false, null, g, 0);
    }

    @Test
    public void nameAndMailFormsRefuseWhatTheyCannotSend() throws Exception {
        GameScreen g = Emu.toWorld();
        // Each pair is a form mode and the text it refuses the user's own name with; for example,
        // mode 3 must answer with text 172.
        int[][] ownName = {{3, 172}, {4, 175}, {5, 174}, {6, 173}, {30, 176}};
        for (int[] rule : ownName) {
            assertEquals("mode " + rule[0], text(rule[1]), submit(g, form(g, rule[0]), "Aria"));
        }
        assertEquals(text(277), submit(g, form(g, 3), ""));
        InfoScreen mail = form(g, 8);
        // The mail form's three fields must cap input at 10, 12 and 150 characters, in field
        // order.
        int[] limits = {10, 12, 150};
        for (int i = 0; i < 3; i++) {
            assertEquals(limits[i], ((TextField) mail.get(i)).getMaxSize());
        }
        assertEquals(text(277), submit(g, mail, "Aria", "Slimes", ""));
        Emu emu = Emu.emu();
        // The user's own name is accepted as a mail recipient, so this mail goes through and the
        // prompt confirms it.
        InfoScreen sent = form(g, 8);
        g.showScreen(sent);
        emu.until(() -> emu.screen() == sent);
        emu.fill("Aria", "Slimes", "Three by the well.");
        emu.command(Command.OK);
        emu.until(() -> "Mail to Aria sent.".equals(prompt(g)));
    }

    @Test
    public void accountFormsCheckTheirFields() throws Exception {
        GameScreen g = Emu.toWorld();
        // In mode 17 each case breaks one rule: all fields empty (1585), an underscore in a
        // password (1586), a 3-letter password (1603), the two new entries differing (292), and
        // the new password equal to the old (293).
        assertEquals(text(1585), submit(g, form(g, 17), "", "", "", ""));
        assertEquals(text(1586), submit(g, form(g, 17), "player1", "secret_1", "secret2", "secret2"));
        assertEquals(text(1603), submit(g, form(g, 17), "player1", "abc", "abc", "abc"));
        assertEquals(text(292), submit(g, form(g, 17), "player1", "secret1", "secret2", "secret3"));
        assertEquals(text(293), submit(g, form(g, 17), "player1", "secret1", "secret1", "secret1"));
        // In mode 16 each case breaks one rule: all empty (286), fourth field empty (287),
        // passwords differing (291), an underscore in the name (288), a 3-letter name (289), and
        // fifth field empty (290).
        assertEquals(text(286), submit(g, form(g, 16), "", "", "", "", "", ""));
        assertEquals(text(287), submit(g, form(g, 16), "abcdef", "secret1", "secret1", "", "q", "a"));
        assertEquals(text(291), submit(g, form(g, 16), "abcdef", "secret1", "secret2", "1234", "q", "a"));
        assertEquals(text(288), submit(g, form(g, 16), "abc_de", "secret1", "secret1", "1234", "q", "a"));
        assertEquals(text(289), submit(g, form(g, 16), "abc", "secret1", "secret1", "1234", "q", "a"));
        assertEquals(text(290), submit(g, form(g, 16), "abcdef", "secret1", "secret1", "1234", "", "a"));
    }

    @Test
    public void marketFormsCheckTheirNumbers() throws Exception {
        GameScreen g = Emu.toWorld();
        // In the mode 9 form, an empty third field with 75 in the second gives 278, a second field
        // above the third gives 279, and an empty second field gives 280.
        assertEquals(text(278), submit(g, new InfoScreen("", g, 9), "sword", "75", ""));
        assertEquals(text(279), submit(g, new InfoScreen("", g, 9), "sword", "20", "10"));
        assertEquals(text(280), submit(g, new InfoScreen("", g, 9), "sword", "", "70"));
        // the third level's last row opens its fourth level as the others do
        InfoScreen search = new InfoScreen("", g, 9);
        // Each pair is an item index and the choice picked there; itemStateChanged is called
        // directly because setSelectedIndex alone does not notify the form.
        for (int[] pick : new int[][] {{5, 1}, {6, 2}, {7, 7}}) {
            ChoiceGroup choice = (ChoiceGroup) search.get(pick[0]);
            choice.setSelectedIndex(pick[1], true);
            search.itemStateChanged(choice);
        }
        // Nine items show that the last pick added the fourth-level choice as a new item.
        assertEquals(9, search.size());
        assertEquals(text(284), submit(g, new InfoScreen("", g, 15), "", "", "", "", "", "", ""));
        assertEquals(text(285), submit(g, new InfoScreen("", g, 15), "1", "2", "3", "1", "2", "3", ""));
        // The 20 passed to the constructor is the limit: an empty entry gets text 440 with a
        // fullwidth exclamation mark, and 25 gets text 295 followed by the limit and an
        // ideographic full stop.
        assertEquals(text(440) + "\uff01", submit(g, new InfoScreen("", g, 18, 20), ""));
        assertEquals(text(295) + "20\u3002", submit(g, new InfoScreen("", g, 18, 20), "25"));
        assertEquals(text(297), submit(g, new InfoScreen("", g, 28), "1", "0", "0"));
        assertEquals(text(440) + "\uff01", submit(g, form(g, 32), "0"));
    }
}
