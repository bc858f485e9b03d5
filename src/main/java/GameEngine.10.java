import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends FullCanvas implements Runnable {
   static byte loadStep;
   public static boolean gameActive = true;
   static boolean paused = false;
   static boolean soundOn = true;
   static boolean[] bonusFlags = new boolean[7];
   static boolean firstStart = true;
   static int tickCount = 0;
   static int menuIdx;
   static int menuCnt;
   static boolean[] playerActive = new boolean[4];
   static long[] playerScores = new long[4];
   static int frameTime;
   static int shownSeconds;
   static boolean forceRedraw;
   static boolean scoreDirty = false;
   static int scrollPos = 0;
   static SpriteAnimator img_back1 = new SpriteAnimator();
   static SpriteAnimator img_back5 = new SpriteAnimator();
   static SpriteAnimator[] playerSprites = new SpriteAnimator[4];
   static SpriteAnimator anim_txtBuf = new SpriteAnimator();
   static SpriteAnimator headerAnim = new SpriteAnimator();
   static int numChars;
   static int animYpos;
   static int textOffset;
   static int aloop;
   static int animXpos;
   static long shownTime;
   static String digitText;
   static int overlayLevel = 0;
   static boolean overlayShown = false;
   static boolean fullRedraw = false;
   static int comboCount = 0;
   static int idleTimer = 0;
   static int playerCount = 1;
   static int currentPlayer = 1;
   static boolean showPlayerBanner = true;
   static long nexttime = 0L;
   static int animStep = 0;
   static boolean bonusPending;
   static long messageTime;
   static int levelIndex = 0;
   static boolean[] achieved;
   static long[] scores = new long[7];
   static byte colorIndex = 0;
   static int hudFlags;
   static boolean scoreDoubled;
   static int multiplier;
   static int tableMode;
   static int scrollFrame;
   static int lightLevel;
   static boolean extraPending;
   static int menuCursor;
   static byte bonusStage;
   static int countdown;
   static boolean[] unlockedFlags = new boolean[8];
   static int[] eventState = new int[5];
   static int[] timerSlots = new int[15];
   static boolean trophiesEnabled;
   static boolean challengeMode = false;
   static int bonusLevel;
   static long elapsedTime;
   static int missionIndex;
   static boolean missionActive;
   static int targetCount;
   static int[] timerValues = new int[25];
   static boolean overlayActive = false;
   static int bonusTimer = 0;
   static int lastKey;
   static boolean missionQueued = false;
   static long lastShownScore;
   static boolean highScoreShown;
   static boolean hintShown;
   static int rowToken;
   static int nextLayer;
   static int lineBase;
   static int bannerTime = 0;
   static boolean headerStarted = false;
   static long toggleTime;
   static boolean showingMessage;
   static int noticeId;
   static int pendingScreen = 99;
   static byte[][] stringTable;
   static int colOff;
   static int rowOff;
   static int previousKey;
   static int keyCode;
   static Random randgen;
   static long currentTime;
   static Graphics graphics;

   // Wraps up the current event once the event screen (12) is reached.
   private static void finishEvent() {
      if (rowToken == 12) {
         switch (eventState[0]) {
         case 3:
            overlayLevel = 0;
            overlayShown = false;
            bonusStage = 0;
            clearEvent();
            for (int slot = 0; slot < 4; slot++) {
               playerSprites[slot].setTranslation(10);
               playerSprites[slot].mode = 18;
               playerSprites[slot].setCurrentAnimation(0);
            }
            setMode(8);
            changeLayer(24);
            setNbrGrp(6291456);
            return;
         case 4:
            if (trophiesEnabled) {
               scoreDoubled = awardTrophy(1, true);
            } else {
               queueTrophy(1);
            }
            // Fixed payout: 6,000,000 to the current score slot and 1,000,000 to slot 3.
            addScore(6000000L, colorIndex);
            addScore(1000000L, 3);
            colorIndex = 0;
            clearEvent();
            changeLayer(nextLayer);
            loadPak("/VIDEO_BASIC2.pak", 0);
            return;
         case 5:
            for (int slot = 0; slot < 4; slot++) {
               playerSprites[slot].setTranslation(10);
               playerSprites[slot].mode = 18;
               playerSprites[slot].setCurrentAnimation(0);
            }
            clearEvent();
            changeLayer(nextLayer);
            if (unlockedFlags[4]) {
               // rollMultiplier runs in both branches, but its result is used only once
               // unlockedFlags[4] is set; before that the payout is x1.
               multiplier = rollMultiplier();
            } else {
               multiplier = 1;
               awardTrophy(4, true);
               rollMultiplier();
            }
            // Add the banked points before clearing scores[1], or they are lost.
            addScore(scores[1] * multiplier, 0);
            scores[1] = 0L;
            colorIndex = 0;
            loadPak("/VIDEO_BASIC2.pak", 0);
            return;
         case 6:
            if (trophiesEnabled) {
               scoreDoubled = awardTrophy(3, true);
            } else {
               queueTrophy(3);
            }
            if (trophiesEnabled) {
               // Bonus is ten times scores[2], doubled when the trophy award returned true: 500
               // gives 5000 or 10000.
               addScore(scores[2] * 10L * (scoreDoubled ? 2 : 1), 0);
            }
            colorIndex = 0;
            scores[2] = 0L;
            clearEvent();
            changeLayer(nextLayer);
            startMission(eventState[2]);
            loadPak("/VIDEO_BASIC2.pak", 0);
            return;
         case 8:
            countdown = 0;
            clearEvent();
            changeLayer(nextLayer);
            if (trophiesEnabled) {
               scoreDoubled = awardTrophy(7, true);
            } else {
               queueTrophy(7);
            }
            addScore(scores[1] * (scoreDoubled ? 2 : 1), 0);
            scores[1] = 0L;
            colorIndex = 0;
            hudFlags &= ~8;
            if (missionQueued) {
               startMission(eventState[2]);
               missionActive = true;
            }
            scheduleEvent(20);
            queueScreen(9);
            loadPak("/VIDEO_BASIC2.pak", 0);
            break;
         case 9:
            clearEvent();
            changeLayer(nextLayer);
            // 3,000,000 and 300,000 points, doubled to 6,000,000 and 600,000.
            addScore((long) (3000000 * (scoreDoubled ? 2 : 1)), 0);
            addScore((long) (300000 * (scoreDoubled ? 2 : 1)), 3);
            loadPak("/VIDEO_BASIC2.pak", 0);
            break;
         case 10:
            clearEvent();
            changeLayer(nextLayer);
            if (trophiesEnabled) {
               scoreDoubled = awardTrophy(0, true);
               break;
            }
            queueTrophy(0);
            break;
         case 13:
            if (trophiesEnabled) {
               setSnd(0, 1, getMidiId(0));
               addScore(scores[6], 0);
            }
            colorIndex = 0;
            scores[6] = 0L;
            clearEvent();
            changeLayer(nextLayer);
            loadPak("/VIDEO_BASIC2.pak", 0);
            endBonus();
            return;
         default:
            return;
         }
         // Only events 8, 9 and 10 leave the switch with break and reach resumePlay; every other
         // case returns without resuming play.
         resumePlay();
      }
   }

   private void updateScreen() {
      // Overlay levels 2 and up leave the screen as it is.
      if (overlayLevel >= 2) {
         return;
      }
      switch (rowToken) {
      case 0:
         if (fullRedraw) {
            idleTimer = 0;
            headerStarted = false;
         }
         break;
      case 6:
         if ((hudFlags & 8) == 0 && (scoreDirty || fullRedraw || lineBase != rowToken)) {
            scoreDirty = false;
            fullRedraw = false;
            setNbrGrp(6291456);
            // 88 is the middle of the 176-pixel screen; the "+" sits just left of the centered
            // number.
            int width = get8wide24BigNbr(scores[colorIndex]);
            F2DrawString("+", 0, 6, 88 - (width >> 1) - 3, 14, 3);
            putIntPos(scores[colorIndex], true, 86 - (width >> 1));
         }
         break;
      case 8:
         animStep = 0;
         aloop = 0;
         if (fullRedraw && scrollFrame >= 0) {
            headerStarted = false;
         }
         messageTime = currentTime;
         // blinking marker, visible during the first half of every second
         if (messageTime % 1000L <= 500L) {
            img_back1.animate(143 - colOff + 0 + 1, 270 - rowOff + 27 + 2, 2, 3, 38, 0);
         }
         if (!headerStarted) {
            headerStarted = true;
            nexttime = currentTime;
            scrollFrame = -1;
            idleTimer = -1;
            setCurrStates(0, false, true);
         }
         // The && binds first: with one player the header is drawn only once 50 ms have passed
         // since it started, with more players it is drawn every frame.
         if (currentTime - nexttime >= 50L && playerCount == 1 || playerCount != 1) {
            setNbrGrp(6291456);
            graphics.setClip(0, 2, 176, 27);
            // scrollFrame cycles through 0..19.
            scrollFrame = (scrollFrame + 1) % 20;
            headerAnim.paintFull(0, 2, true, false);
            F2DrawBytes(stringTable[191], 2, 6, 88, 20, 17);
         }
         break;
      case 9:
         // animStep drives the bonus reveal: 0 picks animation 39 plus the current frame, 1 plays
         // it and pays out, 2 shows the amount, 20 shows text 156+aloop, 35 returns to screen 0.
         if (animStep == 0) {
            aloop = headerAnim.getFrame();
            headerAnim.setCurrentAnimation(39 + aloop);
            animStep = 1;
            break;
         }
         if (animStep == 1) {
            setNbrGrp(6291456);
            graphics.setClip(0, 2, 176, 27);
            headerAnim.paintFull(0, 2, true, false);
            if (headerAnim.finished) {
               // Frames 0..6 pay 100,000 per step (frame 2 gives 300,000); frame 7 and above pay
               // 1,000,000.
               addScore(aloop < 7 ? 100000 * (aloop + 1) : 1000000L, colorIndex);
               animStep++;
            }
            break;
         }
         String msgString1;
         if (animStep < 20) {
            if (aloop < 8 && animStep == 2) {
               if (aloop < 7) {
                  setNbrGrp(6291456);
                  msgString1 = "#C" + getByteStrRef(188) + " " + getLongStrRef(100000 * (aloop + 1));
               } else {
                  setNbrGrp(6291456);
                  msgString1 = "#C" + getByteStrRef(192) + " " + getLongStrRef(1000000L);
               }
               readBigText(msgString1);
            }
         } else if (aloop < 8 && animStep == 20) {
            setNbrGrp(6291456);
            msgString1 = getByteStrRef(156 + aloop);
            readBigText(msgString1);
         }
         if (animStep == 35) {
            changeLayer(0);
         }
         animStep++;
         break;
      case 10:
         bonusPending = false;
         boolean banner = showPlayerBanner && playerCount != 1;
         // bannerTime adds up frameTime, so with several players the banner stays for 2000 ms of
         // frames before play goes on.
         if (banner && bannerTime < 2000) {
            setNbrGrp(6291456);
            drawLabel(2, currentPlayer);
         } else if (!missionActive && !extraPending) {
            bannerTime = 0;
            setNbrGrp(6291456);
            changeLayer(8);
            resetBonus();
            setSnd(8, 1, getMidiId(8));
            initializeGoodie();
         } else {
            changeLayer(0);
         }
         bannerTime += frameTime;
         break;
      case 12:
         stopAllSnd();
         break;
      case 17:
         if (fullRedraw || lineBase != rowToken) {
            overlayActive = false;
            setNbrGrp(6291456);
            idleTimer = -1;
            graphics.setClip(0, 0, 176, 208);
            drawPlayerSelect(false);
            F2DrawBytes(stringTable[95], 0, 6, 90, 16, 3);
            // Elapsed time in whole seconds, drawn at both sides of the header.
            F2DrawString(String.valueOf(elapsedTime / 1000L), 0, 6, 17, 15, 3);
            F2DrawString(String.valueOf(elapsedTime / 1000L), 0, 6, 162, 15, 3);
         }
         // The bottom strip, rows 203 to 208, is filled on every frame of this screen.
         fillArea(0, 203, 176, 208, 0);
         break;
      case 18:
         // key code 35 is '#'
         if (fullRedraw || keyCode == 35) {
            if (challengeMode) {
               if (scores[2] != lastShownScore || keyCode == 35) {
                  setNbrGrp(6291456);
                  F2DrawString(getByteStrRef(119), 0, 6, 2, 12, 20);
                  putScore(scores[colorIndex]);
                  messageTime = currentTime;
               }
            } else if (scores[6] != lastShownScore || keyCode == 35) {
               setNbrGrp(6291456);
               F2DrawString(getByteStrRef(170), 0, 6, 2, 12, 20);
               putScore(scores[colorIndex]);
            }
            fullRedraw = false;
            if (keyCode == 35) {
               // Restoring the previous key lets one '#' press force a single redraw instead of
               // repeating every frame.
               keyCode = previousKey;
            }
         }
         if (challengeMode) {
            // messageTime is reset whenever the score is redrawn, so the text appears 2 s after
            // the last change; moving it 30 s ahead then holds it back for 32 s.
            if (messageTime + 2000L < currentTime) {
               setNbrGrp(6291456);
               F2DrawString(getByteStrRef(116) + "\n" + getByteStrRef(117), 0, 6, 88, 2, 17);
               fullRedraw = false;
               messageTime = currentTime + 30000L;
            }
            lastShownScore = scores[2];
            break;
         }
         lastShownScore = scores[6];
         break;
      case 20:
         if (!fullRedraw && lineBase == rowToken) {
            break;
         }
         idleTimer = 0;
         setNbrGrp(6291456);
         break;
      case 21: {
         // pick the running timer with the least time left
         int slot = 0;
         long shortest = -1L;
         for (int index = 0; index < 3; index++) {
            // Each timer takes five ints in timerSlots: [0] total seconds, [1] index into
            // timerValues (0 means unused), [2] string index or -1 for no label, [3] font (5 picks
            // the small digit set), [4] the screen that shows it.
            if (timerSlots[index * 5 + 1] > 0 && timerValues[timerSlots[index * 5 + 1]] > 0) {
               // Seconds left are the total minus elapsed milliseconds in whole seconds; for a
               // total of 30 and 12500 ms elapsed this gives 30 - 12 = 18.
               long remaining = timerSlots[index * 5 + 0] - timerValues[timerSlots[index * 5 + 1]] / 1000L;
               if (shortest == -1L || remaining < shortest) {
                  shortest = remaining;
                  slot = index;
               }
            }
         }
         // -1 means no timer is running, so the display drops back to screen 0.
         if (shortest == -1L) {
            changeLayer(0);
            break;
         }
         if (fullRedraw || lineBase != rowToken) {
            showingMessage = false;
            toggleTime = currentTime;
            idleTimer = 0;
            shownTime = 0L;
            shownSeconds = timerSlots[slot * 5 + 0];
         }
         if (timerSlots[slot * 5 + 1] != 0 && (shownSeconds != timerValues[timerSlots[slot * 5 + 1]] / 1000L || forceRedraw)) {
            overlayActive = false;
            long remaining;
            if ((remaining = timerSlots[slot * 5 + 0] - timerValues[timerSlots[slot * 5 + 1]] / 1000L) == shownTime && !forceRedraw) {
               break;
            }
            shownTime = remaining;
            if (timerSlots[slot * 5 + 2] != -1) {
               setNbrGrp(6291456);
               F2DrawBytes(stringTable[timerSlots[slot * 5 + 2]], 0, timerSlots[slot * 5 + 3], 88, 16, 3);
            }
            // Shown as two digits, tens and ones; 18 draws frames base+1 and base+8, each pair
            // drawn at both the right and the left edge.
            int ones = (int) (remaining % 10L);
            int tens = (int) (remaining / 10L);
            int fontBase = timerSlots[slot * 5 + 3] == 5 ? 5 : 15;
            img_back1.animate(145, 4, 2, 3, fontBase + tens, 0);
            img_back1.animate(157, 4, 2, 3, fontBase + ones, 0);
            img_back1.animate(7, 4, 2, 3, fontBase + tens, 0);
            img_back1.animate(19, 4, 2, 3, fontBase + ones, 0);
         }
         break;
      }
      case 22: {
         int slot = -1;
         for (int index = 0; index < 3; index++) {
            if (timerSlots[index * 5 + 4] == 22 && timerValues[timerSlots[index * 5 + 1]] > 0) {
               slot = index;
               break;
            }
         }
         if (slot < 0) {
            break;
         }
         if (fullRedraw || lineBase != rowToken) {
            showingMessage = false;
            toggleTime = currentTime;
            idleTimer = 0;
            shownTime = 0L;
            shownSeconds = timerSlots[slot * 5 + 0];
         }
         if (timerSlots[slot * 5 + 1] != 0 && (shownSeconds != timerValues[timerSlots[slot * 5 + 1]] / 1000L || forceRedraw)) {
            long remaining = timerSlots[slot * 5 + 0] - timerValues[timerSlots[slot * 5 + 1]] / 1000L;
            // alternate between the countdown and a message, message only while more than 5 seconds remain
            if (currentTime - toggleTime > (showingMessage ? 3000 : 6000)) {
               shownTime = 0L;
               showingMessage = !showingMessage;
               if (remaining <= 5L) {
                  showingMessage = false;
               }
            }
            if (!showingMessage) {
               overlayActive = false;
               forceRedraw = false;
               if (remaining != shownTime) {
                  shownTime = remaining;
                  if (timerSlots[slot * 5 + 2] != -1) {
                     setNbrGrp(6291456);
                     F2DrawBytes(stringTable[timerSlots[slot * 5 + 2]], 0, timerSlots[slot * 5 + 3], 88, 16, 3);
                  }
                  int ones = (int) (remaining % 10L);
                  int tens = (int) (remaining / 10L);
                  int fontBase = timerSlots[slot * 5 + 3] == 5 ? 5 : 15;
                  img_back1.animate(148, 4, 2, 3, fontBase + tens, 0);
                  img_back1.animate(160, 4, 2, 3, fontBase + ones, 0);
                  img_back1.animate(4, 4, 2, 3, fontBase + tens, 0);
                  img_back1.animate(16, 4, 2, 3, fontBase + ones, 0);
               }
               break;
            }
            if (remaining != shownTime) {
               shownTime = remaining;
               setNbrGrp(6291456);
               drawMessage(getByteStrRef(126), true, false);
            }
         }
         break;
      }
      case 23:
         if (keyCode == 35) {
            showNotice();
            keyCode = previousKey;
         }
         break;
      case 24:
         if (countdown < 50) {
            // Restarting the finished animation keeps the background looping while countdown is
            // below 50.
            if (img_back5.finished) {
               setNbrGrp(6291456);
               img_back5.setCurrentAnimation(img_back5.animationId);
            }
            graphics.setClip(1, 3, 176, 24);
            img_back5.paintAt(1, 3);
            if (!anim_txtBuf.finished) {
               anim_txtBuf.paintAt(0, 3);
               putIntPos(countdown, false, 88);
            }
         }
         break;
      default:
         break;
      }

      graphics.setClip(0, 0, 176, 208);
      if (rowToken <= 6) {
         if (tableMode != 7 && rowToken != 6) {
            // idleTimer 0 forces a score redraw; any score change or full redraw goes to the else
            // branch, which redraws the score and restarts the cycle.
            if (idleTimer != 0 && scores[0] == lastShownScore && !fullRedraw) {
               // while the score is unchanged, cycle through high score and hint messages
               if (idleTimer >= 4000 && idleTimer < 8000 && scores[0] == lastShownScore) {
                  if (!highScoreShown) {
                     setNbrGrp(6291456);
                     overlayActive = false;
                     readBigText("#C" + getByteStrRef(65) + "\n#C" + getLongStrRef(scores[3]));
                     highScoreShown = true;
                  }
                  hintShown = false;
               } else if (idleTimer >= 8000 && scores[0] == lastShownScore) {
                  if (!hintShown) {
                     int locked = 0;
                     for (int index = 0; index < 8; index++) {
                        if (!unlockedFlags[index]) {
                           locked++;
                        }
                     }
                     // Choices are the locked flags plus one extra, index 8, which is taken when
                     // pick outlasts every locked flag.
                     if (++locked != 0) {
                        int pick = randomRange(0, locked);
                        for (int index = 0; index < 9; index++) {
                           if (index < 8 && !unlockedFlags[index]) {
                              pick--;
                           }
                           if (pick < 0 || index == 8) {
                              pick = index;
                              break;
                           }
                        }
                        setNbrGrp(6291456);
                        overlayActive = false;
                        readBigText(getByteStrRef(156 + pick));
                     } else {
                        // 16000 is past the 12000 wrap, so the next frame sets idleTimer back to
                        // 0.
                        idleTimer = 16000;
                     }
                  }
                  hintShown = true;
               }
            } else {
               setNbrGrp(6291456);
               lastShownScore = scores[0];
               putScore(scores[0]);
               if (rowToken == 0) {
                  graphics.setClip(0, 0, 176, 208);
                  if (lightLevel < 0) {
                     img_back1.animate(0, 0, 2, 3, 0, 0);
                  } else {
                     // lightLevel above 4 shows frame 4; negative values show frame 0.
                     img_back1.animate(0, 0, 2, 3, 0 + (lightLevel > 4 ? 4 : lightLevel), 0);
                  }
               }
               highScoreShown = false;
            }
            idleTimer += frameTime;
            if (idleTimer >= 12000) {
               idleTimer = 0;
            }
         } else if ((scores[colorIndex] != lastShownScore || scoreDirty || fullRedraw || lineBase != rowToken) && (hudFlags & 4) != 0) {
            scoreDirty = false;
            fullRedraw = false;
            setNbrGrp(6291456);
            int width = get8wide24BigNbr(scores[colorIndex]);
            F2DrawString("+", 0, 6, 88 - (width >> 1) - 3, 14, 3);
            putIntPos(scores[colorIndex], true, 86 - (width >> 1));
         }
      }

      // lineBase is the screen drawn on the previous frame, so each "lineBase != rowToken" test
      // above is true exactly once, on the first frame after the screen changes.
      lineBase = rowToken;
      if (fullRedraw) {
         fullRedraw = false;
      }
   }

   private static void putScore(long value) {
      putIntPos(value, true, 0);
   }

   // Draws up to ten digits with a separator after every third digit from the right.
   private static void putIntPos(long value, boolean smallDigits, int offset) {
      graphics.setClip(0, 0, 176, 27);
      long rest = value;
      int xPos = 36 - offset;
      int divisor = 1000000000;
      for (int digitIndex = 0; digitIndex < 10; digitIndex++) {
         long digit;
         // Leading zeros are skipped; a value of 0 still draws one 0 in the last place.
         if ((digit = rest / divisor) != 0L || value >= divisor || value == 0L && digitIndex == 9) {
            img_back1.animate(xPos, 4, 2, 3, (smallDigits ? 5 : 15) + (int) digit, 0);
            rest -= digit * divisor;
         }
         xPos += 12;
         // Separators follow the billions, millions and thousands digits and appear only once the
         // value reaches that size; 1234567 shows as 1,234,567.
         if (digitIndex == 0 || digitIndex == 3 || digitIndex == 6) {
            if (value >= divisor) {
               img_back1.animate(xPos, 4, 2, 3, 27, 0);
            }
            // x advances for every digit and separator even when nothing is drawn, so numbers stay
            // right-aligned, the last digit at 174 - offset.
            xPos += 6;
         }
         divisor /= 10;
      }
   }

   private static void drawLabel(int mode, int player) {
      if (mode == 1) {
         // Player 1 uses string 67 and the others string 66; frame 33 is drawn only below player
         // 4, frame 32 only above player 1.
         F2DrawBytes(stringTable[player == 1 ? 67 : 66], 0, 5, 73, 10, 20);
         img_back1.animate(25, 4, 2, 3, 15 + player, 0);
         if (player < 4) {
            img_back1.animate(45, 10, 2, 3, 33, 0);
         }
         if (player > 1) {
            img_back1.animate(18, 10, 2, 3, 32, 0);
         }
      } else {
         String title = new String(stringTable[67]);
         String subtitle = new String(stringTable[68]);
         drawTitledValue(player, title + " " + String.valueOf(player), subtitle);
      }
   }

   private static void drawSmallNumber(int value) {
      graphics.setClip(0, 0, 176, 27);
      int rest = value;
      int xPos = 10;
      int divisor = 1000;
      // Four places, thousands down to ones; leading zeros are skipped and x moves on only after a
      // nonzero digit.
      for (int digitIndex = 0; digitIndex < 4; digitIndex++) {
         int digit;
         if ((digit = rest / divisor) != 0 || value >= divisor || value == 0 && digitIndex == 9) {
            img_back1.animate(xPos, 4, 2, 3, 15 + digit, 0);
            rest -= digit * divisor;
         }
         if (digit != 0) {
            xPos += 12;
         }
         divisor /= 10;
      }
   }

   private static void drawTitledValue(int value, String title, String subtitle) {
      F2DrawString(title, 0, 5, 44, 4, 20);
      F2DrawString(subtitle, 0, 7, 176, 15, 24);
      if (value >= 0) {
         drawSmallNumber(value);
      }
   }

   private static void drawDigitText() {
      for (int index = 0; index < numChars; index++) {
         char ch;
         int advance;
         // animYpos serves as the x cursor: ',' is 6 pixels wide, '+', 'x' and normal digits 16,
         // challenge-mode digits 12 from the small set.
         if ((ch = digitText.charAt(index)) == ',') {
            aloop = 27;
            advance = 6;
         } else if (ch == '+') {
            aloop = 25;
            advance = 16;
         } else if (ch == 'x') {
            aloop = 26;
            advance = 16;
         } else if (!challengeMode) {
            aloop = 15 + Character.digit(ch, 10);
            advance = 16;
         } else {
            aloop = 5 + Character.digit(ch, 10);
            advance = 12;
         }
         animXpos = advance;
         img_back1.animate(animYpos, 4, 2, 3, aloop, 0);
         animYpos += animXpos;
      }
   }

   private static void drawPlayerSelect(boolean tall) {
      graphics.setColor(16736269);
      // The short frame spans rows 0..26 and the tall one rows 2..47; side edges are dotted on
      // every second row.
      if (!tall) {
         graphics.drawLine(2, 0, 173, 0);
         graphics.drawLine(2, 26, 173, 26);
         for (int y = 2; y <= 26; y += 2) {
            graphics.fillRect(2, y, 2, 1);
            graphics.fillRect(172, y, 2, 1);
         }
      } else {
         graphics.drawLine(2, 2, 173, 2);
         graphics.drawLine(2, 47, 173, 47);
         for (int y = 2; y <= 47; y += 2) {
            graphics.fillRect(2, y, 2, 1);
            graphics.fillRect(172, y, 2, 1);
         }
      }
   }
}
