/*
 * Jitters a glyph along one axis: axis 0 moves it vertically, axis 1 moves it horizontally, and
 * any other value draws nothing. update steps amplitude through -1, 0, 1, 0 and back, waiting
 * pauseTicks extra updates between steps. Within one frame, successive draw calls alternate
 * between -amplitude and +amplitude, so two glyphs drawn in turn move opposite ways.
 */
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

    public ShakeAnimation(int axis) {
        this(axis, 0);
    }

    public ShakeAnimation(int axis, int pauseTicks) {
        this.axis = axis;
        this.pauseTicks = pauseTicks;
    }

    public final void drawIcon(BitmapFont font, Graphics g, int glyph, int x, int y) {
        switch (this.axis) {
            case 0: {
                // update resets phase, so the first draw after it uses -amplitude and the second
                // uses +amplitude.
                font.drawGlyph(g, glyph, x, y + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude));
                break;
            }
            case 1: {
                font.drawGlyph(g, glyph, x + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), y);
            }
        }
        ++this.phase;
    }

    public final void drawIconAnchored(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor) {
        switch (this.axis) {
            case 0: {
                font.drawGlyphAnchored(g, glyph, x, y + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), anchor);
                break;
            }
            case 1: {
                font.drawGlyphAnchored(g, glyph, x + ((this.phase & 1) == 0 ? -this.amplitude : this.amplitude), y, anchor);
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
            // Starting from 0 and counting down gives -1, 0, 1, 0, -1, because direction flips
            // only once amplitude passes zero.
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
