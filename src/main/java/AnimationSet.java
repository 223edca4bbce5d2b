/*
 * Loads a packed animation set from a stream and paints its frames with sprite sheets fetched from
 * RecordCache. readFrom fills the header, the sheet list, and the frame and animation tables, then
 * either an index table (mode 1) or data blocks (mode 2). The paint methods walk frameData from
 * frameOffsets, either as a grid of cells (type 0) or as a list of positioned cells. paintAt
 * resolves an index-table lookup to an animation, paintIndexed picks one step of it, and
 * paintFrame draws the frame that step names. Only grid painting consults the clip that copyClip
 * and resetClip set.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/*
 * Formato do pacote:
 * byte tipo, byte modo, byte número de folhas seguido dos ids (short, -1 = vazio) e um byte ignorado cada,
 * origem (x, y) e tamanho (largura, altura) em shorts,
 * tabela de quadros (contagem, tamanho dos dados, deslocamentos, dados),
 * tabela de animações (contagem, tamanho dos dados, deslocamentos, dados),
 * e conforme o modo: tabela de índices (modo 1) ou blocos (modo 2).
 */

public final class AnimationSet extends Asset {
	
	/**
	 * Zero makes paintFrame draw frames as a grid of cells from the first sheet; any other value
	 * draws them as a list of positioned cells.
	 */
	public byte type = 0;
	/**
	 * Selects what readFrom reads after the animation table: 1 an index table, 2 data blocks, any
	 * other value nothing more.
	 */
	private byte mode = 0;
	public short originX,originY;
	public short width,height;
	
	/**
	 * Start of each frame's record in frameData; paint methods index it with the low byte of the
	 * frame number.
	 */
	public short[] frameOffsets;
	public byte[] frameData;
	
	/**
	 * Start of each animation's record in animData: two bytes, then a step count, then four bytes
	 * per step.
	 */
	public short[] animOffsets;
	public byte[] animData;
	
	//fragmentos
	private DataBlock[] blocks;
	/**
	 * Sheets named by the pack; null entries mark slots the pack left empty. The cell-list paint
	 * methods also use them, by cell index, when the renderer has no sheet at that index.
	 */
	public SpriteSheet[] frames;
	
	//índices
	private byte[] indexTable;
	
	private static final int COLUMN_HEIGHT = PlayerState.DIR_DOWN;
	private static final int TABLE_WIDTH = 20;
	private static final int SLOT_COUNT = 3;
	
	/**
	 * The index table holds SLOT_COUNT slots of ROW_STRIDE bytes; getLayerValue picks the slot by
	 * its first argument.
	 */
	private static final int ROW_STRIDE = TABLE_WIDTH * COLUMN_HEIGHT;
	
	// área de recorte
	private int clipLeft,clipTop;
	/**
	 * A right edge of zero or less turns off column culling, and a bottom edge of zero or less
	 * turns off row culling.
	 */
	private int clipRight,clipBottom;
	
	public AnimationSet() {
		folderIndex = RecordCache.TYPE_OBJECT;
		priority = 8;
	}
	
	/**
	 * Calls the base update first, then releases each loaded sheet from RecordCache and drops the
	 * frame, animation, index and block data; the offset arrays stay set.
	 */
	public final void update() {
		super.update();
		
		if (this.frames != null) {
	         int length = this.frames.length;
	         for (int i = 0; i < length; i++) {
	             if (this.frames[i] != null) {
	               RecordCache.releaseEntry((byte) 0, this.frames[i].name2);
	            }
	         }
	         this.frames = null;
	    }
		
		this.frameData = null;
		this.animData = null;
		this.indexTable = null;
		
		if (blocks != null) {
			blocks = null;
		}
		
	}
	
	/**
	 * Reads single bytes and shorts straight from reader and larger tables through tables, which
	 * wraps the same stream, so the two interleave in pack order. Every path that reaches the end
	 * returns true.
	 */
	public final boolean readFrom(InputStream reader) throws IOException {
		// fills each table whole, however few bytes one read of the stream gives
		DataInputStream tables = new DataInputStream(reader);
		int n;
		
		type = (byte) reader.read();
		mode = (byte) reader.read();
		
		// Sheet count; each entry is a short id, -1 for none, followed by one skipped byte.
		n = reader.read();
		frames = new SpriteSheet[n];
		
		//pega imagens
		for (int i = 0; i < n; ++i) {
			short s = ImageUtil.readShort(reader);
			
			if (s == -1) {
				frames[i] = null;
			} else {
				// Ids are looked up in cache folder 0 by their decimal text, e.g. id 12 as "12".
				frames[i] = (SpriteSheet) RecordCache.getEntry((byte) 0, String.valueOf(s), false);
			}
			
			// ignora um byte
			reader.read();
		}
		
		this.originX = ImageUtil.readShort(reader);
		this.originY = ImageUtil.readShort(reader);
		
		this.width = ImageUtil.readShort(reader);
		this.height = ImageUtil.readShort(reader);

		//quadro de dados
		if ((n = reader.read()) > 0){
			
			this.frameOffsets = new short[n];
		
			// Size of frameData in bytes; it comes before the offsets.
			int size = (int) (ImageUtil.readShort(reader));
			
			for (int i = 0; i < n; ++i) {
				this.frameOffsets[i] = ImageUtil.readShort(reader);
			}
			
			this.frameData = new byte[size];
			
			tables.readFully(this.frameData);
		}
		
		//dados de animação
		if ((n = reader.read()) > 0) {
			this.animOffsets = new short[n];		
			
			int size = (int) (ImageUtil.readShort(reader));
			
			for (int i = 0; i < n; ++i) {
				this.animOffsets[i] = ImageUtil.readShort(reader);
			}
			
			this.animData = new byte[size];
			tables.readFully(this.animData);
		}
		
		// tabela de índices
		if (mode == 1) {
		
			reader.read(); // ignora um byte
			
			// SLOT_COUNT times ROW_STRIDE bytes, read in one piece after the skipped byte.
			this.indexTable = new byte[SLOT_COUNT * TABLE_WIDTH * COLUMN_HEIGHT];
						
			tables.readFully(this.indexTable);
			
		// fragmentos:
		} else if (mode == 2) {
			
			// The block count is unsigned. Each block has a flag byte whose low bit sets dirty,
			// then an entry count, then for each entry a byte, a piece count, and pieces each
			// prefixed by a one-byte length.
			n = ImageUtil.readUnsignedShort(reader);
			
			this.blocks = new DataBlock[n];
			
			for (int j = 0;j < n;j++) {
				DataBlock block = new DataBlock();
				block.dirty = (reader.read() & 1) != 0;
				int count = reader.read();
				block.index = (short) count;
				block.bytes = new byte[count];
				block.cells = new byte[count][][];
				for (int k = 0; k < count; k++) {
					block.bytes[k] = (byte) reader.read();
					byte[][] pieces = new byte[reader.read()][];
					for (int m = 0; m < pieces.length; m++) {
						byte[] piece = new byte[reader.read()];
						tables.readFully(piece);
						pieces[m] = piece;
					}
					block.cells[k] = pieces;
				}
				this.blocks[j] = block;
			}
			return true;
		}
	return true;
	}
	 
	/**
	 * Returns the byte two past the animation's start, the same byte paintIndexed uses as its step
	 * count. Missing tables, a negative index or any exception from a bad index give 0.
	 */
	public final byte getFrameFlags(int codeIndex) {
		try {
			
			if ((this.animOffsets == null) || (this.animData == null) || codeIndex < 0) {
				return 0;
			}
			
			short offset = this.animOffsets[codeIndex];
			
			return this.animData[offset + 2];
					
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Reads the animation record's byte at frameNum past its start; -1 gives 0, and no other index
	 * is checked.
	 */
	public final byte getFrameByte(int codeIndex, int frameNum) {
		if (codeIndex == -1) {
			return 0;
		} 
		
		short offset = this.animOffsets[codeIndex];
		return this.animData[offset + frameNum];
	}
	
	/**
	 * True only once the base load state is 3 and every non-null sheet reports loaded.
	 */
	public final boolean isLoaded() {
		if (loadState != 3) {
			return false;
		}
		
		int length = this.frames.length;

		for (int i = 0; i < length; i++) {
			if ((frames[i] != null) && !frames[i].isLoaded()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Null when no blocks were read or when the index is out of range.
	 */
	public final DataBlock getBlock(int index) {
		if (this.blocks == null || index < 0 || index >= this.blocks.length) {
			return null;
		}
		return this.blocks[index];
	}
	
	/**
	 * Takes the widget's origin and its right and bottom edges as the clip; a null widget leaves
	 * the clip as it was.
	 */
	public final void copyClip(GridWidget gw) {
		if (gw == null) {
			return;
		}
		
		this.clipLeft = gw.originX;
		this.clipTop = gw.originY;
		
		this.clipRight = gw.rightEdge; 
		this.clipBottom = gw.bottomEdge;
	}
	
	/**
	 * All-zero edges turn off both row and column culling in grid painting.
	 */
	public final void resetClip() {		
		this.clipLeft = 0;
		this.clipTop = 0;
		
		this.clipRight = 0;
		this.clipBottom = 0;
	}
	
	public final void paintFrame(Graphics g, int frameIndex, int scrX, int scrY, boolean flipX, boolean flipY, TileRenderer xii, byte wX) {
		
		SpriteSheet gx;
		int dataPos = this.frameOffsets[frameIndex & 0x00FF];
		
		if (this.type == 0) {
			if (((gx = this.frames[0]) != null) && gx.isLoaded()) {			
				// Grid header: column count and row count, then the starting column and row, which
				// offset the first cell by whole cells.
				byte columnCount = this.frameData[dataPos++];
				byte rowCount = this.frameData[dataPos++];
				
				byte startCol = this.frameData[dataPos++];
				byte startRow = this.frameData[dataPos++];
				
				int brickOffset, emptySlot, brickId;
				
				byte cW = gx.frameWidth;
				byte cH = gx.frameHeight;
				
				int finalPosX, finalPosY;
				boolean marked, flip;
				
				// 3 bytes por célula
				int block = columnCount * 3;
				// For example, startRow 2 with a cell height of 8 starts drawing at scrY + 16.
				finalPosY = scrY + (startRow * cH);
				
				int tempPosX = startCol * cW;
				
				// carrega desde a linha inicial
				for (int i = 0; i < rowCount; i++) {	
					// A row is drawn only when it overlaps the clip vertically (finalPosY + cH >
					// clipTop and finalPosY < clipBottom). A skipped row advances dataPos by
					// columnCount * 3 bytes, e.g. 12 bytes for 4 columns.
					if ((clipBottom <= 0) || (finalPosY > (clipTop - cH) && finalPosY < clipBottom)) {
						
						int offsetX = tempPosX;
						for (int j = 0; j < columnCount; j++) {							
							// With flipX the grid is mirrored to the left of scrX by subtracting
							// the column offset.
							finalPosX = flipX ? scrX - offsetX : scrX + offsetX;
							// Cells outside the clip horizontally still move dataPos past their 3
							// bytes, so the next cell stays aligned.
							if ( clipRight > 0 && (finalPosX <= clipLeft - cW || finalPosX >= clipRight) ) {
								offsetX += cW;
								dataPos += 3;
							} else {
							
							brickOffset = this.frameData[dataPos++];
							emptySlot = this.frameData[dataPos++];
							brickId = this.frameData[dataPos++];
							
							// bits 1 e 2 indicam as duas camadas da célula
							if ((brickOffset & 1) != 0) {
								// The cell byte's low nibble is passed as the first sheet index
								// and its high nibble as the second, e.g. 0x23 gives 3 and 2. Bit
								// 16 (bit 32 for the second layer) marks a horizontal flip, which
								// flipX inverts.
								marked = (brickOffset & 16) != 0;								
								flip = ! flipX ? marked : ! marked;
								gx.drawFrame(g, emptySlot & 0xF, (emptySlot & 0xF0) >> 4, finalPosX, finalPosY, flip, false);
							}							
							if ((brickOffset & 2) != 0) {
								marked = (brickOffset & 32) != 0;								
								flip = ! flipX ? marked : ! marked;							
								gx.drawFrame(g, brickId & 0xF, (brickId & 0xF0) >> 4, finalPosX, finalPosY, flip, false);
							}
								
							offsetX += cW;
							}
						}
						finalPosY += cH;
					} else {
						finalPosY += cH;
						dataPos += block;
					}
				}
			}
		} else {
			// Cell-list frames: two skipped bytes and a cell count, then five bytes per cell:
			// sheet index (low six bits), frame number, x offset, y offset and flip flags.
			SpriteSheet[] cellTiles = null;
			if (xii != null) {
			cellTiles = xii.getCells();
			}
			
			dataPos++;
			dataPos++;
			
			byte numCells = this.frameData[dataPos++];

			for (int n = 0; n < numCells; ++n) {
				int tileindex = this.frameData[dataPos++] & 0x3F;
				SpriteSheet tile = null;
				
				// Sheets from the renderer take precedence over the set's own sheets at the same
				// index.
				if (cellTiles != null && tileindex < cellTiles.length) {
					tile = cellTiles[tileindex];
				}
				
				if ((tile == null) && (tileindex < this.frames.length)) {
					tile = this.frames[tileindex];
				}
				
				// Skips move dataPos past the rest of the cell's five bytes: four after the sheet
				// byte, three after the number.
				if ((tile == null) || !tile.isLoaded()) {
					dataPos += 4;
					continue;
				}
				
				short number = (short) (this.frameData[dataPos++] & 0xFF);
				if (number < 0 || number >= tile.columns) {
					dataPos += 3;
					continue;
				}
				
				byte xoff = this.frameData[dataPos++];
				byte yoff = this.frameData[dataPos++];
				
				byte bvaFlag = this.frameData[dataPos++];
				
				// Mirroring negates the offset and inverts the cell's own flip. For example, xoff
				// 5 with flipX draws at scrX - 5, and a cell with flag bit 2 is drawn unflipped.
				int xOff = (flipX ? -xoff : xoff);
				int yOff = (flipY ? -yoff : yoff);
				
				boolean flipH = (bvaFlag & 2) != 0;
				boolean flipV = (bvaFlag & 1) != 0;
				
				flipH = ! flipX ? flipH : ! flipH;
				flipV = ! flipY ? flipV : ! flipV;
				
				// When a renderer is given, it draws the cell itself and also receives the bare
				// offsets.
				if (xii != null) {
					xii.drawCell(g, tile, tileindex, number, scrX + xOff, 
							scrY + yOff, xOff, yOff, ImageUtil.flagsOf(flipH, flipV));
				} else {
					tile.drawFrameRect(g, number, scrX + xOff, scrY + yOff, flipH, flipV, wX);
				}
			}
			
		}
	}

	/**
	 * Uses the same cell-list format as paintFrame but draws only cells whose flag-byte high
	 * nibble equals A. For example, flags 0x31 belong to group 3 and carry a vertical flip. Each
	 * cell's flag byte is read four bytes ahead, and a non-matching cell is skipped by its five
	 * bytes.
	 */
	public final void paintFrameOfType(Graphics g, int frameIndex, int x, int y, boolean flipH, boolean flipV, TileRenderer xii, int A, byte wX) {
		
		frameIndex &= 0x00FF;
		SpriteSheet gx;
		
		SpriteSheet[] cellTiles = null;
		if (xii != null) {
			cellTiles = xii.getCells();
		}
		
		int i = this.frameOffsets[frameIndex];
		// Skips the two bytes before the cell count.
		i += 2;
		byte countFrames = this.frameData[i++];
		
		for (int j = 0; j < countFrames; ++j) {
			byte flags = this.frameData[i + 4];
			byte frame = (byte) ((flags >> 4) & 0xF);
			
			if (frame != A) {
				i += 5;
				continue;
			}
			int frameOffset, frameOffsetX, frameOffsetY;
			
			frameOffset = this.frameData[i++] & 0x3F;
			gx = null;
			
			if (cellTiles != null && frameOffset < cellTiles.length) {
				gx = cellTiles[frameOffset];
			}
			
			if ((gx == null) && (frameOffset < this.frames.length)) {
				gx = this.frames[frameOffset];
			}
			
			if ((gx == null) || !gx.isLoaded()) {
				i += 4;
				continue;
			}
			
			short num = (short) (this.frameData[i++] & 0x00FF);
			
			if (num < 0 || num >= gx.columns) {
				i += 3;
				continue;
			}
			
			frameOffsetX = this.frameData[i++];
			frameOffsetY = this.frameData[i++];
			
			byte frameFlags = this.frameData[i++];
			frameOffsetX = flipH ? -frameOffsetX : frameOffsetX;
			frameOffsetY = flipV ? -frameOffsetY : frameOffsetY;
			
			boolean xf = (frameFlags & 2) != 0;
			boolean yf = (frameFlags & 1) != 0;
			xf = flipH ? !xf : xf;
			yf = flipV ? !yf : yf;
			
			if (xii != null) {
					xii.drawCell(g, gx, frameOffset, num, x + frameOffsetX, 
							y + frameOffsetY, frameOffsetX, frameOffsetY,
							ImageUtil.flagsOf(xf, yf));
				} else {
					gx.drawFrameRect(g, num, x + frameOffsetX, y + frameOffsetY, xf, yf, (byte) 0);
			}
		}
	}
	
	/**
	 * Plays one step of an animation: frameIndex selects the animation record and animIndex the
	 * step. The step is clamped to at least 0 and wrapped by the step count, e.g. 6 steps with
	 * animIndex 14 give step 2, read 8 bytes past the first step.
	 */
	public final void paintIndexed(Graphics g, int frameIndex, int animIndex, int x, int y, boolean flipX, boolean flipY, TileRenderer xii, byte wX) {
		
		frameIndex = this.animOffsets[frameIndex];
		
		int count = frameIndex + 2;
		byte length = this.animData[count++];
		
		if (animIndex < 0) {
			animIndex = 0;
		}
		
		if (animIndex >= length) {
			animIndex = animIndex % length;
		}
		// 4 bytes por passo: quadro, flags, deslocamento x, deslocamento y
		count = count + (animIndex << 2);
		
		// Bits 2 and 1 are horizontal and vertical flips, which flipX and flipY invert; bit 4
		// applies the step's x and y offsets.
		byte axis = this.animData[count+1];
		
		boolean xf = (axis & 2) > 0;
		boolean yf = (axis & 1) > 0;
		
		xf = (flipX) ? !xf : xf;
		yf = (flipY) ? !yf : yf;
		
		int finalPosX = x;
		int finalPosY = y;
		
		if ((axis & 4) > 0) {
			finalPosX = x + this.animData[count+2];
			finalPosY = y + this.animData[count+3];
		}
		
		// The frame byte is read unsigned, and the combined flips become paintFrame's mirroring.
		this.paintFrame(g, this.animData[count] & 0xFF, finalPosX, finalPosY, xf, yf, xii, (byte) wX);
	}
	
	/**
	 * The index is doorFlags * ROW_STRIDE + layerFlags * 4 + xAxis, e.g. 1, 2, 3 gives ROW_STRIDE
	 * + 11. A -1 entry falls back to the same position in slot 0, then to entry xAxis. The result
	 * is -1 when nothing is found, no table was read, or layerFlags is -1.
	 */
	public final byte getLayerValue(int doorFlags, int layerFlags, int xAxis) {
		
		if ((this.indexTable == null) || (layerFlags == -1)) {
	         return -1;
	      }
		
	    int indexFlags = (doorFlags * ROW_STRIDE) + (layerFlags << 2) + xAxis;
	  	
	    // sem valor próprio, recorre às entradas padrão
	    byte b = this.indexTable[indexFlags];	
	  	if (b == -1) {
	  		  b = this.indexTable[(layerFlags << 2) + xAxis];
		         if (b == -1) {
		              b = this.indexTable[xAxis];
		         }
	         }
	      return b;
	   }
	
	/**
	 * Looks up the animation in slot 0 for the given layer and xAxis and plays step animIndex of
	 * it unmirrored; nothing is drawn when the lookup gives -1.
	 */
	public final void paintAt(Graphics g, int doorFlags, int layerFlags, int xAxis, int animIndex, int x, int y, boolean flipX, boolean flipY, TileRenderer xii, byte wX) {
	     byte b = this.getLayerValue(0, layerFlags, xAxis);
	     if (b == -1) {
	    	 return;
	     }
	     this.paintIndexed(g, b, animIndex, x, y, false, false, xii, wX);
	   }
	   
}
