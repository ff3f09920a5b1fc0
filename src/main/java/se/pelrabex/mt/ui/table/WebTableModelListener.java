package se.pelrabex.mt.ui.table;

import java.util.EventListener;

/**
 * Is told when the content of a {@link WebTableModel} changes.
 */
public interface WebTableModelListener extends EventListener {

    /**
     * @param e which cell changed, or that all data changed from a row on
     */
    void tableChanged(WebTableModelEvent e);
}
