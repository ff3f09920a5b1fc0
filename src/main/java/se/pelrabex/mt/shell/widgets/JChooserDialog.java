/*
 * Shows a ChooserWidget in a dialog with OK and Cancel buttons, an optional reset button and a
 * filter checkbox, and reports the outcome to a ChooserDialogCallback. OK asks the widget for its
 * value through the internal chooserCallback. An empty result shows a notice and keeps the dialog
 * open; a non-empty one goes to done and the dialog is disposed. The callbackCalled flag lets the
 * window-closed listener call cancelled only when neither done nor the Cancel button has already
 * reported. Every dispose resets the widget.
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Dialog, der ein {@link ChooserWidget} mit OK-/Abbrechen-Schaltflächen
 * und einem optionalen Filter anzeigt.
 */
public class JChooserDialog<T> extends UIDialog {

    private final ResourceBundle langBundle;
    /**
     * Set once done or cancelled has been reported, so the window-closed listener does not report
     * cancelled a second time.
     */
    private boolean callbackCalled;
    /**
     * Stays null until setChooserFilter gets one; the checkbox handler does nothing while it is
     * null.
     */
    private ChooserFilter<T> filter;
    private ChooserWidget<T> chooser;
    private ChooserDialogCallback<T> dialogCallback;
    /**
     * Receives the widget's result, both when OK calls findChosenValue and when the widget reports
     * on its own while this is its registered callback.
     */
    private ChooserCallback<T> chooserCallback = new ChooserCallback<T>() {
        @Override
        public void done(List<T> chosenValue) {

            // An empty list means no acceptable value was chosen; in SymbolVariantChooserPanel
            // this also covers a selection rejected by the filter. The dialog stays open.
            if (chosenValue.isEmpty()) {
                JOptionPane.showMessageDialog(JChooserDialog.this,
                        langBundle.getString("chooser.no.value.message"),
                        langBundle.getString("chooser.no.value.title"),
                        JOptionPane.INFORMATION_MESSAGE);
                // OK clears the widget's callback before asking, so it is registered again here to
                // let the widget report later selections.
                chooser.setCallback(this);
            } else {
                dialogCallback.done(chosenValue);
                // The flag is set before dispose, because dispose fires windowClosed, which must
                // then skip cancelled.
                callbackCalled = true;
                dispose();
            }
        }
    };
    private JButton cancelButton;
    private JPanel chooserPanel;
    private JCheckBox filterCheckBox;
    private JPanel filterPanel;
    private JButton okButton;
    private JButton resetButton;
    private JSeparator separator;

    /**
     * Erstellt den Einzelwerte-wählenden Dialog
     *
     * @param refresh <code>true</code>, wenn eine Schaltfläche zum
     * Zurücksetzen angezeigt werden soll
     */
    public JChooserDialog(Frame owner,
            boolean modal,
            ChooserWidget<T> chooser,
            ChooserDialogCallback<T> callback,
            boolean refresh) {
        super(owner);
        // The bundle must be loaded before ctor runs, since ctor reads the title and button texts
        // from it.
        langBundle = Babel.getInstance().getLanguageBundle();
        setModal(modal);
        ctor(chooser, callback, refresh);
    }

    /**
     * Erstellt den Einzelwerte-wählenden Dialog
     *
     * @param refresh <code>true</code>, wenn eine Schaltfläche zum
     * Zurücksetzen angezeigt werden soll
     */
    public JChooserDialog(Dialog owner,
            boolean modal,
            ChooserWidget<T> chooser,
            ChooserDialogCallback<T> callback,
            boolean refresh) {
        super(owner);
        langBundle = Babel.getInstance().getLanguageBundle();
        setModal(modal);
        ctor(chooser, callback, refresh);
    }

    /**
     * siehe {@link ChooserWidget#setFilter(ChooserFilter)}
     */
    void setChooserFilter(ChooserFilter<T> filter) {
        // This is assigned first because setSelected below can fire the item listener, which then
        // works on this same filter.
        this.filter = filter;
        if (null != this.filter) {
            if (filter.isRuleFilter()) {
                filterPanel.setVisible(false);
            } else {
                filterCheckBox.setSelected(filter.isFilteringOn());
                filterPanel.setVisible(true);
            }
            filterCheckBox.setText(filter.getFilteredName());
        }
        this.chooser.setFilter(filter);
    }

    /**
     * Die eigentliche Ctor
     */
    private void ctor(ChooserWidget<T> chooserWidget,
            ChooserDialogCallback<T> callback,
            boolean refresh) {
        this.callbackCalled = false;
        this.chooser = chooserWidget;
        this.chooser.setCallback(chooserCallback);
        this.dialogCallback = callback;
        initComponents();
        // Runs after every dispose, whether it comes from OK, Cancel or the window's close button.
        // Only the close-button path still has callbackCalled false and so reports cancelled.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (!callbackCalled) {
                    dialogCallback.cancelled();
                }
                if (null != chooser) {
                    chooser.reset();
                }
            }
        });
        resetButton.setVisible(refresh);
        if (refresh) {
            resetButton.setIcon(new ImageIcon(URLS.createURL("icon:o16/refresh.png")));
        }
        chooserPanel.add(chooserWidget.getChooserComponent(), BorderLayout.CENTER);
        this.setTitle(langBundle.getString("chooser.default.title"));
        this.setLocationRelativeTo(this.getParent());
        // Stays hidden until setChooserFilter supplies a filter that is not a rule filter.
        filterPanel.setVisible(false);
        // Pressing Enter triggers OK.
        this.getRootPane().setDefaultButton(okButton);
        okButton.setText(langBundle.getString("Ok"));
        cancelButton.setText(langBundle.getString("Cancel"));
    }

    @Override
    public void dispose() {
        chooser.reset();
        super.dispose();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        chooserPanel = new JPanel();
        cancelButton = new JButton();
        okButton = new JButton();
        resetButton = new JButton();
        filterPanel = new JPanel();
        filterCheckBox = new JCheckBox();
        separator = new JSeparator();

        // The close button disposes the dialog, which leads to cancelled through the window-closed
        // listener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        chooserPanel.setLayout(new BorderLayout());

        // Placeholder texts; ctor replaces the OK and Cancel texts with localized ones.
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        resetButton.setBorderPainted(false);
        resetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetButtonActionPerformed(evt);
            }
        });

        filterCheckBox.setText("Filtertext");
        filterCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                filterCheckBoxItemStateChanged(evt);
            }
        });

        GroupLayout filterPanelLayout = new GroupLayout(filterPanel);
        filterPanel.setLayout(filterPanelLayout);
        filterPanelLayout.setHorizontalGroup(
                filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(filterPanelLayout.createSequentialGroup().addComponent(filterCheckBox).addContainerGap(210, Short.MAX_VALUE)).addComponent(separator, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE));
        filterPanelLayout.setVerticalGroup(
                filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(filterPanelLayout.createSequentialGroup().addComponent(filterCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(separator, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)));

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(filterPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(chooserPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(resetButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 93, Short.MAX_VALUE).addComponent(okButton).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE))).addContainerGap()));

        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{cancelButton, okButton});

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(chooserPanel, GroupLayout.DEFAULT_SIZE, 227, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(filterPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(17, 17, 17).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(cancelButton).addComponent(okButton).addComponent(resetButton)).addContainerGap()));

        pack();
    }//GEN-END:initComponents

    private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
        // Clearing the callback first means the widget does not also report through its own
        // callback while findChosenValue runs; chooserCallback registers it again only when the
        // result is empty.
        chooser.setCallback(null);
        chooser.findChosenValue(chooserCallback);
    }//GEN-LAST:event_okButtonActionPerformed

    private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Cancel is reported here directly and flagged, so the window-closed listener does not
        // report it again.
        dialogCallback.cancelled();
        callbackCalled = true;
        dispose();
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void resetButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_resetButtonActionPerformed
        chooser.reset();
    }//GEN-LAST:event_resetButtonActionPerformed

    private void filterCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_filterCheckBoxItemStateChanged
        // The widget gets the same filter object again so it re-applies it with the new on/off
        // state.
        final boolean isFiltered = evt.getStateChange() == ItemEvent.SELECTED;
        if (null != filter) {
            this.filter.setFilteringOn(isFiltered);
            this.chooser.setFilter(filter);
        }
    }//GEN-LAST:event_filterCheckBoxItemStateChanged
}
