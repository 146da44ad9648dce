// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

/**
 * Records target, viewport and camera only; both render methods have empty bodies, unlike M3G,
 * which draws into the bound target.
 */
public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Object target;
    private Camera camera;
    private Transform cameraTransform;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void releaseTarget() {
        this.target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.viewportX = x;
        this.viewportY = y;
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
    }
}
