/*
 * Displays lists as a tree list the user can drill into, with a title bar that leads back to the
 * root. updateModel wraps the lists and an action ID in an MTListTreeModel and hands it to a
 * UITreeList. Clicking a child of the node being viewed opens a symbol header in the Shell service
 * or a model header through Application. A viewing-node listener keeps the title label in step
 * with the tree list, and clicking the label returns the list to the root value. An inner renderer
 * draws each node kind and animates a ticker for nodes that are still loading.
 */
package galvovan.gui.objectinfo.listtab;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.tree.TreePath;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIViewingNodeChangedListener;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.tree.UITreeList;

public class ListTabView extends JPanel {

    private JLabel titleLabel;
    /**
     * The tree list whose model is replaced on each updateModel call; the title and click
     * listeners read its viewing node.
     */
    private UITreeList ilist;
    private List<MTList> model;
    /**
     * Arrow images handed to the tree list for its rows, plus a hover variant; reverseArrow is
     * used only on the title label, to mark it as a way back.
     */
    private ImageIcon arrow;
    private ImageIcon hoverArrow;
    private Icon reverseArrow;

    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ListTabView(List<MTList> model) {
        // Must run first because it creates topPanel and mainPanel, which the following lines
        // configure and fill.
        initComponents();
        setOpaque(false);
        topPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        titleLabel = new JLabel(langBundle.getString("Relations"));
        // Releasing the mouse on the title sets the list's viewing node back to the tree model's
        // root value.
        titleLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                ilist.setViewingNode(MTListTreeModel.getRootValue());
            }
        });
        ilist = new UITreeList();
        arrow = new ImageIcon(URLS.createURL("icon:o16/navigate_right.png"));
        hoverArrow = new ImageIcon(URLS.createURL("icon:o16/color1=888888/navigate_right.png"));
        reverseArrow = new ImageIcon(URLS.createURL("icon:o16/navigate_left.png"));

        topPanel.setLayout(new BorderLayout());
        topPanel.add(titleLabel, BorderLayout.CENTER);

        ilist.setArrow(arrow.getImage());
        ilist.setHoverArrow(hoverArrow.getImage());
        ilist.setOpaque(false);

        ilist.setExpandOnCellBounds(true);
        ilist.setClickAction(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {


                // The click action carries the child index as its command text, so "2" selects the
                // third child of the node currently being viewed.
                int index = Integer.parseInt(e.getActionCommand());
                Object o = ilist.getModel().getChild(ilist.getViewingNodePath().getLastPathComponent(), index);
                // Symbol headers open in the Shell editor and model headers open through
                // Application; a click on any other node type, such as a list, does nothing here.
                if (o instanceof MTSymbolHeader) {

                    Shell s = ExtensionFramework.getService(Shell.class);
                    s.edit(o, 0, 0, "");
                } else if (o instanceof MTModelHeader) {

                    Application.open((MTModelHeader) o);
                }
            }
        });
        mainPanel.add(ilist, BorderLayout.CENTER);
        ilist.setCellRenderer(new CellRenderer());
        ilist.addViewingNodeChangedListener(new UIViewingNodeChangedListener() {

            @Override
            public void viewingNodeChanged(Object newViewingNode, TreePath pathToViewingNode) {

                // While there is no current repository, the title is left unchanged.
                if (ExtensionFramework.getStore().getCurrentRepository() == null) {
                    return;
                }
                // Inside a list, the title shows that list's name with a back arrow and a hand
                // cursor, which mark it as clickable. At a String node the text and icon are
                // cleared and the default cursor comes back.
                if (newViewingNode instanceof MTList) {
                    titleLabel.setText(((MTList) newViewingNode).getTitle());
                    titleLabel.setIcon(reverseArrow);
                    titleLabel.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (newViewingNode instanceof String) {

                    titleLabel.setText("");
                    titleLabel.setIcon(null);
                    titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }

    /**
     * Each call builds a fresh tree model from the lists and actionID and swaps it in, rather than
     * editing the old model.
     */
    public void updateModel(List<MTList> model, Long actionID) {
        this.model = model;
        ilist.setModel(new MTListTreeModel(model, actionID));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        topPanel = new javax.swing.JPanel();

        setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 20));
        setLayout(new java.awt.BorderLayout());

        mainPanel.setLayout(new java.awt.BorderLayout());
        add(mainPanel, java.awt.BorderLayout.CENTER);

        // This GroupLayout, with its 336 by 100 gaps, is replaced by the BorderLayout that the
        // constructor sets on topPanel.
        javax.swing.GroupLayout topPanelLayout = new javax.swing.GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        topPanelLayout.setHorizontalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 336, Short.MAX_VALUE)
        );
        topPanelLayout.setVerticalGroup(
            topPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );

        add(topPanel, java.awt.BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel topPanel;
    // End of variables declaration//GEN-END:variables

    @SuppressWarnings("rawtypes") // Must be so for override 
    private class CellRenderer implements ListCellRenderer {

        /**
         * Keeps one ticker per list being loaded, so repeated paints of the same load node reuse a
         * running animation instead of creating new ones. The ticker is stopped once the list
         * itself is rendered.
         */
        private Map<MTList, UIBarsLoadIcon> loadingMap = new HashMap<MTList, UIBarsLoadIcon>();
        /**
         * One label is reused for every cell, so each branch sets both text and icon; a value of
         * any unmatched type keeps whatever the previous cell left.
         */
        private JLabel rend = new JLabel();

        @SuppressWarnings("rawtypes") // Must be so for override 
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // The right padding equals the arrow image's width so the text stays clear of the
            // arrow; an arrow 16 pixels wide gives a border of 10 on the left and 16 on the right.
            rend.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, ilist.getArrow().getWidth(null)));

            if (value instanceof MTList) {
                // When a list that earlier showed a loading ticker is rendered as itself, that
                // ticker is stopped.
                if (loadingMap.get((MTList) value) != null) {
                    loadingMap.get((MTList) value).stop();
                }
                rend.setText(((MTList) value).getTitle());
                rend.setIcon(new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png")));
            } else if (value instanceof MTSymbol) {
                MTSymbol s = (MTSymbol) value;
                rend.setText(s.getTitle());
                rend.setIcon(new _DrawableIcon(s.getVariant(), 16));

            } else if (value instanceof MTListTreeModel.LoadNode) {

                MTList loadingList = ((MTListTreeModel.LoadNode) value).getToLoad();

                UIBarsLoadIcon ticker;

                if (loadingMap.get(loadingList) != null) {
                    ticker = loadingMap.get(loadingList);
                } else {
                    ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
                    loadingMap.put(loadingList, ticker);
                }

                // The ticker is started only if it is not already running, since the same ticker
                // may still be animating from an earlier paint of this load node.
                if (!ticker.isRunning()) {
                    ticker.start();
                }

                UIAnimatedIcon loadIcon = new UIAnimatedIcon(ticker);

                rend.setText(langBundle.getString("Loading..."));
                rend.setIcon(loadIcon);
            } else if (value instanceof String) {
                rend.setText(value.toString());
                rend.setIcon(null);
            } else if (value instanceof MTListTreeModel.EmptyNode) {

                rend.setText(langBundle.getString("Empty"));
                rend.setIcon(null);
            } else if (value instanceof MTModelHeader) {
                MTModelHeader model = ((MTModelHeader) value);
                rend.setText(model.getTitle());
                rend.setIcon(new _DrawableIcon(model.getType(), 16));
            }
            // The check uses the label's last laid-out size, not the size of the new text. If the
            // label is at least as wide as the list minus the arrow, its maximum width is capped;
            // for example, a list 300 wide with a 16-wide arrow caps it at 284. Otherwise the
            // label has no limit.
            if (rend.getSize().width >= ilist.getSize().width - ilist.getArrow().getWidth(null)) {
                rend.setMaximumSize(new Dimension(ilist.getSize().width - ilist.getArrow().getWidth(null), rend.getSize().height));
            } else {
                rend.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
            }

            return rend;
        }
    }
}
