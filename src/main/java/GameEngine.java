import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas whose static fields hold the state of every screen, so all instances share
 * one game state. updateMenuState advances one step per call and reads keys, where a negative entry
 * triggers the matching action. Drawing goes through the static graphics on a 176x208 screen.
 * Positions on the table are in 1/64 pixel: screen x = (x>>6) - offsetX + 1 and y = (y>>6) -
 * offsetY + 29, inside the play clip (1, 27, 174, 176).
 */
public final class GameEngine extends FullCanvas implements Runnable {

	static SpriteAnimator buttonYes = new SpriteAnimator();

	static byte loadStep;

	public static boolean playMenuMusic = true;

	Image[] igpImages;

	static Image igpNewImage;

	static int igpPage = 0;

	static boolean igpKeepOpen = false;

	static boolean igpFirstRun = true;

	static int igpArrowOffset = 0;

	static int igpBlinkCounter = 0;

	/**
	     * Filled with 13 entries in state 139, one per frame.
	     */
	static String[] igpUrls = null;

	static boolean[] optionFlags = new boolean[7];

	static boolean igpDisabled = true;

	static boolean igpShowArrows = true;

	static boolean igpRedraw = true;

	static int igpListSizeA = 0;

	static int igpListSizeB = 0;

	static int igpListSelection = 0;

	/**
	     * iLanguageSelected indexes this array, and the language screen uses its row numbers as indices
	     * into it.
	     */
	static String[] languageCodes = {"EN", "FR", "DE", "IT", "ES", "BR"};

	static int iLanguageSelected = 0;

	static String textPakPath;

	static int foundCount2;

	static int lastSeconds;

	static byte[] saveData;

	static int auxCounter;

	// set when no saved data was found at start-up
	static boolean firstLaunch = false;

	static byte[] currentTile = new byte[4];

	static byte[] previousTile = new byte[4];

	static int finalPosX;

	static int finalPosY;

	static byte pendingState;

	static int[] slotValues = new int[6];

	static long startTime;

	static int resumeState;

	/**
	     * Each value is the index of a topic title string. The topic's pages follow it in strings, and
	     * entry 1 is a separator.
	     */
	static short[] helpTopics = { 143, 36, 163, 172, 175, 177, 180, 183, 186, 190, 193, 196, 198, 202, 206, 210, 214, 217, 220, 225, 230 };

	static byte[] initials;

	static int chargeTime;

	static int viewWidth;

	static int viewHeight;

	static boolean[] unlocked = new boolean[4];

	static long[] playerTimes = new long[4];

	static int frameDelta;

	static int frameScale;

	static int shownSeconds;

	static boolean redrawText;

	static int lives3;

	static boolean scoreDirty = false;

	static int ticksPerCharA = 0;

	static int currentItem = 0;

	static int menuCount = 0;

	static int savedSelection = -1;

	static long stateStartTime;

	static boolean needsRedraw = false;

	static boolean pendingReset = false;

	static boolean pendingFlag = false;

	static int holdTicks = 0;

	static long previousTime = 0;

	static long[] highScores = null;

	static String[] highScoreNames = null;

	static SpriteData[] sprites = null;

	// ---- SpriteAnimator instances (static inits) ----
	static SpriteAnimator backgroundSprite = new SpriteAnimator();

	static SpriteAnimator logoSprite = new SpriteAnimator();

	static SpriteAnimator logoOverlaySprite = new SpriteAnimator();

	static SpriteAnimator[] actors = new SpriteAnimator[4];

	static SpriteAnimator pointerSprite = new SpriteAnimator();

	static SpriteAnimator playerSprite = new SpriteAnimator();

	static SpriteAnimator bulletSprite = new SpriteAnimator();

	static SpriteAnimator bulletSprite2 = new SpriteAnimator();

	static SpriteAnimator effectSprite = new SpriteAnimator();

	static SpriteAnimator arrowSprite = new SpriteAnimator();

	static SpriteAnimator pointerOverlaySprite = new SpriteAnimator();

	static SpriteAnimator bonusSprite = new SpriteAnimator();

	static SpriteAnimator[] actors2 = new SpriteAnimator[6];

	// ---- counters / small int fields ----
	static int tick;

	static int flashPeriod;

	static int flashColor;

	static int charCode;

	static int animFrame2;

	static int attempts2;

	static int distance;

	static int distance1;

	static int distance2;

	static int charPos;

	static int tileAction;

	static int bestIndex;

	static long startTime2;

	static String currentText;

	static String rankText;

	static int nudgeCount = 0;

	static long nudgeTimer = -1L;

	static boolean tilted = false;

	static boolean animating = false;

	static int level = 0;

	static boolean fullRedraw = true;

	static int targetSlot;

	static int rollingSlot;

	static int rollTimer;

	static int spinTimer;

	static int spinStep;

	static boolean clearRequested = false;

	static boolean showBar = false;

	static int lastPressed = -1;

	static int helpTop = 0;

	static int menuScroll = 0;

	static int ballNumber = 1;

	static int combo = 0;

	static int helpScrollDir = 1;

	static long cosTableValue = 0L;

	static int lockedBalls = 0;

	static int cheatStep = 0;

	static boolean cheatEnabled = false;

	static boolean reachedExit = false;

	static int playerCount = 1;

	static int currentPlayer = 1;

	static boolean showPlayerBanner = true;

	static long headerStartTime = 0L;

	static int timer = 0;

	static boolean returnToPrevious = false;

	static boolean nudgeAllowed;

	static boolean hasLeftPlayer;

	static boolean hasRightPlayer;

	static long[] lastChangeTimes = new long[4];

	static long deadlineTime;

	static long bestScore;

	static int collisionFlags = 0;

	static byte flagBits;

	// bit flags, see setFlag
	static byte[] cellFrames = new byte[124];

	static byte[] cellTypes = new byte[124];

	static byte[] cellFlags = new byte[124];

	static int itemCount;

	static short[] itemOffsets;

	static short[] tileData;

	static byte[] imageData;

	static int waitSpriteId;

	static boolean[] itemActive;

	static boolean[] itemAddChild;

	static boolean[] savedItemActive;

	static long lastSecond = 0;

	static long totalTicks = 0;

	static byte[] itemLevels;

	static int[] angleTable;

	static long[] scores = new long[7];

	static byte scoreSlot = 0;

	static int stateFlags;

	static int difficulty = 1;

	static boolean confirmed = false;

	static int delayTicks = 0;

	static int[] rewardWeights = {3276, 3932, 3932, 3932, 3932, 3276, 4587, 4587, 4587, 4587 ,4587, 4587, 4587, 10485};

	static int[] altRewardWeights = new int[]{6553, 9830, 13107, 16384, 6553, 0, 0, 0, 0, 0, 0, 0, 0, 13107};

	// ---- boolean arrays ----
	static boolean[] doneFlags = new boolean[14];

	static boolean chargeSoundPending = false;

	static boolean actorActive;

	static boolean busy;

	static boolean bonusGranted;

	static boolean doubleReward;

	static int bonusValue;

	static boolean keyHeld;

	static int playState;

	static int rate;

	static byte actionCounter;

	static byte roundIndex = 0;

	static boolean gameInProgress;

	static boolean[] reelFlags = new boolean[3];

	static int frameCount2;

	static byte multiplier2;

	static boolean hasBonus;

	static int ballsLeft;

	static int currentBall;

	static boolean autoSave;

	static int cursorW;

	static int scrollFrame;

	static boolean fireActive;

	static boolean pauseRequested = false;

	static boolean fadeOut = false;

	static boolean hideHud = false;

	static int requestedOutroIndex;

	static Vector messages = new Vector();

	static int messageDuration;

	static int missCount;

	static boolean canSkip;

	static int rankUpCount;

	static int specialUpCount;

	static boolean boostOn;

	static byte multiplierStep;

	static byte comboCount;

	static boolean bossIntro;

	static boolean tutorialMode;

	static boolean shieldOn;

	static int ammo2;

	static boolean savedShieldOn;

	static int shotCount;

	static int lightLevel;

	static int fuel;

	static boolean hasStarted;

	static boolean savedHasStarted;

	static boolean shakeActive;

	static int savedCounter;

	static byte bonusStage;

	static int bonusPoints;

	static int actionCode;

	static int distanceScore;

	static boolean multiActive;

	static int ammo3;

	static int aimStep;

	static boolean[] actorBlocked = new boolean[4];

	static boolean[] actorFlags = new boolean[4];

	static boolean[] buttonHeld = new boolean[4];

	static int statTotal;

	static int statBest;

	static int statLast;

	static boolean bonusTaken;

	static int rewardType;

	static int blinkTimer;

	static int streakLevel;

	static int rewardCounter;

	static boolean[] switchActive = new boolean[3];

	static boolean exitReached;

	static boolean isIntro;

	static long nextBonusScore;

	static boolean[] unlockedFlags = new boolean[8];

	static boolean allFeaturesOn;

	static boolean[] menuFlags = new boolean[5];

	static int lastChoice = -1;

	static boolean[] menuOptionDone = new boolean[3];

	static boolean hasSave;

	static int difficulty2 = -1;

	static int drawPhase;

	static int[] eventState = new int[5];

	static int[] timerSlots = new int[15];

	static boolean hasSaveData;

	static boolean fireHeld2 = false;

	static int spawnsLeft;

	static boolean pairedLines = false;

	static int titleCooldown;

	static long elapsedTime;

	static boolean messagePending;

	static boolean respawning;

	static int activeEvent;

	static boolean messageNew;

	static boolean extraPending;

	static String messageTitle;

	static String messageBody;

	static int flashSpec;

	static long flashStart;

	static long countdownMs = -32768L;

	static int[] eventTimers = new int[25];

	static int[] eventStates = new int[25];

	static boolean[] achievements;

	static byte[] slotStates = new byte[3];

	static boolean shownIntro = false;

	static byte[] savedSlots = new byte[3];

	static boolean resultShown = false;

	static boolean dirty = false;

	static boolean questionMode;

	static String menuText;

	static String menuHint;

	static byte[] spriteVariant = {0, 0};

	static int indentLevel;

	static int bonusTimer = 0;

	static boolean[] lineFlags;

	static boolean lastLineShown = true;

	static int lastKey;

	static boolean chargeBlocked = false;

	static boolean isClearMessage = false;

	static boolean textVisible = true;

	static long lastShownScore;

	static boolean chargePaused = false;

	static boolean physicsEnabled = true;

	// Per car: [0] = x << 16 | y, [1] = target x << 16 | target y, [2] = packed state bits
	static int[][] carCache = new int[4][3];

	static boolean mergeReady;

	static boolean hintShown;

	static int flashCount;

	/**
	     * Start positions in whole pixels, paired by index with startY. initActors converts them to
	     * 1/64 units.
	     */
	// waypoints of the path the units follow
	static int[] startX = {65, 100, 120, 100, 65, 45};

	static int[] startY = {145, 145, 165, 185, 185, 165};

	// unit positions in fixed point (<< 6)
	static int[] actorX = new int[6];

	static int[] actorY = new int[6];

	static byte[] actorState = new byte[6];

	static int activeUnits = 6;

	static boolean savedSoundFlag;

	static long lastScore;

	static int screenId;

	static int nextLayer;

	static int lastScreenId;

	static int sceneLayerCount = 2;

	static int bannerTime = 0;

	static boolean headerStarted = false;

	static long toggleTime;

	static boolean showingMessage;

	static boolean kickbackActive = false;

	static int typedTicks;

	static String rightStatusText;

	static String leftStatusText;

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

	static int[] prevCarX = new int[4];

	static int[] prevCarY = new int[4];

	static int[] angleValues = new int[4];

	static int[] velX = new int[4];

	static long[] lastChangeTimes2 = new long[4];

	static long[] lastFlipTimes = new long[4];

	static int randomOffset = 0;

	static int[] velY = new int[4];

	static long[] lastScoreTime = new long[4];

	static int[] pairSlots;

	static int[] particleData = new int[128];

	static int particleGravity;

	static int[] dirtyCars;

	static int cursorIndex;

	static int[] dirState;

	static boolean soundReady = false;

	static short[] eventQueue = new short[16];

	static int eventCount = 0;

	static char[] lastEventTile = new char[4];

	static Player[] soundPlayers;

	static int leftFlipperTile;

	static int clickedSlot;

	static int rightFlipperTile;

	static int pushX;

	static int pushY;

	static int[] lastPushX = new int[4];

	static int[] lastPushY = new int[4];

	static int layerCount;

	static int[] layerWidth;

	static int[] layerHeight;

	static int[] layerOriginX;

	static int[] layerOriginY;

	static short[][] layerCellOffsets;

	static byte[][] layerRleData;

	static int[] playerPos = {2816, 16384, 2816, 16384, 7616, 16384, 7616, 16384};

	/**
	     * Takes the values 0, 33, 66 and 99.
	     */
	static int volume = 99;

	static int curMidi = -1;

	static int lastSound;

	static int curSfx = -1;

	static boolean debugDraw;

	static int menuPage;

	static Player[] midiPlayer;

	static short[][] animFrames2;

	static byte[][] midiCompactSequences = null;

	static Player[] sfxPlayers;

	static byte[][] sfxData;

	static int blendBase;

	static int blendTarget;

	static int hitX;

	static int hitY;

	static byte[] contactA = new byte[4];

	static byte[] contactB = new byte[4];

	static int backgroundAction3CacheValues3;

	static int currentPlayerPlayMode;

	static short[][] playMode5ActionPatterns;

	static int gridColumn;

	static boolean showWarning;

	static boolean showTilt;

	static int[][] messageQueue = new int[3][6];

	static long messageStart;

	static int messageTick;

	static int snapX;

	static int cameraX;

	static boolean snapRight;

	static boolean snapDown;

	static int cameraScrollY;

	static long lastInputTime;

	/**
	     * This is the deadline for the current step, compared against currentTime. Most steps set it
	     * 2000 ms ahead when they advance.
	     */
	static long nextEventTime;

	static int shakeRangeX;

	static int shakeRangeY;

	static int shakeDirection;

	static int lastTrackPosition;

	static byte[][] stringTable;

	static int sectionCount;

	static byte[] cosTable;

	static byte[] sinTable;

	static short[] logTable;

	static short[] sqrtTable;

	static byte[] frameData;

	static int[] colorTable = {0x300000, 0x802000, 0xC04000, 0xFF8000};

	static int widthTiles;

	static int heightTiles;

	static int frameCount;

	static boolean animationFinished;

	static int frameIndex;

	static int dataPos;

	static int cmdByte;

	static int frameDelay;

	static int viewX;

	static int viewY;

	static int cellW;

	static int cellH;

	static int cellStepX;

	static int cellStepY;

	static int clipW;

	static int clipH;

	static int lastFrameIndex;

	static int curSeqIndex;

	static int lastSeqIndex;

	static byte[] seqData;

	static String currentPath = "";

	static int loadedResIndex;

	static Image[] images;

	static InputStream dataStream;

	static int currentTrack;

	static boolean canProceed;

	static int hasTouch;

	static boolean loadPaused;

	static short[][] glyphIndexMap;

	static short[][] charMetrics;

	static int offsetX;

	static int offsetY;

	static boolean wasInterrupted;

	static byte imageCursor;

	static boolean bufferActive;

	static int loadIdx;

	static int loopK;

	static boolean bufferDirty = true;

	static int colCursor;

	private static boolean isPaused;

	static int displayState2;

	static Random random;

	static int randomTemp;

	static int screenState;

	static int previousScreenState;

	static volatile boolean paintSuspended;

	static int nextState;

	static int displayState;

	static long currentTime;

	static boolean musicOn;

	static byte spareByte;

	static Graphics graphics;

	static long maxDelta;

	static int eventParam;

	static byte[] pressedKeys = new byte[25];

	static byte[] heldKeys = new byte[25];

	static byte introState;

	static byte keyPressedIndex;

	static byte savedKeyState;

	static byte keyPressedCounter;

	static int resourceCount;

	static int[] idx;

	static int headerSize;

	static int[] resourceSizes;

	static byte[] buff1k = new byte[1024];

	static String nPak;

	/**
	 * Nokia manipulation for each transform of a sprite part: bit 0 mirrors x, bit 1 mirrors y,
	 * bit 2 swaps the axes.
	 */
	static int[] flipModes = {0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL, DirectGraphics.ROTATE_180,
			DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_90,
			DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90};

	/**
	 * Credit lines, as ids of text section 2; -1 is a blank line.
	 */
	static int[] creditLines = {0, 1, -1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, -1, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, 36, 37, 38, 39,
			40, 41, 42, 43, 44, 45, 46, -1, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, 58, 59, 60, 61,
			62, 63, 64, 65, 66, 67, 68, -1, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, -1, 80, 81, 82, 83,
			84, 85, 86, 87, 88, 89, 90, -1, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102};


	
	/**
	 * Mode 0 arms and mode 1 reports expiry; any other mode resets. The reset value is negative,
	 * so mode 1 reports a reset timer as expired.
	 */
	private static boolean timerControl(int mode, int value, int flags)
	{
		if(mode == 0)
		{
			// Masking to 30 bits keeps the value clear of the flag bits above it, e.g. 0x40000001
			// becomes 1.
			countdownMs = value & 0x3fffffff;
			countdownMs |= (long)flags << 30;
			return false;
		}
		else if(mode == 1)
		{
			if(countdownMs <= 0)
			{
				return true;
			}
			
			return false;
		}
		else
		{
			countdownMs = -32768L;//reset
			return false;
		}
	}


	private static void resetTimers()
	{
		// loadIdx is a shared static counter, also used by updateTick and setTileMask, so none of
		// these may run inside another's loop.
		for(loadIdx = 0; loadIdx < 25; ++loadIdx)
		{
			eventTimers[loadIdx] = 0;
			eventStates[loadIdx] = -1;
		}
	}


	/**
	 * Turns seconds into milliseconds, e.g. 5 becomes 5000. -1 stays -1 (off), and 0 marks the
	 * slot as already fired.
	 */
	private static void setTimer(int slot, int seconds)
	{
		if(seconds != -1)
			seconds *= 1000;
		eventTimers[slot] = 0;
		eventStates[slot] = seconds;
	}


	/**
	 * Target -1 means off and 0 means fired; both are skipped. A running slot drops to 0 once its
	 * elapsed time reaches the target.
	 */
	private static void tickTimers()
	{
		for(loadIdx = 0; loadIdx < 25; ++loadIdx)
		{
			if(eventStates[loadIdx] == -1 || eventStates[loadIdx] == 0)
				continue;
			
			eventTimers[loadIdx] += frameDelta;
			
			if(eventTimers[loadIdx] >= eventStates[loadIdx])
				eventStates[loadIdx] = 0;
		}
	}

	
	private static void clearCounter()
	{
		if(playState == 0)
			combo = 0;
	}

	
	private static void copySlots()
	{
		for(int i = 0; i < 3; ++i)
		{
			savedSlots[i] = slotStates[i];
		}
	}

	
	/**
	 * Runs every frame. Item levels advance only when currentTime/100 changes. Bit 0x20 is rebuilt
	 * from scratch each call for the cells of each active item's current level.
	 */
	private static void updateTick()
	{
		totalTicks += frameDelta;
		boolean set = false;
		
		if((previousTime/100) != lastSecond)
		{
			set = true;
			lastSecond = (previousTime/100);
		}
		
		for(int i = 0; i < 124; ++i)
		{
			// Keeps the 0x80 active and 0x40 inactive marks written by setTileMask.
			cellFlags[i] &= 0x000000C0;//keep only the two top bits
		}
		
		for(int i = 0; i < itemCount; ++i)
		{
			if(!itemActive[i])
				continue;
			
			
			// tileData[itemOffsets[i]] holds the level count, followed by one imageData offset per
			// level. Each offset points to a count and then that many cell indices.
			if(tileData[itemOffsets[i]] > itemLevels[i]) // still running
			{
				int animData = tileData[itemOffsets[i]+itemLevels[i]+1], ap, idx;

				for(ap = imageData[animData], loadIdx = 0; loadIdx < ap; ++loadIdx)
				{
					if((idx = imageData[animData+1+loadIdx]) < 0)
						continue;
					
					cellFlags[idx] |= 0x00000020;	
				}
		
			}
			
			if(set)
				++itemLevels[i];
			
			// Wrapping to level 0 reports completion only for items activated without addChild.
			if(itemLevels[i] >= tileData[itemOffsets[i]]) // max lvl
			{
				if(!itemAddChild[i])
				{
					checkTaskDone(i, true);
				}
				
				itemLevels[i] = 0;
			}
			
		}
	}

	
	private static void setTileMask(int item, int mask)
	{
		for(loadIdx = 0; loadIdx < tileData[itemOffsets[item]]; ++loadIdx)
		{
			int baseIndex = tileData[itemOffsets[item]+1+loadIdx];
			byte count = imageData[baseIndex];
			
			for(colCursor = 0; colCursor < count; ++colCursor)
			{
				byte tile;
				if((tile = imageData[baseIndex+1+colCursor]) > 0)
					cellFlags[tile] = (byte)mask;
			}
		}
	}

	
	
	/**
	 * Does nothing if the item is already active, so its level is not reset.
	 */
	private static void activateTile(int item, boolean addChild)
	{		
		if(itemActive[item])
			return;
		
		itemActive[item] = true;
		itemLevels[item] = 0;
		itemAddChild[item] = addChild;	
		setTileMask(item, 0x00000080);
	}

	
	private static void deactivateTile(int item)
	{
		if(!itemActive[item])
			return;
		
		setTileMask(item, 0x00000040);
		itemActive[item] = false;
		itemLevels[item] = 0;
	}


	/**
	 * Index 0 draws cells 0 (or 28 when upTime is false) through 92; any other index draws
	 * 93..123. Cells of type 4 are skipped unless marked active.
	 */
	private static void drawTiles(int index, boolean upTime)
	{
		int idx;
		long time = previousTime/100;

		graphics.setClip(1, 27, 174, 176);
		
		idx = (index == 0) ? (upTime ? 0 : 28) : 93;
		for(int end = (index == 0) ? 93 : 124; idx < end; ++idx)
		{		
			if(cellTypes[idx] != 0x00000004 || (cellFlags[idx] & 0x80) != 0)
			{
			
				if((cellFlags[idx] & 0x80) != 0)
				{
					if((cellFlags[idx] & 0x20) != 0)
					{
						backgroundSprite.playSequence(87-offsetX + 0+1,
						 146-offsetY+27+2, 1, 2, idx, 0, false);
					}
				}
				else if((cellTypes[idx] & 0x7) == 0x7)
				{
					logoSprite.paint(87-offsetX + 0+1,
								146-offsetY+27+2, true);
				}
				else if(cellTypes[idx] == 0x00000006)
				{
					cellTypes[idx] = (byte)3;
				}
				else if(cellTypes[idx] == 0x0000000A)
				{
					cellTypes[idx] = (byte)5;
				}
				else if(cellTypes[idx] == 0x00000001 || cellTypes[idx] == 0x00000008 || cellTypes[idx] == 0x00000003
								|| cellTypes[idx] == 0x00000005 || cellTypes[idx] == 0x00000009
								|| (cellTypes[idx] == 0x00000002 && ((time%(cellFrames[idx]<<1)) >= cellFrames[idx])))
				{
					backgroundSprite.animate(87-offsetX + 0+1,
								146-offsetY+27+2, 1, 2, idx, 0);
				
					// One-shot states advance after a single draw: 3 to 4, 8 to 3, 5 to 6, 9 to
					// 10. Types 6 and 10 step back to 3 and 5 without drawing.
					if(cellTypes[idx] == 0x00000003)
					{
						cellTypes[idx] = (byte)4;
					}
					else if(cellTypes[idx] == 0x00000008)
					{
						cellTypes[idx] = (byte)3;
					}
					else if(cellTypes[idx] == 0x00000005)
					{
						cellTypes[idx] = (byte)6;
					}
					else if(cellTypes[idx] == 0x00000009)
					{
						cellTypes[idx] = (byte)10;
					}
				
				}
			}
		}
	}


	/**
	 * Cells 63..68 and those below 32 keep their state.
	 */
	private static void resetTiles(boolean reset)
	{
		for(int i = 32; i < 124; ++i)
		{
			if(i >= 63 && i <= 68)
				continue;
			
			cellTypes[i] = 0x00000004;
			cellFlags[i] = 0x00000040;
			cellFrames[i] = 0;
		}
		
		cellTypes[70] = (byte)4;
		cellTypes[71] = (byte)4;
		cellTypes[72] = (byte)4;
		
		for(int i = 0; i < itemCount; ++i)
		{
			itemActive[i] = false;
			itemLevels[i] = 0;
		}
		
		setTimer(6, -1);
		
		if(reset)
		{
			setFlag(1, false);
			setFlag(2, false);
		}
		else
		{
			setFlag(1, (flagBits & 2) != 0);
			setFlag(2, (flagBits & 4) != 0);
		}
		
		// Lights at most two cells, 56 and 57.
		for(int i = 0; i < multiplierStep && i < 2; ++i)
		{
			setCellProps(56+i, 1, 0);
		}
	}

	
	/**
	 * Covers first through first+extra inclusive, so fillRange(58, 3, 4) resets cells 58..61.
	 * Type 2 gets a blink period of 2.
	 */
	private static void fillRange(int first, int extra, int cellType)
	{
		for(int i = first + extra; i >= first; --i)
		{
			setCellProps(i, cellType, (cellType == 2) ? 2 : 0);
		}

	}

	
	/**
	 * Only trigger 1 scores, and first pays 1/100 of the other amount. count 12 gives 15000 or
	 * 1500000; count 0 or below gives 0.
	 */
	private static int getScore(int triggerIndex, int count, boolean first)
	{
		int amount = 0;
		
		switch(triggerIndex)
		{
			case 1:
				if(count <= 0)
				{}
				else if (count <= 5)
				{
					amount = first ? 2500 : 250000;
				}
				else if (count <= 10)
				{
					amount = first ? 7500 : 750000;
				}
				else if (count <= 15)
				{
					amount = first ? 15000 : 1500000;
				}
				else if (count <= 19)
				{
					amount = first ? 25000 : 2500000;
				}
				else
				{
					amount = first ? 49500 : 4950000;
				}
			break;
			
			default:
		}
		
		return amount;
	}

	
	/**
	 * Weights are 16-bit fractions made from percents as (p<<16)/100, so 3276 is 5, 3932 is 6,
	 * 4587 is 7 and 10485 is 16 percent. Uncollected buckets 6..12 share 49 percent; with 3
	 * collected each gets 49/4 = 12, stored as 7864.
	 */
	private static void updateRates()
	{

		int count = 0;
		
		int add;
	
		for(int i = 1; i < 8; ++i)
		{
			if(unlockedFlags[i])
				++count;
		}
		
		if(count == 7)
		{
			rewardWeights[13] += 851968;
			add = -1;
		}
		else
			add = (((49/(7-count))<<16)/100);
		
		for(int i = 6; i < 13; ++i)
		{
			if(add == -1)
			{
				if((i-6) < 6)
					rewardWeights[i-6] += 3932;
			}
			else if(unlockedFlags[(i - 6) + 1])
				rewardWeights[i] = 0;
			else
				rewardWeights[i] = add;
		}
		
		if(bonusGranted)
		{
			rewardWeights[2] += rewardWeights[0];
			rewardWeights[0] = 0;
		}
	}

	
	private static void addRates(int[] add)
	{
		for( int i = 0; i < add.length; ++i)
			rewardWeights[i] += (add[i]<<16)/100;
	}

	
	private static void resetRates()
	{
		rewardWeights[0] = 3276;
		rewardWeights[1] = 3932;
		rewardWeights[2] = 3932;
		rewardWeights[3] = 3932;
		rewardWeights[4] = 3932;
		rewardWeights[5] = 3276;
		rewardWeights[6] = 4587;
		rewardWeights[7] = 4587;
		rewardWeights[8] = 4587;
		rewardWeights[9] = 4587;
		rewardWeights[10] = 4587;
		rewardWeights[11] = 4587;
		rewardWeights[12] = 4587;
		rewardWeights[13] = 10485;
	}

	
	/**
	 * Draws a value below 1<<16 and walks the running sums; bucket 13 always ends at 1<<16, so
	 * every draw lands. With default weights bucket 0 covers 0..3275 and bucket 1 covers
	 * 3276..7207. At least one reachable bucket must have its doneFlags entry set, or this never
	 * returns.
	 */
	private static void pickWeighted(int[] rates)
	{//rates=<16 bit 
		attempts2 = -1;
		
		while(attempts2 == -1 || !doneFlags[attempts2])
		{
			charCode = randomRange(0, 1<<16);
			
			animFrame2 = 0;
			
			for(int i = 0; i < 14; ++i)
			{
				tileAction = animFrame2 + rates[i];
				
				if(i == 13)
					tileAction = 1<<16;
				
				if(charCode >= animFrame2 && charCode < tileAction)
				{
					attempts2 = i;
					break;
				}
				
				animFrame2 += rates[i];
			}
		}
	}


	private static void resetAll()
	{
		multiplier2 = 0;
	
		resetRates();
	
		hasBonus = false;
		
		fillRange(58, 3, 4);
	}

	
	private static boolean allFlagsSet()
	{
		boolean all = true;
			
		for(byte i = 0; i < 3; ++i)
		{
			if(!reelFlags[i])
				all = false;
		}
		
		return all;
	}

	
	private static void clearFlags(int type)
	{
		for(int i = 0; i < 3; ++i)
		{
			setCellProps(80+i, type, (type == 2) ? 2 : 0);
			reelFlags[i] = false;
		}
	}

	
	/**
	 * Writes 4 bytes, the multiplier followed by three flags. readStatus must read them in the
	 * same order.
	 */
	private static int writeStatus(byte[] data, int index)
	{
		data[index++] = multiplier2;
		
		for(int i = 0; i < 3; ++i)
		{
			data[index++] = reelFlags[i] ? (byte)1 : 0;
		}
		return index;
	}

	
	private static int readStatus(byte[] data, int index)
	{
		multiplier2 = data[index++];
		for(int i = 0; i < 3; ++i)
		{
			// Only a byte of exactly 1 reads back as set.
			reelFlags[i] = (data[index++] == 1);
			
			if(reelFlags[i])
				setCellProps(80+i, 1, 0);
		}
		
		// Multiplier 3 lights cell 59; multiplier 0 or 1 lights none.
		if(multiplier2 > 1)
		{
			setCellProps(58 + ((multiplier2-1) - 1), 1, 0);
		}
		
		return index;
	}

	
	private static int writeFlags(byte[] data, int index)
	{
		data[index++] = flagBits;
		return index;
	}

	private static int readFlags(byte[] data, int index)
	{
		flagBits = data[index++];
		setFlag(1, (flagBits & 2) != 0);
		setFlag(2, (flagBits & 4) != 0);
		return index;
	}

	
	
	private static int writeSlots(byte[] data, int index)
	{
		for (int i = 0; i < 3; i++)
		{
			data[index++] = slotStates[i];
		}

		return index;
	}

	
	private static int readSlots(byte[] data, int index)
	{
		for(int i = 0; i < 3; ++i)
		{
			slotStates[i]=  data[index++];
			savedSlots[i] = 0;
		}
		
		return index;
	}

	
	/**
	 * Timer 11 is set to 0, which counts as already fired.
	 */
	private static boolean checkWin()
	{
		if((stateFlags & 1) == 0)
			return false;
		
		if(allSlotsMatch(0, 3))
		{
			setTimer(11, 0);
			hasSaveData = true;
			
			return true;
		}
		else
			return false;
	}

	
	private static boolean allSlotsMatch(int iValue, int iSlots)
	{
		for(int i = 0; i < iSlots; ++i)
		{
			if(!slotMatches(i, iValue))
				return false;
		}
		
		return true;
	}

	
	private static void fillSlots(int iValue, int iSlots)
	{
		for(int s = 0; s < iSlots; ++s)
			slotStates[s] = (byte)iValue;
	}

	
	private static boolean slotMatches(int s, int iValue)
	{
		if (slotStates[s] == iValue)
			return true;
		
		return false;
	}

	
	private static int countEmpty()
	{
		int iCount = 0;
		
		for(int i = 0; i < 3; ++i)
		{
			if(slotMatches(i, 0))
				++iCount;
		}
		
		return iCount;
	}

	
	/**
	 * Scores only when clearing the slot raised the empty count, i.e. the slot was not already 0.
	 */
	private static void handleSlot(int slot)
	{
		if((stateFlags & 1) == 0)
			return;
		
		int before = countEmpty();
	
		deactivateTile(3 + slot);
		setTileFlags(6 + slot, false, false);
		
		slotStates[slot] = 0;
		int after = countEmpty();
		
		hasSaveData = false;

		if(before < after)
		{		
			addScore(1000000L, scoreSlot);
			addScore(0L, 3);	
			showTaggedFull(new StringBuffer().append("#C").append(after).append(bytesToString(125)).toString(), true, false, false, false, true);
		
			if(allSlotsMatch(0, 3))
			{
				hasSaveData = true;
				setTimer(11, 0);
			}
		}
	
	}

	
	private static void clearSlots()
	{
		for(int i=0; i < 3; ++i)
		{
			slotStates[i]=0;
	        }
	}


	private static void setIndex(int outroIndex)
	{
		if (tilted)
			return;
		
		requestedOutroIndex = outroIndex;
	}

	private static void resetMode()
	{ 
		resumeState = screenState;
		screenState = 33;
		loadStep =0;
	}
	

	private static void drawGrid(int color)
	{
		graphics.setColor(color);
		graphics.setClip(1,27,174, 176); 
		
		for(int i = 208; i >= 0; i-=2) {
			graphics.drawLine(0,i,i,0);
			// Mirror of the first line across the anti-diagonal of the 208-pixel square.
			graphics.drawLine(208,i,i ,208); //Xform x=208-y, y=208-x;
		}
	}
	

	/**
	 * Cells 70..72 are forced back to type 4 after every write, so writes aimed at them never
	 * stick.
	 */
	private static void setCellProps(int index, int cellType, int blinkPeriod)
	{
		cellTypes[index] = (byte)cellType;
		cellFrames[index] = (byte)blinkPeriod;
		cellTypes[70] = (byte)4;
		cellTypes[71] = (byte)4;
		cellTypes[72] = (byte)4;
	}


	/**
	 * Bit bit of flagBits tracks the state. bit equal to 1 drives cell 42, any other value drives
	 * cell 41; on is type 1, off is type 4.
	 */
	private static void setFlag(int bit, boolean newState) 
	{
		flagBits = (newState) ? (byte)( flagBits | (1 << bit) )
					:(byte) (flagBits & (~(1<<bit)));
		int cell = (bit == 1)? 42 : 41;

		setCellProps(cell, newState ? 1 : 4, 0);
	}


	private static void showTaggedFull(String text, boolean covered, boolean prefixOp, boolean questionmark
	,  boolean prefixLine, boolean  prefixDot) 
	{
		// prefixLine takes precedence over prefixOp, and prefixDot picks '.' over '_'; all false
		// gives "@_".
		showText(((prefixDot) ? (prefixLine ?"|." : (prefixOp ? "&." : "@.")) : 
		(prefixLine ? "|_" : 
		(prefixOp ? "&_" : "@_"))) + text, covered);
	}

	

	private static void showTaggedStyle(String text, boolean covered, boolean prefixOp,
	 boolean questionmark, boolean prefixLine) 
	{
		showTaggedFull(text, covered, prefixOp, questionmark, prefixLine, false);
	}


	private static void showTaggedKind(String text, boolean covered, boolean prefixOp, boolean questionmark) 
	{
		showTaggedStyle(text, covered, prefixOp, questionmark, false);
	}


	private static void showTagged(String text, boolean covered, boolean prefixOp) 
	{
		showTaggedKind(text, covered, prefixOp, false);
	}


	private static void showIndexedStyle(String text, boolean clearFirst, int indent, boolean dotPrefix)
	{ 
		// indent 2 gives indentLevel 5.
		indentLevel = 1 + (indent << 1);
		showText(((dotPrefix) ? "[." : "[_") + text, clearFirst);

	}


	private static void showIndexed(String text, boolean clearFirst, int indent) 
	{
		showIndexedStyle(text, clearFirst, indent, false);
	}

	private static void showText(String text, boolean clearFirst) {
		addText(text,clearFirst);
    	}

	private static void clearActive()
	{
		for(int i = 0; i < itemCount; ++i)
		{
			itemActive[i] = false;
			itemLevels[i] = 0;
		}
	}

	
	private static void saveActive()
	{
		for(tick=0; tick < itemCount; ++tick)
		{
			savedItemActive[tick] = itemActive[tick];
		}
		
		copySlots();
	}

	
	private static void restoreActive()
	{
	
		for(tick=0; tick < itemCount; ++tick)
		{
			deactivateTile(tick);
			
			if(savedItemActive[tick])
			{
				activateTile(tick, true);
			}	
		}

		if(eventStates[0] == -1 && !bonusTaken)
			setCellProps(32, 4, 0);
		
			
		drawHud();
	}

	
	private static int getThreshold(int difficulty, boolean b) 
	{
		return b ? 3000000 : 30000000;
	}


	private static void setTileFlags(int item, boolean triggered, boolean addChild)
	{
	
		activateTile(item, addChild);
		
		if(triggered)
		{
			pauseRequested  = true;
		}	
		
		
	}

	
	private static void setTitle(String title1, String title2, int cooldown_t)
	{
		fullRedraw = true;
		dirty = false;
		
		clearTextMessages();
		
		messages.insertElementAt(title1, messages.size());
		// The second line is stored in lower case.
		messages.insertElementAt(title2.toLowerCase(), messages.size());
		missCount = 0;
		
		pairedLines = true;
		titleCooldown = cooldown_t;	
	}

	
	/**
	 * A cell already in the selecting state is not restarted.
	 */
	private static void markCell(int cell)
	{
		if((cellTypes[cell] & 0x7) == 0x7) //already selecting
			return;
			
		logoSprite.selectSprite(1);
		logoSprite.pendingImage = 2;
		logoSprite.setSequence(cell);
		
		cellTypes[cell] = (byte)7;
	}

	
	/**
	 * Keeps only the first result until cursorY is cleared. hits 25 packs as 3; hits above 150
	 * need more than 4 bits and run into the bits of a.
	 */
	private static void setResult(int a, int hits, int score)
	{
		if(flashSpec != 0){
			return;
		}
		
		// packs a into the top 4 bits, the hit tens above bit 24, score in the low 24 bits
		flashSpec = (a << 28) | (((hits+9) / 10) << 24) | (score & (0x00FFFFFF));
		
		flashStart = previousTime;
	}

	
	private static void setMessage(String title, String body) 
	{
		messagePending = messageNew = true;
		messageTitle = title;
		messageBody = body;
	}

	
	private static void showQuestion(String message, boolean clearFirst)
	{
		questionMode = false;
		showText("?." + message, clearFirst);
	}

	
	/**
	 * currentPlayer must be 1 or 2. The old image is dropped before loading so it can be reclaimed
	 * first; an unchanged variant skips the reload.
	 */
	private static void setSpriteVariant(int variant) 
	{
		if(spriteVariant[currentPlayer-1] == (byte)variant)
			return;
			
		spriteVariant[currentPlayer-1] = (byte)variant;
	
		images[18] = null;
		System.gc();
		
		loadImage("/SPRITE.pak", 18, 8, variant);
	}

	
	private static void setBallImage(boolean useAltImage)
	{
		actors[0].pendingImage = useAltImage ? 22 : 18;
	}

	/**
	 * Screen 23 ignores text. questionmark true drops earlier messages before adding.
	 */
	private static void addText(String text, boolean clearFirst) 
	{
		if(screenId == 23) return; 
		
		fullRedraw = true;
		
		if(screenId == 1|| screenId == 6)
			scoreDirty = true; 
		
		if(clearFirst)
			clearTextMessages();
		
		messages.insertElementAt(text , messages.size());
		
		missCount = 0;
	}

	private static void clearTextMessages() 
	{
		messages.removeAllElements();
	}

	
	private static String bytesToString(int offset) 
	{
		return new String(stringTable[offset]);
	}


    private static void showIndented(boolean clearFirst, int level) {
        // level 1 gives an indent of 3. Each level adds 2.
        indentLevel = ((level << 1) + 1);
        showText("[_#Cdummy", clearFirst);
        redrawText = true;
    }


    private static void respawn(int car) {
        // respawning is set and dragging cleared even when the respawn is put off below.
        respawning = true;
        needsRedraw = false;
        // On screen 12 the respawn is only noted in chargePaused.
        if (screenId == 12) {
            chargePaused = true;
            return;
        }
        // While locked the respawn is only noted in chargeBlocked. startRound picks it up later.
        if (pendingReset) {
            chargeBlocked = true;
            return;
        }
        chargeBlocked = false;
        chargePaused = false;
        posX[car] = 10752;
        posY[car] = 17408;
        prevCarX[car] = 10752;
        prevCarY[car] = 17408;
        chargeSoundPending = true;
        // absolute = true replaces the speed, so the car leaves the spawn point with speeds 0 and
        // -38400.
        moveCar(car, 0, -38400, true);
    }


    private static void resetCar(int car) {
        markDirty(car);
        removeDirtyCars();
        setCarState(car, 0);
        actors[car].setSequence(0);
    }


    private static void startRound(boolean full) {
        tryAddCar(0, 0, 10112, 16960, 0, 0);
        // full keeps multiplierStep (resetRound(false)). Otherwise only the per-player finish data is
        // reset.
        if (full) {
            restartRound();
        } else {
            resetPlayers();
        }
        // A pending respawn replaces the plain stop of car 0.
        if (chargeBlocked) {
            respawn(0);
        } else {
            respawning = false;
            moveCar(0, 0, 0, true);
        }
        // roundIndex % 7 keeps the scenery index in 0..6.
        if (playState != 1 && playState != 9 && !busy) {
            setSpriteVariant(roundIndex % 7);
        }
    }


    private static int prepareExtraCars() {
        tryAddCar(0, 0, 10112, 16960, 0, 0);
        if (actorCount > 1) {
            multiActive = true;
        }
        // Returns -1 when there are no cars.
        return actorCount - 1;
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
            velX[car] = dx;
            target = velY;
            index = car;
            value = dy;
        } else {
            velX[car] += dx;
            target = velY;
            index = car;
            value = target[index] + dy;
        }
        target[index] = value;
        updateVelocity(car);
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
        if (tilted) {
            return false;
        }
        // Another car inside range 24..166 blocks this one. -1 means no car is in range.
        if (findActor(24, 166) != car && findActor(24, 166) != -1) {
            return false;
        }
        // Flag 4 vetoes steering before any flag that would allow it.
        if ((stateFlags & 4) != 0) {
            return false;
        }
        // hasStarted lets the car steer only when no state flag is set at all.
        if (hasStarted && stateFlags == 0) {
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
        if (tilted) {
            return false;
        }
        // Order matters. paused and 0x200 veto everything, then the 0x80 tutorial case wins before
        // the bonus-round check.
        if ((stateFlags & 0x200) != 0) {
            return false;
        }
        if ((stateFlags & 0x80) != 0 && playState == 9 && fireHeld2 && eventStates[4] == -1) {
            return true;
        }
        // In a bonus round the car cannot accelerate while event state 4 is active (not -1).
        if (busy && eventStates[4] != -1) {
            return false;
        }
        if ((stateFlags & 0x100) != 0 && busy && eventStates[4] == -1) {
            return true;
        }
        if ((stateFlags & 4) != 0) {
            return false;
        }
        // Same rule as canSteer, over range 133..138.
        if (findActor(133, 138) != car && findActor(133, 138) != -1) {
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
        if (!tutorialMode && stateFlags == 0 && !allFeaturesOn) {
            return true;
        }
        return false;
    }


    private static boolean hintAvailable() {
        if (!confirmed) {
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
        actors[car].setSequence(2);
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


    private static int sfxPriority(int index) {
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


    private static int midiPriority(int index) {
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


    private static void queueLevel(int level, boolean fade, boolean pause) {
        // Requests are ignored while screenId is 23.
        if (screenId == 23) {
            return;
        }
        // pause sets pauseRequested and fade sets fadeOut.
        pauseRequested = pause;
        fadeOut = fade;
        cursorW = level;
    }


    private static void newGame(boolean startNow) {
        clearSlots();
        clearCarCache();
        clearTextMessages();
        for (int i = 0; i < 7; i++) {
            scores[i] = 0L;
        }
        for (int i = 0; i < 4; i++) {
            actors[i].setSequence(0);
        }
        bonusSprite.setSequence(94);
        queueScreen(0);
        resetTiles(true);
        if (busy) {
            setBallImage(false);
        }
        setCellProps(78, 4, 0);
        stateFlags = 0;
        autoSave = false;
        setFlag(1, false);
        setFlag(2, false);
        for (int i = 0; i < 3; i++) {
            reelFlags[i] = false;
        }
        clearFeatures();
        roundIndex = 0;
        busy = false;
        savedCounter = 0;
        bonusGranted = false;
        lightLevel = 0;
        playState = 0;
        ammo3 = 40;
        aimStep = 8;
        rewardCounter = 0;
        streakLevel = 0;
        fillRange(78, 0, 4);
        for (int i = 0; i < 3; i++) {
            switchActive[i] = false;
        }
        ballsLeft = 2;
        currentBall = 1;
        bossIntro = false;
        tutorialMode = false;
        shieldOn = true;
        messageDuration = 0;
        missCount = 0;
        canSkip = false;
        savedShieldOn = false;
        shotCount = 0;
        setCellProps(117, 4, 0);
        multiActive = false;
        savedHasStarted = false;
        fuel = 0;
        hasStarted = false;
        delayTicks = 0;
        confirmed = false;
        confirmed = false;
        playerSprite.setSequence(70);
        setCellProps(78, 4, 0);
        resetMenuOptions();
        isIntro = false;
        requestedOutroIndex = -1;
        for (int i = 0; i < 14; i++) {
            doneFlags[i] = true;
        }
        nextBonusScore = 100000000L;
        messagePending = false;
        drawPhase = 0;
        if (startNow) {
            // startRound runs before achievements and the counters below are reset, so they are
            // reset again after it.
            startRound(true);
        }
        achievements = new boolean[7];
        chargeTime = 0;
        redrawText = false;
        fireHeld2 = false;
        // This call runs last, so scenery roundIndex % 7 (0 after a new game) wins over the ones
        // set inside startRound.
        setSpriteVariant(roundIndex % 7);
        actionCounter = 0;
        multiplierStep = 0;
        comboCount = 0;
        fillRange(106, 2, 4);
        nextBonusScore = 100000000L;
        statTotal = 0;
        statBest = 0;
        statLast = 0;
        // Stores the fresh state as the current player's saved state.
        syncHighScores(true, currentPlayer);
    }


    private static void resume() {
        // Play goes on: a ball held in a saucer with physics off is let go.
        enablePhysics();
        if (tilted) {
            nudgeCount = 0;
            tilted = false;
            // In tutorial mode the game is not restored, but resumed is still set.
            if (!fireHeld2) {
                restoreActive();
            }
            animating = true;
        }
    }


    private static void restartRound() {
        resetRound(false);
    }


    private static void resetRound(boolean clearStage) {
        resetPlayback();
        playState = 0;
        resetTimers();
        mergeReady = false;
        // pairSlots is allocated once and filled with -1. Later resets keep its contents.
        if (pairSlots == null) {
            pairSlots = new int[8];
            for (int i = 0; i < 4; i++) {
                pairSlots[i << 1] = -1;
                pairSlots[(i << 1) + 1] = -1;
            }
        }
        for (int i = 0; i < 4; i++) {
            unlocked[i] = false;
            // -1 marks a player with no recorded time.
            playerTimes[i] = -1L;
        }
        chargeSoundPending = false;
        stateFlags = 0;
        actionCode = -1;
        busy = false;
        setCellProps(78, 4, 0);
        for (int i = 0; i < 4; i++) {
            actorBlocked[i] = false;
            actorFlags[i] = false;
            buttonHeld[i] = false;
        }
        bonusTaken = false;
        actorActive = true;
        savedCounter = 0;
        bonusGranted = false;
        messageDuration = 0;
        missCount = 0;
        canSkip = false;
        spawnsLeft = 0;
        chargeBlocked = false;
        comboCount = 0;
        savedHasStarted = false;
        fuel = 0;
        hasStarted = false;
        deactivateTile(25);
        if (clearStage) {
            multiplierStep = 0;
        }
        tutorialMode = false;
        shieldOn = true;
        fillRange(106, 2, 4);
        // comboCount was just set to 0, so this passes -1.
        fillRange(106, comboCount - 1, 1);
        chargeTime = 0;
        streakLevel = 0;
        setTimer(6, -1);
        resetAll();
        // spriteVariant has 2 entries, so currentPlayer must be 1 or 2 here.
        setSpriteVariant(spriteVariant[currentPlayer - 1]);
        fillRange(78, 0, 4);
        drawHud();
    }


    private static void fullReset() {
        resetTiles(true);
        resetMenuOptions();
        clearFeatures();
        resetAll();
        // resetRound(true) also clears multiplierStep. The HUD refresh comes after every reset.
        resetRound(true);
        drawHud();
    }


    private static void resetPlayers() {
        lastSound = 0;
        if (pairSlots == null) {
            pairSlots = new int[8];
            for (int i = 0; i < 4; i++) {
                pairSlots[i << 1] = -1;
                pairSlots[(i << 1) + 1] = -1;
            }
        }
        for (int i = 0; i < 4; i++) {
            unlocked[i] = false;
            playerTimes[i] = -1L;
        }
        setCellProps(78, 4, 0);
        chargeTime = 0;
        drawHud();
        setSpriteVariant(spriteVariant[currentPlayer - 1]);
    }


    private static void applyMenuAction(int action) {
        switch (action) {
            case 0:
                setCarState(0, 0);
                actors[0].setSequence(0);
                resetCar(0);
                // chargeBlocked makes startRound(false) call respawn(0) instead of stopping car
                // 0.
                chargeBlocked = true;
                startRound(false);
                enablePhysics();
                return;
            case 1:
                {
                    int reward = getScore(1, spareByte, false);
                    int extraReward = getScore(1, spareByte, true);
                    // Both awards double when doubleReward is set. The base reward goes to
                    // scoreSlot and the extra to slot 3.
                    addScore(reward * (doubleReward ? 2 : 1), scoreSlot);
                    addScore(extraReward * (doubleReward ? 2 : 1), 3);
                    setCarState(0, 0);
                    actors[0].setSequence(0);
                    resetCar(0);
                    chargeBlocked = true;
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
                        requestedOutroIndex = -1;
                        return;
                    case 1:
                        addScore(750000L, 0);
                        playState = 0;
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 2:
                        addScore(300000L, 0);
                        playState = 0;
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 3:
                        setFlag(1, true);
                        setFlag(2, true);
                        playState = 0;
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 4:
                        autoSave = false;
                        setSaveTimer(6);
                        playState = 0;
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 5:
                        finishEvent();
                        showIntro();
                        playState = 12;
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 6:
                        setTileFlags(16, false, false);
                        enablePhysics();
                        aimStep = 8;
                        playState = 0;
                        setMode(1);
                        requestedOutroIndex = -1;
                        return;
                    case 7:
                        setTurbo(false);
                        playState = 0;
                        clearEffects();
                        enablePhysics();
                        requestedOutroIndex = -1;
                        setTileFlags(16, false, false);
                        return;
                    case 8:
                        ammo3 = 40;
                        setSpriteVariant(6);
                        clearMessages();
                        playMidi(0, 1, midiPriority(0));
                        // canAccelerate honours 0x80 only when playState is 9, fireHeld2 is
                        // set and event state 4 is -1.
                        stateFlags |= 0x80;
                        showMainMenu(true);
                        setTileFlags(43, false, true);
                        enablePhysics();
                        requestedOutroIndex = -1;
                        return;
                    case 9:
                        resetPlayback();
                        resetTiles(false);
                        resetCar(0);
                        playState = 1;
                        startTransition(0, 0, -1, true, false);
                        requestedOutroIndex = -1;
                        return;
                    // Cases 10 and 11 keep requestedOutroIndex. The others reset it to -1.
                    case 10:
                        disablePhysics();
                        chargeBlocked = true;
                        setAllSlots(4);
                        setIndex(1);
                        setTimer(7, 0);
                        playState = 0;
                        return;
                    case 11:
                        setCellProps(88, 4, 0);
                        setCellProps(89, 4, 0);
                        setCellProps(90, 4, 0);
                        playState = 0;
                        setIndex(0);
                        rewardCounter = 0;
                        enablePhysics();
                        return;
                    case 12:
                        finishEvent();
                        resetPlayback();
                        resetTiles(false);
                        resetCar(0);
                        multiplierStep = 0;
                        startTransition(0, 3, -1, true, false);
                        setTileFlags(43, false, true);
                        playState = 0;
                        requestedOutroIndex = -1;
                        return;
                    case 13:
                        startTransition(0, 11, 0, false, false);
                        requestedOutroIndex = -1;
                        autoSave = true;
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
        showPlayerBanner = true;
        clearTurnState();
        // Saves the outgoing player's state before currentPlayer changes.
        syncHighScores(true, currentPlayer);
        // Cycles 1..playerCount. With 2 players: 1 -> 2 -> 1. With 1 player it stays 1.
        currentPlayer = currentPlayer % playerCount + 1;
        // While lives is 2, player 2 is built fresh by newGame(false), which also saves it,
        // instead of being loaded.
        if (ballsLeft == 2 && currentPlayer == 2) {
            newGame(false);
            setTimer(1, 2);
        } else {
            syncHighScores(false, currentPlayer);
        }
        drawHud();
        clearCarCache();
        // Lives and level change only when play wraps back to player 1. level grows unless a bonus
        // was granted, and stops at 4.
        if (currentPlayer == 1) {
            ballsLeft--;
            if (!bonusGranted) {
                currentBall++;
                if (currentBall > 4) {
                    currentBall = 4;
                    return;
                }
            } else {
                bonusGranted = false;
            }
        }
    }


    private static void clearTurnState() {
        setFlag(1, false);
        setFlag(2, false);
        bossIntro = false;
        shotCount = 0;
        fuel = 0;
        streakLevel = 0;
        savedShieldOn = false;
        hasStarted = false;
        confirmed = false;
        delayTicks = 0;
        confirmed = false;
        playerSprite.setSequence(70);
        setCellProps(78, 4, 0);
        for (int i = 0; i < 4; i++) {
            actorFlags[i] = false;
            actorBlocked[i] = false;
            buttonHeld[i] = false;
        }
        resetAll();
        // The next turn scores into slot 0 again.
        scoreSlot = 0;
    }


    private static void startTransition(int target, int type, int param, boolean keep, boolean skippable) {
        // Type 10 keeps the board. Every other type clears it.
        if (type != 10) {
            resetTiles(false);
        }
        stopAllMidi();
        queueScreen(12);
        queueScreen(0);
        eventState[0] = type;
        eventState[1] = param;
        eventState[2] = target;
        eventState[3] = 0;
        // [4] is 0 when keep is set, otherwise -1. [3] restarts at 0.
        eventState[4] = keep ? 0 : -1;
        animating = false;
        // Transition timing is measured from currentTime.
        messageStart = currentTime;
        hasSaveData = skippable;
    }


    private static void queueEvent(int kind, int timerIndex, int value, int target, int delay) {
        // Runs first so timers that have already expired free their slots before the search.
        finishEvent();
        int slot = 0;

        while (true) {
            if (slot < 3) {
                // a slot is taken while its timer still runs
                if (eventTimers[timerSlots[(slot * 5) + 1]] / 1000L > 0L && timerSlots[(slot * 5) + 1] != 0) {
                    slot++;

                    continue;
                }

                timerSlots[(slot * 5)] = kind;
                timerSlots[(slot * 5) + 1] = timerIndex;
                timerSlots[(slot * 5) + 2] = value;
                timerSlots[(slot * 5) + 3] = target;
                timerSlots[(slot * 5) + 4] = delay;
            }

            // Reached whether or not a slot was filled. With all 3 slots busy the event is
            // dropped, but the delay is still applied.
            redrawText = false;
            queueScreen(delay);

            return;
        }
    }


    private static void grantBonus(int amount) {
        // Grants only once until bonusGranted is cleared by nextTurn, resetRound or newGame.
        if (!bonusGranted) {
            showIndented(true, 1);
            setMessage(bytesToString(108), bytesToString(109));

            ballsLeft++;
            bonusGranted = true;

            setCellProps(32, 1, 0);
        }
    }


    /**
     * Roulette reward 7 only; does nothing.
     */
    private static void setTurbo(boolean on) {
    }


    /**
     * Roulette reward 7 only; does nothing.
     */
    private static void clearEffects() {
    }


  /**
   * Reaching the last level (tileData of the item type minus one) counts as done with or without
   * fire. Fire only adds the tile deactivation and per-index effects. Inactive entries always
   * return false.
   */
  private static boolean checkTaskDone(int idx, boolean fire)
  {
    if (itemActive[idx])
    {
                if((itemLevels[idx]>=(tileData[itemOffsets[idx]]-1)) && fire)
                {
                        deactivateTile(idx);
                    switch (idx)
                    {
                      case 18:
                      case 19:
                      case 20:
                      {
                        break;
                      }
                      case 21:
                      case 22:
                      case 23:
                      {
                        break;
                      }
                      case 37:
                          // Lights one cell from 56 upward for each death. Nothing is lit once
                          // multiplierStep reaches 3.
                          for(int i = 0; i<multiplierStep; i++)
                          {
                            if(multiplierStep<3) setCellProps(56 + i, 1, 0);
                          }
                          break;
                      default:
                          break;
                      }
                      return true;
                }
                else if(itemLevels[idx]>=(tileData[itemOffsets[idx]]-1)) return true;
        }

        return false;
  }



  private static void beginLevel(int i, int j)
  {
    // The previous shieldOn and hasStarted are copied before being cleared, so this order
    // matters. Screen 1 drops the submitted state instead of carrying it over.
    savedShieldOn = i == 1 ? false : shieldOn;
    shieldOn = false;
    savedHasStarted = hasStarted;
    hasStarted = false;
    multiActive = false;
    playState = 1;
    changeLayer(i);
    spawnsLeft = j;
        drawGroupToggles(true);
    confirmed = true;
    confirmed = true;
    playerSprite.setSequence(72);
  }



  /**
   * actionCounter is a byte and wraps from 127 to -128. eventState[0] is not changed here, so the
   * prompt repeats on every tick until it becomes positive.
   */
  private static void processTick()
  {
    actionCounter++;
    if(eventState[0]<=0)
    {
        showIndented(true,1);
        finishEvent();
        queueLevel(72,false,true);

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
    shieldOn = false;
    bossIntro = true;
    hasStarted = false;
    drawPhase = 0;
    bonusPoints = 0;
    finishEvent();
    queueLevel(60,true,true);
    showTaggedStyle(
        (new StringBuffer()).append("#C").append(bytesToString(116)).append("\n#C").append(bytesToString(117)).toString(),
        true,
        false,
        false,
        true);
    if(!flag)
      initCar(0, 164, 173, 164, 173);
    fireHeld2 = true;
    drawPhase = 9;
    playState = 9;
    setTimer(4,60);
    scoreSlot = 2;
    changeLayer(18);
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
    // A lost ball ends a tilt; under the tilt overlay the new-ball header's resume() never runs.
    resume();
    drawFrame(false);
    finishEvent();
    queueLevel(32, true, false);

    playMidi(11,1,midiPriority(11));
    drawScoreLabels(i);
    resetAll();
    autoSave = false;
    // Result 14 keeps the board as it is.
    if(i!=14) nextTurn();
  }


  private static void drawScoreLabels(int i)
  {
        nudgeAllowed=false;
    setTimer(1,i==14?1:2);


    showTaggedFull((new StringBuffer()).append("#C<1").append(bytesToString(89).toLowerCase()).append(":>\n#C").append(formatScore(scores[0])).toString(), true, false, false, false, true);
    // This tests the field mode, not the parameter i.
    if(playState!=14 && ballsLeft<=1)
    {
      showTaggedFull((new StringBuffer()).append("#C<1").append(bytesToString(69).toLowerCase()).append(">").append("\n").append("#C").append(formatScore(nextBonusScore)).toString(), false, false, false, false, true);
    }
  }


  private static void drawGroupToggles(boolean flag)
  {
    if(flag)
      for(int i = 0; i < 3; i++)
        setCellProps(80 + i, reelFlags[i] ? 1 : 4, reelFlags[i] ? 1 : 0);

  }


  /**
   * bonusGranted is applied after the toggle, so it overrides cell 32 when set.
   */
  private static void setSaveTimer(int i)
  {
    setTimer(0,i);
      if(!bonusTaken) setCellProps(32, i==-1? 4 : 2, i==-1? 4 : 2);
      if(bonusGranted)setCellProps(32,1,0);
  }


  /**
   * Shifts [a, b, c] to [b, c, a]. The first value is saved because the loop overwrites it.
   */
  private static void rotateLeft()
  {
    boolean flag = switchActive[0];

    for(int i = 0; i < 2; i++)
      switchActive[i] = switchActive[i + 1];

    switchActive[2] = flag;
        refreshSlots();
  }


  /**
   * Shifts [a, b, c] to [c, a, b]. The last value is saved for the same reason.
   */
  private static void rotateRight()
  {
    boolean flag = switchActive[2];

    for(int i = 2; i > 0; i--)
      switchActive[i] = switchActive[i - 1];

    switchActive[0] = flag;
        refreshSlots();
  }


private static void refreshSlots()
{
        for(int i = 0; i < 3; i++)
        {
                setCellProps(slotToItemId(i + 23), switchActive[i] ? 1 : 4, switchActive[i] ? 1 : 0);
        }
}

  /**
   * slotCode is a slot code starting at 23. forceOn forces the slot on; otherwise the slot flips.
   */
  private static void toggleSlot(int slotCode, boolean forceOn)
  {
    int j = slotCode - 23;
      int id=slotToItemId( slotCode);
    if(j >= 0 && j <= 3)
    {
      switchActive[j] = !switchActive[j] || forceOn;
                 if(id!=-1)
               {
                      int cellType=switchActive[j] ? 4 : 9;
                      setCellProps(id,cellType,cellType==2?2:0);
               }
    }
  }

  /**
   * Only cellType == 1 marks the slots on, but every value is still passed through as the cell property.
   */
  private static void setAllSlots(int cellType)
  {
        for(int k = 0; k < 3; k++)
        {
                switchActive[k] = cellType == 1;
                setCellProps(slotToItemId(k + 23),cellType,cellType==2?2:0);
        }
  }

  /**
   * Leaves the number of filled slots in lightLevel as a side effect.
   */
  private static boolean allSlotsFilled()
  {
        lightLevel=0;
        for(int i = 0; i < 3; i++) if(switchActive[i]) lightLevel++;
        if(lightLevel==3) return true;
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
  private static int saveSlots(byte buffer[], int i)
  {
    for(int j = 0; j < 3; j++)
      buffer[i++] = switchActive[j] ? (byte)1 : 0;

    return i;
  }


  private static int loadSlots(byte buffer[], int i)
  {
    for(int j = 0; j < 3; j++)
    {
      switchActive[j] = buffer[i++] == 1;
      setCellProps(slotToItemId(j + 23), switchActive[j] ? 4 : 9, (switchActive[j] ? 4 : 9) == 2? 2 : 0);
    }

    return i;
  }


  private static void selectFlag(int i)
  {
    doubleReward = unlockedFlags[i];
  }


  /**
   * Returns whether the feature was already collected. With announce set, the first-time message or
   * the repeat message is shown, as unlockedFlags picks. allFeaturesOn is recomputed over all eight entries.
   */
  private static boolean unlockFeature(int feature, boolean announce)
  {
        setCellProps(33+feature,1,0);
    if(!unlockedFlags[feature] && announce)
      showIndexed("#C<2"+bytesToString(38)+"> "+bytesToString(42+feature)+"\n" +
                        "#C<2"+bytesToString(40)+">", true, 0);
    else if(unlockedFlags[feature] && announce) showIndexed("#C"+bytesToString(142)+"\n#C"+bytesToString(143), true, 0);
    boolean wasUnlocked = unlockedFlags[feature];
    unlockedFlags[feature] = true;
    allFeaturesOn = true;

    for(int j = 0; j < 8; j++)
      if(!unlockedFlags[j])
        allFeaturesOn = false;

    return wasUnlocked;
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
      String text="";
       for(int i = 0; i < 3; i++)
       {
            text+=bytesToString(173+i);
            text+=" ";
            if(difficulty2==i) text+="<2";
       }
       menuHint=text+=">";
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
      String text="";
      if(lastChoice == -1)
      {
        lastChoice = 1;
        text ="<2S>K<2ULL>";
      } else
      {
       for(int i = 0; i < 5; i++)
       {
            text+=bytesToString(176+i);
            text+=" ";
            if(lastChoice==i) text+="<2";
       }
       text+=">";
          lastChoice++;
        menuFlags[0]=true;
      }
      menuText=text;

      menuFlags[lastChoice-1]=true;
    }
    return lastChoice;
  }


  private static void clearFeatures()
  {
    for(int j = 0; j < 8; j++)
      if(unlockedFlags[j])
      {
        setCellProps(33+j, 4, 0);
        unlockedFlags[j] = false;
      }

    allFeaturesOn = false;
  }


  /**
   * Layout is 10 bytes: lastChoice, five menuFlags, difficulty2, then three menuOptionDone. A
   * lastChoice or difficulty2 of -1 is stored as byte -1, and loadMenuState sign-extends it back
   * to -1.
   */
  private static int saveMenuState(byte buffer[], int k)
  {
    int j = 0;
    buffer[k++] = (byte)lastChoice;
    for(j = 0; j < 5; j++) buffer[k++] = menuFlags[j] ? (byte)1 : 0;
    buffer[k++] = (byte)difficulty2;
    for(j = 0; j < 3; j++) buffer[k++] = menuOptionDone[j] ? (byte)1 : 0;
    return k;
  }


  /**
   * Reads the same 10-byte layout that saveMenuState writes, so the two must change together.
   * hasSave ends true only when all three menuOptionDone bytes are 1.
   */
  private static int loadMenuState(byte buffer[], int l)
  {
    int j;
    lastChoice = buffer[l++];
    for(j = 0; j < 5; j++) menuFlags[j] = buffer[l++] == 1;
    hasSave=true;
    difficulty2 = buffer[l++];

      for(j = 0; j < 3; j++)
      {
            menuOptionDone[j] = buffer[l++] == 1;
            if(!menuOptionDone[j]) hasSave=false;
      }
    return l;
  }


  private static int saveFeatures(byte buffer[], int j)
  {
    for(int f = 0; f < 8; f++)
      buffer[j++] = unlockedFlags[f] ? (byte)1 : 0;

    return j;
  }


  /**
   * allFeaturesOn stays true only if all eight bytes are 1.
   */
  private static int loadFeatures(byte buffer[], int j)
  {
    allFeaturesOn = true;
    for(int f = 0; f < 8; f++)
    {
      unlockedFlags[f] = buffer[j++] == 1;

        if(unlockedFlags[f]) setCellProps(33+f, 1, 0);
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
    scoreDirty = true;
    playSfx(3, 1,100,sfxPriority(3));
    addScore(50000L, scoreSlot);
    if(bonusPoints == 4)
    {
      // Walks downward and stops before index 0, so actor 0 is never checked or removed.
      for(int i = actorCount - 1; i > 0; i--)
        if(actors[i].pendingImage == 21 && actors[i].sequenceIndex < 2)
          markDirty(i);

        setCellProps(62, 2, 2);
            insertMessage(165, 5000, 43, 79, 8,54);
        showTagged(bytesToString(169),true,false);

        changeLayer(23);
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
    if(!tilted && bonusPoints != 50)
    {
      if(bonusPoints < 50)
      {
        bonusPoints++;
        effectSprite.setSequence(1);
      }
      if(bonusPoints == 50)
      {
               insertMessage(165, 5000, 133, 138, 143,113);
          clearTextMessages();
          setTileFlags(16, false, true);
          drawHeaderStripes(6291456);
          showTagged(bytesToString(193),true,false);
          runScriptStep();
          changeLayer(23);
      }
      return;
    }
  }


  private static void drawHud()
  {
      resetTiles(true);


        if(comboCount>0)fillRange(106,comboCount-1,1);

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
          playerSprite.setSequence(72);
        }
        else
        {
                confirmed=delayTicks!=0;
                playerSprite.setSequence(70+delayTicks);
        }

        setCellProps(117,4,0);
        for(int i = 0; i < 3; i++) if(switchActive[i]) setCellProps(85+i,1,0);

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

          for( int i = 0; i < streakLevel; i++)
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

          if((flagBits & 4) != 0)
          {
          setFlag(2, true);
          }
          if((flagBits & 2) != 0)
          {
          setFlag( 1, true);
          }

         for(int i = 0; i < 3; i++)
         {
                byte state=0;
                if( (state=slotStates[i]) != 0)
                {
                        // Slot states above 3 are clamped to 3. Each slot owns a group of four cells
                        // from 43, so slot 1 starts at 47.
                        if((state=slotStates[i])>3) state=3;
                        fillRange(43+i*4,state-1,1);
                }
         }
         // Both death cells are cleared first and then relit. The count is capped at two cells, 56
         // and 57.
         for(int i = 0; i < 2; i++)
         {
                 setCellProps(56+i,4,0);
                if(i<multiplierStep)
                {
                        setCellProps(56+i,1,0);
                }
         }

        if(multiplierStep>0) setTileFlags(37,false,false);
        if(ammo3==1) setTileFlags(27,false,true);

        for(int i = 0; i < 8; i++)
        {
                if(unlockedFlags[i]) setCellProps(33+i,1,0);
        }

        if(bonusGranted) setCellProps(32,1,0);
        if(boostOn) setCellProps(29,2,2);
  }


  /**
   * Any actor found at 43, 79 other than i blocks the hint. The final case applies only when no
   * state flag bit is set.
   */
  private static boolean canShowHint(int i)
  {
    if(tilted)
      return false;

    if(findActor(43, 79) != i && findActor(43, 79) != -1)
      return false;

    if((stateFlags & 8) != 0)
      return true;

    if((stateFlags & 512) != 0 && activeUnits < 2)
      return true;
    if((stateFlags & 4) != 0 && bonusPoints >= 4)
      return true;

    return shieldOn && stateFlags == 0;
  }


  private static void handleCommand(int objectId, int ball, boolean primary)
  {
    // Commands other than 50 are dropped unless primary is set. During game over, only 12, 2 to 7, 41
    // and 50 get through.
    if(objectId != 50 && !primary)
      objectId = 0;

        if(tilted && objectId!=12 && objectId !=50 && !(objectId<=7 && objectId>=2) && objectId!=41) objectId=0;


        if(objectId==12 || (objectId<=7 && objectId>=2) || objectId==32 || objectId==33 || objectId==35 || objectId==34 || objectId==30 || objectId ==69 || objectId == 80 || objectId==81 || objectId==56)
            keyHeld=false;

    switch(objectId)
    {
    case 12:
      onBallLost(ball);
      return;

    case 18:
      showIntro();
      return;

    case 22:
        updateCountdown2();
      break;

    case 23:
    case 24:
    case 25:
      updateLose(objectId, ball);
      return;

    case 27:
      drawSelection(ball);
      return;

          case 28:
            handleFire(ball);
                return;

          case 29:
            toggleHold();
          return;
        // Case 63 has no return, so it arms timer 20 and then runs drawPause with objectId still 63.
        case 63:
                  setTimer(20,1500);
        case 30:
           drawPause(objectId);
          return;

          case 31:
            updateCountdown();
            return;

          case 32:
            offerFirstPowerUp();
            return;
          case 33:
            offerSecondPowerUp();
            return;
          case 34:
          case 35:
            playPurchaseFeedback(objectId, ball);
              return;

          case 36:
          // Repeating command 36 toggles actionCode between 36 and -1.
          if(actionCode==objectId)
          {
                actionCode=-1;
                break;
          }
          actionCode=objectId;
          break;

        case 37:
            handleKeyRelease(objectId);

            return;


          case 38:
          case 39:
          case 40:
              handleToggle(0,objectId);
            return;

          case 41:
            drawGameOver(ball);
             return;

        case 42:
          announceRankUp();
          return;

          case 43:
           if((stateFlags&64)!=0) {
                clearMessages();
                playMidi(0,1,midiPriority(0));
                resetMode(64,ball);
                setMode(128);
                break;
           }
           if(playState==9 || playState==1 || busy) break;
           initCarFull(ball,164,173,164,173,-2,0);
          return;

          case 44:
            toggleFire(ball);
             return;

          case 45:
             resetHold();
            return;
            case 46:
                toggleSpecial();
                return;

          case 47:
            drawPauseMenu(ball);
           return;

          case 50:
              launchBall(ball);
            return;

          case 51:
            announceSpecialUp();
            return;

          case 52:
            // The actor is blocked only when it is currently free and play allows it. Every other
            // case clears the block.
            if(!actorBlocked[ball] && (stateFlags&64)==0 && playState!=9 && playState != 1 && !busy)
            {
              actorBlocked[ball] = true;
            } else
            {
              actorBlocked[ball] = false;
            }
            return;

          case 53:
            pressFire(ball);
            return;

          case 54:
                    if ((stateFlags&64)!=0) break;
                if((((stateFlags&8)!=0)||( playState!=9 && playState != 1 && !busy)))
                {
                    if (!actorFlags[ball])
                    {
                        actorFlags[ball] = true;
                    } else {
                        actorFlags[ball] =
                                false;
                    }
                    return;
                }
            break;
          case 55:
            releaseFire(ball);
            return;

            case 56:
                 if(playState==1) break;
                  canSkip=false;

              return;

          case 57:
          case 58:
          case 59:
            playTransition(objectId, ball);
            return;

          case 61:
            updateLevelIntro(ball);
           return;

          case 62:
          case 70:
            bossIntro=true;
            fillRange(98,0,1);
            fillRange(97,0,4);
            return;

          case 64:
                releaseButton(ball);
            return;

          case 69:
            updateMenu(ball);
            return;

          case 72:
            setTileFlags(44, false, false);
            return;

          case 75:
            updateRetry();
            return;

          case 78:
            updateBossPhase();
            return;

          case 80:
          case 81:
            updateWin(objectId,ball);
            return;

          case 88:
            // Dividing by 1280 first truncates, so speeds below 1280 add nothing. For example,
            // 2560 gives 2 * 1000 = 2000; the trailing / 10 * 10 leaves multiples of 1000
            // unchanged.
            distanceScore += actorSpeed[ball] / 1280 * 1000 / 10 * 10;
            setTimer(19,2);
            return;

          case 89:
                // The slot is recorded even when boost is off and nothing else happens.
                clickedSlot=ball;
                if(boostOn)
                {
                        if(playState==1 || playState==9 || (stateFlags&512)!=0 || (stateFlags&4)!=0) break;
                                setCellProps(29, 4,0);
                                boostOn=false;
                                initCar(ball,83,210,83,210);
                                return;
                }
            break;

          case 99:
            startLevel();
            return;

          default:
            break;

    }
  }


    private static void launchBall(int ball) {
        actorActive = true;
        setTimer(20, -1);
        keyHeld = false;
        initDirState();
        if (playState != 1) {
            if (!isIntro) {
                shownIntro = true;
                isIntro = true;
            }
            // Only a negative pressedKeys[5] sets the region and continues; with no item and no
            // autosave the sound toggle is shown and the method stops.
            if (pressedKeys[5] < 0) {
                moveCar(ball, 0, -holdTicks, true);
                if (screenId != 12) {
                    playMidi(2, 1, midiPriority(2));
                }
                if (eventStates[0] == -1 && !autoSave) {
                    setSaveTimer(6);
                    return;
                }
                if (eventStates[0] != -1) {
                    respawn(ball);
                }
            }
        }
    }


    private static void offerFirstPowerUp() {
        if (eventStates[17] == -1) {
            addScore(50000L, scoreSlot);
        }
        addScore(5000L, 3);
        // The flag is set only while flagBits bit 2 is clear; playPurchaseFeedback clears it
        // again when that bit is set.
        setFlag(1, (flagBits & 2) == 0);
        setTimer(20, -1);
        keyHeld = false;
    }


    private static void offerSecondPowerUp() {
        if (eventStates[18] == -1) {
            addScore(50000L, scoreSlot);
        }
        addScore(5000L, 3);
        // The flag is set only while flagBits bit 4 is clear; playPurchaseFeedback clears it
        // again when that bit is set.
        setFlag(2, (flagBits & 4) == 0);
        setTimer(20, -1);
        keyHeld = false;
    }


    private static void playPurchaseFeedback(int code, int ball) {
        if (code == 34 && (flagBits & 4) != 0 || code == 35 && (flagBits & 2) != 0) {
            addScore(50000L, scoreSlot);
            addScore(5000L, 3);
            // Flag 1 pairs with flagBits bit 2 (code 35) and flag 2 with flagBits bit 4 (code
            // 34), the same pairing offerFirstPowerUp and offerSecondPowerUp use.
            setFlag(code == 35 && (flagBits & 2) != 0 ? 1 : 2, false);
            moveCar(ball, 0, -17920, true);
        }
    }


    private static void onBallLost(int ball) {
        actorActive = false;
        setTimer(20, -1);
        keyHeld = false;
        setCellProps(29, 4, 0);
        boostOn = false;
        if ((stateFlags & 4) != 0) {
            tilted = true;
            hasSaveData = false;
            // Only actors from actorCount-1 down to 1 are scanned; actor 0 is settled separately
            // below, and only when ballsLeft is at least 1.
            for (int idx = actorCount - 1; idx > 0; idx--) {
                if (actors[idx].pendingImage == 21) {
                    resetCar(idx);
                }
            }
            if (ballsLeft >= 1) {
                setTimer(10, 0);
                setTimer(21, -1);
                setTimer(22, -1);
                setTimer(23, -1);
                resetCar(0);
                startRound(false);
                messagePending = true;
                return;
            }
            setTimer(10, -1);
            setTimer(21, -1);
            setTimer(22, -1);
            setTimer(23, -1);
            if (currentPlayer == playerCount) {
                initDirState();
                playState = 14;
                changeLayer(20);
                showResultScreen(14);
            }
        }
        if (playState == 1) {
            if (actorCount > 1) {
                if (eventStates[0] != -1 && !tilted) {
                    // With more than three actors and an item held, the method returns early and
                    // autoDrive is not reset at the end.
                    if (actorCount != 2 && actorCount != 3) {
                        return;
                    }
                    respawn(ball);
                } else {
                    resetCar(ball);
                }
            } else if (tilted) {
                if (actorCount == 1) {
                    stateFlags = 0;
                    playState = 0;
                    handleCommand(12, 0, true);
                    return;
                }
                stateFlags = 0;
                resetCar(ball);
            }
        } else {
            int prevMode = -1;
            if (drawPhase != 0 && !fireHeld2) {
                stopAllMidi();
                drawPhase = 0;
                prevMode = playState;
                changeLayer(0);
                playState = 0;
            }
            if (busy) {
                resetMode(256, 0);
                setBallImage(false);
                setTimer(4, -1);
            } else {
                if (fireHeld2) {
                    resetMode(128, ball);
                    setTimer(4, -1);
                    stopAllMidi();
                    playState = 0;
                    changeLayer(0);
                    resetCar(ball);
                    chargeBlocked = true;
                    startRound(false);
                    startTransition(ball, 7, 0, false, false);
                    return;
                }
                if ((stateFlags & 8) != 0) {
                    tilted = false;
                    playState = 0;
                    resetCar(ball);
                    playState = 0;
                    changeLayer(0);
                    resetMode(8, ball);
                    return;
                }
            }
            if ((stateFlags & 0x200) != 0) {
                hasSaveData = false;
                clearBossFlag();
                playMidi(4, 1, midiPriority(4));
                resetCar(ball);
                startTransition(0, 15, 0, false, false);
                resultShown = true;
                startRound(false);
                return;
            }
            resetCar(ball);
            // autoSave makes this 150000 award a one-time event; it needs eventStates[0] to be
            // neither 0 nor -1.
            if (eventStates[0] != 0 && eventStates[0] != -1 && !autoSave && !tilted) {
                addScore(150000L, scoreSlot);
                addScore(15000L, 3);
                autoSave = true;
                setSaveTimer(-1);
                drawFrame(false);
                finishEvent();
                queueLevel(66, true, false);
                startRound(false);
                respawn(ball);
            } else if (bonusTaken) {
                setCellProps(32, 4, 0);
                grantBonus(1000);
                startRound(false);
                messagePending = true;
                bonusTaken = false;
                respawn(ball);
            } else if (ballsLeft <= 0 && currentPlayer == playerCount) {
                initDirState();
                playState = 14;
                changeLayer(20);
                // prevMode stays -1 unless the draw phase was stopped above; -1 is replaced with
                // 14 here but passed on unchanged in the last branch below.
                showResultScreen(prevMode == -1 ? 14 : prevMode);
            } else {
                if (stateFlags != 0) {
                    for (int bit = 0; bit < 10; bit++) {
                        if ((stateFlags & (1 >> bit)) != 0) {
                            stateFlags &= -2 << bit;
                        }
                    }
                    restoreActive();
                }
                // Timers 3 to 24 are cleared before the result screen; timers 0 to 2 keep running.
                for (int timer = 3; timer < 25; timer++) {
                    setTimer(timer, -1);
                }
                clearActive();
                changeLayer(10);
                showResultScreen(prevMode);
            }
        }
        actorActive = false;
    }


    private static void drawSelection(int ball) {
        clearMessages();
        setCellProps(playState == 1 ? 118 : 117, 1, 0);
        addScore(50000L, scoreSlot);
        addScore(5000L, 3);
        // Flags branches are checked in priority order: bit 8, then 4, then 0x200, then zero. The
        // first match wins.
        if ((stateFlags & 8) != 0) {
            onEndingSequence();
            initCar(ball, 43, 79, 43, 79);
        } else if ((stateFlags & 4) != 0) {
            // The bit-4 path does anything only after at least four bonus points, and then awards
            // 1000000.
            if (bonusPoints >= 4) {
                initCar(ball, -1, 79, 43, 79);
                setTimer(10, 0);
                hasSaveData = true;
                addScore(1000000L, scoreSlot);
            }
        } else if ((stateFlags & 0x200) != 0) {
            if (activeUnits == 0) {
                initCar(ball, -1, -1, 43, 79);
                disablePhysics();
                finishEvent();
                startTransition(0, 15, 0, false, true);
                clearBossFlag();
            }
        } else if (stateFlags == 0) {
            saveActive();
            resetTiles(false);
            resetCar(ball);
            startTransition(0, 0, -1, true, false);
        } else {
            initCar(ball, 43, 79, 43, 79);
        }
        // Clearing shieldOn re-arms updateCountdown.
        shieldOn = false;
    }


    private static void updateCountdown() {
        // shieldOn both stops the count and suppresses this award. drawSelection clears it
        // again.
        if (!shieldOn) {
            addScore(2750L, scoreSlot);
            addScore(500L, 3);
        }
        playMidi(13, 1, midiPriority(13));
        if (playState != 1) {
            setCellProps(117, 8, 0);
        }
        if (busy) {
            drawOrangePulse();
            return;
        }
        if (fireHeld2) {
            drawYellowPulse();
        }
        if ((stateFlags & 8) != 0) {
            // Flags bit 8 completes the countdown at once, without the alert or message.
            shieldOn = true;
            ammo2 = 3;
            return;
        }
        if (stateFlags == 0) {
            if (!shieldOn) {
                // ammo2 counts up to 3 and is clamped there. The title shows how many remain: with
                // ammo2 at 1 it shows 2 with string 51.
                ammo2++;
                if (ammo2 >= 3) {
                    ammo2 = 3;
                    showIndented(true, 1);
                    shieldOn = true;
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
        addScore(2250L, scoreSlot);
        addScore(500L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (playState == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if (playState != 1 && (stateFlags & 2) == 0 && (stateFlags & 0x10) == 0 && stateFlags == 0) {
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
                showIndented(true, 1);
                fuel = 3;
            }
            clearCounter();
        }
        setTimer(20, -1);
        keyHeld = false;
    }


    private static void drawPauseMenu(int ball) {
        setCellProps(playState == 1 ? 105 : 103, 1, 0);
        clearMessages();
        addScore(40000L, scoreSlot);
        addScore(4000L, 3);
        // Flags bit 0x20 ends the pause handling right after the score and cell update.
        if ((stateFlags & 0x20) != 0) {
            resetMode(32, ball);
            return;
        }
        if ((stateFlags & 8) != 0) {
            initCar(ball, 24, 166, 24, 166);
            onEndingSequence();
        } else {
            if (stateFlags == 0) {
                // With flags zero, the retry counter and its lock are reset so updateRetry can
                // count again.
                hasStarted = false;
                fuel = 0;
                initCar(ball, 24, 166, 24, 166);
                disablePhysics();
                deactivateTile(25);
                setTileFlags(26, false, false);
                drawFrame(false);
                resetStage();
                return;
            }
            initCar(ball, 24, 166, 24, 166);
            playSfx(2, 1, 100, sfxPriority(2));
        }
        drawFrame(false);
    }


    private static void toggleHold() {
        actorActive = !actorActive;
        if (playState == 1 || fireActive) {
            return;
        }
        // fireActive is the arm for announceRankUp, which does nothing unless this has run first
        // and then clears it. Each rank-up therefore needs a fresh toggle.
        fireActive = true;
        if (eventTimers[17] > 0) {
            setTimer(17, -1);
        }
    }


    private static void announceRankUp() {
        actorActive = true;
        if (playState == 1) {
            return;
        }
        if (!fireActive) {
            return;
        }
        // Timer 17 is restarted at 3 here, after toggleHold cleared it to -1.
        setTimer(17, 3);
        playSfx(9, 1, 100, sfxPriority(9));
        fireActive = false;
        rankUpCount++;
        // The award grows linearly with the count: the third rank-up adds 150000.
        addScore(50000 * rankUpCount, scoreSlot);
        StringBuffer showText;
        String tail;
        if (playState != 9 && !busy) {
            // Counts 4, 10 and 15 trigger a milestone and show no text. Below 15 the text shows
            // how many remain to the next milestone: with rankUpCount 6 it shows 10 - 6 = 4.
            if (rankUpCount == 15) {
                grantBonus(1000);
                return;
            }
            if (rankUpCount == 4) {
                checkBonus();
                return;
            }
            if (rankUpCount == 10) {
                processTick();
                return;
            }
            if (rankUpCount < 4) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * rankUpCount))
                        .append(">\n#C").append(4 - rankUpCount);
                tail = bytesToString(61);
            } else if (rankUpCount < 10) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * rankUpCount))
                        .append(">\n#C").append(10 - rankUpCount);
                tail = bytesToString(63);
            } else if (rankUpCount < 15) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * rankUpCount))
                        .append(">\n#C").append(15 - rankUpCount);
                tail = bytesToString(64);
            } else {
                int stringIdx = rankUpCount <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(rankUpCount).append(">\n#C")
                        .append("+ ");
                tail = formatScore(50000 * rankUpCount);
            }
        } else {
            int stringIdx = rankUpCount <= 1 ? 58 : 59;
            showText = new StringBuffer()
                    .append("#C<1").append(bytesToString(stringIdx))
                    .append(" X ").append(rankUpCount).append(">\n#C")
                    .append("+ ");
            tail = formatScore(50000 * rankUpCount);
        }
        showTagged(showText.append(tail).toString(), false, false);
    }


    private static void resetHold() {
        actorActive = true;
        if (playState == 1) {
            return;
        }
        fireActive = false;
        if (eventTimers[20] > 0) {
            keyHeld = true;
        }
    }


    private static void toggleSpecial() {
        actorActive = !actorActive;
        if (playState == 1 || canSkip) {
            return;
        }
        // canSkip arms announceSpecialUp the same way fireActive arms announceRankUp, using timer
        // 18 instead of 17.
        canSkip = true;
        if (eventTimers[18] > 0) {
            setTimer(18, -1);
        }
    }


    private static void announceSpecialUp() {
        if (playState == 1) {
            return;
        }
        if (!canSkip) {
            return;
        }
        setTimer(18, 3);
        playSfx(9, 1, 100, sfxPriority(9));
        canSkip = false;
        specialUpCount++;
        addScore(50000 * specialUpCount, scoreSlot);
        StringBuffer showText;
        if (playState != 9 && !busy) {
            if (specialUpCount == 15) {
                grantBonus(1000);
                return;
            }
            if (specialUpCount == 4) {
                checkBonus();
                return;
            }
            // Unlike announceRankUp, the tenth step adds a flat 10000000 and shows it.
            // specialUpCount is 10 here, so string 59 is always chosen.
            if (specialUpCount == 10) {
                addScore(10000000L, scoreSlot);
                int stringIdx = specialUpCount <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(specialUpCount).append(">\n#C")
                        .append("+").append(10000000);
            } else if (specialUpCount < 4) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * specialUpCount))
                        .append(">\n#C").append(4 - specialUpCount)
                        .append(bytesToString(61));
            } else if (specialUpCount < 10) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * specialUpCount))
                        .append(">\n#C").append(10 - specialUpCount)
                        .append(bytesToString(62));
            } else if (specialUpCount < 15) {
                showText = new StringBuffer().append("#C<1").append(bytesToString(58)).append(' ')
                        .append(formatScore(50000 * specialUpCount))
                        .append(">\n#C").append(15 - specialUpCount)
                        .append(bytesToString(63));
            } else {
                int stringIdx = specialUpCount <= 1 ? 58 : 59;
                showText = new StringBuffer().append("#C<1").append(bytesToString(stringIdx))
                        .append(" X ").append(specialUpCount).append(">\n#C")
                        .append("+ ").append(formatScore(50000 * specialUpCount));
            }
        } else {
            int stringIdx = specialUpCount <= 1 ? 58 : 59;
            showText = new StringBuffer()
                    .append("#C<1").append(bytesToString(stringIdx))
                    .append(" X ").append(specialUpCount).append(">\n#C")
                    .append("+ ").append(formatScore(50000 * specialUpCount));
        }
        showTagged(showText.toString(), false, false);
    }


    private static void updateBossPhase() {
        if (playState == 1) {
            return;
        }
        if (delayTicks > 1) {
            // Once two steps have been taken, further calls only re-assert the confirmed state and
            // sequence 72, and award nothing.
            confirmed = true;
            playerSprite.setSequence(72);
            return;
        }
        delayTicks++;
        confirmed = false;
        if (delayTicks > 1) {
            addScore(300000L, scoreSlot);
            addScore(30000L, 3);
            confirmed = true;
            confirmed = true;
            playerSprite.setSequence(72);
            setCellProps(78, 2, 2);
            queueLevel(338, false, false);
            return;
        }
        // The first step awards 7500 and shows dialog 332 with sequence 71. The second awards
        // 300000 and shows dialog 338 with sequence 72.
        if (delayTicks == 1) {
            addScore(7500L, scoreSlot);
            addScore(0L, 3);
            confirmed = true;
            playerSprite.setSequence(71);
            queueLevel(332, false, false);
        }
    }


    private static void drawGameOver(int ball) {
        // Once game over is set, only the rectangle is redrawn, with no score or death count.
        if (tilted) {
            initCar(ball, 83, 210, 6, 285);
            return;
        }
        multiplierStep++;
        actorActive = false;
        addScore(50000L, scoreSlot);
        addScore(5000L, 3);
        // The first two deaths continue the stage with dialog 234, and the third ends it. Later
        // calls add to multiplierStep and score but draw nothing.
        if (multiplierStep < 3) {
            initCarFull(ball, -1, -1, 6, 285, -2, 2);
            finishEvent();
            respawn(ball);
            queueLevel(234, true, true);
        } else if (multiplierStep == 3) {
            finishEvent();
            initCar(ball, -1, -1, 6, 285);
            saveActive();
            resetTiles(false);
            resetCar(ball);
            startTransition(ball, 3, -1, true, false);
            setTileFlags(43, false, true);
        }
    }


    private static void updateLevelIntro(int ball) {
        playSfx(7, 1, 100, sfxPriority(7));
        setCellProps(92, 8, 0);
        addScore(1020L, scoreSlot);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (playState == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if (stateFlags == 0 && eventStates[24] == -1) {
            // The countdown stops at 1 and switches to mode 1 instead of decrementing, so
            // lastSeconds never falls below 1 on this path.
            if (aimStep == 1) {
                setMode(1);
                return;
            }
            aimStep--;
            int stringIdx = aimStep <= 1 ? 50 : 51;
            setTitle(bytesToString(stringIdx), bytesToString(55), aimStep);
        } else if ((stateFlags & 8) != 0) {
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
        addScore(1010L, scoreSlot);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
            return;
        }
        if (playState == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if ((stateFlags & 8) != 0) {
            onEndingSequence();
        } else if (!(stateFlags != 0 && (stateFlags & 2) == 0 && (stateFlags & 32) == 0 || fireHeld2 || eventStates[12] != -1 || eventStates[13] != -1)) {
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
        playSfx(7, 1, 100, sfxPriority(7));
        addScore(1010L, scoreSlot);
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
        actorActive = !actorActive;
        if (screenId == 23) {
            return;
        }
        // reel index from the key code
        key -= 38;
        actionCode = -1;
        switch (playState) {
            case 1:
            case 9:
                setCellProps(key + 80, 9, 0);
                addScore(50000L, scoreSlot);
                addScore(5000L, 3);
                break;
            case 0:
            case 4:
            case 7:
            case 13:
                // While task 2 or 17 is enabled and not done, the press is swallowed and
                // returnToPrevious is cleared.
                if (!checkTaskDone(2, false) && itemActive[2] || !checkTaskDone(17, false) && itemActive[17]) {
                    returnToPrevious = false;
                    return;
                }
                // After the subtraction, key indexes reelFlags, which holds three entries, so only
                // key codes 38 to 40 are valid here; any other code throws
                // ArrayIndexOutOfBoundsException.
                boolean wasOn = reelFlags[key];
                setCellProps(key + 80, wasOn ? 9 : 4, wasOn ? 9 : 0);
                if (!wasOn) {
                    addScore(50000L, scoreSlot);
                    addScore(5000L, 3);
                }
                // The cell and score are already updated above, so with flags bit 1 or 8 set the
                // cell still changes but reelFlags does not.
                if ((stateFlags & 1) != 0 || (stateFlags & 8) != 0) {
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
                    if (returnToPrevious) {
                        bonusA = 100000;
                        bonusB = 10000;
                    } else {
                        bonusA = 500000;
                        bonusB = 1000000;
                    }
                    addScore(bonusA, scoreSlot);
                    addScore(bonusB, 3);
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
                        playerSprite.setSequence(72);
                        setCellProps(78, 2, 2);
                        setTimer(24, 5);
                        startTransition(0, 10, 0, false, true);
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
                            if (stateFlags == 0 || (stateFlags & 2) != 0) {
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
                    setTileFlags(returnToPrevious ? 2 : 17, false, false);
                }
                returnToPrevious = false;
                break;
            default:
                break;
        }
    }


    private static void handleKeyRelease(int key) {
        if (key == 36) {
            returnToPrevious = false;
        }
        if (playState == 9 || playState == 1 || busy) {
            return;
        }
        // actionCode 36 is consumed on release; every other release just clears it.
        if (actionCode == 36) {
            // The release award grows with each use: with statBest at 2 it adds 30000 and 3000.
            // statBest has no upper bound here.
            addScore(10000 + statBest * 10000, scoreSlot);
            addScore(1000 + statBest * 1000, 3);
            statBest++;
            actionCode = -1;
            if ((stateFlags & 1) != 0) {
                handleSlot(0);
            }
            // slotStates[0] moves from state 3 to 4 only; other states are left alone.
            if (slotStates[0] == 3) {
                slotStates[0] = 4;
            }
        } else {
            actionCode = -1;
        }
    }


    private static void toggleFire(int index) {
        actorActive = !actorActive;
        // The held state flips only in normal play, while autoDrive always flips.
        if ((stateFlags & 0x40) == 0 && playState != 9 && playState != 1 && !busy) {
            buttonHeld[index] = (!buttonHeld[index]);
        }
        // 5120 is four steps of 1280, the same unit the distance bonus below is counted in.
        if (actorSpeed[index] > 5120) {
            setTimer(16, 1);
            bonusSprite.setSequence(96);
        } else {
            setTimer(16, -1);
            bonusSprite.setSequence(95);
        }
        // Integer division truncates first, so speeds below 1280 add nothing. A speed of 6400 adds
        // 6400 / 1280 = 5, then 5000.
        distanceScore += actorSpeed[index] / 1280 * 1000 / 10 * 10;
        setTimer(19, 2);
    }


    private static void releaseButton(int index) {
        if (buttonHeld[index] && playState != 9 && playState != 1 && !busy) {
            buttonHeld[index] = false;
            if ((stateFlags & 0x1) != 0) {
                handleSlot(2);
            }
        }
        setTimer(20, -1);
        keyHeld = false;
    }


    private static void releaseFire(int index) {
        if ((stateFlags & 0x40) == 0 && playState != 9 && playState != 1 && !busy && actorFlags[index]) {
            actorFlags[index] = false;
            addScore(10000 + statBest * 10000, scoreSlot);
            addScore(1000 + statBest * 1000, 3);
            if ((stateFlags & 0x1) != 0) {
                handleSlot(1);
            }
            checkWin();
            // Checks for the continue offer only when no mode bit is set or bit 0x2 is on, and
            // only while eventStates[12] is still -1 and fuel is below 3.
            if ((stateFlags == 0) || (stateFlags & 0x2) != 0) {
                if (eventStates[12] == -1 && fuel < 3) {
                    setMode(32);
                    insertMessage(0xA5, 0x1388, 0x18, 0xA6, 0x24, 0x8B);
                }
            }
        }
    }


    private static void pressFire(int index) {
        confirmed = true;
        playerSprite.setSequence(72);
        // Cycles the difficulty state. 1 becomes 0 and -1 becomes 1, while 0 stays 0. startLevel
        // acts only at 0.
        if (difficulty == 1) {
            difficulty = 0;
        } else if (difficulty == -1) {
            difficulty = 1;
        }
        // Blocks the actor only in normal play. A second press, or any press while a mode is
        // active, unblocks it and pays an energy-scaled score.
        if (!actorBlocked[index] && (stateFlags & 0x40) == 0 && playState != 9 && playState != 1 && !busy) {
            actorBlocked[index] = true;
        } else {
            actorBlocked[index] = false;
            addScore(10000 + statTotal * 5000, scoreSlot);
            addScore(1000 + statTotal * 500, 3);
        }
        if (playState != 1) {
            if (delayTicks <= 1) {
                delayTicks = 2;
                confirmed = true;
                confirmed = true;
                playerSprite.setSequence(72);
                setCellProps(78, 2, 2);
            }
        }
    }


    private static void startLevel() {
        if (difficulty == 0 && !busy && !fireHeld2) {
            // A set eventStates[12] pays the large bonus, clears the attempt cells and returns
            // attempts and difficulty to their start values.
            if (eventStates[12] != -1) {
                addScore(15000000L, scoreSlot);
                addScore(1500000L, 3);
                fillRange(106, comboCount - 1, 4);
                setTimer(12, -1);
                setTimer(13, 3);
                showTagged(new StringBuffer().append(bytesToString(128)).append(formatScore(15000000L)).toString(), true, false);
                deactivateTile(10);
                setTileFlags(11, false, false);
                comboCount = 0;
                difficulty = 1;
            } else if ((stateFlags & 0x200) == 0 && (stateFlags & 0x1) == 0 && (stateFlags & 0x40) == 0 && playState != 9 && (stateFlags & 0x4) == 0 && (stateFlags & 0x8) == 0 && playState != 1 && !busy) {
                // At most three attempts. Cell 106 + attempts is filled before the count rises, so
                // attempt n marks cell 106 + n - 1. The third attempt also starts timer 12 and its
                // event.
                if (comboCount < 3) {
                    fillRange(106, comboCount, 1);
                    comboCount += 1;
                    addScore(1500000L, scoreSlot);
                    addScore(0L, 3);
                    if (comboCount == 3) {
                        setTimer(12, 20);
                        fillRange(106, comboCount - 1, 4);
                        setTileFlags(10, false, true);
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
            playerSprite.setSequence(72);
            setCellProps(78, 2, 2);
        }
    }


    private static void updateMenu(int index) {
        addScore(2250L, scoreSlot);
        addScore(500L, 3);
        if (!canAccelerate(index)) {
            playMidi(14, 1, midiPriority(14));
        }
        if (busy) {
            if (eventStates[4] == -1) {
                // This early return also skips clearing timer 20 and keyHeld at the end of the
                // method.
                return;
            }
            drawOrangePulse();
        } else if (fireHeld2) {
            if (eventStates[4] == 0) {
                // Same as above: returning here leaves keyHeld and timer 20 as they were.
                return;
            }
            drawYellowPulse();
        } else if ((stateFlags & 0x8) != 0) {
            onEndingSequence();
        } else if ((stateFlags & 0x10) != 0 || (stateFlags & 0x200) != 0) {
            return;
        } else if ((stateFlags & 0x1) == 0 && (stateFlags & 0x4) == 0 && eventStates[6] == -1 && !busy && !fireHeld2 && (stateFlags & 0x200) == 0) {
            blinkTimer += 1;
            if (blinkTimer == 1) {
                showTagged(bytesToString(60), true, false);
            }
            if (canAccelerate(index)) {
                setTimer(6, 10);
                setTileFlags(16, false, true);
                insertMessage(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
            }
        }
        setTimer(20, -1);
        keyHeld = false;
    }


    private static void handleFire(int index) {
        clearMessages();
        addScore(40000L, scoreSlot);
        addScore(4000L, 3);
        if (busy) {
            if ((stateFlags & 0x100) != 0 && eventStates[4] == -1) {
                initCar(index, 133, 138, 133, 138);
                disablePhysics();
                hasSaveData = true;
                actorActive = false;
            } else {
                actorActive = false;
            }
        } else if (fireHeld2) {
            if ((stateFlags & 0x80) != 0 && fireHeld2 && eventStates[4] == -1) {
                actorActive = false;
                initCar(index, -1, -1, 133, 138);
                disablePhysics();
            } else {
                actorActive = false;
                initCar(index, -1, -1, 133, 138);
            }
        } else if ((stateFlags & 0x200) != 0 || (stateFlags & 0x4) != 0) {
            setCarTarget(index, 133, 138);
        } else if ((stateFlags & 0x2) != 0 && playState != 9 && playState != 1) {
            initCar(index, 133, 138, 133, 138);
            disablePhysics();
            resultShown = true;
            setIndex(1);
            setTimer(7, 0);
        } else if ((stateFlags & 0x8) != 0) {
            onEndingSequence();
            if (bonusPoints >= 50) {
                initCar(index, 133, 138, 133, 138);
            } else {
                initCar(index, 133, 138, 133, 138);
            }
        } else if ((stateFlags & 0x10) != 0) {
            initCarFull(index, -2, -2, 133, 138, -1, 3);
            disablePhysics();
            startTransition(0, 17, 0, false, false);
        } else if (eventStates[6] != -1) {
            initCar(index, 133, 138, 133, 138);
            disablePhysics();
            deactivateTile(16);
            setTimer(6, -1);
            setIndex(2);
        }
    }


    private static void updateWin(int index, int value) {
        addScore(1010L, scoreSlot);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (playState == 9) {
            if (fireHeld2) {
                drawYellowPulse();
            }
        } else if ((stateFlags & 0x8) != 0) {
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
        } else if ((stateFlags == 0) || (stateFlags & 0x20) != 0
                || (stateFlags & 0x40) != 0) {
            toggleSlot(index == 80 ? 23 : 25, true);
            toggleSlot(24, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            // Mode 2 is entered only once every slot is filled and eventStates[7] is still -1.
            if (allFilled && eventStates[7] == -1) {
                addScore(500000L, scoreSlot);
                addScore(50000L, 3);
                setMode(2);
                setTimer(7, 15);
                queueEvent(15, 7, 134, 5, 21);
            }
        }
    }


    private static void updateLose(int index, int value) {
        addScore(1010L, scoreSlot);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        if (fireHeld2) {
            drawYellowPulse();
        }
        if ((stateFlags & 0x8) != 0) {
            onEndingSequence();
            toggleSlot(index, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            if (allFilled) {
                setAllSlots(8);
            }
        } else if ((stateFlags == 0) || (stateFlags & 0x20) != 0
                || (stateFlags & 0x40) != 0) {
            toggleSlot(index, true);
            clearCounter();
            boolean allFilled = allSlotsFilled();
            if (allFilled && eventStates[7] == -1) {
                addScore(500000L, scoreSlot);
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
        if (!gameInProgress && playState != 1 && playState != 9) {
            setTimer(6, 10);
            insertMessage(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
            setTileFlags(16, false, true);
        }
        setTimer(15, 3);
        shakeActive = true;
        bossIntro = true;
    }


    private static void updateCountdown2() {
        addScore(7500L, scoreSlot);
        addScore(0L, 3);
        if (busy) {
            drawOrangePulse();
        }
        // Mode 1 ignores this entirely. Mode 9 shows only the yellow pulse while fire is held.
        if (playState != 1) {
            if (playState == 9) {
                if (fireHeld2) {
                    drawYellowPulse();
                }
            } else if ((stateFlags & 0x8) != 0) {
                onEndingSequence();
                fillRange(78, 0, 1);
                clearCounter();
                boolean allFilled = allSlotsFilled();
                if (allFilled) {
                    setAllSlots(8);
                }
            } else if (stateFlags == 0) {
                setTimer(14, 1);
                fillRange(78, 0, 1);
                confirmed = false;
                playerSprite.setSequence(70);
                if (delayTicks != 0) {
                    showTagged(bytesToString(139), false, false);
                }
                delayTicks = 0;
                confirmed = false;
            }
        }
    }


    private static void setMode(int modeBit) {
        // Each case ORs its own bit into flags, and resetMode clears it. The values are single
        // bits, so several modes can be active at once.
        switch (modeBit) {
            case 1:
                saveActive();
                resetTiles(true);
                stateFlags |= modeBit;
                showIndented(true, 1);
                setTileFlags(3, false, true);
                setTileFlags(4, false, true);
                setTileFlags(5, false, true);
                setTimer(11, 60);
                aimStep = 8;
                clearSlots();
                fillSlots(4, 3);
                queueEvent(60, 11, 124, 5, 22);
                hasSaveData = false;
                break;
            case 2:
                stateFlags |= modeBit;
                setAllSlots(8);
                insertMessage(0xA5, 0x1388, 0x85, 0x8A, 0x8F, 0x71);
                setTileFlags(31, false, true);
                break;
            case 4:
                stateFlags |= modeBit;
                ammo2 = 0;
                setCellProps(117, 4, 0);
                if (!bonusGranted) {
                    setCellProps(32, 4, 0);
                }
                shieldOn = false;
                animating = true;
                beginLevel(6, 1);
                scoreDirty = true;
                for (int i = 1; i < 4; i++) {
                    actors[i].selectSprite(14);
                    actors[i].pendingImage = 21;
                    actors[i].setSequence(0);
                }
                nudgeAllowed = false;
                setTimer(0, -1);
                deactivateTile(29);
                redrawText = true;
                scoreSlot = 1;
                break;
            case 8:
                stateFlags |= modeBit;
                deactivateTile(37);
                setTileFlags(38, false, false);
                beginLevel(6, 3);
                scoreSlot = 1;
                tutorialMode = true;
                queueLevel(260, true, true);
                loadAnim(13, 9);
                loadImage("/SPRITE.pak", 20, 12, 0);
                logoSprite.selectSprite(13);
                logoSprite.pendingImage = 20;
                logoSprite.setSequence(0);
                effectSprite.selectSprite(13);
                effectSprite.pendingImage = 20;
                effectSprite.setSequence(1);
                bonusPoints = 0;
                hasStarted = true;
                shieldOn = true;
                break;
            case 16:
                stateFlags |= modeBit;
                resetTiles(false);
                setTileFlags(16, false, true);
                clearMessages();
                startTransition(0, 16, 0, false, false);
                hasStarted = true;
                break;
            case 32:
                saveActive();
                stateFlags |= modeBit;
                setTimer(8, 15);
                queueEvent(15, 8, 136, 5, 21);
                // Redraws one marker cell per continue already used, starting at cell 88. Zero
                // continues draws none.
                for (int i = 0; i < streakLevel; i++) {
                    setCellProps(88 + i, 1, 0);
                }
                setTileFlags(33 + streakLevel, false, true);
                break;
            case 64:
                saveActive();
                stateFlags |= modeBit;
                // The title picks its text from ammo3 before ammo3 is refilled to 40, so this call
                // must stay ahead of the assignment.
                setTitle(bytesToString(ammo3 <= 1 ? 50 : 51), bytesToString(52), 0);
                ammo3 = 40;
                addScore(100000L, scoreSlot);
                addScore(10000L, 3);
                showIndented(true, 1);
                setTileFlags(27, false, true);
                setTimer(9, 20);
                queueEvent(20, 9, 115, 5, 21);
                break;
            case 128:
                stateFlags |= modeBit;
                clearMessages();
                showStartScreen();
                queueLevel(202, false, true);
                setTileFlags(43, false, true);
                break;
            case 256:
                // Re-entry while busy is ignored, so the saved deadline and lane selection of the
                // running session stay intact.
                if (busy) {
                    return;
                }
                hasSaveData = false;
                clearMessages();
                scoreSlot = 6;
                leftFlipperTile = 0;
                saveActive();
                resetTiles(true);
                stateFlags |= 0x100;
                busy = true;
                drawHeaderStripes(6291456);
                drawMessage(bytesToString(166));
                changeLayer(18);
                // Keeps the moment this mode began for later comparison against currentTime.
                deadlineTime = currentTime;

                playMidi(0, 1, midiPriority(0));
                setTimer(4, 30);
        }
    }


    private static void resetMode(int modeBit, int ball) {
        switch (modeBit) {
            case 1:
                stateFlags &= ~modeBit;
                deactivateTile(3);
                deactivateTile(4);
                deactivateTile(5);
                drawHud();
                clearSlots();
                changeLayer(0);
                break;
            case 2:
                setAllSlots(4);
                deactivateTile(31);
                setTileFlags(32, false, false);
                playState = 0;
                stateFlags &= ~modeBit;
                break;
            case 4:
                setTimer(23, -1);
                deactivateTile(43);
                if (delayTicks <= 1 && !confirmed) {
                    // Maps delayTicks to the indicator. At 0 it is unconfirmed with frame 70, at 1
                    // it is confirmed with frame 71, and from 2 on it is confirmed with frame 72.
                    confirmed = !(delayTicks == 0);
                    playerSprite.setSequence(70 + delayTicks);
                } else {
                    confirmed = true;
                    playerSprite.setSequence(72);
                }
                startTransition(ball, 5, 0, false, hasSaveData);
                break;
            case 8:
                deactivateTile(43);
                // The second call adds bonusPoints * 0, which is always zero.
                addScore(bonusPoints * 50000, 1);
                addScore(bonusPoints * 0, 3);
                if (hasSaveData) {
                    playMidi(5, 1, midiPriority(5));
                    saveActive();
                } else {
                    playMidi(4, 1, midiPriority(4));
                    lastScore = scores[1];
                }
                multiplierStep = 0;
                startTransition(0, 8, 0, false, hasSaveData);
                break;
            case 16:
                stateFlags &= ~modeBit;
                hasStarted = false;
                fuel = 0;
                resultShown = true;
                resetAll();
                // Both thresholds use roundIndex + 1 before the increment below. Moving the
                // increment up would shift the reward by one step.
                addScore(getThreshold(roundIndex + 1, false), scoreSlot);
                addScore(getThreshold(roundIndex + 1, true), 3);
                grantBonus(1000);
                roundIndex += 1;
                startRound(false);
                messagePending = true;
                respawn(0);
                playState = 0;
                multiActive = false;
                if (screenId != 12) {
                    changeLayer(0);
                }
                drawFrame(false);
                break;
            case 32:
                stateFlags &= ~modeBit;
                restoreActive();
                initCar(ball, 24, 166, 24, 166);
                // Must run before streakLevel changes, so it removes the same tile 33 +
                // streakLevel that setMode(32) queued.
                deactivateTile(33 + streakLevel);
                setTimer(8, -1);
                changeLayer(0);
                setCellProps(103, 1, 0);
                // After the second paid continue the three markers 88..90 are reset and the count
                // starts again from zero. Otherwise continue 0 pays 2000000 and continue 1 pays
                // 5000000, each with its own message 137 or 138.
                if (streakLevel >= 2) {
                    setCellProps(88, 4, 0);
                    setCellProps(89, 4, 0);
                    setCellProps(90, 4, 0);
                    setIndex(0);
                    streakLevel = 0;
                } else {
                    setCellProps(88 + streakLevel, 1, 0);
                    showTagged(bytesToString(137 + streakLevel), true, false);
                    addScore(streakLevel == 0 ? 2000000 : 5000000, scoreSlot);
                    streakLevel += 1;
                    setTileFlags(36, false, false);
                    disablePhysics();
                    playState = 11;
                }
                drawFrame(false);
                break;
            case 64:
                finishEvent();
                stateFlags &= ~modeBit;
                setTimer(9, -1);
                break;
            case 128:
                stateFlags &= ~modeBit;
                changeLayer(0);
                showTagged(bytesToString(91), true, true);
                fireHeld2 = false;
                restoreActive();
                break;
            case 256:
                stateFlags &= ~0x100;
                restoreActive();
                changeLayer(0);
                scoreSlot = 0;
                busy = false;
                startTransition(ball, 13, 0, false, hasSaveData);
        }
    }


    private static void setupLanes() {
        tryAddCar(0, 4, 2176, 10688, 200, 64);
        tryAddCar(0, 4, 9408, 11136, 200, 192);
        multiActive = true;
        setTimer(23, 1);
    }


    private static void chooseLane() {
        // Only exactly two actors meet this test. The two argument sets match the two cars that
        // setupLanes adds.
        if (actorCount > 1 && actorCount < 3 && bonusPoints < 4) {
            // positions are stored in 1/64 units
            if (posX[1] >> 6 <= 85) {
                tryAddCar(0, 4, 9408, 11136, 200, 192);
            } else {
                tryAddCar(0, 4, 2176, 10688, 200, 64);
            }
        } else if (actorCount == 1 && bonusPoints < 4) {
            tryAddCar(0, 4, 2176, 10688, 200, 64);
        }
    }


    private static void checkBonus() {
        // Runs only in normal play with no mode bit set.
        if (playState != 1 && playState != 9 && stateFlags == 0) {
            clearMessages();
            boostOn = true;
            setCellProps(29, 2, 2);
            insertMessage(0xA5, 0x2710, 0x53, 0xD2, 0x5D, 0xB9);
        }
    }


    private static void resetStage() {
        startTransition(0, 14, 0, false, false);
        activeUnits = 6;
        mergeReady = true;
        setTimer(6, -1);
        deactivateTile(16);
    }


    private static void initActors() {
        // clearActors nulls these slots, so this must run again before updateActors2 can move
        // sprites.
        actors2[0] = logoSprite;
        actors2[1] = bulletSprite;
        actors2[2] = bulletSprite2;
        actors2[3] = effectSprite;
        actors2[4] = arrowSprite;
        actors2[5] = pointerOverlaySprite;
        // activeUnits must stay between 1 and 6. The sprite and position arrays hold six entries,
        // and the last-unit index below would be -1 at zero.
        for (int i = 0; i < activeUnits; i++) {
            actorState[i] = 0;
            // Each unit starts 5 pixels left of the one before, stored in 1/64 units. Unit 1 gets
            // (65 - 5) << 6 = 3840, and every unit shares y 145 << 6 = 9280.
            actorX[i] = ((startX[0] - 5 * i) << 6);
            actorY[i] = (startY[0] << 6);
            actors2[i].selectSprite(15);
            actors2[i].pendingImage = 23;
            actors2[i].setSequence(8 + segmentDirection(actorState[i]));
        }
        // The loop gave every unit frame base 8. The leading unit gets base 0 and the last active
        // one base 16. With a single unit, the base-16 call wins.
        actors2[0].setSequence(0 + segmentDirection(actorState[0]));
        actors2[activeUnits - 1].setSequence(16 + segmentDirection(actorState[activeUnits - 1]));
    }


    private static void clearActors() {
        for (int i = 0; i < 6; i++) {
            actors2[i] = null;
        }
    }


    private static void clearBossFlag() {
        stateFlags &= ~0x200;
    }


    private static void updateActors2() {
        updateAll();
        if (actors2[0] == null) {
            return;
        }
        for (int i = activeUnits - 1; i >= 0; i--) {
            // Positions are 1/64 units, so shifting by 6 gives pixels. Unit 1 at actorX 3840 and
            // offsetX 0 is drawn at x 61; y always gets a 29-pixel offset.
            actors2[i].paintAt((actorX[i] >> 6) - offsetX + 0 + 1,
                    (actorY[i] >> 6) - offsetY + 27 + 2);
            if (actors2[i].animDone) {
                actors2[i].setSequence(actors2[i].sequenceIndex);
            }
        }
        // The unit just past the active count keeps tracking its position while animation 24
        // plays. The bound check keeps the index inside the 6-slot arrays when all six are active.
        if (activeUnits < 6 && actors2[activeUnits].sequenceIndex == 24) {
            if (!actors2[activeUnits].animDone) {
                actors2[activeUnits].paintAt((actorX[activeUnits] >> 6)
                        - offsetX + 0 + 1,
                        (actorY[activeUnits] >> 6) - offsetY
                        + 27 + 2);
            }
        }
        if (activeUnits == 2) {
            // Here activeUnits is 2, so this checks the sprite at index 2, the first unit past
            // the active ones, whose animation gates the ending frame.
            if (actors2[activeUnits].animDone) {
                insertMessage(0xA5, 0x1388, 0x2B, 0x4F, 0x8, 0x36);
                setCellProps(62, 2, 2);
                showTagged(bytesToString(169), true, false);
                changeLayer(23);
                activeUnits = 0;
                // activeUnits is zeroed before the array is cleared, so updateAll loops over
                // nothing and the null test above stops the next call.
                clearActors();
            }
        }
    }


    private static void updateAll() {
        for (int i = 0; i < activeUnits; i++) {
            moveUnit(i);
        }
    }


    // Moves unit i one pixel towards its waypoint; once it is passed, the next waypoint is taken
    private static void moveUnit(int i) {
        // Each call moves one pixel, which is 64 fixed-point units. A diagonal segment ends as
        // soon as either coordinate passes its target, and the next segment starts from wherever
        // the unit then stands.
        switch (segmentDirection(actorState[i])) {
            case 0:
                actorY[i] -= 64;
                if (actorY[i] >> 6 < startY[actorState[i]]) {
                    break;
                }
                return;
            case 1:
                actorX[i] += 64;
                actorY[i] -= 64;
                if (actorY[i] >> 6 >= startY[actorState[i]] && actorX[i] >> 6 <= startX[actorState[i]]) {
                    return;
                }
                break;
            case 2:
                actorX[i] += 64;
                if (actorX[i] >> 6 > startX[actorState[i]]) {
                    break;
                }
                return;
            case 3:
                actorX[i] += 64;
                actorY[i] += 64;
                if (actorY[i] >> 6 <= startY[actorState[i]] && actorX[i] >> 6 <= startX[actorState[i]]) {
                    return;
                }
                break;
            case 4:
                actorY[i] += 64;
                if (actorY[i] >> 6 > startY[actorState[i]]) {
                    break;
                }
                return;
            case 5:
                actorX[i] -= 64;
                actorY[i] += 64;
                if (actorY[i] >> 6 <= startY[actorState[i]] && actorX[i] >> 6 >= startX[actorState[i]]) {
                    return;
                }
                break;
            case 6:
                actorX[i] -= 64;
                if (actorX[i] >> 6 < startX[actorState[i]]) {
                    break;
                }
                return;
            case 7:
                actorX[i] -= 64;
                actorY[i] -= 64;
                if (actorY[i] >> 6 >= startY[actorState[i]] && actorX[i] >> 6 >= startX[actorState[i]]) {
                    return;
                }
                break;
            default:
                return;
        }
        advanceWaypoint(i);
    }


    // Direction (0 = up, clockwise in steps of 45 degrees) from the previous waypoint to this one
    private static int segmentDirection(int waypoint) {
        int previous;
        // The waypoints form a closed loop, so waypoint 0 is reached from waypoint 5. Example:
        // from (45,165) to (65,145) x grows and y shrinks, which gives 1.
        if ((previous = waypoint - 1) < 0) {
            previous = 5;
        }
        if (startX[waypoint] == startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 0;
            }
            return 4;
        }
        if (startX[waypoint] > startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 1;
            }
            if (startY[waypoint] == startY[previous]) {
                return 2;
            }
            return 3;
        }
        if (startX[waypoint] < startX[previous]) {
            if (startY[waypoint] < startY[previous]) {
                return 7;
            }
            if (startY[waypoint] == startY[previous]) {
                return 6;
            }
            return 5;
        }
        return 0;
    }


    private static void advanceWaypoint(int i) {
        actorState[i]++;
        if (actorState[i] >= 6) {
            actorState[i] = 0;
        }
        int base;
        // Sequences fall in three bands: 0-7 for unit 0, 16-23 for the last active unit and 8-15
        // for the others, each offset by the segment direction. Sequence 24 is set on merged
        // units.
        if (i == 0) {
            base = 0;
        } else if (i == activeUnits - 1) {
            base = 16;
        } else {
            base = 8;
        }
        actors2[i].setSequence(base + segmentDirection(actorState[i]));
    }


    private static void checkMerge() {
        // Merging is tested only while more than two units remain and actor 0 is in phase 0. Actor
        // 0 must also be within 50 pixels on both axes of the middle unit (index activeUnits / 2).
        if (activeUnits != 2 && actorPhase[0] == 0
                && Math.abs((posX[0] >> 6) - (actorX[activeUnits >> 1] >> 6)) <= 50
                && Math.abs((posY[0] >> 6) - (actorY[activeUnits >> 1] >> 6)) <= 50) {
            if (!mergeReady) {
                return;
            }
            int px = posX[0] >> 6;
            int py = posY[0] >> 6;
            // Only even-indexed units are checked.
            for (int k = 0; k < activeUnits; k += 2) {
                int ux = actorX[k] >> 6;
                int uy = actorY[k] >> 6;
                if (intSqrt((px - ux) * (px - ux) + (py - uy) * (py - uy)) < 10) {
                    mergeUnit();
                    return;
                }
            }
            return;
        }
        // mergeReady is re-armed only when that condition fails, so actor 0 must leave the area
        // before the next merge. This keeps one approach from merging several units.
        mergeReady = true;
    }


    private static void mergeUnit() {
        actorX[activeUnits - 1] = posX[0];
        actorY[activeUnits - 1] = posY[0];
        actors2[activeUnits - 1].setSequence(24);
        activeUnits--;
        addScore(1000000L, scoreSlot);
        addScore(10000L, 3);
        if (activeUnits == 2) {
            actors2[0].setSequence(24);
            actors2[1].setSequence(24);
            addScore(2000000L, scoreSlot);
            addScore(20000L, 3);
        } else {
            // The unit that is now last takes sequence band 16, matching advanceWaypoint.
            actors2[activeUnits - 1].setSequence(16 + segmentDirection(actorState[activeUnits - 1]));
        }
        angleValues[0] = angleValues[0] - (128 + (randomRange(-5, 5) > 0 ? 1 : -1) * randomRange(5, 15));
        // Speed becomes three quarters, with the low two bits dropped first: 1003 becomes 750.
        actorSpeed[0] = (actorSpeed[0] >> 2) * 3;
        applyVelocity(0);
        mergeReady = false;
    }


    private static void addScore(long points, int slot) {
        // Flag bit 8 blocks all scoring.
        if ((stateFlags & 8) != 0) {
            return;
        }
        long amount = 0L;
        // Slot 3 earns 1x with bit 0x80, otherwise 5x with bit 4, otherwise it falls through to
        // plain points. Slot 1 earns 5x with bit 4. The slot must be 0 to 6, because any other
        // value throws on the scores access below.
        switch (slot) {
            case 3:
                if ((stateFlags & 0x80) != 0) {
                    amount = points * 1L;
                    break;
                }
                if ((stateFlags & 4) != 0) {
                    amount = points * 5L;
                    break;
                }
                // fall through
            case 1:
                if ((stateFlags & 4) != 0) {
                    amount = points * 5L;
                    break;
                }
                // fall through
            case 0:
            case 4:
            case 5:
                amount = points;
                break;
            case 2:
                // Slot 2 scores nothing while eventStates[4] is -1.
                amount = eventStates[4] == -1 ? 0L : points;
                break;
            case 6:
                amount = points;
                break;
            default:
                break;
        }
        scores[slot] += amount;
        // Only slot 0 is checked against the ten-digit limit. Past 9,999,999,999 it wraps to 0,
        // the milestone threshold restarts at 100,000,000, and the rest of the method is skipped.
        if (scores[0] > 9999999999L) {
            onScoreOverflow();
            tilted = true;
            nextBonusScore = 100000000L;
            onScoreMilestone();
            scores[0] = 0L;
            return;
        }
        // scores never end in 5
        if (scores[slot] % 10L == 5L) {
            scores[slot] += 5L;
        }
        // Milestones come every 100,000,000 points, and the next threshold is capped at
        // 9,999,999,999. The message shows the new threshold.
        if (scores[0] >= nextBonusScore) {
            onScoreMilestone();
            nextBonusScore += 100000000L;
            if (nextBonusScore > 9999999999L) {
                nextBonusScore = 9999999999L;
            }
            showIndexedStyle(bytesToString(92) + "\n#C" + formatScore(nextBonusScore), false, 1, true);
        }
    }


    private static String formatScore(long value) {
        // Values over 999,999,999 are shown without separators. Example: 1234567 becomes
        // "1,234,567".
        if (value > 999999999L) {
            return new String("" + value);
        }
        return groupThousands("" + value, ",");
    }


    private static String groupThousands(String digits, String separator) {
        String result = new String("");
        int length = digits.length();
        // The string must parse as a long, or parseLong throws.
        if (Long.parseLong(digits) > 999999999L) {
            return digits;
        }
        for (int i = 0; i != length; i++) {
            int remaining;
            // A separator goes before each digit that starts a three-digit group counted from the
            // right, never before the first digit.
            if ((remaining = length - 1 - i) % 3 == 2 && i != 0) {
                result = result + separator;
            }
            result = result + Integer.toString(Character.digit(digits.charAt(i), 10));
        }
        return result;
    }


    private void allocImages() {
        Font.getFont(0, 1, 8);
        Font.getFont(0, 0, 8);
        images = new Image[24];
        System.gc();
    }


    private static void freeImages() {
        // The static imageCursor serves as the loop index and is left at 24 afterwards.
        for (imageCursor = 0; imageCursor < 24; imageCursor++) {
            releaseImageNow(imageCursor);
        }
        images = null;
        System.gc();
    }


    public final void hideNotify() {
        // soundReady is saved here and restored in showNotify, so a hide and show cycle leaves it
        // as it was.
        savedSoundFlag = soundReady;
        soundReady = false;
        pauseEngine();
        // On screens above 14, except 138 to 140, hiding the canvas stops the main loop.
        if (screenState > 14 && screenState != 138 && screenState != 139 && screenState != 140) {
            playMenuMusic = false;
        }
    }


    public final void pauseEngine() {
        stopAllMidi();
        clearKeys();
        paintSuspended = true;
        if (graphics != null) {
            drawGrid(0);
        }
        rightStatusText = "";
        leftStatusText = "";
    }


    public final void showNotify() {
        soundReady = savedSoundFlag;
        resumeEngine();
    }


    public static void resumeEngine() {
        // resumed is set only after an actual pause, so a showNotify without an earlier hideNotify
        // changes nothing.
        if (paintSuspended) {
            paintSuspended = false;
            wasInterrupted = true;
        }
    }


    private static void loadAnim(int index, int pakEntry) {
        loadAnimPak(index, pakEntry, true);
    }


    private static void loadAnimPak(int index, int pakEntry, boolean openFirst) {
        // An already loaded slot is kept as is, even if a different pakEntry is requested.
        if (sprites[index] == null) {
            if (sprites[index] != null) {
                sprites[index] = null;
            }
            sprites[index] = new SpriteData();
            if (!sprites[index].load("/ANIM.pak", pakEntry, openFirst, true)) {
                return;
            }
        }
    }


    private static void unloadAnim(int index) {
        unloadAnimPak(index, true);
    }


    private static void unloadAnimPak(int index, boolean collectGarbage) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
            if (collectGarbage) {
                System.gc();
            }
        }
    }


    private static void setIntroAssets(boolean load) {
        if (load) {
            loadAnim(0, 4);
            loadImage("/SPRITE.pak", 4, 6, 0);
            return;
        }
        unloadAnim(0);
        releaseImageNow(4);
        System.gc();
    }


    // Performs one step of the loading sequence; returns -1 once all steps are done
    private int loadStep() {
        // currentItem serves here as the step counter and in the options menu as the selected row.
        // One step runs per call, and past step 11 the method returns -1 without advancing.
        switch (currentItem) {
            case 0:
                loadMathTables();
                break;
            case 1:
                loadFont();
                break;
            case 2:
                loadAnim(8, 5);
                pointerOverlaySprite.selectSprite(8);
                break;
            case 3:
                loadImage("/SPRITE.pak", 5, 5, 0);
                break;
            case 4:
                // images[6] shares the Image object held in images[5], so this step must come
                // after slot 5 is filled.
                images[6] = images[5];
                break;
            case 5:
                loadImage("/SPRITE.pak", 7, 5, 2);
                break;
            case 6:
                loadImage("/SPRITE.pak", 4, 6, 0);
                break;
            case 7:
                {
                    loadImage("/SPRITE.pak", 12, 7, 0);
                    loadAnim(12, 6);
                    break;
                }
            case 8:
                loadAnim(2, 3);
                break;
            case 9:
                loadPakSections(0);
                break;
            case 10:
                loadAnim(0, 4);
                break;
            case 11:
                canProceed = true;
                loadPackage("/VIDEO_MENU.pak", 0);
                break;
            default:
                return -1;
        }
        updateAnimation();
        currentItem++;
        return 1;
    }


    private static void drawOptionsMenu() {
        updateAnimation();
        if (needsRedraw) {
            // A selection stored in savedSelection takes effect only on the next full redraw.
            if (savedSelection != -1) {
                currentItem = savedSelection;
                savedSelection = -1;
            }
            graphics.setClip(0, 0, 176, 208);
            drawStripes(0, 22, 176, 156, 6291456);
            backgroundSprite.animate(0, 22, 12, 12, 0, 0);
            drawStripeRange(18, 158, 32, 16, 13, currentItem, true);
            int y = 34;
            for (int i = 0; i < 7; i++) {
                int color = i == currentItem ? 5 : 6;
                // When igpDisabled is set, row 2 is skipped and the later labels move up one row.
                // Otherwise row 2 is drawn with color 7 unless it is selected.
                if (i == 2) {
                    if (igpDisabled) {
                        i++;
                    } else {
                        color = color == 6 ? 7 : 5;
                    }
                }
                drawBytesLine(stringTable[25 + i], 4, color, 88, y, 17);
                y += 16;
            }
            needsRedraw = false;
        }
        graphics.setClip(0, 0, 176, 208);
        arrowSprite.paintAt(4, 24 + currentItem * 16 - 2 + 10);
        arrowSprite.paintAt(158, 24 + currentItem * 16 - 2 + 10);
        // the icon blinks: shown for one second, hidden for the next
        if (startTime2 + 1000L > System.currentTimeMillis()) {
            if (igpNewImage != null && !igpDisabled) {
                graphics.drawImage(igpNewImage, 166, 66, 24);
            }
        } else {
            drawStripes(144, 64, 166, 74, 6291456);
            // The erased area overlaps the row-2 panel and right arrow, so both are redrawn when
            // row 2 is selected.
            if (currentItem == 2) {
                drawStripeRange(18, 158, 32, 16, 13, currentItem, true);
                arrowSprite.paintAt(158, 24 + currentItem * 16 - 2 + 10);
            }
        }
        if (startTime2 + 2000L < System.currentTimeMillis()) {
            startTime2 = System.currentTimeMillis();
        }
        drawStatusText(" ", false);
        drawStatusText(new String(stringTable[6]), true);
    }


    // flashSpec packs the flash count (top 4 bits), the half period in tens of ms (next 4 bits) and the RGB color
    private static boolean drawFlash() {
        if (flashSpec != 0) {
            // Example: 0x32FF0000 gives 3 flashes with a 20 ms half period in red. The band is
            // drawn for the first 20 ms of each 40 ms, and the effect ends after 120 ms.
            tick = (flashSpec & 0xf0000000) >>> 28;
            flashPeriod = ((flashSpec & 0xf000000) >>> 24) * 10;
            // The count and period bits are replaced by an opaque alpha byte.
            flashColor = flashSpec & 0xffffff | 0xff000000;
            charCode = (int) (previousTime - flashStart);
            // The effect lasts count * 2 * period ms. After that, flashSpec is cleared and nothing
            // more is drawn until a new spec is set.
            if (charCode >= (tick << 1) * flashPeriod) {
                flashSpec = 0;
            } else {
                charCode %= flashPeriod << 1;
                if (charCode < flashPeriod) {
                    graphics.setColor(flashColor);
                    graphics.fillRect(1, 0, 174, 27);
                    fullRedraw = true;
                    return true;
                }
            }
        }
        return false;
    }


    private static void drawBackground(int variant) {
        drawStripes(0, 0, 176, 208, 6291456);
        graphics.setClip(0, 0, 176, 208);
        backgroundSprite.animate(0, 22, 12, 12, 1 + variant, 0);
        graphics.setClip(0, 0, 176, 208);
    }


    private void processCollisions() {
        for (int i = 0; i < actorCount; i++) {
            for (int j = i + 1; j < actorCount; j++) {
                if (actorPhase[i] == 2 && actorPhase[j] < 2 || actorPhase[j] == 2 && actorPhase[i] < 2) {
                    // This return ends the whole pair scan, not just this pair, as soon as a
                    // phase-2 actor meets one in phase 0 or 1.
                    return;
                }
                int x1 = posX[i] >> 6;
                int x2 = posX[j] >> 6;
                int y1 = posY[i] >> 6;
                int y2 = posY[j] >> 6;
                // intSqrt is given the squared pixel distance, and its result is compared
                // against 10, or against 15 while flag bit 4 is set.
                int dist = intSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                if (((stateFlags & 4) == 0 && dist < 10 && actorMode[i] == actorMode[j]
                        || (stateFlags & 4) != 0 && dist < 15 && actorMode[i] == actorMode[j])
                        && ((stateFlags & 4) == 0 || i == 0)) {
                    if ((stateFlags & 4) != 0) {
                        if (actors[j].sequenceIndex < 2 && !hasSaveData) {
                            initParticle((posX[0] >> 6) + 2, (posY[0] >> 6) - 2, 1, 1, 0xFF0000, 0xFFF000, true, 300, 0, 360, 1000,
                                    0);
                            advanceStage();
                            actors[j].setSequence(actors[j].sequenceIndex + 2);
                            if (!hasSaveData) {
                                if (eventStates[22] != -1) {
                                    setTimer(21, 1);
                                    eventStates[21] -= 500;
                                } else {
                                    setTimer(22, 1);
                                    eventStates[22] -= 500;
                                }
                            } else {
                                for (int k = actorCount - 1; k > 0; k--) {
                                    if (actors[k].pendingImage == 21) {
                                        resetCar(k);
                                    }
                                }
                            }
                            // The heading is deflected by 15 to 30 in a random direction, and
                            // speed drops by 1500.
                            angleValues[0] += (randomRange(-5, 5) > 0 ? 1 : -1) * randomRange(15, 30);
                            actorSpeed[0] -= 1500;
                            applyVelocity(0);
                        }
                    } else {
                        // Both flags are set when either of the first two dirState entries is 2
                        // and both units move slower than 1100.
                        if ((dirState[0] == 2 || dirState[1] == 2) && actorSpeed[i] < 1100 && actorSpeed[j] < 1100) {
                            hasLeftPlayer = true;
                            hasRightPlayer = true;
                        }
                        int angle1 = angleValues[i];
                        int angle2 = angleValues[j];
                        int speed1 = actorSpeed[i];
                        int speed2 = actorSpeed[j];
                        // The sum of squares is an int, so it wraps once both speeds reach 32,768,
                        // and the doubled value below wraps once the sum reaches 2^30.
                        int speedSquares = speed1 * speed1 + speed2 * speed2;
                        int newSpeed1;
                        int newSpeed2;
                        // The unit that was slower gets the value for two fifths of the summed
                        // squares and the faster one the value for one fifth. With speeds 1000 and
                        // 2000 the arguments are 2,000,000 and 1,000,000.
                        if (speed2 > speed1) {
                            newSpeed2 = intSqrt(speedSquares / 5);
                            newSpeed1 = intSqrt((speedSquares << 1) / 5);
                        } else {
                            newSpeed1 = intSqrt(speedSquares / 5);
                            newSpeed2 = intSqrt((speedSquares << 1) / 5);
                        }
                        // the two units exchange their headings
                        angleValues[i] = angle2;
                        angleValues[j] = angle1;
                        actorSpeed[i] = newSpeed1;
                        actorSpeed[j] = newSpeed2;
                        // Headings within 8 of 192 are snapped to 0.
                        if (Math.abs(angleValues[i] - 192) < 8) {
                            angleValues[i] = 0;
                        }
                        if (Math.abs(angleValues[j] - 192) < 8) {
                            angleValues[j] = 0;
                        }
                        if (actorSpeed[i] < 640) {
                            actorSpeed[i] = 640;
                        }
                        if (actorSpeed[j] < 640) {
                            actorSpeed[j] = 640;
                        }
                        applyVelocity(i);
                        applyVelocity(j);
                        // pushDir is 1 when unit i lies left of unit j and -1 otherwise, including
                        // when they share a column. Each unit then steps two pixels (2 * 64 in
                        // fixed point) away from the other.
                        int pushDir = (posX[i] < posX[j] ? 1 : -1);
                        // Above 2560, the units are also pushed 1 to 3 pixels apart at random,
                        // with the left one going further left.
                        if (actorSpeed[i] > 2560 || actorSpeed[j] > 2560) {
                            int leftFirst = posX[i] < posX[j] ? 1 : 0;
                            posX[i] += (leftFirst != 0 ? -1 : 1) * (randomRange(1, 3) << 6);
                            posX[j] += (leftFirst != 0 ? 1 : -1) * (randomRange(1, 3) << 6);
                        }
                        // x1, y1, x2 and y2 were taken before the random push above, so the
                        // solid-tile test looks two pixels away from the other unit, measured from
                        // the pre-push pixel.
                        if (!isSolidTile(x1 - (2 * pushDir), y1, i)) {
                            posX[i] -= pushDir * 2 * 64;
                        }
                        if (!isSolidTile(x2 + (2 * pushDir), y2, j)) {
                            posX[j] += pushDir * 2 * 64;
                        }
                        pushDir = (posY[i] < posY[j] ? 1 : -1);
                        if (!isSolidTile(x1, y1 - (2 * pushDir), i)) {
                            posY[i] -= pushDir * 2 * 64;
                        }
                        if (!isSolidTile(x2, y2 + (2 * pushDir), j)) {
                            posY[j] += pushDir * 2 * 64;
                        }
                        applyVelocity(i);
                        applyVelocity(j);
                        // Each actor owns two pairSlots entries, at 2*i and 2*i + 1, and both are
                        // reset to -1 after a bounce.
                        pairSlots[i * 2] = -1;
                        pairSlots[i * 2 + 1] = -1;
                        pairSlots[j * 2] = -1;
                        pairSlots[j * 2 + 1] = -1;
                    }
                }
            }
        }
    }


    /**
     * Called once when the score passes 9,999,999,999; does nothing.
     */
    private static void onScoreOverflow() {
    }


    /**
     * Called each time the score reaches the next 100,000,000 threshold; does nothing.
     */
    private static void onScoreMilestone() {
    }


    // Advances the logo, loading, menu, options, help and more-games screens by one step.
    private void updateMenuState()
    {
        int newState;
        switch (screenState)
        {
            case 0:
                screenState = 1;
                return;
            case 1:
                // A negative result leaves the state at 1, so the load is tried again on the next
                // frame.
                if (loadPackage("/VIDEO_LOGO.pak", 0) < 0)
                {
                    return;
                }
                clearScreen(0);
                startSprite(0, 0, 80, 2, 1, 2, 2);
                screenState = 2;
                // The logo stays for at least 3 seconds, and until canProceed is set.
                countdownMs = System.currentTimeMillis() + 3000L;
                loadFont();
                return;
            case 2:
                // An interruption restarts the logo from state 1.
                if (wasInterrupted)
                {
                    screenState = 1;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                }
                if (canProceed && System.currentTimeMillis() > countdownMs)
                {
                    loadImage("/SPRITE.pak", 4, 6, 0);
                    screenState = 3;
                    return;
                }
                return;
            case 3:
                screenState = 4;
                return;
            case 4:
                clearScreen(6291456);
                startSprite(6, 13, 67, 1, 1, 1, 1);
                screenState = 5;
                currentItem = 0;
                return;
            case 5:
                if (wasInterrupted)
                {
                    screenState = 4;
                    return;
                }
                // Loading steps run only on frames that flush the screen, one step per frame;
                // steps 0 to 9 and any step above 21 do nothing. currentItem still advances on every
                // frame.
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                    // one loading step per frame
                    switch (currentItem)
                    {
                        case 10:
                            loadMathTables();
                            break;
                        case 11:
                            if (highScoreNames != null)
                            {
                                highScoreNames = null;
                                highScoreNames = new String[3];
                            }
                            break;
                        case 12:
                            if (sprites == null)
                            {
                                sprites = new SpriteData[16];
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
                            loadAnim(8, 5);
                            break;
                        case 15:
                            pointerOverlaySprite.selectSprite(8);
                            break;
                        case 16:
                            loadImage("/SPRITE.pak", 5, 5, 0);
                            break;
                        case 17:
                            loadSounds();
                            break;
                        case 18:
                            loadPakSections(0);
                            break;
                        case 19:
                            // images[6] refers to the same image as slot 5; case 137 sets up the
                            // same sharing again.
                            images[6] = images[5];
                            break;
                        case 20:
                            loadImage("/SPRITE.pak", 7, 5, 2);
                            break;
                        case 21:
                            loadImage("/SPRITE.pak", 3, 3, 0);
                            break;
                        default:
                            break;
                    }
                }
                currentItem++;
                // The game continues only after step 21 and once canProceed is set.
                if (canProceed && currentItem > 21)
                {
                    screenState = 6;
                    return;
                }
                return;
            case 6:
                // This requires sprites to exist, and it is allocated in loading step 12.
                for (int i = 0; i < 16; i++)
                {
                    sprites[i] = null;
                }
                screenState = 113;
                return;
            case 7:
                clearScreen(0);
                startSprite(12, 0, 80, 2, 1, 2, 2);
                updateAnimation();
                currentItem = 0;
                screenState = 8;
                return;
            case 8:
                if (wasInterrupted)
                {
                    screenState = 7;
                    return;
                }
                if (loadStep() == -1)
                {
                    screenState = 9;
                    return;
                }
                return;
            case 9:
                updateAnimation();
                syncHighScores(false, -1);
                if (firstLaunch)
                {
                    screenState = 10;
                    currentItem = 0;
                    firstLaunch = false;
                    return;
                }
                screenState = 140;
                return;
            case 10:
                if (wasInterrupted)
                {
                    currentItem = 0;
                }
                if (currentItem == 0)
                {
                    drawStripes(0, 0, 176, 208, 6291456);
                    drawTextLine("SELECT LANGUAGE", 0, 5, 88, 6, 17);
                    currentItem++;
                    return;
                }
                if (currentItem == 1)
                {
                    currentItem = 0;
                    screenState = 11;
                    needsRedraw = true;
                    return;
                }
                return;
            case 11:
                if (wasInterrupted)
                {
                    screenState = 10;
                    currentItem = 0;
                    clearScreen(0);
                }
                updateAnimation();
                if (needsRedraw)
                {
                    graphics.setClip(0, 0, 176, 208);
                    drawStripes(0, 22, 176, 208, 6291456);
                    drawStripeRange(18, 158, 32, 20, 13, currentItem, true);
                    drawBytesLine(stringTable[12], 0, 6, 88, 34, 17);
                    drawBytesLine(stringTable[13], 0, 6, 88, 54, 17);
                    drawBytesLine(stringTable[11], 0, 6, 88, 74, 17);
                    drawBytesLine(stringTable[14], 0, 6, 88, 94, 17);
                    drawBytesLine(stringTable[15], 0, 6, 88, 114, 17);
                    drawBytesLine(stringTable[16], 0, 6, 88, 134, 17);
                    needsRedraw = false;
                }
                graphics.setClip(0, 0, 176, 208);
                drawStatusText(" ", false);
                drawStatusText(new String(stringTable[6]), true);
                if (pressedKeys[1] < 0)
                {
                    // Up and down wrap between rows 0 and 5.
                    currentItem = currentItem > 0 ? currentItem - 1 : 5;
                    needsRedraw = true;
                    return;
                }
                if (pressedKeys[2] < 0)
                {
                    currentItem = currentItem < 5 ? currentItem + 1 : 0;
                    needsRedraw = true;
                    return;
                }
                if (pressedKeys[5] >= 0 && pressedKeys[14] >= 0)
                {
                    return;
                }
                // The row number is used directly as iLanguageSelected, so the rows drawn above must
                // follow the order of languageCodes.
                iLanguageSelected = currentItem;
                setLanguage(languageCodes[iLanguageSelected]);
                loadPakSections(0);
                syncHighScores(true, -1);
                needsRedraw = true;
                currentItem = 0;
                screenState = 12;
                return;
            case 12:
                screenState = 140;
                return;
            case 13:
                screenState = 14;
                drawStripes(0, 0, 176, 208, 6291456);
                startSprite(0, 0, 42, 2, 1, 2, 2);
                updateAnimation();
                graphics.setClip(0, 0, 176, 208);
                drawBytesLine(stringTable[10], 0, 5, 88, 150, 17);
                drawBytesLine(stringTable[0], 0, 5, 2, 210, 36);
                drawBytesLine(stringTable[1], 0, 5, 174, 210, 40);
                return;
            case 14:
                if (wasInterrupted)
                {
                    screenState = 13;
                    return;
                }
                // keys[13] on its own turns the sound off. keys[5] or keys[14] sets the volume to
                // 66; both choices show string 140.
                if (pressedKeys[5] >= 0 && pressedKeys[14] >= 0)
                {
                    if (pressedKeys[13] < 0)
                    {
                        setVolume(0);
                        screenState = 15;
                        drawBytesLine(stringTable[140], 0, 6, 88, 173, 17);
                        return;
                    }
                    return;
                }
                screenState = 15;
                setVolume(66);
                drawBytesLine(stringTable[140], 0, 6, 88, 173, 17);
                return;
            case 15:
                syncHighScores(true, -1);
                clearKeys();
                currentItem = 0;
                screenState = 118;
                return;
            case 16:
                if (wasInterrupted)
                {
                    currentItem = 0;
                }
                // Building the menu takes one step per frame. An interruption restarts the build
                // from step 0.
                switch (currentItem)
                {
                    case 0:
                        attempts2 = 0;
                        // Sound 9 starts only if it is not already playing and playMenuMusic is
                        // set.
                        if (curMidi != 9 && !wasInterrupted && playMenuMusic)
                        {
                            playMidi(9, 1, midiPriority(9));
                        }
                        currentItem++;
                        return;
                    case 1:
                        arrowSprite.selectSprite(2);
                        arrowSprite.pendingImage = 3;
                        arrowSprite.setSequence(28);
                        System.gc();
                        currentItem++;
                        return;
                    case 2:
                        startSprite(6, 0, 156, 2, 1, 2, 2);
                        currentItem++;
                        return;
                    case 3:
                        drawStripes(0, 0, 176, 208, 6291456);
                        drawBytesLine(stringTable[24], 0, 5, 88, 6, 17);
                        currentItem++;
                        return;
                    case 4:
                        images[19] = null;
                        System.gc();
                        currentItem = 0;
                        screenState = 18;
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
                        startTime2 = System.currentTimeMillis();
                        System.gc();
                        drawOptionsMenu();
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
                    screenState = 16;
                    savedSelection = currentItem;
                    currentItem = 0;
                    clearScreen(0);
                }
                if (pressedKeys[1] < 0)
                {
                    if (currentItem > 0)
                    {
                        currentItem = currentItem - 1;
                    }
                    else
                    {
                        currentItem = 6;
                        // With the more-games entry hidden, the menu has rows 0 to 5, so wrapping
                        // up from the top lands on 5 instead of 6.
                        if (igpDisabled)
                        {
                            currentItem = 5;
                        }
                    }
                    needsRedraw = true;
                }
                else if (pressedKeys[2] < 0)
                {
                    // Going down wraps from 6 to 0, and from 5 to 0 when the more-games row is
                    // hidden.
                    currentItem = currentItem < 6 ? currentItem + 1 : 0;
                    if (igpDisabled && currentItem >= 6)
                    {
                        currentItem = 0;
                    }
                    needsRedraw = true;
                }
                else if (pressedKeys[5] < 0 || pressedKeys[14] < 0)
                {
                    if (currentItem == 0 && currentItem == 1)
                    {
                        fullReset();
                    }
                    if (currentItem == 0 || currentItem == 1)
                    {
                        playSfx(2, 1, 100, sfxPriority(2));
                    }
                    // without the more-games entry every later item moves up by one
                    if (currentItem >= 2 && igpDisabled)
                    {
                        // The more-games entry is row 2. When it is hidden, every visible row from
                        // 2 on is shifted up by one to reach the right case below; visible row 5
                        // then runs case 6.
                        currentItem++;
                    }
                    switch (currentItem)
                    {
                        case 0:
                            playMenuMusic = true;
                            playerCount = 1;
                            screenState = 37;
                            break;
                        case 1:
                            playMenuMusic = true;
                            playerCount = 2;
                            screenState = 37;
                            break;
                        case 2:
                            previousScreenState = 16;
                            screenState = 134;
                            currentItem = 0;
                            break;
                        case 3:
                            screenState = 19;
                            break;
                        case 4:
                            nextState = 76;
                            screenState = 114;
                            previousScreenState = 16;
                            break;
                        case 5:
                            previousScreenState = 16;
                            screenState = 24;
                            break;
                        case 6:
                            previousScreenState = 16;
                            screenState = 28;
                            break;
                        default:
                            break;
                    }
                    currentItem = 0;
                }
                if (screenState != 18)
                {
                    return;
                }
                drawOptionsMenu();
                return;
            case 19:
                attempts2 = 0;
                startSprite(6, 0, 156, 2, 1, 2, 2);
                drawStripes(0, 0, 176, 208, 6291456);
                currentItem = 0;
                screenState = 20;
                drawBytesLine(stringTable[28], 0, 5, 88, 6, 17);
                arrowSprite.selectSprite(2);
                arrowSprite.pendingImage = 3;
                arrowSprite.setSequence(28);
                needsRedraw = true;
                return;
            case 20:
            {
                if (wasInterrupted)
                {
                    screenState = 19;
                    savedSelection = currentItem;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                }
                // option 1 does not exist and is skipped
                if (pressedKeys[1] < 0)
                {
                    if (currentItem > 0)
                    {
                        currentItem--;
                        if (currentItem == 1)
                        {
                            currentItem = currentItem - 1;
                        }
                    }
                    else
                    {
                        currentItem = 4;
                    }
                    needsRedraw = true;
                }
                else if (pressedKeys[2] < 0)
                {
                    if (currentItem < 4)
                    {
                        currentItem++;
                        if (currentItem == 1)
                        {
                            currentItem = currentItem + 1;
                        }
                    }
                    else
                    {
                        currentItem = 0;
                    }
                    needsRedraw = true;
                }
                else if (pressedKeys[5] < 0 || pressedKeys[14] < 0)
                {
                    switch (currentItem)
                    {
                        case 2:
                            setLanguage(languageCodes[iLanguageSelected]);
                            loadPakSections(0);
                            needsRedraw = true;
                            screenState = 19;
                            return;
                        case 3:
                            screenState = 21;
                            break;
                        case 4:
                            screenState = 70;
                            currentItem = 0;
                            break;
                        default:
                            break;
                    }
                }
                switch (currentItem)
                {
                    case 0:
                        if (pressedKeys[3] < 0)
                        {
                            // Volume steps through 0, 33, 66 and 99 and wraps at both ends. Each
                            // change is applied, clicked and stored at once through setVolume,
                            // playSfx and syncHighScores.
                            volume -= 33;
                            if (volume < 0)
                            {
                                volume = 99;
                            }
                            setVolume(volume);
                            needsRedraw = true;
                            playSfx(2, 1, 100, sfxPriority(2));
                            syncHighScores(true, -1);
                            break;
                        }
                        if (pressedKeys[4] < 0)
                        {
                            volume += 33;
                            if (volume > 99)
                            {
                                volume = 0;
                            }
                            setVolume(volume);
                            needsRedraw = true;
                            playSfx(2, 1, 100, sfxPriority(2));
                            syncHighScores(true, -1);
                        }
                        break;
                    case 2:
                        if (pressedKeys[3] < 0)
                        {
                            iLanguageSelected--;
                            if (iLanguageSelected < 0)
                            {
                                iLanguageSelected = languageCodes.length - 1;
                            }
                        }
                        else
                        {
                            if (pressedKeys[4] >= 0)
                            {
                                break;
                            }
                            iLanguageSelected++;
                            if (iLanguageSelected >= languageCodes.length)
                            {
                                iLanguageSelected = 0;
                            }
                        }
                        needsRedraw = true;
                        syncHighScores(true, -1);
                        break;
                    default:
                        break;
                }
                if (needsRedraw)
                {
                    // A row saved before an interruption is restored on the next redraw.
                    if (savedSelection != -1)
                    {
                        currentItem = savedSelection;
                        savedSelection = -1;
                    }
                    drawStripes(0, 22, 176, 156, 6291456);
                    graphics.setClip(0, 0, 176, 208);
                    backgroundSprite.animate(0, 22, 12, 12, 0, 0);
                    if (currentTrack == 1)
                    {
                        drawStripes(129, 190, 175, 204, 6291456);
                    }
                    drawStripeRange(18, 158, currentItem == 0 ? 52 : 32, 20, 13, currentItem, true);
                }
                graphics.setClip(0, 0, 176, 208);
                // The volume row uses y 52. Rows 2, 3 and 4 give 34 + 20 * row - 2, that is 72, 92
                // and 112, two pixels above their text.
                int cursorY = currentItem == 0 ? 52 : 34 + currentItem * 20 - 2;
                arrowSprite.paintAt(4, cursorY);
                arrowSprite.paintAt(158, cursorY);
                if (needsRedraw)
                {
                    drawBytesLine(stringTable[17], 0, 5 + (currentItem == 0 ? 0 : 2), 22, 54, 20);
                    // The four volume steps map to strings 20 to 23; any other value shows string
                    // 23.
                    int volumeText = volume == 0 ? 20 : volume == 33 ? 21 : volume == 66 ? 22 : 23;
                    int font;
                    if (currentItem == 0)
                    {
                        font = 5;
                    }
                    else
                    {
                        if (volume != 0)
                        {
                            drawBytesLine(stringTable[23], 0, 7, 131, 54, 17);
                        }
                        font = 6;
                    }
                    drawBytesLine(stringTable[volumeText], 0, font, 131, 54, 17);
                    backgroundSprite.animate(110, 54, 0, 4, currentItem == 0 ? 4 : 0, 0);
                    backgroundSprite.animate(149, 54, 0, 4, currentItem == 0 ? 5 : 1, 0);
                }
                if (needsRedraw)
                {
                    drawBytesLine(stringTable[19], 0, 5 + (currentItem == 2 ? 0 : 2), 22, 74, 20);
                    drawTextLine(languageCodes[iLanguageSelected], 0, 5 + (currentItem == 2 ? 0 : 1), 131, 74, 17);
                    backgroundSprite.animate(110, 74, 0, 4, currentItem == 2 ? 4 : 0, 0);
                    backgroundSprite.animate(149, 74, 0, 4, currentItem == 2 ? 5 : 1, 0);
                    drawBytesLine(stringTable[32], 0, 5 + (currentItem == 3 ? 0 : 2), 88, 94, 17);
                    drawBytesLine(stringTable[34], 0, 5 + (currentItem == 4 ? 0 : 2), 88, 114, 17);
                }
                graphics.setClip(0, 0, 176, 208);
                drawStatusText(new String(stringTable[2]), false);
                drawStatusText(currentItem > 1 ? new String(stringTable[6]) : " ", true);
                needsRedraw = false;
                // The language is reloaded on leaving, so a change made with left and right in the
                // language row takes effect here or when that row is selected. Clearing
                // playMenuMusic stops case 16 from starting the menu music again.
                if (pressedKeys[13] < 0)
                {
                    setLanguage(languageCodes[iLanguageSelected]);
                    loadPakSections(0);
                    screenState = 16;
                    playMenuMusic = false;
                    currentItem = 0;
                    graphics.setClip(0, 0, 176, 208);
                    return;
                }
                return;
            }
            case 21:
                startSprite(6, 0, 150, 2, 1, 2, 2);
                drawStripes(0, 0, 176, 208, 6291456);
                currentText = new String(stringTable[32]);
                drawTextLine(currentText.toUpperCase(), 0, 5, 88, 4, 17);
                currentText = null;
                distance2 = 0;
                newState = 22;
                break;
            case 22:
                if (wasInterrupted)
                {
                    screenState = 21;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                }
                drawStripes(0, 16, 176, 150, 6291456);
                graphics.setClip(0, 0, 176, 208);
                // distance2 cycles through 0 to 3, so distance2 >> 1 shows animation frame 0 twice
                // and then frame 1 twice.
                backgroundSprite.animate(0, 16, 12, 12, 0, distance2 >> 1);
                distance2++;
                distance2 %= 4;
                // best score first
                for (int i = 0; i < 3; i++)
                {
                    drawBytesLine(stringTable[112 + i], 0, 5, 40, 38 + i * 30, 24);
                    // highScores and highScoreNames must each hold 3 entries, with the best at
                    // index 2; row i shows entry 2 - i.
                    drawTextLine(highScoreNames[2 - i].toUpperCase(), 4, 5, 40, 50 + i * 30, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(40, 38 + i * 30, 129, 1);
                    currentText = Long.toString(highScores[2 - i]);
                    drawTextLine(groupThousands(currentText, ","), 1, 5, 170, 42 + i * 30, 24);
                }
                drawStatusText(new String(stringTable[2]), false);
                drawStatusText(" ", true);
                if (pressedKeys[13] < 0)
                {
                    newState = 19;
                    break;
                }
                return;
            case 24:
                // After an interruption, tileAction is kept so the credits resume where they were;
                // otherwise they start at 102.
                if (resumeState != 25)
                {
                    tileAction = 102;
                }
                else
                {
                    resumeState = -1;
                }
                startSprite(6, 0, 156, 2, 1, 2, 2);
                drawStripes(0, 0, 176, 208, 6291456);
                currentText = new String(stringTable[33]);
                drawTextLine(currentText.toUpperCase(), 0, 5, 88, 4, 17);
                loadPakSections(2);
                distance2 = 0;
                newState = 25;
                break;
            case 25:
                if (wasInterrupted)
                {
                    loadPakSections(0);
                    screenState = 24;
                    resumeState = 25;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                }
                drawStripes(0, 16, 176, 156, 6291456);
                backgroundSprite.animate(0, 16, 12, 12, 0, distance2 >> 1);
                // Stepping by 2 makes the frame alternate 0, 1 on every frame, twice as fast as on
                // the other screens.
                distance2 += 2;
                distance2 %= 4;
                // The text moves up 4 pixels per frame and starts again at 102 once tileAction
                // reaches -1700 or below. Only lines whose y lies strictly between 12 and 132 are
                // drawn.
                if (tileAction <= -1700)
                {
                    tileAction = 102;
                }
                tileAction -= 4;
                graphics.setClip(6, 22, 164, 100);
                bestIndex = -1;
                for (int i = 0; i < creditLines.length; i++)
                {
                    // An entry of -1 is a blank line. offsetY keeps the previous entry, so the
                    // first line, every line after a blank and line 1 use font 7, and the rest use
                    // font 5. Line 3 gets the MIDlet-Version property appended.
                    if (creditLines[i] != -1)
                    {
                        currentText = new String(stringTable[creditLines[i]]);
                        if (i == 3)
                        {
                            currentText = currentText + GloftKKPB.instance.getAppProperty("MIDlet-Version");
                        }
                        if (22 + i * 15 + tileAction > 12 && 22 + i * 15 + tileAction < 132)
                        {
                            drawTextLine(currentText.toLowerCase(), 0, bestIndex != -1 && i != 1 ? 5 : 7, 88, 22 + i * 15 + tileAction, 17);
                        }
                    }
                    bestIndex = creditLines[i];
                }
                if (pressedKeys[13] < 0)
                {
                    screenState = 26;
                }
                graphics.setClip(0, 0, 176, 208);
                drawStatusText(" ", true);
                drawStatusText(new String(stringTable[103]), false);
                return;
            case 26:
                screenState = previousScreenState;
                currentText = null;
                loadPakSections(0);
                System.gc();
                return;
            case 27:
                currentItem = 8;
                newState = 29;
                break;
            case 28:
                // The question shown is chosen by currentItem: case 27 uses 8 and case 28 uses 7.
                // States 30 and 31 use the same number to decide what follows.
                currentItem = 7;
                newState = 29;
                break;
            case 29:
                graphics.setClip(0, 0, 176, 208);
                clearScreen(0);
                drawStripes(0, 0, 176, 208, 6291456);
                bestIndex = 0;
                screenState = 30;
                clearKeys();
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
                if (previousScreenState != 33)
                {
                    rightLabel = 1;
                    leftLabel = 0;
                    message = currentItem;
                }
                else
                {
                    rightLabel = 14;
                    leftLabel = 13;
                    // When the question comes from state 33, the message is picked from 7, 5 or 6,
                    // and the softkeys use strings 13 and 14 instead of 0 and 1.
                    message = currentItem == 7 ? 7 : currentItem == 36 ? 5 : 6;
                }
                drawBytesLine(stringTable[message], 0, 5, 88, 94, 17);
                drawBytesLine(stringTable[rightLabel], 0, 5, 174, 206, 40);
                drawBytesLine(stringTable[leftLabel], 0, 5, 2, 206, 36);
                if (pressedKeys[5] >= 0 && pressedKeys[14] >= 0)
                {
                    if (pressedKeys[13] < 0)
                    {
                        if (currentItem != 36 && currentItem != 7 && screenState != 20)
                        {
                            playSfx(2, 1, 100, sfxPriority(2));
                        }
                        // a negative sub state means the question was declined
                        currentItem *= -1;
                        newState = 31;
                        break;
                    }
                    return;
                }
                // An accepted question stops a running game before this screen is left.
                if (gameInProgress)
                {
                    resetPlayback();
                    resetMode(256, eventParam);
                    setCellProps(29, 4, 0);
                }
                if (currentItem != 36 && currentItem != 7)
                {
                    playSfx(2, 1, 100, sfxPriority(2));
                }
                // Only currentItem 36 goes to state 36; 7 and 8 go on through state 31.
                newState = currentItem == 36 ? 36 : 31;
                break;
            }
            case 31:
                // A declined question only clears the softkey strip and returns to previousScreenState.
                if (currentItem < 0)
                {
                    screenState = previousScreenState;
                    currentItem = 0;
                    drawStripes(0, 180, 176, 208, 6291456);
                    return;
                }
                if (wasInterrupted)
                {
                    graphics.setClip(0, 0, 176, 208);
                    clearScreen(0);
                    drawStripes(0, 0, 176, 208, 6291456);
                    screenState = 31;
                }
                drawStripes(0, 180, 176, 208, 6291456);
                graphics.setClip(0, 0, 176, 208);
                drawBytesLine(stringTable[78], 0, 6, 88, 156, 17);
                // currentItem 8 rebuilds the menu over several frames, one step per frame counted by
                // offsetY from 0. Step 4 repeats until the menu video loads. Any other accepted
                // question saves the settings and sets the state to -1.
                if (currentItem == 8)
                {
                    switch (bestIndex)
                    {
                        case 0:
                            drawStripes(0, 180, 176, 208, 6291456);
                            graphics.setClip(0, 0, 176, 208);
                            drawBytesLine(stringTable[78], 0, 6, 88, 156, 17);
                            fullReset();
                            lastPressed = -1;
                            setBallImage(false);
                            resetPlayers();
                            syncHighScores(true, currentPlayer);
                            break;
                        case 1:
                            resetRace();
                            break;
                        case 2:
                            loadAnim(0, 4);
                            break;
                        case 3:
                            loadImage("/SPRITE.pak", 4, 6, 0);
                            break;
                        case 4:
                            canProceed = true;
                            if (loadPackage("/VIDEO_MENU.pak", 0) < 0)
                            {
                                return;
                            }
                            loadPakSections(0);
                            currentItem = 0;
                            screenState = 16;
                            break;
                        default:
                            break;
                    }
                    bestIndex++;
                    graphics.setColor(16578560);
                    // After steps 0 to 3, offsetY is 1 to 4; after the last step it is 5. offsetY
                    // >> 2 is therefore 0 for the first three frames and 1 from the fourth, so the
                    // bar is either empty or a full 176 pixels wide.
                    graphics.fillRect(0, 178, 1000 * (bestIndex >> 2) * 176 / 1000, 2);
                    return;
                }
                clearScreen(0);
                syncHighScores(true, currentPlayer);
                newState = -1;
                break;
            case 32:
                currentItem = 36;
                newState = 29;
                break;
            case 37:
                setIntroAssets(false);
                System.gc();
                nextState = 43;
                newState = 114;
                break;
            case 70:
                startSprite(6, 0, 150, 2, 1, 2, 2);
                drawStripes(0, 0, 176, 208, 6291456);
                currentText = new String(stringTable[34]);
                drawTextLine(currentText.toUpperCase(), 0, 5, 88, 4, 17);
                currentText = null;
                distance2 = 0;
                newState = 71;
                break;
            case 71:
                if (wasInterrupted)
                {
                    screenState = 70;
                    return;
                }
                if (bufferActive && bufferDirty)
                {
                    updateAnimation();
                }
                drawStripes(0, 16, 176, 150, 6291456);
                graphics.setClip(0, 0, 176, 208);
                backgroundSprite.animate(0, 16, 12, 12, 0, distance2 >> 1);
                distance2++;
                distance2 %= 4;
                for (int i = 0; i < 5; i++)
                {
                    bestIndex = 0;
                    // currentItem 0 and 1 are two pages, switched with select.
                    if (currentItem == 1)
                    {
                        if (i == 4)
                        {
                            drawTextLine(" \n" + bytesToString(134).toUpperCase(), 0, 5, 88, 8, 17);
                        }
                        bestIndex = drawBytesLine(stringTable[129 + i], 0, 5, 10, 35 + i * 20, 20);
                    }
                    else
                    {
                        if (i == 3)
                        {
                            // The label in row 3 is shifted 44 pixels right, and its dots start
                            // after that shift.
                            bestIndex = 44;
                        }
                        drawBytesLine(stringTable[119 + i], 0, 5, 36 + bestIndex, 35 + i * 20, 24);
                    }
                    animFrame2 = drawBytesLine(stringTable[124 + i], 0, 5, 162, 35 + i * 20, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 176, 208);
                    // dotted line between the label and its value
                    for (charPos = bestIndex; charPos < 162 - (currentItem == 0 ? 36 : 10) - animFrame2 - 3; charPos += 2)
                    {
                        // Stepping charPos by 2 and drawing only when charPos % 4 >= 2 gives 2
                        // pixels on, 2 off. The line stops 3 pixels before the value; on page 0, a
                        // 30-pixel value ends it at 162 - 36 - 30 - 3 = 93.
                        if (charPos % 4 >= 2)
                        {
                            graphics.fillRect((currentItem == 0 ? 36 : 10) + charPos, 35 + i * 20, 2, 1);
                        }
                    }
                }
                drawStatusText(new String(stringTable[2]), false);
                drawStatusText(new String(stringTable[142]), true);
                if (pressedKeys[5] < 0 || pressedKeys[14] < 0)
                {
                    currentItem++;
                    if (currentItem > 1)
                    {
                        currentItem = 0;
                    }
                }
                if (pressedKeys[13] < 0)
                {
                    newState = 72;
                    break;
                }
                return;
            case 72:
                newState = 19;
                break;
            case 73:
                currentItem = 0;
                setIntroAssets(true);
                screenState = 74;
                offsetY = 0;
                drawSoftkeyLabels(true, false, 141, -1);
                return;
            case 74:
            {
                if (wasInterrupted)
                {
                    drawSoftkeyLabels(true, false, 141, -1);
                    return;
                }
                // entries look like "title#picture|height$"
                currentText = new String(stringTable[144 + currentItem]);
                animFrame2 = currentText.indexOf('#');
                attempts2 = currentText.indexOf('|');
                cursorW = currentText.indexOf('$');
                distance2 = 0;
                // Without a '$', the height runs to the end of the entry. Without a '|', the
                // height stays 0.
                if (cursorW == -1)
                {
                    if (attempts2 != -1)
                    {
                        distance2 = Integer.parseInt(currentText.substring(attempts2 + 1));
                    }
                }
                else if (attempts2 != -1)
                {
                    distance2 = Integer.parseInt(currentText.substring(attempts2 + 1, cursorW));
                }
                // The panel height is capped at 118 pixels, whatever the entry says.
                if (distance2 > 118)
                {
                    distance2 = 118;
                }
                int picture = 0;
                if (animFrame2 != -1)
                {
                    picture = Integer.parseInt(currentText.substring(animFrame2 + 1, attempts2));
                }
                // The panel speed scales with frameScale: with a frameScale of 100, 180 * 100 >> 12
                // is 4 pixels per frame. Snapping to the target once the gap is smaller than a
                // step keeps the height from overshooting and swinging back.
                int step = 180 * frameScale >> 12;
                cursorW = 0;
                if (offsetY < distance2)
                {
                    offsetY = distance2 - offsetY < step ? distance2 : offsetY + step;
                    cursorW = 1;
                }
                if (offsetY > distance2)
                {
                    offsetY = offsetY - distance2 < step ? distance2 : offsetY - step;
                    cursorW = 1;
                }
                drawScene(false, cursorW == 0);
                drawHeaderStripes(6291456);
                drawTextLine(currentText.substring(0, animFrame2), 0, 5, 88, 2, 17);
                // The picture is drawn only once the panel has reached its target height.
                if (offsetY == distance2)
                {
                    markCell(picture);
                }
                // Pages run from 0 to 18, and each arrow shows only where a page exists in that
                // direction.
                if (currentItem > 0)
                {
                    backgroundSprite.animate(7, 2, 0, 4, 0, 0);
                }
                if (currentItem < 18)
                {
                    backgroundSprite.animate(168, 2, 0, 4, 1, 0);
                }
                if (pressedKeys[3] < 0)
                {
                    // Turning the page unloads the current page's picture first.
                    if (currentItem > 0)
                    {
                        setCellProps(picture, 4, 0);
                        currentItem = currentItem - 1;
                    }
                }
                else if (pressedKeys[4] < 0 && currentItem < 18)
                {
                    setCellProps(picture, 4, 0);
                    currentItem = currentItem + 1;
                }
                if (pressedKeys[13] >= 0 && pressedKeys[5] >= 0)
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
                setIntroAssets(true);
                loadPakSections(0);
                screenState = 78;
                arrowSprite.selectSprite(2);
                arrowSprite.pendingImage = 3;
                arrowSprite.setSequence(28);
                needsRedraw = true;
                offsetY = 2;
                drawSoftkeyLabels(true, true, 141, 137);
                drawStripes(0, 50, 176, 173, 6291456);
                return;
            case 77:
            {
                if (wasInterrupted)
                {
                    drawSoftkeyLabels(true, true, 141, -1);
                }
                // helpTopics[lockedBalls] is the index of the topic's title string, and the
                // topic's pages follow it directly. Page distance2 is therefore at that index +
                // distance2 + 1.
                String entry = new String(stringTable[helpTopics[lockedBalls] + distance2 + 1]);
                // The eight spaces become part of the title and so lead the ticker text. The '#',
                // '|' and '$' positions are taken from the padded string, so every substring below
                // uses the same offsets.
                String padded = "        " + entry;
                charPos = padded.indexOf('#');
                tileAction = padded.indexOf('|');
                cursorW = padded.indexOf('$');
                int height = Integer.parseInt(cursorW == -1 ? padded.substring(tileAction + 1) : padded.substring(tileAction + 1, cursorW));
                if (height > 118)
                {
                    height = 118;
                }
                int picture = Integer.parseInt(padded.substring(charPos + 1, tileAction));
                String title = padded.substring(0, charPos);
                String text = title + ".";
                int step = 180 * frameScale >> 12;
                cursorW = 0;
                if (offsetY < height)
                {
                    offsetY = height - offsetY < step ? height : offsetY + step;
                    cursorW = 1;
                }
                if (offsetY > height)
                {
                    offsetY = offsetY - height < step ? height : offsetY - step;
                    cursorW = 1;
                }
                // Both the drawn height and the target are kept at 2 or more, the same height case
                // 76 starts from.
                if (offsetY < 2)
                {
                    offsetY = 2;
                }
                if (height < 2)
                {
                    height = 2;
                }
                graphics.setClip(1, 27, 174, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                drawHeaderStripes(6291456);
                drawTextLine(currentText, 0, 5, 88, 2, 17);
                if (offsetY == height)
                {
                    if (offsetY == height && picture != 0)
                    {
                        markCell(picture);
                        cursorW = 0;
                    }
                    // scrolling ticker text, drawn twice for a seamless wrap
                    bestIndex += 105 * frameScale >> 12;
                    // The wrap distance allows 8 pixels per character plus 5 characters of gap.
                    // The second copy below is drawn exactly that far to the right, so it takes
                    // the place of the first when offsetY resets.
                    if (bestIndex > (text.length() + 5) * 8)
                    {
                        bestIndex = 0;
                        animFrame2 = 0;
                    }
                    else
                    {
                        animFrame2 = bestIndex < 0 ? 0 : bestIndex;
                    }
                    if (distance2 > 0)
                    {
                        backgroundSprite.animate(8, 16, 0, 4, 4, 0);
                    }
                    if (distance2 < attempts2 - 1)
                    {
                        backgroundSprite.animate(166, 16, 0, 4, 5, 0);
                    }
                    graphics.setClip(12, 0, 151, 208);
                    drawTextLine(text, 0, 6, 2 - animFrame2, 16, 20);
                    graphics.setClip(12, 0, 151, 208);
                    drawTextLine(text, 0, 6, 2 - animFrame2 + (text.length() + 5) * 8, 16, 20);
                }
                if (pressedKeys[3] < 0)
                {
                    if (distance2 > 0)
                    {
                        // A negative offsetY holds the ticker still, because animFrame2 is clamped
                        // to 0 until offsetY passes zero. With a frameScale of 100, offsetY rises
                        // by 105 * 100 >> 12 = 2 per frame, so the text waits about 18 frames
                        // before it moves.
                        bestIndex = -35;
                        distance2--;
                        setCellProps(picture, 4, 0);
                        cursorW = 1;
                    }
                }
                else if (pressedKeys[4] < 0)
                {
                    if (distance2 < attempts2 - 1)
                    {
                        distance2++;
                        bestIndex = -35;
                        setCellProps(picture, 4, 0);
                        cursorW = 1;
                    }
                }
                else if (pressedKeys[13] < 0)
                {
                    setIntroAssets(true);
                    setCellProps(picture, 4, 0);
                    cursorW = 1;
                    screenState = 76;
                }
                drawScene(false, cursorW == 0);
                return;
            }
            case 78:
                if (wasInterrupted)
                {
                    screenState = 76;
                    return;
                }
                // entry 1 is a separator and is skipped
                if (pressedKeys[1] == 1)
                {
                    if (lockedBalls > 0)
                    {
                        needsRedraw = true;
                        // Entry 1 is a separator, so going up from 2 jumps to 0 and returns the
                        // window to the top.
                        if (lockedBalls == 2)
                        {
                            lockedBalls -= 2;
                            helpScrollDir = 1;
                            combo = 0;
                            helpTop = 0;
                        }
                        else
                        {
                            lockedBalls--;
                            combo--;
                        }
                        if (combo == -1)
                        {
                            helpScrollDir = 1;
                            combo = 0;
                            helpTop--;
                        }
                        else if (helpScrollDir == -1)
                        {
                            helpScrollDir = 0;
                        }
                    }
                }
                else if (pressedKeys[2] == 1 && lockedBalls < helpTopics.length - 1)
                {
                    needsRedraw = true;
                    if (lockedBalls == 0)
                    {
                        // Going down from 0 jumps to 2 and moves the row by two.
                        lockedBalls += 2;
                        combo = combo + 2;
                    }
                    else
                    {
                        lockedBalls++;
                        combo = combo + 1;
                    }
                    if (combo == 6)
                    {
                        helpScrollDir = -1;
                        combo = 5;
                        helpTop++;
                    }
                    else if (helpScrollDir == 1)
                    {
                        helpScrollDir = 0;
                    }
                }
                if (needsRedraw)
                {
                    drawHeaderStripes(6291456);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 48, 176, 2);
                    drawStripes(0, 50, 176, 173, 6291456);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 172, 176, 1);
                    graphics.setClip(0, 0, 176, 208);
                    backgroundSprite.animate(0, 52, 12, 12, 3, 0);
                    currentText = null;
                    currentText = new String(stringTable[35]);
                    drawTextLine(currentText.toUpperCase(), 0, 5, 88, 2, 17);
                }
                graphics.setClip(0, 0, 176, 208);
                if (needsRedraw)
                {
                    drawStripeRange(18, 158, 66, 14, 13, lockedBalls - helpTop, true);
                }
                arrowSprite.paintAt(4, 66 + (lockedBalls - helpTop) * 14);
                arrowSprite.paintAt(158, 66 + (lockedBalls - helpTop) * 14);
                // At most 6 topics show, starting at helpTop. combo is the selected row within
                // that window (0 to 5), and reaching row 6 scrolls the window down by one.
                for (int i = helpTop; i < helpTop + 6 && i < helpTopics.length; i++)
                {
                    currentText = new String(stringTable[helpTopics[i]]);
                    charPos = currentText.indexOf('#');
                    if (charPos != -1)
                    {
                        currentText = currentText.substring(0, charPos);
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
                            font = 5 + (i == lockedBalls ? 0 : 1);
                        }
                        drawTextLine(currentText, 0, font, 88, 68 + (i - helpTop) * 14, 17);
                    }
                }
                if (helpTop != 0)
                {
                    backgroundSprite.animate(88, 58, 0, 4, 2, 0);
                }
                if (lockedBalls != helpTopics.length - 1)
                {
                    backgroundSprite.animate(88, 154, 0, 4, 3, 0);
                }
                needsRedraw = false;
                if (pressedKeys[5] >= 0 && pressedKeys[14] >= 0 && pressedKeys[5] >= 0)
                {
                    if (pressedKeys[13] < 0)
                    {
                        newState = 79;
                        break;
                    }
                    return;
                }
                drawSoftkeyLabels(true, true, 141, -1);
                // Topic 0 opens the picture pages of state 73.
                if (lockedBalls == 0)
                {
                    newState = 73;
                    break;
                }
                currentText = new String(stringTable[helpTopics[lockedBalls]]);
                distance2 = currentText.indexOf('#');
                // Every other topic needs "#count" after its title, giving its number of pages.
                attempts2 = Integer.parseInt(currentText.substring(distance2 + 1));
                currentText = currentText.substring(0, distance2);
                distance2 = 0;
                bestIndex = -35;
                newState = 77;
                break;
            case 79:
                cursorW = 1;
                resetRace();
                screenState = 16;
                currentItem = 0;
                graphics.setClip(0, 0, 176, 208);
                return;
            case 113:
                currentItem = 0;
                screenState = 7;
                return;
            case 118:
                if (wasInterrupted)
                {
                    currentItem = 0;
                }
                if (currentItem == 0)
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
                        screenState = -1;
                    }
                    currentItem++;
                }
                else
                {
                    if (playMenuMusic)
                    {
                        playMidi(9, 1, midiPriority(9));
                    }
                    clearKeys();
                    screenState = 119;
                }
                graphics.drawImage(images[19], 88, 104, 3);
                return;
            case 119:
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(images[19], 88, 104, 3);
                // blinking "press key" prompt
                if (loadIdx % 30 < 20)
                {
                    graphics.setColor(0);
                    graphics.fillRect(30, 189, 116, 15);
                    drawBytesLine(stringTable[5], 0, 5, 88, 193, 17);
                }
                if (pressedKeys[5] < 0)
                {
                    screenState = 120;
                    return;
                }
                return;
            case 120:
                clearKeys();
                clearScreen(0);
                System.gc();
                screenState = 16;
                return;
            case 134:
                loadStep:
                {
                    switch (currentItem)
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
                                screenState = -1;
                                return;
                            }
                        case 1:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.drawImage(images[19], 88, 104, 3);
                            igpPage = 0;
                            break loadStep;
                        case 2:
                            images[19] = null;
                            loadFontPak("/IGP_FONT.pak", 1);
                            unloadAnim(8);
                            break loadStep;
                        case 3:
                            System.out.println("Loading IGP_font data");
                            loadAnim(8, 13);
                            pointerOverlaySprite.selectSprite(8);
                            // images[6] shares slot 5 (see loading step 19), so it is cleared
                            // together with sprite 5.
                            images[6] = null;
                            releaseImageNow(5);
                            break loadStep;
                        case 4:
                            loadImage("/SPRITE.pak", 5, 17, 0);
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
                            loadImage("/SPRITE.pak", 6, 17, 1);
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
                            screenState = 135;
                            // falls through to load the last splash image
                        case 11:
                            try
                            {
                                // Step 11 loads /ig_6 into igpImages[6] and step 12 loads /ig_7
                                // into igpImages[7]. These are the icon strips that list pages 3
                                // and 4 draw from.
                                igpImages[currentItem - 5] = Image.createImage("/ig_" + Integer.toString(currentItem - 5));
                            }
                            catch (Exception e)
                            {
                                System.out.println("Exception loading games splash: /ig_" + Integer.toString(currentItem - 5) + " Exception: " + e);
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
                        igpImages[currentItem - 6] = Image.createImage("/ig_" + Integer.toString(currentItem - 6));
                    }
                    catch (Exception e)
                    {
                        System.out.println("Exception loading games splash: /ig_" + Integer.toString(currentItem - 6) + " Exception: " + e);
                    }
                }
                // progress bar
                graphics.setColor(0);
                // The bar grows by 16 pixels per step, so step 11 fills the 176-pixel width.
                graphics.fillRect(0, 191, currentItem * 16, 4);
                graphics.setColor(8830229);
                graphics.fillRect(0, 192, currentItem * 16, 2);
                currentItem++;
                igpArrowOffset = 0;
                startTime2 = System.currentTimeMillis();
                return;
            case 135:
            {
                if (pressedKeys[3] < 0)
                {
                    igpArrowOffset = -5;
                    igpPrevious();
                    igpRedraw = true;
                }
                if (pressedKeys[4] < 0)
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
                    if (pressedKeys[1] < 0)
                    {
                        igpListSelection--;
                        if (igpListSelection < 0)
                        {
                            igpListSelection = lastEntry;
                        }
                        igpRedraw = true;
                    }
                    if (pressedKeys[2] < 0)
                    {
                        igpListSelection++;
                        if (igpListSelection > lastEntry)
                        {
                            igpListSelection = 0;
                        }
                        igpRedraw = true;
                    }
                }
                if (pressedKeys[13] < 0)
                {
                    screenState = 137;
                    currentItem = 0;
                    for (int i = 0; i < 8; i++)
                    {
                        igpImages[i] = null;
                    }
                    return;
                }
                if (pressedKeys[14] < 0 || pressedKeys[5] < 0)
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
                        drawBytesLine(stringTable[54], 0, 5, 88, 96, 17);
                    }
                    else if (igpPage > 4 && hasLink)
                    {
                        graphics.setColor(16711680);
                        graphics.fillRect(13, 171, 150, 12);
                        drawTextLine(bytesToString(55), 0, 5, 88, 173, 17);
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
                    drawSideButtons(arrowShift, igpArrowOffset);
                }
                if (igpPage < 3)
                {
                    drawBytesLine(stringTable[50 + igpPage], 0, 5, 88, 173, 1);
                }
                else if (igpPage == 5)
                {
                    drawBytesLine(stringTable[56], 0, 5, 88, 104, 3);
                }
                else if (igpPage == 6)
                {
                    drawBytesLine(stringTable[59], 0, 6, 88, 45, 3);
                    drawBytesLine(stringTable[53], 0, 5, 88, 104, 3);
                }
                else if (igpRedraw)
                {
                    int listStart = 0;
                    if (igpPage == 4)
                    {
                        listStart = 4;
                    }
                    drawBytesLine(stringTable[60 + (listStart == 0 ? 0 : 1)], 0, 6, 88, 45, 3);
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
                            drawBytesLine(stringTable[62 + listStart + i], 0, 5, 45, 65 + row * 25, 6);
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
                if (pressedKeys[3] < 0 || pressedKeys[2] < 0 || pressedKeys[4] < 0 || pressedKeys[1] < 0)
                {
                    // Any direction key toggles between the two answers.
                    igpKeepOpen = !igpKeepOpen;
                }
                drawResultPanel(igpKeepOpen);
                if (pressedKeys[5] >= 0 && pressedKeys[13] >= 0)
                {
                    return;
                }
                // If igpKeepOpen is set when pressedKeys[5] or pressedKeys[13] fires, the more-games page
                // stays open.
                if (igpKeepOpen)
                {
                    newState = 135;
                    break;
                }
                screenState = 137;
                currentItem = 0;
                for (int i = 0; i < 6; i++)
                {
                    igpImages[i] = null;
                }
                return;
            case 137:
                // This undoes the loading in case 134: font 8 and sprite 5 are reloaded as in the
                // normal loading steps, images[6] again shares slot 5, and the list state is
                // reset.
                loadFont();
                unloadAnim(8);
                loadAnim(8, 5);
                pointerOverlaySprite.selectSprite(8);
                releaseImageNow(5);
                releaseImageNow(6);
                loadImage("/SPRITE.pak", 5, 5, 0);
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
                    drawBytesLine(stringTable[233], 0, 5, 88, 104, 3);
                    // An interruption redraws the message and restarts its 4.5-second timer.
                    messageStart = currentTime;
                }
                // The message stays for 4.5 seconds before the URLs are read.
                if (messageStart + 4500L < currentTime)
                {
                    screenState = 139;
                    clearScreen(0);
                    drawBytesLine(stringTable[234], 0, 5, 88, 104, 3);
                    messageStart = currentTime;
                    currentItem = 0;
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
                    drawBytesLine(stringTable[234], 0, 5, 88, 104, 3);
                    messageStart = currentTime;
                }
                // The state moves on only after the message has shown for 4.5 seconds and all 13
                // entries have been read.
                if (messageStart + 4500L < currentTime && currentItem >= 13)
                {
                    screenState = 13;
                    messageStart = 0L;
                    return;
                }
                // one more-games URL is read from the application properties per frame
                if (currentItem < 13)
                {
                    igpUrls[currentItem] = GloftKKPB.instance.getAppProperty("URL-" + bytesToString(37 + currentItem));
                    // Every entry except one whose trimmed value equals "DEL" clears igpDisabled.
                    // The more-games row therefore stays hidden only when all 13 entries read
                    // "DEL".
                    if (igpUrls[currentItem] == null || igpUrls[currentItem] != null && igpUrls[currentItem].trim().compareTo("DEL") != 0)
                    {
                        igpDisabled = false;
                    }
                }
                currentItem++;
                return;
            case 140:
                screenState = 138;
                clearScreen(0);
                try
                {
                    drawBytesLine(stringTable[233], 0, 5, 88, 104, 3);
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
                messageStart = currentTime;
                return;
            default:
                return;
        }
        // Cases that break out of the switch pass their next state through newState; cases that
        // return set state themselves.
        screenState = newState;
    }


    /**
     * Fills the whole screen with one colour.
     */
    private static void clearScreen(int color)
    {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }


    /**
     * Draws the soft-key labels of the sides asked for; a text id of -1 leaves that label blank.
     */
    private static void drawSoftkeyLabels(boolean setRight, boolean setLeft, int rightTextId, int leftTextId)
    {
        if (setRight)
        {
            drawStatusText(rightTextId < 0 ? " " : new String(stringTable[rightTextId]), false);
        }
        if (setLeft)
        {
            drawStatusText(leftTextId < 0 ? " " : new String(stringTable[leftTextId]), true);
        }
    }


    /**
     * Loads the music and the sound effects.
     */
    private static void loadSounds()
    {
        loadMidi();
        loadSfx();
    }


    /**
     * Counts the listed games of pages 3 and 4: the igpUrls slots 5 to 8 and 9 to 12 whose URL is
     * longer than 5 characters.
     */
    private static void initIgp()
    {
        igpListSizeA = 0;
        igpListSizeB = 0;
        for (int i = 0; i < 4; i++)
        {
            if (igpUrls[5 + i] != null && igpUrls[5 + i].length() > 5)
            {
                igpListSizeA++;
            }
            if (igpUrls[9 + i] != null && igpUrls[9 + i].length() > 5)
            {
                igpListSizeB++;
            }
        }
        igpListSelection = 0;
        igpBlinkCounter = 0;
    }


    /**
     * Turns to the next of the 7 more-games pages, passing over a list page with no games.
     */
    private static void igpNext()
    {
        do
        {
            igpPage = (igpPage + 1) % 7;
        }
        while (igpPage == 3 && igpListSizeA == 0 || igpPage == 4 && igpListSizeB == 0);
        igpListSelection = 0;
    }


    /**
     * Turns to the previous of the 7 more-games pages, passing over a list page with no games.
     */
    private static void igpPrevious()
    {
        do
        {
            igpPage = (igpPage + 6) % 7;
        }
        while (igpPage == 3 && igpListSizeA == 0 || igpPage == 4 && igpListSizeB == 0);
        igpListSelection = 0;
    }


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
        initEnemyRound(currentItem);
        currentItem++;
        return;
      case 58:
        updateEnemyRound();
        return;
      case 59:
        updateResultScreen();
        return;
      case 60:
        initShipGame(currentItem);
        currentItem++;
        return;
      case 61:
        updateShipGame();
        return;
      case 62:
        updateShipResultScreen();
        return;
      case 63:
        if (wasInterrupted) {
          nextState = 0;
          resetMode();
          return;
        }
        drawHeaderStripes(6291456);
        backgroundSprite.animate(95, 23, 2, 3, 36, 0);
        showLine(new String(stringTable[78]));
        drawStatusText(" ", false);
        // A negative or zero next state falls back to screen 50, with its timer reset.
        if (nextState < 0) {
          nextState = 0;
        }
        if (nextState == 0) {
          displayState = 0;
          nextState = 50;
        }
        screenState = nextState;
        break;
      case 101:
        updateScreenTransition();
        return;
      case 102:
        updateIntroScreen();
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
    // comes while no table event is picked (requestedOutroIndex) and timer 3 is not counting down.
    if (spawnsLeft > 0 && requestedOutroIndex == -1 && (eventStates[3] == -1 || eventStates[3] == 0)) {
      startShakeIfPlaying(3, 3, 350);
      respawn(prepareExtraCars());
      if ((stateFlags & 4) != 0) {
        setupLanes();
      }
      spawnsLeft--;
      // Timer 3 is only set again while reinforcements are left, which spaces the spawns out.
      setTimer(3, spawnsLeft > 0 ? 2 : -1);
    }
    if (actorCount > 0) {
      // Actors that left the map are sent back to a spawn point
      for (int index = actorCount - 1; index >= 0; index--) {
        // An actor outside these bounds is treated as having left the map. Each later check
        // overrides the earlier ones, so tilted wins over the x test, and the x test wins over
        // the y test.
        if (posY[index] > 20000 || posY[index] < -13000 || posX[index] < -1000 || posX[index] > 13000) {
          int spawnX = 1537;
          int spawnY = 10624;
          if (posY[index] < 5000) {
            spawnX = 2752;
            spawnY = 5056;
          }
          if (posX[index] > 8000) {
            spawnX = 8512;
            spawnY = 8832;
          }
          if (tilted) {
            spawnX = 5312;
            spawnY = 13440;
          }
          actorActive = false;
          if (fireHeld2) {
            carCache[index][0] = -1;
          }
          else {
            // The route point packs x into the upper 16 bits and y into the lower 16. For example,
            // 1537 << 16 | 10624 keeps both values, because each is below 65536.
            carCache[index][0] = spawnX << 16 | spawnY;
            posX[index] = spawnX;
            posY[index] = spawnY;
            actors[index].setSequence(3);
          }
          // Route slot 1 gets the spawn point even when respawning is disabled and slot 0 is set
          // to -1.
          carCache[index][1] = spawnX << 16 | spawnY;
          setCarState(index, 3);
        }
      }
    }
    int objectId;
    int frame;
    int state;
    if (checkWin()) {
      fillRange(98, 0, 1);
      objectId = 97;
      frame = 0;
      state = 4;
    }
    else {
      fillRange(98, 0, 4);
      objectId = 97;
      frame = 0;
      state = 1;
    }
    fillRange(objectId, frame, state);
    // In play state 11 the state is reset once object 36 is hidden. In state 12 it is reset once
    // object 16 is hidden.
    if (playState == 11 ? !itemActive[36] : playState == 12 && !itemActive[16]) {
      resume();
      playState = 0;
    }
    if (eventStates[0] == 0) {
      int track;
      // While state flag 4 is set, the current track is stopped and track 40 is started. Otherwise
      // only the stop is sent.
      if ((stateFlags & 4) != 0) {
        setSaveTimer(-1);
        track = 40;
      }
      else {
        track = -1;
      }
      setSaveTimer(track);
    }
    if (eventStates[1] == 0) {
      setTimer(1, -1);
      if (playState == 14) {
        playState = 0;
        queueScreen(0);
        // Play state 14 ends on screen 116 only with a continue flag in game type 1. Every other
        // case goes to screen 110.
        if (actionCounter != 0 && ballNumber == 1) {
          screenState = 116;
        }
        else {
          screenState = 110;
        }
      }
      else if ((stateFlags & 0x80) == 0) {
        startRound(true);
      }
    }
    if (eventStates[5] == 0) {
      setTimer(5, -1);
    }
    if (eventStates[4] == 0) {
      insertMessage(165, 5000, 133, 138, 143, 113);
      setTileFlags(16, false, true);
      showTagged(bytesToString(168), true, false);
      queueScreen(23);
      setTimer(4, -1);
    }
    if (eventStates[21] == 0) {
      if (!hasSaveData) {
        chooseLane();
      }
      // Timers 21 and 22 take turns. One is started again only while fewer than 3 actors exist and
      // the other is off. The value is cut by 500 after setTimer, so these restarts fire sooner
      // than a plain setTimer call.
      if (actorCount < 3 && eventStates[22] == -1) {
        setTimer(21, -1);
        setTimer(21, 1);
        eventStates[21] -= 500;
      }
      else {
        setTimer(21, -1);
      }
    }
    if (eventStates[22] == 0) {
      if (!hasSaveData) {
        chooseLane();
      }
      if (actorCount < 3 && eventStates[21] == -1) {
        setTimer(22, -1);
        setTimer(22, 1);
        eventStates[22] -= 500;
      }
      else {
        setTimer(22, -1);
      }
    }
    if (eventStates[24] == 0) {
      setTimer(24, -1);
    }
    if (eventStates[23] == 0) {
      // Timer 23 always re-arms itself. It starts timer 22 only while both alternating timers are
      // idle.
      if (actorCount < 3 && eventStates[21] == -1 && eventStates[22] == -1) {
        setTimer(22, 1);
        eventStates[22] -= 500;
      }
      setTimer(23, 1);
    }
    if (eventStates[17] == 0) {
      setTimer(17, -1);
    }
    if (eventStates[18] == 0) {
      setTimer(18, -1);
    }
    if (eventStates[20] == 0) {
      setTimer(20, -1);
      bonusGranted = false;
    }
    if (eventStates[11] == 0) {
      startTransition(0, 4, 0, false, hasSaveData);
      resetMode(1, 0);
      setTimer(11, -1);
    }
    if (eventStates[12] == 0) {
      deactivateTile(10);
      fillRange(106, comboCount - 1, 4);
      comboCount = 0;
      setTimer(12, -1);
    }
    if (eventStates[13] == 0) {
      setTimer(13, -1);
    }
    if (eventStates[16] == 0) {
      setTimer(16, -1);
      bonusSprite.setSequence(95);
    }
    int timerId;
    int timerValue;
    if (eventStates[19] == 0) {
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
    else if (eventTimers[19] > 0) {
      // Move a quarter of the bonus, in whole tens, into the score
      int quarter;
      // A quarter of the bonus is moved into the score, trimmed down to whole tens. With a bonus
      // of 430 the quarter is 107, 100 is moved and 330 is left.
      int remainder = (quarter = bonusPoints >> 2) % 10;
      int transfer;
      addScore((transfer = quarter - remainder), scoreSlot);
      bonusPoints -= transfer;
      // Once 50 or less is left, timer 19 is set to 0, so on the next tick the branch above rounds
      // the score up and clears the rest.
      if (bonusPoints <= 50) {
        timerId = 19;
        timerValue = 0;
        setTimer(timerId, timerValue);
      }
    }
    if (eventStates[14] == 0) {
      setCellProps(78, 4, 0);
      setTimer(14, -1);
    }
    if (eventStates[15] == 0) {
      shakeActive = false;
      setTimer(15, -1);
    }
    if (eventStates[6] == 0) {
      setTimer(6, -1);
      if (blinkTimer >= 2) {
        setTimer(6, 10);
        setTileFlags(16, false, true);
      }
      else {
        deactivateTile(16);
      }
    }
    if (eventStates[9] == 0) {
      setTimer(9, -1);
      stateFlags &= ~0x40;
      drawHud();
      deactivateTile(27);
    }
    if (eventStates[10] == 0) {
      nudgeAllowed = true;
      int sceneId;
      int scenePart;
      int durationKey;
      if (!hasSaveData) {
        queueLevel(224, false, true);
        sceneId = 4;
        scenePart = 1;
        durationKey = 4;
      }
      else {
        queueLevel(214, false, true);
        sceneId = 5;
        scenePart = 1;
        durationKey = 5;
      }
      playMidi(sceneId, scenePart, midiPriority(durationKey));
      setTimer(10, -1);
      setTimer(21, -1);
      setTimer(22, -1);
      // The loop stops above 0, so actor 0 is never removed here.
      for (int index = actorCount - 1; index > 0; index--) {
        if (actors[index].pendingImage == 21) {
          markDirty(index);
        }
      }
      resetMode(4, 0);
      setSaveTimer(-1);
      queueScreen(6);
    }
    if (eventStates[8] == 0) {
      stateFlags &= ~0x20;
      drawHud();
      deactivateTile(33 + streakLevel);
      setTimer(8, -1);
    }
    if (eventStates[7] == 0) {
      resetMode(2, 0);
      drawHud();
      setTimer(7, -1);
    }
    // The exit is only taken while flag 0x10 is clear, no dialog or message is showing, and the
    // play state is neither 1 nor 9.
    if (exitReached && (stateFlags & 0x10) == 0 && playState != 1 && playState != 9 && !busy && actorCount > 0 && finalTicks == 0) {
      autoSave = false;
      setCellProps(29, 4, 0);
      markCell(16);
      respawn(0);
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
          if (door < 3 && cellTypes[80 + door] == 4 && reelFlags[door]) {
            setCellProps(80 + door, 1, 0);
          }
        }
        for (int switchIndex = 0; switchIndex < 3; switchIndex++) {
          int objectIndex;
          if ((objectIndex = slotToItemId(switchIndex + 23)) != -1 && switchActive[switchIndex] && cellTypes[objectIndex] == 4) {
            setCellProps(objectIndex, 1, 0);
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
    if ((stateFlags & 4) == 0 && playState == 1 && multiActive) {
      shieldOn = savedShieldOn;
      hasStarted = savedHasStarted;
      playState = 0;
      multiActive = false;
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
        runState();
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
    wasInterrupted = false;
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
    boolean savedOverlay = resultShown;
    resultShown = false;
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
    drawTextLine(label, font, color, x, y, anchor);
    resultShown = savedOverlay;
  }


  private static void drawTopPanel(int color, int stripeColor) {
    graphics.setColor(color);
    graphics.setClip(0, 0, 176, 208);
    // The whole screen is set as the clip first, so the 51 pixel panel is never cut off by an
    // earlier clip.
    graphics.fillRect(0, 0, 176, 51);
    drawStripes(0, 2, 176, 49, stripeColor);
    fullRedraw = true;
  }


  private static void drawHeaderStripes(int color) {
    fullRedraw = true;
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
    fullRedraw = true;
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


  private static void drawStripeRange(int left, int right, int baseY, int spacing, int height, int rowIndex, boolean highlighted) {
    int startY;
    // The first spacing is baseY + spacing * rowIndex. For example, 71 + 2 * 20 gives 111, and lines run
    // up to 111 + height. No clip is set, so the caller's clip applies.
    int endY = (startY = baseY + spacing * rowIndex) + height;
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
    backgroundSprite.selectSprite(12);
    backgroundSprite.pendingImage = 12;
    backgroundSprite.setSequence(0);
    backgroundSprite.paintAt(0, 59);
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
    int color = item == currentItem ? 5 : 7;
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
      label = stringTable[2 + item];
      offset = 0;
      fontColor = color;
      drawX = textX;
      baseY = 71;
      row = item - 1;
    }
    else {
      label = stringTable[2 + item];
      offset = 0;
      fontColor = color;
      drawX = textX;
      baseY = 71;
      row = item;
    }
    drawBytesLine(label, offset, fontColor, drawX, baseY + row * 20, anchor);
    switch (item) {
      case 1:
        {
          // Volume value with its left and right arrows
          int volumeText = 8 + volume / 33;
          // An unselected value uses colour 6, not the colour 7 of its label.
          if (color != 5) {
            color = 6;
          }
          graphics.setClip(0, 0, 176, 208);
          drawBytesLine(stringTable[volumeText], 0, color, 131, 71 + item * 20, 17);
          // Frames 30 and 31 are the highlighted arrows. Frames 32 and 33 are the plain ones.
          backgroundSprite.animate(111, 71 + item * 20, 2, 3, item == currentItem ? 30 : 32, 0);
          backgroundSprite.animate(148, 71 + item * 20, 2, 3, item == currentItem ? 31 : 33, 0);
          return;
        }
      default:
        return;
    }
  }


  private static void initArrows() {
    playerSprite.selectSprite(2);
    playerSprite.pendingImage = 3;
    playerSprite.setSequence(37);
    pointerSprite.selectSprite(2);
    pointerSprite.pendingImage = 3;
    pointerSprite.setSequence(37);
  }


  /**
   * Dot-matrix game 1 (screen 57): prepared over the frames that step counts, then the wait (52)
   * and its animation (53) lead to 58.
   */
  private static void initEnemyRound(int step) {
    displayState = 0;
    previousScreenState = 58;
    screenState = 52;
  }


  /**
   * Dot-matrix game 1 (screen 58): runs until 5 is pressed or about 10 s have passed, then its
   * result (59).
   */
  private static void updateEnemyRound() {
    if (pauseIfRequested(58)) {
      return;
    }
    displayState++;
    if (pressedKeys[5] < 0 || displayState > 200) {
      screenState = 59;
    }
  }


  /**
   * End of a dot-matrix game (59 and 62): the table's video pack is loaded again, the game's award
   * is paid and a new ball is served for the one held at the shot (applyMenuAction 1), and play goes
   * back to the table through 103.
   */
  private static void updateResultScreen() {
    resetPlayback();
    loadPackage("/VIDEO_BASIC2.pak", 0);
    applyMenuAction(1);
    screenState = 103;
  }


  /**
   * Dot-matrix game 2 (screen 60): prepared over the frames that step counts, then the wait (52)
   * and its animation (53) lead to 61.
   */
  private static void initShipGame(int step) {
    displayState = 0;
    previousScreenState = 61;
    screenState = 52;
  }


  /**
   * Dot-matrix game 2 (screen 61): runs until 5 is pressed or about 10 s have passed, then its
   * result (62).
   */
  private static void updateShipGame() {
    if (pauseIfRequested(61)) {
      return;
    }
    displayState++;
    if (pressedKeys[5] < 0 || displayState > 200) {
      screenState = 62;
    }
  }


  private static void updateShipResultScreen() {
    updateResultScreen();
  }


  /**
   * Transitions between the table and the dot-matrix screens: 101 goes on to the intro (102), 103
   * back to the table through 63 with the table's header idle (the games count their frames in
   * displayState, and no header sequence need be queued; a queued one restarts it from play as
   * usual; 101 as the previous screen has the table redraw its labels once).
   */
  private static void updateScreenTransition() {
    if (screenState == 101) {
      screenState = 102;
      return;
    }
    displayState = -1;
    nextState = 50;
    previousScreenState = 101;
    screenState = 63;
  }


    // Runs one frame of the scripted sequence chosen by eventState[ 0 ]; eventState[ 1 ] holds its current step.
    private static void stepState() {
        switch( eventState[0] )
        {
            case 0:
            {
                nudgeAllowed = false;
                
                // A negative pressedKeys[ 5 ] skips ahead. It loads screen 208 at once, jumps to
                // step 12 and sets eventState[ 3 ] to 2, so finishing then waits only for
                // canProceed.
                if( pressedKeys[ 5 ] < 0 && eventState[ 1 ] < 11 )
                {
                    eventState[ 3 ] = 2;
                    eventState[ 1 ] = 12;
                    queueLevel( 208, false, true );
                    cameraScrollY = 119;
                }
                
                if( eventState[ 4 ] == 0 )
                {
                    setTextLines( bytesToString( 102 ), bytesToString( 103 ), 1500 );
                    eventState[ 4 ]++;
                    playMidi( 3, 1, midiPriority( 3 ) );
                }
                else if( eventState[ 4 ] == 1 )
                {
                    drawHeaderStripes( 6291456 );
                    if( typeText( false ) )
                    {
                        eventState[ 4 ]++;
                    }
                }
                
                // Deadlines are tested by subtracting and checking the sign of the difference, not
                // by comparing the two values directly, so the test stays right if the long clock
                // wraps. Ticks start only once the text has finished typing (eventState[ 4 ] > 1),
                // and then come every 3000 ms.
                if( currentTime - nextEventTime >= 0L && eventState[ 4 ] > 1 )
                {
                    if( eventState[ 3 ] <= 0 )
                    {
                        showTaggedStyle( bytesToString( 132 ), true, false, false, true );
                    }
                    eventState[ 3 ]++;
                    nextEventTime = currentTime + 3000L;
                }
                
                // The checks run from the highest step down. Step 12 finishes once assets are
                // ready, step 11 waits for the second tick, steps 0 to 10 wait for the first tick,
                // and negative steps scroll the camera.
                if( eventState[ 1 ] >= 12 && canProceed )
                {
                    resetPlayback();
                    changeLayer( 0 );
                    animating = true;
                    deactivateTile( 16 );
                    setTimer( 6, -1 );
                    setMode( 4 );
                }
                else if( eventState[ 1 ] >= 11 )
                {
                    if( eventState[ 3 ] > 1 )
                    {
                        queueLevel( 208, false, true );
                        eventState[ 1 ] = 12;
                    }
                }
                else if( eventState[ 1 ] >= 0 )
                {
                    if( eventState[ 3 ] > 0 )
                    {
                        eventState[ 1 ] = 11;
                    }
                }
                else
                {
                    // This runs on every call during the scroll once more than 500 ms have passed
                    // since lastInputTime.
                    if( currentTime - lastInputTime > 500L )
                    {
                        setResult( 1, 80, 16777215 );
                        startShakeIfPlaying( 3, 3, 500 );
                    }
                    // The camera moves 4 per call and is clamped at 119, which then starts step 0.
                    // Starting from 0, this takes 30 calls.
                    cameraScrollY += 4;
                    
                    if( cameraScrollY >= 119 )
                    {
                        cameraScrollY = 119;
                        eventState[ 1 ] = 0;
                    }
                }
            }
            break;
            
            case 3:
            {
                hasSaveData = false;
                nudgeCount = 0;
                tilted = false;
                multiplierStep = 0;
                
                // The skip sets step 11 and eventState[ 3 ] to 2, so the completion check further
                // down succeeds in this same call.
                if( pressedKeys[ 5 ] < 0 && eventState[ 1 ] < 11 )
                {
                    eventState[ 1 ] = 11;
                    eventState[ 3 ] = 2;
                    cameraScrollY = 119;
                }
                
                if( eventState[ 4 ] == 0 )
                {
                    setTextLines( bytesToString( 104 ), bytesToString( 105 ), 1500 );
                    eventState[ 4 ]++;
                    playMidi( 3, 1, midiPriority( 3 ) );
                }
                else if( eventState[ 4 ] == 1 )
                {
                    drawHeaderStripes( 6291456 );
                    if( typeText( false ) )
                    {
                        eventState[ 4 ]++;
                    }
                }
                
                if( currentTime - nextEventTime >= 0L && eventState[ 4 ] > 1 )
                {
                    // The message shows only on the first tick. Ticks here come every 2500 ms, and
                    // step 11 completes after the second one.
                    if( eventState[ 3 ] == 0 )
                    {
                        showTaggedStyle( bytesToString( 121 ), true, false, false, true );
                    }
                    eventState[ 3 ]++;
                    nextEventTime = currentTime + 2500L;
                }
                
                // The order of these checks matters: step 11 or more completes, step 10 scrolls
                // the camera up, and anything lower is handled last.
                if( eventState[ 1 ] >= 11 )
                {
                    if( eventState[ 3 ] >= 2 )
                    {
                        resetPlayback();
                        
                        for( int i = 0; i < 4; i++ )
                        {
                            actors[ i ].selectSprite( 10 );
                            actors[ i ].pendingImage = 18;
                            actors[ i ].setSequence( 0 );
                        }                        
                        setMode( 8 );
                        changeLayer( 24 );
                        drawHeaderStripes( 6291456 );
                    }
                }
                else if( eventState[ 1 ] >= 10 )
                {
                    if( currentTime - lastInputTime > 500L )
                    {
                        showTaggedStyle( bytesToString( 121 ), true, false, false, true );                        
                        setResult( 1, 80, 16777215 );
                        startShakeIfPlaying( 3, 3, 500 );
                    }
                    cameraScrollY += 4;
                    // The camera moves up 4 per call. Starting from 0 it reaches 120 after 30
                    // calls, is clamped to 119, and then step 11 begins.
                    if( cameraScrollY > 119 )
                    {
                        cameraScrollY = 119;
                        eventState[ 1 ] = 11;
                    }
                }
                else
                {
                    // Steps 0 to 9 advance one per call, so step 10 is reached ten calls after the
                    // screen appears. Negative steps scroll the camera down 4 per call until it is
                    // at or below 0. Starting from 119, that takes 30 calls.
                    if( eventState[ 1 ] >= 0 && eventState[ 1 ] <= 10 )
                    {
                        eventState[ 1 ]++;
                    }
                    else
                    {
                        cameraScrollY -= 4;
                        if( cameraScrollY <= 0 )
                        {
                            setTileFlags( 43, false, true );
                            cameraScrollY = 0;
                            eventState[ 1 ] = 0;
                        }
                    }
                }
            }
            break;
            
            case 4:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        setTileFlags( 9, false, false );
                        
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 1, true );
                        }
                        break;
                    
                    // Without save data these steps do not wait, so the sequence runs straight
                    // through at one step per call.
                    case 1:
                    case 5:
                        if( hasSaveData && currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 2:
                        startSprite( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 3:
                    case 7:
                        break;
                        
                    case 4:
                        if( hasSaveData )
                        {
                            showTagged( new StringBuffer().append( bytesToString( 127 ) ).append( formatScore( doubleReward ? 12000000L : 6000000L ) ).append( ">" ).toString(), true, false );
                        }
                        break;
                        
                    case 6:
                        if( hasSaveData )
                        {
                            // This pays 6,000,000 (12,000,000 with doubleReward) into scoreSlot
                            // and 1,000,000 (2,000,000) into 3. The first amount matches the one
                            // shown at step 4.
                            addScore( doubleReward ? 12000000 : 6000000, scoreSlot );
                            addScore( doubleReward ? 2000000 : 1000000, 3 );
                        }
                        startSprite( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 8:
                        resetPlayback();
                        drawHud();
                        changeLayer( nextLayer );
                        hasSaveData = false;
                        return;
                        
                    default:
                        return;
                }
                
                // This is the shared advance. A step that ends in break moves to the next step on
                // the next call and gets a fresh 2000 ms deadline. A step that must wait returns
                // before reaching this point.
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 5:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        if( hasSaveData )
                        {
                            playMidi( 5, 1, midiPriority( 5 ) );
                            for( int i = 1; i < 4; i++ )
                            {
                                actors[ i ].selectSprite( 10 );
                                actors[ i ].pendingImage = 18;
                                actors[ i ].setSequence( 0 );
                            }
                            if( unlockedFlags[ 4 ] )
                            {
                                // When unlockedFlags[ 4 ] is already set, bonusValue takes
                                // cycleDifficulty()'s result. The first time through, bonusValue
                                // is fixed at 1 and the result of cycleDifficulty() is ignored.
                                // That call comes only after the text is shown.
                                bonusValue = cycleDifficulty();
                                // The string index is 176 for lastChoice 1 and 2, and 178 for
                                // lastChoice 3. lastChoice is read after cycleDifficulty() on the
                                // line above has already run.
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 176 + ( lastChoice == 2 ? 0 : lastChoice - 1 ) ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C" ).append( menuText ).toString(), true, 3 );
                            }
                            else
                            {
                                bonusValue = 1;
                                unlockFeature( 4, false );
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 42 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C<1" ).append( bytesToString( 184 ) ).append( ">" ).toString(), true, 3 );
                                cycleDifficulty();
                            }
                        }
                        else
                        {
                            bonusValue = 1;
                            playMidi( 4, 1, midiPriority( 5 ) );
                        }
                        break;
                    
                    case 1:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            // With bonusValue > 1 the chain line is shown. Otherwise the payout
                            // scores[ 1 ] * bonusValue is shown; for example 400,000 with
                            // bonusValue 3 gives 1,200,000, which step 3 pays.
                            showTagged( ( bonusValue > 1 ? new StringBuffer().append( "#C<1" ).append( bytesToString( 187 ) ).append( " " ).append( bytesToString( 188 ) ).append( " " ).append( bytesToString( 172 ) ).append( bonusValue ) : new StringBuffer().append( bytesToString( 133 ) ).append( formatScore( scores[ 1 ] * bonusValue ) ) ).append( ">" ).toString(), true, false );
                        }
                        else
                        {
                            return;
                        }
                        break;
                    
                    case 2:
                        // Step 2 advances on the next call whether or not its text was shown.
                        if( bonusValue > 1 && currentTime - nextEventTime >= 0L )
                        {
                            showTagged( new StringBuffer().append( bytesToString( 133 ) ).append( formatScore( scores[ 1 ] * bonusValue ) ).append( ">" ).toString(), true, false );
                        }
                        break;
                    
                    case 3:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            addScore( scores[ 1 ] * bonusValue, 0 );
                            scores[ 1 ] = 0L;
                            scoreSlot = 0;
                            resetPlayback();
                            clearTextMessages();
                            bonusPoints = 0;
                            changeLayer( 0 );
                            // -5 is ~4, so only the bit with value 4 is cleared.
                            stateFlags &= -5;
                            setTimer( 23, -1 );
                            drawHud();
                            resume();
                            respawn( 0 );
                            messagePending = true;
                            setCellProps( 62, 4, 0 );
                        }
                        // Step 3 returns on every path, so the shared advance below is never
                        // reached from it.
                        return;
                        
                    default:
                        return;
                }
                
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 6:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        if( hasSaveData )
                        {
                            playMidi( 0, 1, midiPriority( 0 ) );
                            doubleReward = unlockFeature( 3, true );
                        }
                        else
                        {
                            // Without save data the sequence stays at step 0.
                            return;
                        }
                        break;
                        
                    case 1:
                    case 3:
                    case 7:
                        if( currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 2:
                    {
                        // i is scores[ 2 ], doubled when doubleReward is set. The text shows i and
                        // ten times i.
                        long i = doubleReward ? scores[ 2 ] * 2L : scores[ 2 ];
                        showTagged( new StringBuffer().append( "#C<1" ).append( formatScore( i ) ).append( ">\n#C<2" ).append( bytesToString( 119 ) ).append( formatScore( i * 10L ) ).append( ">" ).toString(), true, false );
                    }
                    break;
                    
                    case 4:
                        startSprite( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 5:
                    case 9:
                        break;
                    
                    case 6:
                        showTagged( new StringBuffer().append( "#C<2" ).append( bytesToString( 120 ) ).append( ">\n#C" ).append( formatScore( scores[ 2 ] * 10L ) ).toString(), true, false );
                        break;
                    
                    case 8:
                        if( hasSaveData )
                        {
                            addScore( scores[ 2 ] * 10L * ( doubleReward ? 1 : 2 ), 0 );
                            scores[ 2 ] = 0L;
                            scoreSlot = 0;
                            startSprite( 0, 2, 2, 2, 1, 2, 2 );
                        }
                        break;
                    
                    case 10:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetPlayback();
                        drawHud();
                        // This is the only place eventState[ 2 ] is used in this method.
                        respawn( eventState[ 2 ] );
                        playState = 0;
                        return;
                        
                    default:
                        return;
                }
                
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 7:
                switch( eventState[ 1 ] )
                {
                    case 0:
                    {
                        // Each step of this sequence advances itself and returns, so no shared
                        // advance follows it. Step 1 keeps pushing the deadline forward until
                        // assets are ready, and step 2 leaves eventState[ 1 ] at 2.
                        autoSave = false;
                        startSprite( 326, 2, 2, 2, 1, 2, 2 );
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        playMidi( 4, 1, midiPriority( 4 ) );
                        return;
                    }
                    case 1:
                    {
                        updateAnimation();
                        if( canProceed )
                        {
                            eventState[ 1 ]++;
                        }
                        nextEventTime = currentTime + 2000L;
                        return;
                    }
                    case 2:
                    {
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        respawn( 0 );
                        messagePending = true;
                        playState = 0;
                        break;
                    }
                }
                return;
            
            case 8:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        drawHeaderStripes( 0x600000 );
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 7, true );
                        }
                        else
                        {
                            selectFlag( 7 );
                        }
                        break;
                        
                    case 1:
                        // Without save data step 1 does not wait, and it plays cue 316 instead of
                        // 306.
                        if( currentTime - nextEventTime < 0L && hasSaveData )
                        {
                            return;
                        }
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        if( hasSaveData )
                        {
                            startSprite( 306, 2, 2, 2, 1, 2, 2 );
                        }
                        else
                        {
                            startSprite( 316, 2, 2, 2, 1, 2, 2 );
                        }
                        return;
                        
                    // When assets are ready, step 2 pushes nextEventTime 2000 ms ahead before
                    // falling into step 3, so step 3's wait returns on that call. When they are
                    // not ready, step 3 runs against the old deadline while eventState[ 1 ] is
                    // still 2.
                    case 2:
                        updateAnimation();
                        if( canProceed )
                        {
                            showTagged( new StringBuffer().append( "#C<1" ).append( bytesToString( 194 ) ).append( ">" ).toString(), true, false );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        // falls through into step 3
                        
                    case 3:
                        if( currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        showTagged( new StringBuffer().append( "#C<1" ).append( bytesToString( 122 ) ).append( bonusPoints ).append( ">" ).toString(), true, false );
                        break;
                        
                    case 4:
                    case 6:
                        if( currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 5:
                    {
                        int i;
                        int j;
                        if( doubleReward )
                        {
                            i = bonusPoints * 50000;
                            j = 2;
                        }
                        else
                        {
                            i = bonusPoints;
                            j = 50000;
                        }
                        // This is an int product. With doubleReward, 3 points give 3 * 50000 * 2 =
                        // 300,000, otherwise 150,000. It overflows once bonusPoints passes 21,474
                        // when doubled, or 42,949 when not.
                        showTagged( new StringBuffer().append( bytesToString( 123 ) ).append( formatScore( i * j ) ).toString(), true, false );
                    }
                    break;
                        
                    case 7:
                    {
                        addScore( doubleReward ? scores[ 1 ] * 2L : scores[ 1 ], 0 );
                        scores[ 1 ] = 0L;
                        scoreSlot = 0;
                        break;
                    }
                        
                    case 8:
                        updateAnimation();
                        // Step 8 holds until canProceed turns true.
                        if( !canProceed )
                        {
                            return;
                        }
                        break;
                                
                    case 9:
                        bonusPoints = 0;
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        setSaveTimer( 20 );
                        queueScreen( 9 );
                        // -9 is ~8, so only the bit with value 8 is cleared.
                        stateFlags &= -9;
                        resultShown = true;
                        startRound( false );
                        return;
                        
                    default:
                        return;
                }
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 9:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        // Step 0 jumps straight to step 2, so step 1 is never entered from here.
                        eventState[ 1 ] = 2;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 1:
                    case 6:
                        if( currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                    
                    case 2:
                        queueLevel( 192, false, true );
                        break;
                    
                    // Step 3 holds until assets are ready and only then plays the cue.
                    case 3:
                        updateAnimation();
                        if( canProceed )
                        {
                            startSprite( 6, 2, 2, 2, 1, 2, 2 );
                            break;
                        }
                        else
                        {
                            return;
                        }
                    
                    case 4:
                    case 8:
                        break;
                        
                    case 5:
                        showTagged( new StringBuffer().append( bytesToString( 130 ) ).append( formatScore( doubleReward ? 6000000L : 3000000L ) ).toString(), true, false );
                        break;
                        
                    case 7:
                        addScore( 3000000L, scoreSlot );
                        addScore( 300000L, 3 );
                        startSprite( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 9:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        return;
                        
                    default:
                        return;
                }
                
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 10:
            {
                // Every branch of this inner switch returns, so control never falls out of case 10
                // into case 11 even though no break follows it.
                switch( eventState[ 1 ] )
                {
                    case 0:
                        // With save data the sequence passes through step 1's 2000 ms wait.
                        // Without it, selectFlag( 0 ) runs and step 2 follows on the next call
                        // with no wait.
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 0, true );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                            return;
                        }
                        selectFlag( 0 );
                        eventState[ 1 ] = 2;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 1:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        return;
                    
                    case 2:
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        return;
                        
                    default:
                        return;
                }
            }
            
            case 11:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        queueLevel( 50, true, true );
                        setTileFlags( 14, false, false );
                        eventState[ 1 ]++;
                        return;
                    
                    case 1:
                        updateAnimation();
                        if( canProceed )
                        {
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        return;
                    
                    case 2:
                        // The multiplier line is shown only when multiplier2 is at least 2. The
                        // step advances either way.
                        if( multiplier2 >= 2 )
                        {
                            showTaggedFull( new StringBuffer().append( bytesToString( 140 ) ).append( "X" ).append( multiplier2 == 0 ? 1 : ( int ) multiplier2 ).append( ">\n#C<1" ).append( formatScore( scores[ 3 ] ) ).append( ">" ).toString(), true, false, false, false, true );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        else
                        {
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        return;
                    
                    case 3:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            showTaggedFull( new StringBuffer().append( bytesToString( 141 ) ).append( formatScore( scores[ 3 ] * ( multiplier2 == 0 ? ( byte ) 1 : multiplier2 ) ) ).append( ">" ).toString(), true, false, false, false, true );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        return;
                    
                    // Steps 4 and 5 only advance, one call each, without checking the deadline.
                    case 4:
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 5:
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                        
                    default:
                        // A multiplier2 of 0 counts as 1, so an unset multiplier never zeroes the
                        // payout. For example, scores[ 3 ] = 2,000,000 with multiplier2 = 3 pays
                        // 6,000,000.
                        addScore( scores[ 3 ] * ( multiplier2 == 0 ? ( byte ) 1 : multiplier2 ), 0 );
                        // The next reward base is roundIndex * 5,000,000, for example 3 gives
                        // 15,000,000, and zero or negative gives 5,000,000. roundIndex is a byte, so
                        // the largest value is 127 * 5,000,000 = 635,000,000, which fits in an
                        // int.
                        scores[ 3 ] = roundIndex <= 0 ? 5000000 : roundIndex * 5000000;
                        clearFeatures();
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        resume();
                        break;
                }
            }
            break;
            
            case 13:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
               
                        if( hasSaveData )
                        {
                            playMidi( 0, 1, midiPriority( 0 ) );
                            // The bonus of scores[ 6 ] * 5 is added here at step 0, before it is
                            // shown at steps 1 and 5. For example, 200 adds 1,000. Step 7 only
                            // clears it.
                            addScore( scores[ 6 ] * 5L, 0 );
                        }
                        break;
                        
                    case 1:
                    {
                        long i = scores[ 6 ];
                        showTagged( new StringBuffer().append( "#C<1" ).append( formatScore( i ) ).append( ">\n#C<2" ).append( bytesToString( 170 ) ).append( formatScore( i * 5L ) ).append( ">" ).toString(), true, false );
                    }
                    break;
                        
                    case 2:
                    case 6:
                        if( currentTime - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 3:
                        startSprite( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 4:
                    case 8:
                        break;
                        
                    case 5:
                        showTagged( new StringBuffer().append( "#C<2" ).append( bytesToString( 167 ) ).append( ">\n#C" ).append( formatScore( scores[ 6 ] * 5L ) ).toString(), true, false );
                        break;
                            
                    case 7:
                        scores[ 6 ] = 0L;
                        scoreSlot = 0;
                        startSprite( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 9:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetPlayback();
                        changeLayer( nextLayer );
                        drawHud();
                        resume();
                        return;
                        
                    default:
                        return;
                }
                    
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
                
            case 14:
                switch( eventState[ 1 ] )
                {
                    case 0:
                        setTextLines( bytesToString( 96 ), bytesToString( 97 ), 1500 );
                        playMidi( 3, 1, midiPriority( 3 ) );
                        System.gc();
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 1:
                        drawHeaderStripes( 6291456 );
                        // Step 1 advances when typing finishes or pressedKeys[ 5 ] is negative.
                        // Step 3 does the same with asset loading.
                        if( !typeText( false ) && pressedKeys[ 5 ] >= 0 )
                        {
                            return;
                        }
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 2:
                        queueLevel( 344, false, true );
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 3:
                        if( !canProceed && pressedKeys[ 5 ] >= 0 )
                        {
                            return;
                        }
                        showTaggedStyle( bytesToString( 113 ), true, false, false, true );
                        initActors();
                        // This sets the bit with value 512 and leaves the others as they are.
                        stateFlags |= 0x200;
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 4:
                        // Step 4 ends once the deadline has passed or the skip key is down.
                        if( currentTime - nextEventTime >= 0L || pressedKeys[ 5 ] < 0 )
                        {
                            resetPlayback();
                            changeLayer( 0 );
                            animating = true;
                            resume();
                        }
                        break;
                }
                return;
                
            case 15:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        mergeReady = false;
                        if( hasSaveData )
                        {
                            playMidi( 5, 1, midiPriority( 5 ) );
                            
                            doubleReward = unlockFeature( 2, false );
                            if( doubleReward )
                            {
                                cycleMenuOption();
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 173 + difficulty2 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C" ).append( menuHint ).toString(), true, 3 );
                            }
                            else
                            {
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 44 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C<1" ).append( bytesToString( 185 ) ).append( ">" ).toString(), true, 3 );
                            }
                        }
                        break;
                        
                    case 1:
                        if( currentTime - nextEventTime < 0L && hasSaveData )
                        {
                            return;
                        }
                        // Screen 350 is loaded with save data and 360 without. Step 1 waits for
                        // the deadline only when there is save data.
                        queueLevel( hasSaveData ? 350 : 360, false, true );
                        break;
                        
                    case 2:                            
                        if( !canProceed )
                        {
                            return;
                        }
                        else if( hasSaveData && doubleReward )
                        {
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                            showTaggedStyle( new StringBuffer().append( "#C<1" ).append( bytesToString( 186 ) ).append( " " ).append( bytesToString( 188 ) ).append( " " ).append( bytesToString( 172 ) ).append( difficulty2 + 2 ).append( ">" ).toString(), true, false, false, true );
                        }
                        else
                        {
                            eventState[ 1 ]++;
                        }
                        return;
                        
                    case 3:
                        // The step advances when the reward is not doubled and assets are ready,
                        // or else once 1000 ms have passed after the deadline, which is 3000 ms
                        // after step 2.
                        if( ( !doubleReward && canProceed ) || currentTime - ( nextEventTime + 1000L ) >= 0L )
                        {
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                                
                            if( hasSaveData )
                            {
                                if( doubleReward )
                                {
                                    // 0x5b8d80 is 6,000,000, multiplied as an int by difficulty2 +
                                    // 2. With difficulty2 = 1 this gives 18,000,000, and with its
                                    // initial -1 it gives the base 6,000,000. The product stays in
                                    // int range only while difficulty2 + 2 is at most 357.
                                    showTaggedStyle( new StringBuffer().append( bytesToString( 182 ) ).append( formatScore( 0x5b8d80 * ( difficulty2 + 2 ) ) ).append( ">" ).toString(), true, false, false, true );
                                }
                                else
                                {
                                    showTaggedStyle( new StringBuffer().append( bytesToString( 182 ) ).append( formatScore( 0x5b8d80L ) ).append( ">" ).toString(), true, false, false, true );
                                }
                            }
                        }
                        return;
                            
                    case 4:
                        // Step 4 ends at the deadline, or at once when there is no save data.
                        if( currentTime - nextEventTime >= 0L || !hasSaveData )
                        {
                            clearActors();
                            pointerOverlaySprite.animDone = true;
                            resetPlayback();
                            changeLayer( 0 );
                            animating = true;
                            if( hasSave )
                            {
                                resetMenuOptions();
                            }
                            respawn( 0 );
                            drawHud();                                
                        }
                        return;
                        
                    default:
                        return;
                }
                    
                eventState[ 1 ]++;
                nextEventTime = currentTime + 2000L;
            }
            break;
            
            case 16:
            {
                switch( eventState[ 1 ] )
                {
                    case 0:
                        showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 195 ) ).append( "\n#C" ).append( bytesToString( 181 ) ).toString(), true, false, false, true );
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 1:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            showTaggedStyle( bytesToString( 196 ), true, false, false, true );
                            // This inner break leaves eventState[ 1 ] at 1, because no shared
                            // advance follows this switch.
                            insertMessage( 165, 5000, 133, 138, 143, 113 );
                            resetPlayback();
                            changeLayer( 23 );
                        }
                        break;
                }
            }
            break;
            
            case 17:
                switch( eventState[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        queueLevel( 78, true, true );
                        eventState[ 1 ]++;
                        nextEventTime = currentTime + 2000L;
                        return;
                    
                    case 1:
                        updateAnimation();
                        if( canProceed )
                        {
                            showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 197 ) ).append( "\n#C" ).append( bytesToString( 181 ) ).toString(), true, false, false, true );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        break;
                    
                    case 2:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            // This shows the threshold for the level after the current roundIndex.
                            showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 188 ) ).append( "\n#C" ).append( formatScore( getThreshold( roundIndex + 1, false ) ) ).toString(), true, false, false, true );
                            eventState[ 1 ]++;
                            nextEventTime = currentTime + 2000L;
                        }
                        break;
                    
                    case 3:
                        if( currentTime - nextEventTime >= 0L )
                        {
                            resetPlayback();
                            resetMode( 0x10, 0 );
                        }
                        break;
                }
                return;
            
            default:
                break;
        }
        
    }


   // Wraps up the current event once the event screen (12) is reached.
   private static void finishEvent() {
      if (screenId == 12) {
         switch (eventState[0]) {
         case 3:
            nudgeCount = 0;
            tilted = false;
            bonusStage = 0;
            resetPlayback();
            for (int slot = 0; slot < 4; slot++) {
               actors[slot].selectSprite(10);
               actors[slot].pendingImage = 18;
               actors[slot].setSequence(0);
            }
            setMode(8);
            changeLayer(24);
            drawHeaderStripes(6291456);
            return;
         case 4:
            if (hasSaveData) {
               doubleReward = unlockFeature(1, true);
            } else {
               selectFlag(1);
            }
            // Fixed payout: 6,000,000 to the current score slot and 1,000,000 to slot 3.
            addScore(6000000L, scoreSlot);
            addScore(1000000L, 3);
            scoreSlot = 0;
            resetPlayback();
            changeLayer(nextLayer);
            loadPackage("/VIDEO_BASIC2.pak", 0);
            return;
         case 5:
            for (int slot = 0; slot < 4; slot++) {
               actors[slot].selectSprite(10);
               actors[slot].pendingImage = 18;
               actors[slot].setSequence(0);
            }
            resetPlayback();
            changeLayer(nextLayer);
            if (unlockedFlags[4]) {
               // cycleDifficulty runs in both branches, but its result is used only once
               // unlockedFlags[4] is set; before that the payout is x1.
               bonusValue = cycleDifficulty();
            } else {
               bonusValue = 1;
               unlockFeature(4, true);
               cycleDifficulty();
            }
            // Add the banked points before clearing scores[1], or they are lost.
            addScore(scores[1] * bonusValue, 0);
            scores[1] = 0L;
            scoreSlot = 0;
            loadPackage("/VIDEO_BASIC2.pak", 0);
            return;
         case 6:
            if (hasSaveData) {
               doubleReward = unlockFeature(3, true);
            } else {
               selectFlag(3);
            }
            if (hasSaveData) {
               // Bonus is ten times scores[2], doubled when the trophy award returned true: 500
               // gives 5000 or 10000.
               addScore(scores[2] * 10L * (doubleReward ? 2 : 1), 0);
            }
            scoreSlot = 0;
            scores[2] = 0L;
            resetPlayback();
            changeLayer(nextLayer);
            respawn(eventState[2]);
            loadPackage("/VIDEO_BASIC2.pak", 0);
            return;
         case 8:
            bonusPoints = 0;
            resetPlayback();
            changeLayer(nextLayer);
            if (hasSaveData) {
               doubleReward = unlockFeature(7, true);
            } else {
               selectFlag(7);
            }
            addScore(scores[1] * (doubleReward ? 2 : 1), 0);
            scores[1] = 0L;
            scoreSlot = 0;
            stateFlags &= ~8;
            if (chargeBlocked) {
               respawn(eventState[2]);
               messagePending = true;
            }
            setSaveTimer(20);
            queueScreen(9);
            loadPackage("/VIDEO_BASIC2.pak", 0);
            break;
         case 9:
            resetPlayback();
            changeLayer(nextLayer);
            // 3,000,000 and 300,000 points, doubled to 6,000,000 and 600,000.
            addScore(3000000 * (doubleReward ? 2 : 1), 0);
            addScore(300000 * (doubleReward ? 2 : 1), 3);
            loadPackage("/VIDEO_BASIC2.pak", 0);
            break;
         case 10:
            resetPlayback();
            changeLayer(nextLayer);
            if (hasSaveData) {
               doubleReward = unlockFeature(0, true);
               break;
            }
            selectFlag(0);
            break;
         case 13:
            if (hasSaveData) {
               playMidi(0, 1, midiPriority(0));
               addScore(scores[6], 0);
            }
            scoreSlot = 0;
            scores[6] = 0L;
            resetPlayback();
            changeLayer(nextLayer);
            loadPackage("/VIDEO_BASIC2.pak", 0);
            enablePhysics();
            return;
         default:
            return;
         }
         // Only events 8, 9 and 10 leave the switch with break and reach drawHud; every other
         // case returns without resuming play.
         drawHud();
      }
   }


   private void updateScreen() {
      // Overlay levels 2 and up leave the screen as it is.
      if (nudgeCount >= 2) {
         return;
      }
      switch (screenId) {
      case 0:
         if (animating) {
            lockedBalls = 0;
            headerStarted = false;
         }
         break;
      case 6:
         if ((stateFlags & 8) == 0 && (scoreDirty || animating || lastScreenId != screenId)) {
            scoreDirty = false;
            animating = false;
            drawHeaderStripes(6291456);
            // 88 is the middle of the 176-pixel screen; the "+" sits just left of the centered
            // number.
            int width = scoreDigitWidth(scores[scoreSlot]);
            drawTextLine("+", 0, 6, 88 - (width >> 1) - 3, 14, 3);
            putIntPos(scores[scoreSlot], true, 86 - (width >> 1));
         }
         break;
      case 8:
         timer = 0;
         charCode = 0;
         if (animating && scrollFrame >= 0) {
            headerStarted = false;
         }
         deadlineTime = currentTime;
         // blinking marker, visible during the first half of every second
         if (deadlineTime % 1000L <= 500L) {
            backgroundSprite.animate(143 - offsetX + 0 + 1, 270 - offsetY + 27 + 2, 2, 3, 38, 0);
         }
         if (!headerStarted) {
            headerStarted = true;
            headerStartTime = currentTime;
            scrollFrame = -1;
            lockedBalls = -1;
            setTileFlags(0, false, true);
         }
         // The && binds first: with one player the header is drawn only once 50 ms have passed
         // since it started, with more players it is drawn every frame.
         if (currentTime - headerStartTime >= 50L && playerCount == 1 || playerCount != 1) {
            drawHeaderStripes(6291456);
            graphics.setClip(0, 2, 176, 27);
            // scrollFrame cycles through 0..19.
            scrollFrame = (scrollFrame + 1) % 20;
            playerSprite.paintFull(0, 2, true, false);
            drawBytesLine(stringTable[191], 2, 6, 88, 20, 17);
         }
         break;
      case 9:
         // timer drives the bonus reveal: 0 picks animation 39 plus the current frame, 1 plays
         // it and pays out, 2 shows the amount, 20 shows text 156+charCode, 35 returns to screen 0.
         if (timer == 0) {
            charCode = playerSprite.frameIndexInSeq();
            playerSprite.setSequence(39 + charCode);
            timer = 1;
            break;
         }
         if (timer == 1) {
            drawHeaderStripes(6291456);
            graphics.setClip(0, 2, 176, 27);
            playerSprite.paintFull(0, 2, true, false);
            if (playerSprite.animDone) {
               // Frames 0..6 pay 100,000 per step (frame 2 gives 300,000); frame 7 and above pay
               // 1,000,000.
               addScore(charCode < 7 ? 100000 * (charCode + 1) : 1000000L, scoreSlot);
               timer++;
            }
            break;
         }
         String message;
         if (timer < 20) {
            if (charCode < 8 && timer == 2) {
               if (charCode < 7) {
                  drawHeaderStripes(6291456);
                  message = "#C" + bytesToString(188) + " " + formatScore(100000 * (charCode + 1));
               } else {
                  drawHeaderStripes(6291456);
                  message = "#C" + bytesToString(192) + " " + formatScore(1000000L);
               }
               drawMessage(message);
            }
         } else if (charCode < 8 && timer == 20) {
            drawHeaderStripes(6291456);
            message = bytesToString(156 + charCode);
            drawMessage(message);
         }
         if (timer == 35) {
            changeLayer(0);
         }
         timer++;
         break;
      case 10:
         nudgeAllowed = false;
         boolean banner = showPlayerBanner && playerCount != 1;
         // bannerTime adds up frameDelta, so with several players the banner stays for 2000 ms of
         // frames before play goes on.
         if (banner && bannerTime < 2000) {
            drawHeaderStripes(6291456);
            drawLabel(2, currentPlayer);
         } else if (!messagePending && !extraPending) {
            bannerTime = 0;
            drawHeaderStripes(6291456);
            changeLayer(8);
            resetAll();
            playMidi(8, 1, midiPriority(8));
            resume();
         } else {
            changeLayer(0);
         }
         bannerTime += frameDelta;
         break;
      case 12:
         stepState();
         break;
      case 17:
         if (animating || lastScreenId != screenId) {
            resultShown = false;
            drawHeaderStripes(6291456);
            lockedBalls = -1;
            graphics.setClip(0, 0, 176, 208);
            drawPlayerSelect(false);
            drawBytesLine(stringTable[95], 0, 6, 90, 16, 3);
            // Elapsed time in whole seconds, drawn at both sides of the header.
            drawTextLine(String.valueOf(elapsedTime / 1000L), 0, 6, 17, 15, 3);
            drawTextLine(String.valueOf(elapsedTime / 1000L), 0, 6, 162, 15, 3);
         }
         // The bottom strip, rows 203 to 208, is filled on every frame of this screen.
         drawStripes(0, 203, 176, 208, 0);
         break;
      case 18:
         // key code 35 is '#'
         if (animating || colCursor == 35) {
            if (fireHeld2) {
               if (scores[2] != lastShownScore || colCursor == 35) {
                  drawHeaderStripes(6291456);
                  drawTextLine(bytesToString(119), 0, 6, 2, 12, 20);
                  putScore(scores[scoreSlot]);
                  deadlineTime = currentTime;
               }
            } else if (scores[6] != lastShownScore || colCursor == 35) {
               drawHeaderStripes(6291456);
               drawTextLine(bytesToString(170), 0, 6, 2, 12, 20);
               putScore(scores[scoreSlot]);
            }
            animating = false;
            if (colCursor == 35) {
               // Restoring the previous key lets one '#' press force a single redraw instead of
               // repeating every frame.
               colCursor = loadIdx;
            }
         }
         if (fireHeld2) {
            // deadlineTime is reset whenever the score is redrawn, so the text appears 2 s after
            // the last change; moving it 30 s ahead then holds it back for 32 s.
            if (deadlineTime + 2000L < currentTime) {
               drawHeaderStripes(6291456);
               drawTextLine(bytesToString(116) + "\n" + bytesToString(117), 0, 6, 88, 2, 17);
               animating = false;
               deadlineTime = currentTime + 30000L;
            }
            lastShownScore = scores[2];
            break;
         }
         lastShownScore = scores[6];
         break;
      case 20:
         if (!animating && lastScreenId == screenId) {
            break;
         }
         lockedBalls = 0;
         drawHeaderStripes(6291456);
         break;
      case 21: {
         // pick the running timer with the least time left
         int slot = 0;
         long shortest = -1L;
         for (int index = 0; index < 3; index++) {
            // Each timer takes five ints in timerSlots: [0] total seconds, [1] index into
            // timerValues (0 means unused), [2] string index or -1 for no label, [3] font (5 picks
            // the small digit set), [4] the screen that shows it.
            if (timerSlots[index * 5 + 1] > 0 && eventTimers[timerSlots[index * 5 + 1]] > 0) {
               // Seconds left are the total minus elapsed milliseconds in whole seconds; for a
               // total of 30 and 12500 ms elapsed this gives 30 - 12 = 18.
               long remaining = timerSlots[index * 5 + 0] - eventTimers[timerSlots[index * 5 + 1]] / 1000L;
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
         if (animating || lastScreenId != screenId) {
            showingMessage = false;
            toggleTime = currentTime;
            lockedBalls = 0;
            startTime2 = 0L;
            shownSeconds = timerSlots[slot * 5 + 0];
         }
         if (timerSlots[slot * 5 + 1] != 0 && (shownSeconds != eventTimers[timerSlots[slot * 5 + 1]] / 1000L || redrawText)) {
            resultShown = false;
            long remaining;
            if ((remaining = timerSlots[slot * 5 + 0] - eventTimers[timerSlots[slot * 5 + 1]] / 1000L) == startTime2 && !redrawText) {
               break;
            }
            startTime2 = remaining;
            if (timerSlots[slot * 5 + 2] != -1) {
               drawHeaderStripes(6291456);
               drawBytesLine(stringTable[timerSlots[slot * 5 + 2]], 0, timerSlots[slot * 5 + 3], 88, 16, 3);
            }
            // Shown as two digits, tens and ones; 18 draws frames base+1 and base+8, each pair
            // drawn at both the right and the left edge.
            int ones = (int) (remaining % 10L);
            int tens = (int) (remaining / 10L);
            int fontBase = timerSlots[slot * 5 + 3] == 5 ? 5 : 15;
            backgroundSprite.animate(145, 4, 2, 3, fontBase + tens, 0);
            backgroundSprite.animate(157, 4, 2, 3, fontBase + ones, 0);
            backgroundSprite.animate(7, 4, 2, 3, fontBase + tens, 0);
            backgroundSprite.animate(19, 4, 2, 3, fontBase + ones, 0);
         }
         break;
      }
      case 22: {
         int slot = -1;
         for (int index = 0; index < 3; index++) {
            if (timerSlots[index * 5 + 4] == 22 && eventTimers[timerSlots[index * 5 + 1]] > 0) {
               slot = index;
               break;
            }
         }
         if (slot < 0) {
            break;
         }
         if (animating || lastScreenId != screenId) {
            showingMessage = false;
            toggleTime = currentTime;
            lockedBalls = 0;
            startTime2 = 0L;
            shownSeconds = timerSlots[slot * 5 + 0];
         }
         if (timerSlots[slot * 5 + 1] != 0 && (shownSeconds != eventTimers[timerSlots[slot * 5 + 1]] / 1000L || redrawText)) {
            long remaining = timerSlots[slot * 5 + 0] - eventTimers[timerSlots[slot * 5 + 1]] / 1000L;
            // alternate between the countdown and a message, message only while more than 5 seconds remain
            if (currentTime - toggleTime > (showingMessage ? 3000 : 6000)) {
               startTime2 = 0L;
               showingMessage = !showingMessage;
               if (remaining <= 5L) {
                  showingMessage = false;
               }
            }
            if (!showingMessage) {
               resultShown = false;
               redrawText = false;
               if (remaining != startTime2) {
                  startTime2 = remaining;
                  if (timerSlots[slot * 5 + 2] != -1) {
                     drawHeaderStripes(6291456);
                     drawBytesLine(stringTable[timerSlots[slot * 5 + 2]], 0, timerSlots[slot * 5 + 3], 88, 16, 3);
                  }
                  int ones = (int) (remaining % 10L);
                  int tens = (int) (remaining / 10L);
                  int fontBase = timerSlots[slot * 5 + 3] == 5 ? 5 : 15;
                  backgroundSprite.animate(148, 4, 2, 3, fontBase + tens, 0);
                  backgroundSprite.animate(160, 4, 2, 3, fontBase + ones, 0);
                  backgroundSprite.animate(4, 4, 2, 3, fontBase + tens, 0);
                  backgroundSprite.animate(16, 4, 2, 3, fontBase + ones, 0);
               }
               break;
            }
            if (remaining != startTime2) {
               startTime2 = remaining;
               drawHeaderStripes(6291456);
               showTagged(bytesToString(126), true, false);
            }
         }
         break;
      }
      case 23:
         if (colCursor == 35) {
            showNotice();
            colCursor = loadIdx;
         }
         break;
      case 24:
         if (bonusPoints < 50) {
            // Restarting the finished animation keeps the background looping while countdown is
            // below 50.
            if (logoSprite.animDone) {
               drawHeaderStripes(6291456);
               logoSprite.setSequence(logoSprite.sequenceIndex);
            }
            graphics.setClip(1, 3, 176, 24);
            logoSprite.paintAt(1, 3);
            if (!pointerSprite.animDone) {
               pointerSprite.paintAt(0, 3);
               putIntPos(bonusPoints, false, 88);
            }
         }
         break;
      default:
         break;
      }

      graphics.setClip(0, 0, 176, 208);
      if (screenId <= 6) {
         if (playState != 7 && screenId != 6) {
            // lockedBalls 0 forces a score redraw; any score change or full redraw goes to the else
            // branch, which redraws the score and restarts the cycle.
            if (lockedBalls != 0 && scores[0] == lastShownScore && !animating) {
               // while the score is unchanged, cycle through high score and hint messages
               if (lockedBalls >= 4000 && lockedBalls < 8000 && scores[0] == lastShownScore) {
                  if (!mergeReady) {
                     drawHeaderStripes(6291456);
                     resultShown = false;
                     drawMessage("#C" + bytesToString(65) + "\n#C" + formatScore(scores[3]));
                     mergeReady = true;
                  }
                  hintShown = false;
               } else if (lockedBalls >= 8000 && scores[0] == lastShownScore) {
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
                        drawHeaderStripes(6291456);
                        resultShown = false;
                        drawMessage(bytesToString(156 + pick));
                     } else {
                        // 16000 is past the 12000 wrap, so the next frame sets lockedBalls back to
                        // 0.
                        lockedBalls = 16000;
                     }
                  }
                  hintShown = true;
               }
            } else {
               drawHeaderStripes(6291456);
               lastShownScore = scores[0];
               putScore(scores[0]);
               if (screenId == 0) {
                  graphics.setClip(0, 0, 176, 208);
                  if (lightLevel < 0) {
                     backgroundSprite.animate(0, 0, 2, 3, 0, 0);
                  } else {
                     // lightLevel above 4 shows frame 4; negative values show frame 0.
                     backgroundSprite.animate(0, 0, 2, 3, 0 + (lightLevel > 4 ? 4 : lightLevel), 0);
                  }
               }
               mergeReady = false;
            }
            lockedBalls += frameDelta;
            if (lockedBalls >= 12000) {
               lockedBalls = 0;
            }
         } else if ((scores[scoreSlot] != lastShownScore || scoreDirty || animating || lastScreenId != screenId) && (stateFlags & 4) != 0) {
            scoreDirty = false;
            animating = false;
            drawHeaderStripes(6291456);
            int width = scoreDigitWidth(scores[scoreSlot]);
            drawTextLine("+", 0, 6, 88 - (width >> 1) - 3, 14, 3);
            putIntPos(scores[scoreSlot], true, 86 - (width >> 1));
         }
      }

      // lastScreenId is the screen drawn on the previous frame, so each "lastScreenId != screenId" test
      // above is true exactly once, on the first frame after the screen changes.
      lastScreenId = screenId;
      if (animating) {
         animating = false;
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
            backgroundSprite.animate(xPos, 4, 2, 3, (smallDigits ? 5 : 15) + (int) digit, 0);
            rest -= digit * divisor;
         }
         xPos += 12;
         // Separators follow the billions, millions and thousands digits and appear only once the
         // value reaches that size; 1234567 shows as 1,234,567.
         if (digitIndex == 0 || digitIndex == 3 || digitIndex == 6) {
            if (value >= divisor) {
               backgroundSprite.animate(xPos, 4, 2, 3, 27, 0);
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
         drawBytesLine(stringTable[player == 1 ? 67 : 66], 0, 5, 73, 10, 20);
         backgroundSprite.animate(25, 4, 2, 3, 15 + player, 0);
         if (player < 4) {
            backgroundSprite.animate(45, 10, 2, 3, 33, 0);
         }
         if (player > 1) {
            backgroundSprite.animate(18, 10, 2, 3, 32, 0);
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
            backgroundSprite.animate(xPos, 4, 2, 3, 15 + digit, 0);
            rest -= digit * divisor;
         }
         if (digit != 0) {
            xPos += 12;
         }
         divisor /= 10;
      }
   }


   private static void drawTitledValue(int value, String title, String subtitle) {
      drawTextLine(title, 0, 5, 44, 4, 20);
      drawTextLine(subtitle, 0, 7, 176, 15, 24);
      if (value >= 0) {
         drawSmallNumber(value);
      }
   }


   private static void drawDigitText() {
      for (int index = 0; index < tick; index++) {
         char ch;
         int advance;
         // flashPeriod serves as the x cursor: ',' is 6 pixels wide, '+', 'x' and normal digits 16,
         // challenge-mode digits 12 from the small set.
         if ((ch = currentText.charAt(index)) == ',') {
            charCode = 27;
            advance = 6;
         } else if (ch == '+') {
            charCode = 25;
            advance = 16;
         } else if (ch == 'x') {
            charCode = 26;
            advance = 16;
         } else if (!fireHeld2) {
            charCode = 15 + Character.digit(ch, 10);
            advance = 16;
         } else {
            charCode = 5 + Character.digit(ch, 10);
            advance = 12;
         }
         animFrame2 = advance;
         backgroundSprite.animate(flashPeriod, 4, 2, 3, charCode, 0);
         flashPeriod += animFrame2;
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


   /**
    * Sets the screen shown on the dot-matrix display; updateScreen draws it on its next call.
    */
   private static void changeLayer(int screen) {
      screenId = screen;
   }


   /**
    * Sets the dot-matrix screen, or while an event screen (12) is up, keeps it in nextLayer for
    * when the event ends.
    */
   private static void queueScreen(int screen) {
      if (screenId == 12) {
         nextLayer = screen;
      } else {
         screenId = screen;
      }
   }


   /**
    * Dot-matrix screen 23 with '#' pressed; does nothing.
    */
   private static void showNotice() {
   }


    private static void setTextLines(String lineA, String lineB, int totalTicks) {
        /* Typewriter text: sets two lines shown one character at a time; spaces are not counted. */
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
        ticksPerCharA = totalTicks / countA;
        currentItem = totalTicks / countB;
        typedTicks = 0;
        rightStatusText = null;
        leftStatusText = null;
        rightStatusText = new String(lineA);
        leftStatusText = new String(lineB);
        finalTicks = totalTicks;
    }


    private static boolean typeText(boolean lowerPosition) {
        /* Typewriter text: shows more of the lines as time passes. */
        fullRedraw = true;
        // typedTicks grows by frameDelta * 3 per call. With frameDelta 50 it grows 150 per call, so
        // at 200 ticks per character, 6 characters show after 8 calls (1200 / 200).
        int shownA = typedTicks / ticksPerCharA;
        int shownB = typedTicks / currentItem;
        drawTextLineColored(rightStatusText, 0, 5, 88, lowerPosition ? 22 : 10, 3, shownA);
        drawTextLineColored(leftStatusText, 0, 5, 88, lowerPosition ? 35 : 22, 3, shownB);
        typedTicks += frameDelta * 3;
        // This returns true once elapsed ticks reach the total given to setTextLines.
        if (typedTicks >= finalTicks) {
            return true;
        } else {
            return false;
        }
    }


    private static void updateVelocity(int actor) {
        /* Works out the speed and the angle from the velocity components. */
        // Keeps the sum of squares from overflowing.
        if (Math.abs(velX[actor]) + Math.abs(velY[actor]) > 46340) {
            // The shift comes before the multiply, so the intermediate value never grows past the
            // original magnitude. For negative components, >> rounds toward negative infinity.
            velX[actor] >>= 3;
            velX[actor] *= 7;
            velY[actor] >>= 3;
            velY[actor] *= 7;
        }

        actorSpeed[actor] = intSqrt(distanceSquared(velX[actor], velY[actor]));
        angleValues[actor] = atan2Angle(velX[actor], velY[actor]);
    }


    private static void applyVelocity(int actor) {
        // Table values act as factors scaled by 64, hence >> 6. A value of 64 passes the speed
        // through unchanged: 5120 * 64 >> 6 = 5120.
        velX[actor] = actorSpeed[actor] * lookupCos(angleValues[actor]) >> 6;
        velY[actor] = actorSpeed[actor] * lookupSin(angleValues[actor]) >> 6;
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
        /* Resets the direction state and its animation cells. */
        dirState[0] = 0;
        dirState[1] = 0;
        setCellProps(65, 4, 0);
        setCellProps(68, 4, 0);
        setCellProps(63, 1, 0);
        setCellProps(66, 1, 0);
    }


    private static void updateDirection(int horizontal, int vertical) {
        /* Switches the animation cells to match the movement direction. */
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

        // rightFlipperTile and leftFlipperTile default to 5 and 2. They switch to 6 and 3 while their axis is
        // pressed or held.
        rightFlipperTile = 5;
        leftFlipperTile = 2;
        // All four cells are set to 4 first, then one cell per axis is set to 1. This way exactly
        // one cell per axis ends at 1.
        setCellProps(65, 4, 0);
        setCellProps(63, 4, 0);
        setCellProps(68, 4, 0);
        setCellProps(66, 4, 0);
        if (dirState[0] <= 0) {
            setCellProps(63, 1, 0);
        } else if (dirState[0] >= 1) {
            leftFlipperTile = 3;
            setCellProps(65, 1, 0);
        }

        if (dirState[1] <= 0) {
            setCellProps(66, 1, 0);
        } else if (dirState[1] >= 1) {
            rightFlipperTile = 6;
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
            if (midiPlayer != null) {
                for(int index = 0; index < 15; ++index) {
                    if (midiPlayer[index] != null) {
                        // 400 and 300 are Player.STARTED and Player.PREFETCHED. stop() leaves a
                        // player prefetched, so the second test also deallocates players that were
                        // just stopped. Players are not closed and stay in the arrays.
                        if (midiPlayer[index].getState() == 400) {
                            midiPlayer[index].stop();
                        }

                        if (midiPlayer[index].getState() == 300) {
                            midiPlayer[index].deallocate();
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


    private static void setVolume(int level) {

        // The level is the volume passed to VolumeControl. 0 turns sound off and
        // stops track 9.
        volume = level;
        if (volume == 0) {
            soundReady = false;

            try {
                // If midiPlayer is still null, the resulting exception is swallowed by the catch
                // below.
                if (midiPlayer[9] != null && midiPlayer[9].getState() == 400) {
                    midiPlayer[9].stop();
                    midiPlayer[9].deallocate();
                }
            } catch (Exception ex) {
            }
        } else {
            soundReady = true;
        }

    }


    private static void loadMidi() {
        loadPak("/BGM.pak");

        midiCompactSequences = new byte[15][];

        for(int index = 0; index < 15; ++index) {
            midiCompactSequences[index] = readResource(index, null);
        }

    }


    private static void ensureMidiPlayer(int index) {

        if (index >= 0 && index <= 15) {
            if (midiPlayer == null) {
                midiPlayer = new Player[15];
            }

            if (midiPlayer[index] == null) {
                // If creation fails the slot stays null, so the next request tries again.
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(midiCompactSequences[index]);
                    midiPlayer[index] = Manager.createPlayer(stream, "audio/midi");
                    midiPlayer[index].realize();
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
            if (soundReady && track >= 0 && track < 15 && (curMidi != track || midiPlayer == null || midiPlayer[curMidi] == null || midiPlayer[curMidi].getState() != 400)) {
                if (midiPlayer == null || midiPlayer[track] == null) {
                    ensureMidiPlayer(track);
                }

                if (midiPlayer != null) {
                    try {
                        int index;
                        for(index = 0; index < 10 && sfxPlayers != null; ++index) {
                            if (sfxPlayers[index] != null) {
                                if (sfxPlayers[index].getState() == 400) {
                                    // bonusTimer holds the priority of the last sound started.
                                    // While any player is still started, a lower-priority request
                                    // returns without playing. On screen 16, sound effects do not
                                    // block music.
                                    if (priority < lastSound && screenState != 16) {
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
                            if (midiPlayer[index] != null) {
                                if (midiPlayer[index].getState() == 400) {
                                    if (priority < lastSound) {
                                        return;
                                    }

                                    midiPlayer[index].stop();
                                }

                                // The requested track's player is only stopped and kept, so it
                                // need not be recreated. All other music players are closed and
                                // dropped.
                                if (index != track) {
                                    if (midiPlayer[index].getState() == 300) {
                                        midiPlayer[index].deallocate();
                                    }

                                    midiPlayer[index].close();
                                    midiPlayer[index] = null;
                                }
                            }
                        }

                        // A collection is requested after closing players, so their memory can be
                        // reclaimed before the next start.
                        System.gc();
                        lastSound = priority;
                        ((VolumeControl)((Controllable)midiPlayer[track]).getControl("VolumeControl")).setLevel(volume);
                        midiPlayer[track].setLoopCount(loopCount);
                        // On screen 20 the track is prepared and its volume set, but it is not
                        // started.
                        if (screenState != 20) {
                            midiPlayer[track].start();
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
                                    if (priority < lastSound) {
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

                        if (midiPlayer != null) {
                            for(index = 0; index < 15; ++index) {
                                if (midiPlayer[index] != null) {
                                    if (midiPlayer[index].getState() == 400) {
                                        if (priority < lastSound) {
                                            return;
                                        }

                                        midiPlayer[index].stop();
                                    }

                                    if (midiPlayer[index].getState() == 300) {
                                        midiPlayer[index].deallocate();
                                    }

                                    midiPlayer[index].close();
                                    midiPlayer[index] = null;
                                }
                            }
                        }

                        lastSound = priority;
                        menuPage = volume;
                        ((VolumeControl)((Controllable)sfxPlayers[sound]).getControl("VolumeControl")).setLevel(menuPage * GameEngine.volume / 100);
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
            if (actors[actor].animDone) {
                int trigger = readCarField(actor, 8);
                // Field 4 is the actor state. State 3 moves on when the trigger in field 8 is met.
                // Trigger 0 always fires. 1 fires with no queued messages, 2 when assets are
                // ready, and 3 needs both. 4 and 5 fire whenever mode is not 6.
                if (physicsEnabled && readCarField(actor, 4) == 3 && (trigger == 0 || trigger == 1 && messages.size() == 0 || trigger == 2 && canProceed || trigger == 3 && canProceed && messages.size() == 0 || (trigger == 4 || trigger == 5) && playState != 6)) {

                    setCarMark(actor, 0);
                    playSfx(0, 1, 100, sfxPriority(0));
                    needsRedraw = false;
                    setCarState(actor, 5);
                    setCarTimer(actor, 750);
                    actors[actor].setSequence(0);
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
                    } else if (readCarField(actor, 2) == 83 && readCarField(actor, 3) == 210) {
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
                } else if (readCarField(actor, 4) == 1) {
                    if (readCarField(actor, 2) == 133 && readCarField(actor, 3) == 138) {
                        if ((stateFlags & 16) != 0) {
                            resetCar(actor);
                            resetPlayer();
                            // These returns end the loop, so the remaining actors are not updated
                            // this frame.
                            return;
                        }

                        if (fireHeld2) {
                            resetCar(actor);
                            resetMode(128, actor);
                            setSpriteVariant(roundIndex % 7);
                            startRound(false);
                            startTransition(actor, 6, 0, false, true);
                        } else if (busy) {
                            setBallImage(false);
                            resetMode(256, actor);
                            actorActive = true;
                        } else {
                            if ((stateFlags & 8) != 0 && bonusPoints >= 50) {
                                setCarState(actor, 0);
                                actors[actor].setSequence(0);
                                resetCar(actor);
                                hasSaveData = true;
                                if (actorCount == 0 && (stateFlags & 8) != 0 && bonusPoints >= 50) {
                                    resetMode(8, actor);
                                    resetPlayer();
                                    return;
                                }

                                return;
                            }

                            if (!physicsEnabled && playState != 1 && requestedOutroIndex != 2) {
                                playMidi(3, 1, midiPriority(3));
                            }
                        }
                    }

                    if (readCarField(actor, 2) == 6 && readCarField(actor, 3) == 285 && !tilted) {
                        if (multiplierStep < 3) {
                            playMidi(1, 1, midiPriority(1));
                        } else {
                            playMidi(3, 1, midiPriority(3));
                        }
                    }

                    if (readCarField(actor, 2) == 83 && readCarField(actor, 3) == 210) {
                        setBallImage(true);
                    }

                    if (readCarField(actor, 0) == -2) {
                        setCarState(actor, 0);
                        actors[actor].setSequence(0);
                        resetCar(actor);
                        resetPlayer();
                    }

                    // Any cursorW other than -1 sends an arriving actor to state 2 with its phase
                    // reset. updateState sets cursorW to -1, so later arrivals take the branches
                    // below.
                    if (cursorW != -1) {
                        setCarState(actor, 2);
                        setCarCounter(actor, 0);
                    } else if (readCarField(actor, 8) != 4 && readCarField(actor, 8) != 5 || playState != 6) {
                        if (readCarField(actor, 0) == -1) {
                            setCarState(actor, 0);
                            actors[actor].setSequence(0);
                            resetCar(actor);
                            // launchBall does nothing in play state 1, which the stage's next ball
                            // brings, so in the stage (flag 8) the ball comes back shot up the lane,
                            // as the stage serves its balls.
                            if ((stateFlags & 8) != 0) {
                                respawn(prepareExtraCars());
                            } else {
                                startRound(false);
                            }
                        } else {
                            setCarState(actor, 3);
                            actors[actor].setSequence(3);
                        }
                    } else {
                        setCarState(actor, -1);
                    }

                    if (playState != 6) {
                        actorMode[actor] = 0;
                        actorPhase[actor] = 0;
                    }

                    needsRedraw = false;
                    if (readCarField(actor, 0) != -1) {
                        // Fields 0 and 1 hold the coordinate to snap to, and -1 in field 0 marks
                        // none. The coordinate is shifted back into 6-bit fixed point.
                        posX[actor] = readCarField(actor, 0) << 6;
                        posY[actor] = readCarField(actor, 1) << 6;
                    }

                    if (tilted) {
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
            if (readCarField(actor, 2) == targetX && readCarField(actor, 3) == targetY) {
                return actor;
            }
        }

        return -1;
    }


    private static void moveActor(int actor, boolean flag) {

        int value;
        if (readCarField(actor, 4) >= 5 && readCarField(actor, 4) != -1) {
            if (readCarField(actor, 4) == 5 && readCarField(actor, 5) <= 0) {
                // Within 5 units of (24, 166) on both axes, the actor is relaunched at angle 64
                // with speed 10240 = 160 << 6.
                tick = Math.abs((posX[actor] >> 6) - 24);
                charCode = Math.abs((posY[actor] >> 6) - 166);
                if (tick < 5 && charCode < 5) {
                    angleValues[actor] = 64;
                    actorSpeed[actor] = 10240;
                    applyVelocity(actor);
                }

                setCarState(actor, 0);
                actors[actor].setSequence(0);
                setCellProps(103, 4, 0);
                setCellProps(117, 4, 0);
            } else {
                // The timer counts down by the frame time and is clamped at 0. A later call then
                // sees 0 and leaves state 5.
                value = readCarField(actor, 5) - frameDelta;
                if (value < 0) {
                    value = 0;
                }

                setCarState(actor, 5);
                setCarTimer(actor, value);
            }
        }

        // Moves toward the target point; each frame's step is no longer than the distance left.
        if (readCarField(actor, 4) == 4 || readCarField(actor, 4) == 1) {
            tick = (readCarField(actor, 2) << 6) - posX[actor];
            charCode = (readCarField(actor, 3) << 6) - posY[actor];
            animFrame2 = intSqrt(tick * tick + charCode * charCode);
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
                setCarMark(actor, 1);
            }
        }

        if (readCarField(actor, 4) == 4 && !isCarMarked(actor) || isCarMarked(actor) && animFrame2 == 0) {
            value = readCarField(actor, 8);
            // This stops on the same trigger conditions as the arrival test in updateActors, but
            // triggers 0 to 3 also require field 6 to have reached 20. Otherwise field 6 keeps
            // advancing. Change both tests together when adding trigger kinds.
            if ((readCarField(actor, 6) < 20 || value != 0 && (value != 1 || messages.size() != 0) && (value != 2 || !canProceed) && (value != 3 || !canProceed || messages.size() != 0)) && (value != 4 && value != 5 || playState == 6)) {
                setCarCounter(actor, readCarField(actor, 6) + 1);
            } else {
                setCarMark(actor, 0);
                needsRedraw = false;
                setCarState(actor, 5);
                setCarTimer(actor, 750);
                if (readCarField(actor, 2) == 164) {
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
                if (wasInterrupted) {
                    screenState = 63;
                    previousScreenState = 0;
                    return;
                }

                combo = -1;
                startSprite(cursorW, 2, 2, 2, 1, 2, 2);
                // 6291456 is 0x600000, which sets bits 21 and 22.
                drawHeaderStripes(6291456);
                displayState = 1;
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                return;
            case 1:
                // A negative entry at key index 14, or a back press, cancels through resetMode.
                if (pressedKeys[14] < 0 || wasInterrupted) {
                    resetMode();
                    if (!canProceed) {
                        startSprite(currentTrack, 2, 2, 2, 1, 2, 2);
                    }

                    return;
                }

                if (canProceed) {
                    displayState = 2;
                } else {
                    updateAnimation();
                }
                break;
            case 2:
                // Clearing cursorW here makes later arrivals in updateActors skip the state-2
                // branch.
                cursorW = -1;
                if (pauseRequested) {
                    updateTick();
                    pauseRequested = false;
                }

                // A pending reset replaces the per-actor pass for this step rather than running
                // alongside it.
                if (pendingReset) {
                    pendingReset = false;
                    startRound(pendingFlag);
                } else {
                    for(int actor = 0; actor < actorCount; ++actor) {
                        if (readCarField(actor, 4) == 2) {
                            if (readCarField(actor, 0) == -1) {
                                setCarState(actor, 0);
                                actors[actor].setSequence(0);
                                resetCar(actor);
                                // As in the arrival above: in the stage the ball is shot up the lane.
                                if ((stateFlags & 8) != 0) {
                                    respawn(prepareExtraCars());
                                } else {
                                    startRound(false);
                                }
                            } else {
                                setCarState(actor, 3);
                                if (fireHeld2) {
                                    setSpriteVariant(6);
                                }

                                actors[actor].setSequence(3);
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


    /**
     * Called after a ball held for an event has been taken off the table; does nothing.
     */
    private static void resetPlayer() {
    }


    private static void initParticle(int posx, int posy, int width, int height, int startColor, int endColor, boolean scrollRelative, int life, int angle
            , int angleOffset, int gravity, int particleType) {
        // particleGravity is added to every particle's vertical velocity each frame and acts as gravity.
        particleGravity = gravity;
        // particleData holds 16 header values, then 7 values per particle for up to 16 particles,
        // so it needs at least 128 entries.
        particleData[0] = 0;         //param[0] = particle count
        particleData[1] = life;      //param[1] = life period
        particleData[2] = posx;      //param[2] = source XMin
        particleData[3] = posy;      //param[3] = source YMin
        particleData[4] = posx + width;  //param[4] = source XMax
        particleData[5] = posy + height; //param[5] = source YMax

        particleData[12] = scrollRelative ? 1 : 0;
        // Colours are split into channels so each can be blended separately; 0xFF8000 gives 255,
        // 128 and 0.
        particleData[6] = (startColor & 0xff0000) >> 16; //SrcColor
        particleData[7] = (startColor & 0xff00) >> 8;
        particleData[8] = startColor & 0xff;
        particleData[9] = (endColor & 0xff0000) >> 16; //DestColor
        particleData[10] = (endColor & 0xff00) >> 8;
        particleData[11] = endColor & 0xff;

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
                if (displayState2 != 1 && screenId != 13) {
                    return;
                }
                graphics.setClip(0, 0, 176, 27);
                graphics.setColor(0x000000);
                graphics.fillRect(0,  0, 176,  2);
                for (int row = 0; row < 12; ++row) {
                    graphics.fillRect(2, 2 + (row << 1) + 1, 172, 1);
                }
                graphics.fillRect(0, 25, 176,  2);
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

            tick = particleData[0];
            // New particles spawn only while life remains and at least five slots are free. The
            // batch is cut down so the total never exceeds 16.
            if (tick < 16 && particleData[1] > 0 && tick + 4 < 16) {
                flashPeriod = randomRange(4, 9);
                if (flashPeriod + tick >= 16) {
                    flashPeriod = 16 - tick;
                }
                particleData[0] += flashPeriod;

                /* spawn a new batch spread between the two angles */
                distance = (particleData[14] - particleData[13] << 8) / (flashPeriod - 1);
                distance1 = particleData[13];
                // The spawn point is in 1/128 pixel units, and every particle of one batch starts
                // from the same point.
                distance2 = randomRange(particleData[2], particleData[4] + 1) << 7;
                startTime2 = randomRange(particleData[3], particleData[5] + 2) << 7;
                for (int z = 0; z < flashPeriod; ++z) {
                    // Slot layout: x, y, x velocity, y velocity, elapsed time (-1 when dead),
                    // lifetime, size.
                    int zPos = 16 + (tick + z) * 7;
                    particleData[zPos + 0] = distance2;
                    particleData[zPos + 1] = (int) startTime2;
                    int speed = randomRange(300, 800);
                    particleData[zPos + 2] = lookupCos(distance1 >> 8) * speed; // velocity from direction table
                    particleData[zPos + 3] = lookupSin(distance1 >> 8) * speed;
                    distance1 += distance;

                    //set currentFrame, totalFrame, size of particle
                    particleData[zPos + 4] = 0;                    //cur frame
                    particleData[zPos + 5] = randomRange(300, 1000); //total frame
                    particleData[zPos + 6] = randomRange(1, 3);      //size
                }
            }

            tick = particleData[0];
            if (particleData[3] < 27) {
                graphics.setClip(0, 0, 176, 27);
            } else {
                graphics.setClip(1, 27, 174, 176);
            }

            for (int i = 0; i < tick; ++i) {
                int zPos = 16 + i * 7;
                if (particleData[zPos + 4] != -1) {
                    // The elapsed share of the lifetime, in 0..255, drives the colour blend. For
                    // example, red going from 255 to 0 at ratio 128 gives 127.
                    attempts2 = (particleData[zPos + 4] << 8) / particleData[zPos + 5];
                    if (attempts2 < 0) {
                        attempts2 = 0;
                    }
                    attempts2 = attempts2 & 0x00FF;
                    distance = particleData[6] + ((particleData[9] - particleData[6]) * attempts2 >> 8);
                    distance1 = particleData[7] + ((particleData[10] - particleData[7]) * attempts2 >> 8);
                    distance2 = particleData[8] + ((particleData[11] - particleData[8]) * attempts2 >> 8);
                    graphics.setColor(distance, distance1, distance2);

                    //move particles
                    particleData[zPos + 3] += (short) (((particleGravity << 7) * frameScale) >> 12);
                    distance2 = (particleData[zPos + 2] * frameScale) >> 12;
                    startTime2 = (particleData[zPos + 3] * frameScale) >> 12;

                    distance = particleData[zPos + 0] >> 7;
                    distance1 = particleData[zPos + 1] >> 7;
                    // Local particles are in world coordinates and are shifted by the scroll into
                    // the view below the 27-pixel panel.
                    if (particleData[12] == 1) { // relative to the scroll position
                        distance = distance - offsetX + 0 + 1;
                        distance1 = distance1 - offsetY + 27 + 2;
                    }
                    if (particleData[15] == 1) { // speedline
                        int dx = distance2 >> 7;
                        int dy = (int) (startTime2 >> 7);
                        int dis;
                        // The trail is scaled down to about 5 pixels whenever the value from
                        // intSqrt exceeds 5.
                        if ((dis = intSqrt(dx * dx + dy * dy)) > 5) {
                            dx = (dx * 5 / dis);
                            dy = (dy * 5 / dis);
                        }
                        graphics.drawLine(distance, distance1, distance - dx, distance1 - dy);
                    } else {
                        graphics.fillRect(distance, distance1, particleData[zPos + 6], particleData[zPos + 6]);
                    }
                    particleData[zPos + 0] += distance2;
                    particleData[zPos + 1] += startTime2;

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
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0x000000);
                graphics.fillRect(0,    0, 1, 27);
                graphics.fillRect(175,  0, 1, 27);
            }
            return;
        }
    }


    private static void deflectActor(int index, int targetAngle, int behavior) {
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
        if (tilted && (behavior == 6 || behavior == 13)) behavior = 1;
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
                    lastFlipTimes[index] = previousTime; // It has flipped, so update the last flip time.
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
                lastChangeTimes2[index] = previousTime;   // It has changed direction, so update the last change time.
                return;
            }
            case 5: {
                startShakeIfPlaying(0, 2, 200);
                angleValues[index] = 0;
                actorSpeed[index] = (actorSpeed[index] >> 2);
                break;
            }
            case 14: {
                startShakeIfPlaying(0, 2, 200);
                if (pickAction() == 0) {
                    angleValues[index] = 94;
                        actorSpeed       [index] = 10240;
                } else {
                    angleValues[index] = 90;
                        actorSpeed       [index] = 5 * 1024;
                }
                break;
            }
            case 12: {
                startShakeIfPlaying(0, 2, 200);
                if (pickAction() == 0) {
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
                startShakeIfPlaying(0, 2, 150);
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
                startShakeIfPlaying(0, 2, 150);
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
                startShakeIfPlaying(2, 0, 200);

                // posX is in 1/64 pixel units; the side of the 176-pixel screen the actor is on
                // picks the heading.
                int pixelX = posX[index] >> 6, half = 176 >> 1;
                int addJitter = randomRange(0, 100) < 60 ? 1 : 0;
                if (pixelX < half) {
                    angleValues[index] = -(180 / 6);
                    if (addJitter != 0) {
                        angleValues[index] = angleValues[index] - randomRange(5, 10);
                    }
                } else {
                    angleValues[index] = 160;
                    if (addJitter != 0) {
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
                lastChangeTimes2[index] = previousTime;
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
        if (messages.elementAt(0) == null) {
            return;
        }

        String line;
        char prefix;
        line = (String) messages.elementAt(0);
        prefix = line.charAt(0);


        char timingChar;
        if (prefix == ']')
            timingChar = line.charAt(2);
        else
            timingChar = line.charAt(1);

        // A '.' after the prefix picks the short 800 display time; anything else shows the line
        // for 2000.
        if (timingChar == '.') {
            messageDuration = 800;
        } else {
            messageDuration = 2000;
        }

        drawFrame(true);

        if (missCount >= messageDuration) {
            if (returnToPrevious)
                returnToPrevious = false;

            // A quick message spans two queued lines, and both are dropped together.
            if (!resultShown) {
                messages.removeElementAt(0);
            } else {
                messages.removeElementAt(0);
                if (messages.size() > 0) {
                    messages.removeElementAt(0);
                }
                resultShown = false;
            }

            animating = true;
            if (messages.size() > 0) {
                missCount = 0;
                fullRedraw = true;
            }
            return;
        }

        // Nothing to redraw, so only the timers advance.
        if (!fullRedraw) {
            if (screenId != 23) {
                missCount += frameDelta;
            }
            if (actionCode == 0) {
                actionCode = -1;
            } else {
                actionCode -= frameDelta;
                if (actionCode < 0)
                    actionCode = 0;
                else
                    return;
            }
            return;
        }

        if (actionCode >= 0 || missCount == 0 || animating || returnToPrevious) {
            //The first character selects how the line is shown; for "]" lines
            //the blinking flags are taken from the second character.
            char command = prefix;
            if (prefix == ']') {
                prefix = line.charAt(1);
            }

            if (prefix == '&' || prefix == '%' || prefix == '!') {
                if (missCount == 0) {
                    // A blinking line starts its 300-unit blink period only once, at the start of
                    // the line.
                    actionCode = 300;
                }
            } else {
                actionCode = -1;
            }
            animating = false;
            if (screenId != 16) {
                drawHeaderStripes(0x600000);
            }

            textVisible = true;
            if ((prefix == '&' || prefix == '!' || prefix == '%') && actionCode > 0) {
                // While the blink period runs, the text is shown for two of every four blink
                // frames.
                textVisible = actionCode <= 0 || loadIdx % 4 < 2;
            }

            if (command == '?' || command == '[' || isClearMessage || ((textVisible && (command == '&' || command == '@' || command == '|' || command == '!')))) {
                String pureText;
                pureText = line.substring(2, line.length());
                if (command == '|') {
                    drawPlayerSelect(false);
                }
                isClearMessage = (command == '!');
                // The panel flashes light and dark on alternate calls until flashCount drops below
                // zero; only then is the text drawn.
                if (command == '[' || returnToPrevious) {
                    --flashCount;
                    returnToPrevious = true;
                    if (flashCount < 0) {
                        returnToPrevious = false;
                        // "#Cdummy" shows nothing and ends the line at once by marking its time as
                        // fully elapsed.
                        if (pureText.compareTo("#Cdummy") != 0) {
                            drawMessage(pureText);
                        } else {
                            missCount = messageDuration;
                        }
                        fullRedraw = false;
                    } else {
                        fullRedraw = true;
                        if ((flashCount % 2) == 0) {
                            graphics.setColor(0xFFE1AB);
                            graphics.setClip(0, 0, 176, 27);
                            graphics.fillRect(0, 0, 176, 27);
                        } else {
                            drawHeaderStripes(0x600000);
                        }
                    }
                }
                else if (command == '?') {
                    fullRedraw = true;
                    if (mergeReady) {
                        drawHeaderStripes(0x600000);
                        renderMessage(pureText, 0, 0);
                    } else {
                        drawHeaderStripes(0xFFFF00);
                        renderMessage(pureText, 0, 2);
                    }
                    // '?' lines alternate between two colours and offsets on every call, and keep
                    // fullRedraw set so they redraw each frame.
                    mergeReady = !mergeReady;
                } else {
                    drawMessage(pureText);
                    fullRedraw = false;
                }
            } else if (command == '~' || (textVisible && (command == ']' || command == '*' || command == '%'))) {
                if (command == ']') {
                    int drawType;
                    // A "]" line is laid out as: command, timing flag, digit count n, a character
                    // placed after the number, the n-digit number, then the rest. For example,
                    // "]&.3x123abc" shows the separated "123", then "x", then "abc".
                    drawType = Character.digit(line.charAt(3), 10);
                    distance = line.substring(5, 5 + drawType).length();
                    currentText = new StringBuffer()
                            .append(groupThousands(line.substring(5, 5 + drawType), ","))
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
                                .append(groupThousands(currentText, ","))
                                .toString();
                    } else {
                        currentText = line.substring(2, line.length());
                        distance = currentText.length();
                        currentText = groupThousands(currentText, ",");
                    }
                    distance2 = 0;
                    if (distance > 7) {
                        distance2 = 2;
                    } else if (distance > 3) {
                        distance2 = 1;
                    }
                }

                flashPeriod = currentText.length();
                // Centres the text on x = 88. Each character is 12 or 16 pixels wide and each
                // inserted separator is 6. For example, 7 characters at 16 pixels with no
                // separators start at 88 - 56 = 32.
                attempts2 = 88 - ((distance * (fireHeld2 ? 12 : 16) + distance2 * 6) >> 1);
                if (command != '~' && !returnToPrevious) {
                    drawDigitText();
                    fullRedraw = false;
                } else {    // flash the panel before the text is shown
                    --flashCount;
                    returnToPrevious = true;
                    if (flashCount < 0) {
                        returnToPrevious = false;
                        drawDigitText();
                        fullRedraw = false;
                    } else {
                        fullRedraw = true;
                        if ((flashCount % 2) == 0) {
                            graphics.setColor(0xFFE1AB);
                            graphics.setClip(0, 0, 176, 27);
                            graphics.fillRect(0, 0, 176, 27);
                        } else {
                            drawHeaderStripes(0x600000);
                        }
                    }
                }
            } else if (textVisible) {
                if (!resultShown) {
                    drawTextLine(line, 0, 6, 88, 10, 17);
                } else {
                    // The second line of the pair must already be queued.
                    String nextLine = (String) messages.elementAt(1);
                    drawTitledValue(indentLevel, line, nextLine);
                }
                fullRedraw = false;
            }
        }

        // Mode 23 freezes the display timer while the blink countdown keeps running.
        if (screenId != 23)
            missCount += frameDelta;
        // Reaching 0 ends the blink period and switches to -1, meaning no blinking.
        if (actionCode == 0) {
            actionCode = -1;
        } else {
            actionCode -= frameDelta;
            if (actionCode < 0)
                actionCode = 0;
            else
                return;
        }
    }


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
                leftDist = intSqrt((tileX - 51) * (tileX - 47 + 4) + (tileY - 254) * (tileY - 254));
            }
            else if (tileX > 98) {
                rightDist = intSqrt((tileX - 113) * (tileX - 109) + (tileY - 254) * (tileY - 254));
            }
        }
        else if (tileY < 129 && tileY > 86 && tileX > 71 && tileX < 109) {
            midDist = intSqrt((tileX - 90) * (tileX - 84) + (tileY - 103) * (tileY - 103));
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
        if (GameEngine.needsRedraw) {
            if (id == 0) {
                GameEngine.velX[id] = 0;
                GameEngine.velY[id] = 0;
            }
            // While attacking, keys move the unit directly by 192 units, three cells, per frame.
            // Only unit 0 has its velocity cleared.
            if (GameEngine.pressedKeys[3] > 0) {
                GameEngine.posX[id] -= 192;
            }
            else if (GameEngine.pressedKeys[4] > 0) {
                GameEngine.posX[id] += 192;
            }
            if (GameEngine.pressedKeys[1] > 0) {
                GameEngine.posY[id] -= 192;
            }
            else if (GameEngine.pressedKeys[2] > 0) {
                GameEngine.posY[id] += 192;
            }
            int newX = GameEngine.posX[id];
            int newY = GameEngine.posY[id];
            final int hit;
            switch (hit = checkTile(GameEngine.actorPhase[id], newX, newY, id)) {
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
                    if (GameEngine.pushX == 0 && GameEngine.pushY == 0) {
                        GameEngine.pushY = -5;
                    }
                    final int angle = atan2Angle(GameEngine.pushX, GameEngine.pushY);
                    int stepX = lookupCos(angle);
                    int stepY = lookupSin(angle);
                    // Hit 18 pushes toward -x one unit per step. The loop below ends only when
                    // processTile returns 0.
                    if (hit == 18) {
                        stepX = -1;
                        stepY = 0;
                    }
                    // Push the unit out of the obstacle
                    while (checkTile(GameEngine.actorPhase[id], newX, newY, id) != 0) {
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
        // pairSlots holds one (x, y) glide target per unit, at indices id*2 and id*2+1; -1 in
        // either slot means no target.
        if (GameEngine.pairSlots[id << 1] != -1 && GameEngine.pairSlots[(id << 1) + 1] != -1) {
            GameEngine.actorSpeed[id] = 0;
            applyVelocity(id);
            final int dx = GameEngine.posX[id] - GameEngine.pairSlots[id << 1];
            final int dy = GameEngine.posY[id] - GameEngine.pairSlots[(id << 1) + 1];
            if (dx == 0 && dy == 0) {
                GameEngine.pairSlots[id << 1] = -1;
                GameEngine.pairSlots[(id << 1) + 1] = -1;
            }
            else {
                // Steps of 63 stay below the 64-unit snap window, so a glide never overshoots; dx
                // 200 goes to 137, then 74, then 11, then snaps. The target is reset to -1 only on
                // the frame after both axes match exactly.
                if (Math.abs(dx) <= 64) {
                    GameEngine.posX[id] = GameEngine.pairSlots[id << 1];
                }
                else if (dx > 0) {
                    GameEngine.posX[id] -= 63;
                }
                else if (dx < 0) {
                    GameEngine.posX[id] += 63;
                }
                if (Math.abs(dy) <= 64) {
                    GameEngine.posY[id] = GameEngine.pairSlots[(id << 1) + 1];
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
        if (id > 0 && (GameEngine.waitSpriteId & 0x4) != 0x0) {
            noGravity = true;
        }
        if (GameEngine.playerTimes[id] != -1L) {
            // timers[id] is -1 when idle; it is set on a fast launch and reset once 315 ms have
            // passed.
            if (GameEngine.currentTime - GameEngine.playerTimes[id] < 315L) {
                noGravity = true;
            }
            else {
                GameEngine.playerTimes[id] = -1L;
            }
        }
        // unlocked skips gravity for one frame only, since it is cleared right after.
        if (!noGravity && !GameEngine.unlocked[id]) {
            if (GameEngine.actorFlags[id] || GameEngine.actorBlocked[id]) {
                GameEngine.velY[id] += GameEngine.frameScale * 11200 >> 12;
            }
            else {
                if (GameEngine.playState != 1 && GameEngine.eventTimers[20] > 0 && GameEngine.keyHeld) {
                    // Shifts apply left to right, so this is exactly twice the normal 25600 step.
                    GameEngine.velY[id] += GameEngine.frameScale * 25600 << 1 >> 12;
                }
                else {
                    GameEngine.velY[id] += GameEngine.frameScale * 25600 >> 12;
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
        int moveX = GameEngine.velX[id] * GameEngine.frameScale + 4095 >> 12;
        int moveY = GameEngine.velY[id] * GameEngine.frameScale + 4095 >> 12;
        final int cellX = x >> 6;
        final int cellY = y >> 6;
        // && binds tighter than ||, so this holds in two cases. One is below cell y 153 with
        // dirState 0 on the unit's side, where cell x 88 splits side 0 from side 1. The other is
        // above cell y 150 with dirState[1] 0. The parking checks below run only after this has
        // been false for 1000 ms.
        if ((GameEngine.posX[id] >> 6 <= 88 && GameEngine.dirState[0] == 0 || GameEngine.posX[id] >> 6 > 88 && GameEngine.dirState[1] == 0) && GameEngine.posY[id] >> 6 > 153
                || GameEngine.posY[id] >> 6 < 150 && GameEngine.dirState[1] == 0) {
            GameEngine.lastChangeTimes[id] = GameEngine.currentTime;
        }
        if (GameEngine.currentTime - GameEngine.lastChangeTimes[id] >= 1000L) {
            // Each parking box contains its own target, 5760>>6 = 90 and 6656>>6 = 104. At the
            // exact spot the unit is held still. Otherwise, if moving slowly, a glide target is
            // set and the pairSlots branch moves it from the next frame on.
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
                    GameEngine.pairSlots[id << 1] = 5760;
                    GameEngine.pairSlots[(id << 1) + 1] = 6656;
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
                    GameEngine.pairSlots[id << 1] = 7168;
                    GameEngine.pairSlots[(id << 1) + 1] = 16320;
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
                    GameEngine.pairSlots[id << 1] = 3392;
                    GameEngine.pairSlots[(id << 1) + 1] = 16320;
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
            checkTile(GameEngine.actorPhase[id], GameEngine.posX[id], GameEngine.posY[id], id);
            return;
        }
        final int dirStepX = lookupCos(GameEngine.angleValues[id]);
        final int dirStepY = lookupSin(GameEngine.angleValues[id]);
        final int targetX = x + moveX;
        final int targetY = y + moveY;
        // Speed is kept in 1/64 units and scaled by score as 12-bit fixed point, rounding up;
        // speed 2560 with score 4096 gives 40 steps.
        int steps = (GameEngine.actorSpeed[id] >> 6) * GameEngine.frameScale + 4095 >> 12;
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
            if ((done = (hit = checkTile(GameEngine.actorPhase[id], x, y, id)) == 0 && steps > 0 ? 0 : 1) == 0) {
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
                    GameEngine.pushX += 2;
                    GameEngine.pushY--;
                }
                if (hit == 12) {
                    GameEngine.pushX -= 2;
                    GameEngine.pushY--;
                }
                if (hit == 11) {
                    GameEngine.pushY += 3;
                }
                if (GameEngine.pushX == 0 && GameEngine.pushY == 0) {
                    GameEngine.pushY = 1;
                }
                // Elapsed time here uses previousTime. The ±2 codes also need
                // speed of at least 2560. A firing case turns the heading, keeps 30% of speed
                // (5000 becomes 1500) and clears collisionFlags so it fires once.
                final long elapsed = GameEngine.previousTime - GameEngine.lastScoreTime[id];
                final int delay = (GameEngine.posY[id] >> 6 >= 147) ? 300 : 470;
                if ((GameEngine.collisionFlags == 2 && elapsed > delay && GameEngine.actorSpeed[id] >= 2560) || (GameEngine.collisionFlags == 1 && elapsed > delay)) {
                    if (GameEngine.collisionFlags == 1) {
                        GameEngine.angleValues[id] = 160;
                    }
                    else if (GameEngine.collisionFlags == 2) {
                        GameEngine.angleValues[id] = 224;
                    }
                    GameEngine.actorSpeed[id] = GameEngine.actorSpeed[id] * 3 / 10;
                    applyVelocity(id);
                    GameEngine.collisionFlags = 0;
                }
                else if ((GameEngine.collisionFlags == -2 && elapsed > delay && GameEngine.actorSpeed[id] >= 2560) || (GameEngine.collisionFlags == -1 && elapsed > delay)) {
                    if (GameEngine.collisionFlags == -1) {
                        GameEngine.angleValues[id] = 224;
                    }
                    else if (GameEngine.collisionFlags == -2) {
                        GameEngine.angleValues[id] = 160;
                    }
                    GameEngine.actorSpeed[id] = GameEngine.actorSpeed[id] * 3 / 10;
                    GameEngine.collisionFlags = 0;
                    applyVelocity(id);
                }
                else {
                    deflectActor(id, atan2Angle(GameEngine.pushX, GameEngine.pushY), hit);
                }
                final int bounceAngle = atan2Angle(GameEngine.pushX, GameEngine.pushY);
                final int bounceX = lookupCos(bounceAngle);
                final int bounceY = lookupSin(bounceAngle);
                while (checkTile(GameEngine.actorPhase[id], x, y, id) != 0) {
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
                final int weight = GameEngine.menuPage;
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
                    GameEngine.playerTimes[id] = GameEngine.currentTime;
                }
                applyVelocity(id);
                GameEngine.posX[id] = GameEngine.hitX >> 2;
                GameEngine.posY[id] = GameEngine.hitY >> 2;
                storeFinalPosition(id, x, y, hit);
                // x and y are re-read from finalPosX and finalPosY after storeFinalPosition, and the
                // final store writes these values.
                x = GameEngine.finalPosX;
                y = GameEngine.finalPosY;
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
                storeFinalPosition(id, x, y, hit);
                x = GameEngine.finalPosX;
                y = GameEngine.finalPosY;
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
                    GameEngine.velX[id] += GameEngine.frameScale * 25600 >> 12;
                    if (GameEngine.velX[id] > 0) {
                        GameEngine.velX[id] = 0;
                    }
                    updateVelocity(id);
                }
            }
            else if (GameEngine.velX[id] > 0 && GameEngine.velY[id] < 0) {
                GameEngine.velX[id] -= GameEngine.frameScale * 25600 >> 12;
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
                    GameEngine.velX[id] += GameEngine.frameScale * 25600 >> 12;
                }
                else {
                    GameEngine.velX[id] += GameEngine.frameScale * 10240 >> 12;
                }
                GameEngine.velY[id] += GameEngine.frameScale * 10240 >> 12;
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
                    GameEngine.velX[id] -= GameEngine.frameScale * 25600 >> 12;
                }
                else {
                    GameEngine.velX[id] -= GameEngine.frameScale * 10240 >> 12;
                }
                GameEngine.velY[id] += GameEngine.frameScale * 10240 >> 12;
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
     * result 1. Only results 10 and 1 write collisionFlags, negative for side 0 and positive for side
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
                GameEngine.collisionFlags = ((side == 0) ? -2 : 2);
            }
            else {
                result = 0;
            }
        }
        else if ((tileType == 2 || tileType == 5) && GameEngine.dirState[side] <= 0) {
            result = 1;
            GameEngine.collisionFlags = ((side == 0) ? -1 : 1);
        }
        else {
            result = 0;
        }
        return result;
    }


    /**
     * Keeps the ball's position after a flipper or kicker response (posX, posY of the ball) in
     * the pair that updateUnit reads back as its final position.
     */
    private static void storeFinalPosition(final int id, final int x, final int y, final int hit) {
        GameEngine.finalPosX = GameEngine.posX[id];
        GameEngine.finalPosY = GameEngine.posY[id];
    }


// vertical three-colour gradient, drawn in bands of 5 pixels
private static void drawGradient(Graphics graphics, int topColor, int middleColor, int bottomColor, boolean keepClip, int fromY, int toY)
{
int color;
if(!keepClip)
{
graphics.setClip(0, 0, 176, 208);
}
// Both ends are rounded down to a multiple of 5. The band starting at toY is still drawn, so
// pixels up to toY + 4 are filled.
fromY /= 5;
fromY *= 5;
toY /= 5;
toY *= 5;
for(int y = fromY; y <= toY; y += 5)
{
// Above y = 104 the colour blends from top to middle, below it from middle to bottom. At y = 52
// the result is half topColor and half middleColor.
if(y < 104)
{
color = (((middleColor >> 16 & 0xFF) * y / 104) + (((topColor >> 16 & 0xFF) * (104 - y)) / 104) << 16) |
(((middleColor >> 8 & 0xFF) * y / 104) + (((topColor >> 8 & 0xFF) * (104 - y)) / 104) << 8) |
(((middleColor & 0xFF) * y) / 104 + (((topColor & 0xFF) * (104 - y)) / 104));
}
else
{
color = (((bottomColor >> 16 & 0xFF) * (y - 104)) / 104 + (((middleColor >> 16 & 0xFF) * (208 - y)) / 104) << 16) |
(((bottomColor >> 8 & 0xFF) * (y - 104)) / 104 + (((middleColor >> 8 & 0xFF) * (208 - y)) / 104) << 8) |
(((bottomColor & 0xFF) * (y - 104)) / 104 + (((middleColor & 0xFF) * (208 - y)) / 104));
}
// The alpha byte is forced opaque.
graphics.setColor(0xFF000000 | color);
graphics.fillRect(0, y, 176, 5);
}
}


private static void updateCamera()
{
if(actorCount > 0)
{
int targetY;
if((actorCount <= 1) || ((stateFlags & 4) != 0))
{
// Positions carry 6 fractional bits. With several actors, and bit 4 of stateFlags clear, the
// camera follows the lowest one (largest posY).
targetY = posY[0] >> 6;
}
else
{
targetY = posY[0] >> 6;
for(int i = 1; i < actorCount; i++)
{
targetY = Math.max(posY[i] >> 6, targetY);
}
}
if((posY[0] != lastTrackPosition) || ((actorCount > 1) && ((stateFlags & 4) == 0)))
{
if(targetY > cameraX + (176 / 2))
{
// Both branches give cameraX = targetY - 88, which centres the target on the 176-pixel-wide
// screen.
cameraX += targetY - (cameraX + (176 / 2));
}
else if(targetY < cameraX + (176 / 2))
{
cameraX += targetY - (cameraX + (176 / 2));
}
// cameraX is kept within 2 to 122.
if(cameraX > 63 + 59)
{
cameraX = 63 + 59;
}
else if(cameraX < 1 + 1)
{
cameraX = 1 + 1;
}
// move cameraScrollY part of the way toward cameraX, limited to maxStep per call
int maxStep = (180 * frameScale) >> 12;
// The weights 102 and 154 add up to 256, so one call moves cameraScrollY about 40% of the way to
// cameraX. For example, with cameraX at 100 and cameraScrollY at 0, step is 39.
int step = (((cameraX * 102) + (cameraScrollY * 154)) >> 8) - cameraScrollY;
if(step < -maxStep)
{
step = -maxStep;
}
else if(step > maxStep)
{
step = maxStep;
}
cameraScrollY += step;
}
}
// Shaking lasts while currentTime is before lastInputTime. Direction 1 shakes right only and -1
// left only; any other direction value leaves the offsets as they were.
if(currentTime < lastInputTime)
{
if(shakeDirection == 0)
{
offsetX = 0 + randomRange(-shakeRangeX, shakeRangeX);
offsetY = cameraScrollY + randomRange(-shakeRangeY, shakeRangeY);
}
else if(shakeDirection == 1)
{
offsetX = 0 + randomRange(0, shakeRangeX);
offsetY = cameraScrollY + randomRange(-shakeRangeY, shakeRangeY);
}
else if(shakeDirection == -1)
{
offsetX = 0 + randomRange(-shakeRangeX, 0);
offsetY = cameraScrollY + randomRange(-shakeRangeY, shakeRangeY);
}
}
else
{
offsetY = cameraScrollY;
offsetX = 0;
}
// offsetY is kept within 0 to 118.
if(offsetY < 0)
{
offsetY = 0;
}
if(offsetY > 118)
{
offsetY = 118;
}
lastTrackPosition = posY[0];
}


private static void loadPakSections(int aSectionId)
{
loadPak(textPakPath);
seekResource(aSectionId);
try
{
// Counts are 16-bit little-endian and cast to short, so a value of 0x8000 or more becomes negative
// and the array allocation throws. Read errors are swallowed, closeResource still runs, and the
// table may then be only partly filled.
int size = (short) ((dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
if(stringTable != null)
{
for(int i = 0; i < sectionCount; i++)
{
stringTable[i] = null;
}

stringTable = null;
}
sectionCount = size;
if(stringTable != null)
{
stringTable = null;
}
stringTable = new byte[sectionCount][];
for(int i = 0; i < sectionCount; i++)
{
size = (short) ((dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8));
if(stringTable[i] != null)
{
stringTable[i] = null;
}
stringTable[i] = new byte[size];
readBytes(stringTable[i], 0, size);
}
}
catch(Exception exception)
{
}
closeResource();
System.gc();
}


private static long readLong(byte[] aBuffer, int aOffset)
{
// Big-endian. The buffer needs at least eight bytes from aOffset onward.
long l1 = ((long) (aBuffer[aOffset + 0] & 0xFF)) << 56;
long l2 = ((long) (aBuffer[aOffset + 1] & 0xFF)) << 48;
long l3 = ((long) (aBuffer[aOffset + 2] & 0xFF)) << 40;
long l4 = ((long) (aBuffer[aOffset + 3] & 0xFF)) << 32;
long l5 = ((long) (aBuffer[aOffset + 4] & 0xFF)) << 24;
long l6 = ((long) (aBuffer[aOffset + 5] & 0xFF)) << 16;
long l7 = ((long) (aBuffer[aOffset + 6] & 0xFF)) << 8;
long l8 = ((long) (aBuffer[aOffset + 7] & 0xFF));
return l1 | l2 | l3 | l4 | l5 | l6 | l7 | l8;
}


private static boolean clearLevelRecord(int levelToClear)
{
RecordStore recordStore = null;
boolean cleared = true;
try
{
recordStore = RecordStore.openRecordStore("KingKongPinball" ,
true);
RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
int currId = re.nextRecordId();
byte[] data = recordStore.getRecord(currId);
levelToClear--;
// Each level owns a 119-byte slot starting at byte 234, with levels counted from 1: level 1 starts
// at 234 and level 2 at 353. Only the first 87 bytes of the slot are cleared.
int j = levelToClear * 119 + 234;
for(int i = 0; i < 87; i++)
{
data[j + i] = 0x0;
}
recordStore.setRecord(currId, data, 0, data.length);
}
catch(Exception exception)
{
cleared = false;
}
try
{
if(recordStore != null)
{
recordStore.closeRecordStore();
}
}
catch(Exception exception1)
{
}
System.gc();
return cleared;
}


/**
 * Multi-byte values are stored big-endian. The layout must stay in step with readSaveState.
 * Returns the offset just past the last byte written.
 */
private static int writeSaveState(byte[] aBuffer, int aOffset)
{
aBuffer[aOffset++] = (byte) (savedCounter >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (savedCounter >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (savedCounter >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (savedCounter >>> 0 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 56 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 48 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 40 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 32 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (nextBonusScore & 0xFF);
aBuffer[aOffset++] = actionCounter;
aBuffer[aOffset++] = scoreSlot;
for(int i = 0; i < 7; i++)
{
aBuffer[aOffset++] = (byte) (scores[i] >>> 56 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 48 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 40 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 32 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (scores[i] & 0xFF);
}
aBuffer[aOffset++] = roundIndex;
aOffset = writeSlots(aBuffer, writeStatus(aBuffer, aOffset));
aBuffer[aOffset++] = shieldOn ? (byte) 1 : 0;
aBuffer[aOffset++] = savedShieldOn ? (byte) 1 : 0;
aBuffer[aOffset++] = (byte) (ammo2 >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (ammo2 >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (ammo2 >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (ammo2 & 0xFF);
aBuffer[aOffset++] = hasStarted ? (byte) 1 : 0;
aBuffer[aOffset++] = (byte) (fuel >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (fuel >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (fuel >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (fuel & 0xFF);
aOffset = saveSlots(aBuffer, aOffset);
aBuffer[aOffset++] = bossIntro ? (byte) 1 : 0;
aBuffer[aOffset++] = tutorialMode ? (byte) 1 : 0;
aBuffer[aOffset++] = multiplierStep;
aOffset = saveMenuState(aBuffer, saveFeatures(aBuffer, aOffset));
return aOffset;
}


/**
 * Fields must be read in exactly the order writeSaveState writes them, or every later field is
 * shifted.
 */
private static int readSaveState(byte[] aBuffer, int aOffset)
{
savedCounter = (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF) << 0));
nextBonusScore = readLong(aBuffer, aOffset);
aOffset += 8;
actionCounter = aBuffer[aOffset++];
scoreSlot = aBuffer[aOffset++];

for(int i = 0; i < 7; i++)
{
scores[i] = readLong(aBuffer, aOffset);
aOffset += 8;
}
roundIndex = aBuffer[aOffset++];
aOffset = readSlots(aBuffer, readStatus(aBuffer, aOffset));
shieldOn = (aBuffer[aOffset++] == 1);
savedShieldOn = (aBuffer[aOffset++] == 1);
ammo2 = (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF)));
hasStarted = (aBuffer[aOffset++] == 1);
fuel = (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF)));
aOffset = loadSlots(aBuffer, aOffset);
bossIntro = (aBuffer[aOffset++] == 1);
tutorialMode = (aBuffer[aOffset++] == 1);
multiplierStep = aBuffer[aOffset++];
aOffset = loadMenuState(aBuffer, loadFeatures(aBuffer, aOffset));
return aOffset;
}


private static int writeLanguageIndex(byte[] aBuffer, int aOffset)
{
aBuffer[aOffset] = (byte) (iLanguageSelected);
return aOffset;
}


private static int readLanguageIndex(byte[] aBuffer, int aOffset)
{
iLanguageSelected = aBuffer[aOffset];
textPakPath="/TEXT_"+languageCodes[iLanguageSelected].toUpperCase()+".pak";
return aOffset;
}


/**
 * Serializing writes the settings, the high scores and, unless levelIndex is -1, one level slot
 * into record 1. Loading reads them back. Any failure deletes the whole store, restores the
 * defaults and writes a fresh header-only record.
 */
private static void syncHighScores(boolean serialize, int levelIndex)
{
boolean isResetNeeded = false;
String recordName = new String("KingKongPinball");
RecordStore recordStore = null;
int offset = 0;
byte nameBytes[] = {0, 0, 0};
if(serialize)
{
try
{
recordStore = RecordStore.openRecordStore(recordName, true);
byte work[] = null;
try
{
work = recordStore.getRecord(1);
}
catch(Exception exception)
{
}
if(work == null)
{
work = new byte[472];
}
if(highScores == null)
{
highScores = null;
highScores = new long[3];
highScoreNames = null;
highScoreNames = new String[3];

//set default high score
highScores[0] = 1250000;
highScores[1] = 10000000;
highScores[2] = 35000000;
highScoreNames[0] = new String("AAA");
highScoreNames[1] = new String("BBB");
highScoreNames[2] = new String("CCC");
}

// Header layout: byte 0 is volume, byte 1 is the music flag, byte 2 is the language index, and
// bytes 3 to 26 are three big-endian longs. Names sit separately at byte 216, three bytes each.
work[offset++] = (byte) (volume & 0xFF);
work[offset++] = (byte) (musicOn ? 1 : 0);
// This returns the same offset it was given, so the post-increment here is what moves past the
// language byte.
writeLanguageIndex(work,offset++);
for(int i = 0; i < 3; i++)
{
work[offset++] = (byte) (highScores[i] >>> 56 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 48 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 40 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 32 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 24 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 16 & 0xFF);
work[offset++] = (byte) (highScores[i] >>> 8 & 0xFF);
work[offset++] = (byte) (highScores[i] & 0xFF);
}
for(int i = 0; i < 3; i++)
{
int k = 216 + i * 3;
for(int m = 0; m < 3; m++)
{
// Each name must have at least three characters, and only the low byte of each char is stored.
work[k + m] = (byte) highScoreNames[i].charAt(m);
}
}

// The parameter shadows the static levelIndex; -1 means only the header is written.
if(levelIndex != -1)
{
levelIndex--;
int j = levelIndex * 119 + 234;
j = writeFlags(work, j);
j = writeSaveState(work, j);
}
if(recordStore.getNumRecords() == 0)
{
recordStore.addRecord(work, 0, work.length);
}
else
{
recordStore.setRecord(1, work, 0, work.length);
}
recordStore.closeRecordStore();
recordStore = null;
System.gc();
}
catch(Exception exception1)
{
isResetNeeded = true;
}
}
else
{
try
{
recordStore = RecordStore.openRecordStore(recordName, true);

if(recordStore.getNumRecords() == 0)
{
isResetNeeded = true;
}
else
{
byte work[] = recordStore.getRecord(1);
// A record shorter than the 472 bytes that serializing always writes is treated as corrupt and
// dropped.
if(work.length < 472)
{
recordStore.deleteRecord(1);
isResetNeeded = true;
}
else
{
volume = (work[offset++] & 0xFF);
setVolume(volume);
musicOn = (work[offset++] == 1);
if(highScores == null)
{
highScores = null;
highScores = new long[3];
highScoreNames = null;
highScoreNames = new String[3];
}
// An index outside 0 to 5 throws here, which lands in the reset path.
readLanguageIndex(work, offset++);
for(int i = 0; i < 3; i++)
{
highScores[i] = readLong(work, offset);
offset += 8;
}
for(int i = 0; i < 3; i++)
{
int k = 216 + i * 3;
for(int j = 0; j < 3; j++)
{
nameBytes[j] = work[k + j];
}
highScoreNames[i] = null;
highScoreNames[i] = new String(nameBytes);
}
if(levelIndex != -1)
{
levelIndex--;
int j = levelIndex * 119 + 234;
j = readFlags(work, j);
j = readSaveState(work, j);
}
}
}
recordStore.closeRecordStore();
recordStore = null;
System.gc();
}
catch(Exception exception)
{
isResetNeeded = true;
}
}
if(isResetNeeded)
{
try
{
if(recordStore != null)
{
recordStore.closeRecordStore();
RecordStore.deleteRecordStore(recordName);
}
}
catch(Exception exception)
{
}
volume = 99;
musicOn = true;
if(highScores == null)
{
highScores = null;
highScores = new long[3];
//set default high score
highScores[0] = 1250000;
highScores[1] = 10000000;
highScores[2] = 35000000;
highScoreNames = null;
highScoreNames = new String[3];
highScoreNames[0] = new String("AAA");
highScoreNames[1] = new String("BBB");
highScoreNames[2] = new String("CCC");
}
syncHighScores(true, -1);
}
}


private static void releaseImageNow(int aImageId)
{
releaseImage(aImageId, true);
}


private static void releaseImage(int aImageId, boolean callGc)
{
// The garbage collector runs only when something was actually released.
if(images[aImageId] != null)
{
images[aImageId] = null;
if(callGc)
{
System.gc();
}
}
}


private static int loadImage(String pakName, int imageId, int imageIndexInPak, int imageFrameId)
{
return loadImage(pakName, imageId, imageIndexInPak, imageFrameId, true, true);
}


private static int loadImage(String pakName, int imageId, int imageIndexInPak, int imageFrameId, boolean loadPack, boolean close)
{
return loadImage(pakName, imageId, imageIndexInPak, imageFrameId, loadPack, close, false);
}


/**
 * Returns 1 on success or when the slot is already filled (nothing is read then), and -1 on any
 * short read or exception.
 */
private static int loadImage(String pakName, int imageId, int imageIndexInPak, int imageFrameId, boolean loadPack, boolean close, boolean skipSpare)
{
try
{
if(images[imageId] != null)
{
return 1;
}
if(loadPack)
{
loadPak(pakName);
}
openResourceAt(imageIndexInPak, skipSpare);
int sizeofSprite = 0;
sizeofSprite = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
int sizeofPalette = 0;
sizeofPalette = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
int sizeofFrameIndex = 0;
sizeofFrameIndex = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
// The buffer is laid out as sprite bytes, then one frame-index entry, then the palette. The
// palette is read into its final place before the frame entry is located.
byte buffer[] = new byte[sizeofSprite + sizeofFrameIndex + sizeofPalette];
if(readBytes(buffer, 0, sizeofSprite) != sizeofSprite)
{
return -1;
}
if(readBytes(buffer, sizeofSprite + sizeofFrameIndex, sizeofPalette) != sizeofPalette)
{
return -1;
}
int frames = 0;
frames = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8);
// A frame id equal to the frame count is still accepted.
if(frames < imageFrameId)
{
return -1;
}
if(imageFrameId != 0)
{
skipBytes(imageFrameId * sizeofFrameIndex);
}
if(readBytes(buffer, sizeofSprite, sizeofFrameIndex) != sizeofFrameIndex)
{
return -1;
}
// With close false the stream stays open so the next loadImage call can read on without reloading
// the pak.
if(close)
{
closeResource();
}
images[imageId] = Image.createImage(buffer, 0, sizeofSprite + sizeofFrameIndex + sizeofPalette);
if(close)
{
System.gc();
}
}
catch(Exception exception)
{
return -1;
}
return 1;
}


private static boolean loadMathTables()
{
try
{
loadPak("/MATH.pak");
seekResource(0);
cosTable = new byte[257];
for(int p = 0; p < 257; p++)
{
// Entries are 4-byte little-endian ints. Shifting left 6 and then right 8 divides by 4 before the
// cast, so for example 400 becomes 25600 >> 8, which is 100.
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
cosTable[p] = (byte) (tmp << 6 >> 8);
}
closeResource();

// Each table reopens the pak and seeks its own section, 0 to 3 in order.
loadPak("/MATH.pak");
seekResource(1);
sinTable = new byte[257];
for(int p = 0; p < 257; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
sinTable[p] = (byte) (tmp << 6 >> 8);
}
closeResource();

loadPak("/MATH.pak");
seekResource(2);
logTable = new short[257];
for(int p = 0; p < 257; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
logTable[p] = (short) (tmp << 6 >> 8);
}
closeResource();

loadPak("/MATH.pak");
seekResource(3);
sqrtTable = new short[257];
for(int p = 0; p < 256; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
sqrtTable[p] = (short) tmp;
}
closeResource();
}
catch(Exception exception)
{
return false;
}
System.gc();
return true;
}


private static int distanceSquared(int aX, int aY)
{
// No square root is taken. Components larger than 46340 in magnitude overflow int.
return aX * aX + aY * aY;
}


    /**
     * Returns min to max-1 when max is above min, and max when they are equal. The random draw is
     * kept in the shared randomTemp field.
     */
    private static int randomRange(int min, int max) {
        if (max != min) {
            randomTemp = random.nextInt();
            if (randomTemp < 0)
                randomTemp *= -1;
            return min + randomTemp % (max - min);
        } else {
            return max;
        }
    }


    /**
     * The index is masked to 0..255, so sinTable needs 256 entries. The signed byte gives a result
     * in -128..127.
     */
    private static int lookupSin(int index) {
        return sinTable[index & 255];
    }


    /**
     * The same masking as lookupSin applies, so cosTable needs 256 entries.
     */
    private static int lookupCos(int i) {
        return cosTable[i & 255];
    }


    // rational approximation between from and to for a ratio t in 8.8 fixed point
    private static int atanApprox(int from, int to, int t) {
        if (t <= 256)
            return from + (t << 8) / (1536 + ((432 * t * t) >> 16));
        else
            return to - (int) (((long) t << 8) / (432 + (((long) t * t * 6) >> 8)));
    }


    /**
     * Returns an angle on a 256-step circle with 64 per quadrant: +x is 0, +y 64, -x 128, -y 192,
     * and the origin 0. Every branch passes |y|*256/|x| to atanApprox, so y<<8 needs |y| below
     * 2^23.
     */
    private static int atan2Angle(int x, int y) {
        if (x > 0) {
            if (y > 0)
                return atanApprox(0, 64, (y << 8) / (x));
            if (y == 0)
                return 0;
            return 256 - atanApprox(0, 64, -(y << 8) / (x));
        }
        if (x == 0) {
            if (y > 0)
                return 64;
            if (y == 0)
                return 0;
            return 192;
        } else {
            if (y > 0)
                return 128 - atanApprox(0, 64, -(y << 8) / (x));
            if (y == 0)
                return 128;
            return atanApprox(128, 192, (y << 8) / (x));
        }
    }


    // table lookup, the index and result scaled by the magnitude of the argument
    private static int intSqrt(int a) {
        if (a >= 0x10000) {
            if (a >= 0x1000000) {
                if (a >= 0x10000000) {
                    if (a >= 0x40000000)
                        return sqrtTable[a >> 24] << 8;
                    return sqrtTable[a >> 22] << 7;
                }
                if (a >= 0x4000000)
                    return sqrtTable[a >> 20] << 6;
                return sqrtTable[a >> 18] << 5;
            }
            if (a >= 0x100000) {
                if (a >= 0x400000)
                    return sqrtTable[a >> 16] << 4;
                return sqrtTable[a >> 14] << 3;
            }
            if (a >= 0x40000)
                return sqrtTable[a >> 12] << 2;
            return sqrtTable[a >> 10] << 1;
        }
        if (a >= 256) {
            if (a >= 4096) {
                if (a >= 16384)
                    return sqrtTable[a >> 8];
                return sqrtTable[a >> 6] >> 1;
            }
            if (a >= 1024)
                return sqrtTable[a >> 4] >> 2;
            return sqrtTable[a >> 2] >> 3;
        }
        if (a >= 0)
            return sqrtTable[a] >> 4;
        return 0;
    }


    /**
     * Setting animationFinished and canProceed stops advanceAnimation until startSprite runs again.
     */
    private static void resetPlayback() {
        animationFinished = true;
        frameIndex = 0;
        dataPos = 0;
        canProceed = true;
        displayState2 = -1;
        currentTrack = 0;
        for (int i = 0; i < 5; i++)
            eventState[i] = 0;
    }


    private static void startAnimation(int dataPos, int x, int y, int cellW, int cellH, int stepX, int stepY) {
        viewX = x;
        viewY = y;
        GameEngine.cellW = cellW;
        GameEngine.cellH = cellH;
        cellStepX = stepX;
        cellStepY = stepY;
        loadFrameHeader(dataPos);
    }


    /**
     * The header is three little-endian 16-bit values: frame count, then grid width and height in
     * cells. frameDelay starts at 66 so the first frame is due at once, and lastFrameIndex -1 lets
     * frame 0 pass the repeat check in advanceAnimation. For the clip, 20 cells at a step of 4
     * give 80 pixels.
     */
    private static void loadFrameHeader(int off) {
        frameIndex = 0;
        animationFinished = false;
        frameDelay = 66;
        lastFrameIndex = -1;
        dataPos = off;
        frameCount = frameData[dataPos++] & 0xFF;
        frameCount |= (frameData[dataPos++] & 0xFF) << 8;
        widthTiles = frameData[dataPos++] & 0xFF;
        widthTiles |= (frameData[dataPos++] & 0xFF) << 8;
        heightTiles = frameData[dataPos++] & 0xFF;
        heightTiles |= (frameData[dataPos++] & 0xFF) << 8;
        clipW = widthTiles * cellStepX;
        clipH = heightTiles * cellStepY;
    }


    private static void playFrame() {
        graphics.setClip(viewX, viewY, clipW, clipH);
        // Past the last frame, only the end is flagged and no data is read.
        if (!(frameIndex < frameCount)) {
            animationFinished = true;
            lastFrameIndex = frameIndex;
            frameIndex--;
            return;
        }
        int op = frameData[dataPos++] & 0xFF;
        switch (op) {
            case 0:
            default:
                break;

            // Sparse cells: a 16-bit count, then per byte the top two bits pick one of four colors
            // and the low six advance the cursor 0..63 cells. An advance wraps at most one row:
            // with width 10 and cursor 8, an advance of 5 lands on column 3 of the next row.
            case 3:
                int cellCount = frameData[dataPos++] & 0xFF;
                for (cellCount = cellCount | (frameData[dataPos++] & 0xFF) << 8, loadIdx = 0, colCursor = 0; cellCount-- > 0; ) {
                    cmdByte = frameData[dataPos++] & 0xFF;
                    graphics.setColor(colorTable[cmdByte >> 6]);
                    loadIdx += cmdByte & 0x3f;

                    if (loadIdx >= widthTiles) {
                        loadIdx = loadIdx - widthTiles;
                        colCursor++;
                    }
                    graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW, cellH);
                }
                break;

            // Runs use the same byte layout, but the low six bits are a run length painted from
            // the cursor and split at the row end. With width 10, cursor 7 and run 5, 3 cells are
            // painted, then 2 on the next row, leaving the cursor at 2.
            case 2:
                int runCount = frameData[dataPos++] & 0xFF;
                for (runCount = runCount | (frameData[dataPos++] & 0xFF) << 8, loadIdx = 0, colCursor = 0; runCount-- > 0; ) {
                    cmdByte = frameData[dataPos++] & 0xFF;
                    graphics.setColor(colorTable[cmdByte >> 6]);
                    int runLength = cmdByte & 0x3f;

                    if (loadIdx + runLength >= widthTiles) {
                        int cellsToRowEnd = widthTiles - loadIdx;
                        graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * cellsToRowEnd, cellH);
                        loadIdx = 0;
                        colCursor++;
                        runLength -= cellsToRowEnd;
                        graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * runLength, cellH);
                        loadIdx += runLength;

                        if (loadIdx >= widthTiles) {
                            int overflow = loadIdx - widthTiles;
                            loadIdx = 0;
                            colCursor++;
                            graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * overflow, cellH);
                            loadIdx += overflow;
                        }
                        continue;
                    }
                    graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * runLength, cellH);
                    loadIdx += runLength;
                }
                break;

            // The whole grid is filled in one color, using the index byte as read.
            case 1:
                graphics.setColor(colorTable[frameData[dataPos++]]);
                for (colCursor = 0; colCursor < heightTiles; colCursor++)
                    for (loadIdx = 0; loadIdx < widthTiles; loadIdx++)
                        graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW, cellH);
                break;
        }
        lastFrameIndex = frameIndex;
        frameIndex++;
        // Resetting the accumulator makes the next frame wait for another 66 units of frameDelta.
        frameDelay = 0;
        if (frameIndex >= frameCount)
            animationFinished = true;
    }


    /**
     * At off, seqData holds an entry count byte, then 4-byte little-endian offsets into frameData,
     * with entry n at off+4n+1. Playback starts at entry 0.
     */
    private static void startSprite(int off, int x, int y, int cellW, int cellH, int stepX, int stepY) {
        currentTrack = off;
        hasTouch = 0;
        canProceed = false;
        curSeqIndex = off;
        lastSeqIndex = -1;
        int pos = currentTrack + (hasTouch << 2);
        int start = seqData[pos + 1] & 0xFF;
        start |= (seqData[pos + 2] & 0xFF) << 8;
        start = start | (seqData[pos + 3] & 0xFF) << 16;
        start = start | (seqData[pos + 4] & 0xFF) << 24;
        startAnimation(start, x, y, cellW, cellH, stepX, stepY);
    }


    private static void updateAnimation() {
        advanceAnimation(0, -1);
    }


    /**
     * A frame is drawn only when 66 units have accumulated and it differs from the last one drawn.
     * The arguments are not read.
     */
    private static void advanceAnimation(int seq, int idx) {
        if (!canProceed) {
            if ((frameDelay >= 66)
                    && ((lastSeqIndex != hasTouch ||
                    curSeqIndex != currentTrack ||
                    lastFrameIndex != frameIndex))) {
                playFrame();

                if (animationFinished) {
                    lastSeqIndex = hasTouch;
                    hasTouch = (hasTouch + 1);

                    if (hasTouch >= seqData[currentTrack]) {
                        // past the last entry: the sequence holds the index to loop to, negative to stop
                        hasTouch = seqData[(currentTrack + (hasTouch << 2)) + 1];

                        if (hasTouch < 0) {
                            lastSeqIndex = -1;
                            canProceed = true;

                            return;
                        }
                    }

                    int pos = (currentTrack + (hasTouch << 2));

                    int start = seqData[pos + 1] & 0xFF;
                    start |= (seqData[pos + 2] & 0xFF) << 8;
                    start = start | (seqData[pos + 3] & 0xFF) << 16;
                    start = start | (seqData[pos + 4] & 0xFF) << 24;

                    loadFrameHeader(start);
                }
            } else {
                frameDelay += frameDelta;
            }
        }
    }


    /**
     * Returns 1 at once when the same package and resource are already loaded. The resource starts
     * with two little-endian 32-bit sizes, sequence data first, then frame data. currentPath must
     * be non-null before the first call.
     */
    private static int loadPackage(String path, int resIndex) {
        if (currentPath.compareTo(path) == 0 && loadedResIndex == resIndex)
            return 1;

        // The key is updated before reading, so after a short read (-1) or a caught exception, a
        // later call with the same arguments returns 1 without reloading.
        currentPath = path;
        loadedResIndex = resIndex;
        try {
            // Dropping the old buffers before gc lets their memory be reclaimed ahead of the new
            // allocations.
            frameData = null;
            seqData = null;
            System.gc();

            final int frSize, shSize;
            loadPak(path);
            seekResource(resIndex);

            shSize = dataStream.read() & 255 | (dataStream.read() & 255) << 8 | (dataStream
                    .read() & 255) << 16 | (dataStream.read() & 255) << 24;

            frSize = dataStream.read() & 255 | (dataStream.read() & 255) << 8 | (dataStream
                    .read() & 255) << 16 | (dataStream.read() & 255) << 24;

            if (frameData != null)
                frameData = null;
            frameData = new byte[frSize];

            if (seqData != null)
                seqData = null;
            seqData = new byte[shSize];

            if (readBytes(seqData, 0, shSize) != shSize) {
                return -1;
            }
            System.gc();

            if (readBytes(frameData, 0, frSize) != frSize) {
                return -1;
            }

            System.gc();

            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
        return 1;
    }


    /**
     * Statuses 1 and 2 show a sprite with a fixed number. Statuses 0 and 3..13 show
     * stringTable[19+status], so the table needs at least 33 entries. Any other status draws
     * nothing.
     */
    private static void playStage(int status) {
        switch (status) {
            default:
                return;
            case 1:
                backgroundSprite.animate(10, 4, 2, 3, 25, 0);
                putIntPos(750000L, false, 30);
                return;
            case 2:
                backgroundSprite.animate(10, 4, 2, 3, 25, 0);
                putIntPos(300000L, false, 30);
                return;
            case 0:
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
                renderMessage(new String(stringTable[19 + status]), 0, 0);
        }
    }


    private static void drawMessage(String str) {
        renderMessage(str, 0, -1);
    }


    /**
     * The text holds one or two lines, split at the first '\n'. Each line's first character is
     * skipped, the second is L, C or R, and the rest may hold up to five segments. "<dtext>" draws
     * text in font color 5+d and plain text uses 0, while a colorIndex other than -1 overrides
     * every segment. Each '<' needs a matching '>'.
     */
    private static void renderMessage(String str, int startY,
                                      int colorIndex) {
        String segments[][] = new String[2][];
        String plainLines[] = { "", "" };
        int alignments[] = new int[2];

        segments[0] = new String[5];
        segments[1] = new String[5];

        String lines[] = { null, null };
        int lineCount = 1;
        tick = str.indexOf('\n');
        if (tick >= 0) {
            lines[0] = str.substring(0, tick);
            lines[1] = str.substring(tick + 1, str.length());
            lineCount = 2;
        } else {
            lines[0] = str.substring(0, str.length());
        }
        tick = lineCount;

        // the second character of each line selects its alignment
        for (int i = 0; i < tick; i++) {
            charCode = lines[i].charAt(1);

            // A letter other than L, C or R keeps left alignment.
            if (charCode == 'L')
                alignments[i] = 0;

            if (charCode == 'C')
                alignments[i] = 1;

            if (charCode == 'R')
                alignments[i] = 2;
            lines[i] = lines[i].substring(2, lines[i].length());
        }

        // split each line into plain text and <...> segments
        for(int i = 0; i < tick; i++)
        {
            charCode = 0;
            animFrame2 = 0;
            int done = 0;
            do
            {
                if(done != 0) {
                    break;
                }
                attempts2 = lines[i].indexOf('<', animFrame2);
                if(attempts2 >= 0 && attempts2 != animFrame2) {
                    // The "0" prefix gives plain text color digit 0, matching the digit inside
                    // tags.
                    segments[i][charCode] = "0" + lines[i].substring(animFrame2, attempts2);
                    charCode++;
                    animFrame2 = attempts2;
                }

                if(attempts2 < 0) {
                    segments[i][charCode] = "0" + lines[i].substring(animFrame2, lines[i].length());
                    done = 1;
                } else {
                    tileAction = lines[i].indexOf('>', attempts2);
                    segments[i][charCode] = lines[i].substring(attempts2 + 1, tileAction);
                    charCode++;
                    animFrame2 = tileAction + 1;
                }
            } while(true);
        }

        // Empty and one-character segments add nothing to the measured text, as they draw nothing
        // below.
        for(int i = 0; i < tick; i++) {
            for(int j = 0; j < 5; j++)
                if(segments[i][j] != null && segments[i][j].length() > 1)
                    plainLines[i] = plainLines[i] +
                            segments[i][j].substring(1, segments[i][j].length());

        }

        // One line starts at y 8 and two at y 2, offset by startY.
        animFrame2 = tick != 1 ? 2 : 8;
        animFrame2 = animFrame2 + startY;

        for(int i = 0; i < tick; i++) {
            charCode = measureText(plainLines[i], 0, 5);

            if(alignments[i] == 0)
                attempts2 = 0;
            else
            if(alignments[i] == 1)
                attempts2 = 88 - (charCode >> 1);
            else if(alignments[i] == 2)
                attempts2 = 176 - charCode;

            for(int j = 0; j < 5; j++) {
                if(segments[i][j] != null && segments[i][j].length() > 1) {
                    bestIndex = Integer.parseInt(segments[i][j].substring(0, 1));

                    if(colorIndex != -1)
                        bestIndex = colorIndex;

                    String segment = segments[i][j].substring(1, segments[i][j].length());
                    // Anchor 20 sets neither centre nor right or bottom bits, so text is drawn
                    // from its top-left. The returned width moves x past the segment.
                    attempts2 = attempts2 +
                            drawTextLine(segment, 0, 5 + bestIndex, attempts2, animFrame2, 20);
                }
            }
            animFrame2 = animFrame2 + charMetrics[0][1];
        }
    }


    private int loadFont() {
        return loadFontPak("/FONT.pak", 5);
    }


    /**
     * Per font the layout is: glyph count, map length minus one, three metrics, then one 16-bit
     * character code per glyph. The map gives each code its glyph frame index, or -1 for none. On
     * a read error or a code past the map it returns -1 without closing the resource.
     */
    private static int loadFontPak(String fileName, int fontCount) {
        glyphIndexMap = null;
        charMetrics = null;

        if(glyphIndexMap != null)
            glyphIndexMap = null;
        glyphIndexMap = new short[fontCount][];

        if(charMetrics != null)
            charMetrics = null;
        charMetrics = new short[fontCount][3];

        loadPak(fileName);
        seekResource(0);
        int font = 0;
        try {
            while(font < fontCount) {
                short glyphCount = (short)(
                        dataStream.read() & 255 | (dataStream.read() & 255) << 8);

                if(glyphIndexMap[font] != null)
                    glyphIndexMap[font] = null;
                glyphIndexMap[font] = new short[(
                        dataStream.read() & 255 | (dataStream.read() & 255) << 8) + 1];

                for(int metric = 0; metric < 3; metric++)
                    charMetrics[font][metric] = (short)(dataStream.read() & 255 | (dataStream
                            .read() & 255) << 8);

                for(int code = 0; code < glyphIndexMap[font].length; code++)
                    glyphIndexMap[font][code] = -1;

                for(int glyph = 0; glyph < glyphCount; glyph++)
                    glyphIndexMap[font][dataStream.read() & 255 |
                            (dataStream.read() & 255) << 8] = (short)glyph;

                font++;
            }
        } catch(Exception exception) {
            return -1;
        }

        closeResource();
        System.gc();
        return 1;
    }



    private static int drawTextLine(String str, int fontIdx, int color, int x, int y, int anchor) {
        return drawTextLineColored(str, fontIdx, color, x, y, anchor, -1);
    }


    private static int drawTextLineColored(String s, int fontIdx, int color,
                                           int x, int y, int anchor, int highlight) {
        // Each char keeps only its low eight bits.
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
            bytes[i] = (byte) s.charAt(i);

        return drawBytesLineColored(bytes, fontIdx, color, x, y, anchor, highlight);
    }


    /**
     * Returns the pixel width of the string in the given font.
     */
    private static int measureText(String s, int fontIdx, int color) {
        // The string must not be empty, since the first byte is read before any length check.
        // Unlike drawing, codes past the map are not replaced. As a side effect, pointerOverlaySprite is
        // left on this font and color.
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte) s.charAt(i);
        }

        short glyphMap[] = glyphIndexMap[fontIdx];
        short fontMetrics[] = charMetrics[fontIdx];
        pointerOverlaySprite.pendingImage = color;
        pointerOverlaySprite.setSequence(fontIdx);

        int curPos = 0;
        int addWidth = 0;
        do {
            int ch = bytes[curPos] & 0xFF;
            if (glyphMap[ch] >= 0) {
                pointerOverlaySprite.seekFrame(glyphMap[ch]);
                addWidth += pointerOverlaySprite.frameWidth + fontMetrics[0];
            } else {
                addWidth += fontMetrics[2];
            }
            curPos++;
        } while (curPos < bytes.length);
        return addWidth;
    }


    private static int drawBytesLine(byte s[], int fontIdx, int color, int x, int y, int anchor) {
        return drawBytesLineColored(s, fontIdx, color, x, y, anchor, -1);
    }


    /**
     * Anchor bits follow Graphics: BOTTOM (0x20) and VCENTER (2) move y by the whole or half text
     * height, and RIGHT (8) and HCENTER (1) move x per line. Returns the width of the last line
     * without its trailing spacing, or 0 for empty input.
     */
    private static int drawBytesLineColored(byte s[], int fontIdx, int color, int x, int y, int anchor,
                                            int highlight) {
        if (s.length == 0)
            return 0;

        short smap[] = glyphIndexMap[fontIdx];
        short smetrics[] = charMetrics[fontIdx];
        int lineWidth = 0;
        int charIdx = 0;
        pointerOverlaySprite.pendingImage = color;
        pointerOverlaySprite.setSequence(fontIdx);
        // total height of all lines
        int textHeight = smetrics[1];
        for (int i = 0; i < s.length; i++)
            if ((s[i] & 0xff) == 10)
                textHeight += smetrics[1];

        if ((anchor & 0x20) != 0)
            y -= textHeight;
        else if ((anchor & 2) != 0)
            y -= textHeight >> 1;
        int offset = 0;
        do {
            if (offset >= s.length)
                break;
            // measure the current line for horizontal alignment
            lineWidth = 0;
            int scanPos = offset;
            int scanCode;
            do {
                // Codes past the map are measured as code 63. A code without a glyph advances by
                // metric 2, except the newline, which ends the line.
                if ((scanCode = s[scanPos] & 0xff) >= smap.length || scanCode < 0)
                    scanCode = 63;

                if (smap[scanCode] >= 0) {
                    pointerOverlaySprite.seekFrame(smap[scanCode]);
                    lineWidth += pointerOverlaySprite.frameWidth + smetrics[0];
                } else if (scanCode != 10) {
                    lineWidth += smetrics[2];
                }
                scanPos++;
            } while (scanCode != 10 && scanPos < s.length);
            int cursorX = x;
            if ((anchor & 8) != 0)
                cursorX -= lineWidth - 1;
            else if ((anchor & 1) != 0)
                cursorX -= lineWidth >> 1;
            int chCode;
            do {
                if ((chCode = s[offset++] & 0xff) >= smap.length || chCode < 0)
                    chCode = 63;
                if (smap[chCode] >= 0) {
                    pointerOverlaySprite.seekFrame(smap[chCode]);
                    // In reveal mode, glyphs past lineFlags are skipped. Flagged glyphs and the
                    // one before bonusTimer use color 5, others 7. bonusTimer is compared with the
                    // byte position after the current character, and that glyph is drawn only
                    // while lastLineShown is set.
                    if (dirty) {
                        if (charIdx < lineFlags.length) {
                            if (lineFlags[charIdx] || charIdx == bonusTimer - 1)
                                pointerOverlaySprite.pendingImage = 5;
                            else
                                pointerOverlaySprite.pendingImage = 7;
                            if ((offset != bonusTimer) || ((offset == bonusTimer) && lastLineShown))
                                pointerOverlaySprite.paintAt(cursorX, y);
                        }
                    } else if (highlight != -1) {
                        // highlight counts drawn glyphs across all lines. Codes without a glyph
                        // are not counted.
                        if (charIdx == highlight)
                            pointerOverlaySprite.pendingImage = 6;
                        else
                            pointerOverlaySprite.pendingImage = color;
                        pointerOverlaySprite.paintAt(cursorX, y);
                    } else {
                        pointerOverlaySprite.paintAt(cursorX, y);
                    }
                    charIdx++;
                    cursorX = cursorX + (pointerOverlaySprite.frameWidth + smetrics[0]);
                } else {
                    cursorX += smetrics[2];
                }
            } while (chCode != 10 && offset < s.length);
            y += smetrics[1];
        } while (true);
        return lineWidth - smetrics[0];
    }


    static int readFully(byte buf[], int offset, int length) {
        // readChunked gives 0 once the bytes are read, -1 when aborted; callers check the count.
        return readChunked(buf, offset, length, false) == 0 ? length : -1;
    }


	private static int readChunked(byte[] buf, int offset, int length,
			boolean aborted) {
		try {
			// Reads in blocks of 1024 bytes, e.g. 2500 bytes take 1024, 1024, then 452. The abort
			// flag is checked only when the caller passes aborted, and only between blocks; -1
			// means aborted, and 0 is returned both on success and after an exception.
			for (int i = 0, n = (length + 1024 - 1) / 1024; i < n; ++i) {
				if (wasInterrupted && aborted)
					return -1;

				if (length < 1024) {
					readBytes(buf, offset + i * 1024, length);
					break;
				}

				readBytes(buf, offset + i * 1024, 1024);
				length -= 1024;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}


	static boolean loadPak(String file) {
		return openResourceIndex(file, false);
	}


	private static boolean openResourceIndex(String file, boolean forceReload) {
		// This is a reference comparison, so the index is kept only when the very same String
		// object is passed again; an equal but distinct string reloads it.
		if (file == nPak && !forceReload)
			return true;
		nPak = file;

		try {
			dataStream = nPak.getClass().getResourceAsStream(file);

			// The header is a little-endian 16-bit count followed by one little-endian 32-bit
			// offset per resource, so 3 resources give headerSize 2 + 3*4 = 14.
			resourceCount = dataStream.read() & 0xFF;
			resourceCount |= (dataStream.read() & 0xFF) << 8;
			headerSize = 2 + (resourceCount << 2);
			idx = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			for (int i = 0; i < resourceCount; ++i) {
				idx[i] = dataStream.read() & 0xFF;
				idx[i] |= (dataStream.read() & 0xFF) << 8;
				idx[i] |= (dataStream.read() & 0xFF) << 16;
				idx[i] |= (dataStream.read() & 0xFF) << 24;

				if (i != 0) {
					// A resource's size is the gap between its offset and the next one's. The last
					// entry has no successor, so its slot keeps the default 0.
					resourceSizes[i - 1] = idx[i] - idx[i - 1];
				}
			}
			dataStream.close();
			dataStream = null;
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	static int readBytes(byte[] buf, int offset, int length) {
		// Each byte is read on its own and exceptions are swallowed. At end of stream read()
		// returns -1, which is stored as the byte -1, and the requested length is still returned.
		for (int i = 0; i < length; ++i) {
			try {
				buf[offset + i] = (byte) dataStream.read();
			} catch (Exception e) {
			}
		}
		return length;
	}


	private static byte[] readResource(int resId, byte[] buffer) {
		if (resId >= 0 && resId < resourceCount) {
			// The stream only moves forward, so every resource read reopens the file and skips
			// from its start.
			seekResource(resId);
			try {
				// With no caller buffer, the size comes from resourceSizes, so the index must already be
				// loaded by openResourceIndex.
				if (buffer == null)
					buffer = new byte[resourceSizes[resId]];
				readFully(buffer, 0, buffer.length);
			} catch (Exception e) {
			}
			closeResource();
			System.gc();
			return buffer;
		}
		return null;
	}


	static void seekResource(int resId) {
		openResourceAt(resId, false);
	}


	private static void openResourceAt(int resId, boolean reuse) {
		if (resId >= 0 && resId < resourceCount)
			try {
				// With reuse false the stream is reopened at byte 0. Index offsets count from the
				// end of the header, so headerSize is added to them.
				if (!reuse)
					dataStream = nPak.getClass().getResourceAsStream(nPak);
				int offset = idx[resId] + headerSize;

				skipBytes(offset);
			} catch (Exception e) {
			}
	}


	private static void skipBytes(int offset) {
		if (offset == 0)
			return;

		try {
			// Skipped bytes are read into buff1k in steps of 256, so buff1k must hold at least 256
			// bytes; 600 bytes go as 256, 256, 88.
			while (offset > 256) {
				readBytes(buff1k, 0, 256);
				offset -= 256;
			}
			if (offset > 0)
				readBytes(buff1k, 0, offset);
			System.gc();
		} catch (Exception e) {
		}
	}


	static void closeResource() {
		try {
			dataStream.close();
			dataStream = null;
		} catch (Exception e) {
		}
	}


	GameEngine() {
		if (!loadRecordStore()) {
			firstLaunch = true;
			setLanguage("EN");
		}

	}


	private static boolean loadRecordStore() {
		try {
			RecordStore rsd;
			// The store is created if absent, and an empty store is treated the same as no saved
			// data.
			if ((rsd = RecordStore.openRecordStore("KingKongPinball", true))
					.getNumRecords() == 0)
				return false;
			syncHighScores(false, -1);

			setLanguage(languageCodes[iLanguageSelected]);

			return true;
		} catch (Exception e) {
			return false;
		}
	}


	private static void setLanguage(String lang) {
		String name;

		// Matching ignores case, and any other code falls back to English; "fr" gives
		// "/TEXT_FR.pak".
		if (lang.toLowerCase().equals("en") || lang.toLowerCase().equals("fr")
				|| lang.toLowerCase().equals("de")
				|| lang.toLowerCase().equals("it")
				|| lang.toLowerCase().equals("es")
				|| lang.toLowerCase().equals("pt")
				|| lang.toLowerCase().equals("br")) {
			// Portuguese shares the "br" text file.
			if (lang.toLowerCase().equals("pt"))
				lang = "br";
			name = "/TEXT_" + lang.toUpperCase() + ".pak";
		} else {
			name = "/TEXT_EN.pak";
		}

		textPakPath = name;
	}


	public final void run() {
		allocImages();
		isPaused = false;
		random = new Random(System.currentTimeMillis());

		// Any negative screenState ends the loop and releases resources before the app is destroyed.
		// serviceRepaints waits for paint, so each pass draws one frame.
		while (screenState >= 0) {
			if (!paintSuspended) {
				repaint();
				serviceRepaints();
			}

		}

		freeImages();

		GloftKKPB.instance.destroyApp(true);
	}


	private static void updateFrameTiming() {
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();

		// On the first frame previousTime is 0, so the delta starts at 0 instead of the whole
		// clock value.
		frameDelta = (int) (currentTime - (previousTime == 0 ? currentTime
				: previousTime));
		long targetDelta;

		// minimum frame duration in ms for each screen, -1 for none
		switch (screenState) {
		case 2:
		case 18:
		case 20:
		case 22:
		case 25:
		case 34:
		case 53:
		case 68:
		case 71:
		case 74:
		case 77:
		case 81:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 110:
		case 111:
		case 112:
		case 119:
			targetDelta = 50L;
			break;

		case 46:
		case 47:
		case 50:
		case 64:
		case 65:
		case 66:
			targetDelta = 50L;
			break;

		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
			targetDelta = 66L;
			break;

		case 96:
		case 97:
		case 98:
		case 99:
		case 100:
			targetDelta = 50L;
			break;

		case 102:
			targetDelta = 66L;
			break;

		default:
			targetDelta = -1L;
			break;
		}
		maxDelta = targetDelta;

		// Yields until the screen's minimum frame time has passed; -1 never waits.
		while (frameDelta < maxDelta) {
			Thread.yield();
			currentTime = System.currentTimeMillis();
			frameDelta = (int) (currentTime - previousTime);
		}

		// Long frames are capped so the game does not jump after a stall; a 66 ms screen stays at
		// 66.
		if (frameDelta > 50) {
			frameDelta = maxDelta > 0L ? (int) maxDelta : 50;
		}

		// frameScale is the frame time in 1/4096 second. A 50 ms frame becomes 47, then (47 << 12) /
		// 1000 = 192.
		frameDelta = (frameDelta * 95) / 100;
		frameScale = (frameDelta << 12) / 1000;
	}


	public final void paint(Graphics gInstance) {
		try {
			if (isPaused) {
				return;
			}

			if (paintSuspended) {
				return;
			}

			bufferActive = true;

			// Run Every Paint
			loadIdx++;
			updateFrameTiming();
			decayKeyTimers();

			graphics = gInstance;
			tickScreen();
		} catch (Exception e) {
			e.printStackTrace();
			GloftKKPB.instance.destroyApp(true);
		}
	}


	private static void decayKeyTimers() {
		for (keyPressedIndex = 0; keyPressedIndex < 25; keyPressedIndex++) {
			// The snapshot is taken before the update. In pressedKeys a positive value is frames
			// held, and a negative value means released on this frame.
			pressedKeys[keyPressedIndex] = heldKeys[keyPressedIndex];

			if (heldKeys[keyPressedIndex] != 0) {
				if (heldKeys[keyPressedIndex] < 0) {
					heldKeys[keyPressedIndex] = 0;
				} else if (heldKeys[keyPressedIndex] < 126) {
					heldKeys[keyPressedIndex]++;

					// Buttons 13 and up turn into a release after one frame, so they report a
					// single press even while held.
					if (keyPressedIndex >= 13)
						heldKeys[keyPressedIndex] *= -1;
				}
			}
		}
	}


	private static void clearKeys() {
		for (int k = 0; k < pressedKeys.length; k++) {
			pressedKeys[k] = 0;
			heldKeys[k] = 0;
		}
	}


	protected final void keyPressed(int keyCode) {
		keyPressedIndex = keyToButton(keyCode);

		// A key that is already down ignores further press events.
		if (heldKeys[keyPressedIndex] > 0)
			return;

		savedKeyState = heldKeys[keyPressedIndex];

		// release every other key that is still held
		for (keyPressedCounter = 0; keyPressedCounter < 25; keyPressedCounter++) {
			if (heldKeys[keyPressedCounter] > 0)
				heldKeys[keyPressedCounter] *= -1;
		}

		heldKeys[keyPressedIndex] = savedKeyState;

		// A key released on this same frame restarts its count at 1.
		if (heldKeys[keyPressedIndex] < 0)
			heldKeys[keyPressedIndex] = 0;

		if (heldKeys[keyPressedIndex] < 126)
			heldKeys[keyPressedIndex]++;
	}


	protected final void keyReleased(int keyCode) {
		keyPressedIndex = keyToButton(keyCode);

		if (heldKeys[keyPressedIndex] > 0)
			heldKeys[keyPressedIndex] *= -1;
	}


	protected final void keyRepeated(int keyCode) {
	}


	private static byte keyToButton(int keyValue) {
		switch (keyValue) {
		// Both the negative game-action codes and the positive codes map to one button. Digit keys
		// 2, 4, 6, 8 alias the directions, 5 aliases fire, and unknown keys give 0. Results must
		// stay below 25, the size of the key arrays.
		case -1:
		case 1:
			return 1;

		case -2:
		case 6:
			return 2;

		case -3:
		case 2:
			return 3;

		case -4:
		case 5:
			return 4;

		case -5:
		case -20:
		case 8:
		case 20:
			return 5;

		case 48:
			return 6;

		case 49:
			return 7;

		case 50:
			return 1;

		case 51:
			return 8;

		case 52:
			return 3;

		case 53:
			return 5;

		case 54:
			return 4;

		case 55:
			return 9;

		case 56:
			return 2;

		case 57:
			return 10;

		case 42:
			return 11;

		case 35:
			return 12;
		case -7:
		case -22:
		case 22:
			return 13;
		case -6:
		case -21:
		case 21:
			return 14;

		default:
			return 0;
		}
	}


	private static void clearScreen() {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 208);
	}


	private static int scoreDigitWidth(long longScore) {
		// Pixel width by digit count, e.g. 12345 has five digits and gives 66.
		if (longScore > 999999999) {
			return 138;
		}

		if (longScore > 99999999) {
			return 120;
		}

		if (longScore > 9999999) {
			return 108;
		}

		if (longScore > 999999) {
			return 96;
		}

		if (longScore > 99999) {
			return 78;
		}

		if (longScore > 9999) {
			return 66;
		}

		if (longScore > 999) {
			return 54;
		}

		if (longScore > 99) {
			return 36;
		}

		if (longScore > 9) {
			return 24;
		}

		return 12;
	}


	// Draws the tile grid around (x, y) in 1/64 units, including the
	// neighbouring tiles the point is close to.
	private static void drawTilesAround(int x, int y) {
		graphics.setClip(1, 27, 174, 176);

		// x and y are in 1/64 units, so x >> 6 is a pixel. Tiles are 58 by 73 pixels, in 3 columns
		// and 4 rows, and the sprite sequence is row * 3 + column.
		int offsetX = (x >> 6) - GameEngine.offsetX + 0 + 1 - 9;
		int offsetY = (y >> 6) - GameEngine.offsetY + 27 + 2 - 9;

		if (offsetY > 188) {
			return;
		}

		int height = 18;
		// The part above y 27 is cut off, and nothing is drawn when the whole 18-pixel height is
		// hidden.
		if (offsetY < 27) {
			height = 18 - (27 - offsetY);
			if (height < 0)
				return;
			offsetY = 27;
		}
		graphics.setClip(offsetX, offsetY, 18, height);

		gridColumn = (x >> 6) / 58;
		messageTick = (y >> 6) / 73;

		// Snaps to the nearer grid line, with ties going right. At pixel 100 the column is 1, and
		// 116 is 16 away against 42 for 58, so snapX is 116.
		snapRight = Math.abs((gridColumn + 1) * 58 - (x >> 6)) <= Math
				.abs(gridColumn * 58 - (x >> 6));
		snapX = (snapRight ? gridColumn + 1 : gridColumn) * 58;

		snapDown = Math.abs((messageTick + 1) * 73 - (y >> 6)) <= Math
				.abs(messageTick * 73 - (y >> 6));
		cameraX = (snapDown ? messageTick + 1 : messageTick) * 73;

		int half = height >> 1;
		boolean handleX = (x >> 6) >= snapX - half
				&& (x >> 6) <= snapX + half;
		boolean handleY = (y >> 6) >= cameraX - half
				&& (y >> 6) <= cameraX + half;

		if (handleX && handleY) {
			// Neighbours are drawn only inside the grid: column below 2 for the right one, row
			// below 3 for the one below.
			if (snapRight && gridColumn < 2) {
				pointerSprite.setSequence(0 + messageTick * 3 + gridColumn + 1);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			} else if (!snapRight && gridColumn > 0) {
				pointerSprite.setSequence(0 + messageTick * 3 + gridColumn - 1);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			}

			if (snapDown && messageTick < 3) {
				pointerSprite.setSequence(0 + (messageTick + 1) * 3 + gridColumn);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			} else if (!snapDown && messageTick > 0) {
				pointerSprite.setSequence(0 + (messageTick - 1) * 3 + gridColumn);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			}

		} else if (handleX) {
			if (snapRight && gridColumn < 2) {
				pointerSprite.setSequence(0 + messageTick * 3 + gridColumn + 1);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			} else if (!snapRight && gridColumn > 0) {
				pointerSprite.setSequence(0 + messageTick * 3 + gridColumn - 1);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			}
		} else if (handleY) {
			if (snapDown && messageTick < 3) {
				pointerSprite.setSequence(0 + (messageTick + 1) * 3 + gridColumn);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			} else if (!snapDown && messageTick > 0) {
				pointerSprite.setSequence(0 + (messageTick - 1) * 3 + gridColumn);
				pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146
						- GameEngine.offsetY + 27 + 2 + 1, true);
			}

		}
		pointerSprite.setSequence(0 + messageTick * 3 + gridColumn);
		if (messageTick * 3 + gridColumn != 7)
			pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146 - GameEngine.offsetY
					+ 27 + 2 + 1, true);
	}


	private static void drawSideButtons(int offset, int offsetH) {
		int delta = 0;
		// Each step widens the triangle by one pixel each way. The arrow on the side offsetH
		// points to is drawn red.
		for (int round = 0; round < 15; round++) {
			graphics.setColor(0x2A3DFE);
			graphics.drawLine(offset + round, 103 - delta, offset + round,
					104 + delta);
			graphics.drawLine(176 - round - offset, 103 - delta, 176 - round
					- offset, 104 + delta);

			if (round > 1 && round < 14) {
				graphics.setColor(offsetH < 0 ? 0xFF0000 : 0xFFFFFF);
				graphics.drawLine(offset + round, 103 - delta + 2, offset + round,
						104 + delta - 2);
				graphics.setColor(offsetH > 0 ? 0xFF0000 : 0xFFFFFF);
				graphics.drawLine(176 - round - offset, 103 - delta + 2, 176
						- round - offset, 104 + delta - 2);
			}
			delta++;
		}
		drawTextLine("4", 0, 6, offset + 9, 100, 17);
		drawTextLine("6", 0, 6, 176 - offset - 9, 100, 17);
	}


	private static void drawScanlines() {
		graphics.setColor(0x600000);
		// Draws every other row across the top 50 pixels.
		for (int round = 0; round < 25; round++) {
			graphics.drawLine(0, round * 2, 176, round * 2);
		}
	}


	private static void updateIntroScreen() {
		// Clears button 14 so that key has no effect during the intro.
		pressedKeys[14] = 0;

		if (pauseIfRequested(102)) {
			startSprite(currentTrack, 2, 4, 2, 1, 2, 2);
			return;
		}

		switch (introState) {
		default:
			break;

		case 0: {
			playMidi(3, 1, midiPriority(3));
			drawTopPanel(0, 0x600000);
			drawGrid(0);
			graphics.fillRect(5, 96, 166, 12);
			drawTextLine(bytesToString(150), 0, 5, 88, 104, 3);

			if (previousScreenState == 57) {
				loadPackage("/VIDEO_DOT_MATRIX_3.pak", 0);
				startSprite(12, 2, 4, 2, 1, 2, 2);
			} else if (previousScreenState == 60) {
				loadPackage("/VIDEO_DOT_MATRIX_2.pak", 0);
				startSprite(12, 2, 4, 2, 1, 2, 2);
			}
			introState = 1;
			break;
		}

		case 1:
			updateAnimation();
			if (canProceed)
				introState = 2;
			// Releasing fire skips straight to leaving the intro.
			if (pressedKeys[5] < 0)
				introState = 5;
			break;

		case 2:
			introState = 3;
			break;

		case 3: {
			fireHeld2 = false;
			graphics.setColor(0xFFB02A); // fill area
			graphics.fillRect(0, 0, 176, 51);

			String line1;
			String line2;
			if (previousScreenState == 57) {
				line1 = new String(stringTable[98]);
				line2 = new String(stringTable[99]);
				setTextLines(line1, line2, 3500);
			} else if (previousScreenState == 60) {
				line1 = new String(stringTable[100]);
				line2 = new String(stringTable[101]);
				setTextLines(line1, line2, 3500);
			}
			delayTicks = 0;
			introState = 4;
			break;
		}

		case 4:
			drawTopPanel(0, 0x600000);
			graphics.setClip(0, 0, 176, 51);
			if (typeText(true) || pressedKeys[5] < 0)
				introState = 5;

			break;

		case 5:
			screenState = 56;
			break;
		}

		showLine(new String(stringTable[78]));
		drawStatusText(" ", false);
		pauseRequested = false;
	}


	private static void beginOutroScreen() {
		currentItem = 0;
		lastInputTime = currentTime;

		// -1 keeps the text index shown last time.
		if (requestedOutroIndex != -1)
			roundIndex = (byte) requestedOutroIndex;

		drawTopPanel(0, 0x600000);

		drawPlayerSelect(true);
		drawBytesLine(stringTable[111 + roundIndex], 0, 6, 88, 14, 17);

		if (pauseRequested) {
			pauseRequested = false;
			screenState = 52;
		} else {
			screenState = previousScreenState;
		}
	}


	private static void updateWaitScreen() {
		if (pauseIfRequested(56)) {
			if (!canProceed) {
				startSprite(waitSpriteId, 2, 4, 2, 1, 2, 2);
			}
			return;
		}

		// leave after five seconds or when the fire key is released
		if (currentTime - lastInputTime > 5000L || pressedKeys[5] < 0) {
			drawTopPanel(0, 0x600000);
			startSprite(waitSpriteId, 2, 4, 2, 1, 2, 2);
			screenState = 53;
			lastInputTime = currentTime;
		}
	}


	private static void updateGameOverScreen() {
		if (pauseIfRequested(53)) {
			return;
		}

		if (pauseRequested) {
			drawTopPanel(0, 0x600000);
		}

		updateAnimation();

		if (animationFinished) {
			screenState = previousScreenState;
		}

		lastInputTime = -1L;
		pauseRequested = false;
	}


    /**
     * Runs one step of the screen state machine per call. Each case does a small amount of work
     * and sets screenState for the next call. loadStep and currentItem serve as sub-step
     * counters, so loading is spread across frames.
     */
    private void runState() {
        switch (screenState) {
            case 33: {
                redrawText = true;
                if (wasInterrupted) {
                    drawStripes(0, 0, 176, 208, 6291456);
                    screenState = 33;
                    loadStep = 0;
                }
                switch (loadStep) {
                    case 0: {
                        images[6] = images[5];
                        if (images[7] == null) {
                            loadImage("/SPRITE.pak", 7, 5, 2);
                        }
                        showLine(new String(stringTable[78]));
                        drawStatusText(" ", false);
                        loadStep = (byte)(loadStep + 1);
                        break;
                    }
                    case 1: {
                        stopAllMidi();
                        System.gc();
                        loadStep = (byte)(loadStep + 1);
                        break;
                    }
                    case 2: {
                        // The game-over flag is parked in attempts2. Screen 35 restores it with
                        // resultShown = attempts2 != 0.
                        attempts2 = resultShown ? 1 : 0;
                        resultShown = false;
                        tick = 0;
                        // A remembered item in lastKey wins over the default of 0 and is used only
                        // once.
                        if (savedSelection != -1) {
                            currentItem = savedSelection;
                            savedSelection = -1;
                        } else {
                            currentItem = 0;
                        }
                        showBar = true;
                        loadStep = (byte)(loadStep + 1);
                        break;
                    }
                    case 3: {
                        if (images[12] == null) {
                            loadImage("/SPRITE.pak", 12, 7, 0);
                        }
                        if (sprites[12] == null) {
                            loadAnim(12, 6);
                        }
                        loadStep = (byte)(loadStep + 1);
                        break;
                    }
                    case 4: {
                        if (lastPressed == -1) {
                            drawHeaderStripes(6291456);
                            drawFrame(false);
                            showLine(" ");
                            drawStatusText(" ", false);
                        }
                        clearPanel();
                        drawStripeRange(4, 171, 69, 20, 14, currentItem, true);
                        arrowSprite.selectSprite(2);
                        arrowSprite.pendingImage = 3;
                        arrowSprite.setSequence(28);
                        int slot = 0;
                        while (slot < 6) {
                            if (slot != 2) {
                                drawMenuItem(slot);
                            }
                            ++slot;
                        }
                        showLine(new String(stringTable[79]));
                        drawStatusText(" ", false);
                        loadStep = (byte)(loadStep + 1);
                        break;
                    }
                    case 5: {
                        screenState = 34;
                        loadStep = 0;
                    }
                }
                return;
            }
            case 34: {
                playMenuMusic = true;
                if (wasInterrupted) {
                    screenState = 33;
                    loadStep = 0;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 27, 2, 208);
                graphics.fillRect(174, 27, 176, 208);
                if (showBar) {
                    int row;
                    int rowEnd;
                    graphics.setClip(2, 27, 174, 208);
                    // The bar animation only draws on multiples of 5, and the bar is hidden once
                    // tick passes 15.
                    if (tick % 5 != 0 || tick > 15) {
                        if (tick > 15) {
                            showBar = false;
                            redrawText = true;
                        }
                    } else if (tick <= 5) {
                        row = 27 + tick / 5;
                        rowEnd = row * 14 + 14 + 2;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, row * 14, 176, 14);
                        graphics.setColor(6291456);
                        int lineY = row * 14;
                        while (lineY < rowEnd) {
                            if (lineY % 2 == 0) {
                                graphics.drawLine(0, lineY - 1, 176, lineY - 1);
                            }
                            ++lineY;
                        }
                    } else {
                        row = 190 + (tick - 10) / 5;
                        rowEnd = row * 9 + 9;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, row * 9, 176, 9);
                        graphics.setColor(6291456);
                        int lineY = row * 9;
                        while (lineY < rowEnd) {
                            if (lineY % 2 == 0) {
                                graphics.drawLine(0, lineY - 1, 176, lineY - 1);
                            }
                            ++lineY;
                        }
                    }
                }
                // Each text is drawn once, on its own frame. Setting tick to -1 at 111 lets the
                // increment below bring it back to 0, so the cycle repeats every 111 frames.
                if (tick == 0) {
                    drawHeaderStripes(6291456);
                    drawBytesLine(stringTable[73], 0, 6, 88, 17, 3);
                } else if (tick == 37) {
                    drawHeaderStripes(6291456);
                    drawTextLine(String.valueOf(String.valueOf(new StringBuffer().append(currentPlayer).append(bytesToString(75)))), 0, 6, 2, 8, 20);
                    putScore(scores[0]);
                } else if (tick == 74) {
                    drawHeaderStripes(6291456);
                    drawBytesLine(stringTable[74], 0, 6, 2, 8, 20);
                    putScore(highScores[2]);
                } else if (tick == 111) {
                    tick = -1;
                }
                graphics.setClip(0, 55, 176, 135);
                if (savedSelection != -1) {
                    currentItem = savedSelection;
                    savedSelection = -1;
                }
                // Keys 5 and 14 select, keys 3 and 4 change the value of item 1, and keys 1 and 2
                // move. Only one of these groups is acted on per frame.
                if (pressedKeys[5] >= 0 && pressedKeys[14] >= 0) {
                    if (pressedKeys[3] >= 0 && pressedKeys[4] >= 0) {
                        if (pressedKeys[1] < 0 || pressedKeys[2] < 0) {
                            redrawText = true;
                            int previousItem = currentItem;
                            if (pressedKeys[2] < 0) {
                                // Item 2 is skipped and the list wraps. Forward from 5 goes to 0,
                                // and back from 0 goes to 5.
                                currentItem++;
                                // item 2 cannot be selected
                                if (currentItem == 2) {
                                    currentItem++;
                                }
                                if (currentItem > 5) {
                                    currentItem = 0;
                                }
                            } else {
                                currentItem--;
                                if (currentItem == 2) {
                                    currentItem--;
                                }
                                if (currentItem < 0) {
                                    currentItem = 5;
                                }
                            }
                            // Item 2 has no row, so items above 1 are drawn one row up; item 3
                            // uses row 2.
                            drawStripeRange(4, 171, 69, 20, 14, currentItem > 1 ? currentItem - 1 : currentItem, true);
                            drawStripeRange(4, 171, 69, 20, 14, previousItem > 1 ? previousItem - 1 : previousItem, false);
                            drawMenuItem(currentItem);
                            drawMenuItem(previousItem);
                        }
                    } else {
                        redrawText = true;
                        switch (currentItem) {
                            case 1: {
                                curMidi = -1;
                                // Steps of 33 with wraparound keep the value in 0, 33, 66 or 99.
                                // 99 + 33 becomes 0, and 0 - 33 becomes 99.
                                volume = pressedKeys[3] < 0 ? volume - 33 : volume + 33;
                                if (volume < 0) {
                                    volume = 99;
                                }
                                if (volume > 99) {
                                    volume = 0;
                                }
                                setVolume(volume);
                                playSfx(2, 1, 100, sfxPriority(2));
                                drawStripeRange(4, 171, 69, 20, 14, currentItem, true);
                                drawMenuItem(currentItem);
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                } else {
                    redrawText = true;
                    switch (currentItem) {
                        case 0: {
                            screenState = 35;
                            break;
                        }
                        case 3: {
                            // previousScreenState 33 brings these screens back to this menu, and loadStep = 0
                            // makes the menu rebuild itself on return.
                            previousScreenState = 33;
                            loadStep = 0;
                            screenState = 32;
                            break;
                        }
                        case 4: {
                            previousScreenState = 33;
                            loadStep = 0;
                            screenState = 27;
                            break;
                        }
                        case 5: {
                            previousScreenState = 33;
                            loadStep = 0;
                            screenState = 28;
                        }
                    }
                }
                if (currentItem > 1) {
                    // The arrows follow the same skipped row. Item 3 is drawn at y = 71 + 2*20 - 2
                    // = 109.
                    arrowSprite.paintAt(4, 71 + (currentItem - 1) * 20 - 2);
                    arrowSprite.paintAt(158, 71 + (currentItem - 1) * 20 - 2);
                } else {
                    arrowSprite.paintAt(4, 71 + currentItem * 20 - 2);
                    arrowSprite.paintAt(158, 71 + currentItem * 20 - 2);
                }
                if (redrawText) {
                    // No hint text is shown for items 1 and 2.
                    showLine(currentItem != 1 && currentItem != 2 ? new String(stringTable[79]) : " ");
                    drawStatusText(" ", false);
                    redrawText = false;
                }
                ++tick;
                return;
            }
            case 35: {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                animating = true;
                // A pending state is resumed only once, because pendingState is reset to -1. The
                // six restored values must stay in the order they were stored in levelScores.
                if (lastPressed != -1) {
                    screenState = pendingState;
                    returnToPrevious = true;
                    currentItem = 0;
                    // Screens 96 to 100 keep the framed view. All other resumed states get the
                    // striped background.
                    boolean bonusScreen = pendingState >= 96 && pendingState <= 100;
                    if (bonusScreen) {
                        drawHeaderStripes(6291456);
                        graphics.setClip(1, 27, 174, 176);
                        drawFrame(false);
                    } else {
                        drawTopPanel(0, 6291456);
                        drawStripes(0, 51, 176, 208, 6291456);
                    }
                    tick = slotValues[0];
                    charCode = slotValues[1];
                    animFrame2 = slotValues[2];
                    attempts2 = slotValues[3];
                    tileAction = slotValues[4];
                    bestIndex = slotValues[5];
                    startTime2 = startTime;
                    pendingState = -1;
                } else {
                    screenState = resumeState;
                    resumeState = -1;
                    animating = true;
                    clearRequested = false;
                    resultShown = attempts2 != 0;
                    returnToPrevious = false;
                    drawFrame(false);
                }
                animating = true;
                previousScreenState = 35;
                lastPressed = -1;
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                return;
            }
            case 36: {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (lastPressed != -1) {
                    switch (pendingState) {
                        case 58: {
                            updateResultScreen();
                            break;
                        }
                        case 61: {
                            updateScreenTransition();
                        }
                    }
                    pendingState = -1;
                    currentItem = 0;
                    screenState = 103;
                } else {
                    resumeState = -1;
                    clearRequested = false;
                    resultShown = false;
                    returnToPrevious = false;
                    drawFrame(false);
                    screenState = 80;
                }
                resetPlayback();
                loadPackage("/VIDEO_BASIC2.pak", 0);
                System.gc();
                newGame(false);
                animating = true;
                lastPressed = -1;
                if (screenState == 80) {
                    drawStatusText(" ", true);
                } else {
                    showLine(new String(stringTable[77]));
                }
                drawStatusText(" ", false);
                return;
            }
            case 38: {
                unloadAnim(0);
                System.gc();
                currentItem = 0;
                screenState = 39;
                return;
            }
            case 39: {
                // This is repeated each frame until runLoadStep reports 1. Then control returns to
                // nextState, which is cleared to -1.
                if (runLoadStep(currentItem) == 1) {
                    screenState = nextState;
                    nextState = -1;
                    return;
                }
                return;
            }
            case 43: {
                drawBackground(0);
                resultShown = false;
                offsetY = 119;
                drawBackground(0);
                // At least one player is always set up.
                if (playerCount == 0) {
                    playerCount = 1;
                }
                resetTiles(true);
                stateStartTime = currentTime;
                drawHeaderStripes(6291456);
                drawFrame(false);
                // The pointer sits at table position (87, 146), shifted by the view and by the
                // play area's top offset. With viewX 0 and viewY 119, it lands at (88, 56).
                pointerSprite.paint(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2, true);
                pointerOverlaySprite.paint(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2, true);
                screenState = 44;
                return;
            }
            case 44: {
                if (wasInterrupted) {
                    screenState = 43;
                    pointerSprite.paint(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2, true);
                    pointerOverlaySprite.paint(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2, true);
                }
                // This waits up to 3000 ms, or until key 5 is pressed.
                if (currentTime - stateStartTime < 3000L && pressedKeys[5] >= 0) {
                    return;
                }
                screenState = 45;
                return;
            }
            case 45: {
                newGame(false);
                for (int ball = 0; ball < 4; ball++) {
                    actors[ball].selectSprite(10);
                    actors[ball].pendingImage = 18;
                    actors[ball].setSequence(0);
                }
                currentPlayer = 1;
                tileAction = 1;
                // animFrame2 is the scroll speed. attempts2 = 1 forces the first scroll step even
                // before the video is ready.
                animFrame2 = -40;
                attempts2 = 1;
                logoSprite.selectSprite(1);
                logoSprite.pendingImage = 2;
                logoSprite.setSequence(83);
                logoOverlaySprite.selectSprite(1);
                logoOverlaySprite.pendingImage = 2;
                logoOverlaySprite.setSequence(84);
                screenState = 46;
                loadPackage("/VIDEO_OPTIONAL.pak", 0);
                offsetY = 119;
                startSprite(0, 2, 2, 2, 1, 2, 2);
                System.gc();
                showLine(new String(stringTable[80]));
                return;
            }
            case 46: {
                if (wasInterrupted) {
                    screenState = 45;
                }
                charCode = -1;
                // At either end of the view, track 0 is restarted if another track is playing.
                // tileAction = 2 holds the scroll for that frame.
                if (offsetY == 0 || offsetY == 119) {
                    tileAction = 0;
                    charCode = 0;
                }
                if (charCode != -1 && currentTrack != charCode && tileAction == 0) {
                    drawHeaderStripes(6291456);
                    startSprite(charCode, 2, 2, 2, 1, 2, 2);
                    tileAction = 2;
                } else if (canProceed || attempts2 == 1) {
                    attempts2 = 0;
                    tileAction = 1;
                    // The step is animFrame2 * frameScale scaled down by 4096. With animFrame2 =
                    // -40 and frameScale = 4096, viewY grows by 40 per frame.
                    offsetY -= animFrame2 * frameScale >> 12;
                    // bounce the view between its two ends
                    if (offsetY < 0 || offsetY > 119) {
                        offsetY = offsetY < 0 ? 0 : 119;
                        currentTrack = -1;
                        tileAction = 0;
                        animFrame2 *= -1;
                    }
                    drawHeaderStripes(6291456);
                    drawBytesLine(stringTable[94], 0, 5, 88, 8, 17);
                    showLine(new String(stringTable[80]));
                    drawStatusText(" ", false);
                    drawScanlines();
                    drawFrame(false);
                    if (logoSprite.animDone) {
                        logoSprite.setSequence(83);
                    }
                    if (logoOverlaySprite.animDone) {
                        logoOverlaySprite.setSequence(84);
                    }
                    logoSprite.paintAt(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2);
                    logoOverlaySprite.paintAt(87 - offsetX + 0 + 1, 146 - offsetY + 27 + 2);
                }
                if (!canProceed) {
                    updateAnimation();
                }
                if (pressedKeys[5] < 0) {
                    playSfx(1, 1, 100, sfxPriority(1));
                    // This sleep blocks the calling thread for 500 ms so the sound can play before
                    // the screen changes.
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ignored) {}
                    screenState = 47;
                    charCode = 12;
                    drawHeaderStripes(6291456);
                    return;
                }
                return;
            }
            case 47: {
                screenState = 48;
                return;
            }
            case 48: {
                animating = true;
                resetTiles(true);
                // Player numbers start at 1 and run up to multiplier.
                for (int player = 1; player <= playerCount; player++) {
                    clearLevelRecord(player);
                }
                screenState = 49;
                currentItem = 0;
                return;
            }
            case 49: {
                if (wasInterrupted) {
                    currentItem = 0;
                    drawSoftkeyLabels(true, true, -1, 77);
                }
                switch (currentItem) {
                    case 0: {
                        stopAllMidi();
                        showLine(new String(stringTable[78]));
                        drawStatusText(" ", false);
                        ++currentItem;
                        return;
                    }
                    case 1: {
                        returnToPrevious = false;
                        lastPressed = -1;
                        showPlayerBanner = true;
                        resetTiles(true);
                        resetTimers();
                        int slot = 0;
                        // Every score slot is zeroed first. scores[3] must be set after this loop,
                        // or the loop would overwrite it.
                        while (slot < 7) {
                            scores[slot] = 0L;
                            scoreSlot = 0;
                            ++slot;
                        }
                        scores[3] = 5000000L;
                        roundIndex = 0;
                        cursorW = -1;
                        messages = new Vector();
                        actorCount = 0;
                        cursorIndex = 0;
                        resetCamera();
                        newGame(true);
                        ++currentItem;
                        return;
                    }
                    case 2: {
                        loadPackage("/VIDEO_BASIC2.pak", 0);
                        ++currentItem;
                        return;
                    }
                    case 3: {
                        showLine(new String(stringTable[77]));
                        drawStatusText(" ", false);
                        ++currentItem;
                        return;
                    }
                    case 4: {
                        animating = true;
                        screenState = 50;
                        currentItem = 0;
                        return;
                    }
                }
                return;
            }
            case 50: {
                // While the menu is open, the play step is skipped for that frame.
                if (fadeOut && displayState != -1) {
                    if (pauseRequested) {
                        drawFrame(true);
                    }
                    updateState();
                    return;
                }
                if (!cheatEnabled) {
                    // key sequence that toggles the cheat mode
                    if (cheatStep == 0 && pressedKeys[12] < 0) {
                        cheatStep = 1;
                    } else if (cheatStep == 1 && pressedKeys[9] < 0) {
                        cheatStep = 2;
                    } else if (cheatStep == 2 && pressedKeys[10] < 0) {
                        cheatStep = 3;
                    } else if (cheatStep == 3 && pressedKeys[6] < 0) {
                        cheatStep = 4;
                    } else if (cheatStep == 4 && pressedKeys[12] < 0) {
                        cheatStep = 5;
                        cheatEnabled = true;
                        needsRedraw = true;
                    } else if (cheatStep == 5 && pressedKeys[12] < 0) {
                        cheatStep = 0;
                        cheatEnabled = false;
                        needsRedraw = false;
                    }
                } else {
                    if (pressedKeys[12] < 0) {
                        needsRedraw = !needsRedraw;
                    }
                    if (pressedKeys[11] < 0) {
                        for (int feature = 0; feature < 8; feature++) {
                            unlockedFlags[feature] = true;
                        }
                    }
                }
                clearRequested = false;
                showBar = false;
                eventCount = 0;
                // Key 14, or a back event, pauses the game instead of running the play step.
                if (pressedKeys[14] >= 0 && !wasInterrupted) {
                    // Ball positions keep 6 fractional bits, so >>6 gives whole table units; for
                    // example, 10688 >> 6 = 167. tick and charCode are used as scratch here and
                    // are overwritten.
                    tick = posX[0] >> 6;
                    charCode = posY[0] >> 6;
                    // first ball resting in the launch lane
                    boolean inLane = tick >= 167 && tick <= 170 && charCode >= 270 && charCode <= 276;
                    if (!tilted) {
                        // Nudges are forgiven 2000 ms after the timer starts. Until then,
                        // frameDelta is added to the timer on every frame; -1 means no timer is
                        // running.
                        if (nudgeTimer >= 0L) {
                            if (nudgeTimer >= 2000L) {
                                nudgeCount = 0;
                                showWarning = false;
                                showTilt = false;
                                messageStart = 0L;
                                nudgeTimer = -1L;
                                animating = true;
                            } else {
                                nudgeTimer += frameDelta;
                            }
                        }
                    } else {
                        // Each ball owns two trail entries, at ball*2 and ball*2+1, so pairSlots
                        // needs at least 8 entries.
                        for (int ball = 0; ball < 4; ball++) {
                            pairSlots[ball << 1] = -1;
                            pairSlots[(ball << 1) + 1] = -1;
                        }
                    }
                    boolean allBallsFree = true;
                    for (int ball = 0; ball < actorCount; ball++) {
                        if (readCarField(ball, 4) != 0) {
                            allBallsFree = false;
                        }
                    }
                    // No nudge is allowed while any ball has a non-zero property 4, while the ball
                    // rests in the lane, or once three nudges are counted. Table mode 16 and bit 4
                    // of stateFlags also block nudges.
                    if (!tilted && allBallsFree && nudgeAllowed && !inLane && nudgeCount < 3 && screenId != 16 && (stateFlags & 4) == 0) {
                        if (pressedKeys[7] < 0 && !needsRedraw) {
                            applyNudge(-1);
                        } else if (pressedKeys[8] < 0 && !needsRedraw) {
                            applyNudge(1);
                        } else if (pressedKeys[1] < 0 && !needsRedraw) {
                            applyNudge(0);
                        }
                    }
                    // Charge builds only while key 5 is held in table modes 8 and 10, capped at
                    // 1000. Releasing the key while charging is not paused or blocked zeroes it.
                    if (pressedKeys[5] > 0 && !needsRedraw && !tilted && (screenId == 8 || screenId == 10) && !chargePaused && !chargeBlocked) {
                        chargeTime += frameDelta;
                        if (chargeTime > 1000) {
                            chargeTime = 1000;
                        }
                        showPlayerBanner = false;
                        chargeSoundPending = true;
                    }
                    if (pressedKeys[5] <= 0 && !tilted && !chargePaused && !chargeBlocked) {
                        chargeTime = 0;
                    }
                    if (pressedKeys[5] == 0 && !tilted && !chargePaused && !chargeBlocked) {
                        holdTicks = 0;
                    }
                    // While the ball rests in the lane, the view can be scrolled within 2 to 117,
                    // and key 5 snaps it to 119. Play physics is not updated during this time.
                    if (inLane) {
                        nudgeAllowed = false;
                        if (pressedKeys[1] > 0) {
                            offsetY -= 2;
                            if (offsetY < 2) {
                                offsetY = 2;
                            }
                        } else if (pressedKeys[2] > 0) {
                            offsetY += 2;
                            if (offsetY > 117) {
                                offsetY = 117;
                            }
                        } else if (pressedKeys[5] > 0) {
                            offsetY = 119;
                        }
                    } else {
                        nudgeAllowed = true;
                        updateCamera();
                        // The charge sound plays once per charge, after updateCamera.
                        if (chargeSoundPending && !wasInterrupted) {
                            playMidi(2, 1, midiPriority(2));
                            chargeSoundPending = false;
                        }
                    }
                    // When tilted or in cheat mode, the flipper and lane key handling is skipped.
                    if (tilted) {
                        initDirState();
                    } else if (needsRedraw) {
                        initDirState();
                    } else if (!inLane) {
                        // While key 2 is held, its state is passed for both flippers.
                        if (pressedKeys[2] > 0) {
                            updateDirection(pressedKeys[2], pressedKeys[2]);
                        } else {
                            updateDirection(pressedKeys[3], pressedKeys[4]);
                        }
                        int direction = 0;
                        if (pressedKeys[3] < 0) {
                            direction = -1;
                            rotateLeft();
                        } else if (pressedKeys[4] < 0) {
                            direction = 1;
                            rotateRight();
                        }
                        boolean[] shifted = {false, false, false};
                        if (direction != 0) {
                            // rotate the three lane lights
                            for (int lane = 0; lane < 3; lane++) {
                                // Wrapping by 3 rotates the lights. Direction 1 turns [a, b, c]
                                // into [c, a, b], and direction -1 turns it into [b, c, a]. A copy
                                // is used so no light is overwritten before it has been read.
                                int target = lane + direction;
                                if (target < 0) {
                                    target += 3;
                                }
                                shifted[target % 3] = reelFlags[lane];
                            }
                            for (int lane = 0; lane < 3; lane++) {
                                reelFlags[lane] = shifted[lane];
                                if (reelFlags[lane]) {
                                    setCellProps(80 + lane, 1, 0);
                                } else {
                                    setCellProps(80 + lane, 4, 0);
                                }
                            }
                        }
                    }
                    boolean busy = drawFlash();
                    if (!busy) {
                        for (int ball = 0; ball < actorCount; ball++) {
                            setCarMark(ball, 0);
                            boolean handleEvents = true;
                            boolean applyPhysicsStep = true;
                            // Property 4 decides the work for each ball. Values 1, 2 and 3 get
                            // neither physics nor events. 4 gets the same unless rate is 6 or
                            // 8. 5 and above get physics only, -1 gets events only, and the
                            // remaining values get both.
                            if (readCarField(ball, 4) != 1 && readCarField(ball, 4) != 2 && readCarField(ball, 4) != 3
                                    && (readCarField(ball, 4) != 4 || rate == 6 || rate == 8)) {
                                if (readCarField(ball, 4) >= 5 && readCarField(ball, 4) != -1) {
                                    applyPhysicsStep = true;
                                    handleEvents = false;
                                } else if (readCarField(ball, 4) == -1) {
                                    applyPhysicsStep = false;
                                    handleEvents = true;
                                }
                            } else {
                                applyPhysicsStep = false;
                                handleEvents = false;
                            }
                            if (applyPhysicsStep) {
                                updateUnit(ball);
                            }
                            if (eventCount == 0 || !handleEvents) {
                                // This buffer slot is cleared for a ball that has no events to
                                // handle this frame.
                                lastEventTile[ball] = '\0';
                            }
                            if (handleEvents) {
                                for (int event = 0; event < eventCount; event++) {
                                    // low byte: object id, bits 8-11: ball, upper bits: flag
                                    int objectId = eventQueue[event] & 0xff;
                                    int eventBall = eventQueue[event] >> 8 & 0xf;
                                    boolean primary = eventQueue[event] >> 12 == 0;
                                    // Each ball's iteration handles only its own events. All
                                    // events stay in the buffer until the loop over every ball has
                                    // finished.
                                    if (eventBall == ball) {
                                        handleCommand(objectId, eventBall, primary);
                                    }
                                }
                            }
                        }
                        // The event buffer must be emptied once per frame, after every ball has
                        // read it. Otherwise the same collisions would be handled again on the
                        // next frame.
                        eventCount = 0;
                        // Event 2 goes to screen 96. Any other event enters its bonus with 57 +
                        // 3n, so event 1 gives 60. This waits while ball 0 has property 4 equal to
                        // 1.
                        if (requestedOutroIndex != -1 && readCarField(0, 4) != 1) {
                            if (requestedOutroIndex == 2) {
                                screenState = 96;
                            } else {
                                enterBonus(requestedOutroIndex, (byte) (57 + requestedOutroIndex * 3));
                            }
                            messages.removeAllElements();
                        }
                        // If a bonus changed the screen above, the rest of the play update is
                        // skipped.
                        if (screenState == 50) {
                            updateGameplay();
                            updateActors();
                            if (actorCount > 1) {
                                processCollisions();
                            }
                            if ((stateFlags & 0x200) != 0) {
                                checkMerge();
                            }
                            updateTick();
                            if (!hideHud) {
                                drawScanlines();
                            }
                            for (int ball = 0; ball < actorCount; ball++) {
                                moveActor(ball, false);
                            }
                        }
                    }
                    // Only one overlay runs per frame, in this priority: lap timer, tilt at three
                    // nudges, warning at two, popup, queued messages, and otherwise the plain
                    // board.
                    if (screenState == 50 && !busy) {
                        boolean hasMessages = messages.size() > 0 && cursorW < 0;
                        if (cursorW >= 0) {
                            drawFrame(true);
                            if (displayState == -1) {
                                screenState = 63;
                                nextState = 0;
                            } else {
                                updateState();
                            }
                        } else if (nudgeCount == 3) {
                            if (tilted) {
                                stateFlags = 0;
                                drawPhase = 0;
                                multiplierStep = 0;
                                changeLayer(0);
                                lockedBalls = 0;
                                kickbackActive = false;
                            }
                            resultShown = false;
                            if (animating) {
                                showTilt = true;
                            }
                            if (showTilt) {
                                tilted = true;
                                drawHeaderStripes(6291456);
                                drawBytesLine(stringTable[15], 0, 6, 88, 10, 17);
                                showTilt = false;
                                if (!animating) {
                                    playMidi(12, 1, midiPriority(12));
                                    clearKeys();
                                }
                            }
                            drawFrame(true);
                            messageStart += frameDelta;
                            animating = false;
                        } else if (nudgeCount == 2 && screenId != 23) {
                            resultShown = false;
                            if (animating) {
                                showWarning = true;
                            }
                            if (showWarning) {
                                drawHeaderStripes(6291456);
                                drawBytesLine(stringTable[16], 0, 6, 88, 10, 17);
                                showWarning = false;
                                if (!animating) {
                                    messageStart = 0L;
                                }
                            }
                            drawFrame(true);
                            messageStart += frameDelta;
                            animating = false;
                        } else if (messagePending) {
                            resultShown = false;
                            if (messageNew) {
                                setTextLines(messageTitle, messageBody, 1500);
                                messageNew = false;
                                drawHeaderStripes(6291456);
                            } else if (typeText(false)) {
                                messagePending = false;
                            }
                            drawFrame(true);
                        } else if (hasMessages && screenId != 24) {
                            runScriptStep();
                            if (screenId == 12) {
                                updateScreen();
                            }
                        } else {
                            drawFrame(true);
                            updateScreen();
                        }
                        tickTimers();
                        updateParticles(frameDelta);
                    }
                    // The strip uncovered by a horizontal view shift is painted black. With viewX
                    // = 4, that is x = 172 to 175.
                    if (offsetX != 0) {
                        graphics.setClip(1, 27, 174, 176);
                        graphics.setColor(0);
                        if (offsetX < 0) {
                            graphics.fillRect(0, 0, -offsetX, 208);
                        }
                        if (offsetX > 0) {
                            graphics.fillRect(176 - offsetX, 0, offsetX, 208);
                        }
                    }
                    // The text is redrawn once, and then previousScreenState goes back to 50.
                    if (previousScreenState == 101) {
                        redrawText = true;
                        graphics.setClip(0, 0, 176, 208);
                        showLine(new String(stringTable[77]));
                        drawStatusText(" ", false);
                        previousScreenState = 50;
                        return;
                    }
                    return;
                }
                resetMode();
                if (!canProceed) {
                    startSprite(currentTrack, 2, 2, 2, 1, 2, 2);
                }
                return;
            }
            case 80: {
                initDirState();
                resultShown = false;
                clearTextMessages();
                syncHighScores(true, currentPlayer);
                drawHeaderStripes(6291456);
                loadPackage("/VIDEO_OPTIONAL.pak", 0);
                startSprite(6, 2, 2, 2, 1, 2, 2);
                stateFlags = 0;
                fullReset();
                changeLayer(0);
                screenState = 81;
                playMidi(10, 1, midiPriority(10));
                return;
            }
            case 81: {
                if (wasInterrupted) {
                    clearScreen();
                    drawHeaderStripes(6291456);
                    drawFrame(false);
                    showLine(" ");
                    drawStatusText(" ", false);
                    screenState = 80;
                }
                updateAnimation();
                if (canProceed) {
                    screenState = 82;
                }
                drawStripes(0, 203, 176, 208, 0);
                return;
            }
            case 82: {
                screenState = 89;
                return;
            }
            case 83: {
                // The delay counts up to 2000 ms by frameDelta. Screen 112 resets it to 0.
                if (deadlineTime < 0x7d0L) {
                    deadlineTime += frameDelta;
                    return;
                }
                resultShown = false;
                drawHeaderStripes(6291456);
                drawFrame(false);
                System.gc();
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 203, 176, 5);
                loadPackage("/VIDEO_LASTCHANCE.pak", 0);
                startSprite(12, 2, 2, 2, 1, 2, 2);
                screenState = 84;
                tick = randomRange(0, 9);
                // charCode is sometimes forced equal to tick, so the two digits match more often.
                charCode = randomRange(0, 3) == 0 ? tick : randomRange(0, 9);
                animFrame2 = 0;
                attempts2 = 0;
                return;
            }
            case 84: {
                if (wasInterrupted) {
                    drawTopPanel(0, 6291456);
                    drawStripes(0, 51, 176, 208, 6291456);
                }
                updateAnimation();
                // The first press raises hasTouch to 2. The result is revealed only after it
                // reaches 3.
                if ((pressedKeys[3] < 0 || pressedKeys[5] < 0 || pressedKeys[4] < 0) && hasTouch < 2) {
                    hasTouch = 2;
                }
                backgroundSprite.animate(0, 4, 2, 3, 15 + charCode, 0);
                backgroundSprite.animate(12, 4, 2, 3, 15 + animFrame2, 0);
                if (hasTouch >= 3) {
                    backgroundSprite.animate(33, 4, 2, 3, 15 + tick, 0);
                    backgroundSprite.animate(45, 4, 2, 3, 15, 0);
                    // 30 frames after the reveal, a match leads to screen 86. A mismatch goes back
                    // to screen 80.
                    if (attempts2 >= 30) {
                        if (tick == charCode) {
                            showLine(new String(stringTable[77]));
                            startSprite(0, 2, 2, 2, 1, 2, 2);
                            screenState = 86;
                            ensureMidiPlayer(6);
                            playMidi(6, 1, midiPriority(6));
                        } else {
                            startSprite(6, 2, 2, 2, 1, 2, 2);
                            resetTiles(true);
                            screenState = 80;
                        }
                    }
                    ++attempts2;
                    return;
                }
                return;
            }
            case 86: {
                showLine(new String(stringTable[77]));
                tick = 0;
                screenState = 87;
                return;
            }
            case 87: {
                showLine(new String(stringTable[77]));
                showIndented(true, 1);
                showQuestion(String.valueOf(new StringBuffer().append("#C").append(bytesToString(70))), false);
                screenState = 88;
                return;
            }
            case 88: {
                loadPackage("/VIDEO_BASIC2.pak", 0);
                System.gc();
                startRound(true);
                hasSaveData = true;
                autoSave = false;
                screenState = 50;
                return;
            }
            case 89: {
                screenState = 90;
                drawSoftkeyLabels(true, true, -1, 0);
                loadPackage("/VIDEO_BASIC.pak", 0);
                startSprite(0, 2, 2, 2, 1, 2, 2);
                bestIndex = 0;
                bestScore = 0L;
                int player = 0;
                // For each player, scores[0] is compared after that player's sync. A strict >
                // keeps the earlier player on ties, and bestIndex is 0-based.
                while (player < playerCount) {
                    syncHighScores(false, player + 1);
                    if (scores[0] > bestScore) {
                        bestScore = scores[0];
                        bestIndex = player;
                    }
                    ++player;
                }
                return;
            }
            case 90: {
                if (wasInterrupted) {
                    currentItem = 0;
                    drawBackground(0);
                    drawHeaderStripes(6291456);
                    drawStripes(0, 27, 176, 203, 6291456);
                    showLine(new String(stringTable[0]));
                    startSprite(0, 2, 2, 2, 1, 2, 2);
                }
                graphics.setClip(0, 0, 176, 208);
                updateAnimation();
                long shownScore = hasTouch < 6 ? bestScore : highScores[2];
                putScore(shownScore);
                if (pressedKeys[5] >= 0 && pressedKeys[5] >= 0 && pressedKeys[14] >= 0) return;
                screenState = 91;
                return;
            }
            case 91: {
                screenState = 92;
                return;
            }
            case 92: {
                resultShown = false;
                currentText = null;
                currentText = new String(stringTable[18]);
                rankText = new String(stringTable[67]);
                rankText = rankText.toLowerCase();
                if (playerCount != 1) {
                    // In multiplayer games the title names the player, counted from 1.
                    currentText = String.valueOf(String.valueOf(new StringBuffer().append(currentText).append(", ").append(rankText).append(" ").append(String.valueOf(bestIndex + 1))));
                }
                drawStatusText(new String(stringTable[82]), false);
                showLine(new String(stringTable[81]));
                drawStatusText(new String(stringTable[82]), false);
                // Ranks are tested from the top entry down, so tick ends as the index the new
                // score will occupy. A score that beats none of the three entries skips name entry
                // and goes straight to screen 45.
                if (bestScore > highScores[2]) {
                    tick = 2;
                    rankText = new String(stringTable[153]);
                    screenState = 93;
                } else if (bestScore > highScores[1]) {
                    tick = 1;
                    rankText = new String(stringTable[154]);
                    screenState = 93;
                } else if (bestScore > highScores[0]) {
                    tick = 0;
                    rankText = new String(stringTable[155]);
                    screenState = 93;
                } else {
                    showLine(" ");
                    drawStatusText(" ", false);
                    newGame(false);
                    screenState = 45;
                }
                if (screenState == 93) {
                    drawGrid(0);
                    graphics.fillRect(5, 84, 166, 40);
                    drawTextLine(bytesToString(151), 0, 5, 88, 89, 17);
                    drawTextLine(bytesToString(152), 0, 5, 88, 109, 17);
                }
                charCode = 0;
                if (initials != null) {
                    initials = null;
                }
                // All three letters start at '_'. charCode is the cursor position, from 0 to 2.
                initials = new byte[3];
                initials[0] = 95;
                initials[1] = 95;
                initials[2] = 95;
                return;
            }
            case 93: {
                int initialsX = 124;
                int initialsY = 14;
                drawHeaderStripes(6291456);
                if (wasInterrupted) {
                    clearScreen();
                    drawFrame(false);
                    drawGrid(0);
                    graphics.fillRect(5, 84, 166, 40);
                    drawTextLine(bytesToString(151), 0, 5, 88, 89, 17);
                    drawTextLine(bytesToString(152), 0, 5, 88, 109, 17);
                    drawStatusText(new String(stringTable[82]), false);
                    showLine(new String(stringTable[81]));
                }
                drawTextLine(currentText, 0, 5, 0, 2, 20);
                drawTextLine(rankText, 0, 5, 86, 14, 20);
                String name = new String(initials);
                int letter = 0;
                while (letter < 3) {
                    // the letter under the cursor blinks
                    boolean visible = true;
                    if (letter == charCode) {
                        visible = loadIdx % 4 < 2;
                    }
                    if (visible) {
                        drawTextLine(name.substring(letter, letter + 1), 0, 5, initialsX + 17 * letter, initialsY, 20);
                    }
                    ++letter;
                }
                if (pressedKeys[4] < 0) {
                    initials[charCode]++;
                }
                if (pressedKeys[3] < 0) {
                    initials[charCode]--;
                }
                byte current = initials[charCode];
                // keep the letter within '_', ' ', '0'-'9' and 'A'-'Z'
                if (current != 95) {
                    // Stepping wraps through the ring ' ', '0'-'9', 'A'-'Z'. Up from 'Z' (91)
                    // gives ' ', up from ' ' (33) gives '0', up from '9' (58) gives 'A', and down
                    // from 'A' (64) gives '9'. '_' is only the starting value; it steps up to 'A'
                    // or down to 'Z'.
                    if (current == 96) {
                        initials[charCode] = 65;
                    } else if (current == 94) {
                        initials[charCode] = 90;
                    } else if (current == 31) {
                        initials[charCode] = 90;
                    } else if (current == 33) {
                        initials[charCode] = 48;
                    } else if (current > 57 && current < 64) {
                        initials[charCode] = 65;
                    } else if (current >= 48) {
                        if (current < 65 && current > 56) {
                            initials[charCode] = 57;
                        } else if (current > 90) {
                            initials[charCode] = 32;
                        }
                    } else {
                        initials[charCode] = 32;
                    }
                }
                if (pressedKeys[5] < 0 || pressedKeys[14] < 0) {
                    // Confirming on the last letter stores the entry. On letters 0 and 1 it only
                    // moves the cursor on.
                    if (charCode == 2) {
                        int rank = 0;
                        // highScores is ascending, with index 0 the lowest. Entries at and below
                        // the new rank move down one place, so the old lowest drops off. With tick
                        // 2, [0] takes [1], [1] takes [2], and then [2] takes the new score.
                        while (rank < tick) {
                            highScores[rank] = highScores[rank + 1];
                            highScoreNames[rank] = highScoreNames[rank + 1];
                            ++rank;
                        }
                        highScores[tick] = bestScore;
                        if (highScoreNames[tick] != null) {
                            highScoreNames[tick] = null;
                        }
                        highScoreNames[tick] = new String(initials);
                        syncHighScores(true, -1);
                        screenState = 94;
                        // tick is reused as a 2000 ms countdown for screen 94.
                        tick = 2000;
                    }
                    if (charCode < 2) {
                        ++charCode;
                    }
                }
                if (pressedKeys[13] >= 0 || charCode <= 0) return;
                --charCode;
                return;
            }
            case 94: {
                if (wasInterrupted) {
                    drawFrame(false);
                }
                drawHeaderStripes(6291456);
                drawBytesLine(stringTable[17], 0, 5, 88, 10, 17);
                tick -= frameDelta;
                // The banner stays until 2000 ms have passed or key 5 is pressed.
                if (tick > 0 && pressedKeys[5] >= 0) return;
                newGame(false);
                screenState = 45;
                return;
            }
            case 96: {
                clearRequested = false;
                lockedBalls = -1;
                currentItem = 0;
                resultShown = false;
                startSprite(38, 2, 2, 2, 1, 2, 2);
                showLine(" ");
                drawStatusText(" ", false);
                drawHeaderStripes(6291456);
                updateRates();
                // The result comes back in attempts2 after pickWeighted. targetSlot must be read
                // right after that call, before anything else reuses attempts2. Both tables have
                // 14 entries, one per stage.
                int[] weights;
                if (randomRange(0, 2) == 1) {
                    screenState = 98;
                    weights = altRewardWeights;
                } else {
                    screenState = 97;
                    weights = rewardWeights;
                }
                pickWeighted(weights);
                targetSlot = attempts2;
                rollingSlot = randomRange(0, 14);
                spinStep = 2;
                spinTimer = 20;
                rollTimer = 30;
                return;
            }
            case 97: {
                if (pauseIfRequested(97)) return;
                if (canProceed) {
                    drawHeaderStripes(6291456);
                    // The banner is shown for 30 frames once assets are ready. Then the roll
                    // starts with rollTimer = 80.
                    if (rollTimer > 0) {
                        --rollTimer;
                        drawBytesLine(stringTable[76], 0, 5, 88, 2, 17);
                    } else {
                        rollTimer = 80;
                        screenState = 99;
                        playMidi(7, 1, midiPriority(7));
                    }
                } else {
                    updateAnimation();
                    ++currentItem;
                }
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                return;
            }
            case 98: {
                if (pauseIfRequested(98)) return;
                if (animating) {
                    drawHeaderStripes(6291456);
                    drawFrame(false);
                    animating = false;
                }
                drawHeaderStripes(6291456);
                playStage(targetSlot);
                // targetSlot is shown for the 30 frames set on screen 96.
                --rollTimer;
                if (rollTimer == 0) {
                    screenState = 100;
                }
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                return;
            }
            case 99: {
                if (pauseIfRequested(99)) return;
                if (animating) {
                    drawHeaderStripes(6291456);
                    drawFrame(false);
                    animating = false;
                }
                // A negative rollTimer means the slowdown phase. Each frame takes one from
                // spinTimer and advances the slot only when spinTimer is a multiple of spinStep.
                // spinStep grows every 20 frames, so the roll slows down.
                if (rollTimer < 0) {
                    if (!clearRequested) {
                        stopAllMidi();
                        clearRequested = true;
                        graphics.setClip(0, 0, 176, 27);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 176, 27);
                        spinStep += 2;
                    } else if (spinTimer % spinStep == 0) {
                        drawHeaderStripes(6291456);
                        playStage(rollingSlot);
                        rollingSlot = (rollingSlot + 1) % 14;
                    }
                    --spinTimer;
                    if (spinTimer % 20 == 0) {
                        ++spinStep;
                    }
                    if (spinTimer == 0) {
                        clearRequested = false;
                    }
                    // From spinTimer 0 down to -28, the chosen targetSlot is shown; the first of
                    // these frames clears the top band again. Below -28 the roll ends at screen
                    // 100.
                    if (spinTimer <= 0 && spinTimer >= -28) {
                        if (!clearRequested) {
                            clearRequested = true;
                            graphics.setClip(0, 0, 176, 27);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 176, 27);
                        } else {
                            drawHeaderStripes(6291456);
                            playStage(targetSlot);
                        }
                    } else if (spinTimer < -28) {
                        showLine(new String(stringTable[78]));
                        drawStatusText(" ", false);
                        screenState = 100;
                        stopAllMidi();
                    }
                } else {
                    drawHeaderStripes(6291456);
                    playStage(rollingSlot);
                    rollingSlot = (rollingSlot + 1) % 14;
                    // A press of key 3, 4 or 5, or the countdown reaching zero, switches to the
                    // slowdown phase.
                    if (pressedKeys[5] == 1 || pressedKeys[3] == 1 || pressedKeys[4] == 1) {
                        rollTimer = -20;
                    }
                    rollTimer = rollTimer != 0 ? rollTimer - 1 : -20;
                }
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                return;
            }
            case 100: {
                int stage = 0;
                // Every stage is marked done except the one that was picked, so only targetSlot
                // stays open.
                while (stage < 14) {
                    doneFlags[stage] = true;
                    ++stage;
                }
                doneFlags[targetSlot] = false;
                rewardType = targetSlot;
                applyMenuAction(2);
                showLine(new String(stringTable[77]));
                drawStatusText(" ", false);
                screenState = 50;
                if (blinkTimer >= 2) {
                    setTileFlags(16, false, true);
                    setTimer(6, 10);
                }
                animating = true;
                return;
            }
            case 110: {
                resultShown = false;
                drawHeaderStripes(6291456);
                drawFrame(false);
                screenState = 112;
                return;
            }
            case 111: {
                return;
            }
            case 112: {
                // The intro runs only for a single player who has not played it yet.
                if (!hasSaveData && playerCount == 1) {
                    drawHeaderStripes(6291456);
                    drawMessage(new String(stringTable[71]));
                    deadlineTime = 0L;
                    screenState = 83;
                    return;
                }
                screenState = 80;
                return;
            }
            case 114: {
                currentItem = 0;
                screenState = 38;
                return;
            }
            case 116: {
                resultShown = false;
                drawHeaderStripes(6291456);
                drawFrame(false);
                changeLayer(17);
                screenState = 117;
                // Starts a 9000 ms timer. When it expires the game goes to screen 110, and the
                // timer is reset with -32768.
                timerControl(0, 9000, 0);
                return;
            }
            case 117: {
                if (wasInterrupted) {
                    drawFrame(false);
                    animating = true;
                }
                updateScreen();
                if (countdownMs != -32768L) {
                    elapsedTime = countdownMs;
                    // tick and charCode hold the whole seconds before and after this frame's step.
                    // When they differ, a redraw is forced; for example, 3050 minus 60 gives 2990,
                    // and 3 ≠ 2. -32768 means no countdown is running.
                    tick = (int)countdownMs / 1000;
                    countdownMs -= frameDelta;
                    charCode = (int)countdownMs / 1000;
                    if (tick != charCode) {
                        animating = true;
                    }
                }
                if (timerControl(1, 0, 0)) {
                    screenState = 110;
                    timerControl(-32768, 0, 0);
                    return;
                }
                if (pressedKeys[5] < 0) {
                    // Resuming uses up one action, when any remain.
                    if (actionCounter > 0) {
                        --actionCounter;
                    }
                    frameCount2 = 1;
                    loadPackage("/VIDEO_BASIC2.pak", 0);
                    startRound(true);
                    autoSave = false;
                    screenState = 50;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
    }



    /**
     * Pause guard of the screens that can be left for the pause menu: on a pause request (left
     * soft key or an interruption) the six scratch values and the screen are kept for screen 35 to
     * restore, the pause menu opens and true is returned.
     */
    private static boolean pauseIfRequested(int screen) {
        if (pressedKeys[14] >= 0 && !wasInterrupted) {
            return false;
        }
        wasInterrupted = false;
        slotValues[0] = tick;
        slotValues[1] = charCode;
        slotValues[2] = animFrame2;
        slotValues[3] = attempts2;
        slotValues[4] = tileAction;
        slotValues[5] = bestIndex;
        startTime = startTime2;
        pendingState = (byte) screen;
        lastPressed = screen;
        resumeState = screen;
        screenState = 33;
        loadStep = 0;
        return true;
    }


    /**
     * Starts dot-matrix game event (0 or 1) through the intro screen 102, which then goes on to
     * the game's own screen.
     */
    private static void enterBonus(int event, byte screen) {
        requestedOutroIndex = -1;
        previousScreenState = screen;
        introState = 0;
        screenState = 102;
    }


    // Looks up the tile under the given position (1/64 pixel units) and returns the action it triggers.
    private static int checkTile(int layer, int x, int y, int actor) {
        // collisionFlags is reset on every lookup, whatever tile is found.
        collisionFlags = 0;
        int col = x >> 6;
        int row = y >> 6;
        byte[] tileBuf = new byte[1];
        drawRleLayer(layer, row, col, col + 1, tileBuf, 0);
        byte tile = tileBuf[0];
        // previousTile holds the tile from this actor's previous call. Tiles 31, 69 and 75 compare
        // against it so they act only on the first call after entering.
        previousTile[actor] = currentTile[actor];
        currentTile[actor] = tile;
        switch (tile) {
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 82:
                // Held direction and action input is cleared before the special tile is handled,
                // so keys pressed before landing do not carry over.
                for (int k = 0; k < 4; k++) {
                    actorBlocked[k] = false;
                    actorFlags[k] = false;
                }
                return classifyTile(0, tile, actor);
            case 5:
            case 6:
            case 7:
                for (int k = 0; k < 4; k++) {
                    actorBlocked[k] = false;
                    actorFlags[k] = false;
                }
                return classifyTile(1, tile, actor);
            case 21:
                // clearRequested keeps the animation from being restarted on every call while the
                // actor stays on tile 21.
                if (playState != 1 && !clearRequested) {
                    actors[actor].setSequence(4);
                    clearRequested = true;
                }
                return 0;
            case 26:
                return 19;
            case 49:
                // State 10 is entered only once. While in state 8 or 10, this tile does nothing.
                if (screenId != 10 && screenId != 8) {
                    changeLayer(10);
                    bannerTime = 0;
                    animating = true;
                }
                return 0;
            case 73:
            case 79:
                // Slow the horizontal velocity towards zero
                if (posX[actor] >> 6 < 88) {
                    if (velX[actor] < 0) {
                        velX[actor] += 25600 * frameDelta >> 12;
                        if (velX[actor] > 0) {
                            velX[actor] = 0;
                        }
                        updateVelocity(actor);
                    }
                } else if (velX[actor] > 0) {
                    velX[actor] -= 25600 * frameDelta >> 12;
                    if (velX[actor] < 0) {
                        velX[actor] = 0;
                    }
                    updateVelocity(actor);
                }
                if (tile == 73) {
                    return 15;
                }
                return 1;
            default:
                if (tile >= 8) {
                    switch (tile) {
                        case 8:
                            actorMode[actor] = 0;
                            actorPhase[actor] = 0;
                            canSkip = false;
                            break;
                        case 9:
                            actorMode[actor] = 1;
                            actorPhase[actor] = 1;
                            break;
                        case 10:
                            actorMode[actor] = 1;
                            actorPhase[actor] = 2;
                            break;
                        case 14:
                            actorPhase[actor] = 5;
                            break;
                        case 17:
                            // The stop-and-climb applies only while canSkip is set. Tiles 8
                            // and 77 clear it.
                            if (!canSkip) {
                                break;
                            }
                            velX[actor] = 0;
                            velY[actor] = 0;
                            actorSpeed[actor] = 0;
                            actorMode[actor] = 1;
                            actorPhase[actor] = 2;
                            break;
                        case 71:
                            // When locked, tile 71 leaves motion unchanged. Otherwise it clears
                            // actorActive and behaves like tile 67.
                            if (bossIntro) {
                                break;
                            }
                            actorActive = false;
                            // falls through
                        case 67:
                            actorMode[actor] = 0;
                            actorPhase[actor] = 3;
                            break;
                        case 68:
                            actorMode[actor] = 0;
                            actorPhase[actor] = 0;
                            break;
                        case 77:
                            velX[actor] = 0;
                            velY[actor] = 0;
                            actorSpeed[actor] = 0;
                            actorMode[actor] = 0;
                            actorPhase[actor] = 0;
                            canSkip = false;
                            // The toggle happens on every call while the actor is on tile 77, not
                            // once per entry.
                            if (playState != 9 && playState != 1) {
                                boostOn = !boostOn;
                            }
                            break;
                        case 85:
                            actorSpeed[actor] = 5500;
                            break;
                        case 100:
                            actorMode[actor] = 0;
                            actorPhase[actor] = 1;
                            break;
                        case 101:
                            actorMode[actor] = 0;
                            actorPhase[actor] = 2;
                            break;
                        case 102:
                            actorMode[actor] = 1;
                            actorPhase[actor] = 0;
                            break;
                        default:
                            {
                                // Tile events are queued by default only while actor flag 4 is
                                // clear. Some tiles below override this.
                                int queueEvent = readCarField(actor, 4) == 0 ? 1 : 0;
                                tileAction = 0;
                                switch (tile) {
                                    case 11:
                                        if (isFreeMode()) {
                                            actorMode[actor] = 0;
                                            actorPhase[actor] = 5;
                                        }
                                        queueEvent = 1;
                                        break;
                                    case 13:
                                        deactivateTile(0);
                                        if (!fireHeld2 && velY[actor] < 0 && !messagePending && !gameInProgress
                                                && playState != 1) {
                                            animating = true;
                                        }
                                        // The shift of posX and anchorX by 192 happens once per
                                        // drop, because dropped blocks a repeat. Whatever the
                                        // branch, the action returned for tile 13 is 0.
                                        if (velY[actor] <= 0 && !showBar) {
                                            posX[actor] -= 192;
                                            posY[actor] -= 192;
                                            showBar = true;
                                            tileAction = 0;
                                            if (gameInProgress) {
                                                showIndexed(bytesToString(129) + formatScore(150000L), true, 3);
                                            }
                                        } else if (velY[actor] > 0) {
                                            showBar = true;
                                            tileAction = 1;
                                        }
                                        // State 9 is entered at most once while bulletSprite is
                                        // inactive, and both timers restart with it.
                                        if (!bulletSprite.animDone && screenId != 9) {
                                            timer = 0;
                                            tick = 0;
                                            changeLayer(9);
                                        }
                                        tileAction = 0;
                                        break;
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 25:
                                    case 80:
                                    case 81:
                                        tileAction = 16;
                                        break;
                                    case 26:
                                        tileAction = 19;
                                        break;
                                    case 30:
                                    case 63:
                                        tileAction = 6;
                                        if ((stateFlags & 8) != 0) {
                                            onEndingSequence();
                                        }
                                        break;
                                    case 31:
                                        // Action 5 and an event fire only on entering tile 31 from
                                        // something other than 31 or 27, and only when not
                                        // airborne. Staying on it queues nothing.
                                        if (!canShowHint(actor) && queueEvent != 0 && previousTile[actor] != 31
                                                && previousTile[actor] != 27) {
                                            queueEvent = 1;
                                            tileAction = 5;
                                            break;
                                        }
                                        queueEvent = 0;
                                        tileAction = 0;
                                        break;
                                    case 43:
                                        tileAction = 0;
                                        break;
                                    case 50:
                                        if (!messagePending && !gameInProgress && playState != 1 && screenId != 10
                                                && screenId != 8) {
                                            changeLayer(10);
                                        }
                                        showBar = false;
                                        reachedExit = true;
                                        break;
                                    case 52:
                                        if (velY[actor] < -3840) {
                                            queueEvent = 1;
                                            tileAction = 0;
                                            break;
                                        }
                                        queueEvent = 1;
                                        tileAction = 0;
                                        break;
                                    case 57:
                                    case 58:
                                    case 59:
                                    case 61:
                                        tileAction = 4;
                                        break;
                                    case 66:
                                        // The boost is cumulative, so speed grows by 160 on every
                                        // call while on tile 66.
                                        actorSpeed[actor] += 160;
                                        break;
                                    case 69:
                                        if (actorPhase[actor] == 0) {
                                            if (!canAccelerate(actor) && queueEvent != 0 && previousTile[actor] != 28
                                                    && previousTile[actor] != 69) {
                                                tileAction = 14;
                                                break;
                                            }
                                            tileAction = 0;
                                        }
                                        break;
                                    case 75:
                                        if (!canSteer(actor) && queueEvent != 0 && previousTile[actor] != 47
                                                && previousTile[actor] != 75) {
                                            queueEvent = 1;
                                            tileAction = 12;
                                            break;
                                        }
                                        queueEvent = 0;
                                        tileAction = 0;
                                        break;
                                    case 76:
                                        // The speed is cut by 5120 per call and floored at 160.
                                        actorSpeed[actor] -= 5120;
                                        if (actorSpeed[actor] < 160) {
                                            actorSpeed[actor] = 160;
                                        }
                                        break;
                                    case 78:
                                        tileAction = hintAvailable() ? 11 : 0;
                                        queueEvent = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // Queue the tile event; bit 0x1000 marks a repeat of the last tile
                                if (queueEvent != 0 && eventCount < 16) {
                                    if (lastEventTile[actor] != tile) {
                                        lastEventTile[actor] = (char) tile;
                                        eventQueue[eventCount++] = (short) (actor << 8 | (char) tile);
                                    } else {
                                        eventQueue[eventCount++] = (short) (0x1000 | actor << 8 | (char) tile);
                                    }
                                }
                                return tileAction;
                            }
                    }
                }
                // Only tiles that reach this point clear the tile-21 animation. Tiles that return
                // earlier keep clearRequested set.
                if (playState != 1 && tile != 21 && clearRequested) {
                    actors[actor].setSequence(0);
                    clearRequested = false;
                }
                return 0;
        }
    }


    // Sums a push vector away from solid tiles in the 5x5 area around the given tile.
    private static void computePush(int layer, int col, int row, int actor) {
        byte[] area = new byte[25];
        int line = 5;
        while (--line >= 0) {
            // Row `line` of the 5x5 area goes to offset line*5, and the end column is exclusive,
            // so five tiles are read per row and the centre tile lands at index 12.
            drawRleLayer(layer, row - 2 + line, col - 2, col + 2 + 1, area, line * 5);
        }
        pushX = 0;
        pushY = 0;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                byte tile = area[12 + dx + dy * 5];
                if ((dx != 0 || dy != 0) && (tile == 1 || tile == 74
                        || tile == 73 || tile == 79
                        || !tilted && tile == leftFlipperTile || !tilted && tile == rightFlipperTile
                        || tilted && (tile == 5 || tile == 2)
                        || !tilted && tile == 57 || !tilted && tile == 58
                        || !tilted && tile == 59 || !tilted && tile == 61
                        || tile == 31 || tile == 63 || tile == 30
                        || tile == 28 || tile == 61 || tile == 31
                        || tile == 69 || tile == 75 || tile == 22
                        || tile == 23 || tile == 24 || tile == 25
                        || tile == 80 || tile == 81)) {
                    // The weight is 5 minus the Manhattan distance, so it runs from 4 for
                    // neighbours to 1 for corners, and each solid tile pushes away from itself.
                    // For example, a solid tile at dx=1, dy=-2 has weight 2 and adds -2 to pushX
                    // and +2 to pushY.
                    int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                    pushX += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    pushY += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
        // When no solid tile is near, or the pushes cancel out, the actor's last non-zero push is
        // reused, so it keeps moving out the same way.
        if (pushX == 0 && pushY == 0) {
            pushX = lastPushX[actor];
            pushY = lastPushY[actor];
            return;
        }
        lastPushX[actor] = pushX;
        lastPushY[actor] = pushY;
    }


    // Runs one step of resource loading and draws the loading screen; returns 1 when done, -1 on error.
    private int runLoadStep(int step) {
        // Level 76 skips the level reset and the animation tables. The animation count is still
        // read in step 12, so the stream position stays consistent.
        int skipAnims = screenState == 76 ? 1 : 0;
        // While paused, no loading work is done, but the loading screen is still redrawn with the
        // same step.
        if (!loadPaused) {
            switch (step) {
                case 0:
                    if (skipAnims == 0) {
                        loadPakSections(1);
                    }
                    currentItem++;
                    break;
                case 1:
                    if (loadImage("/SPRITE.pak", 0, 0, 0, true, false) < 0) {
                        return -1;
                    }
                    currentItem++;
                    break;
                case 2:
                    if (loadImage("/SPRITE.pak", 1, 1, 0, false, false) < 0) {
                        return -1;
                    }
                    currentItem++;
                    break;
                case 3:
                    {
                        loadImage("/SPRITE.pak", 2, 2, 0, false, false);
                        currentItem++;
                        break;
                    }
                case 4:
                    // Steps 4 to 6 share dataStream. This skip, the table read in step 5 and
                    // the close in step 6 must run in this order.
                    seekResource(4);
                    currentItem++;
                    break;
                case 5:
                    {
                        short offset = 0;
                        short byteIndex = 0;
                        try {
                            // The entry table header is three 16-bit little-endian fields: entry
                            // count, tileData length and imageData length. Only the low byte of
                            // the count is kept, because of the byte cast.
                            itemCount = (byte) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                            int dataLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                            int bytesLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                            itemOffsets = new short[itemCount];
                            tileData = new short[dataLength];
                            imageData = new byte[bytesLength];
                            // The first pass reads one part count per entry. itemOffsets[i]
                            // points at the tileData slot holding that count, and that many slots
                            // are reserved after it. For example, counts 2 and 1 give offsets 0
                            // and 3.
                            for (offsetX = 0; offsetX < itemCount; offsetX++) {
                                itemOffsets[offsetX] = offset;
                                int read = dataStream.read();
                                tileData[offset] = (short) read;
                                offset += read + 1;
                            }
                            short dataIndex = 0;
                            // The second pass fills each reserved slot with the index in
                            // imageData where that part starts. Each part is stored as a length
                            // byte followed by that many bytes. For example, parts of length 3 and
                            // 1 take imageData 0..3 and 4..5.
                            for (offsetX = 0; offsetX < itemCount; offsetX++) {
                                short parts = tileData[dataIndex++];
                                for (offsetY = 0; offsetY < parts; offsetY++) {
                                    int read = dataStream.read();
                                    tileData[dataIndex++] = byteIndex;
                                    imageData[byteIndex++] = (byte) read;
                                    for (loopK = 0; loopK < read; loopK++) {
                                        imageData[byteIndex++] = (byte) dataStream.read();
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        itemActive = new boolean[itemCount];
                        savedItemActive = new boolean[itemCount];
                        itemAddChild = new boolean[itemCount];
                        itemLevels = new byte[itemCount];
                        currentItem++;
                        break;
                    }
                case 6:
                    closeResource();
                    System.gc();
                    currentItem++;
                    break;
                case 7:
                    {
                        loadImage("/SPRITE.pak", 22, 14, 0, false, false);
                        if (dirState != null) {
                            dirState = null;
                        }
                        // A fresh two-element pair is allocated on every load.
                        dirState = new int[2];
                        currentItem++;
                        break;
                    }
                case 8:
                    {
                        loadImage("/SPRITE.pak", 23, 15, 0, false, false);
                        currentItem++;
                        break;
                    }
                case 9:
                    {
                        loadImage("/SPRITE.pak", 21, 13, 0, false, false);
                        currentItem++;
                        break;
                    }
                case 10:
                    {
                        loadImage("/SPRITE.pak", 18, 8, 0, false, true);
                        currentItem++;
                        break;
                    }
                case 11:
                    {
                        loadPak("/ANIM.pak");
                        seekResource(1);
                        currentItem++;
                        break;
                    }
                case 12:
                    try {
                        // The animation count is a 16-bit little-endian value. A read error aborts
                        // loading with -1.
                        layerCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                    } catch (Exception e) {
                        return -1;
                    }
                    if (skipAnims == 0) {
                        if (layerWidth != null) {
                            layerWidth = null;
                        }
                        layerWidth = new int[layerCount];
                        if (layerHeight != null) {
                            layerHeight = null;
                        }
                        layerHeight = new int[layerCount];
                        if (layerOriginX != null) {
                            layerOriginX = null;
                        }
                        layerOriginX = new int[layerCount];
                        if (layerOriginY != null) {
                            layerOriginY = null;
                        }
                        layerOriginY = new int[layerCount];
                        if (layerCellOffsets != null) {
                            layerCellOffsets = null;
                        }
                        layerCellOffsets = new short[layerCount][];
                        if (layerRleData != null) {
                            layerRleData = null;
                        }
                        layerRleData = new byte[layerCount][];
                    }
                    currentItem++;
                    break;
                case 13:
                    try {
                        if (skipAnims == 0) {
                            // Each animation record holds signed 16-bit offsets X and Y, then
                            // unsigned 16-bit width, height, frame count and data length. These
                            // are followed by the frame entries as 16-bit values and then the raw
                            // data bytes.
                            for (int i = 0; i < layerCount; i++) {
                                layerOriginX[i] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                                layerOriginY[i] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                                layerWidth[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                                layerHeight[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                                int frameCount = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                                int dataLength = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8;
                                if (layerCellOffsets[i] != null) {
                                    layerCellOffsets[i] = null;
                                }
                                layerCellOffsets[i] = new short[frameCount];
                                for (int j = 0; j < frameCount; j++) {
                                    layerCellOffsets[i][j] = (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
                                }
                                if (layerRleData[i] != null) {
                                    layerRleData[i] = null;
                                }
                                layerRleData[i] = new byte[dataLength];
                                readFully(layerRleData[i], 0, dataLength);
                            }
                        }
                        // The animation file is closed even when the records were skipped for
                        // level 76.
                        closeResource();
                    } catch (Exception e) {
                        return -1;
                    }
                    currentItem++;
                    break;
                case 14:
                    loadAnim(1, 2);
                    loadAnim(10, 7);
                    currentItem++;
                    break;
                case 15:
                    loadAnim(11, 0);
                    pointerSprite.selectSprite(11);
                    pointerSprite.pendingImage = 1;
                    bonusSprite.selectSprite(1);
                    bonusSprite.pendingImage = 2;
                    bonusSprite.setSequence(94);
                    currentItem++;
                    break;
                case 16:
                    // Actor sprites are created only where missing, but every slot is re-bound to
                    // set 10, priority 18 and animation 0.
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] == null) {
                            actors[i] = new SpriteAnimator();
                        }
                        actors[i].selectSprite(10);
                        actors[i].pendingImage = 18;
                        actors[i].setSequence(0);
                    }
                    loadAnim(14, 10);
                    currentItem++;
                    break;
                case 17:
                    loadAnim(15, 11);
                    playerSprite.selectSprite(1);
                    playerSprite.pendingImage = 2;
                    playerSprite.setSequence(70);
                    currentItem++;
                    break;
                // Any step past 17 finishes loading, releases images[19] and clears the busy
                // state. The caller should stop calling after this returns 1.
                default:
                    images[19] = null;
                    setIntroAssets(false);
                    System.gc();
                    currentItem++;
                    return 1;
            }
        }
        // The clip is reset to the full 176x208 area, so the background fill covers the whole
        // screen.
        graphics.setClip(0, 0, 176, 208);
        drawBackground(3);
        if (step >= 0) {
            byte[] text;
            int font;
            int color;
            int textX;
            int textY;
            if (skipAnims != 0) {
                text = stringTable[3];
                font = 0;
                color = 5;
                textX = 88;
                textY = 6;
            } else {
                // The loading title changes with progress: string 144 before step 3, 146 for
                // steps 3 to 7, and 148 from step 8 on.
                int titleIndex = 144;
                if (step >= 3 && step < 8) {
                    titleIndex = 146;
                } else if (step >= 8) {
                    titleIndex = 148;
                }
                drawBytesLine(stringTable[titleIndex], 0, 5, 88, 13, 17);
                text = stringTable[titleIndex + 1];
                font = 0;
                color = 6;
                textX = 88;
                textY = 30;
            }
            drawBytesLine(text, font, color, textX, textY, 17);
        }
        // Progress bar
        graphics.setColor(16776960);
        // The bar is 153 pixels wide at step 17. For example, step 8 gives 1024*8/17 = 481, then
        // 481*153/1024 = 71 pixels.
        graphics.fillRect(0, 192, 1024 * step / 17 * 153 / 1024, 2);
        return 0;
    }

    
    /**
     * Frees race images, animations and layer data, and zeros the four car slots. System.gc() runs
     * last so the freed arrays can be reclaimed before the next load.
     */
    private static void resetRace() {
        releaseImageNow(0);
        releaseImageNow(1);
        releaseImageNow(2);
        releaseImageNow(18);
        releaseImageNow(15);
        releaseImageNow(16);
        releaseImageNow(16);
        releaseImageNow(21);
        unloadAnim(6);
        unloadAnim(5);
        unloadAnim(15);
        unloadAnim(14);
        GameEngine.playState = 0;
        for (int i = 0; i < 4; ++i) {
            GameEngine.actorSpeed[i] = 0;
            GameEngine.angleValues[i] = 0;
            GameEngine.velX[i] = 0;
            GameEngine.velY[i] = 0;
            GameEngine.posX[i] = 0;
            GameEngine.posY[i] = 0;
            GameEngine.actorCount = 0;
            GameEngine.prevCarX[i] = 0;
            GameEngine.prevCarY[i] = 0;
        }
        updateBossPhase();
        GameEngine.layerWidth = null;
        GameEngine.layerHeight = null;
        GameEngine.layerOriginX = null;
        GameEngine.layerOriginY = null;
        // layerRleData is cleared under the layerCellOffsets check, so the two must be set or null together.
        if (GameEngine.layerCellOffsets != null) {
            for (int i = 0; i < GameEngine.layerCellOffsets.length; ++i) {
                GameEngine.layerCellOffsets[i] = null;
            }
            GameEngine.layerCellOffsets = null;
            for (int i = 0; i < GameEngine.layerRleData.length; ++i) {
                GameEngine.layerRleData[i] = null;
            }
            GameEngine.layerRleData = null;
        }
        unloadAnim(1);
        unloadAnim(10);
        unloadAnim(11);
        GameEngine.dirState = null;
        if (GameEngine.itemOffsets != null) {
            GameEngine.itemOffsets = null;
        }
        if (GameEngine.tileData != null) {
            GameEngine.tileData = null;
        }
        if (GameEngine.imageData != null) {
            GameEngine.imageData = null;
        }
        GameEngine.itemCount = 0;
        GameEngine.itemActive = null;
        GameEngine.savedItemActive = null;
        GameEngine.itemAddChild = null;
        GameEngine.itemLevels = null;
        System.gc();
    }

    
    /**
     * Layer 0 draws the track image scrolled by offsetX/offsetY. Other layers call drawTilesAround for
     * every car on layer 0.
     */
    private static void drawCarLayer(final int layer) {
        GameEngine.graphics.setClip(1, 27, 174, 176);
        if (layer == 0) {
            GameEngine.graphics.drawImage(GameEngine.images[0], -GameEngine.offsetX + 0 + 1, -GameEngine.offsetY + 27 + 2, 20);
        }
        else {
            for (int i = 0; i < GameEngine.actorCount; ++i) {
                if (GameEngine.actorMode[i] == 0) {
                    drawTilesAround(GameEngine.posX[i], GameEngine.posY[i]);
                }
            }
        }
    }

    
    /**
     * firstRowSelected selects the first row (string 57), otherwise the second (string 24). The markers sit at x
     * 4 and 158, 20 px lower for the second row.
     */
    private static void drawResultPanel(final boolean firstRowSelected) {
        GameEngine.graphics.setClip(0, 80, 176, 42);
        GameEngine.graphics.setColor(0);
        GameEngine.graphics.fillRect(0, 80, 176, 40);
        drawStripes(0, 82, 176, 40, 6291456);
        GameEngine.graphics.setClip(0, 0, 176, 208);
        drawStripeRange(18, 158, 82, 20, 13, firstRowSelected ? 0 : 1, true);
        drawTextLine(new String(GameEngine.stringTable[57]).toUpperCase(), 0, 5, 88, 84, 17);
        drawTextLine(new String(GameEngine.stringTable[24]).toUpperCase(), 0, 5, 88, 104, 17);
        GameEngine.arrowSprite.paintAt(4, 84 + (firstRowSelected ? 0 : 20) - 2);
        GameEngine.arrowSprite.paintAt(158, 84 + (firstRowSelected ? 0 : 20) - 2);
    }

    
    // Decodes one row of a run-length encoded layer into the buffer; rows from 305 on are cleared instead
    private static void drawRleLayer(final int layer, final int row, final int startCol, int endCol, final byte[] buffer, final int bufferOffset) {
        try {
            if (row >= 305) {
                if (bufferOffset < 0) {
                    return;
                }
                // The clear is trimmed so it stays inside buffer.
                if (bufferOffset + (endCol - startCol) >= buffer.length) {
                    endCol = buffer.length - 1 - bufferOffset + startCol;
                }
                int i = bufferOffset + (endCol - startCol);
                while (--i >= bufferOffset) {
                    buffer[i] = 0;
                }
                return;
            }
            int relStartCol;
            // Column and row are made relative to the layer origin. Anything before the origin
            // clamps to 0.
            if ((relStartCol = startCol - GameEngine.layerOriginX[layer]) < 0) {
                relStartCol = 0;
            }
            final int relEndCol = endCol - GameEngine.layerOriginX[layer];
            int relRow;
            if ((relRow = row - GameEngine.layerOriginY[layer]) < 0) {
                relRow = 0;
            }
            byte runIndex = 0;
            // The layer is split into cells 16 columns wide, with (layerWidth>>4)+1 cells per row.
            // col starts at the cell's first column, so skipped columns still use up run length.
            // Example: layerWidth 100 gives 7 cells per row, so row 2, column 40 is cell 2*7+2 =
            // 16, starting at column 32.
            int cellCol = relStartCol >> 4;
            int col = cellCol << 4;
            final int width = GameEngine.layerWidth[layer];
            int cellIndex = relRow * ((width >> 4) + 1) + cellCol;
            // layerCellOffsets gives each cell's offset in layerRleData. The byte there is the run count,
            // followed by (length minus one, value) pairs.
            byte runCount = GameEngine.layerRleData[layer][GameEngine.layerCellOffsets[layer][cellIndex]];
            int runLeft = GameEngine.layerRleData[layer][GameEngine.layerCellOffsets[layer][cellIndex] + 1] + 1;
            byte[] rleData = GameEngine.layerRleData[layer];
            short cellStart = GameEngine.layerCellOffsets[layer][cellIndex];
            int runOffset = 1;
            runs:
            while (true) {
                final byte value = rleData[cellStart + runOffset + 1];
                while (col < relEndCol) {
                    // Columns left of the requested start are decoded but not written.
                    if (col >= relStartCol) {
                        int bufferIndex;
                        // Out-of-range buffer indices land in the first or last slot instead of
                        // throwing.
                        if ((bufferIndex = col - relStartCol + bufferOffset) < 0) {
                            bufferIndex = 0;
                        }
                        else if (bufferIndex >= buffer.length) {
                            bufferIndex = buffer.length - 1;
                        }
                        buffer[bufferIndex] = value;
                    }
                    ++col;
                    if (--runLeft == 0) {
                        // After the cell's last run, decoding moves to the next cell to the right
                        // and the same column counter continues.
                        if (++runIndex >= runCount) {
                            ++cellCol;
                            cellIndex = relRow * ((width >> 4) + 1) + cellCol;
                            runCount = GameEngine.layerRleData[layer][GameEngine.layerCellOffsets[layer][cellIndex]];
                            runIndex = 0;
                        }
                        runLeft = GameEngine.layerRleData[layer][GameEngine.layerCellOffsets[layer][cellIndex] + ((runIndex << 1) + 1)] + 1;
                        rleData = GameEngine.layerRleData[layer];
                        cellStart = GameEngine.layerCellOffsets[layer][cellIndex];
                        runOffset = (runIndex << 1) + 1;
                        continue runs;
                    }
                }
                return;
            }
        }
        catch (Exception ex) {
            System.out.println(ex);
        }
    }

    
    private static void drawCar(final int car) {
        if (GameEngine.actorSpeed[car] == 0) {
            GameEngine.actors[car].advanceBy(0);
        }
        GameEngine.graphics.setClip(1, 27, 174, 176);
        // The direction sequence follows the sign of velX (1 when moving right, 0 otherwise) only
        // while sequenceIndex is below 2. Once a later sequence finishes, the car is stopped and not
        // painted this frame.
        if (!GameEngine.busy && GameEngine.actors[car].pendingImage != 18) {
            int sequence;
            if (GameEngine.velX[car] > 0) {
                sequence = 1;
            }
            else {
                sequence = 0;
            }
            if (GameEngine.actors[car].sequenceIndex < 2) {
                GameEngine.actors[car].setSequence(sequence);
            }
            else if (GameEngine.actors[car].animDone) {
                GameEngine.actors[car].setSequence(0);
                resetCar(car);
                return;
            }
        }
        // The trail is drawn when actorActive is on without multiActive, the speed is above 25600 and
        // readCarField(car, 4) is 0, or whenever autoDrive and busy are both on. From pixel row 280 down,
        // the plain sprite is drawn instead.
        if ((GameEngine.actorSpeed[car] > 25600 && readCarField(car, 4) == 0 && GameEngine.actorActive && !GameEngine.multiActive) || (GameEngine.actorActive && GameEngine.busy)) {
            if (GameEngine.posY[car] >> 6 < 280) {
                drawCarTrail(car);
            }
            else {
                GameEngine.actors[car].paintAt((GameEngine.posX[car] >> 6) - GameEngine.offsetX + 0 + 1, (GameEngine.posY[car] >> 6) - GameEngine.offsetY + 27 + 2);
            }
        }
        else {
            GameEngine.actors[car].paintAt((GameEngine.posX[car] >> 6) - GameEngine.offsetX + 0 + 1, (GameEngine.posY[car] >> 6) - GameEngine.offsetY + 27 + 2);
        }
        // Saved after painting so the next frame's trail spacing uses this frame's movement.
        GameEngine.prevCarX[car] = GameEngine.posX[car];
        GameEngine.prevCarY[car] = GameEngine.posY[car];
    }

    
    private static void drawCarTrail(final int car) {
        final int dx = GameEngine.posX[car] - GameEngine.prevCarX[car];
        final int dy = GameEngine.posY[car] - GameEngine.prevCarY[car];
        // Each ghost steps back 6/16 of the last frame's movement, farthest first, using sequences
        // 9 down to 6. Example: dx 640 (10 px) gives 240 per step, placing ghosts 3.75, 7.5 and
        // 11.25 px behind; i 0 sits on the car itself.
        for (int stepX = (dx >> 4) * 6, stepY = (dy >> 4) * 6, i = 3; i > -1; --i) {
            GameEngine.actors[car].setSequence(6 + i);
            GameEngine.actors[car].paintAt((GameEngine.posX[car] - stepX * i >> 6) - GameEngine.offsetX + 0 + 1, (GameEngine.posY[car] - stepY * i >> 6) - GameEngine.offsetY + 27 + 2);
        }
        GameEngine.actors[car].setSequence(0);
        // Bit 1 of lastSound toggles the variant every two calls. Particles come from car 0's
        // position on the same beat.
        GameEngine.actors[car].advanceBy((GameEngine.lastSound & 0x2) >> 1);
        if (GameEngine.busy && (GameEngine.lastSound & 0x2) == 0x2) {
            initParticle(GameEngine.posX[0] >> 6, GameEngine.posY[0] >> 6, 1, 1, 16747008, 16722432, true, 300, 0, 360, 1000, 0);
        }
        GameEngine.actors[car].paintAt((GameEngine.posX[car] >> 6) - GameEngine.offsetX + 0 + 1, (GameEngine.posY[car] >> 6) - GameEngine.offsetY + 27 + 2);
        ++GameEngine.lastSound;
    }

    
    private static void drawScene(final boolean drawCars, final boolean upTime) {
        // initDirState is rebuilt whenever there are no cars or the state is not 50.
        if (GameEngine.actorCount == 0 || GameEngine.screenState != 50) {
            initDirState();
        }
        for (int i = 0; i < GameEngine.sceneLayerCount; ++i) {
            if (GameEngine.screenState != 74) {
                if (i == 1) {
                    // Gauge fraction in 1/256 from lives out of 1000, before scaleValue. After
                    // scaling, 256 gives holdTicks 38400 and a 14 pixel drop, and 128 gives 19200
                    // and 7.
                    GameEngine.loadIdx = (GameEngine.chargeTime << 8) / 1000;
                    GameEngine.loadIdx = scaleValue(GameEngine.loadIdx, 8);
                    GameEngine.holdTicks = 38400 * GameEngine.loadIdx >> 8;
                    GameEngine.loadIdx = GameEngine.loadIdx * 14 >> 8;
                    // clipRect intersects the current clip. drawCarLayer resets the clip next, so
                    // this 10x10 window limits only the sprite below.
                    GameEngine.graphics.clipRect(164 - GameEngine.offsetX + 0 + 1, 283 - GameEngine.offsetY + 27 + 2, 10, 10);
                    GameEngine.backgroundSprite.animate(87 - GameEngine.offsetX + 0 + 1, 146 - GameEngine.offsetY + 27 + 2 + GameEngine.loadIdx, 1, 2, 31, 0);
                }
            }
            drawCarLayer(i);
            GameEngine.graphics.setClip(1, 27, 174, 176);
            drawTiles(i, upTime);
            if (GameEngine.screenState != 46) {
                if (!upTime) {
                    if (i == 0) {
                        GameEngine.pointerSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146 - GameEngine.offsetY + 27 + 2, true);
                    }
                }
            }
            if (i == 1 && (GameEngine.stateFlags & 0x200) != 0x0) {
                updateActors2();
            }
            if (drawCars) {
                for (int car = 0; car < GameEngine.actorCount; ++car) {
                    // Each car is drawn with the layer it belongs to. Cars below pixel row 285 are
                    // skipped; a car sent to the outlane's end (6, 285) is drawn there, as drawing
                    // runs its sequence, whose end is its arrival.
                    if (GameEngine.actorMode[car] == i && GameEngine.posY[car] >> 6 <= 285) {
                        drawCar(car);
                    }
                }
            }
            if (GameEngine.screenState != 46) {
                if (!upTime) {
                    GameEngine.bonusSprite.paint(87 - GameEngine.offsetX + 0 + 1, 146 - GameEngine.offsetY + 27 + 2, true);
                    // When its sequence ends, 94 and 95 settle on looping 94, and any other
                    // sequence moves to 96.
                    if (GameEngine.bonusSprite.animDone) {
                        if (GameEngine.bonusSprite.sequenceIndex == 95 || GameEngine.bonusSprite.sequenceIndex == 94) {
                            GameEngine.bonusSprite.setSequence(94);
                        }
                        else {
                            GameEngine.bonusSprite.setSequence(96);
                        }
                    }
                    if (GameEngine.boostOn) {
                        ++GameEngine.lastSound;
                        // Bits 1 and 2 both set means 2 of every 8 increments emit a particle.
                        // drawCarTrail also advances lastSound.
                        if ((GameEngine.lastSound & 0x6) == 0x6) {
                            initParticle(83 + randomRange(-4, 4), 210 + randomRange(-4, 4), 1, 1, 16747008, 16722432, true, 300, 0, 360, 1000, 0);
                        }
                    }
                }
            }
            if (GameEngine.debugDraw) {
                GameEngine.graphics.setClip(0, 0, 176, 208);
                final int markerX = (GameEngine.playerPos[2] >> 6) - GameEngine.offsetX + 0 + 1;
                final int markerY = (GameEngine.playerPos[3] >> 6) - GameEngine.offsetY + 27 + 2;
                GameEngine.graphics.setColor(0, 0, 255);
                GameEngine.graphics.fillRect(markerX - 2, markerY - 2, 4, 4);
                drawWheel(0, 0);
                drawWheel(1, 0);
                drawWheel(2, 0);
                drawWheel(3, 0);
                final int hitScreenX = (GameEngine.hitX >> 8) - GameEngine.offsetX + 0 + 1;
                final int hitScreenY = (GameEngine.hitY >> 8) - GameEngine.offsetY + 27 + 2;
                GameEngine.graphics.setColor(0, 255, 0);
                GameEngine.graphics.fillRect(hitScreenX - 2, hitScreenY - 2, 4, 4);
            }
        }
        drawMessages();
    }

    
    private static void drawFrame(final boolean drawCars) {
        drawScene(drawCars, false);
    }

    
    private static void drawWheel(final int wheel, final int car) {
        if (GameEngine.debugDraw) {
            GameEngine.graphics.setClip(0, 27, 176, 176);
        }
        // A wheel's anchor is playerPos[2 * wheel], playerPos[2 * wheel + 1]. The direction index is 22 for wheel
        // 0, 40 for wheel 1 and 106 for wheels 2 and 3, and the segment is 32 times the
        // lookupCos/lookupSin values long.
        final int pairIndex = wheel << 1;
        final int anchorX = GameEngine.playerPos[pairIndex + 0];
        final int anchorY = GameEngine.playerPos[pairIndex + 1];
        int angleIndex = 22;
        if (wheel != 0) {
            angleIndex = 106;
        }
        if (wheel == 1) {
            angleIndex = 40;
        }
        drawSteerLine(GameEngine.posX[car], GameEngine.posY[car], anchorX, anchorY, anchorX + 32 * lookupCos(angleIndex), anchorY + 32 * lookupSin(angleIndex), wheel);
        // The byte cast keeps the low 8 bits, so a fraction of 128..255 reads back negative and
        // 256 reads back as 0.
        GameEngine.contactA[car] = (byte)GameEngine.menuPage;
        GameEngine.contactB[car] = (byte)wheel;
    }

    
    // Projects the point onto the segment and interpolates the two angles at that position
    private static void drawSteerLine(final int pointX, final int pointY, int startX, int startY, final int endX, final int endY, final int wheel) {
        // Inputs are in 1/64 pixel. Shifting by 2 gives 1/256 pixel, so a later >>8 yields screen
        // pixels.
        startX <<= 2;
        startY <<= 2;
        final int scaledEndX = endX << 2;
        final int scaledEndY = endY << 2;
        final int scaledPointX = pointX << 2;
        final int scaledPointY = pointY << 2;
        final int[] segment = { scaledEndX - startX, scaledEndY - startY };
        final int[] startMinusPoint = { startX - scaledPointX, startY - scaledPointY };
        // Projection fraction t in 1/256 along the segment: minus (segment · start-minus-point)
        // over the squared segment length, with each product shifted down 8 to stay inside int.
        // Example: start x 0, end x 1024, point x 512 gives 524288 / 4096 = 128, the midpoint. The
        // squared length must stay nonzero after the shift, or the division throws.
        int t = -((segment[0] * startMinusPoint[0] >> 8) + (segment[1] * startMinusPoint[1] >> 8) << 8) / ((segment[0] * segment[0] >> 8) + (segment[1] * segment[1] >> 8));
        GameEngine.graphics.setColor(255, 255, 0);
        GameEngine.graphics.drawLine((startX >> 8) - GameEngine.offsetX + 0 + 1, (startY >> 8) - GameEngine.offsetY + 27 + 2, (scaledEndX >> 8) - GameEngine.offsetX + 0 + 1, (scaledEndY >> 8) - GameEngine.offsetY + 27 + 2);
        if (t > 256) {
            t = 256;
        }
        if (t < 0) {
            t = 0;
        }
        GameEngine.menuPage = t;
        // After clamping, only 256 returns here. A point at or past the segment end therefore
        // leaves hitX, hitY and both blend angles unchanged, while menuPage is still updated.
        if (t < 0 || t >= 256) {
            return;
        }
        GameEngine.hitX = startX + (t * segment[0] >> 8);
        GameEngine.hitY = startY + (t * segment[1] >> 8);
        if (GameEngine.debugDraw) {
            GameEngine.graphics.setColor(0, 0, 255);
            GameEngine.graphics.fillRect((GameEngine.hitX >> 8) - GameEngine.offsetX + 0 + 1, (GameEngine.hitY >> 8) - GameEngine.offsetY + 27 + 2, 2, 2);
        }
        // angleTable holds two pairs per wheel: index wheel*2 for the base and (wheel+4)*2 for the
        // target, so wheel must be 0..3 for its 16 entries. For wheel 0 at t 128: base 210 +
        // (13*128>>8) = 216, target 192 + (17*128>>8) = 200.
        final int baseFrom = GameEngine.angleTable[(wheel << 1) + 0];
        final int baseTo = GameEngine.angleTable[(wheel << 1) + 1];
        final int targetFrom = GameEngine.angleTable[(wheel + 4 << 1) + 0];
        final int targetTo = GameEngine.angleTable[(wheel + 4 << 1) + 1];
        GameEngine.blendBase = baseFrom + ((baseTo - baseFrom) * t >> 8);
        GameEngine.blendTarget = targetFrom + ((targetTo - targetFrom) * t >> 8);
        final int baseEndX = GameEngine.hitX + (lookupCos(GameEngine.blendBase) << 12);
        final int baseEndY = GameEngine.hitY + (lookupSin(GameEngine.blendBase) << 12);
        final int targetEndX = GameEngine.hitX + (lookupCos(GameEngine.blendTarget) << 12);
        final int targetEndY = GameEngine.hitY + (lookupSin(GameEngine.blendTarget) << 12);
        if (GameEngine.debugDraw) {
            GameEngine.graphics.setColor(0, 0, 255);
            GameEngine.graphics.drawLine((GameEngine.hitX >> 8) - GameEngine.offsetX + 0 + 1, (GameEngine.hitY >> 8) - GameEngine.offsetY + 27 + 2, (baseEndX >> 8) - GameEngine.offsetX + 0 + 1, (baseEndY >> 8) - GameEngine.offsetY + 27 + 2);
            GameEngine.graphics.setColor(255, 0, 0);
            GameEngine.graphics.drawLine((GameEngine.hitX >> 8) - GameEngine.offsetX + 0 + 1, (GameEngine.hitY >> 8) - GameEngine.offsetY + 27 + 2, (targetEndX >> 8) - GameEngine.offsetX + 0 + 1, (targetEndY >> 8) - GameEngine.offsetY + 27 + 2);
        }
    }

    
    /**
     * Direction -1 is left, 1 is right and anything else is straight. Starts a 100-unit shake of
     * range 10 by 1. Then, unless tilted is set, it subtracts 5120 from every car's velY and
     * adds ±2560 to velX.
     */
    private static void applyNudge(final int side) {
        int rangeX = 10;
        int rangeY = 1;
        int durationMs = 100;
        int shakeDir = 0;
        if (side == -1) {
            rangeX = 10;
            rangeY = 1;
            durationMs = 100;
            shakeDir = -1;
        }
        else if (side == 1) {
            rangeX = 10;
            rangeY = 1;
            durationMs = 100;
            shakeDir = 1;
        }
        startShake(rangeX, rangeY, durationMs, shakeDir);
        if (GameEngine.tilted) {
            return;
        }
        if (side == -1) {
            for (int i = 0; i < GameEngine.actorCount; ++i) {
                GameEngine.velY[i] -= 5120;
                GameEngine.velX[i] -= 2560;
                updateVelocity(i);
            }
        }
        else if (side == 1) {
            for (int j = 0; j < GameEngine.actorCount; ++j) {
                GameEngine.velY[j] -= 5120;
                GameEngine.velX[j] += 2560;
                updateVelocity(j);
            }
        }
        else {
            for (int k = 0; k < GameEngine.actorCount; ++k) {
                GameEngine.velY[k] -= 5120;
                updateVelocity(k);
            }
        }
        // Counts steer calls: the 2nd sets showWarning and the 3rd sets showTilt.
        GameEngine.nudgeTimer = 0L;
        ++GameEngine.nudgeCount;
        if (GameEngine.nudgeCount == 2) {
            GameEngine.showWarning = true;
        }
        if (GameEngine.nudgeCount == 3) {
            GameEngine.showTilt = true;
        }
        // Resets both entries of each of the four cars to -1.
        for (int l = 0; l < 4; ++l) {
            GameEngine.pairSlots[l << 1] = -1;
            GameEngine.pairSlots[(l << 1) + 1] = -1;
        }
    }

    
    private static void tryAddCar(final int mode, final int phase, final int x, final int y, final int speed, final int angle) {
        // There are four car slots; a fifth car is dropped.
        if (GameEngine.actorCount >= 4) {
            return;
        }
        addCar(mode, phase, x, y, speed, angle, GameEngine.actorCount);
    }

    
    /**
     * Fills the slot and always grows actorCount by one, so slot must be the first free slot. Slots 4
     * and up are ignored.
     */
    private static void addCar(final int mode, final int phase, final int x, final int y, final int speed, final int angle, final int slot) {
        if (slot >= 4) {
            return;
        }
        if ((GameEngine.stateFlags & 0x4) != 0x0) {
            GameEngine.actors[slot].setSequence(0);
        }
        GameEngine.actorMode[slot] = mode;
        GameEngine.actorPhase[slot] = phase;
        GameEngine.posX[slot] = x;
        GameEngine.posY[slot] = y;
        GameEngine.actorSpeed[slot] = speed;
        GameEngine.angleValues[slot] = angle;
        applyVelocity(slot);
        ++GameEngine.actorCount;
    }

    
    /**
     * Only a repeat of the most recent mark is dropped. At most four marks fit in dirtyCars.
     */
    private static void markDirty(final int car) {
        if (GameEngine.cursorIndex > 0 && GameEngine.dirtyCars[GameEngine.cursorIndex - 1] == car) {
            return;
        }
        GameEngine.dirtyCars[GameEngine.cursorIndex++] = car;
    }

    
    // Removes each marked car by moving the last car into its slot
    private static void removeDirtyCars() {
        for (int i = 0; i < GameEngine.cursorIndex; ++i) {
            final int slot;
            // Each mark is applied after earlier removals have moved the last car, so marks must
            // be in descending index order to keep naming the intended car. A mark at or past the
            // last slot just shortens the list.
            if ((slot = GameEngine.dirtyCars[i]) < GameEngine.actorCount - 1) {
                GameEngine.actorMode[slot] = GameEngine.actorMode[GameEngine.actorCount - 1];
                GameEngine.actorPhase[slot] = GameEngine.actorPhase[GameEngine.actorCount - 1];
                GameEngine.posX[slot] = GameEngine.posX[GameEngine.actorCount - 1];
                GameEngine.posY[slot] = GameEngine.posY[GameEngine.actorCount - 1];
                GameEngine.actorSpeed[slot] = GameEngine.actorSpeed[GameEngine.actorCount - 1];
                GameEngine.angleValues[slot] = GameEngine.angleValues[GameEngine.actorCount - 1];
                GameEngine.velX[slot] = GameEngine.velX[GameEngine.actorCount - 1];
                GameEngine.velY[slot] = GameEngine.velY[GameEngine.actorCount - 1];
                for (int j = 0; j < 3; ++j) {
                    GameEngine.carCache[slot][j] = GameEngine.carCache[GameEngine.actorCount - 1][j];
                }
            }
            --GameEngine.actorCount;
        }
        GameEngine.cursorIndex = 0;
    }

    
    /**
     * Takes the first slot whose string index is 0; when all three are busy, the message is
     * dropped. Index 0 cannot be queued, since it marks an empty slot.
     */
    private static void insertMessage(final int textIndex, final int duration, final int targetX, final int targetY, final int boxX, final int boxY) {
        for (int i = 0; i < 3; ++i) {
            if (GameEngine.messageQueue[i][0] == 0) {
                GameEngine.messageQueue[i][0] = textIndex;
                GameEngine.messageQueue[i][1] = duration;
                GameEngine.messageQueue[i][2] = targetX;
                GameEngine.messageQueue[i][3] = targetY;
                GameEngine.messageQueue[i][4] = boxX;
                GameEngine.messageQueue[i][5] = boxY;
                GameEngine.messageTick = 0;
                // Pushing i past 3 ends the loop after one insert.
                i = 4;
            }
        }
    }

    
    private static void clearMessages() {
        for (int i = 2; i >= 0; --i) {
            for (int j = 5; j >= 0; --j) {
                GameEngine.messageQueue[i][j] = 0;
            }
        }
        GameEngine.messageStart = 0L;
    }

    
    /**
     * Slot layout: [0] string index, [1] remaining time, [2],[3] pointer target, [4],[5] box
     * corner. Only the head is drawn. A head queued with no time left is neither drawn nor shifted
     * out.
     */
    private static void drawMessages() {
        if (GameEngine.messageQueue[0][0] > 0 && GameEngine.messageQueue[0][1] > 0) {
            final int boxX = GameEngine.messageQueue[0][4];
            final int boxY = GameEngine.messageQueue[0][5];
            ++GameEngine.messageTick;
            GameEngine.graphics.setColor(16777215);
            if ((GameEngine.messageTick & 0x2) == 0x2) {
                GameEngine.graphics.setColor(16776960);
            }
            if (GameEngine.messageStart == 0L) {
                GameEngine.messageStart = GameEngine.currentTime;
            }
            int lineStartX = boxX;
            // When the target lies right of the box, the six lines start at its right edge
            // (boxX+24..boxX+29) instead.
            if (boxX < GameEngine.messageQueue[0][2]) {
                lineStartX = boxX + 30 - 6;
            }
            for (int i = 0; i < 6; ++i) {
                GameEngine.graphics.drawLine(lineStartX + i - GameEngine.offsetX + 0 + 1, boxY + 15 - 5 - GameEngine.offsetY + 27 + 2, GameEngine.messageQueue[0][2] - GameEngine.offsetX + 0 + 1, GameEngine.messageQueue[0][3] - GameEngine.offsetY + 27 + 2);
            }
            GameEngine.graphics.drawRect(boxX - GameEngine.offsetX + 0 + 1, boxY - GameEngine.offsetY + 27 + 2, 30, 15);
            GameEngine.graphics.setColor(0);
            GameEngine.graphics.fillRect(boxX + 1 - GameEngine.offsetX + 0 + 1, boxY + 1 - GameEngine.offsetY + 27 + 2, 29, 14);
            GameEngine.graphics.setColor(6291456);
            for (int lineY = boxY + 1; lineY < boxY + 15 - 1; lineY += 2) {
                GameEngine.graphics.drawLine(boxX + 1 - GameEngine.offsetX + 0 + 1, lineY - GameEngine.offsetY + 27 + 2, boxX + 30 - 1 - GameEngine.offsetX + 0 + 1, lineY - GameEngine.offsetY + 27 + 2);
            }
            drawBytesLine(GameEngine.stringTable[GameEngine.messageQueue[0][0]], 0, 5 + (GameEngine.messageTick & 0x2), boxX + 15 - GameEngine.offsetX + 0 + 1, boxY + 7 + 4 - GameEngine.offsetY + 27 + 2, 3);
            // Subtracts the time since the previous call, because messageStart is reset at the end
            // of every call.
            GameEngine.messageQueue[0][1] -= (int)(GameEngine.currentTime - GameEngine.messageStart);
            if (GameEngine.messageQueue[0][1] < 0) {
                GameEngine.messageQueue[0][1] = 0;
            }
            // While any of these input flags is set, or screen 23 is shown, the head is held at 1
            // so it neither expires nor leaves.
            if ((GameEngine.stateFlags & 0x4) != 0x0 || (GameEngine.stateFlags & 0x100) != 0x0 || (GameEngine.stateFlags & 0x200) != 0x0 || (GameEngine.stateFlags & 0x8) != 0x0 || (GameEngine.stateFlags & 0x80) != 0x0 || GameEngine.screenId == 23) {
                GameEngine.messageQueue[0][1] = 1;
            }
            else if (GameEngine.messageQueue[0][1] <= 0) {
                // When the head expires, the slots move up one and the last slot is cleared.
                for (int j = 1; j < 3; ++j) {
                    for (int k = 0; k < 6; ++k) {
                        GameEngine.messageQueue[j - 1][k] = GameEngine.messageQueue[j][k];
                        GameEngine.messageQueue[j][k] = 0;
                    }
                }
            }
        }
        // This runs even with no message, so a new message's first elapsed time counts from this
        // frame.
        GameEngine.messageStart = GameEngine.currentTime;
    }

    
    private static boolean resetCamera() {
        cameraX = 119;
        cameraScrollY = 119;
        return true;
    }

    
    private static void startShakeIfPlaying(final int rangeX, final int rangeY, final int durationMs) {
        // States 27 and 28 get no shake.
        if (GameEngine.screenState != 27 && GameEngine.screenState != 28) {
            startShake(rangeX, rangeY, durationMs, 0);
        }
    }

    
    /**
     * lastInputTime becomes a deadline durationMs after currentTime.
     */
    private static void startShake(final int rangeX, final int rangeY, final int durationMs, final int shakeDir) {
        GameEngine.lastInputTime = GameEngine.currentTime + durationMs;
        GameEngine.shakeRangeX = rangeX;
        GameEngine.shakeRangeY = rangeY;
        GameEngine.shakeDirection = shakeDir;
    }

    
    static {
        igpKeepOpen = false;
        igpFirstRun = true;
        igpShowArrows = true;
        igpListSizeA = 0;
        GameEngine.firstLaunch = false;
        GameEngine.currentTile = new byte[4];
        GameEngine.holdTicks = 0;
        GameEngine.backgroundSprite = new SpriteAnimator();
        GameEngine.actors = new SpriteAnimator[4];
        GameEngine.pointerSprite = new SpriteAnimator();
        GameEngine.playerSprite = new SpriteAnimator();
        GameEngine.arrowSprite = new SpriteAnimator();
        GameEngine.bonusSprite = new SpriteAnimator();
        GameEngine.nudgeCount = 0;
        // Stays -1 until the first steer sets it to 0.
        GameEngine.nudgeTimer = -1L;
        GameEngine.tilted = false;
        GameEngine.combo = 0;
        GameEngine.cosTableValue = 0L;
        GameEngine.collisionFlags = 0;
        // Eight pairs, two per wheel for wheels 0..3, blended in drawSteerLine.
        angleTable = new int[] { 210, 223, 205, 230, 175, 167, 185, 171, 192, 209, 240, 255, 190, 180, 196, 182 };
        GameEngine.carCache = new int[4][3];
        GameEngine.activeUnits = 6;
        GameEngine.sceneLayerCount = 2;
        GameEngine.actorCount = 0;
        GameEngine.actorMode = new int[4];
        GameEngine.actorPhase = new int[4];
        GameEngine.posX = new int[4];
        GameEngine.posY = new int[4];
        GameEngine.prevCarX = new int[4];
        GameEngine.prevCarY = new int[4];
        GameEngine.actorSpeed = new int[4];
        GameEngine.angleValues = new int[4];
        GameEngine.velX = new int[4];
        GameEngine.velY = new int[4];
        GameEngine.dirtyCars = new int[4];
        GameEngine.eventCount = 0;
    }


    /**
     * Eases a fraction of 1 << shift in: small values grow slowly, the full value stays full.
     */
    private static int scaleValue(final int value, final int shift) {
        return value * value >> shift;
    }
}
