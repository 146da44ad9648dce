// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class Background {
    private boolean depthClearEnable = true;
    private boolean colorClearEnable = true;

    public void setDepthClearEnable(boolean enable) {
        this.depthClearEnable = enable;
    }

    public void setColorClearEnable(boolean enable) {
        this.colorClearEnable = enable;
    }
}
