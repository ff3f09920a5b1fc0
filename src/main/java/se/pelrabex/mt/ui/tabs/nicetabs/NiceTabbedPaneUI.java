package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A flat look for tabbed panes in which the user can drag tabs to new places and close a tab with
 * the middle mouse button. Tabs whose header is an attached {@link DefaultTabComponent} stay in
 * place.
 */
public class NiceTabbedPaneUI extends BasicTabbedPaneUI {

    private boolean moveTabs;
    private boolean defaultCloseable;
    private final MouseAdapter tabHandler = new TabHandler();

    /**
     * Called by the UIManager for each tabbed pane when this class is the look and feel's
     * TabbedPaneUI.
     */
    public static ComponentUI createUI(JComponent c) {
        return new NiceTabbedPaneUI();
    }

    /**
     * @param moveTabs whether the user can drag tabs to new places
     */
    public void setMoveTabs(boolean moveTabs) {
        this.moveTabs = moveTabs;
    }

    /**
     * @param defaultCloseable whether the middle mouse button closes a tab; a tab with a
     * {@link DefaultTabComponent} is closed only if that is closable
     */
    public void setDefaultCloseable(boolean defaultCloseable) {
        this.defaultCloseable = defaultCloseable;
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        tabPane.addMouseListener(tabHandler);
        tabPane.addMouseMotionListener(tabHandler);
    }

    @Override
    protected void uninstallListeners() {
        tabPane.removeMouseListener(tabHandler);
        tabPane.removeMouseMotionListener(tabHandler);
        super.uninstallListeners();
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected) {
        Color base = tabPane.getBackground();
        g.setColor(isSelected ? brighter(base) : base);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected) {
        Color line = UIManager.getColor("TabbedPane.shadow");
        g.setColor(line != null ? line : Color.GRAY);
        if (tabPlacement == TOP) {
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects,
            int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // The selected tab is told by its color; no focus ring is drawn.
    }

    private static Color brighter(Color c) {
        return new Color(Math.min(255, c.getRed() + 20), Math.min(255, c.getGreen() + 20),
                Math.min(255, c.getBlue() + 20));
    }

    private boolean isAttached(int index) {
        Component c = tabPane.getTabComponentAt(index);
        return c instanceof DefaultTabComponent && ((DefaultTabComponent) c).isAttached();
    }

    /**
     * Moves the tab at <code>from</code> to <code>to</code> one step at a time. Each step moves
     * the neighbour across the dragged tab, so the dragged tab stays selected throughout.
     */
    private void moveTab(int from, int to) {
        int current = from;
        while (current != to) {
            if (current < to) {
                moveSingleTab(current + 1, current);
                current++;
            } else {
                moveSingleTab(current - 1, current);
                current--;
            }
        }
    }

    private void moveSingleTab(int from, int to) {
        String title = tabPane.getTitleAt(from);
        Icon icon = tabPane.getIconAt(from);
        Icon disabledIcon = tabPane.getDisabledIconAt(from);
        String tip = tabPane.getToolTipTextAt(from);
        Component component = tabPane.getComponentAt(from);
        Component tabComponent = tabPane.getTabComponentAt(from);
        boolean enabled = tabPane.isEnabledAt(from);
        Color foreground = tabPane.getForegroundAt(from);
        Color background = tabPane.getBackgroundAt(from);
        int mnemonic = tabPane.getMnemonicAt(from);
        int mnemonicIndex = tabPane.getDisplayedMnemonicIndexAt(from);

        tabPane.removeTabAt(from);
        tabPane.insertTab(title, icon, component, tip, to);
        tabPane.setDisabledIconAt(to, disabledIcon);
        tabPane.setTabComponentAt(to, tabComponent);
        tabPane.setEnabledAt(to, enabled);
        tabPane.setForegroundAt(to, foreground);
        tabPane.setBackgroundAt(to, background);
        tabPane.setMnemonicAt(to, mnemonic);
        tabPane.setDisplayedMnemonicIndexAt(to, mnemonicIndex);
    }

    /**
     * Drags tabs to new places and closes tabs on a middle click.
     */
    private class TabHandler extends MouseAdapter {

        private int dragIndex = -1;

        @Override
        public void mousePressed(MouseEvent e) {
            dragIndex = -1;
            if (SwingUtilities.isLeftMouseButton(e) && tabPane.isEnabled()) {
                int index = tabForCoordinate(tabPane, e.getX(), e.getY());
                if (index >= 0 && !isAttached(index)) {
                    dragIndex = index;
                }
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dragIndex = -1;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (!defaultCloseable || !SwingUtilities.isMiddleMouseButton(e)) {
                return;
            }
            int index = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (index < 0) {
                return;
            }
            Component c = tabPane.getTabComponentAt(index);
            if (c instanceof DefaultTabComponent) {
                DefaultTabComponent tab = (DefaultTabComponent) c;
                if (tab.isClosable() && !tab.isAttached()) {
                    tab.closeRequested();
                }
            } else {
                tabPane.removeTabAt(index);
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!moveTabs || dragIndex < 0 || dragIndex >= tabPane.getTabCount()) {
                return;
            }
            int target = tabForCoordinate(tabPane, e.getX(), e.getY());
            if (target < 0 || target == dragIndex) {
                return;
            }
            // The dragged tab never passes an attached tab.
            int step = target > dragIndex ? 1 : -1;
            for (int i = dragIndex + step; i != target + step; i += step) {
                if (isAttached(i)) {
                    return;
                }
            }
            moveTab(dragIndex, target);
            dragIndex = target;
        }
    }
}
