/*
 * Edits a text buffer from phone keys and reports the whole text to listener after each key. Input
 * comes from a letter mode with multi-tap entry, a digit mode, or a symbol panel toggled by key
 * code 42. paint doubles as the clock: each call raises idleTicks toward 15, and reaching 15 ends
 * the pending multi-tap letter, so the repeat window is counted in painted frames. The cursor is
 * an insertion index from 0 to the buffer length.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput {
    private int idleTicks = 0;
    public boolean enabled = false;
    public TextListener listener;
    private boolean locked = false;
    private StringBuffer buffer = new StringBuffer();
    private int maxLength = 0;
    private LetterMap letterMode = new LetterMap(this);
    private DigitMap numberMode = new DigitMap(this);
    private TextEntryPanel symbolMode = new TextEntryPanel(this);
    /**
     * 2 selects letter entry and 4 selects digit entry; other values insert nothing.
     */
    private int inputMode = 2;
    public boolean dirty = true;
    private int cursor = 0;

    public final void setNumericMode() {
        this.inputMode = 4;
        // A locked mode also stops the symbol panel toggle from working.
        this.locked = true;
    }

    public final void setAlphaMode() {
        this.inputMode = 2;
        this.locked = true;
    }

    public final void clearLock() {
        this.inputMode = 2;
        this.locked = false;
    }

    public final void setMaxLength(int max) {
        this.maxLength = max;
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final void clear() {
        this.buffer.delete(0, this.buffer.length());
        this.letterMode.reset();
        this.cursor = 0;
    }

    public final void setText(String text) {
        this.clear();
        this.buffer.append(text);
        this.cursor = text.length();
    }

    public final void handleKey(int k) {
        if (!this.enabled) {
            return;
        }
        // Opening the symbol panel clears dirty, and while dirty is false the cursor and delete
        // keys are ignored until a symbol is inserted.
        if (k == 42 && !this.locked) {
            this.symbolMode.active = !this.symbolMode.active;
            if (this.symbolMode.active) {
                this.dirty = false;
            }

            TextEntryPanel.clearInitialized(this.symbolMode, false);
        } else if (this.symbolMode.active) {
            this.symbolMode.moveCursor(k);
            char c;
            if ((c = this.symbolMode.getKey(k)) != 'a') {
                this.buffer.insert(this.cursor, c);
                ++this.cursor;
                this.dirty = true;
                this.listener.onText(this.buffer.toString());
            }

        } else {
            if (this.dirty) {
                if (k == -3) {
                    // While a letter is still pending, the first left press only ends it; later
                    // presses move the cursor left, wrapping from 0 to the end.
                    if (this.inputMode != 2 && this.inputMode != 3 || this.idleTicks >= 15) {
                        if (this.buffer.length() > 0) {
                            if (this.cursor > 0) {
                                --this.cursor;
                            } else {
                                this.cursor = this.buffer.length();
                            }
                        }
                    } else {
                        this.idleTicks = 15;
                    }

                    if (this.inputMode == 2 || this.inputMode == 3) {
                        this.letterMode.reset();
                    }
                }

                if (k == -4) {
                    // Moves right the same way, wrapping from the end to 0.
                    if (this.inputMode != 2 && this.inputMode != 3 || this.idleTicks >= 15) {
                        if (this.buffer.length() > 0) {
                            if (this.cursor < this.buffer.length()) {
                                ++this.cursor;
                            } else {
                                this.cursor = 0;
                            }
                        }
                    } else {
                        this.idleTicks = 15;
                    }

                    if (this.inputMode == 2 || this.inputMode == 3) {
                        this.letterMode.reset();
                    }
                }

                // Deletes the character before the cursor and ends any pending letter.
                if (k == -8 && this.cursor > 0) {
                    this.buffer.deleteCharAt(this.cursor - 1);
                    --this.cursor;
                    this.idleTicks = 15;
                    this.letterMode.reset();
                }
            }

            if (this.buffer.length() <= this.maxLength) {
                switch (this.inputMode) {
                    case 2: {
                        char c;
                        if ((c = this.letterMode.letterFor(k)) != '!') {
                            // Pressing the same key within 15 ticks replaces the last letter
                            // instead of adding one. So a full buffer can still cycle its last
                            // letter: with maxLength 8 and 8 characters, only the replacement
                            // happens.
                            int fastRepeat = k == this.letterMode.lastKey ? 1 : 0;
                            if (fastRepeat != 0 && this.idleTicks < 15) {
                                this.buffer.deleteCharAt(this.cursor - 1);
                                this.buffer.insert(this.cursor - 1, c);
                            } else if (this.buffer.length() < this.maxLength) {
                                this.buffer.insert(this.cursor, c);
                                ++this.cursor;
                                this.letterMode.reset();
                            }

                            this.idleTicks = 0;
                            this.letterMode.lastKey = k;
                        }
                        break;
                    }
                    case 4: {
                        int digit;
                        // mapDigit gives -1 for keys without a digit; inserting an int adds its
                        // decimal text, one character for 0 to 9.
                        if (this.buffer.length() < this.maxLength && (digit = this.numberMode.mapDigit(k)) != -1) {
                            this.buffer.insert(this.cursor, digit);
                            ++this.cursor;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // listener must be set before keys arrive, since it is called after every key except
            // the symbol toggle.
            this.listener.onText(this.buffer.toString());
        }
    }

    public final void paint(Graphics g) {
        if (this.enabled) {
            if (this.idleTicks < 15) {
                ++this.idleTicks;
                if (this.idleTicks == 15) {
                    this.letterMode.reset();
                }
            }

            if (this.symbolMode.active) {
                this.symbolMode.paint(g);
            }

        }
    }
}
