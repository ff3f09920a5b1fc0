/*
 * Decides which symbols are lanes and where lanes go. Lane types come from a repository property,
 * read through the store's open connection on every call and parsed into an upper-case set. A
 * fixed default is used when there is no connection or no value. Existing lanes are found by their
 * holder flag, which placing a lane sets, and ordered by their top edge. nextLaneBounds stacks a
 * new lane under them, and align gives all lanes one left edge and a shared width.
 */
package se.pelrabex.swimlane;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * What makes a symbol a swimlane: in a swimlane model, a symbol of a swimlane type is drawn as a
 * lane, a band across the model that holds the symbols placed in it. The swimlane types are a
 * setting of the repository (its property {@value #PROPERTY}, the type ids separated by commas);
 * without it, roles are the swimlanes.
 */
public final class Swimlanes {

    /** The model type whose models have lanes. */
    public static final String MODEL_TYPE = "SWIMLANE_MODEL";
    /** The repository property holding the swimlane types. */
    public static final String PROPERTY = "swimlaneTypes";
    /** The swimlane types of a repository without the setting. */
    public static final String DEFAULT_TYPES = "ROLE";
    /** The height of a new lane. */
    public static final int LANE_HEIGHT = 160;
    /** The width a new lane takes at least. */
    public static final int MIN_LANE_WIDTH = 800;
    /** Where the lanes start, from the model's left and top edges. */
    public static final int MARGIN = 20;

    private Swimlanes() {
    }

    /**
     * @return whether models of the type have lanes
     */
    public static boolean hasLanes(ModelType modelType) {
        // Compared by id, ignoring case.
        return modelType != null && MODEL_TYPE.equalsIgnoreCase(modelType.getID());
    }

    /**
     * @return whether symbols of the type are lanes in a swimlane model of the open repository
     */
    public static boolean isLaneType(SymbolType type) {
        // The type's id is upper-cased to match the set, which parse also upper-cases; the
        // property is read again on each call.
        return type != null && getLaneTypes().contains(type.getID().toUpperCase());
    }

    /**
     * @return the ids of the swimlane types of the open repository, upper case
     */
    public static Set<String> getLaneTypes() {
        String value = null;
        MTRepositoryConnection connection = connection();
        if (connection != null) {
            value = connection.getStringProperty(PROPERTY);
        }
        // Without a connection, or when the property is unset, DEFAULT_TYPES applies. An empty
        // property value gives an empty set, so then no type is a lane.
        return parse(value == null ? DEFAULT_TYPES : value);
    }

    /**
     * Makes these the swimlane types of the open repository.
     */
    public static void setLaneTypes(Set<String> typeIDs) {
        MTRepositoryConnection connection = connection();
        if (connection != null) {
            // The ids are written as given, joined by commas; without an open connection nothing
            // is stored.
            connection.setStringProperty(PROPERTY, String.join(",", typeIDs));
        }
    }

    /**
     * Splits on commas, skips blank pieces, and trims and upper-cases the rest. The linked set
     * drops duplicates and keeps first-seen order. Example: " role, Actor,,ROLE" gives ROLE then
     * ACTOR. value must not be null.
     */
    static Set<String> parse(String value) {
        Set<String> result = new LinkedHashSet<>();
        for (String id : value.split(",")) {
            if (!id.isBlank()) {
                result.add(id.trim().toUpperCase());
            }
        }
        return result;
    }

    private static MTRepositoryConnection connection() {
        // Null when the framework has not started or has no store, and callers then fall back to
        // the default or store nothing.
        MTStore store = ExtensionFramework.isStarted() ? ExtensionFramework.getService(MTStore.class) : null;
        return store == null ? null : store.getRepositoryConnection();
    }

    /**
     * @return the lanes of a model, top first
     */
    public static List<MTCompleteVertex> lanes(MTCompleteModel model) {
        List<MTCompleteVertex> lanes = new ArrayList<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            // Lanes are found by the holder flag, not by their type.
            if (vertex.isHolder()) {
                lanes.add(vertex);
            }
        }
        // Sorted by top edge only; List.sort is stable, so lanes with the same y keep the
        // vertices' order.
        lanes.sort((a, b) -> Integer.compare(a.getBounds().y, b.getBounds().y));
        return lanes;
    }

    /**
     * @return where a new lane goes: under the lanes the model has, as wide as they are or as the
     *         model, and at least {@link #MIN_LANE_WIDTH}
     */
    public static Rectangle nextLaneBounds(MTCompleteModel model, MTCompleteVertex newLane) {
        // x starts at MARGIN and only moves left to the leftmost existing lane, and y moves down
        // to the lowest lane bottom. right takes the rightmost edge of any symbol, lanes or not,
        // and starts at MARGIN plus MIN_LANE_WIDTH.
        int x = MARGIN;
        int y = MARGIN;
        int right = x + MIN_LANE_WIDTH;
        for (MTCompleteVertex vertex : model.getVertices()) {
            // The lane being placed is skipped, so its own bounds do not count.
            if (vertex == newLane) {
                continue;
            }
            Rectangle b = vertex.getBounds();
            right = Math.max(right, b.x + b.width);
            if (vertex.isHolder()) {
                x = Math.min(x, b.x);
                y = Math.max(y, b.y + b.height);
            }
        }
        // Example: an empty model gives (20, 20, 800, 160); with one lane at (20, 20, 900, 160)
        // the next lane is (20, 180, 900, 160).
        return new Rectangle(x, y, right - x, LANE_HEIGHT);
    }

    /**
     * Lines the lanes of a model up: each starts where the leftmost does and reaches as far
     * right as the model's symbols do, at least {@link #MIN_LANE_WIDTH} wide; their heights and
     * places up and down stay.
     *
     * @return the lanes changed, to be stored
     */
    public static List<MTCompleteVertex> align(MTCompleteModel model) {
        List<MTCompleteVertex> lanes = lanes(model);
        List<MTCompleteVertex> changed = new ArrayList<>();
        // Without holders there is nothing to line up, and the empty list is returned.
        if (lanes.isEmpty()) {
            return changed;
        }
        // x is the leftmost lane edge. right is the rightmost edge of any vertex, lanes included,
        // and at least x plus MIN_LANE_WIDTH.
        int x = Integer.MAX_VALUE;
        for (MTCompleteVertex lane : lanes) {
            x = Math.min(x, lane.getBounds().x);
        }
        int right = x + MIN_LANE_WIDTH;
        for (MTCompleteVertex vertex : model.getVertices()) {
            Rectangle b = vertex.getBounds();
            right = Math.max(right, b.x + b.width);
        }
        // Only y and height are kept. Example: lanes at x 20 and 40 with a symbol reaching 1000
        // both become x 20, width 980; a lane already there is not reported.
        for (MTCompleteVertex lane : lanes) {
            Rectangle old = lane.getBounds();
            Rectangle aligned = new Rectangle(x, old.y, right - x, old.height);
            if (!aligned.equals(old)) {
                lane.setBounds(aligned);
                changed.add(lane);
            }
        }
        return changed;
    }
}
