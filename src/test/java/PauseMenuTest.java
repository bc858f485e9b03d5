import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause menu of a game in play: the left soft key opens it (33, then 34), fire on "resume"
 * goes back to the table where it was, left/right change the volume, and "end game" asks (32, 30)
 * and ends the game (80 on to the game-over screens).
 */
public class PauseMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
        Thread.sleep(300);
        toPlay();
    }

    /** From the main menu, the attract screen or the pause menu back to the table (50). */
    static void toPlay() throws Exception {
        if (GameHost.state() == 50) {
            return;
        }
        if (GameHost.state() == 34) {
            GameHost.key(GameHost.FIRE); // the pause menu opens on "resume"
        } else {
            if (GameHost.state() == 18) {
                GameHost.key(GameHost.FIRE); // row 0: one player
            }
            assertTrue("attract screen", GameHost.waitState(20000, 46));
            Thread.sleep(300);
            GameHost.key(GameHost.FIRE);
        }
        assertTrue("table", GameHost.waitState(5000, 50));
    }

    static int item() throws Exception {
        return ((Integer) GameHost.get("currentItem")).intValue();
    }

    static int volume() throws Exception {
        return ((Integer) GameHost.get("volume")).intValue();
    }

    static void openPause() throws Exception {
        toPlay();
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue("pause menu", GameHost.waitState(3000, 34));
        assertEquals("on resume", 0, item());
    }

    @Test
    public void pauseResumeVolumeAndEndGame() throws Exception {
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue("pause menu", GameHost.waitState(3000, 34));
        assertEquals("play state kept for resume", 50, ((Integer) GameHost.get("resumeState")).intValue());
        int bx = ((int[]) GameHost.get("posX"))[0], by = ((int[]) GameHost.get("posY"))[0];
        Thread.sleep(1000);
        assertEquals("ball held while paused", bx, ((int[]) GameHost.get("posX"))[0]);
        assertEquals("ball held while paused", by, ((int[]) GameHost.get("posY"))[0]);
        GameHost.key(GameHost.FIRE);
        assertTrue("resumed", GameHost.waitState(2000, 50));

        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue("pause menu again", GameHost.waitState(3000, 34));
        GameHost.key(GameHost.DOWN);
        assertEquals("volume row", 1, item());
        int v = volume();
        GameHost.key(GameHost.RIGHT);
        assertEquals("one step up", v == 99 ? 0 : v + 33, volume());

        GameHost.key(GameHost.DOWN);
        assertEquals("end game row", 3, item());
        GameHost.key(GameHost.FIRE);
        assertTrue("end game question", GameHost.waitState(2000, 30));
        GameHost.key(GameHost.FIRE);
        assertTrue("game over", GameHost.waitState(3000, 80, 89, 90));
        assertTrue("final score", GameHost.waitState(8000, 90));
        Thread.sleep(300);
        GameHost.key(GameHost.FIRE);
        assertTrue("back to the attract screen", GameHost.waitState(5000, 46));
    }

    /**
     * The cursor skips row 2 (it has no entry) and wraps at both ends; the volume steps by 33 and
     * wraps, level 0 turns the sound flag off and any other level on.
     */
    @Test
    public void cursorAndVolumeSteps() throws Exception {
        openPause();
        GameHost.key(GameHost.UP);
        assertEquals("wraps to the last row", 5, item());
        GameHost.key(GameHost.DOWN);
        assertEquals("wraps to the first row", 0, item());
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        assertEquals("row 2 skipped down", 3, item());
        GameHost.key(GameHost.UP);
        assertEquals("row 2 skipped up", 1, item());
        int v = volume();
        GameHost.key(GameHost.LEFT);
        assertEquals("one step down", v == 0 ? 99 : v - 33, volume());
        while (volume() != 99) {
            GameHost.key(GameHost.RIGHT);
        }
        GameHost.key(GameHost.RIGHT);
        assertEquals("99 wraps to 0", 0, volume());
        assertFalse("0 is sound off", (Boolean) GameHost.get("soundReady"));
        GameHost.key(GameHost.LEFT);
        assertEquals("0 wraps to 99", 99, volume());
        assertTrue("99 is sound on", (Boolean) GameHost.get("soundReady"));
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitState(2000, 50));
    }

    /**
     * A declined question (right soft key) comes back to the pause menu: exit (28) asks question 7,
     * end game (32) question 36.
     */
    @Test
    public void declinedQuestionsReturnToThePauseMenu() throws Exception {
        int[][] rows = {{5, 7}, {3, 36}};
        for (int i = 0; i < rows.length; i++) {
            openPause();
            while (item() != rows[i][0]) {
                GameHost.key(GameHost.DOWN);
            }
            GameHost.key(GameHost.FIRE);
            assertTrue("question", GameHost.waitState(2000, 30));
            assertEquals("question asked", rows[i][1], item());
            assertEquals("asked from the pause menu", 33, ((Integer) GameHost.get("previousScreenState")).intValue());
            GameHost.key(GameHost.RIGHT_SOFT);
            assertTrue("back in the pause menu", GameHost.waitState(3000, 34));
            assertTrue(GameHost.running());
        }
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitState(2000, 50));
    }

    /** An accepted "main menu" (27, question 8) leaves the game through the rebuild steps of 31 to the main menu. */
    @Test
    public void mainMenuAcceptedLeavesTheGame() throws Exception {
        openPause();
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.UP);
        assertEquals("main menu row", 4, item());
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitState(2000, 30));
        GameHost.key(GameHost.FIRE);
        assertTrue("main menu", GameHost.waitState(8000, 18));
        assertEquals("no pending pause", -1, ((Integer) GameHost.get("lastPressed")).intValue());
    }
}
