package se.pelrabex.mt.ui.text;

/**
 * A text area that holds at most a given number of characters.
 */
public class UIBoundedTextArea extends UITextArea {

    /**
     * @param maxLength the most characters the area holds.
     */
    public UIBoundedTextArea(int maxLength) {
        setDocument(new UIBoundedPlainDocument(maxLength));
    }
}
