/*
 * Builds a form for a selection of titled repository objects and runs its save button. Subclasses
 * supply titleOf and save, and may add and clear their own fields. The constructor only copies the
 * selection; the subclass constructor must call build once its own fields exist. With no object or
 * one object the form creates or edits through save(), which checks the title and hands it to the
 * subclass; with several it only lists their titles.
 */
package galvovan.repository.users;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;

/**
 * The users editor's panel for titled objects of a repository, such as groups and roles: creates
 * one, or, for selected ones, edits the one selected and removes them. With several selected it
 * lists their titles. Subclasses say how an object is titled and saved, and may add fields.
 *
 * @param <T> the kind of object
 */
abstract class TitledObjectPanel<T> extends JPanel {

    protected final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    protected final ServerUsersEditor editor;
    protected final MTRepository repository;
    /**
     * The selection, cast to T; empty means the panel creates a new object. It never changes after
     * construction, so each save after a creation creates another object.
     */
    private final List<T> objects = new ArrayList<>();
    private final JTextField titleField = new JTextField(25);
    /**
     * Shown when save finds the title empty; each subclass passes its own text.
     */
    private final String nameMissing;

    /**
     * @param objects     the selected objects, each of the given type; none to create one
     * @param type        the type of the objects
     * @param nameMissing the message shown when the title is left empty
     */
    protected TitledObjectPanel(ServerUsersEditor editor, MTRepository repository, List<?> objects,
            Class<T> type, String nameMissing) {
        super(new BorderLayout());
        this.editor = editor;
        this.repository = repository;
        this.nameMissing = nameMissing;
        for (Object object : objects) {
            // type.cast throws ClassCastException for an element of another type, so a wrong
            // selection fails while the panel is being made.
            this.objects.add(type.cast(object));
        }
    }

    /**
     * Builds the panel; called by the subclass constructor, once its own fields are set.
     *
     * @param nameLabel    the label of the title field
     * @param removeAction removes the objects, or null
     */
    protected void build(String nameLabel, Action removeAction) {
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // No object means create and one object means edit: both get the title field, the subclass
        // fields and a save button. Several objects get only a list of titles.
        if (objects.size() <= 1) {
            T object = objects.isEmpty() ? null : objects.get(0);
            form.add(new JLabel(nameLabel), c);
            c.gridx = 1;
            form.add(titleField, c);
            // The subclass fields receive c with gridx already set to 1, and they set their own
            // rows and columns.
            addFields(form, c, object);
            // The title is left empty for a new object.
            if (object != null) {
                titleField.setText(titleOf(object));
            }
            buttons.add(new JButton(new AbstractAction(langBundle.getString("UserPanel.save"),
                    new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            }));
        } else {
            // Titles are escaped because a JLabel whose text starts with <html> renders that text
            // as HTML.
            StringBuilder names = new StringBuilder("<html>");
            for (T object : objects) {
                names.append(escape(titleOf(object))).append("<br>");
            }
            form.add(new JLabel(names.append("</html>").toString()), c);
        }
        // The remove button is offered for any selection size when an action is given.
        if (removeAction != null) {
            buttons.add(new JButton(removeAction));
        }

        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
    }

    /**
     * Adds the fields below the title field; none by default.
     *
     * @param form   the form, in a grid bag layout
     * @param c      the constraints of the title field
     * @param object the object edited, or null when one is created
     */
    protected void addFields(JPanel form, GridBagConstraints c, T object) {
    }

    /**
     * @return the object's title
     */
    protected abstract String titleOf(T object);

    /**
     * Creates an object with that title or retitles the one edited, and saves it with the other
     * fields.
     *
     * @param object the object edited, or null to create one
     * @param title  the title entered, not empty
     */
    protected abstract void save(T object, String title);

    /**
     * Empties the form after an object was created.
     */
    protected void clearFields() {
        titleField.setText("");
    }

    /**
     * @return the text with the characters that HTML reserves escaped
     */
    static String escape(String text) {
        // & is replaced first; otherwise the & in the &lt; and &gt; just added would be escaped
        // again. "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void save() {
        // Surrounding spaces are trimmed, so a title of only spaces counts as empty and nothing is
        // saved.
        String title = titleField.getText().trim();
        if (title.isEmpty()) {
            JOptionPane.showMessageDialog(this, nameMissing,
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            save(objects.isEmpty() ? null : objects.get(0), title);
            // Cleared only after a creation that did not throw. A failed save keeps the entry for
            // another try, and an edited object keeps its values.
            if (objects.isEmpty()) {
                clearFields();
            }
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        }
    }
}
