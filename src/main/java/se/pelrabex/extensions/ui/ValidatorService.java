package se.pelrabex.extensions.ui;

/**
 * The validator of the repository's models, offered in the Tools menu.
 */
public interface ValidatorService {

    /**
     * Shows the validator.
     */
    void showValidator();
}
