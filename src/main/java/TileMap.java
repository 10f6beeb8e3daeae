/*
 * Holds the currently loaded tile map and draws it to a 400x225 screen. loadMap reads one map's
 * three byte layers, plus the tile-frame tables of its map and build sections, from map.bin. It
 * also loads or releases tile sets so that only the sets the map flags stay loaded. Rendering
 * either draws the visible cells straight to the screen or, when enabled, keeps an off-screen
 * wrap-around buffer. In the buffer only newly exposed rows and columns are redrawn, and the
 * buffer is then copied to the screen in up to four pieces. Most state is static and read through
 * current, so init must run first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Tile sets indexed by set id. loadMap fills an entry when its set becomes needed and releases
	 * it when the set is no longer needed.
	 */
	public static Tile[] tiles;	
	
	
	public static TileMap current;	
	
	public short  width;		
	
	public short  height;		
	
	public byte   tileWidth;	
	
	public byte   tileHeight;	
	
	public short  pixelWidth;	
	
	public short  pixelHeight;	

	/**
	 * Each layer holds width*height bytes in row-major order at y*width + x. In mapLayer, -1 marks
	 * an empty cell and other values are read unsigned as indexes into tileFrames. dataLayer holds
	 * the codes read by getCollision.
	 */
	public byte[] mapLayer;		
	
	public byte[] buildLayer;	
	
	public byte[] dataLayer;	
		
	/**
	 * Chooses which section of the map file supplies this map's map-layer tables; buildIndex does
	 * the same for the build tables.
	 */
	private byte layerIndex;	
	
	/**
	 * Byte pairs of (tile set id, frame index within that set).
	 */
	private byte[] tileRefs;	
	
	/**
	 * Byte pairs of (index of a tileRefs pair, transform), indexed by a cell's tile id.
	 */
	private byte[] tileFrames; 

	private byte pointCount;		
	
	/**
	 * Tile set ids this map needs; loadMap sets each of them in its active mask.
	 */
	private short[] flaggedIds;	
	
	private short[][] idLists; 
	
	private byte buildIndex;	
	
	private byte[] buildTileRefs;
	
	private byte[] buildTileFrames;

	private static byte buildFlaggedCount;	
	
	private static short[] buildFlaggedIds;
	
	private static short[][] buildIdLists;
	
	private static int startCol;
	
	private static int startRow;
	
	private static int offsetX;	
	
	private static int offsetY;
	
	private static int endCol;
	
	private static int endRow;
		
	/**
	 * Columns and rows to cover the screen, including a partial tile at each edge.
	 */
	private static byte extraCols;
	
	private static byte extraRows;
	
	/**
	 * Bitset of loaded tile sets: set i is bit i%64 of word i/64, so set 70 is bit 6 of word 1.
	 */
	private static long[] loadedSets;	
	
	private static short bufferWidth;
	
	private static short bufferHeight;
	
	private static Image buffer;
	
	private static Graphics bufferGraphics;
	
	/**
	 * Inclusive cell window last drawn into the buffer, which updateVisible uses to draw only new
	 * strips.
	 */
	private static int lastX0;
	
	private static int lastX1;
	
	private static int lastY0;
	
	private static int lastY1;

	private static boolean enabled = true;
	
	private static boolean redrawAll;

	
	public static final void init() {
		current = new TileMap();	
	}	

	
	/**
	 * Draws cells directly to the screen, with startRow/startCol placed at offsetX/offsetY. Rows
	 * and columns outside the map are skipped, so the window may start at a negative cell.
	 */
	private static void drawRegion(Graphics g, int startRow, int endRow, int startCol, int endCol) {
		int y = startRow;
		
		while (y < endRow)
		{
			if (y < 0) { y++; continue; }
			if (y >= current.height) break;
			
			int yIdx = y * current.width;
			
			int x = startCol;
			while (x < endCol)
			{
				if (x < 0) { x++; continue; }
				if (x >= current.width) break;
				
				int tileId = current.mapLayer[yIdx + x];				
				// Turns a byte of 128..254 from negative into its unsigned value (-128 becomes
				// 128), while -1 stays as the empty marker skipped below.
				if (tileId != 0xffffffff) tileId &= 0xff;
				int drawX = offsetX + tileToPixelX(x - startCol);
				int drawY = offsetY + tileToPixelY(y - startRow);			
				
				if (tileId > -1) {
					byte refIdx = current.tileFrames[tileId << 1];
					byte transform = current.tileFrames[(tileId << 1) + 1];								
					
					int idxIdx = refIdx << 1;					
					tiles[current.tileRefs[idxIdx++]].draw(g,
													 current.tileRefs[idxIdx],							 
													 drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
				}
				x++;
			}
			
			y++;
		}
	}
	
	
	public final void loadMap(byte mapIndex) {		
		clear();	
		DataInputStream dis = null;
		try {
			if (loadedSets == null) loadedSets = new long[Game.tileSetCount / 64 + 1];
			long[] activeMask = new long[loadedSets.length];
			long[] lostMask  = new long[loadedSets.length];
			long[] newMask   = new long[loadedSets.length];
			
			// Each offset table has a count byte and count+1 ints. Skipping offsets[i] right after
			// the table reaches item i. After reading item i, skipping last minus offsets[i+1]
			// reaches the end of that section.
			dis = Util.openStream("map.bin");
			int[] offsets = new int[dis.readByte() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();   
			}		
			int[] subOffsets = new int[dis.readByte() + 1];
			for (int i = 0; i < subOffsets.length; i++) {
				subOffsets[i] = dis.readInt();
			}			
			dis.skip(subOffsets[mapIndex]);
			width  = dis.readShort();
			height = dis.readShort();
			tileWidth  = dis.readByte();
			tileHeight = dis.readByte();
			pixelWidth  = (short) (width * tileWidth);
			pixelHeight = (short) (height * tileHeight);
			layerIndex = dis.readByte();
			buildIndex = dis.readByte();			
			// All three layers share the same width*height size.
			mapLayer = new byte[width * height];
			dis.read(mapLayer);
			buildLayer = new byte[width * height];
			dis.read(buildLayer);
			dataLayer = new byte[width * height];
			dis.read(dataLayer);					
			dis.skip(subOffsets[subOffsets.length-1] - subOffsets[mapIndex+1]);
			
			int[] dataOffsets = new int[(dis.readByte() & 0xff) + 1];
			for (int i = 0; i < dataOffsets.length; i++) {
				dataOffsets[i] = dis.readInt();			
			}
			dis.skip(dataOffsets[layerIndex]);			
				
			pointCount = dis.readByte();
			flaggedIds = new short[pointCount];
			idLists  = new short[pointCount][];
			for (int i = 0; i < pointCount; i++) {
				flaggedIds[i] = dis.readShort();
				// Marks the set id as needed; id 70 sets bit 6 of word 1.
				activeMask[flaggedIds[i] / 64] |= 1L << (flaggedIds[i] % 64);
			}
			for (int i = 0; i < pointCount; i++) {
				short len = dis.readShort();
				idLists[i] = new short[len];
				for (int j = 0; j < len; j++) {
					idLists[i][j] = dis.readShort();
				}
			}			
			// The count byte is read unsigned and counts pairs, so the array holds twice that many
			// bytes.
			tileRefs = new byte[(dis.readByte() & 0xff) << 1];	
			dis.read(tileRefs);
			tileFrames = new byte[(dis.readByte() & 0xff) << 1];	
			dis.read(tileFrames);					
			dis.skip(dataOffsets[dataOffsets.length-1] - dataOffsets[layerIndex+1]);
				
			int[] tileOffsets = new int[(dis.readByte() & 0xff) + 1];			
			for (int i = 0; i < tileOffsets.length; i++) {
				tileOffsets[i] = dis.readInt();				
			}
			dis.skip(tileOffsets[buildIndex]);		
			
			buildFlaggedCount = dis.readByte();
			buildFlaggedIds = new short[buildFlaggedCount];
			buildIdLists = new short[buildFlaggedCount][];
			for (int i = 0; i < buildFlaggedCount; i++) {
				buildFlaggedIds[i] = dis.readShort();	
				activeMask[buildFlaggedIds[i] / 64] |= 1L << (buildFlaggedIds[i] % 64);
			}
			for (int i = 0; i < buildFlaggedCount; i++) {
				short len = dis.readShort();
				buildIdLists[i] = new short[len];
				for (int j = 0; j < len; j++) {
					buildIdLists[i][j] = dis.readShort();	
				}
			}
			buildTileRefs = new byte[(dis.readByte() & 0xff) << 1];
			dis.read(buildTileRefs);
			buildTileFrames = new byte[(dis.readByte() & 0xff) << 1];
			dis.read(buildTileFrames);					
			
			dis.skip(tileOffsets[tileOffsets.length-1] - tileOffsets[buildIndex+1]);
			
			// Tile sets are stored one after another. Each set is either loaded or skipped in id
			// order, which keeps the stream in step.
			int[] tileTableOffsets = new int[Game.tileSetCount + 1];
			for (int i = 0; i < tileTableOffsets.length; i++) {
				tileTableOffsets[i] = dis.readInt();
			}							
			// tile sets no longer needed are released, newly needed ones are loaded
			for (int i = 0; i < loadedSets.length; i++) {
				// lost means loaded but no longer needed; new means needed but not loaded.
				// Example: loaded 0110 and active 0011 give lost 0100 and new 0001, and loaded
				// becomes 0011.
				lostMask[i] = (loadedSets[i] ^ activeMask[i]) & loadedSets[i];
				newMask[i] = (loadedSets[i] ^ activeMask[i]) & activeMask[i];			
				
				loadedSets[i] |= newMask[i];
				loadedSets[i] &= ~lostMask[i];
			}		
					
			for (int i = 0; i < Game.tileSetCount; i++) {
				if ((lostMask[i / 64] & (1L << (i % 64))) != 0) {
					tiles[i].release();
				}
			}
			
			for (int i = 0; i < Game.tileSetCount; i++) {
				if ((newMask[i / 64] & (1L << (i % 64))) != 0) {
					tiles[i] = Tile.load(dis); 
				} else {
					dis.skip(tileTableOffsets[i+1] - tileTableOffsets[i]);
				}
			}		
			dis.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		computeTileExtents();
	}		
	
	private static void computeTileExtents() {		
		// Counts the columns across 400 pixels, rounded up, plus one for the partial tile when the
		// view is not aligned. Tiles of 16 give 25 + 1 = 26 columns, and 225/16 rounds up to 15
		// rows, plus one gives 16.
		extraCols = (byte) (400 / current.tileWidth);
		extraRows = (byte) (225 / current.tileHeight);		
		if (400 % current.tileWidth  != 0) extraCols++;
		if (225 % current.tileHeight != 0) extraRows++;
		extraCols++; extraRows++;		
		if (enabled) {
			redrawAll = true;		
			updateBuffer();
		}
	}
	
	
	/**
	 * Pixel coordinates are divided down to a cell and flattened row-major; any layer other than
	 * 0, 1 or 2 returns -1.
	 */
	public static final byte getLayerData(byte layer, int x, int y) {
		final int idx = (y / current.tileWidth) * current.width + x / current.tileHeight;
		
		switch (layer) {
			case 0:
				return current.mapLayer[idx];
			case 1:
				return current.buildLayer[idx];
			case 2:
				return current.dataLayer[idx];
		}
				
		return -1;
	}
	
	
	/**
	 * For layers 0 and 1, the value must be below the number of frame pairs. With 10 pairs, 0..9
	 * pass and 10 is rejected with -1. Negative values, such as the empty marker -1, always pass.
	 * Returns the flattened index, even when writeLayerCell drops it as out of range.
	 */
	public static final short setLayerDataAtPixel(byte layer, int x, int y, byte value ) {
		int maxIndex = 0;
		if (layer == 0) {
			maxIndex = current.tileFrames.length >> 1;
		} else if (layer == 1) {
			maxIndex = current.buildTileFrames.length >> 1; 
		}
		if ((layer != 0 && layer != 1) || value <= maxIndex - 1) {
			final int idx = (y / current.tileWidth)  * current.width + x / current.tileHeight;
			writeLayerCell(layer, value, idx);
			return (short)idx;
		}	
		String layerName = (layer == 0) ?"MAP":(layer == 1)?"BUILD":"DATA";
		System.out.println("ERROR! setLayerData():value is invalid, exceed the max index, oprate \""+layerName+"\", value="+value);		
		return -1;
	}
	
	
	private static void writeLayerCell(byte layer, byte value, final int idx) {		
		// The bound comes from mapLayer because all three layers are the same size; an
		// out-of-range index is ignored.
		if(idx < 0 || idx >= current.mapLayer.length){
			return ;
		}
		switch (layer) {
			case 0:
				current.mapLayer[idx] = value;
				break;
			case 1:
				current.buildLayer[idx] = value;
				break;
			case 2:
				current.dataLayer[idx] = value;
				break;
		}
	}
	
	
	public static final short setLayerDataAt(byte layer, int x, int y, byte value ) {
		int maxIndex = 0;
		if (layer == 0) {
			maxIndex = current.tileFrames.length >> 1;
		}else if (layer == 1) {
			maxIndex = current.buildTileFrames.length >> 1; 
		}
		if ((layer == 0 || layer == 1) && value > maxIndex - 1) {	
			String layerName = (layer == 0) ?"MAP":(layer == 1)?"BUILD":"DATA";
			System.out.println("ERROR! setLayerData():value is invalid, exceed the max index, oprate \""+layerName+"\", value="+value);
			return -1;
		}
		// Unlike setLayerDataAtPixel, x and y here are cell coordinates, not pixels.
		final int idx = y * current.width + x;
		writeLayerCell(layer, value, idx);
		return (short)idx;
	}
	
	
	/**
	 * Outside the map counts as code 3, the same as data value 1. Data 2 gives 1, 7 gives 4, and
	 * any other value gives 0.
	 */
	public static final byte getCollision(short x, short y) {	
		final int idx = (y / current.tileWidth) * current.width + x / current.tileHeight;
		if (idx < 0 || idx >= current.mapLayer.length) {
			return 3;
		}
		
		byte val = current.dataLayer[idx];
		if (val > 0) {
			switch (val) {
			case 1:	return 3;
			case 2: return 1;
			case 7: return 4;
			}
		}
		
		return 0;
	}		

	
	public final void refreshTiles() {
		clear();
		for (int i = 0; i < Game.tileSetCount; i++) {
			if (tiles[i] != null) {
				tiles[i].release();
			}
		}
		// Every set is released, so the next map loads each set it uses again.
		loadedSets = null;
	}	
	
	
	/**
	 * Drops the layer and table arrays, paints the buffer black, then requests garbage collection.
	 * loadMap calls this first, so the old arrays can be freed before new ones are allocated.
	 */
	public final void clear() {
		mapLayer = null;
		buildLayer = null;
		dataLayer = null;
		
		tileRefs = null;
		tileFrames = null;
		
		flaggedIds = null;
		idLists = null;
		
		buildTileRefs = null;
		buildTileFrames = null;
		
		buildFlaggedIds = null;
		buildIdLists = null;
		
		clearBuffer();
		System.gc();
	}	
	
	
	/**
	 * The start cell and the negative sub-tile offset are kept in static fields for drawRegion.
	 */
	public static final void render(Graphics g, int x, int y) {	
		startRow = y / current.tileHeight;
		startCol = x / current.tileWidth;		
		endRow   = startRow + extraRows;
		endCol   = startCol + extraCols;
		offsetY  = -(y % current.tileHeight);
		offsetX  = -(x % current.tileWidth);
				
		if (!enabled) { 
			drawRegion(g, startRow, endRow, startCol, endCol);
			return;
		}
		
		updateVisible(x, y, redrawAll);
		// Cleared after one full redraw, so later frames draw only the new strips.
		redrawAll = false;
		
		// the buffer wraps around, so the screen is copied in up to four parts
		int col1 = x % bufferWidth;
		int row1 = y % bufferHeight;
		int col2 = (x + 400) % bufferWidth;
		int row2 = (y + 225) % bufferHeight;
		
		// Example with a 416-wide buffer and x = 100: col1 = 100 and col2 = 500 % 416 = 84. The
		// screen's left 316 pixels come from buffer x 100 and its last 84 from buffer x 0.
		if (col2 > col1) {
			if (row2 > row1) {
				drawBuffer(g, col1, row1, 400, 225, 0, 0);
			}
			else {
				drawBuffer(g, col1, row1, 400, 225 - row2, 0, 0);
				drawBuffer(g, col1, 0, 400, row2, 0, 225 - row2);
			}
		}
		else {
			if (row2 > row1) {
				drawBuffer(g, col1, row1, 400 - col2, 225, 0, 0);
				drawBuffer(g, 0, row1, col2, 225, 400 - col2, 0);
			}
			else {
				drawBuffer(g, col1, row1, 400 - col2, 225 - row2, 0, 0);
				drawBuffer(g, col1, 0, 400 - col2, row2, 0, 225 - row2);				
				drawBuffer(g, 0, row1, col2, 225 - row2, 400 - col2, 0);
				drawBuffer(g, 0, 0, col2, row2, 400 - col2, 225 - row2);				
			}
		}
	}		
	
	
	/**
	 * When the tile size divides the screen, the buffer is one tile wider and two tiles taller
	 * than the screen; otherwise the screen size is rounded up by two tiles. 16-pixel tiles give
	 * 416x256, and 24-pixel tiles give 432 wide. A map smaller than the screen uses the map size.
	 * The image is recreated only when its size changes.
	 */
	public static final void updateBuffer() {
		short w;
		short h;
		
		if (400 > current.pixelWidth) w = current.pixelWidth;
		else {
			if (400 % current.tileWidth == 0) w = (short) (400 + current.tileWidth);
			else w = (short) ((400 / current.tileWidth + 2) * current.tileWidth);
		}
		
		if (225 > current.pixelHeight) h = current.pixelHeight;
		else if (225 % current.tileHeight == 0) h = (short) (225 + 2*current.tileHeight);
		else h = (short) ((225 / current.tileHeight + 2) * current.tileHeight);
		
		if (w != bufferWidth || h != bufferHeight)
		{
			bufferWidth = w;
			bufferHeight = h;
			
			buffer = null;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics  = buffer.getGraphics();
		}
	}
		
	
	public static final void clearBuffer() {
		// There is nothing to clear before the first buffer exists.
		if (bufferGraphics == null) return; 
		
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}
	
	
	public static final void releaseBuffer() {
		bufferGraphics = null;
		buffer = null;
	}	
	
	
	public static final void updateVisible(int x, int y, boolean full) {
		if (!enabled) return;
				
		// With 16-pixel tiles, the window spans startX..startX+25 and startY..startY+15, both
		// inclusive.
		final int startX = pixelToTileX(x);
		final int endX   = startX + pixelToTileX(400 + current.tileWidth  - 1);
		final int startY = pixelToTileY(y);
		final int endY   = startY + pixelToTileY(225) + 1;
				
		if (full) {
			drawCells(startX, startY, endX, endY);
			lastX0 = startX;
			lastY0 = startY;
			lastX1 = endX;
			lastY1 = endY;
			return;
		}
		
		// Draws only the columns that came into view, over the full new row range. Scrolling right
		// from columns 0..25 to 1..26 draws column 26 alone; scrolling left from 5 to 4 draws
		// column 4.
		if (lastX0 != startX || lastX1 != endX) {
			final int from = (lastX0 < startX) ? lastX1 + 1 : startX; 
			final int to   = (lastX0 < startX) ? endX : lastX0 - 1;		
			drawCells(from, startY, to, endY);			
			lastX0 = startX;
			lastX1 = endX;
		}
		
		// Does the same for rows, over the full new column range, so a diagonal move draws both
		// strips.
		if (lastY0 != startY || lastY1 != endY) {
			final int from = (lastY0 < startY) ? lastY1 + 1 : startY; 
			final int to   = (lastY0 < startY) ? endY : lastY0 - 1;
			drawCells(startX, from, endX, to);			
			
			lastY0 = startY;
			lastY1 = endY;
		}
	}
	
	
	/**
	 * Draws an inclusive cell range, clamped to the map. Each cell lands at its pixel position
	 * modulo the buffer size, so it reuses the spot of the cell one buffer-width away.
	 */
	private static void drawCells(int startX, int startY, int endX, int endY) {
		if (startX < 0) startX = 0;
		if (startY < 0) startY = 0;
		if (endX  >= current.width)  endX = current.width  - 1;
		if (endY  >= current.height) endY = current.height - 1;
		
		int drawY = tileToPixelY(startY) % bufferHeight;
		int y = startY;
		while (y <= endY)
		{
			int drawX = tileToPixelX(startX) % bufferWidth;
			int x = startX;
			while (x <= endX)
			{
				int tileId = current.mapLayer[y * current.width + x];				
				if (tileId != 0xffffffff) tileId &= 0xff;
				// The wrapped cell still holds what was shown there before: an empty cell or a
				// transparent tile must not show it through.
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(drawX, drawY, current.tileWidth, current.tileHeight);
				
				if (tileId > -1) {
					// Masked so that a refIdx above 127 is read unsigned.
					int refIdx = current.tileFrames[tileId << 1] & 0xff;
					byte transform = current.tileFrames[(tileId << 1) + 1];	
					
					int idxIdx = refIdx << 1;
					byte tileSet = current.tileRefs[idxIdx++];
					int frameIdx = current.tileRefs[idxIdx] & 0xff;
					tiles[tileSet].draw(bufferGraphics, frameIdx,
							drawX,	drawY, Graphics.TOP | Graphics.LEFT, transform);
				}
								
				drawX += current.tileWidth;
				if (drawX >= bufferWidth) drawX -= bufferWidth;
								
				x++;
			}	
			
			drawY += current.tileHeight;
			if (drawY >= bufferHeight) drawY -= bufferHeight;
			y++;
		}
	}	
	
	
	/**
	 * Copies the w x h buffer rectangle at (bx,by) to screen (sx,sy) by clipping to the
	 * destination and drawing the whole image offset. The clip is then reset to the full screen.
	 */
	private static void drawBuffer(Graphics g, int bx, int by, int w, int h, int sx, int sy) {
		g.setClip(sx, sy, w, h);
		g.drawImage(buffer, sx-bx, sy-by, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 400, 225);
	}
	
		
	public static final int getPixelWidth()  { return current.pixelWidth; }
	
	public static final int getPixelHeight() { return current.pixelHeight; }
	
	public static final int getTileWidth()   { return current.tileWidth; }
	
	public static final int getTileHeight()  { return current.tileHeight; }
	
	/**
	 * The next render redraws the whole visible window into the buffer.
	 */
	public static final void markDirty() { redrawAll = true; }
	
	
	/**
	 * Cells are converted at a fixed 16 pixels by shifting by 4.
	 */
	private static int tileToPixelX(int x) { return x << 4; }
	
	private static int tileToPixelY(int y) { return y << 4; }
	
	private static int pixelToTileX(int x) { return x >> 4; }
	
	private static int pixelToTileY(int y) { return y >> 4; }
		
}
