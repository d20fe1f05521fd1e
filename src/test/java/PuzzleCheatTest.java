/*
 * Switches cheat codes on in puzzle stage 1 and checks that one code clears the stage and that
 * another, typed once stage 2 loads, jumps straight to stage 12.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PuzzleCheatTest {

    /**
     * Each digit's char value is pressed as the key code, as the phone's number keys send it.
     */
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) Phone.press(digits.charAt(i));
    }

    @Test
    public void withCheatOnTheCodesClearAStageAndJumpToAnother() throws Exception {
        PuzzleTest.startStageOne();
        // the CHEAT: 1 setting, as SmsPurchaseCanvas.initialize reads it
        Main.cheatsAllowed = true;
        type("191919");
        assertEquals("codes do nothing before they are switched on", 4, LevelBoard.gameState);
        // 113377 switches the codes on; only after it does the same 191919 clear the stage.
        type("113377");
        type("191919");
        Phone.waitFor("the cleared stage", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 8;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("stage 2", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 2 && SmsPurchaseCanvas.currentStage[0] == 2;
            }
        });
        // The wanted stage number sits between the two 79 pairs.
        type("79" + "12" + "79");
        Phone.waitFor("stage 12", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 2 && SmsPurchaseCanvas.currentStage[0] == 12;
            }
        });
    }
}
