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
		savedCursor = LevelBoard.cursor;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				savedGrid[i][j] = LevelBoard.grid[i][j];
			}
		}
		savedPosX = LevelBoard.posX;
		savedPosY = LevelBoard.posY;
		for (int i = 0; i < 12; i++) {
			savedArray[i] = LevelBoard.slots[i];
		}
		savedOffsetX = LevelBoard.offsetX + LevelBoard.offsetXFine;
		savedOffsetY = LevelBoard.offsetY + LevelBoard.offsetYFine;
		saveState = 1;
	}

	public static void restore() {
		saveState = 0;
		LevelBoard.cursor = savedCursor;
		for (int i = 0; i < LevelBoard.grid.length; i++) {
			for (int j = 0; j < LevelBoard.grid[0].length; j++) {
				LevelBoard.grid[i][j] = savedGrid[i][j];
			}
		}
		for (int i = 0; i < 12; i++) {
			LevelBoard.slots[i] = savedArray[i];
		}
		LevelBoard.offsetX = savedOffsetX;
		LevelBoard.offsetXFine = 0;
		LevelBoard.offsetY = savedOffsetY;
		LevelBoard.offsetYFine = 0;
		LevelBoard.posX = savedPosX;
		LevelBoard.posY = savedPosY;
		LevelBoard.needsRefresh = false;
		if (Main.fixedStep) {
			Cursor.stop();
		}
	}
}
