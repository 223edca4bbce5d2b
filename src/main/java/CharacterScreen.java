/*
 * Runs the character selection and creation screens of a networked MIDP game: a four-slot
 * character list, a per-character action menu, a creation form, text-entry prompts and a
 * wait/status screen. Keys arrive through handleKey and drawing through paint, and both dispatch
 * on screenMode, while stage and screenSubMode pick the sub-state within a mode. Requests written
 * here (commands 16, 18, 20 and 22) go out through the shared output stream. Their answers come
 * back through handleResponse, whose handlers read the shared input stream and record an outcome
 * in state. paintStatus and handleDisplayKey then turn that outcome into a message or a screen
 * change. Text comes either from a native InputForm, which hands its result back through
 * roleValues, onText or a direct send, or from GameMIDlet.gameState, which is given this object as
 * its listener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class CharacterScreen implements TextListener {
    /**
     * Outcome code of the last server response. setScreen, sendCreateRoleRequest, sendRequest and
     * sendFlagRequest reset it to 0, and in mode 9 a 0 shows the loading screen and -1 a bare
     * panel. Positive values are read according to screenSubMode in paintStatus and
     * handleDisplayKey.
     */
    public volatile int state = 0;
    private Graphics graphics;
    Menu menu;
    /**
     * Last key passed to handleKey; -1000 is its value before any key arrives.
     */
    private volatile int keyCode = -1000;
    /**
     * Frame counter that paint cycles through 0..10 and setScreen(9, ...) restarts.
     */
    private byte animTick = 0;
    /**
     * Creation choices kept as decimal strings: the name, then indexes into ColorTable.jobNames,
     * elementNames and factionNames. The form, the preview and the create request all parse the
     * last three back with parseInt or parseByte, so they must stay numeric.
     */
    public String[] roleValues = new String[]{"", "0", "0", "0"};
    private String[] roleLabels = new String[]{
        Strings.get((byte) 1, 1686),
        Strings.get((byte) 1, 1645),
        Strings.get((byte) 1, 1663),
        Strings.get((byte) 1, 1644)
    };
    private String hintText = "";
    public Vector loadedCharacters = new Vector(3);
    public int characterCount = 0;
    /**
     * Selects the key and paint handlers: 7 list, 8 creation form, 9 status, 11 notice, 12 text
     * prompt.
     */
    private byte screenMode = 9;
    /**
     * In mode 9 this tells which request's result is awaited (6 list, 7 list action, 8 creation
     * data); in other modes it often holds the mode to go back to.
     */
    private byte screenSubMode = 9;
    /**
     * Index of the focused creation-form field, copied from widgets.activeId. Values 0..2 map to
     * roleValues[1..3], and 3 is the name field.
     */
    private int subIndex = 0;
    /**
     * Current value of the focused choice field, kept in step with roleValues[subIndex + 1].
     */
    private int fieldValue = 0;
    ByteStream input;
    ByteStream output;
    SocketClient connection;
    GameProtocol context;
    /**
     * Preview characters received with response 18, indexed job * 2 + roleValues[2] (0 or 1). They
     * are cleared after a creation succeeds or when the screen is left.
     */
    public Dialog[] characters;
    /**
     * 1 while the invalid-input notice is drawn over the text prompt; drawNotice sets it back to 0
     * once its display frames run out.
     */
    int confirmPending = 0;
    /**
     * Level of the character that a command 22 request refers to.
     */
    int selectedId = 0;
    public boolean active = true;
    String notice = "";
    /**
     * Horizontal pixel offset of a long name scrolling in drawScrollingName; it is reset whenever
     * the selection moves.
     */
    private int scrollOffset;
    private String[] tabNames = new String[]{
        Strings.get((byte) 1, 1661),
        Strings.get((byte) 1, 1662),
        Strings.get((byte) 1, 1663)
    };
    final String[] hints = new String[]{
        Strings.get((byte) 1, 1653),
        Strings.get((byte) 1, 1654),
        Strings.get((byte) 1, 1655),
        Strings.get((byte) 1, 1656)
    };
    private byte blinkTick = 0;
    /**
     * Creation form layout loaded from a resource: elements 0..3 are MapLabels and element 4 is
     * the scrolling hint panel.
     */
    SceneManager widgets = null;
    /**
     * Counts paints; each time it reaches cursorPeriod, tick moves the hint panel on by one frame.
     */
    private byte cursorTick = 0;
    private byte cursorPeriod = 30;
    static String title = Strings.get((byte) 1, 1660);
    /**
     * Four slots of Dialog objects, where null marks an empty slot. Painted rows, menus and
     * removals all index it with selectedIndex.
     */
    Vector characterList = new Vector();
    byte selectedIndex = 0;
    /**
     * Sub-state of mode 7: 0 browsing slots, 1 action menu open, 2 and 3 a message drawn over the
     * menu that any confirm or back key turns back into stage 1.
     */
    byte stage = 0;
    /**
     * Used for characters whose visible flag is false; menuItemsB, with one extra leading entry,
     * is used when it is true, and handleListKey maps the chosen index separately for each list.
     */
    String[] menuItemsA = new String[]{
        Strings.get((byte) 1, 1667),
        Strings.get((byte) 1, 1668),
        Strings.get((byte) 1, 1669)
    };
    String[] menuItemsB = new String[]{
        Strings.get((byte) 1, 1666),
        Strings.get((byte) 1, 1667),
        Strings.get((byte) 1, 1668),
        Strings.get((byte) 1, 1669)
    };
    /**
     * Set true once a creation succeeds.
     */
    static boolean roleCreated;
    /**
     * Counts paints of the invalid-input notice.
     */
    byte drawCounter = 0;
    /**
     * Text typed on the prompt in mode 12, filled through onText.
     */
    String inputText = "";
    /**
     * Prompt drawn above the typed text, set from getConfirmText(false).
     */
    String prompt = "";
    private CharacterScreen.InputForm inputForm = null;
    private Alert alert = null;

    /**
     * Takes the protocol's connection and its reader and writer, so every request here reuses the
     * same writer and every handler reads from the same reader.
     */
    public CharacterScreen(GameProtocol gameProtocol) {
        this.context = gameProtocol;
        this.connection = gameProtocol.connection;
        this.input = gameProtocol.reader;
        this.output = gameProtocol.writer;
    }

    /**
     * The player record has arrived (GameProtocol.readMessage): the character screen is left as
     * exitScreen leaves it, and the world loads.
     */
    public final void reset() {
        this.exitScreen();
    }

    /**
     * Releases every list and preview character before dropping the references, then resets the
     * protocol context, clears the loading images and the current entity. It moves the game to
     * phase 21 if a reset is pending and to phase 16 otherwise; disposeScreen runs the same
     * cleanup without the phase change.
     */
    public final void exitScreen() {
        int i;
        Dialog dialog;
        for (i = 0; i < this.characterList.size(); i++) {
            if ((dialog = (Dialog) this.characterList.elementAt(i)) != null) {
                dialog.release();
            }
        }

        this.characterList.removeAllElements();
        if (this.characters != null) {
            for (i = 0; i < this.characters.length; i++) {
                if (this.characters[i] != null) {
                    this.characters[i].release();
                }

                // Slots are nulled even when already empty, so the array holds no references
                // before it is dropped.
                this.characters[i] = null;
            }
        }

        this.characters = null;
        this.context.reset();
        GuiUtil.loadingImage1 = null;
        GuiUtil.loadingImage2 = null;
        this.context.currentEntity = null;
        if (!GameConfig.pendingReset) {
            this.context.setPhase((byte) 16);
        } else {
            this.context.setPhase((byte) 21);
        }

        GameConfig.loadJobIcon(false);
    }

    /**
     * Same release and reset sequence as exitScreen, but it leaves the game phase alone.
     */
    public final void disposeScreen() {
        int i;
        Dialog dialog;
        for (i = 0; i < this.characterList.size(); i++) {
            if ((dialog = (Dialog) this.characterList.elementAt(i)) != null) {
                dialog.release();
            }
        }

        this.characterList.removeAllElements();
        if (this.characters != null) {
            for (i = 0; i < this.characters.length; i++) {
                if (this.characters[i] != null) {
                    this.characters[i].release();
                }

                this.characters[i] = null;
            }
        }

        this.characters = null;
        this.context.reset();
        GuiUtil.loadingImage1 = null;
        GuiUtil.loadingImage2 = null;
        this.context.currentEntity = null;
        GameConfig.loadJobIcon(false);
    }

    /**
     * Switches screens and restarts per-screen state: the focus index, GuiUtil.progress and state
     * all return to 0, so a status screen shows the loading view until a response sets state. Mode
     * 8 builds the form only when none exists, which keeps earlier choices. Mode 12 enables the
     * shared text input with this object as listener, limited to 6 characters when canvas.mode is
     * 0 and to 16 otherwise.
     */
    public final void setScreen(byte mode, byte subMode) {
        this.screenMode = mode;
        this.screenSubMode = subMode;
        this.subIndex = 0;
        GuiUtil.progress = 0;
        this.state = 0;
        switch (this.screenMode) {
            case 7:
                this.scrollOffset = 0;
                break;
            case 8:
                if (null == this.widgets) {
                    this.buildCreateRoleForm();
                }
                break;
            case 9:
                this.animTick = 0;
                break;
            case 12:
                GameMIDlet.gameState.enabled = true;
                GameMIDlet.gameState.listener = this;
                GameMIDlet.gameState.setText(this.inputText);
                if (this.context.canvas.mode == 0) {
                    GameMIDlet.gameState.setMaxLength(6);
                } else {
                    GameMIDlet.gameState.setMaxLength(16);
                }
                break;
            default:
                break;
        }

    }

    public final void handleKey(int i) {
        this.keyCode = i;
        this.dispatchKey();
    }

    /**
     * While the protocol flags finished (its error message is drawn by paintByStage), a key only
     * clears that flag. Otherwise the key goes to the handler for the current mode.
     */
    private void dispatchKey() {
        if (this.context.finished) {
            this.context.finished = false;
        } else {
            switch (this.screenMode) {
                case 7:
                    this.handleStage(this.keyCode);
                    return;
                case 8:
                    this.handleFormKey(this.keyCode);
                    return;
                case 9:
                    this.handleDisplayKey(this.keyCode);
                    return;
                case 11:
                    this.handleConfirmKey(this.keyCode);
                    return;
                case 12:
                    this.handleSoftKey(this.keyCode);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Keys on the text prompt take effect only while gameState is dirty. Back returns to the list.
     * Confirm on an empty entry opens a native form whose length limit matches canvas.mode; any
     * other confirm is validated by submitInput.
     */
    private void handleSoftKey(int i) {
        if (GameMIDlet.gameState.dirty) {
            switch (i) {
                case -7:
                    if (this.screenSubMode == 7) {
                        this.setScreen(this.screenSubMode, (byte) 12);
                        this.clearGameFlags();
                        this.inputText = "";
                    }
                    break;
                case -6:
                case -5:
                    if (this.screenSubMode == 7) {
                        if (i == -5 && this.inputText.equals("")) {
                            // The four-argument form has a non-null label, so its OK hands the
                            // trimmed text to onText, which stores it in inputText because
                            // screenMode is still 12.
                            this.inputForm = null;
                            if (this.context.canvas.mode == 0) {
                                this.inputForm = this.new InputForm(Strings.get((byte) 1, 1646), "", 6, 0);
                            } else {
                                this.inputForm = this.new InputForm(Strings.get((byte) 1, 1647), "", 16, 0);
                            }

                            Display.getDisplay(this.context.midlet).setCurrent(this.inputForm);
                        } else {
                            this.submitInput();
                        }
                    }
            }
        }

        // Runs for every key, after any handling above, so gameState keeps editing the typed text.
        GameMIDlet.gameState.handleKey(i);
    }

    /**
     * On success sends command 22 with the selected id and text and waits in mode 9, sub-mode 7;
     * on failure it raises confirmPending so the prompt shows a notice. Example outside mode 0:
     * "abcde" (5 characters) fails, "abcdef" (6) passes, and any 16-character entry fails.
     */
    private void submitInput() {
        // Mode 0 expects the word "delete"; otherwise an entry of 6 to 15 characters.
        boolean valid;
        if (this.context.canvas.mode == 0) {
            valid = this.inputText.equals("delete");
        } else {
            valid = !this.inputText.equals("");
            if (valid && (this.inputText.length() < 6 || this.inputText.length() >= 16)) {
                valid = false;
            }
        }

        if (valid) {
            this.sendRequest(this.selectedId, this.inputText);
            this.setScreen((byte) 9, (byte) 7);
            this.clearGameFlags();
            this.inputText = "";
            this.stage = 0;
        } else {
            this.confirmPending = 1;
        }
    }

    /**
     * Keys while browsing slots (stage 0). Back changes the phase to -11 and sets online unless a
     * reset is pending. Confirm on an empty slot sends command 18 and waits for creation data in
     * sub-mode 8; on a filled slot it opens the action menu, choosing the item list by the
     * character's visible flag.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -7:
                if (!GameConfig.pendingReset) {
                    this.context.setPhase((byte) -11);
                    GameConfig.online = true;
                }
                break;
            case -6:
            case -5:
                Dialog character;
                if ((character = (Dialog) this.characterList.elementAt(this.selectedIndex)) == null) {
                    if (!GameConfig.pendingReset) {
                        this.sendCancelRequest();
                        this.setScreen((byte) 9, (byte) 8);
                    }
                } else {
                    if (character.visible) {
                        this.menu = new Menu(this.menuItemsB);
                    } else {
                        this.menu = new Menu(this.menuItemsA);
                    }

                    // Stage 1 makes handleStage route keys to handleListKey and paintByStage draw
                    // the menu.
                    this.stage = 1;
                }
                break;
            case -2:
            case -1:
                // Up and down reset the name scroll, then pass the slot count 4 and the key to
                // GuiUtil.cycleIndex to get the new selection.
                this.scrollOffset = 0;
                this.selectedIndex = (byte) GuiUtil.cycleIndex((int) this.selectedIndex, 4, key);
                return;
            default:
                return;
        }

    }

    /**
     * Picks one of four strings. The flag chooses between notice and prompt text, and canvas.mode
     * 0 versus any other mode chooses the set, in line with the two validation rules in
     * submitInput.
     */
    private String getConfirmText(boolean notice) {
        String text = notice ? Strings.get((byte) 1, 1649) : Strings.get((byte) 1, 1650);
        if (this.context.canvas.mode != 0) {
            text = notice ? Strings.get((byte) 1, 1651) : Strings.get((byte) 1, 1652);
        }

        return text;
    }

    /**
     * Feeds the key to the open menu and acts on its result: -1 means nothing has been chosen yet,
     * and -2 closes the menu back to stage 0. The character is read from the current selection,
     * which the menu does not change.
     */
    private void handleListKey(int key) {
        Dialog character = (Dialog) this.characterList.elementAt(this.selectedIndex);
        this.menu.handleKey(key);
        byte action;
        if ((action = this.menu.takeResult()) != -1) {
            if (action == -2) {
                this.menu = null;
                this.stage = 0;
            } else if (character.visible) {
                if (action == 0) {
                    this.showInputForm((String) null, (String) null, true);
                } else if (action == 1) {
                    this.stage = 3;
                } else if (action == 2) {
                    if (character != null) {
                        this.selectedId = character.level;
                        GameMIDlet.gameState.clear();
                        this.clearGameFlags();
                        this.inputText = "";
                        this.setScreen((byte) 12, (byte) 7);
                        this.prompt = this.getConfirmText(false);
                    }
                } else if (action == 3) {
                    // Creation needs an empty slot. With none, action 3 here leaves the menu as it
                    // is, while action 2 of the other list falls through to stage 2.
                    for (int i = 0; i < this.characterList.size(); ++i) {
                        if (this.characterList.elementAt(i) == null) {
                            this.sendCancelRequest();
                            this.setScreen((byte) 8, (byte) 7);
                            return;
                        }
                    }
                }
            } else if (action == 0) {
                if (character != null) {
                    GameConfig.defaultValues[GameConfig.stateNone] = Integer.toString(character.level);
                    GameConfig.defaultValues[GameConfig.stateLoading] = character.name;
                    GameConfig.defaultValues[GameConfig.stateMenu] = String.valueOf(character.type);
                    GameConfig.defaultValues[GameConfig.stateField] = String.valueOf(character.variant);
                    GameConfig.defaultValues[GameConfig.stateBattle] = String.valueOf(character.slot);
                    GameConfig.defaultValues[GameConfig.stateResult] = String.valueOf(character.id);
                    this.stage = 0;
                    this.context.sendLoginCredentials(GameConfig.inputValues[2], GameConfig.inputValues[1], GameConfig.defaultValues[GameConfig.stateNone]);
                    this.context.setState(GameProtocol.MODE_SEND);
                }
            } else if (action == 1 && !GameConfig.pendingReset) {
                if (character != null) {
                    this.selectedId = character.level;
                    GameMIDlet.gameState.clear();
                    this.clearGameFlags();
                    this.inputText = "";
                    this.setScreen((byte) 12, (byte) 7);
                    this.prompt = this.getConfirmText(false);
                }
            } else if (action == 2 && !GameConfig.pendingReset) {
                for (int i = 0; i < this.characterList.size(); ++i) {
                    if (this.characterList.elementAt(i) == null) {
                        this.sendCancelRequest();
                        this.setScreen((byte) 8, (byte) 7);
                        return;
                    }
                }

                this.stage = 2;
            }
        }

        // The result is cleared after every key so the same choice is not acted on twice; the menu
        // may already be null here.
        if (this.menu != null) {
            this.menu.clearResult();
        }

    }

    /**
     * Returns null when the selected slot is empty.
     */
    public final Dialog getSelectedCharacter() {
        return (Dialog) this.characterList.elementAt(this.selectedIndex);
    }

    private void handleStage(int key) {
        if (this.stage == 0) {
            this.handleMenuKey(key);
        } else if (this.stage == 1) {
            this.handleListKey(key);
        } else if (this.stage == 2) {
            if (key == -6 || key == -5 || key == -7) {
                this.stage = 1;
            }
        } else if (this.stage == 3 && (key == -6 || key == -5 || key == -7)) {
            this.stage = 1;
        }

    }

    private void handleFormKey(int key) {
        this.handleFormCommand(key);
    }

    /**
     * The widget tree sees the key first, so on up or down widgets.activeId already names the
     * newly focused field when subIndex is read.
     */
    private void handleFormCommand(int i) {
        if (this.widgets != null) {
            this.widgets.handleKey(i);
        }

        switch (i) {
            case -7:
                if (null != this.widgets) {
                    this.widgets.clearElements();
                    this.widgets = null;
                }

                this.setScreen((byte) 7, (byte) 8);
                return;
            case -6:
            case -5:
                // An empty name opens the name form instead of sending; the form's OK stores the
                // text in roleValues[0] and returns to this screen.
                if (this.roleValues[0].equals("")) {
                    this.showInputForm((String) null, this.roleValues[0], false);
                    return;
                }

                if (null != this.widgets) {
                    this.widgets.clearElements();
                    this.widgets = null;
                }

                // The widgets are dropped before sending, so the next visit to mode 8 builds a
                // fresh form.
                this.sendCreateRoleRequest();
                this.setScreen((byte) 9, (byte) 8);
                return;
            case -4:
            case -3:
                // Left and right cycle the focused choice over its table's length and store it in
                // roleValues. They refresh the hint for the job field (0) and the faction field
                // (2); the element field (1) changes without a hint.
                if (this.subIndex == 0) {
                    this.fieldValue = GuiUtil.cycleIndexPaged(this.fieldValue, ColorTable.jobNames.length, i);
                } else if (this.subIndex == 1) {
                    this.fieldValue = GuiUtil.cycleIndexPaged(this.fieldValue, ColorTable.elementNames.length, i);
                } else if (this.subIndex == 2) {
                    this.fieldValue = GuiUtil.cycleIndexPaged(this.fieldValue, ColorTable.factionNames.length, i);
                }

                if (this.subIndex >= 0 && this.subIndex <= 2) {
                    this.roleValues[this.subIndex + 1] = String.valueOf(this.fieldValue);
                }

                if (this.subIndex != 0 && this.subIndex != 2) {
                    break;
                }

                this.showHint(this.subIndex, this.fieldValue);
                return;
            case -2:
            case -1:
                this.subIndex = this.widgets.activeId;
                // Example: moving focus to field 2 while roleValues[3] is "1" sets fieldValue to
                // 1, so the next left or right continues from there. Field 3, the name, leaves
                // fieldValue unchanged but still shows its hint.
                if (this.subIndex >= 0 && this.subIndex <= 2) {
                    this.fieldValue = Integer.parseInt(this.roleValues[this.subIndex + 1]);
                }

                if (this.subIndex != 0 && this.subIndex != 2 && this.subIndex != 3) {
                    break;
                }

                this.showHint(this.subIndex, this.fieldValue);
                return;
            // Key code 35 is the '#' key in MIDP; it opens the name form directly.
            case 35:
                this.showInputForm((String) null, this.roleValues[0], false);
        }

    }

    /**
     * Keys on the status screen, ignored while state is 0 or below. In sub-mode 6, confirm stops
     * painting and quits the game. Any other sub-mode except 7 returns to the mode stored in
     * screenSubMode.
     */
    private void handleDisplayKey(int key) {
        if (this.state > 0) {
            switch (key) {
                case -7:
                    if (this.screenSubMode == 7) {
                        // In sub-mode 7, back on results 3..5 returns to the list, and confirm on
                        // them reopens the name form that sends text.
                        if (this.state == 3 || this.state == 4 || this.state == 5) {
                            this.setScreen(this.screenSubMode, (byte) 9);
                            return;
                        }

                        if (this.state == 6) {
                            this.stage = 0;
                            this.characters = null;
                            // The previews are dropped and the list is requested again. Sub-mode 6
                            // then shows the list once it arrives, or goes straight to requesting
                            // creation data when slot 0 is empty.
                            this.sendFlagRequest(false);
                            this.setScreen((byte) 9, (byte) 6);
                            return;
                        }
                    }
                    break;
                case -6:
                case -5:
                    Dialog character;
                    if (this.screenSubMode == 6) {
                        this.active = false;
                        this.context.midlet.quitGame();
                        return;
                    }

                    if (this.screenSubMode != 7) {
                        this.setScreen(this.screenSubMode, (byte) 9);
                        return;
                    }

                    if (this.state == 6) {
                        if ((character = this.getSelectedCharacter()) != null) {
                            GameConfig.defaultValues[GameConfig.stateNone] = Integer.toString(character.level);
                            GameConfig.defaultValues[GameConfig.stateLoading] = character.name;
                            GameConfig.defaultValues[GameConfig.stateMenu] = String.valueOf(character.type);
                            GameConfig.defaultValues[GameConfig.stateField] = String.valueOf(character.variant);
                            GameConfig.defaultValues[GameConfig.stateBattle] = String.valueOf(character.slot);
                            GameConfig.defaultValues[GameConfig.stateResult] = String.valueOf(character.id);
                            this.stage = 0;
                            // exitScreen releases all characters, so from here the selection lives
                            // on only as the strings copied into defaultValues.
                            this.exitScreen();
                            return;
                        }
                    } else if (this.state == 3 || this.state == 4 || this.state == 5) {
                        this.showInputForm((String) null, (String) null, true);
                        return;
                    }
            }
        }

    }

    /**
     * Draws nothing once active is false. The Graphics is kept in a field because drawScrollArrows
     * and drawCreateRoleContent draw through this.graphics rather than a parameter.
     */
    public final void paint(Graphics graphics) {
        if (this.active) {
            ++this.animTick;
            if (this.animTick > 10) {
                this.animTick = 0;
            }

            graphics.setFont(GameConfig.defaultFont);
            this.graphics = graphics;
            switch (this.screenMode) {
                case 7:
                    this.paintByStage(graphics);
                    return;
                case 8:
                    this.paintCreateRoleScreen(graphics);
                    return;
                case 9:
                    this.paintStatus(graphics);
                    return;
                case 11:
                    GuiUtil.drawButtons(graphics, this.notice, (byte) 3);
                    return;
                case 12:
                    if (this.screenSubMode == 7) {
                        this.paintByStage(graphics);
                    }

                    this.paintInputPrompt(graphics);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Draws a left and a right triangle just outside a span of the given width centred on centerX;
     * when highlighted they jump 3 px outward for half of each 10-paint cycle. Example: centerX
     * 100 and width 40 give half 20, a left triangle from x 75 to 80 and a right one from 120 to
     * 125. With blinkTick 5..9 they move to 72 and 123.
     */
    private void drawScrollArrows(int centerX, int y, int width, boolean highlighted) {
        int half = width >> 1;
        int leftX = centerX - half - 5;
        int rightX = centerX + half;
        ++this.blinkTick;
        this.blinkTick = (byte) (this.blinkTick % 10);
        if (highlighted) {
            int offset = this.blinkTick / 5 * 3;
            leftX -= offset;
            rightX += offset;
        }

        this.graphics.setColor(GameConfig.colorSilver);
        this.graphics.fillTriangle(leftX, y + 5, leftX + 5, y, leftX + 5, y + 10);
        this.graphics.fillTriangle(rightX, y, rightX, y + 10, rightX + 5, y + 5);
    }

    /**
     * Field 3 uses a fixed name-rule text, field 0 indexes the four-entry hints array, and field 2
     * indexes ColorTable.hintNames; any other field keeps the previous text. A non-empty text is
     * pushed to the panel, which restarts at its first frame.
     */
    private void showHint(int field, int value) {
        if (field == 3) {
            this.hintText = "名字可由字母、数字、汉字组成，最多不超过六个。";
        } else if (field == 0) {
            this.hintText = this.hints[value];
        } else if (field == 2) {
            this.hintText = ColorTable.hintNames[value];
        }

        if (null != this.widgets) {
            ScrollingTextPanel hintBox = (ScrollingTextPanel) this.widgets.getElement((byte) 4);
            if (this.hintText != null && !"".equals(this.hintText)) {
                hintBox.frameCount = 0;
                hintBox.setText(this.hintText);
                this.resetCursorBlink();
            }

        }
    }

    /**
     * Builds the form from /data/ui/createRole.bin and labels elements 0..3 with roleLabels. It
     * stretches the hint panel across the screen and down to y 288: with left 10 the panel gets
     * width 240 - 20 = 220.
     */
    private void buildCreateRoleForm() {
        this.widgets = null;
        this.widgets = new SceneManager();
        this.widgets.loadFromResource("/data/ui/createRole.bin");

        int count = this.roleLabels.length;

        for (int i = 0; i < count; ++i) {
            ((MapLabel) this.widgets.getElement((byte) i)).text = this.roleLabels[i];
            ((MapLabel) this.widgets.getElement((byte) i)).useAltColor = true;
        }

        ScrollingTextPanel hintBox = (ScrollingTextPanel) this.widgets.getElement((byte) 4);
        hintBox.width = (short) (240 - 2 * hintBox.left);
        hintBox.height = (short) (288 - hintBox.top);
        this.showHint(0, this.fieldValue);
        this.resetCursorBlink();
    }


    /**
     * Positions derive from lw, the width of one label string. Values start at left + 2·lw + 5,
     * arrows centre 3·lw further on, choice rows sit at top, top + 25 and top + 50, and the name
     * box at top + 75. The preview uses x from left + 8·lw + 30 to 230 and shows the job icon
     * (16-pixel cells at x = job * 16) and characters[job * 2 + element], so only element indexes
     * 0 and 1 get a character preview.
     */
    private void drawCreateRoleContent() {
        GuiUtil.drawTopPanel(Strings.get((byte) 1, 1669), this.graphics);
        if (this.widgets != null) {
            this.widgets.paint(this.graphics);
            if (this.widgets.activeId == 4) {
                ScrollingTextPanel hintBox = (ScrollingTextPanel) this.widgets.getElement((byte) 4);
                this.graphics.setColor(5439234);
                this.graphics.drawRect(hintBox.left, hintBox.top + 3, hintBox.width, hintBox.height);
            }
        }

        int labelWidth = GameConfig.defaultFont.stringWidth(Strings.get((byte) 1, 1743));
        short left = ((ScrollingTextPanel) this.widgets.getElement((byte) 4)).left;
        int arrowX = left + labelWidth * 2 + 5 + labelWidth * 3;
        short top = ((MapLabel) this.widgets.getElement((byte) 0)).top;
        int job = Integer.parseInt(this.roleValues[1]);
        int gender = Integer.parseInt(this.roleValues[2]);
        int faction = Integer.parseInt(this.roleValues[3]);
        GuiUtil.drawLabelBox(this.graphics, this.roleValues[0], left + labelWidth * 2 + 5, top + 75, labelWidth * 6 + 10, GameConfig.lineHeight, this.widgets.activeId, 3);
        this.drawScrollArrows(arrowX, top + 3, labelWidth * 3 + 10, this.widgets.activeId == 0);
        this.drawScrollArrows(arrowX, top + 25 + 3, labelWidth * 2 + 10, this.widgets.activeId == 1);
        this.drawScrollArrows(arrowX, top + 50 + 3, labelWidth * 3 + 10, this.widgets.activeId == 2);
        int color = this.widgets.activeId == 0 ? 5439234 : GameConfig.colorGold;
        GuiUtil.drawTextWithShadow(ColorTable.jobNames[job], arrowX, top, GameConfig.smallSpacing, -1, color, this.graphics);
        color = this.widgets.activeId == 1 ? 5439234 : GameConfig.colorGold;
        GuiUtil.drawTextWithShadow(ColorTable.elementNames[gender], arrowX, top + 25, GameConfig.smallSpacing, -1, color, this.graphics);
        color = this.widgets.activeId == 2 ? 5439234 : GameConfig.colorGold;
        GuiUtil.drawTextWithShadow(ColorTable.factionNames[faction], arrowX, top + 50, GameConfig.smallSpacing, -1, color, this.graphics);
        int previewX = left + labelWidth * 8 + 30;
        int previewWidth = 230 - previewX;
        GuiUtil.drawImageClipped(GameConfig.jobIconImage, previewX + previewWidth / 2 - 8, top + 8, job * 16, 0, 16, 16, this.graphics);
        Dialog preview = null;
        if (gender == 0) {
            preview = this.characters[job * 2];
        } else if (gender == 1) {
            preview = this.characters[job * 2 + 1];
        }

        if (preview != null) {
            this.drawCharacterAt(this.graphics, previewX + previewWidth / 2, top + 100 - 20, preview, (byte) 3);
        }

        if (this.roleValues[0].equals("")) {
            GuiUtil.drawBottomBar(Strings.get((byte) 1, 1658), Strings.get((byte) 0, 1), this.graphics);
        } else {
            GuiUtil.drawBottomBar(Strings.get((byte) 1, 1665), Strings.get((byte) 0, 1), this.graphics);
        }

        GuiUtil.drawHint(Strings.get((byte) 1, 1659), this.graphics);
        // Hint pages advance on their own only while the hint panel does not have focus.
        if (null != this.widgets && this.widgets.activeId != 4) {
            this.tick();
        }

    }

    /**
     * Restarts the page timer and shows the first hint page.
     */
    private void resetCursorBlink() {
        this.cursorTick = 0;
        if (this.widgets != null) {
            ScrollingTextPanel hintBox = (ScrollingTextPanel) this.widgets.getElement((byte) 4);
            hintBox.frame = 1;
        }

    }

    /**
     * Every cursorPeriod (30) calls, the hint panel steps to its next frame, wrapping from
     * frameCount back to 1; with frameCount 3 it shows 1, 2, 3, 1 and so on.
     */
    public final void tick() {
        if (null == this.widgets) {
            return;
        }

        ScrollingTextPanel hintBox = (ScrollingTextPanel) this.widgets.getElement((byte) 4);
        ++this.cursorTick;
        if (this.cursorTick >= this.cursorPeriod) {
            this.cursorTick = 0;
            if (hintBox.frame >= hintBox.frameCount) {
                hintBox.frame = 1;
            } else {
                ++hintBox.frame;
            }
        }

    }

    /**
     * The form is drawn only once response 18 has supplied previews.
     */
    private void paintCreateRoleScreen(Graphics graphics) {
        if (this.characters != null) {
            this.drawCreateRoleContent();
        }
    }

    private void drawCharacterAt(Graphics graphics, int x, int y, Dialog character, byte anchor) {
        if (character != null) {
            character.drawFrame(graphics, x, y, 2, anchor);
        }

    }

    /**
     * One list row: the portrait at top left with the job icon 25 px below it. The first line
     * holds the name (clipped and scrolling when asked) and the faction; the second holds the job,
     * the id with a suffix string and the character's label. slot indexes the faction table and
     * type indexes the job table.
     */
    private void drawCharacterRow(Graphics graphics, int x, int y, Dialog character, int color, boolean scrolling) {
        String name = character.name;
        String factionName = ColorTable.factionNames[character.slot];
        String levelText = character.id + Strings.get((byte) 1, 634);
        String jobName = ColorTable.jobNames[character.type];
        character.drawAt(graphics, x + 2, y + 2);
        GuiUtil.drawImageClipped(GameConfig.jobIconImage, x + 2, y + 25, character.type * 16, 0, 16, 16, graphics);
        graphics.setColor(16762624);
        if (scrolling) {
            this.drawScrollingName(name, x + 25, y + 2, -1, color, graphics);
        } else {
            GuiUtil.drawTextWithShadow(name, x + 25, y + 2, 0, -1, color, graphics);
        }

        GuiUtil.drawTextWithShadow(factionName, x + 150, y + 2, 0, -1, color, graphics);
        GuiUtil.drawTextWithShadow(jobName, x + 25, y + 25, 0, -1, 16777215, graphics);
        GuiUtil.drawTextWithShadow(levelText, x + 90, y + 25, 0, -1, 16777215, graphics);
        GuiUtil.drawTextWithShadow(character.label, x + 140, y + 25, 0, -1, 16777215, graphics);
    }

    /**
     * Names over six characters scroll inside a clip six wide glyphs across. scrollOffset grows by
     * one per paint and, once past the full name width, restarts at -clipWidth so the text
     * re-enters from the right edge. The clip is restored to the full 240×320 screen afterwards.
     */
    private void drawScrollingName(String name, int x, int y, int background, int color, Graphics graphics) {
        int textX = x;
        int clipWidth = 6 * GameConfig.defaultFont.stringWidth("名");
        int nameWidth = GameConfig.defaultFont.stringWidth(name);
        if (name.length() > 6) {
            ++this.scrollOffset;
            if (this.scrollOffset >= nameWidth) {
                this.scrollOffset = -clipWidth;
            }

            textX = x - this.scrollOffset;
        }

        graphics.setClip(x, y, clipWidth, GameConfig.fontHeight);
        GuiUtil.drawTextWithShadow(name, textX, y, 0, background, color, graphics);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the header, a large preview of the selected character, and the rows that
     * GuiUtil.computeWindowRange returns for 4 slots and 3 visible rows around the selection,
     * placed 58 px apart from y 125. Empty slots show the creation label.
     */
    private void paintCharacterList(Graphics graphics) {
        GuiUtil.drawFramedBox(0, 0, 240, GuiUtil.panelY, 2828325, graphics);
        GuiUtil.drawTextWithShadow(title, 120, 5, GameConfig.smallSpacing, -1, 16762624, graphics);
        GuiUtil.drawPanelBox(0, GuiUtil.panelY, 240, 60, 0, graphics);
        int listTop = GuiUtil.panelY + 60;
        int listHeight = 293 - listTop;
        GuiUtil.drawPanelBox(0, listTop, 240, listHeight, 0, graphics);
        graphics.setColor(7802127);
        graphics.fillRect(5, listTop + 10, 230, 25);

        for (int i = 0; i < this.tabNames.length; ++i) {
            GuiUtil.drawTextWithShadow(this.tabNames[i], 25 + i * 80, listTop + 11, GameConfig.anchorTop, 1968128, 16762624, graphics);
        }

        GuiUtil.drawBottomBar(Strings.get((byte) 1, 1664), Strings.get((byte) 0, 1), graphics);
        byte count;
        if ((count = (byte) this.characterList.size()) <= 0) {
            return;
        }

        Dialog selected;
        // elementAt throws when selectedIndex is not below the list size, and then the preview is
        // skipped.
        try {
            selected = (Dialog) this.characterList.elementAt(this.selectedIndex);
        } catch (Exception e) {
            selected = null;
        }

        if (selected != null) {
            this.drawCharacterAt(graphics, 120, 70, selected, (byte) 3);
        }

        int[] range;
        // Row y is counted from the window start: with range [1, 4) and selectedIndex 2, slot 2 is
        // drawn highlighted at y 125 + 58 = 183.
        for (int i = (range = GuiUtil.computeWindowRange(4, 3, this.selectedIndex))[0]; i < range[1]; ++i) {
            Dialog row = (Dialog) this.characterList.elementAt(i);
            if (this.selectedIndex == i) {
                GuiUtil.drawTiledBox(10, 125 + 58 * (i - range[0]), 220, 50, 0, graphics);
                if (row != null) {
                    this.drawCharacterRow(graphics, 10, 125 + 58 * (i - range[0]), row, 16762624, false);
                } else {
                    // A selected empty slot also switches the bottom bar to the creation command
                    // text.
                    GuiUtil.drawBottomBar(Strings.get((byte) 1, 1665), Strings.get((byte) 0, 1), graphics);
                    GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1669), 20, 125 + 58 * (i - range[0]) + (50 - GameConfig.fontHeight) / 2, 0, -1, 16762624, graphics);
                }
            } else if (row != null) {
                this.drawCharacterRow(graphics, 10, 125 + 58 * (i - range[0]), row, 16762624, false);
            } else {
                GuiUtil.drawTextWithShadow(Strings.get((byte) 1, 1669), 20, 125 + 58 * (i - range[0]) + (50 - GameConfig.fontHeight) / 2, 0, -1, 16762624, graphics);
            }
        }

        GameScreen.drawVerticalScrollbar(count, 3, this.selectedIndex, 240, listTop, listHeight - 2, graphics);
        GuiUtil.drawCornerFrame(0, listTop, 240, listHeight, graphics);
    }

    private void paintMenu(Graphics graphics) {
        this.paintCharacterList(graphics);
        this.menu.paint(graphics);
    }

    private void paintByStage(Graphics graphics) {
        if (this.stage == 0) {
            this.paintCharacterList(graphics);
        } else if (this.stage == 1) {
            this.paintMenu(graphics);
        } else if (this.stage == 2) {
            this.paintMenu(graphics);
            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1670), (byte) 3);
        } else if (this.stage == 3) {
            this.paintMenu(graphics);
            GuiUtil.drawButtons(graphics, Strings.get((byte) 1, 1671), (byte) 3);
        }

        // The protocol's error message is drawn over whatever stage is showing; dispatchKey clears
        // it on the next key.
        if (this.context.finished) {
            GuiUtil.drawButtons(graphics, this.context.errorMessage, (byte) 1);
        }

    }

    /**
     * Status screen, reading state per screenSubMode. A state of 1 switches screens from inside
     * paint. In sub-mode 6 it opens the list, or requests creation data at once when slot 0 is
     * empty; in sub-modes 7 and 8 it returns to the list. Results 3..6 in sub-mode 7 use button
     * style 3, which handleDisplayKey answers.
     */
    private void paintStatus(Graphics graphics) {
        if (this.state == 0) {
            GuiUtil.drawLoadingScreen(graphics);
        } else if (this.state == -1) {
            GuiUtil.drawTopPanel(Strings.get((byte) 1, 1672), graphics);
            GuiUtil.drawBottomBar((String) null, (String) null, graphics);
        } else {
            graphics.setColor(16777215);
            String message = "";
            boolean showMessage = false;
            // State 10 shows its message under every sub-mode.
            if (this.state == 10) {
                message = Strings.get((byte) 1, 1673);
                showMessage = true;
            }

            switch (this.screenSubMode) {
                case 6:
                    if (this.state == 1) {
                        if (this.characterList.elementAt(0) == null) {
                            this.sendCancelRequest();
                            this.setScreen((byte) 9, (byte) 8);
                        } else {
                            this.setScreen((byte) 7, (byte) 6);
                        }
                    } else if (this.state == 2) {
                        message = Strings.get((byte) 1, 1674);
                        showMessage = true;
                    } else if (this.state == 3) {
                        message = Strings.get((byte) 1, 1675);
                        showMessage = true;
                    }
                    break;
                case 7:
                    if (this.state == 1) {
                        this.setScreen((byte) 7, (byte) 9);
                        message = Strings.get((byte) 1, 1683);
                    } else if (this.state == 2) {
                        message = Strings.get((byte) 1, 1684);
                        showMessage = true;
                    } else if (this.state == 3) {
                        message = Strings.get((byte) 1, 1679);
                        showMessage = true;
                    } else if (this.state == 4) {
                        message = Strings.get((byte) 1, 1680);
                        showMessage = true;
                    } else if (this.state == 5) {
                        message = Strings.get((byte) 1, 1681);
                        showMessage = true;
                    } else if (this.state == 6) {
                        message = Strings.get((byte) 1, 1682);
                        showMessage = true;
                    }
                    break;
                case 8:
                    if (this.state == 1) {
                        this.setScreen((byte) 7, (byte) 8);
                    } else if (this.state == 2) {
                        message = Strings.get((byte) 1, 1676);
                        showMessage = true;
                    } else if (this.state == 3) {
                        message = Strings.get((byte) 1, 1677);
                        showMessage = true;
                    } else if (this.state == 4) {
                        message = Strings.get((byte) 1, 1678);
                        showMessage = true;
                    }
                    break;
                default:
                    break;
            }

            if (showMessage) {
                if (this.screenSubMode == 7 && (this.state == 6 || this.state == 5 || this.state == 4 || this.state == 3)) {
                    GuiUtil.drawButtons(graphics, message, (byte) 3);
                    return;
                }

                GuiUtil.drawButtons(graphics, message, (byte) 0);
            }

        }
    }

    /**
     * Listener callback for typed text. In screenMode 3 it stores the text in
     * GameConfig.inputValues for fields 0 and 1; in mode 12 it keeps the text as the prompt's
     * input.
     */
    public final void onText(String text) {
        if (this.screenMode == 3) {
            if (this.subIndex < 2) {
                GameConfig.inputValues[this.subIndex] = text;
            }
        } else if (this.screenMode == 12) {
            this.inputText = text;
        }

    }

    /**
     * Sends command 18 with an empty body; handleResponse answers it with onRoleLoad, which reads
     * the creation previews.
     */
    private void sendCancelRequest() {
        this.output.reset();
        this.connection.send(18, this.output.toByteArray());
    }

    /**
     * Command 16 body: the int parsed from GameConfig.inputValues[2], the name, then the job,
     * element and faction indexes as bytes. parseInt throws if inputValues[2] is not numeric.
     * onRoleCreated reads the response.
     */
    private void sendCreateRoleRequest() {
        this.state = 0;
        this.output.reset();
        this.output.write(Integer.parseInt(GameConfig.inputValues[2]));
        this.output.write(this.roleValues[0]);
        this.output.write(Byte.parseByte(this.roleValues[1]));
        this.output.write(Byte.parseByte(this.roleValues[2]));
        this.output.write(Byte.parseByte(this.roleValues[3]));
        this.connection.send(16, this.output.toByteArray());
    }

    /**
     * Command 22 with a character id and text; handleResponse case 22 reads the response.
     */
    private void sendRequest(int roleId, String text) {
        this.state = 0;
        this.output.reset();
        this.output.write(roleId);
        this.output.write(text);
        this.connection.send(22, this.output.toByteArray());
    }

    /**
     * Command 20 with one boolean; onRoleListLoaded reads the response.
     */
    final void sendFlagRequest(boolean flag) {
        this.state = 0;
        this.output.reset();
        this.output.write(flag);
        this.connection.send(20, this.output.toByteArray());
    }

    /**
     * Routes a server response by command number. Each handler consumes its fields from input in
     * order, so the read sequence must match what the server wrote.
     */
    public final void handleResponse(int command) {
        switch (command) {
            case 16:
                this.onRoleCreated();
                return;
            case 18:
                this.onRoleLoad();
                if (this.state == 2) {
                    // refused: the wait screen (sub-mode 8) shows why
                    return;
                }
                // Success opens the creation form, which setScreen builds if none exists.
                this.setScreen((byte) 8, (byte) 7);
                return;
            case 20:
                this.onRoleListLoaded();
                return;
            case 22: {
                byte result;
                // Result 1 removes the selected character: the cached record is deleted, the
                // character released, its slot nulled and the list compacted. Results 0, 2, or 101
                // with a server string queue a message instead. Every path then returns to the
                // list with sub-mode 11.
                if ((result = this.input.readByte()) == 1) {
                    RecordCache.deleteFirstInfo(((Dialog) this.characterList.elementAt(this.selectedIndex)).level);
                    ((Dialog) this.characterList.elementAt(this.selectedIndex)).release();
                    this.characterList.setElementAt((Object) null, this.selectedIndex);
                    --this.characterCount;
                    // Example: slots [A, B, C, null] with B removed become [A, null, C, null],
                    // compact to [A, C], and are then padded to [A, C, null, null].
                    Vector remaining = new Vector();
                    int size = this.characterList.size();

                    for (int i = 0; i < size; ++i) {
                        if (this.characterList.elementAt(i) != null) {
                            remaining.addElement(this.characterList.elementAt(i));
                        }
                    }

                    // Pad the compacted list back to its former size with empty slots.
                    for (int i = 0; i < size; ++i) {
                        // elementAt throws for an index past the current end, which is how each
                        // missing slot is found and filled with null.
                        try {
                            remaining.elementAt(i);
                        } catch (Exception e) {
                            remaining.addElement((Object) null);
                        }
                    }

                    this.characterList = remaining;
                    // The selection goes back to slot 0, which after compaction holds a character
                    // whenever any remain.
                    this.selectedIndex = 0;
                    this.context.queueText(Strings.get((byte) 1, 1683));
                } else if (result == 0) {
                    this.context.queueText(Strings.get((byte) 1, 1684));
                } else if (result == 2) {
                    this.context.queueText(Strings.get((byte) 1, 1685));
                } else if (result == 101) {
                    this.context.queueText(this.input.readString());
                }

                this.setScreen((byte) 7, (byte) 11);
                return;
            }
            case 303:
                this.onRoleListLoaded2();
                break;
            default:
                break;
        }

    }

    /**
     * Result 1 reads mirrored preview frames, then faction and job bytes, and sets the form
     * defaults: an empty name, the element left as it was, and focus on the job field. Any other
     * result sets state 2, which handleResponse checks.
     */
    private void onRoleLoad() {
        if (this.input.readByte() == 1) {
            FrameSet loader;
            (loader = new FrameSet()).readMirroredFrames(this.input);
            this.characters = loader.getMirroredFrames();
            byte faction = this.input.readByte();
            byte job = this.input.readByte();
            this.roleValues[0] = "";
            this.roleValues[1] = String.valueOf(job);
            this.roleValues[3] = String.valueOf(faction);
            this.subIndex = 0;
            this.fieldValue = job;
            this.showHint(this.subIndex, this.fieldValue);
            this.state = 1;
            this.stage = 0;
        } else {
            this.state = 2;
        }

    }

    /**
     * On result 1, the preview matching the chosen job and element becomes the new character; its
     * level and label come from the response and its other fields from roleValues. It fills the
     * first empty slot and is selected, the other previews are released, and the game logs in with
     * it at once. Failure codes map to state 2 (from 4), 4 (from 5) and 3 (from 2 or any other
     * code).
     */
    private void onRoleCreated() {
        byte result;
        if ((result = this.input.readByte()) == 1) {
            roleCreated = true;
            ++this.characterCount;
            new Dialog();
            int job = Integer.parseInt(this.roleValues[1]);
            Dialog created;
            if (Integer.parseInt(this.roleValues[2]) == 0) {
                created = this.characters[job * 2];
            } else {
                created = this.characters[job * 2 + 1];
            }

            created.level = this.input.readInt();
            created.label = this.input.readString();
            created.slot = Byte.parseByte(this.roleValues[3]);
            created.name = this.roleValues[0];
            created.variant = Byte.parseByte(this.roleValues[2]);

            for (int i = 0; i < this.characterList.size(); ++i) {
                if (this.characterList.elementAt(i) == null) {
                    this.characterList.setElementAt(created, i);
                    this.selectedIndex = (byte) i;
                    break;
                }
            }

            if (this.characters != null) {
                for (int i = 0; i < this.characters.length; ++i) {
                    // The new character is skipped when releasing because it now lives in
                    // characterList.
                    if (this.characters[i] != null && this.characters[i] != created) {
                        this.characters[i].release();
                    }

                    this.characters[i] = null;
                }

                this.characters = null;
            }

            this.roleValues[0] = "";
            this.state = 1;
            GameConfig.defaultValues[GameConfig.stateNone] = Integer.toString(created.level);
            GameConfig.defaultValues[GameConfig.stateLoading] = created.name;
            GameConfig.defaultValues[GameConfig.stateMenu] = String.valueOf(job);
            GameConfig.defaultValues[GameConfig.stateField] = String.valueOf(created.variant);
            GameConfig.defaultValues[GameConfig.stateBattle] = String.valueOf(created.slot);
            GameConfig.defaultValues[GameConfig.stateResult] = String.valueOf(created.id);
            // Login uses GameConfig.inputValues[2] and [1] together with the new character's level
            // just stored.
            this.context.sendLoginCredentials(GameConfig.inputValues[2], GameConfig.inputValues[1], GameConfig.defaultValues[GameConfig.stateNone]);
            this.setScreen((byte) 9, (byte) 8);
        } else if (result == 4) {
            this.state = 2;
        } else if (result == 2) {
            this.state = 3;
        } else if (result == 5) {
            this.state = 4;
        } else {
            this.state = 3;
        }

    }

    /**
     * Result 1 rebuilds characterList as four empty slots and fills the first ones from the
     * received frames. It needs at most four frames, since setElementAt throws past the end.
     * Results 0, -1 and -2 set states 2, 3 and -1, and any other result leaves state unchanged.
     */
    private void onRoleListLoaded() {
        byte result;
        if ((result = this.input.readByte()) == 1) {
            this.loadedCharacters.removeAllElements();
            this.characterList.removeAllElements();

            for (int i = 0; i < 4; ++i) {
                // The four null slots come first so setElementAt can place each frame at its index
                // and unused slots stay empty.
                this.characterList.addElement((Object) null);
            }

            FrameSet loader;
            (loader = new FrameSet()).readFrames(this.input);
            Dialog[] list = loader.getFrames();

            for (int i = 0; i < list.length; ++i) {
                this.characterList.setElementAt(list[i], i);
            }

            this.state = 1;
        } else if (result == 0) {
            this.state = 2;
        } else if (result == -1) {
            this.state = 3;
        } else if (result == -2) {
            this.state = -1;
        }

    }

    /**
     * Response 303: results 1, -1, -2 and -3 map to states 6, 3, 4 and 5, which paintStatus and
     * handleDisplayKey read under sub-mode 7. Other values leave state as it was.
     */
    public final void onRoleListLoaded2() {
        byte result;
        if ((result = this.input.readByte()) == 1) {
            this.state = 6;
        } else if (result == -1) {
            this.state = 3;
        } else if (result == -2) {
            this.state = 4;
        } else if (result == -3) {
            this.state = 5;
        }

    }

    /**
     * Calls clearLock on the shared text input and disables it, so later keys no longer edit the
     * prompt text through it.
     */
    private void clearGameFlags() {
        GameMIDlet.gameState.clearLock();
        GameMIDlet.gameState.enabled = false;
    }

    /**
     * Draws the notice box for 7 paints and, on the 8th, clears drawCounter and confirmPending to
     * end the notice. The text is centred on x 120.
     */
    private void drawNotice(Graphics graphics, String text) {
        ++this.drawCounter;
        if (this.drawCounter < 8) {
            graphics.setColor(3932168);
            graphics.fillRect(20, 140, 200, 40);
            GuiUtil.drawTextWithShadow(text, 120 - GameConfig.defaultFont.stringWidth(text) / 2, 150, 20, -1, 16777215, graphics);
        } else {
            this.drawCounter = 0;
            this.confirmPending = 0;
        }

    }

    private void paintInputPrompt(Graphics graphics) {
        GuiUtil.drawSummary(graphics, this.prompt, this.inputText);
        if (this.confirmPending == 1) {
            this.drawNotice(graphics, this.getConfirmText(true));
        }

    }

    /**
     * Keys in mode 11. In sub-mode 7, confirm sends the command 22 request with selectedId and the
     * typed text and waits, while back returns to the list; in sub-mode 8 both keys go to the
     * creation form.
     */
    private void handleConfirmKey(int key) {
        switch (key) {
            case -7:
                if (this.screenSubMode == 7) {
                    this.setScreen(this.screenSubMode, (byte) 11);
                } else if (this.screenSubMode == 8) {
                    this.setScreen((byte) 8, (byte) 11);
                }
                break;
            case -6:
            case -5:
                if (this.screenSubMode == 7) {
                    this.sendRequest(this.selectedId, this.inputText);
                    this.setScreen((byte) 9, (byte) 7);
                } else if (this.screenSubMode == 8) {
                    this.setScreen((byte) 8, (byte) 11);
                }
                break;
            default:
        }
    }

    /**
     * Reuses a single Alert. Because no next displayable is given, MIDP returns to the previously
     * current screen after the timeout, which is in milliseconds.
     */
    public final void showTimedAlert(String text, int timeout) {
        if (this.alert == null) {
            this.alert = new Alert("");
        }

        this.alert.setString(text);
        this.alert.setTimeout(timeout);
        Display.getDisplay(this.context.midlet).setCurrent(this.alert);
    }

    public final void showInputForm(String label, String text, boolean sendOnOk) {
        this.inputForm = null;
        this.inputForm = this.new InputForm(label, text, sendOnOk);
        Display.getDisplay(this.context.midlet).setCurrent(this.inputForm);
    }

    public final void returnToScreen() {
        Display.getDisplay(this.context.midlet).setCurrent(this.context.midlet.gameScreen);
    }

    /**
     * Native text-entry form. With a null label, its OK requires a non-blank entry and either
     * sends it with the selected character's level or stores it as the new name; with a label, it
     * passes the trimmed text to onText. Either command returns to the game screen, except a blank
     * entry, which raises an alert and leaves the form showing.
     */
    final class InputForm extends Form implements CommandListener {
        private Command okCommand;
        private Command cancelCommand;
        private TextField inputField;
        private boolean sendOnOk;
        private String fieldLabel;
        private final CharacterScreen owner;

        public InputForm(String label, String text, boolean sendOnOk) {
            super(Strings.get((byte) 1, 1688));
            this.owner = CharacterScreen.this;
            // Command types 4 and 3 are MIDP's Command.OK and Command.CANCEL.
            this.okCommand = new Command(Strings.get((byte) 0, 0), 4, 1);
            this.cancelCommand = new Command(Strings.get((byte) 0, 1), 3, 1);
            this.fieldLabel = null;
            this.fieldLabel = label;
            if (this.fieldLabel == null) {
                this.sendOnOk = sendOnOk;
                // Constraints 0 is TextField.ANY, and the field takes at most 6 characters.
                // sendOnOk is set only here, so with a label it stays false.
                this.inputField = new TextField(Strings.get((byte) 1, 1689), text, 6, 0);
            } else {
                this.inputField = new TextField(this.fieldLabel, text, 6, 0);
            }

            this.append(this.inputField);
            this.addCommand(this.okCommand);
            this.addCommand(this.cancelCommand);
            this.setCommandListener(this);
        }

        public InputForm(String label, String text, int maxSize, int constraints) {
            super(label);
            this.owner = CharacterScreen.this;
            this.okCommand = new Command(Strings.get((byte) 0, 0), 4, 1);
            this.cancelCommand = new Command(Strings.get((byte) 0, 1), 3, 1);
            this.fieldLabel = null;
            this.fieldLabel = label;
            this.inputField = new TextField(label, text, maxSize, constraints);
            this.append(this.inputField);
            this.addCommand(this.okCommand);
            this.addCommand(this.cancelCommand);
            this.setCommandListener(this);
        }

        public final void commandAction(Command command, Displayable displayable) {
            if (command == this.okCommand) {
                if (this.fieldLabel == null) {
                    // The blank check trims, but the value sent or stored is the untrimmed text.
                    if (this.inputField.getString().trim().equals("")) {
                        this.owner.showTimedAlert(Strings.get((byte) 1, 1757), 2000);
                        return;
                    }

                    if (this.sendOnOk) {
                        this.owner.context.sendTextWithId(this.inputField.getString(), this.owner.getSelectedCharacter().level);
                        this.owner.setScreen((byte) 9, (byte) 7);
                    } else {
                        this.owner.roleValues[0] = this.inputField.getString();
                    }
                } else {
                    this.owner.onText(this.inputField.getString().trim());
                }

                this.owner.returnToScreen();
            } else if (command == this.cancelCommand) {
                this.owner.returnToScreen();
            }

        }
    }
}
