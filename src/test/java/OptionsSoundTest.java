import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The sounds a rotation and a clear ask SoundManager for, with the sound option on and then off. */
public class OptionsSoundTest {

    @Test
    public void rotationAndClearAskForTheirSoundsOnlyWhileTheSoundIsOn() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);

        // puzzle stage 1, sound on (the default): its one move is 9,2 turned right once
        Phone.playStage();
        Phone.moveCursor(9, 2);
        // FIRE grabs the ring, RIGHT turns it, and the next FIRE lets it go and clears the match.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        // playing holds the id of the last sound asked for.
        assertEquals("rotation: Rotate", 2, GameResources.soundManager.playing);
        Phone.press(Phone.FIRE);
        assertEquals("clear: Vanish", 3, GameResources.soundManager.playing);
        Phone.waitFor("the stage won", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 8;
            }
        });
        Phone.press(Phone.FIRE);

        // stage 2: the in-game menu's options turn the sound off, then the game resumes
        Phone.playStage();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The in-game menu's second item is Options, and its first entry toggles the sound.
        Phone.press(Phone.FIRE);
        assertFalse("sound off", SoundManager.active);
        // Two backs return to the stage. A phase of -10 means the stage is running.
        Phone.press(Phone.SOFT_RIGHT, 2);
        assertEquals(-10, Menu.phase);

        // If no sound is asked for, this id stays as it is.
        int before = GameResources.soundManager.playing;
        Phone.move(5, 2, -1);
        Phone.waitFor("the stage won", new Phone.Condition() {
            public boolean holds() {
                return LevelBoard.gameState == 8;
            }
        });
        assertEquals("no sound asked for", before, GameResources.soundManager.playing);
    }
}
