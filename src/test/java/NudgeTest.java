import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Nudge: 1, 3 and 2 push the table, but not while the ball rests in the launch lane; the second
 * nudge (within 2 s of the last) warns and the third tilts. The tilted ball drains, also when it
 * takes the left outlane (41, which a tilt sends down the middle), and the game goes on: the next
 * ball comes untilted to the plunger and launches.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NudgeTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void noNudgeInTheLaneThirdNudgeTiltsUntilTheBallIsLost() throws Exception {
        PlayTo.table(0);
        PlayTo.toPlunger();
        Menus.pressKeeps(GameHost.KEY_1, "nudgeCount");

        assertTrue("launched", PlayTo.launch());
        Menus.pressFor(GameHost.KEY_1, "nudgeCount", 1);
        assertFalse(((Boolean) GameHost.get("tilted")).booleanValue());
        Menus.pressFor(GameHost.KEY_3, "nudgeCount", 2);
        assertFalse(((Boolean) GameHost.get("tilted")).booleanValue());
        Menus.pressFor(GameHost.KEY_2, "nudgeCount", 3);
        Thread.sleep(200);
        assertTrue("tilted", ((Boolean) GameHost.get("tilted")).booleanValue());
        PlayTo.event(41);

        assertTrue("tilted ball drains", PlayTo.waitField("ballsLeft", 60000, 1));
        PlayTo.toPlunger();
        assertFalse("next ball untilted", ((Boolean) GameHost.get("tilted")).booleanValue());
        assertEquals(0, Menus.intField("nudgeCount"));
        assertTrue("next ball launched", PlayTo.launch());
    }

    /** Waits for the ball's car (state 1, set by the outlane) to arrive at its end. */
    static boolean arrived(int ball) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while ((((int[][]) GameHost.get("carCache"))[ball][2] & 7) == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return (((int[][]) GameHost.get("carCache"))[ball][2] & 7) != 1;
    }

    /**
     * The left outlane (41) brings the ball back to the plunger, and the third starts the stage
     * (flag 8), which serves its balls one by one. A stage ball that takes the outlane is removed
     * once, when it arrives at the outlane's end, so the next ball lost takes only itself. In the
     * stage the ball it gives back is shot up the lane, also when it arrives after the other ball
     * drained and before the next is served (5 launches nothing once two balls are up), so the
     * stage's balls drain and the stage ends with a ball on the plunger. A last stage ball that
     * comes back to the plunger another way is launched, as a user would.
     */
    @Test
    public void outlaneInTheStageRemovesTheBallOnce() throws Exception {
        for (int k = 0; k < 3; k++) {
            PlayTo.event(41);
            if (k < 2) {
                assertTrue("outlane car arrives", arrived(0));
                PlayTo.toPlunger();
                assertTrue("launched", PlayTo.launch());
            }
        }
        long end = System.currentTimeMillis() + 20000;
        while (!(Menus.intField("actorCount") == 2 && PlayTo.posY0() < 200 * 64
                && ((int[]) GameHost.get("posY"))[1] < 200 * 64) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("stage", (Menus.intField("stateFlags") & 8) != 0);
        assertEquals("two stage balls in play", 2, Menus.intField("actorCount"));
        GameHost.call("handleCommand", new Class[] {int.class, int.class, boolean.class},
                new Object[] {Integer.valueOf(12), Integer.valueOf(1), Boolean.TRUE});
        PlayTo.event(41);
        assertTrue("outlane car arrives", arrived(0));

        int count = Menus.intField("actorCount");
        int now;
        end = System.currentTimeMillis() + 30000;
        while ((now = Menus.intField("actorCount")) >= count && System.currentTimeMillis() < end) {
            count = now;
            Thread.sleep(5);
        }
        assertEquals("the next ball lost takes one ball", count - 1, now);

        end = System.currentTimeMillis() + 60000;
        while ((Menus.intField("stateFlags") & 8) != 0 && System.currentTimeMillis() < end) {
            if (Menus.intField("playState") == 0 && ((int[]) GameHost.get("posX"))[0] == 10752) {
                PlayTo.launch();
            }
            Thread.sleep(10);
        }
        assertEquals("the stage's balls drain and it ends", 0, Menus.intField("stateFlags") & 8);
        PlayTo.toPlunger();
        assertEquals("a ball comes to the plunger", 10752, ((int[]) GameHost.get("posX"))[0]);
    }
}
