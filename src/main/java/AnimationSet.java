import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation set for one resource slot (GameCanvas.animationSets[slot]). Entry block in /a:
 * u8 animCount, then per animation u8 frameCount and per frame u8 module (SpriteSheet frame),
 * s8 dx, s8 dy (top-left of the module relative to the anchor) and u8 duration in ticks.
 */
public class AnimationSet {
    /**
     * One long per slot: bit L set means the slot's sheet is loaded in level L.
     */
    static long[] levelMasks;
    static int[] offsets;
    private static int[] rect = new int[4];

    SpriteSheet sprite;
    int dataSize;
    // anims[a] holds four bytes per frame: module, dx, dy, duration
    byte[][] anims = new byte[0][];

    void load(DataInputStream in, int index) throws IOException {
        // dataSize counts the block's bytes: anims of 3 and 1 frames give 1 + 13 + 5 = 19.
        anims = new byte[in.readUnsignedByte()][];
        dataSize = 1;
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new byte[in.readUnsignedByte() * 4];
            in.readFully(anims[a]);
            dataSize += 1 + anims[a].length;
        }
    }

    int frameCount(int anim) {
        // An animation out of range has 0 frames, so it never draws or animates.
        return anim >= 0 && anim < anims.length ? anims[anim].length / 4 : 0;
    }

    int duration(int anim, int frame) {
        // No bounds check; callers pass a frame below frameCount.
        return anims[anim][frame * 4 + 3] & 0xff;
    }

    /**
     * Fills out with x, y, w, h of the frame relative to the anchor (mirrored when flipX).
     * Returns false when there is nothing to draw.
     */
    boolean frameRect(int anim, int frame, boolean flipX, int[] out) {
        if (sprite == null || frame < 0 || frame >= frameCount(anim)) {
            return false;
        }
        int k = frame * 4;
        int module = anims[anim][k] & 0xff;
        // A module past the sheet's frames draws nothing.
        if (module >= sprite.frameCount) {
            return false;
        }
        sprite.setFrame(module);
        out[2] = sprite.frameWidth;
        out[3] = sprite.frameHeight;
        // dx is a signed byte. Mirroring reflects the left edge about the anchor: dx 3, width 10
        // gives -13.
        out[0] = flipX ? -anims[anim][k + 1] - out[2] : anims[anim][k + 1];
        out[1] = anims[anim][k + 2];
        return true;
    }

    /**
     * Draws frame `frame` of animation `anim` anchored at screen pixel (x, y).
     */
    void draw(int anim, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (frameRect(anim, frame, flipX, rect)) {
            // The same reflection vertically. The draw anchor 20 is TOP | LEFT.
            int top = flipY ? -rect[1] - rect[3] : rect[1];
            // 2 is TRANS_MIRROR, 1 TRANS_MIRROR_ROT180 and 3 TRANS_ROT180
            sprite.drawFrame(GameCanvas.screenGraphics, anims[anim][frame * 4] & 0xff, x + rect[0], y + top,
                    (flipX ? 2 : 0) | (flipY ? 1 : 0), 20);
        }
    }

    /**
     * Pixel width of frame i of animation 0, or 0 without a sheet.
     */
    int frameWidth(int i) {
        return frameRect(0, i, false, rect) ? rect[2] : 0;
    }
}
