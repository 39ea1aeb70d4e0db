/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: getDirectGraphics wraps
 * a Graphics and does the flips through Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation & 0x6000) {
                    case 0x2000:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 0x4000:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 0x6000:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor);
            }
        };
    }
}
