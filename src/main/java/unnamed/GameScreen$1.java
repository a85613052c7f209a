package unnamed;

import SoldaLin.JAmain;

/**
 * Background load job; op chooses which GameScreen load method run calls.
 */
public final class GameScreen$1 extends Thread {
    public boolean finished;
    private byte value;
    private byte x;
    private byte y;
    private byte flag;
    private byte nextState;
    private byte op;
    private int argA;
    private int argB;
    private int argC;
    private byte extra;
    private final GameScreen screen;

    public GameScreen$1(final GameScreen screen) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        // op 3 runs loadDefault.
        this.op = 3;
        GameScreen.setLoadingStep(screen, (byte)0);
        screen.loadingImage = ResourceLoader.loadImage(new StringBuffer().append(GameScreen.getImagePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public GameScreen$1(final GameScreen screen, final byte value) {
        this.screen = screen;
        this.finished = false;
        this.nextState = 0;
        this.op = 0;
        this.extra = 0;
        this.value = value;
        this.op = 1;
        GameScreen.setLoadingStep(screen, (byte)0);
        screen.loadingImage = ResourceLoader.loadImage(new StringBuffer().append(GameScreen.getImagePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public GameScreen$1(final GameScreen screen, final int argA, final int argB, final int argC, final byte extra) {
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
        GameScreen.setLoadingStep(screen, (byte)0);
        screen.loadingImage = ResourceLoader.loadImage(new StringBuffer().append(GameScreen.getImagePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public GameScreen$1(final GameScreen screen, final byte value, final byte x, final byte y, final byte flag, final byte nextState) {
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
        // op 0 runs loadWithPosition; nextState becomes the pending state after loading.
        this.op = 0;
        GameScreen.setLoadingStep(screen, (byte)0);
        screen.loadingImage = ResourceLoader.loadImage(new StringBuffer().append(GameScreen.getImagePath()).append("a_x6y0.png").toString());
        JAmain.Systemgc();
    }

    public GameScreen$1(final GameScreen screen, final byte n, final byte n2, final byte b, final byte b2) {
        this(screen, n, n2, b, b2, (byte)0);
    }

    /**
     * finished is set last, so a poller sees it only after the load and state update are done.
     */
    public final void run() {
        switch (op) {
            case 0: {
                this.screen.loadWithPosition(value, x, y, flag);
                break;
            }
            case 1: {
                this.screen.loadById(value);
                break;
            }
            case 2: {
                this.screen.loadArea(argA, argB, argC, extra);
                break;
            }
            case 3: {
                this.screen.loadDefault();
                break;
            }
        }
        GameScreen.pendingState = this.nextState;
        // Loading with value 0 from the initial state forces pending state 3.
        if (GameScreen.getState() == GameScreen.initialState && this.value == 0) {
            GameScreen.pendingState = 3;
        }
        // finishLoading runs only when no other state is pending.
        if (GameScreen.pendingState == 0) {
            this.screen.finishLoading();
        }
        JAmain.Systemgc();
        this.finished = true;
    }
}
