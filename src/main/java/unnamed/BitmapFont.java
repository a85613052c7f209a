/*
 * The text renderer of the canvas, GameMenu and ScrollableText: id 0 is the big title font
 * (JAgamecanvas.bigFont), id 1 the small menu and HUD font (font2 = smallFont). The glyph art of the
 * bitmap font did not ship, so it draws with a javax.microedition.lcdui.Font of matching size, in
 * white with a black shadow one pixel down and right, since callers never set a text colour (a
 * bitmap font brings its own). drawString leaves the caller's Graphics font and colour as they were.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    // Resource folder of the font; the canvas sets it to its resourcePath before building fonts.
    public static String basePath;

    // Spacing table in px. Only [2][1] is read: GameMenu adds it as the gap after a "000" column.
    public static int[][] kerning = {{0, 0}, {0, 0}, {0, 2}};

    // Height of one text line in px; callers step lines and place bottom rows with it.
    public short lineHeight;

    private Font font;

    public BitmapFont(int id) {
        if (id == 0) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        this.lineHeight = (short) this.font.getHeight();
    }

    /**
     * Draws s with its top-left corner at (x, y).
     */
    public final void drawString(Graphics g, String s, int x, int y) {
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(this.font);
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    public final int stringWidth(String s) {
        return this.font.stringWidth(s);
    }
}
