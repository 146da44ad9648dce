// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public abstract class Object3D {
    // Only VertexBuffer is ever duplicated by the game; it overrides this.
    public Object3D duplicate() {
        return null;
    }
}
