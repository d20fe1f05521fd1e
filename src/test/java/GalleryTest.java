import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Pictures unlocked by clearing stages, paged in the main menu's gallery, and the SMS purchase of the rest. */
public class GalleryTest {

    /**
     * Waits on LevelBoard.gameState, where Phone.waitForState waits on BaseCanvas.state.
     */
    private static void waitForState(final int gameState) throws InterruptedException {
        Phone.waitFor("game state " + gameState, new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == gameState;
            }
        });
    }

    @Test
    public void theFourthPuzzleStageUnlocksAPictureAndAnSmsUnlocksTheRest() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);

        // puzzle stages 1..3, one move each (tools/puzzles.txt), unlock nothing
        int[] moves = {9, 5, 11};
        // A turn count of -1 is one press of RIGHT.
        for (int i = 0; i < moves.length; i++) {
            Phone.playStage();
            Phone.move(moves[i], 2, -1);
            waitForState(8);
            Phone.press(Phone.FIRE);
        }
        assertEquals(0, SmsPurchaseCanvas.totalPoints);

        // stage 4 unlocks picture 1: the reveal, the picture, a key goes on to stage 5
        Phone.playStage();
        Phone.move(5, 2, 2);
        Phone.move(7, 2, 2);
        // 10 is the reveal, then 11 shows the picture until a key.
        waitForState(10);
        assertEquals(1, SmsPurchaseCanvas.totalPoints);
        waitForState(11);
        Phone.press(Phone.FIRE);

        // stage 5, its in-game menu, "Main menu", the high scores, then the gallery
        Phone.playStage();
        Phone.press(Phone.SOFT_RIGHT);
        // UP from the first item goes round to the last one, "Main menu".
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(8, Menu.screenId);
        Phone.press(Phone.FIRE);
        // Four rows down from Play is the gallery.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(12, Menu.screenId);
        assertTrue("picture 1", Gallery.hasImage);
        Phone.press(Phone.LEFT);
        // LEFT does not wrap back from the first picture.
        assertTrue("nothing before picture 1", Gallery.hasImage);
        Phone.press(Phone.RIGHT);
        // Right of the last unlocked picture is the closed page, offering the purchase.
        assertFalse("the closed page", Gallery.hasImage);
        assertEquals("with the purchase offer", 1, Gallery.smsState);
        Phone.press(Phone.RIGHT);
        assertFalse("nothing after the closed page", Gallery.hasImage);

        // the unpaid phone: the send fails and SMS_FAIL shows
        Phone.press(Phone.FIRE);
        Phone.waitFor("SMS_FAIL", new Phone.Condition() {
            public boolean holds() {
                return Gallery.smsState == 2;
            }
        });
        assertEquals(GameResources.getString("SMS_FAIL"), Gallery.lines.elementAt(0));
        // A failed send unlocks nothing.
        assertEquals(1, SmsPurchaseCanvas.totalPoints);

        // the gallery again, and a send that goes through unlocks every picture
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        // From here the headless phone takes sends. Before this it refused them.
        Connection.acceptSends(true);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the pictures unlocked", new Phone.Condition() {
            public boolean holds() {
                return SmsPurchaseCanvas.totalPoints == 8;
            }
        });
        // One entry after two attempts: the refused send is not in SENT.
        assertEquals(1, Connection.SENT.size());
        assertEquals("sms://" + GameResources.getString("GAL_SMS_NUM"), Connection.SENT.get(0).address);
        assertEquals(GameResources.getString("GAL_SMS_MSG"), Connection.SENT.get(0).text);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT);
            // After all eight are unlocked RIGHT wraps around. For example, i = 6 expects picture
            // 8 and i = 7 expects picture 1.
            assertTrue("picture " + ((i + 1) % 8 + 1), Gallery.hasImage);
        }
    }
}
