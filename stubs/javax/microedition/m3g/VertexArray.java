// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
// set() keeps the last array passed to it.
package javax.microedition.m3g;

public class VertexArray {
    private int numVertices;
    private int numComponents;
    private int componentSize;
    private byte[] byteValues;
    private short[] shortValues;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        this.byteValues = values;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        this.shortValues = values;
    }
}
