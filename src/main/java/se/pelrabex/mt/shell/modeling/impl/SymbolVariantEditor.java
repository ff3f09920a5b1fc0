/*
 * Lists every variant of every symbol type in one single-choice list and preselects one of the
 * selected symbols' current variants. Each row shows the variant's name and, when an icon factory
 * is given, its icon, which the view can transform. A double click on a row closes the popup with
 * true, and getSelectedVariant reads the list's selection at the time it is called.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.shell.modeling.ModelingView;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * The popup where the user picks the symbol type and variant the selected symbols change to,
 * among the variants of the model's symbol types.
 */
public abstract class SymbolVariantEditor extends UIPopup {

    private static final long serialVersionUID = 1L;

    /**
     * Small enough to fit a list row, unlike the toolbar's icons.
     */
    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JList<SymbolVariant> variantList = new JList<>();

    /**
     * @param view the view whose drawable factories may change the icons
     * @param symbolTypes the symbol types of the model
     * @param currentVariants the variants the selected symbols have now; the first is selected
     * @param iconFactory the icons of the variants
     */
    public SymbolVariantEditor(ModelingView view, List<SymbolType> symbolTypes,
            Collection<SymbolVariant> currentVariants, DrawableIconFactory iconFactory) {
        super(true, true);
        // The variants are grouped type by type in the order of symbolTypes, and this is the order
        // the list shows.
        List<SymbolVariant> variants = new ArrayList<>();
        for (SymbolType type : symbolTypes) {
            variants.addAll(type.getVariants());
        }
        variantList.setListData(variants.toArray(new SymbolVariant[0]));
        variantList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Shows between 1 and 12 rows, so the list stays at least one row tall when no type has
        // variants and scrolls beyond 12.
        variantList.setVisibleRowCount(Math.min(12, Math.max(1, variants.size())));
        variantList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The default renderer supplies the selection colours and border. The text and
                // icon are then replaced, so the list never shows the variant's toString.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                SymbolVariant variant = (SymbolVariant) value;
                label.setText(variant.getName());
                if (iconFactory != null) {
                    // The icon is built each time the cell is rendered. Without a view it is shown
                    // untransformed.
                    Icon icon = iconFactory.createDrawableIcon(variant, ICON_SIZE);
                    label.setIcon(view == null ? icon : view.transformSymbolIcon(variant, icon));
                }
                return label;
            }
        });
        // Only the first current variant found in the list is selected, because the list takes a
        // single selection. When none of them is found, nothing is selected and getSelectedVariant
        // returns null until the user picks a row.
        for (SymbolVariant current : currentVariants) {
            if (variants.contains(current)) {
                // True scrolls the list so the preselected row is visible.
                variantList.setSelectedValue(current, true);
                break;
            }
        }
        variantList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on empty space below the rows leaves the selection null, so it
                // does not close the popup.
                if (e.getClickCount() == 2 && variantList.getSelectedValue() != null) {
                    close(true);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(variantList);
        scroll.setBorder(BorderFactory.createTitledBorder(langBundle.getString("SymbolVariantEditor.title")));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(scroll, BorderLayout.CENTER);
    }

    /**
     * @return the variant chosen, or null
     */
    public SymbolVariant getSelectedVariant() {
        // May be null even after the popup closes with true, when nothing was ever selected.
        return variantList.getSelectedValue();
    }
}
