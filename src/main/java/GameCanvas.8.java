import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    static boolean needRedraw;
    static int loadingProgress;
    static boolean backlightOn;
    static boolean pendingRepaint;
    static int nextScreen;
    static GameSprite currentSprite;
    static int backlightTimer;
    static int msgTimer = 4;
    static int gameStatus;
    static int animTick = 0;
    static int rankUpdateTimer = 0;
    static Graphics screenGraphics;
    static int addId = 0;
    static int menuIndex = 0;
    static int lineHeight = 12;
    static int textAreaWidth = 240;
    static Image[] boardFrames;
    static int lastPressedKey = -1;
    static byte alignCenter = 0;
    static byte alignBottom = 4;
    static byte alignRight = 5;
    static int btnRead = 6;
    static int btnAccept = 7;
    static int btnConfirm = 8;
    static int btnEnterPhone = 9;
    static int btnSubmit = 10;
    static final Font smallFont = Font.getFont(0, 0, 8);
    static int editFlag;
    static String[] topScores = new String[5];
    static String[] allScores = new String[10];
    static String blankLine = "           ";
    static String currentText;
    static String defaultPlayerName = "1";
    static byte busy;
    static byte animTick2;
    public static String[] menuLabels;
    public static int bossHealthMax;
    public static int bossShots;
    public static int bossSpawnX;
    public static int scrollPos;
    public static int bossPhaseTime;
    public static int textMode;
    public static byte gameState = 0;
    public static int scrollUnit;
    public static int dragOffset;
    public static int dragStart;
    public static Image numberImage;
    public static int pointerX;
    public static int pointerY;
    public static int caretPos;
    /**
     * Three letters, each kept in 'A'..'[' by handleKey.
     */
    public static String playerInitials = "AAA";
    public static Image coinImage;
    public static Image creditsImage;
    public static Image failImage;
    public static Image cursorIconImage;
    public static boolean creditsDone;
    public static byte rankScroll;
    public static Image[] gemImages;
    public static int bonusScore;
    public static boolean inputActive;
    public static byte keyRepeat;
    static byte frameCounter2;
    static short curtainSpeed = 15;
    static short curtainHeight;
    static byte inputMode;
    static boolean nameEntered;
    static boolean clipFull;
    static String[] hintTexts;
    public static boolean isSoundOn = true;
    public static byte menuMode;
    public static int listTop = 130;
    public static int screenCenterY = 60;
    public static boolean isPlaying;
    public static String emptyText = "           ";
    /**
     * Parallel per-row arrays indexed by menuMode 0 to 3.
     */
    public static String[] buttonLabels = new String[4];
    public static Image[] cardImages = new Image[4];
    public static String[] optionLabels = new String[4];
    public static String[] popupTitles = new String[4];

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
            // Each resource loads only while its field is null, so repeated calls are cheap.
            // releaseGameOverImages leaves boardFrames loaded. One failing load skips the rest of
            // this try.
            if (boardFrames == null) {
                boardFrames = new Image[3];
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

    public static void drawCharSprites(Image fontImg, int charW, String text, char baseChar, int x, int y, int spacing, int align) {
        // charW is the number of equal frames in the strip, not a pixel width. frameW is the pixel
        // width: a 100px strip with charW 10 gives frameW 10, and '7' with base '0' is cut from x
        // 70. Every character must lie in baseChar..baseChar+charW-1, or the source region falls
        // outside the image.
        int frameW = fontImg.getWidth() / charW;
        for (int i = 0; i < text.length(); i++) {
            int halfW = text.charAt(i) - baseChar;
            int drawX;
            if (align == 0) {
                drawX = x + spacing * i;
            } else {
                // A nonzero align means right alignment, so the string ends at x when spacing
                // equals frameW. For example, "123" with frameW 10 at x 135 starts at 105.
                drawX = x - frameW * text.length() + spacing * i;
            }
            screenGraphics.drawRegion(fontImg, halfW * frameW, 0, frameW, fontImg.getHeight(), 0, drawX, y, 20);
        }
    }

    /**
     * Draws into screenGraphics, so this must not be called before that field is set.
     */
    public static void logException(String paramString, Exception paramException) {
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(paramString, 10, 10, 20);
        screenGraphics.drawString(paramException.toString(), 0, 50, 20);
        System.out.println(new StringBuffer().append("Catch Exception in: ").append(paramString).toString());
        paramException.printStackTrace();
    }

    public static Image loadImage(String res) {
        Image img = null;
        try {
            // Returns null when loading fails, so callers must handle a null image.
            img = Image.createImage(res);
        } catch (Exception e) {
            logException("CGame createImage", e);
        }
        return img;
    }

    /**
     * Restores the full fixed 240x320 clip that the panels narrow.
     */
    public static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    public static void tileBackground(Graphics g, Image img) {
        if (img == null) {
            int[] rgb = new int[100];
            for (int i = rgb.length - 1; i >= 0; i--) {
                // A fallback 10x10 tile of translucent black. createRGBImage is told to process
                // alpha, so it darkens whatever is underneath.
                rgb[i] = -2030043136;
            }
            img = Image.createRGBImage(rgb, 10, 10, true);
        }
        // Tiles until the fixed 240x320 screen is covered. Partial tiles at the edges overflow the
        // screen.
        for (int i = 0; i * img.getWidth() < 240; i++) {
            for (int j = 0; j * img.getHeight() < 320; j++) {
                g.drawImage(img, i * img.getWidth(), j * img.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void handleKey(int key) {
        keyRepeat = 0;
        if (gameStatus == 53) {
            // substring(caretPos + 1) and charAt need 0 <= caretPos < length. The rebuild below
            // replaces exactly one character, so the length never changes.
            String str1 = playerInitials.substring(0, caretPos);
            String str2 = playerInitials.substring(caretPos + 1);
            char curChar = playerInitials.charAt(caretPos);
            switch (key) {
                case -22:
                case -21:
                case -7:
                case -6:
                case -5:
                case 21:
                case 22:
                    if ((key == -7) || (key == -22) || (key == 22)) {
                        playerInitials = "AAA";
                    }
                    saveHighScores();
                    pointerX = 120;
                    pointerY = 160;
                    inputActive = false;
                    lastPressedKey = 1;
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
                case -2:
                    // Letters cycle through the 27 codes 'A' to '[' in both directions, wrapping
                    // at each end. This matches the 27 frames that paintHighScores passes for
                    // gemImages[2], where '[' is frame 26.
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
            // Rebuilt only while input is still active. The confirm keys clear inputActive, so an
            // "AAA" reset is not overwritten, and caret-only keys rewrite the same character.
            if (inputActive) {
                playerInitials = new StringBuffer().append(str1).append(curChar).append(str2).toString();
            }
        } else {
            String str1 = currentText.substring(0, caretPos);
            String str2 = currentText.substring(caretPos + 1);
            char curChar = currentText.charAt(caretPos);
            if (busy == 0) {
                switch (key) {
                    case -22:
                    case -7:
                    case 22:
                        inputActive = false;
                        bonusScore = 0;
                        changeStatus(7);
                        break;
                    case -21:
                    case -6:
                    case -5:
                    case 21:
                        // Fewer than 11 characters after trimming sets busy to 4 and sends
                        // nothing. trim removes only leading and trailing spaces.
                        if (currentText.trim().length() < 11) {
                            busy = 4;
                        } else if (currentText.equals(blankLine)) {
                            inputActive = false;
                            bonusScore = 0;
                            changeStatus(7);
                        } else {
                            RankingClient rankingClient = new RankingClient(31);
                            // task is static and shared by every RankingClient, so it is set
                            // before start() each time.
                            RankingClient.task = 4;
                            rankingClient.start();
                            busy = 1;
                        }
                        break;
                    case -4:
                        caretPos += 1;
                        // Right movement stops at the last position here, unlike the wrapping in
                        // initials entry.
                        caretPos = caretPos < currentText.length() ? caretPos : currentText.length() - 1;
                        break;
                    case -3:
                        caretPos -= 1;
                        caretPos = caretPos >= 0 ? caretPos : 0;
                        break;
                    case -1:
                        editFlag = 0;
                        inputActive = false;
                        break;
                    // digit keys write at the caret, then the caret moves right
                    case 48:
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
            currentText = new StringBuffer().append(str1).append(curChar).append(str2).toString();
        }
    }

    public void drawMessage(byte code) {
        if (code != 0) {
            tileBackground(screenGraphics, null);
            drawFrame(43, 129, 154, 62);
            screenGraphics.setColor(16777215);
            screenGraphics.setFont(smallFont);
            screenGraphics.drawString(messages[code - 1], 120, 150, 17);
            // Messages 3 and 4 dismiss themselves after 16 frames, restart track 0 and release
            // busy. Other codes stay until busy changes.
            if ((code == 3) || (code == 4)) {
                animTick2 += 1;
                if (animTick2 > 15) {
                    animTick2 = 0;
                    busy = 0;
                    stopSound();
                    playTrack(0, -1);
                }
            }
        }
    }

    public void drawMenuItem(int paramInt) {
        tileBackground(screenGraphics, null);
        drawFrame(43, 100, 154, 120);
        bossHealthMax = 130;
        bossShots = 110;
        bossSpawnX = 55;
        scrollPos = 120;
        bossPhaseTime = scrollPos;
        textMode = -1;
        drawText(null, menuLabels[paramInt], true, 16777215, screenGraphics);
        frameCounter2 += 1;
    }

    public void drawCurtain(Graphics g, Image curtainImg) {
        int j = 0;
        int k = curtainImg.getHeight();
        resetClip();
        g.setColor(0);
        if (curtainSpeed < 0) {
            g.drawImage(curtainImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.fillRect(0, 0, 240, curtainHeight);
        g.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
        curtainHeight += curtainSpeed;
        // 160 is half of 320, so the bars meet here. The speed flips so they open again, and the
        // image is drawn from the next frame on.
        if (curtainHeight >= 160) {
            curtainSpeed *= -1;
        }
        // The shift binds after the subtraction, so this tests against (320 - k) / 2. With a 100px
        // image that is 110, the point where the bars have opened back to the image's top edge.
        if ((curtainSpeed < 0) && (curtainHeight <= 320 - k >> 1)) {
            creditsDone = false;
        }
    }

    public static void resetMenuPosition()
    {
        inputMode = 0;
        menuMode = 0;

        bossSpawnX = 45;
        scrollPos = 120;
        bossHealthMax = 150;
        bossShots = 170;
        dragStart = scrollPos;
        bossPhaseTime = scrollPos;
    }

    public static void paintMenuScreen(Graphics g) {
        drawFrame(30, 100, 180, 200);
        switch (inputMode)
		{
            case 0:
                if (clipFull)
				{
                    drawText(hintTexts, "参加网络排名活动以高分换取惊喜奖品，请输入便于身份识别和联络的手机号码：", false, 16777215, g);
                    int i1 = dragOffset * scrollUnit + 5 + scrollPos;
                    drawProgressBar(58, i1, 124, 26, g);
                    // The caret blinks: it is visible on 3 of every 5 ticks. Its x of 64 +
                    // caretPos * 10 follows the 10px digit spacing that starts at 65.
                    if (animTick % 5 < 3) {
                        g.setColor(14086786);
                        g.fillRect(64 + caretPos * 10, i1 + 8, 12, 10);
                    }
                    drawCharSprites(gemImages[1], 10, currentText.trim(), '0', 65, i1 + 9, 10, 0);
                    if (needRedraw) {
                        drawFramedImage(numberImage, g);
                    }
                    // Keeps the caret at most one past the typed digits. With "138" typed, the
                    // caret can go no further than 3.
                    if (caretPos > currentText.trim().length()) {
                        caretPos = currentText.trim().length();
                    }
                    drawLevelIndicators(alignBottom, btnEnterPhone);
                } else if (nameEntered) {
                    drawText(hintTexts, "您用于身份识别的手机号码为:", false, 16777215, g);
                    int i1 = dragOffset * scrollUnit + 5 + scrollPos;
                    drawProgressBar(58, i1, 124, 26, g);
                    drawCharSprites(gemImages[1], 10, currentText.trim(), '0', 65, i1 + 9, 10, 0);
                    g.drawString("是否确定？", 120, i1 + 35, 17);
                    drawLevelIndicators(alignBottom, btnConfirm);
                    if (isKeyPressed(65536)) {
                        hintTexts = null;
                        nameEntered = false;
                        RankingClient rankingClient1 = new RankingClient(59);
                        RankingClient.task = 4;
                        rankingClient1.start();
                        busy = 1;
                    } else if (isKeyPressed(131072)) {
                        hintTexts = null;
                        nameEntered = false;
                        clipFull = true;
                        inputActive = true;
                        bossShots = 140;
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
                handleMenuAction(g);
                break;
        }
        // busy 1 is held for as long as it is set. Any other nonzero busy is cleared once
        // animTick2 passes 15, which takes 16 frames.
        if (busy != 1) {
            animTick2 += 1;
            if (animTick2 > 15) {
                busy = 0;
                animTick2 = 0;
            }
        }
    }

    public static void paintHighScores(Graphics g) {
        // gemImages[0] is four stacked strips, each a quarter of its height. Anchors 20, 17 and 24
        // are TOP with LEFT, HCENTER and RIGHT.
        g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 32, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 120, 130, 17);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 208, 130, 24);
        int i1 = 25;
        int i2 = 45;
        int i3 = 160;
        for (int i4 = 0; i4 < 5; i4++) {
            drawCharSprites(numberImage, 10, Integer.toString(i4 + 1), '0', i2 + 15, i3 + i4 * i1, 11, 1);
            // Each entry holds three initials followed by a numeric score. Parsing drops leading
            // zeros, so "ABC000120" shows "ABC" and "120". A non-numeric tail throws
            // NumberFormatException.
            String str = Integer.toString(Integer.parseInt(topScores[i4].substring(3)));
            drawCharSprites(gemImages[1], 10, str, '0', i2 + 90, i3 + i4 * i1, 10, 1);
            str = topScores[i4].substring(0, 3);
            drawCharSprites(gemImages[2], 27, str, 'A', i2 + 110, i3 + i4 * i1, 10, 0);
        }
        resetClip();
        drawLevelIndicators(alignBottom, alignRight);
        if (isKeyPressed(131072)) {
            changeStatus(7);
        } else if (isKeyPressed(65536)) {
            changeStatus(7);
        } else if ((isKeyPressed(4)) || (isKeyPressed(8))) {
        }
    }

    public static void paintRanking(Graphics g) {
        g.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 32, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 75, 130, 20);
        g.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 3, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 135, 130, 20);
        int i1 = 20;
        int i2 = 45;
        int i3 = 160;
        for (int i4 = 0; i4 < 5; i4++) {
            drawCharSprites(numberImage, 10, Integer.toString(i4 + 1), '0', i2 + 15, i3 + i4 * i1, 11, 1);
            // Entries here hold a 4-character digit field followed by the score. An entry whose
            // field is "XXXX" shows only its rank and score.
            String str = Integer.toString(Integer.parseInt(allScores[i4].substring(4)));
            drawCharSprites(gemImages[1], 10, str, '0', i2 + 90, i3 + i4 * i1, 10, 1);
            str = allScores[i4].substring(0, 4);
            if (!str.equals("XXXX")) {
                drawCharSprites(gemImages[1], 10, str, '0', i2 + 105, 160 + (i4 - rankScroll) * i1, 11, 0);
            }
        }
        g.setColor(10053222);
        // The footer row starts at 160 + 5 * 20 = 260, just below the five ranked rows.
        g.fillRect(37, i3 + 5 + 5 * i1, 165, 20);
        drawCharSprites(numberImage, 10, defaultPlayerName, '0', i2, i3 + 10 + 5 * i1, 10, 0);
        String str = Integer.toString(Integer.parseInt(topScores[0].substring(3)));
        drawCharSprites(gemImages[1], 10, str, '0', i2 + 90, i3 + 10 + 5 * i1, 10, 1);
        if (!blankLine.trim().equals("")) {
            drawCharSprites(gemImages[1], 10, blankLine.substring(blankLine.length() - 4), '0', i2 + 105, i3 + 10 + 5 * i1, 11, 0);
        }
        resetClip();
        drawLevelIndicators(btnAccept, alignRight);
        if (isKeyPressed(131072)) {
            changeStatus(7);
        } else if (isKeyPressed(65536)) {
            RankingClient rankingClient1 = new RankingClient(59);
            RankingClient.task = 3;
            rankingClient1.start();
            busy = 1;
        } else if (isKeyPressed(4)) {
            // Key bits 4 and 8 step inputMode down or up by one page.
            inputMode -= 1;
            lastPressedKey = 1;
        } else if (isKeyPressed(8)) {
            inputMode += 1;
            lastPressedKey = 5;
        }
    }

    public static void paintShareScreen(Graphics g) {
        if (isSoundOn) {
            for (int i = 0; i < 4; i++) {
                g.setClip(30, 120, 180, 170);
                drawProgressBar(58, listTop + i * 30, 124, 26, g);
                if ((i == menuMode) && (!clipFull)) {
                    g.setColor(5053725);
                    g.fillRect(53, listTop + i * 30 + 3, 135, 20);
                }
                g.setClip(60, 120, 120, 170);
                // Rows at or below y 120 are clipped to their own 25px band, so text cannot spill
                // into the next row.
                if (listTop + i * 30 >= 120) {
                    g.setClip(60, listTop + i * 30, 120, 25);
                }
                g.setColor(16777215);
                String str = buttonLabels[i];
                // Both a null entry and the literal text "null" show the placeholder.
                if ((str == null) || (str.equals("null"))) {
                    str = "条目尚未刷新";
                }
                g.setFont(smallFont);
                if (smallFont.stringWidth(str) < 160) {
                    g.drawString(str, 120, listTop + i * 30 + 3, 17);
                } else {
                    if ((i == menuMode) && (!clipFull)) {
                        // Labels 160px or wider are left-anchored. Only the selected one uses the
                        // moving x from screenCenterY, so the others stay fixed at 60.
                        g.drawString(str, screenCenterY, listTop + i * 30 + 3, 20);
                    } else {
                        g.drawString(str, 60, listTop + i * 30 + 3, 20);
                    }
                }
                resetClip();
            }
            // The entry box sits 125px below the top of the list. With listTop 130 that is 255;
            // after moving past the last row listTop becomes 20, which lifts the box to 145.
            scrollPos = listTop + 125;
            dragStart = scrollPos;
            bossPhaseTime = scrollPos;
            drawText(hintTexts, "把游戏推荐给好友分享也能赢取奖品，输入对方的手机号码后发送：", false, 16777215, g);
            int i = scrollPos + dragOffset * scrollUnit + 5;
            drawProgressBar(58, i, 124, 26, g);
            resetClip();
            if (clipFull) {
                g.setColor(5053725);
                g.fillRect(53, i + 3, 135, 20);
                if (animTick % 5 < 3) {
                    g.setColor(14086786);
                    g.fillRect(64 + caretPos * 10, i + 8, 12, 10);
                }
            }
            drawCharSprites(gemImages[1], 10, emptyText.trim(), '0', 65, i + 9, 10, 0);
            // The overlay appears only when listTop is below 100, which in the shown code happens
            // only after number entry is entered.
            if ((needRedraw) && (listTop < 100)) {
                drawFramedImage(numberImage, g);
            }
            if (caretPos > emptyText.trim().length()) {
                caretPos = emptyText.trim().length();
            }
            int i2;
            // clipFull is tested first because menuMode reaches 4 in entry mode, one past the end
            // of the four-entry label array.
            if ((clipFull) || (buttonLabels[menuMode] == null)) {
            } else {
                // scrolls a label that is too wide back and forth
                i2 = 120 - smallFont.stringWidth(buttonLabels[menuMode]);
                if (isPlaying) {
                    screenCenterY += 1;
                } else {
                    screenCenterY -= 1;
                }
                if (screenCenterY < i2) {
                    isPlaying = true;
                } else if (screenCenterY > 60) {
                    isPlaying = false;
                }
            }
            if (clipFull) {
                drawLevelIndicators(btnSubmit, alignRight);
            } else {
                drawLevelIndicators(btnAccept, alignRight);
            }
            if (isKeyPressed(4)) {
                // inputMode is a byte: bit 4 goes back to 1, and bit 8 wraps to 0.
                inputMode -= 1;
                menuMode = 0;
                lastPressedKey = 0;
                scrollPos = 120;
                dragStart = scrollPos;
                bossPhaseTime = scrollPos;
            } else if (isKeyPressed(8)) {
                inputMode = 0;
                menuMode = 0;
                lastPressedKey = 1;
                scrollPos = 120;
                dragStart = scrollPos;
                bossPhaseTime = scrollPos;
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
                screenCenterY = 40;
                isPlaying = false;
            } else if ((isKeyPressed(2)) || (isKeyPressed(4096))) {
                menuMode += 1;
                if (menuMode >= 4) {
                    clipFull = true;
                    inputActive = true;
                    // Moving below the fourth row switches to number entry instead of wrapping.
                    listTop = 20;
                }
                screenCenterY = 40;
                isPlaying = false;
            } else if ((isKeyPressed(1048576)) || (isKeyPressed(512))) {
                // Checking menuMode < 4 first keeps the entry-mode index 4 from reaching
                // buttonLabels.
                if ((menuMode < 4) && (buttonLabels[menuMode] != null)) {
                    isSoundOn = false;
                    gameState = 0;
                    dragOffset = 0;
                    scrollPos = 120;
                    dragStart = scrollPos;
                    bossPhaseTime = scrollPos;
                }
            }
        } else {
            g.setFont(smallFont);
            String str = "|";
            if (cardImages[menuMode] != null) {
                // The spacer count grows with the card height. A 60px card with a 12px font gives
                // 60 / 15 + 1 = 5 spacer segments in the text.
                int n = cardImages[menuMode].getHeight() / (smallFont.getHeight() + 3) + 1;
                for (int i = 0; i < n; i++) {
                    str = new StringBuffer().append(str).append(" | ").toString();
                }
                // The card is drawn only until the view has scrolled more than n spacer lines.
                // scrollUnit must be nonzero here and in the step limit below.
                if ((scrollPos - bossPhaseTime) / scrollUnit < n + 1) {
                    int drawY = bossPhaseTime + scrollUnit;
                    g.drawImage(cardImages[menuMode], 120, drawY, 17);
                }
            }
            String str2 = new StringBuffer().append(buttonLabels[menuMode]).append(str).append(optionLabels[menuMode]).toString();
            drawText(hintTexts, str2, true, 16777215, g);
            resetClip();
            if ((popupTitles[menuMode] == null) || (popupTitles[menuMode].equals("null"))) {
                drawLevelIndicators(alignCenter, alignRight);
            } else {
                drawLevelIndicators(btnRead, alignRight);
            }
            // bossPhaseTime moves one scrollUnit per frame toward scrollPos - gameState *
            // scrollUnit and is clamped so it never overshoots. For example, with a target of 92,
            // a start of 120 and a unit of 14, it goes 120, 106, 92.
            if (bossPhaseTime < scrollPos - gameState * scrollUnit) {
                bossPhaseTime += scrollUnit;
                if (bossPhaseTime > scrollPos - gameState * scrollUnit) {
                    bossPhaseTime = scrollPos - gameState * scrollUnit;
                }
            } else if (bossPhaseTime > scrollPos - gameState * scrollUnit) {
                bossPhaseTime -= scrollUnit;
                if (bossPhaseTime < scrollPos - gameState * scrollUnit) {
                    bossPhaseTime = scrollPos - gameState * scrollUnit;
                }
            }
            // The link thread starts only when the row has a title that is neither null nor
            // "null".
            if (isKeyPressed(65536)) {
                if ((popupTitles[menuMode] != null) && (!popupTitles[menuMode].equals("null"))) {
                    new UrlOpenThread().start();
                }
            } else if (isKeyPressed(131072)) {
                isSoundOn = true;
                hintTexts = null;
                listTop = 130;
            } else if ((isKeyPressed(1)) || (isKeyPressed(64))) {
                if (gameState > 0) {
                    gameState -= 1;
                }
            } else if ((isKeyPressed(2)) || (isKeyPressed(4096))) {
                // Scrolling down stops once gameState reaches dragOffset minus the lines that fit
                // in bossShots pixels.
                if (gameState < dragOffset - bossShots / scrollUnit) {
                    gameState += 1;
                }
            }
        }
    }
}
