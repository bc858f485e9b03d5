import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas implements Runnable {
    static byte displayMode;
    static boolean initialized = false;
    static boolean firstRun = true;
    static int menuIndex = 0;
    static int menuOffset = 0;
    static boolean[] optionFlags = new boolean[7];
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static boolean musicOn = true;
    static int languageIndex = 0;
    static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES", "BR"};
    static int scrollOffset = 0;
    static byte[] playerTypes = new byte[4];
    static byte[] playerColors = new byte[4];
    static int screenWidth;
    static int screenHeight;
    static byte keyState;
    static int[] scoreDigits = new int[6];
    static int cursorPos;
    static int turnCounter;
    static boolean[] playerFinished = new boolean[4];
    static long[] playerTimes = new long[4];
    static int tickCount;
    static int lastKey;
    static int keyCode;
    static boolean forceUpdate;
    static int menuSelection = 0;
    static int menuTop = 0;
    static int menuCount = 0;
    static int pendingMenu = -1;
    static boolean dragging = false;
    static boolean locked = false;
    static String[] loadedTexts = null;
    static SpriteAnimator cursorAnim = new SpriteAnimator();
    static SpriteAnimator[] carAnims = new SpriteAnimator[4];
    static SpriteAnimator effectAnim = new SpriteAnimator();
    static SpriteAnimator backgroundAnim = new SpriteAnimator();
    static int offsetX;
    static int offsetY;
    static int targetX;
    static int targetY;
    static int originX;
    static int originY;
    static int pauseTimer = 0;
    static boolean paused = false;
    static boolean resumed = false;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    static int boardDepth;
    static int highlight = 0;
    static int playerCount = 1;
    static int currentPlayer = 1;
    static boolean turnStart = true;
    static int phase = 0;
    static boolean[] itemFlags;
    static long[] timers = new long[7];
    static byte scoreSlot = 0;
    static int stateFlags;
    static boolean hintShown = false;
    static int hintTimer = 0;
    static boolean[] sectionEnabled = new boolean[14];
    static boolean resetPending = false;
    static boolean showHud;
    static boolean bonusRound;
    static boolean bonusGranted;
    static boolean doubleScore;
    static int playState;
    static byte comboCount;
    static byte roundIndex = 0;
    static boolean[] roundGoals = new boolean[3];
    static int lives;
    static int level;
    static boolean specialActive;
    static int pendingLevel;
    static boolean pauseRequested = false;
    static boolean fadeOut = false;
    static int selectedReward;
    static int streak;
    static int missCount;
    static boolean streakActive;
    static byte stageIndex;
    static byte stageProgress;
    static boolean foulCommitted;
    static boolean tutorialMode;
    static boolean canShoot;
    static boolean bonusActive;
    static int shotCount;
    static int roundScore;
    static int streakCount;
    static boolean openAim;
    static boolean targetLocked;
    static int bonusTotal;
    static int selectedCar;
    static boolean multiActive;
    static int aimPower;
    static int aimStep;
    static boolean[] playerHit = new boolean[4];
    static boolean[] playerMissed = new boolean[4];
    static boolean[] playerScored = new boolean[4];
    static int statTotal;
    static int statBest;
    static int statLast;
    static boolean replayMode;
    static int rewardType;
    static int streakLevel;
    static int rewardCounter;
    static boolean[] rewardsClaimed = new boolean[3];
    static boolean timeUp;
    static long timeLimit;
    static boolean demoMode;
    static int elapsedTicks;
    static int[] transitionParams = new int[5];
    /**
     * 15 = 3 event slots times 5 fields, as laid out by queueEvent.
     */
    static int[] eventQueue = new int[15];
    static boolean transitionSkippable;
    static boolean tutorialActive = false;
    static int comboCounter;
    static boolean gameWon;
    static boolean respawning;
    static int activeEvent;
    static int[] eventTimers = new int[25];
    static int[] eventStates = new int[25];
    static boolean[] achievements;
    static byte[] spriteVariant = {0, 0};
    static int indentLevel;
    static boolean respawnPending = false;
    static boolean respawnDeferred = false;
    static boolean physicsEnabled = true;
    // Per car: [0] = x << 16 | y, [1] = target x << 16 | target y, [2] = packed state bits
    static int[][] carCache = new int[4][3];
    static boolean crashed;
    static int screenId;
    static int carCount = 0;
    static int[] spawnX = new int[4];
    static int[] spawnY = new int[4];
    static int[] startX = new int[4];
    static int[] startY = new int[4];
    static int[] speedX = new int[4];
    static int[] speedY = new int[4];
    static int[] pairSlots;
    static int menuTimer;
    static int displayCap = 99;
    static int lapCount;
    static long transitionStart;
    static long currentTime;
    static byte difficulty;

    private static void showIndented(boolean flag, int level) {
        // level 1 gives an indent of 3. Each level adds 2.
        indentLevel = ((level << 1) + 1);
        showText("[_#Cdummy", flag);
        forceUpdate = true;
    }

    private static void respawn(int car) {
        // respawning is set and dragging cleared even when the respawn is put off below.
        respawning = true;
        dragging = false;
        // On screen 12 the respawn is only noted in respawnDeferred.
        if (screenId == 12) {
            respawnDeferred = true;
            return;
        }
        // While locked the respawn is only noted in respawnPending. startRound picks it up later.
        if (locked) {
            respawnPending = true;
            return;
        }
        respawnPending = false;
        respawnDeferred = false;
        spawnX[car] = 10752;
        spawnY[car] = 17408;
        startX[car] = 10752;
        startY[car] = 17408;
        resetPending = true;
        // absolute = true replaces the speed, so the car leaves the spawn point with speeds 0 and
        // -38400.
        moveCar(car, 0, -38400, true);
    }

    private static void resetCar(int car) {
        clearCarSlot(car);
        recountCars();
        setCarState(car, 0);
        carAnims[car].setSequence(0);
    }

    private static void startRound(boolean full) {
        setViewport(0, 0, 10112, 16960, 0, 0);
        // full keeps stageIndex (resetRound(false)). Otherwise only the per-player finish data is
        // reset.
        if (full) {
            restartRound();
        } else {
            resetPlayers();
        }
        // A pending respawn replaces the plain stop of car 0.
        if (respawnPending) {
            respawn(0);
        } else {
            respawning = false;
            moveCar(0, 0, 0, true);
        }
        // roundIndex % 7 keeps the scenery index in 0..6.
        if (playState != 1 && playState != 9 && !bonusRound) {
            selectScenery(roundIndex % 7);
        }
    }

    private static int prepareExtraCars() {
        setViewport(0, 0, 10112, 16960, 0, 0);
        if (carCount > 1) {
            multiActive = true;
        }
        // Returns -1 when there are no cars.
        return carCount - 1;
    }

    /**
     * absolute sets the speed to (dx, dy). Otherwise it adds them to the current speed. Both ways
     * the position is updated after.
     */
    private static void moveCar(int car, int dx, int dy, boolean absolute) {
        int[] target;
        int index;
        int value;
        if (absolute) {
            speedX[car] = dx;
            target = speedY;
            index = car;
            value = dy;
        } else {
            speedX[car] += dx;
            target = speedY;
            index = car;
            value = target[index] + dy;
        }
        target[index] = value;
        updateCarPosition(car);
    }

    private static void clearCarCache() {
        for (int car = 0; car < 4; car++) {
            for (int part = 0; part < 3; part++) {
                carCache[car][part] = 0;
            }
        }
    }

    private static int readCarField(int car, int field) {
        switch (field) {
            case 0:
                // Arithmetic shift sign-extends, so an x of 0x8000 or more in the packed word
                // reads back negative.
                return carCache[car][0] >> 16;
            case 1:
                return carCache[car][0] & 0xFFFF;
            case 2:
                return carCache[car][1] >> 16;
            case 3:
                return carCache[car][1] & 0xFFFF;
            case 4:
                return carCache[car][2] & 0x7;
            case 5:
                // Field 2 layout: bits 0-2 state, 3-18 timer, 19-26 counter, bit 27 mark, 28-30
                // group, bit 31 top flag. This field and field 6 shift before masking so the mask
                // sees the right bits.
                return carCache[car][2] >> 3 & 0xFFFF;
            case 6:
                return carCache[car][2] >> 19 & 0xFF;
            case 7:
                return carCache[car][2] >> 27 & 0x1;
            case 8:
                return carCache[car][2] >> 28 & 0x7;
            case 9:
                // Arithmetic shift of the sign bit, so this field reads 0 or -1, never 1.
                return carCache[car][2] >> 31;
            default:
                return -1;
        }
    }

    private static boolean isCarMarked(int car) {
        if (readCarField(car, 7) == 1) {
            return true;
        }
        return false;
    }

    private static void setCarMark(int car, int value) {
        // Clears only bit 27. value must be 0 or 1, or it spills into the group bits.
        carCache[car][2] = carCache[car][2] & 0xf7ffffff;
        carCache[car][2] |= value << 27;
    }

    private static void setCarGroup(int car, int value) {
        // 0x8fffffff clears bits 28-30 and keeps bit 31. value must be 0..7.
        carCache[car][2] = carCache[car][2] & 0x8fffffff;
        carCache[car][2] |= value << 28;
    }

    private static void setCarCounter(int car, int value) {
        // Clears bits 19-26. value must be 0..255, or it spills into the mark and group bits.
        carCache[car][2] = carCache[car][2] & ~0x7f80000;
        carCache[car][2] |= value << 19;
    }

    private static void setCarTimer(int car, int value) {
        // Clears bits 3-18. value must be 0..65535, or it spills into the counter.
        carCache[car][2] = carCache[car][2] & ~0x7fff8;
        carCache[car][2] |= value << 3;
    }

    private static void setCarState(int car, int value) {
        // value must be 0..7. Larger values overwrite the timer bits.
        carCache[car][2] = carCache[car][2] & ~7;
        carCache[car][2] |= value;
    }

    private static boolean canSteer(int car) {
        if (paused) {
            return false;
        }
        // Another car inside range 24..166 blocks this one. -1 means no car is in range.
        if (carInRange(24, 166) != car && carInRange(24, 166) != -1) {
            return false;
        }
        // Flag 4 vetoes steering before any flag that would allow it.
        if ((stateFlags & 4) != 0) {
            return false;
        }
        // openAim lets the car steer only when no state flag is set at all.
        if (openAim && stateFlags == 0) {
            return true;
        }
        if ((stateFlags & 8) != 0) {
            return true;
        }
        if ((stateFlags & 0x20) != 0) {
            return true;
        }
        if (readCarField(car, 4) != 0) {
            return true;
        }
        return false;
    }

    private static byte pickAction() {
        byte action = 0;

        // Any nonzero flag set without bit 1 or bit 64 yields action 0.
        if (stateFlags == 0) {
            action = ((byte) randomRange(0, 2));
        } else if ((stateFlags & 1) != 0) {
            if ((slotMatches(0, 0)) && (slotMatches(1, 0)) && (!slotMatches(2, 0))) {
                action = 0;
            } else if (slotMatches(2, 0)) {
                action = 1;
            } else {
                action = ((byte) randomRange(0, 2));
            }
        } else if ((stateFlags & 64) != 0) {
            action = 1;
        } else if ((stateFlags & 2) == 0) {
            return action;
        }

        return action;
    }

    private static boolean canAccelerate(int car) {
        if (paused) {
            return false;
        }
        // Order matters. paused and 0x200 veto everything, then the 0x80 tutorial case wins before
        // the bonus-round check.
        if ((stateFlags & 0x200) != 0) {
            return false;
        }
        if ((stateFlags & 0x80) != 0 && playState == 9 && tutorialActive && eventStates[4] == -1) {
            return true;
        }
        // In a bonus round the car cannot accelerate while event state 4 is active (not -1).
        if (bonusRound && eventStates[4] != -1) {
            return false;
        }
        if ((stateFlags & 0x100) != 0 && bonusRound && eventStates[4] == -1) {
            return true;
        }
        if ((stateFlags & 4) != 0) {
            return false;
        }
        // Same rule as canSteer, over range 133..138.
        if (carInRange(133, 138) != car && carInRange(133, 138) != -1) {
            return false;
        }
        if ((stateFlags & 8) != 0) {
            return true;
        }
        if ((stateFlags & 2) != 0) {
            return true;
        }
        if ((stateFlags & 0x10) != 0) {
            return true;
        }
        if (readCarField(car, 4) != 0) {
            return true;
        }
        // Flag 1 blocks acceleration unless flag 8, 2 or 0x10, or a nonzero car state, already
        // allowed it.
        if ((stateFlags & 1) != 0) {
            return false;
        }
        if (stateFlags == 0 && eventStates[6] != -1) {
            return true;
        }
        // && binds tighter than ||. The final true needs streakLevel >= 2 and also stateFlags
        // either 0 or carrying 0x20.
        if (stateFlags != 0 && (stateFlags & 0x20) == 0 || streakLevel < 2) {
            return false;
        }
        return true;
    }

    private static boolean isFreeMode() {
        if (!tutorialMode && stateFlags == 0 && !demoMode) {
            return true;
        }
        return false;
    }

    private static boolean hintAvailable() {
        if (!hintShown) {
            return true;
        }
        return false;
    }

    private static void initCar(int car, int x, int y, int destX, int destY) {
        initCarWithExtra(car, x, y, destX, destY, -1);
    }

    private static void initCarWithExtra(int car, int x, int y, int destX, int destY, int extra) {
        initCarFull(car, x, y, destX, destY, extra, 0);
    }

    private static void initCarFull(int car, int x, int y, int destX, int destY, int extra, int group) {
        physicsEnabled = true;
        // A car with a nonzero state is left as it is. physicsEnabled is still set above before
        // this check.
        if (readCarField(car, 4) != 0) {
            return;
        }
        // y must be in 0..65535. A wider or negative y spills into the upper half and changes the
        // x that field 0 reads.
        carCache[car][0] = x << 16 | y;
        carCache[car][1] = destX << 16 | destY;
        // Overwrites the whole word: state 1, group in bits 28-30, timer, counter, mark and bit 31
        // all 0. Group 2 gives 0x20000001.
        carCache[car][2] = 1;
        carCache[car][2] |= 0;
        carCache[car][2] |= 0;
        carCache[car][2] |= 0;
        carCache[car][2] |= group << 28;
        carCache[car][2] |= 0;
        carAnims[car].setSequence(2);
    }

    private static void enablePhysics() {
        physicsEnabled = true;
    }

    private static void disablePhysics() {
        physicsEnabled = false;
    }

    private static void setCarTarget(int car, int destX, int destY) {
        setCarTargetGroup(car, destX, destY, 0);
    }

    private static void setCarTargetGroup(int car, int destX, int destY, int group) {
        carCache[car][1] = destX << 16 | destY;
        // Unlike initCarFull, this ignores the current state. It forces state 4 and zeroes timer,
        // counter and mark.
        carCache[car][2] = 4;
        carCache[car][2] |= 0;
        carCache[car][2] |= 0;
        carCache[car][2] |= 0;
        carCache[car][2] |= group << 28;
        carCache[car][2] |= 0;
    }

    private static int lookupRate(int index) {
        switch (index) {
            case 0:
                return 10;
            case 1:
                return 100;
            case 2:
                return 100;
            case 3:
                return 90;
            // Indices 4, 6 and above 8 give -1. Callers must treat -1 as "no rate".
            case 5:
                return 90;
            case 7:
                return 2;
            case 8:
                return 2;
            default:
                return -1;
        }
    }

    private static int lookupPercent(int index) {
        switch (index) {
            case 0:
                return 100;
            case 1:
                return 60;
            case 2:
                return 50;
            case 3:
                return 100;
            case 4:
                return 100;
            case 5:
                return 100;
            case 6:
                return 90;
            case 7:
                return 100;
            case 8:
                return 100;
            case 9:
                return 80;
            case 10:
                return 100;
            case 11:
                return 90;
            case 12:
                return 80;
            case 13:
                return 80;
            case 14:
                return 100;
            // Indices outside 0..14 give -1.
            default:
                return -1;
        }
    }

    private static void queueLevel(int level, boolean flag1, boolean flag2) {
        // Requests are ignored while screenId is 23.
        if (screenId == 23) {
            return;
        }
        // flag2 sets pauseRequested and flag1 sets fadeOut, in that crossed order.
        pauseRequested = flag2;
        fadeOut = flag1;
        pendingLevel = level;
    }

    private static void newGame(boolean startNow) {
        resetEffects();
        clearCarCache();
        resetMessages();
        for (int i = 0; i < 7; i++) {
            timers[i] = 0L;
        }
        for (int i = 0; i < 4; i++) {
            carAnims[i].setSequence(0);
        }
        backgroundAnim.setSequence(94);
        setTimerDelay(0);
        resetBoard(true);
        if (bonusRound) {
            toggleBonus(false);
        }
        setCellProps(78, 4, 0);
        stateFlags = 0;
        specialActive = false;
        setTargetActive(1, false);
        setTargetActive(2, false);
        for (int i = 0; i < 3; i++) {
            roundGoals[i] = false;
        }
        resetGoals();
        roundIndex = 0;
        bonusRound = false;
        bonusTotal = 0;
        bonusGranted = false;
        roundScore = 0;
        playState = 0;
        aimPower = 40;
        aimStep = 8;
        rewardCounter = 0;
        streakLevel = 0;
        setDisplayValue(78, 0, 4);
        for (int i = 0; i < 3; i++) {
            rewardsClaimed[i] = false;
        }
        lives = 2;
        level = 1;
        foulCommitted = false;
        tutorialMode = false;
        canShoot = true;
        streak = 0;
        missCount = 0;
        streakActive = false;
        bonusActive = false;
        shotCount = 0;
        setCellProps(117, 4, 0);
        multiActive = false;
        targetLocked = false;
        streakCount = 0;
        openAim = false;
        hintTimer = 0;
        hintShown = false;
        hintShown = false;
        effectAnim.setSequence(70);
        setCellProps(78, 4, 0);
        resetHud();
        timeUp = false;
        selectedReward = -1;
        for (int i = 0; i < 14; i++) {
            sectionEnabled[i] = true;
        }
        timeLimit = 100000000L;
        gameWon = false;
        elapsedTicks = 0;
        if (startNow) {
            // startRound runs before achievements and the counters below are reset, so they are
            // reset again after it.
            startRound(true);
        }
        achievements = new boolean[7];
        turnCounter = 0;
        forceUpdate = false;
        tutorialActive = false;
        // This call runs last, so scenery roundIndex % 7 (0 after a new game) wins over the ones
        // set inside startRound.
        selectScenery(roundIndex % 7);
        comboCount = 0;
        stageIndex = 0;
        stageProgress = 0;
        setDisplayValue(106, 2, 4);
        timeLimit = 100000000L;
        statTotal = 0;
        statBest = 0;
        statLast = 0;
        // Stores the fresh state as the current player's saved state.
        transferPlayerState(true, currentPlayer);
    }

    private static void resume() {
        if (paused) {
            pauseTimer = 0;
            paused = false;
            // In tutorial mode the game is not restored, but resumed is still set.
            if (!tutorialActive) {
                restoreGame();
            }
            resumed = true;
        }
    }

    private static void restartRound() {
        resetRound(false);
    }

    private static void resetRound(boolean clearStage) {
        stopEffects();
        playState = 0;
        resetTimers();
        crashed = false;
        // pairSlots is allocated once and filled with -1. Later resets keep its contents.
        if (pairSlots == null) {
            pairSlots = new int[8];
            for (int i = 0; i < 4; i++) {
                pairSlots[i << 1] = -1;
                pairSlots[(i << 1) + 1] = -1;
            }
        }
        for (int i = 0; i < 4; i++) {
            playerFinished[i] = false;
            // -1 marks a player with no recorded time.
            playerTimes[i] = -1L;
        }
        resetPending = false;
        stateFlags = 0;
        selectedCar = -1;
        bonusRound = false;
        setCellProps(78, 4, 0);
        for (int i = 0; i < 4; i++) {
            playerHit[i] = false;
            playerMissed[i] = false;
            playerScored[i] = false;
        }
        replayMode = false;
        showHud = true;
        bonusTotal = 0;
        bonusGranted = false;
        streak = 0;
        missCount = 0;
        streakActive = false;
        comboCounter = 0;
        respawnPending = false;
        stageProgress = 0;
        targetLocked = false;
        streakCount = 0;
        openAim = false;
        setCountdown(25);
        if (clearStage) {
            stageIndex = 0;
        }
        tutorialMode = false;
        canShoot = true;
        setDisplayValue(106, 2, 4);
        // stageProgress was just set to 0, so this passes -1.
        setDisplayValue(106, stageProgress - 1, 1);
        turnCounter = 0;
        streakLevel = 0;
        setMarker(6, -1);
        resetBonuses();
        // spriteVariant has 2 entries, so currentPlayer must be 1 or 2 here.
        selectScenery(spriteVariant[currentPlayer - 1]);
        setDisplayValue(78, 0, 4);
        refreshHud();
    }

    private static void fullReset() {
        resetBoard(true);
        resetHud();
        resetGoals();
        resetBonuses();
        // resetRound(true) also clears stageIndex. The HUD refresh comes after every reset.
        resetRound(true);
        refreshHud();
    }

    private static void resetPlayers() {
        lapCount = 0;
        if (pairSlots == null) {
            pairSlots = new int[8];
            for (int i = 0; i < 4; i++) {
                pairSlots[i << 1] = -1;
                pairSlots[(i << 1) + 1] = -1;
            }
        }
        for (int i = 0; i < 4; i++) {
            playerFinished[i] = false;
            playerTimes[i] = -1L;
        }
        setCellProps(78, 4, 0);
        turnCounter = 0;
        refreshHud();
        selectScenery(spriteVariant[currentPlayer - 1]);
    }

    private static void applyMenuAction(int action) {
        switch (action) {
            case 0:
                setCarState(0, 0);
                carAnims[0].setSequence(0);
                resetCar(0);
                // respawnPending makes startRound(false) call respawn(0) instead of stopping car
                // 0.
                respawnPending = true;
                startRound(false);
                enablePhysics();
                return;
            case 1:
                {
                    int reward = computeReward(1, difficulty, false);
                    int extraReward = computeReward(1, difficulty, true);
                    // Both awards double when doubleScore is set. The base reward goes to
                    // scoreSlot and the extra to slot 3.
                    addScore((long) (reward * (doubleScore ? 2 : 1)), (int) scoreSlot);
                    addScore((long) (extraReward * (doubleScore ? 2 : 1)), 3);
                    setCarState(0, 0);
                    carAnims[0].setSequence(0);
                    resetCar(0);
                    respawnPending = true;
                    startRound(false);
                    enablePhysics();
                    return;
                }
            case 2:
                switch (rewardType) {
                    case 0:
                        grantBonus(1000);
                        playState = 0;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 1:
                        addScore(750000L, 0);
                        playState = 0;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 2:
                        addScore(300000L, 0);
                        playState = 0;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 3:
                        setTargetActive(1, true);
                        setTargetActive(2, true);
                        playState = 0;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 4:
                        specialActive = false;
                        setSpecial(6);
                        playState = 0;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 5:
                        advanceEvents();
                        enterBonusStage();
                        playState = 12;
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 6:
                        playSound(16, false, false);
                        enablePhysics();
                        aimStep = 8;
                        playState = 0;
                        setHelpPage(1);
                        selectedReward = -1;
                        return;
                    case 7:
                        setTurbo(false);
                        playState = 0;
                        clearEffects();
                        // Unlike the other rewards, this one leaves physics off.
                        disablePhysics();
                        selectedReward = -1;
                        playSound(16, false, false);
                        return;
                    case 8:
                        aimPower = 40;
                        selectScenery(6);
                        prepareTutorial();
                        startEvent(0, 1, lookupPercent(0));
                        // canAccelerate honours 0x80 only when playState is 9, tutorialActive is
                        // set and event state 4 is -1.
                        stateFlags |= 0x80;
                        setTutorial(true);
                        playSound(43, false, true);
                        enablePhysics();
                        selectedReward = -1;
                        return;
                    case 9:
                        stopGame();
                        resetBoard(false);
                        resetCar(0);
                        playState = 1;
                        startTransition(0, 0, -1, true, false);
                        selectedReward = -1;
                        return;
                    // Cases 10 and 11 keep selectedReward. The others reset it to -1.
                    case 10:
                        disablePhysics();
                        respawnPending = true;
                        setRewardPhase(4);
                        setRewardView(1);
                        setMarker(7, 0);
                        playState = 0;
                        return;
                    case 11:
                        setCellProps(88, 4, 0);
                        setCellProps(89, 4, 0);
                        setCellProps(90, 4, 0);
                        playState = 0;
                        setRewardView(0);
                        rewardCounter = 0;
                        enablePhysics();
                        return;
                    case 12:
                        advanceEvents();
                        stopGame();
                        resetBoard(false);
                        resetCar(0);
                        stageIndex = 0;
                        startTransition(0, 3, -1, true, false);
                        playSound(43, false, true);
                        playState = 0;
                        selectedReward = -1;
                        return;
                    case 13:
                        startTransition(0, 11, 0, false, false);
                        selectedReward = -1;
                        specialActive = true;
                        return;
                    // Unknown reward types and unknown actions do nothing.
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static void nextTurn() {
        turnStart = true;
        clearTurnState();
        // Saves the outgoing player's state before currentPlayer changes.
        transferPlayerState(true, currentPlayer);
        // Cycles 1..playerCount. With 2 players: 1 -> 2 -> 1. With 1 player it stays 1.
        currentPlayer = currentPlayer % playerCount + 1;
        // While lives is 2, player 2 is built fresh by newGame(false), which also saves it,
        // instead of being loaded.
        if (lives == 2 && currentPlayer == 2) {
            newGame(false);
            setMarker(1, 2);
        } else {
            transferPlayerState(false, currentPlayer);
        }
        refreshHud();
        clearCarCache();
        // Lives and level change only when play wraps back to player 1. level grows unless a bonus
        // was granted, and stops at 4.
        if (currentPlayer == 1) {
            lives--;
            if (!bonusGranted) {
                level++;
                if (level > 4) {
                    level = 4;
                    return;
                }
            } else {
                bonusGranted = false;
            }
        }
    }

    private static void clearTurnState() {
        setTargetActive(1, false);
        setTargetActive(2, false);
        foulCommitted = false;
        shotCount = 0;
        streakCount = 0;
        streakLevel = 0;
        bonusActive = false;
        openAim = false;
        hintShown = false;
        hintTimer = 0;
        hintShown = false;
        effectAnim.setSequence(70);
        setCellProps(78, 4, 0);
        for (int i = 0; i < 4; i++) {
            playerMissed[i] = false;
            playerHit[i] = false;
            playerScored[i] = false;
        }
        resetBonuses();
        // The next turn scores into slot 0 again.
        scoreSlot = 0;
    }

    private static void startTransition(int target, int type, int param, boolean keep, boolean skippable) {
        // Type 10 keeps the board. Every other type clears it.
        if (type != 10) {
            resetBoard(false);
        }
        stopMusic();
        setTimerDelay(12);
        setTimerDelay(0);
        transitionParams[0] = type;
        transitionParams[1] = param;
        transitionParams[2] = target;
        transitionParams[3] = 0;
        // [4] is 0 when keep is set, otherwise -1. [3] restarts at 0.
        transitionParams[4] = keep ? 0 : -1;
        resumed = false;
        // Transition timing is measured from currentTime.
        transitionStart = currentTime;
        transitionSkippable = skippable;
    }

    private static void queueEvent(int kind, int timerIndex, int value, int target, int delay) {
        // Runs first so timers that have already expired free their slots before the search.
        advanceEvents();
        int slot = 0;

        while (true) {
            if (slot < 3) {
                // a slot is taken while its timer still runs
                if (eventTimers[eventQueue[(slot * 5) + 1]] / 1000L > 0L && eventQueue[(slot * 5) + 1] != 0) {
                    slot++;

                    continue;
                }

                eventQueue[(slot * 5)] = kind;
                eventQueue[(slot * 5) + 1] = timerIndex;
                eventQueue[(slot * 5) + 2] = value;
                eventQueue[(slot * 5) + 3] = target;
                eventQueue[(slot * 5) + 4] = delay;
            }

            // Reached whether or not a slot was filled. With all 3 slots busy the event is
            // dropped, but the delay is still applied.
            forceUpdate = false;
            setTimerDelay(delay);

            return;
        }
    }

    private static void grantBonus(int amount) {
        // Grants only once until bonusGranted is cleared by nextTurn, resetRound or newGame.
        if (!bonusGranted) {
            showIndented(true, 1);
            setMessage(bytesToString(108), bytesToString(109));

            lives++;
            bonusGranted = true;

            setCellProps(32, 1, 0);
        }
    }
}
