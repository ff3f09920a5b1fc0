/*
 * Checks every model of the current workspace against each installed ModelingRules service whose
 * applyTo accepts the model's type, and collects one Problem for each refusal of a vertex's symbol
 * type or an edge's type. showValidator shows a busy dialog, runs validate on a SwingWorker
 * background thread, then on the event thread clears the busy state and fills the dialog's table
 * from the result. The dialog keeps that list, so a double-clicked row can be traced back to its
 * model and handed to the Shell service.
 */
package se.pelrabex.mt.validator;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import galvovan.Application;
import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The validator of the validator module (Tools &gt; Validation): checks every model of the current
 * workspace against the modeling rules that govern its type, and lists each symbol and relation
 * that a rule refuses, with the rule's message; a double click on a row opens its model.
 */
public class ModelValidator implements ValidatorService {

    /**
     * Loaded once when the class loads; the dialog's title, column headers and summary text all
     * come from it.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * A symbol or relation that a rule refuses.
     */
    public static final class Problem {

        private final String title;
        /**
         * Has no getter; only the dialog reads it, to open the model behind a row.
         */
        private final MTCompleteModel model;
        private final String message;

        Problem(String title, MTCompleteModel model, String message) {
            this.title = title;
            this.model = model;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }

    @Override
    public void showValidator() {
        final ValidatorDialog dialog = new ValidatorDialog();
        // Busy is set before the dialog is shown, so the dialog appears in its waiting state while
        // validation runs.
        dialog.setBusy(true);
        dialog.setVisible(true);
        new SwingWorker<List<Problem>, Void>() {
            @Override
            protected List<Problem> doInBackground() {
                // Runs off the event thread, so the store and the rules are queried from the
                // worker thread.
                return validate();
            }

            @Override
            protected void done() {
                // Busy is cleared before get(), so the dialog leaves its waiting state even when
                // validation failed.
                dialog.setBusy(false);
                try {
                    // get() rethrows a failure of validate as an ExecutionException; it is then
                    // logged, and the table stays empty.
                    dialog.showProblems(get());
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ModelValidator.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Checks each vertex's symbol type and each edge's type against the installed rules that
     * apply to its model's type.
     * @return what the rules refuse, model by model
     */
    public List<Problem> validate() {
        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = store.getCurrentLanguage();
        List<ModelingRules> allRules = ExtensionFramework.getServices(ModelingRules.class);
        List<Problem> problems = new ArrayList<>();
        for (MTCompleteModel model : store.getCurrentWorkspace().createQuery().models().selectAll().execute()
                .getCompleteIterator(MTCompleteModel.class)) {
            ModelType type = model.getType();
            // Each applying rule set checks every vertex and edge on its own, so an item refused
            // by two rule sets is listed twice. A model whose type no rule set applies to adds
            // nothing.
            for (ModelingRules rules : allRules) {
                if (!rules.applyTo(type)) {
                    continue;
                }
                for (MTCompleteVertex vertex : model.getVertices()) {
                    add(problems, rules.acceptSymbol(type, vertex.getType()), vertex.getSymbol().getTitle(language), model);
                }
                for (MTCompleteEdge edge : model.getEdges()) {
                    // An untitled relation is known by the symbols it joins.
                    String title = edge.getTitle(language);
                    if (title == null || title.isEmpty()) {
                        // For example, an untitled edge from "Order" to "Invoice" is listed as
                        // "Order → Invoice".
                        title = edge.getFrom().getSymbol().getTitle(language) + " \u2192 "
                                + edge.getTo().getSymbol().getTitle(language);
                    }
                    add(problems, rules.acceptRelation(type, edge.getType()), title, model);
                }
            }
        }
        return problems;
    }

    /**
     * Accepted results are dropped; a refusal keeps the rule's fail message as the Problem's
     * message.
     */
    private static void add(List<Problem> problems, ModelingRules.Result result, String title, MTCompleteModel model) {
        if (!result.isOk()) {
            problems.add(new Problem(title, model, result.getFailMessage()));
        }
    }

    /**
     * The problems found, or a line saying there are none.
     */
    private static class ValidatorDialog extends UIDialog {

        /**
         * Starts with zero rows. Cells are not editable, so a double click is not taken as the
         * start of an edit and reaches the listener that opens the model.
         */
        private final DefaultTableModel rows = new DefaultTableModel(new Object[] {langBundle.getString("Title"),
            langBundle.getString("ModelValidator.model"), langBundle.getString("ModelValidator.message")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        private final JTable table = new JTable(rows);
        /**
         * A single space gives the label its line height before any summary is set.
         */
        private final JLabel summary = new JLabel(" ");
        private List<Problem> problems = new ArrayList<>();

        ValidatorDialog() {
            super(Application.getMainFrame());
            setTitle(langBundle.getString("Validation"));
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The selected row is a view index; convertRowIndexToModel maps it to a table
                    // model index, which matches the list index because rows are added in list
                    // order. Nothing opens without a double click, a selected row and a registered
                    // Shell.
                    int row = table.getSelectedRow();
                    Shell shell = ExtensionFramework.getService(Shell.class);
                    if (e.getClickCount() == 2 && row >= 0 && shell != null) {
                        shell.open(problems.get(table.convertRowIndexToModel(row)).model);
                    }
                }
            });
            JPanel content = new JPanel(new BorderLayout(0, 6));
            content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 0, 8));
            content.add(summary, BorderLayout.NORTH);
            // Column 2 holds the rule message, the longest text, so it gets the most width.
            table.getColumnModel().getColumn(2).setPreferredWidth(300);
            content.add(new JScrollPane(table), BorderLayout.CENTER);
            setContentWithButtons(content, createDisposeButton(langBundle.getString("Close")));
            setSize(640, 400);
            setLocationRelativeTo(getOwner());
        }

        void showProblems(List<Problem> found) {
            // The list is kept so that row i of the table stays problems.get(i) for the
            // double-click lookup.
            problems = found;
            for (Problem problem : found) {
                rows.addRow(new Object[] {problem.title, problem.model.getTitle(), problem.message});
            }
            // With no problems a fixed line is shown; otherwise the count is passed as the first
            // argument of the localized message pattern.
            summary.setText(found.isEmpty() ? langBundle.getString("ModelValidator.valid")
                    : java.text.MessageFormat.format(langBundle.getString("ModelValidator.problems"), found.size()));
        }
    }
}
