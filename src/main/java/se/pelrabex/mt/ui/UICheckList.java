/*
 * Mirrors a list model as a column of check boxes, rebuilding every box when the model reports any
 * change. The two lists checkBoxes and items always have the same length and order, so index i in
 * one matches index i in the other. getSelectedItems and setFormatter rely on that pairing. Ticks
 * survive a rebuild only for items still in the model, matched by equals.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.swingx.VerticalLayout;

/**
 * A titled list of check boxes, one for each item of a list model, with the item's text given by
 * a formatter; it answers which items are ticked.
 */
public class UICheckList extends JPanel {

    /**
     * Gives the text an item is shown with.
     */
    public interface Formatter {

        String toString(Object obj);
    }

    private final JPanel boxes = new JPanel(new VerticalLayout());
    private final List<JCheckBox> checkBoxes = new ArrayList<>();
    /** The items the check boxes stand for, index by index. */
    private final List<Object> items = new ArrayList<>();
    /**
     * Every kind of model event rebuilds the whole column; the event's range isn't used.
     */
    private final ListDataListener modelListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            rebuild();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            rebuild();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            rebuild();
        }
    };
    private ListModel<?> model;
    /**
     * The default text is String.valueOf, so a null item shows as "null".
     */
    private Formatter formatter = new Formatter() {
        @Override
        public String toString(Object obj) {
            return String.valueOf(obj);
        }
    };

    /**
     * @param title the heading above the check boxes.
     * @param icon the icon beside the heading, or null.
     */
    public UICheckList(String title, Icon icon) {
        super(new BorderLayout());
        setOpaque(false);
        JLabel heading = new JLabel(title, icon, JLabel.LEADING);
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD));
        heading.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(0, 0, 2, 0)));
        add(heading, BorderLayout.NORTH);
        boxes.setOpaque(false);
        add(boxes, BorderLayout.CENTER);
    }

    /**
     * Shows a check box, unticked, for each item of the model, and follows its changes.
     */
    public void setModel(ListModel<?> model) {
        // The listener is removed from the old model first, so later changes there no longer
        // rebuild this list.
        if (this.model != null) {
            this.model.removeListDataListener(modelListener);
        }
        this.model = model;
        if (model != null) {
            model.addListDataListener(modelListener);
        }
        // Items equal to ones ticked before come back ticked, because rebuild carries ticks over.
        // A null model empties the column.
        rebuild();
    }

    /**
     * Sets how items are turned into the check boxes' texts.
     */
    public void setFormatter(Formatter formatter) {
        // Boxes are relabelled in place, so their ticks stay.
        this.formatter = formatter;
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setText(formatter.toString(items.get(i)));
        }
    }

    /**
     * Unticks every check box.
     */
    public void clear() {
        for (JCheckBox box : checkBoxes) {
            box.setSelected(false);
        }
    }

    /**
     * @return the items whose check boxes are ticked, in the model's order.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getSelectedItems() {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < checkBoxes.size(); i++) {
            if (checkBoxes.get(i).isSelected()) {
                // Unchecked cast: T is chosen by the caller and must fit the model's items,
                // otherwise a ClassCastException appears where the list is used.
                result.add((T) items.get(i));
            }
        }
        return result;
    }

    private void rebuild() {
        // Ticks are kept for items still in the model.
        List<Object> ticked = getSelectedItems();
        boxes.removeAll();
        checkBoxes.clear();
        items.clear();
        if (model != null) {
            for (int i = 0; i < model.getSize(); i++) {
                Object item = model.getElementAt(i);
                JCheckBox box = new JCheckBox(formatter.toString(item), ticked.contains(item));
                box.setOpaque(false);
                checkBoxes.add(box);
                items.add(item);
                boxes.add(box);
            }
        }
        // Needed because boxes are swapped after the panel may already be on screen.
        revalidate();
        repaint();
    }
}
