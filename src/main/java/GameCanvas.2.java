import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	final static int PAINT_FREQ = 75;

	Image backImage;

	public static boolean paused = false;

	public static boolean running = true;
	static boolean cursorEnabled = true;
	static boolean needRedraw;

	final int[] actorFlags =
		{
		0x20,
		0x80,
		0x800,
		0x2000,
	};

	static int pendingScreen;
	static boolean active;

	static SpriteSheet[] layers;
	static short[] actorBounds;
	static Actor[] actorShells;
	static short[] nextActor;
	static int activeHead;
	static int frameCounter;
	static short[] cellTable;
	static int drawIndex;
	static int layerCount = 2;

	static int[] layerWidths;
	static int[] heightLimits;
	static byte[][] layerData;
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
	static int lastKey2;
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
	static boolean isSliderMode = false;
	static int currentLevel;
	static int cellCount;
	static int[] mapTypes;
	static int levelIndex;

	static short[] actorSlotMap;
	static int frameTick;
	static int lastKey = -1;
	static boolean isSaving = false;
	static int shakeFrames = 0;
	static int maxHealth = 4;
	static boolean needsReload;

	static boolean exitRequested;
	static long currentTime;
	static long lastRepaintTime;
	public int phase;
	public boolean canContinue = true;
	static int loadStage = 0;
	static int gameStatus;
	static Graphics screenGraphics;
	static int lineHeight = 12;
	static int lineGap = 3;
	static int logicFreq = 30;
	static boolean hideLoading;
	static byte alignCenter = 0;
	static int btnEnterPhone = 9;
	static int pointerX;
	static int pointerY;
	static boolean isBuffered = false;
	static boolean isDirty = false;

	static void updateTileRange(int pixelX, int pixelY)
	{
		boolean wasLoading = loadingDone;
		loadingDone = false;
		int tileX0 = pixelX / 24;
		// 240 / 24 = 10, so 11 columns cover a 240-pixel view that starts part-way into a tile.
		// The rows use ceil(cellSize / 24); a cellSize of 280 gives 12.
		int tileX1 = tileX0 + 10;
		int tileY0 = pixelY / 24;
		int tileY1 = tileY0 + (ScreenLayout.cellSize + 24 - 1) / 24;

		if (wasLoading)
		{
			drawTiles(tileX0, tileY0, tileX1, tileY1);
			hitCount = tileX0;
			cursorIndex = tileY0;
			lastColEnd = tileX1;
			lastRowEnd = tileY1;
		}
		// After the first full draw, only newly exposed columns and then rows are rendered. The
		// column strip uses the new row range, and the row strip uses the new column range.
		if (hitCount != tileX0 || lastColEnd != tileX1)
		{
			int startCol;
			int endCol;
			if (hitCount < tileX0)
			{
				startCol = lastColEnd + 1;
				endCol = tileX1;
			} else
			{
				startCol = tileX0;
				endCol = hitCount - 1;
			}
			drawTiles(startCol, tileY0, endCol, tileY1);
			hitCount = tileX0;
			lastColEnd = tileX1;
		}
		if (cursorIndex != tileY0 || lastRowEnd != tileY1)
		{
			int startRow;
			int endRow;
			if (cursorIndex < tileY0)
			{
				startRow = lastRowEnd + 1;
				endRow = tileY1;
			} else
			{
				startRow = tileY0;
				endRow = cursorIndex - 1;
			}
			drawTiles(tileX0, startRow, tileX1, endRow);
			cursorIndex = tileY0;
			lastRowEnd = tileY1;
		}
	}

	static void resetHook()
	{
	}

	// Draws the wrapping tile buffer, split into up to four pieces where it wraps
	static void drawWrappedMap(Graphics graphics, int mapX, int mapY)
	{
		// With clipping off, the map area is only filled black.
		if (!clipEnabled)
		{
			graphics.setColor(0);
			graphics.setClip(0, lives, 240, ScreenLayout.cellSize);
			graphics.fillRect(0, lives, 240, ScreenLayout.cellSize);
			return;
		}
		// The buffer is a torus. A view that crosses its right or bottom edge is drawn in two or
		// four pieces. Example: bufferWidth 264, mapX 200 gives wrapX 200 and rightX 176, so a
		// 64-pixel piece from x 200 is followed by a 176-pixel piece from x 0.
		int wrapX = mapX % bufferWidth;
		int wrapY = mapY % bufferHeight;
		int rightX = (mapX + 240) % bufferWidth;
		int bottomY = (mapY + ScreenLayout.cellSize) % bufferHeight;
		if (rightX > wrapX)
		{
			if (bottomY > wrapY)
			{
				drawMapClip(graphics, wrapX, wrapY, 240, ScreenLayout.cellSize, 0, lives);
			} else
			{
				drawMapClip(graphics, wrapX, wrapY, 240, ScreenLayout.cellSize - bottomY, 0, lives);
				drawMapClip(graphics, wrapX, 0, 240, bottomY, 0,
					lives + ScreenLayout.cellSize - bottomY);
			}
		} else if (bottomY > wrapY)
		{
			drawMapClip(graphics, wrapX, wrapY, 240 - rightX, ScreenLayout.cellSize, 0, lives);
			drawMapClip(graphics, 0, wrapY, rightX, ScreenLayout.cellSize, 240 - rightX, lives);
		} else
		{
			drawMapClip(graphics, wrapX, wrapY, 240 - rightX, ScreenLayout.cellSize - bottomY, 0, lives);
			drawMapClip(graphics, wrapX, 0, 240 - rightX, bottomY, 0,
				lives + ScreenLayout.cellSize - bottomY);
			drawMapClip(graphics, 0, wrapY, rightX, ScreenLayout.cellSize - bottomY, 240 - rightX, lives);
			drawMapClip(graphics, 0, 0, rightX, bottomY, 240 - rightX,
				lives + ScreenLayout.cellSize - bottomY);
		}
	}

	static void drawMapClip(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		graphics.setClip(dstX, dstY, width, height);
		// Anchor 20 is TOP | LEFT. The image is placed so that buffer pixel (srcX, srcY) lands at
		// (dstX, dstY).
		graphics.drawImage(bufferImage, dstX - srcX, dstY - srcY, 20);
	}

	// Renders the given tile range into the wrapping buffer image
	static void drawTiles(int startX, int startY, int endX, int endY)
	{

		int unusedX = 0;
		int unusedY = 0;

		if (startX < 0)
			startX = 0;
		if (startY < 0)
			startY = 0;
		// The range is clamped to layer 0's size.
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
					if (layer != 2)
					{
						int index = layerWidths[layer] * tileY + tileX;
						// Bit 7 of a tile byte becomes transform flag 2 and the low 7 bits select
						// the frame. 127 means empty.
						int code = layerData[layer][index] & 0xFF;
						int flags = 0;
						if ((code & 0x80) != 0)
						{
							flags |= 2;
						}
						int frame = code & 0x7F;
						if (frame != 127)
						{
							// The per-tile clip keeps frames from spilling into neighbouring cells
							// of the buffer.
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
	 * Returns the first section listing actorId, or -1.
	 */
	static int findSectionOf(int actorId)
	{
		for (int section = 0; section < boardTop; section++)
			for (int i = 0; i < actionCodes[section]; i++)
				if (animFrames[section][i] == actorId)
					return section;
		return -1;
	}

	static void initSection()
	{
		for (int index = activeHead; index >= 0; index = nextActor[index])
			actorShells[index].slot = -1;
		flashTimer = 0;
		heldKeys = 0;

		for (int i = 0; i < actionCodes[currentSection]; i++)
		{
			Actor actor = getOrActivateActor(animFrames[currentSection][i]);
			actor.slot = i;
			actor.savedFlags = 0;
			actor.savedState = actor.state;
			actor.state = 0;
			actor.updateState();
		}

		flashTimer = 1;
		heldKeys = 3;

		if ((currentPanel.readFlags(8) & 8) == 0)
			dirty = true;
		dirty = true;
	}

	static void endSection()
	{
		currentSection = -1;
		flashTimer = -1;
		// cameraX must be a valid cell index here. The cell's actor is released and the cell
		// marked 0x40.
		short activeSlot = actorSlotMap[cameraX];
		if (activeSlot >= 0)
		{

			mapTypes[cameraX] |= 0x40;
			releaseActor(actorShells[activeSlot].actorIndex);
		}

		cameraX = -1;
		currentPanel = null;
		dirty = false;
		active = false;
		// Reaching the exit level switches to exitSection through status 9.
		if (Actor.exitLevel == levelIndex)
		{
			levelIndex = Actor.exitSection;
			GameCanvas.changeStatus(9);
		} else
		{
			lastKey = -1;
		}
	}

	static void loadSectionActors()
	{

		for (int i = 0; i < actionCodes[currentSection]; i++)
		{
			Actor actor = getOrActivateActor(animFrames[currentSection][i]);
			byte[] frame = frameData[currentSection][i];
			// start of the last 8-byte record
			int frameEnd = ((frame.length / 8) - 1) * 8;
			byte flagByte = frame[frameEnd + 7];
			if ((flagByte & 4) != 0)
			{
				releaseActor(actor.actorIndex);
				mapTypes[actor.typeId] |= 0x400;
			} else
			{
				int animIndex = frame[frameEnd + 1] & 0xFF;

				actor.flipped = (flagByte & 1) == 1;
				actor.setAnimation(animIndex);
				actor.posX = makeShort(frame[frameEnd + 3], frame[frameEnd + 3 + 1]) << 8;
				actor.posY = makeShort(frame[frameEnd + 5], frame[frameEnd + 5 + 1]) << 8;
			}
		}
		updateCamera(true);
		endSection();
	}

	static void resetCamera()
	{
		bonusCount = 0;
		// Integer.MAX_VALUE marks the limit as unset.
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
		itemCount = 0;
		offsetX = 0;
		offsetY = 0;
	}

	static void updateCamera(boolean force)
	{
		if (Actor.frozen)
			return;

		int targetX = followModeX < 0 ? cursorX : (Actor.player.posX >> 8) + Actor.scrollOffsetX;
		int targetY = bossHp < 0 ? cursorY : (Actor.player.posY >> 8) + Actor.scrollOffsetY;
		targetX -= 120;
		if (targetX <= 0)
			targetX = 0;
		if (targetX >= (pixelWidths[0]) - 240)
			targetX = layerWidths[0] * 24 - 240;
		int clampedY;
		if (gameStatus != 36)
			clampedY = targetY - (ScreenLayout.cellSize + 38) / 2;
		else
			clampedY = targetY - (ScreenLayout.cellSize) / 2;
		if (clampedY <= 0)
			clampedY = 0;
		if (clampedY >= pixelHeights[0] - ScreenLayout.cellSize)
			clampedY = heightLimits[0] * 24 - ScreenLayout.cellSize;

		prevViewX = offsetX;
		itemCount = offsetY;

		if (keyHeld)
		{
			switch (currentLevel)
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

		// scrollDelta accumulates the horizontal camera movement. Each time it passes the
		// threshold (fixed point, so 0x1000 means 16 pixels), one threshold is removed and
		// scrollState records the direction.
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
			if (keyHeld)
			{
				switch (currentLevel)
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
				// itemCount of 0 counts as no previous value.
				switch (currentLevel)
				{
					default:
						break;

					case 0:

						if (prevViewX > offsetX)
							offsetX = prevViewX;
						break;
					case 1:
						if (itemCount < offsetY && itemCount != 0)
							offsetY = itemCount;
						break;
					case 2:
						if (itemCount > offsetY)
							offsetY = itemCount;
						break;
				}
			}

		}

		if (isSaving)
		{
			// The sign of maxHealth flips on every call, so offsetY alternates by ±maxHealth until
			// shakeFrames runs out.
			isSaving = --shakeFrames >= 0;
			maxHealth = -maxHealth;
			offsetY += maxHealth;
		}
		viewRect[0] = (short) offsetX;
		viewRect[1] = (short) offsetY;
		viewRect[2] = (short) (offsetX + 240);
		viewRect[3] = (short) (offsetY + ScreenLayout.cellSize);
		dmgCount = offsetX + 120;
		comboCount = offsetY + ScreenLayout.cellSize / 2;
		if (isSliderMode)
		{
			switch (currentLevel)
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

					// This limit uses the full 320-pixel screen height, not cellSize.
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

	static void resetGame()
	{
		loadingDone = true;
		initActorPool();
		resetHook();
		frameTick = 0;
		currentSection = -1;
		flashTimer = -1;
		cameraX = -1;
		currentPanel = null;
		dirty = false;
		// Status 49 keeps the existing cell-to-slot mapping.
		if (gameStatus != 49)
		{
			for (int i = 0; i < cellCount; i++)
			{
				actorSlotMap[i] = -1;
			}
		}
		Actor.resetAll();
		resetCamera();
		isSaving = false;
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		System.gc();
	}

	static void updateFrame()
	{
		Object placeholder = null;
		if (active && dirty)
		{
			if (isKeyPressed(65536))
			{
				loadSectionActors();

			}
			resetKeys();
		}

		int index = activeHead;
		while (index >= 0)
		{
			// The successor is saved before the actor runs. The walk therefore continues from
			// drawIndex even if the actor's own links change during tick.
			drawIndex = nextActor[index];
			Actor actor = actorShells[index];
			if (active && actor.slot >= 0 && dirty)
			{
				int found = 0;
				for (int i = 0; i < actionCodes[currentSection]; i++)
				{
					if (animFrames[currentSection][i] == actor.typeId)
					{
						actor.updateState();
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

		if (gameStatus == 40)
			return;

		if (currentSection >= 0)
		{
			// A negative flashTimer means the section has not started. Otherwise the section runs
			// frameLengths[currentSection] frames and then ends.
			if (flashTimer < 0)
			{
				initSection();
			} else
			{
				heldKeys += 3;
				flashTimer++;
				if (flashTimer >= frameLengths[currentSection])
				{
					endSection();
				}
			}
		}
		for (int id = 0; id < cellCount; id++)
		{
			int mapType = mapTypes[id];
			// && binds tighter than ||. A cell is activated if it has no slot and is either
			// visible (or flagged 0x10) without flags 4 and 0x400, or is lastKey without 0x400.
			// 0x400 blocks both paths.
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

	static void paintWorld(Graphics graphics)
	{
		if (!hideLoading && gameStatus != 40)
		{
			if (keyHeld)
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
					prev = cellTable[prev];
				}
				if (insertAfter < 0)
					head = index;
				else
					cellTable[insertAfter] = (short) index;
				cellTable[index] = (short) prev;
			}
			index = nextActor[index];
		}
		drawIndex = head;
		while (drawIndex >= 0)
		{
			screenGraphics.setClip(0, 0, 240, 320);
			actorShells[drawIndex].paint(graphics);
			drawIndex = cellTable[drawIndex];
		}

		// The camera and tile buffer are advanced after the map has been drawn, so the buffer is
		// ready for the next frame's offsets.
		if (!hideLoading && gameStatus != 40)
		{
			if (gameStatus != 11 && gameStatus != 5 && gameStatus != 4)
				updateCamera(true);
			if (!keyHeld)
				updateTileRange(offsetX, offsetY);
		}
		if (gameStatus == 40)
			Actor.drawOverlay();
		if (active)
		{
			Actor.updateAll();
			drawLevelIndicators(btnEnterPhone, alignCenter);
		}
		resetClip();
	}

	static short[] getActorBounds(int actorID, short[] bounds)
	{
		Logger.logConditional(actorID >= 0, "actorID must not be less than 0");
		bounds[0] = actorBounds[actorID * 4];

		bounds[1] = actorBounds[actorID * 4 + 1];

		bounds[2] = actorBounds[actorID * 4 + 2];

		bounds[3] = actorBounds[actorID * 4 + 3];

		return bounds;
	}

	static boolean canMove(int x, int y)
	{
		return false;
	}

	public GameCanvas()
	{

		needRedraw = hasPointerEvents();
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

		GameCanvas.changeStatus(46);
		this.setFullScreenMode(true);


	}

	void startGameThread()
	{
		Logger.logWarning(" create shell list ");
		initActorShells();

		Logger.logWarning(" create map ");

		Logger.logWarning(" run game ... ");
		loadStage = 0;
		new Thread(this).start();
	}

	void quitGame()
	{
		RA.m_midlet.destroyApp(true);
	}

	public void run()
	{
		currentTime = System.currentTimeMillis();
		if (!exitRequested)
		{
			// Repaints are throttled to one per PAINT_FREQ ms. A clock that goes backwards also
			// forces a repaint.
			if (currentTime >= lastRepaintTime + PAINT_FREQ ||
				currentTime < lastRepaintTime)
			{
				if (gameStatus == 9)
				{
					// In status 9 the next repaint is due 5 ms later instead of PAINT_FREQ.
					lastRepaintTime = System.currentTimeMillis() + 5 - PAINT_FREQ;
				} else
				{
					lastRepaintTime = System.currentTimeMillis();
				}

				repaint();
			}
			Display display = Display.getDisplay(RA.m_midlet);
			// The canvas reschedules itself on the event thread each time until exitRequested is
			// set.
			display.callSerially(this);
		} else
		{
			quitGame();
		}
	}

	protected void hideNotify()
	{
		if (canContinue)
		{
			canContinue = false;
			if (gameStatus != 0 &&
				gameStatus != 47)
			{
				// The interrupted status is kept in phase. canContinue makes this run once.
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

}
