import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// GameCanvas: state machine, resource loading and rendering canvas for the game.
public class GameCanvas extends Canvas implements Runnable {
    public static boolean confirmExit = true;
    static boolean showSoundSetup = true;
    static int tick;
    static boolean useSystemFont;
    static boolean suspended;
    public static SpriteSheet[] sprites = new SpriteSheet[52];
    static Animator[] animators;
    static int pressedKeys;
    static int[] levelData;
    static int tickCount = 0;
    static int interval = 10;
    static int timer;
    static byte[][][] mapData;
    static int viewX;
    static int viewY;
    static int mapWidth;
    static int mapHeight;
    static int mapColumns;
    static int mapRows;
    static int cameraX;
    static int cameraY;
    static int targetX;
    static int targetY;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int tileCount;
    static int currentLevel;
    static int levelCount = 31;
    static short[] tileStates;
    static int stepSize = 4;
    static int selection = 0;
    static int loadStep = 0;
    static int state;
    static Graphics screen;
    static int originX = 0;
    static int originY = 0;
    public static Image menuImage;
    public static Image menuHighlightImage;
    static Image[] titleFrames;
    static Image[] loadingImages;
    static Image mouseImage;
    static boolean resumePending;
    static Image[] menuBoardImages;
    static int menuChoice = -1;
    static Image menuBackground;
    static int digitEndX;
    static int revealPhase;
    static int revealHeight;
    static final int[][] titleAnimPositions = {{105, 110}, {140, 142}, {75, 170}, {170, 195}, {90, 220}, {120, 250}, {130, 281}};
    static final int[][] selectionPositions = {{42, 111}, {70, 140}, {12, 173}, {114, 191}, {22, 221}, {58, 251}, {72, 281}};
    static byte animTick;
    static byte visibleAnimCount = (byte) (frameSequences.length - 2);
    static Image titleBackground;
    static Image titleImage;
    static Image anyKeyImage;
    static boolean loadingStarted;
    static byte softKeyNone = 0;
    static int softKeyLabelCount = 11;
    static Image softKeyLabels;
    static Image softKeyBackground;
    int previousState;
    boolean panelOpen;
    static SpriteSheet fontSheet;
    static int textY;
    static int fontBank;
    static int lineWidth;
    static int lineHeight = 20;
    static String charset = "";
    static int charsetLength;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font currentFont;
    static int fontColor;
    static short[] glyphIndices = new short[300];
    static boolean[] zeroGlyphs = new boolean[300];
    boolean soundOn;
    static int menuCursor;
    static int lastMenuCursor;
    static int savedLevel;
    static String[] highScores = new String[5];
    static String nickname = "           ";
    static String nicknameInput;
    static String extraRecord = "1";
    public static String[] texts;
    static int startLevel;
    public static int soundLevel = 0;
    public static Image arrowImage;
    public static Image arrowHeadImage;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelLeft;
    public static int panelTop;
    public static int panelBottom;
    public static byte panelPage = 0;
    public static int panelScroll;
    public static String[][] wrappedTexts;
    public static Image numberImage;
    public static Image splashImage;
    public static boolean adjustingSound = false;
    public static String playerInitials = "AAA";
    public static Image settingsImage;
    public static int fadeAlpha;
    public static boolean highlightVisible;
    public static boolean highlightEnabled;
    static int[][] menuOffsets;
    static int[] menuRowX;
    static int[] menuRowY;

    static void idle() {}

    /**
     * This must run before each reveal, because once revealPhase is 1 the digits are drawn in
     * full.
     */
    static void resetDigitReveal() {
        revealHeight = 0;
        revealPhase = 0;
    }

    // Draws a number from a strip of ten digit images; the digits open vertically from the middle while revealPhase is 0.
    static void drawNumberReveal(Image image, int value, int x, int y, int spacing, int align, Graphics g) {
        // The strip holds digits 0 to 9 side by side. Drawing it at x - digit × digitWidth under a
        // one-digit clip shows only that digit: with width 12, digit 7 shifts the image 84 pixels
        // left.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String digits = Integer.toString(value);
        if (align == 0) {
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - '0';
                switch (revealPhase) {
                    case 0:
                        revealHeight += 3;
                        // The clip is a band centered on the digit's middle that grows 3 pixels
                        // each way per drawn digit. revealHeight is shared by all digits and
                        // calls, so with a 20-pixel strip the band is full after four steps (12 >=
                        // 10).
                        g.setClip(x, y + (height / 2 - revealHeight), digitWidth, revealHeight * 2);
                        if (revealHeight >= height / 2) {
                            revealPhase = 1;
                        }
                        break;
                    case 1:
                        g.setClip(x, y, digitWidth, height);
                        g.drawImage(image, x + -digit * digitWidth, y, 0);
                        break;
                    default:
                        break;
                }
                g.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (align == 1) {
            // Right alignment walks the digits from the last one, so x is the right edge and moves
            // left.
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - '0';
                switch (revealPhase) {
                    case 0:
                        revealHeight += 3;
                        g.setClip(left, y + (height / 2 - revealHeight), digitWidth, revealHeight * 2);
                        if (revealHeight >= height / 2) {
                            revealPhase = 1;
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
        // digitEndX is where a next digit would go: right of the number for align 0 and 2, left of
        // it for align 1.
        digitEndX = x;
        // Restores the full 240 × 320 clip for later drawing.
        g.setClip(0, 0, 240, 320);
    }

    // Draws a number from a strip of ten digit images: align 0 left, 1 right, 2 centered.
    static void drawNumber(Image image, int value, int x, int y, int spacing, int align, Graphics g) {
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
            for (int i = digits.length() - 1; i >= 0; i--) {
                int left = x - digitWidth;
                int digit = digits.charAt(i) - '0';
                g.setClip(left, y, digitWidth, height);
                g.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (align == 2) {
            // Centering shifts by half the digit widths only, leaving spacing out: three 10-pixel
            // digits shift x by 15.
            x -= digits.length() * digitWidth / 2;
            for (int i = 0; i < digits.length(); i++) {
                int digit = digits.charAt(i) - '0';
                g.setClip(x, y, digitWidth, height);
                g.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        digitEndX = x;
        g.setClip(0, 0, 240, 320);
    }

    static void loadTitleImages() {
        try {
            if (loadingImages == null) {
                loadingImages = new Image[3];
                for (int i = 0; i < loadingImages.length; i++) {
                    loadingImages[i] = Image.createImage("/loading_" + i + ".png");
                }
            }
            if (titleBackground == null) {
                titleBackground = Image.createImage("/title_bg.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
            if (anyKeyImage == null) {
                anyKeyImage = Image.createImage("/anykey.png");
            }
        } catch (IOException ex) {}
    }

    static void releaseTitleImages() {
        loadingImages = null;
        titleBackground = null;
        anyKeyImage = null;
    }

    static void releaseTitleFrames() {
        titleFrames = null;
        System.gc();
    }

    static void loadMenuResources() {
        try {
            if (menuBackground == null) {
                menuBackground = Image.createImage("/menu_bg.png");
            }
            if (mouseImage == null) {
                mouseImage = Image.createImage("/mouse.png");
            }
            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow.png");
            }
            if (arrowHeadImage == null) {
                arrowHeadImage = Image.createImage("/arrowhead.png");
            }
            if (settingsImage == null) {
                settingsImage = Image.createImage("/set.png");
            }
            if (menuBoardImages == null) {
                menuBoardImages = new Image[5];
                for (int i = 0; i < menuBoardImages.length; i++) {
                    menuBoardImages[i] = Image.createImage("/menu_board_" + i + ".png");
                }
            }
            loadSprite(51, true);
            // animators must already exist. This points the animator at the sheet just loaded into
            // slot 51.
            animators[51].sheet = sprites[51];
        } catch (Exception ex) {
            logException("CGame LoadMenuRes", ex);
        }
    }

    static void releaseMenuResources() {
        menuBackground = null;
        // titleImage is released here too, so loadTitleImages loads it again on its next call.
        titleImage = null;
        arrowImage = null;
        menuOffsets = null;
        menuRowY = null;
        menuRowX = null;
        System.gc();
    }

    // Loads the game resources one step per call; loadStep counts the progress.
    void loadGameResources() {
        try {
            if (loadStep == 0) {
                currentLevel = startLevel;
                Actor.buffer = Actor.createBuffer(76, 15);
                loadingStarted = true;
                splashImage = null;
                fadeAlpha = 255;
                loadStep++;
            } else if (loadStep == 1) {
                prepareResources(true);
                loadCommonResources();
                loadStep++;
            } else if (loadStep < 54) {
                loadSprite(loadStep - 2, false);
                loadStep++;
            } else if (loadStep < 55) {
                loadMenuResources();
                loadHudResources();
                if (numberImage == null) {
                    numberImage = Image.createImage("/i_num.png");
                }
                loadStep = 55;
            } else if (loadStep < 80) {
                loadStep++;
            } else if (loadStep == 80) {
                // Level setup runs in a single call at step 80, and tileCount is read after
                // loadLevel and initLevel.
                prepareLevel();
                loadLevel(currentLevel);
                initLevel();
                tileStates = new short[tileCount];
                initMap();
                initActors();
                loadStep++;
            } else if (loadStep < 90) {
                loadStep++;
            } else if (loadStep == 90) {
                if (wrappedTexts == null) {
                    wrappedTexts = new String[2][];
                    wrappedTexts[0] = wrapText(texts[103], 130);
                    wrappedTexts[1] = wrapText(texts[104], 130);
                }
                loadStep++;
            } else if (loadStep < 100) {
                loadStep++;
            } else if (loadStep >= 100) {
                // A pending resume goes to state 1 without starting a track. Otherwise track 0
                // starts and state 7 opens.
                if (resumePending) {
                    setState(1);
                    resumePending = false;
                } else {
                    playTrack(0, -1);
                    setState(7);
                }
            }
        } catch (Exception ex) {
            logException("CGame loadRes", ex);
        }
    }

    // Draws the labels of the left and right soft keys; softKeyNone leaves a key empty.
    static void drawSoftKeys(int leftLabel, int rightLabel) {
        // The label image is a vertical strip of softKeyLabelCount equal rows. Label ids start at
        // 1 because softKeyNone is 0.
        int labelHeight = softKeyLabels.getHeight() / softKeyLabelCount;
        if (leftLabel != softKeyNone) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT. Labels use 33, BOTTOM |
            // HCENTER, centered at x 20 and 220 with their bottom at y 314.
            screen.drawImage(softKeyBackground, 0, 320, 36);
            screen.drawRegion(softKeyLabels, 0, (leftLabel - 1) * labelHeight, softKeyLabels.getWidth(), labelHeight, 0, 20, 314, 33);
        }
        if (rightLabel != softKeyNone) {
            screen.drawImage(softKeyBackground, 240, 320, 40);
            screen.drawRegion(softKeyLabels, 0, (rightLabel - 1) * labelHeight, softKeyLabels.getWidth(), labelHeight, 0, 220, 314, 33);
        }
    }

    void updateTitleAnimation() {
        if (highlightEnabled && highlightVisible) {
            // The last frame sequence marks the current menu entry. selectionPositions has one row
            // for each main-menu entry, 0 to 6.
            animators[51].play(0, frameSequences[frameSequences.length - 1][animTick % frameSequences[frameSequences.length - 1].length], selectionPositions[menuCursor][0], selectionPositions[menuCursor][1], true, false);
        }
        // titleAnimPositions has seven rows, so visibleAnimCount must not exceed seven.
        for (int i = 0; i < visibleAnimCount; i++) {
            animators[51].play(0, frameSequences[i][animTick % frameSequences[i].length], titleAnimPositions[i][0], titleAnimPositions[i][1], false, false);
        }
        animTick++;
        // animTick runs from 0 to 100, staying inside the byte range, and is taken modulo each
        // sequence length.
        if (animTick > 100) {
            animTick = 0;
        }
    }

    // Handles the confirm and back keys on the main menu (state 7) and the in-game menu.
    void handleMenuSelect(int item) {
        // State 7 is the main menu with entries 0 to 6. Other states use the in-game entries 0 to
        // 4.
        if (isKeyPressed(1114624)) {
            if (state == 7) {
                fadeAlpha = 255;
                lastMenuCursor = menuCursor;
                switch (item) {
                    case 0:
                        menuHighlightImage = null;
                        menuImage = null;
                        setState(8);
                        break;
                    case 1:
                        state = -5;
                        break;
                    case 2:
                        menuChoice = 1;
                        if (showSoundSetup) {
                            setState(59);
                            break;
                        }
                        setState(41);
                        break;
                    case 3:
                        menuChoice = 2;
                        nicknameInput = nickname;
                        setState(31);
                        break;
                    case 4:
                        menuChoice = 3;
                        setState(22);
                        break;
                    case 5:
                        menuChoice = 4;
                        setState(6);
                        break;
                    case 6:
                        stopTrack();
                        if (confirmExit) {
                            // The current state is kept in previousState before switching directly
                            // to state -7.
                            previousState = state;
                            state = -7;
                            break;
                        }
                        // Without confirmation the main menu also calls quit, while the in-game
                        // entry only switches to state 4.
                        setState(4);
                        quit();
                        break;
                    default:
                        break;
                }
            } else {
                switch (item) {
                    case 0:
                        menuChoice = -1;
                        stopTrack();
                        setState(10);
                        playTrack(1, -1);
                        break;
                    case 1:
                        adjustingSound = true;
                        menuChoice = 2;
                        break;
                    case 2:
                        panelOpen = true;
                        // The panel is centered horizontally at (240 - 130) / 2 = 55 and reaches
                        // down to 72 + 160 = 232.
                        panelWidth = 130;
                        panelHeight = 160;
                        panelLeft = 55;
                        panelTop = 72;
                        panelBottom = panelTop + panelHeight;
                        panelPage = 0;
                        panelScroll = 0;
                        highlightEnabled = false;
                        highlightVisible = false;
                        previousState = state;
                        break;
                    case 3:
                        setState(5);
                        stopTrack();
                        break;
                    case 4:
                        stopTrack();
                        if (confirmExit) {
                            previousState = state;
                            state = -7;
                            break;
                        }
                        setState(4);
                        break;
                    default:
                        break;
                }
            }
        }
        // The back key acts only in state 11. It first leaves sound adjustment, and a later press
        // returns to state 10 with the cursor on entry 0.
        if (isKeyPressed(131072) && state == 11) {
            menuChoice = -1;
            fadeAlpha = 255;
            if (adjustingSound) {
                adjustingSound = false;
            } else {
                setState(10);
                playTrack(1, -1);
                menuCursor = 0;
            }
        }
    }

    // Draws text line by line, split at '|' or wrapped at spaces after maxChars characters; returns whether the text ended above the screen.
    static boolean drawText(String text, int start, int x, int y, int align, int lines, int maxChars, boolean splitOnBars,
            int bank, int color, boolean large) {
        fontColor = color;
        fontBank = bank;
        screen.setClip(0, 0, 240, 320);
        if (useSystemFont) {
            screen.setColor(16777215);
            if (large) {
                currentFont = largeFont;
            } else {
                currentFont = smallFont;
            }
            screen.setFont(currentFont);
            lineHeight = currentFont.getHeight() + 1;
        } else {
            charsetLength = charset.length();
            fontSheet.setPalette(color);
        }
        int end = start;
        int length = text.length();
        while (true) {
            if (splitOnBars) {
                for (; end < length && text.charAt(end) != '|'; end++) {}
            } else {
                end += maxChars;
                if (end < length) {
                    // Wrapping steps maxChars ahead, backs up to the last space and moves one past
                    // it, so the space ends the earlier line.
                    for (; end > start && text.charAt(end) != ' '; end--) {}
                    if (end > start) {
                        end++;
                    }
                } else {
                    end = length;
                }
            }
            // Drawing stops at the first line that starts below the 320-pixel screen, and textY
            // records that position.
            if (y > 320) {
                textY = y;
                return false;
            }
            // Lines above the top are not drawn but still advance y, so scrolled text keeps its
            // layout.
            if (y > 0) {
                drawTextLine(text, start, end, x, y, align);
            }
            if (end == length) {
                textY = y;
                // Returns true only when the last line lies above the screen.
                return y < 0;
            }
            y += lineHeight;
            if (splitOnBars) {
                // This skips the '|', so in "AB|CD" the second line starts at index 3.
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
        for (int i = start; i < end; i++) {
            try {
                // zeroGlyphs is indexed by position in the whole text and glyphIndices by position
                // in the line. Both hold 300 entries, and an index out of range is caught for each
                // character.
                zeroGlyphs[i] = false;
                char ch = text.charAt(i);
                if (!useSystemFont) {
                    // Letters are case-insensitive at 10 to 35, after digits 0 to 9. Other
                    // characters use their position in charset, and each bank adds charsetLength:
                    // with a 40-character set, 'c' in bank 2 becomes 12 + 80 = 92.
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
                        zeroGlyphs[i] = true;
                    } else if (glyph < 0) {
                        glyph = 0;
                    }
                    glyphIndices[i - start] = (short) (glyph + fontBank * charsetLength);
                }
                // With align 4 no width is measured and lineWidth stays 0.
                if (glyph >= 0 && align != 4) {
                    if (useSystemFont) {
                        // This -1 and the ++ below cancel, so the system-font width is the sum of
                        // charWidth. Bitmap glyphs get a one-pixel gap each.
                        width += currentFont.charWidth(ch) - 1;
                    } else {
                        width += fontSheet.frameSizes[(glyph + fontBank * charsetLength) * 2];
                    }
                    width++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        lineWidth = width;
        // A line 50 pixels wide at x 120 starts at 70 when right aligned and at 95 when centered.
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }
        if (useSystemFont) {
            screen.setFont(currentFont);
            // Anchor 20 is TOP | LEFT, so drawX is the left edge after alignment.
            screen.drawString(text.substring(start, end), drawX, y, 20);
        } else {
            for (int i = start; i < end; i++) {
                short index = glyphIndices[i - start];
                // Unknown characters map to glyph 0 of the bank, so they take its width but draw
                // nothing. A character that really maps to 0 is flagged in zeroGlyphs and is still
                // drawn.
                if (index % charsetLength != 0 || zeroGlyphs[i]) {
                    fontSheet.drawFrame(screen, index, drawX, y, 0, 36);
                }
                if (index >= 0) {
                    drawX += fontSheet.frameSizes[index << 1];
                    drawX++;
                }
            }
        }
    }

    void drawMenuHighlight(Graphics g, int row) {
        g.setClip(0, 0, 240, 320);
        // Since - binds tighter than >>, this is (240 - width) / 2, so a 180-pixel menu sits at x
        // 30. The menu is 35 pixels below vertical center.
        g.drawImage(menuImage, 240 - menuImage.getWidth() >> 1, (320 - menuImage.getHeight() >> 1) + 35, 0);
        // Only one 23-pixel row of the highlight image is drawn over the menu, with row 0 at the
        // top.
        g.setClip(240 - menuImage.getWidth() >> 1, (320 - menuImage.getHeight() >> 1) + 35 + row * 23, 240 - menuImage.getWidth(),
                23);
        g.drawImage(menuHighlightImage, 240 - menuImage.getWidth() >> 1, (320 - menuImage.getHeight() >> 1) + 35, 0);
        g.setClip(0, 0, 240, 320);
    }

    // Moves the menu cursor, or changes the sound level while the sound setting is open.
    void handleMenuNavigation(int item) {
        if (adjustingSound) {
            // Key 8 raises and key 4 lowers the level within 0 to 4. Lowering at 0 mutes, raising
            // unmutes, and track 0 restarts after each change.
            if (isKeyPressed(8)) {
                soundOn = true;
                soundLevel++;
                soundLevel = soundLevel > 4 ? 4 : soundLevel;
                playTrack(0, -1);
            } else if (isKeyPressed(4)) {
                if (soundLevel > 0) {
                    soundLevel--;
                } else {
                    soundLevel = 0;
                    soundOn = false;
                }
                playTrack(0, -1);
            }
        } else if (isKeyPressed(2)) {
            if (state == 7) {
                // The cursor wraps over seven entries in state 7 and five in state 11.
                menuCursor = ++menuCursor > 6 ? 0 : menuCursor;
            } else if (state == 11) {
                menuCursor = ++menuCursor > 4 ? 0 : menuCursor;
            }
        } else if (isKeyPressed(1)) {
            if (state == 7) {
                menuCursor = --menuCursor < 0 ? 6 : menuCursor;
            } else if (state == 11) {
                menuCursor = --menuCursor < 0 ? 4 : menuCursor;
            }
        }
    }

    // Fills the records with defaults, then reads them from the record store; with more than six records the last one goes to extraRecord.
    private static void loadRecords(String storeName, String[] records) {
        // With fewer than six slots the defaults descend, from "AAA000500" in slot 0 to
        // "AAA000100" in slot 4.
        if (records.length < 6) {
            for (int i = 0; i < records.length; i++) {
                records[i] = "AAA000" + Integer.toString(5 - i) + "00";
            }
        } else {
            for (int i = 0; i < records.length; i++) {
                records[i] = "XXXX000000";
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < store.getNumRecords(); i++) {
                // With more than six slots the last stored record fills extraRecord instead of a
                // slot. At that point getNumRecords() equals i + 1.
                if (records.length > 6 && i == store.getNumRecords() - 1) {
                    byte[] record = store.getRecord(store.getNumRecords());
                    extraRecord = "";
                    for (int j = 0; j < record.length; j++) {
                        extraRecord = extraRecord + (char) record[j];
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
        }
    }

    // Stores the first start time in seconds; more than 30 days later one more title animation is shown.
    public static void loadPlayTime() {
        try {
            RecordStore store = RecordStore.openRecordStore("playtime", true);
            if (store.getNumRecords() == 0) {
                byte[] bytes = Long.toString(System.currentTimeMillis()).getBytes();
                // Dropping the last three digits of the millisecond string stores whole seconds,
                // so "123456789" becomes "123456". The check below divides the current time by
                // 1000 to compare the same unit.
                store.addRecord(bytes, 0, bytes.length - 3);
            } else {
                byte[] record = store.getRecord(1);
                String text = "";
                for (int i = 0; i < record.length; i++) {
                    text = text + (char) record[i];
                }
                long firstStart = Long.parseLong(text);
                // 2592000 seconds is 30 × 86400.
                if (System.currentTimeMillis() / 1000L - firstStart > 2592000L) {
                    // The default count of length - 2 hides the second-to-last sequence, and this
                    // reveals it. The last sequence is used only for the menu highlight.
                    visibleAnimCount = (byte) (frameSequences.length - 1);
                }
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            logException("CGame.loadPlayTime", ex);
        }
    }

    public static void loadLevelData() {
        try {
            RecordStore store = RecordStore.openRecordStore("level", true);
            savedLevel = 0;
            Actor.savedStage = 0;
            // Once any record exists both records 1 and 2 are read. A missing record 2 throws
            // before parsing, leaving both values 0.
            if (store.getNumRecords() > 0) {
                byte[] levelRecord = store.getRecord(1);
                byte[] stageRecord = store.getRecord(2);
                short multiplier = 1;
                // Records hold ASCII decimal digits, read from the last digit with a growing
                // multiplier, so "27" gives 7 + 2 × 10.
                for (int i = levelRecord.length - 1; i >= 0; i--) {
                    savedLevel += (levelRecord[i] - '0') * multiplier;
                    multiplier *= 10;
                }
                short stageMultiplier = 1;
                for (int i = stageRecord.length - 1; i >= 0; i--) {
                    Actor.savedStage += (stageRecord[i] - '0') * stageMultiplier;
                    stageMultiplier *= 10;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame loadLevelData", ex);
        }
    }

    public static void loadWebInfo() {
        try {
            RecordStore store = RecordStore.openRecordStore("userinfor", true);
            // Record 1 holds the web info and record 2 the nickname, and nicknameInput starts as
            // the stored nickname.
            if (store.getNumRecords() >= 1) {
                WebInfo.rawInfo = store.getRecord(1);
                WebInfo.infoText = "";
                for (int i = 0; i < WebInfo.rawInfo.length; i++) {
                    WebInfo.infoText = WebInfo.infoText + (char) WebInfo.rawInfo[i];
                }
            }
            if (store.getNumRecords() > 1) {
                byte[] record = store.getRecord(2);
                nickname = "";
                for (int i = 0; i < record.length; i++) {
                    nickname = nickname + (char) record[i];
                }
                nicknameInput = nickname;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame loadWebInfor", ex);
        }
    }

    // Puts the score after the initials, adds the entry as the fifth high score and saves the list.
    public static void saveScore() {
        // The initials get six zero digits, and the last digitCount of them are replaced by the
        // score. For "ABC" and score 1234, the loop ends with divisor 10000 and digitCount 4,
        // giving "ABC00" + "1234" = "ABC001234".
        playerInitials = playerInitials + "000000";
        int digitCount = 1;
        int divisor = 1;
        while (Actor.score / divisor > 0) {
            divisor *= 10;
            digitCount++;
        }
        digitCount--;
        playerInitials = playerInitials.substring(0, playerInitials.length() - digitCount) + Integer.toString(Actor.score);
        // The new entry overwrites the fifth slot before sorting.
        highScores[4] = playerInitials;
        sortRecords(highScores);
        try {
            RecordStore store = RecordStore.openRecordStore("lscore", true);
            // Slot i goes to record i + 1. It is added while the store is shorter than that and
            // overwritten otherwise.
            for (int i = 0; i < 5; i++) {
                byte[] bytes = highScores[i].getBytes();
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            logException("CGame SaveRecord", ex);
        }
    }
}
