/*
 * Base for selectors that show items in a list under a search field. init builds the UI and starts
 * a SwingWorker that calls loadContent off the event thread and hands the result to update on it.
 * filter and the loaded content together decide which rows show, and update keeps the selection
 * across rebuilds. Selection changes and a single choice by double click or Enter reach the change
 * listeners, which are dropped once the choice is told.
 */
package se.pelrabex.mt.selectors;

import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A selector that shows the content of the current workspace as a list under a search field:
 * the content is loaded in the background once, a search narrows the list to the ids it found,
 * and a double click or Enter on a row chooses that content outright.
 *
 * @param <T> the type of the content picked
 */
abstract class AbstractListSelector<T> implements SingleSelector<T> {

    private final EventListenerList listeners = new EventListenerList();
    private final DefaultListModel<T> listModel = new DefaultListModel<>();
    private final JList<T> list = new JList<>(listModel);
    private final JPanel panel = new JPanel(new BorderLayout(0, 4));
    /**
     * Empty until the load finishes, so any rebuild before then shows nothing.
     */
    private List<T> content = Collections.emptyList();
    /**
     * Null shows every item; otherwise holds the ids to keep.
     */
    private Collection<Long> filter;
    /**
     * Set once by choose and never reset.
     */
    private boolean chosen;

    /**
     * Lays the selector out around the given search field and starts loading the content.
     *
     * @param searchField the field whose searches narrow the list
     * @param renderer     the renderer of the rows
     */
    protected void init(JComponent searchField, UIListCellRenderer renderer) {
        // Single selection is the default; a user of getList, such as ModelMultiChooser, may widen
        // it.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(renderer);
        list.addListSelectionListener(e -> {
            // Waiting until the value stops adjusting means a drag across rows fires once, not
            // once per row.
            if (!e.getValueIsAdjusting()) {
                fireChanged();
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A click below the last row is not a choice.
                    int index = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a point below the last one,
                    // so the row's bounds must also hold the point.
                    if (index != -1 && list.getCellBounds(index, index).contains(e.getPoint())) {
                        choose();
                    }
                }
            }
        });
        // Bound for WHEN_FOCUSED, so Enter chooses only while the list itself has focus.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        list.getActionMap().put("choose", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choose();
            }
        });
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        panel.add(searchField, BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        // Subclasses must call init once, after setting every field that loadContent reads,
        // because the worker may start calling it at once.
        new LoadWorker().execute();
    }

    /**
     * Reads the content to show, in list order; runs on a background thread.
     */
    protected abstract List<T> loadContent();

    /**
     * @return the id by which a search result names the content
     */
    protected abstract long getID(T item);

    /**
     * Shows only the content whose id is among the given ones; null shows all of it. Call on the
     * event dispatch thread.
     */
    protected void filter(Collection<Long> ids) {
        // A filter set before loading finishes is kept and applied again when done calls update
        // with the loaded content.
        filter = ids;
        update();
    }

    /**
     * @return the list that shows the content
     */
    JList<T> getList() {
        return list;
    }

    @Override
    public JComponent getSelectorUI() {
        return panel;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    @Override
    public boolean isContentSelected() {
        return list.getSelectedValue() != null;
    }

    @Override
    public boolean isContentChosen() {
        return chosen;
    }

    @Override
    public T getSelectedContent() {
        return list.getSelectedValue();
    }

    private void choose() {
        // A choice needs a selected row and is made at most once.
        if (list.getSelectedValue() != null && !chosen) {
            chosen = true;
            fireChanged();
        }
    }

    private void fireChanged() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(evt);
        }
        // Listeners are removed only after they have heard the change that marked the choice.
        if (chosen) {
            // The choice is told once; its owner may be gone after it, so later changes reach
            // nobody.
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                listeners.remove(ChangeListener.class, l);
            }
        }
    }

    /**
     * Rebuilds the list from the content and the filter, keeping the selection where it stays.
     */
    private void update() {
        // The selection is read before the model is cleared, because clearing it empties the
        // selection.
        List<T> selected = list.getSelectedValuesList();
        List<T> shown = new ArrayList<>();
        for (T item : content) {
            // getID's long is boxed to Long for the lookup in the id collection.
            if (filter == null || filter.contains(getID(item))) {
                shown.add(item);
            }
        }
        listModel.clear();
        for (T item : shown) {
            listModel.addElement(item);
        }
        // Rows are found again by equals. For example, with B selected and [A, C] shown, no index
        // survives and A, the first row, is selected; with nothing shown, no row is selected.
        int[] indices = selected.stream().mapToInt(shown::indexOf).filter(i -> i >= 0).toArray();
        if (indices.length > 0) {
            list.setSelectedIndices(indices);
            list.ensureIndexIsVisible(indices[0]);
        } else if (!shown.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    private class LoadWorker extends SwingWorker<List<T>, Void> {

        @Override
        protected List<T> doInBackground() throws Exception {
            return loadContent();
        }

        @Override
        protected void done() {
            try {
                // get rethrows a failure of loadContent as an ExecutionException; the content then
                // stays empty and the error is shown.
                content = get();
                update();
            } catch (InterruptedException | ExecutionException ex) {
                ExceptionHandler.show(ex);
            }
        }
    }
}
