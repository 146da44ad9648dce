/*
 * Hook that lets a list update each tick and draw its glyph icons itself.
 */
import javax.microedition.lcdui.Graphics;

public interface ItemRenderer {
    void update();

    void drawIcon(BitmapFont font, Graphics g, int glyph, int x, int y);

    void drawIconAnchored(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor);
}
