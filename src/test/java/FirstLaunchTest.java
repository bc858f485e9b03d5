import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A new user's first launch: language, the timed pages, the sound prompt and the title lead to the
 * main menu; the choices are stored, and a second start comes up in them without the language
 * screen.
 */
public class FirstLaunchTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void firstLaunchToMenuThenSecondStart() throws Exception {
        assertTrue("language screen", GameHost.waitState(20000, 11));
        // The second row is French; it is stored as language 1 and loads /TEXT_FR.pak.
        GameHost.key(GameHost.DOWN);
        assertEquals("second row", 1, ((Integer) GameHost.get("currentItem")).intValue());
        GameHost.key(GameHost.FIRE);
        // Any one of the three timed pages counts.
        assertTrue("timed pages", GameHost.waitState(3000, 140, 138, 139));
        assertEquals("/TEXT_FR.pak", GameHost.get("textPakPath"));
        assertTrue("sound prompt", GameHost.waitState(15000, 14));
        // Fire at the sound prompt turns sound on, which sets the volume to 66.
        GameHost.key(GameHost.FIRE);
        assertEquals("sound on", 66, ((Integer) GameHost.get("volume")).intValue());
        assertTrue("title", GameHost.waitState(5000, 119));
        GameHost.key(GameHost.FIRE);
        assertTrue("main menu", GameHost.waitState(5000, 18));
        // The row the menu starts on is not fixed; only the move by one is checked.
        int row = ((Integer) GameHost.get("currentItem")).intValue();
        GameHost.key(GameHost.DOWN);
        assertEquals("menu moves down", row + 1, ((Integer) GameHost.get("currentItem")).intValue());
        byte[] stored = Menus.settings();
        assertEquals("volume stored", 66, stored[0]);
        assertEquals("language stored", 1, stored[2]);

        // a second start finds the store: no language screen, French text, sound at 66
        GameHost.stop();
        GameHost.start();
        // This goes straight to the timed pages; the language screen (11) is not shown.
        assertTrue("skips the language screen", GameHost.waitState(20000, 140, 138, 139));
        assertEquals("/TEXT_FR.pak", GameHost.get("textPakPath"));
        assertEquals(66, ((Integer) GameHost.get("volume")).intValue());
    }
}
