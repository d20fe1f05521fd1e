/*
 * Drives a running walk or arkada stage through the keys alone. move reads a copy of
 * LevelBoard.grid, tries both turns of every ring that free allows, settles each result and keeps
 * the nearest ring that clears. steer, turn and select then press keys and read
 * LevelBoard.gameState, cursorX, cursorY and grabbed, each stopping through ready as soon as the
 * stage leaves play. The random picks make two runs on one board differ.
 */
import java.util.Random;

/**
 * Plays a walk or arkada board with the keys as a player would: looks for a turn of the
 * ring around a cell that clears blocks (a line of three; in arkada a group of five of one
 * colour), steers the cursor there with the arrow keys and turns the ring (select, left or
 * right, select). The look-ahead copies LevelBoard's rotation and fall rules; the game
 * itself decides what clears.
 */
final class Player {
    private static final Random RANDOM = new Random();

    private Player() {
    }

    /** Makes one move; returns false when the stage left play first. */
    static boolean move(boolean groupsOfFive) throws InterruptedException {
        if (!ready()) {
            return false;
        }
        int[][] grid = copy(LevelBoard.grid);
        int bestX = -1, bestY = -1, bestKey = 0, bestDistance = Integer.MAX_VALUE;
        int anyX = -1, anyY = -1, anyCount = 0;
        for (int y = LevelBoard.topRow + 1; y < grid[0].length - 1; y++) {
            for (int x = 2; x < grid.length - 3; x++) {
                // Only cells where cellOffset is 0 act as ring centres, and all six neighbours
                // must pass free, so a ring reaching past the grid is never tried.
                if (LevelBoard.cellOffset(x, y) != 0 || !ringFree(grid, x, y)) {
                    continue;
                }
                // A reservoir pick: the n-th ring with two or more blocks replaces the kept one
                // with chance 1/n, so of three such rings each ends up kept with chance 1/3. It is
                // used only when no turn clears.
                if (ringBlocks(grid, x, y) >= 2 && RANDOM.nextInt(++anyCount) == 0) {
                    anyX = x;
                    anyY = y;
                }
                // Turn 0 is the left rotation and turn 1 the right; each works on its own copy, so
                // the two trials and the live grid stay apart.
                for (int turn = 0; turn < 2; turn++) {
                    int[][] trial = copy(grid);
                    rotate(trial, x, y, turn == 0);
                    settle(trial);
                    // A row counts as two half-cell columns: from the cursor at 5,2 to 9,4 the
                    // distance is 4 + 2*2 = 8. A tie keeps the ring found first, since only a
                    // smaller distance replaces it.
                    int distance = Math.abs(x - LevelBoard.cursorX) + 2 * Math.abs(y - LevelBoard.cursorY);
                    if (clears(trial, groupsOfFive) && distance < bestDistance) {
                        bestX = x;
                        bestY = y;
                        bestKey = turn == 0 ? Phone.LEFT : Phone.RIGHT;
                        bestDistance = distance;
                    }
                }
            }
        }
        // With no clearing turn, a random turn of a ring with blocks still changes the board. With
        // no such ring it waits and returns whether play goes on, so the caller can call again.
        if (bestX < 0) {
            if (anyX < 0) {
                Thread.sleep(200);
                return ready();
            }
            bestX = anyX;
            bestY = anyY;
            bestKey = RANDOM.nextBoolean() ? Phone.LEFT : Phone.RIGHT;
        }
        return steer(bestX, bestY) && turn(bestKey);
    }

    /** Waits while blocks clear or fall; true while the stage is in play. */
    static boolean ready() throws InterruptedException {
        // Clearing and falling (states 5 and 6) are waited out for at most ten seconds, and only
        // state 4 counts as play.
        long end = System.currentTimeMillis() + 10000;
        while ((LevelBoard.gameState == 5 || LevelBoard.gameState == 6) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return LevelBoard.gameState == 4;
    }

    private static boolean steer(int x, int y) throws InterruptedException {
        // Rows are steered first, then columns. A press that leaves the cursor in place is a miss,
        // and three misses end the walk; the turn still follows if play goes on.
        for (int misses = 0; misses < 3 && ready();) {
            int cx = LevelBoard.cursorX, cy = LevelBoard.cursorY;
            if (cx == x && cy == y) {
                return true;
            }
            Phone.press(cy < y ? Phone.DOWN : cy > y ? Phone.UP : cx > x ? Phone.LEFT : Phone.RIGHT);
            if (LevelBoard.cursorX == cx && LevelBoard.cursorY == cy) {
                misses++;
            }
        }
        return ready();
    }

    // select into rotation mode, one turn, select out of it
    private static boolean turn(int key) throws InterruptedException {
        if (!select(true)) {
            return ready();
        }
        Phone.press(key);
        select(false);
        return ready();
    }

    private static boolean select(boolean rotating) throws InterruptedException {
        for (int tries = 0; tries < 3 && ready(); tries++) {
            Phone.press(Phone.FIRE);
            // grabbed is read after each press, so a press the game did not take is repeated, up
            // to three tries.
            if (LevelBoard.grabbed == rotating) {
                return true;
            }
        }
        return false;
    }

    private static int[][] copy(int[][] grid) {
        int[][] copy = new int[grid.length][];
        // Each column is cloned so that a trial rotation never writes into LevelBoard.grid.
        for (int x = 0; x < grid.length; x++) {
            copy[x] = (int[]) grid[x].clone();
        }
        return copy;
    }

    /**
     * A cell spans columns x and x+1. free needs both halves below -1, and block needs -3 in the
     * first half and a negative second half; both check bounds, while empty does not.
     */
    private static boolean free(int[][] g, int x, int y) {
        return x >= 0 && x + 1 < g.length && y >= 0 && y < g[0].length && g[x][y] < -1 && g[x + 1][y] < -1;
    }

    private static boolean block(int[][] g, int x, int y) {
        return x >= 0 && x + 1 < g.length && y >= 0 && y < g[0].length && g[x][y] == -3 && g[x + 1][y] < 0;
    }

    private static boolean empty(int[][] g, int x, int y) {
        return g[x][y] == -2 && g[x + 1][y] == -2;
    }

    /**
     * The six neighbours in ring order, in half-cell columns and rows (a larger y is lower):
     * up-right, right, down-right, down-left, left, up-left.
     */
    private static final int[][] RING = {{1, -1}, {2, 0}, {1, 1}, {-1, 1}, {-2, 0}, {-1, -1}};

    private static boolean ringFree(int[][] g, int x, int y) {
        for (int i = 0; i < RING.length; i++) {
            if (!free(g, x + RING[i][0], y + RING[i][1])) {
                return false;
            }
        }
        return true;
    }

    private static int ringBlocks(int[][] g, int x, int y) {
        int count = 0;
        for (int i = 0; i < RING.length; i++) {
            if (block(g, x + RING[i][0], y + RING[i][1])) {
                count++;
            }
        }
        return count;
    }

    // LevelBoard.rotateLeft / rotateRight: the ring's pairs swapped in turn
    private static void rotate(int[][] g, int x, int y, boolean left) {
        // Five pair swaps carry each cell one step. Turning left swaps (0,1), (1,2) .. (4,5),
        // which sends slot 0's content to slot 5 and moves every other slot's content one slot
        // back. Turning right swaps (0,5), (5,4) .. (2,1), which sends slot 0's content to slot 1.
        for (int i = 0; i < RING.length - 1; i++) {
            int a = left ? i : (RING.length - i) % RING.length;
            int b = left ? i + 1 : RING.length - i - 1;
            int ax = x + RING[a][0], ay = y + RING[a][1], bx = x + RING[b][0], by = y + RING[b][1];
            int a1 = g[ax][ay], a2 = g[ax + 1][ay];
            g[ax][ay] = g[bx][by];
            g[ax + 1][ay] = g[bx + 1][by];
            g[bx][by] = a1;
            g[bx + 1][by] = a2;
        }
    }

    // LevelBoard.dropBlocks until nothing falls (down-left first where both ways are open)
    private static void settle(int[][] g) {
        // Passes run bottom-up over every row but the last and repeat until a pass moves nothing.
        // A block drops down-left when that cell is empty, else down-right, else stays; the bounds
        // on x keep empty inside the grid.
        for (boolean moved = true; moved;) {
            moved = false;
            for (int y = g[0].length - 2; y >= 0; y--) {
                for (int x = 1; x + 2 < g.length; x++) {
                    if (!block(g, x, y)) {
                        continue;
                    }
                    int to = empty(g, x - 1, y + 1) ? x - 1 : empty(g, x + 1, y + 1) ? x + 1 : -1;
                    if (to >= 0) {
                        g[to][y + 1] = g[x][y];
                        g[to + 1][y + 1] = g[x + 1][y];
                        g[x][y] = -2;
                        g[x + 1][y] = -2;
                        moved = true;
                    }
                }
            }
        }
    }

    private static int colour(int[][] g, int x, int y) {
        // The colour is the low three bits of the block's second half. Anything that is not a
        // block gives -1, which also ends runs at the grid's edge.
        return block(g, x, y) ? g[x + 1][y] & 7 : -1;
    }

    private static boolean clears(int[][] g, boolean groupsOfFive) {
        boolean[][] seen = new boolean[g.length][g[0].length];
        for (int y = 0; y < g[0].length; y++) {
            for (int x = 0; x < g.length; x++) {
                int c = colour(g, x, y);
                if (c < 0) {
                    continue;
                }
                if (groupsOfFive) {
                    // seen lasts for the whole scan, so each group is counted once, from its first
                    // cell.
                    if (!seen[x][y] && group(g, x, y, c, seen) >= 5) {
                        return true;
                    }
                } else {
                    // Runs are followed only forwards, along right, down-right and down-left.
                    // Since every cell is tried as a start, a line of three is found from its
                    // first cell.
                    for (int d = 1; d < 4; d++) {
                        int dx = RING[d][0], dy = RING[d][1];
                        int n = 1;
                        while (colour(g, x + n * dx, y + n * dy) == c) {
                            n++;
                        }
                        if (n >= 3) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static int group(int[][] g, int x, int y, int c, boolean[][] seen) {
        // A flood fill through the six neighbours; seen stops a cell being counted twice, so the
        // recursion ends and goes as deep as the group is large.
        if (colour(g, x, y) != c || seen[x][y]) {
            return 0;
        }
        seen[x][y] = true;
        int size = 1;
        for (int i = 0; i < RING.length; i++) {
            size += group(g, x + RING[i][0], y + RING[i][1], c, seen);
        }
        return size;
    }
}
