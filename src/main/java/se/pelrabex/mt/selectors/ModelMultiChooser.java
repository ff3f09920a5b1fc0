/*
 * Adapts a ModelSelector to the multi-chooser widget contract. Each call to getChooserComponent
 * makes a new selector with multiple selection and records it as the current one. The chosen
 * values are read from that current selector's selection, passed through the filter. A preselected
 * model that cannot be selected yet, because nothing is loaded, waits in pendingPreselected. The
 * list's first selection event once the model is listed replaces the automatic first-row selection
 * with it.
 */
package se.pelrabex.mt.selectors;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;

/**
 * The chooser of one or several models of the current workspace that the modeling-tool-ui module
 * hands to the widget factory: the list and search field of a {@link ModelSelector} of every model
 * type, in which any number of models may be selected. Its component is made anew each time it is
 * asked for, so it lists the models of the workspace open at that time.
 */
public class ModelMultiChooser implements MultiChooserWidget<MTModelHeader> {

    /**
     * The selector of the latest component; listeners of older components compare against it and
     * stay idle.
     */
    private ModelSelector selector;
    private ChooserCallback<MTModelHeader> callback;
    private ChooserFilter<MTModelHeader> filter;
    /**
     * Set only while a preselection waits for the list to load.
     */
    private MTModelHeader pendingPreselected;

    @Override
    public JComponent getChooserComponent() {
        ModelSelector shown = new ModelSelector(ExtensionFramework.getStore(), null);
        // Widens the single selection that init set.
        shown.getList().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A model preselected before the content was loaded replaces the first selection made.
        shown.getList().addListSelectionListener(e -> {
            MTModelHeader wanted = pendingPreselected;
            JList<MTModelHeader> list = shown.getList();
            // Checking selector == shown keeps a stale component from acting. pending is cleared
            // before setSelectedValue, whose own selection event therefore finds nothing to do and
            // cannot loop.
            if (wanted != null && selector == shown) {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if (wanted.equals(list.getModel().getElementAt(i))) {
                        pendingPreselected = null;
                        list.setSelectedValue(wanted, true);
                        break;
                    }
                }
            }
        });
        // A double click or Enter chooses the selected models outright.
        shown.addChangeListener(e -> {
            // AbstractListSelector drops its listeners after the choice, so this hands the values
            // to the callback at most once per component.
            if (shown.isContentChosen() && callback != null) {
                findChosenValues(callback);
            }
        });
        selector = shown;
        return shown.getSelectorUI();
    }

    @Override
    public void setCallback(ChooserCallback<MTModelHeader> callback) {
        this.callback = callback;
    }

    /**
     * Hands the first of the selected models that the filter accepts to the callback, or an empty
     * list.
     */
    @Override
    public void findChosenValue(ChooserCallback<MTModelHeader> callback) {
        List<MTModelHeader> chosen = chosen();
        // At most one model is handed on, the first in list order; an empty list passes through as
        // it is.
        callback.done(chosen.isEmpty() ? chosen : chosen.subList(0, 1));
    }

    @Override
    public void findChosenValues(ChooserCallback<MTModelHeader> callback) {
        callback.done(chosen());
    }

    private List<MTModelHeader> chosen() {
        List<MTModelHeader> chosen = new ArrayList<>();
        if (selector != null) {
            for (MTModelHeader model : selector.getList().getSelectedValuesList()) {
                // The filter applies only when values are read; it never hides rows in the list.
                if (filter == null || filter.accept(model)) {
                    chosen.add(model);
                }
            }
        }
        return chosen;
    }

    @Override
    public void setFilter(ChooserFilter<MTModelHeader> filter) {
        this.filter = filter;
    }

    @Override
    public void setPreselectedValue(MTModelHeader preselected) {
        JList<MTModelHeader> list = selector == null ? null : selector.getList();
        // An existing selection wins over the preselection.
        if (list != null && list.isSelectionEmpty() && preselected != null) {
            list.setSelectedValue(preselected, true);
        }
        // The value waits only when there is no component yet or its list is still empty. Once the
        // list has rows, any pending value is dropped, even when preselected was not among them.
        pendingPreselected = list == null || list.getModel().getSize() == 0 ? preselected : null;
    }

    @Override
    public void reset() {
        if (selector != null) {
            // The callback and the current selector survive a reset.
            selector.getList().clearSelection();
        }
        filter = null;
        pendingPreselected = null;
    }
}
