import javax.microedition.lcdui.Graphics;

public final class TileSprite extends Element {

    public final void place(int col, int row, int frameId, int frameIdx, boolean enabled, boolean extraFlag, int depth, int yOffset, AnimatedFrame skin) {
        this.col = (short) col;
        this.row = (short) row;
        this.depth = depth;
        palette.cellData[this.depth] |= 2;
        minX = (short) (this.col * palette.cellWidth);
        minY = (short) (this.row * palette.cellHeight);
        maxX = (short) (minX + palette.halfCellWidth);
        maxY = (short) (minY + palette.halfCellHeight + yOffset * palette.cellHeight / 2);
        this.frameId = (byte) frameId;
        this.frameIdx = (byte) frameIdx;
        this.enabled = enabled;
        dirty = false;
        this.skin = skin;
    }

    public final void update() {
        super.update();
        skin = null;
    }

    public final byte syncTick() {
        if (col < palette.anchorCol || col >= palette.lastCol
                || row < palette.anchorRow || row >= palette.lastRow) {
            palette.cellData[depth] &= 0xfd;
            palette.removeElement(this);
        }
        return 1;
    }

    public final void paintBorder(Graphics g) {
        if (skin != null) {
            skin.drawFrame(g, minX - palette.startCol, minY - palette.startRow, enabled, dirty);
            return;
        }
        palette.sprite.drawFrame(g, frameId, frameIdx, minX
                - palette.startCol, minY - palette.startRow, enabled, dirty);
    }

    public final void paintSelection(Graphics g) {
    }

    public final void paintContent(Graphics g) {
    }

    private byte frameId;
    private byte frameIdx;
    private AnimatedFrame skin;
    private int depth;

    public TileSprite() {
        kind = 0;
        layer = 1;
        animTick = 0;
        animFrame = 0;
    }
}
