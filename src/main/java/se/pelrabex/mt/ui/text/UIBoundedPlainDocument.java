package se.pelrabex.mt.ui.text;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A plain text document that holds at most a given number of characters: an insert that would
 * pass the bound is cut to what still fits, with a beep.
 */
public class UIBoundedPlainDocument extends PlainDocument {

    private final int maxLength;

    /**
     * @param maxLength the most characters the document holds.
     */
    public UIBoundedPlainDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        if (str == null) {
            return;
        }
        int room = maxLength - getLength();
        if (room <= 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (str.length() > room) {
            Toolkit.getDefaultToolkit().beep();
            str = str.substring(0, room);
        }
        super.insertString(offset, str, a);
    }
}
