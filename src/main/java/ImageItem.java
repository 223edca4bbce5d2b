/*
 * A kind-4 widget with no padding that reads two offset bytes and a colour int after the base
 * widget fields. It paints a region of the first form icon at its scrolled position and ignores
 * focus, keys and release.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends Widget {
    private byte offsetX;
    private byte offsetY;
    private int color;

    public ImageItem(SceneManager manager) {
        super(manager);
        this.kind = 4;
        this.hasPadding = false;
    }

    public final void load(DataInputStream stream) {
        try {
            // Base fields must be read first so the stream is at this widget's bytes; hasPadding
            // is forced false again afterwards.
            super.load(stream);
            this.hasPadding = false;
            this.offsetX = stream.readByte();
            this.offsetY = stream.readByte();
            this.color = stream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paint(Graphics g, short scrollY) {
        // The top edge moves up by scrollY; for example, a top of 100 with scrollY 30 draws at 70.
        ImageUtil.drawRegionRotated(g, ColorTable.formIcons[0], this.offsetX, this.offsetY, this.width, this.height, this.color, this.left, this.top - scrollY);
    }

    public final void setFocused(boolean focused) {
    }

    public final void onKey(int key) {
    }

    public final void release() {
    }
}
