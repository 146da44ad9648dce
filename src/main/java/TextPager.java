import javax.microedition.lcdui.Graphics;

public final class TextPager
extends ScrollList {
    private final Sprite2[] textDisplays;
    private final int lineSpacing;
    private final char[][] textLines;
    private final int[] textLineOffsets;
    private final int[] textLineLengths;
    private final ItemRenderer[] textLineAnimations;
    private int[] lineBreakFlags = null;

    public TextPager(BitmapFont bitmapFont, int n, int n2, int n3, boolean bl, int n4) {
        super(bitmapFont, n, n2, n3, bl, n4);
        this.lineSpacing = n4;
        this.textDisplays = Sprite2.create(bitmapFont, n2, this.visibleCount);
        this.textLines = new char[n][];
        this.textLineOffsets = new int[n];
        this.textLineLengths = new int[n];
        this.textLineAnimations = new ItemRenderer[n];
    }

    public final void clear() {
        int n = 0;
        while (n < this.itemCount) {
            this.textLines[n] = null;
            this.textLineAnimations[n] = null;
            ++n;
        }
        super.clear();
    }

    public final int addText(char[] cArray) {
        return this.addText(cArray, 0, cArray.length);
    }

    public final int addText(char[] cArray, int n, int n2) {
        if (this.itemCount < this.rowHeight) {
            this.textLines[this.itemCount] = cArray;
            this.textLineOffsets[this.itemCount] = n;
            this.textLineLengths[this.itemCount] = n2;
            int n3 = this.itemCount;
            ++this.itemCount;
            return n3;
        }
        return -1;
    }

    public final void setLineStyle(int n, ItemRenderer itemRenderer) {
        this.textLineAnimations[n] = itemRenderer;
    }

    public final void append(char[] cArray) {
        this.wrapLines(cArray, 0, cArray.length);
    }

    private void wrapLines(char[] cArray, int n, int n2) {
        int n3 = n;
        int n4 = n2;
        // trim trailing spaces and zero-width spaces
        while (n4 > n && (cArray[n4 - 1] == ' ' || cArray[n4 - 1] == '\u200b')) {
            --n4;
        }
        int n5 = n3;
        int n6 = 0;
        int n7 = 0;
        while (n3 < n4) {
            int n8;
            n5 = n3;
            while (n5 < n4 && ((n8 = cArray[n5]) != 32 && n8 != 8203 && n8 != 10)) {
                ++n5;
            }
            // line got too wide: emit it up to the previous word break
            if (this.tileSet.stringWidth(cArray, n6, n5 - n6) >= this.itemWidth && n6 < n3) {
                this.addText(cArray, n6, n7 - n6);
                n6 = n3;
            }
            if (n5 < n4 && cArray[n5] == '\n') {
                this.addText(cArray, n6, n5 - n6);
                n6 = n5 + 1;
            }
            n7 = n5;
            n3 = n5 + 1;
        }
        if (n5 == n4 && n5 - n6 > 0) {
            this.addText(cArray, n6, n5 - n6);
        }
    }

    protected final void updateScrollFlags() {
        super.updateScrollFlags();
        int n = 0;
        int n2 = this.scrollOffset;
        while (n < this.visibleCount) {
            if (n2 < this.itemCount) {
                this.textDisplays[n].setText(this.textLines[n2], this.textLineOffsets[n2], this.textLineLengths[n2], this.lineBreakFlags);
                this.textDisplays[n].setAnimation(this.textLineAnimations[n2]).setPosition(this.originX, this.itemY + n * (this.tileSet.lineHeight + this.lineSpacing), this.anchor | 0x40);
            } else {
                this.textDisplays[n].clear();
            }
            ++n;
            ++n2;
        }
    }

    protected final boolean handleKeys(boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        if (bl && (this.scrollOffset > 0 || this.wraps)) {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = this.itemCount - 1;
            }
        }
        if (bl2 && (this.scrollOffset + this.visibleCount < this.itemCount || this.wraps)) {
            ++this.scrollOffset;
            if (this.scrollOffset >= this.itemCount) {
                this.scrollOffset = 0;
            }
        }
        this.updateScrollFlags();
        return bl || bl2;
    }

    protected final boolean handlePointer(int n, int n2, boolean bl) {
        if (bl) {
            if (n2 < this.itemY + this.visibleCount / 2 * (this.tileSet.lineHeight + this.lineSpacing)) {
                this.handleKeys(true, false, false, false);
            } else {
                this.handleKeys(false, true, false, false);
            }
        }
        return true;
    }

    public final void paint(Graphics graphics, int n, int n2) {
        super.paint(graphics, n, n2);
        int n3 = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (n3 >= 0) {
            this.textDisplays[n3].paint(graphics, n, n2);
            --n3;
        }
    }
}
