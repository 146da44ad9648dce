/*
 * Keeps the whole map in its own cells array, and on each scroll copies the visible window of
 * cells into a TiledLayer one tile larger than the screen, wrapping at the grid edges. setCell
 * stores a cell as an animated-tile reference. reset and scrollTo rewrite the TiledLayer from
 * cells.
 */
import javax.microedition.lcdui.Image;

/**
 * Tile layer that keeps its own wrapping cell grid and copies the visible
 * part into a screen-sized tiled layer when scrolled.
 */
public final class GridLayer extends TileMapLayer
{
    protected final short[][] cells;    // [gridHeight][gridWidth]

    public GridLayer(int gridWidth, int gridHeight,
            int pixelWidth, int pixelHeight,
            Image image, TileDef[] tileDefs, Group parent)
    {
        super(gridWidth, gridHeight, pixelWidth, pixelHeight,
              image, tileDefs, parent, 1);
        cells = new short[gridHeight][gridWidth];
    }

    protected final void fillCells()
    {
    }

    private void applyCells(int tileStartX, int tileStartY)
    {
        int destY = 0;
        int srcY = tileStartY;
        // The loops run visibleRows + 1 and visibleColumns + 1 times, which matches the size of
        // the layout-1 TiledLayer.
        for (int rowsLeft = visibleRows; rowsLeft >= 0; rowsLeft--)
        {
            int destX = 0;
            int srcX = tileStartX;
            for (int columnsLeft = visibleColumns; columnsLeft >= 0; columnsLeft--)
            {
                super.tiles.setCell(destX++, destY,
                        cells[wrapY(srcY)][wrapX(srcX)]);
                srcX++;
            }
            destY++;
            srcY++;
        }
    }

    public final void setCell(int gridX, int gridY, int tileDefIndex)
    {
        // Stored as -index - 1, so index 0 becomes -1, the animated tile that tracks definition 0.
        cells[gridY][gridX] = (short)(-tileDefIndex - 1);
        activate(tileDefIndex);
        if (owner != null)
            owner.activate(tileDefIndex);
    }

    public final void reset()
    {
        super.reset();
        applyCells(0, 0);
    }

    public final void scrollTo(int scrollX, int scrollY)
    {
        this.offsetX = scrollX;
        this.offsetY = scrollY;
        // mod keeps negative scrolls in range. With a grid 256 pixels wide, scrollX -3 gives 253:
        // a 5-pixel offset starting at column 31.
        int wrappedX = FixedMath.mod(scrollX, gridPixelWidth);
        int wrappedY = FixedMath.mod(scrollY, gridPixelHeight);
        viewX = wrappedX % 8;
        viewY = wrappedY % 8;
        applyCells(wrappedX / 8, wrappedY / 8);
    }
}
