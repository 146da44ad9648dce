import javax.microedition.lcdui.Graphics;

public final class ShakeAnimation
implements ItemRenderer {
    private int phase = 0;
    private int amplitude = 0;
    private boolean direction = false;
    private final int axis;
    private final int pauseTicks;
    private int pauseCounter = 0;

    public ShakeAnimation() {
        this(0, 0);
    }

    public ShakeAnimation(int n) {
        this(n, 0);
    }

    public ShakeAnimation(int n, int n2) {
        this.axis = n;
        this.pauseTicks = n2;
    }

    public final void drawIcon(BitmapFont bitmapFont, Graphics graphics, int n, int n2, int n3) {
        switch (this.axis) {
            case 0: {
                bitmapFont.drawGlyph(graphics, n, n2, n3 + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude));
                break;
            }
            case 1: {
                bitmapFont.drawGlyph(graphics, n, n2 + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), n3);
            }
        }
        ++this.phase;
    }

    public final void drawIconAnchored(BitmapFont bitmapFont, Graphics graphics, int n, int n2, int n3, int n4) {
        switch (this.axis) {
            case 0: {
                bitmapFont.drawGlyphAnchored(graphics, n, n2, n3 + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), n4);
                break;
            }
            case 1: {
                bitmapFont.drawGlyphAnchored(graphics, n, n2 + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), n3, n4);
            }
        }
        ++this.phase;
    }

    public final void update() {
        this.phase = 0;
        if (this.pauseCounter > 0) {
            --this.pauseCounter;
            return;
        }
        this.pauseCounter = this.pauseTicks;
        if (this.direction) {
            ++this.amplitude;
            if (this.amplitude > 0) {
                this.direction = !this.direction;
            }
        } else {
            --this.amplitude;
            if (this.amplitude < 0) {
                this.direction = !this.direction;
            }
        }
    }
}
