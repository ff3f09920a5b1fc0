package se.pelrabex.mt.ui.text;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

/**
 * A password field that checks its input: subclasses say in {@link #validateInput()} what input is
 * valid; the field is outlined in red while its input is not, and fires the bound property
 * {@code "valid"} when the validity changes.
 */
public abstract class UIValidatingPasswordField extends JPasswordField {

    private static final Border INVALID_BORDER = BorderFactory.createLineBorder(new Color(200, 40, 40));

    private final Border normalBorder;
    private final boolean constructed;
    private boolean lastValid;

    public UIValidatingPasswordField() {
        normalBorder = getBorder();
        getDocument().addDocumentListener(new UIDocumentAdapter() {
            @Override
            protected void onChange(DocumentEvent e) {
                updateValidity();
            }
        });
        addPropertyChangeListener("document", evt -> {
            if (evt.getNewValue() instanceof javax.swing.text.Document) {
                ((javax.swing.text.Document) evt.getNewValue()).addDocumentListener(new UIDocumentAdapter() {
                    @Override
                    protected void onChange(DocumentEvent e) {
                        updateValidity();
                    }
                });
                updateValidity();
            }
        });
        constructed = true;
        lastValid = validateInput();
        updateBorder(lastValid);
    }

    /**
     * @return whether the current input is valid.
     */
    protected abstract boolean validateInput();

    /**
     * Whether the input is valid now. This stands for the input's validity, not the layout's:
     * until the field is built, it answers as a component does.
     */
    @Override
    public boolean isValid() {
        if (!constructed) {
            return super.isValid();
        }
        return validateInput();
    }

    private void updateValidity() {
        boolean valid = validateInput();
        updateBorder(valid);
        if (valid != lastValid) {
            lastValid = valid;
            firePropertyChange("valid", !valid, valid);
        }
    }

    private void updateBorder(boolean valid) {
        setBorder(valid ? normalBorder : BorderFactory.createCompoundBorder(INVALID_BORDER,
                normalBorder != null ? BorderFactory.createEmptyBorder(1, 1, 1, 1) : null));
    }
}
