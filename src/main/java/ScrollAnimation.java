import javax.microedition.lcdui.Graphics;

public final class ScrollAnimation
implements ItemRenderer {
    private final int period;
    private final int step;
    private final int limit;
    private int offset;
    private int frameCounter;

    public ScrollAnimation(int n, int n2, int n3) {
        this.period = n;
        this.step = n2;
        this.limit = n2 * n3;
    }

    public final void drawIcon(BitmapFont bitmapFont, Graphics graphics, int n, int n2, int n3) {
        bitmapFont.drawGlyph(graphics, n + this.offset, n2, n3);
    }

    public final void drawIconAnchored(BitmapFont bitmapFont, Graphics graphics, int n, int n2, int n3, int n4) {
        bitmapFont.drawGlyphAnchored(graphics, n + this.offset, n2, n3, n4);
    }

    public final void update() {
        --this.frameCounter;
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
