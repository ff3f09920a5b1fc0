/*
 * Holds a layer type read from a .bmt file. Its UUID and model type id are fixed when it is made,
 * while the title and z-order may be set later. Save and remove throw
 * UnsupportedOperationException, so the object never stores itself in the repository.
 */
package se.pelrabex.mt.exchange;

import se.pelrabex.extensions.store.MTLayerType;

/**
 * A layer type as a .bmt file names it, with the id of the model type it was found on; the
 * import creates it in the repository when no layer type there has its UUID.
 */
class FileLayerType implements MTLayerType {

    private final String uuid;
    /**
     * Kept as the text the file gives; it is not resolved to a ModelType here.
     */
    private final String modelTypeID;
    private String title;
    /**
     * Null until setZOrder is called, because the constructor leaves it unset.
     */
    private Integer zOrder;

    FileLayerType(String uuid, String title, String modelTypeID) {
        this.uuid = uuid;
        this.title = title;
        this.modelTypeID = modelTypeID;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setZOrder(Integer zOrder) {
        this.zOrder = zOrder;
    }

    Integer getZOrder() {
        return zOrder;
    }

    String getModelTypeID() {
        return modelTypeID;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException("A layer type of an export file is not stored");
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("A layer type of an export file is not stored");
    }

    @Override
    public String toString() {
        return title;
    }
}
