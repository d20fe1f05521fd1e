import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arkada (mode 2): stage 5 sets a score to reach in time; won, it unlocks a picture. */
public class ArkadaModeFifthStageTest {

    @Test
    public void runningOutOfTimeLosesAndTheReplayWonShowsThePicture() throws Exception {
        Phone.startListedStage(2, 5);
        assertTrue(LevelBoard.targetScore > 0 && LevelBoard.timeLimitSecs > 0);
        Phone.runOutOfTime();
        Phone.replayLostStage();
        // The replay keeps stage 5 rather than moving on.
        assertEquals(5, SmsPurchaseCanvas.currentStage[2]);

        // scoring the target takes minutes of play: the points are handed to the score counter
        Phone.waitFor("no points pending", () -> LevelBoard.pendingScore == 0);
        LevelBoard.pendingScore = LevelBoard.targetScore;
        int end = Phone.waitForEnd();
        // The win passes from 10 (the reveal) to 11 (the picture), and either may be seen first.
        assertTrue("won with the picture", end == 10 || end == 11);
        assertEquals("pictures unlocked", 1, SmsPurchaseCanvas.totalPoints);
        Phone.waitFor("the picture shown", () -> LevelBoard.gameState == 11);
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 6's loading page", () -> SmsPurchaseCanvas.currentStage[2] == 6 && LevelBoard.gameState == 2);
    }
}
