/*
 * Carries one change of a modeling model to its listeners. The int id is one of the constants
 * below and is the only thing that tells the kinds apart. The language and the selection are
 * optional extras, and valueAdjusting lets a listener tell a step in a drag from its end. The
 * fields are final, so an event never changes after it is built.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventObject;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Tells what changed in a modeling model. The id says what: the listeners of the view, the
 * controller, the attribute view, the page and the layers sidebar compare these numbers.
 */
public class ModelingModelEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** Any change of the content that needs a repaint. */
    public static final int CHANGED = 0;
    /** The symbol type of vertices changed. */
    public static final int SYMBOL_TYPE_CHANGED = 1;
    /** Vertices or edges were removed, or put back or taken away again by undo and redo. */
    public static final int REMOVED = 2;
    /** Edges were added or changed. */
    public static final int EDGES_CHANGED = 3;
    /** A layer type was added to the model. */
    public static final int LAYER_TYPE_ADDED = 4;
    /** A layer type was removed from the model. */
    public static final int LAYER_TYPE_REMOVED = 5;
    /** The visible layer types changed. */
    public static final int LAYER_VISIBILITY_CHANGED = 6;
    /** The order or opacity of the layer types changed. */
    public static final int LAYER_ORDER_CHANGED = 7;
    /** Vertices or edges were added; the event's selection holds them, to be selected. */
    public static final int ADDED = 8;
    /** The appearance of vertices or edges changed (font, colour, border, image). */
    public static final int APPEARANCE_CHANGED = 9;
    /** The vertices moved in depth (z-order). */
    public static final int DEPTH_CHANGED = 10;
    /** Vertices or edges moved or were resized; adjusting while the user still drags. */
    public static final int MOVED = 11;
    /** The model is gone from the repository; its page closes. */
    public static final int MODEL_REMOVED = 12;
    /** Vertices were moved to another layer; the event's selection holds them. */
    public static final int MOVED_TO_LAYER = 13;
    /** The symbols of vertices were replaced; tables over the vertices rebuild. */
    public static final int SYMBOLS_REPLACED = 14;
    /** Titles of vertices, edges or the model changed. */
    public static final int TITLE_CHANGED = 15;

    /**
     * Not checked against the constants, so any int passes through unchanged.
     */
    private final int id;
    private final MTLanguage language;
    private final Selection selection;
    private final boolean valueAdjusting;

    /**
     * For events about no particular object: language and selection are null and valueAdjusting is
     * false, so getLanguage returns null here even though the model has a language.
     */
    public ModelingModelEvent(ModelingModel source, int id) {
        this(source, id, null, null, false);
    }

    /**
     * @param source the model that changed
     * @param id what changed
     * @param language the current language of the model
     * @param selection the objects the change concerns, or null
     * @param valueAdjusting true while the user is still changing the value
     */
    public ModelingModelEvent(ModelingModel source, int id, MTLanguage language,
            Selection selection, boolean valueAdjusting) {
        // EventObject throws IllegalArgumentException for a null source, so every event must name
        // its model.
        super(source);
        this.id = id;
        this.language = language;
        this.selection = selection;
        this.valueAdjusting = valueAdjusting;
    }

    /**
     * The cast always holds, since both constructors accept only a ModelingModel as the source.
     */
    @Override
    public ModelingModel getSource() {
        return (ModelingModel) super.getSource();
    }

    /**
     * Compared with the constants; for example, 11 means MOVED.
     */
    public int getID() {
        return id;
    }

    /**
     * @return the language of the model when the event was fired
     */
    public MTLanguage getLanguage() {
        return language;
    }

    /**
     * @return the objects the change concerns, or null
     */
    public Selection getSelection() {
        return selection;
    }

    /**
     * Always false for events made with the short constructor.
     */
    public boolean isValueAdjusting() {
        return valueAdjusting;
    }
}
