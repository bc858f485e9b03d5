import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Table events (tile codes queued by the collision layer) score through handleCommand. Checked
 * with the ball resting on the plunger, where nothing else scores.
 */
public class ScoringTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
        if (!PlayTo.waitField("screenId", 15000, 8)) throw new AssertionError("plunger");
    }

    static long event(int tile) throws Exception {
        // handleCommand runs on this thread, so the difference is known when the call returns; the
        // plunger rest keeps other scoring out.
        long before = ((long[]) GameHost.get("scores"))[0];
        PlayTo.event(tile);
        return ((long[]) GameHost.get("scores"))[0] - before;
    }

    /** Top lanes 38-40: 50,000 each; lighting the third adds 500,000, and the set starts over.
     *  The first set also plays its event on the dot-matrix display (screen 12, event 10), whose
     *  script then hands the display back. */
    @Test
    public void topLanesAndTheirSet() throws Exception {
        assertEquals(50000L, event(38));
        assertEquals(50000L, event(39));
        // 50,000 for the lane plus 500,000 for the third of the set.
        assertEquals(550000L, event(40));
        assertEquals(12, PlayTo.screenId());
        assertEquals(10, ((int[]) GameHost.get("eventState"))[0]);
        // The set has started over, so the first lane again pays only 50,000.
        assertEquals(50000L, event(38));
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the event script to hand back screen 12.
        while (PlayTo.screenId() == 12 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("event screen handed back", PlayTo.screenId() != 12);
    }

    /** Standups 23-25: 1,010 each, the third of the bank adds 500,000; side targets 57-59 1,010;
     *  the bumper 61 1,020 every hit. */
    @Test
    public void targetsAndBumper() throws Exception {
        assertEquals(1010L, event(23));
        assertEquals(1010L, event(24));
        // 1,010 for the standup plus 500,000 for the third of the bank.
        assertEquals(501010L, event(25));
        // 57 hit a second time still pays 1,010; the side targets add no set bonus.
        for (int t : new int[] {57, 58, 59, 57}) {
            assertEquals("tile " + t, 1010L, event(t));
        }
        assertEquals(1020L, event(61));
        assertEquals(1020L, event(61));
    }
}
