/*
 * Word-wraps a string into lines at construction and paints them as a box that scrolls one line at
 * a time. Each paint recomputes how many lines fit and how many scroll positions exist, then draws
 * the frame, the visible lines, and either a scrollbar or arrows with a prompt, depending on the
 * style flags. It also advances the slide-and-grow opening or closing animation. handleInput and
 * the private scroll methods move scrollIndex within the pageCount that paint last computed, and
 * dismiss starts the close. paint returns true once the box has closed.
 */
package unnamed;

import SoldaLin.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextBox {
    public int posX;
    /**
     * Slide destination for the animated style; posX starts at -width and moves toward this.
     */
    public int targetX;
    public int posY;
    /**
     * Top of the full box; while the animated box grows or shrinks, posY stays centred on baseY +
     * maxHeight/2.
     */
    public int baseY;
    public int width;
    public int height;
    public int maxHeight;
    public int scrollBarWidth = 6;
    public int arrowSize = 10;
    public int gap = 5;
    public int paddingLeft;
    public int paddingTop;
    public int paddingBottom;
    public int lineCount;
    private int visibleLines;
    /**
     * Number of scroll positions, set only by paint, so it stays 0 until the first paint.
     */
    private int pageCount;
    /**
     * First line shown; ranges from 0 to pageCount-1.
     */
    private int scrollIndex;
    public boolean closed;
    public Vector lines;
    private Vector tokens;
    /**
     * handleInput ignores all keys while this is positive; the constructor sets it to 0.
     */
    private long holdTime;
    public static int backgroundColor;
    private boolean animated;
    private boolean scrolling;
    private boolean compact;
    private boolean centered;
    private boolean fixed;
    private long blinkTime;
    /**
     * Drives the blinking scroll arrows and prompt: on for 1000 ms, off for 500 ms.
     */
    private boolean blinkOn;
    public boolean dismissed;
    public TextRenderer renderer;
    public Font font;

    // ---- Lifecycle ----
    public ScrollableTextBox(String text, int x, int y, int w, int maxH, int padLeft, int padTop, int padBottom, int flags, TextRenderer renderer) {
        this.scrollIndex = 0;
        this.lines = new Vector(1, 1);
        this.tokens = new Vector();
        this.blinkOn = true;
        this.dismissed = false;
        this.renderer = null;
        this.renderer = renderer;
        this.font = Font.getFont(0, 1, 0);
        this.animated = false;
        this.scrolling = false;
        this.compact = false;
        // style flags: 0x100 compact, 0x80 centered, 0x200 scrolling, 0x800 animated, 0x400 fixed height
        if ((flags & 0x100) > 0) {
            this.compact = true;
        }
        if ((flags & 0x80) > 0) {
            this.centered = true;
        }
        if ((flags & 0x200) > 0) {
            this.scrolling = true;
        }
        if ((flags & 0x800) > 0) {
            this.animated = true;
        }
        if ((flags & 0x400) > 0) {
            this.fixed = true;
        }
        if (this.animated) {
            // The animated style starts offscreen to the left with zero height and grows to maxH
            // later in paint.
            this.posY = (maxH - y) / 2 + y;
            this.baseY = y;
            this.width = w;
            this.posX = -this.width;
            this.targetX = x;
            this.height = 0;
            this.maxHeight = maxH;
        } else {
            this.posY = y;
            this.baseY = y;
            this.width = w;
            this.posX = x;
            this.targetX = x;
            this.height = maxH;
            this.maxHeight = maxH;
        }
        // Each padding gets 3 extra pixels, so zero arguments still leave a margin.
        this.paddingLeft = padLeft + 3;
        this.paddingTop = padTop + 3;
        this.paddingBottom = padBottom + 3;
        this.scrollIndex = 0;
        this.layoutText(text);
        this.closed = false;
        this.holdTime = 0L;
    }

    /**
     * Clamping at the last position also forces the blink on and restarts its timer. With
     * pageCount still 0 the index falls back to 0.
     */
    private void scrollDown() {
        ++this.scrollIndex;
        if (this.scrollIndex >= this.pageCount) {
            this.scrollIndex = Math.max(this.pageCount - 1, 0);
            this.blinkOn = true;
            this.blinkTime = System.currentTimeMillis();
        }
    }

    private void scrollUp() {
        --this.scrollIndex;
        if (this.scrollIndex <= 0) {
            this.scrollIndex = 0;
        }
    }

    /**
     * Removes every '|' and '[' so line-break markers never reach the screen.
     */
    private static String stripMarkers(String text) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != '|' && text.charAt(i) != '[') {
                buf.append(text.charAt(i));
            }
        }
        return buf.toString();
    }

    /**
     * Empties and drops both vectors. paint reads lines unless closed is set, so this belongs
     * after the box has closed.
     */
    public final void release() {
        if (this.lines != null) {
            this.lines.removeAllElements();
            this.lines.trimToSize();
            this.lines = null;
        }
        if (this.tokens != null) {
            this.tokens.removeAllElements();
            this.tokens.trimToSize();
            this.tokens = null;
        }
        JAmain.Systemgc();
    }

    /**
     * Tokens keep their trailing space and any marker, e.g. "ab|cd " becomes "ab|" then "cd ".
     * With no renderer, no width test runs and only markers break lines. Empty text yields no
     * lines, so lineCount is 0.
     */
    private void layoutText(String text) {
        this.lines.removeAllElements();
        this.lines.setSize(0);
        this.tokens.removeAllElements();
        this.tokens.setSize(0);
        int pos = 0;
        int tokStart = 0;
        // split into words at spaces, then split each word after every '|' or '[' marker
        while (pos != -1) {
            String word;
            if ((pos = text.indexOf(" ", tokStart)) != -1) {
                word = text.substring(tokStart, pos + 1);
            } else {
                word = text.substring(tokStart);
            }
            int markPos = 0;
            int tokEnd = 0;
            while (markPos != -1) {
                if ((markPos = word.indexOf("|", tokEnd)) != -1) {
                    tokens.addElement(word.substring(tokEnd, markPos + 1));
                } else {
                    markPos = word.indexOf("[", tokEnd);
                    if (markPos != -1) {
                        tokens.addElement(word.substring(tokEnd, markPos + 1));
                    } else {
                        tokens.addElement(word.substring(tokEnd));
                    }
                }
                tokEnd = markPos + 1;
            }
            tokStart = pos + 1;
        }
        this.tokens.size();
        StringBuffer sb = new StringBuffer();
        int lineMaxWidth = this.width - this.paddingLeft;
        String token;
        // Boxes that are neither compact nor scrolling reserve room for the scrollbar, e.g. width
        // 100 and paddingLeft 8 leave 92 - 8 = 84.
        if (!this.compact && !this.scrolling && !this.compact) {
            lineMaxWidth -= this.scrollBarWidth + 2;
        }
        for (int i = 0; i < this.tokens.size(); ++i) {
            token = (String)tokens.elementAt(i);
            String cleaned = stripMarkers(token);
            // paddingLeft is added again on top of the reduced limit. With limit 84, a 50-wide
            // line plus a 30-wide token gives 88 >= 84, so the line is flushed before the token is
            // appended.
            if (renderer != null && this.renderer.stringWidth(sb.toString()) + this.renderer.stringWidth(cleaned) + this.paddingLeft >= lineMaxWidth) {
                this.lines.addElement(sb.toString());
                sb.setLength(0);
            }
            sb.append(cleaned);
            // a token carrying a marker ends the current line
            if (token.indexOf("|", 0) != -1 || token.indexOf("[") != -1) {
                this.lines.addElement(sb.toString());
                sb.setLength(0);
            }
        }
        if (sb.length() > 0) {
            this.lines.addElement(sb.toString());
            sb.setLength(0);
        }
        this.lineCount = this.lines.size();
        this.tokens.removeAllElements();
        this.tokens.trimToSize();
    }

    public final boolean paint(Graphics g) {
        if (this.closed) {
            return true;
        }
        if (this.renderer != null) {
            // While the animated box is still growing, the height can give zero or fewer visible
            // lines.
            this.visibleLines = (this.height - (this.paddingTop + this.paddingBottom)) / renderer.lineHeight;
        } else {
            this.visibleLines = (this.height - (this.paddingTop + this.paddingBottom)) / this.font.getHeight();
        }
        if (!this.animated && this.visibleLines == 0) {
            ++this.visibleLines;
        }
        if (this.centered) {
            this.visibleLines = this.lineCount;
        }
        // One position per line of scroll, e.g. 10 lines with 4 visible give 7 positions (indices
        // 0 to 6).
        this.pageCount = this.lineCount + 1 - this.visibleLines;
        if (this.pageCount <= 0 || this.centered) {
            this.pageCount = 1;
        }
        int drawLineCount = this.lineCount;
        if (drawLineCount > this.visibleLines) {
            drawLineCount = this.visibleLines;
        }
        int arrowX = this.width;
        int boxHeight = this.height;
        int highlightColor = 12276992;
        int shadowColor = 5579264;
        int sideShadowColor = 14858388;
        int bgColor = 16742144;
        // When fewer lines exist than fit, the box shrinks to its content; the fixed style then
        // keeps that as height.
        if (renderer != null && drawLineCount < this.visibleLines) {
            boxHeight = renderer.lineHeight * drawLineCount + this.paddingBottom + this.paddingTop;
        } else if (renderer == null && drawLineCount < this.visibleLines) {
            boxHeight = this.font.getHeight() * drawLineCount + this.paddingBottom + this.paddingTop;
        }
        if (this.fixed) {
            this.height = boxHeight;
        }
        if (this.animated) {
            g.setColor(backgroundColor);
            g.fillRect(this.posX, this.posY, this.width, this.height);
        } else if (!this.animated && !this.compact && !this.fixed) {
            // The decorated frame gets one extra line of height, plus 2*gap+6 when full so the
            // text can be offset for the arrows.
            if (renderer != null) {
                boxHeight += renderer.lineHeight;
            } else {
                boxHeight += this.font.getHeight();
            }
            if (drawLineCount >= this.visibleLines) {
                boxHeight += 2 * this.gap + 6;
            }
            g.setColor(11292160);
            g.fillRoundRect(this.posX + arrowX - 6, this.posY - 3, 9, 6, 4, 4);
            g.setColor(shadowColor);
            g.fillRoundRect(this.posX - 3, this.posY, arrowX + 6, boxHeight + 3, 4, 4);
            g.drawLine(this.posX + arrowX - 1, this.posY, this.posX + arrowX + 2, this.posY);
            g.setColor(sideShadowColor);
            g.fillRoundRect(this.posX - 3, this.posY - 3, arrowX + 3, boxHeight + 3, 4, 4);
            g.drawLine(this.posX + arrowX - 1, this.posY - 3, this.posX + arrowX - 1, this.posY - 1);
            g.setColor(bgColor);
            g.fillRect(this.posX - 3, this.posY, 2, boxHeight);
            g.setColor(highlightColor);
            g.fillRoundRect(this.posX, this.posY, arrowX, boxHeight, 2, 2);
        }
        long now = System.currentTimeMillis();
        // The branches alternate the 500 ms off phase and the 1000 ms on phase.
        if (!this.blinkOn && now - this.blinkTime >= 500L) {
            this.blinkOn = true;
            this.blinkTime = now;
        } else if (this.blinkOn && now - this.blinkTime >= 1000L) {
            this.blinkOn = false;
            this.blinkTime = now;
        }
        int idx = 0;
        int lineHeight = 0;
        if (renderer != null) {
            lineHeight = renderer.lineHeight;
        } else {
            lineHeight = this.font.getHeight();
        }
        int centeredOffset = 0;
        int currentIdx = this.scrollIndex;
        int totalLines = this.lines.size();
        int textY = this.posY + this.paddingTop;
        // Shifts the text down to clear the up arrow drawn at posY+3 in the scrolling style.
        if (this.scrolling && drawLineCount >= this.visibleLines) {
            textY += 3 + this.gap;
        }
        String lineStr = null;
        // The bound on totalLines stops the loop at the end of the text when scrollIndex is near
        // the last position.
        for (int i = 0; i < drawLineCount && currentIdx + i < totalLines; ++i) {
            lineStr = (String)this.lines.elementAt(currentIdx + i);
            // Lines beginning with these prefixes are drawn with GameScreen.linkRenderer and skip
            // centring.
            if (!lineStr.startsWith("www") && !lineStr.startsWith("Mobilesu")) {
                if (renderer != null) {
                    if (this.centered) {
                        renderer.drawString(g, lineStr, this.posX + (this.width - renderer.stringWidth(lineStr)) / 2, textY + lineHeight * i);
                    } else {
                        renderer.drawString(g, lineStr, this.posX + this.paddingLeft, textY + lineHeight * i);
                    }
                } else {
                    g.setFont(this.font);
                    g.setColor(-1);
                    // Without a renderer, underscores are shown as spaces.
                    String drawn = lineStr.replace('_', ' ');
                    if (this.centered) {
                        g.drawString(drawn, this.posX + (this.width - this.font.stringWidth(drawn)) / 2, textY + lineHeight * i, 0);
                    } else {
                        g.drawString(drawn, this.posX + this.paddingLeft, textY + lineHeight * i, 0);
                    }
                }
            } else {
                GameScreen.linkRenderer.drawString(g, lineStr, this.posX + this.paddingLeft, textY + lineHeight * i);
            }
        }
        // A scrollbar appears only for the non-scrolling style when there is more than one
        // position.
        if (this.pageCount > 1 && !this.scrolling) {
            int thumbX = this.posX + this.width - this.scrollBarWidth - 2;
            int trackY = this.posY + this.paddingTop + this.scrollBarWidth;
            // The track excludes the two arrow squares, one scrollBarWidth each at top and bottom.
            int trackH = this.height - this.paddingTop - this.paddingBottom - (this.scrollBarWidth << 1);
            int sbStep = 0;
            g.setColor(0);
            g.drawRect(thumbX, trackY, this.scrollBarWidth, trackH);
            g.setColor(153);
            g.fillRect(thumbX + 1, trackY + 1, this.scrollBarWidth, trackH);
            // The thumb and arrows are drawn only once the box has reached full height.
            if (this.height == this.maxHeight) {
                // thumb step in 22.10 fixed point
                sbStep = (trackH - 2 << 10) / this.pageCount;
                g.setColor(6645093);
                g.drawRect(thumbX + 1, trackY + (this.scrollIndex * sbStep >> 10) + 1, this.scrollBarWidth - 1, (sbStep >> 10) + 1);
                g.setColor(16777215);
                g.fillRect(thumbX + 1, trackY + (this.scrollIndex * sbStep >> 10) + 1, this.scrollBarWidth - 1, (sbStep >> 10) + 1);
                g.setColor(0);
                g.drawRect(thumbX, trackY + trackH - 1, this.scrollBarWidth, this.scrollBarWidth);
                g.drawRect(thumbX, trackY - this.scrollBarWidth - 1, this.scrollBarWidth, this.scrollBarWidth);
                g.setColor(17561);
                g.drawRect(thumbX, trackY + trackH - 1, this.scrollBarWidth - 1, this.scrollBarWidth - 1);
                g.drawRect(thumbX, trackY - this.scrollBarWidth - 1, this.scrollBarWidth - 1, this.scrollBarWidth - 1);
                g.setColor(153);
                g.fillRect(thumbX + 1, trackY + trackH, this.scrollBarWidth - 1, this.scrollBarWidth - 1);
                g.fillRect(thumbX + 1, trackY - this.scrollBarWidth, this.scrollBarWidth - 1, this.scrollBarWidth - 1);
                // The down arrow lights only during the blink-on phase while more lines remain
                // below; the up arrow below does the same for lines above.
                if (this.blinkOn && this.scrollIndex < this.pageCount - 1) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawLine(thumbX + 1, trackY + trackH, thumbX + this.scrollBarWidth - 1, trackY + trackH);
                g.drawLine(thumbX + 2, trackY + trackH + 1, thumbX + this.scrollBarWidth - 2, trackY + trackH + 1);
                g.drawLine(thumbX + 2, trackY + trackH + 2, thumbX + this.scrollBarWidth - 2, trackY + trackH + 2);
                g.drawLine(thumbX + 3, trackY + trackH + 3, thumbX + 3, trackY + trackH + 3);
                if (this.blinkOn && this.scrollIndex > 0) {
                    g.setColor(16777215);
                } else {
                    g.setColor(0);
                }
                g.drawLine(thumbX + 1, trackY - 2, thumbX + this.scrollBarWidth - 1, trackY - 2);
                g.drawLine(thumbX + 2, trackY - 3, thumbX + this.scrollBarWidth - 2, trackY - 3);
                g.drawLine(thumbX + 2, trackY - 4, thumbX + this.scrollBarWidth - 2, trackY - 4);
                g.drawLine(thumbX + 3, trackY - 5, thumbX + 3, trackY - 5);
            }
        }
        // The scrolling style draws a separator above the bottom line and arrows centred
        // horizontally.
        if (this.scrolling && !this.fixed) {
            int indicatorX = this.posX + 3;
            int indicatorY = this.posY + boxHeight - lineHeight - 4;
            g.setColor(3085568);
            g.drawLine(indicatorX, indicatorY, indicatorX + this.width - 6, indicatorY);
            g.setColor(14923925);
            g.drawLine(indicatorX + 1, indicatorY + 2, indicatorX + this.width - 8, indicatorY + 2);
            // At the last position the text from ResourceLoader.getText(29) blinks in the bottom
            // line.
            if (this.blinkOn && this.scrollIndex >= this.pageCount - 1) {
                if (renderer != null) {
                    renderer.drawString(g, ResourceLoader.getText(29), this.posX + (arrowX - renderer.stringWidth(ResourceLoader.getText(29))) / 2, this.posY + boxHeight - renderer.lineHeight - 2);
                } else {
                    g.setFont(this.font);
                    g.setColor(-1);
                    g.drawString(ResourceLoader.getText(29), this.posX + (arrowX - this.font.stringWidth(ResourceLoader.getText(29))) / 2, this.posY + boxHeight - this.font.getHeight() - 2, 0);
                }
            }
            g.setColor(16777215);
            int arrowDrawX = this.posX + (arrowX - this.arrowSize + 2 >> 1);
            int arrowDrawY = this.posY + 3;
            if (this.scrollIndex > 0 && this.blinkOn) {
                g.fillTriangle(arrowDrawX, arrowDrawY + this.gap + 1, arrowDrawX + this.arrowSize + 2, arrowDrawY + this.gap + 1, arrowDrawX + (this.arrowSize + 2 >> 1), arrowDrawY);
            }
            arrowDrawX = this.posX + (arrowX - this.arrowSize >> 1);
            // Places the down arrow just below the text area of drawLineCount lines.
            arrowDrawY += this.gap + this.paddingTop + drawLineCount * lineHeight + this.paddingBottom;
            if (this.scrollIndex < this.pageCount - 1 && this.pageCount > 1 && this.blinkOn) {
                g.fillTriangle(arrowDrawX, arrowDrawY, arrowDrawX + this.arrowSize, arrowDrawY, arrowDrawX + (this.arrowSize >> 1), arrowDrawY + this.gap);
            }
        }
        // Each step covers half the remaining distance plus one, e.g. sliding from -100 to targetX
        // 20 takes 6 frames: -39, -9, 6, 14, 18, 20. Opening slides in first and then grows, while
        // closing shrinks to zero height and then slides right until posX reaches width.
        if (this.animated) {
            if (this.dismissed) {
                if (this.height > 0) {
                    this.height -= (this.height / 2 + 1);
                    if (this.height <= 0) {
                        this.height = 0;
                    }
                    this.posY = this.baseY + (this.maxHeight - this.height) / 2;
                } else if (this.posX < this.width + 20) {
                    this.posX += (this.width - this.posX) / 2 + 1;
                    if (this.posX >= this.width) {
                        this.closed = true;
                    }
                }
            } else if (this.posX < this.targetX) {
                this.posX += (this.targetX - this.posX) / 2 + 1;
                if (this.posX >= this.targetX) {
                    this.posX = this.targetX;
                }
            } else if (this.height < this.maxHeight) {
                this.height += (this.maxHeight - this.height) / 2 + 1;
                if (this.height >= this.maxHeight) {
                    this.height = this.maxHeight;
                }
                this.posY = this.baseY + (this.maxHeight - this.height) / 2;
            }
        } else if (this.dismissed) {
            this.closed = true;
        }
        return false;
    }

    /**
     * With bit 0x100, the scrolling style dismisses at its last position, and
     * GameScreen.onSelectKey runs either way. Bit 2 scrolls up and returns before bit 0x40 is
     * checked, so up wins when both are set.
     */
    public final void handleInput(int keyCode) {
        if (this.holdTime > 0L) {
            return;
        }
        if ((keyCode & 0x100) != 0) {
            if (this.scrolling && this.scrollIndex >= this.pageCount - 1) {
                this.dismiss();
            }
            GameScreen.onSelectKey();
        }
        if ((keyCode & 2) != 0) {
            this.scrollUp();
            return;
        }
        if ((keyCode & 0x40) != 0) {
            this.scrollDown();
        }
    }

    public final void dismiss() {
        this.dismissed = true;
    }

    static {
        // Fill colour shared by all boxes and used only by the animated style.
        backgroundColor = -16759655;
    }
}
