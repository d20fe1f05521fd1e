import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleScreenLeadsToTheMainMenuWhoseSelectionMoves() throws Exception {
        Phone.toMainMenu();
        // 0 is the main menu.
        assertEquals(0, Menu.currentMenu);
        assertEquals(-1, Menu.screenId);

        // Play, More games, Options: two steps down and select opens the options
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options menu", new Phone.Condition() {
            public boolean holds() {
                return Menu.currentMenu == 5;
            }
        });
    }
}
