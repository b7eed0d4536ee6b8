/*
 * Decodes run-length-compressed, palette-indexed sprite frames from a resource and draws them as
 * ARGB pixels. load reads flags and a header holding the palettes and packed data. It then reads
 * optional per-frame sizes and offsets, then one data offset per frame, and selects palette 0.
 * paint decodes a frame into the static pixel buffer through the current palette and its color-run
 * tables, mirrors it if asked, trims what lies left of or above the screen, and draws it with
 * drawRGB. prepareImages can instead bake the frames into Image objects once.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    /**
     * Reused decode buffer for frames of at most 1400 pixels, shared by all sprites, so decoding
     * one frame overwrites the last.
     */
    private static int[] sharedPixels = new int[1400];
    private static int[] pixels; // decoded pixels of the current frame

    byte[] data; // compressed pixel data
    int[] frameOffsets; // offset of each frame in the compressed data
    int[][] palettes; // palette colors data
    int paletteIndex = -1; // index of the selected palette
    Image[] frameImages; // images for the frames
    int[][][] colorRuns; // per palette, each color repeated to copy color runs
    /**
     * Run table of the selected palette, used by decodeFrame for runs.
     */
    int[][] currentColorRuns;
    int flags;
    int fixedWidth, fixedHeight;
    int dataSize;
    int indexBits, indexMask;
    int frameCount;
    byte[] frameInfo;
    static int frameWidth, frameHeight, frameOffsetX, frameOffsetY;
    
    /**
     * Loads the sprite from resources.
     */
    public final void load(String path)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            flags = stream.readInt();
            readHeader(stream);
            // With flag 0x40000 the frame count comes from here, replacing any count read in the
            // header, and each frame has 4 info bytes.
            if((flags & 0x40000) != 0) // read frame info
            {
                // width, height and offsets for each frame
                frameCount = stream.readUnsignedShort();
                frameInfo = new byte[frameCount * 4];
                stream.readFully(frameInfo);
            }
            
            // read frames offsets 
            frameOffsets = new int[frameCount];
            for(int i = 0; i < frameCount; i++)
                frameOffsets[i] = stream.readInt();
            
            selectPalette(0);
            stream.close();
            
        }
        catch(Exception ex)
        {}
        System.gc();
    }
    
    private final void readHeader(DataInputStream stream)
    {
        try
        {
            if((flags & 0x400) != 0) // fixed frame size 
            {
                fixedWidth = stream.read() & 0xff; // frame width
                fixedHeight = stream.read() & 0xff; // frame height
                frameCount = stream.read() & 0xff; // number of frames
            }
            
            indexBits = stream.read() & 0xff; // palette color index bits
            dataSize = stream.readInt(); // compressed data size
            // Mask for the low indexBits bits; e.g. indexBits 4 gives 255 >> 4 = 15, so each byte
            // holds a 4-bit color index and 4 bits of run length.
            indexMask = 255 >> 8 - indexBits;
            
            palettes = new int[stream.read() & 0xff][]; // number of palettes
            int colorCount = stream.read() & 0xff; // number of colors in palette
            for(int i = 0; i < palettes.length; i++)
            {
                palettes[i] = new int[colorCount];
                for(int j = 0; j < colorCount; j++)
                {
                    // AAAARRRRGGGGBBBB
                    int packed = stream.readUnsignedShort();
                    // Each 4-bit channel is widened to 8 bits by multiplying by 0x11 at its
                    // position, e.g. nibble 0xA becomes 0xAA, and 0xF times 17 gives 255.
                    palettes[i][j] = ((((packed & 0xf000) >>> 12) * 285212672) & 0xff000000) |
                            ((((packed & 0xf00) >>> 8) * 1114112) & 0xff0000) |
                            ((((packed & 0xf0) >>> 4) * 4352) & 0xff00) |
                            (packed & 0xf) * 17;
                }
            }
            colorRuns = new int[palettes.length][][];
            data = new byte[dataSize];
            stream.readFully(data);
        }
        catch(Exception ex)
        {}
        
        System.gc();
    }
    
    public final boolean selectPalette(int aIndex)
    {
        // Returns false for an out-of-range index or one already selected, so callers set
        // paletteIndex to -1 first to force a rebuild.
        if(aIndex >= palettes.length || paletteIndex == aIndex)
            return false;
        
        paletteIndex = aIndex; // new palette index
        if(colorRuns[aIndex] == null) // runs not yet created 
        {
            colorRuns[aIndex] = new int[palettes[aIndex].length][];
            for(int i = 0; i < colorRuns[aIndex].length; i++)
            {
                // Each color gets a row as long as the longest run: with indexBits 4, 255 >> 4 =
                // 15 and a run copies up to 16 pixels, so decodeFrame can arraycopy a whole run at
                // once.
                colorRuns[aIndex][i] = new int[(255 >> indexBits) + 1];
                for(int j = 0; j <= (255 >> indexBits); j++)
                    colorRuns[aIndex][i][j] = palettes[aIndex][i];
            }
        }
        currentColorRuns = colorRuns[aIndex];
        return true;
    }
    
    public final void setPaletteEntry(int aPalIndex, int aColorIndex, int aNewColor)
    {
        // Drops the cached run tables so selectPalette rebuilds them with the new color;
        // frameImages must already exist, since its first entry is cleared.
        colorRuns[aPalIndex] = null;
        palettes[aPalIndex][aColorIndex] = aNewColor;
        paletteIndex = -1;
        selectPalette(aPalIndex);
        frameImages[0] = null;
    }
    
    public final void prepareImages(int aPaletteIndex, byte aModification)
    {
        if(frameImages != null)
            return;
        
        // Room is made for every palette's frames, but only the first frameCount slots are filled,
        // and only when aModification is 0.
        frameImages = new Image[palettes.length * frameCount];
        paletteIndex = -1;
        selectPalette(aPaletteIndex);
        if(aModification == 0) // create images for the frames
        {
            for(int i = 0; i < frameCount; i++)
            {
                loadFrameInfo(i);
                if(frameWidth > 0 && frameHeight > 0)
                {
                    decodeFrame(i, frameWidth * frameHeight);
                    // Image.createRGBImage copies the decoded pixels, so the shared buffer can be
                    // reused for the next frame.
                    frameImages[i] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
                }
            }            
        }
    }
    
    public final void releaseImages()
    {
        if(frameImages == null)
            return;
        
        for(int i = 0; i < frameImages.length; i++)
            frameImages[i] = null;
        frameImages = null;
    }
    
    public final void unload()
    {
        data = null;        
        frameOffsets = null;
        palettes = null;
        paletteIndex = -1;
        colorRuns = null;
        currentColorRuns = null;
        
        releaseImages();
    }
    
    public final void loadFrameInfo(int aIndex)
    {
        if((flags & 0x400) != 0)
        {
            frameWidth = fixedWidth;
            frameHeight = fixedHeight;
            frameOffsetX = 0;
            frameOffsetY = 0;
            return;
        }
        int offset = aIndex * 4;        
        // Width and height are read unsigned and offsets signed, so offsets range from -128 to
        // 127.
        frameWidth = frameInfo[offset] & 0xff;
        frameHeight = frameInfo[offset + 1] & 0xff;           
        frameOffsetX = frameInfo[offset + 2];
        frameOffsetY = frameInfo[offset + 3];
    }
    
    private final void decodeFrame(int aFrame, int aSize)
    {
        int i = 0;
        if(aSize > 1400)
            pixels = new int[aSize];
        else
            pixels = sharedPixels;
        int[] palette = palettes[paletteIndex]; // colors of the current palette
        int index = frameOffsets[aFrame]; 
        while(i < aSize)
        {
            // high bits hold the run length, low bits the color index
            int runLength;
            // Example with indexBits 4: byte 0x35 gives run length 3 and color 5, and the copy
            // below writes 3 + 1 = 4 pixels; byte 0x05 writes one pixel.
            if((runLength = (data[index] & 0xff) >> indexBits) == 0)
            {
                pixels[i++] = palette[data[index++] & indexMask];
            }
            else
            {
                System.arraycopy(currentColorRuns[data[index++] & indexMask], 0, pixels, i, ++runLength);
                i += runLength;
            }
        }
    }
    
    public final void paint(int frame, int aX, int aY, boolean aFlipX, boolean aFlipY)
    {
        // Nothing is drawn for an out-of-range frame or when no palette is selected, such as after
        // unload.
        if(frame >= frameCount || paletteIndex < 0)
            return;
        
        loadFrameInfo(frame);
        if(frameWidth <= 0 || frameHeight <= 0)
            return;
        
        int drawX = aX; // X draw point
        int drawY = aY; //y draw point
        // Mirroring moves the frame to the other side of aX: offset 4 and width 20 place it from
        // aX - 24 to aX - 4 instead of aX + 4 to aX + 24.
        if(aFlipX)
            drawX -= frameWidth + frameOffsetX;
        else
            drawX += frameOffsetX;
        if(aFlipY)
            drawY -= frameHeight + frameOffsetY;
        else
            drawY += frameOffsetY;
        
        // For a frame below frameCount this index equals frame, e.g. frame 3, 10 frames, palette
        // 1: (3 + 10) % 10 = 3.
        decodeFrame((frame + frameCount * paletteIndex) % frameCount, frameWidth * frameHeight);
        if(aFlipX) // flip the decoded data 
        {
            for(int row = 0; row < frameHeight; row++)
                for(int col = 0; col < frameWidth / 2; col++)
                {
                    int tmp = pixels[row * frameWidth + (frameWidth - col - 1)];
                    pixels[row * frameWidth + (frameWidth - col - 1)] = pixels[row * frameWidth + col];
                    pixels[row * frameWidth + col] = tmp;
                }
        }
        int height = frameHeight;
        int offset = 0;
        int width = frameWidth;
        int[] pixelsToDraw = null;
        // cut off the parts left of or above the screen
        if(drawX < 0 && drawY >= 0) {
            if(frameWidth + drawX <= 0)
                return;
            width = frameWidth + drawX;
            // Example: width 20 at drawX -5 keeps 15 columns per row, copied from column 5 onward.
            pixelsToDraw = new int[width * height];
            for(int row = 0; row < height; row++)
                System.arraycopy(pixels, -drawX + row * frameWidth, pixelsToDraw, row * width, width);
            drawX = 0;
        }
        else if(drawX >= 0 && drawY < 0) {
            if(frameHeight + drawY <= 0)
                return;
            // Rows above the screen are skipped by starting drawRGB further into the buffer; width
            // still equals frameWidth, so the scan length stays right.
            offset = -drawY * frameWidth;
            height = frameHeight + drawY;
            pixelsToDraw = pixels;
            drawY = 0;
        }
        else if(drawX < 0 && drawY < 0)
        {
            if(frameWidth + drawX <= 0 || frameHeight + drawY <= 0)
                return;
            width = frameWidth + drawX;
            height = frameHeight + drawY;
            pixelsToDraw = new int[width * height];
            for(int row = 0; row < height; row++)
                System.arraycopy(pixels, -drawX + (row - drawY) * frameWidth, pixelsToDraw, row * width, width);
            drawY = 0;
            drawX = 0;
        }
        else
            pixelsToDraw = pixels;
        // drawOffsetY is added after trimming, so the trimming above uses the unshifted y.
        Game.graphics.drawRGB(pixelsToDraw, offset, width, drawX, drawY+ drawOffsetY, width, height, true);
        if(aFlipX)
        {
            // Repeats the mirror swap, returning the buffer to the unflipped frame before the
            // reference is dropped.
            for(int row = 0; row < frameHeight; row++)
                for(int col = 0; col < frameWidth / 2; col++)
                {
                    int tmp = pixels[row * frameWidth + (frameWidth - col - 1)];
                    pixels[row * frameWidth + (frameWidth - col - 1)] = pixels[row * frameWidth + col];
                    pixels[row * frameWidth + col] = tmp;
                }
        }
        pixels = null;
    }
    public static int drawOffsetY = 0;
}
