/*
 * Loads a sprite sheet image with its layout tables and draws parts of it. readFrom parses the
 * stream into either a grid of equal frames, a list of packed frame rectangles, or a grid cut into
 * separate frame images up front. drawFrame serves the grids, and drawFrameRect and drawFrameFlags
 * serve the rectangles; all three draw only once loadState is 3. getFrame cuts single cells, and
 * update drops the image and tables.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet extends Asset {
    private Image sheetImage;
    public int sheetWidth = 0;
    public int sheetHeight = 0;
    /**
     * Non-null only for layout 2, indexed row * columns + column.
     */
    public Image[] frames = null;
    public byte[] tileIndices;
    /**
     * Grid width in cells, except for layout 1, where it holds the frame rectangle count.
     */
    public short columns;
    public byte rows;
    public byte frameWidth;
    public byte frameHeight;
    public byte[] frameRects;
    public byte[] frameFlags;
    /**
     * Each entry keeps the four header bytes at indexes 1 to 4 and the pair data from index 5;
     * index 0 stays 0.
     */
    public byte[][] animations;
    public byte layoutType;

    public SpriteSheet() {
        this.folderIndex = 0;
        this.priority = 7;
    }

    /**
     * Sets loadState to 0 and nulls each frame before dropping the arrays, so later draw calls
     * return early.
     */
    public final void update() {
        super.update();
        this.loadState = 0;
        this.sheetImage = null;
        this.tileIndices = null;
        this.frameRects = null;
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = null;
            }
        }

        this.frames = null;
    }

    /**
     * Without cut frames, this builds a new image from the sheet cell on every call; with frames,
     * it returns the stored one. colorOut, when given, gets the middle pixel: a 12 by 12 cell has
     * 144 pixels, and index 72 is row 6, column 0.
     */
    public final Image getFrame(int column, int row, int[] colorOut, int colorIndex) {
        if (this.frames == null) {
            int cellSize = this.frameWidth * this.frameHeight;
            int[] pixels = new int[cellSize];
            Image cellImage = Image.createImage(this.frameWidth, this.frameHeight);
            Graphics cellGraphics = cellImage.getGraphics();
            ImageUtil.drawRegionRotated(
                    cellGraphics,
                    this.sheetImage,
                    column * this.frameWidth,
                    row * this.frameHeight,
                    this.frameWidth,
                    this.frameHeight,
                    0,
                    0,
                    0
            );
            cellImage.getRGB(pixels, 0, this.frameWidth, 0, 0, this.frameWidth, this.frameHeight);

            // Opaque white pixels become fully transparent.
            for (int i = 0; i < cellSize; i++) {
                if (pixels[i] == -1) {
                    pixels[i] = 0;
                }
            }

            if (colorOut != null) {
                colorOut[colorIndex] = pixels[pixels.length >> 1];
            }

            return Image.createRGBImage(pixels, this.frameWidth, this.frameHeight, true);
        } else {
            if (colorOut != null) {
                int[] pixels = new int[this.frames[row * this.columns + column].getWidth() * this.frames[row * this.columns + column].getHeight()];
                this.frames[row * this.columns + column].getRGB(
                        pixels,
                        0,
                        this.frames[row * this.columns + column].getWidth(),
                        0,
                        0,
                        this.frames[row * this.columns + column].getWidth(),
                        this.frames[row * this.columns + column].getHeight()
                );
                colorOut[colorIndex] = pixels[pixels.length >> 1];
            }

            // With 8 columns, row 2 and column 3 give index 19.
            return this.frames[row * this.columns + column];
        }
    }

    public final boolean readFrom(InputStream inputStream) {
        // fills each table and the image whole, however few bytes one read of the stream gives
        DataInputStream tables = new DataInputStream(inputStream);
        try {
            // The layout byte decides what follows: 0 is a grid with per-cell tile indices, 1 is
            // animation and rectangle tables, and any other value is a bare grid size. The byte
            // casts turn values 128 to 255 negative.
            this.layoutType = (byte)inputStream.read();
            if (this.layoutType == 0) {
                this.columns = (byte)inputStream.read();
                this.rows = (byte)inputStream.read();
                this.tileIndices = null;
                this.tileIndices = new byte[this.rows * this.columns];
                tables.readFully(this.tileIndices);
            } else if (this.layoutType == 1) {
                int count = inputStream.read();
                if (count > 0) {
                    this.animations = new byte[count][];

                    for (int i = 0; i < count; i++) {
                        byte groupId = (byte)inputStream.read();
                        byte spriteId = (byte)inputStream.read();
                        byte frameCount = (byte)inputStream.read();
                        byte contentLength = (byte)inputStream.read();
                        // Each animation record is four header bytes and contentLength pairs of
                        // bytes; contentLength 3 reads 6 bytes into an 11-byte array.
                        byte[] animData = new byte[5 + (contentLength << 1)];
                        tables.readFully(animData, 5, contentLength << 1);
                        animData[1] = groupId;
                        animData[2] = spriteId;
                        animData[3] = frameCount;
                        animData[4] = contentLength;
                        this.animations[i] = animData;
                    }
                }

                // For layout 1, columns counts frame rectangles, which drawFrameRect indexes by
                // row; each needs 6 rect bytes and one flag byte.
                int frameCount = inputStream.read();
                this.columns = (short)frameCount;
                if (frameCount > 0) {
                    this.frameRects = new byte[frameCount * 6];
                    tables.readFully(this.frameRects);
                    this.frameFlags = new byte[frameCount];
                    tables.readFully(this.frameFlags);
                }
            } else {
                this.columns = (byte)inputStream.read();
                this.rows = (byte)inputStream.read();
            }

            // The image follows as a length from ImageUtil.readInt and that many encoded bytes;
            // any exception, including a short stream, makes the load return false.
            int imageSize = ImageUtil.readInt(inputStream);
            byte[] imageData = new byte[imageSize];
            tables.readFully(imageData);
            this.sheetImage = null;
            this.sheetImage = Image.createImage(imageData, 0, imageSize);
            this.sheetWidth = this.sheetImage.getWidth();
            this.sheetHeight = this.sheetImage.getHeight();
            if (this.layoutType != 1) {
                // Frames split the image evenly: a 96 by 48 sheet with 8 columns and 4 rows gives
                // 12 by 12 frames. A column or row count of 0 throws, and the load fails.
                this.frameWidth = (byte)(this.sheetWidth / this.columns);
                this.frameHeight = (byte)(this.sheetHeight / this.rows);
                // Layout 2 cuts every cell now, while sheetImage is still set, then drops the
                // sheet so only the frames remain.
                if (this.layoutType == 2) {
                    SpriteSheet sheet = this;
                    Image[] newFrames = new Image[sheet.rows * sheet.columns];

                    for (byte r = 0; r < sheet.rows; r++) {
                        for (byte c = 0; c < sheet.columns; c++) {
                            newFrames[r * sheet.columns + c] = sheet.getFrame(c, r, null, 0);
                        }
                    }

                    sheet.frames = newFrames;
                    sheet.sheetImage = null;
                }
            }

            inputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Grid layouts only; layout 1 returns at once. flip sets transform bit 2 and alphaBlend sets
     * bit 1, so both together give 3.
     */
    public final void drawFrame(Graphics graphics, int column, int row, int x, int y, boolean flip, boolean alphaBlend) {
        if (this.loadState != 3) {
            return;
        }

        if (this.layoutType == 1) {
            return;
        }

        if (this.frames != null) {
            Image frameImage = this.frames[row * this.columns + column];
            if (frameImage == null) {
                return;
            }

            ImageUtil.drawFlipped(graphics, frameImage, x, y, flip, alphaBlend);
        } else {
            if (this.sheetImage == null) {
                return;
            }

            int transform = 0;
            if (flip) {
                transform |= 2;
            }

            if (alphaBlend) {
                transform |= 1;
            }

            ImageUtil.drawRegionRotated(graphics, this.sheetImage, column * this.frameWidth, row * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y);
        }
    }

    /**
     * row indexes a 6-byte rectangle, and rectangles 2 by 2 or smaller draw nothing. The byte at
     * +3 is passed as the region width and the byte at +2 as its height. A set flag moves the
     * offset to the far side: size 10 with offset 2 gives -(10 - 1) - 2 = -11 when flipped, and 2
     * otherwise.
     */
    public final void drawFrameRect(Graphics graphics, int row, int x, int y, boolean flip, boolean alphaBlend, byte mode) {
        if (this.loadState != 3) {
            return;
        }

        if (this.sheetImage == null) {
            return;
        }

        if (this.layoutType != 1 && row >= this.columns) {
            return;
        }

        if (this.frameRects == null) {
            return;
        }

        // Each frame rect takes 6 bytes: source y, source x, two sizes and the x/y draw offsets.
        int baseIndex = row * 6;
        int rectWidth = this.frameRects[baseIndex + 2] & 255;
        int rectHeight = this.frameRects[baseIndex + 3] & 255;
        if (rectHeight > 2 || rectWidth > 2) {
            int transform = 0;
            if (flip) {
                transform |= 2;
            }

            if (alphaBlend) {
                transform |= 1;
            }

            int sourceY = this.frameRects[baseIndex] & 255;
            int sourceX = this.frameRects[baseIndex + 1] & 255;
            int offsetX = flip ? -(rectHeight - 1) - this.frameRects[baseIndex + 4] : this.frameRects[baseIndex + 4];
            int offsetY = alphaBlend ? -(rectWidth - 1) - this.frameRects[baseIndex + 5] : this.frameRects[baseIndex + 5];
            // mode 0 draws the region as is; any other mode goes through GuiUtil.drawTintedImage.
            if (mode == 0) {
                ImageUtil.drawRegionRotated(graphics, this.sheetImage, sourceX, sourceY, rectHeight, rectWidth, transform, x + offsetX, y + offsetY);
            } else {
                GuiUtil.drawTintedImage(1073741824, graphics, this.sheetImage, x + offsetX, y + offsetY, sourceX, sourceY, rectHeight, rectWidth, transform);
            }
        }
    }

    /**
     * Same rectangle lookup as drawFrameRect, but flags is the transform itself: bit 2 mirrors the
     * x offset and bit 1 mirrors the y offset.
     */
    public final void drawFrameFlags(Graphics graphics, int row, int x, int y, byte flags) {
        if (this.loadState != 3) {
            return;
        }

        if (this.sheetImage == null) {
            return;
        }

        if (this.layoutType != 1 && row >= this.columns) {
            return;
        }

        if (this.frameRects == null) {
            return;
        }

        int baseIndex = row * 6;
        int rectWidth = this.frameRects[baseIndex + 2] & 255;
        int rectHeight = this.frameRects[baseIndex + 3] & 255;
        if (rectHeight > 2 || rectWidth > 2) {
            int sourceY = this.frameRects[baseIndex] & 255;
            int sourceX = this.frameRects[baseIndex + 1] & 255;
            int offsetX = (flags & 2) != 0 ? -(rectHeight - 1) - this.frameRects[baseIndex + 4] : this.frameRects[baseIndex + 4];
            int offsetY = (flags & 1) == 1 ? -(rectWidth - 1) - this.frameRects[baseIndex + 5] : this.frameRects[baseIndex + 5];
            ImageUtil.drawRegionRotated(graphics, this.sheetImage, sourceX, sourceY, rectHeight, rectWidth, flags, x + offsetX, y + offsetY);
        }
    }
}
