/*
 * Starts the game as a MIDlet. The first startApp gets the display, creates the engine, shows it
 * and runs it on its own thread. Later starts resume it, and pauses are passed to the engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftKKPB extends MIDlet {
    static GloftKKPB instance;

    public GloftKKPB() {
        instance = this;
    }

    static GameEngine engine = null;
    static Display display = null;
    static boolean started = false;

    public final void startApp() {
        if (!started){
         if (display == null) {
          display = Display.getDisplay(this);
         }
         if (engine == null) {
          engine = new GameEngine();
          display.setCurrent(engine);
          new Thread(engine).start();
         } else {
          GameEngine.resumeEngine();
         }	
         // Once set, every later startApp goes straight to resumeEngine.
         started = true;
         return;
        }
        GameEngine.resumeEngine();
    }

    public final void pauseApp() {
        engine.pauseEngine();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
