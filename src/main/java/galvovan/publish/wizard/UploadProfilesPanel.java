/*
 * Lists the targets of every registered upload service in one single-selection list. A map
 * remembers which service each target came from, so the renderer, editing and getSelectedService
 * can reach that service. The wizard calls setup before showing the step. setup reads every
 * service again, restores the previous choice, and sets the Next button and the actions from the
 * selection. Add, edit and remove each go through a service dialog or the profile itself, and each
 * ends in reload. reload clears and rebuilds the list model and the map together, so they hold the
 * same targets.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;

/**
 * The wizard step that chooses where to publish to: the stored targets of every
 * {@link UploadService}, with actions to add a target, edit and remove one.
 */
public class UploadProfilesPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final DefaultListModel<UploadProfile> listModel = new DefaultListModel<>();
    private final JList<UploadProfile> profileList = new JList<>(listModel);
    /**
     * The service of every listed target.
     */
    private final Map<UploadProfile, UploadService> services = new LinkedHashMap<>();
    private final UIToolBar toolBar = new UIToolBar(SwingConstants.HORIZONTAL);
    private Action addAction;
    private Action editAction;
    private Action removeAction;
    /**
     * Kept so the popup that chooses a service can be placed just below it.
     */
    private JButton addButton;

    public UploadProfilesPanel(PublishWizard wizard) {
        this.wizard = wizard;
        setLayout(new BorderLayout(0, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel header = new JLabel(langBundle.getString("UploadProfilesPanel.header"));
        add(header, BorderLayout.NORTH);

        profileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        profileList.setCellRenderer(new ProfileRenderer());
        profileList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Only the last event of a selection gesture is handled, so dragging across rows
                // updates the actions and Next once.
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });
        profileList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the nearest row even for a click below the last one. The
                // cell-bounds test keeps a double click on empty space from editing the last
                // target.
                int index = profileList.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && index >= 0
                        && profileList.getCellBounds(index, index).contains(e.getPoint())) {
                    editSelected();
                }
            }
        });
        add(new JScrollPane(profileList), BorderLayout.CENTER);

        // Must run before setup or any selection event, since selectionChanged and setup use the
        // actions it creates; it also fills the toolbar.
        createActions();
        toolBar.setFloatable(false);
        add(toolBar, BorderLayout.SOUTH);
    }

    /**
     * Prepares the panel for showing: reads the targets again and keeps the selection.
     */
    public void setup() {
        wizard.setTitle(langBundle.getString("UploadProfilesPanel.title"));
        // Read before reload, which clears the model and with it the selection. select then finds
        // the target again by identity or title, since it may now be a new object.
        UploadProfile selected = getSelectedProfile();
        reload(selected);
        // Adding is offered only while at least one upload service is registered; addProfile does
        // nothing when there are none.
        addAction.setEnabled(!ExtensionFramework.getServices(UploadService.class).isEmpty());
        // Called directly so the actions and Next match the selection even when reload fired no
        // selection event.
        selectionChanged();
    }

    /**
     * @return the chosen target, or null
     */
    public UploadProfile getSelectedProfile() {
        return profileList.getSelectedValue();
    }

    /**
     * @return the service of the chosen target, or null
     */
    public UploadService getSelectedService() {
        UploadProfile profile = getSelectedProfile();
        // The map is rebuilt in the same loop as the list, so the lookup uses the same profile
        // objects the list shows.
        return profile == null ? null : services.get(profile);
    }

    private void createActions() {
        addAction = new AbstractAction(langBundle.getString("UploadProfilesPanel.add"),
                new ImageIcon(URLS.createURL("icon:o16/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                addProfile();
            }
        };
        editAction = new AbstractAction(langBundle.getString("Edit"),
                new ImageIcon(URLS.createURL("icon:o16/pencil.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editSelected();
            }
        };
        removeAction = new AbstractAction(langBundle.getString("Remove"),
                new ImageIcon(URLS.createURL("icon:o16/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        };
        // addLeft returns the button it made for the action; that button anchors the service menu.
        addButton = toolBar.addLeft(addAction);
        toolBar.addLeft(editAction);
        toolBar.addLeft(removeAction);
        // Edit and remove stay off until selectionChanged sees an editable target.
        editAction.setEnabled(false);
        removeAction.setEnabled(false);
    }

    private void reload(UploadProfile toSelect) {
        // Both are cleared before refilling; a stale entry in either would pair a target with the
        // wrong service.
        listModel.clear();
        services.clear();
        // Targets appear grouped by service, in the order the services are returned, and within a
        // service in findProfiles order.
        for (UploadService service : ExtensionFramework.getServices(UploadService.class)) {
            try {
                for (UploadProfile profile : service.findProfiles()) {
                    services.put(profile, service);
                    listModel.addElement(profile);
                }
            } catch (RuntimeException ex) {
                // A service that fails leaves its targets out; the others are still offered.
                Logger.getLogger(UploadProfilesPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // With toSelect null the first target is selected; with no targets at all the selection is
        // cleared.
        select(toSelect);
    }

    /**
     * Selects the target, found again by identity or by title; the first one when it is gone.
     */
    private void select(UploadProfile profile) {
        int index = -1;
        if (profile != null) {
            for (int i = 0; i < listModel.size(); i++) {
                UploadProfile p = listModel.get(i);
                // Identity finds the same object; the title finds a target its service returned as
                // a new object. Example: "Site A" at index 2 after a reload gives index 2. Two
                // targets with one title resolve to the first.
                if (p == profile || (p.getTitle() != null && p.getTitle().equals(profile.getTitle()))) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0 && !listModel.isEmpty()) {
            // A target that is gone, for example renamed under a new title, falls back to the
            // first row.
            index = 0;
        }
        if (index >= 0) {
            profileList.setSelectedIndex(index);
            profileList.ensureIndexIsVisible(index);
        } else {
            profileList.clearSelection();
        }
    }

    private void selectionChanged() {
        UploadProfile profile = getSelectedProfile();
        // A target that is not editable can still be chosen and published to, but not edited or
        // removed.
        editAction.setEnabled(profile != null && profile.isEditable());
        removeAction.setEnabled(profile != null && profile.isEditable());
        wizard.setNextEnabled(profile != null);
    }

    private void addProfile() {
        List<UploadService> all = new ArrayList<>(ExtensionFramework.getServices(UploadService.class));
        // With one service the create dialog opens at once, without a menu; with none, nothing
        // happens.
        if (all.size() == 1) {
            create(all.get(0));
        } else if (all.size() > 1) {
            // One entry per kind of target.
            JPopupMenu menu = new JPopupMenu();
            for (final UploadService service : all) {
                JMenuItem item = new JMenuItem(service.getName());
                item.addActionListener(e -> create(service));
                menu.add(item);
            }
            // Placed at the button's left edge, just under its bottom.
            menu.show(addButton, 0, addButton.getHeight());
        }
    }

    private void create(UploadService service) {
        // The service gets the panel's window as owner for its dialog; a null result counts as
        // cancelled and leaves the list unchanged.
        UploadProfile profile = service.createProfile(SwingUtilities.getWindowAncestor(this));
        if (profile != null) {
            // Reloading with the new target selects it, so Next is enabled for it right away.
            reload(profile);
        }
    }

    private void editSelected() {
        UploadProfile profile = getSelectedProfile();
        UploadService service = getSelectedService();
        // The checks run before editProfile, so its dialog only opens for an editable target with
        // a known service. A false result from editProfile leaves the list as it is.
        if (profile != null && service != null && profile.isEditable()
                && service.editProfile(SwingUtilities.getWindowAncestor(this), profile)) {
            reload(profile);
        }
    }

    private void removeSelected() {
        UploadProfile profile = getSelectedProfile();
        if (profile == null || !profile.isEditable()) {
            return;
        }
        int answer = JOptionPane.showConfirmDialog(this,
                String.format(langBundle.getString("UploadProfilesPanel.removeQuestion"), profile.getTitle()),
                langBundle.getString("Remove"), JOptionPane.YES_NO_OPTION);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // A failed remove is logged and shown, but the list is still read again so it shows what
        // the services now report.
        try {
            profile.remove();
        } catch (IOException ex) {
            Logger.getLogger(UploadProfilesPanel.class.getName()).log(Level.SEVERE, null, ex);
            ExceptionHandler.show(ex);
        }
        // Selects the first remaining target, or none; selectionChanged then brings the actions
        // and Next in line.
        reload(null);
        selectionChanged();
    }

    /**
     * Shows a target's title in bold over its description.
     */
    private class ProfileRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // The list model only ever holds UploadProfile values, so the cast holds for every
            // row.
            UploadProfile profile = (UploadProfile) value;
            // Escaped because the label renders HTML; a null title or description becomes empty.
            // Example: a title "A<B" shows as A<B instead of opening a tag.
            String title = escape(profile.getTitle());
            String description = escape(profile.getDescription());
            UploadService service = services.get(profile);
            String kind = service == null ? "" : escape(service.getName());
            // Example: title "Site", service "FTP", description "main" gives bold Site, then
            // "(FTP)" in italics, then main on a second line. An empty part leaves out its markup
            // too.
            String text = "<html><b>" + title + "</b>"
                    + (kind.isEmpty() ? "" : " <i>(" + kind + ")</i>")
                    + (description.isEmpty() ? "" : "<br>" + description) + "</html>";
            // The default renderer supplies selection colours and the focus border; the HTML text,
            // icon and padding are set on the label it returns.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            label.setIcon(new ImageIcon(URLS.createURL("icon:o24/folder.png")));
            label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            return label;
        }

        private String escape(String s) {
            if (s == null) {
                return "";
            }
            // The ampersand is replaced first, so the ampersands of the entities added next are
            // not escaped a second time.
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }
}
