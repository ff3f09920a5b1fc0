/*
 * Singleton that builds the Properties sidebar on first use: an ObjectInfoModel loading on its own
 * single thread, an ObjectInfoPanel drawing it, and a scroll pane around both. init connects four
 * sources to the model: repository and workspace state, closing dialogs, stored model changes and
 * the selection service. Each ends in model.clear() or loadDataObject on the event dispatch
 * thread, with the visible tabs read fresh from the profile. getPanel, getSettings and init all
 * call createComponents first, so whichever runs first builds the parts and the others reuse them.
 */
package galvovan.gui.objectinfo;

import galvovan.ApplicationProfileDudemeister;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;

/**
 * Owns the Properties sidebar of the main window: one object info panel fed with the selection of
 * the modeling page shown (the model when nothing is selected, the symbol of a single selected
 * vertex), and the settings of which tabs it shows in what order.
 */
public class ObjectInfoManager {

    /**
     * Created by the first call of instance(); the method is synchronized so two threads cannot
     * build two managers.
     */
    private static ObjectInfoManager instance;

    private ObjectInfoModel model;
    private ObjectInfoPanel panel;
    private JScrollPane container;
    private SidebarSettings settings;
    /**
     * Guards the listener registration below, so a second init only resizes and never registers
     * the listeners twice.
     */
    private boolean initialized = false;

    private ObjectInfoManager() {
    }

    public static synchronized ObjectInfoManager instance() {
        if (instance == null) {
            instance = new ObjectInfoManager();
        }
        return instance;
    }

    /**
     * Builds the panel for the open repository and starts following the selection. Later calls
     * only set the size.
     *
     * @param size the preferred size of the sidebar content
     */
    public void init(Dimension size) {
        // Builds the parts unless getPanel or getSettings already did; container must exist before
        // its size is set.
        createComponents();
        container.setPreferredSize(size);
        if (initialized) {
            return;
        }
        initialized = true;
        // Lays out the panel for the tabs the profile marks visible now. workspaceOpened and
        // saveSettings lay it out again when that set can change.
        panel.reset(getVisibleTabs());
        // Nothing is selected until a modeling page reports its selection.
        model.clear();

        // The model is to be called on the event dispatch thread, so each store handler below
        // posts its work with invokeLater rather than touching the model from the calling thread.
        ExtensionFramework.getStore().addRepositoryStateListener(new MTRepositoryStateListener() {
            @Override
            public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            }

            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing on close leaves no object of the closing repository in the
                        // panel.
                        model.clear();
                    }
                });
            }

            @Override
            public void workspaceOpened(MTWorkspaceHeader workspace) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The description tabs follow the attribute types of the new workspace.
                        panel.reset(getVisibleTabs());
                        // Cleared after the reset, so no object from the previous workspace stays
                        // current against the new tab layout.
                        model.clear();
                    }
                });
            }
        });

        // The editors of the shown object, such as the properties dialog, are dialogs: when one
        // closes, the object is shown anew with its changes.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            // AWT events are dispatched on the event dispatch thread, so the model is called
            // directly. A closing non-dialog window, or any dialog while the sidebar is hidden or
            // empty, changes nothing.
            if (event.getID() == WindowEvent.WINDOW_CLOSED && event.getSource() instanceof Dialog
                    && container.isShowing() && model.getCurrentObject() != null) {
                // Passing the current object again fires stateChanged and queues fresh limited
                // loads of every loaded tab.
                model.loadDataObject(model.getCurrentObject(), getVisibleTabs(), true);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);

        // A stored change of the model shown (its title, status, modified time) is shown again.
        ExtensionFramework.getStore().getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
            @Override
            public void modelChanged(MTModel changed, MTWorkspace workspace, MTRepository repo) {
                // currentObject is read inside the posted task, on the thread where loadDataObject
                // writes it.
                SwingUtilities.invokeLater(() -> {
                    MTDataObject current = model.getCurrentObject();
                    // Compares UUIDs, not the objects; nothing is reloaded while a symbol or a
                    // different model is shown.
                    if (current instanceof MTModelHeader && current.getUUID().equals(changed.getUUID())) {
                        model.loadDataObject(current, getVisibleTabs(), true);
                    }
                });
            }
        });

        // The shell hands the selection of the shown modeling page to every SelectionListener
        // service.
        ExtensionFramework.registerService(SelectionListener.class.getName(), new SelectionListener() {
            @Override
            public void selectionChanged(final Selection selection) {
                // Already on the event dispatch thread the panel follows the selection at once;
                // otherwise the call is posted.
                if (SwingUtilities.isEventDispatchThread()) {
                    show(selection);
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            show(selection);
                        }
                    });
                }
            }
        }, null);
    }

    /**
     * @return the content of the Properties sidebar
     */
    public JComponent getPanel() {
        createComponents();
        return container;
    }

    /**
     * @return the settings of the Properties sidebar: which tabs are shown and in what order
     */
    public SidebarSettings getSettings() {
        createComponents();
        return settings;
    }

    private void createComponents() {
        // panel doubles as the built flag: once it is set, model, container and settings are set
        // too.
        if (panel != null) {
            return;
        }
        // One thread runs the loads one after another in request order, which the model relies on.
        model = new ObjectInfoModel(ExtensionFramework.getStore(), Executors.newSingleThreadExecutor());
        panel = new ObjectInfoPanel(model);
        // The hint drawn with no current object needs a repaint when the object changes.
        model.addObjectInfoListener(new ObjectInfoListener() {
            @Override
            public void stateChanged(ObjectInfoEvent evt) {
                panel.revalidate();
                panel.repaint();
            }

            @Override
            public void infoLoaded(ObjectInfoEvent evt) {
                // Only a revalidate; a repaint of the whole panel happens on stateChanged.
                panel.revalidate();
            }
        });
        // TrackingPanel sits between panel and viewport so the panel's width follows the viewport.
        TrackingPanel view = new TrackingPanel();
        view.add(panel, BorderLayout.CENTER);
        container = new JScrollPane(view);
        container.setBorder(BorderFactory.createEmptyBorder());
        // TrackingPanel tracks the viewport width, so a horizontal bar would never have anything
        // to scroll.
        container.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Set on the bar, so arrow and wheel steps use 16 pixels, the same as TrackingPanel's unit
        // increment.
        container.getVerticalScrollBar().setUnitIncrement(16);
        settings = new ObjectInfoSidebarSettings();
    }

    /**
     * Shows the object that the selection stands for: the model for an empty selection, the
     * symbol of a single selected vertex, and nothing otherwise.
     */
    private void show(Selection selection) {
        // For example, an empty selection gives its model, one vertex gives that vertex's symbol,
        // and two vertices give null. A null selection also stays null.
        MTDataObject object = null;
        if (selection != null) {
            if (selection.isEmpty()) {
                object = selection.getModel();
            } else if (selection.isSingleVertexSelection()) {
                MTCompleteVertex vertex = selection.getLeadSelection();
                // Falls back to the first selected vertex when no lead is set; a vertex without a
                // symbol still leaves object null.
                if (vertex == null && !selection.getVertices().isEmpty()) {
                    vertex = selection.getVertices().iterator().next();
                }
                if (vertex != null) {
                    object = vertex.getSymbol();
                }
            }
        }
        // A null object clears the model, so a multiple selection empties the panel instead of
        // keeping the previous object.
        model.loadDataObject(object, getVisibleTabs(), true);
    }

    /**
     * @return the shown tab types in the order of the settings
     */
    private static List<OrderedObjectTabType.TabType> getVisibleTabs() {
        // Built anew on each call, so every load sees the profile's current order and visibility.
        List<OrderedObjectTabType.TabType> tabs = new ArrayList<>();
        // Keeps the profile's order and drops hidden types: for types A, B, C with B hidden, the
        // result is [A, C].
        for (OrderedObjectTabType t : ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes()) {
            if (t.isVisible()) {
                tabs.add(t.getType());
            }
        }
        return tabs;
    }

    /**
     * Edits the tab settings in an {@link ObjectInfoSettings} and applies them to the panel.
     */
    private class ObjectInfoSidebarSettings implements SidebarSettings {

        @Override
        public JComponent getEditorComponent() {
            return new ObjectInfoSettings();
        }

        @Override
        public void saveSettings(JComponent editor) {
            ((ObjectInfoSettings) editor).saveSettings();
            // Read after saving, so the reset and the reload both use the new order and
            // visibility.
            List<OrderedObjectTabType.TabType> tabs = getVisibleTabs();
            panel.reset(tabs);
            // Tabs that were hidden before have no data for the current object yet.
            model.loadDataObject(model.getCurrentObject(), tabs, true);
        }

        @Override
        public void discardSettings(JComponent editor) {
            // The editor works on its own copy of the settings, read when it was created, so
            // nothing stored has changed.
        }
    }

    /**
     * Holds the panel in the scroll pane at the viewport's width, so only vertical scrolling
     * happens.
     */
    private static class TrackingPanel extends JPanel implements Scrollable {

        /**
         * BorderLayout makes the panel added at CENTER fill the view.
         */
        TrackingPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for no more than the panel's own preferred size.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Matches the unit increment set on the vertical bar in createComponents.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block step scrolls one full visible height vertically, or one full width
            // horizontally.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * For example, a preferred height of 300 in a 500-high viewport gives true and the panel
         * is stretched to 500. At 700 it gives false and the vertical bar scrolls; with no parent
         * it gives false.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Fills the viewport while shorter than it, so the hint stays centred.
            return getParent() != null && getPreferredSize().height < getParent().getHeight();
        }
    }
}
