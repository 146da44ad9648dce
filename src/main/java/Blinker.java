import javax.microedition.lcdui.Graphics;

/**
 * Blinking item renderer.
 */
public final class Blinker implements ItemRenderer
{
    private final int period;          // blink period in ticks
    private int counter = 0;           // tick counter
    private boolean visible = true;

    public Blinker(int period)
    {
        this.period = period;
    }

    public final void drawIcon(BitmapFont font, Graphics g, int index, int x, int y)
    {
        if (visible)
            font.drawGlyph(g, index, x, y);
    }

    public final void drawIconAnchored(BitmapFont font, Graphics g,
            int index, int x, int y, int anchor)
    {
        if (visible)
            font.drawGlyphAnchored(g, index, x, y, anchor);
    }

    // tick update, toggle visibility once the period has elapsed
    public final void update()
    {
        if (counter > 0)
            counter--;
        else
        {
            counter = period;
            visible = !visible;
        }
    }
}
