/*
 * Paints a small information icon at the lower-right corner of each visible vertex whose symbol
 * carries documents, attributes or extension documents. The controller supplies both the visible
 * vertices and the current selection, and paint asks isDecorated about each vertex in turn. The
 * decorator ignores mouse and key input, never reports hovering and always reports itself active,
 * so painting is its only effect. ModelingViewSettings lists this decorator's UUID among those it
 * gives no checkbox.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Composite;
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
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;

/**
 * Mark vertices which have some attributes or documents.
 * 
 */
public class InfoDecorator implements ViewDecorator {

	private final DefaultModelingController controller;

	/**
	 * Loaded once in the constructor and reused for every painted vertex.
	 */
	private final Icon icon;

	public InfoDecorator(final DefaultModelingController controller) {
		this.controller = controller;
		this.icon = new ImageIcon(URLS.createURL("icon:16/information_white.png"));
	}

	@Override
	public UUID getUUID() {
		return UUID.fromString("4ebe1a80-f3c5-4e76-b086-3bac76f76a4f");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle()
		        .getString("InfoDecorator.name");
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	public void setModelingRules(final List<ModelingRules> modelingRules) {
	}

	@Override
	public Cursor getCursor(final Point p) {
		return null;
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
				// The icon sits 11 px left of the right edge and 12 px above the bottom edge; for
				// bounds (100, 50, 80, 40) it is drawn at (169, 78).
				final int x = (int) (bounds.getX() + bounds.getWidth() - 11);
				final int y = (int) (bounds.getY() + bounds.getHeight() - 12d);
				// The previous composite is saved and restored after painting, so the 0.8 alpha
				// does not carry over to whatever is drawn next with the same Graphics2D.
				final Composite c = g.getComposite();
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				        0.8f));
				this.icon.paintIcon(null, g, x, y);
				g.setComposite(c);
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

	/**
	 * Selected vertices and TEXT vertices are never marked. Any non-empty extension document list
	 * marks the vertex at once; otherwise it is marked when it has at least one document or
	 * attribute.
	 */
	private boolean isDecorated(final MTCompleteVertex vertex) {
		// Ignore selected vertices
		if (this.controller.getSelectionModel().getCurrentSelection().getVertices()
		        .contains(vertex)) {
			return false;
		}

		// Ignore text
		if (vertex.getType().getID().equals("TEXT")) {
			return false;
		}

		for (final String string : vertex.getSymbol().getExtensionDocumentProviders()) {
			if (!vertex.getSymbol().getExtensionDocuments(string)
			        .isEmpty()) {
				return true;
			}
		}

		if (vertex.getSymbol().getDocuments().isEmpty()
		        && vertex.getSymbol().getAttributes().isEmpty()) {
			return false;
		}
		return true;
	}
}
