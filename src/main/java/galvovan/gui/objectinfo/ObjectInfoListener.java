package galvovan.gui.objectinfo;

import java.util.EventListener;

/**
 * Listens to an {@link ObjectInfoModel}: told when the current object changes and when the data
 * of one tab has been loaded for it.
 */
public interface ObjectInfoListener extends EventListener {

    /**
     * The current object, and with it the state of the model, has changed.
     */
    void stateChanged(ObjectInfoEvent evt);

    /**
     * The data of one tab type has been loaded for the object the event names.
     */
    void infoLoaded(ObjectInfoEvent evt);
}
