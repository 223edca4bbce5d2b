import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A hit result over an actor (PlayerState.hits): its image, or big digits of its value when the
 * image is GameConfig.numBigImage, or, without an image, its value signed (sign 1 plus) in the
 * colour of its kind; its scene position and the time it came.
 */
final class Hit {
    /** Milliseconds a result stays over the actor. */
    static final int TIME = 1000;

    Image image;
    int value;
    byte sign;
    byte kind;
    short x;
    short y;
    long start;

    /** Draws the result centred on sx, its foot at sy. */
    void paint(Graphics g, int sx, int sy) {
        if (image == null) {
            GuiUtil.drawSignedValue(sx, sy - GameConfig.fontHeight, value, sign > 0, kind, g);
        } else if (image == GameConfig.numBigImage) {
            String digits = String.valueOf(Math.abs(value));
            int w = image.getWidth() / 10;
            int h = image.getHeight();
            int left = sx - digits.length() * w / 2;
            for (int i = 0; i < digits.length(); i++) {
                GuiUtil.drawImageClipped(image, left + i * w, sy - h, (digits.charAt(i) - '0') * w, 0, w, h, g);
            }
        } else {
            g.drawImage(image, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
