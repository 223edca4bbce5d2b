import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The card payment form (GameScreen.showQuery): the card's number and password under the names
 * the server gave; OK sends them with the card type of the page (GameProtocol.sendPayment), and
 * either command goes back to the game.
 */
public final class CardForm extends Form implements CommandListener {
    private final GameScreen screen;
    private final TextField number;
    private final TextField password;
    private final Command ok = new Command(Strings.get((byte) 0, 0), Command.OK, 1);

    public CardForm(GameScreen screen, String first, String second) {
        super("");
        this.screen = screen;
        this.number = new TextField(first, "", 20, TextField.ANY);
        this.password = new TextField(second, "", 20, TextField.PASSWORD);
        this.append(this.number);
        this.append(this.password);
        this.addCommand(this.ok);
        this.addCommand(new Command(Strings.get((byte) 0, 1), Command.BACK, 1));
        this.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == this.ok) {
            this.screen.gameState.sendPayment("", "", this.number.getString(), this.password.getString());
        }
        this.screen.resumeGame();
    }
}
