import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Help (114 -> 76-79): a list of 21 topics (entry 1 a separator); topic 0 opens the paged guide
 * (73/74), the others their illustrated pages (77); left/right turn pages within bounds, the right
 * softkey goes back to the list and from there to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpTest {
    /**
     * The field holds the selected topic.
     */
    static final String SEL = "lockedBalls";   // the selected topic

    @BeforeClass
    public static void start() throws Exception {
        // The four tests share one launch and run in name order, each starting where the one
        // before it left off.
        Menus.firstLaunchToMenu();
        Menus.menuSelect(Menus.HELP, 114, 38, 39, 76, 78);
        assertTrue("topic list", GameHost.waitState(15000, 78));
    }

    @Test
    public void a_topicListSkipsTheSeparatorAndStopsAtTheEnds() throws Exception {
        assertEquals(21, ((short[]) GameHost.get("helpTopics")).length);
        assertEquals(0, Menus.intField(SEL));
        // Up at topic 0 keeps topic 0.
        Menus.pressKeeps(GameHost.UP, SEL);
        Menus.pressFor(GameHost.DOWN, SEL, 2);            // entry 1 is skipped
        Menus.pressFor(GameHost.UP, SEL, 0);
        Menus.pressFor(GameHost.DOWN, SEL, 2);
        for (int i = 3; i <= 20; i++) {
            Menus.pressFor(GameHost.DOWN, SEL, i);
        }
        // six rows show; the window has scrolled so that the last topic is its bottom row
        assertEquals(15, Menus.intField("helpTop"));
        // Down at the last topic keeps it there.
        Menus.pressKeeps(GameHost.DOWN, SEL);
        for (int i = 19; i >= 2; i--) {
            Menus.pressFor(GameHost.UP, SEL, i);
        }
        // Up from 2 skips the separator to 0, and the window scrolls back to its top.
        Menus.pressFor(GameHost.UP, SEL, 0);
        assertEquals(0, Menus.intField("helpTop"));
    }

    @Test
    public void b_guidePagesTurnWithinBounds() throws Exception {
        assertEquals(0, Menus.intField(SEL));
        Menus.pressUntil(GameHost.FIRE, 3000, 74);
        assertEquals("first page", 0, Menus.item());
        // Left on the first page stays there.
        Menus.pressKeeps(GameHost.LEFT, "currentItem");
        // The guide has 19 pages, 0..18.
        for (int i = 1; i <= 18; i++) {
            Menus.pressFor(GameHost.RIGHT, "currentItem", i);
        }
        Menus.pressKeeps(GameHost.RIGHT, "currentItem");      // page 18 (text 162) is the last
        Menus.pressFor(GameHost.LEFT, "currentItem", 17);
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 75, 76, 78);
        assertTrue("back in the list", GameHost.waitState(3000, 78));
    }

    @Test
    public void c_topicPagesTurnWithinTheirCount() throws Exception {
        Menus.pressFor(GameHost.DOWN, SEL, 2);
        Menus.pressFor(GameHost.DOWN, SEL, 3);               // topic 172: pages 173, 174
        Menus.pressUntil(GameHost.FIRE, 3000, 77);
        // attempts2 holds the page count and distance2 the shown page.
        assertEquals("pages from the title's #count", 2, Menus.intField("attempts2"));
        assertEquals(0, Menus.intField("distance2"));
        Menus.pressKeeps(GameHost.LEFT, "distance2");
        Menus.pressFor(GameHost.RIGHT, "distance2", 1);
        Menus.pressKeeps(GameHost.RIGHT, "distance2");
        Menus.pressFor(GameHost.LEFT, "distance2", 0);
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 76, 78);
        assertTrue("back in the list", GameHost.waitState(3000, 78));
        // Topic 3 is still selected when the list comes back.
        assertEquals("selection kept", 3, Menus.intField(SEL));
    }

    @Test
    public void d_rightSoftkeyReturnsToTheMenu() throws Exception {
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 79, 16, 18);
        assertTrue(GameHost.waitState(3000, 18));
    }
}
