import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game over, rank check and initials entry: a game ended through the pause menu goes 80 (game
 * over) -> 89/90 (final score) -> 92 (rank against the three table entries) -> 93 (initials) ->
 * 94 (saved, 2 s) -> 45 (attract). The new entry stands in highScores / highScoreNames and in
 * record 1 of "KingKongPinball" (scores at bytes 3..26, names at 216..224), and a restart reads
 * it back.
 *
 * How the score is reached: ball play is not usable yet, and "end game" (36) starts a fresh game
 * state (newGame) before 80 saves the player's slot, so the slot that 89 reads back holds 0. The
 * points are therefore given with the game's own GameEngine.addScore(points, 0) on the final
 * score screen (90), after 89's read and before 92's rank check, which reads scores[0].
 */
public class HighScoreEntryTest {
    static final int SLOT = 0;

    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    /** From the main menu or the attract screen: play, pause, end game, to the final score (90). */
    static void toFinalScore() throws Exception {
        if (GameHost.state() == 18) {
            Menus.pressUntil(GameHost.FIRE, 3000, 37, 39, 44, 45, 46);
        }
        assertTrue("attract screen", GameHost.waitState(20000, 46));
        Thread.sleep(300);
        Menus.pressUntil(GameHost.FIRE, 3000, 47, 48, 49, 50);
        assertTrue("table", GameHost.waitState(5000, 50));
        Menus.pressUntil(GameHost.LEFT_SOFT, 3000, 34);
        Menus.pressFor(GameHost.DOWN, "currentItem", 1);
        Menus.pressFor(GameHost.DOWN, "currentItem", 3);
        Menus.pressUntil(GameHost.FIRE, 3000, 30);
        Menus.pressUntil(GameHost.KEY_5, 3000, 36, 80, 81, 82, 89, 90);
        assertTrue("final score", GameHost.waitState(10000, 90));
        Thread.sleep(300); // 89 sets 90 first and reads the player slots after it, in the same frame
    }

    /** Ends a game with the given score and leaves the final score screen with 5. */
    static void endGameWith(long points) throws Exception {
        toFinalScore();
        GameHost.call("addScore", new Class[] {long.class, int.class}, new Object[] {points, SLOT});
        Menus.pressUntil(GameHost.KEY_5, 3000, 93, 45, 46);
    }

    static String initials() throws Exception {
        return new String((byte[]) GameHost.get("initials"));
    }

    static long[] table() throws Exception {
        return ((long[]) GameHost.get("highScores")).clone();
    }

    static long storedScore(byte[] b, int i) {
        long v = 0;
        for (int k = 0; k < 8; k++) {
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
    public void newBestScoreEntersInitialsAndIsKept() throws Exception {
        long[] before = table();
        long score = before[2] + 1000000L;
        endGameWith(score);
        assertTrue("initials entry, in " + GameHost.state() + " score " + ((long[]) GameHost.get("scores"))[0], GameHost.waitState(2000, 93));
        assertEquals("new top entry", 2, Menus.intField("tick"));
        assertEquals("___", initials());
        step(GameHost.RIGHT, 'A');
        step(GameHost.RIGHT, 'B');
        Menus.pressFor(GameHost.KEY_5, "charCode", 1);
        step(GameHost.RIGHT, 'A');
        Menus.pressFor(GameHost.LEFT_SOFT, "charCode", 2);
        step(GameHost.LEFT, 'Z');
        Menus.pressUntil(GameHost.KEY_5, 1000, 94);
        assertTrue("saved, then the attract screen", GameHost.waitState(4000, 45, 46));

        long[] want = {before[1], before[2], score};
        assertArrayEquals(want, table());
        String[] names = (String[]) GameHost.get("highScoreNames");
        assertEquals("BAZ", names[2]);
        byte[] rec = Menus.settings();
        for (int i = 0; i < 3; i++) {
            assertEquals("stored score " + i, want[i], storedScore(rec, i));
            assertEquals("stored name " + i, names[i], new String(rec, 216 + i * 3, 3));
        }

        GameHost.stop();
        GameHost.start();
        assertTrue("second launch", GameHost.waitState(20000, 140, 138, 139, 14));
        assertArrayEquals("table read back", want, table());
        assertEquals("BAZ", ((String[]) GameHost.get("highScoreNames"))[2]);
        Menus.pressUntil(GameHost.FIRE, 3000, 14, 15);
        assertTrue("sound prompt", GameHost.waitState(15000, 14));
        Menus.pressUntil(GameHost.FIRE, 3000, 15, 118, 119, 120, 16, 18);
        if (GameHost.waitState(8000, 119) && GameHost.state() == 119) {
            Menus.pressUntil(GameHost.FIRE, 3000, 120, 16, 18);
        }
        assertTrue("main menu", GameHost.waitState(5000, 18));
    }
}
