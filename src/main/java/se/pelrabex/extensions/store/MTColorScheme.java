/*
 * Full colour scheme. Transformer, border colour and border stroke are keyed by symbol variant,
 * and stroke and stroke colour by edge type. The whole scheme is also held as text through
 * getColorSchemeData; the setters change this object and save stores it.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A colour scheme: the colours and appearance that the symbol variants and edge types of models are
 * drawn with.
 */
public interface MTColorScheme extends MTColorSchemeHeader {

    void setTitle(String title);

    /**
     * @return the whole colour scheme in its stored text form
     */
    String getColorSchemeData();

    void setColorSchemeData(String data);

    /**
     * The transformer that a DrawableRenderer takes to change the paint colours of this variant.
     */
    MTColorTransformer getTransformer(SymbolVariant variant);

    void setTransformer(SymbolVariant variant, MTColorTransformer transformer);

    Color getBorderColor(SymbolVariant variant);

    void setBorderColor(SymbolVariant variant, Color color);

    BasicStroke getBorderStroke(SymbolVariant variant);

    void setBorderStroke(SymbolVariant variant, BasicStroke stroke);

    BasicStroke getStroke(EdgeType type);

    void setStroke(EdgeType type, BasicStroke stroke);

    Color getStrokeColor(EdgeType type);

    void setStrokeColor(EdgeType type, Color color);

    void save();
}
