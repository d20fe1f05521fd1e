import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Arkada (mode 2): a stage whose row sets a time and no score is held out until the time ends. */
public class ArkadaModeTimerTest {

    @Test
    public void aHoldOutStageIsWonWhenItsTimeRunsOut() throws Exception {
        Phone.startListedStage(2, 3);
        // A target of 0 marks a stage held out against the clock.
        assertEquals(0, LevelBoard.targetScore);
        int start = LevelBoard.timeLeft;
        // Half a second is long enough for the countdown to tick at least once.
        Thread.sleep(500);
        assertTrue("the timer counts down", LevelBoard.timeLeft < start);
        // With no target to miss, time running out wins the stage.
        Phone.runOutOfTime();

        Phone.waitForEnd();
        assertEquals("won", 37, LevelBoard.messageId);
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 4's loading page", () -> SmsPurchaseCanvas.currentStage[2] == 4 && LevelBoard.gameState == 2);
    }
}
