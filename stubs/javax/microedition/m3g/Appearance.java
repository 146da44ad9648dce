// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class Appearance {
    private Texture2D[] textures = new Texture2D[4];
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;

    public void setTexture(int index, Texture2D texture) {
        this.textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
