/*
 * Renders a scrolling tile world with sprites on top, using 16.16 fixed-point camera coordinates.
 * The constructor reads sprite frame tables and a sprite sheet from the stream and picks one of
 * three renderers by mode. readState rebuilds the 8x8 tile cache image and refills the
 * renderer's 128x128 cell grid. Each frame, drawScene clamps the camera, scrolls the renderer
 * when the whole-pixel position changes, and rebuilds the sprite list from animated grid cells and
 * visible entities. paint then draws the renderer and that list.
 */
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameCanvas {

    /**
     * Scratch ARGB pixels for one 8x8 tile; readState refills it for every tile before drawRGB
     * copies it into the cache image.
     */
    private final int[] tilePixels = new int[64];
    private final Image buffer;
    private final Graphics bufferGraphics;
    private final TileLayer renderer;

    /**
     * Largest camera offsets in 16.16 fixed point for a 1024-pixel world; for a width of 176 this
     * is 848 << 16.
     */
    private final int maxScrollX;
    private final int maxScrollY;

    private final short[] tileIndices;
    private final byte[] offsetX;
    private final byte[] offsetY;
    private final int regionCount;
    private final byte[] srcX;
    private final byte[] srcY;
    private final byte[] regionWidth;
    private final byte[] regionHeight;
    private final Image spriteSheet;

    /**
     * Whole-pixel camera position from the last drawScene call; scrollTo runs only when it
     * changes.
     */
    private int lastPixelX;
    private int lastPixelY;

    private final Sprite[] sprites;
    private int spriteCount = 0;

    private final int cols;
    private final int rows;

    public GameEngine(int width, int height, int mode, DataInput input, boolean closeStream) throws IOException {
        super(width, height);

        maxScrollX = ((1024 - width) << 16);
        maxScrollY = ((1024 - height) << 16);

        // The stream must hold these tables in exactly this order: index table, per-index x and y
        // offsets, then per-frame source rectangles and the sprite sheet.
        input.skipBytes(4);

        tileIndices = GameCanvas.readTileIndices(input, tileDefs);

        int count = tileIndices.length;
        offsetX = new byte[count];
        input.readFully(offsetX);
        offsetY = new byte[count];
        input.readFully(offsetY);

        // These rectangle tables are indexed by the low 13 bits of a tileIndices entry, not by
        // sprite frame number.
        regionCount = input.readShort();
        srcX = new byte[regionCount];
        input.readFully(srcX);
        srcY = new byte[regionCount];
        input.readFully(srcY);
        regionWidth = new byte[regionCount];
        input.readFully(regionWidth);
        regionHeight = new byte[regionCount];
        input.readFully(regionHeight);

        spriteSheet = GameCanvas.readImage(input);

        // The stream is closed only when closeStream is set and the input is an InputStream.
        if (closeStream && (input instanceof InputStream)) {
            ((InputStream) input).close();
        }

        // 184 by 64 pixels holds 23 columns by 8 rows of 8x8 tiles, which is the 184 tiles
        // readState writes.
        buffer = Image.createImage(184, 64);
        bufferGraphics = buffer.getGraphics();

        // Modes 2 and 3 pick their own renderer and any other value falls back to TileMap; every
        // renderer gets a 128 by 128 cell grid.
        switch (mode) {
            case 2:
                renderer = new TileMapLayer(
                        128, 128, width, height,
                        buffer, animations, this, 2);
                break;
            case 3:
                renderer = new GridLayer(
                        128, 128, width, height,
                        buffer, animations, this);
                break;
            default:
                renderer = new TileMap(
                        128, 128, width, height,
                        buffer, animations, false, this, false);
                break;
        }

        // Number of 32-pixel world cells that can overlap the screen, with margin; for width 176
        // this is 5 + 0 + 3 = 8.
        cols = (width / 32) + ((width % 8 != 0) ? 1 : 0) + 3;
        rows = (height / 32) + ((height % 8 != 0) ? 1 : 0) + 3;
        // One pooled Sprite per scanned grid cell plus 16 more for entities, so drawScene
        // never allocates.
        sprites = new Sprite[(cols * rows) + 16];
        for (int i = sprites.length - 1; i >= 0; i--) {
            sprites[i] = new Sprite();
        }
    }


    protected final void readState(DataInput input) throws IOException {
        StreamUtil.skipData(input);

        int bitmap = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 23; j++) {
                int pixel = 64;
                for (int k = 0; k < 8; k++) {
                    for (int l = 0; l < 8; l++) {
                        // The pixel index runs from 63 down to 0 and reads the same slot of the
                        // tile bitmap; the k and l loops only count 64 steps. Each byte is masked
                        // to an unsigned palette index.
                        tilePixels[--pixel] =
                                palette[tileBitmaps[bitmap][pixel] & 0xFF];
                    }
                }
                bufferGraphics.drawRGB(tilePixels, 0, 8, j * 8, i * 8, 8, 8, false);
                if (bitmap < 183) {
                    bitmap++;
                }
            }
        }

        // For TileMap only, dirty flags are cleared before the bulk cell writes and rows are
        // marked afterwards, so the whole grid is redrawn once.
        if (renderer instanceof TileMap) {
            ((TileMap) renderer).clearDirtyFlags();
        }

        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                // Row-major index y * 128 + x into mapCells.
                int index = ((y & 0x7f) << 7)
                        | (x & 0x7f);
                renderer.setCell(x, y, mapCells[index] & 0xFF);
            }
        }

        if (renderer instanceof TileMap) {
            ((TileMap) renderer).markDirtyRows();
        }

        // Resetting the renderer and the last pixel position makes the next drawScene start
        // from the origin.
        renderer.reset();
        lastPixelX = 0;
        lastPixelY = 0;
    }

    public final void resume() {
        renderer.reset();
        lastPixelX = 0;
        lastPixelY = 0;
    }


    public final void drawScene(int centerX, int centerY, int angle, Sprite[] entities, int entityCount, int lift) {
        // width << 15 is half the screen width in 16.16, so the camera is centered on the point
        // and then clamped to the world.
        int camX = centerX - (width << 15);
        int camY = centerY - (height << 15);
        if (camX < 0) {
            camX = 0;
        }
        if (camX > maxScrollX) {
            camX = maxScrollX;
        }
        if (camY < 0) {
            camY = 0;
        }
        if (camY > maxScrollY) {
            camY = maxScrollY;
        }

        int pixelX = camX >> 16;
        int pixelY = camY >> 16;

        if (lastPixelX != pixelX || lastPixelY != pixelY) {
            renderer.scrollTo(pixelX, pixelY);
        }

        lastPixelX = pixelX;
        lastPixelY = pixelY;

        // The world is a 32 by 32 grid of 32-pixel cells. Scanning starts one cell before the
        // camera so that offset sprites hanging into view are caught; for pixelX 12, startCol is
        // -1, which moves to 0 and drops one column.
        int startCol = (pixelX / 32) - 1;
        int startRow = (pixelY / 32) - 1;
        int visCols = cols;
        int visRows = rows;

        while (startCol < 0) {
            startCol++;
            visCols--;
        }
        while (startRow < 0) {
            startRow++;
            visRows--;
        }
        // Keeps the scan inside the 32-column and 32-row grid.
        if (startCol + visCols > 32) {
            visCols = 32 - startCol;
        }
        if (startRow + visRows > 32) {
            visRows = 32 - startRow;
        }

        // Grid cells fill the list first and entities after them, so entities paint on top.
        spriteCount = 0;
        for (int row = startRow, rowCount = visRows; rowCount > 0; row++, rowCount--) {
            for (int col = startCol, colCount = visCols; colCount > 0; col++, colCount--) {
                int cellIndex = (row << 5) | col;
                int tileFrame;
                // Cells whose tile animation is at frame 0 produce no sprite.
                if ((tileFrame = tileDefs[cellTypes[cellIndex]].getFrame()) != 0) {
                    int packedData = tileDefs[cellTypes[cellIndex]].data;
                    // Screen x is the cell's world pixel minus the camera, minus the low six bits
                    // of the tile's data, plus the frame's x offset; y uses the next six bits.
                    sprites[spriteCount++].set(
                            tileFrame,
                            (cellPosX[cellIndex] >> 16) - pixelX - (packedData & 0x3f) + offsetX[tileFrame],
                            (cellPosY[cellIndex] >> 16) - pixelY - ((packedData >> 6) & 0x3f) + offsetY[tileFrame],
                            0,
                            0);
                }
            }
        }

        for (int i = 0; i < entityCount; i++) {
            entities[i].visible = false;
            // Entities more than 32 pixels off any screen edge are skipped, and their visible flag
            // stays false.
            int screenX = (entities[i].x - camX) >> 16;
            int screenY = (entities[i].y - camY) >> 16;
            if (screenX > -32
                    && screenX < width + 32
                    && screenY > -32
                    && screenY < height + 32) {
                int tileFrame = tileDefs[entities[i].frame].getFrame();
                int packedData = tileDefs[entities[i].frame].data;
                sprites[spriteCount++].set(
                        tileFrame,
                        screenX - (packedData & 0x3f) + offsetX[tileFrame],
                        screenY - ((packedData >> 6) & 0x3f) + offsetY[tileFrame],
                        0,
                        0);
                entities[i].visible = true;
            }
        }
    }

    /**
     * Steps the active animations and then lets the renderer pick up the changes.
     */
    public final void advanceActive() {
        super.advanceActive();
        renderer.refresh();
    }

    public final boolean useSpecialCamera() {
        return false;
    }

    public final int getCameraOffset() {
        return -32;
    }

    /**
     * Sprites are drawn in list order, so later ones cover earlier ones.
     */
    public final void paint(Graphics graphics, int x, int y) {
        renderer.paint(graphics, x, y);
        for (int i = 0; i < spriteCount; i++) {
            paintSprite(graphics, sprites[i], x, y);
        }
    }

    private void paintSprite(Graphics graphics, Sprite sprite, int x, int y) {
        // Low 13 bits select the region, the top 3 bits hold the transform.
        short entry = tileIndices[sprite.frame];
        int region = entry & 0x1fff;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the transform uses the top three bits of the
        // index entry, masked after the sign-extending shift.
        graphics.drawRegion(spriteSheet,
                srcX[region] & 0xff,
                srcY[region] & 0xff,
                regionWidth[region],
                regionHeight[region],
                (entry >> 13) & 7,
                sprite.x + x,
                sprite.y + y,
                Graphics.TOP | Graphics.LEFT);
    }
}
