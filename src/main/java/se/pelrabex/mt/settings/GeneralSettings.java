/*
 * General settings page with checkboxes for update checks, session restore and an international
 * font, plus the application language panel. load copies the current profile values into the
 * checkboxes and disables any whose preference is not editable; it also hides the language panel
 * when the language cannot be changed. After that, isLoaded reports true, so the dialog loads the
 * page only once and saves it only after this load. save writes the update flag to
 * ApplicationProperties and, only when they are editable, the session and font flags back to the
 * profile.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.ApplicationLanguagePanel;
import galvovan.language.Babel;

import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class GeneralSettings extends SettingsPanel {

   private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

   /**
    * Set only by load. The dialog checks this flag both to skip loading again and to decide
    * whether save runs.
    */
   private boolean mIsLoaded = false;

   private JPanel appLangPanel;
   private JLabel jLabel14;
   private JCheckBox mAutoUpdates;
   private JCheckBox mInternationalFont;
   private JCheckBox mSaveSession;

   public GeneralSettings(ApplicationSettingsDialog aDialog) {
      super(aDialog);
      initComponents();
   }


   @Override
   public void activate() {
      loadCompleted();
   }

   @Override
   public boolean isLoaded() {
      return mIsLoaded;
   }

   @Override
   public void load() {
      // Each checkbox is disabled when its preference is not editable, so the user cannot change a
      // value that save would skip.
      mAutoUpdates.setSelected(ApplicationProfileDudemeister.instance().isCheckApplicationUpdates());
      mAutoUpdates.setEnabled(ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.CheckApplicationUpdates));

      mSaveSession.setSelected(ApplicationProfileDudemeister.instance().isSaveSession());
      mSaveSession.setEnabled(ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.SaveSession));

      mInternationalFont.setSelected(ApplicationProfileDudemeister.instance().isInternationalFont());
      mInternationalFont.setEnabled(ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.InternationalFont));

      boolean editableLanguage = ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.ApplicationLanguage);
      // Only the visibility of the language panel is controlled here; save writes nothing from it.
      appLangPanel.setVisible(editableLanguage);

      mIsLoaded = true;
   }

   @Override
   public void save() {
      // Written with no editability check, unlike the two flags below. If the box is disabled, it
      // still holds the value load read from the profile, so that same value is written here.
      ApplicationProperties.setBoolean("checkForUpdates", mAutoUpdates.isSelected());

      // Non-editable preferences are skipped, which leaves the profile value untouched even though
      // the checkbox reflects it.
      if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.SaveSession)) {
         ApplicationProfileDudemeister.instance().setSaveSession(mSaveSession.isSelected());
      }
      if (ApplicationProfileDudemeister.instance().getEditability(ApplicationPreference.InternationalFont)) {
         ApplicationProfileDudemeister.instance().setInternationalFont(mInternationalFont.isSelected());
      }
   }

   @Override
   public void initButtonAction(Action aAction) {
      // Only the name and icon are set here; the enabled state and tooltip are left as they are,
      // unlike on the extensions page.
      aAction.putValue(Action.NAME, langBundle.getString("General"));
      aAction.putValue("iconName", "wrench.png");
   }

   private void initComponents()
   {

      mAutoUpdates = new JCheckBox();
      appLangPanel = new ApplicationLanguagePanel();
      mSaveSession = new JCheckBox();
      mInternationalFont = new JCheckBox();
      jLabel14 = new JLabel();

      mAutoUpdates.setText(langBundle.getString("Automatically_check_for_updates"));
      mAutoUpdates.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

      mSaveSession.setText(langBundle.getString("Remember_previously_opened_models"));
      mSaveSession.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

      mInternationalFont.setText(langBundle.getString("Use_international_font"));
      // A null border here, where the other two checkboxes get an empty border of zero insets.
      mInternationalFont.setBorder(null);

      jLabel14.setText(langBundle.getString("This_option_changes_all_fonts_to_a_font_that_supports_international_characters"));

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                      .addContainerGap()
                      .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(mAutoUpdates, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(appLangPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(mSaveSession, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
                                .addComponent(mInternationalFont, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(jLabel14, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                      .addContainerGap())
            );

      layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                      .addContainerGap()
                      .addComponent(appLangPanel, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                      .addComponent(mAutoUpdates)
                      .addGap(18, 18, 18)
                      .addComponent(mSaveSession)
                      .addGap(18, 18, 18)
                      .addComponent(mInternationalFont)
                      .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                      .addComponent(jLabel14, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
   }

}
