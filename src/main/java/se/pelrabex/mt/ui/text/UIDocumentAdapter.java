package se.pelrabex.mt.ui.text;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A document listener that reports every change of a document, insert, remove or attribute
 * change alike, to the one method {@link #onChange(DocumentEvent)}.
 */
public abstract class UIDocumentAdapter implements DocumentListener {

    /**
     * Called for every change of the document.
     */
    protected abstract void onChange(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        onChange(e);
    }
}
