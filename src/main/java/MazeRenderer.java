/*
 * Draws a pseudo-3D scene with M3G: a textured floor mesh built from an 8x8 grid of quads,
 * yaw-facing sprite quads and scrolling 2D layers. The constructor reads sprite textures, per-tile
 * quad offsets, layers and view parameters from one stream, and readState then bakes the map cell
 * bitmaps into the floor textures. Each frame, drawScene sets the camera, collects visible cells
 * and sprites into renderSprites using precomputed offset tables, and places the layers. paint
 * then draws the layers, the floor and that list in order. yawAngle, renderCount and layerY carry
 * state from drawScene into paint.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MazeRenderer extends GameCanvas {
    /**
     * Canvas height halved minus one; it sizes the layer area and shifts layer positions.
     */
    private final int halfHeight;
    private final short[] tileInfo;
    private final int textureCount;
    private final Texture2D[] textures;
    /**
     * Sampling step inside each 8x8 map cell bitmap: 1, 2, 4 or 8 from quality; larger steps give
     * coarser, smaller floor textures.
     */
    private final int pixelStep;
    /**
     * RGB bytes of the inherited 256-entry palette, refilled by readState.
     */
    private final byte[][] paletteRgb = new byte[256][3];
    /**
     * One entry per cell bitmap, each (8/pixelStep)^2 RGB triples; pixelStep 2 gives 4x4 samples,
     * 48 bytes.
     */
    private final byte[][] tileColors;
    /**
     * Floor textures for the central 4x4 block of mesh quads, each covering 32x32 map cells.
     */
    private final Image2D[][] tileImages = new Image2D[4][4];
    private Mesh mesh;
    /**
     * Sprite quads per tile def index 0..127, shifted by offset bits of the def's data; altBuffers
     * hold the same quads with mirrored u.
     */
    private final VertexBuffer[] normalBuffers = new VertexBuffer[128];
    private final VertexBuffer[] altBuffers = new VertexBuffer[128];
    private final IndexBuffer indexBuffer;
    private final Appearance appearance;
    private final Transform spriteTransform = new Transform();
    private final Graphics3D graphics3D = Graphics3D.getInstance();
    private final Camera camera;
    private final Transform cameraTransform;
    private float yawAngle = 0.0F;
    private int lastYaw = 0;
    private final Background background;
    private final boolean singleLayer;
    private final int baseOffset;
    private final TileLayer[] layers;
    private final int layerCount;
    private int[] layerX = new int[3];
    /**
     * Per-layer y draw offset, recomputed by drawScene and added in paint.
     */
    private int[] layerY = new int[3];
    /**
     * Signed layer row offsets read in readState, counted in 8-pixel rows.
     */
    private int[] layerRowOffsets = new int[3];
    private final int perspectiveBase;
    private final int angleRange;
    private final int sceneSeed;
    private final int depthLevel;
    private final int scaleShift;
    private final int minIndex;
    private final float tiltAngle;
    /**
     * Tables indexed 0..31 by folded yaw, holding cell offsets from the camera cell, filled by
     * LevelFactory.buildOffsetTables.
     */
    private final byte[][] offsetsX = new byte[32][];
    private final byte[][] offsetsY = new byte[32][];
    /**
     * Per-cell scratch for sorting; one cell can add at most 17 entries, its own tile frame plus
     * the sprites standing in it.
     */
    private final Sprite[] tempSprites = new Sprite[17];
    /**
     * Draw list built by drawScene and read by paint; renderCount is its used length.
     */
    private final Sprite[] renderSprites;
    private int renderCount = 0;

    /**
     * Reads the stream in a fixed order: a skipped block, tile indices, RGBA palette, sprite
     * textures, layer defs and image, then a 19 marker and view parameters. quality selects
     * pixelStep, layerMode the layer layout, and closeStream closes the input only when it is a
     * DataInputStream.
     */
    public MazeRenderer(int canvasWidth, int canvasHeight, int quality, int layerMode, DataInput input, boolean closeStream) throws IOException {
        super(canvasWidth, canvasHeight);
        this.halfHeight = canvasHeight / 2 - 1;
        switch (quality) {
            case 0:
                this.pixelStep = 1;
                break;
            case 1:
                this.pixelStep = 2;
                break;
            case 2:
                this.pixelStep = 4;
                break;
            default:
                this.pixelStep = 8;
                break;
        }
        // The leading int gives a block length; that block plus four more bytes are skipped.
        input.skipBytes(input.readInt() + 4);
        this.tileInfo = GameCanvas.readTileIndices(input, tileDefs);
        // 256 RGBA palette entries of four bytes each, the palette form Image2D expects.
        byte[] paletteData = new byte[1024];
        GameCanvas.readPalette(input, paletteData);
        this.textureCount = input.readUnsignedShort();
        this.textures = new Texture2D[this.textureCount];
        byte[] firstRows = new byte[this.textureCount];
        byte[] rowCounts = new byte[this.textureCount];
        byte[][] columnXs = new byte[this.textureCount][];
        byte[][] columnWidths = new byte[this.textureCount][];
        // Row table per texture: first filled row, row count, then each row's start column and
        // width within a 32x32 tile.
        for (int tex = 0; tex < this.textureCount; ++tex) {
            firstRows[tex] = input.readByte();
            int rowCount = input.readUnsignedByte();
            rowCounts[tex] = (byte) rowCount;
            columnXs[tex] = new byte[rowCount];
            columnWidths[tex] = new byte[rowCount];
            for (int row = 0; row < rowCount; ++row) {
                columnXs[tex][row] = input.readByte();
                columnWidths[tex][row] = input.readByte();
            }
        }
        byte[] pixels = new byte[1024];
        byte[] runBuffer = new byte[32];
        for (int tex = 0; tex < this.textureCount; ++tex) {
            // Cleared to index 0 so pixels outside the listed runs keep palette entry 0.
            int px = 1023;
            while (px >= 0) {
                pixels[px] = 0;
                px--;
            }
            int row = firstRows[tex];
            int rowsLeft = rowCounts[tex];
            while (rowsLeft > 0) {
                int rowStart = row * 32;
                int column = columnXs[tex][row - firstRows[tex]];
                int pixelsLeft = columnWidths[tex][row - firstRows[tex]];
                int runIndex = 0;
                // Each row's width must be at most 32, the size of runBuffer and of a tile row.
                input.readFully(runBuffer, 0, pixelsLeft);
                while (pixelsLeft > 0) {
                    pixels[rowStart + column] = runBuffer[runIndex++];
                    column++;
                    pixelsLeft--;
                }
                row++;
                rowsLeft--;
            }
            // RGBA-paletted 32x32 texture; filtering is base level with nearest sampling, and
            // wrapping is clamped both ways.
            this.textures[tex] = new Texture2D(new Image2D(100, 32, 32, pixels, paletteData));
            this.textures[tex].setFiltering(208, 210);
            this.textures[tex].setWrapping(240, 240);
        }
        TileDef[] defs = TileDef.readArray(input, false);
        Image image = GameCanvas.readImage(input);
        // A byte of 19 must follow the layer data; anything else rejects the stream.
        if (input.readByte() != 19) {
            throw new IOException();
        }
        this.perspectiveBase = input.readUnsignedByte();
        this.angleRange = input.readUnsignedByte();
        this.sceneSeed = input.readShort();
        this.depthLevel = input.readUnsignedByte();
        this.scaleShift = input.readUnsignedByte();
        this.minIndex = input.readUnsignedByte();
        float fieldOfView = input.readFloat();
        float farPlane = input.readFloat();
        this.tiltAngle = input.readFloat();
        if (closeStream && input instanceof DataInputStream) {
            ((DataInputStream) input).close();
        }
        this.buildMesh();
        this.camera = new Camera();
        // Near plane is 32 units, the camera height used in drawScene; field of view and far plane
        // come from the stream.
        this.camera.setPerspective(fieldOfView, (float) canvasWidth / canvasHeight, 32.0F, farPlane);
        this.graphics3D.setCamera(this.camera, null);
        this.cameraTransform = new Transform();
        this.background = new Background();
        this.background.setDepthClearEnable(false);
        this.background.setColorClearEnable(false);
        // 200 colour sets, so tileBitmapCount and every map cell value must stay below 200.
        this.tileColors = new byte[200][8 / this.pixelStep * (8 / this.pixelStep) * 3];
        // Sprite quad corners in x,y are (0,0), (0,-16), (16,0), (16,-16), drawn as one strip with
        // u,v (0,0), (0,1), (1,0), (1,1).
        VertexArray quadPositions = new VertexArray(4, 3, 1);
        byte[] quadPositionData = new byte[12];
        quadPositionData[4] = -16;
        quadPositionData[6] = 16;
        quadPositionData[9] = 16;
        quadPositionData[10] = -16;
        quadPositions.set(0, 4, quadPositionData);
        VertexArray quadTexCoords = new VertexArray(4, 2, 1);
        byte[] quadTexCoordData = new byte[8];
        quadTexCoordData[3] = 1;
        quadTexCoordData[4] = 1;
        quadTexCoordData[6] = 1;
        quadTexCoordData[7] = 1;
        quadTexCoords.set(0, 4, quadTexCoordData);
        VertexArray quadTexCoordsAlt = new VertexArray(4, 2, 1);
        byte[] quadTexCoordDataAlt = new byte[8];
        quadTexCoordDataAlt[0] = 1;
        quadTexCoordDataAlt[2] = 1;
        quadTexCoordDataAlt[3] = 1;
        quadTexCoordDataAlt[7] = 1;
        quadTexCoordsAlt.set(0, 4, quadTexCoordDataAlt);
        for (int s = 0; s < 128; ++s) {
            // Defs past index 0 with no base frame and no frames reuse the buffers of def 0
            // instead of getting their own.
            if (s > 0 && this.tileDefs[s].baseFrame == 0 && this.tileDefs[s].frameCount == 0) {
                this.normalBuffers[s] = this.normalBuffers[0];
                this.altBuffers[s] = this.altBuffers[0];
                continue;
            }
            int flags = this.tileDefs[s].data;
            this.normalBuffers[s] = new VertexBuffer();
            VertexBuffer buffer = this.normalBuffers[s];
            float[] origin = new float[3];
            // Offset from def data: bits 0..5 negated and halved give x, bits 6..11 halved give y.
            // Data 0x814 (low 20, next 32) gives x -10 and y 16, moving the quad to x -10..6, y
            // 0..16; negated odd values round down, so 21 gives -11.
            origin[0] = -(flags & 63) >> 1;
            origin[1] = (flags >> 6 & 63) >> 1;
            buffer.setPositions(quadPositions, 1.0F, origin);
            this.normalBuffers[s].setTexCoords(0, quadTexCoords, 1.0F, null);
            // The alternate buffer shares positions but uses mirrored texture coordinates
            this.altBuffers[s] = (VertexBuffer) ((Object3D) this.normalBuffers[s]).duplicate();
            this.altBuffers[s].setTexCoords(0, quadTexCoordsAlt, 1.0F, null);
        }
        // One strip of four vertices from vertex 0, shared by every sprite quad.
        this.indexBuffer = new TriangleStripArray(0, new int[] {4});
        // Sprite appearance: affine texturing, back faces culled, alpha blending; renderSprite
        // swaps in the texture for each sprite.
        PolygonMode polyMode;
        (polyMode = new PolygonMode()).setPerspectiveCorrectionEnable(false);
        polyMode.setCulling(160);
        CompositingMode compMode;
        (compMode = new CompositingMode()).setBlending(64);
        this.appearance = new Appearance();
        this.appearance.setPolygonMode(polyMode);
        this.appearance.setCompositingMode(compMode);
        // Fills offsetsX and offsetsY, and sizes the draw list from the returned value plus 16
        // spare slots.
        this.renderSprites = new Sprite[LevelFactory.buildOffsetTables(this.perspectiveBase, this.angleRange, this.sceneSeed, this.depthLevel, this.scaleShift, this.minIndex, this.halfHeight, this.offsetsX, this.offsetsY) + 16];
        for (int s = this.renderSprites.length - 1; s >= 0; --s) {
            this.renderSprites[s] = new Sprite();
        }
        for (int s = this.tempSprites.length - 1; s >= 0; --s) {
            this.tempSprites[s] = new Sprite();
        }
        // Layers get canvasHeight - halfHeight + 8 rows, e.g. 113 for a 208-pixel canvas
        // (halfHeight 103).
        this.layers = LevelFactory.createLayers(layerMode, canvasWidth, canvasHeight - this.halfHeight + 8, image, defs);
        this.layerCount = this.layers.length;
        // Vertical scroll for layer 0; for the same 208-pixel canvas this is 248 - 208 + 103 =
        // 143.
        this.baseOffset = 248 - canvasHeight + this.halfHeight;
        this.singleLayer = layerMode == 1;
    }

    /**
     * Builds the floor at height 0 from 64 quads of 256 units, columns -2..5 and rows -1..6,
     * covering x and z from -512 to 1536. Each quad has its own strip and appearance over one
     * shared vertex buffer, so the mesh has 64 submeshes.
     */
    private void buildMesh() {
        int v = 0;
        short[] vertices = new short[768];
        for (int row = -1; row <= 6; ++row) {
            for (int col = -2; col < 6; ++col) {
                // Corners per quad in strip order: (x, z-256), (x, z), (x+256, z-256), (x+256, z)
                // with x = col*256 and z = row*256.
                vertices[v++] = (short) (col * 256);
                vertices[v++] = 0;
                vertices[v++] = (short) (row * 256 - 256);
                vertices[v++] = (short) (col * 256);
                vertices[v++] = 0;
                vertices[v++] = (short) (row * 256);
                vertices[v++] = (short) (col * 256 + 256);
                vertices[v++] = 0;
                vertices[v++] = (short) (row * 256 - 256);
                vertices[v++] = (short) (col * 256 + 256);
                vertices[v++] = 0;
                vertices[v++] = (short) (row * 256);
            }
        }
        VertexArray positions;
        (positions = new VertexArray(256, 3, 2)).set(0, 256, vertices);
        int t = 0;
        byte[] texCoordData = new byte[512];
        for (int quad = 0; quad < 64; ++quad) {
            // Each quad maps its whole texture once, so one quad shows one 32x32-cell floor image.
            texCoordData[t++] = 0;
            texCoordData[t++] = 0;
            texCoordData[t++] = 0;
            texCoordData[t++] = 1;
            texCoordData[t++] = 1;
            texCoordData[t++] = 0;
            texCoordData[t++] = 1;
            texCoordData[t++] = 1;
        }
        VertexArray texCoords;
        (texCoords = new VertexArray(256, 2, 1)).set(0, 256, texCoordData);
        VertexBuffer buffer;
        (buffer = new VertexBuffer()).setPositions(positions, 1.0F, null);
        buffer.setTexCoords(0, texCoords, 1.0F, null);
        IndexBuffer[] strips = new IndexBuffer[64];
        for (int quad = 0; quad < 64; ++quad) {
            // Strip for a quad starts at vertex quad*4, matching the vertex order above.
            strips[quad] = new TriangleStripArray(quad * 4, new int[] {4});
        }
        // Floor skips depth test and depth writes; it is drawn before the sprites, which then
        // cover it.
        PolygonMode polyMode;
        (polyMode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
        polyMode.setCulling(160);
        CompositingMode compMode;
        (compMode = new CompositingMode()).setDepthTestEnable(false);
        compMode.setDepthWriteEnable(false);
        Appearance[] appearances = new Appearance[64];
        for (int gy = 0; gy < 4; gy++) {
            for (int gx = 0; gx < 4; gx++) {
                // Mutable RGB images 256/pixelStep pixels per side, filled by readState; pixelStep
                // 2 gives 128x128.
                tileImages[gy][gx] = new Image2D(99, 256 / this.pixelStep, 256 / this.pixelStep);
                Texture2D tex;
                (tex = new Texture2D(tileImages[gy][gx])).setFiltering(208, 210);
                tex.setWrapping(240, 240);
                // Quad index is (row + 1) * 8 + (col + 2); the central block is rows 1..4 and
                // columns 0..3, so gy,gx 0..3 land at (gy + 2) * 8 + (gx + 2).
                appearances[(gy + 2) * 8 + (gx + 2)] = new Appearance();
                appearances[(gy + 2) * 8 + (gx + 2)].setTexture(0, tex);
                appearances[(gy + 2) * 8 + (gx + 2)].setPolygonMode(polyMode);
                appearances[(gy + 2) * 8 + (gx + 2)].setCompositingMode(compMode);
            }
        }
        // Cells outside the central 4x4 block reuse the wrapped-around appearance
        int index = 0;
        for (int gy = -2; gy < 6; gy++) {
            for (int gx = -2; gx < 6; gx++) {
                if (gx < 0 || gy < 0 || gx >= 4 || gy >= 4) {
                    // (g + 4) % 4 maps -2..5 to 2,3,0,1,2,3,0,1, so gx -2 uses the texture of gx 2
                    // and gx 5 that of gx 1, repeating the 4x4 floor.
                    appearances[index] = appearances[((gy + 4) % 4 + 2) * 8 + ((gx + 4) % 4 + 2)];
                }
                index++;
            }
        }
        this.mesh = new Mesh(buffer, strips, appearances);
    }

    /**
     * Loads layer data, then rebuilds the floor textures from the inherited palette, tileBitmaps
     * and mapCells. With several layers each is preceded by its signed row offset; a single layer
     * reads none and leaves offset slot 0 unchanged.
     */
    protected final void readState(DataInput input) throws IOException {
        int l;
        if (!this.singleLayer) {
            int count = input.readUnsignedByte();
            // count must not exceed the three offset slots or the number of created layers.
            for (l = 0; l < count; ++l) {
                this.layerRowOffsets[l] = input.readByte();
                this.layers[l].load(input);
            }
        } else {
            this.layers[0].load(input);
        }
        this.layers[0].scrollTo(0, this.baseOffset);
        int c = 0;
        while (c < 256) {
            // Splits each ARGB palette int into R, G and B bytes; alpha is dropped since the floor
            // images are RGB.
            this.paletteRgb[c][0] = (byte) (super.palette[c] >> 16 & 255);
            this.paletteRgb[c][1] = (byte) (super.palette[c] >> 8 & 255);
            this.paletteRgb[c][2] = (byte) (super.palette[c] & 255);
            ++c;
        }
        for (int colorSet = 0; colorSet < this.tileBitmapCount; ++colorSet) {
            int idx = 0;
            // Samples every pixelStep-th pixel of the 8x8 bitmap in both axes; pixelStep 4 takes
            // x,y in {0,4}, giving four RGB triples.
            for (int y = 0; y < 8; y += this.pixelStep) {
                for (int x = 0; x < 8; x += this.pixelStep) {
                    byte[] rgb = this.paletteRgb[this.tileBitmaps[colorSet][y * 8 + x] & 255];
                    for (int ch = 0; ch < 3; ++ch) {
                        this.tileColors[colorSet][idx++] = rgb[ch];
                    }
                }
            }
        }
        int stepX = 8 / this.pixelStep;
        int stepY = 8 / this.pixelStep;
        for (int gy = 0; gy < 4; gy++) {
            // Each floor image covers a 32x32 block of the 128-wide map, so image (gy 1, gx 2)
            // starts at map row 32, column 64.
            int baseY = gy * 256 / 8;
            for (int gx = 0; gx < 4; gx++) {
                int baseX = gx * 256 / 8;
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        // Each map cell becomes a block of 8/pixelStep pixels per side in its
                        // colour set, so 32 cells fill 256/pixelStep pixels.
                        this.tileImages[gy][gx].set(x * stepX, y * stepY, stepX, stepY, this.tileColors[this.mapCells[(baseY + y) * 128 + baseX + x] & 255]);
                    }
                }
            }
        }
    }

    /**
     * Resets every layer, then scrolls layer 0 back to baseOffset as readState does.
     */
    public final void resume() {
        int l = 0;
        while (l < this.layerCount) {
            this.layers[l].reset();
            l++;
        }
        this.layers[0].scrollTo(0, this.baseOffset);
    }

    /**
     * Prepares one frame: positions are 16.16 fixed point, yaw runs 0..255 for a full turn, and
     * tilt shifts camera pitch and layer heights. It sets the camera, marks which sprites fall in
     * visited cells, fills renderSprites for paint and scrolls the layers by the yaw change.
     */
    public final void drawScene(int posX, int posY, int yaw, Sprite[] sprites, int count, int tilt) {
        // yaw 64 gives 64*360/256 + 90 = 180 degrees.
        this.yawAngle = (float) yaw * 360.0F / 256.0F + 90.0F;
        this.cameraTransform.setIdentity();
        // Camera sits 32 units above the floor plane at y 0.
        this.cameraTransform.postTranslate(posX / 65536.0F, 32.0F, posY / 65536.0F);
        this.cameraTransform.postRotate(this.yawAngle, 0.0F, -1.0F, 0.0F);
        this.cameraTransform.postRotate(this.tiltAngle - tilt / 4.0F, -1.0F, 0.0F, 0.0F);
        // Shifting by 21 drops 16 fraction bits and 5 more, so a cell is 32 world units;
        // 0x00A40000 (164.0) falls in cell 5.
        int camCellX = posX >> 21;
        int camCellY = posY >> 21;
        for (int s = count - 1; s >= 0; s--) {
            // Visibility is cleared first; only sprites found in a visited cell are set visible
            // below.
            Sprite sprite;
            (sprite = sprites[s]).cellX = sprites[s].x >> 21;
            sprite.cellY = sprites[s].y >> 21;
            sprite.visible = false;
        }
        // Fold the yaw into one quadrant to pick the visibility offset table
        int tableIndex = (yaw >> 1) & 31;
        // Quadrants 0 and 2 use the index directly, 1 and 3 mirror it: yaw 70 gives 35 & 31 = 3,
        // then 31 - 3 = 28.
        if (yaw < 128) {
            if (yaw >= 64) {
                tableIndex = 31 - tableIndex;
            }
        } else if (yaw >= 192) {
            tableIndex = 31 - tableIndex;
        }
        byte[] offX = this.offsetsX[tableIndex];
        byte[] offY = this.offsetsY[tableIndex];
        this.renderCount = 0;
        // Offsets are walked last to first; paint draws the list in collection order with no depth
        // buffer, so this order decides overlap.
        for (int o = offX.length - 1; o >= 0; --o) {
            int tx;
            int ty;
            // Offset signs per quadrant: +x+y for yaw 0..63, -x+y for 64..127, -x-y for 128..191,
            // +x-y for 192..255.
            if (yaw < 128) {
                if (yaw < 64) {
                    tx = camCellX + offX[o];
                    ty = camCellY + offY[o];
                } else {
                    tx = camCellX - offX[o];
                    ty = camCellY + offY[o];
                }
            } else if (yaw < 192) {
                tx = camCellX - offX[o];
                ty = camCellY - offY[o];
            } else {
                tx = camCellX + offX[o];
                ty = camCellY - offY[o];
            }
            int tempCount = 0;
            // Cells outside the 32x32 grid are skipped; the cell index is ty*32 + tx.
            if (tx >= 0 && tx < 32 && ty >= 0 && ty < 32) {
                int cellIndex = ty << 5 | tx;
                byte tileId = this.cellTypes[cellIndex];
                int i;
                // Frame 0 means the cell's tile draws nothing.
                if ((i = this.tileDefs[tileId].getFrame()) != 0) {
                    int sx = this.cellPosX[cellIndex];
                    int sy = this.cellPosY[cellIndex];
                    // Defs with data bit 12 set go straight to the list with depth 0, ahead of
                    // this cell's sorted entries; others join the distance sort.
                    if ((this.tileDefs[tileId].data >> 12 & 1) != 0) {
                        this.renderSprites[this.renderCount++].set(i, sx, sy, 0, (tileId & 511) << 12);
                    } else {
                        // Squared distance in whole units after dropping the 16 fraction bits.
                        int dx = sx - posX >> 16;
                        int dy = sy - posY >> 16;
                        this.tempSprites[tempCount++].set(i, sx, sy, dx * dx + dy * dy, (tileId & 511) << 12);
                    }
                }
                for (int s = count - 1; s >= 0; --s) {
                    Sprite sprite = sprites[s];
                    if (tx == sprite.cellX && ty == sprite.cellY) {
                        int dx = sprite.x - posX >> 16;
                        int dy = sprite.y - posY >> 16;
                        // Sprite depth biases the sort key; the def index is packed into flag bits
                        // 12 and up so renderSprite can pick its vertex buffer.
                        this.tempSprites[tempCount++].set(this.tileDefs[sprite.frame].getFrame(), sprite.x, sprite.y, dx * dx + dy * dy + sprite.depth, sprite.flags | (sprite.frame & 511) << 12);
                        sprite.visible = true;
                    }
                }
                if (tempCount <= 0) {
                    continue;
                }
                // A single entry needs no sort.
                if (tempCount == 1) {
                    this.renderSprites[this.renderCount++].copyFrom(this.tempSprites[0]);
                    continue;
                }
                // Copied from the end of the sorted range back to its start, so the entry Sorter
                // puts last is drawn first.
                Sorter.sortRange(this.tempSprites, 0, tempCount - 1);
                for (i = tempCount - 1; i >= 0; --i) {
                    this.renderSprites[this.renderCount++].copyFrom(this.tempSprites[i]);
                }
            }
        }
        // Layer y in pixels is the row offset times 8; negative offsets count up from height -
        // halfHeight - 8, and layers 1 and 2 at offset -1 or -2 also move by tilt/2 and tilt.
        // Offset -1 with height 208 and halfHeight 103 gives -8 + 97 = 89.
        if (!this.singleLayer) {
            for (int l = 0; l < this.layerCount; ++l) {
                this.layerY[l] = this.layerRowOffsets[l] << 3;
                if (this.layerRowOffsets[l] < 0) {
                    this.layerY[l] += super.height - this.halfHeight - 8;
                    if (l != 0 && this.layerRowOffsets[l] > -3) {
                        this.layerY[l] += tilt / (3 - l);
                    }
                }
            }
        } else {
            // A single layer follows tilt one-for-one.
            this.layerY[0] = (this.layerRowOffsets[0] << 3) + tilt;
        }
        byte delta;
        // The byte cast wraps the yaw change into -128..127, so turning from 250 to 4 gives 10,
        // not -246; layer l scrolls by (l+1) times that.
        if ((delta = (byte) (yaw - this.lastYaw)) != 0) {
            for (int l = 0; l < this.layerCount; l++) {
                this.layers[l].move(delta * (l + 1), 0);
            }
        }
        // Kept for the next frame's delta.
        this.lastYaw = yaw;
    }

    public final void advanceActive() {
        super.advanceActive();
        for (int l = 0; l < this.layerCount; l++) {
            this.layers[l].refresh();
        }
    }

    public final boolean useSpecialCamera() {
        return true;
    }

    /**
     * Returns depthLevel, read from the stream and also passed to buildOffsetTables.
     */
    public final int getCameraOffset() {
        return this.depthLevel;
    }

    /**
     * Draws one list entry as a textured quad: tileInfo[frame] holds the texture index in bits
     * 0..12 and a shape in bits 13..15, where shape 0 picks the plain quad and any other the
     * mirrored one.
     */
    private void renderSprite(Sprite sprite) {
        short tileEntry;
        int texIndex = (tileEntry = this.tileInfo[sprite.frame]) & 8191;
        int shape = tileEntry >> 13 & 7;
        int yStep = sprite.flags & 15;
        int sign = sprite.flags >> 4 & 1;
        // Height is yStep/4 from flag bits 0..3 minus half a sign from bit 4, which becomes -1
        // when yStep is nonzero and its parity equals that bit: yStep 3 with bit 4 set gives 0.75
        // + 0.5 = 1.25, yStep 2 with bit 4 set gives 0.5 - 0.5 = 0.
        if (yStep != 0 && (yStep & 1) == sign) {
            sign = -sign;
        }
        this.appearance.setTexture(0, this.textures[texIndex]);
        this.spriteTransform.setIdentity();
        this.spriteTransform.postTranslate(sprite.x / 65536.0F, yStep * 0.25F - 0.5F * sign, sprite.y / 65536.0F);
        // Same yaw as the camera so the quad turns with it; pitch uses tiltAngle alone, without
        // the per-frame tilt the camera adds.
        this.spriteTransform.postRotate(this.yawAngle, 0.0F, -1.0F, 0.0F);
        this.spriteTransform.postRotate(this.tiltAngle, -1.0F, 0.0F, 0.0F);
        // Scope -1 renders regardless of scope; flag bits 12..20 select the per-def vertex buffer
        // and must stay below 128.
        this.graphics3D.render((shape == 0 ? this.normalBuffers : this.altBuffers)[sprite.flags >> 12 & 511], this.indexBuffer, this.appearance, this.spriteTransform, -1);
    }

    /**
     * Draws the layers in 2D first, then binds 3D with no depth buffer and renders the floor and
     * then the sprite list in order. releaseTarget runs in finally so the Graphics is released
     * even if rendering throws.
     */
    public final void paint(Graphics graphics, int x, int y) {
        for (int l = 0; l < this.layerCount; ++l) {
            this.layers[l].paint(graphics, x + this.layerX[l], y + this.layerY[l]);
        }
        try {
            this.graphics3D.bindTarget(graphics, false, 0);
            // Viewport spans the whole canvas from the given origin.
            this.graphics3D.setViewport(x, y, super.width, super.height);
            this.graphics3D.setCamera(this.camera, this.cameraTransform);
            this.graphics3D.render(this.mesh, null);
            for (int s = 0; s < this.renderCount; ++s) {
                this.renderSprite(this.renderSprites[s]);
            }
        } finally {
            this.graphics3D.releaseTarget();
        }
    }
}
