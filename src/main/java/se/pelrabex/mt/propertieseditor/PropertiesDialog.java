package se.pelrabex.mt.propertieseditor;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The properties dialog of a model or symbol: its title in the current language, its status,
 * its categories and its descriptions (the rich-text attributes). OK stores the changes through
 * the store; Cancel or closing leaves the object as it was. An object the user can't edit is
 * shown read-only.
 */
public class PropertiesDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final EditedProperties edited;
    private final MTLanguage language;
    private final String originalTitle;
    private final MTStatusHeader originalStatus;
    private final JTextField titleField = new JTextField(30);
    private final JComboBox<Object> statusBox = new JComboBox<>();
    private final Map<MTCategoryHeader, JCheckBox> categoryBoxes = new LinkedHashMap<>();
    private final Map<MTAttributeType, JEditorPane> descriptionPanes = new LinkedHashMap<>();
    private final Map<MTAttributeType, String> originalDescriptions = new LinkedHashMap<>();

    /**
     * @param owner the window the dialog belongs to, or null
     * @param store the store the object belongs to
     * @param edited the properties of the object
     * @param description true to open on the description
     */
    PropertiesDialog(Frame owner, MTStore store, EditedProperties edited, boolean description) {
        super(owner, true);
        this.store = store;
        this.edited = edited;
        this.language = store.getCurrentLanguage();
        this.originalTitle = edited.getTitle(language);
        this.originalStatus = edited.getStatus();
        init(description);
    }

    /**
     * @param owner the dialog the dialog belongs to
     * @param store the store the object belongs to
     * @param edited the properties of the object
     * @param description true to open on the description
     */
    PropertiesDialog(Dialog owner, MTStore store, EditedProperties edited, boolean description) {
        super(owner, true);
        this.store = store;
        this.edited = edited;
        this.language = store.getCurrentLanguage();
        this.originalTitle = edited.getTitle(language);
        this.originalStatus = edited.getStatus();
        init(description);
    }

    private void init(boolean description) {
        setTitle(MessageFormat.format(langBundle.getString("PropertiesDialog.dialogTitle"),
                originalTitle == null ? "" : originalTitle));
        MTRepository repository = store.getCurrentRepository();
        boolean editable = edited.getEditState().isEditable();

        titleField.setText(originalTitle == null ? "" : originalTitle);

        statusBox.addItem(langBundle.getString("PropertiesDialog.noStatus"));
        for (MTStatusHeader status : repository.findStatusHeaders()) {
            statusBox.addItem(status);
            if (originalStatus != null && originalStatus.getID() == status.getID()) {
                statusBox.setSelectedItem(status);
            }
        }
        statusBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object shown = value instanceof MTStatusHeader ? ((MTStatusHeader) value).getTitle() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });

        List<Long> current = new ArrayList<>();
        for (MTCategoryHeader category : edited.getCategories()) {
            current.add(category.getID());
        }
        JPanel categories = new JPanel();
        categories.setLayout(new BoxLayout(categories, BoxLayout.Y_AXIS));
        for (MTCategoryHeader category : repository.findCategoryHeaders()) {
            JCheckBox box = new JCheckBox(category.getTitle(), current.contains(category.getID()));
            box.setEnabled(editable);
            categoryBoxes.put(category, box);
            categories.add(box);
        }
        if (categoryBoxes.isEmpty()) {
            categories.add(new JLabel(langBundle.getString("PropertiesDialog.noCategories")));
        }
        JScrollPane categoryScroll = new JScrollPane(categories);
        categoryScroll.setPreferredSize(new Dimension(300, 90));

        JTabbedPane descriptions = new JTabbedPane();
        for (MTAttributeType type : edited.findDescriptionTypes(repository)) {
            JEditorPane pane = new JEditorPane("text/html", "");
            String data = edited.getAttribute(type).getData();
            pane.setText(data == null ? "" : data);
            pane.setEditable(editable);
            // The pane writes the text back in its own form, so that form is what a change is
            // measured against.
            originalDescriptions.put(type, pane.getText());
            descriptionPanes.put(type, pane);
            JScrollPane scroll = new JScrollPane(pane);
            scroll.setPreferredSize(new Dimension(400, 180));
            descriptions.addTab(type.getTitle(), scroll);
        }

        titleField.setEditable(editable);
        statusBox.setEnabled(editable);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        int row = 0;
        addRow(form, row++, langBundle.getString("Title") + " (" + language.getTitle() + ")", titleField, 0);
        addRow(form, row++, langBundle.getString("Status"), statusBox, 0);
        addRow(form, row++, langBundle.getString("PropertiesDialog.categories"), categoryScroll, 0.3);
        if (descriptions.getTabCount() > 0) {
            addRow(form, row, langBundle.getString("PropertiesDialog.description"), descriptions, 1);
        }

        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.setEnabled(editable);
        ok.addActionListener(e -> confirm());
        setContentWithButtons(form, ok, createDisposeButton(langBundle.getString("Cancel")));
        pack();

        JComponent focused = titleField;
        if (description && !descriptionPanes.isEmpty()) {
            focused = descriptionPanes.values().iterator().next();
        }
        final JComponent first = focused;
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                first.requestFocusInWindow();
            }
        });
    }

    private static void addRow(JPanel form, int row, String label, JComponent field, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.weighty = weighty;
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /**
     * Writes the changed properties into the object and stores it; the dialog stays open when the
     * store refuses the change because another user changed or locked the object.
     */
    private void confirm() {
        String title = titleField.getText().trim();
        if (!title.equals(originalTitle == null ? "" : originalTitle)) {
            edited.setTitle(language, title);
        }
        Object selected = statusBox.getSelectedItem();
        MTStatusHeader status = selected instanceof MTStatusHeader ? (MTStatusHeader) selected : null;
        if (status == null ? originalStatus != null
                : originalStatus == null || originalStatus.getID() != status.getID()) {
            edited.setStatus(status);
        }
        List<Long> current = new ArrayList<>();
        for (MTCategoryHeader category : edited.getCategories()) {
            current.add(category.getID());
        }
        for (Map.Entry<MTCategoryHeader, JCheckBox> entry : categoryBoxes.entrySet()) {
            boolean had = current.contains(entry.getKey().getID());
            if (entry.getValue().isSelected() && !had) {
                edited.addCategory(entry.getKey());
            } else if (!entry.getValue().isSelected() && had) {
                edited.removeCategory(entry.getKey());
            }
        }
        for (Map.Entry<MTAttributeType, JEditorPane> entry : descriptionPanes.entrySet()) {
            String text = entry.getValue().getText();
            if (!text.equals(originalDescriptions.get(entry.getKey()))) {
                MTAttribute attribute = edited.getAttribute(entry.getKey());
                attribute.setData(language, text);
            }
        }
        try {
            edited.save();
            dispose();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(PropertiesDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("PropertiesDialog.remoteChange"),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
