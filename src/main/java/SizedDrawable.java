import javax.microedition.lcdui.Graphics;

/**
 * Something that paints itself at a point and reports its width.
 */
public interface SizedDrawable {
    public void paint(Graphics graphics, int x, int y);

    public int getWidth();
}
