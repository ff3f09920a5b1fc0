/*
 * Builds the home page that the binder shows as a Swing component: a header with the current user
 * and repository, a scrollable three-column center, and a footer with a clickable logo. The center
 * holds action shortcuts and help links on the left, recently opened models and publications in
 * the middle, and feeds on the right. Every list is loaded off the event thread by a SwingWorker
 * and then rebuilt in that worker's done callback on the event thread. Recent models follow binder
 * page openings and model store events, and they are saved as a semicolon-separated UUID string in
 * the connection's "recentModels" property when the repository closes. Recent publications reload
 * whenever the connection fires a "recentPublications" property change, and dispose detaches that
 * listener again.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A fixed page that always reports itself saved and closable; its change-listener and language
 * callbacks do nothing.
 */
public class WorkspaceStartPage extends JComponent implements Page {

    /**
     * Resolved once when the class loads. All visible labels and all external URLs on the page
     * come from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Horizontal padding in pixels, used on the right of the header and on both sides of the
     * center grid; the footer uses it plus 30.
     */
    private static final int LEFT_RIGHT_INSET = 40;

    private final ShellActions shellActions;
    private final Binder binder;
    /**
     * Assigned in createCenterPanel, which the constructor runs before it registers
     * publicationsListener, so the listener never sees a null panel.
     */
    private RecentModelsPanel recentModels;
    private RecentPublicationsPanel recentPublications;
    /**
     * Kept in a field so that dispose can remove the same instance it registered.
     */
    private PropertyChangeListener publicationsListener;
    /**
     * Created only when revisions are enabled and the store is remote; otherwise it stays null,
     * which is why dispose checks it.
     */
    private WorkflowPanel workflowPanel;

    /**
     * The UI is built before the listener is added because the listener dereferences
     * recentPublications. The framework must already be started, since getStore returns null
     * otherwise and the registration below would fail.
     */
    public WorkspaceStartPage(ShellActions shellActions, Binder binder) {
        this.shellActions = shellActions;
        this.binder = binder;
        setLayout(new BorderLayout());
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        pnl.add(createBottomPanel(), BorderLayout.SOUTH);
        add(pnl, BorderLayout.CENTER);
        // Each change restarts the publications worker, and its result is applied on the event
        // thread.
        publicationsListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                recentPublications.rebuildFromProperties();
            }
        };
        // The listener reacts to the "recentPublications" property only, not to any other property
        // of the connection.
        getStore().getRepositoryConnection().addPropertyChangeListener("recentPublications", publicationsListener);
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Ignores the handler and returns false.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    @Override
    public void dispose() {
        // Without this removal the connection would keep a reference to this page and keep
        // rebuilding its panel after the page is gone.
        getStore().getRepositoryConnection().removePropertyChangeListener("recentPublications", publicationsListener);
        if (workflowPanel != null) {
            workflowPanel.dispose();
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable getSaveCallable() {
        // Nothing to save, consistent with isSaved always returning true.
        return null;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Icon getIcon(int dimension) {
        // Picks the 24-pixel home icon for any requested size of 24 or more and the 16-pixel icon
        // below that. For example, 32 gives the 24-pixel icon and 20 gives the 16-pixel one.
        if (dimension >= 24) {
            return new ImageIcon(URLS.createURL("icon:o24/home.png"));
        }
        return new ImageIcon(URLS.createURL("icon:o16/home.png"));
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
    }

    @Override
    public Object getContent() {
        // A plain string rather than a model header, so RecentModelsPanel.pageOpened never lists
        // this page.
        return "Welcome";
    }

    @Override
    public void setLanguage(MTLanguage language) {
    }

    /**
     * Fills the whole component with white instead of calling super, so no default background
     * painting happens.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    private Icon getSmallIcon(String name) {
        return new ImageIcon(URLS.createURL("icon:o24/" + name));
    }

    /**
     * Maps the enum constant to its name and defers to the string lookup.
     */
    private void runShellAction(DefaultShellActions.ActionID id) {
        runShellAction(id.name());
    }

    /**
     * Does nothing when no action is registered under the id or the action reports itself not
     * runnable, so such a button click has no effect.
     */
    private void runShellAction(String id) {
        ShellAction action = shellActions.getAction(id);
        if (action != null && action.isRunnable()) {
            action.run();
        }
    }

    /**
     * Header: the cube image sits on the left with 70 pixels of left padding, and a vertical
     * column on the right holds the title, the logged-in line and the repository line.
     */
    private JPanel createTopPanel() {
        ImageIcon cube = new ImageIcon(getClass().getResource("/images/2c8_cube.png"));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 70, 0, LEFT_RIGHT_INSET));
        panel.setOpaque(false);

        JPanel cubePanel = new JPanel(new BorderLayout());
        cubePanel.setOpaque(false);
        cubePanel.add(new JLabel(cube));
        panel.add(cubePanel, BorderLayout.WEST);

        JPanel right = new JPanel(new VerticalLayout());
        right.setBorder(BorderFactory.createEmptyBorder(25, 15, 0, 0));
        right.setOpaque(false);
        JLabel title = new JLabel("2c8 Modeling Tool " + Application.getMajorVersion());
        title.setFont(new Font("Trebuchet MS", Font.BOLD, 30));
        title.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        right.add(title);
        String loggedInString;
        Activation activation = ExtensionFramework.getService(Activation.class);
        MTStore store = ExtensionFramework.getStore();
        // Combines the current user's full name with the company from the Activation service, e.g.
        // "Ann Lee, Acme".
        loggedInString = store.getCurrentUser().getFullName() + ", " + activation.getCompany();
        // The bundle string is used as a format pattern whose argument is the name prefixed by two
        // spaces.
        JLabel user = new JLabel(String.format(langBundle.getString("StartPage.loggedInAs"), "  " + loggedInString));
        right.add(user);
        String repo = store.getCurrentRepository().getTitle();
        String ws = store.getCurrentWorkspace().getTitle();
        // The workspace title is appended unless it is "Default". For example, repository "Main"
        // with workspace "Draft" shows "Main - Draft", while workspace "Default" shows just
        // "Main".
        if (!"Default".equals(ws)) {
            repo = repo + " - " + ws;
        }
        JLabel repoLabel = new JLabel("Repository:   " + repo);
        right.add(repoLabel);
        panel.add(right, BorderLayout.CENTER);
        panel.setOpaque(false);
        // Height is the cube height plus 30; a width of 1 lets BorderLayout stretch the header to
        // the container width.
        panel.setPreferredSize(new Dimension(1, cube.getIconHeight() + 30));
        return panel;
    }

    /**
     * GridLayout(1, 3) gives three equal-width columns. Only two are added here; the third is
     * appended later by loadRSSPanels once its worker finishes.
     */
    private JComponent createCenterPanel() {
        final JPanel panel = new JPanel(new GridLayout(1, 3));
        panel.setOpaque(false);

        // Left pane
        JPanel left = new JPanel(new VerticalLayout());
        left.setOpaque(false);
        JComponent getStartedPanel = createGetStartedPanel();
        getStartedPanel.setPreferredSize(new Dimension(1, 300));
        left.add(getStartedPanel, BorderLayout.NORTH);
        JComponent helpPanel = createHelpPanel();
        helpPanel.setPreferredSize(new Dimension(1, 220));
        left.add(helpPanel, BorderLayout.CENTER);
        panel.add(left);

        // Middle pane
        JPanel middle = new JPanel(new VerticalLayout());
        middle.setOpaque(false);
        // With revisions on a remote store the middle column shows the workflow panel above a 2x1
        // grid holding both recent lists. Otherwise the two lists are stacked directly.
        if (RepositoryConfigurationDudemeister.instance().isRevisions()
                && ExtensionFramework.getStore().isRemote()) {
            middle.add(workflowPanel = new WorkflowPanel(getStore(), getShell(), ExtensionFramework.getService(Binder.class)));
            workflowPanel.setPreferredSize(new Dimension(1, 300));
            JPanel recents = new JPanel(new GridLayout(2, 1));
            recents.setOpaque(false);
            middle.add(recents);
            recents.add(recentModels = new RecentModelsPanel());
            recents.add(recentPublications = new RecentPublicationsPanel());
        } else {
            middle.add(recentModels = new RecentModelsPanel());
            recentModels.setPreferredSize(new Dimension(1, 400));
            middle.add(recentPublications = new RecentPublicationsPanel());
        }
        // These heights are set after either branch, so they apply to both layouts.
        recentModels.setPreferredSize(new Dimension(1, 280));
        recentPublications.setPreferredSize(new Dimension(1, 180));
        panel.add(middle);

        // Right Pane
        loadRSSPanels(panel);

        // Set up the border and the scroll pane.
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET));
        // Wraps the grid so a small window scrolls instead of squeezing the columns. Each arrow or
        // wheel step moves 20 pixels.
        JScrollPane sp =
                new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(panel);
        return sp;
    }

    /**
     * Collects feeds in the background: the bundle's news feed first, then one entry per
     * Activation feed, labelled with the company name. If getRssFeeds throws IOException, only the
     * news feed remains. done then adds a grid with one row per feed as the container's third
     * column and revalidates so it is laid out. If the worker fails, only a warning is logged and
     * no third column appears.
     */
    private void loadRSSPanels(final JPanel container) {
        new SwingWorker<List<Map.Entry<String, String>>, Void>() {

            @Override
            protected List<Map.Entry<String, String>> doInBackground() throws Exception {
                List<Map.Entry<String, String>> feeds = new ArrayList<>();
                feeds.add(new AbstractMap.SimpleEntry(
                        langBundle.getString("StartPage.news"),
                        langBundle.getString("StartPage.rss"))
                );
                Activation activation = ExtensionFramework.getService(Activation.class);
                try {
                    for (URL url : activation.getRssFeeds()) {
                        feeds.add(new AbstractMap.SimpleEntry(activation.getCompany(), url.toExternalForm()));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
                return feeds;
            }

            @Override
            protected void done() {
                try {
                    // get() is called inside done, after the computation has finished, so it
                    // returns the list at once; the second call below returns the same result.
                    JPanel feedsPanel = new JPanel(new GridLayout(get().size(), 1));
                    feedsPanel.setOpaque(false);
                    for (Map.Entry<String, String> entry : get()) {
                        feedsPanel.add(new RSSContentPanel(entry.getKey(), entry.getValue()));
                    }
                    container.add(feedsPanel);
                    container.revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }.execute();
    }

    /**
     * Create and import are offered only when the current workspace is not locked. Open, search,
     * publish and export are always listed.
     */
    private JComponent createGetStartedPanel() {
        UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.getStarted"));

        if (!getStore().getCurrentWorkspace().isLocked()) {
            panel.addAction(new AbstractAction(langBundle.getString("StartPage.createModel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction(DefaultShellActions.ActionID.NEW_MODEL);
                }
            }, getSmallIcon("document_empty_landscape_add.png"));
        }

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.openModel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.OPEN_MODEL);
            }
        }, getSmallIcon("document_empty_landscape_view.png"));


        panel.addAction(new AbstractAction(langBundle.getString("StartPage.search")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Search is looked up by a literal id string instead of an ActionID constant, so
                // it goes through the string overload.
                runShellAction("3a72f7c0-1f73-11e3-8224-0800200c9a66");
            }
        }, getSmallIcon("binocular.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.publish")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.PUBLISH);
            }
        }, getSmallIcon("newspaper.png"));

        panel.addAction(new AbstractAction(langBundle.getString("StartPage.export")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Export and import are also found by id strings. If nothing is registered under
                // them, runShellAction makes the click a no-op.
                runShellAction("se.pelrabex.mt.exp.ExportServiceImpl");
            }
        }, getSmallIcon("box_out.png"));

        if (!getStore().getCurrentWorkspace().isLocked()) {
            panel.addAction(new AbstractAction(langBundle.getString("StartPage.import")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction("se.pelrabex.mt.imp.ImportServiceImpl");
                }
            }, getSmallIcon("box_into.png"));
        }

        return (panel);
    }

    private JComponent createHelpPanel() {
        UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.helpAndSupport"));
        // The user-guide action is fetched once when the panel is built and reused for every
        // click.
        final Action openAction = AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE);
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.usersGuide")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Forwards a fresh event with id 1001, which is ActionEvent.ACTION_PERFORMED, and
                // a null command string.
                openAction.actionPerformed(new ActionEvent(this, 1001,
                        null));
            }
        }, getSmallIcon("question.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.movies")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The video URL comes from the bundle. A malformed URI or a browse failure is
                    // only logged as a warning.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getSmallIcon("movie.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SHORTCUTS);
            }
        }, getSmallIcon("keyboard_key_a.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.support")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SUPPORT_INFO);
            }
        }, getSmallIcon("user_message.png"));
        return (panel);
    }

    private JComponent createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET + 30, 20, LEFT_RIGHT_INSET + 30));
        panel.setOpaque(false);
        JLabel copyRight = new JLabel("\u00A9Northwind Software Ltd");
        copyRight.setVerticalAlignment(SwingConstants.BOTTOM);
        copyRight.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(copyRight, BorderLayout.CENTER);
        BufferedImage img = GraphicsUtil.getLoadedBufferedImage(getClass().getResource("/images/start-page-logo.png"));
        JLabel logoLabel = new JLabel(new ImageIcon(img));
        logoLabel.setVerticalAlignment(SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(logoLabel, BorderLayout.EAST);
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Reacts on mouse press rather than click and opens the home URL from the bundle. Failures
        // are logged as warnings.
        logoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.2c8home")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        panel.setPreferredSize(new Dimension(1, 120));
        return panel;
    }

    /**
     * Shows up to MAX_COUNT recently opened models, newest first. Binder events add entries, model
     * store events rename or drop them, and the repository-closing event writes the list back to
     * the connection. The binder listener is registered only in the initial load's done callback,
     * so pages opened before the stored list is read do not get mixed into it.
     */
    private class RecentModelsPanel extends UIColumnPanel implements BinderListener, MTRepositoryStateListener {

        private final int MAX_COUNT = 6;
        /**
         * The model store callbacks move onto the event thread with invokeLater before touching
         * this list.
         */
        private final List<WorkspaceStartPage.RecentModelsPanel.Entry> models = new ArrayList<>();

        /**
         * A snapshot of one model's UUID, title and type icon. Equality uses the UUID only, so
         * contains finds a model that has since been renamed.
         */
        class Entry {

            String uuid;
            String title;
            Icon icon;

            Entry(MTModelHeader model) {
                uuid = model.getUUID();
                title = model.getTitle();
                // The icon URL is built from the model's type id at 16 pixels.
                icon = new ImageIcon(URLS.createURL("icon:model/16/" + model.getTypeID()));
            }

            @Override
            public int hashCode() {
                // Hashes only the UUID, matching equals. Objects.hashCode gives 0 for a null UUID.
                int hash = 5;
                hash = 89 * hash + Objects.hashCode(this.uuid);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                // Requires the exact same class, so a subclass instance never equals an Entry.
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final WorkspaceStartPage.RecentModelsPanel.Entry other = (WorkspaceStartPage.RecentModelsPanel.Entry) obj;
                if (!Objects.equals(this.uuid, other.uuid)) {
                    return false;
                }
                return true;
            }

        }

        /**
         * Registers for repository state and model store events, then starts the asynchronous load
         * of the saved list.
         */
        public RecentModelsPanel() {
            super(langBundle.getString("StartPage.recentModels"));
            getStore().addRepositoryStateListener(this);
            getStore().getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
                // Only the UUID is passed to the event thread, where matching rows are dropped.
                public void modelRemoved(String modelUUID, ModelType type, final MTWorkspace workspace, MTRepository repo) {
                    SwingUtilities.invokeLater(() -> RecentModelsPanel.this.modelRemoved(modelUUID));
                }

                public void modelChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                    // The title is read on the calling thread, so the event-thread update uses the
                    // title as it was when the event fired.
                    String title = model.getTitle();
                    SwingUtilities.invokeLater(() -> RecentModelsPanel.this.modelChanged(model.getUUID(), title));
                }
            });
            rebuildFromProperties();
        }

        /**
         * Empties only the in-memory list and the rows. The stored property is overwritten with
         * the emptied list at the next repositoryClosing.
         */
        protected List<Action> getSettingsActions() {
            return Arrays.asList(
                    new AbstractAction(
                            langBundle.getString("StartPage.clearList"),
                            new ImageIcon(URLS.createURL("icon:o16/garbage_can.png"))) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            models.clear();
                            rebuildContent();
                            repaint();
                        }
                    }
            );
        }

        /**
         * Stops listening, then saves the UUIDs newest first, each followed by ";", e.g. "a;b;".
         * On reload, split(";") drops the trailing empty piece, so this reads back as [a, b].
         * Removing the binder listener is deferred to the event thread.
         */
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            getStore().removeRepositoryStateListener(this);
            MTRepositoryConnection conn = getStore().getRepositoryConnection();
            StringBuilder sb = new StringBuilder("");
            models.stream().forEach(model -> sb.append(model.uuid).append(";"));
            conn.setStringProperty("recentModels", sb.toString());
            SwingUtilities.invokeLater(() -> {
                binder.removeBinderListener(this);
            });
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        @Override
        public void pageOpened(BinderEvent evt) {
            Page page = evt.getPage();
            if (page.getContent() instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) page.getContent();
                Entry entry = new Entry(model);
                if (!models.contains(entry)) {
                    models.add(0, entry);
                    if (models.size() > MAX_COUNT) {
                        models.remove(models.size() - 1);
                    }
                    rebuildContent();
                }
            }
        }

        @Override
        public void pageSelected(BinderEvent evt) {
        }

        @Override
        public void pageClosed(BinderEvent evt) {
        }

        /**
         * The iterator allows removal while walking the list. Rows are rebuilt after each match.
         */
        private void modelRemoved(String model) {
            Iterator<Entry> it = models.iterator();
            while (it.hasNext()) {
                if (it.next().uuid.equals(model)) {
                    it.remove();
                    rebuildContent();
                    repaint();
                }
            }
        }

        /**
         * A listed model that was renamed is listed with its new title.
         */
        private void modelChanged(String uuid, String title) {
            // Rebuilds only when the title actually differs; Objects.equals also covers null
            // titles.
            for (Entry entry : models) {
                if (entry.uuid.equals(uuid) && !Objects.equals(entry.title, title)) {
                    entry.title = title;
                    rebuildContent();
                    repaint();
                }
            }
        }

        /**
         * Reads the saved property in the background and turns each UUID into a model header
         * through the current workspace. A null or empty property gives an empty list.
         */
        private void rebuildFromProperties() {
            new SwingWorker<List<MTModelHeader>, Void>() {

                @Override
                protected List<MTModelHeader> doInBackground() throws Exception {
                    List<MTModelHeader> result = new ArrayList<>();
                    MTRepositoryConnection conn = getStore().getRepositoryConnection();
                    String s = conn.getStringProperty("recentModels");
                    int count = 0;
                    if (s != null && !s.isEmpty()) {
                        List<String> uuids = new ArrayList<>(Arrays.asList(s.split(";")));
                        for (MTModelHeader model
                                : getStore().getCurrentWorkspace().findModelHeadersByUUID(uuids)) {
                            // count advances for every returned header, but only the first
                            // MAX_COUNT of them, in the order the workspace returns them, are
                            // kept.
                            if (++count <= MAX_COUNT) {
                                result.add(model);
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // The list is cleared before get(), so a failed load leaves it empty. The
                        // finally block still registers the binder listener and rebuilds the rows
                        // either way.
                        models.clear();
                        get().stream().forEach(model -> {
                            models.add(new Entry(model));
                        });
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        binder.addBinderListener(RecentModelsPanel.this);
                        rebuildContent();
                    }
                }

            }.execute();
        }

        /**
         * Recreates one row per entry. A click looks the model up by UUID in the background and
         * opens it in the shell only when it is found; lookup or open errors are logged.
         */
        private void rebuildContent() {
            removeAllContent();
            for (WorkspaceStartPage.RecentModelsPanel.Entry model : models) {
                // The title is fixed into the action when the row is built, which is why a rename
                // has to trigger a rebuild.
                String title = model.title;
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new SwingWorker<MTModelHeader, Void>() {
                            @Override
                            protected MTModelHeader doInBackground() throws Exception {
                                return (getStore().getCurrentWorkspace().findModel(model.uuid));
                            }

                            @Override
                            protected void done() {
                                try {
                                    MTModelHeader m = get();
                                    if (m != null) {
                                        getShell().open(m);
                                    }
                                } catch (ExecutionException | IllegalStateException | InterruptedException ex) {
                                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                                }
                            }

                        }.execute();
                    }
                };
                action.putValue(Action.SMALL_ICON, model.icon);
                addAction(action);
            }
            revalidate();
        }
    }

    /**
     * Shows up to MAX_COUNT publication locations. Each read or clear goes through a new
     * RecentPublications instance that is disposed right after use.
     */
    private class RecentPublicationsPanel extends UIColumnPanel {

        private final int MAX_COUNT = 3;
        private List<RecentPublications.PublicationLocation> locations;

        public RecentPublicationsPanel() {
            super(langBundle.getString("WorkspaceStartPage.recentPublications"));
            rebuildFromProperties();
        }

        protected List<Action> getSettingsActions() {
            return Arrays.asList(
                    new AbstractAction(
                            langBundle.getString("StartPage.clearList"),
                            new ImageIcon(URLS.createURL("icon:o16/garbage_can.png"))) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Clears the stored locations through a short-lived instance. This
                            // handler does not rebuild the rows itself.
                            RecentPublications pub = new RecentPublications();
                            pub.clearLocations();
                            pub.dispose();
                        }

                    }
            );
        }

        public final void rebuildFromProperties() {
            new SwingWorker<List<RecentPublications.PublicationLocation>, Void>() {
                @Override
                protected List<RecentPublications.PublicationLocation> doInBackground() throws Exception {
                    RecentPublications pub = new RecentPublications();
                    // The locations are copied before dispose. subList is a view of that copy, so
                    // 5 locations become the first 3.
                    List<RecentPublications.PublicationLocation> result = new ArrayList<>(pub.getLocations());
                    pub.dispose();
                    if (result.size() > MAX_COUNT) {
                        result = result.subList(0, MAX_COUNT);
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // On failure the list becomes empty, so rebuildContent never iterates a
                        // null list.
                        locations = get();
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        locations = new ArrayList<>();
                    } finally {
                        rebuildContent();
                    }
                }

            }.execute();
        }

        /**
         * Each location becomes a row that opens its file URL; a row whose location has no URL
         * does nothing when clicked.
         */
        private void rebuildContent() {
            removeAllContent();
            for (final RecentPublications.PublicationLocation location : locations) {
                String title = location.getTitle();
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (location.getFileURL() != null) {
                                URI uri = location.getFileURL().toURI();
                                if (Application.WINDOWS && uri.toString().startsWith("file:////")) {
                                    String path = uri.toString().replace("file:////", "file://");
                                    uri = new URI(path);
                                } else if (Application.MAC_OS_X && !uri.toString().startsWith("http://")) {
                                    ProcessBuilder pb = new ProcessBuilder("open", uri.getPath());
                                    pb.start();
                                    return;
                                }
                                Desktop.getDesktop().browse(uri);
                            }
                        } catch (IOException | URISyntaxException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                };
                Icon icon = null;
                try {
                    // A malformed URL leaves icon null, so that row shows no icon.
                    icon = new ImageIcon(new URL("icon:o24/newspaper.png"));
                } catch (MalformedURLException ex) {
                }
                action.putValue(Action.SMALL_ICON, icon);
                addAction(action);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Each helper returns null when the framework is not started; callers in this class
     * dereference the result directly.
     */
    private ShellImpl getShell() {
        if (ExtensionFramework.isStarted()) {
            return (ShellImpl) ExtensionFramework.getService(Shell.class);
        }
        return null;
    }

    private MTStore getStore() {
        if (ExtensionFramework.isStarted()) {
            return (ExtensionFramework.getStore());
        }
        return null;
    }

    private DrawableIconFactory getIconFactory() {
        if (ExtensionFramework.isStarted()) {
            return ExtensionFramework.getService(DrawableIconFactory.class);
        }
        return null;
    }

    /**
     * A column titled with the feed name. Its content area holds an RSSPanel inside a
     * vertical-only scroll pane with a white viewport.
     */
    private class RSSContentPanel extends UIColumnPanel {

        /**
         * Initiates the panel.
         *
         * @param title the panel title
         * @param feed the feed URL
         */
        public RSSContentPanel(String title, String feed) {
            super(title);
            // content is the area inherited from UIColumnPanel; switching it to BorderLayout lets
            // the scroll pane fill it.
            content.setLayout(new BorderLayout());
            RSSPanel rss = new RSSPanel();
            JScrollPane sp =
                    new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sp.getVerticalScrollBar().setUnitIncrement(20);
            sp.setBorder(null);
            sp.setViewportView(rss);
            sp.getViewport().setBackground(Color.WHITE);
            addContent(sp);
            try {
                // A feed string that is not a valid URL is ignored, leaving the panel empty.
                rss.load(new URL(feed));
            } catch (MalformedURLException e) {
            }
        }
    }
}
