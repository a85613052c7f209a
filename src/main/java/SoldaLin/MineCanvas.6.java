/*
 * Drives a board game screen: each frame it turns the current key state into a one-character
 * action code and checks it against a list of allowed actions. Allowed actions go to
 * processAction. A blocked action may queue a hint message, which showDialog then turns into a
 * Dialog. It also keeps an elapsed-seconds timer that can be paused, and paints an animated cursor
 * in two clipped halves. Key state is held in static fields that resetInput clears, so a handled
 * press is not seen again on the next frame.
 */
package SoldaLin;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Dialog;
import unnamed.MainMenu;
import unnamed.RecordStoreUtil;

public final class MineCanvas extends GameCanvas implements Runnable
{
    /**
     * Used as the full clip rectangle after cursor painting and as the base for the dialog width.
     */
    private static int screenWidth = 208;
    private static int screenHeight = 208;
    /**
     * Acts as the "true" value for the byte flags busy, dialogMode, flagsOn and dialogState.
     */
    private static byte readyMarker = 1;
    private byte direction = -1;
    private static byte stateFlag = 0;
    public static JAmain mainMidlet = null;
    private static Graphics graphics = null;
    private static byte dialogState = 0;
    /**
     * Tripled in drawCursor to lift the cursor above the given y.
     */
    private int spriteOffset = MineCanvas.hudY - MineCanvas.hudOffset;
    private int messageDuration = 1500;
    public static byte difficulty;
    public static byte bestTime;
    public static byte controlMode;
    private byte progress = 0;
    private static int keyStates;
    private static int extraFlags;
    private static int tempFlags;
    private static int lastKeyCode;
    private static int lastRepeat;
    private int delay = 500;
    public static unnamed.Font bitmapFont;
    private static Font font2;
    private byte markMode = 0;
    private byte lastSlot;
    private Vector[] itemLists;
    private Vector[] colData;
    /**
     * Holds Character entries that are matched against the action code computed in updateGame, so
     * it works as the list of allowed actions.
     */
    private Vector digits;
    private byte menuState2;
    private int messageId = -1;
    private byte dialogMode = 0;
    /**
     * Indexed by screenState and saved as the fourth to seventh characters of the settings string,
     * so screenState must stay in 0..3 when it is used.
     */
    public byte[] optionFlags =
    {
        1, 1, 0, 0
    };
    private byte flagsOn = 0;
    private Image logoImage = null;
    private int elapsedSeconds;
    private int offsetSeconds;
    private long startTime;
    private long pauseStart;
    private byte hintMode = 1; // 0 running, 1 reset, 2 paused
    private int lastSeconds;
    private static Image backgroundImage;
    private byte busy = 0;
    private static MainMenu hud;
    private static Sprite cursorSprite;
    private static Dialog dialog;
    private static String pendingMessage;
    private byte screenState = -1;
    private byte[][] board2;
    private byte cursorMode = 4;
    private static final int[] frameDelays;
    private static Sprite playerSprite;
    private byte currentLevel;
    private static int[] frameIndexes;
    /**
     * Index 0 flips on every lower-half paint, so the cursor animation advances only every second
     * frame.
     */
    private static boolean[] blinkToggles;

    private void updateGame() {
        if (board2 != null && playerSprite != null && busy != readyMarker) {
            // A queued message becomes a dialog before any input is read.
            if (pendingMessage != null) {
                showDialog();
            }
            // When a dialog is open, or menuState2 is 0, control skips to the plain processAction
            // call at the end.
            if (menuState2 != 0 && dialog == null) {
                if (menuState2 == 1 && (dialog == null || dialogMode == readyMarker)) {
                    // Any code of -2 or lower drops the lists and saves settings by joining the
                    // values with no separator. Each value must therefore be one character:
                    // difficulty 2, bestTime 3, language 0, flags 0,1,0,0 and controlMode 1 give
                    // "23001001".
                    if (messageId <= -2) {
                        this.logoImage = null;
                        // colData is cleared with itemLists' length, so it must be at least as
                        // long as itemLists.
                        for (int i = 0; i < this.itemLists.length; i++) {
                            this.colData[i] = null;
                            this.itemLists[i] = null;
                        }

                        this.colData = null;
                        this.itemLists = null;
                        this.digits = null;
                        this.optionFlags[this.screenState] = 0;
                        RecordStoreUtil.openStore("MS_Settings");
                        RecordStoreUtil.writeString("" + difficulty + "" + bestTime + "" + hud.language + "" + this.optionFlags[0] + ""
                                + this.optionFlags[1] + "" + this.optionFlags[2] + "" + this.optionFlags[3] + "" + controlMode);
                        RecordStoreUtil.closeStore();
                        System.gc();
                    }

                    if (messageId == -2) {
                        flagsOn = 0;
                        return;
                    }
                    // Restarts the current level after releasing its sprites and images.
                    if (messageId == -3) {
                        flagsOn = 0;
                        this.startFadeIn();
                        this.releaseMapSprites();
                        this.releaseLevelImages();
                        if (backgroundImage != null) {
                            backgroundImage = null;
                        }
                        this.startLevel(this.screenState, false, (byte) 0, this.currentLevel);
                        return;
                    }
                    // Leaves the level; whether or not a background image was held, control then
                    // reaches the return below.
                    if (messageId == -4) {
                        this.releaseMapSprites();
                        this.releaseLevelImages();
                        this.startFadeIn();
                        this.endLevel();
                        if (backgroundImage != null) {
                            backgroundImage = null;
                            return;
                        }
                    } else {
                        // 63 ('?') means no action was chosen
                        int action = 63;
                        int moveKey = 0;
                        // With the in-game menu open, GAME_A leaves the scripted mode and moves
                        // lastSlot to the last list index, while GAME_B only closes the menu.
                        if (dialogMode == readyMarker) {
                            if ((keyStates & 0x200) != 0) {
                                resetInput();
                                dialogMode = 0;
                                menuState2 = 0;
                                lastSlot = (byte) (this.itemLists.length - 1);
                                optionFlags[screenState] = 0;
                                return;
                            }
                            if ((keyStates & 0x400) != 0) {
                                resetInput();
                                dialogMode = 0;
                                return;
                            }
                        } else if ((keyStates & 4) != 0) {
                            action = 76;
                            moveKey = 1;
                        } else if ((keyStates & 2) != 0) {
                            action = 85;
                            moveKey = 1;
                        } else if ((keyStates & 0x40) != 0) {
                            action = 68;
                            moveKey = 1;
                        } else if ((keyStates & 0x20) != 0) {
                            action = 82;
                            moveKey = 1;
                        } else if (lastKeyCode == 35) {
                            action = 35;
                            moveKey = 1;
                        } else if ((keyStates & 0x100) != 0) {
                            if (markMode == 0) {
                                action = 70;
                            } else {
                                action = 48;
                            }
                        } else if ((keyStates & 0x200) != 0) {
                            action = 83;
                        } else {
                            // GAME_B opens the in-game menu only when no dialog is shown or
                            // waiting.
                            if ((keyStates & 0x400) != 0 && dialog == null && pendingMessage == null) {
                                resetInput();
                                dialogMode = readyMarker;
                                return;
                            }
                            // Keypad codes 42 and 48 become '*' and 'O'.
                            if (lastKeyCode == 42) {
                                action = 42;
                            } else if (lastKeyCode == 48) {
                                action = 79;
                            }
                        }
                        int foundIndex = -1;
                        // moveKey stays 1 only if every allowed entry is U, D, L, R or '0'. For
                        // example, entries 'U' and 'F' clear it, because 'F' is not a movement
                        // code.
                        if (digits != null) {
                            for (int index = 0; index < digits.size(); index++) {
                                char charValue = (Character) digits.elementAt(index);
                                moveKey &= charValue != 'U' && charValue != 'D' && charValue != 'L' && charValue != 'R'
                                        && charValue != '0' ? 0 : 1;
                            }
                            // The first matching entry is consumed unless it is '#', 'O' or '0',
                            // or cursorMode is 7, so those entries can be used again and again.
                            for (int index = 0; index < digits.size(); index++) {
                                if (((Character) digits.elementAt(index)).charValue() == action) {
                                    foundIndex = index;
                                    if (action != 35 && action != 79 && action != 48 && cursorMode != 7) {
                                        digits.removeElementAt(index);
                                    }
                                    break;
                                }
                            }
                        }
                        // A blocked, non-movement action shows the hint text for messageId, but
                        // only while some allowed entry is left. Any other blocked action is
                        // ignored.
                        if (foundIndex == -1 && moveKey == 0) {
                            if (foundIndex == -1 && messageId != -1 && dialog == null && action != 63 && digits != null && digits.size() > 0) {
                                pendingMessage = RecordStoreUtil.getMessage(messageId);
                                resetInput();
                                return;
                            }
                            // With no key at all, input is cleared and the game still advances by
                            // one processAction step.
                            if (action == 63) {
                                resetInput();
                                lastKeyCode = 0;
                                keyStates = 0;
                                processAction();
                            }
                        } else {
                            // After an allowed action, 'F', 'S' and '0' also clear input, so a
                            // held key does not fire twice.
                            processAction();
                            if (action != 63 && (action == 70 || action == 83 || action == 48)) {
                                resetInput();
                                lastKeyCode = 0;
                                keyStates = 0;
                                return;
                            }
                        }
                    }
                }
                return;
            }
            // Outside the scripted mode, every frame goes straight to processAction.
            processAction();
            return;
        }
    }

    // mode: 0 start, 1 reset, 2 toggle pause; returns the elapsed seconds
    private int updateTimer(int mode, int extra) {
        // While flagsOn is set, the timer is frozen at 0.
        if (flagsOn == readyMarker) {
            return 0;
        }
        // Mode 0 starts the clock only from the reset state. Later mode 0 calls just read the
        // time.
        if (mode == 0 && hintMode == 1) {
            elapsedSeconds = 0;
            startTime = System.currentTimeMillis();
            hintMode = 0;
        } else {
            if (mode == 1) {
                elapsedSeconds = 0;
                startTime = System.currentTimeMillis();
                hintMode = 1;
                return 0;
            }
            // The first toggle records the pause moment. The second shifts startTime by the paused
            // span: start 10000, pause 15000, resume 18000 gives startTime 13000, so at 20000 the
            // result is 7 plus offsetSeconds.
            if (mode == 2 && hintMode != 2) {
                pauseStart = System.currentTimeMillis();
                hintMode = 2;
            } else if (mode == 2 && hintMode == 2) {
                startTime += System.currentTimeMillis() - pauseStart;
                hintMode = 0;
            }
        }
        if (hintMode != 2 && hintMode != 1) {
            elapsedSeconds = (int) (System.currentTimeMillis() - startTime) / 1000 + offsetSeconds;
            lastSeconds = elapsedSeconds;
            return elapsedSeconds;
        }
        // While paused, the last running value is returned.
        return lastSeconds;
    }

    // half == 2 draws the upper half of the cursor, otherwise the lower half and advances its animation
    private void drawCursor(Graphics gfx, int x, int y, byte half) {
        // The cursor is hidden while the in-game menu is open.
        if (dialogMode == readyMarker) {
            return;
        }
        cursorSprite.setPosition(x, y - spriteOffset * 3);
        if (half == 2) {
            // The upper half takes the floor of half the height. The lower clip adds a row so odd
            // heights are fully covered: height 15 gives rows 0-6 above and 7-14 below.
            gfx.setClip(x, y - spriteOffset * 3, cursorSprite.getWidth(), cursorSprite.getHeight() >> 1);
        } else {
            gfx.setClip(x, y - spriteOffset * 3 + (cursorSprite.getHeight() >> 1), cursorSprite.getWidth(), (cursorSprite.getHeight() >> 1) + 1);
        }
        cursorSprite.paint(gfx);
        // Restores the full-screen clip so later drawing is not cut to the cursor.
        gfx.setClip(0, 0, screenWidth, screenHeight);
        if (half == 2) {
            return;
        }
        if (blinkToggles[0]) {
            blinkToggles[0] = !blinkToggles[0];
            return;
        }
        blinkToggles[0] = !blinkToggles[0];
        // The frame advances until the last one. From there it wraps back only when
        // frameDelays[frameIndexes[0]] is 1; otherwise it holds on the last frame.
        if (cursorSprite.getFrame() == cursorSprite.getFrameSequenceLength() - 1 && frameDelays[frameIndexes[0]] == 1
                || cursorSprite.getFrame() < cursorSprite.getFrameSequenceLength() - 1) {
            cursorSprite.nextFrame();
        }
    }

    /**
     * Clears every shared key field. Callers use it before returning so the same press is not
     * handled again.
     */
    public static void resetInput() {
        keyStates = 0;
        tempFlags = 0;
        extraFlags = 0;
        lastRepeat = 0;
        lastKeyCode = 0;
    }

    private static void showDialog() {
        if (pendingMessage != null) {
            // The dialog is 25 pixels narrower than the screen and centred: 208 gives width 183
            // and left 12. Its height fits four lines at font height plus 3, using font2 when
            // bitmapFont is null.
            int width = screenWidth - 25;
            int top = 0;
            int height;
            if (bitmapFont != null) {
                height = 4 * (bitmapFont.getHeight() + 3);
            } else {
                height = 4 * (font2.getHeight() + 3);
            }
            int left = (screenWidth - width) / 2;
            // Clears input so the key that led to the message does not pass into the new dialog.
            resetInput();
            dialog = new Dialog(pendingMessage, left, 23, width, height, 2, 2, 2, 4608, bitmapFont);
            // Clearing the queue means each message opens exactly one dialog.
            pendingMessage = null;
            dialogState = readyMarker;
        }
    }
}
