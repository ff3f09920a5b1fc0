/*
 * Collects a title and a model type in a modal dialog and creates the model from them. The Create
 * button is enabled only while the trimmed title is not empty and a type is selected. Clicking
 * Create, pressing Enter in the title field and the default button all lead to create(), which
 * makes, titles and saves the model on a SwingWorker thread. When that finishes, the dialog closes
 * and the model opens in the Shell; on failure the error is logged and shown, and the button state
 * is checked again. Escape and Cancel only dispose the dialog.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;

/**
 * The dialog that creates a new model: the user gives its title and picks its type among the
 * types the repository allows; the model is stored and opened.
 */
public class NewModelDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The texts come from the language bundle that is current when the dialog is made.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * The new model gets this store's current workspace and current language.
     */
    private final MTStore store;
    private final JTextField titleField = new JTextField(24);
    private final JComboBox<ModelType> typeCombo = new JComboBox<>();
    private final JButton createButton;

    /**
     * @param parent the window the dialog belongs to
     * @param store the store the model is created in
     * @param type the type to start with, or null for the first allowed one
     */
    public NewModelDialog(Frame parent, MTStore store, ModelType type) {
        super(parent, true);
        this.store = store;
        setTitle(langBundle.getString("NewModelDialog.title"));
        // Only the types the repository configuration allows are offered. An empty list leaves the
        // combo empty, so Create stays disabled.
        List<ModelType> types = RepositoryConfigurationDudemeister.instance().getAllowedModels();
        for (ModelType t : types) {
            typeCombo.addItem(t);
        }
        if (type != null) {
            // On a non-editable JComboBox, an item that is not among the allowed types leaves the
            // current selection, the first type, unchanged.
            typeCombo.setSelectedItem(type);
        }
        typeCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The default renderer supplies the selection colours; only the text and the icon
                // are replaced, with the type's name and a 16-pixel icon.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                if (value instanceof ModelType) {
                    label.setText(((ModelType) value).getName());
                    label.setIcon(new _DrawableIcon((ModelType) value, 16));
                }
                return label;
            }
        });

        createButton = new JButton(new AbstractAction(langBundle.getString("Create")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                create();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(langBundle.getString("NewModelDialog.cancel")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Every change to the title text checks the Create button again.
        titleField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateCreateButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateCreateButton();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateCreateButton();
            }
        });
        // Pressing Enter in the field creates the model only while the button is enabled; create()
        // checks the inputs once more anyway.
        titleField.addActionListener(e -> {
            if (createButton.isEnabled()) {
                create();
            }
        });

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        fields.add(new JLabel(langBundle.getString("Title")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        fields.add(titleField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        fields.add(new JLabel(langBundle.getString("Type")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        fields.add(typeCombo, c);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createButton);
        buttons.add(cancelButton);
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(createButton);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Sets the button's starting state, which is disabled because the title starts empty.
        updateCreateButton();
        pack();
    }

    private void updateCreateButton() {
        // Whitespace alone does not count as a title, since "  " is empty after trim.
        createButton.setEnabled(!titleField.getText().trim().isEmpty()
                && typeCombo.getSelectedItem() != null);
    }

    /**
     * Stores the new model off the event thread, then opens it and closes the dialog.
     */
    private void create() {
        // The inputs are read on the event thread before the worker starts, so the background code
        // touches no Swing component.
        final String title = titleField.getText().trim();
        final ModelType type = (ModelType) typeCombo.getSelectedItem();
        if (title.isEmpty() || type == null) {
            return;
        }
        // The button is disabled before the worker starts; after a failure, updateCreateButton
        // turns it back on when the inputs allow.
        createButton.setEnabled(false);
        new SwingWorker<MTCompleteModel, Void>() {
            @Override
            protected MTCompleteModel doInBackground() throws Exception {
                // A fresh random UUID is passed with the type, and the title is set only in the
                // store's current language.
                MTCompleteModel model = store.getCurrentWorkspace().createModel(type,
                        UUID.randomUUID().toString());
                model.setTitle(store.getCurrentLanguage(), title);
                // The model is saved in the background, so it is already stored before done()
                // tries to open it.
                model.save();
                return model;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failure from doInBackground as an ExecutionException, which
                    // is handled below.
                    MTCompleteModel model = get();
                    dispose();
                    Shell shell = ExtensionFramework.getService(Shell.class);
                    // Without a Shell service the model is still saved but not opened.
                    if (shell != null) {
                        shell.open(model);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // The dialog stays open after a failure, so the user can try again with the
                    // same inputs.
                    Logger.getLogger(NewModelDialog.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(NewModelDialog.this, langBundle.getString("NewModelDialog.error"),
                            getTitle(), JOptionPane.ERROR_MESSAGE);
                    updateCreateButton();
                }
            }
        }.execute();
    }
}
