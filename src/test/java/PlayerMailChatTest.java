/*
 * Drives chat, a player's card and mail from page 0 while a second connection, SocialTest.Player,
 * is in the scene as the other player. withOther connects that player and waits until the client
 * lists it; form opens a row's InfoScreen; choose fires one named command of the form. The tests
 * then check the client's screens and the records the server keeps for both roles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 32 (chat), 33 (a player's card and acts on the player) and 34 (mail), from page 0 against the stand-in. */
@RunWith(Emu.Fresh.class)
public class PlayerMailChatTest {

    /** In the world with another player of the stand-in in the scene. */
    static SocialTest.Player withOther(GameScreen g) throws Exception {
        // The client keys playerMap by the role id as a string, so the wait ends only once the
        // server has announced the new player to the client.
        SocialTest.Player other = new SocialTest.Player(Emu.emu().server.gamePort());
        Emu.emu().until(() -> g.gameState.world.playerMap.containsKey(String.valueOf(other.roleId)));
        return other;
    }

    /** The form the row opens. */
    static InfoScreen form(GameScreen g, int key) {
        Emu.menuRow(g, key);
        Emu.emu().until(() -> Emu.emu().screen() instanceof InfoScreen);
        return (InfoScreen) Emu.emu().screen();
    }

    /** The form's command held in this field, chosen. */
    static void choose(InfoScreen form, String command) {
        // Reads the command from the form's named field and calls commandAction directly, reaching
        // commands such as altConfirmCommand or submitCommand that Emu.command by type cannot
        // single out.
        form.commandAction(Emu.get(form, command), form);
    }

    @Test
    public void aFriendsCardIsShownAndActedOn() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        GameProtocol game = g.gameState;
        SocialTest.Player other = withOther(g);
        // Row 230 sends the other player's name from its form; its confirmation text (key 925) is
        // read before the friends list is opened.
        form(g, 230);
        emu.fill(other.name);
        emu.command(Command.OK);
        MenusTest.read(game, SocialTest.text(925));
        Emu.menuRow(g, 736);
        emu.until(() -> g.screenMode == 13 && g.menu2 != null);
        // The other player is expected as the list's second entry, and key 50 opens that player's
        // card (screenMode 54).
        assertEquals("2." + other.name, g.menu2.options[1]);
        emu.key(50);
        emu.until(() -> g.screenMode == 54 && game.infoLines != null);
        assertEquals(other.roleId, ((PlayerState) game.infoDisplay).id);
        assertTrue(game.infoLines[3].endsWith(other.name));
        emu.key(-5);
        Emu.menuRow(g, 738);
        MenusTest.read(game, SocialTest.text(1149) + other.name);
        Emu.menuRow(g, 740);
        emu.until(() -> g.screenMode == 55 && game.dialogB != null);
        emu.key(-5);
        Emu.menuRow(g, 743);
        emu.until(() -> g.screenMode == 88 && g.menu2 != null);
        assertEquals("1." + other.name, g.menu2.options[0]);
        other.close();
    }

    @Test
    public void mailWrittenFromTheMenuReachesTheMailbox() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        SocialTest.Player other = withOther(g);
        InfoScreen draft = form(g, 744);
        emu.fill(other.name, "Slimes", "Three by the well.");
        // submitCommand keeps the draft instead of sending it. The form is reopened from the same
        // row and must show the saved subject in field 1 before the mail is sent with OK.
        choose(draft, "submitCommand");
        emu.until(() -> emu.screen() == g && g.screenMode == 0 && g.menu2 != null);
        emu.key(-7);
        InfoScreen mail = form(g, 744);
        assertEquals("Slimes", ((TextField) mail.get(1)).getString());
        emu.fill(other.name, "Slimes", "Three by the well.");
        emu.command(Command.OK);
        emu.until(() -> ("Mail to " + other.name + " sent.").equals(SocialTest.prompt(g)));
        assertEquals(g, emu.screen());
        List<String> box = Emu.get(WorldTest.role(other.name), "mail");
        // The receiving role's mailbox must hold exactly one entry, with sender, subject and body
        // on separate lines; the kept draft adds no second entry.
        assertEquals("[Aria\nSlimes\nThree by the well.]", box.toString());
        other.close();
    }

    @Test
    public void privateLineReachesThePlayerAndTheHistory() throws Exception {
        GameScreen g = Emu.toWorld();
        Emu emu = Emu.emu();
        SocialTest.Player other = withOther(g);
        InfoScreen chat = form(g, 749);
        // A line of one blank is refused with the alert for text 299 and never reaches the server,
        // which is why heard has exactly one line at the end.
        emu.fill(other.name, " ");
        choose(chat, "altConfirmCommand");
        emu.until(() -> emu.screen() instanceof Alert);
        assertEquals(SocialTest.text(299), ((Alert) emu.screen()).getString());
        emu.until(() -> emu.screen() == chat);
        emu.fill(other.name, "Hello there");
        choose(chat, "altConfirmCommand");
        emu.until(() -> SocialTest.history(g).contains("Aria: Hello there"));
        List<String> heard = Emu.get(WorldTest.role(other.name), "heard");
        emu.until(() -> heard.contains("Aria: Hello there"));
        assertEquals(1, heard.size());
        other.close();
    }
}
