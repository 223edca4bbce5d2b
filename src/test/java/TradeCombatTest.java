import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Trade with another player and the results of hits, as a user sees them
 * against the stand-in, and the path rule that walking to a target rests on.
 */
@RunWith(Emu.Fresh.class)
public class TradeCombatTest {

    /**
     * Another player asks the user to trade, the user says yes and, on the trade page, puts up
     * the first item of the bag list (the sword).
     */
    static SocialTest.Player tradeSword(GameScreen g) throws Exception {
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        SocialTest.Player other = new SocialTest.Player(emu.server.gamePort());
        other.send(new SocialTest.Msg(201).str("Aria"));
        emu.until(() -> (other.name + " asks you to trade.").equals(SocialTest.prompt(g)));
        emu.key(-6);
        emu.until(() -> p.actionFlag == 2 && p.map != null);
        assertEquals(other.name, p.map.title);
        WorldTest.dismiss(p);
        emu.key(-5);
        emu.until(() -> p.map.primaryItems[0] != null);
        assertEquals("Iron sword", p.map.primaryItems[0].name);
        return other;
    }

    // another player asks to trade; the user says yes and puts up the sword, sees the
    // partner's mana potions and gold come up, confirms after the partner: the goods change hands.
    @Test
    public void aTradeAcceptedEndsWithTheGoodsSwapped() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        SocialTest.Player other = tradeSword(g);
        other.send(new SocialTest.Msg(203).b(1).i(3).b(1).b(1).b(0));
        other.send(new SocialTest.Msg(203).b(0).i(250));
        emu.until(() -> g.bagItems[0] != null && Emu.<Long>get(g, "tradeGold") == 250);
        assertEquals("Mana potion", g.bagItems[0].name);
        emu.key(-6);
        emu.until(() -> g.confirmMode == 2);
        other.send(new SocialTest.Msg(205).b(1));
        emu.until(() -> p.map == null && p.actionFlag == 10 && p.buffer.items[0] == null);
        assertEquals(6, p.buffer.basics[1].power);
        assertEquals(1250L, p.currentEntity.gameTime);
        assertNotNull(WorldTest.call(WorldTest.role(other.name), "itemCoded", 1001));
        assertEquals(750L, (long) Emu.<Long>get(WorldTest.role(other.name), "money"));
        other.close();
    }

    // the asking side: the user names the other player in the form, who says yes; the sword
    // put up and taken back by its row's digit stays with the user when both confirm.
    @Test
    public void aTradeAskedByNameKeepsWhatIsTakenBack() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        SocialTest.Player other = PlayerMailChatTest.withOther(g);
        PlayerMailChatTest.form(g, 227);
        emu.fill(other.name);
        emu.command(Command.OK);
        emu.until(() -> SocialTest.text(1236).equals(MenusTest.shown(p)));
        other.send(new SocialTest.Msg(202).b(1).i(SocialTest.roleId(g)));
        emu.until(() -> p.actionFlag == 2 && p.map != null);
        assertEquals(other.name, p.map.title);
        WorldTest.dismiss(p);
        emu.key(-5);
        emu.until(() -> !p.buffer.items[0].visible);
        emu.key('1');
        assertTrue(p.buffer.items[0].visible);
        other.send(new SocialTest.Msg(203).b(0).i(250));
        emu.until(() -> Emu.<Long>get(g, "tradeGold") == 250);
        emu.key(-6);
        emu.until(() -> g.confirmMode == 2);
        other.send(new SocialTest.Msg(205).b(1));
        emu.until(() -> p.map == null && p.currentEntity.gameTime == 1250L);
        assertEquals("Iron sword", p.buffer.items[0].name);
        assertNotNull(WorldTest.call(WorldTest.role("Aria"), "itemCoded", 1001));
        other.close();
    }

    // A trade the partner calls off puts the user's goods back in the bag.
    @Test
    public void aCancelledTradeGivesTheGoodsBack() throws Exception {
        GameScreen g = Emu.toWorld();
        GameProtocol p = g.gameState;
        SocialTest.Player other = tradeSword(g);
        assertFalse(p.buffer.items[0].visible);
        other.send(new SocialTest.Msg(205).b(0));
        Emu.emu().until(() -> p.map == null && p.actionFlag == 10);
        assertTrue(p.buffer.items[0].visible);
        other.close();
    }

    static Hit hitOf(PlayerState actor, javax.microedition.lcdui.Image image) {
        for (Object o : actor.hits.toArray()) {
            if (((Hit) o).image == image) {
                return (Hit) o;
            }
        }
        return null;
    }

    // each swing shows the damage over the slime, in red with a minus; the swing that kills
    // it lifts the player a level, shown over the player.
    @Test
    public void hitResultsShowOverTheActors() throws Exception {
        GameProtocol p = WorldTest.world();
        Emu emu = Emu.emu();
        WorldTest.set(WorldTest.role("Aria"), "exp", 39);
        PlayerState slime = WorldTest.target(p, 3002);
        WorldTest.walk(-2, () -> WorldTest.me(p).y >= 252);
        emu.key(-5);
        emu.until(() -> hitOf(slime, null) != null);
        Hit damage = hitOf(slime, null);
        assertEquals(-1, damage.sign);
        assertEquals(0, damage.kind);
        assertEquals(slime.x, damage.x);
        emu.until(() -> hitOf(WorldTest.me(p), GameConfig.levelUpImage) != null);
        assertEquals(2, WorldTest.me(p).level);
    }

    static boolean blocked(BattleContext w, int col, int row) {
        return w.blockedAt(col * 12 + 6, row * 12 + 6) != 0;
    }

    // A path goes around a blocked cell to its goal; a blocked goal has none, or with near the
    // way to a free cell beside it.
    @Test
    public void pathsGoAroundBlockedCells() throws Exception {
        GameProtocol p = WorldTest.world();
        BattleContext w = p.world;
        int cols = w.viewWidth / 12;
        int cell = 0;
        while (!blocked(w, cell % cols, cell / cols) || blocked(w, cell % cols - 1, cell / cols)) {
            cell++;
        }
        int col = cell % cols;
        int row = cell / cols;
        int right = col;
        while (blocked(w, right, row)) {
            right++;
        }
        PlayerState me = WorldTest.me(p);
        me.setPosition((short) ((col - 1) * 12 + 6), (short) (row * 12 + 6), true);
        short[] goal = {(short) (right * 12 + 6), (short) (row * 12 + 6)};
        short[][] path = me.findPath(goal[0], goal[1], false);
        assertArrayEquals(goal, path[path.length - 1]);
        for (short[] point : path) {
            assertEquals(0, w.blockedAt(point[0], point[1]));
        }
        assertNull(me.findPath((short) (col * 12 + 6), (short) (row * 12 + 6), false));
        short[][] near = me.findPath((short) (col * 12 + 6), (short) (row * 12 + 6), true);
        short[] end = near[near.length - 1];
        assertEquals(0, w.blockedAt(end[0], end[1]));
    }
}
