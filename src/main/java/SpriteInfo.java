/**
 * Plain data holder with no methods: sprite id, offsets, pixels, frame count, flip flag.
 */
final class SpriteInfo
{
    int spriteId;
    int offsetX;
    int offsetY;
    int[] pixelData;
    int frameCount;
    boolean flipped;
}
