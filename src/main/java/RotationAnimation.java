/*
 * Plays a rotation animation around a board position and draws the six cells of the surrounding
 * ring as they move. start snapshots grid values at fixed offsets. draw places them at part
 * positions of animation 37 or 38, depending on direction. tick advances the frame and ends the
 * animation after duration frames, a value that reset takes from animation 37, so reset must run
 * before start.
 */
import javax.microedition.lcdui.Graphics;

public final class RotationAnimation {
	private static int originX = 0;
	private static int originY = 0;
	private static int direction = 0;
	public static boolean active = false;
	private static int duration = 0;
	private static int elapsed = 0;
	/**
	 * Six ring slots, each holding two adjacent grid values: a marker and the cell's tile data.
	 */
	private static int[][] ringCells = new int[6][2];

	public static void reset() {
		active = false;
		duration = Animation.getFrameCount(37);
		elapsed = 0;
	}

	// remembers the six neighbouring cells around the given position
	public static void start(int ox, int oy, int dir) {
		originX = ox;
		originY = oy;
		direction = dir;
		elapsed = 0;
		// Slots take the offsets (+2,0), (+1,+1), (-1,+1), (-2,0), (-1,-1) and (+1,-1), each with
		// the next column as well. This requires ox of at least 2, a grid reaching ox+3, and rows
		// oy-1 and oy+1.
		ringCells[0][0] = LevelBoard.grid[ox + 2][oy];
		ringCells[0][1] = LevelBoard.grid[ox + 3][oy];
		ringCells[1][0] = LevelBoard.grid[ox + 1][oy + 1];
		ringCells[1][1] = LevelBoard.grid[ox + 2][oy + 1];
		ringCells[2][0] = LevelBoard.grid[ox - 1][oy + 1];
		ringCells[2][1] = LevelBoard.grid[ox][oy + 1];
		ringCells[3][0] = LevelBoard.grid[ox - 2][oy];
		ringCells[3][1] = LevelBoard.grid[ox - 1][oy];
		ringCells[4][0] = LevelBoard.grid[ox - 1][oy - 1];
		ringCells[4][1] = LevelBoard.grid[ox][oy - 1];
		ringCells[5][0] = LevelBoard.grid[ox + 1][oy - 1];
		ringCells[5][1] = LevelBoard.grid[ox + 2][oy - 1];
		active = true;
	}

	public static void stop() {
		active = false;
	}

	public static void tick() {
		elapsed++;
		if (elapsed >= duration) {
			active = false;
		}
	}

	public static void draw(Graphics g) {
		if (active) {
			int ox = LevelBoard.originX + (originX * LevelBoard.cellW);
			int oy = LevelBoard.originY + (originY * LevelBoard.cellH);
			int i = 0;
			// Parts 0–3 of the frame are drawn directly, while parts 4–9 only supply the positions
			// of the six ring cells.
			while (i <= 3) {
				Animation.drawFrameParts(g, ox, oy, direction == 1 ? 37 : 38, elapsed, i);
				i++;
			}
			for (i = 0; i < 6; i++) {
				int px = Animation.getPartX(direction == 1 ? 37 : 38, elapsed, i + 4);
				int py = Animation.getPartY(direction == 1 ? 37 : 38, elapsed, i + 4);
				// A marker of -3 means the slot holds a tile. Bit 32 draws the lit joker; no bits
				// in 248 draws frame 40 + 2×(low three bits); anything else uses the full cell
				// drawer. For example, t = 5 gives frame 50. Other markers draw frame 3.
				if (ringCells[i][0] == -3) {
					int t = ringCells[i][1];
					int lid = (t & 7) << 1;
					if ((t & 32) != 0) {
						LevelBoard.jokerLitSprite.drawCurrent(g, ox + px, oy + py);
					} else if ((t & 248) == 0) {
						SpriteBank.drawFrame(g, ox + px, oy + py, lid + 40, 20);
					} else {
						LevelBoard.drawCell(g, ox + px, oy + py, t);
					}
				} else {
					SpriteBank.drawFrame(g, ox + px, oy + py, 3, 20);
				}
			}
		}
	}
}
