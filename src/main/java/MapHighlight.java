/*
 * Marks one selectable region of a MapScreen. Its four neighbour links are read from a stream.
 * Each paint draws blinking yellow corner marks around the region and a caption box, both offset
 * by the map's selectedCol and selectedRow scroll. blinkTick is the only field that paintHighlight
 * changes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapHighlight {
  public short anchorX, anchorY;
  public String caption = Strings.get((byte) 1, 1426);
  public byte state = 0;
  public short posX = 0;
  public short posY = 0;
  public short width = 0;
  public short height = 0;
  public MapHighlight[] neighbors = new MapHighlight[4];
  public short gridX, gridY;
  public byte linkIndex = -1;
  public short labelX;
  public short labelY;
  private int blinkTick = 0;
  public MapScreen map;

  public MapHighlight(MapScreen owner) {
    this.map = owner;
  }

  public final void readNeighbors(InputStream stream) throws IOException {
    for (int i = 0; i < 4; i++) {
      // A byte of 0xFF, or end of stream (read() returns -1), becomes -1 here and leaves that
      // neighbour null. Any other value goes through map.sizeToBits.
      byte b = (byte) stream.read();
      if (b == -1) {
        this.neighbors[i] = null;
      } else {
        this.neighbors[i] = map.sizeToBits(b);
      }
    }
  }

  public final void paintHighlight(Graphics g) {
    short regionWidth = this.width;
    short regionHeight = this.height;
    int drawX = posX - map.selectedCol;
    int drawY = posY - map.selectedRow;

    g.setColor(0xFFFF00);

    blinkTick++;
    // The phase flips every second paint: ticks 1 to 5 give 0, 1, 1, 0, 0, so the marks alternate
    // between the inner two rings and the outer two rings.
    int blink = blinkTick >> 1 & 1;
    if (blink == 0) {
      GuiUtil.drawCornerMarks(drawX, drawY, regionWidth, regionHeight, g);
      GuiUtil.drawCornerMarks(
          drawX - 1,
          drawY - 1,
          regionWidth + 2,
          regionHeight + 2,
          g);
    } else {
      GuiUtil.drawCornerMarks(
          drawX - 2,
          drawY - 2,
          regionWidth + 4,
          regionHeight + 4,
          g);
      GuiUtil.drawCornerMarks(
          drawX - 3,
          drawY - 3,
          regionWidth + 6,
          regionHeight + 6,
          g);
    }

    // draw label

    String name = this.caption;
    int lineHeight = GameConfig.lineHeight;
    lineHeight += 4;

    int labelCenterX = this.labelX - map.selectedCol;
    int labelCenterY =
        this.labelY + regionHeight / 2 + 4 + lineHeight / 2 - map.selectedRow;
    int textWidth = GameConfig.defaultFont.stringWidth(name);
    int labelPadX = 16;
    int labelWidth = textWidth + labelPadX;
    int labelHeight = GameConfig.lineHeight;

    // A label whose bottom would pass y 187 is moved above the region instead of below it.
    if (labelCenterY + GameConfig.lineHeight > 187) {
      labelCenterY = posY - map.selectedRow - GameConfig.lineHeight;
    }
    // Keeps the box inside 0..176 horizontally. For example, text 40 wide gives labelWidth 56, so
    // a centre of 10 becomes 28.
    if (labelCenterX - labelWidth / 2 < 0) {
      labelCenterX = labelWidth / 2;
    }
    if (labelCenterX + labelWidth / 2 > 176) {
      labelCenterX = 176 - labelWidth / 2;
    }

    GuiUtil.drawInsetBox(
        labelCenterX - labelWidth / 2,
        labelCenterY - GameConfig.lineHeight / 2,
        labelWidth,
        labelHeight,
        0x2B2825,
        g);
    GuiUtil.drawTextWithShadow(
        name,
        labelCenterX,
        labelCenterY - GameConfig.lineHeight / 2,
        GameConfig.smallSpacing,
        -1,
        0xFFC700,
        g);
  }
}
