/*
 * A scene element standing for one tile on the scene's grid. place stores the tile's cell, sets
 * bit 0x2 in the scene's cellData at its depth and computes its pixel bounds from the cell size.
 * syncTick clears that bit and removes the element once its cell leaves the scene's anchor-to-last
 * window. paintBorder draws the tile's skin if it has one, otherwise a frame from the scene
 * sprite, in both cases shifted by the scene's start offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class TileSprite extends Element {

    public final void place(int col, int row, int frameId, int frameIdx, boolean enabled, boolean extraFlag, int depth, int yOffset, AnimatedFrame skin) {
        this.col = (short) col;
        this.row = (short) row;
        this.depth = depth;
        scene.cellData[this.depth] |= 2;
        minX = (short) (this.col * scene.cellWidth);
        minY = (short) (this.row * scene.cellHeight);
        maxX = (short) (minX + scene.halfCellWidth);
        // Example with cellHeight 16, halfCellHeight 8, row 3 and yOffset 2: minY is 48 and maxY
        // is 48 + 8 + 16 = 72.
        maxY = (short) (minY + scene.halfCellHeight + yOffset * scene.cellHeight / 2);
        this.frameId = (byte) frameId;
        this.frameIdx = (byte) frameIdx;
        this.enabled = enabled;
        dirty = false;
        this.skin = skin;
    }

    public final void update() {
        super.update();
        // The skin reference is dropped after the base class's update runs.
        skin = null;
    }

    public final byte syncTick() {
        if (col < scene.anchorCol || col >= scene.lastCol
                || row < scene.anchorRow || row >= scene.lastRow) {
            // Clears the bit that place set, before the element leaves the scene.
            scene.cellData[depth] &= 0xfd;
            scene.removeElement(this);
        }
        // Returns 1 whether or not the tile was removed.
        return 1;
    }

    public final void paintBorder(Graphics g) {
        if (skin != null) {
            // The screen position is the tile's minimum corner minus the scene's start offsets.
            skin.drawFrame(g, minX - scene.startCol, minY - scene.startRow, enabled, dirty);
            return;
        }
        scene.sprite.drawFrame(g, frameId, frameIdx, minX
                - scene.startCol, minY - scene.startRow, enabled, dirty);
    }

    public final void paintSelection(Graphics g) {
    }

    public final void paintContent(Graphics g) {
    }

    private byte frameId;
    private byte frameIdx;
    private AnimatedFrame skin;
    private int depth;
    private short col;
    private short row;
    private byte animTick;
    private byte animFrame;

    public TileSprite() {
        kind = 0;
        layer = 1;
        animTick = 0;
        animFrame = 0;
    }
}
