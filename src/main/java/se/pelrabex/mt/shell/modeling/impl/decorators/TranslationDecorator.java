/*
 * Marks visible vertices and edges whose text lacks a translation into the model's current
 * language. paint takes the visible vertices and then the visible edges from the controller's
 * model, and draws one shared icon for each element that isDecorated accepts. The icon goes at a
 * vertex's top-right corner, or beside the midpoint of an edge's first segment. Like the other
 * view decorators it takes no input and is always active; ModelingViewSettings hides its checkbox
 * when only one language is current.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;

public class TranslationDecorator implements ViewDecorator {

	private final DefaultModelingController controller;

	private final Icon icon;

	public TranslationDecorator(final DefaultModelingController controller) {
		this.controller = controller;
		this.icon = new ImageIcon(URLS.createURL("icon:o16/environment_filled.png"));
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("e717901f-0285-4f4e-b58b-94800fddc3a2");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle()
		        .getString("TranslationDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return this.icon;
	}

	@Override
	public Cursor getCursor(final Point p) {
		return null;
	}

	@Override
	public void setModelingRules(final List<ModelingRules> modelingRules) {
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isHovering(final MTCompleteVertex vertex) {
		return false;
	}

	@Override
	public void mouseMoved(final Point p) {
	}

	@Override
	public boolean mousePressed(final Point p) {
		return false;
	}

	@Override
	public void mouseReleased(final Point p) {
	}

	@Override
	public boolean keyPressed(final KeyEvent e) {
		return false;
	}

	@Override
	public void paint(final Graphics2D g) {
		for (final MTCompleteVertex vertex : this.controller.getModel().getVisibleVertices()) {
			if (this.isDecorated(vertex)) {
				final Rectangle bounds = vertex.getBounds();
				// The 16 px icon is placed flush with the right edge and the top of the vertex
				// bounds.
				final int x = (int) (bounds.getX() + bounds.getWidth() - 16);
				final int y = (int) bounds.getY();
				this.icon.paintIcon(null, g, x, y);
			}
		}
		for (final MTCompleteEdge edge : this.controller.getModel().getVisibleEdges()) {
			if (this.isDecorated(edge)) {
				final List<Point> points = edge.getPath().getControlPoints();
				// An edge needs at least two control points to define its first segment; a null or
				// shorter path gets no icon.
				if (points != null && points.size() > 1) {
					final Point p1 = points.get(0);
					final Point p2 = points.get(1);
					int x, y;
					// Equal x means a vertical first segment, so the icon goes 8 px left of it and
					// 8 px below the segment midpoint; for p1 (10, 100) and p2 (10, 40) it is
					// drawn at (2, 78). Otherwise the segment is treated as horizontal and the
					// icon goes 8 px above it and 8 px right of the midpoint.
					if (p1.x == p2.x) {
						x = p1.x - 8;
						if (p1.y < p2.y) {
							y = p1.y + (p2.y - p1.y) / 2 + 8;
						}
						else {
							y = p2.y + (p1.y - p2.y) / 2 + 8;
						}
					}
					else {
						y = p1.y - 8;
						if (p1.x < p2.x) {
							x = p1.x + (p2.x - p1.x) / 2 + 8;
						}
						else {
							x = p2.x + (p1.x - p2.x) / 2 + 8;
						}
					}
					this.icon.paintIcon(null, g, x, y);
				}
			}
		}
	}

	@Override
	public void setIconFactory(final DrawableIconFactory iconFactory) {
	}

	@Override
	public void setLookAndFeels(final List<ModelingLookAndFeel> lafs) {
	}

	@Override
	public void stopHover() {
	}

	private boolean isDecorated(final MTCompleteVertex vertex) {
		// TEXT vertices and single-language models are never marked. Otherwise a vertex is marked
		// when its symbol is not translated into the current language.
		return !vertex.getType()
		        .getID()
		        .equals("TEXT")
		        && this.controller.getModel().getLanguages().size() > 1
		        && !vertex.getSymbol()
		                .isTranslated(this.controller.getModel().getLanguage());
	}

	private boolean isDecorated(final MTCompleteEdge edge) {
		boolean hasText = false;
		// An edge is marked only if its title in a default language is non-empty and it is not
		// translated into the current language. With several default languages, the last one
		// checked decides hasText.
		for (final MTLanguage lang : this.controller.getModel().getLanguages()) {
			if (lang.isDefaultLanguage()) {
				final String txt = edge.getTitle(lang);
				hasText = txt != null && !txt.isEmpty();
			}
		}
		return hasText
		        && !edge.isTranslated(this.controller.getModel().getLanguage());
	}
}
