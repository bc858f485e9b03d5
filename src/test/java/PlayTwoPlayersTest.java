import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two players: the "PLAYER n" banner is down once player 1 launches; when player 1's ball drains,
 * player 2 takes the table with a score of 0, the banner and a ball in the plunger lane.
 */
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
        PlayTo.toPlunger();
        assertTrue("player 1 launched", PlayTo.launch());
        assertTrue("roulette", PlayTo.roulette(2));
        // the launch took the banner down; the message lines typed since leave it so
        assertFalse("no banner in the turn", (Boolean) GameHost.get("showPlayerBanner"));
        // the drain passes the table to player 2, whose score starts at 0
        assertTrue("player 2's turn", PlayTo.waitField("currentPlayer", 45000, 2));
        assertEquals(0L, ((long[]) GameHost.get("scores"))[0]);
        assertTrue("banner for player 2", (Boolean) GameHost.get("showPlayerBanner"));
        // timer 1 runs out and puts player 2's ball in the plunger lane
        assertTrue("player 2's ball", PlayTo.waitField("screenId", 15000, 8));
        assertEquals(1, Menus.intField("actorCount"));
        assertEquals(2, Menus.intField("currentPlayer"));
        assertTrue(GameHost.running());
    }
}
