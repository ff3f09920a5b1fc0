/*
 * Searches the current workspace for models and symbols matching a text, and shows the hits in a
 * dialog from which the chosen hit's model is opened. showBrowser builds a BrowserDialog. Its
 * search field or button starts a SwingWorker that calls search off the event thread. The worker's
 * done method then refills both the table and the hits list on the event thread. Table rows and
 * the hits list are kept in the same order, so a selected row index picks its Hit, whose model is
 * handed to the Shell service.
 */
package se.pelrabex.mt.browser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import galvovan.Application;
import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.BrowserService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The object browser of the browser module (Tools menu, the start page's Search): searches the
 * current workspace's models and symbols by title and symbols by attribute text, lists the hits
 * with their model, and opens the model of the hit chosen.
 */
public class ObjectBrowser implements BrowserService {

    /** The UUID that the shell gives the object browser's shortcut. */
    public static final UUID ID = UUID.fromString("3a72f7c0-1f73-11e3-8224-0800200c9a66");
    /**
     * Loaded once for the class; the service name, column headers and button labels all come from
     * this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * A model or a symbol found, with the model it stands in.
     */
    public static final class Hit {

        /**
         * Title in the language that was current at search time; it can be null when the symbol
         * matched only through an attribute and has no title in that language.
         */
        private final String title;
        /**
         * Type name for the Type column, empty when the type was null.
         */
        private final String type;
        /**
         * The model the hit was found in; for a symbol hit this is the containing model, which
         * Open passes to the shell.
         */
        private final MTCompleteModel model;

        Hit(String title, String type, MTCompleteModel model) {
            this.title = title;
            this.type = type;
            this.model = model;
        }

        public String getTitle() {
            return title;
        }

        public MTCompleteModel getModel() {
            return model;
        }
    }

    @Override
    public UUID getUUID() {
        return ID;
    }

    @Override
    public String getName() {
        return langBundle.getString("ObjectBrowser.name");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/binocular.png"));
    }

    @Override
    public void showBrowser() {
        new BrowserDialog().setVisible(true);
    }

    /**
     * Finds, ignoring case, the models whose title holds the text, and the symbols whose title in
     * the current language or any of whose attributes holds it, once for each model they stand in.
     */
    public List<Hit> search(String text) {
        // Lowercased once with the root locale so matching doesn't depend on the user's locale;
        // contains lowercases each candidate the same way, so "Ord" finds a model titled "Orders".
        String wanted = text.toLowerCase(Locale.ROOT);
        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = store.getCurrentLanguage();
        List<Hit> hits = new ArrayList<>();
        // Every model of the current workspace is walked; a model that matches by title gets its
        // own hit and its symbols are still checked, so one model can yield several hits.
        for (MTCompleteModel model : store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getCompleteIterator(MTCompleteModel.class)) {
            if (contains(model.getTitle(language), wanted)) {
                hits.add(new Hit(model.getTitle(language), nameOf(model.getType()), model));
            }
            // Each vertex is checked on its own, so a symbol reached through several vertices or
            // models gives a hit for each, each tagged with the model it was found in.
            for (MTCompleteVertex vertex : model.getVertices()) {
                MTCompleteSymbol symbol = vertex.getSymbol();
                boolean found = contains(symbol.getTitle(language), wanted);
                // All attributes are checked even after a match; |= only accumulates, so one
                // vertex still gives at most one hit.
                for (MTAttribute attribute : symbol.getAttributes()) {
                    found |= contains(attribute.getData(), wanted);
                }
                if (found) {
                    // The type shown is the vertex's type, not the symbol's.
                    hits.add(new Hit(symbol.getTitle(language), nameOf(vertex.getType()), model));
                }
            }
        }
        return hits;
    }

    private static boolean contains(String text, String wanted) {
        // A null text never matches, so a missing title or attribute data is skipped instead of
        // failing.
        return text != null && text.toLowerCase(Locale.ROOT).contains(wanted);
    }

    /**
     * @return the type's name; empty for a type that no installed extension defines
     */
    private static String nameOf(Type type) {
        return type == null ? "" : type.getName();
    }

    /**
     * A search field above the hits; a double click or Open opens the model of the hit selected.
     */
    private class BrowserDialog extends UIDialog {

        private final JTextField field = new JTextField();
        /**
         * The override makes every cell read-only, so a double click opens the model instead of
         * starting a cell edit.
         */
        private final DefaultTableModel rows = new DefaultTableModel(new Object[] {langBundle.getString("Title"),
            langBundle.getString("Type"), langBundle.getString("ObjectBrowser.model")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        private final JTable table = new JTable(rows);
        /**
         * Parallel to the table: row i was built from hits.get(i). It is replaced as a whole when
         * a search completes, on the event thread.
         */
        private List<Hit> hits = new ArrayList<>();

        BrowserDialog() {
            super(Application.getMainFrame());
            setTitle(ObjectBrowser.this.getName());
            AbstractAction searchAction = new AbstractAction(langBundle.getString("ObjectBrowser.search")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runSearch();
                }
            };
            field.addActionListener(searchAction);
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double click opens; a single click just selects the row.
                    if (e.getClickCount() == 2) {
                        openSelected();
                    }
                }
            });
            JPanel searchRow = new JPanel(new BorderLayout(6, 0));
            searchRow.add(field, BorderLayout.CENTER);
            searchRow.add(new JButton(searchAction), BorderLayout.EAST);
            JPanel content = new JPanel(new BorderLayout(0, 6));
            content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 0, 8));
            content.add(searchRow, BorderLayout.NORTH);
            content.add(new JScrollPane(table), BorderLayout.CENTER);
            setContentWithButtons(content, new JButton(new AbstractAction(langBundle.getString("Open")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openSelected();
                }
            }), createDisposeButton(langBundle.getString("Close")));
            // Enter in the field searches, since a field with a listener keeps Enter from the
            // default button.
            setSize(560, 420);
            setLocationRelativeTo(getOwner());
        }

        private void runSearch() {
            final String text = field.getText().trim();
            // Blank input, after trimming, is ignored and leaves the previous hits in place.
            if (text.isEmpty()) {
                return;
            }
            // The dialog stays busy until done runs, which clears it whether the search succeeded
            // or failed.
            setBusy(true);
            new SwingWorker<List<Hit>, Void>() {
                @Override
                protected List<Hit> doInBackground() {
                    // Runs on a worker thread, so querying the store doesn't block the event
                    // thread.
                    return search(text);
                }

                @Override
                protected void done() {
                    setBusy(false);
                    // Old rows are cleared before get, so a failed search leaves an empty table.
                    rows.setRowCount(0);
                    try {
                        hits = get();
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(ObjectBrowser.class.getName()).log(Level.SEVERE, null, ex);
                        // On failure hits is reset to empty, keeping it in step with the now empty
                        // table.
                        hits = new ArrayList<>();
                    }
                    for (Hit hit : hits) {
                        rows.addRow(new Object[] {hit.title, hit.type, hit.model.getTitle()});
                    }
                }
            }.execute();
        }

        private void openSelected() {
            // This is -1 when no row is selected, and then nothing is opened.
            int row = table.getSelectedRow();
            Shell shell = ExtensionFramework.getService(Shell.class);
            // Nothing opens when no Shell service is registered.
            if (row >= 0 && shell != null) {
                // convertRowIndexToModel maps the view row to the model row; with no sorter
                // installed they are equal. The model row indexes hits because both were filled in
                // the same order.
                shell.open(hits.get(table.convertRowIndexToModel(row)).model);
            }
        }
    }
}
