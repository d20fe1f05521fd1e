public final class Hint {
	private static int savedCursor = 0;
	private static int[][] savedGrid;
	private static int savedPosX;
	private static int savedPosY;
	private static int[] savedArray = new int[12];
	private static int savedOffsetX;
	private static int savedOffsetY;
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
		savedCursor = LevelBoard.fixedGoal;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				savedGrid[i][j] = LevelBoard.grid[i][j];
			}
		}
		savedPosX = LevelBoard.cursorX;
		savedPosY = LevelBoard.cursorY;
		for (int i = 0; i < 12; i++) {
			savedArray[i] = LevelBoard.blockCounts[i];
		}
		savedOffsetX = LevelBoard.score + LevelBoard.pointsDelay;
		savedOffsetY = LevelBoard.scoreTicks + LevelBoard.pendingPoints;
		saveState = 1;
	}

	public static void restore() {
		saveState = 0;
		LevelBoard.fixedGoal = savedCursor;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				LevelBoard.grid[i][j] = savedGrid[i][j];
			}
		}
		for (int i = 0; i < 12; i++) {
			LevelBoard.blockCounts[i] = savedArray[i];
		}
		LevelBoard.score = savedOffsetX;
		LevelBoard.pointsDelay = 0;
		LevelBoard.scoreTicks = savedOffsetY;
		LevelBoard.pendingPoints = 0;
		LevelBoard.cursorX = savedPosX;
		LevelBoard.cursorY = savedPosY;
		LevelBoard.paused = false;
		if (Main.fixedStep) {
			Cursor.stop();
		}
	}
}
