import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas; nearly all state is held in static fields and shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable
{
	public static boolean paused = false;
	public static boolean running = true;
	static boolean isLoaded;
	static byte dataChunks[][] = new byte[1][];
	static boolean active;
	static SpriteSheet layers[];
	static String labels[];
	static final byte directionTable[] = {
		0, 0, 00, 02, 01, 01, 1, 2, 0, 2
	};
	public static SpriteSheet sprites[] = new SpriteSheet[52];
	static GameObject actors[];
	static byte mapBytes[];
	static int mapOffsets[];
	static short actorBounds[];
	static int entryCount;
	static short rowStats[];
	static int activeHead;
	static int frameCounter;
	static short cellTable[];
	static int columnIndex[];
	static int layerWidths[];
	static int heightLimits[];
	static byte layerData[][];
	static int pixelWidths[];
	static int pixelHeights[];
	static Image bufferImage;
	static boolean keyHeld = false;

	static int frameRate = 10;
	static int endLevel;
	static int boardLeft;
	static int boardTop;
	static short frameLengths[];
	static byte actionCodes[];
	static short animFrames[][];
	static byte frameData[][][];
	static int currentSection;
	static int flashTimer;
	static int cameraX;
	static boolean dirty;
	static int bonusCount;
	static int comboCount;
	static int prevViewX;
	static int itemCount;

	static boolean isSliderMode = false;
	static int currentLevel;
	static int cellCount;
	static int mapTypes[];
	static short attributes[]; 
	static String levelNames[];
	static int levelIndex;
	static int lastLevelIndex = 31;
	static short actorSlotMap[];
	static long scoreTimes[];
	static short itemFlags[];
	static short itemCounts[];
	static int frameTick;

	static int lastKey = -1;
	static int pendingRow = 0; 
	public int phase;
	static short cellGrid[][] = new short[5][3];
	static int comboCount2;
	static int loadStage = 0;
	static int gameStatus;
	static int animTick = 0;
	static int angleTicks = 0;
	static int fpsTarget = 30;
	static boolean hideLoading;
	static final Font smallFont = Font.getFont(0, 0, 8);
	boolean isFacingLeft;

	static int bestLevel;
	public static int hiScore;
	static String topScores[] = new String[5];
	static String allScores[] = new String[10];
	static String currentText;
	static String defaultPlayerName = "1";
	static byte busy;
	/**
	 * Key state: bonusBase is the live mask set by the key callbacks, bonusPoints the mask seen at
	 * the last update, bonusTime and bonusRank the bits pressed and released at that update, and
	 * bonusCount2 a repeated press.
	 */
	static int bonusPoints;
	static int bonusTime;
	static int bonusRank;
	static int bonusCount2;
	static int bonusMultiplier;
	static int bonusCombo;
	static int bonusBase;
	/**
	 * Storage for the key queue; lastTouchX is the write index and lastTouchY the read index, both
	 * kept in 0..5.
	 */
	private static int actorCooldowns[] = new int[6];
	private static int lastTouchX;
	private static int lastTouchY;

	int animPhase; 
	static short bulletX[] = new short[90];
	static short bulletY[] = new short[90];
	static byte dataBuf[];
	static int indexCount;
	public static String menuLabels[];
	static String creditLines[];
	static int levelCount;
	public static String dialogText[][];
	public static Image bannerImages2[]; 
	public static boolean creditsDone;
	public static boolean inputActive;
	static short curtainSpeed = 15;
	static short curtainHeight;
	static byte inputMode;
	public static String emptyText = "           ";
	public static boolean isScrolling; 
	public static int boxX; 
	public static int boxY; 
	public static int boxWidth; 
	public static int boxHeight; 

	// Moves the last entry in front of the first entry that ranks below it (compared from the fourth character on)
	public static void sortByNumber(
		String strs[]
	)
	{

		for (int i = 0; i < strs.length - 1; i++)
		{
			// The fields are compared as text, so they rank numerically only when they have the
			// same width, and the other entries must already be in descending order. Ties keep the
			// new entry behind equal ones; if nothing ranks below it the array is left as is.
			if (strs[i].substring(3).compareTo(strs[strs.length - 1].substring(3)) >= 0)
			{
				continue;
			}
			String s = strs[strs.length - 1];
			for (int j = strs.length - 1; j > i; j--)
			{
				strs[j] = strs[j - 1];
			}

			strs[i] = s;
			break;
		}
		// Reads topScores whichever array was passed, so it gives the fifth top score only once
		// topScores is in order.
		hiScore = Integer.parseInt(topScores[4].substring(3));
	}

	public static void saveLevel()
	{
		byte bArray1[] = Integer.toString(bestLevel).getBytes();
		byte bArray2[] = Integer.toString(Actor.levelProgress).getBytes();

		try
		{
			RecordStore recordStore = null;
			// Record IDs in a new store start at 1, so the two adds create records 1 and 2 that
			// the else branch overwrites.
			recordStore = RecordStore.openRecordStore("level", true);
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(bArray1, 0, bArray1.length);
				recordStore.addRecord(bArray2, 0, bArray2.length);
			}
			else
			{
				recordStore.setRecord(1, bArray1, 0, bArray1.length);
				recordStore.setRecord(2, bArray2, 0, bArray2.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
			logException((new StringBuffer()).append("CGame saveLevelRecord").toString(),
				exception);
		}
	}

	public static void saveScores()
	{
		try
		{
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore("wscore", true);

			// Records 1 to 10 hold the scores in array order and record 11 holds
			// defaultPlayerName; adding only when the count is short relies on IDs running from 1
			// with none deleted.
			for (int i = 0; i < allScores.length; i++)
			{
				byte bArray[] = allScores[i].getBytes();
				if (recordStore.getNumRecords() < i + 1)
				{
					recordStore.addRecord(bArray, 0, bArray.length);
					continue;
				}
				recordStore.setRecord(i + 1, bArray, 0, bArray.length);
			}

			if (recordStore.getNumRecords() < allScores.length + 1)
			{
				recordStore.addRecord(defaultPlayerName.getBytes(),
					0,
					defaultPlayerName.getBytes().length);
			}
			else
			{
				recordStore.setRecord(allScores.length + 1,
					defaultPlayerName.getBytes(),
					0,
					defaultPlayerName.getBytes().length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
			logException((new StringBuffer()).append("CGame SaveRecord")
				.toString(), exception);
		}
	}

	static void resetKeys()
	{
		bonusPoints = 0;
		bonusTime = 0;
		bonusRank = 0;
		bonusCount2 = 0;
		bonusMultiplier = 0;
		bonusCombo = 0;
		bonusBase = 0;
		for (int i = 0; i < 6; i++)
		{
			GameCanvas.actorCooldowns[i] = 0;
		}

		lastTouchY = 0;
		lastTouchX = 0;
	}

	// Appends a key state to the six-slot ring buffer; returns false when it is full
	static boolean queueKey(
		int key
	)
	{
		// One slot always stays empty so a full buffer can be told from an empty one; at most five
		// states wait at a time, and a state that does not fit is dropped.
		if ((lastTouchX + 1) % 6 == lastTouchY)
		{
			return false;
		}
		GameCanvas.actorCooldowns[lastTouchX] = key;
		lastTouchX = (lastTouchX + 1) % 6;
		return true;
	}

	// Takes the oldest queued key state, or the current one when the buffer is empty
	static int dequeueKey()
	{
		if (lastTouchX == lastTouchY)
		{
			// With nothing queued the live mask stands, so a held key still reads as down on every
			// update.
			return bonusBase;
		}
		int newKey = GameCanvas.actorCooldowns[lastTouchY];
		lastTouchY = (lastTouchY + 1) % 6;
		return newKey;
	}

	static void updateKeys()
	{
		int newKeys = dequeueKey();
		// Bits newly down this update; the next line keeps the bits newly up.
		bonusTime = ~bonusPoints & newKeys;
		bonusRank = bonusPoints & ~newKeys;
		bonusPoints = newKeys;
		// bonusCombo counts updates since the last press and is raised before the check, so a
		// second press of the same mask counts as a repeat only within three updates of the first.
		bonusCombo++;
		if (bonusTime != 0)
		{
			// With mask 0x4 pressed at update 0 the count resets to 0; pressing it again at update
			// 2 gives a count of 2, sets bonusCount2 to 0x4 for that one update and clears
			// bonusMultiplier, so a third press starts a new pair.
			if (bonusMultiplier != 0 && bonusCombo < 4 &&
				bonusMultiplier == bonusTime)
			{
				bonusCount2 = bonusTime;
				bonusMultiplier = 0;
			}
			else
			{
				bonusCombo = 0;
				bonusCount2 = 0;
				bonusMultiplier = bonusTime;
			}
		}
		else if (bonusCount2 != 0)
		{
			bonusCount2 = 0;
		}
	}

	static boolean isKeyDown(
		int key
	)
	{
		return (bonusPoints & key) != 0;
	}

	static boolean anyKeyPressed()
	{
		return bonusTime != 0;
	}

	static boolean anyKeyDown()
	{
		return bonusPoints != 0;
	}

	static boolean isKeyRepeated(
		int key
	)
	{
		return (bonusCount2 & key) != 0;
	}

	static boolean isKeyPressed(
		int key
	)
	{
		return (bonusTime & key) != 0;
	}

	protected void keyPressed(
		int key
	)
	{
		animPhase = key;
		if (busy != 0)
		{
			return;
		}
		if (inputActive)
		{
			if (gameStatus == 59)
			{
				if (inputMode == 2)
				{
					emptyText = handleTextKey(key, emptyText);
				}
				else
				{
					currentText = handleTextKey(key, currentText);
				}
			}
			else
			{
				handleKey(key);
			}
		}
		else
		{
			int mask = keyToMask(key);
			bonusBase |= mask;
			// Each event queues a full snapshot of the mask, so a press and a release that both
			// land between two updates still show as one down update followed by one up update.
			// While inputActive, presses go to text or menu handling and never set the mask, but
			// releases still clear it.
			queueKey(bonusBase);
		}
	}

	protected void keyReleased(
		int key
	)
	{
		animPhase = 6666;
		int mask = keyToMask(key);
		bonusBase &= ~mask;
		queueKey(bonusBase);
	}

	public void pointerPressed(
		int i,
		int j
	)
	{
		if (paused)
		{
			if (i > 159 && i < 204 && j < 74 && j > 2)
			{
				keyPressed(-3);
			}
			else if (i > 0 && i < 60 && j > 197 && j < 255)
			{
				System.out.println("6666666");
				keyPressed(-6);
			}
			else if (i > 0 && i < 60 && j > 390 && j < 440)
			{
				System.out.println("7777777");
				keyPressed(-7);
			}
			else if (i > 204 && i < 270 && j > 66 && j < 119)
			{
				System.out.println("111111");
				keyPressed(-1);
			}
			else if (i > 91 && i < 173 && j > 66 && j < 119)
			{
				System.out.println("222222");
				keyPressed(-2);
			}
			else if (i > 159 && i < 204 && j > 119 && j < 184)
			{
				System.out.println("44444444");
				keyPressed(-4);
			}
			else if (i > 155 && i < 199 && j > 521 && j < 565)
			{
				System.out.println("0000000");
				keyPressed('0');
			}
			// This chain is separate from the one above, so one touch can fire a key from each;
			// the last area presses '7' and '5' together.
			if (i > 102 && i < 153 && j > 519 && j < 567)
			{
				keyPressed(-5);
			}
			else if (i > 156 && i < 204 && j > 468 && j < 518)
			{
				keyPressed(-6);
			}
			else if (i > 155 && i < 204 && j > 572 && j < 621)
			{
				keyPressed(-7);
			}
			else if (i > 210 && i < 261 && j > 518 && j < 570)
			{
				keyPressed('7');
				keyPressed('5');
			}
		}
		else
		{
			// Clears the queue and all key state before each touch, so nothing held from an
			// earlier touch carries over.
			resetKeys();
			if (gameStatus == 1 || gameStatus == 9)
			{
				keyPressed(-7);
				return;
			}
			if (i > 0 && i < 40 && j > 300 && j < 320)
			{
				keyPressed(-6);
				animPhase = -6;
			}
			else
			{
				if (i > 200 && i < 240 && j > 300 && j < 320)
				{
					keyPressed(-7);
					animPhase = -7;
				}
			}
			if (isScrolling &&
				i > boxX &&
				i < boxX + boxWidth &&
				j > boxY &&
				j < boxY + boxHeight)
			{
				// The box is split into ten equal columns mapped to '0'..'9'; with boxWidth 200
				// each column is 20 pixels and a touch 45 pixels in gives '2'. A boxWidth below 10
				// divides by zero.
				keyPressed('0' + (i - boxX) / (boxWidth / 10));
			}
		}
	}

	public void pointerReleased(
		int i,
		int j
	)
	{
		if (paused)
		{
			// The lift point can lie outside the area that was pressed, so every key a paused
			// touch could have pressed is released.
			keyReleased(-1);
			keyReleased(-2);
			keyReleased(-3);
			keyReleased(-4);
			keyReleased(-5);
			keyReleased(-6);
			keyReleased(-7);
			keyReleased('7');
			keyReleased('5');
		}
		else
		{
			animPhase = 999;
			keyReleased(0);
		}
	}

	// Maps a device key code to its bit in the key state mask
	static int keyToMask(int key)
	{
		switch (key)
		{
		case -1:
		case 1:
		case 50:
			return 0x1;
		case -2:
		case 6:
		case 56:
			return 0x2;
		case -3:
		case 2:
		case 52:
			return 0x4;
		case 5:
		case 54:
		case -4:
			return 0x8;
		case 48:
			return 0x10;
		case 49:
			return 0x20;
		case 51:
			return 0x80;
		case 53:
			return 0x200;
		case -5:
		case 20:
			return 0x100000;
		case -22:
		case 22:
			return 0x20000;
		case -21:
		case -6:
		case 21:
		case 42:
			return 0x10000;
		case -7:
		case 35:
			return 0x20000;
		case 57:
			return 0x2000;
		case 55:
			return 0x800;
		default:
			return 0;
		}
	}

	void loadConfig()
	{
		try
		{
			DataInputStream dinputstream = new DataInputStream(this.getClass()
				.getResourceAsStream("/cfValue"));
			// The file holds 90 interleaved x,y short pairs; if it ends early, the remaining
			// entries keep their earlier values.
			for (int i = 0; i < 90; i++)
			{
				bulletX[i] = dinputstream.readShort();
				bulletY[i] = dinputstream.readShort();
			}

			return;
		}
		catch (IOException ioexception)
		{
			return;
		}
	}

	public static void loadLevelData()
	{
		try
		{
			DataInputStream dis = openChunk((new StringBuffer()).append("/l")
				.append(levelIndex).toString(), 0);
			int len = getFrameDelta(0);
			byte data[] = new byte[len];
			dis.readFully(data, 0, data.length);
			dis.close();
			dis = null;
			System.gc();
			int k = 0;
			// Layout: one header byte, then for each layer a short width and height in tiles, two
			// skipped bytes, and width*height tile bytes.
			int l = readByte(data, k);
			k++;
			layerData = new byte[2][];
			layerWidths = new int[2];
			heightLimits = new int[2];
			pixelWidths = new int[2];
			pixelHeights = new int[2];
			for (int i = 0; i < 2; i++)
			{
				layerWidths[i] = readShort(data, k);
				k += 2;
				heightLimits[i] = readShort(data, k);
				k += 2;
				// Tiles are 24 pixels square, so a 20 by 15 layer is 480 by 360 pixels and 300
				// bytes.
				pixelWidths[i] = layerWidths[i] * 24;
				pixelHeights[i] = heightLimits[i] * 24;
				l = readByte(data, k);
				k++;
				l = readByte(data, k);
				k++;
				layerData[i] = new byte[layerWidths[i] * heightLimits[i]];
				layerData[i] = copyBytes(data, k, layerData[i]);
				k += layerData[i].length;
			}

			data = null;
			System.gc();
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	private static void loadChunk(
		int i
	)
		throws IOException
	{
		DataInputStream dis = openChunk("/c", i);
		int len = getFrameDelta(i);
		mapBytes = new byte[len];
		dis.readFully(mapBytes, 0, mapBytes.length);
		dis.close();
		dis = null;
		System.gc();
	}

	public static void loadMapTable()
	{
		int offset = 0;
		// Each record is a 2-byte length and 4 more bytes followed by that many bytes, so the next
		// record starts 6 + length bytes on. mapTypes keeps only the low 16 bits, sign-extended,
		// of the 4 bytes at record offset 4.
		cellCount = readBigEndian(mapBytes, 0, 2, true);
		mapOffsets = new int[cellCount];
		offset += 2;
		actorBounds = new short[cellCount * 4];
		mapTypes = new int[cellCount];
		for (int i = 0; i < cellCount; i++)
		{
			mapOffsets[i] = offset;
			mapTypes[i] = (short)readBigEndian(mapBytes, offset + 4, 4, true);

			actorBounds[i * 4] = (short)readBigEndian(mapBytes, offset + 10 + 3 + 1, 2, true);

			actorBounds[i * 4 + 1] = (short)readBigEndian(mapBytes, offset + 12 + 3 + 1, 2, true);

			actorBounds[i * 4 + 2] = (short)readBigEndian(mapBytes, offset + 14 + 3 + 1, 2, true);

			actorBounds[i * 4 + 3] = (short)readBigEndian(mapBytes, offset + 16 + 3 + 1, 2, true);

			int len = readBigEndian(mapBytes, offset + 0, 2, true);
			offset += 2 + 4 + len;
		}

		// The structure block begins right after the last record.
		loadStructures(offset);
	}

	static byte readByte(
		byte mapData[],
		int index
	)
	{
		return mapData[index];
	}

	static byte[] copyBytes(
		byte src[],
		int srcOffset,
		byte dest[]
	)
	{
		System.arraycopy(src, srcOffset, dest, 0, dest.length);
		return dest;
	}

	static short readShort(
		byte data[],
		int index
	)
	{
		// The high byte keeps its sign and the low byte is masked, so 0xFF 0x10 gives -240; values
		// from 0x8000 up come out negative.
		int val0 = data[index] << 8;
		int val1 = data[index + 1] & 0xff;
		return (short)(val0 + val1);
	}

	public static void loadStructures(
		int i
	)
	{
		int pos = i;
		// Counts are read as signed bytes, so a count over 127 comes out negative and the
		// allocation throws. A count of 0 returns before allocating, leaving the arrays as they
		// were, which is null after unloadLevel.
		boardTop = readByte(mapBytes, pos);
		if (boardTop == 0)
		{
			return;
		}

		pos++;
		frameLengths = new short[boardTop];
		actionCodes = new byte[boardTop];
		animFrames = new short[boardTop][];
		frameData = new byte[boardTop][][];
		for (int j = 0; j < boardTop; j++)
		{
			frameLengths[j] = readShort(mapBytes, pos);
			pos += 2;
			int len = readByte(mapBytes, pos);
			pos++;
			actionCodes[j] = (byte)len;
			animFrames[j] = new short[len];
			frameData[j] = new byte[len][];
			for (int k = 0; k < len; k++)
			{
				animFrames[j][k] = readShort(mapBytes, pos);
				pos += 2;
				int frameLen = readByte(mapBytes, pos);
				pos++;
				// Each frame is n*8 bytes after its length byte n.
				frameData[j][k] = new byte[frameLen * 8];
				frameData[j][k] = copyBytes(mapBytes, pos, frameData[j][k]);
				pos += frameData[j][k].length;
			}
		}
	}

	// Opens a packed resource and skips to the entry at the given index of its offset table
	static DataInputStream openChunk(
		String path,
		int index
	)
	{
		try
		{
			DataInputStream dis = new DataInputStream(path.getClass()
				.getResourceAsStream(path));
			// The header is an unsigned short N followed by N four-byte values; the value in slot
			// index-1 gives how far past the table entry index begins, and entry 0 starts right
			// after the table.
			indexCount = dis.readUnsignedShort();
			// dataBuf and indexCount still hold this file's table after return.
			dataBuf = new byte[indexCount * 4];
			dis.readFully(dataBuf, 0, dataBuf.length);
			int len = 0;
			if (index > 0)
			{
				len = readBigEndian(dataBuf, (index - 1) * 4, 4, true);
			}

			dis.skip(len);
			return dis;
		}
		catch (Throwable thrown)
		{
			throw rethrow(thrown);
		}
	}

	static void loadStrings()
	{
		try
		{
			String path = "/N73_s";
			if (paused)
			{
				path = (new StringBuffer()).append("/").append("n97_s")
					.toString();
			}
			else
			{
				path = (new StringBuffer()).append("/").append("N73_s")
					.toString();
			}
			DataInputStream dis = new DataInputStream(path.getClass()
				.getResourceAsStream(path));
			int count = dis.readUnsignedShort();
			menuLabels = new String[count];
			for (int i = 0; i < count; i++)
			{
				menuLabels[i] = dis.readUTF();
			}

			dis.close();
			dis = null;
			// Positions are shifted into fixed point with 8 fractional bits, so "12" becomes 3072.
			Actor.posX1 = Integer.parseInt(menuLabels[6]) << 8;
			Actor.posY1 = Integer.parseInt(menuLabels[7]) << 8;
			Actor.posX2 = Integer.parseInt(menuLabels[8]) << 8;
			Actor.posY2 = Integer.parseInt(menuLabels[9]) << 8;
			Actor.posY3 = Integer.parseInt(menuLabels[10]) << 8;
			Actor.rowCount = Integer.parseInt(menuLabels[46]);
			Actor.cellMap = new short[Actor.rowCount][Actor.cols];
			Actor.cellTypes = Actor.loadTable(91, 1);
			levelCount = Integer.parseInt(menuLabels[18]);
			// levelCount must be parsed before this call because it sets the row count.
			Actor.angleTable = Actor.loadTable(19, levelCount + 1);
			count = Integer.parseInt(menuLabels[92]);
			Actor.patrolPoints = new short[count][3];
			Actor.patrolPoints = Actor.loadTable(93, count);
			// Entries 195 and 196 are 1-based; subtracting 1 gives the level indexes that
			// updateLoad compares with levelIndex.
			frameRate = Integer.parseInt(menuLabels[195]) - 1;
			endLevel = Integer.parseInt(menuLabels[196]) - 1;
			buildLevelPaths();
			Actor.scrollX = Integer.parseInt(menuLabels[11]) << 8;
			Actor.scrollY = Integer.parseInt(menuLabels[12]) << 8;
			Actor.jumpTable = Actor.loadTable(14, Integer.parseInt(menuLabels[13]));
			Actor.startLevel = Integer.parseInt(menuLabels[197]) - 1;
			Actor.startPhase = Integer.parseInt(menuLabels[198]);
			return;
		}
		catch (Exception _ex)
		{
			// A missing or malformed entry ends loading here silently, leaving every later field
			// at its prior value.
			return;
		}
	}

	static void wrapDialog(
		String text
	)
	{
		creditLines = wrapLines(text, 10, 220);
	}

	// Inserts a '|' break wherever the text exceeds maxWidth; an existing '|' forces a break
	static String[] wrapLines(
		String text,
		int lineSpacing,
		int maxWidth
	)
	{
		Font font = smallFont;

		// count never advances, so the result is one string with '|' marking each break. The
		// do-while reads the first character before testing the length, so text must be non-empty.
		String lines[] = new String[1];
		font.getHeight();
		int count = 0;
		int offset = 0;
		int startLine = 0;
		lines[count] = "";
		do
		{
			// Only the characters already on the line are measured, not the current one, so a line
			// breaks only after it is already wider than maxWidth.
			int width = font.substringWidth(text, offset, startLine);
			if (text.charAt(offset + startLine) == '|')
			{
				// 2000 is a sentinel above any maxWidth used here and forces a break; the offset++
				// below then drops the '|' itself.
				width = 2000;
			}
			if (width > maxWidth)
			{
				offset += startLine;
				startLine = 0;
				lines[count] = (new StringBuffer()).append(lines[count])
					.append('|').toString();
				if (width == 2000)
				{
					offset++;
				}
			}
			else
			{
				lines[count] = (new StringBuffer()).append(lines[count])
					.append(text.charAt(offset + startLine)).toString();
				startLine++;
			}
		}
		while (offset + startLine < text.length());
		for (count = 0; count < lines.length; count++)
		{
			if (lines[count] == null)
			{
				break;
			}
		}

		String trimmed[] = new String[count];
		System.arraycopy(lines, 0, trimmed, 0, trimmed.length);
		return trimmed;
	}

	// Runs one step of level loading per call and returns the progress (100 when done)
	public int updateLoad()
	{
		try
		{
			// Each call does one stage, and the stage number is returned as the percentage. An
			// exception is logged without advancing, so the same stage runs again on the next
			// call.
			if (loadStage < 1)
			{
				keyHeld = false;
				// The two levels named by entries 195 and 196 build their screen buffer from level
				// data.
				if (levelIndex == frameRate || levelIndex == endLevel)
				{
					keyHeld = true;
				}
				Actor.hidden = false;
				hideLoading = false;
				releaseMenuImages();
				bannerImages2[0] = null;
				dialogText = (String[][])null;
				Actor.cellMap = Actor.loadTable(47, Actor.rowCount);
				// Filled only while null, from rows 25 to 28 of column 13, so cellMap needs at
				// least 29 rows when it is first filled.
				if (Actor.dirs == null)
				{
					Actor.dirs = new byte[4];
					for (int i = 0; i < Actor.dirs.length; i++)
					{
						Actor.dirs[i] = (byte)Actor.cellMap[25 + i][13];
					}
				}
				Actor.pendingTrack = -1;
				loadStage = 1;
			}
			else if (loadStage < 2)
			{
				unloadLevel(true);
				loadStage = 2;
			}
			else if (loadStage < 3)
			{
				loadTilesets();
				loadLevelData();
				if (keyHeld)
				{
					createBufferFromLevel();
					clearLevelTables();
				}
				else
				{
					createScreenBuffer();
				}
				loadStage = 3;
			}
			else if (loadStage < 55)
			{
				// Stages 3 to 54 load graphics 0 to 51, one per call, matching the 52 sprite
				// slots; 38, 41 and 48 pass true.
				int i = loadStage - 3;
				if (i == 38 || i == 41 || i == 48)
				{
					loadGli(i, true);
				}
				else
				{
					loadGli(i, false);
				}
				loadStage++;
			}
			else if (loadStage < 68)
			{
				loadStage++;
			}
			else if (loadStage == 68)
			{
				prepareCombo();
				loadStage = 69;
			}
			else if (loadStage == 69)
			{
				loadPauseImage();
				loadStage = 70;
			}
			else if (loadStage == 70)
			{
				loadStage = 71;
			}
			else if (loadStage == 71)
			{
				loadStage = 72;
			}
			else if (loadStage == 72)
			{
				loadGameOverImages();
				loadStage = 73;
			}
			else if (loadStage == 73)
			{
				// Skips 74 to 79, so the reported progress jumps from 73 to 80.
				loadStage = 80;
			}
			else if (loadStage == 80)
			{
				loadChunk(levelIndex);
				loadStage = 90;
			}
			else if (loadStage == 90)
			{
				loadStage++;
			}
			else if (loadStage < 99)
			{
				loadStage++;
			}
			else if (loadStage == 99)
			{
				updateWheel();
				loadStage++;
			}
			else if (loadStage == 100)
			{
				// Stage 100 never advances, so later calls repeat this reset and keep returning
				// 100.
				creditsDone = true;
				curtainSpeed = 15;
				curtainHeight = 0;
			}
			System.gc();
			Logger.logDebug((new StringBuffer())
				.append("loading level ")
				.append(loadStage)
				.append("%, ")
				.append(": ")
				.toString());
		}
		catch (Exception exception)
		{
			logException((new StringBuffer()).append("CGame LoadLevel")
				.toString(), exception);
			Logger.logException(exception);
		}
		return loadStage;
	}

	static void resetState()
	{

	}

	static void loadTilesets()
	{
		// Tilesets load only when layers is null, which a full unloadLevel sets; a partial unload
		// keeps the current sheets.
		if (layers == null)
		{
			layers = new SpriteSheet[2];
			layers[0] = new SpriteSheet();
			layers[0].loadFromResource(labels[levelIndex * 2]);
			layers[1] = new SpriteSheet();
			layers[1].loadFromResource(labels[levelIndex * 2 + 1]);
		}
		for (int i = 0; i < 2; i++)
		{
			layers[i].initCache(0, 0);
			layers[i].release();
			Logger.logWarning((new StringBuffer())
				.append("Init tilesetGli : ")
				.append(i)
				.toString());
		}
	}

	static void unloadLevel(
		boolean full
	)
	{
		currentLevel = -1;
		mapTypes = null;
		attributes = null;
		actorSlotMap = null;
		scoreTimes = null;
		itemFlags = null;
		itemCounts = null;
		frameLengths = null;
		actionCodes = null;
		animFrames = (short[][])null;
		frameData = (byte[][][])null;
		currentSection = -1;
		flashTimer = -1;
		cameraX = -1;
		dirty = false;
		levelNames = null;
		Actor.mapData = null;
		Actor.tileGrid = null;
		Actor.spriteRefs = null;
		Actor.overlays = null;
		Actor.cacheTable = null;
		Actor.hitboxes = (int[][])null;
		Actor.timeLimit = 100;
		resetKeys();
		initActorPool();
		// A partial unload keeps tilesets, sprites, map bytes and layer data. A full unload needs
		// actors and each of its elements to be non-null.
		if (full)
		{
			clearMapData();
			resetState();

			if (layers != null)
			{
				for (int i = 0; i < layers.length; i++)
				{
					layers[i] = null;
				}
				layers = null;
			}
			bufferImage = null;
			for (int i = 0; i < sprites.length; i++)
			{
				sprites[i] = null;
			}
			for (int i = 0; i < actors.length; i++)
			{
				actors[i].label = null;
			}
			mapBytes = null;
			layerData = (byte[][])null;
			layerWidths = null;
			heightLimits = null;
			pixelWidths = null;
			pixelHeights = null;
			cellGrid = new short[5][3];
			comboCount2 = 0;
		}
		isSliderMode = false;
		Actor.redraw = false;
		Actor.reloadPending = false;
		Logger.logWarning("unloadlevel ");
		System.gc();
	}

}
