/*
 * Tests share one launch and run in name order, so each test leans on what the previous one left
 * behind: recording players put in the game's track slots stay there, and later tests read track
 * 5, 3 and 6 back by casting the slot to Rec. A Rec is placed in a slot before the call that plays
 * it, so whatever the game does with that slot's player lands in the Rec's counters. The last test
 * checks the sound flag that the hide/show test turned back on.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Rules of playMidi/playSfx/setVolume and of hiding the canvas, on one launch resting in the
 * main menu (tests run in name order). MicroEmulator's VolumeControl keeps no level, so a track's
 * player is put in place beforehand as a recording player; the game's code then drives it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundRulesTest {
    /** Records what the game does with a player. */
    public static class Rec implements Player, VolumeControl {
        /**
         * Level -1 means setLevel was never called; starts counts every start call, so a track
         * left running can be told apart from one started twice.
         */
        int state = REALIZED, level = -1, loops, starts;

        public void realize() { }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; starts++; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long t) { return t; }
        public long getMediaTime() { return 0; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "audio/midi"; }
        public void setLoopCount(int n) { loops = n; }
        public void addPlayerListener(PlayerListener l) { }
        public void removePlayerListener(PlayerListener l) { }
        public Control[] getControls() { return new Control[] {this}; }
        /**
         * Answering the "VolumeControl" lookup with itself routes the game's volume setting into
         * level.
         */
        public Control getControl(String type) { return "VolumeControl".equals(type) ? this : null; }
        public void setMute(boolean m) { }
        public boolean isMuted() { return false; }
        public int setLevel(int l) { level = l; return l; }
        public int getLevel() { return level; }
    }

    static final Class[] I = {int.class}, III = {int.class, int.class, int.class},
            IIII = {int.class, int.class, int.class, int.class};

    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
        // The main menu is reached with the menu music, track 9, already playing, which the first
        // test relies on.
        MoreGamesTest.toMenu();
    }

    static Player[] tracks() throws Exception {
        return (Player[]) GameHost.get("midiPlayer");
    }

    static Rec put(Player[] slots, int n) {
        Rec r = new Rec();
        slots[n] = r;
        return r;
    }

    /**
     * The middle argument 1 shows up as the player's loop count in the first test.
     */
    static void playMidi(int track, int priority) throws Exception {
        GameHost.call("playMidi", III, new Object[] {track, 1, priority});
    }

    static void setVolume(int v) throws Exception {
        GameHost.call("setVolume", I, new Object[] {v});
    }

    static int curMidi() throws Exception {
        return ((Integer) GameHost.get("curMidi")).intValue();
    }

    @Test
    public void a_aTrackPlaysAloneAtTheVolumeLevel() throws Exception {
        Player menuMusic = tracks()[9];
        assertEquals(Player.STARTED, menuMusic.getState());
        // The volume is set before the player is put in place, so the level the Rec gets must come
        // from the stored volume.
        setVolume(33);
        Rec r = put(tracks(), 5);
        playMidi(5, 100);
        assertEquals("level = volume", 33, r.level);
        assertEquals(1, r.loops);
        assertEquals(Player.STARTED, r.state);
        assertEquals(5, curMidi());
        assertEquals("the menu music is closed", Player.CLOSED, menuMusic.getState());
        assertNull(tracks()[9]);
        // Asking again for the track that is already playing, at the same priority, must not call
        // start a second time, so starts stays 1.
        playMidi(5, 100);
        assertEquals("the playing track is not restarted", 1, r.starts);
    }

    @Test
    public void b_aLowerPriorityWaitsAndAnEqualOneTakesOver() throws Exception {
        Rec five = (Rec) tracks()[5];
        Rec one = put(tracks(), 1);
        // Priority 60 is below the playing track's 100, so nothing starts and track 5 goes on.
        playMidi(1, 60); // track 1's priority is below the 100 of the playing track
        assertEquals(0, one.starts);
        assertEquals(Player.STARTED, five.state);
        assertEquals(5, curMidi());
        Rec three = put(tracks(), 3);
        setVolume(99);
        // An equal priority takes over: track 5 is closed and track 3 gets the volume set just
        // before, 99.
        playMidi(3, 100);
        assertEquals(Player.STARTED, three.state);
        assertEquals(99, three.level);
        assertEquals(Player.CLOSED, five.state);
        assertEquals(3, curMidi());
    }

    @Test
    public void c_effectsPlayAtTheirShareOfTheVolumeOrNotAtAllWithoutAPlayer() throws Exception {
        Rec three = (Rec) tracks()[3];
        // AMR effects: MicroEmulator makes no player for audio/amr; the effect is skipped
        GameHost.call("playSfx", IIII, new Object[] {2, 1, 100, 100});
        assertNull(((Player[]) GameHost.get("sfxPlayers"))[2]);
        assertEquals("the music goes on", Player.STARTED, three.state);
        Rec click = put((Player[]) GameHost.get("sfxPlayers"), 2);
        setVolume(66);
        // The third argument is the effect's share of the volume: 50 percent of 66 gives level 33.
        GameHost.call("playSfx", IIII, new Object[] {2, 1, 50, 100});
        assertEquals("50% of 66", 33, click.level);
        assertEquals(Player.STARTED, click.state);
        assertEquals("one sound at a time", Player.CLOSED, three.state);
    }

    @Test
    public void d_volumeZeroMutes() throws Exception {
        // Volume 0 clears soundReady, and while it is cleared playMidi does not start the track;
        // setting 33 again lets the same call start it at that level.
        setVolume(0);
        assertEquals(Boolean.FALSE, GameHost.get("soundReady"));
        Rec six = put(tracks(), 6);
        playMidi(6, 100);
        assertEquals(0, six.starts);
        setVolume(33);
        playMidi(6, 100);
        assertEquals(1, six.starts);
        assertEquals(33, six.level);
    }

    @Test
    public void e_hidingTheCanvasMutesAndShowingGivesSoundBack() throws Exception {
        Rec six = (Rec) tracks()[6];
        Object canvas = MIDletBridge.getMIDletAccess(GameHost.midlet).getDisplayAccess().getCurrent();
        // hideNotify and showNotify are called by reflection on the current displayable, as the
        // platform does when the canvas is hidden or shown again.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(Boolean.FALSE, GameHost.get("soundReady"));
        // Any state below STARTED counts, since the game may stop or deallocate the player.
        assertTrue("stopped", six.state < Player.STARTED);
        Rec seven = put(tracks(), 7);
        playMidi(7, 100);
        assertEquals("no sound while hidden", 0, seven.starts);
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertEquals(Boolean.TRUE, GameHost.get("soundReady"));
        playMidi(7, 100);
        assertEquals(1, seven.starts);
    }

    @Test
    public void f_soundStaysOnWhenTheTableStarts() throws Exception {
        assertTrue("menu", GameHost.waitState(8000, 18));
        while (((Integer) GameHost.get("currentItem")).intValue() != 0) {
            GameHost.key(GameHost.UP);
        }
        GameHost.key(GameHost.FIRE);
        assertTrue("table view", GameHost.waitState(15000, 44, 45, 46));
        // The table view may already have moved on to 45 or 46; only state 44 needs a FIRE press.
        if (GameHost.state() == 44) {
            GameHost.key(GameHost.FIRE);
        }
        assertTrue("attract", GameHost.waitState(8000, 46));
        GameHost.key(GameHost.FIRE);
        assertTrue("play", GameHost.waitState(8000, 50));
        // One second of play gives the table's start-up code time to run before the flag is read.
        Thread.sleep(1000);
        assertEquals(50, GameHost.state());
        assertEquals("the table's header leaves the sound flag alone", Boolean.TRUE, GameHost.get("soundReady"));
    }
}
