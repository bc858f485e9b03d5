import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two players: the "PLAYER n" banner is down once player 1 launches; when player 1's ball drains,
 * player 2 takes the table with a score of 0, the banner and a ball in the plunger lane. Played on
 * to game over with player 1 ahead (20,000,000 points added on the first ball), the initials entry
 * takes player 1's score, the best one, though player 2 played last.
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
        // Added with the ball still on the plunger, to player 1 (index 0), so player 1's total
        // stays ahead of anything player 2 scores.
        GameHost.call("addScore", new Class[] {long.class, int.class},
                new Object[] {Long.valueOf(20000000L), Integer.valueOf(0)}); // player 1 well ahead
        assertTrue("player 1 launched", PlayTo.launch());
        assertTrue("roulette", PlayTo.roulette(2));
        // the launch took the banner down; the message lines typed since leave it so
        assertFalse("no banner in the turn", (Boolean) GameHost.get("showPlayerBanner"));
        // the drain passes the table to player 2, whose score starts at 0
        assertTrue("player 2's turn", PlayTo.waitField("currentPlayer", 45000, 2));
        // scores[0] holds the current player's score, so after the handover it reads player 2's.
        assertEquals(0L, ((long[]) GameHost.get("scores"))[0]);
        assertTrue("banner for player 2", (Boolean) GameHost.get("showPlayerBanner"));
        // timer 1 runs out and puts player 2's ball in the plunger lane
        assertTrue("player 2's ball", PlayTo.waitField("screenId", 15000, 8));
        assertEquals(1, Menus.intField("actorCount"));
        assertEquals(2, Menus.intField("currentPlayer"));
        assertTrue(GameHost.running());

        long best = HighScoreEntryTest.drainToFinalScore();
        // bestIndex 0 means player 1, though player 2 played last.
        assertEquals("player 1 ahead", 0, Menus.intField("bestIndex"));
        assertTrue("player 2 played last", ((long[]) GameHost.get("scores"))[0] < best);
        // Presses 5 until initials entry (93) or the attract screens (45, 46); the assert below
        // tells which came.
        Menus.pressUntil(GameHost.KEY_5, 3000, 93, 45, 46);
        assertEquals("initials entry", 93, GameHost.state());
        // Each press waits for charCode to reach the given value before going on.
        Menus.pressFor(GameHost.KEY_5, "charCode", 1);
        Menus.pressFor(GameHost.KEY_5, "charCode", 2);
        Menus.pressUntil(GameHost.KEY_5, 1000, 94);
        long[] table = (long[]) GameHost.get("highScores");
        assertTrue("best score stored: " + Arrays.toString(table), Arrays.binarySearch(table, best) >= 0);
    }
}
