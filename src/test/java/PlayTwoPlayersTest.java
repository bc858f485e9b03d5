import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players: when player 1's ball drains, player 2 takes the table with a score of 0 and a ball in the plunger lane. */
public class PlayTwoPlayersTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void playerTwoAfterPlayerOnesBall() throws Exception {
        PlayTo.table(1);
        assertEquals(2, Menus.intField("playerCount"));
        assertEquals(1, Menus.intField("currentPlayer"));
        assertTrue("ball rests on the plunger", PlayTo.waitField("screenId", 15000, 8));
        long t = System.currentTimeMillis() + 3000;
        while (((int[]) GameHost.get("posX"))[0] != 10752 && System.currentTimeMillis() < t) {
            Thread.sleep(10);
        }
        // a full charge (1 s) gives launch speed 38400
        // a key press is now and then missed by the host: the launch is tried once more
        for (int tries = 0; tries < 2 && ((int[]) GameHost.get("posY"))[0] > 200 * 64; tries++) {
            GameHost.hold(GameHost.KEY_5, 1200);
            long end = System.currentTimeMillis() + 3000;
            while (((int[]) GameHost.get("posY"))[0] > 200 * 64 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        assertTrue("player 1 launched", ((int[]) GameHost.get("posY"))[0] < 200 * 64);
        // the drain passes the table to player 2, whose score starts at 0
        assertTrue("player 2's turn", PlayTo.waitField("currentPlayer", 45000, 2));
        assertEquals(0L, ((long[]) GameHost.get("scores"))[0]);
        // timer 1 runs out and puts player 2's ball in the plunger lane
        assertTrue("player 2's ball", PlayTo.waitField("screenId", 15000, 8));
        assertEquals(1, Menus.intField("actorCount"));
        assertEquals(2, Menus.intField("currentPlayer"));
        assertTrue(GameHost.running());
    }
}
