/*
 * Builds a popup that lists the edge types the modeling rules and the start symbol's extension
 * permit between two symbol types, puts the recommended ones first in bold, and lets the user
 * confirm one together with a title and a label font and colour. Both constructors fill
 * allowedTypes and recommendedTypes through the static helpers allowedTypes, isForcedOut and
 * recommendedTypes, fix an initial type, and only then call initComponents, which reads all of
 * those fields. The confirm button follows whether the list has a selection. After close, callers
 * read the choices back through the getters, and autoSelect confirms from the recommendations
 * without the popup being shown.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.gui.bubble.TextSettingsPanel;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The popup where the user picks the type of a new relation between two symbols, or changes the
 * type, title and label font of existing relations. It offers the types the rules allow between
 * the two symbol types, the recommended ones first.
 */
public abstract class EdgeEditor extends UIPopup {

    private static final long serialVersionUID = 1L;

    /**
     * The bundle is fetched once per editor and initComponents reads the keys EdgeEditor.type and
     * EdgeEditor.title from it.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Kept in the order of the model's edge types, since allowedTypes only filters that list.
     */
    private final List<EdgeType> allowedTypes;
    /**
     * Always a subset of allowedTypes. For a new relation it follows the extension's
     * recommendation order, but for existing relations it follows the model's edge type order,
     * because it is narrowed from a copy of edgeTypes.
     */
    private final List<EdgeType> recommendedTypes;
    /**
     * Selected when the list is built. When it is null nothing is selected and the confirm button
     * starts disabled.
     */
    private final EdgeType initialType;
    private final JList<EdgeType> typeList = new JList<>();
    private final JTextField titleField = new JTextField(20);
    private final TextSettingsPanel textSettings;
    private final DrawableIconFactory iconFactory;

    /**
     * An editor for a new relation.
     *
     * @param edgeTypes the edge types of the model
     * @param rules the rules of the model
     * @param from the vertex the relation starts from
     * @param to the vertex the relation ends on
     * @param previous the type last chosen between the same two symbol types, or null
     * @param iconFactory the icons of the symbols
     */
    public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules, MTCompleteVertex from,
            MTCompleteVertex to, EdgeType previous, DrawableIconFactory iconFactory) {
        super(true, true);
        this.iconFactory = iconFactory;
        // The rules are checked against the model type of the start vertex's model.
        ModelType modelType = from.getModel().getType();
        allowedTypes = allowedTypes(edgeTypes, rules, modelType, from.getType(), to.getType());
        recommendedTypes = recommendedTypes(allowedTypes, from.getType(), to.getType());
        // Through pick, a previous type that is allowed but not recommended still wins. Otherwise
        // the first recommended type is used, then the first allowed one, and null only when
        // nothing is allowed.
        initialType = pick(previous, recommendedTypes, allowedTypes);
        // The label font and colour start from the start vertex's settings.
        textSettings = new TextSettingsPanel(this, from.getLabelFont(), from.getLabelColor(), false);
        initComponents(from, to, false);
    }

    /**
     * An editor for existing relations.
     *
     * @param edgeTypes the edge types of the model
     * @param rules the rules of the model
     * @param edges the relations to change; title, font and colour only apply to a single one
     * @param focusTitle true to start in the title field
     * @param iconFactory the icons of the symbols
     */
    public EdgeEditor(List<EdgeType> edgeTypes, List<ModelingRules> rules,
            Collection<MTCompleteEdge> edges, boolean focusTitle, DrawableIconFactory iconFactory) {
        super(true, true);
        this.iconFactory = iconFactory;
        // The edges must not be empty, since next() on an empty iterator throws
        // NoSuchElementException.
        MTCompleteEdge first = edges.iterator().next();
        // Both lists start as full copies so that retainAll narrows them to what every edge
        // permits. With types A, B and C, where one edge allows A and B and another allows B and
        // C, only B is left.
        List<EdgeType> allowed = new ArrayList<>(edgeTypes);
        List<EdgeType> recommended = new ArrayList<>(edgeTypes);
        // Only types every edited relation may take are offered.
        for (MTCompleteEdge edge : edges) {
            ModelType modelType = edge.getModel().getType();
            List<EdgeType> forEdge = allowedTypes(edgeTypes, rules, modelType, edge.getFrom().getType(),
                    edge.getTo().getType());
            allowed.retainAll(forEdge);
            // Each edge's recommendations are computed against that edge's own allowed list, then
            // intersected with the running result.
            recommended.retainAll(recommendedTypes(forEdge, edge.getFrom().getType(), edge.getTo().getType()));
        }
        allowedTypes = allowed;
        recommendedTypes = recommended;
        initialType = first.getType();
        textSettings = new TextSettingsPanel(this, first.getLabelFont(), first.getLabelColor(), false);
        titleField.setText(first.getTitle());
        // With several edges the field is disabled, so getLabelText returns null and no edge's
        // title gets overwritten.
        titleField.setEnabled(edges.size() == 1);
        initComponents(first.getFrom(), first.getTo(), focusTitle);
    }

    /**
     * @return the type the model recommends for a relation between two vertices: the previous
     *         choice if still recommended, else the first recommended type; null if none is
     */
    public static EdgeType getRecommendedType(DefaultModelingModel model, MTCompleteVertex from,
            MTCompleteVertex to, EdgeType previous, DrawableIconFactory iconFactory) {
        // Runs the same computation as the new-relation constructor from the model's own types,
        // rules and model type, without building any UI.
        List<EdgeType> allowed = allowedTypes(model.getEdgeTypes(), model.getModelingRules(),
                model.getModelType(), from.getType(), to.getType());
        List<EdgeType> recommended = recommendedTypes(allowed, from.getType(), to.getType());
        // Unlike pick in the constructor, a previous type that is only allowed, not recommended,
        // is not returned here.
        if (previous != null && recommended.contains(previous)) {
            return previous;
        }
        return recommended.isEmpty() ? null : recommended.get(0);
    }

    /**
     * @return true if no type is allowed, so there is nothing to choose
     */
    public boolean isEmpty() {
        return allowedTypes.isEmpty();
    }

    public List<EdgeType> getRecommendedTypes() {
        // A read-only view over the field, not a copy.
        return Collections.unmodifiableList(recommendedTypes);
    }

    /**
     * Chooses the recommended type without showing the editor and confirms it.
     *
     * @return true if a type was chosen
     */
    public boolean autoSelect() {
        // Passing an empty second list means only initialType, if it is recommended, or the first
        // recommended type can be chosen. When nothing is recommended the result is null and this
        // returns false.
        EdgeType type = pick(initialType, recommendedTypes, Collections.emptyList());
        if (type == null) {
            return false;
        }
        // The selection is made before close(true) so that getSelectedType sees it afterwards.
        typeList.setSelectedValue(type, true);
        close(true);
        return true;
    }

    /**
     * @return the type chosen, or null
     */
    public EdgeType getSelectedType() {
        return typeList.getSelectedValue();
    }

    /**
     * @return the title typed, or null when it can't be edited
     */
    public String getLabelText() {
        return titleField.isEnabled() ? titleField.getText() : null;
    }

    /**
     * @return the font chosen for the label, or null if the user left it
     */
    public Font getSelectedFont() {
        return textSettings.isFontEdited() ? textSettings.getSelectedFont() : null;
    }

    /**
     * @return the colour chosen for the label, or null if the user left it
     */
    public Color getSelectedColor() {
        return textSettings.isColorEdited() ? textSettings.getSelectedColor() : null;
    }

    @Override
    protected boolean isInputValid() {
        // Matches the rule the list listener uses to enable the confirm button.
        return typeList.getSelectedValue() != null;
    }

    private void initComponents(MTCompleteVertex from, MTCompleteVertex to, boolean focusTitle) {
        // Recommended types come first, then the remaining allowed types in allowedTypes order,
        // with duplicates skipped. With allowed A, B, C and recommended C, the list is C, A, B.
        List<EdgeType> ordered = new ArrayList<>(recommendedTypes);
        for (EdgeType type : allowedTypes) {
            if (!ordered.contains(type)) {
                ordered.add(type);
            }
        }
        typeList.setListData(ordered.toArray(new EdgeType[0]));
        typeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The height is clamped to between 1 and 8 rows: 0 types give 1 row, 3 give 3, and 12 give
        // 8.
        typeList.setVisibleRowCount(Math.min(8, Math.max(ordered.size(), 1)));
        typeList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                EdgeType type = (EdgeType) value;
                // Shows the forward name, falling back to the plain name when the forward name is
                // null or empty.
                label.setText(type.getForwardName() == null || type.getForwardName().isEmpty()
                        ? type.getName() : type.getForwardName());
                // Recommended types are set in bold.
                label.setFont(label.getFont().deriveFont(recommendedTypes.contains(type) ? Font.BOLD : Font.PLAIN));
                return label;
            }
        });
        // The initial selection is set before the listeners are added, which is why the enabled
        // state of the confirm button is set explicitly after them.
        if (initialType != null) {
            typeList.setSelectedValue(initialType, true);
        }
        typeList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click confirms only when something is selected.
                if (e.getClickCount() == 2 && typeList.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        typeList.addListSelectionListener(e -> setConfirmButtonEnabled(typeList.getSelectedValue() != null));
        setConfirmButtonEnabled(typeList.getSelectedValue() != null);

        JPanel header = new JPanel(new BorderLayout(6, 0));
        // Without a factory the icons are left out and the header holds only the centred label.
        if (iconFactory != null) {
            header.add(new JLabel(iconFactory.createDrawableIcon(from.getVariant(), new Dimension(16, 16))),
                    BorderLayout.WEST);
            header.add(new JLabel(iconFactory.createDrawableIcon(to.getVariant(), new Dimension(16, 16))),
                    BorderLayout.EAST);
        }
        header.add(new JLabel(langBundle.getString("EdgeEditor.type"), JLabel.CENTER), BorderLayout.CENTER);

        JPanel titlePanel = new JPanel(new BorderLayout(0, 4));
        titlePanel.add(new JLabel(langBundle.getString("EdgeEditor.title")), BorderLayout.NORTH);
        titlePanel.add(titleField, BorderLayout.CENTER);
        titlePanel.add(textSettings, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(header, BorderLayout.NORTH);
        content.add(new JScrollPane(typeList), BorderLayout.CENTER);
        content.add(titlePanel, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        // Pressing Enter in the title field confirms the popup.
        titleField.addActionListener(e -> close(true));
        // The title field gets the focus only when asked for and when it is editable; otherwise
        // the list does.
        if (focusTitle && titleField.isEnabled()) {
            titleField.requestFocusInWindow();
        } else {
            typeList.requestFocusInWindow();
        }
    }

    /**
     * @return the edge types of the model the rules allow between two symbol types, only the
     *         recommended ones where the method forces its recommendations
     */
    private static List<EdgeType> allowedTypes(List<EdgeType> edgeTypes, List<ModelingRules> rules,
            ModelType modelType, SymbolType from, SymbolType to) {
        // A type is kept only if every rule that applies to the model type accepts it and the
        // extension does not force it out. Rules for other model types are ignored, and an empty
        // rules list accepts every type.
        List<EdgeType> result = new ArrayList<>();
        for (EdgeType type : edgeTypes) {
            boolean ok = true;
            for (ModelingRules r : rules) {
                // acceptRelation is called only for rules that apply, and the first rejection ends
                // the check for that type.
                if (r.applyTo(modelType) && !r.acceptRelation(modelType, type).isOk()) {
                    ok = false;
                    break;
                }
            }
            if (ok && isForcedOut(type, from, to)) {
                ok = false;
            }
            if (ok) {
                result.add(type);
            }
        }
        return result;
    }

    private static boolean isForcedOut(EdgeType type, SymbolType from, SymbolType to) {
        // The start symbol type's extension decides. A symbol with no extension forces nothing
        // out.
        ModelExtension extension = from.definedBy();
        return extension != null && extension.isEdgeRecommendationsForced(from, to)
                && !extension.getEdgeRecommendations(from, to).contains(type);
    }

    private static List<EdgeType> recommendedTypes(List<EdgeType> allowed, SymbolType from, SymbolType to) {
        List<EdgeType> result = new ArrayList<>();
        // The extension's order is kept, types that are not allowed are dropped, and repeats are
        // skipped.
        ModelExtension extension = from.definedBy();
        if (extension != null) {
            for (EdgeType type : extension.getEdgeRecommendations(from, to)) {
                if (allowed.contains(type) && !result.contains(type)) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /**
     * The preferred type wins if either list holds it. Otherwise the first element of first is
     * used, then the first of second, and null only when both are empty.
     */
    private static EdgeType pick(EdgeType preferred, List<EdgeType> first, List<EdgeType> second) {
        if (preferred != null && (first.contains(preferred) || second.contains(preferred))) {
            return preferred;
        }
        if (!first.isEmpty()) {
            return first.get(0);
        }
        return second.isEmpty() ? null : second.get(0);
    }
}
