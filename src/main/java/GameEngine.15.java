import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameEngine
        extends FullCanvas
        implements Runnable {

    static byte mode2;

    static boolean paused2 = false;
    static boolean running2 = true;
    static boolean visible = true;
    static boolean musicOn2 = true;

    static int frameDelta;

    // ---- SpriteAnimator instances (static inits) ----
    static SpriteAnimator backgroundSprite = new SpriteAnimator();
    static SpriteAnimator leftArrow = new SpriteAnimator();
    static SpriteAnimator backgroundSprite2 = new SpriteAnimator();
    static SpriteAnimator playerSprite = new SpriteAnimator();
    static SpriteAnimator bulletSprite = new SpriteAnimator();
    static SpriteAnimator fontSprite = new SpriteAnimator();

    // ---- counters / small int fields ----
    static int tick;
    static int charCode;
    static int animFrame2;
    static int attempts2;
    static int scrollY;
    static int bestIndex;
    static long cosTableValue = 0L;

    // ---- Boolean/boolean flags with defaults ----
    static boolean lastLineShown = true;

    static byte[] angleTable2 = new byte[124];
    static boolean[] carFinished;
    // ---- boolean arrays ----
    static boolean[] doneFlags = new boolean[14];

    static int fireTimer;

    static int bombCount;

    static int[] countdown = new int[5];
    static boolean dirty = false;
    static int lastLine = 0;
    static boolean[] lineFlags;
    static char[] charBuffer = new char[4];

    static int gameState = 99;
    static int curMidi = -1;

    static int bonusTimer;

    static Player[] musicPlayers;

    static short[][] animFrames;

    static byte[][] stringTable;
    static byte[] alphaTable;

    static byte[] cosTable;
    static short[] sineTable;

    static byte[] frameData;
    static int[] colorTable;
    static int widthTiles;
    static int heightTiles;
    static int frameCount;
    static boolean exitRequested;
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
    static String currentPath;
    static int currentMode;
    static int lastRow;
    static int hasTouch;
    static boolean assetsReady;
    static short[][] charWidths;
    static short[][] charMetrics;
    static InputStream dataStream;
    static int loadIdx;
    static int colCursor;
    static int displayState;
    static Random random;
    static int randomTemp;
    static Graphics graphics;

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
     * The index is masked to 0..255, so cosTable needs 256 entries. The signed byte gives a result
     * in -128..127.
     */
    private static int lookupPalette(int index) {
        return cosTable[index & 255];
    }

    /**
     * The same masking as lookupPalette applies, so alphaTable needs 256 entries.
     */
    private static int lookupAlpha(int i) {
        return alphaTable[i & 255];
    }

    // rational approximation between from and to for a ratio t in 8.8 fixed point
    private static int easeInOut(int from, int to, int t) {
        if (t <= 256)
            return from + (t << 8) / (1536 + ((432 * t * t) >> 16));
        else
            return to - (t << 8) / (432 + ((t * t * 6) >> 8));
    }

    /**
     * Returns an angle on a 256-step circle with 64 per quadrant: +x is 0, +y 64, -x 128, -y 192,
     * and the origin 0. Every branch passes |y|*256/|x| to easeInOut, so y<<8 needs |y| below
     * 2^23.
     */
    private static int atan2Angle(int x, int y) {
        if (x > 0) {
            if (y > 0)
                return easeInOut(0, 64, (y << 8) / (x));
            if (y == 0)
                return 0;
            return 256 - easeInOut(0, 64, -(y << 8) / (x));
        }
        if (x == 0) {
            if (y > 0)
                return 64;
            if (y == 0)
                return 0;
            return 192;
        } else {
            if (y > 0)
                return 128 - easeInOut(0, 64, -(y << 8) / (x));
            if (y == 0)
                return 128;
            return easeInOut(128, 192, (y << 8) / (x));
        }
    }

    // table lookup, the index and result scaled by the magnitude of the argument
    private static int lookupSine(int a) {
        if (a >= 0x10000) {
            if (a >= 0x1000000) {
                if (a >= 0x10000000) {
                    if (a >= 0x40000000)
                        return sineTable[a >> 24] << 8;
                    return sineTable[a >> 22] << 7;
                }
                if (a >= 0x4000000)
                    return sineTable[a >> 20] << 6;
                return sineTable[a >> 18] << 5;
            }
            if (a >= 0x100000) {
                if (a >= 0x400000)
                    return sineTable[a >> 16] << 4;
                return sineTable[a >> 14] << 3;
            }
            if (a >= 0x40000)
                return sineTable[a >> 12] << 2;
            return sineTable[a >> 10] << 1;
        }
        if (a >= 256) {
            if (a >= 4096) {
                if (a >= 16384)
                    return sineTable[a >> 8];
                return sineTable[a >> 6] >> 1;
            }
            if (a >= 1024)
                return sineTable[a >> 4] >> 2;
            return sineTable[a >> 2] >> 3;
        }
        if (a >= 0)
            return sineTable[a] >> 4;
        return 0;
    }

    /**
     * Setting exitRequested and assetsReady stops advanceAnimation until startSprite runs again.
     */
    private static void resetPlayback() {
        exitRequested = true;
        frameIndex = 0;
        dataPos = 0;
        assetsReady = true;
        displayState = -1;
        lastRow = 0;
        for (int i = 0; i < 5; i++)
            countdown[i] = 0;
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
        exitRequested = false;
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
            exitRequested = true;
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
                int l1 = frameData[dataPos++] & 0xFF;
                for (l1 = l1 | (frameData[dataPos++] & 0xFF) << 8, loadIdx = 0, colCursor = 0; l1-- > 0; ) {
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
                int l2 = frameData[dataPos++] & 0xFF;
                for (l2 = l2 | (frameData[dataPos++] & 0xFF) << 8, loadIdx = 0, colCursor = 0; l2-- > 0; ) {
                    cmdByte = frameData[dataPos++] & 0xFF;
                    graphics.setColor(colorTable[cmdByte >> 6]);
                    int j = cmdByte & 0x3f;

                    if (loadIdx + j >= widthTiles) {
                        int i2 = widthTiles - loadIdx;
                        graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * i2, cellH);
                        loadIdx = 0;
                        colCursor++;
                        j -= i2;
                        graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * j, cellH);
                        loadIdx += j;

                        if (loadIdx >= widthTiles) {
                            int i3 = loadIdx - widthTiles;
                            loadIdx = 0;
                            colCursor++;
                            graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * i3, cellH);
                            loadIdx += i3;
                        }
                        continue;
                    }
                    graphics.fillRect(viewX + loadIdx * cellStepX, viewY + colCursor * cellStepY, cellW * j, cellH);
                    loadIdx += j;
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
            exitRequested = true;
    }

    /**
     * At off, seqData holds an entry count byte, then 4-byte little-endian offsets into frameData,
     * with entry n at off+4n+1. Playback starts at entry 0.
     */
    private static void startSprite(int off, int x, int y, int cellW, int cellH, int stepX, int stepY) {
        lastRow = off;
        hasTouch = 0;
        assetsReady = false;
        curSeqIndex = off;
        lastSeqIndex = -1;
        int pos = lastRow + (hasTouch << 2);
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
        if ((!assetsReady)) {
            if ((frameDelay >= 66)
                    && ((lastSeqIndex != hasTouch ||
                    curSeqIndex != lastRow ||
                    lastFrameIndex != frameIndex))) {
                playFrame();

                if ((exitRequested)) {
                    lastSeqIndex = hasTouch;
                    hasTouch = (hasTouch + 1);

                    if (hasTouch >= seqData[lastRow]) {
                        // past the last entry: the sequence holds the index to loop to, negative to stop
                        hasTouch = seqData[(lastRow + (hasTouch << 2)) + 1];

                        if (hasTouch < 0) {
                            lastSeqIndex = -1;
                            assetsReady = true;

                            return;
                        }
                    }

                    int pos = (lastRow + (hasTouch << 2));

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
        if (currentPath.compareTo(path) == 0 && currentMode == resIndex)
            return 1;

        // The key is updated before reading, so after a short read (-1) or a caught exception, a
        // later call with the same arguments returns 1 without reloading.
        currentPath = path;
        currentMode = resIndex;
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
                drawNumber(750000L, false, 30);
                return;
            case 2:
                backgroundSprite.animate(10, 4, 2, 3, 25, 0);
                drawNumber(300000L, false, 30);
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
        String localStrings[][] = new String[2][];
        String result[] = { "", "" };
        int opts[] = new int[2];

        localStrings[0] = new String[5];
        localStrings[1] = new String[5];

        String str2[] = { null, null };
        int strCount = 1;
        tick = str.indexOf('\n');
        if (tick >= 0) {
            str2[0] = str.substring(0, tick);
            str2[1] = str.substring(tick + 1, str.length());
            strCount = 2;
        } else {
            str2[0] = str.substring(0, str.length());
        }
        tick = strCount;

        // the second character of each line selects its alignment
        for (int i = 0; i < tick; i++) {
            charCode = str2[i].charAt(1);

            // A letter other than L, C or R keeps left alignment.
            if (charCode == 'L')
                opts[i] = 0;

            if (charCode == 'C')
                opts[i] = 1;

            if (charCode == 'R')
                opts[i] = 2;
            str2[i] = str2[i].substring(2, str2[i].length());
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
                attempts2 = str2[i].indexOf('<', animFrame2);
                if(attempts2 >= 0 && attempts2 != animFrame2) {
                    // The "0" prefix gives plain text color digit 0, matching the digit inside
                    // tags.
                    localStrings[i][charCode] = "0" + str2[i].substring(animFrame2, attempts2);
                    charCode++;
                    animFrame2 = attempts2;
                }

                if(attempts2 < 0) {
                    localStrings[i][charCode] = "0" + str2[i].substring(animFrame2, str2[i].length());
                    done = 1;
                } else {
                    scrollY = str2[i].indexOf('>', attempts2);
                    localStrings[i][charCode] = str2[i].substring(attempts2 + 1, scrollY);
                    charCode++;
                    animFrame2 = scrollY + 1;
                }
            } while(true);
        }

        // Empty and one-character segments add nothing to the measured text, as they draw nothing
        // below.
        for(int i = 0; i < tick; i++) {
            for(int j = 0; j < 5; j++)
                if(localStrings[i][j] != null && localStrings[i][j].length() > 1)
                    result[i] = result[i] +
                            localStrings[i][j].substring(1, localStrings[i][j].length());

        }

        // One line starts at y 8 and two at y 2, offset by startY.
        animFrame2 = tick != 1 ? 2 : 8;
        animFrame2 = animFrame2 + startY;

        for(int i = 0; i < tick; i++) {
            charCode = measureText(result[i], 0, 5);

            if(opts[i] == 0)
                attempts2 = 0;
            else
            if(opts[i] == 1)
                attempts2 = 88 - (charCode >> 1);
            else if(opts[i] == 2)
                attempts2 = 176 - charCode;

            for(int j = 0; j < 5; j++) {
                if(localStrings[i][j] != null && localStrings[i][j].length() > 1) {
                    bestIndex = Integer.parseInt(localStrings[i][j].substring(0, 1));

                    if(colorIndex != -1)
                        bestIndex = colorIndex;

                    String temp = localStrings[i][j].substring(1, localStrings[i][j].length());
                    // Anchor 20 sets neither centre nor right or bottom bits, so text is drawn
                    // from its top-left. The returned width moves x past the segment.
                    attempts2 = attempts2 +
                            drawTextLine(temp, 0, 5 + bestIndex, attempts2, animFrame2, 20);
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
    private static int loadFontPak(String fileName, int i) {
        charWidths = (short[][]) null;
        charMetrics = (short[][]) null;

        if(charWidths != null)
            charWidths = (short[][]) null;
        charWidths = new short[i][];

        if(charMetrics != null)
            charMetrics = (short[][]) null;
        charMetrics = new short[i][3];

        loadPak(fileName);
        seekResource(0);
        int k = 0;
        try {
            while(k < i) {
                short letters_count = (short)(
                        dataStream.read() & 255 | (dataStream.read() & 255) << 8);

                if(charWidths[k] != null)
                    charWidths[k] = null;
                charWidths[k] = new short[(
                        dataStream.read() & 255 | (dataStream.read() & 255) << 8) + 1];

                for(int i1 = 0; i1 < 3; i1++)
                    charMetrics[k][i1] = (short)(dataStream.read() & 255 | (dataStream
                            .read() & 255) << 8);

                for(int j1 = 0; j1 < charWidths[k].length; j1++)
                    charWidths[k][j1] = -1;

                for(int k1 = 0; k1 < letters_count; k1++)
                    charWidths[k][dataStream.read() & 255 |
                            (dataStream.read() & 255) << 8] = (short)k1;

                k++;
            }
        } catch(Exception exception) {
            return -1;
        }

        closeResource();
        System.gc();
        return 1;
    }


    private static int drawTextLine(String str, int i, int j, int k, int l, int anchor) {
        return drawTextLineColored(str, i, j, k, l, anchor, -1);
    }

    private static int drawTextLineColored(String s, int fontIdx, int baseX,
                                           int startY, int anchor, int lineWidth, int highlight) {
        // Each char keeps only its low eight bits.
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++)
            bytes[i] = (byte) s.charAt(i);

        return drawBytesLineColored(bytes, fontIdx, baseX, startY, anchor, lineWidth, highlight);
    }

    /**
     * Returns the pixel width of the string in the given font.
     */
    private static int measureText(String s, int fontIdx, int color) {
        // The string must not be empty, since the first byte is read before any length check.
        // Unlike drawing, codes past the map are not replaced. As a side effect, fontSprite is
        // left on this font and color.
        byte bytes[] = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte) s.charAt(i);
        }

        short fontWidthsMap[] = charWidths[fontIdx];
        short fontMetrics[] = charMetrics[fontIdx];
        fontSprite.pendingImage = color;
        fontSprite.setSequence(fontIdx);

        int curPos = 0;
        int addWidth = 0;
        do {
            int ch = bytes[curPos] & 0xFF;
            if (fontWidthsMap[ch] >= 0) {
                fontSprite.seekFrame(fontWidthsMap[ch]);
                addWidth += fontSprite.frameHold + fontMetrics[0];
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

        short smap[] = charWidths[fontIdx];
        short smetrics[] = charMetrics[fontIdx];
        int cx = 0;
        int charIdx = 0;
        fontSprite.pendingImage = color;
        fontSprite.setSequence(fontIdx);
        // total height of all lines
        int lineHeight = smetrics[1];
        for (int i2 = 0; i2 < s.length; i2++)
            if ((s[i2] & 0xff) == 10)
                lineHeight += smetrics[1];

        if ((anchor & 0x20) != 0)
            y -= lineHeight;
        else if ((anchor & 2) != 0)
            y -= lineHeight >> 1;
        int offset = 0;
        do {
            if (offset >= s.length)
                break;
            // measure the current line for horizontal alignment
            cx = 0;
            int i1 = offset;
            int k1;
            do {
                // Codes past the map are measured as code 63. A code without a glyph advances by
                // metric 2, except the newline, which ends the line.
                if ((k1 = s[i1] & 0xff) >= smap.length || k1 < 0)
                    k1 = 63;

                if (smap[k1] >= 0) {
                    fontSprite.seekFrame(smap[k1]);
                    cx += fontSprite.frameHold + smetrics[0];
                } else if (k1 != 10) {
                    cx += smetrics[2];
                }
                i1++;
            } while (k1 != 10 && i1 < s.length);
            int cursorX = x;
            if ((anchor & 8) != 0)
                cursorX -= cx - 1;
            else if ((anchor & 1) != 0)
                cursorX -= cx >> 1;
            int chCode;
            do {
                if ((chCode = s[offset++] & 0xff) >= smap.length || chCode < 0)
                    chCode = 63;
                if (smap[chCode] >= 0) {
                    fontSprite.seekFrame(smap[chCode]);
                    // In reveal mode, glyphs past lineFlags are skipped. Flagged glyphs and the
                    // one before lastLine use color 5, others 7. lastLine is compared with the
                    // byte position after the current character, and that glyph is drawn only
                    // while lastLineShown is set.
                    if (dirty) {
                        if (charIdx < lineFlags.length) {
                            if (lineFlags[charIdx] || charIdx == lastLine - 1)
                                fontSprite.pendingImage = 5;
                            else
                                fontSprite.pendingImage = 7;
                            if ((offset != lastLine) || ((offset == lastLine) && lastLineShown))
                                fontSprite.paintAt(cursorX, y);
                        }
                    } else if (highlight != -1) {
                        // highlight counts drawn glyphs across all lines. Codes without a glyph
                        // are not counted.
                        if (charIdx == highlight)
                            fontSprite.pendingImage = 6;
                        else
                            fontSprite.pendingImage = color;
                        fontSprite.paintAt(cursorX, y);
                    } else {
                        fontSprite.paintAt(cursorX, y);
                    }
                    charIdx++;
                    cursorX = cursorX + (fontSprite.frameHold + smetrics[0]);
                } else {
                    cursorX += smetrics[2];
                }
            } while (chCode != 10 && offset < s.length);
            y += smetrics[1];
        } while (true);
        return cx - smetrics[0];
    }

    private static int drawBytesSimple(byte s[], int fontIdx, int baseX) {
        return readChunked(s, fontIdx, baseX, false);
    }
}
