/*
 * Swing panel for picking a dash pattern, a line width and a color for a stroke; the stroke and
 * the color can each be switched off through a checkbox. A caller loads values with setStroke and
 * reads them back with getStroke and getColor, which return null for a part whose checkbox is
 * cleared. Every user edit fires a "custom-stroke" property change so the caller can re-read both.
 * In color-mandatory mode the color checkbox is hidden and the color button follows the stroke
 * checkbox instead. The supressUpdate flag keeps setStroke's own widget changes from firing events
 * or re-entering the checkbox handlers.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.mt.ui.UIBorderPicker;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;

/**     
 * This is a Border editor class.
 * The color and/or stroke is chosen.
 * Fires a "custom-stroke" property change whenever the stroke or color is edited.
 */

public class StrokeEditor extends JPanel {


    private static final ResourceBundle langBundle =    Babel.getInstance().getLanguageBundle();

    /**
     * Set while setStroke changes widgets; fireUpdate and the checkbox handlers check it, so these
     * programmatic changes neither notify listeners nor call setStroke again.
     */
    private boolean supressUpdate = false;
    /**
     * Values captured on the first setStroke call and restored when a checkbox is switched back
     * on.
     */
    private Color initialColor;
    private BasicStroke initialStroke;
    /**
     * Ensures the initial values are captured only once, on the first setStroke call.
     */
    private boolean initialized = false;
    /**
     * When true, color is tied to the stroke checkbox: the color checkbox is hidden and getColor
     * returns a color only while a stroke is in use.
     */
    private boolean colorMandatory;

    public StrokeEditor(boolean colorMandatory) {
        this.colorMandatory = colorMandatory;
        initComponents();
        // Replaces the placeholder strings set in initComponents with the predefined stroke list,
        // so the combo items are BasicStroke objects, as getStroke and getStrokeIndexInModel
        // expect.
        strokeComboBox.setModel(new DefaultComboBoxModel<>(
                UIBorderPicker.createPredefinedStrokesList()));
        strokeComboBox.setRenderer(new UIBorderPicker.StrokeRenderer());

        // All controls start disabled until setStroke loads real values.
        setStrokeComponentsEnabled(false);
        setColorComponentsEnabled(false);

        // Any color picked through the button is reported as a custom-stroke change, unless
        // setStroke is running.
        colorButton.addPropertyChangeListener("color", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                fireUpdate();
            }
        });

        ((TitledBorder) borderPanel.getBorder()).setTitle(langBundle.getString("BorderEditor.heading"));
        strokeLabel.setText(langBundle.getString("BorderEditor.stroke"));
        widthLabel.setText(langBundle.getString("BorderEditor.width"));
        colorButton.setText(langBundle.getString("BorderEditor.color"));

        if (colorMandatory) {
            useColorCheckBox.setVisible(false);
        }
    }

    public void setTitle(String title) {
        TitledBorder border = (TitledBorder) borderPanel.getBorder();
        border.setTitle(title);
    }

    public Color getColor() {
        // In normal mode the color checkbox decides; in mandatory mode the stroke checkbox does,
        // so turning the stroke off also drops the color.
        if ((!colorMandatory && useColorCheckBox.isSelected()) || (colorMandatory && useStrokeCheckBox.isSelected())) {
            return ((UIColorPickerButton) colorButton).getColor();
        }
        return null;
    }

    public BasicStroke getStroke() {
        // Builds a new stroke from the chosen width and only the dash array of the selected entry;
        // the entry's own width, caps and joins are not kept. For example, width 3 with a dashed
        // entry gives a 3-wide, round-capped stroke with that dash array.
        if (useStrokeCheckBox.isSelected()) {
            BasicStroke selectedDashStroke = (BasicStroke) strokeComboBox.getSelectedItem();
            Number number = (Number) widthSpinner.getValue();
            int width = number.intValue();

            return createStroke(width, selectedDashStroke.getDashArray());
        }
        return null;
    }

    public void setStroke(Color color, BasicStroke stroke) {
        // On the first call only, remembers the values to restore later. initialColor becomes
        // black whenever either argument is null, and a null stroke is replaced by the combo's
        // current selection.
        if (!initialized) {
            initialColor = color;
            initialStroke = stroke;
            if (initialColor == null || initialStroke == null) {
                initialColor = Color.BLACK;
            }
            if (initialStroke == null) {
                //At least one should be selected
                initialStroke = (BasicStroke) strokeComboBox.getSelectedItem();
            }
            initialized = true;
        }
        // Suppresses events while the widgets are set, so one call updates the checkboxes, combo,
        // spinner and color button without firing custom-stroke or re-entering the checkbox
        // handlers.
        supressUpdate = true;
        if (stroke == null) {
            useStrokeCheckBox.setSelected(false);
            setStrokeComponentsEnabled(false);
            // A cleared stroke resets the disabled controls to the first entry and width 1.
            strokeComboBox.setSelectedIndex(0);
            widthSpinner.setValue(1);
        } else {
            useStrokeCheckBox.setSelected(true);
            setStrokeComponentsEnabled(true);
            // A dash pattern with no match falls back to the first entry; the width is the line
            // width rounded, so 2.6 becomes 3.
            int strokeIndex = getStrokeIndexInModel(strokeComboBox.getModel(), stroke);
            strokeComboBox.setSelectedIndex(strokeIndex > -1 ? strokeIndex : 0);
            widthSpinner.setValue(Math.round(stroke.getLineWidth()));
        }
        if (color == null) {
            // With no color, the checkbox is cleared and the button is reset to black; getColor
            // returns null until the checkbox is selected again.
            useColorCheckBox.setSelected(false);
            setColorComponentsEnabled(false);
            ((UIColorPickerButton) colorButton).setColor(Color.BLACK);
        } else {
            useColorCheckBox.setSelected(true);
            setColorComponentsEnabled(true);
            ((UIColorPickerButton) colorButton).setColor(color);
        }
        supressUpdate = false;
    }

    /**
     * Changes the mode after construction: the color checkbox is hidden or shown, and the color
     * button takes its enabled state from whichever checkbox now governs color.
     */
    public void setColorMandatory(boolean colorMandatory){
        this.colorMandatory = colorMandatory;
        if(colorMandatory){
            useColorCheckBox.setVisible(false);
            colorButton.setEnabled(useStrokeCheckBox.isSelected());
        } else{
            useColorCheckBox.setVisible(true);
            colorButton.setEnabled(useColorCheckBox.isSelected());
        }
    }
    /**
     * In mandatory mode the color button is enabled and disabled together with the stroke
     * controls.
     */
    private void setStrokeComponentsEnabled(boolean enabled) {
        strokeLabel.setEnabled(enabled);
        strokeComboBox.setEnabled(enabled);
        widthLabel.setEnabled(enabled);
        widthSpinner.setEnabled(enabled);
        if (colorMandatory) {
            colorButton.setEnabled(enabled);
        }
    }

    /**
     * Does nothing in mandatory mode, where the stroke checkbox governs the color button.
     */
    private void setColorComponentsEnabled(boolean enabled) {
        if (!colorMandatory) {
            colorButton.setEnabled(enabled);
        }
    }

    private void fireUpdate() {
        if (!supressUpdate) {
            // The old and new values are fixed, unequal strings, so the change is never dropped as
            // a no-op; listeners must call getStroke and getColor to get the actual values.
            firePropertyChange("custom-stroke", "old", "new");
        }
    }

    private int getStrokeIndexInModel(ComboBoxModel model, BasicStroke stroke) {

        // Compares by dash pattern only: the target is rebuilt at width 1 with round caps and
        // joins. An entry matches only if it equals such a stroke, whatever the width of the given
        // stroke.
        BasicStroke lookFor = createStroke(1, stroke.getDashArray());
        for (int i = 0; i < model.getSize(); i++) {
            if (model.getElementAt(i).equals(lookFor)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses round caps and joins, a miter limit of 1 and a dash phase of 0; a null dash array gives
     * a solid line.
     */
    private static BasicStroke createStroke(float width, float[] dash) {
        return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                dash, 0f);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        borderPanel = new JPanel();
        useStrokeCheckBox = new JCheckBox();
        strokeComboBox = new JComboBox<BasicStroke>();
        strokeLabel = new JLabel();
        // Widths are limited to 1 through 10 in steps of 1, starting at 1.
        widthSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10, 1));
        widthLabel = new JLabel();
        colorButton = new UIColorPickerButton();
        useColorCheckBox = new JCheckBox();

        borderPanel.setBorder(BorderFactory.createTitledBorder("Border"));

        useStrokeCheckBox.setBorder(null);
        useStrokeCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                useStrokeCheckBoxItemStateChanged(evt);
            }
        });

        strokeComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        strokeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                strokeComboBoxItemStateChanged(evt);
            }
        });

        strokeLabel.setText("Stroke:");

        widthSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                widthSpinnerStateChanged(evt);
            }
        });

        widthLabel.setText("Width:");

        colorButton.setText("Color");

        useColorCheckBox.setBorder(null);
        useColorCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                useColorCheckBoxItemStateChanged(evt);
            }
        });

        GroupLayout borderPanelLayout = new GroupLayout(borderPanel);
        borderPanel.setLayout(borderPanelLayout);
        borderPanelLayout.setHorizontalGroup(
            borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(borderPanelLayout.createSequentialGroup()
                .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(borderPanelLayout.createSequentialGroup()
                        .addGap(6, 6, 6)
                        .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(useColorCheckBox)
                            .addComponent(useStrokeCheckBox))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, 123, GroupLayout.PREFERRED_SIZE)
                            .addComponent(strokeLabel))
                        .addGap(23, 23, 23))
                    .addGroup(GroupLayout.Alignment.TRAILING, borderPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(strokeComboBox, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)))
                .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(widthLabel)
                    .addComponent(widthSpinner, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(42, Short.MAX_VALUE))
        );

        borderPanelLayout.setVerticalGroup(
            borderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(borderPanelLayout.createSequentialGroup()
                .addGap(13, 13, 13)
                .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(useStrokeCheckBox)
                    .addComponent(strokeLabel)
                    .addComponent(widthLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(widthSpinner)
                    .addComponent(strokeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(borderPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(colorButton)
                    .addComponent(useColorCheckBox))
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(borderPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(borderPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void useStrokeCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_useStrokeCheckBoxItemStateChanged
        // The enabled state follows the checkbox even during setStroke; the rest runs only for
        // user clicks.
        setStrokeComponentsEnabled(useStrokeCheckBox.isSelected());
        if (!supressUpdate) {
            if (!useStrokeCheckBox.isSelected()) {
                // Turning the stroke off clears it, and in mandatory mode the color too; turning
                // it on restores the first-loaded stroke rather than the last edited one. getColor
                // is read before setStroke, so the color in effect at the click is kept.
                setStroke(colorMandatory ? null : getColor(), null);
            } else {
                setStroke(getColor(), initialStroke);
            }
            fireUpdate();
        }
    }//GEN-LAST:event_useStrokeCheckBoxItemStateChanged

    private void strokeComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_strokeComboBoxItemStateChanged
        // Combo and spinner edits only send a notification; getStroke reads their values when
        // asked.
        fireUpdate();
    }//GEN-LAST:event_strokeComboBoxItemStateChanged

    private void widthSpinnerStateChanged(ChangeEvent evt) {//GEN-FIRST:event_widthSpinnerStateChanged
        fireUpdate();
    }//GEN-LAST:event_widthSpinnerStateChanged

    private void useColorCheckBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_useColorCheckBoxItemStateChanged
        setColorComponentsEnabled(useColorCheckBox.isSelected());

        if (!supressUpdate) {
            if (!useColorCheckBox.isSelected()) {
                // Turning the color off keeps the current stroke and resets the button to black;
                // turning it on restores the first-loaded color, not the last one picked.
                setStroke(null, getStroke());
            } else {
                setStroke(initialColor, getStroke());
            }
            fireUpdate();
        }
    }//GEN-LAST:event_useColorCheckBoxItemStateChanged
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel borderPanel;
    private JButton colorButton;
    private JComboBox strokeComboBox;
    private JLabel strokeLabel;
    private JCheckBox useColorCheckBox;
    private JCheckBox useStrokeCheckBox;
    private JLabel widthLabel;
    private JSpinner widthSpinner;
    // End of variables declaration//GEN-END:variables
}
