/*
 * Builds a copy of the .jad with every URL-IGP value set to DEL, then launches that copy headless
 * with file-based record stores. It keeps the MIDlet and its class loader in GameHost so the test
 * can read the game's fields. The test then walks the shortened main menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** With every URL-… property set to DEL, the main menu has no "more games" row. */
public class MoreGamesHiddenTest {
    @BeforeClass
    public static void start() throws Exception {
        String jad = new String(Files.readAllBytes(new File("target/pinball.jad").toPath()), "UTF-8");
        FileWriter w = new FileWriter("target/pinball_del.jad");
        // Each "URL-IGPn: value" line keeps its key through $1, so "URL-IGP7: anything" becomes
        // "URL-IGP7: DEL".
        w.write(jad.replaceAll("(URL-IGP\\d+): .*", "$1: DEL"));
        w.close();
        GameHost.newHome();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file", "target/pinball_del.jad"});
        // These are set by hand because this launch does not go through GameHost.start.
        GameHost.midlet = MIDletBridge.getCurrentMIDlet();
        GameHost.loader = GameHost.midlet.getClass().getClassLoader();
    }

    @Test
    public void menuSkipsTheRowAndItsBadge() throws Exception {
        MoreGamesTest.toMenu();
        assertEquals(Boolean.TRUE, GameHost.get("igpDisabled"));
        assertNull("no badge", GameHost.get("igpNewImage"));
        // Without the row the menu has six rows, so up from the first row wraps to 5, and down
        // from 5 wraps to 0.
        MoreGamesTest.press(GameHost.UP, "currentItem", 5);
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 0);
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 1);
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 2);
        GameHost.key(GameHost.FIRE);
        assertTrue("the third row is the options", GameHost.waitState(5000, 19, 20));
    }
}
