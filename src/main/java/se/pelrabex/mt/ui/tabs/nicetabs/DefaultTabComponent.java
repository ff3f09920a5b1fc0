/*
 * Builds a tab header from a label and, for a closable tab, a borderless close button that by
 * default removes the tab from the enclosing JTabbedPane. The label shows the title with a leading
 * asterisk while the page is dirty. The label's colour follows the pane's selection: addNotify
 * finds the enclosing pane and listens to its change events, and removeNotify stops listening.
 * Mouse events on the header are re-dispatched to the pane in the pane's coordinates, so clicks
 * still select the tab.
 */
package se.pelrabex.mt.ui.tabs.nicetabs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIMouseForwarder;

/**
 * The header of a tab: icon, title (marked while the tab's page is unsaved) and, for a closable
 * tab, a close button. An attached tab stays in place and cannot be closed by the user. Mouse
 * presses on the header still reach the tabbed pane, so a click selects the tab.
 */
public class DefaultTabComponent extends JPanel {

    private final JLabel label;
    private final boolean closable;
    private final boolean attached;
    /**
     * Kept apart from the label's text so the dirty marker can be added and removed without piling
     * up.
     */
    private String title;
    private boolean dirty;
    private Color selectedForeground;
    private JTabbedPane tabbedPane;
    /**
     * A single instance, so removeNotify removes exactly the listener that addNotify added.
     */
    private final ChangeListener selectionListener = e -> updateForeground();

    /**
     * @param title the tab's title
     * @param tooltip the tab's tooltip, may be <code>null</code>
     * @param icon the tab's icon, may be <code>null</code>
     * @param closable whether the tab has a close button
     * @param attached whether the tab stays in place and cannot be closed by the user
     */
    public DefaultTabComponent(String title, String tooltip, Icon icon, boolean closable, boolean attached) {
        // With zero gaps the header stays tight; the close button's left border supplies the only
        // spacing.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.title = title;
        this.closable = closable;
        this.attached = attached;
        // Not opaque, so the tab's own background shows through.
        setOpaque(false);
        label = new JLabel(title, icon, JLabel.LEFT);
        add(label);
        if (closable) {
            JButton closeButton = new JButton(new ImageIcon(URLS.createURL("icon:o16/delete.png")));
            // An empty border of 6 on the left spaces the button from the label, and with no
            // painted border or fill only the icon shows.
            closeButton.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
            closeButton.setBorderPainted(false);
            closeButton.setContentAreaFilled(false);
            // Not focusable, so pressing the button does not take the keyboard focus.
            closeButton.setFocusable(false);
            closeButton.setRolloverEnabled(true);
            closeButton.addActionListener(e -> closeRequested());
            add(closeButton);
        }
        setToolTipText(tooltip);

        // A header with mouse listeners would keep the clicks from the tabbed pane; they are
        // passed on to it.
        MouseAdapter forwarder = new UIMouseForwarder(this::forward);
        addMouseListener(forwarder);
        addMouseMotionListener(forwarder);
    }

    /**
     * Called when the user presses the close button. Removes the tab from its tabbed pane;
     * subclasses that close pages in their own way override it.
     */
    public void closeRequested() {
        JTabbedPane pane = getTabbedPane();
        if (pane != null) {
            // The tab is found by this header; -1 means the header is no longer a tab component,
            // and then nothing is removed.
            int index = pane.indexOfTabComponent(this);
            if (index >= 0) {
                pane.removeTabAt(index);
            }
        }
    }

    /**
     * @return whether the tab stays in place and cannot be closed by the user
     */
    public boolean isAttached() {
        return attached;
    }

    boolean isClosable() {
        return closable;
    }

    public void setTitle(String title) {
        this.title = title;
        updateText();
    }

    public void setIcon(Icon icon) {
        label.setIcon(icon);
        revalidate();
        repaint();
    }

    /**
     * @param dirty whether the tab's page has unsaved changes; the title is then marked
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        updateText();
    }

    /**
     * @param color the title's color while the tab is selected; <code>null</code> for the usual
     * color
     */
    public void setSelectedForeground(Color color) {
        this.selectedForeground = color;
        updateForeground();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The lookup happens here because the header has an ancestor pane only once it is part of
        // the component tree.
        tabbedPane = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
        if (tabbedPane != null) {
            tabbedPane.addChangeListener(selectionListener);
        }
        // The colour is set right away, because the pane's selection may already point at this
        // tab.
        updateForeground();
    }

    @Override
    public void removeNotify() {
        if (tabbedPane != null) {
            tabbedPane.removeChangeListener(selectionListener);
            // Clearing the field makes getTabbedPane fall back to a fresh ancestor lookup.
            tabbedPane = null;
        }
        super.removeNotify();
    }

    private JTabbedPane getTabbedPane() {
        if (tabbedPane != null) {
            return tabbedPane;
        }
        // Before addNotify and after removeNotify the ancestor is looked up on each call, and the
        // result may be null.
        return (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, this);
    }

    private void forward(MouseEvent e) {
        JTabbedPane pane = getTabbedPane();
        if (pane != null) {
            // Without a pane the event is dropped.
            pane.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, pane));
        }
    }

    private void updateText() {
        // E.g. the title "Model" is shown as "*Model" while the page is dirty.
        label.setText(dirty ? "*" + title : title);
        revalidate();
        repaint();
    }

    private void updateForeground() {
        JTabbedPane pane = getTabbedPane();
        // The header counts as selected only when the pane has a selection and this header's tab
        // is that selection.
        boolean selected = pane != null && pane.getSelectedIndex() >= 0
                && pane.indexOfTabComponent(this) == pane.getSelectedIndex();
        // Null lets the label take its container's color.
        Color color = selected ? selectedForeground : null;
        // The reference comparison skips resetting the label when the colour object is unchanged,
        // e.g. null on two calls in a row while the tab is unselected.
        if (color != label.getForeground()) {
            label.setForeground(color);
        }
    }
}
