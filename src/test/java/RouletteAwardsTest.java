import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What the roulette's awards start, with the hole opened by its events (18, 28) as in RouletteTest:
 * award 7 lets the held ball go; award 9 starts the multiball event, whose mode (flag 4) brings two
 * more balls, and the first ball lost ends it through the event that pays the multiball total (5)
 * and clears the mode.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouletteAwardsTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
    }

    static int flags() throws Exception {
        return Menus.intField("stateFlags");
    }

    static boolean held() throws Exception {
        return ((int[]) GameHost.get("posX"))[0] >> 6 == 133 && PlayTo.posY0() >> 6 == 138;
    }

    /** Opens the roulette from the plunger and makes the spin stop on the given award. */
    static void spinTo(int award) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(GameHost.state() == 50 && PlayTo.screenId() == 8) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        PlayTo.event(18);
        PlayTo.event(28);
        assertTrue("roulette", GameHost.waitState(5000, 96, 97, 98, 99));
        assertTrue(GameHost.waitState(2000, 97, 98, 99));
        GameHost.set("targetSlot", award);
        Menus.pressUntil(GameHost.KEY_5, 8000, 50);
        assertEquals(award, Menus.intField("rewardType"));
    }

    @Test
    public void award7LetsTheHeldBallGo() throws Exception {
        spinTo(7);
        long end = System.currentTimeMillis() + 8000;
        while (held() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("ball let go", held());
    }

    @Test
    public void award9MultiballRunsAndEnds() throws Exception {
        spinTo(9);
        long end = System.currentTimeMillis() + 20000;
        while ((flags() & 4) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("multiball mode", (flags() & 4) != 0);
        assertTrue("three balls", PlayTo.waitField("actorCount", 5000, 3));
        end = System.currentTimeMillis() + 120000;
        while ((flags() & 4) != 0 && System.currentTimeMillis() < end && GameHost.running()) {
            if (PlayTo.screenId() == 8 && PlayTo.posY0() == 17408) {
                PlayTo.launch();
            }
            Thread.sleep(50);
        }
        assertEquals("multiball over", 0, flags() & 4);
        assertTrue(GameHost.running());
    }
}
