package se.pelrabex.list.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.border.Border;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.View;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Border that draws line numbers left of the text component that it is attached to.
 * It's illegal to paint the border unless it's attached to a JTextComponent.
 */

public class LineNumberBorder implements Border {

	private Font FONT = Font.getFont("Monospaced");
	private int INSET_LEFT = 30;
	private int SPACE_TO_TEXT = 5;
	
	private Paint FG;
	private Paint BG;
	private Paint THIN;
	
	public LineNumberBorder() {
		BG = new Color(240,240,240);
		FG = Color.BLACK;
		THIN = UIColorScheme.MAIN_COLOR_MEDIUM;
	}
	
	public LineNumberBorder(Paint bgPaint, Paint fgPaint, Paint thinBorderPaint ) {
		BG = bgPaint;
		FG = fgPaint;
		THIN = thinBorderPaint;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, 
			int width, int height) {
		if(c instanceof JTextComponent)  {
			JTextComponent textComp = (JTextComponent)c;
			int rows = getNumRows(textComp);
			Graphics2D g2 = (Graphics2D)g;

			g2.setPaint(BG);
			g2.setStroke(new BasicStroke(INSET_LEFT));
			// A stroke INSET_LEFT wide, centred at INSET_LEFT/2, fills the strip from x to x +
			// INSET_LEFT, so a width of 30 covers 0 to 30.
			g2.drawLine(x + INSET_LEFT/2, y, x + INSET_LEFT/2, y + height);
			
			g2.setPaint(THIN);
			g2.setStroke(new BasicStroke(1));
			// One-pixel separator along the right edge of the strip.
			g2.drawLine(x + INSET_LEFT, y, x + INSET_LEFT, y + height);
			
			g2.setPaint(FG);
			g2.setFont(FONT);
			int rowHeight = textComp.getFontMetrics(textComp.getFont()).getHeight();
			// The first baseline sits one ascent below the top, and each later number moves down
			// one line height so it lines up with its row.
			int vertPos = y + textComp.getFontMetrics(textComp.getFont()).getAscent();
			for (int i = 1; i <= rows; i++)  {
				g2.drawString(Integer.valueOf(i).toString(), x, vertPos);
				vertPos += rowHeight;
			}
		} else {
			throw new IllegalArgumentException(
			"This border is only applicable on JTextComponents.");
		}
	}

	public Insets getBorderInsets(Component c) {
		if(c instanceof JTextComponent) {
			JTextComponent textComp = (JTextComponent)c;
			// Text starts after the strip plus the gap, at 30 + 5 = 35 pixels.
			return new Insets(0,INSET_LEFT+SPACE_TO_TEXT,0,0);
		} else {
			throw new IllegalArgumentException(
			"This border is only applicable on JTextComponents.");
		}
	}

	public boolean isBorderOpaque() {
		return true;
	}

	/**
	 * Get the number of rows in the text component.
	 * Accounts for wrapping.
	 */
	private int getNumRows(JTextComponent c) {
		//Works only if all paragraphs are straight childs of the View c.getUI().getRootView(c). 
		View rootView = c.getUI().getRootView(c).getView(0);
		if(rootView instanceof PlainView) {
			int compHeight = c.getHeight();
			int lineHieght = c.getFontMetrics(c.getFont()).getHeight();
			// A PlainView does not wrap, so the row count comes from the component height. A
			// height of 160 with 16-pixel lines gives 10 numbers, even past the last line of text.
			return compHeight/lineHieght;
		}
		int cnt = rootView.getViewCount();
		int rowCount = 0;
		for (int paragraphIndex = 0; paragraphIndex < cnt; paragraphIndex++) {
			View paragraphView = rootView.getView(paragraphIndex);
			// Each child of a paragraph view is one wrapped row; a paragraph view without
			// children, such as a wrapped line, gives its rows through its preferred height.
			int paragraphRows = paragraphView.getViewCount();
			if (paragraphRows == 0) {
				paragraphRows = (int) (paragraphView.getPreferredSpan(View.Y_AXIS)
						/ c.getFontMetrics(c.getFont()).getHeight());
			}
			rowCount += paragraphRows;
		}
		return rowCount;
	}
}
