/**
 * run() only forwards the three fields to Engine.playSound, so set all of them before the task is
 * handed off.
 */
public final class SoundTask implements Runnable
{

	int tileX;

	int tileY;

	int tileFlags;

	@Override
	public final void run()
	{
		Engine.playSound( tileX, tileY, tileFlags );
	}

}
