/*
 * Runs one of four JAgamecanvas load routines on a background thread, picked by the constructor
 * that built it: op 0 loadLevel, 1 startLevel, 2 setupBoard, 3 restartLevel2. Every constructor
 * first sets the canvas cursor index to 0, loads the cursor image into screen.cursorImage and
 * requests a garbage collection. When the load returns, run writes JAgamecanvas.gameState, starts
 * a fade if that state is 0, and sets finished, which callers poll to learn that loading and the
 * state change are complete.
 */
package SoldaLin;

import unnamed.Utils;

/**
 * Background load job; op chooses which JAgamecanvas load method run calls.
 */
public final class AnimationThread extends Thread {
    /**
     * Polled by other threads; false until run has finished every step.
     */
    public boolean finished;
    private byte value;
    private byte x;
    private byte y;
    private byte flag;
    /**
     * Written into JAgamecanvas.gameState after the load; only the six-argument constructor sets
     * it, so the others leave 0.
     */
    private byte nextState;
    /**
     * Chooses the branch in run; each constructor assigns it after its own arguments.
     */
    private byte op;
    private int argA;
    private int argB;
    private int argC;
    private byte extra;
    private final JAgamecanvas screen;

    public AnimationThread(final JAgamecanvas screen) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        // op 3 runs restartLevel2.
        this.op = 3;
        JAgamecanvas.setCursorIndex(screen, (byte)0);
        screen.cursorImage = Utils.loadImage(new StringBuffer().append(JAgamecanvas.getResourcePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public AnimationThread(final JAgamecanvas screen, final byte value) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        // op 1 keeps only value; for ops 2 and 3 value stays 0, so the forced-state check in run
        // applies to them as well.
        this.value = value;
        this.op = 1;
        JAgamecanvas.setCursorIndex(screen, (byte)0);
        screen.cursorImage = Utils.loadImage(new StringBuffer().append(JAgamecanvas.getResourcePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public AnimationThread(final JAgamecanvas screen, final int argA, final int argB, final int argC, final byte extra) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        this.argA = argA;
        this.argB = argB;
        this.argC = argC;
        this.extra = extra;
        this.op = 2;
        JAgamecanvas.setCursorIndex(screen, (byte)0);
        screen.cursorImage = Utils.loadImage(new StringBuffer().append(JAgamecanvas.getResourcePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public AnimationThread(final JAgamecanvas screen, final byte value, final byte x, final byte y, final byte flag, final byte nextState) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        this.value = value;
        this.x = x;
        this.y = y;
        this.flag = flag;
        this.nextState = nextState;
        // op 0 runs loadLevel; nextState becomes the pending state after loading.
        this.op = 0;
        JAgamecanvas.setCursorIndex(screen, (byte)0);
        screen.cursorImage = Utils.loadImage(new StringBuffer().append(JAgamecanvas.getResourcePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public AnimationThread(final JAgamecanvas screen, final byte value, final byte x, final byte y, final byte flag) {
        // Passing nextState 0 means gameState becomes 0 and startFade runs, unless the value-0
        // case forces state 3.
        this(screen, value, x, y, flag, (byte)0);
    }

    /**
     * finished is set last, so a poller sees it only after the load and state update are done.
     */
    public final void run() {
        // An op outside 0 to 3 runs no load, but gameState, the fade check and finished are still
        // handled below.
        switch (op) {
            case 0: {
                this.screen.loadLevel(value, x, y, flag);
                break;
            }
            case 1: {
                this.screen.startLevel(value);
                break;
            }
            case 2: {
                this.screen.setupBoard(argA, argB, argC, extra);
                break;
            }
            case 3: {
                this.screen.restartLevel2();
                break;
            }
        }
        // Overwrites whatever state the load routine may have set, so the constructor's nextState
        // decides the outcome.
        JAgamecanvas.gameState = this.nextState;
        // Loading with value 0 while pendingEnd (getSpeed) is flagOn forces pending state 3.
        if (JAgamecanvas.getSpeed() == JAgamecanvas.flagOn && this.value == 0) {
            JAgamecanvas.gameState = 3;
        }
        // startFade runs only when no other state is pending.
        if (JAgamecanvas.gameState == 0) {
            this.screen.startFade();
        }
        // The load may have built large objects; collecting here comes before finished so a poller
        // sees a settled heap.
        JAmain.Systemgc();
        this.finished = true;
    }
}
