import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the elements of a /data/ui layout. SceneManager reads the kind byte, builds the element
 * of that kind and calls load, which reads the header below; each kind then reads its own tail.
 *
 * Element header (big-endian, as DataInputStream reads it):
 *   s8  focusIndex   element id: the SceneManager lookup key and the id the pad fields name
 *   s16 left         x of the element's rectangle
 *   s16 top          y of the element's rectangle (before scrolling)
 *   s16 width
 *   s16 height
 *   s8  padLeft      id of the element that key -1 (up) moves to, -1 = none
 *   s8  padTop       id of the element that key -2 (down) moves to, -1 = none
 *   s8  padRight     id of the element that key -3 (left) moves to, -1 = none
 *   s8  padBottom    id of the element that key -4 (right) moves to, -1 = none
 *   u8  hasPadding   1 = the element takes keys (TableView, DateDisplay), 0 = it does not
 *   s16 eventId      id a DateDisplay posts its keys under
 */
public abstract class Widget {
    byte kind;
    byte focusIndex;
    short left;
    short top;
    short width;
    short height;
    byte padLeft;
    byte padTop;
    byte padRight;
    byte padBottom;
    boolean hasPadding;
    short eventId;
    SceneManager screen;

    public Widget(SceneManager screen) {
        this.screen = screen;
    }

    public void load(DataInputStream in) throws IOException {
        this.focusIndex = in.readByte();
        this.left = in.readShort();
        this.top = in.readShort();
        this.width = in.readShort();
        this.height = in.readShort();
        this.padLeft = in.readByte();
        this.padTop = in.readByte();
        this.padRight = in.readByte();
        this.padBottom = in.readByte();
        this.hasPadding = in.readBoolean();
        this.eventId = in.readShort();
    }

    public abstract void paint(Graphics g, short scrollY);

    public void onKey(int key) {
    }

    public void setFocused(boolean focused) {
    }

    public void release() {
    }
}
