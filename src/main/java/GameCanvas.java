/*
 * Base of the three world renderers. It holds the map part of one track, as loadMap reads it: the
 * palette, the 8x8 tile bitmaps, the terrain tile definitions (this Group's animations), the
 * 128x128 terrain grid and the 32x32 object grid; it answers RaceController's map queries. The
 * 128 sprite definitions (tileDefs) come from the renderer's block of /ksb.dat through
 * readTileIndices, and spriteAnimations lists the sprite animations stepped every frame. A map unit is
 * one terrain cell of 8 pixels; positions are 16.16 fixed point, object cells are 32 pixels.
 *
 * Track map part read by loadMap, big-endian:
 *   palette: 256 entries of 4 bytes R, G, B, A (readColorMap)
 *   ushort n (at most 256), then n tile bitmaps of 64 palette indices, row by row
 *   ushort m (at most 256), then m terrain definitions of two ints each (TileDef.load: packed
 *     word, data); data bits 0-3 surface (0..3 traction, 4 wall), bit 4 jump, bits 7-10 overlay
 *   128 * 128 bytes: per map cell, row by row, a tile bitmap and terrain definition index
 *   32 * 32 bytes: per object cell, row by row, a sprite definition index (0 = none); the object
 *     stands in the middle of its cell
 *   then the layer section the renderer reads in readState (StreamUtil.skipData skips it)
 * Sprite block (readTileIndices): 128 times two ints (TileDef.load: packed word, data; data
 * bits 0-5 and 6-11 anchor x and y, bit 12 drawn at once, 13-16 kind, 17-20 hit radius), then
 * ushort k and k shorts of frame entries. Image (readImage): int length, then a PNG file.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Group implements SizedDrawable {

    protected final int width;
    protected final int height;

    protected final TileDef[] tileDefs = newDefs(128);
    protected final Group spriteAnimations = new Group(tileDefs);

    protected final int[] palette = new int[256];
    protected final byte[][] tileBitmaps = new byte[256][64];
    protected int tileBitmapCount = 0;
    protected final byte[] mapCells = new byte[128 * 128];
    protected final byte[] cellTypes = new byte[32 * 32];
    protected final int[] cellPosX = new int[32 * 32];
    protected final int[] cellPosY = new int[32 * 32];

    public GameCanvas(int width, int height) {
        super(newDefs(256));
        this.width = width;
        this.height = height;
    }

    private static TileDef[] newDefs(int count) {
        TileDef[] defs = new TileDef[count];
        for (int i = 0; i < count; i++) {
            defs[i] = new TileDef();
        }
        return defs;
    }

    public final void loadMap(DataInput in) throws IOException {
        readColorMap(in, palette);
        tileBitmapCount = in.readUnsignedShort();
        for (int i = 0; i < tileBitmapCount; i++) {
            in.readFully(tileBitmaps[i]);
        }
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            animations[i].load(in.readInt(), in.readInt());
        }
        in.readFully(mapCells);
        in.readFully(cellTypes);
        for (int i = 0; i < 32 * 32; i++) {
            cellPosX[i] = ((i & 31) << 5) + 16 << 16;
            cellPosY[i] = ((i >> 5) << 5) + 16 << 16;
        }
        clearActive();
        spriteAnimations.clearActive();
        readState(in);
    }

    /**
     * Reads the renderer's layer section that follows the map part of a track.
     */
    protected abstract void readState(DataInput in) throws IOException;

    /**
     * Places the camera at x, y (16.16 pixels) turned to angle and lists the moving sprites.
     */
    public abstract void drawScene(int x, int y, int angle, Sprite[] sprites, int count, int lift);

    /**
     * Redraws the world after the race it shows was left and taken up again.
     */
    public abstract void resume();

    public abstract int getCameraOffset();

    public abstract boolean useSpecialCamera();

    /**
     * Steps the terrain animations and the sprite animations listed in spriteAnimations.
     */
    public void advanceActive() {
        super.advanceActive();
        spriteAnimations.advanceActive();
    }

    public final int getWidth() {
        return width;
    }

    public final int getTileInfo(int id) {
        return tileDefs[id].data;
    }

    public final TileDef getSprite(int id) {
        return tileDefs[id];
    }

    public final void setSpriteFrame(int id, int frame) {
        tileDefs[id].setOffset(frame);
    }

    public final int getTile(int col, int row) {
        return cellTypes[row << 5 | col];
    }

    public final void setTile(int col, int row, int id) {
        cellTypes[row << 5 | col] = (byte) id;
    }

    public final int getCellX(int col, int row) {
        return cellPosX[row << 5 | col];
    }

    public final int getCellY(int col, int row) {
        return cellPosY[row << 5 | col];
    }

    public final int getTerrain(int x, int y) {
        return animations[mapCells[(y & 127) << 7 | (x & 127)] & 0xFF].data;
    }

    static short[] readTileIndices(DataInput in, TileDef[] defs) throws IOException {
        for (int i = 0; i < defs.length; i++) {
            defs[i].load(in.readInt(), in.readInt());
        }
        short[] indices = new short[in.readUnsignedShort()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = in.readShort();
        }
        return indices;
    }

    /**
     * The 256 palette entries as 1024 bytes R, G, B, A.
     */
    static void readPalette(DataInput in, byte[] rgba) throws IOException {
        in.readFully(rgba);
    }

    /**
     * The same palette layout as readPalette, turned into ARGB ints.
     */
    static void readColorMap(DataInput in, int[] colors) throws IOException {
        for (int i = 0; i < colors.length; i++) {
            int rgba = in.readInt();
            colors[i] = rgba << 24 | rgba >>> 8;
        }
    }

    static Image readImage(DataInput in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return Image.createImage(data, 0, data.length);
    }
}
