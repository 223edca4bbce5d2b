/*
 * Loads a tiled map from a stream into a flat array of 4 bytes per cell plus a list of selectable
 * highlights, paints the visible cells from a cached sprite sheet, and scrolls so the selected
 * highlight stays in view. readFrom has to run before paint, tick or followLink, because it
 * creates cellData, the highlights and the sheet and sets dirty. followLink sets up an eased
 * scroll that tick advances over 10 steps. Every step goes through scrollTo, which recomputes the
 * pixel scroll and the visible cell range that paint reads. update releases the sheet and drops
 * the highlights.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends GridWidget {

	/**
	 * For layer z from 0 to 2, these give the bit in a cell's first byte that flips that layer
	 * horizontally or vertically. The top two bits of the same byte hold the layer count.
	 */
	private static final byte[] hflipBits = { (byte) 0x01, (byte) 0x04, (byte) 0x10 };
	private static final byte[] vflipBits = { (byte) 0x02, (byte) 0x08, (byte) 0x20 };

	public boolean scrolling = false;

	/**
	 * Scroll animation endpoints in pixels, set by followLink and read by tick.
	 */
	private int targetX = 0, targetY = 0, startX = 0, startY = 0;

	/**
	 * Speeds and accelerations are scaled by 1000 so the per-step positions in tick keep fractions
	 * in integer arithmetic.
	 */
	private int speedX = 0, speedY = 0;

	private int accelX = 0, accelY = 0;

	/**
	 * Counts from 0 to 10 during one animated scroll.
	 */
	private int scrollStep = 0;

	private int tickCount = 0;

	private MapHighlight[] sprites;

	/**
	 * Maps the decimal string of each highlight's anchorX to that highlight.
	 */
	private Hashtable spritesById;

	public MapHighlight selected;

	public MapScreen()
	{
		this.folderIndex = RecordCache.TYPE_WMP;
		this.priority = 10;
		// Cells are 8 by 8 pixels, and the widget covers a 176 by 162 area starting 25 pixels
		// down.
		setCellSize(8, 8);
		setBounds(0, 25, 176, 162);
	}

	public final void update()
	{
		super.update();
		this.sprites = null;
		this.selected = null;
		if (sprite != null) {
			// Hands the sheet back to RecordCache under its name, in the same slot readFrom
			// fetched it from.
			RecordCache.releaseEntry((byte) 0, sprite.name2);
			this.sprite = null;
		}
	}

	public final MapHighlight sizeToBits(int id)
	{
		// Returns null for an unknown id; the table exists only after readFrom has found at least
		// one highlight.
		return (MapHighlight) this.spritesById.get(String.valueOf(id));
	}

	@Override
	public final boolean readFrom(InputStream in)
	{
		try {
			// The leading string is read and discarded.
			ImageUtil.readUtf(in);
			layer = (byte) in.read();
			in.read();
			step = (short) in.read();
			in.read();
			focusIndex = (short) in.read();
			scrollX = ImageUtil.readShort(in);
			scrollY = ImageUtil.readShort(in);
			// Map size in pixels, with scrollX and scrollY used as column and row counts. For
			// example, 40 by 30 cells at 8 pixels give 320 by 240.
			viewWidth = scrollX * cellWidth;
			viewHeight = scrollY * cellHeight;
			this.bgColor = ImageUtil.readInt(in);
			this.cellData = new byte[(scrollX * scrollY) << 2];
			// 4 bytes per cell; the top two bits of the first byte give the number of layer bytes that follow
			int i = 0;
			for (int row = 0; row < scrollY; row++) {
				for (int col = 0; col < scrollX; col++) {
					byte b;
					// A zero first byte marks an empty cell and leaves all four bytes zero.
					// Otherwise the layer count is the top two bits, so 0x85 gives 2 layer bytes.
					if ((b = (byte) in.read()) != 0) {
						cellData[i] = b;
						in.read(cellData, i + 1, ((b & 0xFF) >> 6));
					}
					// Always advances a full 4 bytes, so cell (row, col) starts at (row * scrollX
					// + col) * 4, which paint relies on.
					i += 4;
				}
			}
			int count;
			if ((count = in.read()) > 0) {
				this.sprites = new MapHighlight[count];
				this.spritesById = new Hashtable();
				for (i = 0; i < count; i++) {
					MapHighlight info = new MapHighlight(this);
					info.anchorX = (short) in.read();
					// Combines anchorX with the map number, so anchorX 5 on map 3 gives 305.
					info.anchorY = (short) (info.anchorX + info.map.getNumber() * 100);
					info.state = (byte) in.read();
					info.gridX = ImageUtil.readShort(in);
					info.caption = ImageUtil.readUtf(in);
					info.gridY = ImageUtil.readShort(in);
					// A value of -1 means gridY repeats gridX.
					if (info.gridY == -1) {
						info.gridY = info.gridX;
					}
					info.linkIndex = (byte) in.read();
					info.posX = (short) in.read();
					info.posY = (short) in.read();
					info.width = (short) in.read();
					info.height = (short) in.read();
					// Position and size arrive in cells and are scaled to pixels, and the label
					// point is the rectangle's centre. For example, column 3 and width 2 give posX
					// 24, width 16 and labelX 32.
					info.posX *= info.map.cellWidth;
					info.posY *= info.map.cellHeight;
					info.width *= info.map.cellWidth;
					info.height *= info.map.cellHeight;
					info.labelX = (short) (info.posX + info.width / 2);
					info.labelY = (short) (info.posY + info.height / 2);
					this.sprites[i] = info;
					this.spritesById.put(String.valueOf(info.anchorX), info);
				}
				// Neighbour data follows all highlight records in the stream, so it is read in a
				// second pass once every highlight exists.
				for (i = 0; i < count; i++) {
					this.sprites[i].readNeighbors(in);
				}
			}
			in.close();

			// Setting the anchors to -1 forces scrollTo to recompute the visible cell range on its
			// next call.
			this.anchorCol = this.anchorRow = -1;
			this.dirty = true;
			// The tile sheet is entry 1001 of cache slot 0, the slot that update releases it from.
			this.sprite = (SpriteSheet) RecordCache.getEntry((byte) 0, String.valueOf(1001), false);
			if ((this.sprites != null) && (this.sprites.length > 0)) {
				this.selected = this.sprites[0];
				// Scrolls so the first highlight's label sits minHeight pixels from the left and
				// halfHeight pixels from the top of the view.
				scrollTo(this.selected.labelX - this.minHeight, this.selected.labelY - this.halfHeight);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A false return lets loadFromResources or loadFromBytes set loadState to 2.
		return false;
	}

	/**
	 * Clamps a requested pixel scroll to the map and stores it in selectedCol and selectedRow. The
	 * origin and the visible cell range are recomputed only when the top-left cell changes.
	 */
	private void scrollTo(int x, int y)
	{
		int sx = x, sy = y;
		// The unclamped request is compared with the stored scroll.
		if ((sx == this.selectedCol) && (sy == this.selectedRow)) return;
		if (x < 0) sx = 0;
		if (y < 0) sy = 0;
		// A view at least as wide as the map pins the scroll to 0. Otherwise the maximum is
		// viewWidth - width - 1, so a 320-pixel map in a 176-pixel view gives 143.
		if (width >= viewWidth) {
			sx = 0;
		} else if (sx >= viewWidth - width) sx = viewWidth - width - 1;
		if (this.height >= this.viewHeight) {
			sy = 0;
		} else if (sy >= this.viewHeight - this.height) sy = this.viewHeight - this.height - 1;
		this.selectedCol = (short) sx;
		this.selectedRow = (short) sy;
		this.rightEdge = (short) (this.selectedCol + this.width);
		this.firstVisibleRow = (short) (this.selectedRow + this.height);

		this.startCol = (this.selectedCol - this.originX);
		this.startRow = (this.selectedRow - this.originY);
		// A map smaller than the view is centred, which makes startCol negative by half the spare
		// width plus originX.
		if (this.width > this.viewWidth) this.startCol = (-((this.width - this.viewWidth) / 2 + this.originX));
		if (this.height > this.viewHeight) this.startRow = (-((this.height - this.viewHeight) / 2 + this.originY));
		int col = this.selectedCol / this.cellWidth;
		int row = this.selectedRow / this.cellHeight;
		if ((col == this.anchorCol) && (row == this.anchorRow)) return;
		this.anchorCol = (short) col;
		this.anchorRow = (short) row;
		// The visible range spans columns and rows cells past the anchor cell.
		this.lastCol = (short) (this.anchorCol + this.columns);
		this.lastRow = (short) (this.anchorRow + this.rows);
		this.visible = true;
	}

	public final void tick()
	{
		// Nothing happens until a map has loaded.
		if (!this.dirty) return;
		try {
			this.tickCount += 1;
			if (this.tickCount >= 2147483647) this.tickCount = 0;
			if (!this.scrolling) return;
			this.scrollStep += 1;
			// The scroll lasts 10 ticks, and the last one lands exactly on the target so rounding
			// cannot leave it short.
			if (this.scrollStep >= 10) {
				this.scrolling = false;
				this.scrollStep = 0;
				scrollTo(this.targetX, this.targetY);
			} else {
				scrollTo(this.startX + (this.speedX * this.scrollStep + this.accelX * this.scrollStep * this.scrollStep / 2) / 1000, this.startY
						+ (this.speedY * this.scrollStep + this.accelY * this.scrollStep * this.scrollStep / 2) / 1000);
			}
		} catch (Exception ignored) {}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		if (!this.dirty) return;
		try {
			// j is the number of bytes per map row, and i starts at the offset of the first
			// visible cell.
			int j = this.scrollX << 2;
			int i = this.anchorRow * j + (this.anchorCol << 2);
			int sX = this.anchorCol * this.cellWidth - this.startCol;
			int sY = this.anchorRow * this.cellHeight - this.startRow;
			int lineH;
			int row;
			// Black bars cover the margins around a map that is narrower or shorter than the view.
			if (this.width > this.viewWidth) {
				lineH = (this.width - this.viewWidth >> 1) + this.originX;
				g.setColor(0);
				g.fillRect(0, 0, lineH, 208);
				g.fillRect(176 - lineH, 0, lineH, 208);
			}
			if (this.height > this.viewHeight) {
				lineH = this.height - this.viewHeight >> 1;
				g.setColor(0);
				g.fillRect(0, 0, 176, lineH + 25);
				g.fillRect(0, 187 - lineH, 176, lineH);
			}
			int col;
			// Rows and columns that fall off the map still advance the offsets, so the indexes
			// stay aligned with screen positions.
			for (row = this.anchorRow; row < this.lastRow;) {
				if ((row >= 0) && (row < this.scrollY)) {
					int ii = i;
					int sXx = sX;
					for (col = this.anchorCol; col < this.lastCol;) {
						if ((col >= 0) && (col < this.scrollX)) {
							byte v;
							if ((v = this.cellData[ii]) != 0) {
								int numLayers = (v & 0xFF) >> 6;
								for (int z = 0; z < numLayers; z++) {
									boolean hFlip = (v & hflipBits[z]) > 0;
									boolean vFlip = (v & vflipBits[z]) > 0;
									// In each layer byte, the high nibble is the panel id and the
									// low nibble the frame id, so 0x3A draws frame 10 of panel 3.
									int panelId = (this.cellData[(ii + z + 1)] & 0xF0) >> 4;
									int frameId = this.cellData[(ii + z + 1)] & 0xF;
									this.sprite.drawFrame(g, frameId, panelId, sXx, sY, hFlip, vFlip);
								}
							}
							ii += 4;
							sXx += this.cellWidth;
						} else {
							ii += 4;
							sXx += this.cellWidth;
						}
						col += 1;
					}
					i += j;
					sY += this.cellHeight;
				} else {
					i += j;
					sY += this.cellHeight;
				}
				row += 1;
			}
			// The highlight is drawn after the tiles so it appears on top.
			if (this.selected != null) {
				this.selected.paintHighlight(g);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the selection to the neighbour in the given direction and starts a 10-tick scroll. It
	 * returns false while a scroll is running, with no selection or with no neighbour, and true
	 * otherwise, even when no scroll is needed.
	 */
	public final boolean followLink(int direction)
	{
		if (this.scrolling) return false;
		if (this.selected == null) return false;
		MapHighlight next;
		if ((next = this.selected.neighbors[direction]) == null) return false;
		this.selected = next;

		int newDestX = this.selected.labelX - this.minHeight;
		int newDestY = this.selected.labelY - this.halfHeight;

		int destX = newDestX;
		int destY = newDestY;

		if (destX < 0) destX = 0;
		if (destY < 0) destY = 0;

		if (destX >= this.viewWidth - this.width) destX = this.viewWidth - this.width - 1;
		if (destY >= this.viewHeight - this.height) {
			destY = this.viewHeight - this.height - 1;
		}
		int dx = destX - this.selectedCol;
		int dy = destY - this.selectedRow;
		if ((dx == 0) && (dy == 0)) return true;
		this.targetX = destX;
		this.targetY = destY;
		this.startX = this.selectedCol;
		this.startY = this.selectedRow;
		// Speed starts at twice the average and falls to zero at step 10. For dx 100, speed is
		// 20000 and acceleration -2000, so step 5 gives (100000 - 25000) / 1000 = 75 and step 10
		// gives exactly 100.
		this.speedX = 2 * dx * 1000 / 10;
		this.speedY = 2 * dy * 1000 / 10;
		this.accelX = (-this.speedX / 10);
		this.accelY = (-this.speedY / 10);
		this.scrolling = true;
		this.scrollStep = 0;
		return true;
	}

	public final void selectById(int id)
	{
		// Selects the highlight whose anchorX equals id, or the first one when nothing matches and
		// nothing was selected. The loop does not stop at a match, so the last match wins, and -1
		// skips the search.
		if ((this.sprites != null) && (this.sprites.length != 0)) {
			if ((this.selected != null) && (id == this.selected.anchorX)) return;
			if (id != -1) {
				int count = this.sprites.length;
				for (int i = 0; i < count; i++) {
					if (this.sprites[i].anchorX == id) {
						this.selected = this.sprites[i];
						scrollTo(this.selected.labelX - this.minHeight, this.selected.labelY - this.halfHeight);
					}
				}
			}
			if (this.selected == null) {
				this.selected = this.sprites[0];
				scrollTo(this.selected.labelX - this.minHeight, this.selected.labelY - this.halfHeight);
			}
		}
	}

	public final void selectAt(int state, int gridX)
	{
		// Works like selectById, but matches on both state and gridX.
		if ((this.sprites != null) && (this.sprites.length != 0)) {
			if ((this.selected != null) && (state == this.selected.state) && (gridX == this.selected.gridX)) {
				return;
			}
			if (gridX != -1) {
				int count = this.sprites.length;
				for (int i = 0; i < count; i++) {
					if ((state == this.sprites[i].state) && (this.sprites[i].gridX == gridX)) {
						this.selected = this.sprites[i];
						scrollTo(this.selected.labelX - this.minHeight, this.selected.labelY - this.halfHeight);
					}
				}
			}
			if (this.selected == null) {
				this.selected = this.sprites[0];
				scrollTo(this.selected.labelX - this.minHeight, this.selected.labelY - this.halfHeight);
			}
		}
	}
}
