/*
 * Marks each visible vertex and edge that breaks down into other models with a semi-transparent
 * down-arrow icon. The decorator is always active and ignores all input. paint walks the
 * controller's visible vertices and edges, and the two isDecorated overloads decide which ones get
 * a mark, skipping anything in the current selection. It keeps no state beyond the controller and
 * the icon loaded once in the constructor.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;

public class BreakdownDecorator implements ViewDecorator {
    
    private final DefaultModelingController controller;
    private final Icon icon;
    
    public BreakdownDecorator(DefaultModelingController controller) {
        this.controller = controller;
        icon = new ImageIcon(URLS.createURL("icon:16/nav_down_white.png"));
    }
    
    @Override
    public UUID getUUID() {
        return UUID.fromString("819c5e7f-649b-4438-88d2-322639b3e36b");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("BreakdownDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public Cursor getCursor(Point p) {
        return null;
    }

    /**
     * Always true, so the marks are drawn whenever the view paints its decorators.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        // DON'T DO ANYTHING
    }

    @Override
    public boolean mousePressed(Point p) {
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        // DON'T DO ANYTHING
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
    }

    @Override
    public void paint(Graphics2D g) {
        for (MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
            if (isDecorated(vertex)) {
                Rectangle bounds = vertex.getBounds();
            
                // The icon sits 5 pixels left of the vertex and 12 pixels above its bottom edge;
                // bounds (100, 200, 80, 40) put it at (95, 228).
                int x = (int) (bounds.getX() - 5);
                int y = (int) (bounds.getY() + bounds.getHeight() - 12);
                
                // The previous composite is restored after each icon so the 0.8 alpha does not
                // carry into later painting.
                Composite c = g.getComposite();
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                icon.paintIcon(null, g, x, y);
                g.setComposite(c);
            }
        }
        
        for (MTCompleteEdge edge : controller.getModel().getVisibleEdges()) {
            if (isDecorated(edge)) {
                // Only the first segment of the path is used; a path with no control points or a
                // single point gets no mark.
                List<Point> points = edge.getPath().getControlPoints();
                
                if (points == null) {
                    continue;
                } else if (points.size() > 1) {
                    Point p1 = points.get(0);
                    Point p2 = points.get(1);
                    
                    int x, y;
                    
                    // Equal x means a vertical first segment, so the icon goes 8 pixels left of
                    // the line and 8 above the segment's midpoint, whichever end is higher; (100,
                    // 50) to (100, 150) gives (92, 92).
                    if (p1.x == p2.x) {
                        // Lodret. Placer ikonet ud for
                        x = p1.x - 8;
                        
                        if (p1.y < p2.y) {
                            y = p1.y + (p2.y - p1.y) / 2 - 8;
                        } else {
                            y = p2.y + (p1.y - p2.y) / 2 - 8;
                        }
                    } else {
                        // Vandret. Placer ikonet ud for
                        y = p1.y - 8;
                        
                        // Any segment that is not vertical is treated as horizontal, so the icon
                        // goes 8 pixels above the line and 8 left of the midpoint in either
                        // direction; (200, 40) to (60, 40) gives (122, 32).
                        if (p1.x < p2.x) {
                            x = p1.x + (p2.x - p1.x) / 2 - 8;
                        } else {
                            x = p2.x + (p1.x - p2.x) / 2 - 8;
                        }
                    }
                    
                    Composite c = g.getComposite();
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                    icon.paintIcon(null, g, x, y);
                    g.setComposite(c);
                }
            }
        }
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
    }

    @Override
    public void stopHover() {
    }
    
    /**
     * Selected vertices, TEXT-type vertices and breakdown symbols get no mark. Otherwise the rule
     * matches the one for edges: a single breakdown to the vertex's own model does not count, and
     * any other non-empty set does.
     */
    private boolean isDecorated(MTCompleteVertex vertex) {
        if (controller.getSelectionModel().getCurrentSelection().getVertices().contains(vertex)) {
            return false;
        }
        
        if (vertex.getType().getID().equals("TEXT") || vertex.isBreakdownSymbol()) {
            return false;
        }
        
        Collection<String> breakdownUUIDs = vertex.getSymbol().getBreakdownUUIDs();
        
        if (breakdownUUIDs.size() == 1) {
            // Vi ønsker kun at markere symboler der bryder ned til 
            // andre modeller end den igangværende
            return !(breakdownUUIDs.iterator().next().equals(vertex.getModel().getUUID()));
        } else {
            return !breakdownUUIDs.isEmpty();
        }
    }
    
    /**
     * Selected edges are skipped. Breakdowns {own model} give false, {own model, another} give
     * true, and none give false.
     */
    private boolean isDecorated(MTCompleteEdge edge) {
        if (controller.getSelectionModel().getCurrentSelection().getEdges().contains(edge)) {
            return false;
        }
        
        Collection<String> breakdownUUIDs = edge.getBreakdownUUIDs();
        
        if (breakdownUUIDs.size() == 1) {
            // Vi ønsker kun at markere forbindelser der bryder ned til 
            // andre modeller end den igangværende
            return !(breakdownUUIDs.iterator().next().equals(edge.getModel().getUUID()));
        } else {
            return !breakdownUUIDs.isEmpty();
        }
    }
}
