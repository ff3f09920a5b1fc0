/*
 * Dialog for managing color profiles: it lists every stored profile except the built-in "2c8
 * Standard" one, offers toolbar actions to create, edit, rename, remove, copy, import and export
 * them, and lets the user pick in a combo box the profile used by the current repository. Each
 * store operation runs in a SwingWorker that opens the shared indeterminate progress dialog in
 * doInBackground and closes it in a finally block. On success, most workers start
 * LoadColorSchemesWorker from done(), which rebuilds both the list model and the combo model. The
 * combo model keeps a null entry at index 0 for the built-in profile, and the renderer shows that
 * null as its title. Pressing Ok saves the combo's selection into the current repository and
 * closes the dialog only if that save succeeds.
 */
package galvovan.repository.settings;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.colors.ColorSchemeEditor;
import se.pelrabex.mt.colors.ColorSchemeExporter;
import se.pelrabex.mt.colors.ColorSchemeImporter;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Swing components come from initComponents, and every store access goes through the worker
 * classes declared inside this dialog.
 */
public class ColorProfilesManager extends UIDialog
{

    /**
     * Shared by all instances. Every visible text, including action names and progress messages,
     * is looked up here by key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Store obtained once from ExtensionFramework. Workers use it for server-wide profile lookups
     * and for the current repository.
     */
    private final MTStore store;
    /**
     * One progress mediator shared by every worker. showProgress reconfigures it each time, so
     * whichever worker runs last sets its title and text.
     */
    private final DefaultProgressBarMediator progress;

    public ColorProfilesManager(Frame parent, boolean modal)
    {
        super(parent, modal);
        // initComponents must run first, because buildToolBar casts the toolBar field it creates
        // and the button texts below overwrite its fixed English labels.
        initComponents();
        buildToolBar();
        setTitle(langBundle.getString("Color_profiles"));
        btnOk.setText(langBundle.getString("Ok"));
        btnCancel.setText(langBundle.getString("Cancel"));
        this.progress = new DefaultProgressBarMediator();
        ProgressBarDialog.createDialog(progress, this);
        this.store = ExtensionFramework.getStore();
        // Replaces the generated placeholder items with an empty model, so no placeholder string
        // can be selected before the first load finishes.
        this.selectedColorSchemeCombo.setModel(new DefaultComboBoxModel());
        selectedColorSchemeCombo.setEditable(false);
        this.selectedColorSchemeCombo.setRenderer(new ColorSchemeRenderer());
        this.allColorSchemesList.setCellRenderer(new ColorSchemeRenderer());
        // Multiple selection is allowed so remove can act on several profiles. The listener below
        // limits the other actions to exactly one selected row.
        this.allColorSchemesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.allColorSchemesList.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                // Adjusting events fire while a drag selection is still changing, so only the
                // final state updates the actions. Example: with three rows selected, remove is
                // enabled and edit, rename and copy are disabled. With zero rows selected, all
                // four are disabled.
                if (!e.getValueIsAdjusting()) {
                    int selectionCount = allColorSchemesList.getSelectedIndices().length;
                    editAction.setEnabled(selectionCount == 1);
                    renameAction.setEnabled(selectionCount == 1);
                    removeAction.setEnabled(selectionCount > 0);
                    copyAction.setEnabled(selectionCount == 1);
                }
            }
        });
        this.allColorSchemesList.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click or more opens the editor for the selected row. editProfile does
                // nothing when no row is selected.
                if (e.getClickCount() > 1) {
                    editProfile();
                }
            }
        });
        // The repository's current scheme is loaded only after the full list is in the combo
        // model. A non-editable JComboBox selects an item only if its model already holds an equal
        // element, so running the two workers in the other order would lose the selection.
        new LoadColorSchemesWorker()
        {
            @Override
            protected void done()
            {
                // super.done() fills both models first, so the chained worker finds the headers it
                // needs.
                super.done();
                new LoadCurrentColorSchemesWorker().execute();
            }
            

        }.execute();
    }

    private void buildToolBar()
    {
        // The cast holds because initComponents creates toolBar as a UIToolBar. UIToolBar keeps
        // separate top and bottom groups.
        UIToolBar colorProfilesSideToolBar = (UIToolBar) this.toolBar;
        this.newAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                createProfile();
            }
        };
        // New, import and export start enabled because they need no selection. The other actions
        // stay disabled until the list selection listener enables them.
        setActionProperties(newAction, langBundle.getString("New_Profile"), "plus.png", true);
        this.editAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                editProfile();
            }
        };
        setActionProperties(editAction, langBundle.getString("Edit_Profile"), "pencil.png", false);
        this.renameAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                renameProfile();
            }
        };
        setActionProperties(renameAction, langBundle.getString("Rename_Profile"), "edit.png", false);
        this.removeAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                removeProfiles();
            }
        };
        setActionProperties(removeAction, langBundle.getString("Remove_profile(s)"), "delete.png", false);
        this.copyAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                copyProfile();
            }
        };
        setActionProperties(copyAction, langBundle.getString("Make_a_Copy"), "copy.png", false);
        this.importAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                importProfile();
            }
        };
        setActionProperties(importAction, langBundle.getString("Import_Profiles"), "box_into.png", true);
        this.exportAction = new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                exportProfile();
            }
        };
        setActionProperties(exportAction, langBundle.getString("Export_Profiles"), "box_out.png", true);
        // Actions that change a single selected profile go in the top group. Copy, import and
        // export go in the bottom group.
        colorProfilesSideToolBar.addTop(newAction);
        colorProfilesSideToolBar.addTop(editAction);
        colorProfilesSideToolBar.addTop(renameAction);
        colorProfilesSideToolBar.addTop(removeAction);
        colorProfilesSideToolBar.addBottom(copyAction);
        colorProfilesSideToolBar.addBottom(importAction);
        colorProfilesSideToolBar.addBottom(exportAction);
    }

    /**
     * Copies the single selected profile under a name the user enters. The prefilled name is the
     * localized "copy of" prefix followed by the source title.
     */
    private void copyProfile()
    {
        MTColorSchemeHeader oldScheme = (MTColorSchemeHeader) this.allColorSchemesList.getSelectedValue();
        if (oldScheme != null) {
            String newName =
                    UIInputDialog.showInputDialog(null, langBundle.getString("Copy_profile"),
                    langBundle.getString("Copy_of_") + oldScheme.getTitle(),
                    false);
            // A null name means the input dialog was cancelled. Unlike createProfile, any other
            // string is passed on, including an empty one. Duplicate names are detected later by
            // the worker.
            if (newName != null) {
                new CopyColorSchemeWorker(oldScheme, newName).execute();
            }
        }
    }
    private void createProfile()
    {
        String name = UIInputDialog.showInputDialog(null,
                langBundle.getString("New_color_profile"),
                langBundle.getString("New_profile"), false);
        // A cancelled dialog (null) and an empty name are both ignored. Whether the name is unique
        // is checked in the background by NewColorSchemeWorker.
        if (name != null && name.length() > 0) {
            new NewColorSchemeWorker(name).execute();
        }
    }

    private void exportProfile()
    {
        // Export runs entirely inside ColorSchemeExporter's dialog, so the list needs no reload
        // afterwards.
        ColorSchemeExporter.showDialog();
    }

    private void importProfile()
    {
        int result = ColorSchemeImporter.showDialog();
        // Only a result of IMPORTED reloads the list. Any other result leaves it unchanged.
        if (result == ColorSchemeImporter.IMPORTED) {
            new LoadColorSchemesWorker().execute();
        }
    }

    /**
     * Removes every selected profile after a yes/no confirmation. Any answer other than yes,
     * including closing the dialog, does nothing.
     */
    private void removeProfiles() throws HeadlessException
    {
        int result = JOptionPane.showConfirmDialog(this,
                langBundle.getString("Are_you_sure_you_wish_to_remove_the_selected_color_profiles?"),
                langBundle.getString("Remove_profiles"),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // The selection is captured on the event thread before the worker starts, so later
            // clicks cannot change what is removed.
            final Object[] selected = allColorSchemesList.getSelectedValues();
            MTColorSchemeHeader comboSelected = null;
            // The combo stays disabled until the first load completes. Before that, or when no
            // index is selected, comboSelected stays null and the worker leaves the combo
            // unchanged.
            if (selectedColorSchemeCombo.isEnabled()) {
                if (selectedColorSchemeCombo.getSelectedIndex() != -1) {
                    comboSelected = (MTColorSchemeHeader) selectedColorSchemeCombo.getSelectedItem();
                }
            }
            new RemoveColorSchemeWorker(selected, comboSelected).execute();
        }
    }

    /**
     * The rename action is enabled only for exactly one selected row, so the selected header is
     * expected to be non-null here.
     */
    private void renameProfile()
    {
        MTColorSchemeHeader oldSchemeHeader = (MTColorSchemeHeader) this.allColorSchemesList.getSelectedValue();
        final String oldName = oldSchemeHeader.getTitle();
        String newName =
                UIInputDialog.showInputDialog(null,
                langBundle.getString("Rename_color_profile"),
                oldSchemeHeader.getTitle(), false);
        // A cancelled dialog and an unchanged name both return without touching the store. An
        // empty name is also rejected in the next check.
        if (newName == null || newName.equals(oldName)) {
            return;
        }
        if (newName.length() == 0) {
            return;
        }
        // Whether the new name is already taken is decided by the worker, which shows a message
        // instead of renaming when it is.
        new RenameColorSchemeWorker(oldSchemeHeader, newName).execute();
    }

    /**
     * The title serves as both button text and tooltip. The icon is resolved as "icon:o16/" plus
     * the file name through URLS.createURL. A null icon leaves the action without one.
     */
    private void setActionProperties(Action action, String title, String icon, boolean enabled)
    {
        action.putValue(AbstractAction.NAME, title);
        action.putValue(AbstractAction.SHORT_DESCRIPTION, title);
        if (icon != null) {
            action.putValue(AbstractAction.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/" + icon)));
        }
        action.setEnabled(enabled);
    }

    private void editProfile()
    {
        MTColorSchemeHeader profile = (MTColorSchemeHeader) this.allColorSchemesList.getSelectedValue();
        if (profile != null) {
            new EditColorSchemeWorker(profile).execute();
        }
    }

    /**
     * Opens the shared progress dialog as an indeterminate bar with no Ok or Cancel button, so the
     * user can only wait until hideProgress closes it.
     */
    private void showProgress(String title, String text)
    {
        progress.setCancelButtonVisible(false);
        progress.setOkButtonVisible(false);
        progress.setDialogTitle(title);
        progress.setProgressText(text);
        progress.setIndeterminate(true);
        progress.showDialog();
    }

    private void hideProgress()
    {
        try {
            // Waits 200 ms before hiding, so the dialog is still shown briefly when the work
            // finishes almost at once. If the thread is interrupted, the wait ends early and the
            // dialog is still hidden.
            Thread.sleep(200);
        } catch (InterruptedException ie) { }
        progress.hideDialog(false);
    }

    /**
     * Combo model that keeps its items in its own list instead of the storage in
     * DefaultComboBoxModel. The superclass is used only to hold the selected item and to fire
     * change events.
     */
    private static class ColorSchemeComboBoxModel extends DefaultComboBoxModel
    {

        /**
         * The constructor replaces this initial list with the one passed in, and stores that list
         * itself rather than a copy.
         */
        private List<MTColorSchemeHeader> profiles = new ArrayList();

        public ColorSchemeComboBoxModel(List<MTColorSchemeHeader> profiles)
        {
            this.profiles = profiles;
        }

        @Override
        public void addElement(Object anObject)
        {
            // Only MTColorSchemeHeader values are stored, so null and other types are ignored
            // here. The null standard entry can only enter through the constructor's list.
            if (anObject instanceof MTColorSchemeHeader) {
                profiles.add((MTColorSchemeHeader) anObject);
                super.setSelectedItem(anObject);
            }
        }

        @Override
        public Object getElementAt(int index)
        {
            return this.profiles.get(index);
        }

        @Override
        public int getIndexOf(Object anObject)
        {
            // The lookup uses List.indexOf, so equals decides the match. A null argument finds the
            // standard entry at index 0.
            return this.profiles.indexOf(anObject);
        }

        @Override
        public int getSize()
        {
            return this.profiles.size();
        }

        @Override
        public void insertElementAt(Object anObject, int index)
        {
            if (anObject instanceof MTColorSchemeHeader) {
                this.profiles.add(index, (MTColorSchemeHeader) anObject);
                super.setSelectedItem(anObject);
            }
        }

        @Override
        public void removeAllElements()
        {
            // Removal methods change only the list. Listeners learn of the change only when
            // updateAll fires a contents-changed event.
            this.profiles.clear();
        }

        @Override
        public void removeElement(Object anObject)
        {
            if (anObject instanceof MTColorSchemeHeader) {
                this.profiles.remove((MTColorSchemeHeader) anObject);
            }
        }

        @Override
        public void removeElementAt(int index)
        {
            this.profiles.remove(index);
        }

        public void updateAll()
        {
            // Reports the whole range as changed, so views re-read the size and every row.
            super.fireContentsChanged(this, 0, profiles.size());
        }
    }

    /**
     * Labels each header by its title and labels null as "2c8 Standard", which matches the null
     * entry at index 0 of the combo model. Values of any other type keep the text the superclass
     * gave them.
     */
    private class ColorSchemeRenderer extends UIListCellRenderer
    {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof MTColorSchemeHeader) {
                label.setText(((MTColorSchemeHeader) value).getTitle());
            } else if (value == null) {
                label.setText("2c8 Standard");
            }
            return label;
        }
    }

    /**
     * List model over the list built by LoadColorSchemesWorker, which leaves out the standard
     * profile. Its notify methods only fire events, so callers must change the list first.
     */
    private class ColorSchemeListModel extends AbstractListModel
    {

        private List<MTColorSchemeHeader> profiles = new ArrayList();

        public ColorSchemeListModel(List<MTColorSchemeHeader> profiles)
        {
            this.profiles = profiles;
        }

        public int getSize()
        {
            return profiles.size();
        }

        public Object getElementAt(int index)
        {
            return this.profiles.get(index);
        }

        public void newColorScheme(MTColorSchemeHeader colorScheme)
        {
            // The index is looked up after the header has been added. If the header is missing,
            // indexOf returns -1 and that index is what the event reports.
            int index = profiles.indexOf(colorScheme);
            super.fireIntervalAdded(this, index, index);
        }

        public void renameColorScheme(MTColorSchemeHeader colorScheme)
        {
            int index = profiles.indexOf(colorScheme);
            super.fireContentsChanged(this, index, index);
        }

        public void removedColorScheme(int[] removedIndices)
        {
            // Fires one single-row removal event for each index, in the order given.
            for (int i : removedIndices) {
                super.fireIntervalRemoved(this, i, i);
            }
        }

        public void updateAll()
        {
            super.fireContentsChanged(this, 0, profiles.size());
        }
    }

    /**
     * Saves the combo selection as the current repository's color scheme. A null selection, the
     * standard entry, is passed to setColorScheme as null.
     */
    private class SaveCurrentColorSchemeWorker extends SwingWorker<Void, Object>
    {

        @Override
        protected Void doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Save"),
                    langBundle.getString("Saving_current_color_profile"));
            try {
                MTColorSchemeHeader cs = (MTColorSchemeHeader) selectedColorSchemeCombo.getSelectedItem();
                MTRepository rep = store.getCurrentRepository();
                rep.setColorScheme((cs));
                rep.save();
                // After the repository is saved, updateColorScheme runs so the store applies the
                // newly chosen scheme.
                store.updateColorScheme();
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done()
        {
            try {
                get();
                Application.getMainFrame().repaint();
                // The dialog closes only after a successful save. Cancel, by contrast, closes it
                // without saving.
                ColorProfilesManager.this.dispose();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Loads the full scheme for the given header and opens the modal editor on it.
     */
    private class EditColorSchemeWorker extends SwingWorker<MTColorScheme, Object>
    {

        private final MTColorSchemeHeader colorSchemeHeader;

        public EditColorSchemeWorker(MTColorSchemeHeader colorSchemeHeader)
        {
            this.colorSchemeHeader = colorSchemeHeader;
        }

        @Override
        protected MTColorScheme doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Load"),
                    langBundle.getString("Loading_color_profile"));
            try {
                MTColorScheme result = null;
                // Scans the server's full profile list for the header's ID and expands only the
                // first match. If no ID matches, the result stays null and that null is passed to
                // the editor.
                for (MTColorSchemeHeader cs : store.getServer().findColorSchemes()) {
                    if (cs.getID() == this.colorSchemeHeader.getID()) {
                        result = cs.expand();
                        break;
                    }
                }
                return result;
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                // The editor is created with this dialog as its owner and as modal, so done()
                // blocks here until the user closes it.
                ColorSchemeEditor editor = new ColorSchemeEditor(ColorProfilesManager.this, true, get());
                editor.setLocationRelativeTo(null);
                editor.setVisible(true);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Removes the captured profiles one by one. If a profile is also selected in the combo, the
     * combo selection is cleared first so that Ok cannot save a deleted scheme.
     */
    private class RemoveColorSchemeWorker extends SwingWorker<Void, Object>
    {

        private final MTColorSchemeHeader comboSelected;
        private final Object[] selected;

        public RemoveColorSchemeWorker(Object[] selected,
                MTColorSchemeHeader colorScheme)
        {
            this.selected = selected;
            this.comboSelected = colorScheme;
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Remove"),
                    langBundle.getString("Removing_color_profile(s)"));
            try {
                for (Object obj : this.selected) {
                    try {
                        MTColorSchemeHeader scheme = (MTColorSchemeHeader) obj;

                        // equals compares the captured combo header with each removed one.
                        // Example: removing profiles A and B while the combo shows B sets the
                        // combo to null, the standard entry.
                        if (comboSelected != null && comboSelected.equals(scheme)) {
                            selectedColorSchemeCombo.setSelectedItem(null);
                        }
                        scheme.remove();
                    } catch (MTAccessException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } finally {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done()
        {
            try {
                get();
                // The list is reloaded after the loop, whether or not every removal succeeded, so
                // it shows what the store actually holds.
                new LoadColorSchemesWorker().execute();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Fetches every profile from the server and rebuilds both models. All other workers that
     * change the profile set reload through this worker.
     */
    private class LoadColorSchemesWorker extends SwingWorker<List<MTColorSchemeHeader>, Object>
    {

        @Override
        protected List<MTColorSchemeHeader> doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Load"),
                    langBundle.getString("Loading_color_schemes"));
            try {
                return store.getServer().findColorSchemes();
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                List<MTColorSchemeHeader> profiles = get();
                // With an empty result the combo is set to null, the standard entry, before the
                // models are replaced.
                if(profiles.isEmpty())
                   selectedColorSchemeCombo.setSelectedItem(null);
                List<MTColorSchemeHeader> profilesWithoutStandard = new ArrayList(profiles);
                ListIterator<MTColorSchemeHeader> it = profilesWithoutStandard.listIterator();
                // Entries whose title is exactly "2c8 Standard" are dropped from the list, so the
                // built-in profile cannot be edited, renamed or removed from it. The combo shows
                // it again through its null entry.
                while(it.hasNext()){
                    MTColorSchemeHeader cs = it.next();
                    if(cs.getTitle().equals("2c8 Standard")){
                       it.remove();
                    }
                }
                
                allColorSchemesList.setModel(new ColorSchemeListModel(profilesWithoutStandard));

                // Index 0 holds null for the standard profile, followed by the remaining profiles.
                // Example: from server titles [2c8 Standard, Dark, Light], the list shows [Dark,
                // Light] and the combo holds [null, Dark, Light].
                List<MTColorSchemeHeader> profilesWithStandard = new ArrayList();
                profilesWithStandard.add(null);  // This is the 2c8 Standard
                profilesWithStandard.addAll(profilesWithoutStandard); 
                ColorSchemeComboBoxModel repModel = new ColorSchemeComboBoxModel(profilesWithStandard);
                // A new model starts without a selection, so the previous item is read first and
                // restored afterwards. A non-editable combo selects it only if an equal header is
                // still in the new model.
                Object previouslySelected = selectedColorSchemeCombo.getSelectedItem();
                selectedColorSchemeCombo.setModel(repModel);
                selectedColorSchemeCombo.setSelectedItem(previouslySelected);
                
                // If no index matches, including the null standard entry, index 0 is selected,
                // which is the standard entry.
                if ((selectedColorSchemeCombo.getItemCount() != 0) && (selectedColorSchemeCombo.getSelectedIndex() == -1)) {
                    selectedColorSchemeCombo.setSelectedIndex(0);
                }

                // Clearing the selection disables the selection-dependent actions through the list
                // listener. Enabling the combo lets removeProfiles read it from now on.
                allColorSchemesList.clearSelection();
                selectedColorSchemeCombo.setEnabled(true);
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Reads the scheme set on the current repository and selects it in the combo. A null result
     * selects the standard entry.
     */
    private class LoadCurrentColorSchemesWorker extends SwingWorker<MTColorSchemeHeader, Object>
    {

        @Override
        protected MTColorSchemeHeader doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Load"),
                    langBundle.getString("Loading_current_color_scheme"));
            try {
                return store.getCurrentRepository().findColorScheme();
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                MTColorSchemeHeader currentColorScheme = get();
                if (currentColorScheme != null) {
                    selectedColorSchemeCombo.setSelectedItem(currentColorScheme);
                } else {
                    selectedColorSchemeCombo.setSelectedItem(null);
                }
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Renames a profile and returns 1 when another profile already has the new name, or 0 after
     * the rename is saved.
     */
    private class RenameColorSchemeWorker extends SwingWorker<Integer, Object>
    {

        private final MTColorSchemeHeader colorScheme;
        private final String name;

        public RenameColorSchemeWorker(MTColorSchemeHeader colorScheme,
                String name)
        {
            this.colorScheme = colorScheme;
            this.name = name;
        }

        @Override
        protected Integer doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Rename"),
                    langBundle.getString("Renaming_color_profile"));
            try {
                if (store.getServer().findColorScheme(name) != null) {
                    return 1;
                } else {
                    // The repository names its profile by title, so one that uses this profile
                    // is set to it again under its new name.
                    MTRepository rep = store.getCurrentRepository();
                    // A null repository means no profile is in use, so only the profile itself is
                    // renamed.
                    MTColorSchemeHeader current = rep == null ? null : rep.findColorScheme();
                    // Titles are compared before the rename, because after it the repository's
                    // stored title would no longer match.
                    boolean inUse = current != null && current.getTitle().equals(colorScheme.getTitle());
                    MTColorScheme oldScheme = colorScheme.expand();
                    oldScheme.setTitle(name);
                    oldScheme.save();
                    if (inUse) {
                        rep.setColorScheme(oldScheme);
                        rep.save();
                        store.updateColorScheme();
                    }
                    return 0;
                }
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                // A result of 1 shows the duplicate-name message and leaves the list unchanged. A
                // result of 0 reloads the list so the new title appears.
                if (get() == 1) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this,
                            langBundle.getString("A_profile_with_that_name_already_exists"),
                            langBundle.getString("New_color_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Creates an empty profile under a unique name and returns 1 if the name is taken, or 0 after
     * saving.
     */
    private class NewColorSchemeWorker extends SwingWorker<Integer, Void>
    {

        private final String name;

        public NewColorSchemeWorker(String name)
        {
            this.name = name;
        }

        @Override
        protected Integer doInBackground() throws Exception
        {
            showProgress(langBundle.getString("New"), langBundle.getString("Creating_new_color_profile"));
            try {
                // The name check and the creation are two separate store calls. Only a profile
                // that already exists when the check runs stops the creation.
                if (store.getServer().findColorScheme(name) != null) {
                    return 1;
                } else {
                    MTColorScheme newScheme = store.getServer().createColorScheme();
                    newScheme.setTitle(name);
                    newScheme.save();
                    return 0;
                }
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                if (get() == 1) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this,
                            langBundle.getString("A_profile_with_that_name_already_exists"),
                            langBundle.getString("New_color_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // A reload shows the new profile. Nothing is selected afterwards, because the
                    // reload clears the list selection.
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * Copies a profile's data under a new name and returns 1 if the name is taken, or 0 after
     * saving.
     */
    private class CopyColorSchemeWorker extends SwingWorker<Integer, Void>
    {

        private final MTColorSchemeHeader colorScheme;
        private final String name;

        public CopyColorSchemeWorker(MTColorSchemeHeader colorScheme, String name)
        {
            this.colorScheme = colorScheme;
            this.name = name;
        }

        @Override
        protected Integer doInBackground() throws Exception
        {
            showProgress(langBundle.getString("Copy"), langBundle.getString("Copying_color_profile"));
            try {

                // The source is expanded before the name check, so it is loaded even when the copy
                // is then refused.
                MTColorScheme expand = this.colorScheme.expand();
                if (store.getServer().findColorScheme(name) != null) {
                    return 1;
                } else {
                    MTColorScheme newScheme = store.getServer().createColorScheme();
                    newScheme.setTitle(name);
                    // Only the title and the scheme data are set on the new profile, taken from
                    // the expanded source.
                    newScheme.setColorSchemeData(expand.getColorSchemeData());
                    newScheme.save();
                    return 0;
                }
            } finally {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try {
                if (get() == 1) {
                    JOptionPane.showMessageDialog(ColorProfilesManager.this,
                            langBundle.getString("A_profile_with_that_name_already_exists"),
                            langBundle.getString("Could_not_copy_profile"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    new LoadColorSchemesWorker().execute();
                }
            } catch (InterruptedException | ExecutionException | HeadlessException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // Generated form code. The constructor and the workers later replace the placeholder
        // models and labels set below.
        btnCancel = new JButton();
        btnOk = new JButton();
        chooseProfileLabel = new JLabel();
        selectedColorSchemeCombo = new JComboBox<MTColorSchemeHeader>();
        jScrollPane1 = new JScrollPane();
        allColorSchemesList = new JList<MTColorSchemeHeader>();
        toolBar = new UIToolBar(SwingConstants.VERTICAL);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText("Ok");
        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnOkActionPerformed(evt);
            }
        });

        chooseProfileLabel.setText(langBundle.getString("Color_profile:"));

        // Placeholder strings. The constructor installs an empty model right after this method
        // returns.
        selectedColorSchemeCombo.setModel(new DefaultComboBoxModel<String>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        // The combo stays disabled until LoadColorSchemesWorker finishes, and removeProfiles reads
        // it only while it is enabled.
        selectedColorSchemeCombo.setEnabled(false);

        // Placeholder list model, later replaced with a ColorSchemeListModel by
        // LoadColorSchemesWorker.
        allColorSchemesList.setModel(new AbstractListModel()
        {
            String[] strings =
            {
                "Item 1", "Item 2", "Item 3", "Item 4", "Item 5"
            };

            public int getSize()
            {
                return strings.length;
            }

            public Object getElementAt(int i)
            {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(allColorSchemesList);

        toolBar.setFloatable(false);
        toolBar.setOrientation(SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list and the toolbar sit side by side, with the toolbar fixed at 32 pixels wide. Ok
        // and Cancel are aligned to the right, below everything else.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 217, Short.MAX_VALUE)
                        .addComponent(btnOk)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(chooseProfileLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(selectedColorSchemeCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(jScrollPane1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(toolBar, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Ok and Cancel are given the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(selectedColorSchemeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chooseProfileLabel))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(toolBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 232, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnCancelActionPerformed
    {//GEN-HEADEREND:event_btnCancelActionPerformed
        // Closes without saving. Any change made through the toolbar actions is already stored by
        // its worker.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnOkActionPerformed(ActionEvent evt)//GEN-FIRST:event_btnOkActionPerformed
    {//GEN-HEADEREND:event_btnOkActionPerformed
        // Saving runs in the background. The dialog stays open until the worker's done() confirms
        // success.
        new SaveCurrentColorSchemeWorker().execute();
    }//GEN-LAST:event_btnOkActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private Action copyAction;
    /**
     * Enabled only while exactly one row is selected. Rename and copy follow the same rule.
     */
    private Action editAction;
    private Action exportAction;
    private Action importAction;
    private Action newAction;
    /**
     * Enabled while at least one row is selected.
     */
    private Action removeAction;
    private Action renameAction;
    /**
     * Holds headers for all profiles except the standard one, so multi-selection values are always
     * cast to MTColorSchemeHeader.
     */
    private JList allColorSchemesList;
    private JButton btnCancel;
    private JButton btnOk;
    private JLabel chooseProfileLabel;
    private JScrollPane jScrollPane1;
    /**
     * After a load, index 0 holds null for the standard profile. A null selection is saved as "no
     * scheme" on Ok.
     */
    private JComboBox selectedColorSchemeCombo;
    private JToolBar toolBar;
    // End of variables declaration//GEN-END:variables
}
