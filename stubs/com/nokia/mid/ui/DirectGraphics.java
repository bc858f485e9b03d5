// Stand-in for the phone's com.nokia.mid.ui, written for this project: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/** Image drawing with flips and counter-clockwise rotations; see DirectUtils for the mapping. */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** manipulation: FLIP_HORIZONTAL and/or FLIP_VERTICAL, or'ed with at most one ROTATE_* (or 0). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
