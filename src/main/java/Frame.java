/**
 * enabled starts true, and every other field starts at zero.
 */
final class Frame
{
	int left;
	int top;
	int right;
	int bottom;
	int offsetX;
	int offsetY;
	int flags;
	int index;
	boolean enabled = true;
}
