import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

/**
 * Game over, rank check and initials entry: a one-player game played to its last ball goes 80
 * (game over) -> 89/90 (final score) -> 92 (rank against the three table entries) -> 93
 * (initials) -> 94 (saved, 2 s) -> 45 (attract). The new entry stands in highScores /
 * highScoreNames and in record 1 of the settings store (scores at bytes 3..26, names at 216..224),
 * and a restart reads it back. Clearing the player's slot, as the next game does, is kept too.
 *
 * The points: while the first ball waits on the plunger, two sets of top lanes (events 38-40 of
 * the collision handler, 650,000 a set) beat the third entry; every ball is then launched and
 * left to drain, the roulette on its way stopping on a plain award, with the last chance (83-88) as
 * the game gives it.
 */
public class HighScoreEntryTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    static int[] ball(String f) throws Exception {
        return (int[]) GameHost.get(f);
    }

    /** From the main menu: one player, every ball launched and drained, to the final score (90). */
    static long playToFinalScore() throws Exception {
        Menus.pressUntil(GameHost.FIRE, 3000, 37, 39, 44, 45, 46);
        assertTrue("attract screen", GameHost.waitState(20000, 46));
        Thread.sleep(300);
        Menus.pressUntil(GameHost.FIRE, 3000, 47, 48, 49, 50);
        assertTrue("table", GameHost.waitState(5000, 50));
        assertTrue("ball on the plunger", PlayTo.waitField("screenId", 15000, 8));
        // Two sets are 2 × 650,000 = 1,300,000 points, above the 1,250,000 of the lowest default
        // entry.
        for (int set = 0; set < 2; set++) {
            for (int lane = 38; lane <= 40; lane++) {
                PlayTo.event(lane);
            }
        }
        return drainToFinalScore();
    }

    /** Every ball left is launched and drained, to the final score (90); returns bestScore. */
    static long drainToFinalScore() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        // The loop checks for a game-over state every 200 ms, for up to 5 minutes in all.
        while (!GameHost.waitState(200, 80, 81, 82, 89, 90) && System.currentTimeMillis() < end) {
            if (GameHost.state() >= 97 && GameHost.state() <= 99) {
                // This is set again on every round while the roulette (97-99) runs.
                GameHost.set("targetSlot", 2); // a plain award at the roulette keeps the game short
            }
            // A ball resting at the plunger's x (10752, cell 168) low in the lane is launched by
            // holding 5 for 1.2 s.
            if (GameHost.state() == 50 && ball("posX")[0] == 10752 && ball("posY")[0] >= 17400) {
                GameHost.hold(GameHost.KEY_5, 1200);
            }
        }
        assertTrue("game over after the last ball", GameHost.waitState(10000, 90));
        Thread.sleep(300); // 89 sets 90 first and reads the player slots after it, in the same frame
        return ((Long) GameHost.get("bestScore")).longValue();
    }

    static String initials() throws Exception {
        return new String((byte[]) GameHost.get("initials"));
    }

    static long[] table() throws Exception {
        // The table is copied, so a snapshot taken earlier does not follow later changes in the
        // engine's array.
        return ((long[]) GameHost.get("highScores")).clone();
    }

    static long storedScore(byte[] b, int i) {
        long v = 0;
        for (int k = 0; k < 8; k++) {
            // Each score is 8 bytes, big-endian, from byte 3 + 8i. Score 2 takes bytes 19..26.
            v = v << 8 | (b[3 + i * 8 + k] & 0xFF);
        }
        return v;
    }

    /** Presses a key on the entry screen and checks the letter under the cursor. */
    static void step(int code, char want) throws Exception {
        int cursor = Menus.intField("charCode");
        GameHost.key(code);
        Thread.sleep(150);
        assertEquals("letter after key " + code, want, (char) ((byte[]) GameHost.get("initials"))[cursor]);
    }

    @Test
    public void playedScoreEntersInitialsAndIsKept() throws Exception {
        long[] before = table();
        long score = playToFinalScore();
        assertTrue("score " + score, score > before[0]);
        // The lowest of the four drops out, and the rest stay in ascending order. With the
        // defaults plus 1,300,000 this gives {1,300,000, 10,000,000, 35,000,000} and rank 0.
        long[] all = {before[0], before[1], before[2], score};
        Arrays.sort(all);
        long[] want = {all[1], all[2], all[3]};
        int rank = Arrays.binarySearch(want, score);
        Menus.pressUntil(GameHost.KEY_5, 3000, 93, 45, 46);
        assertTrue("initials entry, in " + GameHost.state(), GameHost.waitState(2000, 93));
        // The rank is shown in the field tick.
        assertEquals("rank", rank, Menus.intField("tick"));
        assertEquals("___", initials());
        // From "___": right gives 'A' and right again 'B' at position 0. Key 5 moves on, and right
        // gives 'A' at 1. The left softkey moves on, and left from '_' gives 'Z' at 2. The result
        // is "BAZ".
        step(GameHost.RIGHT, 'A');
        step(GameHost.RIGHT, 'B');
        Menus.pressFor(GameHost.KEY_5, "charCode", 1);
        step(GameHost.RIGHT, 'A');
        Menus.pressFor(GameHost.LEFT_SOFT, "charCode", 2);
        step(GameHost.LEFT, 'Z');
        Menus.pressUntil(GameHost.KEY_5, 1000, 94);
        assertTrue("saved, then the attract screen", GameHost.waitState(4000, 46));
        // The store is read only after the fresh player slot has been written.
        Thread.sleep(500); // 45 saves a fresh player slot; the store is read once that is written

        assertArrayEquals(want, table());
        String[] names = (String[]) GameHost.get("highScoreNames");
        assertEquals("BAZ", names[rank]);
        byte[] rec = Menus.settings();
        for (int i = 0; i < 3; i++) {
            assertEquals("stored score " + i, want[i], storedScore(rec, i));
            // Names are 3 bytes each from byte 216, which makes bytes 216..224.
            assertEquals("stored name " + i, names[i], new String(rec, 216 + i * 3, 3));
        }
        // the next game (48) clears each player's slot: 87 bytes from byte 234 for player 1
        assertFalse(Arrays.equals(new byte[87], Arrays.copyOfRange(rec, 234, 321)));
        GameHost.call("clearLevelRecord", new Class[] {int.class}, new Object[] {1});
        assertArrayEquals("slot cleared", new byte[87], Arrays.copyOfRange(Menus.settings(), 234, 321));

        GameHost.stop();
        GameHost.start();
        // A second launch skips the language screen and may already be at the sound prompt (14).
        assertTrue("second launch", GameHost.waitState(20000, 140, 138, 139, 14));
        assertArrayEquals("table read back", want, table());
        assertEquals("BAZ", ((String[]) GameHost.get("highScoreNames"))[rank]);
        Menus.pressUntil(GameHost.FIRE, 3000, 14, 15);
        assertTrue("sound prompt", GameHost.waitState(15000, 14));
        Menus.pressUntil(GameHost.FIRE, 3000, 15, 118, 119, 120, 16, 18);
        // The title (119) may be passed without stopping, so fire is pressed only if it is shown.
        if (GameHost.waitState(8000, 119) && GameHost.state() == 119) {
            Menus.pressUntil(GameHost.FIRE, 3000, 120, 16, 18);
        }
        assertTrue("main menu", GameHost.waitState(5000, 18));
    }
}
