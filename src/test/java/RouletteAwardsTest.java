import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The roulette reached by play, and what its awards start: the launched ball lights the roulette
 * (18, on the top arc) and falls into the hole (28), which holds it while the spin runs. Awards 10
 * and 11 start the two dot-matrix games; award 7 lets the held ball go; award 9 starts the
 * multiball event, whose mode (flag 4) brings two more balls, and the first ball lost ends it
 * through the event that pays the multiball total (5) and clears the mode; the event serves a ball,
 * and after it the next ball is readied on the plunger.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouletteAwardsTest {
    /**
     * One game serves all three tests; name order runs award10And11, then award7, then award9,
     * each starting from the ball the one before left.
     */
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
        // Shifting right by 6 drops the fraction; (133, 138) in pixels is where the hole holds the
        // ball.
        return ((int[]) GameHost.get("posX"))[0] >> 6 == 133 && PlayTo.posY0() >> 6 == 138;
    }

    /**
     * Waits until a ball rests on the plunger, ready (mode 8); a roulette on the way stops on an
     * extra ball (0), so a ball lost on the way does not end the game before the multiball.
     */
    static boolean ready(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Ready needs play (50), mode 8 and y 272 (17408) all at once.
        while (!(GameHost.state() == 50 && PlayTo.screenId() == 8 && PlayTo.posY0() == 17408)
                && System.currentTimeMillis() < end) {
            if (GameHost.state() >= 97 && GameHost.state() <= 99) {
                // An extra ball (0) here keeps lives from running out before the later tests.
                GameHost.set("targetSlot", 0);
            }
            Thread.sleep(50);
        }
        // Checked again after the loop, so a timeout gives false.
        return PlayTo.screenId() == 8 && PlayTo.posY0() == 17408;
    }

    /** Launches the ball from the plunger; it must reach the roulette, stopped on the given award. */
    static void spinTo(int award) throws Exception {
        assertTrue("ball ready", ready(60000));
        assertTrue(PlayTo.launch());
        assertTrue("roulette from play", PlayTo.toRoulette());
        assertTrue("ball held in the hole", held());
        assertTrue(PlayTo.roulette(award));
    }

    /**
     * The end of each game serves a ball launched by itself, which reaches the roulette again; the
     * last one gives an extra ball (0), so the game lasts through the tests after it.
     */
    @Test
    public void award10And11StartTheDotMatrixGames() throws Exception {
        spinTo(10);
        for (int award = 10; award <= 11; award++) {
            assertTrue("dot-matrix intro", GameHost.waitState(10000, 102));
            // Award 10 leads to game 60 and award 11 to game 57, each found in previousScreenState
            // once the intro (102) shows.
            int game = award == 10 ? 60 : 57;
            assertEquals("game of award " + award, game, Menus.intField("previousScreenState"));
            DotMatrixGameTest.endGame(game);
            // After game 60 the served ball's roulette stops on 11, starting the next pass; after
            // game 57 it stops on an extra ball.
            assertTrue("served ball at the roulette", PlayTo.roulette(award == 10 ? 11 : 0));
        }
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
        // Waits up to 20 s for the multiball flag (4).
        while ((flags() & 4) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("multiball mode", (flags() & 4) != 0);
        assertTrue("three balls", PlayTo.waitField("actorCount", 5000, 3));
        end = System.currentTimeMillis() + 120000;
        while ((flags() & 4) != 0 && System.currentTimeMillis() < end && GameHost.running()) {
            // Any ball back on the plunger during multiball is launched again, so the mode can end
            // by a ball being lost.
            if (PlayTo.screenId() == 8 && PlayTo.posY0() == 17408) {
                PlayTo.launch();
            }
            if (GameHost.state() >= 97 && GameHost.state() <= 99) {
                // Award 2 so a roulette met during multiball starts nothing else.
                GameHost.set("targetSlot", 2);
            }
            Thread.sleep(50);
        }
        assertEquals("multiball over", 0, flags() & 4);
        assertTrue("next ball readied", ready(60000));
        assertTrue(GameHost.running());
    }
}
