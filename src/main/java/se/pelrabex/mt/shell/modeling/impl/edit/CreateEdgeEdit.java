/*
 * Undoable creation of one edge between two given vertices. save() uses the caller's control
 * points if there are at least two; otherwise it asks the router for defaults between the two
 * vertex outlines. It then adds the edge, lays its ends on the outlines, applies the optional
 * title, font, colour and arrow setting, and queues storing. The created edge is kept, so undo
 * queues its removal and redo reinserts that same object.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Joins two vertices of a model with a new edge; undo takes the edge away again.
 */
public class CreateEdgeEdit extends ModelingEdit {

    private static final long serialVersionUID = 1L;

    private final EdgeType edgeType;
    private final EdgeRouter router;
    private final MTCompleteVertex from;
    private final MTCompleteVertex to;
    /**
     * Copied in the constructor; null or fewer than two points makes save() use the router's
     * default points.
     */
    private final List<Point> controlPoints;
    private final String title;
    private final Font labelFont;
    private final Color labelColor;
    private final boolean hideArrow;
    /**
     * Set by save(), which must run before undo or redo use it.
     */
    private MTCompleteEdge edge;

    /**
     * @param title the title in the current language, null or empty for none
     * @param labelFont the label's font, null for the default
     * @param labelColor the label's colour, null for the default
     */
    public CreateEdgeEdit(DefaultModelingModel model, EdgeType edgeType, EdgeRouter router,
            MTCompleteVertex from, MTCompleteVertex to, List<Point> controlPoints, String title,
            Font labelFont, Color labelColor, boolean hideArrow, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.edgeType = edgeType;
        this.router = router;
        this.from = from;
        this.to = to;
        this.controlPoints = controlPoints == null ? null : new ArrayList<>(controlPoints);
        this.title = title;
        this.labelFont = labelFont;
        this.labelColor = labelColor;
        this.hideArrow = hideArrow;
    }

    /**
     * Null until save() has created the edge.
     */
    public MTCompleteEdge getEdge() {
        return edge;
    }

    @Override
    public void save() {
        List<Point> points = controlPoints;
        // A list with fewer than two points is treated like no list at all.
        if (points == null || points.size() < 2) {
            points = router.getDefaultControlPoints(outline(from), outline(to));
        }
        edge = getModel().getModelData().addEdge(edgeType, router, from, to, points);
        // The ends are laid on the outlines of the two vertices.
        edge.getPath().updateEndpoints(edge.getPath().getControlPoints(), outline(from), outline(to));
        // The title is set only in the current language; other languages get none.
        if (title != null && !title.isEmpty()) {
            edge.setTitle(getCurrentLanguage(), title);
        }
        if (labelFont != null) {
            edge.setLabelFont(labelFont);
        }
        if (labelColor != null) {
            edge.setLabelColor(labelColor);
        }
        // Only true is applied; false leaves the edge's own default.
        if (hideArrow) {
            edge.setHideArrows(true);
        }
        edge.queueSave(getExceptionHandler());
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        edge.queueRemove(getExceptionHandler());
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        // The same edge object returns with its points and settings as save() left them.
        getModel().getModelData().insertEdge(edge);
        edge.queueSave(getExceptionHandler());
        fireChange();
    }

    /**
     * @return the outline of a vertex; its bounds while no drawable service draws it
     */
    private static Shape outline(MTCompleteVertex vertex) {
        // The plain bounds rectangle serves as the shape when the vertex has no drawable.
        return vertex.getDrawable() == null ? vertex.getBounds()
                : vertex.getDrawable().getOutline(vertex.getBounds());
    }

    @Override
    protected int getChangeID() {
        return ModelingModelEvent.EDGES_CHANGED;
    }
}
