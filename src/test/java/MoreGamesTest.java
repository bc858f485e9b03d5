import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's "more games" row opens the more-games pages. The first visit marks the pages as
 * seen in their own store, and 5 on a listed game hands that game's URL-… property to the phone
 * and ends the program.
 */
public class MoreGamesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    static int num(String field) throws Exception {
        return ((Integer) GameHost.get(field)).intValue();
    }

    /** A new user's way to the main menu: English, sound on, title. */
    static void toMenu() throws Exception {
        assertTrue("language screen", GameHost.waitState(30000, 11));
        GameHost.key(GameHost.FIRE);
        assertTrue("sound prompt", GameHost.waitState(20000, 14));
        GameHost.key(GameHost.FIRE);
        assertTrue("sound on, state " + GameHost.state(), GameHost.waitState(3000, 15, 118, 119));
        assertTrue("title", GameHost.waitState(10000, 119));
        GameHost.key(GameHost.FIRE);
        assertTrue("main menu", GameHost.waitState(10000, 18));
        Thread.sleep(300); // state 18 is set before the rest of the menu's last build step
    }

    /** Presses a key and gives the game up to 3 s (the CI machine is slow) to show its effect. */
    static void press(int key, String field, int expected) throws Exception {
        GameHost.key(key);
        long end = System.currentTimeMillis() + 3000;
        while (num(field) != expected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(field + " after key " + key, expected, num(field));
    }

    static void waitGone() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (GameHost.running() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static byte[] igpStore() throws Exception {
        RecordStore rs = Menus.store(false);
        try {
            assertEquals("one record", 1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void pagesMarkSeenAndFireOpensTheChosenGame() throws Exception {
        toMenu();
        assertNotNull("the 'new' badge of a first visit", GameHost.get("igpNewImage"));
        press(GameHost.DOWN, "currentItem", 1);
        press(GameHost.DOWN, "currentItem", 2);
        GameHost.key(GameHost.FIRE);
        assertTrue("pages loaded", GameHost.waitState(10000, 135));
        assertEquals("first page shown", 6, num("igpPage"));
        assertNull("badge dropped", GameHost.get("igpNewImage"));
        assertArrayEquals("'pages seen' byte stored", new byte[] {0}, igpStore());

        // right: 6 -> 0 -> 1 -> 2 -> 3, the first list page (URL-IGP6..9)
        for (int page = 0; page <= 3; page++) {
            press(GameHost.RIGHT, "igpPage", page);
        }
        assertEquals("four listed games", 4, num("igpListSizeA"));
        press(GameHost.DOWN, "igpListSelection", 1);
        GameHost.key(GameHost.KEY_5);
        waitGone();
        assertFalse("the program ends", GameHost.running());
        assertTrue("URL-IGP7 handed to the phone: " + GameHost.messages,
                GameHost.messages.contains(
                        "MIDlet requests that the device handle the following URL: http://localhost/games/7"));
    }
}
