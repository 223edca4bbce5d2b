/*
 * Loads and paints a form label that shows either palette-coloured text or an icon, with a
 * background and border when it has focus. load reads its style fields from the widget stream
 * after the shared Widget data. setFocused sets the highlight that paint checks, and onKey
 * forwards keys to EventBus under the label's focusIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class MapLabel extends Widget {
    String text;
    byte drawMode;
    byte imageIndex;
    boolean outlined;
    boolean useAltColor;
    boolean hasBackground;
    byte textColor;
    byte altTextColor;
    byte backgroundColor;
    byte borderColor;
    private boolean highlighted = false;

    public MapLabel(SceneManager scene) {
        super(scene);
        this.kind = 1;
    }

    /**
     * Fields follow the Widget base data in this exact order: drawMode, imageIndex, outlined,
     * useAltColor, hasBackground, then four palette indexes. An IOException is printed and
     * swallowed, so fields read before it keep their new values and the rest keep their old ones.
     */
    public final void load(DataInputStream stream) {
        try {
            super.load(stream);
            this.drawMode = stream.readByte();
            this.imageIndex = stream.readByte();
            this.outlined = stream.readBoolean();
            this.useAltColor = stream.readBoolean();
            this.hasBackground = stream.readBoolean();
            this.textColor = stream.readByte();
            this.altTextColor = stream.readByte();
            this.backgroundColor = stream.readByte();
            this.borderColor = stream.readByte();
        } catch (IOException ex) {
            IOException e = ex;
            ex.printStackTrace();
        }
    }

    /**
     * Every shape is drawn at top minus parentScrollY so the label scrolls with its container;
     * drawMode 0 draws text, 1 draws the formIcons image, and any other value draws nothing.
     */
    public final void paint(Graphics graphics, short parentScrollY) {
        if (this.drawMode == 0) {
            // When focused, the optional background fill goes first so the border and text land on
            // top of it.
            if (this.highlighted) {
                if (this.hasBackground) {
                    graphics.setColor(ColorPalette.palette[this.backgroundColor]);
                    graphics.fillRect(this.left, this.top - parentScrollY, this.width, this.height);
                }
                if (this.outlined) {
                    graphics.setColor(ColorPalette.palette[this.borderColor]);
                    graphics.drawRect(this.left, this.top - parentScrollY, this.width, this.height);
                    GuiUtil.drawTextWithShadow(this.text, this.left, this.top - parentScrollY, GameConfig.anchorTop, -1, ColorPalette.palette[this.textColor], graphics);
                }
                // useAltColor only matters while focused; unfocused text always uses textColor.
                if (this.useAltColor) {
                    GuiUtil.drawTextWithShadow(this.text, this.left, this.top - parentScrollY, GameConfig.anchorTop, -1, ColorPalette.palette[this.altTextColor], graphics);
                } else {
                    GuiUtil.drawTextWithShadow(this.text, this.left, this.top - parentScrollY, GameConfig.anchorTop, -1, ColorPalette.palette[this.textColor], graphics);
                }
            } else {
                GuiUtil.drawTextWithShadow(this.text, this.left, this.top - parentScrollY, GameConfig.anchorTop, -1, ColorPalette.palette[this.textColor], graphics);
            }
        } else if (this.drawMode == 1) {
            graphics.drawImage(ColorTable.formIcons[this.imageIndex], this.left, this.top - parentScrollY, GameConfig.anchorTop);
            if (this.highlighted) {
                graphics.setColor(ColorPalette.palette[this.borderColor]);
                graphics.drawRect(this.left, this.top - parentScrollY, this.width, this.height);
            }
        }
    }

    public final void onKey(int keyCode) {
        EventBus.post(this.focusIndex, keyCode);
    }

    public final void release() {
        this.text = null;
    }

    public final void setFocused(boolean focused) {
        this.highlighted = focused;
    }
}
