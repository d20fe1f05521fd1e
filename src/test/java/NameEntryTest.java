import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {
    /** The joystick, apart from the digit keys that type letters in the name entry. */
    static final int JOY_RIGHT = -4, JOY_SELECT = -5;

    @Test
    public void aGameEndsThroughTheNameEntryInTheTable() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 2);                    // Play, Puzzle: stage 1
        Phone.playStage();
        Phone.moveCursor(9, 2);                        // tools/puzzles.txt: puzzle 1 solve 9,2 R
        Phone.turn(Phone.RIGHT, 1);
        Phone.waitFor("stage 1 cleared", () -> LevelBoard.gameState == 8);
        Phone.press(Phone.FIRE);
        Phone.playStage();
        Phone.turn(Phone.LEFT, 1);                     // stage 2's one move, where nothing lines up
        Phone.waitFor("stage 2 lost", () -> LevelBoard.gameState == 9);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the replay question", () -> Menu.screenId == 10);
        Phone.press(Phone.SOFT_RIGHT);                 // not replayed: the game ends
        Phone.waitFor("the name entry", () -> Menu.screenId == 9);
        // The entry starts with the default name, which the clears below remove.
        assertEquals(GameResources.getString("NONAME"), HighScores.entry.text);

        Phone.press(Phone.SOFT_RIGHT, 6);              // the clear key deletes the default name
        // Both taps fall inside one multi-tap cycle, giving B rather than AA.
        Phone.press('2', 2);                           // multi-tap: A, then B
        Phone.press('8');                              // T
        // This must be the joystick code: Phone.RIGHT is the digit 6, which would type a letter
        // here.
        Phone.press(JOY_RIGHT);                        // the grid: from A to B
        Phone.press(JOY_SELECT);
        assertEquals("BTB", HighScores.entry.text);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        assertEquals("BTB", HighScores.names[0]);
        // The single cleared stage scored 10.
        assertEquals(10, HighScores.scores[0]);
        // highlightRow counts from 1, so the new name is on the top row.
        assertEquals(1, Menu.highlightRow);
    }
}
