package se.pelrabex.mt.ui.text;

import javax.swing.JPasswordField;

/**
 * A password field that checks its input: subclasses say in {@link #validateInput()} what input is
 * valid; the field is outlined in red while its input is not, and fires the bound property
 * {@code "valid"} when the validity changes.
 */
public abstract class UIValidatingPasswordField extends JPasswordField {

    /**
     * Null only while the superclass is being built.
     */
    private final UIInputValidity validity;

    public UIValidatingPasswordField() {
        validity = new UIInputValidity(this, this::validateInput);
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
        if (validity == null) {
            return super.isValid();
        }
        return validateInput();
    }
}
