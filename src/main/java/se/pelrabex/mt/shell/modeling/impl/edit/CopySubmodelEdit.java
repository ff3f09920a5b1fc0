/*
 * Undoable paste of part of a model. save() copies each source vertex in order and records it in
 * newVertices under its source. Edges are then copied only when both of their ends have copies,
 * and every bound, label and control point is shifted by offset. A symbol is either shared with
 * the source or is a fresh copy stored in the store's current workspace; if a copy fails, that
 * vertex is skipped, and so is every edge that ends on it. Undo queues removal of edges before
 * vertices, and redo reinserts the same objects, vertices before edges.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Pastes a part of a model: new vertices for copied vertices, moved by an offset, and new edges
 * for the copied edges whose two ends are copied too. The new vertices show the same symbols, or
 * new copies of them.
 */
public class CopySubmodelEdit extends ModelingEdit {

    private static final long serialVersionUID = 1L;

    private final MTStore store;
    private final List<MTCompleteVertex> sourceVertices;
    private final List<MTCompleteEdge> sourceEdges;
    private final Point offset;
    private final boolean copySymbols;
    /**
     * Keyed by source vertex so copied edges can look up the copies of their ends. Insertion order
     * matches sourceVertices, and getVertices, undo and redo iterate in that order.
     */
    private final Map<MTCompleteVertex, MTCompleteVertex> newVertices = new LinkedHashMap<>();
    private final List<MTCompleteEdge> newEdges = new ArrayList<>();

    /**
     * @param store the store new symbols are created in
     * @param vertices the vertices to copy
     * @param edges the edges to copy
     * @param offset how far the copies lie from the originals
     * @param copySymbols true to give the copies new symbols copied from the originals, false to
     *        let them show the same symbols
     */
    public CopySubmodelEdit(DefaultModelingModel model, MTStore store,
            Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges, Point offset,
            boolean copySymbols, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.store = store;
        // The collections and the Point are copied, so later changes the caller makes to its own
        // objects do not affect the paste.
        this.sourceVertices = new ArrayList<>(vertices);
        this.sourceEdges = new ArrayList<>(edges);
        this.offset = new Point(offset);
        this.copySymbols = copySymbols;
    }

    /**
     * @return the new vertices, empty until save() has run
     */
    public Collection<MTCompleteVertex> getVertices() {
        return newVertices.values();
    }

    /**
     * @return the new edges, empty until save() has run
     */
    public Collection<MTCompleteEdge> getEdges() {
        return newEdges;
    }

    @Override
    public void save() {
        MTCompleteModel target = getModel().getModelData();
        List<MTLayerType> layerTypes = getModel().getLayerTypes();
        for (MTCompleteVertex source : sourceVertices) {
            // copySymbol returns null when the new symbol can't be stored; the vertex is then left
            // out, and so is every edge touching it.
            MTSymbol symbol = copySymbols ? copySymbol(source.getSymbol()) : source.getSymbol();
            if (symbol == null) {
                continue;
            }
            // The vertex is added at an empty point and then given the source's bounds, shifted by
            // offset.
            MTCompleteVertex vertex = target.addSymbol(symbol, new Point());
            vertex.setBounds(translated(source.getBounds()), false);
            // Each language's label is shifted like the bounds. Where the source has no label in a
            // language, the copy gets default label bounds instead.
            for (MTLanguage language : getLanguages()) {
                Rectangle label = source.getLabelBounds(language);
                if (label != null) {
                    vertex.setLabelBounds(language, translated(label));
                } else {
                    vertex.setDefaultLabelBounds(language);
                }
            }
            vertex.setLabelFont(source.getLabelFont());
            vertex.setLabelColor(source.getLabelColor());
            vertex.setBorder(source.getBorderStroke(), source.getBorderColor());
            vertex.setColorTransformer(source.getColorTransformer());
            vertex.setImageURL(source.getImageURL());
            vertex.setCenterLabel(source.isCenterLabel());
            vertex.setShowLabel(source.isShowLabel());
            vertex.setHolder(source.isHolder());
            vertex.setLockedProportions(source.isLockedProportions());
            vertex.setSizeRatio(source.getSizeRatio());
            // The layer is kept only if the target model has that layer type; otherwise no layer
            // is set here.
            if (source.getLayer() != null && layerTypes.contains(source.getLayer().getLayerType())) {
                vertex.setLayer(source.getLayer().getLayerType());
            }
            if (copySymbols) {
                vertex.copyAttributes(source);
            }
            // Storing is queued with the edit's handler, which is told of failures; save() does
            // not wait for storing to finish.
            vertex.queueSave(getExceptionHandler());
            // Recorded last, so only vertices that were fully set up are available as ends for
            // edges and to undo/redo.
            newVertices.put(source, vertex);
        }
        for (MTCompleteEdge source : sourceEdges) {
            MTCompleteVertex from = newVertices.get(source.getFrom());
            MTCompleteVertex to = newVertices.get(source.getTo());
            // An edge is only copied together with both its ends.
            if (from == null || to == null) {
                continue;
            }
            List<Point> points = new ArrayList<>();
            // Example: with offset (20, 10), the control point (100, 50) becomes (120, 60).
            for (Point p : source.getPath().getControlPoints()) {
                points.add(new Point(p.x + offset.x, p.y + offset.y));
            }
            MTCompleteEdge edge = target.addEdge(source.getType(), source.getEdgeRouter(), from, to,
                    points);
            for (MTLanguage language : getLanguages()) {
                String title = source.getTitle(language);
                // Null or empty titles are skipped, so the copy has no title in that language.
                if (title != null && !title.isEmpty()) {
                    edge.setTitle(language, title);
                }
                Rectangle label = source.getLabelBounds(language);
                if (label != null) {
                    edge.setLabelBounds(language, translated(label));
                }
            }
            edge.setLabelFont(source.getLabelFont());
            edge.setLabelColor(source.getLabelColor());
            edge.setStroke(source.getStroke(), source.getStrokeColor());
            edge.setHideArrows(source.isHideArrows());
            edge.setLabelAlongLine(source.isLabelAlongLine());
            edge.queueSave(getExceptionHandler());
            newEdges.add(edge);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // Edges are removed before vertices, so no edge is left whose end is already removed.
        for (MTCompleteEdge edge : newEdges) {
            edge.queueRemove(getExceptionHandler());
        }
        for (MTCompleteVertex vertex : newVertices.values()) {
            vertex.queueRemove(getExceptionHandler());
        }
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        // Reinserts the objects save() created rather than making new ones, with vertices first so
        // the edges find their ends.
        for (MTCompleteVertex vertex : newVertices.values()) {
            getModel().getModelData().insertVertex(vertex);
            vertex.queueSave(getExceptionHandler());
        }
        for (MTCompleteEdge edge : newEdges) {
            getModel().getModelData().insertEdge(edge);
            edge.queueSave(getExceptionHandler());
        }
        fireChange();
    }

    /**
     * Undo takes the pasted objects away and redo puts them back, as for a removal.
     */
    @Override
    protected int getChangeID() {
        return ModelingModelEvent.REMOVED;
    }

    private Rectangle translated(Rectangle r) {
        // Only the position moves; the size stays. Example: (10, 10, 50, 30) with offset (20, 5)
        // gives (30, 15, 50, 30).
        return new Rectangle(r.x + offset.x, r.y + offset.y, r.width, r.height);
    }

    /**
     * Creates a new symbol of the same variant with the titles of another.
     *
     * @return the new symbol, or null if it could not be stored
     */
    private MTCompleteSymbol copySymbol(MTCompleteSymbol original) {
        try {
            // Each copy gets a fresh random UUID string, so it differs from the original and from
            // every other copy.
            MTCompleteSymbol copy = store.getCurrentWorkspace().createSymbol(original.getVariant(),
                    UUID.randomUUID().toString());
            for (MTLanguage language : getLanguages()) {
                // Only languages where the original has a raw title get a title on the copy.
                String title = original.getRawTitle(language);
                if (title != null) {
                    copy.setTitle(language, title);
                }
            }
            // The symbol is saved at once rather than queued, so a failure is thrown here and
            // caught below before any vertex uses the symbol.
            copy.save();
            return copy;
        } catch (MTRemoteChangeException ex) {
            // With no handler, the failure goes unreported and only the vertex is skipped.
            if (getExceptionHandler() != null) {
                getExceptionHandler().remoteChangeException(ex);
            }
            return null;
        }
    }
}
