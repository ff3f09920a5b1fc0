/*
 * Shows a grid of models against users in which each cell holds a responsibility, backed by a
 * ResponsibilityModel that the caller supplies. Clicking an editable cell opens a menu of the four
 * responsibilities and writes the chosen one back to the model, while clicking a row header opens
 * that model in the shell. A search field filters the rows, a refresh button reloads models and
 * users through the caller's Loader, and a copy button puts the model's selection on the system
 * clipboard. A store listener passes model and revision events for the current workspace to the
 * table model on the event thread, and dispose detaches it.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;


import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.search.model.ModelSearchField;
import se.pelrabex.mt.ui.table.UIWebTable;

public class ResponsibilityView extends javax.swing.JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final ModelSearchField searchField;
    /**
     * Kept in a field so that dispose can remove the same listener instance that the constructor
     * registered.
     */
    private final MTModelStoreListener modelListener;

    public ResponsibilityView(MTStore store, Shell shell, ResponsibilityModel model, Loader loader) {
        this.store = store;
        // Must run first, because it creates lblTitle, pnlTable, pnlSearch and jToolBar1, which
        // the following lines use.
        initComponents();
        // Replaces the placeholder text that initComponents sets on the label.
        lblTitle.setText(langBundle.getString("WorkflowSettingsPage.maintainersAndReviewers"));
        UIWebTable table = new UIWebTable(model, new ResponsibilityRenderer());
        pnlTable.add(table);
        table.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Left and right clicks are handled the same way, so a right click also opens the
                // menu; other buttons are ignored.
                if (e.getButton() == MouseEvent.BUTTON1 ||
                    e.getButton() == MouseEvent.BUTTON3) {
                    int row = table.rowAtPoint(e.getPoint());
                    int column = table.columnAtPoint(e.getPoint());
                    // rowAtPoint and columnAtPoint return -1 outside the cells. A click counts as
                    // a cell click only when it falls inside a cell that the model reports as
                    // editable; any other click falls through to the row-header check.
                    if (row != -1 && column != -1 && model.isCellEditable(row, column)) {
                        // If the model as a whole is read-only, a click on an editable cell does
                        // nothing at all and does not fall back to opening the model.
                        if (model.isEditable()) {
                            ResponsibilityModel.Responsibility current = model.getResponsibility(row, column);
                            // row and column are captured by the lambda, so the responsibility the
                            // user later picks from the menu is written to the cell that was
                            // clicked.
                            selectResponsibility(table, e.getPoint(), current, resp -> model.setResponsibility(row, column, resp));
                        }
                    } else {
                        // Only a non-negative header index opens a model, so clicks that miss both
                        // the cells and the headers are ignored.
                        int rowHeader = table.rowHeaderAtPoint(e.getPoint());
                        if (rowHeader >= 0) {
                            shell.open(model.getModel(rowHeader));
                        }
                    }
                }
            }
        });
        table.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                int rowHeader = table.rowHeaderAtPoint(e.getPoint());
                int row = table.rowAtPoint(e.getPoint());
                int column = table.columnAtPoint(e.getPoint());
                // Because && binds tighter than ||, the hand cursor shows over any row header, or
                // over a cell that is both inside the table and editable by the model.
                if (rowHeader != -1 || row != -1 && column != -1 && model.isCellEditable(row, column)) {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    table.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        // The search result is applied through invokeLater, so the filter runs on the event thread
        // whichever thread delivers it. The field is stored so that the refresh action can reset
        // it.
        pnlSearch.add(searchField = new ModelSearchField(store, result -> SwingUtilities.invokeLater(() -> model.filter(result))));
        // The cast holds because initComponents creates jToolBar1 as a UIToolBar; addRight belongs
        // to that type.
        UIToolBar toolbar = (UIToolBar)jToolBar1;
        Action refreshAction = new AbstractAction("",
            new ImageIcon(URLS.createURL("icon:o16/refresh.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The refresh is queued on the event thread, but the search reset runs at once
                // inside the consumer. The reset therefore always happens before the new rows are
                // loaded, and the reloaded rows are not filtered by the old query.
                loader.execute((models, users) -> {
                    SwingUtilities.invokeLater(() -> model.refresh(models, users));
                    searchField.getModel().reset();
                });
            }
        };
        refreshAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("ResponsibilityView.refresh"));
        toolbar.addRight(refreshAction);
        Action copyAction = new AbstractAction("",
            new ImageIcon(URLS.createURL("icon:o16/copy.png"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Any failure while reaching or writing the clipboard, such as an
                    // IllegalStateException when it is unavailable, is logged as a warning and not
                    // rethrown.
                    Toolkit.getDefaultToolkit().getSystemClipboard().
                        setContents(model.toStringSelection(), null);
                } catch (Exception ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        };
        copyAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("ResponsibilityView.copyToClipboard"));
        toolbar.addRight(copyAction);
        // Each handler below ignores events from any workspace other than the current one. It
        // passes the rest to the table model through invokeLater, so the model is changed only on
        // the event thread.
        store.getModelStore().addMTModelStoreListener(modelListener = new MTModelStoreAdapter() {

            // A locked revision and a created revision both go to revisionChanged.
            public void revisionLocked(MTModel m, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(store.getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> model.revisionChanged(m));
                }
            }

            public void revisionCreated(MTModel m, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(store.getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> model.revisionChanged(m));
                }
            }

            public void modelChanged(MTModel m, MTWorkspace workspace, MTRepository repo) {
                // A renamed or otherwise changed model takes its row's place, as a revision does.
                if (workspace.equals(store.getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> model.revisionChanged(m));
                }
            }

            // A removed model arrives only as its uuid, so the row is looked up by that
            // identifier.
            public void modelRemoved(String uuid, ModelType type, MTWorkspace ws, MTRepository repo) {
                if (ws.equals(store.getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> model.modelRemoved(uuid));
                }
            }

            public void modelAdded(MTModel m, MTWorkspace workspace, MTRepository repo) {
                if (workspace.equals(store.getCurrentWorkspace())) {
                    SwingUtilities.invokeLater(() -> model.modelAdded(m));
                }
            }
        });
    }

    /**
     * The anonymous listener holds a reference to this view, so the store keeps the view reachable
     * until the owner calls this method.
     */
    public void dispose() {
        store.getModelStore().removeMTModelStoreListener(modelListener);
    }
 
    /**
     * A new menu is built on each click, so the enabled entries always reflect the cell's current
     * value.
     */
    private void selectResponsibility(JComponent invoker, Point p, 
        ResponsibilityModel.Responsibility current, Consumer<ResponsibilityModel.Responsibility> consumer) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(createResponsibilityAction(
            ResponsibilityModel.Responsibility.NONE, current,
            langBundle.getString("ResponsibilityView.none"),
            new ImageIcon(URLS.createURL("icon:o16/minus.png")), consumer));
        menu.add(createResponsibilityAction(
            ResponsibilityModel.Responsibility.MAINTAINER, current,
            langBundle.getString("ResponsibilityView.maintainer"),
            new ImageIcon(URLS.createURL("icon:o16/wf_small_maintenance.png")), consumer));
        menu.add(createResponsibilityAction(
            ResponsibilityModel.Responsibility.REVIEWER, current,
            langBundle.getString("ResponsibilityView.reviewer"),
            new ImageIcon(URLS.createURL("icon:o16/wf_small_under_review.png")), consumer));
        menu.add(createResponsibilityAction(
            ResponsibilityModel.Responsibility.MAINTAINER_AND_REVIEWER, current,
            langBundle.getString("ResponsibilityView.maintainerAndReviewer"),
            new ImageIcon(URLS.createURL("icon:o16/wf_maintainer_reviewer.png")), consumer));
        // The coordinates are relative to the invoker, so the menu opens at the clicked point in
        // the table.
        menu.show(invoker, p.x, p.y);
    }

    /**
     * Wraps one menu choice. Picking the choice passes resp to the consumer. The choice is
     * disabled when it equals the current value: with current MAINTAINER, the Maintainer entry is
     * greyed out and the other three stay active.
     */
    private Action createResponsibilityAction(ResponsibilityModel.Responsibility resp, 
        ResponsibilityModel.Responsibility current, String title, Icon icon, 
        Consumer<ResponsibilityModel.Responsibility> consumer) {
        Action action = new AbstractAction(title, icon) {

            @Override
            public void actionPerformed(ActionEvent e) {
                consumer.accept(resp);
            }
        };
        // The responsibility constants are compared by reference.
        action.setEnabled(resp != current);
        return action;
    }

    /**
     * Builds the layout. The title, a search panel with a preferred width of 203 and a toolbar
     * with a width of 148 share the top row, and a stretchable gap pushes the toolbar to the right
     * edge. The table panel fills all the space below.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        pnlSearch = new javax.swing.JPanel();
        pnlTable = new javax.swing.JPanel();
        // Created as a UIToolBar so that the constructor's cast succeeds.
        jToolBar1 = new UIToolBar(javax.swing.JToolBar.HORIZONTAL);

        lblTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        lblTitle.setText("Title");

        pnlSearch.setLayout(new java.awt.BorderLayout());

        pnlTable.setLayout(new java.awt.BorderLayout());

        jToolBar1.setFloatable(false);
        jToolBar1.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlTable, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblTitle)
                        .addGap(18, 18, 18)
                        .addComponent(pnlSearch, javax.swing.GroupLayout.PREFERRED_SIZE, 203, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 146, Short.MAX_VALUE)
                        .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 148, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(lblTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(pnlSearch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addComponent(jToolBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlTable, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    /**
     * Lets the caller decide how models and users are fetched. The view passes a consumer that
     * receives both lists once they are loaded.
     */
    public static interface Loader {
        void execute(BiConsumer<List<MTModel>, List<MTUserHeader>> consumer);
    }
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JPanel pnlSearch;
    private javax.swing.JPanel pnlTable;
}
