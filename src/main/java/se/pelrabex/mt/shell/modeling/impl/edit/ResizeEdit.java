/*
 * Undoable resize driven by a drag. In a label selection, the constructor records only the labels
 * of unfrozen vertices and of edges that have labels. Otherwise it records the resizable vertices,
 * all of their edges, their bounds, their labels in every language and the edge control points.
 * Every resize(offset) works from those recorded values, so offsets never add up, and isValid
 * stops any step that would go below MINIMUM_SIZE or outside the model. save() records the final
 * state; undo and redo replay the old or new state and queue saving. resetOldValues restores the
 * start without storing.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Resizes the selected vertices by dragging one of their handles, and lays the ends of their
 * edges on the new outlines; in a label selection it resizes the labels of the selected vertices
 * and edges in the current language instead. Like a move, every resize() call measures the offset
 * from where the drag started.
 */
public class ResizeEdit extends ModelingEdit {

    private static final long serialVersionUID = 1L;

    /** The smallest width and height a vertex can be resized to. */
    public static final int MINIMUM_SIZE = 10;

    private final ModelingModel.Direction direction;
    private final boolean proportional;
    private final boolean fromCenter;
    /**
     * Empty in a label selection, so all vertex and edge work is skipped there.
     */
    private final List<MTCompleteVertex> vertices = new ArrayList<>();
    /**
     * A set, so an edge joining two resized vertices is updated and saved only once.
     */
    private final Set<MTCompleteEdge> edges = new LinkedHashSet<>();
    private final Map<MTCompleteVertex, State> oldStates = new HashMap<>();
    private final Map<MTCompleteVertex, State> newStates = new HashMap<>();
    private final Map<MTCompleteEdge, List<Point>> oldPoints = new HashMap<>();
    private final Map<MTCompleteEdge, List<Point>> newPoints = new HashMap<>();
    /**
     * Keys are vertices or edges; this map is only filled in a label selection.
     */
    private final Map<Object, Rectangle> oldLabels = new HashMap<>();
    private final Map<Object, Rectangle> newLabels = new HashMap<>();

    public ResizeEdit(DefaultModelingModel model, Selection selection,
            ModelingModel.Direction direction, boolean proportional, boolean fromCenter,
            MTRemoteChangeHandler errorHandler) {
        super(model, selection, errorHandler);
        this.direction = direction;
        this.proportional = proportional;
        this.fromCenter = fromCenter;
        // Label mode returns early, so storeValues never runs and the vertex and edge maps stay
        // empty.
        if (selection.isLabelSelection()) {
            for (MTCompleteVertex vertex : selection.getVertices()) {
                // Frozen vertices keep their labels. Edges have no such check, only a non-null
                // label.
                if (vertex.getLabelBounds() != null && !vertex.isFrozen()) {
                    oldLabels.put(vertex, new Rectangle(vertex.getLabelBounds()));
                }
            }
            for (MTCompleteEdge edge : selection.getEdges()) {
                if (edge.getLabelBounds() != null) {
                    oldLabels.put(edge, new Rectangle(edge.getLabelBounds()));
                }
            }
            return;
        }
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (model.isResizable(vertex)) {
                vertices.add(vertex);
                edges.addAll(vertex.getInEdges());
                edges.addAll(vertex.getOutEdges());
            }
        }
        storeValues(oldStates, oldPoints);
    }

    /**
     * @param offset how far the handle has been dragged since the resize started
     * @return the bounds each vertex gets for that offset
     */
    public Map<MTCompleteVertex, Rectangle> computeBounds(Point offset) {
        Map<MTCompleteVertex, Rectangle> result = new HashMap<>();
        for (MTCompleteVertex vertex : vertices) {
            // Always measured from the bounds at the start of the drag, so offset is the total
            // movement.
            Rectangle old = oldStates.get(vertex).bounds;
            result.put(vertex, resized(old, offset,
                    proportional || vertex.isLockedProportions()));
        }
        return result;
    }

    /**
     * @return true if every vertex would keep the minimum size and stay inside the model
     */
    public boolean isValid(Point offset) {
        Dimension max = getModel().getMaximumModelSize();
        List<Rectangle> all = new ArrayList<>(computeBounds(offset).values());
        // Labels must meet the same size and model limits, but are never resized proportionally.
        for (Rectangle label : oldLabels.values()) {
            all.add(resized(label, offset, false));
        }
        for (Rectangle r : all) {
            // Example: in a 1000 x 800 model, (990, 10, 20, 20) fails because 990 + 20 > 1000.
            if (r.width < MINIMUM_SIZE || r.height < MINIMUM_SIZE || r.x < 0 || r.y < 0
                    || r.x + r.width > max.width || r.y + r.height > max.height) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resizes the vertices for an offset from the start of the drag; an offset that would make a
     * vertex too small or leave the model is ignored.
     */
    public void resize(Point offset) {
        // All or nothing: one invalid rectangle blocks the whole step, so everything stays at the
        // last valid offset.
        if (!isValid(offset)) {
            return;
        }
        for (Map.Entry<Object, Rectangle> e : oldLabels.entrySet()) {
            setLabel(e.getKey(), resized(e.getValue(), offset, false));
        }
        for (Map.Entry<MTCompleteVertex, Rectangle> e : computeBounds(offset).entrySet()) {
            e.getKey().setBounds(e.getValue());
        }
        for (MTCompleteEdge edge : edges) {
            MTCompleteVertex from = edge.getFrom();
            MTCompleteVertex to = edge.getTo();
            // Ends are recomputed from the control points recorded at the start. Only an end on a
            // resized vertex gets that vertex's new outline; the other end gets null.
            edge.getPath().updateEndpoints(oldPoints.get(edge),
                    vertices.contains(from) ? from.getDrawable().getOutline(from.getBounds()) : null,
                    vertices.contains(to) ? to.getDrawable().getOutline(to.getBounds()) : null);
        }
    }

    /**
     * Puts the vertices and edges back as they were when the resize started, without storing.
     */
    public void resetOldValues() {
        // Undoes the live changes made during the drag. In label mode this is only the labels,
        // since the vertex and edge maps are empty.
        updateValues(oldStates, oldPoints);
        updateLabels(oldLabels);
    }

    @Override
    public void save() {
        // The state after the last accepted resize() becomes the redo state.
        storeValues(newStates, newPoints);
        for (Object labelled : oldLabels.keySet()) {
            Rectangle label = labelled instanceof MTCompleteVertex
                    ? ((MTCompleteVertex) labelled).getLabelBounds()
                    : ((MTCompleteEdge) labelled).getLabelBounds();
            newLabels.put(labelled, new Rectangle(label));
        }
        saveImpl();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        updateValues(oldStates, oldPoints);
        updateLabels(oldLabels);
        // Restored values are also queued for storing, so the store follows the undo.
        saveImpl();
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        updateValues(newStates, newPoints);
        updateLabels(newLabels);
        saveImpl();
        fireChange();
    }

    private void updateLabels(Map<Object, Rectangle> values) {
        for (Map.Entry<Object, Rectangle> e : values.entrySet()) {
            setLabel(e.getKey(), new Rectangle(e.getValue()));
        }
    }

    private void setLabel(Object labelled, Rectangle bounds) {
        if (labelled instanceof MTCompleteVertex) {
            ((MTCompleteVertex) labelled).setLabelBounds(bounds);
        } else {
            ((MTCompleteEdge) labelled).setLabelBounds(bounds);
        }
    }

    @Override
    protected int getChangeID() {
        return ModelingModelEvent.MOVED;
    }

    private Rectangle resized(Rectangle old, Point offset, boolean keepRatio) {
        int dx = offset.x;
        int dy = offset.y;
        boolean west = direction == ModelingModel.Direction.WEST
                || direction == ModelingModel.Direction.NORTH_WEST
                || direction == ModelingModel.Direction.SOUTH_WEST;
        boolean east = direction == ModelingModel.Direction.EAST
                || direction == ModelingModel.Direction.NORTH_EAST
                || direction == ModelingModel.Direction.SOUTH_EAST;
        boolean north = direction == ModelingModel.Direction.NORTH
                || direction == ModelingModel.Direction.NORTH_WEST
                || direction == ModelingModel.Direction.NORTH_EAST;
        boolean south = direction == ModelingModel.Direction.SOUTH
                || direction == ModelingModel.Direction.SOUTH_WEST
                || direction == ModelingModel.Direction.SOUTH_EAST;
        // When resizing from the centre both opposite sides move, so the change doubles. Example:
        // an east handle dragged dx = 10 adds 20 to the width and shifts x left by 10.
        int factor = fromCenter ? 2 : 1;
        // West and north handles grow when dragged in the negative direction. Example: WEST with
        // dx = -15 turns width 100 into 115.
        int width = old.width + factor * (east ? dx : west ? -dx : 0);
        int height = old.height + factor * (south ? dy : north ? -dy : 0);
        // The size checks avoid dividing by zero and skip ratio keeping for flat rectangles.
        if (keepRatio && old.height > 0 && old.width > 0) {
            double ratio = (double) old.width / old.height;
            boolean horizontal = east || west;
            boolean vertical = north || south;
            // Compares the relative change on each axis by cross-multiplying, |dw|/w against
            // |dh|/h, and the larger one leads. Example: 100 x 50 with dw = 20 and dh = 5 gives
            // 20*50 = 1000 >= 5*100 = 500, so width leads and height = round(120 / 2) = 60. A
            // north or south handle always lets height lead.
            if (horizontal && (!vertical
                    || Math.abs(width - old.width) * old.height >= Math.abs(height - old.height) * old.width)) {
                height = (int) Math.round(width / ratio);
            } else {
                width = (int) Math.round(height * ratio);
            }
        }
        int x;
        int y;
        if (fromCenter) {
            // The centre stays put; the integer division drops odd halves, so growth of 5 shifts x
            // by 2.
            x = old.x - (width - old.width) / 2;
            y = old.y - (height - old.height) / 2;
        } else {
            // A west handle keeps the right edge fixed, an east handle the left edge. A pure north
            // or south handle centres any width change that ratio keeping caused. Example: x = 10
            // and width 100 widened west to 120 gives x = -10.
            x = west ? old.x + old.width - width : east ? old.x : old.x - (width - old.width) / 2;
            y = north ? old.y + old.height - height : south ? old.y : old.y - (height - old.height) / 2;
        }
        return new Rectangle(x, y, width, height);
    }

    private void storeValues(Map<MTCompleteVertex, State> states,
            Map<MTCompleteEdge, List<Point>> points) {
        // The rectangles are copied, so later changes to the live objects leave the snapshot as it
        // was.
        for (MTCompleteVertex vertex : vertices) {
            State state = new State();
            state.bounds = new Rectangle(vertex.getBounds());
            for (MTLanguage language : getLanguages()) {
                Rectangle label = vertex.getLabelBounds(language);
                // A missing label is stored as null and skipped when the state is restored.
                state.labelBounds.put(language, label == null ? null : new Rectangle(label));
            }
            states.put(vertex, state);
        }
        for (MTCompleteEdge edge : edges) {
            List<Point> copy = new ArrayList<>();
            for (Point p : edge.getPath().getControlPoints()) {
                copy.add(new Point(p));
            }
            points.put(edge, copy);
        }
    }

    private void updateValues(Map<MTCompleteVertex, State> states,
            Map<MTCompleteEdge, List<Point>> points) {
        for (MTCompleteVertex vertex : vertices) {
            State state = states.get(vertex);
            vertex.setBounds(new Rectangle(state.bounds), false);
            for (Map.Entry<MTLanguage, Rectangle> e : state.labelBounds.entrySet()) {
                // Languages with no recorded label keep whatever label they have now.
                if (e.getValue() != null) {
                    vertex.setLabelBounds(e.getKey(), new Rectangle(e.getValue()));
                }
            }
        }
        for (MTCompleteEdge edge : edges) {
            // A fresh list is passed, so the path does not hold the snapshot's list itself.
            edge.getPath().setControlPoints(new ArrayList<>(points.get(edge)));
        }
    }

    private void saveImpl() {
        // Labelled objects can be vertices or edges, so the inherited queueSave is used for both
        // kinds.
        for (Object labelled : oldLabels.keySet()) {
            queueSave(labelled);
        }
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueSave(getExceptionHandler());
        }
        for (MTCompleteEdge edge : edges) {
            edge.queueSave(getExceptionHandler());
        }
    }

    /**
     * The bounds of a vertex and of its label in each language.
     */
    private static class State {

        private Rectangle bounds;
        private final Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();
    }
}
