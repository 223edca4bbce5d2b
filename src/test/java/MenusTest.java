/*
 * Walks the user up to the village NPCs, opens their talk pages and the pages those pages lead to,
 * and checks the answers the client shows and the balance it keeps. talkTo gets the user to a talk
 * page; topics and topic build on it to reach the Elder's topic list and a single topic; ask
 * reopens that list while the Elder is still targeted; read dismisses queued texts until an
 * expected one appears. The last test skips the world: it serializes a table page with the helper
 * table and loads it through DialogScreen.load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menus' jobs, each as a user does it, against the stand-in. */
@RunWith(Emu.Fresh.class)
public class MenusTest {

    /** In the world, up the path to the NPC, targeted with '*', fire: its talk page. */
    static GameScreen talkTo(int npcId) throws IOException {
        // Holding key -1 until y is at most 150 places the player by the NPCs, and each '*' (key
        // 42) moves the target on; after eight presses the search gives up and the assertion below
        // fails.
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.hold(-1, () -> ((PlayerState) game.currentEntity).y <= 150);
        for (int i = 0; i < 8 && game.world.targetId != npcId; i++) {
            emu.key(42);
        }
        assertEquals(npcId, game.world.targetId);
        // Fire on the targeted NPC opens its talk page, which actionFlag 17 marks.
        emu.key(-5);
        emu.until(() -> game.actionFlag == 17);
        return g;
    }

    /** The text the user reads over the world (the first queued text), "" while none. */
    static String shown(GameProtocol game) {
        // Returns "" unless a text is current, so callers can use contains or startsWith without a
        // null check.
        if (!game.hasCurrent || game.currentText == null) {
            return "";
        }
        // The lines are joined with spaces and the trailing space is trimmed, so wrapped lines
        // compare as one sentence.
        StringBuilder text = new StringBuilder();
        for (String line : game.currentText) {
            text.append(line).append(' ');
        }
        return text.toString().trim();
    }

    /** Reads the queued texts away up to the one that starts with the words, and that one too. */
    static void read(GameProtocol game, String words) {
        // Each pass waits for a text, records it, then dismisses it with fire, so the matching
        // text is dismissed as well. If more than five texts come before it, the loop stops and
        // the assertion reports the last one seen.
        Emu emu = Emu.emu();
        String seen = "";
        for (int i = 0; i < 5 && !seen.startsWith(words); i++) {
            emu.until(() -> game.hasCurrent);
            seen = shown(game);
            emu.key(-5);
        }
        assertTrue("shown \"" + seen + "\", not " + words, seen.startsWith(words));
    }

    /** The Elder's talk page, its question (entry 2, after the quest): the topics' list menu. */
    static GameScreen topics() throws IOException {
        // Keys -2 then -5 move past the quest entry and fire on the Elder's question, and the list
        // menu is ready once flagM and currentSprite are both set.
        GameScreen g = talkTo(2002);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.key(-2, -5);
        emu.until(() -> game.flagM && game.currentSprite != null);
        return g;
    }

    /** The topic on this digit key of the Elder's list: its page. */
    static GameScreen topic(int digit) throws IOException {
        GameScreen g = topics();
        // Digit keys are sent as 48 plus the digit, so topic(6) sends 54.
        Emu.emu().key(48 + digit);
        return g;
    }

    @Test
    public void elderAnswersThroughAListAndATable() throws Exception {
        GameScreen g = topics();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        assertEquals("Elder: What would you like to know?", String.join("", game.currentSprite.headerLines));
        assertEquals("Village news", game.currentSprite.items[0]);
        // The client stays in MODE_IDLE while the list is open, so opening the list sends no
        // request that waits for a reply.
        assertEquals(GameProtocol.MODE_IDLE, (byte) Emu.get(game, "phase"));
        // Key 49 (digit 1) picks "Village news", whose answer is a table page: flagS replaces
        // flagM, and the table holds 2 columns and 3 rows.
        emu.key(49);
        emu.until(() -> game.flagS && game.currentAnim != null);
        assertFalse(game.flagM);
        TableView table = (TableView) game.currentAnim.loader.getElement((byte) 0);
        assertEquals(2, table.getColumnCount());
        assertEquals(3, table.getRowCount());
        emu.key(-5);
        read(game, "The Elder tells you more about the market.");
        assertFalse(game.flagS);
    }

    @Test
    public void serviceMenuTreeOpensItsHelpPage() throws Exception {
        // Topic 6 opens a menu tree whose fifth label is "Help". Key 53 (digit 5) opens that node,
        // a node of kind 2, fire returns to the root, and the right soft key closes the tree with
        // actionFlag 11.
        GameScreen g = topic(6);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.actionFlag == 124 && MenuNode.getCurrent() != null);
        MenuNode root = MenuNode.getCurrent();
        assertEquals("Help", ((String[]) Emu.get(root, "labels"))[4]);
        emu.key(53);
        emu.until(() -> MenuNode.getCurrent() != root);
        assertEquals((byte) 2, (byte) Emu.get(MenuNode.getCurrent(), "kind"));
        emu.key(-5);
        emu.until(() -> MenuNode.getCurrent() == root);
        emu.key(-7);
        emu.until(() -> MenuNode.getCurrent() == null && game.actionFlag == 11);
    }

    @Test
    public void errandMenuSendsTheChosenSubAction() throws Exception {
        // Topic 5 opens the errand menu. Fire opens "Fetch water", and -2 then -5 sends its second
        // sub-entry; afterwards the menu is closed and the balance has grown by the 5 copper the
        // reply names.
        GameScreen g = topic(5);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.flagO && g.menu2 != null);
        assertEquals("1.Fetch water", g.menu2.options[0]);
        emu.key(-5);
        emu.until(() -> "1.From the well".equals(g.menu2.options[0]));
        long money = game.currentEntity.gameTime;
        emu.key(-2, -5);
        read(game, "Errand 12 done: 5 copper.");
        assertFalse(game.flagO);
        assertTrue(g.menu2 == null);
        assertEquals(money + 5, game.currentEntity.gameTime);
    }

    @Test
    public void merchantSellsAPotionAfterTheConfirmation() throws Exception {
        // Key 51 (digit 3) picks items[2], the 10-copper potion, and the purchase waits for a yes
        // on the prompt, so the balance of 990 shows the price taken once.
        GameScreen g = talkTo(2001);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        assertEquals("Buy", ((ListItem) game.history.elementAt(0)).label);
        emu.key(-5);
        emu.until(() -> game.flagM && game.currentSprite != null);
        assertEquals("Healing potion 10", game.currentSprite.items[2]);
        emu.key(51);
        emu.until(() -> game.messages.size() > 0);
        assertEquals("Buy the Healing potion for 10 copper?", ((Message2) game.messages.elementAt(0)).text);
        emu.key(-5);
        read(game, "You bought the Healing potion for 10 copper.");
        assertEquals(990, game.currentEntity.gameTime);
    }

    @Test
    public void questIsTakenFromTheElder() throws Exception {
        GameScreen g = talkTo(2002);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        assertEquals("Slime hunt", ((ListItem) game.history.elementAt(0)).label);
        emu.key(-5);
        emu.until(() -> shown(game).contains("Slime hunt"));
        // audio.entries is keyed by the quest id as a string, and "101" is the Elder's quest.
        assertTrue(game.audio.entries.containsKey("101"));
        assertEquals(10, game.actionFlag);
    }

    @Test
    public void noticeBoardShowsTheNotice() throws Exception {
        GameScreen g = topic(6);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.actionFlag == 124 && MenuNode.getCurrent() != null);
        emu.key(52);
        emu.until(() -> game.currentDialog != null);
        assertEquals("Market day is every Sunday, Aria.", Emu.get(Emu.get(game.currentDialog, "list"), "text"));
        emu.key(-5);
        emu.until(() -> game.currentDialog == null);
    }

    @Test
    public void smsRechargeIsAnsweredUnpaid() throws Exception {
        // Fire on the tree's first label opens the payment list (screenMode 114); choosing SMS
        // ends in state 2 with a "not paid" status and no change to the balance. The status text
        // serves as the assertion message.
        GameScreen g = topic(6);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.actionFlag == 124 && MenuNode.getCurrent() != null);
        long money = game.currentEntity.gameTime;
        emu.key(-5);
        emu.until(() -> g.screenMode == 114 && g.menu2 != null);
        assertEquals("1.SMS", g.menu2.options[0]);
        emu.key(-5);
        emu.until(() -> g.state == 2);
        assertTrue(g.statusText, g.statusText.contains("not paid"));
        assertEquals(money, game.currentEntity.gameTime);
    }

    // ---------------------------------------------------------------- rules

    /** Fire on the Elder still targeted, its question, the topic on this digit key. */
    static void ask(GameScreen g, int digit) {
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        // Waiting for actionFlag 10 makes sure the previous page has closed before fire is sent;
        // it uses the same key path as topics but relies on the Elder still being targeted.
        emu.until(() -> game.actionFlag == 10);
        emu.key(-5);
        emu.until(() -> game.actionFlag == 17);
        emu.key(-2, -5);
        emu.until(() -> game.flagM && game.currentSprite != null);
        emu.key(48 + digit);
    }

    /**
     * The Elder's other pages: a panel (MenuPanel) closes on its button without an answer; a yes/no
     * prompt (SoftKeyHandler) answers yes; a server form (OptionForm) answers its fields.
     */
    @Test
    public void panelPromptAndFormAreAnswered() throws Exception {
        // Topic 2 is a panel that closes on fire with no text queued. Topic 3 is a prompt that -6
        // answers yes, and the 10 copper it costs leaves 990. Topic 4 is the register form, filled
        // once and sent, then cancelled with an empty name.
        GameScreen g = topic(2);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.currentDialog != null);
        assertEquals("A word of advice", Emu.get(game.currentDialog, "title"));
        emu.key(-5);
        emu.until(() -> game.currentDialog == null);
        assertFalse(game.hasCurrent);
        ask(g, 3);
        emu.until(() -> game.flagR && game.currentSound != null);
        emu.key(-6);
        read(game, "You rest and feel well.");
        assertFalse(game.flagR);
        assertEquals(990, game.currentEntity.gameTime);
        register(g, "Aria", Command.OK, "Aria of the village is in the register.");
        register(g, "", Command.CANCEL, "The register stays closed.");
    }

    /** The register form (topic 4) with this name, left by this command; the answer read. */
    static void register(GameScreen g, String name, int command, String answer) {
        Emu emu = Emu.emu();
        ask(g, 4);
        // The form is a separate Displayable, so the test waits for it to be shown before typing
        // and for the game screen to return before reading the answer.
        emu.until(() -> emu.screen() instanceof OptionForm);
        emu.fill(name);
        emu.command(command);
        emu.until(() -> emu.screen() == g);
        read(g.gameState, answer);
    }

    /** Backing out: the list menu and the action menu close on the right soft key, unanswered. */
    @Test
    public void listAndActionMenusCloseUnanswered() throws Exception {
        GameScreen g = topics();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        // Right soft key on the topics list clears flagM; on the errand menu it clears flagO and
        // menu2.
        emu.key(-7);
        emu.until(() -> !game.flagM);
        ask(g, 5);
        emu.until(() -> game.flagO && g.menu2 != null);
        emu.key(-7);
        emu.until(() -> !game.flagO && g.menu2 == null);
        // The pause gives time for a reply to arrive; hasCurrent still false afterwards shows
        // nothing was answered.
        Emu.pause(500);
        assertFalse(game.hasCurrent);
        assertEquals(10, game.actionFlag);
    }

    /**
     * A table page of N columns loads /data/ui/commList<N>.bin, N = 1 to 6, its first row chosen;
     * a row's icon id names its pack (id / 1000) and its place there, and an id of no pack shows none.
     */
    @Test
    public void eachCommListLayoutLoadsItsColumns() throws Exception {
        // Only booting to login is needed, since the page is built from bytes and not fetched from
        // the server.
        Emu.bootToLogin();
        for (byte n = 1; n <= 6; n++) {
            TableView table = table(n, null);
            assertEquals(n, table.getColumnCount());
            assertEquals(2, table.getRowCount());
            assertEquals(0, table.selectedIndex);
        }
        // Icon id 0 falls in pack 0 and shows no icon, and id 1000 falls in pack 1 at place 0 and
        // shows one.
        TableView table = table((byte) 1, new short[] {0, 1000});
        assertNull(table.getRow(0)[0].icon);
        assertNotNull(table.getRow(1)[0].icon);
    }

    /** A table page of n columns and two rows, with the row icons given (or none), as its table. */
    private static TableView table(byte n, short[] icons) {
        // The writes follow the order DialogScreen.load reads its fields in; a field dropped or
        // reordered shifts every later read.
        ByteStream out = new ByteStream();
        out.write("Table");
        out.write(n);
        for (int c = 0; c < n; c++) {
            out.write("Column " + c);
        }
        out.write(0);
        out.write(0);
        out.write(false);
        out.write((byte) 0);
        out.write((byte) 0);
        out.write("OK");
        out.write("");
        out.write((short) 306);
        // The row count written here has to match the two rows the loop below writes.
        out.write((byte) 2);
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < n; c++) {
                out.write("cell " + r + c);
            }
            out.write(r);
            out.write((byte) 0x14);
            out.write(r);
            out.write("");
            out.write((byte) 0);
        }
        // The flag says whether a short icon id follows for each row; without it the table has no
        // icons.
        out.write(icons != null);
        for (int r = 0; icons != null && r < 2; r++) {
            out.write(icons[r]);
        }
        byte[] bytes = out.toByteArray();
        // A second stream wraps the written bytes for reading, and the page is built with a null
        // owner, which is enough for load to build its table.
        ByteStream in = new ByteStream();
        in.wrap(bytes, bytes.length);
        DialogScreen page = new DialogScreen(null);
        page.load(in);
        return (TableView) page.loader.getElement((byte) 0);
    }
}
