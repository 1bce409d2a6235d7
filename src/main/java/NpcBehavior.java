/**
 * The state of an actor's offset effect.
 */
final class NpcBehavior
{
	/**
	 * This is a plain field holder. No code here keeps these fields consistent.
	 */
	int type;
	int rangeX;
	int rangeY;
	int mode;
	int offsetX;
	int offsetY;
	int elapsed;
	int stepTimer;
}
