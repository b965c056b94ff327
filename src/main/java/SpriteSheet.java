/*
 * Loads a paletted sprite sheet from a binary stream and draws its frames as cached RGB images.
 * readFrom reads a flags word; readPalettes then reads either a fixed frame size and count (flag
 * 0x400) or a run-length shift, followed by palettes of ARGB4444 colors and the packed pixel
 * bytes. readFrom then reads frame sizes and per-frame start offsets. initCache must run before
 * drawFrame: it either decodes every frame for one palette at once or sets up a ring of cache
 * slots that drawFrame fills on demand. decodeFrame expands one frame into rgbBuffer, reading
 * either one byte per pixel or run-length pairs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    /**
     * Frames of up to 2048 pixels reuse the shared pixelBuffer, and larger frames get a fresh
     * array. Any exception during decoding is swallowed, leaving whatever was written so far.
     */
    private void decodeFrame(int frame, int pixelCount)
    {
        int dst = 0;
        if(pixelCount > 2048)
            rgbBuffer = new int[pixelCount];
        else
            rgbBuffer = pixelBuffer;
        int palette[] = palettes[currentPalette];
        int src = frameOffsets[frame];
        try
        {
            // Unpacked data holds one unsigned palette index per pixel, starting at the frame's
            // offset.
            if((flags & 0x400) != 0)
            {
                dst--;
                for(src--; ++dst < pixelCount;)
                    rgbBuffer[dst] = palette[pixelIndices[++src] & 0xff];

            } else
            {
                // run-length data: the bits above runShift hold the run length minus one, the low bits the palette index
                while(dst < pixelCount) 
                {
                    // Example with runShift 4 (indexMask 0x0F): byte 0x35 gives 4 pixels of
                    // palette[5].
                    int runLength = ((pixelIndices[src] & 0xff) >> runShift) + 1;
                    int color = palette[pixelIndices[src++] & indexMask];
                    while(--runLength >= 0)
                        rgbBuffer[dst++] = color;
                }
            }
        }
        catch(Exception exception) { }
    }

    private void readPalettes(DataInputStream datainputstream)
    {
        try
        {
            if((flags & 0x400) != 0)
            {
                fixedWidth = GameCanvas.readSignedByte(datainputstream) & 0xff;
                fixedHeight = GameCanvas.readSignedByte(datainputstream) & 0xff;
                frameCount = GameCanvas.readShort(datainputstream);
            } else
            {
                runShift = GameCanvas.readSignedByte(datainputstream) & 0xff;
                // The mask keeps the low runShift bits; runShift 4 gives 0x0F and runShift 3 gives
                // 0x1F.
                indexMask = 0xff >> 8 - runShift;
            }
            // The pixel data length comes before the palettes, but the pixel bytes themselves are
            // read after them.
            int dataLength = GameCanvas.readInt(datainputstream);
            // Palette count and color count are unsigned bytes, and every palette has the same
            // number of colors.
            palettes = new int[GameCanvas.readSignedByte(datainputstream) & 0xff][];
            int colorCount = GameCanvas.readSignedByte(datainputstream) & 0xff;
            for(int k = 0; k < palettes.length; k++)
            {
                palettes[k] = new int[colorCount];
                for(int l = 0; l < colorCount; l++)
                {
                    // For example, 0xF80C expands to 0xFF8800CC.
                    int argb4444 = GameCanvas.readShort(datainputstream);
                    // expand each 4-bit ARGB channel to 8 bits
                    palettes[k][l] = 0xff000000 & ((argb4444 & 0xf000) >>> 12) * 0x11000000 | 0xff0000 & ((argb4444 & 0xf00) >>> 8) * 0x110000 | 0xff00 & ((argb4444 & 0xf0) >>> 4) * 0x1100 | (argb4444 & 0xf) * 0x11;
                }

            }

            pixelIndices = new byte[dataLength];
            GameCanvas.readInto(datainputstream, pixelIndices, 0, dataLength);
        }
        catch(Exception exception) { }
        System.gc();
    }

    public void readFrom(DataInputStream datainputstream)
    {
        try
        {
            flags = GameCanvas.readInt(datainputstream);
            readPalettes(datainputstream);
            // frameSizes holds one width byte and one height byte per frame.
            if((flags & 0x80000) != 0)
            {
                frameCount = GameCanvas.readShort(datainputstream);
                frameSizes = new byte[frameCount * 2];
                GameCanvas.readInto(datainputstream, frameSizes, 0, frameSizes.length);
            }
            // Offsets accumulate the per-frame data sizes. Increments 10, 7, 9 give starts 0, 10,
            // 17; a fixed 16x16 size gives starts 0, 256, 512.
            frameOffsets = new int[frameCount];
            int offset = 0;
            for(int j = 0; j < frameCount; j++)
            {
                frameOffsets[j] = offset;
                if((flags & 0x400) != 0)
                    offset += fixedWidth * fixedHeight;
                else
                if(0 == (flags & 0x200000))
                {
                    // Without flag 0x200000 each frame's data size is one unsigned byte; with it,
                    // an unsigned short.
                    offset += 0xff & GameCanvas.readSignedByte(datainputstream);
                } else
                {
                    offset += GameCanvas.readUnsignedShort(datainputstream);
                }
            }

            setPalette(0);
        }
        catch(Exception exception) { }
        System.gc();
    }

    public boolean setPalette(int palette)
    {
        currentPalette = palette;
        return true;
    }

    /**
     * Sets frameWidth and frameHeight for the frame, read as unsigned bytes from frameSizes at
     * index frame*2 and frame*2+1.
     */
    public void setFrame(int frame)
    {
        if((flags & 0x400) != 0)
        {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;
        } else
        {
            frame *= 2;
            frameWidth = frameSizes[frame] & 0xff;
            frameHeight = frameSizes[frame + 1] & 0xff;
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform, 
            int anchor)
    {
        // currentPalette is -1 until setPalette is called, and until then nothing is drawn.
        if(frame >= frameCount || currentPalette < 0)
            return;
        setFrame(frame);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        // Each palette has its own run of frameCount slots. With frameCount 12, palette 2 and
        // frame 5, the slot is 29, and decodeFrame gets 29 % 12 = 5.
        int slot = frame + frameCount * currentPalette;
        if(frames[slot] == null)
        {
            // drop the image held by the cache slot before reusing it
            if(cacheIndices[cacheCursor] >= 0)
                frames[cacheIndices[cacheCursor] >> 16] = null;
            // The slot goes in the high 16 bits so that >> 16 recovers it on eviction; slot 29 is
            // stored as 1900544 + 256 = 1900800.
            cacheIndices[cacheCursor] = slot << 16;
            cacheIndices[cacheCursor] += 256;
            // The cursor wraps round, so the slot filled longest ago is evicted first.
            cacheCursor = (cacheCursor + 1) % cacheSize;
            decodeFrame(slot % frameCount, frameWidth * frameHeight);
            frames[slot] = Image.createRGBImage(rgbBuffer, frameWidth, frameHeight, true);
        }
        GameCanvas.screenGraphics.setClip(x, y, 240, 320);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left corner.
        g.drawRegion(frames[slot], 0, 0, frameWidth, frameHeight, transform, x, y, 20);
        g.setClip(0, 0, 240, 320);
        rgbBuffer = null;
    }

    /**
     * Drops the stream data; images already cached in frames are kept.
     */
    public void release()
    {
        pixelIndices = null;
        frameOffsets = null;
        palettes = null;
    }

    public void loadFromResource(String path)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
            readFrom(datainputstream);
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

    /**
     * Per-sheet state follows; frames is indexed by frame + frameCount * palette.
     */
    static boolean loaded = false;
    byte pixelIndices[];
    int frameOffsets[];
    int palettes[][];
    int currentPalette;
    Image frames[];
    int cacheIndices[];
    int cacheCursor;
    int cacheSize;
    int flags;
    int runShift;
    int indexMask;
    byte frameSizes[];
    int frameWidth;
    int frameHeight;
    int fixedWidth;
    int fixedHeight;
    int frameCount;
    private int rgbBuffer[];
    /**
     * Shared decode buffer for frames of up to 2048 pixels, for example 32x64.
     */
    private int pixelBuffer[] = new int[2048];

    /**
     * Only the first call has any effect, because later calls return once frames exists. With
     * slotCount 0, every frame of the given palette is decoded now; otherwise slotCount ring slots
     * are prepared for drawFrame. Exceptions are swallowed.
     */
    public void initCache(int palette, int slotCount)
    {
        try
        {
            if(frames != null)
                return;

            frames = new Image[palettes.length * frameCount]; // palettes length * frameCount
            // The palette is reset to -1 before being set, so a failed setup leaves drawFrame
            // drawing nothing.
            currentPalette = -1;
            setPalette(palette);
            if(slotCount == 0)
                for(int j = 0; j < frameCount; j++)
                {
                    setFrame(j);
                    if(frameWidth > 0 && frameHeight > 0)
                    {
                        decodeFrame(j, frameWidth * frameHeight);
                        frames[j + frameCount * palette] = Image.createRGBImage(rgbBuffer, frameWidth, frameHeight, true);
                    }
                }

            else
            {
                cacheSize = slotCount;
                cacheIndices = new int[slotCount];
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Starting at -1 keeps drawFrame from drawing before a palette is chosen.
     */
    public SpriteSheet()
    {
        currentPalette = -1;
    }
}
