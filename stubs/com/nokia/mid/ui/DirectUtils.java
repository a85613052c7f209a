/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): a small working
 * replacement with only the member this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /** Wraps g so that images can be drawn through it with a manipulation. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
