import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One player: the new ball rolls into the plunger lane, 5 launches it, it scores on the way round
 * the table, the roulette it reaches is stopped on a plain score award (2), and it drains; the next
 * ball comes back to the plunger with one life less. The drain saves the player's state and reads
 * it back; the slot lights it reloads leave cells 0-2 as they were.
 */
public class PlayOnePlayerTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void launchScoreDrainNextBall() throws Exception {
        PlayTo.table(0);
        // the new ball rolls from (158,265) into the plunger rest (168,272) and waits there (mode 8)
        PlayTo.toPlunger();
        // posX and posY hold pixels times 64, so 10752 is x 168 and 17408 is y 272, the plunger
        // rest.
        assertEquals(10752, ((int[]) GameHost.get("posX"))[0]);
        assertEquals(17408, PlayTo.posY0());
        assertEquals("no score before the launch", 0L, ((long[]) GameHost.get("scores"))[0]);
        // Read before the launch, so after the drain exactly one life less is expected.
        int lives = Menus.intField("ballsLeft");

        assertTrue("ball left the lane upwards", PlayTo.launch());
        long end = System.currentTimeMillis() + 4000;
        // Polls up to 4 s for the first score; on timeout the loop just ends and the assert below
        // reports it.
        while (((long[]) GameHost.get("scores"))[0] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        long score = ((long[]) GameHost.get("scores"))[0];
        assertTrue("top lanes score 50,000 each", score >= 50000 && score % 10 == 0);
        // Stopping on award 2 keeps the roulette from changing the lives counted below.
        assertTrue("roulette", PlayTo.roulette(2));

        // no flippers: the ball drains; the next ball comes to the plunger, one life less
        PlayTo.waitField("ballsLeft", 45000, lives - 1);
        assertEquals("a life is used", lives - 1, Menus.intField("ballsLeft"));
        assertEquals("one player", 1, Menus.intField("currentPlayer"));
        assertTrue("score kept", ((long[]) GameHost.get("scores"))[0] >= score);
        // Mode 8 with state 50 shows the next ball has come to the plunger and play has not ended.
        assertTrue("next ball in the plunger", PlayTo.waitField("screenId", 15000, 8));
        assertEquals(50, GameHost.state());
        assertArrayEquals("cells 0-2", new byte[3], Arrays.copyOf((byte[]) GameHost.get("cellTypes"), 3));
        assertTrue(GameHost.running());
    }
}
