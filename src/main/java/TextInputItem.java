import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A tab of a tabbed layout: its rectangle is the tab's header, in which the title is drawn, and
 * content is the layout of its page, painted while the tab is highlighted. The tab is highlighted
 * when it gets focus and stays so until focus moves to another tab (SceneManager clears it then).
 * Left and right move between the tabs; the other keys go to the page.
 * Tail after the element header: s32 textColor, s32 fillColor (RGB, the highlighted header's
 * background, -1 none), then the page: a whole layout as SceneManager.loadFromStream reads it.
 */
public final class TextInputItem extends Widget {
    boolean highlighted;
    String title = "";
    SceneManager content;
    private int textColor;
    private int fillColor;

    public TextInputItem(SceneManager screen, SceneManager content) {
        super(screen);
        this.content = content;
        this.kind = 10;
    }

    public final void load(DataInputStream in) {
        try {
            super.load(in);
            this.textColor = in.readInt();
            this.fillColor = in.readInt();
            this.content.loadFromStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g, short scrollY) {
        if (this.highlighted && this.fillColor != -1) {
            g.setColor(this.fillColor);
            g.fillRect(this.left, this.top - scrollY, this.width, this.height);
        }
        GuiUtil.drawTextWithShadow(this.title, this.left, this.top - scrollY, Graphics.TOP | Graphics.LEFT, -1, this.textColor, g);
        if (this.highlighted) {
            this.content.paint(g);
        }
    }

    public final void onKey(int key) {
        if (key == -3 || key == -4) {
            this.screen.selectElement(this.focusIndex, key);
        } else {
            this.content.handleKey(key);
        }
    }

    public final void setFocused(boolean focused) {
        if (focused) {
            this.highlighted = true;
        }
    }

    public final void release() {
        this.content.clearElements();
    }
}
