/*
 * Shows four arrows around the editable vertex under the mouse and turns a press and release on an
 * arrow into either a new linked symbol or a relation drag. mouseMoved picks the vertex and
 * computes the arrow rectangles, together with hoverBounds, their union with the vertex.
 * mousePressed records which arrow was hit, and mouseReleased acts on it and hides the arrows
 * until a different vertex is hovered. The arrows stay up while the mouse is over the linked
 * ActionDecorator's bar for the same vertex. All geometry is in model coordinates, taken from the
 * vertex's bounds.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.EdgeEditor;
import se.pelrabex.mt.tools.URLS;

/**
 * Quick draw: arrows on the four sides of the vertex under the mouse. Clicking an arrow places
 * the next symbol of the same variant on that side, joined by the recommended relation; dragging
 * from an arrow starts a relation from that side to a symbol the user clicks.
 */
public class QuickDrawDecorator implements ViewDecorator {

    /**
     * Width and height of each arrow's square.
     */
    private static final int ARROW_SIZE = 14;
    /**
     * The gap between the vertex's edge and each arrow.
     */
    private static final int SPACE_FROM_SYMBOL = 6;
    /** The gap between a symbol and the next one quick draw places. */
    private static final int SPACE_TO_OUTPUT = 60;

    private final DefaultModelingController controller;
    private final DefaultModelingView view;
    /**
     * May stay null, in which case only hoverBounds keeps the arrows shown.
     */
    private ActionDecorator actionDecorator;
    private DrawableIconFactory iconFactory;
    /**
     * Null whenever no vertex is hovered, or the hovered one is frozen, a holder, or the
     * controller is not editable.
     */
    private MTCompleteVertex vertex;
    /**
     * Holds exactly the four directions while vertex is set, and is empty otherwise.
     */
    private final Map<MethodSupport.Direction, Rectangle> arrows = new EnumMap<>(MethodSupport.Direction.class);
    /**
     * Non-null exactly when vertex is non-null; mouseMoved relies on this when it calls contains.
     */
    private Rectangle hoverBounds;
    /**
     * The arrow hit by the last accepted press, or null when no press is pending.
     */
    private MethodSupport.Direction pressed;
    private Point mousePoint = new Point();
    /**
     * Set by stopHover and by a release. Only setVertex clears it, so the arrows stay hidden over
     * the same vertex until the mouse reaches another vertex or leaves.
     */
    private boolean hidden;

    public QuickDrawDecorator(DefaultModelingController controller, DefaultModelingView view) {
        this.controller = controller;
        this.view = view;
    }

    /**
     * Links the action decorator, whose bar below the vertex keeps the arrows shown.
     */
    public void setActionDecorator(ActionDecorator actionDecorator) {
        this.actionDecorator = actionDecorator;
    }

    /**
     * @return the area of the vertex and its arrows, or null while no vertex is hovered
     */
    public Rectangle getHoverBounds() {
        // Returns a copy, so callers cannot resize the area this decorator tests against.
        return hoverBounds == null ? null : new Rectangle(hoverBounds);
    }

    @Override
    public UUID getUUID() {
        // A fixed UUID, so the view settings can recognise this decorator from one run to the
        // next.
        return UUID.fromString("7d0c4a8e-5f7b-4f6e-9a43-2b1c8f3e6d15");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("QuickDrawDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/nav_right_blue.png"));
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // Quick draw places symbols through the controller, which asks the look and feels.
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        // The model checks the rules when quick draw places a symbol or a relation.
    }

    @Override
    public void paint(Graphics2D g) {
        if (!isActive()) {
            return;
        }
        // Draws on a copy of the graphics, so the composite and colour set here never reach
        // whatever paints next.
        Graphics2D g2 = (Graphics2D) g.create();
        for (Map.Entry<MethodSupport.Direction, Rectangle> e : arrows.entrySet()) {
            Rectangle r = e.getValue();
            // The arrow under the mouse is drawn opaque and the others at 60 percent.
            Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    r.contains(mousePoint) ? 1.0f : 0.6f);
            g2.setComposite(composite);
            g2.setColor(new Color(60, 130, 210));
            g2.fill(arrowShape(e.getKey(), r));
        }
        g2.dispose();
    }

    @Override
    public boolean isActive() {
        // Turning quick draw off in the controller hides the arrows at once, with no need to clear
        // the vertex.
        return vertex != null && !hidden && controller.isQuickDrawEnabled();
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return isActive() && this.vertex == vertex;
    }

    @Override
    public void stopHover() {
        // Does nothing while no vertex is held, which saves a repaint.
        if (vertex != null) {
            hidden = true;
            view.repaint();
        }
    }

    @Override
    public boolean mousePressed(Point p) {
        // Presses are declined while hidden, so a second press after a release falls through to
        // the editor.
        if (!isActive()) {
            return false;
        }
        for (Map.Entry<MethodSupport.Direction, Rectangle> e : arrows.entrySet()) {
            // The arrows never overlap, so the first that contains the point is the only one.
            if (e.getValue().contains(p)) {
                pressed = e.getKey();
                return true;
            }
        }
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        // pressed is cleared before the checks, so a release without a matching press, or after
        // the vertex was lost, does nothing.
        MethodSupport.Direction direction = pressed;
        pressed = null;
        MTCompleteVertex source = vertex;
        if (direction == null || source == null) {
            return;
        }
        hidden = true;
        // A release inside the pressed arrow counts as a click. A release elsewhere, even on
        // another arrow, starts a relation instead.
        if (arrows.get(direction).contains(p)) {
            addOutput(source, direction);
        } else {
            // Dragged off the arrow: the relation starts from that side and follows the mouse.
            controller.placeRelation(source, direction);
        }
        view.repaint();
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        mousePoint = p;
        MTCompleteVertex v = controller.getModel().getVertex(p, false, new ArrayList<>());
        // The model's vertex at the point wins. Moving straight from one vertex to another
        // rebuilds the arrows at once.
        if (v != null && v != vertex) {
            setVertex(v);
        } else if (v == null && vertex != null && !hoverBounds.contains(p)
                && (actionDecorator == null || !actionDecorator.isHovering(vertex)
                || actionDecorator.getHoverBounds() == null
                || !actionDecorator.getHoverBounds().contains(p))) {
            // Reached only when the mouse is off every vertex, outside hoverBounds, and not over
            // the action decorator's bar for this same vertex.
            setVertex(null);
        }
        // Repaints on every move, because the opacity of the arrow under the mouse follows
        // mousePoint.
        view.repaint();
    }

    @Override
    public Cursor getCursor(Point p) {
        if (isActive()) {
            for (Rectangle r : arrows.values()) {
                if (r.contains(p)) {
                    return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                }
            }
        }
        return null;
    }

    private void setVertex(MTCompleteVertex v) {
        arrows.clear();
        hidden = false;
        // Only an editable, unfrozen vertex that is not a holder gets arrows. Anything else leaves
        // the decorator without a vertex, which counts as not hovering.
        vertex = v != null && !v.isFrozen() && !v.isHolder() && controller.isEditable() ? v : null;
        hoverBounds = null;
        if (vertex == null) {
            return;
        }
        Rectangle b = vertex.getBounds();
        // For vertex bounds (100,100,80,40) the centre is (140,120), so TOP is (133,80,14,14),
        // BOTTOM is (133,146), LEFT is (80,113) and RIGHT is (186,113). hoverBounds then becomes
        // (80,80,120,80).
        int half = ARROW_SIZE / 2;
        arrows.put(MethodSupport.Direction.TOP, new Rectangle((int) b.getCenterX() - half,
                b.y - SPACE_FROM_SYMBOL - ARROW_SIZE, ARROW_SIZE, ARROW_SIZE));
        arrows.put(MethodSupport.Direction.BOTTOM, new Rectangle((int) b.getCenterX() - half,
                b.y + b.height + SPACE_FROM_SYMBOL, ARROW_SIZE, ARROW_SIZE));
        arrows.put(MethodSupport.Direction.LEFT, new Rectangle(b.x - SPACE_FROM_SYMBOL - ARROW_SIZE,
                (int) b.getCenterY() - half, ARROW_SIZE, ARROW_SIZE));
        arrows.put(MethodSupport.Direction.RIGHT, new Rectangle(b.x + b.width + SPACE_FROM_SYMBOL,
                (int) b.getCenterY() - half, ARROW_SIZE, ARROW_SIZE));
        hoverBounds = new Rectangle(b);
        for (Rectangle r : arrows.values()) {
            hoverBounds.add(r);
        }
    }

    /**
     * Places the next symbol of the source's variant on one side of it, joined by the relation
     * recommended between the two.
     */
    private void addOutput(MTCompleteVertex source, MethodSupport.Direction direction) {
        // The new symbol gets the size the controller gives its variant, not the size of the
        // source.
        SymbolVariant variant = source.getVariant();
        Dimension size = controller.getSizeForVariant(variant);
        Rectangle b = source.getBounds();
        Rectangle output = new Rectangle(size);
        Point from;
        // For source bounds (100,100,80,40), a new 80 by 40 symbol and RIGHT, the output goes at
        // (240,100) and the relation starts from (180,120), the middle of the right edge.
        switch (direction) {
            case TOP:
                output.setLocation((int) b.getCenterX() - size.width / 2, b.y - SPACE_TO_OUTPUT - size.height);
                from = new Point((int) b.getCenterX(), b.y);
                break;
            case BOTTOM:
                output.setLocation((int) b.getCenterX() - size.width / 2, b.y + b.height + SPACE_TO_OUTPUT);
                from = new Point((int) b.getCenterX(), b.y + b.height);
                break;
            case LEFT:
                output.setLocation(b.x - SPACE_TO_OUTPUT - size.width, (int) b.getCenterY() - size.height / 2);
                from = new Point(b.x, (int) b.getCenterY());
                break;
            case RIGHT:
            default:
                output.setLocation(b.x + b.width + SPACE_TO_OUTPUT, (int) b.getCenterY() - size.height / 2);
                from = new Point(b.x + b.width, (int) b.getCenterY());
                break;
        }
        // A symbol that would land at a negative coordinate, such as above a vertex near the top,
        // is not placed at all.
        if (output.x < 0 || output.y < 0) {
            return;
        }
        // Tells the controller whether the new symbol sits beside the source or above or below it.
        boolean horizontal = direction == MethodSupport.Direction.LEFT
                || direction == MethodSupport.Direction.RIGHT;
        EdgeType type = EdgeEditor.getRecommendedType((DefaultModelingModel) controller.getModel(),
                source, source, null, iconFactory);
        controller.addOutput(source, output, variant, horizontal, type, false, from.x, from.y);
    }

    /**
     * Each arrow is a triangle filling its square, with its point at the middle of the side facing
     * away from the vertex.
     */
    private static Polygon arrowShape(MethodSupport.Direction direction, Rectangle r) {
        Polygon p = new Polygon();
        switch (direction) {
            case TOP:
                p.addPoint(r.x, r.y + r.height);
                p.addPoint(r.x + r.width / 2, r.y);
                p.addPoint(r.x + r.width, r.y + r.height);
                break;
            case BOTTOM:
                p.addPoint(r.x, r.y);
                p.addPoint(r.x + r.width / 2, r.y + r.height);
                p.addPoint(r.x + r.width, r.y);
                break;
            case LEFT:
                p.addPoint(r.x + r.width, r.y);
                p.addPoint(r.x, r.y + r.height / 2);
                p.addPoint(r.x + r.width, r.y + r.height);
                break;
            case RIGHT:
            default:
                p.addPoint(r.x, r.y);
                p.addPoint(r.x + r.width, r.y + r.height / 2);
                p.addPoint(r.x, r.y + r.height);
                break;
        }
        return p;
    }
}
