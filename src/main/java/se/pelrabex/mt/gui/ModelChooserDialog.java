/*
 * Dialog that lets the user pick one model of a given type, using a single selector from the
 * ContentSelectorFactory service. OK is enabled only while the selector reports a selection.
 * Choosing content outright, or pressing OK, stores the selected header and closes the dialog.
 * Cancel or closing the window disposes it without storing anything. Callers read
 * getSelectedModel() afterwards, which stays null unless a model was stored.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class ModelChooserDialog extends UIDialog
{
    private static final java.util.ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private SingleSelector<MTModelHeader> selector;
    private MTModelHeader selectedModel;

    public ModelChooserDialog(final Frame parent, final boolean modal,
                              final ModelType modelType)
    {
        super(parent, modal);
        initComponents();
        setTitle("");

        // Pressing Enter activates OK whenever it is enabled.
        getRootPane().setDefaultButton(okButton);
        final ContentSelectorFactory factory = ExtensionFramework
                .getService(ContentSelectorFactory.class);

        selector = factory.createSingleModelSelector(modelType);
        pnlContent.add(selector.getSelectorUI(), BorderLayout.CENTER);

        // Matches the selector's starting state, since OK starts disabled.
        okButton.setEnabled(selector.isContentSelected());

        selector.addChangeListener((evt) -> {
            // A content choice made directly in the selector ends the dialog at once, as if OK had
            // been pressed. Otherwise, only the OK button's enabled state is updated.
            if (selector.isContentChosen())
            {
                selectModel();
                dispose();
            } else
            {
                okButton.setEnabled(selector.isContentSelected());
            }
        });

    }

    /**
     * Stays null after cancel or a window close.
     */
    public MTModelHeader getSelectedModel()
    {
        return selectedModel;
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // The selector is dropped after disposal, but the stored model remains readable.
        selector = null;
    }


    private void selectModel()
    {
        // The selected content must be read before dispose(), because dispose() sets selector to
        // null.
        selectedModel = selector.getSelectedContent();
        dispose();
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        pnlContent = new javax.swing.JPanel();

        // Closing the window only disposes it, so it behaves like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(langBundle.getString("Cancel"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(langBundle.getString("Ok"));
        // OK stays disabled until the constructor reads the selector's state.
        okButton.setEnabled(false);
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });

        pnlContent.setLayout(new java.awt.BorderLayout());

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        // The content panel fills the width. The buttons are pushed to the right edge by a
        // flexible 161-pixel minimum gap.
        layout.setHorizontalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                        layout.createSequentialGroup().addContainerGap(
                        161, Short.MAX_VALUE)
                        .addComponent(okButton,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 69,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 81,
                                javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                .addComponent(pnlContent,
                        javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 32767));

        // Makes both buttons the same width whatever their translated labels are.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
                new java.awt.Component[]{cancelButton, okButton});

        // The content takes a preferred height of 292 and can grow, with the buttons
        // baseline-aligned below it.
        layout.setVerticalGroup(layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addComponent(pnlContent,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 292, 32767)
                        .addPreferredGap(
                                javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(
                                layout.createParallelGroup(
                                        javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton).addComponent(
                                        okButton))
                        .addContainerGap()));

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void okButtonActionPerformed(final ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
    {//GEN-HEADEREND:event_okButtonActionPerformed
        selectModel();
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(final ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {//GEN-HEADEREND:event_cancelButtonActionPerformed
        // Disposes without storing a selection.
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel pnlContent;
    // End of variables declaration//GEN-END:variables


}
