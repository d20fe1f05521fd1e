/*
 * Loses puzzle stage 1 by spending its only move without turning, then answers the replay question
 * with yes and waits for stage 1 to load again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleReplayTest {

    @Test
    public void aStageLostOutOfMovesAsksToReplayAndReplays() throws Exception {
        PuzzleTest.startStageOne();
        // Grabbing the ring spends the single move, and letting it go unturned leaves the board
        // unsolved.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lost stage", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 9;
            }
        });
        Phone.press(Phone.FIRE);
        assertEquals("the REPLAY question", 10, Menu.screenId);
        assertEquals(47, Menu.pendingKey);
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 1 again", new Phone.Condition() {
            public boolean holds() {
                return BaseCanvas.state == 2 && LevelBoard.gameState == 2 && SmsPurchaseCanvas.currentStage[0] == 1;
            }
        });
    }
}
