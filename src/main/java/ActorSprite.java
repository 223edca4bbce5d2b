import javax.microedition.lcdui.Graphics;

/**
 * Pooled scene element of pool 1 (RecordCache.createPoolObject): a sprite with no body of its
 * own, between the tile sprites (pool 0) and the actors (pools 2 and 3).
 */
public final class ActorSprite extends Element {

    public ActorSprite() {
        kind = 1;
        priority = 1;
    }

    public final void paintBorder(Graphics g) {
    }

    public final void paintSelection(Graphics g) {
    }

    public final void paintContent(Graphics g) {
    }
}
