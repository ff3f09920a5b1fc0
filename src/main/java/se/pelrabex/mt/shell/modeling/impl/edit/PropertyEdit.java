/*
 * Generic undoable change of one property across a list of targets, defined by a getter, a setter
 * and a function giving each target's new value. save() records all old values, computes all new
 * values, and only then sets them. It then reads the property back and records what is now there
 * as the new value. Undo and redo replay the recorded maps through the setter and queue saving of
 * each target. The caller supplies the event id that describes the change.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Changes one property of several vertices, edges or symbols: save() gives each its new value,
 * undo puts back the old ones and redo the new ones again.
 *
 * @param <T> the kind of object changed
 * @param <V> the kind of value of the property
 */
public class PropertyEdit<T, V> extends ModelingEdit {

    private static final long serialVersionUID = 1L;

    private final List<T> targets;
    private final Function<T, V> getter;
    private final BiConsumer<T, V> setter;
    private final Function<T, V> newValue;
    private final int changeID;
    /**
     * Insertion-ordered, so replays set targets in the original order. A target listed twice ends
     * up with a single entry.
     */
    private final Map<T, V> oldValues = new LinkedHashMap<>();
    private final Map<T, V> newValues = new LinkedHashMap<>();

    /**
     * @param model the model the objects are on
     * @param selection the selection the change was made on, or null
     * @param errorHandler told when storing fails
     * @param targets the objects to change
     * @param getter reads the property of an object
     * @param setter sets the property of an object
     * @param newValue gives the new value for an object
     * @param changeID the id of the model event that tells of the change
     */
    public PropertyEdit(DefaultModelingModel model, Selection selection,
            MTRemoteChangeHandler errorHandler, Collection<? extends T> targets,
            Function<T, V> getter, BiConsumer<T, V> setter, Function<T, V> newValue, int changeID) {
        super(model, selection, errorHandler);
        this.targets = new ArrayList<>(targets);
        this.getter = getter;
        this.setter = setter;
        this.newValue = newValue;
        this.changeID = changeID;
    }

    @Override
    public void save() {
        // All old values are read before any is set, so a new value computed from the others
        // sees the state before the change.
        for (T target : targets) {
            oldValues.put(target, getter.apply(target));
        }
        // Every new value is computed before any is set. For example, a newValue that copies B's
        // value onto A gets B's old value even if B is also changing.
        Map<T, V> values = new LinkedHashMap<>();
        for (T target : targets) {
            values.put(target, newValue.apply(target));
        }
        for (Map.Entry<T, V> e : values.entrySet()) {
            setter.accept(e.getKey(), e.getValue());
        }
        for (T target : targets) {
            // Reading the value back through the getter means redo replays what the setter
            // actually left, even if that differs from what newValue gave.
            newValues.put(target, getter.apply(target));
            queueSave(target);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        apply(oldValues);
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        apply(newValues);
        fireChange();
    }

    @Override
    protected int getChangeID() {
        return changeID;
    }

    /**
     * Shared by undo and redo: it sets each recorded value in order and queues saving of that
     * target.
     */
    private void apply(Map<T, V> values) {
        for (Map.Entry<T, V> e : values.entrySet()) {
            setter.accept(e.getKey(), e.getValue());
            queueSave(e.getKey());
        }
    }
}
