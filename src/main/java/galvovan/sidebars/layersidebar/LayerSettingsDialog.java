/*
 * A modal dialog that asks for a layer type's name, either creating a new layer type or renaming
 * the one passed in. showDialog builds the dialog and blocks in setVisible until it is disposed,
 * then returns whatever save left in result. A listener on the text field's document keeps the OK
 * button enabled only while the trimmed name is not empty. save creates the layer type in the
 * current repository for the model's model type when none was given. It then sets the title,
 * stores the layer type and closes the dialog. A missing privilege keeps the dialog open with an
 * error message.
 */
package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for the name of a layer type: of a new one for the model type of the current model, or a
 * new name for an existing one. The layer type is stored when the dialog is confirmed.
 */
public class LayerSettingsDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTLayerType layerType;
    private final ModelingModel model;
    private final MTStore store;
    private final JTextField nameField = new JTextField(25);
    private final JButton okButton = new JButton(langBundle.getString("Ok"));
    /**
     * Set only by a successful save; stays null on cancel, when the window is closed, or while a
     * save has failed.
     */
    private MTLayerType result;

    private LayerSettingsDialog(Frame parent, MTLayerType layerType, ModelingModel model, MTStore store) {
        // true makes the dialog modal, which is what lets showDialog read result right after
        // setVisible returns.
        super(parent, true);
        this.layerType = layerType;
        this.model = model;
        this.store = store;
        // The title key depends on the mode: creating when no layer type was given, editing
        // otherwise.
        setTitle(langBundle.getString(layerType == null ? "LayerSettingsDialog.newTitle" : "LayerSettingsDialog.editTitle"));
        initComponents();
        if (layerType != null) {
            nameField.setText(layerType.getTitle());
            // Preselected so that typing replaces the old name.
            nameField.selectAll();
        }
        // Set once here because the listener reacts only to later edits; a new layer type starts
        // with the button disabled.
        okButton.setEnabled(!nameField.getText().trim().isEmpty());
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog and waits for it to close.
     *
     * @param parent    the window to show it over
     * @param layerType the layer type to rename, or null to create one
     * @param model     the model whose model type a new layer type belongs to
     * @param store     the store of the open repository
     * @return the stored layer type, or null when the dialog was cancelled or storing failed
     */
    public static MTLayerType showDialog(Frame parent, MTLayerType layerType, ModelingModel model, MTStore store) {
        LayerSettingsDialog dialog = new LayerSettingsDialog(parent, layerType, model, store);
        // Blocks until the dialog is disposed, either by save or by the cancel button.
        dialog.setVisible(true);
        return dialog.result;
    }

    private void initComponents() {
        JPanel fields = new JPanel(new BorderLayout(8, 0));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        fields.add(new JLabel(langBundle.getString("Name")), BorderLayout.WEST);
        fields.add(nameField, BorderLayout.CENTER);
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                update();
            }

            // All three document events lead here, so the button follows every insert, removal or
            // attribute change; a name made only of spaces keeps it disabled.
            private void update() {
                okButton.setEnabled(!nameField.getText().trim().isEmpty());
            }
        });

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        setContentWithButtons(fields, okButton, createDisposeButton(langBundle.getString("Cancel")));
    }

    private void save() {
        // Trimmed the same way as in the check that enables the button, so the stored name is
        // never empty.
        String name = nameField.getText().trim();
        try {
            MTLayerType type = layerType;
            if (type == null) {
                // A new layer type belongs to the model's model type and gets a newly generated
                // random UUID string; the model is consulted only here.
                type = store.getCurrentRepository().createLayerType(model.getModelType(), UUID.randomUUID().toString());
            }
            type.setTitle(name);
            type.save();
            result = type;
            // The dialog closes only after the layer type has been stored.
            dispose();
        } catch (MTAccessException ex) {
            Logger.getLogger(LayerSettingsDialog.class.getName()).log(Level.SEVERE, null, ex);
            // On a missing privilege the dialog stays open with its text, so the user can cancel;
            // result keeps its earlier value.
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("You_don't_have_the_privileges_needed_to_perform_this_action."),
                    langBundle.getString("Missing_privilege"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
