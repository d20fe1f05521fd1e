import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleTest {

    /** Play, Puzzle: stage 1 loads, shows its tutorial and waits in play. */
    static void startStageOne() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loading page", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 2;
            }
        });
        Phone.press(Phone.FIRE);
        assertEquals("stage 1 shows its tutorial", 3, LevelBoard.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(4, LevelBoard.gameState);
        assertEquals(1, LevelBoard.fixedGoal);
    }

    /** Moves the cursor with the joystick to the hexagon x, up rows above the floor. */
    private static void moveCursor(int x, int up) throws Exception {
        int y = LevelBoard.grid[0].length - 1 - up;
        for (int i = 0; i < 30 && LevelBoard.cursorY != y; i++) {
            Phone.press(LevelBoard.cursorY < y ? Phone.DOWN : Phone.UP);
        }
        for (int i = 0; i < 30 && LevelBoard.cursorX != x; i++) {
            Phone.press(LevelBoard.cursorX < x ? Phone.RIGHT : Phone.LEFT);
        }
        assertEquals(x, LevelBoard.cursorX);
        assertEquals(y, LevelBoard.cursorY);
    }

    @Test
    public void stageOneIsClearedByOneRotationAndTheNextStageStarts() throws Exception {
        startStageOne();
        moveCursor(9, 2);
        Phone.press(Phone.FIRE);
        assertEquals("taking the ring spends the move", 0, LevelBoard.fixedGoal);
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
