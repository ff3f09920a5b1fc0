/*
 * Builds a white, scrollable start view from three stacked panels. The header shows an image, a
 * title and the activated user's details. The center grid holds a recent-repositories list and
 * help links on the left, with RSS feed columns added on the right later. The footer holds a text
 * label and a clickable logo. The recent list is an inner store listener: it loads up to three
 * entries from application properties in a background worker, puts newly opened repositories
 * first, follows renames and removals passed on by the outer methods, and saves itself on dispose.
 * The constructor creates that list, so dispose and the forwarding methods depend on it having
 * run.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.shell.binder.RSSPanel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * View presenting useful, starterbound information.
 *
 */
public class StartPage extends JComponent {

    /**
     * Resolved once when the class loads; every visible label and every browsed address below is
     * read from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Horizontal margin in pixels. The header and footer add 30 to it, so their content starts 70
     * pixels in while the center grid starts 40 pixels in.
     */
    private static final int LEFT_RIGHT_INSET = 40;
    /**
     * Parent for the dialogs and popups, and the target for opening and creating repositories.
     */
    private final RepositoryManager manager;
    /**
     * Assigned inside createCenterPanel while the constructor runs, not at declaration.
     */
    private RecentRepositoriesPanel recentRepositories;

    public StartPage(RepositoryManager manager) {
        this.manager = manager;
        setLayout(new BorderLayout());
        // Every child sets a preferred width of 1, so the view takes the viewport's width. Its
        // preferred height adds up to the header height plus 400 plus 120, and the vertical bar
        // appears when the window is shorter than that.
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        pnl.add(createBottomPanel(), BorderLayout.SOUTH);

        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        // Each arrow click or wheel step scrolls 20 pixels instead of the small default.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(pnl);
        add(sp, BorderLayout.CENTER);
    }

    /**
     * Returns an empty string, so any caller showing the title shows no text.
     */
    public String getTitle() {
        return "";
    }

    /**
     * Builds the icon through URLS.createURL, unlike the private getIcon(String) below, which
     * constructs the URL itself.
     */
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o24/home.png"));
    }

    /**
     * Removes the inner list's store listener and writes the list to application properties.
     */
    public void dispose() {
        recentRepositories.dispose();
    }

    /**
     * Fills the whole area with white and skips the superclass painting, matching the white
     * content panel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Passes the removal to the inner list, which finds the entry by server name, or "[local]"
     * when source is null, together with the repository name.
     */
    public void repositoryRemoved(Server source, String name) {
        recentRepositories.repositoryRemoved(source, name);
    }

    /**
     * Passes the rename to the inner list, which changes the matching entry in place and keeps its
     * position in the list.
     */
    public void repositoryRenamed(Server source, String oldName, String newName) {
        recentRepositories.repositoryRenamed(source, oldName, newName);
    }

    /**
     * Prefixes the name with the icon:o24/ path. If the icon protocol has no registered handler,
     * constructing the URL throws, null is returned, and the action is shown without an icon.
     */
    private Icon getIcon(String name) {
        try {
            return new ImageIcon(new URL("icon:o24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    private JPanel createTopPanel() {
        ImageIcon cube = new ImageIcon(getClass().getResource("/images/2c8_cube.png"));
        JPanel panel = new JPanel(new BorderLayout());
        // Leaves a left inset of 70 and a right inset of 40 so the header lines up with the footer
        // text.
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET + 30, 0, LEFT_RIGHT_INSET));
        panel.setOpaque(false);
        JPanel cubePanel = new JPanel(new BorderLayout());
        cubePanel.setOpaque(false);
        cubePanel.add(new JLabel(cube));
        panel.add(cubePanel, BorderLayout.WEST);

        JPanel right = new JPanel(new VerticalLayout());
        right.setBorder(BorderFactory.createEmptyBorder(35, 15, 0, 0));
        right.setOpaque(false);
        JLabel title = new JLabel("2c8 Modeling Tool " + Application.getVersionName());
        title.setFont(new Font("Trebuchet MS", Font.BOLD, 30));
        title.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        right.add(title);
        // The user line has the form "first last, company", built from the activation service's
        // three values.
        Activation activation = ExtensionFramework.getService(Activation.class);
        String loggedInString = activation.getFirstName() + " " + activation.getLastName() + ", " + activation.getCompany();
        JLabel user = new JLabel(loggedInString);
        right.add(user);
        panel.add(right, BorderLayout.CENTER);

        panel.setOpaque(false);
        // Height is the cube image's height plus 30, which leaves room for the title's 35-pixel
        // top border beside the image.
        panel.setPreferredSize(new Dimension(1, cube.getIconHeight() + 30));
        return panel;
    }

    private JComponent createCenterPanel() {
        // The grid has one row and two columns, but GridLayout computes the column count from the
        // number of children. Until the RSS worker adds its panel, the left column fills the whole
        // width.
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(1, 400));
        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        left.add(recentRepositories = new RecentRepositoriesPanel(), BorderLayout.CENTER);
        JComponent helpPanel = createHelpPanel();
        // The help links get a preferred height of 200 at the bottom of the left column, and the
        // recent list takes the remaining space above them.
        helpPanel.setPreferredSize(new Dimension(1, 200));
        left.add(helpPanel, BorderLayout.SOUTH);
        panel.add(left);
        loadRSSPanels(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET));
        return panel;
    }

    private void loadRSSPanels(final JPanel container) {
        new SwingWorker<List<Map.Entry<String, String>>, Void>() {
            @Override
            protected List<Map.Entry<String, String>> doInBackground() throws Exception {
                // The news feed from the bundle always comes first. Each URL from the activation
                // service adds one more entry, and every one of those is titled with the company
                // name.
                List<Map.Entry<String, String>> feeds = new ArrayList<Map.Entry<String, String>>();
                feeds.add(new AbstractMap.SimpleEntry<String, String>(langBundle.getString("StartPage.news"), langBundle.getString("StartPage.rss")));
                Activation activation = ExtensionFramework.getService(Activation.class);
                try {
                    for (URL url : activation.getRssFeeds()) {
                        feeds.add(new AbstractMap.SimpleEntry<String, String>(activation.getCompany(), url.toExternalForm()));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
                return feeds;
            }

            @Override
            protected void done() {
                try {
                    // Runs on the event thread. The grid gets one row per feed, so the news feed
                    // plus two company feeds stack as three equal rows. If get() throws, nothing
                    // is added and the left column keeps the full width.
                    JPanel feedsPanel = new JPanel(new GridLayout(get().size(), 1));
                    feedsPanel.setOpaque(false);
                    for (Map.Entry<String, String> entry : get()) {
                        feedsPanel.add(new RSSUIColumnPanel(entry.getKey(), entry.getValue()));
                    }
                    container.add(feedsPanel);
                    container.revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                }
            }
        }.execute();
    }

    private JComponent createHelpPanel() {
        UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.helpAndSupport"));
        // The user-guide action is fetched once, when the panel is built. Each click passes it a
        // new event whose source is this wrapper and whose command is null.
        final Action openAction = AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE);
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.usersGuide")) {
            public void actionPerformed(ActionEvent e) {
                openAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }, getIcon("question.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.movies")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The video address comes from the bundle. A bad URI or a browser launch
                    // failure is only logged.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("movie.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts")) {
            public void actionPerformed(ActionEvent e) {
                // A new dialog is created on every click and positioned relative to the manager
                // window.
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        }, getIcon("keyboard_key_a.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.support")) {
            public void actionPerformed(ActionEvent e) {
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                // Packing first gives the dialog its real size, so the centering on the next line
                // uses that size.
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        }, getIcon("user_message.png"));
        return panel;
    }

    private JComponent createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET + 30, 20, LEFT_RIGHT_INSET + 30));
        panel.setOpaque(false);
        JLabel copyRight = new JLabel("©Northwind Systems Ltd");
        copyRight.setVerticalAlignment(SwingConstants.BOTTOM);
        copyRight.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(copyRight, BorderLayout.CENTER);
        JLabel logoLabel = new JLabel(new ImageIcon(getClass().getResource("/images/start-page-logo.png")));
        logoLabel.setVerticalAlignment(SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(logoLabel, BorderLayout.EAST);
        // The hand cursor signals the link. A press, not a full click, opens the home address from
        // the bundle.
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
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
        // The footer has a fixed preferred height of 120 pixels, and the logo is centered
        // vertically within it.
        panel.setPreferredSize(new Dimension(1, 120));
        return panel;
    }

    /**
     * sources and names are parallel lists, with index 0 the most recently opened entry.
     * uniqueNames holds each source string joined directly to its name, and is used to detect
     * entries already listed. Every change keeps the two lists the same length and the set
     * matching their pairs.
     */
    private class RecentRepositoriesPanel extends UIColumnPanel implements MTRepositoryStateListener {

        /**
         * The limit applies both to entries loaded from properties and to entries added when
         * repositories open.
         */
        private final int MAX_COUNT = 3;
        private final MTStore store;
        private final List<String> sources = new ArrayList<String>();
        private final List<String> names = new ArrayList<String>();
        private final Set<String> uniqueNames = new HashSet<String>();

        public RecentRepositoriesPanel() {
            super(langBundle.getString("StartPage.recentRepositories"));
            store = ExtensionFramework.getStore();
            // Registered here and removed only in dispose.
            store.addRepositoryStateListener(this);
            // The list fills asynchronously. When the worker's done runs, it replaces whatever the
            // lists hold at that moment.
            rebuildFromProperties();
        }

        protected List<Action> getSettingsActions() {
            // Clearing empties all three collections and leaves only the create action. The stored
            // property changes only when dispose writes the empty list.
            return Arrays.asList((Action) new AbstractAction(langBundle.getString("StartPage.clearList"), new ImageIcon(URLS.createURL("icon:o16/garbage_can.png"))) {
                public void actionPerformed(ActionEvent e) {
                    sources.clear();
                    names.clear();
                    uniqueNames.clear();
                    rebuildContent();
                    repaint();
                }
            });
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // the "lite" repository is never listed
            if ("lite".equals(repository.getUUID())) {
                return;
            }
            // Only server connections give a Server. Any other connection leaves source null,
            // which sourceString turns into "[local]".
            Server source = null;
            MTRepositoryConnection conn = store.getRepositoryConnection();
            if (conn instanceof MTServerRepositoryConnection) {
                source = ((MTServerRepositoryConnection) conn).getServerConnection().getServer();
            }
            String sourceName = sourceString(source);
            // For example, server "main" with title "Sales" gives the key "mainSales". A
            // repository already listed is ignored, so reopening it does not move it to the top.
            String uniqueName = sourceName + repository.getTitle();
            if (!uniqueNames.contains(uniqueName)) {
                uniqueNames.add(uniqueName);
                sources.add(0, sourceName);
                names.add(0, repository.getTitle());
                // With [C, B, A] listed, opening D gives [D, C, B, A]. The last entry, A, is then
                // dropped along with its key, leaving three.
                if (names.size() > MAX_COUNT) {
                    sourceName = sources.remove(sources.size() - 1);
                    String name = names.remove(names.size() - 1);
                    uniqueNames.remove(sourceName + name);
                }
                rebuildContent();
            }
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        public void repositoryRemoved(Server source, String name) {
            // Only the first matching entry is removed, and the loop stops there, so the indexes
            // stay valid after the removal.
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && name.equals(names.get(i))) {
                    sources.remove(i);
                    names.remove(i);
                    uniqueNames.remove(sourceName + name);
                    rebuildContent();
                    break;
                }
            }
        }

        public void repositoryRenamed(Server source, String oldName, String newName) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && oldName.equals(names.get(i))) {
                    // Replaces the name at the same index and swaps the old key for the new one.
                    names.set(i, newName);
                    uniqueNames.remove(sourceName + oldName);
                    uniqueNames.add(sourceName + newName);
                    rebuildContent();
                    break;
                }
            }
        }

        public void dispose() {
            store.removeRepositoryStateListener(this);
            // Entries are written newest first as "source;name#", for example
            // "[local];Sales#main;HR#". rebuildFromProperties reads this format back.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                sb.append(sources.get(i)).append(";").append(names.get(i)).append("#");
            }
            ApplicationProperties.setProperty("recentRepositories", sb.toString());
            ApplicationProperties.storeProperties();
        }

        private String sourceString(Server server) {
            // A null server means a local connection, and the "[local]" marker is also what
            // rebuildContent checks to choose the label format.
            return server == null ? "[local]" : server.getName();
        }

        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {
                @Override
                protected List<? extends List<String>> doInBackground() throws Exception {
                    // Element 0 collects sources and element 1 collects names, in stored order.
                    List<? extends List<String>> result = Arrays.asList(new ArrayList<String>(), new ArrayList<String>());
                    String s = ApplicationProperties.getProperty("recentRepositories");
                    if (s != null) {
                        for (String s1 : s.split("#")) {
                            // The trailing '#' produces an empty last piece, which is skipped.
                            // Once three entries are read, any later pieces are skipped as well.
                            if (s1.isEmpty() || result.get(0).size() >= MAX_COUNT) {
                                continue;
                            }
                            // A piece with no ';' has no parts[1]. The exception then surfaces as
                            // an ExecutionException from get() in done.
                            String[] parts = s1.split(";");
                            result.get(0).add(parts[0]);
                            result.get(1).add(parts[1]);
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // The lists are cleared before get(), so a failed load leaves them empty.
                        // The finally block still rebuilds, so the create action always appears.
                        sources.clear();
                        names.clear();
                        uniqueNames.clear();
                        List<? extends List<String>> result = get();
                        sources.addAll(result.get(0));
                        names.addAll(result.get(1));
                        for (int i = 0; i < sources.size(); i++) {
                            uniqueNames.add(sources.get(i) + names.get(i));
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        rebuildContent();
                    }
                }
            }.execute();
        }

        private void rebuildContent() {
            // The content is rebuilt from scratch each time: the create action, a separator, then
            // one action per entry, newest first.
            removeAllContent();
            addAction(new AbstractAction(langBundle.getString("StartPage.createRepository")) {
                public void actionPerformed(ActionEvent e) {
                    createNewRepository();
                }
            }, getIcon("object_cube_add.png"));
            addContent(new JSeparator(SwingConstants.HORIZONTAL));
            for (int i = 0; i < names.size(); i++) {
                final String source = sources.get(i);
                final String name = names.get(i);
                String actionTitle = name;
                // A local entry shows only its name. A server entry shows as, for example, "Sales
                // @ main".
                if (!"[local]".equals(source)) {
                    actionTitle = actionTitle + " @ " + source;
                }
                Action action = new AbstractAction(actionTitle) {
                    public void actionPerformed(ActionEvent e) {
                        // Passes the stored source string, which is "[local]" for local entries,
                        // together with the repository name.
                        manager.openRepository(source, name);
                    }
                };
                action.putValue(Action.SMALL_ICON, getIcon("object_cube.png"));
                addAction(action);
            }
            revalidate();
        }

        /**
         * No views does nothing; a single view creates directly; several views show a popup menu
         * at the pointer's position in this panel, or at its top-left corner when the pointer is
         * outside it.
         */
        private void createNewRepository() {
            // Asks the manager for its views on every click, so the choices match the current set
            // of views.
            List<RepositorySourceView> views = manager.getViews();
            if (views.size() == 1) {
                manager.createRepository(views.get(0));
            } else if (views.size() > 1) {
                JPopupMenu menu = new JPopupMenu();
                for (final RepositorySourceView view : views) {
                    menu.add(new AbstractAction(view.getTitle()) {
                        public void actionPerformed(ActionEvent e) {
                            manager.createRepository(view);
                        }
                    });
                }
                Point p = getMousePosition();
                if (p == null) {
                    p = new Point(0, 0);
                }
                menu.show(this, p.x, p.y);
            }
        }
    }

    /**
     * One feed column: an RSSPanel inside a vertical-only scroll pane with a white viewport. It is
     * built in the RSS worker's done, on the event thread.
     */
    private class RSSUIColumnPanel extends UIColumnPanel {

        public RSSUIColumnPanel(String title, String feed) {
            super(title);
            // content belongs to UIColumnPanel. Switching it to BorderLayout lets the single
            // scroll pane fill it.
            content.setLayout(new BorderLayout());
            RSSPanel rss = new RSSPanel();
            JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            sp.getVerticalScrollBar().setUnitIncrement(20);
            sp.setBorder(null);
            sp.setViewportView(rss);
            sp.getViewport().setBackground(Color.WHITE);
            addContent(sp);
            try {
                // Loading starts during construction. A valid address is handed to RSSPanel.load
                // as a URL.
                rss.load(new URL(feed));
            } catch (MalformedURLException e) {
                // an invalid feed address leaves the panel empty
            }
        }
    }
}
