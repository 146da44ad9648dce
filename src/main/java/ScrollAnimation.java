/*
 * Draws each glyph moved forward in the font by an offset. The offset grows by step once every
 * period+1 calls to update and cycles through stepCount+1 values. With step 2 and stepCount 3, the
 * offset runs 0, 2, 4, 6, then back to 0.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollAnimation
implements ItemRenderer {
    private final int period;
    private final int step;
    private final int limit;
    private int offset;
    private int frameCounter;

    public ScrollAnimation(int period, int step, int stepCount) {
        this.period = period;
        this.step = step;
        this.limit = step * stepCount;
    }

    public final void drawIcon(BitmapFont font, Graphics g, int glyph, int x, int y) {
        font.drawGlyph(g, glyph + this.offset, x, y);
    }

    public final void drawIconAnchored(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor) {
        font.drawGlyphAnchored(g, glyph + this.offset, x, y, anchor);
    }

    public final void update() {
        --this.frameCounter;
        // frameCounter starts at 0, so the very first update already advances the offset.
        if (this.frameCounter < 0) {
            this.frameCounter = this.period;
            if (this.offset < this.limit) {
                this.offset += this.step;
            } else {
                this.offset = 0;
            }
        }
    }
}
