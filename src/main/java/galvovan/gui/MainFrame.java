/*
 * Builds the main window: a navigation bar of sidebar panels at the west, a container showing the
 * binder or another view in the center, and a status bar at the south. Frame mouse listeners let
 * the user drag the edge right of the navigation bar to resize it, storing the width in
 * application properties. Sidebars are kept in a map keyed by title, so reinstalling a title
 * replaces its panel and uninstallSidebar can find it. setBinder may run only once and makes the
 * frame a language listener so the binder follows the store's language.
 */
package galvovan.gui;

import galvovan.ApplicationProperties;
import galvovan.DividerGlassPane;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.about.UpdateChecker;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.language.Babel;
import galvovan.sidebars.PelrabexNaviComponentFactory;
import galvovan.sidebars.DocumentExtensionSidebar;
import galvovan.sidebars.NaviWrapper;
import galvovan.sidebars.NavigationBarListener;
import galvovan.sidebars.layersidebar.LayerSidebar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.list.gui.CustomRelationSidebar;
import se.pelrabex.list.gui.ListSidebar;
import se.pelrabex.mt.osgi.ModelingFrame;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIWorkingGlassPane;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

/**
 * The main application frame
 *
 */
public class MainFrame extends JFrame implements MTLanguageListener, ModelingFrame {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Smallest navigation bar width in pixels a drag can produce; drag positions left of it are
     * ignored and releases left of it snap to it.
     */
    private static final int MIN_SIDEBAR_THRESHOLD = 50;
    private JPanel mRightContainer = new JPanel();
    private Component viewComponent;
    /**
     * Armed by mouseMoved while the pointer is in the band just right of the navigation bar, and
     * read by the drag and release handlers.
     */
    private boolean isDragging = false;
    /**
     * Last accepted drag x, at least MIN_SIDEBAR_THRESHOLD, or the width read from treeWidth; this
     * is the value saved as treeWidth on release.
     */
    private int mPreviousDividerLocation;
    private DividerGlassPane mDividerGlassPane = new DividerGlassPane();
    private StatusBar statusBar = new StatusBar();
    JPanel mainPanel = new JPanel();
    /**
     * Title to panel for sidebars added through installSidebar; the Properties tab is not recorded
     * here.
     */
    private Map<String, UINaviPanel> installedSidebarMap = new HashMap<>();
    private UINaviBar navigationBar;
    private NavigationBarListener naviBarListener;
    private Binder binder;

    /**
     * Creates the main frame
     */
    public MainFrame(ShellActions actions) {

        mainPanel.setLayout(new BorderLayout());
        setIconImages(getApplicationImages());
        // Screens larger than 500 by 500 get a window 200 pixels narrower and 100 shorter than the
        // display, e.g. 1920x1080 gives 1720x980; otherwise the frame is maximized.
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        if (gd != null && gd.getDisplayMode().getWidth() > 500 && gd.getDisplayMode().getHeight() > 500) {
            this.setSize(gd.getDisplayMode().getWidth() - 200, gd.getDisplayMode().getHeight() - 100);
        } else {
            this.setExtendedState(MAXIMIZED_BOTH);
        }

        PelrabexNaviComponentFactory factory = new PelrabexNaviComponentFactory();
        // Top size saved by clearNavigationBar, defaulting to 2.
        int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
        navigationBar = new UINaviBar(factory, size);
        naviBarListener = new NavigationBarListener(navigationBar, actions);

        factory.initializeDividerPainter(navigationBar);
        navigationBar.setBorder(BorderFactory.createEmptyBorder(8, 5, 5, 0));
        mRightContainer.setBorder(BorderFactory.createEmptyBorder(7, 5, 5, 5));
        mainPanel.add(navigationBar, BorderLayout.WEST);
        mainPanel.add(mRightContainer, BorderLayout.CENTER);

        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        this.getContentPane().add(statusBar, BorderLayout.SOUTH);

        addTreeSplitListeners();
        // The update check runs each time the frame becomes shown, not at construction.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                UpdateChecker.runUpdateCheck();
            }
        });

    }
    /**
     * Static, so the one-call limit in setBinder covers every MainFrame in the process, not just
     * this instance.
     */
    private static int initCounter = 0;
    private Sidebar layerSidebar;
    private ListSidebar listsSidebar;
    private CustomRelationSidebar customRelationsSidebar;

    /**
     * Sets the actual editor component - BinderImpl
     *
     * @param binder
     */
    @Override
    public void setBinder(BinderImpl binder) {
        // A second call throws IllegalStateException before the listener, binder or container are
        // touched again; the first call's setup stays.
        initCounter++;
        if (initCounter > 1) {
            throw new IllegalStateException("Think real hard before setting the binder more than once");
        }
        MTStore store = ExtensionFramework.getStore();
        store.addLanguageListener(this);
        this.binder = binder;
        if (binder instanceof BinderImpl) {
            // The binder gets the store's current language now; later changes arrive through
            // languageChanged.
            binder.setLanguage(store.getCurrentLanguage());
        }
        viewComponent = binder;
        mRightContainer.removeAll();
        binder.setBorder(null);
        mRightContainer.setLayout(new BorderLayout());
        // A zero minimum size lets BorderLayout shrink the editor freely when the window or the
        // navigation bar width changes.
        binder.setMinimumSize(new Dimension(0, 0));

        mRightContainer.add(binder, BorderLayout.CENTER);
    }

    public Binder getBinder() {
        return binder;
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // Only the binder follows language changes; added, edited and removed languages need no
        // action in this frame.
        if (binder instanceof BinderImpl) {
            ((BinderImpl) binder).setLanguage(newLanguage);
        }
    }

    @Override
    public void languageAdded(MTLanguage language) {
    }

    @Override
    public void languageEdited(MTLanguage language) {
    }

    @Override
    public void languageRemoved(MTLanguage language) {
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Checks the application properties and makes the frame to be consistent
     * with them. For example: whether the navigation bar is shown and its width
     */
    public void initAppearance() {
        // With no stored treeWidth the bar width is 300; a stored value that is not an integer
        // makes parseInt throw NumberFormatException.
        boolean showTree = ApplicationProperties.getBoolean("showTree", true);
        String previousLocation = ApplicationProperties.getProperty("treeWidth");
        if (previousLocation == null) {
            mPreviousDividerLocation = 300;
        } else {
            mPreviousDividerLocation = Integer.parseInt(previousLocation);
        }
        Dimension dim = navigationBar.getPreferredSize();
        navigationBar.setPreferredSize(new Dimension(mPreviousDividerLocation, dim.height));
        if (showTree) {
            mainPanel.revalidate();
            this.repaint();
        }
        navigationBar.setVisible(showTree);
    }

    public void setGlassPaneVisible(boolean aVisible) {
        if (this.getGlassPane() != null) {
            this.getGlassPane().setVisible(aVisible);
        }
    }

    /**
     * Refreshes the UI delegates of every JComponent nested in the right container and the status
     * bar; the navigation bar is not included.
     */
    public void updateUI() {
        updateUI(mRightContainer);
        updateUI(statusBar);
    }

    private void updateUI(JComponent aComponent) {
        aComponent.updateUI();
        for (Component component : aComponent.getComponents()) {
            if (component instanceof JComponent) {
                updateUI((JComponent) component);
            }
        }
    }

    /**
     * Set the navigationbar as visible or not visible
     *
     * @param visible
     */
    public void setNavigationBarVisible(boolean visible) {
        navigationBar.setVisible(visible);
    }

    public boolean isNavigationBarVisible() {
        return navigationBar.isVisible();
    }

    /**
     * Removes all navigationpanels from the navigationbar.
     */
    public void clearNavigationBar() {
        // The top size is saved before clearing so installPropertiesTab can restore it when panels
        // are added again.
        ApplicationProperties.setInt("navigation.bar.preferredsize", navigationBar.getPreferredTopSize());

        navigationBar.clear();
        installedSidebarMap.clear();
    }

    /**
     * If we do things with the component we will need to use this method
     * instead of the binder itself
     *
     * @return
     */
    public Component getViewComponent() {
        return viewComponent;
    }

    @Override
    public void dispose() {
        // Navigation panels are cleared before the frame's resources are released.
        navigationBar.clear();
        super.dispose();
    }

    /**
     * Replaces whatever the right container shows, including a binder set earlier;
     * getViewComponent then returns this component.
     */
    public void setViewComponent(JComponent aComponent) {
        viewComponent = aComponent;
        mRightContainer.removeAll();
        aComponent.setBorder(null);
        mRightContainer.setLayout(new BorderLayout());
        aComponent.setMinimumSize(new Dimension(0, 0));

        mRightContainer.add(aComponent, BorderLayout.CENTER);
    }

    /**
     * Loads logo_0.png through logo_9.png, ten images in all, so setIconImages can offer the
     * platform several sizes.
     */
    private java.util.List<Image> getApplicationImages() {
        java.util.List<Image> icons = new ArrayList<Image>();
        int i = 0;
        while (i <= 9) {
            icons.add(GraphicsUtil.getLoadedImage(MainFrame.this.getClass().getResource("/images/logo_" + i + ".png")));
            i++;
        }
        return icons;
    }

    private void addTreeSplitListeners() {
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isDragging) {
                    // Release width is the pointer x but never below the threshold, e.g. x=30
                    // gives 50 and x=240 gives 240; the stored treeWidth is
                    // mPreviousDividerLocation, the last accepted drag position.
                    int width = MIN_SIDEBAR_THRESHOLD;
                    if (e.getX() > MIN_SIDEBAR_THRESHOLD) {
                        width = e.getX();
                    }
                    ApplicationProperties.setProperty("treeWidth", "" + mPreviousDividerLocation);
                    mDividerGlassPane.setVisible(false);
                    // The divider glass pane is replaced by a fresh working glass pane, so the
                    // next drag installs the divider pane again.
                    setGlassPane(new UIWorkingGlassPane());

                    Rectangle bounds = navigationBar.getBounds();
                    navigationBar.setPreferredSize(new Dimension(width, bounds.height));
                    navigationBar.revalidate();
                    navigationBar.repaint();
                    mainPanel.revalidate();
                    MainFrame.this.repaint();
                }
            }
        });
        this.addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (isDragging) {
                    // The first drag event installs and shows the divider glass pane; later events
                    // only move its line.
                    if (getGlassPane() != mDividerGlassPane) {
                        MainFrame.this.setGlassPane(mDividerGlassPane);
                        mDividerGlassPane.setVisible(true);
                    }
                    // Positions left of the threshold are dropped, so the guide line stays at the
                    // last accepted x.
                    if (e.getX() < MIN_SIDEBAR_THRESHOLD) {
                        return;
                    }
                    mPreviousDividerLocation = e.getX();
                    mDividerGlassPane.setDividerLocation(mPreviousDividerLocation);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (isNextToTrees(e.getPoint())) {
                    // Dragging is armed only when no glass pane is visible, so any visible glass
                    // pane prevents a resize from starting.
                    if (getGlassPane() == null || getGlassPane().isVisible() != true) {
                        Cursor cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                        mainPanel.setCursor(cursor);
                        isDragging = true;
                    }
                } else {
                    mainPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    isDragging = false;
                }
            }
        });
    }

    /**
     * True inside a 10-pixel band just right of the navigation bar, with y greater than 80 and
     * less than the bar's bottom; e.g. with the bar at x=0 and 300 wide, x must lie between 300
     * and 310, both excluded.
     */
    private boolean isNextToTrees(Point p) {
        Rectangle bounds = new Rectangle(navigationBar.getLocation(), navigationBar.getSize());
        return ((p.getX() > (bounds.x + bounds.width) && p.getX() < (bounds.x + bounds.width) + 10) && (p.getY() > 80 && p.getY() < bounds.y + bounds.height));
    }

    /**
     * Uninstall the sidebar with the given title
     *
     * @param title
     * @return
     */
    public boolean uninstallSidebar(String title) {
        if (navigationBar != null) {
            try {
                // False when the title is unknown or the bar rejects the panel with
                // IllegalArgumentException; the map entry is dropped only after removal succeeds.
                UINaviPanel panel = installedSidebarMap.get(title);
                if (panel == null) {
                    return false;
                }
                navigationBar.removeNaviPanel(panel);
                installedSidebarMap.remove(title);
                return true;
            } catch (IllegalArgumentException ex) {
                //omit logging if it's not installed
                return false;
            }

        }
        return false;
    }

    public void installPropertiesTab() {
        // Restores the top size saved by clearNavigationBar before adding the Properties panel.
        int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
        navigationBar.setPreferredTopSize(size);

        // The Properties panel wraps the ObjectInfoManager panel and settings and is not put in
        // installedSidebarMap, so uninstallSidebar cannot remove it.
        navigationBar.addNaviPanel(new NaviWrapper(langBundle.getString("Properties"), new ImageIcon(URLS.createURL("icon:o16/information.png")), new ImageIcon(URLS.createURL("icon:o24/information.png")), ObjectInfoManager.instance().getPanel(), ObjectInfoManager.instance().getSettings()));
    }

    /**
     * Installs a sidebar in the navigation bar of the application
     *
     * @param sidebar
     * @return
     */
    public boolean installSidebar(Sidebar sidebar) {
        // Titles are the map keys, so null or empty ones are refused with false.
        if (sidebar.getTitle() == null || sidebar.getTitle().isEmpty()) {
            return false;
        }
        try {
            if (navigationBar != null) {
                NaviWrapper wrapper = new NaviWrapper(sidebar);
                // Installing a title again replaces the panel already shown under that title,
                // which stays the active panel if it was.
                UINaviPanel p = installedSidebarMap.get(wrapper.getTitle());
                boolean wasActive = p != null && navigationBar.getActiveNaviPanel() == p;
                if (p != null) {
                    navigationBar.removeNaviPanel(p);
                }
                installedSidebarMap.put(wrapper.getTitle(), wrapper);
                navigationBar.addNaviPanel(wrapper);
                // Besides keeping a replaced panel active, any title containing the localized
                // "Models" text is made active.
                if (wasActive || wrapper.getTitle().contains(langBundle.getString("Models"))) {
                    navigationBar.setActive(wrapper);
                }
            }

        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from building or adding the panel is logged and reported
            // as false.
            if (sidebar != null) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, String.format("Could not install sidebar %s%s", sidebar.getTitle(), "."));
            } else {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Cannot install null sidebars.");
            }
            return false;
        } catch (Throwable ex) {
            // Any other Throwable, such as one from a plugin's sidebar, is logged and the method
            // still returns true.
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "One of the plugins are misbehaving. ", ex);
        }
        return true;
    }

    /**
     * Adds the sidebars and, if no tab is active in the navigationbar,
     * activates the "Models" sidebar
     */
    public void initializeSidebars() {
        addSidebars();
        // Only when nothing is active does this pick the first showing panel whose title equals
        // the localized "Models" exactly; sidebars added later by DocumentServiceAdder are not
        // part of this check.
        UINaviPanel naviPanel = navigationBar.getActiveNaviPanel();
        if (naviPanel == null) {
            for (int i = 0; i < navigationBar.getNaviPanelCount(); i++) {
                UINaviPanel p = navigationBar.getNaviPanel(i);
                if (p.getTitle().equals(langBundle.getString("Models")) && navigationBar.isShowing(p)) {
                    navigationBar.setActive(p);
                    break;
                }
            }
        }
    }

    private void addSidebars() {
        // Built-in sidebars are created lazily and kept, so a later call after clearNavigationBar
        // reinstalls the same instances, replacing by title.
        if (RepositoryConfigurationDudemeister.instance().isLists()) {
            if (customRelationsSidebar == null) {
                customRelationsSidebar = new CustomRelationSidebar();
            }

            if (listsSidebar == null) {
                listsSidebar = new ListSidebar();
            }
            installSidebar(customRelationsSidebar);
            installSidebar(listsSidebar);
        }
        if (RepositoryConfigurationDudemeister.instance().isLayers()) {
            if (layerSidebar == null) {
                layerSidebar = new LayerSidebar();
            }
            installSidebar(layerSidebar);
        }

        // The tracker is opened, its current references read once, then closed;
        // getServiceReferences returns null when no services are registered, hence the check.
        ServiceTracker st = ExtensionFramework.createServiceTracker(Sidebar.class.getName());
        st.open();
        if (st.getServiceReferences() != null) {
            for (ServiceReference sr : st.getServiceReferences()) {
                Sidebar sidebar = (Sidebar) st.getService(sr);
                installSidebar(sidebar);
            }
        }
        st.close();
        // Document sidebars are added asynchronously, after this method has returned.
        new DocumentServiceAdder().execute();
    }

    /**
     * Creates one hierarchy per document service on a background thread and installs the resulting
     * sidebars on the event dispatch thread.
     */
    private class DocumentServiceAdder extends SwingWorker<Void, Pair<DocumentService, DocumentHierarchy>> {

        @Override
        protected Void doInBackground() throws Exception {
            ServiceTracker st = ExtensionFramework.createServiceTracker(DocumentService.class.getName());
            st.open();
            if (st.getServiceReferences() != null) {
                for (ServiceReference sr : st.getServiceReferences()) {
                    DocumentService service = (DocumentService) st.getService(sr);
                    // createHierarchy runs off the event thread; each pair is published as soon as
                    // it is ready.
                    DocumentHierarchy dh = service.createHierarchy();
                    publish(new Pair(service, dh));
                }
            }
            st.close();
            return null;
        }

        @Override
        protected void process(List<Pair<DocumentService, DocumentHierarchy>> chunks) {
            // process runs on the event dispatch thread, so the navigation bar is only changed
            // there; publish may batch several pairs into one call.
            chunks.stream().map((pair) -> {
                return new DocumentExtensionSidebar(pair.getFirst(), pair.getSecond());
            }).forEach((sidebar) -> {
                installSidebar(sidebar);
            });
        }
    }
}
