/**
 * stopped starts true, and every other field starts at zero.
 */
final class Keyframes
{
	int mode;
	int value;
	int distance;
	int delta;
	int peak;
	int gravity;
	int tsVec;
	int index;
	boolean stopped = true;
}
