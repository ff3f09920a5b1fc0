/*
 * Resolves which editor factory should open an object in a context, asking the model first for the
 * supporting factories and then for a remembered choice. Only when two or more candidates remain
 * and none was remembered does it build a modal OK/Cancel dialog listing them. The choice is
 * written back to the model when the user ticks the remember box, and a null result means the
 * caller has nothing to open.
 */
package se.pelrabex.mt.shell;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

/**
 * Picks the editor factory for an object: the only one that supports it, the one the user chose
 * to always use, or the one the user picks in a dialog when several can edit it.
 */
public class EditorPicker {

    private final JFrame parent;
    private final EditorPickerModel model;
    private final WidgetFactory widgets;
    private final ResourceBundle langBundle;

    /**
     * @param parent the frame the choice dialog belongs to
     * @param model the known factories
     * @param widgets the widget factory for the list's look, or null
     * @param langBundle the texts
     */
    public EditorPicker(JFrame parent, EditorPickerModel model, WidgetFactory widgets, ResourceBundle langBundle) {
        this.parent = parent;
        this.model = model;
        this.widgets = widgets;
        this.langBundle = langBundle;
    }

    /**
     * @return the factory to edit the object with, or null when none supports it or the user
     *         cancelled the choice
     */
    public EditorFactory pickEditorFactory(Object object, String requestedContext) {
        // Candidates keep the model's factory order, which decides the order in the dialog and
        // which entry is preselected.
        List<EditorFactory> candidates = model.getSupportingFactories(object, requestedContext);
        if (candidates.isEmpty()) {
            return null;
        }
        // A single candidate is returned without consulting the remembered choice, so a remembered
        // factory matters only when several can edit the object.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        EditorFactory remembered = model.getRememberedFactory(object, requestedContext, candidates);
        if (remembered != null) {
            return remembered;
        }
        JList<EditorFactory> list = new JList<>(candidates.toArray(new EditorFactory[candidates.size()]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first candidate is preselected, so pressing OK without a click picks it.
        list.setSelectedIndex(0);
        list.setCellRenderer(createRenderer());
        JCheckBox remember = new JCheckBox(langBundle.getString("EditorPicker.remember"));
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JLabel(langBundle.getString("EditorPicker.message")), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEtchedBorder());
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(remember, BorderLayout.SOUTH);
        // Blocks until the user answers; the list is read afterwards because its selection is the
        // answer.
        int answer = JOptionPane.showConfirmDialog(parent, panel, langBundle.getString("EditorPicker.title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        EditorFactory chosen = list.getSelectedValue();
        // Cancel, closing the dialog with its window button, or a cleared selection all give null,
        // and then nothing is remembered.
        if (answer != JOptionPane.OK_OPTION || chosen == null) {
            return null;
        }
        // The choice is remembered only on OK, keyed by the object's class and the context.
        if (remember.isSelected()) {
            model.rememberFactory(object, requestedContext, chosen);
        }
        return chosen;
    }

    /**
     * Shows each factory by its class name, in the application's list style where a widget
     * factory is at hand.
     */
    @SuppressWarnings("unchecked")
    private ListCellRenderer<Object> createRenderer() {
        // Base renderer: the widget factory's list renderer when there is one, otherwise Swing's
        // default.
        final ListCellRenderer<Object> base = widgets != null
                ? widgets.createListRendererWidget()
                : new DefaultListCellRenderer();
        return new ListCellRenderer<Object>() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Each factory is shown by its class's simple name, e.g. a factory of class
                // a.b.TextEditorFactory appears as TextEditorFactory, so two factories of the same
                // class look alike.
                return base.getListCellRendererComponent(list, value.getClass().getSimpleName(),
                        index, isSelected, cellHasFocus);
            }
        };
    }
}
