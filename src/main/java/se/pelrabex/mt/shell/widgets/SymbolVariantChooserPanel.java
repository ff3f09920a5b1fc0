/*
 * Lists symbol variants gathered from model extensions in a JList and lets a chooser dialog read
 * the selection. Two list models are kept. rawModel holds every variant sorted by name, and
 * filteredModel holds the subset the current filter accepts; setFilter switches the list between
 * them. A choice is reported as a one-element or empty list, either on request through
 * findChosenValue or on a double-click through the registered callback, and both paths check the
 * filter again. Each cell shows the variant's name with a 16×16 icon from the icon factory.
 */
package se.pelrabex.mt.shell.widgets;

import java.awt.Dimension;
import java.awt.Rectangle;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class SymbolVariantChooserPanel extends JPanel implements
        ChooserWidget<SymbolVariant> {

    private DefaultListModel rawModel;
    /**
     * Rebuilt from rawModel on every setFilter call with a non-null filter.
     */
    private DefaultListModel filteredModel;
    private ChooserFilter<SymbolVariant> filter;
    /**
     * Set through setCallback and used only by the double-click handler.
     */
    private ChooserCallback<SymbolVariant> callback;
    private DrawableIconFactory iconFactory;
    private JScrollPane jScrollPane1;
    private JList list;

    /**
     * Creates new form SymbolVariantChooserPanel
     */
    public SymbolVariantChooserPanel(final DrawableIconFactory iconFactory) {
        rawModel = new DefaultListModel();
        filteredModel = new DefaultListModel();
        initComponents();
        this.iconFactory = iconFactory;
        list.setCellRenderer(new UIListCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel r, Object cell) {
                super.updateRendererComponent(r, cell);
                if (cell instanceof SymbolVariant) {
                    final SymbolVariant v = (SymbolVariant) cell;
                    r.setText(v.getName());
                    r.setIcon(SymbolVariantChooserPanel.this.iconFactory.createDrawableIcon(v, new Dimension(16, 16)));
                }
            }
        });
        // Replaces the placeholder model installed by initComponents.
        list.setModel(rawModel);
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                // Only a left-button double-click counts as a choice.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    final int closestIndex = list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest cell even for a click below the last
                    // row, so the click must lie inside that cell's bounds. An empty list gives
                    // index -1 and null bounds, which skips the choice.
                    final Rectangle cellBounds = list.getCellBounds(closestIndex, closestIndex);
                    if (cellBounds != null && cellBounds.contains(e.getPoint())) {
                        // Reads from whichever model the list currently shows, filtered or raw.
                        final SymbolVariant selected = (SymbolVariant) list.getModel().getElementAt(closestIndex);
                        // if no filter - accept; if filter - select only
                        // the variants allowed by filter
                        if (filter == null || filter.accept(selected)) {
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
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    }// </editor-fold>//GEN-END:initComponents

    @Override
    public void findChosenValue(ChooserCallback<SymbolVariant> callback) {
        // Reports to the callback passed in, not the registered one. Nothing selected, or a
        // selection the filter rejects, gives an empty list; otherwise the result is a one-element
        // list.
        SymbolVariant selected = (SymbolVariant) list.getSelectedValue();
        
        if (selected == null) {
            callback.done(new ArrayList<SymbolVariant>());
        } else {
            if (filter == null || filter.accept(selected)) {
                callback.done(Arrays.asList(selected));
            } else {
                callback.done(new ArrayList<SymbolVariant>());
            }
        }
    }

    @Override
    public void setPreselectedValue(final SymbolVariant preselected) {
        // Preselects only when nothing is selected yet, so an existing selection wins;
        // setSelectedValue also scrolls to the value.
        if (list.getSelectedIndex() == -1 && preselected != null) {
            list.setSelectedValue(preselected, true);
        }
    }

    @Override
    public void setCallback(ChooserCallback<SymbolVariant> callback) {
        this.callback = callback;
    }

    @Override
    public void setFilter(ChooserFilter<SymbolVariant> filter) {
        this.filter = filter;
        if (filter != null) {
            filteredModel.clear();
            for (int i = 0; i < rawModel.getSize(); i++) {
                SymbolVariant type = (SymbolVariant) rawModel.get(i);
                if (filter.accept(type)) {
                    filteredModel.addElement(type);
                }
            }
            list.setModel(filteredModel);
        } else {
            list.setModel(rawModel);
        }
    }

    @Override
    public JComponent getChooserComponent() {
        return this;
    }

    @Override
    public void reset() {
        list.clearSelection();
        filter = null;
    }

    /**
     * Sammelt alle Symbolvarianten aus den Erweiterungen, sortiert sie nach
     * Namen, füllt damit das Listmodell und wendet einen gesetzten Filter
     * erneut an
     *
     * @param extensions die verfügbaren Erweiterungen
     */
    void setExtensions(List<ModelExtension> extensions) {
        // The set drops a variant reached through several types or extensions, judged by
        // SymbolVariant's equals and hashCode.
        final Set<SymbolVariant> variants = new HashSet<>();
        
        for (ModelExtension ext : extensions) {
            for (SymbolType type : ext.getSymbolTypes()) {
                for (SymbolVariant v : type.getVariants()) {
                    variants.add(v);
                }
            }
        }
        final List<SymbolVariant> sorted = new ArrayList<>(variants);
        Collections.sort(sorted, new Comparator<SymbolVariant>() {
            @Override
            public int compare(final SymbolVariant o1, final SymbolVariant o2) {
                // String.compareTo is case-sensitive, so a name starting with "Z" sorts before one
                // starting with "a".
                return o1.getName().compareTo(o2.getName());
            }
        });
        rawModel.clear();
        for (SymbolVariant variant : sorted) {
            rawModel.addElement(variant);
        }
        // Re-applies the current filter so filteredModel matches the new contents. With no filter,
        // the list switches back to rawModel.
        setFilter(filter);
    }
}
