/*
 * Declares the editing surface of a diagram model built from vertices, edges, symbols and layers.
 * Read-only queries cover languages, symbol and edge types, layers and hit-testing by point or
 * rectangle. Each structural change has a ModelingRules.Result or boolean check beside it, such as
 * canCreateEdge with createEdge, canRemove with remove and canAlignVertices with alignVertices.
 * Changes hand back UndoableEdit objects for the caller to keep. Interactive move and resize are
 * split into separate start, step, finish and cancel calls, and only the finish call returns an
 * edit.
 */
package se.pelrabex.mt.shell.modeling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.LockState;

public interface ModelingModel {
	/**
	 * Relative steps (NEXT_OUTWARD, NEXT_INWARD) and absolute extremes (OUTERMOST, INNERMOST),
	 * consumed by moveOnDepth.
	 */
	public static enum DepthPosition {NEXT_OUTWARD, NEXT_INWARD, OUTERMOST, INNERMOST};
	/**
	 * Eight compass values naming a side or corner, passed to startResize and canResize.
	 */
	public static enum Direction {
		NORTH_WEST, NORTH, NORTH_EAST, EAST, SOUTH_EAST, SOUTH, SOUTH_WEST, WEST};
	/**
	 * Passed to both canAlignVertices and alignVertices, so a check and the edit it guards should
	 * use the same value.
	 */
	public static enum AlignType {
		ALIGN_BOTTOM,
		ALIGN_HEIGHT,
		ALIGN_HORIZONTAL,
		ALIGN_HORIZONTAL_SPACING,
		ALIGN_LEFT_EDGE,
		ALIGN_RIGHT_EDGE,
		ALIGN_SIZE,
		ALIGN_TOP,
		ALIGN_VERTICAL,
		ALIGN_VERTICAL_HORIZONTAL,
		ALIGN_VERTICAL_SPACING,
		ALIGN_WIDTH
	}
	public static enum RuleBreakingReason {
		MODEL_RULE, EGDE_RULE, SIZE_RULE
	}

	/**
	 * Returns a list of edits rather than a single one, so the caller must keep every element to
	 * undo the whole pattern; hasPattern takes the same source and target pair.
	 */
	List<UndoableEdit> addPattern(MTCompleteVertex source,
			MTCompleteVertex target, EdgeRouter router);

	boolean hasPattern(MTCompleteVertex source,	MTCompleteVertex target);

	/**
	 * Getter and setter for one shared MTRemoteChangeHandler.
	 */
	MTRemoteChangeHandler getDefaultErrorHandler();

	void setDefaultErrorHandler(MTRemoteChangeHandler defaultErrorHandler);

	void dispose();
	
	MTLanguage getLanguage();
	
	Collection<MTLanguage> getLanguages();
	
	ModelType getModelType();
	
	MTCompleteModel getModelData();
	
	LockState getLockState();
	
	List<SymbolType> getSymbolTypes();
	
	List<EdgeType> getEdgeTypes();
	
	void addModelingModelListener(ModelingModelListener listener);
	
	void removeModelingModelListener(ModelingModelListener listener);
	
	Dimension getDefaultSize(SymbolVariant variant);	
	
	/**
	 * The visible accessors return a subset view decided by the layer types set through
	 * setVisibleLayerTypes, while getVertices with no arguments is the unfiltered counterpart.
	 */
	Collection<MTCompleteLayer> getVisibleLayers();
	
	Collection<MTLayerType> getVisibleLayerTypes();
	
	Collection<MTCompleteVertex> getVisibleVertices();
	
	Collection<MTCompleteVertex> getVertices();
	
	List<MTLayerType> getLayerTypes();
	
	void setVisibleLayerTypes(Collection<MTLayerType> layerTypes);
	
	/**
	 * Opacity is a float per layer type, independent of the visibility set.
	 */
	void setLayerTypeOpacity(MTLayerType layerType, float opacity);
	
	/**
	 * Takes two parallel lists, so the layer type and the integer at the same index form one pair.
	 */
	void setLayerZOrder(List<MTLayerType> layerTypes, List<Integer> zOrder);
	
	void addLayerType(MTLayerType layerType);
	
	void removeLayerType(MTLayerType layerType);
	
	/**
	 * Returns a single vertex for a point; includeFrozen decides whether frozen vertices (see
	 * setFreeze) are hit candidates, and the preferred headers accept any MTVertexHeader subtype
	 * through the wildcard.
	 */
	MTCompleteVertex getVertex(Point containedPoint, boolean includeFrozen, Collection<? extends MTVertexHeader> preferredVertexHeaders); 
	
	/**
	 * Rectangle variant of the lookup, returning every match rather than one.
	 */
	Collection<MTCompleteVertex> getVertices(Rectangle intersectsRectangle, boolean includeFrozen);
	
	Collection<MTCompleteEdge> getVisibleEdges();
	
	/**
	 * Edge counterpart of the point lookup, with the same includeFrozen and preferred-header
	 * parameters.
	 */
	MTCompleteEdge getEdge(Point containedPoint, boolean includeFrozen, Collection<? extends MTEdgeHeader> preferredEdgeHeaders);

	Collection<MTCompleteEdge> getEdges(Rectangle intersectsRectangle, boolean includeFrozen); 
	
	MTEditState getEditState();
				
	boolean isLabelVisible(MTCompleteVertex vertex);
	
	boolean isLabelHideable(MTCompleteVertex vertex);
	
	void cancelMove();
	
	void cancelResize();
	
	Dimension getMaximumModelSize();
	
	void releaseLock();
	
	void reload();

	/**
	 * Begins an interactive move; move then applies offsets and finishMove or cancelMove ends it.
	 */
	void startMove(Selection selection, boolean obeyGrid);
	
	/**
	 * proportional and fromCenter are independent flags, giving four resize modes for one
	 * Direction.
	 */
	void startResize(Selection selection, Direction direction, boolean proportional, boolean fromCenter);	
	
	/**
	 * Takes the target point, so a drag can be tested before resize is called with an offset.
	 */
	boolean canResize(Selection selection, Direction direction, Point to);
	
	boolean isResizable(MTCompleteVertex vertex);
	
	/**
	 * Returns a ModelingRules.Result instead of a boolean, so callers get more than a yes or no
	 * before calling createEdge with the same arguments.
	 */
	ModelingRules.Result canCreateEdge(EdgeType edgeType, 
			MTCompleteVertex source, MTCompleteVertex target, 
			List<Point> controlPoints);
	
	boolean canAlignVertices(Selection selected, AlignType aligment);
	
	ModelingRules.Result canAddSymbol(MTSymbol symbol);

	ModelingRules.Result canCopySubmodel(Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges, Point location);

	ModelingRules.Result canCopySubmodelUsingSymbol(Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges, Point location);
	
	boolean canSetDefaultSize(Selection selection);
	
	ModelingRules.Result canRemove(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges);
	
	/**
	 * Checked ValidationException: callers must handle a rejected step during an interactive move.
	 */
	void move(Point offset) throws ValidationException;
	
	void resize(Point offset) throws ValidationException;
	
	/**
	 * Needs both an EdgeType and an EdgeRouter, plus label font and color used for the title.
	 */
	UndoableEdit createEdge(EdgeType edgeType, EdgeRouter edgeRouter, 
			MTCompleteVertex source, MTCompleteVertex target, 
			List<Point> controlPoints, String title,
			Font labelFont, Color labelColor) throws ValidationException;
	
	/**
	 * Throws MTRemoteChangeException rather than ValidationException, unlike the other creation
	 * calls; loadSymbol instead fetches an existing symbol by numeric id.
	 */
	MTCompleteSymbol createSymbol(SymbolVariant symbolVariant, String title) throws MTRemoteChangeException;
	
	MTCompleteSymbol loadSymbol(long symbolId); 

	/**
	 * Guarded by canAddSymbol with the same symbol.
	 */
	UndoableEdit addSymbol(MTSymbol symbol, Rectangle location, 
			Font titleFont, Color titleColor) throws ValidationException;
	
	/**
	 * Returns an array of edits, since one call both places a symbol at outputBounds and connects
	 * it from sourceVertex with an edge of the given type and router.
	 */
	UndoableEdit[] addOutput(MTCompleteVertex sourceVertex, 
			MTSymbol symbol, Font labelFont, Color labelColor, 
			Rectangle outputBounds, boolean directionLeftToRight,
			EdgeRouter edgeRouter, EdgeType edgeType, boolean hideArrow, 
			double sourceX, double sourceY);
		
	/**
	 * Guarded by canRemove with the same collections.
	 */
	UndoableEdit remove(Collection<MTCompleteVertex> vertices, 
			Collection<MTCompleteEdge> edges) 
		throws IllegalArgumentException, ValidationException;
	
	UndoableEdit copySubmodel(Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges, Point location) throws ValidationException;

	/**
	 * Guarded by canCopySubmodelUsingSymbol with the same arguments.
	 */
	UndoableEdit copySubmodelUsingSymbols(Collection<MTCompleteVertex> vertices,
			Collection<MTCompleteEdge> edges, Point location) throws ValidationException;

	UndoableEdit setDefaultSize(Selection selection) throws ValidationException;
	
	UndoableEdit setVerticesTranslated(Collection<MTCompleteVertex> vertices,
			MTLanguage language, boolean translated);

	UndoableEdit setEdgesTranslated(Collection<MTCompleteEdge> edges,
			MTLanguage language, boolean translated);
	
	/**
	 * IllegalArgumentException and NullPointerException are unchecked, so declaring them here and
	 * below only documents them; the compiler does not force callers to catch them.
	 */
	UndoableEdit setFreeze(Selection selection, boolean freeze)
	 	throws IllegalArgumentException, NullPointerException;
		
	/**
	 * Closes a move started by startMove and returns the single edit for the whole drag.
	 */
	UndoableEdit finishMove();

	UndoableEdit finishResize();

	UndoableEdit setLockProportions(Collection<MTCompleteVertex> vertices, boolean lock)
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit setCenterLabels(Collection<MTCompleteVertex> vertices, boolean center)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setShowLabels(Collection<MTCompleteVertex> vertices, boolean center);

	UndoableEdit setHolder(Collection<MTCompleteVertex> vertices, boolean holder)
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit setAlignToGrid(Selection selection)
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit setImage(Collection<MTCompleteVertex> vertices, URL image)
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit setVertexBorder(Collection<MTCompleteVertex> vertices, 
			BasicStroke stroke, Color color) 
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit setEdgeStroke(Collection<MTCompleteEdge> edges, 
			BasicStroke stroke, Color color)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit alignVertices(Selection selection, AlignType aligment)
		throws IllegalArgumentException, NullPointerException;
	
	UndoableEdit adjustEdges(Collection<MTCompleteEdge> edges, boolean proportional)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setLabelBounds(Collection<MTCompleteVertex> vertices, 
			MTCompleteVertex reference)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setVertexLabelColor(Collection<MTCompleteVertex> vertices, 
			Color color)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit moveToLayer(Collection<MTCompleteVertex> vertices, MTLayerType layerType)
		throws NullPointerException;

	UndoableEdit setSymbolOwner(Collection<MTCompleteVertex> vertices)
		throws NullPointerException;

	/**
	 * Returns a SymbolTypeChangeResult instead of an edit, so callers must inspect the result, the
	 * timeout flag and the rule-breaking symbol or model; isTypeChangeOkLocally gives a Result for
	 * the same arguments.
	 */
	SymbolTypeChangeResult setSymbolType(Collection<MTCompleteVertex> vertices,
			SymbolVariant newType)
		throws IllegalArgumentException, NullPointerException;

	ModelingRules.Result isTypeChangeOkLocally(Collection<MTCompleteVertex> vertices,
			SymbolVariant newType);

	UndoableEdit setVertexLabelFont(Collection<MTCompleteVertex> vertices, 
			Font font)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setVertexTitle(MTCompleteVertex vertex, String title)
		throws IllegalArgumentException, NullPointerException;

	/**
	 * Overload that sets the title for one MTLanguage instead of the current one returned by
	 * getLanguage.
	 */
	UndoableEdit setVertexTitle(MTCompleteVertex vertex, MTLanguage language, String title)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setEdgeLabelColor(Collection<MTCompleteEdge> edges,
			Color color)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setEdgeLabelFont(Collection<MTCompleteEdge> edges, 
			Font font)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setEdgeTitle(MTCompleteEdge edge, String title)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setEdgeTitle(MTCompleteEdge edge, MTLanguage language, String title)
		throws IllegalArgumentException, NullPointerException;

	UndoableEdit setEdgeType(Collection<MTCompleteEdge> edges, EdgeType edgeType);

	UndoableEdit clearControlPoints(MTCompleteEdge edge);
	
	UndoableEdit setEdgeRouter(MTCompleteEdge edge, EdgeRouter edgeRouter);

	/**
	 * Takes the currently selected control points and the location of the new point.
	 */
	UndoableEdit addControlPoint(MTCompleteEdge edge, Point[] selectedPoints,
			Point pointLocation);

	/**
	 * Returns a plain boolean per vertex rather than a rules Result.
	 */
	boolean canPlaceEdge(MTCompleteVertex vertex);

	UndoableEdit setColorTransformer(Collection<MTCompleteVertex> vertices,
			MTColorTransformer transformer)
		 throws IllegalArgumentException, NullPointerException;

	/**
	 * Moves one vertex in drawing depth using a DepthPosition value.
	 */
	UndoableEdit moveOnDepth(MTCompleteVertex vertex,
			ModelingModel.DepthPosition position)
		throws IllegalArgumentException, NullPointerException ;

	UndoableEdit setHideArrow(Collection<MTCompleteEdge> edges,
			boolean hideArrow)
		throws IllegalArgumentException, NullPointerException;

	/**
	 * Takes a Selection rather than an edge collection, unlike the other edge edits.
	 */
	UndoableEdit reverseDirection(Selection selectedEdges);

	UndoableEdit refreshEdges(Collection<MTCompleteEdge> edges);

	UndoableEdit replaceSymbol(MTCompleteVertex vertex, MTSymbol symbol);
	
	/**
	 * Bundles the outcome of setSymbolType: the rules result, whether a timeout occurred, and the
	 * symbol and model header that broke a rule.
	 */
	public static interface SymbolTypeChangeResult {
		ModelingRules.Result result();
		boolean isTimeout();
		MTCompleteSymbol getRuleBreakingSymbol();
		MTModelHeader getRuleBreakingModel();
	}
}
