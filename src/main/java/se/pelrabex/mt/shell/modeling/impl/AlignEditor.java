/*
 * Builds a popup of check boxes for aligning the selected vertices with the lead. There is one box
 * per alignment type, enabled only when the model can align the selection that way, plus four
 * unticked boxes for copying the lead's label font, label position, appearance and border. The
 * getters only read the boxes; acting on them is left to subclasses, since the class is abstract.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel.AlignType;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The popup where the user picks how the selected vertices line up with the lead vertex: edges,
 * centres, sizes, spacing, and which of the lead's label and appearance settings they take.
 */
public abstract class AlignEditor extends UIPopup {

    private static final long serialVersionUID = 1L;

    /**
     * All labels come from this bundle, under keys that start with AlignEditor.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * EnumMap iterates in AlignType declaration order, so getAlignTypes lists the chosen types in
     * that order, not in the order they were ticked.
     */
    private final Map<AlignType, JCheckBox> alignBoxes = new EnumMap<>(AlignType.class);
    private final JCheckBox labelFontBox;
    private final JCheckBox labelBoundsBox;
    private final JCheckBox appearanceBox;
    private final JCheckBox borderBox;

    /**
     * @param controller the controller of the model
     * @param selection the vertices to align; its lead is the one the others line up with
     */
    public AlignEditor(DefaultModelingController controller, Selection selection) {
        super(true, true);
        // Two columns and zero rows: the grid adds a row for every two alignment types.
        JPanel alignPanel = new JPanel(new GridLayout(0, 2, 4, 2));
        alignPanel.setBorder(BorderFactory.createTitledBorder(langBundle.getString("AlignEditor.align")));
        for (AlignType type : AlignType.values()) {
            // Each AlignType needs a bundle entry named after its constant, or getString throws
            // MissingResourceException.
            JCheckBox box = new JCheckBox(langBundle.getString("AlignEditor." + type.name()));
            // Checked once while the popup is built and never again. The user cannot tick a
            // disabled box, so getAlignTypes returns only types the model accepted at that moment.
            box.setEnabled(controller.getModel().canAlignVertices(selection, type));
            alignBoxes.put(type, box);
            alignPanel.add(box);
        }
        JPanel copyPanel = new JPanel(new GridLayout(0, 1, 0, 2));
        copyPanel.setBorder(BorderFactory.createTitledBorder(langBundle.getString("AlignEditor.copyFromLead")));
        labelFontBox = new JCheckBox(langBundle.getString("AlignEditor.labelFont"));
        labelBoundsBox = new JCheckBox(langBundle.getString("AlignEditor.labelBounds"));
        appearanceBox = new JCheckBox(langBundle.getString("AlignEditor.appearance"));
        borderBox = new JCheckBox(langBundle.getString("AlignEditor.border"));
        copyPanel.add(labelFontBox);
        copyPanel.add(labelBoundsBox);
        copyPanel.add(appearanceBox);
        copyPanel.add(borderBox);
        // The alignment boxes fill the centre and the copy boxes sit below them, 6 pixels apart
        // and 6 pixels in from the edge.
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(alignPanel, BorderLayout.CENTER);
        content.add(copyPanel, BorderLayout.SOUTH);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
    }

    /**
     * @return the alignments chosen
     */
    public List<AlignType> getAlignTypes() {
        // A new list on each call; it is empty when nothing is ticked.
        List<AlignType> result = new ArrayList<>();
        for (Map.Entry<AlignType, JCheckBox> e : alignBoxes.entrySet()) {
            if (e.getValue().isSelected()) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /**
     * @return true to give the vertices the lead's label font and colour
     */
    public boolean isAlignLabelFont() {
        return labelFontBox.isSelected();
    }

    /**
     * @return true to place the labels as the lead's label is placed
     */
    public boolean isAlignLabelBounds() {
        return labelBoundsBox.isSelected();
    }

    /**
     * @return true to give the vertices the lead's colours and border
     */
    public boolean isAlignAppearance() {
        return appearanceBox.isSelected();
    }

    /**
     * @return true to give the vertices the lead's border
     */
    public boolean isAlignBorder() {
        return borderBox.isSelected();
    }
}
