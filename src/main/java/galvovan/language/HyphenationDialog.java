/*
 * A modal dialog that shows the address to download hyphenation dictionaries from and imports a
 * dictionary jar the user chooses. showDialog builds the dialog over the main frame, blocks while
 * it is visible, and then reports whether an import succeeded. The address field acts as a link:
 * hovering over it shows a hand cursor, and clicking opens the address in the desktop browser. The
 * import button asks for a jar file and passes it to HyphenationManager. On success it records the
 * import and disables itself; on failure it shows an error and leaves the state unchanged.
 */
package galvovan.language;

import galvovan.Application;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import se.pelrabex.mt.tools.text.HyphenationManager;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 *
 * Dialog for downloading and importing hyphenation dictionaires.
 */
public class HyphenationDialog extends UIDialog {


    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Returns true only if an import succeeded before the dialog closed. Because the dialog is
     * modal, setVisible returns only after it is disposed, so imported is read once the user is
     * done.
     */
    public static boolean showDialog() {

        HyphenationDialog inst = new HyphenationDialog(Application.getMainFrame(), true);
        inst.setLocationRelativeTo(Application.getMainFrame());
        inst.setVisible(true);
        return inst.imported;
    }
    /**
     * Stating that the import has been pressed (meaning that according to the user some language was imported).
     */
    private boolean imported = false;

    /**
     * The constructor is private, so instances are created only through showDialog, which always
     * passes true for modal.
     */
    private HyphenationDialog(Frame frame, boolean modal) {
        super(frame, modal);
        initComponents();
        setTitle(langBundle.getString("Hyphenation_dictonaries"));
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JButton importButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JSeparator jSeparator1;

    /**
     * The field's text is also the URI that opens on click, so changing the text changes the link
     * target.
     */
    private javax.swing.JTextField linkField;

    // End of variables declaration//GEN-END:variables
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        linkField = new javax.swing.JTextField();
        importButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();

        // Closing the window disposes it just as the Close button does, so showDialog returns in
        // both cases.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        jLabel1.setText(langBundle.getString("First_download_the_dictionaries_at:")); // NOI18N

        // The field is read-only, borderless and transparent so it reads like a coloured label
        // rather than an input.
        linkField.setEditable(false);
        linkField.setForeground(new java.awt.Color(216, 128, 11));
        linkField.setText("http://www.vendor.example/mt/hyphenation/");
        linkField.setBorder(null);
        linkField.setOpaque(false);
        // These mouse events are forwarded to the handler methods further down, which change the
        // cursor and open the link.
        linkField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                linkFieldMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                linkFieldMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                linkFieldMouseExited(evt);
            }
        });

        importButton.setText(langBundle.getString("Import_dictionaries...")); // NOI18N
        importButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importButtonActionPerformed(evt);
            }
        });

        closeButton.setText(langBundle.getString("Close")); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        // From top to bottom: instruction label, link, import button, a gap that stretches,
        // separator, and then the Close button aligned to the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(260, Short.MAX_VALUE)
                .addComponent(closeButton, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(importButton, javax.swing.GroupLayout.PREFERRED_SIZE, 169, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(187, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jSeparator1, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(linkField, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                        .addContainerGap()))));
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(linkField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11)
                .addComponent(importButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 51, Short.MAX_VALUE)
                .addComponent(jSeparator1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        // pack sizes the dialog to the layout's preferred sizes, and the size then stays fixed
        // because the dialog is not resizable.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void linkFieldMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_linkFieldMouseEntered

        // The cursor is set on the whole dialog while the pointer is over the link, and the exit
        // handler restores it.
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }//GEN-LAST:event_linkFieldMouseEntered

    private void linkFieldMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_linkFieldMouseClicked

        try {
            // The field text must parse as a URI. A syntax error, or an IOException while
            // launching the browser, is only logged; the user sees no message.
            Desktop.getDesktop().browse(new URI(linkField.getText()));
        } catch (URISyntaxException ex) {
            Logger.getLogger(CreateLanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CreateLanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
    }//GEN-LAST:event_linkFieldMouseClicked

    private void linkFieldMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_linkFieldMouseExited
        setCursor(Cursor.getDefaultCursor());
    }//GEN-LAST:event_linkFieldMouseExited

    private void importButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_importButtonActionPerformed

        // Asks for a file to load, filtered to the ".jar" extension and using localized dialog
        // text. A null result leaves the dialog unchanged.
        File f = UISwingUtils.selectFile(
                null,
                FileDialog.LOAD,
                null,
                null,
                langBundle.getString("Import2"),
                langBundle.getString("Hypenation_dictionaries_jar"),
                new String[]{
                    ".jar"
                });

        if (f != null) {

            // Any exception from importFile shows an error and returns before imported is set, so
            // showDialog reports false unless an earlier import succeeded.
            try {
                HyphenationManager.instance().importFile(f);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(null, langBundle.getString("File_invalid_or_corrupt._Try_to_remove_it_and_download_it_again."),
                        langBundle.getString("Failed_to_import_dictionaries"), JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(CreateLanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // Disabling the button after a success allows at most one import each time the dialog
            // is opened.
            imported = true;
            importButton.setEnabled(false);
        }
    }//GEN-LAST:event_importButtonActionPerformed

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed

        // Disposing the dialog ends its modal display, which lets showDialog return its result.
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed
}
