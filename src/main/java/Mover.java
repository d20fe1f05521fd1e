/*
 * Feeds blocks sideways out of one grid cell along a track and lets them drop onto the level grid.
 * While state is negative the cell holds a block: activate loads one with a colour in the low
 * three bits and sometimes a bonus bit, and update pushes it one pixel a tick until it passes
 * blockWidth, then hands it off as a Bubble in fallingBlocks. Each Bubble slides along track tiles
 * (36), falls where there is none, and on landing is written into LevelBoard.grid as a two-cell
 * pair. draw shows the held block, the bubbles, the Fleck particles and the track; update returns
 * 0 when nothing moved, 1 when something moved and 2 when a bubble landed.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Mover {
    /**
     * Id the held block will take when it detaches; canMove also uses it as that block's id, which
     * matches no existing bubble, so every bubble is checked.
     */
    public int nextId;
    /**
     * Set to 3 by update when the held block was blocked this tick, which makes draw blink it;
     * cleared at the start of each update.
     */
    public int hitState;
    public boolean facingLeft;
    public int blinkTimer;
    /**
     * 1 means empty; bit 31 makes a loaded state negative, so state < 0 tests for a held block.
     */
    public int state;
    public int offsetX;
    public int offsetY;
    public int gridX;
    public int gridY;
    public int pixelX;
    public int pixelY;
    public Vector fallingBlocks;
    public Vector particles;

    public Mover(int gridX, int gridY, int type) {
        this.nextId = 0;
        this.blinkTimer = 0;
        this.state = 1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.gridX = 0;
        this.gridY = 0;
        this.pixelX = 0;
        this.pixelY = 0;
        this.fallingBlocks = new Vector(2, 2);
        this.particles = new Vector(8, 4);
        this.hitState = 0;
        this.gridX = gridX;
        this.gridY = gridY;
        this.pixelX = gridX * LevelBoard.cellW;
        this.pixelY = gridY * LevelBoard.cellH;
        // Type 5 faces left; any other type faces right.
        this.facingLeft = type == 5;
    }

    /**
     * Loads a block only when the cell is empty, and returns whether it did.
     */
    public final boolean activate() {
        if (this.state >= 0) {
            this.state = 1 << 31 | (7 & LevelBoard.pickColor(false));
            int roll;
            // With a bonusChance percent chance, a 1 to 30 roll picks one of three bonus bits in
            // equal thirds; the lowest third sets bit 4 and marks clockInPlay only when
            // LevelBoard.canDealClock allows, otherwise no bonus is added.
            if ((roll = SmsPurchaseCanvas.randomInRange(1, 100)) <= LevelBoard.bonusChance) {
                int roll2;
                if ((roll2 = SmsPurchaseCanvas.randomInRange(1, 30)) <= 10) {
                    if (LevelBoard.canDealClock()) {
                        LevelBoard.clockInPlay = true;
                        this.state |= 1 << 4;
                    }
                } else if (roll2 <= 20) {
                    this.state |= 1 << 3;
                } else if (roll2 <= 30) {
                    this.state |= 1 << 5;
                }
            }
            this.offsetX = 0;
            this.offsetY = 0;
            return true;
        }
        return false;
    }

    public final void draw(Graphics graphics, int x, int y) {
        int px = x + this.pixelX;
        int py = y + this.pixelY;
        // After -4, the next draw would reach -5, which resets to 5; of every ten draws, six see a
        // non-negative value, so a blocked block shows on six and hides on four.
        if (--this.blinkTimer <= -5) this.blinkTimer = 5;
        if (this.state < 0 && (this.hitState != 3 || this.blinkTimer >= 0)) {
            LevelBoard.drawCell(graphics, px + this.offsetX, py + this.offsetY, this.state);
            if (this.facingLeft) SpriteBank.drawFrame(graphics, px, py, 5, 20);
            else SpriteBank.drawFrame(graphics, px, py, 4, 20);
        }
        Enumeration enumeration = this.fallingBlocks.elements();
        while (enumeration.hasMoreElements()) {
            Bubble bubble = (Bubble) enumeration.nextElement();
            LevelBoard.drawCell(graphics, px + bubble.x, py + bubble.y, bubble.state);
        }
        // Each Fleck is drawn at frame frameCount - life, so its animation advances as its life
        // runs down.
        int frameCount = Animation.getFrameCount(2);
        Enumeration enumeration1 = this.particles.elements();
        while (enumeration1.hasMoreElements()) {
            Fleck fleck = (Fleck) enumeration1.nextElement();
            Animation.drawFrame(graphics, px + fleck.x, py + fleck.y, 2, frameCount - fleck.life);
        }
        // The track is drawn starting two cells beyond the launcher and going outward, stepping
        // two cells and blockWidth pixels at a time, for as long as the grid shows track there.
        int step = 2;
        int trackX = this.gridX + 2;
        int dx = LevelBoard.blockWidth;
        if (this.facingLeft) {
            step = -2;
            trackX = this.gridX - 2;
            dx = -LevelBoard.blockWidth;
        }
        int tx = x + (trackX * LevelBoard.cellW);
        while (tileAt(trackX, this.gridY) == 36) {
            SpriteBank.drawFrame(graphics, tx, py, 36, 20);
            trackX += step;
            tx += dx;
        }
    }

    public final int update(boolean moving) {
        int result = 0;
        this.hitState = 0;
        for (int i = 0; i < this.particles.size(); i++) {
            Fleck fleck = (Fleck) this.particles.elementAt(i);
            // The decrement after a removal revisits the same index, so the next Fleck is not
            // skipped.
            if (--fleck.life < 0) this.particles.removeElementAt(i--);
        }
        if (this.state < 0 && moving) {
            result = 1;
            int newOffsetX = this.offsetX;
            if (this.facingLeft) newOffsetX--;
            else newOffsetX++;
            if (canMove(newOffsetX, this.offsetY, this.nextId)) this.offsetX = newOffsetX;
            else this.hitState = 3;
            // Once the block is more than blockWidth pixels out, it detaches as a Bubble that
            // keeps its offset and takes a fresh id, and the cell goes back to empty so activate
            // can reload it.
            if (this.offsetX < -LevelBoard.blockWidth || this.offsetX > LevelBoard.blockWidth) {
                Bubble bubble;
                (bubble = new Bubble()).state = this.state;
                bubble.x = this.offsetX;
                bubble.y = this.offsetY;
                bubble.id = this.nextId++;
                this.fallingBlocks.addElement(bubble);
                this.state = 1;
            }
        }
        for (int i = 0; i < this.fallingBlocks.size(); i++) {
            Bubble bubble = (Bubble) this.fallingBlocks.elementAt(i);
            int bx = this.pixelX + bubble.x;
            int by = this.pixelY + bubble.y;
            int cellX = bx / LevelBoard.cellW;
            // Three probe columns: the cell under the left edge, the cell one cellW to the right,
            // and the cell under the last pixel.
            int cellX2 = (bx + LevelBoard.cellW) / LevelBoard.cellW;
            int cellX3 = (bx + LevelBoard.blockWidth - 1) / LevelBoard.cellW;
            int cellY = by / LevelBoard.cellH;
            int tile1 = tileAt(cellX, cellY);
            int tile2 = tileAt(cellX2, cellY);
            int tile3 = tileAt(cellX3, cellY);
            if (tile1 != 36 && tile2 != 36 && tile3 != 36) {
                if (result < 1) result = 1;
                // In altMode the landing test probes one row lower.
                if (Main.altMode) cellY++;
                int above1 = tileAt(cellX, cellY + 1);
                int above2 = tileAt(cellX2, cellY + 1);
                int above3 = tileAt(cellX3, cellY + 1);
                // The bubble lands when any cell under it holds -1 or more, or reads as -3 through
                // tileAt.
                if (above1 >= -1 || above2 >= -1 || above3 >= -1 || above1 == -3 || above2 == -3 || above3 == -3) {
                    // Landed: settle the bubble into a free pair of grid cells
                    int kind = bubble.state & 7;
                    // In mode 1 with targetScore 0, a colour with no blocks left is rerolled until
                    // a colour with a positive count comes up or, while bonusCount is positive,
                    // LevelBoard.applyBonus returns true for it.
                    if (LevelBoard.blockCounts[kind] <= 0 && SmsPurchaseCanvas.currentMode == 1 && LevelBoard.targetScore == 0 && (LevelBoard.bonusCount <= 0 || !LevelBoard.applyBonus(kind, 0))) do {
                        kind = SmsPurchaseCanvas.randomInRange(0, LevelBoard.colorsInPlay - 1);
                    } while (LevelBoard.blockCounts[kind] <= 0 && (LevelBoard.bonusCount <= 0 || !LevelBoard.applyBonus(kind, 0)));
                    bubble.state &= ~7;
                    bubble.state |= kind & 7;
                    int off = LevelBoard.cellOffset(cellX, cellY);
                    // Writes the pair as -3 followed by the block state into two cells holding -2,
                    // trying the cell under the bubble (shifted by cellOffset), then two cells
                    // left, then two right; if none fits, the bubble is still removed.
                    if (LevelBoard.inBounds(cellX + off, cellY) && LevelBoard.grid[cellX + off][cellY] == -2 && LevelBoard.grid[cellX + off + 1][cellY] == -2) {
                        LevelBoard.blockCounts[kind]++;
                        LevelBoard.grid[cellX + off][cellY] = -3;
                        LevelBoard.grid[cellX + off + 1][cellY] = bubble.state;
                    } else if (LevelBoard.inBounds(cellX + off - 2, cellY) && LevelBoard.grid[cellX + off - 2][cellY] == -2 && LevelBoard.grid[cellX + off - 1][cellY] == -2 && LevelBoard.grid[cellX + off][cellY] == -2) {
                        LevelBoard.blockCounts[kind]++;
                        LevelBoard.grid[cellX + off - 2][cellY] = -3;
                        LevelBoard.grid[cellX + off - 1][cellY] = bubble.state;
                    } else if (LevelBoard.inBounds(cellX + off + 2, cellY) && LevelBoard.grid[cellX + off + 2][cellY] == -2 && LevelBoard.grid[cellX + off + 3][cellY] == -2 && LevelBoard.grid[cellX + off + 1][cellY] == -2) {
                        LevelBoard.blockCounts[kind]++;
                        LevelBoard.grid[cellX + off + 2][cellY] = -3;
                        LevelBoard.grid[cellX + off + 3][cellY] = bubble.state;
                    }
                    this.fallingBlocks.removeElementAt(i--);
                    if (bubble.soundPending) {
                        bubble.soundPending = false;
                        Menu.pushKey(0, 1);
                    }
                    result = 2;
                } else {
                    // Falls cellW pixels per tick.
                    bubble.y += LevelBoard.cellW;
                    int dy;
                    int rowDelta = (dy = bubble.y) / LevelBoard.cellH;
                    int remainder = dy % LevelBoard.cellH;
                    // Spawns one Fleck each time the bubble enters a new row: with cellH 16 and
                    // cellW 8, y values of 16 and 32 spawn one, 24 does not, and 8 is still in the
                    // first row.
                    if (rowDelta >= 1 && remainder < LevelBoard.cellW) {
                        Fleck fleck = new Fleck(bubble.x + LevelBoard.cellW, bubble.y - LevelBoard.cellH);
                        this.particles.addElement(fleck);
                    }
                }
            } else if (moving) {
                // Bubbles on the track move only while the launcher is moving, one pixel a tick
                // when the way is clear.
                if (result < 1) result = 1;
                int newX = bubble.x;
                if (this.facingLeft) newX--;
                else newX++;
                if (canMove(newX, bubble.y, bubble.id)) bubble.x = newX;
            }
        }
        return result;
    }

    /**
     * Tests a block-sized box at offset (x, y) from the cell. All three probe cells must be track,
     * -2, 4 or 5, and the box must not touch any bubble other than the one with this id; the
     * comparisons are inclusive, so boxes that share an edge count as touching.
     */
    private boolean canMove(int x, int y, int id) {
        int px;
        int c1 = (px = this.pixelX + x) / LevelBoard.cellW;
        int c2 = (px + LevelBoard.cellW) / LevelBoard.cellW;
        int c3 = (px + LevelBoard.blockWidth - 1) / LevelBoard.cellW;
        int cellY = (this.pixelY + y) / LevelBoard.cellH;
        int tile1 = tileAt(c1, cellY);
        int tile2 = tileAt(c2, cellY);
        int tile3 = tileAt(c3, cellY);
        if ((tile1 != 36 && tile1 != -2 && tile1 != 4 && tile1 != 5) || (tile2 != 36 && tile2 != -2 && tile2 != 4 && tile2 != 5) || (tile3 != 36 && tile3 != -2 && tile3 != 4 && tile3 != 5)) return false;
        int left = x;
        int top = y;
        int right = x + LevelBoard.blockWidth;
        int bottom = y + LevelBoard.cellH;
        Enumeration enumeration = this.fallingBlocks.elements();
        while (enumeration.hasMoreElements()) {
            Bubble bubble;
            if ((bubble = (Bubble) enumeration.nextElement()).id != id) {
                int bubbleLeft = bubble.x;
                int bubbleTop = bubble.y;
                int bubbleRight = bubble.x + LevelBoard.blockWidth;
                int bubbleBottom = bubble.y + LevelBoard.cellH;
                if (bubbleLeft <= right && left <= bubbleRight && bubbleTop <= bottom && top <= bubbleBottom) return false;
            }
        }
        return true;
    }

    // A cell holding -1 continues the item of its left neighbour
    private static int tileAt(int cellX, int cellY) {
        int tile;
        // The -3 case makes the second cell of a settled pair, whose left neighbour holds -3, also
        // report -3; both negative cases read cellX - 1, so cellX must be at least 1.
        if ((tile = LevelBoard.grid[cellX][cellY]) == -1) tile = LevelBoard.grid[cellX - 1][cellY];
        else if (tile < 0 && LevelBoard.grid[cellX - 1][cellY] == -3) return -3;
        return tile;
    }
}
