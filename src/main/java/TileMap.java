import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends TileLayer {
    // High bit of a cell marks a tile that must be redrawn on refresh
    protected final short[][] tiles;
    public final int columns3;
    public final int rows3;
    private final int pixelWidth;
    private final int pixelHeight;
    private Image buffer;
    private Graphics bufferGraphics;
    private final boolean doubleBuffered;
    private final Image bufferA;
    private final Graphics bufferAGraphics;
    private final Image bufferB;
    private final Graphics bufferBGraphics;
    private boolean useBufferA = true;
    protected int prevX = 0;
    protected int prevY = 0;
    protected int offsetX2 = 0;
    protected int offsetY2 = 0;
    private final Image tileImage;
    private final short[] tileSrcX;
    private final short[] tileSrcY;
    protected final boolean cacheTiles;
    protected final byte[] rowDirty;
    private static boolean needsAlphaProbe = true;
    private static boolean alphaSupported = false;
    private static final Image[] bufferPoolA = new Image[4];
    private static final Image[] bufferPoolB = new Image[4];
    private static int poolACount = 0;
    private static int poolBCount = 0;

    public TileMap(int tilesWide, int tilesHigh, int minCol, int minRow, Image tiles, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers) {
        this(tilesWide, tilesHigh, minCol, minRow, tiles, defs, cacheTiles, animator, freshBuffers, probeAlphaSupport());
    }

    public TileMap(int tilesWide, int tilesHigh, int minCol, int minRow, Image tiles, TileDef[] defs, boolean cacheTiles, Group animator, boolean freshBuffers, boolean useDoubleBuffer) {
        super(tilesWide, tilesHigh, minCol, minRow, defs, animator);
        this.tiles = new short[tilesHigh][tilesWide];
        this.columns3 = this.widthBytes + 2;
        this.rows3 = this.heightBytes + 2;
        this.pixelWidth = this.columns3 * 8;
        this.pixelHeight = this.rows3 * 8;
        this.doubleBuffered = useDoubleBuffer;
        if (useDoubleBuffer) {
            this.bufferA = createBuffer(this.pixelWidth, this.pixelHeight, freshBuffers, true);
            this.bufferAGraphics = this.bufferA.getGraphics();
            this.bufferB = createBuffer(this.pixelWidth, this.pixelHeight, freshBuffers, false);
            this.bufferBGraphics = this.bufferB.getGraphics();
            this.buffer = this.bufferA;
            this.bufferGraphics = this.bufferAGraphics;
        } else {
            this.bufferA = null;
            this.bufferAGraphics = null;
            this.bufferB = null;
            this.bufferBGraphics = null;
            this.buffer = createBuffer(this.pixelWidth, this.pixelHeight, freshBuffers, true);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        this.tileImage = tiles;
        int tilesAcross = tiles.getWidth() / 8;
        int tileCount = tilesAcross * (tiles.getHeight() / 8);
        this.tileSrcX = new short[tileCount];
        this.tileSrcY = new short[tileCount];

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
        this.clearDirtyFlags();
        super.load(in);
        this.markDirtyRows();
    }

    protected final void setCell(int x, int y, int index) {
        this.tiles[y][x] = (short)(index & 32767);
        this.markTile(x, y, index);
    }

    public final void reset() {
        super.reset();
        this.prevY = -8;
        this.prevX = -8;
        this.offsetY2 = -8;
        this.offsetX2 = -8;
        this.fillArea(-1, -1, this.columns3, this.rows3);
    }

    protected void drawCell(Graphics g, int tileX, int tileY, int offsetX, int offsetY) {
        this.drawTile(g, animations[this.tiles[tileY][tileX] & 32767].getFrame(), offsetX, offsetY);
    }

    protected final void drawTile(Graphics g, int index, int offsetX, int offsetY) {
        g.drawRegion(this.tileImage, this.tileSrcX[index], this.tileSrcY[index], 8, 8, 0, offsetX, offsetY, 20);
    }

    protected final void fillArea(int srcX, int srcY, int srcW, int srcH) {
        if (srcW >= 1 && srcH >= 1) {
            int offsetX = srcX * 8 - this.offsetX2;

            for(int yy = srcY; yy < srcY + srcH; ++yy) {
                int offsetY;
                if ((offsetY = yy * 8 - this.offsetY2) >= 0 && offsetY < this.pixelHeight) {
                    int xx = srcX;

                    for(int cellX = offsetX; xx < srcX + srcW; cellX += 8) {
                        if (cellX >= 0 && cellX < this.pixelWidth) {
                            this.drawCell(this.bufferGraphics, this.wrapX(xx), this.wrapY(yy), cellX, offsetY);
                        }

                        ++xx;
                    }
                }
            }

        }
    }

    public final void scrollTo(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        offsetX -= 8;
        offsetY -= 8;
        int dx;
        if ((dx = this.prevX - offsetX) != 0) {
            this.viewX = (this.viewX + dx) % 8;
        }

        int dy;
        if ((dy = this.prevY - offsetY) != 0) {
            this.viewY = (this.viewY + dy) % 8;
        }

        int tileDx = (this.offsetX2 - offsetX) / 8;
        int tileDy = (this.offsetY2 - offsetY) / 8;
        if (tileDx != 0 || tileDy != 0) {
            this.offsetX2 = offsetX + this.viewX;
            this.offsetY2 = offsetY + this.viewY;
            if (this.doubleBuffered) {
                if (this.useBufferA) {
                    this.bufferBGraphics.drawImage(this.bufferA, tileDx * 8, tileDy * 8, 20);
                    this.buffer = this.bufferB;
                    this.bufferGraphics = this.bufferBGraphics;
                } else {
                    this.bufferAGraphics.drawImage(this.bufferB, tileDx * 8, tileDy * 8, 20);
                    this.buffer = this.bufferA;
                    this.bufferGraphics = this.bufferAGraphics;
                }

                this.useBufferA = !this.useBufferA;
            } else {
                this.bufferGraphics.copyArea(0, 0, this.pixelWidth, this.pixelHeight, tileDx * 8, tileDy * 8, 20);
            }

            // Redraw the strips uncovered by the shift
            int startX = this.offsetX2 / 8;
            int startY = this.offsetY2 / 8;
            if (tileDx != 0) {
                if (tileDx < 0) {
                    tileDx = -tileDx;
                    this.fillArea(startX + this.columns3 - tileDx, startY, tileDx, this.rows3);
                } else {
                    this.fillArea(startX, startY, tileDx, this.rows3);
                    startX += tileDx;
                }
            }

            if (tileDy != 0) {
                if (tileDy < 0) {
                    this.fillArea(startX, startY + this.rows3 + tileDy, this.columns3 - tileDx, -tileDy);
                } else {
                    this.fillArea(startX, startY, this.columns3 - tileDx, tileDy);
                }
            }
        }

        this.prevX = offsetX;
        this.prevY = offsetY;
    }

    public final void refresh() {
        super.refresh();
        int startX = this.offsetX2 / 8;
        int startY = this.offsetY2 / 8;
        int spanY = 0;

        for(int row = startY; spanY < this.rows3; ++row) {
            int wrappedRow;
            if (this.rowDirty[wrappedRow = this.wrapY(row)] != 0) {
                int spanX = 0;

                for(int col = startX; spanX < this.columns3; ++col) {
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

    public final void paint(Graphics g, int offsetX, int offsetY) {
        g.drawRegion(this.buffer, 8 - this.viewX, 8 - this.viewY, this.width, this.height, 0, offsetX + this.anchorX, offsetY + this.anchorY, 20);
    }

    // Checks whether an overlapping copyArea corrupts pixels; if so, scrolling uses two buffers
    protected static boolean probeAlphaSupport() {
        if (!needsAlphaProbe) {
            return alphaSupported;
        } else {
            needsAlphaProbe = false;
            int[] pattern = new int[120];

            int i;
            int color;
            for(i = 0; i < 120; ++i) {
                color = ((i & 4) != 0 ? 0 : 16711680) | ((i & 2) != 0 ? 0 : '\uff00') | ((i & 1) != 0 ? 0 : 255);
                pattern[i] = -16777216 | (i >= 40 && i < 80 ? color : ~color);
            }

            Image img = Image.createImage(4, 24);
            Graphics ig = img.getGraphics();
            ig.drawRGB(pattern, 0, 5, 0, 0, 4, 24, false);
            ig.copyArea(0, 0, 4, 16, 0, 8, 20);
            ig.copyArea(0, 16, 4, 8, 0, 0, 20);
            ig.copyArea(0, 0, 4, 8, 0, 16, 20);
            img.getRGB(pattern, 0, 5, 0, 0, 4, 24);

            for(i = 0; i < 120; ++i) {
                color = ((i & 4) != 0 ? 0 : 16711680) | ((i & 2) != 0 ? 0 : '\uff00') | ((i & 1) != 0 ? 0 : 255);
                int expected = -16777216 | (i >= 40 && i < 80 ? ~color : color);
                if (i % 5 != 4 && pattern[i] != expected) {
                    alphaSupported = true;
                    break;
                }
            }

            return alphaSupported;
        }
    }

    static final Image createBuffer(int width, int height, boolean fresh, boolean isA) {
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
