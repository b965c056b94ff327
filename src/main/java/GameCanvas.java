/*
 * Runs a full-screen MIDP game from one canvas whose state is almost all static. run() re-posts
 * itself with callSerially and repaints at most every PAINT_FREQ milliseconds. paint passes each
 * frame to drawGameState, which takes one queued key snapshot, then draws and handles the screen
 * named by gameStatus; changeStatus does each screen's entry work. Levels load one step per frame
 * in loadGameResources and updateLoad, counted by loadStage, and map cells become actors in a pool
 * of 200 shells. updateFrame ticks and spawns actors, paintWorld draws the tile buffer and sorted
 * actors and moves the camera, and RecordStores keep scores and progress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game canvas: shared static state, the actor shell pool, the level tables and the drawing buffers.
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Loaded from /cmp.png in the constructor, and only when paused is set.
     */
    Image backImage;
    /**
     * While set, paint draws nothing, pointerPressed turns fixed touch regions into key codes, and
     * loadStrings picks its other strings resource.
     */
    public static boolean paused = false;
    /**
     * While set, the exit entries of both menus go through the confirmation screen, status -7,
     * instead of quitting at once.
     */
    public static boolean running = true;
    /**
     * Picks the ranking screen for main-menu entry 2 (59 when set, 41 otherwise), some soft-key
     * labels and the title crop in drawFrame. When it is clear, the constructor also switches off
     * the isBuffered and isDirty notices.
     */
    static boolean cursorEnabled = true;
    static boolean hasTouch;
    final int[] quadPropertys = {32, 128, 2048, 8192};
    static int levelNum;
    static boolean isLoaded;
    static byte[][] dataChunks = new byte[1][];
    static boolean active;
    /**
     * The two tile sheets of the current level, one per map layer, loaded from the paths in
     * labels. renderWholeLevel and unloadLevel drop them.
     */
    static SpriteSheet[] layers;
    /**
     * Two tileset resource paths per level, filled by buildLevelPaths. Entry levelIndex * 2 is
     * layer 0 and the next entry is layer 1.
     */
    static String[] labels;
    static final byte[] directionTable = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
    /**
     * Resource path for each sprite slot, 52 entries to match sprites. Some paths repeat, so
     * separate slots load the same file into separate sheets. Slot 48 is the HUD sheet and slot 51
     * the menu sheet.
     */
    static final String[] resourcePaths = {"/player", "/bj1", "/m_bj1", "/bj4", "/m_bj4", "/bj5", "/m_bj5", "/sunshine", "/e1",
            "/e2", "/e3", "/e4", "/e5", "/e6", "/e7", "/e8", "/e9", "/e14", "/e11", "/e12", "/e13", "/e14", "/e15",
            "/e1", "/e4", "/e5", "/e6", "/e15", "/e12", "/e9", "/e13", "/e13", "/e8", "/boss1", "/boss2", "/boss3",
            "/boss4", "/oyster", "/sa", "/hk", "/hint", "/effect", "/item", "/item1", "/item2", "/item3", "/item4",
            "/item5", "/if", "/boss3_1", "/boss3_2", "/menu"};
    /**
     * Loaded sheets by slot. A null slot has not been loaded, and loadSpriteSheet fills only null
     * slots.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[52];
    /**
     * One set per entry of the /a resource, read in changeStatus(0). An entry whose flag byte has
     * bit 7 set shares the object of the entry named by the low seven bits. Each set draws through
     * whatever sheet is placed in its sprite field.
     */
    static AnimationSet[] animationSets;
    /**
     * Raw bytes of the level's /c entry: the cell records read by loadMapTable, followed by the
     * section data read by loadSections.
     */
    static byte[] mapBytes;
    /**
     * Byte offset in mapBytes at which each cell's record starts.
     */
    static int[] mapOffsets;
    /**
     * Four shorts per cell, copied out by getActorBounds. updateFrame tests them against viewRect
     * to decide when a cell spawns.
     */
    static short[] actorBounds;
    static int entryCount;

    // Actor shell pool: nextActor/prevActor are the next/previous links of a doubly linked list,
    // activeHead heads the active list and freeHead heads the free list.
    static Actor[] actorShells;
    static short[] nextActor;
    static short[] prevActor;
    static int activeHead;
    static int freeHead;
    /**
     * Per-shell link of the draw list that paintWorld rebuilds every frame, ordered by drawOrder
     * and ended by -1.
     */
    static short[] paintNext;
    /**
     * In updateFrame it holds the next shell, saved before tick because releasing the current
     * shell relinks its nextActor into the free list. In paintWorld it is the shell being painted.
     */
    static int drawIndex;
    // Negative ids handed out to actors without a fixed id, one per shell
    static int[] generatedIds;
    static int activeActorCount;
    static int layerCount = 2;
    static int[] levelTimes;
    /**
     * Layer sizes in 24-pixel tiles. pixelWidths and pixelHeights hold the same sizes multiplied
     * by 24.
     */
    static int[] layerWidths;
    static int[] heightLimits;
    /**
     * Tile codes per layer, row-major, so a tile sits at width * row + column. Bit 7 turns on draw
     * flag 2, and the low seven bits pick the frame, with 127 meaning empty.
     */
    static byte[][] layerData;
    static byte[][] mapLayerB;
    static int[] scrollXs;
    static int[] pixelWidths;
    static int[] pixelHeights;
    /**
     * When clear, drawWrappedMap paints the view black instead of the map.
     */
    static boolean clipEnabled = true;
    /**
     * Set by resetGame so that the next updateTileRange redraws the whole view into the buffer
     * before it starts tracking changes.
     */
    static boolean loadingDone;
    /**
     * Inclusive tile range that the buffer holds now. updateTileRange draws only the columns and
     * rows that enter it.
     */
    static int lastColStart;
    static int lastColEnd;
    static int lastRowStart;
    static int lastRowEnd;
    /**
     * Size of the wrapping tile buffer in pixels. Tiles are placed at their map position modulo
     * these sizes.
     */
    static int bufferWidth;
    static int bufferHeight;
    static Image bufferImage;
    static Graphics bufferGraphics;
    /**
     * Screen y at which the map view starts.
     */
    static int viewTop = 0;
    /**
     * Set by updateLoad for the horizontal and vertical scroll levels. Those levels render whole
     * into one buffer once, and the camera moves by itself on the scroll axis.
     */
    static boolean autoScrollLevel = false;
    /**
     * 0-based index of the level that scrolls horizontally by itself. loadStrings reads it from
     * menuLabels[195], and verticalScrollLevel from menuLabels[196].
     */
    static int horizontalScrollLevel = 10;
    static int verticalScrollLevel;
    static int[] sortBuffer = new int[1000];
    static int lastKey2;
    static int boardLeft;
    static int[] cursorPos = new int[2];
    static final int[] dirCodes = {1, 2, 3};
    static int sectionCount;
    /**
     * Per section: the frame count, the actor count, the actor ids and one keyframe array per
     * actor, all read by loadSections.
     */
    static short[] sectionLengths;
    static byte[] sectionActorCounts;
    static short[][] sectionActorIds;
    static byte[][][] sectionKeyframes;
    /**
     * Index of the playing section, or -1 when none is playing.
     */
    static int currentSection;
    /**
     * -1 until initSection runs, then the number of frames played so far. endSection sets it back
     * to -1.
     */
    static int sectionFrame;
    /**
     * Set to 3 when a section starts and raised by 3 on each section frame.
     */
    static int heldKeys;
    /**
     * Map cell whose actor triggers the section. endSection releases that actor and sets the
     * cell's 0x40 flag.
     */
    static int sectionCell;
    static Actor sectionTrigger;
    /**
     * Together with active, it makes the section's actors replay keyframes in updateFrame and lets
     * the left soft key skip the section.
     */
    static boolean dirty;
    static int cursorX;
    static int cursorY;
    /**
     * When negative, the camera takes its x target from cursorX instead of the player.
     */
    static int followModeX;
    /**
     * When negative, the camera takes its y target from cursorY instead of the player.
     */
    static int bossHp;
    static int bonusCount;
    static int fadeLevel;
    static int endX;
    static int endY;
    /**
     * Top-left corner of the view in map pixels, written by updateCamera and read when the map is
     * drawn.
     */
    static int offsetX;
    static int offsetY;
    /**
     * The view as left, top, right and bottom in map pixels, which is the layout rectsOverlap
     * expects.
     */
    static short[] viewRect = new short[4];
    /**
     * View centre in map pixels: this field holds the x and comboCount the y. Both are set at the
     * end of updateCamera.
     */
    static int dmgCount;
    static int comboCount;
    /**
     * Camera offset before the current updateCamera call. Slider mode uses it to keep the view
     * from moving back.
     */
    static int prevViewX;
    static int prevViewY;
    static boolean fireHeld = false;
    /**
     * Set by drawScrollingBackground. While it is set, updateCamera advances or holds the view on
     * the scroll axis and keeps the player inside it, and drawHud shows a progress knob instead of
     * the growth bar.
     */
    static boolean isSliderMode = false;
    /**
     * 0 scrolls right, 1 up and 2 down. unloadLevel sets -1, which matches no case.
     */
    static int scrollDirection;
    static int cellCount;
    /**
     * Per-cell flags from loadMapTable. As updateFrame reads them, 0x10 spawns the cell wherever
     * the view is, 4 and 0x400 keep it from spawning, and endSection sets 0x40.
     */
    static int[] mapTypes;
    static short[] attributes;
    static String[] levelNames;
    static int levelIndex;
    static int lastLevelIndex = 31;
    /**
     * For each cell, the shell index of its live actor, or -1. It is sized to cellCount after
     * loadMapTable runs.
     */
    static short[] actorSlotMap;
    static long[] scoreTimes;
    static short[] itemFlags;
    static short[] itemCounts;
    static int frameTick;
    static boolean soundPlaying = false;
    /**
     * A cell id that updateFrame spawns even outside the view. endSection resets it to -1.
     */
    static int lastKey = -1;
    /**
     * Cleared by updateCamera once shakeFrames runs out.
     */
    static boolean viewShaking = false;
    static int startRow = 0;
    static int maxHealthValue = 4;
    static boolean showMenu = true;
    /**
     * Set when the MIDlet-Vendor property contains a fixed substring.
     */
    static boolean needsReload;
    /**
     * Once set, the next run() call ends the game through quitGame instead of re-posting itself.
     */
    static boolean exitRequested;
    // Height of the band below the map: the map is drawn from y 0, 282 pixels high, and the
    // band at the bottom holds the countdown and the soft keys
    static final int viewHeight = 38;
    static long currentTime;
    static long lastRepaintTime;
    static boolean canSkip = true;
    /**
     * Status that hideNotify interrupted. The pause screen returns to it.
     */
    public int phase;
    /**
     * Clear while the pause screen is up, so hideNotify stores the status only once.
     */
    public boolean canContinue = true;
    static final byte[] spriteIndexTable = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};
    /**
     * Up to five rows of sprite slot, size threshold and eaten count. loadSpriteSheet fills them,
     * prepareHud sorts them, countEaten counts into them, and the HUD and the results screen show
     * them.
     */
    static short[][] speciesTable = new short[5][3];
    static int speciesCount;
    /**
     * The reveal effect on the results screen. It is created on the screen's first frame and
     * dropped when the screen is left.
     */
    static Actor effectSprite = null;
    static int menuCursor = 0;
    /**
     * Screen x of each inner growth-threshold marker on the HUD bar, from computeGrowthMarkers.
     */
    static short[] growthMarkerXs;
    static int barUnit;
    static Image comboCross;
    static Image comboDigits;
    /**
     * Set while drawHud draws.
     */
    static boolean painting;
    static int stageNo = 0;
    /**
     * Current screen id that drawGameState switches on. changeStatus sets it along with entry
     * work, while some code assigns it directly and skips that work.
     */
    static int gameStatus;
    /**
     * Frame counter reset by changeStatus. drawGameState raises it each frame except in statuses
     * 11 and 4, and blinking and delays read it.
     */
    static int animTick = 0;
    /**
     * Frame counter reset by changeStatus and raised on every frame. It turns the loading wheel.
     */
    static int angleTicks = 0;
    /**
     * Status before the last changeStatus call. Screens 4, 7 and 8 use it to choose their fade and
     * the screen to return to.
     */
    static byte previousStatus;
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
    final int lowBitsMask = 268435455;
    static int loadState;
    static boolean hasSaved = false;
    static boolean isVictory = false;
    static Image[] mapImages;
    static Image[] loadingImages;
    /**
     * Scroll offset of the loading strip in status 47. It moves 2 pixels per frame and wraps at
     * the strip's width.
     */
    static byte bannerOffset;
    static Image cursorImage;
    static int animStep;
    /**
     * Set by changeStatus(2) and cleared at the end of loading. While it is set, the loader
     * finishes on the title screen (status 1) instead of the main menu.
     */
    static boolean loopMusic;
    static Image[] buttonImages = new Image[4];
    /**
     * Five panel images for drawFrame: 0 the corner, 1 the edge, 2 the fill, 3 the title plate and
     * 4 a strip of six title rows.
     */
    static Image[] boardFrames;
    /**
     * Row of boardFrames[4] shown as the panel title, or -1 for no title.
     */
    static int panelTitleRow = -1;
    static Image menuBgImage;
    static Image[] itemImages = new Image[20];
    static int lastDrawX;
    static int animState;
    /**
     * Half height of the clip band in the digit and cross reveal. resetDigitReveal sets it back to
     * 0.
     */
    static int revealHalfHeight;
    /**
     * Position of each main-menu button animation, one row per button.
     */
    static int[][] buttonRects = {{105, 110}, {140, 142}, {75, 170}, {170, 195}, {90, 220}, {120, 250}, {130, 281}};
    /**
     * Position of the selection marker for each main-menu entry.
     */
    static final int[][] hitZones = {{42, 111}, {70, 140}, {12, 173}, {114, 191}, {22, 221}, {58, 251}, {72, 281}};
    /**
     * Frame sequences in animation set 51. There is one row per menu button, and the last row is
     * the selection marker that animateMenuButtons draws at hitZones.
     */
    static final byte[][] animFrameOrder = {{0, 0, 1, 1, 0, 0, 2, 2, 2}, {5, 5, 6, 6, 6, 5, 5, 7, 7}, {8, 8, 9, 9, 9, 8, 10, 10},
            {11, 11, 11, 12, 12, 12, 11, 11, 13, 13}, {14, 14, 15, 15, 15, 15, 14, 14, 16, 16, 16, 16},
            {17, 17, 18, 18, 18, 18, 17, 17, 19, 19, 19}, {21, 21, 22, 22, 22, 22, 21, 21, 23, 23, 23},
            {20, 20, 24, 24, 24, 24, 20, 20, 25, 25, 25}};
    /**
     * Frame counter for the menu animations, wrapped after 100.
     */
    static byte titleAnimTick;
    /**
     * Number of menu buttons drawn, six by default. loadPlayTime raises it to seven.
     */
    static byte menuButtonCount = (byte) (animFrameOrder.length - 2);
    static byte[] dirOrder = {0, 1, 2, 3, 4, 5};
    static byte[] soundRes = {100, 102, 106, 103, 104, 105};
    static byte[] effectRes = {101, 106, 107, 105};
    static byte[] controlCodes = {9, 2, 8, 5};
    static Image titleBgImage;
    static Image titleImage;
    static Image anykeyImage;
    static boolean hideLoading;
    static int activeRow = 0;
    /**
     * These values serve drawSoftKeys as label ids as much as alignments: 0 leaves a key blank,
     * and n picks row n of the 11-row label strip in button.png.
     */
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
    /**
     * Bitmap font for drawText when useSystemFont is clear.
     */
    static SpriteSheet font;
    static SpriteSheet[] effectSprites = new SpriteSheet[3];
    static Image[] portraitImages = new Image[6];
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int lineHeight = 20;
    /**
     * Glyph order for characters that are neither letters nor digits. drawTextLine uses a
     * character's index in it.
     */
    static String charset = "";
    static int charsetLength;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static final Font largeFont = Font.getFont(0, 1, 16);
    static Font currentFont;
    static int fontMode;
    /**
     * Per-character scratch arrays for drawTextLine, 300 entries each.
     */
    static short[] charIndices = new short[300];
    static boolean[] charFlags = new boolean[300];
    boolean soundEnabled;
    /**
     * Cursor row in the main and in-game menus, wrapped by handleMenuNavigation.
     */
    static int menuSelection;
    /**
     * Copy of menuSelection taken when a main-menu entry is chosen. The two help panels read
     * dialogText[lastSelection - 4], so entries 4 and 5 map to pages 0 and 1.
     */
    static int lastSelection;
    static byte[] inventory = new byte[6];
    /**
     * Highest unlocked level index, saved as record 1 of the "level" store.
     */
    static int bestLevel;
    /**
     * Score of the fifth entry of topScores, the lowest one listed, refreshed by sortByNumber.
     */
    public static int hiScore;
    /**
     * Five local high scores, each three initials followed by digits. The defaults from
     * loadRecords run from "AAA000500" down to "AAA000100".
     */
    static String[] topScores = new String[5];
    /**
     * Ten online scores, each a four-character name followed by digits. Unfilled slots read
     * "XXXX000000".
     */
    static String[] allScores = new String[10];
    /**
     * Eleven spaces until the "userinfor" store provides a number.
     */
    static String savedPhone = "           ";
    static String currentText;
    /**
     * Name shown on the player's own line of the online ranking. It is stored after the ten scores
     * in the "wscore" store.
     */
    static String defaultPlayerName = "1";
    /**
     * Message code for drawMessage, 0 for none. While it is nonzero, keyPressed ignores keys. 1
     * marks a running ranking request and 4 a rejected entry.
     */
    static byte busy;
    /**
     * Frame counter that clears short messages after 16 frames.
     */
    static byte messageTicks;
    /**
     * Message texts, indexed by busy code minus 1.
     */
    static String[] messages = {"\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", "\u64cd\u4f5c\u6210\u529f",
            "\u64cd\u4f5c\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
            "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
            "\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
    public static String lastMessage = "";
    /**
     * Key masks from keyToMask. keysDown holds the current state, keysPressed and keysReleased the
     * edges found by updateKeys, and keysDoubleTapped a second press of the same mask within three
     * updates.
     */
    static int keysDown;
    static int keysPressed;
    static int keysReleased;
    static int keysDoubleTapped;
    static int lastTapKeys;
    static int ticksSincePress;
    /**
     * Key mask kept live by keyPressed and keyReleased. Each change is queued as a snapshot for
     * updateKeys.
     */
    static int liveKeys;
    /**
     * Six-slot ring of key snapshots. One slot is always left empty so that a full ring differs
     * from an empty one.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * Raw code of the last key event. keyReleased sets it to 6666, and pointer and menu code set
     * 999, so a press is seen only until something else arrives.
     */
    int lastKeyCode;
    /**
     * Ninety shorts each, read interleaved from /cfValue by loadConfig. angleToOffset reads only
     * sineTable.
     */
    static short[] sineTable = new short[90];
    static short[] cosineTable = new short[90];
    static byte[] frameTicks2 = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
    /**
     * Offset table of the last stream opened with openChunk: indexCount ints, each the end offset
     * of one entry.
     */
    static byte[] dataBuf;
    static int indexCount;
    /**
     * Every string of the strings resource. loadStrings parses numeric settings from fixed
     * indexes, and buildLevelPaths nulls the entries it consumes.
     */
    public static String[] menuLabels;
    /**
     * Story pages shown by status 16, one per activeRow. Lines inside a page are split by '|'.
     */
    static String[] creditLines;
    /**
     * One flag byte per /a entry. Bit 7 marks an entry that reuses another entry's set.
     */
    static byte[] entryFlags;
    static int levelCount;
    static int lastSoundId = -1;
    static int currentSoundId = -1;
    static DataInputStream resourceStream;
    static Random rng = new Random();
    /**
     * Track last played, which playTrack(2) replays.
     */
    public int currentTrack = -1;
    private Player musicPlayer = null;
    /**
     * In status 59, whether the menu music has been restarted. It flips as busy moves between the
     * idle values 0 and 4 and the others.
     */
    static boolean inputLocked;
    /**
     * Track base names, to which playTrack adds ".mid". Index 1 plus mapIndex picks the level
     * track.
     */
    static String[] soundNames = {"menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level", "sound1"};
    /**
     * Chapter of the current level, found by loadLoadingRes from levelSizes.
     */
    static byte mapIndex;
    /**
     * Volume step from 0 to 4. playTrack sets the volume to soundLevel * 25.
     */
    public static int soundLevel = 0;
    static boolean godMode = false;
    /**
     * Loading-wheel state: spoke end points and steps in 8.8 fixed point, and arc start angles in
     * degrees. updateWheel recomputes all of them.
     */
    static int[][] spokeEnds = new int[6][2];
    static int[] arcStarts = new int[6];
    static int[][] spokeSteps = new int[6][2];
    static int spokeStepLength = 8;
    static int wheelAngle;
    /**
     * Number of steps each wheel arc moves out from the centre. Status 55 counts it down to 0, and
     * status 56 counts it back up to 20.
     */
    static int fadeTimer = 20;
    public static Image arrowImage;
    public static Image arrowheadImage;
    /**
     * Alternates between 0 and 1 to nudge the title arrows in drawFrame.
     */
    public static byte blinkPhase;
    /**
     * Text panel rectangle used by drawText's paged and auto-scroll modes.
     */
    public static int panelWidth;
    public static int panelHeight;
    public static int panelX;
    public static int panelY;
    /**
     * Screen y of the first line of paged text. It eases toward panelY - scrollLine * scrollUnit.
     */
    public static int scrollPos;
    public static int bossPhaseTime;
    /**
     * Target first line of paged text.
     */
    public static byte scrollLine = 0;
    public static Font hudFont;
    /**
     * Line pitch in pixels, the font height plus 3, set by drawText and wrapText.
     */
    public static int scrollUnit;
    public static int wrapLineStart = 0;
    public static int wrapLineEnd = 1;
    public static int lineCount;
    /**
     * Direction of the auto-scroll; it is set while the text moves up.
     */
    public static boolean scrollingUp;
    public static int autoScrollY;
    /**
     * Frames waited at each end of the auto-scroll.
     */
    public static byte endPauseTicks;
    /**
     * Two wrapped help pages, built from menuLabels[103] and menuLabels[104] at a width of 130
     * pixels.
     */
    public static String[][] dialogText;
    /**
     * Level-select images lc_0 to lc_6. Image 0 is the background; 1 and 2 are the first and other
     * buttons of a row, 3 and 4 the same for unlocked levels, and 5 and 6 the selected forms.
     */
    public static Image[] levelSelectImages;
    /**
     * Level chosen on the level-select screen, 0-based.
     */
    public static byte selectedLevel;
    /**
     * One row of flat x, y pairs per level-select row, read through table 138 with five rows.
     */
    public static short[][] levelButtonPositions;
    public static Image numberImage;
    public static Image livesImage;
    public static Image barImage;
    /**
     * Levels per chapter. Their running sum finds the chapter of a level.
     */
    static final byte[] levelSizes = {4, 7, 4, 5, 5};
    public static Image gameImage;
    /**
     * While set, the in-game menu shows the volume control, and left and right change soundLevel.
     */
    public static boolean isEditing = false;
    public static int pointerX;
    public static int pointerY;
    /**
     * Character index of the caret in the initials or phone text being edited.
     */
    public static int caretPos;
    /**
     * Three letters during entry. saveScore turns it into the full score record.
     */
    public static String playerInitials = "AAA";
    public static Image coinImage;
    public static Image creditsImage;
    public static Image failImage;
    public static Image cursorIconImage;
    /**
     * Set at load step 100. While it is set, statuses 37 and 53 draw the curtain over the level,
     * and drawCurtain clears it once the curtain has reopened far enough.
     */
    public static boolean creditsDone;
    /**
     * In status 41, picks the local top five when set and the ten online scores when clear.
     */
    public static boolean allowContinue = true;
    /**
     * First ranking row shown. It toggles between 0 and 5 on the ten-entry online list.
     */
    public static byte rankScroll;
    /**
     * High-score images hs_0 to hs_2: 0 holds four rows of column headers, 1 a ten-digit strip,
     * and 2 a 27-glyph letter strip starting at 'A'.
     */
    public static Image[] gemImages;
    public static Image doorImage;
    /**
     * Alpha for the menu fades, moved by 40 per frame between 0 and 255.
     */
    public static int fadeAlpha;
    /**
     * In the menu screens, set once the old screen has finished fading out.
     */
    public static boolean dragging;
    /**
     * Set once the new screen has faded in. Menu input waits for both this flag and dragging.
     */
    public static boolean fadeInDone;
    static int[][] cachedPixelsHolder;
    /**
     * Pixels of menuBgImage, and in logoPixels of titleImage, read once and reused by every fade
     * step.
     */
    static int[] bgPixels;
    static int[] logoPixels;
    /**
     * While set, keyPressed sends keys to text editing instead of the key mask.
     */
    public static boolean inputActive;
    public static byte cameraMode;
    public static byte cursorBlinkPhase;
    static boolean isBuffered = false;
    static boolean dirtyFlag = false;
    /**
     * Frames a notice popup has been shown. It closes after 20 frames or on any key.
     */
    static byte noticeTicks;
    static short curtainSpeed = 15;
    static short curtainHeight;
    /**
     * Page of status 59: 0 is the local high scores and phone entry, 1 the online ranking and 2
     * the share list.
     */
    static byte inputMode;
    /**
     * Set once a phone number is accepted, to show the confirmation.
     */
    static boolean nameEntered;
    /**
     * Set while a phone entry field is open.
     */
    static boolean clipFull;
    /**
     * Cached wrapped lines for drawText. Null makes drawText wrap its string again.
     */
    static String[] hintTexts;
    /**
     * On the share page, the list shows when this is set and the chosen item's detail when it is
     * clear.
     */
    public static boolean shareListShown = true;
    public static byte menuMode2;
    /**
     * Screen y of the first share list item: 130 normally, and 20 while the friend number is
     * typed.
     */
    public static int listTop = 130;
    /**
     * Screen x of the selected share label when it is too wide to fit. It moves one pixel per
     * frame.
     */
    public static int marqueeX = 60;
    /**
     * Marquee direction; it is set while marqueeX grows.
     */
    public static boolean isPlaying;
    /**
     * Friend's number typed on the share page, eleven characters.
     */
    public static String friendPhone = "           ";
    public static Image[] barImages;
    /**
     * Set when drawTouchKeypad has drawn the keypad. pointerPressed then maps touches inside the
     * box to digits.
     */
    public static boolean keypadShown;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public static String downloadUrl;
    /**
     * Share items from the "flack" store: a label, an optional card image, a text and a link for
     * each of four items.
     */
    public static String[] buttonLabels = new String[4];
    public static Image[] cardImages = new Image[4];
    public static String[] optionLabels = new String[4];
    public static String[] shareUrls = new String[4];
    /**
     * Set only when frameX is 128, which selects the short logo sequence in drawIntro.
     */
    public boolean isPopup;
    public boolean isConfirm;
    /**
     * Intro phases in order: logo, sound prompt, animation, then a closing delay.
     */
    public boolean introPlaying = true;
    public boolean showingLogo = true;
    public boolean askingSound = true;
    public int introTick;
    Image gameLogoImage;
    Image soundPromptImage;
    Image backgroundImage = null;
    Image[] layerImages;
    /**
     * Screen size used by the intro and exit screens, set to 240 by 320 in initLayout.
     */
    public int frameX;
    public int frameY;
    public int maxSpeed = 6;
    public int animTarget = 7;
    long lastUpdateNanos = 0L;
    public static int frameIndex = 0;
    Image glowImage = null;
    Image iconLeft = null;
    /**
     * Column centres for the intro, recomputed by initLayout.
     */
    int[] xOffsets = {48, 120, 190};
    int[] yOffsets = {16, 14, 5, 1, -3, -2, 2};
    int[] columnTypes = {16, 12, 2, -8, -12};
    int[] textColumns = {18, 15, -2, 0};
    int contentTop = 72;
    public static int tileHeight = 40;
    /**
     * drawIntroFrame reads only the first six values of each row, and drawIntro steps one row per
     * frame while introPlaying is set.
     */
    int[][] introFrames = {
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

    /**
     * Builds two tileset paths per level from menuLabels[143] onward. Each entry holds a two-digit
     * code, so a code of 23 makes the path "/b2_3". The consumed strings are then set to null to
     * free them, so levelCount must be known and the labels read only once.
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
     * Creates the 200 shells and their link arrays once. startGameLoop calls this before any
     * status touches the pool, and initActorPool must then run before the first activation.
     */
    static void initActorShells() {
        actorShells = new Actor[200];
        nextActor = new short[200];
        prevActor = new short[200];
        paintNext = new short[200];
        generatedIds = new int[200];

        for (int i = 0; i < 200; ++i) {
            actorShells[i] = new Actor();
        }
    }

    /**
     * Threads all 200 shells into the free list in index order, empties the active list and resets
     * every shell. unloadLevel and resetGame call it, so shells from the previous level are
     * dropped without going through releaseActor.
     */
    private static void initActorPool() {
        activeActorCount = 0;

        for (int i = 0; i < 200; ++i) {
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actorShells[i].state = -1;
            actorShells[i].reset();
            // Each shell starts with the id -(i + 256), which keeps the shell index in the low eight
            // bits of its negation: shell 5 gets -261, and 261 & 255 = 5. findActorIndex relies on
            // this.
            generatedIds[i] = -i - 256;
        }

        prevActor[0] = -1;
        nextActor[199] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Fixed ids (0 and up) are map cells tracked in actorSlotMap, and a negative id asks for a
     * shell with a generated id. With ignoreDuplicates clear, a cell that already has a shell is
     * refused. Returns the activated shell, or null when the pool is empty or the shell's activate
     * refuses.
     */
    static Actor activateActor(int actorId, boolean ignoreDuplicates) {
        Logger.logConditional(freeHead >= 0, "No available actor shells!");
        Logger.logConditional(actorId < 0 || actorSlotMap[actorId] < 0,
                new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        short shellId = (short) freeHead;
        if (shellId < 0) {
            return null;
        }
        // Because canMove returns false, for a fixed id without ignoreDuplicates the test comes
        // down to the cell having no shell yet.
        boolean isUnique = actorId < 0 || ignoreDuplicates || actorSlotMap[actorId] < 0 && !canMove(actorId, 8);
        // A refused activate leaves the shell at the head of the free list, so the next call tries
        // the same shell again.
        if (isUnique && actorShells[shellId].activate(shellId, actorId)) {
            if (actorId >= 0) {
                actorSlotMap[actorId] = shellId;
            } else {
                // The generated id is written into the shell so that findActorIndex can map it
                // back to this shell.
                actorId = actorShells[shellId].actorId = generatedIds[shellId];
            }

            // Move the shell from the head of the free list to the head of the active list
            freeHead = nextActor[shellId];
            if (freeHead >= 0) {
                prevActor[freeHead] = -1;
            }

            nextActor[shellId] = (short) activeHead;
            if (activeHead >= 0) {
                prevActor[activeHead] = shellId;
            }

            activeHead = shellId;
            ++activeActorCount;
            Logger.log(new StringBuffer().append(" ++ _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(actorId < 0 ? "unknown now"
                    : new StringBuffer().append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shell_id].m_classID ](")
                    .append(actorShells[shellId].classId).append(")").toString()).toString());
            // Only map cells are set up with their id here.
            if (actorId >= 0) {
                actorShells[shellId].setup(actorId);
            }

            return actorShells[shellId];
        }
        return null;
    }

    /**
     * Takes a shell index, not an actor id. Returns the shell once it is back on the free list, or
     * null when deactivate refuses or any step throws, for example for an index outside 0..199.
     */
    static Actor releaseActor(int shellId) {
        try {
            if (!actorShells[shellId].deactivate()) {
                return null;
            }

            int actorId = actorShells[shellId].actorId;
            // The cell is marked free before the shell is unlinked, so updateFrame may spawn it
            // again later when its flags and the view allow.
            if (actorId >= 0) {
                actorSlotMap[actorId] = -1;
            } else {
                // Subtracting 256 keeps the low eight bits, so the shell's next generated id still
                // maps to the same slot while the old id stops matching. For example, -261 becomes
                // -517; 517 & 255 is still 5, but -261 no longer equals generatedIds[5].
                generatedIds[shellId] -= 256;
            }

            // Unlink the shell from the active list and push it onto the free list
            if (prevActor[shellId] >= 0) {
                nextActor[prevActor[shellId]] = nextActor[shellId];
            } else {
                activeHead = nextActor[shellId];
            }

            if (nextActor[shellId] >= 0) {
                prevActor[nextActor[shellId]] = prevActor[shellId];
            }

            prevActor[shellId] = -1;
            nextActor[shellId] = (short) freeHead;
            if (freeHead >= 0) {
                prevActor[freeHead] = (short) shellId;
            }

            freeHead = shellId;
            --activeActorCount;
            Logger.log(new StringBuffer().append(" -- _active_actors_count ").append(activeActorCount).append(" : actorID = ").append(actorId)
                    .append(" : shellID = ").append(shellId).append(", pos = (").append(actorShells[shellId].posX >> 8).append(", ")
                    .append(actorShells[shellId].posY >> 8).append(")").append(", class = ")
                    .append(" kActorClass.ACTOR_CLASS_NAMES[ s_actorShells[shellID].m_classID ]").append("(")
                    .append(actorShells[shellId].classId).append(")").toString());
            return actorShells[shellId];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fixed ids are looked up in actorSlotMap, which holds -1 when the actor is inactive. For a
     * negative id, the shell is recovered from the low eight bits and counts only if the id equals
     * that shell's current generated id, so ids of released shells return -1.
     */
    static int findActorIndex(int actorId) {
        if (actorId >= 0) {
            return actorSlotMap[actorId];
        }
        int slot = -actorId & 255;
        return actorId == generatedIds[slot] ? slot : -1;
    }

    /**
     * A map cell with no live shell is activated on demand, skipping the duplicate check. A
     * generated id with no live shell returns null, because it cannot be recreated.
     */
    static Actor getOrActivateActor(int actorId) {
        int index = findActorIndex(actorId);
        return index < 0 ? (actorId >= 0 ? activateActor(actorId, true) : null) : actorShells[index];
    }

    static void createScreenBuffer() {
        bufferWidth = 264;
        // Rounds mapViewHeight down to whole 24-pixel rows and adds two, so a mapViewHeight of 300
        // gives (12 + 2) * 24 = 336. The width of 264 is 240 plus one 24-pixel column.
        bufferHeight = (ScreenLayout.mapViewHeight / 24 + 2) * 24;
        // The image is made only once. unloadLevel(true) drops it, so a following level gets a
        // fresh buffer.
        if (bufferImage == null) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Drops the per-level layer arrays; unloadLevel(true) calls it before clearing the rest.
     */
    static void clearMapData() {
        layerData = null;
        mapLayerB = null;
        scrollXs = null;
        levelTimes = null;
        boardLeft = 0;
        lastKey2 = 0;
    }

    /**
     * For the auto-scroll levels the buffer is the whole of layer 0, so renderWholeLevel can draw
     * every tile once. The image is made only when none exists, and unloadLevel(true) clears it
     * first.
     */
    static void createBufferFromLevel() {
        if (bufferImage == null) {
            bufferHeight = pixelHeights[0];
            bufferWidth = pixelWidths[0];
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
        }

        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Draws every tile into the buffer, then frees the tilesets. On the scroll levels the
     * scrolling axis is then set to 2730 tiles, 65520 pixels, so the clamps in updateCamera do not
     * stop the view. paintWorld skips updateTileRange on these levels, so no tile is drawn again
     * once layers is gone.
     */
    static void renderWholeLevel() {
        drawTiles(0, 0, layerWidths[0], heightLimits[0]);
        if (layers != null) {
            for (int i = 0; i < layers.length; ++i) {
                layers[i] = null;
            }

            layers = null;
        }

        if (levelIndex == horizontalScrollLevel) {
            pixelWidths[0] = 65520;
            layerWidths[0] = 2730;
        } else if (levelIndex == verticalScrollLevel) {
            pixelHeights[0] = 65520;
            heightLimits[0] = 2730;
        }
    }

    /**
     * scrollDirection 0 repeats the buffer horizontally and 2 repeats it vertically. Any other value
     * draws a single copy.
     */
    static void drawScrollingBackground() {
        if (levelIndex == horizontalScrollLevel) {
            scrollDirection = 0;
        } else if (levelIndex == verticalScrollLevel) {
            scrollDirection = 2;
        }

        isSliderMode = true;
        // Java's % keeps the sign of the left operand, so for a positive offset the copy starts
        // between -width and 0. With offsetX 300 and a 264-pixel buffer, drawX is -36 and the
        // second copy lands at 228.
        int drawX = -offsetX % bufferImage.getWidth();
        int drawY = -offsetY % bufferImage.getHeight();
        screenGraphics.drawImage(bufferImage, drawX, drawY, 0);
        // Draw a second copy to cover the wrap-around gap
        if (scrollDirection == 0) {
            screenGraphics.drawImage(bufferImage, drawX + bufferImage.getWidth(), drawY, 0);
        } else if (scrollDirection == 2) {
            screenGraphics.drawImage(bufferImage, drawX, drawY + bufferImage.getHeight(), 0);
        }
    }
	/**
	 * Minimum milliseconds between the repaints that run() requests.
	 */
	final static int PAINT_FREQ = 75;

	/**
	 * Key masks of the keys 1, 3, 7 and 9 in keyToMask. Status 7 advances pendingScreen when the
	 * next key of this sequence is pressed, and after all four in order it sets soundPlaying and
	 * starts over.
	 */
	final int[] actorFlags =
		{
		0x20,
		0x80,
		0x800,
		0x2000,
	};

	/**
	 * Number of actorFlags keys matched so far.
	 */
	static int pendingScreen;
	/**
	 * Frames of screen shake left, and the shake amplitude, whose sign flips every frame.
	 */
	static int shakeFrames = 0;
	static int shakeOffset = 4;
	/**
	 * Loading progress shared by loadGameResources and updateLoad, up to 100. It is drawn as a
	 * percentage and as a bar.
	 */
	static int loadStage = 0;
	static int lineGap = 3;
	static int logicFreq = 30;
	static boolean isDirty = false;

	/**
	 * Keeps the wrapping buffer matching the view by drawing only tiles that enter it. The view
	 * spans 11 columns, from pixelX / 24 to 10 more, and ceil(mapViewHeight / 24) + 1 rows. With
	 * pixelX 50 it holds columns 2 to 12; at pixelX 80 it holds 3 to 13, so only column 13 is
	 * drawn, into the slot that column 2 used.
	 */
	static void updateTileRange(int pixelX, int pixelY)
	{
		boolean wasLoading = loadingDone;
		loadingDone = false;
		int tileX0 = pixelX / 24;
		int tileX1 = tileX0 + 10;
		int tileY0 = pixelY / 24;
		int tileY1 = tileY0 + (ScreenLayout.mapViewHeight + 24 - 1) / 24;

		// After resetGame the buffer holds nothing useful, so the whole view is drawn and its
		// range recorded. The two checks below then find no change.
		if (wasLoading)
		{
			drawTiles(tileX0, tileY0, tileX1, tileY1);
			lastColStart = tileX0;
			lastRowStart = tileY0;
			lastColEnd = tileX1;
			lastRowEnd = tileY1;
		}
		if (lastColStart != tileX0 || lastColEnd != tileX1)
		{
			int startCol;
			int endCol;
			// Moving right draws the columns past the old right edge, and moving left draws those
			// before the old left edge.
			if (lastColStart < tileX0)
			{
				startCol = lastColEnd + 1;
				endCol = tileX1;
			} else
			{
				startCol = tileX0;
				endCol = lastColStart - 1;
			}
			drawTiles(startCol, tileY0, endCol, tileY1);
			lastColStart = tileX0;
			lastColEnd = tileX1;
		}
		// Rows follow the same rule and are drawn across the new column range.
		if (lastRowStart != tileY0 || lastRowEnd != tileY1)
		{
			int startRow;
			int endRow;
			if (lastRowStart < tileY0)
			{
				startRow = lastRowEnd + 1;
				endRow = tileY1;
			} else
			{
				startRow = tileY0;
				endRow = lastRowStart - 1;
			}
			drawTiles(tileX0, startRow, tileX1, endRow);
			lastRowStart = tileY0;
			lastRowEnd = tileY1;
		}
	}

	static void resetHook()
	{
	}

	// Draws the wrapping tile buffer, split into up to four pieces where it wraps
	static void drawWrappedMap(Graphics graphics, int mapX, int mapY)
	{
		if (!clipEnabled)
		{
			graphics.setColor(0);
			graphics.setClip(0, viewTop, 240, ScreenLayout.mapViewHeight);
			graphics.fillRect(0, viewTop, 240, ScreenLayout.mapViewHeight);
			return;
		}
		// With a 264-pixel buffer and mapX 100, wrapX is 100 and rightX is 340 % 264 = 76. Because
		// 76 is not above 100 the view wraps: the left 164 pixels come from buffer x 100 onward
		// and the last 76 from buffer x 0. The same test on y picks one, two or four pieces.
		int wrapX = mapX % bufferWidth;
		int wrapY = mapY % bufferHeight;
		int rightX = (mapX + 240) % bufferWidth;
		int bottomY = (mapY + ScreenLayout.mapViewHeight) % bufferHeight;
		if (rightX > wrapX)
		{
			if (bottomY > wrapY)
			{
				drawMapClip(graphics, wrapX, wrapY, 240, ScreenLayout.mapViewHeight, 0, viewTop);
			} else
			{
				drawMapClip(graphics, wrapX, wrapY, 240, ScreenLayout.mapViewHeight - bottomY, 0, viewTop);
				drawMapClip(graphics, wrapX, 0, 240, bottomY, 0,
					viewTop + ScreenLayout.mapViewHeight - bottomY);
			}
		} else if (bottomY > wrapY)
		{
			drawMapClip(graphics, wrapX, wrapY, 240 - rightX, ScreenLayout.mapViewHeight, 0, viewTop);
			drawMapClip(graphics, 0, wrapY, rightX, ScreenLayout.mapViewHeight, 240 - rightX, viewTop);
		} else
		{
			drawMapClip(graphics, wrapX, wrapY, 240 - rightX, ScreenLayout.mapViewHeight - bottomY, 0, viewTop);
			drawMapClip(graphics, wrapX, 0, 240 - rightX, bottomY, 0,
				viewTop + ScreenLayout.mapViewHeight - bottomY);
			drawMapClip(graphics, 0, wrapY, rightX, ScreenLayout.mapViewHeight - bottomY, 240 - rightX, viewTop);
			drawMapClip(graphics, 0, 0, rightX, bottomY, 240 - rightX,
				viewTop + ScreenLayout.mapViewHeight - bottomY);
		}
	}

	/**
	 * Anchor 20 is TOP | LEFT. The image is offset so that buffer point (srcX, srcY) lands on
	 * (dstX, dstY), and the clip cuts out one piece.
	 */
	static void drawMapClip(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		graphics.setClip(dstX, dstY, width, height);
		graphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
	}

	// Renders the given tile range into the wrapping buffer image
	static void drawTiles(int startX, int startY, int endX, int endY)
	{
		// The range is clamped to layer 0's size, so callers may pass ranges that run off the map.
		// Tiles are placed at 24-pixel steps modulo the buffer size, wrapping within each row and
		// column.
		if (startX < 0)
			startX = 0;
		if (startY < 0)
			startY = 0;
		if (endX >= layerWidths[0])
			endX = layerWidths[0] - 1;
		if (endY >= heightLimits[0])
			endY = heightLimits[0] - 1;

		int py = startY * 24 % bufferHeight;
		for (int tileY = startY; tileY <= endY; tileY++)
		{
			int px = startX * 24 % bufferWidth;
			for (int tileX = startX; tileX <= endX; tileX++)
			{
				for (int layer = 0; layer < layerCount; layer++)
				{
					// Only layers 0 and 1 are visited, since layerCount is 2; a layer-1 frame is
					// drawn over layer 0 in the same cell.
					if (layer != 2)
					{
						int index = layerWidths[layer] * tileY + tileX;
						int code = layerData[layer][index] & 0xFF;
						int flags = 0;
						if ((code & 0x80) != 0)
						{
							flags |= 2;
						}
						int frame = code & 0x7F;
						if (frame != 127)
						{
							// The clip keeps a frame larger than a tile from spilling into
							// neighbouring slots of the buffer.
							bufferGraphics.setClip(px, py, 24, 24);
							layers[layer].drawFrame(bufferGraphics, frame, px, py, flags, 20);
						}
					}
				}
				px += 24;
				if (px >= bufferWidth)
					px -= bufferWidth;
			}
			py += 24;
			if (py >= bufferHeight)
				py -= bufferHeight;
		}
	}

	/**
	 * Returns the first section that lists the actor id, or -1.
	 */
	static int findSectionOf(int actorId)
	{
		for (int section = 0; section < sectionCount; section++)
			for (int i = 0; i < sectionActorCounts[section]; i++)
				if (sectionActorIds[section][i] == actorId)
					return section;
		return -1;
	}

	/**
	 * Starts currentSection. Every active shell loses its cutscene slot, then each section actor
	 * is fetched or spawned, given its slot, has its state saved and set to 0, and gets its first
	 * keyframe. The section then counts as one frame in, with dirty set.
	 */
	static void initSection()
	{
		for (int index = activeHead; index >= 0; index = nextActor[index])
			actorShells[index].cutsceneSlot = -1;
		sectionFrame = 0;
		heldKeys = 0;

		for (int i = 0; i < sectionActorCounts[currentSection]; i++)
		{
			Actor actor = getOrActivateActor(sectionActorIds[currentSection][i]);
			actor.cutsceneSlot = i;
			actor.appliedKeyframe = 0;
			actor.savedState = actor.state;
			actor.state = 0;
			actor.applyKeyframe();
		}

		sectionFrame = 1;
		heldKeys = 3;

		if ((sectionTrigger.readFlags(8) & 8) == 0)
			dirty = true;
		dirty = true;
	}

	static void endSection()
	{
		// Clears the section and the active flag, so updateFrame goes back to normal ticking.
		currentSection = -1;
		sectionFrame = -1;
		// sectionCell must be a valid cell index here. The cell's actor is released and the cell
		// marked 0x40.
		short activeSlot = actorSlotMap[sectionCell];
		if (activeSlot >= 0)
		{

			mapTypes[sectionCell] |= 0x40;
			releaseActor(actorShells[activeSlot].actorIndex);
		}

		sectionCell = -1;
		sectionTrigger = null;
		dirty = false;
		active = false;
		// Reaching the exit level switches to exitTargetLevel through status 9.
		if (Actor.exitLevel == levelIndex)
		{
			levelIndex = Actor.exitTargetLevel;
			GameCanvas.changeStatus(9);
		} else
		{
			lastKey = -1;
		}
	}

	/**
	 * Jumps each section actor to its final keyframe and ends the section. A keyframe record is 8
	 * bytes: byte 1 is the animation, bytes 3-4 and 5-6 are big-endian x and y in pixels, and byte
	 * 7 holds flags, bit 0 for flip and bit 2 for removal.
	 */
	static void skipSection()
	{

		for (int i = 0; i < sectionActorCounts[currentSection]; i++)
		{
			Actor actor = getOrActivateActor(sectionActorIds[currentSection][i]);
			byte[] keyframes = sectionKeyframes[currentSection][i];
			// start of the last 8-byte record
			int lastKeyframe = ((keyframes.length / 8) - 1) * 8;
			byte flagByte = keyframes[lastKeyframe + 7];
			// A removal flag releases the actor and sets the cell's 0x400 flag, which keeps
			// updateFrame from spawning it again.
			if ((flagByte & 4) != 0)
			{
				releaseActor(actor.actorIndex);
				mapTypes[actor.actorId] |= 0x400;
			} else
			{
				actor.flipped = (flagByte & 1) == 1;
				actor.setAnimation(keyframes[lastKeyframe + 1] & 0xFF);
				actor.posX = makeShort(keyframes[lastKeyframe + 3], keyframes[lastKeyframe + 3 + 1]) << 8;
				actor.posY = makeShort(keyframes[lastKeyframe + 5], keyframes[lastKeyframe + 5 + 1]) << 8;
			}
		}
		// The camera moves to the new positions before endSection may switch levels.
		updateCamera(true);
		endSection();
	}

	/**
	 * Clears the camera follow overrides and the scroll state before a level starts. fadeLevel and
	 * endY start at Integer.MAX_VALUE.
	 */
	static void resetCamera()
	{
		bonusCount = 0;
		fadeLevel = Integer.MAX_VALUE;
		endX = 0;
		endY = Integer.MAX_VALUE;
		followModeX = 0;
		bossHp = 0;
		cursorX = -1;
		cursorY = -1;
		resetScrollState();
	}

	static void resetScrollState()
	{
		isSliderMode = false;
		prevViewX = 0;
		prevViewY = 0;
		offsetX = 0;
		offsetY = 0;
	}

	static void updateCamera(boolean force)
	{
		if (Actor.frozen)
			return;

		// Positions are 8.8 fixed point, so >> 8 gives pixels. Actor.scrollOffsetX and
		// Actor.scrollOffsetY shift the target away from the player.
		int targetX = followModeX < 0 ? cursorX : (Actor.player.posX >> 8) + Actor.scrollOffsetX;
		int targetY = bossHp < 0 ? cursorY : (Actor.player.posY >> 8) + Actor.scrollOffsetY;
		// The view is 240 wide, so the target moves left by 120 to centre the player and is held
		// between 0 and the map width minus 240.
		targetX -= 120;
		if (targetX <= 0)
			targetX = 0;
		if (targetX >= (pixelWidths[0]) - 240)
			targetX = layerWidths[0] * 24 - 240;
		int clampedY;
		// The player is centred in the map view plus the band below it, except in status 36, where
		// the band is left out.
		if (gameStatus != 36)
			clampedY = targetY - (ScreenLayout.mapViewHeight + viewHeight) / 2;
		else
			clampedY = targetY - (ScreenLayout.mapViewHeight) / 2;
		if (clampedY <= 0)
			clampedY = 0;
		if (clampedY >= pixelHeights[0] - ScreenLayout.mapViewHeight)
			clampedY = heightLimits[0] * 24 - ScreenLayout.mapViewHeight;

		prevViewX = offsetX;
		prevViewY = offsetY;

		// On auto-scroll levels only the cross axis follows the player; the slider block below
		// moves the scroll axis.
		if (autoScrollLevel)
		{
			switch (scrollDirection)
			{
				default:

					break;
				case 0:

					offsetY = clampedY;
					break;
				case 2:

					offsetX = targetX;
					break;
			}
		} else
		{

			offsetX = targetX;
			offsetY = clampedY;
		}

		// scrollDelta gathers the camera's x movement with its sign reversed. Once it passes the
		// threshold, the threshold is taken off and scrollState flags the direction for that
		// frame. With a threshold of 10 pixels and the camera moving right 4 per frame, the delta
		// goes -4, -8, -12, so the third frame sets state 1 and leaves -2.
		Actor.scrollDelta += prevViewX - offsetX;
		int threshold = Actor.scrollThreshold >> 8;
		if (Actor.scrollDelta < -threshold)
		{
			Actor.scrollDelta += threshold;
			Actor.scrollState = 1;
		} else if (Actor.scrollDelta > threshold)
		{
			Actor.scrollDelta -= threshold;
			Actor.scrollState = 2;
		} else
		{
			Actor.scrollState = 0;
		}

		if (isSliderMode)
		{
			// Auto-scroll moves the view 3 pixels per frame on its axis, whatever the player does.
			if (autoScrollLevel)
			{
				switch (scrollDirection)
				{
					default:
						break;
					case 0:
						offsetX += 3;
						break;
					case 1:
						offsetY -= 3;
						break;
					case 2:
						offsetY += 3;
						break;
				}
			} else
			{

				// Without a held key, slider mode never lets the view move back. In level 1, an
				// prevViewY of 0 counts as no previous value.
				switch (scrollDirection)
				{
					default:
						break;

					case 0:

						if (prevViewX > offsetX)
							offsetX = prevViewX;
						break;
					case 1:
						if (prevViewY < offsetY && prevViewY != 0)
							offsetY = prevViewY;
						break;
					case 2:
						if (prevViewY > offsetY)
							offsetY = prevViewY;
						break;
				}
			}

		}

		if (viewShaking)
		{
			// The sign of shakeOffset flips on every call, so offsetY alternates by ±shakeOffset until
			// shakeFrames runs out.
			viewShaking = --shakeFrames >= 0;
			shakeOffset = -shakeOffset;
			offsetY += shakeOffset;
		}
		// viewRect is refreshed after the shake, so spawning in updateFrame uses the shaken view.
		viewRect[0] = (short) offsetX;
		viewRect[1] = (short) offsetY;
		viewRect[2] = (short) (offsetX + 240);
		viewRect[3] = (short) (offsetY + ScreenLayout.mapViewHeight);
		dmgCount = offsetX + 120;
		comboCount = offsetY + ScreenLayout.mapViewHeight / 2;
		// In slider mode the player is held on screen: between the left and right edges for
		// direction 0, no lower than 320 pixels below the top for directions 1 and 2, and for
		// direction 2 also not above the top.
		if (isSliderMode)
		{
			switch (scrollDirection)
			{
				default:
					break;
				case 0:

					if (Actor.player.posX >> 8 <= offsetX)
						Actor.player.posX = offsetX << 8;
					else if (Actor.player.posX >> 8 >= offsetX + 240)
						Actor.player.posX = (offsetX + 240) << 8;
					break;
				case 1:

					if (Actor.player.posY >> 8 >= offsetY + 240 + 80)
						Actor.player.posY = (offsetY + 240 + 80) << 8;
					break;
				case 2:

					if (Actor.player.posY >> 8 <= offsetY)
						Actor.player.posY = offsetY << 8;
					else if (Actor.player.posY >> 8 >= offsetY + 240 + 80)
						Actor.player.posY = (offsetY + 240 + 80) << 8;
					break;
			}
		}

	}

	/**
	 * Resets the pool, the section state and the camera for a fresh level. actorSlotMap must
	 * already be sized to cellCount; in status 49 its contents are kept.
	 */
	static void resetGame()
	{
		loadingDone = true;
		initActorPool();
		resetHook();
		frameTick = 0;
		currentSection = -1;
		sectionFrame = -1;
		sectionCell = -1;
		sectionTrigger = null;
		dirty = false;
		if (gameStatus != 49)
		{
			for (int i = 0; i < cellCount; i++)
			{
				actorSlotMap[i] = -1;
			}
		}
		Actor.initLevel();
		resetCamera();
		viewShaking = false;
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		System.gc();
	}

	/**
	 * One game tick. It handles the section skip key, ticks every active shell in list order,
	 * advances the section, and spawns map cells that have come into view.
	 */
	static void updateFrame()
	{
		if (active && dirty)
		{
			// While a section plays, the left soft key skips it, and all key state is then cleared
			// so that no key reaches the actors.
			if (isKeyPressed(65536))
			{
				skipSection();

			}
			resetKeys();
		}

		int index = activeHead;
		while (index >= 0)
		{
			drawIndex = nextActor[index];
			Actor actor = actorShells[index];
			// Section actors replay keyframes instead of running their own logic. A shell that has
			// a cutscene slot but is not listed in the current section ticks as usual.
			if (active && actor.cutsceneSlot >= 0 && dirty)
			{
				int found = 0;
				for (int i = 0; i < sectionActorCounts[currentSection]; i++)
				{
					if (sectionActorIds[currentSection][i] == actor.actorId)
					{
						actor.applyKeyframe();
						found = 1;
					}
				}
				if (found == 0)
					actor.tick();
			} else
			{
				actor.tick();
			}
			index = drawIndex;
		}

		// In status 40, the ending, actors tick, but no section runs and nothing spawns.
		if (gameStatus == 40)
			return;

		if (currentSection >= 0)
		{
			// A negative sectionFrame means the section has not started. Otherwise the section runs
			// sectionLengths[currentSection] frames and then ends.
			if (sectionFrame < 0)
			{
				initSection();
			} else
			{
				heldKeys += 3;
				sectionFrame++;
				if (sectionFrame >= sectionLengths[currentSection])
				{
					endSection();
				}
			}
		}
		// Spawns each cell without a shell that is in view or flagged 0x10, unless flag 4 or 0x400
		// blocks it. The cell in lastKey spawns anywhere unless 0x400 is set.
		for (int id = 0; id < cellCount; id++)
		{
			int mapType = mapTypes[id];
			if (actorSlotMap[id] < 0
				&& (((mapType & 0x10) != 0 || rectsOverlap(viewRect, getActorBounds(id, Actor.scratchBounds)))
					&& (mapType & 4) == 0 && (mapType & 0x400) == 0
					|| lastKey == id && (mapType & 0x400) == 0))
			{
				activateActor(id, false);
			}
		}
		frameTick++;
	}

	/**
	 * Draws the map, then the actors in draw order, and only then moves the camera and updates the
	 * tile buffer, so camera changes show from the next frame.
	 */
	static void paintWorld(Graphics graphics)
	{
		if (!hideLoading && gameStatus != 40)
		{
			if (autoScrollLevel)
				drawScrollingBackground();
			else
				drawWrappedMap(graphics, offsetX, offsetY);
		}
		graphics.setClip(0, 0, 240, 320);
		// build a list of visible actors sorted by draw order
		int head = -1;
		int index = activeHead;
		while (index >= 0)
		{
			int order = actorShells[index].drawOrder;
			if (order >= 0)
			{
				int prev = head;
				int insertAfter = -1;
				while (prev >= 0 && actorShells[prev].drawOrder < order)
				{
					insertAfter = prev;
					prev = paintNext[prev];
				}
				if (insertAfter < 0)
					head = index;
				else
					paintNext[insertAfter] = (short) index;
				paintNext[index] = (short) prev;
			}
			index = nextActor[index];
		}
		drawIndex = head;
		while (drawIndex >= 0)
		{
			screenGraphics.setClip(0, 0, 240, 320);
			actorShells[drawIndex].paint(graphics);
			drawIndex = paintNext[drawIndex];
		}

		if (!hideLoading && gameStatus != 40)
		{
			// Menus over the game (statuses 11, 5 and 4) leave the camera still.
			if (gameStatus != 11 && gameStatus != 5 && gameStatus != 4)
				updateCamera(true);
			if (!autoScrollLevel)
				updateTileRange(offsetX, offsetY);
		}
		if (gameStatus == 40)
			Actor.drawEndingText();
		// During a section the letterbox is drawn over the scene, with the skip label on the left
		// soft key.
		if (active)
		{
			Actor.drawLetterbox();
			drawSoftKeys(btnEnterPhone, alignCenter);
		}
		resetClip();
	}

	/**
	 * Copies the cell's four bounds into the caller's array and returns it, so no array is
	 * allocated per call.
	 */
	static short[] getActorBounds(int actorID, short[] bounds)
	{
		Logger.logConditional(actorID >= 0, "actorID must not be less than 0");
		bounds[0] = actorBounds[actorID * 4];

		bounds[1] = actorBounds[actorID * 4 + 1];

		bounds[2] = actorBounds[actorID * 4 + 2];

		bounds[3] = actorBounds[actorID * 4 + 3];

		return bounds;
	}

	/**
	 * Returns false for every argument.
	 */
	static boolean canMove(int x, int y)
	{
		return false;
	}

	public GameCanvas()
	{

		// Touch support decides whether the number screens draw the on-screen keypad.
		hasTouch = hasPointerEvents();
		if (!cursorEnabled)
			isBuffered = isDirty = false;
		String appProperty = RA.m_midlet.getAppProperty("MIDlet-Vendor");
		needsReload = appProperty != null && appProperty.indexOf("sammy") >= 0;

		initLayout();

		if (paused)
		{
			try
			{
				this.backImage = Image.createImage("/cmp.png");
			} catch (IOException e)
			{

				e.printStackTrace();
			}
		}

		// Status 46 only switches to 0 on the first paint, so the startup load in changeStatus(0)
		// runs inside paint after screenGraphics is set for logException.
		GameCanvas.changeStatus(46);
		this.setFullScreenMode(true);


	}

	/**
	 * Builds the actor pool and starts the frame loop.
	 */
	void startGameLoop()
	{
		Logger.logWarning(" create shell list ");
		initActorShells();

		Logger.logWarning(" create map ");

		Logger.logWarning(" run game ... ");
		loadStage = 0;
		// Queued from startApp's thread: a separate thread calling Display.getDisplay at once
		// could create a second Display, and the canvas would never be painted.
		Display.getDisplay(RA.m_midlet).callSerially(this);
	}

	// Stops the music when the MIDlet is destroyed; exitRequested ends the loop.
	void shutdown()
	{
		stopSound();
	}

	void quitGame()
	{
		RA.m_midlet.destroyApp(true);
	}

	/**
	 * One pass of the frame loop on the event thread: it repaints at most every PAINT_FREQ ms,
	 * then queues itself again. A clock that went backwards also repaints. In status 9
	 * lastRepaintTime is stored 70 ms back, so at time 1000 it stores 930 and the next repaint is
	 * due at 1005, which speeds up loading.
	 */
	public void run()
	{
		currentTime = System.currentTimeMillis();
		if (!exitRequested)
		{
			if (currentTime >= lastRepaintTime + PAINT_FREQ ||
				currentTime < lastRepaintTime)
			{
				if (gameStatus == 9)
				{
					lastRepaintTime = System.currentTimeMillis() + 5 - PAINT_FREQ;
				} else
				{
					lastRepaintTime = System.currentTimeMillis();
				}

				repaint();
			}
			Display.getDisplay(RA.m_midlet).callSerially(this);
		} else
		{
			quitGame();
		}
	}

	/**
	 * Pauses on hide. The status goes to 988, keys are cleared so that no key stays held, and the
	 * music stops. Statuses 0 (intro) and 47 (loading) are not paused.
	 */
	protected void hideNotify()
	{
		if (canContinue)
		{
			if (gameStatus != 0 &&
				gameStatus != 47)
			{
				// The interrupted status is kept in phase. canContinue makes this run once; a hide
				// during the intro or loading leaves it set, so later hides still pause.
				canContinue = false;
				phase = gameStatus;

				gameStatus = 988;

				resetKeys();
				stopSound();
			}

		}
	}

	protected void showNotify()
	{
	}

	public static boolean enabled = true;

	static final byte[] typeTable = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};

	static int[] levelData;

	static int scrollStep;

	static int stageIndex;

	static int pageIndex;

	/**
	 * Level indexes that changeStatus(32) may raise bestLevel to.
	 */
	static final byte[] frameDelays = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};

	static int viewWidth = 240;

	static boolean comboActive = false;

	/**
	 * Switches screens: records the old status, resets the frame counters and does the entry work
	 * of the new status. An error in entry work is logged and drawn on screen, and the status
	 * stays switched.
	 */
	static void changeStatus(int status) {
		previousStatus = (byte) gameStatus;
		gameStatus = status;
		animTick = 0;
		angleTicks = 0;
		activeRow = 0;
		// The two loaders (9 and 47) start loadStage again from 0; the wheel (55) keeps the 100%
		// that the loading screen showed.
		if (status == 9 || status == 47)
			loadStage = 0;
		try {
			switch (gameStatus) {
			// Startup: reads saved times, scores, progress, user info and share data, the soft-key
			// label images, the strings and the sine table, then the /a animation table, and
			// finally loads the menu sheet.
			case 0:
				loadPlayTime();
				loadRecords("lscore", topScores);
				loadRecords("wscore", allScores);
				loadLevelProgress();
				loadWebInfo();
				loadShareRecords();
				// hiScore is the numeric part after the three initials, so "AAA000100" gives 100.
				hiScore = Integer.parseInt(topScores[4].substring(3));
				buttonImage = Image.createImage("/button.png");
				buttonBgImage = Image.createImage("/buttonBg.png");
				loadStrings();
				RA.m_game.loadConfig();
				// Read the resource table: flags and level masks first, then offsets or data
				resourceStream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
				// /a starts with a u16 entry count, then one flag byte and one 8-byte level mask
				// per entry, then per entry either an int for a shared entry or a u16 followed by
				// the set's own data.
				entryCount = resourceStream.readUnsignedShort();
				entryFlags = new byte[entryCount];
				AnimationSet.levelMasks = new long[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryFlags[i] = resourceStream.readByte();
					AnimationSet.levelMasks[i] = resourceStream.readLong();
				}
				animationSets = new AnimationSet[entryCount];
				AnimationSet.offsets = new int[entryCount];
				for (int i = 0; i < entryCount; i++) {
					if ((entryFlags[i] & 128) != 0) {
						// Entry shares the data of an earlier one
						animationSets[i] = animationSets[entryFlags[i] & 0x7f];
						AnimationSet.offsets[i] = resourceStream.readInt();
					} else {
						resourceStream.readUnsignedShort();
						AnimationSet shell = new AnimationSet();
						animationSets[i] = shell;
						shell.load(resourceStream, i);
						AnimationSet.offsets[i] = shell.dataSize;
					}
				}
				resourceStream.close();
				resourceStream = null;
				loadSpriteSheet(51, true);
				animationSets[51].sprite = sprites[51];
				break;
			// Sound prompt screen: frees the map images and loads the panel frames and title
			// images. loopMusic makes the later load end on the title screen.
			case 2:
				releaseMapImages();
				if (boardFrames == null) {
					boardFrames = new Image[5];
					for (int i = 0; i < boardFrames.length; i++) {
						boardFrames[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i).append(".png").toString());
					}
				}
				loopMusic = true;
				loadTitleImages();
				break;
			// Help panels: the text starts just below the panel (scrollPos = panelY +
			// panelHeight), and both fade flags clear so the fade runs from the start.
			case 6:
			case 22:
				panelWidth = 130;
				panelHeight = 160;
				panelX = 55;
				panelY = 120;
				scrollPos = panelY + panelHeight;
				scrollLine = 0;
				lineCount = 0;
				fadeInDone = false;
				dragging = false;
				break;
			// Main menu: loads the two menu highlight images if missing, and resets the score, the
			// fades and the ranking view.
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
				// Keeps menuSelection only when coming from status 4.
				if (previousStatus != 4)
					menuSelection = 0;
				allowContinue = true;
				rankScroll = 0;
				currentText = savedPhone;
				fadeInDone = false;
				dragging = false;
				Actor.score = 0;
				break;
			// Level select. A selection of 0 jumps to bestLevel, and either the selection or
			// bestLevel at the last level puts the selection on the last level; with 25 levels and
			// bestLevel 24, level 24 is selected.
			case 8:
				Actor.score = 0;
				panelTitleRow = -1;
				if (selectedLevel == 0) {
					selectedLevel = (byte) bestLevel;
				} else if (selectedLevel >= levelCount - 1 || bestLevel >= levelCount - 1) {
					selectedLevel = (byte) (levelCount - 1);
				}
				dragging = false;
				break;
			// Level loading: reloads the chapter map image and lays the level-name panel under it,
			// ending 30 pixels above the bottom of the screen.
			case 9:
				panelTitleRow = -1;
				comboCount = 0;
				loadingImages = null;
				loadLoadingRes();
				panelWidth = 210;
				panelX = 20;
				panelY = barImage.getHeight() + 10;
				panelHeight = 320 - panelY - 30;
				autoScrollY = panelY;
				scrollPos = panelY;
				bossPhaseTime = -1;
				break;
			case 31:
			case 41:
				busy = 0;
				fadeInDone = false;
				dragging = false;
				break;
			// Level cleared: the results rows are trimmed, progress is advanced and saved.
			case 32: {
				if (!Actor.isBoss(speciesTable[0][0])) {
					// Drop the entries whose count is still zero
					short[][] temp = new short[5][3];
					int counter = 0;
					for (int i = 0; i < speciesCount; i++) {
						if (speciesTable[i][2] != 0) {
							temp[counter] = speciesTable[i];
							counter++;
						}
					}
					speciesCount = counter;
					speciesTable = temp;
				}
				// bestLevel moves to the first frameDelays entry above it. With bestLevel 4, the
				// entries 2, 3 and 4 are skipped and 8 is taken; at 24 no entry is larger and it
				// stays.
				if (levelIndex >= bestLevel && bestLevel < levelCount) {
					for (int i = 0; i < frameDelays.length; i++) {
						if (frameDelays[i] > bestLevel) {
							bestLevel = frameDelays[i];
							break;
						}
					}
				}
				// Both the selection and the level move on before saving, so status 9 next loads
				// the following level.
				selectedLevel++;
				levelIndex++;
				saveLevel();
				break;
			}
			case 40:
				Actor.startEnding();
				break;
			// Loading from the title: frees the level-select images and the level, loads the title
			// images and ends any section.
			case 47:
				panelTitleRow = -1;
				levelSelectImages = null;
				unloadLevel(true);
				loadTitleImages();
				active = false;
				comboCount = 0;
				break;
			case 53:
				// The initials caret; the phone number entry (59) leaves caretPos up to 10.
				caretPos = 0;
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

	/**
	 * Adds one to the count of every speciesTable row whose slot equals id.
	 */
	static void countEaten(int id) {
		for (int i = 0; i < speciesCount; i++) {
			if (speciesTable[i][0] == id) {
				speciesTable[i][2]++;
			}
		}
	}

	/**
	 * Loads the combo images once, reads each species' size threshold, points the HUD sets at
	 * their sheets, then bubble-sorts the rows by threshold so that icons unlock from left to
	 * right.
	 */
	static void prepareHud() {
		if (comboDigits == null) {
			try {
				comboDigits = Image.createImage("/combo_shuzi.png");
				comboCross = Image.createImage("/x.png");
			} catch (IOException e) {
			}
		}
		for (int i = 0; i < speciesCount; i++) {
			// The threshold is column 8 of fishStats row slot - 8, so slot 8, the /e1 sheet, reads
			// row 0.
			speciesTable[i][1] = (byte) Actor.fishStats[speciesTable[i][0] - 8][8];
			animationSets[speciesTable[i][0]].sprite = sprites[speciesTable[i][0]];
		}
		animationSets[48].sprite = sprites[48];
		animationSets[0].sprite = sprites[0];
		// Bubble sort the entries by their threshold
		for (int i = 0; i < speciesCount; i++) {
			for (int j = 0; j < speciesCount - i - 1; j++) {
				if (speciesTable[j][1] > speciesTable[j + 1][1]) {
					short[] tmp = speciesTable[j + 1];
					speciesTable[j + 1] = speciesTable[j];
					speciesTable[j] = tmp;
				}
			}
		}
	}

	/**
	 * Places a marker for each threshold of the level except the first and the last, on a bar
	 * barUnit pixels long starting at x 28.
	 */
	static void computeGrowthMarkers() {
		barUnit = animationSets[48].frameWidth(3) - 4;
		growthMarkerXs = new short[Actor.growthThresholds[levelIndex].length - 2];
		for (int i = 1; i < Actor.growthThresholds[levelIndex].length - 1; i++) {
			// Multiplies before dividing to keep precision. With threshold 50, barUnit 180 and growthGoal
			// 100 the marker sits at 28 + 90, less half the marker width.
			growthMarkerXs[i - 1] = (short) (28 + Actor.growthThresholds[levelIndex][i] * barUnit / Actor.growthGoal - animationSets[48].frameWidth(15) / 2);
		}
	}

	/**
	 * Draws the HUD over the world; during a section it draws nothing.
	 */
	static void drawHud() {
		painting = true;
		if (active) {
			return;
		}
		// The score is right-aligned at x 235.
		drawNumber(numberImage, Actor.score, 235, 3, 1, 1, screenGraphics);
		// Species icons go every 25 pixels from x 37 and show only once the player's size reaches
		// their threshold; prepareHud's sort makes them appear left to right.
		for (int x = 37, i = 0; i < speciesCount; i++, x += 25) {
			if (Actor.playerSizes[Actor.player.growthStage] >= speciesTable[i][1]) {
				animationSets[speciesTable[i][0]].draw(0, 0, x, 10, false, false);
			}
		}
		screenGraphics.setColor(65312);
		if (isSliderMode) {
			animationSets[48].draw(0, 18, 26, 16, false, false);
			int trackLength = animationSets[48].frameWidth(18) - 3, knobX = 26;
			switch (scrollDirection) {
			case 0:
				// The knob moves by the scroll fraction. With offsetX 100 and map width 440 that
				// is 100 * trackLength / 200, half the track.
				knobX += offsetX * trackLength / (pixelWidths[0] - 240);
				break;
			case 1:
				knobX += (pixelHeights[0] - 320 - offsetY) * trackLength / (pixelHeights[0] - 320);
				break;
			case 2:
				knobX += offsetY * trackLength / (pixelHeights[0] - 320);
				break;
			}
			animationSets[48].draw(0, 19, knobX, 17, false, false);
		} else {
			animationSets[48].draw(0, 3, 26, 16, false, false);
			// Growth bar: Actor.growth is scaled to barUnit pixels, so at half of growthGoal the
			// bar is half full.
			screenGraphics.fillRect(28, 18, Actor.growth * barUnit / Actor.growthGoal, 4);
			for (int i = 0; i < growthMarkerXs.length; i++) {
				animationSets[48].draw(0, 15, growthMarkerXs[i], 17, false, false);
			}
		}
		animationSets[48].draw(0, 4, 185, 18, false, false);
		if (Actor.playerHp != 0) {
			// Drawn red (0xFF0000) when below lowHp.
			if (Actor.playerHp < Actor.lowHp) {
				screenGraphics.setColor(16711680);
			}
			// HP bar scaled to frame 4's width less 4: with a 60-pixel frame and half HP it is 28
			// pixels wide.
			screenGraphics.fillRect(187, 20, Actor.playerHp * (animationSets[48].frameWidth(4) - 4) / Actor.playerMaxHp, 4);
		}
		animationSets[48].draw(0, 2, 227, 17, false, false);

		// eatChain minus one is shown as the combo count.
		int i = Actor.eatChain - 1;
		if (Actor.comboActive && i > 0 && Actor.player.comboTimer != 0) {
			drawNumberReveal(comboDigits, i, 220, 34, 1, 1, screenGraphics);
			int y = 34 + (comboDigits.getHeight() - comboCross.getHeight()) / 2;
			// The clip is a band of height revealHalfHeight * 2 centred on the cross, so the cross opens
			// from its middle as revealHalfHeight grows.
			screenGraphics.setClip(lastDrawX - comboCross.getWidth(), y + (comboCross.getHeight() / 2 - revealHalfHeight),
					comboCross.getWidth(), revealHalfHeight * 2);
			screenGraphics.drawImage(comboCross, lastDrawX - comboCross.getWidth(), y, 20);
		}
		animationSets[48].draw(0, 1, 0, 8, false, false);
		// One life icon every 10 pixels from x 28.
		for (int x = 28, k = 0; k < Actor.lives; k++) {
			animationSets[48].draw(0, 0, x, 26, false, false);
			x += 10;
		}

		if (Actor.countdownRunning && gameStatus != 32) {
			// The countdown divided by 10 is drawn with align 2, centred on x 120 near the bottom.
			drawNumber(numberImage, Actor.countdown / 10, 120, 290, 1, 2, screenGraphics);
		}
		painting = false;
	}

	static void updateHud() {
	}

	/**
	 * While paused, frames draw nothing, but the loop keeps running.
	 */
	protected void paint(Graphics g) {
		if (!paused) {
			drawGameState(g);
		}
	}
   static short[] rowDirty;
   static int viewX;
   static int viewY;
   static int mapWidth = 31;
   static int menuRows = 4;
   static int revealedCount = 0;
   static int stageScore;
   static int stageBonus;
   /**
    * Pixel arrays read from images for fading. In the main menu the last five slots hold the board
    * frames; the title fade uses its own four-slot layout.
    */
   static int[][] cachedPixels;

   // Draws the current game state and handles its input.
   public void drawGameState(Graphics g) {
      System.out.println("s_gameStatus =" + gameStatus);
      try {
         // The first Graphics passed to paint is kept, and all the static drawing helpers use it
         // on later frames.
         if (screenGraphics == null) {
            screenGraphics = g;
         }

         // One key snapshot per frame, so isKeyPressed reports each edge for one frame.
         updateKeys();
         switch (gameStatus) {
            // Statuses -7, -6 and -5 are the exit and more-games screens; they read lastKeyCode
            // directly.
            case -7:
               drawExitConfirm(g);
               break;
            case -6:
               drawExitMoreGames(g);
               break;
            case -5:
               drawMoreGames(g);
               break;
            case 0:
               drawIntro(g);
               break;
            // Title screen: "press any key" shows when animTick % 10 is 3 to 9, and any key starts
            // the menu music and opens the main menu.
            case 1:
               g.drawImage(titleBgImage, 0, 0, 20);
               g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2 - 3, 5, 20);
               if (animTick % 10 > 2) {
                  g.drawImage(anykeyImage,
                        240 - anykeyImage.getWidth() >> 1,
                        296 + (loadingImages[1].getHeight() - anykeyImage.getHeight()) / 2, 20);
               }
               if (anyKeyPressed()) {
                  stopSound();
                  playTrack(0, -1);
                  changeStatus(7);
               }
               break;
            // Sound question: the right soft key turns sound off, and the left soft key sets level
            // 2. Both go on to loading.
            case 2:
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(16777215);
               drawMessage((byte) 6);
               drawSoftKeys(alignTop, alignLeft);
               // Choosing 131072 turns sound off (level 0). Choosing 65536 sets level 2.
               // soundEnabled is set together with soundLevel and later decides whether playTrack
               // runs on leaving the results screen.
               if (isKeyPressed(131072)) {
                  soundEnabled = false;
                  soundLevel = 0;
                  changeStatus(47);
               } else {
                  if (isKeyPressed(65536)) {
                     soundEnabled = true;
                     soundLevel = 2;
                     changeStatus(47);
                  }
               }
               break;
            // Exit confirmation, drawn over the main menu or the game depending on previousStatus.
            // The left soft key or fire quits, and the right soft key returns.
            case 4:
               resetClip();
               if (previousStatus == 7) {
                  g.drawImage(menuBgImage, 0, 0, 20);
                  g.drawImage(titleImage, 117, 5, 17);
                  titleAnimTick = 0;
                  animateMenuButtons();
               } else {
                  paintWorld(g);
                  drawHud();
               }
               drawMessage((byte) 5);
               drawSoftKeys(alignTop, alignLeft);
               if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                  quitGame();
               } else {
                  if (isKeyPressed(131072)) {
                     playTrack(0, -1);
                     // previousStatus is used as a status number here and in screens 7 and 8, so it
                     // holds the screen to return to.
                     changeStatus(previousStatus);
                  }
               }
               break;
            // Back-to-title confirmation over the game. The left soft key or fire reloads from the
            // title (47), and the right soft key returns to the in-game menu.
            case 5:
               resetClip();
               paintWorld(g);
               drawHud();
               drawMessage((byte) 7);
               drawSoftKeys(alignTop, alignLeft);
               if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                  changeStatus(47);
               } else {
                  if (isKeyPressed(131072)) {
                     playTrack(0, -1);
                     changeStatus(11);
                  }
               }
               break;
            // Help panels in two phases. While dragging is clear the old screen fades out; once it
            // is set, the panel frames fade in from cached pixels, then the text shows and
            // scrolls.
            case 6:
            case 22:
               g.drawImage(menuBgImage, 0, 0, 20);
               paintWorld(g);
               updateFrame();
               g.drawImage(titleImage, 117, 5, 17);

               if (!dragging) {
                  fadeAlpha -= 40;
                  if (fadeAlpha < 0) {
                     fadeAlpha = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                     drawMenuHighlight(g, menuSelection);
                  }

                  if (dragging) {
                     break;
                  }
                  animateMenuButtons();
                  drawSoftKeys(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && fadeAlpha > 215) {
                     animationSets[51].sprite = sprites[51];

                     // This runs only on the last frame of the fade-in, when fadeAlpha is 240
                     // before the step. It reloads the board frames from resources, so the faded
                     // copies made below are replaced by full images before fadeInDone is set.
                     for (int i = 0; i < boardFrames.length; i++) {
                        boardFrames[i] = Image.createImage("/menu_board_" + i + ".png");
                     }

                     drawFrame(30, 100, 180, 200);
                     drawSoftKeys(alignCenter, alignRight);
                  }

                  if (!fadeInDone) {
                     fadeAlpha += 40;
                     if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                        scrollLine = 0;
                        scrollPos = panelY + panelHeight;
                        fadeInDone = true;
                        break;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                     }

                     for (int i = 0; i < boardFrames.length; i++) {
                        int width = boardFrames[i].getWidth();
                        int height = boardFrames[i].getHeight();
                        // Each step rebuilds the board frames from the cached source pixels at the
                        // current alpha, so fading never compounds.
                        boardFrames[i] = Actor
                              .fadedImage(cachedPixels[cachedPixels.length - 5 + i], width, height, fadeAlpha);
                     }

                     drawFrame(30, 100, 180, 200);
                     drawSoftKeys(alignCenter, alignRight);
                  } else {
                     drawFrame(30, 100, 180, 200);
                     drawText(dialogText[lastSelection - 4], null, true, 65280, g);
                     drawSoftKeys(alignCenter, alignRight);
                  }
               }

               // scrollPos moves toward panelY - scrollLine * scrollUnit by one scrollUnit per
               // frame and is clamped so it never overshoots. scrollUnit must be non-zero for the
               // key steps below.
               if (scrollPos < panelY - scrollLine * scrollUnit) {
                  scrollPos += scrollUnit;
                  if (scrollPos > panelY - scrollLine * scrollUnit) {
                     scrollPos = panelY - scrollLine * scrollUnit;
                  }
               } else if (scrollPos > panelY - scrollLine * scrollUnit) {
                  scrollPos -= scrollUnit;
                  if (scrollPos < panelY - scrollLine * scrollUnit) {
                     scrollPos = panelY - scrollLine * scrollUnit;
                  }
               }

               // Keys act only after both fades. The right soft key goes back to the main menu,
               // and down and up page by three quarters of a panel.
               if (dragging && fadeInDone) {
                  if (isKeyPressed(131072)) {
                     fadeAlpha = 0;
                     changeStatus(7);
                     System.out.println("ssssssssssssssss");
                  } else if (isKeyPressed(2) && scrollLine < lineCount - panelHeight / scrollUnit) {
                     // The step uses integer math from left to right. For example, panelHeight 100
                     // and scrollUnit 10 give 10 * 3 / 4 = 7. The compound assignment narrows the
                     // result into the byte scrollLine.
                     scrollLine += panelHeight / scrollUnit * 3 / 4;
                  } else if (isKeyPressed(1) && scrollLine > 0) {
                     scrollLine -= panelHeight / scrollUnit * 3 / 4;
                  }
               }
               break;
            // Main menu. The actorFlags sequence is checked first. Coming back from status 4 skips
            // the fades; otherwise previousStatus picks which screen fades out, and then the menu
            // fades in.
            case 7:
               if (isKeyPressed(actorFlags[pendingScreen])) {
                  ++pendingScreen;
                  if (pendingScreen >= 4) {
                     soundPlaying = true;
                     pendingScreen = 0;
                  }
               }

               if (previousStatus == 4) {
                  dragging = true;
                  fadeInDone = true;
               }

               if (!dragging) {
                  switch (previousStatus) {
                     case 1:
                     case 47: {
                        // Coming from the title or the loader, the title picture, its strip and
                        // the press-any-key image fade out over the menu.
                        if (cachedPixels == null) {
                           // Title fade layout: slot 0 is titleBgImage, 1 is loadingImages[0], 2 is
                           // loadingImages[1] and 3 is anykeyImage. Each slot is read from its
                           // image once, on first use.
                           cachedPixels = new int[4][];
                        }

                        g.drawImage(menuBgImage, 0, 0, 20);
                        paintWorld(g);
                        updateFrame();
                        g.drawImage(titleImage, 117, 5, 17);
                        fadeAlpha -= 40;
                        if (fadeAlpha < 0) {
                           fadeAlpha = 0;
                           dragging = true;
                           cachedPixels = null;
                           break;
                        }

                        int width = menuBgImage.getWidth();
                        int height = menuBgImage.getHeight();
                        if (bgPixels == null) {
                           bgPixels = new int[width * height];
                           menuBgImage.getRGB(bgPixels, 0, width, 0, 0, width, height);
                        }

                        int titleWidth = titleImage.getWidth();
                        int titleHeight = titleImage.getHeight();
                        if (logoPixels == null) {
                           logoPixels = new int[titleWidth * titleHeight];
                           titleImage.getRGB(logoPixels, 0, titleWidth, 0, 0, titleWidth, titleHeight);
                        }

                        int titleBgWidth = titleBgImage.getWidth();
                        int titleBgHeight = titleBgImage.getHeight();
                        if (cachedPixels[0] == null) {
                           cachedPixels[0] = new int[titleBgWidth * titleBgHeight];
                           titleBgImage.getRGB(cachedPixels[0], 0, titleBgWidth, 0, 0, titleBgWidth, titleBgHeight);
                        }

                        g.drawImage(Actor.fadedImage(cachedPixels[0], titleBgWidth, titleBgHeight, fadeAlpha), 0, 0, 20);
                        if (previousStatus == 47) {
                           int stripWidth = loadingImages[1].getWidth();
                           int stripHeight = loadingImages[1].getHeight();
                           if (cachedPixels[2] == null) {
                              cachedPixels[2] = new int[stripWidth * stripHeight];
                              loadingImages[1].getRGB(cachedPixels[2], 0, stripWidth, 0, 0, stripWidth, stripHeight);
                           }

                           // loadingImages[1] is replaced by its faded copy. cachedPixels[2] keeps
                           // the source pixels, so the next step still fades from the original.
                           loadingImages[1] = Actor.fadedImage(cachedPixels[2], stripWidth, stripHeight, fadeAlpha);
                           g.setClip(26, 296, 188, loadingImages[1].getHeight());

                           for (int i = 0; i < 188 / loadingImages[1].getWidth() + 2; i++) {
                              g.drawImage(loadingImages[1], 26 + i * loadingImages[1].getWidth(), 296, 20);
                           }

                           resetClip();
                           int barFrameWidth = loadingImages[0].getWidth();
                           int barFrameHeight = loadingImages[0].getHeight();
                           if (cachedPixels[1] == null) {
                              cachedPixels[1] = new int[barFrameWidth * barFrameHeight];
                              loadingImages[0].getRGB(cachedPixels[1], 0, barFrameWidth, 0, 0, barFrameWidth, barFrameHeight);
                           }

                           g.drawImage(Actor.fadedImage(cachedPixels[1], barFrameWidth, barFrameHeight, fadeAlpha),
                                 240 - loadingImages[0].getWidth() >> 1, 288, 20);
                           break;
                        }

                        int anykeyWidth = anykeyImage.getWidth();
                        int anykeyHeight = anykeyImage.getHeight();
                        if (cachedPixels[3] == null) {
                           cachedPixels[3] = new int[anykeyWidth * anykeyHeight];
                           anykeyImage.getRGB(cachedPixels[3], 0, anykeyWidth, 0, 0, anykeyWidth, anykeyHeight);
                        }

                        g.drawImage(Actor.fadedImage(cachedPixels[3], anykeyWidth, anykeyHeight, fadeAlpha),
                              240 - anykeyImage.getWidth() >> 1,
                              296 + (loadingImages[1].getHeight() - anykeyImage.getHeight()) / 2, 20);
                        break;
                     }
                     // Coming back from another menu screen, its panel is drawn, then the menu
                     // background fades in over the panel area.
                     case 6:
                     case 8:
                     case 22:
                     case 31:
                     case 41:
                     case 59: {
                        if (previousStatus != 6 && previousStatus != 22) {
                           if (previousStatus == 8) {
                              drawLevelSelect();
                              drawSoftKeys(alignBottom, alignRight);
                           } else if (previousStatus == 31) {
                           }
                        } else {
                           g.drawImage(menuBgImage, 0, 0, 20);
                           paintWorld(g);
                           updateFrame();
                           g.drawImage(titleImage, 117, 5, 17);
                           drawFrame(30, 100, 180, 200);
                           drawText(dialogText[lastSelection - 4], null, true, 65280, g);
                           drawSoftKeys(alignCenter, alignRight);
                        }

                        if (!dragging && fadeAlpha > 215) {
                           g.drawImage(menuBgImage, 0, 0, 20);
                           paintWorld(g);
                           updateFrame();
                           g.drawImage(titleImage, 117, 5, 17);
                        }

                        fadeAlpha += 40;
                        if (fadeAlpha > 255) {
                           fadeAlpha = 0;
                           dragging = true;
                           // The fade-in ends by resetting fadeAlpha to 0, not clamping it to
                           // 255. The next frame takes the dragging branch, which fades the menu
                           // in from 0.
                           if (panelTitleRow == -1 || panelTitleRow == 0 || panelTitleRow != 5) {
                           }
                           break;
                        }

                        int width = menuBgImage.getWidth();
                        int height = menuBgImage.getHeight();
                        if (previousStatus != 8) {
                           g.setClip(30, 90, 180, 210);
                        }

                        g.drawImage(Actor.fadedImage(bgPixels, width, height, fadeAlpha), 0, 0, 20);
                        resetClip();
                        if (previousStatus == 8) {
                           int titleWidth = titleImage.getWidth();
                           int titleHeight = titleImage.getHeight();
                           g.drawImage(Actor.fadedImage(logoPixels, titleWidth, titleHeight, fadeAlpha), 117, 5, 17);
                           break;
                        }
                        g.drawImage(titleImage, 117, 5, 17);
                        break;
                     }
                     default:
                        break;
                  }
               } else {
                  // Fade-in phase. The title images are released, and on first entry cachedPixels
                  // is sized for the menu sheet frames plus the five board frames, whose pixels
                  // are read now.
                  releaseTitleImages();
                  g.drawImage(menuBgImage, 0, 0, 20);
                  paintWorld(g);
                  updateFrame();
                  g.drawImage(titleImage, 117, 5, 17);
                  if (!fadeInDone && fadeAlpha > 215) {
                     animationSets[51].sprite = sprites[51];
                     animateMenuButtons();
                     drawSoftKeys(alignBottom, alignCenter);
                  }

                  if (!fadeInDone) {
                     if (cachedPixels == null) {
                        cachedPixels = new int[sprites[51].frames.length + boardFrames.length][];

                        for (int i = 0; i < cachedPixels.length - 6; i++) {
                           int width = sprites[51].frames[i].getWidth();
                           int height = sprites[51].frames[i].getHeight();
                           cachedPixels[i] = new int[width * height];
                        }

                        for (int i = 0; i < boardFrames.length; i++) {
                           int width = boardFrames[i].getWidth();
                           int height = boardFrames[i].getHeight();
                           cachedPixels[cachedPixels.length - 5 + i] = new int[width * height];
                           boardFrames[i].getRGB(cachedPixels[cachedPixels.length - 5 + i], 0, width, 0, 0, width, height);
                        }
                     }

                     fadeAlpha += 40;
                     if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                        fadeInDone = true;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                        drawMenuHighlight(g, menuSelection);
                     }
                     if (fadeInDone) {
                        break;
                     }
                  }
                  animateMenuButtons();
                  drawMenuHighlight(g, menuSelection);
               }

               // Menu keys act only once both fades are done.
               if (dragging && fadeInDone) {
                  handleMenuNavigation(menuButtonCount);
                  handleMenuSelect(menuSelection);
               }
               break;
            // Level select. Right and left move the selection within 0..bestLevel and end the
            // frame. The left soft key, key 5 or fire starts the level with five lives, and the
            // right soft key goes back.
            case 8:
               if (previousStatus == 7) {
                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }
               }

               drawLevelSelect();
               drawSoftKeys(alignBottom, alignRight);
               if (!dragging && previousStatus == 7) {
                  fadeAlpha -= 40;
                  if (fadeAlpha < 0) {
                     fadeAlpha = 0;
                     dragging = true;
                  }

                  g.drawImage(Actor.fadedImage(bgPixels, 240, 320, fadeAlpha), 0, 0, 20);
                  int width = titleImage.getWidth();
                  int height = titleImage.getHeight();
                  g.drawImage(Actor.fadedImage(logoPixels, width, height, fadeAlpha), 117, 5, 17);

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateMenuButtons();
               }

               if (isKeyPressed(8) && selectedLevel < bestLevel) {
                  ++selectedLevel;
                  break;
               }

               if (isKeyPressed(4) && selectedLevel > 0) {
                  --selectedLevel;
                  break;
               }

               if (!isKeyPressed(65536) && !isKeyPressed(512) && !isKeyPressed(1048576)) {
                  if (isKeyPressed(131072)) {
                     if (previousStatus == 7) {
                        changeStatus(7);
                     } else {
                        changeStatus(47);
                     }
                  }
               } else {
                  stopSound();
                  levelIndex = selectedLevel;
                  Actor.lives = 5;
                  changeStatus(9);
               }
               break;
            // Level loading runs one updateLoad step per frame.
            case 9: {
               drawLoading();
               updateLoad();
               break;
            }
            // Gameplay. animTarget is 7, so a right soft key event opens the in-game menu.
            case 10:
               if (animTarget == Math.abs(lastKeyCode)) {
                  stopSound();
                  changeStatus(11);
                  playTrack(0, -1);
               }

               updateFrame();
               g.setColor(0);
               g.setClip(0, 0, 240, 320);
               g.fillRect(0, 0, 240, 320);
               paintWorld(g);
               updateHud();
               drawHud();
               if (!active) {
                  g.drawImage(cursorImage, 238, 318, 40);
               }
               break;

            // In-game menu over the frozen game: five rows cut from gameImage with arrow cursors
            // on both sides, the volume control while isEditing, or help while hasMessage.
            case 11: {
               paintWorld(g);
               drawHud();
               int rowHeight = gameImage.getHeight() / 5;
               drawFrame(30, 50, 180, 220);
               if (hasMessage) {
                  drawHelp(g);
                  break;
               }
               // Rows alternate between x 110 and 130 and are 30 pixels apart; the arrows sit 42
               // pixels out on either side and bob by animStep.
               if (!isEditing) {
                  g.drawImage(cursorImage,
                        110 + 20 * (menuSelection % 2) + 32 + 10 + animStep, 100 + 30 * menuSelection + 2, 20);
                  g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2,
                        110 + 20 * (menuSelection % 2) - 32 - cursorImage.getWidth() - 10 - animStep,
                        100 + 30 * menuSelection + 2, 20);
                  if (angleTicks % 4 < 2) {
                     ++animStep;
                     if (animStep >= 2) {
                        animStep = 0;
                     }
                  }

                  for (int i = 0; i < 5; i++) {
                     screenGraphics.drawRegion(gameImage, 0, i * rowHeight, gameImage.getWidth(), rowHeight, 0,
                           110 + 20 * (i % 2), 100 + 30 * i, 17);
                  }

                  resetClip();
                  drawSoftKeys(alignBottom, alignRight);

               } else {
                  g.drawRegion(doorImage, 0, 0, doorImage.getWidth(), 15, 0, 45, 130, 20);

                  for (int i = 0; i < 5; i++) {
                     if (i <= soundLevel) {
                        g.drawImage(levelSelectImages[4], 71 + i * 25, 170, 3);
                     } else {
                        g.drawImage(levelSelectImages[2], 71 + i * 25, 170, 3);
                     }
                  }

                  drawSoftKeys(alignCenter, alignRight);
               }

               resetClip();
               handleMenuNavigation(controlCodes.length);
               handleMenuSelect(menuSelection);
               break;
            }
            // Story pages. A confirm key first sets isVictory, then each press turns a page, and
            // after the last page play starts with the level track.
            case 16:
               paintWorld(g);
               drawStory();
               if (isKeyPressed(1180160)) {
                  if (!isVictory && !hasSaved) {
                     isVictory = true;
                     break;
                  }
                  ++activeRow;
                  if (activeRow > creditLines.length - 1) {
                     --activeRow;
                     hasSaved = true;
                     changeStatus(10);
                     Actor.storyActive = false;
                     isVictory = false;
                     playTrack(1, -1);
                  }
               }
               break;
            // Settings (31) and rankings (41), with the same two-phase fade as the help panels.
            case 31:
            case 41: {
               String[] scores = null;
               g.drawImage(menuBgImage, 0, 0, 20);
               paintWorld(g);
               updateFrame();
               g.drawImage(titleImage, 117, 5, 17);
               if (!dragging) {
                  fadeAlpha -= 40;
                  if (fadeAlpha < 0) {
                     fadeAlpha = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateMenuButtons();
                  drawSoftKeys(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && fadeAlpha > 215) {
                     animationSets[51].sprite = sprites[51];

                     for (int i = 0; i < boardFrames.length; i++) {
                        boardFrames[i] = Image.createImage("/menu_board_" + i + ".png");
                     }

                     drawFrame(30, 100, 180, 200);
                     drawSoftKeys(alignCenter, alignRight);
                  }

                  if (!fadeInDone) {
                     fadeAlpha += 40;
                     if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                        fadeInDone = true;
                        menuSelection = 0;
                        break;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                     }

                     for (int i = 0; i < boardFrames.length; i++) {
                        int width = boardFrames[i].getWidth();
                        int height = boardFrames[i].getHeight();
                        boardFrames[i] = Actor
                              .fadedImage(cachedPixels[cachedPixels.length - 5 + i], width, height, fadeAlpha);
                     }

                     drawFrame(30, 100, 180, 200);
                     if (gameStatus == 31) {
                        drawSoftKeys(alignCenter, alignRight);
                     } else {
                        drawSoftKeys(alignCenter, alignRight);
                     }
                  } else if (gameStatus == 31) {
                     drawFrame(30, 100, 180, 200);
                     drawSoftKeys(alignCenter, alignRight);
                     g.setColor(16777215);
                     g.drawRect(50, 195, 140, 26);
                     g.drawRect(51, 196, 138, 24);
                     g.setColor(10053222);
                     g.fillRect(52, 197, 137, 23);

                     // The caret is kept within the trimmed number.
                     if (caretPos > currentText.trim().length()) {
                        caretPos = currentText.trim().length();
                     }

                     if (menuSelection == 1 && animTick % 4 < 2) {
                        g.setColor(14086786);
                        g.fillRect(59 + caretPos * 11, 234, 11, 10);
                     }
                     // the phone number, one 11-pixel cell a digit under the caret
                     drawCharSprites(gemImages[1], 10, currentText.trim(), '0', 59, 234, 11, 0);

                     int rowOffset = 40;
                     g.drawRegion(doorImage, 0, 0, doorImage.getWidth(), 15, 0, 45, 130 + rowOffset, 20);

                     for (int i = 0; i < 5; i++) {
                        if (i <= soundLevel) {
                           g.drawImage(levelSelectImages[4], 71 + i * 25, 168 + rowOffset, 3);
                        } else {
                           g.drawImage(levelSelectImages[2], 71 + i * 25, 168 + rowOffset, 3);
                        }
                     }

                     if (isBuffered && menuSelection == 1) {
                        drawHintPopup(136);
                        if (noticeTicks > 20 || anyKeyPressed()) {
                           isBuffered = false;
                           noticeTicks = 0;
                           break;
                        }
                     }
                  } else {
                     drawFrame(30, 100, 180, 200);

                     g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 30,
                           130, 20);
                     int nameLength;
                     int rowHeight;
                     if (allowContinue) {
                        panelTitleRow = 1;
                        scores = topScores;
                        nameLength = 3;
                        rowHeight = 25;
                        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 85, 130, 20);
                        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 140, 130, 20);
                     } else {
                        panelTitleRow = 0;
                        scores = allScores;
                        nameLength = 4;
                        rowHeight = 20;
                        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 75, 130, 20);
                        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 3, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 135, 130, 20);
                     }

                     if (cursorEnabled) {
                        drawSoftKeys(btnAccept, alignRight);
                     } else {
                        drawSoftKeys(alignCenter, alignRight);
                     }

                     g.setClip(45, 160, 190, 125);

                     // Rows rankScroll to rankScroll + 4 are drawn, 25 pixels apart on the local
                     // list and 20 on the online list.
                     for (int row = rankScroll; row < rankScroll + 5; row++) {
                        drawCharSprites(numberImage, 10, Integer.toString(row + 1), '0', 65,
                              160 + (row - rankScroll) * rowHeight, 11, 1);
                        String scoreText = Integer.toString(Integer.parseInt(scores[row].substring(nameLength)));
                        drawCharSprites(gemImages[1], 10, scoreText, '0', 135,
                              160 + (row - rankScroll) * rowHeight, 10, 1);
                        String nameText = scores[row].substring(0, nameLength);
                        if (!nameText.equals("XXXX")) {
                           if (allowContinue) {
                              drawCharSprites(gemImages[2], 27, nameText, 'A', 153,
                                    160 + (row - rankScroll) * rowHeight, 10, 0);
                           } else {
                              drawCharSprites(gemImages[1], 10, nameText, '0', 150,
                                    160 + (row - rankScroll) * rowHeight, 11, 0);
                           }
                        }
                     }

                     if (!allowContinue) {
                        g.setColor(10053222);
                        g.fillRect(37, 165 + 5 * rowHeight, 163, 20);
                        drawCharSprites(numberImage, 10, defaultPlayerName, '0', 45, 170 + 5 * rowHeight, 10, 0);
                        // The player's own line shows the best local score.
                        String userScore = Integer.toString(Integer.parseInt(topScores[0].substring(3)));
                        drawCharSprites(gemImages[1], 10, userScore, '0', 135, 170 + 5 * rowHeight, 10, 1);
                        // The player's own line shows the last four characters of savedPhone, and
                        // only once it no longer starts with a space.
                        if (!savedPhone.startsWith(" ")) {
                           drawCharSprites(gemImages[1], 10, savedPhone.substring(savedPhone.length() - 4),
                                 '0', 150, 170 + 5 * rowHeight, 11, 0);
                        }
                     }

                     resetClip();
                     if (isDirty) {
                        drawHintPopup(135);
                        if (noticeTicks > 20 || anyKeyPressed()) {
                           isDirty = false;
                           noticeTicks = 0;
                           break;
                        }
                     }
                  }
               }

               drawMessage(busy);
               // Keys act only after the fades, with no message and no notice showing.
               if (dragging && fadeInDone && busy == 0 && (gameStatus != 41 || !isDirty) && (gameStatus != 31 || menuSelection != 1 || !isBuffered)) {
                  if (isKeyPressed(131072)) {
                     fadeAlpha = 0;
                     changeStatus(7);
                  }

                  // In settings, right and left change the volume, left at 0 turns sound off, and
                  // down enters the number field.
                  if (gameStatus == 31) {
                     if (menuSelection == 0) {
                        if (isKeyPressed(8)) {
                           soundEnabled = true;
                           ++soundLevel;
                           soundLevel = soundLevel > 4 ? 4 : soundLevel;
                           playTrack(0, -1);
                        } else if (isKeyPressed(4)) {
                           if (soundLevel > 0) {
                              --soundLevel;
                           } else {
                              soundLevel = 0;
                              soundEnabled = false;
                           }

                           playTrack(0, -1);
                        } else if (isKeyPressed(2)) {
                           // Down enters the phone number field; handleKey's up key leaves it.
                           menuSelection = 1;
                           inputActive = true;
                        }
                     }
                  } else if (gameStatus == 41 && cursorEnabled) {
                     if (isKeyPressed(8) || isKeyPressed(4)) {
                        rankScroll = 0;
                        allowContinue = !allowContinue;
                     } else if (isKeyPressed(1) || isKeyPressed(2)) {
                        // On the ten-entry list this flips rankScroll between 0 and 5; on a
                        // five-entry list it stays 0.
                        rankScroll = (byte) (scores.length - 5 - rankScroll);
                     } else if (isKeyPressed(65536)) {
                        RankingClient client = new RankingClient(41);
                        RankingClient.task = 3;
                        client.start();
                        busy = 1;
                     }
                  }
               }
               break;
            }
            // Level results. The eaten species are revealed one per effect animation, then the
            // level and total scores appear. The left soft key continues, and the right soft key
            // goes to level select.
            case 32: {
               paintWorld(g);
               drawHud();
               screenGraphics.setClip(0, 0, 240, 320);
               int pieceX = 65;
               int pieceY = 100;
               drawFrame(30, 60, 180, 200);

               // Two layouts exist, chosen by whether the first speciesTable row's slot is filled. The
               // totals move to match.
               if (Actor.isBoss(speciesTable[0][0])) {
                  pieceX = 120;
                  pieceY = 120;
               }

               int offY = 30;
               int spacing = 40;
               int drawX = pieceX;
               // effectSprite is null on the screen's first frame, and creating it also resets the
               // reveal count.
               if (effectSprite == null) {
                  effectSprite = Actor.create(41, 6, 0, 0, true);
                  effectSprite.posX = (drawX + offsetX << 8);
                  effectSprite.posY = (pieceY + offY + offsetY << 8);
                  effectSprite.animDone = false;
                  revealedCount = 0;
               }

               // speciesCount must not exceed the five rows of speciesTable.
               for (int i = 0; i < speciesCount; i++) {
                  if (i < revealedCount) {
                     if (Actor.isBoss(speciesTable[0][0])) {
                        animationSets[speciesTable[i][0]].draw(0, 0, drawX, pieceY, false, false);
                        animationSets[40].sprite = sprites[40];
                        animationSets[40].draw(0, 0, 120, pieceY + offY, false, false);
                     } else {
                        animationSets[speciesTable[i][0]].draw(0, 0, drawX - 5, pieceY, false, false);
                        // Under each species the number eaten is drawn.
                        drawNumber(gemImages[1], speciesTable[i][2], drawX - 10, pieceY + offY - 10, 1, 0, screenGraphics);
                     }

                     drawX += spacing;
                  } else if (effectSprite.animDone && revealedCount < speciesCount) {
                     effectSprite.setAnimation(6);
                     effectSprite.posX = (drawX + spacing + offsetX << 8);
                     effectSprite.posY = (pieceY + offsetY << 8);
                     ++revealedCount;
                     break;
                  }
               }

               if (revealedCount < speciesCount) {
                  effectSprite.paint(screenGraphics);
                  effectSprite.tick();
               }

               // Once every row is revealed, the effect is moved far off screen and the totals are
               // drawn.
               if (revealedCount == speciesCount) {
                  effectSprite.posX = -25600;
                  effectSprite.posY = -25600;
                  if (Actor.isBoss(speciesTable[0][0])) {
                     pieceX = 70;
                     pieceY = 100;
                  }

                  animationSets[48].draw(0, 16, pieceX - 12, pieceY + offY * 3, false, false);
                  drawNumber(numberImage, Actor.levelPoints, pieceX + 125, pieceY + offY * 3, 1, 1, screenGraphics);
                  animationSets[48].draw(0, 17, pieceX - 12, pieceY + offY * 4, false, false);
                  drawNumber(numberImage, Actor.totalScore, pieceX + 125, pieceY + offY * 4, 1, 1, screenGraphics);
               }

               resetClip();
               drawSoftKeys(alignBottom, alignRight);
               if (isKeyPressed(65536)) {
                  effectSprite = null;
                  stopSound();
                  // After the last level, the ending plays.
                  if (levelIndex >= levelCount - 1) {
                     changeStatus(40);
                  } else {
                     // After the level equal to Actor.clearRedirectLevel, play continues from
                     // Actor.clearTargetLevel instead.
                     if (levelIndex == Actor.clearRedirectLevel) {
                        levelIndex = Actor.clearTargetLevel;
                     }

                     changeStatus(9);
                  }
               } else if (isKeyPressed(131072)) {
                  effectSprite = null;
                  stopSound();
                  if (soundEnabled) {
                     playTrack(0, -1);
                  }

                  levelSelectImages = null;
                  unloadLevel(true);
                  loadLevelSelectImages();
                  changeStatus(8);
               }
               break;
            }
            // Game over: the curtain runs over the level first, then the game-over screen shows.
            // The left soft key restarts from level select, and the right soft key returns to the
            // title loader.
            case 37:
               if (creditsDone) {
                  paintWorld(g);
                  drawHud();
                  drawCurtain(g, creditsImage);
               } else {
                  g.setColor(0);
                  g.fillRect(0, 0, 240, 320);

                  g.drawImage(creditsImage, 0, 160, 6);
                  g.drawImage(failImage, 120, 50, 17);
                  resetClip();
                  drawSoftKeys(alignBottom, alignRight);
                  if (isKeyPressed(65536)) {
                     stopSound();
                     playTrack(0, -1);
                     levelSelectImages = null;
                     unloadLevel(true);
                     loadLevelSelectImages();
                     changeStatus(8);
                  } else if (isKeyPressed(131072)) {
                     stopSound();
                     changeStatus(47);
                  }
               }
               break;
            // Ending: Actor.tickEnding draws it, and the left soft key returns to the title.
            case 40:
               Actor.tickEnding();
               if (isKeyPressed(65536)) {
                  changeStatus(47);
               }
               break;
            case 46:
               changeStatus(0);
               break;
            // Loading screen from the title. The bar is clipped to loadStage * 188 / 100 pixels,
            // so 50% shows 94, and a strip slides under it by bannerOffset. One load step runs per
            // frame.
            case 47:
               g.drawImage(titleBgImage, 0, 0, 20);
               g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2 - 3, 5, 20);
               g.drawImage(loadingImages[2], 240 - loadingImages[2].getWidth() >> 1, 296, 20);
               g.setClip(26, 296, loadStage * 188 / 100, loadingImages[1].getHeight());

               for (int i = 0; i < loadStage * 188 / 100 / loadingImages[1].getWidth() + 2; i++) {
                  g.drawImage(loadingImages[1], 18 + i * loadingImages[1].getWidth() + bannerOffset, 296, 20);
               }

               bannerOffset = (byte) (bannerOffset + 2);
               if (bannerOffset >= loadingImages[1].getWidth()) {
                  bannerOffset = 0;
               }

               resetClip();
               g.drawImage(loadingImages[0], 240 - loadingImages[0].getWidth() >> 1, 288, 20);
               loadGameResources();
               break;
            case 51:
               paintWorld(g);
               break;
            // Initials entry after game over, drawn once the curtain is done. Keys go to handleKey
            // because inputActive is set every frame.
            case 53:
               if (creditsDone) {
                  paintWorld(g);
                  drawHud();
                  drawCurtain(g, creditsImage);
               } else {
                  g.setColor(0);
                  g.fillRect(0, 0, 240, 320);

                  g.drawImage(creditsImage, 0, 160, 6);
                  g.drawImage(failImage, 120, 50, 17);
                  resetClip();
                  drawSoftKeys(alignBottom, btnEnterPhone);
                  drawCharSprites(coinImage, 27, playerInitials, 'A', 79, 235, 30, 0);

                  if (animTick % 4 < 2) {
                     if (cursorIconImage == null) {
                        cursorIconImage = Image.createImage("/cursor.png");
                     }

                     screenGraphics.drawImage(cursorIconImage, caretPos * 30 + 79, 252, 20);
                  }

                  inputActive = true;
                  ++cameraMode;
                  if (cameraMode > 10) {
                     cameraMode = 0;
                     cursorBlinkPhase = 0;
                  }
               }
               break;
            // Closing wheel over the loading screen. At fadeTimer 0 the screen is covered, and
            // status 57 follows.
            case 55:
               drawLoading();
               drawWheel();
               --fadeTimer;
               if (fadeTimer <= 0) {
                  changeStatus(57);
               }
               break;
            // Opening wheel over the new level. At 20, gameplay starts with the level track.
            case 56:
               paintWorld(g);
               drawWheel();
               ++fadeTimer;
               if (fadeTimer >= 20) {
                  playTrack(1, -1);
                  changeStatus(10);
               }
               break;
            // Black screen. After 10 frames the map table is parsed, the actors are reset and one
            // tick runs before the wheel opens.
            case 57:
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 240, 320);

               if (animTick >= 10) {
                  loadMapTable();
                  actorSlotMap = new short[cellCount];
                  resetGame();
                  updateFrame();
                  changeStatus(56);
               }
               break;
            // High scores after entry. The row equal to the new record blinks: saveScore stored
            // the full record in playerInitials, so equals finds it.
            case 58: {
               paintWorld(g);

               drawFrame(30, 60, 180, 200);
               g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 30, 95,
                     20);
               g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                     gemImages[0].getHeight() / 4, 0, 75, 95, 20);
               g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(),
                     gemImages[0].getHeight() / 4, 0, 140, 95, 20);

               g.setClip(45, 115, 190, 130);
               // only the first matching entry blinks
               int highlightPending = 1;

               for (int i = 0; i < 3; i++) {
                  if (topScores[i].equals(playerInitials) && animTick % 4 < 2 && highlightPending != 0) {
                     g.setColor(10053222);
                     g.fillRect(50, 115 + i * 25, 137, 20);
                     highlightPending = 0;
                  }

                  drawCharSprites(gemImages[1], 10, Integer.toString(i + 1), '0', 65, 120 + i * 25, 10, 1);
                  String scoreText = Integer.toString(Integer.parseInt(topScores[i].substring(3)));
                  String nameText = topScores[i].substring(0, 3);
                  drawCharSprites(gemImages[1], 10, scoreText, '0', 135, 120 + i * 25, 10, 1);
                  drawCharSprites(gemImages[2], 27, nameText, 'A', 153, 120 + i * 25, 10, 0);
               }

               resetClip();
               drawSoftKeys(alignBottom, alignRight);

               if (isKeyPressed(65536)) {
                  stopSound();
                  playTrack(0, -1);
                  levelSelectImages = null;
                  unloadLevel(true);
                  loadLevelSelectImages();
                  changeStatus(8);
                  playerInitials = "AAA";
               } else if (isKeyPressed(131072)) {
                  stopSound();
                  changeStatus(47);
                  playerInitials = "AAA";
               }
               break;
            }
            // Ranking and share screen with the two-phase fade; paintMenuScreen draws the page.
            case 59:
               g.drawImage(menuBgImage, 0, 0, 20);
               paintWorld(g);
               updateFrame();
               g.drawImage(titleImage, 117, 5, 17);
               if (!dragging) {
                  fadeAlpha -= 40;
                  if (fadeAlpha < 0) {
                     fadeAlpha = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateMenuButtons();
                  drawSoftKeys(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && fadeAlpha > 215) {
                     animationSets[51].sprite = sprites[51];

                     drawFrame(30, 100, 180, 200);
                     drawSoftKeys(digitRows, alignRight);
                  }

                  if (!fadeInDone) {
                     fadeAlpha += 40;
                     if (fadeAlpha > 255) {
                        fadeAlpha = 255;
                        fadeInDone = true;
                        menuSelection = 0;
                        break;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                     }

                     for (int i = 0; i < boardFrames.length; i++) {
                        int width = boardFrames[i].getWidth();
                        int height = boardFrames[i].getHeight();
                        boardFrames[i] = Actor.fadedImage(cachedPixels[cachedPixels.length - 5 + i], width, height, fadeAlpha);
                     }

                     drawFrame(30, 100, 180, 200);
                     if (gameStatus == 31) {
                        drawSoftKeys(alignCenter, alignRight);
                     } else {
                        drawSoftKeys(digitRows, alignRight);
                     }
                  } else {
                     paintMenuScreen(g);
                  }
               }

               drawMessage(busy);
               // The menu music restarts when no request is running, and stops while one is.
               if (!inputLocked && (busy == 0 || busy == 4)) {
                  playTrack(0, -1);
                  inputLocked = true;
               } else if (inputLocked && busy != 0 && busy != 4) {
                  stopSound();
                  inputLocked = false;
               }
               break;
            case 988:
               drawPauseScreen(g);
               break;
            default:
               break;
         }

         // animTick does not advance in statuses 11 and 4, while angleTicks always does.
         if (gameStatus != 11 && gameStatus != 4) {
            ++animTick;
         }

         ++angleTicks;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A soft key press is released right after the frame that saw it, so it does not count as
      // held on later frames; keyReleased also sets lastKeyCode to 6666.
      if (isKeyPressed(65536)) {
         keyReleased(-6);
      } else if (isKeyPressed(131072)) {
         keyReleased(-7);
      }
   }
    static int tick;
    static boolean useSystemFont;
    static boolean suspended;
    static int pressedKeys;
    static int tickCount = 0;
    static int interval = 10;
    static int timer;
    static byte[][][] mapData;
    static int mapHeight;
    static int mapColumns;
    static int mapRows;
    static int cameraY;
    static int targetX;
    static int targetY;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int stepSize = 4;
    static int selection = 0;
    static int originX = 0;
    static int originY = 0;
    static int textY;
    static int fontBank;
    static int lineWidth;
    public static Image splashImage;

    static void idle() {}

    /**
     * This must run before each reveal, because once animState is 1 the digits are drawn in
     * full.
     */
    static void resetDigitReveal() {
        revealHalfHeight = 0;
        animState = 0;
    }

    // Draws a number from a strip of ten digit images; the digits open vertically from the middle while animState is 0.
    static void drawNumberReveal(Image image, int value, int x, int y, int spacing, int align, Graphics g) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        // Only align 0 and 1 draw; any other align leaves x where it was.
        if (align == 0) {
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - '0';
                switch (animState) {
                    case 0:
                        revealHalfHeight += 3;
                        // The clip is a band centered on the digit's middle that grows 3 pixels
                        // each way per drawn digit. revealHalfHeight is shared by all digits and
                        // calls, so with a 20-pixel strip the band is full after four steps (12 >=
                        // 10).
                        g.setClip(x, y + (height / 2 - revealHalfHeight), digitWidth, revealHalfHeight * 2);
                        if (revealHalfHeight >= height / 2) {
                            animState = 1;
                        }
                        break;
                    case 1:
                        g.setClip(x, y, digitWidth, height);
                        g.drawImage(image, x + -digit * digitWidth, y, 0);
                        break;
                    default:
                        break;
                }
                // Each digit is drawn again under the clip the switch set, so during the reveal
                // only the band shows.
                g.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - '0';
                switch (animState) {
                    case 0:
                        revealHalfHeight += 3;
                        g.setClip(left, y + (height / 2 - revealHalfHeight), digitWidth, revealHalfHeight * 2);
                        if (revealHalfHeight >= height / 2) {
                            animState = 1;
                        }
                        break;
                    case 1:
                        g.setClip(left, y, digitWidth, height);
                        g.drawImage(image, left + -digit * digitWidth, y, 0);
                        break;
                    default:
                        break;
                }
                g.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        }
        // lastDrawX is where a next digit would go: right of the number for align 0 and 2, left of
        // it for align 1.
        lastDrawX = x;
        g.setClip(0, 0, 240, 320);
    }

    // Draws a number from a strip of ten digit images: align 0 left, 1 right, 2 centered.
    static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics g) {
        // The strip holds digits 0 to 9 side by side. Drawing the whole strip shifted left by
        // digit * digitWidth under a one-digit clip shows just that digit: with 9-pixel digits, a
        // 7 comes from strip columns 63 to 71.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        if (align == 0) {
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - '0';
                g.setClip(x, y, digitWidth, height);
                g.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            // Right alignment walks the digits from the last one, so x is the right edge. With
            // 8-pixel digits and spacing 1 at x 100, the number 123 fills 92..100, 83..91 and
            // 74..82.
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - '0';
                g.setClip(left, y, digitWidth, height);
                g.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (align == 2) {
            // Centring shifts left by half the digit widths only, not the spacing.
            x -= digits.length() * digitWidth / 2;
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - '0';
                g.setClip(x, y, digitWidth, height);
                g.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        lastDrawX = x;
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Loads each title image only if it is missing. An IO error leaves the remaining ones null.
     */
    static void loadTitleImages() {
        try {
            if (loadingImages == null) {
                loadingImages = new Image[3];
                for (int i = 0; i < loadingImages.length; i++) {
                    loadingImages[i] = Image.createImage("/loading_" + i + ".png");
                }
            }
            if (titleBgImage == null) {
                titleBgImage = Image.createImage("/title_bg.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
            if (anykeyImage == null) {
                anykeyImage = Image.createImage("/anykey.png");
            }
        } catch (IOException ex) {}
    }

    static void releaseTitleImages() {
        loadingImages = null;
        titleBgImage = null;
        anykeyImage = null;
    }

    static void releaseMapImages() {
        mapImages = null;
        System.gc();
    }

    static void loadMenuResources() {
        try {
            if (menuBgImage == null) {
                menuBgImage = Image.createImage("/menu_bg.png");
            }
            if (cursorImage == null) {
                cursorImage = Image.createImage("/mouse.png");
            }
            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow.png");
            }
            if (arrowheadImage == null) {
                arrowheadImage = Image.createImage("/arrowhead.png");
            }
            if (doorImage == null) {
                doorImage = Image.createImage("/set.png");
            }
            if (boardFrames == null) {
                boardFrames = new Image[5];
                for (int i = 0; i < boardFrames.length; i++) {
                    boardFrames[i] = Image.createImage("/menu_board_" + i + ".png");
                }
            }
            loadSpriteSheet(51, true);
            // animationSets must already exist. This points the set at the sheet just loaded into
            // slot 51.
            animationSets[51].sprite = sprites[51];
        } catch (Exception ex) {
            logException("CGame LoadMenuRes", ex);
        }
    }

    // updateLoad's tiles and screen buffer step, for the level behind the menus.
    static void loadCommonResources() {
        loadTilesets();
        loadLevelData();
        createScreenBuffer();
    }

    // The images the menus reached from the title draw: high-score glyphs and the level-select set.
    static void loadHighScoreAndLevelSelectImages() {
        loadHighScoreImages();
        loadLevelSelectImages();
    }

    // updateLoad's level preparation, for the level behind the menus.
    static void prepareLevel() {
        autoScrollLevel = false;
        Actor.hidden = false;
        hideLoading = false;
        Actor.fishStats = Actor.loadTable(47, Actor.rowCount);
        Actor.pendingTrack = -1;
    }

    // Draws the story page creditLines[activeRow], one line per '|', over the world.
    static void drawStory() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 190, 240, 110);
        useSystemFont = true;
        drawText(creditLines[activeRow], 0, 8, 195, 0, 6, 0, true, 0, 0, false);
    }

    static void releaseMenuResources() {
        menuBgImage = null;
        titleImage = null;
        arrowImage = null;
        cachedPixels = null;
        logoPixels = null;
        bgPixels = null;
        System.gc();
    }

    // Loads the game resources one step per call; loadStage counts the progress.
    void loadGameResources() {
        try {
            // Step 0 prepares; step 1 unloads and loads the level behind the menus; steps 2 to 53
            // load sprite slots 0 to 51, each only if its level mask includes levelIndex; and 54
            // loads the menu images and jumps to 55. Steps that do nothing keep the bar moving,
            // and 80 and 90 do the level and help setup.
            if (loadStage == 0) {
                levelIndex = Actor.startLevel;
                Actor.buffer = Actor.createBuffer(76, 15);
                hideLoading = true;
                splashImage = null;
                fadeAlpha = 255;
                loadStage++;
            } else if (loadStage == 1) {
                unloadLevel(true);
                loadCommonResources();
                loadStage++;
            } else if (loadStage < 54) {
                loadSpriteSheet(loadStage - 2, false);
                loadStage++;
            } else if (loadStage < 55) {
                loadMenuResources();
                loadHighScoreAndLevelSelectImages();
                if (numberImage == null) {
                    numberImage = Image.createImage("/i_num.png");
                }
                loadStage = 55;
            } else if (loadStage < 80) {
                loadStage++;
            } else if (loadStage == 80) {
                // Level setup runs in a single call at step 80, and cellCount is read after
                // loadChunk and loadMapTable.
                prepareLevel();
                loadChunk(levelIndex);
                loadMapTable();
                actorSlotMap = new short[cellCount];
                resetGame();
                updateFrame();
                loadStage++;
            } else if (loadStage < 90) {
                loadStage++;
            } else if (loadStage == 90) {
                if (dialogText == null) {
                    dialogText = new String[2][];
                    dialogText[0] = wrapText(menuLabels[103], 130);
                    dialogText[1] = wrapText(menuLabels[104], 130);
                }
                loadStage++;
            } else if (loadStage < 100) {
                loadStage++;
            } else if (loadStage >= 100) {
                // A pending resume goes to gameStatus 1 without starting a track. Otherwise track 0
                // starts and gameStatus 7 opens.
                if (loopMusic) {
                    changeStatus(1);
                    loopMusic = false;
                } else {
                    playTrack(0, -1);
                    changeStatus(7);
                }
            }
        } catch (Exception ex) {
            logException("CGame loadRes", ex);
        }
    }

    // Draws the labels of the left and right soft keys; alignCenter leaves a key empty.
    static void drawSoftKeys(int leftLabel, int rightLabel) {
        // The label image is a vertical strip of digitRows equal rows. Label ids start at
        // 1 because alignCenter is 0.
        int labelHeight = buttonImage.getHeight() / digitRows;
        if (leftLabel != alignCenter) {
            screenGraphics.drawImage(buttonBgImage, 0, 320, 36);
            // Anchor 33 is BOTTOM | HCENTER, so labels centre on x 20 and 220 with their bottom at
            // 314, over backgrounds anchored at the bottom corners.
            screenGraphics.drawRegion(buttonImage, 0, (leftLabel - 1) * labelHeight, buttonImage.getWidth(), labelHeight, 0, 20, 314, 33);
        }
        if (rightLabel != alignCenter) {
            screenGraphics.drawImage(buttonBgImage, 240, 320, 40);
            screenGraphics.drawRegion(buttonImage, 0, (rightLabel - 1) * labelHeight, buttonImage.getWidth(), labelHeight, 0, 220, 314, 33);
        }
    }

    void animateMenuButtons() {
        if (fadeInDone && dragging) {
            // The last frame sequence marks the current menu entry. hitZones has one row
            // for each main-menu entry, 0 to 6.
            animationSets[51].draw(0, animFrameOrder[animFrameOrder.length - 1][titleAnimTick % animFrameOrder[animFrameOrder.length - 1].length], hitZones[menuSelection][0], hitZones[menuSelection][1], true, false);
        }
        // buttonRects has seven rows, so menuButtonCount must not exceed seven.
        for (int i = 0; i < menuButtonCount; i++) {
            animationSets[51].draw(0, animFrameOrder[i][titleAnimTick % animFrameOrder[i].length], buttonRects[i][0], buttonRects[i][1], false, false);
        }
        titleAnimTick++;
        // titleAnimTick runs from 0 to 100, staying inside the byte range, and is taken modulo each
        // sequence length.
        if (titleAnimTick > 100) {
            titleAnimTick = 0;
        }
    }

    // Handles the confirm and back keys on the main menu (gameStatus 7) and the in-game menu.
    void handleMenuSelect(int item) {
        // 1114624 is the fire, left soft key and key 5 masks together, so any of them confirms.
        if (isKeyPressed(1114624)) {
            if (gameStatus == 7) {
                fadeAlpha = 255;
                lastSelection = menuSelection;
                // Main menu entries: 0 level select, 1 more games, 2 rankings, 3 settings, 4 and 5
                // the two help panels, and 6 exit.
                switch (item) {
                    case 0:
                        menuBgB = null;
                        logoImage = null;
                        changeStatus(8);
                        break;
                    case 1:
                        // Set directly, so previousStatus and the frame counters keep their
                        // values.
                        gameStatus = -5;
                        break;
                    case 2:
                        panelTitleRow = 1;
                        if (cursorEnabled) {
                            changeStatus(59);
                            break;
                        }
                        changeStatus(41);
                        break;
                    case 3:
                        panelTitleRow = 2;
                        currentText = savedPhone;
                        changeStatus(31);
                        break;
                    case 4:
                        panelTitleRow = 3;
                        changeStatus(22);
                        break;
                    case 5:
                        panelTitleRow = 4;
                        changeStatus(6);
                        break;
                    case 6:
                        stopSound();
                        if (running) {
                            // The current gameStatus is kept in baseScreen before switching directly
                            // to gameStatus -7.
                            baseScreen = gameStatus;
                            gameStatus = -7;
                            break;
                        }
                        // Without confirmation the main menu also calls quitGame, while the in-game
                        // entry only switches to gameStatus 4.
                        changeStatus(4);
                        quitGame();
                        break;
                    default:
                        break;
                }
            } else {
                // In-game menu entries: 0 resume, 1 volume, 2 help, 3 back to title, and 4 exit.
                switch (item) {
                    case 0:
                        panelTitleRow = -1;
                        stopSound();
                        changeStatus(10);
                        playTrack(1, -1);
                        break;
                    case 1:
                        isEditing = true;
                        panelTitleRow = 2;
                        break;
                    case 2:
                        hasMessage = true;
                        panelWidth = 130;
                        panelHeight = 160;
                        panelX = 55;
                        panelY = 72;
                        scrollPos = panelY + panelHeight;
                        scrollLine = 0;
                        lineCount = 0;
                        fadeInDone = false;
                        dragging = false;
                        // baseScreen lets drawHelp return to this screen.
                        baseScreen = gameStatus;
                        break;
                    case 3:
                        changeStatus(5);
                        stopSound();
                        break;
                    case 4:
                        stopSound();
                        if (running) {
                            baseScreen = gameStatus;
                            gameStatus = -7;
                            break;
                        }
                        changeStatus(4);
                        break;
                    default:
                        break;
                }
            }
        }
        // The back key acts only in gameStatus 11. It first leaves sound adjustment, and a later press
        // returns to gameStatus 10 with the cursor on entry 0.
        if (isKeyPressed(131072) && gameStatus == 11) {
            panelTitleRow = -1;
            fadeAlpha = 255;
            if (isEditing) {
                isEditing = false;
            } else {
                changeStatus(10);
                playTrack(1, -1);
                menuSelection = 0;
            }
        }
    }

    // Draws text line by line, split at '|' or wrapped at spaces after maxChars characters; returns whether the text ended above the screenGraphics.
    static boolean drawText(String text, int start, int x, int y, int align, int lines, int maxChars, boolean splitOnBars,
            int bank, int color, boolean large) {
        fontMode = color;
        fontBank = bank;
        screenGraphics.setClip(0, 0, 240, 320);
        if (useSystemFont) {
            screenGraphics.setColor(16777215);
            if (large) {
                currentFont = largeFont;
            } else {
                currentFont = smallFont;
            }
            screenGraphics.setFont(currentFont);
            lineHeight = currentFont.getHeight() + 1;
        } else {
            charsetLength = charset.length();
            font.setPalette(color);
        }
        // With splitOnBars, each line ends at the next '|'. Otherwise the end jumps maxChars ahead
        // and backs up to a space, which stays on the line: "hello world again" with maxChars 10
        // breaks after "hello ", since index 10 is a letter and index 5 is the nearest space.
        int end = start;
        int length = text.length();
        while (true) {
            if (splitOnBars) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else {
                end += maxChars;
                if (end < length) {
                    for (; end > start && text.charAt(end) != ' '; end--) {}
                    if (end > start) {
                        end++;
                    }
                } else {
                    end = length;
                }
            }
            // Drawing stops at the first line that starts below the 320-pixel screenGraphics, and textY
            // records that position.
            if (y > 320) {
                textY = y;
                return false;
            }
            if (y > 0) {
                drawTextLine(text, start, end, x, y, align);
            }
            if (end == length) {
                textY = y;
                // Returns true only when the last line lies above the screenGraphics.
                return y < 0;
            }
            y += lineHeight;
            if (splitOnBars) {
                end++;
            }
            start = end;
            lines--;
        }
    }

    // Draws one line of text with the system font or the bitmap font; align 8 is right, 1 is centered.
    static void drawTextLine(String text, int start, int end, int x, int y, int align) {
        int drawX = x;
        int glyph = 0;
        int width = 0;
        // The first pass maps characters to glyphs and sums their widths for alignment: digits are
        // glyphs 0-9, letters of either case 10-35, and anything else its index in charset. Align
        // 4 skips the width.
        for (int i = start; i < end; i++) {
            try {
                // charFlags is indexed by position in the whole text and charIndices by position
                // in the line. Both hold 300 entries, and an index out of range is caught for each
                // character.
                charFlags[i] = false;
                char ch = text.charAt(i);
                if (!useSystemFont) {
                    if (ch >= 'a' && ch <= 'z') {
                        glyph = ch - 'a' + 10;
                    } else if (ch >= 'A' && ch <= 'Z') {
                        glyph = ch - 'A' + 10;
                    } else if (ch >= '0' && ch <= '9') {
                        glyph = ch - '0';
                    } else {
                        glyph = charset.indexOf(ch);
                    }
                    if (glyph == 0) {
                        charFlags[i] = true;
                    } else if (glyph < 0) {
                        glyph = 0;
                    }
                    charIndices[i - start] = (short) (glyph + fontBank * charsetLength);
                }
                if (glyph >= 0 && align != 4) {
                    if (useSystemFont) {
                        width += currentFont.charWidth(ch) - 1;
                    } else {
                        width += font.frameSizes[(glyph + fontBank * charsetLength) * 2];
                    }
                    width++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        lineWidth = width;
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }
        if (useSystemFont) {
            screenGraphics.setFont(currentFont);
            screenGraphics.drawString(text.substring(start, end), drawX, y, 20);
        } else {
            for (int i = start; i < end; i++) {
                short index = charIndices[i - start];
                // Unknown characters map to glyph 0 of the bank, so they take its width but draw
                // nothing. A character that really maps to 0 is flagged in charFlags and is still
                // drawn.
                if (index % charsetLength != 0 || charFlags[i]) {
                    font.drawFrame(screenGraphics, index, drawX, y, 0, 36);
                }
                if (index >= 0) {
                    drawX += font.frameSizes[index << 1];
                    drawX++;
                }
            }
        }
    }

    /**
     * The menu image is drawn centred, 35 pixels below the screen centre, then the highlight image
     * is drawn over it through a 23-pixel band at the chosen row. For row 2, the highlight shows
     * 46 to 69 pixels below the image top.
     */
    void drawMenuHighlight(Graphics g, int row) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, (320 - logoImage.getHeight() >> 1) + 35, 0);
        g.setClip(240 - logoImage.getWidth() >> 1, (320 - logoImage.getHeight() >> 1) + 35 + row * 23, 240 - logoImage.getWidth(),
                23);
        g.drawImage(menuBgB, 240 - logoImage.getWidth() >> 1, (320 - logoImage.getHeight() >> 1) + 35, 0);
        g.setClip(0, 0, 240, 320);
    }

    // Moves the menu cursor, or changes the sound level while the sound setting is open.
    void handleMenuNavigation(int item) {
        if (isEditing) {
            if (isKeyPressed(8)) {
                soundEnabled = true;
                soundLevel++;
                soundLevel = soundLevel > 4 ? 4 : soundLevel;
                playTrack(0, -1);
            } else if (isKeyPressed(4)) {
                if (soundLevel > 0) {
                    soundLevel--;
                } else {
                    soundLevel = 0;
                    soundEnabled = false;
                }
                playTrack(0, -1);
            }
        } else if (isKeyPressed(2)) {
            if (gameStatus == 7) {
                // The cursor wraps over seven entries in gameStatus 7 and five in gameStatus 11.
                menuSelection = ++menuSelection > 6 ? 0 : menuSelection;
            } else if (gameStatus == 11) {
                menuSelection = ++menuSelection > 4 ? 0 : menuSelection;
            }
        } else if (isKeyPressed(1)) {
            if (gameStatus == 7) {
                menuSelection = --menuSelection < 0 ? 6 : menuSelection;
            } else if (gameStatus == 11) {
                menuSelection = --menuSelection < 0 ? 4 : menuSelection;
            }
        }
    }

    // Fills the records with defaults, then reads them from the record store; with more than six records the last one goes to defaultPlayerName.
    private static void loadRecords(String storeName, String[] records) {
        // The five local slots default to descending scores, "AAA000500" to "AAA000100", and
        // longer lists default to "XXXX000000". Record ids start at 1, so record i + 1 fills slot
        // i.
        if (records.length < 6) {
            for (int i = 0; i < records.length; i++) {
                records[i] = "AAA000" + Integer.toString(5 - i) + "00";
            }
        } else {
            for (int i = 0; i < records.length; i++) {
                records[i] = "XXXX000000";
            }
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < store.getNumRecords(); i++) {
                // With more than six slots the last stored record fills defaultPlayerName instead of a
                // slot. At that point getNumRecords() equals i + 1.
                if (records.length > 6 && i == store.getNumRecords() - 1) {
                    byte[] record = store.getRecord(store.getNumRecords());
                    defaultPlayerName = "";
                    for (int j = 0; j < record.length; j++) {
                        defaultPlayerName = defaultPlayerName + (char) record[j];
                    }
                } else {
                    byte[] record = store.getRecord(i + 1);
                    records[i] = "";
                    for (int j = 0; j < record.length; j++) {
                        records[i] = records[i] + (char) record[j];
                    }
                }
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            logException("CGame LoadRecord", ex);
            closeStore(store);
        }
    }

    // Stores the first start time in seconds; more than 30 days later one more title animation is shown.
    public static void loadPlayTime() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("playtime", true);
            if (store.getNumRecords() == 0) {
                byte[] bytes = Long.toString(System.currentTimeMillis()).getBytes();
                // The last three characters are dropped, turning milliseconds into seconds:
                // "1234567890123" is stored as "1234567890". The later comparison divides the
                // current time by 1000 to match.
                store.addRecord(bytes, 0, bytes.length - 3);
            } else {
                byte[] record = store.getRecord(1);
                String text = "";
                for (int i = 0; i < record.length; i++) {
                    text = text + (char) record[i];
                }
                long firstStart = Long.parseLong(text);
                if (System.currentTimeMillis() / 1000L - firstStart > 2592000L) {
                    menuButtonCount = (byte) (animFrameOrder.length - 1);
                }
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            logException("CGame.loadPlayTime", ex);
            closeStore(store);
        }
    }

    /**
     * Reads bestLevel and Actor.levelProgress from records 1 and 2 of the "level" store; both stay
     * 0 when the store is empty.
     */
    public static void loadLevelProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("level", true);
            bestLevel = 0;
            Actor.levelProgress = 0;
            if (store.getNumRecords() > 0) {
                byte[] levelRecord = store.getRecord(1);
                byte[] stageRecord = store.getRecord(2);
                short multiplier = 1;
                // Each record holds ASCII decimal digits, summed from the last with a rising power
                // of ten, so "12" gives 2 + 1 * 10.
                for (int i = levelRecord.length - 1; i >= 0; i--) {
                    bestLevel += (levelRecord[i] - '0') * multiplier;
                    multiplier *= 10;
                }
                short stageMultiplier = 1;
                for (int i = stageRecord.length - 1; i >= 0; i--) {
                    Actor.levelProgress += (stageRecord[i] - '0') * stageMultiplier;
                    stageMultiplier *= 10;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame loadLevelData", ex);
            closeStore(store);
        }
    }

    public static void loadWebInfo() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("userinfor", true);
            // Record 1 holds the web info and record 2 the savedPhone, and currentText starts as
            // the stored savedPhone.
            if (store.getNumRecords() >= 1) {
                RankingClient.userIdBytes = store.getRecord(1);
                RankingClient.userId = "";
                for (int i = 0; i < RankingClient.userIdBytes.length; i++) {
                    RankingClient.userId = RankingClient.userId + (char) RankingClient.userIdBytes[i];
                }
            }
            if (store.getNumRecords() > 1) {
                byte[] record = store.getRecord(2);
                savedPhone = "";
                for (int i = 0; i < record.length; i++) {
                    savedPhone = savedPhone + (char) record[i];
                }
                currentText = savedPhone;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame loadWebInfor", ex);
            closeStore(store);
        }
    }

    // Puts the score after the initials, adds the entry as the fifth high score and saves the list.
    public static void saveScore() {
        // The score replaces trailing zeros so that the digits after the initials stay six wide:
        // "AAA" + "000000" with score 1234 drops four zeros and gives "AAA001234". A score of 0
        // counts as one digit, keeps all six zeros and adds a seventh.
        playerInitials = playerInitials + "000000";
        int digitCount = 1;
        int divisor = 1;
        while (Actor.score / divisor > 0) {
            divisor *= 10;
            digitCount++;
        }
        digitCount--;
        playerInitials = playerInitials.substring(0, playerInitials.length() - digitCount) + Integer.toString(Actor.score);
        // The new record always takes the fifth slot, then sortByNumber moves it up past every
        // lower score.
        topScores[4] = playerInitials;
        sortByNumber(topScores);
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("lscore", true);
            for (int i = 0; i < 5; i++) {
                byte[] bytes = topScores[i].getBytes();
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame SaveRecord", ex);
            closeStore(store);
        }
    }
	static int pendingRow = 0; 

	// Moves the last entry in front of the first entry that ranks below it (compared from the fourth character on)
	public static void sortByNumber(
		String strs[]
	)
	{

		for (int i = 0; i < strs.length - 1; i++)
		{
			// Comparing the text after the initials matches numeric order when the digit counts
			// are equal. With 500, 400, 300, 200 and a new 350, the first lower entry is 300 at
			// index 2, so the list becomes 500, 400, 350, 300, 200.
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
		// hiScore always reads topScores, whichever array was sorted.
		hiScore = Integer.parseInt(topScores[4].substring(3));
	}

	/**
	 * Writes bestLevel and Actor.levelProgress as ASCII decimal to records 1 and 2, adding them on
	 * the first save; loadLevelProgress reads them back.
	 */
	public static void saveLevel()
	{
		byte levelBytes[] = Integer.toString(bestLevel).getBytes();
		byte progressBytes[] = Integer.toString(Actor.levelProgress).getBytes();

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("level", true);
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(levelBytes, 0, levelBytes.length);
				recordStore.addRecord(progressBytes, 0, progressBytes.length);
			}
			else
			{
				recordStore.setRecord(1, levelBytes, 0, levelBytes.length);
				recordStore.setRecord(2, progressBytes, 0, progressBytes.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception exception)
		{
			logException((new StringBuffer()).append("CGame saveLevelRecord").toString(),
				exception);
			closeStore(recordStore);
		}
	}

	/**
	 * Writes the ten online scores to records 1 to 10 and defaultPlayerName to record 11, the last
	 * record, which loadRecords reads back into it.
	 */
	public static void saveScores()
	{
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("wscore", true);

			for (int i = 0; i < allScores.length; i++)
			{
				byte bytes[] = allScores[i].getBytes();
				if (recordStore.getNumRecords() < i + 1)
				{
					recordStore.addRecord(bytes, 0, bytes.length);
					continue;
				}
				recordStore.setRecord(i + 1, bytes, 0, bytes.length);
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
			closeStore(recordStore);
		}
	}

	/**
	 * Clears every key state and empties the queue, so a key held now must be pressed again to
	 * register.
	 */
	static void resetKeys()
	{
		keysDown = 0;
		keysPressed = 0;
		keysReleased = 0;
		keysDoubleTapped = 0;
		lastTapKeys = 0;
		ticksSincePress = 0;
		liveKeys = 0;
		for (int i = 0; i < 6; i++)
		{
			GameCanvas.keyQueue[i] = 0;
		}

		keyQueueHead = 0;
		keyQueueTail = 0;
	}

	// Appends a key state to the six-slot ring buffer; returns false when it is full
	static boolean queueKey(
		int key
	)
	{
		// One slot is kept empty, so at most five snapshots wait; a sixth is dropped and false is
		// returned.
		if ((keyQueueTail + 1) % 6 == keyQueueHead)
		{
			return false;
		}
		GameCanvas.keyQueue[keyQueueTail] = key;
		keyQueueTail = (keyQueueTail + 1) % 6;
		return true;
	}

	// Takes the oldest queued key state, or the current one when the buffer is empty
	static int dequeueKey()
	{
		if (keyQueueTail == keyQueueHead)
		{
			return liveKeys;
		}
		int newKey = GameCanvas.keyQueue[keyQueueHead];
		keyQueueHead = (keyQueueHead + 1) % 6;
		return newKey;
	}

	static void updateKeys()
	{
		// keysPressed holds bits set now but not at the last update, and keysReleased the reverse:
		// going from 0x1 to 0x4 presses 0x4 and releases 0x1.
		int newKeys = dequeueKey();
		keysPressed = ~keysDown & newKeys;
		keysReleased = keysDown & ~newKeys;
		keysDown = newKeys;
		// ticksSincePress counts updates since the last press and is raised before the check, so a
		// second press of the same mask counts as a repeat only within three updates of the first.
		ticksSincePress++;
		if (keysPressed != 0)
		{
			// With mask 0x4 pressed at update 0 the count resets to 0; pressing it again at update
			// 2 gives a count of 2, sets keysDoubleTapped to 0x4 for that one update and clears
			// lastTapKeys, so a third press starts a new pair.
			if (lastTapKeys != 0 && ticksSincePress < 4 &&
				lastTapKeys == keysPressed)
			{
				keysDoubleTapped = keysPressed;
				lastTapKeys = 0;
			}
			else
			{
				ticksSincePress = 0;
				keysDoubleTapped = 0;
				lastTapKeys = keysPressed;
			}
		}
		else if (keysDoubleTapped != 0)
		{
			keysDoubleTapped = 0;
		}
	}

	static boolean isKeyDown(
		int key
	)
	{
		return (keysDown & key) != 0;
	}

	static boolean anyKeyPressed()
	{
		return keysPressed != 0;
	}

	static boolean anyKeyDown()
	{
		return keysDown != 0;
	}

	static boolean isKeyDoubleTapped(
		int key
	)
	{
		return (keysDoubleTapped & key) != 0;
	}

	static boolean isKeyPressed(
		int key
	)
	{
		return (keysPressed & key) != 0;
	}

	protected void keyPressed(
		int key
	)
	{
		// Recorded before the busy check, so screens that read lastKeyCode still see the key while
		// a message shows.
		lastKeyCode = key;
		if (busy != 0)
		{
			return;
		}
		// The pause screen (988) reads its resume key from the mask, also over a text entry.
		if (inputActive && gameStatus != 988)
		{
			if (gameStatus == 59)
			{
				if (inputMode == 2)
				{
					friendPhone = editPhoneNumber(key, friendPhone);
				}
				else
				{
					currentText = editPhoneNumber(key, currentText);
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
			liveKeys |= mask;
			// Each event queues a full snapshot of the mask, so a press and a release that both
			// land between two updates still show as one down update followed by one up update.
			// While inputActive, presses go to text or menu handling and never set the mask, except
			// on the pause screen (988), but releases still clear it.
			queueKey(liveKeys);
		}
	}

	protected void keyReleased(
		int key
	)
	{
		// The marker 6666 matches no soft key, so screens that compare lastKeyCode stop seeing the
		// press.
		lastKeyCode = 6666;
		int mask = keyToMask(key);
		liveKeys &= ~mask;
		queueKey(liveKeys);
	}

	public void pointerPressed(
		int x,
		int y
	)
	{
		if (paused)
		{
			// While paused, touch regions map to key codes. The two chains are separate, so one
			// touch can press a key from each, and one region presses both '7' and '5'.
			if (x > 159 && x < 204 && y < 74 && y > 2)
			{
				keyPressed(-3);
			}
			else if (x > 0 && x < 60 && y > 197 && y < 255)
			{
				System.out.println("6666666");
				keyPressed(-6);
			}
			else if (x > 0 && x < 60 && y > 390 && y < 440)
			{
				System.out.println("7777777");
				keyPressed(-7);
			}
			else if (x > 204 && x < 270 && y > 66 && y < 119)
			{
				System.out.println("111111");
				keyPressed(-1);
			}
			else if (x > 91 && x < 173 && y > 66 && y < 119)
			{
				System.out.println("222222");
				keyPressed(-2);
			}
			else if (x > 159 && x < 204 && y > 119 && y < 184)
			{
				System.out.println("44444444");
				keyPressed(-4);
			}
			else if (x > 155 && x < 199 && y > 521 && y < 565)
			{
				System.out.println("0000000");
				keyPressed('0');
			}
			if (x > 102 && x < 153 && y > 519 && y < 567)
			{
				keyPressed(-5);
			}
			else if (x > 156 && x < 204 && y > 468 && y < 518)
			{
				keyPressed(-6);
			}
			else if (x > 155 && x < 204 && y > 572 && y < 621)
			{
				keyPressed(-7);
			}
			else if (x > 210 && x < 261 && y > 518 && y < 570)
			{
				keyPressed('7');
				keyPressed('5');
			}
		}
		else
		{
			// Outside pause, old key state is cleared first; on the title and while loading, any
			// touch acts as the right soft key.
			resetKeys();
			if (gameStatus == 1 || gameStatus == 9)
			{
				keyPressed(-7);
				return;
			}
			if (x > 0 && x < 40 && y > 300 && y < 320)
			{
				keyPressed(-6);
				lastKeyCode = -6;
			}
			else
			{
				if (x > 200 && x < 240 && y > 300 && y < 320)
				{
					keyPressed(-7);
					lastKeyCode = -7;
				}
			}
			if (keypadShown &&
				x > boxX &&
				x < boxX + boxWidth &&
				y > boxY &&
				y < boxY + boxHeight)
			{
				// Each keypad cell is boxWidth / 10 pixels wide, a digit's width plus 4 as
				// drawTouchKeypad lays it out. With 10-pixel digits, a touch 30 pixels into the
				// box gives '2'.
				keyPressed('0' + (x - boxX) / (boxWidth / 10));
			}
		}
	}

	public void pointerReleased(
		int x,
		int y
	)
	{
		if (paused)
		{
			// While paused, every code the touch regions can press is released.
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
			lastKeyCode = 999;
			// A touch in play presses at most a soft key and one digit of the scroll box.
			keyReleased(-6);
			keyReleased(-7);
			for (int k = '0'; k <= '9'; k++)
			{
				keyReleased(k);
			}
		}
	}

	// Maps a device key code to its bit in the key state mask
	static int keyToMask(int key)
	{
		// The arrow codes -1 to -4, the Canvas game actions UP 1, DOWN 6, LEFT 2 and RIGHT 5, and
		// the keys 2, 8, 4 and 6 share the bits 0x1, 0x2, 0x4 and 0x8. -5 is fire (0x100000), -6
		// and '*' are the left soft key (0x10000), and -7 and '#' the right soft key (0x20000).
		// Unlisted codes give 0 and change nothing.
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

	/**
	 * Reads 90 interleaved sine and cosine shorts from /cfValue; a read error leaves the rest of
	 * both tables at zero.
	 */
	void loadConfig()
	{
		try
		{
			DataInputStream in = new DataInputStream(this.getClass()
				.getResourceAsStream("/cfValue"));
			for (int i = 0; i < 90; i++)
			{
				sineTable[i] = in.readShort();
				cosineTable[i] = in.readShort();
			}
			in.close();

			return;
		}
		catch (IOException ioexception)
		{
			return;
		}
	}

	/**
	 * openChunk must run before getEntrySize, since it fills dataBuf with this resource's offsets.
	 * The entry holds one byte, then for each layer a big-endian width and height in tiles, two
	 * bytes that are skipped, and width * height tile codes.
	 */
	public static void loadLevelData()
	{
		try
		{
			DataInputStream dis = openChunk((new StringBuffer()).append("/l")
				.append(levelIndex).toString(), 0);
			byte data[] = new byte[getEntrySize(0)];
			dis.readFully(data, 0, data.length);
			dis.close();
			dis = null;
			System.gc();
			int k = 0;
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
			// rethrow passes any failure on unchecked.
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads the level's entry of /c into mapBytes, under the same rule: openChunk before
	 * getEntrySize.
	 */
	private static void loadChunk(
		int i
	)
		throws IOException
	{
		DataInputStream dis = openChunk("/c", i);
		mapBytes = new byte[getEntrySize(i)];
		dis.readFully(mapBytes, 0, mapBytes.length);
		dis.close();
		dis = null;
		System.gc();
	}

	/**
	 * Each record spans 6 + n bytes, n being the big-endian u16 at its start. The type is the
	 * big-endian four bytes at offset 4, and the bounds are the shorts at offsets 14, 16, 18 and
	 * 20. Sections start right after the last record.
	 */
	public static void loadMapTable()
	{
		int offset = 0;
		cellCount = makeInt(mapBytes, 0, 2, true);
		mapOffsets = new int[cellCount];
		offset += 2;
		actorBounds = new short[cellCount * 4];
		mapTypes = new int[cellCount];
		for (int i = 0; i < cellCount; i++)
		{
			mapOffsets[i] = offset;
			// The cast keeps only the low 16 bits, with bit 15 as the sign.
			mapTypes[i] = (short)makeInt(mapBytes, offset + 4, 4, true);

			actorBounds[i * 4] = (short)makeInt(mapBytes, offset + 10 + 3 + 1, 2, true);

			actorBounds[i * 4 + 1] = (short)makeInt(mapBytes, offset + 12 + 3 + 1, 2, true);

			actorBounds[i * 4 + 2] = (short)makeInt(mapBytes, offset + 14 + 3 + 1, 2, true);

			actorBounds[i * 4 + 3] = (short)makeInt(mapBytes, offset + 16 + 3 + 1, 2, true);

			int len = makeInt(mapBytes, offset + 0, 2, true);
			offset += 2 + 4 + len;
		}

		loadSections(offset);
	}

	static byte readByte(
		byte data[],
		int index
	)
	{
		return data[index];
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

	/**
	 * Big-endian and signed: the bytes 0xFF 0x38 give -200.
	 */
	static short readShort(
		byte data[],
		int index
	)
	{
		return (short)((data[index] << 8) + (data[index + 1] & 0xff));
	}

	/**
	 * Layout: a count byte; for each section a big-endian length in frames and an actor-count
	 * byte; for each actor a big-endian id, a keyframe-count byte and eight bytes per keyframe. A
	 * count of 0 returns at once and leaves the section arrays as unloadLevel left them.
	 */
	public static void loadSections(
		int i
	)
	{
		int pos = i;
		sectionCount = readByte(mapBytes, pos);
		if (sectionCount == 0)
		{
			return;
		}

		pos++;
		sectionLengths = new short[sectionCount];
		sectionActorCounts = new byte[sectionCount];
		sectionActorIds = new short[sectionCount][];
		sectionKeyframes = new byte[sectionCount][][];
		for (int j = 0; j < sectionCount; j++)
		{
			sectionLengths[j] = readShort(mapBytes, pos);
			pos += 2;
			int len = readByte(mapBytes, pos);
			pos++;
			sectionActorCounts[j] = (byte)len;
			sectionActorIds[j] = new short[len];
			sectionKeyframes[j] = new byte[len][];
			for (int k = 0; k < len; k++)
			{
				sectionActorIds[j][k] = readShort(mapBytes, pos);
				pos += 2;
				int frameLen = readByte(mapBytes, pos);
				pos++;
				sectionKeyframes[j][k] = new byte[frameLen * 8];
				sectionKeyframes[j][k] = copyBytes(mapBytes, pos, sectionKeyframes[j][k]);
				pos += sectionKeyframes[j][k].length;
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
			// The header is a u16 entry count and one 4-byte end offset per entry. Skipping the
			// previous entry's end offset past the table puts the stream at the entry's start, and
			// entry 0 starts right after the table.
			DataInputStream dis = new DataInputStream(path.getClass()
				.getResourceAsStream(path));
			indexCount = dis.readUnsignedShort();
			dataBuf = new byte[indexCount * 4];
			dis.readFully(dataBuf, 0, dataBuf.length);
			int len = 0;
			if (index > 0)
			{
				len = makeInt(dataBuf, (index - 1) * 4, 4, true);
			}

			dis.skip(len);
			return dis;
		}
		catch (Throwable thrown)
		{
			// Errors become unchecked through rethrow, so callers declare no checked exception.
			throw rethrow(thrown);
		}
	}

	/**
	 * Reads every string, then parses the numeric settings at fixed indexes. Speeds and times are
	 * shifted left 8 into 8.8 fixed point, and the scroll levels and start level are stored
	 * 1-based and kept 0-based. Any exception ends the method quietly, leaving later settings
	 * unset.
	 */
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
			// A value of 3 in the strings becomes 768, that is 3.0 in 8.8.
			Actor.topSpeed = Integer.parseInt(menuLabels[6]) << 8;
			Actor.acceleration = Integer.parseInt(menuLabels[7]) << 8;
			Actor.startHp = Integer.parseInt(menuLabels[8]) << 8;
			Actor.invulnerableFrames = Integer.parseInt(menuLabels[9]) << 8;
			Actor.comboWindow = Integer.parseInt(menuLabels[10]) << 8;
			Actor.rowCount = Integer.parseInt(menuLabels[46]);
			Actor.fishStats = new short[Actor.rowCount][Actor.cols];
			Actor.playerSizeTable = Actor.loadTable(91, 1);
			levelCount = Integer.parseInt(menuLabels[18]);
			Actor.growthThresholds = Actor.loadTable(19, levelCount + 1);
			count = Integer.parseInt(menuLabels[92]);
			Actor.patrolPoints = new short[count][3];
			Actor.patrolPoints = Actor.loadTable(93, count);
			horizontalScrollLevel = Integer.parseInt(menuLabels[195]) - 1;
			verticalScrollLevel = Integer.parseInt(menuLabels[196]) - 1;
			buildLevelPaths();
			Actor.spawnSpacing = Integer.parseInt(menuLabels[11]) << 8;
			Actor.scrollY = Integer.parseInt(menuLabels[12]) << 8;
			Actor.jumpTable = Actor.loadTable(14, Integer.parseInt(menuLabels[13]));
			Actor.startLevel = Integer.parseInt(menuLabels[197]) - 1;
			Actor.startPhase = Integer.parseInt(menuLabels[198]);
			return;
		}
		catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Wraps a story text at 220 pixels in the small font into creditLines.
	 */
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
		// Builds one string in lines[0] with a '|' at each break; the array has one slot, so the
		// result holds that single string. A break comes before the character being added once the
		// text since the last break is wider than maxWidth. A '|' in the text forces a break by
		// faking a width of 2000 and is then skipped.
		Font font = smallFont;

		String lines[] = new String[1];
		font.getHeight();
		int count = 0;
		int offset = 0;
		int lineLength = 0;
		lines[count] = "";
		do
		{
			int width = font.substringWidth(text, offset, lineLength);
			if (text.charAt(offset + lineLength) == '|')
			{
				width = 2000;
			}
			if (width > maxWidth)
			{
				offset += lineLength;
				lineLength = 0;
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
					.append(text.charAt(offset + lineLength)).toString();
				lineLength++;
			}
		}
		while (offset + lineLength < text.length());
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
			// Steps: 0 prepares and frees the menus, 1 unloads, 2 loads tiles, layer data and the
			// buffer, and 3 to 54 load sprite slots 0 to 51. Then 68 readies the HUD, 69 the pause
			// image, 72 the game-over images, 80 the map bytes, 99 the wheel and 100 the curtain;
			// steps between only move the bar. loadMapTable runs later, in status 57.
			if (loadStage < 1)
			{
				autoScrollLevel = false;
				if (levelIndex == horizontalScrollLevel || levelIndex == verticalScrollLevel)
				{
					autoScrollLevel = true;
				}
				Actor.hidden = false;
				hideLoading = false;
				releaseMenuResources();
				// The level-select images must be loaded, since their first slot is freed here.
				levelSelectImages[0] = null;
				dialogText = null;
				Actor.fishStats = Actor.loadTable(47, Actor.rowCount);
				// Filled only while null, from rows 25 to 28 of column 13, so fishStats needs at
				// least 29 rows when it is first filled.
				if (Actor.bossFollowSpeeds == null)
				{
					Actor.bossFollowSpeeds = new byte[4];
					for (int i = 0; i < Actor.bossFollowSpeeds.length; i++)
					{
						Actor.bossFollowSpeeds[i] = (byte)Actor.fishStats[25 + i][13];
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
				if (autoScrollLevel)
				{
					createBufferFromLevel();
					renderWholeLevel();
				}
				else
				{
					createScreenBuffer();
				}
				loadStage = 3;
			}
			else if (loadStage < 55)
			{
				int i = loadStage - 3;
				// Slots 38, 41 and 48 load on every level, whatever their level mask says.
				if (i == 38 || i == 41 || i == 48)
				{
					loadSpriteSheet(i, true);
				}
				else
				{
					loadSpriteSheet(i, false);
				}
				loadStage++;
			}
			else if (loadStage < 68)
			{
				loadStage++;
			}
			else if (loadStage == 68)
			{
				prepareHud();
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
				// Sets up the wheel that status 55 draws once a key is pressed.
				updateWheel();
				loadStage++;
			}
			else if (loadStage == 100)
			{
				// Step 100 repeats on each call while status 9 waits for a key, restarting the
				// curtain each time.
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

	static void unloadLevelHook()
	{

	}

	/**
	 * Loads both sheets from labels when none are loaded, then builds each sheet's frame cache and
	 * releases its source.
	 */
	static void loadTilesets()
	{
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

	/**
	 * Always drops per-level tables, sections and actors and clears the keys. A full unload also
	 * drops tiles, sprites, map bytes, layer arrays and species rows.
	 */
	static void unloadLevel(
		boolean full
	)
	{
		scrollDirection = -1;
		mapTypes = null;
		attributes = null;
		actorSlotMap = null;
		scoreTimes = null;
		itemFlags = null;
		itemCounts = null;
		sectionLengths = null;
		sectionActorCounts = null;
		sectionActorIds = null;
		sectionKeyframes = null;
		currentSection = -1;
		sectionFrame = -1;
		sectionCell = -1;
		dirty = false;
		levelNames = null;
		Actor.mapData = null;
		Actor.tileGrid = null;
		Actor.spriteRefs = null;
		Actor.overlays = null;
		Actor.cacheTable = null;
		Actor.hitboxes = null;
		Actor.timeLimit = 100;
		resetKeys();
		initActorPool();
		// A partial unload keeps tilesets, sprites, map bytes and layer data. A full unload needs
		// animationSets and each of its elements to be non-null.
		if (full)
		{
			clearMapData();
			unloadLevelHook();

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
			for (int i = 0; i < animationSets.length; i++)
			{
				animationSets[i].sprite = null;
			}
			mapBytes = null;
			layerData = null;
			layerWidths = null;
			heightLimits = null;
			pixelWidths = null;
			pixelHeights = null;
			speciesTable = new short[5][3];
			speciesCount = 0;
		}
		// Slider mode and the Actor reload flags clear for both kinds of unload.
		isSliderMode = false;
		Actor.redraw = false;
		Actor.reloadPending = false;
		Logger.logWarning("unloadlevel ");
		System.gc();
	}
    static int stateValue;
    static boolean stateFlag;
    static boolean updateFlag;
    static String[] textLines;
    public int canvasState;
    static final byte[] specialIds = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};
    static int nextStatus = 0;
    static int lastStatus;
    static int spacing = 12;
    /**
     * When set, slot 0 is never loaded and no species row is recorded.
     */
    static boolean droid;

    /**
     * forceLoad loads the slot if it is empty. Otherwise the slot loads only if it is empty and
     * its 64-bit level mask has bit levelIndex set, so for levelIndex 3 the mask is ANDed with 8.
     */
    static void loadSpriteSheet(int resIdx, boolean forceLoad) {
        if (GameCanvas.droid && resIdx == 0) {
            return;
        }
        if (forceLoad) {
            if (GameCanvas.sprites[resIdx] == null) {
                GameCanvas.sprites[resIdx] = new SpriteSheet();
                GameCanvas.sprites[resIdx].loadFromResource(GameCanvas.resourcePaths[resIdx]);
                GameCanvas.sprites[resIdx].initCache(0, 0);
                GameCanvas.sprites[resIdx].release();
            }
        } else if ((AnimationSet.levelMasks[resIdx] & 1L << levelIndex) != 0L && GameCanvas.sprites[resIdx] == null) {
            GameCanvas.sprites[resIdx] = new SpriteSheet();
            try {
                GameCanvas.sprites[resIdx].loadFromResource(GameCanvas.resourcePaths[resIdx]);
            } catch (Exception ex) {}
            GameCanvas.sprites[resIdx].initCache(0, 0);
            // Slot 7's frames are replaced by faded copies made with the value 82.
            switch (resIdx) {
                case 7: {
                    for (int i = 0; i < GameCanvas.sprites[resIdx].frames.length; ++i) {
                        final int w = GameCanvas.sprites[resIdx].frames[i].getWidth();
                        final int h = GameCanvas.sprites[resIdx].frames[i].getHeight();
                        final int[] argb = new int[w * h];
                        GameCanvas.sprites[resIdx].frames[i].getRGB(argb, 0, w, 0, 0, w, h);
                        GameCanvas.sprites[resIdx].frames[i] = Actor.fadedImage(argb, w, h, 82);
                    }
                    break;
                }
            }
            GameCanvas.sprites[resIdx].release();
            // Each recorded sheet takes the next row of speciesTable, which has 5 rows, so at most
            // five may be recorded between combo resets.
            if (!GameCanvas.droid && Actor.isCountable(resIdx) && resIdx != 20 && resIdx != 22 && resIdx != 27) {
                // A boss sheet restarts the list, so the boss becomes row 0, which is the row the
                // results screen tests.
                if (Actor.isBoss(resIdx)) {
                    GameCanvas.speciesCount = 0;
                }
                GameCanvas.speciesTable[GameCanvas.speciesCount][0] = (byte) resIdx;
                ++GameCanvas.speciesCount;
            }
        }
        Logger.log("loadGli : " + resIdx);
    }

    // Reads length bytes starting at offset as one big-endian value.
    static int makeInt(final byte[] data, final int offset, final int length, final boolean unsigned) {
        // Bytes are masked to 0..255 before being shifted in: 0x01 0x2C gives 300. With four
        // bytes, a leading byte of 0x80 or more gives a negative int.
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * The first byte is the high byte, and the second is masked so it adds 0..255.
     */
    static short makeShort(final byte b2, final byte b) {
        return (short)((b2 << 8) | (b & 0xFF));
    }

    // dataBuf holds running 4-byte offsets; this returns the size of one entry.
    static int getEntrySize(final int entryIndex) {
        // With end offsets 100 and 250, entry 0 is 100 bytes long and entry 1 is 150.
        int entryStart = 0;
        if (entryIndex > 0) entryStart = makeInt(GameCanvas.dataBuf, (entryIndex - 1) * 4, 4, true);
        return makeInt(GameCanvas.dataBuf, entryIndex * 4, 4, true) - entryStart;
    }

    /**
     * Rectangles are left, top, right, bottom. A zero-width one never overlaps, and shared edges
     * do not count.
     */
    static boolean rectsOverlap(final short[] rectA, final short[] rectB) {
        return rectA[0] != rectA[2] && rectB[0] != rectB[2] && rectA[0] < rectB[2] && rectA[2] > rectB[0] && rectA[1] < rectB[3] && rectA[3] > rectB[1];
    }

    static void moveRect(final short[] rect, final int dx, final int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Inclusive on both ends: min 3 and max 5 take the remainder by 3 and add 3.
     */
    static int randomRange(final int min, final int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    /**
     * VolumeControl levels run from 0 to 100, and playTrack passes soundLevel * 25, so level 4 is
     * full volume.
     */
    public void setVolume(final int vol) {
        ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(vol);
    }

    /**
     * Nothing plays unless soundEnabled is set. A negative index does nothing and does not stop
     * the current track.
     */
    public void playTrack(int trackIndex, final int loopCount) {
        if (this.soundEnabled) {
            try {
                if (trackIndex >= 0) {
                    this.stopSound();
                    // Track 2 replays the current track.
                    if (trackIndex == 2) {
                        trackIndex = this.currentTrack;
                    } else {
                        this.currentTrack = trackIndex;
                    }
                    String trackName = String.valueOf(GameCanvas.soundNames[trackIndex]) + ".mid";
                    // Track 1 is the level music: mapIndex chooses it by chapter, and while
                    // Actor.levelMusic is set the last name, "sound1", is used instead.
                    if (trackIndex == 1) {
                        trackName = String.valueOf(GameCanvas.soundNames[trackIndex + GameCanvas.mapIndex]) + ".mid";
                        if (Actor.levelMusic != null) {
                            trackName = String.valueOf(GameCanvas.soundNames[GameCanvas.soundNames.length - 1]) + ".mid";
                        }
                    }
                    this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(trackName), "audio/midi");
                    this.musicPlayer.realize();
                    this.currentTrack = trackIndex;
                    final int vol = soundLevel * 25;
                    this.setVolume(vol);
                    System.out.println("sssss ===========" + vol);
                    // A loop count of -1 repeats until stopped, and 1 plays once.
                    this.musicPlayer.setLoopCount(loopCount);
                    this.musicPlayer.start();
                }
            } catch (Exception e) {
                System.out.println("playsound=" + e.toString());
            }
        }
    }

    /**
     * Stops, closes and drops the player. Errors are ignored, and with nothing playing it does
     * nothing.
     */
    public void stopSound() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.close();
                this.musicPlayer = null;
                System.gc();
            }
        } catch (Exception ex) {}
    }

    /**
     * These readers assemble big-endian values a byte at a time and pass any failure on unchecked
     * through rethrow.
     */
    static byte readSignedByte(DataInputStream is) {
        try {
			return is.readByte();
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static int readUnsignedByte(DataInputStream is) {
        try {
			return is.readByte() & 0xff;
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static int readUnsignedShort(DataInputStream is) {
        try {
			return (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static short readShort(DataInputStream is) {
        try {
			return (short) (is.readByte() << 8 | is.readByte() & 0xff);
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static int readInt(DataInputStream is) {
        try {
			return (is.readByte() & 0xff) << 24 | (is.readByte() & 0xff) << 16 | (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    /**
     * Fills dest from offset one byte at a time and returns length. It returns -1 for a null
     * array, for a range past the array's end, or on a read error, in which case the bytes already
     * read stay in dest.
     */
    static int readInto(DataInputStream is, byte[] dest, int offset, int length) {
        if (dest == null) {
            return -1;
        }
        if (offset + length > dest.length) {
            return -1;
        }
        int i = 0;
        while (i < length) {
            try {
                dest[offset + i] = is.readByte();
                ++i;
            } catch (Exception e) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Each spoke starts at (120, 160), the screen centre, in 8.8 fixed point (30720 / 256 = 120).
     * Spoke i points at 60 * (i + 1) degrees less wheelAngle, which turns 10 degrees per frame,
     * and its arc starts 80 degrees earlier, so the 160-degree arc is centred on the spoke.
     */
    static void updateWheel() {
        spokeEnds = new int[6][2];
        for (int i = 0; i < 6; ++i) {
            spokeEnds[i][0] = 30720;
            spokeEnds[i][1] = 40960;
        }
        final int angle = 60;
        wheelAngle = angleTicks * 10 % 360;
        for (int i = 0; i < 6; ++i) {
            // Adding 360 keeps the value non-negative before %. Example: angleTicks 4 gives
            // wheelAngle 40, so spoke 0 points at 20 degrees.
            spokeSteps[i] = angleToOffset((angle * (i + 1) - wheelAngle + 360) % 360, spokeStepLength);
            arcStarts[i] = (angle * (i + 1) - wheelAngle + 360 - 80) % 360;
        }
    }

    // Step vector for an angle in degrees, scaled by 256.
    static int[] angleToOffset(int angle, final int radius) {
        // 0 degrees points right and 90 up: y is negated because screen y grows downward.
        // sineTable[90 - a] serves as the cosine of a, and each quadrant reflects onto 1..89, so
        // 120 degrees becomes 60 and gives x = -cos 60 and y = -sin 60.
        angle %= 360;
        final int[] offset = new int[2];
        // Multiples of 90 are handled apart from the table because sineTable has only 90 entries
        // (0..89), so index 90 does not exist.
        if (angle == 0) {
            offset[0] = radius << 8;
            offset[1] = 0;
        } else if (angle == 90) {
            offset[0] = 0;
            offset[1] = -radius << 8;
        } else if (angle == 180) {
            offset[0] = -radius << 8;
            offset[1] = 0;
        } else if (angle == 270) {
            offset[0] = 0;
            offset[1] = radius << 8;
        } else if (angle > 0 && angle < 90) {
            offset[0] = GameCanvas.sineTable[90 - angle] * radius;
            offset[1] = -(GameCanvas.sineTable[angle] * radius);
        } else if (angle > 90 && angle < 180) {
            final int tmp = 180 - angle;
            offset[0] = -(GameCanvas.sineTable[90 - tmp] * radius);
            offset[1] = -(GameCanvas.sineTable[tmp] * radius);
        } else if (angle > 180 && angle < 270) {
            final int tmp = angle - 180;
            offset[0] = -(GameCanvas.sineTable[90 - tmp] * radius);
            offset[1] = GameCanvas.sineTable[tmp] * radius;
        } else if (angle > 270 && angle < 360) {
            final int tmp = 360 - angle;
            offset[0] = GameCanvas.sineTable[90 - tmp] * radius;
            offset[1] = GameCanvas.sineTable[tmp] * radius;
        }
        return offset;
    }

    /**
     * Each arc is a 640-pixel circle centred on its spoke end. At fadeTimer 0 all six 160-degree
     * sectors share the screen centre and together cover the screen; at 20, each centre is 160
     * pixels out (20 steps of 8) along its spoke, facing away, which leaves the middle open.
     */
    static void drawWheel() {
        updateWheel();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 6; ++i) {
            // Moves each spoke fadeTimer steps out from the centre. With fadeTimer 20, each point
            // ends 20 steps of spokeStepLength along its spoke.
            for (int j = 0; j < fadeTimer; ++j) {
                spokeEnds[i][0] += spokeSteps[i][0];
                spokeEnds[i][1] += spokeSteps[i][1];
            }
        }
        for (int i = 0; i < 6; ++i) {
            GameCanvas.screenGraphics.fillArc((spokeEnds[i][0] >> 8) - 320, (spokeEnds[i][1] >> 8) - 320, 640, 640, arcStarts[i], 160);
        }
    }

    /**
     * Draws a framed panel: edges tiled from boardFrames[1], turned 90 degrees for the top and
     * bottom; the fill tiled 7 pixels in; and boardFrames[0] in each corner, mirrored or rotated.
     * The title plate and one title row come from boardFrames[3] and boardFrames[4].
     */
    public static void drawFrame(final int x, int y, final int width, final int height) {
        System.out.println("s_gameStatus= " + gameStatus + "," + x + "," + y + ",");
        GameCanvas.screenGraphics.setClip(x, y, width, height);
        for (int i = 0; i * GameCanvas.boardFrames[1].getHeight() < height - 2 * GameCanvas.boardFrames[0].getHeight(); ++i) {
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[1], x + 4, y + GameCanvas.boardFrames[0].getHeight() + i * GameCanvas.boardFrames[1].getHeight(), 20);
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[1], x + width - 4, y + GameCanvas.boardFrames[0].getHeight() + i * GameCanvas.boardFrames[1].getHeight(), 24);
        }
        for (int i = 0; i * GameCanvas.boardFrames[1].getHeight() < width - 2 * GameCanvas.boardFrames[0].getWidth(); ++i) {
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[1], 0, 0, GameCanvas.boardFrames[1].getWidth(), GameCanvas.boardFrames[1].getHeight(), 5, x + GameCanvas.boardFrames[0].getWidth() + i * GameCanvas.boardFrames[1].getHeight(), y + 4, 20);
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[1], 0, 0, GameCanvas.boardFrames[1].getWidth(), GameCanvas.boardFrames[1].getHeight(), 5, x + GameCanvas.boardFrames[0].getWidth() + i * GameCanvas.boardFrames[1].getHeight(), y + height - 4, 36);
        }
        GameCanvas.screenGraphics.setClip(x + 7, y + 7, width - 14, height - 14);
        for (int i = 0; i * GameCanvas.boardFrames[2].getWidth() < width - 14; ++i) {
            for (int j = 0; j * GameCanvas.boardFrames[2].getHeight() < height - 14; ++j) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[2], i * GameCanvas.boardFrames[2].getWidth() + x + 7, j * GameCanvas.boardFrames[2].getHeight() + y + 7, 20);
            }
        }
        resetClip();
        GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[0], x, y, 20);
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 2, x + width, y, 24);
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 3, x + width, y + height, 40);
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 1, x, y + height, 36);
        // The header shows only when panelTitleRow is set and the panel is over 120 high.
        // boardFrames[4] holds 6 rows, and panelTitleRow picks one.
        if (panelTitleRow != -1 && height > 120) {
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[3], 120, y + 5, 10);
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[3], 0, 0, GameCanvas.boardFrames[3].getWidth(), GameCanvas.boardFrames[3].getHeight(), 2, 120, y + 5, 6);
            if (!cursorEnabled) {
                GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[4], 11, panelTitleRow * GameCanvas.boardFrames[4].getHeight() / 6, GameCanvas.boardFrames[4].getWidth() - 11, GameCanvas.boardFrames[4].getHeight() / 6, 0, 120, y + 5, 3);
            } else {
                GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[4], 0, panelTitleRow * GameCanvas.boardFrames[4].getHeight() / 6, GameCanvas.boardFrames[4].getWidth(), GameCanvas.boardFrames[4].getHeight() / 6, 0, 120, y + 5, 3);
            }
            if (gameStatus == 59) {
                GameCanvas.screenGraphics.drawImage(arrowheadImage, 150 + blinkPhase, y + 5, 6);
                GameCanvas.screenGraphics.drawRegion(arrowheadImage, 0, 0, arrowheadImage.getWidth(), arrowheadImage.getHeight(), 2, 90 - blinkPhase, y + 5, 10);
                ++blinkPhase;
                if (blinkPhase > 1) {
                    blinkPhase = 0;
                }
            }
        }
    }

    public static void drawText(String[] txt, final String strText, final boolean bPage, final int cColor, final Graphics g) {
        // In status 59 with no entry field open, the clip is the fixed 150 by 170 area; otherwise
        // it is the panel rectangle.
        if (gameStatus == 59 && !clipFull) {
            GameCanvas.screenGraphics.setClip(45, 120, 150, 170);
        } else {
            GameCanvas.screenGraphics.setClip(panelX, panelY, panelWidth, panelHeight);
        }
        hudFont = Font.getFont(0, 0, 8);
        g.setFont(hudFont);
        scrollUnit = hudFont.getHeight() + 3;
        g.setColor(cColor);
        if (txt == null) {
            txt = wrapText(strText, panelWidth);
        }
        lineCount = txt.length;
        // This is the first visible line. When scrollPos is below panelY, start is positive; a
        // negative start skips lines until the index reaches 0.
        final int start = (panelY - scrollPos) / scrollUnit;
        // Paged mode draws the lines that fit, starting from the first visible one, with arrows
        // when lines lie above or below, except in status 59.
        if (bPage) {
            for (int i = 0; i <= panelHeight / scrollUnit && start + i < txt.length; ++i) {
                if (start + i >= 0) {
                    // Lines containing "=" or "-" are centred on x = 120; the others are
                    // left-aligned at panelX.
                    if (txt[start + i].indexOf("=") == -1 && txt[start + i].indexOf("-") == -1) {
                        g.drawString(txt[start + i], panelX, panelY + i * scrollUnit, 20);
                    } else {
                        g.drawString(txt[start + i], 120, panelY + i * scrollUnit, 17);
                    }
                }
            }
            resetClip();
            if (start > 0 && gameStatus != 59) {
                g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, 120, panelY - 1, 33);
            }
            if (start < lineCount - panelHeight / scrollUnit && gameStatus != 59) {
                g.drawImage(arrowImage, 120, panelY + panelHeight + 3, 17);
            }
        } else {
            for (int j = 0; j < txt.length; ++j) {
                if (txt[j].indexOf("=") == -1 && txt[j].indexOf("-") == -1) {
                    g.drawString(txt[j], panelX, autoScrollY + j * scrollUnit, 20);
                } else {
                    g.drawString(txt[j], 120, autoScrollY + j * scrollUnit, 17);
                }
            }
            // Text taller than the area scrolls up and down, pausing at each end.
            if (lineCount * scrollUnit > panelHeight) {
                // endPauseTicks counts frames up to 16. Motion resumes only once it passes 15, so each end
                // pauses 16 frames. scrollingUp set means the text moves up one pixel per frame.
                if (endPauseTicks <= 15)
                    ++endPauseTicks;
                if (endPauseTicks > 15) {
                    if (scrollingUp) {
                        if (autoScrollY < panelY - txt.length * scrollUnit + panelHeight) {
                            scrollingUp = false;
                            endPauseTicks = 0;
                        } else {
                            --autoScrollY;
                        }
                    } else if (autoScrollY > panelY) {
                        scrollingUp = true;
                        endPauseTicks = 0;
                    } else {
                        ++autoScrollY;
                    }
                }
            }
        }
        resetClip();
    }

    /**
     * Breaks text into lines that fit width. It also sets hudFont and scrollUnit and uses the
     * statics wrapLineStart and wrapLineEnd as cursors, so the static state it shares with drawText changes on
     * each call.
     */
    public static String[] wrapText(final String strText, final int width) {
        String[] strTmp;
        final Vector vLines = new Vector();
        hudFont = Font.getFont(0, 0, 8);
        GameCanvas.screenGraphics.setFont(hudFont);
        scrollUnit = hudFont.getHeight() + 3;
        wrapLineStart = 0;
        wrapLineEnd = 1;
        // A '|' is appended so the last line also ends on a bar; bars become spaces in the output.
        final String str = String.valueOf(strText) + "|";
        String s = "";
        while (wrapLineEnd < str.length() - 1) {
            s = str.substring(wrapLineStart, wrapLineEnd);
            // One character's width is kept as margin. When the line reaches the limit, the
            // character at wrapLineEnd starts the next line.
            if (hudFont.stringWidth(s) >= width - hudFont.charWidth('\u9c7c') || str.charAt(wrapLineEnd) == '|') {
                s = s.replace('|', ' ');
                try {
                    vLines.addElement(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wrapLineStart = wrapLineEnd;
            }
            ++wrapLineEnd;
        }
        vLines.addElement(str.substring(wrapLineStart, wrapLineEnd).replace('|', ' '));
        strTmp = new String[vLines.size()];
        for (int i = 0; i < strTmp.length; ++i) {
            strTmp[i] = (String) vLines.elementAt(i);
        }
		System.gc();
        return strTmp;
    }

    /**
     * Loads the seven images, and the button positions from table 138 with five rows, each only
     * when missing.
     */
    public static void loadLevelSelectImages() {
        if (levelSelectImages == null) {
            levelSelectImages = new Image[7];
            for (int i = 0; i < levelSelectImages.length; ++i) {
                levelSelectImages[i] = loadImage("/lc_" + i + ".png");
            }
        }
        if (levelButtonPositions == null) {
            levelButtonPositions = Actor.loadTable(138, 5);
        }
    }

    public static void drawLevelSelect() {
        int rowStart = 0;
        System.out.println("s_selectLevelId = " + selectedLevel);
        GameCanvas.screenGraphics.drawImage(levelSelectImages[0], 0, 0, 20);
        // Each levelButtonPositions row is flat x,y pairs. Items are numbered across rows, and items up
        // to bestLevel use the images two slots higher.
        for (int lc = 0; lc < levelButtonPositions.length; ++lc) {
            int i = 0;
            while (i < levelButtonPositions[lc].length) {
                if (lc > 0 && i == 0) {
                    // rowStart counts the items in earlier rows, so with rows of 4 and 3 items the
                    // first item of row 1 is item 4.
                    rowStart += levelButtonPositions[lc - 1].length / 2;
                }
                byte index = 0;
                if (rowStart + i / 2 <= bestLevel) {
                    index = 2;
                }
                // The first button of each row uses its own image, and the others share the next
                // one.
                if (i / 2 == 0) {
                    GameCanvas.screenGraphics.drawImage(levelSelectImages[1 + index], levelButtonPositions[lc][i++], levelButtonPositions[lc][i++] + 0, 3);
                } else {
                    GameCanvas.screenGraphics.drawImage(levelSelectImages[2 + index], levelButtonPositions[lc][i++], levelButtonPositions[lc][i++] + 0, 3);
                }
            }
        }
        int rowEnd = 0;
        for (int lc = 0; lc < levelButtonPositions.length; ++lc) {
            rowEnd += levelButtonPositions[lc].length / 2;
            // The selected item, selectedLevel, is drawn steadily in status 9 and otherwise shows 3 of
            // every 6 ticks. Only the first matching row draws it.
            if (selectedLevel < rowEnd && (gameStatus == 9 || animTick % 6 < 3)) {
                // The offset is the selection's position within this row, times two for the x, y
                // pairs.
                final int i = (selectedLevel - (rowEnd - levelButtonPositions[lc].length / 2)) * 2;
                if (i == 0) {
                    GameCanvas.screenGraphics.drawImage(levelSelectImages[5], levelButtonPositions[lc][i], levelButtonPositions[lc][i + 1] + 0, 3);
                } else {
                    GameCanvas.screenGraphics.drawImage(levelSelectImages[6], levelButtonPositions[lc][i], levelButtonPositions[lc][i + 1] + 0, 3);
                }
                return;
            }
        }
    }

    /**
     * The chapter search puts levels 0-3 in chapter 0, 4-10 in chapter 1, and so on. A level past
     * all 25 counted leaves i at 5: the last map image is used, and mapIndex 5 makes playTrack(1)
     * pick soundNames[6].
     */
    public static void loadLoadingRes() {
        try {
            if (barImage == null) {
                int n = 0;
                int i;
                for (i = 0; i < levelSizes.length; ++i) {
                    n += levelSizes[i];
                    if (GameCanvas.levelIndex <= n - 1) {
                        barImage = Image.createImage("/levelmap_" + i + ".png");
                        break;
                    }
                }
                if (i == levelSizes.length) {
                    barImage = Image.createImage("/levelmap_" + (i - 1) + ".png");
                }
                GameCanvas.mapIndex = (byte) i;
                livesImage = Image.createImage("/percent.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/i_num.png");
            }
        } catch (Exception ex) {
            logException("CGame loadLoadingLevelRes", ex);
        }
    }

    /**
     * The level name auto-scrolls in the panel under the chapter map. At 100% the percentage
     * blinks, and any key starts the closing wheel.
     */
    public static void drawLoading() {
        GameCanvas.screenGraphics.setColor(18290);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.drawImage(barImage, 120, 0, 17);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(smallFont);
        drawText(null, GameCanvas.menuLabels[109 + GameCanvas.levelIndex], false, 16777215, GameCanvas.screenGraphics);
        GameCanvas.screenGraphics.drawImage(livesImage, 125, 295, 20);
        drawCharSprites(numberImage, 10, Integer.toString(loadStage), '0', 123, 295, 11, 1);
        if (loadStage >= 100) {
            if (animTick % 10 < 5) {
                GameCanvas.screenGraphics.setColor(18290);
                GameCanvas.screenGraphics.fillRect(0, 290, 240, 20);
            }
            if (anyKeyPressed()) {
                changeStatus(55);
            }
        }
    }

    public static void loadPauseImage() {
        if (gameImage == null) {
            gameImage = loadImage("/pause_menu.png");
        }
    }
    static int loadingProgress;
    static boolean backlightOn;
    static boolean pendingRepaint;
    static int nextScreen;
    static Actor currentSprite;
    static int backlightTimer;
    static int msgTimer = 4;
    static int rankUpdateTimer = 0;
    static int addId = 0;
    static int menuIndex = 0;
    static int textAreaWidth = 240;
    public static byte keyRepeat;
    public static byte menuMode;

    /**
     * Each image loads only if it is missing.
     */
    public static void loadGameOverImages() {
        try {
            if (creditsImage == null) {
                creditsImage = Image.createImage("/gameover.png");
            }
            if (failImage == null) {
                failImage = Image.createImage("/fail.png");
            }
            if (coinImage == null) {
                coinImage = Image.createImage("/word.png");
            }
            if (cursorIconImage == null) {
                cursorIconImage = Image.createImage("/cursor.png");
            }
            if (boardFrames == null) {
                boardFrames = new Image[5]; // drawFrame reads all five
                for (int i = 0; i < boardFrames.length; i++) {
                    boardFrames[i] = Image.createImage(new StringBuffer().append("/menu_board_").append(i).append(".png")
                            .toString());
                }
            }
        } catch (Exception localException) {
            logException("CGame loadGameOverTextRes", localException);
        }
    }

    public static void releaseGameOverImages() {
        coinImage = null;
        creditsImage = null;
        failImage = null;
        cursorIconImage = null;
    }

    public static void loadHighScoreImages()
    {
    	try {
            if (gemImages == null) {
                gemImages = new Image[3];
                for (int i = 0; i < gemImages.length; i++) {
                    gemImages[i] = Image.createImage(new StringBuffer().append("/hs_").append(i).append(".png").toString());
                }
            }
        } catch (Exception localException) {
            logException("CGame loadHightScoreRes", localException);
        }
    }

    public static void drawCharSprites(Image fontImg, int frameCount, String text, char baseChar, int x, int y, int spacing, int align) {
        // frameCount is the number of equal frames in the strip, and frameW their pixel
        // width: a 100px strip with frameCount 10 gives frameW 10, and '7' with base '0' is cut from x
        // 70. Every character must lie in baseChar..baseChar+frameCount-1, or the source region falls
        // outside the image.
        int frameW = fontImg.getWidth() / frameCount;
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - baseChar;
            int drawX;
            // Align 0 places glyphs rightward from x. Any other align starts frameW * length to
            // the left of x, so when spacing equals frameW the text ends at x.
            if (align == 0) {
                drawX = x + spacing * i;
            } else {
                drawX = x - frameW * text.length() + spacing * i;
            }
            screenGraphics.drawRegion(fontImg, glyph * frameW, 0, frameW, fontImg.getHeight(), 0, drawX, y, 20);
        }
    }

    /**
     * Draws the context and the exception in red at the top of the screen and prints the stack
     * trace; screenGraphics must already be set.
     */
    public static void logException(String context, Exception ex) {
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(context, 10, 10, 20);
        screenGraphics.drawString(ex.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(context).toString());
        ex.printStackTrace();
    }

    /**
     * Returns null when the image cannot be made, after logging.
     */
    public static Image loadImage(String res) {
        Image img = null;
        try {
            img = Image.createImage(res);
        } catch (Exception e) {
            logException("CGame createImage", e);
        }
        return img;
    }

    public static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * With no image, a 10 by 10 tile of 0x87000000, black at alpha 0x87, is made and tiled to dim
     * the whole screen.
     */
    public static void tileBackground(Graphics g, Image img) {
        if (img == null) {
            int[] rgb = new int[100];
            for (int i = rgb.length - 1; i >= 0; i--) {
                rgb[i] = -2030043136;
            }
            img = Image.createRGBImage(rgb, 10, 10, true);
        }
        for (int i = 0; i * img.getWidth() < 240; i++) {
            for (int j = 0; j * img.getHeight() < 320; j++) {
                g.drawImage(img, i * img.getWidth(), j * img.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Text entry while inputActive. Status 53 edits the three initials; any other status edits
     * currentText, the phone number. caretPos must index a character of the string.
     */
    public static void handleKey(int key) {
        keyRepeat = 0;
        if (gameStatus == 53) {
            String head = playerInitials.substring(0, caretPos);
            String tail = playerInitials.substring(caretPos + 1);
            char curChar = playerInitials.charAt(caretPos);
            switch (key) {
                case -22:
                case -21:
                case -7:
                case -6:
                case -5:
                case 21:
                case 22:
                    // The right soft key saves the record as "AAA"; the left soft key and fire
                    // save the letters typed.
                    if ((key == -7) || (key == -22) || (key == 22)) {
                        playerInitials = "AAA";
                    }
                    saveScore();
                    pointerX = 120;
                    pointerY = 160;
                    inputActive = false;
                    panelTitleRow = 1;
                    changeStatus(58);
                    break;
                case -4:
                    caretPos += 1;
                    caretPos = caretPos < playerInitials.length() ? caretPos : 0;
                    break;
                case -3:
                    caretPos -= 1;
                    caretPos = caretPos >= 0 ? caretPos : playerInitials.length() - 1;
                    break;
                // Letters run from 'A' to '[', the character after 'Z', and wrap at both ends.
                case -2:
                    curChar = (char) (playerInitials.charAt(caretPos) - 1);
                    if (curChar < 'A') {
                        curChar = '[';
                    }
                    break;
                case -1:
                    curChar = (char) (playerInitials.charAt(caretPos) + 1);
                    if (curChar > '[') {
                        curChar = 'A';
                    }
                    break;
            }
            // The save branch clears inputActive, so the edited letters are not written back over
            // the saved record.
            if (inputActive) {
                playerInitials = new StringBuffer().append(head).append(curChar).append(tail).toString();
            }
        } else {
            String head = currentText.substring(0, caretPos);
            String tail = currentText.substring(caretPos + 1);
            char curChar = currentText.charAt(caretPos);
            if (busy == 0) {
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        inputActive = false;
                        fadeAlpha = 0;
                        changeStatus(7);
                        break;
                    case -21:
                    case -6:
                    case -5:
                    case 21:
                        // Accepting needs eleven digits. An unchanged number leaves without a
                        // request, and a new one starts RankingClient task 4.
                        if (currentText.trim().length() < 11) {
                            busy = 4;
                        } else if (currentText.equals(savedPhone)) {
                            inputActive = false;
                            fadeAlpha = 0;
                            changeStatus(7);
                        } else {
                            RankingClient rankingClient = new RankingClient(31);
                            RankingClient.task = 4;
                            rankingClient.start();
                            busy = 1;
                        }
                        break;
                    case -4:
                        caretPos += 1;
                        // The caret stops at the last character instead of wrapping.
                        caretPos = caretPos < currentText.length() ? caretPos : currentText.length() - 1;
                        break;
                    case -3:
                        caretPos -= 1;
                        caretPos = caretPos >= 0 ? caretPos : 0;
                        break;
                    case -1:
                        menuSelection = 0;
                        inputActive = false;
                        break;
                    // digit keys write at the caret, then the caret moves right
                    case 48:
                        // The recursive call writes currentText back unchanged and moves the
                        // caret, then the outer write stores the digit at the old caret. '5' at
                        // caret 0 of "12345678901" gives "52345678901" with the caret at 1.
                        curChar = '0';
                        handleKey(-4);
                        break;
                    case 49:
                        curChar = '1';
                        handleKey(-4);
                        break;
                    case 50:
                        curChar = '2';
                        handleKey(-4);
                        break;
                    case 51:
                        curChar = '3';
                        handleKey(-4);
                        break;
                    case 52:
                        curChar = '4';
                        handleKey(-4);
                        break;
                    case 53:
                        curChar = '5';
                        handleKey(-4);
                        break;
                    case 54:
                        curChar = '6';
                        handleKey(-4);
                        break;
                    case 55:
                        curChar = '7';
                        handleKey(-4);
                        break;
                    case 56:
                        curChar = '8';
                        handleKey(-4);
                        break;
                    case 57:
                        curChar = '9';
                        handleKey(-4);
                        break;
                }
            }
            currentText = new StringBuffer().append(head).append(curChar).append(tail).toString();
        }
    }

    /**
     * Dims the screen and shows messages[code - 1] in a small panel. Codes 3 and 4 clear after 16
     * frames and restart the menu music.
     */
    public void drawMessage(byte code) {
        if (code != 0) {
            tileBackground(screenGraphics, null);
            drawFrame(43, 129, 154, 62);
            screenGraphics.setColor(16777215);
            screenGraphics.setFont(smallFont);
            screenGraphics.drawString(messages[code - 1], 120, 150, 17);
            if ((code == 3) || (code == 4)) {
                messageTicks += 1;
                if (messageTicks > 15) {
                    messageTicks = 0;
                    busy = 0;
                    stopSound();
                    playTrack(0, -1);
                }
            }
        }
    }

    /**
     * Shows menuLabels[labelIndex] as paged text in a panel and counts noticeTicks; the caller
     * closes it.
     */
    public void drawHintPopup(int labelIndex) {
        tileBackground(screenGraphics, null);
        drawFrame(43, 100, 154, 120);
        panelWidth = 130;
        panelHeight = 110;
        panelX = 55;
        panelY = 120;
        scrollPos = panelY;
        bossPhaseTime = -1;
        drawText(null, menuLabels[labelIndex], true, 16777215, screenGraphics);
        noticeTicks += 1;
    }

    /**
     * Black bars close from the top and bottom 15 pixels per frame up to 160, then reverse and
     * show the image centred while they open. creditsDone clears once the bars are back to half
     * the space the image leaves: with a 100-pixel image, at 110.
     */
    public void drawCurtain(Graphics g, Image curtainImg) {
        int imageHeight = curtainImg.getHeight();
        resetClip();
        g.setColor(0);
        if (curtainSpeed < 0) {
            g.drawImage(curtainImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.fillRect(0, 0, 240, curtainHeight);
        g.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
        curtainHeight += curtainSpeed;
        if (curtainHeight >= 160) {
            curtainSpeed *= -1;
        }
        if ((curtainSpeed < 0) && (curtainHeight <= 320 - imageHeight >> 1)) {
            creditsDone = false;
        }
    }

    /**
     * Resets the page of status 59 to the high scores and the panel to its default rectangle.
     */
    public static void resetMenuPosition()
    {
        inputMode = 0;
        menuMode = 0;

        panelX = 45;
        panelY = 120;
        panelWidth = 150;
        panelHeight = 170;
        autoScrollY = panelY;
        scrollPos = panelY;
    }

    /**
     * Page 0 shows the local high scores, the number entry while clipFull, or its confirmation
     * while nameEntered. Page 1 is the online ranking, and page 2 the share list.
     */
    public static void paintMenuScreen(Graphics g) {
        drawFrame(30, 100, 180, 200);
        switch (inputMode)
		{
            case 0:
                if (clipFull)
				{
                    drawText(hintTexts, "参加网络排名活动以高分换取惊喜奖品，请输入便于身份识别和联络的手机号码：", false, 16777215, g);
                    // The entry bar sits 5 pixels below the wrapped hint text.
                    int barY = lineCount * scrollUnit + 5 + panelY;
                    drawCappedBar(58, barY, 124, 26, g);
                    if (animTick % 5 < 3) {
                        g.setColor(14086786);
                        g.fillRect(64 + caretPos * 10, barY + 8, 12, 10);
                    }
                    drawCharSprites(gemImages[1], 10, currentText.trim(), '0', 65, barY + 9, 10, 0);
                    if (hasTouch) {
                        drawTouchKeypad(numberImage, g);
                    }
                    if (caretPos > currentText.trim().length()) {
                        caretPos = currentText.trim().length();
                    }
                    drawSoftKeys(alignBottom, btnEnterPhone);
                } else if (nameEntered) {
                    drawText(hintTexts, "您用于身份识别的手机号码为:", false, 16777215, g);
                    int barY = lineCount * scrollUnit + 5 + panelY;
                    drawCappedBar(58, barY, 124, 26, g);
                    drawCharSprites(gemImages[1], 10, currentText.trim(), '0', 65, barY + 9, 10, 0);
                    g.drawString("是否确定？", 120, barY + 35, 17);
                    drawSoftKeys(alignBottom, btnConfirm);
                    // The left soft key submits the number with RankingClient task 4, and the
                    // right soft key reopens the entry.
                    if (isKeyPressed(65536)) {
                        hintTexts = null;
                        nameEntered = false;
                        RankingClient client = new RankingClient(59);
                        RankingClient.task = 4;
                        client.start();
                        busy = 1;
                    } else if (isKeyPressed(131072)) {
                        hintTexts = null;
                        nameEntered = false;
                        clipFull = true;
                        inputActive = true;
                        panelHeight = 140;
                    }
                } else {
                    paintHighScores(g);
                }
                break;
            case 1:
                paintRanking(g);
                break;
            case 2:
                paintShareScreen(g);
                drawScrollBar(g);
                break;
        }
        // busy 1 is held for as long as it is set. Any other nonzero busy is cleared once
        // messageTicks passes 15, which takes 16 frames.
        if (busy != 1) {
            messageTicks += 1;
            if (messageTicks > 15) {
                busy = 0;
                messageTicks = 0;
            }
        }
    }

    /**
     * Local high scores. The left soft key opens the number entry, and left and right wrap to the
     * other pages.
     */
    public static void paintHighScores(Graphics g) {
        g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 32, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 120, 130, 17);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 208, 130, 24);
        int rowHeight = 25;
        int baseX = 45;
        int baseY = 160;
        for (int row = 0; row < 5; row++) {
            drawCharSprites(numberImage, 10, Integer.toString(row + 1), '0', baseX + 15, baseY + row * rowHeight, 11, 1);
            String str = Integer.toString(Integer.parseInt(topScores[row].substring(3)));
            drawCharSprites(gemImages[1], 10, str, '0', baseX + 90, baseY + row * rowHeight, 10, 1);
            str = topScores[row].substring(0, 3);
            drawCharSprites(gemImages[2], 27, str, 'A', baseX + 110, baseY + row * rowHeight, 10, 0);
        }
        resetClip();
        drawSoftKeys(alignBottom, alignRight);
        if (isKeyPressed(131072)) {
            changeStatus(7);
        } else if (isKeyPressed(65536)) {
            // opens the number entry, as its confirm's right soft key does
            hintTexts = null;
            currentText = savedPhone;
            caretPos = 0;
            clipFull = true;
            inputActive = true;
            panelHeight = 140;
        } else if (isKeyPressed(4)) {
            // the pages wrap: left to the share page, right to the online ranking
            inputMode = 2;
            panelTitleRow = 5;
        } else if (isKeyPressed(8)) {
            inputMode = 1;
            panelTitleRow = 0;
        }
    }

    /**
     * The first five online scores and the player's own line. The left soft key asks RankingClient
     * for the list (task 3).
     */
    public static void paintRanking(Graphics g) {
        g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 32, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 75, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 3, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 135, 130, 20);
        int rowHeight = 20;
        int baseX = 45;
        int baseY = 160;
        for (int row = 0; row < 5; row++) {
            drawCharSprites(numberImage, 10, Integer.toString(row + 1), '0', baseX + 15, baseY + row * rowHeight, 11, 1);
            String str = Integer.toString(Integer.parseInt(allScores[row].substring(4)));
            drawCharSprites(gemImages[1], 10, str, '0', baseX + 90, baseY + row * rowHeight, 10, 1);
            str = allScores[row].substring(0, 4);
            if (!str.equals("XXXX")) {
                drawCharSprites(gemImages[1], 10, str, '0', baseX + 105, 160 + (row - rankScroll) * rowHeight, 11, 0);
            }
        }
        g.setColor(10053222);
        g.fillRect(37, baseY + 5 + 5 * rowHeight, 165, 20);
        drawCharSprites(numberImage, 10, defaultPlayerName, '0', baseX, baseY + 10 + 5 * rowHeight, 10, 0);
        String str = Integer.toString(Integer.parseInt(topScores[0].substring(3)));
        drawCharSprites(gemImages[1], 10, str, '0', baseX + 90, baseY + 10 + 5 * rowHeight, 10, 1);
        if (!savedPhone.trim().equals("")) {
            drawCharSprites(gemImages[1], 10, savedPhone.substring(savedPhone.length() - 4), '0', baseX + 105, baseY + 10 + 5 * rowHeight, 11, 0);
        }
        resetClip();
        drawSoftKeys(btnAccept, alignRight);
        if (isKeyPressed(131072)) {
            changeStatus(7);
        } else if (isKeyPressed(65536)) {
            RankingClient client = new RankingClient(59);
            RankingClient.task = 3;
            client.start();
            busy = 1;
        } else if (isKeyPressed(4)) {
            inputMode -= 1;
            panelTitleRow = 1;
        } else if (isKeyPressed(8)) {
            inputMode += 1;
            panelTitleRow = 5;
        }
    }

    /**
     * The share list of four items plus the friend number field. Moving down past the last item
     * opens the field and lifts the list to y 20.
     */
    public static void paintShareScreen(Graphics g) {
        if (shareListShown) {
            for (int i = 0; i < 4; i++) {
                g.setClip(30, 120, 180, 170);
                drawCappedBar(58, listTop + i * 30, 124, 26, g);
                if ((i == menuMode) && (!clipFull)) {
                    g.setColor(5053725);
                    g.fillRect(53, listTop + i * 30 + 3, 135, 20);
                }
                g.setClip(60, 120, 120, 170);
                if (listTop + i * 30 >= 120) {
                    g.setClip(60, listTop + i * 30, 120, 25);
                }
                g.setColor(16777215);
                String str = buttonLabels[i];
                if ((str == null) || (str.equals("null"))) {
                    str = "条目尚未刷新";
                }
                g.setFont(smallFont);
                if (smallFont.stringWidth(str) < 160) {
                    g.drawString(str, 120, listTop + i * 30 + 3, 17);
                } else {
                    if ((i == menuMode) && (!clipFull)) {
                        // Labels 160px or wider are left-anchored. Only the selected one uses the
                        // moving x from marqueeX, so the others stay fixed at 60.
                        g.drawString(str, marqueeX, listTop + i * 30 + 3, 20);
                    } else {
                        g.drawString(str, 60, listTop + i * 30 + 3, 20);
                    }
                }
                resetClip();
            }
            // The hint text is laid 125 pixels below the list's first item.
            panelY = listTop + 125;
            autoScrollY = panelY;
            scrollPos = panelY;
            drawText(hintTexts, "把游戏推荐给好友分享也能赢取奖品，输入对方的手机号码后发送：", false, 16777215, g);
            int i = panelY + lineCount * scrollUnit + 5;
            drawCappedBar(58, i, 124, 26, g);
            resetClip();
            if (clipFull) {
                g.setColor(5053725);
                g.fillRect(53, i + 3, 135, 20);
                if (animTick % 5 < 3) {
                    g.setColor(14086786);
                    g.fillRect(64 + caretPos * 10, i + 8, 12, 10);
                }
            }
            drawCharSprites(gemImages[1], 10, friendPhone.trim(), '0', 65, i + 9, 10, 0);
            if ((hasTouch) && (listTop < 100)) {
                drawTouchKeypad(numberImage, g);
            }
            if (caretPos > friendPhone.trim().length()) {
                caretPos = friendPhone.trim().length();
            }
            int minLabelX;
            // The marquee runs only for the selected item, and only while no entry field is open.
            if ((clipFull) || (buttonLabels[menuMode] == null)) {
            } else {
                // scrolls a label that is too wide back and forth
                minLabelX = 120 - smallFont.stringWidth(buttonLabels[menuMode]);
                if (isPlaying) {
                    marqueeX += 1;
                } else {
                    marqueeX -= 1;
                }
                if (marqueeX < minLabelX) {
                    isPlaying = true;
                } else if (marqueeX > 60) {
                    isPlaying = false;
                }
            }
            if (clipFull) {
                drawSoftKeys(btnSubmit, alignRight);
            } else {
                drawSoftKeys(btnAccept, alignRight);
            }
            if (isKeyPressed(4)) {
                inputMode -= 1;
                menuMode = 0;
                panelTitleRow = 0;
                panelY = 120;
                autoScrollY = panelY;
                scrollPos = panelY;
            } else if (isKeyPressed(8)) {
                inputMode = 0;
                menuMode = 0;
                panelTitleRow = 1;
                panelY = 120;
                autoScrollY = panelY;
                scrollPos = panelY;
            } else if (isKeyPressed(131072)) {
                changeStatus(7);
            } else if (isKeyPressed(65536)) {
                RankingClient rankingClient = new RankingClient(59);
                RankingClient.task = 5;
                rankingClient.start();
                busy = 1;
            } else if ((isKeyPressed(1)) || (isKeyPressed(64))) {
                menuMode -= 1;
                if (menuMode < 0) {
                    menuMode = 0;
                }
                marqueeX = 40;
                isPlaying = false;
            } else if ((isKeyPressed(2)) || (isKeyPressed(4096))) {
                // menuMode 4 is the number field below the four items.
                menuMode += 1;
                if (menuMode >= 4) {
                    clipFull = true;
                    inputActive = true;
                    listTop = 20;
                }
                marqueeX = 40;
                isPlaying = false;
            } else if ((isKeyPressed(1048576)) || (isKeyPressed(512))) {
                if ((menuMode < 4) && (buttonLabels[menuMode] != null)) {
                    shareListShown = false;
                    scrollLine = 0;
                    lineCount = 0;
                    panelY = 120;
                    autoScrollY = panelY;
                    scrollPos = panelY;
                }
            }
        } else {
            g.setFont(smallFont);
            String str = "|";
            if (cardImages[menuMode] != null) {
                // Blank '|' lines are added to leave room above the text for the card image, one
                // per line height of the image, plus one.
                int n = cardImages[menuMode].getHeight() / (smallFont.getHeight() + 3) + 1;
                for (int i = 0; i < n; i++) {
                    str = new StringBuffer().append(str).append(" | ").toString();
                }
                // The image is drawn only while its lines can still be on screen.
                if ((panelY - scrollPos) / scrollUnit < n + 1) {
                    g.drawImage(cardImages[menuMode], 120, scrollPos + scrollUnit, 17);
                }
            }
            String str2 = new StringBuffer().append(buttonLabels[menuMode]).append(str).append(optionLabels[menuMode]).toString();
            drawText(hintTexts, str2, true, 16777215, g);
            resetClip();
            if ((shareUrls[menuMode] == null) || (shareUrls[menuMode].equals("null"))) {
                drawSoftKeys(alignCenter, alignRight);
            } else {
                drawSoftKeys(btnRead, alignRight);
            }
            // scrollPos moves one scrollUnit per frame toward panelY - scrollLine *
            // scrollUnit and is clamped so it never overshoots. For example, with a target of 92,
            // a start of 120 and a unit of 14, it goes 120, 106, 92.
            if (scrollPos < panelY - scrollLine * scrollUnit) {
                scrollPos += scrollUnit;
                if (scrollPos > panelY - scrollLine * scrollUnit) {
                    scrollPos = panelY - scrollLine * scrollUnit;
                }
            } else if (scrollPos > panelY - scrollLine * scrollUnit) {
                scrollPos -= scrollUnit;
                if (scrollPos < panelY - scrollLine * scrollUnit) {
                    scrollPos = panelY - scrollLine * scrollUnit;
                }
            }
            // The left soft key opens the item's link with UrlOpenThread when one is set.
            if (isKeyPressed(65536)) {
                if ((shareUrls[menuMode] != null) && (!shareUrls[menuMode].equals("null"))) {
                    new UrlOpenThread().start();
                }
            } else if (isKeyPressed(131072)) {
                shareListShown = true;
                hintTexts = null;
                listTop = 130;
            } else if ((isKeyPressed(1)) || (isKeyPressed(64))) {
                if (scrollLine > 0) {
                    scrollLine -= 1;
                }
            } else if ((isKeyPressed(2)) || (isKeyPressed(4096))) {
                // Scrolling down stops once scrollLine reaches lineCount minus the lines that fit
                // in panelHeight pixels.
                if (scrollLine < lineCount - panelHeight / scrollUnit) {
                    scrollLine += 1;
                }
            }
        }
    }
    static boolean activeFlag;
    public int leftSoftKey = 6;
    public int rightSoftKey = 7;
    static Image lastImage;
    static Image moreImage;
    static int canvasWidth = 240;
    static int canvasHeight = 320;

    /**
     * The caps come from barImages[0], the right one mirrored, and the middle is tiled from
     * barImages[1], clipped to the band from y 120 to 290.
     */
    public static void drawCappedBar(int x, int y, int width, int height, Graphics g) {
        g.drawImage(barImages[0], x, y - 1, 24);
        g.drawRegion(barImages[0], 0, 0, barImages[0].getWidth(), barImages[0].getHeight(), 2, x + width, y - 1, 20);

        g.setClip(x, 120, width, 170);
        for (int i = 0; i * barImages[1].getWidth() < width; i++) {
            g.drawImage(barImages[1], x + i * barImages[1].getWidth(), y, 20);
        }
        resetClip();
    }

    /**
     * Frames the image as ten equal slices, each in its own cell 4 pixels wider than the slice,
     * and sets keypadShown.
     */
    public static void drawTouchKeypad(Image img, Graphics g) {
        boxWidth = 40 + img.getWidth();
        boxHeight = 4 + img.getHeight();
        // The keypad is centred horizontally, 2 pixels above the bottom of the screen.
        boxX = 240 - boxWidth >> 1;
        boxY = 320 - boxHeight - 2;
        g.setColor(0xFFFFFF);
        int digitWidth = img.getWidth() / 10;
        g.drawRect(boxX - 2, boxY - 2, 3 + boxWidth, 3 + boxHeight);
        g.setColor(0);
        g.drawRect(boxX - 1, boxY - 1, 1 + boxWidth, 1 + boxHeight);
        g.setColor(13421772);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);

        for (int i = 0; i < 10; i++) {
            g.setColor(0x666666);
            g.drawRect(boxX + i * (digitWidth + 4), boxY, digitWidth + 4, boxHeight);
            g.drawRegion(img, i * digitWidth, 0, digitWidth, img.getHeight(), 0, 2 + boxX + i * (4 + digitWidth), boxY + 2, 20);
        }
        keypadShown = true;
    }

    public static void drawScrollBar(Graphics g) {
        if (shareListShown) {
            g.setColor(0x333333);
            g.fillRect(200, 120, 3, 170);
            g.setColor(0x00b9ff);
            // With shareListShown the thumb is one fifth of the track, 34 pixels. menuMode 0 to 4 moves
            // it in 34-pixel steps, and the last step ends at 290.
            g.fillRect(200, 120 + 170 * menuMode / 5, 3, 34);
        } else if (lineCount > panelHeight / scrollUnit) {
            g.setColor(0x333333);
            g.fillRect(200, 120, 3, 170);
            g.setColor(0x00b9ff);
            int step = (panelY - scrollPos) / scrollUnit;
            // lineCount must not be 6 here, or this divides by zero. With lineCount 16 the thumb
            // is 17 pixels, and a step of 3 rows puts it at 120 + 51 = 171.
            int thumbHeight = 170 / (lineCount - 6);
            g.fillRect(200, 120 + step * thumbHeight, 3, thumbHeight);
        }
    }


    /**
     * Record 1 is the download link and 2 to 5 are the labels. Item i then has records 6 + 3i to 8
     * + 3i for image, text and link, so item 2 uses 12, 13 and 14. An image record of 50 bytes or
     * fewer counts as no image.
     */
    public static void loadShareRecords() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("flack", true);
            if (rs.getNumRecords() != 0) {
                downloadUrl = readString(rs.getRecord(1));
                for (int i = 0; i < 4; i++) {
                    buttonLabels[i] = readString(rs.getRecord(i + 2));
                }
                for (int i = 0; i < 4; i++) {
                    // Image records are decoded only above 50 bytes.
                    if (rs.getRecord(6 + i * 3).length > 50) {
                        cardImages[i] = Image.createImage(rs.getRecord(6 + i * 3), 0, rs.getRecord(6 + i * 3).length);
                    }
                    optionLabels[i] = readString(rs.getRecord(7 + i * 3));
                    shareUrls[i] = readString(rs.getRecord(8 + i * 3));
                }
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {

            e.printStackTrace();
            closeStore(rs);
        }
    }

    // Closes a store that an exception left open; a store that was never opened is skipped.
    static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * readUTF expects a two-byte length, then modified UTF-8. On failure the result is null.
     */
    public static String readString(byte[] data) {
        String str = null;
        try {
            str = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // Applies a key press to the digit at the caret; returns null when the input is cancelled.
    public static String editPhoneNumber(int keyCode, String text) {
        String head = text.substring(0, caretPos);
        String tail = text.substring(caretPos + 1);
        char current = text.charAt(caretPos);
        // Keys are handled only in busy 0. Branches that set busy to 1 or 4 stop any
        // further clipFull through this method.
        if (busy == 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                // The recursive call only moves the caret, and its result is discarded. With caret
                // 0 in eleven spaces, key '7' gives "7" followed by ten spaces, with the caret at
                // 1.
                editPhoneNumber(-4, text);
                current = (char) (48 + (keyCode - 48));
            } else {
                switch (keyCode) {
                    case -22:
                    case -7:
                    case 22:
                        // Cancel. In inputMode 2 the entry closes back to menuMode 3 and keeps the
                        // text. Otherwise text becomes null, so the method returns null.
                        if (inputMode == 2) {
                            inputActive = false;
                            clipFull = false;
                            menuMode = 3;
                            listTop = 130;
                            changeStatus(7);
                        } else {
                            inputActive = false;
                            hintTexts = null;
                            clipFull = false;
                            panelHeight = 170;
                            text = null;
                            RankingClient client = new RankingClient(59);
                            RankingClient.task = 4;
                            client.start();
                            busy = 1;
                        }
                        // The keypad flag clears when the entry closes, so pointerPressed stops
                        // mapping digits.
                        keypadShown = false;
                        break;
                    case -21:
                    case -6:
                    case -5:
                    case 21:
                        text = new StringBuffer().append(head).append(current).append(tail).toString();
                        // Fewer than 11 characters after trimming does not accept the entry. It
                        // sets busy 4 instead.
                        if (text.trim().length() < 11) {
                            busy = 4;
                        } else if (inputMode == 2) {
                            RankingClient client = new RankingClient(59);
                            RankingClient.task = 6;
                            client.start();
                            busy = 1;
                        } else {
                            inputActive = false;
                            hintTexts = null;
                            clipFull = false;
                            nameEntered = true;
                            panelHeight = 170;
                        }
                        keypadShown = false;
                        break;
                    case -4:
                        caretPos++;
                        caretPos = caretPos < text.length() ? caretPos : text.length() - 1;
                        break;
                    case -3:
                        caretPos--;
                        caretPos = caretPos >= 0 ? caretPos : 0;
                        break;
                    case -1:
                        // Outside inputMode 2 this key does nothing.
                        if (inputMode == 2) {
                            clipFull = false;
                            inputActive = false;
                            menuMode = 3;
                            listTop = 130;
                            keypadShown = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        if (text != null) {
            text = new StringBuffer().append(head).append(current).append(tail).toString();
        }
        return text;
    }

    public void initLayout() {
        frameX = 240;
        frameY = 320;

        if (frameX == 128) {
            isPopup = true;
            try {
                layerImages = new Image[6];

                gameLogoImage = Image.createImage("/gameLogo.png");
                layerImages[2] = Image.createImage("/logo2.png");
                layerImages[4] = Image.createImage("/logo4.png");
            } catch (Exception e) {
            }
            return;
        }

        try {
            gameLogoImage = Image.createImage("/gameLogo.png");
            backgroundImage = Image.createImage("/d_bg.png");
            soundPromptImage = Image.createImage("/d_soundAsk.png");
            layerImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                layerImages[i] = Image.createImage("/logo" + i + ".png");
            }
            iconLeft = Image.createImage("/logo51.png");
            glowImage = Image.createImage("/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
        // columnSpacing spaces the three columns. For a width of 240 they fall at 48, 120 and 190.
        int columnSpacing = 53;
        if (frameX == 240) {
            columnSpacing = 70;
        }
        xOffsets[0] = frameX / 2 - (columnSpacing + 2);
        xOffsets[1] = frameX / 2;
        xOffsets[2] = frameX / 2 + columnSpacing;

        // contentTop is 80 for a 320-pixel screen.
        contentTop = frameY / 2 - 80;
    }

    /**
     * Phases in order: the logo for 21 frames, the sound prompt until a soft key, the animation at
     * one row per frame, and then, after 21 more frames, status 47 starts loading.
     */
    public void drawIntro(Graphics g) {
        if (isPopup) {
            introTick++;
            g.setClip(0, 0, frameX, frameY);
            System.out.println("sound_index= " + introTick);
            if (introTick > 70) {

                //清除图片
                gameLogoImage = null;
                layerImages[4] = null;
                layerImages[2] = null;
                frameIndex = 0;
            } else if (introTick > 40) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(layerImages[4], frameX / 2, frameY / 2 - 10, 3);
            } else if (introTick > 20) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(layerImages[2], frameX / 2, frameY / 2 - 10, 3);
            } else if (introTick > 0) {
                g.setColor(0);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(gameLogoImage, frameX / 2, frameY / 2 - 20, 3);
            }
            return;
        }
        g.setClip(0, 0, frameX, frameY);

        if (showingLogo) {
            g.setColor(0);
            g.fillRect(0, 0, frameX, frameY);
            g.drawImage(gameLogoImage, frameX / 2, frameY / 2 - 20, 3);
            if (showingLogo) {
                // introTick counts the logo frames and is reused by each later phase.
                introTick++;
                if (introTick > 20) {
                    showingLogo = false;
                    introTick = 0;
                }
            }
            return;
        } else if (askingSound) {
            g.setColor(0);
            g.fillRect(0, 0, frameX, frameY);
            g.drawImage(gameLogoImage, frameX / 2, frameY / 2 - 20, 3);
            introTick++;
            g.setColor(0xff0000);
            g.drawImage(soundPromptImage, 0, frameY, Graphics.LEFT | Graphics.BOTTOM);

            // The left soft key turns sound on at level 3 and plays soundNames[7] once; the right
            // soft key turns sound off.
            if (Math.abs(lastKeyCode) == leftSoftKey) {
                soundEnabled = true;
                soundLevel = 3;
                playTrack(7, 1);
                isConfirm = true;
                introPlaying = true;
                askingSound = false;
                gameLogoImage = null;
                soundPromptImage = null;
                System.out.println("播放声音");
            } else if (Math.abs(lastKeyCode) == rightSoftKey) {
                soundEnabled = false;
                isConfirm = true;
                introPlaying = true;
                askingSound = false;
                gameLogoImage = null;
                soundPromptImage = null;
            }
            return;
        } else if (introPlaying) {
            frameIndex++;
            // The animation ends one row before the last, which stays on screen.
            if (frameIndex >= introFrames.length - 1) {

                introPlaying = false;
                introTick = 0;
            }
            drawIntroFrame(g);
            return;
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
        drawIntroFrame(g);
        introTick++;
        System.out.println("sound_index= " + introTick);
        if (introTick > 70) {

            //清除图片
            gameLogoImage = null;
            soundPromptImage = null;
            backgroundImage = null;

            layerImages = null;
            iconLeft = null;
            glowImage = null;
            frameIndex = 0;
        }
        // Both branches free the intro images; only a confirmed sound choice moves on to loading.
        if (introTick > 20) {
            if (isConfirm) {
                changeStatus(47);
                //清除图片
                gameLogoImage = null;
                soundPromptImage = null;
                backgroundImage = null;

                layerImages = null;
                iconLeft = null;
                glowImage = null;
                frameIndex = 0;
            } else {

                //清除图片
                gameLogoImage = null;
                soundPromptImage = null;
                backgroundImage = null;

                layerImages = null;
                iconLeft = null;
                glowImage = null;
                frameIndex = 0;
            }
        }
    }

    /**
     * Each introFrames row holds three pairs, one per column. The first value is an image index.
     * The second is a y offset, or a variant when the index is 5. An index of -1 leaves that
     * column empty.
     */
    public void drawIntroFrame(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backgroundImage, frameX / 2, frameY / 2, 3);

        for (int i = 0; i < 3; i++) {
            if (introFrames[frameIndex][i * 2] == -1) continue;
            int x = xOffsets[i];
            if (introFrames[frameIndex][i * 2] == 3) x = xOffsets[0];
            else if (introFrames[frameIndex][i * 2] == 4) x = xOffsets[2];
            if (introFrames[frameIndex][i * 2] == 5) {
                int[] imageLeftOffset = {0, -1, -1};
                if (introFrames[frameIndex][i * 2 + 1] == textColumns[0]) {
                    g.drawImage(iconLeft, x + imageLeftOffset[i], contentTop + 55, Graphics.HCENTER | Graphics.TOP);
                } else if (introFrames[frameIndex][i * 2 + 1] == textColumns[1]) {
                    g.drawImage(layerImages[introFrames[frameIndex][i * 2]], x, contentTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
                } else if (introFrames[frameIndex][i * 2 + 1] == textColumns[2]) {
                    g.drawImage(glowImage, x + imageLeftOffset[i], contentTop + 55, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                g.drawImage(layerImages[introFrames[frameIndex][i * 2]], x, introFrames[frameIndex][i * 2 + 1] + contentTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * lastImage and moreImage are static and shared by the three menu screens. They load on first
     * use. The right soft key in this screen and drawMoreGames drops them, so the next screen loads
     * them again.
     */
    private void drawExitConfirm(Graphics g) {

        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Centres lastImage; shift binds looser than minus.
        g.drawImage(lastImage, frameX - lastImage.getWidth() >> 1, frameY - lastImage.getHeight() >> 1, 0);
        // Each setClip cuts one region out of moreImage, which is drawn shifted so that region
        // falls inside the clip.
        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 12);
        g.drawImage(moreImage, canvasWidth / 2 - 40 - (54), canvasHeight / 2 - 18, 0);
        g.setClip(0, canvasHeight - 14 - 6, 12, 12);
        g.drawImage(moreImage, 0 - 72, canvasHeight - 14 - 6 - 90, 0);
        g.setClip(canvasWidth - 12, canvasHeight - 14 - 6, 12, 12);
        g.drawImage(moreImage, canvasWidth - 12 - (84), canvasHeight - 14 - 6 - 90, 0);
        // The left soft key opens screen -6; the right soft key returns to baseScreen and replays
        // the current track.
        if (Math.abs(lastKeyCode) == leftSoftKey) {
            lastKeyCode = 999;
            gameStatus = -6;
        } else if (Math.abs(lastKeyCode) == rightSoftKey) {
            lastKeyCode = 999;
            moreImage = null;
            lastImage = null;
            gameStatus = baseScreen;
            playTrack(2, -1);
        }
    }

    /**
     * The left soft key calls more() on m_midlet, and the right soft key returns to the main menu.
     */
    public void drawMoreGames(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(lastImage, frameX - lastImage.getWidth() >> 1, frameY - lastImage.getHeight() >> 1, 0);

        g.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
        g.drawImage(moreImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
        g.drawImage(moreImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);

        g.setClip(0, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(moreImage, 0, canvasHeight - 14 - 90 - 6, 0);
        g.setClip(canvasWidth - 24, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(moreImage, canvasWidth - 24 - 24, canvasHeight - 14 - 6 - 90, 0);
        if (Math.abs(lastKeyCode) == leftSoftKey) {
            lastKeyCode = 999;
            RA.m_midlet.more();
        } else if (Math.abs(lastKeyCode) == rightSoftKey) {
            lastKeyCode = 999;
            moreImage = null;
            lastImage = null;
            gameStatus = 7;
        }
    }

    /**
     * The left soft key calls more() on m_midlet, and the right soft key ends the application.
     */
    private void drawExitMoreGames(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage("/last.png");
            }
            if (moreImage == null) {
                moreImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(lastImage, frameX - lastImage.getWidth() >> 1, frameY - lastImage.getHeight() >> 1, 0);

        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
        g.drawImage(moreImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
        g.setClip(0, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(moreImage, 0, canvasHeight - 14 - 6 - 90, 0);
        g.setClip(canvasWidth - 24, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(moreImage, canvasWidth - 24 - 48, canvasHeight - 14 - 6 - 90, 0);
        if (Math.abs(lastKeyCode) == leftSoftKey) {
            lastKeyCode = 999;
            RA.m_midlet.more();
        } else if (Math.abs(lastKeyCode) == rightSoftKey) {
            lastKeyCode = 999;
            //结束游戏
            RA.m_midlet.destroyApp(true);
        }
    }


    /**
     * Help inside the in-game menu, showing page dialogText[0]. The back key returns to
     * baseScreen, and down and up page by three quarters of a panel.
     */
    public void drawHelp(Graphics g) {
        if (dialogText == null) {
            dialogText = new String[2][];
            dialogText[0] = wrapText(menuLabels[103], 130);
            dialogText[1] = wrapText(menuLabels[104], 130);
        }
        try {
            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow.png");
            }
        } catch (Exception e) {
        }
        drawText(dialogText[0], null, true, 0xff00, g);
        drawSoftKeys(alignCenter, alignRight);
        // Eases scrollPos toward panelY - scrollLine * scrollUnit by one scrollUnit per frame
        // without overshooting. Going from 70 toward 100 with a unit of 12 gives 82, 94, 100.
        if (scrollPos < panelY - scrollLine * scrollUnit) {
            scrollPos += scrollUnit;
            if (scrollPos > panelY - scrollLine * scrollUnit) {
                scrollPos = panelY - scrollLine * scrollUnit;
            }
        } else if (scrollPos > panelY - scrollLine * scrollUnit) {
            scrollPos -= scrollUnit;
            if (scrollPos < panelY - scrollLine * scrollUnit) {
                scrollPos = panelY - scrollLine * scrollUnit;
            }
        }
        if (isKeyPressed(0x20000)) {
            hasMessage = false;
            //处理退出事件
            gameStatus = baseScreen;
        } else if (isKeyPressed(2) && scrollLine < lineCount - panelHeight / scrollUnit) {
            scrollLine += (panelHeight / scrollUnit) * 3 / 4;
        } else if (isKeyPressed(1) && scrollLine > 0) {
            scrollLine -= (panelHeight / scrollUnit) * 3 / 4;
        }
    }

    /**
     * The right soft key resumes the saved phase, replays the current track, and lets the next
     * hide pause again.
     */
    public void drawPauseScreen(Graphics g) {
        try {
            if (buttonImage == null) {
                buttonImage = Image.createImage("/button.png");
            }
            if (buttonBgImage == null) {
                buttonBgImage = Image.createImage("/buttonBg.png");
            }
        } catch (Exception e) {

        }
        g.setFont(hudFont);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        String str = "暂停游戏";
        // Shift binds looser than minus, so the text starts at (240 - width) / 2 and is centred.
        g.drawString(str, 240 - (hudFont.stringWidth(str)) >> 1, 160, 0);
        drawSoftKeys(alignCenter, alignRight);

        if (isKeyPressed(0x20000)) {
            playTrack(2, -1);
            canContinue = true;
            gameStatus = phase;
        }
    }

    /**
     * Throws any Throwable without declaring it. The unchecked cast to T is erased, and T is
     * inferred as RuntimeException at a call, so checked exceptions get past the compiler. The
     * return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
