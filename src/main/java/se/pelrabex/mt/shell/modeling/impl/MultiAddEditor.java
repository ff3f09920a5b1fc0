/*
 * Sizes a grid of identical symbols for a dragged rectangle and lets the user adjust it. The
 * constructor copies the rectangle and the symbol size, then guesses how many columns and rows fit
 * with at least SPACING between them. The user edits the title and the two counts, and getAdded
 * turns the current counts into bounds. getBaseTitle and getAdded read the fields each time they
 * are called, so they reflect whatever the user has entered so far.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The popup shown when the user drags a rectangle with a symbol tool: it fills the rectangle with
 * rows and columns of new symbols, titled with a base title and a number.
 */
public abstract class MultiAddEditor extends UIPopup {

    private static final long serialVersionUID = 1L;

    /** The least space between two of the new symbols. */
    private static final int SPACING = 20;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Rectangle area;
    private final Dimension size;
    private final JTextField titleField = new JTextField(16);
    private final JSpinner columnsSpinner;
    private final JSpinner rowsSpinner;

    /**
     * @param area the rectangle the user dragged, in model coordinates
     * @param size the size of each new symbol
     */
    public MultiAddEditor(Rectangle area, Dimension size) {
        super(true, false);
        // Copies are kept, so later changes the caller makes to its own rectangle or dimension
        // never move the grid.
        this.area = new Rectangle(area);
        this.size = new Dimension(size);
        // n symbols need n*w + (n-1)*SPACING pixels, so n(w+SPACING) must not exceed W+SPACING.
        // For a width of 200 and symbols 40 wide, (200+20)/(40+20) gives 3 columns. At least one
        // is always offered, even when the area is narrower than a symbol.
        int columns = Math.max(1, (area.width + SPACING) / (size.width + SPACING));
        int rows = Math.max(1, (area.height + SPACING) / (size.height + SPACING));
        // The spinners allow 1 to 100 in steps of one, so getAdded never sees a count below one.
        columnsSpinner = new JSpinner(new SpinnerNumberModel(columns, 1, 100, 1));
        rowsSpinner = new JSpinner(new SpinnerNumberModel(rows, 1, 100, 1));

        // Zero rows lets the GridLayout add as many label and field rows as are given.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
        fields.add(new JLabel(langBundle.getString("MultiAddEditor.title")));
        fields.add(titleField);
        fields.add(new JLabel(langBundle.getString("MultiAddEditor.columns")));
        fields.add(columnsSpinner);
        fields.add(new JLabel(langBundle.getString("MultiAddEditor.rows")));
        fields.add(rowsSpinner);
        fields.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        // Pressing Enter in the title field closes the popup with true, so the user can accept
        // without leaving the keyboard.
        titleField.addActionListener(e -> close(true));
    }

    /**
     * @return the title the new symbols share, before their numbers
     */
    public String getBaseTitle() {
        // A blank title gives an empty string.
        return titleField.getText().trim();
    }

    /**
     * @return the bounds of the new symbols, row by row, spread evenly over the rectangle
     */
    public List<Rectangle> getAdded() {
        int columns = (Integer) columnsSpinner.getValue();
        int rows = (Integer) rowsSpinner.getValue();
        // Spreads the symbols so the first starts at the area's left edge and the last ends at its
        // right edge. For a width of 200, symbols 40 wide and 3 columns, the step is 160/2 = 80. A
        // single column gets step 0 and sits at area.x.
        double stepX = columns > 1 ? (double) Math.max(area.width - size.width, 0) / (columns - 1) : 0;
        double stepY = rows > 1 ? (double) Math.max(area.height - size.height, 0) / (rows - 1) : 0;
        // The symbols never overlap, even in a rectangle too small for them.
        stepX = Math.max(stepX, columns > 1 ? size.width + SPACING : 0);
        stepY = Math.max(stepY, rows > 1 ? size.height + SPACING : 0);
        List<Rectangle> result = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Row by row: the symbol in row r and column c is at index r*columns + c. Rounding
                // each offset separately keeps the error from building up across the row.
                result.add(new Rectangle(area.x + (int) Math.round(column * stepX),
                        area.y + (int) Math.round(row * stepY), size.width, size.height));
            }
        }
        return result;
    }
}
