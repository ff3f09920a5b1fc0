/*
 * Shows and edits one colour transformer as either none or a tint. The user picks a radio button,
 * a colour and a strength. setTransformer pushes a value into the controls while suppressUpdate is
 * set, so that no edit is reported. Listeners on all four controls lead to edited(), which
 * rebuilds the transformer from the controls and fires a "transformer" property change. The nested
 * Tint is the only transformer the controls can build.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.mt.ui.colors.UIColorPickerButton;

/**
 * Edits the colour transformer of a symbol: either none (the drawable keeps its own colours, or
 * those of the colour scheme) or a tint, which blends every colour of the drawable towards a
 * chosen colour by a chosen strength. Fires a "transformer" property change with the new
 * transformer on every edit by the user.
 */
public class ColorTransformerEditor extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final int DEFAULT_STRENGTH = 50;

    private final JRadioButton noneButton = new JRadioButton(langBundle.getString("ColorTransformerEditor.none"));
    private final JRadioButton tintButton = new JRadioButton(langBundle.getString("ColorTransformerEditor.tint"));
    private final UIColorPickerButton colorButton = new UIColorPickerButton();
    private final JSlider strengthSlider = new JSlider(0, 100, DEFAULT_STRENGTH);
    /**
     * The value last shown or built; it can be a transformer other than a Tint, which the controls
     * cannot show, until the first edit replaces it.
     */
    private MTColorTransformer transformer;
    /**
     * Set while values are pushed into the controls, so that is not taken for an edit.
     */
    private boolean suppressUpdate;

    public ColorTransformerEditor() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder(langBundle.getString("ColorTransformerEditor.heading")));
        ButtonGroup group = new ButtonGroup();
        group.add(noneButton);
        group.add(tintButton);
        colorButton.setText(langBundle.getString("BorderEditor.color"));
        // White is what a tint starts with when the user switches from none to tint without ever
        // being shown a Tint, since setTransformer(null) leaves the colour button alone.
        colorButton.setColor(Color.WHITE);
        // Only the two ends of the slider are labelled, as 0% and 100%.
        Hashtable<Integer, JLabel> labels = new Hashtable<>();
        labels.put(0, new JLabel("0%"));
        labels.put(100, new JLabel("100%"));
        strengthSlider.setLabelTable(labels);
        strengthSlider.setPaintLabels(true);

        GridBagConstraints c = new GridBagConstraints();
        // With gridy left RELATIVE, the none and tint buttons each go in the row below the last
        // component added, so they take rows 0 and 1.
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        add(noneButton, c);
        add(tintButton, c);
        c.gridwidth = 1;
        c.gridy = 2;
        // The left inset of 24 indents the colour and strength controls under the tint button.
        c.insets = new Insets(2, 24, 2, 4);
        add(colorButton, c);
        c.gridy = 3;
        add(new JLabel(langBundle.getString("ColorTransformerEditor.strength")), c);
        c.gridx = 1;
        c.insets = new Insets(2, 4, 2, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        add(strengthSlider, c);
        c.gridx = 0;
        c.gridy = 4;
        c.weighty = 1;
        // An empty panel in the last row takes all extra height, so the controls stay at the top.
        add(new JPanel(), c);

        noneButton.addActionListener(e -> edited());
        tintButton.addActionListener(e -> edited());
        colorButton.addPropertyChangeListener("color", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                edited();
            }
        });
        // A drag fires once, when the knob is let go.
        strengthSlider.addChangeListener(e -> {
            if (!strengthSlider.getValueIsAdjusting()) {
                edited();
            }
        });
        // Starts on none, which also disables the colour button and slider, and fires nothing
        // during construction.
        setTransformer(null);
    }

    /**
     * Shows the transformer; fires no change. A transformer that is not a tint is kept as it is
     * until the user edits it.
     *
     * @param transformer the transformer, or null for none
     */
    public void setTransformer(MTColorTransformer transformer) {
        // The slider's setValue notifies its change listener, which calls edited(); with this flag
        // set, edited() returns before replacing the transformer or firing.
        suppressUpdate = true;
        try {
            this.transformer = transformer;
            if (transformer instanceof Tint) {
                Tint tint = (Tint) transformer;
                tintButton.setSelected(true);
                colorButton.setColor(tint.getColor());
                // A strength of 0.37f shows as 37; the slider only holds whole percents, so a
                // later edit gives back 0.37f, while 0.333f would come back as 0.33f.
                strengthSlider.setValue(Math.round(tint.getStrength() * 100));
            } else if (transformer == null) {
                noneButton.setSelected(true);
            } else {
                // A transformer that is not a Tint selects tint but leaves the colour and slider
                // at their last values.
                tintButton.setSelected(true);
            }
            // Called here because setSelected on a radio button sends no action event, so edited()
            // may never run for the button change.
            updateEnabled();
        } finally {
            suppressUpdate = false;
        }
    }

    /**
     * @return the transformer shown, or null for none
     */
    public MTColorTransformer getTransformer() {
        return transformer;
    }

    private void edited() {
        // Runs before the suppress check, so the enabled state follows the selected button even
        // while values are being pushed in.
        updateEnabled();
        if (suppressUpdate) {
            return;
        }
        MTColorTransformer old = transformer;
        transformer = noneButton.isSelected() ? null
                : new Tint(colorButton.getColor(), strengthSlider.getValue() / 100f);
        // Component.firePropertyChange sends nothing when the old and new values are both non-null
        // and equal, so picking the same colour again with the same strength fires no event,
        // because Tint.equals compares colour and strength.
        firePropertyChange("transformer", old, transformer);
    }

    private void updateEnabled() {
        boolean tint = tintButton.isSelected();
        colorButton.setEnabled(tint);
        strengthSlider.setEnabled(tint);
    }

    /**
     * Blends every colour towards one colour: at strength 0 the colour is kept, at 1 it becomes
     * the tint colour. The alpha of the colour is kept. Serializable, as a colour profile keeps
     * its transformers serialized.
     */
    public static final class Tint implements MTColorTransformer, Serializable {

        private static final long serialVersionUID = 1L;

        private final Color color;
        private final float strength;

        /**
         * @param color the colour blended towards
         * @param strength 0 to 1
         */
        public Tint(Color color, float strength) {
            this.color = color;
            // The strength is clamped into 0 to 1, so 1.5f is stored as 1f and -0.2f as 0f.
            this.strength = Math.max(0f, Math.min(1f, strength));
        }

        public Color getColor() {
            return color;
        }

        public float getStrength() {
            return strength;
        }

        @Override
        public Color transform(Color c) {
            if (c == null) {
                return null;
            }
            // A red of 200 tinted towards a red of 0 at strength 0.5 gives 200 + (0 - 200) * 0.5 =
            // 100; with strength in 0 to 1, each channel stays between the two inputs, so it stays
            // within 0 to 255.
            int r = Math.round(c.getRed() + (color.getRed() - c.getRed()) * strength);
            int g = Math.round(c.getGreen() + (color.getGreen() - c.getGreen()) * strength);
            int b = Math.round(c.getBlue() + (color.getBlue() - c.getBlue()) * strength);
            return new Color(r, g, b, c.getAlpha());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Tint)) {
                return false;
            }
            Tint other = (Tint) obj;
            // Strengths are compared exactly, so tints that differ only in rounding of the
            // strength are not equal.
            return color.equals(other.color) && strength == other.strength;
        }

        @Override
        public int hashCode() {
            // Built from the same colour and strength that equals compares, so equal tints hash
            // alike.
            return 31 * color.hashCode() + Float.floatToIntBits(strength);
        }
    }
}
