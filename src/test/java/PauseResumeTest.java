import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PauseResumeTest {

    @Test
    public void aHiddenStageResumesWhereItWasAndItsProgressIsSaved() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, 2);                    // Play, Puzzle: stage 1
        Phone.playStage();
        Phone.press(Phone.RIGHT);                      // the cursor from 5,2 to 7,2
        // Hiding the canvas pauses the game in state 3.
        BaseCanvas.instance.hideNotify();
        assertEquals(3, BaseCanvas.state);
        BaseCanvas.instance.showNotify();
        // Showing it again brings the in-game menu rather than the stage.
        Phone.waitFor("the in-game menu", () -> BaseCanvas.state == 2 && Menu.phase == 2);
        Phone.press(Phone.FIRE);                       // resume
        // The stage is back only once the menu has closed and no purchase session is open.
        Phone.waitFor("the stage again", () -> Menu.phase == -10 && !SmsPurchaseCanvas.sessionActive);
        assertEquals(4, LevelBoard.gameState);
        // The pause kept the cursor where RIGHT had moved it.
        assertEquals(7, LevelBoard.cursorX);

        Phone.moveCursor(9, 2);                        // tools/puzzles.txt: puzzle 1 solve 9,2 R
        Phone.turn(Phone.RIGHT, 1);
        Phone.waitFor("stage 1 cleared", () -> LevelBoard.gameState == 8);
        Phone.press(Phone.FIRE);
        Phone.playStage();                                  // stage 2
        Phone.press(Phone.SOFT_RIGHT);                 // exit: the in-game menu
        Phone.waitFor("the in-game menu", () -> Menu.phase == 2);
        Phone.press(Phone.UP);                         // its last item, Main menu, ends the game
        Phone.press(Phone.FIRE);
        Phone.waitFor("the high scores", () -> Menu.screenId == 8);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);                         // the main menu's last item, Exit
        Phone.press(Phone.FIRE);
        // The gameThread is null once the MIDlet has ended and written its record.
        Phone.waitFor("the MIDlet ended", () -> Main.instance.gameThread == null);

        RecordStore store = RecordStore.openRecordStore("rtbl_game", false);
        // Record 1 is a run of ints, in the order read below.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        saved.readInt();                               // the pictures unlocked
        assertEquals(2, saved.readInt());              // the puzzle's best stage
        assertEquals(2, saved.readInt());              // its current stage
        // The score is 0 because the game ended through the menu.
        assertEquals(0, saved.readInt());              // its score: the game ended
        saved.readInt();                               // its extra points
        // 10 is stage 1's clear, written to the record by Exit.
        assertEquals(10, saved.readInt());             // its high score, saved by the Exit
    }
}
