/*
 * Runs puzzle mode through three games to check the high score table. A first game lost at stage 1
 * scores 0, so it skips the name entry and the table shows with no row highlighted (0). A second
 * game clears stages 1 and 2 and loses stage 3, so its score above 10 takes scores[0] with
 * highlight 1. A third game is started from stage 1 through the stage list and clears it for 10
 * before losing. That 10 lands below the best at scores[1] with highlight 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {

    // a stage's one move spent at the cursor's start, where nothing lines up; the replay declined
    private static void loseStage() throws InterruptedException {
        Phone.playStage();
        Phone.turn(Phone.LEFT, 1);
        Phone.waitFor("the stage lost", () -> LevelBoard.gameState == 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the replay question", () -> Menu.screenId == 10);
        // SOFT_RIGHT declines the replay, so the game ends and leads to the name entry or straight
        // to the table.
        Phone.press(Phone.SOFT_RIGHT);
    }

    // tools/puzzles.txt: puzzle 1 solve 9,2 R; puzzle 2 solve 5,2 R
    private static void clearStage(int x) throws InterruptedException {
        Phone.playStage();
        Phone.moveCursor(x, 2);
        Phone.turn(Phone.RIGHT, 1);
        Phone.waitFor("the stage cleared", () -> LevelBoard.gameState == 8);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aScoreWithoutARowSkipsTheNameEntryAndALowerOneIsInsertedBelow() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 2);                    // Play, Puzzle: stage 1
        loseStage();
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        assertEquals(0, HighScores.scores[0]);
        assertEquals(0, Menu.highlightRow);

        Phone.press(Phone.FIRE);                       // the main menu again
        Phone.press(Phone.FIRE, 2);
        clearStage(9);
        clearStage(5);
        loseStage();                                   // stage 3
        Phone.waitFor("the name entry", () -> Menu.screenId == 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        int best = HighScores.scores[0];
        assertTrue(best > 10);

        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE, 2);                    // the stage list, at stage 3
        // UP twice moves the list from stage 3 to stage 1.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        clearStage(9);
        loseStage();
        Phone.waitFor("the name entry", () -> Menu.screenId == 9);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        assertEquals(best, HighScores.scores[0]);
        assertEquals(10, HighScores.scores[1]);
        assertEquals(2, Menu.highlightRow);
    }
}
