/*
 * Draws one cell of a strip image as an animated sprite, choosing the cell through a frame
 * sequence and optionally mirroring it about an anchor point. setFrameImage fixes the cell size,
 * setFrames or the public frames array supplies the sequence, and nextFrame steps through it for
 * paint. When JAgamecanvas.useDirectGraphics is set, paint clips and draws the whole image through
 * Nokia DirectGraphics instead of using drawRegion.
 */
package unnamed;

import SoldaLin.JAgamecanvas;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {
    public int offsetX;
    public int offsetY;
    public int frameCount;
    /**
     * Default sequence of cell indices, used while customFrames is null; one of the two must be
     * set before paint or nextFrame.
     */
    public int[] frames;
    public int[] customFrames;
    /**
     * Index into the active sequence, not a cell index.
     */
    public int frame;
    /**
     * Only the value 2 mirrors; any other value draws unflipped.
     */
    public int flipMode;
    public int frameHeight;
    public int frameWidth;
    private Image image;
    private DirectGraphics directGraphics;

    // ---- AnimatedSprite init ----
    public AnimatedSprite(Image img, int w, int h) {
        this.flipMode = 0;
        this.setFrameImage(img, w, h);
    }

    public final void paint(Graphics g) {
        int[] frames = this.activeFrames();
        int frameIdx = frames[this.frame];
        // Shifting the whole image left by frameWidth*frameIdx lands the chosen cell at posX, e.g.
        // cell 2 of 16-wide cells draws the image at posX-32.
        int clipW = -this.frameWidth * frameIdx;
        if (!JAgamecanvas.useDirectGraphics) {
            if (this.flipMode == 2) {
                // Mirrored cells go to posX + 2*offsetX - frameWidth, reflecting them about posX +
                // offsetX, e.g. posX 10, offsetX 5, frameWidth 16 gives x 4.
                g.drawRegion(this.image, this.frameWidth * frameIdx, 0, this.frameWidth, this.frameHeight, 2, this.posX + this.offsetX + this.offsetX - this.frameWidth, this.posY, 0);
            } else {
                g.drawRegion(this.image, this.frameWidth * frameIdx, 0, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 0);
            }
            return;
        }
        this.directGraphics = DirectUtils.getDirectGraphics(g);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int flip = 0;
        // horizontal mirror flag for DirectGraphics
        if (this.flipMode == 2) {
            flip = 8192;
        }
        if (this.flipMode == 2) {
            // The flipped image reverses cell order, so cell frameIdx sits at column
            // cols-frameIdx-1; a 64-wide image with 16-wide cells and frameIdx 1 shifts left by 32
            // before the anchor adjustment.
            clipW = -(this.image.getWidth() / this.frameWidth - frameIdx - 1) * this.frameWidth + this.offsetX + this.offsetX - this.frameWidth;
        }
        if (this.flipMode == 2) {
            g.clipRect(this.posX + this.offsetX + this.offsetX - this.frameWidth, this.posY, this.frameWidth, this.frameHeight);
        } else {
            g.clipRect(this.posX, this.posY, this.frameWidth, this.frameHeight);
        }
        // Anchor 20 is TOP|LEFT; the clip set above hides every other cell until the saved clip is
        // restored.
        this.directGraphics.drawImage(this.image, this.posX + clipW, this.posY + 0, 20, flip);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void placeAt(int x, int y) {
        this.setPosition(x - this.offsetX, y - this.offsetY);
    }

    public final void setFrameImage(Image img, int w, int h) {
        this.frameWidth = w;
        this.frameHeight = h;
        this.width = this.frameWidth;
        this.height = this.frameHeight;
        if (img != null) {
            // Counts every grid cell, e.g. a 64x32 image with 16x16 cells gives 4*2 = 8, though
            // paint reads only the top row.
            this.frameCount = img.getWidth() / this.frameWidth * (img.getHeight() / this.frameHeight);
        }
        this.image = img;
    }

    private int[] activeFrames() {
        if (this.customFrames != null) {
            return this.customFrames;
        }
        return this.frames;
    }

    public final int getFrameCount() {
        return this.activeFrames().length;
    }

    public final void nextFrame() {
        // Wraps to 0 after the last entry, e.g. with length 4 frame goes from 3 to 0.
        this.frame = ++this.frame % this.getFrameCount();
    }

    public final void setFrames(int[] frames) {
        this.frame = 0;
        // The copy keeps later edits to the caller's array out; customFrames then overrides
        // frames.
        this.customFrames = new int[frames.length];
        System.arraycopy(frames, 0, this.customFrames, 0, frames.length);
    }

}
