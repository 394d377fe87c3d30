package unnamed;

public final class BgLayer {
	public int tileBase;
	public int mapBase;
	public boolean enabled = false;

	/**
	 * Indexed by the 2-bit screen-size value. Sizes are in tiles, as {width, height}.
	 */
	private final int[][] screenSizes = {{32, 32}, {64, 32}, {32, 64}, {64, 64}};
	private final int[][] screenShifts = {{5, 5}, {6, 5}, {5, 6}, {6, 6}};
	private final int[] tileSizes = {8, 16};
	private final int[] tileShifts = {3, 4};

	public int tileSize = 8;
	public int tileShift = 3;
	public int colorDepth = 2;
	public int mapWidth = 32, mapHeight = 32;
	public int verticalScroll = 0;
	public int horizontalScroll = 0;
	public int pixelX = 0, pixelY = 0;
	public int widthPixels = 256, heightPixels = 256;

	/** Pixel offset inside the first visible tile */
	public int subTileX = 0;
	/** Column inside nametable */
	public int tileColumn = 0;
	public int tileEnd = 32;
	public int startPixelMask = 128;
	public int leftPixelMask = 128;
	public int layerIndex;

	public BgLayer(int layerIndex) {
		super();
		this.layerIndex = layerIndex;
	}

	/**
	 * Both setters recompute the pixel dimensions, so they may be called in either order.
	 * setHorizontalScroll must run afterwards to refresh the derived scroll fields.
	 */
	public final void setTileSize(int index) {
		tileSize = tileSizes[index];
		tileShift = tileShifts[index];
		widthPixels = mapWidth * tileSize;
		heightPixels = mapHeight * tileSize;
		// Bit mask of a tile's leftmost pixel: 128 for 8-pixel tiles, 32768 for 16-pixel tiles.
		leftPixelMask = (1 << (tileSize - 1));
	}

	public final void setScreenSize(int index) {
		mapWidth = screenSizes[index][0];
		mapHeight = screenSizes[index][1];
		widthPixels = mapWidth * tileSize;
		heightPixels = mapHeight * tileSize;
	}

	/**
	 * widthPixels is always a power of two, so the mask wraps the scroll. For example, 8-pixel
	 * tiles with scroll 300 give pixelX 44, tileColumn 5, subTileX 4, tileEnd 38 and
	 * startPixelMask 8.
	 */
	public final void setHorizontalScroll(int value) {
		horizontalScroll = value;
		pixelX = horizontalScroll & (widthPixels - 1);
		tileColumn = pixelX >> tileShift;
		
		subTileX = (pixelX & (tileSize - 1));
		tileEnd = tileColumn + (256 >> tileShift) + ((subTileX != 0) ? 1 : 0);
		startPixelMask = (1 << (tileSize - 1 - subTileX));
	}

	public final void reset() {
		tileSize = 8;
		tileShift = 3;
		enabled = false;
		colorDepth = 2;
		mapWidth = 32; mapHeight = 32;
		verticalScroll = 0;
		horizontalScroll = 0;
		pixelX = 0; pixelY = 0;
		widthPixels = 256; heightPixels = 256;
		subTileX = 0;
		tileColumn = 0;
		tileEnd = 32;
		startPixelMask = 128;
		leftPixelMask = 128;
		tileBase = 0;
		mapBase = 0;
	}
}
