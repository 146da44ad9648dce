/*
 * Draws a tile map through a TiledLayer of 8x8 tiles. Each tile definition gets its own animated
 * tile, and a cell that holds -i - 1 shows definition i's current frame. layoutMode sets the layer
 * size. Mode 0 is the grid plus a screen of extra columns and rows, which fillCells copies from
 * the grid so a wrapped view draws in one piece. Mode 1 is just over a screen, and any other mode
 * is the grid itself. refresh updates the frames of active definitions, and paint draws the layer
 * clipped at the view offset.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Tile map layer drawn through a TiledLayer of 8x8 tiles; each tile
 * definition gets an animated tile slot.
 */
class TileMapLayer extends TileLayer
{
    protected final TiledLayer tiles;
    protected final int layerColumns;
    protected final int layerRows;

    protected TileMapLayer(int gridWidth, int gridHeight,
                           int pixelWidth, int pixelHeight,
                           Image image, TileDef[] tileDefs,
                           Group group, int layoutMode)
    {
        super(gridWidth, gridHeight, pixelWidth, pixelHeight, tileDefs, group);
        switch (layoutMode)
        {
            case 0:
                layerColumns = gridWidth + visibleColumns;
                layerRows = gridHeight + visibleRows;
                break;
            case 1:
                layerColumns = visibleColumns + 1;
                layerRows = visibleRows + 1;
                break;
            default:
                layerColumns = gridWidth;
                layerRows = gridHeight;
                break;
        }
        tiles = new TiledLayer(layerColumns, layerRows, image, 8, 8);
        // Frames are stored +1 because tile index 0 in a TiledLayer means an empty cell.
        for (int i = 0; i < count; i++)
            tiles.createAnimatedTile(tileDefs[i].getFrame() + 1);
    }

    public final void load(DataInput stream) throws IOException
    {
        super.load(stream);
        fillCells();
    }

    // repeat the loaded grid over the extra columns and rows
    protected void fillCells()
    {
        // Each cell outside the first columns x rows block copies the cell at x % columns, y %
        // rows.
        for (int y = 0; y < layerRows; y++)
            for (int x = 0; x < layerColumns; x++)
                if (x >= columns || y >= rows)
                    tiles.setCell(x, y,
                                  tiles.getCell(x % columns, y % rows));
    }

    public void setCell(int gridX, int gridY, int tileDefIndex)
    {
        // Animated definitions refer to their animated tile, so later frame changes show without
        // rewriting cells. Static ones store their frame directly.
        if (animations[tileDefIndex].frameCount > 0)
            tiles.setCell(gridX, gridY, -tileDefIndex - 1);
        else
            tiles.setCell(gridX, gridY,
                          animations[tileDefIndex].getFrame() + 1);
        activate(tileDefIndex);
        if (super.owner != null)
            super.owner.activate(tileDefIndex);
    }

    public void reset()
    {
        super.reset();
        // Brings every animated tile back in line with its definition's current frame.
        for (int i = 0; i < count; i++)
            tiles.setAnimatedTile(-i - 1,
                                  animations[i].getFrame() + 1);
    }

    public void scrollTo(int scrollX, int scrollY)
    {
        offsetX = scrollX;
        offsetY = scrollY;
        // The view offset stays within one grid width and height. Together with the extra columns
        // and rows of mode 0, this keeps the visible window inside the layer.
        viewX = FixedMath.mod(scrollX, gridPixelWidth);
        viewY = FixedMath.mod(scrollY, gridPixelHeight);
    }

    public final void refresh()
    {
        super.refresh();
        // Only definitions in activeIndices are updated.
        for (int i = activeCount - 1; i >= 0; i--)
        {
            int idx = activeIndices[i];
            tiles.setAnimatedTile(-idx - 1,
                                  animations[idx].getFrame() + 1);
        }
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The caller's clip is saved so that it can be restored after drawing.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int drawX = x + anchorX;
        int drawY = y + anchorY;
        // The layer is shifted by minus the view offset, so pixel (viewX, viewY) lands at the draw
        // origin, and the clip hides the rest.
        g.clipRect(drawX, drawY, width, height);
        ((Layer)tiles).setPosition(drawX - viewX, drawY - viewY);
        tiles.paint(g);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}
