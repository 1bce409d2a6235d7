/**
 * run() only forwards the three fields to Engine.playSound, so set all of them before the task is
 * handed off.
 */
public final class SoundTask implements Runnable
{

	int soundId;

	int channel;

	int loopCount;

	@Override
	public final void run()
	{
		Engine.playSound( soundId, channel, loopCount );
	}

}
