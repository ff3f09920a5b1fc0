/*
 * An unchangeable paper size with its name and margins. toString returns the name, so a default
 * list or combo box renderer shows it.
 */
package se.pelrabex.mt.measurement;

import java.awt.Insets;

/**
 * A paper size with its margins, as a repository configuration lists them for the page margins
 * shown in the model editor, e.g. "A4 portrait". Sizes and margins are in points (1/72 inch),
 * which are model units at 100 % zoom.
 */
public final class PaperLayout {

    private final String name;
    private final int width;
    private final int height;
    private final Insets margins;

    /**
     * @param name the layout's name as shown to the user
     * @param width the paper's width
     * @param height the paper's height
     * @param margins the margins on each side of the paper
     */
    public PaperLayout(String name, int width, int height, Insets margins) {
        this.name = name;
        this.width = width;
        this.height = height;
        // Insets is mutable, so a copy is stored. A null margins argument throws
        // NullPointerException.
        this.margins = (Insets) margins.clone();
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A copy of the margins.
     */
    public Insets getMargins() {
        // Copied again so callers cannot change the stored margins.
        return (Insets) margins.clone();
    }

    @Override
    public String toString() {
        return name;
    }
}
