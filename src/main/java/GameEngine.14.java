import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends FullCanvas implements Runnable {

static SpriteAnimator buttonYes = new SpriteAnimator();

static int charHeight    = 0;

static SpriteAnimator backgroundSprite2 = new SpriteAnimator();

static byte[] cellFrames = new byte[124];

static boolean carFinished[];

static int foundCount2;
static int lastSeconds;
static int auxCounter;
static byte deathCount;
static boolean bossIntro;
static boolean savedFlagW;
static boolean isSubmitted;
static int ammo2;
static boolean lastDragging;
static int fuel;
static boolean hasStarted;
static int savedCounter;
static long lastSeenTime;

static long[] scores = new long[7];
static byte creditLevel = 0;
static int stateFlags;
static byte actionCounter;
static byte hitState = 0;

static int [][] carCache = new int [4][3];

static int actorCount = 0;

static int [] posY = new int [4];

static int actionCount = 0;

/**
 * 99 is also the value restored when saved settings are reset.
 */
static int gameState = 99;

static Player[] musicPlayers;

static short[][] animFrames;

static int cameraX;
static int CameraY2;
static long lastInputTime;

static int shakeRangeX;
static int shakeRangeY;

static int shakeDirection;

static int lastTrackPosition;

static byte[][] stringTable;
static int sectionCount;

static boolean     paused2          = false;
static boolean     running2         = true;
static boolean     visible         = true;
static boolean     musicOn2           = true;
static boolean     active          = true;

static String[] languageCodes={"EN", "FR", "DE", "IT", "ES", "BR"};
static int languageIndex             = 0;

static String textPakPath;

static int levelIndex;
static int frameCounter2;

static int cursor;

static Image[] images;

static int lives;
static int frameDelta;
static int score;

static int lives3;

static int menuIndex = 0;
static long[] highScores = null;
static String[] highScoreNames = null;

static boolean mathTablesLoaded;

static byte[] alphaTable, cosTable;
static short[] logTable, sineTable;

static InputStream dataStream;

static int offsetX, offsetY;

static long currentTime2;

static boolean musicOn;

static byte spareByte;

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
int targetX;
if((actorCount <= 1) || ((stateFlags & 4) != 0))
{
// Positions carry 6 fractional bits. With several actors, and bit 4 of stateFlags clear, the
// camera follows the rightmost one.
targetX = posY[0] >> 6;
}
else
{
targetX = posY[0] >> 6;
for(int i = 1; i < actorCount; i++)
{
targetX = Math.max(posY[i] >> 6, targetX);
}
}
if((posY[0] != lastTrackPosition) || ((actorCount > 1) && ((stateFlags & 4) == 0)))
{
if(targetX > cameraX + (176 / 2))
{
// Both branches give cameraX = targetX - 88, which centres the target on the 176-pixel-wide
// screen.
cameraX += targetX - (cameraX + (176 / 2));
}
else if(targetX < cameraX + (176 / 2))
{
cameraX += targetX - (cameraX + (176 / 2));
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
// move CameraY2 part of the way toward cameraX, limited to maxStep per call
int maxStep = (180 * score) >> 12;
// The weights 102 and 154 add up to 256, so one call moves CameraY2 about 40% of the way to
// cameraX. For example, with cameraX at 100 and CameraY2 at 0, step is 39.
int step = (((cameraX * 102) + (CameraY2 * 154)) >> 8) - CameraY2;
if(step < -maxStep)
{
step = -maxStep;
}
else if(step > maxStep)
{
step = maxStep;
}
CameraY2 += step;
}
}
// Shaking lasts while currentTime2 is before lastInputTime. Direction 1 shakes right only and -1
// left only; any other direction value leaves the offsets as they were.
if(currentTime2 < lastInputTime)
{
if(shakeDirection == 0)
{
offsetX = 0 + randomRange(-shakeRangeX, shakeRangeX);
offsetY = CameraY2 + randomRange(-shakeRangeY, shakeRangeY);
}
else if(shakeDirection == 1)
{
offsetX = 0 + randomRange(0, shakeRangeX);
offsetY = CameraY2 + randomRange(-shakeRangeY, shakeRangeY);
}
else if(shakeDirection == -1)
{
offsetX = 0 + randomRange(-shakeRangeX, 0);
offsetY = CameraY2 + randomRange(-shakeRangeY, shakeRangeY);
}
}
else
{
offsetY = CameraY2;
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
RecordStore recordStore;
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
// The modified record is written back only when the enumeration reports a further record.
if(re.hasNextElement())
{
recordStore.setRecord(currId, data, 0, data.length);
}
}
catch(Exception exception)
{
return false;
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
return true;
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
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 56 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 48 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 40 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 32 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 24 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 16 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime >>> 8 & 0xFF);
aBuffer[aOffset++] = (byte) (lastSeenTime & 0xFF);
aBuffer[aOffset++] = actionCounter;
aBuffer[aOffset++] = creditLevel;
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
aBuffer[aOffset++] = hitState;
aOffset = writeSlots(aBuffer, writeStatus(aBuffer, aOffset));
aBuffer[aOffset++] = isSubmitted ? (byte) 1 : 0;
aBuffer[aOffset++] = lastDragging ? (byte) 1 : 0;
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
aBuffer[aOffset++] = savedFlagW ? (byte) 1 : 0;
aBuffer[aOffset++] = deathCount;
aOffset = saveMenuState(aBuffer, saveFeatures(aBuffer, aOffset));
return aOffset;
}

/**
 * Fields must be read in exactly the order writeSaveState writes them, or every later field is
 * shifted.
 */
private static int readSaveState(byte[] aBuffer, int aOffset)
{
savedCounter = (byte) (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF) << 0));
lastSeenTime = readLong(aBuffer, aOffset);
aOffset += 8;
actionCounter = (byte) (aBuffer[aOffset++]);
creditLevel = (byte) (aBuffer[aOffset++]);

for(int i = 0; i < 7; i++)
{
scores[i] = readLong(aBuffer, aOffset);
aOffset += 8;
}
hitState = (byte) (aBuffer[aOffset++]);
aOffset = readSlots(aBuffer, readStatus(aBuffer, aOffset));
isSubmitted = (aBuffer[aOffset++] == 1);
lastDragging = (aBuffer[aOffset++] == 1);
ammo2 = (byte) (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF)));
hasStarted = (aBuffer[aOffset++] == 1);
fuel = (byte) (((aBuffer[aOffset++] & 0xFF) << 24) | ((aBuffer[aOffset++] & 0xFF) << 16) | ((aBuffer[aOffset++] & 0xFF) << 8) | ((aBuffer[aOffset++] & 0xFF)));
aOffset = loadSlots(aBuffer, aOffset);
bossIntro = (aBuffer[aOffset++] == 1);
aOffset++;
deathCount = (byte) (aBuffer[aOffset++]);
aOffset = loadMenuState(aBuffer, loadFeatures(aBuffer, aOffset));
return aOffset;
}

private static int writeLanguageIndex(byte[] aBuffer, int aOffset)
{
aBuffer[aOffset] = (byte) (languageIndex);
return aOffset;
}

private static int readLanguageIndex(byte[] aBuffer, int aOffset)
{
languageIndex = aBuffer[aOffset];
textPakPath="/TEXT_"+languageCodes[languageIndex].toUpperCase()+".pak";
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
byte aBuff[] = {0, 0, 0};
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

// Header layout: byte 0 is gameState, byte 1 is the music flag, byte 2 is the language index, and
// bytes 3 to 26 are three big-endian longs. Names sit separately at byte 216, three bytes each.
work[offset++] = (byte) (gameState & 0xFF);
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
gameState = (work[offset++] & 0xFF);
applyState((int)(gameState));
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
aBuff[j] = work[k + j];
}
highScoreNames[i] = null;
highScoreNames[i] = new String(aBuff);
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
gameState = 99;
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

private static int loadImage(String pakName, int imageId, int imageIndexInPak, int imageFrameId, boolean LoadPack, boolean close)
{
return loadImage(pakName, imageId, imageIndexInPak, imageFrameId, LoadPack, close, false);
}

/**
 * Returns 1 on success or when the slot is already filled (nothing is read then), and -1 on any
 * short read or exception.
 */
private static int loadImage(String pakName, int imageId, int imageIndexInPak, int imageFrameId, boolean LoadPack, boolean close, boolean skipSpare)
{
try
{
if(images[imageId] != null)
{
return 1;
}
if(LoadPack)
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
alphaTable = new byte[257];
for(int p = 0; p < 257; p++)
{
// Entries are 4-byte little-endian ints. Shifting left 6 and then right 8 divides by 4 before the
// cast, so for example 400 becomes 25600 >> 8, which is 100.
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
int tmp2 = tmp << 6;
alphaTable[p] = (byte) ((int) tmp2 >> 8);
}
closeResource();

// Each table reopens the pak and seeks its own section, 0 to 3 in order.
loadPak("/MATH.pak");
seekResource(1);
cosTable = new byte[257];
for(int p = 0; p < 257; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
int tmp2 = tmp << 6;
cosTable[p] = (byte) ((int) tmp2 >> 8);
}
closeResource();

loadPak("/MATH.pak");
seekResource(2);
logTable = new short[257];
for(int p = 0; p < 257; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
int tmp2 = tmp << 6;
logTable[p] = (short) ((int) tmp2 >> 8);
}
closeResource();

loadPak("/MATH.pak");
seekResource(3);
sineTable = new short[257];
for(int p = 0; p < 256; p++)
{
int tmp = (dataStream.read() & 0xFF) | ((dataStream.read() & 0xFF) << 8) | ((dataStream.read() & 0xFF) << 16) | ((dataStream.read() & 0xFF) << 24);
sineTable[p] = (short) tmp;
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

}
