/*
 * Receives a modeling model's notifications. Content changes of every kind go through modelChanged
 * and are told apart by the event id, while each of the other four methods stands for one larger
 * change.
 */
package se.pelrabex.mt.shell.modeling;

import java.util.EventListener;

/**
 * Is told when a modeling model changes: its content, its language, its types or the whole model
 * on loading.
 */
public interface ModelingModelListener extends EventListener {

    void languageChanged(ModelingModelEvent evt);

    void symbolTypesChanged(ModelingModelEvent evt);

    void edgeTypesChanged(ModelingModelEvent evt);

    /**
     * @param evt the event, whose id tells what changed
     */
    void modelChanged(ModelingModelEvent evt);

    void modelLoaded(ModelingModelEvent evt);
}
