import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas whose state lives in static fields shared by all routines. Drawing goes
 * through the static g on a 176x208 screen.
 */
public final class GameEngine extends FullCanvas implements Runnable
{
    static byte mode;
    static boolean paused = false;
    static boolean running = true;
    static boolean appIsActive = true;
    static int uLanguageIndex = 0;
    static byte[] padKeys = new byte[4];
    static int cameraCount;
    static int baseSpeed;
    static int frameDelta;
    static int multiplier;
    static long currentTime = 0L;
    static SpriteData animPaks[] = null;
    static SpriteAnimator anime = new SpriteAnimator();
    static SpriteAnimator bullet = new SpriteAnimator();

    // shared scratch values, reused by several routines
    static int temp;
    static int count;
    static int ratio;
    static int distance;
    static int distance1;
    static int distance2;
    static long distance3;

    static String currentText;
    static boolean simpleMovement = false;
    static boolean isWaiting = false;
    static boolean isRefreshText = true;
    static int currentLevel = 1;
    static long lastTime = 0L;
    static boolean TextEventActive = true;
    static boolean isNewSpeech = false;
    static int selection;
    static boolean[] flags;
    static int activeIndex;
    static Vector AIWaitSpeechList;
    static int AIWaitTime;
    static int turnIndex;
    static int turnRetry;
    static boolean halfHPBar = false;
    static boolean isQuickMessage = false;
    static int quickMessageIndex;
    static boolean isClearMessage = false;
    static boolean isFrameReady;
    static int flashCount;
    static int screenMode;
    static int timerValue;

    static int[] posX = new int[4];
    static int[] actorSpeed = new int[4];
    static int[] angleValues = new int[4];
    static int[] velX = new int[4];

    static long lastChangeTimes[] = new long[4];
    static long lastFlipTimes[] = new long[4];

    static int randomOffset = 0;

    /* Particle System */
    static int[] particleData;
    static int   fieldX;

    static int scrollX;
    static int scrollY;

    static int blinkFrame;

    static int displayState;

    static Graphics g;

    private static void initParticle(int posx, int posy, int width, int height, int dCol, int cCol, boolean localCs, int life, int angle
            , int angleOffset, int sphereRad, int particleType) {
        // fieldX is added to every particle's vertical velocity each frame and acts as gravity.
        fieldX = sphereRad;
        // particleData holds 16 header values, then 7 values per particle for up to 16 particles,
        // so it needs at least 128 entries.
        particleData[0] = 0;         //param[0] = particle count
        particleData[1] = life;      //param[1] = life period
        particleData[2] = posx;      //param[2] = source XMin
        particleData[3] = posy;      //param[3] = source YMin
        particleData[4] = posx + width;  //param[4] = source XMax
        particleData[5] = posy + height; //param[5] = source YMax

        particleData[12] = localCs ? 1 : 0;
        // Colours are split into channels so each can be blended separately; 0xFF8000 gives 255,
        // 128 and 0.
        particleData[6] = (dCol & 0xff0000) >> 16; //SrcColor
        particleData[7] = (dCol & 0xff00) >> 8;
        particleData[8] = dCol & 0xff;
        particleData[9] = (cCol & 0xff0000) >> 16; //DestColor
        particleData[10] = (cCol & 0xff00) >> 8;
        particleData[11] = cCol & 0xff;

        // Degrees become 256 units per turn, so 90 becomes 64.
        particleData[13] = (angle << 8) / 360;
        particleData[14] = (angleOffset << 8) / 360;
        particleData[15] = particleType;
    }

    private static void updateParticles(int time) {
        /* drawing particles */
        if (particleData[1] == 0) {
            return;
        } else {
            // Particles in the 27-pixel top panel draw only while that panel is visible. Its black
            // frame and every other row are repainted first so that old particles are wiped.
            if (particleData[3] < 27) {
                if (displayState != 1 && screenMode != 13) {
                    return;
                }
                g.setClip(0, 0, 176, 27);
                g.setColor(0x000000);
                g.fillRect(0,  0, 176,  2);
                for (int row = 0; row < 12; ++row) {
                    g.fillRect(2, 2 + (row << 1) + 1, 172, 1);
                }
                g.fillRect(0, 25, 176,  2);
            }
            // Negative life marks the call after expiry. The strip has just been repainted, so the
            // system is switched off without drawing.
            if (particleData[1] < 0) {
                particleData[1] = 0;
                return;
            }
            // Caps the time step at 100, so one long frame ages everything by at most 100.
            if (time > 100) {
                time = 100;
            }
            particleData[1] -= time;
            if (particleData[1] == 0) {
                // An exact zero would make the next call return at the top without repainting the
                // top strip. -1 stops spawning now and still lets the next call repaint the strip
                // before resetting to 0.
                particleData[1] = -1;
            }

            temp = particleData[0];
            // New particles spawn only while life remains and at least five slots are free. The
            // batch is cut down so the total never exceeds 16.
            if (temp < 16 && particleData[1] > 0 && temp + 4 < 16) {
                count = randomRange(4, 9);
                if (count + temp >= 16) {
                    count = 16 - temp;
                }
                particleData[0] += count;

                /* spawn a new batch spread between the two angles */
                distance = (particleData[14] - particleData[13] << 8) / (count - 1);
                distance1 = particleData[13];
                // The spawn point is in 1/128 pixel units, and every particle of one batch starts
                // from the same point.
                distance2 = randomRange(particleData[2], particleData[4] + 1) << 7;
                distance3 = randomRange(particleData[3], particleData[5] + 2) << 7;
                for (int z = 0; z < count; ++z) {
                    // Slot layout: x, y, x velocity, y velocity, elapsed time (-1 when dead),
                    // lifetime, size.
                    int zPos = 16 + (temp + z) * 7;
                    particleData[zPos + 0] = distance2;
                    particleData[zPos + 1] = (int) distance3;
                    int speed = randomRange(300, 800);
                    particleData[zPos + 2] = lookupAlpha(distance1 >> 8) * speed; // velocity from direction table
                    particleData[zPos + 3] = lookupPalette(distance1 >> 8) * speed;
                    distance1 += distance;

                    //set currentFrame, totalFrame, size of particle
                    particleData[zPos + 4] = 0;                    //cur frame
                    particleData[zPos + 5] = randomRange(300, 1000); //total frame
                    particleData[zPos + 6] = randomRange(1, 3);      //size
                }
            }

            temp = particleData[0];
            if (particleData[3] < 27) {
                g.setClip(0, 0, 176, 27);
            } else {
                g.setClip(1, 27, 174, 176);
            }

            for (int i = 0; i < temp; ++i) {
                int zPos = 16 + i * 7;
                if (particleData[zPos + 4] != -1) {
                    // The elapsed share of the lifetime, in 0..255, drives the colour blend. For
                    // example, red going from 255 to 0 at ratio 128 gives 127.
                    ratio = (particleData[zPos + 4] << 8) / particleData[zPos + 5];
                    if (ratio < 0) {
                        ratio = 0;
                    }
                    ratio = ratio & 0x00FF;
                    distance = particleData[6] + ((particleData[9] - particleData[6]) * ratio >> 8);
                    distance1 = particleData[7] + ((particleData[10] - particleData[7]) * ratio >> 8);
                    distance2 = particleData[8] + ((particleData[11] - particleData[8]) * ratio >> 8);
                    g.setColor(distance, distance1, distance2);

                    //move particles
                    particleData[zPos + 3] += (short) (((fieldX << 7) * multiplier) >> 12);
                    distance2 = (particleData[zPos + 2] * multiplier) >> 12;
                    distance3 = (particleData[zPos + 3] * multiplier) >> 12;

                    distance = particleData[zPos + 0] >> 7;
                    distance1 = particleData[zPos + 1] >> 7;
                    // Local particles are in world coordinates and are shifted by the scroll into
                    // the view below the 27-pixel panel.
                    if (particleData[12] == 1) { // relative to the scroll position
                        distance = distance - scrollX + 0 + 1;
                        distance1 = distance1 - scrollY + 27 + 2;
                    }
                    if (particleData[15] == 1) { // speedline
                        int dx = distance2 >> 7;
                        int dy = (int) (distance3 >> 7);
                        int dis;
                        // The trail is scaled down to about 5 pixels whenever the value from
                        // lookupSine exceeds 5.
                        if ((dis = lookupSine(dx * dx + dy * dy)) > 5) {
                            dx = (dx * 5 / dis);
                            dy = (dy * 5 / dis);
                        }
                        g.drawLine(distance, distance1, distance - dx, distance1 - dy);
                    } else {
                        g.fillRect(distance, distance1, particleData[zPos + 6], particleData[zPos + 6]);
                    }
                    particleData[zPos + 0] += distance2;
                    particleData[zPos + 1] += distance3;

                    // A particle is retired once it passes the left or top edge, or when its
                    // lifetime runs out.
                    if (particleData[zPos + 0] < 0 || particleData[zPos + 1] < 0) {
                        particleData[zPos + 4] = -1;
                        continue;
                    }
                    particleData[zPos + 4] += time;
                    if (particleData[zPos + 4] >= particleData[zPos + 5]) {
                        particleData[zPos + 4] = -1;
                    }
                }
            }

            // Restores the full 176x208 clip and the panel's side borders, which particles may
            // have drawn over.
            if (particleData[3] < 27) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0x000000);
                g.fillRect(0,    0, 1, 27);
                g.fillRect(175,  0, 1, 27);
            }
            return;
        }
    }

    private static void updateAnimal(int index, int targetAngle, int behavior) {
        // Angles use 256 units per full turn. The turn is wrapped into -128..128 and then limited
        // to a quarter turn. For example, current 10 and target 250 give -240, which wraps to 16.
        int currentAngle = (angleValues[index] - 128) & 0x00FF;
        int turnAmount;
        turnAmount = currentAngle - targetAngle;

        if (turnAmount > 128)  turnAmount -= 256;
        if (turnAmount < -128) turnAmount += 256;
        if (turnAmount > 64)   turnAmount = 64;
        if (turnAmount < -64)  turnAmount = -64;

        // With simple movement, behaviours 6 and 13 fall back to the plain turn.
        if (simpleMovement && (behavior == 6 || behavior == 13)) behavior = 1;
        if (behavior != 1 && behavior != 10) {
            angleValues[index] = targetAngle - turnAmount;
        }
        switch (behavior) {
            case 1:
            case 10:
            {
                // Only behaviour 1 may keep its heading, and only when the turn is under 17 of 256
                // units and the speed is above 64.
                if (behavior != 10 && Math.abs(turnAmount) < 17 && actorSpeed[index] > 64) {
                    angleValues[index] = targetAngle - turnAmount;
                    // Headings within 16 units of 192 are snapped to 0.
                    if (Math.abs(angleValues[index] - 192) < 16) {
                        angleValues[index] = 0;
                    }
                    // Keep a minimum speed, otherwise slow down slightly
                    if (Math.abs(actorSpeed[index]) < 64) {
                        actorSpeed[index] = 64;
                    } else {
                        // Decays speed by 57/64 on each call, so 1000 becomes 890, and caps it at
                        // 2176.
                        actorSpeed[index] = (int) (actorSpeed[index] * 57L >> 6);
                        if (actorSpeed[index] > 2176) {
                            actorSpeed[index] = 2176;
                        }
                    }
                    lastFlipTimes[index] = currentTime; // It has flipped, so update the last flip time.
                    applyVelocity(index);
                    return;
                }
                // Otherwise head a quarter turn off the target, on the side given by the sign of
                // the turn.
                if (turnAmount > 0) {
                    angleValues[index] = targetAngle - 64;
                }
                else if (turnAmount < 0) {
                    angleValues[index] = targetAngle + 64;
                }
                else {
                    angleValues[index] = targetAngle;
                }
                applyVelocity(index);
                lastChangeTimes[index] = currentTime;   // It has changed direction, so update the last change time.
                return;
            }
            case 5: {
                setTargetIfPlaying(0, 2, 200);
                angleValues[index] = 0;
                actorSpeed[index] = (actorSpeed[index] >> 2);
                break;
            }
            case 14: {
                setTargetIfPlaying(0, 2, 200);
                if (randomFlag() == 0) {
                    angleValues[index] = 94;
                        actorSpeed       [index] = 10240;
                } else {
                    angleValues[index] = 90;
                        actorSpeed       [index] = 5 * 1024;
                }
                break;
            }
            case 12: {
                setTargetIfPlaying(0, 2, 200);
                if (randomFlag() == 0) {
                    angleValues[index] = 30;
                        actorSpeed       [index] = 5120;
                } else {
                    angleValues[index] = 26;
                        actorSpeed       [index] = 10240;
                }
                break;
            }
            case 11: {
                randomOffset = randomRange(45, 70); // random angle between 45 and 70 degrees
                // Converts degrees to the 256-unit turn, so 45 becomes 32.
                angleValues[index] = ((randomOffset) << 8) / 360;
                actorSpeed[index] = (actorSpeed[index] >> 1);
                break;
            }
            case 16:
                if (actorSpeed[index] < 64) {
                    actorSpeed[index] = 7040;
                } else {
                    actorSpeed[index] = 8960;
                }
                break;
            case 7:
            {
                setTargetIfPlaying(0, 2, 150);
                if (actorSpeed[index] < 64) {
                    actorSpeed[index] = 7040;
                } else {
                    actorSpeed[index] = 8960;
                }
                angleValues[index] = ((randomRange(82, 98)) << 8) / 360;
                break;
            }
            case 4:
            {
                setTargetIfPlaying(0, 2, 150);
                if (actorSpeed[index] < 64) {
                    actorSpeed[index] = 7040;
                } else {
                    actorSpeed[index] = 8960;
                }
                randomOffset = randomRange(-32, 32);
                angleValues[index] = angleValues[index] + randomOffset;
                break;
            }
            case 6: {
                setTargetIfPlaying(2, 0, 200);

                // posX is in 1/64 pixel units; the side of the 176-pixel screen the actor is on
                // picks the heading.
                int fromRib = posX[index] >> 6, half = 176 >> 1;
                int autoRide = randomRange(0, 100) < 60 ? 1 : 0;
                if (fromRib < half) {
                    angleValues[index] = -(180 / 6);
                    if (autoRide != 0) {
                        angleValues[index] = angleValues[index] - randomRange(5, 10);
                    }
                } else {
                    angleValues[index] = 160;
                    if (autoRide != 0) {
                        angleValues[index] = angleValues[index] + randomRange(5, 10);
                    }
                }
                // Triples the speed: 5000 becomes 15000, while 7000 gives 21000 and is capped at
                // 18240.
                actorSpeed[index] += ((actorSpeed[index] * 8) >> 2);
                if (actorSpeed[index] > 18240) {
                    actorSpeed[index] = 18240;
                }
                break;
            }
            case 18:
                angleValues[index] = 128;
                actorSpeed[index] = (actorSpeed[index] >> 3);
                break;
            case 15: {
                // A zero x velocity is treated as positive on the left half and as negative on the
                // right half.
                if ((posX[index] >> 6) < 88) {
                    if (velX[index] < 0) {
                        angleValues[index] = targetAngle - 64;
                    } else if (velX[index] > 0 || velX[index] == 0) {
                        angleValues[index] = targetAngle + 64;
                    }
                } else {
                    if (velX[index] < 0 || velX[index] == 0) {
                        angleValues[index] = targetAngle - 64;
                    } else if (velX[index] > 0) {
                        angleValues[index] = targetAngle + 64;
                    }
                }
                applyVelocity(index);
                lastChangeTimes[index] = currentTime;
                return;
            }
            case 19: {
                angleValues[index] = 128 + randomRange(-20, 20);
                actorSpeed[index] = (actorSpeed[index] >> 3) * randomRange(1, 5);
                break;
            }
            // Unknown behaviours, including 13 unless remapped above, leave speed and velocity
            // untouched.
            default:
                return;
        }
        applyVelocity(index);
    }

    private static void runScriptStep() {
        // elementAt throws on an empty Vector, so this must only run while lines are queued. Each
        // line needs at least two characters, or three when it starts with "]".
        if (AIWaitSpeechList.elementAt(0) == null) {
            return;
        }

        String line;
        char prefix;
        line = (String) AIWaitSpeechList.elementAt(0);
        prefix = line.charAt(0);


        char jumpMsgIdx;
        if (prefix == ']')
            jumpMsgIdx = line.charAt(2);
        else
            jumpMsgIdx = line.charAt(1);

        // A '.' after the prefix picks the short 800 display time; anything else shows the line
        // for 2000.
        if (jumpMsgIdx == '.') {
            AIWaitTime = 800;
        } else {
            AIWaitTime = 2000;
        }

        drawFrame(true);

        if (turnIndex >= AIWaitTime) {
            if (isNewSpeech)
                isNewSpeech = false;

            // A quick message spans two queued lines, and both are dropped together.
            if (!isQuickMessage) {
                AIWaitSpeechList.removeElementAt(0);
            } else {
                AIWaitSpeechList.removeElementAt(0);
                if (AIWaitSpeechList.size() > 0) {
                    AIWaitSpeechList.removeElementAt(0);
                }
                isQuickMessage = false;
            }

            isWaiting = true;
            if (AIWaitSpeechList.size() > 0) {
                turnIndex = 0;
                isRefreshText = true;
            }
            return;
        }

        // Nothing to redraw, so only the timers advance.
        if (!isRefreshText) {
            if (screenMode != 23) {
                turnIndex += frameDelta;
            }
            if (turnRetry == 0) {
                turnRetry = -1;
            } else {
                turnRetry -= frameDelta;
                if (turnRetry < 0)
                    turnRetry = 0;
                else
                    return;
            }
            return;
        }

        if (turnRetry >= 0 || turnIndex == 0 || isWaiting || isNewSpeech) {
            //The first character selects how the line is shown; for "]" lines
            //the blinking flags are taken from the second character.
            char command = prefix;
            if (prefix == ']') {
                prefix = line.charAt(1);
            }

            if ((prefix == '&' || prefix == '%' || prefix == '!')) {
                if (turnIndex == 0) {
                    // A blinking line starts its 300-unit blink period only once, at the start of
                    // the line.
                    turnRetry = 300;
                }
            } else {
                turnRetry = -1;
            }
            isWaiting = false;
            if (screenMode != 16) {
                setFillColor(0x600000);
            }

            TextEventActive = true;
            if ((prefix == '&' || prefix == '!' || prefix == '%') && turnRetry > 0) {
                // While the blink period runs, the text is shown for two of every four blink
                // frames.
                TextEventActive = turnRetry <= 0 || blinkFrame % 4 < 2;
            }

            if (command == '?' || command == '[' || isClearMessage || ((TextEventActive && (command == '&' || command == '@' || command == '|' || command == '!')))) {
                String pureText;
                pureText = line.substring(2, line.length());
                if (command == '|') {
                    drawPanelFrame(false);
                }
                isClearMessage = (command == '!');
                // The panel flashes light and dark on alternate calls until flashCount drops below
                // zero; only then is the text drawn.
                if (command == '[' || isNewSpeech) {
                    --flashCount;
                    isNewSpeech = true;
                    if (flashCount < 0) {
                        isNewSpeech = false;
                        // "#Cdummy" shows nothing and ends the line at once by marking its time as
                        // fully elapsed.
                        if (pureText.compareTo("#Cdummy") != 0) {
                            drawMessage(pureText);
                        } else {
                            turnIndex = AIWaitTime;
                        }
                        isRefreshText = false;
                    } else {
                        isRefreshText = true;
                        if ((flashCount % 2) == 0) {
                            g.setColor(0xFFE1AB);
                            g.setClip(0, 0, 176, 27);
                            g.fillRect(0, 0, 176, 27);
                        } else {
                            setFillColor(0x600000);
                        }
                    }
                }
                else if (command == '?') {
                    isRefreshText = true;
                    if (isFrameReady) {
                        setFillColor(0x600000);
                        renderMessage(pureText, 0, 0);
                    } else {
                        setFillColor(0xFFFF00);
                        renderMessage(pureText, 0, 2);
                    }
                    // '?' lines alternate between two colours and offsets on every call, and keep
                    // isRefreshText set so they redraw each frame.
                    isFrameReady = !isFrameReady;
                } else {
                    drawMessage(pureText);
                    isRefreshText = false;
                }
            } else if (command == '~' || (TextEventActive && (command == ']' || command == '*' || command == '%'))) {
                if (command == ']') {
                    int drawType;
                    // A "]" line is laid out as: command, timing flag, digit count n, a character
                    // placed after the number, the n-digit number, then the rest. For example,
                    // "]&.3x123abc" shows the separated "123", then "x", then "abc".
                    drawType = Character.digit(line.charAt(3), 10);
                    distance = line.substring(5, 5 + drawType).length();
                    currentText = new StringBuffer()
                            .append(insertSeparators(line.substring(5, 5 + drawType), ","))
                            .append(line.charAt(4))
                            .append(line.substring(5 + drawType, line.length()))
                            .toString();
                    command = line.charAt(1);
                    distance2 = 0;
                    // Number of separators the grouped number gains: one above 3 digits, two above
                    // 7.
                    if (distance > 7) {
                        distance2 = 2;
                    } else if (distance > 3) {
                        distance2 = 1;
                    }
                    distance = line.length() - 4;
                } else {
                    // A non-digit third character is a leading symbol. It is kept in front and
                    // left out of separator insertion, but counted in the width.
                    if (!Character.isDigit(line.charAt(2))) {
                        currentText = line.substring(3, line.length());
                        distance = currentText.length() + 1;
                        currentText = new StringBuffer()
                                .append(line.substring(2, 3))
                                .append(insertSeparators(currentText, ","))
                                .toString();
                    } else {
                        currentText = line.substring(2, line.length());
                        distance = currentText.length();
                        currentText = insertSeparators(currentText, ",");
                    }
                    distance2 = 0;
                    if (distance > 7) {
                        distance2 = 2;
                    } else if (distance > 3) {
                        distance2 = 1;
                    }
                }

                count = currentText.length();
                // Centres the text on x = 88. Each character is 12 or 16 pixels wide and each
                // inserted separator is 6. For example, 7 characters at 16 pixels with no
                // separators start at 88 - 56 = 32.
                ratio = 88 - ((distance * (halfHPBar ? 12 : 16) + distance2 * 6) >> 1);
                if (command != '~' && !isNewSpeech) {
                    drawDigitText();
                    isRefreshText = false;
                } else {    // flash the panel before the text is shown
                    --flashCount;
                    isNewSpeech = true;
                    if (flashCount < 0) {
                        isNewSpeech = false;
                        drawDigitText();
                        isRefreshText = false;
                    } else {
                        isRefreshText = true;
                        if ((flashCount % 2) == 0) {
                            g.setColor(0xFFE1AB);
                            g.setClip(0, 0, 176, 27);
                            g.fillRect(0, 0, 176, 27);
                        } else {
                            setFillColor(0x600000);
                        }
                    }
                }
            } else if (TextEventActive) {
                if (!isQuickMessage) {
                    drawSpeech(line, 0, 6, 88, 10, 17);
                } else {
                    // The second line of the pair must already be queued.
                    String nextLine = (String) AIWaitSpeechList.elementAt(1);
                    drawQuickSpeech(quickMessageIndex, line, nextLine);
                }
                isRefreshText = false;
            }
        }

        // Mode 23 freezes the display timer while the blink countdown keeps running.
        if (screenMode != 23)
            turnIndex += frameDelta;
        // Reaching 0 ends the blink period and switches to -1, meaning no blinking.
        if (turnRetry == 0) {
            turnRetry = -1;
        } else {
            turnRetry -= frameDelta;
            if (turnRetry < 0)
                turnRetry = 0;
            else
                return;
        }
    }
}
