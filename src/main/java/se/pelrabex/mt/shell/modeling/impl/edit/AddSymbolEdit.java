/*
 * Undoable edit that places an existing symbol in the model as a new vertex with the given bounds,
 * optional label font and color, grid snapping, and default label bounds per language. It also
 * runs a look-and-feel place action, then queues the vertex for saving. Undo queues its removal;
 * redo reinserts the same vertex and saves it again.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Adds a symbol to a model.
 */
public class AddSymbolEdit extends ModelingEdit {

	private MTSymbol symbol;

	private Rectangle bounds;

	private Font font;

	private Color fontColor;

	private List<ModelingLookAndFeel> lafs;

	/**
	 * Created by save(); undo and redo reuse this object, so they rely on save() having run.
	 */
	private MTCompleteVertex vertex;

	public AddSymbolEdit(DefaultModelingModel model, MTSymbol existingSymbol,
			Rectangle bounds, Font font, Color fontColor,
			List<ModelingLookAndFeel> lafs, MTRemoteChangeHandler errorHandler) {
		super(model, null, errorHandler);
		this.bounds = bounds;
		this.font = font;
		this.fontColor = fontColor;
		this.symbol = existingSymbol;
		this.lafs = lafs;
	}

	public MTCompleteVertex getVertex() {
		return vertex;
	}

	@Override
	public void save() {
		try {
			// Placed at the origin first; the real position comes from the bounds set next.
			vertex = getModel().getModelData().addSymbol(symbol, new Point());
			vertex.setBounds(bounds);
			if (font != null) {
				vertex.setLabelFont(font);
			}
			if (fontColor != null) {
				vertex.setLabelColor(fontColor);
			}
			// Snapped after the bounds are applied, so the grid adjusts the requested position.
			if (getModel().getGrid().isOn()) {
				vertex.setBounds(getModel().getGrid().lockToGrid(
						vertex.getBounds()));
			}
			for (MTLanguage lang : getModel().getLanguages()) {
				vertex.setDefaultLabelBounds(lang);
			}
			// If findPrio yields no action, an empty runnable runs instead, so placement needs no
			// look-and-feel.
			ModelingLookAndFeel.findPrio(lafs, getModel().getModelType(), laf -> laf.getPlaceAction(vertex)
			).orElse(() -> {
			}).run();
			vertex.queueSave(getExceptionHandler());
		} catch (MTAccessException ex) {
			ExceptionHandler.show(ex);
		}
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		vertex.queueRemove(getExceptionHandler());
		fireChange();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		// Reinserts the same vertex object, so the bounds and labels set in save() come back as
		// well.
		getModel().getModelData().insertVertex(vertex);
		vertex.queueSave(getExceptionHandler());
		fireChange();
	}

}
