import com.nokia.mid.ui.FullCanvas;

public final class GameEngine extends FullCanvas
  implements Runnable
{
  static byte mode2;
  static boolean paused2 = false;
  static boolean running2 = true;
  static boolean[] optionFlags = new boolean[7];
  static boolean visible = true;
  static boolean musicOn2 = true;
  static boolean active = true;
  static int frameCounter = 0;
  static int languageIndex = 0;
  static int levelIndex;
  static int frameCounter2;
  static int[] levelScores = new int[6];
  static long startTime;
  static int cursor;
  static short[] frameOffsets = {143, 36, 163, 172, 175, 177, 180, 
          183, 186, 190, 193, 196, 198, 202, 206, 210, 214, 
          217, 220, 225, 230};
  static byte[] initials;
  static int lives;
  static boolean[] unlocked = new boolean[4];
  static long[] timers = new long[4];
  static int frameDelta;
  static int score;
  static int lives3;
  static boolean dirty2 = false;
  static int menuIndex = 0;
  static int menuOffset = 0;
  static int menuCount = 0;
  static int selectedIndex = -1;
  static int selectedOffset = 0;
  static long selectTime = 0L;
  static String[] textLines = null;
  static SpriteAnimator[] actors = new SpriteAnimator[4];
  static SpriteAnimator spriteAnimator = new SpriteAnimator();
  static SpriteAnimator buttonYes = new SpriteAnimator();
  static SpriteAnimator effectQueue = new SpriteAnimator();
  static int offsetX;
  static int offsetY;
  static int animFrame2;
  static int attempts2;
  static int scrollY;
  static int bestIndex;
  static long startTime2;
  static int hitCount3 = 0;
  static boolean gameOver2 = false;
  static boolean animating = false;
  static int energy;
  static int damage;
  static int armor;
  static int ammo;
  static int bonus;
  static int lastPressed = -1;
  static int comboCount = 0;
  static int hitCount = 0;
  static int bonus2 = 1;
  static int combo = 0;
  static int bonusCount = 0;
  static int speed = 0;
  static int multiplier = 1;
  static int stageCount = 1;
  static int animPhase = 0;
  static boolean hasSavedGame;
  static int pageIndex = 0;
  static byte direction;
  static int spriteCount;
  static short[] itemTypes;
  static short[] tileData;
  static boolean[] carActive;
  static byte[] itemLevels;
  static long[] scores = new long[7];
  static byte creditLevel = 0;
  static int stateFlags;
  static int difficulty = 1;
  static boolean confirmed = false;
  static int delayTicks = 0;
  static boolean busy;
  static boolean bonusMode;
  static boolean doubleReward;
  static int chainCount;
  static boolean keyHeld;
  static int mode;
  static int blinkPhase;
  static byte actionCounter;
  static boolean[] reelFlags = new boolean[3];
  static byte multiplier2;
  static int cameraY;
  static int hitCount2;
  static boolean autoSave;
  static int lapTimer;
  static int bestTime;
  static int bumperCount;
  static int carIndex;
  static boolean canSkip;
  static boolean boostOn;
  static byte deathCount;
  static byte attempts;
  static boolean bossIntro;
  static boolean isSubmitted;
  static int ammo2;
  static boolean lastDragging;
  static int comboCount2;
  static int fuel;
  static boolean hasStarted;
  static boolean wasHolding;
  static int bonusPoints;
  static int actionCode;
  static int bonusPoints2;
  static boolean brakeOn;
  static int ammo3;
  static boolean[] actorBlocked = new boolean[4];
  static boolean[] actorFlags = new boolean[4];
  static boolean bonusTaken;
  static int blinkTimer;
  static int continueCount;
  static boolean[] pieceOn = new boolean[3];
  static long lastSeenTime;
  static boolean[] collected = new boolean[8];
  static boolean allFeaturesOn;
  static boolean[] menuFlags = new boolean[5];
  static int lastChoice = -1;
  static boolean[] menuOptionDone = new boolean[3];
  static boolean hasSave;
  static int difficulty2 = -1;
  static int drawPhase;
  static int[] countdown = new int[5];
  static boolean fireHeld2 = false;
  static int depth;
  static int cursorY;
  static byte[] keyStates = new byte[3];
  static String menuText;
  static String menuHint;
  static int activeUnits = 6;
  static int finalTicks;
  static int actorCount = 0;
  static int[] posX = new int[4];
  static int[] posY = new int[4];
  static int[] actorSpeed = new int[4];
  static int cursorIndex;
  static int clickedSlot;

  /**
   * Reaching the last level (tileData of the item type minus one) counts as done with or without
   * fire. Fire only adds the tile deactivation and per-index effects. Inactive entries always
   * return false.
   */
  private static boolean checkTaskDone(int idx, boolean fire)
  {
    if (carActive[idx])
    {
                if((itemLevels[idx]>=(tileData[itemTypes[idx]]-1)) && fire)
                {
                        deactivateTile(idx);
                    switch (idx)
                    {
                      case 18:
                      case 19:
                      case 20:
                      {
                        int i=0;
                        break;
                      }
                      case 21:
                      case 22:
                      case 23:
                      {
                        int i=0;
                        break;
                      }
                      case 37:
                          // Lights one cell from 56 upward for each death. Nothing is lit once
                          // deathCount reaches 3.
                          for(int i = 0; i<deathCount; i++)
                          {
                            if(deathCount<3) setCellProps(56 + i, 1, 0);
                          }
                          break;
                      default:
                          break;
                      }
                      return true;
                }
                else if(itemLevels[idx]>=(tileData[itemTypes[idx]]-1)) return true;
        }

        return false;
  }


  private static void beginLevel(int i, int j)
  {
    // The previous isSubmitted and hasStarted are copied before being cleared, so this order
    // matters. Screen 1 drops the submitted state instead of carrying it over.
    lastDragging = i == 1 ? false : isSubmitted;
    isSubmitted = false;
    wasHolding = hasStarted;
    hasStarted = false;
    brakeOn = false;
    mode = 1;
    setScreen(i);
    depth = j;
        drawGroupToggles(true);
    confirmed = true;
    confirmed = true;
    buttonYes.setSequence(72);
  }


  /**
   * actionCounter is a byte and wraps from 127 to -128. countdown[0] is not changed here, so the
   * prompt repeats on every tick until it becomes positive.
   */
  private static void processTick()
  {
    actionCounter++;
    if(countdown[0]<=0)
    {
        showPrompt(true,1);
        advanceStage2();
        setTile(72,false,true);

    }
  }

  private static void showStartScreen()
  {
    showMainMenu(false);
  }

  private static void showMainMenu(boolean flag)
  {
    saveActive();
    resetTiles(false);
    ammo2 = 0;
    fuel = 0;
    isSubmitted = false;
    bossIntro = true;
    hasStarted = false;
    drawPhase = 0;
    bonusPoints = 0;
    advanceStage2();
    setTile(60,true,true);
    showTaggedStyle(
        (new StringBuffer()).append("#C").append(bytesToString(116)).append("\n#C").append(bytesToString(117)).toString(),
        true,
        false,
        false,
        true);
    if(!flag)
      drawFrameBox(0, 164, 173, 164, 173);
    fireHeld2 = true;
    drawPhase = 9;
    mode = 9;
    setTimer(4,60);
    creditLevel = 2;
    setScreen(18);
  }

  private static void drawYellowPulse()
  {
      // Shifting by 6 turns 1/64-unit positions into pixels, so 640 becomes 10.
      initParticle(posX[0]>>6,posY[0]>>6,1,1,16776960,16750848,true,300,0,360,1000,0);
      animating=true;
  }

  private static void drawOrangePulse()
  {
      initParticle(posX[0]>>6,posY[0]>>6,1,1,16747008,16722432,true,300,0,360,1000,0);
     animating=true;

  }

  private static void showResultScreen(int i)
  {
    drawFrame(false);
    advanceStage2();
    setTile(32, true, false);

    playMidi(11,1,levelCap(11));
    drawScoreLabels(i);
    refreshPanel();
    autoSave = false;
    // Result 14 keeps the board as it is.
    if(i!=14) resetBoard();
  }

  private static void drawScoreLabels(int i)
  {
        hasSavedGame=false;
    setTimer(1,i==14?1:2);


    showTaggedFull((new StringBuffer()).append("#C<1").append(bytesToString(89).toLowerCase()).append(":>\n#C").append(formatNumber(scores[0])).toString(), true, false, false, false, true);
    // This tests the field mode, not the parameter i.
    if(mode!=14 && cameraY<=1)
    {
      showTaggedFull((new StringBuffer()).append("#C<1").append(bytesToString(69).toLowerCase()).append(">").append("\n").append("#C").append(formatNumber(lastSeenTime)).toString(), false, false, false, false, true);
    }
  }

  private static void drawGroupToggles(boolean flag)
  {
    if(flag)
      for(int i = 0; i < 3; i++)
        setCellProps(80 + i, reelFlags[i] ? 1 : 4, reelFlags[i] ? 1 : 0);

  }

  /**
   * bonusMode is applied after the toggle, so it overrides cell 32 when set.
   */
  private static void drawSoundToggle(int i)
  {
    setTimer(0,i);
      if(!bonusTaken) setCellProps(32, i==-1? 4 : 2, i==-1? 4 : 2);
      if(bonusMode)setCellProps(32,1,0);
  }

  /**
   * Shifts [a, b, c] to [b, c, a]. The first value is saved because the loop overwrites it.
   */
  private static void rotateLeft()
  {
    boolean flag = pieceOn[0];

    for(int i = 0; i < 2; i++)
      pieceOn[i] = pieceOn[i + 1];

    pieceOn[2] = flag;
        refreshSlots();
  }

  /**
   * Shifts [a, b, c] to [c, a, b]. The last value is saved for the same reason.
   */
  private static void rotateRight()
  {
    boolean flag = pieceOn[2];

    for(int i = 2; i > 0; i--)
      pieceOn[i] = pieceOn[i - 1];

    pieceOn[0] = flag;
        refreshSlots();
  }

private static void refreshSlots()
{
    int id=0;
        for(int i = 0; i < 3; i++)
        {
                setCellProps(id=slotToItemId(i + 23), pieceOn[i] ? 1 : 4, pieceOn[i] ? 1 : 0);
        }
}
  /**
   * i is a slot code starting at 23. flag forces the slot on; otherwise the slot flips.
   */
  private static void toggleSlot(int i, boolean flag)
  {
    int j = i - 23;
      int id=slotToItemId( i);
    if(j >= 0 && j <= 3)
    {
      pieceOn[j] = !pieceOn[j] || flag;
                 if(id!=-1)
               {
                      int a4=pieceOn[j] ? 4 : 9;
                      setCellProps(id,a4,a4==2?2:0);
               }
    }
  }
  /**
   * Only i == 1 marks the slots on, but every value is still passed through as the cell property.
   */
  private static void setAllSlots(int i)
  {
    int id=0;
        for(int k = 0; k < 3; k++)
        {
                id=slotToItemId(k + 23);
                pieceOn[k] = i == 1;
                setCellProps(id,i,i==2?2:0);
        }
  }
  /**
   * Leaves the number of filled slots in comboCount2 as a side effect.
   */
  private static boolean allSlotsFilled()
  {
        comboCount2=0;
        for(int i = 0; i < 3; i++) if(pieceOn[i]) comboCount2++;
        if(comboCount2==3) return true;
        return false;
  }

  /**
   * Maps slot codes 23, 24 and 25 to item ids 85, 86 and 87. Any other code gives -1.
   */
  private static int slotToItemId(int i)
  {
    switch(i)
    {
    case 23:
      return 85;

    case 24:
      return 86;

    case 25:
      return 87;
    default:
    return -1;
    }

  }

  /**
   * Writes three bytes, 1 for on and 0 for off, from offset i and returns the next free offset.
   * loadSlots reads them back in the same order.
   */
  private static int saveSlots(byte abyte0[], int i)
  {
    for(int j = 0; j < 3; j++)
      abyte0[i++] = pieceOn[j] ? (byte)1 : 0;

    return i;
  }

  private static int loadSlots(byte abyte0[], int i)
  {
    for(int j = 0; j < 3; j++)
    {
      pieceOn[j] = abyte0[i++] == 1;
      setCellProps(j, pieceOn[j] ? 4 : 9, (pieceOn[j] ? 4 : 9) == 2? 2 : 0);
    }

    return i;
  }

  private static void selectFlag(int i)
  {
    doubleReward = collected[i];
  }

  /**
   * Returns whether the feature was already collected. Flag chooses between the first-time message
   * and the repeat message. allFeaturesOn is recomputed over all eight entries.
   */
  private static boolean unlockFeature(int i, boolean flag)
  {
        int id=0;
        setCellProps(33+i,1,0);
    if(!collected[i] && flag)
      showIndexed("#C<2"+bytesToString(38)+"> "+bytesToString(42+i)+"\n" +
                        "#C<2"+bytesToString(40)+">", true, 0);
    else if(collected[i] && flag) showIndexed("#C"+bytesToString(142)+"\n#C"+bytesToString(143), true, 0);
    boolean flag1 = collected[i];
    collected[i] = true;
    allFeaturesOn = true;

    for(int j = 0; j < 8; j++)
      if(!collected[j])
        allFeaturesOn = false;

    return flag1;
  }
  /**
   * Advances difficulty2 by one per call, from -1 up to at most 2. The "<2" tag opens after the
   * current entry, and the closing ">" comes at the end of the hint.
   */
  private static int cycleMenuOption()
  {
    if(difficulty2 < 2)
    {
      difficulty2++;
      String menut="";
       for(int i = 0; i < 3; i++)
       {
            menut+=bytesToString(173+i);
            menut+=" ";
            if(difficulty2==i) menut+="<2";
       }
       menuHint=menut+=">";
      menuOptionDone[difficulty2] = true;
    }
    if(difficulty2==2) hasSave=true;
    return difficulty2;
  }

    private static void resetMenuOptions()
    {
            for(int i = 0; i < 3; i++)
            {
                    if(menuOptionDone[i]) menuOptionDone[i]=false;
            }
            hasSave=false;
            difficulty2=-1;
    }
    /**
     * The first call from -1 jumps to 1 with fixed text. Later calls advance by one up to 5, so
     * lastChoice - 1 stays within menuFlags.
     */
    private static int cycleDifficulty()
  {
    menuFlags[1]=true;
    if(lastChoice < 5)
    {
      String menut="";
      if(lastChoice == -1)
      {
        lastChoice = 1;
        menut ="<2S>K<2ULL>";
      } else
      {
       for(int i = 0; i < 5; i++)
       {
            menut+=bytesToString(176+i);
            menut+=" ";
            if(lastChoice==i) menut+="<2";
       }
       menut+=">";
          lastChoice++;
        menuFlags[0]=true;
      }
      menuText=menut;

      menuFlags[lastChoice-1]=true;
    }
    return lastChoice;
  }

  private static void clearFeatures()
  {
    for(int j = 0; j < 8; j++)
      if(collected[j])
      {
        setCellProps(33+j, 4, 0);
        collected[j] = false;
      }

    allFeaturesOn = false;
  }

  /**
   * Layout is 10 bytes: lastChoice, five menuFlags, difficulty2, then three menuOptionDone. A
   * lastChoice or difficulty2 of -1 is stored as byte -1, and loadMenuState sign-extends it back
   * to -1.
   */
  private static int saveMenuState(byte abyte0[], int k)
  {
    int j = 0;
    abyte0[k++] = (byte)lastChoice;
    for(j = 0; j < 5; j++) abyte0[k++] = menuFlags[j] ? (byte)1 : 0;
    abyte0[k++] = (byte)difficulty2;
    for(j = 0; j < 3; j++) abyte0[k++] = menuOptionDone[j] ? (byte)1 : 0;
    return k;
  }

  /**
   * Reads the same 10-byte layout that saveMenuState writes, so the two must change together.
   * hasSave ends true only when all three menuOptionDone bytes are 1.
   */
  private static int loadMenuState(byte abyte0[], int l)
  {
    int j;
    lastChoice = (int)abyte0[l++];
    for(j = 0; j < 5; j++) menuFlags[j] = abyte0[l++] == 1;
    hasSave=true;
    difficulty2 = (int)abyte0[l++];

      for(j = 0; j < 3; j++)
      {
            menuOptionDone[j] = abyte0[l++] == 1;
            if(!menuOptionDone[j]) hasSave=false;
      }
    return l;
  }

  private static int saveFeatures(byte abyte0[], int j)
  {
    for(int f = 0; f < 8; f++)
      abyte0[j++] = collected[f] ? (byte)1 : 0;

    return j;
  }

  /**
   * allFeaturesOn stays true only if all eight bytes are 1.
   */
  private static int loadFeatures(byte abyte0[], int j)
  {
    allFeaturesOn = true;
    for(int f = 0; f < 8; f++)
    {
      collected[f] = abyte0[j++] == 1;

        if(collected[f]) setCellProps(33+f, 1, 0);
            else allFeaturesOn = false;
    }

    return j;
  }

  /**
   * bonusPoints is capped at 4, and each accepted step adds 50000 to the score. The cleanup below
   * runs only on the step that reaches 4.
   */
  private static void advanceStage()
  {
    if(bonusPoints >= 4)
      return;
    bonusPoints++;
    dirty2 = true;
    playSfx(3, 1,100,scoreFor(3));
    addScore(50000L, creditLevel);
    if(bonusPoints == 4)
    {
      // Walks downward and stops before index 0, so actor 0 is never checked or removed.
      for(int i = actorCount - 1; i > 0; i--)
        if(actors[i].pendingImage == 21 && actors[i].frameNo < 2)
          removeActor(i);

        setCellProps(62, 2, 2);
            insertMessage(165, 5000, 43, 79, 8,54);
        showTagged(bytesToString(169),true,false);

        setScreen(23);
        setTimer(21,-1);
        setTimer(22,-1);
        setTimer(23,-1);
    }
  }

  /**
   * Counts up to 50 one step per call. Since the guard excludes 50, the ending block runs once and
   * later calls do nothing.
   */
  private static void onEndingSequence()
  {
    if(!gameOver2 && bonusPoints != 50)
    {
      if(bonusPoints < 50)
      {
        bonusPoints++;
        effectQueue.setSequence(1);
      }
      if(bonusPoints == 50)
      {
               insertMessage(165, 5000, 133, 138, 143,113);
          clearOverlay();
          setTileFlags(16, false, true);
          setFlagsMask(6291456);
          showTagged(bytesToString(193),true,false);
          runScriptStep();
          setScreen(23);
      }
      return;
    }
  }

  private static void drawHud()
  {
      resetTiles(true);

        int id=0;


        if(attempts>0)fillRange(106,attempts-1,1);

        for (int i = 0; i < 3; i++)
        {
                if (reelFlags[i])setCellProps(80+i, 1, 0);

        }

        // Once delayTicks exceeds 1, or confirmed is already set, confirmed latches true on
        // sequence 72. Otherwise delayTicks 0 gives sequence 70 with confirmed false, and 1 gives
        // 71 with confirmed true.
        if(delayTicks > 1 || confirmed)
        {
          confirmed=true;
          buttonYes.setSequence(72);
        }
        else
        {
                confirmed=delayTicks!=0;
                buttonYes.setSequence(70+delayTicks);
        }

        setCellProps(117,4,0);
        for(int i = 0; i < 3; i++) if(pieceOn[i]) setCellProps(85+i,1,0);

        if(canShowHint(0)) setTileFlags(29,false,true);

        if(blinkTimer>=2)
        {
                setTileFlags(16, false, true);

                setTimer(6,10);
        }
        else{
                deactivateTile(16);
        setTimer(6,-1);
        }

          for( int i = 0; i < continueCount; i++)
          {
                  setCellProps(88+i,1,0);
          }

          // A multiplier of 2 lights cell 58 and 3 lights cell 59. Values of 1 or below light
          // nothing.
          if(multiplier2>1)
          {
                setCellProps(58+(multiplier2-1)-1,1,0);
          }

          if(checkWin())
          {
                fillRange(98,0,1);
                fillRange(97,0,4);
          }
          else
          {
            fillRange(98,0,4);
                fillRange(97,0,1);
          }

          if((direction & 4) != 0)
          {
          setFlag(2, true);
          }
          if((direction & 2) != 0)
          {
          setFlag( 1, true);
          }

         for(int i = 0; i < 3; i++)
         {
                byte b=0;
                if( (b=keyStates[i]) != 0)
                {
                        // Key states above 3 are clamped to 3. Each key owns a group of four cells
                        // from 43, so key 1 starts at 47.
                        if((b=keyStates[i])>3) b=3;
                        fillRange(43+i*4,b-1,1);
                }
         }
         // Both death cells are cleared first and then relit. The count is capped at two cells, 56
         // and 57.
         for(int i = 0; i < 2; i++)
         {
                 setCellProps(56+i,4,0);
                if(i<deathCount)
                {
                        setCellProps(56+i,1,0);
                }
         }

        if(deathCount>0) setTileFlags(37,false,false);
        if(ammo3==1) setTileFlags(27,false,true);

        for(int i = 0; i < 8; i++)
        {
                if(collected[i]) setCellProps(33+i,1,0);
        }

        if(bonusMode) setCellProps(32,1,0);
        if(boostOn) setCellProps(29,2,2);
  }

  /**
   * Any actor found at 43, 79 other than i blocks the hint. The final case applies only when no
   * state flag bit is set.
   */
  private static boolean canShowHint(int i)
  {
    if(gameOver2)
      return false;

    if(findActor(43, 79) != i && findActor(43, 79) != -1)
      return false;

    if((stateFlags & 8) != 0)
      return true;

    if((stateFlags & 512) != 0 && activeUnits < 2)
      return true;
    if((stateFlags & 4) != 0 && bonusPoints >= 4)
      return true;

    return isSubmitted && stateFlags == 0;
  }

  private static void handleCommand(int j, int l, boolean flag)
  {
    // Commands other than 50 are dropped unless flag is set. During game over, only 12, 2 to 7, 41
    // and 50 get through.
    if(j != 50 && !flag)
      j = 0;

        if(gameOver2 && j!=12 && j !=50 && !(j<=7 && j>=2) && j!=41) j=0;


        if(j==12 || (j<=7 && j>=2) || j==32 || j==33 || j==35 || j==34 || j==30 || j ==69 || j == 80 || j==81 || j==56)
            keyHeld=false;

    switch(j)
    {
    case 12: // '\f'
      updateMenu2(l);
      return;

    case 18: // '\022'
      showIntro();
      return;

    case 22: // '\026'
        updateCountdown2();
      break;

    case 23: // '\027'
    case 24: // '\030'
    case 25: // '\031'
      updateLose(j, l);
      return;

    case 27: // '\033'
      drawSelection(l);
      return;

          case 28: // '\034'
            handleFire(l);
                return;

          case 29: // '\035'
            toggleHold();
          return;
        // Case 63 has no return, so it arms timer 20 and then runs drawPause with j still 63.
        case 63: // '?'
                  setTimer(20,1500);
        case 30: // '\036'
           drawPause(j);
          return;

          case 31: // '\037'
            updateCountdown();
            return;

          case 32: // ' '
            offerFirstPowerUp();
            return;
          case 33: // '!'
            openPowerMenu();
            return;
          case 34: // '"'
          case 35: // '#'
            playPurchaseFeedback(j, l);
              return;

          case 36: // '$'
          // Repeating command 36 toggles actionCode between 36 and -1.
          if(actionCode==j)
          {
                actionCode=-1;
                break;
          }
          actionCode=j;
          break;

        case 37: // '%'
            handleKeyRelease(j);

            return;


          case 38: // '&'
          case 39: // '\''
          case 40: // '('
              handleToggle(0,j);
            return;

          case 41: // ')'
            drawGameOver(l);
             return;

        case 42: // '*'
          announceRankUp();
          return;

          case 43: // '+'
           if((stateFlags&64)!=0) {
                clearMessages();
                playMidi(0,1,levelCap(0));
                resetMode(64,l);
                setMode(128);
                break;
           }
           if(mode==9 || mode==1 || busy) break;
           showOverlay(l,164,173,164,173,-2,0);
          return;

          case 44: // ','
            toggleFire(l);
             return;

          case 45: // '-'
             resetHold();
            return;
            case 46: // '.'
                toggleSpecial();
                return;

          case 47: // '/'
            drawPauseMenu(l);
           return;

          case 50: // '2'
              selectStage(l);
            return;

          case 51: // '3'
            announceSpecialUp();
            return;

          case 52: // '4'
            // The actor is blocked only when it is currently free and play allows it. Every other
            // case clears the block.
            if(!actorBlocked[l] && (stateFlags&64)==0 && mode!=9 && mode != 1 && !busy)
            {
              actorBlocked[l] = true;
            } else
            {
              actorBlocked[l] = false;
            }
            return;

          case 53: // '5'
            pressFire(l);
            return;

          case 54: // '6'
                    if ((stateFlags&64)!=0) break;
                if((((stateFlags&8)!=0)||( mode!=9 && mode != 1 && !busy)))
                {
                    if (!actorFlags[l])
                    {
                        actorFlags[l] = true;
                    } else {
                        actorFlags[l] =
                                false;
                    }
                    return;
                }
            break;
          case 55: // '7'
            releaseFire(l);
            return;

            case 56: // '8'
                 if(mode==1) break;
                  canSkip=false;

              return;

          case 57: // '9'
          case 58: // ':'
          case 59: // ';'
            playTransition(j, l);
            return;

          case 61: // '='
            updateLevelIntro(l);
           return;

          case 62: // '>'
          case 70: // 'F'
            bossIntro=true;
            fillRange(98,0,1);
            fillRange(97,0,4);
            return;

          case 64: // '@'
                releaseButton(l);
            return;

          case 69: // 'E'
            applyChoice(l);
            return;

          case 72: // 'H'
            setTileFlags(44, false, false);
            return;

          case 75: // 'K'
            triggerEvent();
            return;

          case 78: // 'N'
            updateBossPhase();
            return;

          case 80: // 'P'
          case 81: // 'Q'
            updateWin(j,l);
            return;

          case 88: // 'X'
            // Dividing by 1280 first truncates, so speeds below 1280 add nothing. For example,
            // 2560 gives 2 * 1000 = 2000; the trailing / 10 * 10 leaves multiples of 1000
            // unchanged.
            bonusPoints2 += actorSpeed[l] / 1280 * 1000 / 10 * 10;
            setTimer(19,2);
            return;

          case 89: // 'Y'
                // The slot is recorded even when boost is off and nothing else happens.
                clickedSlot=l;
                if(boostOn)
                {
                        if(mode==1 || mode==9 || (stateFlags&512)!=0 || (stateFlags&4)!=0) break;
                                setCellProps(29, 4,0);
                                boostOn=false;
                                drawFrameBox(l,83,210,83,210);
                                return;
                }
            break;

          case 99: // 'c'
            dismissMessage();
            return;

          default:
            break;

    }
  }
}
