/*
 * Draws a perspective textured floor into an int pixel buffer, places map objects and moving items
 * on it, and has paint() put that buffer over a stack of scrolling tile layers. The constructor
 * parses one level stream in a fixed order and builds per-row tables from it: world width per
 * pixel, a lookup from forward distance to screen row, sprite column spans, and the visible map
 * cells for each view direction. drawScene must run before paint. It fills the sky and floor
 * band, walks the visible cells drawing objects and items cell by cell, then updates layer
 * positions from the change in angle. readState loads layer contents after construction, and
 * restart and reset return the layers to their start.
 */
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Arrays used below but not declared here (texels, shadeRows, palette, cellTiles, cellOffsetX,
 * cellOffsetY, tileDefs) and height are inherited from GameCanvas.
 */
public final class LevelFactory extends GameCanvas {

    /**
     * rowStride is width rounded up to a multiple of 16, so the 16-way unrolled loops always fill
     * whole rows; totalRows is offsetRange sky rows above floorHeight floor rows.
     */
    private final int width, floorHeight, halfWidth, offsetRange, rowStride, totalRows, rowPadding, perspectiveBase;
    private final boolean interlaced, singleLayer;
    /**
     * pixels holds totalRows rows of rowStride ints plus one spare row; rowOffsets[y] is where row
     * y starts, and colorMap turns a sprite byte into a pixel value.
     */
    private final int[] pixels, colorMap = new int[256], scaleSteps, layerXOffsets = new int[3], layerYOffsets = new int[3], layerBaseOffsets = new int[3], rowOffsets;
    private final short[] spriteKinds;
    /**
     * pixelData holds every image's row bytes back to back; dataOffsets[i][j] points at row j of
     * image i, and columnXs and columnWidths give that row's start column and length.
     */
    private final byte[] imageDepths, imageRows, pixelData;
    private final byte[][] columnXs, columnWidths, offsetsX = new byte[32][], offsetsY = new byte[32][];
    /**
     * Per-cell scratch list with room for seventeen entries: one map object and up to sixteen
     * items sharing a cell.
     */
    private final Sprite[] cellSprites = new Sprite[17];
    private final int[][] dataOffsets;
    private final short[][] spanTable;
    /**
     * indexShift and indexLength size depthIndex; anchorOffset is the vertical scroll given to
     * layer 0 on load and on restart.
     */
    private final int floorOffset, indexShift, indexLength, angleRange, tilt, cameraOffset, scaleShift, minIndex, anchorOffset;
    private final short[] depthIndex;
    private final TileLayer[] layers;
    private final int layerCount;
    /**
     * Screen y of the top sky row, recomputed in every drawScene from height and the lift
     * argument.
     */
    private int baseY = 0;
    /**
     * Angle from the previous drawScene, kept so layers scroll by the change.
     */
    private int lastAngle = 0;

    public LevelFactory(int w, int h, int floorHeight, boolean interlaced, int layerType, DataInput di, boolean closeStream) throws IOException {
        super(w, h);
        this.width = w;
        this.floorHeight = floorHeight;
        this.halfWidth = w / 2;
        this.interlaced = interlaced;

        // Skips a block whose length is the leading int, plus four more bytes.
        di.skipBytes(di.readInt() + 4);

        // The reads below follow the stream layout field by field, so their order must not change.
        spriteKinds = readTileIndices(di, tileDefs);
        readColorMap(di, colorMap);
        int imageCount = di.readUnsignedShort();
        imageDepths = new byte[imageCount];
        imageRows = new byte[imageCount];
        columnXs = new byte[imageCount][];
        columnWidths = new byte[imageCount][];
        dataOffsets = new int[imageCount][];
        int dataOffset = 0;

        // Each image record is a depth byte, a row count rowCount, then rowCount pairs of signed start column
        // and unsigned width; widths 3 and 5 give row offsets 0 and 3 and leave dataOffset at 8.
        for (int i = 0; i < imageCount; i++) {
            imageDepths[i] = di.readByte();
            int rowCount = di.readUnsignedByte();
            imageRows[i] = (byte) rowCount;
            columnXs[i] = new byte[rowCount];
            columnWidths[i] = new byte[rowCount];
            dataOffsets[i] = new int[rowCount];

            for (int j = 0; j < rowCount; j++) {
                int value = di.readByte();
                columnXs[i][j] = (byte) value;
                value = di.readUnsignedByte();
                columnWidths[i][j] = (byte) value;
                dataOffsets[i][j] = dataOffset;
                dataOffset += value;
            }
        }

        pixelData = new byte[dataOffset];
        di.readFully(pixelData);

        TileDef[] layerDefs = TileDef.readArray(di, false);
        Image layerImage = readImage(di);

        // A marker byte of 19 must follow the image, otherwise the stream is rejected.
        if (di.readByte() != 19) throw new IOException();

        perspectiveBase = di.readUnsignedByte();
        angleRange = di.readUnsignedByte();
        tilt = di.readShort();
        cameraOffset = di.readUnsignedByte();
        scaleShift = di.readUnsignedByte();
        minIndex = di.readUnsignedByte();
        // The stream is closed here only when closeStream is set and the input is an InputStream.
        if (closeStream && (di instanceof InputStream)) ((InputStream) di).close();
        // The tables run 32 rows past the bottom floor row, so objects slightly nearer than the
        // screen bottom still get a scale.
        scaleSteps = new int[floorHeight + 32];
        // s and rightX are the x parts of the two edge rays at 64 plus and minus angleRange, and forward is
        // their shared forward part. Per row y, distance is the distance factor, rowDistances[y] the forward
        // distance and scaleSteps[y] the world width of one pixel.
        int s = FixedMath.mulFix(FixedMath.cos(64 - angleRange), tilt),
                forward = FixedMath.mulFix(FixedMath.sin(64 - angleRange), tilt);
        int rightX = FixedMath.mulFix(FixedMath.cos(64 + angleRange), tilt);
        int[] rowDistances = new int[floorHeight + 32];

        for (int y = floorHeight + 32 - 1; y >= 0; y--) {
            // A larger y gives a smaller distance, so rowDistances falls as y grows and row 0, at the top of the
            // floor, is the farthest.
            int distance = (0x10000 << scaleShift) / (y + perspectiveBase);
            rowDistances[y] = forward * distance;
            scaleSteps[y] = (s - rightX) * distance / w;
        }

        int r = 0;

        // offsetRange is the largest margin, over rows minIndex to floorHeight-1, by which half a
        // cell's on-screen size exceeds the row index; a scaleSteps of 0x2000 at y = 10 gives 256
        // >> 1 = 128, minus 10, so 118.
        for (int y = floorHeight - 1; y >= minIndex; y--) {
            int margin = (0x200000 / scaleSteps[y] >> 1) - y;

            if (margin > r) {
                r = margin;
            }
        }

        offsetRange = r;
        int i;

        // largest shift at which all neighbouring depth keys stay distinct
        int shift;

        // If no shift from 16 down to 1 keeps the keys distinct, the loop ends with shift 0 and
        // raw distances are used.
        for (shift = 16; shift > 0; shift--) {
            for (i = rowDistances.length - 2; i >= 0 && (rowDistances[i] >> shift) != (rowDistances[i + 1] >> shift); i--) ;

            if (i < 0) {
                break;
            }
        }

        // Distinct keys keep each row to its own slot in depthIndex. With three rows keyed 5, 3
        // and 2, the fill gives depthIndex [3,3,3,2,1,0], and the value 3, the row count, is what
        // drawSprite rejects.
        r = rowDistances[0] >> shift;

        indexLength = r + 1;
        depthIndex = new short[indexLength];

        for (i = 0; i < rowDistances.length; i++) {
            do {
                depthIndex[r--] = (short) i;
            } while ((rowDistances[i] >> shift) < r);
        }

        while (r >= 0) depthIndex[r--] = (short) (floorHeight + 32);

        indexShift = shift;
        // Example: w = 180 gives rowStride 192 and rowPadding 12, and each floor row's unrolled
        // writes run 12 pixels into the padding at the end of the row before it.
        rowStride = (w / 16 + (w % 16 != 0 ? 1 : 0)) * 16;
        totalRows = floorHeight + offsetRange;
        rowPadding = rowStride - w;
        pixels = new int[rowStride * totalRows + rowStride];
        rowOffsets = new int[totalRows];

        for (i = 0; i < totalRows; i++) {
            rowOffsets[i] = i * rowStride;
        }

        // floorOffset is the index of the first floor row, just after the offsetRange sky rows.
        floorOffset = rowOffsets[offsetRange];
        buildOffsetTables(perspectiveBase, angleRange, tilt, cameraOffset, scaleShift, minIndex, floorHeight, offsetsX, offsetsY);
        // spanTable[i][c] counts the screen pixels needed to cover c source columns at row i,
        // stepping by twice scaleSteps and capped at 32 units. With a step of 0x20000 and c = 3, r
        // takes 0 and 0x20000 before 0x40000 stops it, giving 2.
        spanTable = new short[floorHeight + 32][32];

        for (i = floorHeight + 32 - 1; i >= 0; i--) {
            int step = scaleSteps[i] << 1;

            for (s = 0; s < 32; s++) {
                int span = 0;

                for (r = 0; r < 0x200000 && (r >> 16) < s; r += step) {
                    span++;
                }

                spanTable[i][s] = (short) span;
            }
        }

        for (i = cellSprites.length - 1; i >= 0; i--) {
            cellSprites[i] = new Sprite();
        }

        // The layers cover the screen area above the floor plus eight rows.
        layers = createLayers(layerType, w, h - floorHeight + 8, layerImage, layerDefs);
        layerCount = layers.length;
        anchorOffset = 248 - h + floorHeight;
        singleLayer = layerType == 1;
    }

    /**
     * In multi-layer mode the stream gives a count of at most three, then per layer a base
     * offset in eight-pixel units followed by that layer's data; single-layer mode loads only
     * layer 0.
     */
    protected final void readState(DataInput di) throws IOException {
        if (!singleLayer) {
            int count = di.readUnsignedByte();

            for (int i = 0; i < count; i++) {
                layerBaseOffsets[i] = di.readByte();
                layers[i].load(di);
            }
        } else {
            layers[0].load(di);
        }

        layers[0].scrollTo(0, anchorOffset);
    }

    /**
     * Resets every layer and scrolls layer 0 back to its anchor, the same position readState
     * leaves.
     */
    public final void resume() {
        for (int i = 0; i < layerCount; i++) layers[i].reset();

        layers[0].scrollTo(0, anchorOffset);
    }

    /**
     * For each floor row, takes the span between the two edge rays az - angleRange and az +
     * angleRange, scaled by the row's distance factor and moved by px, py, and samples it at width
     * equal steps.
     */
    private final void renderStraight(int px, int py, int az) {
        final int[] dst = pixels;
        final byte[] texels = this.mapCells;
        final byte[][] shades = this.tileBitmaps;
        final int[] palette = this.palette;
        int leftRayX = FixedMath.mulFix(FixedMath.cos(az - angleRange), tilt),
                leftRayY = FixedMath.mulFix(FixedMath.sin(az - angleRange), tilt);
        int rightRayX = FixedMath.mulFix(FixedMath.cos(az + angleRange), tilt),
                rightRayY = FixedMath.mulFix(FixedMath.sin(az + angleRange), tilt);

        // clear the sky rows above the floor
        for (int pos = 0,
             skyCount = offsetRange * rowStride;
             skyCount > 0;
             skyCount -= 16
        ) {
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
        }

        // pos starts at the last pixel of the bottom row; each row writes rowStride pixels backward,
        // so pos ends on the previous row's last pixel.
        int pos = rowOffsets[totalRows - 1] + (width - 1);

        // floor rows are filled from the bottom right, walking back from the right edge of each row
        for (int i = floorHeight - 1; i >= 0; i--) {
            // Floor row i lands on screen row offsetRange + i, and the az + angleRange edge is at
            // the right.
            final int distance = (0x10000 << scaleShift) / (i + perspectiveBase);
            final int leftX = leftRayX * distance + px, leftY = leftRayY * distance + py;
            int sampleX = rightRayX * distance + px, sampleY = rightRayY * distance + py;
            final int vx = (sampleX - leftX) / width, vy = (sampleY - leftY) / width;

            for (int columnsLeft = width; columnsLeft > 0; columnsLeft -= 16) {
                // Bits 19 to 25 of each coordinate pick one of 128 by 128 entries in texels,
                // wrapping around; that entry picks a shade row, bits 16 to 18 pick one of its 8
                // by 8 values, and palette gives the pixel.
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
            }
        }
    }

    private final void renderInterlaced(int px, int py, int az) {
        final int[] dst = pixels;
        final int[] palette = this.palette;
        final byte[][] shades = this.tileBitmaps;
        final byte[] texels = this.mapCells;
        int leftRayX = FixedMath.mulFix(FixedMath.cos(az - angleRange), tilt),
                leftRayY = FixedMath.mulFix(FixedMath.sin(az - angleRange), tilt);
        int rightRayX = FixedMath.mulFix(FixedMath.cos(az + angleRange), tilt),
                rightRayY = FixedMath.mulFix(FixedMath.sin(az + angleRange), tilt);

        // clear the sky rows above the floor
        for (int pos = 0,
             skyCount = offsetRange * rowStride;
             skyCount > 0;
             skyCount -= 16
        ) {
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
            dst[pos++] = 0;
        }

        int pos = rowOffsets[totalRows - 1] + (width - 1);
        int i;

        // half resolution: every texel fills two pixels, and every second row is a copy of the one below
        for (i = floorHeight - 1; i >= 0; i -= 2) {
            final int distance = (0x10000 << scaleShift) / (i + perspectiveBase);
            final int leftX = leftRayX * distance + px, leftY = leftRayY * distance + py;
            int sampleX = rightRayX * distance + px, sampleY = rightRayY * distance + py;
            // Steps are doubled because each sample covers two pixels.
            final int vx = (sampleX - leftX << 1) / width, vy = (sampleY - leftY << 1) / width;

            for (int columnsLeft = width; columnsLeft > 0; columnsLeft -= 16) {
                // Both targets get the value: the left index is taken before the right one, so pos
                // drops by two per sample.
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
                dst[pos--] = dst[pos--] = palette[shades[texels[((sampleY -= vy) >> 19 & 127) << 7 | (sampleX -= vx) >> 19 & 127] & 0xFF][(sampleY >> 16 & 7) << 3 | sampleX >> 16 & 7] & 0xFF];
            }

            if (i != 0) {
                // Copies the finished row into the row above. When i reaches 0, which happens with
                // an odd floorHeight, that row is a sky row, so the copy is skipped.
                System.arraycopy(dst, pos + rowPadding + 1, dst, (pos -= rowStride) + rowPadding + 1, width);
            }
        }
    }

    /**
     * Fills the floor, then draws the objects and items of every cell listed for this direction,
     * then places and scrolls the layers.
     */
    public final void drawScene(int x, int y, int angle, Sprite[] items, int itemCount, int lift) {
        if (interlaced) {
            renderInterlaced(x, y, angle);
        } else {
            renderStraight(x, y, angle);
        }

        int cos = FixedMath.cos(angle + 64);
        int sin = FixedMath.sin(angle + 64);
        // Shifting by 21 turns a position into a cell index on the 32 by 32 map.
        int viewCellX = x >> 21;
        int viewCellY = y >> 21;

        // Cell coordinates are cached once so the per-cell loop compares ints, and drawn is
        // cleared so it reports which items were placed this frame.
        for (int i = itemCount - 1; i >= 0; i--) {
            Sprite item = items[i];
            item.cellX = items[i].x >> 21;
            item.cellY = items[i].y >> 21;
            item.visible = false;
        }

        // the offset tables cover one quadrant; other quadrants mirror them
        int direction = angle >> 1 & 31;

        // Example: angle 70 gives direction = 35 & 31 = 3, which in the second quadrant becomes 28, with
        // x offsets negated below.
        if (angle < 128) {
            if (angle >= 64) direction = 31 - direction;
        } else if (angle >= 192) {
            direction = 31 - direction;
        }

        final byte[] cellOffsetsX = offsetsX[direction], cellOffsetsY = offsetsY[direction];

        // Cells are visited from the end of the table back; later draws overwrite earlier pixels,
        // so this order decides overlap between cells.
        for (int j = cellOffsetsX.length - 1; j >= 0; j--) {
            int col, row, originCol = viewCellX, originRow = viewCellY;

            if (angle < 128) {
                if (angle < 64) {
                    col = originCol + cellOffsetsX[j];
                    row = originRow + cellOffsetsY[j];
                } else {
                    col = originCol - cellOffsetsX[j];
                    row = originRow + cellOffsetsY[j];
                }
            } else if (angle < 192) {
                col = originCol - cellOffsetsX[j];
                row = originRow - cellOffsetsY[j];
            } else {
                col = originCol + cellOffsetsX[j];
                row = originRow - cellOffsetsY[j];
            }

            int count = 0;

            // Cells off the map are skipped, along with any items in them.
            if (col >= 0 && col < 32 && row >= 0 && row < 32) {
                byte spriteId = cellTypes[(row << 5) | col];

                if (spriteId != 0) {
                    int sx = cellPosX[(row << 5) | col] - x;
                    int sy = cellPosY[(row << 5) | col] - y;

                    // Map objects whose definition has bit 12 set are drawn at once, before the
                    // items in their cell.
                    if ((tileDefs[spriteId].data >> 12 & 1) != 0) {
                        drawSprite(spriteId, sx, sy, sin, cos, 0);
                    } else {
                        cellSprites[count++].setFrame(spriteId, sx, sy, 0);
                    }
                }

                for (int i = itemCount - 1; i >= 0; i--) {
                    Sprite item = items[i];

                    if (col == item.cellX && row == item.cellY) {
                        cellSprites[count].setFrame(item.frame, item.x - x, item.y - y, item.flags);
                        // The item's own depth is added to its entry before sorting.
                        cellSprites[count++].depth += item.depth;
                        item.visible = true;
                    }
                }

                if (count > 0) {
                    // A single entry needs no sort; several are sorted by Sorter.sortRange and
                    // drawn from the last index down.
                    if (count == 1) {
                        Sprite sprite = cellSprites[0];
                        drawSprite(sprite.frame, sprite.x, sprite.y, sin, cos, sprite.flags);
                    } else {
                        Sorter.sortRange(cellSprites, 0, count - 1);

                        for (int i = count - 1; i >= 0; i--) {
                            Sprite sprite = cellSprites[i];
                            drawSprite(sprite.frame, sprite.x, sprite.y, sin, cos, sprite.flags);
                        }
                    }
                }
            }
        }

        // baseY puts the sky and floor band at the bottom of the canvas, moved by lift.
        baseY = height - totalRows + lift;

        if (!singleLayer) {
            for (int i = 0; i < layerCount; i++) {
                // Offsets are in eight-pixel units. A negative base counts from the top of the
                // floor area, and bases -1 and -2 also add lift / 2 for layer 1 or the whole of lift
                // for layer 2.
                layerYOffsets[i] = layerBaseOffsets[i] * 8;

                if (layerBaseOffsets[i] < 0) {
                    layerYOffsets[i] += height - floorHeight - 8;

                    if (i != 0 && layerBaseOffsets[i] > -3) {
                        layerYOffsets[i] += lift / (3 - i);
                    }
                }
            }
        } else {
            layerYOffsets[0] = layerBaseOffsets[0] * 8 + lift;
        }

        // The cast wraps the change to -128..127, so going from 250 to 4 gives +10, not -246.
        byte turn = (byte) (angle - lastAngle);

        if (turn != 0) {
            for (int i = 0; i < layerCount; i++) {
                // Layer i scrolls by i + 1 times the angle change.
                layers[i].move(turn * (i + 1), 0);
            }
        }

        lastAngle = angle;
    }

    /**
     * Projects the offset (x, y) onto the view direction, turns it into a depthIndex key for floor
     * row i, and scales the image with scaleSteps[i]. Keys outside the table, and rows at or past
     * floorHeight + 32, drop the sprite.
     */
    private final void drawSprite(int spriteId, int x, int y, int sin, int cos, int flags) {
        final int[] dst = pixels;
        final int[] colors = colorMap;
        final byte[] imageBytes = pixelData;
        int i = floorHeight + 32;
        int j = FixedMath.mulFix(x, sin) - FixedMath.mulFix(y, cos) >> indexShift;

        if (j >= 0 && j < indexLength) {
            i = depthIndex[j];
        }

        if (i < 0 || i >= floorHeight + 32) return;

        int s = scaleSteps[i];
        int data = tileDefs[spriteId].data;
        short entry = spriteKinds[tileDefs[spriteId].getFrame()];
        int step = s << 1;
        // The start column is the sideways projection, less the data's low six bits in half units,
        // divided by the pixel width and counted from the centre. Sprites starting more than half
        // a cell left of column 0, or at or past width, are skipped.
        j = (FixedMath.mulFix(x, cos) + FixedMath.mulFix(y, sin)
                - ((data & 63) << 15)) / s + halfWidth;
        if (j < -0x200000 / step || j >= width) return;
        // flags' low four bits, added to data bits 6 to 11, lift the sprite in half units. Bit 4
        // moves it up one row, or down one row when the lift is odd.
        int k = flags & 15;
        int nudge = flags >> 4 & 1;
        if (k != 0 && ((k & 1) == nudge)) nudge = -nudge;
        // k is reused from here as the image index, the low 13 bits of the sprite kind; bits 13 to
        // 15 of the kind select mirrored drawing.
        y = i - ((data >> 6 & 63) + k << 15) / s + offsetRange + (imageDepths[
                k = entry & 8191] << 16) / step - nudge;
        final short[] spans = spanTable[i];
        final byte[] rowWidths = columnWidths[k];
        final byte[] startColumns = columnXs[k];
        final int[] rowStarts = dataOffsets[k];
        int texel;

        if ((entry >> 13 & 7) == 0) {
            // i counts image rows in 16.16 form and x walks them by step per screen row; 10 rows with
            // step = 0x20000 give five screen rows reading source rows 0, 2, 4, 6 and 8.
            for (x = 0, i = imageRows[k] << 16; i > 0; y++, x += step, i -= step) {
                // Reaching the bottom ends the sprite; rows above the top are skipped but still
                // advance.
                if (y >= totalRows) return;
                if (y < 0) continue;
                int sourceRow = x >> 16;
                // Each source row starts at its own column, scaled through spanTable, and runs for
                // its width in source pixels; byte 0 is transparent and other bytes go through
                // colorMap.
                k = j + spans[startColumns[sourceRow]];
                int pos = rowOffsets[y] + k;
                int dataStart = rowStarts[sourceRow];

                for (flags = 0, s = rowWidths[sourceRow] << 16;
                     s > 0 && k < width;
                     k++, pos++, flags += step, s -= step
                ) {
                    if (k < 0) continue;
                    if ((texel = imageBytes[dataStart + (flags >> 16)]) != 0) {
                        dst[pos] = colors[texel & 255];
                    }
                }
            }
        } else {
            // mirrored sprite: columns are drawn right to left
            for (x = 0, i = imageRows[k] << 16; i > 0;
                 y++, x += step, i -= step
            ) {
                if (y >= totalRows) return;
                if (y < 0) continue;
                int sourceRow = x >> 16;
                // Mirrored rows start at column 31 minus the row's start, scaled, and run
                // leftward; the loop stops at column 0 and skips columns past width.
                k = j + spans[32 - startColumns[sourceRow] - 1];
                int pos = rowOffsets[y] + k;
                int dataStart = rowStarts[sourceRow];

                for (flags = 0, s = rowWidths[sourceRow] << 16;
                     s > 0 && k >= 0;
                     k--, pos--, flags += step, s -= step
                ) {
                    if (k >= width) continue;
                    if ((texel = imageBytes[dataStart + (flags >> 16)]) != 0) {
                        dst[pos] = colors[texel & 255];
                    }
                }
            }
        }
    }

    /**
     * Runs the GameCanvas reset and then refreshes every layer.
     */
    public final void advanceActive() {
        super.advanceActive();

        for (int i = 0; i < layerCount; i++) {
            layers[i].refresh();
        }
    }

    public final boolean useSpecialCamera() {
        return true;
    }

    /**
     * Returns the cameraOffset value read from the stream, which also sets the sort shift in
     * buildOffsetTables, not the canvas height.
     */
    public final int getCameraOffset() {
        return cameraOffset;
    }

    public final void paint(Graphics g, int x, int y) {
        for (int i = 0; i < layerCount; i++) {
            layers[i].paint(g, x + layerXOffsets[i], y + layerYOffsets[i]);
        }

        // Layers are painted first. The sky rows are drawn with alpha, so pixels left at 0 are
        // fully transparent and the layers show through; the floor rows are drawn opaque.
        g.drawRGB(pixels, 0, rowStride, x, y + baseY, width, offsetRange, true);
        g.drawRGB(pixels, floorOffset, rowStride,
                x, y + baseY + offsetRange, width, floorHeight, false);
    }

    /**
     * For 32 directions covering angles 0 to 62 in steps of two, marks the cells of a 32 by 32
     * grid centred at 16,16 that the view area covers from nine viewer positions. It stores them
     * as relative offsets in xs[z / 2] and ys[z / 2] and returns the largest count.
     */
    protected static int buildOffsetTables(int perspectiveBase,
                                           int angleRange, int tilt, int cameraOffset, int scaleShift,
                                           int minIndex, int floorHeight, byte[][] xs, byte[][] ys
    ) {
        byte[][] covered = new byte[32][32];
        Vector2[] cells = new Vector2[128];

        for (int i = 0; i < 128; i++) {
            cells[i] = new Vector2(0, 0);
        }

        int max = 0;
        Vector2[] corners = new Vector2[4];

        for (int i = 0; i < 4; i++) {
            corners[i] = new Vector2();
        }

        for (int z = 0; z < 64; z += 2) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    covered[y][x] = 0;
                }
            }

            // mark every map cell the view trapezoid can touch from nearby positions
            for (int y = -0xC0000; y <= 0xC0000; y += 0xC0000) {
                for (int x = -0xC0000; x <= 0xC0000; x += 0xC0000) {
                    int leftRayX = FixedMath.mulFix(FixedMath.cos(z - angleRange), tilt);
                    int leftRayY = FixedMath.mulFix(FixedMath.sin(z - angleRange), tilt);
                    int rightRayX = FixedMath.mulFix(FixedMath.cos(z + angleRange), tilt);
                    int rightRayY = FixedMath.mulFix(FixedMath.sin(z + angleRange), tilt);
                    // Viewer positions are the cell middle, 0x100000, moved by -0xC0000, 0 or
                    // +0xC0000 on each axis.
                    int viewX = x + 0x100000, viewY = y + 0x100000;

                    // Corners 0 and 3 lie on the nearest floor row and corners 1 and 2 on row
                    // minIndex, so the quad spans the visible floor.
                    int distance = (0x10000 << scaleShift) / (floorHeight - 1 + perspectiveBase);
                    corners[0].set(leftRayX * distance, leftRayY * distance);
                    corners[3].set(rightRayX * distance, rightRayY * distance);

                    distance = (0x10000 << scaleShift) / (minIndex + perspectiveBase);
                    corners[1].set(leftRayX * distance, leftRayY * distance);
                    corners[2].set(rightRayX * distance, rightRayY * distance);

                    for (int corner = 0; corner < 4; corner++) {
                        corners[corner].x = ((corners[corner].x += viewX) >> 21) + 16;
                        corners[corner].y = ((corners[corner].y += viewY) >> 21) + 16;
                    }

                    Vector2.fillPolygon(corners, covered, 128, 128, (byte) 1, false);
                }
            }

            // dx and dy move every cell by cameraOffset along direction z, so the sort sees the cells from
            // that point; the move is taken back out when storing. At most 128 cells are kept per
            // direction.
            int dx = cameraOffset * FixedMath.cos(z) + 0x8000 >> 5, dy = cameraOffset * FixedMath.sin(z) + 0x8000 >> 5;
            int count = 0;

            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    if (covered[y][x] != 0 && count < 128) {
                        cells[count++].set((x - 16 << 16) + dx, (y - 16 << 16) + dy);
                    }
                }
            }

            Sorter.sortRange(cells, 0, count - 1);

            if (count > max) max = count;

            xs[z >> 1] = new byte[count];
            ys[z >> 1] = new byte[count];

            for (int i = 0; i < count; i++) {
                xs[z >> 1][i] = (byte) (cells[i].x - dx >> 16);
                ys[z >> 1][i] = (byte) (cells[i].y - dy >> 16);
            }
        }

        return max;
    }

    /**
     * Type 1 gives one PlainLayer. Any other type gives three layers: the first depends on the
     * type (2, 3 or other), and the other two are TileMapLayer strips 32 by 2 and 16 high, built
     * with layers[0] as an argument.
     */
    protected static TileLayer[] createLayers(int layerType, int width, int mapHeight,
                                              Image image, TileDef[] defs
    ) {
        boolean plain = layerType == 1;

        TileLayer[] layers = new TileLayer[plain ? 1 : 3];

        if (!plain) {
            switch (layerType) {
                case 2:
                    layers[0] = new TileMapLayer(32, 32, width,
                            mapHeight, image, defs, null, 0);
                    break;

                case 3:
                    layers[0] = new GridLayer(32, 32, width,
                            mapHeight, image, defs, null);
                    break;

                default:
                    layers[0] = new TileMap(32, 32, width,
                            mapHeight, image, defs, true, null, false);
            }

            for (int i = 1; i < layers.length; i++) {
                layers[i] = new TileMapLayer(32, 2,
                        width, 16, image, defs, layers[0], 0);
            }
        } else {
            layers[0] = new PlainLayer(32, 32, width,
                    mapHeight, 2, image, defs, false, null, false);
        }

        return layers;
    }
}
