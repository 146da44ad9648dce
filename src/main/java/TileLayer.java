/*
 * Abstract grid of 8-pixel cells shown in a fixed-size window and built on Group with tile
 * definitions. The constructor fixes the grid and visible cell counts. load reads a stored grid
 * into subclass storage through setCell, then reset clears the scroll state. Subclasses provide
 * cell storage, scrolling and painting, while move forwards relative steps to scrollTo.
 */
import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class TileLayer extends Group implements SizedDrawable {
  
  protected final int columns;
  protected final int rows;
  
  protected final int gridPixelWidth;  
  protected final int gridPixelHeight;
  
  protected final int width;
  protected final int height;

  protected final int visibleColumns;
  protected final int visibleRows;
  
  protected int offsetX = 0;
  protected int offsetY = 0;
  
  protected int viewX = 0;
  protected int viewY = 0;
  
  protected final Group owner;
  
  protected int anchorX = 0;
  protected int anchorY = 0;

  public TileLayer(final int columns, final int rows, int width, int height, final TileDef[] defs, final Group owner) {
    super(defs);
    this.columns = columns;
    this.rows = rows;
    gridPixelWidth = columns * 8;
    gridPixelHeight = rows * 8;
    this.width = width;
    this.height = height;
    // Rounds up so a partly visible cell still counts, e.g. width 100 gives 12 + 1 = 13.
    this.visibleColumns = width / 8 + ((width % 8 == 0) ? 0 : 1);
    this.visibleRows = height / 8 + ((height % 8 == 0) ? 0 : 1);
    
    this.owner = owner;
  }
  
  public void load(final DataInput in) throws IOException {
    clearActive();
    // Layout: a column byte, a row byte, a format byte, then cells row by row; the stored size is
    // passed to setCell unchecked.
    final int storedColumns = in.readUnsignedByte();
    final int storedRows = in.readUnsignedByte();
    // Formats 0 and 2 store one unsigned byte per cell and format 1 stores an unsigned short; any
    // other format throws.
    switch (in.readByte()) {
    case 0:
    case 2: {
      for (int y = 0; y < storedRows; ++y)
        for (int x = 0; x < storedColumns; ++x)
          setCell(x, y, in.readUnsignedByte());
      break; 
    }
    case 1: {
      for (int y = 0; y < storedRows; ++y)
        for (int x = 0; x < storedColumns; ++x)
          setCell(x, y, in.readUnsignedShort());
      break;
    }
    default:
      throw new IOException();
    }
    // Runs only after a full read, so a failed load leaves the offsets as they were.
    reset();
  }
  
  public static void skipData(final DataInput in) throws IOException {
    final int storedColumns = in.readUnsignedByte();
    final int storedRows = in.readUnsignedByte();
    // Reads the same layout as load without a layer, e.g. 20 by 10 in format 1 skips 400 bytes.
    final int size = storedColumns * storedRows;
    switch (in.readByte()) {
    case 0: {
      in.skipBytes(size);
      break;
    }
    case 1: {
      in.skipBytes(size * 2);
      break;
    }
    case 2: {
      in.skipBytes(size);
      break;
    }
    default:
      throw new IOException();
    }
  }
  
  protected abstract void setCell(int x, int y, int value);
  
  protected final int wrapX(int x) {
    // Java's % keeps the sign of x, so with 32 columns -3 becomes 29.
    if ((x = x % columns) < 0) x = columns + x;
    return x;
  }
  protected final int wrapY(int y) {
    if ((y = y % rows) < 0) y = rows + y;
    return y;
  }
  
  public void reset() {
    super.updateAnimations();
    offsetX = 0;
    offsetY = 0;
    viewX = 0;
    viewY = 0;
  }
  
  public final void move(final int dX, final int dY) {
    // A zero step skips scrollTo.
    if ((dX != 0) || (dY != 0)) {
      scrollTo(offsetX + dX, offsetY + dY);
    }
  }
  
  public abstract void scrollTo(final int x, final int y);
  
  public void refresh() {
    // Only a layer with no owner advances its active entries here.
    if (owner == null) super.advanceActive();
  }
  
  public final int getWidth() {
    return width;
  }
  
  // Anchor bits: LEFT/HCENTER/RIGHT select the horizontal shift, TOP/VCENTER/BOTTOM the vertical one.
  public final SizedDrawable setPosition(int x, int y, final int anchor) {
    // LEFT wins over the other bits; with width 120 and HCENTER, x 60 becomes anchorX 0.
    if ((anchor & Graphics.LEFT) == 0)
      if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
      else if ((anchor & Graphics.RIGHT) != 0) x -= width;
    if ((anchor & Graphics.TOP) == 0)
      if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
      else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
    anchorX = x;
    anchorY = y;
    return this;
  }
  
  public abstract void paint(Graphics g, int x, int y);
  
}
