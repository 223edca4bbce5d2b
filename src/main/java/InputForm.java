/*
 * Builds one data-entry Form for the LoginScreen canvas, chooses its fields by a screen-mode byte,
 * and checks and submits those fields when OK is pressed. The constructor creates the text fields
 * for the chosen mode, plus a popup choice in some modes. Some fields are pre-filled from the
 * owner's edit fields, statusLines or GameConfig.inputValues. The constructor then registers this
 * object as the command listener. commandAction reads the same mode to pick a chain of checks: a
 * failed check shows an alert for 2000 and returns with the form still shown, while a passing
 * chain hands the strings to a LoginScreen method or owner state and usually ends in
 * owner.restoreDisplay(). The slots firstField to fifthField mean different things per mode, so a
 * constructor case and its commandAction branch must agree on which slots exist.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A Form that is its own command listener, so the commands added in the constructor come back to
 * commandAction on this same object; one instance serves a single mode for its whole life.
 */
final class InputForm extends Form implements
	CommandListener, ItemStateListener {
	/**
	 * okCommand is created only inside a constructor case. backCommand is created for every mode
	 * but added to the screen only by a case, so a mode with no case shows neither command.
	 */
	private Command okCommand, // ok
			backCommand; // retorno
	/**
	 * Slots are filled per mode, not per meaning: in mode 0x05 thirdField and fourthField are a
	 * value and its repeat, while in mode 0x16 they are two 11-character entries. A slot a mode
	 * leaves null must never be read by that mode's OK branch.
	 */
	private TextField firstField, // 1. campo de texto
			secondField, // 2. campo de texto
			thirdField, // 3. campo de texto
			fourthField, // 4. campo de texto
			fifthField; // 5. campo de texto
	/**
	 * Created only in modes 0x05, 0x07 and 0x09, where it is appended first so it sits above the
	 * fields.
	 */
	private StringItem infoItem; // item informativo
	/**
	 * A popup list built in modes 0x04, 0x15 and 0x1A; a POPUP choice with entries always has one
	 * entry selected, so its index is read without a check.
	 */
	private ChoiceGroup choiceGroup; // grupo de escolha
	/**
	 * Set once from screenMode. The constructor switches on hex values and commandAction tests the
	 * same values in decimal, so 0x1C is mode 28, 0x15 is 21 and 0x1E is 30.
	 */
	private byte mode; // modo da tela
	/**
	 * Holds 36 one-character strings, a to z then 0 to 9, which isAlphanumeric compares one at a
	 * time. Uppercase letters are absent, so every caller lower-cases its input first.
	 */
	private String[] alphabet; // caracteres permitidos
	/**
	 * The LoginScreen that opened this form; every alert, state change, stored value and send goes
	 * through it, and restoreDisplay hands the screen back to it.
	 */
	private LoginScreen owner; // canvas dono do objeto

	// construtor
	public InputForm(LoginScreen refCanvas, byte screenMode, String title) {
		// super(title) must run first; the Form has to exist before the items and commands below
		// are appended to it.
		super(title);
		owner = refCanvas;
		// Built before the switch because every case adds the same back command next to its own OK
		// command.
		backCommand = new Command(Strings.get((byte) 0, 1), Command.CANCEL,
				1); // instanciando comando de retorno
		alphabet = new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i",
				"j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v",
				"w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7",
				"8", "9" };
		mode = screenMode;
		// Each case builds its own OK command, items and listener registration. An unmatched mode
		// leaves an empty form with no commands and no listener.
		switch (mode) {
		// Mode 3 pre-fills both fields from the owner's edit fields 0 and 1, so reopening the form
		// shows the values last accepted; OK writes the new values back to those same edit fields.
		case 0x03:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					LoginScreen.getEditFieldOf(owner, 0).text, 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1568),
					LoginScreen.getEditFieldOf(owner, 1).text, 16,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 4 fills the first three fields from statusLines. Both the second and third fields
		// come from statusLines[1], so the match test at OK passes until one of them is edited.
		case 0x04:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					owner.statusLines[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1568),
					owner.statusLines[1], 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1539),
					owner.statusLines[1], 16,
					TextField.ANY);
			// fourthField, fifthField and the three-entry popup are always built in mode 4, even
			// when they are not appended below.
			fourthField = new TextField(Strings.get((byte) 1, 1759),
					"", 16, TextField.ANY);
			fifthField = new TextField(Strings.get((byte) 1, 1567),
					"", 18, TextField.ANY);
			String[] choices = { Strings.get((byte) 1, 1563),
					Strings.get((byte) 1, 1564),
					Strings.get((byte) 1, 1565)
			};
			choiceGroup = new ChoiceGroup(Strings.get((byte) 1, 1566),
					Choice.POPUP, choices, null);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			// The extra fields are shown only when lastResultCode is 1; commandAction repeats this
			// same test at OK time to decide whether to read them.
			if (LoginScreen.lastResultCode == 1) {
				append(fourthField);
				append(choiceGroup);
				append(fifthField);
			}
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 5 shows an info line, a field pre-set from GameConfig.inputValues[0] and three
		// empty fields; at OK the third and fourth fields must match.
		case 0x05:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1540),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1543),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1541),
					"", 16,
					TextField.ANY);
			infoItem = new StringItem(Strings.get((byte) 1, 1574),
					Strings.get((byte) 1, 1542));
			// adicionando itens a tela
			append(infoItem);
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 6 has two layouts, chosen by owner.menuIndex. When menuIndex is 2 only secondField
		// is built and firstField stays null; otherwise both fields are shown, with different
		// labels on secondField.
		case 0x06:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			if (owner.menuIndex != 2)
				firstField = new TextField(Strings.get((byte) 1, 1575),
						GameConfig.inputValues[0], 16,
						TextField.ANY);
			// commandAction branches on menuIndex again, so it must keep the value it had here
			// while the form is open, or the OK branch reads a null firstField.
			if (owner.menuIndex == 2)
				secondField = new TextField(Strings.get((byte) 1, 1543),
						"", 16,
						TextField.ANY);
			else
				secondField = new TextField(
						Strings.get((byte) 1, 1544),
						"", 16,
						TextField.ANY);
			// adicionando itens a tela
			if (owner.menuIndex != 2)
				append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 7 has the same layout as mode 5, an info line above four fields with the first
		// pre-filled, but with its own labels and info text.
		case 0x07:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1545),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1546),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1547),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1548),
					"", 16,
					TextField.ANY);
			infoItem = new StringItem(Strings.get((byte) 1, 1574),
					Strings.get((byte) 1, 1549));
			// adicionando itens a tela
			append(infoItem);
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 8 makes the third field DECIMAL, at most 11 characters long and pre-set to "13". OK
		// demands exactly 11 characters, so the 2-character preset has to be completed, for
		// example to 13 followed by nine more digits.
		case 0x08:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					LoginScreen.getEditFieldOf(owner, 0).text, 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1550),
					"13", 11, TextField.DECIMAL);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 9 is another info-plus-four-field layout like modes 5 and 7, with the first field
		// from GameConfig.inputValues[0].
		case 0x09:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1551),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1552),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1553),
					"", 16, TextField.ANY);
			infoItem = new StringItem(Strings.get((byte) 1, 1574),
					Strings.get((byte) 1, 1554));
			// adicionando itens a tela
			append(infoItem);
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 21 has one pre-filled field and a two-entry popup; its 0-based index is sent
		// unchanged at OK.
		case 0x15:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			String[] choices22 = { 
					Strings.get((byte) 1, 1555),
					Strings.get((byte) 1, 1556)
			};
			choiceGroup = new ChoiceGroup(Strings.get((byte) 1, 1557),
					Choice.POPUP, choices22, null);
			// adicionando itens a tela
			append(firstField);
			append(choiceGroup);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 22 caps the third and fourth fields at 11 characters with TextField.ANY, so unlike
		// mode 8 the field itself does not limit them to digits; OK checks for length 11 and a
		// trimmed match.
		case 0x16:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1558),
					"", 11, TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1559),
					"", 11, TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 23 has a pre-filled field plus one empty field, and both must be non-blank at OK.
		case 0x17:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 24 lets the third and fourth fields take 50 characters. At OK they must match after
		// trimming, and unlike the first two fields they are not checked against the alphabet.
		case 0x18:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1560),
					"", 50, TextField.ANY);
			fourthField = new TextField(Strings.get((byte) 1, 1561),
					"", 50, TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 25 has the same two-field layout as mode 23; OK only rejects blanks.
		case 0x19:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 26 has five text fields, with the three-entry popup placed between fourthField and
		// fifthField; OK sends the popup index plus one, so the value is 1 to 3.
		case 0x1A:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1568),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1562),
					"", 16,
					TextField.ANY);
			fifthField = new TextField(Strings.get((byte) 1, 1567),
					"", 18, TextField.ANY);
			String[] choiceLabels = { Strings.get((byte) 1, 1563),
					Strings.get((byte) 1, 1564),
					Strings.get((byte) 1, 1565)
			};
			choiceGroup = new ChoiceGroup(Strings.get((byte) 1, 1566),
					Choice.POPUP, choiceLabels, null);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			append(choiceGroup);
			append(fifthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 27 has a pre-filled field and an 18-character field; both are checked only for
		// blanks.
		case 0x1B:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1567),
					"", 18,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 28 has four fields, checked at OK in a fixed order that ends with a same-value rule
		// and a different-value rule.
		case 0x1C:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1568),
					"", 16,
					TextField.ANY);

			thirdField = new TextField(Strings.get((byte) 1, 1569),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(
					Strings.get((byte) 1, 1570),
					"", 16,
					TextField.ANY);

			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 29 has four fields that follow the mode 5 pattern, a value plus a confirmed pair,
		// with separate messages for each blank field.
		case 0x1D:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1571),
					"", 16,
					TextField.ANY);
			thirdField = new TextField(Strings.get((byte) 1, 1572),
					"", 16,
					TextField.ANY);
			fourthField = new TextField(Strings.get((byte) 1, 1573),
					"", 16,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			append(thirdField);
			append(fourthField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		// Mode 30 has a pre-filled field and an 18-character field, and both must be non-blank.
		case 0x1E:
			// instanciando comandos
			okCommand = new Command(Strings.get((byte) 0, 0), Command.OK, 1); // instanciando
																		// comando
																		// "ok"
			// inicializando campos de texto
			firstField = new TextField(Strings.get((byte) 1, 1575),
					GameConfig.inputValues[0], 16,
					TextField.ANY);
			secondField = new TextField(Strings.get((byte) 1, 1576),
					"", 18,
					TextField.ANY);
			// adicionando itens a tela
			append(firstField);
			append(secondField);
			((Displayable) this).addCommand(okCommand); //
			((Displayable) this).addCommand(backCommand); // adicinando comandos
			((Displayable) this).setCommandListener(this); // recebendo comandos
			break;
		} // fim do switch
	} // fim do construtor

	/**
	 * Dispatches on which command fired: OK runs the branch for mode, back clears subStage, and
	 * any other command returns at once. Inside OK each check returns right after showAlert, so
	 * the order of checks decides which message appears first. Only when all checks pass does a
	 * branch send its data and fall through to restoreDisplay at the end.
	 */
	public final void commandAction(Command c, Displayable d) {
		// comando ok
		if (c == okCommand) { //
			// Mode 3 checks for blanks first, then the alphabet, then length under 6. For example
			// "ab12" passes the first two checks and fails the third.
			if (mode == 3) {
				if (firstField.getString().trim().equals("")
						|| secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1585),
							2000);
					return;
				}
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1586),
							2000);
					return;
				}
				if ((firstField.getString().length() < 6)
						|| (secondField.getString().length() < 6)) {
					owner.showAlert(Strings.get((byte) 1, 1603),
							2000);
					return;
				}
				// Reached only when both values have six or more alphanumeric characters, so these
				// edit fields never receive a blank or short value from this form.
				LoginScreen.getEditFieldOf(owner, 0).setTextNotify(
						firstField.getString(), true);
				LoginScreen.getEditFieldOf(owner, 1).setTextNotify(
						secondField.getString(), false);
				owner.uiForm.activate((byte) 5);
			} else if (mode == 4) {
				// Mode 4 gives separate messages for a blank first field and a blank second or
				// third field, and checks both before the match test.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if ((secondField.getString().trim().equals("")
						|| thirdField.getString().trim().equals(""))) {
					owner.showAlert(Strings.get((byte) 1, 1605),
							2000);
					return;
				}
				// An exact comparison without trim, so "abc123 " and "abc123" differ even though
				// both passed the blank test above.
				if (!secondField.getString().equals(thirdField.getString())) {
					owner.showAlert(Strings.get((byte) 1, 1577),
							2000);
					return;
				}
				// Only the first two fields are checked against the alphabet; the third field
				// equals the second at this point, so it needs no separate check.
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1593),
							2000);
					return;
				}
				if ((firstField.getString().length() < 6)
						|| (secondField.getString().length() < 6)) {
					owner.showAlert(Strings.get((byte) 1, 1578),
							2000);
					return;
				}
				// These defaults are used when the extra fields are hidden: empty strings and
				// index 0. The +1 below never produces 0, so 0 can only appear when the fields
				// were not read.
				String fifthString = "";
				byte choiceGroupIndex = 0;
				boolean isInputOk = true;
				String fourthString = "";
				// lastResultCode is read now rather than taken from the constructor; the two
				// values must agree, or the user is asked for fields that were never shown.
				if (LoginScreen.lastResultCode == 1) {
					if (fourthField.getString().trim().equals("")) {
						owner.showAlert(Strings.get((byte) 1, 1607),
								2000);
						// A failure here clears isInputOk instead of returning, and the test below
						// performs the return.
						isInputOk = false;
					} else if (fifthField.getString().trim().equals("")) {
						owner.showAlert(Strings.get((byte) 1, 1579),
								2000);
						isInputOk = false;
					} else {
						fourthString = fourthField.getString();
						// The popup index 0 to 2 becomes 1 to 3; for example, the second entry
						// gives 2.
						choiceGroupIndex = (byte) (choiceGroup.getSelectedIndex() + 1);
						fifthString = fifthField.getString();
					}
				}
				if (isInputOk == false)
					return;
				// Both account slots on the owner are overwritten only after every check in this
				// branch has passed.
				LoginScreen.getAccountFields(owner)[0] = firstField.getString();
				LoginScreen.getAccountFields(owner)[1] = secondField.getString();
				LoginScreen.sendLoginData(owner, firstField.getString(), secondField
						.getString(), fourthString, choiceGroupIndex, fifthString);
				// Screen mode 3 is stored first and then read back for changeState, so the state
				// change sees the new value.
				LoginScreen.setScreenMode(owner, (byte) 3);
				owner.changeState((byte) 9, LoginScreen
						.getScreenMode(owner));

			} else if (mode == 5) {
				// Mode 5 accepts no blank in any of its four fields.
				if ((firstField.getString().trim().equals("")
						|| secondField.getString().trim().equals("")
						|| thirdField.getString().trim().equals("") || fourthField
						.getString().trim().equals(""))) {
					owner.showAlert(Strings.get((byte) 1, 1585),
							2000);
					return;
				}
				// The match check comes before the alphabet and length checks; once it passes,
				// fourthField needs no length test of its own because it equals thirdField.
				if (!thirdField.getString().equals(fourthField.getString())) {
					owner.showAlert(Strings.get((byte) 1, 1580),
							2000);
					return;
				}
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())
						|| !isAlphanumeric(thirdField.getString().toLowerCase())
						|| !isAlphanumeric(fourthField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1586),
							2000);
					return;
				}
				if ((firstField.getString().length() < 6)
						|| (thirdField.getString().length() < 6)
						|| (secondField.getString().length() < 6)) {
					owner.showAlert(Strings.get((byte) 1, 1603),
							2000);
					return;
				}
				// The last argument 0 tells this call apart from mode 29, which passes 1 to the
				// same method.
				LoginScreen.sendRegisterData(owner, firstField.getString(),
						secondField.getString(), thirdField.getString(),
						(byte) 0);
				owner.changeState((byte) 9,
						(byte) 3);

			} else if (mode == 6) {
				// In mode 6 a failed check shows its alert without returning. The lines after this
				// if-else run in every case, and statusLines change only when all checks pass.
				if (owner.menuIndex == 2) {
					if (secondField.getString().trim().equals("")) {
						owner.showAlert(Strings.get((byte) 1, 1585),
								2000);
					}
					else if (!isAlphanumeric(secondField.getString()
							.toLowerCase())) {
						owner.showAlert(Strings.get((byte) 1, 1586),
								2000);
					} else {
						owner.restoreDisplay();
						owner.statusLines[1] = secondField.getString();
					}
				} 
				else {
					// When menuIndex is not 2, both fields go through the usual chain: blank, then
					// alphabet, then the 6-character minimum.
					if (firstField.getString().trim().equals("")
							|| secondField.getString().trim().equals("")) {
						owner.showAlert(Strings.get((byte) 1, 1585),
								2000);
					}
					else if (!isAlphanumeric(firstField.getString()
							.toLowerCase())
							|| !isAlphanumeric(secondField.getString()
									.toLowerCase())) {
						owner.showAlert(Strings.get((byte) 1, 1586),
										2000);
					}
					else if (firstField.getString().length() < 6
							|| secondField.getString().length() < 6) {
						owner.showAlert(Strings.get((byte) 1, 1603),
										2000);
					} else {
						owner.restoreDisplay();
						owner.statusLines[0] = firstField.getString();
						owner.statusLines[1] = secondField.getString();
					}
				}
				
				// The return after changeState skips the restoreDisplay at the end of the method;
				// on success restoreDisplay has already been called inside the branch.
				owner.subStage = 1;
				owner.changeState((byte) 1,
						LoginScreen.getScreenMode(owner));
				return;
			} else if (mode == 28) {
				// Mode 28 checks in fixed order: each field non-blank, all four alphanumeric, all
				// at least 6 characters, third equal to fourth, then second different from fourth.
				// For example, second "old123" with third and fourth "old123" fails only the last
				// test.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1605),
							2000);
					return;
				}
				if (thirdField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1581),
							2000);
					return;
				}
				if (fourthField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1582),
							2000);
					return;
				}
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())
						|| !isAlphanumeric(thirdField.getString().toLowerCase())
						|| !isAlphanumeric(fourthField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1586),
							2000);
					return;
				}
				if ((firstField.getString().length() < 6)
						|| (secondField.getString().length() < 6)
						|| (thirdField.getString().length() < 6)
						|| (fourthField.getString().length() < 6)) {
					owner.showAlert(Strings.get((byte) 1, 1587),
							2000);
					return;
				}
				if (!thirdField.getString().equals(fourthField.getString())) {
					owner.showAlert(Strings.get((byte) 1, 1583),
							2000);
					return;
				}
				if (secondField.getString().equals(fourthField.getString())) {
					owner.showAlert(Strings.get((byte) 1, 1584),
							2000);
					return;
				}
				// Only the first three values are sent; fourthField serves only to confirm the
				// third.
				LoginScreen.sendQuery(owner,
						firstField.getString(),
						secondField.getString(),
						thirdField.getString());

			} else if (mode == 8) {
				// Mode 8 runs the blank, alphabet and length-6 checks on the first two fields
				// only.
				if (firstField.getString().trim().equals("")
						|| secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1585),
							2000);
					return;
				}
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1586),
							2000);
					return;
				}
				if ((firstField.getString().length() < 6)
						|| (secondField.getString().length() < 6)) {
					owner.showAlert(Strings.get((byte) 1, 1587),
							2000);
					return;
				}
				// Rejects anything except exactly 11 characters. The third field is not checked
				// against the alphabet; the DECIMAL constraint limits its input instead.
				if ((thirdField.getString().length() < 11)
						|| (thirdField.getString().length() > 11)) {
					owner.showAlert(Strings.get((byte) 1, 1588),
							2000);
					return;
				}
				// restoreDisplay runs here and again at the end of the method.
				owner.restoreDisplay();
				// The packet is built on the owner's shared out packet. It is rewound, then gets
				// the bytes 1, 5, 3 and 21 followed by the three strings in field order, and is
				// sent with code 21, which matches the last byte written before the strings.
				LoginScreen.getOutPacket(owner).rewind();
				LoginScreen.getOutPacket(owner).write((byte) 1);
				LoginScreen.getOutPacket(owner).write(
						(byte) 5);
				LoginScreen.getOutPacket(owner).write((byte) 3);
				LoginScreen.getOutPacket(owner).write(
						(byte) 21);
				LoginScreen.getOutPacket(owner).write(firstField.getString());
				LoginScreen.getOutPacket(owner).write(secondField.getString());
				LoginScreen.getOutPacket(owner).write(thirdField.getString());
				owner.connection.send((byte) 21);
				owner.changeState((byte) 9,
						(byte) 19);

			} else if (mode == 29) {
				// Mode 29 follows the mode 5 pattern, but each blank field gets its own message
				// and the match test runs before the alphabet test.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1589),
							2000);
					return;
				}
				if (thirdField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1590),
							2000);
					return;
				}
				if (fourthField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1591),
							2000);
					return;
				}
				if (!thirdField.getString().equals(fourthField.getString())) {
					owner.showAlert(Strings.get((byte) 1, 1592),
							2000);
					return;
				}
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())
						|| !isAlphanumeric(thirdField.getString().toLowerCase())
						|| !isAlphanumeric(fourthField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1593),
							2000);
					return;
				}
				// fourthField has no length test because it already equals thirdField.
				if (firstField.getString().length() < 6
						|| thirdField.getString().length() < 6
						|| secondField.getString().length() < 6) {
					owner.showAlert(Strings.get((byte) 1, 1594),
							2000);
					return;
				}
				
				// Sends with flag 1, where mode 5 passes 0, then moves to state 9 with 19 instead
				// of 3.
				LoginScreen.sendRegisterData(owner, firstField.getString(),
						secondField.getString(), thirdField.getString(),
						(byte) 1);
				owner.changeState((byte) 9,
						(byte) 19);

			} else if (mode == 21) {
				// Mode 21 checks only the first field; the popup index, 0 or 1, goes out
				// unchanged, unlike modes 4 and 26, which add 1.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				LoginScreen.sendTextCommand(owner, firstField.getString(),
						(byte) choiceGroup.getSelectedIndex());

			} else if (mode == 22) {
				// In mode 22 the first two fields are tested for blanks after trim.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1606),
							2000);
					return;
				}
				// The third and fourth fields are tested for an exact empty string without trim,
				// so a lone space passes this test and is caught later by the length or match
				// test.
				if (thirdField.getString().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1595),
							2000);
					return;
				}
				if (fourthField.getString().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1596),
							2000);
					return;
				}
				// Exact length 11 on the third field. Its cap of 11 means only shorter input can
				// fail here; for example, 10 characters is rejected.
				if (thirdField.getString().length() != 11) {
					owner.showAlert(Strings.get((byte) 1, 1597),
							2000);
					return;
				}
				if (!thirdField.getString().trim().equals(
						fourthField.getString().trim())) {
					owner.showAlert(Strings.get((byte) 1, 1598),
							2000);
					return;
				}
				// The alphabet and 6-character checks cover only the first two fields; the
				// 11-character pair is exempt from both.
				if (!isAlphanumeric(firstField.getString().toLowerCase())
						|| !isAlphanumeric(secondField.getString().toLowerCase())) {
					owner.showAlert(Strings.get((byte) 1, 1599),
							2000);
					return;
				}
				if (firstField.getString().length() < 6
						|| secondField.getString().length() < 6) {
					owner.showAlert(Strings.get((byte) 1, 1600),
							2000);
					return;
				}
				LoginScreen.sendStatusQuery(owner, firstField.getString(),
						secondField.getString(), thirdField.getString());

			} else if (mode == 23) {
				// Mode 23 needs both fields non-blank and has no other checks.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1601),
							2000);
					return;
				}
				LoginScreen.sendPairRequest(owner, firstField.getString(),
						secondField.getString());

			} else if (mode == 24) {
				// Mode 24 does no alphabet check. It tests for blanks, a 6-character minimum on
				// the first two fields, and a trimmed match of the 50-character pair.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1606),
							2000);
					return;
				}
				if (thirdField.getString().trim().equals("")
						|| fourthField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1602),
							2000);
					return;
				}
				if (firstField.getString().length() < 6
						|| secondField.getString().length() < 6) {
					owner.showAlert(Strings.get((byte) 1, 1603),
							2000);
					return;
				}
				if (!thirdField.getString().trim().equals(
						fourthField.getString().trim())) {
					owner.showAlert(Strings.get((byte) 1, 1604),
							2000);
					return;
				}
				// Only the third value of the confirmed pair is sent.
				LoginScreen.sendPurchaseData(owner, firstField.getString(),
						secondField.getString(), thirdField.getString());

			} else if (mode == 25) {
				// Mode 25 checks only for blanks on its two fields.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1606),
							2000);
					return;
				}
				LoginScreen.sendNoticeRequest(owner, firstField.getString(),
						secondField.getString());

			} else if (mode == 26) {
				// Mode 26 gives each of its five fields its own blank message and performs no
				// length or alphabet checks.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1605),
							2000);
					return;
				}
				if (thirdField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1606),
							2000);
					return;
				}
				if (fourthField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1607),
							2000);
					return;
				}
				if (fifthField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1608),
							2000);
					return;
				}
				LoginScreen.sendTransferData(owner, firstField.getString(),
						secondField.getString(), thirdField.getString(),
						fourthField.getString(), 
						(byte) (1 + choiceGroup
						.getSelectedIndex()),
						fifthField.getString()
				);

			} else if (mode == 27) {
				// Mode 27 checks only for blanks.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1609),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1611),
							2000);
					return;
				}
				LoginScreen.sendCredentials(owner, firstField.getString(),
						secondField.getString());

			} else if (mode == 30) {
				// Mode 30 checks only for blanks, and uses a different first-field message from
				// the other modes.
				if (firstField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1610),
							2000);
					return;
				}
				if (secondField.getString().trim().equals("")) {
					owner.showAlert(Strings.get((byte) 1, 1611),
							2000);
					return;
				}
				LoginScreen.sendChannelRequest(owner, firstField.getString(),
						secondField.getString());

			} else {
				// A mode with no branch returns here, skipping restoreDisplay and leaving the form
				// on screen.
				return;
			} // fim do if do ok
		}
		else if (c == backCommand) {
			// Back always clears subStage and then falls through to restoreDisplay; changeState(6,
			// 9) is called first only when the owner's screen mode is 9.
			owner.subStage = 0;
			if(LoginScreen.getScreenMode(owner) == 9)
		{
			owner.changeState((byte) 6,
					(byte) 9);
			}
		} // fim do if do back
		else {
			return;
		}
		owner.restoreDisplay(); // voltando para o canvas
	} // fim do commandAction

	/**
	 * Item changes are not acted on; field values are read only in commandAction.
	 */
	public final void itemStateChanged(Item item) {

	}

	// verifica se todos os caracteres pertencem a alphabet
	private boolean isAlphanumeric(String string) {
		boolean result = true;
		for (int count = 0; count < string.length(); ++count) {
			String tempString = string.substring(count, count + 1);
			boolean exists = false;
			for (int index = 0; index < alphabet.length; ++index)
				if (tempString.equals(alphabet[index])) {
					exists = true;
					break;
				}
			if (!exists)
				result = false;
		}
		return result;
	}

}
