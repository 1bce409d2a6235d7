import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a tile-based map comprised of multiple layers.
 */
public final class TileMap
{
	/**
	 * Row-major tile ids per layer. A value of -1 marks an empty cell that is never drawn.
	 */
	private byte[][] tiles;
	private byte[][] overlays;
	/**
	 * Seven bytes per layer. [0] and [1] are the width and height in tiles. [2] and [3] scale
	 * scrolling against the main layer's own [2] and [3]. [4] and [5] are a start offset in tiles.
	 * [6] holds flags: bit 0 marks the overlay layer and bit 1 marks the main layer.
	 */
	private int[][] tileInfo;
	/**
	 * Two ints per layer, x then y, as pixel offsets. These are zero or negative when scrolled
	 * right or down.
	 */
	private int[] layerOffsets;
	private int scrollX = 0;
	private int scrollY = 0;
	private int mapPixelWidth = 0;
	private int mapPixelHeight = 0;
	int mapWidth = 0;
	int mapHeight = 0;
	private int mainLayer = -1;
	int overlayLayer = -1;
	int layerCount;

	private SpriteSheet renderer;
	private int offsetX;
	private int offsetY;
	int lastTileX;
	int lastTileY;
	int focusLayer = -1;

	private Graphics graphics;
	private Image image;
	static int clampX;
	static int clampY;

	private static int[] neighborOffsets = {
		-1, -1, 0, -1, 1, -1,
		-1, 0, 0, 0, 1, 0,
		-1, 1, 0, 1, 1, 1 };


	/**
	 * Parses the map layers from raw resource data.
	 */
	private TileMap(byte[] data)
	{
		int pos = 0;

		// Read in the number of layers
		layerCount = data[pos++];

		// Create the data storage arrays
		this.tiles = new byte[this.layerCount][];
		this.tileInfo = new int[this.layerCount][];
		for (int i = 0; i < this.layerCount; i++)
		{
			this.tileInfo[i] = new int[7];
		}
		this.overlays = new byte[this.layerCount][];
		// Each layer gets an x slot and a y slot, at index i*2 and i*2+1.
		this.layerOffsets = new int[this.layerCount << 1];

		// Build all the layers
		for (int i = 0; i < this.layerCount; i++)
		{
			// Read in the table of data for this layer
			for (int j = 0; j < 7; j++)
			{
				this.tileInfo[i][j] = data[pos++] & 0xff;
			}

			// Skip the variable-length section that follows the table
			int size;
			// A zero length byte means no section follows.
			if ((size = data[pos++] & 0xff) > 0)
			{
				pos += size;
			}
			// Read in the tiles for this layer
			size = this.tileInfo[i][0] * this.tileInfo[i][1];
			this.tiles[i] = new byte[size];
			System.arraycopy(data, pos, this.tiles[i], 0, size);
			pos += size;
			// Read in the overlays for this layer if necessary
			if ((this.tileInfo[i][6] & 1) == 0)
			{
				this.overlays[i] = new byte[size];
				System.arraycopy(data, pos, this.overlays[i], 0, size);
				pos += size;
			}
			// If the new layer is the main layer, mark which layer it is
			if ((this.tileInfo[i][6] & 2) != 0)
			{
				this.mainLayer = i;
			}
			// If the layer is the overlay layer, mark which layer it is
			if ((this.tileInfo[i][6] & 1) != 0)
			{
				this.overlayLayer = i;
			}
		}

		// Lastly, set the state variable accordingly
		this.mapWidth = this.tileInfo[this.mainLayer][0];
		this.mapHeight = this.tileInfo[this.mainLayer][1];
		this.mapPixelWidth = this.mapWidth * 24;
		this.mapPixelHeight = this.mapHeight * 24;
		if (overlayLayer >= 0)
		{
			// From here on, loops bounded by layerCount stop one layer early.
			layerCount--;
		}
		// focusLayer is still -1 here, so only layerOffsets is computed.
		this.setScroll(0, 0);
	}


	/**
	 * Returns a TileMap object
	 */
	static TileMap load(int index)
	{
		return new TileMap(Engine.loadResource(index));
	}


	/**
	 * Sets the sprite sheet used to draw the tiles.
	 */
	final void setRenderer(SpriteSheet renderer)
	{
		this.renderer = renderer;
	}


	/**
	 * Sets the rendering offset within the map data.
	 */
	final void setScroll(int x, int y)
	{
		this.scrollX = x;
		this.scrollY = y;
		// These are divisors for every non-main layer, so they must not be zero.
		int x2 = this.tileInfo[this.mainLayer][2];
		int y2 = this.tileInfo[this.mainLayer][3];
		for (int i = 0; i < this.layerCount; i++)
		{
			int j = (i << 1);
			if (i == this.mainLayer)
			{
				this.layerOffsets[j] = this.scrollX;
				this.layerOffsets[j + 1] = this.scrollY;
			}
			else
			{
				// Parallax example: scrollX -480, layer [2] of 1 and main [2] of 2 give -240.
				// Adding [4] of 2 gives -192.
				this.layerOffsets[j] = (this.scrollX * this.tileInfo[i][2] / x2) + (this.tileInfo[i][4] * 24);
				this.layerOffsets[j + 1] = (this.scrollY * this.tileInfo[i][3] / y2) + (this.tileInfo[i][5] * 24);
			}
		}

		// Recalculate the position of the scrolling layer
		if (this.focusLayer >= 0)
		{
			int tx, ty;
			int index = this.focusLayer << 1;
			// The offscreen image wraps every 11 by 15 tiles (264 by 360 px). Java's % keeps the
			// sign, so offsetX lies in (-264, 0]. For example, an offset of -300 gives -36.
			this.offsetX = this.layerOffsets[index] % 264;
			this.offsetY = this.layerOffsets[index + 1] % 360;
			// This is the first visible tile column. For example, -(-300)/24 gives 12.
			tx = -this.layerOffsets[index] / 24;
			ty = -this.layerOffsets[index + 1] / 24;
			if (tx != this.lastTileX || ty != this.lastTileY)
			{
				// -1 in both is the sentinel set by setup and fillTiles, and it forces a repaint
				// of the whole buffer.
				if (this.lastTileX == -1 && this.lastTileY == -1)
				{
					// The first three arguments are the column range and its buffer column. The
					// last three are the row range and its buffer row.
					this.paintTileRange(tx, tx + 11, tx % 11,
						ty, ty + 15, ty % 15);
				}
				else
				{
					int start, end, screenStart;
					if (tx != this.lastTileX)
					{
						if (tx > this.lastTileX)
						{
							// Scrolling right paints only the columns that newly enter. For
							// example, going from lastTileX 12 to 13 paints column 23 into buffer
							// column 1.
							start = this.lastTileX + 11;
							end = tx + 11;
							screenStart = start % 11;
						}
						else
						{
							// Scrolling left paints the columns from tx up to the old left edge.
							start = tx;
							end = this.lastTileX;
							screenStart = start % 11;
						}
						this.paintTileRange(start, end, screenStart,
							ty, ty + 15, ty % 15);
					}
					if (ty != this.lastTileY)
					{
						if (ty > this.lastTileY)
						{
							// Rows follow the same rule as columns, with a 15-row window.
							start = this.lastTileY + 15;
							end = ty + 15;
							screenStart = start % 15;
						}
						else
						{
							start = ty;
							end = this.lastTileY;
							screenStart = start % 15;
						}
						this.paintTileRange(tx, tx + 11, tx % 11,
							start, end, screenStart);
					}
				}
				this.lastTileX = tx;
				this.lastTileY = ty;
			}
		}
	}


	/**
	 * Draws the map data to a given graphics object.
	 */
	final void paint(Graphics graphics)
	{
		// Only layer 0 is drawn through the wrapped offscreen image.
		if (0 == this.focusLayer)
		{
			int x = this.offsetX;
			int y = this.offsetY;
			// offsetX and offsetY are never positive, so the three shifted copies fill what the
			// first leaves uncovered on the 240 by 320 screen.
			graphics.drawImage(this.image, x, y, 0);
			graphics.drawImage(this.image, x + 264, y, 0);
			graphics.drawImage(this.image, x, y + 360, 0);
			graphics.drawImage(this.image, x + 264, y + 360, 0);
		}
		else
		{
			this.paintLayer(graphics, 0);
		}
	}


	/**
	 * Draws every layer from index 2 upward on top of the rendered tile map.
	 */
	final void paintUpperLayers(Graphics graphics)
	{
		// Layer 0 is drawn by paint. Layer 1 is drawn by paintTileRange and paintNeighbors.
		for (int i = 2; i < this.layerCount; i++)
		{
			this.paintLayer(graphics, i);
		}
	}


	/**
	 * Draws a given map data layer to a specified graphics object at the
	 * current scroll position.
	 */
	final void paintLayer(Graphics graphics, int index)
	{
		// Adjust the scroll position by the offset of this level
		int offsetX = this.layerOffsets[index << 1];
		int offsetY = this.layerOffsets[(index << 1) + 1];

		// Generate x tile number, y tile number, x pixel, and y pixel for
		// starting point
		int tx = -offsetX / 24;
		int ty = -offsetY / 24;
		// A layer that starts right of or below the screen edge begins at tile 0.
		if (tx < 0)
		{
			tx = 0;
		}
		if (ty < 0)
		{
			ty = 0;
		}
		int cx = tx * 24 + offsetX;
		int cy = ty * 24 + offsetY;
		int i = tx + ty * this.tileInfo[index][0];

		// Calculate the maximum x and y pixel values that we can paint to,
		// which depend on whether the end of the layer lies on the screen
		int maxTileX = 240;
		int maxTileY = 320;
		int mapWidth = this.tileInfo[index][0];
		// If the layer ends before the right screen edge, painting stops at its last pixel instead
		// of 240.
		maxTileX = ((240 - offsetX) / 24 >= mapWidth) ?
	    	(offsetX + mapWidth * 24) : maxTileX;
		maxTileY = ((320 - offsetY) / 24 >= this.tileInfo[index][1]) ?
			(offsetY + this.tileInfo[index][1] * 24) : maxTileY;

		// Create Y direction loop that iterates between the y pixel starting
		// point and the maximum y pixel value
		for (int y = cy; y < maxTileY; y += 24)
		{
			// Create X direction loop that iterates between the x pixel
			// starting point and the maximum x pixel value
			for (int x = cx, tileNum = i; x < maxTileX; x += 24, tileNum++)
			{
				// Get the current tile number
				int num;
				if ((num = this.tiles[index][tileNum]) != -1)
				{
					// Draw the tile to the screen at the current X & Y pixel
					// values
					this.renderer.drawFrame(graphics, num, x, y,
						this.overlays[index][tileNum]);
				}
			}
			// Increment tile pointer by the width of the map data
			i += mapWidth;
		}
	}


	/**
	 * Given the map's width and height, compute the maximum scroll position in
	 * pixels for the x and y coordinates.
	 */
	final void clampScroll()
	{
		// The result is shared by all maps. For example, a 480 px wide map gives 239, and maps
		// narrower than the screen give 0.
		clampX = mapPixelWidth - 240 - 1;
		clampY = mapPixelHeight - 320 - 1;
		if (clampX < 0)
		{
			clampX = 0;
		}
		if (clampY < 0)
		{
			clampY = 0;
		}
	}


	/**
	 * Returns the tile ID at a given map position.
	 */
	final int getTile(int layer, int x, int y)
	{
		return this.tiles[layer][x + y * this.tileInfo[layer][0]];
	}


	/**
	 * Sets a region of tiles on a given layer to a given tile identifier.
	 */
	final void fillTiles(int layer, int id, int x, int y, int width, int height)
	{
		int maxX = width + x;
		int maxY = height + y;
		int mapWidth = this.tileInfo[layer][0];
		for (int i = y; i < maxY; i++)
		{
			for (int j = x; j < maxX; j++)
			{
				// The id is truncated to a byte, and 255 becomes the empty value -1.
				this.tiles[layer][j + i * mapWidth] = (byte)id;
			}
		}
		// This forces the buffer to repaint fully on the next setScroll. Layer 1 is painted into
		// the buffer with the focus layer.
		if (layer == this.focusLayer || layer == 1)
		{
			this.lastTileX = -1;
			this.lastTileY = -1;
		}
	}


	/**
	 * Paints a given range of tiles on the scroll layer.
	 */
	private void paintTileRange(int cy, int my, int sy, int cx, int mx, int sx)
	{
		// The range is clamped to the focus layer's size in tiles.
		int width = this.tileInfo[this.focusLayer][0];
		if (my >= width)
		{
			my = width;
		}
		if (mx >= this.tileInfo[this.focusLayer][1])
		{
			mx = this.tileInfo[this.focusLayer][1];
		}
		int index = cy + cx * width;
		int rot = sx * 24;

		// Render the scrolling layer
		int overlayLayer = (this.layerCount >= 2) ? 1 : -1;
		for (int i = cx; i < mx; i++)
		{
			// Rows wrap at 360 px and columns at 264 px, which matches the offscreen image size.
			if (rot >= 360)
			{
				rot = 0;
			}
			for (int j = cy, num, pos = sy * 24, index2 = index; j < my; j++, pos += 24, index2++)
			{
				if (pos >= 264)
				{
					pos = 0;
				}
				if ((num = this.tiles[this.focusLayer][index2]) != -1)
				{
					this.renderer.drawFrame(this.graphics, num, pos, rot,
						this.overlays[this.focusLayer][index2]);
				}
				if (overlayLayer >= 0 && (num = this.tiles[overlayLayer][index2]) != -1)
				{
					this.renderer.drawFrame(this.graphics, num, pos, rot,
						this.overlays[overlayLayer][index2]);
				}
			}
			rot += 24;
			index += width;
		}
	}


	/**
	 * Makes layer 0 the scrolling layer, drawn through the given offscreen
	 * image and its graphics object.
	 */
	final void setup(int layer, Image image, Graphics graphics)
	{
		this.focusLayer = 0;
		// The -1 sentinel makes the next setScroll paint the whole buffer.
		this.lastTileX = -1;
		this.lastTileY = -1;

		this.image = image;
		this.graphics = graphics;
	}


	/**
	 * Draws the layer 1 tiles in the 3x3 block of tiles around the given
	 * actor.
	 */
	final void paintNeighbors(Graphics graphics, Actor actor)
	{
		int j, k, col;
		int layer;
		if ((layer = (this.layerCount >= 2) ? 1 : -1) < 0)
		{
			return;
		}

		int x = actor.x / 24;
		int y = actor.y / 24;
		for (int i = 0, num, n = neighborOffsets.length; i < n; i++)
		{
			// The offsets are dx,dy pairs, so i advances twice per pass.
			col = x + neighborOffsets[i++];
			j = y + neighborOffsets[i];
			if (col >= 0 && col < this.mapWidth && j >= 0 && j < this.mapHeight)
			{
				k = col + j * this.tileInfo[1][0];
				if ((num = this.tiles[1][k]) != -1)
				{
					this.renderer.drawFrame(graphics, num,
						col * 24 - actor.cameraX,
						j * 24 - actor.cameraY,
						this.overlays[1][k]);
				}
			}
		}
	}
}
