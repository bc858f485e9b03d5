import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {
    static byte modeByte;
    public static boolean running = true;
    Image[] images;
    static boolean paused2 = false;
    static boolean needsRepaint = true;
    static boolean[] optionEnabled = new boolean[7];
    static boolean visible = true;
    static boolean active = true;
    static boolean lightOn = true;
    static int fadeTimer = 0;
    static int frameCounter = 0;
    static int levelIndex;
    static int lives;
    static int viewWidth;
    static int viewHeight;
    static long[] timers = new long[4];
    static int tickCount;
    static int stepCount;
    static boolean forceUpdate;
    static boolean dirty2 = false;
    static int menuIndex = 0;
    static int menuOffset = 0;
    static int menuTimer = 0;
    static int selectedItem = -1;
    static Sprite backgroundSprite2 = new Sprite();
    static Sprite[] actors = new Sprite[4];
    static Sprite indicatorSprite = new Sprite();
    static Sprite bulletSprite = new Sprite();
    static Sprite bulletSprite2 = new Sprite();
    static Sprite effectQueue = new Sprite();
    static Sprite buttonYes = new Sprite();
    static Sprite menuSlot = new Sprite();
    static Sprite bonusSprite = new Sprite();
    static Sprite[] actors2 = new Sprite[6];
    static int targetX;
    static int targetY;
    static boolean animating = false;
    static int cameraX;
    static int cameraY;
    static int cameraDx;
    static int cameraDy;
    static int cameraSpeed;
    static int pendingScreen = -1;
    static int menuCursor = 0;
    static int menuScroll = 0;
    static int speedFactor = 1;
    static int direction = 1;
    static int pauseTimer = 0;
    static boolean hasSavedGame;
    static long deadlineTime;
    static int bonusTotal = 0;
    static byte turnState;
    static long[] scores = new long[7];
    static byte creditLevel = 0;
    static int flags;
    static int difficulty = 1;
    static boolean confirmed = false;
    static int delayTicks = 0;
    static boolean autoDrive;
    static boolean busy;
    static boolean bonusMode;
    static boolean keyHeld;
    static int mode;
    static byte hitState = 0;
    static boolean lockedOut;
    static int cursorX;
    static int cursorY;
    static int cursorW;
    static int cursorH;
    static int cursorFrame;
    static int cursorDelay;
    static boolean boostOn;
    static byte deathCount;
    static byte attempts;
    static boolean finished;
    static boolean stageLoaded;
    static boolean bossDefeated2;
    static int stageProgress;
    static int stageTimer;
    static int fuel;
    static boolean hasStarted;
    static boolean bossIntro;
    static int bonusPoints;
    static int lapCount;
    static int distanceScore;
    static boolean brakeOn;
    static int ammo3;
    static int anchorY;
    static boolean[] actorBlocked = new boolean[4];
    static boolean[] actorFlags = new boolean[4];
    static boolean[] buttonHeld = new boolean[4];
    static int energy;
    static int anchorX;
    static int hintCount;
    static int continueCount;
    static boolean hasSaveData;
    static boolean fireHeld2 = false;
    static boolean bonusClaimed2;
    static int stageIndex;
    static int[] scoreGrid = new int[25];
    static boolean resultShown = false;
    static boolean mergeReady;
    /**
     * Start positions in whole pixels, paired by index with startY. initActors converts them to
     * 1/64 units.
     */
    static int[] startX = {65, 100, 120, 100, 65, 45};
    static int[] startY = {145, 145, 165, 185, 185, 165};
    static int[] actorX = new int[6];
    static int[] actorY = new int[6];
    static byte[] actorState = new byte[6];
    static int activeUnits2 = 6;
    static long lastScore;
    static int screenId;
    static int actorCount = 0;
    static int[] posX = new int[4];
    static int[] actorSpeed = new int[4];
    static int blinkTimer;
    static int animPhase;
    static int offsetX;
    static int offsetY;
    static long currentTime2;

    private static void toggleFire(int index) {
        autoDrive = !autoDrive;
        // The held state flips only in normal play, while autoDrive always flips.
        if ((flags & 0x40) == 0 && mode != 9 && mode != 1 && !busy) {
            buttonHeld[index] = (!buttonHeld[index]);
        }
        // 5120 is four steps of 1280, the same unit the distance bonus below is counted in.
        if (actorSpeed[index] > 5120) {
            setTimer(16, 1);
            bonusSprite.setAnimation(96);
        } else {
            setTimer(16, -1);
            bonusSprite.setAnimation(95);
        }
        // Integer division truncates first, so speeds below 1280 add nothing. A speed of 6400 adds
        // 6400 / 1280 = 5, then 5000.
        distanceScore += actorSpeed[index] / 1280 * 1000 / 10 * 10;
        setTimer(19, 2);
    }

    private static void releaseButton(int index) {
        if (buttonHeld[index] && mode != 9 && mode != 1 && !busy) {
            buttonHeld[index] = false;
            if ((flags & 0x1) != 0) {
                handleSlot(2);
            }
        }
        setTimer(20, -1);
        keyHeld = false;
    }

    private static void releaseFire(int index) {
        if ((flags & 0x40) == 0 && mode != 9 && mode != 1 && !busy && actorFlags[index]) {
            actorFlags[index] = false;
            addScore((long) (10000 + anchorX * 10000), (int) creditLevel);
            addScore((long) (1000 + anchorX * 1000), 3);
            if ((flags & 0x1) != 0) {
                handleSlot(1);
            }
            checkWin();
            // Checks for the continue offer only when no mode bit is set or bit 0x2 is on, and
            // only while scoreGrid[12] is still -1 and fuel is below 3.
            if ((flags == 0) || (flags & 0x2) != 0) {
                if (scoreGrid[12] == -1 && fuel < 3) {
                    setMode(32);
                    buildFrame(0xA5, 0x1388, 0x18, 0xA6, 0x24, 0x8B);
                }
            }
        }
    }

    private static void pressFire(int index) {
        confirmed = true;
        indicatorSprite.setAnimation(72);
        // Cycles the difficulty state. 1 becomes 0 and -1 becomes 1, while 0 stays 0. startLevel
        // acts only at 0.
        if (difficulty == 1) {
            difficulty = 0;
        } else if (difficulty == -1) {
            difficulty = 1;
        }
        // Blocks the actor only in normal play. A second press, or any press while a mode is
        // active, unblocks it and pays an energy-scaled score.
        if (!actorBlocked[index] && (flags & 0x40) == 0 && mode != 9 && mode != 1 && !busy) {
            actorBlocked[index] = true;
        } else {
            actorBlocked[index] = false;
            addScore((long) (10000 + energy * 5000), (int) creditLevel);
            addScore((long) (1000 + energy * 500), 3);
        }
        if (mode != 1) {
            if (delayTicks <= 1) {
                delayTicks = 2;
                confirmed = true;
                confirmed = true;
                indicatorSprite.setAnimation(72);
                setCellProps(78, 2, 2);
            }
        }
    }

    private static void startLevel() {
        if (difficulty == 0 && !busy && !fireHeld2) {
            // A set scoreGrid[12] pays the large bonus, clears the attempt cells and returns
            // attempts and difficulty to their start values.
            if (scoreGrid[12] != -1) {
                addScore(15000000L, creditLevel);
                addScore(1500000L, 3);
                fillRange(106, attempts - 1, 4);
                setTimer(12, -1);
                setTimer(13, 3);
                showTagged(new StringBuffer().append(encodeMessage(128)).append(formatNumber(15000000L)).toString(), true, false);
                deactivateTile(10);
                flushPending(11, false, false);
                attempts = 0;
                difficulty = 1;
            } else if ((flags & 0x200) == 0 && (flags & 0x1) == 0 && (flags & 0x40) == 0 && mode != 9 && (flags & 0x4) == 0 && (flags & 0x8) == 0 && mode != 1 && !busy) {
                // At most three attempts. Cell 106 + attempts is filled before the count rises, so
                // attempt n marks cell 106 + n - 1. The third attempt also starts timer 12 and its
                // event.
                if (attempts < 3) {
                    fillRange(106, attempts, 1);
                    attempts += 1;
                    addScore(1500000L, creditLevel);
                    addScore(0L, 3);
                    if (attempts == 3) {
                        setTimer(12, 20);
                        fillRange(106, attempts - 1, 4);
                        flushPending(10, false, true);
                        queueEvent(20, 12, 90, 5, 21);
                    }
                    difficulty = 1;
                }
            }
        } else {
            // Marks a rejected start, so the next pressFire moves difficulty back to 1.
            difficulty = -1;
        }
        if (delayTicks <= 1) {
            delayTicks = 2;
            confirmed = true;
            confirmed = true;
            indicatorSprite.setAnimation(72);
            setCellProps(78, 2, 2);
        }
    }

    private static void updateMenu(int index) {
        addScore(2250L, creditLevel);
        addScore(500L, 3);
        if (!isLocked(index)) {
            playMidi(14, 1, lookupTile(14));
        }
        if (busy) {
            if (scoreGrid[4] == -1) {
                // This early return also skips clearing timer 20 and keyHeld at the end of the
                // method.
                return;
            }
            drawOrangePulse();
        } else if (fireHeld2) {
            if (scoreGrid[4] == 0) {
                // Same as above: returning here leaves keyHeld and timer 20 as they were.
                return;
            }
            drawYellowPulse();
        } else if ((flags & 0x8) != 0) {
            onEndingSequence();
        } else if ((flags & 0x10) != 0 || (flags & 0x200) != 0) {
            return;
        } else if ((flags & 0x1) == 0 && (flags & 0x4) == 0 && scoreGrid[6] == -1 && !busy && !fireHeld2 && (flags & 0x200) == 0) {
            hintCount += 1;
            if (hintCount == 1) {
                showTagged(encodeMessage(60), true, false);
            }
            if (isLocked(index)) {
                setTimer(6, 10);
                flushPending(16, false, true);
                buildFrame(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
            }
        }
        setTimer(20, -1);
        keyHeld = false;
    }

    private static void handleFire(int index) {
        clearMessages();
        addScore(40000L, creditLevel);
        addScore(4000L, 3);
        if (busy) {
            if ((flags & 0x100) != 0 && scoreGrid[4] == -1) {
                drawScreenPanel(index, 133, 138, 133, 138);
                flushStage();
                hasSaveData = true;
                autoDrive = false;
            } else {
                autoDrive = false;
            }
        } else if (fireHeld2) {
            if ((flags & 0x80) != 0 && fireHeld2 && scoreGrid[4] == -1) {
                autoDrive = false;
                drawScreenPanel(index, -1, -1, 133, 138);
                flushStage();
            } else {
                autoDrive = false;
                drawScreenPanel(index, -1, -1, 133, 138);
            }
        } else if ((flags & 0x200) != 0 || (flags & 0x4) != 0) {
            pushSlot(index, 133, 138);
        } else if ((flags & 0x2) != 0 && mode != 9 && mode != 1) {
            drawScreenPanel(index, 133, 138, 133, 138);
            flushStage();
            resultShown = true;
            setIndex(1);
            setTimer(7, 0);
        } else if ((flags & 0x8) != 0) {
            onEndingSequence();
            if (bonusPoints >= 50) {
                drawScreenPanel(index, 133, 138, 133, 138);
            } else {
                drawScreenPanel(index, 133, 138, 133, 138);
            }
        } else if ((flags & 0x10) != 0) {
            drawPanelRange(index, -2, -2, 133, 138, -1, 3);
            flushStage();
            playScene(0, 17, 0, false, false);
        } else if (scoreGrid[6] != -1) {
            drawScreenPanel(index, 133, 138, 133, 138);
            flushStage();
            deactivateTile(16);
            setTimer(6, -1);
            setIndex(2);
        }
    }

    private static void updateWin(int index, int value) {
        addScore(1010L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (mode == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if ((flags & 0x8) != 0) {
            onEndingSequence();
            // Index 80 selects slot 23 and any other index slot 25. Slot 24 is toggled in both
            // cases.
            toggleSlot(index == 80 ? 23 : 25, true);
            toggleSlot(24, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            if (allFilled) {
                setAllSlots(8);
            }
        } else if ((flags == 0) || (flags & 0x20) != 0
                || (flags & 0x40) != 0) {
            toggleSlot(index == 80 ? 23 : 25, true);
            toggleSlot(24, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            // Mode 2 is entered only once every slot is filled and scoreGrid[7] is still -1.
            if (allFilled && scoreGrid[7] == -1) {
                addScore(500000L, creditLevel);
                addScore(50000L, 3);
                setMode(2);
                setTimer(7, 15);
                queueEvent(15, 7, 134, 5, 21);
            }
        }
    }

    private static void updateLose(int index, int value) {
        addScore(1010L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (fireHeld2) {
            drawYellowPulse();
        }
        if ((flags & 0x8) != 0) {
            onEndingSequence();
            toggleSlot(index, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            if (allFilled) {
                setAllSlots(8);
            }
        } else if ((flags == 0) || (flags & 0x20) != 0
                || (flags & 0x40) != 0) {
            toggleSlot(index, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            if (allFilled && scoreGrid[7] == -1) {
                addScore(500000L, creditLevel);
                addScore(50000L, 3);
                setMode(2);
                setTimer(7, 15);
                queueEvent(15, 7, 134, 5, 21);
            }
        }
    }

    private static void showIntro() {
        // The intro frame is built only outside modes 1 and 9 and when not locked out. Timer 15
        // and both flags are set regardless.
        if (!lockedOut && mode != 1 && mode != 9) {
            setTimer(6, 10);
            buildFrame(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
            flushPending(16, false, true);
        }
        setTimer(15, 3);
        bossIntro = true;
        finished = true;
    }

    private static void updateCountdown2() {
        addScore(7500L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        // Mode 1 ignores this entirely. Mode 9 shows only the yellow pulse while fire is held.
        if (mode != 1) {
            if (mode == 9) {
                if (fireHeld2) {
                    drawYellowPulse();
                }
            } else if ((flags & 0x8) != 0) {
                onEndingSequence();
                fillRange(78, 0, 1);
                clearCounter();
                boolean allFilled = allSlotsFilled();
                if (allFilled) {
                    setAllSlots(8);
                }
            } else if (flags == 0) {
                setTimer(14, 1);
                fillRange(78, 0, 1);
                confirmed = false;
                indicatorSprite.setAnimation(70);
                if (delayTicks != 0) {
                    showTagged(encodeMessage(139), false, false);
                }
                delayTicks = 0;
                confirmed = false;
            }
        }
    }

    private static void setMode(int flag) {
        // Each case ORs its own bit into flags, and resetMode clears it. The values are single
        // bits, so several modes can be active at once.
        switch (flag) {
            case 1:
                prepareLevel();
                applyStage(true);
                flags |= flag;
                applyStageLevel(true, 1);
                flushPending(3, false, true);
                flushPending(4, false, true);
                flushPending(5, false, true);
                setTimer(11, 60);
                anchorY = 8;
                clearSlots();
                fillSlots(4, 3);
                queueEvent(60, 11, 124, 5, 22);
                hasSaveData = false;
                break;
            case 2:
                flags |= flag;
                setAllSlots(8);
                buildFrame(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
                flushPending(31, false, true);
                break;
            case 4:
                flags |= flag;
                stageProgress = 0;
                setCellProps(117, 4, 0);
                if (!bonusMode) {
                    setCellProps(32, 4, 0);
                }
                bossDefeated2 = false;
                animating = true;
                beginLevel(6, 1);
                dirty2 = true;
                for (int i = 1; i < 4; i++) {
                    actors[i].setAnimationSet(14);
                    actors[i].imageSlot = 21;
                    actors[i].setAnimation(0);
                }
                hasSavedGame = false;
                setTimer(0, -1);
                deactivateTile(29);
                forceUpdate = true;
                creditLevel = 1;
                break;
            case 8:
                flags |= flag;
                deactivateTile(37);
                flushPending(38, false, false);
                beginLevel(6, 3);
                creditLevel = 1;
                stageLoaded = true;
                loadTiles(260, true, true);
                loadAnimation(13, 9);
                loadImage("/SPRITE.pak", 20, 12, 0);
                backgroundSprite2.setAnimationSet(13);
                backgroundSprite2.imageSlot = 20;
                backgroundSprite2.setAnimation(0);
                effectQueue.setAnimationSet(13);
                effectQueue.imageSlot = 20;
                effectQueue.setAnimation(1);
                bonusPoints = 0;
                hasStarted = true;
                bossDefeated2 = true;
                break;
            case 16:
                flags |= flag;
                applyStage(false);
                flushPending(16, false, true);
                clearMessages();
                playScene(0, 16, 0, false, false);
                hasStarted = true;
                break;
            case 32:
                prepareLevel();
                flags |= flag;
                setTimer(8, 15);
                queueEvent(15, 8, 136, 5, 21);
                // Redraws one marker cell per continue already used, starting at cell 88. Zero
                // continues draws none.
                for (int i = 0; i < continueCount; i++) {
                    setCellProps(88 + i, 1, 0);
                }
                flushPending(33 + continueCount, false, true);
                break;
            case 64:
                prepareLevel();
                flags |= flag;
                // The title picks its text from ammo3 before ammo3 is refilled to 40, so this call
                // must stay ahead of the assignment.
                setTitle(encodeMessage(ammo3 <= 1 ? 50 : 51), encodeMessage(52), 0);
                ammo3 = 40;
                addScore(100000L, creditLevel);
                addScore(10000L, 3);
                applyStageLevel(true, 1);
                flushPending(27, false, true);
                setTimer(9, 20);
                queueEvent(20, 9, 115, 5, 21);
                break;
            case 128:
                flags |= flag;
                clearMessages();
                showStartScreen();
                loadTiles(202, false, true);
                flushPending(43, false, true);
                break;
            case 256:
                // Re-entry while busy is ignored, so the saved deadline and lane selection of the
                // running session stay intact.
                if (busy) {
                    return;
                }
                hasSaveData = false;
                clearMessages();
                creditLevel = 6;
                animPhase = 0;
                prepareLevel();
                applyStage(true);
                flags |= 0x100;
                busy = true;
                applyMask(6291456);
                showNotice(encodeMessage(166));
                selectLanes(18);
                // Keeps the moment this mode began for later comparison against currentTime2.
                deadlineTime = currentTime2;

                playMidi(0, 1, lookupTile(0));
                setTimer(4, 30);
        }
    }

    private static void resetMode(int flag, int value) {
        switch (flag) {
            case 1:
                flags &= ~flag;
                deactivateTile(3);
                deactivateTile(4);
                deactivateTile(5);
                drawHud();
                clearSlots();
                selectLanes(0);
                break;
            case 2:
                setAllSlots(4);
                deactivateTile(31);
                flushPending(32, false, false);
                mode = 0;
                flags &= ~flag;
                break;
            case 4:
                setTimer(23, -1);
                deactivateTile(43);
                if (delayTicks <= 1 && !confirmed) {
                    // Maps delayTicks to the indicator. At 0 it is unconfirmed with frame 70, at 1
                    // it is confirmed with frame 71, and from 2 on it is confirmed with frame 72.
                    confirmed = !(delayTicks == 0);
                    indicatorSprite.setAnimation(70 + delayTicks);
                } else {
                    confirmed = true;
                    indicatorSprite.setAnimation(72);
                }
                playScene(value, 5, 0, false, hasSaveData);
                break;
            case 8:
                deactivateTile(43);
                // The second call adds bonusPoints * 0, which is always zero.
                addScore((long) (bonusPoints * 50000), 1);
                addScore((long) (bonusPoints * 0), 3);
                if (hasSaveData) {
                    playMidi(5, 1, lookupTile(5));
                    prepareLevel();
                } else {
                    playMidi(4, 1, lookupTile(4));
                    lastScore = scores[1];
                }
                deathCount = 0;
                playScene(0, 8, 0, false, hasSaveData);
                break;
            case 16:
                flags &= ~flag;
                hasStarted = false;
                fuel = 0;
                resultShown = true;
                prepareRound();
                // Both thresholds use hitState + 1 before the increment below. Moving the
                // increment up would shift the reward by one step.
                addScore((long) getThreshold(hitState + 1, false), (int) creditLevel);
                addScore((long) getThreshold(hitState + 1, true), 3);
                applyPenalty(1000);
                hitState += 1;
                setPlaying(false);
                bonusClaimed2 = true;
                restoreSlot(0);
                mode = 0;
                brakeOn = false;
                if (screenId != 12) {
                    selectLanes(0);
                }
                drawFrame(false);
                break;
            case 32:
                flags &= ~flag;
                restoreActive();
                drawScreenPanel(value, 24, 166, 24, 166);
                // Must run before continueCount changes, so it removes the same tile 33 +
                // continueCount that setMode(32) queued.
                deactivateTile(33 + continueCount);
                setTimer(8, -1);
                selectLanes(0);
                setCellProps(103, 1, 0);
                // After the second paid continue the three markers 88..90 are reset and the count
                // starts again from zero. Otherwise continue 0 pays 2000000 and continue 1 pays
                // 5000000, each with its own message 137 or 138.
                if (continueCount >= 2) {
                    setCellProps(88, 4, 0);
                    setCellProps(89, 4, 0);
                    setCellProps(90, 4, 0);
                    setIndex(0);
                    continueCount = 0;
                } else {
                    setCellProps(88 + continueCount, 1, 0);
                    showTagged(encodeMessage(137 + continueCount), true, false);
                    addScore((long) (continueCount == 0 ? 2000000 : 5000000), (int) creditLevel);
                    continueCount += 1;
                    flushPending(36, false, false);
                    flushStage();
                    mode = 11;
                }
                drawFrame(false);
                break;
            case 64:
                advanceStage2();
                flags &= ~flag;
                setTimer(9, -1);
                break;
            case 128:
                flags &= ~flag;
                selectLanes(0);
                showTagged(encodeMessage(91), true, true);
                fireHeld2 = false;
                restoreActive();
                break;
            case 256:
                flags &= ~0x100;
                restoreActive();
                selectLanes(0);
                creditLevel = 0;
                busy = false;
                playScene(value, 13, 0, false, hasSaveData);
        }
    }

    private static void setupLanes() {
        addCar(0, 4, 2176, 10688, 200, 64, 1);
        addCar(0, 4, 9408, 11136, 200, 192, 2);
        brakeOn = true;
        setTimer(23, 1);
    }

    private static void chooseLane() {
        // Only exactly two actors meet this test. The two argument sets match the two cars that
        // setupLanes adds.
        if (actorCount > 1 && actorCount < 3 && bonusPoints < 4) {
            // positions are stored in 1/64 units
            if (posX[1] >> 6 <= 85) {
                queueMessage(0, 4, 9408, 11136, 200, 192);
            } else {
                queueMessage(0, 4, 2176, 10688, 200, 64);
            }
        } else if (actorCount == 1 && bonusPoints < 4) {
            queueMessage(0, 4, 2176, 10688, 200, 64);
        }
    }

    private static void checkBonus() {
        // Runs only in normal play with no mode bit set.
        if (mode != 1 && mode != 9 && flags == 0) {
            clearMessages();
            boostOn = true;
            setCellProps(29, 2, 2);
            buildFrame(0xA5, 0x2710, 0x53, 0xD2, 0x5D, 0xB9);
        }
    }

    private static void resetStage() {
        playScene(0, 14, 0, false, false);
        activeUnits2 = 6;
        mergeReady = true;
        setTimer(6, -1);
        deactivateTile(16);
    }

    private static void initActors() {
        // clearActors nulls these slots, so this must run again before updateActors2 can move
        // sprites.
        actors2[0] = backgroundSprite2;
        actors2[1] = bulletSprite;
        actors2[2] = bulletSprite2;
        actors2[3] = effectQueue;
        actors2[4] = buttonYes;
        actors2[5] = menuSlot;
        // activeUnits2 must stay between 1 and 6. The sprite and position arrays hold six entries,
        // and the last-unit index below would be -1 at zero.
        for (int i = 0; i < activeUnits2; i++) {
            actorState[i] = 0;
            // Each unit starts 5 pixels left of the one before, stored in 1/64 units. Unit 1 gets
            // (65 - 5) << 6 = 3840, and every unit shares y 145 << 6 = 9280.
            actorX[i] = ((startX[0] - 5 * i) << 6);
            actorY[i] = (startY[0] << 6);
            actors2[i].setAnimationSet(15);
            actors2[i].imageSlot = 23;
            actors2[i].setAnimation(8 + turnDirection(actorState[i]));
        }
        // The loop gave every unit frame base 8. The leading unit gets base 0 and the last active
        // one base 16. With a single unit, the base-16 call wins.
        actors2[0].setAnimation(0 + turnDirection(actorState[0]));
        actors2[activeUnits2 - 1].setAnimation(16 + turnDirection(actorState[activeUnits2 - 1]));
    }

    private static void clearActors() {
        for (int i = 0; i < 6; i++) {
            actors2[i] = null;
        }
    }

    private static void clearBossFlag() {
        flags &= ~0x200;
    }

    private static void updateActors2() {
        updateAll();
        if (actors2[0] == null) {
            return;
        }
        for (int i = activeUnits2 - 1; i >= 0; i--) {
            // Positions are 1/64 units, so shifting by 6 gives pixels. Unit 1 at actorX 3840 and
            // offsetX 0 is drawn at x 61; y always gets a 29-pixel offset.
            actors2[i].moveTo((actorX[i] >> 6) - offsetX + 0 + 1,
                    (actorY[i] >> 6) - offsetY + 27 + 2);
            if (actors2[i].animationDone) {
                actors2[i].setAnimation(actors2[i].animation);
            }
        }
        // The unit just past the active count keeps tracking its position while animation 24
        // plays. The bound check keeps the index inside the 6-slot arrays when all six are active.
        if (activeUnits2 < 6 && actors2[activeUnits2].animation == 24) {
            if (!actors2[activeUnits2].animationDone) {
                actors2[activeUnits2].moveTo((actorX[activeUnits2] >> 6)
                        - offsetX + 0 + 1,
                        (actorY[activeUnits2] >> 6) - offsetY
                        + 27 + 2);
            }
        }
        if (activeUnits2 == 2) {
            // Here activeUnits2 is 2, so this checks the sprite at index 2, the first unit past
            // the active ones, whose animation gates the ending frame.
            if (actors2[activeUnits2].animationDone) {
                buildFrame(0xA5, 0x1388, 0x2B, 0x4F, 0x8, 0x36);
                setCellProps(62, 2, 2);
                showTagged(encodeMessage(169), true, false);
                selectLanes(23);
                activeUnits2 = 0;
                // activeUnits2 is zeroed before the array is cleared, so updateAll loops over
                // nothing and the null test above stops the next call.
                clearActors();
            }
        }
    }

    private static void updateAll() {
        for (int i = 0; i < activeUnits2; i++) {
            stepAlongTrack(i);
        }
    }


}
