/*
 * Runs one level of a block-matching game on a grid where each cell has six neighbors, keeping all
 * state in static fields. startLevel reads layout records into grid. There each cell takes two
 * adjacent x slots: -3 in the first marks a block, and the second holds packed data (color in bits
 * 0 to 2, special bits, a joker bit and two removal marks). tick is called once per frame. It
 * steps the gameState machine, activates Movers at intervals and reads keys for cursor moves and
 * six-cell ring rotation. On release it scans rows and diagonals, or chains in mode 2, and matches
 * are marked, animated away by updateBlocks, followed by falling blocks from dropBlocks and judged
 * by checkLevelEnd. paint redraws only when dirty is set, blitting boardImage from renderBoard and
 * drawing live cells and the HUD over it. resetBoard must run before startLevel, which adds to
 * pieceCount, maxRow and blockCounts without clearing them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static members, so there is a single board; tick changes it each frame and paint
 * draws it, and the two communicate through dirty and gameState.
 */
public final class LevelBoard {

    /**
     * Screen size used by renderBoard when painting boardImage; paint, drawHud and drawStageIntro
     * read BaseCanvas.screenWidth and screenHeight instead, so the cached board lines up with the
     * live layer only while both pairs hold the same values.
     */
    public static int screenHeight;
    public static int screenWidth;

    // -----------------------------
    //  Board state
    // -----------------------------
    public static int[][] stageTable = new int[40][12];
    public static int tableMode = -1;
    /**
     * One row per bonus goal: element 0 is a color number starting at 1 (applyBonus compares it
     * with color index + 1) and element 1 is how many blocks of that color are still wanted; a
     * goal is met once element 1 is zero or less.
     */
    public static int[][] bonusCounts = null;
    /**
     * Rows of bonusCounts in use; zero switches the bonus checks off in pickColor, updateBlocks
     * and checkLevelEnd, while startLevel uses the values 1 and 2 to pick the mode 1 HUD layout.
     */
    public static int bonusCount = 0;
    /**
     * HUD animation picked by startLevel for the mode; renderBoard draws it into boardImage and
     * reads its offsets for icon and label positions, so the null left by resetBoard must be
     * replaced by startLevel before renderBoard runs.
     */
    private static Animation overlay;
    /**
     * Goal layout shared by the HUD and intro screen, set by startLevel: 2 moves left, 3 single
     * goal color, 4 two bonus colors, 5 fill bar, 6 mode 3 with no goal, 7 one bonus color, 8
     * timer plus score bar, 9 score bar, 10 timer only.
     */
    private static int hudMode;
    /**
     * Number of parts in the bar frame, from Animation.getPartCount; bars draw value * barParts /
     * maximum parts, so 150 of 300 points with 20 parts draws 10.
     */
    private static int barParts;
    /**
     * Height of the HUD frame reserved at the screen bottom; the board is placed directly above
     * it.
     */
    private static int hudHeight;
    /**
     * Left edge that centers the HUD frame, computed as (screen width - frame width) >> 1 because
     * the shift applies to the whole difference.
     */
    private static int hudMargin;
    private static Animation clockIcon = new Animation(30);
    private static Animation targetIcon = new Animation(31);
    /**
     * Text anchors for the changing HUD numbers and bars, computed by renderBoard from overlay and
     * icon offsets and read every frame by drawHud; labelX2 and labelY2 are used only by layouts
     * that show two values.
     */
    private static int labelX = 0;
    private static int labelY = 0;
    private static int labelX2 = 0;
    private static int labelY2 = 0;
    public static HelpScreen tutorialScreen = new HelpScreen();
    /**
     * Scratch list that drawStageIntro empties and refills with wrapped task text on every draw.
     */
    private static Vector textLines = new Vector();

    /**
     * Count of board cells (not slots) from maxRow to bottomRow, measured in startLevel outside
     * mode 0; it caps the starting fill at 70% and is the divisor of the hudMode 5 fill bar.
     */
    private static int wellCells = 0;
    public static int stepCount = 0;
    /**
     * Speed factor in moveDelay = 1500 / (baseSpeed * (100 + speedLevel) / 100); at 20 with
     * speedLevel 0 that gives 1500 / 20 = 75 idle ticks between mover activations.
     */
    public static int baseSpeed = 20;
    /**
     * Number of block colors that can appear; pickColor draws indexes below it, and in mode 3
     * update raises it to 5 at 100 points and to 6 at 300 while it is below 6.
     */
    public static int colorsInPlay = 0;
    /**
     * Blocks placed at level start in modes 1 and 2 (mode 3 uses levelBlockCounts), capped by
     * startLevel at 70% of wellCells.
     */
    public static int startBlocks = 0;
    /**
     * Percentage added to baseSpeed; in mode 3 it rises by speedStep for every scoreStep points
     * until speedCap.
     */
    public static int speedLevel = 0;
    /**
     * Rows counted up from bottomRow that form the danger zone; an unmarked block at or above row
     * bottomRow - dangerRows ends the level in modes 1 to 3, zero turns the check off, and
     * renderBoard may lower it or set it to zero.
     */
    public static int dangerRows = 0;
    /**
     * Score needed to win in modes 1 and 2; zero means no score goal.
     */
    public static int targetScore = 0;
    /**
     * The limit as configured for the level, inserted into the task text and used as the on/off
     * switch of the time check in checkLevelEnd.
     */
    public static int timeLimitSecs = 0;
    /**
     * Remaining time in ticks, decremented once per tick in states 4 to 6; drawHud converts it at
     * 40 ticks per second.
     */
    public static int timeLeft = 0;
    /**
     * Color number starting at 1 that mode 1 asks to clear; the goal is met once
     * blockCounts[goalColor - 1] reaches zero.
     */
    public static int goalColor = 0;
    /**
     * Read from the puzzle record in mode 0; each grab lowers movesLeft, and with movesAllowed
     * above zero the level fails once movesLeft is zero or less when checkLevelEnd runs.
     */
    public static int movesAllowed = 0;
    public static int movesLeft = 0;
    /**
     * Blocks cleared since the combo count was last reset; update picks a scrolling message tier
     * from it and then sets it back to 0.
     */
    public static int comboBlocks = 0;
    /**
     * Mode 3 progression: every scoreStep points raise speedLevel by speedStep up to speedCap,
     * scoreAccum remembers the score already used for steps, and colorThresholds are the scores
     * that allow 5 and then 6 colors.
     */
    private static int scoreStep = 100;
    private static int speedStep = 10;
    private static int[] colorThresholds = new int[]{100, 300};
    private static int scoreAccum = 0;
    private static int speedCap = 240;
    /**
     * Starting block count for each mode 3 level, indexed by level id - 1.
     */
    public static int[] levelBlockCounts = new int[]{14, 17, 13, 17, 13, 17, 13, 12};
    /**
     * Drives tick, handleInput and paint: 1 loading, 2 loaded and waiting for a key, 3 tutorial
     * text, 4 play, 5 match removal animation, 6 blocks falling, 7 end-of-level removal, 8 and 9
     * end screens waiting for a key, 10 picture transition, 11 picture shown, 12 after applyLevel.
     */
    public static int gameState = 0;

    /**
     * Loading progress 0 to 100 drawn as the bar in drawStageIntro; startLevel raises it and calls
     * BaseCanvas.present between steps so the bar moves during the load.
     */
    public static int loadPercent = 0;
    /**
     * String id that paint shows over the board while no scrolling text runs; -1 shows nothing.
     */
    public static int messageId;
    /**
     * Idle ticks tick waits before trying to activate a mover; startLevel and the mode 3 speed-up
     * compute it from baseSpeed, 1.5 times longer under Main.enabledH.
     */
    public static int moveDelay;
    /**
     * ringFit rejects rows up to and including topRow for the cursor, and renderBoard draws
     * empty-slot frames only from topRow down; startLevel sets it to boardHeight - hiddenRows, one
     * less in mode 0.
     */
    public static int topRow = 0;
    /**
     * Height of the top layout layer; beginRemoval marks blocks only from bottomRow up to this
     * row, and scanDiagonals shifts its start slots by bottomRow - topLayerRows.
     */
    public static int topLayerRows = 0;
    /**
     * blockWidth is one block's pixel width; cellH equals it and cellW is half of it because each
     * cell spans two x slots, so slot x starts at originX + x * cellW.
     */
    public static int blockWidth = 0;
    public static int cellH = 0;
    public static int cellW = 0;
    /**
     * Board indexed grid[x][y]. A cell uses slots x and x + 1: slot x holds -3 for a block, -2 for
     * an empty cell, -1 for nothing, or a scenery frame id; slot x + 1 holds block data with the
     * sign bit set, color in bits 0 to 2, specials 0x8 and 0x10, joker 0x20 and removal marks 0x40
     * and 0x80.
     */
    public static int[][] grid;
    /**
     * Static board drawn once by renderBoard and blitted by paint every frame; pictureImage is the
     * gallery picture and cachedPicture its number, so renderBoard reloads only when the number
     * changes.
     */
    public static Image boardImage = null;
    public static Image pictureImage = null;
    public static int cachedPicture = -1;

    /**
     * Pixel position of slot 0, row 0, set by renderBoard; every cell draw adds x * cellW and y *
     * cellH to it.
     */
    public static int originX;
    public static int originY;
    /**
     * Freeze started by clearing a 0x10 block at 125; tick counts it down and activates no mover
     * while it is zero or more, and update passes false to Mover.update until it drops below zero.
     */
    public static int clockTimer = 0;
    /**
     * Movers in pieces; readGrid adds one per tile 4 or 5 while the array of 4 has room.
     */
    public static int pieceCount = 0;
    /**
     * Largest row index j at which readGrid met a mover tile; startLevel counts and fills cells
     * only in rows below it.
     */
    public static int maxRow = 0;
    /**
     * Ticks since a mover was last activated; reset only when an activation succeeds.
     */
    public static int idleTicks = 0;

    public static Mover[] pieces = null;
    /**
     * True while the ring around the cursor is held: left and right then rotate instead of moving,
     * and falling, matching and the end checks wait until it is released.
     */
    public static boolean grabbed;
    /**
     * Direction of the last rotation, -1 left and 1 right; drawCellNeighbors draws it once and
     * sets it back to 0.
     */
    public static int turnDir;
    /**
     * Centre slot of the six-cell ring; its neighbors start at x - 2 and x + 2 in the same row and
     * at x - 1 and x + 1 in the rows above and below.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Lowest row used by the scans, set in startLevel; every row scan starts here and works
     * upward.
     */
    public static int bottomRow;
    /**
     * Chooses which slot parity starts a cell in each row (see cellOffset); startLevel sets it
     * from the first board slot found in bottomRow.
     */
    public static boolean parityFlip = false;
    /**
     * Cleared when a 0x10 block is removed; canDealClock refuses while it is true.
     */
    public static boolean clockInPlay;
    /**
     * Screen position of the flash drawn after a 0x10 block is cleared; flashTimer counts its
     * ticks down from 48 and -1 hides it.
     */
    public static int flashX;
    public static int flashY;
    public static int flashTimer;
    /**
     * Floating point labels; update ages and raises them, paint draws them relative to the board
     * origin.
     */
    public static Vector scorePopups = new Vector();
    /**
     * Blocks on the board per color index; raised when blocks are placed, lowered by updateBlocks
     * as they vanish, and read by the win and loss checks.
     */
    public static int[] blockCounts = new int[12];
    /**
     * Score the HUD shows; pendingScore and pendingBlocks hold points and blocks already earned
     * that update transfers one per tick, so the display counts up.
     */
    public static int score;

    public static int pendingScore;
    public static int blocksCleared;
    public static int pendingBlocks;
    /**
     * Shared animations: blastSprite plays for cells marked 0x40, vanishSprites (one per color
     * index 0 to 5) for 0x80, markSprite over 0x8 blocks, jokerSprite and jokerLitSprite for
     * jokers; one frame position serves every cell that uses a sprite.
     */
    public static Animation blastSprite = new Animation(0);
    public static Animation markSprite = new Animation(1);
    public static Animation jokerSprite = new Animation(9);
    public static Animation jokerLitSprite = new Animation(10);
    public static Animation[] vanishSprites = new Animation[]{new Animation(3), new Animation(4), new Animation(5),
            new Animation(6), new Animation(7), new Animation(8)};
    /**
     * Set whenever something changed; paint draws only when it is set (or under Main.enabledH) and
     * clears it.
     */
    public static boolean dirty;
    /**
     * Counts down from 20 to -15 in tick, then restarts: a 36-tick cycle that is zero or more for
     * 21 ticks, used to blink prompts and the last ten seconds of the timer.
     */
    public static int blinkTimer;
    /**
     * Work list of cells in the group scanChains is building, each with bits for the directions
     * already walked from it.
     */
    public static Vector visits = new Vector();

    /**
     * Byte sequences assigned once by the static initializer; four of them are turned into the
     * strings in propertyKeys.
     */
    public static byte[] midletVendorKey;
    public static byte[] microEditionVersionKey;
    public static byte[] microEditionSdkKey;
    public static byte[] platformKey;
    public static byte[] midletVersionKey;
    public static byte[] midletCldcKey;
    public static byte[] jarSizeKey;
    public static byte[] jarUrlKey;
    public static byte[] midletMidpKey;
    public static byte[] manifestPath;
    public static byte[] fileScheme;
    public static byte[] httpScheme;
    public static byte[] httpsScheme;
    public static long magicValue;
    public static final String[] propertyKeys;
    /**
     * Four values from randomSeed shifted right once, so each lies between 1868 and 2340.
     */
    public static int[] randomCodes;
    public static String vendorValue;
    public static String platformValue;
    public static String jarSizeValue;
    public static String jarUrlValue;
    public static boolean propertiesRead;
    public static byte[] numberPropertyName;
    public static byte[] hostPrefix;
    public static byte[] wildcardHost;
    /** The trial-ended entry of the SSE string, when Menu.parseServerEntry found one. */
    public static boolean serverEntryLoaded;
    public static String serverTitle;
    public static String serverText;
    public static String serverLink;
    public static String serverExtra;
    /** Chance in percent that a mover's new block is a special one. */
    public static int bonusChance = 10;

    static {
        // Runs once at class load: creates a Bootstrap, then assigns the byte fields before
        // propertyKeys and randomCodes are built from them, so that order must stay.
        new Bootstrap();
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        numberPropertyName = heapSizeKey;
        hostPrefix = "www.".getBytes();
        wildcardHost = "*".getBytes();
        midletVendorKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        microEditionVersionKey = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114,
                115, 105, 111, 110};
        microEditionSdkKey = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        platformKey = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102,
                111, 114, 109};
        midletVersionKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        midletCldcKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        jarSizeKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        jarUrlKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        midletMidpKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        manifestPath = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        fileScheme = new byte[]{102, 105, 108, 101, 58, 47, 47};
        httpScheme = new byte[]{104, 116, 116, 112, 58, 47, 47};
        httpsScheme = new byte[]{104, 116, 116, 112, 115, 58, 47, 47};
        magicValue = -57685L;
        propertyKeys = new String[]{new String(midletVendorKey), new String(platformKey), new String(jarSizeKey),
                new String(jarUrlKey)};
        randomCodes = new int[]{randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1};
        propertiesRead = false;
    }

    // -----------------------------
    //  Reset per-run state (level start)
    // -----------------------------
    public static void resetCounters() {
        // Puts level goals and tuning back to defaults (baseSpeed 20, everything else 0,
        // bonusCounts null) so the level setup only needs to fill in the goals it uses; board
        // contents and score are handled by resetBoard.
        bonusCounts = null;
        bonusCount = 0;
        stepCount = 0;
        baseSpeed = 20;
        colorsInPlay = 0;
        startBlocks = 0;
        speedLevel = 0;
        dangerRows = 0;
        targetScore = 0;
        timeLimitSecs = 0;
        timeLeft = 0;
        goalColor = 0;
        movesAllowed = 0;
        movesLeft = 0;
        comboBlocks = 0;
        scoreAccum = 0;
    }

    /**
     * Empties the board between levels: grid, movers, popups and per-color counts go, the tutorial
     * is cleared and scrolling text stopped. resetScore also zeroes score and the pending
     * counters, so passing false carries the running score into the next level; in mode 0 the undo
     * snapshot is released.
     */
    public static void resetBoard(boolean resetScore) {
        gameState = 0;
        loadPercent = 0;
        clockTimer = 0;
        pieceCount = 0;
        maxRow = 0;
        pieces = null;
        parityFlip = false;
        grabbed = false;
        flashTimer = -1;
        messageId = -1;
        moveDelay = 40;
        idleTicks = 0;
        scorePopups.removeAllElements();
        visits.removeAllElements();
        tutorialScreen.clear();
        grid = null;
        overlay = null;
        if (SmsPurchaseCanvas.currentMode == 0) {
            Undo.release();
        }

        for (int i = 0; i < blockCounts.length; i++) {
            blockCounts[i] = 0;
        }

        if (resetScore) {
            score = 0;
            pendingScore = 0;
            blocksCleared = 0;
            pendingBlocks = 0;
        }

        ScrollingText.stop();
    }

    // -----------------------------
    //  Input / animation helpers
    // -----------------------------
    public static int pickColor(boolean anyColor) {
        // Returns a random color index below colorsInPlay; when the first draw returns
        // colorsInPlay itself it is clamped to the last color. In mode 1 with no score goal and
        // anyColor false it redraws until the color still has blocks on the board or is an open
        // bonus color.
        int col = SmsPurchaseCanvas.randomInRange(0, colorsInPlay);
        if (col >= colorsInPlay) {
            col = colorsInPlay - 1;
        }

        if (!anyColor && SmsPurchaseCanvas.currentMode == 1 && targetScore == 0) {
            // only colors still present on the board (or still wanted by a bonus goal)
            do {
                col = SmsPurchaseCanvas.randomInRange(0, colorsInPlay - 1);
            } while (blockCounts[col] <= 0 && (bonusCount <= 0 || !applyBonus(col, 0)));
            return col;
        }

        return col;
    }

    /**
     * True only when no flash is showing, clockInPlay is false and clockTimer is zero or below, so
     * the check opens again once a freeze has counted down.
     */
    public static boolean canDealClock() {
        return !(flashTimer > 0 || clockTimer > 0 || clockInPlay);
    }

    // -----------------------------
    //  Block presence helpers
    // -----------------------------
    private static boolean rowHasCell(final int row) {
        // True when any slot of the row holds a value below -1, which covers board cells and block
        // data (the sign bit makes data negative); a missing grid or out-of-range row counts as
        // empty. startLevel uses it to find bottomRow.
        if (grid == null || row < 0 || row >= grid[0].length) {
            return false;
        }
        for (int x = 0; x < grid.length; ++x) {
            if (grid[x][row] < -1) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------
    //  Hex/parity geometry
    // -----------------------------
    public static boolean isBoardCell(int x, int y) {
        // A cell starting at slot x is on the board when both of its slots are below -1: -2 empty,
        // -3 block marker, or data with the sign bit set. x + 1 must be in range too, so the last
        // slot of a row never starts a cell.
        if (grid == null || x < 0 || x + 1 >= grid.length || y < 0 || y >= grid[0].length) {
            return false;
        }

        int a = grid[x][y];
        int b = grid[x + 1][y];
        return (a < -1) && (b < -1);
    }

    /**
     * Returns the step from slot x to a cell start in row y: 0 when x starts one, otherwise 1 or
     * -1. Starts sit on alternate slots and shift by one per row; with parityFlip false, row 0
     * gives 1 for even x and 0 for odd x, and row 1 gives 0 for even x and -1 for odd x. Callers
     * add 2 when x = 0 gives -1.
     */
    public static int cellOffset(int x, int y) {
        if ((y & 1) == 0) {
            if ((x & 1) == 0) {
                return parityFlip ? 0 : 1;
            }
            if (!parityFlip) {
                return 0;
            }
        } else {
            if ((x & 1) == 0) {
                return parityFlip ? 1 : 0;
            }
            if (parityFlip) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Snaps slot col of row to a cell start with cellOffset and tests whether all six neighbors of
     * that cell are board cells, the ring the cursor rotates. The result keeps the snap step in
     * its low byte under 0x70000000 and is non-negative only for a complete ring; a missing
     * neighbor sets the sign bit, and rows up to topRow give Integer.MIN_VALUE. Callers read the
     * step with (byte)(info & 0x7FFFFFFF), so a step of -1 stored as 0xFF reads back as -1.
     */
    private static int ringFit(int col, int row) {
        if (row <= topRow) {
            return Integer.MIN_VALUE;
        }
        int dir = cellOffset(col, row);
        int center = col + dir;
        boolean leftCell = isBoardCell(center - 2, row);
        boolean rightCell = isBoardCell(center + 2, row);
        boolean upLeft = isBoardCell(center - 1, row - 1);
        boolean upRight = isBoardCell(center + 1, row - 1);
        boolean downLeft = isBoardCell(center - 1, row + 1);
        boolean downRight = isBoardCell(center + 1, row + 1);

        if (leftCell && rightCell && upLeft && upRight && downLeft && downRight) {
            return 0x7000_0000 | (dir & 0xff);
        }

        return 0x7000_0000 | (dir & 0xff) | 0x8000_0000;
    }

    // -----------------------------
    //  Scoring popups / chain scan
    // -----------------------------
    private static void spawnPopup(int len, int x, int y) {
        // Scores one cleared run: 10 points for three blocks plus 5 for each block beyond three,
        // so len 5 gives 20. The points go to pendingScore for update to count up, len goes to
        // pendingBlocks and, while ScrollingText.stepDelay is 0, to comboBlocks; the popup
        // position is in board pixels, and paint adds the origin when drawing.
        if (ScrollingText.stepDelay == 0) {
            comboBlocks += len;
        }
        pendingBlocks += len;
        int pts = 0;
        for (int i = len - 3; i > 0; --i) {
            pts += 5;
        }
        pts += 10;
        pendingScore += pts;
        scorePopups.addElement(new ScorePopup(x * cellW, y * cellH, pts));
    }

    /**
     * Mode 2 matcher. Each unmarked non-joker block, taken from bottomRow upward, seeds a group in
     * visits; every member walks outward in six directions, adding blocks of the seed's color or
     * jokers until a non-matching cell, the grid edge or an already walked direction stops it.
     * Groups of five or more are marked through clearChain; if any were, the removal sprites
     * restart and gameState becomes 5.
     */
    private static boolean scanChains() {
        boolean found = false;
        for (int row = bottomRow; row >= 0; --row) {
            int start = cellOffset(0, row);
            if (start < 0) {
                start += 2;
            }
            for (int col = start; col < grid.length - 1; col += 2) {
                final int token = grid[col][row];
                final int z = grid[col + 1][row];
                // Only unmarked non-joker blocks seed a group, so kind is always a real color;
                // jokers join only as members.
                if (token != -3 || (z & 0x80000000) == 0 || (z & 0xC0) != 0 || (z & 0x20) != 0) {
                    continue;
                }
                int kind = z & 7;
                int matchCount = 1;
                visits.removeAllElements();
                visits.addElement(new Visit(col, row, (byte) 0));
                // visits grows while this loop runs, so each newly added cell is walked in turn,
                // giving a breadth-first fill.
                for (int i = 0; i < visits.size(); i++) {
                    Visit visit = (Visit) visits.elementAt(i);
                    // Flag bits record directions already walked from a member: 0x40 left, 0x20
                    // right, 0x4 down-left, 0x2 down-right, 0x10 up-left, 0x8 up-right.
                    if ((visit.flags & 0x40) == 0) {
                        visit.flags |= 0x40;
                        boolean scanning = true;
                        // The left walk stops at start, the first cell slot of the seed row, and
                        // steps by 2 because cells in a row are two slots apart.
                        for (int k = visit.x - 2; scanning && k >= start; k -= 2) {
                            final int cellType = grid[k][visit.y];
                            final int cellZ = grid[k + 1][visit.y];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                // 0 means a new cell, which joins with both horizontal bits preset
                                // (96 = 0x40 | 0x20) since this line is being covered now; 1 means
                                // a member whose onward direction was still open, so the walk
                                // carries on past it; 2 means that direction was already walked,
                                // so the walk stops.
                                int visitResult = findVisit(k, visit.y, 0x40, 0x20);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, visit.y, (byte) 96));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }

                    if ((visit.flags & 0x20) == 0) {
                        visit.flags |= 0x20;
                        boolean scanning = true;
                        for (int k = visit.x + 2; scanning && k < grid.length - 1; k += 2) {
                            final int cellType = grid[k][visit.y];
                            final int cellZ = grid[k + 1][visit.y];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                int visitResult = findVisit(k, visit.y, 0x20, 0x40);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, visit.y, (byte) 96));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }

                    if ((visit.flags & 0x4) == 0) {
                        visit.flags |= 0x4;
                        boolean scanning = true;
                        // Down-left walk: one slot left and one row down per step, the diagonal
                        // neighbor in this layout; new members get 12 (0x4 | 0x8), both directions
                        // of this diagonal.
                        for (int k = visit.x - 1, l = visit.y + 1; scanning && k >= 0 && l < grid[0].length; k--, l++) {
                            final int cellType = grid[k][l];
                            final int cellZ = grid[k + 1][l];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                int visitResult = findVisit(k, l, 4, 8);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, l, (byte) 12));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }

                    if ((visit.flags & 0x2) == 0) {
                        visit.flags |= 0x2;
                        boolean scanning = true;
                        // Down-right walk; new members get 18 (0x2 | 0x10), the two directions of
                        // this diagonal, which the up-left walk below also uses.
                        for (int k = visit.x + 1, l = visit.y + 1; scanning && k < grid.length - 1 && l < grid[0].length; k++, l++) {
                            final int cellType = grid[k][l];
                            final int cellZ = grid[k + 1][l];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                int visitResult = findVisit(k, l, 2, 16);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, l, (byte) 18));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }

                    if ((visit.flags & 0x10) == 0) {
                        visit.flags |= 0x10;
                        boolean scanning = true;
                        for (int k = visit.x - 1, l = visit.y - 1; scanning && k >= 0 && l >= 0; k--, l--) {
                            final int cellType = grid[k][l];
                            final int cellZ = grid[k + 1][l];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                int visitResult = findVisit(k, l, 16, 2);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, l, (byte) 18));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }

                    if ((visit.flags & 0x8) == 0) {
                        visit.flags |= 0x8;
                        boolean scanning = true;
                        // Up-right walk, the reverse of down-left, so new members get the same 12.
                        for (int k = visit.x + 1, l = visit.y - 1; scanning && k < grid.length - 1 && l >= 0; k++, l--) {
                            final int cellType = grid[k][l];
                            final int cellZ = grid[k + 1][l];
                            if (cellType == -3 && (cellZ & 0x80000000) != 0 && (cellZ & 0xC0) == 0
                                    && (kind == (cellZ & 7) || (cellZ & 0x20) != 0)) {
                                int visitResult = findVisit(k, l, 8, 4);
                                if (visitResult == 0) {
                                    visits.addElement(new Visit(k, l, (byte) 12));
                                    matchCount++;
                                    continue;
                                }
                                if (visitResult != 2) {
                                    continue;
                                }
                            }
                            scanning = false;
                        }
                    }
                }
                // Five or more cells, jokers included, are needed in this mode; the seed itself
                // counts as the first.
                if (matchCount >= 5) {
                    clearChain(col, row, matchCount, false);
                    found = true;
                }
            }
        }
        // clearMarks clears the finished bit of the removal sprites and resets them so
        // updateBlocks plays them for the new marks.
        if (found) {
            clearMarks();
            gameState = 5;
        }
        return found;
    }

    // Returns 0 when the cell is not visited yet, 1 when the direction is newly marked, 2 when already marked
    private static int findVisit(int x, int y, int mask, int visited) {
        // Linear search of visits for the cell at (x, y); the first match always gets visited ORed
        // in before mask is tested.
        if (visits.size() > 0) {
            for (Enumeration en = visits.elements(); en.hasMoreElements();) {
                Visit vis = (Visit) en.nextElement();
                if (vis.x != x || vis.y != y) continue;
                vis.flags |= visited;
                if ((vis.flags & mask) == 0) {
                    vis.flags |= mask;
                    return 1;
                }
                return 2;
            }
        }
        return 0;
    }

    /**
     * Same scoring as spawnPopup for groups found by scanChains: a group of 7 gives 10 + 4 * 5 =
     * 30 points.
     */
    private static void spawnChainPopup(int len, int x, int y) {
        if (ScrollingText.stepDelay == 0) {
            comboBlocks += len;
        }
        pendingBlocks += len;
        int pts = 0;
        for (int i = len - 3; i > 0; --i) {
            pts += 5;
        }
        pts += 10;
        pendingScore += pts;
        scorePopups.addElement(new ScorePopup(x * cellW, y * cellH, pts));
    }

    // -----------------------------
    //  Chain removal
    // -----------------------------
    private static void clearChain(int x, int y, int matchCount, boolean byBomb) {
        // Scores the group, then marks every cell in visits for removal with its effect. Cells
        // already carrying 0x40 or 0x80 are skipped so no cell is handled twice. A 0x10 cell
        // starts the 125-tick freeze and a flash at its position; a 0x8 cell blasts its six
        // neighbors through clearRun; byBomb and 0x8 cells get the blast mark 0x40, all others the
        // vanish mark 0x80.
        if (matchCount >= 3) {
            spawnChainPopup(matchCount, x, y);
        }
        for (Enumeration en = visits.elements(); en.hasMoreElements(); ) {
            Visit visit = (Visit) en.nextElement();
            int cellData = grid[visit.x + 1][visit.y];
            if ((cellData & 0xC0) != 0) {
                continue;
            }
            boolean burn = true;

            if ((cellData & 0x10) != 0) {
                clockInPlay = false;
                clockTimer = 125;
                flashTimer = 48;
                flashX = originX + visit.x * cellW;
                flashY = originY + visit.y * cellH;
                Menu.pushKey(5, 1);
            } else if ((cellData & 0x8) != 0) {
                burn = false;
                // Clearing 0x8 before the neighbor blasts keeps two adjacent 0x8 cells from
                // setting each other off without end: a blast that reaches back to this cell now
                // finds a plain block.
                grid[visit.x + 1][visit.y] = cellData & ~0x8;
                // The four calls cover the ring: two cells each in the rows above and below (slots
                // x - 1 and x + 1) and single cells at x - 2 and x + 2, all blast-marked; with len
                // below 3 they award no points, and clearRun skips cells off the board or without
                // a block.
                clearRun(visit.x - 1, visit.y - 1, 2, 0, 2, true);
                clearRun(visit.x - 1, visit.y + 1, 2, 0, 2, true);
                clearRun(visit.x - 2, visit.y, 0, 0, 1, true);
                clearRun(visit.x + 2, visit.y, 0, 0, 1, true);
                Menu.pushKey(4, 1);
            } else if ((cellData & 0x20) != 0) {
                Menu.pushKey(5, 1);
            } else {
                Menu.pushKey(3, 1);
            }

            if (byBomb || !burn) {
                grid[visit.x + 1][visit.y] = cellData | 0x40;
                continue;
            }
            grid[visit.x + 1][visit.y] = cellData | 0x80;
        }
    }

    // -----------------------------
    //  Match scan (rows)
    // -----------------------------
    private static boolean scanMatches() {
        // Matcher for every mode but 2. Each row from bottomRow up is read cell by cell from its
        // first cell start, tracking the run's length, its color and how many jokers end it; runs
        // of three or more are marked through clearRun. Diagonals are then scanned as well. If
        // either scan marked anything the removal sprites restart, gameState becomes 5 and true is
        // returned.
        boolean found = false;

        for (int row = bottomRow; row >= 0; --row) {

            int col = cellOffset(0, row);
            if (col < 0) col += 2;

            int runLength = 0, run = 0, runColor = 0;
            int skip = 1;

            // one cell takes two array slots, so step by 2
            for (; col < -1 + grid.length; col += 2) {

                int a = grid[col][row];
                int b = grid[col + 1][row];

                // A gap or non-block ends the run; one of three or more is marked by walking back
                // from the previous cell (col - 2) with step -2.
                if (a != -3 || ((b & 0x8000_0000) == 0)) {

                    if (runLength >= 3) {
                        clearRun(col - 2, row, -2, 0, runLength, false);
                        found = true;
                    }

                    runLength = 0;
                    run = 0;
                    runColor = 0;
                    skip = 1;
                    continue;
                }

                // skip is set after a gap, so this block starts a new run; a joker start sets run
                // to 1 and takes the joker's own low bits as runColor.
                if (skip != 0) {
                    skip = 0;
                    runLength = 1;
                    runColor = b & 0x7;
                    run = (b & 0x20) != 0 ? 1 : 0; // 0x20 matches any color
                    continue;
                }

                int k = b & 0x7;

                // The run currently ends in run jokers: another joker extends it, and a colored
                // block joins when it matches runColor or when runColor is 0, in which case it
                // also fixes the color.
                if (run > 0) {

                    if ((b & 0x20) != 0) {
                        ++run;
                        ++runLength;
                        continue;
                    }

                    if (runColor == 0) {
                        runColor = k;
                        run = 0;
                        ++runLength;
                        continue;
                    }

                    if (k == runColor) {
                        run = 0;
                        ++runLength;
                    } else {
                        // A different color: the old run is marked if long enough and run zeroed,
                        // so its jokers are not reused; otherwise its trailing jokers start the
                        // new run. Colors 1, joker, 2, 2: the first 2 finds length 2, starts at 1
                        // + 1 = 2, and the next 2 makes 3.
                        if (runLength >= 3) {
                            clearRun(col - 2, row, -2, 0, runLength, false);
                            found = true;
                            run = 0;
                        }
                        runColor = k;
                        runLength = 1 + run;
                        run = 0;
                    }
                    continue;
                }

                // After plain blocks a joker extends the run and starts a joker tail of 1.
                if ((b & 0x20) != 0) {
                    run = 1;
                    ++runLength;
                    continue;
                }

                if (k == runColor) {
                    run = 0;
                    ++runLength;
                    continue;
                }

                // A different color after plain blocks: mark the old run if long enough and start
                // a new one of length 1.
                if (runLength >= 3) {
                    clearRun(col - 2, row, -2, 0, runLength, false);
                    found = true;
                }

                runColor = k;
                runLength = 1;
                run = 0;
            }

            // A run reaching the row end is marked here; col has stepped past the last cell, so
            // col - 2 is that cell.
            if (runLength >= 3) {
                clearRun(col - 2, row, -2, 0, runLength, false);
                found = true;
            }
        }

        // Diagonals are scanned even when rows matched, and a match in either counts.
        if (!scanDiagonals()) {
            if (!found) return false;
        }

        clearMarks();
        gameState = 5;
        return true;
    }

    // -----------------------------
    //  Match scan (diagonals)
    // -----------------------------
    private static boolean scanDiagonals() {
        // Walks every diagonal as a line of cells one slot and one row apart: the first pass goes
        // down-right (x + 1 per row), the second down-left (x - 1 per row), each from row 0
        // through bottomRow + 1. Start slots begin bottomRow - topLayerRows slots outside the grid
        // so diagonals entering from a side are included; out-of-range cells act as gaps. Run and
        // joker counting matches scanMatches, and runs of three or more are marked by walking back
        // with clearRun.
        boolean found = false;
        int shift = bottomRow - topLayerRows;
        int start = cellOffset(-shift, 0);
        if (start < 0) {
            start += 2;
        }
        for (int startX = -shift + start; startX < grid.length - 1; startX += 2) {
            int runType = -1;
            int count = 0;
            int wild = 0;
            int x = startX;
            for (int y = 0; y <= bottomRow + 1; y++) {
                boolean broken = true;
                if (x >= 0 && x + 1 < grid.length && y >= 0 && y < grid[0].length) {
                    int a = grid[x][y];
                    int b = grid[x + 1][y];
                    if (a == -3 && (b & 0x8000_0000) != 0) {
                        if (runType < 0) {
                            runType = b & 7;
                            wild = (b & 0x20) == 0 ? 0 : 1;
                            count = 1;
                            broken = false;
                        } else {
                            int k = b & 7;
                            if (wild > 0) {
                                if ((b & 0x20) != 0) {
                                    wild++;
                                    count++;
                                    broken = false;
                                } else if (runType == 0) {
                                    runType = k;
                                    wild = 0;
                                    count++;
                                    broken = false;
                                } else if (k == runType) {
                                    wild = 0;
                                    count++;
                                    broken = false;
                                } else {
                                    if (count >= 3) {
                                        // The run ended at the previous step, one slot left and
                                        // one row up, so clearRun walks back up-left from there.
                                        clearRun(x - 1, y - 1, -1, -1, count, false);
                                        found = true;
                                        wild = 0;
                                    }
                                    // Same carry-over as in scanMatches: unmarked trailing jokers
                                    // join the new run as count = 1 + wild, and wild is zeroed
                                    // first when the old run was marked.
                                    runType = k;
                                    count = 1 + wild;
                                    broken = false;
                                    wild = 0;
                                }
                            } else if ((b & 0x20) != 0) {
                                wild = 1;
                                count++;
                                broken = false;
                            } else if (k == runType) {
                                wild = 0;
                                count++;
                                broken = false;
                            } else {
                                if (count >= 3) {
                                    clearRun(x - 1, y - 1, -1, -1, count, false);
                                    found = true;
                                }
                                runType = k;
                                count = 1;
                                broken = false;
                                wild = 0;
                            }
                        }
                    }
                }
                if (broken) {
                    if (count >= 3) {
                        clearRun(x - 1, y - 1, -1, -1, count, false);
                        found = true;
                    }
                    runType = -1;
                    wild = 0;
                    count = 0;
                }
                x++;
            }
        }

        int shift2 = bottomRow - topLayerRows;
        int start2 = cellOffset(grid.length + shift2, 0);
        if (start2 < 0) {
            start2 += 2;
        }
        for (int startX = grid.length + shift2 + start2; startX >= 0; startX -= 2) {
            int runType = -1;
            int wild = 0;
            int count = 0;
            int x = startX;
            for (int y = 0; y <= bottomRow + 1; y++) {
                boolean broken = true;
                if (x >= 0 && x + 1 < grid.length && y >= 0 && y < grid[0].length) {
                    int a = grid[x][y];
                    int b = grid[x + 1][y];
                    if (a == -3 && (b & 0x8000_0000) != 0) {
                        if (runType < 0) {
                            runType = b & 7;
                            wild = (b & 0x20) == 0 ? 0 : 1;
                            count = 1;
                            broken = false;
                        } else {
                            int k = b & 7;
                            if (wild > 0) {
                                if ((b & 0x20) != 0) {
                                    wild++;
                                    count++;
                                    broken = false;
                                } else if (runType == 0) {
                                    runType = k;
                                    wild = 0;
                                    count++;
                                    broken = false;
                                } else if (k == runType) {
                                    wild = 0;
                                    count++;
                                    broken = false;
                                } else {
                                    if (count >= 3) {
                                        // In the down-left pass the previous cell is one slot
                                        // right and one row up, hence the step (1, -1).
                                        clearRun(x + 1, y - 1, 1, -1, count, false);
                                        found = true;
                                        wild = 0;
                                    }
                                    runType = k;
                                    count = 1 + wild;
                                    broken = false;
                                    wild = 0;
                                }
                            } else if ((b & 0x20) != 0) {
                                wild = 1;
                                count++;
                                broken = false;
                            } else if (k == runType) {
                                wild = 0;
                                count++;
                                broken = false;
                            } else {
                                if (count >= 3) {
                                    clearRun(x + 1, y - 1, 1, -1, count, false);
                                    found = true;
                                }
                                runType = k;
                                count = 1;
                                broken = false;
                                wild = 0;
                            }
                        }
                    }
                }
                if (broken) {
                    if (count >= 3) {
                        clearRun(x + 1, y - 1, 1, -1, count, false);
                        found = true;
                    }
                    runType = -1;
                    wild = 0;
                    count = 0;
                }
                x--;
            }
        }
        return found;
    }

    /**
     * Marks len cells for removal from (x, y) stepping by (colStep, rowStep) and, for len 3 or
     * more, puts the points popup at the middle: x 10, step -2, len 3 gives 10 + (-2 * 3) / 2 = 7.
     * Off-board, non-block and already marked cells are skipped but still use up a step. Per-cell
     * effects match clearChain.
     */
    private static void clearRun(int x, int y, int colStep, int rowStep, int len, boolean byBomb) {
        if (len >= 3) {
            spawnPopup(len, x + colStep * len / 2, y + rowStep * len / 2);
        }

        for (int i = 0; i < len; ++i) {
            if (x < 0 || x + 1 >= grid.length || y < 0 || y >= grid[0].length) {
                x += colStep;
                y += rowStep;
                continue;
            }

            int a = grid[x][y];
            int b = grid[x + 1][y];
            if (a != -3 || ((b & 0x8000_0000) == 0) || (b & 0xC0) != 0) {
                x += colStep;
                y += rowStep;
                continue;
            }

            boolean bombCell = false;

            if ((b & 0x10) != 0) {
                clockInPlay = false;
                clockTimer = 125;
                flashTimer = 48;
                flashX = originX + x * cellW;
                flashY = originY + y * cellH;
                Menu.pushKey(5, 1);
            } else if ((b & 0x8) != 0) {
                bombCell = true;
                // As in clearChain, dropping 0x8 before the neighbor blasts stops two adjacent 0x8
                // cells from recursing into each other endlessly.
                grid[x + 1][y] = b & ~0x8;
                clearRun(x - 1, y - 1, 2, 0, 2, true);
                clearRun(x - 1, y + 1, 2, 0, 2, true);
                clearRun(x - 2, y, 0, 0, 1, true);
                clearRun(x + 2, y, 0, 0, 1, true);
                Menu.pushKey(4, 1);
            } else if ((b & 0x20) != 0) {
                Menu.pushKey(5, 1);
            } else {
                Menu.pushKey(3, 1);
            }

            if (byBomb || bombCell) {
                grid[x + 1][y] = b | 0x40;
            } else {
                grid[x + 1][y] = b | 0x80;
            }

            x += colStep;
            y += rowStep;
        }
    }

    // -----------------------------
    //  Sprites / marks cleanup
    // -----------------------------
    private static void clearMarks() {
        // Clears the finished bit 0x4 of the blast and vanish sprites and resets them, so
        // updateBlocks plays them again for cells marked since.
        blastSprite.flags &= ~0x4;
        blastSprite.reset();
        for (int i = 0; i < vanishSprites.length; ++i) {
            vanishSprites[i].flags &= ~0x4;
            vanishSprites[i].reset();
        }
    }

    // -----------------------------
    //  Removal animation / level result
    // -----------------------------
    private static void updateBlocks() {
        // Advances the removal sprites each tick in states 5 and 7. When one finishes (flag 0x8)
        // it is flagged 0x4 and rewound, and every block carrying its mark is emptied with
        // blockCounts and bonus goals lowered. Once no marked block is left, blocks fall through
        // dropBlocks (state 6) or play returns to state 4; in state 7 the level result is decided
        // instead.
        blastSprite.advance();
        boolean blastDone = false;
        if ((blastSprite.flags & 8) != 0) {
            blastSprite.flags |= 4;
            blastSprite.rewind();
            blastDone = true;
        }

        boolean vanishDone = false;
        for (int i = 0; i < vanishSprites.length; ++i) {
            vanishSprites[i].advance();
            if ((vanishSprites[i].flags & 8) != 0) {
                vanishSprites[i].flags |= 4;
                vanishSprites[i].rewind();
                vanishDone = true;
            }
        }
        if (vanishDone || blastDone) {
            boolean anim = true;
            for (int row = bottomRow; row >= 0; --row) {
                int col = cellOffset(0, row);
                if (col < 0) {
                    col += 2;
                }
                for (; col < -1 + grid.length; col += 2) {
                    int b = grid[col][row];
                    int z = grid[col + 1][row];
                    if (b == -3 && (z & 0x8000_0000) != 0) {
                        int kind = z & 7;
                        // && binds tighter than ||, so a cell goes when its own animation
                        // finished: 0x80 with the vanish sprites or 0x40 with the blast sprite.
                        if (vanishDone && (z & 0x80) != 0 || blastDone && (z & 0x40) != 0) {
                            blockCounts[kind]--;
                            grid[col][row] = -2;
                            grid[col + 1][row] = -2;

                            if (bonusCount > 0) {
                                applyBonus(kind, 1);
                            }
                        }
                    }

                    // Re-read after a possible removal; any block still carrying a mark keeps anim
                    // false so the board waits for its sprite.
                    b = grid[col][row];
                    z = grid[col + 1][row];
                    if (b == -3 && (z & 0x8000_0000) != 0 && (z & 0xC0) != 0) {
                        anim = false;
                    }
                }
            }

            if (anim) {
                if (gameState != 7 && gameState != 9 && gameState != 8) {
                    if (!dropBlocks()) {
                        gameState = 4;
                    }
                    return;
                }
                // Win: decide whether this stage unlocks a gallery picture. Mode 0 unlocks every
                // 4th stage up to 16 and then every 3rd from 19; other modes every 5th. Mode 0
                // stage 8 gives (8 - 1) / 4 + 1 = 2, stage 19 gives (19 - 17) / 3 + 5 = 5, and
                // mode 1 stage 10 gives 9 / 5 + 1 = 2.
                if (gameState == 7) {
                    Menu.pushKey(9, 1);
                    boolean unlocksPicture = false;
                    int unlockedPicture = 0;
                    if (SmsPurchaseCanvas.galleryEnabled) {
                        if (SmsPurchaseCanvas.currentMode == 0) {
                            if (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] < 17) {
                                if (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] % 4 == 0) {
                                    unlocksPicture = true;
                                    unlockedPicture = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 1) / 4 + 1;
                                }
                            } else if ((SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 16) % 3 == 0) {
                                unlocksPicture = true;
                                unlockedPicture = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 17) / 3 + 5;
                            }
                        } else if (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] % 5 == 0) {
                            unlocksPicture = true;
                            unlockedPicture = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 1) / 5 + 1;
                        }
                    }
                    // No picture: go to state 8, where any key makes handleInput return -3.
                    if (!unlocksPicture) {
                        gameState = 8;
                        KeyState.resetKeys();
                        return;
                    }
                    // totalPoints keeps the highest picture unlocked so far; in mode 3 renderBoard
                    // picks backgrounds from 1 up to it.
                    if (SmsPurchaseCanvas.totalPoints < unlockedPicture) {
                        SmsPurchaseCanvas.totalPoints = unlockedPicture;
                    }
                    // State 10 runs the transition between the board image and the picture; tick
                    // moves on to state 11 when Transition.advance returns 1.
                    gameState = 10;
                    Transition.setImages(boardImage, pictureImage);
                }
            }
        }
    }

    /**
     * Looks for an open bonus goal whose color number equals n + 1, since goals store colors
     * starting at 1. If one is found it subtracts n2 when n2 is positive and returns true, so n2 =
     * 0 makes a pure test; only the first open match is touched, and goals at zero or below are
     * ignored.
     */
    public static boolean applyBonus(final int n, final int n2) {
        for (int i = 0; i < bonusCount; ++i) {
            if (bonusCounts[i][0] == n + 1 && bonusCounts[i][1] > 0) {
                if (n2 > 0) {
                    bonusCounts[i][1] -= n2;
                }
                return true;
            }
        }
        return false;
    }

    // Lets unsupported blocks slide one row down, left or right
    private static boolean dropBlocks() {
        // Rows run from bottomRow - 1 upward, so a block moved into the row below has already been
        // passed and falls at most one row per call. A block falls when both slots of a cell below
        // are empty (-2): lower-left uses slots col - 1 and col, lower-right col + 1 and col + 2.
        // With both free, mode 0 always takes the left and other modes pick one at random; any
        // move sets state 6 and returns true.
        boolean anim = false;

        for (int row = bottomRow - 1; row >= 0; --row) {

            int col = cellOffset(0, row);
            if (col < 0) col += 2;

            for (; col < -1 + grid.length; col += 2) {

                int cur = grid[col][row];
                int curZ = grid[col + 1][row];

                if (cur != -3 || ((curZ & 0x8000_0000) == 0)) {
                    continue;
                }

                int lB = grid[col - 1][row + 1];
                int mB = grid[col][row + 1];
                int rB = grid[col + 1][row + 1];
                int R2B = grid[col + 2][row + 1];

                boolean fall = false;

                if (lB == -2 && mB == -2 && rB == -2 && R2B == -2) {
                    if (SmsPurchaseCanvas.currentMode != 0 && SmsPurchaseCanvas.randomInRange(0, 1024) < 512) {
                        grid[col + 1][row + 1] = cur;
                        grid[col + 2][row + 1] = curZ;
                    } else {
                        grid[col - 1][row + 1] = cur;
                        grid[col][row + 1] = curZ;
                    }
                    fall = true;

                } else if (lB == -2 && mB == -2) {
                    grid[col - 1][row + 1] = cur;
                    grid[col][row + 1] = curZ;
                    fall = true;

                } else if (rB == -2 && R2B == -2) {
                    grid[col + 1][row + 1] = cur;
                    grid[col + 2][row + 1] = curZ;
                    fall = true;
                }

                if (fall) {
                    anim = true;
                    grid[col][row] = -2;
                    grid[col + 1][row] = -2;
                }
            }
        }

        if (anim) {
            gameState = 6;
        }
        return anim;
    }

    // -----------------------------
    //  End-of-level checks
    // -----------------------------
    private static boolean allFrozen() {
        // True outside mode 0 when every mover has hitState 3; with no movers the loop finds none
        // and it also returns true. Mode 0 always gives false.
        if (SmsPurchaseCanvas.currentMode != 0) {
            boolean allFrozen = true;
            for (int a = 0; a < pieceCount; ++a) {
                if (pieces[a].hitState != 3) {
                    allFrozen = false;
                    break;
                }
            }
            if (allFrozen) {
                return true;
            }
        }
        return false;
    }

    // True when a block remains above the danger line
    private static boolean blockAboveDanger() {
        // Scans rows from bottomRow - dangerRows up to row 0 and stops at the first unmarked
        // block; blocks already marked for removal don't count. With dangerRows 0 it returns
        // false.
        if (dangerRows > 0) {
            boolean lineIsClear = true;
            for (int row = bottomRow - dangerRows; lineIsClear && row >= 0; --row) {
                int col = cellOffset(0, row);
                if (col < 0) {
                    col += 2;
                }
                for (; lineIsClear && col < grid.length - 1; col += 2) {
                    if (grid[col][row] != -3 || (grid[col + 1][row] & 0x8000_0000) == 0 || (grid[col + 1][row] & 0xC0) != 0) {
                        continue;
                    }
                    lineIsClear = false;
                }
            }

            if (!lineIsClear) {
                return true;
            }
        }

        return false;
    }

    // -----------------------------
    //  Level progress / victory logic
    // -----------------------------
    private static boolean checkLevelEnd() {
        // Runs only in state 4 with the ring released and judges the level for the current mode: a
        // win calls beginRemoval, a loss goes to state 9 through setState. Returns true when it
        // did not apply, on a win and on mode 3's end, false otherwise.
        if (gameState != 4 || grabbed) {
            return true;
        }

        switch (SmsPurchaseCanvas.currentMode) {
            case 0: {
                // Mode 0 is won when no color is left on the board.
                int nonEmpty = 0;
                for (int i = 0; i < colorsInPlay; ++i) {
                    if (blockCounts[i] > 0) {
                        ++nonEmpty;
                    }
                }
                if (nonEmpty == 0) {
                    beginRemoval();
                    return true;
                }

                // Lost when every color still present has fewer than 3 blocks, the length a match
                // needs; counts {2, 1} fail, {3, 1} do not.
                int colors = 0;
                int fewColors = 0;
                for (int i = 0; i < colorsInPlay; ++i) {
                    if (blockCounts[i] > 0) {
                        colors++;
                        if (blockCounts[i] < 3) {
                            fewColors++;
                        }
                    }
                }

                if (colors > 0 && colors == fewColors) {
                    setState(9, 47, 8);
                    return false;
                }

                // Also lost once the move budget is spent; movesAllowed 0 means no limit.
                if (movesAllowed > 0 && movesLeft <= 0) {
                    setState(9, 47, 8);
                    return false;
                }
                break;
            }

            case 1: {
                // Modes 1 and 2 lose on a block in the danger zone or when every mover has
                // hitState 3, and both are checked before any win condition.
                if (blockAboveDanger()) {
                    setState(9, 38, 8);
                    return false;
                }

                if (allFrozen()) {
                    setState(9, 38, 8);
                    return false;
                }

                if (targetScore > 0 && score >= targetScore) {
                    beginRemoval();
                    return true;
                }
                // goalColor is checked against colorsInPlay before it indexes blockCounts.
                if (goalColor > 0 && goalColor <= colorsInPlay && blockCounts[goalColor - 1] <= 0) {
                    beginRemoval();
                    return true;
                }
                // Won when every bonus goal has reached zero.
                if (bonusCount > 0) {
                    boolean solved = true;
                    for (int i = 0; solved && i < bonusCounts.length; ++i) {
                        if (bonusCounts[i][1] > 0) {
                            solved = false;
                        }
                    }
                    if (solved) {
                        beginRemoval();
                        return true;
                    }
                }
                // With no score or bonus goal the board must be nearly empty: the level is won
                // unless more than one color remains and either more than 3 blocks or more than 2
                // colors are left, so counts 2 and 1 win while 2 and 2 do not.
                if (targetScore == 0 && bonusCount <= 0) {
                    int nonEmpty = 0;
                    int total = 0;
                    for (int i = 0; i < colorsInPlay; ++i) {
                        total += blockCounts[i];
                        if (blockCounts[i] > 0) {
                            ++nonEmpty;
                        }
                    }
                    if (nonEmpty > 1 && (total > 3 || nonEmpty > 2)) break;

                    beginRemoval();
                    return true;
                }
                break;
            }

            case 2: {
                if (blockAboveDanger()) {
                    setState(9, 38, 8);
                    return false;
                }
                if (allFrozen()) {
                    setState(9, 38, 8);
                    return false;
                }
                if (targetScore > 0 && score >= targetScore) {
                    beginRemoval();
                    return true;
                }
                // When time runs out a score goal means a loss, since reaching it was tested
                // first; without one the level is won.
                if (timeLimitSecs > 0 && timeLeft <= 0) {
                    if (targetScore > 0) {
                        setState(9, 38, 8);
                        return false;
                    }
                    beginRemoval();
                    return true;
                }
                break;
            }

            // Mode 3 has no win: stopped movers or a block in the danger zone end the run in state
            // 7 with message 38.
            case 3: {
                if (allFrozen()) {
                    setState(7, 38, 9);
                    return true;
                }
                if (blockAboveDanger()) {
                    setState(7, 38, 9);
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Moves to an end state: sets state and message, queues the sound, drops pending key presses
     * so a key still down from play is not read by the result screen, and restarts the removal
     * sprites.
     */
    private static void setState(int newState, int stateMessage, int soundId) {
        gameState = newState;
        messageId = stateMessage;
        Menu.pushKey(soundId, 1);
        KeyState.resetKeys();
        clearMarks();
    }

    /**
     * Win sequence: state 7 with message 37, and every block from bottomRow up to topLayerRows
     * gets the blast mark 0x40 so updateBlocks clears the board before the picture check; the
     * sound plays only if some block was marked.
     */
    private static void beginRemoval() {
        gameState = 7;
        messageId = 37;
        boolean need = false;

        for (int i = bottomRow; i >= topLayerRows; --i) {
            int cx = cellOffset(0, i);
            if (cx < 0) {
                cx += 2;
            }
            for (int j = cx; j < grid.length - 1; j += 2) {
                if (grid[j][i] != -3 || (grid[j + 1][i] & 0x8000_0000) == 0) {
                    continue;
                }
                need = true;
                grid[j + 1][i] |= 0x40;
            }
        }

        if (need) {
            Menu.pushKey(4, 1);
        }

        clearMarks();
    }

    // -----------------------------
    //  Main frame tick
    // -----------------------------
    public static int tick(byte arg) {
        // Per-frame entry point. Up to state 3 it updates Precipitation, in states 4 to 6 it
        // counts timeLeft down, and waiting states read keys through handleInput. In state 4 it
        // runs the freeze countdown or, after moveDelay idle ticks, activates one random mover;
        // states 5 and 7 advance removal and state 10 the transition. update does the rest and its
        // value is returned: 0, or -2 to -5 for exit and the result screens.
        if (gameState <= 3) {
            Precipitation.update();
            dirty = true;
        }

        if (timeLimitSecs > 0 && gameState >= 4 && gameState < 7) {
            --timeLeft;
        }

        if (--blinkTimer < -15) {
            blinkTimer = 20;
        }

        int result = 0;
        // These states only wait for a key; handleInput returns the code the caller acts on.
        if (gameState == 2 || gameState == 11 || gameState == 9 || gameState == 12 || gameState == 8) {
            result = handleInput();
            dirty = true;
        } else if (gameState == 4) {
            if (clockTimer >= 0) {
                --clockTimer;
            } else {
                if (++idleTicks >= moveDelay) {
                    boolean done = false;
                    // Up to pieceCount * 16 random picks, stopping at the first mover whose
                    // activate returns true; idleTicks restarts only then, so a round with no
                    // success tries again next tick. With no movers nothing is picked.
                    int ix = pieceCount << 4;
                    for (int i = 0; i < ix && !done; ++i) {

                        int j = SmsPurchaseCanvas.randomInRange(0, pieceCount - 1);
                        if (pieces[j].activate()) {
                            done = true;
                            dirty = true;
                            idleTicks = 0;
                        }
                    }
                }
            }
        } else if (gameState == 7) {
            updateBlocks();
            dirty = true;
        } else if (gameState == 10) {
            dirty = true;
            if (Transition.advance() == 1) {
                KeyState.resetKeys();
                gameState = 11;
                messageId = -1;
            }
        } else if (gameState == 5) {
            updateBlocks();
            dirty = true;
        } else if (gameState == 6) {
            dirty = true;
        }

        return update(result);
    }

    /**
     * Second half of each tick. In mode 3 it raises colors and speed with score. Outside the end
     * states it updates every mover; if none returns 2 and blocks are not falling, the end check
     * and input run, otherwise blocks drop one row or, once none can, the board is scanned,
     * returning to state 4 when nothing matches. Then counters tick up, popups and flash age,
     * combo messages start and sprites advance.
     */
    private static int update(int arg) {
        if (SmsPurchaseCanvas.currentMode == 3) {
            // colorsInPlay only grows: at 100 points it becomes 5 and at 300 it becomes 6, after
            // which the test is skipped.
            if (colorsInPlay < 6 && score >= colorThresholds[0]) {
                if (score >= colorThresholds[1]) {
                    colorsInPlay = 6;
                } else {
                    colorsInPlay = 5;
                }
            }

            // One step per 100 points: at score 100 speedLevel becomes 10 and moveDelay 1500 / (20
            // * 110 / 100) = 1500 / 22 = 68, and scoreAccum moves the next step to 200.
            if (speedLevel < speedCap && score >= scoreAccum + scoreStep) {
                scoreAccum += scoreStep;
                speedLevel += speedStep;
                moveDelay = 1500 / (baseSpeed * (100 + speedLevel) / 100);
                // Main.enabledH lengthens the delay by half, so 68 becomes 102.
                if (Main.enabledH) {
                    moveDelay += moveDelay >> 1;
                }
            }
        }

        if (gameState != 11 && gameState != 9 && gameState != 8
                && gameState != 7 && gameState != 10 && gameState != 12) {
            boolean moversRun = clockTimer < 0;
            boolean delayed = false;

            for (int a = 0; a < pieceCount; ++a) {
                // Result 1 asks for a redraw and result 2 makes this tick drop or scan instead of
                // running the end check and input; moversRun is false during a freeze.
                int result = pieces[a].update(moversRun);
                dirty |= result == 1;
                delayed |= result == 2;
            }

            if (!delayed && gameState != 6) {
                checkLevelEnd();
                arg = handleInput();
            } else if (!grabbed && gameState != 5 && !dropBlocks()) {
                if (SmsPurchaseCanvas.currentMode != 2) {
                    if (!scanMatches()) {
                        gameState = 4;
                    }
                } else if (!scanChains()) {
                    gameState = 4;
                }
            }
        }

        // One point and one block per tick, so a 20-point run counts up over 20 ticks.
        if (pendingScore > 0) {
            dirty = true;
            --pendingScore;
            ++score;
        }

        if (pendingBlocks > 0) {
            dirty = true;
            --pendingBlocks;
            ++blocksCleared;
        }

        if (scorePopups.size() > 0) {
            dirty = true;
            // Each popup rises one pixel per tick until its life runs out; removeElementAt(i--)
            // keeps the index on the element that moved into place.
            for (int i = 0; i < scorePopups.size(); i++) {
                ScorePopup popup = (ScorePopup) scorePopups.elementAt(i);
                if (--popup.life < 0) {
                    scorePopups.removeElementAt(i--);
                    continue;
                }
                --popup.y;
            }
        }

        // The flash rises one pixel per tick while it lasts.
        if (flashTimer >= 0) {
            dirty = true;
            --flashTimer;
            --flashY;
        }

        // Combo messages outside mode 0. While phrases are off, a message is running or stepDelay
        // is non-zero, ScrollingText only advances. Otherwise, back in state 4, comboBlocks picks
        // a tier at 9, 12, 15 and 18 blocks, or 12, 15, 18 and 22 in mode 2, then the count resets
        // and stepDelay becomes 1.
        if (SmsPurchaseCanvas.currentMode != 0) {
            if (Menu.phrasesOption != Menu.PHRASES_ON || ScrollingText.state != 0 || ScrollingText.stepDelay != 0) {
                ScrollingText.update();
                dirty = true;
            } else if (gameState == 4) {
                if (SmsPurchaseCanvas.currentMode != 2) {
                    if (comboBlocks >= 9) {
                        dirty = true;
                        if (comboBlocks < 12) {
                            ScrollingText.start(0);
                        } else if (comboBlocks < 15) {
                            ScrollingText.start(1);
                        } else if (comboBlocks < 18) {
                            ScrollingText.start(2);
                        } else {
                            ScrollingText.start(3);
                        }
                    }
                } else if (comboBlocks >= 12) {
                    dirty = true;
                    if (comboBlocks < 15) {
                        ScrollingText.start(0);
                    } else if (comboBlocks < 18) {
                        ScrollingText.start(1);
                    } else if (comboBlocks < 22) {
                        ScrollingText.start(2);
                    } else {
                        ScrollingText.start(3);
                    }
                }
                comboBlocks = 0;
                ScrollingText.stepDelay = 1;
            }
        }

        if (Main.enabledH) {
            dirty = true;
        }

        if (Main.animateRotation && RotationAnimation.active) {
            RotationAnimation.tick();
            dirty = true;
        }

        // The shared sprites advance only on frames that redraw.
        if (dirty) {
            markSprite.advance();
            jokerSprite.advance();
            jokerLitSprite.advance();
        }

        return arg;
    }

    // -----------------------------
    //  Input handling
    // -----------------------------
    private static int handleInput() {
        // Reads KeyState.keys, clearing them on most paths. State 2 goes to the tutorial for mode
        // 0 stages 1 to 4 and 15, else to play; state 3 scrolls or pages the tutorial until key 16
        // or 16384; 11 and 8 return -3, 9 returns -4 and 12 returns -5 on any key. In play 0x8000
        // exits with -2, 16384 undoes in mode 0, key 16 (or 16384 outside mode 0) grabs or
        // releases, left and right rotate while grabbed, otherwise the arrows move the cursor.
        if (gameState == 2) {
            if (KeyState.keys != 0) {
                grabbed = false;
                dirty = true;
                KeyState.resetKeys();
                if (SmsPurchaseCanvas.currentMode == 0 && (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] <= 4 || SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] == 15)) {
                    gameState = 3;
                } else {
                    gameState = 4;
                }

                System.gc();
            }
            return 0;
        }

        // tutorial help page
        if (gameState == 3) {
            if ((KeyState.keys & 16384) != 0 || (KeyState.keys & 16) != 0) {
                grabbed = false;
                dirty = true;
                KeyState.resetKeys();
                gameState = 4;
                return 0;
            }
            if ((KeyState.keys & 128) != 0) {
                dirty = true;
                tutorialScreen.scrollDown();
            }
            if ((KeyState.keys & 2) != 0) {
                dirty = true;
                tutorialScreen.scrollUp();
            }
            if ((KeyState.keys & 256) != 0) {
                dirty = true;
                tutorialScreen.pageDown();
            }
            if ((KeyState.keys & 4) != 0) {
                dirty = true;
                tutorialScreen.pageUp();
            }
            KeyState.resetKeys();
            return 0;
        }

        if (gameState == 11) {
            if (KeyState.keys != 0) {
                return -3;
            }
            return 0;
        }

        if (gameState == 8) {
            if (KeyState.keys != 0) {
                return -3;
            }
            return 0;
        }

        if (gameState == 9) {
            if (KeyState.keys != 0) {
                return -4;
            }
            return 0;
        }

        if (gameState == 12) {
            if (KeyState.keys != 0) {
                return -5;
            }
            return 0;
        }

        if (gameState != 4) {
            return 0;
        }

        // Exit
        if ((KeyState.keys & 0x8000) != 0) {
            KeyState.resetKeys();
            if (Menu.musicStage == Menu.STAGE_GAME) {
                GameResources.soundManager.stop();
            }
            return -2;
        }

        // Undo (level 0 only)
        if ((KeyState.keys & 16384) != 0 && SmsPurchaseCanvas.currentMode == 0 && Undo.saveState > 0) {
            Undo.restore();
            KeyState.resetKeys();
            dirty = true;
            return 0;
        }

        // Rotation mode toggle
        boolean ringReleased = false;
        // Grab and release. In mode 0 grabbing saves an undo snapshot and releasing moves
        // saveState from 1 to 2; each grab costs one move when moves are limited.
        if ((KeyState.keys & 16) != 0 || (SmsPurchaseCanvas.currentMode != 0 && (KeyState.keys & 16384) != 0)) {
            grabbed = !grabbed;
            if (Main.animateRotation) {
                RotationAnimation.stop();
            }
            if (SmsPurchaseCanvas.currentMode == 0) {
                if (grabbed) {
                    Undo.save();
                } else if (Undo.saveState == 1) {
                    Undo.saveState = 2;
                }
            }
            if (grabbed && movesAllowed > 0) {
                --movesLeft;
            }
            // Outside mode 0, releasing with stepDelay below 2 resets the combo count and sets
            // stepDelay to 0 so the coming clears add to comboBlocks; grabbing sets stepDelay to
            // 1, or to 2 when it was 3.
            if (SmsPurchaseCanvas.currentMode != 0 && ScrollingText.state == 0) {
                if (!grabbed) {
                    if (ScrollingText.stepDelay < 2) {
                        ScrollingText.stepDelay = 0;
                        comboBlocks = 0;
                    }
                } else if (ScrollingText.stepDelay == 3) {
                    ScrollingText.stepDelay = 2;
                } else {
                    ScrollingText.stepDelay = 1;
                }
            }
            // ringReleased makes the end of this call drop and scan, so matches formed by rotating
            // are found only on release.
            ringReleased = !grabbed;
            dirty = true;
            Menu.pushKey(6, 1);
        }

        if (grabbed) {
            if ((KeyState.keys & 8) != 0) {
                dirty = true;
                // Each press turns the ring one step at once; the animation starts only when none
                // is running.
                turnDir = -1;
                if (Main.animateRotation && !RotationAnimation.active) {
                    RotationAnimation.start(cursorX, cursorY, turnDir);
                }
                rotateLeft();
            }
            if ((KeyState.keys & 32) != 0) {
                dirty = true;
                turnDir = 1;
                if (Main.animateRotation && !RotationAnimation.active) {
                    RotationAnimation.start(cursorX, cursorY, turnDir);
                }
                rotateRight();
            }
        } else {
            // cursor movement
            int tX = cursorX;
            int tY = cursorY;
            int xStep = 0;

            boolean lr = false;
            boolean ud = false;
            boolean toUp = false;
            boolean toDown = false;

            if ((KeyState.keys & 8) != 0) {
                dirty = true;
                lr = true;
                tX -= 2;
                xStep = 1;
            }
            if ((KeyState.keys & 32) != 0) {
                dirty = true;
                lr = true;
                tX += 2;
                xStep = -1;
            }
            if ((KeyState.keys & 2) != 0) {
                dirty = true;
                ud = true;
                toUp = true;
                tY -= 1;
            }
            if ((KeyState.keys & 128) != 0) {
                dirty = true;
                ud = true;
                toDown = true;
                tY += 1;
            }

            if (lr || ud) {
                // When the target ring is incomplete: for up and down try one cell to either side,
                // then one row further in the same direction; for left and right try half a cell
                // back one row down, then one row up. Moving right from slot 6 to 8 with no ring
                // there tries slot 7 below, then above; if nothing fits the cursor stays.
                int info = ringFit(tX, tY);
                if (info >= 0) {
                    cursorX = tX + (byte) (info & 0x7FFFFFFF);
                    cursorY = tY;
                } else if (ud) {
                    info = ringFit(tX + 2, tY);
                    if (info >= 0) {
                        cursorX = tX + 2 + (byte) (info & 0x7FFFFFFF);
                        cursorY = tY;
                    } else if ((info = ringFit(tX - 2, tY)) >= 0) {
                        cursorX = tX - 2 + (byte) (info & 0x7FFFFFFF);
                        cursorY = tY;
                    } else {
                        if (toDown && (info = ringFit(tX, tY + 1)) >= 0) {
                            cursorX = tX + (byte) (info & 0x7FFFFFFF);
                            cursorY = tY + 1;
                        }
                        if (toUp && (info = ringFit(tX, tY - 1)) >= 0) {
                            cursorX = tX + (byte) (info & 0x7FFFFFFF);
                            cursorY = tY - 1;
                        }
                    }
                } else if (lr) {
                    info = ringFit(tX + xStep, tY + 1);
                    if (info >= 0) {
                        cursorX = tX + xStep + (byte) (info & 0x7FFFFFFF);
                        cursorY = tY + 1;
                    } else if ((info = ringFit(tX + xStep, tY - 1)) >= 0) {
                        cursorX = tX + xStep + (byte) (info & 0x7FFFFFFF);
                        cursorY = tY - 1;
                    }
                }
            }
        }

        // After release, falling comes first; only when nothing can fall does the mode's matcher
        // run here (chains in mode 2, rows and diagonals otherwise), and falling blocks are
        // scanned later by update.
        if (ringReleased && !dropBlocks()) {
            switch (SmsPurchaseCanvas.currentMode) {
                case 2:
                    scanChains();
                    break;
                default:
                    scanMatches();
                    break;
            }
        }

        KeyState.resetKeys();
        return 0;
    }

    /**
     * Five chained swaps shift the six ring cells by one place. Traced: top-right gets right,
     * right gets lower-right, lower-right gets lower-left, lower-left gets left, left gets
     * top-left, and top-left gets the old top-right, a counterclockwise turn on screen.
     */
    private static void rotateLeft() {
        swap(cursorX + 1, cursorY - 1, cursorX + 2, cursorY);
        swap(cursorX + 2, cursorY, cursorX + 1, cursorY + 1);
        swap(cursorX + 1, cursorY + 1, cursorX - 1, cursorY + 1);
        swap(cursorX - 1, cursorY + 1, cursorX - 2, cursorY);
        swap(cursorX - 2, cursorY, cursorX - 1, cursorY - 1);
        Menu.pushKey(2, 1);
    }

    /**
     * The reverse chain: top-right gets top-left, right gets top-right, lower-right gets right,
     * lower-left gets lower-right, left gets lower-left and top-left gets left, a clockwise turn
     * on screen.
     */
    private static void rotateRight() {
        swap(cursorX + 1, cursorY - 1, cursorX - 1, cursorY - 1);
        swap(cursorX - 1, cursorY - 1, cursorX - 2, cursorY);
        swap(cursorX - 2, cursorY, cursorX - 1, cursorY + 1);
        swap(cursorX - 1, cursorY + 1, cursorX + 1, cursorY + 1);
        swap(cursorX + 1, cursorY + 1, cursorX + 2, cursorY);
        Menu.pushKey(2, 1);
    }

    /**
     * Exchanges both slots of two cells; a pair with either cell out of range is left as it is
     * while the other swaps of the ring still happen.
     */
    private static void swap(int x1, int y1, int x2, int y2) {
        if (grid == null || x1 < 0 || x1 + 1 >= grid.length || y1 < 0 || y1 >= grid[0].length || x2 < 0 || x2 + 1 >= grid.length || y2 < 0 || y2 >= grid[0].length) {
            return;
        }
        int a1 = grid[x1][y1];
        int a2 = grid[x1 + 1][y1];
        grid[x1][y1] = grid[x2][y2];
        grid[x1 + 1][y1] = grid[x2 + 1][y2];
        grid[x2][y2] = a1;
        grid[x2 + 1][y2] = a2;
    }

    // -----------------------------
    //  Rendering
    // -----------------------------
    public static void drawCell(Graphics g, int x, int y, int cell) {
        // Draws one block from its data, taking the first matching bit: 0x80 plays the color's
        // vanish sprite, 0x40 the blast sprite over the plain frame while its first offset is
        // positive, 0x20 the joker sprite, 0x8 the plain frame plus markSprite, 0x10 the plain
        // frame plus frame 38. The plain frame is 0x29 + 2 * color, so color 2 uses 0x2D.
        int a = cell & 7;
        int f = a << 1;
        if ((cell & 0x80) != 0) {
            if (a < vanishSprites.length) {
                vanishSprites[a].drawCurrent(g, x, y);
            }
        } else if ((cell & 0x40) != 0) {
            if (blastSprite.getOffsetX(1) > 0) {
                SpriteBank.drawFrame(g, x, y, 0x29 + f, 0x14);
            }
            blastSprite.drawCurrent(g, x, y);
        } else if ((cell & 0x20) != 0) {
            jokerSprite.drawCurrent(g, x, y);
        } else if ((cell & 0x8) != 0) {
            SpriteBank.drawFrame(g, x, y, 0x29 + f, 0x14);
            markSprite.drawCurrent(g, x, y);
        } else if ((cell & 0x10) != 0) {
            SpriteBank.drawFrame(g, x, y, 0x29 + f, 0x14);
            SpriteBank.drawFrame(g, x, y, 38, 0x14);
        } else {
            SpriteBank.drawFrame(g, x, y, 0x29 + f, 0x14);
        }
    }

    /**
     * Returns false without drawing when nothing changed, unless Main.enabledH forces every frame.
     * Loading uses drawStageIntro, state 10 the transition and state 11 the picture with a
     * blinking prompt; states 3 to 9 blit boardImage, then blocks and movers, then either popups,
     * flash, HUD and cursor ring, or in state 3 the tutorial panel. messageId text goes over
     * everything.
     */
    public static boolean paint(Graphics g) {
        if (!dirty) {
            if (!Main.enabledH) {
                return false;
            }
        }
        dirty = false;
        int midX = BaseCanvas.screenWidth >> 1;
        int midY = BaseCanvas.screenHeight >> 1;
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        if (gameState == 1 || gameState == 2) {
            drawStageIntro(g);
        } else if (gameState == 10) {
            Transition.drawTransition(g);
        } else if (gameState == 11) {
            g.setColor(0x1E2C32);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (pictureImage != null) {
                g.drawImage(pictureImage, midX, midY, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (blinkTimer >= 0) {
                GameResources.drawString(g, GameResources.getString("PAK"), midX, BaseCanvas.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM, 8);
            }
        } else if (gameState >= 3 && gameState <= 9) {
            g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            // Only block markers are drawn live; scenery and empty cells are already in
            // boardImage.
            for (int x = 0; x < grid.length; x++) {
                int shiftX = originX + x * cellW;
                for (int y = 0; y < grid[0].length; y++) {
                    if (Main.animateRotation && RotationAnimation.active && isNearCursor(x, y)) continue;
                    int t = grid[x][y];
                    if (t != -3) continue;
                    int z = grid[x + 1][y];
                    drawCell(g, shiftX, originY + y * cellH, z);
                }
            }

            for (int i = 0; i < pieceCount; ++i) {
                pieces[i].draw(g, originX, originY);
            }

            if (gameState != 3) {
                Enumeration popups = scorePopups.elements();
                while (popups.hasMoreElements()) {
                    ScorePopup popup = (ScorePopup) popups.nextElement();
                    int drawX = originX + popup.x;
                    int drawY = originY + popup.y;
                    GameResources.drawString(g, popup.text, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 8);
                }

                if (flashTimer >= 0) {
                    SpriteBank.drawFrame(g, flashX, flashY, 38, 0x14);
                }

                drawHud(g);

                if (Main.animateRotation) {
                    RotationAnimation.draw(g);
                }

                // && binds tighter than ||, so the ring shows when rotation animation is off, or
                // when it is idle in states 4 to 6, and then only in states 4 and 6.
                if (!Main.animateRotation || (!RotationAnimation.active) && gameState >= 4 && gameState < 7) {
                    if (gameState == 4 || gameState == 6) {
                        drawCellNeighbors(g, cursorX, cursorY, true);
                    }
                }

                if (Menu.phrasesOption == Menu.PHRASES_ON && ScrollingText.state > 0) {
                    ScrollingText.render(g);
                }
            } else {
                Menu.drawPanel(g, 1);
                tutorialScreen.paint(g);
                SpriteBank.drawFrame(g, hudMargin, BaseCanvas.screenHeight, 177, 36);
            }
        }

        if (messageId >= 0 && ScrollingText.state == 0) {
            GameResources.drawWrapped(g, GameResources.getStringById(messageId), 16, BaseCanvas.screenWidth);
        }

        return true;
    }

    /**
     * True when (x, y) is the first slot of one of the six ring cells around the cursor; paint
     * skips those cells while the rotation animation runs.
     */
    private static boolean isNearCursor(int x, int y) {
        if (x - 2 == cursorX && y == cursorY) {
            return true;
        }
        if (x + 2 == cursorX && y == cursorY) {
            return true;
        }
        if (x - 1 == cursorX && y - 1 == cursorY) {
            return true;
        }
        if (x - 1 == cursorX && y + 1 == cursorY) {
            return true;
        }
        if (x + 1 == cursorX && y - 1 == cursorY) {
            return true;
        }
        if (x + 1 == cursorX && y + 1 == cursorY) {
            return true;
        }
        return false;
    }

    /**
     * Draws the changing HUD parts over the cached frame. The score shown adds the mode's stored
     * total to this level's score. hudMode picks the rest, at positions renderBoard stored: moves
     * left, remaining bonus counts (never below 0), a fill bar of blocks against wellCells, timers
     * and score bars. Timers use 40 ticks per second: timeLeft 2500 gives 62 s, shown as 01:02,
     * with font 1 on blinking ticks in the last 10 seconds.
     */
    private static void drawHud(Graphics g) {
        // The corner frames appear only in states 4 to 6 while Menu.phase is not 2; the second
        // needs mode 0 and a saved undo state.
        if (gameState >= 4 && gameState < 7 && Menu.phase != 2) {
            SpriteBank.drawFrame(g, BaseCanvas.screenWidth - hudMargin, BaseCanvas.screenHeight, 0xAD, 0x28);
            if (SmsPurchaseCanvas.currentMode == 0 && Undo.saveState > 0) {
                SpriteBank.drawFrame(g, hudMargin, BaseCanvas.screenHeight, 0xBC, 0x24);
            }
        }

        int cx = BaseCanvas.screenWidth >> 1;
        GameResources.drawString(g, Integer.toString(score + SmsPurchaseCanvas.scores[SmsPurchaseCanvas.currentMode]), cx, BaseCanvas.screenHeight - hudHeight + (GameResources.scoreLightFont.getHeight() >> 2), 0x11, 2);

        switch (hudMode) {
            case 2: {
                GameResources.drawString(g, Integer.toString(movesLeft), labelX, labelY, 0x24, 2);
                break;
            }
            case 4: {
                GameResources.drawString(g, Integer.toString(bonusCounts[0][1] > 0 ? bonusCounts[0][1] : 0), labelX, labelY, 0x24, 2);
                GameResources.drawString(g, Integer.toString(bonusCounts[1][1] > 0 ? bonusCounts[1][1] : 0), labelX2, labelY2, 0x24, 2);
                break;
            }
            case 5: {
                int total = 0;
                for (int i = 0; i < colorsInPlay; ++i) {
                    total += blockCounts[i];
                }

                // Fill bar: 20 blocks with 10 parts and 40 cells give 20 * 10 / 40 = 5 parts.
                int fill = total * barParts / wellCells;
                if (fill > 0) {
                    Animation.drawFramePartsClipped(g, labelX, labelY, 0x1D, 0, fill);
                }
                break;
            }
            case 7: {
                GameResources.drawString(g, Integer.toString(bonusCounts[0][1] > 0 ? bonusCounts[0][1] : 0), labelX, labelY, 0x24, 2);
                break;
            }
            case 8: {
                String timerText;
                int minutes = 0;
                int seconds = 0;
                if (timeLeft > 0) {
                    seconds = timeLeft / 40;
                    minutes = seconds / 60;
                    seconds -= minutes * 60;
                    timerText = (minutes < 10 ? "0" + minutes + ":" : String.valueOf(minutes) + ":") + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
                } else {
                    timerText = "00:00";
                }

                int timerFont = 2;
                if (minutes == 0 && seconds < 10 && blinkTimer >= 0) {
                    timerFont = 1;
                }
                GameResources.drawString(g, timerText, labelX, labelY, 0x24, timerFont);

                // Score is capped at the target so the bar never overfills: 150 of 300 with 20
                // parts draws 10.
                int progressValue = score > targetScore ? targetScore : score;
                int progressFill = progressValue * barParts / targetScore;
                if (progressFill > 0) {
                    Animation.drawFramePartsClipped(g, labelX2, labelY2, 0x1C, 0, progressFill);
                }
                break;
            }
            case 9: {
                int progressValue = score > targetScore ? targetScore : score;
                int progressFill = progressValue * barParts / targetScore;
                if (progressFill > 0) {
                    Animation.drawFramePartsClipped(g, labelX, labelY, 0x1C, 0, progressFill);
                }
                break;
            }
            case 10: {
                String timerText;
                int minutes = 0;
                int seconds = 0;
                if (timeLeft > 0) {
                    seconds = timeLeft / 40;
                    minutes = seconds / 60;
                    seconds -= minutes * 60;
                    timerText = (minutes < 10 ? "0" + minutes + ":" : String.valueOf(minutes) + ":") + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
                } else {
                    timerText = "00:00";
                }

                int timerFont = 2;
                if (minutes == 0 && seconds < 10 && blinkTimer >= 0) {
                    timerFont = 1;
                }
                GameResources.drawString(g, timerText, labelX, labelY, 0x24, timerFont);
                break;
            }
        }
    }

    // Draws the six-cell ring around the cursor
    private static void drawCellNeighbors(Graphics g, int centerX, int centerY, boolean includeMarks) {
        // For each ring cell it can draw a highlighted block (frame 0x28 + 2 * color, one below
        // the plain frame, or the lit joker), then ring frame 0x03 over it; blocks with any bit
        // from 0x8 to 0x80 get no highlight. Data is read from the slot after the marker, e.g. x -
        // 1 for the left cell at x - 2. When grabbed the centre shows frame 0x24 or, without
        // rotation animation, the last turn's arrow, and turnDir resets so the arrow lasts one
        // frame.
        int baseX = originX + cellW * centerX;
        int baseY = originY + cellH * centerY;
        int id = grid[centerX - 2][centerY];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX - 1][centerY];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX - blockWidth, baseY);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX - blockWidth, baseY, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX - blockWidth, baseY, 0x03, 0x14);
        id = grid[centerX + 2][centerY];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX + 3][centerY];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX + blockWidth, baseY);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX + blockWidth, baseY, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX + blockWidth, baseY, 0x03, 0x14);
        id = grid[centerX - 1][centerY - 1];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX][centerY - 1];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX - cellW, baseY - cellH);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX - cellW, baseY - cellH, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX - cellW, baseY - cellH, 0x03, 0x14);
        id = grid[centerX - 1][centerY + 1];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX][centerY + 1];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX - cellW, baseY + cellH);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX - cellW, baseY + cellH, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX - cellW, baseY + cellH, 0x03, 0x14);
        id = grid[centerX + 1][centerY - 1];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX + 2][centerY - 1];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX + cellW, baseY - cellH);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX + cellW, baseY - cellH, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX + cellW, baseY - cellH, 0x03, 0x14);
        id = grid[centerX + 1][centerY + 1];
        if (includeMarks && id == -3) {
            int ringBits = grid[centerX + 2][centerY + 1];
            int f = (ringBits & 7) << 1;
            if ((ringBits & 0x20) != 0) {
                jokerLitSprite.drawCurrent(g, baseX + cellW, baseY + cellH);
            } else if ((ringBits & 0xF8) == 0) {
                SpriteBank.drawFrame(g, baseX + cellW, baseY + cellH, 0x28 + f, 0x14);
            }
        }

        SpriteBank.drawFrame(g, baseX + cellW, baseY + cellH, 0x03, 0x14);
        if (grabbed) {
            if (Main.animateRotation) {
                Animation.drawFrame(g, baseX, baseY, 0x24, 0);
            } else if (turnDir > 0) {
                for (int i = 0; i <= 3; ++i) {
                    Animation.drawFrameParts(g, baseX, baseY, 0x25, 0, i);
                }
            } else if (turnDir < 0) {
                for (int i = 0; i <= 3; ++i) {
                    Animation.drawFrameParts(g, baseX, baseY, 0x26, 0, i);
                }
            } else if (turnDir == 0) {
                Animation.drawFrame(g, baseX, baseY, 0x24, 0);
            }
            turnDir = 0;
        }
    }

    // -----------------------------
    //  Menu/loading screen rendering
    // -----------------------------
    private static boolean drawStageIntro(Graphics g) {
        // Loading and intro screen: a progress bar showing loadPercent or the blinking prompt, the
        // mode name, a subtitle, the stage number except in mode 3, and the task text with %bb%
        // replaced by color icons and %nn% by numbers; goal layouts add a row of the colors in
        // play. It sets dirty and returns true, so the screen redraws every frame while shown.
        int cx = BaseCanvas.screenWidth >> 1;
        Menu.drawBackground(g);

        int pakW = GameResources.stringWidth(GameResources.getString("PAK"), 8);

        // The bar takes 87% of the space between the menu panels but is never narrower than the
        // prompt text.
        int maxBarW = (Menu.rightPanelX - Menu.leftPanelX) * 87 / 100;
        if (maxBarW < pakW) maxBarW = pakW;

        int progBarX = (BaseCanvas.screenWidth - maxBarW) >> 1;

        int filledW = (maxBarW * loadPercent) / 100;

        // The shift applies to the sum, giving the average of the icon's height and width;
        // colorIconDy centers that size in a text line, 2 pixels lower on screens up to 132 wide.
        int colorIconSize = SpriteBank.frameHeight(40) + SpriteBank.frameWidth(40) >> 1;

        int colorIconDy = (Menu.itemHeight - colorIconSize) >> 1;
        if (BaseCanvas.screenWidth <= 132)
            colorIconDy += 2;

        int barH = GameResources.fontHeight(8) + 4;
        int progBarY = Menu.bottomY - barH - 2;

        g.setColor(0x34584E);
        g.fillRect(progBarX, progBarY, filledW, barH);

        g.setColor(0x113D5C);
        g.drawRect(progBarX - 1, progBarY - 1, maxBarW + 2, barH + 2);

        g.setColor(0x0F666B);
        g.drawRect(progBarX, progBarY, maxBarW, barH);

        String label;
        int font = 8;

        if (gameState == 1) {
            label = Integer.toString(loadPercent) + "%";
        } else {
            label = GameResources.getString("PAK");
            if (blinkTimer < 0) font = 4;
        }

        GameResources.drawString(
                g, label,
                cx, progBarY + (barH >> 1),
                Graphics.HCENTER | Graphics.VCENTER,
                font
        );

        int titleY = Menu.contentTop + Menu.itemGap;

        String modeName = GameResources.getStringById(
                Menu.menuTables[1][SmsPurchaseCanvas.currentMode]
        );

        int letterGap = 1;
        int totalW = GameResources.stringWidth(modeName, 8);
        int totalGap = letterGap * (modeName.length() - 1);
        // The name is laid out with one pixel between letters, so a 6-letter name adds 5 pixels
        // before being centered.
        int totalWidth = totalW + totalGap;

        int x = (BaseCanvas.screenWidth - totalWidth) >> 1;

        for (int i = 0; i < modeName.length(); i++) {
            String ch = modeName.substring(i, i + 1);

            GameResources.drawString(
                    g, ch, x, titleY,
                    Graphics.LEFT | Graphics.TOP,
                    8
            );

            x += letterGap + GameResources.stringWidth(ch, 8);
        }

        String subText;
        if (SmsPurchaseCanvas.currentMode == 2) {
            subText = GameResources.getString("OPT2");
        } else {
            subText = GameResources.getString("OPT1");
        }

        int y = titleY;

        if (Menu.maxOptionWidth != 1) {
            Menu.messages.removeAllElements();
            GameResources.wrapText(Menu.messages, subText, 8, 0);

            for (Enumeration en = Menu.messages.elements(); en.hasMoreElements(); ) {
                String msg = (String) en.nextElement();
                if (msg == null) continue;

                y += Menu.itemHeight;

                GameResources.drawString(
                        g, msg, cx, y,
                        Graphics.HCENTER | Graphics.TOP,
                        8
                );
            }

        } else {
            y += Menu.itemHeight;

            GameResources.drawString(
                    g, subText, cx, y,
                    Graphics.HCENTER | Graphics.TOP,
                    8
            );
        }

        y += Menu.itemHeight + Menu.itemGap;

        if (SmsPurchaseCanvas.currentMode != 3) {
            String stageStr = GameResources.getStringById(33) + " " + SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode];

            GameResources.drawString(
                    g, stageStr, cx, y,
                    Graphics.HCENTER | Graphics.TOP,
                    8
            );

            y += Menu.itemHeight;
        }

        textLines.removeAllElements();

        // Layouts 2 (moves) and 6 (mode 3) show plain text only; the others show a task and the
        // color row.
        if (hudMode != 2 && hudMode != 6) {
            switch (hudMode) {
                case 3: {
                    String message = GameResources.getString("TASK3");
                    GameResources.wrapText(textLines, message, 4, 0);
                    int lines = textLines.size();
                    if (lines > 0) {
                        int botH = Menu.itemHeight;
                        int blockY = y;
                        for (Enumeration en = textLines.elements(); en.hasMoreElements();) {
                            String line = (String) en.nextElement();
                            if (line == null) continue;
                            // A line with %bb% is drawn as prefix, icon and suffix centered
                            // together, width = line - marker + icon: a 100-pixel line with a
                            // 20-pixel marker and 12-pixel icon is 92 wide and starts at (screen -
                            // 92) / 2.
                            int keyIndex = line.indexOf("%bb%");
                            if (keyIndex != -1) {
                                int slotW = GameResources.stringWidth(line, 8) - GameResources.stringWidth("%bb%", 8) + SpriteBank.frameWidth(0x28);
                                String prefix = line.substring(0, keyIndex);
                                int prefixX = (BaseCanvas.screenWidth - slotW) >> 1;
                                GameResources.drawString(g, prefix, prefixX, blockY, Graphics.LEFT | Graphics.TOP, 8);
                                int slotX = prefixX + GameResources.stringWidth(prefix, 8);
                                // goalColor starts at 1, so color 1 uses frame 0x28.
                                SpriteBank.drawFrame(g, slotX, blockY + colorIconDy, 0x28 + (goalColor - 1) * 2, 0x14);
                                String suffix = line.substring(keyIndex + "%bb%".length());
                                if (suffix.length() > 0) {
                                    GameResources.drawString(g, suffix, slotX + SpriteBank.frameWidth(0x28), blockY, Graphics.LEFT | Graphics.TOP, 8);
                                }
                            } else {
                                GameResources.drawString(g, line, BaseCanvas.screenWidth >> 1, blockY, Graphics.HCENTER | Graphics.TOP, 8);
                            }
                            blockY += botH;
                        }
                    }
                    break;
                }
                case 4: {
                    String text = GameResources.getString("TASK5");
                    int idx1 = text.indexOf("%nn1%");
                    if (idx1 != -1) {
                        // %nn1% and %nn2% take the remaining counts of the two bonus goals.
                        text = text.substring(0, idx1) + bonusCounts[0][1] + text.substring(idx1 + "%nn1%".length());
                    }

                    idx1 = text.indexOf("%nn2%");
                    if (idx1 != -1) {
                        text = text.substring(0, idx1) + bonusCounts[1][1] + text.substring(idx1 + "%nn2%".length());
                    }

                    GameResources.wrapText(textLines, text, 4, 0);
                    int lines = textLines.size();
                    if (lines > 0) {
                        int botH = Menu.itemHeight;
                        int blockY = y;
                        for (Enumeration en = textLines.elements(); en.hasMoreElements(); ) {
                            String line = (String) en.nextElement();
                            if (line == null) continue;
                            int b1 = line.indexOf("%bb1%");
                            int b2 = line.indexOf("%bb2%");
                            // One marker on the line is drawn like %bb% with that goal's color;
                            // with both, the earlier marker comes first and the rest of the line
                            // is split at the other.
                            if ((b1 != -1 && b2 == -1) || (b1 == -1 && b2 != -1)) {
                                String token1 = "%bb1%";
                                int idx = bonusCounts[0][0];
                                if (b2 != -1) {
                                    b1 = b2;
                                    token1 = "%bb2%";
                                    idx = bonusCounts[1][0];
                                }
                                int slotW = GameResources.stringWidth(line, 8) - GameResources.stringWidth(token1, 8) + SpriteBank.frameWidth(0x28);
                                String prefix = line.substring(0, b1);
                                int prefixX = (BaseCanvas.screenWidth - slotW) >> 1;
                                GameResources.drawString(g, prefix, prefixX, blockY, Graphics.LEFT | Graphics.TOP, 8);
                                int slotX = prefixX + GameResources.stringWidth(prefix, 8);
                                SpriteBank.drawFrame(g, slotX, blockY + colorIconDy, 0x28 + (idx - 1) * 2, 0x14);
                                String suffix = line.substring(b1 + token1.length());
                                if (suffix.length() > 0) {
                                    GameResources.drawString(g, suffix, slotX + SpriteBank.frameWidth(0x28), blockY, Graphics.LEFT | Graphics.TOP, 8);
                                }
                            } else if (b1 != -1 && b2 != -1) {
                                String token1 = "%bb1%";
                                int len1 = token1.length();
                                String token2 = "%bb2%";
                                int len2 = token2.length();
                                int slotW = GameResources.stringWidth(line, 8) - GameResources.stringWidth(token1, 8) - GameResources.stringWidth(token2, 8) + (SpriteBank.frameWidth(0x28) << 1);
                                int cut = (b1 < b2) ? b1 : b2;
                                String prefix = line.substring(0, cut);
                                int prefixX = (BaseCanvas.screenWidth - slotW) >> 1;
                                GameResources.drawString(g, prefix, prefixX, blockY, Graphics.LEFT | Graphics.TOP, 8);
                                int slotX = prefixX + GameResources.stringWidth(prefix, 8);
                                SpriteBank.drawFrame(g, slotX, blockY + colorIconDy, 0x28 + (bonusCounts[(b1 < b2) ? 0 : 1][0] - 1) * 2, 0x14);
                                String inner = line.substring(cut + ((b1 < b2) ? len1 : len2));
                                int idx2 = inner.indexOf((b1 < b2) ? token2 : token1);
                                int curX = slotX + SpriteBank.frameWidth(0x28);
                                String mid = inner.substring(0, idx2);
                                GameResources.drawString(g, mid, curX, blockY, Graphics.LEFT | Graphics.TOP, 8);
                                curX += GameResources.stringWidth(mid, 8);
                                SpriteBank.drawFrame(g, curX, blockY + colorIconDy, 0x28 + (bonusCounts[(b1 < b2) ? 1 : 0][0] - 1) * 2, 0x14);
                                String tail = inner.substring(idx2 + ((b1 < b2) ? len2 : len1));
                                if (tail.length() > 0) {
                                    GameResources.drawString(g, tail, curX + SpriteBank.frameWidth(0x28), blockY, Graphics.LEFT | Graphics.TOP, 8);
                                }
                            } else {
                                GameResources.drawString(g, line, BaseCanvas.screenWidth >> 1, blockY, Graphics.HCENTER | Graphics.TOP, 8);
                            }
                            blockY += botH;
                        }
                    }
                    break;
                }
                case 5: {
                    String message = GameResources.getString("TASK1");
                    GameResources.wrapText(textLines, message, 4, 0);
                    drawLines(g, textLines, 8, y, Menu.itemHeight);
                    break;
                }
                case 7: {
                    String text = GameResources.getString("TASK4");
                    int idx = text.indexOf("%nn%");
                    if (idx != -1) {
                        text = text.substring(0, idx) + bonusCounts[0][1] + text.substring(idx + "%nn%".length());
                    }
                    GameResources.wrapText(textLines, text, 4, 0);
                    int lines = textLines.size();
                    if (lines > 0) {
                        int botH = Menu.itemHeight;
                        int blockY = y;
                        for (Enumeration en = textLines.elements(); en.hasMoreElements();) {
                            String line = (String) en.nextElement();
                            if (line == null) continue;
                            int keyIndex = line.indexOf("%bb%");
                            if (keyIndex != -1) {
                                int slotW = GameResources.stringWidth(line, 8) - GameResources.stringWidth("%bb%", 8) + SpriteBank.frameWidth(0x28);
                                String prefix = line.substring(0, keyIndex);
                                int prefixX = (BaseCanvas.screenWidth - slotW) >> 1;
                                GameResources.drawString(g, prefix, prefixX, blockY, Graphics.LEFT | Graphics.TOP, 8);
                                int slotX = prefixX + GameResources.stringWidth(prefix, 8);
                                SpriteBank.drawFrame(g, slotX, blockY + colorIconDy, 0x28 + (bonusCounts[0][0] - 1) * 2, 0x14);
                                String suffix = line.substring(keyIndex + "%bb%".length());
                                if (suffix.length() > 0) {
                                    GameResources.drawString(g, suffix, slotX + SpriteBank.frameWidth(0x28), blockY, Graphics.LEFT | Graphics.TOP, 8);
                                }
                            } else {
                                GameResources.drawString(g, line, BaseCanvas.screenWidth >> 1, blockY, Graphics.HCENTER | Graphics.TOP, 8);
                            }
                            blockY += botH;
                        }
                    }
                    break;
                }
                case 8: {
                    String text = GameResources.getString("TASK2");
                    int idx = text.indexOf("%nn%");
                    if (idx != -1) {
                        text = text.substring(0, idx) + targetScore + text.substring(idx + "%nn%".length());
                    }
                    // The timed score layout joins the score task and the time task; the first
                    // %nn% takes targetScore, and after the time text is appended the next %nn%
                    // takes timeLimitSecs.
                    text = text + " " + GameResources.getString("TASK7");
                    idx = text.indexOf("%nn%");
                    if (idx != -1) {
                        text = text.substring(0, idx) + timeLimitSecs + text.substring(idx + "%nn%".length());
                    }
                    GameResources.wrapText(textLines, text, 4, 0);
                    drawLines(g, textLines, 8, y, Menu.itemHeight);
                    break;
                }
                case 9: {
                    String text = GameResources.getString("TASK2");
                    int idx = text.indexOf("%nn%");
                    if (idx != -1) {
                        text = text.substring(0, idx) + targetScore + text.substring(idx + "%nn%".length());
                    }
                    GameResources.wrapText(textLines, text, 4, 0);
                    drawLines(g, textLines, 8, y, Menu.itemHeight);
                    break;
                }
                case 10: {
                    String message = GameResources.getString("TASK6");
                    int idx = message.indexOf("%nn%");
                    if (idx != -1) {
                        message = message.substring(0, idx) + timeLimitSecs + message.substring(idx + "%nn%".length());
                    }
                    GameResources.wrapText(textLines, message, 4, 0);
                    drawLines(g, textLines, 8, y, Menu.itemHeight);
                    break;
                }
            }

            // row of the colors used on this level
            int count = colorsInPlay;
            // The row is centered on count icons with 4-pixel gaps, the shift covering the whole
            // difference: 5 icons of 16 pixels on a 240 screen start at (240 - 80 - 16) / 2 = 72,
            // with their bottom half an icon above the bar.
            int startY = progBarY - colorIconSize - (colorIconSize >> 1);
            int startX = BaseCanvas.screenWidth - colorIconSize * count - 4 * (count - 1) >> 1;

            for (int i = 0; i < count; ++i) {
                SpriteBank.drawFrame(g, startX, startY, 0x28 + i * 2, 0x14);
                startX += colorIconSize + 4;
            }
        } else {
            String message;
            if (hudMode == 2) {
                message = GameResources.getString("TASK8");

                int keyIndex = message.indexOf("%nn%");
                if (keyIndex != -1) {
                    message = message.substring(0, keyIndex) + movesLeft + message
                            .substring(keyIndex + "%nn%".length());
                }
            } else {
                message = GameResources.getString("TASK9");
            }
            GameResources.wrapText(textLines, message, 4, 0);
            drawLines(g, textLines, 8, y, Menu.itemHeight);
        }

        dirty = true;
        return true;
    }

    /**
     * Draws each non-null line centered, lineStep pixels apart starting at y; an empty list draws
     * nothing.
     */
    private static void drawLines(Graphics g, Vector lines, int font, int y, int lineStep) {
        int count = lines.size();
        if (count <= 0) return;

        int stepY = y;

        for (Enumeration en = lines.elements(); en.hasMoreElements(); ) {
            String text = (String) en.nextElement();
            if (text == null) continue;

            GameResources.drawString(
                    g, text,
                    BaseCanvas.screenWidth >> 1,
                    stepY,
                    Graphics.HCENTER | Graphics.TOP,
                    font
            );

            stepY += lineStep;
        }
    }

    // -----------------------------
    //  Board render prep (cache)
    // -----------------------------
    public static void renderBoard() {
        // Builds boardImage from everything that stays fixed during play: background and gallery
        // picture, HUD overlay, danger line, empty-slot frames, scenery, borders, stage label and
        // goal icons. It also sets originX, originY and the label positions drawHud reads, so it
        // must run after grid, overlay, cellW and hudMode are set.
        int frameH = SpriteBank.frameHeight(34);
        int frameW = SpriteBank.frameWidth(34);
        int sideW = SpriteBank.frameWidth(10);
        int sideH = SpriteBank.frameHeight(10);

        int gridW = grid.length * cellW;
        int gridH = grid[0].length * cellH;

        int cx = screenWidth >> 1;
        int baseX;
        int baseY;

        Graphics g = boardImage.getGraphics();

        g.setColor(0x1E2C32);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // background picture index for the current stage
        int pictureNo;
        // Mode 3 picks at random among the unlocked pictures (totalPoints); mode 0 uses 1 to 4 for
        // stages 1 to 16 in blocks of 4, then 5 upward in blocks of 3; other modes one per 5
        // stages. Mode 0 stage 20 gives (20 - 17) / 3 + 5 = 6.
        if (SmsPurchaseCanvas.currentMode == 3) {
            if (SmsPurchaseCanvas.totalPoints <= 1) {
                pictureNo = 1;
            } else {
                pictureNo = SmsPurchaseCanvas.randomInRange(1, SmsPurchaseCanvas.totalPoints);
            }
        } else if (SmsPurchaseCanvas.currentMode == 0) {
            if (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] < 17) {
                pictureNo = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 1) / 4 + 1;
            } else {
                pictureNo = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 17) / 3 + 5;
            }
        } else {
            pictureNo = (SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] - 1) / 5 + 1;
        }

        // The picture is reloaded only when its number changes, and the old image is dropped
        // before the new one loads.
        if (SmsPurchaseCanvas.galleryEnabled && cachedPicture != pictureNo) {
            pictureImage = null;
            Main.gcPause();
            pictureImage = GameResources.getBackImage(pictureNo);
            cachedPicture = pictureNo;
        }

        baseX = cx - (gridW >> 1);
        // The board is centered horizontally and sits directly on the HUD.
        baseY = screenHeight - hudHeight - gridH;

        if (pictureImage != null)
            g.drawImage(pictureImage, cx, baseY - frameH, Graphics.HCENTER | Graphics.TOP);

        overlay.drawCurrent(g, hudMargin, screenHeight - hudHeight);

        // Danger line at row grid height - dangerRows - 1, tiled with frame 99. Under
        // Main.enabledI dangerRows is lowered until the line is at or below every mover's bottom
        // (pixelY plus frame 36's height); otherwise a line touching a mover turns the check off
        // by setting dangerRows to 0.
        if (dangerRows > 0) {
            if (Main.enabledI) {
                int j = baseY + (grid[0].length - dangerRows - 1) * cellH;
                boolean flag = true;
                while (flag) {
                    j = baseY + (grid[0].length - dangerRows - 1) * cellH;
                    boolean clear = true;
                    for (int k = 0; k < pieceCount; k++) {
                        if (j < baseY + pieces[k].pixelY + SpriteBank.frameHeight(36)) {
                            dangerRows--;
                            clear = false;
                            break;
                        }
                    }
                    if (clear) {
                        flag = false;
                    }
                }
                int cellSize = SpriteBank.frameWidth(99);
                for (int i = baseX; i < screenWidth - baseX - cellSize; i += cellSize)
                    SpriteBank.drawFrame(g, i, j, 99, 6);
            } else {
                int k = baseY + (grid[0].length - dangerRows - 1) * cellH;
                boolean flag1 = true;
                for (int j = 0; j < pieceCount; j++) {
                    if (k <= baseY + pieces[j].pixelY + SpriteBank.frameHeight(36)) {
                        flag1 = false;
                        break;
                    }
                }
                if (flag1) {
                    int dx = SpriteBank.frameWidth(99);
                    for (int i = baseX; i < screenWidth - baseX - dx; i += dx)
                        SpriteBank.drawFrame(g, i, k, 99, 6);
                } else {
                    dangerRows = 0;
                }
            }
        }

        originX = baseX;
        originY = baseY;
        int px = baseX;
        int py = baseY;
        // Empty-slot frame 0x27 goes on even slots only, in rows from topRow down; py advances on
        // skipped rows too so rows keep their place.
        for (int x = 0; x < grid.length; ++x, px += cellW) {
            for (int y = 0; y < grid[0].length; ++py, ++y) {
                if (y < topRow) continue;
                if ((x & 1) != 0) continue;
                SpriteBank.drawFrame(g, px, py, 0x27, 0x14);
            }
            py = baseY;
        }

        px = baseX;
        py = baseY;
        // Non-negative grid values are scenery frame ids drawn as they are; -1, -2 and -3 are
        // skipped.
        for (int x = 0; x < grid.length; ++x, px += cellW) {
            for (int y = 0; y < grid[0].length; ++py, ++y) {
                int t = grid[x][y];
                if (t < 0) continue;
                SpriteBank.drawFrame(g, px, py, t, 0x14);
            }
            py = baseY;
        }

        if (frameW != 0) {
            // The top border spans the grid plus both side frames: a 160-pixel grid, 8-pixel sides
            // and 16-pixel tiles give 176 / 16 = 11 tiles; under Main.enabledH one extra tile is
            // clipped to that width.
            int tileCount = (gridW + sideW + sideW) / frameW;
            if (Main.enabledH) {
                g.setClip(baseX - sideW, 0, gridW + sideW + sideW, screenHeight);
                tileCount++;
            }
            int topY = baseY - frameH;
            int tx = baseX - sideW;
            for (int i = 0; i < tileCount; ++i) {
                SpriteBank.drawFrame(g, tx, topY, 0x22, 0x14);
                tx += frameW;
            }
            if (Main.enabledH) g.setClip(0, 0, screenWidth, screenHeight);
        }

        if (sideH != 0) {
            // Side frames repeat gridH / sideH whole times down both edges.
            int sideTiles = gridH / sideH;
            int leftX = baseX - sideW;
            int rightX = baseX + gridW;
            int ty = baseY;
            for (int i = 0; i < sideTiles; ++i) {
                SpriteBank.drawFrame(g, leftX, ty, 0x0A, 0x14);
                SpriteBank.drawFrame(g, rightX, ty, 0x0A, 0x14);
                ty += sideH;
            }
        }

        if (Main.enabledG && screenWidth > 132) {
            String stageText = GameResources.getStringById(33) + " " + SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode];
            int textW = GameResources.stringWidth(stageText, 4);

            int segW = SpriteBank.frameWidth(136);
            // Enough middle segments to cover the text: 50 pixels over 16-pixel segments gives 3,
            // and 48 < 50 adds a fourth.
            int segments = (textW < segW) ? 1 : (textW / segW);
            if (segments * segW < textW) segments++;

            int boxX = cx - ((segments * segW) >> 1);
            int boxY = screenHeight - hudHeight - SpriteBank.frameHeight(136) + 2;

            SpriteBank.drawFrame(g, boxX, boxY, 0x87, 0x18);
            for (int i = 0; i < segments; ++i) {
                SpriteBank.drawFrame(g, boxX, boxY, 0x88, 0x14);
                boxX += segW;
            }
            SpriteBank.drawFrame(g, boxX, boxY, 0x89, 0x14);

            if (Main.enabledH) {
                boxY -= 2;
            } else if (GameResources.scoreFlip > 0) {
                boxY -= 1;
            }

            GameResources.drawString(
                    g, stageText,
                    cx, boxY,
                    Graphics.HCENTER | Graphics.TOP,
                    8
            );
        }

        // Goal icons go into the cache while positions for the changing numbers are stored for
        // drawHud, taken from overlay offsets or, for timers and score bars, from the clock and
        // target icons' offsets. Icon frame 0x28 + (color - 1) * 2 + 1 is the plain block frame of
        // that color.
        switch (hudMode) {
            case 2: {
                labelX = overlay.getOffsetX(1) + hudMargin;
                labelY = screenHeight - hudHeight + overlay.getOffsetY(1);
                break;
            }
            case 3: {
                SpriteBank.drawFrame(g,
                        overlay.getOffsetX(1) + hudMargin,
                        screenHeight - hudHeight + overlay.getOffsetY(1),
                        0x28 + (goalColor - 1) * 2 + 1,
                        0x14);
                break;
            }
            case 4: {
                SpriteBank.drawFrame(g,
                        overlay.getOffsetX(1) + hudMargin,
                        screenHeight - hudHeight + overlay.getOffsetY(1),
                        0x28 + (bonusCounts[0][0] - 1) * 2 + 1,
                        0x14);

                SpriteBank.drawFrame(g,
                        overlay.getOffsetX(2) + hudMargin,
                        screenHeight - hudHeight + overlay.getOffsetY(2),
                        0x28 + (bonusCounts[1][0] - 1) * 2 + 1,
                        0x14);

                labelX = overlay.getOffsetX(3) + hudMargin;
                labelY = screenHeight - hudHeight + overlay.getOffsetY(3);
                labelX2 = overlay.getOffsetX(4) + hudMargin;
                labelY2 = screenHeight - hudHeight + overlay.getOffsetY(4);
                break;
            }

            case 5: {
                labelX = overlay.getOffsetX(1) + hudMargin;
                labelY = screenHeight - hudHeight + overlay.getOffsetY(1);
                break;
            }

            case 7: {
                SpriteBank.drawFrame(g,
                        overlay.getOffsetX(1) + hudMargin,
                        screenHeight - hudHeight + overlay.getOffsetY(1),
                        0x28 + (bonusCounts[0][0] - 1) * 2 + 1,
                        0x14);

                labelX = overlay.getOffsetX(2) + hudMargin;
                labelY = screenHeight - hudHeight + overlay.getOffsetY(2);
                break;
            }

            case 8: {
                int tx = overlay.getOffsetX(1) + hudMargin;
                int ty = screenHeight - hudHeight + overlay.getOffsetY(1);

                clockIcon.drawCurrent(g, tx, ty);
                labelX = tx + clockIcon.getOffsetX(1);
                labelY = ty + clockIcon.getOffsetY(1);

                tx = overlay.getOffsetX(2) + hudMargin;
                ty = screenHeight - hudHeight + overlay.getOffsetY(2);

                targetIcon.drawCurrent(g, tx, ty);
                labelX2 = tx + targetIcon.getOffsetX(1);
                labelY2 = ty + targetIcon.getOffsetY(1);
                break;
            }

            case 9: {
                int tx = overlay.getOffsetX(4) + hudMargin;
                int ty = screenHeight - hudHeight + overlay.getOffsetY(4);

                targetIcon.drawCurrent(g, tx, ty);
                labelX = tx + targetIcon.getOffsetX(1);
                labelY = ty + targetIcon.getOffsetY(1);
                break;
            }

            case 10: {
                int tx = overlay.getOffsetX(3) + hudMargin;
                int ty = screenHeight - hudHeight + overlay.getOffsetY(3);

                clockIcon.drawCurrent(g, tx, ty);
                labelX = tx + clockIcon.getOffsetX(1);
                labelY = ty + clockIcon.getOffsetY(1);

                break;
            }
        }
    }

    // -----------------------------
    //  Level start / load grid
    // -----------------------------
    public static void applyLevel(int level) {
        // 99 wins the current level at once through beginRemoval; any other value becomes the
        // current stage, raises bestStage to at least level - 1 and sets state 12, where any key
        // makes handleInput return -5.
        if (level == 99) {
            beginRemoval();
            return;
        }

        SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode] = level;
        if (SmsPurchaseCanvas.bestStage[SmsPurchaseCanvas.currentMode] < level - 1) {
            SmsPurchaseCanvas.bestStage[SmsPurchaseCanvas.currentMode] = level - 1;
        }
        gameState = 12;
    }

    /**
     * Loads level id in mode and returns false on any failure. It picks the HUD layout, sizes
     * cells from sprite 7, reads the puzzle record (mode 0) and three layout layers, stacks them
     * into grid with as many middle bands as fit, turns puzzle tiles into blocks or fills the
     * board with random blocks, places the cursor, draws boardImage and sets moveDelay. resetBoard
     * must come first, since pieceCount, maxRow and blockCounts only grow here; success leaves
     * state 2.
     */
    public static boolean startLevel(int id, int mode) {
        gameState = 1;
        dirty = true;
        switch (mode) {
            case 0: {
                hudMode = 2;

                overlay = new Animation(23);
                int stageNo;
                if ((stageNo = SmsPurchaseCanvas.currentStage[SmsPurchaseCanvas.currentMode]) <= 4) {
                    // Tutorial pages exist for mode 0 stages 1 to 4 (page = stage) and stage 15
                    // (page 5), the same stages handleInput sends to state 3.
                    tutorialScreen.loadTutorial(stageNo);
                } else if (stageNo == 15) {
                    tutorialScreen.loadTutorial(5);
                }
                break;
            }
            case 1: {
                // The mode 1 layout follows the first goal present: score, single color, two bonus
                // colors, one bonus color, else the fill bar.
                if (targetScore > 0) {
                    overlay = new Animation(22);
                    hudMode = 9;
                    barParts = Animation.getPartCount(0x1C, 0);
                } else if (goalColor > 0) {
                    overlay = new Animation(24);
                    hudMode = 3;
                } else if (bonusCount == 2) {
                    overlay = new Animation(25);
                    hudMode = 4;
                } else if (bonusCount == 1) {
                    overlay = new Animation(32);
                    hudMode = 7;
                } else {
                    overlay = new Animation(26);
                    hudMode = 5;
                    barParts = Animation.getPartCount(0x1D, 0);
                }
                break;
            }
            case 2: {
                overlay = new Animation(22);
                if (timeLimitSecs > 0) {
                    if (targetScore > 0) {
                        hudMode = 8;
                        barParts = Animation.getPartCount(0x1C, 0);
                    } else {
                        hudMode = 10;
                    }
                } else {
                    hudMode = 9;
                    barParts = Animation.getPartCount(0x1C, 0);
                }
                break;
            }
            case 3: {
                hudMode = 6;
                overlay = new Animation(27);
                break;
            }
        }
        // cellH is a whole block width and cellW half of it, because a cell spans two slots; a
        // 16-pixel block puts slots 8 pixels apart.
        blockWidth = SpriteBank.frameWidth(7);
        cellH = blockWidth;
        cellW = blockWidth >> 1;
        // Room for four movers; readGrid ignores any beyond that.
        pieces = new Mover[4];
        try {
            int[][] puzzleCells = null;
            byte b = 0;
            byte b2 = 0;
            int layout;
            if (mode == 0) {
                final DataInputStream dis = new DataInputStream(ResourceUtil.openResource("/res/p.rbl"));
                // p.rbl has one byte and then 4-byte values; entry id - 1 is read, which leaves
                // the stream at indexSkip + 4, so the next skip lands at 115 plus that value,
                // where the record holds layout number, move count, width, height and width *
                // height cell bytes.
                final int indexSkip = (id - 1 << 2) + 1;
                dis.skipBytes(indexSkip);
                dis.skipBytes(111 - indexSkip + dis.readInt());
                layout = dis.readByte();
                movesAllowed = (movesLeft = dis.readByte());
                b = dis.readByte();
                b2 = dis.readByte();
                puzzleCells = new int[b][b2];
                for (int j = 0; j < b; ++j) {
                    for (int k = 0; k < b2; ++k) {
                        puzzleCells[j][k] = dis.readUnsignedByte();
                    }
                }
                dis.close();
            } else {
                layout = id - 1;
            }
            DataInputStream dis = new DataInputStream(ResourceUtil.openResource("/res/l.rbl"));
            // Same lookup in l.rbl by layout number, landing at 33 plus the stored value: rows
            // (the first, x dimension of grid), hidden row count, one skipped byte, then three
            // grids.
            final int indexSkip = (layout << 2) + 1;
            dis.skipBytes(indexSkip);
            dis.skipBytes(29 - indexSkip + dis.readInt());
            final byte rows = dis.readByte();
            final byte hiddenRows = dis.readByte();
            dis.skipBytes(1);
            loadPercent = 10;
            // present after each step lets the loading bar redraw during the load.
            BaseCanvas.present();
            final int[][] layerA = readGrid(dis);
            loadPercent = 25;
            BaseCanvas.present();
            final int[][] layerB = readGrid(dis);
            loadPercent = 40;
            BaseCanvas.present();
            final int[][] layerC = readGrid(dis);
            if (mode == 0) {
                for (int k = 0; k < b; ++k) {
                    for (int j = 0; j < b2; ++j) {
                        // Puzzle bytes 254 and 255 keep the layout's cell; anything lower replaces
                        // it.
                        if (puzzleCells[k][j] < 254) {
                            layerC[k][j] = puzzleCells[k][j];
                        }
                    }
                }
            }
            loadPercent = 70;
            BaseCanvas.present();
            dis.close();
            System.gc();
            if (layerA == null || layerB == null || layerC == null) {
                return false;
            }
            hudHeight = SpriteBank.frameHeight(152);
            hudMargin = BaseCanvas.screenWidth - SpriteBank.frameWidth(152) >> 1;

            int j = SpriteBank.frameHeight(34);

            final int topH = layerA[0].length * cellH;
            final int midH = layerB[0].length * cellH;
            final int botH = layerC[0].length * cellH;

            // Middle bands fill the height left by HUD, top and bottom layers, minus one more if
            // the leftover is under half the top border's height: screen 320, HUD 40, top 40,
            // bottom 60 and 30-pixel bands give 6 bands with 0 left over, so 5 are used; never
            // below 0.
            int midCount = (BaseCanvas.screenHeight - hudHeight - botH - topH) / midH;
            if (BaseCanvas.screenHeight - hudHeight - botH - topH - midCount * midH < j >> 1) {
                --midCount;
            }
            if (midCount < 0) {
                midCount = 0;
            }

            int boardHeight = layerA[0].length + layerC[0].length + midCount * layerB[0].length;
            // topRow is boardHeight - hiddenRows, one row higher in mode 0, where the undo store
            // is also allocated.
            topRow = boardHeight - hiddenRows;
            topLayerRows = layerA[0].length;
            grid = new int[rows][boardHeight];
            if (SmsPurchaseCanvas.currentMode == 0) {
                --topRow;
                Undo.allocate();
            }

            for (int a = 0; a < rows; ++a) {
                for (int gy = 0; gy < layerA[0].length; ++gy) {
                    grid[a][gy] = layerA[a][gy];
                }
            }

            // scanning is the next free row; after the bands it is the first row of the bottom
            // layer.
            int scanning = layerA[0].length;
            for (int bandNo = 0; bandNo < midCount; ++bandNo) {
                for (int gx = 0; gx < rows; ++gx) {
                    for (int gy = 0; gy < layerB[0].length; ++gy) {
                        grid[gx][scanning + gy] = layerB[gx][gy];
                    }
                }
                scanning += layerB[0].length;
            }

            loadPercent = 80;
            BaseCanvas.present();

            if (mode == 0) {
                // colored tiles 41..51 in the layout become blocks
                for (int gy = 0; gy < layerC[0].length; ++gy) {
                    for (int gx = 0; gx < rows; ++gx) {
                        grid[gx][scanning + gy] = layerC[gx][gy];
                        // Odd tiles 41 to 51 become blocks of color (tile - 41) >> 1, so 41 is
                        // color 0 and 51 color 5; the marker goes in this slot, the data in the
                        // next, and gx skips that slot. bottomRow ends on the last row holding
                        // such a tile.
                        if (layerC[gx][gy] == 41 || layerC[gx][gy] == 43 || layerC[gx][gy] == 45 || layerC[gx][gy] == 47 || layerC[gx][gy] == 49 || layerC[gx][gy] == 51) {
                            final int cellType = layerC[gx][gy] - 41 >> 1;
                            final int cellBits = 0x80000000 | (cellType & 0x7);
                            grid[gx][scanning + gy] = -3;
                            grid[gx + 1][scanning + gy] = cellBits;
                            ++gx;
                            ++blockCounts[cellType];
                            bottomRow = scanning + gy;
                        }
                    }
                }
            } else {
                for (int gy = 0; gy < layerC[0].length; ++gy) {
                    for (int gx = 0; gx < rows; ++gx) {
                        grid[gx][scanning + gy] = layerC[gx][gy];
                    }
                }
                // Outside mode 0, bottomRow is the lowest row that has any board cell.
                boolean rowEmpty = true;
                bottomRow = grid[0].length - 1;
                while (rowEmpty && bottomRow >= 0) {
                    if (rowEmpty = !rowHasCell(bottomRow)) {
                        --bottomRow;
                    }
                }
            }

            // parityFlip is true when the first board slot in bottomRow has the same parity as
            // bottomRow, so cellOffset makes same-parity slots the cell starts; it stays true if
            // the row has no board slot.
            parityFlip = true;
            boolean searching = true;
            for (int gx = 0; searching && gx < grid.length; ++gx) {
                if (grid[gx][bottomRow] < -1) {
                    searching = false;
                    parityFlip = ((gx & 0x1) == 0x0 && (bottomRow & 0x1) == 0x0) || ((gx & 0x1) != 0x0 && (bottomRow & 0x1) != 0x0);
                }
            }

            // initial cursor: first valid position below the hidden rows
            boolean placing = true;
            // The cursor goes to the first complete ring below topRow, scanning rows downward and
            // slots left to right, with cursorX corrected by the snap step.
            cursorY = topRow;
            while (placing && cursorY < bottomRow) {
                ++cursorY;
                cursorX = -1;
                while (placing && cursorX < grid.length) {
                    ++cursorX;
                    final int fit = ringFit(cursorX, cursorY);
                    if (fit >= 0) {
                        cursorX += (byte) (fit & 0x7FFFFFFF);
                        placing = false;
                    }
                }
            }

            if (mode != 0) {
                // Board slots below -1 are counted from maxRow to bottomRow and halved, since each
                // cell has two such slots.
                wellCells = 0;
                for (int a = maxRow; a <= bottomRow; ++a) {
                    for (int k = 0; k < grid.length; ++k) {
                        if (grid[k][a] < -1) {
                            ++wellCells;
                        }
                    }
                }
                wellCells >>= 1;
                // The start fill is capped at 70% of the cells, so 40 cells allow 28 blocks;
                // blocks go bottom-up and left to right into board cells in rows below maxRow,
                // with pickColor(true) choosing any color in play.
                int i = (mode == 3) ? levelBlockCounts[id - 1] : startBlocks;
                if (i >= wellCells * 70 / 100) {
                    i = wellCells * 70 / 100;
                }
                for (int fillRow = bottomRow; fillRow > maxRow && i > 0; --fillRow) {
                    int gx = cellOffset(0, fillRow);
                    if (gx < 0) {
                        gx += 2;
                    }
                    for (; gx < grid.length && i > 0; gx += 2) {
                        if (isBoardCell(gx, fillRow)) {
                            final int fillColor = pickColor(true);
                            final int cellBits = 0x80000000 | (fillColor & 0x7);
                            grid[gx][fillRow] = -3;
                            grid[gx + 1][fillRow] = cellBits;
                            --i;
                            ++blockCounts[fillColor];
                        }
                    }
                }
            }
            loadPercent = 90;
            BaseCanvas.present();
            renderBoard();
            loadPercent = 100;
            BaseCanvas.present();
            // baseSpeed 20 with speedLevel 0 gives 75 ticks, 112 under Main.enabledH.
            moveDelay = 1500 / (baseSpeed * (100 + speedLevel) / 100);
            if (Main.enabledH) {
                moveDelay += (moveDelay >> 1);
            }
            // Mode 0 has no movers, so any that readGrid created are dropped.
            if (SmsPurchaseCanvas.currentMode == 0) {
                pieceCount = 0;
                pieces = null;
            }
            gameState = 2;
            blinkTimer = 20;
            KeyState.resetKeys();
            dirty = true;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads one layer: a first-dimension byte, a second-dimension byte, then the cell bytes with
     * the first index in the outer loop; 255 becomes -1 and 254 becomes -2. Tiles 4 and 5 also
     * create a Mover while pieces has room, and maxRow keeps the largest j seen for one. pieces
     * must already be allocated, and pieceCount and maxRow are not reset here.
     */
    private static int[][] readGrid(DataInputStream dis) throws IOException {
        final byte rows = dis.readByte();
        final byte cols = dis.readByte();
        final int[][] array = new int[rows][cols];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                int k;
                if ((k = dis.readUnsignedByte()) == 255) {
                    k = -1;
                } else if (k == 254) {
                    k = -2;
                }
                array[i][j] = k;
                if (k != 4 && k != 5) continue;
                if (pieceCount >= pieces.length) continue;
                pieces[pieceCount++] = new Mover(i, j, k);
                if (maxRow >= j) continue;
                maxRow = j;
            }
        }
        return array;
    }

    /** True when the two grid cells x, x + 1 of row y lie on the board. */
    public static boolean inBounds(int x, int y) {
        return x >= 0 && x + 1 < grid.length && y >= 0 && y < grid[0].length;
    }

    /**
     * nextInt() % 473 lies between -472 and 472, so the sum lies between 3737 and 4681, always
     * positive, and Math.abs leaves it unchanged.
     */
    public static int randomSeed() {
        return Math.abs(new Random().nextInt() % 473 + 4209);
    }
}
