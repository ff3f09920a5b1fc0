/*
 * Keeps the set of hidden decorator UUIDs. Both ViewDecorators and the extensions' ModelDecorators
 * are looked up in it, and only ViewDecorator changes notify the ChangeListeners. A ModelDecorator
 * is hidden through its ModelDecoratorWrapper, which shares its UUID.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.renderer.ModelDecorator;

/**
 * Which decorators of a model editor the user has hidden, by their UUIDs; view decorators and the
 * extensions' model decorators alike. Every decorator is shown until hidden.
 */
public class ViewDecoratorFilter {

    /**
     * Empty at start, so every decorator begins shown.
     */
    private final Set<UUID> hidden = new HashSet<>();
    private final EventListenerList listeners = new EventListenerList();

    /**
     * Both overloads look up the UUID, so a ModelDecoratorWrapper and the decorator it wraps
     * always get the same answer.
     */
    public boolean isEnabled(ViewDecorator decorator) {
        return !hidden.contains(decorator.getUUID());
    }

    public boolean isEnabled(ModelDecorator decorator) {
        return !hidden.contains(decorator.getUUID());
    }

    /**
     * Shows or hides a decorator and tells the listeners.
     */
    public void setEnabled(ViewDecorator decorator, boolean enabled) {
        // Set.add and remove report whether the set changed. Hiding an already hidden decorator,
        // or showing a shown one, therefore sends no event.
        boolean changed = enabled ? hidden.remove(decorator.getUUID()) : hidden.add(decorator.getUUID());
        if (changed) {
            ChangeEvent evt = new ChangeEvent(this);
            // One event object is shared by all listeners, and its source is this filter.
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(evt);
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(ChangeListener.class, listener);
    }

    /**
     * Lets go of the listeners when the editor closes.
     */
    public void dispose() {
        // getListeners returns a new array, so removing entries inside the loop does not disturb
        // the iteration.
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            listeners.remove(ChangeListener.class, l);
        }
    }
}
