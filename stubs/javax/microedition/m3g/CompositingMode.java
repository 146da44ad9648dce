// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class CompositingMode {
    private int blending;
    private boolean depthTestEnable = true;
    private boolean depthWriteEnable = true;

    public void setBlending(int mode) {
        this.blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        this.depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        this.depthWriteEnable = enable;
    }
}
