/*
 * Lays out one line of bitmap-font text as glyph indices with x offsets, up to a fixed capacity.
 * The set methods reset the line and append characters, moving cursorX by each glyph's advance;
 * setPosition sets the on-screen origin from anchor flags; paint draws the stored glyphs, either
 * directly or through an optional ItemRenderer. cursorX also serves as the line's width for
 * alignment and hit testing.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite2 implements SizedDrawable {

    final BitmapFont font;
    final int capacity;
    /**
     * Parallel arrays: the font glyph index and the x offset of each drawable glyph; only the
     * first glyphCount entries are valid.
     */
    final short[] glyphIds;
    final short[] glyphX;
    int glyphCount = 0;
    public int cursorX = 0;

    ItemRenderer effect = null;

    int posX;
    int posY;

    /**
     * Shared one-character buffer for appendChar; access is synchronized on the buffer because it
     * is static.
     */
    private static final char[] charBuf = new char[8];

    public Sprite2(BitmapFont font, int capacity) {
        this.font = font;
        this.capacity = capacity;
        glyphIds = new short[capacity];
        glyphX = new short[capacity];
    }

    public final Sprite2 setChar(char ch) {
        glyphCount = 0;
        cursorX = 0;
        return appendChar(ch);
    }

    public final Sprite2 setText(char[] text) {
        return setText(text, 0, text.length);
    }

    public final Sprite2 setText(char[] text, int offset, int length) {
        glyphCount = 0;
        cursorX = 0;
        return appendChars(text, offset, length);
    }

    /**
     * Text before each tab is placed at the position taken from the next array entry, so the array
     * needs one more entry than there are tabs. For "A\tB" with {0, 50}, A is placed at 0 and B at
     * 50. A trailing tab leaves no final segment.
     */
    public final Sprite2 setText(char[] text, int offset, int length, int[] tabStops) {
        if (tabStops == null) {
            return setText(text, offset, length);
        }
        glyphCount = 0;
        cursorX = 0;

        // Each tab moves the cursor to the next position given in the array.
        int tabIndex = 0;
        int segmentStart = offset;
        int i = 0;
        int charIndex = offset;
        while (i < length) {
            if (text[charIndex] == '\t') {
                cursorX = tabStops[tabIndex++];
                appendChars(text, segmentStart, charIndex - segmentStart);
                segmentStart = charIndex + 1;
            }
            i++;
            charIndex++;
        }
        if (segmentStart < offset + length) {
            cursorX = tabStops[tabIndex];
            appendChars(text, segmentStart, (offset + length) - segmentStart);
        }
        return this;
    }

    private Sprite2 appendChar(char ch) {
        synchronized (charBuf) {
            charBuf[0] = ch;
            appendChars(charBuf, 0, 1);
        }
        return this;
    }

    /**
     * Capacity is counted in source characters, so characters past the remaining slots are dropped
     * even if some would not have taken a slot. Characters missing from the font are skipped
     * without moving the cursor; non-drawable ones advance it but store no glyph.
     */
    private Sprite2 appendChars(char[] text, int offset, int length) {
        if (glyphCount + length > capacity) {
            length = capacity - glyphCount;
        }
        int i = 0;
        int charIndex = offset;
        while (i < length) {
            int glyph;
            if ((glyph = font.glyphIndex(text[charIndex])) != -1) {
                if (font.isDrawable(glyph)) {
                    glyphIds[glyphCount] = (short) glyph;
                    glyphX[glyphCount++] = (short) cursorX;
                }
                cursorX += font.advances[glyph];
            }
            i++;
            charIndex++;
        }
        return this;
    }

    /**
     * Overwrites glyph indices from slot 0 without changing glyphCount or positions; -1 entries
     * keep the current glyph.
     */
    public final Sprite2 setGlyphs(int[] glyphs, int offset, int length) {
        int idx = 0;
        int src = offset;
        while (idx < length) {
            int glyphId;
            if ((glyphId = glyphs[src]) != -1) {
                glyphIds[idx] = (short) glyphId;
            }
            idx++;
            src++;
        }
        return this;
    }

    /**
     * Copies glyph slots 0..length-1 into dst starting at offset.
     */
    public final Sprite2 copyGlyphs(int[] dst, int offset, int length) {
        int idx = 0;
        int dstIdx = offset;
        while (idx < length) {
            dst[dstIdx] = glyphIds[idx];
            idx++;
            dstIdx++;
        }
        return this;
    }

    public final Sprite2 clear() {
        glyphCount = 0;
        cursorX = 0;
        effect = null;
        return this;
    }

    public final Sprite2 setAnimation(ItemRenderer effect) {
        this.effect = effect;
        return this;
    }

    /**
     * Returns cursorX, the total advance of the text laid out so far.
     */
    public final int getWidth() {
        return cursorX;
    }

    public final int getFontHeight() {
        return font.lineHeight;
    }

    /**
     * The bits are the MIDP Graphics anchors: 4 (LEFT) and 64 (BASELINE) leave that axis
     * unchanged, 1 centers using the rounded-up half width, 8 right-aligns, and 16, 32 and 2 shift
     * by the font's top offset, bottom offset or half height. For width 41, anchor 1 and x 100,
     * posX becomes 79.
     */
    public final SizedDrawable setPosition(int originX, int originY, int alignment) {
        if ((alignment & Graphics.LEFT) == 0) {
            if ((alignment & Graphics.HCENTER) != 0) {
                originX -= (cursorX + 1) / 2;
            } else if ((alignment & Graphics.RIGHT) != 0) {
                originX -= cursorX;
            }
        }
        if ((alignment & Graphics.BASELINE) == 0) {
            if ((alignment & Graphics.TOP) != 0) {
                originY -= font.ascent;
            } else if ((alignment & Graphics.BOTTOM) != 0) {
                originY -= font.descent;
            } else if ((alignment & Graphics.VCENTER) != 0) {
                originY += font.lineHeight / 2;
            }
        }
        posX = originX;
        posY = originY;
        return this;
    }

    /**
     * Hit box spans the text's advance horizontally and the font's top-to-bottom offsets
     * vertically, relative to the aligned origin.
     */
    public final boolean contains(int px, int py) {
        return px >= posX && px < posX + cursorX
                && py >= posY + font.ascent && py < posY + font.descent;
    }

    public final void paint(Graphics g, int translateX, int translateY) {
        int originX = translateX + posX;
        int originY = translateY + posY;
        // An effect replaces normal glyph drawing completely.
        if (effect != null) {
            for (int i = 0; i < glyphCount; i++) {
                effect.drawIcon(font, g, glyphIds[i], originX + glyphX[i], originY);
            }
            return;
        }
        for (int i = 0; i < glyphCount; i++) {
            font.drawGlyph(g, glyphIds[i], originX + glyphX[i], originY);
        }
    }

    /**
     * Capacity is maxWidth divided by the font's character width, which is floored at 1 to avoid
     * division by zero; 120 pixels at width 6 gives 20 glyphs.
     */
    public static Sprite2 create(BitmapFont font, int maxWidth) {
        int charWidth;
        if ((charWidth = font.charWidth) < 1) {
            charWidth = 1;
        }
        return new Sprite2(font, maxWidth / charWidth);
    }

    /**
     * Capacity equals the string length, so the whole string always fits.
     */
    public static Sprite2 ofText(BitmapFont font, String text) {
        Sprite2 sprite;
        (sprite = new Sprite2(font, text.length())).setText(text.toCharArray());
        return sprite;
    }

    public static Sprite2[] create(BitmapFont font, int maxWidth, int count) {
        Sprite2[] sprites = new Sprite2[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = create(font, maxWidth);
        }
        return sprites;
    }
}
