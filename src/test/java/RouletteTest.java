import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mystery roulette: event 18 lights the hole for 10 s and event 28 (the hole) opens it (96),
 * it spins (97, 99) until 5 or shows its pick at once (98), then 100 pays the award it stopped on and play goes on (50) with the
 * award's message typed out on the display.
 */
public class RouletteTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
        if (!PlayTo.waitField("screenId", 15000, 8)) throw new AssertionError("plunger");
    }

    static long score() throws Exception {
        return ((long[]) GameHost.get("scores"))[0];
    }

    @Test
    public void spinStopsOnFiveAndPays() throws Exception {
        // Sent straight to handleCommand with the ball resting on the plunger: 18 lights the hole,
        // then 28 opens the roulette.
        PlayTo.event(18);
        PlayTo.event(28);
        assertTrue("roulette", GameHost.waitState(3000, 96, 97, 98, 99));
        // Score and lives are read after the roulette opens and before the award is paid.
        long before = score();
        int lives = Menus.intField("ballsLeft");
        // half the time (98) the award is shown at once; else the spin (99) waits for 5
        assertTrue("spinning or shown", GameHost.waitState(5000, 99, 100, 50));
        if (GameHost.state() == 99) {
            // Stops pressing once the award is paid (100) or play resumes (50).
            Menus.pressUntil(GameHost.KEY_5, 4000, 100, 50);
        }
        assertTrue("back to the table", GameHost.waitState(4000, 50));
        long paid = score() - before;
        int livesNow = Menus.intField("ballsLeft");
        // Two more seconds let the award's message finish typing before the running check.
        Thread.sleep(2000);
        assertTrue("still running after the award's message", GameHost.running());

        // The test sets no target, so this is the spin's own pick; awards above 2 are checked only
        // for matching rewardType.
        int award = Menus.intField("targetSlot");
        assertEquals("the award paid is the one the spin stopped on", award, Menus.intField("rewardType"));
        if (award == 0) {
            assertEquals("extra ball", lives + 1, livesNow);
        } else if (award == 1) {
            assertEquals(750000L, paid);
        } else if (award == 2) {
            assertEquals(300000L, paid);
        }
    }
}
