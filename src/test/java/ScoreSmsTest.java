/*
 * Ends an endless game with a forced score and follows the screens that come after it. First comes
 * the score SMS offer, whose yes sends the SMS, then the name entry. Next comes a message whose
 * yes opens the online table, and last the high scores with the new row highlighted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class ScoreSmsTest {

    static void waitForMessage(final int pendingKey) throws InterruptedException {
        Phone.waitFor("the message screen", new Phone.Condition() {
            public boolean holds() {
                return Menu.screenId == 10 && Menu.pendingKey == pendingKey;
            }
        });
    }

    @Test
    public void aCompletedModeOffersTheScoreSmsThenTheNameEntryThenTheOnlineTable() throws Exception {
        Phone.toMainMenu();
        // the score SMS and the online table as a distributor sets them (Strings.dat leaves them out)
        SmsPurchaseCanvas.smsEnabled = true;
        GameResources.strings.put("SC_SMS_NUM", "5550");
        GameResources.strings.put("SP3", "77");
        GameResources.strings.put("SCORES_SEND", "http://scores.example/?s=%nn%");
        Connection.acceptSends(true);

        // Play, the endless mode, its first board
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board's title", new Phone.Condition() {
            public boolean holds() {
                return BaseCanvas.state == 2 && LevelBoard.gameState == 2;
            }
        });
        // an endless game ends when the board fills up, minutes later: end it here with a score
        LevelBoard.score = 120;
        LevelBoard.gameState = 8;
        Phone.press(Phone.FIRE);
        waitForMessage(58);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the name entry", new Phone.Condition() {
            public boolean holds() {
                return Menu.screenId == 9;
            }
        });
        assertEquals(1, Connection.SENT.size());
        // The SMS goes to SC_SMS_NUM on port SP3 and carries the score as its text.
        assertEquals("sms://5550:77 <- 120", Connection.SENT.get(0).toString());

        Phone.press(Phone.SOFT_LEFT);
        waitForMessage(56);
        // This yes asks the phone to open SCORES_SEND with %nn% replaced by 120, and the high
        // scores show after it.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the high scores", new Phone.Condition() {
            public boolean holds() {
                return Menu.screenId == 8;
            }
        });
        assertEquals("http://scores.example/?s=120", Phone.requestedUrls.get(0));
        assertEquals(1, Menu.highlightRow);
    }
}
