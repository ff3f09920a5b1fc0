/*
 * Builds an options dialog that shows one settings panel at a time in the view area of a
 * button-bar container, with one button per panel. The constructor fixes the panel list from the
 * application profile: GeneralSettings always comes first, and the repository, extension and proxy
 * panels are added only when the profile enables them or allows them to be edited. Every panel
 * switch goes through setCurrentPanel, which deactivates the old panel, loads the new one on first
 * use and then activates it. OK asks every panel for a veto before it saves any loaded panel, and
 * every way of closing disposes the dialog.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.UIDialog;

public class ApplicationSettingsDialog extends UIDialog {

   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

   /**
    * Filled once in the constructor; its order sets the button order and the order of the veto and
    * save passes.
    */
   private final List<SettingsPanel> panels;
   /**
    * Null until the first setCurrentPanel call; the close listener reads it to deactivate the
    * panel that is shown last.
    */
   private SettingsPanel currentPanel;
   private JButton mCancel;
   private JButton mOk;
   private JPanel pnlMain;

   public ApplicationSettingsDialog(Frame parent, boolean modal) {
      super(parent, modal);

      // initComponents must run first because it creates mOk and pnlMain, which the next lines and
      // getButtonContainer rely on; the fixed 850 by 650 size then replaces whatever pack() chose,
      // and the default button lets Enter trigger OK.
      initComponents();
      setSize(850, 650);
      getRootPane().setDefaultButton(mOk);

      panels = new ArrayList<>();

      panels.add(new GeneralSettings(this));

      // The local repository panel also appears when the repository is disabled but the preference
      // is editable.
      if (ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled() ||
         ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.LocalRepository)) {
         panels.add(new LocalRepositorySettingsPanel(this));
      }

      if (ApplicationProfileDudemeister.instance().isServerRepositoryEnabled()) {
         panels.add(new ServerRepositoriesSettingsPanel(this));
      }

      if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.Plugin)) {
         panels.add(new ExtensionSettingsPanel(this));
      }

      if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.Proxy)) {
         panels.add(new ProxySettings(this));
      }

      for (SettingsPanel panel : panels) {
         getButtonContainer().getButtonBar().addButton(createButtonAction(panel));
      }

      // Matches the button selection to the first panel activated below, because setCurrentPanel
      // never touches the button bar.
      getButtonContainer().getButtonBar().setFirstSelected();

      if (panels.size() > 0) {
         setCurrentPanel(panels.get(0));
      }

      // OK, Cancel and the window's close box all dispose the dialog, so windowClosed is the
      // single place where the shown panel gets its final deactivate.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosed(WindowEvent e) {
            super.windowClosing(e);
            if (currentPanel != null) {
               currentPanel.deactivate();
            }
         }
      });
   }

   /**
    * Restores the normal cursor after setCurrentPanel switched to the wait cursor; nothing in this
    * class calls it, so the busy cursor stays until some caller does.
    */
   public void loadCompleted() {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * Lets a panel switch the view to itself; unlike a button click, it leaves the button bar
    * selection as it was.
    */
   void requestActivation(SettingsPanel panel) {
      setCurrentPanel(panel);
   }

   /**
    * The cast holds because initComponents always creates pnlMain as a UIButtonBarContainer.
    */
   private UIButtonBarContainer getButtonContainer() {
      return (UIButtonBarContainer) pnlMain;
   }

   /**
    * Deactivates the old panel before the new one loads, then sets currentPanel before calling
    * activate. Clicking the panel that is already shown deactivates it and activates it again.
    */
   private void setCurrentPanel(SettingsPanel panel) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      if (currentPanel != null) {
         currentPanel.deactivate();
      }

      // Each panel loads lazily, once, on its first display; panels that are never shown stay
      // unloaded.
      if (!panel.isLoaded()) {
         panel.load();
      }

      getButtonContainer().setViewComponent(panel);
      currentPanel = panel;
      currentPanel.activate();
   }

   /**
    * The panel fills in the action's name, icon and enabled state through initButtonAction; the
    * dialog only supplies the switching behaviour.
    */
   private Action createButtonAction(final SettingsPanel aPanel) {
      Action action = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setCurrentPanel(aPanel);
         }
      };

      aPanel.initButtonAction(action);

      return action;
   }

   private void initComponents() {

      mCancel = new JButton();
      mOk = new JButton();
      pnlMain = new UIButtonBarContainer();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle(langBundle.getString("Options"));
      setResizable(false);

      mCancel.setText(langBundle.getString("Cancel"));
      mCancel.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            mCancelActionPerformed(evt);
         }
      });

      mOk.setText(langBundle.getString("Ok"));
      mOk.addActionListener(new java.awt.event.ActionListener() {
         @Override
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            mOkActionPerformed(evt);
         }
      });

      GroupLayout layout = new GroupLayout(getContentPane());
      getContentPane().setLayout(layout);
      layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                          .addComponent(mOk, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE)
                                          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                          .addComponent(mCancel))
                                .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE))
                      .addContainerGap())
            );

      // Gives OK and Cancel the same width, so Cancel also takes OK's 85-pixel preferred width.
      layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{mCancel, mOk});

      layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                      .addContainerGap()
                      .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(mCancel)
                                .addComponent(mOk))
                      .addContainerGap())
            );

      pack();
   }

   /**
    * Runs two separate passes, so a veto from any panel stops before anything is saved; the dialog
    * then stays open and the cursor is reset.
    */
   private void mOkActionPerformed(ActionEvent evt) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      for (SettingsPanel panel : panels) {
         if (panel.vetoSave()) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
         }
      }

      // Only loaded panels are saved, so the settings of a panel that was never opened keep their
      // stored values.
      for (SettingsPanel panel : panels) {
         if (panel.isLoaded()) {
            panel.save();
         }
      }

      dispose();
   }

   /**
    * Closes without saving; deactivation still happens in the windowClosed listener.
    */
   private void mCancelActionPerformed(ActionEvent evt) {
      dispose();
   }

}
