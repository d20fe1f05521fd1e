/**
 * Keeps a single-level snapshot of the board. allocate sizes the buffer to LevelBoard.grid and
 * must run before save. save copies moves, grid, cursor and the twelve block counts, plus score
 * and cleared blocks with their pending amounts folded in. restore writes these back, zeroes the
 * pending parts, drops any grab and stops a running rotation animation. saveState is 1 after save
 * and 0 after allocate, release or restore.
 */
public final class Undo {
	private static int savedMoves = 0;
	private static int[][] savedGrid;
	private static int savedCursorX;
	private static int savedCursorY;
	private static int[] savedBlockCounts = new int[12];
	private static int savedScore;
	private static int savedBlocksCleared;
	public static int saveState = 0;

	public static void allocate() {
		saveState = 0;
		savedGrid = new int[LevelBoard.grid.length][LevelBoard.grid[0].length];
	}

	public static void release() {
		saveState = 0;
		savedGrid = null;
	}

	public static void save() {
		savedMoves = LevelBoard.movesLeft;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				savedGrid[i][j] = LevelBoard.grid[i][j];
			}
		}
		savedCursorX = LevelBoard.cursorX;
		savedCursorY = LevelBoard.cursorY;
		for (int i = 0; i < 12; i++) {
			savedBlockCounts[i] = LevelBoard.blockCounts[i];
		}
		savedScore = LevelBoard.score + LevelBoard.pendingScore;
		savedBlocksCleared = LevelBoard.blocksCleared + LevelBoard.pendingBlocks;
		saveState = 1;
	}

	public static void restore() {
		saveState = 0;
		LevelBoard.movesLeft = savedMoves;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				LevelBoard.grid[i][j] = savedGrid[i][j];
			}
		}
		for (int i = 0; i < 12; i++) {
			LevelBoard.blockCounts[i] = savedBlockCounts[i];
		}
		LevelBoard.score = savedScore;
		LevelBoard.pendingScore = 0;
		LevelBoard.blocksCleared = savedBlocksCleared;
		LevelBoard.pendingBlocks = 0;
		LevelBoard.cursorX = savedCursorX;
		LevelBoard.cursorY = savedCursorY;
		LevelBoard.grabbed = false;
		if (Main.animateRotation) {
			RotationAnimation.stop();
		}
	}
}
