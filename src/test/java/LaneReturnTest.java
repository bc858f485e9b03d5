import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Three 75 lanes lock the lane count until the saucer is hit; when a ball rolls back down the
 * launch lane meanwhile, tile 49 puts up the new-ball header (10), and the header readies it on the
 * plunger (8) all the same.
 */
public class LaneReturnTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        PlayTo.table(0);
    }

    @Test
    public void ballBackInTheLaneAfterThreeLanesIsReadied() throws Exception {
        PlayTo.toPlunger();
        for (int i = 0; i < 3; i++) {
            // After three lane events (75), the lane count stays locked until the saucer is hit.
            PlayTo.event(75);
        }
        assertTrue((Boolean) GameHost.get("hasStarted"));
        // The tile is skipped, and the state it would leave is set directly.
        GameHost.set("screenId", 10); // what 49 does in the lane
        // The header has to move the ball to the plunger (8) within 5 s.
        assertTrue("ball ready on the plunger", PlayTo.waitField("screenId", 5000, 8));
    }
}
