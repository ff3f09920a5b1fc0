/*
 * A modal dialog that builds a single-line field or a word-wrapping area. The input can be bounded
 * by a UIBoundedPlainDocument and starts preset with all text selected. OK copies the text into
 * value and disposes the dialog, and Cancel sets value to null. Closing any other way, with Escape
 * or the window's close box, never sets value, so it stays null. Because the dialog is modal,
 * setVisible(true) in showInputDialog blocks until dispose, and getValue then reads the result.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import se.pelrabex.mt.ui.text.UIBoundedPlainDocument;

/**
 * A modal dialog that asks for one text value: a field (or an area) preset with a value and
 * OK/Cancel buttons. {@link #getValue()} gives the text entered, or null when the dialog was
 * cancelled or closed.
 */
public class UIInputDialog extends UIDialog {

    private final JTextComponent input;
    /**
     * Stays null unless OK was pressed.
     */
    private String value;

    /**
     * @param owner the frame the dialog is shown over.
     * @param title the title of the dialog.
     * @param initialValue the text the input starts with.
     * @param multiLine whether the input is a text area instead of a single line.
     * @param maxLength the most characters the input takes.
     */
    public UIInputDialog(Frame owner, String title, String initialValue, boolean multiLine, int maxLength) {
        super(owner, true);
        setTitle(title);

        if (multiLine) {
            JTextArea area = new JTextArea(5, 30);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            input = area;
        } else {
            input = new JTextField(30);
        }
        // A maxLength of 0 or less keeps the component's own document, with no limit.
        // showInputDialog always passes 0.
        if (maxLength > 0) {
            // The bounded document is installed before setText, so the preset text is also
            // inserted through it.
            input.setDocument(new UIBoundedPlainDocument(maxLength));
        }
        input.setText(initialValue != null ? initialValue : "");
        // The whole preset text is selected, so typing replaces it.
        input.selectAll();

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(multiLine ? new JScrollPane(input) : input, BorderLayout.CENTER);

        // The button texts come from UIManager, so they follow the look and feel's OK and Cancel
        // labels.
        JButton okButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                value = input.getText();
                dispose();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                value = null;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);

        setContentPane(content);
        // In the single-line field, Enter presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        // Only the text area version can be resized.
        setResizable(multiLine);
    }

    /**
     * @return the text entered when the dialog was confirmed with OK, otherwise null.
     */
    public String getValue() {
        return value;
    }

    /**
     * Shows a modal input dialog and waits for it to close.
     *
     * @param parent a component in the window to show the dialog over, or null.
     * @param title the title of the dialog.
     * @param initialValue the text the input starts with.
     * @param multiLine whether the input is a text area instead of a single line.
     * @return the text entered, or null when the dialog was cancelled.
     */
    public static String showInputDialog(Component parent, String title, String initialValue, boolean multiLine) {
        // The parent may be the window itself, or a component inside it.
        Window window = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        // Only a Frame can own this dialog. A parent inside a JDialog therefore gives null, and
        // the input dialog has no owner.
        Frame owner = window instanceof Frame ? (Frame) window : null;
        UIInputDialog dialog = new UIInputDialog(owner, title, initialValue, multiLine, 0);
        // With a null parent, setLocationRelativeTo centres the dialog on the screen.
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        return dialog.getValue();
    }
}
