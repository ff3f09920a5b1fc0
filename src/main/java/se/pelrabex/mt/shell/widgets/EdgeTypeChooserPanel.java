/*
 * Swing chooser that lists edge types with a shared arrow icon and reports the user's pick to a
 * ChooserCallback. setExtensions fills rawModel from the extensions' recommendations, and
 * setFilter derives filteredModel from it and switches the list to one model or the other. A pick
 * is reported either at once by a left double-click on a cell, or when the owner calls
 * findChosenValue. Both paths apply the filter again and pass a list of zero or one edge type.
 * reset clears the selection and the filter, and setPreselectedValue fills only an empty
 * selection.
 */
package se.pelrabex.mt.shell.widgets;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Chooser of an edge type: the edge types that the model extensions recommend between their
 * symbol types, by name. rawModel holds them all sorted by name, filteredModel the subset the
 * current filter accepts; the list shows one of the two.
 */
public class EdgeTypeChooserPanel extends JPanel implements
        ChooserWidget<EdgeType> {

    /**
     * Every recommended edge type, sorted by name; only setExtensions refills it.
     */
    private DefaultListModel rawModel;
    /**
     * The part of rawModel the filter accepts, in the same order; it is rebuilt on every setFilter
     * call with a non-null filter.
     */
    private DefaultListModel filteredModel;
    /**
     * Null means every edge type is accepted.
     */
    private ChooserFilter<EdgeType> filter;
    /**
     * Receives picks from both the double-click handler and findChosenValue; it is set through
     * setCallback.
     */
    private ChooserCallback<EdgeType> callback;
    /**
     * Edge types have no drawable of their own; every one is shown with the same arrow.
     */
    private static final Icon EDGE_ICON = new ArrowIcon();
    private JScrollPane jScrollPane1;
    private JList list;

    /**
     * Creates new form EdgeTypeChooserPanel.
     *
     * @param iconFactory the icon factory of the widget factory; it draws no edge types, so the
     *        list shows its own arrow
     */
    public EdgeTypeChooserPanel(final DrawableIconFactory iconFactory) {
        rawModel = new DefaultListModel();
        filteredModel = new DefaultListModel();
        initComponents();
        list.setCellRenderer(new UIListCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel r, Object cell) {
                // Cells that are not variants keep the default rendering, such as the placeholder
                // strings from initComponents.
                super.updateRendererComponent(r, cell);
                if (cell instanceof EdgeType) {
                    final EdgeType v = (EdgeType) cell;
                    r.setText(v.getName());
                    r.setIcon(EDGE_ICON);
                }
            }
        });
        // Replaces the placeholder model installed by initComponents; a later setFilter call may
        // swap in filteredModel.
        list.setModel(rawModel);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                // Only a left-button double-click counts. locationToIndex returns the nearest cell
                // even for a point below the last row, and -1 on an empty list, so the point must
                // lie inside the cell's bounds.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    final int closestIndex = list.locationToIndex(e.getPoint());
                    final Rectangle cellBounds = list.getCellBounds(closestIndex, closestIndex);
                    if (cellBounds != null && cellBounds.contains(e.getPoint())) {
                        // The element is read from whichever model the list shows now, filtered or
                        // raw.
                        final EdgeType selected = (EdgeType) list.getModel().getElementAt(closestIndex);
                        // if no filter - accept; if filter - select only
                        // the variants allowed by filter
                        if (filter == null || filter.accept(selected)) {
                            // The choice goes straight to the registered callback, without the
                            // dialog's OK step.
                            callback.done(Arrays.asList(selected));
                        }
                    }
                }
            }
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        list = new JList<>();

        // This placeholder model is replaced with rawModel in the constructor.
        list.setModel(new AbstractListModel() {
            String[] strings = {"Item 1", "Item 2", "Item 3", "Item 4", "Item 5"};

            @Override
            public int getSize() {
                return strings.length;
            }

            @Override
            public Object getElementAt(int i) {
                return strings[i];
            }
        });
        jScrollPane1.setViewportView(list);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane fills the panel in both directions, with a preferred size of 400 by 300
        // pixels, and grows up to Short.MAX_VALUE.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void findChosenValue(ChooserCallback<EdgeType> callback) {
        // getSelectedValue gives the first selected value, so at most one edge type is ever
        // reported.
        EdgeType selected = (EdgeType) list.getSelectedValue();
        
        // The callback is always called exactly once: with an empty list when nothing is selected
        // or the filter rejects the selection, and with a one-element list otherwise.
        if (selected == null) {
            callback.done(new ArrayList<EdgeType>());
        } else {
            if (filter == null || filter.accept(selected)) {
                callback.done(Arrays.asList(selected));
            } else {
                callback.done(new ArrayList<EdgeType>());
            }
        }
    }

    @Override
    public void setPreselectedValue(final EdgeType preselected) {
        // A preselection is applied only when nothing is selected yet, so an existing choice is
        // kept. The list scrolls to the preselected value.
        if (list.getSelectedIndex() == -1 && preselected != null) {
            // setSelectedValue looks the value up by equals in the model shown now; a value that
            // is not there leaves nothing selected.
            list.setSelectedValue(preselected, true);
        }
    }

    @Override
    public void setCallback(ChooserCallback<EdgeType> callback) {
        this.callback = callback;
    }

    @Override
    public void setFilter(ChooserFilter<EdgeType> filter) {
        this.filter = filter;
        // Rebuilding from rawModel keeps its name order in filteredModel.
        if (filter != null) {
            filteredModel.clear();
            for (int i = 0; i < rawModel.getSize(); i++) {
                EdgeType type = (EdgeType) rawModel.get(i);
                if (filter.accept(type)) {
                    filteredModel.addElement(type);
                }
            }
            // Swapping the list model also clears the list's selection.
            list.setModel(filteredModel);
        } else {
            // A null filter shows the full raw list again.
            list.setModel(rawModel);
        }
    }

    @Override
    public JComponent getChooserComponent() {
        return this;
    }

    @Override
    public void reset() {
        // The list model is kept, so the list still shows filteredModel until setFilter is called
        // again.
        list.clearSelection();
        filter = null;
    }

    /**
     * Gathers the edge types that the extensions recommend between any two of their symbol
     * types, sorts them by name, fills the list model with them and applies a set filter again.
     *
     * @param extensions the available extensions
     */
    void setExtensions(List<ModelExtension> extensions) {
        // The set drops an edge type recommended for several pairs, going by EdgeType equality.
        final Set<EdgeType> types = new HashSet<>();
        for (ModelExtension ext : extensions) {
            List<SymbolType> symbolTypes = ext.getSymbolTypes();
            // Every ordered pair is asked, including a type paired with itself, so three symbol
            // types make nine getEdgeRecommendations calls for that extension.
            for (SymbolType from : symbolTypes) {
                for (SymbolType to : symbolTypes) {
                    types.addAll(ext.getEdgeRecommendations(from, to));
                }
            }
        }
        final List<EdgeType> sorted = new ArrayList<>(types);
        // String.compareTo compares by UTF-16 code unit, so the order is case-sensitive: an edge
        // type named Zeta sorts before one named alpha. Unequal edge types that share a name both
        // stay in the list, in the order the set gave them.
        Collections.sort(sorted, new Comparator<EdgeType>() {
            @Override
            public int compare(final EdgeType o1, final EdgeType o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        rawModel.clear();
        for (EdgeType type : sorted) {
            rawModel.addElement(type);
        }
        // The current filter is applied again so the filtered list matches the new raw list.
        setFilter(filter);
    }

    /**
     * A 16 by 16 arrow pointing right.
     */
    private static class ArrowIcon implements Icon {

        /**
         * Paints on a copy of the graphics, so the antialiasing, colour and stroke set here do not
         * stay on the list's context.
         */
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(Color.DARK_GRAY);
                g2.setStroke(new BasicStroke(1.5f));
                // The shaft runs at mid-height from x+2 to x+13. The filled head has its tip at
                // x+14 and an 8 pixel base at x+9, spanning y+4 to y+12.
                g2.drawLine(x + 2, y + 8, x + 13, y + 8);
                g2.fillPolygon(new int[]{x + 14, x + 9, x + 9}, new int[]{y + 8, y + 4, y + 12}, 3);
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
