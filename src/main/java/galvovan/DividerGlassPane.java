package galvovan;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;

import javax.swing.JPanel;

/**
 * Shows a shaded vertical line at a given position.
 *
 */
public class DividerGlassPane extends JPanel {

	private int mDividerLocation;

	public DividerGlassPane() {
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		setDoubleBuffered(true);
	}

	/**
	 * Set the divider location and repaint the area between the old and the
	 * new location.
	 * 
	 * @param aLocation the new x position of the divider
	 */
	public void setDividerLocation(int aLocation) {
		Rectangle rect;
		// Repaints the band between the old and new x, widened by 3 px on each side so the 3 px
		// stroke is fully erased and redrawn. Moving from 100 to 150 repaints x 97 with width 56.
		if (aLocation > mDividerLocation) {
			rect = new Rectangle(mDividerLocation - 3, 0, aLocation - mDividerLocation + 6, getHeight());
		} else {
			rect = new Rectangle(aLocation - 3, 0, mDividerLocation - aLocation + 6, getHeight());
		}
		mDividerLocation = aLocation;
		repaint(rect);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		g2.setColor(Color.BLACK);
		// Runs from y 28 to 10 px above the bottom edge. Dashes are 10 px on and 10 px off, drawn
		// at 20% opacity.
		Shape line = new Line2D.Double(mDividerLocation, 28, mDividerLocation, getHeight() - 10);
		g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 10f, new float[] { 10f }, 0f));
		g2.draw(line);
		// Restores full opacity and turns antialiasing off for later painting on the same
		// Graphics.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	}
}
