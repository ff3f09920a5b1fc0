/*
 * Keeps the panels in a list, plus a set of hidden ones and the active panel. After every change
 * it calls rebuild, which refills the content, makes large buttons for the first panels in screen
 * order and small buttons for as many of the rest as fit, then snaps the divider above the large
 * buttons. Divider position and large-button count are tied through topButtonHeight: a user drag
 * becomes a new count, and any other divider move is pushed back. Listeners hear of changes after
 * the rebuild, except in clear.
 */
package se.pelrabex.mt.ui.navibar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A navigation bar in the manner of a mail program's side pane: it holds an ordered list of
 * panels, shows the active panel's content above a divider, a large button for each of the first
 * panels below it and a small button for the others in the bottom row. Panels can be added,
 * removed, moved, shown, hidden and activated; listeners hear of each real change.
 * <p>
 * On screen the panels run in reverse index order: the panel with the highest index has the
 * topmost large button. Dragging the divider sets how many panels get a large button.
 */
public class UINaviBar extends JPanel {

    /** Height of a large button until the first one has been made. */
    private static final int DEFAULT_TOP_BUTTON_HEIGHT = 32;

    /**
     * Asked again on every rebuild for new buttons; nothing is reused between rebuilds.
     */
    private final UINaviComponentFactory factory;
    /**
     * Index order; the screen shows the showing panels reversed.
     */
    private final List<UINaviPanel> panels = new ArrayList<>();
    /**
     * Always a subset of panels: removal and clear drop a panel from both.
     */
    private final Set<UINaviPanel> hiddenPanels = new HashSet<>();
    /**
     * Notifications loop over a copy, so a listener may add or remove listeners while being told.
     */
    private final List<UINaviBarAdapter> listeners = new ArrayList<>();
    /**
     * Appended after the hide menu every time the option menu is opened.
     */
    private final List<JMenuItem> extraMenuItems = new ArrayList<>();
    /** Showing panels that got neither a large nor a small button; they are in the option menu. */
    private final List<UINaviPanel> overflowPanels = new ArrayList<>();
    private final JSplitPane splitPane;
    private final JPanel contentPanel;
    private final JPanel topPanel;
    private final JPanel bottomPanel;
    private final JPanel bottomButtonPanel;
    private final AbstractButton optionsButton;
    private final JPopupMenu optionMenu;
    /**
     * Null or a showing panel: setActive refuses hidden or unknown panels, and hide and remove
     * pass the role on.
     */
    private UINaviPanel activePanel;
    private UINaviDividerPainter dividerPainter;
    private boolean useLookAndFeel = true;
    /**
     * May exceed the number of showing panels; getTopCount and rebuild clamp it.
     */
    private int preferredTopSize;
    /**
     * -1 means never set; otherwise the size is reapplied whenever the split pane gets a new look.
     */
    private int dividerSize = -1;
    /**
     * Converts between divider pixels and a number of large buttons; taken from the last large
     * button made.
     */
    private int topButtonHeight = DEFAULT_TOP_BUTTON_HEIGHT;
    /** How many small buttons fitted in the bottom row at the last rebuild; -1 for all. */
    private int bottomRoom = -1;
    /**
     * Set only around snapDivider's own setDividerLocation, so the location listener does not
     * react to that move.
     */
    private boolean adjustingDivider;
    /** True while the user drags the divider; other divider moves do not change the top size. */
    private boolean userDragging;
    private final MouseAdapter dividerMouseListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            userDragging = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The look and feel may set the last location on release, after this listener.
            SwingUtilities.invokeLater(() -> {
                // snapDivider then puts the divider at the exact position for the count chosen
                // during the drag.
                userDragging = false;
                snapDivider();
            });
        }
    };

    /**
     * @param factory makes the bar's buttons, panels, split pane and menus
     * @param preferredTopSize how many panels get a large button
     */
    public UINaviBar(UINaviComponentFactory factory, int preferredTopSize) {
        this.factory = factory;
        // A negative count is treated as zero.
        this.preferredTopSize = Math.max(0, preferredTopSize);
        setLayout(new BorderLayout());

        contentPanel = new JPanel(new BorderLayout());
        // A zero minimum lets the split pane move the divider to the very top or bottom.
        contentPanel.setMinimumSize(new Dimension(0, 0));

        topPanel = factory.createTopPanel(this);
        // One column, so the large buttons stack with equal heights.
        topPanel.setLayout(new GridLayout(0, 1));
        topPanel.setMinimumSize(new Dimension(0, 0));

        splitPane = factory.createSplitPane(this);
        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane.setTopComponent(contentPanel);
        splitPane.setBottomComponent(topPanel);
        // Content on top, buttons below. A resize weight of 1 gives all extra height to the
        // content, so a taller bar keeps its button area.
        splitPane.setResizeWeight(1.0);
        splitPane.setContinuousLayout(true);
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (!adjustingDivider) {
                    dividerMoved();
                }
            }
        });
        // A look and feel change installs the look and feel's divider again; the painter's
        // divider is put back when the bar paints its own.
        splitPane.addPropertyChangeListener("UI", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // In painter mode a look and feel UI is replaced. The setUI inside
                // installSplitPaneUI fires this again with a PainterSplitPaneUI, which then takes
                // the else branch and hooks the new divider.
                if (!useLookAndFeel && !(evt.getNewValue() instanceof PainterSplitPaneUI)) {
                    installSplitPaneUI();
                } else {
                    hookDivider();
                }
            }
        });
        // The divider of the initial look gets the drag listener too.
        hookDivider();
        splitPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                snapDivider();
            }
        });

        bottomPanel = factory.createBottomPanel(this);
        bottomPanel.setLayout(new BorderLayout());
        bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bottomButtonPanel.setOpaque(false);
        bottomPanel.add(bottomButtonPanel, BorderLayout.CENTER);
        optionsButton = factory.createOptionsMenuButton(this);
        optionsButton.addActionListener(e -> showOptionMenu());
        bottomPanel.add(optionsButton, BorderLayout.EAST);
        bottomPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The bottom row is rebuilt only when the number of fitting buttons changes, not
                // on every resize.
                if (computeBottomRoom() != bottomRoom) {
                    rebuildBottomRow();
                }
            }
        });

        add(splitPane, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

        // The factory may register its own entries through addMenu here.
        optionMenu = factory.createOptionMenu(this);
        // Builds the empty bar; with no width yet, bottomRoom is -1.
        rebuild();
    }

    /**
     * Duplicates are not checked, so a listener added twice is told twice.
     */
    public void addNaviBarListener(UINaviBarAdapter listener) {
        listeners.add(listener);
    }

    /**
     * Adds a panel after the others, showing but not active.
     *
     * @throws IllegalArgumentException if the panel is <code>null</code> or already in the bar
     */
    public void addNaviPanel(UINaviPanel panel) {
        if (panel == null) {
            throw new IllegalArgumentException("Cannot add a null panel.");
        }
        if (panels.contains(panel)) {
            throw new IllegalArgumentException("The panel " + panel.getTitle() + " is already in the navigation bar.");
        }
        panels.add(panel);
        // The new panel has the highest index, so it comes first in screen order and gets the
        // topmost large button whenever any large button is shown.
        int position = panels.size() - 1;
        rebuild();
        // Listeners run after rebuild, so they see the updated bar.
        for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
            l.added(panel, position);
        }
    }

    /**
     * Removes a panel; if it was active, the first showing panel becomes active.
     *
     * @throws IllegalArgumentException if the panel is not in the bar
     */
    public void removeNaviPanel(UINaviPanel panel) {
        int position = panels.indexOf(panel);
        if (position < 0) {
            throw new IllegalArgumentException("The panel is not in the navigation bar.");
        }
        panels.remove(position);
        hiddenPanels.remove(panel);
        if (panel.equals(activePanel)) {
            // The successor is the showing panel with the highest index, or null if none is left.
            activePanel = firstShowingPanel();
        }
        rebuild();
        for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
            // position is the index the panel had before its removal.
            l.removed(panel, position);
        }
    }

    /**
     * Removes all panels, from the last to the first, telling the listeners of each.
     */
    public void clear() {
        // Panels go from the end, so each reported position is still valid. Listeners are told
        // during the loop, and the bar is rebuilt only once afterwards.
        activePanel = null;
        while (!panels.isEmpty()) {
            int position = panels.size() - 1;
            UINaviPanel panel = panels.remove(position);
            hiddenPanels.remove(panel);
            for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
                l.removed(panel, position);
            }
        }
        rebuild();
    }

    /**
     * Moves a panel to the index <code>to</code>, kept within the bar. Nothing happens if the
     * panel is not in the bar or is at that index already.
     */
    public void moveNaviPanel(UINaviPanel panel, int to) {
        int from = panels.indexOf(panel);
        if (from < 0) {
            return;
        }
        // Example: with panels A, B, C, moving A to 10 clamps to 2. After the removal B, C remain,
        // and A is put back at index 2, giving B, C, A and a move from 0 to 2.
        to = Math.max(0, Math.min(to, panels.size() - 1));
        if (from == to) {
            return;
        }
        UINaviPanel moved = panels.remove(from);
        panels.add(to, moved);
        rebuild();
        for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
            l.moved(moved, from, to);
        }
    }

    public int getNaviPanelCount() {
        return panels.size();
    }

    public UINaviPanel getNaviPanel(int index) {
        return panels.get(index);
    }

    /**
     * @return the active panel, or <code>null</code> if none is
     */
    public UINaviPanel getActiveNaviPanel() {
        return activePanel;
    }

    /**
     * Shows the panel's content. A panel that is not in the bar or is hidden is not activated.
     */
    public void setActive(UINaviPanel panel) {
        // isShowing covers null, unknown and hidden panels; activating a panel tells no listener.
        if (!isShowing(panel) || panel.equals(activePanel)) {
            return;
        }
        activePanel = panel;
        rebuild();
    }

    /**
     * @return whether the panel is in the bar and not hidden
     */
    public boolean isShowing(UINaviPanel panel) {
        return panel != null && panels.contains(panel) && !hiddenPanels.contains(panel);
    }

    /**
     * Shows a hidden panel again. Nothing happens if it is showing or not in the bar.
     */
    public void show(UINaviPanel panel) {
        // The set's remove returns false for a panel that was not hidden, so nothing changes and
        // no listener is told.
        if (!panels.contains(panel) || !hiddenPanels.remove(panel)) {
            return;
        }
        rebuild();
        for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
            l.visibilityChanged(panel, true);
        }
    }

    /**
     * Hides a panel; it stays in the bar. If it was active, the first showing panel becomes
     * active. Nothing happens if it is hidden already or not in the bar.
     */
    public void hide(UINaviPanel panel) {
        if (!panels.contains(panel) || hiddenPanels.contains(panel)) {
            return;
        }
        hiddenPanels.add(panel);
        if (panel.equals(activePanel)) {
            activePanel = firstShowingPanel();
        }
        rebuild();
        for (UINaviBarAdapter l : new ArrayList<>(listeners)) {
            l.visibilityChanged(panel, false);
        }
    }

    /**
     * @return how many panels get a large button, as the user last chose
     */
    public int getPreferredTopSize() {
        return preferredTopSize;
    }

    public void setPreferredTopSize(int size) {
        size = Math.max(0, size);
        if (size == preferredTopSize) {
            return;
        }
        // No listener is told of this change.
        preferredTopSize = size;
        rebuild();
    }

    /**
     * Adds an entry at the end of the option menu.
     */
    public void addMenu(JMenuItem item) {
        // Not checked for duplicates; the item goes into the menu the next time it is opened.
        extraMenuItems.add(item);
    }

    /**
     * @param useLookAndFeel <code>true</code> to have the look and feel paint the divider,
     * <code>false</code> to have the divider painter do it
     */
    public void paintUsingCurrentLookAndFeel(boolean useLookAndFeel) {
        if (this.useLookAndFeel == useLookAndFeel) {
            return;
        }
        this.useLookAndFeel = useLookAndFeel;
        if (useLookAndFeel) {
            // updateUI brings back the look and feel's own UI; the UI listener then hooks its
            // divider.
            splitPane.updateUI();
        } else {
            installSplitPaneUI();
        }
        // A new UI may reset the divider size, so a size set explicitly is put back.
        if (dividerSize >= 0) {
            splitPane.setDividerSize(dividerSize);
        }
    }

    public void setDividerPainter(UINaviDividerPainter painter) {
        this.dividerPainter = painter;
        // With no painter, the divider of PainterSplitPaneUI falls back to the base painting.
        splitPane.repaint();
    }

    public void setDividerSize(int size) {
        this.dividerSize = size;
        splitPane.setDividerSize(size);
        // The divider size is part of the location arithmetic, so the divider is placed again.
        snapDivider();
    }

    private void installSplitPaneUI() {
        splitPane.setUI(new PainterSplitPaneUI());
        if (dividerSize >= 0) {
            splitPane.setDividerSize(dividerSize);
        }
    }

    /**
     * Listens for the user's presses on the divider of the split pane's current look.
     */
    private void hookDivider() {
        if (splitPane.getUI() instanceof BasicSplitPaneUI) {
            BasicSplitPaneDivider divider = ((BasicSplitPaneUI) splitPane.getUI()).getDivider();
            if (divider != null) {
                // Removed first, so hooking the same divider again does not add the listener
                // twice.
                divider.removeMouseListener(dividerMouseListener);
                divider.addMouseListener(dividerMouseListener);
            }
        }
    }

    private UINaviPanel firstShowingPanel() {
        List<UINaviPanel> visual = getShowingInScreenOrder();
        return visual.isEmpty() ? null : visual.get(0);
    }

    /**
     * The showing panels as they run on screen, from the highest index to the lowest.
     */
    private List<UINaviPanel> getShowingInScreenOrder() {
        List<UINaviPanel> visual = new ArrayList<>();
        for (UINaviPanel p : panels) {
            if (!hiddenPanels.contains(p)) {
                visual.add(p);
            }
        }
        // Example: panels A, B, C, D with C hidden give D, B, A.
        Collections.reverse(visual);
        return visual;
    }

    private int getTopCount() {
        return Math.min(preferredTopSize, getShowingInScreenOrder().size());
    }

    private void rebuild() {
        // Content
        contentPanel.removeAll();
        if (activePanel != null) {
            contentPanel.add(activePanel.getContent(), BorderLayout.CENTER);
        }
        contentPanel.revalidate();
        contentPanel.repaint();

        // Large buttons
        List<UINaviPanel> visual = getShowingInScreenOrder();
        // Example: a preferred top size of 2 and screen order D, B, A give D and B large buttons,
        // and A goes to the bottom row.
        int topCount = Math.min(preferredTopSize, visual.size());
        topPanel.removeAll();
        for (int i = 0; i < topCount; i++) {
            final UINaviPanel panel = visual.get(i);
            AbstractButton button = factory.createTopButton(this, panel.getTitle(), panel.getIcon());
            button.setToolTipText(panel.getTitle());
            button.setSelected(panel.equals(activePanel));
            button.addActionListener(e -> setActive(panel));
            // At least 1, so dividerMoved never divides by zero. When no large button is made, the
            // old height stays.
            topButtonHeight = Math.max(1, button.getPreferredSize().height);
            topPanel.add(button);
        }
        // Only the height matters in the split pane: the count times the button height.
        topPanel.setPreferredSize(new Dimension(0, topCount * topButtonHeight));
        topPanel.revalidate();
        topPanel.repaint();

        rebuildBottomRow();
        // The divider moves only after the height of the new button area is known.
        snapDivider();
    }

    private void rebuildBottomRow() {
        List<UINaviPanel> visual = getShowingInScreenOrder();
        List<UINaviPanel> rest = visual.subList(Math.min(preferredTopSize, visual.size()), visual.size());
        bottomRoom = computeBottomRoom();
        bottomButtonPanel.removeAll();
        overflowPanels.clear();
        for (int i = 0; i < rest.size(); i++) {
            final UINaviPanel panel = rest.get(i);
            // A room of -1 means the row has no width yet, so every panel gets a button. Example:
            // room 2 and rest A, E, F give buttons to A and E, and F goes into the option menu.
            if (bottomRoom >= 0 && i >= bottomRoom) {
                overflowPanels.add(panel);
                continue;
            }
            AbstractButton button = factory.createBottomButton(this, panel.getTitle(), panel.getSmallIcon());
            button.setToolTipText(panel.getTitle());
            button.setSelected(panel.equals(activePanel));
            button.addActionListener(e -> setActive(panel));
            bottomButtonPanel.add(button);
        }
        bottomButtonPanel.revalidate();
        bottomButtonPanel.repaint();
    }

    /**
     * @return how many small buttons fit beside the option button, or -1 while the bottom row has
     * no width yet
     */
    private int computeBottomRoom() {
        int width = bottomPanel.getWidth();
        if (width <= 0) {
            return -1;
        }
        Insets insets = bottomPanel.getInsets();
        int free = width - insets.left - insets.right - optionsButton.getPreferredSize().width;
        AbstractButton probe = factory.createBottomButton(this, "", null);
        // A probe button with no title or icon, plus 16 pixels, stands for one small button.
        // Example: width 200, no insets, an options button of 30 and a probe of 24 give 170 / 40 =
        // 4 buttons.
        int buttonWidth = Math.max(1, probe.getPreferredSize().width + 16);
        return Math.max(0, free / buttonWidth);
    }

    /**
     * The user dragged the divider: as many panels as fit under it get a large button.
     */
    private void dividerMoved() {
        int height = splitPane.getHeight();
        if (height <= 0) {
            return;
        }
        if (!userDragging) {
            // Moved by a layout, not by the user: the divider goes back above the buttons.
            snapDivider();
            return;
        }
        Insets insets = splitPane.getInsets();
        // Pixels between the divider's lower edge and the inner bottom. Example: height 400, no
        // bottom inset, location 300 and divider 6 give 94; with 32-pixel buttons, round(2.94) = 3
        // large buttons.
        int below = height - insets.bottom - splitPane.getDividerLocation() - splitPane.getDividerSize();
        int showing = getShowingInScreenOrder().size();
        int count = Math.round(below / (float) topButtonHeight);
        count = Math.max(0, Math.min(count, showing));
        // A changed count rebuilds, which snaps the divider; an unchanged count snaps it back at
        // once. During a drag the divider therefore moves only in whole button steps.
        if (count != getTopCount()) {
            preferredTopSize = count;
            rebuild();
        } else {
            snapDivider();
        }
    }

    /**
     * Puts the divider right above the large buttons.
     */
    private void snapDivider() {
        int height = splitPane.getHeight();
        if (height <= 0) {
            return;
        }
        Insets insets = splitPane.getInsets();
        // Example: height 400, no bottom inset, divider 6 and 3 buttons of 32 give 400 - 6 - 96 =
        // 298.
        int location = height - insets.bottom - splitPane.getDividerSize() - getTopCount() * topButtonHeight;
        // Never above the top inset, even when the large buttons do not fit.
        location = Math.max(insets.top, location);
        if (location != splitPane.getDividerLocation()) {
            // The flag keeps the location listener from treating this move as a drag; finally
            // resets it even if setting throws.
            adjustingDivider = true;
            try {
                splitPane.setDividerLocation(location);
            } finally {
                adjustingDivider = false;
            }
        }
    }

    /**
     * Fills the option menu anew: the showing panels without a button, the menu to show and hide
     * panels, then the entries added through addMenu.
     */
    private void showOptionMenu() {
        // Refilled on each opening, so the overflow entries, the visibility checks and the extra
        // entries match the current state.
        optionMenu.removeAll();
        for (final UINaviPanel panel : overflowPanels) {
            JMenuItem item = factory.createMenuItem(this, panel.getTitle(), panel.getSmallIcon());
            item.setSelected(panel.equals(activePanel));
            item.addActionListener(e -> setActive(panel));
            optionMenu.add(item);
        }
        if (!overflowPanels.isEmpty()) {
            optionMenu.addSeparator();
        }
        JMenu hideMenu = factory.createHideMenu(this);
        // All panels, hidden ones too, in screen order.
        List<UINaviPanel> all = new ArrayList<>(panels);
        Collections.reverse(all);
        for (final UINaviPanel panel : all) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(panel.getTitle(), panel.getSmallIcon(), isShowing(panel));
            item.addActionListener(e -> {
                // The check box has already toggled when the action fires, so its new state
                // decides.
                if (item.isSelected()) {
                    show(panel);
                } else {
                    hide(panel);
                }
            });
            hideMenu.add(item);
        }
        optionMenu.add(hideMenu);
        for (JMenuItem item : extraMenuItems) {
            optionMenu.add(item);
        }
        optionMenu.pack();
        // Opens just below the options button.
        optionMenu.show(optionsButton, 0, optionsButton.getHeight());
    }

    /**
     * A split pane look whose divider is painted by the bar's divider painter.
     */
    private final class PainterSplitPaneUI extends BasicSplitPaneUI {

        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
                @Override
                public void paint(Graphics g) {
                    if (dividerPainter == null) {
                        super.paint(g);
                        return;
                    }
                    Graphics2D g2 = (Graphics2D) g.create();
                    try {
                        // The rectangle is in the divider's own coordinates and covers it whole.
                        dividerPainter.paintDivider(g2, new Rectangle(0, 0, getWidth(), getHeight()));
                    } finally {
                        g2.dispose();
                    }
                }
            };
            // No border, so the painter's rectangle is the whole visible divider.
            divider.setBorder(null);
            return divider;
        }
    }
}
