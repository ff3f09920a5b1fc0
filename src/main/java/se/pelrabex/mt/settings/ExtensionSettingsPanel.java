/*
 * Settings page that embeds an ExtensionUpdatePanel and hands both the save veto and the save
 * itself to it.
 */
package se.pelrabex.mt.settings;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.GroupLayout;

import se.pelrabex.extender.update.gui.ExtensionUpdatePanel;

public class ExtensionSettingsPanel extends SettingsPanel {

   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

   private ExtensionUpdatePanel extUpdatePanel;


   public ExtensionSettingsPanel(ApplicationSettingsDialog parent ) {
      super(parent);
      initComponents();

      // This BorderLayout replaces the GroupLayout that initComponents installed, so the update
      // panel fills the whole page.
      setLayout(new BorderLayout());
      add(extUpdatePanel = new ExtensionUpdatePanel(), BorderLayout.CENTER);
   }

   private void initComponents()
   {
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
            );
      layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
            );
   }

   @Override
   public void initButtonAction(Action aAction) {
      // Besides the name and icon, this page enables its button and uses the label as the tooltip.
      aAction.setEnabled(true);
      aAction.putValue(Action.NAME, langBundle.getString("Extensions"));
      aAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Extensions"));
      aAction.putValue("iconName", "pieces.png");
   }

   @Override
   public void activate() {
      // Reports completion straight away, since activation does no loading work of its own.
      loadCompleted();
   }

   @Override
   protected boolean vetoSave() {
      return extUpdatePanel.vetoSave();
   }

   @Override
   public void save() {
      extUpdatePanel.save();
   }
}
