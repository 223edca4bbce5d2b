/*
 * Abstract base for on-screen elements run as an UpdatableTask. Each one holds a position and
 * size, a bounding range, four neighbour links for directional moves and a BattleContext scene
 * reference. Subclasses supply the three paint passes: content, selection and border.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Element extends UpdatableTask {
    public byte kind;
    public byte state;
    public byte style;
    public boolean enabled;
    public boolean dirty;
    public short width;
    public short height;
    public short x;
    public short y;
    public BattleContext scene;
    public byte layer;
    public Element leftLink;
    public Element rightLink;
    public Element upLink;
    public Element downLink;
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
    public boolean pressed;
    public boolean visible;
    public int lastTick;
    public byte flags;
    public static byte STATE_IDLE = 0;
    public static byte STATE_VISIBLE = 1;
    public static byte STATE_FOCUSED = 4;

    public Element() {
        state = 0;
        style = 0;
        enabled = false;
        dirty = false;
        leftLink = null;
        rightLink = null;
        upLink = null;
        downLink = null;
        pressed = false;
        visible = true;
        flags = 0;
        visible = true;
    }

    /**
     * Resets position, size, all four neighbour links, pressed and flags. State, style, visible
     * and the min/max bounds keep their values.
     */
    public void update() {
        y = 0;
        x = 0;
        height = 0;
        width = 0;
        leftLink = rightLink = upLink = downLink = null;
        pressed = false;
        flags = 0;
    }

    /**
     * Needs scene to be set first. Stores the scene's current tick in lastTick so later code can
     * compare against it, and always returns 1.
     */
    public byte syncTick() {
        lastTick = this.scene.tick;
        return 1;
    }

    public abstract void paintContent(Graphics g);

    public abstract void paintSelection(Graphics g);

    public abstract void paintBorder(Graphics g);
}
