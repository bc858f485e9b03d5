// Stand-in for the phone's com.nokia.mid.ui, written for this project: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {

    /**
     * Commands can be added here, unlike Nokia's FullCanvas, whose addCommand throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
