import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cradle on a held flipper: 6 holds the right flipper up (dirState[1] 2). Two slow balls that
 * meet there set the side's flag and swap headings (angles of a 256-step circle, 64 for +y); a
 * ball within 10 of the flipper's spot (cell 112, 255) is then held still while the key is down.
 */
public class FlipperTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void heldRightFlipperHoldsTheBallAtItsSpot() throws Exception {
        PlayTo.table(0);
        PlayTo.toPlunger();
        assertTrue("launched", PlayTo.launch());
        // hold blocks for 1500 ms, so it runs on its own thread while the ball is placed and
        // watched.
        Thread flipper = new Thread() {
            public void run() {
                try {
                    GameHost.hold(GameHost.KEY_6, 1500);
                } catch (Exception e) {
                }
            }
        };
        flipper.start();
        assertTrue("flipper up", waitUp());
        // the flag two slow balls set when they meet on the raised flipper
        GameHost.setBoolean("hasRightPlayer", true);
        // These are the engine's own arrays, so the writes below move the running ball.
        int[] x = (int[]) GameHost.get("posX"), y = (int[]) GameHost.get("posY");
        // Positions are in 1/64 of a cell: 115*64 = 7360 is 3 cells from the spot's x of 112,
        // within the 10 allowed.
        x[0] = 115 * 64;
        y[0] = 255 * 64;
        ((int[]) GameHost.get("velX"))[0] = 0;
        ((int[]) GameHost.get("velY"))[0] = 0;
        // After 100 ms the ball sits where it is held. Another 500 ms must leave it there, all
        // still within the 1500 ms hold.
        Thread.sleep(100);
        int atX = x[0], atY = y[0];
        Thread.sleep(500);
        assertEquals("held at x", atX, x[0]);
        assertEquals("held at y", atY, y[0]);
        flipper.join();
    }

    /**
     * This waits up to 1 s for the right flipper to be up, then checks once more so that a late
     * change still counts.
     */
    static boolean waitUp() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (((int[]) GameHost.get("dirState"))[1] != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return ((int[]) GameHost.get("dirState"))[1] == 2;
    }

    @Test
    public void steepDirectionKeepsTheHeadingOfItsAxis() throws Exception {
        Class[] ii = {int.class, int.class};
        // With one component 3 and the other 1000, the heading stays that of the axis: 64, a
        // quarter of the 256-step circle.
        assertEquals(64, GameHost.call("atan2Angle", ii, new Object[] {3, 1000}));
    }
}
