// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
// Pixel data is not kept, since nothing is drawn.
package javax.microedition.m3g;

public class Image2D {
    private int format;
    private int width;
    private int height;

    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this(format, width, height);
    }

    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public void set(int x, int y, int width, int height, byte[] image) {
    }
}
