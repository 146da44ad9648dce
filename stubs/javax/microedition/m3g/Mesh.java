// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }
}
