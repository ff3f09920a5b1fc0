/*
 * Keeps a start-page column of the current user's pending models in step with the model store. A
 * store listener turns every model or revision event into a deferred refresh. Each refresh reads
 * the user on the calling thread, queries the workspace in a SwingWorker, and rebuilds the column
 * on the event dispatch thread with sorted links that open the models, followed by a link to the
 * workflow settings page. dispose() must be called to unhook the listener.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.workflow.WorkflowSettingsPage;

/**
 * The start page's workflow column: the models that wait for the current user, those to review
 * (under review with the user as reviewer) and those to work on (in maintenance or rejected, with
 * the user as a maintainer), each a link that opens the model; and a link to the workflow
 * settings page. The list follows the changes of models in the store.
 */
public class WorkflowPanel extends UIColumnPanel {

    /**
     * The content key of the workflow settings page, so an open one is reused.
     */
    private static final String SETTINGS_PAGE_CONTENT = "48ca6a08-4278-4f3a-a287-1f44b6cea2ed";
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final Shell shell;
    private final Binder binder;
    /**
     * Kept so that dispose() can remove the same instance it added.
     */
    private final MTModelStoreListener modelListener;

    public WorkflowPanel(MTStore store, Shell shell, Binder binder) {
        super(langBundle.getString("WorkflowPanel.title"));
        this.store = store;
        this.shell = shell;
        this.binder = binder;
        modelListener = new MTModelStoreAdapter() {
            @Override
            public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
                // Each event schedules a full refresh; no event's details are used, so additions,
                // removals and revision changes are all handled alike.
                refreshLater();
            }

            @Override
            public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                refreshLater();
            }

            @Override
            public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                refreshLater();
            }

            @Override
            public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
                refreshLater();
            }

            @Override
            public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
                refreshLater();
            }

            @Override
            public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                refreshLater();
            }
        };
        // Registered before the first refresh, so a change made while that refresh runs still
        // triggers another one.
        store.getModelStore().addMTModelStoreListener(modelListener);
        refresh();
    }

    /**
     * Stops following the store; called when the start page closes.
     */
    public void dispose() {
        store.getModelStore().removeMTModelStoreListener(modelListener);
    }

    private void refreshLater() {
        // Even an event delivered on the event dispatch thread is deferred, so the refresh runs
        // after the listener has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Reads the waiting models off the event dispatch thread and then rebuilds the column.
     */
    private void refresh() {
        // Read before the worker starts, so the whole query uses one user even if the current user
        // changes meanwhile.
        final MTUser user = store.getCurrentUser();
        new SwingWorker<List<List<MTModel>>, Void>() {
            @Override
            protected List<List<MTModel>> doInBackground() throws Exception {
                List<MTModel> toReview = new ArrayList<>();
                List<MTModel> toWorkOn = new ArrayList<>();
                // Only the three workflow states shown in the column are fetched; the loop then
                // filters them by the user.
                Iterable<MTModel> models = store.getCurrentWorkspace().createQuery().models().selectAll()
                        .withWorkflowStates(WorkflowState.UNDER_APPROVAL, WorkflowState.EDITABLE,
                                WorkflowState.UNDER_REVISION)
                        .execute().getIterator(MTModel.class);
                for (MTModel model : models) {
                    // Models under approval go to review only when the user is their reviewer.
                    // Models in the other two states go to work on only when the user is among
                    // their maintainers.
                    if (model.getWorkflowState() == WorkflowState.UNDER_APPROVAL) {
                        if (user.equals(model.getReviewer())) {
                            toReview.add(model);
                        }
                    } else if (model.getMaintainers().contains(user)) {
                        toWorkOn.add(model);
                    }
                }
                // Index 0 holds the models to review and index 1 those to work on, and done()
                // reads them by that position.
                List<List<MTModel>> result = new ArrayList<>();
                result.add(toReview);
                result.add(toWorkOn);
                return result;
            }

            @Override
            protected void done() {
                try {
                    List<List<MTModel>> result = get();
                    rebuild(result.get(0), result.get(1));
                } catch (InterruptedException | ExecutionException ex) {
                    // If the query fails, the error is logged and the column keeps its previous
                    // content.
                    Logger.getLogger(WorkflowPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    private void rebuild(List<MTModel> toReview, List<MTModel> toWorkOn) {
        // Everything is rebuilt from scratch, so links for models that have left these states
        // disappear.
        removeAllContent();
        addSection(langBundle.getString("WorkflowPanel.toReview"), toReview);
        addSection(langBundle.getString("WorkflowPanel.toWorkOn"), toWorkOn);
        // The nothing-to-do note appears only when both sections are empty, and addSection adds no
        // heading for an empty section.
        if (toReview.isEmpty() && toWorkOn.isEmpty()) {
            JLabel none = new JLabel(langBundle.getString("WorkflowPanel.nothingToDo"));
            none.setForeground(Color.GRAY);
            addContent(none);
        }
        // The settings link is added on every rebuild and always comes last.
        addAction(new AbstractAction(langBundle.getString("WorkflowPanel.settings")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // An open settings page is found by its content key and reused instead of creating
                // a second one.
                Page page = binder.findPageByContent(SETTINGS_PAGE_CONTENT);
                if (page == null) {
                    page = new WorkflowSettingsPage(store, shell);
                }
                binder.openPage(page);
            }
        }, new ImageIcon(URLS.createURL("icon:o16/workflow.png")));
        revalidate();
        repaint();
    }

    private void addSection(String title, List<MTModel> models) {
        if (models.isEmpty()) {
            return;
        }
        JLabel heading = new JLabel(title);
        heading.setForeground(Color.GRAY);
        addContent(heading);
        List<MTModel> sorted = new ArrayList<>(models);
        // Sorted case-insensitively by title on a copy, e.g. "beta", "Alpha", "Gamma" become
        // Alpha, beta, Gamma; a null title sorts as the text "null".
        Collections.sort(sorted, (a, b) -> String.valueOf(a.getTitle()).compareToIgnoreCase(String.valueOf(b.getTitle())));
        for (final MTModel model : sorted) {
            addAction(new AbstractAction(model.getTitle()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    shell.open(model);
                }
            }, new ImageIcon(URLS.createURL("icon:o16/" + model.getWorkflowState().getSmallIconName())));
        }
    }
}
