import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine
    extends FullCanvas
    implements Runnable {
  static byte selectedMode;
  static boolean paused = false;
  static boolean soundEnabled = true;
  static boolean[] optionFlags = new boolean[7];
  static boolean vibrationEnabled = true;
  static boolean musicEnabled = true;
  static boolean firstRun = true;
  static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES", "BR"};
  static int languageIndex = 0;
  static int frameCount;
  static int frameTime;
  static byte[] saveData;
  static int scrollX;
  static int scrollY;
  static int menuSelection = 0;
  static int cursor = 0;
  static int lastKey = -1;
  static SpriteAnimator background = new SpriteAnimator();
  static SpriteAnimator[] enemies = new SpriteAnimator[4];
  static SpriteAnimator secondArrow = new SpriteAnimator();
  static SpriteAnimator firstArrow = new SpriteAnimator();
  static SpriteAnimator effectSprite = new SpriteAnimator();
  static int levelNumber;
  static boolean altSpawn = false;
  static boolean repaintNeeded = true;
  static int hudMode = 0;
  static int gameType = 1;
  static int startLevel = 1;
  static boolean levelCleared;
  static byte[] objectStates = new byte[124];
  static boolean[] objectVisible;
  static long[] scores = new long[7];
  static byte scoreSlot = 0;
  static int stateFlags;
  static boolean actorActive;
  static boolean dialogOpen;
  static boolean powerUpActive;
  static int playState;
  static byte continueFlag;
  static boolean[] doorOpen = new boolean[3];
  static int targetIndex;
  static int cursorX;
  static int cursorY;
  static boolean alarmOn;
  static byte comboCount;
  static boolean shieldOn;
  static boolean savedShieldOn;
  static int hitCount;
  static boolean turboOn;
  /**
   * cursor counts the steps of this screen, one per tick.
   */
  static boolean savedTurboOn;
  static boolean shakeActive;
  static int waveIndex;
  static int bonusPoints;
  static boolean stateSaved;
  static int stageNumber;
  static int weaponLevel;
  static boolean[] switchActive = new boolean[3];
  static boolean exitReached;
  static int pendingItem = -1;
  static int pendingTarget = -1;
  static int animFrame;
  static boolean hardMode;
  static boolean respawnDisabled = false;
  static int reinforcements;
  static int scrollOffset;
  static int[] timerRates = new int[25];
  static int[] timers = new int[25];
  static boolean textOverlay = false;
  static int[][] actorRoutes = new int[4][3];
  static String rightStatusText;
  static String leftStatusText;
  static int messageTimer;
  static int actorCount = 0;
  static int[] actorX = new int[4];
  static int[] actorY = new int[4];
  static int volumeLevel = 99;
  static int highScore;
  static int bestStage;
  static int totalTime;
  static int totalShots;
  static int totalHits;
  static int totalKills;
  static int bonusTotal;
  static int rankIndex;
  static int unlockedStages;
  static byte[][] texts;
  static boolean actionPressed;
  static int screenState;
  static int previousScreenState;
  static int nextScreenState;
  static int screenTimer;
  static Graphics graphics;

  private static void runScreenUpdate() {
    switch (screenState) {
      case 52:
        updateWaitScreen();
        return;
      case 53:
        updateGameOverScreen();
        return;
      case 56:
        beginOutroScreen();
        return;
      case 57:
        initGameScreen(cursor);
        cursor++;
        return;
      case 58:
        updateEnemyRound();
        return;
      case 59:
        updateResultScreen();
        return;
      case 60:
        drawIntroPage(cursor);
        cursor++;
        return;
      case 61:
        updateShipGame();
        return;
      case 62:
        updateCreditsScreen();
        return;
      case 63:
        if (actionPressed) {
          nextScreenState = 0;
          exitToMenu();
          return;
        }
        drawHeaderStripes(6291456);
        background.drawFrame(95, 23, 2, 3, 36, 0);
        showLine(new String(texts[78]));
        drawStatusText(" ", false);
        // A negative or zero next state falls back to screen 50, with its timer reset.
        if (nextScreenState < 0) {
          nextScreenState = 0;
        }
        if (nextScreenState == 0) {
          screenTimer = 0;
          nextScreenState = 50;
        }
        screenState = nextScreenState;
        break;
      case 101:
        updateScreenTransition();
        return;
      case 102:
        updateLoadingScreen();
        return;
      case 103:
        updateScreenTransition();
        return;
      default:
        break;
    }
  }

  private static void updateGameplay() {
    // A timer reads 0 on the tick it runs out and -1 while it is off. So a new reinforcement only
    // comes while no target is picked and timer 3 is not counting down.
    if (reinforcements > 0 && targetIndex == -1 && (timers[3] == -1 || timers[3] == 0)) {
      queueEvent(3, 3, 350);
      selectTarget(nextSpawnPoint());
      if ((stateFlags & 4) != 0) {
        triggerAlarm();
      }
      reinforcements--;
      // Timer 3 is only set again while reinforcements are left, which spaces the spawns out.
      setTimer(3, reinforcements > 0 ? 2 : -1);
    }
    if (actorCount > 0) {
      // Actors that left the map are sent back to a spawn point
      for (int index = actorCount - 1; index >= 0; index--) {
        // An actor outside these bounds is treated as having left the map. Each later check
        // overrides the earlier ones, so altSpawn wins over the x test, and the x test wins over
        // the y test.
        if (actorY[index] > 20000 || actorY[index] < -13000 || actorX[index] < -1000 || actorX[index] > 13000) {
          int spawnX = 1537;
          int spawnY = 10624;
          if (actorY[index] < 5000) {
            spawnX = 2752;
            spawnY = 5056;
          }
          if (actorX[index] > 8000) {
            spawnX = 8512;
            spawnY = 8832;
          }
          if (altSpawn) {
            spawnX = 5312;
            spawnY = 13440;
          }
          actorActive = false;
          if (respawnDisabled) {
            actorRoutes[index][0] = -1;
          }
          else {
            // The route point packs x into the upper 16 bits and y into the lower 16. For example,
            // 1537 << 16 | 10624 keeps both values, because each is below 65536.
            actorRoutes[index][0] = spawnX << 16 | spawnY;
            actorX[index] = spawnX;
            actorY[index] = spawnY;
            enemies[index].setSequence(3);
          }
          // Route slot 1 gets the spawn point even when respawning is disabled and slot 0 is set
          // to -1.
          actorRoutes[index][1] = spawnX << 16 | spawnY;
          setActorMode(index, 3);
        }
      }
    }
    int objectId;
    int frame;
    int state;
    if (isFlashPhase()) {
      setObjectFrame(98, 0, 1);
      objectId = 97;
      frame = 0;
      state = 4;
    }
    else {
      setObjectFrame(98, 0, 4);
      objectId = 97;
      frame = 0;
      state = 1;
    }
    setObjectFrame(objectId, frame, state);
    // In play state 11 the state is reset once object 36 is hidden. In state 12 it is reset once
    // object 16 is hidden.
    if (playState == 11 ? !objectVisible[36] : playState == 12 && !objectVisible[16]) {
      resetPlayState();
      playState = 0;
    }
    if (timers[0] == 0) {
      int track;
      // While state flag 4 is set, the current track is stopped and track 40 is started. Otherwise
      // only the stop is sent.
      if ((stateFlags & 4) != 0) {
        playTrack(-1);
        track = 40;
      }
      else {
        track = -1;
      }
      playTrack(track);
    }
    if (timers[1] == 0) {
      setTimer(1, -1);
      if (playState == 14) {
        playState = 0;
        playSound(0);
        // Play state 14 ends on screen 116 only with a continue flag in game type 1. Every other
        // case goes to screen 110.
        if (continueFlag != 0 && gameType == 1) {
          screenState = 116;
        }
        else {
          screenState = 110;
        }
      }
      else if ((stateFlags & 0x80) == 0) {
        endRound(true);
      }
    }
    if (timers[5] == 0) {
      setTimer(5, -1);
    }
    if (timers[4] == 0) {
      showPopup(165, 5000, 133, 138, 143, 113);
      showMessage(16, false, true);
      showTextMessage(getText(168), true, false);
      playSound(23);
      setTimer(4, -1);
    }
    if (timers[21] == 0) {
      if (!hardMode) {
        raiseAlert();
      }
      // Timers 21 and 22 take turns. One is started again only while fewer than 3 actors exist and
      // the other is off. The value is cut by 500 after setTimer, so these restarts fire sooner
      // than a plain setTimer call.
      if (actorCount < 3 && timers[22] == -1) {
        setTimer(21, -1);
        setTimer(21, 1);
        timers[21] -= 500;
      }
      else {
        setTimer(21, -1);
      }
    }
    if (timers[22] == 0) {
      if (!hardMode) {
        raiseAlert();
      }
      if (actorCount < 3 && timers[21] == -1) {
        setTimer(22, -1);
        setTimer(22, 1);
        timers[22] -= 500;
      }
      else {
        setTimer(22, -1);
      }
    }
    if (timers[24] == 0) {
      setTimer(24, -1);
    }
    if (timers[23] == 0) {
      // Timer 23 always re-arms itself. It starts timer 22 only while both alternating timers are
      // idle.
      if (actorCount < 3 && timers[21] == -1 && timers[22] == -1) {
        setTimer(22, 1);
        timers[22] -= 500;
      }
      setTimer(23, 1);
    }
    if (timers[17] == 0) {
      setTimer(17, -1);
    }
    if (timers[18] == 0) {
      setTimer(18, -1);
    }
    if (timers[20] == 0) {
      setTimer(20, -1);
      powerUpActive = false;
    }
    if (timers[11] == 0) {
      placeObject(0, 4, 0, false, hardMode);
      setPlayerAction(1, 0);
      setTimer(11, -1);
    }
    if (timers[12] == 0) {
      playEffect(10);
      setObjectFrame(106, comboCount - 1, 4);
      comboCount = 0;
      setTimer(12, -1);
    }
    if (timers[13] == 0) {
      setTimer(13, -1);
    }
    if (timers[16] == 0) {
      setTimer(16, -1);
      effectSprite.setSequence(95);
    }
    int timerId;
    int timerValue;
    if (timers[19] == 0) {
      // Round the score up to the next multiple of ten
      if (scores[0] % 10L > 0L) {
        long tens = scores[0] / 10L;
        scores[0] = tens * 10L + 10L;
      }
      bonusPoints = 0;
      timerId = 19;
      timerValue = -1;
      setTimer(timerId, timerValue);
    }
    else if (timerRates[19] > 0) {
      // Move a quarter of the bonus, in whole tens, into the score
      int quarter;
      // A quarter of the bonus is moved into the score, trimmed down to whole tens. With a bonus
      // of 430 the quarter is 107, 100 is moved and 330 is left.
      int remainder = (quarter = bonusPoints >> 2) % 10;
      int transfer;
      addScore((long) (transfer = quarter - remainder), (int) scoreSlot);
      bonusPoints -= transfer;
      // Once 50 or less is left, timer 19 is set to 0, so on the next tick the branch above rounds
      // the score up and clears the rest.
      if (bonusPoints <= 50) {
        timerId = 19;
        timerValue = 0;
        setTimer(timerId, timerValue);
      }
    }
    if (timers[14] == 0) {
      setObjectState(78, 4, 0);
      setTimer(14, -1);
    }
    if (timers[15] == 0) {
      shakeActive = false;
      setTimer(15, -1);
    }
    if (timers[6] == 0) {
      setTimer(6, -1);
      if (stageNumber >= 2) {
        setTimer(6, 10);
        showMessage(16, false, true);
      }
      else {
        playEffect(16);
      }
    }
    if (timers[9] == 0) {
      setTimer(9, -1);
      stateFlags &= ~0x40;
      refreshHud();
      playEffect(27);
    }
    if (timers[10] == 0) {
      levelCleared = true;
      int sceneId;
      int scenePart;
      int durationKey;
      if (!hardMode) {
        showTimedMessage(224, false, true);
        sceneId = 4;
        scenePart = 1;
        durationKey = 4;
      }
      else {
        showTimedMessage(214, false, true);
        sceneId = 5;
        scenePart = 1;
        durationKey = 5;
      }
      startCutscene(sceneId, scenePart, durationFor(durationKey));
      setTimer(10, -1);
      setTimer(21, -1);
      setTimer(22, -1);
      // The loop stops above 0, so actor 0 is never removed here.
      for (int index = actorCount - 1; index > 0; index--) {
        if (enemies[index].pendingImage == 21) {
          removeActor(index);
        }
      }
      setPlayerAction(4, 0);
      playTrack(-1);
      playSound(6);
    }
    if (timers[8] == 0) {
      stateFlags &= ~0x20;
      refreshHud();
      playEffect(33 + weaponLevel);
      setTimer(8, -1);
    }
    if (timers[7] == 0) {
      setPlayerAction(2, 0);
      refreshHud();
      setTimer(7, -1);
    }
    // The exit is only taken while flag 0x10 is clear, no dialog or message is showing, and the
    // play state is neither 1 nor 9.
    if (exitReached && (stateFlags & 0x10) == 0 && playState != 1 && playState != 9 && !dialogOpen && actorCount > 0 && messageTimer == 0) {
      alarmOn = false;
      setObjectState(29, 4, 0);
      flashScreen(16);
      selectTarget(0);
    }
    switch (playState) {
      case 0:
      case 1:
      case 4:
      case 7:
      case 9:
      case 10:
      case 13:
        for (int door = 0; door < 3; door++) {
          if (door < 3 && objectStates[80 + door] == 4 && doorOpen[door]) {
            setObjectState(80 + door, 1, 0);
          }
        }
        for (int switchIndex = 0; switchIndex < 3; switchIndex++) {
          int objectIndex;
          if ((objectIndex = findObject(switchIndex + 23)) != -1 && switchActive[switchIndex] && objectStates[objectIndex] == 4) {
            setObjectState(objectIndex, 1, 0);
          }
        }
        break;
      default:
        break;
    }
    // With more than one actor, the play state is held at 1 and the saved shield and turbo values
    // are not restored.
    if (actorCount > 1) {
      playState = 1;
      return;
    }
    // The shield and turbo values saved earlier come back only after flag 4 clears.
    if ((stateFlags & 4) == 0 && playState == 1 && stateSaved) {
      shieldOn = savedShieldOn;
      turboOn = savedTurboOn;
      playState = 0;
      stateSaved = false;
    }
  }

  private void tickScreen() {
    switch (screenState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 37:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 113:
      case 115:
      case 118:
      case 119:
      case 120:
      case 121:
      case 122:
      case 123:
      case 124:
      case 126:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 140:
        updateMenuState();
        break;
      case 33:
      case 34:
      case 35:
      case 36:
      case 38:
      case 39:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 96:
      case 97:
      case 98:
      case 99:
      case 100:
      case 110:
      case 111:
      case 112:
      case 114:
      case 116:
      case 117:
        updatePlayState();
        break;
      case 52:
      case 53:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 95:
      case 101:
      case 102:
      case 103:
        runScreenUpdate();
        break;
      default:
        break;
    }
    // The press is cleared after every tick, so only one update can act on it.
    actionPressed = false;
  }

  private static void showLine(String s) {
    drawStatusText(s, true);
  }

  // Left (true) and right (false) labels share the strip at the bottom of the screen
  private static void drawStatusText(String text, boolean left) {
    // On screen 50 an unchanged label is not drawn again, unless the previous screen was 101.
    if (screenState == 50 && previousScreenState != 101) {
      if (left && text.compareTo(leftStatusText) == 0) {
        return;
      }
      if (!left && text.compareTo(rightStatusText) == 0) {
        return;
      }
    }
    // The overlay flag is turned off while the label is drawn and restored afterwards.
    boolean savedOverlay = textOverlay;
    textOverlay = false;
    int rightSide = !left ? 1 : 0;
    graphics.setColor(0);
    if (rightSide != 0) {
      // Each label owns one 88 pixel half of the 176 by 208 screen. The strip is the bottom 5
      // rows, from y 203.
      graphics.setClip(88, 0, 88, 208);
      graphics.fillRect(88, 203, 88, 5);
      rightStatusText = text;
    }
    else {
      graphics.setClip(0, 0, 88, 208);
      graphics.fillRect(0, 203, 89, 5);
      leftStatusText = text;
    }
    String label;
    int font;
    int color;
    int x;
    int y;
    int anchor;
    if (rightSide != 0) {
      label = text;
      font = 2;
      color = 5;
      x = 171;
      y = 203;
      // Anchor 24 is Graphics.TOP | RIGHT and anchor 20 is TOP | LEFT, so the right label ends at
      // x 171.
      anchor = 24;
    }
    else {
      label = text;
      font = 2;
      color = 5;
      x = 5;
      y = 203;
      anchor = 20;
    }
    drawText(label, font, color, x, y, anchor);
    textOverlay = savedOverlay;
  }

  private static void drawTopPanel(int color, int stripeColor) {
    graphics.setColor(color);
    graphics.setClip(0, 0, 176, 208);
    // The whole screen is set as the clip first, so the 51 pixel panel is never cut off by an
    // earlier clip.
    graphics.fillRect(0, 0, 176, 51);
    drawStripes(0, 2, 176, 49, stripeColor);
    repaintNeeded = true;
  }

  private static void drawHeaderStripes(int color) {
    repaintNeeded = true;
    graphics.setClip(0, 0, 176, 27);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 27);
    graphics.setColor(color);
    int first = 0;
    int row = 12;
    // This draws 12 lines on every second row, from y 24 up to y 2, inside the black 27 pixel
    // header.
    while (--row >= 0) {
      int y = 2 + (row << 1);
      graphics.drawLine(2, y, 174, y);
    }
  }

  private static void drawStripes(int left, int top, int right, int bottom, int color) {
    repaintNeeded = true;
    int width = right - left;
    int height = bottom - top;
    graphics.setClip(left, top, width, height);
    graphics.setColor(0);
    graphics.fillRect(left, top, width, height);
    graphics.setColor(color);
    // Lines start at top and land on every second row. Bottom is exclusive.
    for (int y = top; y < bottom; y += 2) {
      graphics.drawLine(left, y, right, y);
    }
  }

  private static void drawStripeRange(int left, int right, int baseY, int row, int height, int rowSpacing, boolean highlighted) {
    int startY;
    // The first row is baseY + row * rowSpacing. For example, 71 + 2 * 20 gives 111, and lines run
    // up to 111 + height. No clip is set, so the caller's clip applies.
    int endY = (startY = baseY + row * rowSpacing) + height;
    Graphics target;
    int color;
    if (highlighted) {
      target = graphics;
      color = 16736269;
    }
    else {
      target = graphics;
      color = 6291456;
    }
    target.setColor(color);
    for (int y = startY; y < endY; y += 2) {
      graphics.drawLine(left, y, right, y);
    }
  }

  private static void clearPanel() {
    graphics.setColor(0);
    // This clears the middle panel from y 55 to y 190 before the stripes and sprite 12 are drawn
    // over it.
    graphics.setClip(0, 55, 176, 135);
    graphics.fillRect(0, 55, 176, 135);
    drawStripes(2, 57, 174, 188, 6291456);
    background.selectSprite(12);
    background.pendingImage = 12;
    background.setSequence(0);
    background.paintAt(0, 59);
  }

  private static void drawMenuItem(int item) {
    int anchor;
    int x;
    // Item 1 is left-aligned at x 20 so its volume arrows fit. The other items are centred at x 88
    // (anchor 17 is TOP | HCENTER).
    if (item == 1) {
      anchor = 20;
      x = 20;
    }
    else {
      anchor = 17;
      x = 88;
    }
    int textX = x;
    int color = item == cursor ? 5 : 7;
    graphics.setClip(0, 0, 176, 208);
    byte[] label;
    int offset;
    int fontColor;
    int drawX;
    int baseY;
    int row;
    // Items above 1 are placed one row higher than their number. Rows are 20 pixels apart,
    // starting at y 71.
    if (item > 1) {
      label = texts[2 + item];
      offset = 0;
      fontColor = color;
      drawX = textX;
      baseY = 71;
      row = item - 1;
    }
    else {
      label = texts[2 + item];
      offset = 0;
      fontColor = color;
      drawX = textX;
      baseY = 71;
      row = item;
    }
    drawTextBytes(label, offset, fontColor, drawX, baseY + row * 20, anchor);
    switch (item) {
      case 1:
        {
          // Volume value with its left and right arrows
          int volumeText = 8 + volumeLevel / 33;
          // An unselected value uses colour 6, not the colour 7 of its label.
          if (color != 5) {
            color = 6;
          }
          graphics.setClip(0, 0, 176, 208);
          drawTextBytes(texts[volumeText], 0, color, 131, 71 + item * 20, 17);
          // Frames 30 and 31 are the highlighted arrows. Frames 32 and 33 are the plain ones.
          background.drawFrame(111, 71 + item * 20, 2, 3, item == cursor ? 30 : 32, 0);
          background.drawFrame(148, 71 + item * 20, 2, 3, item == cursor ? 31 : 33, 0);
          return;
        }
      default:
        return;
    }
  }

  private static void initArrows() {
    firstArrow.selectSprite(2);
    firstArrow.pendingImage = 3;
    firstArrow.setSequence(37);
    secondArrow.selectSprite(2);
    secondArrow.pendingImage = 3;
    secondArrow.setSequence(37);
  }
}
