/*
 * Drives the bag, the shop and the guild with key presses on an emulated device against the local
 * server that Emu boots, then checks both the client's state and the server's role. Each test
 * reaches the world (Emu.toWorld) or a conversation (MenusTest.talkTo) and waits with emu.until
 * after each step for the screen or state to change. It reads server objects by field name through
 * Emu.get. Emu.Fresh gives each method its own class loader and server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The bag, the shop beside it and the guild, each as a user does it, against the stand-in. */
@RunWith(Emu.Fresh.class)
public class BagShopGuildTest {

    /** The grid of a tab of the bag's layout. */
    static ItemGrid grid(GameScreen g, int tab) {
        // Element `tab` of the bag's layout is a TextInputItem tab, and element 0 of its page is
        // the grid.
        return (ItemGrid) ((TextInputItem) g.menu.getElement((byte) tab)).content.getElement((byte) 0);
    }

    /** The stand-in's item of this code in the role's bag. */
    static Object item(String role, int code) throws Exception {
        // Gives the first item in the role's server-side bag whose code matches, or null when none
        // does, which lets a test show that a sold item is gone.
        for (Object item : Emu.<List<?>>get(WorldTest.role(role), "bag")) {
            if (Emu.<Integer>get(item, "code") == code) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void theBagWearsTheSwordChosen() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        // The keys '#' and '2' lead to screenMode 3 with a layout, and the grid of tab 2 must list
        // the sword first.
        emu.key('#', '2');
        emu.until(() -> g.screenMode == 3 && g.menu != null);
        assertEquals("Iron sword", grid(g, 2).items[0].name);
        // Fire on the sword opens its options, and option 1 equips it. That moves it to tab 0's
        // grid, empties slot 0 of the protocol's item buffer and marks the server's item equipped.
        emu.key(-5);
        emu.until(() -> g.menu2 != null);
        assertEquals("1.Equip", g.menu2.options[0]);
        emu.key('1');
        emu.until(() -> grid(g, 0).items[0] != null);
        assertEquals("Iron sword", grid(g, 0).items[0].name);
        assertNull(p.buffer.items[0]);
        assertTrue(Emu.get(item("Aria", 1001), "equipped"));
        // Key -7 closes the bag, and the test ends once the layout is gone and actionFlag is back
        // at 10.
        emu.key(-7);
        emu.until(() -> p.actionFlag == 10 && g.menu == null);
    }

    @Test
    public void theMerchantsShopSellsAPotionIntoTheBag() throws Exception {
        GameScreen g = MenusTest.talkTo(2001);
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        assertEquals("Shop", ((ListItem) p.history.elementAt(1)).label);
        emu.key(-2, -5);
        emu.until(() -> g.screenMode == 70 && p.entries != null);
        assertEquals("Healing potion", p.entries[2].name);
        // Right twice, then fire, picks entry 2, the potion. The wait on gameTime 990 and the
        // server's money of 990 show that the client keeps the money in gameTime, and the bag's
        // power and the server's stack both read 6.
        emu.key(-4, -4, -5);
        emu.until(() -> g.menu2 != null);
        assertEquals("1.Buy", g.menu2.options[0]);
        emu.key('1');
        emu.until(() -> p.currentEntity.gameTime == 990);
        assertEquals(6, p.buffer.basics[0].power);
        assertEquals(990L, (long) Emu.<Long>get(WorldTest.role("Aria"), "money"));
        assertEquals(6, (int) Emu.<Integer>get(item("Aria", 2001), "count"));
    }

    @Test
    public void aGuildIsFoundedAndItsMemberListOpenedAndLeft() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        Emu.menuRow(g, 1372);
        emu.until(() -> g.screenMode == 47);
        emu.key('#');
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("Wolves");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == g);
        // After the name form, down and '#' open a second form that takes "W" before key -6 sends
        // the request.
        emu.key(-2, '#');
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("W");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == g);
        emu.key(-6);
        // Founding is complete once the player's groupId leaves -1.
        emu.until(() -> p.currentEntity.groupId != -1 && p.actionFlag == 10);
        assertEquals("Wolves", p.currentEntity.groupName);
        MenusTest.read(p, "Guild founded.");
        // Choosing the same menu row again now opens the member table (screenMode 75), with the
        // founder as its one row.
        Emu.menuRow(g, 1372);
        emu.until(() -> g.screenMode == 75 && ((TableView) g.menu.getElement((byte) 0)).getRowCount() == 1);
        assertEquals("Aria", p.callback.getEntryName(0));
        emu.key(-7);
        emu.until(() -> p.actionFlag == 10 && g.screenMode == -1 && g.menu == null);
    }

    // ---------------------------------------------------------------- rules

    /** The shop's other way: '#' turns to the bag, whose item fire sells; the shop shows the money. */
    @Test
    public void theShopBuysABagItem() throws Exception {
        GameScreen g = MenusTest.talkTo(2001);
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        emu.key(-2, -5);
        emu.until(() -> g.screenMode == 70 && p.entries != null);
        // '#' turns the shop to the bag, where fire and option 1 sell the first item. That raises
        // the money to 1060 both on the player and in effect 2.
        emu.key('#', -5);
        emu.until(() -> g.menu2 != null);
        assertEquals("1.Sell", g.menu2.options[0]);
        emu.key('1');
        emu.until(() -> p.buffer.items[0] == null);
        assertEquals(1060, p.currentEntity.gameTime);
        assertEquals(1060, g.getEffect(2).timestamp);
        assertNull(item("Aria", 1001));
    }

    /** A question of the guild (GameProtocol.addOption) answered yes goes on as the request it names. */
    @Test
    public void disbandingIsAskedAgainAndTheYesEndsTheGuild() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol p = g.gameState;
        Object world = WorldTest.gameWorld(emu);
        // The guild is made directly on the server, so the client only has to ask to disband, and
        // fire answers the question yes.
        WorldTest.call(world, "createGuild", "Bears", WorldTest.role("Aria"));
        Emu.menuRow(g, 1793);
        emu.until(() -> p.messages.size() > 0);
        emu.key(-5);
        MenusTest.read(p, "The guild is disbanded.");
        assertTrue(Emu.<Map<?, ?>>get(world, "guilds").isEmpty());
    }
}
