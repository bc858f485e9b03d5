import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends FullCanvas implements Runnable {

	static byte mode2;

	Image[] imageCache;

	static Image mainImage;
	
	static int loadStage = 0;
	
	static boolean paused2 = false;
	
	static boolean running2 = true;
	
	static int savedState = 0;
	
	static String[] labels = null;
	
	static boolean[] optionFlags = new boolean[7];
		
	static boolean visible = true;
	
	static boolean musicOn2 = true;
	
	static boolean active = true;

	static int languageIndex = 0;
	
	static int  levelIndex, frameCounter2;

	static long startTime;
	
	static int cursor;

	static int lives;
	
	static int frameDelta;
	
	static int score, lives3;
	
	static boolean dirty2 = false;

	static int menuIndex = 0;
	
	static int charHeight = 0;

	static int currentMenuItem = 0;
	
	static int lastKey = -1;

	static int menuIndex2 = 0;
	
	static long currentTime = 0;
	
	static SpriteAnimator backgroundSprite = new SpriteAnimator();
	
	static SpriteAnimator leftArrow = new SpriteAnimator();
	
	static SpriteAnimator actors[] = new SpriteAnimator[4];
	
	static int tick, charCode, animFrame2, attempts2, scrollY;

	static boolean gameOver2 = false;
	
	static boolean redraw = true;

	static int combo = 0;

	static int stageCount = 1;

	static int pageIndex = 0;

	static byte direction; // bit flags, see setFlag

	static byte cellFrames[] = new byte[124];

	static byte cellTypes[] = new byte[124];

	static byte angleTable2[] = new byte[124];

	static int spriteCount;

	static short[] itemTypes;

	static short[] tileData;

	static byte[] imageData, itemLevels;
	
	static boolean[] carActive, carVisible, carFinished;

	static long lastSecond = 0, totalTicks = 0;
	
	static byte creditLevel = 0;
	
	static int unlocks;

	static int[] delayTableA = {3276, 3932, 3932, 3932,
	3932, 3276, 4587, 4587, 4587, 4587
	,4587, 4587, 4587, 10485};
	
	static boolean[] doneFlags = new boolean[14];
	
	static boolean bonusMode;

	static int mode;

	static boolean reelFlags[] = new boolean[3];

	static byte multiplier2;

	static boolean hasBonus;
	
	static boolean messageDirty = false;

	static int bestTime;
	
	static Vector messages;

	static int carIndex;

	static byte deathCount;

	static boolean bonusTaken, collected[] = new boolean[8], hasSaveData;
	
	static boolean pairedLines = false;

	static int cooldown;

	static boolean hasText, hasSubtitle;
	
	static String saveName, saveKey;

	static int cursorY;
	
	static long flashStart;
	
	static long countdownMs = -32768L;

	static int[] keyMap = new int[25];
	
	static int[] itemCounts = new int[25];
	
	static byte[] keyStates = new byte[3], savedSlots = new byte[3];

	static boolean dirty = false;
	
	static boolean questionMode;

	static byte[] spriteVariant = {0, 0};

	static int indentLevel, screenId;

	static byte[][] stringTable;

	static Image[] images;

	static int offsetX, offsetY;

	static int loadIdx;

	static int colCursor;

	static int screenState;
	
	static Graphics graphics;

	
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
			countdownMs = (long)(value & 0x3fffffff);
			countdownMs |= (long)(flags << 30);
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
			keyMap[loadIdx] = 0;
			itemCounts[loadIdx] = -1;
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
		keyMap[slot] = 0;
		itemCounts[slot] = seconds;
	}

	/**
	 * Target -1 means off and 0 means fired; both are skipped. A running slot drops to 0 once its
	 * elapsed time reaches the target.
	 */
	private static void tickTimers()
	{
		for(loadIdx = 0; loadIdx < 25; ++loadIdx)
		{
			if(itemCounts[loadIdx] == -1 || itemCounts[loadIdx] == 0)
				continue;
			
			keyMap[loadIdx] += frameDelta;
			
			if(keyMap[loadIdx] >= itemCounts[loadIdx])
				itemCounts[loadIdx] = 0;
		}
	}
	
	private static void clearCounter()
	{
		if(mode == 0)
			combo = 0;
	}
	
	private static void copySlots()
	{
		for(int i = 0; i < 3; ++i)
		{
			savedSlots[i] = keyStates[i];
		}
	}
	
	/**
	 * Runs every frame. Item levels advance only when currentTime/100 changes. Bit 0x20 is rebuilt
	 * from scratch each call for the cells of each active item's current level.
	 */
	private static void updateTick()
	{
		totalTicks += (long)frameDelta;
		boolean set = false;
		
		if((currentTime/100) != lastSecond)
		{
			set = true;
			lastSecond = (currentTime/100);
		}
		
		for(int i = 0; i < 123; ++i)
		{
			// Keeps the 0x80 active and 0x40 inactive marks written by setTileMask.
			angleTable2[i] &= 0x000000C0;//keep only the two top bits
		}
		
		for(int i = 0; i < spriteCount; ++i)
		{
			if(!carActive[i])
				continue;
			
			
			// tileData[itemTypes[i]] holds the level count, followed by one imageData offset per
			// level. Each offset points to a count and then that many cell indices.
			if(tileData[itemTypes[i]] > itemLevels[i]) // still running
			{
				int animData = tileData[itemTypes[i]+itemLevels[i]+1], ap, idx;

				for(ap = imageData[animData], loadIdx = 0; loadIdx < ap; ++loadIdx)
				{
					if((idx = (int)imageData[animData+1+loadIdx]) < 0)
						continue;
					
					angleTable2[idx] |= 0x00000020;	
				}
		
			}
			
			if(set)
				++itemLevels[i];
			
			// Wrapping to level 0 reports completion only for items activated without addChild.
			if(itemLevels[i] >= tileData[itemTypes[i]]) // max lvl
			{
				if(!carVisible[i])
				{
					checkTaskDone(i, true);
				}
				
				itemLevels[i] = 0;
			}
			
		}
	}
	
	private static void setTileMask(int carIndex, int mask)
	{
		for(loadIdx = 0; loadIdx < tileData[itemTypes[carIndex]]; ++loadIdx)
		{
			int baseIndex = tileData[itemTypes[carIndex]+1+loadIdx];
			byte count = imageData[baseIndex];
			
			for(colCursor = 0; colCursor < count; ++colCursor)
			{
				byte tile;
				if((tile = imageData[baseIndex+1+colCursor]) > 0)
					angleTable2[tile] = (byte)mask;
			}
		}
	}
	
	
	/**
	 * Does nothing if the item is already active, so its level is not reset.
	 */
	private static void activateTile(int carIndex, boolean addChild)
	{		
		if(carActive[carIndex])
			return;
		
		carActive[carIndex] = true;
		itemLevels[carIndex] = (byte)0;
		carVisible[carIndex] = addChild ? true : false;	
		setTileMask(carIndex, 0x00000080);
	}
	
	private static void deactivateTile(int carIndex)
	{
		if(!carActive[carIndex])
			return;
		
		setTileMask(carIndex, 0x00000040);
		carActive[carIndex] = false;
		itemLevels[carIndex] = 0;
	}

	/**
	 * Index 0 draws cells 0 (or 28 when upTime is false) through 92; any other index draws
	 * 93..123. Cells of type 4 are skipped unless marked active.
	 */
	private static void drawTiles(int index, boolean upTime)
	{
		int idx;
		long time = currentTime/100;

		graphics.setClip(1, 27, 174, 176);
		
		idx = (index == 0) ? (upTime ? 0 : 28) : 93;
		for(int end = (index == 0) ? 93 : 124; idx < end; ++idx)
		{		
			if(cellTypes[idx] != 0x00000004 || (angleTable2[idx] & 0x80) != 0)
			{
			
				if(((int)angleTable2[idx] & 0x80) != 0)
				{
					if(((int)angleTable2[idx] & 0x20) != 0)
					{
						backgroundSprite.playSequence(87-offsetX + 0+1,
						 146-offsetY+27+2, 1, 2, idx, 0, false);
					}
				}
				else if((cellTypes[idx] & 0x7) == 0x7)
				{
					leftArrow.paint(87-offsetX + 0+1,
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
			angleTable2[i] = 0x00000040;
			cellFrames[i] = 0;
		}
		
		cellTypes[70] = (byte)4;
		cellTypes[71] = (byte)4;
		cellTypes[72] = (byte)4;
		
		for(int i = 0; i < spriteCount; ++i)
		{
			carActive[i] = false;
			itemLevels[i] = (byte)0;
		}
		
		setTimer(6, -1);
		
		if(reset)
		{
			setFlag(1, false);
			setFlag(2, false);
		}
		else
		{
			setFlag(1, (direction & 2) != 0);
			setFlag(2, (direction & 4) != 0);
		}
		
		// Lights at most two cells, 56 and 57.
		for(int i = 0; i < deathCount && i < 2; ++i)
		{
			setCellProps(56+i, 1, 0);
		}
	}
	
	/**
	 * Covers index1 through index1+index2 inclusive, so fillRange(58, 3, 4) resets cells 58..61.
	 * Type 2 gets a blink period of 2.
	 */
	private static void fillRange(int index1, int index2, int cellType)
	{
		for(int i = index1 + index2; i >= index1; --i)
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
			if(collected[i])
				++count;
		}
		
		if(count == 7)
		{
			delayTableA[13] += 851968;
			add = -1;
		}
		else
			add = (((49/(7-count))<<16)/100);
		
		for(int i = 6; i < 13; ++i)
		{
			if(add == -1)
			{
				if((i-6) < 6)
					delayTableA[i-6] += 3932;
			}
			else if(collected[(i - 6) + 1])
				delayTableA[i] = 0;
			else
				delayTableA[i] = add;
		}
		
		if(bonusMode)
		{
			delayTableA[2] += delayTableA[0];
			delayTableA[0] = 0;
		}
	}
	
	private static void addRates(int[] add)
	{
		for( int i = 0; i < add.length; ++i)
			delayTableA[i] += (add[i]<<16)/100;
	}
	
	private static void resetRates()
	{
		delayTableA[0] = 3276;
		delayTableA[1] = 3932;
		delayTableA[2] = 3932;
		delayTableA[3] = 3932;
		delayTableA[4] = 3932;
		delayTableA[5] = 3276;
		delayTableA[6] = 4587;
		delayTableA[7] = 4587;
		delayTableA[8] = 4587;
		delayTableA[9] = 4587;
		delayTableA[10] = 4587;
		delayTableA[11] = 4587;
		delayTableA[12] = 4587;
		delayTableA[13] = 10485;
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
				scrollY = animFrame2 + rates[i];
				
				if(i == 13)
					scrollY = 1<<16;
				
				if(charCode >= animFrame2 && charCode < scrollY)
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
		data[index++] = direction;
		return index;
	}
	private static int readFlags(byte[] data, int index)
	{
		direction = data[index++];
		setFlag(1, (direction & 2) != 0);
		setFlag(2, (direction & 4) != 0);
		return index;
	}
	
	
	private static int writeSlots(byte[] data, int index)
	{
		for (int i = 0; i < 3; i++)
		{
			data[index++] = keyStates[i];
		}

		return index;
	}
	
	private static int readSlots(byte[] data, int index)
	{
		for(int i = 0; i < 3; ++i)
		{
			keyStates[i]=  data[index++];
			savedSlots[i] = 0;
		}
		
		return index;
	}
	
	/**
	 * Timer 11 is set to 0, which counts as already fired.
	 */
	private static boolean checkWin()
	{
		if((unlocks & 1) == 0)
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
			keyStates[s] = (byte)iValue;
	}
	
	private static boolean slotMatches(int s, int iValue)
	{
		if (keyStates[s] == iValue)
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
		if((unlocks & 1) == 0)
			return;
		
		int before = countEmpty();
	
		deactivateTile(3 + slot);
		setTileFlags(6 + slot, false, false);
		
		keyStates[slot] = (byte)0;
		int after = countEmpty();
		
		hasSaveData = false;

		if(before < after)
		{		
			addScore(1000000L, (int)creditLevel);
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
			keyStates[i]=0;
	        }
	}

	private static void setIndex(int a)
	{
		if (gameOver2)
			return;
		
		bestTime = a;
	}
	private static void resetMode()
	{ 
		cursor = screenState;
		screenState = 33;
		mode2 =0;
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
	private static void setCellProps(int index, int a, int b)
	{
		cellTypes[index] = (byte)a;
		cellFrames[index] = (byte)b;
		cellTypes[70] = (byte)4;
		cellTypes[71] = (byte)4;
		cellTypes[72] = (byte)4;
	}

	/**
	 * Bit a of direction tracks the state. a equal to 1 drives cell 42, any other value drives
	 * cell 41; on is type 1, off is type 4.
	 */
	private static void setFlag(int a, boolean newState) 
	{
		direction = (newState) ? (byte)( direction | (1 << a) )
					:(byte) (direction & (~(1<<a)));
		int cell = (a == 1)? 42 : 41;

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

	private static void showIndexedStyle(String text, boolean a, int indent, boolean b)
	{ 
		// indent 2 gives indentLevel 5.
		indentLevel = 1 + (indent << 1);
		showText(((b) ? "[." : "[_") + text, a);

	}

	private static void showIndexed(String text, boolean questionmark, int indent) 
	{
		showIndexedStyle(text, questionmark, indent, false);
	}
	private static void showText(String text, boolean a) {
		addText(text,a);
    	}
	private static void clearActive()
	{
		for(int i = 0; i < spriteCount; ++i)
		{
			carActive[i] = false;
			itemLevels[i] = 0;
		}
	}
	
	private static void saveActive()
	{
		for(tick=0; tick < spriteCount; ++tick)
		{
			carFinished[tick] = carActive[tick];
		}
		
		copySlots();
	}
	
	private static void restoreActive()
	{
	
		for(tick=0; tick < spriteCount; ++tick)
		{
			deactivateTile(tick);
			
			if(carFinished[tick])
			{
				activateTile(tick, true);
			}	
		}

		if(itemCounts[0] == -1 && !bonusTaken)
			setCellProps(32, 4, 0);
		
			
		drawHud();
	}
	
	private static int getThreshold(int difficulty, boolean b) 
	{
		int k = 0;
		
		k = b ? 3000000 : 30000000;
	
		return k;
	}

	private static void setTileFlags(int carIndex, boolean triggered, boolean addChild)
	{
	
		activateTile(carIndex, addChild);
		
		if(triggered)
		{
			messageDirty  = true;
		}	
		
		
	}
	
	private static void setTitle(String title1, String title2, int cooldown_t)
	{
		redraw = true;
		dirty = false;
		
		clearMessages2();
		
		messages.insertElementAt(title1, messages.size());
		// The second line is stored in lower case.
		messages.insertElementAt(title2.toLowerCase(), messages.size());
		carIndex = 0;
		
		pairedLines = true;
		cooldown = cooldown_t;	
	}
	
	/**
	 * A cell already in the selecting state is not restarted.
	 */
	private static void markCell(int cell)
	{
		if((cellTypes[cell] & 0x7) == 0x7) //already selecting
			return;
			
		leftArrow.selectSprite(1);
		leftArrow.pendingImage = 2;
		leftArrow.setSequence(cell);
		
		cellTypes[cell] = (byte)7;
	}
	
	/**
	 * Keeps only the first result until cursorY is cleared. hits 25 packs as 3; hits above 150
	 * need more than 4 bits and run into the bits of a.
	 */
	private static void setResult(int a, int hits, int score)
	{
		if(cursorY != 0){
			return;
		}
		
		// packs a into the top 4 bits, the hit tens above bit 24, score in the low 24 bits
		cursorY = (a << 28) | (((hits+9) / 10) << 24) | (score & (0x00FFFFFF));
		
		flashStart = currentTime;
	}
	
	private static void setMessage(String s1, String s2) 
	{
		hasText = hasSubtitle = true;
		saveName = s1;
		saveKey = s2;
	}
	
	private static void showQuestion(String message, boolean a2)
	{
		questionMode = false;
		showText("?." + message, a2);
	}
	
	/**
	 * stageCount must be 1 or 2. The old image is dropped before loading so it can be reclaimed
	 * first; an unchanged variant skips the reload.
	 */
	private static void setSpriteVariant(int variant) 
	{
		if(spriteVariant[stageCount-1] == (byte)variant)
			return;
			
		spriteVariant[stageCount-1] = (byte)variant;
	
		images[18] = null;
		System.gc();
		
		loadImage("/SPRITE.pak", 18, 8, variant);
	}
	
	private static void setMenuState(boolean newState)
	{
		actors[0].pendingImage = newState ? 22 : 18;
	}
	/**
	 * Screen 23 ignores text. questionmark true drops earlier messages before adding.
	 */
	private static void addText(String text, boolean questionmark) 
	{
		if(screenId == 23) return; 
		
		redraw = true;
		
		if(screenId == 1|| screenId == 6)
			dirty2 = true; 
		
		if(questionmark)
			clearMessages2();
		
		messages.insertElementAt(text , messages.size());
		
		carIndex = 0;
	}
	private static void clearMessages2() 
	{
		messages.removeAllElements();
	}
	
	private static String bytesToString(int offset) 
	{
		String s = new String(stringTable[offset]);
	
		return s;
	}
	
}
