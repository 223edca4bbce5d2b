/*
 * Draws a row of text labels laid out in columns inside a widget's rectangle, with an optional
 * filled and outlined background. load reads the layout after the base widget data: a label count,
 * the border colour index, an x offset and colour index for each column, then the fill colour
 * index and the text y. paint scrolls everything up by offsetY and either centres each label in
 * its column or wraps it to the column width.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class LabelledBar extends Widget {
	public String[] labels;
	private short[] columnX;
	byte[] labelColors;
	private byte fillColor;
	private byte borderColor;
	private short textY;
	int textAnchor;

	public LabelledBar(SceneManager manager) {
		super(manager);
		textAnchor = GameConfig.smallSpacing;
		kind = 5;
	}

	public final void load(DataInputStream in) {
		try {
			super.load(in);
			// The count is a signed byte, and every read below must follow the stream's field
			// order exactly.
			byte count = in.readByte();
			borderColor = in.readByte();
			labels = new String[count];
			columnX = new short[count];
			labelColors = new byte[count];

			for(int i = 0; i < count; ++i) {
				columnX[i] = in.readShort();
				labelColors[i] = in.readByte();
			}

			fillColor = in.readByte();
			textY = in.readShort();
		} catch (IOException e) {
			// A read failure is only printed, which leaves any fields already read in place.
			e.printStackTrace();
		}

	}

	public final void paint(Graphics graphics, short offsetY) {
		int index;
		// The background is drawn only when both colour indices are 0 or above, so -1 in either
		// one turns it off.
		if(fillColor > -1 && borderColor > -1) {
			graphics.setColor(ColorPalette.palette[fillColor]);
			graphics.fillRect((int)left, (int)top - (int)offsetY, (int)width, (int)height);
			graphics.setColor(ColorPalette.palette[borderColor]);
			graphics.drawRect((int)left, (int)top - (int)offsetY, (int)width, (int)height);
		}

		if(columnX.length > 0) {
			for(index = 0; index < labels.length; ++index) {
				if(textAnchor == GameConfig.smallSpacing) {
					// centre each label between its column and the next one
					int x;
					if(index != labels.length - 1) {
						// The half gap is added to this column's offset, so columns at 10 and 50
						// with left 0 give x = 0 + (40 >> 1) + 10 = 30.
						x = left + (columnX[index + 1] - columnX[index] >> 1) + columnX[index];
					} else {
						// The last column has no right neighbour, so half the gap to the widget's
						// right edge is used as its half gap.
						x = left + (width - columnX[labels.length - 1] >> 1) + columnX[labels.length - 1];
					}

					GuiUtil.drawTextWithShadow(labels[index], x, textY - (int)offsetY, textAnchor, -1, ColorPalette.palette[labelColors[index]], graphics);
				} else if(textAnchor == GameConfig.anchorTop) {
					int columnWidth;
					if(index != labels.length - 1) {
						columnWidth = columnX[index + 1] - columnX[index];
					} else {
						// The last column stretches to the widget's right edge, so left 0, width
						// 176 and an offset of 120 give a width of 56.
						columnWidth = left + width - columnX[index];
					}

					String[] lines = GuiUtil.wrapText(labels[index], columnWidth, GameConfig.defaultFont);

					for(int line = 0; line < lines.length; ++line) {
						// Wrapped lines are stacked one LINE_HEIGHT apart, starting at textY.
						GuiUtil.drawTextWithShadow(lines[line], columnX[index], textY - (int)offsetY + GameConfig.lineHeight * line, textAnchor, -1, ColorPalette.palette[labelColors[index]], graphics);
					}
				}
			}

		}
	}

	public final void setFocused(boolean focused) {
	}

	public final void onKey(int key) {
	}

	/**
	 * Only the labels are dropped; the column and colour arrays are kept.
	 */
	public final void release() {
		this.labels = null;
	}
}
