/*
 * Shows a list of actions in a popup on the main frame's layered pane, placed below a source
 * component. The component itself covers the whole frame transparently, so a click outside the
 * list lands on it and hides the popup, while a click in the list runs the selected action and
 * then hides it. Each call to show rebuilds the model, size and position, and while the pointer is
 * over the list the shared tooltip dismiss delay is lengthened and later restored.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.jdesktop.swingx.border.DropShadowBorder;

import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Popup list of the given actions, shown below a source component.
 *
 */
public class ToolPreferences extends JComponent {

    private final DropShadowBorder mShadowBorder = new DropShadowBorder();
    private final JList mList;
    private JComponent mSource;

    public ToolPreferences() {
        super();

        // With a null layout the list keeps exactly the bounds set in show.
        setLayout(null);

        mList = new JList();
        add(mList);
        setOpaque(false);

        setVisible(false);

        // Without a main frame the component is never added to the layered pane, yet show and
        // dispose still fetch the main frame and so need one.
        if (Application.getMainFrame() != null) {
            final JLayeredPane pane = Application.getMainFrame().getRootPane().getLayeredPane();
            // Fifty above the default layer, so the popup paints over ordinary frame content.
            pane.add(this, new Integer(JLayeredPane.DEFAULT_LAYER.intValue() + 50));
        }

        mList.setCellRenderer(new PreferencesRenderer());
        mList.setBorder(UIManager.getBorder("PopupMenu.border"));
        addListeners();
    }

    public void dispose() {
        final JLayeredPane pane = Application.getMainFrame().getRootPane().getLayeredPane();
        pane.remove(this);
    }

    private static final int MENU_OFFSET = Application.MAC_OS_X ? 4 : 53;

    /**
     * Holds the shared ToolTipManager dismiss delay, saved when the pointer enters the list and
     * put back when it leaves.
     */
    private int tooltipDelay;

    public void show(JComponent source, List<Action> aButtons, Action aSelected) {

        setLocation(0, 0);
        // Covering the whole frame lets the mouse listener on this component catch clicks outside
        // the list.
        setSize(Application.getMainFrame().getSize());

        mSource = source;

        // The source's position in content-pane coordinates, which the list's bounds are then
        // based on.
        final Point location = SwingUtilities.convertPoint(source.getParent(), source.getLocation(),
            Application.getMainFrame().getContentPane());

        DefaultListModel model = new DefaultListModel();
        for (Action action : aButtons)
            model.addElement(action);

        mList.setModel(model);
        mList.setSelectedValue(aSelected, true);

        Dimension size = mList.getPreferredSize();
        // At least 170 pixels wide, even for short action names.
        size.width = Math.max(170, size.width);

        // Subtracts the list's current width, which is its width from the previous show (zero
        // before the first), not the newly computed size.
        int mX = location.x - mList.getWidth();
        int mY = location.y + MENU_OFFSET + source.getHeight();

        // With a frame 800 wide, mX 700 and width 170, the right edge 870 overflows, so mX becomes
        // max(800 - 170 - 10, 0) = 620.
        if(mX + size.width > Application.getMainFrame().getWidth())
            mX = Math.max(Application.getMainFrame().getWidth() - size.width - 10, 0);

        mList.setBounds(mX, mY, size.width, size.height);

        setVisible(true);
    }

    private void close() {
        setVisible(false);
    }

    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                close();
            }
        });

        mList.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                // Deferred until the current release event has reached every listener; the
                // action's event names the source given to show, not the list.
                SwingUtilities.invokeLater(() -> {
                    Action selected = (Action) mList.getSelectedValue();
                    if (selected != null) {
                        selected.actionPerformed(new ActionEvent(
                            mSource, ActionEvent.ACTION_PERFORMED, "clicked"));
                    }
                    close();
                });
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                tooltipDelay = ToolTipManager.sharedInstance().getDismissDelay();
                // Integer.MAX_VALUE keeps a row's tooltip from vanishing while the pointer stays
                // on the list.
                ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ToolTipManager.sharedInstance().setDismissDelay(tooltipDelay);
                mList.setToolTipText(null);
            }

        });

        mList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                JList l = (JList) e.getSource();
                ListModel m = l.getModel();
                int index = l.locationToIndex(e.getPoint());
                if (index >= 0) {
                    Object element = m.getElementAt(index);
                    if (element instanceof Action) {
                        String tooltip = (String) ((Action) element).getValue(Action.SHORT_DESCRIPTION);
                        // An action without a short description leaves the previous tooltip in
                        // place; only pointing outside every row clears it.
                        if(tooltip != null)
                            l.setToolTipText(tooltip);
                    }
                } else {
                    l.setToolTipText(null);
                }
            }
        });
    }

    private class PreferencesRenderer extends UIListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {

            super.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);

            if (value instanceof Action) {
                String text = (String) ((Action) value).getValue(Action.NAME);
                Icon icon = (Icon) ((Action) value).getValue(Action.SMALL_ICON);

                setIcon(icon);
                setText(text);
                // Only Action values get name, icon and gap; other values keep what the base
                // renderer set.
                setIconTextGap(10);
            }
            return this;
        }
    }

}
