/*
 * Holds a drawable item's top-left position, size and visibility flag; new instances start at the
 * origin, visible.
 */
package unnamed;

public abstract class Sprite {
    public int posX;
    public int posY;
    public boolean visible;
    public int width;
    public int height;

    public Sprite() {
        this.posX = 0;
        this.posY = 0;
        this.visible = true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }
}
