import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The controls pages (70-72) from the options: two pages, 5 or the left softkey turns to the
 * other one (wrapping), the right softkey goes back to the options.
 */
public class ControlsTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    @Test
    public void twoPagesThenBackToOptions() throws Exception {
        Menus.menuSelect(Menus.OPTIONS, 20);
        // Up from the first row wraps to row 4.
        Menus.pressFor(GameHost.UP, "currentItem", 4);   // the last options row
        Menus.pressUntil(GameHost.FIRE, 3000, 71);
        assertEquals("first page", 0, Menus.item());
        // Fire, 5 and the left softkey each turn the page: 0 to 1, back to 0, then 1 again.
        Menus.pressFor(GameHost.FIRE, "currentItem", 1);
        Menus.pressFor(GameHost.KEY_5, "currentItem", 0);     // wraps back to the first page
        Menus.pressFor(GameHost.LEFT_SOFT, "currentItem", 1);
        // Up does not turn a page.
        Menus.pressKeeps(GameHost.UP, "currentItem");
        // 72 and 19 are passed on the way back to the options (20).
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 72, 19, 20);
        assertTrue("back in the options", GameHost.waitState(2000, 20));
    }
}
