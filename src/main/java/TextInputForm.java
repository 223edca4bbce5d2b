/*
 * Shows a form with a text field of up to 50 characters and a hint, and reacts to its OK and
 * Cancel commands in commandAction. On OK with non-blank text, it sends the entered text with the
 * game state's yearFrom and dayFrom values and returns to the game. Blank text only shows an alert
 * and keeps the form open. Cancel returns to the game without sending anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * TextInputForm asks for a line of text and hands confirmed text to the
 * owner's game.
 */
final class TextInputForm extends Form implements CommandListener {
	private Command okCommand;
	private Command backCommand;
	private TextField input;
	private StringItem valueItem;
	private StringItem hintItem;
	private String hint;
	private GameScreen owner;

	/** Builds the form with its text field, hint and commands. */
	public TextInputForm(GameScreen owner, String text) {
		super(Strings.get((byte)1, 871));
		this.owner = owner;
		// Type 4 is Command.OK and type 3 is Command.CANCEL, both at priority 1.
		this.okCommand = new Command(Strings.get((byte)0, 0), 4, 1);
		this.backCommand = new Command(Strings.get((byte)0, 1), 3, 1);
		this.hint = Strings.get((byte)1, 870);
		if(this.valueItem != null) {
			this.valueItem = new StringItem(Strings.get((byte)1, 872), this.owner.gameState.extraTable[this.owner.gameState.camera.rowIndex][this.owner.gameState.camera.colIndex][3]);
			this.append(this.valueItem);
		}

                // Maximum size is 50; constraint 0 is TextField.ANY, so any characters are
                // accepted.
                this.input = new TextField(Strings.get((byte)1, 873), text, 50, 0);
		this.hintItem = new StringItem("", this.hint);
		this.append(this.input);
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
		this.append(this.hintItem);
	}

	/** Passes non-empty text on when confirmed; closes the form. */
	public final void commandAction(Command command, Displayable displayable) {
		if(command == this.okCommand) {
			// Trimming makes whitespace-only input count as empty.
			if(this.input.getString().trim().equals("")) {
				this.owner.showAlert(Strings.get((byte)1, 874), 2000);
				return;
			}

			// The untrimmed text is sent, so leading and trailing spaces reach the game state.
			this.owner.gameState.sendNamedValue(this.owner.gameState.yearFrom, this.input.getString(), this.owner.gameState.dayFrom);
			this.owner.resumeGame();
		} else if(command == this.backCommand) {
			this.owner.resumeGame();
		}

	}
}
