/*
 * Shows a static form label and/or icon that ignores keys and focus. load reads four bytes after
 * the Widget data, and paint draws from the shared ColorTable tables at the scrolled position.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteProp extends Widget {
    private byte drawMode = 0;
    private byte spriteIndex = -1;
    private byte imageIndex;
    byte kind5 = 0;

    public SpriteProp(SceneManager scene) {
        super(scene);
        this.kind = 11;
    }

    /**
     * Stream order: kind5, drawMode, spriteIndex, imageIndex; a read error is printed and the
     * remaining fields keep their previous values.
     */
    public final void load(DataInputStream stream) {
        try {
            super.load(stream);
            this.kind5 = stream.readByte();
            this.drawMode = stream.readByte();
            this.spriteIndex = stream.readByte();
            this.imageIndex = stream.readByte();
        } catch (IOException ex) {
            IOException e = ex;
            ex.printStackTrace();
        }
    }

    /**
     * drawMode 0 draws a title and 1 draws shadowed text in fixed colours, both from formLabels;
     * the icon, when imageIndex is not -1, is drawn after either so it sits on top.
     */
    public final void paint(Graphics graphics, short parentScrollY) {
        if (this.drawMode == 0) {
            if (this.spriteIndex != -1) {
                GuiUtil.drawTitle(ColorTable.formLabels[this.spriteIndex], this.left, this.top - parentScrollY, graphics);
            }
        } else if (this.drawMode == 1) {
            GuiUtil.drawTextWithShadow(
                    ColorTable.formLabels[this.spriteIndex],
                    this.left,
                    this.top - parentScrollY,
                    GameConfig.anchorTop,
                    3147014,
                    16765184,
                    graphics
            );
        }

        if (this.imageIndex != -1) {
            graphics.drawImage(ColorTable.formIcons[this.imageIndex], this.left, this.top - parentScrollY, GameConfig.anchorTop);
        }
    }

    public final void onKey(int keyCode) {
    }

    public final void release() {
    }

    public final void setFocused(boolean gainedFocus) {
    }
}
