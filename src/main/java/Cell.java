/*
 * One letter cell of the name-entry grid: it keeps its letter and grid x, and draws itself in the
 * selection font, shifted by its owner's shared horizontal offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell
{
    public String   text;
    public int      x;
    public final NameEntry owner;

    public Cell(final NameEntry owner, final String text, final int x)
    {
        this.owner = owner;
        this.text = text;
        this.x = x;
    }
    public final void draw(final Graphics g, final int y)
    {
        GameResources.selMenuFont.drawString(g, text, x + owner.cellOffsetX, y, Graphics.TOP | Graphics.LEFT);
    }
}
