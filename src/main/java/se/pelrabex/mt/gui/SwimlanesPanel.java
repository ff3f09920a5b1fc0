/*
 * Shows one row panel per swimlane held in a SwimlaneSettingsModel, stacked in a scroll pane below
 * a drop-down add button. The constructor builds the components, then registers the panel as the
 * model's listener, then fills rows from the model. After that, the model's add and remove events
 * keep the rows in step, re-stripe their even/odd colours and rebuild the button's menu. The menu
 * lists only symbol types that pass the ModelingRules services applying to the swimlane model
 * type, are not already swimlanes and appear in no swimlane's relation map. Picking one asks the
 * model to add it.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

/**
 * A panel for editing the swimlane settings of swimlane model.
 *
 */
@SuppressWarnings("serial")
public class SwimlanesPanel extends javax.swing.JPanel implements SwimlaneSettingsListener {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Single source of swimlane data; both the rows and the add menu are derived from it.
     */
    private SwimlaneSettingsModel model;
    /**
     * Used to look up the swimlane model type and the full list of symbol types when building the
     * add menu.
     */
    private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    private JButton newButton;

    private JScrollPane scrollPane;
    private JPanel settingsPanel;

    public SwimlanesPanel() {
        // The model must exist before init(), because building the add button already queries it
        // for viable types.
        model = new SwimlaneSettingsModel();
        // Components are built before the listener is registered, because every event handler
        // touches settingsPanel and newButton.
        init();
        model.addSwimlaneSettingsListener(this);
        createPanels();
    }

    /**
     * Keyed by swimlane symbol type; each value maps a related symbol type to its edge type.
     */
    public Map<SymbolType, Map<SymbolType, EdgeType>> getSwimlaneSettings() {
        return model.getSettings();
    }

    /**
     * Rows are found by type, so any other child of settingsPanel is left alone.
     */
    public void setReadOnly() {
        newButton.setVisible(false);
        for (Component c : settingsPanel.getComponents()) {
            if (c instanceof SwimlaneSettingPanel) {
                ((SwimlaneSettingPanel) c).setReadOnly();
            }
        }
    }

    @Override
    public void swimlaneAdded(SwimlaneSettingsEvent evt) {
        // The new row is appended, so it shows last, and revalidate lays it out before the colours
        // are re-striped.
        settingsPanel.add(createPanel(evt.getSwimlaneSetting().getKey(), model));
        settingsPanel.revalidate();
        updatePanelColors();
        // Deferred so it runs after the layout queued by revalidate has grown the view; run now,
        // the maximum would still be the old height.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
            }
        });
        // Rebuilt so the type just made a swimlane is no longer offered.
        updateNewButton((UIDropDownButton) newButton);
    }

    @Override
    public void swimlaneRemoved(SwimlaneSettingsEvent evt) {
        Component toRemove = null;
        // Takes the first row whose swimlane type equals the removed key.
        for (Component c : settingsPanel.getComponents()) {
            if (c instanceof SwimlaneSettingPanel) {
                SwimlaneSettingPanel candidate = (SwimlaneSettingPanel) c;
                if (evt.getSwimlaneSetting().getKey().equals(candidate.getSwimlaneType())) {
                    toRemove = c;
                    break;
                }
            }
        }
        // With no matching row nothing is removed, but layout and striping still refresh.
        if (toRemove != null) {
            settingsPanel.remove(toRemove);
        }
        settingsPanel.revalidate();
        updatePanelColors();
        // Repaint clears the area the removed row leaves, which revalidate alone does not redraw.
        settingsPanel.repaint();
        updateNewButton((UIDropDownButton) newButton);
    }

    @Override
    public void swimlaneRelationAdded(SwimlaneSettingsEvent evt) {
        // Relation changes alter no rows, but they do change viability, because types used in any
        // relation are excluded from the menu.
        updateNewButton((UIDropDownButton) newButton);
    }

    @Override
    public void swimlaneRelationRemoved(SwimlaneSettingsEvent evt) {
        updateNewButton((UIDropDownButton) newButton);
    }

    /**
     * Clears the menu and adds one action per viable type; each action captures its own type and
     * calls addSwimlane.
     */
    private void updateNewButton(UIDropDownButton button) {
        button.clear();
        for (final SymbolType type : getViableTypes()) {
            Action action = new AbstractAction(type.getName()) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    addSwimlane(type);
                }
            };
            action.putValue(Action.SMALL_ICON, new _DrawableIcon(type, 16));
            button.addAction(action);
        }
    }

    private void updatePanelColors() {

        // Counts rows separately from i so other children don't break the alternation: for
        // children row, other, row, the rows get even (index 0) and odd (index 1).
        int index = 0;
        for (int i = 0; i < settingsPanel.getComponentCount(); i++) {
            JPanel p;
            Component c = settingsPanel.getComponent(i);
            if (c instanceof SwimlaneSettingPanel) {
                p = (SwimlaneSettingPanel) c;
                if (index % 2 == 0) {
                    ((SwimlaneSettingPanel) p).setEvenColor();
                } else {
                    ((SwimlaneSettingPanel) p).setOddColor();
                }
                index++;
            }
        }
    }

    private void init() {
        initComponents();
        // VerticalLayout stacks the rows top to bottom at full width.
        settingsPanel.setLayout(new VerticalLayout());
        settingsPanel.setBackground(Color.WHITE);
        // Unit increment 20 and block increment 100 set the scroll step for arrows and track
        // clicks.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setBlockIncrement(100);
        // When the repository configuration forbids editing, only the add button is hidden here.
        if (!RepositoryConfigurationDudemeister.instance().isSwimlaneSettingsEditable()) {
            newButton.setVisible(false);
        }
    }

    /**
     * Builds the add menu's candidate list fresh on each call from the current model.
     */
    private List<SymbolType> getViableTypes() {
        List<SymbolType> result = new ArrayList<>();
        List<ModelingRules> modelingRules = ExtensionFramework.getServices(ModelingRules.class);
        ModelType swimlaneModelType = helper.getModelType("SWIMLANE_MODEL");
        for (SymbolType type : helper.getSymbolTypes()) {
            // These two IDs are never offered as swimlanes.
            if (type.getID().equals("TEXT") || type.getID().equals("WEB_COMPONENT")) {
                continue;
            }
            boolean ok = true;
            // Every rule is consulted; rules that don't apply to the swimlane model type are
            // ignored, and any applicable rule refusing the symbol rejects it. With no
            // ModelingRules services, only the other filters remain.
            for (ModelingRules rules : modelingRules) {
                if (rules.applyTo(swimlaneModelType) && !rules.acceptSymbol(swimlaneModelType, type).isOk()) {
                    ok = false;
                }
            }
            if (ok && !model.isSwimlane(type.getID()) && !isAnyRelation(type)) {
                result.add(type);
            }
        }
        return result;
    }

    private boolean isAnyRelation(SymbolType type) {
        // True when the type is a key in any swimlane's relation map.
        for (Map<SymbolType, EdgeType> relation : model.getSettings().values()) {
            if (relation.containsKey(type)) {
                return true;
            }
        }
        return false;
    }

    private JButton createAddButton() {
        UIDropDownButton button = new UIDropDownButton(langBundle.getString("Add_relation"));
        updateNewButton(button);
        return button;
    }

    private void addSwimlane(SymbolType type) {
        // The model returns false when it refuses the type; the user then gets an information
        // dialog and nothing else changes.
        if (!model.addSwimlane(type)) {
            JOptionPane.showMessageDialog(this, langBundle.getString("object_type_already_used_as_a_swimlane_or_in_a_relation_in_another_swimlane"),
                    langBundle.getString("Object_type_in_use"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private void createPanels() {
        // Rows follow the model's index order, 0 to getRowCount()-1.
        settingsPanel.removeAll();
        for (int i = 0; i < model.getRowCount(); i++) {
            final Map.Entry<SymbolType, Map<SymbolType, EdgeType>> entry = model.getSwimlaneAt(i);
            settingsPanel.add(createPanel(entry.getKey(), model));
        }
        settingsPanel.revalidate();
        updatePanelColors();
    }

    private SwimlaneSettingPanel createPanel(final SymbolType swimlaneType, final SwimlaneSettingsModel model) {
        // Each row gets the shared model, so its edits go straight into the same data this panel
        // listens to.
        return new SwimlaneSettingPanel(swimlaneType, model);
    }

    private void initComponents() {
        // Created first, because layout code below needs it; its menu is already filled here.
        newButton = createAddButton();
        scrollPane = new JScrollPane();
        settingsPanel = new JPanel();

        // Replaces the label createAddButton set.
        newButton.setText(langBundle.getString("Add_Swimlane")); // NOI18N
        scrollPane.setViewportView(settingsPanel);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The button keeps its preferred width of 132, and the scroll pane stretches horizontally
        // from a default of 515.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(newButton, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The button sits above the scroll pane, and the pane takes all extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(newButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

}
