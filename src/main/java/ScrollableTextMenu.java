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
    private ItemRenderer selectedAnimation = null;
    private ItemRenderer arrowAnimation = null;

    public ScrollableTextMenu(BitmapFont bitmapFont, int n, int n2, int n3, boolean bl, int n4) {
        super(bitmapFont, n, n2, n3, bl, n4);
        this.spacing = n4;
        this.items = Sprite2.create(bitmapFont, n2, this.visibleCount);
        this.texts = new char[n][];
        this.textOffsets = new int[n];
        this.textLengths = new int[n];
        this.itemIds = new int[n];
        this.setArrows('\u2191', '\u2193', '\u21a0', '\u219e');
    }

    public final void clear() {
        int n = 0;
        while (n < this.itemCount) {
            this.texts[n] = null;
            ++n;
        }
        super.clear();
    }

    public final void reset() {
        this.selectedIndex = 0;
        int n = 0;
        while (n < this.visibleCount) {
            this.items[n].setAnimation(null);
            ++n;
        }
        this.items[0].setAnimation(this.selectedAnimation);
        this.scrollOffset = 0;
        this.updateScrollFlags();
    }

    public final ScrollableTextMenu addItem(char[] cArray) {
        return this.addItemWithId(cArray, 0, cArray.length, this.itemCount);
    }

    public final ScrollableTextMenu addItem(char[] cArray, int n) {
        return this.addItemWithId(cArray, 0, cArray.length, n);
    }

    private ScrollableTextMenu addItemWithId(char[] cArray, int n, int n2, int n3) {
        if (this.itemCount < this.rowHeight) {
            this.texts[this.itemCount] = cArray;
            this.textOffsets[this.itemCount] = n;
            this.textLengths[this.itemCount] = n2;
            this.itemIds[this.itemCount] = n3;
            ++this.itemCount;
        }
        return this;
    }

    public final int getSelectedId() {
        return this.itemIds[this.selectedIndex];
    }

    protected final void selectById(int n) {
        this.selectItem(n, true);
    }

    private void selectItem(int n, boolean bl) {
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(null);
        int n2 = 0;
        while (n2 < this.itemCount) {
            if (this.itemIds[n2] == n) {
                this.selectedIndex = n2;
            }
            ++n2;
        }
        if (bl) {
            this.scrollOffset = 0;
            while (this.selectedIndex > this.scrollOffset && this.scrollOffset + this.visibleCount < this.itemCount) {
                ++this.scrollOffset;
            }
        }
        this.updateScrollFlags();
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(this.selectedAnimation);
    }

    private void setArrows(char c, char c2, char c3, char c4) {
        super.setArrowGlyphs(c, c2);
        this.leftArrowChar = this.tileSet.glyphIndex(c3);
        this.rightArrowChar = this.tileSet.glyphIndex(c4);
    }

    public final void setAnimations(ItemRenderer itemRenderer, ItemRenderer itemRenderer2, ItemRenderer itemRenderer3) {
        this.callback = itemRenderer3;
        this.selectedAnimation = itemRenderer;
        this.arrowAnimation = itemRenderer2;
    }

    protected final void updateScrollFlags() {
        super.updateScrollFlags();
        int n = 0;
        int n2 = this.scrollOffset;
        while (n < this.visibleCount) {
            if (this.texts[n2] != null) {
                this.items[n].setText(this.texts[n2], this.textOffsets[n2], this.textLengths[n2]);
                this.items[n].setPosition(this.originX, this.itemY + n * (this.tileSet.lineHeight + this.spacing), this.anchor | 0x40);
            }
            ++n;
            ++n2;
        }
        int n3 = this.selectedIndex - this.scrollOffset;
        this.arrowLeftX = 0;
        this.arrowRightX = this.items[n3].cursorX;
        // place the arrows around the selected item depending on its horizontal anchor
        if ((this.anchor & 4) == 0) {
            if ((this.anchor & 1) != 0) {
                this.arrowRightX /= 2;
                this.arrowLeftX = -this.arrowRightX;
            } else if ((this.anchor & 8) != 0) {
                this.arrowLeftX = -this.arrowRightX;
                this.arrowRightX = 0;
            }
        }
        this.arrowLeftX += this.originX - 4;
        this.arrowRightX += this.originX + 4;
        this.arrowY = this.itemY + n3 * (this.tileSet.lineHeight + this.spacing);
    }

    protected final boolean handleKeys(boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        if (!(bl || bl2)) {
            return false;
        }
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(null);
        this.selectedIndex = this.moveCursor(bl, bl2, this.selectedIndex);
        this.updateScrollFlags();
        this.items[this.selectedIndex - this.scrollOffset].setAnimation(this.selectedAnimation);
        return true;
    }

    protected final boolean handlePointer(int n, int n2, boolean bl) {
        int n3 = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (n3 >= 0) {
            if (this.items[n3].contains(n, n2)) {
                if (bl) {
                    this.selectItem(this.itemIds[n3 + this.scrollOffset], false);
                }
                return true;
            }
            --n3;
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

    public final void paint(Graphics graphics, int n, int n2) {
        super.paint(graphics, n, n2);
        int n3 = (this.itemCount < this.visibleCount ? this.itemCount : this.visibleCount) - 1;
        while (n3 >= 0) {
            this.items[n3].paint(graphics, n, n2);
            --n3;
        }
        if (this.leftArrowChar >= 0 && this.rightArrowChar >= 0) {
            if (this.arrowAnimation != null) {
                this.arrowAnimation.drawIconAnchored(this.tileSet, graphics, this.leftArrowChar, n + this.arrowLeftX, n2 + this.arrowY, 72);
                this.arrowAnimation.drawIconAnchored(this.tileSet, graphics, this.rightArrowChar, n + this.arrowRightX, n2 + this.arrowY, 68);
            } else {
                this.tileSet.drawGlyphAnchored(graphics, this.leftArrowChar, n + this.arrowLeftX, n2 + this.arrowY, 72);
                this.tileSet.drawGlyphAnchored(graphics, this.rightArrowChar, n + this.arrowRightX, n2 + this.arrowY, 68);
            }
        }
    }
}
