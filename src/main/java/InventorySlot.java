/*
 * Draws a slot row in a compact or a full layout, with two fill bars, an icon from a shared strip,
 * a count and an optional marker. The full layout adds a picture from an AnimationSet looked up by
 * id, passing this slot to paintFrame as the TileRenderer. drawCell draws a given sprite frame
 * with flips taken from flag bits, and setItem swaps the sprite held in the first cell, returning
 * the old one to RecordCache.
 */
import javax.microedition.lcdui.Graphics;

public final class InventorySlot implements TileRenderer {
    public short count;
    public int current;
    public int max;
    public int energy;
    public int energyMax;
    private AnimationSet definition;
    private SpriteSheet[] subItems = null;
    public byte flag = 0;
    public String label;
    public byte icon;
    public byte level;
    private byte state = 0;
    public int slotId;

    public InventorySlot(short defId) {
        if (defId != -1) {
            // A -1 id or a cache miss leaves definition and subItems null, so setItem becomes a
            // no-op and drawFull must not be called.
            this.definition = (AnimationSet) RecordCache.findEntry(RecordCache.TYPE_OBJECT, String.valueOf(defId), false);
            if (this.definition != null) {
                this.subItems = new SpriteSheet[this.definition.frames.length];
            }
        }
    }

    public final void setItem(short index, int frameOverride) {
        // Only cell 0 is ever replaced, and the old sprite's cache entry is released before it is
        // dropped.
        if (this.subItems == null) {
            return;
        } else if (0 >= this.subItems.length) {
            return;
        } else {
            Asset old;
            if ((old = this.subItems[0]) != null) {
                RecordCache.releaseEntry((byte) 0, old.name2);
            }

            this.subItems[0] = null;
            // An index of -1 leaves the cell empty.
            if (index != -1) {
                this.subItems[0] = (SpriteSheet) RecordCache.findEntry((byte) 0, String.valueOf(index), false);
            }

        }
    }

    public final void drawCompact(int x, int y, Graphics g) {
        g.setColor(97, 55, 41);
        g.fillRect(11, y, 32, 11);
        g.setColor(230, 0, 17);
        // A full bar is 30 pixels wide: current 45 of max 90 gives 15. max and energyMax must be
        // non-zero, or the integer division throws.
        g.fillRect(12, y + 2, this.current * 30 / this.max, 3);
        g.setColor(0, 104, 183);
        g.fillRect(12, y + 7, this.energy * 30 / this.energyMax, 3);
        // Icons sit 11 pixels apart in the strip, so icon 3 starts at x 33.
        GuiUtil.drawImageClipped(GameRes.imgJobSmall, 0, y, this.icon * 11, 0, 11, 11, g);
        GuiUtil.drawNumber(42, y + 2, (int) this.count, g);
        if (this.flag == 1) {
            GuiUtil.drawImageClipped(GameRes.imgJobSmall, 52, y + 2, 44, 0, 9, 7, g);
        }

    }

    public final void drawFull(int x, int y, Graphics g) {
        g.setColor(97, 55, 41);
        g.fillRect(15, y + 5, 32, 11);
        g.setColor(246, 236, 167);
        g.fillRect(15, y + 6, 30, 9);
        g.setColor(54, 37, 43);
        g.fillRect(15, y + 7, 30, 7);
        g.setColor(199, 187, 127);
        g.fillRect(15, y + 10, 30, 1);
        g.setColor(246, 236, 167);
        g.fillRect(45, y + 7, 1, 7);
        g.setColor(230, 0, 17);
        g.fillRect(15, y + 7, this.current * 30 / this.max, 3);
        g.setColor(0, 104, 183);
        g.fillRect(15, y + 11, this.energy * 30 / this.energyMax, 3);
        GuiUtil.drawImageClipped(GameRes.imgJobSmall, 47, y + 5, this.icon * 11, 0, 11, 11, g);
        g.setColor(3487540);
        g.fillRect(1, y + 1, 14, 14);
        // The picture is clipped to the 16-pixel box, then the clip is restored to the full 176 by
        // 208 screen.
        g.setClip(0, y, 16, 16);
        this.definition.paintFrame(g, 0, 8, y + 8, false, false, this, (byte) 0);
        g.setClip(0, 0, 176, 208);
        GuiUtil.drawInsetBox(0, y, 16, 16, -1, g);
        GuiUtil.drawNumber(21, y, (int) this.count, g);
        if (GameRes.isEnabled((byte) 2, (byte) 0)) {
            GuiUtil.drawTextWithShadow(this.label, 0, y - GameRes.lineHeight, GameRes.anchorTop, 0, 16762624, g);
        }

        if (this.flag == 1) {
            GuiUtil.drawImageClipped(GameRes.imgJobSmall, 0, y, 44, 0, 9, 7, g);
        }

    }

    public final SpriteSheet[] getCells() {
        return this.subItems;
    }

    public final void drawCell(Graphics g, SpriteSheet sprite, int layer, int x, int y, int frame, int animIdx, int len, byte flags) {
        // Bit 1 of flags flips the frame horizontally, and bit 0 flips it vertically.
        boolean flipX = (flags & 2) != 0;
        boolean flipY = (flags & 1) != 0;
        sprite.drawFrameRect(g, x, y, frame, flipX, flipY, (byte) 0);
    }
}
