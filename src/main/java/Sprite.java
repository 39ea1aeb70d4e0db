import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite animation data read from a big-endian binary stream: source rectangles in the sheet,
 * frames built from those rectangles, and per action the frames it shows.
 */
public final class Sprite {
    public byte[][] actionFrames;
    public byte[] frameCounts;
    public short[] actionExtras;
    public byte[] actionFlags;
    public byte[][] frames;
    public byte[] hurtBoxes;
    public byte[] attackBoxes;
    public short[] partRects;

    /**
     * load data in order
     */
    public final void load(DataInputStream inputStream)
            throws Exception {
        inputStream.readUnsignedShort(); // skipped
        inputStream.readUnsignedShort(); // skipped

        // Each rectangle is four unsigned bytes (x, y, width and height in the sheet), so all are
        // 0..255.
        int firstRectBlockLength = inputStream.readUnsignedShort();
        partRects = new short[(firstRectBlockLength) * 4];
        for (int i = 0; i < firstRectBlockLength; i++) {
            partRects[(i * 4) + 0] = (short) (inputStream.readByte() & 0xff);
            partRects[(i * 4) + 1] = (short) (inputStream.readByte() & 0xff);
            partRects[(i * 4) + 2] = (short) (inputStream.readByte() & 0xff);
            partRects[(i * 4) + 3] = (short) (inputStream.readByte() & 0xff);
        }
        // the first part data ends

        int frameCount = inputStream.readUnsignedShort();
        hurtBoxes = new byte[frameCount * 4];
        attackBoxes = new byte[frameCount * 4];
        frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // One byte per frame is read and ignored. It is followed by a part count, the parts,
            // the four signed values of the hurt box and the four of the attack box.
            inputStream.readUnsignedByte();
            int rectCount = inputStream.readUnsignedByte();
            frames[i] = new byte[(rectCount * 4)];
            inputStream.readFully(frames[i], 0, (rectCount * 4));
            inputStream.readFully(hurtBoxes, i << 2, 4);
            inputStream.readFully(attackBoxes, i << 2, 4);
        }
        // each frame stores its parts as 4 bytes: rect index, flags, x, y

        // the second part data ends
        int moveFrameCount = inputStream.readUnsignedShort();
        frameCounts = new byte[moveFrameCount];
        actionFrames = new byte[moveFrameCount][];
        actionFlags = new byte[moveFrameCount];
        actionExtras = new short[(moveFrameCount) * 4];

        for (int i = 0; i < moveFrameCount; i++) {
            int blockLength = inputStream.readUnsignedByte();
            int dataLength = inputStream.readUnsignedByte();
            frameCounts[i] = (byte) dataLength;
            actionFrames[i] = new byte[dataLength * 2];

            inputStream.readFully(actionFrames[i], 0, dataLength * 2);
            actionFlags[i] = (byte) inputStream.readUnsignedByte();

            // blockLength counts the part count byte, the parts at two bytes each, the flag byte
            // and the extras. Example: blockLength 10 with 3 parts leaves 10 - 1 - 6 - 1 = 2
            // bytes, one extra. At most four extras fit per entry, and an odd remainder leaves one
            // byte unread, shifting the rest of the stream.
            int remaining = blockLength - 1 - dataLength * 2 - 1;
            int extraCount = remaining / 2;
            for (int j = 0; j < extraCount; j++) {
                // Keeps only the high byte, sign-extended, so 0xFF10 gives -1.
                actionExtras[(i * 4) + j] = (short) (inputStream.readShort() >> 8);
            }
        }
        // Closes the caller's stream.
        inputStream.close();
    }

    /**
     * Returns the frame that step frame of the action shows, as 0..255, or -1 for either index out
     * of range.
     */
    public final int getFrameIndex(int action, int frame) {
        if ((action < 0) || (action >= this.frameCounts.length)) {
            return -1;
        }

        if ((frame < 0) || (frame >= (this.frameCounts[action] & 0xFF))) {
            return -1;
        }

        return (this.actionFrames[action][(frame << 1)] & 0xFF);
    }

    /**
     * Copies the hurt box of a frame: left, top, right and height, signed, from the actor's
     * position. frameIndex is not range checked. getAttackBox does the same for the attack box.
     */
    public final int[] getHurtBox(int frameIndex) {
        int[] output = new int[4];
        for (int i = 0; i < 4; i++) {
            output[i] = this.hurtBoxes[frameIndex * 4 + i];
        }
        return output;
    }

    public final int[] getAttackBox(int frameIndex) {
        int[] output = new int[4];
        for (int i = 0; i < 4; i++) {
            output[i] = this.attackBoxes[frameIndex * 4 + i];
        }
        return output;
    }

    public final void drawFrame(Graphics g, Image image, int x, int y,
            boolean flipHorizontal, boolean flipVertical, int frameIndex) {
        // flipHorizontal mirrors part x offsets and toggles each part's flag bit 0, and
        // flipVertical does the same for y and bit 1. In a mirrored frame a part is shifted back by
        // its size so it covers the mirror image of its span about the anchor, whatever its own
        // flag bits. With x 100, offset 10 and width 8, it covers 110..118 plain and 82..90
        // mirrored.
        byte[] frame = this.frames[frameIndex];

        for (int lx = 0; lx < frame.length; lx += 4) {
            int p = (frame[(lx + 0)] & 0xFF) << 2;
            int flags = frame[(lx + 1)] & 0xFF;
            int srcX = this.partRects[p];
            int srcY = this.partRects[p + 1];
            int width = this.partRects[p + 2];
            int height = this.partRects[p + 3];
            boolean partFlipHorizontal = flipHorizontal ^ (flags & 0x1) != 0;
            boolean partFlipVertical = flipVertical ^ (flags & 0x2) != 0;
            int drawTX = flipHorizontal ? x - frame[(lx + 2)] : x + frame[(lx + 2)];
            int drawTY = flipVertical ? y - frame[(lx + 3)] : y + frame[(lx + 3)];
            int drawX = drawTX - (flipHorizontal ? width : 0);
            int drawY = drawTY - (flipVertical ? height : 0);
            drawRegion(image, srcX, srcY, width, height,
                    transformFor(partFlipHorizontal, partFlipVertical),
                    drawX, drawY, 20/* left | top */, g);
        }
    }

    private static void drawRegion(Image image, int srcX, int srcY, int width, int height,
            int transform, int drawX, int drawY, int anchor, Graphics g) {
        // Draws the whole image shifted so the source rectangle lands at drawX, drawY, with a clip
        // cutting away the rest. Under a horizontal flip the rectangle sits at image width - srcX
        // - width in the mirrored image, so an image 64 wide with srcX 16 and width 16 puts it at
        // 32.
        int imageX = drawX;
        int imageY = drawY;
        /**
         * This paragraph of func body adjusts the image position for flipped drawing
         */
        if ((transform & 0x2000) != 0) {
            imageX -= image.getWidth() - srcX - width;
        } else {
            imageX -= srcX;
        }
        if ((transform & 0x4000) != 0) {
            imageY -= image.getHeight() - srcY - height;
        } else {
            imageY -= srcY;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            imageX -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            imageX -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            imageY -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            imageY -= height;
        }
        g.setClip(drawX, drawY, width, height);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, imageX, imageY, anchor, transform);
        // Resets the clip to the full 240x320 screen, discarding any clip the caller had set.
        g.setClip(0, 0, 240, 320);
    }

    private static int transformFor(boolean horizontalFlipped, boolean verticalFlipped) {
        // The values are DirectGraphics.FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384), and both
        // combined.
        if ((!horizontalFlipped) && (!verticalFlipped)) {
            return 0;
        }
        if ((horizontalFlipped) && (!verticalFlipped)) {
            return 8192;
        }
        if ((!horizontalFlipped) && (verticalFlipped)) {
            return 16384;
        }
        return 24576;
    }
}
