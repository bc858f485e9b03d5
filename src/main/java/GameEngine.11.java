import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 游戏逻辑
public final class GameEngine extends FullCanvas implements Runnable
{
    static byte statusByte;
    public static boolean running = true;
    static boolean paused2 = false;
    static boolean running2 = true;
    static boolean visible = true;
    static boolean musicOn2 = true;
    static boolean active = true;
    static int languageIndex = 0;
    static byte[] scratchBytes = new byte[4];
    static int levelIndex;
    static int cursor;
    static byte pendingState;
    static int[] levelScores = new int[6];
    static int frameCounter2;
    static int lives;
    static int frameDelta;
    static int menuIndex = 0;
    static int charHeight = 0;
    static boolean attacking = false;
    static boolean pendingReset = false;
    static boolean pendingFlag = false;
    static long[] highScores = null;
    static String[] highScoreNames = null;
    static Actor[] actors = new Actor[4];
    static Actor tempActor = new Actor();
    static Actor workActor = new Actor();
    static int tick;
    static int charCode;
    static int animFrame2;
    static int attempts2;
    static boolean gameOver2 = false;
    static boolean animating = false;
    static boolean redraw = true;
    static int hitCount = 0;
    static int combo = 0;
    static int multiplier = 1;
    static long cosTableValue = 0L;
    static boolean hasLeftPlayer;
    static boolean hasRightPlayer;
    static int delayTicks = 0;
    static byte[] cellFrames = new byte[124];
    static byte[] angleTable2 = new byte[124];
    static int tickValue;
    static boolean[] carFinished;
    static int flagBits;
    static int difficulty = 1;
    static int tickCount = 0;
    static boolean autoDrive;
    static boolean busy;
    static int stepValue;
    static int mode;
    static byte hitState = 0;
    static int lapTimer;
    static boolean messageDirty = false;
    static int bestTime;
    static Vector messages;
    static byte deathCount;
    static int bonusPoints;
    static boolean hasSaveData;
    static boolean fireHeld2 = false;
    static boolean canMove = true;
    static int activeUnits = 6;
    static int screenId;
    static int cameraY2;
    static int cameraZ;
    static int animFrame = 0;
    static int lockedRow;
    static String textLineA;
    static String textLineB;
    static int finalTicks;
    static int actorCount = 0;
    static int[] actorMode = new int[4];
    static int[] actorPhase = new int[4];
    /**
     * Positions are fixed point in 1/64 units, e.g. 5312 >> 6 = 83.
     */
    static int[] posX = new int[4];
    static int[] posY = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] angleValues = new int[4];
    static int[] velX = new int[4];
    static int[] velY = new int[4];
    static int[] dirState;
    static boolean soundReady = false;
    /**
     * Also used as the volume level, where 0 means sound off.
     */
    static int gameState = 99;
    static int curMidi = -1;
    /**
     * This is the priority of the sound started last, compared against each new request.
     */
    static int bonusTimer;
    static int curSfx = -1;
    static int menuPage;
    static Player[] musicPlayers;
    static byte[][] midiData = null;
    static Player[] sfxPlayers;
    static byte[][] sfxData;
    static int fieldY;
    static int fieldWidth;
    static byte[][] stringTable;
    static int lastRow;
    static boolean assetsReady;
    static boolean backPressed;
    static int screenState;
    static int subState;
    static int displayState;
    static byte[] keyStates2;

    private static void setTextLines(String lineA, String lineB, int totalTicks) {
        /* 文字逐帧输出管理器：设置两行逐字显示的文字，空格不计入字数 */
        int countA = lineA.length();

        for(int index = 0; index < lineA.length(); ++index) {
            if (lineA.charAt(index) == ' ') {
                --countA;
            }
        }

        int countB = lineB.length();

        for(int index = 0; index < lineB.length(); ++index) {
            if (lineB.charAt(index) == ' ') {
                --countB;
            }
        }

        // Each line must hold at least one non-space character, because a zero count makes this
        // division throw ArithmeticException. The results are ticks per visible character: 600
        // ticks over "AB C" (3 characters) gives 200.
        menuIndex = totalTicks / countA;
        charHeight = totalTicks / countB;
        lockedRow = 0;
        textLineA = null;
        textLineB = null;
        textLineA = new String(lineA);
        textLineB = new String(lineB);
        finalTicks = totalTicks;
    }

    private static boolean typeText(boolean lowerPosition) {
        /* 文字逐帧输出管理器 方法使用 多行文字分时间打印 */
        redraw = true;
        // lockedRow grows by frameDelta * 3 per call. With frameDelta 50 it grows 150 per call, so
        // at 200 ticks per character, 6 characters show after 8 calls (1200 / 200).
        int shownA = lockedRow / menuIndex;
        int shownB = lockedRow / charHeight;
        drawTextLineColored(textLineA, 0, 5, 88, lowerPosition ? 22 : 10, 3, shownA);
        drawTextLineColored(textLineB, 0, 5, 88, lowerPosition ? 35 : 22, 3, shownB);
        lockedRow += frameDelta * 3;
        // This returns true once elapsed ticks reach the total given to setTextLines.
        if (lockedRow >= finalTicks) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateVelocity(int actor) {
        /* 由速度分量计算速率与角度 */
        // 防止平方和溢出
        if (Math.abs(velX[actor]) + Math.abs(velY[actor]) > 46340) {
            // The shift comes before the multiply, so the intermediate value never grows past the
            // original magnitude. For negative components, >> rounds toward negative infinity.
            velX[actor] >>= 3;
            velX[actor] *= 7;
            velY[actor] >>= 3;
            velY[actor] *= 7;
        }

        actorSpeed[actor] = lookupSine(distanceSquared(velX[actor], velY[actor]));
        angleValues[actor] = atan2Angle(velX[actor], velY[actor]);
    }

    private static void applyVelocity(int actor) {
        // Table values act as factors scaled by 64, hence >> 6. A value of 64 passes the speed
        // through unchanged: 5120 * 64 >> 6 = 5120.
        velX[actor] = actorSpeed[actor] * lookupAlpha(angleValues[actor]) >> 6;
        velY[actor] = actorSpeed[actor] * lookupPalette(angleValues[actor]) >> 6;
    }

    private static boolean isSolidTile(int col, int row, int actor) {
        byte[] tile = new byte[1];
        // This reads the single tile at (col, row) into a one-byte buffer. The layer used is the
        // actor's phase.
        drawRleLayer(actorPhase[actor], row, col, col + 1, tile, 0);
        boolean solid = false;
        // Tile codes 1, 2, 3, 5 and 6 block movement. 0, 4 and any other code do not.
        switch(tile[0]) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
                solid = true;
                break;
        }

        return solid;
    }

    private static void initDirState() {
        /* 重置方向状态及对应的动画组 */
        dirState[0] = 0;
        dirState[1] = 0;
        setCellProps(65, 4, 0);
        setCellProps(68, 4, 0);
        setCellProps(63, 1, 0);
        setCellProps(66, 1, 0);
    }

    private static void updateDirection(int horizontal, int vertical) {
        /* 运动绑定帧控制器 方法使用 根据移动向量切换动画组 */
        if (dirState[0] <= 0 && horizontal > 0) {
            dirState[0] = 1;
        } else if (dirState[0] >= 1 && horizontal <= 0) {
            dirState[0] = -1;
        } else if (dirState[0] != 0 && dirState[0] != 2) {
            ++dirState[0];
        }

        if (dirState[1] <= 0 && vertical > 0) {
            dirState[1] = 1;
        } else if (dirState[1] >= 1 && vertical <= 0) {
            dirState[1] = -1;
        } else if (dirState[1] != 0 && dirState[1] != 2) {
            ++dirState[1];
        }

        // fieldWidth and fieldY default to 5 and 2. They switch to 6 and 3 while their axis is
        // pressed or held.
        fieldWidth = 5;
        fieldY = 2;
        // All four cells are set to 4 first, then one cell per axis is set to 1. This way exactly
        // one cell per axis ends at 1.
        setCellProps(65, 4, 0);
        setCellProps(63, 4, 0);
        setCellProps(68, 4, 0);
        setCellProps(66, 4, 0);
        if (dirState[0] <= 0) {
            setCellProps(63, 1, 0);
        } else if (dirState[0] >= 1) {
            fieldY = 3;
            setCellProps(65, 1, 0);
        }

        if (dirState[1] <= 0) {
            setCellProps(66, 1, 0);
        } else if (dirState[1] >= 1) {
            fieldWidth = 6;
            setCellProps(68, 1, 0);
        }

        // These flags are cleared only after an axis is fully idle, one frame after release.
        if (dirState[0] == 0) {
            hasLeftPlayer = false;
        }

        if (dirState[1] == 0) {
            hasRightPlayer = false;
        }

    }

    private static void stopAllMidi() {

        try {
            if (musicPlayers != null) {
                for(int index = 0; index < 15; ++index) {
                    if (musicPlayers[index] != null) {
                        // 400 and 300 are Player.STARTED and Player.PREFETCHED. stop() leaves a
                        // player prefetched, so the second test also deallocates players that were
                        // just stopped. Players are not closed and stay in the arrays.
                        if (musicPlayers[index].getState() == 400) {
                            musicPlayers[index].stop();
                        }

                        if (musicPlayers[index].getState() == 300) {
                            musicPlayers[index].deallocate();
                        }
                    }
                }
            }

            if (sfxPlayers != null) {
                for(int index = 0; index < 10; ++index) {
                    if (sfxPlayers[index] != null) {
                        if (sfxPlayers[index].getState() == 400) {
                            sfxPlayers[index].stop();
                        }

                        if (sfxPlayers[index].getState() == 300) {
                            sfxPlayers[index].deallocate();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    private static void setGameState(int level) {

        // gameState doubles as the volume level passed to VolumeControl. 0 turns sound off and
        // stops track 9.
        gameState = level;
        if (gameState == 0) {
            soundReady = false;

            try {
                // If musicPlayers is still null, the resulting exception is swallowed by the catch
                // below.
                if (musicPlayers[9] != null && musicPlayers[9].getState() == 400) {
                    musicPlayers[9].stop();
                    musicPlayers[9].deallocate();
                }
            } catch (Exception ex) {
            }
        } else {
            soundReady = true;
        }

    }

    private static void loadMidi() {
        loadPak("/BGM.pak");

        midiData = new byte[15][];

        for(int index = 0; index < 15; ++index) {
            midiData[index] = readResource(index, null);
        }

    }

    private static void ensureMidiPlayer(int index) {

        if (index >= 0 && index <= 15) {
            if (musicPlayers == null) {
                musicPlayers = new Player[15];
            }

            if (musicPlayers[index] == null) {
                // If creation fails the slot stays null, so the next request tries again.
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(midiData[index]);
                    musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                    musicPlayers[index].realize();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void playMidi(int track, int loopCount, int priority) {

        if (soundReady) {
            if (!soundReady && curMidi != track) {
                curMidi = track;
            }

            // A request for the track that is already playing is ignored, so repeated calls do not
            // restart it.
            if (soundReady && track >= 0 && track < 15 && (curMidi != track || musicPlayers == null || musicPlayers[curMidi] == null || musicPlayers[curMidi].getState() != 400)) {
                if (musicPlayers == null || musicPlayers[track] == null) {
                    ensureMidiPlayer(track);
                }

                if (musicPlayers != null) {
                    try {
                        int index;
                        for(index = 0; index < 10 && sfxPlayers != null; ++index) {
                            if (sfxPlayers[index] != null) {
                                if (sfxPlayers[index].getState() == 400) {
                                    // bonusTimer holds the priority of the last sound started.
                                    // While any player is still started, a lower-priority request
                                    // returns without playing. On screen 16, sound effects do not
                                    // block music.
                                    if (priority < bonusTimer && screenState != 16) {
                                        return;
                                    }

                                    sfxPlayers[index].stop();
                                }

                                if (sfxPlayers[index].getState() == 300) {
                                    sfxPlayers[index].deallocate();
                                    sfxPlayers[index].close();
                                    sfxPlayers[index] = null;
                                }
                            }
                        }

                        for(index = 0; index < 15; ++index) {
                            if (musicPlayers[index] != null) {
                                if (musicPlayers[index].getState() == 400) {
                                    if (priority < bonusTimer) {
                                        return;
                                    }

                                    musicPlayers[index].stop();
                                }

                                // The requested track's player is only stopped and kept, so it
                                // need not be recreated. All other music players are closed and
                                // dropped.
                                if (index != track) {
                                    if (musicPlayers[index].getState() == 300) {
                                        musicPlayers[index].deallocate();
                                    }

                                    musicPlayers[index].close();
                                    musicPlayers[index] = null;
                                }
                            }
                        }

                        // A collection is requested after closing players, so their memory can be
                        // reclaimed before the next start.
                        System.gc();
                        bonusTimer = priority;
                        ((VolumeControl)((Controllable)musicPlayers[track]).getControl("VolumeControl")).setLevel(gameState);
                        musicPlayers[track].setLoopCount(loopCount);
                        // On screen 20 the track is prepared and its volume set, but it is not
                        // started.
                        if (screenState != 20) {
                            musicPlayers[track].start();
                        }

                        curMidi = track;
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    private static void loadSfx() {
        loadPak("/SFX.pak");

        sfxData = new byte[10][];

        for(int index = 0; index < 10; ++index) {
            sfxData[index] = readResource(index, null);
        }

    }

    private static void ensureSfxPlayer(int index) {

        if (index >= 0 && index <= 10) {
            if (sfxPlayers == null) {
                sfxPlayers = new Player[10];
            }

            if (sfxPlayers[index] == null) {
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(sfxData[index]);
                    sfxPlayers[index] = Manager.createPlayer(stream, "audio/amr");
                    sfxPlayers[index].realize();
                } catch (Exception ex) {
                }
            }
        }
    }

    private static void playSfx(int sound, int loopCount, int volume, int priority) {

        if (soundReady) {
            if (!soundReady && curSfx != sound) {
                curSfx = sound;
            }

            if (soundReady && sound >= 0 && sound < 10) {
                if (sfxPlayers == null || sfxPlayers[sound] == null) {
                    ensureSfxPlayer(sound);
                }

                if (sfxPlayers != null && sfxPlayers[sound] != null) {
                    try {
                        int index;
                        for(index = 0; index < 10 && sfxPlayers != null; ++index) {
                            if (sfxPlayers[index] != null) {
                                if (sfxPlayers[index].getState() == 400) {
                                    if (priority < bonusTimer) {
                                        return;
                                    }

                                    sfxPlayers[index].stop();
                                }

                                // The requested effect's player is kept, and other stopped effects
                                // are closed. Every music player is closed below, so music must be
                                // recreated after an effect.
                                if (index != sound && sfxPlayers[index].getState() == 300) {
                                    sfxPlayers[index].deallocate();
                                    sfxPlayers[index].close();
                                    sfxPlayers[index] = null;
                                }
                            }
                        }

                        if (musicPlayers != null) {
                            for(index = 0; index < 15; ++index) {
                                if (musicPlayers[index] != null) {
                                    if (musicPlayers[index].getState() == 400) {
                                        if (priority < bonusTimer) {
                                            return;
                                        }

                                        musicPlayers[index].stop();
                                    }

                                    if (musicPlayers[index].getState() == 300) {
                                        musicPlayers[index].deallocate();
                                    }

                                    musicPlayers[index].close();
                                    musicPlayers[index] = null;
                                }
                            }
                        }

                        bonusTimer = priority;
                        menuPage = volume;
                        ((VolumeControl)((Controllable)sfxPlayers[sound]).getControl("VolumeControl")).setLevel(menuPage * gameState / 100);
                        sfxPlayers[sound].setLoopCount(loopCount);
                        sfxPlayers[sound].start();
                        curSfx = sound;
                    } catch (MediaException ex) {
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    private static void updateActors() {

        for(int actor = 0; actor < actorCount; ++actor) {
            if (actors[actor].running) {
                int trigger = readActorField(actor, 8);
                // Field 4 is the actor state. State 3 moves on when the trigger in field 8 is met.
                // Trigger 0 always fires. 1 fires with no queued messages, 2 when assets are
                // ready, and 3 needs both. 4 and 5 fire whenever mode is not 6.
                if (canMove && readActorField(actor, 4) == 3 && (trigger == 0 || trigger == 1 && messages.size() == 0 || trigger == 2 && assetsReady || trigger == 3 && assetsReady && messages.size() == 0 || (trigger == 4 || trigger == 5) && mode != 6)) {

                    stopActor(actor, 0);
                    playSfx(0, 1, 100, scoreFor(0));
                    attacking = false;
                    setActorState(actor, 5);
                    setActorTimer(actor, 750);
                    actors[actor].setAnimation(0);
                    // Positions carry 6 fraction bits, and >> 6 gives the coordinate compared
                    // here. Speeds 7680, 10240 and 5120 are 120, 160 and 80 shifted left by 6.
                    if (posX[actor] >> 6 == 24 && posY[actor] >> 6 == 166) {
                        randomRange(0, 2);
                        setCellProps(103, 4, 0);
                        setCellProps(105, 4, 0);
                        angleValues[actor] = 12;
                        actorSpeed[actor] = 7680;
                    } else if (posX[actor] >> 6 == 133 && posY[actor] >> 6 == 138) {
                        randomRange(0, 2);
                        angleValues[actor] = 83;
                        actorSpeed[actor] = 7680;
                    } else if (posX[actor] >> 6 == 43 && posY[actor] >> 6 == 79) {
                        angleValues[actor] = 0;
                        actorSpeed[actor] = 10240;
                        setCellProps(117, 4, 0);
                        setCellProps(118, 4, 0);
                    } else if (readActorField(actor, 2) == 83 && readActorField(actor, 3) == 210) {
                        setMode(256);
                        angleValues[actor] = 78;
                        actorSpeed[actor] = 5000;
                        actorPhase[actor] = 0;
                        actorMode[actor] = 0;
                        applyVelocity(actor);
                    } else {
                        angleValues[actor] = 64;
                        actorSpeed[actor] = 5120;
                    }

                    applyVelocity(actor);
                } else if (readActorField(actor, 4) == 1) {
                    if (readActorField(actor, 2) == 133 && readActorField(actor, 3) == 138) {
                        if ((flagBits & 16) != 0) {
                            releaseActor(actor);
                            resetPlayer();
                            // These returns end the loop, so the remaining actors are not updated
                            // this frame.
                            return;
                        }

                        if (fireHeld2) {
                            releaseActor(actor);
                            resetMode(128, actor);
                            setSpriteVariant(hitState % 7);
                            resetAttack(false);
                            startEffect(actor, 6, 0, false, true);
                        } else if (busy) {
                            setMenuState(false);
                            resetMode(256, actor);
                            autoDrive = true;
                        } else {
                            if ((flagBits & 8) != 0 && bonusPoints >= 50) {
                                setActorState(actor, 0);
                                actors[actor].setAnimation(0);
                                releaseActor(actor);
                                hasSaveData = true;
                                if (actorCount == 0 && (flagBits & 8) != 0 && bonusPoints >= 50) {
                                    resetMode(8, actor);
                                    resetPlayer();
                                    return;
                                }

                                return;
                            }

                            if (!canMove && mode != 1 && bestTime != 2) {
                                playMidi(3, 1, priceFor(3));
                            }
                        }
                    }

                    if (readActorField(actor, 2) == 6 && readActorField(actor, 3) == 285 && !gameOver2) {
                        if (deathCount < 3) {
                            playMidi(1, 1, priceFor(1));
                        } else {
                            playMidi(3, 1, priceFor(3));
                        }
                    }

                    if (readActorField(actor, 2) == 83 && readActorField(actor, 3) == 210) {
                        setMenuState(true);
                    }

                    if (readActorField(actor, 0) == -2) {
                        setActorState(actor, 0);
                        actors[actor].setAnimation(0);
                        releaseActor(actor);
                        resetPlayer();
                    }

                    // Any lapTimer other than -1 sends an arriving actor to state 2 with its phase
                    // reset. updateState sets lapTimer to -1, so later arrivals take the branches
                    // below.
                    if (lapTimer != -1) {
                        setActorState(actor, 2);
                        setActorPhase(actor, 0);
                    } else if (readActorField(actor, 8) != 4 && readActorField(actor, 8) != 5 || mode != 6) {
                        if (readActorField(actor, 0) == -1) {
                            setActorState(actor, 0);
                            actors[actor].setAnimation(0);
                            releaseActor(actor);
                            resetAttack(false);
                            removeActor(actor);
                        } else {
                            setActorState(actor, 3);
                            actors[actor].setAnimation(3);
                        }
                    } else {
                        setActorState(actor, -1);
                    }

                    if (mode != 6) {
                        actorMode[actor] = 0;
                        actorPhase[actor] = 0;
                    }

                    attacking = false;
                    if (readActorField(actor, 0) != -1) {
                        // Fields 0 and 1 hold the coordinate to snap to, and -1 in field 0 marks
                        // none. The coordinate is shifted back into 6-bit fixed point.
                        posX[actor] = readActorField(actor, 0) << 6;
                        posY[actor] = readActorField(actor, 1) << 6;
                    }

                    if (gameOver2) {
                        // 5312 = 83 << 6 and 13440 = 210 << 6. After game over the actor is placed
                        // at coordinate (83, 210), the same point tested against fields 2 and 3
                        // above.
                        posX[actor] = 5312;
                        posY[actor] = 13440;
                    }
                }
            }
        }
    }

    private static int findActor(int targetX, int targetY) {

        // This returns the first actor whose target fields 2 and 3 match, or -1 if none does.
        for(int actor = 0; actor < actorCount; ++actor) {
            if (readActorField(actor, 2) == targetX && readActorField(actor, 3) == targetY) {
                return actor;
            }
        }

        return -1;
    }

    private static void moveActor(int actor, boolean flag) {

        int value;
        if (readActorField(actor, 4) >= 5 && readActorField(actor, 4) != -1) {
            if (readActorField(actor, 4) == 5 && readActorField(actor, 5) <= 0) {
                // Within 5 units of (24, 166) on both axes, the actor is relaunched at angle 64
                // with speed 10240 = 160 << 6.
                tick = Math.abs((posX[actor] >> 6) - 24);
                charCode = Math.abs((posY[actor] >> 6) - 166);
                if (tick < 5 && charCode < 5) {
                    angleValues[actor] = 64;
                    actorSpeed[actor] = 10240;
                    applyVelocity(actor);
                }

                setActorState(actor, 0);
                actors[actor].setAnimation(0);
                setCellProps(103, 4, 0);
                setCellProps(117, 4, 0);
            } else {
                // The timer counts down by the frame time and is clamped at 0. A later call then
                // sees 0 and leaves state 5.
                value = readActorField(actor, 5) - frameDelta;
                if (value < 0) {
                    value = 0;
                }

                setActorState(actor, 5);
                setActorTimer(actor, value);
            }
        }

        // 朝目标点移动，每帧步长不超过剩余距离
        if (readActorField(actor, 4) == 4 || readActorField(actor, 4) == 1) {
            tick = (readActorField(actor, 2) << 6) - posX[actor];
            charCode = (readActorField(actor, 3) << 6) - posY[actor];
            animFrame2 = lookupSine(tick * tick + charCode * charCode);
            animFrame2 >>= 6;
            // A zero distance means the target is reached. Skipping here also avoids dividing by
            // zero.
            if (animFrame2 != 0) {
                tick /= animFrame2;
                charCode /= animFrame2;
                // The step is |speed| >> 6, with a floor of 1 so a slow actor still moves. Speed
                // 5120 gives 80, but with only 30 left the actor moves 30.
                attempts2 = Math.abs(actorSpeed[actor]) >> 6;
                if (attempts2 < 1) {
                    attempts2 = 1;
                }

                if (attempts2 > animFrame2) {
                    attempts2 = animFrame2;
                }

                posX[actor] += tick * attempts2;
                posY[actor] += charCode * attempts2;
                updateMotion(actor, 1);
            }
        }

        if (readActorField(actor, 4) == 4 && !isStopped(actor) || isStopped(actor) && animFrame2 == 0) {
            value = readActorField(actor, 8);
            // This stops on the same trigger conditions as the arrival test in updateActors, but
            // triggers 0 to 3 also require field 6 to have reached 20. Otherwise field 6 keeps
            // advancing. Change both tests together when adding trigger kinds.
            if ((readActorField(actor, 6) < 20 || value != 0 && (value != 1 || messages.size() != 0) && (value != 2 || !assetsReady) && (value != 3 || !assetsReady || messages.size() != 0)) && (value != 4 && value != 5 || mode == 6)) {
                setActorPhase(actor, readActorField(actor, 6) + 1);
            } else {
                stopActor(actor, 0);
                attacking = false;
                setActorState(actor, 5);
                setActorTimer(actor, 750);
                if (readActorField(actor, 2) == 164) {
                    angleValues[actor] = 75;
                    actorSpeed[actor] = 0;
                    actorPhase[actor] = 0;
                    actorMode[actor] = 0;
                    // 10496 = 164 << 6 and 11072 = 173 << 6. The actor is parked at (164, 173)
                    // with zero speed.
                    posX[actor] = 10496;
                    posY[actor] = 11072;
                    applyVelocity(actor);
                    return;
                }
            }
        }

    }

    private static void updateState() {

        // displayState runs 0, then 1, then 2, then -1, and -1 or any other value does nothing.
        // Only cases 1 and 2 break out to updateParticles; the returns skip it.
        switch(displayState) {
            case 0:
                if (backPressed) {
                    screenState = 63;
                    subState = 0;
                    return;
                }

                combo = -1;
                startSprite(lapTimer, 2, 2, 2, 1, 2, 2);
                // 6291456 is 0x600000, which sets bits 21 and 22.
                setFlagMask(6291456);
                displayState = 1;
                showMessage(new String(stringTable[77]));
                appendText(" ", false);
                return;
            case 1:
                // A negative entry at key index 14, or a back press, cancels through resetView.
                if (keyStates2[14] < 0 || backPressed) {
                    resetView();
                    if (!assetsReady) {
                        startSprite(lastRow, 2, 2, 2, 1, 2, 2);
                    }

                    return;
                }

                if (assetsReady) {
                    displayState = 2;
                } else {
                    updateAnimation();
                }
                break;
            case 2:
                // Clearing lapTimer here makes later arrivals in updateActors skip the state-2
                // branch.
                lapTimer = -1;
                if (messageDirty) {
                    updateTick();
                    messageDirty = false;
                }

                // A pending reset replaces the per-actor pass for this step rather than running
                // alongside it.
                if (pendingReset) {
                    pendingReset = false;
                    resetAttack(pendingFlag);
                } else {
                    for(int actor = 0; actor < actorCount; ++actor) {
                        if (readActorField(actor, 4) == 2) {
                            if (readActorField(actor, 0) == -1) {
                                setActorState(actor, 0);
                                actors[actor].setAnimation(0);
                                releaseActor(actor);
                                resetAttack(false);
                                removeActor(actor);
                            } else {
                                setActorState(actor, 3);
                                if (fireHeld2) {
                                    setSpriteVariant(6);
                                }

                                actors[actor].setAnimation(3);
                            }
                        }
                    }
                }

                displayState = -1;
                animating = true;
                break;
            default:
                return;
        }

        updateParticles(frameDelta);
    }
}
