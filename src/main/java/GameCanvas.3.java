import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen state is kept in statics. Up to four cars live in parallel arrays indexed by slot
 * 0..3. Positions are in 1/64 pixel: screen x = (x>>6) - offsetX + 1 and y = (y>>6) - offsetY +
 * 29, inside the play clip (1, 27, 174, 176).
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    static byte mode2;
    public static boolean running = true;
    static boolean paused2;
    static boolean running2;
    static boolean musicOn2;
    static int languageIndex;
    static boolean gameOver;
    static byte[] keyBuffer;
    static int cursor;
    static int lives;
    static int frameDelta;
    static int lives3;
    static int menuIndex2;
    static SpriteAnimator backgroundSprite;
    static SpriteAnimator[] actors;
    static SpriteAnimator arrowSprite;
    static SpriteAnimator playerSprite;
    static SpriteAnimator buttonYes;
    static SpriteAnimator bossSlot;
    static int charCode;
    static int attempts2;
    static int hitCount3;
    static long idleTimer;
    static boolean gameOver2;
    static int combo;
    static long cosTableValue;
    static int pageIndex;
    static int spriteCount;
    static short[] itemTypes;
    static short[] tileData;
    static byte[] imageData;
    static boolean[] carActive;
    static boolean[] carVisible;
    static boolean[] carFinished;
    static byte[] itemLevels;
    static int[] angleTable;
    static int inputFlags;
    static boolean autoDrive;
    static boolean busy;
    static int mode;
    static int blinkPhase;
    static int cameraY;
    static int hitCount2;
    static int lapTimer;
    static int bestTime;
    static int carIndex;
    static boolean boostOn;
    static int actionCode;
    static boolean brakeOn;
    static int[][] carCache;
    static int cursorLimit;
    static int screenId;
    static int activeUnits;
    static int actorCount;
    static int[] actorMode;
    static int[] actorPhase;
    static int[] posX;
    static int[] posY;
    static int[] prevCarX;
    static int[] prevCarY;
    static int[] actorSpeed;
    static int[] angleValues;
    static int[] velX;
    static int[] velY;
    static int[] carFlags;
    static int[] dirtyCars;
    static int cursorIndex;
    static int[] dirState;
    static int randomOffset;
    static int[] animTimes;
    static int[] animSpeeds;
    static int[] animStart;
    static int[] animEnd;
    static short[][] animFrames;
    static byte[][] animData;
    static int[] playerPos;
    static int bossHp;
    static boolean debugDraw;
    static int blendA;
    static int blendBase;
    static int blendTarget;
    static int bonusTimer2;
    static int hitY;
    static byte[] contactA;
    static byte[] contactB;
    static boolean lapOneDone;
    static boolean lapTwoDone;
    static int[][] messageQueue;
    static long messageStart;
    static int messageTick;
    static int cameraX;
    static int cameraY3;
    static long lastInputTime;
    static int shakeRangeX;
    static int shakeRangeY;
    static int shakeDirection;
    static byte[][] stringTable;
    static Image[] images;
    static int offsetX;
    static int offsetY;
    static int loadIdx;
    static int screenState;
    static long currentTime2;
    static Graphics graphics;
    
    /**
     * Frees race images, animations and layer data, and zeros the four car slots. System.gc() runs
     * last so the freed arrays can be reclaimed before the next load.
     */
    private static void resetRace() {
        releaseImageNow(0);
        releaseImageNow(1);
        releaseImageNow(2);
        releaseImageNow(18);
        releaseImageNow(15);
        releaseImageNow(16);
        releaseImageNow(16);
        releaseImageNow(21);
        unloadAnimation(6);
        unloadAnimation(5);
        unloadAnimation(15);
        unloadAnimation(14);
        GameCanvas.mode = 0;
        for (int i = 0; i < 4; ++i) {
            GameCanvas.actorSpeed[i] = 0;
            GameCanvas.angleValues[i] = 0;
            GameCanvas.velX[i] = 0;
            GameCanvas.velY[i] = 0;
            GameCanvas.posX[i] = 0;
            GameCanvas.posY[i] = 0;
            GameCanvas.actorCount = 0;
            GameCanvas.prevCarX[i] = 0;
            GameCanvas.prevCarY[i] = 0;
        }
        updateBossPhase();
        GameCanvas.animTimes = null;
        GameCanvas.animSpeeds = null;
        GameCanvas.animStart = null;
        GameCanvas.animEnd = null;
        // animData is cleared under the animFrames check, so the two must be set or null together.
        if (GameCanvas.animFrames != null) {
            for (int i = 0; i < GameCanvas.animFrames.length; ++i) {
                GameCanvas.animFrames[i] = null;
            }
            GameCanvas.animFrames = null;
            for (int i = 0; i < GameCanvas.animData.length; ++i) {
                GameCanvas.animData[i] = null;
            }
            GameCanvas.animData = null;
        }
        unloadAnimation(1);
        unloadAnimation(10);
        unloadAnimation(11);
        GameCanvas.dirState = null;
        if (GameCanvas.itemTypes != null) {
            GameCanvas.itemTypes = null;
        }
        if (GameCanvas.tileData != null) {
            GameCanvas.tileData = null;
        }
        if (GameCanvas.imageData != null) {
            GameCanvas.imageData = null;
        }
        GameCanvas.spriteCount = 0;
        GameCanvas.carActive = null;
        GameCanvas.carFinished = null;
        GameCanvas.carVisible = null;
        GameCanvas.itemLevels = null;
        System.gc();
    }
    
    /**
     * Layer 0 draws the track image scrolled by offsetX/offsetY. Other layers call selectTile for
     * every car on layer 0.
     */
    private static void drawCarLayer(final int n) {
        GameCanvas.graphics.setClip(1, 27, 174, 176);
        if (n == 0) {
            GameCanvas.graphics.drawImage(GameCanvas.images[0], -GameCanvas.offsetX + 0 + 1, -GameCanvas.offsetY + 27 + 2, 20);
        }
        else {
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                if (GameCanvas.actorMode[i] == 0) {
                    selectTile(GameCanvas.posX[i], GameCanvas.posY[i]);
                }
            }
        }
    }
    
    /**
     * b selects the first row (string 57), otherwise the second (string 24). The markers sit at x
     * 4 and 158, 20 px lower for the second row.
     */
    private static void drawResultPanel(final boolean b) {
        GameCanvas.graphics.setClip(0, 80, 176, 42);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 80, 176, 40);
        drawPanel(0, 82, 176, 40, 6291456);
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        drawBar(18, 158, 82, 20, 13, b ? 0 : 1, true);
        drawTextLine(new String(GameCanvas.stringTable[57]).toUpperCase(), 0, 5, 88, 84, 17);
        drawTextLine(new String(GameCanvas.stringTable[24]).toUpperCase(), 0, 5, 88, 104, 17);
        GameCanvas.buttonYes.paintAt(4, 84 + (b ? 0 : 20) - 2);
        GameCanvas.buttonYes.paintAt(158, 84 + (b ? 0 : 20) - 2);
    }
    
    // Decodes one row of a run-length encoded layer into the buffer; rows from 305 on are cleared instead
    private static void drawRleLayer(final int n, final int n2, final int n3, int n4, final byte[] array, final int n5) {
        try {
            if (n2 >= 305) {
                if (n5 < 0) {
                    return;
                }
                // The clear is trimmed so it stays inside array.
                if (n5 + (n4 - n3) >= array.length) {
                    n4 = array.length - 1 - n5 + n3;
                }
                int n6 = n5 + (n4 - n3);
                while (--n6 >= n5) {
                    array[n6] = 0;
                }
                return;
            }
            int n6;
            // Column and row are made relative to the layer origin. Anything before the origin
            // clamps to 0.
            if ((n6 = n3 - GameCanvas.animStart[n]) < 0) {
                n6 = 0;
            }
            final int n7 = n4 - GameCanvas.animStart[n];
            int n8;
            if ((n8 = n2 - GameCanvas.animEnd[n]) < 0) {
                n8 = 0;
            }
            byte n9 = 0;
            // The layer is split into cells 16 columns wide, with (animTimes>>4)+1 cells per row.
            // n11 starts at the cell's first column, so skipped columns still use up run length.
            // Example: animTimes 100 gives 7 cells per row, so row 2, column 40 is cell 2*7+2 =
            // 16, starting at column 32.
            int n10 = n6 >> 4;
            int n11 = n10 << 4;
            final int n12 = GameCanvas.animTimes[n];
            int n13 = n8 * ((n12 >> 4) + 1) + n10;
            // animFrames gives each cell's offset in animData. The byte there is the run count,
            // followed by (length minus one, value) pairs.
            byte n14 = GameCanvas.animData[n][GameCanvas.animFrames[n][n13]];
            int n15 = GameCanvas.animData[n][GameCanvas.animFrames[n][n13] + 1] + 1;
            byte[] array2 = GameCanvas.animData[n];
            short n16 = GameCanvas.animFrames[n][n13];
            int n17 = 1;
            runs:
            while (true) {
                final byte b = array2[n16 + n17 + 1];
                while (n11 < n7) {
                    // Columns left of the requested start are decoded but not written.
                    if (n11 >= n6) {
                        int n18;
                        // Out-of-range buffer indices land in the first or last slot instead of
                        // throwing.
                        if ((n18 = n11 - n6 + n5) < 0) {
                            n18 = 0;
                        }
                        else if (n18 >= array.length) {
                            n18 = array.length - 1;
                        }
                        array[n18] = b;
                    }
                    ++n11;
                    if (--n15 == 0) {
                        // After the cell's last run, decoding moves to the next cell to the right
                        // and the same column counter continues.
                        if (++n9 >= n14) {
                            ++n10;
                            n13 = n8 * ((n12 >> 4) + 1) + n10;
                            n14 = GameCanvas.animData[n][GameCanvas.animFrames[n][n13]];
                            n9 = 0;
                        }
                        n15 = GameCanvas.animData[n][GameCanvas.animFrames[n][n13] + ((n9 << 1) + 1)] + 1;
                        array2 = GameCanvas.animData[n];
                        n16 = GameCanvas.animFrames[n][n13];
                        n17 = (n9 << 1) + 1;
                        continue runs;
                    }
                }
                return;
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }
    
    private static void drawCar(final int n) {
        if (GameCanvas.actorSpeed[n] == 0) {
            GameCanvas.actors[n].setVariant(0);
        }
        GameCanvas.graphics.setClip(1, 27, 174, 176);
        // The direction sequence follows the sign of velX (1 when moving right, 0 otherwise) only
        // while frameNo is below 2. Once a later sequence finishes, the car is stopped and not
        // painted this frame.
        if (!GameCanvas.busy && GameCanvas.actors[n].pendingImage != 18) {
            int n2;
            if (GameCanvas.velX[n] > 0) {
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            if (GameCanvas.actors[n].frameNo < 2) {
                GameCanvas.actors[n].setSequence(n2);
            }
            else if (GameCanvas.actors[n].animDone) {
                GameCanvas.actors[n].setSequence(0);
                stopCar(n);
                return;
            }
        }
        // The trail is drawn when autoDrive is on without brake, the speed is above 25600 and
        // rateOf(n, 4) is 0, or whenever autoDrive and busy are both on. From pixel row 280 down,
        // the plain sprite is drawn instead.
        if ((GameCanvas.actorSpeed[n] > 25600 && rateOf(n, 4) == 0 && GameCanvas.autoDrive && !GameCanvas.brakeOn) || (GameCanvas.autoDrive && GameCanvas.busy)) {
            if (GameCanvas.posY[n] >> 6 < 280) {
                drawCarTrail(n);
            }
            else {
                GameCanvas.actors[n].paintAt((GameCanvas.posX[n] >> 6) - GameCanvas.offsetX + 0 + 1, (GameCanvas.posY[n] >> 6) - GameCanvas.offsetY + 27 + 2);
            }
        }
        else {
            GameCanvas.actors[n].paintAt((GameCanvas.posX[n] >> 6) - GameCanvas.offsetX + 0 + 1, (GameCanvas.posY[n] >> 6) - GameCanvas.offsetY + 27 + 2);
        }
        // Saved after painting so the next frame's trail spacing uses this frame's movement.
        GameCanvas.prevCarX[n] = GameCanvas.posX[n];
        GameCanvas.prevCarY[n] = GameCanvas.posY[n];
    }
    
    private static void drawCarTrail(final int n) {
        final int n2 = 0;
        final int n3 = 0;
        final int n4 = GameCanvas.posX[n] - GameCanvas.prevCarX[n];
        final int n5 = GameCanvas.posY[n] - GameCanvas.prevCarY[n];
        // Each ghost steps back 6/16 of the last frame's movement, farthest first, using sequences
        // 9 down to 6. Example: dx 640 (10 px) gives 240 per step, placing ghosts 3.75, 7.5 and
        // 11.25 px behind; i 0 sits on the car itself.
        for (int n6 = (n4 >> 4) * 6, n7 = (n5 >> 4) * 6, i = 3; i > -1; --i) {
            GameCanvas.actors[n].setSequence(6 + i);
            GameCanvas.actors[n].paintAt((GameCanvas.posX[n] - n6 * i >> 6) - GameCanvas.offsetX + 0 + 1, (GameCanvas.posY[n] - n7 * i >> 6) - GameCanvas.offsetY + 27 + 2);
        }
        GameCanvas.actors[n].setSequence(0);
        // Bit 1 of bossHp toggles the variant every two calls. Particles come from car 0's
        // position on the same beat.
        GameCanvas.actors[n].setVariant((GameCanvas.bossHp & 0x2) >> 1);
        if (GameCanvas.busy && (GameCanvas.bossHp & 0x2) == 0x2) {
            initParticle(GameCanvas.posX[0] >> 6, GameCanvas.posY[0] >> 6, 1, 1, 16747008, 16722432, true, 300, 0, 360, 1000, 0);
        }
        GameCanvas.actors[n].paintAt((GameCanvas.posX[n] >> 6) - GameCanvas.offsetX + 0 + 1, (GameCanvas.posY[n] >> 6) - GameCanvas.offsetY + 27 + 2);
        ++GameCanvas.bossHp;
    }
    
    private static void drawScene(final boolean b, final boolean b2) {
        // initDirState is rebuilt whenever there are no cars or the state is not 50.
        if (GameCanvas.actorCount == 0 || GameCanvas.screenState != 50) {
            initDirState();
        }
        for (int i = 0; i < GameCanvas.activeUnits; ++i) {
            if (GameCanvas.screenState != 74) {
                if (i == 1) {
                    // Gauge fraction in 1/256 from lives out of 1000, before scaleValue. After
                    // scaling, 256 gives menuIndex2 38400 and a 14 pixel drop, and 128 gives 19200
                    // and 7.
                    GameCanvas.loadIdx = (GameCanvas.lives << 8) / 1000;
                    GameCanvas.loadIdx = scaleValue(GameCanvas.loadIdx, 8);
                    GameCanvas.menuIndex2 = 38400 * GameCanvas.loadIdx >> 8;
                    GameCanvas.loadIdx = GameCanvas.loadIdx * 14 >> 8;
                    // clipRect intersects the current clip. drawCarLayer resets the clip next, so
                    // this 10x10 window limits only the sprite below.
                    GameCanvas.graphics.clipRect(164 - GameCanvas.offsetX + 0 + 1, 283 - GameCanvas.offsetY + 27 + 2, 10, 10);
                    GameCanvas.backgroundSprite.animate(87 - GameCanvas.offsetX + 0 + 1, 146 - GameCanvas.offsetY + 27 + 2 + GameCanvas.loadIdx, 1, 2, 31, 0);
                }
            }
            drawCarLayer(i);
            GameCanvas.graphics.setClip(1, 27, 174, 176);
            drawTiles(i, b2);
            if (GameCanvas.screenState != 46) {
                if (!b2) {
                    if (i == 0) {
                        GameCanvas.arrowSprite.paint(87 - GameCanvas.offsetX + 0 + 1, 146 - GameCanvas.offsetY + 27 + 2, true);
                    }
                }
            }
            if (i == 1 && (GameCanvas.inputFlags & 0x200) != 0x0) {
                updateActors2();
            }
            if (b) {
                for (int n = 0; n < GameCanvas.actorCount; ++n) {
                    // Each car is drawn with the layer it belongs to. Cars below pixel row 284 are
                    // skipped.
                    if (GameCanvas.actorMode[n] == i && GameCanvas.posY[n] >> 6 <= 284) {
                        drawCar(n);
                    }
                }
            }
            if (GameCanvas.screenState != 46) {
                if (!b2) {
                    GameCanvas.bossSlot.paint(87 - GameCanvas.offsetX + 0 + 1, 146 - GameCanvas.offsetY + 27 + 2, true);
                    // When its sequence ends, 94 and 95 settle on looping 94, and any other
                    // sequence moves to 96.
                    if (GameCanvas.bossSlot.animDone) {
                        if (GameCanvas.bossSlot.frameNo == 95 || GameCanvas.bossSlot.frameNo == 94) {
                            GameCanvas.bossSlot.setSequence(94);
                        }
                        else {
                            GameCanvas.bossSlot.setSequence(96);
                        }
                    }
                    if (GameCanvas.boostOn) {
                        ++GameCanvas.bossHp;
                        // Bits 1 and 2 both set means 2 of every 8 increments emit a particle.
                        // drawCarTrail also advances bossHp.
                        if ((GameCanvas.bossHp & 0x6) == 0x6) {
                            initParticle(83 + randomRange(-4, 4), 210 + randomRange(-4, 4), 1, 1, 16747008, 16722432, true, 300, 0, 360, 1000, 0);
                        }
                    }
                }
            }
            if (GameCanvas.debugDraw) {
                GameCanvas.graphics.setClip(0, 0, 176, 208);
                final int n2 = (GameCanvas.playerPos[2] >> 6) - GameCanvas.offsetX + 0 + 1;
                final int n3 = (GameCanvas.playerPos[3] >> 6) - GameCanvas.offsetY + 27 + 2;
                GameCanvas.graphics.setColor(0, 0, 255);
                GameCanvas.graphics.fillRect(n2 - 2, n3 - 2, 4, 4);
                drawWheel(0, 0);
                drawWheel(1, 0);
                drawWheel(2, 0);
                drawWheel(3, 0);
                final int n4 = (GameCanvas.bonusTimer2 >> 8) - GameCanvas.offsetX + 0 + 1;
                final int n5 = (GameCanvas.hitY >> 8) - GameCanvas.offsetY + 27 + 2;
                GameCanvas.graphics.setColor(0, 255, 0);
                GameCanvas.graphics.fillRect(n4 - 2, n5 - 2, 4, 4);
            }
        }
        drawMessages();
    }
    
    private static void drawFrame(final boolean b) {
        drawScene(b, false);
    }
    
    private static void drawWheel(final int n, final int n2) {
        if (GameCanvas.debugDraw) {
            GameCanvas.graphics.setClip(0, 27, 176, 176);
        }
        // Wheel n's anchor is playerPos[2n], playerPos[2n+1]. The direction index is 22 for wheel
        // 0, 40 for wheel 1 and 106 for wheels 2 and 3, and the segment is 32 times the
        // lookupAlpha/lookupPalette values long.
        final int n3 = n << 1;
        final int n4 = GameCanvas.playerPos[n3 + 0];
        final int n5 = GameCanvas.playerPos[n3 + 1];
        int n6 = 22;
        if (n != 0) {
            n6 = 106;
        }
        if (n == 1) {
            n6 = 40;
        }
        drawSteerLine(GameCanvas.posX[n2], GameCanvas.posY[n2], n4, n5, n4 + 32 * lookupAlpha(n6), n5 + 32 * lookupPalette(n6), n);
        // The byte cast keeps the low 8 bits, so a fraction of 128..255 reads back negative and
        // 256 reads back as 0.
        GameCanvas.contactA[n2] = (byte)GameCanvas.blendA;
        GameCanvas.contactB[n2] = (byte)n;
    }
    
    // Projects the point onto the segment and interpolates the two angles at that position
    private static void drawSteerLine(final int n, final int n2, int n3, int n4, final int n5, final int n6, final int n7) {
        // Inputs are in 1/64 pixel. Shifting by 2 gives 1/256 pixel, so a later >>8 yields screen
        // pixels.
        n3 <<= 2;
        n4 <<= 2;
        final int n8 = n5 << 2;
        final int n9 = n6 << 2;
        final int n10 = n << 2;
        final int n11 = n2 << 2;
        final int[] array = { n8 - n3, n9 - n4 };
        final int[] array2 = { n3 - n10, n4 - n11 };
        // Projection fraction t in 1/256 along the segment: minus (segment · start-minus-point)
        // over the squared segment length, with each product shifted down 8 to stay inside int.
        // Example: start x 0, end x 1024, point x 512 gives 524288 / 4096 = 128, the midpoint. The
        // squared length must stay nonzero after the shift, or the division throws.
        int n12 = -((array[0] * array2[0] >> 8) + (array[1] * array2[1] >> 8) << 8) / ((array[0] * array[0] >> 8) + (array[1] * array[1] >> 8));
        GameCanvas.graphics.setColor(255, 255, 0);
        GameCanvas.graphics.drawLine((n3 >> 8) - GameCanvas.offsetX + 0 + 1, (n4 >> 8) - GameCanvas.offsetY + 27 + 2, (n8 >> 8) - GameCanvas.offsetX + 0 + 1, (n9 >> 8) - GameCanvas.offsetY + 27 + 2);
        if (n12 > 256) {
            n12 = 256;
        }
        if (n12 < 0) {
            n12 = 0;
        }
        GameCanvas.blendA = n12;
        // After clamping, only 256 returns here. A point at or past the segment end therefore
        // leaves bonusTimer2, hitY and both blend angles unchanged, while blendA is still updated.
        if (n12 < 0 || n12 >= 256) {
            return;
        }
        GameCanvas.bonusTimer2 = n3 + (n12 * array[0] >> 8);
        GameCanvas.hitY = n4 + (n12 * array[1] >> 8);
        if (GameCanvas.debugDraw) {
            GameCanvas.graphics.setColor(0, 0, 255);
            GameCanvas.graphics.fillRect((GameCanvas.bonusTimer2 >> 8) - GameCanvas.offsetX + 0 + 1, (GameCanvas.hitY >> 8) - GameCanvas.offsetY + 27 + 2, 2, 2);
        }
        // angleTable holds two pairs per wheel: index n7*2 for the base and (n7+4)*2 for the
        // target, so n7 must be 0..3 for its 16 entries. For wheel 0 at t 128: base 210 +
        // (13*128>>8) = 216, target 192 + (17*128>>8) = 200.
        final int n13 = GameCanvas.angleTable[(n7 << 1) + 0];
        final int n14 = GameCanvas.angleTable[(n7 << 1) + 1];
        final int n15 = GameCanvas.angleTable[(n7 + 4 << 1) + 0];
        final int n16 = GameCanvas.angleTable[(n7 + 4 << 1) + 1];
        GameCanvas.blendBase = n13 + ((n14 - n13) * n12 >> 8);
        GameCanvas.blendTarget = n15 + ((n16 - n15) * n12 >> 8);
        final int n17 = GameCanvas.bonusTimer2 + (lookupAlpha(GameCanvas.blendBase) << 12);
        final int n18 = GameCanvas.hitY + (lookupPalette(GameCanvas.blendBase) << 12);
        final int n19 = GameCanvas.bonusTimer2 + (lookupAlpha(GameCanvas.blendTarget) << 12);
        final int n20 = GameCanvas.hitY + (lookupPalette(GameCanvas.blendTarget) << 12);
        if (GameCanvas.debugDraw) {
            GameCanvas.graphics.setColor(0, 0, 255);
            GameCanvas.graphics.drawLine((GameCanvas.bonusTimer2 >> 8) - GameCanvas.offsetX + 0 + 1, (GameCanvas.hitY >> 8) - GameCanvas.offsetY + 27 + 2, (n17 >> 8) - GameCanvas.offsetX + 0 + 1, (n18 >> 8) - GameCanvas.offsetY + 27 + 2);
            GameCanvas.graphics.setColor(255, 0, 0);
            GameCanvas.graphics.drawLine((GameCanvas.bonusTimer2 >> 8) - GameCanvas.offsetX + 0 + 1, (GameCanvas.hitY >> 8) - GameCanvas.offsetY + 27 + 2, (n19 >> 8) - GameCanvas.offsetX + 0 + 1, (n20 >> 8) - GameCanvas.offsetY + 27 + 2);
        }
    }
    
    /**
     * Direction -1 is left, 1 is right and anything else is straight. Starts a 100-unit shake of
     * range 10 by 1. Then, unless gameOver2 is set, it subtracts 5120 from every car's velY and
     * adds ±2560 to velX.
     */
    private static void steerCar(final int n) {
        int n2 = 10;
        int n3 = 1;
        int n4 = 100;
        int n5 = 0;
        if (n == -1) {
            n2 = 10;
            n3 = 1;
            n4 = 100;
            n5 = -1;
        }
        else if (n == 1) {
            n2 = 10;
            n3 = 1;
            n4 = 100;
            n5 = 1;
        }
        setTarget(n2, n3, n4, n5);
        if (GameCanvas.gameOver2) {
            return;
        }
        if (n == -1) {
            for (int i = 0; i < GameCanvas.actorCount; ++i) {
                final int[] velY = GameCanvas.velY;
                final int n6 = i;
                velY[n6] -= 5120;
                final int[] velX = GameCanvas.velX;
                final int n7 = i;
                velX[n7] -= 2560;
                updateVelocity(i);
            }
        }
        else if (n == 1) {
            for (int j = 0; j < GameCanvas.actorCount; ++j) {
                final int[] velY2 = GameCanvas.velY;
                final int n8 = j;
                velY2[n8] -= 5120;
                final int[] velX2 = GameCanvas.velX;
                final int n9 = j;
                velX2[n9] += 2560;
                updateVelocity(j);
            }
        }
        else {
            for (int k = 0; k < GameCanvas.actorCount; ++k) {
                final int[] velY3 = GameCanvas.velY;
                final int n10 = k;
                velY3[n10] -= 5120;
                updateVelocity(k);
            }
        }
        // Counts steer calls: the 2nd sets lapOneDone and the 3rd sets lapTwoDone.
        GameCanvas.idleTimer = 0L;
        ++GameCanvas.hitCount3;
        if (GameCanvas.hitCount3 == 2) {
            GameCanvas.lapOneDone = true;
        }
        if (GameCanvas.hitCount3 == 3) {
            GameCanvas.lapTwoDone = true;
        }
        // Resets both entries of each of the four cars to -1.
        for (int l = 0; l < 4; ++l) {
            GameCanvas.carFlags[l << 1] = -1;
            GameCanvas.carFlags[(l << 1) + 1] = -1;
        }
    }
    
    private static void queueMessage(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // There are four car slots; a fifth car is dropped.
        if (GameCanvas.actorCount >= 4) {
            return;
        }
        addCar(n, n2, n3, n4, n5, n6, GameCanvas.actorCount);
    }
    
    /**
     * Fills slot n7 and always grows actorCount by one, so n7 must be the first free slot. Slots 4
     * and up are ignored.
     */
    private static void addCar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n7 >= 4) {
            return;
        }
        if ((GameCanvas.inputFlags & 0x4) != 0x0) {
            GameCanvas.actors[n7].setSequence(0);
        }
        GameCanvas.actorMode[n7] = n;
        GameCanvas.actorPhase[n7] = n2;
        GameCanvas.posX[n7] = n3;
        GameCanvas.posY[n7] = n4;
        GameCanvas.actorSpeed[n7] = n5;
        GameCanvas.angleValues[n7] = n6;
        applyVelocity(n7);
        ++GameCanvas.actorCount;
    }
    
    /**
     * Only a repeat of the most recent mark is dropped. At most four marks fit in dirtyCars.
     */
    private static void markDirty(final int n) {
        if (GameCanvas.cursorIndex > 0 && GameCanvas.dirtyCars[GameCanvas.cursorIndex - 1] == n) {
            return;
        }
        GameCanvas.dirtyCars[GameCanvas.cursorIndex++] = n;
    }
    
    // Removes each marked car by moving the last car into its slot
    private static void removeDirtyCars() {
        for (int i = 0; i < GameCanvas.cursorIndex; ++i) {
            final int n;
            // Each mark is applied after earlier removals have moved the last car, so marks must
            // be in descending index order to keep naming the intended car. A mark at or past the
            // last slot just shortens the list.
            if ((n = GameCanvas.dirtyCars[i]) < GameCanvas.actorCount - 1) {
                GameCanvas.actorMode[n] = GameCanvas.actorMode[GameCanvas.actorCount - 1];
                GameCanvas.actorPhase[n] = GameCanvas.actorPhase[GameCanvas.actorCount - 1];
                GameCanvas.posX[n] = GameCanvas.posX[GameCanvas.actorCount - 1];
                GameCanvas.posY[n] = GameCanvas.posY[GameCanvas.actorCount - 1];
                GameCanvas.actorSpeed[n] = GameCanvas.actorSpeed[GameCanvas.actorCount - 1];
                GameCanvas.angleValues[n] = GameCanvas.angleValues[GameCanvas.actorCount - 1];
                GameCanvas.velX[n] = GameCanvas.velX[GameCanvas.actorCount - 1];
                GameCanvas.velY[n] = GameCanvas.velY[GameCanvas.actorCount - 1];
                for (int j = 0; j < 3; ++j) {
                    GameCanvas.carCache[n][j] = GameCanvas.carCache[GameCanvas.actorCount - 1][j];
                }
            }
            --GameCanvas.actorCount;
        }
        GameCanvas.cursorIndex = 0;
    }
    
    /**
     * Takes the first slot whose string index is 0; when all three are busy, the message is
     * dropped. Index 0 cannot be queued, since it marks an empty slot.
     */
    private static void insertMessage(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        for (int i = 0; i < 3; ++i) {
            if (GameCanvas.messageQueue[i][0] == 0) {
                GameCanvas.messageQueue[i][0] = n;
                GameCanvas.messageQueue[i][1] = n2;
                GameCanvas.messageQueue[i][2] = n3;
                GameCanvas.messageQueue[i][3] = n4;
                GameCanvas.messageQueue[i][4] = n5;
                GameCanvas.messageQueue[i][5] = n6;
                GameCanvas.messageTick = 0;
                // Pushing i past 3 ends the loop after one insert.
                i = 4;
            }
        }
    }
    
    private static void clearMessages() {
        for (int i = 2; i >= 0; --i) {
            for (int j = 5; j >= 0; --j) {
                GameCanvas.messageQueue[i][j] = 0;
            }
        }
        GameCanvas.messageStart = 0L;
    }
    
    /**
     * Slot layout: [0] string index, [1] remaining time, [2],[3] pointer target, [4],[5] box
     * corner. Only the head is drawn. A head queued with no time left is neither drawn nor shifted
     * out.
     */
    private static void drawMessages() {
        if (GameCanvas.messageQueue[0][0] > 0 && GameCanvas.messageQueue[0][1] > 0) {
            final int n = GameCanvas.messageQueue[0][4];
            final int n2 = GameCanvas.messageQueue[0][5];
            ++GameCanvas.messageTick;
            GameCanvas.graphics.setColor(16777215);
            if ((GameCanvas.messageTick & 0x2) == 0x2) {
                GameCanvas.graphics.setColor(16776960);
            }
            if (GameCanvas.messageStart == 0L) {
                GameCanvas.messageStart = GameCanvas.currentTime2;
            }
            int n3 = n;
            // When the target lies right of the box, the six lines start at its right edge
            // (n+24..n+29) instead.
            if (n < GameCanvas.messageQueue[0][2]) {
                n3 = n + 30 - 6;
            }
            for (int i = 0; i < 6; ++i) {
                GameCanvas.graphics.drawLine(n3 + i - GameCanvas.offsetX + 0 + 1, n2 + 15 - 5 - GameCanvas.offsetY + 27 + 2, GameCanvas.messageQueue[0][2] - GameCanvas.offsetX + 0 + 1, GameCanvas.messageQueue[0][3] - GameCanvas.offsetY + 27 + 2);
            }
            GameCanvas.graphics.drawRect(n - GameCanvas.offsetX + 0 + 1, n2 - GameCanvas.offsetY + 27 + 2, 30, 15);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(n + 1 - GameCanvas.offsetX + 0 + 1, n2 + 1 - GameCanvas.offsetY + 27 + 2, 29, 14);
            GameCanvas.graphics.setColor(6291456);
            for (int n4 = n2 + 1; n4 < n2 + 15 - 1; n4 += 2) {
                GameCanvas.graphics.drawLine(n + 1 - GameCanvas.offsetX + 0 + 1, n4 - GameCanvas.offsetY + 27 + 2, n + 30 - 1 - GameCanvas.offsetX + 0 + 1, n4 - GameCanvas.offsetY + 27 + 2);
            }
            drawBytesLine(GameCanvas.stringTable[GameCanvas.messageQueue[0][0]], 0, 5 + (GameCanvas.messageTick & 0x2), n + 15 - GameCanvas.offsetX + 0 + 1, n2 + 7 + 4 - GameCanvas.offsetY + 27 + 2, 3);
            final int[] array = GameCanvas.messageQueue[0];
            final int n5 = 1;
            // Subtracts the time since the previous call, because messageStart is reset at the end
            // of every call.
            array[n5] -= (int)(GameCanvas.currentTime2 - GameCanvas.messageStart);
            if (GameCanvas.messageQueue[0][1] < 0) {
                GameCanvas.messageQueue[0][1] = 0;
            }
            // While any of these input flags is set, or screen 23 is shown, the head is held at 1
            // so it neither expires nor leaves.
            if ((GameCanvas.inputFlags & 0x4) != 0x0 || (GameCanvas.inputFlags & 0x100) != 0x0 || (GameCanvas.inputFlags & 0x200) != 0x0 || (GameCanvas.inputFlags & 0x8) != 0x0 || (GameCanvas.inputFlags & 0x80) != 0x0 || GameCanvas.screenId == 23) {
                GameCanvas.messageQueue[0][1] = 1;
            }
            else if (GameCanvas.messageQueue[0][1] <= 0) {
                // When the head expires, the slots move up one and the last slot is cleared.
                for (int j = 1; j < 3; ++j) {
                    for (int k = 0; k < 6; ++k) {
                        GameCanvas.messageQueue[j - 1][k] = GameCanvas.messageQueue[j][k];
                        GameCanvas.messageQueue[j][k] = 0;
                    }
                }
            }
        }
        // This runs even with no message, so a new message's first elapsed time counts from this
        // frame.
        GameCanvas.messageStart = GameCanvas.currentTime2;
    }
    
    private static boolean initTouch() {
        cameraX = 119;
        cameraY3 = 119;
        return true;
    }
    
    private static void setTargetIfPlaying(final int n, final int n2, final int n3) {
        // States 27 and 28 get no shake.
        if (GameCanvas.screenState != 27 && GameCanvas.screenState != 28) {
            setTarget(n, n2, n3, 0);
        }
    }
    
    /**
     * lastInputTime becomes a deadline n3 after currentTime2.
     */
    private static void setTarget(final int n, final int n2, final int n3, final int n4) {
        GameCanvas.lastInputTime = GameCanvas.currentTime2 + n3;
        GameCanvas.shakeRangeX = n;
        GameCanvas.shakeRangeY = n2;
        GameCanvas.shakeDirection = n4;
    }
    
    static {
        paused2 = false;
        running2 = true;
        musicOn2 = true;
        languageIndex = 0;
        GameCanvas.gameOver = false;
        GameCanvas.keyBuffer = new byte[4];
        GameCanvas.menuIndex2 = 0;
        GameCanvas.backgroundSprite = new SpriteAnimator();
        GameCanvas.actors = new SpriteAnimator[4];
        GameCanvas.arrowSprite = new SpriteAnimator();
        GameCanvas.playerSprite = new SpriteAnimator();
        GameCanvas.buttonYes = new SpriteAnimator();
        GameCanvas.bossSlot = new SpriteAnimator();
        GameCanvas.hitCount3 = 0;
        // Stays -1 until the first steer sets it to 0.
        GameCanvas.idleTimer = -1L;
        GameCanvas.gameOver2 = false;
        GameCanvas.combo = 0;
        GameCanvas.cosTableValue = 0L;
        GameCanvas.pageIndex = 0;
        // Eight pairs, two per wheel for wheels 0..3, blended in drawSteerLine.
        angleTable = new int[] { 210, 223, 205, 230, 175, 167, 185, 171, 192, 209, 240, 255, 190, 180, 196, 182 };
        GameCanvas.carCache = new int[4][3];
        GameCanvas.cursorLimit = 6;
        GameCanvas.activeUnits = 2;
        GameCanvas.actorCount = 0;
        GameCanvas.actorMode = new int[4];
        GameCanvas.actorPhase = new int[4];
        GameCanvas.posX = new int[4];
        GameCanvas.posY = new int[4];
        GameCanvas.prevCarX = new int[4];
        GameCanvas.prevCarY = new int[4];
        GameCanvas.actorSpeed = new int[4];
        GameCanvas.angleValues = new int[4];
        GameCanvas.velX = new int[4];
        GameCanvas.velY = new int[4];
        GameCanvas.dirtyCars = new int[4];
        GameCanvas.randomOffset = 0;
    }
}
