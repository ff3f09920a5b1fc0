/*
 * Shows a complete model in two tabs: a pre-rendered picture of the model, and a data tab holding
 * an info panel for either the model or the symbol of a clicked vertex. The constructor builds the
 * tabs, puts a ModelViewPanel into the model tab and shows the model's own data. A mouse release
 * on the picture hit-tests vertex bounds, updates currentVertex, swaps the data tab's view through
 * showData and selects the data tab. Info panels are created on first use and cached, and
 * dispose() releases all of them. copyState carries the selected tab, scroll positions and
 * selected symbol over from another view of the same kind.
 */
package galvovan.revision.gui;

import galvovan.gui.objectinfo.ObjectInfoPanel;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

public class RevisionModelView extends RevisionView {

    /**
     * The model is both rendered and hit-tested, so the picture and click detection always use the
     * same vertex bounds.
     */
    private MTCompleteModel model;
    /**
     * Created on the first showData(model); the constructor makes that call, so this is set once
     * construction finishes.
     */
    private ObjectInfoPanel modelInfoPanel;
    /**
     * Vertex whose symbol the data tab shows, or null while the model itself is shown; copyState
     * reads it to restore the selection in another view.
     */
    private MTCompleteVertex currentVertex;
    /**
     * One panel per symbol, so clicking the same vertex again reuses its panel instead of building
     * a new one; every entry is disposed in dispose().
     */
    private Map<MTCompleteSymbol,ObjectInfoPanel> symbolInfoPanels = new HashMap<MTCompleteSymbol,ObjectInfoPanel>();

    /** Creates new form RevisionModelView */
    public RevisionModelView(MTCompleteModel model) {
        this.model = model;
        initComponents();
        // Each scroll step moves 20 pixels in both panes.
        modelScrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        modelScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        dataScrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        dataScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        // The model is rendered once, inside the ModelViewPanel constructor, so a renderer or
        // memory failure surfaces here as a RuntimeException.
        modelScrollPane.setViewportView(new ModelViewPanel());
        showData(model);
    }

    @Override
    public void dispose() {
        if (modelInfoPanel != null) modelInfoPanel.dispose();
        for (ObjectInfoPanel panel : symbolInfoPanels.values()) {
            panel.dispose();
        }
    }

    @Override
    public void copyState(RevisionView other) {
        if (other instanceof RevisionModelView) {
            RevisionModelView otherView = (RevisionModelView)other;
            tabbedPane.setSelectedIndex(otherView.tabbedPane.getSelectedIndex());
            this.modelScrollPane.getHorizontalScrollBar().setValue(
                    otherView.modelScrollPane.getHorizontalScrollBar().getValue());
            this.modelScrollPane.getVerticalScrollBar().setValue(
                    otherView.modelScrollPane.getVerticalScrollBar().getValue());
            this.dataScrollPane.getHorizontalScrollBar().setValue(
                    otherView.dataScrollPane.getHorizontalScrollBar().getValue());
            this.dataScrollPane.getVerticalScrollBar().setValue(
                    otherView.dataScrollPane.getVerticalScrollBar().getValue());
            // Cleared first so that, if no vertex matches, currentVertex stays null and the data
            // tab keeps its current view.
            currentVertex = null;
            if (otherView.currentVertex != null) {
                // Vertices belong to a different model object than the other view's, so they are
                // matched by symbol equality; the first match wins.
                for (MTCompleteVertex v : this.model.getVertices()) {
                    if (v.getSymbol().equals(otherView.currentVertex.getSymbol())) {
                        currentVertex = v;
                        showData(currentVertex.getSymbol());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Anything that is not an MTCompleteModel is cast to MTCompleteSymbol, so any other type
     * throws ClassCastException.
     */
    private void showData(MTDataObject object) {
        if (object instanceof MTCompleteModel) {
            if (modelInfoPanel == null) modelInfoPanel = createInfoPanel(object);
            dataScrollPane.setViewportView(modelInfoPanel);
        } else {
            MTCompleteSymbol symbol = (MTCompleteSymbol)object;
            ObjectInfoPanel infoPanel = symbolInfoPanels.get(symbol);
            if (infoPanel == null) {
                infoPanel = createInfoPanel(symbol);
                symbolInfoPanels.put(symbol, infoPanel);
            }
            dataScrollPane.setViewportView(infoPanel);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        tabbedPane = new JTabbedPane();
        modelScrollPane = new JScrollPane();
        dataScrollPane = new JScrollPane();

        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        // Tab order matters: the model tab is index 0 and the data tab index 1, which the mouse
        // handler selects directly.
        tabbedPane.addTab(bundle.getString("RevisionModelView.modelScrollPane.TabConstraints.tabTitle"), modelScrollPane);
        tabbedPane.addTab(bundle.getString("RevisionModelView.dataScrollPane.TabConstraints.tabTitle"), dataScrollPane);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 734, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
                .addContainerGap())
        );
    }


    /**
     * Panel sized exactly to an image rendered once at construction, so later changes to the model
     * are not drawn.
     */
    private class ModelViewPanel extends JPanel {
        private BufferedImage image;

        public ModelViewPanel() {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            this.setBackground(Color.WHITE);
            this.setOpaque(true);
            image = createImage();
            this.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // The image is drawn unscaled at 0,0, so panel coordinates equal model
                    // coordinates and can be tested against vertex bounds directly.
                    MTCompleteVertex v = findVertexAtLocation(e.getX(),e.getY());
                    // A click on empty space goes back to showing the model's data.
                    if (v == null) {
                        currentVertex = null;
                        showData(model);
                    } else {
                        currentVertex = v;
                        showData(currentVertex.getSymbol());
                    }
                    tabbedPane.setSelectedIndex(1);
                }
            });
        }

        /**
         * Minimum, preferred and maximum sizes all equal the image size, so the scroll pane
         * scrolls rather than squeezing the panel.
         */
        @Override
        public Dimension getMaximumSize() {
            return getImageSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getImageSize();
        }

        @Override
        public Dimension getPreferredSize() {
            return getImageSize();
        }
        
        @Override
        protected void paintComponent(Graphics g) {            
            super.paintComponent(g);
            g.setColor(Color.WHITE);
            // Paints white beyond the image so any area outside it stays the background colour.
            g.fillRect(0,0,10000,10000);
            g.drawImage(image, 0, 0, null);
        }

        private Dimension getImageSize() {
            // Falls back to the default preferred size while no image has been assigned.
            return image == null?super.getPreferredSize():new Dimension(image.getWidth(), image.getHeight());
        }

        /**
         * Returns the first vertex, in getVertices order, whose bounds contain the point, so with
         * overlapping vertices the earlier one wins.
         */
        private MTCompleteVertex findVertexAtLocation(int x, int y) {
            for (MTCompleteVertex vertex : model.getVertices()) {
                if (vertex.getBounds().contains(new Point(x,y))) return vertex;
            }
            return null;
        }
        
        private BufferedImage createImage() {
            // Adds a 10-pixel margin to the model's extent: a furthest extent of 300x200 gives a
            // 310x210 image.
            Dimension dim = getModelSize(model);
            dim.width+=10;
            dim.height += 10;
            BufferedImage img = null;
            try {
            img = new BufferedImage(dim.width,dim.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = img.createGraphics();
            g2.setColor(Color.WHITE);
            g2.fillRect(0,0,dim.width,dim.height);
            g2.setClip(0,0,dim.width,dim.height);
            renderModel(model, g2);
            g2.dispose();
            } catch (OutOfMemoryError err) {
                throw new RuntimeException("The model is to large!",err);
            }
            return img;
        }

        private void renderModel(MTCompleteModel model, Graphics2D g2) {
            // Without a registered RendererService no picture can be drawn, so construction fails
            // with an exception.
            RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(),null);
            if (rs != null) {
                ModelRenderer<Graphics2D> renderer = rs.createModelRenderer(rs.getDefaultFlavor());
                MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
                MTLanguage lang = ExtensionFramework.getStore().getCurrentLanguage();
                renderer.setModel(model);
                renderer.setLayers(model.getLayers());
                // Only the store's current language is passed to the renderer.
                renderer.setLanguages(Collections.singleton(lang));
                renderer.setColorScheme(currentRepository.getCurrentColorScheme());
                // Turn on anti-aliasing
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                renderer.render(g2);
            } else {
                throw new RuntimeException("No renderer installed");
            }
        }

        private Dimension getModelSize(MTCompleteModel model) {
        // Starts at 20 so an empty model still yields a 20x20 extent before the margin is added.
        int maxX = 20;
        int maxY = 20;
        for (MTCompleteVertex vertex : model.getVertices()) {
            Rectangle bounds = vertex.getBounds();
            // Takes the right and bottom edges of vertex and label bounds: a vertex at x=100 with
            // width 50 raises maxX to 150.
            if (bounds.x+bounds.width > maxX) maxX = (bounds.x+bounds.width);
            if (bounds.y+bounds.height > maxY) maxY = (bounds.y+bounds.height);
            bounds = vertex.getLabelBounds();
            if (bounds.x+bounds.width > maxX) maxX = (bounds.x+bounds.width);
            if (bounds.y+bounds.height > maxY) maxY = (bounds.y+bounds.height);
        }
        for (MTCompleteEdge edge : model.getEdges()) {
            for (Point p : edge.getPath().getControlPoints()) {
                // Edge control points count too; fractional coordinates are truncated, so 180.7
                // gives 180.
                if (p.getX() > maxX) maxX = (int)p.getX();
                if (p.getY() > maxY) maxY = (int)p.getY();
            }
            Rectangle bounds = edge.getLabelBounds();
            if (bounds.x+bounds.width > maxX) maxX = (bounds.x+bounds.width);
            if (bounds.y+bounds.height > maxY) maxY = (bounds.y+bounds.height);
        }
        return new Dimension(maxX, maxY);
    }
    }

    private JScrollPane dataScrollPane;
    private JScrollPane modelScrollPane;
    private JTabbedPane tabbedPane;

}
