import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    static byte mode2;
    public static boolean running = true;
    static Image bufferImage;
    static boolean soundEnabled = false;
    static boolean musicEnabled = true;
    static boolean[] optionFlags = new boolean[7];
    static boolean vibraEnabled = true;
    static boolean lightsEnabled = true;
    static boolean backlightOn = true;
    static int idleFrames = 0;
    static int idleTicks = 0;
    static boolean initialized = false;
    static byte[] ballStates = new byte[4];
    static int hudState;
    static int itemIndex;
    static byte pendingState;
    static int[] levelScores = new int[6];
    static long startTime;
    static int cursor;
    static short[] frameOffsets = new short[]{143, 36, 163, 172, 175, 177, 180, 183, 186, 190, 193, 196, 198, 202, 206, 210, 214, 217, 220, 225, 230};
    static byte[] initials;
    static int chargeTime;
    static int frameDelta;
    static int frameScale;
    static boolean redrawText;
    static int pageIndex = 0;
    static int currentMenuItem = 0;
    static int lastKey = -1;
    static long stateStartTime;
    static boolean cheatMode = false;
    static int holdTicks = 0;
    static long[] highScores = null;
    static String[] highScoreNames = null;
    static AnimPak[] animPaks = null;
    static Sprite backgroundSprite = new Sprite();
    static Sprite logoSprite = new Sprite();
    static Sprite logoOverlaySprite = new Sprite();
    static Sprite[] ballSprites = new Sprite[4];
    static Sprite pointerSprite = new Sprite();
    static Sprite arrowSprite = new Sprite();
    static Sprite pointerOverlaySprite = new Sprite();
    static int tick;
    static int charCode;
    static int animFrame2;
    static int attempts2;
    static int scrollY;
    static int bestIndex;
    static long startTime2;
    static String currentText;
    static String rankText;
    static int nudgeCount = 0;
    static long nudgeTimer = -1L;
    static boolean tilted = false;
    static boolean animating = false;
    static int targetSlot;
    static int rollingSlot;
    static int rollTimer;
    static int spinTimer;
    static int spinStep;
    static boolean clearRequested = false;
    static boolean showBar = false;
    static int lastPressed = -1;
    static int ballNumber = 1;
    static int extraBalls = 0;
    static int lockedBalls = 0;
    static int cheatStep = 0;
    static boolean cheatEnabled = false;
    static int multiplier = 1;
    static int currentPlayer = 1;
    static boolean musicOn3 = true;
    static boolean returnToPrevious = false;
    static boolean nudgeAllowed;
    static long deadlineTime;
    static long bestScore;
    static byte[] tableData = new byte[124];
    static boolean[] targetFlags;
    static long[] scores = new long[7];
    static byte creditLevel = 0;
    static int stateFlags;
    static int difficulty = 1;
    static int[] delayTableA = new int[]{3276, 3932, 3932, 3932, 3932, 3276, 4587, 4587, 4587, 4587, 4587, 4587, 4587, 10485};
    static int[] delayTableB = new int[]{6553, 9830, 13107, 16384, 6553, 0, 0, 0, 0, 0, 0, 0, 0, 13107};
    static boolean[] doneFlags = new boolean[14];
    static boolean chargeSoundPending = false;
    static int bonusValue;
    static int ballMode;
    static byte actionCounter;
    static byte hitState = 0;
    static boolean[] laneLights = new boolean[3];
    static int frameCount2;
    static boolean autoSave;
    static int lapTimer;
    static boolean redrawOnMenu = false;
    static boolean menuRequested = false;
    static boolean hideHud = false;
    static int pendingEvent;
    static Vector messages;
    static int targetIndex;
    static int bonusIndex;
    static byte multiplierStep;
    static int spinnerCount;
    static int selectedStage;
    static int stageLevel;
    static int stageProgress;
    static boolean[] unlockedFlags = new boolean[8];
    static int lastTarget = -1;
    static int multiplierLevel;
    static boolean introPlayed;
    static long lastTime;
    static boolean messagePending;
    static boolean messageNew;
    static String messageTitle;
    static String messageBody;
    static long countdownMs = -32768L;
    static boolean gameOver2 = false;
    static int bonusTimer = 0;
    static boolean chargeBlocked = false;
    static boolean chargePaused = false;
    static int levelCount = 6;
    static int tableMode;
    static int hitCounter = 0;
    static boolean kickbackActive = false;
    static int menuIndex;
    static int menuOffset;
    static int actorCount = 0;
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    static int[] ballTrail;
    static int cursorIndex;
    static short[] events = new short[16];
    static int eventCount = 0;
    static char[] charBuffer = new char[4];
    static int gameState = 99;
    static int curMidi = -1;
    static int lastSound;
    static int comboTimer;
    static int bonusCount;
    static int jackpotValue;
    static boolean showWarning;
    static boolean showTilt;
    static long tiltTime;
    static byte[][] stringTable;
    static Image[] images;
    static int currentTrack;
    static int hasTouch;
    static boolean assetsReady;
    static int viewX;
    static int viewY;
    static boolean backPressed;
    static int blinkCounter;
    static int screenState;
    static int nextScreen;
    static int returnScreen;
    static int menuScreen;
    static long currentTime;
    static Graphics graphics;
    static byte[] keyStates2;

    /**
     * Runs one step of the screen state machine per call. Each case does a small amount of work
     * and sets screenState for the next call. mode2 and currentMenuItem serve as sub-step
     * counters, so loading is spread across frames.
     */
    private void runState() {
        switch (screenState) {
            case 33: {
                redrawText = true;
                if (backPressed) {
                    fillBox(0, 0, 176, 208, 6291456);
                    screenState = 33;
                    mode2 = 0;
                }
                switch (mode2) {
                    case 0: {
                        images[6] = images[5];
                        if (images[7] == null) {
                            loadImage("/SPRITE.pak", 7, 5, 2);
                        }
                        showMessageText(new String(stringTable[78]));
                        showLine(" ", false);
                        mode2 = (byte)(mode2 + 1);
                        break;
                    }
                    case 1: {
                        stopAllMidi();
                        System.gc();
                        mode2 = (byte)(mode2 + 1);
                        break;
                    }
                    case 2: {
                        // The game-over flag is parked in attempts2. Screen 35 restores it with
                        // gameOver2 = attempts2 != 0.
                        attempts2 = gameOver2 ? 1 : 0;
                        gameOver2 = false;
                        tick = 0;
                        // A remembered item in lastKey wins over the default of 0 and is used only
                        // once.
                        if (lastKey != -1) {
                            currentMenuItem = lastKey;
                            lastKey = -1;
                        } else {
                            currentMenuItem = 0;
                        }
                        showBar = true;
                        mode2 = (byte)(mode2 + 1);
                        break;
                    }
                    case 3: {
                        if (images[12] == null) {
                            loadImage("/SPRITE.pak", 12, 7, 0);
                        }
                        if (animPaks[12] == null) {
                            loadAnimation(12, 6);
                        }
                        mode2 = (byte)(mode2 + 1);
                        break;
                    }
                    case 4: {
                        if (lastPressed == -1) {
                            setPaintColor(6291456);
                            drawFrame(false);
                            showMessageText(" ");
                            showLine(" ", false);
                        }
                        refreshFrame();
                        drawSelectionBox(4, 171, 69, 20, 14, currentMenuItem, true);
                        arrowSprite.selectSprite(2);
                        arrowSprite.pendingImage = 3;
                        arrowSprite.setSequence(28);
                        int slot = 0;
                        while (slot < 6) {
                            if (slot != 2) {
                                drawSlot(slot);
                            }
                            ++slot;
                        }
                        showMessageText(new String(stringTable[79]));
                        showLine(" ", false);
                        mode2 = (byte)(mode2 + 1);
                        break;
                    }
                    case 5: {
                        screenState = 34;
                        mode2 = 0;
                    }
                }
                return;
            }
            case 34: {
                running = true;
                if (backPressed) {
                    screenState = 33;
                    mode2 = 0;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 27, 2, 208);
                graphics.fillRect(174, 27, 176, 208);
                if (showBar) {
                    int row;
                    int rowEnd;
                    graphics.setClip(2, 27, 174, 208);
                    // The bar animation only draws on multiples of 5, and the bar is hidden once
                    // tick passes 15.
                    if (tick % 5 != 0 || tick > 15) {
                        if (tick > 15) {
                            showBar = false;
                            redrawText = true;
                        }
                    } else if (tick <= 5) {
                        row = 27 + tick / 5;
                        rowEnd = row * 14 + 14 + 2;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, row * 14, 176, 14);
                        graphics.setColor(6291456);
                        int lineY = row * 14;
                        while (lineY < rowEnd) {
                            if (lineY % 2 == 0) {
                                graphics.drawLine(0, lineY - 1, 176, lineY - 1);
                            }
                            ++lineY;
                        }
                    } else {
                        row = 190 + (tick - 10) / 5;
                        rowEnd = row * 9 + 9;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, row * 9, 176, 9);
                        graphics.setColor(6291456);
                        int lineY = row * 9;
                        while (lineY < rowEnd) {
                            if (lineY % 2 == 0) {
                                graphics.drawLine(0, lineY - 1, 176, lineY - 1);
                            }
                            ++lineY;
                        }
                    }
                }
                // Each text is drawn once, on its own frame. Setting tick to -1 at 111 lets the
                // increment below bring it back to 0, so the cycle repeats every 111 frames.
                if (tick == 0) {
                    setPaintColor(6291456);
                    drawBytesLine(stringTable[73], 0, 6, 88, 17, 3);
                } else if (tick == 37) {
                    setPaintColor(6291456);
                    drawTextLine(String.valueOf(String.valueOf(new StringBuffer().append(currentPlayer).append(bytesToString(75)))), 0, 6, 2, 8, 20);
                    showScore(scores[0]);
                } else if (tick == 74) {
                    setPaintColor(6291456);
                    drawBytesLine(stringTable[74], 0, 6, 2, 8, 20);
                    showScore(highScores[2]);
                } else if (tick == 111) {
                    tick = -1;
                }
                graphics.setClip(0, 55, 176, 135);
                if (lastKey != -1) {
                    currentMenuItem = lastKey;
                    lastKey = -1;
                }
                // Keys 5 and 14 select, keys 3 and 4 change the value of item 1, and keys 1 and 2
                // move. Only one of these groups is acted on per frame.
                if (keyStates2[5] >= 0 && keyStates2[14] >= 0) {
                    if (keyStates2[3] >= 0 && keyStates2[4] >= 0) {
                        if (keyStates2[1] < 0 || keyStates2[2] < 0) {
                            redrawText = true;
                            int previousItem = currentMenuItem;
                            if (keyStates2[2] < 0) {
                                // Item 2 is skipped and the list wraps. Forward from 5 goes to 0,
                                // and back from 0 goes to 5.
                                currentMenuItem++;
                                // item 2 cannot be selected
                                if (currentMenuItem == 2) {
                                    currentMenuItem++;
                                }
                                if (currentMenuItem > 5) {
                                    currentMenuItem = 0;
                                }
                            } else {
                                currentMenuItem--;
                                if (currentMenuItem == 2) {
                                    currentMenuItem--;
                                }
                                if (currentMenuItem < 0) {
                                    currentMenuItem = 5;
                                }
                            }
                            // Item 2 has no row, so items above 1 are drawn one row up; item 3
                            // uses row 2.
                            drawSelectionBox(4, 171, 69, 20, 14, currentMenuItem > 1 ? currentMenuItem - 1 : currentMenuItem, true);
                            drawSelectionBox(4, 171, 69, 20, 14, previousItem > 1 ? previousItem - 1 : previousItem, false);
                            drawSlot(currentMenuItem);
                            drawSlot(previousItem);
                        }
                    } else {
                        redrawText = true;
                        switch (currentMenuItem) {
                            case 1: {
                                curMidi = -1;
                                // Steps of 33 with wraparound keep the value in 0, 33, 66 or 99.
                                // 99 + 33 becomes 0, and 0 - 33 becomes 99.
                                gameState = keyStates2[3] < 0 ? gameState - 33 : gameState + 33;
                                if (gameState < 0) {
                                    gameState = 99;
                                }
                                if (gameState > 99) {
                                    gameState = 0;
                                }
                                showBonusValue(gameState);
                                playSfx(2, 1, 100, scoreValue(2));
                                drawSelectionBox(4, 171, 69, 20, 14, currentMenuItem, true);
                                drawSlot(currentMenuItem);
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                } else {
                    redrawText = true;
                    switch (currentMenuItem) {
                        case 0: {
                            screenState = 35;
                            break;
                        }
                        case 3: {
                            // nextScreen 33 brings these screens back to this menu, and mode2 = 0
                            // makes the menu rebuild itself on return.
                            nextScreen = 33;
                            mode2 = 0;
                            screenState = 32;
                            break;
                        }
                        case 4: {
                            nextScreen = 33;
                            mode2 = 0;
                            screenState = 27;
                            break;
                        }
                        case 5: {
                            nextScreen = 33;
                            mode2 = 0;
                            screenState = 28;
                        }
                    }
                }
                if (currentMenuItem > 1) {
                    // The arrows follow the same skipped row. Item 3 is drawn at y = 71 + 2*20 - 2
                    // = 109.
                    arrowSprite.paintAt(4, 71 + (currentMenuItem - 1) * 20 - 2);
                    arrowSprite.paintAt(158, 71 + (currentMenuItem - 1) * 20 - 2);
                } else {
                    arrowSprite.paintAt(4, 71 + currentMenuItem * 20 - 2);
                    arrowSprite.paintAt(158, 71 + currentMenuItem * 20 - 2);
                }
                if (redrawText) {
                    // No hint text is shown for items 1 and 2.
                    showMessageText(currentMenuItem != 1 && currentMenuItem != 2 ? new String(stringTable[79]) : " ");
                    showLine(" ", false);
                    redrawText = false;
                }
                ++tick;
                return;
            }
            case 35: {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                animating = true;
                // A pending state is resumed only once, because pendingState is reset to -1. The
                // six restored values must stay in the order they were stored in levelScores.
                if (lastPressed != -1) {
                    screenState = pendingState;
                    returnToPrevious = true;
                    currentMenuItem = 0;
                    // Screens 96 to 100 keep the framed view. All other resumed states get the
                    // striped background.
                    boolean bonusScreen = pendingState >= 96 && pendingState <= 100;
                    if (bonusScreen) {
                        setPaintColor(6291456);
                        graphics.setClip(1, 27, 174, 176);
                        drawFrame(false);
                    } else {
                        fillStripe(0, 6291456);
                        fillBox(0, 51, 176, 208, 6291456);
                    }
                    tick = levelScores[0];
                    charCode = levelScores[1];
                    animFrame2 = levelScores[2];
                    attempts2 = levelScores[3];
                    scrollY = levelScores[4];
                    bestIndex = levelScores[5];
                    startTime2 = startTime;
                    pendingState = -1;
                } else {
                    screenState = cursor;
                    cursor = -1;
                    animating = true;
                    clearRequested = false;
                    gameOver2 = attempts2 != 0;
                    returnToPrevious = false;
                    drawFrame(false);
                }
                animating = true;
                nextScreen = 35;
                lastPressed = -1;
                showMessageText(new String(stringTable[77]));
                showLine(" ", false);
                return;
            }
            case 36: {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (lastPressed != -1) {
                    switch (pendingState) {
                        case 58: {
                            updateResultScreen();
                            break;
                        }
                        case 61: {
                            updateScreenTransition();
                        }
                    }
                    pendingState = -1;
                    currentMenuItem = 0;
                    screenState = 103;
                } else {
                    cursor = -1;
                    clearRequested = false;
                    gameOver2 = false;
                    returnToPrevious = false;
                    drawFrame(false);
                    screenState = 80;
                }
                resetPlayback();
                loadPackage("/VIDEO_BASIC2.pak", 0);
                System.gc();
                clearLines(false);
                animating = true;
                lastPressed = -1;
                if (screenState == 80) {
                    showLine(" ", true);
                } else {
                    showMessageText(new String(stringTable[77]));
                }
                showLine(" ", false);
                return;
            }
            case 38: {
                releaseResources(0);
                System.gc();
                currentMenuItem = 0;
                screenState = 39;
                return;
            }
            case 39: {
                // This is repeated each frame until stepLoading reports 1. Then control returns to
                // returnScreen, which is cleared to -1.
                if (stepLoading(currentMenuItem) == 1) {
                    screenState = returnScreen;
                    returnScreen = -1;
                    return;
                }
                return;
            }
            case 43: {
                clearCells(0);
                gameOver2 = false;
                viewY = 119;
                clearCells(0);
                // At least one player is always set up.
                if (multiplier == 0) {
                    multiplier = 1;
                }
                resetTiles(true);
                stateStartTime = currentTime;
                setPaintColor(6291456);
                drawFrame(false);
                // The pointer sits at table position (87, 146), shifted by the view and by the
                // play area's top offset. With viewX 0 and viewY 119, it lands at (88, 56).
                pointerSprite.drawAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2, true);
                pointerOverlaySprite.drawAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2, true);
                screenState = 44;
                return;
            }
            case 44: {
                if (backPressed) {
                    screenState = 43;
                    pointerSprite.drawAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2, true);
                    pointerOverlaySprite.drawAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2, true);
                }
                // This waits up to 3000 ms, or until key 5 is pressed.
                if (currentTime - stateStartTime < 3000L && keyStates2[5] >= 0) {
                    return;
                }
                screenState = 45;
                return;
            }
            case 45: {
                clearLines(false);
                for (int ball = 0; ball < 4; ball++) {
                    ballSprites[ball].selectSprite(10);
                    ballSprites[ball].pendingImage = 18;
                    ballSprites[ball].setSequence(0);
                }
                currentPlayer = 1;
                scrollY = 1;
                // animFrame2 is the scroll speed. attempts2 = 1 forces the first scroll step even
                // before the video is ready.
                animFrame2 = -40;
                attempts2 = 1;
                logoSprite.selectSprite(1);
                logoSprite.pendingImage = 2;
                logoSprite.setSequence(83);
                logoOverlaySprite.selectSprite(1);
                logoOverlaySprite.pendingImage = 2;
                logoOverlaySprite.setSequence(84);
                screenState = 46;
                loadPackage("/VIDEO_OPTIONAL.pak", 0);
                viewY = 119;
                playTrack(0, 2, 2, 2, 1, 2, 2);
                System.gc();
                showMessageText(new String(stringTable[80]));
                return;
            }
            case 46: {
                if (backPressed) {
                    screenState = 45;
                }
                charCode = -1;
                // At either end of the view, track 0 is restarted if another track is playing.
                // scrollY = 2 holds the scroll for that frame.
                if (viewY == 0 || viewY == 119) {
                    scrollY = 0;
                    charCode = 0;
                }
                if (charCode != -1 && currentTrack != charCode && scrollY == 0) {
                    setPaintColor(6291456);
                    playTrack(charCode, 2, 2, 2, 1, 2, 2);
                    scrollY = 2;
                } else if (assetsReady || attempts2 == 1) {
                    attempts2 = 0;
                    scrollY = 1;
                    // The step is animFrame2 * frameScale scaled down by 4096. With animFrame2 =
                    // -40 and frameScale = 4096, viewY grows by 40 per frame.
                    viewY -= animFrame2 * frameScale >> 12;
                    // bounce the view between its two ends
                    if (viewY < 0 || viewY > 119) {
                        viewY = viewY < 0 ? 0 : 119;
                        currentTrack = -1;
                        scrollY = 0;
                        animFrame2 *= -1;
                    }
                    setPaintColor(6291456);
                    drawBytesLine(stringTable[94], 0, 5, 88, 8, 17);
                    showMessageText(new String(stringTable[80]));
                    showLine(" ", false);
                    drawPanel();
                    drawFrame(false);
                    if (logoSprite.finished) {
                        logoSprite.setSequence(83);
                    }
                    if (logoOverlaySprite.finished) {
                        logoOverlaySprite.setSequence(84);
                    }
                    logoSprite.paintAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2);
                    logoOverlaySprite.paintAt(87 - viewX + 0 + 1, 146 - viewY + 27 + 2);
                }
                if (!assetsReady) {
                    updateVideo();
                }
                if (keyStates2[5] < 0) {
                    playSfx(1, 1, 100, scoreValue(1));
                    // This sleep blocks the calling thread for 500 ms so the sound can play before
                    // the screen changes.
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    screenState = 47;
                    charCode = 12;
                    setPaintColor(6291456);
                    return;
                }
                return;
            }
            case 47: {
                screenState = 48;
                return;
            }
            case 48: {
                animating = true;
                resetTiles(true);
                // Player numbers start at 1 and run up to multiplier.
                for (int player = 1; player <= multiplier; player++) {
                    resetPlayer(player);
                }
                screenState = 49;
                currentMenuItem = 0;
                return;
            }
            case 49: {
                if (backPressed) {
                    currentMenuItem = 0;
                    startScreen(true, true, -1, 77);
                }
                switch (currentMenuItem) {
                    case 0: {
                        stopAllMidi();
                        showMessageText(new String(stringTable[78]));
                        showLine(" ", false);
                        ++currentMenuItem;
                        return;
                    }
                    case 1: {
                        returnToPrevious = false;
                        lastPressed = -1;
                        musicOn3 = true;
                        resetTiles(true);
                        tickTimers();
                        int slot = 0;
                        // Every score slot is zeroed first. scores[3] must be set after this loop,
                        // or the loop would overwrite it.
                        while (slot < 7) {
                            scores[slot] = 0L;
                            creditLevel = 0;
                            ++slot;
                        }
                        scores[3] = 5000000L;
                        hitState = 0;
                        lapTimer = -1;
                        messages = new Vector();
                        actorCount = 0;
                        cursorIndex = 0;
                        initTouch();
                        clearLines(true);
                        ++currentMenuItem;
                        return;
                    }
                    case 2: {
                        loadPackage("/VIDEO_BASIC2.pak", 0);
                        ++currentMenuItem;
                        return;
                    }
                    case 3: {
                        showMessageText(new String(stringTable[77]));
                        showLine(" ", false);
                        ++currentMenuItem;
                        return;
                    }
                    case 4: {
                        animating = true;
                        screenState = 50;
                        currentMenuItem = 0;
                        return;
                    }
                }
                return;
            }
            case 50: {
                // While the menu is open, the play step is skipped for that frame.
                if (menuRequested && menuScreen != -1) {
                    if (redrawOnMenu) {
                        drawFrame(true);
                    }
                    openMenu();
                    return;
                }
                if (!cheatEnabled) {
                    // key sequence that toggles the cheat mode
                    if (cheatStep == 0 && keyStates2[12] < 0) {
                        cheatStep = 1;
                    } else if (cheatStep == 1 && keyStates2[9] < 0) {
                        cheatStep = 2;
                    } else if (cheatStep == 2 && keyStates2[10] < 0) {
                        cheatStep = 3;
                    } else if (cheatStep == 3 && keyStates2[6] < 0) {
                        cheatStep = 4;
                    } else if (cheatStep == 4 && keyStates2[12] < 0) {
                        cheatStep = 5;
                        cheatEnabled = true;
                        cheatMode = true;
                    } else if (cheatStep == 5 && keyStates2[12] < 0) {
                        cheatStep = 0;
                        cheatEnabled = false;
                        cheatMode = false;
                    }
                } else {
                    if (keyStates2[12] < 0) {
                        cheatMode = !cheatMode;
                    }
                    if (keyStates2[11] < 0) {
                        for (int flag = 0; flag < 8; flag++) {
                            unlockedFlags[flag] = true;
                        }
                    }
                }
                clearRequested = false;
                showBar = false;
                eventCount = 0;
                // Key 14, or a back event, pauses the game instead of running the play step.
                if (keyStates2[14] >= 0 && !backPressed) {
                    // Ball positions keep 6 fractional bits, so >>6 gives whole table units; for
                    // example, 10688 >> 6 = 167. tick and charCode are used as scratch here and
                    // are overwritten.
                    tick = ballX[0] >> 6;
                    charCode = ballY[0] >> 6;
                    // first ball resting in the launch lane
                    boolean inLane = tick >= 167 && tick <= 170 && charCode >= 270 && charCode <= 276;
                    if (!tilted) {
                        // Nudges are forgiven 2000 ms after the timer starts. Until then,
                        // frameDelta is added to the timer on every frame; -1 means no timer is
                        // running.
                        if (nudgeTimer >= 0L) {
                            if (nudgeTimer >= 2000L) {
                                nudgeCount = 0;
                                showWarning = false;
                                showTilt = false;
                                tiltTime = 0L;
                                nudgeTimer = -1L;
                                animating = true;
                            } else {
                                nudgeTimer += (long) frameDelta;
                            }
                        }
                    } else {
                        // Each ball owns two trail entries, at ball*2 and ball*2+1, so ballTrail
                        // needs at least 8 entries.
                        for (int ball = 0; ball < 4; ball++) {
                            ballTrail[ball << 1] = -1;
                            ballTrail[(ball << 1) + 1] = -1;
                        }
                    }
                    boolean allBallsFree = true;
                    for (int ball = 0; ball < actorCount; ball++) {
                        if (ballProperty(ball, 4) != 0) {
                            allBallsFree = false;
                        }
                    }
                    // No nudge is allowed while any ball has a non-zero property 4, while the ball
                    // rests in the lane, or once three nudges are counted. Table mode 16 and bit 4
                    // of stateFlags also block nudges.
                    if (!tilted && allBallsFree && nudgeAllowed && !inLane && nudgeCount < 3 && tableMode != 16 && (stateFlags & 4) == 0) {
                        if (keyStates2[7] < 0 && !cheatMode) {
                            nudge(-1);
                        } else if (keyStates2[8] < 0 && !cheatMode) {
                            nudge(1);
                        } else if (keyStates2[1] < 0 && !cheatMode) {
                            nudge(0);
                        }
                    }
                    // Charge builds only while key 5 is held in table modes 8 and 10, capped at
                    // 1000. Releasing the key while charging is not paused or blocked zeroes it.
                    if (keyStates2[5] > 0 && !cheatMode && !tilted && (tableMode == 8 || tableMode == 10) && !chargePaused && !chargeBlocked) {
                        chargeTime += frameDelta;
                        if (chargeTime > 1000) {
                            chargeTime = 1000;
                        }
                        musicOn3 = false;
                        chargeSoundPending = true;
                    }
                    if (keyStates2[5] <= 0 && !tilted && !chargePaused && !chargeBlocked) {
                        chargeTime = 0;
                    }
                    if (keyStates2[5] == 0 && !tilted && !chargePaused && !chargeBlocked) {
                        holdTicks = 0;
                    }
                    // While the ball rests in the lane, the view can be scrolled within 2 to 117,
                    // and key 5 snaps it to 119. Play physics is not updated during this time.
                    if (inLane) {
                        nudgeAllowed = false;
                        if (keyStates2[1] > 0) {
                            viewY -= 2;
                            if (viewY < 2) {
                                viewY = 2;
                            }
                        } else if (keyStates2[2] > 0) {
                            viewY += 2;
                            if (viewY > 117) {
                                viewY = 117;
                            }
                        } else if (keyStates2[5] > 0) {
                            viewY = 119;
                        }
                    } else {
                        nudgeAllowed = true;
                        updatePlay();
                        // The charge sound plays once per charge, after updatePlay.
                        if (chargeSoundPending && !backPressed) {
                            playMidi(2, 1, costOf(2));
                            chargeSoundPending = false;
                        }
                    }
                    // When tilted or in cheat mode, the flipper and lane key handling is skipped.
                    if (tilted) {
                        updateDirState2();
                    } else if (cheatMode) {
                        updateDirState2();
                    } else if (!inLane) {
                        // While key 2 is held, its state is passed for both flippers.
                        if (keyStates2[2] > 0) {
                            handleKeys(keyStates2[2], keyStates2[2]);
                        } else {
                            handleKeys(keyStates2[3], keyStates2[4]);
                        }
                        int direction = 0;
                        if (keyStates2[3] < 0) {
                            direction = -1;
                            shiftLanesLeft();
                        } else if (keyStates2[4] < 0) {
                            direction = 1;
                            shiftLanesRight();
                        }
                        boolean[] shifted = {false, false, false};
                        if (direction != 0) {
                            // rotate the three lane lights
                            for (int lane = 0; lane < 3; lane++) {
                                // Wrapping by 3 rotates the lights. Direction 1 turns [a, b, c]
                                // into [c, a, b], and direction -1 turns it into [b, c, a]. A copy
                                // is used so no light is overwritten before it has been read.
                                int target = lane + direction;
                                if (target < 0) {
                                    target += 3;
                                }
                                shifted[target % 3] = laneLights[lane];
                            }
                            for (int lane = 0; lane < 3; lane++) {
                                laneLights[lane] = shifted[lane];
                                if (laneLights[lane]) {
                                    setLight(80 + lane, 1, 0);
                                } else {
                                    setLight(80 + lane, 4, 0);
                                }
                            }
                        }
                    }
                    boolean busy = isBusy();
                    if (!busy) {
                        for (int ball = 0; ball < actorCount; ball++) {
                            moveBall(ball, 0);
                            boolean handleEvents = true;
                            boolean applyPhysicsStep = true;
                            // Property 4 decides the work for each ball. Values 1, 2 and 3 get
                            // neither physics nor events. 4 gets the same unless ballMode is 6 or
                            // 8. 5 and above get physics only, -1 gets events only, and the
                            // remaining values get both.
                            if (ballProperty(ball, 4) != 1 && ballProperty(ball, 4) != 2 && ballProperty(ball, 4) != 3
                                    && (ballProperty(ball, 4) != 4 || ballMode == 6 || ballMode == 8)) {
                                if (ballProperty(ball, 4) >= 5 && ballProperty(ball, 4) != -1) {
                                    applyPhysicsStep = true;
                                    handleEvents = false;
                                } else if (ballProperty(ball, 4) == -1) {
                                    applyPhysicsStep = false;
                                    handleEvents = true;
                                }
                            } else {
                                applyPhysicsStep = false;
                                handleEvents = false;
                            }
                            if (applyPhysicsStep) {
                                applyPhysics(ball);
                            }
                            if (eventCount == 0 || !handleEvents) {
                                // This buffer slot is cleared for a ball that has no events to
                                // handle this frame.
                                charBuffer[ball] = '\0';
                            }
                            if (handleEvents) {
                                for (int event = 0; event < eventCount; event++) {
                                    // low byte: object id, bits 8-11: ball, upper bits: flag
                                    int objectId = events[event] & 0xff;
                                    int eventBall = events[event] >> 8 & 0xf;
                                    boolean primary = events[event] >> 12 == 0;
                                    // Each ball's iteration handles only its own events. All
                                    // events stay in the buffer until the loop over every ball has
                                    // finished.
                                    if (eventBall == ball) {
                                        handleCollision(objectId, eventBall, primary);
                                    }
                                }
                            }
                        }
                        // The event buffer must be emptied once per frame, after every ball has
                        // read it. Otherwise the same collisions would be handled again on the
                        // next frame.
                        eventCount = 0;
                        // Event 2 goes to screen 96. Any other event enters its bonus with 57 +
                        // 3n, so event 1 gives 60. This waits while ball 0 has property 4 equal to
                        // 1.
                        if (pendingEvent != -1 && ballProperty(0, 4) != 1) {
                            if (pendingEvent == 2) {
                                screenState = 96;
                            } else {
                                enterBonus(pendingEvent, (byte) (57 + pendingEvent * 3));
                            }
                            messages.removeAllElements();
                        }
                        // If a bonus changed the screen above, the rest of the play update is
                        // skipped.
                        if (screenState == 50) {
                            updateTargets();
                            updateBalls();
                            if (actorCount > 1) {
                                updateMultiball();
                            }
                            if ((stateFlags & 0x200) != 0) {
                                updateMagnet();
                            }
                            updateLights();
                            if (!hideHud) {
                                drawPanel();
                            }
                            for (int ball = 0; ball < actorCount; ball++) {
                                drawBall(ball, false);
                            }
                        }
                    }
                    // Only one overlay runs per frame, in this priority: lap timer, tilt at three
                    // nudges, warning at two, popup, queued messages, and otherwise the plain
                    // board.
                    if (screenState == 50 && !busy) {
                        boolean hasMessages = messages.size() > 0 && lapTimer < 0;
                        if (lapTimer >= 0) {
                            drawFrame(true);
                            if (menuScreen == -1) {
                                screenState = 63;
                                returnScreen = 0;
                            } else {
                                openMenu();
                            }
                        } else if (nudgeCount == 3) {
                            if (tilted) {
                                stateFlags = 0;
                                multiplierLevel = 0;
                                multiplierStep = 0;
                                clearCounters(0);
                                lockedBalls = 0;
                                kickbackActive = false;
                            }
                            gameOver2 = false;
                            if (animating) {
                                showTilt = true;
                            }
                            if (showTilt) {
                                tilted = true;
                                setPaintColor(6291456);
                                drawBytesLine(stringTable[15], 0, 6, 88, 10, 17);
                                showTilt = false;
                                if (!animating) {
                                    playMidi(12, 1, costOf(12));
                                    onTilt();
                                }
                            }
                            drawFrame(true);
                            tiltTime += (long) frameDelta;
                            animating = false;
                        } else if (nudgeCount == 2 && tableMode != 23) {
                            gameOver2 = false;
                            if (animating) {
                                showWarning = true;
                            }
                            if (showWarning) {
                                setPaintColor(6291456);
                                drawBytesLine(stringTable[16], 0, 6, 88, 10, 17);
                                showWarning = false;
                                if (!animating) {
                                    tiltTime = 0L;
                                }
                            }
                            drawFrame(true);
                            tiltTime += (long) frameDelta;
                            animating = false;
                        } else if (messagePending) {
                            gameOver2 = false;
                            if (messageNew) {
                                showPopup(messageTitle, messageBody, 1500);
                                messageNew = false;
                                setPaintColor(6291456);
                            } else if (updatePopup(false)) {
                                messagePending = false;
                            }
                            drawFrame(true);
                        } else if (hasMessages && tableMode != 24) {
                            showMessages();
                            if (tableMode == 12) {
                                updateBoard();
                            }
                        } else {
                            drawFrame(true);
                            updateBoard();
                        }
                        updateSounds();
                        advanceTime(frameDelta);
                    }
                    // The strip uncovered by a horizontal view shift is painted black. With viewX
                    // = 4, that is x = 172 to 175.
                    if (viewX != 0) {
                        graphics.setClip(1, 27, 174, 176);
                        graphics.setColor(0);
                        if (viewX < 0) {
                            graphics.fillRect(0, 0, -viewX, 208);
                        }
                        if (viewX > 0) {
                            graphics.fillRect(176 - viewX, 0, viewX, 208);
                        }
                    }
                    // The text is redrawn once, and then nextScreen goes back to 50.
                    if (nextScreen == 101) {
                        redrawText = true;
                        graphics.setClip(0, 0, 176, 208);
                        showMessageText(new String(stringTable[77]));
                        showLine(" ", false);
                        nextScreen = 50;
                        return;
                    }
                    return;
                }
                pauseGame();
                if (!assetsReady) {
                    playTrack(currentTrack, 2, 2, 2, 1, 2, 2);
                }
                return;
            }
            case 80: {
                updateDirState2();
                gameOver2 = false;
                clearMessages2();
                syncHighScores(true, currentPlayer);
                setPaintColor(6291456);
                loadPackage("/VIDEO_OPTIONAL.pak", 0);
                playTrack(6, 2, 2, 2, 1, 2, 2);
                stateFlags = 0;
                initPanels();
                clearCounters(0);
                screenState = 81;
                playMidi(10, 1, costOf(10));
                return;
            }
            case 81: {
                if (backPressed) {
                    clearScreen();
                    setPaintColor(6291456);
                    drawFrame(false);
                    showMessageText(" ");
                    showLine(" ", false);
                    screenState = 80;
                }
                updateVideo();
                if (assetsReady) {
                    screenState = 82;
                }
                fillBox(0, 203, 176, 208, 0);
                return;
            }
            case 82: {
                screenState = 89;
                return;
            }
            case 83: {
                // The delay counts up to 2000 ms by frameDelta. Screen 112 resets it to 0.
                if (deadlineTime < 0x7d0L) {
                    deadlineTime += (long) frameDelta;
                    return;
                }
                gameOver2 = false;
                setPaintColor(6291456);
                drawFrame(false);
                System.gc();
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 203, 176, 5);
                loadPackage("/VIDEO_LASTCHANCE.pak", 0);
                playTrack(12, 2, 2, 2, 1, 2, 2);
                screenState = 84;
                tick = randomRange(0, 9);
                // charCode is sometimes forced equal to tick, so the two digits match more often.
                charCode = randomRange(0, 3) == 0 ? tick : randomRange(0, 9);
                animFrame2 = 0;
                attempts2 = 0;
                return;
            }
            case 84: {
                if (backPressed) {
                    fillStripe(0, 6291456);
                    fillBox(0, 51, 176, 208, 6291456);
                }
                updateVideo();
                // The first press raises hasTouch to 2. The result is revealed only after it
                // reaches 3.
                if ((keyStates2[3] < 0 || keyStates2[5] < 0 || keyStates2[4] < 0) && hasTouch < 2) {
                    hasTouch = 2;
                }
                backgroundSprite.animate(0, 4, 2, 3, 15 + charCode, 0);
                backgroundSprite.animate(12, 4, 2, 3, 15 + animFrame2, 0);
                if (hasTouch >= 3) {
                    backgroundSprite.animate(33, 4, 2, 3, 15 + tick, 0);
                    backgroundSprite.animate(45, 4, 2, 3, 15, 0);
                    // 30 frames after the reveal, a match leads to screen 86. A mismatch goes back
                    // to screen 80.
                    if (attempts2 >= 30) {
                        if (tick == charCode) {
                            showMessageText(new String(stringTable[77]));
                            playTrack(0, 2, 2, 2, 1, 2, 2);
                            screenState = 86;
                            ensureMidiPlayer(6);
                            playMidi(6, 1, costOf(6));
                        } else {
                            playTrack(6, 2, 2, 2, 1, 2, 2);
                            resetTiles(true);
                            screenState = 80;
                        }
                    }
                    ++attempts2;
                    return;
                }
                return;
            }
            case 86: {
                showMessageText(new String(stringTable[77]));
                tick = 0;
                screenState = 87;
                return;
            }
            case 87: {
                showMessageText(new String(stringTable[77]));
                applyStep(true, 1);
                showQuestion(String.valueOf(new StringBuffer().append("#C").append(bytesToString(70))), false);
                screenState = 88;
                return;
            }
            case 88: {
                loadPackage("/VIDEO_BASIC2.pak", 0);
                System.gc();
                loadProgress(true);
                introPlayed = true;
                autoSave = false;
                screenState = 50;
                return;
            }
            case 89: {
                screenState = 90;
                startScreen(true, true, -1, 0);
                loadPackage("/VIDEO_BASIC.pak", 0);
                playTrack(0, 2, 2, 2, 1, 2, 2);
                bestIndex = 0;
                bestScore = 0L;
                int player = 0;
                // For each player, scores[0] is compared after that player's sync. A strict >
                // keeps the earlier player on ties, and bestIndex is 0-based.
                while (player < multiplier) {
                    syncHighScores(false, player + 1);
                    if (scores[0] > bestScore) {
                        bestScore = scores[0];
                        bestIndex = player;
                    }
                    ++player;
                }
                return;
            }
            case 90: {
                if (backPressed) {
                    currentMenuItem = 0;
                    clearCells(0);
                    setPaintColor(6291456);
                    fillBox(0, 27, 176, 203, 6291456);
                    showMessageText(new String(stringTable[0]));
                    playTrack(0, 2, 2, 2, 1, 2, 2);
                }
                graphics.setClip(0, 0, 176, 208);
                updateVideo();
                long shownScore = hasTouch < 6 ? bestScore : highScores[2];
                showScore(shownScore);
                if (keyStates2[5] >= 0 && keyStates2[5] >= 0 && keyStates2[14] >= 0) return;
                screenState = 91;
                return;
            }
            case 91: {
                screenState = 92;
                return;
            }
            case 92: {
                gameOver2 = false;
                currentText = null;
                currentText = new String(stringTable[18]);
                rankText = new String(stringTable[67]);
                rankText = rankText.toLowerCase();
                if (multiplier != 1) {
                    // In multiplayer games the title names the player, counted from 1.
                    currentText = String.valueOf(String.valueOf(new StringBuffer().append(currentText).append(", ").append(rankText).append(" ").append(String.valueOf(bestIndex + 1))));
                }
                showLine(new String(stringTable[82]), false);
                showMessageText(new String(stringTable[81]));
                showLine(new String(stringTable[82]), false);
                // Ranks are tested from the top entry down, so tick ends as the index the new
                // score will occupy. A score that beats none of the three entries skips name entry
                // and goes straight to screen 45.
                if (scores[0] > highScores[2]) {
                    tick = 2;
                    rankText = new String(stringTable[153]);
                    screenState = 93;
                } else if (scores[0] > highScores[1]) {
                    tick = 1;
                    rankText = new String(stringTable[154]);
                    screenState = 93;
                } else if (scores[0] > highScores[0]) {
                    tick = 0;
                    rankText = new String(stringTable[155]);
                    screenState = 93;
                } else {
                    showMessageText(" ");
                    showLine(" ", false);
                    clearLines(false);
                    screenState = 45;
                }
                if (screenState == 93) {
                    drawGrid(0);
                    graphics.fillRect(5, 84, 166, 40);
                    drawTextLine(bytesToString(151), 0, 5, 88, 89, 17);
                    drawTextLine(bytesToString(152), 0, 5, 88, 109, 17);
                }
                charCode = 0;
                if (initials != null) {
                    initials = null;
                }
                // All three letters start at '_'. charCode is the cursor position, from 0 to 2.
                initials = new byte[3];
                initials[0] = 95;
                initials[1] = 95;
                initials[2] = 95;
                return;
            }
            case 93: {
                int initialsX = 124;
                int initialsY = 14;
                setPaintColor(6291456);
                if (backPressed) {
                    clearScreen();
                    drawFrame(false);
                    drawGrid(0);
                    graphics.fillRect(5, 84, 166, 40);
                    drawTextLine(bytesToString(151), 0, 5, 88, 89, 17);
                    drawTextLine(bytesToString(152), 0, 5, 88, 109, 17);
                    showLine(new String(stringTable[82]), false);
                    showMessageText(new String(stringTable[81]));
                }
                drawTextLine(currentText, 0, 5, 0, 2, 20);
                drawTextLine(rankText, 0, 5, 86, 14, 20);
                String name = new String(initials);
                int letter = 0;
                while (letter < 3) {
                    // the letter under the cursor blinks
                    boolean visible = true;
                    if (letter == charCode) {
                        visible = blinkCounter % 4 < 2;
                    }
                    if (visible) {
                        drawTextLine(name.substring(letter, letter + 1), 0, 5, initialsX + 17 * letter, initialsY, 20);
                    }
                    ++letter;
                }
                if (keyStates2[4] < 0) {
                    initials[charCode]++;
                }
                if (keyStates2[3] < 0) {
                    initials[charCode]--;
                }
                byte current = initials[charCode];
                // keep the letter within '_', ' ', '0'-'9' and 'A'-'Z'
                if (current != 95) {
                    // Stepping wraps through the ring ' ', '0'-'9', 'A'-'Z'. Up from 'Z' (91)
                    // gives ' ', up from ' ' (33) gives '0', up from '9' (58) gives 'A', and down
                    // from 'A' (64) gives '9'. '_' is only the starting value; it steps up to 'A'
                    // or down to 'Z'.
                    if (current == 96) {
                        initials[charCode] = 65;
                    } else if (current == 94) {
                        initials[charCode] = 90;
                    } else if (current == 31) {
                        initials[charCode] = 90;
                    } else if (current == 33) {
                        initials[charCode] = 48;
                    } else if (current > 57 && current < 64) {
                        initials[charCode] = 65;
                    } else if (current >= 48) {
                        if (current < 65 && current > 56) {
                            initials[charCode] = 57;
                        } else if (current > 90) {
                            initials[charCode] = 32;
                        }
                    } else {
                        initials[charCode] = 32;
                    }
                }
                if (keyStates2[5] < 0 || keyStates2[14] < 0) {
                    // Confirming on the last letter stores the entry. On letters 0 and 1 it only
                    // moves the cursor on.
                    if (charCode == 2) {
                        int rank = 0;
                        // highScores is ascending, with index 0 the lowest. Entries at and below
                        // the new rank move down one place, so the old lowest drops off. With tick
                        // 2, [0] takes [1], [1] takes [2], and then [2] takes the new score.
                        while (rank < tick) {
                            highScores[rank] = highScores[rank + 1];
                            highScoreNames[rank] = highScoreNames[rank + 1];
                            ++rank;
                        }
                        highScores[tick] = scores[0];
                        if (highScoreNames[tick] != null) {
                            highScoreNames[tick] = null;
                        }
                        highScoreNames[tick] = new String(initials);
                        syncHighScores(true, -1);
                        screenState = 94;
                        // tick is reused as a 2000 ms countdown for screen 94.
                        tick = 2000;
                    }
                    if (charCode < 2) {
                        ++charCode;
                    }
                }
                if (keyStates2[13] >= 0 || charCode <= 0) return;
                --charCode;
                return;
            }
            case 94: {
                if (backPressed) {
                    drawFrame(false);
                }
                setPaintColor(6291456);
                drawBytesLine(stringTable[17], 0, 5, 88, 10, 17);
                tick -= frameDelta;
                // The banner stays until 2000 ms have passed or key 5 is pressed.
                if (tick > 0 && keyStates2[5] >= 0) return;
                clearLines(false);
                screenState = 45;
                return;
            }
            case 96: {
                clearRequested = false;
                lockedBalls = -1;
                currentMenuItem = 0;
                gameOver2 = false;
                playTrack(38, 2, 2, 2, 1, 2, 2);
                showMessageText(" ");
                showLine(" ", false);
                setPaintColor(6291456);
                clearCounters2();
                // The result comes back in attempts2 after pickWeighted. targetSlot must be read
                // right after that call, before anything else reuses attempts2. Both tables have
                // 14 entries, one per stage.
                int[] weights;
                if (randomRange(0, 2) == 1) {
                    screenState = 98;
                    weights = delayTableB;
                } else {
                    screenState = 97;
                    weights = delayTableA;
                }
                pickWeighted(weights);
                targetSlot = attempts2;
                rollingSlot = randomRange(0, 14);
                spinStep = 2;
                spinTimer = 20;
                rollTimer = 30;
                return;
            }
            case 97: {
                if (isStageDone(97)) return;
                if (assetsReady) {
                    setPaintColor(6291456);
                    // The banner is shown for 30 frames once assets are ready. Then the roll
                    // starts with rollTimer = 80.
                    if (rollTimer > 0) {
                        --rollTimer;
                        drawBytesLine(stringTable[76], 0, 5, 88, 2, 17);
                    } else {
                        rollTimer = 80;
                        screenState = 99;
                        playMidi(7, 1, costOf(7));
                    }
                } else {
                    updateVideo();
                    ++currentMenuItem;
                }
                showMessageText(new String(stringTable[77]));
                showLine(" ", false);
                return;
            }
            case 98: {
                if (isStageDone(98)) return;
                if (animating) {
                    setPaintColor(6291456);
                    drawFrame(false);
                    animating = false;
                }
                setPaintColor(6291456);
                playStage(targetSlot);
                // targetSlot is shown for the 30 frames set on screen 96.
                --rollTimer;
                if (rollTimer == 0) {
                    screenState = 100;
                }
                showMessageText(new String(stringTable[77]));
                showLine(" ", false);
                return;
            }
            case 99: {
                if (isStageDone(99)) return;
                if (animating) {
                    setPaintColor(6291456);
                    drawFrame(false);
                    animating = false;
                }
                // A negative rollTimer means the slowdown phase. Each frame takes one from
                // spinTimer and advances the slot only when spinTimer is a multiple of spinStep.
                // spinStep grows every 20 frames, so the roll slows down.
                if (rollTimer < 0) {
                    if (!clearRequested) {
                        stopAllMidi();
                        clearRequested = true;
                        graphics.setClip(0, 0, 176, 27);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 176, 27);
                        spinStep += 2;
                    } else if (spinTimer % spinStep == 0) {
                        setPaintColor(6291456);
                        playStage(rollingSlot);
                        rollingSlot = (rollingSlot + 1) % 14;
                    }
                    --spinTimer;
                    if (spinTimer % 20 == 0) {
                        ++spinStep;
                    }
                    if (spinTimer == 0) {
                        clearRequested = false;
                    }
                    // From spinTimer 0 down to -28, the chosen targetSlot is shown; the first of
                    // these frames clears the top band again. Below -28 the roll ends at screen
                    // 100.
                    if (spinTimer <= 0 && spinTimer >= -28) {
                        if (!clearRequested) {
                            clearRequested = true;
                            graphics.setClip(0, 0, 176, 27);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 176, 27);
                        } else {
                            setPaintColor(6291456);
                            playStage(targetSlot);
                        }
                    } else if (spinTimer < -28) {
                        showMessageText(new String(stringTable[78]));
                        showLine(" ", false);
                        screenState = 100;
                        stopAllMidi();
                    }
                } else {
                    setPaintColor(6291456);
                    playStage(rollingSlot);
                    rollingSlot = (rollingSlot + 1) % 14;
                    // A press of key 3, 4 or 5, or the countdown reaching zero, switches to the
                    // slowdown phase.
                    if (keyStates2[5] == 1 || keyStates2[3] == 1 || keyStates2[4] == 1) {
                        rollTimer = -20;
                    }
                    rollTimer = rollTimer != 0 ? rollTimer - 1 : -20;
                }
                showMessageText(new String(stringTable[77]));
                showLine(" ", false);
                return;
            }
            case 100: {
                int stage = 0;
                // Every stage is marked done except the one that was picked, so only targetSlot
                // stays open.
                while (stage < 14) {
                    doneFlags[stage] = true;
                    ++stage;
                }
                doneFlags[targetSlot] = false;
                selectedStage = targetSlot;
                applyRate(2);
                showMessageText(new String(stringTable[77]));
                showLine(" ", false);
                screenState = 50;
                if (stageLevel >= 2) {
                    showTaggedId(16, false, true);
                    setTimer(6, 10);
                }
                animating = true;
                return;
            }
            case 110: {
                gameOver2 = false;
                setPaintColor(6291456);
                drawFrame(false);
                screenState = 112;
                return;
            }
            case 111: {
                return;
            }
            case 112: {
                // The intro runs only for a single player who has not played it yet.
                if (!introPlayed && multiplier == 1) {
                    setPaintColor(6291456);
                    drawMessage(new String(stringTable[71]));
                    deadlineTime = 0L;
                    screenState = 83;
                    return;
                }
                screenState = 80;
                return;
            }
            case 114: {
                currentMenuItem = 0;
                screenState = 38;
                return;
            }
            case 116: {
                gameOver2 = false;
                setPaintColor(6291456);
                drawFrame(false);
                clearCounters(17);
                screenState = 117;
                // Starts a 9000 ms timer. When it expires the game goes to screen 110, and the
                // timer is reset with -32768.
                timerControl(0, 9000, 0);
                return;
            }
            case 117: {
                if (backPressed) {
                    drawFrame(false);
                    animating = true;
                }
                updateBoard();
                if (countdownMs != -32768L) {
                    lastTime = countdownMs;
                    // tick and charCode hold the whole seconds before and after this frame's step.
                    // When they differ, a redraw is forced; for example, 3050 minus 60 gives 2990,
                    // and 3 ≠ 2. -32768 means no countdown is running.
                    tick = (int)countdownMs / 1000;
                    countdownMs -= (long) frameDelta;
                    charCode = (int)countdownMs / 1000;
                    if (tick != charCode) {
                        animating = true;
                    }
                }
                if (timerControl(1, 0, 0)) {
                    screenState = 110;
                    timerControl(-32768, 0, 0);
                    return;
                }
                if (keyStates2[5] < 0) {
                    // Resuming uses up one action, when any remain.
                    if (actionCounter > 0) {
                        --actionCounter;
                    }
                    frameCount2 = 1;
                    loadPackage("/VIDEO_BASIC2.pak", 0);
                    loadProgress(true);
                    autoSave = false;
                    screenState = 50;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

}
