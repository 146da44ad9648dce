/*
 * Scrolling map of 8-pixel tiles rendered through an off-screen buffer two tiles wider and taller
 * than the view. When the buffer origin moves by whole tiles, scrollTo shifts the buffer contents
 * and redraws only the uncovered strips through fillArea and drawCell; it also tracks the sub-tile
 * offset, which paint uses to copy out the visible window. Cells that markTile flags in bit 15 are
 * redrawn in place by refresh, in rows flagged by markDirtyRows. Shifting uses copyArea within one
 * buffer, or copies between two buffers when a static probe finds that overlapping copyArea gives
 * wrong pixels.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends TileLayer {
    // High bit of a cell marks a tile that must be redrawn on refresh
    protected final short[][] tiles;
    public final int bufferColumns;
    public final int bufferRows;
    private final int bufferWidth;
    private final int bufferHeight;
    private Image buffer;
    private Graphics bufferGraphics;
    private final boolean doubleBuffered;
    private final Image bufferA;
    private final Graphics bufferAGraphics;
    private final Image bufferB;
    private final Graphics bufferBGraphics;
    /**
     * True while bufferA is current; each tile shift draws into the other buffer and flips this
     * flag.
     */
    private boolean useBufferA = true;
    protected int prevX = 0;
    protected int prevY = 0;
    /**
     * World pixel shown at buffer pixel (0, 0), since fillArea subtracts these values from tile
     * coordinates times 8.
     */
    protected int bufferOriginX = 0;
    protected int bufferOriginY = 0;
    private final Image tileImage;
    private final short[] tileSrcX;
    private final short[] tileSrcY;
    protected final boolean cacheTiles;
    protected final byte[] rowDirty;
    private static boolean needsCopyAreaProbe = true;
    private static boolean copyAreaBroken = false;
    /**
     * Pools for createBuffer, four images each, kept apart so that the A and B buffers of one map
     * are never the same image.
     */
    private static final Image[] bufferPoolA = new Image[4];
    private static final Image[] bufferPoolB = new Image[4];
    private static int poolACount = 0;
    private static int poolBCount = 0;

    public TileMap(int tilesWide, int tilesHigh, int pixelWidth, int pixelHeight, Image tileImage, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers) {
        // Uses two buffers exactly when the probe reports that overlapping copyArea gives wrong
        // pixels.
        this(tilesWide, tilesHigh, pixelWidth, pixelHeight, tileImage, defs, cacheTiles, animator, freshBuffers, probeCopyAreaBroken());
    }

    public TileMap(int tilesWide, int tilesHigh, int pixelWidth, int pixelHeight, Image tileImage, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers, boolean useDoubleBuffer) {
        super(tilesWide, tilesHigh, pixelWidth, pixelHeight, defs, animator);
        this.tiles = new short[tilesHigh][tilesWide];
        this.bufferColumns = this.visibleColumns + 2;
        this.bufferRows = this.visibleRows + 2;
        this.bufferWidth = this.bufferColumns * 8;
        this.bufferHeight = this.bufferRows * 8;
        this.doubleBuffered = useDoubleBuffer;
        if (useDoubleBuffer) {
            this.bufferA = createBuffer(this.bufferWidth, this.bufferHeight, freshBuffers, true);
            this.bufferAGraphics = this.bufferA.getGraphics();
            this.bufferB = createBuffer(this.bufferWidth, this.bufferHeight, freshBuffers, false);
            this.bufferBGraphics = this.bufferB.getGraphics();
            this.buffer = this.bufferA;
            this.bufferGraphics = this.bufferAGraphics;
        } else {
            this.bufferA = null;
            this.bufferAGraphics = null;
            this.bufferB = null;
            this.bufferBGraphics = null;
            this.buffer = createBuffer(this.bufferWidth, this.bufferHeight, freshBuffers, true);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        this.tileImage = tileImage;
        int tilesAcross = tileImage.getWidth() / 8;
        int tileCount = tilesAcross * (tileImage.getHeight() / 8);
        this.tileSrcX = new short[tileCount];
        this.tileSrcY = new short[tileCount];

        // Source corner of each 8x8 tile, counted row by row: in a sheet 64 pixels wide, tile 10
        // starts at (16, 8).
        for(int i = 0; i < tileCount; ++i) {
            this.tileSrcX[i] = (short)(i % tilesAcross * 8);
            this.tileSrcY[i] = (short)(i / tilesAcross * 8);
        }

        this.cacheTiles = cacheTiles;
        this.rowDirty = new byte[tilesHigh];
    }

    protected final void clearDirtyFlags() {
        for(int y = this.rows - 1; y >= 0; --y) {
            for(int x = this.columns - 1; x >= 0; --x) {
                // Masking with 32767 clears only bit 15, so refresh redraws nothing until cells
                // are marked again.
                this.tiles[y][x] &= 32767;
            }
        }

    }

    protected final void markDirtyRows() {
        for(int y = 0; y < this.rows; ++y) {
            int dirty = 0;
            int x = 0;

            while(true) {
                if (x < this.columns) {
                    // A short cell is negative exactly when bit 15 is set, so the row is flagged
                    // once any of its cells is marked; refresh skips unflagged rows.
                    if (this.tiles[y][x] >= 0) {
                        ++x;
                        continue;
                    }

                    dirty = 1;
                }

                this.rowDirty[y] = (byte)(dirty != 0 ? 1 : 0);
                break;
            }
        }

    }

    protected final void markTile(int x, int y, int tileIndex) {
        // Only tiles with animation frames matter. Unless cacheTiles is set or bit 11 of the
        // tile's data is set, the owner deactivates the tile and the cell stays unmarked.
        // Otherwise the cell is marked and the tile is activated through the owner, or through
        // this layer when there is no owner.
        if (animations[tileIndex].frameCount > 0) {
            if (!this.cacheTiles && (animations[tileIndex].data >> 11 & 1) == 0) {
                if (super.owner != null) {
                    super.owner.deactivate(tileIndex);
                }
            } else {
                this.tiles[y][x] |= 0x8000;
                if (super.owner != null) {
                    super.owner.activate(tileIndex);
                } else {
                    this.activate(tileIndex);
                }
            }
        }

    }

    public void load(DataInput in) throws IOException {
        // Clearing marks first and rescanning after super.load means rows are flagged only from
        // marks set while loading.
        this.clearDirtyFlags();
        super.load(in);
        this.markDirtyRows();
    }

    protected final void setCell(int x, int y, int tileIndex) {
        // Stores the index without bit 15, so markTile alone decides whether the cell is marked.
        this.tiles[y][x] = (short)(tileIndex & 32767);
        this.markTile(x, y, tileIndex);
    }

    public final void reset() {
        super.reset();
        // A previous scroll and buffer origin of -8, with the buffer filled from tile (-1, -1) at
        // pixel 0, match what scrollTo(0, 0) computes after subtracting 8, so that call finds no
        // tile step and keeps the buffer.
        this.prevY = -8;
        this.prevX = -8;
        this.bufferOriginY = -8;
        this.bufferOriginX = -8;
        this.fillArea(-1, -1, this.bufferColumns, this.bufferRows);
    }

    protected void drawCell(Graphics g, int tileX, int tileY, int pixelX, int pixelY) {
        // Bit 15 is masked off before indexing animations; the frame returned for that tile
        // selects the sheet region to draw.
        this.drawTile(g, animations[this.tiles[tileY][tileX] & 32767].getFrame(), pixelX, pixelY);
    }

    protected final void drawTile(Graphics g, int frame, int pixelX, int pixelY) {
        g.drawRegion(this.tileImage, this.tileSrcX[frame], this.tileSrcY[frame], 8, 8, 0, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
    }

    protected final void fillArea(int firstCol, int firstRow, int colCount, int rowCount) {
        if (colCount >= 1 && rowCount >= 1) {
            // Each tile lands at its coordinate times 8 minus the buffer origin, and is drawn only
            // when that corner lies inside the buffer, after wrapX and wrapY map it to a cell;
            // counts below 1 draw nothing.
            int startPixelX = firstCol * 8 - this.bufferOriginX;

            for(int row = firstRow; row < firstRow + rowCount; ++row) {
                int pixelY;
                if ((pixelY = row * 8 - this.bufferOriginY) >= 0 && pixelY < this.bufferHeight) {
                    int col = firstCol;

                    for(int pixelX = startPixelX; col < firstCol + colCount; pixelX += 8) {
                        if (pixelX >= 0 && pixelX < this.bufferWidth) {
                            this.drawCell(this.bufferGraphics, this.wrapX(col), this.wrapY(row), pixelX, pixelY);
                        }

                        ++col;
                    }
                }
            }

        }
    }

    public final void scrollTo(int scrollX, int scrollY) {
        this.offsetX = scrollX;
        this.offsetY = scrollY;
        // Buffer coordinates run 8 pixels up and left of the requested scroll, which leaves a
        // one-tile margin.
        scrollX -= 8;
        scrollY -= 8;
        int dx;
        if ((dx = this.prevX - scrollX) != 0) {
            // viewX and viewY accumulate movement modulo 8, keeping the sign of the sum, and give
            // paint its sub-tile offset.
            this.viewX = (this.viewX + dx) % 8;
        }

        int dy;
        if ((dy = this.prevY - scrollY) != 0) {
            this.viewY = (this.viewY + dy) % 8;
        }

        // Whole tiles between the old origin and the new position, truncated toward zero. With
        // bufferOriginX at -8, scrollTo(9, y) gives scrollX 1 and tileDx = -9 / 8 = -1, so the
        // content moves 8 pixels left and one column is redrawn on the right.
        int tileDx = (this.bufferOriginX - scrollX) / 8;
        int tileDy = (this.bufferOriginY - scrollY) / 8;
        if (tileDx != 0 || tileDy != 0) {
            // Including viewX makes buffer pixel 8 - viewX, where paint starts reading, show the
            // requested scroll position.
            this.bufferOriginX = scrollX + this.viewX;
            this.bufferOriginY = scrollY + this.viewY;
            // Drawing the current buffer into the other one at the tile offset and then swapping
            // avoids an overlapping copy; a single buffer shifts itself with copyArea instead.
            if (this.doubleBuffered) {
                if (this.useBufferA) {
                    this.bufferBGraphics.drawImage(this.bufferA, tileDx * 8, tileDy * 8, Graphics.TOP | Graphics.LEFT);
                    this.buffer = this.bufferB;
                    this.bufferGraphics = this.bufferBGraphics;
                } else {
                    this.bufferAGraphics.drawImage(this.bufferB, tileDx * 8, tileDy * 8, Graphics.TOP | Graphics.LEFT);
                    this.buffer = this.bufferA;
                    this.bufferGraphics = this.bufferAGraphics;
                }

                this.useBufferA = !this.useBufferA;
            } else {
                this.bufferGraphics.copyArea(0, 0, this.bufferWidth, this.bufferHeight, tileDx * 8, tileDy * 8, 20);
            }

            // Redraw the strips uncovered by the shift
            int startX = this.bufferOriginX / 8;
            int startY = this.bufferOriginY / 8;
            if (tileDx != 0) {
                if (tileDx < 0) {
                    tileDx = -tileDx;
                    this.fillArea(startX + this.bufferColumns - tileDx, startY, tileDx, this.bufferRows);
                } else {
                    this.fillArea(startX, startY, tileDx, this.bufferRows);
                    startX += tileDx;
                }
            }

            // When a column strip was drawn, the row strip leaves out those tileDx columns, with
            // startX moved past them for a left strip, so the corner is drawn only once.
            if (tileDy != 0) {
                if (tileDy < 0) {
                    this.fillArea(startX, startY + this.bufferRows + tileDy, this.bufferColumns - tileDx, -tileDy);
                } else {
                    this.fillArea(startX, startY, this.bufferColumns - tileDx, tileDy);
                }
            }
        }

        this.prevX = scrollX;
        this.prevY = scrollY;
    }

    public final void refresh() {
        super.refresh();
        int startX = this.bufferOriginX / 8;
        int startY = this.bufferOriginY / 8;
        int spanY = 0;

        // Walks the buffer's tile grid from the origin tile and redraws the marked cells of
        // flagged rows at their grid slot, spanX * 8, spanY * 8.
        for(int row = startY; spanY < this.bufferRows; ++row) {
            int wrappedRow;
            if (this.rowDirty[wrappedRow = this.wrapY(row)] != 0) {
                int spanX = 0;

                for(int col = startX; spanX < this.bufferColumns; ++col) {
                    int wrappedCol;
                    if (this.tiles[wrappedRow][wrappedCol = this.wrapX(col)] < 0) {
                        this.drawCell(this.bufferGraphics, wrappedCol, wrappedRow, spanX * 8, spanY * 8);
                    }

                    ++spanX;
                }
            }

            ++spanY;
        }

    }

    public final void paint(Graphics g, int x, int y) {
        // Copies a width by height window, starting at 8 - viewX, 8 - viewY in the buffer, to x
        // and y offset by anchorX and anchorY.
        g.drawRegion(this.buffer, 8 - this.viewX, 8 - this.viewY, this.width, this.height, 0, x + this.anchorX, y + this.anchorY, Graphics.TOP | Graphics.LEFT);
    }

    // Checks whether an overlapping copyArea corrupts pixels; if so, scrolling uses two buffers
    protected static boolean probeCopyAreaBroken() {
        if (!needsCopyAreaProbe) {
            return copyAreaBroken;
        } else {
            needsCopyAreaProbe = false;
            int[] pattern = new int[120];

            int i;
            int color;
            // Builds three 8-row bands of a 4x24 image, the middle one with inverted colours; a
            // scan length of 5 leaves every fifth entry unused.
            for(i = 0; i < 120; ++i) {
                color = ((i & 4) != 0 ? 0 : 16711680) | ((i & 2) != 0 ? 0 : '\uff00') | ((i & 1) != 0 ? 0 : 255);
                pattern[i] = -16777216 | (i >= 40 && i < 80 ? color : ~color);
            }

            Image image = Image.createImage(4, 24);
            Graphics graphics = image.getGraphics();
            graphics.drawRGB(pattern, 0, 5, 0, 0, 4, 24, false);
            // An overlapping downward copy, then two band copies, rotate the bands, so correct
            // copying leaves the outer bands with the middle colours and the middle band inverted.
            // Moving 8 rows adds 40 to i, whose low three bits are zero, so colours match across
            // the moves.
            graphics.copyArea(0, 0, 4, 16, 0, 8, 20);
            graphics.copyArea(0, 16, 4, 8, 0, 0, 20);
            graphics.copyArea(0, 0, 4, 8, 0, 16, 20);
            image.getRGB(pattern, 0, 5, 0, 0, 4, 24);

            for(i = 0; i < 120; ++i) {
                color = ((i & 4) != 0 ? 0 : 16711680) | ((i & 2) != 0 ? 0 : '\uff00') | ((i & 1) != 0 ? 0 : 255);
                int expected = -16777216 | (i >= 40 && i < 80 ? ~color : color);
                // Index i % 5 == 4 is the unused entry and is skipped; any other mismatch marks
                // copyArea as broken.
                if (i % 5 != 4 && pattern[i] != expected) {
                    copyAreaBroken = true;
                    break;
                }
            }

            return copyAreaBroken;
        }
    }

    static final Image createBuffer(int width, int height, boolean fresh, boolean isA) {
        // A new image is made when fresh is set. Otherwise the newest pooled image at least as
        // large is reused, possibly by several maps, or a new one is created and pooled.
        if (fresh) {
            return Image.createImage(width, height);
        } else {
            Image[] pool = isA ? bufferPoolA : bufferPoolB;

            for(int i = (isA ? poolACount : poolBCount) - 1; i >= 0; --i) {
                if (pool[i].getWidth() >= width && pool[i].getHeight() >= height) {
                    return pool[i];
                }
            }

            if (isA) {
                pool[poolACount++] = Image.createImage(width, height);
            } else {
                pool[poolBCount++] = Image.createImage(width, height);
            }

            return pool[(isA ? poolACount : poolBCount) - 1];
        }
    }
}
