import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Tile map with selectable nodes. The camera is always clamped inside the map, and a map smaller
 * than the view is centred.
 */
public final class MapView extends GridWidget
{
	private static final byte[] bitMasksLow = {1, 4, 16};
	private static final byte[] bitMasksHigh = {2, 8, 32};
	public boolean moving = false;
	private int targetX = 0;
	private int targetY = 0;
	private int startX = 0;
	private int startY = 0;
	private int velocityX = 0;
	private int velocityY = 0;
	private int decelX = 0;
	private int decelY = 0;
	private int scrollStep = 0;
	public int frameCounter = 0;

	public MapNode[] nodes;
	public Hashtable nodesById;
	public MapNode currentNode;

	public MapView()
	{
		((Asset) this).folderIndex = RecordCache.TYPE_WMP;
		((UpdatableTask) this).priority = 10;
		setCellSize(8, 8);
		setBounds(0, 25, 240, 268);
	}

	public final void update()
	{
		super.update();
		nodes = null;
		currentNode = null;
		if (sprite != null)
		{
			RecordCache.releaseEntry(RecordCache.TYPE_IMAGE, sprite.name2);
			sprite = null;
		}
	}

	public final MapNode getNode(int id)
	{
		return (MapNode) nodesById.get(String.valueOf(id));
	}

	/**
	 * Stream layout: header, version byte, skipped byte, tile set byte, skipped byte, palette
	 * byte, column and row counts, one extra value, the cells, then the nodes and their links.
	 */
	public final boolean readFrom(InputStream dis)
	{
		try
		{
			ImageUtil.readUtf(dis);
			layer = (byte)dis.read();
			dis.read();
			step = (short)dis.read();
			dis.read();
			super.focusIndex = (short)dis.read();
			scrollX = ImageUtil.readShort(dis);
			scrollY = ImageUtil.readShort(dis);
			viewWidth = scrollX * cellWidth;
			viewHeight = scrollY * cellHeight;
			bgColor = ImageUtil.readInt(dis);
			// Four bytes per cell. Bit 0 and bit 1 flip the first tile, bits 2 and 3 the second,
			// bits 4 and 5 the third. A zero attribute means an empty cell with no tile bytes in
			// the stream.
			cellData = new byte[scrollY * scrollX * 4];
			int cellIndex = 0;
			for (int index = 0; index < scrollY; index++)
			{
				for (int k = 0; k < scrollX; k++)
				{
					// 每格4字节：属性字节的高两位为图块数，其后为图块编号
					byte attrCount;
					if ((attrCount = (byte)dis.read()) != 0)
					{
						cellData[cellIndex] = attrCount;
						dis.read(cellData, cellIndex + 1, (attrCount & 0xFF) >> 6);
					}
					cellIndex += 4;
				}
			}
			int nodeCount;
			// A read of -1 at end of stream counts as no nodes, and nodes stays null.
			if ((nodeCount = dis.read()) > 0)
			{
				nodes = new MapNode[nodeCount];
				nodesById = new Hashtable();
				for (int i = 0; i < nodeCount; i++)
				{
					MapNode node;
					(node = new MapNode(this)).read(dis);
					nodes[i] = node;
					nodesById.put(String.valueOf(node.anchorX), node);
				}
				// Links are read in a second pass, after every node has been created and indexed
				// by id.
				for (int i = 0; i < nodeCount; i++)
				{
					MapNode node;
					(node = nodes[i]).readNeighbors(dis);
				}
			}
			dis.close();
			// -1 forces setCamera to recompute the visible cell range.
			anchorCol = -1;
			anchorRow = -1;
			dirty = true;
			sprite = (SpriteSheet)RecordCache.getEntry(RecordCache.TYPE_IMAGE, String.valueOf(1001), false);
			if ((nodes != null) && (nodes.length > 0)) {
				currentNode = nodes[0];
				setCamera(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	public final void startScroll(int newX, int newY)
	{
		int clampedX = newX;
		int clampedY = newY;
		if (clampedX < 0) {
			clampedX = 0;
		}
		if (clampedY < 0) {
			clampedY = 0;
		}
		if (clampedX >= viewWidth - width) {
			clampedX = viewWidth - width - 1;
		}
		if (clampedY >= viewHeight - height) {
			clampedY = viewHeight - height - 1;
		}
		int dx = clampedX - selectedCol;
		int dy = clampedY - selectedRow;
		if ((dx == 0) && (dy == 0)) {
			return;
		}
		targetX = clampedX;
		targetY = clampedY;
		startX = selectedCol;
		startY = selectedRow;
		// Fixed-point, scaled by 1000, over 10 steps. For dx=50: velocity 10000, decel -1000, and
		// the offset at step 9 is (90000-40500)/1000=49.
		velocityX = (2 * dx * 1000 / 10);
		velocityY = (2 * dy * 1000 / 10);
		decelX = (-velocityX / 10);
		decelY = (-velocityY / 10);
		moving = true;
		scrollStep = 0;
	}

	/**
	 * Clamps to 0 through mapSize-viewSize-1. The visible range is only rebuilt, and dirty set,
	 * when the top-left cell changes.
	 */
	public final void setCamera(int newX, int newY)
	{
		int clampedX = newX;
		int clampedY = newY;
		if ((clampedX == selectedCol) && (clampedY == selectedRow)) {
			return;
		}
		if (clampedX < 0) {
			clampedX = 0;
		}
		if (clampedY < 0) {
			clampedY = 0;
		}
		if (width > viewWidth) {
			clampedX = 0;
		} else if (clampedX >= viewWidth - width) {
			clampedX = viewWidth - width - 1;
		}
		if (height > viewHeight) {
			clampedY = 0;
		} else if (clampedY >= viewHeight - height) {
			clampedY = viewHeight - height - 1;
		}
		// Camera values are stored as shorts, so coordinates must fit in 16 bits.
		selectedCol = ((short)clampedX);
		selectedRow = ((short)clampedY);
		rightEdge = ((short)(selectedCol + width));
		bottomEdge = ((short)(selectedRow + height));
		startCol = (selectedCol - originX);
		startRow = (selectedRow - originY);
		if (width > viewWidth) {
			startCol = (-((width - viewWidth) / 2 + originX));
		}
		if (height > viewHeight) {
			startRow = (-((height - viewHeight) / 2 + originY));
		}
		int cellX = selectedCol / cellWidth;
		int cellY = selectedRow / cellHeight;
		if ((cellX == anchorCol) && (cellY == anchorRow)) {
			return;
		}
		anchorCol = ((short)cellX);
		anchorRow = ((short)cellY);
		lastCol = ((short)(anchorCol + columns));
		lastRow = ((short)(anchorRow + rows));
		visible = true;
	}

	public final void tick()
	{
		if (!dirty) {
			return;
		}
		try
		{
			frameCounter += 1;
			// Resets at Integer.MAX_VALUE so the counter never becomes negative.
			if (frameCounter >= Integer.MAX_VALUE) {
				frameCounter = 0;
			}
			if (moving)
			{
				scrollStep += 1;
				// The tenth step snaps to the exact clamped target instead of using the formula.
				if (scrollStep >= 10)
				{
					moving = false;
					scrollStep = 0;
					setCamera(targetX, targetY);
				}
				else
				{
					int curX = startX + (velocityX * scrollStep + decelX * scrollStep * scrollStep / 2) / 1000;
					int curY = startY + (velocityY * scrollStep + decelY * scrollStep * scrollStep / 2) / 1000;
					setCamera(curX, curY);
				}
			}
		}
		catch (Exception e) {}
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		if (!dirty) {
			return;
		}
		try
		{
			int currentRowData = 0;
			int rowStride = scrollX * 4;
			int index = anchorRow * rowStride + anchorCol * 4;
			int cellDrawX = anchorCol * cellWidth - startCol;
			int cellDrawY = anchorRow * cellHeight - startRow;
			if (width > viewWidth)
			{
				// Black side bars for a narrow map on the 240x320 screen.
				int clipWidth = originX + (width - viewWidth >> 1);
				g.setColor(0);
				g.fillRect(0, 0, clipWidth, 320);
				g.fillRect(240 - clipWidth, 0, clipWidth, 320);
			}
			if (height > viewHeight)
			{
				int clipHeight = height - viewHeight >> 1;
				g.setColor(0);
				g.fillRect(0, 0, 240, 25 + clipHeight);
				// 293 is the viewport bottom: 25 plus 268 from setViewport.
				g.fillRect(0, 293 - clipHeight, 240, clipHeight);
			}
			for (int i = anchorRow; i < lastRow; i++)
			{
				// Rows and columns outside the map still advance the index and draw position, so
				// the grid stays aligned.
				if ((i >= 0) && (i < scrollY))
				{
					int cellIndex = index;
					int drawX = cellDrawX;
					for (int j = anchorCol; j < lastCol; j++)
					{
						if ((j >= 0) && (j < scrollX))
						{
							byte attr;
							if ((attr = cellData[cellIndex]) != 0)
							{
								int tileCount = (attr & 0xFF) >> 6;
								for (int k = 0; k < tileCount; k++)
								{
									boolean flipH = (bitMasksLow[k] & attr) > 0;
									boolean flipV = (bitMasksHigh[k] & attr) > 0;
									// The tile byte's high nibble and low nibble are passed
									// separately to drawTile.
									int Templength = (cellData[(cellIndex + k + 1)] & 0xF0) >> 4;
									int i16x16 = cellData[(cellIndex + k + 1)] & 0xF;
									sprite.drawFrame(g, i16x16, Templength, drawX, cellDrawY, flipH, flipV);
								}
							}
							cellIndex += 4;
							drawX += cellWidth;
						}
						else
						{
							cellIndex += 4;
							drawX += cellWidth;
						}
					}
					index += rowStride;
					cellDrawY += cellHeight;
				}
				else
				{
					index += rowStride;
					cellDrawY += cellHeight;
				}
			}
			if (currentNode != null) {
				currentNode.paintHighlight(g);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Ignored while a scroll is running. Direction indexes the node's neighbors array.
	 */
	public final boolean moveToNeighbor(int direction)
	{
		if (moving) {
			return false;
		}
		if (currentNode == null) {
			return false;
		}
		MapNode next;
		if ((next = currentNode.neighbors[direction]) == null) {
			return false;
		}
		currentNode = next;
		startScroll(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
		return true;
	}

	/**
	 * An id of -1 skips the search. If no node matches, the current node stays, and the first node
	 * is used only when there is none.
	 */
	public final void selectNodeById(int nodeId)
	{
		if ((nodes == null) || (nodes.length == 0)) {
			return;
		}
		if ((currentNode != null) && (nodeId == currentNode.anchorX)) {
			return;
		}
		int wantId = nodeId;
		if (nodeId != -1) {
			int length = nodes.length;
			for (int i = 0; i < length; i++) {
				if (nodes[i].anchorX == wantId)
				{
					currentNode = nodes[i];
					setCamera(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
				}
			}
		}
		if (currentNode == null)
		{
			currentNode = nodes[0];
			setCamera(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
		}
	}

	/**
	 * Same as selectNodeById, but matches on column and row. A row of -1 skips the search.
	 */
	public final void selectNodeAt(int nodeX, int nodeY)
	{
		if ((nodes == null) || (nodes.length == 0)) {
			return;
		}
		if ((currentNode != null) && (nodeX == currentNode.state) && (nodeY == currentNode.gridX)) {
			return;
		}
		int wantY = nodeY;
		if (nodeY != -1) {
			int length = nodes.length;
			for (int i = 0; i < length; i++) {
				if ((nodeX == nodes[i].state) && (nodes[i].gridX == wantY))
				{
					currentNode = nodes[i];
					setCamera(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
				}
			}
		}
		if (currentNode == null)
		{
			currentNode = nodes[0];
			setCamera(currentNode.labelX - minHeight, currentNode.labelY - halfHeight);
		}
	}
}
