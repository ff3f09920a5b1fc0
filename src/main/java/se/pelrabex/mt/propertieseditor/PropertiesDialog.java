/*
 * Shows and edits the properties of one model or symbol through an EditedProperties. The
 * constructor records the original title and status. init builds the tabs and fills maps that tie
 * each control to its category or attribute type. confirm reads those maps and writes into the
 * object only what differs from the recorded or current values, always writes all six permissions,
 * and then saves. Until OK nothing reaches the object, because the controls and the document list
 * model hold the pending state.
 */
package se.pelrabex.mt.propertieseditor;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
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

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The properties dialog of a model or symbol, one tab a part: its title in the current language,
 * status and categories; its descriptions (the rich-text attributes); its other attributes, each
 * in the attribute editor registered for its data type; its permissions; a symbol's documents. OK stores the changes
 * through the store; Cancel or closing leaves the object as it was. An object the user can't
 * edit is shown read-only.
 */
public class PropertiesDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final EditedProperties edited;
    private final MTLanguage language;
    /**
     * Read once, before any control exists; confirm compares the title field against it, treating
     * null as empty.
     */
    private final String originalTitle;
    /**
     * Kept so the status can be preselected and a change detected on OK, both by ID.
     */
    private final MTStatusHeader originalStatus;
    private final JTextField titleField = new JTextField(30);
    /**
     * Holds Object, not MTStatusHeader, because its first item is the plain no-status text.
     */
    private final JComboBox<Object> statusBox = new JComboBox<>();
    /**
     * Insertion-ordered, so the boxes keep the repository's order; the keys are the repository's
     * headers, which are passed back to addCategory and removeCategory.
     */
    private final Map<MTCategoryHeader, JCheckBox> categoryBoxes = new LinkedHashMap<>();
    private final Map<MTAttributeType, JEditorPane> descriptionPanes = new LinkedHashMap<>();
    /**
     * Each pane's text as the pane first answered it, the baseline that confirm compares with.
     */
    private final Map<MTAttributeType, String> originalDescriptions = new LinkedHashMap<>();
    /**
     * Only types that got an editor; types shown as plain labels have no entry and are never
     * written.
     */
    private final Map<MTAttributeType, AttributeEdit> attributeEdits = new LinkedHashMap<>();
    /** Owner, group and all, each read then write. */
    private final JCheckBox[] permissionBoxes = new JCheckBox[6];
    private final JTabbedPane parts = new JTabbedPane();
    /**
     * The pending document links: a copy of the object's list that the buttons change and that OK
     * compares with the object's list.
     */
    private final DefaultListModel<MTDocumentHeader> documents = new DefaultListModel<>();
    /**
     * Set by createAttributesPart to the first editor component, so init must build that part
     * before it chooses focus; stays null when no attribute has an editor.
     */
    private JComponent firstAttributeField;

    /**
     * @param owner the window the dialog belongs to, or null
     * @param store the store the object belongs to
     * @param edited the properties of the object
     * @param context the part to open on: a context of {@link PropertiesEditorFactory}, or null
     */
    PropertiesDialog(Frame owner, MTStore store, EditedProperties edited, String context) {
        // Both constructors record the originals before init, which uses them to fill the title
        // field and the status box.
        super(owner, true);
        this.store = store;
        this.edited = edited;
        this.language = store.getCurrentLanguage();
        this.originalTitle = edited.getTitle(language);
        this.originalStatus = edited.getStatus();
        init(context);
    }

    /**
     * @param owner the dialog the dialog belongs to
     * @param store the store the object belongs to
     * @param edited the properties of the object
     * @param context the part to open on: a context of {@link PropertiesEditorFactory}, or null
     */
    PropertiesDialog(Dialog owner, MTStore store, EditedProperties edited, String context) {
        // Same as the Frame constructor, for a dialog opened from another dialog.
        super(owner, true);
        this.store = store;
        this.edited = edited;
        this.language = store.getCurrentLanguage();
        this.originalTitle = edited.getTitle(language);
        this.originalStatus = edited.getStatus();
        init(context);
    }

    private void init(String context) {
        // A null title appears as empty text in the window title.
        setTitle(MessageFormat.format(langBundle.getString("PropertiesDialog.dialogTitle"),
                originalTitle == null ? "" : originalTitle));
        MTRepository repository = store.getCurrentRepository();
        // One flag for the whole object: when false, every control is disabled or read-only and OK
        // is off.
        boolean editable = edited.getEditState().isEditable();

        titleField.setText(originalTitle == null ? "" : originalTitle);

        // Added first, so it stays selected unless a status below matches the original.
        statusBox.addItem(langBundle.getString("PropertiesDialog.noStatus"));
        for (MTStatusHeader status : repository.findStatusHeaders()) {
            statusBox.addItem(status);
            // Matched by ID, so the repository's header counts as the original status even when it
            // is a different object.
            if (originalStatus != null && originalStatus.getID() == status.getID()) {
                statusBox.setSelectedItem(status);
            }
        }
        statusBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Status headers show their title; the no-status item is already text.
                Object shown = value instanceof MTStatusHeader ? ((MTStatusHeader) value).getTitle() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });

        // The IDs of the object's categories, so membership is tested by ID and not by header
        // identity.
        List<Long> current = new ArrayList<>();
        for (MTCategoryHeader category : edited.getCategories()) {
            current.add(category.getID());
        }
        JPanel categories = new JPanel();
        categories.setLayout(new BoxLayout(categories, BoxLayout.Y_AXIS));
        for (MTCategoryHeader category : repository.findCategoryHeaders()) {
            // Ticked when the object already has a category with this ID.
            JCheckBox box = new JCheckBox(category.getTitle(), current.contains(category.getID()));
            box.setEnabled(editable);
            categoryBoxes.put(category, box);
            categories.add(box);
        }
        // With no categories in the repository, the part shows a note instead of an empty box.
        if (categoryBoxes.isEmpty()) {
            categories.add(new JLabel(langBundle.getString("PropertiesDialog.noCategories")));
        }
        JScrollPane categoryScroll = new JScrollPane(categories);
        categoryScroll.setPreferredSize(new Dimension(300, 90));

        JTabbedPane descriptions = new JTabbedPane();
        for (MTAttributeType type : edited.findDescriptionTypes(repository)) {
            JEditorPane pane = new JEditorPane("text/html", "");
            // A null value shows as empty text.
            String data = edited.getAttribute(type).getData();
            pane.setText(data == null ? "" : data);
            pane.setEditable(editable);
            // The pane writes the text back in its own form, so that form is what a change is
            // measured against.
            originalDescriptions.put(type, pane.getText());
            descriptionPanes.put(type, pane);
            JScrollPane scroll = new JScrollPane(pane);
            scroll.setPreferredSize(new Dimension(400, 180));
            // One inner tab per description type, named by the type's title.
            descriptions.addTab(type.getTitle(), scroll);
        }

        titleField.setEditable(editable);
        statusBox.setEnabled(editable);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        // The label names the current language, because only that language's title is read and
        // written.
        addRow(form, 0, langBundle.getString("Title") + " (" + language.getTitle() + ")", titleField, 0);
        addRow(form, 1, langBundle.getString("Status"), statusBox, 0);
        addRow(form, 2, langBundle.getString("PropertiesDialog.categories"), categoryScroll, 1);
        parts.addTab(langBundle.getString("General"), form);
        // The description and attribute tabs appear only when there is something to show; General
        // and Permissions always appear.
        if (descriptions.getTabCount() > 0) {
            parts.addTab(langBundle.getString("PropertiesDialog.description"), descriptions);
        }
        JPanel attributes = createAttributesPart(repository, editable);
        if (attributes != null) {
            parts.addTab(langBundle.getString("PropertiesDialog.attributes"), attributes);
        }
        parts.addTab(langBundle.getString("Permissions"), createPermissionsPart(editable));
        JPanel documentsPart = createDocumentsPart(editable);
        // Null for objects without documents, so only symbols get this tab.
        if (documentsPart != null) {
            parts.addTab(langBundle.getString("Documents"), documentsPart);
        }

        JButton ok = new JButton(langBundle.getString("Ok"));
        // Off for a read-only object, so nothing can be stored from it.
        ok.setEnabled(editable);
        ok.addActionListener(e -> confirm());
        setContentWithButtons(parts, ok, createDisposeButton(langBundle.getString("Cancel")));
        pack();

        JComponent focused = titleField;
        String part = langBundle.getString("General");
        // Each context selects its tab and focus target only when that tab exists; otherwise, and
        // for a null or unknown context, the General tab and the title field are used.
        // DESCRIPTION_CONTEXT on an object without rich-text types therefore opens General.
        if (PropertiesEditorFactory.DESCRIPTION_CONTEXT.equals(context) && !descriptionPanes.isEmpty()) {
            part = langBundle.getString("PropertiesDialog.description");
            focused = descriptionPanes.values().iterator().next();
        } else if (PropertiesEditorFactory.ATTRIBUTES_CONTEXT.equals(context) && attributes != null) {
            part = langBundle.getString("PropertiesDialog.attributes");
            // Falls back to the whole part when no attribute got an editor.
            focused = firstAttributeField == null ? attributes : firstAttributeField;
        } else if (PropertiesEditorFactory.PERMISSIONS_CONTEXT.equals(context)) {
            part = langBundle.getString("Permissions");
            focused = permissionBoxes[0];
        } else if (PropertiesEditorFactory.DOCUMENTS_CONTEXT.equals(context) && documentsPart != null) {
            part = langBundle.getString("Documents");
            focused = documentsPart;
        }
        // Tabs are found by their shown title, so these strings must match the ones used when the
        // tabs were added.
        parts.setSelectedIndex(parts.indexOfTab(part));
        final JComponent first = focused;
        // Focus is requested once the window has opened, since requestFocusInWindow cannot succeed
        // before the component is showing.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                first.requestFocusInWindow();
            }
        });
    }

    /**
     * One row an attribute type that is no description, its value in the attribute editor that
     * is registered for its data type and edits in dialogs; a value of a type that no such editor
     * edits is shown only.
     *
     * @return the part, or null when the object has no such attribute types
     */
    private JPanel createAttributesPart(MTRepository repository, boolean editable) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        int row = 0;
        for (MTAttributeType type : edited.findAttributeTypes(repository)) {
            // Rich-text types are left out because the descriptions part shows them.
            if (StandardDataType.RICH_TEXT.getID().equals(type.getDataType())) {
                continue;
            }
            AttributeDataType dataType = null;
            // The first registered data type whose ID equals the type's data type ID; later
            // matches are ignored.
            for (AttributeDataType candidate : ExtensionFramework.getServices(AttributeDataType.class)) {
                if (dataType == null && candidate.getID().equals(type.getDataType())) {
                    dataType = candidate;
                }
            }
            AttributeEditor editor = null;
            // The first editor that supports that data type and offers a dialog widget; when no
            // data type was found, no editor is chosen.
            for (AttributeEditor candidate : ExtensionFramework.getServices(AttributeEditor.class)) {
                if (editor == null && dataType != null && candidate.isSupported(dataType)
                        && candidate.getSupportedWidgetTypes().contains(AttributeWidget.WidgetType.DIALOG)) {
                    editor = candidate;
                }
            }
            String value = edited.getAttribute(type).getData();
            JComponent field;
            if (editor == null) {
                // Without an editor the stored value is shown as a label and is never touched by
                // OK.
                field = new JLabel(value == null ? "" : value);
            } else {
                // One edit object serves the editor twice: as the Edit it reads the prepared value
                // from, and as the callback it reports a new value to.
                AttributeEdit edit = new AttributeEdit(
                        editor.prepare(value, type.getRefinement(), dataType, edited.getUUID()));
                attributeEdits.put(type, edit);
                field = editor.createSwingEditor(edit, edit, AttributeWidget.WidgetType.DIALOG);
                field.setEnabled(editable);
                if (firstAttributeField == null) {
                    firstAttributeField = field;
                }
            }
            addRow(panel, row++, type.getTitle(), field, 0);
        }
        if (row == 0) {
            return null;
        }
        // An empty last row with vertical weight takes the spare height and keeps the rows at the
        // top.
        addRow(panel, row, "", new JPanel(), 1);
        return panel;
    }

    /**
     * Read and write for the owner, the owner's group and all other users.
     */
    private JPanel createPermissionsPart(boolean editable) {
        MTPermissions permissions = edited.getPermissions();
        // The order is owner, group, then all, each read before write, matching the boxes'
        // indexes.
        boolean[] values = {permissions.isOwnerRead(), permissions.isOwnerWrite(), permissions.isGroupRead(),
            permissions.isGroupWrite(), permissions.isAllRead(), permissions.isAllWrite()};
        String[] whose = {"UserSettingsPopup.owner", "UserSettingsPopup.membersOfGroup", "UserSettingsPopup.otherUsers"};
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        for (int i = 0; i < permissionBoxes.length; i++) {
            // Even indexes are read boxes and odd ones are write boxes, so index 3 is the group's
            // write box.
            permissionBoxes[i] = new JCheckBox(langBundle.getString(i % 2 == 0 ? "UserSettingsPopup.read"
                    : "UserSettingsPopup.write"), values[i]);
            permissionBoxes[i].setEnabled(editable);
        }
        // Row r holds boxes 2r and 2r+1, so row 2 holds 4 and 5, the read and write boxes for all
        // users; as the last row it gets the vertical weight.
        for (int row = 0; row < 3; row++) {
            JPanel boxes = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            boxes.add(permissionBoxes[2 * row]);
            boxes.add(permissionBoxes[2 * row + 1]);
            addRow(panel, row, langBundle.getString(whose[row]), boxes, row == 2 ? 1 : 0);
        }
        return panel;
    }

    /**
     * The documents linked to the object, with buttons that link more, chosen in the document
     * manager, and that take the selected ones away; the links change when OK is pressed.
     *
     * @return the part, or null when objects of this kind have no documents
     */
    private JPanel createDocumentsPart(boolean editable) {
        List<MTDocumentHeader> linked = edited.getDocuments();
        if (linked == null) {
            return null;
        }
        // Copied, so the buttons change only the dialog's model, and the object's list stays as it
        // is until OK.
        linked.forEach(documents::addElement);
        JList<MTDocumentHeader> list = new JList<>(documents);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(l, ((MTDocumentHeader) value).getTitle(), index,
                        isSelected, cellHasFocus);
            }
        });
        JButton add = new JButton(langBundle.getString("PropertiesDialog.addDocuments"));
        add.addActionListener(e -> chooseDocuments());
        JButton remove = new JButton(langBundle.getString("Remove"));
        // Removes only from the list model; the link itself goes on OK.
        remove.addActionListener(e -> list.getSelectedValuesList().forEach(documents::removeElement));
        add.setEnabled(editable);
        remove.setEnabled(editable);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttons.add(add);
        buttons.add(remove);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Lets the user choose documents in the document manager, and lists those not linked yet.
     */
    private void chooseDocuments() {
        // The chooser's choice arrives in done; cancelling adds nothing.
        ExtensionFramework.getService(WidgetFactory.class).createChooserDialog(MTDocumentHeader.class, false, null,
                new ChooserDialogCallback<MTDocumentHeader>() {
                    @Override
                    public void done(List<MTDocumentHeader> chosen) {
                        for (MTDocumentHeader document : chosen) {
                            // Documents already listed are skipped, tested with the list model's
                            // contains.
                            if (!documents.contains(document)) {
                                documents.addElement(document);
                            }
                        }
                    }

                    @Override
                    public void cancelled() {
                    }
                }, this, true, false).setVisible(true);
    }

    /**
     * The label goes in column 0 and the field in column 1 with all the extra width; a positive
     * weighty also lets the field grow in height.
     */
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
        // Weighty 0, as for the title field, keeps its natural height; weighty 1, as for the
        // categories scroll, fills both ways.
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /**
     * Writes the changed properties into the object and stores it; the dialog stays open when the
     * store refuses the change because another user changed or locked the object.
     */
    private void confirm() {
        // Trimmed before comparing, so "  Sales " against "Sales" counts as unchanged, and so does
        // a blank field against a null original.
        String title = titleField.getText().trim();
        if (!title.equals(originalTitle == null ? "" : originalTitle)) {
            edited.setTitle(language, title);
        }
        Object selected = statusBox.getSelectedItem();
        MTStatusHeader status = selected instanceof MTStatusHeader ? (MTStatusHeader) selected : null;
        // Changed when exactly one side is no status, or when both are statuses with different
        // IDs: an original null with no status selected writes nothing, while an original status
        // with no status selected writes null.
        if (status == null ? originalStatus != null
                : originalStatus == null || originalStatus.getID() != status.getID()) {
            edited.setStatus(status);
        }
        // Read again so that only differences from the object's present categories are written.
        List<Long> current = new ArrayList<>();
        for (MTCategoryHeader category : edited.getCategories()) {
            current.add(category.getID());
        }
        // Categories missing from the repository's list have no box and are left as they are.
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
            // Compared with the pane's own first answer, so opening the tab without typing writes
            // nothing.
            if (!text.equals(originalDescriptions.get(entry.getKey()))) {
                MTAttribute attribute = edited.getAttribute(entry.getKey());
                attribute.setData(language, text);
            }
        }
        for (Map.Entry<MTAttributeType, AttributeEdit> entry : attributeEdits.entrySet()) {
            // Only values an editor reported through setValue are written, in the current
            // language.
            if (entry.getValue().changed) {
                edited.getAttribute(entry.getKey()).setData(language, entry.getValue().value);
            }
        }
        List<MTDocumentHeader> linked = edited.getDocuments();
        if (linked != null) {
            // Links no longer in the list model are removed first, then the new ones are added;
            // the chooser's duplicate check keeps each document in the list at most once.
            for (MTDocumentHeader document : linked) {
                if (!documents.contains(document)) {
                    edited.removeDocument(document);
                }
            }
            for (MTDocumentHeader document : Collections.list(documents.elements())) {
                if (!linked.contains(document)) {
                    edited.addDocument(document);
                }
            }
        }
        // All six flags are written every time, changed or not, into the permissions object that
        // save stores.
        MTPermissions permissions = edited.getPermissions();
        permissions.setOwnerRead(permissionBoxes[0].isSelected());
        permissions.setOwnerWrite(permissionBoxes[1].isSelected());
        permissions.setGroupRead(permissionBoxes[2].isSelected());
        permissions.setGroupWrite(permissionBoxes[3].isSelected());
        permissions.setAllRead(permissionBoxes[4].isSelected());
        permissions.setAllWrite(permissionBoxes[5].isSelected());
        try {
            // The dialog closes only after a successful save.
            edited.save();
            dispose();
        } catch (MTRemoteChangeException ex) {
            Logger.getLogger(PropertiesDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, langBundle.getString("PropertiesDialog.remoteChange"),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The value of one attribute as its editor in the dialog leaves it; it is stored on OK.
     */
    private static final class AttributeEdit implements Edit, EditCallback {

        /**
         * What the editor reads the starting value from; it is never changed here.
         */
        private final PreparedAttribute prepared;
        private String value;
        /**
         * Set by any setValue, even one that repeats the old value, and never cleared.
         */
        private boolean changed;

        AttributeEdit(PreparedAttribute prepared) {
            this.prepared = prepared;
        }

        @Override
        public PreparedAttribute getPreparedAttribute() {
            return prepared;
        }

        @Override
        public void setValue(String value) {
            this.value = value;
            changed = true;
        }

        /**
         * The editor's start, stop and cancel notices need no action, because the value is written
         * only on OK.
         */
        @Override
        public void started() {
        }

        @Override
        public void stopped() {
        }

        @Override
        public void cancelled() {
        }
    }
}
