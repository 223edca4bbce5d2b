/*
 * Drives a two-level list menu from parallel tables: labels, kinds, actions and flags per
 * top-level entry, and subLabels, subActions and subFlags per sub-entry. advance passes each key
 * to the Menu held in game.menu2, reads its result, and then opens a sub-list, steps back, or acts
 * on the chosen entry according to mode. Most actions are requests sent through game.gameState.
 * state and itemIndex carry the position between calls. game.menu2 must hold a Menu before advance
 * or paint, which resetCursor provides.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuHandler {
    public GameScreen game;
    int rowIndex;
    int colIndex;
    /**
     * Top-level entry texts: the top Menu is built from these, and modes 0 and 1 copy the chosen
     * one to a caption.
     */
    public String[] labels;
    public String[][] subLabels;

    // -1 marks a leaf entry; anything else opens the sub-list
    public byte[] kinds;


    /**
     * Action per top-level entry, used as the request value; -100 makes a leaf behave as a cancel.
     */
    public int[] actions;


    /**
     * Actions per sub-entry, indexed [itemIndex][subIndex].
     */
    public int[][] subActions;


    // bit flags per entry, read in mode 3 (bits 0-2 on select, bits 1,3,5 on cancel)
    public byte[] flags;


    /**
     * Flag bits per sub-entry, read on select in mode 3 the same way as flags.
     */
    public byte[][] subFlags;


    public int selectedIndex = 0;

    byte[] rawData;


    /**
     * Top-level entry last taken. It is kept while the sub-list is open, so sub-results index into
     * row itemIndex and going back can reselect it; Menu results -1 (none) and -2 (cancel) also
     * land here.
     */
    public byte itemIndex;


    /**
     * Sub-list entry last taken, with the same -1 and -2 result values.
     */
    public byte subIndex;


    // 0 = top-level list, 1 = sub-list
    private byte state;

    /**
     * Chooses what a choice does: 0 and 1 send the action and set captions, 2 runs list, session
     * and receipt requests, and 3 applies the flag bits.
     */
    public byte mode = 0;

    // Per-entry sub-item counts of a page table (-1: none), the same marks as kinds
    public byte[] counts;

    // A queued table (mode 3): the opcode its answer goes out under (GameProtocol.sendScript),
    // and how long it stays, in milliseconds (0: until it is answered), with the time shown
    public short level;
    public int duration;
    public int elapsed;

    /** The table is read: the menu starts on its first entry of the top-level list. */
    public final void finish() {
        this.state = 0;
        this.selectedIndex = 0;
        this.itemIndex = 0;
        this.subIndex = 0;
    }

    /** As finish, for a page table, whose counts mark its leaf entries. */
    public final void start() {
        this.kinds = this.counts;
        this.finish();
    }

    /**
     * Builds a fresh Menu over the top-level labels; state is left unchanged.
     */
    public final void resetCursor() {
        game.menu2 = new Menu(labels);
    }

    public final void advance(int key) {
        game.menu2.handleKey(key);
        if (state == 0) {
            itemIndex = game.menu2.takeResult();
            if (itemIndex != -1) {
                // A -2 at the top level is a cancel: mode 3 applies the cancel bits of the
                // highlighted entry, and other modes go to state 11 if loopState is already 2, or
                // to 17 otherwise, then set loopState to 2.
                if (itemIndex == -2) {
                    if (mode == 3) {
                        // Cancel bits: bit 5 clears flagO, and bit 3 sends the script with false,
                        // the entry's action and bit 1.
                        if (((flags[game.menu2.selectedIndex] >> 5) & 1) == 1)
                            game.gameState.flagO = false;
                        if (((flags[game.menu2.selectedIndex] >> 3) & 1) == 1)
                            game.gameState.sendScript(false, actions[game.menu2.selectedIndex], (byte)  ((flags[game.menu2.selectedIndex] >> 1) & 1));
                    } else {
                        if (game.gameState.loopState == 2)
                            game.setState((byte) 11, false);
                        else
                            game.setState((byte) 17, true);
                        game.gameState.loopState = 2;
                    }

                } else if (kinds[itemIndex] == -1)
                    if (actions[itemIndex] != -100) {
                        if (mode == 0) {
                            // Mode 0 sends the action with a zero byte and shows the label as the
                            // banner; mode 1 sends it alone, shows it as caption3 and keeps it as
                            // cursorPos.
                            game.gameState.sendIntByteRequest(actions[itemIndex], (byte) 0);
                            game.bannerText = labels[itemIndex];
                        } else if (mode == 1) {
                            game.gameState.sendIntPayload(actions[itemIndex]);
                            game.caption3 = labels[itemIndex];
                            game.cursorPos = actions[itemIndex];
                        } else if (mode == 2) {
                            // Mode 2 acts only on action 6 (list request 6) and action 3 (text
                            // input); any other leaf action does nothing.
                            if (actions[itemIndex] == 6)
                                game.gameState.requestList((byte) 6);
                            else if (actions[itemIndex] == 3) {
                                game.showTextInput();
                            }
                        } else if (mode == 3) {
                            // Select bits: bit 4 clears flagO, and bit 2 sends the script with
                            // true and bit 0. For flags 21 (bits 0, 2, 4), selecting clears flagO
                            // and sends with 1, while cancelling (bits 5, 3, 1 all clear) does
                            // nothing.
                            if (((flags[itemIndex] >> 4) & 1) == 1)
                                game.gameState.flagO = false;
                            if (((flags[itemIndex] >> 2) & 1) == 1)
                                game.gameState.sendScript(true, actions[itemIndex], (byte)  (flags[itemIndex] & 1));
                        }
                    } else {
                        if (mode == 3) {
                            if (((flags[itemIndex] >> 5) & 1) == 1)
                                game.gameState.flagO = false;
                            if (((flags[itemIndex] >> 3) & 1) == 1)
                                game.gameState.sendScript(false, actions[itemIndex], (byte)  ((flags[itemIndex] >> 1) & 1));
                        } else
                            game.setState((byte) 11, false);

                    }
                else {
                    // A non-leaf entry swaps in a Menu over its sub-labels; in mode 2 its action
                    // also becomes dayFrom.
                    game.menu2 = null;
                    game.menu2 = new Menu(subLabels[itemIndex]);
                    state = 1;
                    subIndex = 0;
                    if (mode == 2)
                        game.gameState.dayFrom = (byte) actions[itemIndex];
                }
            }
        } else if (state == 1) {
            subIndex = game.menu2.takeResult();
            if (subIndex != -1)
                if (subIndex == -2) {
                    // Going back rebuilds the top-level Menu and reselects the entry the sub-list
                    // was opened from.
                    game.menu2 = null;
                    game.menu2 = new Menu(labels);
                    game.menu2.selectedIndex = itemIndex;
                    state = 0;
                } else if (mode == 0) {
                    game.gameState.sendIntByteRequest(subActions[itemIndex][subIndex], (byte) 0);
                    game.bannerText = subLabels[itemIndex][subIndex];
                } else if (mode == 1) {
                    game.gameState.sendIntPayload(subActions[itemIndex][subIndex]);
                    game.caption3 = subLabels[itemIndex][subIndex];
                    game.cursorPos = subActions[itemIndex][subIndex];
                } else if (mode == 2) {
                    // Year and day come from extraTable at the camera's item and sub-item, parsed
                    // from strings, so a non-numeric cell throws NumberFormatException. Actions 0,
                    // 1 and 2 all send a session, 4 sends a receipt for the year, and 5 sends an
                    // amount check with the sub-action.
                    game.gameState.dayFrom = Byte.parseByte(game.gameState.extraTable[game.gameState.camera.itemIndex][game.gameState.camera.subIndex][1]);
                    game.gameState.yearFrom = Integer.parseInt(game.gameState.extraTable[game.gameState.camera.itemIndex][game.gameState.camera.subIndex][0]);
                    if (actions[itemIndex] == 0)
                        game.gameState.sendSession();
                    else if (actions[itemIndex] == 1)
                        game.gameState.sendSession();
                    else if (actions[itemIndex] == 2)
                        game.gameState.sendSession();
                    else if (actions[itemIndex] == 4)
                        game.gameState.sendReceipt(game.gameState.yearFrom);
                    else if (actions[itemIndex] == 5)
                        game.gameState.sendAmountCheck(subActions[itemIndex][subIndex]);
                } else if (mode == 3) {
                    if (((subFlags[itemIndex][subIndex] >> 4) & 1) == 1)
                        game.gameState.flagO = false;
                    if (((subFlags[itemIndex][subIndex] >> 2) & 1) == 1)
                        game.gameState.sendScript(true, subActions[itemIndex][subIndex], (byte)  (subFlags[itemIndex][subIndex] & 1));
                }
        }
        // Runs after the result at either level has been handled.
        if (game.menu2 != null) game.menu2.clearResult();
    }

    /**
     * Delegates to game.menu2, which must already hold a Menu.
     */
    public final void paint(Graphics g) {
        game.menu2.paint(g);
    }
}
