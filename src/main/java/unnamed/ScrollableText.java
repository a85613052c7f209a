/*
 * Wraps a string with '|' and '[' line markers into rows and paints them in a box that can slide
 * in, grow, scroll, blink its scroll hints and animate closed. The constructor reads option bits,
 * sets the starting geometry and calls wrapText once to fill lines and lineCount. Each paint call
 * derives visibleLines and scrollSteps from the current height, draws the frame, the text and
 * either a scrollbar or arrows, then advances the slide animation by one step. handleInput moves
 * scrollIndex within the scrollSteps computed by the last paint. close only sets closing; paint
 * finishes the close and returns true on the call after closed is set.
 */
package unnamed;

import SoldaLin.JAgamecanvas;
import SoldaLin.JAmain;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableText {

	/**
	 * When set, paint overwrites currentHeight every frame with the height that fits the rows
	 * shown, and the framed background and the arrow strip are skipped.
	 */
	private boolean autoHeight;

	/**
	 * Time of the last blink toggle in ms; with blinkOn it makes the scroll hints stay on for 1000
	 * ms and off for 500 ms.
	 */
	private long lastBlinkTime;

	private boolean blinkOn = true;
	
	
	/** Posición vertical superior de la caja */
	public int posY;

	/** Ancho de la caja (píxeles) */
	public int width;

	/** Altura actual de la caja (usada para animaciones) */
	public int currentHeight;
	/**
	 * Height the box grows to during slide-in; the scrollbar thumb and its arrows are drawn only
	 * while currentHeight equals it.
	 */
	public int fullHeight;

	/**
	 * Also reserved from the wrap width in wrapText for bordered boxes without arrows; changing it
	 * later does not rewrap the text.
	 */
	public int scrollbarWidth = 6;
	public int arrowSize = 10;
	
	/** Espaciado padding */
	public int padding = 5;
	/**
	 * Each of these three is the matching constructor margin plus 3 pixels.
	 */
	public int textLeft;
	public int paddingTop;
	public int paddingBottom;

	/** Cantidad de líneas */
	public int lineCount;

	/** Color de fondo */
	public static int bgColor = 0x99 | (0x44 << 8)
			| (0x00 << 16) | (255 << 24);

	/**
	 * Constructor principal.
	 *
	 * @param text Texto a mostrar (puede tener saltos '|' y resaltados '[')
	 * @param x Posición X objetivo (y también inicial si no hay slide-in)
	 * @param baseY Y base de la caja
	 * @param width Ancho total de la caja
	 * @param height Altura final cuando esté expandida
	 * @param borderLeft Margen izquierdo del texto
	 * @param borderTop Margen superior del texto
	 * @param borderBottom Margen inferior del texto
	 * @param flags Opciones de la caja (slide-in, flechas, sin borde, centrado, altura automática)
	 * @param textRenderer Renderer de texto bitmap o null para fallback Font
	 */
	public ScrollableText(String text, int x, int baseY, int width, int height,
			int borderLeft, int borderTop, int borderBottom, int flags,
			BitmapFont textRenderer)
	{
		// With a null renderer, measuring and drawing use the system Font, and wrapText then
		// breaks lines only at markers, never by width.
		renderer = textRenderer;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		slideIn = false;
		showArrows = false;
		this.noBorder=false;
		
		// Each bit is tested independently, so options combine; clear bits leave the defaults set
		// just above.
		if((flags & 0x100)>0)
			this.noBorder=true;
		if((flags & 0x80)>0)
			this.centerText=true;
		if((flags & 0x200)>0)
			showArrows=true;
		if((flags & 0x800)>0)
			slideIn = true;
		if((flags & 0x400)>0)
			autoHeight=true;

		if (slideIn) {
			// The slide-in box starts off-screen at -width with zero height. Example: baseY 40 and
			// height 120 give posY 80; once it grows, paint replaces posY with baseY + (fullHeight
			// - currentHeight) / 2.
			posY = baseY + ((height - baseY) / 2);// Punto medio entre baseY y height
			this.baseY =baseY;
			this.width = width;
			posX = 0 - this.width;
			targetX = x;
			currentHeight = 0;
		} else {
			// Without slide-in the box sits at its final place and full height from the first
			// frame.
			posY = baseY;
			this.baseY = baseY;
			this.width = width;
			posX = x;
			targetX = x;
			currentHeight = height;
		}
		
		fullHeight=height;
		
		textLeft=borderLeft+3;
		paddingTop=borderTop+3;
		paddingBottom=borderBottom+3;
		
		
		// wrapText must run after width, textLeft, noBorder and showArrows are set, because the
		// wrap width depends on them.
		scrollIndex = 0;
		wrapText(text);
		
		this.closed=false;
		this.blockedUntil=0;
	}

	/**
	 * Avanza el scroll vertical una línea.
	 */
	private void scrollDown() {
		// Clamps at scrollSteps - 1, the last start row paint allows; before the first paint
		// scrollSteps is 0, so the index stays 0. Hitting the end restarts the blink so the hint
		// shows at once.
		scrollIndex = scrollIndex + 1;
		if (scrollIndex >= scrollSteps) {
			scrollIndex = Math.max(scrollSteps - 1, 0);
			blinkOn=true;
			lastBlinkTime=System.currentTimeMillis();
		}
	}
	
	private void scrollUp()
	{
		scrollIndex = scrollIndex -1;
		if (scrollIndex <= 0)
			scrollIndex = 0;
	}

	/**
	 * Elimina los marcadores de salto ('|') y de resaltado ('[').
	 */
	private static String stripMarkers(final String text) {
		// Removes every '|' and '[' so markers are neither measured nor displayed.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != '|' && text.charAt(i) != '[') {
				sb.append(text.charAt(i));
			}
		}
		return sb.toString();
	}
	
	
	public BitmapFont renderer = null;
	/**
	 * One String per displayed row, filled by wrapText and read by paint; dispose sets it to null,
	 * so dispose must be the last call.
	 */
	public Vector lines = new Vector(1,1);

	private Vector tokens = new Vector();
	
	public final void dispose() {
		
		if (lines !=null)
		{
			lines.removeAllElements();
			lines.trimToSize();
			lines =null;
		}
		if (tokens!=null)
		{
			tokens.removeAllElements();
			tokens.trimToSize();
			tokens = null;
		}	
		JAmain.Systemgc();
	}

	
	/**
	 * First pass splits at spaces, keeping each word's trailing space, then cuts each word after
	 * every marker. Example: "ab|cd ef" gives tokens "ab|", "cd ", "ef" and then lines "ab" and
	 * "cd ef"; a '[' token likewise ends the current line.
	 */
	private void wrapText(final String text) {
		// Separación en tokens por espacios
		lines.removeAllElements();
		lines.setSize(0);
		
		tokens.removeAllElements();
		tokens.setSize(0);
		
		
		int pos2 = 0;
		int pos = 0;
		do {
			pos2 = text.indexOf(" ", pos);
			final String word = pos2 != -1 ? text.substring(pos, pos2 + 1)
					: text.substring(pos);
			int i2 = 0;
			int i;
			do {
				i = word.indexOf("|", i2);
				if (i != -1) {
					tokens.addElement(word.substring(i2, i + 1));
				}  else {
					i = word.indexOf("[", i2);
					if (i != -1) {
						tokens.addElement(word.substring(i2, i + 1));
					} else {
						tokens.addElement(word.substring(i2));
					}
				}
				i2 = i + 1;
			} while (i != -1);
			pos = pos2 + 1;
		} while (pos2 != -1);

		// Construcción de líneas a partir de los tokens anteriores
		int len = tokens.size();
		StringBuffer buff = new StringBuffer();
		// Example: width 200, textLeft 8 and scrollbar room 8 give 184; a token starts a new line
		// when line width + token width + 8 >= 184.
		int lineWidth = width - textLeft;
				if (!noBorder && !showArrows && !noBorder) {
			lineWidth -= (scrollbarWidth + 2);
			
		}
		for (int i = 0; i < tokens.size(); i++) {
			final String token = (String)tokens.elementAt(i);
			final String cleanToken = stripMarkers(token);

			// Division de palabras si excede el ancho
			if (renderer != null) {
				// The break happens before appending, so an over-wide token is never split and
				// goes on its own line; if the buffer is empty, an empty line is emitted first.
				if (renderer.stringWidth(buff.toString())
						+ renderer.stringWidth(cleanToken) +
						textLeft
							>= lineWidth) {
					lines.addElement(buff.toString());
					buff.setLength(0);
				}
			}
			buff.append(cleanToken);
			// A token holding a marker closes the line after its text is appended.
			if (token.indexOf("|", 0) != -1 || token.indexOf("[") != -1) {
				lines.addElement(buff.toString());
				buff.setLength(0);
			}
		}
		// Ultima línea si queda parcial
		if (buff.length() > 0) {
			lines.addElement(buff.toString());
			buff.setLength(0);
		}
		lineCount = lines.size();
		
		// Tokens are needed only while wrapping, so they are released here.
		tokens.removeAllElements();
		tokens.trimToSize();
	}

	

	/**
	 * handleInput ignores every key while this is above zero; the constructor sets it to 0.
	 */
	private long blockedUntil;

	/**
	 * Index of the first line drawn; valid range is 0 to scrollSteps - 1.
	 */
	private int scrollIndex = 0;

	private int visibleLines;

	/**
	 * Number of scroll positions, recomputed on each paint; 1 means no scrolling.
	 */
	private int scrollSteps;

	/**
	 * Dibuja la caja y maneja animación slide, scroll y texto.
	 *
	 * @param g Gráficos donde pintar
	 * @return true si la caja ya estaba cerrada (lista para eliminar)
	 */
	public final boolean paint(final Graphics g) {
		// A closed box draws nothing and reports true so the caller can drop it.
		if (closed)
			return true;
		// Líneas que caben en el alto actual
		if(this.renderer!=null)
			visibleLines=(currentHeight-(paddingTop+paddingBottom))/renderer.lineHeight;
			else
			visibleLines=(currentHeight-(paddingTop+paddingBottom))/font.getHeight();
		
		// Example: currentHeight 100, paddings 8 and 8, line height 14 give 84 / 14 = 6 lines. A
		// static box shorter than one line still shows one, and centred text shows all lines.
		if(!slideIn && visibleLines==0)
			visibleLines=visibleLines+1;
		
		if (this.centerText)
			visibleLines=this.lineCount;

		// Example: 10 lines with 6 visible give 5 steps, so scrollIndex runs from 0 to 4.
		scrollSteps = ((lineCount + 1) - visibleLines);
		if (scrollSteps <= 0 || this.centerText)
			scrollSteps = 1;

		final int rows = lineCount > visibleLines ? visibleLines : lineCount;
		final int color1 = 0xbb5500;
		final int color2 = 0x552200;
		final int color3 = 0xe2b894;
		final int color4 = 0xff7700;
		final int color5 = 0xffffff;
		final int color6 = 0x000099;
		final int color7 = 0x004499;
		final int color8 = 0x656565;
		final int nada = 0x000000;
		
		
		int dai = width;
		int daa;
		
		// When fewer rows exist than fit, the frame shrinks to them: 3 rows × 14 + 16 padding =
		// 58.
		daa= currentHeight;

		// Tamano Dinamico 
		if (renderer!=null && rows < visibleLines) {
			daa = ((rows * renderer.lineHeight) + paddingBottom + paddingTop);
		}
		else
			if (renderer==null && rows < visibleLines) 
			{
				daa = ((rows * font.getHeight()) + paddingBottom + paddingTop);
			}


		if (autoHeight)
			currentHeight = daa;

		if (slideIn) {
			g.setColor(ScrollableText.bgColor);
			g.fillRect(posX, posY, width,currentHeight);
		} else {
			
			// Adds one line height, plus 2*padding+6 when the text fills the box. The rounded
			// rects are layered in this order so that later fills overlap earlier ones.
			if (!slideIn && !noBorder && !autoHeight) {
				if (renderer!=null)
					daa+=renderer.lineHeight;
				else
					daa+=font.getHeight();
						
				if(rows >= visibleLines)
					daa += ((2*padding)+6);
				
				g.setColor(0xac4e00);
				g.fillRoundRect(posX + dai - 6, posY - 3, 9, 6, 4, 4);

				g.setColor(color2);
				g.fillRoundRect(posX - 3, posY, dai + 6, daa + 3, 4, 4);
				g.drawLine(posX + dai - 1, posY, posX + dai + 2, posY);

				g.setColor(color3);
				g.fillRoundRect(posX - 3, posY - 3, dai + 3, daa + 3, 4, 4);
				g.drawLine(posX + dai - 1, posY - 3, posX + dai - 1, posY - 1);

				g.setColor(color4);
				g.fillRect(posX - 3, posY, 2, daa);

				g.setColor(color1);
				g.fillRoundRect(posX, posY, dai, daa, 2, 2);
			}
		}

		final long now = System.currentTimeMillis();
		if (!blinkOn && now - lastBlinkTime >= 500) {
			blinkOn = true;
			lastBlinkTime = now;
		} else if (blinkOn && now - lastBlinkTime >= 1000) {
			blinkOn = false;
			lastBlinkTime = now;
		}

		int py = 0;

		int hf;
		if (renderer!=null)
		 hf =(int) renderer.lineHeight;
		else
			hf =font.getHeight();
		
		int start = 0;
		int end = 0;
		final int total = lines.size();
		// Lines scrollIndex to scrollIndex + rows - 1 are drawn; the loop also stops at the end of
		// lines.
		start = scrollIndex; // Se mueve a la par del scroll
		end = start + rows;
		py = posY + paddingTop;
		
		// Shifts the text down to leave room for the up arrow.
		if(showArrows && rows>=visibleLines)
			py += 3+padding;//moverlo para que pueda recibir las flechas al mostrar el texto
		
		
		if(start>total)
			start=total;
		if(end>total)
			end=total;

		String word = null;
		int dx;
		String xws;
		for (int i = 0; i < rows; i++) {
			if (start + i >= total)
				break;

			word = (String) lines.elementAt(start + i);
	
			// Lines with these prefixes are drawn with JAgamecanvas.font2 in place of the box
			// renderer, and they are never centred.
			if( word.startsWith("www") || word.startsWith("Mobilesu") )
			{
				JAgamecanvas.font2.drawString(g,	word, posX+textLeft, py +((hf * i))); 
				continue;
			}
		
			// Centred text is offset by half the spare width. The Font path turns '_' into spaces
			// before measuring; the renderer path draws the line unchanged.
			if (renderer!=null) {
				dx = posX + (centerText?((width - (int) renderer.stringWidth(word)) / 2):textLeft);
				renderer.drawString(g,
					word, dx, py +((hf * i)));
			} else {
				g.setFont(font);
				g.setColor(0xFFFFFF);
				word = word.replace('_', ' ');
				dx = posX + (centerText?((width - font.stringWidth(word)) / 2):textLeft);
				g.drawString(word, dx, py
					+((hf * i)), 0);
			}
		}
		
		//Dibujar scroll, cancelar si se usan flechas (es redundante)
		if( (scrollSteps > 1) && (!showArrows) )
		{
			final int width2= this.width;
			final int barX = posX  + width2 - scrollbarWidth - 2;
			final int barY = posY  + paddingTop + scrollbarWidth;
			final int barHeight = currentHeight -paddingTop-paddingBottom - (scrollbarWidth << 1);
			g.setColor(nada);
			g.drawRect(barX, barY, scrollbarWidth, barHeight);

			g.setColor(color6); // azul
			g.fillRect(barX + 1, barY + 1, scrollbarWidth, barHeight);

			if (currentHeight==fullHeight)
			{
				// 10-bit fixed point: barHeight 62 and 5 steps give (60 << 10) / 5 = 12288, so 12
				// px per step; scrollIndex 2 puts the thumb 24 px down, and the thumb is 13 px
				// tall.
				dx = ((barHeight - 2) << 10) / (scrollSteps);
				g.setColor(color8); // gris
				g.drawRect(barX + 1, barY + ((scrollIndex * dx) >> 10) + 1,
						(scrollbarWidth - 1), (dx >> 10) + 1);

				g.setColor(color5); // blanco
				g.fillRect(barX + 1, barY + ((scrollIndex * dx) >> 10) + 1,
						(scrollbarWidth - 1), (dx >> 10) + 1);

				g.setColor(nada);
				g.drawRect(barX, barY + barHeight - 1, scrollbarWidth,
						scrollbarWidth); // flecha abajo
				g.drawRect(barX, barY - scrollbarWidth - 1, scrollbarWidth,
						scrollbarWidth); // flecha arriba

				g.setColor(color7);
				g.drawRect(barX, barY + barHeight - 1, scrollbarWidth - 1,
						scrollbarWidth - 1);
				g.drawRect(barX, barY - scrollbarWidth - 1, scrollbarWidth - 1,
						scrollbarWidth - 1);

				g.setColor(color6); // azul
				g.fillRect(barX + 1, barY + barHeight, scrollbarWidth - 1,
						scrollbarWidth - 1);
				g.fillRect(barX + 1, barY - scrollbarWidth, scrollbarWidth - 1,
						scrollbarWidth - 1);

				// Each hint arrow blinks white only when scrolling that way is still possible;
				// otherwise it is black.
				if (blinkOn && scrollIndex < scrollSteps - 1) {
					g.setColor(color5); // blanco
				} else {
					g.setColor(nada);// negro
				}

				g.drawLine(barX + 1, barY + barHeight, barX + scrollbarWidth - 1, barY
						+ barHeight);
				g.drawLine(barX + 2, barY + barHeight + 1, barX + scrollbarWidth - 2, barY
						+ barHeight + 1);
				g.drawLine(barX + 2, barY + barHeight + 2, barX + scrollbarWidth - 2, barY
						+ barHeight + 2);
				g.drawLine(barX + 3, barY + barHeight + 3, barX + 3, barY + barHeight + 3);

				if (blinkOn && scrollIndex > 0) {
					g.setColor(color5); // blanco
				} else {
					g.setColor(nada);// negro
				}
				g.drawLine(barX + 1, barY - 2, barX + scrollbarWidth - 1, barY - 2);
				g.drawLine(barX + 2, barY - 3, barX + scrollbarWidth - 2, barY - 3);
				g.drawLine(barX + 2, barY - 4, barX + scrollbarWidth - 2, barY - 4);
				g.drawLine(barX + 3, barY - 5, barX + 3, barY - 5);
			}

		}
		
		

		// Draws a separator above the bottom strip. The prompt text shows while blinking at the
		// last scroll position; the up triangle shows when scrollIndex > 0, and the down triangle
		// when more lines are below.
		if(showArrows && !autoHeight)
		{
			dx=posX + 3;
			final int yww = posY+ daa - hf - 4;
			g.setColor(0x2f1500);
			g.drawLine(dx, yww, dx+ width-6, yww);
			g.setColor(0xe3b895);
			g.drawLine(dx+1, yww+2, dx+ width-8, yww+2);
			
			boolean drawm=  blinkOn && scrollIndex>=scrollSteps-1;
			if(drawm)
			{
				if(renderer!=null)
				{
					xws = Utils.getTableKey(29);
					renderer.drawString(g, xws,
							posX +(width-renderer.stringWidth(xws))/2, posY
							+ daa - 
							renderer.lineHeight-2);
				}
				else
				{
					g.setFont(font);
					g.setColor(0xFFFFFF);
					g.drawString(Utils.getTableKey(29), posX+(width-font.stringWidth(Utils.getTableKey(29)))/2,
							posY +  daa - font.getHeight()-2, 0);
				}
			}
			g.setColor(0xffffff);
			
			dx=posX + ((width -arrowSize+2)>>1);
			int dxx=posY+3;
			if(scrollIndex>0 && blinkOn)
				g.fillTriangle(dx, dxx+padding+1, dx + arrowSize+2, dxx+padding+1, dx + ((arrowSize+2)>>1), dxx);
			
			dx=posX + ((width-arrowSize)>>1);
			dxx=dxx+padding+paddingTop+(rows*hf)+paddingBottom;

			if(scrollIndex<scrollSteps-1 && scrollSteps >1 && blinkOn)
				g.fillTriangle(dx, dxx, dx + arrowSize, dxx, dx+ (arrowSize>>1), dxx+padding);
		}

		// Each frame covers half the remaining distance plus 1. Example: posX -200 toward 20 goes
		// -89, -34, -6, 8, 15, 18, 20. Only then does the height grow. Closing halves the height
		// to 0, then slides right until posX >= width.
		if (slideIn) {
			if (!closing) {
				if (posX < targetX) {
					posX = posX + ((targetX - posX) / 2) + 1;
					if (posX >= targetX) {
						posX = targetX;
					}
				} else {
					if (currentHeight < fullHeight) {
						currentHeight = currentHeight
								+ ((fullHeight - currentHeight) / 2) + 1;
						if (currentHeight >= fullHeight) {
							currentHeight = fullHeight;
						}
						posY = baseY + ((fullHeight - currentHeight) / 2);
					}
				}
			} else {
				if (currentHeight > 0) {
					currentHeight = currentHeight
							- ((currentHeight) / 2) - 1;
					if (currentHeight <= 0) {
						currentHeight = 0;
					}
					posY = baseY + ((fullHeight - currentHeight) / 2);
				} else {
					if (posX < (width + 20)) {
						posX = posX + ((width - posX) / 2) + 1;
						if (posX >= width) {
							closed = true;
						}
					}
				}

			}
		}
		else if (closing)
			closed =true;
		
		return false;
	}

	/**
	 * Método para que cada caja maneje la entrada de usuario.
	 *
	 * @param keyStates Estados de teclas pulsadas
	 */
	public final void handleInput(final int keyStates) {
		// The close bit only closes when arrows are on and the last scroll position is reached; it
		// always clears the input flags. The scroll-up bit is checked before the scroll-down bit,
		// so if both are set, only scrollUp runs.
		if (blockedUntil > 0)
			return;
	

		if ((keyStates & 0x100) != 0) {
			if(showArrows)
				if(scrollIndex>=scrollSteps-1)
					this.close();
				

			JAgamecanvas.clearInputFlags();
		}
		if ((keyStates & 2) != 0) {
			scrollUp();
			return;
		}
		if ((keyStates & 0x40) != 0) {
			scrollDown();
			return;
		}
		
	}
	
	/**
	 * Only sets a flag; paint must keep being called until it returns true for the close to
	 * finish.
	 */
	public final void close() {
		this.closing =true;
	}

	public boolean closing =false;

	public int baseY;

	/**
	 * These four flags are set only from the constructor's option bits.
	 */
	private boolean slideIn;//slide
	private boolean showArrows;
	private boolean noBorder;
	private boolean centerText;
	
	public boolean closed;
	public int posX;
	public int targetX;
	public Font font;

}
