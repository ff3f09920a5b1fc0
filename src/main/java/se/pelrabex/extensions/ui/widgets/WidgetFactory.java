package se.pelrabex.extensions.ui.widgets;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.ListCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A service that makes the application's shared widgets (dialogs, renderers, icons, popup menus)
 * and keeps the registry of {@link ChooserWidget}s by the type of value they choose.
 */
public interface WidgetFactory {

    /**
     * Returns a dialog that runs the revision operation, owned by the given window.
     */
    JDialog createRevisionOperationWidget(Window parent, boolean modal, MTRevisionOperation op);

    /**
     * Returns a dialog that shows the revisions of the object, owned by the given window.
     */
    JDialog createRevisionViewerWidget(Window parent, boolean modal, MTDataObject obj);

    /**
     * Returns a dialog that creates a model of the given type, or null outside modeling.
     */
    JDialog createNewModelWidget(ModelType type);

    /**
     * Returns a dialog that renames the model.
     */
    JDialog createRenameModelWidget(MTModelHeader model);

    /**
     * Returns the document manager dialog, or null outside modeling.
     */
    JDialog createDocumentManagerWidget();

    /**
     * Returns a new tree cell renderer in the application's style.
     */
    TreeCellRenderer createTreeRendererWidget();

    /**
     * Returns a new list cell renderer in the application's style.
     */
    ListCellRenderer createListRendererWidget();

    /**
     * Returns a new table cell renderer in the application's style.
     */
    TableCellRenderer createTableRendererWidget();

    /**
     * Returns the icon of the model type at the given size, or null when no icons can be drawn.
     */
    Icon createModelTypeIcon(ModelType type, Dimension size);

    /**
     * Returns the builder of popup menus.
     */
    MenuBuilderWidget getMenuBuilderWidget();

    /**
     * Returns the types that a chooser dialog can be made for.
     */
    Collection<Class> getChoosableTypes();

    /**
     * Returns the types that a chooser dialog of several values can be made for.
     */
    Collection<Class> getMultiChoosableTypes();

    /**
     * Registers the chooser of values of the given type.
     */
    <T> void addChooserWidget(ChooserWidget<T> widget, Class<T> chooserClass);

    /**
     * Removes the chooser of values of the given type, if it is the one registered.
     */
    <T> void removeChooserWidget(ChooserWidget<T> widget, Class<T> chooserClass);

    /**
     * Returns the chooser of values of the given type (falling back on the multi chooser), or
     * null.
     */
    <T> ChooserWidget<T> getChooserWidget(Class<T> chooserClass);

    /**
     * Registers the multi chooser of values of the given type.
     */
    <T> void addMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> chooserClass);

    /**
     * Removes the multi chooser of values of the given type, if it is the one registered.
     */
    <T> void removeMultiChooserWidget(MultiChooserWidget<T> widget, Class<T> chooserClass);

    /**
     * Returns the multi chooser of values of the given type, or null.
     */
    <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> chooserClass);

    /**
     * Returns a dialog in which the user chooses values of the given type with its registered
     * chooser; the callback gets the outcome.
     *
     * @param onlyMultiChoosers whether to use the multi chooser of the type
     * @param filter the filter of the values offered, or null
     * @param parent the owner of the dialog, or null for the shell's frame
     * @param isRefreshable whether the dialog offers a button that resets the chooser
     */
    <T> JDialog createChooserDialog(Class<T> choosableType, boolean onlyMultiChoosers,
            ChooserFilter<T> filter, ChooserDialogCallback<T> callback, Window parent, boolean isModal,
            boolean isRefreshable);

    /**
     * Returns the filter of the edge types that may join the two symbol types in a model of the
     * given type: the recommended ones, within the modeling rules.
     */
    ChooserFilter<EdgeType> createDefaultEdgeTypeFilter(List<EdgeType> allTypes, ModelType modelType,
            SymbolType from, SymbolType to);
}
