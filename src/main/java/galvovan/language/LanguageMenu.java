/*
 * A menu that rebuilds its items each time its popup opens, and also on selection when running on
 * Mac OS X. It lists one checkbox item per current language, which switches the store's current
 * language, followed by a separator, the language-editing item (only when the repository
 * configuration, an unlocked workspace and the user's rights allow it) and the hyphenation-import
 * item. The two underlying actions are also available through getters, so they can be used outside
 * this menu.
 */
package galvovan.language;

import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;

public class LanguageMenu extends JMenu {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JMenuItem languageSettingsItem;
    private final JMenuItem hyphItem;
    /**
     * Opens the modal LanguageDialog centred on the main frame; setVisible returns only after the
     * dialog is closed.
     */
    private final Action languagesAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            LanguageDialog dialog = new LanguageDialog(Application.getMainFrame(), true);
            dialog.setLocationRelativeTo(Application.getMainFrame());
            dialog.setVisible(true);
        }
    };
    private final Action hyphAction;

    public LanguageMenu() {
        super();
        languagesAction.putValue(Action.NAME, langBundle.getString("LanguageMenu.editLanguages"));
        languagesAction.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/environment_edit.png")));
        // Both fixed items are built once and re-added on every rebuild, so the same instances are
        // reused.
        languageSettingsItem = new JMenuItem(languagesAction);
        hyphAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                HyphenationDialog.showDialog();
            }
        };
        hyphAction.putValue(Action.NAME, langBundle.getString("Import_hyphenation_dictionaries..."));
        hyphItem = new JMenuItem(hyphAction);

        setIcon(new ImageIcon(URLS.createURL("icon:o16/environment.png")));
    }

    public Action getEditLanguagesAction() {
        return languagesAction;
    }

    public Action getImportHyphenationAction() {
        return hyphAction;
    }

    /**
     * Rebuilding before the popup appears makes the list reflect languages added or removed since
     * the menu was last opened.
     */
    public void setPopupMenuVisible(boolean visible) {
        if (visible) {
            createMenuItems();
        }
        super.setPopupMenuVisible(visible);
    }

    public void setSelected(boolean b) {
        // On Mac OS X the items are rebuilt when the menu is selected, not only when its popup is
        // shown; deselecting never rebuilds.
        if (Application.MAC_OS_X && b) {
            createMenuItems();
        }
        super.setSelected(b);
    }

    private void createMenuItems() {
        // Clearing first keeps repeated rebuilds from adding duplicate items.
        removeAll();
        MTStore store = ExtensionFramework.getStore();
        for (MTLanguage lang : store.getCurrentLanguages()) {
            add(createLanguageItem(lang));
        }

        addSeparator();
        // The edit item needs the repository configuration's language flag, an open workspace that
        // is not locked, and a user who is an administrator or passes the privilege check below.
        if (RepositoryConfigurationDudemeister.instance().isLanguage()
                && store.getCurrentWorkspace() != null
                && !store.getCurrentWorkspace().isLocked()) {
            MTUser user = store.getCurrentUser();
            if (user.isAdmin() || user.hasPrivileges(MTUserHeader.RepositoryPrivilege.LANGUAGE_EDIT,
                    MTUserHeader.RepositoryPrivilege.THROW_OUT)) {
                add(languageSettingsItem);
            }
        }
        add(hyphItem);
    }

    private JMenuItem createLanguageItem(final MTLanguage language) {
        final MTStore store = ExtensionFramework.getStore();
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                store.setCurrentLanguage(language);
            }
        };
        action.putValue(Action.NAME, language.getTitle());
        action.putValue(Action.SMALL_ICON, new ImageIcon(language.getLocale().getIconURL()));
        // SELECTED_KEY ticks the checkbox only for the language equal to the store's current one.
        action.putValue(Action.SELECTED_KEY, language.equals(store.getCurrentLanguage()));
        return new JCheckBoxMenuItem(action);
    }
}
