package se.pelrabex.mt.ui.table;

import javax.swing.Icon;

/**
 * Turns the classifiers of a web table's headers and cells into the icons that the table shows.
 */
public interface WebTableRenderer {

    /**
     * @param classifier the classifier of a row, a column or a cell value
     * @return the icon to show, or <code>null</code> for none
     */
    Icon getIcon(Classifier classifier);
}
