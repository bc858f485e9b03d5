import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The confirm dialogs (27 main menu, 28 quit, 32 end game -> 29-31): 5 or the left softkey
 * accepts, the right softkey declines and returns where the question came from. An accepted quit
 * saves the settings and ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmQuitTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    /** Starts a one-player game and opens the pause menu (34). */
    static void playAndPause() throws Exception {
        // These are the states the menu passes through; the wait ends at the attract screen (46).
        Menus.menuSelect(Menus.PLAY, 37, 114, 38, 39, 43, 44, 45, 46);
        assertTrue("attract", GameHost.waitState(20000, 46));
        Menus.pressUntil(GameHost.FIRE, 3000, 47, 48, 49, 50);
        assertTrue("table", GameHost.waitState(8000, 50));
        // The softkey is pressed only after the table has run for a while.
        Thread.sleep(500);
        Menus.pressUntil(GameHost.LEFT_SOFT, 3000, 33, 34);
        assertTrue("pause menu", GameHost.waitState(3000, 34));
        assertEquals(0, Menus.item());
    }

    /** Pause-menu rows: 0 resume, 1 volume, 3 end game, 4 main menu, 5 exit (2 is skipped). */
    static void pauseRow(int row) throws Exception {
        // Up from the first row wraps to the last one, exit (5).
        Menus.pressFor(GameHost.UP, "currentItem", 5);
        while (Menus.item() != row) {
            // Going up from 1 gives 0, and a step that would land on 2 lands on 1 instead. For
            // example, pauseRow(1) from 5 goes 4, 3, 1.
            int next = Menus.item() == 1 ? 0 : Menus.item() - 1;
            Menus.pressFor(GameHost.UP, "currentItem", next == 2 ? 1 : next);
        }
    }

    /**
     * The a_, b_, c_ prefixes fix the run order. c_ ends the MIDlet, so it has to come last.
     */
    @Test
    public void a_menuExitDeclinedStaysInTheMenu() throws Exception {
        Menus.menuSelect(Menus.EXIT, 29, 30);
        assertEquals("quit question", 7, Menus.item());
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 31, 16, 18);
        assertTrue(GameHost.waitState(3000, 18));
        assertTrue(GameHost.running());
    }

    @Test
    public void b_endGameDeclinedThenBackToMenuAccepted() throws Exception {
        playAndPause();
        // From the first row the path is 5 and then 4 before it reaches 3.
        pauseRow(3);
        Menus.pressUntil(GameHost.FIRE, 3000, 29, 30);
        assertEquals("end-game question", 36, Menus.item());
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 31, 33, 34);
        assertTrue("declined: pause menu again", GameHost.waitState(3000, 34));

        pauseRow(4);
        Menus.pressUntil(GameHost.FIRE, 3000, 29, 30);
        assertEquals("main-menu question", 8, Menus.item());
        // Key 5 accepts as the left softkey does; here it leaves the game for the main menu.
        Menus.pressUntil(GameHost.KEY_5, 3000, 31, 16, 18);
        assertTrue("accepted: main menu", GameHost.waitState(8000, 18));
    }

    @Test
    public void c_quitFromPauseSavesSettingsAndEnds() throws Exception {
        playAndPause();
        pauseRow(1);
        // the pause menu's volume row does not store; quitting does
        Menus.pressFor(GameHost.RIGHT, "volume", 99);
        assertEquals(66, Menus.settings()[0]);
        pauseRow(5);
        Menus.pressUntil(GameHost.FIRE, 3000, 29, 30);
        assertEquals("quit question", 7, Menus.item());
        // Accepting the quit leaves the states for -1.
        Menus.pressUntil(GameHost.LEFT_SOFT, 3000, 31, -1);
        // The test gives the MIDlet up to 5 s to end, checking every 20 ms.
        long end = System.currentTimeMillis() + 5000;
        while (GameHost.running() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(-1, GameHost.state());
        assertFalse("MIDlet ended", GameHost.running());
        // This is read after the MIDlet has ended, so the value comes from the record store left
        // on disk.
        assertEquals("settings saved on quit", 99, Menus.settings()[0]);
    }
}
