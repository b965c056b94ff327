import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    static boolean cursorEnabled = true;
    static int stateValue;
    static boolean stateFlag;
    static boolean updateFlag;
    static String[] textLines;
    public static SpriteSheet[] sprites = new SpriteSheet[52];
    static Actor2[] actors;
    static short[] actorBounds;
    static Actor[] actorShells;
    static short[] nextActor;
    static short[] cellTable;
    static Graphics bufferGraphics;
    static short[][] animFrames;
    static byte[][][] frameData;
    static Actor currentPanel;
    static int levelIndex;
    static int stepSize = 4;
    public int canvasState;
    static final byte[] specialIds = {2, 3, 4, 8, 9, 10, 13, 14, 18, 19, 23, 24};
    static short[][] cellGrid = new short[5][3];
    static int comboCount2;
    static int nextStatus = 0;
    static int lastStatus;
    static int loadStage = 0;
    static int gameStatus;
    static int animTick = 0;
    static int angleTicks = 0;
    static Graphics screenGraphics;
    static int spacing = 12;
    static Image[] boardFrames;
    static int lastPressedKey = -1;
    static boolean droid;
    static final Font smallFont = Font.getFont(0, 0, 8);
    boolean isFacingLeft;
    static int bestLevel;
    static short[] bulletX = new short[90];
    static byte[] dataBuf;
    public static String[] menuLabels;
    static Random rng = new Random();
    public int currentTrack = -1;
    private Player musicPlayer = null;
    static String[] soundNames = {"menu_bgm", "level1", "level2", "level3", "level4", "level5", "boss_level", "sound1"};
    static byte mapIndex;
    public static int soundLevel = 0;
    static int[][] spawnTable = new int[6][2];
    static int[] spawnDelays = new int[6];
    static int[][] spawnPoints = new int[6][2];
    static int baseRadius = 8;
    static int totalTime;
    static int fadeTimer = 20;
    public static Image arrowImage;
    public static Image arrowheadImage;
    public static byte blinkPhase;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int qPos;
    public static int rectLen;
    public static int scrollTop;
    public static Font hudFont;
    public static int scrollUnit;
    public static int hudY = 0;
    public static int hudAlign = 1;
    public static int dragOffset;
    public static boolean isTitleScreen;
    public static int dragStart;
    public static byte saveSlot;
    public static Image[] bannerImages2;
    public static byte lastState;
    public static short[][] enemyPatterns;
    public static Image gamePlayImages;
    public static Image livesImage;
    public static Image barImage;
    static final byte[] levelSizes = {4, 7, 4, 5, 5};
    public static Image gameImage;
    static boolean clipFull;

    /**
     * Loads sprite sheet resIdx once; a slot that is already filled is never reloaded. Index 0 is
     * never loaded when droid is set.
     */
    static void getSystemResource(int resIdx, boolean forceLoad) {
        if (GameCanvas.droid && resIdx == 0) {
            return;
        }
        // forceLoad ignores the level mask and lets a load failure propagate. The other path only
        // loads sheets whose bit for levelIndex is set, and swallows load failures but still runs
        // initCache.
        if (forceLoad) {
            if (GameCanvas.sprites[resIdx] == null) {
                GameCanvas.sprites[resIdx] = new SpriteSheet();
                GameCanvas.sprites[resIdx].loadFromResource(GameCanvas.resourcePaths[resIdx]);
                GameCanvas.sprites[resIdx].initCache(0, 0);
                GameCanvas.sprites[resIdx].release();
            }
        } else if ((Actor2.levelMask[resIdx] & 1L << levelIndex) != 0L && GameCanvas.sprites[resIdx] == null) {
            GameCanvas.sprites[resIdx] = new SpriteSheet();
            try {
                GameCanvas.sprites[resIdx].loadFromResource(GameCanvas.resourcePaths[resIdx]);
            } catch (Exception ex) {}
            GameCanvas.sprites[resIdx].initCache(0, 0);
            switch (resIdx) {
                case 7: {
                    for (int i = 0; i < GameCanvas.sprites[resIdx].frames.length; ++i) {
                        final int w = GameCanvas.sprites[resIdx].frames[i].getWidth();
                        final int h = GameCanvas.sprites[resIdx].frames[i].getHeight();
                        final int[] img_rgb = new int[w * h];
                        GameCanvas.sprites[resIdx].frames[i].getRGB(img_rgb, 0, w, 0, 0, w, h);
                        GameCanvas.sprites[resIdx].frames[i] = Actor.fromPixels(img_rgb, w, h, 82);
                    }
                    break;
                }
            }
            GameCanvas.sprites[resIdx].release();
            // Each recorded sheet takes the next row of cellGrid, which has 5 rows, so at most
            // five may be recorded between combo resets.
            if (!GameCanvas.droid && Actor.isCountable(resIdx) && resIdx != 20 && resIdx != 22 && resIdx != 27) {
                if (Actor.resetsCombo(resIdx)) {
                    GameCanvas.comboCount2 = 0;
                }
                GameCanvas.cellGrid[GameCanvas.comboCount2][0] = (short) (byte) resIdx;
                ++GameCanvas.comboCount2;
            }
        }
        Debug.log("loadGli : " + resIdx);
    }

    // Reads length bytes starting at offset as one big-endian value.
    static int makeInt(final byte[] data, final int offset, final int length, final boolean unsigned) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Example: makeShort((byte) 0x12, (byte) 0xF0) is 0x12F0. The low byte is masked so its sign
     * does not spread into the high byte.
     */
    static short makeShort(final byte b2, final byte b) {
        return (short)((b2 << 8) | (b & 0xFF));
    }

    // dataBuf holds running 4-byte offsets; this returns the size of one entry.
    static int getFrameDelta(final int frameIndex) {
        int lastFrame = 0;
        if (frameIndex > 0) lastFrame = makeInt(GameCanvas.dataBuf, (frameIndex - 1) * 4, 4, true);
        return makeInt(GameCanvas.dataBuf, frameIndex * 4, 4, true) - lastFrame;
    }

    /**
     * Rects are {x1, y1, x2, y2}. A rect with x1 == x2 never overlaps anything, and the
     * comparisons are strict, so rects that only touch edges do not count.
     */
    static boolean rectsOverlap(final short[] vector1, final short[] vector2) {
        return vector1[0] != vector1[2] && vector2[0] != vector2[2] && vector1[0] < vector2[2] && vector1[2] > vector2[0] && vector1[1] < vector2[3] && vector1[3] > vector2[1];
    }

    /**
     * Shifts both corners. The compound assignment narrows to short, so coordinates past 32767
     * wrap.
     */
    static void moveRect(final short[] rect, final int dx, final int dy) {
        final short[] array = rect;
        final int n = 0;
        array[n] += dx;
        final short[] array2 = rect;
        final int n2 = 2;
        array2[n2] += dx;
        final short[] array3 = rect;
        final int n3 = 1;
        array3[n3] += dy;
        final short[] array4 = rect;
        final int n4 = 3;
        array4[n4] += dy;
    }

    /**
     * Both ends are inclusive: randomRange(3, 5) returns 3, 4 or 5.
     */
    static int randomRange(final int min, final int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    public void setVolume(final int vol) {
        ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(vol);
    }

    /**
     * Nothing plays unless isFacingLeft is set. A negative index does nothing and does not stop
     * the current track.
     */
    public void playTrack(int trackIndex, final int loopCount) {
        if (this.isFacingLeft) {
            try {
                if (trackIndex >= 0) {
                    // The old player is closed first, so at most one player exists.
                    this.stopSound();
                    String trackName = "";
                    // Track 2 replays the current track.
                    if (trackIndex == 2) {
                        // If no track has played yet, currentTrack is -1 and the lookup throws.
                        // The catch below logs it and nothing plays.
                        trackIndex = this.currentTrack;
                    } else {
                        this.currentTrack = trackIndex;
                    }
                    trackName = String.valueOf(GameCanvas.soundNames[trackIndex]) + ".mid";
                    // Track 1 picks a name by mapIndex: mapIndex 0 gives level1 and mapIndex 5
                    // gives boss_level. While Actor.levelMusic is set, the last name, sound1, is
                    // used instead.
                    if (trackIndex == 1) {
                        trackName = String.valueOf(GameCanvas.soundNames[trackIndex + GameCanvas.mapIndex]) + ".mid";
                        if (Actor.levelMusic != null) {
                            trackName = String.valueOf(GameCanvas.soundNames[GameCanvas.soundNames.length - 1]) + ".mid";
                        }
                    }
                    this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(trackName), "audio/midi");
                    this.musicPlayer.realize();
                    // This stores 1, not the derived name's index, so replaying track 1 derives
                    // the name again from the current mapIndex.
                    this.currentTrack = trackIndex;
                    // VolumeControl takes 0..100, so soundLevel 4 gives full volume.
                    final int vol = soundLevel * 25;
                    this.setVolume(vol);
                    System.out.println("sssss ===========" + vol);
                    this.musicPlayer.setLoopCount(loopCount);
                    this.musicPlayer.start();
                }
            } catch (Exception e) {
                System.out.println("playsound=" + e.toString());
            }
        }
    }

    public void stopSound() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.close();
                // Cleared so a second stopSound call does nothing.
                this.musicPlayer = null;
                System.gc();
            }
        } catch (Exception ex) {}
    }

    static byte readSignedByte(DataInputStream is) {
        try {
			int v = 0;
			return (byte) is.readByte();
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static byte readUnsignedByte(DataInputStream is) {
        try {
			int v = 0;
			return (byte) (is.readByte() & 0xff);
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static int readUnsignedShort(DataInputStream is) {
        try {
			int v = 0;
			return (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static short readShort(DataInputStream is) {
        try {
			int v = 0;
			return (short) (is.readByte() << 8 | is.readByte() & 0xff);
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    static int readInt(DataInputStream is) {
        try {
			int v = 0;
			return (is.readByte() & 0xff) << 24 | (is.readByte() & 0xff) << 16 | (is.readByte() & 0xff) << 8 | is.readByte() & 0xff;
		} catch (Throwable x) {
			throw rethrow(x);
		}
    }

    /**
     * Returns -1 without reading when dest is null or the range does not fit. A read failure also
     * returns -1, but bytes already copied stay in dest.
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
     * Six spokes, 60 degrees apart, all start at (30720, 40960), which is (120, 160) in 8.8 fixed
     * point: the middle of the 240x320 screen. Each angleTicks step turns the wheel 10 degrees.
     */
    static void updateWheel() {
        spawnTable = new int[6][2];
        for (int i = 0; i < 6; ++i) {
            spawnTable[i][0] = 30720;
            spawnTable[i][1] = 40960;
        }
        final int angle = 60;
        totalTime = angleTicks * 10 % 360;
        for (int i = 0; i < 6; ++i) {
            // Adding 360 keeps the value non-negative before %. Example: angleTicks 4 gives
            // totalTime 40, so spoke 0 points at 20 degrees.
            final int _x_y = (angle * (i + 1) - totalTime + 360) % 360;
            spawnPoints[i] = angleToOffset(_x_y, baseRadius);
            final int tmp2 = angle * (i + 1) - totalTime + 360;
            // This is the start angle of that spoke's arc. For spoke 0 in the example above it is
            // (380 - 80) % 360 = 300.
            spawnDelays[i] = (tmp2 - 80) % 360;
        }
    }

    // Step vector for an angle in degrees, scaled by 256 (bulletX is the sine table).
    static int[] angleToOffset(int angle, final int radius) {
        // A negative angle stays negative here, matches no branch, and yields {0, 0}.
        angle %= 360;
        final int[] offset = new int[2];
        // Multiples of 90 are handled apart from the table because bulletX has only 90 entries
        // (0..89), so index 90 does not exist.
        if (angle == 0) {
            offset[0] = radius << 8;
            offset[1] = 0;
        } else if (angle == 90) {
            offset[0] = 0;
            // Screen y grows downward, so 90 degrees gives a negative y.
            offset[1] = -radius << 8;
        } else if (angle == 180) {
            offset[0] = -radius << 8;
            offset[1] = 0;
        } else if (angle == 270) {
            offset[0] = 0;
            offset[1] = radius << 8;
        } else if (angle > 0 && angle < 90) {
            offset[0] = GameCanvas.bulletX[90 - angle] * radius;
            offset[1] = -(GameCanvas.bulletX[angle] * radius);
        } else if (angle > 90 && angle < 180) {
            final int tmp = 180 - angle;
            offset[0] = -(GameCanvas.bulletX[90 - tmp] * radius);
            offset[1] = -(GameCanvas.bulletX[tmp] * radius);
        } else if (angle > 180 && angle < 270) {
            final int tmp = angle - 180;
            offset[0] = -(GameCanvas.bulletX[90 - tmp] * radius);
            offset[1] = GameCanvas.bulletX[tmp] * radius;
        } else if (angle > 270 && angle < 360) {
            final int tmp = 360 - angle;
            offset[0] = GameCanvas.bulletX[90 - tmp] * radius;
            offset[1] = GameCanvas.bulletX[tmp] * radius;
        }
        return offset;
    }

    static void drawWheel() {
        updateWheel();
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 6; ++i) {
            // Moves each spoke fadeTimer steps out from the centre. With fadeTimer 20, each point
            // ends 20 steps of baseRadius along its spoke.
            for (int j = 0; j < fadeTimer; ++j) {
                final int[] array = spawnTable[i];
                final int n = 0;
                array[n] += spawnPoints[i][0];
                final int[] array2 = spawnTable[i];
                final int n2 = 1;
                array2[n2] += spawnPoints[i][1];
            }
        }
        for (int i = 0; i < 6; ++i) {
            // Shifting right by 8 turns 8.8 fixed point into pixels. Subtracting 320 centres the
            // 640x640 circle on the point, and each arc sweeps 160 degrees.
            GameCanvas.screenGraphics.fillArc((spawnTable[i][0] >> 8) - 320, (spawnTable[i][1] >> 8) - 320, 640, 640, spawnDelays[i], 160);
        }
    }

    /**
     * Draws a framed panel: edge tiles (boardFrames[1]) first, then the fill tile (boardFrames[2])
     * inside a clip inset by 7, then corners (boardFrames[0]) last so they cover the edge ends.
     */
    public static void drawFrame(final int nextXCoord, int startYforShadow, final int allWidth, final int allHeight) {
        System.out.println("s_gameStatus= " + gameStatus + "," + nextXCoord + "," + startYforShadow + ",");
        GameCanvas.screenGraphics.setClip(nextXCoord, startYforShadow, allWidth, allHeight);
        for (int i = 0; i * GameCanvas.boardFrames[1].getHeight() < allHeight - 2 * GameCanvas.boardFrames[0].getHeight(); ++i) {
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[1], nextXCoord + 4, startYforShadow + GameCanvas.boardFrames[0].getHeight() + i * GameCanvas.boardFrames[1].getHeight(), 20);
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[1], nextXCoord + allWidth - 4, startYforShadow + GameCanvas.boardFrames[0].getHeight() + i * GameCanvas.boardFrames[1].getHeight(), 24);
        }
        for (int i = 0; i * GameCanvas.boardFrames[1].getHeight() < allWidth - 2 * GameCanvas.boardFrames[0].getWidth(); ++i) {
            // Transform 5 rotates the edge tile 90 degrees, so its height becomes its width. That
            // is why this loop steps by getHeight.
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[1], 0, 0, GameCanvas.boardFrames[1].getWidth(), GameCanvas.boardFrames[1].getHeight(), 5, nextXCoord + GameCanvas.boardFrames[0].getWidth() + i * GameCanvas.boardFrames[1].getHeight(), startYforShadow + 4, 20);
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[1], 0, 0, GameCanvas.boardFrames[1].getWidth(), GameCanvas.boardFrames[1].getHeight(), 5, nextXCoord + GameCanvas.boardFrames[0].getWidth() + i * GameCanvas.boardFrames[1].getHeight(), startYforShadow + allHeight - 4, 36);
        }
        GameCanvas.screenGraphics.setClip(nextXCoord + 7, startYforShadow + 7, allWidth - 14, allHeight - 14);
        for (int i = 0; i * GameCanvas.boardFrames[2].getWidth() < allWidth - 14; ++i) {
            for (int j = 0; j * GameCanvas.boardFrames[2].getHeight() < allHeight - 14; ++j) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[2], i * GameCanvas.boardFrames[2].getWidth() + nextXCoord + 7, j * GameCanvas.boardFrames[2].getHeight() + startYforShadow + 7, 20);
            }
        }
        resetClip();
        GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[0], nextXCoord, startYforShadow, 20);
        // Transforms 2, 3 and 1 mirror, rotate 180 and flip the corner, so one image serves all
        // four corners.
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 2, nextXCoord + allWidth, startYforShadow, 24);
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 3, nextXCoord + allWidth, startYforShadow + allHeight, 40);
        GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[0], 0, 0, GameCanvas.boardFrames[0].getWidth(), GameCanvas.boardFrames[0].getHeight(), 1, nextXCoord, startYforShadow + allHeight, 36);
        // The header shows only when lastPressedKey is set and the panel is over 120 high.
        // boardFrames[4] holds 6 rows, and lastPressedKey picks one.
        if (lastPressedKey != -1 && allHeight > 120) {
            GameCanvas.screenGraphics.drawImage(GameCanvas.boardFrames[3], 120, startYforShadow + 5, 10);
            GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[3], 0, 0, GameCanvas.boardFrames[3].getWidth(), GameCanvas.boardFrames[3].getHeight(), 2, 120, startYforShadow + 5, 6);
            if (!cursorEnabled) {
                // With cursorEnabled off, the first 11 pixels of the row are cut off.
                GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[4], 11, lastPressedKey * GameCanvas.boardFrames[4].getHeight() / 6, GameCanvas.boardFrames[4].getWidth() - 11, GameCanvas.boardFrames[4].getHeight() / 6, 0, 120, startYforShadow + 5, 3);
            } else {
                GameCanvas.screenGraphics.drawRegion(GameCanvas.boardFrames[4], 0, lastPressedKey * GameCanvas.boardFrames[4].getHeight() / 6, GameCanvas.boardFrames[4].getWidth(), GameCanvas.boardFrames[4].getHeight() / 6, 0, 120, startYforShadow + 5, 3);
            }
            if (gameStatus == 59) {
                GameCanvas.screenGraphics.drawImage(arrowheadImage, 150 + blinkPhase, startYforShadow + 5, 6);
                GameCanvas.screenGraphics.drawRegion(arrowheadImage, 0, 0, arrowheadImage.getWidth(), arrowheadImage.getHeight(), 2, 90 - blinkPhase, startYforShadow + 5, 10);
                // blinkPhase alternates 0 and 1 each frame, so the arrows jiggle by one pixel.
                ++blinkPhase;
                if (blinkPhase > 1) {
                    blinkPhase = 0;
                }
            }
        }
    }

    public static void drawText(String[] txt, final String strText, final boolean bPage, final int cColor, final Graphics g) {
        if (gameStatus == 59 && !clipFull) {
            GameCanvas.screenGraphics.setClip(45, 120, 150, 170);
        } else {
            GameCanvas.screenGraphics.setClip(qPos, rectLen, textAreaWidth, textAreaHeight);
        }
        hudFont = Font.getFont(0, 0, 8);
        g.setFont(hudFont);
        scrollUnit = hudFont.getHeight() + 3;
        g.setColor(cColor);
        if (txt == null) {
            txt = wrapText(strText, textAreaWidth);
        }
        dragOffset = txt.length;
        // This is the first visible line. When scrollTop is below rectLen, start is positive; a
        // negative start skips lines until the index reaches 0.
        final int start = (rectLen - scrollTop) / scrollUnit;
        if (bPage) {
            for (int i = 0; i <= textAreaHeight / scrollUnit && start + i < txt.length; ++i) {
                if (start + i >= 0) {
                    // Lines containing "=" or "-" are centred on x = 120; the others are
                    // left-aligned at qPos.
                    if (txt[start + i].indexOf("=") == -1 && txt[start + i].indexOf("-") == -1) {
                        g.drawString(txt[start + i], qPos, rectLen + i * scrollUnit, 20);
                    } else {
                        g.drawString(txt[start + i], 120, rectLen + i * scrollUnit, 17);
                    }
                }
            }
            resetClip();
            if (start > 0 && gameStatus != 59) {
                g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, 120, rectLen - 1, 33);
            }
            if (start < dragOffset - textAreaHeight / scrollUnit && gameStatus != 59) {
                g.drawImage(arrowImage, 120, rectLen + textAreaHeight + 3, 17);
            }
        } else {
            for (int j = 0; j < txt.length; ++j) {
                if (txt[j].indexOf("=") == -1 && txt[j].indexOf("-") == -1) {
                    g.drawString(txt[start + j], qPos, dragStart + j * scrollUnit, 20);
                } else {
                    g.drawString(txt[start + j], 120, dragStart + j * scrollUnit, 17);
                }
            }
            // Text taller than the area scrolls up and down, pausing at each end.
            if (dragOffset * scrollUnit > textAreaHeight) {
                // saveSlot counts frames. Motion resumes only once it passes 15, so each end
                // pauses 16 frames. isTitleScreen set means the text moves up one pixel per frame.
                ++saveSlot;
                if (saveSlot > 15) {
                    if (isTitleScreen) {
                        if (dragStart < rectLen - txt.length * scrollUnit + textAreaHeight) {
                            isTitleScreen = false;
                            saveSlot = 0;
                        } else {
                            --dragStart;
                        }
                    } else if (dragStart > rectLen) {
                        isTitleScreen = true;
                        saveSlot = 0;
                    } else {
                        ++dragStart;
                    }
                }
            }
        }
        resetClip();
    }

    /**
     * Breaks text into lines that fit width. It also sets hudFont and scrollUnit and uses the
     * statics hudY and hudAlign as cursors, so the static state it shares with drawText changes on
     * each call.
     */
    public static String[] wrapText(final String strText, final int width) {
        StringBuffer mstr = null;
        String[] strTmp;
        final Vector vLines = new Vector();
        hudFont = Font.getFont(0, 0, 8);
        GameCanvas.screenGraphics.setFont(hudFont);
        scrollUnit = hudFont.getHeight() + 3;
        hudY = 0;
        hudAlign = 1;
        // The trailing "|" marks the end. A "|" inside the text forces a line break. An empty
        // string yields one line holding a single space.
        final String str = String.valueOf(strText) + "|";
        String s = "";
        while (hudAlign < str.length() - 1) {
            s = str.substring(hudY, hudAlign);
            boolean bEqual = false;
            byte ret;
            // One character's width is kept as margin. When the line reaches the limit, the
            // character at hudAlign starts the next line.
            if (hudFont.stringWidth(s) >= width - hudFont.charWidth('\u9c7c')) {
                ret = 1;
            } else {
                ret = 0;
            }
            bEqual |= ret != 0;
            bEqual |= str.charAt(hudAlign) == '|';
            if (bEqual) {
                s = s.replace('|', ' ');
                try {
                    vLines.addElement(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hudY = hudAlign;
            }
            ++hudAlign;
        }
        vLines.addElement(str.substring(hudY, hudAlign).replace('|', ' '));
        strTmp = new String[vLines.size()];
        for (int i = 0; i < strTmp.length; ++i) {
            strTmp[i] = (String) vLines.elementAt(i);
        }
		mstr = null;
		System.gc();
        return strTmp;
    }

    public static void loadLevelImages() {
        // Loaded lazily and kept for later calls.
        if (bannerImages2 == null) {
            bannerImages2 = new Image[7];
            for (int i = 0; i < bannerImages2.length; ++i) {
                bannerImages2[i] = loadImage("/lc_" + i + ".png");
            }
        }
        if (enemyPatterns == null) {
            enemyPatterns = Actor.loadPatterns(138, 5);
        }
    }

    public static void drawLevelSelect() {
        int unlockedItems = 0;
        int totalItems = 0;
        System.out.println("s_selectLevelId = " + lastState);
        GameCanvas.screenGraphics.drawImage(bannerImages2[0], 0, 0, 20);
        // Each enemyPatterns row is flat x,y pairs. Items are numbered across rows, and items up
        // to bestLevel use the images two slots higher.
        for (int lc = 0; lc < enemyPatterns.length; ++lc) {
            int i = 0;
            while (i < enemyPatterns[lc].length) {
                if (lc > 0 && i == 0) {
                    unlockedItems += enemyPatterns[lc - 1].length / 2;
                }
                byte index = 0;
                if (unlockedItems + i / 2 <= bestLevel) {
                    index = 2;
                }
                // The first item of each row uses image 1 or 3; the others use 2 or 4.
                if (i / 2 == 0) {
                    GameCanvas.screenGraphics.drawImage(bannerImages2[1 + index], enemyPatterns[lc][i++], enemyPatterns[lc][i++] + 0, 3);
                } else {
                    GameCanvas.screenGraphics.drawImage(bannerImages2[2 + index], enemyPatterns[lc][i++], enemyPatterns[lc][i++] + 0, 3);
                }
            }
        }
        int tmp = 0;
        for (int lc = 0; lc < enemyPatterns.length; ++lc) {
            tmp += enemyPatterns[lc].length / 2;
            // The selected item, lastState, is drawn steadily in status 9 and otherwise shows 3 of
            // every 6 ticks. Only the first matching row draws it.
            if (lastState < tmp && (gameStatus == 9 || animTick % 6 < 3)) {
                final int i = (lastState - (tmp - enemyPatterns[lc].length / 2)) * 2;
                if (i == 0) {
                    GameCanvas.screenGraphics.drawImage(bannerImages2[5], enemyPatterns[lc][i], enemyPatterns[lc][i + 1] + 0, 3);
                } else {
                    GameCanvas.screenGraphics.drawImage(bannerImages2[6], enemyPatterns[lc][i], enemyPatterns[lc][i + 1] + 0, 3);
                }
                return;
            }
        }
    }

    public static void loadLoadingRes() {
        try {
            if (barImage == null) {
                int n = 0;
                int i;
                // levelSizes groups levels per map. Example: levelIndex 5 falls in the running
                // totals 4 and 11, so i = 1 and levelmap_1 is loaded.
                for (i = 0; i < levelSizes.length; ++i) {
                    n += levelSizes[i];
                    if (GameCanvas.levelIndex <= n - 1) {
                        barImage = Image.createImage("/levelmap_" + i + ".png");
                        break;
                    }
                }
                // Past the last group the final map is reused, and mapIndex becomes
                // levelSizes.length (5).
                if (i == levelSizes.length) {
                    barImage = Image.createImage("/levelmap_" + (i - 1) + ".png");
                }
                GameCanvas.mapIndex = (byte) i;
                livesImage = Image.createImage("/percent.png");
            }
            if (gamePlayImages == null) {
                gamePlayImages = Image.createImage("/i_num.png");
            }
        } catch (Exception ex) {
            logException("CGame loadLoadingLevelRes", ex);
        }
    }

    public static void drawLoading() {
        GameCanvas.screenGraphics.setColor(18290);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.drawImage(barImage, 120, 0, 17);
        GameCanvas.screenGraphics.setColor(16777215);
        GameCanvas.screenGraphics.setFont(smallFont);
        drawText(null, GameCanvas.menuLabels[109 + GameCanvas.levelIndex], false, 16777215, GameCanvas.screenGraphics);
        GameCanvas.screenGraphics.drawImage(livesImage, 125, 295, 20);
        // loadStage is shown as the percentage.
        drawCharSprites(gamePlayImages, 10, Integer.toString(loadStage), '0', 123, 295, 11, 1);
        if (loadStage >= 100) {
            // At 100% the bottom strip is painted over 5 of every 10 ticks to blink, and any key
            // moves to status 55.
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

}
