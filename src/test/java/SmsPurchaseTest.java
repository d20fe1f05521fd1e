import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsPurchaseTest {

    /**
     * Starts puzzle stage 1 a few frames before the eighth trial period ends (eight periods of
     * 1200 frames are over six minutes of play) and waits for the purchase screen.
     */
    static void playIntoThePurchase() throws InterruptedException {
        Phone.toMainMenu();
        // Period 8 is the last trial period; tick 1195 stands five frames before its 1200 frames
        // end.
        BaseCanvas.elapsedPeriods = 7;
        BaseCanvas.instance.tick = 1195;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(102);
    }

    @Test
    public void afterTheTrialEachMessageSentOpensTheNextScreenUntilPlayGoesOn() throws Exception {
        Connection.acceptSends(true);
        playIntoThePurchase();
        // Seven selects send seven messages and open screens 103 to 109.
        for (int screen = 103; screen <= 109; screen++) {
            Phone.press(Phone.FIRE);
            Phone.waitForState(screen);
        }

        // dcn.bin: the free message first, then the six paid ones to the premium number
        assertEquals(7, Connection.SENT.size());
        assertEquals("sms://1234 <- FREE14600300000-6", Connection.SENT.get(0).toString());
        for (int i = 1; i < 7; i++) {
            assertEquals("sms://1234 <- TEST", Connection.SENT.get(i).toString());
        }
        // After the last screen, select goes back to play, state 2.
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
    }
}
