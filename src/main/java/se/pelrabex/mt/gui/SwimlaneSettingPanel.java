/*
 * Shows and edits one swimlane type's entry in a SwimlaneSettingsModel. The panel registers as the
 * model's listener. On every add or remove event it rebuilds its relation rows and its Add
 * relation menu from the model's current settings, so it never keeps its own copy of the
 * relations. Its buttons call the model's addRelation, removeRelation and removeSwimlane, and the
 * event that follows brings the view back in line. Read-only mode and the alternating backgrounds
 * are set from outside.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

/**
 * The settings of one swimlane type: its relations to other symbol types, each with its edge
 * type, and buttons to relate another type, remove a relation or the swimlane.
 */
@SuppressWarnings("serial")
public class SwimlaneSettingPanel extends JPanel implements SwimlaneSettingsListener {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Color EVEN_COLOR = Color.WHITE;
    private static final Color ODD_COLOR = new Color(243, 246, 250);

    private final SymbolType swimlaneType;
    private final SwimlaneSettingsModel model;
    private final JPanel relationsPanel = new JPanel(new VerticalLayout());
    private final UIDropDownButton addButton = new UIDropDownButton(langBundle.getString("Add_relation"));
    private final JButton removeButton;
    private boolean readOnly;

    public SwimlaneSettingPanel(SymbolType swimlaneType, SwimlaneSettingsModel model) {
        super(new BorderLayout(0, 4));
        this.swimlaneType = swimlaneType;
        this.model = model;
        setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // Removing the swimlane goes through the model. The swimlaneRemoved event then calls
        // update, which finds no entry for this type and empties the rows.
        removeButton = new JButton(new AbstractAction(langBundle.getString("SwimlaneSettingPanel.remove")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                model.removeSwimlane(swimlaneType);
            }
        });
        JPanel header = new JPanel(new BorderLayout());
        // The header, button bar, relations panel and rows are all non-opaque, so the even or odd
        // background set on this panel shows through everywhere.
        header.setOpaque(false);
        header.add(new JLabel(swimlaneType.getName(), new _DrawableIcon(swimlaneType, 16), JLabel.LEADING),
                BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.setOpaque(false);
        buttons.add(addButton);
        buttons.add(removeButton);
        header.add(buttons, BorderLayout.EAST);
        relationsPanel.setOpaque(false);
        add(header, BorderLayout.NORTH);
        add(relationsPanel, BorderLayout.CENTER);
        // The panel registers before its first update, so it gets every later model change. The
        // first update draws the state the model has at construction.
        model.addSwimlaneSettingsListener(this);
        update();
    }

    /**
     * @return the swimlane type this panel shows
     */
    public SymbolType getSwimlaneType() {
        return swimlaneType;
    }

    /**
     * Hides the buttons that change the settings.
     */
    public void setReadOnly() {
        // Read-only cannot be undone. Update is rerun so the rows are rebuilt without their remove
        // buttons and both header buttons are hidden.
        readOnly = true;
        update();
    }

    public void setEvenColor() {
        setBackground(EVEN_COLOR);
    }

    public void setOddColor() {
        setBackground(ODD_COLOR);
    }

    @Override
    public void swimlaneAdded(SwimlaneSettingsEvent evt) {
        update();
    }

    @Override
    public void swimlaneRemoved(SwimlaneSettingsEvent evt) {
        update();
    }

    @Override
    public void swimlaneRelationAdded(SwimlaneSettingsEvent evt) {
        update();
    }

    @Override
    public void swimlaneRelationRemoved(SwimlaneSettingsEvent evt) {
        update();
    }

    private void update() {
        // This is the model's live inner map, or null once the swimlane has been removed. The rows
        // are always rebuilt from scratch.
        Map<SymbolType, EdgeType> relations = model.getSettings().get(swimlaneType);
        relationsPanel.removeAll();
        if (relations != null) {
            for (Map.Entry<SymbolType, EdgeType> relation : relations.entrySet()) {
                JPanel row = new JPanel(new BorderLayout(6, 0));
                row.setOpaque(false);
                EdgeType edgeType = relation.getValue();
                row.add(new JLabel(relation.getKey().getName(), new _DrawableIcon(relation.getKey(), 16),
                        JLabel.LEADING), BorderLayout.CENTER);
                // Each row puts the edge type name on the left, the related type on the right of
                // it and, when editable, a remove button at the far right. A null edge type shows
                // an empty label.
                row.add(new JLabel(edgeType == null ? "" : edgeType.getName()), BorderLayout.WEST);
                if (!readOnly) {
                    final SymbolType related = relation.getKey();
                    row.add(new JButton(new AbstractAction(langBundle.getString("SwimlaneSettingPanel.remove")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            model.removeRelation(swimlaneType, related);
                        }
                    }), BorderLayout.EAST);
                }
                relationsPanel.add(row);
            }
        }
        // The menu is refilled on every update, so it offers only types that are still free. For
        // example, after one "Task" entry is used, every "Task" entry drops out.
        addButton.clear();
        for (final Map.Entry<SymbolType, EdgeType> candidate : candidates()) {
            Action a = new AbstractAction(candidate.getKey().getName() + " (" + candidate.getValue().getName() + ")") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    model.addRelation(swimlaneType, candidate.getKey(), candidate.getValue());
                }
            };
            a.putValue(Action.SMALL_ICON, new _DrawableIcon(candidate.getKey(), 16));
            addButton.addAction(a);
        }
        // The buttons are hidden rather than disabled, and the menu is still filled in read-only
        // mode.
        addButton.setVisible(!readOnly);
        removeButton.setVisible(!readOnly);
        // Components change after the panel may already be on screen, so layout and painting have
        // to be redone.
        revalidate();
        repaint();
    }

    /**
     * @return the symbol types that can be related to the swimlane, each with the edge types the
     *         swimlane's method recommends from the swimlane to it
     */
    private List<Map.Entry<SymbolType, EdgeType>> candidates() {
        List<Map.Entry<SymbolType, EdgeType>> result = new ArrayList<>();
        // A swimlane type with no defining extension has no candidates, which leaves the Add
        // relation menu empty.
        ModelExtension extension = swimlaneType.definedBy();
        if (extension == null) {
            return result;
        }
        for (SymbolType type : extension.getSymbolTypes()) {
            // Skips the swimlane itself, every swimlane type and every type already related to any
            // swimlane. This is the same rule addRelation checks, so the model does not refuse a
            // chosen entry.
            if (type.equals(swimlaneType) || model.getSettings().containsKey(type) || isRelated(type)) {
                continue;
            }
            // Adds one entry per recommended edge type. A type with two recommendations appears
            // twice, and a type with none is left out.
            for (EdgeType edgeType : extension.getEdgeRecommendations(swimlaneType, type)) {
                result.add(new AbstractMap.SimpleEntry<>(type, edgeType));
            }
        }
        return result;
    }

    private boolean isRelated(SymbolType type) {
        for (Map<SymbolType, EdgeType> relations : model.getSettings().values()) {
            if (relations.containsKey(type)) {
                return true;
            }
        }
        return false;
    }
}
