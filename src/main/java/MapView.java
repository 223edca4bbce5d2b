/*
 * Holds a tile map with a set of linked nodes and a camera that follows the current node. load
 * parses the header, the per-cell tile bytes and the node list into cells, nodes and nodesById,
 * then centres the camera on the first node. setCamera clamps the view to the map and rebuilds the
 * visible tile window, marking it dirty when the window changes. startScroll and update move the
 * camera to a new spot over ten frames with slowing speed, and paint draws the visible tiles and
 * then the current node. moveToNeighbor, selectNodeById and selectNodeAt change the current node
 * and move the camera to it.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MapView extends CountdownEntry
{
	/**
	 * For tile slot k (0 to 2) of a cell, these masks test the cell's attribute byte: bits 0, 2
	 * and 4 give the first flip flag and bits 1, 3 and 5 the second.
	 */
	private static final byte[] bitMasksLow = {1, 4, 16};
	private static final byte[] bitMasksHigh = {2, 8, 32};
	public boolean moving = false;
	private int targetX = 0;
	private int targetY = 0;
	private int startX = 0;
	private int startY = 0;
	/**
	 * Scroll speed in thousandths of a pixel per frame; decelX and decelY cut it linearly to zero
	 * over the scroll.
	 */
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
		((BaseObject) this).resourceType = ResourceManager.mapResType;
		((DrawLayer) this).zOrder = 10;
		setDimensions(8, 8);
		// These bounds match the numbers hard-coded in paint's bars: top at 25 and bottom at 25 +
		// 268 = 293 on a 240-wide screen.
		setViewport(0, 25, 240, 268);
	}

	public final void release()
	{
		super.release();
		nodes = null;
		currentNode = null;
		// Hands the tile sheet back to ResourceManager by its key so it can be freed.
		if (tileSheet != null)
		{
			ResourceManager.releaseResource(ResourceManager.spriteResType, tileSheet.key);
			tileSheet = null;
		}
	}

	public final MapNode getNode(int id)
	{
		// Keys are the decimal string of the id, the same form load uses when it fills the table.
		return (MapNode) nodesById.get(String.valueOf(id));
	}

	public final boolean load(InputStream dis)
	{
		try
		{
			Numbers.skipHeader(dis);
			formatVersion = (byte)dis.read();
			dis.read();
			tileSetId = (short)dis.read();
			dis.read();
			super.paletteId = (short)dis.read();
			cols = Numbers.readCount(dis);
			rows = Numbers.readCount(dis);
			mapWidth = colToX(cols);
			mapHeight = rowToY(rows);
			extraData = Numbers.readValue(dis);
			// Each cell takes 4 bytes: one attribute byte and up to three tile bytes; the
			// attribute's top two bits give how many tile bytes follow, for example 0x85 gives 133
			// >> 6 = 2.
			cells = new byte[rows * cols * 4];
			int cellIndex = 0;
			for (int index = 0; index < rows; index++)
			{
				for (int k = 0; k < cols; k++)
				{
					// 每格4字节：属性字节的高两位为图块数，其后为图块编号
					byte attrCount;
					// A zero attribute marks an empty cell; nothing more is read and the slot
					// stays zero, so paint skips it.
					if ((attrCount = (byte)dis.read()) != 0)
					{
						cells[cellIndex] = attrCount;
						dis.read(cells, cellIndex + 1, (attrCount & 0xFF) >> 6);
					}
					cellIndex += 4;
				}
			}
			int nodeCount;
			// The count is a single byte, so there are at most 255 nodes; 0 or end of stream (-1)
			// leaves nodes null.
			if ((nodeCount = dis.read()) > 0)
			{
				nodes = new MapNode[nodeCount];
				nodesById = new Hashtable();
				for (int i = 0; i < nodeCount; i++)
				{
					MapNode node;
					(node = new MapNode(this)).read(dis);
					nodes[i] = node;
					nodesById.put(String.valueOf(node.id), node);
				}
				// Links are read in a second pass, so every node already exists and is in
				// nodesById before any node reads its links.
				for (int i = 0; i < nodeCount; i++)
				{
					MapNode node;
					(node = nodes[i]).readLinks(dis);
				}
			}
			dis.close();
			// Setting -1 makes the next setCamera that passes its early return always rebuild the
			// tile window.
			startCol = -1;
			startRow = -1;
			loaded = true;
			tileSheet = (MainPanel)ResourceManager.getResource(ResourceManager.spriteResType, String.valueOf(1001), false);
			if ((nodes != null) && (nodes.length > 0)) {
				currentNode = nodes[0];
				// The camera is placed so the first node sits at centerOffsetX and centerOffsetY
				// inside the view.
				setCamera(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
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
		if (clampedX >= mapWidth - viewWidth) {
			clampedX = mapWidth - viewWidth - 1;
		}
		if (clampedY >= mapHeight - viewHeight) {
			clampedY = mapHeight - viewHeight - 1;
		}
		int dx = clampedX - cameraX;
		int dy = clampedY - cameraY;
		if ((dx == 0) && (dy == 0)) {
			return;
		}
		targetX = clampedX;
		targetY = clampedY;
		startX = cameraX;
		startY = cameraY;
		// Example: dx = 40 gives velocity 8000 and decel -800; at step s the offset is (8000s -
		// 400s²) / 1000, which reaches 40 pixels at step 10, where the speed has dropped to zero.
		velocityX = (2 * dx * 1000 / 10);
		velocityY = (2 * dy * 1000 / 10);
		decelX = (-velocityX / 10);
		decelY = (-velocityY / 10);
		moving = true;
		scrollStep = 0;
	}

	public final void setCamera(int newX, int newY)
	{
		int clampedX = newX;
		int clampedY = newY;
		// Compares the raw request with the camera before clamping.
		if ((clampedX == cameraX) && (clampedY == cameraY)) {
			return;
		}
		if (clampedX < 0) {
			clampedX = 0;
		}
		if (clampedY < 0) {
			clampedY = 0;
		}
		// A map smaller than the view is pinned at 0 here and centred by the draw offset below.
		if (viewWidth >= mapWidth) {
			clampedX = 0;
		} else if (clampedX >= mapWidth - viewWidth) {
			clampedX = mapWidth - viewWidth - 1;
		}
		if (viewHeight >= mapHeight) {
			clampedY = 0;
		} else if (clampedY >= mapHeight - viewHeight) {
			clampedY = mapHeight - viewHeight - 1;
		}
		cameraX = ((short)clampedX);
		cameraY = ((short)clampedY);
		cameraRight = ((short)(cameraX + viewWidth));
		cameraBottom = ((short)(cameraY + viewHeight));
		drawOffsetX = (cameraX - viewX);
		drawOffsetY = (cameraY - viewY);
		// Example: viewWidth 240, mapWidth 200 and viewX 0 give drawOffsetX = -20, so the map is
		// drawn 20 pixels in from each side.
		if (viewWidth > mapWidth) {
			drawOffsetX = (-((viewWidth - mapWidth) / 2 + viewX));
		}
		if (viewHeight > mapHeight) {
			drawOffsetY = (-((viewHeight - mapHeight) / 2 + viewY));
		}
		int cellX = cameraX / tileWidth;
		int cellY = cameraY / tileHeight;
		// The tile window is rebuilt only when the top-left cell changes, and dirty is set only
		// then.
		if ((cellX == startCol) && (cellY == startRow)) {
			return;
		}
		startCol = ((short)cellX);
		startRow = ((short)cellY);
		endCol = ((short)(startCol + visibleCols));
		endRow = ((short)(startRow + visibleRows));
		dirty = true;
	}

	public final void update()
	{
		if (!loaded) {
			return;
		}
		try
		{
			frameCounter += 1;
			if (frameCounter >= Integer.MAX_VALUE) {
				frameCounter = 0;
			}
			if (moving)
			{
				scrollStep += 1;
				// On the tenth step the camera snaps to the exact target, so rounding in the
				// formula leaves no gap.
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
		if (!loaded) {
			return;
		}
		try
		{
			int currentRowData = 0;
			int rowStride = cols * 4;
			int index = startRow * rowStride + startCol * 4;
			int cellDrawX = colToX(startCol) - drawOffsetX;
			int cellDrawY = rowToY(startRow) - drawOffsetY;
			if (viewWidth > mapWidth)
			{
				// Black bars fill the side margins around a narrow map; the bar width adds viewX
				// to half the spare width.
				int clipWidth = viewX + (viewWidth - mapWidth >> 1);
				g.setColor(0);
				g.fillRect(0, 0, clipWidth, 320);
				g.fillRect(240 - clipWidth, 0, clipWidth, 320);
			}
			if (viewHeight > mapHeight)
			{
				int clipHeight = viewHeight - mapHeight >> 1;
				g.setColor(0);
				g.fillRect(0, 0, 240, 25 + clipHeight);
				g.fillRect(0, 293 - clipHeight, 240, clipHeight);
			}
			for (int i = startRow; i < endRow; i++)
			{
				// Rows and columns outside the map still move index and the draw position on, so
				// the cells that follow keep their places.
				if ((i >= 0) && (i < rows))
				{
					int cellIndex = index;
					int drawX = cellDrawX;
					for (int j = startCol; j < endCol; j++)
					{
						if ((j >= 0) && (j < cols))
						{
							byte attr;
							if ((attr = cells[cellIndex]) != 0)
							{
								int tileCount = (attr & 0xFF) >> 6;
								for (int k = 0; k < tileCount; k++)
								{
									boolean flipH = (bitMasksLow[k] & attr) > 0;
									boolean flipV = (bitMasksHigh[k] & attr) > 0;
									// Each tile byte is split into a high nibble and a low nibble,
									// both passed to drawTile.
									int Templength = (cells[(cellIndex + k + 1)] & 0xF0) >> 4;
									int i16x16 = cells[(cellIndex + k + 1)] & 0xF;
									tileSheet.drawTile(g, i16x16, Templength, drawX, cellDrawY, flipH, flipV);
								}
							}
							cellIndex += 4;
							drawX += tileWidth;
						}
						else
						{
							cellIndex += 4;
							drawX += tileWidth;
						}
					}
					index += rowStride;
					cellDrawY += tileHeight;
				}
				else
				{
					index += rowStride;
					cellDrawY += tileHeight;
				}
			}
			if (currentNode != null) {
				currentNode.paint(g);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final boolean moveToNeighbor(int direction)
	{
		// No new move starts while a scroll is running, and neighbors is indexed directly by
		// direction.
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
		startScroll(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
		return true;
	}

	public final void selectNodeById(int nodeId)
	{
		if ((nodes == null) || (nodes.length == 0)) {
			return;
		}
		if ((currentNode != null) && (nodeId == currentNode.id)) {
			return;
		}
		// The loop does not stop at a match, so the last node with that id wins; -1 skips the
		// search.
		int wantId = nodeId;
		if (nodeId != -1) {
			int length = nodes.length;
			for (int i = 0; i < length; i++) {
				if (nodes[i].id == wantId)
				{
					currentNode = nodes[i];
					setCamera(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
				}
			}
		}
		// Only when there is still no current node does it fall back to the first node; a failed
		// search keeps an existing current node.
		if (currentNode == null)
		{
			currentNode = nodes[0];
			setCamera(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
		}
	}

	public final void selectNodeAt(int nodeX, int nodeY)
	{
		if ((nodes == null) || (nodes.length == 0)) {
			return;
		}
		// Matches on the node's col and row; a nodeY of -1 skips the search and falls back as in
		// selectNodeById.
		if ((currentNode != null) && (nodeX == currentNode.col) && (nodeY == currentNode.row)) {
			return;
		}
		int wantY = nodeY;
		if (nodeY != -1) {
			int length = nodes.length;
			for (int i = 0; i < length; i++) {
				if ((nodeX == nodes[i].col) && (nodes[i].row == wantY))
				{
					currentNode = nodes[i];
					setCamera(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
				}
			}
		}
		if (currentNode == null)
		{
			currentNode = nodes[0];
			setCamera(currentNode.x - centerOffsetX, currentNode.y - centerOffsetY);
		}
	}
}
