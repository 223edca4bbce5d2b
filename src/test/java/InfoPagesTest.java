/*
 * Drives the in-game info pages from page 0 of the in-game menu through simulated key presses and
 * checks both what the client shows and what the server's role record holds afterwards. Most tests
 * open a page with Emu.menuRow and wait with Emu.until for a screenMode or actionFlag value before
 * pressing the next key, because replies arrive asynchronously. The helpers activities and
 * questUnderWay leave the screen on a known page, so the tests that call them start from a fixed
 * state. Menu options carry a "N." prefix, which the assertions include and substring(2) strips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game info pages (action menus of modes 0 to 2, quests under way and the others), each
 * as a user does it against the stand-in: most open from page 0, the in-game menu.
 */
@RunWith(Emu.Fresh.class)
public class InfoPagesTest {

    /**
     * Reads the first text line of one table cell; callers pass row and column from zero.
     */
    static String cell(TableView table, int row, int column) {
        return table.getRow(row)[column].textLines[0];
    }

    /**
     * Key -7 leaves the rankings page, and actionFlag 10 is the value MenusTest.ask waits for
     * before firing on a target again.
     */
    @Test
    public void rankingsListTheRoles() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 681);
        GameProtocol game = g.gameState;
        Emu.emu().until(() -> g.screenMode == 44 && game.rankRows != null);
        assertEquals("1 Aria 1", String.join(" ", game.rankRows[0]));
        Emu.emu().key(-7);
        Emu.emu().until(() -> game.actionFlag == 10);
    }

    /**
     * Signing up is checked on the server's role record before the list is opened, so the list's
     * single row can only come from that sign-up.
     */
    @Test
    public void battlefieldListsThoseSignedUp() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 683);
        GameProtocol game = g.gameState;
        MenusTest.read(game, "You joined the battle.");
        assertEquals(true, Emu.get(WorldTest.role("Aria"), "signedUp"));
        Emu.menuRow(g, 682);
        Emu.emu().until(() -> g.screenMode == 45 && g.popup != null);
        // The list sits in popup element 1, and its table is element 0 of that item's content; the
        // casts fail if the page layout differs.
        TextInputItem list = (TextInputItem) g.popup.getElement((byte) 1);
        assertEquals("Aria", cell((TableView) list.content.getElement((byte) 0), 0, 0));
        Emu.emu().key(-7);
        // Walking until the player's x grows shows that the popup is gone and the world takes
        // movement keys again.
        int x = WorldTest.me(game).x;
        WorldTest.walk(-4, () -> WorldTest.me(game).x > x);
    }

    /** Page 0's Activities: the server's action menu of mode 2 (phase 17). */
    static GameScreen activities() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 691);
        Emu.emu().until(() -> g.gameState.actionFlag == 17 && g.menu2 != null);
        assertEquals("1.Activity calendar", g.menu2.options[0]);
        return g;
    }

    /**
     * Fire opens the first entry's sub-list, and fire on "1.This week" opens the table; key 50
     * (digit 2) then picks Activities' second entry.
     */
    @Test
    public void calendarListsTheActivities() throws Exception {
        GameScreen g = activities();
        Emu emu = Emu.emu();
        emu.key(-5);
        emu.until(() -> "1.This week".equals(g.menu2.options[0]));
        emu.key(-5);
        emu.until(() -> g.screenMode == 46 && g.menu != null);
        TableView table = (TableView) g.menu.getElement((byte) 0);
        assertEquals("Slime hunt", cell(table, 0, 0));
        assertEquals(3, table.getRowCount());
        // Backing out must land on the Activities list again, with actionFlag 17 and menu2 both
        // set, before a digit key can choose from it.
        emu.key(-7);
        emu.until(() -> g.gameState.actionFlag == 17 && g.menu2 != null);
        emu.key(50);
        emu.until(() -> g.screenMode == 52);
    }

    // the reward the server sent at world entry is claimed; a potion is exchanged.
    @Test
    public void rewardIsClaimedAndGoodsExchanged() throws Exception {
        GameScreen g = activities();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.key(50);
        emu.until(() -> g.screenMode == 52 && g.menu2 != null);
        // The option reads "1.Healing potion <count>", and its 17-character prefix is cut off
        // below, so "1.Healing potion 3" must become "1.Healing potion 4".
        String before = g.menu2.options[0];
        emu.key(-5);
        MenusTest.read(game, "Exchanged.");
        emu.until(() -> !before.equals(g.menu2.options[0]));
        assertEquals("1.Healing potion " + (Integer.parseInt(before.substring(17)) + 1), g.menu2.options[0]);
        WorldTest.dismiss(game);
        emu.key(-7);
        emu.until(() -> game.actionFlag == 17 && g.menu2 != null);
        emu.key(-7);
        // gameTime serves as the copper balance here: the daily reward of 50 copper must raise it
        // by exactly 50.
        long money = game.currentEntity.gameTime;
        Emu.menuRow(g, 684);
        emu.until(() -> g.screenMode == 48 && g.menu2 != null);
        assertEquals("1.Daily reward", g.menu2.options[0]);
        emu.key(-5);
        emu.until(() -> game.resultText != null);
        assertEquals("Daily reward: 50 copper", game.resultText);
        assertEquals(money + 50, game.currentEntity.gameTime);
    }

    // the server's panel and its notice open from page 0.
    @Test
    public void panelAndNoticeOpen() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 685);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.until(() -> game.actionFlag == 124 && MenuNode.getCurrent() != null);
        assertEquals("Recharge by SMS", ((String[]) Emu.get(MenuNode.getCurrent(), "labels"))[0]);
        emu.key(-7);
        Emu.menuRow(g, 686);
        emu.until(() -> game.currentDialog != null);
        assertEquals("Welcome to the stand-in server, Aria.", Emu.get(Emu.get(game.currentDialog, "list"), "text"));
    }

    /** The Elder's quest taken, then its entry on his talk page chosen: the quest's text. */
    static GameScreen questUnderWay(int done) throws Exception {
        GameScreen g = MenusTest.talkTo(2002);
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        emu.key(-5);
        emu.until(() -> MenusTest.shown(game).contains("Slime hunt"));
        WorldTest.dismiss(game);
        ((Map<Integer, Integer>) Emu.get(WorldTest.role("Aria"), "quests")).put(101, done);
        emu.until(() -> game.actionFlag == 10);
        emu.key(-5);
        emu.until(() -> game.actionFlag == 17);
        assertEquals(-4, ((ListItem) game.history.elementAt(0)).kind);
        emu.key(-5);
        emu.until(() -> g.screenMode == 118);
        assertTrue(game.cardNumber.contains("Slime hunt"));
        assertTrue(String.join("", game.lines[0]).contains("slimes"));
        emu.key(-5);
        emu.until(() -> g.menu2 != null);
        return g;
    }

    @Test
    public void questUnderWayIsHandedIn() throws Exception {
        // Progress 3 is enough for the hand-in, whose reward is the 200 copper the wait below
        // expects.
        GameScreen g = questUnderWay(3);
        long money = g.gameState.currentEntity.gameTime;
        Emu.emu().key(49);
        Emu.emu().until(() -> g.gameState.currentEntity.gameTime == money + 200);
        assertTrue(((List<?>) Emu.get(WorldTest.role("Aria"), "questsDone")).contains(101));
    }

    /**
     * Key -1 moves the selection at once, so "Forest" is asserted with no wait. The next key is
     * sent only after scrolling has settled.
     */
    @Test
    public void worldMapFollowsTheLinks() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 687);
        Emu.emu().until(() -> g.screenMode == 49);
        MapScreen map = Emu.get(g, "worldMap");
        assertEquals("Village", map.selected.caption);
        Emu.emu().key(-1);
        assertEquals("Forest", map.selected.caption);
        Emu.emu().until(() -> !map.scrolling);
        Emu.emu().key(-4);
        assertEquals("Mountain pass", map.selected.caption);
    }

    /**
     * The keys -4, -2 and -5 end on the Messages tab's second row and toggle it. The change is
     * then checked in the cell text, in GameConfig slot (1,1), and in the server's settings under
     * the key "1,1".
     */
    @Test
    public void settingIsToggled() throws Exception {
        GameScreen g = Emu.menuRow(Emu.toWorld(), 688);
        Emu emu = Emu.emu();
        emu.until(() -> g.screenMode == 50 && g.menu != null);
        emu.key(-4, -2, -5);
        TextInputItem tab = (TextInputItem) g.menu.getElement((byte) 1);
        TableView table = (TableView) tab.content.getElement((byte) 0);
        emu.until(() -> "Off".equals(cell(table, 1, 1)));
        assertEquals("Messages", tab.title);
        assertFalse(GameConfig.isSlotEnabled((byte) 1, (byte) 1));
        assertEquals(false, ((Map<?, ?>) Emu.get(WorldTest.role("Aria"), "settings")).get("1,1"));
    }

    // the action menus of modes 0 and 1 send the entry chosen, of a sub-list or a leaf (mode 2:
    // Activities, above).
    @Test
    public void actionMenusSendTheChosenEntry() throws Exception {
        // Fire on "1.Treasure" opens its sub-list, which camera state 1 marks. Fire on the
        // sub-list's first entry sends it, and the banner then shows that entry's text.
        GameScreen g = Emu.menuRow(Emu.toWorld(), 689);
        Emu emu = Emu.emu();
        emu.until(() -> g.gameState.actionFlag == 17 && g.menu2 != null);
        assertEquals("1.Treasure", g.menu2.options[0]);
        emu.key(-5);
        emu.until(() -> (byte) 1 == (byte) Emu.get(g.gameState.camera, "state"));
        // substring(2) drops the "1." prefix; it assumes a one-digit entry number.
        String leaf = g.menu2.options[0].substring(2);
        emu.key(-5);
        emu.until(() -> leaf.equals(g.bannerText));
        emu.key(-7);
        emu.until(() -> "1.Treasure".equals(g.menu2.options[0]));
        emu.key(-7);
        // Row 690 opens the mode 1 menu, where key 50 picks its second entry, which sets cursorPos
        // 3 and the caption "Roles by level".
        Emu.menuRow(g, 690);
        emu.until(() -> g.gameState.actionFlag == 17 && g.menu2 != null);
        emu.key(50);
        emu.until(() -> g.cursorPos == 3);
        assertEquals("Roles by level", g.caption3);
    }

    // ---------------------------------------------------------------- rules

    /** 42: abandoning the quest under way drops it from the server and from the quest log. */
    @Test
    public void questUnderWayIsAbandoned() throws Exception {
        // With progress 0 the quest cannot be handed in, and the second option (key 50) abandons
        // it; audio.entries is where the client keeps quest log entries by id.
        GameScreen g = questUnderWay(0);
        Emu.emu().key(50);
        Emu.emu().until(() -> !g.gameState.audio.entries.containsKey("101"));
        assertTrue(((Map<?, ?>) Emu.get(WorldTest.role("Aria"), "quests")).isEmpty());
    }
}
