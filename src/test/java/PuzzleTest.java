/*
 * Plays puzzle stage 1 through its tutorial and clears it with its one turn. It then checks that
 * stage 2 loads, is opened as the best stage and has the score recorded. startStageOne is shared
 * with the cheat and replay tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleTest {

    /** Play, Puzzle: stage 1 loads, shows its tutorial and waits in play. */
    static void startStageOne() throws Exception {
        Phone.toMainMenu();
        // Play, then the first row of the mode menu, puzzle.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loading page", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 2;
            }
        });
        // Stage 1 passes through a tutorial page (state 3) before play (state 4), taking one FIRE
        // for each.
        Phone.press(Phone.FIRE);
        assertEquals("stage 1 shows its tutorial", 3, LevelBoard.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(4, LevelBoard.gameState);
        assertEquals(1, LevelBoard.movesLeft);
    }

    @Test
    public void stageOneIsClearedByOneRotationAndTheNextStageStarts() throws Exception {
        startStageOne();
        // The solving turn: the ring at 9,2 is grabbed, turned right once and released, so that
        // the game can clear it.
        Phone.moveCursor(9, 2);
        Phone.press(Phone.FIRE);
        assertEquals("taking the ring spends the move", 0, LevelBoard.movesLeft);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the stage clear", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 8;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 2", new Phone.Condition() {
            public boolean holds() {
                return SmsPurchaseCanvas.currentStage[0] == 2 && LevelBoard.gameState == 2;
            }
        });
        assertEquals("the next stage is opened", 2, SmsPurchaseCanvas.bestStage[0]);
        assertEquals(10, SmsPurchaseCanvas.scores[0]);
    }
}
