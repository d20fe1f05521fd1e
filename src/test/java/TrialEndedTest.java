import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TrialEndedTest {

    @Test
    public void theTrialCountersEndThePlayOnTheTrialScreenWhoseCommandOpensTheFullGame() throws Exception {
        Phone.toMainMenu();
        // in the emulator the integrity checks write negative counters, which never count down;
        // a counter runs 4682 frames of play: set each two frames from its end
        for (int i = 0; i < LevelBoard.propertyKeys.length; i++) {
            // Every counter in propertyKeys is set to 2, so play ends two frames in.
            GameResources.strings.put(LevelBoard.propertyKeys[i], "2");
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the trial-ended screen", new Phone.Condition() {
            public boolean holds() {
                // State 1 with screen 7 is the trial-ended screen.
                return BaseCanvas.state == 1 && Menu.screenId == 7;
            }
        });

        // command 52: the saved game goes, the full game's link opens and the MIDlet ends
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet's end", new Phone.Condition() {
            public boolean holds() {
                // A null gameThread marks the MIDlet's end.
                return Main.instance.gameThread == null && !Phone.requestedUrls.isEmpty();
            }
        });
        assertEquals("[http://example.com/full]", Phone.requestedUrls.toString());
        // The saved game's record store rtbl_game is deleted.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("rtbl_game"));
    }
}
