/*
 * A scrollable, multi-column table widget whose rows are ScrollingLabel arrays held in a Vector.
 * load reads the layout from a stream; rows can then be added, inserted, removed or cleared at run
 * time. scrollY is the screen y of row 0. Each change of selection or focus adjusts it so the
 * selected row stays inside the widget, together with the expanded detail box drawn beneath it
 * when a column carries detail parts. Key codes -1 and -2 move the selection, and at either end,
 * or on -3 and -4, focus passes to a neighbour through screen.selectElement. paint draws the
 * header, selection bar, clipped cells, detail box and, when the content overflows, a scrollbar.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import com.evvevia.mmorpg.dreamgame.ColorPalette;

public final class TableView extends Widget {
	short rowHeight;
	private int backgroundColor;
	private int selectionColor;
	short headerHeight;
	private byte columnCount;
	private short[] columnWidths;
	private boolean focused = false;
	private int headerColor;
	private int headerTextColor;
	private String[] columnTitles;

	private byte selectedRowLines = 0;
	/**
	 * Screen y of row 0. Unscrolled it equals the baseline top - screen.scrollOffset +
	 * headerHeight, and it falls below that baseline as rows scroll up.
	 */
	short scrollY;
	short selectedIndex = -1;
	Vector rows;
	/**
	 * Column whose cells carry detail parts, or -1 for none. Each added or inserted row sets it to
	 * its last such column, and only load resets it.
	 */
	private byte detailColumn;
	private boolean titled;
	private ScrollingLabel[] columnCells;
	
	/**
	 * Extra height of the expanded detail box, valid during paint. It is added to the y of every
	 * row drawn after the selected one.
	 */
	private short extraOffset;
	private short cellOffset;
	private ScrollingLabel currentCell;
	
	public TableView(SceneManager scene) {
		super(scene);
		kind = 8;
	}

	/**
	 * Reads, in order: row height, background palette index, selection palette index, one ignored
	 * byte, header height, column count and that many widths. A background index of 0 or less is
	 * stored as -1, which means no fill. This must run before the other methods, since it creates
	 * rows and the column arrays.
	 */
	public final void load(DataInputStream stream) throws IOException {
		// Read base properties.
		detailColumn = (byte) -1;
		this.rows = new Vector();
		super.load(stream);
		this.rowHeight = stream.readShort();
		byte readByte;
		if ((readByte = stream.readByte()) > 0) {
			this.backgroundColor = ColorPalette.palette[readByte];
		} else {
			this.backgroundColor = -1;
		}
		this.selectionColor = ColorPalette.palette[stream.readByte()];
		stream.readByte(); // skipped
		this.headerHeight = stream.readShort();
		this.columnCount = stream.readByte();
		this.columnWidths = new short[this.columnCount];
		this.columnTitles = new String[this.columnCount];
		this.columnCells = new ScrollingLabel[this.columnCount];
		for (int i = 0; i < this.columnCount; i++) {
			this.columnWidths[i] = stream.readShort();
			this.columnCells[i] = new ScrollingLabel();
		}
		// The baseline: the y at which row 0 sits just under the header when nothing is scrolled.
		this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
		this.selectedIndex = -1;
	}

	/**
	 * Example: widths {40, 60, 76} with a total of 176 replace the columns and set width to 176,
	 * while any other sum leaves the table untouched. The array is stored as given, and
	 * columnTitles and columnCells keep their old lengths.
	 */
	public final void setColumnWidths(short[] userData, short totalWidth) {
		if (userData == null) {
			return;
		}
		// The new widths replace the loaded ones only if they add up to
		// the given total width.

		int sum = 0;

		// Sanity Check.
		for (byte col = 0; col < userData.length; col++) {
			sum += userData[col];
		}
		if (sum != totalWidth) {
			return;
		}

		this.width = totalWidth;
		this.columnCount = (byte) userData.length;
		this.columnWidths = userData;
	}

	public final byte getRowCount() {
		if (this.rows == null) {
			return 0;
		}
		// The size is narrowed to a byte, so the count is exact only up to 127 rows.
		return (byte) this.rows.size();
	}

	public final byte getColumnCount() {
		return this.columnCount;
	}

	public final ScrollingLabel[] getRow(int index) {
		if (this.rows == null) {
			return null;
		}
		if (index < 0 || index >= this.rows.size()) {
			return null;
		}
		return (ScrollingLabel[]) this.rows.elementAt(index);
	}

	public final void setColumnTitles(String[] titles, int headerColor, int headerTextColor) {
		// A header needs at least 20 pixels. Below that the titles are ignored and the header
		// collapses to 0, as it also does for null titles, and scrollY is rebased in every case.
		if (this.headerHeight < 20) {
			this.titled = false;
			this.headerHeight = 0;
			this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
			return;
		}
		this.columnTitles = titles;
		this.headerColor = headerColor;
		this.headerTextColor = headerTextColor;
		if (this.columnTitles != null) {
			this.titled = true;
			this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
		} else {
			this.headerHeight = 0;
			this.titled = false;
			this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
		}
	}

	public final void addRow(ScrollingLabel[] row) {
		// A row whose length differs from columnCount is dropped without notice.
		if (row == null || row.length != this.columnCount) {
			return;
		}

		for (byte col = 0; col < this.columnCount; col++) {
			if (row[col] != null && row[col].parts != null) {
				this.detailColumn = col;
			}
		}
		if (this.rows == null) {
			this.rows = new Vector();
		}
		this.rows.addElement(row);
	}

	public final void insertRow(ScrollingLabel[] row, short index) {
		// Needs at least one existing row, and index may equal the size to append. The inserted
		// row becomes the selection, and the code after the insert scrolls it into view.
		if (row == null || row.length != this.columnCount) {
			return;
		}
		if (this.rows == null || this.rows.size() == 0) {
			return;
		}
		if (index > this.rows.size()) {
			return;
		}

		for (byte col = 0; col < this.columnCount; col++) {
			if (row[col] != null && row[col].parts != null) {
				this.detailColumn = col;
			}
		}
		this.selectedIndex = index;
		this.rows.insertElementAt(row, index);

		short extra = 0;
		if (detailColumn >= 0 && ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts != null) {
			 short lines;
			 // The detail height is the wrapped line count of parts[0] at width - 15, plus one
			 // line for each further part, times rowHeight plus 4. Example: 2 wrapped lines, 3
			 // parts and rowHeight 16 give (2 + 2) * 16 + 4 = 68.
			 extra = (short) ((lines = (short) (GuiUtil.wrapText(((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts[0], this.width - 15, GameConfig.defaultFont).length + ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts.length - 1)) * this.rowHeight + 4);
		}
		// If the new row lies above the visible area the table scrolls down one row; if its bottom
		// and detail box pass the bottom edge it scrolls up by that amount.
		if ((this.scrollY + this.selectedIndex * this.rowHeight) < (this.top - this.screen.scrollOffset + this.headerHeight)) {
			this.scrollY += (short) this.rowHeight;
		} else if ((this.scrollY + (this.selectedIndex + 1) * this.rowHeight + extra) > (this.top - this.screen.scrollOffset + this.headerHeight + this.height)) {
			this.scrollY -= (short) (this.rowHeight + extra);
		}
	}

	public final void removeRow(short index) {
		if (this.rows == null || this.rows.size() == 0) {
			return;
		}
		this.rows.removeElementAt(index);
		// An emptied table drops the selection, rebases scrollY and hands focus away.
		if (this.rows.size() == 0) {
			this.selectedIndex = -1;
			this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
			this.updateEmptyState();
			return;
		}
		// Removing a row at or before the selection keeps the same row selected by moving the
		// index up one; a selection of 0 stays at 0.
		if (this.selectedIndex > 0 && index <= this.selectedIndex) {
			this.selectedIndex = (byte) (this.selectedIndex - 1);
		}
		if (detailColumn >= 0 && this.selectedIndex >= 0) {
		    ScrollingLabel lbp;
		    if ((lbp = ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn]).parts != null) {
		        // Highlight positions are cached in headers and spans, built once at the current
		        // scrollY.
		        if (lbp.headers.size() == 0 && lbp.spans.size() == 0) {
		            lbp.setVectors(GuiUtil.splitHighlights(this.left + 5, this.scrollY + (this.selectedIndex + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, lbp.parts[0], lbp.extras, lbp.values));
		        }
		        byte lineCount = (byte) (GuiUtil.wrapText(lbp.parts[0], this.width - 15, GameConfig.defaultFont).length + lbp.parts.length - 1);
		        // Scrolls up just far enough that the detail box, which ends (selectedIndex + 1 +
		        // lineCount) rows plus 4 pixels below scrollY, meets the widget's bottom.
		        if ((this.scrollY + (this.selectedIndex + 1 + lineCount) * this.rowHeight + 4) > (this.top - this.screen.scrollOffset + this.height)) {
		            this.scrollY = (short) (this.top - this.screen.scrollOffset + this.height - (this.selectedIndex + 1 + lineCount) * this.rowHeight - 4);
		        }
			} else if ((this.scrollY + this.selectedIndex * this.rowHeight) < (this.top - this.screen.scrollOffset + this.headerHeight)) {
				this.scrollY += (short) this.rowHeight;
			}
		}
	}

	/**
	 * Does nothing while rows remain. Otherwise it picks the first configured exit, in the order
	 * left, top, right, bottom, and passes the matching key code -1 to -4 to selectElement.
	 */
	private void updateEmptyState() {
		if (this.rows != null && this.rows.size() != 0) {
			return;
		}
		if (this.padLeft != -1) {
			this.screen.selectElement(this.focusIndex, -1);
		} else if (this.padTop != -1) {
			this.screen.selectElement(this.focusIndex, -2);
		} else if (this.padRight != -1) {
			this.screen.selectElement(this.focusIndex, -3);
		} else if (this.padBottom != -1) {
			this.screen.selectElement(this.focusIndex, -4);
		} else {
			// if there are no exits configured, change the internal state
			// to ensure we are not drawing focus
			this.setFocused(false);
		}
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
		if (this.focused) {
			// Restarts the counter that paint passes to drawScrolling for the cell animation.
			this.screen.frameCounter = 0;
			// Gaining focus with nothing selected selects row 0 if there is one.
			if (this.selectedIndex == -1 && this.rows.size() > 0) {
				this.selectedIndex = 0;
			}

			ScrollingLabel lbp;
			if (detailColumn >= 0 && this.selectedIndex >= 0 && (lbp = ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn]).parts != null) {
				if (lbp.headers.size() == 0 && lbp.spans.size() == 0) {
					lbp.setVectors(GuiUtil.splitHighlights(this.left + 5, this.scrollY + (this.selectedIndex + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, lbp.parts[0], lbp.extras, lbp.values));
				}
				byte lineCount = (byte) (GuiUtil.wrapText(lbp.parts[0], this.width - 15, GameConfig.defaultFont).length + lbp.parts.length - 1);
				if ((this.scrollY + (this.selectedIndex + 1 + lineCount) * this.rowHeight + 4) > (this.top - this.screen.scrollOffset + this.height)) {
					this.scrollY = (short) (this.top - this.screen.scrollOffset + this.height - (this.selectedIndex + 1 + lineCount) * this.rowHeight - 4);
				}
			}
		} else {
			ScrollingLabel lbp;
			if (detailColumn >= 0 && this.selectedIndex >= 0 && (lbp = ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn]).parts != null) {
				if (lbp.headers.size() == 0 && lbp.spans.size() == 0) {
					lbp.setVectors(GuiUtil.splitHighlights(this.left + 5, this.scrollY + (this.selectedIndex + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, lbp.parts[0], lbp.extras, lbp.values));
				}
				// Unfocused, paint draws no detail box. If the rows now end above the widget
				// bottom, the table scrolls down until the last row touches it, but never past the
				// baseline.
				if ((this.scrollY + (this.rows.size()) * this.rowHeight) < (this.top - this.screen.scrollOffset + this.height)) {
					this.scrollY = (short) (this.top - this.screen.scrollOffset + this.height - (this.rows.size()) * this.rowHeight);
					if (this.scrollY > (this.top - this.screen.scrollOffset + this.headerHeight)) {
						this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
					}
				}
			}
		}
	}

	public final short getSelectedIndex() {
		return this.selectedIndex;
	}

	public final void clearRows() {
		// Assumes rows exists, which holds after load and until release.
		this.rows.removeAllElements();
		this.selectedIndex = -1;
		this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
		this.updateEmptyState();
	}

	public final void paint(Graphics graphics, short offset) {
		if (this.backgroundColor != -1) {
			graphics.setColor(this.backgroundColor);
			graphics.fillRect(this.left, this.top - offset, this.width, this.height);
		}
		// extraOffset stays 0 until the selected row's detail box has been drawn, so the rows
		// above it keep their plain positions.
		this.extraOffset = 0;
		if (detailColumn >= 0) {
			// Recomputed below only for the focused selected row, so the shift below applies only
			// while that row's box is drawn.
			this.selectedRowLines = 0;			
		}
		if (this.titled) {
			this.cellOffset = 0;
			for (int col = 0; col < this.columnCount; col++) {
				// Draw the cell background.
				if (this.headerColor == -1) {
					// A headerColor of -1 draws no fill, but cellOffset must still advance so that
					// the titles line up with their columns.
					if (col > 0) {
						this.cellOffset += this.columnWidths[col - 1];
					}
				} else {
					graphics.setColor(this.headerColor);
					if (col > 0) {
						this.cellOffset += this.columnWidths[col - 1];
						// Width - 1 leaves a one-pixel gap between adjacent header cells.
						graphics.fillRect(this.left + this.cellOffset, this.top - offset, this.columnWidths[col] - 1, this.headerHeight);
					} else {
						graphics.fillRect(this.left, this.top - offset, this.columnWidths[col] - 1, this.headerHeight);
					}
				}

				// Draw the text.
				GuiUtil.drawTextWithShadow(this.columnTitles[col], (int) (this.left + this.cellOffset + ((this.columnWidths[col] - GameConfig.defaultFont.stringWidth(this.columnTitles[col])) >> 1)), (int) (this.top - offset + ((this.headerHeight - GameConfig.lineHeight) >> 1)), 20, -1, this.headerTextColor, graphics);
			}
		}
		if (this.rows == null || this.rows.size() == 0) {
			return;
		}
		// The bar is drawn before the cells, while extraOffset is still 0. Width - 5 keeps the
		// scrollbar strip free.
		if (this.focused && this.selectedIndex != -1) {
			graphics.setColor(this.selectionColor);
			graphics.fillRect(this.left, this.scrollY + this.selectedIndex * this.rowHeight + this.extraOffset, this.width - 5, this.rowHeight);
		}

		// Limits row drawing to the area below the header and left of the scrollbar.
		graphics.setClip(this.left, this.top - offset + this.headerHeight, this.width - 5, this.height - this.headerHeight);
		for (int row = 0; row < this.rows.size(); row++) {
			this.cellOffset = 0;
			for (int col = 0; col < this.columnCount; col++) {
				if (col > 0) {
					this.cellOffset += this.columnWidths[col - 1];
				}
				if ((this.currentCell = ((ScrollingLabel[]) this.rows.elementAt(row))[col]) == null) {
					continue;
				}
				// Each cell is clipped to its own column so long text cannot spill into the next
				// one, then the row clip is restored.
				graphics.setClip(this.left + this.cellOffset, this.top - offset + this.headerHeight, this.columnWidths[col], this.height - this.headerHeight);
				this.currentCell.drawScrolling(graphics, (short) (this.left + this.cellOffset), (short) (this.scrollY + row * this.rowHeight + this.extraOffset), this.columnWidths[col], this.rowHeight, this.screen.frameCounter, this.selectedIndex == row && this.focused);
				graphics.setClip(this.left, this.top - offset + this.headerHeight, this.width - 5, this.height - this.headerHeight);
			}
			int currentRow = row;
			Graphics graphics2 = graphics;
			TableView table2 = this;
			ScrollingLabel lbp;
			// The detail box is drawn only under the selected row, only while focused, and only
			// when its detail cell has parts.
			if (detailColumn >= 0 && table2.selectedIndex == currentRow && table2.focused && (lbp = ((ScrollingLabel[]) table2.rows.elementAt(table2.selectedIndex))[table2.detailColumn]).parts != null) {
				// Draw box.
				table2.selectedRowLines = (byte) (GuiUtil.wrapText(lbp.parts[0], table2.width - 15, GameConfig.defaultFont).length + lbp.parts.length - 1);
				GuiUtil.drawInsetBox(table2.left, table2.scrollY + (currentRow + 1) * table2.rowHeight, table2.width - 5, table2.selectedRowLines * table2.rowHeight + 4, 0, graphics2);
				// Draw value.
				for (int index = 0; index < lbp.spans.size(); index++) {
					GuiUtil.drawTextWithShadow((String) lbp.spans.elementAt(index), ((short[]) lbp.marks.elementAt(index))[0], ((short[]) lbp.marks.elementAt(index))[1], 0, -1, lbp.selectedIndex, graphics2);
				}
				// Draw headers and underline values.
				if (lbp.headers.size() > 0) {
					for (int index = 0; index < lbp.headers.size(); index++) {
						GuiUtil.drawTextWithShadow((String) lbp.headers.elementAt(index), ((short[]) lbp.tags.elementAt(index))[0], ((short[]) lbp.tags.elementAt(index))[1], 0, -1, lbp.values[index], graphics2);
						graphics2.setColor(16776960);
						graphics2.drawLine(((short[]) lbp.tags.elementAt(index))[0], ((short[]) lbp.tags.elementAt(index))[1] + table2.rowHeight, ((short[]) lbp.tags.elementAt(index))[0] + GameConfig.defaultFont.stringWidth((String) lbp.headers.elementAt(index)), ((short[]) lbp.tags.elementAt(index))[1] + table2.rowHeight);
					}
				}
				// Draw details.
				for (int index = 1; index < lbp.parts.length; index++) {
					// Extra parts fill the bottom lines of the box: the first (lines -
					// parts.length + 1) lines belong to the wrapped parts[0], and each further
					// part takes one line after them.
					GuiUtil.drawTextWithShadow(lbp.parts[index], table2.left + 5, table2.scrollY + (currentRow + 1) * table2.rowHeight + (table2.selectedRowLines - lbp.parts.length + 1) * table2.rowHeight + 2 + (index - 1) * table2.rowHeight, 0, -1, lbp.selectedIndex, graphics2);
				}
			}
			if (this.selectedRowLines != 0)  {
				// Rows after the selected one are pushed down by the box height, which is rows
				// times rowHeight plus 4.
				this.extraOffset = (short) (this.selectedRowLines * this.rowHeight + 4);
			}
		}

		// Restores a clip: the screen's view rectangle when the widget is drawn with an offset,
		// otherwise the fixed 176 by 208 area.
		if (offset > 0) {
			graphics.setClip(this.screen.viewX, this.screen.viewY, this.screen.viewWidth, this.screen.viewHeight);
		} else {
			graphics.setClip(0, 0, 176, 208);
		}

		int scrollBarX = this.left + this.width - 4;
		int scrollTop = this.top - offset + this.headerHeight;
		int trackHeight = this.height - this.headerHeight;
		short selectedPos = this.selectedIndex >= 0 ? this.selectedIndex : (short) 0;
		int size = this.rows.size();
		int current;
		current = selectedPos;
		int pieceTrack = trackHeight;
		int barWidth = 4;
		int barTop = scrollTop;
		int barX = scrollBarX;
		Graphics graphics2 = graphics;
		TableView table2 = this;
		// The bar appears only when the rows plus any detail box are taller than the track.
		if (pieceTrack < size * table2.rowHeight + table2.extraOffset) {
			// Draw the scroll bar track outline, then calculate the size of one piece of
			// the track and draw the piece that represents the current selection.
			pieceTrack = (pieceTrack - 1) / size;
			graphics2.setColor(0x7A654A);
			graphics2.drawRect(barX, barTop, barWidth, trackHeight);
			graphics2.setColor(0xF9DF00);
			if (current == -1) {
				current = 0;
			}
			if (current < size - 1) {
				graphics2.fillRect(barX + 1, barTop + 1 + current * pieceTrack, barWidth - 1, pieceTrack);
			} else {
				// The last row's piece is shifted by the leftover, so in the example it spans 1 +
				// 2 + 6 * 14 = 87 to 101 and ends flush with the track.
				graphics2.fillRect(barX + 1, barTop + 1 + (trackHeight - 1) % size + current * pieceTrack, barWidth - 1, pieceTrack);
			}
		}
	}

	public final void onKey(int key) {
		// Keys are ignored unless hasPadding is set. Keys -1 and -2 move the selection up and down
		// and pass focus on at either end; keys -3 and -4 always pass focus.
		if (!this.hasPadding) {
			return;
		}
		if (key == -1) {
			this.screen.frameCounter = 0;
			if (this.selectedIndex <= 0) {
				this.screen.selectElement(this.focusIndex, key);
			} else {
				this.selectedIndex--;
				// The row above scrolls into view one row at a time, and reaching row 0 snaps
				// scrollY back to the baseline.
				if ((this.scrollY + this.selectedIndex * this.rowHeight) < (this.top - this.screen.scrollOffset + this.headerHeight)) {
					this.scrollY += (short) this.rowHeight;
					if (this.selectedIndex == 0) {
						this.scrollY = (short) (this.top - this.screen.scrollOffset + this.headerHeight);
					}
				}
				if (detailColumn >= 0) {
					for (int row = 0; row < this.rows.size(); row++) {
		                ScrollingLabel lbp;
		                // Cached highlight positions hold absolute y values from the old scrollY,
		                // so they are cleared for every detail row and rebuilt only for the new
		                // selection.
		                if ((lbp = ((ScrollingLabel[]) this.rows.elementAt(row))[this.detailColumn]).parts != null) {
		                    lbp.headers.removeAllElements();
		                    lbp.spans.removeAllElements();
		                }
					}
				}
				if (detailColumn >= 0) {
					updateSelectedDetail();
				}
			}
		} else if (key == -2) {
			this.screen.frameCounter = 0;
			if (this.selectedIndex >= this.rows.size() - 1) {
				this.screen.selectElement(this.focusIndex, key);
			} else {
				this.selectedIndex++;
				short extra = 0;
				if (detailColumn >= 0 && ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts != null) {
					 short lines;
					 extra = (short) ((lines = (short) (GuiUtil.wrapText(((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts[0], this.width - 15, GameConfig.defaultFont).length + ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn].parts.length - 1)) * this.rowHeight + 4);
				}
				// Unlike insertRow, this bound ignores headerHeight. It sets scrollY so that the
				// new row and its detail box end exactly at top - scrollOffset + height.
				if ((this.scrollY + (this.selectedIndex + 1) * this.rowHeight + extra) > (this.top - this.screen.scrollOffset + this.height)) {
					this.scrollY = (short) (this.top - this.screen.scrollOffset + this.height - extra - (this.selectedIndex + 1) * this.rowHeight);
				}
				if (detailColumn >= 0) {
					for (int row = 0; row < this.rows.size(); row++) {
		                ScrollingLabel lbp;
		                if ((lbp = ((ScrollingLabel[]) this.rows.elementAt(row))[this.detailColumn]).parts != null) {
		                    lbp.headers.removeAllElements();
		                    lbp.spans.removeAllElements();
		                }
					}
				}
				if (detailColumn >= 0) {
					updateSelectedDetail();
				}
			}
		} else if (key == -3) {
			this.screen.selectElement(this.focusIndex, key);
		} else if (key == -4) {
			this.screen.selectElement(this.focusIndex, key);
		}
	}

	/**
	 * Must run after scrollY has been adjusted, because splitHighlights bakes the current scrollY
	 * into the positions it returns.
	 */
	private void updateSelectedDetail() {
		ScrollingLabel lbp;
		if ((lbp = ((ScrollingLabel[]) this.rows.elementAt(this.selectedIndex))[this.detailColumn]).parts != null && lbp.headers.size() == 0 && lbp.spans.size() == 0) {
			lbp.setVectors(GuiUtil.splitHighlights(this.left + 5, this.scrollY + (this.selectedIndex + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, lbp.parts[0], lbp.extras, lbp.values));
		}
	}

	/**
	 * Drops the references to columns, rows and every column cell's contents. The widget must not
	 * be painted or given keys afterwards, since rows and the column arrays are then null.
	 */
	public final void release() {
		ScrollingLabel lbp;
		this.columnWidths = null;
		this.columnTitles = null;
		this.rows = null;
		for (int i = 0; i < this.columnCells.length; i++) {
			(lbp = this.columnCells[i]).textLines = null;
			lbp.offsets = null;
			lbp.icon = null;
			lbp.parts = null;
			lbp.headers = null;
			lbp.tags = null;
			lbp.spans = null;
			lbp.marks = null;
			lbp.extras = null;
			lbp.values = null;
		}
		this.columnCells = null;
	}
}
