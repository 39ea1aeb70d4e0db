/*
 * Checks, on the emulated device started once for the class, how GameUtil.drawRegion places a 2x2
 * picture for each flip, that a Sprite frame part keeps to its own column mirrored or not, and
 * that loadRecolored maps each pixel once. Each drawing test paints into a new 2x2 image and reads
 * it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The flips and the recolouring that every picture of the game is drawn through. */
public class DrawingRulesTest extends GameHarness {
    /**
     * Fully opaque colours, so each pixel read back can be compared exactly.
     */
    private static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF, D = 0xFFFFFF00;

    @BeforeClass
    public static void startTheDevice() {
        // The recolouring test reaches GameUtil through GameCanvas.gameUtil once the game has
        // started.
        start();
    }

    /** Draws the 2x2 picture A B / C D through the call and reads the four pixels back. */
    private static int[] drawn(java.util.function.Consumer<Graphics> call) {
        Image target = Image.createImage(2, 2);
        call.accept(target.getGraphics());
        int[] pixels = new int[4];
        // Scan length 2 gives the order top-left, top-right, bottom-left, bottom-right.
        target.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        return pixels;
    }

    private static Image square() {
        return Image.createRGBImage(new int[] { A, B, C, D }, 2, 2, true);
    }

    @Test
    public void panelCornersLandInTheirCorners() {
        assertArrayEquals(new int[] { A, B, C, D },
                drawn(g -> GameUtil.drawRegion(g, square(), 0, 0, 0, 0, 2, 2, 0, 0)));
        assertArrayEquals(new int[] { B, A, D, C },
                drawn(g -> GameUtil.drawRegion(g, square(), 0, 0, 0, 0, 2, 2, 1, 0)));
        // Flip 2 adds 180 degrees, so turns is 2 and MIRRORED[2] is TRANS_MIRROR_ROT180, which
        // swaps the rows.
        assertArrayEquals(new int[] { C, D, A, B },
                drawn(g -> GameUtil.drawRegion(g, square(), 0, 0, 0, 0, 2, 2, 2, 0)));
        // Flip 1 with rotate 90 picks MIRRORED[1], TRANS_MIRROR_ROT90: A and D trade places while
        // B and C stay.
        assertArrayEquals(new int[] { D, B, C, A },
                drawn(g -> GameUtil.drawRegion(g, square(), 0, 0, 0, 0, 2, 2, 1, 90)));
    }

    /** A 1x1 part of picture A, with its own flip bit, at offset 0 from x 1. */
    @Test
    public void aFramePartWithItsOwnFlipStaysOnItsSpan() {
        Sprite sprite = new Sprite();
        sprite.partRects = new short[] { 0, 0, 1, 1 };
        sprite.frames = new byte[][] { { 0, 1, 0, 0 } };
        for (boolean mirrored : new boolean[] { false, true }) {
            int[] pixels = drawn(g -> sprite.drawFrame(g, square(), 1, 0, mirrored, false, 0));
            // Drawn at x 1, the part is expected in column 1 plain and in column 0 mirrored.
            assertEquals("mirrored " + mirrored, A, pixels[mirrored ? 0 : 1]);
        }
    }

    @Test
    public void recolouringMatchesEachPixelsOwnColourOnce() {
        Image enemy = GameCanvas.gameUtil.loadRecolored("/enemy1.png",
                new int[] { 0x1a7dd0, 0x145f9d }, new int[] { 0x145f9d, 0xff0505 });
        int[] pixel = new int[1];
        enemy.getRGB(pixel, 0, 1, 3, 3, 1, 1);
        // A result of the first pair must not be matched again by the second pair.
        assertEquals(0xFF145F9D, pixel[0]);
    }
}
