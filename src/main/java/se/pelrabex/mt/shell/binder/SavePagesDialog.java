/*
 * A dialog, modal or modeless, that lists the unsaved pages by title and 16-pixel icon, with Save,
 * Discard and Cancel buttons. Each button stores its option and disposes the dialog, and closing
 * the window stores CANCEL. A caller that shows it modally therefore reads the answer from
 * getUserOption once setVisible returns.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.ui.Page;

/**
 * Asks, before pages close, what to do with those that have unsaved changes: save them, close
 * them without saving, or cancel the closing. {@link #getUserOption()} tells the answer.
 */
public class SavePagesDialog extends JDialog {

    /**
     * The closing is cancelled.
     */
    public static final int CANCEL = 0;
    /**
     * The unsaved pages are saved before they close.
     */
    public static final int SAVE = 1;
    /**
     * The pages close without saving.
     */
    public static final int DISCARD = 2;

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Starts as CANCEL, so a dialog disposed without any answer reports cancel.
     */
    private int userOption = CANCEL;

    /**
     * @param parent the owner frame, or null
     * @param modal whether the dialog blocks until answered
     * @param unsavedPages the pages with unsaved changes
     */
    public SavePagesDialog(JFrame parent, boolean modal, Collection<Page> unsavedPages) {
        super(parent, modal);
        setTitle(langBundle.getString("Unsaved_changes"));
        // The dialog is disposed when closed, and the answer stays readable after disposal.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window counts as cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                userOption = CANCEL;
            }
        });

        // A snapshot of the collection taken when the dialog is built; pages added to it later are
        // not listed.
        JList<Page> list = new JList<>(unsavedPages.toArray(new Page[unsavedPages.size()]));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Cells show the page's title rather than the page object's string form.
                Page page = (Page) value;
                JLabel label = (JLabel) super.getListCellRendererComponent(l, page.getTitle(), index,
                        isSelected, cellHasFocus);
                // The label is the renderer itself, reused for every cell, so the icon is set anew
                // for each cell.
                label.setIcon(page.getIcon(16));
                return label;
            }
        });
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(new JLabel(langBundle.getString("SavePagesDialog.message")), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        // Fixes the list's viewport at 360 by 160 pixels, so pack() does not size the dialog to
        // the number of pages.
        scroll.setPreferredSize(new java.awt.Dimension(360, 160));
        content.add(scroll, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createButton(langBundle.getString("Save"), SAVE));
        buttons.add(createButton(langBundle.getString("SavePagesDialog.discard"), DISCARD));
        buttons.add(createButton(langBundle.getString("Cancel"), CANCEL));
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Save was added first, so Enter triggers it.
        getRootPane().setDefaultButton((JButton) buttons.getComponent(0));
        pack();
    }

    /**
     * Every button ends the dialog the same way: the option is stored first and the window is
     * disposed after, so the answer is already set when a modal setVisible returns.
     */
    private JButton createButton(String text, final int option) {
        JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                userOption = option;
                dispose();
            }
        });
        return button;
    }

    /**
     * @return {@link #CANCEL}, {@link #SAVE} or {@link #DISCARD}
     */
    public int getUserOption() {
        // Only meaningful after the dialog has closed; before that it is CANCEL.
        return userOption;
    }
}
