import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Nudge: 1, 3 and 2 push the table, but not while the ball rests in the launch lane; the second
 * nudge (within 2 s of the last) warns and the third tilts. The tilted ball drains, also when it
 * takes the left outlane (41, which a tilt sends down the middle), and the game goes on: the next
 * ball comes untilted to the plunger and launches.
 */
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
}
