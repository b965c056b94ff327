import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{

    private void decodeFrame(int i, int j)
    {
        int k = 0;
        if(j > 2048)
            rowBuffer1 = new int[j];
        else
            rowBuffer1 = pixelBuffer;
        int ai[] = palettes[currentPalette];
        int l = frameOffsets[i];
        try
        {
            if((flags & 0x400) != 0)
            {
                k--;
                for(l--; ++k < j;)
                    rowBuffer1[k] = ai[pixelIndices[++l] & 0xff];

            } else
            {
                // run-length data: the bits above runShift hold the run length minus one, the low bits the palette index
                while(k < j) 
                {
                    int i1 = ((pixelIndices[l] & 0xff) >> runShift) + 1;
                    int color = ai[pixelIndices[l++] & indexMask];
                    while(--i1 >= 0)
                        rowBuffer1[k++] = color;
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
                indexMask = 0xff >> 8 - runShift;
            }
            int i = GameCanvas.readInt(datainputstream);
            palettes = new int[GameCanvas.readSignedByte(datainputstream) & 0xff][];
            int j = GameCanvas.readSignedByte(datainputstream) & 0xff;
            for(int k = 0; k < palettes.length; k++)
            {
                palettes[k] = new int[j];
                for(int l = 0; l < j; l++)
                {
                    int i1 = GameCanvas.readShort(datainputstream);
                    // expand each 4-bit ARGB channel to 8 bits
                    palettes[k][l] = 0xff000000 & ((i1 & 0xf000) >>> 12) * 0x11000000 | 0xff0000 & ((i1 & 0xf00) >>> 8) * 0x110000 | 0xff00 & ((i1 & 0xf0) >>> 4) * 0x1100 | (i1 & 0xf) * 0x11;
                }

            }

            pixelIndices = new byte[i];
            GameCanvas.readInto(datainputstream, pixelIndices, 0, i);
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
            if((flags & 0x80000) != 0)
            {
                frameCount = GameCanvas.readShort(datainputstream);
                frameSizes = new byte[frameCount * 2];
                GameCanvas.readInto(datainputstream, frameSizes, 0, frameSizes.length);
            }
            frameOffsets = new int[frameCount];
            int i = 0;
            for(int j = 0; j < frameCount; j++)
            {
                frameOffsets[j] = i;
                if((flags & 0x400) != 0)
                    i += fixedWidth * fixedHeight;
                else
                if(0 == (flags & 0x200000))
                {
                    i += 0xff & GameCanvas.readSignedByte(datainputstream);
                } else
                {
                    i += GameCanvas.readUnsignedShort(datainputstream);
                }
            }

            setPalette(0);
        }
        catch(Exception exception) { }
        System.gc();
    }

    public boolean setPalette(int i)
    {
        currentPalette = i;
        return true;
    }

    public void setFrame(int i)
    {
        if((flags & 0x400) != 0)
        {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;
        } else
        {
            i *= 2;
            frameWidth = frameSizes[i] & 0xff;
            frameHeight = frameSizes[i + 1] & 0xff;
        }
    }

    public void drawFrame(Graphics g, int i, int j, int k, int l, 
            int i1)
    {
        if(i >= frameCount || currentPalette < 0)
            return;
        setFrame(i);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        int j1 = i + frameCount * currentPalette;
        if(frames[j1] == null)
        {
            // drop the image held by the cache slot before reusing it
            if(cacheIndices[cacheCursor] >= 0)
                frames[cacheIndices[cacheCursor] >> 16] = null;
            cacheIndices[cacheCursor] = j1 << 16;
            cacheIndices[cacheCursor] += 256;
            cacheCursor = (cacheCursor + 1) % cacheSize;
            decodeFrame(j1 % frameCount, frameWidth * frameHeight);
            frames[j1] = Image.createRGBImage(rowBuffer1, frameWidth, frameHeight, true);
        }
        GameCanvas.screenGraphics.setClip(j, k, 240, 320);
        g.drawRegion(frames[j1], 0, 0, frameWidth, frameHeight, l, j, k, 20);
        g.setClip(0, 0, 240, 320);
        rowBuffer1 = null;
    }

    public void release()
    {
        pixelIndices = null;
        frameOffsets = null;
        palettes = null;
    }

    public void loadFromResource(String s)
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
            readFrom(datainputstream);
            datainputstream.close();
            Object obj = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        System.gc();
    }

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
    private int rowBuffer1[];
    private int pixelBuffer[] = new int[2048];

    public void initCache(int i, int cacheSize2)
    {
        try
        {
            if(frames != null)
                return;

            frames = new Image[palettes.length * frameCount]; // palettes length * frameCount
            currentPalette = -1;
            setPalette(i);
            if(cacheSize2 == 0)
                for(int j = 0; j < frameCount; j++)
                {
                    setFrame(j);
                    if(frameWidth > 0 && frameHeight > 0)
                    {
                        decodeFrame(j, frameWidth * frameHeight);
                        frames[j + frameCount * i] = Image.createRGBImage(rowBuffer1, frameWidth, frameHeight, true);
                    }
                }

            else
            {
                cacheSize = cacheSize2;
                cacheIndices = new int[cacheSize2];
            }
        }
        catch(Exception exception) { }
    }

    public SpriteSheet()
    {
        currentPalette = -1;
    }
}
