package se.pelrabex.mt.ui.text;

import java.awt.Color;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;

/**
 * The validity of a validating field's input, shared by {@link UIValidatingTextField} and
 * {@link UIValidatingPasswordField}: it checks the input on every change of the field's document
 * (also of a document set later), outlines the field in red while the input is not valid, and fires
 * the field's bound property {@code "valid"} when the validity changes.
 */
final class UIInputValidity {

    private static final Border INVALID_BORDER = BorderFactory.createLineBorder(new Color(200, 40, 40));

    private final JTextField field;
    private final BooleanSupplier validator;
    private final Border normalBorder;
    private boolean lastValid;

    /**
     * Starts watching the field and checks its input once.
     *
     * @param field the field whose input is checked
     * @param validator says whether the field's current input is valid
     */
    UIInputValidity(JTextField field, BooleanSupplier validator) {
        this.field = field;
        this.validator = validator;
        normalBorder = field.getBorder();
        field.getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                updateValidity();
            }
        });
        field.addPropertyChangeListener("document", evt -> {
            if (evt.getNewValue() instanceof Document) {
                ((Document) evt.getNewValue()).addDocumentListener(new UIDocumentAdapter() {
                    @Override
                    protected void onChange(DocumentEvent e) {
                        updateValidity();
                    }
                });
                updateValidity();
            }
        });
        lastValid = validator.getAsBoolean();
        updateBorder(lastValid);
    }

    private void updateValidity() {
        boolean valid = validator.getAsBoolean();
        updateBorder(valid);
        if (valid != lastValid) {
            lastValid = valid;
            field.firePropertyChange("valid", !valid, valid);
        }
    }

    private void updateBorder(boolean valid) {
        field.setBorder(valid ? normalBorder : BorderFactory.createCompoundBorder(INVALID_BORDER,
                normalBorder != null ? BorderFactory.createEmptyBorder(1, 1, 1, 1) : null));
    }
}
