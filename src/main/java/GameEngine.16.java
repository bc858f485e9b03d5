import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Part of the GameEngine class: resource and index loading, language text
// selection, key input, frame timing, and the intro, outro, wait and
// game-over screens.
public final class GameEngine extends FullCanvas implements Runnable {

	static byte mode;
	static boolean isGamePaused = false;
	static boolean isRunning = true;

	static boolean[] bGameMenuOptions = new boolean[7];
	static boolean bGameMenuOptionsCurrentlyVisible = true;
	static boolean bMusicActived = true;

	static String[] sLanguagesAvailable = { "EN", "FR", "DE", "IT", "ES", "BR" };
	static int iLanguageSelected = 0;

	// set when no saved data was found at start-up
	static boolean firstLaunch = false;

	static int gamePausedLevelCount;
	static int gamePausedTimerFrame;
	static int fpsDelta;
	static int fpsStep;
	static boolean refreshOnLastBit;
	static int currentMenuItem = 0;
	static int lastKey = -1;
	static long previousTime = 0;
	static SpriteAnimator loadingSprite = new SpriteAnimator();
	static SpriteAnimator[] scoreSprite = new SpriteAnimator[4];
	static SpriteAnimator statusSprite = new SpriteAnimator();

	static int currentLevel;
	static int statusVisited;
	static int waitSpriteId;

	static int typeProgress = 0;

	static byte outroTextIndex = 0;

	static boolean redrawPending = false;
	static int requestedOutroIndex;
	static int maxScrollHeight;
	static int actionCounter;
	static int fighterStatusCounter;
	static int deathStatus3;
	static boolean statusTag = false;
	static int musicLevelCount;
	static int maxScoreAttained2 = -1;
	static int playModeLevelCount;
	static Player[] midiPlayer;
	static byte[][] midiCompactSequences = null;
	static int doubleBuffersSize;
	static int uiTextStartPosition;
	static int playMode5PositionPatterns;
	static int maxScrollPosition;
	static int backgroundAction3CacheValues3;
	static int currentPlayerPlayMode;
	static short[][] playMode5ActionPatterns;
	static int tileColumn;
	static int tileRow;
	static int snapX;
	static int snapY;
	static boolean snapRight;
	static boolean snapDown;
	static long screenStartTime;
	static byte[][] stringTable;
	static boolean animationFinished;
	static int introSpriteId;
	static boolean animationReady;
	static int viewOffsetX;
	static int viewOffsetY;
	static boolean loadAborted;
	static boolean hasPainted;
	static int frameCount;

	private static boolean isPaused;

	static int curScreen;
	static int nextScreen;
	static boolean paintSuspended;
	static Random rand;
	static long currentTime;
	static Graphics g;
	static long maxDelta;
	static String sFileTextResource;
	static byte[] pressedKeys;
	static byte[] heldKeys;
	static byte introState;

	private static int readChunked(byte[] buf, int offset, int length,
			boolean aborted) {
		try {
			// Reads in blocks of 1024 bytes, e.g. 2500 bytes take 1024, 1024, then 452. The abort
			// flag is checked only when the caller passes aborted, and only between blocks; -1
			// means aborted, and 0 is returned both on success and after an exception.
			for (int i = 0, n = (length + 1024 - 1) / 1024; i < n; ++i) {
				if (loadAborted && aborted)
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

	static int resourceCount;
	static int[] idx;
	static int headerSize;
	static int[] resKeys;
	static byte[] buff1k;
	static String nPak;

	private static boolean openResourceIndex(String file, boolean L1kAvailable) {
		// This is a reference comparison, so the index is kept only when the very same String
		// object is passed again; an equal but distinct string reloads it.
		if (file == nPak && !L1kAvailable)
			return true;
		nPak = file;

		try {
			in = nPak.getClass().getResourceAsStream(file);

			// The header is a little-endian 16-bit count followed by one little-endian 32-bit
			// offset per resource, so 3 resources give headerSize 2 + 3*4 = 14.
			resourceCount = in.read() & 0xFF;
			resourceCount |= (in.read() & 0xFF) << 8;
			headerSize = 2 + (resourceCount << 2);
			idx = new int[resourceCount];
			resKeys = new int[resourceCount];
			for (int i = 0; i < resourceCount; ++i) {
				idx[i] = in.read() & 0xFF;
				idx[i] |= (in.read() & 0xFF) << 8;
				idx[i] |= (in.read() & 0xFF) << 16;
				idx[i] |= (in.read() & 0xFF) << 24;

				if (i != 0) {
					// A resource's size is the gap between its offset and the next one's. The last
					// entry has no successor, so its slot keeps the default 0.
					resKeys[i - 1] = idx[i] - idx[i - 1];
				}
			}
			in.close();
			in = null;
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
				buf[offset + i] = (byte) in.read();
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
				// With no caller buffer, the size comes from resKeys, so the index must already be
				// loaded by openResourceIndex.
				if (buffer == null)
					buffer = new byte[resKeys[resId]];
				drawBytesSimple(buffer, 0, buffer.length);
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

	static InputStream in;

	private static void openResourceAt(int resId, boolean reuse) {
		if (resId >= 0 && resId < resourceCount)
			try {
				// With reuse false the stream is reopened at byte 0. Index offsets count from the
				// end of the header, so headerSize is added to them.
				if (!reuse)
					in = nPak.getClass().getResourceAsStream(nPak);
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
			in.close();
			in = null;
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

			setLanguage(sLanguagesAvailable[iLanguageSelected]);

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

		sFileTextResource = name;
	}

	public final void run() {
		loadFonts();
		isPaused = false;
		rand = new Random(System.currentTimeMillis());

		// Any negative curScreen ends the loop and releases resources before the app is destroyed.
		// serviceRepaints waits for paint, so each pass draws one frame.
		while (curScreen >= 0) {
			if (!paintSuspended) {
				repaint();
				serviceRepaints();
			}

		}

		releaseImages();

		GloftKKPB.instance.destroyApp(true);
	}

	private static void updateFrameTiming() {
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();

		// On the first frame previousTime is 0, so the delta starts at 0 instead of the whole
		// clock value.
		fpsDelta = (int) (currentTime - (previousTime == 0 ? currentTime
				: previousTime));
		long targetDelta;

		// minimum frame duration in ms for each screen, -1 for none
		switch (curScreen) {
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
		while (fpsDelta < maxDelta) {
			Thread.yield();
			currentTime = System.currentTimeMillis();
			fpsDelta = (int) (currentTime - previousTime);
		}

		// Long frames are capped so the game does not jump after a stall; a 66 ms screen stays at
		// 66.
		if (fpsDelta > 50) {
			fpsDelta = maxDelta > 0L ? (int) maxDelta : 50;
		}

		// fpsStep is the frame time in 1/4096 second. A 50 ms frame becomes 47, then (47 << 12) /
		// 1000 = 192.
		fpsDelta = (fpsDelta * 95) / 100;
		fpsStep = (fpsDelta << 12) / 1000;
	}

	public final void paint(Graphics gInstance) {
		try {
			if (isPaused) {
				return;
			}

			if (paintSuspended) {
				return;
			}

			hasPainted = true;

			// Run Every Paint
			frameCount++;
			updateFrameTiming();
			decayKeyTimers();

			g = gInstance;
			drawFrame();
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

	static byte keyPressedIndex;
	static byte savedKeyState;
	static byte keyPressedCounter;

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
		g.setClip(0, 0, 176, 208);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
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
	private static void selectTile(int x, int y) {
		g.setClip(1, 27, 174, 176);

		// x and y are in 1/64 units, so x >> 6 is a pixel. Tiles are 58 by 73 pixels, in 3 columns
		// and 4 rows, and the sprite sequence is row * 3 + column.
		int offsetX = (x >> 6) - viewOffsetX + 0 + 1 - 9;
		int offsetY = (y >> 6) - viewOffsetY + 27 + 2 - 9;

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
		g.setClip(offsetX, offsetY, 18, height);

		tileColumn = (x >> 6) / 58;
		tileRow = (y >> 6) / 73;

		// Snaps to the nearer grid line, with ties going right. At pixel 100 the column is 1, and
		// 116 is 16 away against 42 for 58, so snapX is 116.
		snapRight = Math.abs((tileColumn + 1) * 58 - (x >> 6)) <= Math
				.abs(tileColumn * 58 - (x >> 6));
		snapX = (snapRight ? tileColumn + 1 : tileColumn) * 58;

		snapDown = Math.abs((tileRow + 1) * 73 - (y >> 6)) <= Math
				.abs(tileRow * 73 - (y >> 6));
		snapY = (snapDown ? tileRow + 1 : tileRow) * 73;

		int half = height >> 1;
		boolean handleX = (x >> 6) >= snapX - half
				&& (x >> 6) <= snapX + half;
		boolean handleY = (y >> 6) >= snapY - half
				&& (y >> 6) <= snapY + half;

		if (handleX && handleY) {
			// Neighbours are drawn only inside the grid: column below 2 for the right one, row
			// below 3 for the one below.
			if (snapRight && tileColumn < 2) {
				statusSprite.setSequence(0 + tileRow * 3 + tileColumn + 1);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			} else if (!snapRight && tileColumn > 0) {
				statusSprite.setSequence(0 + tileRow * 3 + tileColumn - 1);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			}

			if (snapDown && tileRow < 3) {
				statusSprite.setSequence(0 + (tileRow + 1) * 3 + tileColumn);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			} else if (!snapDown && tileRow > 0) {
				statusSprite.setSequence(0 + (tileRow - 1) * 3 + tileColumn);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			}

		} else if (handleX) {
			if (snapRight && tileColumn < 2) {
				statusSprite.setSequence(0 + tileRow * 3 + tileColumn + 1);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			} else if (!snapRight && tileColumn > 0) {
				statusSprite.setSequence(0 + tileRow * 3 + tileColumn - 1);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			}
		} else if (handleY) {
			if (snapDown && tileRow < 3) {
				statusSprite.setSequence(0 + (tileRow + 1) * 3 + tileColumn);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			} else if (!snapDown && tileRow > 0) {
				statusSprite.setSequence(0 + (tileRow - 1) * 3 + tileColumn);
				statusSprite.paint(87 - viewOffsetX + 0 + 1, 146
						- viewOffsetY + 27 + 2 + 1, true);
			}

		}
		statusSprite.setSequence(0 + tileRow * 3 + tileColumn);
		if (tileRow * 3 + tileColumn != 7)
			statusSprite.paint(87 - viewOffsetX + 0 + 1, 146 - viewOffsetY
					+ 27 + 2 + 1, true);
	}

	private static void drawSideButtons(int offset, int offsetH) {
		int delta = 0;
		// Each step widens the triangle by one pixel each way. The arrow on the side offsetH
		// points to is drawn red.
		for (int round = 0; round < 15; round++) {
			g.setColor(0x2A3DFE);
			g.drawLine(offset + round, 103 - delta, offset + round,
					104 + delta);
			g.drawLine(176 - round - offset, 103 - delta, 176 - round
					- offset, 104 + delta);

			if (round > 1 && round < 14) {
				g.setColor(offsetH < 0 ? 0xFF0000 : 0xFFFFFF);
				g.drawLine(offset + round, 103 - delta + 2, offset + round,
						104 + delta - 2);
				g.setColor(offsetH > 0 ? 0xFF0000 : 0xFFFFFF);
				g.drawLine(176 - round - offset, 103 - delta + 2, 176
						- round - offset, 104 + delta - 2);
			}
			delta++;
		}
		drawTextLine("4", 0, 6, offset + 9, 100, 17);
		drawTextLine("6", 0, 6, 176 - offset - 9, 100, 17);
	}

	private static void drawScanlines() {
		g.setColor(0x600000);
		// Draws every other row across the top 50 pixels.
		for (int round = 0; round < 25; round++) {
			g.drawLine(0, round * 2, 176, round * 2);
		}
	}

	private static void updateIntroScreen() {
		// Clears button 14 so that key has no effect during the intro.
		pressedKeys[14] = 0;

		if (isScreen(102)) {
			startSprite(introSpriteId, 2, 4, 2, 1, 2, 2);
			return;
		}

		switch (introState) {
		default:
			break;

		case 0: {
			playMidi(3, 1, mapMidiIndex(3));
			setColorAt(0, 0x600000);
			drawGrid(0);
			g.fillRect(5, 96, 166, 12);
			drawTextLine(bytesToString(150), 0, 5, 88, 104, 3);

			String pakName;
			if (nextScreen == 57) {
				pakName = "/VIDEO_DOT_MATRIX_3.pak";
				loadPackage(pakName, 0);
				startSprite(12, 2, 4, 2, 1, 2, 2);
			} else if (nextScreen == 60) {
				pakName = "/VIDEO_DOT_MATRIX_2.pak";
				loadPackage(pakName, 0);
				startSprite(12, 2, 4, 2, 1, 2, 2);
			}
			introState = 1;
			break;
		}

		case 1:
			updateAnimation();
			if (animationReady)
				introState = 2;
			// Releasing fire skips straight to leaving the intro.
			if (pressedKeys[5] < 0)
				introState = 5;
			break;

		case 2:
			introState = 3;
			break;

		case 3: {
			statusTag = false;
			g.setColor(0xFFB02A); // fill area
			g.fillRect(0, 0, 176, 51);

			String line1;
			String line2;
			if (nextScreen == 57) {
				line1 = new String(stringTable[98]);
				line2 = new String(stringTable[99]);
				setTextLines(line1, line2, 3500);
			} else if (nextScreen == 60) {
				line1 = new String(stringTable[100]);
				line2 = new String(stringTable[101]);
				setTextLines(line1, line2, 3500);
			}
			typeProgress = 0;
			introState = 4;
			break;
		}

		case 4:
			setColorAt(0, 0x600000);
			g.setClip(0, 0, 176, 51);
			if (typeText(true) || pressedKeys[5] < 0)
				introState = 5;

			break;

		case 5:
			curScreen = 56;
			break;
		}

		drawTitle(new String(stringTable[78]));
		drawLabel(" ", false);
		redrawPending = false;
	}

	private static void beginOutroScreen() {
		currentMenuItem = 0;
		screenStartTime = currentTime;

		// -1 keeps the text index shown last time.
		if (requestedOutroIndex != -1)
			outroTextIndex = (byte) requestedOutroIndex;

		setColorAt(0, 0x600000);

		drawPanelFrame(true);
		drawBytesLine(stringTable[111 + outroTextIndex], 0, 6, 88, 14, 17);

		if (redrawPending) {
			redrawPending = false;
			curScreen = 52;
		} else {
			curScreen = nextScreen;
		}
	}

	private static void updateWaitScreen() {
		if (isScreen(56)) {
			if (!animationReady) {
				startSprite(waitSpriteId, 2, 4, 2, 1, 2, 2);
			}
			return;
		}

		// leave after five seconds or when the fire key is released
		if (currentTime - screenStartTime > 5000L || pressedKeys[5] < 0) {
			setColorAt(0, 0x600000);
			startSprite(waitSpriteId, 2, 4, 2, 1, 2, 2);
			curScreen = 53;
			screenStartTime = currentTime;
		}
	}

	private static void updateGameOverScreen() {
		if (isScreen(53)) {
			return;
		}

		if (redrawPending) {
			setColorAt(0, 0x600000);
		}

		updateAnimation();

		if (animationFinished) {
			curScreen = nextScreen;
		}

		screenStartTime = -1L;
		redrawPending = false;
	}
}
