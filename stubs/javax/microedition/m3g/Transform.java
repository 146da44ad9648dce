// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
// No matrix is kept: nothing reads the transforms back.
package javax.microedition.m3g;

public class Transform {
    public void setIdentity() {
    }

    public void postTranslate(float tx, float ty, float tz) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }
}
