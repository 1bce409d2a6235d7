/**
 * A vertically aligned group of sprite lines with an optional header sprite.
 */
public final class MenuLayout
{
	int partCount;
	int selection;
	int alignment;
	int posX;
	int posY;
	int rowHeight;
	int type;
	short[] parts;
	SpriteSheet styleA;
	SpriteSheet styleB;
	boolean selected;


	public MenuLayout(short[] args)
	{
		this.type = args[0];
		this.alignment = args[1];
		this.partCount = args[2];
		this.selection = 0;
		this.styleA = Engine.spriteSets[0];
		this.styleB = Engine.spriteSets[0];
		this.parts = new short[this.partCount << 1];
		int i, j, a, b;
		// Pairs start at args[3]; first values fill parts[0..count-1], second values fill
		// parts[count..]. For count 2, args a0,b0,a1,b1 become parts {a0,a1,b0,b1}.
		for (i = 0, j = 3; i < this.partCount; i++, j += 2)
		{
			a = args[j];
			b = args[j + 1];
			this.parts[i] = (short)a;
			this.parts[i + this.partCount] = (short)b;
		}
		this.rowHeight = this.styleA.getLineHeight();
	}


	/**
	 * Computes this actor's geometry.
	 */
	final void layout(int w, int h)
	{
		// Selected when the top state isn't 4 and type is nonzero; this switches rows to a fixed
		// height of 17.
		this.selected = ((Engine.stateStack[Engine.stackTop] != 4) && this.type != 0);
		this.rowHeight = this.selected ? 17 : this.styleA.getLineHeight();
		this.posX = w;
		int textHeight = this.rowHeight * this.partCount;
		if (this.type >= 0)
		{
			this.styleB.measureText(Engine.getText(this.type), 0, 0);
			textHeight += this.rowHeight + SpriteSheet.totalHeight;
		}
		// Bit 4 centers the block on h, bit 8 ends it at h. Example: rowHeight 17, 3 parts, no
		// header, bit 4: h drops by 25.
		if ((this.alignment & 4) != 0)
		{
			h -= textHeight >> 1;
		}
		else if ((this.alignment & 8) != 0)
		{
			h -= textHeight;
		}
		// Move below the header so posY is where the first part row begins.
		if (this.type >= 0)
		{
			h += this.rowHeight + SpriteSheet.totalHeight;
		}
		this.posY = h;
	}


	/**
	 * Returns the raw sprite image data given the frame of the sprite.
	 */
	final byte[] getFrameImage(int frame)
	{
		// Type 7 shows entries 12 and 14 as on/off text from the sound and vibration flags.
		if (this.type == 7)
		{
			if (this.parts[frame] == 12)
			{
				return Engine.getText(Engine.soundEnabled ? 12 : 13);
			}
			else if (this.parts[frame] == 14)
			{
				return Engine.getText(Engine.vibrationEnabled ? 14 : 15);
			}
		}
		return Engine.getText(Math.abs(this.parts[frame]));
	}
}
