import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

/**
 * Steps shared by the menu tests: a first launch up to the main menu, keys that are pressed again
 * when the engine missed them, and the record stores.
 */
final class Menus {
    /** Main-menu rows with the more-games entry shown (the .jad lists URL-IGP properties). */
    static final int PLAY = 0, OPTIONS = 3, HELP = 4, ABOUT = 5, EXIT = 6;

    /** Fresh store, first launch: English, sound on, title, then the main menu. */
    static void firstLaunchToMenu() throws Exception {
        GameHost.newHome();
        GameHost.start();
        assertTrue("language screen", GameHost.waitState(25000, 11));
        pressUntil(GameHost.FIRE, 3000, 140, 138, 139);
        assertTrue("sound prompt", GameHost.waitState(15000, 14));
        pressUntil(GameHost.FIRE, 3000, 15, 118, 119, 120, 16, 18);
        assertTrue("title", GameHost.waitState(8000, 119, 120, 16, 18));
        if (GameHost.state() == 119) {
            pressUntil(GameHost.FIRE, 3000, 120, 16, 18);
        }
        assertTrue("main menu", GameHost.waitState(5000, 18));
    }

    static int item() throws Exception {
        return intField("currentItem");
    }

    static int intField(String name) throws Exception {
        return ((Integer) GameHost.get(name)).intValue();
    }

    /**
     * Presses a key until the named int field has the wanted value (the engine reads keys from a
     * frame snapshot and now and then misses a press).
     */
    static void pressFor(int code, String field, int want) throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            GameHost.key(code);
            long end = System.currentTimeMillis() + 400;
            while (System.currentTimeMillis() < end) {
                if (intField(field) == want) {
                    return;
                }
                Thread.sleep(10);
            }
        }
        assertEquals(field + " after key " + code, want, intField(field));
    }

    /** Presses a key until the screen state is one of the given ones (or the MIDlet has ended). */
    static void pressUntil(int code, long ms, int... states) throws Exception {
        for (int tries = 0; tries < 3; tries++) {
            GameHost.key(code);
            if (GameHost.waitState(ms, states) || !GameHost.running()) {
                return;
            }
        }
        fail("state " + GameHost.state() + " after key " + code);
    }

    /** Presses a key once and checks that the field did not change. */
    static void pressKeeps(int code, String field) throws Exception {
        int before = intField(field);
        GameHost.key(code);
        Thread.sleep(250);
        assertEquals(field + " stays after key " + code, before, intField(field));
    }

    /** Moves the main-menu cursor to a row and selects it. */
    static void menuSelect(int row, int... states) throws Exception {
        assertTrue("main menu", GameHost.waitState(8000, 18));
        while (item() != row) {
            pressFor(GameHost.DOWN, "currentItem", (item() + 1) % 7);
        }
        pressUntil(GameHost.FIRE, 3000, states);
    }

    static byte[] settings() throws Exception {
        RecordStore rs = store(true);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    /**
     * Opens the settings store or the more-games store, whichever the game made: of its two stores,
     * the more-games one has the name ending in "igp".
     */
    static RecordStore store(boolean settings) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith("igp") != settings) {
                return RecordStore.openRecordStore(names[i], false);
            }
        }
        fail(settings ? "no settings store" : "no more-games store");
        return null;
    }

    static String text(int id) throws Exception {
        return new String(((byte[][]) GameHost.get("stringTable"))[id]);
    }
}
