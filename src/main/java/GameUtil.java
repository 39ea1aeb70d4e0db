import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers over Graphics.drawRegion, and the image recolouring used by enemy variants,
 * the player's second look and stages 6 and 7.
 */
public final class GameUtil {
    /**
     * Sprite transforms for 0, 90, 180 and 270 degrees clockwise, plain and mirrored first:
     * TRANS_NONE, TRANS_ROT90, TRANS_ROT180, TRANS_ROT270 and TRANS_MIRROR, TRANS_MIRROR_ROT90,
     * TRANS_MIRROR_ROT180, TRANS_MIRROR_ROT270.
     */
    private static final int[] PLAIN = { 0, 5, 3, 6 };
    private static final int[] MIRRORED = { 2, 7, 1, 4 };

    /**
     * Draws one region of the image with its top-left corner at x, y, mirrored left-right when
     * mirrored is true.
     */
    public static final void drawPart(Graphics g, Image image, int x, int y, int srcX, int srcY,
            int width, int height, boolean mirrored) {
        drawRegion(g, image, x, y, srcX, srcY, width, height, mirrored ? 1 : 0, 0);
    }

    /**
     * flip 0 draws the region as it is, 1 mirrors it left-right and 2 turns it upside down;
     * rotate then turns it clockwise in degrees. An upside-down region is a mirrored one turned
     * by 180, so flip 2 with rotate 0 gives TRANS_MIRROR_ROT180.
     */
    public static final void drawRegion(Graphics g, Image image, int x, int y, int srcX,
            int srcY, int width, int height, int flip, int rotate) {
        int turns = ((rotate + (flip == 2 ? 180 : 0)) / 90) % 4;
        int transform = flip == 0 ? PLAIN[turns] : MIRRORED[turns];
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the image and replaces each pixel of colour fromColors[i] (0xRRGGBB) by toColors[i],
     * keeping its alpha. Each pixel is matched against its original colour only, so a chain
     * such as A to B and B to C still turns A into B. A failed load is printed and gives null.
     */
    public final Image loadRecolored(String path, int[] fromColors, int[] toColors) {
        Image source;
        try {
            source = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int rgb = pixels[i] & 0xFFFFFF;
            for (int j = 0; j < fromColors.length; j++) {
                if (rgb == fromColors[j]) {
                    pixels[i] = (pixels[i] & 0xFF000000) | toColors[j];
                    break;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
