/*
 * A solid rectangle in one color and size that can be drawn as a SizedDrawable.
 */
import javax.microedition.lcdui.Graphics;

public final class Backdrop implements SizedDrawable {

    private final int color;
    private int width;
    private int height;
    private int x;
    private int y;

    public Backdrop(int color, int width, int height) {
        this.color = color;
        setSize(width, height);
    }

    private void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final void paint(Graphics g, int translateX, int translateY) {
        g.setColor(color);
        // The stored position is offset by the translation passed to paint.
        g.fillRect(x + translateX, y + translateY, width, height);
    }
}
