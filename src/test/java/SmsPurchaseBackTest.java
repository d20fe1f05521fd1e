import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsPurchaseBackTest {

    @Test
    public void backAsksToGoOnThenLeavesAndTheNextGameGoesOnWhereThePurchaseStopped() throws Exception {
        Connection.acceptSends(true);
        SmsPurchaseTest.playIntoThePurchase();
        Phone.press(Phone.FIRE);
        // Each select sends one message and opens the next screen.
        Phone.waitForState(103);

        // back asks to go on (110), whose send is the next message
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(110);
        Phone.press(Phone.FIRE);
        Phone.waitForState(104);
        // Two messages sent: the first, and the one sent from the back question.
        assertEquals(2, BaseCanvas.sentCount);

        // back twice leads to the menu; the next game shows the screen of the third message
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(110);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
        // Two selects start the next game, which goes on at screen 104.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(104);
        // Reopening at 104 sends nothing new.
        assertEquals(2, Connection.SENT.size());
    }
}
