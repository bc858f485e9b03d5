// Stand-in for the phone's com.nokia.mid.ui, written for this project: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * MIDP transform for a Nokia manipulation. Nokia rotates counter-clockwise and then flips;
     * MIDP mirrors (about the vertical axis) and then rotates clockwise. State: the image is
     * mirrored if m, then turned k quarters clockwise.
     */
    static int transform(int manipulation) {
        int rotate = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        int k = (4 - rotate / 90) % 4;
        boolean m = false;
        if ((manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0) { // M * Rcw(k) = Rcw(-k) * M
            k = (4 - k) % 4;
            m = !m;
        }
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) { // V = Rcw(2) * M
            k = (6 - k) % 4;
            m = !m;
        }
        if (m) {
            return new int[] {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
                    Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}[k];
        }
        return new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
                Sprite.TRANS_ROT180, Sprite.TRANS_ROT270}[k];
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation),
                    x, y, anchor);
        }
    }
}
