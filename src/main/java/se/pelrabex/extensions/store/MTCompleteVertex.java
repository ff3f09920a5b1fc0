/*
 * The full, editable form of a vertex on a model diagram: the symbol it shows, the model and layer
 * it sits on, its bounds and per-language label bounds, its border, colours, image, stacking order
 * and incoming and outgoing edges. Setters change the vertex. save or queueSave stores those
 * changes. A conflicting change by another user arrives as MTRemoteChangeException, either thrown
 * by save or handed to an MTRemoteChangeHandler. queueRemove takes the vertex off its model, and
 * MTCompleteModel.insertVertex can put it back.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.net.URL;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex on a model with its symbol, its place, size and appearance.
 */
public interface MTCompleteVertex extends MTVertexHeader {

    /**
     * Identifies the vertex itself; the symbol it shows has its own id, reached through getSymbol.
     */
    long getID();

    MTCompleteSymbol getSymbol();

    MTCompleteModel getModel();

    MTCompleteLayer getLayer();

    SymbolType getType();

    /**
     * Type and variant go together: setVariant also gives the symbol the variant's type.
     */
    SymbolVariant getVariant();

    /**
     * @return the shape this vertex is drawn with
     */
    Drawable getDrawable();

    /**
     * The place and size of the vertex on the model. When isLockedProportions is true, the
     * width-to-height ratio from getSizeRatio is the one kept.
     */
    Rectangle getBounds();

    /**
     * This form doesn't say whether the label moves along; use the two-argument form when that
     * matters.
     */
    void setBounds(Rectangle bounds);

    /**
     * @param moveLabel true to move the label along with the vertex
     */
    void setBounds(Rectangle bounds, boolean moveLabel);

    /**
     * @return the bounds of the label in the current language
     */
    Rectangle getLabelBounds();

    /**
     * Label bounds are kept per language, so each language can place the label differently; the
     * forms without a language work on the current one.
     */
    Rectangle getLabelBounds(MTLanguage language);

    void setLabelBounds(Rectangle bounds);

    void setLabelBounds(MTLanguage language, Rectangle bounds);

    /**
     * Places the label of a language where a new vertex has it.
     */
    void setDefaultLabelBounds(MTLanguage language);

    boolean isCenterLabel();

    void setCenterLabel(boolean centerLabel);

    boolean isShowLabel();

    Color getLabelColor();

    void setLabelColor(Color color);

    Font getLabelFont();

    void setLabelFont(Font font);

    Color getBorderColor();

    /**
     * Stroke and colour are set together through setBorder but read back one by one.
     */
    BasicStroke getBorderStroke();

    /**
     * @return the colours this vertex is drawn with, or null for those of the colour scheme
     */
    MTColorTransformer getColorTransformer();

    /**
     * @return the image shown in this vertex, or null
     */
    URL getImageURL();

    void setImageURL(URL imageURL);

    /**
     * With a ratio of 2.0 and locked proportions, a vertex 200 wide is kept 100 high.
     */
    boolean isLockedProportions();

    void setLockedProportions(boolean lockedProportions);

    /**
     * @return the ratio of width to height kept when the proportions are locked
     */
    float getSizeRatio();

    void setSizeRatio(float sizeRatio);

    /**
     * The stacking order among overlapping vertices of the model.
     */
    int getZOrder();

    void setZOrder(int zOrder);

    /**
     * @return true if this vertex can't be moved or changed on the model
     */
    boolean isFrozen();

    /**
     * @return true if this vertex holds other vertices (a swimlane or a frame)
     */
    boolean isHolder();

    /**
     * @return true if this vertex stands for the symbol the model breaks down
     */
    boolean isBreakdownSymbol();

    /**
     * Edges that end at this vertex; getOutEdges gives those that start from it.
     */
    List<MTCompleteEdge> getInEdges();

    List<MTCompleteEdge> getOutEdges();

    /**
     * Copies the attribute values of another vertex's symbol to the symbol of this vertex.
     */
    void copyAttributes(MTCompleteVertex vertex);

    /**
     * Stores the changes made to this vertex.
     *
     * @throws MTRemoteChangeException if another user changed or locked the model meanwhile
     */
    void save() throws MTRemoteChangeException;

    /**
     * Stores the changes made to this vertex in the background; a failure goes to the handler.
     */
    void queueSave(MTRemoteChangeHandler handler);

    /**
     * Takes this vertex off its model and removes it from the store in the background; a failure
     * goes to the handler. The vertex can be put back with {@link MTCompleteModel#insertVertex}.
     */
    void queueRemove(MTRemoteChangeHandler handler);

    /**
     * Replaces both the stroke and the colour of the border in one call.
     */
    void setBorder(BasicStroke stroke, Color color);

    /**
     * @param transformer the colours to draw this vertex with, or null for those of the scheme
     */
    void setColorTransformer(MTColorTransformer transformer);

    /**
     * Frozen, holder and label visibility each have a plain setter; like the other changes, they
     * are stored by save or queueSave.
     */
    void setFrozen(boolean frozen);

    void setHolder(boolean holder);

    void setShowLabel(boolean showLabel);

    /**
     * Moves this vertex to the layer of a layer type, giving the model that layer if it has none.
     */
    void setLayer(MTLayerType layerType);

    /**
     * Makes this vertex show another symbol, keeping its place and appearance.
     */
    void setSymbol(MTSymbol symbol);

    /**
     * Draws this vertex as another variant; the symbol takes the variant's type.
     */
    void setVariant(SymbolVariant variant);
}
