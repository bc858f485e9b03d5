import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nudge: 1, 3 and 2 push the table, but not while the ball rests in the launch lane; the second
 * nudge (within 2 s of the last) warns and the third tilts.
 */
public class NudgeTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    static int posY0() throws Exception {
        return ((int[]) GameHost.get("posY"))[0];
    }

    @Test
    public void noNudgeInTheLaneThirdNudgeTilts() throws Exception {
        PlayTo.table(0);
        assertTrue("ball rests on the plunger", PlayTo.waitField("screenId", 15000, 8));
        long t = System.currentTimeMillis() + 3000;
        while (((int[]) GameHost.get("posX"))[0] != 10752 && System.currentTimeMillis() < t) {
            Thread.sleep(10);
        }
        Menus.pressKeeps(GameHost.KEY_1, "nudgeCount");

        for (int tries = 0; tries < 2 && posY0() > 200 * 64; tries++) {
            GameHost.hold(GameHost.KEY_5, 1200);
            long end = System.currentTimeMillis() + 3000;
            while (posY0() > 200 * 64 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        assertTrue("launched", posY0() < 200 * 64);
        Menus.pressFor(GameHost.KEY_1, "nudgeCount", 1);
        assertFalse(((Boolean) GameHost.get("tilted")).booleanValue());
        Menus.pressFor(GameHost.KEY_3, "nudgeCount", 2);
        assertFalse(((Boolean) GameHost.get("tilted")).booleanValue());
        Menus.pressFor(GameHost.KEY_2, "nudgeCount", 3);
        Thread.sleep(200);
        assertTrue("tilted", ((Boolean) GameHost.get("tilted")).booleanValue());
    }
}
