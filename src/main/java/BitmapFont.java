/*
 * A bitmap font loaded from a .bmf resource: per-glyph metrics, lookup of a character's glyph
 * index, text width, and drawing. The glyph art is a placeholder: every drawable glyph is a flat
 * filled rectangle in the glyph's own colour, its left edge at the pen position and its bottom
 * on the baseline, so a font needs no images.
 *
 * Glyphs are stored sorted by char code and found by binary search. Callers add small offsets
 * to glyph indices (digits, fullwidth letters, animation frames), so the fonts keep their
 * character ranges contiguous; the index of a glyph is its position in the file.
 *
 * .bmf layout, big-endian as read by DataInputStream:
 *
 *   int    magic    0x424D4601 ("BMF" followed by version 1)
 *   byte   ascent   signed, <= 0: top of the line box relative to the baseline
 *   byte   descent  signed, > ascent: bottom of the line box relative to the baseline
 *   ushort count    number of glyphs, at least 1
 *   count times:
 *     ushort char     char code; strictly ascending through the file
 *     ubyte  advance  0..127, pixels the pen moves after the glyph
 *     ubyte  width    box width in pixels; 0 makes the glyph blank
 *     ubyte  height   box height above the baseline; 0 makes the glyph blank
 *     int    colour   0x00RRGGBB fill colour
 *
 * A missing resource, a wrong magic number or a short file throw IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private static final int MAGIC = 0x424D4601;

    /** Top of the line box relative to the baseline; negative, e.g. -9. */
    public final int ascent;
    /** Bottom of the line box relative to the baseline, e.g. 2. */
    public final int descent;
    /** descent - ascent. */
    public final int lineHeight;
    /**
     * The smallest advance over all glyphs, blank ones included, so that a pixel width divided
     * by it bounds the number of characters that fit. May be 0 (zero-width space).
     */
    public final int charWidth;
    /** Pen advance of each glyph, by glyph index. */
    public final byte[] advances;

    private final char[] codes;
    private final byte[] widths;
    private final byte[] heights;
    private final int[] colours;

    public BitmapFont(String resource) throws IOException {
        InputStream stream = getClass().getResourceAsStream(resource);
        if (stream == null) {
            throw new IOException("font not found: " + resource);
        }
        DataInputStream in = new DataInputStream(stream);
        int asc;
        int desc;
        int minAdvance = Integer.MAX_VALUE;
        char[] c;
        byte[] adv;
        byte[] w;
        byte[] h;
        int[] col;
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException("not a font: " + resource);
            }
            asc = in.readByte();
            desc = in.readByte();
            int count = in.readUnsignedShort();
            c = new char[count];
            adv = new byte[count];
            w = new byte[count];
            h = new byte[count];
            col = new int[count];
            for (int i = 0; i < count; i++) {
                c[i] = in.readChar();
                int advance = in.readUnsignedByte();
                adv[i] = (byte) advance;
                if (advance < minAdvance) {
                    minAdvance = advance;
                }
                w[i] = (byte) in.readUnsignedByte();
                h[i] = (byte) in.readUnsignedByte();
                col[i] = in.readInt();
            }
        } finally {
            in.close();
        }
        ascent = asc;
        descent = desc;
        lineHeight = desc - asc;
        charWidth = minAdvance;
        codes = c;
        advances = adv;
        widths = w;
        heights = h;
        colours = col;
    }

    /**
     * Binary search over the sorted char codes; -1 when the font has no glyph for c.
     */
    public int glyphIndex(char c) {
        int lo = 0;
        int hi = codes.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            char m = codes[mid];
            if (m < c) {
                lo = mid + 1;
            } else if (m > c) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * False for blank glyphs (zero width or height), which only move the pen, and for indices
     * outside the font.
     */
    public boolean isDrawable(int index) {
        return index >= 0 && index < codes.length && widths[index] != 0 && heights[index] != 0;
    }

    /**
     * Advance of c, or 0 when the font has no glyph for it.
     */
    public int charWidth(char c) {
        int index = glyphIndex(c);
        return index < 0 ? 0 : advances[index];
    }

    /**
     * Sum of the advances; characters missing from the font count as 0.
     */
    public int stringWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    /**
     * Fills the glyph's box with its left edge at x and its bottom on baselineY; blank glyphs
     * and invalid indices draw nothing. Changes the Graphics colour.
     */
    public void drawGlyph(Graphics g, int index, int x, int baselineY) {
        if (!isDrawable(index)) {
            return;
        }
        int h = heights[index] & 0xFF;
        g.setColor(colours[index]);
        g.fillRect(x, baselineY - h, widths[index] & 0xFF, h);
    }

    /**
     * Horizontal anchor bits as in Graphics: 4 (LEFT) draws at x, 1 (HCENTER) shifts left by the
     * rounded-up half advance (as Sprite2.setPosition does), 8 (RIGHT) by the whole advance. The
     * vertical position is always the baseline (callers pass BASELINE, 64). For advance 7 and
     * anchor 65 the glyph starts at x - 4.
     */
    public void drawGlyphAnchored(Graphics g, int index, int x, int baselineY, int anchor) {
        if (index < 0 || index >= codes.length) {
            return;
        }
        if ((anchor & 4) == 0) {
            if ((anchor & 1) != 0) {
                x -= (advances[index] + 1) / 2;
            } else if ((anchor & 8) != 0) {
                x -= advances[index];
            }
        }
        drawGlyph(g, index, x, baselineY);
    }
}
