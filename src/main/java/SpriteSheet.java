/*
 * Parses a packed binary sprite resource into frame sizes, shape part tables, composite tables,
 * palettes and run-length pixel and alpha streams, and then draws from them. Frames decode into a
 * static pixel buffer and are either blitted straight with drawRGB or turned into Image objects
 * cached per palette and frame, as the header flags choose. drawTiles places frames or nested
 * shapes at anchor offsets, combining mirror bits by XOR, and drawTile adds a pivot on top. The
 * text routines treat each byte as a shape id, so one sheet also serves as a bitmap font.
 * currentPalette selects the palette for decoding and is changed by in-text escapes, and the
 * static buffers and measurement results are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    /**
     * Header flag byte ORed with extraFlags: bit 4 means an alpha stream follows the pixels, bit 8
     * caches a frame as an Image on its first draw, and bit 16 decodes every frame of every
     * palette into images at load.
     */
    private int    flags;

    private int         frameCount;
    private int         shapeCount;
    private int         subCount;

    private byte[]      frameWidths;
    private byte[]      frameHeights;


    /**
     * Parts of shape s sit at partStarts[s] up to partStarts[s] + partCounts[s] - 1 in the
     * per-part arrays indices, flipFlags, anchorX and anchorY.
     */
    private byte[]      partCounts;
    /**
     * Per-part target id: a frame id, or a shape id when bit 8 of that part's flip flag is set.
     */
    private byte[]      indices;
    /**
     * Per-part flags: the low 3 bits are mirror bits XORed with the caller's, and bit 8 marks a
     * nested shape.
     */
    private byte[]      flipFlags;
    private byte[]      anchorX;
    private byte[]      anchorY;

    private short[]     partStarts;


    /** Part counts of each composite, indexed by composite id. */
    byte[]      sequenceLengths;
    /**
     * Per-entry shape id drawn by drawTile; entries of composite c start at frameStarts[c].
     */
    private byte[]      frameIds;
    byte[]      frameDurations;
    private byte[]      frameFlags;
    private byte[]      pivotX;
    private byte[]      pivotY;

    /**
     * Running sums of sequenceLengths, built like partStarts, giving each composite's first entry.
     */
    short[]     frameStarts;

    /**
     * Palette encoding from the top 3 bits of the palette header byte: 0 is 1-5-5-5 ARGB, 1 is
     * 4-4-4-4 ARGB, 2 is raw 32-bit, 3 has its alpha in the low byte.
     */
    private int         colorFormat;
    private int         paletteCount;
    /**
     * Palette used by decoding and the image cache; drawLines rewrites it when it meets a palette
     * escape in text.
     */
    int         currentPalette;
    /**
     * Bits needed for a palette index; it selects which of the three pixel encodings decodeFrame
     * applies.
     */
    private int         indexBits;
    private int         indexMask;

    private int[][]     palettes;
    private byte[]      pixelIndices;


    /**
     * frameCount + 1 offsets into pixelIndices; frame i's bytes run from tileOffsets[i] up to, but
     * not including, tileOffsets[i + 1].
     */
    private int[]     tileOffsets;

    private byte[]      alphaData;
    private int[]      alphaOffsets;

    /**
     * Output of decodeFrame, shared by all instances and overwritten by every decode, so a frame
     * may hold at most 5120 pixels.
     */
    private static int	     pixelBuffer[] = new int[5120];

    /**
     * Indexed [palette][frame]; rows are allocated lazily by cacheImages.
     */
    private Image[][] imageCache;
    /**
     * Widest line from the last measureText call; totalHeight holds its total height.
     */
    private static int currentLineWidth;
    static int totalHeight;
    /**
     * 1 count slot plus 3 slots per line, so layouts written here hold at most 20 lines.
     */
    private static int[] lineBuffer = new int[( 20 * 3 ) + 1];

    private SpriteSheet( byte[] data, int extraFlags )
    {
        int pos = 0;

        // --- header flags ---
        flags = data[pos++] & 0xFF | extraFlags;

        // --- counts ---
        frameCount = data[pos++] & 0xFF;
        shapeCount = data[pos++] & 0xFF;
        subCount = data[pos++] & 0xFF;

        frameWidths = new byte[frameCount];
        frameHeights = new byte[frameCount];

        System.arraycopy( data, pos, frameWidths, 0, frameCount );
        pos += frameCount;
        System.arraycopy( data, pos, frameHeights, 0, frameCount );
        pos += frameCount;

        // Total part count across all shapes, sizing the per-part arrays that follow.
        int shapeTotalEntries = Engine.readShort( data, pos ) & 0xFFFF;
        pos += 2;

        if ( shapeCount > 0 )
        {
            partCounts = new byte[shapeCount];
            partStarts = new short[shapeCount];
            System.arraycopy( data, pos, partCounts, 0, shapeCount );
            pos += shapeCount;

            // Example: partCounts 3, 2, 4 give partStarts 0, 3, 5.
            int acc = 0;
            for ( int i = 0; i < shapeCount; i++ )
            {
                partStarts[i] = ( short ) acc;
                acc += partCounts[i] & 0xFF;
            }
        }

        if ( shapeTotalEntries > 0 )
        {
            indices = new byte[shapeTotalEntries];
            flipFlags = new byte[shapeTotalEntries];
            anchorX = new byte[shapeTotalEntries];
            anchorY = new byte[shapeTotalEntries];
            System.arraycopy( data, pos, indices, 0, shapeTotalEntries );
            pos += shapeTotalEntries;

            // Anchors are stored as interleaved x,y pairs, while indices and flip flags are stored
            // as whole runs.
            for ( int i = 0; i < shapeTotalEntries; i++ )
            {
                anchorX[i] = data[pos++];
                anchorY[i] = data[pos++];
            }
            System.arraycopy( data, pos, flipFlags, 0, shapeTotalEntries );
            pos += shapeTotalEntries;
        }

        int frameTotalEntries = Engine.readShort( data, pos ) & 0xFFFF;
        pos += 2;

        if ( subCount > 0 )
        {
            sequenceLengths = new byte[subCount];
            frameStarts = new short[subCount];
            System.arraycopy( data, pos, sequenceLengths, 0, subCount );
            pos += subCount;

            // Same prefix sum as partStarts, over the composite part counts.
            int acc = 0;
            for ( int i = 0; i < subCount; i++ )
            {
                frameStarts[i] = ( short ) acc;
                acc += sequenceLengths[i] & 0xFF;
            }
        }

        if ( frameTotalEntries > 0 )
        {
            frameIds = new byte[frameTotalEntries];
            frameDurations = new byte[frameTotalEntries];
            frameFlags = new byte[frameTotalEntries];
            pivotX = new byte[frameTotalEntries];
            pivotY = new byte[frameTotalEntries];

            System.arraycopy( data, pos, frameIds, 0, frameTotalEntries );
            pos += frameTotalEntries;

            // Pivots are interleaved x,y pairs, like the shape anchors.
            for ( int i = 0; i < frameTotalEntries; i++ )
            {
                pivotX[i] = data[pos++];
                pivotY[i] = data[pos++];
            }
            System.arraycopy( data, pos, frameDurations, 0, frameTotalEntries );
            pos += frameTotalEntries;
            System.arraycopy( data, pos, frameFlags, 0, frameTotalEntries );
            pos += frameTotalEntries;
        }

        // Only 5 bits hold the count, so a sheet has at most 31 palettes.
        int paletteCountByte = data[pos++] & 0xFF;
        colorFormat = ( paletteCountByte >> 5 ) & 0x07;
        paletteCount = paletteCountByte & 0x1F;
        int colorsPerPalette = data[pos++] & 0xFF;

        palettes = new int[paletteCount][];
        for ( int i = 0; i < paletteCount; i++ )
            palettes[i] = new int[colorsPerPalette];

        if ( colorFormat == 0 )
        {
            for ( int p = 0; p < paletteCount; p++ )
                for ( int c = 0; c < colorsPerPalette; c++ )
                {
                    int v = Engine.readShort( data, pos ) & 0xFFFF;
                    pos += 2;
                    // Example: 0xFC00 has the top bit set and red 31, giving 0xFFFF0000; alpha is
                    // either fully opaque or fully clear.
                    int a = ( v & 0x8000 ) == 0x8000 ? 255 : 0;
                    int r = ( ( v & 0x7C00 ) >> 10 ) * 255 / 31;
                    int g = ( ( v & 0x3E0 ) >> 5 ) * 255 / 31;
                    int b = ( v & 0x1F ) * 255 / 31;
                    palettes[p][c] = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
                }
        }

        if ( colorFormat == 1 )
        {
            for ( int p = 0; p < paletteCount; p++ )
                for ( int c = 0; c < colorsPerPalette; c++ )
                {
                    int v = Engine.readShort( data, pos ) & 0xFFFF;
                    pos += 2;
                    // Each 4-bit channel is scaled to 0..255, e.g. 0x8F00 gives alpha 136 and red
                    // 255, i.e. 0x88FF0000.
                    int a = ( ( v & 0xF000 ) >> 12 ) * 255 / 15;
                    int r = ( ( v & 0xF00 ) >> 8 ) * 255 / 15;
                    int g = ( ( v & 0xF0 ) >> 4 ) * 255 / 15;
                    int b = ( v & 0xF ) * 255 / 15;
                    palettes[p][c] = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
                }
        }

        if ( colorFormat == 2 )
        {
            for ( int p = 0; p < paletteCount; p++ )
                for ( int c = 0; c < colorsPerPalette; c++ )
                {
                    palettes[p][c] = Engine.readInt32( data, pos );
                    pos += 4;
                }
        }

        if ( colorFormat == 3 )
        {
            for ( int p = 0; p < paletteCount; p++ )
                for ( int c = 0; c < colorsPerPalette; c++ )
                {
                    int v = Engine.readInt32( data, pos );
                    pos += 4;
                    // The low byte of the read value becomes alpha, and the upper three bytes
                    // shift down into red, green and blue.
                    palettes[p][c] = ( ( v & 0xFF ) << 24 ) | ( ( v >>> 24 ) << 16 ) | ( ( ( v >> 16 ) & 0xFF ) << 8 )
                        | ( ( v >> 8 ) & 0xFF );
                }
        }
        // Counts the bits needed for colorsPerPalette - 1, e.g. 16 colors give 4 bits and mask 15,
        // while 256 colors give 8.
        indexBits = 0;
        int tmp = colorsPerPalette - 1;
        while ( tmp > 0 )
        {
            indexBits++;
            tmp >>= 1;
        }
        indexMask = ( 1 << indexBits ) - 1;

        int totalPixelBytes = 0;
        tileOffsets = new int[frameCount + 1];
        tileOffsets[0] = 0;
        for ( int i = 1; i <= frameCount; i++ )
        {
            int len = Engine.readShort( data, pos ) & 0xFFFF;
            pos += 2;
            // Length 0 means 65536 bytes
            totalPixelBytes += len == 0 ? 65536 : len;
            // Example: lengths 10 and 0 give offsets 0, 10, 65546.
            tileOffsets[i] = totalPixelBytes;
        }
        pixelIndices = new byte[totalPixelBytes];
        System.arraycopy( data, pos, pixelIndices, 0, totalPixelBytes );
        pos += totalPixelBytes;

        if ( ( flags & 4 ) != 0 )
        {
            int totalAlphaBytes = 0;
            alphaOffsets = new int[frameCount + 1];
            alphaOffsets[0] = 0;
            for ( int i = 1; i <= frameCount; i++ )
            {
                // Unlike pixel lengths, an alpha length of 0 means the frame has no alpha bytes.
                int len = Engine.readShort( data, pos ) & 0xFFFF;
                pos += 2;
                totalAlphaBytes += len;
                alphaOffsets[i] = totalAlphaBytes;
            }
            alphaData = new byte[totalAlphaBytes];
            System.arraycopy( data, pos, alphaData, 0, totalAlphaBytes );
        }

        // Decodes every frame in every palette, then drops the source data. After this, decodeFrame
        // cannot run, and drawFrame relies on the cache alone.
        if ( ( flags & 16 ) != 0 )
        {
            // This preload only needs bit 16; bit 8 is not required for drawFrame to find these
            // images.
            for ( int p = 0; p < paletteCount; p++ )
                cacheImages( p, 0, -1 );

            palettes = null;
            pixelIndices = null;
            tileOffsets = null;
            alphaData = null;
            alphaOffsets = null;
        }
    }

    static SpriteSheet load( int resId, int extraFlags )
    {
        // Reads the resource bytes and parses them; extraFlags can add flag bits the resource
        // header lacks.
        return new SpriteSheet( Engine.loadResource( resId ), extraFlags );
    }

    /**
     * Expands one frame into pixelBuffer using the palette given and returns that shared buffer,
     * so the caller must use it before the next decode; it needs the source arrays that the bit 16
     * preload discards.
     */
    private int[] decodeFrame( int paletteIndex, int frameIndex )
    {
        int offset = tileOffsets[frameIndex];
        int end = tileOffsets[frameIndex + 1];
        int pixIdx = 0;
        int lastArgb = 0;

        int[] palette = palettes[paletteIndex];
        // 8-bit indices: one byte per pixel
        if ( indexBits == 8 )
        {
            // Each byte is an unsigned index into a palette of up to 256 colors.
            while ( offset < end )
            {
                pixelBuffer[pixIdx++] = palette[pixelIndices[offset++] & 0xFF];
            }
        }
        else if ( indexBits == 7 )
        {
            // A byte from 0 to 127 is a palette index; a negative byte -n repeats the last color n
            // more times, e.g. 5 then -3 gives four pixels of color 5.
            while ( offset < end )
            {
                int raw;
                if ( ( raw = pixelIndices[offset++] ) >= 0 )
                {
                    lastArgb = palette[raw];
                    pixelBuffer[pixIdx++] = lastArgb;
                }
                else
                {
                    while ( raw < 0 )
                    {
                        pixelBuffer[pixIdx++] = lastArgb;
                        raw++;
                    }
                }
            }
        }
        else
        {
            // The low indexBits bits pick the color and the high bits count extra repeats, e.g.
            // with 4 bits the byte 0x35 gives color 5 four times.
            while ( offset < end )
            {
                int run = pixelIndices[offset++] & 0xFF;
                lastArgb = palette[run & indexMask];
                run >>= indexBits;

                pixelBuffer[pixIdx++] = lastArgb;
                while ( run > 0 )
                {
                    pixelBuffer[pixIdx++] = lastArgb;
                    run--;
                }
            }
        }

        if ( ( flags & 4 ) != 0 )
        {
            int aOff = alphaOffsets[frameIndex];
            int aEnd = alphaOffsets[frameIndex + 1];
            int pxStart = 0;

            // RLE alpha decoding loop; pixels of color 0xFF00FF are left as they are
            while ( aOff < aEnd )
            {
                int part;
                // lastArgb is reused to hold the alpha bits; a 7-bit value v becomes v << 25, so
                // 0x7F gives alpha 0xFE, and negative bytes repeat it.
                if ( ( part = alphaData[aOff++] ) >= 0 )
                {
                    lastArgb = ( part & 0x7F ) << 25;
                    if ( pixelBuffer[pxStart] != 0xFF00FF )
                    {
                        pixelBuffer[pxStart] = ( pixelBuffer[pxStart] & 0x00FFFFFF ) | lastArgb;
                    }
                    pxStart++;
                }
                else
                {
                    // A negative byte repeats the last value for that many pixels
                    while ( part < 0 )
                    {
                        if ( pixelBuffer[pxStart] != 0xFF00FF )
                        {
                            pixelBuffer[pxStart] = ( pixelBuffer[pxStart] & 0x00FFFFFF ) | lastArgb;
                        }
                        pxStart++;
                        part++;
                    }
                }
            }
        }
        // The buffer holds w * h pixels in rows of frameWidths[frameIndex]; entries past them keep
        // older data.
        return pixelBuffer;
    }

    // ==================== Blitting ====================

    /** Draw a single frame of the spritesheet at (x, y). */
    final void drawFrame( Graphics graphics, int id, int x, int y, int flag )
    {
        int w = ( frameWidths[id] & 0xFF );
        int h = ( frameHeights[id] & 0xFF );

        // The cache is used only when this palette's row and this frame's image both exist.
        if ( imageCache == null || imageCache[currentPalette] == null || imageCache[currentPalette][id] == null )
        {
            if ( ( flags & 0x08 ) == 0 )
            {
                // Decode and draw only when the frame intersects the clip
                if ( ( x + w >= graphics.getClipX() ) && ( x <= ( graphics.getClipX() + graphics.getClipWidth() ) )
                    && ( ( y + h >= graphics.getClipY() ) && ( y <= ( graphics.getClipY() + graphics.getClipHeight() ) ) ) )
                {
                    // This path draws with alpha processing and no transform, so the mirror bits
                    // in flag have no effect here.
                    graphics.drawRGB( decodeFrame( currentPalette, id ), 0, w, x, y, w, h, true );
                }
                return;
            }
            else
            {
                // Caches just this frame and then falls through to draw from the cache.
                cacheImages( currentPalette, id, id );
            }
        }
        // The low 3 bits are MIDP Sprite transform values: 2 mirrors horizontally, 1 flips
        // vertically, and 3 rotates 180 degrees.
        graphics.drawRegion( imageCache[currentPalette][id], 0, 0, w, h, flag & 0x07, x, y, 0 );
    }

    /**
     * Advance width of a character is the width of its first frame - 1.
     */
    private int advanceOf( int charCode )
    {
        // Each character byte is a shape id, and its width comes from the frame of the shape's
        // first part.
        return ( frameWidths[indices[( partStarts[charCode] & 0xFFFF )] & 0xFF] & 0xFF ) - 1;
    }

    /** Line height in pixels — uses the height of the first frame of glyph 82. */
    final int getLineHeight()
    {
        return ( frameHeights[indices[( partStarts[82] & 0xFFFF )] & 0xFF] & 0xFF );
    }

    /**
     * Measure text. Stores the width of the widest line in currentLineWidth and the total height in totalHeight.
     */
    final void measureText( byte[] text, int from, int to )
    {
        currentLineWidth = 0;
        // Height starts at one line, and each line break adds another line.
        totalHeight = getLineHeight();
        int prevLineWidth = 0;

        // A to that is not after from means measuring runs to the end of the text.
        if ( to <= from )
        {
            to = text.length;
        }

        while ( from < to )
        {
            int ch = text[from] & 0xFF;

            if ( ch == 81 ) // escape code
            {
                // Escape 81 followed by 0x31 ends the line: the widest width so far is kept, and
                // both bytes are skipped.
                if ( from < ( to - 1 ) && text[from + 1] == 0x31 )
                {
                    if ( prevLineWidth < currentLineWidth )
                    {
                        prevLineWidth = currentLineWidth;
                    }
                    currentLineWidth = 0;
                    totalHeight += getLineHeight();
                    from += 2;
                    continue;
                }
                // A palette escape takes 4 bytes and adds no width.
                if ( from < ( to - 3 ) && text[from + 1] == 38 )
                {
                    from += 4;
                    continue;
                }
            }
            // Any other byte, including an 81 not followed by a known code, is measured as a
            // glyph.
            currentLineWidth += advanceOf( ch );
            from++;
        }

        // The last line has not yet been compared with the earlier lines.
        if ( currentLineWidth < prevLineWidth )
        {
            currentLineWidth = prevLineWidth;
        }
    }

    /**
     * Pre-wrap text into discrete lines stored in a reusable int array.
     * 
     * @param maxWidth
     *            wrap width; ≤ 0 means 240.
     * @return int[] laid out as: [0] = line count, then 3 ints per line: startIndex, endIndex, width. Each endIndex is
     *         exclusive.
     */
    final int[] layoutLines( byte[] text, int[] out, int maxWidth, int from, int to )
    {
        if ( out == null )
        {
            out = new int[( 20 * 3 ) + 1];
        }
        if ( maxWidth <= 0 )
        {
            maxWidth = 240;
        }
        if ( to <= from )
        {
            to = text.length;
        }

        // Line L's start, end and width are stored at 1 + 3L, 2 + 3L and 3 + 3L; wordBreak is the
        // last space on the current line, and wordBreakWidth is the width before it.
        int lineCount = 1;
        int wordBreak = -1;
        int wordBreakWidth = -1;
        int slot = 1;

        out[slot] = from;
        out[slot + 2] = 0;

        int end = to;
        int pos = from;

        while ( pos < end )
        {
            int ch = text[pos] & 0xFF;

            // Palette switches are kept inside the line range so drawLines can apply them, but
            // they add no width.
            if ( ch == 81 && pos < end - 3 && text[pos + 1] == 38 ) // palette switch
            {
                pos += 4;
                continue;
            }

            if ( ch == 81 && pos < end - 1 && text[pos + 1] == 0x31 ) // line break
            {
                // A hard break ends the line before the escape and starts the next line after it
                // with zero width, dropping any pending word break.
                out[slot + 1] = pos;
                out[slot + 3] = pos + 2;
                out[slot + 5] = 0;
                pos += 2;
                slot += 3;
                wordBreak = -1;
                ++lineCount;
                continue;
            }

            if ( ch == 82 ) // word break
            {
                // Glyph 82 acts as the space; the break point and the width before it are
                // remembered.
                wordBreak = pos;
                wordBreakWidth = out[slot + 2];
                out[slot + 2] += advanceOf( ch );
                pos++;
                continue;
            }

            out[slot + 2] += advanceOf( ch );

            if ( out[slot + 2] > maxWidth && wordBreak >= 0 )
            {
                int newLineWidth = out[slot + 2] - wordBreakWidth - advanceOf( 82 );
                out[slot + 1] = wordBreak;
                out[slot + 2] = wordBreakWidth;
                slot += 3;
                ++lineCount;
                out[slot] = wordBreak + 1;
                out[slot + 2] = newLineWidth;
                wordBreak = -1;
            }

            pos++;
        }
        // The final line ends at the end of the scanned range.
        out[slot + 1] = pos;
        out[0] = lineCount;
        return out;
    }

    final void drawText( Graphics graphics, byte[] text, int x, int y, int anchor )
    {
        // An end of -1 means the whole text is drawn.
        drawLines( graphics, text, x, y, anchor, 0, -1 );
    }

    private void drawLines( Graphics graphics, byte[] text, int baseX, int baseY, int anchor, int start, int end )
    {
        // Lines are drawn one line height below their top, so the y passed in is the top of the
        // first line.
        baseY += getLineHeight();

        // Anchor bits: 1 centers and 2 right-aligns horizontally, 4 centers and 8 bottom-aligns
        // vertically, all based on measureText's block size.
        if ( anchor != 0 )
        {
            measureText( text, start, end );

            if ( ( anchor & 1 ) != 0 )
            {
                baseX -= currentLineWidth >> 1;
            }
            else if ( ( anchor & 2 ) != 0 )
            {
                baseX -= currentLineWidth;
            }
            if ( ( anchor & 4 ) != 0 )
            {
                baseY -= totalHeight >> 1;
            }
            else if ( ( anchor & 8 ) != 0 )
            {
                baseY -= totalHeight;
            }
        }

        int x = baseX;
        int y = baseY;

        if ( end <= start )
        {
            end = text.length;
        }
        while ( start < end )
        {
            int ch = text[start] & 0xFF;

            if ( ch == 81 ) // escape code
            {
                if ( start < end - 3 && text[start + 1] == 38 )
                {
                    // The two bytes after the escape are raw digit values, e.g. bytes 1 and 2
                    // select palette 12; the change stays in effect after this method returns.
                    currentPalette = ( ( ( text[start + 2] ) * 10 ) + text[start + 3] );
                    start += 4;
                    continue;
                }

                if ( start < end - 1 && text[start + 1] == 0x31 ) // line break
                {
                    y += getLineHeight();
                    x = baseX;
                    start += 2;
                    continue;
                }
            }

            // Each glyph is a shape drawn without mirroring, and the pen then moves right by its
            // advance.
            drawTiles( graphics, ch, x, y, 0 );
            x += advanceOf( 255 & ch );
            start++;
        }
    }

    /**
     * Wrap the text at 240 pixels and draw all of it. The last argument is not used.
     */
    final boolean drawTextWrapped( Graphics graphics, byte[] text, int x, int y, int anchor, int reserved )
    {
        // The shared lineBuffer is overwritten, and text longer than 20 wrapped lines does not fit
        // in it.
        layoutLines( text, lineBuffer, 240, 0, -1 );
        // A budget of -1 becomes the text length, so everything is drawn.
        return drawWrapped( graphics, text, lineBuffer, x, y, anchor, -1, 0, -1 );
    }

    final boolean drawWrapped( Graphics graphics, byte[] text, int[] lines, int x, int y, int anchor, int maxWidth,
        int startLine, int lineLimit )
    {
        // maxWidth is a budget of text bytes to reveal, not pixels; a budget of 0 draws nothing.
        if ( maxWidth == 0 )
        {
            return false;
        }
        int ch = getLineHeight();
        if ( maxWidth < 0 )
        {
            maxWidth = text.length;
        }

        // A lineLimit that is not after startLine means all lines stored in lines[0].
        if ( lineLimit <= startLine )
        {
            lineLimit = lines[0];
        }

        int rem = lineLimit - startLine;

        // Vertical anchoring uses the count of lines drawn times the line height.
        if ( ( anchor & 4 ) != 0 )
        {
            y -= rem * ch >> 1;
        }
        else if ( ( anchor & 8 ) != 0 )
        {
            y -= rem * ch;
        }

        // Palette escapes met while drawing are undone by the restore below.
        int savePal = currentPalette;

        for ( int i = startLine, p = ( startLine * 3 ) + 1; i < lineLimit; i++, p += 3 )
        {
            int lx = x;
            if ( ( anchor & 1 ) != 0 )
            {
                lx -= lines[p + 2] >> 1;
            }
            else if ( ( anchor & 2 ) != 0 )
            {
                lx -= lines[p + 2];
            }
            maxWidth -= lines[p + 1] - lines[p];
            if ( maxWidth <= 0 )
            {
                drawLines( graphics, text, lx, y, 0, lines[p], lines[p + 1] + maxWidth );
                break;
            }
            drawLines( graphics, text, lx, y, 0, lines[p], lines[p + 1] );
            y += ch;
        }

        currentPalette = savePal;

        // true only if the budget stayed positive after every requested line was drawn.
        return maxWidth > 0;
    }

    /**
     * Blit a shape: iterate composite slots over {@link #partStarts}.
     */
    final void drawTiles( Graphics graphics, int shapeId, int x, int y, int flag )
    {
        // sub first marks where this shape's parts begin, and is then reused as each part's target
        // id.
        int sub = partStarts[shapeId] & 0xFFFF;
        int end = sub + ( partCounts[shapeId] & 0xFF );
        int orMask = flag & 0x07;
        int p;

        for ( p = sub; p < end; p++ )
        {
            sub = indices[p] & 0xFF;

            int ax = anchorX[p];
            int ay = anchorY[p];
            int partFlag = flipFlags[p] ^ orMask;

            if ( ( partFlag & 0x08 ) != 0 )
            {
                // A nested shape gets the mirrored anchor and the combined flags, and mirrors its
                // own parts.
                drawTiles( graphics, sub, ( orMask & 0x02 ) != 0 ? ( x - ax ) : ( ax + x ),
                            ( orMask & 0x01 ) != 0 ? ( y - ay ) : ( ay + y ), partFlag );
            }
            else
            {
                // When mirrored, the frame's far edge is placed at the mirrored anchor, e.g. x =
                // 100, ax = 4 and width 10 give 86..96 instead of 104..114.
                drawFrame( graphics, sub, ( orMask & 0x02 ) != 0 ? ( x - ax - ( frameWidths[sub] & 0xFF ) ) : ( ax + x ),
                    ( orMask & 0x01 ) != 0 ? ( y - ay - ( frameHeights[sub] & 0xFF ) ) : ( ay + y ), partFlag );
            }
        }
    }

    /**
     * Blit a composite slot sub-object: pivot + flags, then defers to {@link #drawTiles}.
     */
    final void drawTile( Graphics graphics, int shapeId, int subId, int x, int y, int flag )
    {
        // Entry subId of composite shapeId; its pivot is negated on the mirrored axis before its
        // shape is drawn.
        int idx = ( frameStarts[shapeId] & 0xFFFF ) + subId;

        if ( ( flag & 2 ) != 0 )
        {
            x -= ( pivotX[idx] );
        }
        else
        {
            x += ( pivotX[idx] );
        }

        if ( ( flag & 1 ) != 0 )
        {
            y -= ( pivotY[idx] );
        }
        else
        {
            y += ( pivotY[idx] );
        }

        // The caller's mirror bits are XORed with the entry's own flags; drawTiles keeps only the
        // low 3 bits.
        drawTiles( graphics, frameIds[idx] & 0xFF, x, y, ( flag & 0x07 ) ^ frameFlags[idx] );
    }

    /**
     * Builds images for frames first..last of one palette, with -1 meaning through the last frame,
     * and skips frames that already have an image.
     */
    private void cacheImages( int colorIndex, int first, int last )
    {
        if ( last == -1 )
        {
            last = frameCount - 1;
        }

        if ( imageCache == null )
        {
            imageCache = new Image[this.paletteCount][];
        }

        if ( imageCache[colorIndex] == null )
        {
            imageCache[colorIndex] = new Image[frameCount];
        }

        for ( int frame = first; frame <= last; frame++ )
        {
            if ( imageCache[colorIndex][frame] != null )
            {
                continue;
            }
            // Each frame is decoded into the shared buffer and turned into an alpha-processed
            // image before the next decode overwrites the buffer.
            imageCache[colorIndex][frame] =
                Image.createRGBImage( decodeFrame( colorIndex, frame ), frameWidths[frame] & 0xFF, frameHeights[frame] & 0xFF, true );
        }
    }

}
