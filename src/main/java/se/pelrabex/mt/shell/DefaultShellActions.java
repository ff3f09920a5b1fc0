/*
 * Builds the shell's standard commands as ShellAction objects for menus, shortcuts and scripted
 * calls. Each factory method wraps an anonymous Swing AbstractAction, labelled from the language
 * bundle, in a SwingActionWrapper with a string id from ActionID, an optional key stroke and an
 * optional icon. createDefaultActions runs the listed factories and returns the resulting actions
 * in order. Callers then drive them only through the ShellAction methods: run, setEnabled,
 * setSelected and getKeyStroke. The close actions and the export action start disabled and stay so
 * until setEnabled(true) is called.
 */
package se.pelrabex.mt.shell;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.dataobject.common.externallink.gui.DocumentManager;
import galvovan.gui.PermissionSettingsDialog;
import galvovan.language.Babel;
import galvovan.persistence.TestSQLDialog;
import galvovan.persistence.TimeTrackerDialog;
import galvovan.publish.ModelImageExporter;
import galvovan.publish.wizard.PublishWizard;
import galvovan.repository.settings.ColorProfilesManager;
import galvovan.repository.settings.DescriptionsManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.ModelChooserDialog;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.workflow.WorkflowSettingsPage;
import se.pelrabex.variables.VariablesDialog;

public class DefaultShellActions {
    public enum MenuID{
        FILE, TOOLS, VIEW, HELP
    }
    /**
     * The factories use name() of one of these constants as the wrapper id, so renaming a constant
     * changes the id string that callers use to look up the action.
     */
    public enum ActionID{
        OPEN_MODEL, SAVE, PRINT_MODEL, CLOSE, CLOSE_ALL, CLOSE_OTHERS, CLOSE_REPOSITORY, EXPORT_TO_IMAGE, PUBLISH, DOCUMENTS, OPTIONS, TOGGLE_TREE,
        ABOUT_DIALOG, LICENSE_KEY, DESCRIPTIONS, COLORS, NEW_MODEL, SUPPORT_INFO, CRASH_TEST, SQL_EDITOR, SCRIPT_ACTIONS, TRACK_TIME,
        VARIABLES, SHORTCUTS, PERMISSION_SETTINGS, WORKFLOW
    }
    private final JFrame frame;
    private final MTStore store;
    private final Shell shell;
    private final Binder binder;
    /**
     * Captured once here, so every label is resolved in whatever language was active when this
     * object was built.
     */
    private final ResourceBundle langBundle;
    /**
     * The store, shell, binder and frame are kept only for the handlers that use them (workflow,
     * shortcuts, permission settings, support). Most other handlers look up the main frame or
     * store through static calls at click time instead.
     */
    public DefaultShellActions(MTStore store, Shell shell, Binder binder, JFrame frame){
        this.store = store;
        this.shell = shell;
        this.binder = binder;
        this.frame = frame;
        this.langBundle = Babel.getInstance().getLanguageBundle();
    }
    
    /**
     * Builds fresh action objects on each call, in the listed order. Arrays.asList gives a
     * fixed-size list: add or remove throws UnsupportedOperationException, though elements may be
     * replaced.
     */
    public List<ShellAction> createDefaultActions(){
        return Arrays.asList(
                createSupportAction(),
                createToggleNavigatorAction(),
                createOpenModelAction(),
                createNewModelAction(),
                createPrintModelAction(),
                createCloseAction(),
                createCloseAllAction(),
                createCloseOthersAction(),
                createCloseRepositoryAction(),
                createExportToImageAction(),
                createPublishAction(),
                createDocumentsAction(),
                createOptionsAction(),
                createLicenseAction(),
                createShortcutsAction(),
                createAboutAction(),
                createDescriptionsAction(),
                createColorProfilesAction(),
                createCrashAction(),
                createTestSQLAction(),
                createActionsAction(),
                createTimeAction(),
                createVariablesAction(),
                createUserSettingsAction(),
                createWorkflowAction()
        );
    }

    /**
     * Opens the support dialog over the frame field, not over Application.getMainFrame().
     */
    private ShellAction createSupportAction() {
        return new SwingActionWrapper(ActionID.SUPPORT_INFO.name(),new AbstractAction(langBundle.getString("repository.manager.help.menu.support")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                SupportDialog support = new SupportDialog(frame, false, langBundle);
                // pack sizes the dialog first, so setLocationRelativeTo centres it using its real
                // size rather than a zero size.
                support.pack();
                support.setLocationRelativeTo(frame);
                support.setVisible(true);
            }
        },new ImageIcon(URLS.createURL("icon:o16/user_message.png")));
    }
    
    private ShellAction createToggleNavigatorAction(){
        ShellAction action = new SwingActionWrapper(ActionID.TOGGLE_TREE.name(),new AbstractAction(langBundle.getString("Hide/Show_Tree")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Flips whatever state the navigation bar has at click time, so the toggle stays
                // correct even if the bar was shown or hidden by other code.
                Application.getMainFrame().setNavigationBarVisible(!Application.getMainFrame().isNavigationBarVisible());
            }
        },KeyboardShortcut.TOGGLE_NAVIGATOR,new ImageIcon(URLS.createURL("icon:o16/window_split_hor.png")));
        // Seeds the action's selected state from the "showTree" property, which is true when the
        // property is absent, so a bound check item starts in step with the tree.
        action.setSelected(ApplicationProperties.getBoolean("showTree", true));
        return action;
    }

    private ShellAction createOpenModelAction() {
        return new SwingActionWrapper(ActionID.OPEN_MODEL.name(),new AbstractAction(
                    langBundle.getString("Open_Model...")) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // A fresh chooser is built on every click, so no earlier selection carries
                    // over.
                    ModelChooserDialog chooser = new ModelChooserDialog(Application.getMainFrame(), true, null);
                    chooser.setLocationRelativeTo(Application.getMainFrame());
                    chooser.setVisible(true);
                    // The selection is read after setVisible returns. Only a non-null model is
                    // opened, so closing the chooser without a choice does nothing.
                    if (chooser.getSelectedModel() != null){
                        Application.open(chooser.getSelectedModel());
                    }
                }
            },KeyboardShortcut.OPEN_MODEL,new ImageIcon(URLS.createURL("icon:o16/document_empty_landscape_view.png")));
    }

    private ShellAction createNewModelAction() {
        ShellAction action = new SwingActionWrapper(ActionID.NEW_MODEL.name(),new AbstractAction(
                    langBundle.getString("New_model...")) {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Only whether any model type exists matters here; which one is found is never
                    // used.
                    List<ModelExtension> exts = ExtensionFramework.getServices(ModelExtension.class);
                    ModelType anyType = null;
                    for (ModelExtension ext : exts){
                        for (ModelType t : ext.getModelTypes()){
                            anyType = t;
                            // This break leaves only the inner loop, so scanning goes on through
                            // later extensions. anyType ends as the first type of the last
                            // extension that has any, and is null only when no extension offers a
                            // type.
                            break;
                        }
                    }
                    if (anyType == null){
                        JOptionPane.showMessageDialog(
                                Application.getMainFrame(),
                                langBundle.getString("You_have_no_installed_modeling_module."),
                                langBundle.getString("Cannot_create_a_new_model"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        NewModelDialog dlg = new NewModelDialog(Application.getMainFrame(), ExtensionFramework.getStore(), null);
                        dlg.setLocationRelativeTo(Application.getMainFrame());
                        dlg.setVisible(true);
                    }
                }
            },KeyboardShortcut.NEW_MODEL,new ImageIcon(URLS.createURL("icon:o16/document_empty_landscape_new.png")));
            // Computed once when the action is built from the current workspace's lock flag. A
            // later lock or unlock changes nothing unless setEnabled is called again.
            action.setEnabled(!ExtensionFramework.getStore().getCurrentWorkspace().isLocked());
        return action;
    }

    private ShellAction createPrintModelAction() {
        return new SwingActionWrapper(ActionID.PRINT_MODEL.name(),new AbstractAction(langBundle.getString("Print_to_PDF")) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The print service is looked up on every click, so a module loaded after
                        // start-up is still found.
                        PrintService printService = ExtensionFramework.getService(PrintService.class);
                        if (printService!=null){
                            printService.showPrintDialog(Application.getMainFrame());
                        } else {
                            // When no service is found, an error box is shown with a localized
                            // message but the literal title "Error".
                            JOptionPane.showMessageDialog(Application.getMainFrame(),langBundle.getString("Failed_to_load_print_service"),"Error",JOptionPane.ERROR_MESSAGE);
                        }
                    }
                },KeyboardShortcut.PRINT,new ImageIcon(URLS.createURL("icon:o16/printer.png")));
    }

    private ShellAction createCloseAction() {
        ShellAction action = new SwingActionWrapper(ActionID.CLOSE.name(),new AbstractAction(langBundle.getString("Close")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.getMainFrame().getBinder().closeCurrentPage(true, null);
                }
            },KeyboardShortcut.CLOSE_TAB);
        // Starts disabled, so neither menu clicks nor run() can close a page until
        // setEnabled(true) is called.
        action.setEnabled(false);
        return action;
    }

    private ShellAction createCloseAllAction() {
            ShellAction action = new SwingActionWrapper(ActionID.CLOSE_ALL.name(),new AbstractAction(langBundle.getString("Close_All")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.getMainFrame().getBinder().closeAllPages(true, null);
                }
            });
            // Starts disabled, like the single-page close action.
            action.setEnabled(false);
            return action;
    }

    private ShellAction createCloseOthersAction() {
            ShellAction action = new SwingActionWrapper(ActionID.CLOSE_OTHERS.name(),new AbstractAction(langBundle.getString("Close_Others")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.getMainFrame().getBinder().closeOtherPages(true, null);
                }
            });
            // Starts disabled, like the other close actions.
            action.setEnabled(false);
            return action;
    }
    
    private ShellAction createCloseRepositoryAction(){
        return new SwingActionWrapper(ActionID.CLOSE_REPOSITORY.name(),new AbstractAction(langBundle.getString("Close_repository")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    Application.closeWorkspace(true,false);
                }
            },new ImageIcon(URLS.createURL("icon:o16/door_exit.png")));
    }

    private ShellAction createExportToImageAction() {
        ShellAction action = new SwingActionWrapper(ActionID.EXPORT_TO_IMAGE.name(),new AbstractAction(langBundle.getString("Export_To_Image...")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unlike the workflow action, this fetches the Binder through a service lookup
                    // at click time rather than using the binder field.
                    Binder binder = ExtensionFramework.getService(Binder.class);
                    if (binder != null){
                        Page page = binder.getSelectedPage();
                        // Only model pages are exported. A selected page holding any other content
                        // is silently ignored.
                        if (page.getContent() instanceof MTModelHeader){
                            ModelImageExporter.saveToImage((MTModelHeader)page.getContent());
                        }
                    }
                }
            },KeyboardShortcut.SAVE_TO_IMAGE,new ImageIcon(URLS.createURL("icon:o16/photo_landscape.png")));
            action.setEnabled(false);
            return action;
    }

    private ShellAction createPublishAction() {
        return new SwingActionWrapper(ActionID.PUBLISH.name(),new AbstractAction(langBundle.getString("Publish_ellipse")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    PublishWizard wizard = new PublishWizard(Application.getMainFrame(), true);
                    // The fixed size is set before centring, so the 600 by 450 wizard is placed
                    // relative to the main frame at that size.
                    wizard.setSize(600, 450);
                    wizard.setLocationRelativeTo(Application.getMainFrame());
                    wizard.setVisible(true);
                }
            },KeyboardShortcut.PUBLISH,new ImageIcon(URLS.createURL("icon:o16/newspaper.png")));
    }

    private ShellAction createDocumentsAction() {
        return new SwingActionWrapper(ActionID.DOCUMENTS.name(),new AbstractAction(langBundle.getString("Document manager...")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each click builds a new document manager rather than reusing an earlier one.
                    DocumentManager manager = new DocumentManager(Application.getMainFrame(), true, false);
                    manager.setLocationRelativeTo(Application.getMainFrame());
                    manager.setVisible(true);
                }
            },KeyboardShortcut.DOC_MANAGER,new ImageIcon(URLS.createURL("icon:o16/cabinet.png")));
    }

    private ShellAction createWorkflowAction() {
        return new SwingActionWrapper(ActionID.WORKFLOW.name(),new AbstractAction(langBundle.getString("DefaultShellActions.workflow")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // reuse an already open workflow settings page if there is one
                Page p = binder.findPageByContent("48ca6a08-4278-4f3a-a287-1f44b6cea2ed");
                if (p == null){
                    // The new page gets the store and shell passed to this class's constructor.
                    p = new WorkflowSettingsPage(store, shell);
                }
                // openPage is called both for a found page and for a new one.
                binder.openPage(p);
            }
        },new ImageIcon(URLS.createURL("icon:o16/workflow.png")));
    }

    private ShellAction createOptionsAction() {
        return new SwingActionWrapper(ActionID.OPTIONS.name(),new AbstractAction(langBundle.getString("Settings...")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each handler of this kind creates its dialog anew on every click and centres
                    // it on the main frame before showing it.
                    ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(Application.getMainFrame(), true);
                    dialog.setLocationRelativeTo(Application.getMainFrame());
                    dialog.setVisible(true);
                }
            },new ImageIcon(URLS.createURL("icon:o16/wrench.png")));
    }

    /**
     * Uses the same create, centre and show sequence as the settings action, applied to the
     * license dialog.
     */
    private ShellAction createLicenseAction() {
        return new SwingActionWrapper(ActionID.LICENSE_KEY.name(),new AbstractAction(langBundle.getString("License_key")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    LicenseInfoDialog dialog = new LicenseInfoDialog(Application.getMainFrame(), true);
                    dialog.setLocationRelativeTo(Application.getMainFrame());
                    dialog.setVisible(true);
                }
            },new ImageIcon(URLS.createURL("icon:o16/key2.png")));
    }

    private ShellAction createShortcutsAction() {
        return new SwingActionWrapper(ActionID.SHORTCUTS.name(),new AbstractAction(langBundle.getString("ShortcutsDialog.title")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Parented to the frame field rather than Application.getMainFrame().
                    ShortcutsDialog dialog = new ShortcutsDialog(frame, true);
                    dialog.setLocationRelativeTo(frame);
                    dialog.setVisible(true);
                }
            },new ImageIcon(URLS.createURL("icon:o16/keyboard_key_a.png")));
    }

    private ShellAction createAboutAction() {
        return new SwingActionWrapper(ActionID.ABOUT_DIALOG.name(),new AbstractAction(langBundle.getString("About")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    AboutDialog dialog = new AboutDialog(Application.getMainFrame(), true);
                    dialog.setLocationRelativeTo(Application.getMainFrame());
                    dialog.setVisible(true);
                }
            },new ImageIcon(URLS.createURL("icon:o16/about.png")));
    }

    private ShellAction createDescriptionsAction() {
        // The ellipsis is appended after the bundle lookup, so the bundle key itself carries no
        // dots.
        return new SwingActionWrapper(ActionID.DESCRIPTIONS.name(),new AbstractAction(langBundle.getString("Tools:Descriptions") + "...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Fetches the store from the framework at click time, hiding the store field
                    // of the same name inside this handler.
                    MTStore store = ExtensionFramework.getStore();
                    DescriptionsManager mgr = new DescriptionsManager(Application.getMainFrame(), true, store);
                    mgr.setLocationRelativeTo(Application.getMainFrame());
                    mgr.setVisible(true);
                }
            },new ImageIcon(URLS.createURL("icon:o16/text.png")));
    }

    private ShellAction createColorProfilesAction() {
        // The label is built the same way as in the descriptions action, with the ellipsis added
        // after the lookup.
        return new SwingActionWrapper(ActionID.COLORS.name(),new AbstractAction(langBundle.getString("Tools:Color_profiles") + "...") {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ColorProfilesManager mgr = new ColorProfilesManager(Application.getMainFrame(), true);
                    mgr.setLocationRelativeTo(Application.getMainFrame());
                    mgr.setVisible(true);
                }
            }, new ImageIcon(URLS.createURL("icon:o16/painters_palette.png")));
    }
    
    private ShellAction createUserSettingsAction(){
        return new SwingActionWrapper(ActionID.PERMISSION_SETTINGS.name(), new AbstractAction(langBundle.getString("ShellActions.permissionSettings")){

            @Override
            public void actionPerformed(ActionEvent e) {
                // Gets the frame and shell fields, so it acts on the shell this object was built
                // with.
                PermissionSettingsDialog dialog = new PermissionSettingsDialog(frame, shell);
                dialog.setLocationRelativeTo(frame);
                dialog.setVisible(true);
            }
        }, KeyboardShortcut.PERMISSION_SETTINGS, new ImageIcon(URLS.createURL("icon:o16/lock_options.png")));
    }

    private ShellAction createCrashAction(){
        // Has no label and a null icon, so it can only be triggered through its key stroke or
        // run().
        return new SwingActionWrapper(ActionID.CRASH_TEST.name(),new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Every invocation throws this exception straight out of the action handler.
                throw new RuntimeException("Crash test invoked by Ctrl+Shift+Windows");
            }
        },
        KeyStroke.getKeyStroke(Application.MAC_OS_X ? KeyEvent.VK_F1 : KeyEvent.VK_WINDOWS,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),null);
    }

    private ShellAction createTestSQLAction(){
        // Another unlabelled action that is reachable only by key stroke. The current user is read
        // at click time, so a user change after start-up is respected.
        return new SwingActionWrapper(ActionID.SQL_EDITOR.name(),new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                MTUser user = ExtensionFramework.getStore().getCurrentUser();
                // Non-admin users get no feedback at all; the key press is simply ignored.
                if (user.isAdmin()){
                    TestSQLDialog.showDialog();
                }
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_F12,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),null);
    }
    
    private ShellAction createActionsAction(){
        // For admins only, shows the scripted actions module when it is loaded. Otherwise it
        // writes an INFO log entry and shows nothing.
        return new SwingActionWrapper(ActionID.SCRIPT_ACTIONS.name(),new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTUser user = ExtensionFramework.getStore().getCurrentUser();
                if (user.isAdmin()){
                    Actions actions = ExtensionFramework.getService(Actions.class);
                    if (actions != null){
                        actions.show();
                    } else {
                        Logger.getLogger(ShellActions.class.getName()).log(Level.INFO, "Actions module not loaded.");
                    }
                }
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_F11,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),null);
    }
    
    /**
     * Has the same handler and the same SCRIPT_ACTIONS id as createActionsAction. Its stroke uses
     * the literal Ctrl mask instead of the platform menu mask, so on macOS it stays
     * Ctrl+Shift+F11.
     */
    private ShellAction createNetworkTrafficAction(){
        return new SwingActionWrapper(ActionID.SCRIPT_ACTIONS.name(),new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MTUser user = ExtensionFramework.getStore().getCurrentUser();
                if (user.isAdmin()){
                    Actions actions = ExtensionFramework.getService(Actions.class);
                    if (actions != null){
                        actions.show();
                    } else {
                        Logger.getLogger(ShellActions.class.getName()).log(Level.INFO, "Actions module not loaded.");
                    }
                }
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_F11,InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK),null);
    }
    
    private ShellAction createTimeAction(){
        // Unlike the SQL, scripts and variables actions, this one has no admin check: any user can
        // open the time tracker.
        return new SwingActionWrapper(ActionID.TRACK_TIME.name(),new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TimeTrackerDialog.showDialog();
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_F9,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),null);
    }

    private ShellAction createVariablesAction() {
        return new SwingActionWrapper(ActionID.VARIABLES.name(),new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The admin check comes before the repository lookup, so non-admins trigger no
                    // store access beyond reading the user.
                    MTUser user = ExtensionFramework.getStore().getCurrentUser();
                    if (user.isAdmin()){
                        MTStore store = ExtensionFramework.getStore();
                        // The dialog gets the repository that is current at click time, not when
                        // the action was built.
                        MTRepositoryHeader repo = store.getCurrentRepository();
                        VariablesDialog dialog = new VariablesDialog(Application.getMainFrame(),repo);
                        dialog.setLocationRelativeTo(Application.getMainFrame());
                        dialog.setVisible(true);
                    }
                }
            },KeyStroke.getKeyStroke(KeyEvent.VK_F10,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK),null);
    }

    
    /**
     * Adapts a Swing Action to ShellAction. Enabled state and selected state live in the wrapped
     * action itself, so menus bound to getAction() and calls through run() see the same state. The
     * key stroke is kept only in the wrapper and is not stored in the action.
     */
    public static class SwingActionWrapper implements ShellAction{
        private String id;
        /**
         * The same object that menus and buttons use, so state changes made through the wrapper
         * show up on them.
         */
        private javax.swing.Action action;
        private KeyStroke ks;
        public SwingActionWrapper(String id, javax.swing.Action action){
            // The cast picks the KeyStroke overload. A bare null would match both the KeyStroke
            // and the KeyboardShortcut four-argument constructors and would not compile.
            this(id, action, (KeyStroke)null, null);
        }

        public SwingActionWrapper(String id, javax.swing.Action action, KeyboardShortcut sc){
            this(id, action, sc, null);
        }

        public SwingActionWrapper(String id, javax.swing.Action action, Icon icon){
            // The cast is needed for the same reason: null alone would fit both four-argument
            // constructors.
            this(id, action, (KeyStroke)null,icon);
        }

        /**
         * A null shortcut gives a null key stroke. Otherwise the stroke is taken from the shortcut
         * once here, so later changes to the shortcut are not seen.
         */
        public SwingActionWrapper(String id, javax.swing.Action action, KeyboardShortcut sc, Icon icon){
            this.id=id;
            this.ks = sc == null ? null : sc.getKeyStroke();
            this.action = action;
            // Always writes SMALL_ICON, even when icon is null, so a null here clears any icon the
            // action already had.
            action.putValue(Action.SMALL_ICON, icon);
        }
        
        public SwingActionWrapper(String id, javax.swing.Action action, KeyStroke ks, Icon icon){
            this.id=id;
            this.ks = ks;
            this.action = action;
            // Writes SMALL_ICON in the same way as the KeyboardShortcut constructor, including
            // when icon is null.
            action.putValue(Action.SMALL_ICON, icon);
        }
        
        /**
         * Lets menu and toolbar code bind the original Swing action directly, sharing its label,
         * icon and enabled state.
         */
        public javax.swing.Action getAction(){
            return action;
        }
        @Override
        public String getID(){
            return id;
        }

        @Override
        public KeyStroke getKeyStroke() {
            // May be null when the action was built without a shortcut or stroke; callers must
            // check for null before binding it.
            return ks;
        }

        @Override
        public boolean isRunnable() {
            // Mirrors the wrapped action's enabled flag, so it turns false after setEnabled(false)
            // on either the wrapper or the action.
            return action.isEnabled();
        }

        @Override
        public void run() {
            // A disabled action is skipped silently, so key bindings and scripted calls obey
            // setEnabled just as menus do.
            if (isRunnable()){
                // Builds a synthetic event with this wrapper as the source and a null command
                // string. Handlers here ignore the event, so they behave as they would on a menu
                // click.
                action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Delegates to the action, which fires a property change so any bound Swing components
            // enable or disable to match.
            action.setEnabled(enabled);
        }

        @Override
        public void setSelected(boolean selected) {
            // Stores the flag under SELECTED_KEY. Toggle buttons and check menu items bound to the
            // action follow that key, which is how the navigator toggle shows its initial state.
            action.putValue(Action.SELECTED_KEY, selected);
        }
        
    }
}
