import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dot-matrix games: a table event (set by the game's own setIndex, as a capture or the third
 * continue does) leads from the table (50) through the intro (102, 5 skips it), the title (56), the
 * wait (52) and the game's own screen; the pause menu's "end game" goes back through 103 and 63 to
 * the table, and the next event works the same way.
 */
public class DotMatrixGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
        Menus.menuSelect(Menus.PLAY, 37, 38, 39, 43, 44, 45, 46);
        assertTrue("attract screen", GameHost.waitState(20000, 46));
        Menus.pressUntil(GameHost.KEY_5, 3000, 47, 48, 49, 50);
        assertTrue("table", GameHost.waitState(5000, 50));
    }

    /**
     * Number covers whichever integer type the field has.
     */
    static int num(String field) throws Exception {
        return ((Number) GameHost.get(field)).intValue();
    }

    /** From the intro (102): the wait, the game's screen, and the pause menu's "end game" to the table. */
    static void endGame(int game) throws Exception {
        Menus.pressUntil(GameHost.KEY_5, 3000, 52);
        assertEquals("event taken", -1, Menus.intField("requestedOutroIndex"));
        // The wait goes to the game's own screen, which is game + 1.
        assertEquals("the wait leads to the game", game + 1, Menus.intField("previousScreenState"));
        Menus.pressUntil(GameHost.KEY_5, 3000, game + 1);

        Menus.pressUntil(GameHost.LEFT_SOFT, 3000, 34);
        assertEquals("pause remembers the game", game + 1, num("pendingState"));
        // Down from row 1 skips row 2 and lands on 3, "end game".
        Menus.pressFor(GameHost.DOWN, "currentItem", 1);
        Menus.pressFor(GameHost.DOWN, "currentItem", 3);
        // The first fire opens the question (30), and the second accepts it and goes back to the
        // table (50).
        Menus.pressUntil(GameHost.FIRE, 3000, 30);
        Menus.pressUntil(GameHost.FIRE, 5000, 50);
        // Once the table is reached, no game is remembered for the pause menu.
        assertEquals(-1, num("pendingState"));
    }

    @Test
    public void eachEventPlaysItsGameAndComesBackToTheTable() throws Exception {
        for (int event = 0; event < 2; event++) {
            // Event 0 plays game 57 on screen 58; event 1 plays game 60 on screen 61.
            int game = 57 + 3 * event;
            // The int argument goes in boxed, as reflection requires.
            GameHost.call("setIndex", new Class[] {int.class}, new Object[] {new Integer(event)});
            assertTrue("intro of event " + event, GameHost.waitState(3000, 102));
            assertEquals("game screen kept for the intro", game, Menus.intField("previousScreenState"));
            endGame(game);
            int header = Menus.intField("displayState");
            assertTrue("table header sequence restarted: " + header, header >= -1 && header <= 2);
            // The check is made after a while to show the table is not left again.
            Thread.sleep(300);
            assertEquals("still on the table", 50, GameHost.state());
        }
        assertTrue(GameHost.running());
    }
}
