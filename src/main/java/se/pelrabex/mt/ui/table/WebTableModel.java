/*
 * Data contract for UIWebTable: counts, titles and classifiers of rows and columns, and for each
 * cell a list of classifiers that the renderer turns into icons.
 */
package se.pelrabex.mt.ui.table;

import java.awt.datatransfer.StringSelection;
import java.util.List;

/**
 * The data of a {@link UIWebTable}: titled and classified rows and columns, and for each cell a
 * list of classified values that the table shows as icons.
 */
public interface WebTableModel {

    /**
     * UIWebTable adds one listener here and accepts its events from any thread, running the work
     * on the event dispatch thread.
     */
    void addWebTableModelListener(WebTableModelListener l);

    void removeWebTableModelListener(WebTableModelListener l);

    int getRowCount();

    int getColumnCount();

    boolean isCellEditable(int rowIndex, int columnIndex);

    Classifier getColumnClassifier(int column);

    String getColumnTitle(int column);

    Classifier getRowClassifier(int row);

    String getRowTitle(int row);

    /**
     * @return the values of the cell, each shown by its icon; empty for an empty cell
     */
    List<Classifier> getValuesAt(int row, int column);

    /**
     * @return the whole table as text, for the clipboard
     */
    StringSelection toStringSelection();
}
