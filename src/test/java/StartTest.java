import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet starts in its host, and the engine thread steps through the logo and loading. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    @Test
    public void engineRunsLogoThenLoading() throws Exception {
        // State 2 is the logo.
        assertTrue("logo", GameHost.waitState(5000, 2));
        // the logo holds for 3 s, then the loading steps run by themselves
        assertTrue("loading", GameHost.waitState(10000, 5, 7, 8));
        assertTrue("language screen of a first launch", GameHost.waitState(10000, 11));
        // Image 5 is set once loading is done.
        assertNotNull("images loaded", ((Object[]) GameHost.get("images"))[5]);
        assertTrue(GameHost.running());
    }
}
