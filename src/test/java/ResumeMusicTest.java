import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResumeMusicTest {

    @Test
    public void theMenuMusicStartsAgainWhenThePhoneResumesTheMenu() throws Exception {
        Phone.toMainMenu();
        // Pausing moves to state 3; resuming must bring back both the menu state and its music.
        Main.instance.pauseApp();
        assertEquals(3, BaseCanvas.state);
        GameResources.soundManager.playing = -1;       // forgets the music asked for at the start, to see it asked for again
        Main.instance.startApp();
        Phone.waitFor("the menu music", () -> GameResources.soundManager.playing == 10);
        assertEquals(1, BaseCanvas.state);
    }
}
