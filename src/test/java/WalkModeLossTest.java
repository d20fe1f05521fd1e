import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walk (mode 1): a block above the row's line, or every mover stopped, loses the stage. */
public class WalkModeLossTest {

    @Test
    public void aBlockAboveTheLineAndThenStoppedMoversLoseAndReplayStartsTheStageAgain() throws Exception {
        Phone.toMainMenu();
        Phone.chooseMode(1);
        Phone.playStage();
        // piling the blocks up to the line takes minutes: one block is set in the row above it
        Phone.setBlockAboveTheLine();
        Phone.replayLostStage();
        // Replay keeps mode 1 at stage 1.
        assertEquals(1, SmsPurchaseCanvas.currentStage[1]);

        Phone.waitForNoLanding();
        // a board whose line is off (renderBoard drops a line that would cross a mover) ends only
        // when every mover stops: a block lies on the track in front of the mover
        LevelBoard.dangerRows = 0;
        Mover mover = LevelBoard.pieces[0];
        // The block goes on the track just ahead of the mover: three columns left or two right of
        // gridX.
        int x = mover.facingLeft ? mover.gridX - 3 : mover.gridX + 2;
        // Moved one column when that cell's cellOffset is not 0, so the block lands on a cell
        // where it can be set.
        if (LevelBoard.cellOffset(x, mover.gridY) != 0) {
            x++;
        }
        Phone.setBlock(x, mover.gridY);
        Phone.waitForEnd();
        assertEquals("game over", 38, LevelBoard.messageId);
        assertEquals("the mover stopped", 3, mover.hitState);
    }
}
