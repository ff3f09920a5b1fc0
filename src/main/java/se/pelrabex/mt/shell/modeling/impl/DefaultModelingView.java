/*
 * Provides a Swing view of a modeling model, with a toolbar on top and a scroll pane holding an
 * inner painter component that draws the model at a zoom factor. Coordinates come in two kinds:
 * model units, used by the model and the renderer, and view units, which are model units times
 * scale and are what the scroll bars use. Events from the model, the selection model, the grid,
 * the margin and the decorator filter reach listeners registered in the constructor and
 * setViewDecoratorFilter. Those listeners refresh renderer state, grow the canvas or repaint.
 * Painting runs one fixed pass: white background, then under the zoom transform grid, margins,
 * model, selections, decorations, drop and blink effects and prototypes, then the workflow badge
 * in unscaled coordinates. dispose must be called when the view is dropped, to detach those
 * listeners and release the model lock.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extender.UnknownVertexDrawable;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.DefaultRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ModelingView;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingTransferHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Outer component that owns the toolbar, the scroll pane and the painter component, and acts as
 * the listener for both the model and the selection model.
 */
public class DefaultModelingView extends JComponent implements ModelingModelListener, ModelingView, SelectionListener {

    /**
     * Used only by getStateTitle to turn a workflow state into the text shown in the corner
     * tooltip.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Starting canvas size in model units; updateCanvasSize only ever enlarges canvasSize from
     * here.
     */
    private static final int DEFAULT_CANVAS_WIDTH = 1600;
    private static final int DEFAULT_CANVAS_HEIGHT = 1600;
    /**
     * Padding in model units kept to the right of and below the model's far edge when the canvas
     * grows.
     */
    private static final int SPACE_OUTSIDE_MODEL = 100;
    public static final int SCROLL_OFFSET = 75;

    /**
     * Strokes shared by the painting code; THIN_LINE outlines selection handles, and the dashed
     * one draws 5 units on and 5 off.
     */
    public static class Strokes {

        public static BasicStroke THIN_LINE = new BasicStroke(1f);
        public static BasicStroke MEDIUM_LINE = new BasicStroke(1.5f);
        public static BasicStroke THICK_LINE = new BasicStroke(3f);
        public static BasicStroke THIN_DASHED_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_MITER, 1.0f, new float[]{5, 5}, 0.0f);
    }

    /**
     * Black at alpha 80 of 255, drawn as one dot per grid cell in the grid texture.
     */
    private static final Color GRID_COLOR = new Color(0, 0, 0, 80);

    /**
     * Source of the current colour scheme, which is read on every paint and when building
     * prototype drawables and icons.
     */
    private MTRepository currentRepository;
    /**
     * Sole language given to the renderer; initRenderer and setLanguage wrap it in a singleton
     * list.
     */
    private MTLanguage currentLanguage;
    private ModelRenderer modelRenderer;
    private DrawableRenderer drawableRenderer;
    private ModelingModel model;
    private SelectionModel selectionModel;
    private ModelingToolbar toolBar;
    private JScrollPane scrollPane;
    private final ModelPainterComponent painterComponent;
    /**
     * Zoom factor where 1 means 100%; every conversion between model and view units multiplies or
     * divides by this value.
     */
    private double scale = 1;
    private Grid grid;
    private final Margin margin;
    private boolean paintGrid = true;
    /**
     * Starts as paper layout and margin enabled together; after that the margin listener sets it
     * from margin.isEnabled alone.
     */
    private boolean paintMargin = false;
    /**
     * Tiled texture built by adjustGridPaint; null while the grid is off, so paintGrid then fills
     * with white.
     */
    private Paint gridPaint;
    /**
     * One resize cursor for each of the eight compass directions, chosen by updateCursor from
     * getResizeDirection.
     */
    private Map<ModelingModel.Direction, Cursor> resizeCursors;
    private SymbolVariant symbolPrototype;
    /**
     * Stored already snapped to the grid when a grid is on, so the prototype is painted where it
     * will land.
     */
    private Rectangle symbolPrototypeBounds;
    private EdgePrototype edgePrototype;
    private RenderTimeLogger timeLogger = new RenderTimeLogger();
    private List<DrawableFactory> drawableFactories = new ArrayList<>();
    private Cursor relationCursor;
    /**
     * Stays null until setWidgets, and showContextActions shows nothing while it is null.
     */
    private WidgetFactory widgets;
    private List<ViewDecorator> viewDecorators = new ArrayList<>();
    /**
     * Current canvas in model units; the painter's preferred size is this times scale, so it
     * decides how far the scroll bars reach.
     */
    private Dimension canvasSize = new Dimension(DEFAULT_CANVAS_WIDTH, DEFAULT_CANVAS_HEIGHT);
    /**
     * Stays null until setViewDecoratorFilter; updateCursor, renderDecorations and the hideable
     * case of getEnabledModelDecorators read it, so that setter has to run before them.
     */
    private ViewDecoratorFilter decoratorFilter;
    /**
     * Final list whose contents setModelDecorators replaces; getModelDecorators hands out this
     * live list rather than a copy.
     */
    private final List<ModelDecorator> modelDecorators = new ArrayList<>();

    /**
     * The order of steps matters: the toolbar must exist before initRenderer, which repaints it,
     * and the painter component must exist before updateCanvasSize, which revalidates it.
     * gridChangeListener and marginChangeListener are field initializers, and those run before
     * this body, so they are already set when registered here.
     */
    public DefaultModelingView(Grid grid, Margin margin, ModelRenderer modelRenderer, DrawableRenderer drawableRenderer,
            ModelingModel toRender, SelectionModel selectionModel, MTRepository currentRepository, ResourceBundle resources) {
        this.currentRepository = currentRepository;
        this.grid = grid;
        this.margin = margin;
        currentLanguage = toRender.getLanguage();
        this.modelRenderer = modelRenderer;
        this.drawableRenderer = drawableRenderer;
        model = toRender;
        model.addModelingModelListener(this);
        // Default handler for failed remote changes: it shows the error dialog, and once the modal
        // dialog closes it reloads the model.
        model.setDefaultErrorHandler(new DefaultRemoteChangeHandler() {
            @Override
            public void showError(String title, String message) {
                DefaultModelingView.this.showErrorMessage(title, message);
                DefaultModelingView.this.model.reload();
            }

        });

        this.selectionModel = selectionModel;
        this.selectionModel.addSelectionListener(this);
        // Created before initRenderer runs, because initRenderer calls toolBar.repaint.
        toolBar = new ModelingToolbar(resources);
        initRenderer();
        setLayout(new BorderLayout());
        add(toolBar, BorderLayout.PAGE_START);
        toolBar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_GRAY_MEDIUM),
                toolBar.getBorder()));
        painterComponent = new ModelPainterComponent();
        // Emptying both traversal key sets keeps Tab and Shift+Tab from moving focus away, so they
        // reach the painter component as ordinary key events.
        painterComponent.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        painterComponent.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(painterComponent);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBorder(null);
        add(scrollPane, BorderLayout.CENTER);
        // Builds the first grid texture before the grid listener exists, so the first paint
        // already has a texture when the grid is on.
        adjustGridPaint();
        if (grid != null) {
            grid.addPropertyChangeListener(gridChangeListener);
        }

        // These are view-unit pixels per arrow click (20) and per page click (150); because they
        // are set explicitly, the scroll bars use them instead of the painter's Scrollable
        // increments.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.getHorizontalScrollBar().setBlockIncrement(150);
        scrollPane.getVerticalScrollBar().setBlockIncrement(150);
        // Clearing all three input maps removes the scroll pane's default key bindings, such as
        // arrow and page keys, so those keys are left to the painter component.
        scrollPane.setInputMap(JComponent.WHEN_FOCUSED, null);
        scrollPane.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        scrollPane.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        // Focus goes to the painter both when this view is shown and when it is added to a visible
        // hierarchy, so keyboard input works without a click first.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (painterComponent != null) {
                    painterComponent.requestFocusInWindow();
                }
            }
        });
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                if (painterComponent != null) {
                    painterComponent.requestFocusInWindow();
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
        // Drag and drop into the canvas goes through a transfer handler that holds both this view
        // and the model.
        painterComponent.setTransferHandler(new ModelingTransferHandler(this, model));
        resizeCursors = new EnumMap<>(ModelingModel.Direction.class);
        resizeCursors.put(ModelingModel.Direction.EAST, Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.NORTH, Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.NORTH_EAST, Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.NORTH_WEST, Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.SOUTH, Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.SOUTH_EAST, Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.SOUTH_WEST, Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
        resizeCursors.put(ModelingModel.Direction.WEST, Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
        // The margin is painted only when the repository uses paper layout and the margin itself
        // is enabled.
        RepositoryConfigurationDudemeister conf = RepositoryConfigurationDudemeister.instance();
        if (margin != null) {
            paintMargin = (conf.isPaperLayout() && margin.isEnabled());
            margin.addPropertyChangeListener(marginChangeListener);
        }
        // Grows the canvas to fit any model larger than the 1600 by 1600 default; this call has to
        // come after the painter component exists.
        updateCanvasSize();

    }

    /**
     * Passes 1 as the count; Blinker doubles it, so the vertex is lit for one 100 ms tick and then
     * cleared on the next.
     */
    void blink(MTCompleteVertex vertex) {
        painterComponent.blink(vertex, 1);
    }

    /**
     * Replaces the list outright rather than copying it; the list is read at paint time from the
     * last index down to the first.
     */
    public void setViewDecorators(List<ViewDecorator> decorators) {
        viewDecorators = decorators;
        repaint();
    }

    /**
     * Decorators that are not hideable are always kept, while hideable ones are kept only if the
     * filter enables them. Each call builds a new list.
     */
    public List<ModelDecorator> getEnabledModelDecorators() {
        return modelDecorators.stream()
                .filter(d -> !d.isHideable() || decoratorFilter.isEnabled(d))
                .collect(Collectors.toList());
    }

    public List<ModelDecorator> getModelDecorators() {
        return modelDecorators;
    }

    /**
     * Copies the given decorators into the kept list, then hands the renderer only the subset that
     * is enabled now.
     */
    public void setModelDecorators(List<ModelDecorator> decorators) {
        modelDecorators.clear();
        modelDecorators.addAll(decorators);
        updateModelDecorators();
    }

    private void updateModelDecorators() {
        modelRenderer.setDecorators(getEnabledModelDecorators());
        repaint();
    }

    /**
     * Replaces the error handler the constructor installed, so the dialog and reload are no longer
     * done by default.
     */
    public void setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        model.setDefaultErrorHandler(handler);
    }

    public void setWidgets(WidgetFactory widgets) {
        this.widgets = widgets;
    }

    @Override
    public void setDropTarget(MTDataObject dropTarget) {

        painterComponent.setDropEffectOn(dropTarget);
    }

    @Override
    public void setDropStarted(boolean started) {
        painterComponent.setDropStarted(started);

    }

    /**
     * Returns the part of the component currently shown in the scrollpane view port.
     *
     * @return the part of the component currently shown in the scrollpane view port, coordinates are in view units
     */
    @Override
    public Rectangle getCurrentViewRect() {
        return scrollPane.getViewport().getViewRect();
    }

    /**
     * Converts
     * <code>modelUnits</code>
     * to view units according to the current scaling factor. View units are used for scrolling with the scroll bars.
     *
     */
    @Override
    public int getViewUnits(int modelUnits) {
        // The result is truncated toward zero: at scale 1.5, 7 model units becomes 10.5 and then
        // 10.
        return (int) (modelUnits * scale);
    }

    /**
     * Converts
     * <code>viewUnits</code>
     * to model units according to the current scaling factor. View units are used for scrolling with the scroll bars.
     *
     */
    @Override
    public int getModelUnits(int viewUnits) {
        // Truncation loses a little on each conversion: at scale 1.5, 10 view units becomes 6.67
        // and then 6, and 6 converts back to 9, so round trips can drift.
        return (int) ((double) viewUnits / scale);
    }

    /**
     * Converts
     * <code>viewPoint</code>
     * to model units according to the current scaling factor. The
     * <code>viewPoint</code>
     * should be given in the component's coordinate. View units are used for scrolling with the scroll bars.
     *
     */
    @Override
    public Point getModelPoint(Point viewPoint) {
        return new Point(getModelUnits(viewPoint.x),
                getModelUnits(viewPoint.y));
    }

    /**
     * Converts
     * <code>modelPoint</code>
     * to view units according to the current scaling factor. View units are used for scrolling with the scroll bars.
     * The
     * <code>modelPoint</code>
     * should be given in the component's coordinate.
     *
     */
    @Override
    public Point getViewPoint(Point modelPoint) {
        // Same scaling and truncation as getViewUnits, applied to x and y separately.
        return new Point((int) (modelPoint.x * scale),
                (int) (modelPoint.y * scale));
    }

    private Rectangle getVisibleViewport() {
        // Bounds of the viewport's border area in scroll pane coordinates; renderWorkflowState
        // uses its width and height to find the viewport's corner.
        return scrollPane.getViewportBorderBounds();
    }

    /**
     * Calculates the view bounds of the otherwise given model bounds.
     *
     */
    @Override
    public Rectangle getViewRect(Rectangle modelRect) {
        // Each field is scaled and truncated on its own, so x + width of the result may be one
        // unit off from the scaled far edge.
        return new Rectangle((int) (modelRect.x * scale),
                (int) (modelRect.y * scale),
                (int) (modelRect.width * scale),
                (int) (modelRect.height * scale));
    }

    /**
     * Retrieves the given view rect in model units;
     *
     */
    @Override
    public Rectangle getModelRect(Rectangle viewRect) {
        return new Rectangle((int) ((double) viewRect.x / scale),
                (int) ((double) viewRect.y / scale),
                (int) ((double) viewRect.width / scale),
                (int) ((double) viewRect.height / scale));
    }

    @Override
    public Point getScrollValue() {
        // Both values are in view units, matching setScrollValue.
        return new Point(scrollPane.getHorizontalScrollBar().getValue(),
                scrollPane.getVerticalScrollBar().getValue());
    }

    @Override
    public void setScrollValue(Point p) {
        // JScrollBar.setValue clamps to the bar's range, so points beyond the canvas stop at its
        // edge.
        scrollPane.getHorizontalScrollBar().setValue(p.x);
        scrollPane.getVerticalScrollBar().setValue(p.y);
    }

    /**
     * Makes this view scroll in the canonical x or y axis in view units.
     *
     * @param horizontal whether to scroll in the x axis
     * @param viewUnits how many view units that should be scrolled
     */
    @Override
    public void scrollView(boolean horizontal, int viewUnits) {
        JScrollBar sb = horizontal ? scrollPane.getHorizontalScrollBar()
                : scrollPane.getVerticalScrollBar();
        // The new value is clamped by the scroll bar, so scrolling past either end stops at that
        // end.
        sb.setValue(sb.getValue() + viewUnits);

    }

    /**
     * Makes this view scroll in the canonical x or y axis in scrollbar unit increments.
     *
     * @param horizontal whether to scroll in the x axis
     * @param units how many units that should be scrolled
     */
    @Override
    public void scrollViewInScrollbarUnits(boolean horizontal, int units) {
        JScrollBar sb = horizontal ? scrollPane.getHorizontalScrollBar()
                : scrollPane.getVerticalScrollBar();
        // A step is the bar's unit increment, which the constructor sets to 20: units 3 scrolls by
        // 60 view units.
        sb.setValue(sb.getValue() + (units * sb.getUnitIncrement()));
    }

    /**
     * Builds a 10 by 10 target at one edge: W and N move it to 0, while E and S move it to the
     * model's far edge minus 10; the other axis keeps the current visible position. Subtracting
     * the visible origin makes the rectangle relative to the current view position, which is what
     * JViewport.scrollRectToVisible takes.
     */
    public void ensureEdgeVisible(Direction dir) {
        Rectangle visible = painterComponent.getVisibleRect();
        Rectangle modelBounds = model.getModelData().getBounds();

        switch (dir) {
            case W:
                visible.x = 0;
                break;
            case E:
                visible.x = modelBounds.x + modelBounds.width - 10;
                break;
            case N:
                visible.y = 0;
                break;
            case S:
                visible.y = modelBounds.y + modelBounds.height - 10;
                break;
        }
        visible.width = 10;
        visible.height = 10;
        visible.x -= painterComponent.getVisibleRect().x;
        visible.y -= painterComponent.getVisibleRect().y;
        scrollPane.getViewport().scrollRectToVisible(getViewRect(visible));
    }

    public void setScale(int scale, boolean useMousePosition) {
        // Takes a percentage: 150 becomes a factor of 1.5.
        setScale(scale / 100d, useMousePosition);
    }

    public int getScale() {
        // Reports the factor as a truncated percentage: 1.5 gives 150, 0.333 gives 33.
        return (int) (scale * 100);
    }

    public void setRenderer(ModelRenderer renderer) {
        modelRenderer = renderer;
        // refresh loads the model, the visible layers and the language into the new renderer
        // before repainting.
        refresh();
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        // Replaces the list outright; transformSymbolIcon and getPrototypeDrawable walk it in list
        // order.
        drawableFactories = factories;
    }

    /**
     * Updates the cursor for this view according to the given mouse point, passing over symbols and edges in the model
     * et.c. An appropriate icon is selected if the user passes over a labelBounds or a symbolBounds border etc.
     *
     * @param p current mouse position
     * @param selectLabels whether label bounds are the target instead of symbol bounds
     * @param panMode on whether the cursor should be in pan mode or not, independent of previous settings
     */
    public void updateCursor(Point p, boolean selectLabels, boolean panMode) {
        // The first matching rule sets the cursor: pan mode, then an enabled active view
        // decorator's cursor, then a model decorator's click area on the vertex under the mouse.
        // After those come the edit state, then the vertex body and its resize border, then a
        // selected edge's label or control points.
        if (panMode) {
            painterComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            return;
        }
        Cursor c = Cursor.getDefaultCursor();
        for (ViewDecorator decorator : viewDecorators) {
            if (decoratorFilter.isEnabled(decorator) && decorator.isActive()) {
                Cursor decoratorCursor = decorator.getCursor(p);
                if (decoratorCursor != null) {
                    painterComponent.setCursor(decoratorCursor);
                    return;
                }
            }
        }
        // Both a vertex and an edge are hit-tested; the move and resize case applies only when
        // there is a vertex and no edge.
        MTCompleteVertex vertex = model.getVertex(p, true, Collections.EMPTY_LIST);
        MTCompleteEdge edge = model.getEdge(p, selectLabels, Collections.EMPTY_LIST);
        Selection selection = selectionModel.getCurrentSelection();
        if (vertex != null) {
            // A hand appears over any click area an enabled model decorator gives for this vertex,
            // even when the model cannot be edited.
            for (ModelDecorator decorator : getEnabledModelDecorators()) {
                Rectangle bounds = decorator.getClickBounds(vertex);
                if (bounds != null) {
                    if (bounds.contains(p)) {
                        painterComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return;
                    }
                }
            }
        }
        // A model that cannot be edited always shows the default cursor, whatever lies under the
        // mouse.
        if (!model.getEditState().isEditable()) {
            c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        } else if (vertex != null && !vertex.isFrozen() && edge == null) {
            c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

            // no edge is under the cursor, check which symbolBounds we're on
            // only check the vertex we've got the focus on
            if (selection.getVertices().contains(vertex)
                    && (!selectLabels || selection.isLabelSelection())) {

                Rectangle bounds = selectLabels
                        ? vertex.getLabelBounds() : vertex.getBounds();
                ModelingModel.Direction dir = getResizeDirection(bounds, p);
                if (dir != null) {
                    c = resizeCursors.get(dir);
                }
            }
        } else if (selection.getEdges().contains(edge)
                && (!selectLabels || selection.isLabelSelection())) {
            if (selectLabels) {
                if (edge.getLabelBounds().contains(p)) {
                    c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                    ModelingModel.Direction dir = getResizeDirection(edge.getLabelBounds(), p);
                    if (dir != null) {
                        c = resizeCursors.get(dir);
                    }
                }
            } else {
                // Control point hits use the same 6 by 6 square that renderEdgeSelection draws,
                // centred on the point.
                for (Point controlPoint : edge.getPath().getControlPoints()) {
                    if (painterComponent.getControlPointBounds(controlPoint,
                            false).contains(p)) {
                        c = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                        break;
                    }
                }
            }
        }

        painterComponent.setCursor(c);
    }

    /**
     * Returns a direction depending on where in the rectangle bounds the point x, y is located - east, west, north east
     * et.c.
     *
     * @param bounds the rectangle to check for directions within
     * @param p the point x, y to roughly postion where within it should be
     * @return a Direction representing the position of
     * <code>p</code>
     */
    public ModelingModel.Direction getResizeDirection(Rectangle bounds, Point p) {
        // The eight handle squares are rebuilt for these bounds and tested corners first, so on
        // small bounds where squares overlap a corner wins; null means the point is on no handle.
        return painterComponent.getDirection(bounds, p);
    }

    /**
     * Guards against stacked dialogs: showMessageDialog is modal and keeps dispatching events, so
     * an error raised while one dialog is open is dropped instead of opening a second.
     */
    private boolean showingError = false;

    /**
     * Notify the user about an error message, with optional title information
     *
     * @param title
     * @param message
     */
    @Override
    public void showErrorMessage(String title, String message) {
        if (!showingError) {
            showingError = true;
            JOptionPane.showMessageDialog(getTopLevelAncestor(),
                    message, title, JOptionPane.ERROR_MESSAGE);
            showingError = false;
        }
    }

    /**
     * Sets a symbol prototype to watch. Usable when interact with the model Available to let the user view a symbolBounds
     * while moving it over or you start placing it in the model
     *
     * @param prototype
     */
    @Override
    public void setSymbolPrototype(SymbolVariant prototype, Rectangle bounds) {
        // With a grid that is on, the bounds go through lockToGrid before they are stored.
        symbolPrototype = prototype;
        // Bounds snap to the grid when there is one and it is on.
        symbolPrototypeBounds = (bounds == null) ? null : (grid != null && grid.isOn()
                ? grid.lockToGrid(bounds) : bounds);
        painterComponent.repaint();
        // Clearing the prototype also cancels the toolbar's selection; setting one may grow the
        // canvas so that it includes the prototype bounds.
        if (symbolPrototype == null) {
            toolBar.cancelSelect();
        } else {
            updateCanvasSize();
        }
    }

    /**
     * Sets a edge prototype to watch. Usable when interact with the model
     *
     * @param prototype
     */
    @Override
    public void setEdgePrototype(EdgePrototype prototype) {
        edgePrototype = prototype;
        painterComponent.repaint();

    }

    @Override
    public void refresh() {
        // Reloads model data, layers and language into the renderer, because the symbol types,
        // edge types or loaded model may have changed.
        initRenderer();
        painterComponent.repaint();
    }

    /**
     * Used to release listeners et.c. This should be called when there are no more references from the current class.
     * It will release all listeners that the class is listening for et.c.
     */
    @Override
    public void dispose() {
        // Undoes what the constructor and setViewDecoratorFilter registered, and releases the
        // model's lock as well.
        model.removeModelingModelListener(this);
        model.releaseLock();
        selectionModel.removeSelectionListener(this);
        if (grid != null) {
            grid.removePropertyChangeListener(gridChangeListener);
        }
        if (margin != null) {
            margin.removePropertyChangeListener(marginChangeListener);
        }
        if (decoratorFilter != null) {
            decoratorFilter.removeChangeListener(filterListener);
        }
    }

    @Override
    public JComponent getViewComponent() {
        return painterComponent;
    }

    /**
     * Checks with registered drawable factories on whether they transform the icon.
     *
     * @param icon
     * @return
     */
    @Override
    public Icon transformSymbolIcon(SymbolVariant variant, Icon icon) {
        // Runs two passes over the factories in list order. First, every factory that supports the
        // variant transforms the icon, each one working on the previous result. Then every factory
        // not used yet that supports vertex transforms for this model type does the same. A
        // factory that matches both tests is used only once.
        MTColorScheme colorScheme = currentRepository.getCurrentColorScheme();
        Set<DrawableFactory> visited = new HashSet<>();
        for (DrawableFactory factory : drawableFactories) {
            if (factory.supportsSymbolVariant(variant)) {
                icon = factory
                        .transformIcon(icon, variant, model.getModelData(), colorScheme);
                visited.add(factory);
            }
        }
        for (DrawableFactory factory : drawableFactories) {
            if (!visited.contains(factory) && factory.supportsVertexTransform(model.getModelType())) {
                icon = factory.transformIcon(icon, variant, model.getModelData(), colorScheme);
            }
        }
        return icon;
    }

    /**
     * From here on, each change in the filter pushes the newly enabled decorator set to the
     * renderer and repaints.
     */
    public void setViewDecoratorFilter(ViewDecoratorFilter decoratorFilter) {
        this.decoratorFilter = decoratorFilter;
        this.decoratorFilter.addChangeListener(filterListener);
    }

    @Override
    public void selectionChanged(SelectionEvent evt) {
        // Only selection events with id SELECTION_CHANGED trigger a repaint here.
        if (evt.getID() == SelectionEvent.SELECTION_CHANGED) {
            painterComponent.repaint();
        }
    }

    @Override
    public void languageChanged(ModelingModelEvent evt) {
        setLanguage(evt.getLanguage());
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
        refresh();
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
        refresh();
    }

    @Override
    public void modelChanged(ModelingModelEvent evt) {
        // Layer visibility, removal or order changes only set a flag; the renderer's layers are
        // reloaded at the start of the next paint.
        if (evt.getID() == ModelingModelEvent.LAYER_VISIBILITY_CHANGED || // refresh layer visibility
                (evt.getID() == ModelingModelEvent.LAYER_TYPE_REMOVED)
                || (evt.getID() == ModelingModelEvent.LAYER_ORDER_CHANGED)) {
            painterComponent.updateLayerVisibilityOnNextRepaint();
        }
        // After a move to a layer, any moved vertex that now sits on a hidden layer is taken out
        // of the selection, so nothing invisible stays selected.
        if (evt.getID() == ModelingModelEvent.MOVED_TO_LAYER) {
            // Check so there are no invisible symbols on next step
            for (MTCompleteVertex vertex : evt.getSelection().getVertices()) {
                if (!model.getVisibleLayers().contains(vertex.getLayer())) {
                    selectionModel.removeFromSelection(vertex);
                }
            }
        }
        // Every model change may have pushed the model past the canvas, so the canvas is checked
        // before repainting.
        updateCanvasSize();
        painterComponent.repaint();
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
        refresh();
    }

    @Override
    public void showContextActions(String title, List<ModelingAction> actions, Point p) {
        // The popup is shown in painter component coordinates at p.
        if (widgets != null) {
            widgets.getMenuBuilderWidget().createPopupMenu(title, actions).show(
                    getViewComponent(), p.x, p.y);
        }
    }

    @Override
    public void setToolbarActions(List<ModelingActionGroup> groups) {
        // Rebuilds the toolbar from the given action groups.
        toolBar.setupToolBar(groups);
    }

    /**
     * Returns if the keystroke selects a symbol.
     *
     * @param ks
     * @return
     */
    public boolean isSymbolSelector(KeyStroke ks) {
        // The toolbar decides which keystrokes pick a symbol; selectSymbol then applies one of
        // them.
        return toolBar.isKeySelector(ks);
    }

    /**
     * Selects a certain symbolBounds (given by the keystroke).
     *
     * @param ks
     */
    public void selectSymbol(KeyStroke ks) {
        toolBar.selectWithKey(ks);
    }

    /**
     * Show a popup menu.
     *
     * @param popup
     * @param location
     */
    public void showPopup(UIPopup popup, Point location) {
        // Location is in painter component coordinates.
        popup.show(painterComponent, location.x, location.y);
    }

    private Dimension getCanvasSize() {
        return canvasSize;
    }

    /**
     * The canvas only grows: each side becomes the larger of its current size and the model's far
     * edge plus 100, capped by the model's maximum size. For example, with a 1600 by 1600 canvas,
     * a model ending at x 1700 and y 900, and a 5000 by 5000 maximum, the canvas becomes 1800 by
     * 1600. The component is revalidated only when a side actually grew.
     */
    private void updateCanvasSize() {
        Rectangle modelBounds = model.getModelData().getBounds();
        if (symbolPrototype != null && symbolPrototypeBounds != null) {
            modelBounds.add(symbolPrototypeBounds);
        }
        Dimension maxSize = model.getMaximumModelSize();
        Dimension minSize = new Dimension(Math.min(maxSize.width,
                Math.max(canvasSize.width, modelBounds.x + modelBounds.width + SPACE_OUTSIDE_MODEL)),
                Math.min(maxSize.height,
                Math.max(canvasSize.height, modelBounds.y + modelBounds.height + SPACE_OUTSIDE_MODEL)));

        if (minSize.width > canvasSize.width || minSize.height > canvasSize.height) {
            canvasSize = minSize;
            painterComponent.revalidate();
            painterComponent.repaint();
        }
    }

    /**
     * Pair of two rectangles, copied on construction so later changes to the arguments do not
     * change equals or hashCode.
     */
    private class Two {

        private Rectangle first;
        private Rectangle second;

        public Two(Rectangle f, Rectangle s) {
            first = new Rectangle(f);
            second = new Rectangle(s);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Two) {
                Two t = (Two) obj;
                return first.equals(t.first) && second.equals(t.second);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return first.hashCode() * 7 + second.hashCode() * 17 + 5;
        }
    }

    private void setScale(double scale, boolean useMousePosition) {
        // Changes of 0.001 or less are ignored, so setting the same percentage again does not move
        // the view.
        if (Math.abs(scale - this.scale) > 0.001) {
            // When the mouse is outside the painter, getMousePoint gives null and the top-left of
            // the visible area is used instead.
            Point zoomPoint = useMousePosition ? getMousePoint() : getOrigo();
            if (zoomPoint == null) {
                zoomPoint = getOrigo();
            }
            // keep the zoom point at the same relative position within the visible area
            Point modelPoint = getModelPoint(zoomPoint);
            Rectangle modelRect = getModelRect(scrollPane.getViewport().getViewRect());
            // Records where the zoom point sits as a fraction of the visible model area. For
            // example, at scale 1 with a 1000-wide view from x 0 and the mouse at 500, rX is 0.5.
            // At scale 2 the same 1000 view pixels cover 500 model units, so x becomes 500 - 0.5 *
            // 500 = 250, giving view position 500. The mouse's model point therefore stays at
            // mid-view.
            double rX = (double) (modelPoint.x - modelRect.x) / (double) modelRect.width;
            double rY = (double) (modelPoint.y - modelRect.y) / (double) modelRect.height;
            // Assigning the new scale here makes the following getModelRect divide the unchanged
            // viewport size by the new factor.
            this.scale = scale;
            Rectangle newModelRect = getModelRect(scrollPane.getViewport().getViewRect());
            newModelRect.x = (int) Math.max(0, modelPoint.x - rX * newModelRect.width);
            newModelRect.y = (int) Math.max(0, modelPoint.y - rY * newModelRect.height);

            scrollPane.getViewport().setViewPosition(getViewPoint(
                    new Point(newModelRect.x, newModelRect.y)));

            // Revalidating makes the scroll pane pick up the preferred size at the new scale.
            painterComponent.revalidate();
            painterComponent.repaint();
        }
    }

    private Point getMousePoint() {
        // Component.getMousePosition returns null when the pointer is not over the painter
        // component.
        return painterComponent.getMousePosition();
    }

    private Point getOrigo() {
        Rectangle viewRect = scrollPane.getViewport().getViewRect();
        return new Point(viewRect.x, viewRect.y);
    }

    /**
     * The texture is one grid cell tall and 20 cells wide. The dashed line draws one pixel and
     * skips gridSize-1, giving one dot per cell. The texture is in model units, since it is painted
     * in the scaled graphics. Example: grid size 15 gives a 300x15 texture.
     */
    private void adjustGridPaint() {
        // A grid size of 0 or 1 becomes 2, so the dash gap gridSize - 1 is at least one. The line
        // is drawn at row gridSize / 2, and the anchor starts gridSize / 2 higher, which puts the
        // dots on multiples of the grid size: with size 15, row 7 lies at y 0, 15, 30 and so on.
        if (paintGrid && grid != null && grid.isOn()) {
            int gridSize = grid.getSize();
            if (gridSize <= 1) {
                gridSize = 2;
            }
            int textureWidth = gridSize * 20;
            BufferedImage texture = new BufferedImage(textureWidth, gridSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D textureGraphics = texture.createGraphics();
            textureGraphics.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
                    1f, new float[]{1f, gridSize - 1}, 0f));
            textureGraphics.setColor(GRID_COLOR);
            textureGraphics.drawLine(0, gridSize / 2, textureWidth, gridSize / 2);
            textureGraphics.dispose();
            gridPaint = new TexturePaint(texture, new Rectangle(0, -gridSize / 2, textureWidth, gridSize));
        } else {
            gridPaint = null;
        }
    }

    private void setLanguage(MTLanguage language) {
        // Only the language changes; the model and layers already loaded in the renderer stay as
        // they are.
        currentLanguage = language;
        modelRenderer.setLanguages(Collections.singletonList(currentLanguage));
        repaint();
    }

    /**
     * Called from the constructor and refresh to load model data, visible layers and the language
     * into the current renderer.
     */
    private void initRenderer() {
        modelRenderer.setModel(model.getModelData());
        modelRenderer.setLayers(model.getVisibleLayers());
        modelRenderer.setLanguages(Collections.singletonList(currentLanguage));
        toolBar.repaint();
    }

    /**
     * Canvas component inside the scroll pane. It returns false for both tracking methods, so it
     * keeps its scaled preferred size and the scroll bars appear once that exceeds the viewport.
     */
    private class ModelPainterComponent extends JComponent implements Scrollable {

        private final int SELECTION_CORNER_WIDTH = 5;
        private final int SELECTION_CORNER_HEIGHT = 5;
        private final int CONTROL_POINT_WIDTH = 6;
        private final int CONTROL_POINT_HEIGHT = 6;
        /**
         * Icons and colour pairs per workflow state; each colour pair gives the outer and then the
         * inner corner triangle in renderWorkflowState.
         */
        private final Map<WorkflowState, ImageIcon> wfStateImages;
        private final Map<WorkflowState, List<Color>> wfStateColors;
        private final ImageIcon lockIcon;
        /**
         * Starts true so the first paint loads the visible layers; modelChanged sets it again
         * after layer changes.
         */
        private boolean updateRenderer = true;
        /**
         * Vertices whose symbol is the current drop target; setDropEffectOn fills it and
         * paintComponent tints or marks them.
         */
        private final Set<MTCompleteVertex> dropTargets = new HashSet<>();
        private boolean dropStarted = false;
        private final UIBarsLoadIcon dropStartIcon = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        private final Color dropTargetColor = new Color(255, 255, 255, 90);
        private final Blinker blinker = new Blinker(100);
        /**
         * Vertices filled in orange at the moment, switched on and off by the Blinker.
         */
        private final Set<MTCompleteVertex> highlight = new HashSet<>();

        public ModelPainterComponent() {
            final Color fill = new Color(147, 159, 30);
            final Color fill2 = new Color(57, 73, 0);
            final Color border = new Color(80, 80, 80);

            // Gives each bar of the drop animation a colour between the two fills, using factors
            // 1, 0.9, 0.8 and so on for bars 0, 1, 2.
            for (int i = 0; i < dropStartIcon.getNumBars(); i++) {
                Color col = dropStartIcon.interpolate(fill, fill2, 1f - (0.1f * i));
                dropStartIcon.setPaint(col, border, i);
            }
            // Both colours go into every icon URL as six-digit hex values, so all icons use the
            // same light grey.
            String iconColors = "color1=" + toHex(UIColorScheme.PELRABEX_GRAY_LIGHT)
                    + "&color2=" + toHex(UIColorScheme.PELRABEX_GRAY_LIGHT);
            Function<String, ImageIcon> getIcon = (filename) -> getIcon("icon:o16/" + iconColors + "/" + filename);

            // Each icon is loaded once, here in the constructor, and reused on every paint.
            lockIcon = getIcon.apply("lock.png");
            wfStateImages = new HashMap<>();
            Stream.of(WorkflowState.values()).forEach(
                    (state) -> {
                        wfStateImages.put(state, getIcon.apply(state.getSmallIconName()));
                    });

            wfStateColors = new HashMap<>();
            wfStateColors.put(WorkflowState.DRAFT, Arrays.asList(UIColorScheme.PELRABEX_BLUE_LIGHT, UIColorScheme.PELRABEX_BLUE_MEDIUM));
            wfStateColors.put(WorkflowState.NEW, Arrays.asList(UIColorScheme.PELRABEX_BLUE_LIGHT, UIColorScheme.PELRABEX_BLUE_MEDIUM));
            wfStateColors.put(WorkflowState.EDITABLE, Arrays.asList(UIColorScheme.PELRABEX_ORANGE_MEDIUM, new Color(175, 100, 0)));
            wfStateColors.put(WorkflowState.UNDER_REVISION, Arrays.asList(UIColorScheme.PELRABEX_ORANGE_MEDIUM, new Color(175, 100, 0)));
            wfStateColors.put(WorkflowState.UNDER_APPROVAL, Arrays.asList(UIColorScheme.PELRABEX_GREEN_MEDIUM, new Color(112, 123, 5)));
            wfStateColors.put(WorkflowState.APPROVED, Arrays.asList(UIColorScheme.PELRABEX_GREEN_MEDIUM, new Color(112, 123, 5)));
            wfStateColors.put(WorkflowState.ARCHIVED, Arrays.asList(UIColorScheme.PELRABEX_GRAY_MEDIUM, UIColorScheme.PELRABEX_GRAY_DARK));
        }

        /**
         * Returns null when the string is not a valid URL, for example when no handler is
         * installed for its protocol; the exception is logged at SEVERE level.
         */
        private ImageIcon getIcon(String urlStr) {
            URL url;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException ex) {
                Logger.getLogger(DefaultModelingView.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            return new ImageIcon(url);
        }

        // Toggles the highlight of vertices on each timer tick until their count runs out
        private class Blinker {

            private final Timer blinkTimer;
            private final Map<MTCompleteVertex, Integer> toBlink;

            /**
             * Each tick, an entry at 0 or below is removed; otherwise an even count lights the
             * vertex and an odd count clears it, and then the count drops by one. start(v, 1)
             * stores 2: tick one lights the vertex, tick two clears it, and tick three removes the
             * entry and stops the timer. Because counts start even, a vertex always ends unlit.
             */
            public Blinker(int delay) {
                blinkTimer = new Timer(delay, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        List<MTCompleteVertex> remove = new ArrayList<>();
                        for (Map.Entry<MTCompleteVertex, Integer> entry : toBlink.entrySet()) {
                            if (entry.getValue() <= 0) {
                                remove.add(entry.getKey());
                            } else {
                                if (entry.getValue() % 2 == 0) {
                                    highlight.add(entry.getKey());
                                } else {
                                    highlight.remove(entry.getKey());
                                }
                            }
                            entry.setValue(entry.getValue() - 1);
                        }
                        for (MTCompleteVertex toRemove : remove) {
                            toBlink.remove(toRemove);
                        }
                        if (toBlink.isEmpty()) {
                            blinkTimer.stop();
                        }
                        repaint();
                    }
                });
                // An initial delay of 0 makes the first tick come right away instead of after 100
                // ms.
                blinkTimer.setInitialDelay(0);

                toBlink = new HashMap<>();
            }

            public void start(MTCompleteVertex vertex, int times) {
                // Starting a vertex that is already blinking resets its count instead of adding to
                // it.
                toBlink.put(vertex, times * 2);
                if (!blinkTimer.isRunning()) {
                    blinkTimer.start();
                }
            }
        }

        void blink(MTCompleteVertex toBlink, int times) {
            blinker.start(toBlink, times);
        }

        /**
         * Starts the bar animation only once per drop, with this component as the one to repaint;
         * stopping it is done without a check.
         */
        public void setDropStarted(boolean dropStarted) {
            if (dropStarted) {
                if (!dropStartIcon.isRunning()) {
                    dropStartIcon.start(new Component[]{this});
                }
            } else {
                dropStartIcon.stop();
            }
            this.dropStarted = dropStarted;
        }

        public ModelingModel.Direction getDirection(Rectangle bounds, Point p) {
            updateSelectionCorners(bounds);
            if (p1.contains(p)) {
                return ModelingModel.Direction.NORTH_WEST;
            }
            if (p2.contains(p)) {
                return ModelingModel.Direction.NORTH_EAST;
            }
            if (p3.contains(p)) {
                return ModelingModel.Direction.SOUTH_WEST;
            }
            if (p4.contains(p)) {
                return ModelingModel.Direction.SOUTH_EAST;
            }
            if (tp.contains(p)) {
                return ModelingModel.Direction.NORTH;
            }
            if (lp.contains(p)) {
                return ModelingModel.Direction.WEST;
            }
            if (rp.contains(p)) {
                return ModelingModel.Direction.EAST;
            }
            if (bp.contains(p)) {
                return ModelingModel.Direction.SOUTH;
            }
            return null;
        }

        public Shape getControlPointBounds(Point controlPoint, boolean handle) {
            // Both shapes are 6 by 6 and centred on the point (6 / 2 = 3): an ellipse for handles,
            // a square for hit tests and selection drawing.
            return (handle) ? new Ellipse2D.Double(controlPoint.x - CONTROL_POINT_WIDTH / 2,
                    controlPoint.y - CONTROL_POINT_HEIGHT / 2,
                    CONTROL_POINT_WIDTH,
                    CONTROL_POINT_HEIGHT) : new Rectangle(controlPoint.x - CONTROL_POINT_WIDTH / 2,
                            controlPoint.y - CONTROL_POINT_HEIGHT / 2,
                            CONTROL_POINT_WIDTH,
                            CONTROL_POINT_HEIGHT);
        }

        @Override
        public Dimension getPreferredSize() {
            // For example, a 1600 by 1600 canvas at scale 1.5 asks for 2400 by 2400 pixels.
            Dimension size = getCanvasSize();
            return new Dimension((int) (size.width * DefaultModelingView.this.scale),
                    (int) (size.height * DefaultModelingView.this.scale));
        }

        public void updateLayerVisibilityOnNextRepaint() {
            updateRenderer = true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Painting works on a copy of the graphics, so changes to transform, clip and hints do
            // not leak into Swing's own graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.white);
            // The white fill happens before scaling, so it covers the clip in pixel units.
            Rectangle clip = g2.getClipBounds();
            g2.fill(clip);
            AffineTransform oldTx = g2.getTransform();
            // Everything up to the transform reset below is drawn in model units.
            g2.scale(scale, scale);
            paintGrid(g2);
            paintMargins(g2);
            // After scaling, getClipBounds is in model units, so the renderer can skip elements
            // outside the repainted area.
            if (g2.getClipBounds() != null) {
                modelRenderer.setClip(g2.getClipBounds());
            }
            // Desktop text hints are read once and kept as a renderer attribute; if the toolkit
            // gives none, the lookup is tried again on the next paint.
            if (modelRenderer.getAttribute("text.rendering.hint") == null) {
                Toolkit tk = Toolkit.getDefaultToolkit();
                Map desktopHints
                        = (Map) tk.getDesktopProperty("awt.font.desktophints");
                modelRenderer.setAttribute("text.rendering.hint", desktopHints);
            }
            if (modelRenderer.getAttribute("use.layer.opacity") == null) {
                // use layer opacity by default
                modelRenderer.setAttribute("use.layer.opacity", true);
            }
            // transfer attributes for non owned elements, enabled etc.
            modelRenderer.setAttribute("use.owning.symbol.rendering",
                    ApplicationProfileDudemeister.instance().isDrawNonownedTransparent());
            modelRenderer.setAttribute("use.shadows",
                    ApplicationProfileDudemeister.instance().isDrawShadows());

            // Layers are reloaded only after a layer event has set the flag, not on every paint.
            if (updateRenderer) {
                modelRenderer.setLayers(model.getVisibleLayers());
                updateRenderer = false;
            }
            modelRenderer.setBackgroundColor(null);
            modelRenderer.setColorScheme(currentRepository.getCurrentColorScheme());
            modelRenderer.render(g2);
            renderSelections(g2);
            renderDecorations(g2);
            // While a drop is running, the animated icon is centred on the bottom-right corner of
            // one drop target, taken from the set's iteration order.
            if (dropStarted && !dropTargets.isEmpty()) {
                MTCompleteVertex first = dropTargets.iterator().next();
                Rectangle r = first.getBounds();
                dropStartIcon.paintIcon(this, g, r.x + r.width - dropStartIcon.getIconWidth() / 2,
                        r.y + r.height - dropStartIcon.getIconHeight() / 2);
            }

            // When no drop animation is running, each drop target's outline is tinted with
            // translucent white. The outlines of every other vertex with the same or a higher
            // z-order are cut out first, so symbols lying on top are not tinted.
            if(!dropStarted) {
            for (MTCompleteVertex vertex : dropTargets) {
                
                Shape outline = vertex.getDrawable().getOutline(vertex.getBounds());

                /*
                 * Would love to do a simple g2.draw(drawer.getOutline(r)) and fill it with transparency but that doesn't give a satisfactory result due to
                 * overlap, so a little more work is required here.
                 */
                Area outlineArea = new Area(outline);
                for (MTCompleteVertex intersect : model.getVertices()) {
                    if (!intersect.equals(vertex) && (vertex.getZOrder() <= intersect.getZOrder())) {
                        Shape intersectOutline = intersect.getDrawable().getOutline(intersect.getBounds());
                        Area intersectArea = new Area(intersectOutline);
                        outlineArea.subtract(intersectArea);
                    }
                }
                g2.setColor(dropTargetColor);
                g2.fill(outlineArea);
            }
            }

            // Blinking vertices are filled in orange at alpha 175 over their outline.
            if (!highlight.isEmpty()) {
                for (MTCompleteVertex blink : highlight) {
                    Shape s = blink.getDrawable().getOutline(blink.getBounds());
                    Area outlineArea = new Area(s);
                    g2.setColor(new Color(233,107,16,175));
                    g2.fill(outlineArea);
                }
            }
            // Prototypes are drawn last under the zoom transform, so they sit above the model and
            // selections.
            renderPrototype(g2);
            // Restoring the unscaled transform lets the workflow badge keep a fixed pixel size at
            // every zoom.
            g2.setTransform(oldTx);

            renderWorkflowState(g2);
            g2.dispose();
        }

        /**
         * Returns at once unless margins are switched on and a margin exists; the lines are drawn
         * in model units under the zoom transform.
         */
        private void paintMargins(Graphics2D g2) {
            if (!paintMargin || margin == null) {
                return;
            }
            int verticalMargin = margin.getMarginWidth(); //the distance between grid columns
            int horizontalMargin = margin.getMarginHeight(); //the distance between grid rows.
            int verticalPaperMargin = margin.getPaperSizeWidth();
            int horizontalPaperMargin = margin.getPaperSizeHeight();
            final boolean repeat = false;

            Rectangle clipBounds = g2.getClipBounds();
            Stroke drawingStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1,
                    new float[]{9}, 0);
            g2.setColor(new Color(253, 184, 44));
            g2.setStroke(drawingStroke);

            // Sizes the arrays for the repeating layout: one slot per margin step across the clip,
            // plus one. A margin width or height of 0 makes these int divisions throw
            // ArithmeticException.
            int[] vm = new int[(int) Math.floor(clipBounds.width / verticalMargin) + 1];
            int[] hm = new int[(int) Math.floor(clipBounds.height / horizontalMargin) + 1];
            // In the repeating layout a line falls on every margin multiple inside the clip. For
            // example, with margin 100 and clip x 250 and width 400, the offsets are 50, 150, 250
            // and 350, giving lines at 300, 400, 500 and 600; the fifth offset, 450, is past the
            // width and marked -1.
            if (repeat) {
                // Draw vertical points
                for (int i = 0; i < vm.length; i++) {
                    int l = verticalMargin - (clipBounds.x) % verticalMargin + i * verticalMargin;
                    if (l < clipBounds.width) {
                        vm[i] = l;
                    } else {
                        vm[i] = -1;
                    }
                }
                // Draw horizontal points
                for (int i = 0; i < hm.length; i++) {
                    int l = horizontalMargin - (clipBounds.y) % horizontalMargin + i * horizontalMargin;
                    if (l < clipBounds.height) {
                        hm[i] = l;
                    } else {
                        hm[i] = -1;
                    }
                }
                for (int i = 0; i < Math.max(vm.length, hm.length); i++) {
                    if (i < vm.length && vm[i] != -1) {
                        Line2D verticalLine = new Line2D.Double(clipBounds.x + vm[i], 0, clipBounds.x + vm[i],
                                g2.getClipBounds().y + g2.getClipBounds().height);
                        g2.draw(verticalLine);
                    }
                    if (i < hm.length && hm[i] != -1) {
                        Line2D horizontalLine = new Line2D.Double(0, clipBounds.y + hm[i],
                                g2.getClipBounds().x + g2.getClipBounds().width, clipBounds.y + hm[i]);
                        g2.draw(horizontalLine);
                    }
                }
            } else {
                // A dashed orange line runs down from the top at the margin width to the margin
                // height, and a second one runs across from the left edge at the margin height.
                g2.draw(new Line2D.Double(verticalMargin, 0, verticalMargin, horizontalMargin));
                g2.draw(new Line2D.Double(0, horizontalMargin, verticalMargin, horizontalMargin));

                g2.setColor(new Color(240, 240, 240));
                g2.setStroke(new BasicStroke(10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

                // A 10-unit light grey band centred 5 units outside the paper edge: with paper
                // width 800 the band spans x 800 to 810.
                g2.draw(new Line2D.Double(verticalPaperMargin + 5, 0, verticalPaperMargin + 5, horizontalPaperMargin + 10));
                g2.draw(new Line2D.Double(0, horizontalPaperMargin + 5, verticalPaperMargin + 10, horizontalPaperMargin + 5));

                g2.setColor(new Color(150, 150, 150));
                g2.setStroke(new BasicStroke());
                // A thin grey line marks the paper edge itself, drawn over the band's inner
                // border.
                g2.draw(new Line2D.Double(verticalPaperMargin, 0, verticalPaperMargin, horizontalPaperMargin));
                g2.draw(new Line2D.Double(0, horizontalPaperMargin, verticalPaperMargin, horizontalPaperMargin));

            }
            // Leaves the colour at white for the code that paints after this.
            g2.setColor(Color.WHITE);
        }

        /**
         * Tiles the grid texture over the clip in model units, so the dots scale with zoom and
         * stay lined up with grid positions.
         */
        private void paintGrid(Graphics2D g2) {
            if (grid != null && grid.isOn() && paintGrid) {
                // Antialiasing is off while tiling the grid so the one-pixel dots stay sharp. This
                // step is skipped without a grid.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                // for now, just use grid paint, later we might want to render more
                Paint p = g2.getPaint();
                // Fills with white when no texture has been built yet.
                g2.setPaint(gridPaint != null ? gridPaint : Color.WHITE);
                g2.fill(g2.getClipBounds());
                g2.setPaint(p);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
        }

        /**
         * Draws a corner badge in the workflow state's colours, with a lock icon and the state's
         * icon, in pixel units at the top-right of the visible area. The text tooltip is added
         * when the mouse is near that corner.
         */
        private void renderWorkflowState(Graphics2D g2) {
            // Show workflow state color if we have revisions on or this model is not editable
            if (!(RepositoryConfigurationDudemeister.instance().isRevisions()
                    || !model.getEditState().isEditable())) {
                return;
            }

            Rectangle viewport = getVisibleViewport();
            // The viewport's far corner is converted into painter coordinates; subtracting the
            // painter's position then gives the x used as the mirror line below.
            Point p = SwingUtilities.convertPoint(scrollPane.getViewport(), new Point(viewport.width, viewport.height), this);
            int right = p.x - getX();
            int bottom = p.y - getY();
            boolean renderTooltip = false;

            // The tooltip is drawn when the mouse, with its y moved down by the viewport height,
            // lies within 65 pixels of that converted corner.
            Point mp = getMousePosition();
            if (mp != null) {
                mp.y += viewport.height;
                if (mp.distance(p) < 65d) {
                    renderTooltip = true;
                }
            }

            // Clips, moves to the mirror line and flips x, so shapes built from the visible rect's
            // top-left corner land at the top-right of the visible area.
            g2.setClip(getX(), 0, right, bottom);
            g2.translate(right, 0);
            g2.scale(-1, 1);
            Rectangle r = getVisibleRect();
            List<Shape> shapes = new ArrayList<>();
            List<Color> colors = wfStateColors.get(model.getModelData().getWorkflowState());

            // Two right triangles share the corner: an outer one with legs of 73 and an inner one
            // with legs of 38, filled with the state's first and second colour.
            int w = 73;
            GeneralPath s = new GeneralPath();
            s.moveTo(r.getX() + w, r.getY());
            s.lineTo(r.getX(), r.getY() + w);
            s.lineTo(r.getX(), r.getY());
            s.closePath();
            shapes.add(s);

            w = 38;
            s = new GeneralPath();
            s.moveTo(r.getX() + w, r.getY());
            s.lineTo(r.getX(), r.getY() + w);
            s.lineTo(r.getX(), r.getY());
            s.closePath();
            shapes.add(s);

            int strokeWidth = 7;
            g2.setStroke(new BasicStroke(strokeWidth));
            // A 7-wide line just past the outer triangle's hypotenuse, drawn with a gradient from
            // the corner to (38, 38) that stays dark at alpha 80 up to 90% and then fades to
            // clear.
            w = 77;
            Line2D.Double line = new Line2D.Double(r.getX(), r.getY() + w, r.getX() + w, r.getY());

            for (int i = 0; i < shapes.size(); i++) {
                if (i == 0) {
                    g2.setPaint(new LinearGradientPaint((float) r.getX(), (float) r.getY(),
                            (float) r.getX() + (w / 2), (float) r.getY() + (w / 2),
                            new float[]{0.9f, 1f},
                            new Color[]{new Color(0, 0, 0, 80), new Color(0, 0, 0, 0)}));
                    g2.draw(line);
                }
                g2.setPaint(colors.get(i));
                g2.fill(shapes.get(i));

                // The same shadow line is drawn again shifted 35 units along x after the outer
                // fill, so this copy lies over the fill near the inner triangle.
                if (i == 0) {
                    g2.setPaint(new LinearGradientPaint((float) r.getX(), (float) r.getY(),
                            (float) r.getX() + (w / 2), (float) r.getY() + (w / 2),
                            new float[]{0.9f, 1f},
                            new Color[]{new Color(0, 0, 0, 80), new Color(0, 0, 0, 0)}));
                    int x = 35;
                    g2.translate(-x, 0);
                    g2.draw(line);
                    g2.translate(x, 0);
                }
            }

            // Model is not writable, draw a lock icon
            Point imgPos = new Point((int) r.getX() + 2, (int) r.getY() + 2);
            // The lock is drawn 2 units in from the corner only when the model has no write
            // permission.
            if (!model.getEditState().hasWritePermission()) {
                g2.drawImage(lockIcon.getImage(), imgPos.x, imgPos.y, null);
            }

            imgPos.x += 18;
            imgPos.y += 18;

            // Moves to the corner plus 20 and flips x again, which cancels the mirror, so the
            // state icon and tooltip text are not drawn reversed.
            g2.translate(imgPos.x, imgPos.y);
            g2.scale(-1, 1);

            ImageIcon wfImage = wfStateImages.get(model.getModelData().getWorkflowState());
            // Drawing at minus the icon width makes the image end at the moved origin.
            g2.drawImage(wfImage.getImage(), -wfImage.getIconWidth(), 0, null);

            if (renderTooltip) {
                Map hints = (Map) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                if (hints != null) {
                    g2.addRenderingHints(hints);
                }
                String text = getStateTitle(model.getModelData().getWorkflowState());
                g2.setFont(new Font("Arial", Font.PLAIN, 14));
                FontMetrics fm = g2.getFontMetrics();
                // The tooltip box sits to the left of the icon, with 3 units of padding on each
                // side of the text.
                int x = -wfImage.getIconWidth() - fm.stringWidth(text);
                int padding = 3;

                int width = fm.stringWidth(text);
                Rectangle bounds = new Rectangle(x, 0, width + 2 * padding, fm.getHeight());
                g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
                g2.fill(bounds);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(bounds);

                g2.setColor(Color.BLACK);
                g2.drawString(text, x + padding, fm.getHeight() - 4);
            }
        }

        /**
         * Maps each state to a key in the language bundle; a state without a case gets an empty
         * title.
         */
        private String getStateTitle(WorkflowState state) {
            switch (state) {
                case APPROVED:
                    return langBundle.getString("WorkflowState.approved");
                case ARCHIVED:
                    return langBundle.getString("WorkflowState.archived");
                case DRAFT:
                    return langBundle.getString("WorkflowState.draft");
                case EDITABLE:
                    return langBundle.getString("WorkflowState.maintenance");
                case NEW:
                    return langBundle.getString("WorkflowState.new");
                case UNDER_APPROVAL:
                    return langBundle.getString("WorkflowState.underReview");
                case UNDER_REVISION:
                    return langBundle.getString("WorkflowState.underRevision");
                default:
                    return "";
            }
        }

        private String toHex(Color c) {
            // The mask drops the alpha byte; without the padding, pure green would give "ff00"
            // instead of "00ff00".
            String hex = Integer.toHexString(c.getRGB() & 0xFFFFFF);
            while (hex.length() < 6) {
                //  pad the beginning of the string with
                // as many zeros as are needed to create a
                // six character hex string.
                hex = "0" + hex;
            }
            return hex;
        }

        private void renderDecorations(Graphics2D g2) {

            // paint the hover drawables of the model decorators for the vertex under the mouse
            Point p = Optional.ofNullable(getMousePosition()).map(DefaultModelingView.this::getModelPoint).orElse(null);
            if (p != null) {
                MTCompleteVertex vertex = model.getVertex(p, false, new ArrayList<>());
                if (vertex != null) {
                    // For the vertex under the mouse, each enabled model decorator may give a
                    // hover drawable, which is rendered into the vertex bounds.
                    getEnabledModelDecorators().stream()
                            .map(decorator -> decorator.getHoverDrawable(vertex, p))
                            .filter(d -> d != null)
                            .forEach(d -> drawableRenderer.render(g2, null, d, vertex.getBounds(), model.getLanguage(), null, null, null, null));
                }
            }
            // Paint another decorations by entire view

            for (int i = viewDecorators.size() - 1; i >= 0; i--) {
                ViewDecorator decorator = viewDecorators.get(i);
                if (decoratorFilter.isEnabled(decorator) && decorator.isActive()) {
                    decorator.paint(g2);
                }
            }

        }

        public void renderSelections(Graphics2D g2) {
            // Draws the future selection rather than the current one, so a selection still being
            // changed is shown as it is changed.
            Selection selection = selectionModel.getFutureSelection();

            for (MTCompleteVertex vertex : selection.getVertices()) {
                // A frozen vertex gets only a light blue outline built from the union of all its
                // drawable shapes, with no handles or label marks.
                if (vertex.isFrozen()) {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    Drawable vertexDrawer = vertex.getDrawable();
                    Area outline = new Area();
                    for (int i = 0; i < vertexDrawer.getShapeCount(vertex.getBounds()); i++) {
                        outline.add(new Area(vertexDrawer.getShape(i, vertex.getBounds())));
                    }
                    renderFrozenOutline(g2, outline);
                    continue;
                }
                // A visible label gets full handles in a label selection, and only corner marks
                // otherwise.
                if (model.isLabelVisible(vertex)
                        && selection.isLabelSelection()) {
                    renderBoundsSelection(g2, vertex.getLabelBounds(), true);
                } else if (model.isLabelVisible(vertex)) {
                    renderLabelOutline(g2, vertex.getLabelBounds());
                }
                // In a symbol selection, handles are drawn with antialiasing off so the squares
                // stay sharp. A vertex that cannot be resized is drawn at 70% opacity, and the
                // lead vertex gets the accent colour.
                if (!selection.isLabelSelection()) {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    Composite oldComposite = g2.getComposite();
                    if (!model.isResizable(vertex)) {
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7F));
                    }
                    renderBoundsSelection(g2, vertex.getBounds(),
                            vertex.equals(selection.getLeadSelection()));
                    g2.setComposite(oldComposite);
                }
            }
            for (MTCompleteEdge edge : selection.getEdges()) {
                // Highlights the selected control point, or both ends of the selected segment,
                // among the edge's handles.
                renderEdgeSelection(g2, edge, selection.getEdgeControlPoint(),
                        selection.getEdgeSegment());
                if (selection.isLabelSelection()) {
                    renderBoundsSelection(g2, edge.getLabelBounds(), false);
                } else {
                    renderLabelOutline(g2, edge.getLabelBounds());
                }
            }
            // Antialiasing is turned back on for the rubber band and for everything painted after
            // selections.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle selectionRect = selectionModel.getSelectionRect();
            if (selectionRect != null) {
                renderSelectionRect(g2, selectionRect);
            }
        }

        private void renderFrozenOutline(Graphics2D g2, Shape outline) {
            // A 3-wide light blue stroke with a 1-wide near-white stroke on top gives a two-tone
            // outline.
            g2.setColor(new Color(0x90, 0xd2, 0xfe));
            g2.setStroke(new BasicStroke(3));
            g2.draw(outline);

            g2.setColor(new Color(0xec, 0xf6, 0xff));
            g2.setStroke(new BasicStroke(1f));
            g2.draw(outline);
        }

        private void renderBoundsSelection(Graphics2D g2, Rectangle bounds, boolean isLead) {
            g2.setColor(Color.WHITE);
            // Moves the eight shared handle rectangles to these bounds, then fills and outlines
            // them.
            updateSelectionCorners(bounds);
            // Don't render selection corners or midpoints if the symbolBounds is too small.
            int w = bounds.width, h = bounds.height;
            double xScale = g2.getTransform().getScaleX();
            double yScale = g2.getTransform().getScaleY();
            // Scales the bounds to screen pixels. Midpoint handles on an axis appear only above 20
            // pixels: a width of 30 at scale 0.5 is 15, so no top or bottom midpoints are drawn.
            w = (int) (w * xScale);
            h = (int) (h * yScale);
            g2.fill(p1);
            g2.fill(p2);
            g2.fill(p3);
            g2.fill(p4);

            if (w > 20) {
                g2.fill(tp);
                g2.fill(bp);
            }
            if (h > 20) {
                g2.fill(rp);
                g2.fill(lp);
            }
            g2.setStroke(Strokes.THIN_LINE);
            g2.setColor(isLead ? UIColorScheme.MAIN_COLOR_MEDIUM : UIColorScheme.PELRABEX_GRAY_LIGHT);
            g2.draw(p1);
            g2.draw(p2);
            g2.draw(p3);
            g2.draw(p4);
            if (w > 20) {
                g2.draw(tp);
                g2.draw(bp);
            }
            if (h > 20) {
                g2.draw(rp);
                g2.draw(lp);
            }
        }

        /**
         * Draws a 10-unit L-shaped mark at each of the four corners instead of a full rectangle.
         */
        private void renderLabelOutline(Graphics2D g2, Rectangle bounds) {
            g2.setColor(Color.LIGHT_GRAY);
            g2.setStroke(Strokes.THIN_LINE);
            g2.drawLine(bounds.x, bounds.y, bounds.x + 10, bounds.y);
            g2.drawLine(bounds.x, bounds.y, bounds.x, bounds.y + 10);
            g2.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width - 10, bounds.y);
            g2.drawLine(bounds.x + bounds.width, bounds.y, bounds.x + bounds.width, bounds.y + 10);

            g2.drawLine(bounds.x, bounds.y + bounds.height, bounds.x, bounds.y + bounds.height - 10);
            g2.drawLine(bounds.x, bounds.y + bounds.height, bounds.x + 10, bounds.y + bounds.height);
            g2.drawLine(bounds.x + bounds.width, bounds.y + bounds.height, bounds.x + bounds.width - 10, bounds.y + bounds.height);
            g2.drawLine(bounds.x + bounds.width, bounds.y + bounds.height, bounds.x + bounds.width, bounds.y + bounds.height - 10);
        }

        private void renderEdgeSelection(Graphics2D g2, MTCompleteEdge edge,
                Point cp, Point[] segment) {
            g2.setStroke(Strokes.THIN_LINE);
            for (Point p : edge.getPath().getControlPoints()) {
                Shape handle = getControlPointBounds(p, false);
                // A handle is drawn in the accent colour when it equals the selected control
                // point, or either end of a segment with at least two points; otherwise it is
                // white.
                if (cp != null && p.equals(cp)) {
                    g2.setColor(UIColorScheme.MAIN_COLOR_MEDIUM);
                } else if (segment != null && segment.length >= 2
                        && (p.equals(segment[0]) || p.equals(segment[1]))) {
                    g2.setColor(UIColorScheme.MAIN_COLOR_MEDIUM);
                } else {
                    g2.setColor(Color.WHITE);
                }
                g2.fill(handle);
                g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
                g2.draw(handle);
            }
        }

        private void renderSelectionRect(Graphics2D g2, Rectangle bounds) {
            Color c = UIColorScheme.PELRABEX_SELECTION;
            // The same selection colour is used twice: a fill at alpha 50 and a border at alpha
            // 100.
            g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 50));
            g2.setStroke(Strokes.THIN_LINE);
            g2.fill(bounds);
            g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 100));
            g2.draw(bounds);
        }

        /**
         * Moves the 5 by 5 handle squares onto the bounds. For (10, 20, 40, 30): p1 is at (10,
         * 20), p2 at (45, 20), p3 at (10, 45), p4 at (45, 45), tp at (28, 20), bp at (28, 45), lp
         * at (10, 33) and rp at (45, 33).
         */
        private void updateSelectionCorners(Rectangle bounds) {
            p1.setLocation(bounds.x,
                    bounds.y);
            p2.setLocation(bounds.x + bounds.width - SELECTION_CORNER_WIDTH,
                    bounds.y);
            p3.setLocation(bounds.x,
                    bounds.y + bounds.height - SELECTION_CORNER_HEIGHT);
            p4.setLocation(bounds.x + bounds.width - SELECTION_CORNER_WIDTH,
                    bounds.y + bounds.height - SELECTION_CORNER_HEIGHT);
            tp.setLocation(bounds.x + bounds.width / 2 - SELECTION_CORNER_WIDTH / 2,
                    bounds.y);
            bp.setLocation(bounds.x + bounds.width / 2 - SELECTION_CORNER_WIDTH / 2,
                    bounds.y + bounds.height - SELECTION_CORNER_HEIGHT);
            rp.setLocation(bounds.x + bounds.width - SELECTION_CORNER_WIDTH,
                    bounds.y + bounds.height / 2 - SELECTION_CORNER_HEIGHT / 2);
            lp.setLocation(bounds.x,
                    bounds.y + bounds.height / 2 - SELECTION_CORNER_HEIGHT / 2);
        }
        /**
         * These rectangles are shared and changed on each call, so getDirection and
         * renderBoundsSelection have to run one at a time on the event thread.
         */
        private final Rectangle p1 = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle p2 = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle p3 = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle p4 = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle tp = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle bp = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle lp = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);
        private final Rectangle rp = new Rectangle(SELECTION_CORNER_WIDTH, SELECTION_CORNER_HEIGHT);

        /**
         * A symbol prototype wins over an edge prototype. When neither is set, the edge cursor is
         * swapped back for the default cursor if it is still showing.
         */
        private void renderPrototype(Graphics2D g2) {
            if (symbolPrototype != null && symbolPrototypeBounds != null) {
                renderSymbolPrototype(g2);
            } else if (edgePrototype != null) {
                renderRelationPrototype(g2);
                setPlacingCursor();
            } else if (getCursor() == relationCursor) {
                setCursor(Cursor.getDefaultCursor());
            }
        }

        /**
         * Draws the prototype at half opacity with the colour scheme's transformer, border colour
         * and border stroke.
         */
        private void renderSymbolPrototype(Graphics2D g2) {
            // Get current border color and stroke from the colorscheme
            MTColorScheme colorScheme = currentRepository.getCurrentColorScheme();
            Drawable drawable = getPrototypeDrawable(symbolPrototype, colorScheme);
            MTColorTransformer transf = (colorScheme == null) ? null : colorScheme.getTransformer(symbolPrototype);
            Color borderColor = (colorScheme != null) ? colorScheme.getBorderColor(symbolPrototype) : null;
            Stroke borderStroke = (colorScheme != null) ? colorScheme.getBorderStroke(symbolPrototype) : null;
            // Drawables of this class are drawn without any colour transform or border.
            if (drawable.getClass().getName().equals("se.pelrabex.core.drawables.SwimlaneDrawable")) {
                transf = null;
                borderColor = null;
                borderStroke = null;
            }
            Composite oldComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));

            drawableRenderer.render(g2, null, drawable, symbolPrototypeBounds,
                    model.getLanguage(), transf, borderColor, borderStroke, null);
            g2.setComposite(oldComposite);
        }

        private Drawable getPrototypeDrawable(SymbolVariant variant, MTColorScheme colorScheme) {
            // Starts from a placeholder drawable with a random id, used when no factory supports
            // the variant.
            Drawable drawable = new UnknownVertexDrawable(UUID.randomUUID().toString());
            Set<DrawableFactory> visited = new HashSet<>();
            // Each supporting factory creates a fresh drawable, which replaces the one before, so
            // only the last supporting factory's creation and transform are kept.
            for (DrawableFactory factory : drawableFactories) {
                if (factory.supportsSymbolVariant(variant)) {
                    drawable = factory.createDrawable(variant);
                    drawable = factory
                            .transformPrototypeDrawable(drawable, variant, model.getModelData(),
                                    drawableRenderer, colorScheme);
                    visited.add(factory);
                }
            }

            List<DrawableFactory> transformFactories = new ArrayList<>();
            drawableFactories.stream().filter(
                    factory -> !visited.contains(factory) && factory.supportsVertexTransform(model.getModelType()))
                    .forEach(factory -> transformFactories.add(factory));
            // Sort the the vertex transformers depending on their transform priority
            Collections.sort(transformFactories, (o1, o2) -> {
                DrawableFactory.TransformPriority prio1 = Optional.ofNullable(o1.getTransformPriority(model.getModelData(), variant))
                        .orElse(DrawableFactory.TransformPriority.DEFAULT);
                DrawableFactory.TransformPriority prio2 = Optional.ofNullable(o2.getTransformPriority(model.getModelData(), variant))
                        .orElse(DrawableFactory.TransformPriority.DEFAULT);
                return prio1.compareTo(prio2);
            });
            for (DrawableFactory factory : transformFactories) {

                drawable = factory.transformPrototypeDrawable(drawable, variant, model.getModelData(), drawableRenderer, colorScheme);

            }
            return drawable;
        }

        private void renderRelationPrototype(Graphics2D g2) {
            Shape shape = edgePrototype.getShape();
            if (shape != null) {
                g2.setColor(new Color(251, 144, 10));
                g2.setStroke(new BasicStroke(1));
                g2.draw(shape);
            }
            MTCompleteVertex toVertex = edgePrototype.getToVertex();
            MTCompleteVertex fromVertex = edgePrototype.getFromVertex();
            List<Point> points = edgePrototype.getPoints();
            // The facing-side wedge is drawn only when the edge joins two different vertices and
            // has at least one point.
            if (toVertex != null && fromVertex != null && toVertex != fromVertex && points != null && points
                    .size() > 0) {
                PathIterator pi = edgePrototype.getShape().getPathIterator(null);
                Point2D.Double last = new Point2D.Double();
                Point2D.Double lastMoveTo;
                // Walks the prototype's path to find where its last segment ends: a cubic curve
                // ends at coords 4 and 5, a quadratic at 2 and 3, and a line at 0 and 1.
                while (!pi.isDone()) {
                    double[] coords = new double[6];
                    int action = pi.currentSegment(coords);
                    pi.next();
                    lastMoveTo = new Point2D.Double();

                    switch (action) {
                        case PathIterator.SEG_MOVETO:
                            lastMoveTo.x = coords[0];
                            lastMoveTo.y = coords[1];
                            break;
                        case PathIterator.SEG_CUBICTO:
                            last.x = coords[4];
                            last.y = coords[5];
                            break;
                        case PathIterator.SEG_QUADTO:
                            last.x = coords[2];
                            last.y = coords[3];
                            break;
                        case PathIterator.SEG_LINETO:
                            last.x = coords[0];
                            last.y = coords[1];
                            break;
                        case PathIterator.SEG_CLOSE:
                            last.x = lastMoveTo.x;
                            last.y = lastMoveTo.y;
                            break;
                        default:
                            last = new Point2D.Double();
                            break;
                    }
                }
                Rectangle outline = toVertex.getBounds();
                // Chooses the target's side nearest the path's end, then builds a triangle from
                // that side's two corners to the centre of the outline's bounds.
                ShapeTools.Direction side = ShapeTools.side(outline, last);
                Area outlineArea = new Area(toVertex.getDrawable().getOutline(outline));
                Polygon poly = new Polygon();
                switch (side) {
                    case BOTTOM:
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()),
                                (int) (outlineArea.getBounds2D().getY()
                                + outlineArea.getBounds2D().getHeight()));
                        poly.addPoint((int) (outlineArea.getBounds2D().getX()
                                + outlineArea.getBounds2D()
                                .getWidth()),
                                (int) (outlineArea.getBounds2D()
                                .getY()
                                + outlineArea.getBounds2D().getHeight()));
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()
                                / 2.0),
                                (int) (outlineArea.getBounds2D()
                                .getY()
                                + outlineArea.getBounds2D().getHeight()
                                / 2.0));
                        break;
                    case LEFT:
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()),
                                (int) (outlineArea.getBounds2D().getY())
                        );
                        poly.addPoint((int) (outlineArea.getBounds2D().getX()),
                                (int) (outlineArea.getBounds2D().getY()
                                + outlineArea.getBounds2D()
                                .getHeight()));
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()
                                / 2.0),
                                (int) (outlineArea.getBounds2D()
                                .getY()
                                + outlineArea.getBounds2D().getHeight()
                                / 2.0));
                        break;
                    case RIGHT:
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()),
                                (int) (outlineArea.getBounds2D().getY())
                        );
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()),
                                (int) (outlineArea.getBounds2D().getY()
                                + outlineArea.getBounds2D()
                                .getHeight()));
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()
                                / 2.0),
                                (int) (outlineArea.getBounds2D()
                                .getY()
                                + outlineArea.getBounds2D().getHeight()
                                / 2.0));
                        break;
                    case TOP:
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()), (int) (outlineArea.getBounds2D()
                                .getY()));
                        poly.addPoint((int) (outlineArea.getBounds2D().getX()
                                + outlineArea.getBounds2D()
                                .getWidth()),
                                (int) (outlineArea.getBounds2D()
                                .getY()));
                        poly.addPoint((int) (outlineArea.getBounds2D()
                                .getX()
                                + outlineArea.getBounds2D().getWidth()
                                / 2.0),
                                (int) (outlineArea.getBounds2D()
                                .getY()
                                + outlineArea.getBounds2D().getHeight()
                                / 2.0));
                        break;
                }

                Composite oldComposite = g2.getComposite();
                Color oldColor = g2.getColor();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
                g2.setColor(Color.WHITE);
                Area triangle = new Area(poly);
                // Clipping the target outline to the triangle leaves a wedge facing the incoming
                // edge, filled in white at half opacity. When the side matches none of the four
                // cases, the triangle is empty and nothing is filled.
                outlineArea.intersect(triangle);
                g2.fill(outlineArea);
                g2.setComposite(oldComposite);
                g2.setColor(oldColor);

            }
        }

        private void setPlacingCursor() {
            // Loads one of two cursor images depending on the platform, then asks the toolkit for
            // its best size for that image.
            Image img = Application.WINDOWS
                    ? new ImageIcon(getClass().getResource("/images/edge_cursor.png")).getImage()
                    : new ImageIcon(getClass().getResource("/images/edge_cursor_mac.png")).getImage();
            Dimension dim = Toolkit.getDefaultToolkit().getBestCursorSize(img.getWidth(null),
                    img.getHeight(null));
            // A best size of 0 by 0 means custom cursors are not supported, so a crosshair is used
            // instead.
            if (dim.width > 0 && dim.height > 0) {
                if (relationCursor == null) {
                    // The cursor is created only once. If the image differs from the best size, it
                    // is copied into a transparent image of that size first; the hotspot is the
                    // top-left pixel.
                    if (img.getWidth(null) != dim.width || img.getHeight(null) != dim.height) {
                        BufferedImage correct = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2 = correct.createGraphics();
                        g2.drawImage(img, 0, 0, null);
                        g2.dispose();
                        img = correct;
                    }
                    relationCursor = Toolkit.getDefaultToolkit()
                            .createCustomCursor(img, new Point(0, 0), "Edge cursor");
                }
                setCursor(relationCursor);
            } else {
                setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            }

        }
        private final Dimension preferredSize = new Dimension(500, 500);

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return preferredSize;
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // These increments are not used by the scroll bars, because the constructor sets their
            // increments explicitly.
            return 0;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 10;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        void setDropEffectOn(MTDataObject dropTarget) {
            // Every call clears the old targets, so a target that is not a symbol header, or null,
            // removes the tint. For a header, every vertex showing that symbol is marked.
            dropTargets.clear();
            if (dropTarget instanceof MTSymbolHeader) {
                for(MTCompleteVertex v: model.getVertices()) {
                    if(v.getSymbol().equals(dropTarget)) {
                        dropTargets.add(v);
                    }
                }
            }
            repaint();
        }

    }

    private final PropertyChangeListener gridChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Rebuilds the texture for the new grid size or on state before repainting.
            adjustGridPaint();
            painterComponent.repaint();

        }
    };
    
    private final PropertyChangeListener marginChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (margin != null) {
                // Unlike the constructor, this listener does not check the paper layout setting.
                paintMargin = margin.isEnabled();
                painterComponent.repaint();
            }

        }
    };
    
    private final ChangeListener filterListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            // Passes the newly enabled set of model decorators to the renderer and repaints.
            updateModelDecorators();
        }
    };
}
