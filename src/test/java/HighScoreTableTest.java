import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The high-score table (21/22) from the options: on a new store it shows the code's three
 * defaults with their names, best first, as stored in the settings record; the right softkey
 * goes back to the options.
 */
public class HighScoreTableTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
    }

    /**
     * Each score is 8 bytes, big-endian, from byte 3 + 8i.
     */
    static long storedScore(byte[] b, int i) {
        long v = 0;
        for (int k = 0; k < 8; k++) {
            v = v << 8 | (b[3 + i * 8 + k] & 0xFF);
        }
        return v;
    }

    @Test
    public void newStoreShowsTheDefaultsBestFirst() throws Exception {
        Menus.menuSelect(Menus.OPTIONS, 20);
        // Down twice from the first row reaches row 3, the high-score table.
        Menus.pressFor(GameHost.DOWN, "currentItem", 2);
        Menus.pressFor(GameHost.DOWN, "currentItem", 3);
        Menus.pressUntil(GameHost.FIRE, 3000, 22);

        long[] scores = (long[]) GameHost.get("highScores");
        String[] names = (String[]) GameHost.get("highScoreNames");
        // row i shows entry 2 - i: the best score on top
        assertArrayEquals(new long[] {1250000L, 10000000L, 35000000L}, scores);
        assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, names);
        assertTrue(scores[2] >= scores[1] && scores[1] >= scores[0]);

        byte[] rec = Menus.settings();
        for (int i = 0; i < 3; i++) {
            assertEquals("stored score " + i, scores[i], storedScore(rec, i));
            // Names are 3 bytes each from byte 216.
            assertEquals("stored name " + i, names[i], new String(rec, 216 + i * 3, 3));
        }

        // 19 passes on the way back to the options (20).
        Menus.pressUntil(GameHost.RIGHT_SOFT, 3000, 19, 20);
        assertTrue("back in the options", GameHost.waitState(2000, 20));
    }
}
