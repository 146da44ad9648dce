/*
 * A read-only scrolling text view built on ScrollList. Lines are stored as slices of the caller's
 * char arrays, each with an optional renderer, and a pool of visibleCount sprites shows the lines
 * from scrollOffset onward. append breaks a text into lines that fit the width and adds them
 * through addText. Keys and pointer presses scroll the whole view one line at a time, and every
 * scroll refills the sprites through updateScrollFlags.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
extends ScrollList {
    private final Sprite2[] textDisplays;
    private final int lineSpacing;
    private final char[][] textLines;
    private final int[] textLineOffsets;
    private final int[] textLineLengths;
    private final ItemRenderer[] textLineAnimations;
    private int[] tabStops = null;

    public TextPager(BitmapFont font, int rows, int width, int maxHeight, boolean wrap, int rowGap) {
        super(font, rows, width, maxHeight, wrap, rowGap);
        this.lineSpacing = rowGap;
        this.textDisplays = Sprite2.create(font, width, this.visibleCount);
        this.textLines = new char[rows][];
        this.textLineOffsets = new int[rows];
        this.textLineLengths = new int[rows];
        this.textLineAnimations = new ItemRenderer[rows];
    }

    public final void clear() {
        int line = 0;
        while (line < this.itemCount) {
            this.textLines[line] = null;
            this.textLineAnimations[line] = null;
            ++line;
        }
        super.clear();
    }

    public final int addText(char[] text) {
        return this.addText(text, 0, text.length);
    }

    public final int addText(char[] text, int offset, int length) {
        if (this.itemCount < this.capacity) {
            // Only the array reference is stored, so later changes to the caller's array show in
            // the text. The method returns the new line index for use with setLineStyle, or -1
            // once capacity is reached.
            this.textLines[this.itemCount] = text;
            this.textLineOffsets[this.itemCount] = offset;
            this.textLineLengths[this.itemCount] = length;
            int index = this.itemCount;
            ++this.itemCount;
            return index;
        }
        return -1;
    }

    public final void setLineStyle(int line, ItemRenderer animation) {
        // The style takes effect when updateScrollFlags next fills the slot that shows this line.
        this.textLineAnimations[line] = animation;
    }

    public final void append(char[] text) {
        this.wrapLines(text, 0, text.length);
    }

    /**
     * Greedy word wrap in which a word ends at a space, a zero-width space or a newline. A line is
     * emitted as soon as the next word would make it reach itemWidth, and a word wider than
     * itemWidth stays unbroken on its own line. With 6-pixel chars and itemWidth 50, "aaa bbb ccc"
     * gives "aaa bbb" (42 pixels, since adding "ccc" reaches 66) and then "ccc".
     */
    private void wrapLines(char[] text, int start, int end) {
        int wordStart = start;
        int textEnd = end;
        // trim trailing spaces and zero-width spaces
        while (textEnd > start && (text[textEnd - 1] == ' ' || text[textEnd - 1] == '\u200b')) {
            --textEnd;
        }
        int wordEnd = wordStart;
        int lineStart = 0;
        int prevWordEnd = 0;
        while (wordStart < textEnd) {
            int ch;
            wordEnd = wordStart;
            while (wordEnd < textEnd && ((ch = text[wordEnd]) != ' ' && ch != '\u200b' && ch != '\n')) {
                ++wordEnd;
            }
            // line got too wide: emit it up to the previous word break
            if (this.font.stringWidth(text, lineStart, wordEnd - lineStart) >= this.itemWidth && lineStart < wordStart) {
                this.addText(text, lineStart, prevWordEnd - lineStart);
                lineStart = wordStart;
            }
            // A newline ends the line at once, and the newline belongs to neither line.
            if (wordEnd < textEnd && text[wordEnd] == '\n') {
                this.addText(text, lineStart, wordEnd - lineStart);
                lineStart = wordEnd + 1;
            }
            prevWordEnd = wordEnd;
            wordStart = wordEnd + 1;
        }
        // An empty or all-space text adds nothing, and neither does the part after a final
        // newline; lines beyond capacity are dropped by addText.
        if (wordEnd == textEnd && wordEnd - lineStart > 0) {
            this.addText(text, lineStart, wordEnd - lineStart);
        }
    }

    protected final void updateScrollFlags() {
        super.updateScrollFlags();
        int slot = 0;
        int line = this.scrollOffset;
        while (slot < this.visibleCount) {
            // Slots past the last line are cleared so that a short page shows no leftover text.
            if (line < this.itemCount) {
                this.textDisplays[slot].setText(this.textLines[line], this.textLineOffsets[line], this.textLineLengths[line], this.tabStops);
                this.textDisplays[slot].setAnimation(this.textLineAnimations[line]).setPosition(this.originX, this.itemY + slot * (this.font.lineHeight + this.lineSpacing), this.anchor | 0x40);
            } else {
                this.textDisplays[slot].clear();
            }
            ++slot;
            ++line;
        }
    }

    protected final boolean handleKeys(boolean up, boolean down, boolean left, boolean right) {
        if (up && (this.scrollOffset > 0 || this.wraps)) {
            --this.scrollOffset;
            if (this.scrollOffset < 0) {
                this.scrollOffset = this.itemCount - 1;
            }
        }
        if (down && (this.scrollOffset + this.visibleCount < this.itemCount || this.wraps)) {
            ++this.scrollOffset;
            if (this.scrollOffset >= this.itemCount) {
                this.scrollOffset = 0;
            }
        }
        this.updateScrollFlags();
        return up || down;
    }

    protected final boolean handlePointer(int x, int y, boolean press) {
        if (press) {
            // A press in the upper half of the rows scrolls up and one in the lower half scrolls
            // down. With 5 rows, lineHeight 10 and spacing 2, the boundary is itemY + 24, because
            // 5 / 2 truncates to 2. Every pointer event is reported as handled.
            if (y < this.itemY + this.visibleCount / 2 * (this.font.lineHeight + this.lineSpacing)) {
                this.handleKeys(true, false, false, false);
            } else {
                this.handleKeys(false, true, false, false);
            }
        }
        return true;
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        int slot = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (slot >= 0) {
            this.textDisplays[slot].paint(g, x, y);
            --slot;
        }
    }
}
