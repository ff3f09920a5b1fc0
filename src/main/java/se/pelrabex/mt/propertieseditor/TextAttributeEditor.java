/*
 * Supplies the text-field editor for the TEXT and NUMBER data types. createSwingEditor builds one
 * JTextField per edit, and keep is the one place where a field's text is checked and written to
 * the Edit. stop wraps keep for the table-cell path and reports the end of editing through the
 * EditCallback. A dialog field writes on every document change and never calls the callback. A
 * cell field writes only on Enter or on losing focus, and signals started, stopped or cancelled.
 */
package se.pelrabex.mt.propertieseditor;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * Edits text and number values in a text field, in the attribute table and in the properties
 * dialog. A number field keeps only an empty value or a number.
 */
public class TextAttributeEditor implements AttributeEditor {

    @Override
    public boolean isSupported(AttributeDataType type) {
        // RICH_TEXT, the third standard type, is not accepted by this editor.
        return type == StandardDataType.TEXT || type == StandardDataType.NUMBER;
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("TextAttributeEditor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.text.editor";
    }

    @Override
    public Set<WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(WidgetType.CELL, WidgetType.DIALOG);
    }

    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
            String valueHolderUUID) {
        // Preparation does no parsing; the value is carried as given, and it is checked only when
        // the field changes or is left.
        return new PreparedValue(value, refinement, dataType);
    }

    /**
     * In a cell, Enter or leaving the field keeps the value and Escape drops it; a number that is
     * no number beeps. In a dialog, each change is kept at once, and a number that is no number
     * is shown red and not kept.
     */
    @Override
    public JComponent createSwingEditor(final Edit edit, final EditCallback callback, WidgetType type) {
        final PreparedAttribute prepared = edit.getPreparedAttribute();
        final boolean number = prepared.getDataType() == StandardDataType.NUMBER;
        // A null value shows as an empty field, and Escape restores this same empty text.
        final String original = prepared.getValue() == null ? "" : prepared.getValue();
        final JTextField field = new JTextField(original);
        if (number) {
            field.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        // Dialog fields return before any action, key or focus listener is added and without
        // callback.started, so the document listener alone updates the edit.
        if (type == WidgetType.DIALOG) {
            // The colour taken before any change is the one restored once the text is valid again.
            final Color foreground = field.getForeground();
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // keep runs on every insert and remove. For example, typing "1" then "x" into
                    // a number field writes "1", then turns the text red and leaves the edit at
                    // "1".
                    field.setForeground(keep(field, edit, number) ? foreground : Color.RED);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    insertUpdate(e);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
            return field;
        }
        // Enter ends the edit. An invalid number only beeps, and because stopped is not called the
        // cell stays open.
        field.addActionListener(e -> stop(field, edit, callback, number));
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // The text is put back before cancelling, so any later keep on this field
                    // writes the original value and not the abandoned text.
                    field.setText(original);
                    callback.cancelled();
                }
            }
        });
        // Only while the field is still shown: a table that ends the editing itself removes it.
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus losses, such as to a menu or another window, do not end the
                // edit.
                if (!e.isTemporary() && field.getParent() != null) {
                    stop(field, edit, callback, number);
                }
            }
        });
        // started is signalled only for cell editors, once all listeners are in place.
        callback.started();
        return field;
    }

    /**
     * Ends a cell edit. With a valid value the edit is written before stopped is called; otherwise
     * it beeps and leaves the editor open without calling back.
     */
    private static void stop(JTextField field, Edit edit, EditCallback callback, boolean number) {
        if (keep(field, edit, number)) {
            callback.stopped();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Writes the field's value to the edit, an empty field as no value.
     *
     * @return false, writing nothing, if the field holds no number where one is asked for
     */
    private static boolean keep(JTextField field, Edit edit, boolean number) {
        // Trimming comes before both the check and the store, so " 42 " is stored as "42" and a
        // field of only spaces as null.
        String text = field.getText().trim();
        // An empty number field passes and clears the value; only non-empty text that parseNumber
        // rejects fails.
        if (number && !text.isEmpty() && StandardDataType.parseNumber(text) == null) {
            return false;
        }
        edit.setValue(text.isEmpty() ? null : text);
        return true;
    }
}
