import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game actor, one shell of GameCanvas's pool of 200, plus the game state the HUD and the level
 * code read. classId is the resource slot: 0 player, 8..32 fish, 33..36 bosses, 37 oyster, 41 effect.
 * Map record (/c, 22 bytes): u16 len, u16 classId, s32 flags, s16 x, s16 y (world px, the centre),
 * u8 anim, u8 bit 0 = faces right, 4 x s16 activation bounds.
 * fishStats row classId - 8: col 0 points, 1 growth, 2 speed (1/4 px per frame), 3 damage, 4 boss bites,
 * 8 size level; boss rows col 13 (bossFollowSpeeds) = px per frame a boss follows the player's depth.
 * Tuning strings (24.8 after loadStrings): 6 topSpeed px/frame, 7 acceleration
 * in 1/16 px/frame, 8 startHp, 9 invulnerableFrames after a hit, 10 comboWindow
 * in frames, 11 spawnSpacing px of camera travel between fish entering an auto-scroll level (48 at least).
 */
public class Actor {
    static int score;
    static int lives;
    // growth points this level and the goal that clears it
    static int growth;
    static int growthGoal;
    // eat chain; the HUD shows eatChain - 1 while the player's comboTimer is running
    static int eatChain;
    // the HP bar is red below lowHp
    static int playerHp;
    static int playerMaxHp;
    static int lowHp;
    // frames left in an auto-scroll level
    static int countdown;
    static boolean countdownRunning;
    static int timeLimit = 100;
    // saved with the level record: the score at the last clear
    static int levelProgress;
    // level-clear screen: points this level, total score
    static int levelPoints;
    static int totalScore;
    // no level redirects: after a cutscene (exit*) or a clear (clear*)
    static int exitLevel = -1;
    static int exitTargetLevel = -1;
    static int clearRedirectLevel = -1;
    static int clearTargetLevel = -1;
    static int pendingTrack = -1;
    static int scrollOffsetX;
    static int scrollOffsetY;
    static int scrollDelta;
    static int scrollThreshold;
    static int scrollState;
    static int topSpeed, acceleration, startHp, invulnerableFrames, comboWindow, spawnSpacing, scrollY;
    static int rowCount;
    static int cols = 14;
    static int startLevel;
    static int startPhase;
    static boolean comboActive, frozen, hidden, redraw, reloadPending, storyActive;
    static short[][] growthThresholds, fishStats, playerSizeTable, patrolPoints, jumpTable, buffer;
    // the player's size level per growth stage
    static short[] playerSizes;
    static byte[] bossFollowSpeeds;
    static Actor player;
    static Object levelMusic;
    static short[] scratchBounds = new short[4];
    static Object mapData, tileGrid, spriteRefs, overlays, cacheTable;
    static int[][] hitboxes;
    // demo: the level behind the menus, where nobody plays
    private static boolean demo, storyPending, bossLevel;
    private static String[] endingText;
    private static int[] box = new int[8];
    private static int[] rect = new int[4];

    // -1 free, 0 scripted (cutscene), 1 live, 2 eaten (released on its next tick)
    int state = -1;
    int cutsceneSlot = -1;
    int appliedKeyframe;
    int savedState;
    int posX, posY;
    int actorId, actorIndex, classId;
    int drawOrder = -1;
    boolean flipped, animDone, once;
    // player: growth stage and frames left in the combo window
    int growthStage, comboTimer;
    // vx is a fish's speed; the player's velocity is vx, vy. invulnerableTimer counts down.
    int anim, frame, frameTimer, vx, vy, hp, invulnerableTimer;

    /**
     * Each row is one string of menuLabels[start + r]. Any character other than a digit or a
     * leading minus ends a number, so "3,-12,x5" gives {3, -12, 5}. A minus right after digits
     * only ends that number and does not negate the next one. Values outside the short range wrap
     * in the cast.
     */
    static short[][] loadTable(int start, int rows) {
        short[][] table = new short[rows][];
        for (int r = 0; r < rows; r++) {
            String s = GameCanvas.menuLabels[start + r];
            // A string of length L holds at most L numbers, so L + 1 cannot overflow; the row is
            // trimmed to n below.
            short[] row = new short[s.length() + 1];
            int n = 0, value = 0, sign = 1;
            boolean digits = false;
            for (int i = 0; i <= s.length(); i++) {
                // The comma put past the end flushes a number that ends the string.
                char c = i < s.length() ? s.charAt(i) : ',';
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits = true;
                } else if (c == '-' && !digits) {
                    sign = -1;
                } else {
                    if (digits) {
                        row[n++] = (short) (sign * value);
                    }
                    value = 0;
                    sign = 1;
                    digits = false;
                }
            }
            table[r] = new short[n];
            System.arraycopy(row, 0, table[r], 0, n);
        }
        return table;
    }

    /**
     * A copy of the pixels with every alpha scaled by alpha / 255; argb is left as it is.
     */
    static Image fadedImage(int[] argb, int w, int h, int alpha) {
        int[] faded = new int[w * h];
        for (int i = 0; i < faded.length; i++) {
            // >>> keeps the alpha unsigned (0xff stays 255), and the division truncates: alpha 128
            // on an opaque pixel gives 255 * 128 / 255 = 128.
            faded[i] = ((argb[i] >>> 24) * alpha / 255) << 24 | argb[i] & 0xffffff;
        }
        return Image.createRGBImage(faded, w, h, true);
    }

    static boolean isCountable(int sheet) {
        // Fish and bosses; the oyster (37) and the effect (41) are left out.
        return sheet >= 8 && sheet <= 36;
    }

    static boolean isBoss(int sheet) {
        return sheet >= 33 && sheet <= 36;
    }

    static short[][] createBuffer(int rows, int columns) {
        return new short[rows][columns];
    }

    /**
     * Level start, from resetGame before the first updateFrame activates the player record.
     */
    static void initLevel() {
        // Only status 57 starts a played level; every other status loads this level as the demo.
        demo = GameCanvas.gameStatus != 57;
        player = null;
        scrollDelta = 0;
        // Both values are 24.8, so the floor is 48 px (12288).
        scrollThreshold = Math.max(spawnSpacing, 48 << 8);
        playerSizes = playerSizeTable[0];
        short[] thresholds = growthThresholds[GameCanvas.levelIndex];
        // The last threshold is the goal. The floor of 1 keeps a zero goal from clearing the level
        // at zero growth.
        growthGoal = Math.max(1, thresholds[thresholds.length - 1]);
        growth = eatChain = levelPoints = 0;
        // startHp is 24.8: 5 << 8 = 1280 gives 5 HP, and never less than 1. With 1 HP, lowHp is 0
        // and the bar is never red.
        playerMaxHp = playerHp = Math.max(1, startHp >> 8);
        lowHp = playerMaxHp / 2;
        comboActive = !demo;
        countdownRunning = GameCanvas.autoScrollLevel && !demo;
        // The default limit of 100 gives 1000 frames.
        countdown = timeLimit * 10;
        // A level whose first species is a boss is cleared only by eating the boss, never by the
        // growth goal.
        bossLevel = GameCanvas.speciesCount > 0 && isBoss(GameCanvas.speciesTable[0][0]);
        storyPending = !demo && GameCanvas.levelIndex == 0;
        GameCanvas.computeGrowthMarkers();
    }

    /**
     * The ending (status 40): the level's actors leave, its species and the player swim by under
     * the ending text.
     */
    static void startEnding() {
        for (int i = GameCanvas.activeHead, next; i >= 0; i = next) {
            // next is read before the release, so the walk does not depend on what releaseActor
            // does to nextActor[i].
            next = GameCanvas.nextActor[i];
            GameCanvas.releaseActor(i);
        }
        endingText = GameCanvas.wrapText(GameCanvas.menuLabels[106], 220);
        int x = GameCanvas.offsetX, y = GameCanvas.offsetY;
        for (int i = 0; i < GameCanvas.speciesCount; i++) {
            // + binds tighter than <<, so each coordinate is (px) << 8. Species step 50 px right
            // and 24 px down and alternate facing.
            spawn(GameCanvas.speciesTable[i][0], 1, x + i * 50 << 8, y + 190 + i * 24 << 8, (i & 1) == 0, false);
        }
        // This class 0 actor is never Actor.player, because only setup sets that. tick therefore
        // swims it like a fish, and 2 px a frame to the right with flipped set.
        Actor hero = spawn(0, 3, x << 8, y + 160 << 8, true, false);
        if (hero != null) {
            hero.vx = 2 << 8;
        }
    }

    static void tickEnding() {
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameCanvas.updateFrame();
        GameCanvas.paintWorld(g);
    }

    // The ending text, rising from the bottom until its top reaches y 40.
    static void drawEndingText() {
        if (endingText == null) {
            return;
        }
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(0xffffff);
        g.setFont(GameCanvas.smallFont);
        // It rises 2 px per tick from y 320 and stops at y 40 after 140 ticks. Anchor 17 is
        // HCENTER | TOP.
        int y = Math.max(40, 320 - GameCanvas.animTick * 2);
        for (int i = 0; i < endingText.length; i++) {
            g.drawString(endingText[i], 120, y + i * (GameCanvas.smallFont.getHeight() + 3), 17);
        }
    }

    // Letterbox bars while a cutscene runs.
    static void drawLetterbox() {
        Graphics g = GameCanvas.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // Bars 24 px high at the top and bottom of the 240 x 320 screen.
        g.fillRect(0, 0, 240, 24);
        g.fillRect(0, 296, 240, 24);
    }

    /**
     * A standalone actor outside the pool: it only animates and paints.
     */
    static Actor create(int sheet, int anim, int x, int y, boolean once) {
        Actor a = new Actor();
        // With actorIndex -1, tick returns after the animation and the countdown, so the actor
        // never moves or releases itself. x and y are whole pixels here.
        a.actorIndex = -1;
        a.init(sheet, anim, x << 8, y << 8, false, once);
        return a;
    }

    // A pool actor without a map record; x, y are 24.8 world coordinates.
    static Actor spawn(int cls, int anim, int x, int y, boolean flip, boolean once) {
        Actor a = GameCanvas.activateActor(-1, true);
        if (a != null) {
            a.init(cls, anim, x, y, flip, once);
        }
        return a;
    }

    void init(int cls, int a, int x, int y, boolean flip, boolean once) {
        classId = cls;
        posX = x;
        posY = y;
        flipped = flip;
        this.once = once;
        state = 1;
        // The player gets 2, one-shot effects 3 and everything else 1.
        drawOrder = cls == 0 ? 2 : once ? 3 : 1;
        setAnimation(a);
        // Only classes with a fishStats row get speed and bites. Speed 6 in 1/4 px becomes 6 << 6
        // = 384, that is 1.5 px per frame in 24.8. Other actors keep the zeroes from reset.
        if (cls >= 8 && cls - 8 < fishStats.length) {
            vx = fishStats[cls - 8][2] << 6;
            hp = fishStats[cls - 8][4];
        }
    }

    void reset() {
        cutsceneSlot = drawOrder = -1;
        flipped = animDone = once = false;
        posX = posY = classId = growthStage = comboTimer = anim = frame = frameTimer = vx = vy = hp = invulnerableTimer = 0;
    }

    // Reads classId, position, animation and facing from the map record of a fixed id.
    boolean activate(short shellId, int id) {
        reset();
        actorIndex = shellId;
        actorId = id;
        // State 0 until setup calls init, which sets state 1. With id < 0 every field keeps its
        // zero from reset.
        state = 0;
        if (id >= 0) {
            byte[] b = GameCanvas.mapBytes;
            int o = GameCanvas.mapOffsets[id];
            // classId is read unsigned. The s16 pixel coordinates are shifted into 24.8.
            classId = GameCanvas.readShort(b, o + 2) & 0xffff;
            posX = GameCanvas.readShort(b, o + 8) << 8;
            posY = GameCanvas.readShort(b, o + 10) << 8;
            anim = b[o + 12] & 0xff;
            flipped = (b[o + 13] & 1) != 0;
        }
        return true;
    }

    void setup(int id) {
        init(classId, anim, posX, posY, flipped, false);
        if (classId == 0) {
            player = this;
        }
    }

    boolean deactivate() {
        state = drawOrder = -1;
        if (player == this) {
            player = null;
        }
        return true;
    }

    void setAnimation(int a) {
        anim = a;
        frame = frameTimer = 0;
        animDone = false;
    }

    int readFlags(int mask) {
        // Actors without a map record have no flags.
        return (actorId >= 0 ? GameCanvas.mapTypes[actorId] : 0) & mask;
    }

    AnimationSet animationSet() {
        AnimationSet s = GameCanvas.animationSets[classId];
        // The set is shared by every actor of the class, so its sprite is refreshed on each call.
        // It can be null, which frameRect treats as nothing to draw.
        s.sprite = GameCanvas.sprites[classId];
        return s;
    }

    void animate() {
        AnimationSet s = animationSet();
        int n = s.frameCount(anim);
        // An animation with no frames never advances. A duration of 0 advances every tick. A once
        // animation holds its last frame with animDone set.
        if (n > 0 && ++frameTimer >= s.duration(anim, frame)) {
            frameTimer = 0;
            if (frame + 1 < n) {
                frame++;
            } else if (once) {
                animDone = true;
            } else {
                frame = 0;
            }
        }
    }

    void paint(Graphics g) {
        // The player is never drawn in the demo. While invulnerable, bit 1 of the timer blinks it
        // 2 frames off and 2 on.
        if (state < 0 || state == 2 || this == player && (demo || (invulnerableTimer & 2) != 0)) {
            return;
        }
        animationSet().draw(anim, frame, (posX >> 8) - GameCanvas.offsetX, (posY >> 8) - GameCanvas.offsetY, flipped, false);
    }

    /**
     * Applies the cutscene keyframe for GameCanvas.sectionFrame (8 bytes: u8 time, u8 anim, u8 0,
     * s16 x, s16 y, u8 bit 0 flip, bit 2 remove), moving linearly towards the next one.
     */
    void applyKeyframe() {
        byte[] d = GameCanvas.sectionKeyframes[GameCanvas.currentSection][cutsceneSlot];
        int t = GameCanvas.sectionFrame, k = 0;
        // Takes the last keyframe whose time is at most t, which needs ascending times. Keyframe 0
        // is used even before its time.
        while (k + 8 < d.length && (d[k + 8] & 0xff) <= t) {
            k += 8;
        }
        // Stored as k + 1 so 0 means none applied yet. Animation and facing are set only on
        // entering a keyframe, so the animation is not restarted every frame.
        if (appliedKeyframe != k + 1) {
            appliedKeyframe = k + 1;
            if ((d[k + 7] & 4) != 0) {
                if (actorId >= 0) {
                    // 0x400 marks the record gone for good, as eat does. The actor is released
                    // before any positioning.
                    GameCanvas.mapTypes[actorId] |= 0x400;
                }
                GameCanvas.releaseActor(actorIndex);
                return;
            }
            setAnimation(d[k + 1] & 0xff);
            flipped = (d[k + 7] & 1) != 0;
        }
        int x = GameCanvas.readShort(d, k + 3), y = GameCanvas.readShort(d, k + 5);
        int t0 = d[k] & 0xff;
        // Moves only when the next time is later: from t0 10, x 0 to time 20, x 100, frame 15
        // gives 100 * 5 / 10 = 50. Equal times jump to the next keyframe.
        if (k + 8 < d.length && (d[k + 8] & 0xff) > t0) {
            int span = (d[k + 8] & 0xff) - t0;
            x += (GameCanvas.readShort(d, k + 11) - x) * (t - t0) / span;
            y += (GameCanvas.readShort(d, k + 13) - y) * (t - t0) / span;
        }
        posX = x << 8;
        posY = y << 8;
        animate();
    }

    void tick() {
        if (state < 0) {
            return;
        }
        // Once no section runs, the state from before the cutscene comes back.
        if (cutsceneSlot >= 0 && GameCanvas.currentSection < 0) {
            cutsceneSlot = -1;
            state = savedState;
        }
        animate();
        if (invulnerableTimer > 0) {
            invulnerableTimer--;
        }
        // Standalone and scripted actors only animate; the invulnerability countdown still runs
        // for them.
        if (actorIndex < 0 || state == 0) {
            return;
        }
        // An eaten actor goes one tick after eat. A once effect goes when its last frame is done.
        if (state == 2 || once && animDone) {
            GameCanvas.releaseActor(actorIndex);
        } else if (this == player) {
            play();
        } else if (classId == 0 || classId >= 8 && classId <= 37) {
            swim();
        }
    }

    void swim() {
        // flipped means facing right, so the speed is added.
        posX += flipped ? vx : -vx;
        int x = posX >> 8, y = posY >> 8, left = GameCanvas.offsetX;
        if (demo || GameCanvas.gameStatus == 40) {
            // behind the menus and in the ending, fish cross the screen again and again
            if (x < left - 40) {
                // Wraps 40 px beyond either edge of the 240 px view.
                posX = left + 280 << 8;
            } else if (x > left + 280) {
                posX = left - 40 << 8;
            }
            return;
        }
        // Turns round only when moving outward past a map edge, so a fish at the edge does not
        // flip every frame.
        if (x < 0 && !flipped || x > GameCanvas.pixelWidths[0] && flipped) {
            flipped = !flipped;
        }
        if (isBoss(classId)) {
            if (player != null) {
                // It follows the player's depth at most step px a frame: step 2, dy 7 moves 2; dy
                // -1 moves 1.
                int dy = (player.posY >> 8) - y, step = bossFollowSpeeds[classId - 33];
                posY += (dy > step ? step : dy < -step ? -step : dy) << 8;
            }
            return;
        }
        short[] v = GameCanvas.viewRect;
        // Release needs more than 80 px outside the view. Map actors flagged 0x10, or whose
        // activation bounds still overlap the view, stay. No 0x400 is set, so the record can
        // activate again.
        if ((x < v[0] - 80 || x > v[2] + 80 || y < v[1] - 80 || y > v[3] + 80)
                && (actorId < 0 || (GameCanvas.mapTypes[actorId] & 0x10) == 0
                && !GameCanvas.rectsOverlap(v, GameCanvas.getActorBounds(actorId, scratchBounds)))) {
            GameCanvas.releaseActor(actorIndex);
        }
    }

    // The player's frame in play: keys, the countdown, contacts, growth.
    void play() {
        // Nothing moves while a cutscene runs, since meet sets active.
        if (demo || GameCanvas.gameStatus != 10 || GameCanvas.active) {
            return;
        }
        // Shown once, on the first playing frame of level 0.
        if (storyPending) {
            storyPending = false;
            GameCanvas.wrapDialog(GameCanvas.menuLabels[105]);
            storyActive = true;
            GameCanvas.changeStatus(16);
            return;
        }
        // 1 up, 2 down, 4 left, 8 right; the digit keys 1, 3, 7 and 9 move diagonally
        int dx = (GameCanvas.isKeyDown(0x2088) ? 1 : 0) - (GameCanvas.isKeyDown(0x824) ? 1 : 0);
        int dy = (GameCanvas.isKeyDown(0x2802) ? 1 : 0) - (GameCanvas.isKeyDown(0xa1) ? 1 : 0);
        vx = steer(vx, dx);
        vy = steer(vy, dy);
        if (dx != 0) {
            // Facing changes only with horizontal input.
            flipped = dx > 0;
        }
        // Clamped to 0 .. map size in 24.8.
        posX = Math.max(0, Math.min(posX + vx, GameCanvas.pixelWidths[0] << 8));
        posY = Math.max(0, Math.min(posY + vy, GameCanvas.pixelHeights[0] << 8));
        if (comboTimer > 0 && --comboTimer == 0) {
            eatChain = 0;
        }
        if (countdownRunning) {
            // a fish enters every scrollThreshold px of camera travel (the view moves 3 px a frame)
            if (countdown % Math.max(1, (scrollThreshold >> 8) / 3) == 0) {
                spawnAhead();
            }
            if (--countdown <= 0) {
                clearLevel();
                return;
            }
        }
        // The player's box goes in box[0..3] and each other actor's in box[4..7]. Edges that only
        // touch do not count as overlap.
        if (bounds(this, 0)) {
            for (int i = GameCanvas.activeHead, next; i >= 0; i = next) {
                next = GameCanvas.nextActor[i];
                Actor o = GameCanvas.actorShells[i];
                if (o != this && o.state == 1 && o.classId >= 8 && o.classId <= 37 && bounds(o, 4)
                        && box[0] < box[6] && box[2] > box[4] && box[1] < box[7] && box[3] > box[5]) {
                    meet(o);
                    // meet may change the status or start a cutscene, so the scan stops.
                    if (GameCanvas.gameStatus != 10 || GameCanvas.active) {
                        return;
                    }
                }
            }
        }
        short[] thresholds = growthThresholds[GameCanvas.levelIndex];
        int k = growthStage;
        // The last threshold is the goal and no stage. With {0, 10, 25, 40}, growth 30 reaches
        // stage 2 and never 3.
        while (k + 2 < thresholds.length && k + 1 < playerSizes.length && growth >= thresholds[k + 1]) {
            k++;
        }
        if (k != growthStage) {
            growthStage = k;
            // Animation index equals growth stage.
            setAnimation(k);
        }
        // Boss levels clear by eating the boss, and auto-scroll levels when the countdown ends.
        if (growth >= growthGoal && !bossLevel && !countdownRunning) {
            clearLevel();
        }
    }

    static int steer(int v, int dir) {
        // acceleration is 24.8 of 1/16 px, so >> 4 gives 24.8 px: string 4 gives 1024 >> 4 = 64,
        // that is 0.25 px per frame per frame. The floor is 16 (1/16 px).
        int acc = Math.max(16, acceleration >> 4);
        if (dir != 0) {
            v += dir * acc;
        } else {
            // Brakes towards 0 without passing it.
            v -= v > acc ? acc : v < -acc ? -acc : v;
        }
        return v > topSpeed ? topSpeed : v < -topSpeed ? -topSpeed : v;
    }

    // box[off..off+3] = the actor's frame in world px, a quarter trimmed from each side
    static boolean bounds(Actor a, int off) {
        if (!a.animationSet().frameRect(a.anim, a.frame, a.flipped, rect)) {
            return false;
        }
        // Keeps the middle half: a frame at dx -10, 20 wide, spans x - 5 .. x + 5.
        box[off] = (a.posX >> 8) + rect[0] + rect[2] / 4;
        box[off + 1] = (a.posY >> 8) + rect[1] + rect[3] / 4;
        box[off + 2] = box[off] + rect[2] / 2;
        box[off + 3] = box[off + 1] + rect[3] / 2;
        return true;
    }

    // The player touches o: a cutscene trigger starts its section; else eat, bite a boss, or get hurt.
    void meet(Actor o) {
        // a section's first cell is its trigger; 0x40 marks a played one
        int section = o.actorId >= 0 && (GameCanvas.mapTypes[o.actorId] & 0x40) == 0 ? GameCanvas.findSectionOf(o.actorId) : -1;
        // Only the section's first cell triggers; the other members are met like any fish.
        if (section >= 0 && GameCanvas.sectionActorIds[section][0] == o.actorId) {
            GameCanvas.currentSection = section;
            GameCanvas.sectionFrame = -1;
            GameCanvas.sectionCell = o.actorId;
            GameCanvas.sectionTrigger = o;
            GameCanvas.active = true;
            vx = vy = 0;
            return;
        }
        short[] p = fishStats[o.classId - 8];
        int level = playerSizes[growthStage];
        // A smaller player is hurt, except that a fish with bites left (a boss) can be bitten one
        // size level down. At level 3 against size 4: hp 0 hurts, hp 2 bites; against size 5 it
        // always hurts.
        if (level < p[8] && (o.hp == 0 || level < p[8] - 1)) {
            hurt(p[3]);
        } else if (o.hp > 1) {
            // a boss takes one bite per contact
            if (o.invulnerableTimer == 0) {
                o.hp--;
                // At most one bite per 15 frames.
                o.invulnerableTimer = 15;
            }
        } else if (o.invulnerableTimer == 0) {
            // The last bite's invulnerability has to run out before the boss can be eaten.
            eat(o, p);
        }
    }

    void eat(Actor o, short[] p) {
        // The chain continues only inside the combo window. comboWindow is 24.8 frames, at least
        // 1.
        eatChain = comboTimer > 0 ? eatChain + 1 : 1;
        comboTimer = Math.max(1, comboWindow >> 8);
        // Base 100 as the third in a chain scores 300.
        int points = p[0] * eatChain;
        score += points;
        levelPoints += points;
        // Growth is capped at the goal.
        growth = Math.min(growthGoal, growth + p[1]);
        GameCanvas.countEaten(o.classId);
        if (eatChain > 1) {
            GameCanvas.resetDigitReveal();
        }
        // Released on its next tick; 0x400 keeps its record from activating again.
        o.state = 2;
        if (o.actorId >= 0) {
            GameCanvas.mapTypes[o.actorId] |= 0x400;
        }
        spawn(41, 6, o.posX, o.posY, false, true);
        if (isBoss(o.classId)) {
            clearLevel();
        }
    }

    void hurt(int damage) {
        if (invulnerableTimer > 0) {
            return;
        }
        // Hits during invulnerability are ignored. invulnerableFrames is 24.8.
        invulnerableTimer = invulnerableFrames >> 8;
        comboTimer = eatChain = 0;
        GameCanvas.viewShaking = true;
        GameCanvas.shakeFrames = 6;
        // At 0 HP or below, a life goes and the bar refills. The last life ends the game, with the
        // status depending on a new high score.
        if ((playerHp -= damage) > 0) {
            return;
        }
        if (--lives > 0) {
            playerHp = playerMaxHp;
            return;
        }
        lives = playerHp = 0;
        GameCanvas.changeStatus(score > GameCanvas.hiScore ? 53 : 37);
    }

    static void clearLevel() {
        totalScore = levelProgress = score;
        GameCanvas.changeStatus(32);
    }

    // A fish of the level's species enters at the leading edge of an auto-scroll level.
    static void spawnAhead() {
        if (GameCanvas.speciesCount == 0) {
            return;
        }
        int cls = GameCanvas.speciesTable[GameCanvas.randomRange(0, GameCanvas.speciesCount - 1)][0];
        short[] v = GameCanvas.viewRect;
        if (GameCanvas.scrollDirection == 0) {
            // Horizontal scroll: the fish enters 40 px past the right edge, facing left. Otherwise
            // it enters 40 px below the view with a random facing.
            spawn(cls, 1, v[2] + 40 << 8, GameCanvas.randomRange(v[1] + 40, v[3] - 20) << 8, false, false);
        } else {
            spawn(cls, 1, GameCanvas.randomRange(v[0] + 20, v[2] - 20) << 8, v[3] + 40 << 8,
                    GameCanvas.randomRange(0, 1) == 0, false);
        }
    }
}
