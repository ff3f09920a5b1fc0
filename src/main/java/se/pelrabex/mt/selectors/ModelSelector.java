/*
 * Lists models of the current workspace, optionally of one type, sorted by title. Search results
 * arrive in a callback, are turned into a set of model ids, and reach filter on the event thread.
 * Rows show the prefix, the title and an icon for the model's type.
 */
package se.pelrabex.mt.selectors;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.search.model.ModelSearchField;

/**
 * A selector of one model of the current workspace, of one model type or of any: the models are
 * listed by title, and the search field narrows them to the titles that hold the typed text.
 */
public class ModelSelector extends AbstractListSelector<MTModelHeader> {

    private final MTStore store;
    private final ModelType type;
    private final ModelSearchField searchField;

    /**
     * @param store the store whose current workspace holds the models
     * @param type  the model type to offer, null for every type
     */
    public ModelSelector(MTStore store, ModelType type) {
        this.store = store;
        this.type = type;
        // The search callback is moved onto the event thread because filter must run there. A null
        // result lifts the filter and shows every model again.
        searchField = new ModelSearchField(store, result -> SwingUtilities.invokeLater(
                () -> filter(result == null ? null : new HashSet<>(result.getIDs(MTModelHeader.class)))));
        searchField.setSearchHelp(Babel.getInstance().getLanguageBundle().getString("ModelSelector.searchHelp"));
        // init comes last because it starts the load, which reads store and type.
        init(searchField, new ModelRenderer());
    }

    /**
     * @return the field whose searches narrow the list
     */
    ModelSearchField getSearchField() {
        return searchField;
    }

    @Override
    protected List<MTModelHeader> loadContent() {
        List<MTModelHeader> models = new ArrayList<>();
        for (MTModelHeader model : store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getIterator(MTModelHeader.class)) {
            // Types are matched by id, comparing the type's id with the header's type id.
            if (type == null || type.getID().equals(model.getTypeID())) {
                models.add(model);
            }
        }
        // Sorted case-insensitively by title; a missing title counts as empty and sorts first.
        models.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(titleOf(a), titleOf(b)));
        return models;
    }

    @Override
    protected long getID(MTModelHeader item) {
        return item.getID();
    }

    private static String titleOf(MTModelHeader model) {
        return model.getTitle() != null ? model.getTitle() : "";
    }

    /**
     * Shows a model with its prefix, its title and the icon of its type.
     */
    private static class ModelRenderer extends UIListCellRenderer {

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            MTModelHeader model = (MTModelHeader) value;
            String prefix = model.getPrefix();
            // The prefix is shown only when it is non-empty, with a space before the title.
            label.setText(prefix != null && !prefix.isEmpty() ? prefix + " " + titleOf(model) : titleOf(model));
            // The icon is built anew, each time a row is painted, from a URL that URLS.createURL
            // makes from the model's type id.
            label.setIcon(new ImageIcon(URLS.createURL("icon:model/16/" + model.getTypeID())));
        }
    }
}
