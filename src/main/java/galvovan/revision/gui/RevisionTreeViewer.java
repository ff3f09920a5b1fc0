/*
 * Shows a dialog that lists the revision chain of one model or symbol, displays whichever revision
 * is picked, and can revert to it. Construction calls init, which fills the list with a loading
 * placeholder and starts LoadRevisionsWorker. That worker's done step fills the list and selects
 * the first entry, and the selection listener then drives showView. showView loads a revision off
 * the event thread, caches its RevisionView in loadedViews keyed by revision number, and swaps it
 * into viewPanel. Revert runs OperationWorker against the server, and dispose releases every
 * cached view.
 */
package galvovan.revision.gui;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Dialog with a tree viewer of the revisions.
 */
public class RevisionTreeViewer extends UIDialog {

    /**
     * Localized strings for the title, tooltips, row labels and the loading placeholder, shared by
     * all instances.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    /**
     * The model or symbol whose revisions are shown; isModel decides which of the two casts each
     * branch below uses.
     */
    private MTDataObject dao;
    /** Cache of loaded views. */
    private Map<Integer, RevisionView> loadedViews = new HashMap<Integer, RevisionView>();
    /**
     * Revision info matching the data object's own revision. LoadRevisionsWorker sets it, and
     * revert, the selection listener and the renderer compare it by reference, not equals, so it
     * must be the same instance that sits in the list.
     */
    private MTRevisionInfo currentRevision;
    /**
     * View currently placed in viewPanel; null until the first revision is shown. Its state is
     * copied into the view that replaces it.
     */
    private RevisionView currentView;


    /**
     * Constructor for a dialog with the specified parent.
     * @param   parent  Parent JDialog.
     * @param   modal   Tells if the dialog is modal.
     * @param   dao     Model or symbol for which to show the revisions.
     */
    public RevisionTreeViewer(JDialog parent, boolean modal, MTDataObject dao) {
        super(parent, modal);

        init(dao);
    }

    /**
     * Constructor for the specified parent frame.
     * @param   parent  Parent frame.
     * @param   modal   Tells if the dialog is modal.
     * @param   dao     Model or symbol for which to show the revisions.
     */
    public RevisionTreeViewer(Frame parent, boolean modal, MTDataObject dao) {
        super(parent, modal);

        init(dao);
    }

    /** Initialize the dialog. */
    private void init(MTDataObject dao) {
        // dao must be set before the worker starts, because the worker reads it through isModel,
        // getModel and getSymbol.
        this.dao = dao;
        initComponents();
        setTitle(langBundle.getString("RevisionTreeViewer.jXHeader1.title"));

        setSize(1000, 700);

        logButton.setToolTipText(langBundle.getString("Revision_log"));
        logButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/text_align_center.png")));
        revertButton.setToolTipText(langBundle.getString("RevisionTreeViewer.revertTo"));
        revertButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/undo.png")));
        // Revert stays off until the selection listener sees a revision other than the current
        // one.
        revertButton.setEnabled(false);

        // Add waiting message to revision list
        DefaultListModel model = new DefaultListModel();
        // The placeholder is a String, not an MTRevisionInfo; the default renderer shows it until
        // done swaps in the real entries and RevisionRenderer.
        model.addElement(langBundle.getString("[Loading]"));
        revisionList.setModel(model);

        // Start lengthy operation to load revisions
        new LoadRevisionsWorker().execute();
    }


    /* (non-Javadoc)
     * @see javax.swing.JDialog#dispose()
     */
    @Override
    public void dispose() {
        // Every view built by showView stays in loadedViews for the dialog's lifetime, so all of
        // them are disposed here, not just the one on screen.
        for (RevisionView view : loadedViews.values()) {
            view.dispose();
        }

        super.dispose();
    }

    private boolean isModel() {
        // True for model headers; anything else is handled as a symbol by the branches that call
        // this.
        return (dao instanceof MTModelHeader);
    }

    /**
     * Revision number of the data object itself; LoadRevisionsWorker starts the chain from it.
     */
    private int getRevision() {
        if (isModel()) {
            return getModel().getRevision();
        }
        else {
            return getSymbol().getRevision();
        }
    }

    private MTModel getModel() {
        return (MTModel)dao;
    }

    private MTSymbol getSymbol() {
        return (MTSymbol)dao;
    }


    /** Load model for the given revision and add it to the cache. */
    private void loadModel(MTRevisionInfo info) {
        // Runs on the background thread started in showView, so the store lookup and the load do
        // not block the event thread.
        MTModel model = ExtensionFramework.getStore().getModelStore().findModel(info.getID());
        final MTCompleteModel loadedModel = model.load();

        // The cache is written on the event thread. invokeLater runs tasks in order, so this put
        // runs before the show task that showView posts after loadModel returns.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadedViews.put(info.getRevision(), new RevisionModelView(loadedModel));
            }
        });
    }

    /** Load symbol for the given revision and add it to the cache. */
    private void loadSymbol(MTRevisionInfo info) {
        // Symbol counterpart of loadModel with the same threading: the load happens here, and the
        // insert into loadedViews happens on the event thread.
        MTSymbol symbol = ExtensionFramework.getStore().getSymbolStore().findSymbol(info.getID());
        final MTCompleteSymbol loadedSymbol = symbol.load();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                loadedViews.put(info.getRevision(), new RevisionSymbolView(loadedSymbol));
            }
        });
    }


    /** Show view for given revision. */
    private void showView(MTRevisionInfo info) {
        final Runnable show = new Runnable() {
            @Override
            public void run() {
                final RevisionView view = loadedViews.get(info.getRevision());
                // copyState lets the new view take over state from the view it replaces; on first
                // display there is nothing to copy.
                if (currentView != null) { // No view in GUI for the first one...
                    view.copyState(currentView);
                }
                currentView = view;
                // viewPanel holds a single view at its center; removing the old one first keeps
                // two views from being attached at once.
                viewPanel.removeAll();
                viewPanel.add(view, BorderLayout.CENTER);
                // Children changed inside a visible container, so revalidate is needed for the
                // layout to pick up the new view.
                viewPanel.revalidate();
                view.repaint();
            }
        };

        // Check if we have the revision view loaded already
        if (loadedViews.containsKey(info.getRevision())) {
            // Cached case: this is called from the selection listener on the event thread, so the
            // swap runs directly.
            show.run();
        }
        else {
            // The list is disabled while loading so another selection cannot start a second load;
            // the wait cursor signals the delay.
            revisionList.setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            new Thread() {

                @Override
                public void run() {
                    if (isModel()) {
                        loadModel(info);
                    }
                    else {
                        loadSymbol(info);
                    }

                    // Posted after loadModel or loadSymbol has queued its cache insert, so
                    // loadedViews already holds this revision's view when show runs.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            show.run();
                            revisionList.setEnabled(true);
                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }
                    });
                }
            }.start();
        }
    }

    private void showRevisionLog() {
        // Modal log dialog over the main frame for the same data object; setVisible blocks until
        // it closes.
        RevisionLogDialog dialog = new RevisionLogDialog(Application.getMainFrame(), true, dao);
        dialog.setLocationRelativeTo(Application.getMainFrame());
        dialog.setVisible(true);
    }

    /** Revert data object to chosen revision. */
    private void revert() {
        // Tell the server to revert
        final MTRevisionInfo revision = (MTRevisionInfo)revisionList.getSelectedValue();
        // Reference comparison: picking the current revision does nothing, which matches the
        // revert button being disabled for it.
        if (revision != currentRevision) {
            boolean doIt = true;
            // Confirmation is asked only when the current revision is unlocked; a locked one is
            // reverted without asking.
            if (!currentRevision.isLocked()) {
                // Ask if unlocked revision could be overwritten
                int result = JOptionPane.showConfirmDialog(
                        this,
                        langBundle.getString("RevisionTreeViewer.overwriteWarningMsg"),
                        langBundle.getString("RevisionTreeViewer.overwriteWarningTitle"),
                        JOptionPane.YES_NO_OPTION);
                doIt = (result == JOptionPane.YES_OPTION);
            }

            if (doIt) {
                // The cursor goes back to default in OperationWorker.done's finally block, whether
                // the operation succeeds or fails.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new OperationWorker(revision).execute();
            }
        }
    }


    /** Swing worker to load the revisions. */
    private class LoadRevisionsWorker extends SwingWorker<List<MTRevisionInfo>, Void> {

        @Override
        protected List<MTRevisionInfo> doInBackground() throws Exception {
            List<MTRevisionInfo> infoList = null;
            if (isModel()) {
                infoList = getModel().findRevisions();
            }
            else {
                infoList = getSymbol().findRevisions();
            }

            // Index every returned revision by its number; when two share a number, the later one
            // in the list wins.
            Map<Integer, MTRevisionInfo> map = new HashMap<Integer, MTRevisionInfo>();
            for (MTRevisionInfo rev : infoList) {
                map.put(rev.getRevision(), rev);
            }

            List<MTRevisionInfo> list = new ArrayList<MTRevisionInfo>();
            // Walk from the object's own revision along parent links until a parent is missing
            // from the map. Example: revisions 1 to 4, where 4's parent is 3 and 3's parent is 1,
            // with the object at 4, give the list 4, 3, 1; revision 2 is left out. currentRevision
            // is set here, off the event thread, and is read only after done runs.
            MTRevisionInfo rev = currentRevision = map.get(getRevision());
            list.add(rev);
            // Get the local tree
            while (map.containsKey(rev.getParentRevision())) {
                rev = map.get(rev.getParentRevision());
                list.add(rev);
            }

            // Newest first, so index 0 is the current revision.
            return list;
        }

        @Override
        protected void done() {
            try {
                DefaultListModel model = new DefaultListModel();
                // get returns the list from doInBackground or throws the exception raised there,
                // which the catch below rethrows as a RuntimeException.
                for (MTRevisionInfo rev : get()) {
                    model.addElement(rev);
                }
                revisionList.setModel(model);
                revisionList.setCellRenderer(new RevisionRenderer());
                revisionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The listener is added only once real entries are present, so the String
                // placeholder never reaches the cast to MTRevisionInfo.
                revisionList.addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Events fired while the selection is still changing are skipped, so each
                        // final pick triggers showView once.
                        if (!e.getValueIsAdjusting()) {
                            MTRevisionInfo revision = (MTRevisionInfo)revisionList.getSelectedValue();
                            showView(revision);

                            revertButton.setEnabled(revision != currentRevision);
                        }
                    }
                });

                // Selecting the first entry fires the listener, which shows the current revision
                // and leaves revert disabled.
                revisionList.setSelectedIndex(0);
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }


    /** Swing worker to execute a operation like restore on the server. */
    private class OperationWorker extends SwingWorker<MTRevisionOperation, Void> {

        /**
         * Target revision that was selected in the list when the revert went ahead.
         */
        private MTRevisionInfo revision;

        public OperationWorker(MTRevisionInfo revision) {
            this.revision = revision;
        }

        @Override
        protected MTRevisionOperation doInBackground() throws Exception {
            if (isModel()) {
                // Reverts on the server side; the returned operation describes the outcome that
                // done shows.
                return getModel().revertToRevision(revision);
            }
            else {
                return getSymbol().revertToRevision(revision);
            }
        }

        @Override
        protected void done() {
            try {
                // Show the result of the operation to the user
                MTRevisionOperation op = get();
                RevisionOperationDialog dlg = new RevisionOperationDialog(
                        Application.getMainFrame(),
                        true,
                        op);
                dlg.setLocationRelativeTo(null);
                dlg.setVisible(true);

                // The tree viewer closes only if the result dialog reports OK; otherwise it stays
                // open.
                if (dlg.isOk()) {
                    dispose();
                }
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            finally {
                setCursor(Cursor.getDefaultCursor());
            }
        }
    }


    /** Renderer for the revision list that renders the revision and the lock. */
    private class RevisionRenderer extends UIListCellRenderer {

        /**
         * Icons and fonts are built once per renderer and reused for every cell.
         */
        private Icon lockedIcon = new ImageIcon(URLS.createURL("icon:o16/lock.png"));
        private Icon openIcon = new ImageIcon(URLS.createURL("icon:o16/lock_open.png"));
        private Font normalFont = new JLabel().getFont();
        private Font boldFont = normalFont.deriveFont(Font.BOLD);

        @Override
        public void updateRendererComponent(JLabel label, Object value) {
            // The super call comes first, so the text, font and icon set below override whatever
            // the base renderer applied.
            super.updateRendererComponent(label, value);

            // The cast holds because this renderer is installed only after the model holds
            // MTRevisionInfo entries. The current revision is drawn bold, and each row shows the
            // localized label plus the number, such as "Revision 7", with a locked or open lock
            // icon.
            MTRevisionInfo info = (MTRevisionInfo)value;

            // Set boldfaced font for current revision
            setFont(info == currentRevision ? boldFont : normalFont);
            // Show the revision number as text and the lock state as icon
            label.setText(langBundle.getString("Revision") + " " + info.getRevision());
            label.setIcon(info.isLocked() ? lockedIcon : openIcon);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        viewPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        revisionList = new javax.swing.JList();
        logButton = new javax.swing.JButton();
        revertButton = new javax.swing.JButton();

        // Closing the window disposes it, which runs the overridden dispose and releases the
        // cached views.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        viewPanel.setLayout(new java.awt.BorderLayout());

        closeButton.setText(langBundle.getString("RevisionTreeViewer.closeButton.text"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        // Designer placeholder items; init replaces this model before any revision is loaded.
        revisionList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(revisionList);

        logButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                logButtonActionPerformed(evt);
            }
        });

        revertButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                revertButtonActionPerformed(evt);
            }
        });

        // Left panel: the log and revert buttons side by side, above the scrollable revision list.
        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(logButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(revertButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                .addGap(193, 193, 193))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 267, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(logButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                    .addComponent(revertButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Content pane: the left panel beside the growing view panel, then a separator and a
        // right-aligned close button below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(viewPanel, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE)
                        )
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 525, Short.MAX_VALUE)
                        .addComponent(closeButton, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 642, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(viewPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        // Goes through the overridden dispose, so the cached views are released too.
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void logButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_logButtonActionPerformed
        showRevisionLog();
    }//GEN-LAST:event_logButtonActionPerformed

    private void revertButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_revertButtonActionPerformed
        revert();
    }//GEN-LAST:event_revertButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JButton logButton;
    private javax.swing.JButton revertButton;
    private javax.swing.JList revisionList;
    private javax.swing.JPanel viewPanel;
    // End of variables declaration//GEN-END:variables
}
