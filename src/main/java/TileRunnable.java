/**
 * run() only forwards the three fields to Game.processTile, so set all of them before the task is
 * handed off.
 */
public final class TileRunnable implements Runnable
{

	int tileX;

	int tileY;

	int tileFlags;

	@Override
	public final void run()
	{
		Game.processTile( tileX, tileY, tileFlags );
	}

}
