/*
 * Starts a new home on table 0, readies the ball on the plunger and checks the cheat is off, then
 * types the sequence with each key expected to advance cheatStep by one. Star is pressed until the
 * last item lights, and all eight unlocked flags must then be set.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cheat mode: off in a new game, turned on in play by # 7 9 0 #; then * lights all eight
 * items.
 */
public class CheatTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
    }

    @Test
    public void keySequenceTurnsTheCheatOnAndStarLightsTheItems() throws Exception {
        PlayTo.toPlunger();
        assertFalse("off with the ball on the plunger", (Boolean) GameHost.get("cheatEnabled"));

        int[] sequence = {GameHost.POUND, GameHost.KEY_7, GameHost.KEY_9, GameHost.KEY_0, GameHost.POUND};
        for (int i = 0; i < sequence.length; i++) {
            // The i-th key must raise cheatStep to i + 1.
            Menus.pressFor(sequence[i], "cheatStep", i + 1);
        }
        assertTrue("on after # 7 9 0 #", (Boolean) GameHost.get("cheatEnabled"));

        boolean[] items = (boolean[]) GameHost.get("unlockedFlags");
        // The loop rereads items[7] from the array the engine sets, stopping early once it lights;
        // three presses at most.
        for (int tries = 0; tries < 3 && !items[7]; tries++) {
            GameHost.key(GameHost.STAR);
        }
        for (int i = 0; i < 8; i++) {
            assertTrue("item " + i, items[i]);
        }
    }
}
