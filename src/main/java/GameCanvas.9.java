import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen logic for a fixed 240x320 layout. Most fields are static, so their values are shared by
 * every instance and outlive any one canvas.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    static int pendingScreen;
    static boolean activeFlag;
    static int frameCounter;
    static int[] pixelHeights;
    static int cursorIndex;
    static int lastRowEnd;
    static int bufferWidth;
    static int bufferHeight;
    static int lives = 0;
    static byte[][][] frameData;
    public int phase;
    public boolean canContinue = true;
    static int gameStatus;
    static int cellSize = 12;
    static int jumpHeight = 15;
    static int barStep = 3;
    static byte alignCenter = 0;
    static byte alignRight = 5;
    static Image buttonImage;
    static Image buttonBgImage;
    int baseScreen;
    boolean hasMessage;
    boolean isFacingLeft;
    static byte inputMode;
    int lastKey;
    public static String[] menuLabels;
    public static int soundLevel = 0;
    public static Image arrowImage;
    public static int bossShots;
    public static int bossSpawnY;
    public static int scrollPos;
    public static byte gameState = 0;
    public static Font hudFont;
    public static int scrollUnit;
    public static int dragOffset;
    public static String[][] dialogText;
    public static int caretPos;
    public static boolean inputActive;
    static byte entryMode;
    static boolean nameEntered;
    static boolean editing;
    static String[] hintTexts;
    public static boolean isSoundOn = true;
    public static byte menuMode;
    public static int listTop = 130;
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
    public boolean animating = true;
    public boolean canJump = true;
    public boolean canShoot = true;
    public int jumpStrength;
    Image backgroundImage3;
    Image foregroundImage;
    Image backgroundImage = null;
    Image[] layerImages;
    public int frameX;
    public int frameY;
    public int leftSoftKey = 6;
    public int rightSoftKey = 7;
    public static int frameIndex = 0;
    Image iconLeft = null;
    Image glowImage = null;
    /**
     * These start at the values initLayout computes for a 240-wide frame: 120-72, 120 and 120+70.
     */
    int[] columnX = {48, 120, 190};
    int[] columnTypes = {18, 15, -2, 0};
    int contentTop = 72;
    static Image bulletImage;
    static Image iceImage;
    static int canvasWidth = 240;
    static int canvasHeight = 320;

    /**
     * Draws a bar from x to x+width with an end cap on each side. barImages[0] is the cap and
     * barImages[1] is the tile repeated between the caps.
     */
    public static void drawProgressBar(int x, int y, int width, int height, Graphics g) {
        // Anchor 24 is TOP|RIGHT, so the left cap ends at x. The mirrored copy (transform 2,
        // TRANS_MIRROR) starts at x+width with anchor 20, TOP|LEFT.
        g.drawImage(barImages[0], x, y - 1, 24);
        g.drawRegion(barImages[0], 0, 0, barImages[0].getWidth(), barImages[0].getHeight(), 2, x + width, y - 1, 20);

        // The clip cuts the last tile at x+width and limits drawing to rows 120 to 290 whatever y
        // is, the same band as the scroll track. It is set after the caps because the caps lie
        // outside it.
        g.setClip(x, 120, width, 170);
        // Draws enough tiles to cover width. A width of 50 with 16-pixel tiles draws 4 tiles, and
        // the last is cut to 2 pixels.
        for (int i = 0; i * barImages[1].getWidth() < width; i++) {
            g.drawImage(barImages[1], x + i * barImages[1].getWidth(), y, 20);
        }
        resetClip();
    }

    /**
     * Frames the image as ten equal slices, each in its own cell 4 pixels wider than the slice,
     * and sets isScrolling.
     */
    public static void drawFramedImage(Image img, Graphics g) {
        // The extra 40 is 4 pixels for each of the ten cells. A 100x20 image gives a 140x24 box
        // with 14-pixel cells. If the width is not a multiple of 10, the leftover image columns
        // are not drawn.
        boxWidth = 40 + img.getWidth();
        boxHeight = 4 + img.getHeight();
        // Shift binds looser than minus, so this is (240 - boxWidth) / 2, which centres the box.
        // The box sits 2 pixels above the bottom edge.
        boxX = 240 - boxWidth >> 1;
        boxY = 320 - boxHeight - 2;
        g.setColor(0xFFFFFF);
        int imgWidth = img.getWidth() / 10;
        g.drawRect(boxX - 2, boxY - 2, 3 + boxWidth, 3 + boxHeight);
        g.setColor(0);
        g.drawRect(boxX - 1, boxY - 1, 1 + boxWidth, 1 + boxHeight);
        g.setColor(13421772);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);

        for (int i = 0; i < 10; i++) {
            g.setColor(0x666666);
            g.drawRect(boxX + i * (imgWidth + 4), boxY, imgWidth + 4, boxHeight);
            g.drawRegion(img, i * imgWidth, 0, imgWidth, img.getHeight(), 0, 2 + boxX + i * (4 + imgWidth), boxY + 2, 20);
        }
        isScrolling = true;
    }

    /**
     * The track is 3 pixels wide at x 200 and covers rows 120 to 290.
     */
    public static void drawScrollBar(Graphics g) {
        if (isSoundOn) {
            g.setColor(0x333333);
            g.fillRect(200, 120, 3, 170);
            g.setColor(0x00b9ff);
            // With isSoundOn the thumb is one fifth of the track, 34 pixels. menuMode 0 to 4 moves
            // it in 34-pixel steps, and the last step ends at 290.
            g.fillRect(200, 120 + 170 * menuMode / 5, 3, 34);
        } else if (dragOffset > bossShots / scrollUnit) {
            g.setColor(0x333333);
            g.fillRect(200, 120, 3, 170);
            g.setColor(0x00b9ff);
            int step = (bossSpawnY - scrollPos) / scrollUnit;
            // dragOffset must not be 6 here, or this divides by zero. With dragOffset 16 the thumb
            // is 17 pixels, and a step of 3 rows puts it at 120 + 51 = 171.
            int thumbHeight = 170 / (dragOffset - 6);
            g.fillRect(200, 120 + step * thumbHeight, 3, thumbHeight);
        }
    }


    /**
     * Record layout in store "flack": record 1 is the saved name and 2 to 5 are the button labels.
     * From record 6 there are three records per card: image bytes, option label, popup title. The
     * last card uses records 15 to 17.
     */
    public static void loadRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("flack", true);
            // An empty store leaves every field as it was. Once any record exists, all 17 are
            // read. A missing one throws and ends the load, and the fields read so far stay
            // replaced.
            if (rs.getNumRecords() != 0) {
                savedName = readString(rs.getRecord(1));
                for (int i = 0; i < 4; i++) {
                    buttonLabels[i] = readString(rs.getRecord(i + 2));
                }
                for (int i = 0; i < 4; i++) {
                    // A record of 50 bytes or fewer means no image, and cardImages[i] keeps its
                    // previous value.
                    if (rs.getRecord(6 + i * 3).length > 50) {
                        cardImages[i] = Image.createImage(rs.getRecord(6 + i * 3), 0, rs.getRecord(6 + i * 3).length);
                    }
                    optionLabels[i] = readString(rs.getRecord(7 + i * 3));
                    popupTitles[i] = readString(rs.getRecord(8 + i * 3));
                }
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Expects bytes in DataOutputStream.writeUTF format: a two-byte length, then modified UTF-8.
     * Returns null if they cannot be read.
     */
    public static String readString(byte[] data) {
        String str = null;
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(data);
            str = new DataInputStream(bas).readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // Applies a key press to the digit at the caret; returns null when the input is cancelled.
    public static String editName(int keyCode, String text) {
        // caretPos must be within 0 to text.length() - 1. At the last index, tail is empty.
        String head = text.substring(0, caretPos);
        String tail = text.substring(caretPos + 1);
        char current = text.charAt(caretPos);
        // Keys are handled only in inputMode 0. Branches that set inputMode to 1 or 4 stop any
        // further editing through this method.
        if (inputMode == 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                // Digits 0 to 9 arrive as key codes 48 to 57. The recursive call only moves the
                // caret right. head, current and tail were taken before it, so the digit replaces
                // the old position and the caret is ready for the next one. At the end of the text
                // the caret stays on the last character.
                editName(-4, text);
                current = (char) (48 + (keyCode - 48));
            } else {
                switch (keyCode) {
                    case -22:
                    case -7:
                    case 22:
                        // Cancel. In entryMode 2 the entry closes back to menuMode 3 and keeps the
                        // text. Otherwise text becomes null, so the method returns null.
                        if (entryMode == 2) {
                            inputActive = false;
                            editing = false;
                            menuMode = 3;
                            listTop = 130;
                            changeStatus(7);
                        } else {
                            inputActive = false;
                            hintTexts = null;
                            editing = false;
                            bossShots = 170;
                            text = null;
                            TaskThread task = new TaskThread(59);
                            // mode is static and is assigned before start(). The confirm branch
                            // keeps the same order.
                            TaskThread.mode = 4;
                            task.start();
                            inputMode = 1;
                        }
                        isScrolling = false;
                        break;
                    case -21:
                    case -6:
                    case -5:
                    case 21:
                        text = new StringBuffer().append(head).append(current).append(tail).toString();
                        // Fewer than 11 characters after trimming does not accept the entry. It
                        // sets inputMode 4 instead.
                        if (text.trim().length() < 11) {
                            inputMode = 4;
                        } else if (entryMode == 2) {
                            TaskThread task = new TaskThread(59);
                            TaskThread.mode = 6;
                            task.start();
                            inputMode = 1;
                        } else {
                            inputActive = false;
                            hintTexts = null;
                            editing = false;
                            nameEntered = true;
                            bossShots = 170;
                        }
                        isScrolling = false;
                        break;
                    case -4:
                        caretPos++;
                        // Clamped to the last character: with a 5-character text the caret stops
                        // at index 4.
                        caretPos = caretPos < text.length() ? caretPos : text.length() - 1;
                        break;
                    case -3:
                        caretPos--;
                        caretPos = caretPos >= 0 ? caretPos : 0;
                        break;
                    case -1:
                        // Outside entryMode 2 this key does nothing.
                        if (entryMode == 2) {
                            editing = false;
                            inputActive = false;
                            menuMode = 3;
                            listTop = 130;
                            isScrolling = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Writes the current character into place. This is skipped only after a cancel that set
        // text to null.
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

                backgroundImage3 = Image.createImage("/gameLogo.png");
                layerImages[2] = Image.createImage("/logo2.png");
                layerImages[4] = Image.createImage("/logo4.png");
            } catch (Exception e) {
            }
            return;
        }

        try {
            backgroundImage3 = Image.createImage("/gameLogo.png");
            backgroundImage = Image.createImage("/d_bg.png");
            foregroundImage = Image.createImage("/d_soundAsk.png");
            layerImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                layerImages[i] = Image.createImage("/logo" + i + ".png");
            }
            iconLeft = Image.createImage("/logo51.png");
            glowImage = Image.createImage("/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
        // K spaces the three columns. For a width of 240 they fall at 48, 120 and 190.
        int K = 53;
        if (frameX == 240) {
            K = 70;
        }
        columnX[0] = frameX / 2 - (K + 2);
        columnX[1] = frameX / 2;
        columnX[2] = frameX / 2 + K;

        // For a 320-pixel frame this is 80.
        contentTop = frameY / 2 - 80;
    }

    public void drawIntro(Graphics g) {
        if (isPopup) {
            jumpStrength++;
            g.setClip(0, 0, frameX, frameY);
            System.out.println("sound_index= " + jumpStrength);
            if (jumpStrength > 70) {

                //清除图片
                backgroundImage3 = null;
                layerImages[4] = null;
                layerImages[2] = null;
                frameIndex = 0;
            } else if (jumpStrength > 40) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(layerImages[4], frameX / 2, frameY / 2 - 10, 3);
            } else if (jumpStrength > 20) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(layerImages[2], frameX / 2, frameY / 2 - 10, 3);
            } else if (jumpStrength > 0) {
                g.setColor(0);
                g.fillRect(0, 0, frameX, frameY);
                g.drawImage(backgroundImage3, frameX / 2, frameY / 2 - 20, 3);
            }
            return;
        }
        g.setClip(0, 0, frameX, frameY);

        // Shows the logo for 21 calls, then moves on to the prompt.
        if (canJump) {
            g.setColor(0);
            g.fillRect(0, 0, frameX, frameY);
            g.drawImage(backgroundImage3, frameX / 2, frameY / 2 - 20, 3);
            if (canJump) {
                jumpStrength++;
                if (jumpStrength > 20) {
                    canJump = false;
                    jumpStrength = 0;
                }
            }
            return;
        } else if (canShoot) {
            g.setColor(0);
            g.fillRect(0, 0, frameX, frameY);
            g.drawImage(backgroundImage3, frameX / 2, frameY / 2 - 20, 3);
            jumpStrength++;
            g.setColor(0xff0000);
            g.drawImage(foregroundImage, 0, frameY, Graphics.LEFT | Graphics.BOTTOM);

            // Soft keys can arrive as negative codes, so abs lets both -6 and 6 match leftSoftKey.
            // Left sets soundLevel 3 and calls playTrack(7, 1); right does neither. Both release
            // the logo and prompt images.
            if (Math.abs(lastKey) == leftSoftKey) {
                isFacingLeft = true;
                soundLevel = 3;
                playTrack(7, 1);
                isConfirm = true;
                animating = true;
                canShoot = false;
                backgroundImage3 = null;
                foregroundImage = null;
                System.out.println("播放声音");
            } else if (Math.abs(lastKey) == rightSoftKey) {
                isFacingLeft = false;
                isConfirm = true;
                animating = true;
                canShoot = false;
                backgroundImage3 = null;
                foregroundImage = null;
            }
            return;
        } else if (animating) {
            frameIndex++;
            if (frameIndex >= spawnRules.length - 1) {

                animating = false;
                jumpStrength = 0;
            }
            drawFrame(g);
            return;
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
        drawFrame(g);
        jumpStrength++;
        System.out.println("sound_index= " + jumpStrength);
        if (jumpStrength > 70) {

            //清除图片
            backgroundImage3 = null;
            foregroundImage = null;
            backgroundImage = null;

            layerImages = null;
            iconLeft = null;
            glowImage = null;
            frameIndex = 0;
        }
        // Twenty-one calls after the animation ends, changeStatus(47) runs if isConfirm is set.
        // The intro images are dropped in either case.
        if (jumpStrength > 20) {
            if (isConfirm) {
                changeStatus(47);
                //清除图片
                backgroundImage3 = null;
                foregroundImage = null;
                backgroundImage = null;

                layerImages = null;
                iconLeft = null;
                glowImage = null;
                frameIndex = 0;
            } else {

                //清除图片
                backgroundImage3 = null;
                foregroundImage = null;
                backgroundImage = null;

                layerImages = null;
                iconLeft = null;
                glowImage = null;
                frameIndex = 0;
            }
        }
    }

    /**
     * Each spawnRules row holds three pairs, one per column. The first value is an image index.
     * The second is a y offset, or a variant when the index is 5. An index of -1 leaves that
     * column empty.
     */
    public void drawFrame(Graphics g) {
        // Keeps the current clip size but moves it to the origin.
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backgroundImage, frameX / 2, frameY / 2, 3);

        for (int i = 0; i < 3; i++) {
            if (spawnRules[frameIndex][i * 2] == -1) continue;
            int x = columnX[i];
            // Index 3 always draws in the left column and index 4 in the right, whichever pair
            // holds it.
            if (spawnRules[frameIndex][i * 2] == 3) x = columnX[0];
            else if (spawnRules[frameIndex][i * 2] == 4) x = columnX[2];
            if (spawnRules[frameIndex][i * 2] == 5) {
                // Shifts the index-5 pictures one pixel left in the middle and right columns.
                int[] imageLeftOffset = {0, -1, -1};
                // For index 5 the second value picks the picture: 18 is iconLeft, 15 is
                // layerImages[5], -2 is glowImage. Any other value draws nothing.
                if (spawnRules[frameIndex][i * 2 + 1] == columnTypes[0]) {
                    g.drawImage(iconLeft, x + imageLeftOffset[i], contentTop + 55, Graphics.HCENTER | Graphics.TOP);
                } else if (spawnRules[frameIndex][i * 2 + 1] == columnTypes[1]) {
                    g.drawImage(layerImages[spawnRules[frameIndex][i * 2]], x, contentTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
                } else if (spawnRules[frameIndex][i * 2 + 1] == columnTypes[2]) {
                    g.drawImage(glowImage, x + imageLeftOffset[i], contentTop + 55, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // The second value is a y offset from contentTop + 83, where the images are
                // centred.
                g.drawImage(layerImages[spawnRules[frameIndex][i * 2]], x, spawnRules[frameIndex][i * 2 + 1] + contentTop + 28 + 55, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * bulletImage and iceImage are static and shared by the three menu screens. They load on first
     * use. The right soft key in this screen and drawMenuB drops them, so the next screen loads
     * them again.
     */
    private void drawMenuA(Graphics g) {

        try {
            if (bulletImage == null) {
                bulletImage = Image.createImage("/last.png");
            }
            if (iceImage == null) {
                iceImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        // Centres bulletImage; shift binds looser than minus.
        g.drawImage(bulletImage, frameX - bulletImage.getWidth() >> 1, frameY - bulletImage.getHeight() >> 1, 0);
        // Each clip shows one piece of the more.png sheet, with the image drawn offset so the
        // wanted piece lands inside the clip. Here the clip covers x 80 to 160 and y 160 to 172.
        // Drawing the image at (26, 142) shows the sheet region starting at x 54, y 18.
        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 12);
        g.drawImage(iceImage, canvasWidth / 2 - 40 - (54), canvasHeight / 2 - 18, 0);
        // The 12x12 bottom-corner clips take pieces from row 90 of the sheet.
        g.setClip(0, canvasHeight - 14 - 6, 12, 12);
        g.drawImage(iceImage, 0 - 72, canvasHeight - 14 - 6 - 90, 0);
        g.setClip(canvasWidth - 12, canvasHeight - 14 - 6, 12, 12);
        g.drawImage(iceImage, canvasWidth - 12 - (84), canvasHeight - 14 - 6 - 90, 0);
        if (Math.abs(lastKey) == leftSoftKey) {
            // 999 matches neither soft key, so the press is consumed and is not acted on again
            // next frame.
            lastKey = 999;
            gameStatus = -6;
        } else if (Math.abs(lastKey) == rightSoftKey) {
            lastKey = 999;
            iceImage = null;
            bulletImage = null;
            gameStatus = baseScreen;
            playTrack(2, -1);
        }
    }

    public void drawMenuB(Graphics g) {
        try {
            if (bulletImage == null) {
                bulletImage = Image.createImage("/last.png");
            }
            if (iceImage == null) {
                iceImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(bulletImage, frameX - bulletImage.getWidth() >> 1, frameY - bulletImage.getHeight() >> 1, 0);

        g.setClip(canvasWidth / 2 - 60, canvasHeight / 2, 120, 12);
        g.drawImage(iceImage, canvasWidth / 2 - 60, canvasHeight / 2, 0);
        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2 + 20, 120, 12);
        g.drawImage(iceImage, canvasWidth / 2 - 40 - 120, canvasHeight / 2 + 20, 0);

        g.setClip(0, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(iceImage, 0, canvasHeight - 14 - 90 - 6, 0);
        g.setClip(canvasWidth - 24, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(iceImage, canvasWidth - 24 - 24, canvasHeight - 14 - 6 - 90, 0);
        if (Math.abs(lastKey) == leftSoftKey) {
            lastKey = 999;
            RA.m_midlet.more();
        } else if (Math.abs(lastKey) == rightSoftKey) {
            lastKey = 999;
            iceImage = null;
            bulletImage = null;
            gameStatus = 7;
        }
    }

    private void drawMenuC(Graphics g) {
        try {
            if (bulletImage == null) {
                bulletImage = Image.createImage("/last.png");
            }
            if (iceImage == null) {
                iceImage = Image.createImage("/more.png");
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(bulletImage, frameX - bulletImage.getWidth() >> 1, frameY - bulletImage.getHeight() >> 1, 0);

        g.setClip(canvasWidth / 2 - 40, canvasHeight / 2, 80, 48);
        g.drawImage(iceImage, canvasWidth / 2 - 40 - 54, canvasHeight / 2 - 36, 0);
        g.setClip(0, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(iceImage, 0, canvasHeight - 14 - 6 - 90, 0);
        g.setClip(canvasWidth - 24, canvasHeight - 14 - 6, 24, 12);
        g.drawImage(iceImage, canvasWidth - 24 - 48, canvasHeight - 14 - 6 - 90, 0);
        if (Math.abs(lastKey) == leftSoftKey) {
            lastKey = 999;
            RA.m_midlet.more();
        } else if (Math.abs(lastKey) == rightSoftKey) {
            lastKey = 999;
            //结束游戏
            RA.m_midlet.destroyApp(true);
        }
    }


    /**
     * The wrapped text is built once and reused while dialogText is non-null.
     */
    public void drawOptions(Graphics g) {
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
        drawLevelIndicators(alignCenter, alignRight);
        // Eases scrollPos toward bossSpawnY - gameState * scrollUnit by one scrollUnit per frame
        // without overshooting. Going from 70 toward 100 with a unit of 12 gives 82, 94, 100.
        if (scrollPos < bossSpawnY - gameState * scrollUnit) {
            scrollPos += scrollUnit;
            if (scrollPos > bossSpawnY - gameState * scrollUnit) {
                scrollPos = bossSpawnY - gameState * scrollUnit;
            }
        } else if (scrollPos > bossSpawnY - gameState * scrollUnit) {
            scrollPos -= scrollUnit;
            if (scrollPos < bossSpawnY - gameState * scrollUnit) {
                scrollPos = bossSpawnY - gameState * scrollUnit;
            }
        }
        if (isKeyPressed(0x20000)) {
            hasMessage = false;
            //处理退出事件
            gameStatus = baseScreen;
        } else if (isKeyPressed(2) && gameState < dragOffset - bossShots / scrollUnit) {
            gameState += (bossShots / scrollUnit) * 3 / 4;
        } else if (isKeyPressed(1) && gameState > 0) {
            gameState -= (bossShots / scrollUnit) * 3 / 4;
        }
    }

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
        // (240 - width) >> 1 centres the string horizontally.
        g.drawString(str, 240 - (hudFont.stringWidth(str)) >> 1, 160, 0);
        drawLevelIndicators(alignCenter, alignRight);

        // Resuming restores the screen saved in phase.
        if (isKeyPressed(0x20000)) {
            playTrack(2, -1);
            canContinue = true;
            gameStatus = phase;
        }
    }

    /**
     * Throws any Throwable without declaring it. The unchecked cast to T is erased, and T is
     * inferred as RuntimeException at a call, so checked exceptions get past the compiler. The
     * return type lets callers write throw rethrow$(e).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
