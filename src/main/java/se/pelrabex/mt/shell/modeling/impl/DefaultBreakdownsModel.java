package se.pelrabex.mt.shell.modeling.impl;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.shell.modeling.BreakdownsModel;

/**
 * Creates breakdown models for symbols and edges and links them through the store's model store.
 * Every create method throws a RuntimeException while no store is set, and store-side remote
 * change exceptions are rethrown unchecked.
 */
public class DefaultBreakdownsModel implements BreakdownsModel {
    
    private MTStore store;
    
    public DefaultBreakdownsModel(MTStore store) {
        this.store = store;
    }
    
    /**
     * Replaces the store for all later calls. Passing null makes every create method throw.
     */
    public void setModelStore(MTStore store){
        this.store = store;
    }
    
    /**
     * This method creates a new model that is used to place the broken down 
     * symbol.
     * 
     * @param type The type of the model that should be used
     * @param sourceVertex The vertex that should be broken down.
     * @return the newly created model
     */
    @Override
    @SuppressWarnings("unchecked")
    public MTModelHeader createBreakdown(ModelType type, MTCompleteVertex sourceVertex) {
		try {
			if (store == null) {
				throw new RuntimeException("No store available to persist data to");
			} else {
				// Create a new model
				final MTCompleteSymbol symbol = sourceVertex.getSymbol();
				final MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
				// Set the title of the broken down symbol to the new model in the wanted languages

				for (MTLanguage lang : store.getCurrentLanguages()) {
					model.setTitle(lang, symbol.getTitle());
				}
				// The symbol's reference ID is carried over only when it differs from the symbol's
				// own UUID and no model in the current workspace already has it. The check and the
				// set are separate steps, not one atomic operation.
				if (!symbol.getUUID().equals(symbol.getReferenceID()) && store.getCurrentWorkspace().findModelByReferenceID(symbol.getReferenceID()) == null) {
					model.setReferenceID(symbol.getReferenceID());
				}
				// Same rule for the prefix: a null or empty prefix is skipped, and so is a prefix
				// that some model already uses.
				if (symbol.getPrefix() != null && !symbol.getPrefix().isEmpty() && store.getCurrentWorkspace().findModelByPrefix(symbol.getPrefix()) == null) {
					model.setPrefix(symbol.getPrefix());
				}
				model.save();
				// Create a breakdown relationship to the breaker model
				store.getModelStore().createBreakdown(model, symbol);
				// The target type counts as core only when its defining UUID equals this fixed
				// value. Only then can the broken-down symbol itself be placed in the new model.
				final java.util.UUID coreID = java.util.UUID.fromString("f81e0670-082e-11e0-81e0-0800200c9a66");
				final boolean toCoreModel = type.definedBy().getUUID().equals(coreID);
				// Inputs and outputs are copied only for these symbol types broken down into these
				// model types. Both lists are matched on exact ID strings.
				final boolean copyInputsAndOutputs = Arrays.asList(new String[] { "PROCESS", "ACTIVITY", "PROJECT" }).contains(symbol.getTypeID())
						&& Arrays.asList(new String[] { "PROCESS_MODEL", "PRODUCT_MODEL", "SWIMLANE_MODEL" }).contains(type.getID());
				final boolean copyVertexProperties = RepositoryConfigurationDudemeister.instance().isCopyBreakdownAttributes();
				// With breakdown symbols off, or a non-core type, the new model keeps only its
				// title, reference ID and prefix.
				final boolean bdSymbolsEnabled = toCoreModel && RepositoryConfigurationDudemeister.instance().isBreakdownSymbols();
				if (bdSymbolsEnabled) {
					MTCompleteModel complete = model.load();
					MTSymbol expandedSymbol = symbol.expand();
					MTCompleteVertex brokenDownVertex = complete.addSymbol(expandedSymbol, new Point(50, 40));
					if (copyVertexProperties) {
						// Copy the attributes of the source vertex
						brokenDownVertex.copyAttributes(sourceVertex);
					}
					// Place the breaker vertex correctly
					Rectangle vertexBounds = brokenDownVertex.getBounds();
					// If the label lies inside the vertex bounds, the vertex goes to (20, 20).
					// Otherwise it goes to (50, 20), which leaves 30 more pixels on the left.
					if (vertexBounds.contains(brokenDownVertex.getLabelBounds())) {
						vertexBounds.x = 20;
						vertexBounds.y = 20;
					} else {
						vertexBounds.x = 50;
						vertexBounds.y = 20;
					}
					brokenDownVertex.setBounds(vertexBounds);
					brokenDownVertex.save();
					// Copy inputs and outputs
					if (copyInputsAndOutputs) {
						Set<MTSymbolHeader> doNotCopy = new HashSet<MTSymbolHeader>();
						doNotCopy.add(brokenDownVertex.getSymbol());
						Collection<MTCompleteVertex> inputs = new HashSet<MTCompleteVertex>();
						Collection<MTCompleteVertex> outputs = new HashSet<MTCompleteVertex>();
						Collection<Long> inputIDs = new HashSet<Long>();
						Collection<Long> outputIDs = new HashSet<Long>();
						final List<Long> edgeIDs = symbol.findEdgeIDs();

						// A symbol without edges gets no inputs or outputs. The positioning and
						// insertion below then run over empty sets.
						if (!edgeIDs.isEmpty()) {
							for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
								// For each edge, the end that is not this symbol decides the role:
								// a from end becomes an input and a to end becomes an output. An
								// edge from the symbol to itself adds nothing.
								if (edge.getFromSymbolID() != symbol.getID()) {
									inputIDs.add(edge.getFromSymbolID());
								}
								if (edge.getToSymbolID() != symbol.getID()) {
									outputIDs.add(edge.getToSymbolID());
								}
							}
							// The union fetches each neighbour symbol once. A neighbour that is
							// both input and output gets one vertex, which lands in both sets.
							Set<Long> symbolIDs = new HashSet<Long>(inputIDs);
							symbolIDs.addAll(outputIDs);
							final List<MTSymbol> symbols = store.getSymbolStore().findSymbols(new ArrayList<>(symbolIDs));
							for (MTSymbol s : symbols) {
								// The point is only a starting value. positionVerticesVertically
								// overwrites x and y.
								MTCompleteVertex newVertex = complete.addSymbol(s, new Point(100, 100));
								if (inputIDs.contains(s.getID())) {
									inputs.add(newVertex);
								}
								if (outputIDs.contains(s.getID())) {
									outputs.add(newVertex);
								}
								// also copy settings
								Stream.concat(
										sourceVertex.getInEdges().stream().map(e -> e.getFrom()).filter(v -> v.getSymbol().equals(s)),
										sourceVertex.getOutEdges().stream().map(e -> e.getTo()).filter(v -> v.getSymbol().equals(s))
								).findFirst().ifPresent(v -> newVertex.copyAttributes(v));

							}
						}
						// place the vertices into the model
						positionVerticesVertically(inputs, 50, 120);
						// Inputs are stacked from y=120 centred on x=50, outputs centred on x=510.
						// A vertex in both sets is positioned twice, so the output position is the
						// one kept.
						positionVerticesVertically(outputs, 510, 120);
						// The set union inserts and saves a vertex in both sets only once.
						Collection<MTCompleteVertex> all = new HashSet<MTCompleteVertex>(inputs);
						all.addAll(outputs);
						for (MTCompleteVertex v : all) {
							complete.insertVertex(v);
							v.save();
						}
					}
					complete.save();
				}
				return model;
			}
		} catch (MTRemoteChangeException ex) {
			// The model saved above and its breakdown link are not removed when this is thrown.
			throw new RuntimeException(ex);
		}
    }
    
    /**
     * This method creates a breakdown for a symbol. Use this method when symbol
     * should be broken down into an already existing model.
     * 
     * @param model The model to load the broken down symbol into.
     * @param symbol The symbol thet should be broken down.
     */
    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        if(store != null){
            this.store.getModelStore().createBreakdown(model, symbol);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }
    
    @Override
    public Set<MTModelHeader> findBreakdowns(MTEdgeHeader edge) {
		MTEdge fullEdge = edge.expand();
		List<MTModelHeader> breakdowns = fullEdge.findBreakdownHeaders();
		return new HashSet<MTModelHeader>(breakdowns);
    }

    @Override
    public Set<MTModelHeader> findBreakdowns(MTSymbolHeader symbol) {
		MTSymbol fullSymbol = symbol.expand();
		List<MTModelHeader> breakdowns = fullSymbol.findBreakdownHeaders();
		return new HashSet<MTModelHeader>(breakdowns);
    }
    
    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        this.store.getModelStore().removeBreakdown(model, symbol);
    }
    

   /**
     * This method creates a new model that is used to place the broken down 
     * symbol.
     * 
     * @param type The type of the model that should be used
     * @param edge The edge that should be broken down.
     * @return the newly created model
     */
    @Override
    public MTModelHeader createBreakdown(ModelType type, MTCompleteEdge edge) {
        try {
            if (store == null) {
                throw new RuntimeException("No store available to persist data to");
            } else {
                // Create a new model
                final MTModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
                // Set the title of the broken down symbol to the new model in the wanted languages
                for (MTLanguage lang : store.getCurrentLanguages()) {
                    // In each current language the title is "<from title>/<to title>", for example
                    // "Order/Invoice".
                    model.setTitle(lang, edge.getFrom().getSymbol().getTitle(lang) + "/" + edge.getTo().getSymbol().getTitle(lang));
                }
                model.save();
                // Create a breakdown relationship to the breaker model
                store.getModelStore().createBreakdown(model, edge);
                MTCompleteModel complete = model.load();
                // Copy from and to symbols. No inputs and outputs what so ever
                MTCompleteVertex input = complete.addSymbol(edge.getFrom().getSymbol(), new Point(100, 100));
                MTCompleteVertex output = complete.addSymbol(edge.getTo().getSymbol(), new Point(100, 100));
                // Input goes first at y=50 and output below it, both centred on x=100. For an
                // input 40 high the output top is 50+40+50 = 140.
                positionVerticesVertically(Arrays.asList(new MTCompleteVertex[]{input, output}), 100, 50);
                // Place the vertices into the model 
                for (MTCompleteVertex vertex : Arrays.asList(new MTCompleteVertex[]{input, output})) {
                    complete.insertVertex(vertex);
                    vertex.save();
                }
                complete.save();
                return model;
            }
        } catch (MTRemoteChangeException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * This method creates a breakdown for an edge. Use this method when edge
     * should be broken down into an already existing model.
     * 
     * @param model The model to load the broken down symbol into.
     * @param edge The edge that should be broken down.
     */
    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        if(store != null){
            this.store.getModelStore().createBreakdown(model, edge);
        } else {
            throw new RuntimeException("No store available to persist data to");
        }
    }
    
    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        this.store.getModelStore().removeBreakdown(model, edge);
    }    

    /**
     * This method positions a set of vertices vertically
     * 
     * @param vertices The vertices to position
     * @param x The horizontal center of each vertex
     * @param y The y value of the first vertex
     */
    private void positionVerticesVertically(final Collection<MTCompleteVertex> vertices, int x, int y){
        // Iteration follows the collection, so for a HashSet the vertical order is not fixed. Each
        // y advances by the height plus a 50 px gap. For heights 40 and 60 starting at 120, the
        // tops are 120 and 210.
        for(MTCompleteVertex vertex : vertices){
            Rectangle bounds = vertex.getBounds();
            // Integer division centres the vertex on x. With x=50 and width 101, bounds.x is 0.
            bounds.x = x - bounds.width / 2;
            bounds.y = y;
            vertex.setBounds(bounds);
            y += bounds.height + 50;
        }
    }

}
