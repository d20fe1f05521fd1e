/*
 * Switches the game's language from the main menu's options. It checks that the options menu comes
 * back with the second language chosen, and that both a menu label and a help text now read
 * differently.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The options' language list reloads the texts in the chosen language. */
public class OptionsLanguageTest {

    @Test
    public void anotherLanguageRelabelsTheMenus() throws Exception {
        Phone.toMainMenu();
        // Both texts are kept from before the switch, because the checks at the end only ask that
        // they differ afterwards.
        String options = GameResources.getStringById(46);
        String help = GameResources.getString("HLP1");

        // Options, Language, the second language
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(6, Menu.currentMenu);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);

        assertEquals("back in the options", 5, Menu.currentMenu);
        assertEquals(1, GameResources.languageIndex);
        assertFalse("the menu labels follow", options.equals(GameResources.getStringById(46)));
        assertFalse("the help follows", help.equals(GameResources.getString("HLP1")));
    }
}
