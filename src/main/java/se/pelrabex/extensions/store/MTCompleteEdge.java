/*
 * Full edge of a model diagram: its two end vertices, its path and router, and a title and label
 * bounds for each language. It also holds stroke, arrows, and label font and colour. Setters
 * change this object. queueSave stores the changes in the background, and queueRemove takes the
 * edge off its model. Both report failures to the given handler instead of throwing.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge on a model with its ends, its path and its appearance.
 */
public interface MTCompleteEdge extends MTEdge {

    long getID();

    String getUUID();

    String getTypeID();

    String getTitle();

    String getTitle(MTLanguage language);

    /**
     * Sets the title in a language; it is stored with the model.
     */
    void setTitle(MTLanguage language, String title);
    /**
     * @return true if the title is written in the current language
     */
    boolean isTranslated();

    boolean isTranslated(MTLanguage language);

    MTCompleteModel getModel();

    /**
     * The vertex the edge starts from; setEnds can swap it with getTo, as when the direction is
     * reversed.
     */
    MTCompleteVertex getFrom();

    MTCompleteVertex getTo();

    MTEdgePath getPath();

    EdgeRouter getEdgeRouter();

    void setEdgeRouter(EdgeRouter router);

    /**
     * @return the bounds of the label in the current language
     */
    Rectangle getLabelBounds();

    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(Rectangle bounds);

    /**
     * Label bounds are kept per language, as titles are, so each translation can place its label
     * differently.
     */
    void setLabelBounds(MTLanguage language, Rectangle bounds);

    boolean isLabelAlongLine();

    boolean isHideArrows();

    boolean isVisible();

    BasicStroke getStroke();

    Color getStrokeColor();

    /**
     * @return the UUIDs of the models this edge is broken down into
     */
    Collection<String> getBreakdownUUIDs();

    /**
     * Stores the changes made to this edge in the background; a failure goes to the handler.
     */
    void queueSave(MTRemoteChangeHandler handler);

    /**
     * Takes this edge off its model and removes it from the store in the background; a failure
     * goes to the handler. The edge can be put back with {@link MTCompleteModel#insertEdge}.
     */
    void queueRemove(MTRemoteChangeHandler handler);

    /**
     * @param translated true if the title is written in that language
     */
    void setTranslated(MTLanguage language, boolean translated);

    /**
     * Changes the edge type that getTypeID names.
     */
    void setType(EdgeType type);

    /**
     * Sets the vertices this edge starts from and ends on, as when its direction is reversed.
     */
    void setEnds(MTCompleteVertex from, MTCompleteVertex to);

    void setHideArrows(boolean hideArrows);

    void setLabelAlongLine(boolean labelAlongLine);

    /**
     * Stroke and colour are set as one pair, the pair that getStroke and getStrokeColor read back.
     */
    void setStroke(BasicStroke stroke, Color color);

    Font getLabelFont();

    void setLabelFont(Font font);

    Color getLabelColor();

    void setLabelColor(Color color);
}
