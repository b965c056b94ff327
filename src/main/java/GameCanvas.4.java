import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas for all screens. Shared state lives in static fields, and drawGameState runs one
 * screen per frame, chosen by gameStatus.
 */
public class GameCanvas extends Canvas implements Runnable {
   /**
    * The loop draws one frame, so a fade in steps of 40 takes seven frames: 255, 215, 175, 135,
    * 95, 55, 15, then -25, which clamps to 0.
    */
   public static boolean running = true;
   static boolean cursorEnabled = true;
   // key sequence checked on the main menu; entering it sets soundPlaying
   final int[] actorFlags = {32, 128, 2048, 8192};
   /**
    * Index of the next expected flag in actorFlags, always in 0..3.
    */
   static int pendingScreen;
   static byte[][] dataChunks = new byte[1][];
   static boolean active;
   static String[] labels;
   public static SpriteSheet[] sprites = new SpriteSheet[52];
   static Actor[] actors;
   static int entryCount;
   static short[] rowDirty;
   static int activeHead;
   static int frameCounter;
   static short[] cellTable;
   static int cursorX;
   static int cursorY;
   static int viewX;
   static int viewY;
   static int itemCount = 0;
   static int frameRate = 10;
   static int lives;
   static int lastKey2;
   static int currentSection;
   static int flashTimer;
   static int heldKeys;
   static int lastLevelIndex;
   static int maxHealth;
   static int offsetX;
   static int offsetY;
   static int cellSize;
   static int levelTimer;
   static int cellCount;
   static int levelIndex;
   static int mapWidth = 31;
   static short[] actorSlotMap;
   static boolean soundPlaying = false;
   static int menuRows = 4;
   static short[][] cellGrid = new short[5][3];
   static int comboCount2;
   static Sprite effectSprite = null;
   static int revealedCount = 0;
   static int barUnit;
   static int loadStage = 0;
   static int gameStatus;
   static int animTick = 0;
   static int angleTicks = 0;
   static byte musicTrack;
   static Graphics screenGraphics;
   static int lineHeight = 12;
   static int menuCursor = 0;
   static boolean hasSaved = false;
   static boolean isVictory = false;
   static Image[] bannerImages;
   static byte bannerOffset;
   static Image cursorImage;
   static int animStep;
   static Image[] boardFrames;
   static int lastPressedKey = -1;
   static Image backgroundImage2;
   static byte fadeMode;
   static byte mainMenuCount = (byte) (GameCanvas.mainMenuItems.length - 2);
   static byte[] controlCodes = {9, 2, 8, 5};
   static Image heroImage;
   static Image enemyImage;
   static Image anykeyImage;
   static int activeRow = 0;
   static byte alignCenter = 0;
   static byte alignTop = 1;
   static byte alignLeft = 2;
   static byte alignBottom = 4;
   static byte alignRight = 5;
   static int btnAccept = 7;
   static int btnEnterPhone = 9;
   static int digitRows = 11;
   boolean hasMessage;
   boolean isFacingLeft;
   static int editFlag;
   static int lastSelection;
   static int bestLevel;
   static String[] topScores = new String[5];
   static String[] allScores = new String[10];
   static String blankLine = "           ";
   static String currentText;
   static String defaultPlayerName = "1";
   static byte busy;
   static int stageScore;
   static int stageBonus;
   int animPhase;
   static String[] creditLines;
   static int levelCount;
   static boolean inputLocked;
   public static int soundLevel = 0;
   /**
    * Frame count for the load fade. Screen 55 runs it down to 0 and screen 56 runs it back to 20.
    */
   static int fadeTimer = 20;
   public static int bossShots;
   public static int bossSpawnY;
   public static int scrollPos;
   public static byte lastState = 0;
   public static int scrollUnit;
   public static int dragOffset;
   public static String[][] dialogText;
   public static Image[] bannerImages2;
   public static byte cursorIndex;
   public static Image numberImage;
   public static Image gameImage;
   public static boolean isEditing = false;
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
   /**
    * Fade level 0..255, stepped by 40 per frame and clamped at both ends.
    */
   public static int bonusScore;
   /**
    * Set once the fade-out finishes and the fade-in phase begins.
    */
   public static boolean dragging;
   public static boolean fadeInDone;
   /**
    * Reused by the title fade (four slots) and the menu fade (frames plus board frames). It is set
    * to null between the two.
    */
   static int[][] cachedPixels;
   static int[] bgPixels;
   static int[] logoPixels;
   public static boolean inputActive;
   public static byte cameraMode;
   public static byte cursorBlinkPhase;
   static boolean isBuffered = false;
   static boolean isDirty = false;
   static byte frameCounter2;
   public int animTarget = 7;

   // Draws the current game state and handles its input.
   public void drawGameState(Graphics g2) {
      // Each call draws one frame of the screen chosen by gameStatus and reads input for it.
      // updateKeys runs before any isKeyPressed check in the frame. A break inside a nested if
      // leaves the whole case, so the rest of that case's drawing and input is skipped for the
      // frame.
      System.out.println("s_gameStatus =" + gameStatus);
      try {
         if (screenGraphics == null) {
            screenGraphics = g2;
         }

         updateKeys();
         switch (gameStatus) {
            case -7:
               drawMenuA(g2);
               break;
            case -6:
               drawMenuC(g2);
               break;
            case -5:
               drawMenuB(g2);
               break;
            case 0:
               drawIntro(g2);
               break;
            case 1:
               g2.drawImage(heroImage, 0, 0, 20);
               g2.drawImage(enemyImage, (240 - enemyImage.getWidth()) / 2 - 3, 5, 20);
               // The prompt is visible on 7 of every 10 frames.
               if (animTick % 10 > 2) {
                  g2.drawImage(anykeyImage,
                        240 - anykeyImage.getWidth() >> 1,
                        296 + (bannerImages[1].getHeight() - anykeyImage.getHeight()) / 2, 20);
               }
               if (anyKeyPressed()) {
                  stopSound();
                  playTrack(0, -1);
                  changeStatus(7);
               }
               break;
            case 2:
               g2.setColor(0);
               g2.fillRect(0, 0, 240, 320);
               g2.setColor(16777215);
               drawMessage((byte) 6);
               drawLevelIndicators(alignTop, alignLeft);
               // Choosing 131072 turns sound off (level 0). Choosing 65536 sets level 2.
               // isFacingLeft is set together with soundLevel and later decides whether playTrack
               // runs on leaving the results screen.
               if (isKeyPressed(131072)) {
                  isFacingLeft = false;
                  soundLevel = 0;
                  changeStatus(47);
               } else {
                  if (isKeyPressed(65536)) {
                     isFacingLeft = true;
                     soundLevel = 2;
                     changeStatus(47);
                  }
               }
               break;
            case 4:
               resetClip();
               if (musicTrack == 7) {
                  g2.drawImage(backgroundImage2, 0, 0, 20);
                  g2.drawImage(enemyImage, 117, 5, 17);
                  fadeMode = 0;
                  animateTitleIcons();
               } else {
                  paintWorld(g2);
                  drawHud();
               }
               drawMessage((byte) 5);
               drawLevelIndicators(alignTop, alignLeft);
               if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                  quitGame();
               } else {
                  if (isKeyPressed(131072)) {
                     playTrack(0, -1);
                     // musicTrack is used as a status number here and in screens 7 and 8, so it
                     // holds the screen to return to.
                     changeStatus(musicTrack);
                  }
               }
               break;
            case 5:
               resetClip();
               paintWorld(g2);
               drawHud();
               drawMessage((byte) 7);
               drawLevelIndicators(alignTop, alignLeft);
               if (isKeyPressed(65536) || isKeyPressed(1048576)) {
                  changeStatus(47);
               } else {
                  if (isKeyPressed(131072)) {
                     playTrack(0, -1);
                     changeStatus(11);
                  }
               }
               break;
            case 6:
            case 22:
               g2.drawImage(backgroundImage2, 0, 0, 20);
               paintWorld(g2);
               updateFrame();
               g2.drawImage(enemyImage, 117, 5, 17);

               if (!dragging) {
                  bonusScore -= 40;
                  if (bonusScore < 0) {
                     bonusScore = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                     drawMenuHighlight(g2, editFlag);
                  }

                  if (dragging) {
                     break;
                  }
                  animateTitleIcons();
                  drawLevelIndicators(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && bonusScore > 215) {
                     actors[51].sheet = sprites[51];

                     // This runs only on the last frame of the fade-in, when bonusScore is 240
                     // before the step. It reloads the board frames from resources, so the faded
                     // copies made below are replaced by full images before fadeInDone is set.
                     for (int i = 0; i < boardFrames.length; i++) {
                        boardFrames[i] = Image.createImage("/menu_board_" + i + ".png");
                     }

                     drawFrame(30, 100, 180, 200);
                     drawLevelIndicators(alignCenter, alignRight);
                  }

                  if (!fadeInDone) {
                     bonusScore += 40;
                     if (bonusScore > 255) {
                        bonusScore = 255;
                        lastState = 0;
                        scrollPos = bossSpawnY + bossShots;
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
                        // Each step fades from the pixels kept in cachedPixels, not from the
                        // previous result, so fades do not compound from frame to frame. Board
                        // frame i is kept at cachedPixels.length - 5 + i.
                        boardFrames[i] = Sprite
                              .fadeImage(cachedPixels[cachedPixels.length - 5 + i], width, height, bonusScore);
                     }

                     drawFrame(30, 100, 180, 200);
                     drawLevelIndicators(alignCenter, alignRight);
                  } else {
                     drawFrame(30, 100, 180, 200);
                     drawText(dialogText[lastSelection - 4], null, true, 65280, g2);
                     drawLevelIndicators(alignCenter, alignRight);
                  }
               }

               // scrollPos moves toward bossSpawnY - lastState * scrollUnit by one scrollUnit per
               // frame and is clamped so it never overshoots. scrollUnit must be non-zero for the
               // key steps below.
               if (scrollPos < bossSpawnY - lastState * scrollUnit) {
                  scrollPos += scrollUnit;
                  if (scrollPos > bossSpawnY - lastState * scrollUnit) {
                     scrollPos = bossSpawnY - lastState * scrollUnit;
                  }
               } else if (scrollPos > bossSpawnY - lastState * scrollUnit) {
                  scrollPos -= scrollUnit;
                  if (scrollPos < bossSpawnY - lastState * scrollUnit) {
                     scrollPos = bossSpawnY - lastState * scrollUnit;
                  }
               }

               if (dragging && fadeInDone) {
                  if (isKeyPressed(131072)) {
                     bonusScore = 0;
                     changeStatus(7);
                     System.out.println("ssssssssssssssss");
                  } else if (isKeyPressed(2) && lastState < dragOffset - bossShots / scrollUnit) {
                     // The step uses integer math from left to right. For example, bossShots 100
                     // and scrollUnit 10 give 10 * 3 / 4 = 7. The compound assignment narrows the
                     // result into the byte lastState.
                     lastState += bossShots / scrollUnit * 3 / 4;
                  } else if (isKeyPressed(1) && lastState > 0) {
                     lastState -= bossShots / scrollUnit * 3 / 4;
                  }
               }
               break;
            case 7:
               // A press only advances on a match with the next flag. A wrong key does not reset
               // the progress, and the index wraps to 0 after the fourth match.
               if (isKeyPressed(actorFlags[pendingScreen])) {
                  ++pendingScreen;
                  if (pendingScreen >= 4) {
                     soundPlaying = true;
                     pendingScreen = 0;
                  }
               }

               // When coming back from the quit prompt (status 4), both fades are marked done so
               // the menu appears at once.
               if (musicTrack == 4) {
                  dragging = true;
                  fadeInDone = true;
               }

               if (!dragging) {
                  switch (musicTrack) {
                     case 1:
                     case 47: {
                        if (cachedPixels == null) {
                           // Title fade layout: slot 0 is heroImage, 1 is bannerImages[0], 2 is
                           // bannerImages[1] and 3 is anykeyImage. Each slot is read from its
                           // image once, on first use.
                           cachedPixels = new int[4][];
                        }

                        g2.drawImage(backgroundImage2, 0, 0, 20);
                        paintWorld(g2);
                        updateFrame();
                        g2.drawImage(enemyImage, 117, 5, 17);
                        bonusScore -= 40;
                        if (bonusScore < 0) {
                           bonusScore = 0;
                           dragging = true;
                           // Nulling this is required. The title fade uses a four-slot layout, and
                           // the menu fade in the else branch sizes its own array only when
                           // cachedPixels is null.
                           cachedPixels = null;
                           break;
                        }

                        int width = backgroundImage2.getWidth();
                        int height = backgroundImage2.getHeight();
                        // bgPixels and logoPixels are captured once and kept. The later fades for
                        // screens 6, 8, 22, 31, 41 and 59 and for level select read them without
                        // filling them.
                        if (bgPixels == null) {
                           bgPixels = new int[width * height];
                           backgroundImage2.getRGB(bgPixels, 0, width, 0, 0, width, height);
                        }

                        int width1 = enemyImage.getWidth();
                        int height1 = enemyImage.getHeight();
                        if (logoPixels == null) {
                           logoPixels = new int[width1 * height1];
                           enemyImage.getRGB(logoPixels, 0, width1, 0, 0, width1, height1);
                        }

                        int width2 = heroImage.getWidth();
                        int height2 = heroImage.getHeight();
                        if (cachedPixels[0] == null) {
                           cachedPixels[0] = new int[width2 * height2];
                           heroImage.getRGB(cachedPixels[0], 0, width2, 0, 0, width2, height2);
                        }

                        g2.drawImage(Sprite.fadeImage(cachedPixels[0], width2, height2, bonusScore), 0, 0, 20);
                        if (musicTrack == 47) {
                           int width3 = bannerImages[1].getWidth();
                           int height3 = bannerImages[1].getHeight();
                           if (cachedPixels[2] == null) {
                              cachedPixels[2] = new int[width3 * height3];
                              bannerImages[1].getRGB(cachedPixels[2], 0, width3, 0, 0, width3, height3);
                           }

                           // bannerImages[1] is replaced by its faded copy. cachedPixels[2] keeps
                           // the source pixels, so the next step still fades from the original.
                           bannerImages[1] = Sprite.fadeImage(cachedPixels[2], width3, height3, bonusScore);
                           g2.setClip(26, 296, 188, bannerImages[1].getHeight());

                           // 188 / width + 2 tiles cover the clipped strip. With 40-pixel tiles
                           // that is 6 tiles, 240 pixels for a 188-pixel strip.
                           for (int i = 0; i < 188 / bannerImages[1].getWidth() + 2; i++) {
                              g2.drawImage(bannerImages[1], 26 + i * bannerImages[1].getWidth(), 296, 20);
                           }

                           resetClip();
                           int width4 = bannerImages[0].getWidth();
                           int height4 = bannerImages[0].getHeight();
                           if (cachedPixels[1] == null) {
                              cachedPixels[1] = new int[width4 * height4];
                              bannerImages[0].getRGB(cachedPixels[1], 0, width4, 0, 0, width4, height4);
                           }

                           g2.drawImage(Sprite.fadeImage(cachedPixels[1], width4, height4, bonusScore),
                                 240 - bannerImages[0].getWidth() >> 1, 288, 20);
                           break;
                        }

                        int width3 = anykeyImage.getWidth();
                        int height3 = anykeyImage.getHeight();
                        if (cachedPixels[3] == null) {
                           cachedPixels[3] = new int[width3 * height3];
                           anykeyImage.getRGB(cachedPixels[3], 0, width3, 0, 0, width3, height3);
                        }

                        g2.drawImage(Sprite.fadeImage(cachedPixels[3], width3, height3, bonusScore),
                              240 - anykeyImage.getWidth() >> 1,
                              296 + (bannerImages[1].getHeight() - anykeyImage.getHeight()) / 2, 20);
                        break;
                     }
                     case 6:
                     case 8:
                     case 22:
                     case 31:
                     case 41:
                     case 59: {
                        if (musicTrack != 6 && musicTrack != 22) {
                           if (musicTrack == 8) {
                              drawLevelSelect();
                              drawLevelIndicators(alignBottom, alignRight);
                           } else if (musicTrack == 31) {
                           }
                        } else {
                           g2.drawImage(backgroundImage2, 0, 0, 20);
                           paintWorld(g2);
                           updateFrame();
                           g2.drawImage(enemyImage, 117, 5, 17);
                           drawFrame(30, 100, 180, 200);
                           drawText(dialogText[lastSelection - 4], null, true, 65280, g2);
                           drawLevelIndicators(alignCenter, alignRight);
                        }

                        if (!dragging && bonusScore > 215) {
                           g2.drawImage(backgroundImage2, 0, 0, 20);
                           paintWorld(g2);
                           updateFrame();
                           g2.drawImage(enemyImage, 117, 5, 17);
                        }

                        bonusScore += 40;
                        if (bonusScore > 255) {
                           bonusScore = 0;
                           dragging = true;
                           // The fade-in ends by resetting bonusScore to 0, not clamping it to
                           // 255. The next frame takes the dragging branch, which fades the menu
                           // in from 0.
                           if (lastPressedKey == -1 || lastPressedKey == 0 || lastPressedKey != 5) {
                           }
                           break;
                        }

                        int width = backgroundImage2.getWidth();
                        int height = backgroundImage2.getHeight();
                        if (musicTrack != 8) {
                           // The clip limits the background fade to the panel area. Level select
                           // (8) fades the whole screen.
                           g2.setClip(30, 90, 180, 210);
                        }

                        g2.drawImage(Sprite.fadeImage(bgPixels, width, height, bonusScore), 0, 0, 20);
                        resetClip();
                        if (musicTrack == 8) {
                           int width1 = enemyImage.getWidth();
                           int height1 = enemyImage.getHeight();
                           g2.drawImage(Sprite.fadeImage(logoPixels, width1, height1, bonusScore), 117, 5, 17);
                           break;
                        }
                        g2.drawImage(enemyImage, 117, 5, 17);
                        break;
                     }
                     default:
                        break;
                  }
               } else {
                  releaseTitleImages();
                  g2.drawImage(backgroundImage2, 0, 0, 20);
                  paintWorld(g2);
                  updateFrame();
                  g2.drawImage(enemyImage, 117, 5, 17);
                  if (!fadeInDone && bonusScore > 215) {
                     actors[51].sheet = sprites[51];
                     animateTitleIcons();
                     drawLevelIndicators(alignBottom, alignCenter);
                  }

                  if (!fadeInDone) {
                     if (cachedPixels == null) {
                        // One array holds two groups: the sprites[51] frame buffers come first and
                        // the board-frame pixels sit in the last five slots. With five board
                        // frames and 10 sprite frames it has 15 slots, and the board frames use 10
                        // to 14. This layout only fits five or fewer board frames.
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

                     bonusScore += 40;
                     if (bonusScore > 255) {
                        bonusScore = 255;
                        fadeInDone = true;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                        drawMenuHighlight(g2, editFlag);
                     }
                     if (fadeInDone) {
                        break;
                     }
                  }
                  animateTitleIcons();
                  drawMenuHighlight(g2, editFlag);
               }

               if (dragging && fadeInDone) {
                  navigateMenu(mainMenuCount);
                  handleMenuAction(editFlag);
               }
               break;
            case 8:
               if (musicTrack == 7) {
                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }
               }

               drawLevelSelect();
               drawLevelIndicators(alignBottom, alignRight);
               if (!dragging && musicTrack == 7) {
                  bonusScore -= 40;
                  if (bonusScore < 0) {
                     bonusScore = 0;
                     dragging = true;
                  }

                  // bgPixels is read as 240 by 320, so the background captured earlier must be
                  // full-screen size.
                  g2.drawImage(Sprite.fadeImage(bgPixels, 240, 320, bonusScore), 0, 0, 20);
                  int width = enemyImage.getWidth();
                  int height = enemyImage.getHeight();
                  g2.drawImage(Sprite.fadeImage(logoPixels, width, height, bonusScore), 117, 5, 17);

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateTitleIcons();
               }

               // Movement breaks out immediately, so a move and a confirm never happen in the same
               // frame. The cursor stays in 0..bestLevel.
               if (isKeyPressed(8) && cursorIndex < bestLevel) {
                  ++cursorIndex;
                  break;
               }

               if (isKeyPressed(4) && cursorIndex > 0) {
                  --cursorIndex;
                  break;
               }

               if (!isKeyPressed(65536) && !isKeyPressed(512) && !isKeyPressed(1048576)) {
                  if (isKeyPressed(131072)) {
                     if (musicTrack == 7) {
                        changeStatus(7);
                     } else {
                        changeStatus(47);
                     }
                  }
               } else {
                  stopSound();
                  levelIndex = cursorIndex;
                  // Levels are chosen with 65536, 512 or 1048576. 131072 goes back to the title
                  // menu or to the loading screen, depending on where this screen was entered
                  // from.
                  Sprite.animStep = 5;
                  changeStatus(9);
               }
               break;
            case 9: {
               drawLoading();
               updateLoad();
               break;
            }
            case 10:
               if (animTarget == Math.abs(animPhase)) {
                  stopSound();
                  changeStatus(11);
                  playTrack(0, -1);
               }

               updateFrame();
               g2.setColor(0);
               g2.setClip(0, 0, 240, 320);
               g2.fillRect(0, 0, 240, 320);
               paintWorld(g2);
               updateFrame2();
               drawHud();
               if (!active) {
                  // Anchor 40 is BOTTOM | RIGHT, so the image's corner sits at the screen's
                  // lower-right corner.
                  g2.drawImage(cursorImage, 238, 318, 40);
               }
               break;

            case 11: {
               paintWorld(g2);
               drawHud();
               // gameImage holds five option labels stacked in equal strips. Row i is drawn
               // zigzagged at x 110 + 20 * (i % 2), y 100 + 30 * i.
               int rowHeight = gameImage.getHeight() / 5;
               drawFrame(30, 50, 180, 220);
               if (hasMessage) {
                  drawOptions(g2);
                  break;
               }
               if (!isEditing) {
                  g2.drawImage(cursorImage,
                        110 + 20 * (editFlag % 2) + 32 + 10 + animStep, 100 + 30 * editFlag + 2, 20);
                  // The left arrow is the cursor image drawn mirrored (transform 2). Both arrows
                  // move outward by animStep, which toggles between 0 and 1.
                  g2.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2,
                        110 + 20 * (editFlag % 2) - 32 - cursorImage.getWidth() - 10 - animStep,
                        100 + 30 * editFlag + 2, 20);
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
                  drawLevelIndicators(alignBottom, alignRight);

               } else {
                  g2.drawRegion(doorImage, 0, 0, doorImage.getWidth(), 15, 0, 45, 130, 20);

                  for (int i = 0; i < 5; i++) {
                     if (i <= soundLevel) {
                        g2.drawImage(bannerImages2[4], 71 + i * 25, 170, 3);
                     } else {
                        g2.drawImage(bannerImages2[2], 71 + i * 25, 170, 3);
                     }
                  }

                  drawLevelIndicators(alignCenter, alignRight);
               }

               resetClip();
               navigateMenu(controlCodes.length);
               handleMenuAction(editFlag);
               break;
            }
            case 16:
               paintWorld(g2);
               drawStory();
               // 1180160 is 1048576 | 131072 | 512, so any of those three keys advances.
               if (isKeyPressed(1180160)) {
                  // The first press on a fresh story only sets isVictory. Later presses step
                  // through creditLines. hasSaved skips that first step on later visits.
                  if (!isVictory && !hasSaved) {
                     isVictory = true;
                     break;
                  }
                  ++activeRow;
                  // Stepping past the last line sets the index back to the last valid row before
                  // leaving for play.
                  if (activeRow > creditLines.length - 1) {
                     --activeRow;
                     hasSaved = true;
                     changeStatus(10);
                     Sprite.flipped = false;
                     isVictory = false;
                     playTrack(1, -1);
                  }
               }
               break;
            case 31:
            case 41: {
               String[] scores = null;
               g2.drawImage(backgroundImage2, 0, 0, 20);
               paintWorld(g2);
               updateFrame();
               g2.drawImage(enemyImage, 117, 5, 17);
               if (!dragging) {
                  bonusScore -= 40;
                  if (bonusScore < 0) {
                     bonusScore = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateTitleIcons();
                  drawLevelIndicators(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && bonusScore > 215) {
                     actors[51].sheet = sprites[51];

                     for (int i = 0; i < boardFrames.length; i++) {
                        boardFrames[i] = Image.createImage("/menu_board_" + i + ".png");
                     }

                     drawFrame(30, 100, 180, 200);
                     drawLevelIndicators(alignCenter, alignRight);
                  }

                  if (!fadeInDone) {
                     bonusScore += 40;
                     if (bonusScore > 255) {
                        bonusScore = 255;
                        fadeInDone = true;
                        editFlag = 0;
                        break;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                     }

                     for (int i = 0; i < boardFrames.length; i++) {
                        int width = boardFrames[i].getWidth();
                        int height = boardFrames[i].getHeight();
                        boardFrames[i] = Sprite
                              .fadeImage(cachedPixels[cachedPixels.length - 5 + i], width, height, bonusScore);
                     }

                     drawFrame(30, 100, 180, 200);
                     if (gameStatus == 31) {
                        drawLevelIndicators(alignCenter, alignRight);
                     } else {
                        drawLevelIndicators(alignCenter, alignRight);
                     }
                  } else if (gameStatus == 31) {
                     drawFrame(30, 100, 180, 200);
                     drawLevelIndicators(alignCenter, alignRight);
                     g2.setColor(16777215);
                     g2.drawRect(50, 195, 140, 26);
                     g2.drawRect(51, 196, 138, 24);
                     g2.setColor(10053222);
                     g2.fillRect(52, 197, 137, 23);

                     // The caret is kept within the trimmed text. Each character cell is 11 pixels
                     // wide from x 59.
                     if (caretPos > currentText.trim().length()) {
                        caretPos = currentText.trim().length();
                     }

                     if (editFlag == 1 && animTick % 4 < 2) {
                        g2.setColor(14086786);
                        g2.fillRect(59 + caretPos * 11, 234, 11, 10);
                     }

                     int nameLength = 0;
                     int rowOffset = 40;
                     g2.drawRegion(doorImage, 0, 0, doorImage.getWidth(), 15, 0, 45, 130 + rowOffset, 20);

                     for (int i = 0; i < 5; i++) {
                        if (i <= soundLevel) {
                           g2.drawImage(bannerImages2[4], 71 + i * 25, 168 + rowOffset, 3);
                        } else {
                           g2.drawImage(bannerImages2[2], 71 + i * 25, 168 + rowOffset, 3);
                        }
                     }

                     if (isBuffered && editFlag == 1) {
                        drawMenuItem(136);
                        if (frameCounter2 > 20 || anyKeyPressed()) {
                           isBuffered = false;
                           frameCounter2 = 0;
                           break;
                        }
                     }
                  } else {
                     drawFrame(30, 100, 180, 200);

                     g2.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 30,
                           130, 20);
                     int nameLength;
                     int rowHeight;
                     if (allowContinue) {
                        lastPressedKey = 1;
                        scores = topScores;
                        nameLength = 3;
                        rowHeight = 25;
                        g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 85, 130, 20);
                        g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 140, 130, 20);
                     } else {
                        lastPressedKey = 0;
                        scores = allScores;
                        nameLength = 4;
                        rowHeight = 20;
                        g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 75, 130, 20);
                        g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 3, gemImages[0].getWidth(),
                              gemImages[0].getHeight() / 4, 0, 135, 130, 20);
                     }

                     if (cursorEnabled) {
                        drawLevelIndicators(btnAccept, alignRight);
                     } else {
                        drawLevelIndicators(alignCenter, alignRight);
                     }

                     g2.setClip(45, 160, 190, 125);

                     for (int row = rankScroll; row < rankScroll + 5; row++) {
                        drawCharSprites(numberImage, 10, Integer.toString(row + 1), '0', 65,
                              160 + (row - rankScroll) * rowHeight, 11, 1);
                        // Each entry is a name prefix of nameLength characters followed by score
                        // digits. For example, "ABC00120" with nameLength 3 reads as 120. A
                        // non-numeric tail throws and drops the frame through the outer catch.
                        String scoreText = Integer.toString(Integer.parseInt(scores[row].substring(nameLength)));
                        drawCharSprites(gemImages[1], 10, scoreText, '0', 135,
                              160 + (row - rankScroll) * rowHeight, 10, 1);
                        String nameText = scores[row].substring(0, nameLength);
                        // "XXXX" marks an unused name slot, and its name is left blank.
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
                        g2.setColor(10053222);
                        g2.fillRect(37, 165 + 5 * rowHeight, 163, 20);
                        drawCharSprites(numberImage, 10, defaultPlayerName, '0', 45, 170 + 5 * rowHeight, 10, 0);
                        String userScore = Integer.toString(Integer.parseInt(topScores[0].substring(3)));
                        drawCharSprites(gemImages[1], 10, userScore, '0', 135, 170 + 5 * rowHeight, 10, 1);
                        // The player's own line shows the last four characters of blankLine, and
                        // only once it no longer starts with a space.
                        if (!blankLine.startsWith(" ")) {
                           drawCharSprites(gemImages[1], 10, blankLine.substring(blankLine.length() - 4),
                                 '0', 150, 170 + 5 * rowHeight, 11, 0);
                        }
                     }

                     resetClip();
                     if (isDirty) {
                        drawMenuItem(135);
                        if (frameCounter2 > 20 || anyKeyPressed()) {
                           isDirty = false;
                           frameCounter2 = 0;
                           break;
                        }
                     }
                  }
               }

               drawMessage(busy);
               // Input is ignored while a request is busy or while the saved or dirty notice is
               // showing, so the key that dismisses a notice does not also act on the screen.
               if (dragging && fadeInDone && busy == 0 && (gameStatus != 41 || !isDirty) && (gameStatus != 31 || editFlag != 1 || !isBuffered)) {
                  if (isKeyPressed(131072)) {
                     bonusScore = 0;
                     changeStatus(7);
                  }

                  if (gameStatus == 31) {
                     if (editFlag == 0) {
                        if (isKeyPressed(8)) {
                           isFacingLeft = true;
                           ++soundLevel;
                           // soundLevel stays in 0..4, matching the five pips drawn. At least one
                           // pip is always lit because the check is i <= soundLevel.
                           soundLevel = soundLevel > 4 ? 4 : soundLevel;
                           playTrack(0, -1);
                        } else if (isKeyPressed(4)) {
                           if (soundLevel > 0) {
                              --soundLevel;
                           } else {
                              soundLevel = 0;
                              isFacingLeft = false;
                           }

                           playTrack(0, -1);
                        }
                     }
                  } else if (gameStatus == 41 && cursorEnabled) {
                     if (isKeyPressed(8) || isKeyPressed(4)) {
                        // Switching lists resets rankScroll to 0. An offset of 5 left over from
                        // allScores would read past the end of the five-entry topScores.
                        rankScroll = 0;
                        allowContinue = !allowContinue;
                     } else if (isKeyPressed(1) || isKeyPressed(2)) {
                        // This toggles between the first and the last five rows. With the
                        // ten-entry allScores list it flips between 0 and 5. With the five-entry
                        // topScores list it stays 0, so the loop never reads past the end.
                        rankScroll = (byte) (scores.length - 5 - rankScroll);
                     } else if (isKeyPressed(65536)) {
                        RankingClient client = new RankingClient(41);
                        RankingClient.task = 3;
                        client.start();
                        // busy stays non-zero until something outside this screen clears it, and
                        // drawMessage shows that state in the meantime.
                        busy = 1;
                     }
                  }
               }
               break;
            }
            case 32: {
               paintWorld(g2);
               drawHud();
               screenGraphics.setClip(0, 0, 240, 320);
               int pieceX = 65;
               int pieceY = 100;
               drawFrame(30, 60, 180, 200);

               // Two layouts exist, chosen by whether the first cellGrid row's slot is filled. The
               // totals move to match.
               if (Sprite.isSlotFilled(cellGrid[0][0])) {
                  pieceX = 120;
                  pieceY = 120;
               }

               int offY = 30;
               int spacing = 40;
               int drawX = pieceX;
               if (effectSprite == null) {
                  effectSprite = Sprite.create(41, 6, 0, 0, true);
                  // Effect coordinates are fixed point with 8 fraction bits. The shift binds after
                  // the add, so (65 + 0) << 8 gives 16640.
                  effectSprite.effectX = (drawX + offsetX << 8);
                  effectSprite.effectY = (pieceY + offY + offsetY << 8);
                  effectSprite.ready = false;
                  revealedCount = 0;
               }

               // comboCount2 must not exceed the five rows of cellGrid.
               for (int i = 0; i < comboCount2; i++) {
                  if (i < revealedCount) {
                     if (Sprite.isSlotFilled(cellGrid[0][0])) {
                        actors[cellGrid[i][0]].place(0, 0, drawX, pieceY, false, false);
                        actors[40].sheet = sprites[40];
                        actors[40].place(0, 0, 120, pieceY + offY, false, false);
                     } else {
                        actors[cellGrid[i][0]].place(0, 0, drawX - 5, pieceY, false, false);
                        drawScoreAligned(gemImages[1], cellGrid[i][2], drawX - 10, pieceY + offY - 10, 1, 0, screenGraphics);
                     }

                     drawX += spacing;
                  } else if (effectSprite.ready && revealedCount < comboCount2) {
                     int nextX = drawX + spacing;
                     effectSprite.setAnim(6);
                     effectSprite.effectX = (nextX + offsetX << 8);
                     effectSprite.effectY = (pieceY + offsetY << 8);
                     ++revealedCount;
                     break;
                  }
               }

               if (revealedCount < comboCount2) {
                  effectSprite.draw(screenGraphics);
                  effectSprite.update();
               }

               if (revealedCount == comboCount2) {
                  // -25600 is -100 << 8, which parks the effect off-screen once every item is
                  // revealed.
                  effectSprite.effectX = -25600;
                  effectSprite.effectY = -25600;
                  if (Sprite.isSlotFilled(cellGrid[0][0])) {
                     pieceX = 70;
                     pieceY = 100;
                  }

                  actors[48].place(0, 16, pieceX - 12, pieceY + offY * 3, false, false);
                  drawScoreAligned(numberImage, Sprite.slotA, pieceX + 125, pieceY + offY * 3, 1, 1, screenGraphics);
                  actors[48].place(0, 17, pieceX - 12, pieceY + offY * 4, false, false);
                  drawScoreAligned(numberImage, Sprite.slotB, pieceX + 125, pieceY + offY * 4, 1, 1, screenGraphics);
               }

               resetClip();
               drawLevelIndicators(alignBottom, alignRight);
               if (isKeyPressed(65536)) {
                  // effectSprite is reset to null on every exit, so the next visit builds a fresh
                  // effect and restarts the reveal count.
                  effectSprite = null;
                  stopSound();
                  if (levelIndex >= levelCount - 1) {
                     changeStatus(40);
                  } else {
                     // After the level equal to Sprite.secondLevel, play continues from
                     // Sprite.firstLevel instead.
                     if (levelIndex == Sprite.secondLevel) {
                        levelIndex = Sprite.firstLevel;
                     }

                     changeStatus(9);
                  }
               } else if (isKeyPressed(131072)) {
                  effectSprite = null;
                  stopSound();
                  if (isFacingLeft) {
                     playTrack(0, -1);
                  }

                  bannerImages2 = null;
                  unloadLevel(true);
                  loadLevelImages();
                  changeStatus(8);
               }
               break;
            }
            case 37:
               if (creditsDone) {
                  paintWorld(g2);
                  drawHud();
                  drawCurtain(g2, creditsImage);
               } else {
                  g2.setColor(0);
                  g2.fillRect(0, 0, 240, 320);

                  // Anchor 6 is VCENTER | LEFT, so the image is centred on y 160.
                  g2.drawImage(creditsImage, 0, 160, 6);
                  g2.drawImage(failImage, 120, 50, 17);
                  resetClip();
                  drawLevelIndicators(alignBottom, alignRight);
                  if (isKeyPressed(65536)) {
                     stopSound();
                     playTrack(0, -1);
                     bannerImages2 = null;
                     unloadLevel(true);
                     loadLevelImages();
                     changeStatus(8);
                  } else if (isKeyPressed(131072)) {
                     stopSound();
                     changeStatus(47);
                  }
               }
               break;
            case 40:
               Sprite.tick();
               if (isKeyPressed(65536)) {
                  changeStatus(47);
               }
               break;
            case 46:
               changeStatus(0);
               break;
            case 47:
               g2.drawImage(heroImage, 0, 0, 20);
               g2.drawImage(enemyImage, (240 - enemyImage.getWidth()) / 2 - 3, 5, 20);
               g2.drawImage(bannerImages[2], 240 - bannerImages[2].getWidth() >> 1, 296, 20);
               // The bar fill is loadStage percent of 188 pixels, so a loadStage of 50 shows 94
               // pixels.
               g2.setClip(26, 296, loadStage * 188 / 100, bannerImages[1].getHeight());

               for (int i = 0; i < loadStage * 188 / 100 / bannerImages[1].getWidth() + 2; i++) {
                  g2.drawImage(bannerImages[1], 18 + i * bannerImages[1].getWidth() + bannerOffset, 296, 20);
               }

               // The tiles scroll 2 pixels per frame. The offset wraps at one tile width, so the
               // pattern repeats seamlessly.
               bannerOffset = (byte) (bannerOffset + 2);
               if (bannerOffset >= bannerImages[1].getWidth()) {
                  bannerOffset = 0;
               }

               resetClip();
               g2.drawImage(bannerImages[0], 240 - bannerImages[0].getWidth() >> 1, 288, 20);
               loadGameResources();
               break;
            case 51:
               paintWorld(g2);
               break;
            case 53:
               if (creditsDone) {
                  paintWorld(g2);
                  drawHud();
                  drawCurtain(g2, creditsImage);
               } else {
                  g2.setColor(0);
                  g2.fillRect(0, 0, 240, 320);

                  g2.drawImage(creditsImage, 0, 160, 6);
                  g2.drawImage(failImage, 120, 50, 17);
                  resetClip();
                  drawLevelIndicators(alignBottom, btnEnterPhone);
                  drawCharSprites(coinImage, 27, playerInitials, 'A', 79, 235, 30, 0);

                  if (animTick % 4 < 2) {
                     if (cursorIconImage == null) {
                        cursorIconImage = Image.createImage("/cursor.png");
                     }

                     // Initials are 30 pixels apart from x 79, so the caret sits under character
                     // caretPos.
                     screenGraphics.drawImage(cursorIconImage, caretPos * 30 + 79, 252, 20);
                  }

                  inputActive = true;
                  // cameraMode cycles 0..10, and cursorBlinkPhase is reset each time it wraps.
                  ++cameraMode;
                  if (cameraMode > 10) {
                     cameraMode = 0;
                     cursorBlinkPhase = 0;
                  }
               }
               break;
            case 55:
               drawLoading();
               updateLoad2();
               --fadeTimer;
               // fadeTimer counts down from 20 here and back up to 20 on screen 56. Each load
               // therefore leaves it at 20 for the next one.
               if (fadeTimer <= 0) {
                  changeStatus(57);
               }
               break;
            case 56:
               paintWorld(g2);
               updateLoad2();
               ++fadeTimer;
               if (fadeTimer >= 20) {
                  playTrack(1, -1);
                  changeStatus(10);
               }
               break;
            case 57:
               screenGraphics.setColor(0);
               screenGraphics.fillRect(0, 0, 240, 320);

               if (animTick >= 10) {
                  // The map table must load before actorSlotMap is sized, because the array length
                  // comes from cellCount.
                  loadMapTable();
                  // A new actorSlotMap is built for every load, sized to the map just read.
                  actorSlotMap = new short[cellCount];
                  resetGame();
                  updateFrame();
                  changeStatus(56);
               }
               break;
            case 58: {
               paintWorld(g2);

               drawFrame(30, 60, 180, 200);
               g2.drawRegion(gemImages[0], 0, 0, gemImages[0].getWidth(), gemImages[0].getHeight() / 4, 0, 30, 95,
                     20);
               g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4, gemImages[0].getWidth(),
                     gemImages[0].getHeight() / 4, 0, 75, 95, 20);
               g2.drawRegion(gemImages[0], 0, gemImages[0].getHeight() / 4 * 2, gemImages[0].getWidth(),
                     gemImages[0].getHeight() / 4, 0, 140, 95, 20);

               g2.setClip(45, 115, 190, 130);
               // only the first matching entry blinks
               int highlightPending = 1;

               for (int i = 0; i < 3; i++) {
                  if (topScores[i].equals(playerInitials) && animTick % 4 < 2 && highlightPending != 0) {
                     g2.setColor(10053222);
                     g2.fillRect(50, 115 + i * 25, 137, 20);
                     highlightPending = 0;
                  }

                  drawCharSprites(gemImages[1], 10, Integer.toString(i + 1), '0', 65, 120 + i * 25, 10, 1);
                  String scoreText = Integer.toString(Integer.parseInt(topScores[i].substring(3)));
                  String nameText = topScores[i].substring(0, 3);
                  drawCharSprites(gemImages[1], 10, scoreText, '0', 135, 120 + i * 25, 10, 1);
                  drawCharSprites(gemImages[2], 27, nameText, 'A', 153, 120 + i * 25, 10, 0);
               }

               resetClip();
               drawLevelIndicators(alignBottom, alignRight);

               if (isKeyPressed(65536)) {
                  stopSound();
                  playTrack(0, -1);
                  bannerImages2 = null;
                  unloadLevel(true);
                  loadLevelImages();
                  changeStatus(8);
                  // The initials are reset whichever way the screen is left, so the next entry
                  // starts from "AAA".
                  playerInitials = "AAA";
               } else if (isKeyPressed(131072)) {
                  stopSound();
                  changeStatus(47);
                  playerInitials = "AAA";
               }
               break;
            }
            case 59:
               g2.drawImage(backgroundImage2, 0, 0, 20);
               paintWorld(g2);
               updateFrame();
               g2.drawImage(enemyImage, 117, 5, 17);
               if (!dragging) {
                  bonusScore -= 40;
                  if (bonusScore < 0) {
                     bonusScore = 0;
                     dragging = true;
                  }

                  for (int i = 0; i < cachedPixels.length - 6; i++) {
                     sprites[51].frames[i].getWidth();
                     sprites[51].frames[i].getHeight();
                  }

                  if (dragging) {
                     break;
                  }
                  animateTitleIcons();
                  drawLevelIndicators(alignBottom, alignCenter);
               } else {
                  if (!fadeInDone && bonusScore > 215) {
                     actors[51].sheet = sprites[51];

                     drawFrame(30, 100, 180, 200);
                     drawLevelIndicators(digitRows, alignRight);
                  }

                  if (!fadeInDone) {
                     bonusScore += 40;
                     if (bonusScore > 255) {
                        bonusScore = 255;
                        fadeInDone = true;
                        editFlag = 0;
                        break;
                     }

                     for (int i = 0; i < cachedPixels.length - 6; i++) {
                        sprites[51].frames[i].getWidth();
                        sprites[51].frames[i].getHeight();
                     }

                     for (int i = 0; i < boardFrames.length; i++) {
                        int width = boardFrames[i].getWidth();
                        int height = boardFrames[i].getHeight();
                        boardFrames[i] = Sprite.fadeImage(cachedPixels[cachedPixels.length - 5 + i], width, height, bonusScore);
                     }

                     drawFrame(30, 100, 180, 200);
                     if (gameStatus == 31) {
                        drawLevelIndicators(alignCenter, alignRight);
                     } else {
                        drawLevelIndicators(digitRows, alignRight);
                     }
                  } else {
                     drawBoardContent(g2);
                  }
               }

               drawMessage(busy);
               // inputLocked records whether the track is playing. playTrack and stopSound then
               // run once on each change of busy, not every frame: music plays while busy is 0 or
               // 4.
               if (!inputLocked && (busy == 0 || busy == 4)) {
                  playTrack(0, -1);
                  inputLocked = true;
               } else if (inputLocked && busy != 0 && busy != 4) {
                  stopSound();
                  inputLocked = false;
               }
               break;
            case 988:
               drawPauseScreen(g2);
               break;
            default:
               break;
         }

         // animTick is frozen on screens 11 and 4, so every animTick % n blink pauses there.
         // angleTicks always advances, which is why screen 11 times its cursor wobble with
         // angleTicks.
         if (gameStatus != 11 && gameStatus != 4) {
            ++animTick;
         }

         ++angleTicks;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A press of 65536 or 131072 is handed to keyReleased with code -6 or -7 after the screen
      // has handled it.
      if (isKeyPressed(65536)) {
         keyReleased(-6);
      } else if (isKeyPressed(131072)) {
         keyReleased(-7);
      }
   }
}
