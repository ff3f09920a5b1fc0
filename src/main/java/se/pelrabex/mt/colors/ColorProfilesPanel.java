/*
 * Shows the colour profiles from the store's server as a check list, for the user to tick those to
 * back up. The constructor builds the list and starts loadProfiles, whose SwingWorker reads the
 * profiles off the event thread and fills the shared list model in done. getSelectedProfiles reads
 * the ticks from that same list, so a call before done runs finds the list still empty.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UICheckList;

/**
 * Lists the colour profiles with a check box each, for the user to pick those to take into a
 * backup. The profiles are read in the background when the panel is made.
 */
public class ColorProfilesPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Owner of the error message shown when loading fails.
     */
    private final Component parent;
    /**
     * Backs the check list; only loadProfiles fills it, from done on the event thread.
     */
    private final DefaultListModel<MTColorSchemeHeader> profiles = new DefaultListModel<>();
    private final UICheckList checkList;

    /**
     * @param parent the dialog the panel is in, for messages
     */
    public ColorProfilesPanel(Component parent) {
        super(new BorderLayout());
        this.parent = parent;
        checkList = new UICheckList(langBundle.getString("Color_profiles"),
                new ImageIcon(URLS.createURL("icon:o16/palette.png")));
        // The list holds headers, so the formatter shows each one by its title.
        checkList.setFormatter(new UICheckList.Formatter() {
            @Override
            public String toString(Object obj) {
                return ((MTColorSchemeHeader) obj).getTitle();
            }
        });
        checkList.setModel(profiles);
        checkList.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        JScrollPane scroll = new JScrollPane(checkList);
        // The scroll pane's own border is removed so only the list's 6-pixel padding shows.
        scroll.setBorder(null);
        add(scroll, BorderLayout.CENTER);
        loadProfiles();
    }

    /**
     * @return the profiles whose boxes are ticked, in the listed order
     */
    public List<MTColorSchemeHeader> getSelectedProfiles() {
        return checkList.getSelectedItems();
    }

    private void loadProfiles() {
        new SwingWorker<List<MTColorSchemeHeader>, Void>() {
            @Override
            protected List<MTColorSchemeHeader> doInBackground() throws Exception {
                // Runs on a worker thread; an exception here reaches done as an ExecutionException
                // from get.
                return ExtensionFramework.getStore().getServer().findColorSchemes();
            }

            @Override
            protected void done() {
                try {
                    // Cleared before get, so after a failure the list stays empty and nothing can
                    // be ticked.
                    profiles.clear();
                    for (MTColorSchemeHeader header : get()) {
                        profiles.addElement(header);
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ColorProfilesPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(parent, langBundle.getString("ColorProfilesPanel.loadFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
