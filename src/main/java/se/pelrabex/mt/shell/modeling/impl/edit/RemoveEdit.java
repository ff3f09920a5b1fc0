/*
 * Undoable removal of vertices and edges. The constructor adds every incoming and outgoing edge of
 * the removed vertices, so the set of edges is fixed once the edit is built. save() and redo queue
 * removal of edges before vertices; undo reinserts vertices before edges, using the same objects.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Removes vertices and edges from a model, with the edges that end on the removed vertices;
 * undo puts them all back.
 */
public class RemoveEdit extends ModelingEdit {

    private static final long serialVersionUID = 1L;

    private final List<MTCompleteVertex> vertices;
    private final List<MTCompleteEdge> edges;

    public RemoveEdit(DefaultModelingModel model, Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.vertices = new ArrayList<>(vertices);
        // The set keeps each edge once, in order. An edge that was asked for and also touches a
        // removed vertex, or one that joins two removed vertices, is listed a single time.
        Set<MTCompleteEdge> allEdges = new LinkedHashSet<>(edges);
        // An edge can't stay without one of its ends.
        for (MTCompleteVertex vertex : vertices) {
            // Edges are collected only here, so an edge added to these vertices after the edit is
            // built is not removed.
            allEdges.addAll(vertex.getInEdges());
            allEdges.addAll(vertex.getOutEdges());
        }
        this.edges = new ArrayList<>(allEdges);
    }

    /**
     * @return the edges removed, those asked for and those on the removed vertices
     */
    public List<MTCompleteEdge> getEdges() {
        return edges;
    }

    @Override
    public void save() {
        // Unlike undo and redo, save() fires no change event itself.
        removeAll();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // Vertices first, so the edges find their ends.
        for (MTCompleteVertex vertex : vertices) {
            getModel().getModelData().insertVertex(vertex);
            vertex.queueSave(getExceptionHandler());
        }
        for (MTCompleteEdge edge : edges) {
            getModel().getModelData().insertEdge(edge);
            edge.queueSave(getExceptionHandler());
        }
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        removeAll();
        fireChange();
    }

    @Override
    protected int getChangeID() {
        return ModelingModelEvent.REMOVED;
    }

    private void removeAll() {
        // Edges are removed first, while their ends are still there.
        for (MTCompleteEdge edge : edges) {
            edge.queueRemove(getExceptionHandler());
        }
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueRemove(getExceptionHandler());
        }
    }
}
