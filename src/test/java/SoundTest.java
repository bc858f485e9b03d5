import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Music: with sound on, the title starts /BGM.pak track 9 as an MMAPI MIDI player, and it goes on
 * playing in the main menu; setting the volume to 0 in the options stops it and turns sound off.
 * (This machine has no audio line: MicroEmulator still makes the MIDI player and reports its
 * states, but its VolumeControl is a stub that keeps level 0, so SoundRulesTest checks the level.)
 */
public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHost.newHome();
        GameHost.start();
    }

    static Player track(int n) throws Exception {
        return ((Player[]) GameHost.get("midiPlayer"))[n];
    }

    @Test
    public void titleMusicPlaysIntoTheMenuAndVolumeZeroStopsIt() throws Exception {
        MoreGamesTest.toMenu();
        Player menuMusic = track(9);
        assertNotNull("track 9 has a player", menuMusic);
        assertEquals("audio/midi", menuMusic.getContentType());
        assertEquals("menu music playing", Player.STARTED, menuMusic.getState());
        assertEquals(9, ((Integer) GameHost.get("curMidi")).intValue());
        // A fresh home starts at volume 66.
        assertEquals(66, ((Integer) GameHost.get("volume")).intValue());

        // Each press waits until currentItem reaches the given row; row 3 opens the options.
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 1);
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 2);
        MoreGamesTest.press(GameHost.DOWN, "currentItem", 3);
        GameHost.key(GameHost.FIRE);
        assertTrue("options", GameHost.waitState(5000, 20));
        assertEquals("volume row", 0, ((Integer) GameHost.get("currentItem")).intValue());
        // One LEFT lowers the volume by 33: 66 to 33, then to 0.
        MoreGamesTest.press(GameHost.LEFT, "volume", 33);
        assertEquals(Boolean.TRUE, GameHost.get("soundReady"));
        MoreGamesTest.press(GameHost.LEFT, "volume", 0);
        assertEquals("sound off", Boolean.FALSE, GameHost.get("soundReady"));
        // Stopped means any state below STARTED.
        assertTrue("music stopped", menuMusic.getState() < Player.STARTED);
        RecordStore rs = Menus.store(true);
        // Byte 0 of record 1 holds the volume.
        assertEquals("volume 0 stored", 0, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }
}
