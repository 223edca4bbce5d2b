/*
 * Native LCDUI form with one text field and OK and Cancel commands, used by CharacterCreateScreen
 * to collect text. With a null key it asks for a character name limited to 6 characters. OK then
 * either creates the character or stores the name in the owner's roleFields. With a key it passes
 * the trimmed text to the owner's onText. Every OK that gets past the empty-name check, and every
 * Cancel, returns to the owner's main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class NameInputForm extends Form implements CommandListener {
    private Command okCommand;
    private Command cancelCommand;
    private TextField input;
    private boolean saveToProfile;
    private String key;
    private CharacterCreateScreen owner;

    /**
     * saveToProfile is only stored for the name prompt (null key). With a key, that key becomes
     * the field label.
     */
    public NameInputForm(CharacterCreateScreen character, String key, String defaultText, boolean saveToProfile) {
        super(StringTable.getText((byte) 1, 1688));
        this.owner = character;
        this.okCommand = new Command(StringTable.getText((byte) 0, 0), Command.OK, 1);
        this.cancelCommand = new Command(StringTable.getText((byte) 0, 1), Command.CANCEL, 1);
        this.key = null;
        this.key = key;
        if (this.key == null) {
            this.saveToProfile = saveToProfile;
            this.input = new TextField(StringTable.getText((byte) 1, 1689), defaultText, 6, TextField.ANY);
        } else {
            this.input = new TextField(this.key, defaultText, 6, TextField.ANY);
        }

        this.append(this.input);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * The key serves as both form title and field label, and maxLength sets the field size.
     */
    public NameInputForm(CharacterCreateScreen character, String key, String defaultText, int maxLength, int constraints) {
        super(key);
        this.owner = character;
        this.okCommand = new Command(StringTable.getText((byte) 0, 0), Command.OK, 1);
        this.cancelCommand = new Command(StringTable.getText((byte) 0, 1), Command.CANCEL, 1);
        this.key = null;
        this.key = key;
        this.input = new TextField(key, defaultText, maxLength, TextField.ANY);
        this.append(this.input);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.okCommand) {
            if (this.key == null) {
                // A blank or all-whitespace name shows an alert for 2000 ms and leaves the form
                // open.
                if (this.input.getString().trim().equals("")) {
                    this.owner.showAlert(StringTable.getText((byte) 1, 1757), 2000);
                    return;
                }

                if (this.saveToProfile) {
                    // The untrimmed text is passed on here, together with the id of the role
                    // selected on the owner screen.
                    this.owner.owner.createCharacter(this.input.getString(), this.owner.getSelectedRole().id);
                    this.owner.changeState((byte) 9, (byte) 7);
                } else {
                    this.owner.roleFields[0] = this.input.getString();
                }
            } else {
                this.owner.onText(this.input.getString().trim());
            }

            this.owner.showMainMenu();
            return;
        }

        if (cmd == this.cancelCommand) {
            this.owner.showMainMenu();
        }
    }
}
