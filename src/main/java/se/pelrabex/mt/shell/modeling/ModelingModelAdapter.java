/*
 * Lets a listener override only the modeling events it needs; every method here is empty, so any
 * event that is not overridden is dropped.
 */
package se.pelrabex.mt.shell.modeling;

/**
 * A modeling model listener that ignores every event, to extend for the events one needs.
 */
public abstract class ModelingModelAdapter implements ModelingModelListener {

    @Override
    public void languageChanged(ModelingModelEvent evt) {
    }

    @Override
    public void symbolTypesChanged(ModelingModelEvent evt) {
    }

    @Override
    public void edgeTypesChanged(ModelingModelEvent evt) {
    }

    /**
     * All content changes arrive here, and an override tells them apart by the event's getID.
     */
    @Override
    public void modelChanged(ModelingModelEvent evt) {
    }

    @Override
    public void modelLoaded(ModelingModelEvent evt) {
    }
}
