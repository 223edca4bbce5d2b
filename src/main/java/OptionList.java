import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A check list, one item a line. selection holds 1 for a checked item and -1 for an unchecked
 * one; the select keys toggle the item under the cursor, up and down move the cursor and pass
 * focus on at the ends.
 * Tail after the element header: s32 textColor, s32 boxColor (RGB).
 */
public final class OptionList extends Widget {
    String[] items;
    byte[] selection;
    private byte cursor;
    private boolean focused;
    private int textColor;
    private int boxColor;

    public OptionList(SceneManager screen) {
        super(screen);
        this.kind = 9;
    }

    public final void load(DataInputStream in) {
        try {
            super.load(in);
            this.textColor = in.readInt();
            this.boxColor = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Sets the items, checked as states says (null: all unchecked). */
    public final void setItems(String[] labels, byte[] states) {
        this.items = labels;
        this.selection = new byte[labels.length];
        for (int i = 0; i < labels.length; i++) {
            this.selection[i] = states != null ? states[i] : (byte) -1;
        }
        this.cursor = 0;
    }

    public final void paint(Graphics g, short scrollY) {
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.items.length; i++) {
            int y = this.top - scrollY + i * GameConfig.lineHeight;
            int box = GameConfig.lineHeight - 6;
            g.setColor(this.boxColor);
            g.drawRect(this.left, y + 3, box, box);
            if (this.selection[i] == 1) {
                g.fillRect(this.left + 2, y + 5, box - 3, box - 3);
            }
            if (this.focused && i == this.cursor) {
                g.drawRect(this.left + box + 3, y, GameConfig.defaultFont.stringWidth(this.items[i]) + 3, GameConfig.lineHeight - 1);
            }
            GuiUtil.drawTextWithShadow(this.items[i], this.left + box + 5, y, Graphics.TOP | Graphics.LEFT, -1, this.textColor, g);
        }
    }

    public final void onKey(int key) {
        if (this.items == null) {
            this.screen.selectElement(this.focusIndex, key);
        } else if (key == -5 || key == -6) {
            this.selection[this.cursor] = (byte) -this.selection[this.cursor];
        } else if (key == -1 && this.cursor > 0) {
            --this.cursor;
        } else if (key == -2 && this.cursor < this.items.length - 1) {
            ++this.cursor;
        } else {
            this.screen.selectElement(this.focusIndex, key);
        }
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final void release() {
        this.items = null;
    }
}
