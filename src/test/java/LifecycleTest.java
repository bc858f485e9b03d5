import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Interruptions of a game in play. hideNotify saves the sound flag, mutes and stops the frames;
 * showNotify restores the flag and the table opens the pause menu. The MIDlet's pauseApp stops
 * the frames, and a later startApp resumes them into the pause menu.
 */
public class LifecycleTest {
    @BeforeClass
    public static void start() throws Exception {
        Menus.firstLaunchToMenu();
        Thread.sleep(300);
        PauseMenuTest.toPlay();
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(GameHost.midlet);
    }

    /** Calls hideNotify or showNotify on the engine canvas, as the phone does. */
    static void notify(String name) throws Exception {
        // getMethod finds public methods only, so the engine canvas has to declare both of them
        // public.
        Displayable d = access().getDisplayAccess().getCurrent();
        Method m = d.getClass().getMethod(name);
        m.invoke(d);
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) GameHost.get(name)).booleanValue();
    }

    static long frameTime() throws Exception {
        return ((Long) GameHost.get("currentTime")).longValue();
    }

    /** Back to the table through "resume" if a test left the pause menu open. */
    static void backToTable() throws Exception {
        // The only other state a test leaves behind is the pause menu (34); fire there resumes
        // play.
        if (GameHost.state() != 50) {
            assertTrue(GameHost.waitState(3000, 34));
            GameHost.key(GameHost.FIRE);
            assertTrue("table", GameHost.waitState(3000, 50));
        }
    }

    @Test
    public void hideShowAndPauseStartOpenThePauseMenu() throws Exception {
        backToTable();
        assertTrue("sound on in play", flag("soundReady"));
        notify("hideNotify");
        assertFalse("muted", flag("soundReady"));
        assertTrue("frames stopped", flag("paintSuspended"));
        // The time is read once any frame already in progress has finished.
        Thread.sleep(100); // a frame already running ends
        long t = frameTime();
        Thread.sleep(500);
        // currentTime is stamped by each frame; 500 ms without a change means no frame ran.
        assertEquals("no frame while hidden", t, frameTime());
        assertEquals(50, GameHost.state());
        notify("showNotify");
        assertTrue("sound flag restored", flag("soundReady"));
        assertTrue("pause menu", GameHost.waitState(3000, 34));
        assertEquals("resume goes back to play", 50, ((Integer) GameHost.get("resumeState")).intValue());
        GameHost.key(GameHost.FIRE);
        assertTrue("play goes on", GameHost.waitState(3000, 50));

        // pauseApp and startApp are called directly, as the phone would call them.
        access().pauseApp();
        assertTrue("frames stopped", flag("paintSuspended"));
        Thread.sleep(100);
        t = frameTime();
        Thread.sleep(500);
        assertEquals("no frame while paused", t, frameTime());
        access().startApp();
        assertFalse(flag("paintSuspended"));
        assertTrue("pause menu after startApp", GameHost.waitState(3000, 34));
        GameHost.key(GameHost.FIRE);
        assertTrue("play goes on", GameHost.waitState(3000, 50));
        assertTrue(GameHost.running());
    }

    /** The table's header modes leave the sound flag alone: it stays on through play. */
    @Test
    public void soundStaysOnInPlay() throws Exception {
        backToTable();
        long end = System.currentTimeMillis() + 2000;
        // The flag is checked every 5 ms for 2 s, so a brief drop during a header would also fail.
        while (System.currentTimeMillis() < end) {
            assertTrue("sound on", flag("soundReady"));
            Thread.sleep(5);
        }
    }

    /**
     * A show without a hide before it changes nothing; the sound flag that was off stays off
     * through a hide and show; a key held when the screen is hidden is released.
     */
    @Test
    public void soundFlagAndKeysAcrossAnInterruption() throws Exception {
        backToTable();
        // This show comes with no hide before it.
        notify("showNotify");
        Thread.sleep(300);
        assertEquals("no pause without a hide", 50, GameHost.state());
        assertFalse(flag("wasInterrupted"));

        // The key is held down across the hide and released only after the show.
        access().getDisplayAccess().keyPressed(GameHost.LEFT);
        Thread.sleep(200);
        // Volume 0 makes the saved sound flag off before the hide.
        GameHost.call("setVolume", new Class[] {int.class}, new Object[] {Integer.valueOf(0)});
        notify("hideNotify");
        byte[] held = (byte[]) GameHost.get("heldKeys");
        for (int i = 0; i < held.length; i++) {
            assertEquals("key " + i + " released", 0, held[i]);
        }
        notify("showNotify");
        access().getDisplayAccess().keyReleased(GameHost.LEFT);
        assertFalse("sound stays off", flag("soundReady"));
        assertTrue("pause menu", GameHost.waitState(3000, 34));
        // The volume goes back to 66 for the other tests, which run in no fixed order.
        GameHost.call("setVolume", new Class[] {int.class}, new Object[] {Integer.valueOf(66)});
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitState(3000, 50));
    }

    /** Hidden while the pause menu is open, the menu rebuilds itself (33) on the first row. */
    @Test
    public void pauseMenuRebuildsAfterAnInterruption() throws Exception {
        backToTable();
        GameHost.key(GameHost.LEFT_SOFT);
        assertTrue(GameHost.waitState(3000, 34));
        // Moving the cursor off row 0 makes the rebuild's return to row 0 visible.
        Menus.pressFor(GameHost.DOWN, "currentItem", 1);
        notify("hideNotify");
        notify("showNotify");
        // 33 passes in a few frames; its rebuild puts the cursor back on the first row
        assertTrue("rebuilds on the first row", PlayTo.waitField("currentItem", 2000, 0));
        assertTrue(GameHost.waitState(2000, 34));
        GameHost.key(GameHost.FIRE);
        assertTrue(GameHost.waitState(3000, 50));
    }
}
