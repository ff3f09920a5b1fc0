/*
 * Lets the user pick one symbol of a given SymbolType through a single selector from the
 * ContentSelectorFactory service, shown in a content panel above OK and Cancel. The picked header
 * is stored and read with getSelectedSymbol after the dialog closes; Cancel or closing the window
 * leaves it unset. Selector change events either finish the dialog at once when content is chosen,
 * or just enable OK while something is selected.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * UI dialog for choosing a symbol.
 *
 */
@SuppressWarnings("serial")
public class SymbolChooserDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final SingleSelector<MTSymbolHeader> selector;
    /**
     * Null until OK or a choice in the selector stores the selector's current content.
     */
    private MTSymbolHeader selectedSymbol;
    private JButton cancelButton;
    private JButton okButton;
    private JPanel pnlContent;

    public SymbolChooserDialog(Frame parent, boolean modal, SymbolType type) {
        super(parent, modal);
        // Components must exist first, because the selector UI is placed into pnlContent and
        // drives okButton.
        initComponents();
        setTitle("");
        // Enter triggers OK, which only works while OK is enabled.
        getRootPane().setDefaultButton(okButton);
        ContentSelectorFactory factory = ExtensionFramework.getService(ContentSelectorFactory.class);
        selector = factory.createSingleSymbolSelector(type);
        pnlContent.add(selector.getSelectorUI(), BorderLayout.CENTER);
        // Matches OK to the selector's starting state, since it may already hold a selection.
        okButton.setEnabled(selector.isContentSelected());
        // A chosen event finishes the dialog with the current content; any other change only
        // updates whether OK is enabled.
        selector.addChangeListener(evt -> {
            if (selector.isContentChosen()) {
                selectSymbol();
                dispose();
            } else {
                okButton.setEnabled(selector.isContentSelected());
            }
        });
    }

    /**
     * Read this after the dialog closes; it stays null when the user cancels or closes the window.
     */
    public MTSymbolHeader getSelectedSymbol() {
        return selectedSymbol;
    }

    private void selectSymbol() {
        // Stores the selection before disposing, so callers can still read it after the dialog
        // closes.
        selectedSymbol = selector.getSelectedContent();
        dispose();
    }

    private void initComponents() {

        cancelButton = new JButton();
        okButton = new JButton();
        pnlContent = new JPanel();

        // Closing the window acts like Cancel: it disposes without storing a selection.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(langBundle.getString("Cancel")); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(langBundle.getString("Ok")); // NOI18N
        // Starts disabled; the constructor then enables it from the selector's state.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        pnlContent.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The buttons sit right-aligned behind a flexible gap of at least 161, and the content
        // panel fills the full width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap(161, Short.MAX_VALUE)
                                .addComponent(okButton, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
                        .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Linked so OK and Cancel always share one width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        // The content panel takes all extra height, and the buttons below share a baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(pnlContent, GroupLayout.DEFAULT_SIZE, 292, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(cancelButton)
                                        .addComponent(okButton))
                                .addContainerGap())
        );

        pack();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        selectSymbol();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Leaves selectedSymbol as it was, so the caller sees no selection.
        dispose();
    }

}
