import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options (19/20): the volume row steps 0/33/66/99 with left/right and is stored at once, the
 * language row cycles the six codes, and the right softkey loads the chosen text and returns to
 * the menu; a restart keeps both.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    static void openOptions() throws Exception {
        Menus.menuSelect(Menus.OPTIONS, 20);
        assertEquals("volume row first", 0, Menus.item());
    }

    static void leaveOptions() throws Exception {
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 16, 18);
    }

    @Test
    public void a_volumeStepsWrapAtBothEnds() throws Exception {
        openOptions();
        assertEquals("sound on at 66", 66, Menus.intField("volume"));
        Menus.pressFor(GameHost.RIGHT, "volume", 99);
        Menus.pressFor(GameHost.RIGHT, "volume", 0);   // 99 + 33 wraps to 0
        Menus.pressFor(GameHost.LEFT, "volume", 99);   // 0 - 33 wraps to 99
        Menus.pressFor(GameHost.LEFT, "volume", 66);
        Menus.pressFor(GameHost.KEY_4, "volume", 33);  // 4 and 6 act as left and right
        Menus.pressFor(GameHost.KEY_6, "volume", 66);
        leaveOptions();
    }

    @Test
    public void b_languageCyclesAndWraps() throws Exception {
        openOptions();
        // row 1 does not exist: down goes from the volume row to the language row
        Menus.pressFor(GameHost.DOWN, "currentItem", 2);
        assertEquals(0, Menus.intField("iLanguageSelected"));
        Menus.pressFor(GameHost.LEFT, "iLanguageSelected", 5);   // EN wraps back to BR
        Menus.pressFor(GameHost.RIGHT, "iLanguageSelected", 0);  // BR wraps on to EN
        for (int i = 1; i < 6; i++) {
            Menus.pressFor(GameHost.RIGHT, "iLanguageSelected", i);
        }
        Menus.pressFor(GameHost.RIGHT, "iLanguageSelected", 0);
        // up from the language row skips row 1, and up from the top wraps to the last row
        Menus.pressFor(GameHost.UP, "currentItem", 0);
        Menus.pressFor(GameHost.UP, "currentItem", 4);
        Menus.pressFor(GameHost.DOWN, "currentItem", 0);
        leaveOptions();
        assertEquals("/TEXT_EN.pak", GameHost.get("textPakPath"));
    }

    @Test
    public void c_volumeAndLanguageStoredAndKeptAfterRestart() throws Exception {
        openOptions();
        Menus.pressFor(GameHost.LEFT, "volume", 33);
        assertEquals("volume stored at once", 33, Menus.settings()[0]);
        Menus.pressFor(GameHost.DOWN, "currentItem", 2);
        Menus.pressFor(GameHost.RIGHT, "iLanguageSelected", 1);
        Menus.pressFor(GameHost.RIGHT, "iLanguageSelected", 2);
        assertEquals("language stored at once", 2, Menus.settings()[2]);
        assertEquals("text not yet reloaded", "/TEXT_EN.pak", GameHost.get("textPakPath"));
        leaveOptions();
        assertEquals("/TEXT_DE.pak", GameHost.get("textPakPath"));
        assertTrue("German text pack", Menus.text(17).startsWith("DE"));
        assertTrue(GameHost.waitState(3000, 18));

        GameHost.stop();
        GameHost.start();
        // before the sound question is answered, the stored volume is in force
        assertTrue("sound prompt", GameHost.waitState(25000, 14));
        assertEquals(33, Menus.intField("volume"));
        assertEquals(2, Menus.intField("iLanguageSelected"));
        assertEquals("/TEXT_DE.pak", GameHost.get("textPakPath"));
        assertTrue(Menus.text(17).startsWith("DE"));
    }
}
