/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. getDirectGraphics wraps a
 * MIDP Graphics and does each flip or counter-clockwise rotation ImageUtil asks for with
 * Graphics.drawRegion and the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    // Nokia's manipulation (flip bits plus a counter-clockwise angle) as a Sprite transform.
    static int transform(int manipulation) {
        switch (manipulation) {
        case FLIP_V: return Sprite.TRANS_MIRROR_ROT180;
        case FLIP_H: return Sprite.TRANS_MIRROR;
        case 180: return Sprite.TRANS_ROT180;
        case 270: return Sprite.TRANS_ROT90;
        case 90: return Sprite.TRANS_ROT270;
        case FLIP_V + 90: return Sprite.TRANS_MIRROR_ROT270;
        case FLIP_H + 90: return Sprite.TRANS_MIRROR_ROT90;
        default: return Sprite.TRANS_NONE;
        }
    }

    private static final int FLIP_H = DirectGraphics.FLIP_HORIZONTAL;
    private static final int FLIP_V = DirectGraphics.FLIP_VERTICAL;
}
