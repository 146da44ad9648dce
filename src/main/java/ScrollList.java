/*
 * Base for a list of font rows with a scroll window and up and down arrow glyphs, shown while rows
 * lie above or below the window. setPosition must run before pointer input or painting, as it
 * derives the item box, arrow positions and scroll flags from the anchor. Subclasses handle
 * pointer and key actions and call moveCursor to step a cursor while keeping it visible. Keys are
 * throttled so that a held key acts once every four calls.
 */
import javax.microedition.lcdui.Graphics;

public abstract class ScrollList implements SizedDrawable {
    protected final BitmapFont font;
    public final int itemWidth;
    protected final int itemHeight;
    protected final int capacity;
    protected final int visibleCount;
    protected int itemCount;
    protected final boolean wraps;
    protected final int gap;
    protected int scrollOffset = 0;
    protected boolean canScrollUp = false;
    protected boolean canScrollDown = false;
    protected int originX = 0;
    protected int itemX = 0;
    protected int itemY = 0;
    protected int anchor = 20;
    protected int centerX;
    protected int textTopY = 0;
    protected int textBottomY = 0;
    protected int upGlyph;
    protected int downGlyph;
    private int keyDelay = 0;
    public ItemRenderer callback = null;

    protected ScrollList(BitmapFont font, int rows, int width, int maxHeight, boolean wrap, int rowGap) {
        // Fits as many rows as maxHeight allows: 50 pixels with lineHeight 10 and gap 2 give (50 +
        // 2) / 12 = 4 rows, which are 4 * 10 + 3 * 2 = 46 pixels high.
        this(font, rows, countVisible(maxHeight, font.lineHeight, rowGap), width, totalHeight(countVisible(maxHeight, font.lineHeight, rowGap), font.lineHeight, rowGap), wrap, rowGap);
    }

    protected ScrollList(BitmapFont font, int rows, int maxVisible, int width, int height, boolean wrap, int rowGap) {
        this.font = font;
        this.capacity = rows;
        if (maxVisible < rows) {
            this.visibleCount = maxVisible;
        } else {
            this.visibleCount = rows;
        }

        this.itemWidth = width;
        this.itemHeight = height;
        this.wraps = wrap;
        this.gap = rowGap;
        // paint skips an arrow whose glyph index is negative.
        this.setArrowGlyphs('\u2191', '\u2193');
    }

    public void clear() {
        // Scroll offset and flags keep their values until reset or setPosition is called.
        this.itemCount = 0;
    }

    public void reset() {
        this.keyDelay = 0;
        this.scrollOffset = 0;
        this.updateScrollFlags();
    }

    public final void setArrowGlyphs(char upChar, char downChar) {
        this.upGlyph = this.font.glyphIndex(upChar);
        this.downGlyph = this.font.glyphIndex(downChar);
    }

    public final int getWidth() {
        return this.itemWidth;
    }

    public final SizedDrawable setPosition(int x, int y, int anchor) {
        this.originX = x;
        this.anchor = anchor;
        this.itemX = x;
        this.itemY = y;
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                this.itemX -= this.itemWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                this.itemX -= this.itemWidth;
            }
        }

        // With ascent 8 and y 100, TOP gives itemY 92 and textTopY 100, while VCENTER with
        // itemHeight 46 gives itemY 100 - 23 - 8 = 69.
        if ((anchor & Graphics.BASELINE) == 0) {
            if ((anchor & Graphics.TOP) != 0) {
                this.itemY -= this.font.ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                this.itemY -= this.itemHeight - this.font.descent;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                this.itemY -= this.itemHeight / 2 + this.font.ascent;
            } else if ((anchor & 0x8000) != 0) {
                // Center on the height actually used by the current items
                this.itemY -= totalHeight(this.itemCount, this.font.lineHeight, this.gap) / 2 + this.font.ascent;
            }
        }

        // Cached for the arrows: both sit on centerX, the up arrow at textTopY and the down arrow
        // at textBottomY.
        this.centerX = this.itemX + this.itemWidth / 2;
        this.textTopY = this.itemY + this.font.ascent;
        this.textBottomY = this.itemY + this.itemHeight;
        this.updateScrollFlags();
        return this;
    }

    public final boolean pointerPressed(int x, int y, boolean press) {
        int width = this.itemWidth;
        // A press within 4 pixels of centerX and in the 8 pixels just above textTopY or
        // textBottomY acts like an up or down key, still subject to the key delay.
        if (press && x >= this.centerX - 4 && x < this.centerX + 4) {
            if (this.canScrollUp && y >= this.textTopY - 8 && y < this.textTopY) {
                this.handleKeyInput(true, false, false, false);
            } else if (this.canScrollDown && y >= this.textBottomY - 8 && y < this.textBottomY) {
                this.handleKeyInput(false, true, false, false);
            }
        }

        // Other hits reach handlePointer only inside itemCount rows of lineHeight plus gap,
        // starting at itemY + ascent; everything else returns false.
        return x >= this.itemX && x < this.itemX + width && y >= this.itemY + this.font.ascent && y < this.itemY + this.font.ascent + this.itemCount * (this.font.lineHeight + this.gap) ? this.handlePointer(x, y, press) : false;
    }

    protected abstract boolean handlePointer(int x, int y, boolean press);

    protected void updateScrollFlags() {
        this.canScrollUp = this.scrollOffset > 0;
        // An offset of 2 with 4 visible rows out of 7 items gives 6 < 7, so the down arrow shows.
        this.canScrollDown = this.scrollOffset + this.visibleCount < this.itemCount;
    }

    /**
     * Steps current by one, wrapping only when wraps is set, and moves scrollOffset just enough to
     * keep it visible. With 10 items and 4 visible, moving down to 5 from offset 0 sets the offset
     * to 5 - 4 + 1 = 2, and wrapping up from 0 to 9 sets it to 10 - 4 = 6. The scroll flags are
     * not updated here.
     */
    protected final int moveCursor(boolean up, boolean down, int current) {
        if (up) {
            if (current > 0 || this.wraps) {
                --current;
                if (current < 0) {
                    current = this.itemCount - 1;
                }
            }

            if (this.itemCount > this.visibleCount) {
                if (current == this.itemCount - 1) {
                    this.scrollOffset = this.itemCount - this.visibleCount;
                } else if (current < this.scrollOffset) {
                    this.scrollOffset = current;
                }
            }
        }

        if (down) {
            if (current < this.itemCount - 1 || this.wraps) {
                ++current;
                if (current > this.itemCount - 1) {
                    current = 0;
                }
            }

            if (this.itemCount > this.visibleCount) {
                if (current == 0) {
                    this.scrollOffset = 0;
                } else if (current - this.visibleCount + 1 > this.scrollOffset) {
                    this.scrollOffset = current - this.visibleCount + 1;
                }
            }
        }

        return current;
    }

    protected abstract boolean handleKeys(boolean up, boolean down, boolean left, boolean right);

    public final boolean handleKeyInput(boolean up, boolean down, boolean left, boolean right) {
        boolean handled = false;
        if (up || down || left || right) {
            // Held keys repeat only every few calls
            if (this.keyDelay > 0) {
                --this.keyDelay;
            } else {
                // The next three calls with a key held only count down, so actions fire on calls
                // 1, 5, 9 and so on.
                this.keyDelay = 3;
                handled = this.handleKeys(up, down, left, right);
            }
        } else {
            // Releasing all keys lets the next press act at once.
            this.keyDelay = 0;
        }

        return handled;
    }

    public void tick() {
        if (this.callback != null) {
            this.callback.update();
        }

    }

    public void paint(Graphics g, int x, int y) {
        // Anchor 65 is HCENTER | BASELINE; when a callback is set, it draws the icon instead of
        // the font.
        if (this.canScrollUp && this.upGlyph >= 0) {
            if (this.callback != null) {
                this.callback.drawIconAnchored(this.font, g, this.upGlyph, x + this.centerX, y + this.textTopY, 65);
            } else {
                this.font.drawGlyphAnchored(g, this.upGlyph, x + this.centerX, y + this.textTopY, 65);
            }
        }

        if (this.canScrollDown && this.downGlyph >= 0) {
            if (this.callback != null) {
                this.callback.drawIconAnchored(this.font, g, this.downGlyph, x + this.centerX, y + this.textBottomY, 65);
            } else {
                this.font.drawGlyphAnchored(g, this.downGlyph, x + this.centerX, y + this.textBottomY, 65);
            }
        }
    }

    public static int totalHeight(int count, int rowHeight, int gap) {
        int height = count * rowHeight;
        if (count > 1) {
            // Gaps lie only between rows: 3 rows of 10 with gap 2 take 34 pixels, and 0 rows take
            // 0.
            height += (count - 1) * gap;
        }

        return height;
    }

    public static int countVisible(int maxHeight, int rowHeight, int gap) {
        // Adding one gap covers the missing trailing gap, so 46 pixels fit (46 + 2) / 12 = 4 rows
        // of 10 with gap 2.
        return (maxHeight + gap) / (rowHeight + gap);
    }
}
