/*
 * Selects the second main-menu item and expects exactly one requested URL. The menu must still
 * answer keys afterwards, with DOWN and FIRE reaching menu 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensItsLinkAndTheMenuGoesOnWhenThePhoneNeedNotEndTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the link", new Phone.Condition() {
            public boolean holds() {
                return Phone.requestedUrls.size() > 0;
            }
        });
        // Comparing the list's toString checks the URL count and its text in one assertion.
        assertEquals("[http://wap.store.example/]", Phone.requestedUrls.toString());

        // the headless phone opens links beside the MIDlet (platformRequest answers false)
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options menu", new Phone.Condition() {
            public boolean holds() {
                return Menu.currentMenu == 5;
            }
        });
    }
}
