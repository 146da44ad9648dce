/*
 * A selectable menu built on ScrollList that stores its items as char-array slices with integer
 * ids. A fixed pool of visibleCount sprites shows the items from scrollOffset onward.
 * selectedIndex is an absolute item index, and its sprite slot is selectedIndex - scrollOffset.
 * When the selection moves, the selected animation is taken off the old slot before the index
 * changes, and it is put on the new slot after updateScrollFlags has refilled the sprites.
 * updateScrollFlags also places two side arrows around the selected row, and paint draws them
 * after the items.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextMenu
extends ScrollList {
    private final Sprite2[] items;
    private final int spacing;
    private final char[][] texts;
    private final int[] textOffsets;
    private final int[] textLengths;
    private final int[] itemIds;
    private int selectedIndex;
    private int arrowLeftX;
    private int arrowRightX;
    private int arrowY;
    private int leftArrowChar;
    private int rightArrowChar;
    /**
     * Attached only to the sprite of the selected row; reset, selectItem and handleKeys move it
     * between slots.
     */
    private ItemRenderer selectedAnimation = null;
    private ItemRenderer arrowAnimation = null;

    public ScrollableTextMenu(BitmapFont font, int rows, int width, int maxHeight, boolean wrap, int rowGap) {
        super(font, rows, width, maxHeight, wrap, rowGap);
        this.spacing = rowGap;
        this.items = Sprite2.create(font, width, this.visibleCount);
        this.texts = new char[rows][];
        this.textOffsets = new int[rows];
        this.textLengths = new int[rows];
        this.itemIds = new int[rows];
        // The arrow glyph indexes are looked up once through the font here; paint draws the side
        // arrows only when both indexes are non-negative.
        this.setArrows('\u2191', '\u2193', '\u21a0', '\u219e');
    }

    /**
     * Only entries below itemCount are nulled, since higher entries were never filled.
     */
    public final void clear() {
        int item = 0;
        while (item < this.itemCount) {
            this.texts[item] = null;
            ++item;
        }
        super.clear();
    }

    /**
     * Every slot loses the selected animation first, because the previously selected slot is not
     * tracked on its own.
     */
    public final void reset() {
        this.selectedIndex = 0;
        int slot = 0;
        while (slot < this.visibleCount) {
            this.items[slot].setAnimation(null);
            ++slot;
        }
        this.items[0].setAnimation(this.selectedAnimation);
        this.scrollOffset = 0;
        this.updateScrollFlags();
    }

    /**
     * The id defaults to the current item count, so items added this way get ids 0, 1, 2 in
     * insertion order.
     */
    public final ScrollableTextMenu addItem(char[] text) {
        return this.addItemWithId(text, 0, text.length, this.itemCount);
    }

    public final ScrollableTextMenu addItem(char[] text, int id) {
        return this.addItemWithId(text, 0, text.length, id);
    }

    /**
     * Once capacity items exist, further calls are ignored silently; returning this lets calls be
     * chained.
     */
    private ScrollableTextMenu addItemWithId(char[] text, int offset, int length, int id) {
        if (this.itemCount < this.capacity) {
            this.texts[this.itemCount] = text;
            this.textOffsets[this.itemCount] = offset;
            this.textLengths[this.itemCount] = length;
            this.itemIds[this.itemCount] = id;
            ++this.itemCount;
        }
        return this;
    }

    public final int getSelectedId() {
        return this.itemIds[this.selectedIndex];
    }

    protected final void selectById(int id) {
        this.selectItem(id, true);
    }

    /**
     * Every item is scanned and the last one with a matching id wins; an unknown id keeps the old
     * selection but still refreshes the rows.
     */
    private void selectItem(int id, boolean scrollToIt) {
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(null);
        int item = 0;
        while (item < this.itemCount) {
            if (this.itemIds[item] == id) {
                this.selectedIndex = item;
            }
            ++item;
        }
        if (scrollToIt) {
            // Scrolling restarts from the top and advances until the item is the first row or the
            // list end is reached. With 10 items, 4 visible rows and item 8 selected, the loop
            // stops at offset 6, which puts item 8 in slot 2.
            this.scrollOffset = 0;
            while (this.selectedIndex > this.scrollOffset && this.scrollOffset + this.visibleCount < this.itemCount) {
                ++this.scrollOffset;
            }
        }
        this.updateScrollFlags();
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(this.selectedAnimation);
    }

    private void setArrows(char upChar, char downChar, char leftChar, char rightChar) {
        super.setArrowGlyphs(upChar, downChar);
        this.leftArrowChar = this.font.glyphIndex(leftChar);
        this.rightArrowChar = this.font.glyphIndex(rightChar);
    }

    public final void setAnimations(ItemRenderer selected, ItemRenderer arrows, ItemRenderer scrollArrows) {
        this.callback = scrollArrows;
        this.selectedAnimation = selected;
        this.arrowAnimation = arrows;
    }

    protected final void updateScrollFlags() {
        super.updateScrollFlags();
        int slot = 0;
        int item = this.scrollOffset;
        while (slot < this.visibleCount) {
            // A null text leaves the slot as it was; otherwise each row sits one line height plus
            // spacing below the one before, with BASELINE added to the anchor.
            if (this.texts[item] != null) {
                this.items[slot].setText(this.texts[item], this.textOffsets[item], this.textLengths[item]);
                this.items[slot].setPosition(this.originX, this.itemY + slot * (this.font.lineHeight + this.spacing), this.anchor | 0x40);
            }
            ++slot;
            ++item;
        }
        int selectedSlot = this.selectedIndex - this.scrollOffset;
        this.arrowLeftX = 0;
        // The side arrows are measured from the selected sprite's cursorX, and each sits 4 pixels
        // outside the row.
        this.arrowRightX = this.items[selectedSlot].cursorX;
        // place the arrows around the selected item depending on its horizontal anchor
        if ((this.anchor & 4) == 0) {
            if ((this.anchor & 1) != 0) {
                // For centred text with cursorX 40, the arrows land at originX-24 and originX+24
                // once the margins below are added.
                this.arrowRightX /= 2;
                this.arrowLeftX = -this.arrowRightX;
            } else if ((this.anchor & 8) != 0) {
                // Right-aligned text extends leftward from originX, so the arrows go to originX -
                // cursorX - 4 and originX + 4.
                this.arrowLeftX = -this.arrowRightX;
                this.arrowRightX = 0;
            }
        }
        this.arrowLeftX += this.originX - 4;
        this.arrowRightX += this.originX + 4;
        this.arrowY = this.itemY + selectedSlot * (this.font.lineHeight + this.spacing);
    }

    protected final boolean handleKeys(boolean up, boolean down, boolean left, boolean right) {
        // Left or right alone is reported as not handled.
        if (!(up || down)) {
            return false;
        }
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(null);
        this.selectedIndex = this.moveCursor(up, down, this.selectedIndex);
        this.updateScrollFlags();
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(this.selectedAnimation);
        return true;
    }

    protected final boolean handlePointer(int x, int y, boolean press) {
        int slot = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (slot >= 0) {
            if (this.items[slot].contains(x, y)) {
                if (press) {
                    // The touched row's id is looked up again, so if ids repeat, the last item
                    // with that id becomes selected; no rescroll is needed.
                    this.selectItem(this.itemIds[slot + this.scrollOffset], false);
                }
                // A hit reports true even when press is false.
                return true;
            }
            --slot;
        }
        return false;
    }

    public final void tick() {
        super.tick();
        if (this.selectedAnimation != null) {
            this.selectedAnimation.update();
        }
        if (this.arrowAnimation != null) {
            this.arrowAnimation.update();
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);
        // Only slots that hold an item are painted.
        int slot = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (slot >= 0) {
            this.items[slot].paint(g, x, y);
            --slot;
        }
        if (this.leftArrowChar >= 0 && this.rightArrowChar >= 0) {
            if (this.arrowAnimation != null) {
                // Anchor 72 is RIGHT | BASELINE, which puts the left arrow's right edge at
                // arrowLeftX; 68 is LEFT | BASELINE, which puts the right arrow's left edge at
                // arrowRightX.
                this.arrowAnimation.drawIconAnchored(this.font, g, this.leftArrowChar, x + this.arrowLeftX, y + this.arrowY, 72);
                this.arrowAnimation.drawIconAnchored(this.font, g, this.rightArrowChar, x + this.arrowRightX, y + this.arrowY, 68);
            } else {
                this.font.drawGlyphAnchored(g, this.leftArrowChar, x + this.arrowLeftX, y + this.arrowY, 72);
                this.font.drawGlyphAnchored(g, this.rightArrowChar, x + this.arrowRightX, y + this.arrowY, 68);
            }
        }
    }
}
