import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multiball from play: the launched ball reaches the roulette, whose award 9 starts the multiball
 * event; its mode (flag 4) brings two more balls, and the first ball lost ends it through the
 * event that pays the multiball total (5), after which one ball plays on.
 */
public class MultiballTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
    }

    static int flags() throws Exception {
        return Menus.intField("stateFlags");
    }

    @Test
    public void rouletteMultiballRunsAndEnds() throws Exception {
        PlayTo.toPlunger();
        assertTrue(PlayTo.launch());
        assertTrue("roulette", GameHost.waitState(30000, 97, 98, 99));
        GameHost.set("targetSlot", 9);
        Menus.pressUntil(GameHost.KEY_5, 8000, 50);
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
        assertEquals("play goes on", 50, GameHost.state());
    }
}
