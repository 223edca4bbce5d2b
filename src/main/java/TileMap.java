/*
 * Paints a scene map in three layers: colour bands scrolled vertically, a tile layer cut from one
 * sprite sheet, and objects drawn as frame rectangles from a second sheet. readFrom must run
 * first, since it fills the cell and object tables and the band sizes that paint uses. blocks
 * tests points against object bounds computed during that load, and update hands both sheets to
 * RecordCache.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends GridWidget {
    private SpriteSheet objectSprites = null;
    int[] bandColors = new int[0];
    private byte bandHeight = 10;
    private byte visibleBands = 30;
    private short[] spriteData;

    // Scene music (/mid/<musicId>.mid), -1 for none; the byte after the layers
    public byte musicId = -1;

    /**
     * Cells are 12 by 12 and the view is 176 by 187; the band defaults (10 high, 30 visible) hold
     * until readFrom reads band colours.
     */
    public TileMap() {
        setCellSize(12, 12);
        setBounds(0, 0, 176, 187);
        this.folderIndex = RecordCache.TYPE_SCENE;
        this.priority = 11;
    }

    public final boolean readFrom(InputStream inputStream) {
        try {
            // scrollX and scrollY arrive as the map size in cells; viewWidth and viewHeight are
            // that size in pixels, both computed with cellWidth.
            this.scrollX = ImageUtil.readShort(inputStream);
            this.scrollY = ImageUtil.readShort(inputStream);
            this.viewWidth = this.scrollX * this.cellWidth;
            this.viewHeight = this.scrollY * this.cellWidth;
            // Tile layer: a count byte, then the sheet id and three bytes per cell; a count of 0
            // leaves sprite and cellData unset.
            int cellCount = inputStream.read();
            if (cellCount > 0) {
                this.sprite = (SpriteSheet)RecordCache.getEntry((byte)0, String.valueOf(ImageUtil.readShort(inputStream)), false);
                this.cellData = new byte[cellCount * 3];
                new DataInputStream(inputStream).readFully(this.cellData);
            }

            cellCount = inputStream.read();
            if (cellCount > 0) {
                this.objectSprites = (SpriteSheet)RecordCache.getEntry((byte)0, String.valueOf(ImageUtil.readShort(inputStream)), false);
                // Each object takes 7 shorts: x, y, bounding box (left, top, right, bottom), frame and flip flags.
                this.spriteData = new short[cellCount * 7];

                // Only x, y and the frame word are in the stream; bits 15 and 14 of that word flip
                // x and y, and the low byte picks the rectangle. The box is x plus the rectangle
                // offset: x 100, width 10 and offset 2 give 102 to 112, and when flipped, offset
                // -11 gives 89 to 99.
                for (int i = 0; i < cellCount; i++) {
                    int spriteOffset = i * 7;
                    this.spriteData[spriteOffset] = ImageUtil.readShort(inputStream);
                    this.spriteData[spriteOffset + 1] = ImageUtil.readShort(inputStream);
                    this.spriteData[spriteOffset + 6] = ImageUtil.readShort(inputStream);
                    int frameIndex = this.spriteData[spriteOffset + 6] & 255;
                    int rectBase = frameIndex * 6;
                    int flipX = (this.spriteData[spriteOffset + 6] & 32768) != 0 ? 1 : 0;
                    int flipY = (this.spriteData[spriteOffset + 6] & 16384) != 0 ? 1 : 0;
                    int rectWidth = this.objectSprites.frameRects[rectBase + 2] & 65535;
                    int rectHeight = this.objectSprites.frameRects[rectBase + 3] & 65535;
                    int offsetX = flipX != 0 ? -(rectWidth - 1) - this.objectSprites.frameRects[rectBase + 4] : this.objectSprites.frameRects[rectBase + 4];
                    int offsetY = flipY != 0 ? -(rectHeight - 1) - this.objectSprites.frameRects[rectBase + 5] : this.objectSprites.frameRects[rectBase + 5];
                    this.spriteData[spriteOffset + 2] = (short)(this.spriteData[spriteOffset] + offsetX);
                    this.spriteData[spriteOffset + 3] = (short)(this.spriteData[spriteOffset + 1] + offsetY);
                    this.spriteData[spriteOffset + 4] = (short)(this.spriteData[spriteOffset + 2] + rectWidth);
                    this.spriteData[spriteOffset + 5] = (short)(this.spriteData[spriteOffset + 3] + rectHeight);
                }
            }

            // The band count byte is stored one higher, so 0 or 1 means no bands. With viewHeight
            // 240 and 8 colours, each band is 30 high, and a height of 187 shows 6 whole bands.
            cellCount = inputStream.read() - 1;
            if (cellCount > 0) {
                this.bandColors = new int[cellCount];

                for (int i = 0; i < cellCount; i++) {
                    this.bandColors[i] = ImageUtil.readInt(inputStream);
                }

                this.bandHeight = (byte)(this.viewHeight / cellCount);
                this.visibleBands = (byte)(this.height / this.bandHeight);
                this.musicId = (byte)inputStream.read();
                return true;
            }

            // The music byte comes last, whether or not bands were read.
            this.musicId = (byte)inputStream.read();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when (x, y) lies inside the bounding box of one of the objects. */
    public final boolean blocks(int x, int y) {
        if (this.spriteData == null) {
            return false;
        }
        // Right and bottom edges are exclusive: a box from 102 to 112 contains x 111 but not 112.
        for (int i = 0; i < this.spriteData.length; i += 7) {
            if (x >= this.spriteData[i + 2] && x < this.spriteData[i + 4]
                    && y >= this.spriteData[i + 3] && y < this.spriteData[i + 5]) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // startRow is the pixel scroll: at 45 with 30-high bands, drawing starts at band 1 shifted
        // up 15, and the partial band adds one to the count, 7 in all.
        int bandIndex = this.startRow / this.bandHeight;
        int bandOffset = this.startRow % this.bandHeight;
        int drawCount = this.visibleBands;
        if (bandOffset != 0) {
            drawCount++;
        }

        if (bandIndex + drawCount > this.bandColors.length) {
            bandIndex = this.bandColors.length - drawCount;
        }

        for (int i = 0; i < drawCount; i++) {
            graphics.setColor(this.bandColors[bandIndex + i]);
            graphics.fillRect(0, i * this.bandHeight - bandOffset, this.width, this.bandHeight);
        }

        if (this.sprite != null && this.sprite.isLoaded()) {
            int count = this.cellData.length / 3;
            int pos = 0;

            // Byte 0 holds the column with bit 7 as x flip, and byte 1 holds the row with bit 7 as
            // y flip. Byte 2 holds the frame and palette nibbles, which drawFrame takes as sheet
            // column and row.
            for (int i = 0; i < count; i++) {
                int tileX = this.cellData[pos] & 127;
                boolean flipX = (this.cellData[pos] & 128) != 0;
                pos++;
                int tileY = this.cellData[pos] & 127;
                boolean flipY = (this.cellData[pos] & 128) != 0;
                pos++;
                int frame = this.cellData[pos] & 15;
                int palette = (this.cellData[pos] & 240) >> 4;
                pos++;
                // Cells outside anchorCol to lastCol and anchorRow to lastRow are skipped; the
                // rest draw at cell index times cell size minus the start offsets.
                if (tileX >= this.anchorCol && tileX < this.lastCol && tileY >= this.anchorRow && tileY < this.lastRow) {
                    int drawX = tileX * this.cellWidth - this.startCol;
                    int drawY = tileY * this.cellHeight - this.startRow;
                    this.sprite.drawFrame(graphics, frame, palette, drawX, drawY, flipX, flipY);
                }
            }
        }

        if (this.objectSprites != null && this.objectSprites.isLoaded()) {
            int count = this.spriteData.length / 7;

            for (int i = 0; i < count; i++) {
                int spriteOffset = i * 7;
                // Objects draw when their stored box overlaps the view from
                // selectedCol/selectedRow to rightEdge/bottomEdge; they are anchored at x and y,
                // so drawFrameRect applies the offsets again.
                if (this.spriteData[spriteOffset + 4] >= this.selectedCol && this.spriteData[spriteOffset + 2] <= this.rightEdge
                        && this.spriteData[spriteOffset + 5] >= this.selectedRow && this.spriteData[spriteOffset + 3] <= this.bottomEdge) {
                    this.objectSprites.drawFrameRect(
                            graphics,
                            this.spriteData[spriteOffset + 6] & 255,
                            this.spriteData[spriteOffset] - this.selectedCol,
                            this.spriteData[spriteOffset + 1] - this.selectedRow,
                            (this.spriteData[spriteOffset + 6] & '耀') != 0,
                            (this.spriteData[spriteOffset + 6] & '䀀') != 0,
                            (byte)0
                    );
                }
            }
        }
    }

    public final void update() {
        super.update();
        if (this.sprite != null) {
            RecordCache.findEntry(this.sprite);
        }

        this.sprite = null;
        if (this.objectSprites != null) {
            RecordCache.findEntry(this.objectSprites);
        }

        this.objectSprites = null;
    }
}
