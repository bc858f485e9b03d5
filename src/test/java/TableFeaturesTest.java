import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The table's collision layer holds the feature cells on the ball's way: launched from the start,
 * the ball lights the roulette (18, top arc), falls from the bumper through its gate (69) into the
 * hole (28), which holds it while the roulette spins; no table event is handed to the game on
 * that way.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableFeaturesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
    }

    /** Plays until the screen is one of the given ones, launching each ball that rests on the plunger. */
    static boolean playUntil(long ms, int... states) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && GameHost.running()) {
            if (GameHost.waitState(200, states)) {
                return true;
            }
            if (GameHost.state() == 50 && PlayTo.screenId() == 8 && PlayTo.posY0() == 17408) {
                PlayTo.launch();
            }
        }
        return false;
    }

    static int posX0() throws Exception {
        return ((int[]) GameHost.get("posX"))[0];
    }

    /**
     * Launched, the ball reaches the roulette and is held in the hole; the award the spin stops on
     * is made 7, the one that turns off the speed effects, and the ball must still leave the hole.
     */
    @Test
    public void launchedBallReachesTheRouletteAndLeavesTheHole() throws Exception {
        assertTrue("roulette from play", playUntil(60000, 96, 97, 98, 99));
        assertEquals("ball held in the hole", 133, posX0() >> 6);
        assertEquals("ball held in the hole", 138, PlayTo.posY0() >> 6);
        assertTrue(GameHost.waitState(2000, 97, 98, 99));
        GameHost.set("targetSlot", 7);
        Menus.pressUntil(GameHost.KEY_5, 8000, 50);
        assertEquals(7, Menus.intField("rewardType"));
        long end = System.currentTimeMillis() + 8000;
        while (posX0() >> 6 == 133 && PlayTo.posY0() >> 6 == 138 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("ball let go", posX0() >> 6 == 133 && PlayTo.posY0() >> 6 == 138);
    }

    /**
     * Three 75 lanes lock the lane count until the saucer is hit; a ball that rolls back down the
     * lane meanwhile crosses 49, which puts up the new-ball header (10), and can be launched again.
     */
    @Test
    public void afterThreeLanesABallBackInTheLaneCanBeLaunched() throws Exception {
        PlayTo.toPlunger();
        for (int i = 0; i < 3; i++) {
            PlayTo.event(75);
        }
        assertTrue((Boolean) GameHost.get("hasStarted"));
        GameHost.set("screenId", 10); // what 49 does in the lane
        assertTrue("ball ready on the plunger", PlayTo.waitField("screenId", 5000, 8));
        assertTrue("launched", PlayTo.launch());
    }
}
