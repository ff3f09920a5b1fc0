/*
 * Wizard page that lets the user pick models through a ModelSelector and records the choice for
 * later steps. init disables navigation until the selector has loaded, and the selector's listener
 * turns it back on. calculateModels must run before the two getters give a result: it collects the
 * choice asynchronously, moves to the event thread, then either rejects an empty choice or stores
 * the set and the start model before running the caller's callback.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;

/**
 * The wizard step of the Excel path that chooses the models to publish, through a
 * {@link ModelSelector} (all models, or a subset, optionally with their breakdowns).
 */
public class ChooseModelsPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final ModelSelector selector;
    /**
     * Empty, and -1 below, until a calculateModels call succeeds; volatile so a reader on another
     * thread sees the last stored values.
     */
    private volatile Set<Long> selectedModels = new HashSet<>();
    private volatile long preliminaryStartModelID = -1;

    public ChooseModelsPanel(PublishWizard wizard) {
        this.wizard = wizard;
        setLayout(new BorderLayout());
        selector = new ModelSelector(false);
        selector.setModelSelectorListener(new ModelSelector.ModelSelectorListener() {
            @Override
            public void loadCompleted() {
                // Navigation waits for the model IDs only on the first showing.
                wizard.setPreviousEnabled(true);
                wizard.setNextEnabled(true);
            }
        });
        add(selector, BorderLayout.CENTER);
    }

    /**
     * Prepares the panel for showing. Until the models of the workspace are known, Previous and
     * Next stay disabled.
     */
    public void init() {
        wizard.setTitle(langBundle.getString("PublishWizard.chooseModels"));
        // On a second showing the IDs are already loaded, so nothing is reloaded and both buttons
        // come back at once.
        if (selector.isLoaded()) {
            wizard.setPreviousEnabled(true);
            wizard.setNextEnabled(true);
        } else {
            wizard.setPreviousEnabled(false);
            wizard.setNextEnabled(false);
            selector.load();
        }
    }

    /**
     * Works out the chosen models and then runs the callback on the event dispatch thread. With no
     * model chosen, the user is told, the wizard stays on this step and the callback is not run.
     */
    public void calculateModels(final Runnable callback) {
        selector.retrieveSelectedModels(new ChooserCallback<Long>() {
            @Override
            public void done(final List<Long> chosenValue) {
                Runnable finish = new Runnable() {
                    @Override
                    public void run() {
                        // Copying into a set drops any duplicate IDs.
                        Set<Long> models = new HashSet<>(chosenValue);
                        if (models.isEmpty()) {
                            // The loading state ends and both buttons are enabled so the user can
                            // change the choice after the message.
                            wizard.setLoadingState(false);
                            wizard.setPreviousEnabled(true);
                            wizard.setNextEnabled(true);
                            JOptionPane.showMessageDialog(ChooseModelsPanel.this,
                                    langBundle.getString("ChooseModelsPanel.noModels"),
                                    langBundle.getString("PublishWizard.chooseModels"),
                                    JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        // Both fields are set before the callback runs, so the callback sees the
                        // new choice.
                        selectedModels = models;
                        preliminaryStartModelID = findStartModel(models);
                        callback.run();
                    }
                };
                // done may arrive on any thread; finish runs at once on the event thread,
                // otherwise it is queued there.
                if (SwingUtilities.isEventDispatchThread()) {
                    finish.run();
                } else {
                    SwingUtilities.invokeLater(finish);
                }
            }
        });
    }

    /**
     * @return the IDs of the chosen models, as of the last {@link #calculateModels(Runnable)}
     */
    public Set<Long> getSelectedModels() {
        return selectedModels;
    }

    /**
     * @return the model the publication starts from, before any filter: the model of the page
     *         shown when it is among the chosen ones, otherwise the chosen model with the lowest ID
     */
    public long getPreliminaryStartModelID() {
        return preliminaryStartModelID;
    }

    private static long findStartModel(Set<Long> models) {
        // Without a Binder service, or when the shown page does not hold a chosen model, the
        // lowest ID is used.
        Binder binder = ExtensionFramework.getService(Binder.class);
        if (binder != null) {
            Page page = binder.getSelectedPage();
            if (page != null && page.getContent() instanceof MTModelHeader) {
                long shown = ((MTModelHeader) page.getContent()).getID();
                if (models.contains(shown)) {
                    return shown;
                }
            }
        }
        // The set is never empty here, since calculateModels returns early on an empty choice; for
        // {42, 7, 19} this gives 7.
        List<Long> sorted = new ArrayList<>(models);
        sorted.sort(null);
        return sorted.get(0);
    }
}
