import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose static fields hold the state of every screen. updateMenuState
 * advances one step per call and reads keys, where a negative entry triggers the matching action.
 */
public final class GameEngine extends FullCanvas implements Runnable
{
    static byte statusByte;
    public static boolean playMenuMusic = true;
    Image[] igpImages;
    static Image igpNewImage;
    static int igpPage = 0;
    static boolean igpConfirmExit = false;
    static boolean igpFirstRun = true;
    static int igpArrowOffset = 0;
    static int igpBlinkCounter = 0;
    /**
     * Filled with 13 entries in state 139, one per frame.
     */
    static String[] igpUrls = null;
    static boolean[] menuFlags = new boolean[7];
    static boolean igpDisabled = true;
    static boolean igpShowArrows = true;
    static boolean igpRedraw = true;
    static int igpListSizeA = 0;
    static int igpListSizeB = 0;
    static int igpListSelection = 0;
    /**
     * languageIndex indexes this array, and the language screen uses its row numbers as indices
     * into it.
     */
    static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES", "BR"};
    static int languageIndex = 0;
    static boolean chooseLanguage = false;
    static int auxState;
    static int[] slotValues = new int[6];
    static int resumeState;
    /**
     * Each value is the index of a topic title string. The topic's pages follow it in strings, and
     * entry 1 is a separator.
     */
    static short[] helpTopics =
    {
        143, 36, 163, 172, 175, 177, 180, 183, 186, 190, 193, 196, 198, 202, 206, 210, 214, 217, 220, 225, 230
    };
    static int frameTime;
    static int auxCounter = 0;
    static int subState = 0;
    static int savedSelection = -1;
    static boolean needsRedraw = false;
    static long[] highScores = null;
    static String[] highScoreNames = null;
    static SpriteData[] spriteSlots = null;
    static FrameDrawer menuAnim = new FrameDrawer();
    static FrameDrawer cursorAnim = new FrameDrawer();
    static FrameDrawer fontAnim = new FrameDrawer();
    static int textWidth;
    static int itemCount;
    static int itemIndex;
    static int charPos;
    static int scrollY;
    static int offsetY;
    static long menuStartTime;
    static String tempText;
    static long pendingTime = -1L;
    static int pendingLevel = -1;
    static int helpTop = 0;
    static int helpRow = 0;
    static int helpScrollDir = 1;
    static int helpSelection = 0;
    static int levelNumber = 0;
    static int playerCount = 1;
    static int saveSlot = 1;
    static int volumeSetting;
    static boolean[] soundLoaded = new boolean[14];
    static int textMode;
    static int spriteCount;
    static boolean gameInProgress;
    static int menuIndex;
    static int stepCount;
    static int panelChanged;
    static long logoEndTime = -32768L;
    static int ballCount;
    static int bonusCount;
    static int tiltCount;
    static int livesLeft = 2;
    static int pauseTimer;
    /**
     * Takes the values 0, 33, 66 and 99.
     */
    static int volume = 99;
    static int currentSound = -1;
    static int flushCount;
    static int soundTimer;
    static long messageTime;
    static byte[][] strings;
    static Image[] images;
    static int screenLayout;
    static boolean canProceed;
    static int panelHeight;
    static boolean wasInterrupted;
    static boolean bufferActive;
    static int frameCount;
    static boolean bufferDirty;
    static int state;
    static int returnState;
    static int nextState;
    static long currentTime;
    static Graphics graphics;
    static int eventParam;
    static byte[] keys;

    // Advances the logo, loading, menu, options, help and more-games screens by one step.
    private void updateMenuState()
    {
        int newState;
        switch (state)
        {
            case 0:
                state = 1;
                return;
            case 1:
                // A negative result leaves the state at 1, so the load is tried again on the next
                // frame.
                if (loadVideo("/VIDEO_LOGO.pak", 0) < 0)
                {
                    return;
                }
                clearScreen(0);
                setupBackground(0, 0, 80, 2, 1, 2, 2);
                state = 2;
                // The logo stays for at least 3 seconds, and until canProceed is set.
                logoEndTime = System.currentTimeMillis() + 3000L;
                prepareMedia();
                return;
            case 2:
                // An interruption restarts the logo from state 1.
                if (wasInterrupted)
                {
                    state = 1;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                }
                if (canProceed && System.currentTimeMillis() > logoEndTime)
                {
                    loadSprites("/SPRITE.pak", 4, 6, 0);
                    state = 3;
                    return;
                }
                return;
            case 3:
                state = 4;
                return;
            case 4:
                clearScreen(6291456);
                setupBackground(6, 13, 67, 1, 1, 1, 1);
                state = 5;
                subState = 0;
                return;
            case 5:
                if (wasInterrupted)
                {
                    state = 4;
                    return;
                }
                // Loading steps run only on frames that flush the screen, one step per frame;
                // steps 0 to 9 and any step above 21 do nothing. subState still advances on every
                // frame.
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                    // one loading step per frame
                    switch (subState)
                    {
                        case 10:
                            loadTableData();
                            break;
                        case 11:
                            if (highScoreNames != null)
                            {
                                highScoreNames = null;
                                highScoreNames = new String[3];
                            }
                            break;
                        case 12:
                            if (spriteSlots == null)
                            {
                                spriteSlots = new SpriteData[16];
                            }
                            break;
                        case 13:
                            if (highScores != null)
                            {
                                highScores = null;
                                highScores = new long[3];
                            }
                            break;
                        case 14:
                            loadFontData(8, 5);
                            break;
                        case 15:
                            fontAnim.setSprite(8);
                            break;
                        case 16:
                            loadSprites("/SPRITE.pak", 5, 5, 0);
                            break;
                        case 17:
                            initTable();
                            break;
                        case 18:
                            refreshText(0);
                            break;
                        case 19:
                            // images[6] refers to the same image as slot 5; case 137 sets up the
                            // same sharing again.
                            images[6] = images[5];
                            break;
                        case 20:
                            loadSprites("/SPRITE.pak", 7, 5, 2);
                            break;
                        case 21:
                            loadSprites("/SPRITE.pak", 3, 3, 0);
                            break;
                        default:
                            break;
                    }
                }
                subState++;
                // The game continues only after step 21 and once canProceed is set.
                if (canProceed && subState > 21)
                {
                    state = 6;
                    return;
                }
                return;
            case 6:
                // This requires spriteSlots to exist, and it is allocated in loading step 12.
                for (int i = 0; i < 16; i++)
                {
                    spriteSlots[i] = null;
                }
                state = 113;
                return;
            case 7:
                clearScreen(0);
                setupBackground(12, 0, 80, 2, 1, 2, 2);
                flushScreen();
                subState = 0;
                state = 8;
                return;
            case 8:
                if (wasInterrupted)
                {
                    state = 7;
                    return;
                }
                if (updateVideo() == -1)
                {
                    state = 9;
                    return;
                }
                return;
            case 9:
                flushScreen();
                syncSettings(false, -1);
                if (chooseLanguage)
                {
                    state = 10;
                    subState = 0;
                    chooseLanguage = false;
                    return;
                }
                state = 140;
                return;
            case 10:
                if (wasInterrupted)
                {
                    subState = 0;
                }
                if (subState == 0)
                {
                    fillArea(0, 0, 176, 208, 6291456);
                    drawString("SELECT LANGUAGE", 0, 5, 88, 6, 17);
                    subState++;
                    return;
                }
                if (subState == 1)
                {
                    subState = 0;
                    state = 11;
                    needsRedraw = true;
                    return;
                }
                return;
            case 11:
                if (wasInterrupted)
                {
                    state = 10;
                    subState = 0;
                    clearScreen(0);
                }
                flushScreen();
                if (needsRedraw)
                {
                    graphics.setClip(0, 0, 176, 208);
                    fillArea(0, 22, 176, 208, 6291456);
                    drawSelectionBar(18, 158, 32, 20, 13, subState, true);
                    drawText(strings[12], 0, 6, 88, 34, 17);
                    drawText(strings[13], 0, 6, 88, 54, 17);
                    drawText(strings[11], 0, 6, 88, 74, 17);
                    drawText(strings[14], 0, 6, 88, 94, 17);
                    drawText(strings[15], 0, 6, 88, 114, 17);
                    drawText(strings[16], 0, 6, 88, 134, 17);
                    needsRedraw = false;
                }
                graphics.setClip(0, 0, 176, 208);
                drawSoftkey(" ", false);
                drawSoftkey(new String(strings[6]), true);
                if (keys[1] < 0)
                {
                    // Up and down wrap between rows 0 and 5.
                    subState = subState > 0 ? subState - 1 : 5;
                    needsRedraw = true;
                    return;
                }
                if (keys[2] < 0)
                {
                    subState = subState < 5 ? subState + 1 : 0;
                    needsRedraw = true;
                    return;
                }
                if (keys[5] >= 0 && keys[14] >= 0)
                {
                    return;
                }
                // The row number is used directly as languageIndex, so the rows drawn above must
                // follow the order of languageCodes.
                languageIndex = subState;
                loadLanguage(languageCodes[languageIndex]);
                refreshText(0);
                syncSettings(true, -1);
                needsRedraw = true;
                subState = 0;
                state = 12;
                return;
            case 12:
                state = 140;
                return;
            case 13:
                state = 14;
                fillArea(0, 0, 176, 208, 6291456);
                setupBackground(0, 0, 42, 2, 1, 2, 2);
                flushScreen();
                graphics.setClip(0, 0, 176, 208);
                drawText(strings[10], 0, 5, 88, 150, 17);
                drawText(strings[0], 0, 5, 2, 210, 36);
                drawText(strings[1], 0, 5, 174, 210, 40);
                return;
            case 14:
                if (wasInterrupted)
                {
                    state = 13;
                    return;
                }
                // keys[13] on its own turns the sound off. keys[5] or keys[14] sets the volume to
                // 66; both choices show string 140.
                if (keys[5] >= 0 && keys[14] >= 0)
                {
                    if (keys[13] < 0)
                    {
                        setVolume(0);
                        state = 15;
                        drawText(strings[140], 0, 6, 88, 173, 17);
                        return;
                    }
                    return;
                }
                state = 15;
                setVolume(66);
                drawText(strings[140], 0, 6, 88, 173, 17);
                return;
            case 15:
                syncSettings(true, -1);
                stopAllSounds();
                subState = 0;
                state = 118;
                return;
            case 16:
                if (wasInterrupted)
                {
                    subState = 0;
                }
                // Building the menu takes one step per frame. An interruption restarts the build
                // from step 0.
                switch (subState)
                {
                    case 0:
                        itemCount = 0;
                        // Sound 9 starts only if it is not already playing and playMenuMusic is
                        // set.
                        if (currentSound != 9 && !wasInterrupted && playMenuMusic)
                        {
                            playSound(9, 1, soundDuration(9));
                        }
                        subState++;
                        return;
                    case 1:
                        cursorAnim.setSprite(2);
                        cursorAnim.mode = 3;
                        cursorAnim.setAnimation(28);
                        System.gc();
                        subState++;
                        return;
                    case 2:
                        setupBackground(6, 0, 156, 2, 1, 2, 2);
                        subState++;
                        return;
                    case 3:
                        fillArea(0, 0, 176, 208, 6291456);
                        drawText(strings[24], 0, 5, 88, 6, 17);
                        subState++;
                        return;
                    case 4:
                        images[19] = null;
                        System.gc();
                        subState = 0;
                        state = 18;
                        needsRedraw = true;
                        try
                        {
                            // Any record in this store clears igpFirstRun, which stops the ig_new
                            // image from being loaded. Case 134 writes that record the first time
                            // the more-games screen is opened.
                            RecordStore store = RecordStore.openRecordStore("kingkongpinballigp", true);
                            if (store.getNumRecords() != 0)
                            {
                                igpFirstRun = false;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if (igpFirstRun && !igpDisabled)
                        {
                            try
                            {
                                igpNewImage = Image.createImage("/ig_new");
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        menuStartTime = System.currentTimeMillis();
                        System.gc();
                        drawMainMenu();
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                if (wasInterrupted)
                {
                    // An interruption rebuilds the menu through state 16 and keeps the current row
                    // in savedSelection.
                    state = 16;
                    savedSelection = subState;
                    subState = 0;
                    clearScreen(0);
                }
                if (keys[1] < 0)
                {
                    if (subState > 0)
                    {
                        subState = subState - 1;
                    }
                    else
                    {
                        subState = 6;
                        // With the more-games entry hidden, the menu has rows 0 to 5, so wrapping
                        // up from the top lands on 5 instead of 6.
                        if (igpDisabled)
                        {
                            subState = 5;
                        }
                    }
                    needsRedraw = true;
                }
                else if (keys[2] < 0)
                {
                    // Going down wraps from 6 to 0, and from 5 to 0 when the more-games row is
                    // hidden.
                    subState = subState < 6 ? subState + 1 : 0;
                    if (igpDisabled && subState >= 6)
                    {
                        subState = 0;
                    }
                    needsRedraw = true;
                }
                else if (keys[5] < 0 || keys[14] < 0)
                {
                    if (subState == 0 && subState == 1)
                    {
                        resetGame();
                    }
                    if (subState == 0 || subState == 1)
                    {
                        playEffect(2, 1, 100, effectDuration(2));
                    }
                    // without the more-games entry every later item moves up by one
                    if (subState >= 2 && igpDisabled)
                    {
                        // The more-games entry is row 2. When it is hidden, every visible row from
                        // 2 on is shifted up by one to reach the right case below; visible row 5
                        // then runs case 6.
                        subState++;
                    }
                    switch (subState)
                    {
                        case 0:
                            playMenuMusic = true;
                            playerCount = 1;
                            state = 37;
                            break;
                        case 1:
                            playMenuMusic = true;
                            playerCount = 2;
                            state = 37;
                            break;
                        case 2:
                            returnState = 16;
                            state = 134;
                            subState = 0;
                            break;
                        case 3:
                            state = 19;
                            break;
                        case 4:
                            nextState = 76;
                            state = 114;
                            returnState = 16;
                            break;
                        case 5:
                            returnState = 16;
                            state = 24;
                            break;
                        case 6:
                            returnState = 16;
                            state = 28;
                            break;
                        default:
                            break;
                    }
                    subState = 0;
                }
                if (state != 18)
                {
                    return;
                }
                drawMainMenu();
                return;
            case 19:
                itemCount = 0;
                setupBackground(6, 0, 156, 2, 1, 2, 2);
                fillArea(0, 0, 176, 208, 6291456);
                subState = 0;
                state = 20;
                drawText(strings[28], 0, 5, 88, 6, 17);
                cursorAnim.setSprite(2);
                cursorAnim.mode = 3;
                cursorAnim.setAnimation(28);
                needsRedraw = true;
                return;
            case 20:
            {
                if (wasInterrupted)
                {
                    state = 19;
                    savedSelection = subState;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                }
                // option 1 does not exist and is skipped
                if (keys[1] < 0)
                {
                    if (subState > 0)
                    {
                        subState--;
                        if (subState == 1)
                        {
                            subState = subState - 1;
                        }
                    }
                    else
                    {
                        subState = 4;
                    }
                    needsRedraw = true;
                }
                else if (keys[2] < 0)
                {
                    if (subState < 4)
                    {
                        subState++;
                        if (subState == 1)
                        {
                            subState = subState + 1;
                        }
                    }
                    else
                    {
                        subState = 0;
                    }
                    needsRedraw = true;
                }
                else if (keys[5] < 0 || keys[14] < 0)
                {
                    switch (subState)
                    {
                        case 2:
                            loadLanguage(languageCodes[languageIndex]);
                            refreshText(0);
                            needsRedraw = true;
                            state = 19;
                            return;
                        case 3:
                            state = 21;
                            break;
                        case 4:
                            state = 70;
                            subState = 0;
                            break;
                        default:
                            break;
                    }
                }
                switch (subState)
                {
                    case 0:
                        if (keys[3] < 0)
                        {
                            // Volume steps through 0, 33, 66 and 99 and wraps at both ends. Each
                            // change is applied, clicked and stored at once through setVolume,
                            // playEffect and syncSettings.
                            volume -= 33;
                            if (volume < 0)
                            {
                                volume = 99;
                            }
                            setVolume(volume);
                            needsRedraw = true;
                            playEffect(2, 1, 100, effectDuration(2));
                            syncSettings(true, -1);
                            break;
                        }
                        if (keys[4] < 0)
                        {
                            volume += 33;
                            if (volume > 99)
                            {
                                volume = 0;
                            }
                            setVolume(volume);
                            needsRedraw = true;
                            playEffect(2, 1, 100, effectDuration(2));
                            syncSettings(true, -1);
                        }
                        break;
                    case 2:
                        if (keys[3] < 0)
                        {
                            languageIndex--;
                            if (languageIndex < 0)
                            {
                                languageIndex = languageCodes.length - 1;
                            }
                        }
                        else
                        {
                            if (keys[4] >= 0)
                            {
                                break;
                            }
                            languageIndex++;
                            if (languageIndex >= languageCodes.length)
                            {
                                languageIndex = 0;
                            }
                        }
                        needsRedraw = true;
                        syncSettings(true, -1);
                        break;
                    default:
                        break;
                }
                if (needsRedraw)
                {
                    // A row saved before an interruption is restored on the next redraw.
                    if (savedSelection != -1)
                    {
                        subState = savedSelection;
                        savedSelection = -1;
                    }
                    fillArea(0, 22, 176, 156, 6291456);
                    graphics.setClip(0, 0, 176, 208);
                    menuAnim.drawFrame(0, 22, 12, 12, 0, 0);
                    if (screenLayout == 1)
                    {
                        fillArea(129, 190, 175, 204, 6291456);
                    }
                    drawSelectionBar(18, 158, subState == 0 ? 52 : 32, 20, 13, subState, true);
                }
                graphics.setClip(0, 0, 176, 208);
                // The volume row uses y 52. Rows 2, 3 and 4 give 34 + 20 * row - 2, that is 72, 92
                // and 112, two pixels above their text.
                int cursorY = subState == 0 ? 52 : 34 + subState * 20 - 2;
                cursorAnim.draw(4, cursorY);
                cursorAnim.draw(158, cursorY);
                if (needsRedraw)
                {
                    drawText(strings[17], 0, 5 + (subState == 0 ? 0 : 2), 22, 54, 20);
                    // The four volume steps map to strings 20 to 23; any other value shows string
                    // 23.
                    int volumeText = volume == 0 ? 20 : volume == 33 ? 21 : volume == 66 ? 22 : 23;
                    int font;
                    if (subState == 0)
                    {
                        font = 5;
                    }
                    else
                    {
                        if (volume != 0)
                        {
                            drawText(strings[23], 0, 7, 131, 54, 17);
                        }
                        font = 6;
                    }
                    drawText(strings[volumeText], 0, font, 131, 54, 17);
                    menuAnim.drawFrame(110, 54, 0, 4, subState == 0 ? 4 : 0, 0);
                    menuAnim.drawFrame(149, 54, 0, 4, subState == 0 ? 5 : 1, 0);
                }
                if (needsRedraw)
                {
                    drawText(strings[19], 0, 5 + (subState == 2 ? 0 : 2), 22, 74, 20);
                    drawString(languageCodes[languageIndex], 0, 5 + (subState == 2 ? 0 : 1), 131, 74, 17);
                    menuAnim.drawFrame(110, 74, 0, 4, subState == 2 ? 4 : 0, 0);
                    menuAnim.drawFrame(149, 74, 0, 4, subState == 2 ? 5 : 1, 0);
                    drawText(strings[32], 0, 5 + (subState == 3 ? 0 : 2), 88, 94, 17);
                    drawText(strings[34], 0, 5 + (subState == 4 ? 0 : 2), 88, 114, 17);
                }
                graphics.setClip(0, 0, 176, 208);
                drawSoftkey(new String(strings[2]), false);
                drawSoftkey(subState > 1 ? new String(strings[6]) : " ", true);
                needsRedraw = false;
                // The language is reloaded on leaving, so a change made with left and right in the
                // language row takes effect here or when that row is selected. Clearing
                // playMenuMusic stops case 16 from starting the menu music again.
                if (keys[13] < 0)
                {
                    loadLanguage(languageCodes[languageIndex]);
                    refreshText(0);
                    state = 16;
                    playMenuMusic = false;
                    subState = 0;
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                return;
            }
            case 21:
                setupBackground(6, 0, 150, 2, 1, 2, 2);
                fillArea(0, 0, 176, 208, 6291456);
                tempText = new String(strings[32]);
                drawString(tempText.toUpperCase(), 0, 5, 88, 4, 17);
                tempText = null;
                itemIndex = 0;
                newState = 22;
                break;
            case 22:
                if (wasInterrupted)
                {
                    state = 21;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                }
                fillArea(0, 16, 176, 150, 6291456);
                graphics.setClip(0, 0, 176, 208);
                // itemIndex cycles through 0 to 3, so itemIndex >> 1 shows animation frame 0 twice
                // and then frame 1 twice.
                menuAnim.drawFrame(0, 16, 12, 12, 0, itemIndex >> 1);
                itemIndex++;
                itemIndex %= 4;
                // best score first
                for (int i = 0; i < 3; i++)
                {
                    drawText(strings[112 + i], 0, 5, 40, 38 + i * 30, 24);
                    // highScores and highScoreNames must each hold 3 entries, with the best at
                    // index 2; row i shows entry 2 - i.
                    drawString(highScoreNames[2 - i].toUpperCase(), 4, 5, 40, 50 + i * 30, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(40, 38 + i * 30, 129, 1);
                    tempText = Long.toString(highScores[2 - i]);
                    drawString(formatNumber(tempText, ","), 1, 5, 170, 42 + i * 30, 24);
                }
                drawSoftkey(new String(strings[2]), false);
                drawSoftkey(" ", true);
                if (keys[13] < 0)
                {
                    newState = 19;
                    break;
                }
                return;
            case 24:
                // After an interruption, scrollY is kept so the credits resume where they were;
                // otherwise they start at 102.
                if (resumeState != 25)
                {
                    scrollY = 102;
                }
                else
                {
                    resumeState = -1;
                }
                setupBackground(6, 0, 156, 2, 1, 2, 2);
                fillArea(0, 0, 176, 208, 6291456);
                tempText = new String(strings[33]);
                drawString(tempText.toUpperCase(), 0, 5, 88, 4, 17);
                refreshText(2);
                itemIndex = 0;
                newState = 25;
                break;
            case 25:
                if (wasInterrupted)
                {
                    refreshText(0);
                    state = 24;
                    resumeState = 25;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                }
                fillArea(0, 16, 176, 156, 6291456);
                menuAnim.drawFrame(0, 16, 12, 12, 0, itemIndex >> 1);
                // Stepping by 2 makes the frame alternate 0, 1 on every frame, twice as fast as on
                // the other screens.
                itemIndex += 2;
                itemIndex %= 4;
                // The text moves up 4 pixels per frame and starts again at 102 once scrollY
                // reaches -1700 or below. Only lines whose y lies strictly between 12 and 132 are
                // drawn.
                if (scrollY <= -1700)
                {
                    scrollY = 102;
                }
                scrollY -= 4;
                graphics.setClip(6, 22, 164, 100);
                offsetY = -1;
                for (int i = 0; i < creditLines.length; i++)
                {
                    // An entry of -1 is a blank line. offsetY keeps the previous entry, so the
                    // first line, every line after a blank and line 1 use font 7, and the rest use
                    // font 5. Line 3 gets the MIDlet-Version property appended.
                    if (creditLines[i] != -1)
                    {
                        tempText = new String(strings[creditLines[i]]);
                        if (i == 3)
                        {
                            tempText = tempText + GloftKKPB.instance.getAppProperty("MIDlet-Version");
                        }
                        if (22 + i * 15 + scrollY > 12 && 22 + i * 15 + scrollY < 132)
                        {
                            drawString(tempText.toLowerCase(), 0, offsetY != -1 && i != 1 ? 5 : 7, 88, 22 + i * 15 + scrollY, 17);
                        }
                    }
                    offsetY = creditLines[i];
                }
                if (keys[13] < 0)
                {
                    state = 26;
                }
                graphics.setClip(0, 0, 176, 208);
                drawSoftkey(" ", true);
                drawSoftkey(new String(strings[103]), false);
                return;
            case 26:
                state = returnState;
                tempText = null;
                refreshText(0);
                System.gc();
                return;
            case 27:
                subState = 8;
                newState = 29;
                break;
            case 28:
                // The question shown is chosen by subState: case 27 uses 8 and case 28 uses 7.
                // States 30 and 31 use the same number to decide what follows.
                subState = 7;
                newState = 29;
                break;
            case 29:
                graphics.setClip(0, 0, 176, 208);
                clearScreen(0);
                fillArea(0, 0, 176, 208, 6291456);
                offsetY = 0;
                state = 30;
                stopAllSounds();
                return;
            case 30:
            {
                if (wasInterrupted)
                {
                    newState = 29;
                    break;
                }
                int rightLabel;
                int leftLabel;
                int message;
                if (returnState != 33)
                {
                    rightLabel = 1;
                    leftLabel = 0;
                    message = subState;
                }
                else
                {
                    rightLabel = 14;
                    leftLabel = 13;
                    // When the question comes from state 33, the message is picked from 7, 5 or 6,
                    // and the softkeys use strings 13 and 14 instead of 0 and 1.
                    message = subState == 7 ? 7 : subState == 36 ? 5 : 6;
                }
                drawText(strings[message], 0, 5, 88, 94, 17);
                drawText(strings[rightLabel], 0, 5, 174, 206, 40);
                drawText(strings[leftLabel], 0, 5, 2, 206, 36);
                if (keys[5] >= 0 && keys[14] >= 0)
                {
                    if (keys[13] < 0)
                    {
                        if (subState != 36 && subState != 7 && state != 20)
                        {
                            playEffect(2, 1, 100, effectDuration(2));
                        }
                        // a negative sub state means the question was declined
                        subState *= -1;
                        newState = 31;
                        break;
                    }
                    return;
                }
                // An accepted question stops a running game before this screen is left.
                if (gameInProgress)
                {
                    stopGame();
                    postEvent(256, eventParam);
                    unloadResource(29, 4, 0);
                }
                if (subState != 36 && subState != 7)
                {
                    playEffect(2, 1, 100, effectDuration(2));
                }
                // Only subState 36 goes to state 36; 7 and 8 go on through state 31.
                newState = subState == 36 ? 36 : 31;
                break;
            }
            case 31:
                // A declined question only clears the softkey strip and returns to returnState.
                if (subState < 0)
                {
                    state = returnState;
                    subState = 0;
                    fillArea(0, 180, 176, 208, 6291456);
                    return;
                }
                if (wasInterrupted)
                {
                    graphics.setClip(0, 0, 176, 208);
                    clearScreen(0);
                    fillArea(0, 0, 176, 208, 6291456);
                    state = 31;
                }
                fillArea(0, 180, 176, 208, 6291456);
                graphics.setClip(0, 0, 176, 208);
                drawText(strings[78], 0, 6, 88, 156, 17);
                // subState 8 rebuilds the menu over several frames, one step per frame counted by
                // offsetY from 0. Step 4 repeats until the menu video loads. Any other accepted
                // question saves the settings and sets the state to -1.
                if (subState == 8)
                {
                    switch (offsetY)
                    {
                        case 0:
                            fillArea(0, 180, 176, 208, 6291456);
                            graphics.setClip(0, 0, 176, 208);
                            drawText(strings[78], 0, 6, 88, 156, 17);
                            resetLevel();
                            pendingLevel = -1;
                            setGameActive(false);
                            startGame();
                            syncSettings(true, saveSlot);
                            break;
                        case 1:
                            releaseResources();
                            break;
                        case 2:
                            loadFontData(0, 4);
                            break;
                        case 3:
                            loadSprites("/SPRITE.pak", 4, 6, 0);
                            break;
                        case 4:
                            canProceed = true;
                            if (loadVideo("/VIDEO_MENU.pak", 0) < 0)
                            {
                                return;
                            }
                            refreshText(0);
                            subState = 0;
                            state = 16;
                            break;
                        default:
                            break;
                    }
                    offsetY++;
                    graphics.setColor(16578560);
                    // After steps 0 to 3, offsetY is 1 to 4; after the last step it is 5. offsetY
                    // >> 2 is therefore 0 for the first three frames and 1 from the fourth, so the
                    // bar is either empty or a full 176 pixels wide.
                    graphics.fillRect(0, 178, 1000 * (offsetY >> 2) * 176 / 1000, 2);
                    return;
                }
                clearScreen(0);
                syncSettings(true, saveSlot);
                newState = -1;
                break;
            case 32:
                subState = 36;
                newState = 29;
                break;
            case 37:
                prepareGame(false);
                System.gc();
                nextState = 43;
                newState = 114;
                break;
            case 70:
                setupBackground(6, 0, 150, 2, 1, 2, 2);
                fillArea(0, 0, 176, 208, 6291456);
                tempText = new String(strings[34]);
                drawString(tempText.toUpperCase(), 0, 5, 88, 4, 17);
                tempText = null;
                itemIndex = 0;
                newState = 71;
                break;
            case 71:
                if (wasInterrupted)
                {
                    state = 70;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    flushScreen();
                }
                fillArea(0, 16, 176, 150, 6291456);
                graphics.setClip(0, 0, 176, 208);
                menuAnim.drawFrame(0, 16, 12, 12, 0, itemIndex >> 1);
                itemIndex++;
                itemIndex %= 4;
                for (int i = 0; i < 5; i++)
                {
                    offsetY = 0;
                    // subState 0 and 1 are two pages, switched with select.
                    if (subState == 1)
                    {
                        if (i == 4)
                        {
                            drawString(" \n" + getString(134).toUpperCase(), 0, 5, 88, 8, 17);
                        }
                        offsetY = drawText(strings[129 + i], 0, 5, 10, 35 + i * 20, 20);
                    }
                    else
                    {
                        if (i == 3)
                        {
                            // The label in row 3 is shifted 44 pixels right, and its dots start
                            // after that shift.
                            offsetY = 44;
                        }
                        drawText(strings[119 + i], 0, 5, 36 + offsetY, 35 + i * 20, 24);
                    }
                    textWidth = drawText(strings[124 + i], 0, 5, 162, 35 + i * 20, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 176, 208);
                    // dotted line between the label and its value
                    for (charPos = offsetY; charPos < 162 - (subState == 0 ? 36 : 10) - textWidth - 3; charPos += 2)
                    {
                        // Stepping charPos by 2 and drawing only when charPos % 4 >= 2 gives 2
                        // pixels on, 2 off. The line stops 3 pixels before the value; on page 0, a
                        // 30-pixel value ends it at 162 - 36 - 30 - 3 = 93.
                        if (charPos % 4 >= 2)
                        {
                            graphics.fillRect((subState == 0 ? 36 : 10) + charPos, 35 + i * 20, 2, 1);
                        }
                    }
                }
                drawSoftkey(new String(strings[2]), false);
                drawSoftkey(new String(strings[142]), true);
                if (keys[5] < 0 || keys[14] < 0)
                {
                    subState++;
                    if (subState > 1)
                    {
                        subState = 0;
                    }
                }
                if (keys[13] < 0)
                {
                    newState = 72;
                    break;
                }
                return;
            case 72:
                newState = 19;
                break;
            case 73:
                subState = 0;
                clearPanel(true);
                state = 74;
                panelHeight = 0;
                showPanel(true, false, 141, -1);
                return;
            case 74:
            {
                if (wasInterrupted)
                {
                    showPanel(true, false, 141, -1);
                    return;
                }
                // entries look like "title#picture|height$"
                tempText = new String(strings[144 + subState]);
                textWidth = tempText.indexOf('#');
                itemCount = tempText.indexOf('|');
                panelChanged = tempText.indexOf('$');
                itemIndex = 0;
                // Without a '$', the height runs to the end of the entry. Without a '|', the
                // height stays 0.
                if (panelChanged == -1)
                {
                    if (itemCount != -1)
                    {
                        itemIndex = Integer.parseInt(tempText.substring(itemCount + 1));
                    }
                }
                else if (itemCount != -1)
                {
                    itemIndex = Integer.parseInt(tempText.substring(itemCount + 1, panelChanged));
                }
                // The panel height is capped at 118 pixels, whatever the entry says.
                if (itemIndex > 118)
                {
                    itemIndex = 118;
                }
                int picture = 0;
                if (textWidth != -1)
                {
                    picture = Integer.parseInt(tempText.substring(textWidth + 1, itemCount));
                }
                // The panel speed scales with frameTime: with a frameTime of 100, 180 * 100 >> 12
                // is 4 pixels per frame. Snapping to the target once the gap is smaller than a
                // step keeps the height from overshooting and swinging back.
                int step = 180 * frameTime >> 12;
                panelChanged = 0;
                if (panelHeight < itemIndex)
                {
                    panelHeight = itemIndex - panelHeight < step ? itemIndex : panelHeight + step;
                    panelChanged = 1;
                }
                if (panelHeight > itemIndex)
                {
                    panelHeight = panelHeight - itemIndex < step ? itemIndex : panelHeight - step;
                    panelChanged = 1;
                }
                drawPanel(false, panelChanged == 0);
                fillHeader(6291456);
                drawString(tempText.substring(0, textWidth), 0, 5, 88, 2, 17);
                // The picture is drawn only once the panel has reached its target height.
                if (panelHeight == itemIndex)
                {
                    drawIllustration(picture);
                }
                // Pages run from 0 to 18, and each arrow shows only where a page exists in that
                // direction.
                if (subState > 0)
                {
                    menuAnim.drawFrame(7, 2, 0, 4, 0, 0);
                }
                if (subState < 18)
                {
                    menuAnim.drawFrame(168, 2, 0, 4, 1, 0);
                }
                if (keys[3] < 0)
                {
                    // Turning the page unloads the current page's picture first.
                    if (subState > 0)
                    {
                        unloadResource(picture, 4, 0);
                        subState = subState - 1;
                    }
                }
                else if (keys[4] < 0 && subState < 18)
                {
                    unloadResource(picture, 4, 0);
                    subState = subState + 1;
                }
                if (keys[13] >= 0 && keys[5] >= 0)
                {
                    return;
                }
                newState = 75;
                break;
            }
            case 75:
                newState = 76;
                break;
            case 76:
                clearPanel(true);
                refreshText(0);
                state = 78;
                cursorAnim.setSprite(2);
                cursorAnim.mode = 3;
                cursorAnim.setAnimation(28);
                needsRedraw = true;
                panelHeight = 2;
                showPanel(true, true, 141, 137);
                fillArea(0, 50, 176, 173, 6291456);
                return;
            case 77:
            {
                if (wasInterrupted)
                {
                    showPanel(true, true, 141, -1);
                }
                // helpTopics[helpSelection] is the index of the topic's title string, and the
                // topic's pages follow it directly. Page itemIndex is therefore at that index +
                // itemIndex + 1.
                String entry = new String(strings[helpTopics[helpSelection] + itemIndex + 1]);
                // The eight spaces become part of the title and so lead the ticker text. The '#',
                // '|' and '$' positions are taken from the padded string, so every substring below
                // uses the same offsets.
                String padded = "        " + entry;
                charPos = padded.indexOf('#');
                scrollY = padded.indexOf('|');
                panelChanged = padded.indexOf('$');
                int height = Integer.parseInt(panelChanged == -1 ? padded.substring(scrollY + 1) : padded.substring(scrollY + 1, panelChanged));
                if (height > 118)
                {
                    height = 118;
                }
                int picture = Integer.parseInt(padded.substring(charPos + 1, scrollY));
                String title = padded.substring(0, charPos);
                String text = title + ".";
                int step = 180 * frameTime >> 12;
                panelChanged = 0;
                if (panelHeight < height)
                {
                    panelHeight = height - panelHeight < step ? height : panelHeight + step;
                    panelChanged = 1;
                }
                if (panelHeight > height)
                {
                    panelHeight = panelHeight - height < step ? height : panelHeight - step;
                    panelChanged = 1;
                }
                // Both the drawn height and the target are kept at 2 or more, the same height case
                // 76 starts from.
                if (panelHeight < 2)
                {
                    panelHeight = 2;
                }
                if (height < 2)
                {
                    height = 2;
                }
                graphics.setClip(1, 27, 174, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                fillHeader(6291456);
                drawString(tempText, 0, 5, 88, 2, 17);
                if (panelHeight == height)
                {
                    if (panelHeight == height && picture != 0)
                    {
                        drawIllustration(picture);
                        panelChanged = 0;
                    }
                    // scrolling ticker text, drawn twice for a seamless wrap
                    offsetY += 105 * frameTime >> 12;
                    // The wrap distance allows 8 pixels per character plus 5 characters of gap.
                    // The second copy below is drawn exactly that far to the right, so it takes
                    // the place of the first when offsetY resets.
                    if (offsetY > (text.length() + 5) * 8)
                    {
                        offsetY = 0;
                        textWidth = 0;
                    }
                    else
                    {
                        textWidth = offsetY < 0 ? 0 : offsetY;
                    }
                    if (itemIndex > 0)
                    {
                        menuAnim.drawFrame(8, 16, 0, 4, 4, 0);
                    }
                    if (itemIndex < itemCount - 1)
                    {
                        menuAnim.drawFrame(166, 16, 0, 4, 5, 0);
                    }
                    graphics.setClip(12, 0, 151, 208);
                    drawString(text, 0, 6, 2 - textWidth, 16, 20);
                    graphics.setClip(12, 0, 151, 208);
                    drawString(text, 0, 6, 2 - textWidth + (text.length() + 5) * 8, 16, 20);
                }
                if (keys[3] < 0)
                {
                    if (itemIndex > 0)
                    {
                        // A negative offsetY holds the ticker still, because textWidth is clamped
                        // to 0 until offsetY passes zero. With a frameTime of 100, offsetY rises
                        // by 105 * 100 >> 12 = 2 per frame, so the text waits about 18 frames
                        // before it moves.
                        offsetY = -35;
                        itemIndex--;
                        unloadResource(picture, 4, 0);
                        panelChanged = 1;
                    }
                }
                else if (keys[4] < 0)
                {
                    if (itemIndex < itemCount - 1)
                    {
                        itemIndex++;
                        offsetY = -35;
                        unloadResource(picture, 4, 0);
                        panelChanged = 1;
                    }
                }
                else if (keys[13] < 0)
                {
                    clearPanel(true);
                    unloadResource(picture, 4, 0);
                    panelChanged = 1;
                    state = 76;
                }
                drawPanel(false, panelChanged == 0);
                return;
            }
            case 78:
                if (wasInterrupted)
                {
                    state = 76;
                    return;
                }
                // entry 1 is a separator and is skipped
                if (keys[1] == 1)
                {
                    if (helpSelection > 0)
                    {
                        needsRedraw = true;
                        // Entry 1 is a separator, so going up from 2 jumps to 0 and returns the
                        // window to the top.
                        if (helpSelection == 2)
                        {
                            helpSelection -= 2;
                            helpScrollDir = 1;
                            helpRow = 0;
                            helpTop = 0;
                        }
                        else
                        {
                            helpSelection--;
                            helpRow--;
                        }
                        if (helpRow == -1)
                        {
                            helpScrollDir = 1;
                            helpRow = 0;
                            helpTop--;
                        }
                        else if (helpScrollDir == -1)
                        {
                            helpScrollDir = 0;
                        }
                    }
                }
                else if (keys[2] == 1 && helpSelection < helpTopics.length - 1)
                {
                    needsRedraw = true;
                    if (helpSelection == 0)
                    {
                        // Going down from 0 jumps to 2 and moves the row by two.
                        helpSelection += 2;
                        helpRow = helpRow + 2;
                    }
                    else
                    {
                        helpSelection++;
                        helpRow = helpRow + 1;
                    }
                    if (helpRow == 6)
                    {
                        helpScrollDir = -1;
                        helpRow = 5;
                        helpTop++;
                    }
                    else if (helpScrollDir == 1)
                    {
                        helpScrollDir = 0;
                    }
                }
                if (needsRedraw)
                {
                    fillHeader(6291456);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 48, 176, 2);
                    fillArea(0, 50, 176, 173, 6291456);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 172, 176, 1);
                    graphics.setClip(0, 0, 176, 208);
                    menuAnim.drawFrame(0, 52, 12, 12, 3, 0);
                    tempText = null;
                    tempText = new String(strings[35]);
                    drawString(tempText.toUpperCase(), 0, 5, 88, 2, 17);
                }
                graphics.setClip(0, 0, 176, 208);
                if (needsRedraw)
                {
                    drawSelectionBar(18, 158, 66, 14, 13, helpSelection - helpTop, true);
                }
                cursorAnim.draw(4, 66 + (helpSelection - helpTop) * 14);
                cursorAnim.draw(158, 66 + (helpSelection - helpTop) * 14);
                // At most 6 topics show, starting at helpTop. helpRow is the selected row within
                // that window (0 to 5), and reaching row 6 scrolls the window down by one.
                for (int i = helpTop; i < helpTop + 6 && i < helpTopics.length; i++)
                {
                    tempText = new String(strings[helpTopics[i]]);
                    charPos = tempText.indexOf('#');
                    if (charPos != -1)
                    {
                        tempText = tempText.substring(0, charPos);
                    }
                    if (needsRedraw)
                    {
                        int font;
                        // Entry 1 is drawn as a separator, with lines on both sides and font 7.
                        if (i == 1)
                        {
                            graphics.setColor(252, 98, 12);
                            graphics.drawLine(7, 68 + (i - helpTop) * 14 + 4, 58, 68 + (i - helpTop) * 14 + 4);
                            graphics.drawLine(117, 68 + (i - helpTop) * 14 + 4, 169, 68 + (i - helpTop) * 14 + 4);
                            font = 7;
                        }
                        else
                        {
                            font = 5 + (i == helpSelection ? 0 : 1);
                        }
                        drawString(tempText, 0, font, 88, 68 + (i - helpTop) * 14, 17);
                    }
                }
                if (helpTop != 0)
                {
                    menuAnim.drawFrame(88, 58, 0, 4, 2, 0);
                }
                if (helpSelection != helpTopics.length - 1)
                {
                    menuAnim.drawFrame(88, 154, 0, 4, 3, 0);
                }
                needsRedraw = false;
                if (keys[5] >= 0 && keys[14] >= 0 && keys[5] >= 0)
                {
                    if (keys[13] < 0)
                    {
                        newState = 79;
                        break;
                    }
                    return;
                }
                showPanel(true, true, 141, -1);
                // Topic 0 opens the picture pages of state 73.
                if (helpSelection == 0)
                {
                    newState = 73;
                    break;
                }
                tempText = new String(strings[helpTopics[helpSelection]]);
                itemIndex = tempText.indexOf('#');
                // Every other topic needs "#count" after its title, giving its number of pages.
                itemCount = Integer.parseInt(tempText.substring(itemIndex + 1));
                tempText = tempText.substring(0, itemIndex);
                itemIndex = 0;
                offsetY = -35;
                newState = 77;
                break;
            case 79:
                panelChanged = 1;
                releaseResources();
                state = 16;
                subState = 0;
                graphics.setClip(0, 0, 176, 208);
                return;
            case 113:
                subState = 0;
                state = 7;
                return;
            case 118:
                if (wasInterrupted)
                {
                    subState = 0;
                }
                if (subState == 0)
                {
                    try
                    {
                        if (images[19] == null)
                        {
                            images[19] = Image.createImage("/splash.png");
                        }
                    }
                    catch (Exception e)
                    {
                        // If the splash image cannot be loaded, the state becomes -1.
                        state = -1;
                    }
                    subState++;
                }
                else
                {
                    if (playMenuMusic)
                    {
                        playSound(9, 1, soundDuration(9));
                    }
                    stopAllSounds();
                    state = 119;
                }
                graphics.drawImage(images[19], 88, 104, 3);
                return;
            case 119:
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(images[19], 88, 104, 3);
                // blinking "press key" prompt
                if (frameCount % 30 < 20)
                {
                    graphics.setColor(0);
                    graphics.fillRect(30, 189, 116, 15);
                    drawText(strings[5], 0, 5, 88, 193, 17);
                }
                if (keys[5] < 0)
                {
                    state = 120;
                    return;
                }
                return;
            case 120:
                stopAllSounds();
                clearScreen(0);
                System.gc();
                state = 16;
                return;
            case 134:
                loadStep:
                {
                    switch (subState)
                    {
                        case 0:
                            try
                            {
                                if (images[19] == null)
                                {
                                    images[19] = Image.createImage("/splash.png");
                                }
                                break loadStep;
                            }
                            catch (Exception e)
                            {
                                state = -1;
                                return;
                            }
                        case 1:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(images[19], 88, 104, 3);
                            igpPage = 0;
                            break loadStep;
                        case 2:
                            images[19] = null;
                            loadPack("/IGP_FONT.pak", 1);
                            freeFont(8);
                            break loadStep;
                        case 3:
                            System.out.println("Loading IGP_font data");
                            loadFontData(8, 13);
                            fontAnim.setSprite(8);
                            // images[6] shares slot 5 (see loading step 19), so it is cleared
                            // together with sprite 5.
                            images[6] = null;
                            freeSprite(5);
                            break loadStep;
                        case 4:
                            loadSprites("/SPRITE.pak", 5, 17, 0);
                            igpNewImage = null;
                            try
                            {
                                // On the first visit, one byte is written so that case 16 can tell
                                // later that this screen has been seen.
                                RecordStore store = RecordStore.openRecordStore("kingkongpinballigp", true);
                                if (store.getNumRecords() == 0)
                                {
                                    byte[] record = new byte[1];
                                    record[0] = 0;
                                    store.addRecord(record, 0, 1);
                                    store.closeRecordStore();
                                }
                            }
                            catch (Exception e)
                            {
                            }
                            break loadStep;
                        case 5:
                            igpImages = new Image[8];
                            loadSprites("/SPRITE.pak", 6, 17, 1);
                            break loadStep;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            break;
                        case 10:
                            try
                            {
                                igpImages[5] = Image.createImage("/ig_spr");
                            }
                            catch (Exception e)
                            {
                            }
                            break;
                        case 12:
                            // Step 12 switches to state 135 but still falls into the load below,
                            // so the last image is in place before the page is first drawn.
                            igpPage = 6;
                            initIgp();
                            state = 135;
                            // falls through to load the last splash image
                        case 11:
                            try
                            {
                                // Step 11 loads /ig_6 into igpImages[6] and step 12 loads /ig_7
                                // into igpImages[7]. These are the icon strips that list pages 3
                                // and 4 draw from.
                                igpImages[subState - 5] = Image.createImage("/ig_" + Integer.toString(subState - 5));
                            }
                            catch (Exception e)
                            {
                                System.out.println("Exception loading games splash: /ig_" + Integer.toString(subState - 5) + " Exception: " + e);
                            }
                            break loadStep;
                        default:
                            break loadStep;
                    }
                    // Only steps 6 to 10 reach this load, because they leave the switch with a
                    // plain break rather than break loadStep. Steps 6 to 9 load /ig_0 to /ig_3
                    // into igpImages[0..3]. Step 10 loads /ig_4 into igpImages[4], after putting
                    // /ig_spr into slot 5.
                    try
                    {
                        igpImages[subState - 6] = Image.createImage("/ig_" + Integer.toString(subState - 6));
                    }
                    catch (Exception e)
                    {
                        System.out.println("Exception loading games splash: /ig_" + Integer.toString(subState - 6) + " Exception: " + e);
                    }
                }
                // progress bar
                graphics.setColor(0);
                // The bar grows by 16 pixels per step, so step 11 fills the 176-pixel width.
                graphics.fillRect(0, 191, subState * 16, 4);
                graphics.setColor(8830229);
                graphics.fillRect(0, 192, subState * 16, 2);
                subState++;
                igpArrowOffset = 0;
                menuStartTime = System.currentTimeMillis();
                return;
            case 135:
            {
                if (keys[3] < 0)
                {
                    igpArrowOffset = -5;
                    igpPrevious();
                    igpRedraw = true;
                }
                if (keys[4] < 0)
                {
                    igpArrowOffset = 5;
                    igpNext();
                    igpRedraw = true;
                }
                if (igpPage >= 3 && igpPage <= 4)
                {
                    // Up and down move within the listed rows and wrap between 0 and the list size
                    // minus one. igpListSizeA holds that size for page 3 and igpListSizeB for page
                    // 4.
                    int lastEntry = (igpPage == 3 ? igpListSizeA : igpListSizeB) - 1;
                    if (keys[1] < 0)
                    {
                        igpListSelection--;
                        if (igpListSelection < 0)
                        {
                            igpListSelection = lastEntry;
                        }
                        igpRedraw = true;
                    }
                    if (keys[2] < 0)
                    {
                        igpListSelection++;
                        if (igpListSelection > lastEntry)
                        {
                            igpListSelection = 0;
                        }
                        igpRedraw = true;
                    }
                }
                if (keys[13] < 0)
                {
                    state = 137;
                    subState = 0;
                    for (int i = 0; i < 8; i++)
                    {
                        igpImages[i] = null;
                    }
                    return;
                }
                if (keys[14] < 0 || keys[5] < 0)
                {
                    if (igpPage < 3)
                    {
                        // Pages 0 to 2 use the igpUrls slot with the same index, and a URL counts
                        // only if it is longer than 5 characters. A successful platformRequest is
                        // followed by destroyApp, which ends the application.
                        if (igpUrls[igpPage] != null && igpUrls[igpPage].length() > 5)
                        {
                            try
                            {
                                GloftKKPB.instance.platformRequest(igpUrls[igpPage]);
                                GloftKKPB.instance.destroyApp(true);
                                return;
                            }
                            catch (Exception e)
                            {
                                return;
                            }
                        }
                    }
                    else if (igpPage <= 4)
                    {
                        // open the URL of the selected entry among the listed games
                        int category = igpPage + 2;
                        int found = 0;
                        for (int i = 0; i < 4; i++)
                        {
                            // Page 3 reads igpUrls 5 to 8 and page 4 reads 9 to 12, because
                            // category is igpPage + 2; for page 4 that is 5 + (6 - 5) * 4 + i.
                            // Only slots whose URL is longer than 5 characters are counted, so
                            // igpListSelection is a position among the listed rows, not a slot
                            // number.
                            if (igpUrls[5 + ((category - 5) * 4 + i)] != null && igpUrls[5 + ((category - 5) * 4 + i)].length() > 5)
                            {
                                found++;
                            }
                            if (found == igpListSelection + 1)
                            {
                                try
                                {
                                    GloftKKPB.instance.platformRequest(igpUrls[5 + ((category - 5) * 4 + i)]);
                                    GloftKKPB.instance.destroyApp(true);
                                }
                                catch (Exception e)
                                {
                                }
                                break;
                            }
                        }
                    }
                    else if (igpUrls[igpPage - 2] != null && igpUrls[igpPage - 2].length() > 5)
                    {
                        try
                        {
                            GloftKKPB.instance.platformRequest(igpUrls[igpPage - 2]);
                            GloftKKPB.instance.destroyApp(true);
                            return;
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }
                }
                if (igpPage == 5)
                {
                    drawGradient(graphics, 0, 5245104, 0, false, 0, 208);
                }
                else if (igpPage >= 3 && igpPage != 6)
                {
                    if (igpRedraw)
                    {
                        drawGradient(graphics, 0, 255, 0, false, 0, 208);
                    }
                }
                else
                {
                    drawGradient(graphics, 0, 255, 0, false, 0, 208);
                }
                boolean hasLink;
                if (igpPage < 3)
                {
                    graphics.drawImage(igpImages[igpPage], 88, 3, 17);
                    hasLink = igpUrls[igpPage] != null && igpUrls[igpPage].length() > 5;
                }
                else if (igpPage == 5)
                {
                    graphics.drawImage(igpImages[3], 88, 3, 17);
                    hasLink = igpUrls[3] != null && igpUrls[3].length() > 5;
                }
                else
                {
                    graphics.drawImage(igpImages[4], 88, 3, 17);
                    if (igpPage == 6)
                    {
                        hasLink = igpUrls[4] != null && igpUrls[4].length() > 5;
                    }
                    else
                    {
                        // List pages always show the link prompt, because each listed row has a
                        // URL.
                        hasLink = true;
                    }
                }
                int arrowShift;
                if (igpBlinkCounter < 10)
                {
                    if (igpPage < 3 && hasLink)
                    {
                        graphics.setColor(16711680);
                        graphics.fillRect(23, 94, 130, 25);
                        drawText(strings[54], 0, 5, 88, 96, 17);
                    }
                    else if (igpPage > 4 && hasLink)
                    {
                        graphics.setColor(16711680);
                        graphics.fillRect(13, 171, 150, 12);
                        drawString(getString(55), 0, 5, 88, 173, 17);
                    }
                    // igpBlinkCounter runs from 0 to 20. arrowShift rises from 0 to 4 over the
                    // first ten frames and falls from 5 back to 0 over the rest; count 10 gives 5
                    // and count 20 gives 0. The link prompt shows only during the first ten
                    // frames.
                    arrowShift = igpBlinkCounter >> 1;
                }
                else
                {
                    arrowShift = 10 - (igpBlinkCounter >> 1);
                }
                if (igpShowArrows)
                {
                    if (igpPage >= 3 && igpPage <= 4 && !igpRedraw)
                    {
                        // Without a full redraw, only the arrow strips at the two sides are
                        // repainted, and the list underneath is left as it is.
                        graphics.setClip(0, 89, 20, 30);
                        drawGradient(graphics, 0, 255, 0, true, 0, 208);
                        graphics.setClip(156, 89, 20, 30);
                        drawGradient(graphics, 0, 255, 0, true, 0, 208);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    drawIgpArrows(arrowShift, igpArrowOffset);
                }
                if (igpPage < 3)
                {
                    drawText(strings[50 + igpPage], 0, 5, 88, 173, 1);
                }
                else if (igpPage == 5)
                {
                    drawText(strings[56], 0, 5, 88, 104, 3);
                }
                else if (igpPage == 6)
                {
                    drawText(strings[59], 0, 6, 88, 45, 3);
                    drawText(strings[53], 0, 5, 88, 104, 3);
                }
                else if (igpRedraw)
                {
                    int listStart = 0;
                    if (igpPage == 4)
                    {
                        listStart = 4;
                    }
                    drawText(strings[60 + (listStart == 0 ? 0 : 1)], 0, 6, 88, 45, 3);
                    int row = 0;
                    for (int i = 0; i < 4; i++)
                    {
                        // A row is drawn only for a slot whose URL is longer than 5 characters, so
                        // row counts listed games, not slots. The selection handler in case 135
                        // applies the same test, and the two must stay in step.
                        if (igpUrls[5 + listStart + i] != null && igpUrls[5 + listStart + i].length() > 5)
                        {
                            graphics.setClip(25, 58 + row * 25, 15, 15);
                            // igpImages[igpPage + 3] holds 15-pixel icons stacked vertically. The
                            // 15 by 15 clip shows one cell, and the y offset of -i * 15 picks the
                            // icon for slot i; slot 2 is drawn 30 pixels higher, for example.
                            graphics.drawImage(igpImages[igpPage + 3], 25, 58 + row * 25 - i * 15, 20);
                            graphics.setClip(0, 0, 176, 208);
                            drawText(strings[62 + listStart + i], 0, 5, 45, 65 + row * 25, 6);
                            row++;
                        }
                    }
                    // frame around the selected entry
                    graphics.setColor(255, 0, 0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawLine(22, 53 + igpListSelection * 25, 155, 53 + igpListSelection * 25);
                    graphics.drawLine(22, 77 + igpListSelection * 25, 155, 77 + igpListSelection * 25);
                    graphics.drawLine(22, 53 + igpListSelection * 25, 22, 77 + igpListSelection * 25);
                    graphics.drawLine(155, 53 + igpListSelection * 25, 155, 77 + igpListSelection * 25);
                    igpRedraw = false;
                }
                if (hasLink)
                {
                    // Two parts of the /ig_spr image serve as softkey icons. The left one is shown
                    // only when the page has a link.
                    graphics.setClip(2, 197, 11, 11);
                    graphics.drawImage(igpImages[5], -10, 197, 20);
                }
                graphics.setClip(164, 197, 13, 11);
                graphics.drawImage(igpImages[5], 164, 186, 20);
                // A left or right press nudges the arrows by 5 pixels, and the nudge shrinks by
                // one pixel per frame back to 0.
                if (igpArrowOffset != 0)
                {
                    if (igpArrowOffset > 0)
                    {
                        igpArrowOffset--;
                    }
                    if (igpArrowOffset < 0)
                    {
                        igpArrowOffset++;
                    }
                }
                igpBlinkCounter++;
                if (igpBlinkCounter > 20)
                {
                    igpBlinkCounter = 0;
                    return;
                }
                return;
            }
            case 136:
                graphics.setClip(0, 0, 176, 208);
                if (keys[3] < 0 || keys[2] < 0 || keys[4] < 0 || keys[1] < 0)
                {
                    // Any direction key toggles between the two answers.
                    igpConfirmExit = !igpConfirmExit;
                }
                drawExitConfirm(igpConfirmExit);
                if (keys[5] >= 0 && keys[13] >= 0)
                {
                    return;
                }
                // If igpConfirmExit is set when keys[5] or keys[13] fires, the more-games page
                // stays open.
                if (igpConfirmExit)
                {
                    newState = 135;
                    break;
                }
                state = 137;
                subState = 0;
                for (int i = 0; i < 6; i++)
                {
                    igpImages[i] = null;
                }
                return;
            case 137:
                // This undoes the loading in case 134: font 8 and sprite 5 are reloaded as in the
                // normal loading steps, images[6] again shares slot 5, and the list state is
                // reset.
                prepareMedia();
                freeFont(8);
                loadFontData(8, 5);
                fontAnim.setSprite(8);
                freeSprite(5);
                freeSprite(6);
                loadSprites("/SPRITE.pak", 5, 5, 0);
                images[6] = images[5];
                igpListSizeA = 0;
                igpListSizeB = 0;
                igpListSelection = 0;
                newState = 16;
                break;
            case 138:
                if (wasInterrupted)
                {
                    clearScreen(0);
                    drawText(strings[233], 0, 5, 88, 104, 3);
                    // An interruption redraws the message and restarts its 4.5-second timer.
                    messageTime = currentTime;
                }
                // The message stays for 4.5 seconds before the URLs are read.
                if (messageTime + 4500L < currentTime)
                {
                    state = 139;
                    clearScreen(0);
                    drawText(strings[234], 0, 5, 88, 104, 3);
                    messageTime = currentTime;
                    subState = 0;
                    // The 13 slots are used as follows: 0 to 2 for pages 0 to 2, 3 and 4 for pages
                    // 5 and 6, 5 to 8 for list page 3 and 9 to 12 for list page 4.
                    igpUrls = new String[13];
                    return;
                }
                return;
            case 139:
                if (wasInterrupted)
                {
                    clearScreen(0);
                    drawText(strings[234], 0, 5, 88, 104, 3);
                    messageTime = currentTime;
                }
                // The state moves on only after the message has shown for 4.5 seconds and all 13
                // entries have been read.
                if (messageTime + 4500L < currentTime && subState >= 13)
                {
                    state = 13;
                    messageTime = 0L;
                    return;
                }
                // one more-games URL is read from the application properties per frame
                if (subState < 13)
                {
                    igpUrls[subState] = GloftKKPB.instance.getAppProperty("URL-" + getString(37 + subState));
                    // Every entry except one whose trimmed value equals "DEL" clears igpDisabled.
                    // The more-games row therefore stays hidden only when all 13 entries read
                    // "DEL".
                    if (igpUrls[subState] == null || igpUrls[subState] != null && igpUrls[subState].trim().compareTo("DEL") != 0)
                    {
                        igpDisabled = false;
                    }
                }
                subState++;
                return;
            case 140:
                state = 138;
                clearScreen(0);
                try
                {
                    drawText(strings[233], 0, 5, 88, 104, 3);
                }
                catch (Exception e)
                {
                    System.out.println("hello233");
                    try
                    {
                        Thread.sleep(10000L);
                    }
                    catch (Exception e2)
                    {
                    }
                }
                messageTime = currentTime;
                return;
            default:
                return;
        }
        // Cases that break out of the switch pass their next state through newState; cases that
        // return set state themselves.
        state = newState;
    }
}
