/*
 * Model together with its diagram: lists of vertices, edges and layers, plus the ownership,
 * permission, revision and category data of a stored model. Vertices enter through addSymbol, and
 * edges through addEdge between two vertices of this model. removeVertex also takes away the
 * vertex's edges. insertVertex and insertEdge put removed objects back as they were, and adding or
 * removing is stored with the model.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A model together with its diagram: the vertices, edges and layers drawn on it.
 */
public interface MTCompleteModel extends MTModel {

    String getTitle(MTLanguage language);

    Rectangle getBounds();

    /**
     * The vertices drawn on this model; addSymbol adds to them and removeVertex takes from them.
     */
    List<MTCompleteVertex> getVertices();

    List<MTCompleteEdge> getEdges();

    List<MTCompleteLayer> getLayers();

    /**
     * @return the symbols of the vertices of this model, each once
     */
    List<MTCompleteSymbol> getSymbols();

    /**
     * Places a symbol on this model as a new vertex.
     *
     * @param symbol the symbol to place
     * @param location the upper left corner of the new vertex
     * @return the new vertex
     */
    MTCompleteVertex addSymbol(MTSymbol symbol, Point location);

    /**
     * Puts a vertex back on this model, as it was before it was removed.
     */
    void insertVertex(MTCompleteVertex vertex);

    /**
     * Owner, group, creator and last modifier come in their light header forms.
     */
    MTUserHeader getOwner();

    MTGroupHeader getGroup();

    MTUserHeader getCreatedBy();

    MTUserHeader getLastModifiedBy();

    MTPermissions getPermissions();

    /**
     * Checks a user passed in, who need not be the current user.
     */
    boolean canUserRead(MTUser user);

    boolean canUserWrite(MTUser user);

    MTEditState getEditState();

    List<MTRevisionLogEntry> getRevisionLog();

    /**
     * Starts a revision of this model; lockRevision returns the same kind of operation for locking
     * one.
     */
    MTRevisionOperation createRevision();

    MTRevisionOperation lockRevision();

    /**
     * @return the value of an attribute type on this model
     */
    MTAttribute getAttribute(MTAttributeType type);

    /**
     * Sorts the model into a category, needing only the category's light form.
     */
    void addCategory(MTCategoryHeader category);

    void removeCategory(MTCategoryHeader category);

    /**
     * Puts an edge back on this model, as it was before it was removed.
     */
    void insertEdge(MTCompleteEdge edge);
    /**
     * Connects two vertices of this model with a new edge; it is stored with the model.
     * @param type the edge type
     * @param router the router that lays the edge's path, or null
     * @param from the vertex the edge starts at
     * @param to the vertex the edge ends at
     * @param controlPoints the points of the path from start to end
     * @return the new edge
     */
    MTCompleteEdge addEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            List<Point> controlPoints);
    /**
     * Takes a vertex off this model together with its edges; the change is stored with the model.
     */
    void removeVertex(MTCompleteVertex vertex);
    /**
     * Takes an edge off this model; the change is stored with the model.
     */
    void removeEdge(MTCompleteEdge edge);
}
