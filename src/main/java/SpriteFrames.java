/*
 * Holds one frame set read from a binary stream: source rectangles, per-frame cell lists and
 * boxes, and animations with frame lists and motion values. After reading, load binds the set by
 * frameId to either one of Game's shared images or one of Game's sprites. draw then renders a
 * frame in one of two ways. It either calls Sprite.paint, or it cuts each cell's rectangle out of
 * the image with drawRegion, mirrored as asked and clipped to a 240 by 260 area.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{    
    /**
     * Stays -1 until a frame set is read; load matches it against known ids.
     */
    public int frameId;
    /**
     * Four shorts per rectangle: source x, y, width and height in the image.
     */
    public short[] sourceRects;
    /**
     * Eight bytes per frame: two optional 4-byte boxes, left zero when absent.
     */
    public byte[] boxes;
    public byte[][] frameCells;
    public byte[] frameCounts;
    public byte[][] frames;
    public byte[] motionFlags;
    /**
     * Four motion slots per animation; an animation fills as many as its size byte leaves room
     * for.
     */
    public short[] motion;
    public Sprite sprite;
    public Image image;

    public SpriteFrames() {
        frameId = -1;
    }

    /**
     * Reads the frame data and returns the number of bytes read.
     */
    public final int readFrameData(DataInputStream stream) throws Exception
    {
        int bytesRead = 0;
        frameId = stream.readUnsignedShort();
        bytesRead += 2;
            int entryCount = stream.readUnsignedShort();
            bytesRead += 2;
                sourceRects = new short[entryCount * 4];
                for(int i = 0; i < entryCount; i++)
                    for(int j = 0; j < 4; j++)
                    {
                        sourceRects[i * 4 + j] = stream.readShort();
                        bytesRead += 2;
                    }
            entryCount = stream.readUnsignedShort();
            bytesRead += 2;
                boxes = new byte[entryCount * 8];
                frameCells = new byte[entryCount][];
                for(int i = 0; i < entryCount; i++)
                {
                    // Per frame: a skipped size byte, flags, cell count, 5 bytes per cell, then
                    // one 4-byte box for each of flags 0x80 and 0x40.
                    stream.readUnsignedByte(); // size                   
                    int flags = stream.readUnsignedByte();
                    
                    int count = stream.readUnsignedByte();
                    bytesRead += 3;
                    frameCells[i] = new byte[count * 5];
                    bytesRead += stream.read(frameCells[i], 0, count * 5);
                    if((flags & 0x80) != 0)
                        bytesRead += stream.read(boxes, i * 8, 4);
                    if((flags & 0x40) != 0)
                        bytesRead += stream.read(boxes, i * 8 + 4, 4);
                }
            entryCount = stream.readUnsignedShort();
            bytesRead += 2;
                frameCounts = new byte[entryCount];
                frames = new byte[entryCount][];
                motionFlags = new byte[entryCount];
                motion = new short[entryCount * 4];
                for(int i = 0; i < entryCount; i++)
                {
                    int size = stream.readUnsignedByte();
                    int count = stream.readUnsignedByte();
                    bytesRead += 2;                
                    frameCounts[i] = (byte)count;            
                    frames[i] = new byte[count * 2];
                    bytesRead += stream.read(frames[i], 0, count * 2);
                    motionFlags[i] = (byte)stream.readUnsignedByte();
                    bytesRead += 1;                                    
                    // The size byte counts the bytes after itself, so this is what remains after
                    // the count, the frame list and the flag byte, split into shorts; e.g. size 8
                    // with 2 frames gives (8 - 1 - 4 - 1) / 2 = 1 motion value.
                    int offsetCount = (size - 1 - count * 2 - 1) / 2;
                    for(int j = 0; j < offsetCount; j++)
                    {
                        motion[i * 4 + j] = stream.readShort();
                        bytesRead += 2;
                    }
                }
        return bytesRead;
    }

    public final int readFramesLegacy(DataInputStream stream) throws Exception
    {
        // Reads a layout with no rectangle table: per frame only a skipped byte, a flags byte and
        // its optional boxes, then animations as in readFrameData; it always returns 0.
        frameId = stream.readUnsignedShort();        
        int entryCount = stream.readUnsignedShort();
        boxes = new byte[entryCount * 8];
        for(int i = 0; i < entryCount; i++)
        {
            stream.readUnsignedByte();
            int type = stream.readUnsignedByte();
            if((type & 0x80) != 0)
                stream.read(boxes, i * 8, 4);
            if((type & 0x40) != 0)
                stream.read(boxes, i * 8 + 4, 4);
        }
        entryCount = stream.readUnsignedShort();
        frameCounts = new byte[entryCount];
        frames = new byte[entryCount][];
        motionFlags = new byte[entryCount];
        motion = new short[entryCount * 4];
        for(int i = 0; i < entryCount; i++)
        {
            int size = stream.readUnsignedByte();
            int count = stream.readUnsignedByte();
            frameCounts[i] = (byte)count;
            frames[i] = new byte[count * 2];
            stream.read(frames[i], 0, count * 2);
            motionFlags[i] = (byte)stream.readUnsignedByte();
            int offsetCount = (size - 1 - count * 2 - 1) / 2;
            for(int j = 0; j < offsetCount; j++)
                motion[i * 4 + j] = stream.readShort();
        }
        
        return 0;
    }

    public final boolean load()
    {
        sprite = null;
        image = null;
        // Ids 211 and 213, 214 and 215, and 222 to 224 share one image; 208, 217 and 218 use Game
        // sprites 2, 1 and 0.
        switch(frameId)
        {
            case 206:
                image = Game.frameImage206;
                break;
            case 207:
                image = Game.frameImage207;
                break;
            case 212:
                image = Game.frameImage212;
                break;
            case 210:
                image = Game.frameImage210;
                break;
            case 220:
                image = Game.frameImage220;
                break;
            case 209:
                image = Game.frameImage209;
                break;
            case 219:
                image = Game.frameImage219;
                break;
            case 216:
                image = Game.frameImage216;
                break;
            case 211:
            case 213:
                image = Game.frameImage211;
                break;
            case 214:
            case 215:
                image = Game.frameImage214;
                break;
            case 222:
            case 223:
            case 224:
                image = Game.frameImage222;
                break;
            case 221:
                image = Game.frameImage221;
                break;
            case 208:
                sprite = Game.sprites[2];
                break;
            case 217:
                sprite = Game.sprites[1];
                break;
            case 218:
                sprite = Game.sprites[0];
        }
        // Returns true only for an image-backed set; sprite-backed sets return false and drop the
        // cell tables, which sprite drawing never reads.
        if(image != null)
            return true;
        if(sprite != null)
        {
            sourceRects = null;
            frameCells = null;
        }
        return false;
    }

    public final void draw(int frm, int x, int y, boolean flipx, boolean flipy)
    {
        if(sprite != null)
        {
            // The clip is reset to the full 240 by 260 area, since the image path below leaves it
            // set to the last cell drawn.
            Game.graphics.setClip(0, 0, 240, 260);
            sprite.paint(frm, x, y, flipx, flipy);            
        }
        // A set bound to a sprite has no image, so it stops here after painting.
        if(image == null || frm < 0)
            return;
        byte[] cells = frameCells[frm];
        int width = image.getWidth();
        int height = image.getHeight();
        for(int pos = 0; pos < cells.length; pos += 4)
        {
            // each cell: rect index (2 bytes), transform, x and y offset
            int rect = ((cells[pos] & 0xff) << 8 | cells[pos + 1] & 0xff) << 2;
            pos++;
            int attr = cells[pos + 1];
            int sx = sourceRects[rect];
            int sy = sourceRects[rect + 1];
            int sw = sourceRects[rect + 2];
            int sh = sourceRects[rect + 3];            
            int drawX = x;
            int drawY = y;
            
            if(flipx)
            {
                drawX -= cells[pos + 2];
                // Toggles javax.microedition.lcdui.game.Sprite.TRANS_MIRROR (2); the 1 bit below
                // is TRANS_MIRROR_ROT180, a vertical flip.
                attr ^= 2;
            }
            else
                drawX += cells[pos + 2];
            
            if(flipy)
            {
                drawY -= cells[pos + 3];
                attr ^= 1;
            }
            else
                drawY += cells[pos + 3];
            // A mirrored cell is anchored at its far edge: a cell with attr 0, offset 10 and width
            // 16 gets attr 2 under flipx and spans x - 26 to x - 10, mirroring x + 10 to x + 26.
            if((attr & 2) != 0)
                drawX -= sw;
            if((attr & 1) != 0)
                drawY -= sh;
            
            // Trims the source rectangle to the image, e.g. sx 60 and sw 8 on a 64-wide image
            // leave sw 4; drawRegion requires the region to lie inside the image.
            if(sx + sw > width)
                sw = width - sx;
            if(sy + sh > height)
                sh = height - sy;
            if(sw <= 0 || sh <= 0)
                continue;
            // The screen clip is the cell's destination bounded to 240 by 260; cells wholly
            // outside that area are skipped.
            int clipLeft = drawX;
            int clipTop = drawY;
            int clipRight = drawX + sw;
            int clipBottom = drawY + sh;
            if(clipLeft < 0)
                clipLeft = 0;
            if(clipTop < 0)
                clipTop = 0;
            if(clipRight > 240)
                clipRight = 240;
            if(clipBottom > 260)
                clipBottom = 260;
            if(clipRight - clipLeft > 0 && clipBottom - clipTop > 0)
            {
                Game.graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                Game.graphics.drawRegion(image, sx, sy, sw, sh, attr, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

}
