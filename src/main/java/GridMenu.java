import javax.microedition.lcdui.Graphics;

public final class GridMenu extends ScrollList
{
	private final int columns;
	private final int cellWidth;
	private final int cellHeight;
	private final int cellSpacing;

	private final boolean loop;

	private final int[][] cellChars;
	private final int[][] overlayChars;
	private final int[][] cellTags;

	private int cursorColumn = 0;
	private int cursorRow = 0;

	private int titleChar;
	private ItemRenderer listener = null;

	private GridMenu(final BitmapFont tiles,
		final int columns,
		final int slotsPerPage,
		final int cellWidth,
		final int cellHeight,
		final int gap,
		final int top,
		final int visible,
		final boolean cursor,
		final boolean visibility)
	{
		super(tiles, slotsPerPage, visible,
			ScrollList.totalHeight(columns, cellWidth, gap),
			ScrollList.totalHeight(visible, cellHeight, top),
			visibility,
			top);
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cellSpacing = gap;
		this.loop = cursor;

		this.cellChars = new int[slotsPerPage][columns];
		this.overlayChars = new int[slotsPerPage][columns];
		this.cellTags = new int[slotsPerPage][columns];

		this.titleChar = 0;

		this.clear();
		return;
	}

	public final void clear()
	{
		for (int r = 0; r < super.rowHeight; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				this.cellChars[r][c] = -1;
				this.overlayChars[r][c] = -1;
				this.cellTags[r][c] = -1;
			}
		}

		super.itemCount = 0;
	}

	public final void reset()
	{
		this.cursorColumn = this.cursorRow = 0;

		// start on the first filled cell of the top row
		for (int i = 0; i < this.columns; i++)
		{
			if (this.cellChars[0][i] >= 0)
			{
				this.cursorColumn = i;
				break;
			}
		}

		super.reset();
		return;
	}

	private void setTitleChar(final char title)
	{
		this.titleChar = super.tileSet.glyphIndex(title);
		return;
	}

	public final void setListeners(final ItemRenderer update, final ItemRenderer paint)
	{
		this.listener = update;
		super.callback = paint;
		return;
	}

	public final void setText(final char[] chars) { setChars(chars, 0, chars.length); }

	private void setChars(final char[] chars, final int start, final int e)
	{
		for (int i = 0, ci = start; i < e; i++, ci++)
		{
			this.setCell(i, chars[ci], i);
		}

		return;
	}

	public final void setCell(final int text, final char ch, final int tag)
	{
		putCell(text % this.columns, text / this.columns, ch, tag);
		return;
	}

	private void putCell(final int column, final int row, final char ch, final int tag)
	{
		this.cellChars[row][column] = super.tileSet.glyphIndex(ch);
		if (row >= super.itemCount) super.itemCount = row + 1;
		this.cellTags[row][column] = tag;
	}

	public final GridMenu setTag(final int index, final int id)
	{
		this.cellTags[index / this.columns][index % this.columns] = id;

		return this;
	}

	public final int getCursorTag() { return this.cellTags[this.cursorRow][this.cursorColumn]; }

	private int findTag(final int updatedTag)
	{
		for (int r = 0; r < super.rowHeight; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				if (this.cellTags[r][c] == updatedTag) return r * this.columns + c;
			}
		}

		return -1;
	}

	public final GridMenu selectTag(final int updatedTag)
	{
		int i;
		if ((i = findTag(updatedTag)) > -1)
		{
			this.cursorColumn = i % this.columns;
			this.cursorRow = i / this.columns;

			scrollIntoView();
		}

		return this;
	}

	// clamp the scroll offset so that the cursor row shows
	public final GridMenu scrollIntoView()
	{
		if (this.cursorRow < super.scrollOffset) super.scrollOffset = this.cursorRow;
		else if (this.cursorRow - super.visibleCount + 1 > super.scrollOffset)
			super.scrollOffset = this.cursorRow - super.visibleCount + 1;

		super.updateScrollFlags();
		return this;
	}

	public final GridMenu clearOverlay()
	{
		for (int r = 0; r < super.rowHeight; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				this.overlayChars[r][c] = -1;
			}
		}

		return this;
	}

	public final GridMenu setOverlay(final int tag, final char icon)
	{
		for (int r = 0; r < super.rowHeight; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				if (this.cellTags[r][c] == tag)
				{
					this.overlayChars[r][c] = super.tileSet.glyphIndex(icon);
					break;
				}
			}
		}

		return this;
	}

	protected final boolean handleKeys(final boolean up, final boolean down, final boolean left, final boolean right)
	{
		int r;
		{
			if (up || down)
			{
				r = this.cursorRow = moveCursor(up, down, this.cursorRow);
				final int[] t = this.cellChars[r];

				// snap to the nearest filled cell in the new row
				int c = this.cursorColumn;
				while (c > 0 && t[c] < 0) c--;
				while (c < this.columns - 1 && t[c] < 0) c++;

				if (t[c] >= 0) this.cursorColumn = c;
				else if (super.itemCount > 0) handleKeys(up, down, left, right);
			}

			if (left)
			{
				int c = this.cursorColumn;

				if (c > 0 || this.loop)
				{
					if (--c < 0) c = this.columns - 1;
				}

				for (int i = 0; i <= this.columns && this.cellChars[this.cursorRow][c] < 0; i++)
				{
					c--;
					if (c < 0)
					{
						if (this.loop) c = this.columns - 1;
						else c = this.cursorColumn;
					}
				}

				this.cursorColumn = c;
			}

			if (right)
			{
				int c = this.cursorColumn;
				if (c < this.columns - 1 || this.loop) if (++c >= this.columns) c = 0;

				for (int i = 0; i <= this.columns && this.cellChars[this.cursorRow][c] < 0; i++)
				{
					c++;
					if (c >= this.columns)
					{
						if (this.loop) c = 0;
						else c = this.cursorColumn;
					}
				}

				this.cursorColumn = c;
			}
			super.updateScrollFlags();

			if (left || right || up || down) return true;
		}

		return false;
	}

	protected final boolean handlePointer(final int x, final int y, final boolean button)
	{
		final int xStep = this.cellWidth + this.cellSpacing;
		final int yStep = this.cellHeight + super.gap;

		int y1 = super.scrollOffset;
		int yi = super.itemY - this.cellHeight;
		do
		{
			if (y1 >= super.scrollOffset + super.visibleCount) break;
			int x1 = 0;
			int xi = super.itemX;
			do
			{
				if (x1 >= this.columns) break;
				if (x >= xi && x < xi + xStep &&
						y >= yi && y < yi + yStep &&
						this.cellChars[y1][x1] >= 0)
				{
					if (button)
					{
						final int i = y1 * this.columns + x1;
						this.cursorColumn = i % this.columns;
						this.cursorRow = i / this.columns;
					}
					return true;
				}
				x1++;
				xi += xStep;
			}
			while (true);
			y1++;
			yi += yStep;
		}
		while (true);

		if (button)
		{
			// a miss scrolls towards the touched half
			if (y < super.itemY + super.visibleCount / 2 * yStep) handleKeys(true, false, false, false);
			else handleKeys(false, true, false, false);
		}

		return false;
	}

	public final void tick()
	{
		super.tick();
		if (this.listener != null) this.listener.update();

		return;
	}

	public final void paint(final Graphics g, final int x, final int y)
	{
		int iconX = 0, iconY = 0;
		final int yStep = this.cellHeight + super.gap;
		for (int r = y + super.itemY, r1 = super.scrollOffset; r1 < super.scrollOffset + super.visibleCount; r1++, r += yStep)
		{
			for (int c = 0, xc = x + this.itemX; c < this.columns; c++, xc += this.cellWidth + this.cellSpacing)
			{
				if (this.cellChars[r1][c] >= 0) super.tileSet.drawGlyph(g, this.cellChars[r1][c], xc, r);
				if (this.overlayChars[r1][c] >= 0) super.tileSet.drawGlyph(g, this.overlayChars[r1][c], xc, r);

				if (this.cursorRow == r1 && this.cursorColumn == c)
				{
					iconX = xc;
					iconY = r;
				}
			}
		}

		super.paint(g, x, y);

		if (this.listener != null) this.listener.drawIcon(super.tileSet, g, this.titleChar, iconX, iconY);
		else super.tileSet.drawGlyph(g, this.titleChar, iconX, iconY);

		return;
	}

	public static GridMenu create(final BitmapFont tiles, final int cols, final int rows, final char return_icon,
			final int width, final int visible_height)
	{
		final int char_width = tiles.charWidth(return_icon);

		final int height = tiles.lineHeight;
		final int hSpacing = (cols * char_width < width && cols > 1) ? (width - cols *
				char_width) / (cols + 1) : 0;

		final int visible_rows = (rows * height < visible_height) ? rows : visible_height / height;
		final int vSpacing = (visible_rows * height < visible_height && visible_rows > 1) ? (visible_height - visible_rows *
				height) / (visible_rows + 1) : 0;

		final GridMenu menu = new GridMenu(tiles, cols, rows, char_width, height, hSpacing, vSpacing, visible_rows, false, false);

		menu.setTitleChar(return_icon);

		return menu;
	}
}
