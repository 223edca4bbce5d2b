import javax.microedition.lcdui.Graphics;

/**
 * GridWidget is the base class for grid components made of fixed-size cells.
 */
public abstract class GridWidget extends Asset {
	public byte layer;
	public short step;
	public short focusIndex;
	public int bgColor;
	public byte cellWidth;
	public byte halfCellWidth;
	public byte cellHeight;
	public byte halfCellHeight;
	private byte colShift;
	private byte rowShift;
	public int scrollX;
	public int scrollY;
	public int viewWidth;
	public int viewHeight;
	public int originX;
	public int originY;
	public int rightEdge;
	public int bottomEdge;
	public int width;
	public int minHeight;
	public int height;
	public int halfHeight;
	public int columns;
	public int rows;
	public int startCol;
	public int startRow;
	public int selectedCol;
	public int selectedRow;
	public int gridSpan;
	public int firstVisibleRow;
	public int anchorCol;
	public int anchorRow;
	public int lastCol;
	public int lastRow;
	public boolean dirty;
	public boolean visible;
	public byte[] cellData;
	public SpriteSheet sprite;
	public int offset;

	/** Creates an empty grid with 8x8 cells by default. */
	public GridWidget() {
		this.step = 1;
		this.focusIndex = -1;
		this.bgColor = -1;
		this.cellWidth = 8;
		this.halfCellWidth = 4;
		this.cellHeight = 8;
		this.halfCellHeight = 4;
		this.colShift = 3;
		this.rowShift = 3;
		this.originX = this.originY = 0;
		this.rightEdge = this.bottomEdge = 0;
		this.width = 176;
		this.minHeight = 88;
		this.height = 208;
		this.halfHeight = 104;
		this.columns = (this.width >> this.colShift) + 1;
		this.rows = (this.height >> this.rowShift) + 1;
		this.startCol = this.startRow = 0;
		this.selectedCol = this.selectedRow = -1;
		this.anchorCol = this.anchorRow = -1;
		this.dirty = false;
		this.visible = false;
		this.offset = 0;
	}

	/** Clears the cell buffer and the dirty flag. */
	public void update() {
		super.update();
		this.cellData = null;
		this.dirty = false;
	}

	/**
	 * Sets the size of one cell and, for sizes 8 and 16, the matching shift
	 * values.
	 */
	public final void setCellSize(int cellW, int cellH) {
		this.cellWidth = (byte)cellW;
		this.cellHeight = (byte)cellH;
		this.halfCellWidth = (byte)(this.cellWidth >> 1);
		this.halfCellHeight = (byte)(this.cellHeight >> 1);

		byte colBits = sizeToBits(cellW);
		byte rowBits = sizeToBits(cellH);
		if(colBits != -1 && rowBits != -1) {
			this.colShift = (byte)colBits;
			this.rowShift = (byte)rowBits;
		}

	}

	private static byte sizeToBits(int size) {
		if(size == 8) {
			return 3;
		} else {
			return (byte)(size == 16? 4 : -1);
		}
	}

	/**
	 * Sets the grid rectangle and the number of columns and rows it covers.
	 * The x argument is ignored; the grid always starts at column 0.
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.originX = 0;
		this.originY = y;
		this.width = w;
		this.height = h;
		this.minHeight = w / 2;
		this.halfHeight = h / 2;
		this.rightEdge = this.originX + this.width;
		this.bottomEdge = this.originY + this.height;
		this.columns = this.width / this.cellWidth + 2;
		if(this.height % this.cellHeight == 0) {
			this.rows = this.height / this.cellHeight + 1;
		} else {
			this.rows = this.height / this.cellHeight + 2;
		}

	}

	/**
	 * Default paint implementation fills the widget rectangle with the
	 * background color, unless it is -1.
	 */
	public void paint(Graphics g) {
		if(this.bgColor != -1) {
			g.setColor(this.bgColor);
			g.fillRect(this.originX, this.originY, this.width, this.height);
		}

	}
}
