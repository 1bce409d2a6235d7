import javax.microedition.lcdui.Graphics;

/**
 * Simple animation controller.
 */
public final class Animator
{
	int animIndex;
	int frameIndex;
	private int frameTicks;
	private int tickAccum;
	boolean loop;
	boolean finished;
	SpriteSheet sprites;
	int flags;


	/**
	 * Constructs an Animator for the given sprite sheet.
	 */
	public Animator(SpriteSheet sheet)
	{
		this.sprites = sheet;
		this.flags = 0;
	}


	/**
	 * Starts the animation of the sequence at the given index, with optional
	 * looping.
	 */
	final void start(int animIndex, boolean loop)
	{
		this.animIndex = animIndex;
		this.loop = loop;
		this.frameIndex = 0;
		this.frameTicks = this.sprites.frameDurations[(this.sprites.frameStarts[this.animIndex] & 0xffff) + this.frameIndex] & 0xff;
		this.finished = false;
		this.tickAccum = 0;
	}


	/**
	 * Advances the animation by one update step.
	 */
	final void update()
	{
		if (this.finished)
		{
			return;
		}
		// Each update adds 40, and every full 66 consumes one tick. Five updates make 200, which
		// gives 3 ticks with 2 left. Exactly 66 does not tick yet.
		this.tickAccum += 40;
		while (this.tickAccum > 22 * 3)
		{
			this.tickAccum -= 22 * 3;
			this.frameTicks--;
			if (this.frameTicks <= 0)
			{
				this.frameIndex++;
				if (this.frameIndex >= (this.sprites.sequenceLengths[this.animIndex] & 0xff))
				{
					if (this.loop)
					{
						this.frameIndex = 0;
					}
					else
					{
						// A non-looping animation stays on its last frame.
						this.frameIndex--;
						this.finished = true;
					}
				}
				this.frameTicks = this.sprites.frameDurations[(this.sprites.frameStarts[this.animIndex] & 0xffff) + this.frameIndex] & 0xff;
			}
		}
	}


	/**
	 * Draws the current frame of the animation at the specified position.
	 */
	final void paint(Graphics graphics, int x, int y)
	{
		this.sprites.drawTile(graphics, this.animIndex, this.frameIndex, x, y, this.flags);
	}
}
