/*
 * Lists one check box per column choice and calls each box's consumer as soon as the user toggles
 * it. Confirming, cancelling and hiding do nothing, so cancelling leaves every change in place.
 * Entries are added after construction, and getPreferredContentHeight reports the space they take.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The popup of the attribute table where the user ticks which attributes, categories and the
 * status are shown as columns. Each tick takes effect at once.
 */
public class AttributeFilterPopup extends UIPopup {

    private static final long serialVersionUID = 1L;

    private final JPanel entries = new JPanel();

    public AttributeFilterPopup(Window parent) {
        super(parent, false, true);
        entries.setLayout(new BoxLayout(entries, BoxLayout.Y_AXIS));
        entries.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JScrollPane scroll = new JScrollPane(entries);
        scroll.setBorder(null);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
    }

    /**
     * Adds a tick box.
     *
     * @param title what the box shows
     * @param selected whether it starts ticked
     * @param onChange told whether the box is ticked each time the user changes it
     */
    public void addEntry(String title, boolean selected, Consumer<Boolean> onChange) {
        final JCheckBox box = new JCheckBox(title, selected);
        // ActionListener fires when the user toggles the box but not on setSelected, so the
        // starting state given here is never reported back.
        box.addActionListener(e -> onChange.accept(box.isSelected()));
        entries.add(box);
    }

    /**
     * @return the height the tick boxes need
     */
    public int getPreferredContentHeight() {
        // The height of the boxes plus the 4-pixel border, without the scroll pane. Example: five
        // boxes of 23 pixels give 5 × 23 + 8 = 123.
        return entries.getPreferredSize().height;
    }

    @Override
    protected void onConfirm() {
        // Every tick took effect when it was made.
    }

    @Override
    protected void onCancel() {
        // Every tick took effect when it was made.
    }

    @Override
    protected void onHide() {
        // Every tick took effect when it was made.
    }
}
