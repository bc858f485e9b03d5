import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    static byte currentMode;
    public static boolean firstRun = true;
    static boolean suspended = false;
    static boolean redraw = true;
    static int counter = 0;
    static boolean[] options = new boolean[7];
    static boolean visible = true;
    static boolean updateEnabled = true;
    static int tickCount = 0;
    static byte[] currentTile = new byte[4];
    static byte[] previousTile = new byte[4];
    static long[] timers = new long[4];
    static int frameDelta;
    static int loadProgress = 0;
    static Sprite mainSprite = new Sprite();
    static Sprite effectSprite = new Sprite();
    static Sprite[] actorSprites = new Sprite[4];
    static Sprite iconSprite = new Sprite();
    static Sprite markerSprite = new Sprite();
    static Sprite goalSprite = new Sprite();
    static Sprite cursorSprite = new Sprite();
    static int stateTimer;
    static int tileAction;
    static String messageText;
    static boolean altSolidMode = false;
    static boolean eventTriggered = false;
    static int level = 0;
    static boolean onSpecialTile = false;
    static boolean dropped = false;
    static boolean reachedExit = false;
    static int timer = 0;
    static int collisionFlags = 0;
    static byte[] buffer = new byte[124];
    static int entryCount;
    static short[] entryOffsets;
    static short[] entryData;
    static byte[] entryBytes;
    static boolean[] entryShown;
    static boolean[] entryActive;
    static boolean[] entryUsed;
    static byte[] entryStates;
    static int keyFlags;
    static boolean grabEnabled;
    static int gameType;
    static boolean challengeMode;
    static Vector items;
    static int frameIndex;
    static boolean climbAllowed;
    static boolean switchState;
    static boolean locked;
    static boolean[] directionHeld = new boolean[4];
    static boolean[] actionHeld = new boolean[4];
    static boolean invincible = false;
    static boolean finished;
    static int gameState;
    static int stateCounter = 0;
    static int[] motionType = new int[4];
    static int[] motionState = new int[4];
    static int[] posX = new int[4];
    static int[] anchorX = new int[4];
    static int[] speed = new int[4];
    static int[] velocityX = new int[4];
    static int[] velocityY = new int[4];
    static int[] tempPair;
    static short[] eventQueue = new short[16];
    static int eventCount = 0;
    static char[] lastEventTile = new char[4];
    static Player[] soundPlayers;
    static int blockTile;
    static int wallTile;
    static int pushX;
    static int pushY;
    static int[] lastPushX;
    static int[] lastPushY;
    static int animCount;
    static int[] animWidth;
    static int[] animHeight;
    static int[] animOffsetX;
    static int[] animOffsetY;
    static short[][] animFrames;
    static byte[][] animData;
    static byte[][] spriteData;
    static Image[] images;
    static InputStream resourceStream;
    static boolean loadPaused;
    static int loopI;
    static int loopJ;
    static int loopK;
    static int currentLevel;
    static Graphics graphics;

    // Looks up the tile under the given position (1/64 pixel units) and returns the action it triggers.
    private static int checkTile(int layer, int x, int y, int actor) {
        // collisionFlags is reset on every lookup, whatever tile is found.
        collisionFlags = 0;
        int col = x >> 6;
        int row = y >> 6;
        byte[] tileBuf = new byte[1];
        readTileRow(layer, row, col, col + 1, tileBuf, 0);
        byte tile = tileBuf[0];
        // previousTile holds the tile from this actor's previous call. Tiles 31, 69 and 75 compare
        // against it so they act only on the first call after entering.
        previousTile[actor] = currentTile[actor];
        currentTile[actor] = (byte) tile;
        switch (tile) {
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 82:
                // Held direction and action input is cleared before the special tile is handled,
                // so keys pressed before landing do not carry over.
                for (int k = 0; k < 4; k++) {
                    directionHeld[k] = false;
                    actionHeld[k] = false;
                }
                return handleSpecialTile(0, tile, actor);
            case 5:
            case 6:
            case 7:
                for (int k = 0; k < 4; k++) {
                    directionHeld[k] = false;
                    actionHeld[k] = false;
                }
                return handleSpecialTile(1, tile, actor);
            case 21:
                // onSpecialTile keeps the animation from being restarted on every call while the
                // actor stays on tile 21.
                if (gameType != 1 && !onSpecialTile) {
                    actorSprites[actor].setAnimation(4);
                    onSpecialTile = true;
                }
                return 0;
            case 26:
                return 19;
            case 49:
                // State 10 is entered only once. While in state 8 or 10, this tile does nothing.
                if (gameState != 10 && gameState != 8) {
                    setGameState(10);
                    stateCounter = 0;
                    eventTriggered = true;
                }
                return 0;
            case 73:
            case 79:
                // Slow the horizontal velocity towards zero
                if (posX[actor] >> 6 < 88) {
                    if (velocityX[actor] < 0) {
                        velocityX[actor] += 25600 * frameDelta >> 12;
                        if (velocityX[actor] > 0) {
                            velocityX[actor] = 0;
                        }
                        refreshMotion(actor);
                    }
                } else if (velocityX[actor] > 0) {
                    velocityX[actor] -= 25600 * frameDelta >> 12;
                    if (velocityX[actor] < 0) {
                        velocityX[actor] = 0;
                    }
                    refreshMotion(actor);
                }
                if (tile == 73) {
                    return 15;
                }
                return 1;
            default:
                if (tile >= 8) {
                    switch (tile) {
                        case 8:
                            motionType[actor] = 0;
                            motionState[actor] = 0;
                            climbAllowed = false;
                            break;
                        case 9:
                            motionType[actor] = 1;
                            motionState[actor] = 1;
                            break;
                        case 10:
                            motionType[actor] = 1;
                            motionState[actor] = 2;
                            break;
                        case 14:
                            motionState[actor] = 5;
                            break;
                        case 17:
                            // The stop-and-climb applies only while climbAllowed is set. Tiles 8
                            // and 77 clear it.
                            if (!climbAllowed) {
                                break;
                            }
                            velocityX[actor] = 0;
                            velocityY[actor] = 0;
                            speed[actor] = 0;
                            motionType[actor] = 1;
                            motionState[actor] = 2;
                            break;
                        case 71:
                            // When locked, tile 71 leaves motion unchanged. Otherwise it clears
                            // grabEnabled and behaves like tile 67.
                            if (locked) {
                                break;
                            }
                            grabEnabled = false;
                            // falls through
                        case 67:
                            motionType[actor] = 0;
                            motionState[actor] = 3;
                            break;
                        case 68:
                            motionType[actor] = 0;
                            motionState[actor] = 0;
                            break;
                        case 77:
                            velocityX[actor] = 0;
                            velocityY[actor] = 0;
                            speed[actor] = 0;
                            motionType[actor] = 0;
                            motionState[actor] = 0;
                            climbAllowed = false;
                            // The toggle happens on every call while the actor is on tile 77, not
                            // once per entry.
                            if (gameType != 9 && gameType != 1) {
                                switchState = !switchState;
                            }
                            break;
                        case 85:
                            speed[actor] = 5500;
                            break;
                        case 100:
                            motionType[actor] = 0;
                            motionState[actor] = 1;
                            break;
                        case 101:
                            motionType[actor] = 0;
                            motionState[actor] = 2;
                            break;
                        case 102:
                            motionType[actor] = 1;
                            motionState[actor] = 0;
                            break;
                        default:
                            {
                                // Tile events are queued by default only while actor flag 4 is
                                // clear. Some tiles below override this.
                                int queueEvent = getActorFlag(actor, 4) == 0 ? 1 : 0;
                                tileAction = 0;
                                switch (tile) {
                                    case 11:
                                        if (canClimb()) {
                                            motionType[actor] = 0;
                                            motionState[actor] = 5;
                                        }
                                        queueEvent = 1;
                                        break;
                                    case 13:
                                        triggerEffect(0);
                                        if (!invincible && velocityY[actor] < 0 && !finished && !challengeMode
                                                && gameType != 1) {
                                            eventTriggered = true;
                                        }
                                        // The shift of posX and anchorX by 192 happens once per
                                        // drop, because dropped blocks a repeat. Whatever the
                                        // branch, the action returned for tile 13 is 0.
                                        if (velocityY[actor] <= 0 && !dropped) {
                                            posX[actor] -= 192;
                                            anchorX[actor] -= 192;
                                            dropped = true;
                                            tileAction = 0;
                                            if (challengeMode) {
                                                showMessage(getText(129) + formatScore(150000L), true, 3);
                                            }
                                        } else if (velocityY[actor] > 0) {
                                            dropped = true;
                                            tileAction = 1;
                                        }
                                        // State 9 is entered at most once while goalSprite is
                                        // inactive, and both timers restart with it.
                                        if (!goalSprite.active && gameState != 9) {
                                            timer = 0;
                                            stateTimer = 0;
                                            setGameState(9);
                                        }
                                        tileAction = 0;
                                        break;
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 80:
                                    case 81:
                                        tileAction = 16;
                                        break;
                                    case 26:
                                        tileAction = 19;
                                        break;
                                    case 30:
                                    case 63:
                                        tileAction = 6;
                                        if ((keyFlags & 8) != 0) {
                                            onSpecialAction();
                                        }
                                        break;
                                    case 31:
                                        // Action 5 and an event fire only on entering tile 31 from
                                        // something other than 31 or 27, and only when not
                                        // airborne. Staying on it queues nothing.
                                        if (!isAirborne(actor) && queueEvent != 0 && previousTile[actor] != 31
                                                && previousTile[actor] != 27) {
                                            queueEvent = 1;
                                            tileAction = 5;
                                            break;
                                        }
                                        queueEvent = 0;
                                        tileAction = 0;
                                        break;
                                    case 43:
                                        tileAction = 0;
                                        break;
                                    case 50:
                                        if (!finished && !challengeMode && gameType != 1 && gameState != 10
                                                && gameState != 8) {
                                            setGameState(10);
                                        }
                                        dropped = false;
                                        reachedExit = true;
                                        break;
                                    case 52:
                                        if (velocityY[actor] < -3840) {
                                            queueEvent = 1;
                                            tileAction = 0;
                                            break;
                                        }
                                        queueEvent = 1;
                                        tileAction = 0;
                                        break;
                                    case 57:
                                    case 58:
                                    case 59:
                                    case 61:
                                        tileAction = 4;
                                        break;
                                    case 66:
                                        // The boost is cumulative, so speed grows by 160 on every
                                        // call while on tile 66.
                                        speed[actor] += 160;
                                        break;
                                    case 69:
                                        if (motionState[actor] == 0) {
                                            if (!isSliding(actor) && queueEvent != 0 && previousTile[actor] != 28
                                                    && previousTile[actor] != 69) {
                                                tileAction = 14;
                                                break;
                                            }
                                            tileAction = 0;
                                        }
                                        break;
                                    case 75:
                                        if (!isCarrying(actor) && queueEvent != 0 && previousTile[actor] != 47
                                                && previousTile[actor] != 75) {
                                            queueEvent = 1;
                                            tileAction = 12;
                                            break;
                                        }
                                        queueEvent = 0;
                                        tileAction = 0;
                                        break;
                                    case 76:
                                        // The speed is cut by 5120 per call and floored at 160.
                                        speed[actor] -= 5120;
                                        if (speed[actor] < 160) {
                                            speed[actor] = 160;
                                        }
                                        break;
                                    case 78:
                                        tileAction = hasKey() ? 11 : 0;
                                        queueEvent = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // Queue the tile event; bit 0x1000 marks a repeat of the last tile
                                if (queueEvent != 0 && eventCount < 16) {
                                    if (lastEventTile[actor] != tile) {
                                        lastEventTile[actor] = (char) tile;
                                        eventQueue[eventCount++] = (short) (actor << 8 | (char) tile);
                                    } else {
                                        eventQueue[eventCount++] = (short) (0x1000 | actor << 8 | (char) tile);
                                    }
                                }
                                return tileAction;
                            }
                    }
                }
                // Only tiles that reach this point clear the tile-21 animation. Tiles that return
                // earlier keep onSpecialTile set.
                if (gameType != 1 && tile != 21 && onSpecialTile) {
                    actorSprites[actor].setAnimation(0);
                    onSpecialTile = false;
                }
                return 0;
        }
    }

    // Sums a push vector away from solid tiles in the 5x5 area around the given tile.
    private static void computePush(int layer, int col, int row, int actor) {
        byte[] area = new byte[25];
        int line = 5;
        while (--line >= 0) {
            // Row `line` of the 5x5 area goes to offset line*5, and the end column is exclusive,
            // so five tiles are read per row and the centre tile lands at index 12.
            readTileRow(layer, row - 2 + line, col - 2, col + 2 + 1, area, line * 5);
        }
        pushX = 0;
        pushY = 0;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                byte tile = area[12 + dx + dy * 5];
                if ((dx != 0 || dy != 0) && (tile == 1 || tile == 74
                        || tile == 73 || tile == 79
                        || !altSolidMode && tile == blockTile || !altSolidMode && tile == wallTile
                        || altSolidMode && (tile == 5 || tile == 2)
                        || !altSolidMode && tile == 57 || !altSolidMode && tile == 58
                        || !altSolidMode && tile == 59 || !altSolidMode && tile == 61
                        || tile == 31 || tile == 63 || tile == 30
                        || tile == 28 || tile == 61 || tile == 31
                        || tile == 69 || tile == 75 || tile == 22
                        || tile == 23 || tile == 24 || tile == 25
                        || tile == 80 || tile == 81)) {
                    // The weight is 5 minus the Manhattan distance, so it runs from 4 for
                    // neighbours to 1 for corners, and each solid tile pushes away from itself.
                    // For example, a solid tile at dx=1, dy=-2 has weight 2 and adds -2 to pushX
                    // and +2 to pushY.
                    int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                    pushX += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    pushY += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
        // When no solid tile is near, or the pushes cancel out, the actor's last non-zero push is
        // reused, so it keeps moving out the same way.
        if (pushX == 0 && pushY == 0) {
            pushX = lastPushX[actor];
            pushY = lastPushY[actor];
            return;
        }
        lastPushX[actor] = pushX;
        lastPushY[actor] = pushY;
    }

    // Runs one step of resource loading and draws the loading screen; returns 1 when done, -1 on error.
    private int runLoadStep(int step) {
        // Level 76 skips the level reset and the animation tables. The animation count is still
        // read in step 12, so the stream position stays consistent.
        int skipAnims = currentLevel == 76 ? 1 : 0;
        // While paused, no loading work is done, but the loading screen is still redrawn with the
        // same step.
        if (!loadPaused) {
            switch (step) {
                case 0:
                    if (skipAnims == 0) {
                        resetLevel(1);
                    }
                    loadProgress++;
                    break;
                case 1:
                    if (loadSprite("/SPRITE.pak", 0, 0, 0, true, false) < 0) {
                        return -1;
                    }
                    loadProgress++;
                    break;
                case 2:
                    if (loadSprite("/SPRITE.pak", 1, 1, 0, false, false) < 0) {
                        return -1;
                    }
                    loadProgress++;
                    break;
                case 3:
                    {
                        loadSprite("/SPRITE.pak", 2, 2, 0, false, false);
                        loadProgress++;
                        break;
                    }
                case 4:
                    // Steps 4 to 6 share resourceStream. This skip, the table read in step 5 and
                    // the close in step 6 must run in this order.
                    skipResource(4);
                    loadProgress++;
                    break;
                case 5:
                    {
                        short offset = 0;
                        short byteIndex = 0;
                        try {
                            // The entry table header is three 16-bit little-endian fields: entry
                            // count, entryData length and entryBytes length. Only the low byte of
                            // the count is kept, because of the byte cast.
                            entryCount = (byte) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                            int dataLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                            int bytesLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                            entryOffsets = new short[entryCount];
                            entryData = new short[dataLength];
                            entryBytes = new byte[bytesLength];
                            // The first pass reads one part count per entry. entryOffsets[i]
                            // points at the entryData slot holding that count, and that many slots
                            // are reserved after it. For example, counts 2 and 1 give offsets 0
                            // and 3.
                            for (loopI = 0; loopI < entryCount; loopI++) {
                                entryOffsets[loopI] = offset;
                                int read = resourceStream.read();
                                entryData[offset] = (short) read;
                                offset += read + 1;
                            }
                            short dataIndex = 0;
                            // The second pass fills each reserved slot with the index in
                            // entryBytes where that part starts. Each part is stored as a length
                            // byte followed by that many bytes. For example, parts of length 3 and
                            // 1 take entryBytes 0..3 and 4..5.
                            for (loopI = 0; loopI < entryCount; loopI++) {
                                short parts = entryData[dataIndex++];
                                for (loopJ = 0; loopJ < parts; loopJ++) {
                                    int read = resourceStream.read();
                                    entryData[dataIndex++] = byteIndex;
                                    entryBytes[byteIndex++] = (byte) read;
                                    for (loopK = 0; loopK < read; loopK++) {
                                        entryBytes[byteIndex++] = (byte) resourceStream.read();
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        entryShown = new boolean[entryCount];
                        entryUsed = new boolean[entryCount];
                        entryActive = new boolean[entryCount];
                        entryStates = new byte[entryCount];
                        loadProgress++;
                        break;
                    }
                case 6:
                    closeResource();
                    System.gc();
                    loadProgress++;
                    break;
                case 7:
                    {
                        loadSprite("/SPRITE.pak", 22, 14, 0, false, false);
                        if (tempPair != null) {
                            tempPair = null;
                        }
                        // A fresh two-element pair is allocated on every load.
                        tempPair = new int[2];
                        loadProgress++;
                        break;
                    }
                case 8:
                    {
                        loadSprite("/SPRITE.pak", 23, 15, 0, false, false);
                        loadProgress++;
                        break;
                    }
                case 9:
                    {
                        loadSprite("/SPRITE.pak", 21, 13, 0, false, false);
                        loadProgress++;
                        break;
                    }
                case 10:
                    {
                        loadSprite("/SPRITE.pak", 18, 8, 0, false, true);
                        loadProgress++;
                        break;
                    }
                case 11:
                    {
                        openResource("/ANIM.pak");
                        skipResource(1);
                        loadProgress++;
                        break;
                    }
                case 12:
                    try {
                        // The animation count is a 16-bit little-endian value. A read error aborts
                        // loading with -1.
                        animCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                    } catch (Exception e) {
                        return -1;
                    }
                    if (skipAnims == 0) {
                        if (animWidth != null) {
                            animWidth = null;
                        }
                        animWidth = new int[animCount];
                        if (animHeight != null) {
                            animHeight = null;
                        }
                        animHeight = new int[animCount];
                        if (animOffsetX != null) {
                            animOffsetX = null;
                        }
                        animOffsetX = new int[animCount];
                        if (animOffsetY != null) {
                            animOffsetY = null;
                        }
                        animOffsetY = new int[animCount];
                        if (animFrames != null) {
                            animFrames = (short[][]) null;
                        }
                        animFrames = new short[animCount][];
                        if (animData != null) {
                            animData = (byte[][]) null;
                        }
                        animData = new byte[animCount][];
                    }
                    loadProgress++;
                    break;
                case 13:
                    try {
                        if (skipAnims == 0) {
                            // Each animation record holds signed 16-bit offsets X and Y, then
                            // unsigned 16-bit width, height, frame count and data length. These
                            // are followed by the frame entries as 16-bit values and then the raw
                            // data bytes.
                            for (int i = 0; i < animCount; i++) {
                                short offsetX = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                                animOffsetX[i] = offsetX;
                                short offsetY = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                                animOffsetY[i] = offsetY;
                                animWidth[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                                animHeight[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                                int frameCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                                int dataLength = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                                if (animFrames[i] != null) {
                                    animFrames[i] = null;
                                }
                                animFrames[i] = new short[frameCount];
                                for (int j = 0; j < frameCount; j++) {
                                    int frame = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
                                    animFrames[i][j] = (short) frame;
                                }
                                if (animData[i] != null) {
                                    animData[i] = null;
                                }
                                animData[i] = new byte[dataLength];
                                readFully(animData[i], 0, dataLength);
                            }
                        }
                        // The animation file is closed even when the records were skipped for
                        // level 76.
                        closeResource();
                    } catch (Exception e) {
                        return -1;
                    }
                    loadProgress++;
                    break;
                case 14:
                    loadSpriteSet(1, 2);
                    loadSpriteSet(10, 7);
                    loadProgress++;
                    break;
                case 15:
                    loadSpriteSet(11, 0);
                    iconSprite.setSpriteSet(11);
                    iconSprite.priority = 1;
                    cursorSprite.setSpriteSet(1);
                    cursorSprite.priority = 2;
                    cursorSprite.setAnimation(94);
                    loadProgress++;
                    break;
                case 16:
                    // Actor sprites are created only where missing, but every slot is re-bound to
                    // set 10, priority 18 and animation 0.
                    for (int i = 0; i < actorSprites.length; i++) {
                        if (actorSprites[i] == null) {
                            actorSprites[i] = new Sprite();
                        }
                        actorSprites[i].setSpriteSet(10);
                        actorSprites[i].priority = 18;
                        actorSprites[i].setAnimation(0);
                    }
                    loadSpriteSet(14, 10);
                    loadProgress++;
                    break;
                case 17:
                    loadSpriteSet(15, 11);
                    markerSprite.setSpriteSet(1);
                    markerSprite.priority = 2;
                    markerSprite.setAnimation(70);
                    loadProgress++;
                    break;
                // Any step past 17 finishes loading, releases images[19] and clears the busy
                // state. The caller should stop calling after this returns 1.
                default:
                    images[19] = null;
                    setBusy(false);
                    System.gc();
                    loadProgress++;
                    return 1;
            }
        }
        // The clip is reset to the full 176x208 area, so the background fill covers the whole
        // screen.
        graphics.setClip(0, 0, 176, 208);
        fillBackground(3);
        if (step >= 0) {
            byte[] image;
            int frame;
            int x;
            int y;
            int offsetY;
            if (skipAnims != 0) {
                image = spriteData[3];
                frame = 0;
                x = 5;
                y = 88;
                offsetY = 6;
            } else {
                // The loading picture changes with progress: index 144 before step 3, 146 for
                // steps 3 to 7, and 148 from step 8 on.
                int imageIndex = 144;
                if (step >= 3 && step < 8) {
                    imageIndex = 146;
                } else if (step >= 8) {
                    imageIndex = 148;
                }
                drawSprite(spriteData[imageIndex], 0, 5, 88, 13, 17);
                image = spriteData[imageIndex + 1];
                frame = 0;
                x = 6;
                y = 88;
                offsetY = 30;
            }
            drawSprite(image, frame, x, y, offsetY, 17);
        }
        // Progress bar
        graphics.setColor(16776960);
        // The bar is 153 pixels wide at step 17. For example, step 8 gives 1024*8/17 = 481, then
        // 481*153/1024 = 71 pixels.
        graphics.fillRect(0, 192, 1024 * step / 17 * 153 / 1024, 2);
        return 0;
    }
}
