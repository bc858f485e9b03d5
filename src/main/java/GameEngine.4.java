import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas implements Runnable {
    static byte currentState;
    static boolean paused = false;
    static boolean running = true;
    static boolean[] optionFlags = new boolean[7];
    static boolean musicOn = true;
    static boolean active = true;
    static int languageIndex = 0;
    static int score;
    static int[] scoreTable = new int[6];
    static long startTime;
    static int energy;
    static short[] frameOffsets = {143, 36, 163, 172, 175, 177, 180, 183, 186, 190, 193, 196, 198, 202, 206, 210, 214, 217,
            220, 225, 230};
    static int lives;
    static long[] timers = new long[4];
    static int hitCount;
    static int comboCount;
    static int cursorIndex;
    static int menuIndex = 0;
    static int currentMenuItem = 0;
    static int charHeight = 0;
    static int lastKey = -1;
    static int menuIndex2 = 0;
    static SpriteAnimator[] actors = new SpriteAnimator[4];
    static SpriteAnimator buttonYes = new SpriteAnimator();
    static int cursorY;
    static int blinkPhase;
    static int cursor;
    static int charCode;
    static int bonus;
    static int tick;
    static int hitCount3 = 0;
    static boolean gameOver2 = false;
    static int levelIndex;
    static int version;
    static int points = 0;
    static int frameDelta = 0;
    static int multiplier = 1;
    static int stageCount = 1;
    static boolean isPressing = false;
    static int scrollY = 0;
    static byte direction;
    static int creditScore;
    static boolean[] taskEnabled;
    static byte creditLevel = 0;
    static int flags;
    static int attempts = 1;
    static boolean confirmed = false;
    static int delayTicks = 0;
    static boolean autoDrive;
    static boolean busy;
    static int lapTimer;
    static boolean keyHeld;
    static int mode;
    static int rate;
    static boolean[] reelFlags = new boolean[3];
    static byte multiplier2;
    static boolean hasBonus;
    static int cameraY;
    static int comboTimer;
    static boolean autoSave;
    static int waveIndex;
    static boolean fireActive;
    static boolean canSkip;
    static int bombCount;
    static int respawnTimer;
    static boolean boostOn;
    static byte deathCount;
    static boolean isSubmitted;
    static int ammo2;
    static int fuel;
    static boolean hasStarted;
    static int bonusPoints;
    static int actionCode;
    static int ammo3;
    static int lastSeconds;
    static int comboCount3;
    static boolean bonusTaken;
    static boolean isIntro;
    static int drawPhase;
    static boolean hasSaveData;
    static boolean fireHeld2 = false;
    static boolean bonusClaimed;
    static int frameCounter;
    static int[] keyMap = new int[25];
    static int[] itemCounts = new int[25];
    static byte[] keyStates = new byte[3];
    static boolean shownIntro = false;
    static boolean bossDefeated = false;
    static boolean flashing = false;
    static int activeUnits = 6;
    static int screenId;
    static int actorCount = 0;
    static int messageCount;
    static byte[] keyStates2;

    private static void advanceStage(int layer) {
        autoDrive = true;
        setTimer(20, -1);
        keyHeld = false;
        clearInput();
        if (mode != 1) {
            if (!isIntro) {
                shownIntro = true;
                isIntro = true;
            }
            // Only a negative keyStates2[5] sets the region and continues; with no item and no
            // autosave the sound toggle is shown and the method stops.
            if (keyStates2[5] < 0) {
                setRegion(layer, 0, -menuIndex2, true);
                if (screenId != 12) {
                    playMidi(2, 1, costOf(2));
                }
                if (itemCounts[0] == -1 && !autoSave) {
                    drawSoundToggle(6);
                    return;
                }
                if (itemCounts[0] != -1) {
                    continueAction(layer);
                }
            }
        }
    }

    private static void offerFirstPowerUp() {
        if (itemCounts[17] == -1) {
            addScore(50000L, creditLevel);
        }
        addScore(5000L, 3);
        // The flag is set only while direction bit 2 is clear; playPurchaseFeedback clears it
        // again when that bit is set.
        setFlag(1, (direction & 2) == 0);
        setTimer(20, -1);
        keyHeld = false;
    }

    private static void offerSecondPowerUp() {
        if (itemCounts[18] == -1) {
            addScore(50000L, creditLevel);
        }
        addScore(5000L, 3);
        // The flag is set only while direction bit 4 is clear; playPurchaseFeedback clears it
        // again when that bit is set.
        setFlag(2, (direction & 4) == 0);
        setTimer(20, -1);
        keyHeld = false;
    }

    private static void playPurchaseFeedback(int code, int layer) {
        if (code == 34 && (direction & 4) != 0 || code == 35 && (direction & 2) != 0) {
            addScore(50000L, creditLevel);
            addScore(5000L, 3);
            // Flag 1 pairs with direction bit 2 (code 35) and flag 2 with direction bit 4 (code
            // 34), the same pairing offerFirstPowerUp and offerSecondPowerUp use.
            setFlag(code == 35 && (direction & 2) != 0 ? 1 : 2, false);
            setRegion(layer, 0, -17920, true);
        }
    }

    private static void updateMenu2(int layer) {
        autoDrive = false;
        setTimer(20, -1);
        keyHeld = false;
        setCellProps(29, 4, 0);
        boostOn = false;
        if ((flags & 4) != 0) {
            gameOver2 = true;
            hasSaveData = false;
            // Only actors from actorCount-1 down to 1 are scanned; actor 0 is settled separately
            // below, and only when cameraY is at least 1.
            for (int idx = actorCount - 1; idx > 0; idx--) {
                if (actors[idx].pendingImage == 21) {
                    settleStage(idx);
                }
            }
            if (cameraY >= 1) {
                setTimer(10, 0);
                setTimer(21, -1);
                setTimer(22, -1);
                setTimer(23, -1);
                settleStage(0);
                refreshScreen(false);
                bonusClaimed = true;
                return;
            }
            setTimer(10, -1);
            setTimer(21, -1);
            setTimer(22, -1);
            setTimer(23, -1);
            if (stageCount == multiplier) {
                clearInput();
                mode = 14;
                setState(20);
                showResultScreen(14);
            }
        }
        if (mode == 1) {
            if (actorCount > 1) {
                if (itemCounts[0] != -1 && !gameOver2) {
                    // With more than three actors and an item held, the method returns early and
                    // autoDrive is not reset at the end.
                    if (actorCount != 2 && actorCount != 3) {
                        return;
                    }
                    continueAction(layer);
                } else {
                    settleStage(layer);
                }
            } else if (gameOver2) {
                if (actorCount == 1) {
                    flags = 0;
                    mode = 0;
                    handleCommand(12, 0, true);
                    return;
                }
                flags = 0;
                settleStage(layer);
            }
        } else {
            int prevMode = -1;
            if (drawPhase != 0 && !fireHeld2) {
                stopAllMidi();
                drawPhase = 0;
                prevMode = mode;
                setState(0);
                mode = 0;
            }
            if (busy) {
                resetMode(256, 0);
                setMenuState(false);
                setTimer(4, -1);
            } else {
                if (fireHeld2) {
                    resetMode(128, layer);
                    setTimer(4, -1);
                    stopAllMidi();
                    mode = 0;
                    setState(0);
                    settleStage(layer);
                    flashing = true;
                    refreshScreen(false);
                    setFrameAt(layer, 7, 0, false, false);
                    return;
                }
                if ((flags & 8) != 0) {
                    gameOver2 = false;
                    mode = 0;
                    settleStage(layer);
                    mode = 0;
                    setState(0);
                    resetMode(8, layer);
                    return;
                }
            }
            if ((flags & 0x200) != 0) {
                hasSaveData = false;
                clearBossFlag();
                playMidi(4, 1, costOf(4));
                settleStage(layer);
                setFrameAt(0, 15, 0, false, false);
                bossDefeated = true;
                refreshScreen(false);
                return;
            }
            settleStage(layer);
            // autoSave makes this 150000 award a one-time event; it needs itemCounts[0] to be
            // neither 0 nor -1.
            if (itemCounts[0] != 0 && itemCounts[0] != -1 && !autoSave && !gameOver2) {
                addScore(150000L, creditLevel);
                addScore(15000L, 3);
                autoSave = true;
                drawSoundToggle(-1);
                drawFrame(false);
                advanceStage2();
                showDialog(66, true, false);
                refreshScreen(false);
                continueAction(layer);
            } else if (bonusTaken) {
                setCellProps(32, 4, 0);
                awardBonus(1000);
                refreshScreen(false);
                bonusClaimed = true;
                bonusTaken = false;
                continueAction(layer);
            } else if (cameraY <= 0 && stageCount == multiplier) {
                clearInput();
                mode = 14;
                setState(20);
                // prevMode stays -1 unless the draw phase was stopped above; -1 is replaced with
                // 14 here but passed on unchanged at line 294.
                showResultScreen(prevMode == -1 ? 14 : prevMode);
            } else {
                if (flags != 0) {
                    for (int bit = 0; bit < 10; bit++) {
                        if ((flags & (1 >> bit)) != 0) {
                            flags &= -2 << bit;
                        }
                    }
                    restoreActive();
                }
                // Timers 3 to 24 are cleared before the result screen; timers 0 to 2 keep running.
                for (int timer = 3; timer < 25; timer++) {
                    setTimer(timer, -1);
                }
                clearActive();
                setState(10);
                showResultScreen(prevMode);
            }
        }
        autoDrive = false;
    }

    private static void drawSelection(int layer) {
        clearMessages();
        setCellProps(mode == 1 ? 118 : 117, 1, 0);
        addScore(50000L, creditLevel);
        addScore(5000L, 3);
        // Flags branches are checked in priority order: bit 8, then 4, then 0x200, then zero. The
        // first match wins.
        if ((flags & 8) != 0) {
            onEndingSequence();
            drawRect(layer, 43, 79, 43, 79);
        } else if ((flags & 4) != 0) {
            // The bit-4 path does anything only after at least four bonus points, and then awards
            // 1000000.
            if (bonusPoints >= 4) {
                drawRect(layer, -1, 79, 43, 79);
                setTimer(10, 0);
                hasSaveData = true;
                addScore(1000000L, creditLevel);
            }
        } else if ((flags & 0x200) != 0) {
            if (activeUnits == 0) {
                drawRect(layer, -1, -1, 43, 79);
                clearRound();
                advanceStage2();
                setFrameAt(0, 15, 0, false, true);
                clearBossFlag();
            }
        } else if (flags == 0) {
            saveActive();
            resetTiles(false);
            settleStage(layer);
            setFrameAt(0, 0, -1, true, false);
        } else {
            drawRect(layer, 43, 79, 43, 79);
        }
        // Clearing isSubmitted re-arms updateCountdown.
        isSubmitted = false;
    }

    private static void updateCountdown() {
        // isSubmitted both stops the count and suppresses this award. drawSelection clears it
        // again.
        if (!isSubmitted) {
            addScore(2750L, creditLevel);
            addScore(500L, 3);
        }
        playMidi(13, 1, costOf(13));
        if (mode != 1) {
            setCellProps(117, 8, 0);
        }
        if (busy) {
            drawOrangePulse();
            return;
        }
        if (fireHeld2) {
            drawYellowPulse();
        }
        if ((flags & 8) != 0) {
            // Flags bit 8 completes the countdown at once, without the alert or message.
            isSubmitted = true;
            ammo2 = 3;
            return;
        }
        if (flags == 0) {
            if (!isSubmitted) {
                // ammo2 counts up to 3 and is clamped there. The title shows how many remain: with
                // ammo2 at 1 it shows 2 with string 51.
                ammo2++;
                if (ammo2 >= 3) {
                    ammo2 = 3;
                    playAlert(true, 1);
                    isSubmitted = true;
                    setTileFlags(29, false, true);
                    insertMessage(165, 5000, 43, 79, 8, 54);
                    showTagged(bytesToString(57), true, false);
                } else {
                    int stringIdx = ammo2 <= 1 ? 51 : 50;
                    setTitle(bytesToString(stringIdx), bytesToString(56), 3 - ammo2);
                }
            }
            clearCounter();
        }
    }

    private static void updateRetry() {
        // hasStarted locks out the whole method once fuel has reached 3; only drawPauseMenu, with
        // flags zero, clears it and fuel together.
        if (hasStarted) {
            return;
        }
        setCellProps(103, 8, 0);
        addScore(2250L, creditLevel);
        addScore(500L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (mode == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if (mode != 1 && (flags & 2) == 0 && (flags & 0x10) == 0 && flags == 0) {
            if (fuel < 3) {
                fuel++;
                if (fuel == 3) {
                    setTileFlags(25, false, true);
                    hasStarted = true;
                    showTagged(bytesToString(54), true, false);
                    insertMessage(165, 5000, 24, 166, 36, 139);
                } else {
                    int stringIdx = fuel <= 1 ? 51 : 50;
                    setTitle(bytesToString(stringIdx), bytesToString(53), 3 - fuel);
                }
            } else {
                playAlert(true, 1);
                fuel = 3;
            }
            clearCounter();
        }
        setTimer(20, -1);
        keyHeld = false;
    }

    private static void drawPauseMenu(int layer) {
        setCellProps(mode == 1 ? 105 : 103, 1, 0);
        clearMessages();
        addScore(40000L, creditLevel);
        addScore(4000L, 3);
        // Flags bit 0x20 ends the pause handling right after the score and cell update.
        if ((flags & 0x20) != 0) {
            resetMode(32, layer);
            return;
        }
        if ((flags & 8) != 0) {
            drawRect(layer, 24, 166, 24, 166);
            onEndingSequence();
        } else {
            if (flags == 0) {
                // With flags zero, the retry counter and its lock are reset so updateRetry can
                // count again.
                hasStarted = false;
                fuel = 0;
                drawRect(layer, 24, 166, 24, 166);
                clearRound();
                deactivateTile(25);
                setTileFlags(26, false, false);
                drawFrame(false);
                resetStage();
                return;
            }
            drawRect(layer, 24, 166, 24, 166);
            playSfx(2, 1, 100, scoreOf(2));
        }
        drawFrame(false);
    }

    private static void toggleHold() {
        autoDrive = !autoDrive;
        if (mode == 1 || fireActive) {
            return;
        }
        // fireActive is the arm for announceRankUp, which does nothing unless this has run first
        // and then clears it. Each rank-up therefore needs a fresh toggle.
        fireActive = true;
        if (keyMap[17] > 0) {
            setTimer(17, -1);
        }
    }

    private static void announceRankUp() {
        autoDrive = true;
        if (mode == 1) {
            return;
        }
        if (!fireActive) {
            return;
        }
        // Timer 17 is restarted at 3 here, after toggleHold cleared it to -1.
        setTimer(17, 3);
        playSfx(9, 1, 100, scoreOf(9));
        fireActive = false;
        bombCount++;
        // The award grows linearly with the count: the third rank-up adds 150000.
        addScore((long) (50000 * bombCount), (int) creditLevel);
        StringBuffer showText;
        String tail;
        if (mode != 9 && !busy) {
            // Counts 4, 10 and 15 trigger a milestone and show no text. Below 15 the text shows
            // how many remain to the next milestone: with bombCount 6 it shows 10 - 6 = 4.
            if (bombCount == 15) {
                awardBonus(1000);
                return;
            }
            if (bombCount == 4) {
                checkBonus();
                return;
            }
            if (bombCount == 10) {
                processTick();
                return;
            }
            if (bombCount < 4) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * bombCount)))
                        .append(">\n#C").append(4 - bombCount);
                tail = bytesToString(61);
            } else if (bombCount < 10) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * bombCount)))
                        .append(">\n#C").append(10 - bombCount);
                tail = bytesToString(63);
            } else if (bombCount < 15) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * bombCount)))
                        .append(">\n#C").append(15 - bombCount);
                tail = bytesToString(64);
            } else {
                int stringIdx = bombCount <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(bombCount).append(">\n#C")
                        .append("+ ");
                tail = formatNumber((long) (50000 * bombCount));
            }
        } else {
            int stringIdx = bombCount <= 1 ? 58 : 59;
            showText = new StringBuffer()
                    .append("#C<1").append(bytesToString(stringIdx))
                    .append(" X ").append(bombCount).append(">\n#C")
                    .append("+ ");
            tail = formatNumber((long) (50000 * bombCount));
        }
        showTagged(showText.append(tail).toString(), false, false);
    }

    private static void resetHold() {
        autoDrive = true;
        if (mode == 1) {
            return;
        }
        fireActive = false;
        if (keyMap[20] > 0) {
            keyHeld = true;
        }
    }

    private static void toggleSpecial() {
        autoDrive = !autoDrive;
        if (mode == 1 || canSkip) {
            return;
        }
        // canSkip arms announceSpecialUp the same way fireActive arms announceRankUp, using timer
        // 18 instead of 17.
        canSkip = true;
        if (keyMap[18] > 0) {
            setTimer(18, -1);
        }
    }

    private static void announceSpecialUp() {
        if (mode == 1) {
            return;
        }
        if (!canSkip) {
            return;
        }
        setTimer(18, 3);
        playSfx(9, 1, 100, scoreOf(9));
        canSkip = false;
        respawnTimer++;
        addScore((long) (50000 * respawnTimer), (int) creditLevel);
        StringBuffer showText;
        if (mode != 9 && !busy) {
            if (respawnTimer == 15) {
                awardBonus(1000);
                return;
            }
            if (respawnTimer == 4) {
                checkBonus();
                return;
            }
            // Unlike announceRankUp, the tenth step adds a flat 10000000 and shows it.
            // respawnTimer is 10 here, so string 59 is always chosen.
            if (respawnTimer == 10) {
                addScore(10000000L, creditLevel);
                int stringIdx = respawnTimer <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(respawnTimer).append(">\n#C")
                        .append("+").append(10000000);
            } else if (respawnTimer < 4) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * respawnTimer)))
                        .append(">\n#C").append(4 - respawnTimer)
                        .append(bytesToString(61));
            } else if (respawnTimer < 10) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * respawnTimer)))
                        .append(">\n#C").append(10 - respawnTimer)
                        .append(bytesToString(62));
            } else if (respawnTimer < 15) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatNumber((long) (50000 * respawnTimer)))
                        .append(">\n#C").append(15 - respawnTimer)
                        .append(bytesToString(63));
            } else {
                int stringIdx = respawnTimer <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(respawnTimer).append(">\n#C")
                        .append("+ ").append(formatNumber((long) (50000 * respawnTimer)));
            }
        } else {
            int stringIdx = respawnTimer <= 1 ? 58 : 59;
            showText = new StringBuffer()
                    .append("#C<1").append(bytesToString(stringIdx))
                    .append(" X ").append(respawnTimer).append(">\n#C")
                    .append("+ ").append(formatNumber((long) (50000 * respawnTimer)));
        }
        showTagged(showText.toString(), false, false);
    }

    private static void updateBossPhase() {
        if (mode == 1) {
            return;
        }
        if (delayTicks > 1) {
            // Once two steps have been taken, further calls only re-assert the confirmed state and
            // sequence 72, and award nothing.
            confirmed = true;
            buttonYes.setSequence(72);
            return;
        }
        delayTicks++;
        confirmed = false;
        if (delayTicks > 1) {
            addScore(300000L, creditLevel);
            addScore(30000L, 3);
            confirmed = true;
            confirmed = true;
            buttonYes.setSequence(72);
            setCellProps(78, 2, 2);
            showDialog(338, false, false);
            return;
        }
        // The first step awards 7500 and shows dialog 332 with sequence 71. The second awards
        // 300000 and shows dialog 338 with sequence 72.
        if (delayTicks == 1) {
            addScore(7500L, creditLevel);
            addScore(0L, 3);
            confirmed = true;
            buttonYes.setSequence(71);
            showDialog(332, false, false);
        }
    }

    private static void drawGameOver(int layer) {
        // Once game over is set, only the rectangle is redrawn, with no score or death count.
        if (gameOver2) {
            drawRect(layer, 83, 210, 6, 285);
            return;
        }
        deathCount++;
        autoDrive = false;
        addScore(50000L, creditLevel);
        addScore(5000L, 3);
        // The first two deaths continue the stage with dialog 234, and the third ends it. Later
        // calls add to deathCount and score but draw nothing.
        if (deathCount < 3) {
            drawRectScaled(layer, -1, -1, 6, 285, -2, 2);
            advanceStage2();
            continueAction(layer);
            showDialog(234, true, true);
        } else if (deathCount == 3) {
            advanceStage2();
            drawRect(layer, -1, -1, 6, 285);
            saveActive();
            resetTiles(false);
            settleStage(layer);
            setFrameAt(layer, 3, -1, true, false);
            setTileFlags(43, false, true);
        }
    }

    private static void updateLevelIntro(int layer) {
        playSfx(7, 1, 100, scoreOf(7));
        setCellProps(92, 8, 0);
        addScore(1020L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (mode == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if (flags == 0 && itemCounts[24] == -1) {
            // The countdown stops at 1 and switches to mode 1 instead of decrementing, so
            // lastSeconds never falls below 1 on this path.
            if (lastSeconds == 1) {
                setMode(1);
                return;
            }
            lastSeconds--;
            int stringIdx = lastSeconds <= 1 ? 50 : 51;
            setTitle(bytesToString(stringIdx), bytesToString(55), lastSeconds);
        } else if ((flags & 8) != 0) {
            onEndingSequence();
        }
    }

    private static void playTransition(int code, int extra) {
        switch (code) {
            case 59:
                setCellProps(115, 8, 0);
                break;
            case 58:
                setCellProps(113, 8, 0);
                break;
            case 57:
                setCellProps(114, 8, 0);
                break;
            default:
                break;
        }
        addScore(1010L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
            return;
        }
        if (mode == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if ((flags & 8) != 0) {
            onEndingSequence();
        } else if (!(flags != 0 && (flags & 2) == 0 && (flags & 32) == 0 || fireHeld2 || itemCounts[12] != -1 || itemCounts[13] != -1)) {
            clearCounter();
            // The same stop-at-1 rule applies to ammo3; reaching it switches to mode 64 and posts
            // message 165.
            if (ammo3 == 1) {
                setMode(64);
                insertMessage(165, 5000, 164, 173, 129, 148);
                return;
            }
            ammo3--;
            int stringIdx = ammo3 <= 1 ? 50 : 51;
            setTitle(bytesToString(stringIdx), bytesToString(52), ammo3);
        }
    }

    private static void drawPause(int code) {
        setCellProps(code == 63 ? 109 : 110, 8, 0);
        playSfx(7, 1, 100, scoreOf(7));
        addScore(1010L, creditLevel);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (fireHeld2) {
            drawYellowPulse();
        }
        if (code == 30) {
            setTimer(20, -1);
            keyHeld = false;
        }
    }

    private static void handleToggle(int source, int key) {
        // autoDrive flips even when screen 23 makes the method return at once.
        autoDrive = !autoDrive;
        if (screenId == 23) {
            return;
        }
        // reel index from the key code
        key -= 38;
        actionCode = -1;
        switch (mode) {
            case 1:
            case 9:
                setCellProps(key + 80, 9, 0);
                addScore(50000L, creditLevel);
                addScore(5000L, 3);
                break;
            case 0:
            case 4:
            case 7:
            case 13:
                // While task 2 or 17 is enabled and not done, the press is swallowed and
                // isPressing is cleared; line 813 later sets tile flags 2 or 17, matching these
                // two task ids.
                if (!checkTaskDone(2, false) && taskEnabled[2] || !checkTaskDone(17, false) && taskEnabled[17]) {
                    isPressing = false;
                    return;
                }
                // After the subtraction, key indexes reelFlags, which holds three entries, so only
                // key codes 38 to 40 are valid here; any other code throws
                // ArrayIndexOutOfBoundsException.
                boolean wasOn = reelFlags[key];
                setCellProps(key + 80, wasOn ? 9 : 4, wasOn ? 9 : 0);
                if (!wasOn) {
                    addScore(50000L, creditLevel);
                    addScore(5000L, 3);
                }
                // The cell and score are already updated above, so with flags bit 1 or 8 set the
                // cell still changes but reelFlags does not.
                if ((flags & 1) != 0 || (flags & 8) != 0) {
                    return;
                }
                // allFlagsSet() is sampled before and after the toggle so the completion award
                // fires only on the toggle that makes it go from false to true, not again while it
                // stays true.
                boolean before = allFlagsSet();
                reelFlags[key] = !reelFlags[key];
                boolean after = allFlagsSet();
                if (after && !before) {
                    int bonusA = 0;
                    int bonusB = 0;
                    // A completion while the key is held is worth 100000 and 10000; one without it
                    // is worth 500000 and 1000000.
                    if (isPressing) {
                        bonusA = 100000;
                        bonusB = 10000;
                    } else {
                        bonusA = 500000;
                        bonusB = 1000000;
                    }
                    addScore((long) bonusA, (int) creditLevel);
                    addScore((long) bonusB, 3);
                    // multiplier2 is capped at 5. The first completion only arms hasBonus and the
                    // timers; later completions raise the multiplier and show it.
                    if (multiplier2 >= 5) {
                        multiplier2 = 5;
                    } else if (multiplier2 >= 0 && !hasBonus) {
                        hasBonus = true;
                        confirmed = true;
                        int delay = 2;
                        // Setting delayTicks to 2 makes every later updateBossPhase call take its
                        // early delayTicks > 1 branch, so the 300000 award there is never granted
                        // after this path.
                        delayTicks = delay;
                        confirmed = true;
                        buttonYes.setSequence(72);
                        setCellProps(78, 2, 2);
                        setTimer(24, 5);
                        setFrameAt(0, 10, 0, false, true);
                        multiplier2++;
                    } else if (multiplier2 >= 0 && hasBonus) {
                        multiplier2++;
                        // At or below 5 the new multiplier is shown; past 5 a fixed 1000000
                        // message is shown instead.
                        if (multiplier2 <= 5) {
                            for (int level = 1; level < multiplier2; level++) {
                                setCellProps(58 + (level - 1), 4, 0);
                            }
                            setCellProps(58 + (multiplier2 - 1 - 1), 1, 0);
                            addRates(new int[] {
                                    -1, -1, -1, -1, -1, 0,
                                    0, 0, 0, 0, 0, 0, 0, 5});
                            if (flags == 0 || (flags & 2) != 0) {
                                showTagged(new StringBuffer()
                                        .append("#C").append(bytesToString(171))
                                        .append('\n').append("#C")
                                        .append(bytesToString(172))
                                        .append(multiplier2).toString(), true, false);
                            }
                        } else {
                            showTagged(new StringBuffer()
                                    .append("#C").append(bytesToString(141))
                                    .append('\n').append("#C").append(1000000).toString(), true, false);
                        }
                    }
                    clearFlags(4);
                    setTileFlags(isPressing ? 2 : 17, false, false);
                }
                isPressing = false;
                break;
            default:
                break;
        }
    }

    private static void handleKeyRelease(int key) {
        if (key == 36) {
            isPressing = false;
        }
        if (mode == 9 || mode == 1 || busy) {
            return;
        }
        // actionCode 36 is consumed on release; every other release just clears it.
        if (actionCode == 36) {
            // The release award grows with each use: with comboCount3 at 2 it adds 30000 and 3000.
            // comboCount3 has no upper bound here.
            addScore((long) (10000 + comboCount3 * 10000), (int) creditLevel);
            addScore((long) (1000 + comboCount3 * 1000), 3);
            comboCount3++;
            actionCode = -1;
            if ((flags & 1) != 0) {
                handleSlot(0);
            }
            // keyStates[0] moves from state 3 to 4 only; other states are left alone.
            if (keyStates[0] == 3) {
                keyStates[0] = 4;
            }
        } else {
            actionCode = -1;
        }
    }
}
