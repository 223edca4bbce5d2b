/*
 * Shows a form with one text field prefilled with app.dialogSpeaker that accepts any characters.
 * The field holds at most 3 characters when app.dialogLineCount is 1 and 4 when it is 2. On
 * confirm, the trimmed text goes into app.bodyText and onto menu layer 0, and a non-empty text
 * also adds option 437 with id 668. Both commands then return the display to app.canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm2 extends Form implements CommandListener {
     private TextField playerName;
     private Command confirm = new Command(Strings.get((byte) 0, 0), Command.OK, 0);
     private Command cancel = new Command(Strings.get((byte) 0, 1), Command.CANCEL, 1);
     private GameProtocol app;
     private GameMIDlet midlet;
     private GameScreen view;

     public NameInputForm2(String title, GameProtocol app, GameScreen view, GameMIDlet midlet) {
          super(title);
          this.app = app;
          this.view = view;
          this.midlet = midlet;
          if (this.app.dialogLineCount == 1) {
               this.playerName = new TextField("", this.app.dialogSpeaker, 3, 0);
          } else if (this.app.dialogLineCount == 2) {
               this.playerName = new TextField("", this.app.dialogSpeaker, 4, 0);
          }
          this.append(this.playerName);
          this.addCommand(this.confirm);
          this.addCommand(this.cancel);
          this.setCommandListener(this);
     }

     public final void commandAction(Command command, Displayable displayable) {
          if (command == this.confirm) {
               this.app.bodyText = this.playerName.getString().trim();
               TextBox textBox = this.view.getMenuLayer(0);
               textBox.setTextNotify(this.app.bodyText, true);

               if (app.bodyText.length() > 0) {
                    this.app.addOption(Strings.get((byte) 1, 437), 668);
               }

               Display display = Display.getDisplay(this.midlet);
               display.setCurrent(this.app.canvas);
          }

          // Cancel only switches back and leaves bodyText unchanged.
          if (command == this.cancel) {
               Display display = Display.getDisplay(this.midlet);
               display.setCurrent(this.app.canvas);
          }
     }
}
