/*
 * Builds and runs the main repository window: a singleton frame whose tab pane holds a start page
 * followed by one view per repository source, the local store first when the profile enables it
 * and then one per configured server. rebuildViews discards and recreates every model, view and
 * tab. It runs when open is called with rebuild set, when a saved server list really differs from
 * the copies kept in servers, and when the local repository preference changes. Tab selection
 * drives setCurrentView, which passivates the old view and activates the new one. Rename and
 * remove events from the models are forwarded to the start page, and exit tears everything down
 * and ends the JVM.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

/**
 * 
 * The <i>RepositoryManager</i> shows and lists the different repository sources that are
 * available to the application. It supports both the local repository source
 * as well as the configured server repository sources.
 * 
 */
@SuppressWarnings("serial")
public class RepositoryManager extends JFrame implements RepositorySourceModelListener {

    /**
     * Frame size applied each time open is called with rebuild set, before the window is centred.
     */
    private static final Dimension MANAGER_SIZE = new Dimension(1100, 785);
    
    /**
     * Declared before the static instance field, so it is already initialised when the singleton's
     * constructor reads the window title from it.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    //***************************************INNER HELPER CLASSES**********************************
    
    private class ServerListener implements PropertyChangeListener {

        /**
         * Reacts only to serversSaved. The comparison runs in a SwingWorker so loading the server
         * list stays off the event dispatch thread, and the rebuild happens in done, back on that
         * thread.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if(evt.getPropertyName().equals("serversSaved")) {
                new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        // Reloads the saved list and compares it with the copies taken at the last
                        // rebuild. The list counts as changed if the sizes differ or any position
                        // holds a server with another name, hostname or HTTP port, so reordering
                        // alone also triggers a rebuild. For example, servers A, B saved again as
                        // B, A return true at index 0.
                        List<Server> newServers = ServerSettingsManager.getInstance().loadServers();
                        // make sure that the servers actually have changed
                        if(servers.size() != newServers.size()) {
                            return true;
                        }
                        for (int i = 0; i < newServers.size(); i++) {
                            Server currentServer = servers.get(i);
                            Server newServer = newServers.get(i);
                            if(!isSameServer(currentServer, newServer)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    protected void done() {
                        try {
                            // get returns the background result, or throws if doInBackground
                            // failed, for instance when loadServers throws; that failure is logged
                            // and the views are rebuilt anyway.
                            if(get()) {
                                rebuildViews();
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            // rebuild to be sure that no changes go by
                            rebuildViews();
                        }
                    }                  
                }.execute();
            }
        }
        
        /**
         * Only name, hostname and HTTP port are compared; other Server settings do not count as a
         * change here.
         */
        private boolean isSameServer(Server first, Server second) {
            if(!first.getName().equals(second.getName())) {
                return false;
            }
            if(!first.getHostname().equals(second.getHostname())) {
                return false;
            }
            if(first.getHttpPort() != second.getHttpPort()) {
                return false;
            }
            return true;
        }
    }
    
    private class LocalListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Only the local repository preference matters, and the rebuild is posted so the Swing
            // components are recreated on the event dispatch thread whichever thread fired the
            // change.
            if(evt.getPropertyName().equals(ApplicationPreference.LocalRepository.toString())) {
                // rebuild later on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        rebuildViews();
                    } 
                 
                });
            }
        }
        
    }
    
    /**
     * Header placed on every tab with the main medium colour for the selected text; isStart is
     * true only for the start page tab.
     */
    private class TabHeader extends DefaultTabComponent {

        public TabHeader(String text, Icon icon, boolean isStart) {
            super(text, text, icon, false, isStart);
            setSelectedForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        }
        
    }
    
    //**************************************INSTANCE FIELDS****************************************
    
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    /**
     * Kept so dispose can unregister the same listener instances from the long-lived singletons.
     */
    private final PropertyChangeListener serverListener;
    
    private final PropertyChangeListener localListener;

    /**
     * One action set shared by the menu bar and every source view, so rebuilt views keep using the
     * same actions.
     */
    private final RepositoryActions sharedActions;
    
    /**
     * Passed to every model created in rebuildViews.
     */
    private final UIProgressBar progress; 
    
    private final JPanel mainPanel;
    
    //populated in rebuildViews()
    private JTabbedPane tp;
    
    /**
     * Source view of the selected tab, or null while the start page is selected and right after a
     * rebuild.
     */
    private RepositorySourceView currentView;
    
    private StartPage startPage;
   
    /**
     * Views in tab order without the start page: views.get(i) sits at tab i + 1.
     */
    private List<RepositorySourceView> views;
    
    /**
     * Copies of the servers shown at the last rebuild, compared by ServerListener to decide
     * whether a save changed anything; empty before the first rebuild, so any non-empty save then
     * counts as a change.
     */
    private List<Server> servers = new ArrayList<Server>();

//*********************************************SINGLETON*****************************************************
    
    private static RepositoryManager instance = new RepositoryManager();
    
    /**
     * The single instance is created when the class loads, so the frame and its listeners exist
     * before any caller asks for it.
     */
    public static RepositoryManager instance() {
        return instance;
    }
    
    //*******************************************INITIALISATION**************************************************
    
    private RepositoryManager() {        
        sharedActions = new RepositoryActions(this);

        progress = new UIProgressBar(this);        

        views = new ArrayList<RepositorySourceView>();
        currentView = null;
        
        getContentPane().setLayout(new BorderLayout());
        
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        // The close button does nothing by itself; windowClosing routes it to exit so views are
        // disposed, properties stored and the JVM stopped.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }

        });
        String title = langBundle.getString("galvovan.repository.viewer.viewerTitle");
        // Marks the title when the profile uses the international font.
        if(ApplicationProfileDudemeister.instance().isInternationalFont()) {
            title += " (i18n)";
        }
        setTitle(title); //$NON-NLS-1$
        setIconImages(getApplicationImages());
       
        setJMenuBar(new RepositoryMenu(this, sharedActions).createMenu());

        // Registered last, once the frame is built; dispose removes both listeners again.
        ServerSettingsManager.getInstance().addPropertyChangeListener(serverListener = new ServerListener());
        ApplicationProfileDudemeister.instance().addPropertyChangeListener(localListener = new LocalListener());
    }

    /**
     * Unregisters both listeners from the singletons before disposing the frame, so a disposed
     * manager no longer receives their events.
     */
    @Override
    public void dispose() {
        ServerSettingsManager.getInstance().removePropertyChangeListener(serverListener);
        ApplicationProfileDudemeister.instance().removePropertyChangeListener(localListener);
        super.dispose();
    }

//***********************************************PUBLIC API***************************************************
    
    /**
     * Opens the manager
     * @param rebuild if set also the different sources views will be rebuid
     */
    public void open(boolean rebuild) {   
        // With rebuild set, the window is resized, every view is recreated and the frame is
        // centred on the screen; without it, the existing tabs are shown unchanged.
        if(rebuild) {
            setSize(MANAGER_SIZE);
            rebuildViews();
            setLocationRelativeTo(null);
        }
        setVisible(true);
        // After a rebuild currentView is null, so reactivation only happens when a hidden window
        // with a selected source view is shown again.
        if(currentView != null) {
            currentView.activate();
        }
    }

    /**
     * Closes the manager, which means that it only will be hidden
     */
    public void close() {
        setVisible(false);
    }

    /**
     * Disposes the manager an it's content
     */
    public void exit() {
        // dispose the different views
        startPage.dispose();
        // Views are disposed before properties are stored and the extension framework is closed;
        // dispose then unregisters the listeners before System.exit ends the process with status
        // 0.
        for (RepositorySourceView view : views) {
            view.dispose();
        }
        // store properties with the options
        ApplicationProperties.storeProperties();
        ExtensionFramework.close();
        dispose();
        System.exit(0);
    }

    public List<RepositorySourceView> getViews() {
        // Read-only wrapper around the current list. Each rebuild replaces the list instead of
        // changing it, so a list obtained earlier keeps showing the old views.
        return Collections.unmodifiableList(views);
    }
    
    public RepositorySourceView getCurrentView() {
        return currentView;
    }

    /**
     * This method is called when the active views connection has been lost
     */
    public void connectionLost() {
        getCurrentView().activate();
    }
    
    public void openRepository(String source, String title) {
        RepositorySourceView view = null;
        // Source "[local]" picks the local view, and any other non-null source is matched against
        // server names. The loop does not stop at a match, so with duplicate server names the last
        // view wins; a null source matches nothing and no tab changes.
        for(RepositorySourceView nextView : views) {
            if("[local]".equals(source) && 
                    nextView instanceof LocalRepositorySourceView) {
                view = nextView;
            } else if(source != null && nextView instanceof ServerRepositorySourceView) {
                ServerRepositorySourceView serverView = (ServerRepositorySourceView) nextView;
                if(source.equals(serverView.getModel().getServer().getName())) {
                    view = nextView;
                }
            }
        }
        if(view != null) {
            int index = tp.indexOfComponent(view);
            if(index != -1) {
                // The title is handed over before the tab is selected, so the view already holds
                // it when the change listener calls activate.
                view.setOpenOnActivate(title);
                tp.setSelectedIndex(index);
            }
        }
    }
    
    @Override
    public void repositoryRenamed(RepositorySourceModelEvent evt) {
        // Server stays null for the local model, and the start page receives it that way together
        // with both names.
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if(model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }       
        startPage.repositoryRenamed(server, evt.getOldName(), evt.getNewName());
    }

    @Override
    public void repositoryRemoved(RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if(model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }       
        startPage.repositoryRemoved(server, evt.getRepository().getName());
    }
    
    /**
     * Shows the given sources view and lets it create a new repository when activated
     * @param view
     */
    public void createRepository(RepositorySourceView view) {
        if(view != null) {
            int index = tp.indexOfComponent(view);
            if(index != -1) {
                // Same order as openRepository: the create flag is set before the selection
                // triggers activate, and a view not in the current tab pane is ignored.
                view.setCreateOnActivate(true);
                tp.setSelectedIndex(index);
            }
        }
    }
    
    //**********************************************PRIVATE METHODS***************************************************
    
    private List<Image> getApplicationImages() {
        List<Image> icons = new ArrayList<Image>();
        // Loads the ten images logo_0 to logo_9; setIconImages lets the platform pick the one that
        // fits each use.
        for (int i = 0; i <= 9; i++) {
            icons.add(GraphicsUtil.getLoadedImage(getClass().getResource("/images/logo_" + i + ".png"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return icons;
    }


    private void rebuildViews() {       
        // disable the currently active view
        if(currentView != null) {
            currentView.passivate();
            currentView = null;
        }
        // dispose the old views
        for (RepositorySourceView view : views) {
            // Detaching the manager before disposal stops old models from forwarding rename or
            // remove events to the new start page.
            view.getModel().removeRepositorySourceModelListener(this);
            view.dispose();
        }
        // create the corresponding views
        List<RepositorySourceView> newViews = new ArrayList<RepositorySourceView>();
        // The local view, when enabled, always comes first, so tab 1 is local and servers follow
        // in the order loadServers returns them.
        if(ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
            LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore(), progress);
            model.addRepositorySourceModelListener(this);
            newViews.add(new LocalRepositorySourceView(model, sharedActions));
        }
        try {
            for(Server server : ServerSettingsManager.getInstance().loadServers()) {
                ServerRepositorySourceModel model = new ServerRepositorySourceModel(ExtensionFramework.getStore(), progress, server);
                model.addRepositorySourceModelListener(this);
                newViews.add(new ServerRepositorySourceView(model, sharedActions));
            }
        } catch(Exception ex) {
            // A failure while loading servers is logged, and the views created before it are still
            // shown.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        // create the tab pane
        mainPanel.removeAll();
        // A fresh tab pane replaces the old one, so no old tab or change listener survives the
        // rebuild.
        tp = new JTabbedPane();
        mainPanel.add(tp, BorderLayout.CENTER);
        startPage = new StartPage(this);
        tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
        // Tab 0 is always the start page.
        tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), true));
        List<Server> newServers = new ArrayList<Server>();
        for (RepositorySourceView view : newViews) {
            // Every tab starts with the laptop icon; server views switch to the cloud icon and
            // record their Server for the next comparison.
            Icon icon = new ImageIcon(URLS.createURL("icon:o24/laptop.png"));
            if(view instanceof ServerRepositorySourceView) {
                newServers.add(((ServerRepositorySourceView)view).getModel().getServer());
                icon = new ImageIcon(URLS.createURL("icon:o24/server_cloud.png"));
            }
            tp.addTab(view.getTitle(), icon, view);
            tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(view.getTitle(), icon, false));
        }
        // The start page is selected before the change listener is attached, so this selection
        // activates no view.
        tp.setSelectedIndex(0);
        tp.addChangeListener(e -> {
            JTabbedPane source = (JTabbedPane)e.getSource();
            // Maps the selected tab to a view. Example: local enabled and two servers give tabs
            // start, local, S1, S2, and selecting tab 2 yields views.get(1), the S1 view.
            setCurrentView(getViewAtIndex(source.getSelectedIndex()));
        });
        mainPanel.revalidate();
        // store the new views
        setViews(newViews);
        // Stores new Server objects built from the shown ones as the snapshot that ServerListener
        // compares against.
        servers = copyServers(newServers);
    }
    
    /**
     * Returns null for the start page, which setCurrentView treats as no active view.
     */
    private RepositorySourceView getViewAtIndex(int index) {
        // start page shouldn't have an associated view
        return index == 0 ? null : views.get(index - 1);
    }
    
    /**
     * Passivates the previous view before activating the new one, then fires currentView with old
     * and new values; PropertyChangeSupport skips the event when both are the same non-null view.
     */
    private void setCurrentView(RepositorySourceView view) {
        if(currentView != null) {
            currentView.passivate();
        }
        RepositorySourceView old = currentView;
        currentView = view;
        if(view != null) {
            view.activate();
        }
        pcs.firePropertyChange("currentView", old, view);
    }
    
    private void setViews(List<RepositorySourceView> views) {
        // Fires views with the previous and the new list once the field has been replaced.
        List old = this.views;
        this.views = views;
        pcs.firePropertyChange("views", old, views);
    }
    
    private List<Server> copyServers(List<Server> servers){
        List<Server> result = new ArrayList<Server>();
        for (Server server : servers) {
            result.add(new Server(server));
        }
        return result;
    }

}
