import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

public final class GameEngine extends FullCanvas implements Runnable {

    static byte mode2;
    static boolean running2 = true;
    static boolean visible = true;
    static boolean active = true;
    static int levelIndex;
    static int frameCounter2;
    static boolean[] unlocked = new boolean[4];
    static long[] timers = new long[4];
    static int score;
    static boolean attacking = false;
    static long currentTime = 0L;
    static SpriteAnimator playerSprite = new SpriteAnimator();
    static SpriteAnimator bulletSprite = new SpriteAnimator();
    static int charCode;
    static String currentText;
    static long cosTableValue = 0L;
    static boolean hasLeftPlayer;
    static boolean hasRightPlayer;
    static long[] lastChangeTimes = new long[4];
    static int pageIndex = 0;
    static byte[] cellFrames = new byte[124];
    static byte[] angleTable2 = new byte[124];
    static int spriteCount;
    static int moveFlags;
    static boolean keyHeld;
    static int mode;
    static Vector messages;
    static boolean[] actorBlocked = new boolean[4];
    static boolean[] actorFlags = new boolean[4];
    static int[] keyMap = new int[25];
    static int activeUnits = 6;
    static int screenId;
    static int[] actorPhase = new int[4];
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] angleValues = new int[4];
    static int[] velX = new int[4];
    static int[] velY = new int[4];
    static long[] lastScoreTime = new long[4];
    static int[] carFlags;
    static int[] dirState;
    static int dirX;
    static int animStep;
    static int[] playerPos;
    static int blendA;
    static int blendBase;
    static int blendTarget;
    static int bonusTimer2;
    static int hitY;
    static long currentTime2;
    static byte[] keyStates2;

    /**
     * Advances one unit by one frame. Positions are in 1/64 of a cell, and a cell index is pos >>
     * 6. Early-return branches write the position themselves or leave it as it was.
     */
    private static void updateUnit(final int id) {
        final int tileX = GameEngine.posX[id] >> 6;
        final int tileY = GameEngine.posY[id] >> 6;
        // Distances to three special spots; 65000 means out of range
        int leftDist = 65000;
        int rightDist = 65000;
        int midDist = 65000;
        if (tileY > 246) {
            if (tileX < 72) {
                leftDist = lookupSine((tileX - 51) * (tileX - 47 + 4) + (tileY - 254) * (tileY - 254));
            }
            else if (tileX > 98) {
                rightDist = lookupSine((tileX - 90) * (tileX - 84) + (tileY - 103) * (tileY - 103));
            }
        }
        else if (tileY < 129 && tileY > 86 && tileX > 71 && tileX < 109) {
            midDist = lookupSine((tileX - 113) * (tileX - 109) + (tileY - 254) * (tileY - 254));
        }
        if (screenId == 10) {
            return;
        }
        // A unit freezes while within 10 of a spot on a side whose dirState is 2.
        if (hasLeftPlayer && GameEngine.dirState[0] == 2 && leftDist < 10) {
            return;
        }
        if (hasRightPlayer && GameEngine.dirState[1] == 2 && (rightDist < 10 || midDist < 10)) {
            return;
        }
        if (GameEngine.attacking) {
            if (id == 0) {
                GameEngine.velX[id] = 0;
                GameEngine.velY[id] = 0;
            }
            // While attacking, keys move the unit directly by 192 units, three cells, per frame.
            // Only unit 0 has its velocity cleared.
            if (GameEngine.keyStates2[3] > 0) {
                GameEngine.posX[id] -= 192;
            }
            else if (GameEngine.keyStates2[4] > 0) {
                GameEngine.posX[id] += 192;
            }
            if (GameEngine.keyStates2[1] > 0) {
                GameEngine.posY[id] -= 192;
            }
            else if (GameEngine.keyStates2[2] > 0) {
                GameEngine.posY[id] += 192;
            }
            int newX = GameEngine.posX[id];
            int newY = GameEngine.posY[id];
            final int hit;
            switch (hit = processTile(GameEngine.actorPhase[id], newX, newY, id)) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19: {
                    computePush(GameEngine.actorPhase[id], newX >> 6, newY >> 6, id);
                    // A zero direction is replaced by (0, -5) so the push-out angle is defined.
                    if (GameEngine.dirX == 0 && GameEngine.animStep == 0) {
                        GameEngine.animStep = -5;
                    }
                    final int angle = atan2Angle(GameEngine.dirX, GameEngine.animStep);
                    int stepX = lookupAlpha(angle);
                    int stepY = lookupPalette(angle);
                    // Hit 18 pushes toward -x one unit per step. The loop below ends only when
                    // processTile returns 0.
                    if (hit == 18) {
                        stepX = -1;
                        stepY = 0;
                    }
                    // Push the unit out of the obstacle
                    while (processTile(GameEngine.actorPhase[id], newX, newY, id) != 0) {
                        newX += stepX;
                        newY += stepY;
                    }
                    GameEngine.posX[id] = newX;
                    GameEngine.posY[id] = newY;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // carFlags holds one (x, y) glide target per unit, at indices id*2 and id*2+1; -1 in
        // either slot means no target.
        if (GameEngine.carFlags[id << 1] != -1 && GameEngine.carFlags[(id << 1) + 1] != -1) {
            GameEngine.actorSpeed[id] = 0;
            applyVelocity(id);
            final int dx = GameEngine.posX[id] - GameEngine.carFlags[id << 1];
            final int dy = GameEngine.posY[id] - GameEngine.carFlags[(id << 1) + 1];
            if (dx == 0 && dy == 0) {
                GameEngine.carFlags[id << 1] = -1;
                GameEngine.carFlags[(id << 1) + 1] = -1;
            }
            else {
                // Steps of 63 stay below the 64-unit snap window, so a glide never overshoots; dx
                // 200 goes to 137, then 74, then 11, then snaps. The target is reset to -1 only on
                // the frame after both axes match exactly.
                if (Math.abs(dx) <= 64) {
                    GameEngine.posX[id] = GameEngine.carFlags[id << 1];
                }
                else if (dx > 0) {
                    GameEngine.posX[id] -= 63;
                }
                else if (dx < 0) {
                    GameEngine.posX[id] += 63;
                }
                if (Math.abs(dy) <= 64) {
                    GameEngine.posY[id] = GameEngine.carFlags[(id << 1) + 1];
                    return;
                }
                if (dy > 0) {
                    GameEngine.posY[id] -= 63;
                    return;
                }
                if (dy < 0) {
                    GameEngine.posY[id] += 63;
                    return;
                }
            }
            return;
        }
        updateVelocity(id);
        // Gravity is skipped shortly after a launch, and for other units while move flag 4 is set
        boolean noGravity = false;
        if (id > 0 && (GameEngine.moveFlags & 0x4) != 0x0) {
            noGravity = true;
        }
        if (GameEngine.timers[id] != -1L) {
            // timers[id] is -1 when idle; it is set on a fast launch and reset once 315 ms have
            // passed.
            if (GameEngine.currentTime2 - GameEngine.timers[id] < 315L) {
                noGravity = true;
            }
            else {
                GameEngine.timers[id] = -1L;
            }
        }
        // unlocked skips gravity for one frame only, since it is cleared right after.
        if (!noGravity && !GameEngine.unlocked[id]) {
            if (GameEngine.actorFlags[id] || GameEngine.actorBlocked[id]) {
                GameEngine.velY[id] += GameEngine.score * 11200 >> 12;
            }
            else {
                if (GameEngine.mode != 1 && GameEngine.keyMap[20] > 0 && GameEngine.keyHeld) {
                    // Shifts apply left to right, so this is exactly twice the normal 25600 step.
                    GameEngine.velY[id] += GameEngine.score * 25600 << 1 >> 12;
                }
                else {
                    GameEngine.velY[id] += GameEngine.score * 25600 >> 12;
                }
            }
            if (GameEngine.velY[id] > 10240) {
                GameEngine.velY[id] = 10240;
            }
            updateVelocity(id);
        }
        GameEngine.unlocked[id] = false;
        int x = GameEngine.posX[id];
        int y = GameEngine.posY[id];
        // Adding 4095 before the shift rounds toward positive infinity; a product of 100 moves 1
        // unit while -100 moves 0.
        int moveX = GameEngine.velX[id] * GameEngine.score + 4095 >> 12;
        int moveY = GameEngine.velY[id] * GameEngine.score + 4095 >> 12;
        final int cellX = x >> 6;
        final int cellY = y >> 6;
        // && binds tighter than ||, so this holds in two cases. One is below cell y 153 with
        // dirState 0 on the unit's side, where cell x 88 splits side 0 from side 1. The other is
        // above cell y 150 with dirState[1] 0. The parking checks below run only after this has
        // been false for 1000 ms.
        if ((GameEngine.posX[id] >> 6 <= 88 && GameEngine.dirState[0] == 0 || GameEngine.posX[id] >> 6 > 88 && GameEngine.dirState[1] == 0) && GameEngine.posY[id] >> 6 > 153
                || GameEngine.posY[id] >> 6 < 150 && GameEngine.dirState[1] == 0) {
            GameEngine.lastChangeTimes[id] = GameEngine.currentTime2;
        }
        if (GameEngine.currentTime2 - GameEngine.lastChangeTimes[id] >= 1000L) {
            // Each parking box contains its own target, 5760>>6 = 90 and 6656>>6 = 104. At the
            // exact spot the unit is held still. Otherwise, if moving slowly, a glide target is
            // set and the carFlags branch moves it from the next frame on.
            if (cellX >= 84 && cellY >= 103 && cellX <= 96 && cellY <= 109 && GameEngine.dirState[1] == 2) {
                if (GameEngine.posX[id] == 5760 && GameEngine.posY[id] == 6656) {
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    x = GameEngine.posX[id];
                    y = GameEngine.posY[id];
                    moveX = 0;
                    moveY = 0;
                }
                else if (Math.abs(moveX) < 100) {
                    GameEngine.carFlags[id << 1] = 5760;
                    GameEngine.carFlags[(id << 1) + 1] = 6656;
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    moveX = 0;
                    moveY = 0;
                }
            }
            // 7168>>6 = 112 and 16320>>6 = 255, inside this box.
            if (cellX >= 109 && cellY >= 254 && cellX <= 117 && cellY <= 259 && GameEngine.dirState[1] == 2) {
                if (GameEngine.posX[id] == 7168 && GameEngine.posY[id] == 16320) {
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    x = GameEngine.posX[id];
                    y = GameEngine.posY[id];
                    moveX = 0;
                    moveY = 0;
                }
                else if (Math.abs(moveX) < 100) {
                    GameEngine.carFlags[id << 1] = 7168;
                    GameEngine.carFlags[(id << 1) + 1] = 16320;
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    moveX = 0;
                    moveY = 0;
                }
            }
            // 3392>>6 = 53 and 16320>>6 = 255, inside this box.
            if (cellX >= 47 && cellY >= 254 && cellX <= 55 && cellY <= 259 && GameEngine.dirState[0] == 2) {
                if (GameEngine.posX[id] == 3392 && GameEngine.posY[id] == 16320) {
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    x = GameEngine.posX[id];
                    y = GameEngine.posY[id];
                    moveX = 0;
                    moveY = 0;
                }
                else if (Math.abs(moveX) < 100) {
                    GameEngine.carFlags[id << 1] = 3392;
                    GameEngine.carFlags[(id << 1) + 1] = 16320;
                    GameEngine.actorSpeed[id] = 0;
                    applyVelocity(id);
                    moveX = 0;
                    moveY = 0;
                }
            }
        }
        // The reset point 10752, 17408 is cell 168, 272, which lies inside this same box.
        if (cellX >= 167 && cellX <= 170 && cellY >= 270 && cellY <= 276 && moveY >= 0) {
            initDirState();
            GameEngine.posX[id] = 10752;
            GameEngine.posY[id] = 17408;
            GameEngine.actorSpeed[id] = 0;
            applyVelocity(id);
            processTile(GameEngine.actorPhase[id], GameEngine.posX[id], GameEngine.posY[id], id);
            return;
        }
        final int dirStepX = lookupAlpha(GameEngine.angleValues[id]);
        final int dirStepY = lookupPalette(GameEngine.angleValues[id]);
        final int targetX = x + moveX;
        final int targetY = y + moveY;
        // Speed is kept in 1/64 units and scaled by score as 12-bit fixed point, rounding up;
        // speed 2560 with score 4096 gives 40 steps.
        int steps = (GameEngine.actorSpeed[id] >> 6) * GameEngine.score + 4095 >> 12;
        int prevX;
        int prevY;
        int hit;
        int done;
        // Advance along the heading until something is hit or the steps run out
        do {
            prevX = x;
            prevY = y;
            // prevX and prevY are copied before the tile check, so on exit they always equal x and
            // y, the cell tested last, not the one before it. The loop also ends with hit 0 once
            // steps reaches 0.
            if ((done = (hit = processTile(GameEngine.actorPhase[id], x, y, id)) == 0 && steps > 0 ? 0 : 1) == 0) {
                x += dirStepX;
                y += dirStepY;
                steps--;
            }
        } while (done == 0);
        switch (hit) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19: {
                computePush(GameEngine.actorPhase[id], prevX >> 6, prevY >> 6, id);
                // Per-tile nudges to the bounce direction; the zero check after them keeps
                // atan2Angle from getting a zero vector.
                if (hit == 5) {
                    GameEngine.dirX += 2;
                    GameEngine.animStep--;
                }
                if (hit == 12) {
                    GameEngine.dirX -= 2;
                    GameEngine.animStep--;
                }
                if (hit == 11) {
                    GameEngine.animStep += 3;
                }
                if (GameEngine.dirX == 0 && GameEngine.animStep == 0) {
                    GameEngine.animStep = 1;
                }
                // Elapsed time here uses currentTime, not currentTime2. The ±2 codes also need
                // speed of at least 2560. A firing case turns the heading, keeps 30% of speed
                // (5000 becomes 1500) and clears pageIndex so it fires once.
                final long elapsed = GameEngine.currentTime - GameEngine.lastScoreTime[id];
                final int delay = (GameEngine.posY[id] >> 6 >= 147) ? 300 : 470;
                if ((GameEngine.pageIndex == 2 && elapsed > delay && GameEngine.actorSpeed[id] >= 2560) || (GameEngine.pageIndex == 1 && elapsed > delay)) {
                    if (GameEngine.pageIndex == 1) {
                        GameEngine.angleValues[id] = 160;
                    }
                    else if (GameEngine.pageIndex == 2) {
                        GameEngine.angleValues[id] = 224;
                    }
                    GameEngine.actorSpeed[id] = GameEngine.actorSpeed[id] * 3 / 10;
                    applyVelocity(id);
                    GameEngine.pageIndex = 0;
                }
                else if ((GameEngine.pageIndex == -2 && elapsed > delay && GameEngine.actorSpeed[id] >= 2560) || (GameEngine.pageIndex == -1 && elapsed > delay)) {
                    if (GameEngine.pageIndex == -1) {
                        GameEngine.angleValues[id] = 224;
                    }
                    else if (GameEngine.pageIndex == -2) {
                        GameEngine.angleValues[id] = 160;
                    }
                    GameEngine.actorSpeed[id] = GameEngine.actorSpeed[id] * 3 / 10;
                    GameEngine.pageIndex = 0;
                    applyVelocity(id);
                }
                else {
                    updateAnimal(id, atan2Angle(GameEngine.dirX, GameEngine.animStep), hit);
                }
                final int bounceAngle = atan2Angle(GameEngine.dirX, GameEngine.animStep);
                final int bounceX = lookupAlpha(bounceAngle);
                final int bounceY = lookupPalette(bounceAngle);
                while (processTile(GameEngine.actorPhase[id], x, y, id) != 0) {
                    // Each push-out step on hit 10 removes one eighth of velX; 8000 becomes 7000
                    // after one step.
                    if (hit == 10) {
                        GameEngine.velX[id] -= GameEngine.velX[id] >> 3;
                    }
                    x += bounceX;
                    y += bounceY;
                }
                break;
            }
            case 2:
            case 3: {
                // nearest stays -1 only if no squared distance is below 999999999. Hit 2 checks
                // playerPos pairs 0 and 1, hit 3 pairs 2 and 3.
                int bestDist = 999999999;
                int nearest = -1;
                if (hit == 2) {
                    for (int i = 0; i < 2; ++i) {
                        final int idx = i << 1;
                        final int px = GameEngine.playerPos[idx + 0];
                        final int py = GameEngine.playerPos[idx + 1];
                        final int dist = distanceSquared(GameEngine.posX[id] - px, GameEngine.posY[id] - py);
                        if (dist < bestDist) {
                            nearest = i;
                            bestDist = dist;
                        }
                    }
                }
                else {
                    for (int j = 2; j < 4; ++j) {
                        final int idx = j << 1;
                        final int px = GameEngine.playerPos[idx + 0];
                        final int py = GameEngine.playerPos[idx + 1];
                        final int dist = distanceSquared(GameEngine.posX[id] - px, GameEngine.posY[id] - py);
                        if (dist < bestDist) {
                            nearest = j;
                            bestDist = dist;
                        }
                    }
                }
                GameEngine.posX[id] = x;
                GameEngine.posY[id] = y;
                drawWheel(nearest, id);
                int zoneY = targetY >> 6;
                final int zoneX = targetX >> 6;
                int lowerZone = 0;
                int rangeMin = 130;
                int rangeMax = 178;
                if (zoneY < 200) {
                    if (zoneX > 68) {
                        rangeMin = 105;
                        rangeMax = 130;
                    }
                }
                else {
                    lowerZone = 1;
                    rangeMin = 253;
                    rangeMax = 278;
                }
                if (zoneY < rangeMin) {
                    zoneY = rangeMin;
                }
                if (zoneY > rangeMax) {
                    zoneY = rangeMax;
                }
                // blend is 0 at rangeMax and 256 at rangeMin; range 130..178 with zoneY 154 gives
                // (-24<<8)/-48 = 128. blendBase then moves that fraction of the way toward
                // blendTarget.
                final int blend = (zoneY - rangeMax << 8) / (rangeMin - rangeMax);
                GameEngine.blendBase = (256 - blend) * GameEngine.blendBase + blend * GameEngine.blendTarget >> 8;
                int clampedVelX;
                if ((clampedVelX = GameEngine.velX[id]) > 25600) {
                    clampedVelX = 25600;
                }
                else if (clampedVelX < -25600) {
                    clampedVelX = -25600;
                }
                // velX is clamped to ±25600 first, so this offset stays within ±29.
                final int newAngle = GameEngine.blendBase + 29 * clampedVelX / 25600;
                if (hit == 2) {
                    // Hit 2 accepts angles 166..260 and hit 3 accepts 0..210; outside its window
                    // the angle falls back to blendBase plus or minus 64.
                    if (newAngle < 166 || newAngle > 260) {
                        GameEngine.angleValues[id] = GameEngine.blendBase + 64;
                    }
                    else {
                        GameEngine.angleValues[id] = newAngle;
                    }
                }
                else if (newAngle > 210 || newAngle < 0) {
                    GameEngine.angleValues[id] = GameEngine.blendBase - 64;
                }
                else {
                    GameEngine.angleValues[id] = newAngle;
                }
                final int weight = GameEngine.blendA;
                // Falls from 34560 at rangeMax to 23040 at rangeMin; blend 128 gives 28800.
                final int fastSpeed = (256 - blend) * 34560 + blend * 23040 >> 8;
                int baseSpeed;
                // rangeMin is 105 only in the upper zone right of cell x 68, so it marks that zone
                // here and below.
                if (hit == 2 && lowerZone != 0) {
                    baseSpeed = 11200;
                }
                else if (rangeMin == 105) {
                    baseSpeed = 12800;
                }
                else {
                    baseSpeed = 6400;
                }
                GameEngine.actorSpeed[id] = (baseSpeed * (256 - weight) + fastSpeed * weight >> 8) + (3 * GameEngine.velY[id] >> 2) + Math.abs(3 * GameEngine.velX[id] >> 2);
                if (rangeMin == 105) {
                    // Roughly halves the speed and drops the low three bits; 10001 becomes 5000.
                    GameEngine.actorSpeed[id] = (GameEngine.actorSpeed[id] >> 3) * 4;
                }
                // Above 15360 the launch time is stored, which suppresses gravity for the next 315
                // ms.
                if (GameEngine.actorSpeed[id] > 15360) {
                    GameEngine.timers[id] = GameEngine.currentTime2;
                }
                applyVelocity(id);
                GameEngine.posX[id] = GameEngine.bonusTimer2 >> 2;
                GameEngine.posY[id] = GameEngine.hitY >> 2;
                applyAction(id, x, y, hit);
                // x and y are re-read from levelIndex and frameCounter2 after applyAction, and the
                // final store writes these values.
                x = GameEngine.levelIndex;
                y = GameEngine.frameCounter2;
                break;
            }
            case 8:
            case 9: {
                int nearest = -1;
                int bestDist = 999999999;
                // Hit 9 always uses pair 0; hit 8 searches pairs 1 to 3. Pair 2 sends the unit
                // left at -20480; any other pair sends it straight down at 10240, equal to the
                // fall cap.
                if (hit == 9) {
                    nearest = 0;
                }
                else {
                    for (int k = 1; k < 4; ++k) {
                        final int idx = k << 1;
                        final int px = GameEngine.playerPos[idx + 0];
                        final int py = GameEngine.playerPos[idx + 1];
                        final int dist = distanceSquared(GameEngine.posX[id] - px, GameEngine.posY[id] - py);
                        if (dist < bestDist) {
                            nearest = k;
                            bestDist = dist;
                        }
                    }
                }
                if (nearest == 2) {
                    GameEngine.velX[id] = -20480;
                    GameEngine.velY[id] = 0;
                }
                else {
                    GameEngine.velX[id] = 0;
                    GameEngine.velY[id] = 10240;
                }
                updateVelocity(id);
                applyAction(id, x, y, hit);
                x = GameEngine.levelIndex;
                y = GameEngine.frameCounter2;
                break;
            }
            default:
                break;
        }
        final int probeX = x;
        // Probes the tile 448 units, seven cells, below the unit.
        final int probeY = y + 448;
        final int probeCellX = probeX >> 6;
        final int probeCellY = probeY >> 6;
        final byte[] tile = new byte[1];
        drawRleLayer(0, probeCellY, probeCellX, probeCellX + 1, tile, 0);
        // On tiles 73 and 79 a rising unit's velX is braked toward 0, never past it. Cell x 88
        // decides which direction is braked.
        if (tile[0] == 73 || tile[0] == 79) {
            if (GameEngine.posX[id] >> 6 < 88) {
                if (GameEngine.velX[id] < 0 && GameEngine.velY[id] < 0) {
                    GameEngine.velX[id] += GameEngine.score * 25600 >> 12;
                    if (GameEngine.velX[id] > 0) {
                        GameEngine.velX[id] = 0;
                    }
                    updateVelocity(id);
                }
            }
            else if (GameEngine.velX[id] > 0 && GameEngine.velY[id] < 0) {
                GameEngine.velX[id] -= GameEngine.score * 25600 >> 12;
                if (GameEngine.velX[id] < 0) {
                    GameEngine.velX[id] = 0;
                }
                updateVelocity(id);
            }
        }
        else {
            // Brakes harder while velX is small (25600) than while fast (10240). Both velocities
            // are clamped at 0, so braking never reverses them.
            if (GameEngine.dirState[1] == 2 && tile[0] == 6 && GameEngine.velX[id] < 0 && GameEngine.velY[id] < 0) {
                if (GameEngine.velX[id] > -3000) {
                    GameEngine.velX[id] += GameEngine.score * 25600 >> 12;
                }
                else {
                    GameEngine.velX[id] += GameEngine.score * 10240 >> 12;
                }
                GameEngine.velY[id] += GameEngine.score * 10240 >> 12;
                if (GameEngine.velY[id] > 0) {
                    GameEngine.velY[id] = 0;
                }
                if (GameEngine.velX[id] > 0) {
                    GameEngine.velX[id] = 0;
                }
                updateVelocity(id);
            }
            if (GameEngine.dirState[0] == 2 && tile[0] == 3 && GameEngine.velX[id] > 0 && GameEngine.velY[id] < 0) {
                if (GameEngine.velX[id] < 3000) {
                    GameEngine.velX[id] -= GameEngine.score * 25600 >> 12;
                }
                else {
                    GameEngine.velX[id] -= GameEngine.score * 10240 >> 12;
                }
                GameEngine.velY[id] += GameEngine.score * 10240 >> 12;
                if (GameEngine.velY[id] > 0) {
                    GameEngine.velY[id] = 0;
                }
                if (GameEngine.velX[id] < 0) {
                    GameEngine.velX[id] = 0;
                }
                updateVelocity(id);
            }
        }
        GameEngine.posX[id] = x;
        GameEngine.posY[id] = y;
    }

    /**
     * Checks run in order, so dirState -1 with tile 2 or 5 and velY above 0 falls through to
     * result 1. Only results 10 and 1 write pageIndex, negative for side 0 and positive for side
     * 1; other results leave it unchanged.
     */
    private static int classifyTile(final int side, final int tileType, final int unit) {
        int result;
        if (GameEngine.dirState[side] == -1 && ((tileType == 2 || tileType == 4) && GameEngine.velY[unit] <= 0)) {
            result = 9;
        }
        else if (GameEngine.dirState[side] == -1 && ((tileType == 5 || tileType == 7) && GameEngine.velY[unit] <= 0)) {
            result = 8;
        }
        else if (GameEngine.dirState[side] == 1) {
            if (side == 0) {
                result = 2;
            }
            else {
                result = 3;
            }
        }
        else if (GameEngine.dirState[side] == 2) {
            if (tileType == 3 || tileType == 6) {
                result = 10;
                GameEngine.pageIndex = ((side == 0) ? -2 : 2);
            }
            else {
                result = 0;
            }
        }
        else if ((tileType == 2 || tileType == 5) && GameEngine.dirState[side] <= 0) {
            result = 1;
            GameEngine.pageIndex = ((side == 0) ? -1 : 1);
        }
        else {
            result = 0;
        }
        return result;
    }
}
