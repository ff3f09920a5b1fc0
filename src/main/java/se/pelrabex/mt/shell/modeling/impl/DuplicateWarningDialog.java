/*
 * Modal yes/no/cancel prompt shown when a duplicate symbol is found, returning one of three option
 * codes. showDialog builds the dialog on the parent's window, blocks in setVisible until a button
 * closes it through closeWithStatus, then reads resultCode. Closing the window any other way
 * leaves the CANCEL_OPTION default. A "don't ask again" check box writes a static flag shared by
 * every instance and exposed through isLookForDuplicates.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.URLS;

/**
 * Dialog box popped up when a duplicate symbol is found.
 *
 */
@SuppressWarnings("unchecked")
public class DuplicateWarningDialog extends JDialog {
	/**
	 * Result codes returned by showDialog: Yes maps to REPLACE_WITH_EXISTING_OPTION and No to
	 * CREATE_NEW_OPTION.
	 */
	public static final int CANCEL_OPTION = 2;
    public static final int REPLACE_WITH_EXISTING_OPTION = 0;
    public static final int CREATE_NEW_OPTION = 1;
    /**
     * Fetched once at class initialization and reused by every dialog for its title, message and
     * button labels.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Static and volatile: one setting shared by all dialogs, with the check box's writes visible
     * to any thread that reads it later.
     */
    private static volatile boolean lookForDuplicates = true;
    
    public static boolean isLookForDuplicates() {
		return lookForDuplicates;
	}

	/**
	 * Field initializers run before the constructor body, so these actions already exist when the
	 * constructor builds the buttons from them.
	 */
	private final Action actionYes = new AbstractAction(langBundle.getString("Yes")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(REPLACE_WITH_EXISTING_OPTION);
        }
    };
    private final Action actionNo = new AbstractAction(langBundle.getString("No")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(CREATE_NEW_OPTION);
        }
    };
    private final Action actionCancel = new AbstractAction(langBundle.getString("Cancel")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(CANCEL_OPTION);
        }
    };
    private final ItemListener checkBoxListener = new ItemListener() {

        @Override
        public void itemStateChanged(final ItemEvent e) {
			// Selecting the box turns duplicate checks off; clearing it again before the dialog
			// closes turns them back on.
			lookForDuplicates = !((JCheckBox) e.getItem()).isSelected();
		}
    };
    /**
     * Stays CANCEL_OPTION unless a button handler overwrites it, so closing from the title bar
     * reads as cancel.
     */
    private int resultCode = CANCEL_OPTION;

    private DuplicateWarningDialog(Window parent) {
        super(parent);
        setModal(true);
        // Replaces the inherited window icon with a blank 1x1 image.
        setIconImage(new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB_PRE));
        // Must run first: it creates the components that the following lines fill in, replacing
        // the placeholder texts it sets.
        initComponents();
        setTitle(langBundle.getString("newsymboldialog.existing.title.title"));
        // The html wrapper lets the JLabel wrap a long message over several lines.
        labelMessage.setText("<html>" + langBundle.getString("newsymboldialog.existing.title.message") + "</html>"); //NOI18N
        // Swaps the GroupLayout that initComponents gave the button panel for a centered
        // FlowLayout so the three buttons sit in one row.
        panelForButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
        final JButton buttonOk = new JButton(actionYes);
        panelForButtons.add(buttonOk);
        panelForButtons.add(new JButton(actionNo));
        panelForButtons.add(new JButton(actionCancel));
        checkBoxDontWarnAgain.setText(langBundle.getString("DuplicateWarningDialog.dontAskAgain"));
        checkBoxDontWarnAgain.addItemListener(checkBoxListener);
        labelIcon.setIcon(new ImageIcon(URLS.createURL("icon:o32/sign_warning.png")));   //NOI18N
        // Enter triggers Yes, which returns REPLACE_WITH_EXISTING_OPTION.
        getRootPane().setDefaultButton(buttonOk);
    }

    public static int showDialog(Component parentComponent) {
        // A null parent component gives an ownerless dialog, which setLocationRelativeTo centers
        // on the screen.
        Window parentWindow = null;
        if(parentComponent != null) {
            parentWindow = SwingUtilities.getWindowAncestor(parentComponent);
        }
        DuplicateWarningDialog dialog = new DuplicateWarningDialog(parentWindow);
        dialog.setLocationRelativeTo(parentComponent);
        // The dialog is modal, so this call blocks and resultCode is read only after a button or
        // the title-bar close has hidden it.
        dialog.setVisible(true);
        return dialog.resultCode;
    }

    private void closeWithStatus(int status) {
        // The code is stored before hiding because hiding releases the blocked setVisible call in
        // showDialog, which then reads it.
        resultCode = status;
        setVisible(false);
        dispose();
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        labelIcon = new JLabel();
        panelForButtons = new JPanel();
        checkBoxDontWarnAgain = new JCheckBox();
        labelMessage = new JLabel();

        // With DISPOSE_ON_CLOSE the title-bar close bypasses closeWithStatus and leaves resultCode
        // at its default.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        GroupLayout panelForButtonsLayout = new GroupLayout(panelForButtons);
        panelForButtons.setLayout(panelForButtonsLayout);
        panelForButtonsLayout.setHorizontalGroup(
            panelForButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        panelForButtonsLayout.setVerticalGroup(
            panelForButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 31, Short.MAX_VALUE)
        );

        // Placeholder texts, overwritten by the constructor after this method returns.
        checkBoxDontWarnAgain.setText("jCheckBox1");
        checkBoxDontWarnAgain.setBorder(null);
        checkBoxDontWarnAgain.setFocusable(false);

        labelMessage.setText("jLabel1");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelForButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(labelIcon)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(checkBoxDontWarnAgain)
                                .addGap(0, 287, Short.MAX_VALUE))))).addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, 31, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(checkBoxDontWarnAgain))
                    .addComponent(labelIcon, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelForButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }
    // </editor-fold>

    public static void main(String args[]) {
        // Standalone preview: shows the dialog on the event thread with a throwaway frame as owner
        // and exits the JVM when its window is closed.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                DuplicateWarningDialog dialog = new DuplicateWarningDialog(new JFrame());
                dialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
    // Variables declaration - do not modify
    private JCheckBox checkBoxDontWarnAgain;
    private JLabel labelIcon;
    private JLabel labelMessage;
    private JPanel panelForButtons;
    // End of variables declaration
}
