import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * About (24-26): the credits of text section 2 scroll up, the third line carries the MIDlet-Version
 * of the .jad, and the right softkey goes back to the menu with the menu text reloaded.
 */
public class AboutTest {
    /**
     * The menu is reached only once, and the single test starts from it.
     */
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    @Test
    public void creditsScrollThenBackToMenu() throws Exception {
        Menus.menuSelect(Menus.ABOUT, 25);
        byte[][] section2 = (byte[][]) GameHost.get("stringTable");
        assertEquals("credits loaded", "EN 1", new String(section2[1]));
        int y0 = Menus.intField("tileAction");
        // Half a second of frames moves the credits, so tileAction, the scroll position, has to be
        // below its value from before.
        Thread.sleep(500);
        assertTrue("scrolls up", Menus.intField("tileAction") < y0);

        int[] lines = (int[]) GameHost.get("creditLines");
        for (int i = 0; i < lines.length; i++) {
            // Each entry is -1 (a line with no text) or an index into text section 2.
            assertTrue("line " + i + " has a text", lines[i] >= -1 && lines[i] < section2.length);
        }
        // line 3 (the third shown) gets the version; the whole list scrolls out before the
        // scroll restarts at -1700
        assertTrue(lines[3] != -1 && lines[2] == -1);
        assertEquals("1.0.0", GameHost.midlet.getAppProperty("MIDlet-Version"));
        // The last line ends at 22 + (n-1)*15 - 1702, which is within 12 of the top, so n is at
        // most 113.
        assertTrue("list fits the scroll", 22 + (lines.length - 1) * 15 - 1702 <= 12);
        // It is also above -120, so n is at least 106.
        assertTrue("list fills the scroll", 22 + (lines.length - 1) * 15 - 1702 > -120);

        // The list passes 26 and then 16 on its way back to the menu (18).
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 26, 16, 18);
        assertTrue(GameHost.waitState(3000, 18));
        assertEquals("menu text back", "DEUTSCH", Menus.text(11));
    }
}
