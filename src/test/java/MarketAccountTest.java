import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The market, the profile text and the account, each from its row of page 0, against the stand-in. */
@RunWith(Emu.Fresh.class)
public class MarketAccountTest {

    /** Back in the world (the texts shown read, the page shown left), then Emu.menuRow. */
    static void row(GameScreen g, int key) {
        Emu emu = Emu.emu();
        emu.until(() -> emu.screen() == g);
        WorldTest.dismiss(g.gameState);
        if (g.gameState.actionFlag == 30) {
            emu.key(-7);
        }
        Emu.menuRow(g, key);
    }

    /** The lots the market page lists, as "item price seller" rows ("?" while a reply fills them). */
    static String lots(GameProtocol game) {
        StringBuilder b = new StringBuilder();
        try {
            for (int i = 0; game.selectActors != null && i < game.selectActors.length; i++) {
                b.append(game.selectActors[i].name).append(' ').append(game.selectX[i]).append(' ')
                        .append(game.selectTexts[i]).append('\n');
            }
        } catch (RuntimeException e) {
            return "?";
        }
        return b.toString();
    }

    /** The row of the list shown over the page (menu2) that starts with this text. */
    static void pick(GameScreen g, String text) {
        Emu emu = Emu.emu();
        emu.until(() -> g.menu2 != null);
        String[] rows = g.menu2.options;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].startsWith((i + 1) + "." + text)) {
                emu.key(49 + i);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + Arrays.toString(rows));
    }

    // a lot found by a search and bought; a bag item offered, listed and taken back; the deal recalled
    @Test
    public void marketLotsAreFoundBoughtListedAndTakenBack() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        Object world = WorldTest.gameWorld(emu);
        row(g, 1732);
        emu.until(() -> emu.screen() instanceof InfoScreen);
        emu.fill("coat", "", "");
        emu.command(Command.OK);
        emu.until(() -> g.screenMode == 35 && lots(game).equals("Leather coat 80 Merchant\n"));
        emu.key(-5);
        emu.until(() -> "Bought Leather coat.".equals(game.statusText2) && lots(game).isEmpty());
        assertEquals(920L, game.currentEntity.money);

        row(g, 1733);
        pick(g, "Leather coat");
        pick(g, "24 hours");
        emu.until(() -> emu.screen() instanceof InfoScreen);
        emu.fill("", "", "50");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == g && g.offerPrice == 50);
        emu.key(-5);
        emu.until(() -> lots(game).equals("Leather coat 50 Aria\n"));
        assertEquals(2, ((List<?>) Emu.get(world, "market")).size());
        WorldTest.dismiss(game);
        emu.key(-5);
        emu.until(() -> lots(game).isEmpty() && game.buffer.items[1] != null);
        assertEquals(1, ((List<?>) Emu.get(world, "market")).size());
        WorldTest.dismiss(game);

        row(g, 1735);
        emu.until(() -> lots(game).equals("Leather coat 80 Merchant\n"));
        emu.key(-5);
        emu.until(() -> "Got from Merchant.".equals(game.statusText2));
    }

    // the profile text written in its form is what the profile page shows and the server keeps
    @Test
    public void profileTextIsWrittenAndShown() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        row(g, 1333);
        emu.until(() -> g.screenMode == 36 && "Villager".equals(g.profileTitle));
        Emu.pause(300);
        WorldTest.dismiss(g.gameState);
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof InfoScreen);
        emu.fill("Slime hunter");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == g && "Slime hunter".equals(g.profileText));
        assertEquals(36, g.screenMode);
        assertEquals("Slime hunter", Emu.get(WorldTest.role("Aria"), "profile"));
    }

    // the account registered in the game, its security table, its password changed, its upgrade confirmed
    @Test
    public void accountIsRegisteredChangedAndUpgraded() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        row(g, 653);
        emu.until(() -> emu.screen() instanceof InfoScreen);
        emu.fill("slimehunter", "secret1", "secret1", "1234", "aria@example.com", "Rex");
        emu.command(Command.OK);
        emu.until(() -> Strings.get((byte) 1, 1198).equals(game.displayText));
        Object account = WorldTest.call(emu.server, "account", "slimehunter");

        row(g, 247);
        emu.until(() -> emu.screen() instanceof InfoScreen);
        emu.fill("slimehunter", "secret1", "secret2", "secret2");
        emu.command(Command.OK);
        emu.until(() -> "The password of slimehunter is changed.".equals(game.captionText));
        assertEquals("secret2", Emu.get(account, "password"));

        row(g, 1736);
        emu.until(() -> Emu.<String[]>get(g, "tableTitles").length == 4);
        assertEquals(Arrays.asList("Set", "No", "Set", "Set"), Arrays.asList(Emu.<String[]>get(g, "tableValues")));

        row(g, 1737);
        emu.until(() -> game.actionFlag == 119);
        assertTrue(game.statusLabelB.equals("slimehunter"));
        emu.key(-5);
        emu.until(() -> "Upgrade the account slimehunter now?".equals(SocialTest.prompt(g)));
        emu.key(-5);
        emu.until(() -> (Boolean) Emu.get(account, "upgraded"));
    }
}
