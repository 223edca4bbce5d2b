/*
 * Modal numbered option list drawn centred on a 176x208 screen, with a closing entry from the
 * string table always appended last. Key presses go to handleKey, which moves the selection or
 * stores a pending result. The caller polls that result with takeResult: an option index, -2 for
 * the closing entry or cancel, or -1 for nothing. paint draws optional header lines, a scrolled
 * window of options around the selection and a scroll bar when the options do not fit.
 */
import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class Menu {
    private int left;
    private int top;
    private int width;
    private int height;
    String[] options;
    private String[] extraLines = null;
    private byte[] colorIndices = null;
    /**
     * Index into options; maxIndex (optionCount - 1) is the appended closing entry.
     */
    byte selectedIndex;
    byte optionCount;
    private byte extraLineCount = 0;
    byte frameStyle = 1;
    private byte highlightColor = 4;
    private byte textColor = 5;
    private byte normalColor = 6;
    private byte unselectedColor = 2;
    private byte visibleRows;
    /**
     * Indices that are painted in the disabled colour and can never become a result.
     */
    byte[] disabledItems = null;
    /**
     * -1 means no result yet; handleKey sets it and takeResult consumes it.
     */
    private byte pendingResult = -1;

    /**
     * Sizes the box from the widest option. Width is two line heights plus that text width. Height
     * is one line per entry plus 10, capped at the 208-pixel screen. Example with lineHeight 16: 3
     * options plus the closing entry give 74 pixels. 20 entries would give 330, capped to 208, so
     * visibleRows becomes (208 - 10) / 16 = 12.
     */
    public Menu(String[] options) {
        this.buildOptions(options);
        int maxWidth = 0;
        int width = 0;
        for (int i = 0; i < this.optionCount; ++i) {
            if ((width = GuiUtil.textWidth(this.options[i])) <= maxWidth) continue;
            maxWidth = width;
        }
        this.width = 2 * GameConfig.lineHeight + maxWidth;
        this.height = GameConfig.lineHeight * this.optionCount + 10 > 208 ? 208 : GameConfig.lineHeight * this.optionCount + 10;
        // Centres the box on the point (88, 104), the middle of a 176x208 screen.
        this.left = 88 - (this.width >> 1);
        this.top = 104 - (this.height >> 1);
        this.visibleRows = (byte)((this.height - 10) / GameConfig.lineHeight);
    }

    /**
     * extraLines must be set before buildOptions, which reads it to set extraLineCount. The header
     * lines also count toward the widest text and the height.
     */
    public Menu(String[] options, String[] extraOptions) {
        this.extraLines = extraOptions;
        this.buildOptions(options);
        int maxWidth = 0;
        int width = 0;
        for (int i = 0; i < this.optionCount; ++i) {
            if ((width = GuiUtil.textWidth(this.options[i])) <= maxWidth) continue;
            maxWidth = width;
        }
        for (int i = 0; i < extraOptions.length; ++i) {
            if ((width = GuiUtil.textWidth(extraOptions[i])) <= maxWidth) continue;
            maxWidth = width;
        }
        this.width = 2 * GameConfig.lineHeight + maxWidth;
        this.height = (this.optionCount + extraOptions.length) * GameConfig.lineHeight + 10 > 208 ? 208 : (this.optionCount + extraOptions.length) * GameConfig.lineHeight + 10;
        this.left = 88 - (this.width >> 1);
        this.top = 104 - (this.height >> 1);
        this.visibleRows = (byte)((this.height - 10) / GameConfig.lineHeight);
    }

    /**
     * Prefixes the first nine options with 1. to 9., the tenth with #. and the eleventh with *.,
     * matching the keys handleKey accepts. Later options get no prefix. The array gets one extra
     * slot for the closing entry.
     */
    private void buildOptions(String[] options) {
        if (this.extraLines != null) {
            this.extraLineCount = (byte)this.extraLines.length;
        }
        this.optionCount = (byte)(options.length + 1);
        this.options = new String[this.optionCount];
        for (int i = 0; i < options.length; ++i) {
            if (i <= 8) {
                this.options[i] = new StringBuffer(String.valueOf(i + 1)).append(".").append(options[i]).toString();
                continue;
            }
            if (i == 9) {
                this.options[i] = new StringBuffer("#.").append(options[i]).toString();
                continue;
            }
            if (i == 10) {
                this.options[i] = new StringBuffer("*.").append(options[i]).toString();
                continue;
            }
            this.options[i] = options[i];
        }
        this.options[this.optionCount - 1] = Strings.get((byte)1, 1692);
        // Any earlier colour override is dropped because the option count may have changed.
        this.colorIndices = null;
    }

    /**
     * Copies the colours and appends index 0 for the closing entry, so paint can look up every
     * row. The array passed in is expected to have one entry per original option.
     */
    public final void setOptionColors(byte[] colorIndices) {
        this.colorIndices = new byte[colorIndices.length + 1];
        for (byte i = 0; i < colorIndices.length; ++i) {
            this.colorIndices[i] = colorIndices[i];
        }
        this.colorIndices[colorIndices.length] = 0;
    }

    public final byte takeResult() {
        byte result = this.pendingResult;
        this.pendingResult = -1;
        return result;
    }

    public final void clearResult() {
        this.pendingResult = -1;
    }

    /**
     * Shortcut keys are turned into the select code -5 so they fall through to the selection
     * branch below. Character codes 49 to 57 ('1' to '9') pick options 0 to 8, 35 ('#') picks 9,
     * 42 ('*') picks 10 and 48 ('0') acts as cancel (-7). A shortcut beyond the last real option
     * keeps its own code and matches nothing below. Example: with 3 options maxIndex is 3, so '3'
     * selects index 2 and '4' is ignored.
     */
    public final void handleKey(int keyCode) {
        byte maxIndex = (byte)(this.optionCount - 1);
        if (keyCode < 49 || keyCode > 57) {
            if (keyCode == 35) {
                if (9 <= maxIndex - 1) {
                    this.selectedIndex = 9;
                    keyCode = -5;
                }
            } else if (keyCode == 42) {
                if (10 <= maxIndex - 1) {
                    this.selectedIndex = 10;
                    keyCode = -5;
                }
            } else if (keyCode == 48) {
                keyCode = -7;
            }
        } else if (keyCode - 49 <= maxIndex - 1) {
            this.selectedIndex = (byte)(keyCode - 49);
            keyCode = -5;
        }
        // -1 and -2 move up and down and wrap around at both ends.
        if (keyCode == -1) {
            if (this.selectedIndex == 0) {
                this.selectedIndex = maxIndex;
            } else {
                --this.selectedIndex;
            }
        } else if (keyCode == -2) {
            if (this.selectedIndex == maxIndex) {
                this.selectedIndex = 0;
            } else {
                ++this.selectedIndex;
            }
        } else if (keyCode == -5 || keyCode == -6) {
            if (this.selectedIndex <= maxIndex) {
                // Choosing the closing entry reports -2, the same as cancel.
                if (this.selectedIndex == maxIndex) {
                    this.pendingResult = -2;
                } else {
                    // A disabled option reports -1, so the menu stays open.
                    this.pendingResult = this.isDisabled(this.selectedIndex) ? -1 : this.selectedIndex;
                }
            } else {
                this.pendingResult = -1;
            }
        } else if (keyCode == -7) {
            this.pendingResult = -2;
        }
    }

    private boolean isDisabled(byte index) {
        boolean n = false;
        if (this.disabledItems != null) {
            for (byte i = 0; i < this.disabledItems.length; ++i) {
                if (index == this.disabledItems[i]) {
                    return true;
                }
            }
        }
        return n;
    }

    /**
     * frameStyle 0 draws a rounded box, 1 draws an inset box, and any other value draws no frame.
     */
    public final void paint(Graphics g) {
        if (this.frameStyle == 0) {
            GuiUtil.drawRoundBox(this.left, this.top, this.width, this.height, -2, g);
        } else if (this.frameStyle == 1) {
            GuiUtil.drawInsetBox(this.left, this.top, this.width, this.height, 0, g);
        }
        for (int i = 0; i < this.extraLineCount; ++i) {
            GuiUtil.drawTextWithShadow(this.extraLines[i], this.left + 5, this.top + 5 + i * GameConfig.lineHeight, GameConfig.anchorTop, ColorPalette.palette[this.normalColor], ColorPalette.palette[this.textColor], g);
        }
        // Options start below the header lines, and the number of option rows shrinks by the same
        // count.
        int baseY = this.top + this.extraLineCount * GameConfig.lineHeight;
        byte visibleRows = (byte)(this.visibleRows - this.extraLineCount);
        byte startIndex;
        byte endIndex;
        // When the options do not fit, the window scrolls just far enough that the selection is
        // the last visible row. Example: 12 rows with index 15 selected shows indices 4 to 15.
        if (this.optionCount > visibleRows) {
            if (this.selectedIndex + 1 > visibleRows) {
                startIndex = (byte)(this.selectedIndex + 1 - visibleRows);
                endIndex = (byte)(startIndex + visibleRows);
            } else {
                startIndex = 0;
                endIndex = visibleRows;
            }
        } else {
            startIndex = 0;
            endIndex = this.optionCount;
        }
        for (byte i = startIndex; i < endIndex; ++i) {
            if (this.selectedIndex == i) {
                if (this.highlightColor >= 0 && this.highlightColor < ColorPalette.palette.length) {
                    g.setColor(ColorPalette.palette[this.highlightColor]);
                    g.fillRect(this.left + 5, baseY + 5 + (i - startIndex) * GameConfig.lineHeight, this.width - 10, GameConfig.lineHeight);
                }
                // A colour override wins over everything else. Without one, disabled rows use
                // palette entry 10, and other rows use textColor when selected or unselectedColor
                // when not. Text is anchored at x 88, the screen centre.
                GuiUtil.drawTextWithShadow(this.options[i], 88, baseY + 5 + (i - startIndex) * GameConfig.lineHeight, GameConfig.smallSpacing, ColorPalette.palette[this.normalColor], (this.colorIndices == null) ? (this.isDisabled(i) ? ColorPalette.palette[10] : ColorPalette.palette[this.textColor]) : ColorTable.palette[this.colorIndices[i]], g);
            } else {
                GuiUtil.drawTextWithShadow(this.options[i], 88, baseY + 5 + (i - startIndex) * GameConfig.lineHeight, GameConfig.smallSpacing, ColorPalette.palette[this.normalColor], this.colorIndices == null ? (this.isDisabled(i) ? ColorPalette.palette[10] : ColorPalette.palette[this.unselectedColor]) : ColorTable.palette[this.colorIndices[i]], g);
            }
        }
        // Draws the scroll bar outline along the right edge, then a thumb.
        if (this.optionCount > visibleRows) {
            int totalHeight = this.height - this.extraLineCount * GameConfig.lineHeight;
            g.setColor(8021322);
            g.drawRect(this.left + this.width - 4, baseY, 4, totalHeight);
            g.setColor(16375552);
            // The thumb is one step per possible window position. Example: height 208, 20 options,
            // 12 visible rows give 9 positions, so the thumb is 23 pixels. Selected index 15 then
            // places it (15 - 12 + 1) * 23 = 92 pixels down. The last entry pins the thumb to the
            // bottom.
            int i = totalHeight / (this.optionCount - visibleRows + 1);
            if (this.selectedIndex > visibleRows - 1) {
                if (this.selectedIndex == this.optionCount - 1) {
                    g.fillRect(this.left + this.width - 3, baseY + totalHeight - i, 2, i);
                } else {
                    g.fillRect(this.left + this.width - 3, baseY + (this.selectedIndex - visibleRows + 1) * i, 2, i);
                }
            } else {
                g.fillRect(this.left + this.width - 3, baseY, 2, i);
            }
        }
    }
}
