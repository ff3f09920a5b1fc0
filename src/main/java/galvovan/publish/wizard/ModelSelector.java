/*
 * Lets the user choose either all models or a chosen subset, which can be widened to include
 * breakdowns, and returns the choice as model IDs. The constructor binds setWidgetFactory as a
 * service callback, and that method installs a multi-chooser into chooserPanel on the event
 * thread. load fetches every model ID through a SwingWorker, and its done step stores them,
 * notifies the listener and marks the panel loaded. retrieveSelectedModels needs the chooser to be
 * installed, and it returns all models only after load has completed.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class ModelSelector extends JPanel {
    private static final ResourceBundle langBundle =
        Babel.getInstance().getLanguageBundle();

    /**
     * Empty until LoadWorker completes; an all-models retrieval before then yields an empty list.
     */
    private Set<Long> allModelIDs;
    private boolean loaded = false;
    private ModelSelectorListener listener;
    /**
     * Null until a widget factory delivers a chooser; retrieveSelectedModels checks for this.
     */
    private MultiChooserWidget<MTModelHeader> modelChooser;

    /** Creates new form ModelSelector */
    public ModelSelector(boolean includeRunnableModels) {
        initComponents();

        allModelIDs = new HashSet<Long>();

        // The all-models button is selected in initComponents, so the chooser starts hidden.
        chooserPanel.setVisible(!allModelsButton.isSelected());

        //Subscribe
        OsgiServiceBinder binder =
                new OsgiServiceBinder(ExtensionFramework.getContext());
        // The binder is given this method by name, so renaming setWidgetFactory would break the
        // binding.
        binder.bind(this, "setWidgetFactory",
                    ServiceFilter.forInterface(
                        WidgetFactory.class.getName()));
    }

    /**
     * Resets the model chooser.
     */
    public void dispose() {
        modelChooser.reset();
    }

    /**
     * Can be called from any thread and with a null factory. Each call first clears chooserPanel,
     * so a new factory replaces the earlier chooser, and a null one leaves the panel empty.
     */
    public void setWidgetFactory(final WidgetFactory widgets) {
        Runnable runner = new Runnable() {

            public void run() {
                chooserPanel.removeAll();
                if(widgets != null) {
                    modelChooser = widgets.getMultiChooserWidget(MTModelHeader.class);
                    if(modelChooser != null) {
                        chooserPanel.add(modelChooser.getChooserComponent(), BorderLayout.
                            CENTER);
                    }
                }
            }
        };

        // Runs at once when already on the event thread; otherwise it is queued there, because
        // Swing components must only be changed on that thread.
        if(SwingUtilities.isEventDispatchThread()) {
            runner.run();
        } else {
            SwingUtilities.invokeLater(runner);
        }

    }

    public void setFollowBreakdowns(boolean follow) {
        followBreakdownsButton.setSelected(follow);
    }

    public void setModelSelectorListener(ModelSelectorListener listener) {
        this.listener = listener;
    }

    public boolean isExportAll() {
        return allModelsButton.isSelected();
    }
    
    public boolean isFollowingBreakdowns() {
        return followBreakdownsButton.isSelected();
    }
    
    public boolean isLoaded() {
        return loaded;
    }

    public interface ModelSelectorListener {

        void loadCompleted();
    }

    public void load() {
        new LoadWorker().execute();
    }

    /**
     * Retrieves the selected model IDs from the chooser and passes them to the callback:
     * all models, or the chosen models, including their breakdowns if breakdowns are followed.
     */
    public void retrieveSelectedModels(final ChooserCallback<Long> callback) 
            throws IllegalStateException {
       // Converts the chooser's headers into IDs before calling the caller's callback. For
       // example, with a subset of headers 4 and 7 and breakdowns followed, the result is whatever
       // findSubset returns for {4,7}. Without breakdowns it is 4 and 7, with duplicates collapsed
       // by the HashSet. With all models selected, chosenValue is ignored.
       ChooserCallback<MTModelHeader> decorator = new ChooserCallback<MTModelHeader>() {

            public void done(List<MTModelHeader> chosenValue) {
                
                List<Long> result = new ArrayList<Long>();

                if (allModelsButton.isSelected()) {
                    result.addAll(allModelIDs);
                } else {
                    HashSet<Long> userSelectedModels = new HashSet<Long>();

                    for (MTModelHeader model : chosenValue) {
                        userSelectedModels.add(model.getID());
                    }

                    if (followBreakdownsButton.isSelected()) {
                        Set<Long> includingBreakdowns = getSubset(
                                userSelectedModels);
                        result.addAll(includingBreakdowns);
                    } else {
                        result.addAll(userSelectedModels);
                    }
                }
                callback.done(result);
            }
        };

        // Checked after building the decorator but before anything is handed to the chooser, so no
        // callback fires when this throws.
        if (modelChooser == null) {
            throw new IllegalStateException("No model chooser available");
        }
        modelChooser.findChosenValues(decorator);
     }

    /**
     * Copies the workspace's subset result into a new HashSet, which removes duplicate IDs.
     */
    protected Set<Long> getSubset(Set<Long> modelIdList) {
        Set<Long> result = new HashSet<Long>();
        result.addAll(ExtensionFramework.getStore().getCurrentWorkspace().
                findSubset(modelIdList));
        return result;
    }

    private class LoadWorker extends SwingWorker<Collection<Long>, Void> {

        @Override
        protected Collection<Long> doInBackground() throws Exception {
            // Runs off the event thread, so the store query does not freeze the UI.
            return ExtensionFramework.getStore().getCurrentWorkspace().
                    findModelIDs();
        }

        @Override
        protected void done() {
            try {
                allModelIDs = new HashSet<Long>(get());
                if (listener != null) {
                    listener.loadCompleted();
                }
                loaded = true;
            } catch (InterruptedException ex) {
                Logger.getLogger(ModelSelector.class.getName()).log(Level.SEVERE,
                        null,
                        ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(ModelSelector.class.getName()).log(Level.SEVERE,
                        null,
                        ex);
            }
        }
    }


    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        allModelsButton = new JRadioButton();
        subsetButton = new JRadioButton();
        followBreakdownsButton = new JCheckBox();
        chooserPanel = new JPanel();

        buttonGroup1.add(allModelsButton);
        allModelsButton.setSelected(true);
        allModelsButton.setText(langBundle.getString("All_models"));
        allModelsButton.setBorder(null);
        allModelsButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                allModelsButtonItemStateChanged(evt);
            }
        });

        buttonGroup1.add(subsetButton);
        subsetButton.setText(langBundle.getString("Subset_of_models"));
        subsetButton.setBorder(null);
        // Ticked by default but disabled until the subset button is chosen.
        followBreakdownsButton.setSelected(true);
        followBreakdownsButton.setText(langBundle.getString("Follow_breakdowns"));
        followBreakdownsButton.setBorder(null);
        followBreakdownsButton.setEnabled(false);

        chooserPanel.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chooserPanel, GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(subsetButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 220, Short.MAX_VALUE)
                        .addComponent(followBreakdownsButton))
                    .addComponent(allModelsButton))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(allModelsButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(subsetButton)
                    .addComponent(followBreakdownsButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chooserPanel, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    private void allModelsButtonItemStateChanged(ItemEvent evt) {
        // Because both radio buttons share one group, deselecting all models means a subset was
        // chosen; then the chooser is shown and the breakdown box enabled.
        boolean enable = evt.getStateChange() == ItemEvent.DESELECTED;
        chooserPanel.setVisible(enable);
        followBreakdownsButton.setEnabled(evt.getStateChange() == ItemEvent.DESELECTED);
    }

    // Variables declaration - do not modify
    private JRadioButton allModelsButton;
    private ButtonGroup buttonGroup1;
    private JPanel chooserPanel;
    private JCheckBox followBreakdownsButton;
    private JRadioButton subsetButton;
    // End of variables declaration
}
