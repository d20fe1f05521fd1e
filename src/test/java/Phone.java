import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.io.DataInputStream;
import java.io.IOException;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet as the emulator does (MicroEmulator's Headless runner, the game's
 * classes in the caller's class loader) and works its keys as the phone's keypad does.
 */
final class Phone {
    /**
     * Key codes of the digits 2, 4, 5, 6 and 8 (for example '2' is 50). The game moves with the
     * digit keys, and in the name entry the same keys type letters.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** The addresses the game asked the phone to open (MIDlet.platformRequest), oldest first. */
    static final List<String> requestedUrls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The text that comes before the URL in the headless phone's message.
     */
    private static final String URL_REQUEST = "the following URL: ";

    private Phone() {
    }

    /** Starts the game and waits for its title screen. */
    static void start() throws InterruptedException {
        // the headless phone reports each platformRequest as a message and takes none
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // A message may have no text, and then it is skipped.
                int at = text == null ? -1 : text.indexOf(URL_REQUEST);
                if (at >= 0) requestedUrls.add(text.substring(at + URL_REQUEST.length()));
            }
        });
        // With the system class loader, the tests read the same static fields the game writes. The
        // record store is kept in memory only.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Main"});
        waitFor("the title screen", new Condition() {
            public boolean holds() {
                return BaseCanvas.state == 0 && Menu.phase == 0;
            }
        });
    }

    /** Presses one key, holds it until a whole frame has seen it, releases it and lets two frames run. */
    static void press(int key) throws InterruptedException {
        BaseCanvas.instance.keyPressed(key);
        // Two frames, so at least one whole frame begins and ends with the key held.
        frames(2);
        BaseCanvas.instance.keyReleased(key);
        frames(2);
    }

    /** Waits until the game loop has started count more frames, or has ended. */
    static void frames(int count) throws InterruptedException {
        // frameCount is a byte and wraps, but the difference cast to byte still counts right. For
        // example, from 126 to -128 gives (byte) -254 = 2. This holds for counts up to 127.
        final byte first = BaseCanvas.frameCount;
        final int n = count;
        waitFor(count + " frames", new Condition() {
            public boolean holds() {
                // An ended MIDlet draws no more frames, so the wait stops there instead of timing
                // out.
                return (byte) (BaseCanvas.frameCount - first) >= n || Main.instance.gameThread == null;
            }
        });
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(key);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // A condition gets 30 seconds, polled every 40 ms, before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(40);
        }
    }

    static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return BaseCanvas.state == state;
            }
        });
    }

    /** Leaves the title screen for the main menu. */
    static void toMainMenu() throws InterruptedException {
        start();
        press(FIRE);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return BaseCanvas.state == 1 && Menu.phase == 1;
            }
        });
    }

    /** Waits for a stage's intro and presses FIRE through it (and its tutorial page) until the stage runs. */
    static void playStage() throws InterruptedException {
        waitFor("a stage's intro", new Condition() {
            public boolean holds() {
                return BaseCanvas.state == 2 && LevelBoard.gameState == 2;
            }
        });
        // Up to five presses, enough for the intro and a tutorial page. State 4 and above means
        // the stage runs.
        for (int i = 0; i < 5 && LevelBoard.gameState < 4; i++) press(FIRE);
        if (LevelBoard.gameState < 4) throw new AssertionError("the stage did not start: " + LevelBoard.gameState);
    }

    /**
     * Moves the cursor to the hexagon that tools/puzzles.txt writes as "x,up": x its half-cell
     * column, up its row above the floor (1 the bottom row).
     */
    static void moveCursor(int x, int up) throws InterruptedException {
        // Rows are numbered from the top. For example, with 10 rows up 2 gives y 7, and up 1 the
        // row above the last.
        int y = LevelBoard.grid[0].length - 1 - up;
        // The row is matched first, then the column. Forty presses bound the walk.
        for (int i = 0; i < 40 && (LevelBoard.cursorX != x || LevelBoard.cursorY != y); i++) {
            if (LevelBoard.cursorY != y) press(LevelBoard.cursorY < y ? DOWN : UP);
            else press(LevelBoard.cursorX < x ? RIGHT : LEFT);
        }
        if (LevelBoard.cursorX != x || LevelBoard.cursorY != y) throw new AssertionError("the cursor did not reach " + x + "," + up);
    }

    /** One move of tools/puzzles.txt: the cursor to x,up, then turns presses of LEFT (of RIGHT when negative). */
    static void move(int x, int up, int turns) throws InterruptedException {
        moveCursor(x, up);
        turn(turns > 0 ? LEFT : RIGHT, Math.abs(turns));
    }

    /** Grabs the ring at the cursor, turns it with LEFT or RIGHT, and lets it go. */
    static void turn(int key, int times) throws InterruptedException {
        press(FIRE);
        press(key, times);
        press(FIRE);
    }

    /** From the main menu: Play, then the mode's row of the mode menu (0 puzzle .. 3 endless). */
    static void chooseMode(int mode) throws InterruptedException {
        press(FIRE);
        press(DOWN, mode);
        press(FIRE);
    }

    /**
     * Waits for the end of a stage (8 won, 9 lost, 10 and 11 won with a picture) and lets
     * the game settle on it, as a player reads the message before pressing a key.
     */
    static int waitForEnd() throws InterruptedException {
        waitFor("the end of the stage", new Condition() {
            public boolean holds() {
                return LevelBoard.gameState >= 8 && LevelBoard.gameState <= 11;
            }
        });
        Thread.sleep(300);
        return LevelBoard.gameState;
    }

    /** A stage's row of /res/walk.bin or /res/arkada.bin: big-endian shorts, each row ended by -1. */
    static int[] levelRow(String path, int stage) throws IOException {
        DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream(path));
        int[] row = new int[12];
        for (int s = 1, i = 0; s <= stage;) {
            // The loop ends on the -1 that closes the asked stage. A row of more than 12 values
            // overflows the array, and unused slots stay 0.
            short value = in.readShort();
            if (value == -1) {
                s++;
                i = 0;
            } else if (s == stage) {
                row[i++] = value;
            }
        }
        in.close();
        return row;
    }

    /**
     * Waits until no new block is about to land (a landing lets blocks fall): the falling
     * ones are still high up, so a block the test sets stays where it is set.
     */
    static void waitForNoLanding() throws InterruptedException {
        waitFor("no block about to land", new Condition() {
            public boolean holds() {
                for (int i = 0; i < LevelBoard.pieceCount; i++) {
                    Object[] falling;
                    // Copied under the Vector's lock, as the game thread changes it.
                    synchronized (LevelBoard.pieces[i].fallingBlocks) {
                        falling = new Object[LevelBoard.pieces[i].fallingBlocks.size()];
                        LevelBoard.pieces[i].fallingBlocks.copyInto(falling);
                    }
                    for (int j = 0; j < falling.length; j++) {
                        // A block below the top two cells is close to landing.
                        if (((Bubble) falling[j]).y > 2 * LevelBoard.cellH) {
                            return false;
                        }
                    }
                }
                // Only while the stage runs (state 4).
                return LevelBoard.gameState == 4;
            }
        });
    }

    /**
     * Sets a block of colour 0 into the row above the stage's danger line, where the movers
     * would pile blocks only after minutes, until the stage ends: a landing in the same tick
     * may let the block fall first.
     */
    static void setBlockAboveTheLine() throws InterruptedException {
        // Up to five tries, stopping once the stage reaches state 7 or more.
        for (int tries = 0; tries < 5 && LevelBoard.gameState < 7; tries++) {
            waitForNoLanding();
            int y = LevelBoard.bottomRow - LevelBoard.dangerRows;
            int x = 0;
            // The first x where cellOffset is 0 and both x and x+1 hold -2.
            while (LevelBoard.cellOffset(x, y) != 0 || LevelBoard.grid[x][y] != -2 || LevelBoard.grid[x + 1][y] != -2) {
                x++;
            }
            setBlock(x, y);
            // Half a second for the game to see the block before another try.
            Thread.sleep(500);
        }
    }

    /** A block of colour 0: its colour half first, so the game never sees half a block. */
    static void setBlock(int x, int y) {
        LevelBoard.grid[x + 1][y] = 0x80000000;
        LevelBoard.grid[x][y] = -3;
    }

    /**
     * From the title screen: the stage list of a mode with stages 1..5 open (set, as after four
     * stages won), the stage chosen with the keys and started; its row's time and score checked.
     */
    static void startListedStage(int mode, int stage) throws Exception {
        toMainMenu();
        // Opens stages 1..5 in the list, so DOWN can reach the asked one.
        SmsPurchaseCanvas.bestStage[mode] = 5;
        chooseMode(mode);
        press(DOWN, stage - 1);
        press(FIRE);
        playStage();
        assertEquals(stage, SmsPurchaseCanvas.currentStage[mode]);
        int[] row = levelRow(mode == 1 ? "/res/walk.bin" : "/res/arkada.bin", stage);
        if (mode == 2) {
            // Only Arkada rows are checked for a time limit.
            assertEquals(row[6], LevelBoard.timeLimitSecs);
        }
        assertEquals(row[7], LevelBoard.targetScore);
    }

    /** Sets a timed stage's clock to its last second: its minutes are slow to wait out. */
    static void runOutOfTime() throws InterruptedException {
        // Set again until it holds, because a tick of the game can overwrite the value just set.
        while (LevelBoard.timeLeft > 40) {
            LevelBoard.timeLeft = 40;
            Thread.sleep(50);
        }
    }

    /** A lost stage ends in "game over"; a key brings the REPLAY question, whose yes starts the stage again. */
    static void replayLostStage() throws InterruptedException {
        waitForEnd();
        assertEquals("game over", 38, LevelBoard.messageId);
        press(FIRE);
        waitFor("the replay question", new Condition() {
            public boolean holds() {
                return Menu.screenId == 10;
            }
        });
        assertEquals(47, Menu.pendingKey);
        press(FIRE);
        playStage();
    }
}
