/*
 * Shows a modal OK/Cancel dialog with one radio button for each ClipboardImageFormat constant,
 * labelled from the language bundle under "CopySpecialDialog." plus the constant's name. PNG
 * starts selected. After OK it returns the format whose button is selected; Cancel or closing the
 * window returns null.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import galvovan.language.Babel;

import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks which image form copied model content is put on the clipboard with for other programs.
 */
public class CopySpecialDialog {

    private CopySpecialDialog() {
    }

    /**
     * Shows the dialog and waits for the answer.
     *
     * @return the form chosen, or null if the user cancelled
     */
    public static ClipboardImageFormat showDialog() {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 2));
        ButtonGroup group = new ButtonGroup();
        // Keeps each button with its format, so the selected button can be mapped back to its
        // format after the dialog closes.
        Map<ClipboardImageFormat, JRadioButton> buttons = new EnumMap<>(ClipboardImageFormat.class);
        for (ClipboardImageFormat format : ClipboardImageFormat.values()) {
            JRadioButton button = new JRadioButton(langBundle.getString("CopySpecialDialog." + format.name()));
            // The ButtonGroup lets at most one button be selected at a time.
            group.add(button);
            panel.add(button);
            buttons.put(format, button);
        }
        // Preselecting a button means OK always has a selection to return.
        buttons.get(ClipboardImageFormat.PNG).setSelected(true);
        int answer = JOptionPane.showConfirmDialog(null, panel,
                langBundle.getString("CopySpecialDialog.title"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // Closing the window gives CLOSED_OPTION, which is handled the same as Cancel.
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        for (Map.Entry<ClipboardImageFormat, JRadioButton> e : buttons.entrySet()) {
            if (e.getValue().isSelected()) {
                return e.getKey();
            }
        }
        // A fallback for when no button is selected.
        return null;
    }
}
