// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class Texture2D {
    private Image2D image;
    private int levelFilter;
    private int imageFilter;
    private int wrapS;
    private int wrapT;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }
}
