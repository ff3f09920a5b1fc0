/*
 * Immutable event that an ObjectInfoModel hands to its listeners. The two-argument constructor
 * builds a state-change event. The five-argument one carries one tab's loaded data and its total
 * count, so listeners can tell the two kinds apart by whether the tab type is null.
 */
package galvovan.gui.objectinfo;

import java.util.EventObject;

import se.pelrabex.extensions.store.MTDataObject;

/**
 * Event of an {@link ObjectInfoModel}: the object it concerns and, for loaded info, the tab type,
 * the data loaded for that tab and the total number of results.
 */
public class ObjectInfoEvent extends EventObject {

    /**
     * Transient like data, so serializing the event (EventObject is Serializable) skips the store
     * object and the payload.
     */
    private final transient MTDataObject object;
    private final OrderedObjectTabType.TabType tabType;
    private final transient Object data;
    /**
     * Zero for state changes. After a limited list load it counts every item found, not only those
     * in data.
     */
    private final int resultSize;

    /**
     * A state change: no tab type and no data.
     */
    public ObjectInfoEvent(ObjectInfoModel source, MTDataObject object) {
        this(source, object, null, null, 0);
    }

    public ObjectInfoEvent(ObjectInfoModel source, MTDataObject object,
            OrderedObjectTabType.TabType tabType, Object data, int resultSize) {
        super(source);
        this.object = object;
        this.tabType = tabType;
        this.data = data;
        this.resultSize = resultSize;
    }

    /**
     * @return the object the event concerns; null when the model was cleared
     */
    public MTDataObject getObject() {
        return object;
    }

    /**
     * @return the tab type the data is for; null for a state change
     */
    public OrderedObjectTabType.TabType getTabType() {
        return tabType;
    }

    /**
     * @return the loaded data, of the kind the tab of that type expects
     */
    public Object getData() {
        return data;
    }

    /**
     * @return the total number of results, which may exceed what the data holds
     */
    public int getResultSize() {
        return resultSize;
    }
}
