import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public static boolean paused = false;

	public static boolean enabled = true;

	static int pendingScreen;

	static boolean active;

	static String[] labels;

	static final byte[] typeTable = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};

	public static SpriteSheet[] sprites = new SpriteSheet[52];

	static Actor2[] actors;

	static int entryCount;

	static short[] rowStats;

	static int[] levelData;

	static int[] pixelWidths;

	static int[] pixelHeights;

	static int boardLeft;

	static int boardTop;

	static int currentSection;

	static int cursorX;

	static int followModeX;

	static int endY;

	static int endX;

	static int offsetX;

	static int offsetY;

	static int scrollStep;

	static boolean isSliderMode = false;

	static int currentLevel;

	static int stageIndex;

	static int levelIndex;

	static int pageIndex;

	static int lastKey = -1;

	static boolean isSaving = false;

	/**
	 * Ascending values; on clearing a level, bestLevel jumps to the first value above it.
	 */
	static final byte[] frameDelays = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};

	/**
	 * Each row holds an actor id in column 0, a threshold in column 1 and a count in column 2; at
	 * most 5 rows, of which comboCount2 are in use.
	 */
	static short[][] cellGrid = new short[5][3];

	static int comboCount2;

	static short[] enemyHp;

	static int barUnit;

	static Image comboCross;

	static Image comboDigits;

	static boolean painting;

	static int comboCount = 0;

	static int gameStatus;

	static int animTick = 0;

	static int angleTicks = 0;

	static byte musicTrack;

	static Graphics screenGraphics;

	static int cellSize = 12;

	static int viewWidth = 240;

	static int jumpHeight = 15;

	static int barStep = 3;

	static boolean comboActive = false;

	static int levelTimer = 0;

	public static Image logoImage;

	public static Image menuBgB;

	static int loadState;

	static Image[] bannerImages;

	static int animStep;

	static boolean loopMusic;

	static Image[] boardFrames;

	static int lastPressedKey = -1;

	static int lastDrawX;

	static int animStep2;

	static int activeRow = 0;

	static Image buttonImage;

	static Image buttonBgImage;

	static int cameraMinX;

	static int cameraMaxY;

	static int lineHeight = 20;

	static int charsetLength;

	static int editFlag;

	static int bestLevel;

	public static int hiScore;

	static String[] topScores = new String[5];

	static String[] allScores = new String[10];

	static String blankLine = "           ";

	static String currentText;

	static byte busy;

	static byte[] entryFlags;

	static int levelCount;

	static DataInputStream resourceStream;

	public static int bossHealthMax;

	public static int bossShots;

	public static int bossSpawnX;

	public static int bossSpawnY;

	public static int scrollPos;

	public static int bossPhaseTime;

	public static byte gameState = 0;

	public static int dragOffset;

	public static int dragStart;

	public static Image[] bannerImages2;

	public static byte lastState;

	public static Image numberImage;

	public static Image barImage;

	public static boolean allowContinue = true;

	public static byte rankScroll;

	public static boolean fadeOutDone;

	public static boolean fadeInDone;

	public static Image[] barImages;

	static void changeStatus(int status) {
		// Holds the status being left, so the cases below can check where the change came from.
		musicTrack = (byte) gameStatus;
		gameStatus = status;
		animTick = 0;
		angleTicks = 0;
		activeRow = 0;
		loadState = 0;
		try {
			switch (gameStatus) {
			case 0:
				loadPlayTime();
				readScoreRecords("lscore", topScores);
				readScoreRecords("wscore", allScores);
				loadLevelProgress();
				loadUserInfo();
				loadRecords();
				// Takes everything after the first three characters of the fifth top score. A
				// parse failure falls into the outer catch and skips the rest of the loading in
				// this case.
				hiScore = Integer.parseInt(topScores[4].substring(3));
				buttonImage = Image.createImage("/button.png");
				buttonBgImage = Image.createImage("/buttonBg.png");
				loadStrings();
				RA.m_game.reset();
				String resourcePath = "/a";
				// Read the resource table: flags and hashes first, then offsets or data
				resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
				entryCount = resourceStream.readUnsignedShort();
				entryFlags = new byte[entryCount];
				Actor2.hashes = new long[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryFlags[i] = resourceStream.readByte();
					Actor2.hashes[i] = resourceStream.readLong();
				}
				actors = new Actor2[entryCount];
				Actor2.offsets = new int[entryCount];
				for (int i = 0; i < entryCount; i++) {
					// Bit 7 marks a shared entry and the low seven bits index the actor it reuses.
					// That index must be below i, or the slot is still null.
					if ((entryFlags[i] & 128) != 0) {
						// Entry shares the data of an earlier one
						actors[i] = actors[entryFlags[i] & 0x7f];
						Actor2.offsets[i] = resourceStream.readInt();
					} else {
						resourceStream.readUnsignedShort();
						Actor2 shell = new Actor2();
						actors[i] = shell;
						shell.load(resourceStream, i);
						Actor2.offsets[i] = shell.dataSize;
					}
				}
				resourceStream.close();
				resourceStream = null;
				// Needs at least 52 entries in the table.
				loadGli(51, true);
				actors[51].sprite = sprites[51];
				break;
			case 2:
				releaseMenuIcons();
				// The frames are loaded only once and kept across later status changes.
				if (boardFrames == null) {
					boardFrames = new Image[5];
					for (int i = 0; i < boardFrames.length; i++) {
						boardFrames[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i).append(".png").toString());
					}
				}
				loopMusic = true;
				loadTitleImages();
				break;
			case 6:
			case 22:
				bossHealthMax = 130;
				bossShots = 160;
				bossSpawnX = 55;
				bossSpawnY = 120;
				// Gives 120 + 160 = 280.
				scrollPos = bossSpawnY + bossShots;
				gameState = 0;
				dragOffset = 0;
				fadeInDone = false;
				fadeOutDone = false;
				break;
			case 7:
				try {
					if (logoImage == null) {
						logoImage = Image.createImage("/caidan02.png");
					}
					if (menuBgB == null) {
						menuBgB = Image.createImage("/caidan01.png");
					}
				} catch (Exception e) {

				}
				// Keeps editFlag only when coming from status 4.
				if (musicTrack != 4)
					editFlag = 0;
				allowContinue = true;
				rankScroll = 0;
				currentText = blankLine;
				fadeInDone = false;
				fadeOutDone = false;
				Actor.timer = 0;
				break;
			case 8:
				Actor.timer = 0;
				lastPressedKey = -1;
				// Zero means no level has been picked yet, so start at the best reached. If either
				// value is at the last level or beyond, clamp to levelCount - 1.
				if (lastState == 0) {
					lastState = (byte) bestLevel;
				} else if (lastState >= levelCount - 1 || bestLevel >= levelCount - 1) {
					lastState = (byte) (levelCount - 1);
				}
				fadeOutDone = false;
				break;
			case 9:
				lastPressedKey = -1;
				comboCount = 0;
				bannerImages = null;
				loadLoadingRes();
				bossHealthMax = 210;
				bossSpawnX = 20;
				// Needs barImage loaded. For a 20-pixel bar: spawn Y 30, shots 320 - 30 - 30 =
				// 260.
				bossSpawnY = barImage.getHeight() + 10;
				bossShots = 320 - bossSpawnY - 30;
				dragStart = bossSpawnY;
				scrollPos = bossSpawnY;
				bossPhaseTime = -1;
				break;
			case 31:
			case 41:
				busy = 0;
				fadeInDone = false;
				fadeOutDone = false;
				break;
			case 32: {
				if (!Actor.isKeyRepeated(cellGrid[0][0])) {
					// Drop the entries whose count is still zero
					short[][] temp = new short[5][3];
					int counter = 0;
					for (int i = 0; i < comboCount2; i++) {
						if (cellGrid[i][2] != 0) {
							// Copies surviving rows in their old order. Rows past counter stay
							// zeroed.
							temp[counter] = cellGrid[i];
							counter++;
						}
					}
					comboCount2 = counter;
					cellGrid = temp;
				}
				// Raises bestLevel only when the level just played is the best so far. At or past
				// the last threshold nothing changes.
				if (levelIndex >= bestLevel && bestLevel < levelCount) {
					for (int i = 0; i < frameDelays.length; i++) {
						if (frameDelays[i] > bestLevel) {
							bestLevel = frameDelays[i];
							break;
						}
					}
				}
				// Advancing before saveLevel makes the saved progress point at the next level.
				lastState++;
				levelIndex++;
				saveLevel();
				break;
			}
			case 40:
				Actor.resetState();
				break;
			case 47:
				lastPressedKey = -1;
				bannerImages2 = null;
				unloadLevel(true);
				loadTitleImages();
				active = false;
				comboCount = 0;
				break;
			case 57:
				barImage = null;
				break;
			case 59:
				if (barImages == null) {
					barImages = new Image[2];
					for (int i = 0; i < barImages.length; i++) {
						barImages[i] = Image.createImage(new StringBuffer().append("/itemBg_").append(i).append(".png").toString());
					}
				}
				resetMenuPosition();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logException("CGame ChangeStatus", e);
		}
	}

	static void incrementComboCount(int id) {
		for (int i = 0; i < comboCount2; i++) {
			// Every row with this id is counted, duplicates included.
			if (cellGrid[i][0] == id) {
				cellGrid[i][2]++;
			}
		}
	}

	static void prepareCombo() {
		if (comboDigits == null) {
			try {
				// Both images are loaded together under one null check. If loading fails, both may
				// remain null.
				comboDigits = Image.createImage("/combo_shuzi.png");
				comboCross = Image.createImage("/x.png");
			} catch (IOException e) {
			}
		}
		for (int i = 0; i < comboCount2; i++) {
			// Ids must be 8 or more. The cast through byte turns table values above 127 negative.
			cellGrid[i][1] = (short) (byte) Actor.columnIndex[cellGrid[i][0] - 8][8];
			actors[cellGrid[i][0]].sprite = sprites[cellGrid[i][0]];
		}
		actors[48].sprite = sprites[48];
		actors[0].sprite = sprites[0];
		// Bubble sort the entries by their threshold
		for (int i = 0; i < comboCount2; i++) {
			// Strict comparison keeps rows with equal thresholds in their order, so icons draw
			// left to right by threshold.
			for (int j = 0; j < comboCount2 - i - 1; j++) {
				if (cellGrid[j][1] > cellGrid[j + 1][1]) {
					short[] tmp = cellGrid[j + 1];
					cellGrid[j + 1] = cellGrid[j];
					cellGrid[j] = tmp;
				}
			}
		}
	}

	static void computeSlider() {
		barUnit = actors[48].getSize(3) - 4;
		// One marker per interior time; the first and last entries are skipped.
		enemyHp = new short[Actor.levelTimes[levelIndex].length - 2];
		for (int i = 1; i < Actor.levelTimes[levelIndex].length - 1; i++) {
			// Multiplies before dividing to keep precision. With time 50, barUnit 180 and cellSize
			// 100 the marker sits at 28 + 90, less half the marker width.
			enemyHp[i - 1] = (short) (28 + Actor.levelTimes[levelIndex][i] * barUnit / Actor.cellSize - actors[48].getSize(15) / 2);
		}
	}

	static void drawHud() {
		painting = true;
		if (active) {
			return;
		}
		drawScoreAligned(numberImage, Actor.timer, 235, 3, 1, 1, screenGraphics);
		for (int x = 37, i = 0; i < comboCount2; i++, x += 25) {
			if (Actor.labels[Actor.state.index] >= cellGrid[i][1]) {
				actors[cellGrid[i][0]].draw(0, 0, x, 10, false, false);
			}
		}
		screenGraphics.setColor(65312);
		if (isSliderMode) {
			actors[48].draw(0, 18, 26, 16, false, false);
			int jx = actors[48].getSize(18) - 3, jy = 26;
			switch (currentLevel) {
			case 0:
				// The knob moves by the scroll fraction. With offsetX 100 and map width 440 that
				// is 100 * jx / 200, half the track.
				jy += offsetX * jx / (pixelWidths[0] - 240);
				break;
			case 1:
				// Inverted, so the knob is at the start when scrolled to the bottom.
				jy += (pixelHeights[0] - 320 - offsetY) * jx / (pixelHeights[0] - 320);
				break;
			case 2:
				jy += offsetY * jx / (pixelHeights[0] - 320);
				break;
			}
			actors[48].draw(0, 19, jy, 17, false, false);
		} else {
			actors[48].draw(0, 3, 26, 16, false, false);
			screenGraphics.fillRect(28, 18, Actor.barStep * barUnit / Actor.cellSize, 4);
			for (int i = 0; i < Actor.levelTimes[levelIndex].length - 2; i++) {
				actors[48].draw(0, 15, enemyHp[i], 17, false, false);
			}
		}
		actors[48].draw(0, 4, 185, 18, false, false);
		if (Actor.charsetLength != 0) {
			// Drawn red (0xFF0000) when below lineHeight.
			if (Actor.charsetLength < Actor.lineHeight) {
				screenGraphics.setColor(16711680);
			}
			screenGraphics.fillRect(187, 20, Actor.charsetLength * (actors[48].getSize(4) - 4) / Actor.cameraMaxY, 4);
		}
		actors[48].draw(0, 2, 227, 17, false, false);

		// The shown combo is one less than the stored value and appears only when positive.
		int i = Actor.cameraMinX - 1;
		if (Actor.comboActive && i > 0 && Actor.state.count != 0) {
			drawScoreRolling(comboDigits, i, 220, 34, 1, 1, screenGraphics);
			int y = 34 + (comboDigits.getHeight() - comboCross.getHeight()) / 2;
			// The clip is a band of height animStep2 * 2 centred on the cross, so the cross opens
			// from its middle as animStep2 grows.
			screenGraphics.setClip(lastDrawX - comboCross.getWidth(), y + (comboCross.getHeight() / 2 - animStep2),
					comboCross.getWidth(), animStep2 * 2);
			// 20 is TOP | LEFT.
			screenGraphics.drawImage(comboCross, lastDrawX - comboCross.getWidth(), y, 20);
		}
		actors[48].draw(0, 1, 0, 8, false, false);
		for (int x = 28, k = 0; k < Actor.animStep; k++) {
			actors[48].draw(0, 0, x, 26, false, false);
			x += 10;
		}

		if (Actor.isSaving && gameStatus != 32) {
			drawScoreAligned(numberImage, Actor.animTick / 10, 120, 290, 1, 2, screenGraphics);
		}
		painting = false;
	}

	static void updateHud() {
	}

	protected void paint(Graphics g) {
		if (!paused) {
			drawGameState(g);
		}
	}
}
