/*
 * Holds the application's fixed palette as shared constants: accent shades, light to dark house
 * greys, blues, a green and an orange, and the colours of striped list rows.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The colours of the application's own look: the main (accent) colour, the house greys, blues,
 * greens and oranges, the selection colour and the colours of striped lists.
 */
public final class UIColorScheme {

    /** The accent colour of headings, links and selected tabs. */
    public static final Color MAIN_COLOR_MEDIUM = new Color(38, 96, 160);
    /** A darker shade of the accent colour. */
    public static final Color MAIN_COLOR_DARK = new Color(20, 58, 102);

    public static final Color PELRABEX_BLUE_LIGHT = new Color(214, 228, 245);
    public static final Color PELRABEX_BLUE_MEDIUM = new Color(90, 138, 198);

    public static final Color PELRABEX_GRAY_LIGHT = new Color(236, 236, 236);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(190, 190, 190);
    public static final Color PELRABEX_GRAY_DARK = new Color(90, 90, 90);

    public static final Color PELRABEX_GREEN_MEDIUM = new Color(147, 172, 40);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(240, 150, 30);

    /** The background of selected items. */
    public static final Color PELRABEX_SELECTION = new Color(200, 220, 245);

    /**
     * Striped lists alternate the even and odd backgrounds by row. Selected rows use the general
     * selection colour, with black text like unselected rows.
     */
    public static final Color LIST_FOREGROUND = Color.BLACK;
    public static final Color LIST_SELECTION_FOREGROUND = Color.BLACK;
    public static final Color LIST_SELECTION_BACKGROUND = PELRABEX_SELECTION;
    public static final Color LIST_EVEN_BACKGROUND = Color.WHITE;
    public static final Color LIST_ODD_BACKGROUND = new Color(245, 245, 245);

    /**
     * Private, so the class only serves its constants and is never instantiated.
     */
    private UIColorScheme() {
    }
}
