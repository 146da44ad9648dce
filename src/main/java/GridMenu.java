/*
 * Lays characters out in a grid of cells on top of a scrolling list whose items are rows, and
 * moves a cursor over the filled cells. Each cell has three parallel entries: a glyph index, an
 * optional overlay glyph and an integer tag, with -1 meaning empty. Callers find choices by tag
 * rather than position. Key and pointer input move cursorRow and cursorColumn, while the
 * superclass holds the scroll offset, visible row count and item count. create sizes cells from
 * the cursor character and the font's line height, and spreads leftover space into gaps.
 */
import javax.microedition.lcdui.Graphics;

public final class GridMenu extends ScrollList
{
	private final int columns;
	private final int cellWidth;
	private final int cellHeight;
	private final int cellSpacing;

	/**
	 * Whether left and right wrap across row ends; create passes false.
	 */
	private final boolean loop;

	/**
	 * Indexed [row][column]; -1 marks an empty cell, and any other value is a glyph index in the
	 * font.
	 */
	private final int[][] cellChars;
	private final int[][] overlayChars;
	/**
	 * Caller-chosen ids returned by getCursorTag and searched by findTag and setOverlay; setText
	 * tags each cell with its flat index.
	 */
	private final int[][] cellTags;

	private int cursorColumn = 0;
	private int cursorRow = 0;

	/**
	 * Glyph index of the cursor character, drawn over the selected cell.
	 */
	private int cursorChar;
	private ItemRenderer cursorAnimation = null;

	private GridMenu(final BitmapFont font,
		final int columns,
		final int rows,
		final int cellWidth,
		final int cellHeight,
		final int columnGap,
		final int rowGap,
		final int visibleRows,
		final boolean wrapColumns,
		final boolean wrapRows)
	{
		// The superclass sees only rows; its width comes from totalHeight applied to the column
		// count, cell width and column gap.
		super(font, rows, visibleRows,
			ScrollList.totalHeight(columns, cellWidth, columnGap),
			ScrollList.totalHeight(visibleRows, cellHeight, rowGap),
			wrapRows,
			rowGap);
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cellSpacing = columnGap;
		this.loop = wrapColumns;

		this.cellChars = new int[rows][columns];
		this.overlayChars = new int[rows][columns];
		this.cellTags = new int[rows][columns];

		this.cursorChar = 0;

		this.clear();
	}

	public final void clear()
	{
		// Wipes all three layers and sets itemCount to 0, so rows must be filled again with
		// setCell.
		for (int r = 0; r < super.capacity; r++)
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
		// Falls back to column 0 when the top row has no filled cell.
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
	}

	private void setCursorChar(final char cursor)
	{
		this.cursorChar = super.font.glyphIndex(cursor);
	}

	public final void setListeners(final ItemRenderer cursor, final ItemRenderer arrows)
	{
		this.cursorAnimation = cursor;
		super.callback = arrows;
	}

	/**
	 * Fills cells row-major from index 0 and tags each with its position; with 4 columns, chars[5]
	 * lands at row 1, column 1 with tag 5.
	 */
	public final void setText(final char[] chars) { setChars(chars, 0, chars.length); }

	private void setChars(final char[] chars, final int start, final int length)
	{
		for (int i = 0, ci = start; i < length; i++, ci++)
		{
			this.setCell(i, chars[ci], i);
		}

	}

	public final void setCell(final int index, final char ch, final int tag)
	{
		putCell(index % this.columns, index / this.columns, ch, tag);
	}

	private void putCell(final int column, final int row, final char ch, final int tag)
	{
		this.cellChars[row][column] = super.font.glyphIndex(ch);
		// itemCount grows to cover the highest row written and never shrinks here.
		if (row >= super.itemCount) super.itemCount = row + 1;
		this.cellTags[row][column] = tag;
	}

	/**
	 * Changes only the tag; a cell given a tag this way keeps its glyph state and does not raise
	 * itemCount.
	 */
	public final GridMenu setTag(final int index, final int id)
	{
		this.cellTags[index / this.columns][index % this.columns] = id;

		return this;
	}

	public final int getCursorTag() { return this.cellTags[this.cursorRow][this.cursorColumn]; }

	/**
	 * Row-major scan where the first match wins; returns the flat index row*columns+column, or -1.
	 */
	private int findTag(final int tag)
	{
		for (int r = 0; r < super.capacity; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				if (this.cellTags[r][c] == tag) return r * this.columns + c;
			}
		}

		return -1;
	}

	/**
	 * An unknown tag leaves the cursor and the scroll offset unchanged.
	 */
	public final GridMenu selectTag(final int tag)
	{
		int i;
		if ((i = findTag(tag)) > -1)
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
		// With 4 visible rows, offset 0 and cursor row 6, the offset becomes 6-4+1=3, so rows 3..6
		// show.
		if (this.cursorRow < super.scrollOffset) super.scrollOffset = this.cursorRow;
		else if (this.cursorRow - super.visibleCount + 1 > super.scrollOffset)
			super.scrollOffset = this.cursorRow - super.visibleCount + 1;

		super.updateScrollFlags();
		return this;
	}

	public final GridMenu clearOverlay()
	{
		for (int r = 0; r < super.capacity; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				this.overlayChars[r][c] = -1;
			}
		}

		return this;
	}

	/**
	 * The break leaves only the column loop, so each row marks at most its first matching cell,
	 * and several rows can be marked.
	 */
	public final GridMenu setOverlay(final int tag, final char icon)
	{
		for (int r = 0; r < super.capacity; r++)
		{
			for (int c = 0; c < this.columns; c++)
			{
				if (this.cellTags[r][c] == tag)
				{
					this.overlayChars[r][c] = super.font.glyphIndex(icon);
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
				// moveCursor changes the row; the column then snaps to a filled cell, searching
				// left first and then right.
				r = this.cursorRow = moveCursor(up, down, this.cursorRow);
				final int[] rowChars = this.cellChars[r];

				// snap to the nearest filled cell in the new row
				int c = this.cursorColumn;
				while (c > 0 && rowChars[c] < 0) c--;
				while (c < this.columns - 1 && rowChars[c] < 0) c++;

				if (rowChars[c] >= 0) this.cursorColumn = c;
				else if (super.itemCount > 0) handleKeys(up, down, left, right);
			}

			if (left)
			{
				int c = this.cursorColumn;

				// Steps one column left, wrapping only when loop is set; at column 0 without wrap
				// the search starts from the current column.
				if (c > 0 || this.loop)
				{
					if (--c < 0) c = this.columns - 1;
				}

				// Skips empty cells for at most columns+1 steps; without wrap, running past column
				// 0 goes back to the starting column. If no filled cell turns up, the cursor can
				// end on an empty cell.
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
				// Mirrors the left search: steps right, wraps only with loop, and otherwise
				// returns to the starting column past the last column.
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

			// Any pressed direction counts as handled, even if the cursor did not move.
			if (left || right || up || down) return true;
		}

		return false;
	}

	/**
	 * Hit-tests the filled cells of each visible row. A cell's box is cellWidth plus the column
	 * gap wide and cellHeight plus the row gap tall, starting one cellHeight above itemY plus
	 * whole yStep rows. A hit returns true, but only a press moves the cursor.
	 */
	protected final boolean handlePointer(final int x, final int y, final boolean press)
	{
		final int xStep = this.cellWidth + this.cellSpacing;
		final int yStep = this.cellHeight + super.gap;

		int row = super.scrollOffset;
		int rowY = super.itemY - this.cellHeight;
		do
		{
			if (row >= super.scrollOffset + super.visibleCount) break;
			int column = 0;
			int cellX = super.itemX;
			do
			{
				if (column >= this.columns) break;
				if (x >= cellX && x < cellX + xStep &&
						y >= rowY && y < rowY + yStep &&
						this.cellChars[row][column] >= 0)
				{
					if (press)
					{
						final int i = row * this.columns + column;
						this.cursorColumn = i % this.columns;
						this.cursorRow = i / this.columns;
					}
					return true;
				}
				column++;
				cellX += xStep;
			}
			while (true);
			row++;
			rowY += yStep;
		}
		while (true);

		// With 5 visible rows and yStep 12, the split lies 2*12=24 below itemY.
		if (press)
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
		if (this.cursorAnimation != null) this.cursorAnimation.update();

	}

	public final void paint(final Graphics g, final int x, final int y)
	{
		// These stay 0 when the cursor row is scrolled out of view, and the cursor is then drawn
		// at (0,0).
		int iconX = 0, iconY = 0;
		final int yStep = this.cellHeight + super.gap;
		for (int rowY = y + super.itemY, row = super.scrollOffset; row < super.scrollOffset + super.visibleCount; row++, rowY += yStep)
		{
			for (int c = 0, cellX = x + this.itemX; c < this.columns; c++, cellX += this.cellWidth + this.cellSpacing)
			{
				if (this.cellChars[row][c] >= 0) super.font.drawGlyph(g, this.cellChars[row][c], cellX, rowY);
				// Overlay glyphs are drawn after the cell glyph, so they appear on top of it.
				if (this.overlayChars[row][c] >= 0) super.font.drawGlyph(g, this.overlayChars[row][c], cellX, rowY);

				if (this.cursorRow == row && this.cursorColumn == c)
				{
					iconX = cellX;
					iconY = rowY;
				}
			}
		}

		// Superclass painting comes after the cells and before the cursor, so the cursor stays on
		// top.
		super.paint(g, x, y);

		if (this.cursorAnimation != null) this.cursorAnimation.drawIcon(super.font, g, this.cursorChar, iconX, iconY);
		else super.font.drawGlyph(g, this.cursorChar, iconX, iconY);

	}

	public static GridMenu create(final BitmapFont font, final int cols, final int rows, final char cursor,
			final int width, final int visibleHeight)
	{
		// Every cell is as wide as the cursor character.
		final int charWidth = font.charWidth(cursor);

		final int height = font.lineHeight;
		// Leftover width is split into cols+1 equal gaps: width 100, 4 columns of 12 gives
		// (100-48)/5=10.
		final int hSpacing = (cols * charWidth < width && cols > 1) ? (width - cols *
				charWidth) / (cols + 1) : 0;

		// All rows show only if they fit with room to spare; otherwise as many as fit, so a height
		// of 60 with 14-pixel lines and 6 rows gives 4 rows and (60-56)/5=0 spacing.
		final int visibleRows = (rows * height < visibleHeight) ? rows : visibleHeight / height;
		final int vSpacing = (visibleRows * height < visibleHeight && visibleRows > 1) ? (visibleHeight - visibleRows *
				height) / (visibleRows + 1) : 0;

		final GridMenu menu = new GridMenu(font, cols, rows, charWidth, height, hSpacing, vSpacing, visibleRows, false, false);

		menu.setCursorChar(cursor);

		return menu;
	}
}
