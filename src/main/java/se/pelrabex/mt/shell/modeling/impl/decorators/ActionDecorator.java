/*
 * Shows a small bar of action buttons under whichever diagram vertex the pointer rests on, and
 * runs the button that is clicked. mouseMoved looks up the vertex under the pointer and drives a
 * three-state machine (INACTIVE, ACTIVE, HIDDEN). Entering a vertex calls setVertex, which builds
 * the actions that apply to that symbol through createActions and lays them out in a HoverBar.
 * paint, mousePressed and getCursor reach that bar only while isActive holds. A breakdown button
 * fetches target models on a SwingWorker and then opens one model or lists several, and the unlock
 * button opens RevisionTransitionPopup, which loads a revision operation and performs it in the
 * background.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.BreakdownsPopup;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingView;
import se.pelrabex.mt.shell.modeling.impl.SymbolRevisionTransitionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class ActionDecorator implements ViewDecorator {
    
    // Action that also receives the point where it was triggered
    private static abstract class HoverAction extends AbstractAction {
        public abstract void actionPerformed(ActionEvent e, Point p);

        /**
         * Plain Swing dispatch has no point, so this forwards null; only HoverBar.mousePressed
         * supplies a real one.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            actionPerformed(e, null);
        }
    }
    
    /**
     * Layout in pixels: each button cell is ICON_SIZE square, cells are SPACE_BETWEEN_ICONS apart,
     * the bar sits SPACE_FROM_SYMBOL below the vertex, and PADDING surrounds the row of cells.
     */
    private static final int ICON_SIZE = 16;
    private static final int SPACE_FROM_SYMBOL = 5;
    private static final int SPACE_BETWEEN_ICONS = 5;
    private static final int PADDING = 3;
    
    private DefaultModelingController controller;
    private DefaultModelingView view;
    private DrawableIconFactory iconFactory;
    /**
     * Union of the hovered vertex's bounds and the bar's bounds; the pointer may travel anywhere
     * inside it without the bar closing.
     */
    private Rectangle hoverBounds;
    private MTCompleteVertex vertex;
    /**
     * Bounds captured when the vertex was chosen; in HIDDEN state the bar stays away until the
     * pointer leaves this area.
     */
    private Rectangle vertexBounds;
    private HoverBar hoverBar;
    private QuickDrawDecorator quickDrawDecorator;
    private final Icon unapprove = getUnapproveImage();

    private Icon getUnapproveImage() { 
        return new ImageIcon(URLS.createURL("icon:o16/wf_small_maintenance.png"));
    }
    
    /**
     * INACTIVE means no vertex is tracked, ACTIVE means a vertex is tracked and its bar is shown
     * if it has any actions, and HIDDEN means stopHover dismissed the bar while the pointer was
     * still on the vertex.
     */
    private static enum State {
        
        INACTIVE,
        ACTIVE,
        HIDDEN
        
    }

    private State state = State.INACTIVE;
    
    public ActionDecorator(DefaultModelingController controller, DefaultModelingView view) {
        this.controller = controller;
        this.view = view;
    }
    
    public void setQuickDrawDecorator(QuickDrawDecorator quickDrawDecorator) {
        this.quickDrawDecorator = quickDrawDecorator;
    }
    
    /**
     * Covers only the bar, not the vertex, and is null before any vertex has been entered or when
     * the current vertex has no actions.
     */
    public Rectangle getHoverBounds() {
        return hoverBar == null ? null : hoverBar.getBounds();
    }

    /**
     * Checks the lock and the model's edit state again because this method is public and can be
     * reached other than through the bar button; the popup is anchored at the vertex centre.
     */
    public void editLockedSymbol(MTCompleteVertex vertex) { 
        if (vertex.getSymbol().isRevisionLocked() && controller.getModel().getEditState().isEditable()) { 
            SymbolRevisionTransitionEditor editor = new SymbolRevisionTransitionEditor(vertex.getSymbol()); 
             RevisionTransitionPopup ui = new RevisionTransitionPopup((Window) view.getTopLevelAncestor()); 
             ui.setEditor(editor);
             Point p = new Point((int) vertex.getBounds().getCenterX(), (int) vertex.getBounds().getCenterY());
             ui.show(view.getViewComponent(), p.x, p.y); 
         }
   }
    
    @Override
    public UUID getUUID() {
        return UUID.fromString("fa15492e-b582-455f-b59c-6d25ef905fb9");
    }
    
    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("ActionDecorator.name");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/document_empty_right.png"));
    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {
    }
    
    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory = iconFactory;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
    }

    @Override
    public void paint(Graphics2D g) {
        g = (Graphics2D) g.create();
        if (isActive()) {
            hoverBar.paint(g);
        }
    }

    /**
     * A vertex with no applicable actions leaves state ACTIVE with a null bar, so both conditions
     * must hold before the bar is painted or receives events.
     */
    @Override
    public boolean isActive() {
        return state == State.ACTIVE && hoverBar != null;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return isActive() && this.vertex == vertex;
    }

    /**
     * Only ACTIVE moves to HIDDEN; HIDDEN keeps the bar away until mouseMoved sees the pointer
     * leave the vertex.
     */
    @Override
    public void stopHover() {
        if (state == State.ACTIVE) {
            state = State.HIDDEN;
        }
        
        view.repaint();
    }

    @Override
    public boolean mousePressed(Point p) {
        if (isActive()) {
            return hoverBar.mousePressed(p);
        }
        
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        // Don't do anything
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    /**
     * At most one state transition per move; the bar gets the point afterwards so the icon under
     * the pointer is drawn at full opacity on the repaint.
     */
    @Override
    public void mouseMoved(Point p) {
        MTCompleteVertex v = findVertex(p);
        
        switch (state) {
            case INACTIVE:
                // Entering any vertex from INACTIVE tracks it at once, even if it ends up with no
                // buttons.
                if (v != null) {
                    setVertex(v);
                    setState(State.ACTIVE);
                }
                
                break;
                
            case ACTIVE:
                // Switching to another vertex happens only while the pointer is still inside the
                // current vertex's bounds, so passing over a neighbouring symbol on the way down
                // to the bar does not replace it.
                if (v != null && v != vertex && vertex.getBounds().contains(p)) {
                    setVertex(v);
                    setState(State.ACTIVE);
                } else {
                    // The bar closes only when the pointer is outside hoverBounds and also not
                    // inside the quick-draw decorator's hover area for this same vertex; moving
                    // onto a quick-draw handle that lies outside hoverBounds keeps the bar open.
                    if (
                        !hoverBounds.contains(p)
                        &&
                        (  
                            quickDrawDecorator == null || !quickDrawDecorator.isHovering(vertex)
                            ||
                            !quickDrawDecorator.getHoverBounds().contains(p)
                        )
                    ) {
                        setState(State.INACTIVE);
                    }
                }
                
                break;
                
            case HIDDEN:
                // HIDDEN becomes INACTIVE only after the pointer leaves the vertex, so a dismissed
                // bar comes back on a later move onto a vertex and not straight away.
                if (!vertexBounds.contains(p)) {
                    setState(State.INACTIVE);
                }
                
                break;
        }
        
        if (isActive()) {
            hoverBar.mouseMoved(p);
        }
        
        view.repaint();
    }

    @Override
    public Cursor getCursor(Point p) {
        if (isActive()) {
            return hoverBar.getCursor(p);
        }
        
        return null;
    }
    
    /**
     * Called before the state turns ACTIVE; the action list and bar are rebuilt each time a vertex
     * is entered, so the buttons reflect the symbol's current breakdowns, attributes, documents
     * and lock.
     */
    private void setVertex(MTCompleteVertex vertex) {
        this.vertex = vertex;
        this.vertexBounds = vertex.getBounds();
        
        List<HoverAction> actions = createActions(vertex);
        // Fetched again instead of reusing vertexBounds because add below grows this rectangle to
        // include the bar.
        hoverBounds = vertex.getBounds();
        
        // No actions means no bar, and isActive then stays false for this vertex.
        if (actions.isEmpty()) {
            hoverBar = null;
        } else {
            hoverBar = new HoverBar(actions);
            hoverBounds.add(hoverBar.getBounds());
        }
    }
    
    private void setState(State state) {
        this.state = state;
        view.repaint();
    }
    
    private MTCompleteVertex findVertex(Point p) {
        // Asks the model for the vertex at the point, passing false and an empty list; the result
        // is null when nothing is under the point.
        return controller.getModel().getVertex(p, false, new ArrayList<>());
    }
    
    /**
     * List order is the left-to-right order of the buttons: breakdowns, description, attributes,
     * documents, then unlock. Each action keeps the vertex it was built for.
     */
    private List<HoverAction> createActions(MTCompleteVertex vertex) {
        List<HoverAction> actions = new ArrayList<>();
        
        if (hasBreakdowns(vertex)) {
            HoverAction action = new HoverAction() {                
                @Override
                public void actionPerformed(ActionEvent e, Point p) {
                    // The header lookup runs off the event thread, and the click point places the
                    // chooser popup when several models result.
                    new BreakdownWorker(vertex, p).execute();
                }
            };
            
            action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/nav_down.png")));         
            actions.add(action);
        }
        
        if (hasDescriptions(vertex)) {
            HoverAction action = new HoverAction() {
                @Override
                public void actionPerformed(ActionEvent e, Point p) {
                    controller.getShell().edit(vertex.getSymbol(), "description");
                }
            };
            
            action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/text.png")));                      
            actions.add(action);
        }
        
        if (hasFields(vertex)) {
            HoverAction action = new HoverAction() {
                @Override
                public void actionPerformed(ActionEvent e, Point p) {
                    controller.getShell().edit(vertex.getSymbol(), "attributes");
                }
            };
            
            action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/document_text.png")));                                  
            actions.add(action);
        }
        
        if (hasDocuments(vertex)) {
            HoverAction action = new HoverAction() {
                @Override
                public void actionPerformed(ActionEvent e, Point p) {
                    controller.getShell().edit(vertex.getSymbol(), "documents");
                }
            };
            
            action.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:o16/document_empty.png")));                                              
            actions.add(action);
        }
       // Offered only for a revision-locked symbol in an editable model; every such button uses
       // the shared unapprove image.
       if (vertex.getSymbol().isRevisionLocked() && vertex.getModel().getEditState().isEditable()) { 
           HoverAction action = new HoverAction() { 
                @Override 
               public void actionPerformed(ActionEvent e, Point p) { 
                    editLockedSymbol(vertex); 
                } 
           }; 
            action.putValue(Action.SMALL_ICON, unapprove);                                                
            actions.add(action);
       }
        return actions;
    }
    
    /**
     * Breakdown symbols get no button, and neither does a symbol whose single breakdown is its own
     * model: breakdowns {current} give false, {current, other} give true, and an empty collection
     * gives false.
     */
    private boolean hasBreakdowns(MTCompleteVertex vertex) {
        if (vertex.isBreakdownSymbol()) {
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
     * True at the first non-empty extension document list from any provider; otherwise true only
     * when the symbol has documents of its own.
     */
    private boolean hasDocuments(MTCompleteVertex vertex) {
        for (String string : vertex.getSymbol().getExtensionDocumentProviders()) {
            if (!vertex.getSymbol().getExtensionDocuments(string).isEmpty()) {
                return true;
            }
        }
        
        if (!vertex.getSymbol().getDocuments().isEmpty()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Rich-text attributes count as descriptions and attributes of every other data type as
     * fields, so a symbol holding one of each gets both buttons.
     */
    private boolean hasDescriptions(MTCompleteVertex vertex) {
        for (MTAttribute attr : vertex.getSymbol().getAttributes()) {
            if (attr.getType().getDataType().equals("se.pelrabex.rich.text")) {
                return true;
            }
        }
        
        return false;
    }
    
    private boolean hasFields(MTCompleteVertex vertex) {
        for (MTAttribute attr : vertex.getSymbol().getAttributes()) {
            if (!attr.getType().getDataType().equals("se.pelrabex.rich.text")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Holds the button geometry for the current vertex: bounds is computed once in the
     * constructor, and actionMap ties each icon cell to its action for painting, hit testing and
     * cursor choice.
     */
    private class HoverBar {
        private Rectangle bounds;
        /**
         * Last pointer position seen, starting at the origin; used only to pick which icon is
         * drawn fully opaque.
         */
        private Point mouseMovePoint = new Point(0, 0);
        private List<HoverAction> actions;
        private Map<Rectangle, HoverAction> actionMap = new HashMap<Rectangle, HoverAction>();
        
        public HoverBar(List<HoverAction> actions) {
            this.actions = actions;
            calculateBounds();
        }
        
        public Rectangle getBounds() {
            return bounds;
        }
        
        /**
         * Draws a light rounded background, then the icons, then a slightly darker outline, and
         * restores the caller's composite at the end.
         */
        public void paint(Graphics2D g) {
            Composite oldComposite = g.getComposite();
            g.setComposite(getDefaultComposite());
            
            RoundRectangle2D outline = new RoundRectangle2D.Double(
                    bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
            
            g.setColor(new Color(240, 240, 240));
            g.fill(outline);
            
            for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
                Rectangle r = entry.getKey();
                Action action = entry.getValue();

                Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
                
                if (icon != null) {
                    // The icon under the pointer is drawn opaque and the others at 0.7 alpha.
                    g.setComposite(getIconComposite(r));

                    // Centres the icon in its cell; a 16 pixel icon sits flush in the 16 pixel
                    // cell.
                    int x = r.x + (r.width - icon.getIconWidth()) / 2;
                    int y = r.y + (r.height - icon.getIconHeight()) / 2;
                    
                    icon.paintIcon(null, g, x, y);
                }
            }

            g.setComposite(getDefaultComposite());
            g.setColor(new Color(220,220,220));
            g.draw(outline);
            
            g.setComposite(oldComposite);
        }
        
        public void mouseMoved(Point p) {
            mouseMovePoint = p;
        }
        
        public boolean mousePressed(Point p) {
            // Cells do not overlap, so at most one entry matches and the HashMap's iteration order
            // does not matter.
            for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
                if (entry.getKey().contains(p)) {                    
                    // Kald action
                    entry.getValue().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null), p);
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Hand cursor over a button cell, and null elsewhere so other handlers decide.
         */
        public Cursor getCursor(Point p) {
            for (Map.Entry<Rectangle, HoverAction> entry : actionMap.entrySet()) {
                if (entry.getKey().contains(p)) {
                    return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                }
            }
            
            return null;
        }

        /**
         * Centres the row under the vertex. Example: three actions and a vertex at x=100 with
         * width 80 give length = 3*16 + 2*5 = 58, bar x = 100 + 11 - 3 = 108, width 64 and height
         * 22, with cells starting at 111, 132 and 153. The bar is only built with at least one
         * action, so length is never negative.
         */
        private void calculateBounds() {
            int length = (actions.size() * ICON_SIZE) + (actions.size() - 1) * SPACE_BETWEEN_ICONS;            
            Rectangle vb = vertex.getBounds();
            bounds = new Rectangle(vb.x + (vb.width - length) / 2 - PADDING, vb.y + vb.height + SPACE_FROM_SYMBOL, 
                    length + (PADDING * 2),
                    ICON_SIZE + (PADDING * 2));
            
            for (int i = 0; i < actions.size(); ++i) {
                int x = bounds.x + PADDING + i * (ICON_SIZE + SPACE_BETWEEN_ICONS);
                int y = bounds.y + PADDING;
                
                actionMap.put(
                    new Rectangle(x, y, ICON_SIZE, ICON_SIZE), actions.get(i)
                );
            }
        }
        
        private Composite getDefaultComposite() {
            return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
        }
        
        private Composite getIconComposite(Rectangle rect) {
            if (rect.contains(mouseMovePoint)) {
                return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
            } else {
                return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
            }
        }
    }

    /**
     * The edge constructor leaves vertex null and the vertex constructor leaves edge null;
     * doInBackground queries whichever one was set.
     */
    private class BreakdownWorker extends SwingWorker<List<MTModelHeader>, Void> {
        private Point p;
        private MTCompleteVertex vertex;
        private MTCompleteEdge edge;
        
        public BreakdownWorker(MTCompleteVertex vertex, Point p) {
            this.vertex = vertex;
            this.p = p;
        }
        
        public BreakdownWorker(MTCompleteEdge edge, Point p) {
            this.edge = edge;
            this.p = p;
        }
        
        @Override
        protected List<MTModelHeader> doInBackground() throws Exception {
            if (vertex != null) {
                return vertex.getSymbol().findBreakdownHeaders();
            } else if (edge != null) {
                return edge.findBreakdownHeaders();
            }
            
            return new ArrayList<>();
        }

        @Override
        protected void done() {
            try {
                List<MTModelHeader> models = get();
                
                // Fjern modellen hvori symbolet findes.
                models.remove(vertex.getModel());
                
                if (models.size() == 1) {
                    controller.getShell().open(models.get(0));    
                } else if (models.size() > 1) {
                    view.showPopup(new BreakdownsPopup(controller.getShell(), models), p);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Hosts a SymbolRevisionTransitionEditor. operation stays null until the editor's load
     * callback supplies one and is cleared again on cancel or hide, so confirming before loading
     * or after hiding does nothing.
     */
    private static class RevisionTransitionPopup extends UIPopup {
        private MTRevisionOperation operation = null;
        private SymbolRevisionTransitionEditor editor;

        RevisionTransitionPopup(Window parent) {
            super(parent, true, true);
            setPreferredArrowDirection(ShapeTools.Direction.LEFT);
        }

        @Override
        protected void onConfirm() {
            if (operation != null) {
                new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        operation.performOperation("");
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            get();
                        } catch (ExecutionException | InterruptedException ex) {
                         Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                }.execute();
            }
        }

        protected void onCancel() {
            operation = null;
        }

        protected void onHide() {
            onCancel();
        }
        /**
         * Clears the pending operation and removes any editor left from earlier use before adding
         * the new one, so the popup holds one editor at a time.
         */
        void setEditor(SymbolRevisionTransitionEditor editor) {
            operation = null;
            this.editor = editor;
            setLayout(new BorderLayout());
            Stream.of(getContentPane().getComponents())
                    .filter(component -> component instanceof SymbolRevisionTransitionEditor)
                    .collect(Collectors.toList())
                    .stream().forEach(component -> remove(component));
            add(editor, BorderLayout.CENTER);
            revalidate();
            // The callback stores the operation and enables confirm only when it has locks; when
            // it has locks but no models, the popup closes with true at once.
            editor.load(op -> { // callback
                operation = op;
                setConfirmButtonEnabled(op.hasLocks());
                if (op.hasLocks() && op.getModels().isEmpty()) {
                    close(true);
                }
            });
        }
    }
}
