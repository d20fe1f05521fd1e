/*
 * Plays Arkada stage 1 with Player.move until the stage ends. It checks that the stage took its
 * colours, time limit and target score from row 1 of /res/arkada.bin. While the main thread plays,
 * a watcher thread samples every score popup every 10 ms and keeps the smallest value. The test
 * then checks the win, that minimum, and the score saved for mode 2 once stage 2 loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arkada (mode 2): a stage runs from its row of /res/arkada.bin to its end. */
public class ArkadaModeTest {
    /**
     * The watcher thread writes this and the test thread reads it after interrupting the watcher,
     * so it is volatile; MAX_VALUE means no popup was seen.
     */
    private static volatile int smallestClear = Integer.MAX_VALUE;

    @Test
    public void stageOnePlayedByKeysClearsGroupsOfFiveUpToItsScore() throws Exception {
        Phone.toMainMenu();
        Phone.chooseMode(2);
        Phone.playStage();
        int[] row = Phone.levelRow("/res/arkada.bin", 1);
        assertEquals(row[1], LevelBoard.colorsInPlay);
        assertEquals(row[6], LevelBoard.timeLimitSecs);
        assertEquals(row[7], LevelBoard.targetScore);
        assertTrue("stage 1 asks for a score", LevelBoard.targetScore > 0);

        Thread watch = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Object[] popups;
                    // The size and the copy are taken under the vector's lock, so they agree even
                    // while the game adds or removes popups.
                    synchronized (LevelBoard.scorePopups) {
                        popups = new Object[LevelBoard.scorePopups.size()];
                        LevelBoard.scorePopups.copyInto(popups);
                    }
                    for (int i = 0; i < popups.length; i++) {
                        smallestClear = Math.min(smallestClear, Integer.parseInt(((ScorePopup) popups[i]).text));
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watch.start();
        long end = System.currentTimeMillis() + 120000;
        // The loop stops when Player.move returns false, or after two minutes at most.
        while (System.currentTimeMillis() < end && Player.move(true)) {
        }
        Phone.waitForEnd();
        watch.interrupt();
        assertEquals("won", 37, LevelBoard.messageId);
        // a group of five scores 10 + 5 for each block over three; a line of three would score 10
        assertTrue("smallest clear " + smallestClear, smallestClear >= 20 && smallestClear < Integer.MAX_VALUE);
        Phone.waitFor("the points counted", () -> LevelBoard.pendingScore == 0);
        int won = LevelBoard.score;

        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 2's loading page", () -> SmsPurchaseCanvas.currentStage[2] == 2 && LevelBoard.gameState == 2);
        assertEquals(won, SmsPurchaseCanvas.scores[2]);
    }
}
