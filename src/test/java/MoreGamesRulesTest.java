import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules of the more-games pages, on one launch (the tests run in name order; the last one ends the
 * program): the way back to the menu, page and list movement, and which pages may open a link.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        MoreGamesTest.toMenu();
    }

    static int num(String field) throws Exception {
        return ((Integer) GameHost.get(field)).intValue();
    }

    static void openPages() throws Exception {
        assertTrue("menu", GameHost.waitState(5000, 18));
        for (int row = num("currentItem"); row != 2; row += row < 2 ? 1 : -1) {
            MoreGamesTest.press(row < 2 ? GameHost.DOWN : GameHost.UP, "currentItem", row < 2 ? row + 1 : row - 1);
        }
        GameHost.key(GameHost.FIRE);
        assertTrue("pages loaded", GameHost.waitState(10000, 135));
    }

    static void turn(int key, int... pages) throws Exception {
        for (int i = 0; i < pages.length; i++) {
            MoreGamesTest.press(key, "igpPage", pages[i]);
        }
    }

    @Test
    public void a_rightSoftkeyReturnsToTheMenuWithItsFonts() throws Exception {
        openPages();
        assertEquals("the pages' one font", 1, ((Object[]) GameHost.get("charMetrics")).length);
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue("back in the menu", GameHost.waitState(8000, 18));
        assertEquals("/FONT.pak's five fonts again", 5, ((Object[]) GameHost.get("charMetrics")).length);
        assertNull("no badge after a visit", GameHost.get("igpNewImage"));
        // a second visit keeps the one "pages seen" byte
        openPages();
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.waitState(8000, 18));
        RecordStore rs = Menus.store(false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void b_pagesWrapAroundSevenAndListsWrapAroundTheirGames() throws Exception {
        openPages();
        assertEquals(6, num("igpPage"));
        turn(GameHost.RIGHT, 0, 1);
        turn(GameHost.LEFT, 0, 6, 5, 4);
        // up from the first game wraps to the last, down from the last to the first
        MoreGamesTest.press(GameHost.UP, "igpListSelection", 3);
        MoreGamesTest.press(GameHost.DOWN, "igpListSelection", 0);
        MoreGamesTest.press(GameHost.DOWN, "igpListSelection", 1);
        turn(GameHost.LEFT, 3);
        assertEquals("a new page starts at its first game", 0, num("igpListSelection"));
        GameHost.key(GameHost.RIGHT_SOFT);
        assertTrue(GameHost.waitState(8000, 18));
    }

    @Test
    public void c_aListWithoutGamesIsPassedOverAndAPageWithoutLinkOpensNothing() throws Exception {
        // as if the .jad gave DEL for URL-IGP10..13 (page 4's games) and for URL-IGP1 (page 0)
        String[] urls = (String[]) GameHost.get("igpUrls");
        for (int i = 9; i < 13; i++) {
            urls[i] = "DEL";
        }
        urls[0] = "DEL";
        openPages();
        assertEquals(0, num("igpListSizeB"));
        turn(GameHost.LEFT, 5, 3);
        turn(GameHost.RIGHT, 5, 6, 0);
        GameHost.key(GameHost.KEY_5);
        GameHost.key(GameHost.LEFT_SOFT);
        assertEquals("still on the pages", 135, GameHost.state());
        assertTrue(GameHost.running());
    }

    @Test
    public void d_leftSoftkeyOpensTheLinkOfAPictPage() throws Exception {
        turn(GameHost.RIGHT, 1);
        GameHost.key(GameHost.LEFT_SOFT);
        MoreGamesTest.waitGone();
        assertFalse("the program ends", GameHost.running());
        assertTrue(GameHost.messages.contains(
                "MIDlet requests that the device handle the following URL: http://localhost/games/2"));
    }
}
