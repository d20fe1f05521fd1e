import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmsTrialPlayTimeTest {

    @Test
    public void theTrialPeriodsCountThePlayAndNotTheMenu() throws Exception {
        Phone.toMainMenu();
        BaseCanvas.elapsedPeriods = 7;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(2);
        // past the stage's title and its help page, then the pause menu's last item leads to the menu
        Phone.press(Phone.FIRE, 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);

        // eight periods of 1200 frames are over six minutes: stand a few frames before the eighth ends
        BaseCanvas.instance.tick = 1195;
        // A second in the menu: the period count must stay at 7, as menu frames are not counted.
        Thread.sleep(1000);
        assertEquals(1, BaseCanvas.state);
        assertEquals(7, BaseCanvas.elapsedPeriods);

        // the high scores, then the next game ends the period
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The purchase screen shows that the eighth period ended once play resumed.
        Phone.waitForState(102);
    }
}
