/**
 * Mutable holder for three integer position components, all starting at zero.
 */
final class Coords
{

	int posX;

	int posY;

	int posZ;

}
