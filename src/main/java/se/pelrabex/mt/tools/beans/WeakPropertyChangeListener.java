/*
 * Forwards each event to the listener while it is still reachable and, once it has been collected,
 * unregisters itself from the source by calling removePropertyChangeListener through reflection.
 */
package se.pelrabex.mt.tools.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A property change listener that holds the real listener only weakly, so registering it on a
 * long-lived source does not keep the listener alive. Once the real listener is gone, the next
 * event removes this wrapper from its source.
 */
public class WeakPropertyChangeListener extends WeakReference<PropertyChangeListener>
        implements PropertyChangeListener {

    /**
     * Held strongly, since the wrapper must reach its source to remove itself.
     */
    private final Object source;

    /**
     * @param listener the listener that receives the events while it lives
     * @param source the object this wrapper is registered on; it must have a public
     * removePropertyChangeListener(PropertyChangeListener) method
     */
    public WeakPropertyChangeListener(PropertyChangeListener listener, Object source) {
        super(listener);
        this.source = source;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Read once into a local, so the listener cannot be collected between the null check and
        // the call.
        PropertyChangeListener listener = get();
        if (listener != null) {
            listener.propertyChange(evt);
        } else {
            removeFromSource();
        }
    }

    private void removeFromSource() {
        try {
            // getMethod finds only public methods; if the lookup or the call fails, the error is
            // logged and the wrapper stays registered, passing nothing on.
            source.getClass().getMethod("removePropertyChangeListener", PropertyChangeListener.class)
                    .invoke(source, this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            Logger.getLogger(WeakPropertyChangeListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
