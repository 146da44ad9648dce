// Stand-in for the JSR-184 (M3G) class of the same name: no 3D rendering happens;
// only the members MazeRenderer calls exist.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private static final int TEXTURE_UNITS = 4;

    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private float[] texCoordScales = new float[TEXTURE_UNITS];
    private float[][] texCoordBiases = new float[TEXTURE_UNITS][];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        this.texCoordScales[index] = scale;
        this.texCoordBiases[index] = bias;
    }

    // The copy gets its own arrays, so setting its texture coordinates
    // leaves the original unchanged.
    public Object3D duplicate() {
        VertexBuffer copy = new VertexBuffer();
        copy.positions = this.positions;
        copy.positionScale = this.positionScale;
        copy.positionBias = this.positionBias;
        System.arraycopy(this.texCoords, 0, copy.texCoords, 0, TEXTURE_UNITS);
        System.arraycopy(this.texCoordScales, 0, copy.texCoordScales, 0, TEXTURE_UNITS);
        System.arraycopy(this.texCoordBiases, 0, copy.texCoordBiases, 0, TEXTURE_UNITS);
        return copy;
    }
}
