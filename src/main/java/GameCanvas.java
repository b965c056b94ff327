import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Game canvas: shared static state, the actor shell pool, the level tables and the drawing buffers.
public class GameCanvas extends Canvas implements Runnable {
    Image backImage;
    public static boolean paused = false;
    public static boolean running = true;
    static boolean cursorEnabled = true;
    static boolean needRedraw;
    /**
     * Four distinct single-bit values (bits 5, 7, 11 and 13), so they can be combined as flags.
     */
    final int[] quadPropertys = {32, 128, 2048, 8192};
    static int levelNum;
    static boolean isLoaded;
    static byte[][] dataChunks = new byte[1][];
    static boolean active;
    static SpriteSheet[] layers;
    static String[] labels;
    static final byte[] directionTable = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
    static final String[] resourcePaths = {"/player", "/bj1", "/m_bj1", "/bj4", "/m_bj4", "/bj5", "/m_bj5", "/sunshine", "/e1",
            "/e2", "/e3", "/e4", "/e5", "/e6", "/e7", "/e8", "/e9", "/e14", "/e11", "/e12", "/e13", "/e14", "/e15",
            "/e1", "/e4", "/e5", "/e6", "/e15", "/e12", "/e9", "/e13", "/e13", "/e8", "/boss1", "/boss2", "/boss3",
            "/boss4", "/oyster", "/sa", "/hk", "/hint", "/effect", "/item", "/item1", "/item2", "/item3", "/item4",
            "/item5", "/if", "/boss3_1", "/boss3_2", "/menu"};
    /**
     * One slot per resourcePaths entry; both have 52.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[52];
    static Actor2[] actors;
    static byte[] mapBytes;
    static int[] mapOffsets;
    static short[] actorBounds;
    static int entryCount;

    // Actor shell pool: nextActor/rowStats are the next/previous links of a doubly linked list,
    // activeHead heads the active list and frameCounter heads the free list.
    static Actor[] actorShells;
    static short[] nextActor;
    static short[] rowStats;
    static int activeHead;
    static int frameCounter;
    static short[] cellTable;
    static int drawIndex;
    // Negative ids handed out to actors without a fixed id, one per shell
    static int[] columnIndex;
    static int activeActorCount;
    static int layerCount = 2;
    static int[] levelTimes;
    static int[] layerWidths;
    static int[] heightLimits;
    static byte[][] layerData;
    static byte[][] mapLayerB;
    static int[] scrollXs;
    static int[] pixelWidths;
    static int[] pixelHeights;
    static boolean clipEnabled = true;
    static boolean loadingDone;
    static int hitCount;
    static int lastColEnd;
    static int cursorIndex;
    static int lastRowEnd;
    static int bufferWidth;
    static int bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int lives = 0;
    static boolean keyHeld = false;
    static int frameRate = 10;
    static int endLevel;
    static int[] sortBuffer = new int[1000];
    static int lastKey2;
    static int boardLeft;
    static int[] cursorPos = new int[2];
    static final int[] dirCodes = {1, 2, 3};
    static int boardTop;
    static short[] frameLengths;
    static byte[] actionCodes;
    static short[][] animFrames;
    static byte[][][] frameData;
    static int currentSection;
    static int flashTimer;
    static int heldKeys;
    static int cameraX;
    static Actor currentPanel;
    static boolean dirty;
    static int cursorX;
    static int cursorY;
    static int followModeX;
    static int bossHp;
    static int bonusCount;
    static int fadeLevel;
    static int endX;
    static int endY;
    static int offsetX;
    static int offsetY;
    static short[] viewRect = new short[4];
    static int dmgCount;
    static int comboCount;
    static int prevViewX;
    static int itemCount;
    static boolean fireHeld = false;
    static boolean isSliderMode = false;
    static int currentLevel;
    static int cellCount;
    static int[] mapTypes;
    static short[] attributes;
    static String[] levelNames;
    static int levelIndex;
    static int lastLevelIndex = 31;
    static short[] actorSlotMap;
    static long[] scoreTimes;
    static short[] itemFlags;
    static short[] itemCounts;
    static int frameTick;
    static boolean soundPlaying = false;
    static int lastKey = -1;
    static boolean isSaving = false;
    static int startRow = 0;
    static int maxHealthValue = 4;
    static boolean showMenu = true;
    static boolean needsReload;
    static boolean exitRequested;
    static long currentTime;
    static long lastRepaintTime;
    static boolean canSkip = true;
    public int phase;
    public boolean canContinue = true;
    static final byte[] spriteIndexTable = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};
    static short[][] cellGrid = new short[5][3];
    static int comboCount2;
    static Actor effectSprite = null;
    static int menuCursor = 0;
    static short[] enemyHp;
    static int barUnit;
    static Image comboCross;
    static Image comboDigits;
    static boolean painting;
    static int stageNo = 0;
    static int gameStatus;
    static int animTick = 0;
    static int angleTicks = 0;
    static byte musicTrack;
    static Graphics screenGraphics;
    static int frameSkip = 0;
    static int frameCounterMax = 0;
    static int cellSize = 12;
    static int screenWidth = 240;
    static int jumpHeight = 15;
    static int barStep = 3;
    static int fpsTarget = 30;
    static boolean animating = false;
    static int levelTimer = 0;
    static final byte[] scrollSteps = {10, 0, 6, 0, 3, 0};
    public static Image logoImage;
    public static Image menuBgB;
    /**
     * 0x0FFFFFFF, the low 28 bits.
     */
    final int lowBitsMask = 268435455;
    static int loadState;
    static boolean hasSaved = false;
    static boolean isVictory = false;
    static Image[] mapImages;
    static Image[] bannerImages;
    static byte bannerOffset;
    static Image cursorImage;
    static int animStep;
    static boolean loopMusic;
    static Image[] buttonImages = new Image[4];
    static Image[] boardFrames;
    static int lastPressedKey = -1;
    static Image backgroundImage2;
    static Image[] itemImages = new Image[20];
    static int lastDrawX;
    static int animState;
    static int animStep2;
    static int[][] buttonRects = {{105, 110}, {140, 142}, {75, 170}, {170, 195}, {90, 220}, {120, 250}, {130, 281}};
    static final int[][] hitZones = {{42, 111}, {70, 140}, {12, 173}, {114, 191}, {22, 221}, {58, 251}, {72, 281}};
    static final byte[][] animFrameOrder = {{0, 0, 1, 1, 0, 0, 2, 2, 2}, {5, 5, 6, 6, 6, 5, 5, 7, 7}, {8, 8, 9, 9, 9, 8, 10, 10},
            {11, 11, 11, 12, 12, 12, 11, 11, 13, 13}, {14, 14, 15, 15, 15, 15, 14, 14, 16, 16, 16, 16},
            {17, 17, 18, 18, 18, 18, 17, 17, 19, 19, 19}, {21, 21, 22, 22, 22, 22, 21, 21, 23, 23, 23},
            {20, 20, 24, 24, 24, 24, 20, 20, 25, 25, 25}};
    static byte fadeLevel1;
    /**
     * animFrameOrder has 8 rows, so this is 6.
     */
    static byte activeTitleCount2 = (byte) (animFrameOrder.length - 2);
    static byte[] dirOrder = {0, 1, 2, 3, 4, 5};
    static byte[] soundRes = {100, 102, 106, 103, 104, 105};
    static byte[] effectRes = {101, 106, 107, 105};
    static byte[] controlCodes = {9, 2, 8, 5};
    static Image heroImage;
    static Image enemyImage;
    static Image anykeyImage;
    static boolean hideLoading;
    static int activeRow = 0;
    static byte alignCenter = 0;
    static byte alignTop = 1;
    static byte alignLeft = 2;
    static byte stateFall = 3;
    static byte alignBottom = 4;
    static byte alignRight = 5;
    static int btnRead = 6;
    static int btnAccept = 7;
    static int btnConfirm = 8;
    static int btnEnterPhone = 9;
    static int btnSubmit = 10;
    static int digitRows = 11;
    static Image buttonImage;
    static Image buttonBgImage;
    static boolean isTutorial = false;
    int baseScreen;
    boolean hasMessage;
    static SpriteSheet font;
    static SpriteSheet[] effectSprites = new SpriteSheet[3];
    static Image[] portraitImages = new Image[6];
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int lineHeight = 20;
    static String charset = "";
    static int charsetLength;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    static Font currentFont;
    static int fontMode;
    static short[] charIndices = new short[300];
    static boolean[] charFlags = new boolean[300];
    boolean isFacingLeft;
    static int editFlag;
    static int lastSelection;
    static byte[] inventory = new byte[6];
    static int bestLevel;
    public static int hiScore;
    static String[] topScores = new String[5];
    static String[] allScores = new String[10];
    static String blankLine = "           ";
    static String currentText;
    static String defaultPlayerName = "1";
    static byte busy;
    static byte animTick2;
    static String[] messages = {"\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", "\u64cd\u4f5c\u6210\u529f",
            "\u64cd\u4f5c\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
            "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
            "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
    public static String lastMessage = "";
    static int bonusPoints;
    static int bonusTime;
    static int bonusRank;
    static int bonusCount2;
    static int bonusMultiplier;
    static int bonusCombo;
    static int bonusBase;
    private static int[] actorCooldowns = new int[6];
    private static int lastTouchX;
    private static int lastTouchY;
    int animPhase;
    static short[] bulletX = new short[90];
    static short[] bulletY = new short[90];
    static byte[] frameTicks2 = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
    static byte[] dataBuf;
    static int indexCount;
    public static String[] menuLabels;
    static String[] creditLines;
    static byte[] entryFlags;
    static int levelCount;
    static int lastSoundId = -1;
    static int currentSoundId = -1;
    static DataInputStream resourceStream;
    static Random rng = new Random();
    public int currentTrack = -1;
    private Player musicPlayer = null;
    static boolean inputLocked;
    static String[] soundNames = {"menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level", "sound1"};
    static byte mapIndex;
    public static int soundLevel = 0;
    static boolean godMode = false;
    static int[][] spawnTable = new int[6][2];
    static int[] spawnDelays = new int[6];
    static int[][] spawnPoints = new int[6][2];
    static int startLives = 8;
    static int totalTime;
    static int fadeTimer = 20;
    public static Image arrowImage;
    public static Image arrowheadImage;
    public static byte blinkPhase;
    public static int bossHealthMax;
    public static int bossShots;
    public static int bossSpawnX;
    public static int bossSpawnY;
    public static int scrollPos;
    public static int bossPhaseTime;
    public static byte gameState = 0;
    public static Font hudFont;
    public static int scrollUnit;
    public static int hudY = 0;
    public static int hudAlign = 1;
    public static int dragOffset;
    public static boolean isTitleScreen;
    public static int dragStart;
    public static byte saveSlot;
    public static String[][] dialogText;
    public static Image[] bannerImages2;
    public static byte lastState;
    public static short[][] enemyPatterns;
    public static Image numberImage;
    public static Image livesImage;
    public static Image barImage;
    static final byte[] levelSizes = {4, 7, 4, 5, 5};
    public static Image gameImage;
    public static boolean isEditing = false;
    public static int pointerX;
    public static int pointerY;
    public static int caretPos;
    public static String playerInitials = "AAA";
    public static Image coinImage;
    public static Image creditsImage;
    public static Image failImage;
    public static Image cursorIconImage;
    public static boolean creditsDone;
    public static boolean allowContinue = true;
    public static byte rankScroll;
    public static Image[] gemImages;
    public static Image doorImage;
    public static int bonusScore;
    public static boolean dragging;
    public static boolean fadeInDone;
    static int[][] cachedPixelsHolder;
    static int[] bgPixels;
    static int[] logoPixels;
    public static boolean inputActive;
    public static byte cameraMode;
    public static byte cursorBlinkPhase;
    static boolean isBuffered = false;
    static boolean dirtyFlag = false;
    static byte frameCounter2;
    static short curtainSpeed = 15;
    static short curtainHeight;
    static byte inputMode;
    static boolean nameEntered;
    static boolean clipFull;
    static String[] hintTexts;
    public static boolean isSoundOn = true;
    public static byte menuMode2;
    public static int listTop = 130;
    public static int screenCenterY = 60;
    public static boolean isPlaying;
    public static String emptyText = "           ";
    public static Image[] barImages;
    public static boolean isScrolling;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String savedName;
    public static String[] buttonLabels = new String[4];
    public static Image[] cardImages = new Image[4];
    public static String[] optionLabels = new String[4];
    public static String[] popupTitles = new String[4];
    public boolean isPopup;
    public boolean isConfirm;
    public boolean animating2 = true;
    public boolean canJump = true;
    public boolean canShoot = true;
    public int jumpStrength;
    Image backgroundImage3;
    Image foregroundImage;
    Image backgroundImage = null;
    Image[] layerImages;
    public int frameX;
    public int frameY;
    public int maxSpeed = 6;
    public int animTarget = 7;
    long lastUpdateNanos = 0L;
    public static int frameIndex = 0;
    Image glowImage = null;
    Image iconLeft = null;
    int[] xOffsets = {48, 120, 190};
    int[] yOffsets = {16, 14, 5, 1, -3, -2, 2};
    int[] columnTypes = {16, 12, 2, -8, -12};
    int[] textColumns = {18, 15, -2, 0};
    int contentTop = 72;
    public static int tileHeight = 40;
    /**
     * Each row holds three pairs of values drawn from yOffsets or textColumns, followed by
     * tileHeight or a fixed count. The first and last rows use 500 and 1000 in its place, and two
     * rows carry an eighth value. Instance initializers run in order, so yOffsets and textColumns
     * must stay declared above this.
     */
    int[][] spawnRules = {
            {2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500},
            {2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], tileHeight},
            {2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], tileHeight},
            {2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], tileHeight, 2},
            {-1, textColumns[0], -1, textColumns[0], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[0], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[1], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[2], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[3], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[0], -1, textColumns[0], tileHeight},
            {-1, textColumns[0], 5, textColumns[1], 5, textColumns[0], tileHeight, 1},
            {-1, textColumns[0], 5, textColumns[2], 5, textColumns[1], tileHeight},
            {5, textColumns[0], 5, textColumns[3], 5, textColumns[2], tileHeight},
            {5, textColumns[1], 5, textColumns[0], 5, textColumns[3], tileHeight},
            {5, textColumns[2], 5, textColumns[1], 5, textColumns[0], tileHeight},
            {5, textColumns[3], 5, textColumns[2], 5, textColumns[1], tileHeight},
            {5, textColumns[0], 5, textColumns[3], 5, textColumns[2], tileHeight},
            {5, textColumns[1], 5, textColumns[0], 5, textColumns[3], tileHeight},
            {5, textColumns[2], 2, yOffsets[0], 5, textColumns[0], tileHeight},
            {5, textColumns[3], 2, yOffsets[1], 5, textColumns[1], tileHeight},
            {5, textColumns[0], 2, yOffsets[2], 5, textColumns[2], tileHeight},
            {5, textColumns[1], 2, yOffsets[3], 5, textColumns[3], tileHeight},
            {5, textColumns[2], 2, yOffsets[4], 5, textColumns[0], tileHeight},
            {5, textColumns[3], 2, yOffsets[5], 5, textColumns[1], tileHeight},
            {3, yOffsets[0], 2, yOffsets[6], 5, textColumns[2], tileHeight},
            {3, yOffsets[1], 2, yOffsets[6], 5, textColumns[3], tileHeight},
            {3, yOffsets[2], 2, yOffsets[6], 5, textColumns[0], tileHeight},
            {3, yOffsets[3], 2, yOffsets[6], 5, textColumns[1], tileHeight},
            {3, yOffsets[4], 2, yOffsets[6], 5, textColumns[2], tileHeight},
            {3, yOffsets[5], 2, yOffsets[6], 5, textColumns[3], tileHeight},
            {4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], tileHeight},
            {4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], tileHeight},
            {4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], tileHeight},
            {4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000}
    };
    static Image popupImage;
    static Image popupFrameImage;
    static int displayWidth = 240;
    static int displayHeight = 320;
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;

    /**
     * Turns 2 * levelCount numeric strings starting at menuLabels[143] into paths, so "23" gives
     * "/b2_3". Each entry is nulled after use, so a second call would pass null to parseInt and
     * throw NumberFormatException.
     */
    static void buildLevelPaths() {
        labels = new String[levelCount * 2];
        for (int i = 0; i < levelCount * 2; i++) {
            int levelCode = Integer.parseInt(menuLabels[143 + i]);
            labels[i] = new StringBuffer().append("/b").append(levelCode / 10).append("_").append(levelCode % 10).toString();
            menuLabels[143 + i] = null;
        }
    }

    /**
     * The five arrays share the pool size of 200 and are indexed by shell id. initActorPool must
     * run after this and before any activateActor.
     */
    static void initActorShells() {
        actorShells = new Actor[200];
        nextActor = new short[200];
        rowStats = new short[200];
        cellTable = new short[200];
        columnIndex = new int[200];

        for (int i = 0; i < 200; ++i) {
            actorShells[i] = new Actor();
        }
    }

    /**
     * Resets every shell and rebuilds both lists from scratch. Shells that are still active are
     * dropped without deactivate, and actorSlotMap is not touched here.
     */
    private static void initActorPool() {
        activeActorCount = 0;

        for (int i = 0; i < 200; ++i) {
            nextActor[i] = (short) (i + 1);
            rowStats[i] = (short) (i - 1);
            actorShells[i].state = -1;
            actorShells[i].reset();
            // Each shell starts with the id -(i + 64), which keeps the shell index in the low six
            // bits of its negation: shell 5 gets -69, and 69 & 63 = 5. findActorIndex relies on
            // this.
            columnIndex[i] = -i - 64;
        }

        // -1 marks the ends of both lists. Shell 0 has no predecessor and shell 199 ends the free
        // list, so all 200 shells start free and the active list is empty.
        rowStats[0] = -1;
        nextActor[199] = -1;
        activeHead = -1;
        frameCounter = 0;
    }

    /**
     * Takes the shell at the head of the free list. Returns null when the pool is empty, or when
     * ignoreDuplicates is false and a fixed id is already mapped or canMove(actorId, 8) holds, or
     * when the shell's activate call refuses. In all these cases neither list changes. Negative
     * ids are always accepted.
     */
    static Actor activateActor(int actorId, boolean ignoreDuplicates) {
        Logger.logConditional(frameCounter >= 0, "No available actor shells!");
        Logger.logConditional(actorId < 0 || actorSlotMap[actorId] < 0,
                new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short shellId = (short) frameCounter;
        if (shellId < 0) {
            return null;
        }
        boolean isUnique = actorId < 0 || ignoreDuplicates || actorSlotMap[actorId] < 0 && !canMove(actorId, 8);
        // The lists are relinked only after activate succeeds, so a refused shell stays at the
        // head of the free list.
        if (isUnique && actorShells[shellId].activate(shellId, actorId)) {
            if (actorId >= 0) {
                actorSlotMap[actorId] = shellId;
            } else {
                // The caller's negative id is replaced by the shell's generated id, and that id is
                // what gets stored and logged.
                actorId = actorShells[shellId].actorId = columnIndex[shellId];
            }

            // Move the shell from the head of the free list to the head of the active list
            frameCounter = nextActor[shellId];
            if (frameCounter >= 0) {
                // The new free-list head has no predecessor.
                rowStats[frameCounter] = -1;
            }

            nextActor[shellId] = (short) activeHead;
            if (activeHead >= 0) {
                rowStats[activeHead] = shellId;
            }

            activeHead = shellId;
            ++activeActorCount;
            // Positions are logged shifted right by 8, so a posX of 6656 prints as 26.
            Logger.log(new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer().append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
                    .append(actorShells[shellId].classId).append(")").toString()).toString());
            // setup runs last, after the shell is linked and mapped, and only for fixed ids.
            if (actorId >= 0) {
                actorShells[shellId].setup(actorId);
            }

            return actorShells[shellId];
        }
        return null;
    }

    /**
     * Returns null when deactivate refuses, which leaves the maps and lists unchanged. Also
     * returns null on any exception, such as a shell id outside 0 to 199. The released shell goes
     * to the head of the free list, so it is the next one activateActor hands out.
     */
    static Actor releaseActor(int shellId) {
        try {
            if (!actorShells[shellId].deactivate()) {
                return null;
            }

            int actorId = actorShells[shellId].actorId;
            if (actorId >= 0) {
                actorSlotMap[actorId] = -1;
            } else {
                // Subtracting 64 keeps the low six bits, so the shell's next generated id still
                // maps to the same slot while the old id stops matching. For example, -69 becomes
                // -133; 133 & 63 is still 5, but -69 no longer equals columnIndex[5].
                columnIndex[shellId] -= 64;
            }

            // Unlink the shell from the active list and push it onto the free list
            if (rowStats[shellId] >= 0) {
                nextActor[rowStats[shellId]] = nextActor[shellId];
            } else {
                // A shell with no predecessor is the active head, so the head moves to its
                // successor.
                activeHead = nextActor[shellId];
            }

            if (nextActor[shellId] >= 0) {
                rowStats[nextActor[shellId]] = rowStats[shellId];
            }

            // The free-list head has no predecessor; clearing the link keeps the previous links
            // consistent.
            rowStats[shellId] = -1;
            nextActor[shellId] = (short) frameCounter;
            if (frameCounter >= 0) {
                rowStats[frameCounter] = (short) shellId;
            }

            frameCounter = shellId;
            --activeActorCount;
            Logger.log(new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(")
                    .append(actorShells[shellId].classId).append(")").toString());
            return actorShells[shellId];
        } catch (Exception e) {
            int fallback = 0;
            return null;
        }
    }

    /**
     * Fixed ids are looked up in actorSlotMap, which holds -1 when the actor is inactive. For a
     * negative id, the shell is recovered from the low six bits and counts only if the id equals
     * that shell's current generated id, so ids of released shells return -1. The six-bit mask
     * reaches shells 0 to 63 only.
     */
    static int findActorIndex(int actorId) {
        if (actorId >= 0) {
            return actorSlotMap[actorId];
        }
        int slot = -actorId & 63;
        return actorId == columnIndex[slot] ? slot : -1;
    }

    static Actor getOrActivateActor(int actorId) {
        int index = findActorIndex(actorId);
        // An inactive fixed id is activated with ignoreDuplicates set. An unknown negative id
        // yields null and never a new shell.
        return index < 0 ? (actorId >= 0 ? activateActor(actorId, true) : null) : actorShells[index];
    }

    static void createScreenBuffer() {
        bufferWidth = 264;
        // Rounds screenOffset down to whole 24-pixel rows and adds two, so a screenOffset of 300
        // gives (12 + 2) * 24 = 336. The width of 264 is 240 plus one 24-pixel column.
        bufferHeight = (ScreenLayout.screenOffset / 24 + 2) * 24;
        // The image is created only once. A later call updates bufferWidth and bufferHeight but
        // keeps the existing image and its size.
        if (bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
    }

    static void clearMapData() {
        layerData = null;
        mapLayerB = null;
        scrollXs = null;
        levelTimes = null;
        boardLeft = 0;
        lastKey2 = 0;
    }

    static void createBufferFromLevel() {
        // Sizes are taken from layer 0 only on first creation; an existing buffer keeps its size.
        if (bufferImage == null) {
            bufferHeight = pixelHeights[0];
            bufferWidth = pixelWidths[0];
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
    }

    static void clearLevelTables() {
        // drawTiles runs before layers is cleared and before the sizes are widened, so it uses the
        // level's original extent.
        drawTiles(0, 0, layerWidths[0], heightLimits[0]);
        if (layers != null) {
            for (int i = 0; i < layers.length; ++i) {
                layers[i] = null;
            }

            layers = null;
        }

        if (levelIndex == frameRate) {
            // 65520 is 2730 * 24, so the pixel extent and the count stay in the same ratio on the
            // wrapping axis.
            pixelWidths[0] = 65520;
            layerWidths[0] = 2730;
        } else if (levelIndex == endLevel) {
            pixelHeights[0] = 65520;
            heightLimits[0] = 2730;
        }
    }

    /**
     * currentLevel 0 repeats the buffer horizontally and 2 repeats it vertically. Any other value
     * draws a single copy.
     */
    static void drawScrollingBackground() {
        if (levelIndex == frameRate) {
            currentLevel = 0;
        } else if (levelIndex == endLevel) {
            currentLevel = 2;
        }

        isSliderMode = true;
        // For non-negative offsets the remainder lies in (-width, 0]. With a width of 264 and an
        // offsetX of 300 this gives -36, so the second copy at 228 fills the right edge.
        int drawX = -offsetX % bufferImage.getWidth();
        int drawY = -offsetY % bufferImage.getHeight();
        screenGraphics.drawImage(bufferImage, drawX, drawY, 0);
        // Draw a second copy to cover the wrap-around gap
        if (currentLevel == 0) {
            screenGraphics.drawImage(bufferImage, drawX + bufferImage.getWidth(), drawY, 0);
        } else if (currentLevel == 2) {
            screenGraphics.drawImage(bufferImage, drawX, drawY + bufferImage.getHeight(), 0);
        }
    }
}
