/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage
 * the game calls, with manipulation 0x2000 (mirror left-right), 0x4000 (upside down) or both.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
