/*
 * Starts Endless mode, wraps left in the board picker to the last board and checks its start:
 * block counts summing to levelBlockCounts[7], all in the first four colours, at speed level 10.
 * Setting the score to 100, 300 and 5000 must bring speed levels 20, 40 and 240, a fifth and sixth
 * colour, and a shorter move delay. One block placed above the line then ends the game. The score
 * goes through the name entry into the top row of the table and the mode's best.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless (mode 3): the picked board speeds up and gains colours with the score until it ends. */
public class EndlessModeTest {

    @Test
    public void theGameSpeedsUpGainsColoursAndEndsInTheHighScores() throws Exception {
        Phone.toMainMenu();
        Phone.chooseMode(3);
        Phone.waitFor("the board picker", () -> Menu.screenId == 13);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.playStage();
        assertEquals("left from the first board goes round to the last", 8, Menu.pickedIndex);
        int blocks = 0;
        for (int i = 0; i < LevelBoard.blockCounts.length; i++) {
            blocks += LevelBoard.blockCounts[i];
        }
        assertEquals(LevelBoard.levelBlockCounts[7], blocks);
        // Colours 4 and 5 hold no blocks at the start, which matches colorsInPlay 4.
        assertEquals(blocks, LevelBoard.blockCounts[0] + LevelBoard.blockCounts[1] + LevelBoard.blockCounts[2]
                + LevelBoard.blockCounts[3]);
        assertEquals(4, LevelBoard.colorsInPlay);
        assertEquals(10, LevelBoard.speedLevel);
        int delay = LevelBoard.moveDelay;

        // scoring hundreds of points takes many minutes of play: the score is set
        reachScore(100, 20);
        assertEquals("a fifth colour", 5, LevelBoard.colorsInPlay);
        assertTrue(LevelBoard.moveDelay < delay);
        reachScore(300, 40);
        assertEquals("a sixth colour", 6, LevelBoard.colorsInPlay);
        reachScore(5000, 240);
        // The pause lets the game go past 240 if it would, so the next check tests a cap.
        Thread.sleep(500);
        assertEquals("the speed's cap", 240, LevelBoard.speedLevel);
        Phone.waitFor("a new block in an added colour", () -> LevelBoard.blockCounts[4] + LevelBoard.blockCounts[5] > 0);

        // filling the board up to the line takes minutes: one block is set in the row above it
        Phone.setBlockAboveTheLine();
        assertEquals(8, Phone.waitForEnd());
        assertEquals("game over", 38, LevelBoard.messageId);
        Phone.waitFor("the points counted", () -> LevelBoard.pendingScore == 0);
        int score = LevelBoard.score;

        Phone.press(Phone.FIRE);
        Phone.waitFor("the name entry", () -> Menu.screenId == 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        assertEquals(1, Menu.highlightRow);
        assertEquals(score, HighScores.scores[0]);
        assertEquals(score, HighScores.levelScores[3]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> BaseCanvas.state == 1 && Menu.screenId == -1 && Menu.currentMenu == 0);
    }

    /**
     * Sets score only once pending points are drained, then waits for the speed level that score
     * should bring, e.g. 300 gives 40.
     */
    private static void reachScore(int score, int speed) throws InterruptedException {
        Phone.waitFor("no points pending", () -> LevelBoard.pendingScore == 0);
        LevelBoard.score = score;
        Phone.waitFor("the speed-up", () -> LevelBoard.speedLevel == speed);
    }
}
