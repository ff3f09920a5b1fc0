/*
 * Draws a model being edited and converts between two coordinate systems: model units, in which
 * positions are stored, and view units, in which the component is painted and scrolled. Each
 * conversion comes as a pair, one in each direction, for lengths, points and rectangles.
 * Prototypes and drop targets are shown by setting them and cleared by setting null.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;

/**
 * The view of a model being edited: draws the model, its prototypes and drop feedback, converts
 * between model and view units, scrolls and shows messages, menus and the palette.
 */
public interface ModelingView {

    /**
     * Marks the object a drag would drop onto, null for none.
     */
    void setDropTarget(MTDataObject dropTarget);

    void setDropStarted(boolean started);

    /**
     * @return the part of the view shown in the viewport, in view units
     */
    Rectangle getCurrentViewRect();

    /**
     * Converts a length; getModelUnits is the inverse.
     */
    int getViewUnits(int modelUnits);

    int getModelUnits(int viewUnits);

    /**
     * Point and rectangle forms of the same conversion.
     */
    Point getModelPoint(Point viewPoint);

    Point getViewPoint(Point modelPoint);

    Rectangle getViewRect(Rectangle modelRect);

    Rectangle getModelRect(Rectangle viewRect);

    Point getScrollValue();

    void setScrollValue(Point p);

    /**
     * Scrolls along one axis by a distance in view units; false means vertical.
     */
    void scrollView(boolean horizontal, int viewUnits);

    /**
     * The same, but the amount counts in scrollbar units instead of view units.
     */
    void scrollViewInScrollbarUnits(boolean horizontal, int units);

    void showErrorMessage(String title, String message);

    /**
     * Shows a symbol about to be placed, null for none.
     */
    void setSymbolPrototype(SymbolVariant prototype, Rectangle bounds);

    /**
     * Shows an edge about to be drawn, null for none.
     */
    void setEdgePrototype(EdgePrototype prototype);

    void refresh();

    void dispose();

    JComponent getViewComponent();

    /**
     * @return the icon of a symbol variant as the drawable factories change it
     */
    Icon transformSymbolIcon(SymbolVariant variant, Icon icon);

    void showContextActions(String title, List<ModelingAction> actions, Point p);

    void setToolbarActions(List<ModelingActionGroup> groups);
}
