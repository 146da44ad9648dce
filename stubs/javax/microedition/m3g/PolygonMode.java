// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class PolygonMode {
    private boolean perspectiveCorrectionEnable;
    private int culling;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        this.perspectiveCorrectionEnable = enable;
    }

    public void setCulling(int mode) {
        this.culling = mode;
    }
}
