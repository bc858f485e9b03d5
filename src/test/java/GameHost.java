import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game from target/pinball.jad in MicroEmulator's headless host, as a phone would run it.
 * The MIDlet's classes live in the host's own class loader, so their static fields are read by
 * reflection. Record stores are files under a fresh home folder, so a second start finds them.
 */
final class GameHost {
    static MIDlet midlet;
    static ClassLoader loader;
    static final Vector messages = new Vector();

    static void newHome() throws Exception {
        // The temp file only reserves a unique name; deleting it and making a folder there gives
        // an empty home.
        File home = File.createTempFile("pinball", "home");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    static void start() throws Exception {
        // The listener is added only while no message has been recorded.
        if (messages.isEmpty()) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
        }
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", "file", "target/pinball.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // GameEngine has to be looked up through the MIDlet's own loader, not the test's.
        loader = midlet.getClass().getClassLoader();
    }

    /** Ends the MIDlet as the phone does when the user leaves it. */
    static void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        Thread.sleep(300);
    }

    static Object get(String name) throws Exception {
        // The true argument runs GameEngine's static initialisers. Only static fields can be read,
        // hence get(null).
        Field f = Class.forName("GameEngine", true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, int value) throws Exception {
        Field f = Class.forName("GameEngine", true, loader).getDeclaredField(name);
        f.setAccessible(true);
        // The field must take an int value, or setInt throws.
        f.setInt(null, value);
    }

    static void setBoolean(String name, boolean value) throws Exception {
        Field f = Class.forName("GameEngine", true, loader).getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(null, value);
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = Class.forName("GameEngine", true, loader).getDeclaredMethod(name, types);
        m.setAccessible(true);
        // Only static methods can be called. Primitive arguments are passed boxed, and a result
        // comes back boxed.
        return m.invoke(null, args);
    }

    static boolean running() {
        // After destroyApp or an exit, the current MIDlet is no longer this one.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases a key; the engine sees it on its next frames. */
    static void key(int code) throws Exception {
        // Each key takes about 300 ms: 150 ms down and 150 ms after the release.
        hold(code, 150);
    }

    static void hold(int code, long ms) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        da.keyPressed(code);
        Thread.sleep(ms);
        da.keyReleased(code);
        // The pause after the release lets the engine see the key up before the next press.
        Thread.sleep(150);
    }

    /** Waits until the screen state is one of the given ones; false on time-out. */
    static boolean waitState(long ms, int... states) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The wait gives up at once, returning false, when the MIDlet stops running.
        while (System.currentTimeMillis() < end && running()) {
            int s = state();
            for (int i = 0; i < states.length; i++) {
                if (s == states[i]) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The navigation keys and softkeys are negative codes; digits, * and # are their character
     * codes ('0' is 48).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57, STAR = 42, POUND = 35;
}
