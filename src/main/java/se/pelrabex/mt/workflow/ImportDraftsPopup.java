/*
 * Modal dialog that lists the current workspace's models in the NEW workflow state and shows the
 * selected one in a DraftView. The constructor calls loadDrafts, which puts a loading message in
 * the shared content panel. It then queries the workspace on a SwingWorker thread and, in done(),
 * swaps that panel for a "no drafts" message or for the split pane built by showDrafts. Selecting
 * a list entry runs updateDraftView, and both it and dispose() hand a callback to the current
 * view's dispose and finish their work inside that callback. setBusy marks the dialog busy for the
 * duration.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ImportDraftsPopup extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final MTConnectionFactory connectionFactory;
    /**
     * Single center child is swapped between a painted text message and the draft split pane;
     * every swap clears it first.
     */
    private final JPanel content;
    /**
     * draftList and viewPanel stay null until showDrafts runs; currentView is null whenever no
     * draft is selected.
     */
    private JList draftList;
    private JPanel viewPanel;
    private DraftView currentView;

    /**
     * The store and connection factory are assigned before loadDrafts because its worker reads
     * both.
     */
    public ImportDraftsPopup(Frame parent) {
        super(parent, true);
        setTitle(langBundle.getString("ViewDraftPopup.import"));
        store = ExtensionFramework.getStore();
        connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        setLayout(new BorderLayout());
        add(content = new JPanel(new BorderLayout()), BorderLayout.CENTER);
        setSize(1200, 600);
        loadDrafts();
    }

    @Override
    public void dispose() {
        // With a view showing, the dialog is marked busy and closes only inside the view's dispose
        // callback; otherwise it closes at once.
        if (currentView != null) {
            setBusy(true);
            currentView.dispose(() -> {
                setBusy(false);
                super.dispose();
            });
        } else {
            super.dispose();
        }
    }

    private void loadDrafts() {
        showTextPanel(langBundle.getString("ImportDraftsPopup.loadingDrafts"));
        new SwingWorker<List<Draft>, Void>() {
            @Override
            protected List<Draft> doInBackground() throws Exception {

                // A connection to the server's lite repository is opened before the query and
                // closed after the results are sorted.
                MTRepository liteRepo = store.getServer().findLiteRepository();
                MTRepositoryConnection conn = connectionFactory.connectToServerRepository(liteRepo);
                conn.open();

                List<Draft> result = new ArrayList<>();
                MTIterator<MTCompleteModel> it = store.getCurrentWorkspace()
                        .createQuery().models().selectAll()
                        .withWorkflowStates(WorkflowState.NEW)
                        .execute().getCompleteIterator(MTCompleteModel.class);
                for (MTCompleteModel model : it) {
                    result.add(new Draft(model, store.getCurrentLanguage()));
                }
                // Newest first: negating the natural date comparison puts a draft created later
                // ahead of an earlier one.
                Collections.sort(result, (a, b) -> -a.getCreated().compareTo(b.getCreated()));

                conn.close();
                return result;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a worker failure as ExecutionException; the failure is only
                    // logged and the loading text stays on screen.
                    List<Draft> drafts = get();
                    if (drafts.isEmpty()) {
                        showTextPanel(langBundle.getString("ImportDraftsPopup.noDraftsAvailable"));
                    } else {
                        showDrafts(drafts);
                    }
                } catch (ExecutionException | InterruptedException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Replaces the content with a panel that draws the text in gray, horizontally centered with
     * its baseline at half the visible height; a 1200-wide area and a 200-wide string give x =
     * 500.
     */
    private void showTextPanel(String text) {
        content.removeAll();
        content.add(new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Font oldFont = g.getFont();
                Color oldColor = g.getColor();

                Font font = new JLabel().getFont();
                Rectangle bounds = getVisibleRect();
                FontMetrics fm = g.getFontMetrics();
                int stringWidth = fm.stringWidth(text);
                Point location = new Point((bounds.width - stringWidth) / 2, bounds.height / 2);
                g.setFont(font);
                g.setColor(Color.GRAY);
                g.drawString(text, location.x, location.y);

                // Restores the Graphics font and color so later painting with the same Graphics is
                // unaffected.
                g.setFont(oldFont);
                g.setColor(oldColor);
            }

        }, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    private void updateDraftView() {
        // The selection is read before any disposal, so the view built later is for the draft
        // selected when this method ran.
        Draft selectedDraft = (Draft) draftList.getSelectedValue();

        Runnable updater = () -> {
            viewPanel.removeAll();
            if (selectedDraft == null) {
                currentView = null;
            } else {
                // The removal callback takes the draft out of the list model; the busy callback
                // forwards to the dialog's setBusy.
                currentView = new DraftView(selectedDraft, null,
                        () -> ((DefaultListModel) draftList.getModel()).removeElement(selectedDraft),
                        busy -> setBusy(busy));
                viewPanel.add(currentView, BorderLayout.CENTER);
            }
            viewPanel.revalidate();
            viewPanel.repaint();
        };

        // An existing view is disposed first and the panel is swapped only in its callback, with
        // the dialog busy meanwhile.
        if (currentView == null) {
            updater.run();
        } else {
            setBusy(true);
            currentView.dispose(() -> {
                setBusy(false);
                updater.run();
            });
        }

    }

    private void showDrafts(List<Draft> drafts) {

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The list column starts 250 pixels wide; the rest goes to the draft view.
        splitPane.setDividerLocation(250);

        JScrollPane sp = new JScrollPane();
        draftList = new JList();
        DefaultListModel listModel = new DefaultListModel();
        drafts.stream().forEach(draft -> {
            listModel.addElement(draft);
        });
        draftList.setModel(listModel);
        draftList.setCellRenderer(new DraftRenderer());
        draftList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        draftList.addListSelectionListener(evt -> {
            // Events fired while the selection is still adjusting are ignored, so the view is
            // rebuilt once per completed change.
            if (!evt.getValueIsAdjusting()) {
                updateDraftView();
            }
        });
        sp.setViewportView(draftList);
        splitPane.setLeftComponent(sp);

        // The view panel starts empty and is filled by updateDraftView on the first selection.
        splitPane.setRightComponent(viewPanel = new JPanel(new BorderLayout()));

        content.removeAll();
        content.add(splitPane, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    /**
     * One renderer panel is reused for every cell: each call resets its labels and background,
     * then returns the panel itself.
     */
    private class DraftRenderer extends JPanel implements ListCellRenderer {

        private final JLabel titleLabel;
        private final JLabel infoLabel;

        public DraftRenderer() {
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            setLayout(new VerticalLayout());
            add(titleLabel = new JLabel());
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
            add(infoLabel = new JLabel());
            // Derived from the already bold title font, giving plain 12-point text.
            infoLabel.setFont(titleLabel.getFont().deriveFont(Font.PLAIN, 12f));
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A value that is not a Draft keeps the texts left from the previous cell.
            if (value instanceof Draft) {
                Draft draft = (Draft) value;
                titleLabel.setText(draft.getTitle());
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                // The info line shows the short localized creation date and the creator's full
                // name, wrapped in HTML.
                infoLabel.setText("<html>" + df.format(draft.getCreated()) + " - " + draft.getUser().getFullName() + "</html>");
            }
            if (isSelected) {
                setBackground(UIColorScheme.PELRABEX_SELECTION);
            } else {
                setBackground(Color.WHITE);
            }
            return this;
        }

    }
}
