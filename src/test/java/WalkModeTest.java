/*
 * Walk mode's first stage is played by simulated keys until it is won, after checking that the
 * board took its settings from row 1 of /res/walk.bin; then the win, the counted score and fire
 * leading to stage 2 with its goal color are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walk (mode 1): a stage runs from its row of /res/walk.bin to its end. */
public class WalkModeTest {

    @Test
    public void stageOnePlayedByKeysReachesItsScoreAndOpensStageTwo() throws Exception {
        Phone.toMainMenu();
        Phone.chooseMode(1);
        Phone.playStage();
        int[] row = Phone.levelRow("/res/walk.bin", 1);
        assertEquals(row[1], LevelBoard.colorsInPlay);
        assertEquals(row[2], LevelBoard.baseSpeed);
        assertEquals(row[5], LevelBoard.dangerRows);
        assertEquals(row[7], LevelBoard.targetScore);
        assertTrue("stage 1 asks for a score", LevelBoard.targetScore > 0);

        // Player.move is called until it returns false or two minutes pass; the loop has no body.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && Player.move(false)) {
        }
        Phone.waitForEnd();
        assertEquals("won", 37, LevelBoard.messageId);
        // The score is read only once pendingScore reaches zero, so every point is counted before
        // the comparisons.
        Phone.waitFor("the points counted", () -> LevelBoard.pendingScore == 0);
        int won = LevelBoard.score;
        assertTrue(won >= row[7]);

        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 2's loading page", () -> SmsPurchaseCanvas.currentStage[1] == 2 && LevelBoard.gameState == 2);
        assertEquals(2, SmsPurchaseCanvas.bestStage[1]);
        assertEquals(won, SmsPurchaseCanvas.scores[1]);
        assertEquals(Phone.levelRow("/res/walk.bin", 2)[6], LevelBoard.goalColor);
    }
}
