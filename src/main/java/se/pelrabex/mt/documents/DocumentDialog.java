/*
 * Edits one document's title, target and document types in a modal dialog, in the language that is
 * current when the dialog is built. init fills the fields from the document and adds a check box
 * for each document type of the current repository; a box starts ticked when the document already
 * has that type. Browse only fills the fields. Nothing reaches the document until OK passes
 * confirm, which writes title, target and types, saves, reloads the sidebars and closes. Cancel
 * disposes the dialog without touching the document.
 */
package se.pelrabex.mt.documents;

import galvovan.language.Babel;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The properties of a document: its title in the current language, its document types, and its
 * target, a link typed in or a file chosen with Browse. OK stores the document, a new one too,
 * and the Documents sidebar reads the documents anew; Cancel leaves the document as it was.
 */
class DocumentDialog extends UIDialog {

    /**
     * Read once, when the class is first loaded, and shared by every dialog.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final MTDocument document;
    /**
     * Fixed at construction: init reads in this language and confirm writes in it, even if the
     * store's current language changes while the dialog is open.
     */
    private final MTLanguage language;
    private final JTextField titleField = new JTextField(30);
    private final JTextField targetField = new JTextField(30);
    /**
     * Insertion order keeps the boxes in the order the repository gives the types, which is also
     * the order in which confirm stores the chosen types.
     */
    private final Map<MTDocumentType, JCheckBox> typeBoxes = new LinkedHashMap<>();

    DocumentDialog(Frame owner, MTStore store, MTDocument document) {
        super(owner, true);
        this.store = store;
        this.document = document;
        this.language = store.getCurrentLanguage();
        // init needs store, document and language to be set first, so it runs last in each
        // constructor.
        init();
    }

    DocumentDialog(Dialog owner, MTStore store, MTDocument document) {
        super(owner, true);
        this.store = store;
        this.document = document;
        this.language = store.getCurrentLanguage();
        init();
    }

    private void init() {
        setTitle(langBundle.getString("DocumentDialog.title"));
        titleField.setText(document.getTitle(language));
        String target = document.getContent(language);
        // A document with no target in this language shows an empty field, which confirm will not
        // accept until something is typed or browsed.
        targetField.setText(target == null ? "" : target);
        // The document's types are matched by id, because the repository's type objects and the
        // document's headers need not be the same objects.
        List<Long> current = new ArrayList<>();
        for (MTDocumentTypeHeader type : document.getTypes()) {
            current.add(type.getID());
        }
        JPanel types = new JPanel(new MigLayout("insets 0, wrap 1"));
        MTIterator<MTDocumentType> all = store.getCurrentRepository().findDocumentTypes();
        while (all.hasNext()) {
            MTDocumentType type = all.next();
            JCheckBox box = new JCheckBox(type.getTitle(), current.contains(type.getID()));
            typeBoxes.put(type, box);
            types.add(box);
        }
        // When the repository has no document types, a label takes the list's place and confirm
        // stores an empty type list.
        if (typeBoxes.isEmpty()) {
            types.add(new JLabel(langBundle.getString("no.types")));
        }
        JButton browse = new JButton(langBundle.getString("DocumentDialog.browse"));
        browse.addActionListener(e -> browse());

        // Three columns: labels, a growing field, and the Browse button. The title and types rows
        // span the two right columns, so only the target row has a button.
        JPanel form = new JPanel(new MigLayout("", "[][grow,fill][]"));
        form.add(new JLabel(langBundle.getString("Title") + " (" + language.getTitle() + ")"));
        form.add(titleField, "span 2, wrap");
        form.add(new JLabel(langBundle.getString("Types")), "top");
        form.add(types, "span 2, wrap");
        form.add(new JLabel(langBundle.getString("DocumentDialog.target")));
        form.add(targetField);
        form.add(browse);
        JButton ok = new JButton(langBundle.getString("Ok"));
        ok.addActionListener(e -> confirm());
        setContentWithButtons(form, ok, createDisposeButton(langBundle.getString("Cancel")));
        pack();
    }

    /**
     * Points the document at a file; a document with no title yet takes the file's name.
     */
    private void browse() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The target becomes a file URI, whose "file" scheme makes DocumentEditor.open hand it
            // to the desktop's program rather than the browser.
            targetField.setText(file.toPath().toUri().toString());
            // An existing title is kept; only a blank one takes the file's name, for example
            // report.pdf.
            if (titleField.getText().trim().isEmpty()) {
                titleField.setText(file.getName());
            }
        }
    }

    /**
     * Stores the document; a title and a target are needed.
     */
    private void confirm() {
        String title = titleField.getText().trim();
        String target = targetField.getText().trim();
        // A title or target that is blank after trimming only beeps and leaves the dialog open,
        // with nothing written.
        if (title.isEmpty() || target.isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        document.setTitle(language, title);
        document.setContent(language, target);
        List<MTDocumentTypeHeader> chosen = new ArrayList<>();
        for (Map.Entry<MTDocumentType, JCheckBox> entry : typeBoxes.entrySet()) {
            if (entry.getValue().isSelected()) {
                // Each ticked box adds its repository type and unticked ones are dropped, so the
                // stored list replaces the document's types as a whole.
                chosen.add(entry.getKey());
            }
        }
        document.setTypes(chosen);
        // Saving comes after all three setters, and the sidebars are reloaded only after the save,
        // so RepositoryDocumentService reads the stored state.
        document.save();
        DocumentServiceListener.reloadSidebars();
        dispose();
    }
}
