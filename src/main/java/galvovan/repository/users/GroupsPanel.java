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

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.tools.URLS;

/**
 * The users editor's panel for the groups of a repository: creates a group, or, for selected
 * groups, renames the one selected and removes them.
 */
public class GroupsPanel extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerUsersEditor editor;
    private final MTRepository repository;
    private final List<MTGroup> groups = new ArrayList<>();
    private final JTextField titleField = new JTextField(25);

    /**
     * A panel that creates a group in the repository.
     */
    public GroupsPanel(ServerUsersEditor editor, MTRepository repository) {
        this(editor, repository, new ArrayList<>(), null);
    }

    /**
     * A panel for selected groups.
     *
     * @param groups       the groups, as {@link MTGroup}s; none to create one
     * @param removeAction removes the groups, or null
     */
    public GroupsPanel(ServerUsersEditor editor, MTRepository repository, List<?> groups, Action removeAction) {
        super(new BorderLayout());
        this.editor = editor;
        this.repository = repository;
        for (Object group : groups) {
            this.groups.add((MTGroup) group);
        }
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

        if (this.groups.size() <= 1) {
            form.add(new JLabel(langBundle.getString("GroupsPanel.name")), c);
            c.gridx = 1;
            form.add(titleField, c);
            if (this.groups.size() == 1) {
                titleField.setText(this.groups.get(0).getTitle());
            }
            buttons.add(new JButton(new AbstractAction(langBundle.getString("UserPanel.save"),
                    new ImageIcon(URLS.createURL("icon:o16/floppy_disk.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    save();
                }
            }));
        } else {
            StringBuilder names = new StringBuilder("<html>");
            for (MTGroup group : this.groups) {
                names.append(escape(group.getTitle())).append("<br>");
            }
            form.add(new JLabel(names.append("</html>").toString()), c);
        }
        if (removeAction != null) {
            buttons.add(new JButton(removeAction));
        }

        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
    }

    private void save() {
        String title = titleField.getText().trim();
        if (title.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("GroupsPanel.nameMissing"),
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            if (groups.isEmpty()) {
                editor.getModel().createGroup(repository, title);
                titleField.setText("");
            } else {
                MTGroup group = groups.get(0);
                group.setTitle(title);
                editor.getModel().saveGroup(group);
            }
        } catch (RuntimeException ex) {
            ExceptionHandler.show(ex);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
