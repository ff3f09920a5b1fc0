/*
 * A page that shows who maintains and reviews each model, by placing a ResponsibilityView once a
 * background load of models and users has finished. The same SwingWorker loader backs the initial
 * load and every refresh from the view; it marks the shell busy while it runs. The page never
 * holds unsaved state: it can always close, it always reports itself as saved, and it offers no
 * save task.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.DefaultRemoteChangeHandler;
import se.pelrabex.mt.tools.URLS;

public class WorkflowSettingsPage extends JPanel implements Page<String> {

    /**
     * Fixed identifier returned by getContent.
     */
    public static final String CONTENT = "48ca6a08-4278-4f3a-a287-1f44b6cea2ed";

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final Shell shell;

    public WorkflowSettingsPage(MTStore store, Shell shell) {
        this.store = store;
        this.shell = shell;
        setLayout(new BorderLayout());
        // Loading starts in the constructor, and the panel stays empty until the worker's done
        // adds the view.
        new ContentLoader((models, users) -> addResponsibilityView(models, users)).execute();
    }

    @Override
    public String getContent() {
        return CONTENT;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable<Boolean> getSaveCallable() {
        // No save task is offered, since the page is always reported as saved.
        return null;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getTitle() {
        return langBundle.getString("WorkflowPanel.settings");
    }

    @Override
    public Icon getIcon(int dimension) {
        return new ImageIcon(URLS.createURL("icon:o16/workflow.png"));
    }

    @Override
    public void setLanguage(MTLanguage language) {
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
    }
    
    /**
     * Always returns false and keeps no handler.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    private void addResponsibilityView(List<MTModel> models, List<MTUserHeader> users) {
        // The table is editable only for a current user who holds the MANAGE_USERS privilege.
        boolean editable = store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.MANAGE_USERS);
        ResponsibilityModel model = new ResponsibilityModel(editable);
        // Errors from the table model are reported through a handler tied to this page.
        model.setErrorHandler(new DefaultRemoteChangeHandler(this));
        // The model is filled before the view is built, so the first table already shows data.
        model.refresh(models, users);
        add(new ResponsibilityView(store, shell, model, 
            consumer -> new ContentLoader(consumer).execute()));
    }

    /**
     * Loads all models and all enabled users off the event thread and hands both lists to the
     * consumer on the event thread.
     */
    private class ContentLoader extends SwingWorker<Map.Entry<List<MTModel>, List<MTUserHeader>>, Void> {

        private final BiConsumer<List<MTModel>, List<MTUserHeader>> consumer;

        public ContentLoader(BiConsumer<List<MTModel>, List<MTUserHeader>> consumer) {
            this.consumer = consumer;
            // Busy is set as soon as a loader is created and cleared in done's finally block, so
            // it is cleared after failure as well.
            shell.setBusy(true);
        }

        @Override
        protected Map.Entry<List<MTModel>, List<MTUserHeader>> doInBackground() throws Exception {
            List<MTModel> models = new ArrayList<>();
            // Reads every model in the current workspace into a list that the code below can sort.
            MTIterator<MTModel> it = store.getCurrentWorkspace().createQuery().models().selectAll().
                execute().getIterator(MTModel.class);
            for (MTModel model : it) {
                models.add(model);
            }
            // Titles are compared ignoring case, so "alpha" comes before "Beta".
            Collections.sort(models, (o1,o2)->o1.getTitle().compareToIgnoreCase(o2.getTitle()));
            // Disabled users are dropped. The rest are ordered by last name and then by first
            // name, both case-sensitive, so two users with the same last name are ordered by first
            // name.
            List<MTUserHeader> users = store.getCurrentRepository().
                findUserHeaders().stream().filter(MTUserHeader::isEnabled).
                sorted((u1,u2)-> {
                    int r = u1.getLastName().compareTo(u2.getLastName());
                    return r != 0 ? r : u1.getFirstName().compareTo(u2.getFirstName());
                }).
                collect(Collectors.toList());
            // Both lists travel back to done as a single key-value pair.
            return new AbstractMap.SimpleEntry<>(models, users);
        }

        @Override
        protected void done() {
            try {
                // On failure, get throws ExecutionException; the error is logged as severe and the
                // consumer is not called, so the view is not added or refreshed.
                Map.Entry<List<MTModel>, List<MTUserHeader>> result = get();
                consumer.accept(result.getKey(), result.getValue());
            } catch (ExecutionException | InterruptedException ex) {
                Logger.getLogger(this.getClass().getName()).
                    log(Level.SEVERE, null, ex);
            } finally {
                shell.setBusy(false);
            }
        }
    }
}
