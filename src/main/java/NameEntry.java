/*
 * Lays out and drives an on-screen letter grid for typing a name of up to eight characters. layout
 * must run first. It sizes cells from the widest letter, fits as many columns as possible beside a
 * scroll bar, and builds the cells rows that paint and handleKey then read. handleKey moves the
 * row/col selection, scrolls firstRow to keep the selection on screen, and appends the chosen
 * letter; deleteLast removes the last one. The static dirty flag gates paint, so it draws only
 * after a change, and cache is emptied on each layout and paint.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry
{
    /**
     * row and col index the selected cell in cells; row is absolute, not relative to firstRow.
     */
    public int    row = 0, col = 0;
    /**
     * cellOffsetX and cellOffsetY centre a glyph inside a cell when scoreFlip widens cells to 40
     * pixels; otherwise they stay 0.
     */
    public int    cellWidth, cellHeight, cellOffsetX = 0, cellOffsetY = 0;
    /**
     * firstRow is the topmost row on screen; visibleRows is how many rows fit, capped by layout at
     * the row count.
     */
    public  int    firstRow, visibleRows;
    public  int    scrollWidth;
    public  int    scrollX,  maxLength, centerX, titleY;
    public  int    gridX,    gridTop, gridHeight, gridWidth;
    public  Cell   cells[][];
    /**
     * Start of the current 500 ms blink period of the selection frame.
     */
    public  long   blinkTime = 0;
    public  String text = "";
    /**
     * Static, so every instance shares it; paint clears it, and layout, key handling and
     * deleteLast set it.
     */
    public static boolean dirty = true;
    /**
     * 100 slots that clearCache empties; nothing in this class fills them.
     */
    public static int[][] cache = new int[100][];

    static {
       // The first use of the class constructs a Bootstrap, and the instance is not kept.
       new Bootstrap();
    }
    /**
     * Worked example: widest letter 10 px gives cellWidth 12; with w = 176 and scrollWidth 8,
     * columns = (176 - 8 - 3 - 10) / 12 = 12, gridWidth = 142, and gridX = x + ((176 - 142 - 8 -
     * 3) >> 1) + 1 = x + 12.
     */
    public final void layout(final int w, final int x, final int y, final int h)
    {
        clearCache();
        dirty = true;
        final String letters = GameResources.getString("LETTERS");
        // An empty name starts as the NONAME resource string, so letters picked later are appended
        // after it.
        if (text.length() == 0) {
            text = GameResources.getString("NONAME");
        }
        row = 0;
        col = 0;
        maxLength = 8;
        int maxCharWidth = 0;
        // cellWidth serves as scratch for each letter's width here; its real value is set after
        // the loop.
        for (int i = 0; i < letters.length(); ++i) {
            cellWidth = GameResources.selMenuFont.charWidth(letters.charAt(i));
            if (cellWidth > maxCharWidth) {
                maxCharWidth = cellWidth;
            }
        }
        cellWidth = maxCharWidth + 2;
        // In scoreFlip mode cells become a fixed 40 px and the glyph is centred in the leftover
        // space, e.g. a 12 px cell gives offset (40 - 12) >> 1 = 14.
        if (GameResources.scoreFlip > 0) {
            cellOffsetX = (40 - cellWidth) >> 1;
            cellWidth = 40;
        }
        scrollWidth = SpriteBank.frameWidth (176);
        scrollX = x + w - scrollWidth - 2;
        final int columns = (w - scrollWidth - 3 - maxCharWidth) / cellWidth;
        gridWidth = columns * cellWidth - 2;
        gridX = x + (((w - gridWidth - scrollWidth - 3) >> 1) + 1);
        centerX = x + (w >> 1);
        titleY = y + 5;
        cellHeight = GameResources.selMenuFont.getHeight() + 3;
        if (GameResources.scoreFlip > 0) {
            cellOffsetY = (40 - cellHeight) >> 1;
            cellHeight = 40;
        }
        // These are provisional; gridHeight and gridTop are set again once the row count is known.
        gridTop = y + (cellHeight + 2);
        gridHeight = h - (cellHeight + 2);
        visibleRows = gridHeight / cellHeight;
        firstRow = 0;
        // Ceiling division: 26 letters in 12 columns give 2 full rows, and the 2 leftover letters
        // add a third.
        int rows = letters.length() / columns;
        if (letters.length() > rows * columns) {
            rows++;
        }
        cells = null;
        this.cells = new Cell[rows][];
        // When every row fits, no scroll bar is drawn, so the grid is centred across the full
        // width instead.
        if (this.cells.length <= visibleRows) {
            visibleRows = this.cells.length;
            gridX = x + ((w - gridWidth) >> 1) + 1;
        }
        gridHeight = visibleRows * cellHeight;
        // Bottom-aligns the grid 4 px above the area's bottom, then centres the title in the space
        // above it.
        gridTop = y + h - 4 - gridHeight;
        titleY = y + (gridTop - y >> 1);
        int charsInserted = 0;
        // Fills row by row; the last row still gets a full columns-length array, and its slots
        // past the final letter stay null, which paint and handleKey check for.
        for (int i = 0; charsInserted < letters.length(); ++i) {
            int j = 0;
            this.cells[i] = new Cell[columns];
            while (j < columns && charsInserted < letters.length()) {
                try {
                    // The index j++ is evaluated before the right side, so (j - 1) there is this
                    // cell's own column.
                    this.cells[i][j++] =
                        new Cell(this,
                                 new StringBuffer(String.valueOf(letters.charAt(charsInserted))).toString(),
                                 gridX + (j - 1) * cellWidth);
                } catch (final Exception e) {
                }
                // charsInserted advances even when the store throws, so the loop still ends.
                ++charsInserted;
            }
        }
    }

    public final void paint(final Graphics g)
    {
        if (!dirty || text == null) return;
        dirty = false;
        clearCache();
        int y = gridTop;
        GameResources.selMenuFont.drawString(g, text, centerX, titleY, Graphics.TOP | Graphics.HCENTER);
        int letterRowY = y;
        // Only rows firstRow to firstRow + visibleRows - 1 are drawn, each cellHeight lower than
        // the last.
        for (int i = firstRow; i < firstRow + visibleRows; ++i) {
            for (int j = 0; j < cells[i].length; ++j) {
                if (cells[i][j] != null) {
                    cells[i][j].draw(g, letterRowY + cellOffsetY);
                }
            }
            letterRowY += cellHeight;
        }
        // blinkTime restarts every 500 ms; the frame is bright red for the first 250 ms of each
        // period and dark red after that.
        if (System.currentTimeMillis() - blinkTime > 500)
        {
          blinkTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - blinkTime > 250)
        {
          g.setColor (155, 0, 0);
        }
        else
        {
          g.setColor (255, 0, 0);
        }
        if (cells[row][col] != null)
        {
            // The frame is 40 px wide in scoreFlip mode, otherwise the letter's width plus 2, and
            // it starts 2 px left of and above the cell.
            int selCellWidth = 40;
            if (GameResources.scoreFlip == 0) {
              selCellWidth = GameResources.selMenuFont.stringWidth(cells[row][col].text) + 2;
            }
            g.drawRect(cells[row][col].x - 2,
                  gridTop + (row - firstRow) * cellHeight - 2,
                  selCellWidth, cellHeight + 1);
        }
        // scroll bar: top cap, repeated track pieces, bottom cap and a knob at the selected row
        if (cells.length > visibleRows) {
            final int frameHeight = SpriteBank.frameHeight (176);
            final int capsHeight = SpriteBank.frameHeight (169) +
                SpriteBank.frameHeight (167);
            // Space left for track pieces once the caps are taken off; trackCount drops any
            // partial piece.
            final int scrollHeight = gridHeight - capsHeight;
            y = gridTop;
            int halfCaps = capsHeight >> 1;
            final int trackCount = scrollHeight /
                SpriteBank.frameHeight (176);
            int barTop = y;
            SpriteBank.drawFrame(g, scrollX, y, 169, Graphics.TOP | Graphics.HCENTER);
            // The track starts half the combined caps height below the top, not after the top
            // cap's own height.
            y += halfCaps;
            for (int i = 0; i < trackCount; ++i) {
                SpriteBank.drawFrame(g, scrollX, y, 176, Graphics.TOP | Graphics.HCENTER);
                y += frameHeight;
            }
            SpriteBank.drawFrame(g, scrollX, y, 167, Graphics.TOP | Graphics.HCENTER);
            int scrollBlockY = trackCount * frameHeight;
            final int knobHeight = SpriteBank.frameHeight (182);
            // The knob travels over the track length minus its own height, in proportion to row /
            // (rows - 1); e.g. 30 px of track, a 6 px knob, and row 2 of 5 put it at (30 - 6) * 2
            // / 4 = 12 px.
            if (cells.length - visibleRows != 0) {
                scrollBlockY = (scrollBlockY - knobHeight) * row /
                    (cells.length - 1);
            } else {
                scrollBlockY = 0;
            }
            SpriteBank.drawFrame(g, scrollX, barTop + halfCaps + scrollBlockY, 182, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Nulls each slot and keeps the array itself.
     */
    private static void clearCache() {
        for (int i = 0; i < cache.length; ++i) {
            cache[i] = null;
        }
    }

    /**
     * Reads the KeyState.keys bit mask and handles only the first set key in the order left, up,
     * right, down, select; each of these sets dirty and Menu.needsRedraw.
     */
    public final void handleKey()
    {
        // left
        if ((KeyState.keys & 8) != 0)
        {
            // At column 0, left wraps to the row's last non-null cell, scanning back past the
            // empty slots of a short last row.
            if (col - 1 >= 0) {
                col--;
            } else {
                if (cells[row][cells[row].length - 1] == null) {
                    int empty = cells[row].length - 1;
                    while (cells[row][empty] == null) {
                        empty--;
                    }
                    col = empty;
                } else {
                    col = cells[row].length - 1;
                }
            }
            dirty = true;
            Menu.needsRedraw = true;
            return;
        }
        // up
        if ((KeyState.keys & 2) != 0)
        {
            // Up stops at row 0 and scrolls the view one row when the selection moves above
            // firstRow.
            if (row - 1 >= 0) {
                row--;
                if (row < firstRow){
                    firstRow--;
                }
            }
            dirty = true;
            Menu.needsRedraw = true;
            return;
        }
        // right
        if ((KeyState.keys & 0x20) != 0)
        {
            // Right wraps to column 0 at the row's end or at its first empty slot.
            if (col + 1 < cells[row].length) {
                if (cells[row][col + 1] != null) {
                    col++;
                } else {
                    col = 0;
                }
            } else {
                col = 0;
            }
            dirty = true;
            Menu.needsRedraw = true;
            return;
        }
        // down
        if ((KeyState.keys & 0x80) != 0)
        {
            // Down is refused when the cell below in the same column is empty, so the selection
            // never lands past the end of a short last row.
            if (row + 1 < cells.length && cells[row + 1][col] != null) {
                row++;
                if (row >= firstRow + visibleRows) {
                    firstRow++;
                }
            }
            dirty = true;
            Menu.needsRedraw = true;
            return;
        }
        // select: append the highlighted letter
        if ((KeyState.keys & 0x10) != 0)
        {
            // Once text reaches maxLength (8), select adds nothing but still requests a redraw.
            if (text.length() < maxLength &&
                cells[row][col] != null) {
                text = new StringBuffer(String.valueOf(text)).append(cells[row][col].text).toString();
            }
            dirty = true;
            Menu.needsRedraw = true;
            return;
        }
    }

    /**
     * On empty text this does nothing. Unlike the key handlers, it never sets Menu.needsRedraw.
     */
    public final void deleteLast()
    {
        if (text.length() != 0) {
            text = text.substring(0, text.length() - 1);
            dirty = true;
        }
    }
}
