/**
 * A plain holder of the fade bar's timer and fill, with no behaviour of its own.
 */
final class BarState
{
	int animTimer;

	int animIndex;
}
