/*
 * Supplies a drawable for each vertex whose symbol has a non-blank prefix, showing the trimmed
 * prefix as small black text inside a light rounded box at the vertex's top edge. getDrawable
 * builds an inner PrefixDrawable whose text and outline geometry are fixed at construction from
 * the vertex bounds and a 10 pt Arial font. The renderer then reads two shapes from it. Edges get
 * no drawable, and whether the decorator can be hidden follows the profile's object identity
 * setting.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

public class PrefixDecorator implements ModelDecorator {

	@Override
	public UUID getUUID() {
		return UUID.fromString("5fedf160-1eda-11e3-8224-0800200c9a66");
	}

	@Override
	public String getName() {
		return Babel.getInstance().getLanguageBundle()
		        .getString("PrefixDecorator.name");
	}

	@Override
	public Icon getIcon() {
		try {
			return new ImageIcon(new URL("icon:o16/bookmark.png"));
		}
		catch (final MalformedURLException ex) {
			return null;
		}
	}

	public Drawable getDrawable(final MTCompleteEdge edge) {
		return null;
	}

	public Drawable getDrawable(final MTCompleteVertex vertex) {
		// A null, empty or whitespace-only prefix yields null, so no drawable is created for that
		// vertex.
		final String id = vertex.getSymbol()
		        .getPrefix();
		if (id != null && !id.trim()
		        .isEmpty()) {
			return new PrefixDrawable(vertex.getUUID(), vertex.getBounds(), id.trim(),
			        vertex.getModel()
			                .getTypeID(),
			        vertex.getSymbol()
			                .getTypeID());
		}
		return null;
	}

	private class PrefixDrawable implements Drawable {
		/**
		 * Shape index 0 is the rounded outline and index 1 the text rectangle; getShapeCount
		 * reports both.
		 */
		private final int SHAPE_OUTLINE = 0;
		private final int SHAPE_TEXT = 1;
		private final String uuid;
		private final Rectangle bounds;
		private final String prefix;
		private final Font font;
		private final Rectangle textBounds;
		private final RoundRectangle2D outline;

		public PrefixDrawable(final String uuid, final Rectangle bounds,
				final String prefix, final String modelType, final String symbolType) {
			this.uuid = uuid;
			this.bounds = bounds;
			this.prefix = prefix;
			this.font = new Font("Arial", Font.PLAIN, 10);
			// Metrics come from a throwaway Canvas, so the text is measured once here. The shapes
			// ignore the bounds later passed to getShape and getOutline.
			final FontMetrics fm = new Canvas().getFontMetrics(this.font);
			final int textWidth = fm.stringWidth(this.prefix);
			final int textHeight = fm.getHeight();

			// Outside the two named model types the label is centred on the top edge and raised by
			// half its height plus 2 px; for bounds (100, 50, 80, 40) and text 20×12 it lands at
			// (130, 42). Inside them it sits at the top-right, at (162, 47) for the same numbers.
			if (!"INFORMATION_MODEL".equals(modelType)
			        && !"CONCEPT_MODEL".equals(modelType)) {
				this.textBounds = new Rectangle(bounds.x + (bounds.width - textWidth) / 2,
				        bounds.y - textHeight / 2 - 2, textWidth, textHeight);
			}
			else {
				this.textBounds = new Rectangle(bounds.x + bounds.width - textWidth + 2,
				        bounds.y - 3, textWidth, textHeight);
			}
			final int padding = 6;
			// The outline starts 4 px left of the text and ends 2 px right of it (6 px wider), is
			// 1 px taller, and has 4 px rounded corners.
			this.outline = new RoundRectangle2D.Double(this.textBounds.x - padding / 2 - 1,
			        this.textBounds.y, this.textBounds.width + padding,
			        this.textBounds.height + 1, 4, 4);

		}

		public String getId() {
			return "alias-drawable-" + this.uuid;
		}

		@Override
		public boolean isPaintTransformable(final PaintMode paintMode, final int index) {
			return false;
		}

		public Paint getPaint(final PaintMode paintMode, final int index,
				final Rectangle bounds) {
			switch (paintMode) {
			case FILL:
				// Only the outline is filled and stroked; text paint is black whatever the index.
				return index == this.SHAPE_OUTLINE ? new Color(250, 250, 250) : null;
			case STROKE:
				return index == this.SHAPE_OUTLINE ? new Color(170, 170, 170) : null;
			case TEXT:
				return Color.BLACK;
			}
			return null;
		}

		public boolean hasShadow() {
			return false;
		}

		@Override
		public int getShapeCount(final Rectangle bounds) {
			return 2;
		}

		@Override
		public Shape getOutline(final Rectangle bounds) {
			return this.outline;
		}

		@Override
		public Shape getShape(final int index, final Rectangle bounds) {
			return index == this.SHAPE_OUTLINE ? this.outline : this.textBounds;
		}

		@Override
		public boolean isBorder(final int index) {
			return false;
		}

		public boolean isFillImage(final int i) {
			return false;
		}

		public Stroke getStroke(final int index) {
			return index == this.SHAPE_OUTLINE ? new BasicStroke(1) : null;
		}

		@Override
		public BufferedImage getFillImage(final int i, final MTLanguage language) {
			return null;
		}

		public boolean hasText(final int index) {
			// Only index 1 carries text, so the outline is drawn without any.
			return index == this.SHAPE_TEXT;
		}

		public String getText(final int index, final MTLanguage language) {
			return this.prefix;
		}

		public Font getTextFont(final int index) {
			return this.font;
		}

		public TextDirection getTextDirection(final int index) {
			return TextDirection.HORIZONTAL;
		}

		public TextHorizontalAlign getTextHorizontalAlign(final int index) {
			return TextHorizontalAlign.CENTER;
		}

		public TextVerticalAlign getTextVerticalAlign(final int index) {
			return TextVerticalAlign.MIDDLE;
		}
	}

	@Override
	public boolean isHideable() {
		return ApplicationProfileDudemeister.instance()
		        .isUseObjectIdentity();
	}

}
