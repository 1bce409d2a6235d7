/**
 * Represents a bounding rectangle.
 */
final class Bounds
{
	/**
	 * This is a plain field holder. No code here keeps these fields consistent.
	 */
	int left;
	int top;
	int width;
	int height;
	int offsetX;
	int offsetY;
	int frame;
	int state;
}
