import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
        extends FullCanvas
        implements Runnable {

    static byte stateCode;
    public static boolean running = true;
    static Image logoImage;
    static boolean showLogo = false;
    static boolean musicOn = true;
    static boolean[] optionFlags = new boolean[7];
    static boolean optionHidden = true;
    static boolean sfxOn = true;
    static int frameCounter = 0;
    static int scrollY;
    static int lastKey;
    static long[] timers = new long[4];
    static int keyState;
    static boolean tablesReady;
    static int stage;
    static int currentItem = 0;
    static int pendingItem = -1;
    static long startTime;
    static boolean menuDirty = false;
    static long currentTime = 0L;
    static long[] highScores = null;
    static SpriteData[] animPaks = null;
    static SpriteAnimator backgroundSprite = new SpriteAnimator();
    static SpriteAnimator[] actors = new SpriteAnimator[4];
    static SpriteAnimator effectSprite = new SpriteAnimator();
    static SpriteAnimator arrowSprite = new SpriteAnimator();
    static SpriteAnimator animSprite = new SpriteAnimator();
    static SpriteAnimator[] actors2 = new SpriteAnimator[6];
    static int flashCount;
    static int flashPeriod;
    static int flashColor;
    static int flashElapsed;
    static long blinkTime;
    static long resumeTime = -1L;
    static boolean scoreMaxed = false;
    static boolean fullRedraw = true;
    static int difficulty;
    static int speedLevel = 1;
    static int bonusLevel = 0;
    static int comboCount = 0;
    static int roundCount = 0;
    static int stageNumber = 1;
    static boolean hasLeftPlayer;
    static boolean hasRightPlayer;
    static byte direction;
    static int bonusTimer;
    static boolean[] hiddenLayers;
    static long[] scores = new long[7];
    static byte scoreSlot = 0;
    static int flagBits;
    static boolean[] keyFlags = new boolean[14];
    static int cameraX;
    static int cameraY;
    static int boardLeft;
    static int boardTop;
    static int boardRight;
    static int boardBottom;
    static int targetX;
    static int targetY;
    static long nextBonusScore;
    static boolean hasSaveData;
    static int flashSpec;
    static long flashStart;
    static int[] itemCounts = new int[25];
    static boolean mergeReady;
    // waypoints of the path the units follow
    static int[] startX = {65, 100, 120, 100, 65, 45};
    static int[] startY = {145, 145, 165, 185, 185, 165};

    // unit positions in fixed point (<< 6)
    static int[] actorX = new int[6];
    static int[] actorY = new int[6];
    static byte[] actorState = new byte[6];
    static int activeUnits = 6;
    static boolean savedSoundFlag;
    static String pendingText;
    static String pendingTitle;
    static int menuPage;
    static int actorCount = 0;
    static int[] actorMode = new int[4];
    static int[] actorPhase = new int[4];
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] angleValues = new int[4];
    static int[] carFlags;
    static int[] dirState;
    static boolean soundReady = false;
    static int statusCode;
    static int scrollPos;
    static byte[][] stringTable;
    static Image[] images;
    static boolean videoMenuLoaded;
    static boolean resumed;
    static byte imageCursor;
    static int screenId;
    static boolean suspended;
    static Graphics graphics;

    // Moves unit i one pixel towards its waypoint; once it is passed, the next waypoint is taken
    private static void moveUnit(int i) {
        // Each call moves one pixel, which is 64 fixed-point units. A diagonal segment ends as
        // soon as either coordinate passes its target, and the next segment starts from wherever
        // the unit then stands.
        switch (segmentDirection(actorState[i])) {
            case 0:
                actorY[i] -= 64;
                if (actorY[i] >> 6 < startY[actorState[i]]) {
                    break;
                }
                return;
            case 1:
                actorX[i] += 64;
                actorY[i] -= 64;
                if (actorY[i] >> 6 >= startY[actorState[i]] && actorX[i] >> 6 <= startX[actorState[i]]) {
                    return;
                }
                break;
            case 2:
                actorX[i] += 64;
                if (actorX[i] >> 6 > startX[actorState[i]]) {
                    break;
                }
                return;
            case 3:
                actorX[i] += 64;
                actorY[i] += 64;
                if (actorY[i] >> 6 <= startY[actorState[i]] && actorX[i] >> 6 <= startX[actorState[i]]) {
                    return;
                }
                break;
            case 4:
                actorY[i] += 64;
                if (actorY[i] >> 6 > startY[actorState[i]]) {
                    break;
                }
                return;
            case 5:
                actorX[i] -= 64;
                actorY[i] += 64;
                if (actorY[i] >> 6 <= startY[actorState[i]] && actorX[i] >> 6 >= startX[actorState[i]]) {
                    return;
                }
                break;
            case 6:
                actorX[i] -= 64;
                if (actorX[i] >> 6 < startX[actorState[i]]) {
                    break;
                }
                return;
            case 7:
                actorX[i] -= 64;
                actorY[i] -= 64;
                if (actorY[i] >> 6 >= startY[actorState[i]] && actorX[i] >> 6 >= startX[actorState[i]]) {
                    return;
                }
                break;
            default:
                return;
        }
        advanceWaypoint(i);
    }

    // Direction (0 = up, clockwise in steps of 45 degrees) from the previous waypoint to this one
    private static int segmentDirection(int waypoint) {
        int previous;
        // The waypoints form a closed loop, so waypoint 0 is reached from waypoint 5. Example:
        // from (45,165) to (65,145) x grows and y shrinks, which gives 1.
        if ((previous = waypoint - 1) < 0) {
            previous = 5;
        }
        if (startX[waypoint] == startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 0;
            }
            return 4;
        }
        if (startX[waypoint] > startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 1;
            }
            if (startY[waypoint] == startY[previous]) {
                return 2;
            }
            return 3;
        }
        if (startX[waypoint] < startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 7;
            }
            if (startY[waypoint] == startY[previous]) {
                return 6;
            }
            return 5;
        }
        return 0;
    }

    private static void advanceWaypoint(int i) {
        actorState[i]++;
        if (actorState[i] >= 6) {
            actorState[i] = 0;
        }
        int base;
        // Sequences fall in three bands: 0-7 for unit 0, 16-23 for the last active unit and 8-15
        // for the others, each offset by the segment direction. Sequence 24 is set on merged
        // units.
        if (i == 0) {
            base = 0;
        } else if (i == activeUnits - 1) {
            base = 16;
        } else {
            base = 8;
        }
        actors2[i].setSequence(base + segmentDirection(actorState[i]));
    }

    private static void checkMerge() {
        // Merging is tested only while more than two units remain and actor 0 is in phase 0. Actor
        // 0 must also be within 50 pixels on both axes of the middle unit (index activeUnits / 2).
        if (activeUnits != 2 && actorPhase[0] == 0
                && Math.abs((posX[0] >> 6) - (actorX[activeUnits >> 1] >> 6)) <= 50
                && Math.abs((posY[0] >> 6) - (actorY[activeUnits >> 1] >> 6)) <= 50) {
            if (!mergeReady) {
                return;
            }
            int px = posX[0] >> 6;
            int py = posY[0] >> 6;
            // Only even-indexed units are checked.
            for (int k = 0; k < activeUnits; k += 2) {
                int ux = actorX[k] >> 6;
                int uy = actorY[k] >> 6;
                if (lookupSine((px - ux) * (px - ux) + (py - uy) * (py - uy)) < 10) {
                    mergeUnit();
                    return;
                }
            }
            return;
        }
        // mergeReady is re-armed only when that condition fails, so actor 0 must leave the area
        // before the next merge. This keeps one approach from merging several units.
        mergeReady = true;
    }

    private static void mergeUnit() {
        actorX[activeUnits - 1] = posX[0];
        actorY[activeUnits - 1] = posY[0];
        actors2[activeUnits - 1].setSequence(24);
        activeUnits--;
        addScore(1000000L, scoreSlot);
        addScore(10000L, 3);
        if (activeUnits == 2) {
            actors2[0].setSequence(24);
            actors2[1].setSequence(24);
            addScore(2000000L, scoreSlot);
            addScore(20000L, 3);
        } else {
            // The unit that is now last takes sequence band 16, matching advanceWaypoint.
            actors2[activeUnits - 1].setSequence(16 + segmentDirection(actorState[activeUnits - 1]));
        }
        angleValues[0] = angleValues[0] - (128 + (randomRange(-5, 5) > 0 ? 1 : -1) * randomRange(5, 15));
        // Speed becomes three quarters, with the low two bits dropped first: 1003 becomes 750.
        actorSpeed[0] = (actorSpeed[0] >> 2) * 3;
        applyVelocity(0);
        mergeReady = false;
    }

    private static void addScore(long points, int slot) {
        // Flag bit 8 blocks all scoring.
        if ((flagBits & 8) != 0) {
            return;
        }
        long amount = 0L;
        // Slot 3 earns 1x with bit 0x80, otherwise 5x with bit 4, otherwise it falls through to
        // plain points. Slot 1 earns 5x with bit 4. The slot must be 0 to 6, because any other
        // value throws on the scores access below.
        switch (slot) {
            case 3:
                if ((flagBits & 0x80) != 0) {
                    amount = points * 1L;
                    break;
                }
                if ((flagBits & 4) != 0) {
                    amount = points * 5L;
                    break;
                }
                // fall through
            case 1:
                if ((flagBits & 4) != 0) {
                    amount = points * 5L;
                    break;
                }
                // fall through
            case 0:
            case 4:
            case 5:
                amount = points;
                break;
            case 2:
                // Slot 2 scores nothing while itemCounts[4] is -1.
                amount = itemCounts[4] == -1 ? 0L : points;
                break;
            case 6:
                amount = points;
                break;
            default:
                break;
        }
        scores[slot] += amount;
        // Only slot 0 is checked against the ten-digit limit. Past 9,999,999,999 it wraps to 0,
        // the milestone threshold restarts at 100,000,000, and the rest of the method is skipped.
        if (scores[0] > 9999999999L) {
            onScoreOverflow();
            scoreMaxed = true;
            nextBonusScore = 100000000L;
            onScoreMilestone();
            scores[0] = 0L;
            return;
        }
        // scores never end in 5
        if (scores[slot] % 10L == 5L) {
            scores[slot] += 5L;
        }
        // Milestones come every 100,000,000 points, and the next threshold is capped at
        // 9,999,999,999. The message shows the new threshold.
        if (scores[0] >= nextBonusScore) {
            onScoreMilestone();
            nextBonusScore += 100000000L;
            if (nextBonusScore > 9999999999L) {
                nextBonusScore = 9999999999L;
            }
            showMessage(getString(92) + "\n#C" + formatScore(nextBonusScore), false, 1, true);
        }
    }

    private static String formatScore(long value) {
        // Values over 999,999,999 are shown without separators. Example: 1234567 becomes
        // "1,234,567".
        if (value > 999999999L) {
            return new String("" + value);
        }
        return groupThousands("" + value, ",");
    }

    private static String groupThousands(String digits, String separator) {
        String result = new String("");
        int length = digits.length();
        // The string must parse as a long, or parseLong throws.
        if (Long.parseLong(digits) > 999999999L) {
            return digits;
        }
        for (int i = 0; i != length; i++) {
            int remaining;
            // A separator goes before each digit that starts a three-digit group counted from the
            // right, never before the first digit.
            if ((remaining = length - 1 - i) % 3 == 2 && i != 0) {
                result = result + separator;
            }
            result = result + Integer.toString(Character.digit(digits.charAt(i), 10));
        }
        return result;
    }

    private void allocImages() {
        Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 8);
        images = new Image[24];
        System.gc();
    }

    private static void freeImages() {
        // The static imageCursor serves as the loop index and is left at 24 afterwards.
        for (imageCursor = 0; imageCursor < 24; imageCursor++) {
            releaseImage(imageCursor);
        }
        images = null;
        System.gc();
    }

    public final void hideNotify() {
        // soundReady is saved here and restored in showNotify, so a hide and show cycle leaves it
        // as it was.
        savedSoundFlag = soundReady;
        soundReady = false;
        pauseGame();
        // On screens above 14, except 138 to 140, hiding the canvas stops the main loop.
        if (screenId > 14 && screenId != 138 && screenId != 139 && screenId != 140) {
            running = false;
        }
    }

    public final void pauseGame() {
        stopSound();
        pauseTimers();
        suspended = true;
        if (graphics != null) {
            drawScreen(0);
        }
        pendingText = "";
        pendingTitle = "";
    }

    public final void showNotify() {
        soundReady = savedSoundFlag;
        resumeGame();
    }

    public static void resumeGame() {
        // resumed is set only after an actual pause, so a showNotify without an earlier hideNotify
        // changes nothing.
        if (suspended) {
            suspended = false;
            resumed = true;
        }
    }

    private static void loadAnim(int index, int pakEntry) {
        loadAnimPak(index, pakEntry, true);
    }

    private static void loadAnimPak(int index, int pakEntry, boolean flag) {
        // An already loaded slot is kept as is, even if a different pakEntry is requested.
        if (animPaks[index] == null) {
            if (animPaks[index] != null) {
                animPaks[index] = null;
            }
            animPaks[index] = new SpriteData();
            if (!animPaks[index].load("/ANIM.pak", pakEntry, flag, true)) {
                return;
            }
        }
    }

    private static void unloadAnim(int index) {
        unloadAnimPak(index, true);
    }

    private static void unloadAnimPak(int index, boolean collectGarbage) {
        if (animPaks[index] != null) {
            animPaks[index].release();
            animPaks[index] = null;
            if (collectGarbage) {
                System.gc();
            }
        }
    }

    private static void setIntroAssets(boolean load) {
        if (load) {
            loadAnim(0, 4);
            loadImages("/SPRITE.pak", 4, 6, 0);
            return;
        }
        unloadAnim(0);
        releaseImage(4);
        System.gc();
    }

    // Performs one step of the loading sequence; returns -1 once all steps are done
    private int loadStep() {
        // currentItem serves here as the step counter and in the options menu as the selected row.
        // One step runs per call, and past step 11 the method returns -1 without advancing.
        switch (currentItem) {
            case 0:
                initTables();
                break;
            case 1:
                loadFont();
                break;
            case 2:
                loadAnim(8, 5);
                animSprite.setAnimation(8);
                break;
            case 3:
                loadImages("/SPRITE.pak", 5, 5, 0);
                break;
            case 4:
                // images[6] shares the Image object held in images[5], so this step must come
                // after slot 5 is filled.
                images[6] = images[5];
                break;
            case 5:
                loadImages("/SPRITE.pak", 7, 5, 2);
                break;
            case 6:
                loadImages("/SPRITE.pak", 4, 6, 0);
                break;
            case 7:
                {
                    loadImages("/SPRITE.pak", 12, 7, 0);
                    loadAnim(12, 6);
                    break;
                }
            case 8:
                loadAnim(2, 3);
                break;
            case 9:
                loadImageSet(0);
                break;
            case 10:
                loadAnim(0, 4);
                break;
            case 11:
                videoMenuLoaded = true;
                loadVideo("/VIDEO_MENU.pak", 0);
                break;
            default:
                return -1;
        }
        updateFrame();
        currentItem++;
        return 1;
    }

    private static void drawOptionsMenu() {
        updateFrame();
        if (menuDirty) {
            // A selection stored in pendingItem takes effect only on the next full redraw.
            if (pendingItem != -1) {
                currentItem = pendingItem;
                pendingItem = -1;
            }
            graphics.setClip(0, 0, 176, 208);
            fillArea(0, 22, 176, 156, 6291456);
            backgroundSprite.drawTiles(0, 22, 12, 12, 0, 0);
            drawMenuPanel(18, 158, 32, 16, 13, currentItem, true);
            int y = 34;
            for (int i = 0; i < 7; i++) {
                int color = i == currentItem ? 5 : 6;
                // When optionHidden is set, row 2 is skipped and the later labels move up one row.
                // Otherwise row 2 is drawn with color 7 unless it is selected.
                if (i == 2) {
                    if (optionHidden) {
                        i++;
                    } else {
                        color = color == 6 ? 7 : 5;
                    }
                }
                drawText(stringTable[25 + i], 4, color, 88, y, 17);
                y += 16;
            }
            menuDirty = false;
        }
        graphics.setClip(0, 0, 176, 208);
        arrowSprite.draw(4, 24 + currentItem * 16 - 2 + 10);
        arrowSprite.draw(158, 24 + currentItem * 16 - 2 + 10);
        // the icon blinks: shown for one second, hidden for the next
        if (blinkTime + 1000L > System.currentTimeMillis()) {
            if (logoImage != null && !optionHidden) {
                graphics.drawImage(logoImage, 166, 66, 24);
            }
        } else {
            fillArea(144, 64, 166, 74, 6291456);
            // The erased area overlaps the row-2 panel and right arrow, so both are redrawn when
            // row 2 is selected.
            if (currentItem == 2) {
                drawMenuPanel(18, 158, 32, 16, 13, currentItem, true);
                arrowSprite.draw(158, 24 + currentItem * 16 - 2 + 10);
            }
        }
        if (blinkTime + 2000L < System.currentTimeMillis()) {
            blinkTime = System.currentTimeMillis();
        }
        drawSoftKey(" ", false);
        drawSoftKey(new String(stringTable[6]), true);
    }

    // flashSpec packs the flash count (top 4 bits), the half period in tens of ms (next 4 bits) and the RGB color
    private static boolean drawFlash() {
        if (flashSpec != 0) {
            // Example: 0x32FF0000 gives 3 flashes with a 20 ms half period in red. The band is
            // drawn for the first 20 ms of each 40 ms, and the effect ends after 120 ms.
            flashCount = (flashSpec & 0xf0000000) >>> 28;
            flashPeriod = ((flashSpec & 0xf000000) >>> 24) * 10;
            // The count and period bits are replaced by an opaque alpha byte.
            flashColor = flashSpec & 0xffffff | 0xff000000;
            flashElapsed = (int) (currentTime - flashStart);
            // The effect lasts count * 2 * period ms. After that, flashSpec is cleared and nothing
            // more is drawn until a new spec is set.
            if (flashElapsed >= (flashCount << 1) * flashPeriod) {
                flashSpec = 0;
            } else {
                flashElapsed %= flashPeriod << 1;
                if (flashElapsed < flashPeriod) {
                    graphics.setColor(flashColor);
                    graphics.fillRect(1, 0, 174, 27);
                    fullRedraw = true;
                    return true;
                }
            }
        }
        return false;
    }

    private static void drawBackground(int variant) {
        fillArea(0, 0, 176, 208, 6291456);
        graphics.setClip(0, 0, 176, 208);
        backgroundSprite.drawTiles(0, 22, 12, 12, 1 + variant, 0);
        graphics.setClip(0, 0, 176, 208);
    }

    private void ProcessCollision() {
        for (int i = 0; i < actorCount; i++) {
            for (int j = i + 1; j < actorCount; j++) {
                if (actorPhase[i] == 2 && actorPhase[j] < 2 || actorPhase[j] == 2 && actorPhase[i] < 2) {
                    // This return ends the whole pair scan, not just this pair, as soon as a
                    // phase-2 actor meets one in phase 0 or 1.
                    return;
                }
                int dx = posX[i] >> 6;
                int dx2 = posX[j] >> 6;
                int dy = posY[i] >> 6;
                int dy2 = posY[j] >> 6;
                // lookupSine is given the squared pixel distance, and its result is compared
                // against 10, or against 15 while flag bit 4 is set.
                int dist = lookupSine((dx - dx2) * (dx - dx2) + (dy - dy2) * (dy - dy2));
                if (((flagBits & 4) == 0 && dist < 10 && actorMode[i] == actorMode[j]
                        || (flagBits & 4) != 0 && dist < 15 && actorMode[i] == actorMode[j])
                        && ((flagBits & 4) == 0 || i == 0)) {
                    if ((flagBits & 4) != 0) {
                        if (actors[j].frameNo < 2 && !hasSaveData) {
                            initParticle((posX[0] >> 6) + 2, (posY[0] >> 6) - 2, 1, 1, 0xFF0000, 0xFFF000, true, 300, 0, 360, 1000,
                                    0);
                            advanceStage();
                            actors[j].setSequence(actors[j].frameNo + 2);
                            if (!hasSaveData) {
                                if (itemCounts[22] != -1) {
                                    setTimer(21, 1);
                                    itemCounts[21] -= 500;
                                } else {
                                    setTimer(22, 1);
                                    itemCounts[22] -= 500;
                                }
                            } else {
                                for (int k = actorCount - 1; k > 0; k--) {
                                    if (actors[k].pendingImage == 21) {
                                        dropActor(k);
                                    }
                                }
                            }
                            // The heading is deflected by 15 to 30 in a random direction, and
                            // speed drops by 1500.
                            angleValues[0] += (randomRange(-5, 5) > 0 ? 1 : -1) * randomRange(15, 30);
                            actorSpeed[0] -= 1500;
                            applyVelocity(0);
                        }
                    } else {
                        // Both flags are set when either of the first two dirState entries is 2
                        // and both units move slower than 1100.
                        if ((dirState[0] == 2 || dirState[1] == 2) && actorSpeed[i] < 1100 && actorSpeed[j] < 1100) {
                            hasLeftPlayer = true;
                            hasRightPlayer = true;
                        }
                        int angle1 = angleValues[i];
                        int angle2 = angleValues[j];
                        int V1 = actorSpeed[i];
                        int V2 = actorSpeed[j];
                        // The sum of squares is an int, so it wraps once both speeds reach 32,768,
                        // and the doubled value below wraps once the sum reaches 2^30.
                        int V1pV2 = V1 * V1 + V2 * V2;
                        int S1;
                        int S2;
                        // The unit that was slower gets the value for two fifths of the summed
                        // squares and the faster one the value for one fifth. With speeds 1000 and
                        // 2000 the arguments are 2,000,000 and 1,000,000.
                        if (V2 > V1) {
                            S2 = lookupSine(V1pV2 / 5);
                            S1 = lookupSine((V1pV2 << 1) / 5);
                        } else {
                            S1 = lookupSine(V1pV2 / 5);
                            S2 = lookupSine((V1pV2 << 1) / 5);
                        }
                        // the two units exchange their headings
                        int temp = angle1;
                        angleValues[i] = angle2;
                        angleValues[j] = temp;
                        actorSpeed[i] = S1;
                        actorSpeed[j] = S2;
                        // Headings within 8 of 192 are snapped to 0.
                        if (Math.abs(angleValues[i] - 192) < 8) {
                            angleValues[i] = 0;
                        }
                        if (Math.abs(angleValues[j] - 192) < 8) {
                            angleValues[j] = 0;
                        }
                        if (actorSpeed[i] < 640) {
                            actorSpeed[i] = 640;
                        }
                        if (actorSpeed[j] < 640) {
                            actorSpeed[j] = 640;
                        }
                        applyVelocity(i);
                        applyVelocity(j);
                        // dts is 1 when unit i lies left of unit j and -1 otherwise, including
                        // when they share a column. Each unit then steps two pixels (2 * 64 in
                        // fixed point) away from the other.
                        int dts = (posX[i] < posX[j] ? 1 : -1);
                        // Above 2560, the units are also pushed 1 to 3 pixels apart at random,
                        // with the left one going further left.
                        if (actorSpeed[i] > 2560 || actorSpeed[j] > 2560) {
                            int leftFirst = posX[i] < posX[j] ? 1 : 0;
                            posX[i] += (leftFirst != 0 ? -1 : 1) * (randomRange(1, 3) << 6);
                            posX[j] += (leftFirst != 0 ? 1 : -1) * (randomRange(1, 3) << 6);
                        }
                        // dx, dy, dx2 and dy2 were taken before the random push above, so the
                        // solid-tile test looks two pixels away from the other unit, measured from
                        // the pre-push pixel.
                        if (!isSolidTile(dx - (2 * dts), dy, i)) {
                            posX[i] -= dts * 2 * 64;
                        }
                        if (!isSolidTile(dx2 + (2 * dts), dy2, j)) {
                            posX[j] += dts * 2 * 64;
                        }
                        dts = (posY[i] < posY[j] ? 1 : -1);
                        if (!isSolidTile(dx, dy - (2 * dts), i)) {
                            posY[i] -= dts * 2 * 64;
                        }
                        if (!isSolidTile(dx2, dy2 + (2 * dts), j)) {
                            posY[j] += dts * 2 * 64;
                        }
                        applyVelocity(i);
                        applyVelocity(j);
                        // Each actor owns two carFlags entries, at 2*i and 2*i + 1, and both are
                        // reset to -1 after a bounce.
                        carFlags[i * 2] = -1;
                        carFlags[i * 2 + 1] = -1;
                        carFlags[j * 2] = -1;
                        carFlags[j * 2 + 1] = -1;
                    }
                }
            }
        }
    }
}
