/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): a small working
 * replacement with only the member this game calls. The horizontal flip is drawn through MIDP 2.0's
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img at (x, y) with anchor; manipulation 8192 mirrors it left to right, 0 draws it as is. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
