/*
 * Shows the publish profiles found by the installed profile locators in a sorted list, lets the
 * user pick one to publish with, and lets them create, edit, delete, copy, import and export
 * profiles. setup must run first: it collects the publish services, appends the Excel service and
 * starts LoadProfilesWorker, whose done step installs the ProfileListModel and sets loaded. Each
 * selection change updates selectedProfile and selectedService, and enables or disables the
 * wizard's Next button and the toolbar actions to match. Each slow operation runs in a
 * SwingWorker: doInBackground shows and hides the shared progress dialog, and done updates the
 * list on the event thread. Creating, editing, copying and importing all end in SaveProfileWorker,
 * which inserts or re-sorts the saved profile and selects it.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * A panel for selecting profiles for starting a publishing job.
 *
 */
public class ProfilesPanel extends JPanel {
    /**
     * Localized strings for every title, message and action name in this panel, looked up once for
     * the whole class.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final PublishWizard wizard;
    /**
     * Stays null until LoadProfilesWorker finishes; the save and remove workers call it directly,
     * so they rely on the load having succeeded.
     */
    private ProfileListModel listModel;
    /**
     * Services from the extension framework plus the Excel service appended in setup; their order
     * decides which service getService and the import step pick first.
     */
    private List<PublishService> publishServices;
    /**
     * Set together with selectedProfile by selectionChanged; null when nothing is selected or when
     * no listed service is compatible with the selected profile.
     */
    private PublishService selectedService;
    private PublishProfile selectedProfile;
    private final DefaultProgressBarMediator progress;
    /**
     * Becomes true only after a successful load; setup checks it so that services and create
     * actions are not collected again.
     */
    private boolean loaded = false;
    /**
     * One shared Excel profile instance; it is appended to every loaded list, and the renderer
     * compares against this exact instance to leave it without a padlock.
     */
    private final PublishExcelService.ExcelProfile excelProfile = new PublishExcelService.ExcelProfile();
    /**
     * Drop-down button that receives one create action for each creatable service during setup.
     */
    private final UIDropDownButton btnCreate = new UIDropDownButton();
    private Action deleteAction;
    private Action editAction;
    private Action copyAction;
    private Action exportAction;
    private Action importAction;
    private JScrollPane jScrollPane1;
    private JList lstProfiles;
    private JToolBar toolBar;

    public ProfilesPanel(PublishWizard wizard) {
        this.wizard = wizard;
        this.store = ExtensionFramework.getStore();
        initComponents();
        buildToolBar();
        // Replaces the placeholder model set in initComponents with an empty one until the loaded
        // profiles arrive.
        this.lstProfiles.setModel(new DefaultListModel<>());
        this.lstProfiles.setCellRenderer(new ProfileListCellRenderer());
        this.lstProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.lstProfiles.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while the selection is still being adjusted, so
                // selectionChanged runs once per settled selection.
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });
        this.lstProfiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = lstProfiles.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a click in the empty space
                    // below the last row, so the cell bounds check keeps such clicks from opening
                    // the editor.
                    if (index >= 0 && lstProfiles.getCellBounds(index, index).contains(e.getPoint())) {
                        // The first click of the pair has already selected the row, so the fields
                        // kept by selectionChanged describe the clicked profile.
                        PublishProfile profile = getSelectedProfile();
                        PublishService service = getSelectedService();
                        // Opens only mutable profiles whose service allows editing, which is the
                        // same rule that enables the edit action.
                        if ((profile instanceof MutablePublishProfile) && service.isEditable()) {
                            new EditProfileWorker((MutablePublishProfile) profile, service).execute();
                        }
                    }
                }
            }
        });

        // A single progress mediator and dialog, owned by the wizard, are reused by every worker
        // in this panel.
        this.progress = new DefaultProgressBarMediator();
        ProgressBarDialog.createDialog(this.progress, wizard);
    }

    /**
     * Prepare the panel for showing.
     */
    public void setup() {
        this.wizard.setTitle(langBundle.getString("Publish_models"));

        // Everything below runs only while loaded is false, that is until LoadProfilesWorker has
        // finished successfully.
        if (!this.loaded) {
            this.publishServices = ExtensionFramework.getServices(PublishService.class);

            // add a non-plugin package for exporting Excel documents
            this.publishServices.add(new PublishExcelService());

            // Next stays disabled until a loaded profile is selected, which happens in the load
            // worker's done step.
            this.wizard.setNextEnabled(false);

            // The load runs in the background; the list model is installed and the first row
            // selected when it completes.
            new LoadProfilesWorker().execute();

            for (final PublishService service : this.publishServices) {
                // Only services that can create profiles get an entry in the create drop-down.
                if (service.isCreatable()) {
                    Action action = new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // Builds the new profile off the event thread, then opens the
                                // service's editor on the event thread in done.
                                new SwingWorker<MutablePublishProfile, Void>() {

                                    @Override
                                    protected MutablePublishProfile doInBackground() throws Exception {
                                        // Starts from the default template or bundled default
                                        // profile when createDefaultProfile finds one, and
                                        // otherwise from a blank profile named New profile.
                                        return createDefaultProfile(service).orElse(service.createProfile("New profile"));
                                    }

                                    @Override
                                    protected void done() {
                                        try {
                                            final MutablePublishProfile profile = get();
                                            // The new profile is saved and added to the list only
                                            // through the runnable handed to the service's editor.
                                            service.editProfile(wizard, profile, new Runnable() {
                                                @Override
                                                public void run() {
                                                    new SaveProfileWorker(profile).execute();
                                                }
                                            });
                                        } catch (Exception ex) {
                                            // Failures while creating or opening the new profile
                                            // are only logged; no message is shown to the user.
                                            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }.execute();
                            } catch (PublishProfileException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    };
                    // The service's own name and small icon label its entry in the drop-down.
                    action.putValue(Action.NAME, service.getName());
                    action.putValue(Action.SHORT_DESCRIPTION, service.getName());
                    action.putValue(Action.SMALL_ICON, service.getSmallIcon());
                    action.setEnabled(true);
                    this.btnCreate.addAction(action);
                }

                this.btnCreate.setToolTipText(langBundle.getString("ProfilesPanel.createNewProfile"));
            }
        }
    }

    /**
     * Set by selectionChanged; null while nothing is selected.
     */
    public PublishProfile getSelectedProfile() {
        return this.selectedProfile;
    }

    public PublishService getSelectedService() {
        return this.selectedService;
    }

    private void buildToolBar() {
        // initComponents creates toolBar as a UIToolBar, so this cast holds.
        UIToolBar sideToolBar = (UIToolBar) toolBar;

        // Edit, delete and export start disabled and are enabled by selectionChanged once a
        // suitable profile is selected; copy and import start enabled.
        this.editAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editProfile();
            }
        };

        setActionProperties(this.editAction, langBundle.getString("ProfilesPanel.editProfile"), "pencil.png", false);

        this.deleteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteProfile();
            }
        };
        setActionProperties(this.deleteAction, langBundle.getString("ProfilesPanel.removeProfile"), "delete.png", false);

        this.copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyProfile();
            }
        };
        setActionProperties(this.copyAction, langBundle.getString("ProfilesPanel.copyProfile"), "copy.png", true);

        this.importAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importProfile();
            }
        };

        setActionProperties(this.importAction, langBundle.getString("ProfilesPanel.importProfile"), "box_into.png", true);

        this.exportAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportProfile();
            }
        };

        setActionProperties(this.exportAction, langBundle.getString("ProfilesPanel.exportProfile"), "box_out.png", false);

        // The create button goes on top, followed by the five actions in the order they are added.
        this.btnCreate.setIcon(new ImageIcon(URLS.createURL("icon:o16/plus.png")));
        sideToolBar.addTop(this.btnCreate);
        sideToolBar.addTop(this.editAction);
        sideToolBar.addTop(this.deleteAction);
        sideToolBar.addTop(this.copyAction);
        sideToolBar.addTop(this.importAction);
        sideToolBar.addTop(this.exportAction);
    }

    /**
     * Asks for confirmation, then removes the selected profile in the background. The cast relies
     * on the delete action being enabled only for mutable profiles that are not the Excel profile.
     */
    private void deleteProfile() throws HeadlessException {
        int result = JOptionPane.showConfirmDialog(ProfilesPanel.this,
                langBundle.getString("Are_you_sure_you_wish_to_remove_this_profile?"),
                langBundle.getString("Remove_profile"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            new RemoveProfileWorker((MutablePublishProfile) getSelectedProfile()).execute();
        }
    }

    /**
     * Loads the selected profile's data, then opens it in its service's editor; the edit action
     * calls this.
     */
    private void editProfile() {
        new EditProfileWorker(
                (MutablePublishProfile) getSelectedProfile(),
                getSelectedService()).execute();
    }

    /**
     * Asks for a target file, confirms any overwrite, then exports the selected profile in the
     * background using its own service.
     */
    private void exportProfile() throws HeadlessException {
        File exportFile = UISwingUtils.selectFile(
                ProfilesPanel.this,
                JFileChooser.SAVE_DIALOG,
                null,
                langBundle.getString("Export_profile"),
                langBundle.getString("Ok"),
                langBundle.getString("Publish_profiles"),
                new String[]{".publishx"});
        if (exportFile != null) {
            if (!exportFile.getName().endsWith(".publishx")) {
                // Adds the extension when the user left it out, so report becomes report.publishx
                // in the same folder; the existence check below then tests the final name.
                exportFile = new File(exportFile.getParentFile(), exportFile.getName() + ".publishx");
            }
            if (exportFile.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(
                        ProfilesPanel.this,
                        langBundle.getString("Overwrite_existing_file?"),
                        langBundle.getString("File_already_exists"),
                        JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the dialog, cancels the export.
                if (overwrite != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            new ExportProfileWorker(getSelectedProfile(), getSelectedService(), exportFile).execute();
        }
    }

    /**
     * Copies the selected profile under a name the user confirms; the proposed name is the
     * localized copy prefix followed by the old title.
     */
    private void copyProfile() {
        PublishProfile oldProfile = getSelectedProfile();
        if (oldProfile != null) {
            String newName = UIInputDialog.showInputDialog(
                    null, langBundle.getString("Copy_profile"),
                    langBundle.getString("Copy_of_") + oldProfile.getTitle(), false);
            // Nothing is copied when the dialog returns null.
            if (newName != null) {
                new ProfilesPanel.CopyProfileWorker(oldProfile, this.selectedService, newName).execute();
            }
        }
    }

    /**
     * Lets the user pick a .publishx file and imports it in the background; the existence check
     * keeps the worker's constructor from throwing for a file that is not there.
     */
    private void importProfile() {
        File exportFile = UISwingUtils.selectFile(
                ProfilesPanel.this,
                JFileChooser.FILES_ONLY,
                null,
                langBundle.getString("Import_profile"),
                langBundle.getString("Ok"),
                langBundle.getString("Publish_profiles"),
                new String[]{".publishx"});
        if (exportFile != null && exportFile.exists()) {
            new ImportProfileWorker(exportFile).execute();
        }
    }

    /**
     * Utility for setting an action's properties.
     *
     * @param action The action.
     * @param title The action title.
     * @param icon The action icon, or null.
     * @param enabled Enabled or not.
     */
    private void setActionProperties(
            Action action, String title, String icon, boolean enabled) {
        // The title doubles as the tooltip; icon names resolve under the icon:o16/ prefix, so
        // pencil.png becomes icon:o16/pencil.png.
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/" + icon)));
        }
        action.setEnabled(enabled);
    }

    /**
     * Resets every property of the shared dialog, because the previous worker left its own title
     * and text behind. The dialog has no buttons and an indeterminate bar, since the workers
     * report no progress steps.
     */
    private void showProgress(String title, String text) {
        this.progress.setCancelButtonVisible(false);
        this.progress.setOkButtonVisible(false);
        this.progress.setDialogTitle(title);
        this.progress.setProgressText(text);
        this.progress.setIndeterminate(true);
        this.progress.showDialog();
    }

    private void hideProgress() {
        // An interrupt during the pause is swallowed and the dialog is hidden at once.
        try {
            // short pause before the progress dialog is hidden
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        this.progress.hideDialog(false);
    }

    /**
     * Run when the list selection has changed. Update UI and buttons.
     */
    private void selectionChanged() {
        // Once loaded, the list holds only PublishProfile objects, so a non-null selection is cast
        // directly.
        Object sel = this.lstProfiles.getSelectedValue();

        if (sel == null) {
            this.selectedProfile = null;
            this.selectedService = null;
        } else {
            this.selectedProfile = (PublishProfile) sel;
            this.selectedService = getService(this.selectedProfile);
        }

        // selected is false whenever either field is null, and the && chains below then stop
        // before isEditable is called on a null service.
        boolean selected = this.selectedProfile != null && this.selectedService != null;
        // The Excel profile never allows delete, copy or export; whether it can be edited depends
        // only on its service and on whether it is mutable.
        boolean isMockService = this.selectedProfile instanceof PublishExcelService.ExcelProfile;
        boolean mutable = this.selectedProfile instanceof MutablePublishProfile;

        this.wizard.setNextEnabled(selected);
        this.editAction.setEnabled(selected && this.selectedService.isEditable() && mutable);
        this.deleteAction.setEnabled(selected && !isMockService && mutable);
        this.exportAction.setEnabled(selected && !isMockService);
        this.copyAction.setEnabled(selected && !isMockService);
    }

    /**
     * Gets the publish service that is compatible with the given profile.
     *
     * @param profile A profile.
     * @return A publish service, or null if none is compatible.
     */
    private PublishService getService(PublishProfile profile) {
        // Returns the first service, in publishServices order, that accepts the profile. The Excel
        // service was appended last, so it is matched only when no framework service accepts the
        // profile. A PublishProfileException from any check is rethrown unchecked.
        for (PublishService service : this.publishServices) {
            try {
                if (!service.isCompatible(profile)) {
                    continue;
                }
                return service;
            } catch (PublishProfileException ex) {
                throw new RuntimeException(ex);
            }

        }
        return null;
    }

    /**
     * Loads a default profile for the HTML service.
     *
     * @return a default profile, or empty if none is available
     * @throws Exception if a profile can't be created/retrieved
     *
     */
    private Optional<MutablePublishProfile> createDefaultProfile(PublishService service) throws Exception {
        // Only the HTML profile type has a default; every other service gets empty, and callers
        // fall back to a blank profile.
        if (service.getProfileType().equals("2conciliate_html_profile")) {
            DefaultProfiles defaultProfiles = new DefaultProfiles();
            // Looked up before the store check but used only when the store is not remote.
            File defaultProfile = defaultProfiles.getDefaultProfile(DefaultProfiles.ProfileType.WEB_PROFILE);
            MTStore store = ExtensionFramework.getService(MTStore.class);
            // A remote store supplies its default through the server's template; a null template
            // yields empty even when a bundled default file exists.
            if (store.isRemote()) {
                MTPublishTemplate defaultTemplate = store.getServer().getDefaultPublishTemplate();
                if (defaultTemplate != null) {

                    // The template bytes are written to a temporary .publishx file because
                    // importProfile reads a file.
                    File tmpDir = FileUtil.createTempDir("defaultTemplate");
                    File defaultTemplateFile = new File(tmpDir, "defaultTemplate.publishx");
                    try (FileOutputStream fos = new FileOutputStream(defaultTemplateFile)) {
                        fos.write(defaultTemplate.getPublishTemplateData());
                    }
                    return Optional.of(
                            (MutablePublishProfile) service.importProfile(defaultTemplateFile));
                }
            } else if (defaultProfile != null) {
                // With a local store, the bundled web profile file is imported directly when it
                // exists.
                return Optional.of(
                        (MutablePublishProfile) service.importProfile(defaultProfile));
            }
        }
        return Optional.empty();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Builds the scroll pane, the list and the vertical toolbar and lays them out; the
        // constructor later replaces the placeholder list model and sets the renderer.
        jScrollPane1 = new javax.swing.JScrollPane();
        lstProfiles = new javax.swing.JList();
        toolBar = new UIToolBar(SwingConstants.VERTICAL);

        lstProfiles.setModel(new javax.swing.AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(lstProfiles);

        // The toolbar cannot be dragged off the panel and highlights buttons on hover.
        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the list takes all spare width starting from 389 pixels, while the toolbar
        // keeps a fixed 32 pixel width on the right.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        // Vertically, the list and the toolbar both fill the panel between the container gaps,
        // with the list starting at 265 pixels.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
                                .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        )
                        .addContainerGap())
        );
    }// </editor-fold>

    /**
     * Persists the profile. Assumes all profileData is already set.
     *
     */
    private class SaveProfileWorker extends SwingWorker<Void, Object> {
        private final MutablePublishProfile profile;

        public SaveProfileWorker(MutablePublishProfile profile) {
            this.profile = profile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Saves in the background so a slow store does not block the UI; the finally hides the
            // dialog even when save throws.
            showProgress(langBundle.getString("Save"), langBundle.getString("Saving_profile..."));

            try {
                this.profile.save();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            // get rethrows any failure from save as an ExecutionException, which becomes a
            // RuntimeException before the list is touched.
            try {
                get();
                int index;

                // A profile counts as already listed only if the same object is in the model. An
                // edited profile is the listed instance, while created, copied and imported
                // profiles are new objects.
                boolean isNew = true;
                for (int i = 0; i < listModel.getSize(); i++) {
                    if (listModel.getElementAt(i) == this.profile) {
                        isNew = false;
                        break;
                    }
                }

                if (isNew) {
                    index = listModel.addProfile(this.profile);
                } else {
                    // update removes the profile and inserts it again, since editing may have
                    // changed its title and so its sorted position.
                    index = listModel.update(this.profile);
                }
                // Selecting the returned index also runs selectionChanged, so the actions reflect
                // the saved profile.
                lstProfiles.setSelectedIndex(index);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Loads the profile's data in the background, then opens the service's editor on the event
     * thread; saving happens only through the runnable handed to the editor.
     */
    private class EditProfileWorker extends SwingWorker<Void, Object> {
        private final MutablePublishProfile profile;
        private final PublishService service;

        public EditProfileWorker(
                MutablePublishProfile profile, PublishService service) {
            this.profile = profile;
            this.service = service;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The data is fetched behind the progress dialog so that the editor opens with it
            // already loaded.
            showProgress(langBundle.getString("Edit"),
                    langBundle.getString("Loading_profile..."));
            try {
                // fetch the profile data before the editor is opened
                profile.getProfileData();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                if (this.profile != null) {
                    this.service.editProfile(ProfilesPanel.this.wizard, this.profile, new Runnable() {
                        @Override
                        public void run() {
                            new SaveProfileWorker(
                                    EditProfileWorker.this.profile).execute();
                        }
                    });
                }
            } catch (Exception ex) {
                // Failures from the editor are rethrown unchecked on the event thread.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Removes a profile.
     *
     */
    private class RemoveProfileWorker extends SwingWorker<Void, Object> {
        private final MutablePublishProfile profile;

        public RemoveProfileWorker(MutablePublishProfile profile) {
            this.profile = profile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(langBundle.getString("Remove"), langBundle.getString("Removing_profile..."));

            try {
                // The profile is removed from storage first; the list entry goes only after get
                // confirms success, so a failed removal leaves it listed.
                this.profile.remove();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // removeProfile matches by equals and does nothing if the profile is no longer
                // listed.
                listModel.removeProfile(this.profile);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Loads and filters profiles from the available services.
     */
    private class LoadProfilesWorker extends SwingWorker<List<PublishProfile>, Object> {

        public LoadProfilesWorker() {
        }

        @Override
        protected List<PublishProfile> doInBackground() throws Exception {
            // Collects profiles from every locator service and keeps those that some publish
            // service accepts. It then adds the HTML and report defaults when they are missing,
            // and finally appends the Excel profile.
            showProgress(langBundle.getString("Load"), langBundle.getString("Loading_profiles..."));
            try {
                List<PublishProfile> result = new ArrayList<>();
                for (PublishProfileLocatorService locator : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
                    // Starts empty, so a locator that fails with a tolerated error contributes
                    // nothing.
                    Collection<PublishProfile> foundProfiles = Collections.emptyList();
                    try {
                        foundProfiles = locator.findProfiles();
                    } catch (IOException | MTAccessException ex) {
                        // A failure of the repository locator aborts the whole load; failures of
                        // any other locator are logged and skipped.
                        if (locator instanceof RepositoryPublishProfileLocatorServiceImpl) {
                            throw ex;
                        } else {
                            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed to load profiles from locator " + locator.getName(), ex);
                        }
                    }
                    // Each located profile is added once per compatible service, so a profile that
                    // no service accepts is dropped.
                    for (PublishProfile profile : foundProfiles) {
                        for (PublishService service : publishServices) {
                            if (service.isCompatible(profile)) {
                                result.add(profile);
                            }
                        }
                    }
                }
                // Runs after all locators, so a default profile is created and saved only when
                // none of the found profiles fits that service.
                createHTMLProfileIfNotExists(result);
                createReportProfileIfNotExists(result);
                // The Excel profile is added to every loaded list and sorts last in the model.
                result.add(excelProfile);
                return result;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                // The model copies and sorts the list; assigning listModel here is what the save
                // and remove workers depend on.
                lstProfiles.setModel(listModel = new ProfileListModel(get()));
                if (listModel.getSize() > 0) {
                    // Selecting the first row runs selectionChanged, which enables Next.
                    lstProfiles.setSelectedIndex(0);
                }
                loaded = true;
            } catch (InterruptedException | ExecutionException ex) {
                // A failed load closes the wizard before the error is rethrown, and loaded stays
                // false.
                wizard.dispose();
                throw new RuntimeException(ex);
            }
        }

        /**
         * Finds the first service with the HTML profile type. If none of the gathered profiles is
         * compatible with it, creates one from the default template or a blank profile, saves it
         * and adds it.
         */
        private void createHTMLProfileIfNotExists(List<PublishProfile> list) throws Exception {
            PublishService htmlService = null;
            for (PublishService svc : publishServices) {
                if (svc.getProfileType().equals("2conciliate_html_profile")) {
                    htmlService = svc;
                    break;
                }
            }
            if (htmlService != null) {
                boolean found = false;
                for (PublishProfile profile : list) {
                    if (htmlService.isCompatible(profile)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MutablePublishProfile profile = createDefaultProfile(htmlService).orElse(htmlService.createProfile("New profile"));
                    profile.save();
                    list.add(profile);
                }
            }
        }

        /**
         * Works like the HTML case but for the report profile type; it always starts from a blank
         * profile and saves it only when it is mutable.
         */
        private void createReportProfileIfNotExists(List<PublishProfile> list) throws Exception {
            PublishService reportService = null;
            for (PublishService svc : publishServices) {
                if (svc.getProfileType().equals("2conciliate_report_profile")) {
                    reportService = svc;
                    break;
                }
            }
            if (reportService != null) {
                boolean found = false;
                for (PublishProfile profile : list) {
                    if (reportService.isCompatible(profile)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    PublishProfile profile = reportService.createProfile("New profile");
                    if (profile instanceof MutablePublishProfile) {
                        ((MutablePublishProfile) profile).save();
                    }
                    list.add(profile);
                }
            }
        }
    }

    /**
     * Copies a profile with the same type and data, but new metadata name
     * parameters.
     *
     */
    private class CopyProfileWorker extends SwingWorker<PublishProfile, Object> {
        private final PublishProfile oldProfile;
        private final PublishService service;
        private final String newName;

        public CopyProfileWorker(
                PublishProfile profile, PublishService service, String newName) {
            this.oldProfile = profile;
            this.service = service;
            this.newName = newName;
        }

        @Override
        protected PublishProfile doInBackground() throws Exception {
            showProgress(langBundle.getString("Copy"),
                    langBundle.getString("Copying_profile..."));

            try {
                // The new profile comes from the selected profile's service, so it has the same
                // type; the data and description are copied and the title is set to the chosen
                // name.
                MutablePublishProfile newProfile = service.createProfile(newName);
                newProfile.setProfileData(oldProfile.getProfileData());
                newProfile.setTitle(this.newName);
                newProfile.setDescription(oldProfile.getDescription());
                return newProfile;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done() {
            try {
                PublishProfile profile = get();
                // A null result shows the incompatible profile message; otherwise the profile goes
                // to SaveProfileWorker, which adds it as a new list entry.
                if (profile != null) {
                    new ProfilesPanel.SaveProfileWorker((MutablePublishProfile) profile).execute();
                } else {
                    JOptionPane.showMessageDialog(ProfilesPanel.this,
                            langBundle.getString("incompatible_profile_message"),
                            langBundle.getString("Incompatible_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                String logMessage = null;
                // When the cause is an IncompatibleProfileException, its service and profile types
                // form the log message; otherwise the message is null and only the exception is
                // logged.
                if (ex.getCause() instanceof IncompatibleProfileException) {
                    IncompatibleProfileException ipe = (IncompatibleProfileException) ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType()
                            + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, logMessage, ex);
            }
        }
    }

    /**
     * Exports a profile to the given file.
     *
     */
    private class ExportProfileWorker extends SwingWorker<Void, Object> {
        private final PublishProfile profile;
        private final PublishService service;
        private final File exportFile;

        public ExportProfileWorker(
                PublishProfile profile, PublishService service, File exportFile) {
            this.profile = profile;
            this.service = service;
            this.exportFile = exportFile;
        }

        @Override
        protected Void doInBackground() throws Exception {
            showProgress(langBundle.getString("Export"),
                    langBundle.getString("Exporting_profile..."));
            try {
                // The service of the selected profile writes the export file.
                this.service.exportProfile(this.profile, this.exportFile);
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
                // The success message appears only after get returns without error.
                JOptionPane.showMessageDialog(ProfilesPanel.this,
                        langBundle.getString("Export_completed_successfully."),
                        langBundle.getString("Done"),
                        JOptionPane.INFORMATION_MESSAGE);
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Imports a profile from the given file.
     *
     */
    private class ImportProfileWorker extends SwingWorker<PublishProfile, Object> {
        private File exportFile;

        /**
         * @param exportFile The file.
         */
        public ImportProfileWorker(File exportFile) {
            // Rejects a missing file at construction, before any background work starts.
            if (!exportFile.exists()) {
                throw new IllegalArgumentException(
                        "File does not exist: "
                                + exportFile.getAbsolutePath());
            }
            this.exportFile = exportFile;
        }

        @Override
        protected PublishProfile doInBackground() throws Exception {
            showProgress(langBundle.getString("Import"), langBundle.getString("Importing_profile..."));

            try {
                for (PublishService service : publishServices) {
                    try {
                        // Services are tried in publishServices order, and the first one that
                        // accepts the file imports it. A service whose check or import throws
                        // PublishProfileException is logged, and the next service is tried.
                        if (service.isImportCompatible(this.exportFile)) {
                            return service.importProfile(this.exportFile);
                        }
                    } catch (PublishProfileException ex) {
                        String serviceName = service != null ? service.getName() : "NULL";
                        Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Service " + serviceName + " failed compliance test", ex);
                    }
                }
            } finally {
                hideProgress();
            }
            // Null when no service accepted the file, which done reports as an incompatible
            // profile.
            return null;
        }

        @Override
        protected void done() {
            try {
                PublishProfile profile = get();
                if (profile != null) {
                    // The imported profile is saved and added through SaveProfileWorker; the cast
                    // assumes services return mutable profiles from an import.
                    new ProfilesPanel.SaveProfileWorker((MutablePublishProfile) profile).execute();
                } else {
                    JOptionPane.showMessageDialog(ProfilesPanel.this,
                            langBundle.getString("incompatible_profile_message"),
                            langBundle.getString("Incompatible_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (HeadlessException | InterruptedException | ExecutionException ex) {
                String logMessage = null;
                if (ex.getCause() instanceof IncompatibleProfileException) {
                    IncompatibleProfileException ipe = (IncompatibleProfileException) ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType()
                            + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, logMessage, ex);
            }
        }
    }

    /**
     * A list model for storing and sorting publish profiles.
     *
     */
    private class ProfileListModel extends AbstractListModel {
        private final List<PublishProfile> profiles;

        /**
         * Creates a new profile list model with the given profiles.
         *
         * @param profiles The profiles.
         */
        public ProfileListModel(List<PublishProfile> profiles) {
            // Copies the list so that later inserts and removals leave the caller's list alone,
            // then sorts the copy with ProfileComparator.
            this.profiles = new ArrayList<>(profiles);
            Collections.sort(this.profiles, new ProfileComparator());
        }

        @Override
        public Object getElementAt(int index) {
            return this.profiles.get(index);
        }

        @Override
        public int getSize() {
            return this.profiles.size();
        }

        /**
         * Adds a new profile.
         *
         * @param profile The profile.
         * @return The insertion index.
         */
        public int addProfile(PublishProfile profile) {
            // Inserting at the sorted position keeps the list ordered without a full sort, and
            // listeners hear of only that one row.
            int index = insertIndex(profile);
            this.profiles.add(index, profile);
            fireIntervalAdded(this, index, index);
            return index;
        }

        /**
         * Removes the profile by equals and inserts it again at the position its current type and
         * title give, returning that index.
         */
        public int update(PublishProfile profile) {
            this.profiles.remove(profile);
            return addProfile(profile);
        }

        /**
         * Removes a profile.
         *
         * @param profile The profile.
         */
        public void removeProfile(PublishProfile profile) {
            int index = this.profiles.indexOf(profile);
            if (index != -1) {
                this.profiles.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        /**
         * Returns the first index whose profile sorts strictly after the new one, or the size if
         * none does, so equal profiles go after the existing ones. For example, in [HTML A, report
         * B, Excel X] a report profile titled C sorts after A and B but before X, giving index 2.
         */
        private int insertIndex(PublishProfile profile) {
            final ProfileComparator comp = new ProfileComparator();
            for (int i = 0; (i < this.profiles.size()); i++) {
                PublishProfile current = this.profiles.get(i);
                if (comp.compare(profile, current) < 0) {
                    return i;
                }
            }
            return this.profiles.size();
        }
    }

    /**
     * Compares profiles by number group (HTML first, then report, then other,
     * Excel last) and name.
     *
     */
    private class ProfileComparator implements Comparator<PublishProfile> {

        /**
         * Compares profiles by number group (HTML first, then report, then
         * other, Excel last) and name.
         *
         * @param o1 The first profile.
         * @param o2 The second profile.
         *
         * @return A number indicating the sort order.
         */
        @Override
        public int compare(PublishProfile o1, PublishProfile o2) {
            // The group decides first, and titles are compared, ignoring case, only within one
            // group; so a report profile titled Zeta still comes before another type titled Alpha.
            final int g1 = getGroup(o1);
            final int g2 = getGroup(o2);
            if (g1 == g2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            } else {
                return Integer.compare(g1, g2);
            }
        }

        /**
         * HTML is group 0, report 1 and Excel 3; any other type falls into group 2, between report
         * and Excel.
         */
        private int getGroup(PublishProfile profile) {
            switch (profile.getType()) {
                case "2conciliate_html_profile":
                    return 0;
                case "2conciliate_report_profile":
                    return 1;
                case "2conciliate_excel":
                    return 3;
                default:
                    return 2;
            }
        }
    }

    /**
     * Renders a profile to a list cell.
     *
     */
    private class ProfileListCellRenderer extends JPanel
            implements ListCellRenderer {
        private final JLabel titleLabel;
        private final JLabel descriptionLabel;
        private final JLabel iconLabel;

        /**
         * One panel is reused for every cell, and each call overwrites the labels, colors, icon
         * and background.
         */
        public ProfileListCellRenderer() {
            setOpaque(true);
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            // The bold title sits above the description, with the service icon on the left and a
            // 10 pixel gap before the text.
            JPanel innerPanel = new JPanel(new VerticalLayout(0));
            innerPanel.setOpaque(false);

            this.titleLabel = new JLabel("title");
            this.titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            innerPanel.add(this.titleLabel);

            this.descriptionLabel = new JLabel("");
            innerPanel.add(this.descriptionLabel);

            add(innerPanel, BorderLayout.CENTER);

            iconLabel = new JLabel("");
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
            add(iconLabel, BorderLayout.WEST);
        }

        @Override
        public Dimension getPreferredSize() {
            // Width follows the title only, and height adds both label heights plus 5; for
            // example, label heights of 16 and 16 give 37.
            Dimension dim = new Dimension(
                    this.titleLabel.getPreferredSize().width,
                    this.titleLabel.getPreferredSize().height
                            + descriptionLabel.getPreferredSize().height + 5);
            return dim;
        }

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Values that are not profiles, such as the placeholder strings before the load, get
            // the panel as it was last filled.
            if (!(value instanceof PublishProfile)) {
                return this;
            } else {
                PublishProfile profile = (PublishProfile) value;
                this.titleLabel.setText(profile.getTitle());
                // Descriptions are wrapped in html, with newlines turned into line breaks, so that
                // multi-line text shows in one label; a null description shows the localized
                // placeholder.
                String desc = profile.getDescription() == null
                        ? langBundle.getString("No_description_available")
                        : "<html>"
                                + profile.getDescription().replace("\n", "<br>")
                                + "</html>";
                this.descriptionLabel.setText(desc);

                titleLabel.setForeground(Color.BLACK);
                descriptionLabel.setForeground(Color.BLACK);

                // A profile with no compatible service is drawn without an icon.
                PublishService svc = getService(profile);
                if (svc == null) {
                    iconLabel.setIcon(null);
                } else {
                    Icon icon = svc.getSmallIcon();
                    // Profiles that cannot be modified get the padlock overlay, except the shared
                    // Excel profile instance.
                    if (icon != null && !(profile instanceof MutablePublishProfile)
                            && profile != excelProfile) {
                        iconLabel.setIcon(new LockedDecoratorIcon(
                                icon, isSelected));
                    } else {
                        iconLabel.setIcon(icon);
                    }
                }
                // Selected rows use the look-and-feel's table selection color and other rows are
                // white; the text stays black in both cases.
                setBackground(isSelected ? UIManager.getColor(
                        "Table.selectionBackground")
                        : Color.WHITE);
                return this;
            }
        }
    }

    /**
     * Decorates an icon with a little padlock.
     *
     */
    private static class LockedDecoratorIcon implements Icon {
        private final Icon delegate;
        private final boolean selected;

        public LockedDecoratorIcon(Icon delegate, boolean selected) {
            this.delegate = delegate;
            this.selected = selected;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Paints the wrapped icon, then the lock image aligned to its bottom-right corner; for
            // a 16 by 16 icon at (0, 0) and an 8 by 8 lock, the lock lands at (8, 8).
            delegate.paintIcon(c, g, x, y);
            Icon icon = new ImageIcon(
                    URLS.createURL("icon:o16/lock.png"));
            int ix = x + getIconWidth() - icon.getIconWidth();
            int iy = y + getIconHeight() - icon.getIconHeight();
            icon.paintIcon(c, g, ix, iy);
        }

        /**
         * The size is that of the wrapped icon, so the padlock takes no extra room in the cell.
         */
        @Override
        public int getIconWidth() {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return delegate.getIconHeight();
        }
    }


}
