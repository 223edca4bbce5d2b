import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A text box that shows its text one page at a time: frame is the page shown, numbered from 1, of
 * frameCount. The owner turns the pages, or the panel turns them itself every 40 frames when
 * paged is set; while the panel has focus, up and down turn them and pass focus on at the first
 * and last page.
 * Tail after the element header: s32 textColor (RGB).
 */
public final class ScrollingTextPanel extends Widget {
    int frame = 1;
    int frameCount;
    boolean paged;
    private String[] lines;
    private int linesPerPage = 1;
    private int textColor;

    public ScrollingTextPanel(SceneManager screen) {
        super(screen);
        this.kind = 3;
    }

    public final void load(DataInputStream in) {
        try {
            super.load(in);
            this.textColor = in.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Wraps the text to the panel's width and shows its first page. */
    public final void setText(String text) {
        this.lines = GuiUtil.wrapText(text, this.width - 8, GameConfig.defaultFont);
        this.linesPerPage = (this.height - 3) / GameConfig.lineHeight;
        if (this.linesPerPage < 1) {
            this.linesPerPage = 1;
        }
        this.frameCount = (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
        this.frame = 1;
    }

    public final void paint(Graphics g, short scrollY) {
        if (this.lines == null) {
            return;
        }
        if (this.paged && this.screen.frameCounter % 40 == 0) {
            this.frame = this.frame >= this.frameCount ? 1 : this.frame + 1;
        }
        int first = (this.frame - 1) * this.linesPerPage;
        for (int i = first; i < first + this.linesPerPage && i < this.lines.length; i++) {
            GuiUtil.drawTextWithShadow(this.lines[i], this.left + 2, this.top - scrollY + 3 + (i - first) * GameConfig.lineHeight, Graphics.TOP | Graphics.LEFT, -1, this.textColor, g);
        }
        drawScrollBar(this.frameCount, 1, (byte) (this.frame - 1), this.left + this.width, this.top - scrollY + 3, this.height, g);
    }

    /**
     * Scroll bar of a list of total entries showing visible at a time, index the first shown:
     * a track of height h ending at x, and a thumb for one entry.
     */
    public static void drawScrollBar(int total, int visible, byte index, int x, int y, int h, Graphics g) {
        if (total <= visible) {
            return;
        }
        int piece = (h - 1) / total;
        g.setColor(8021322);
        g.drawRect(x - 5, y, 4, h);
        g.setColor(16375552);
        if (index < total - 1) {
            g.fillRect(x - 4, y + 1 + index * piece, 3, piece);
        } else {
            g.fillRect(x - 4, y + h - piece, 3, piece);
        }
    }

    public final void onKey(int key) {
        if (key == -1 && this.frame > 1) {
            --this.frame;
        } else if (key == -2 && this.frame < this.frameCount) {
            ++this.frame;
        } else {
            this.screen.selectElement(this.focusIndex, key);
        }
    }

    public final void release() {
        this.lines = null;
    }
}
