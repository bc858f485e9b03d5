import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's collision layer holds the feature cells on the ball's way: launched from the start,
 * the ball lights the roulette (18, top arc), falls from the bumper through its gate (69) into the
 * hole (28), which holds it while the roulette spins. The test hands no table event to the game.
 */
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

    @Test
    public void launchedBallReachesTheRoulette() throws Exception {
        assertTrue("roulette from play", playUntil(60000, 96, 97, 98, 99));
        assertEquals("ball held in the hole", 133, ((int[]) GameHost.get("posX"))[0] >> 6);
        assertEquals("ball held in the hole", 138, PlayTo.posY0() >> 6);
        Menus.pressUntil(GameHost.KEY_5, 6000, 50, 102);
        assertTrue(GameHost.running());
    }
}
