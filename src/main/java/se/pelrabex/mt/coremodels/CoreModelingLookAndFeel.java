/*
 * Turns the core extension's look-and-feel settings into editor behaviour. It applies to core
 * model types only, reports the file's priority, and gives the action that centres a new symbol's
 * label.
 */
package se.pelrabex.mt.coremodels;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;

/**
 * How the core models behave in the editor, as the definition file's look-and-feel element says:
 * its priority, and the symbol types whose label is centered on a symbol just placed.
 */
public class CoreModelingLookAndFeel implements ModelingLookAndFeel {

    private final CoreModelExtension extension;

    /**
     * @param extension the core extension whose model types the look and feel governs
     */
    public CoreModelingLookAndFeel(CoreModelExtension extension) {
        this.extension = extension;
    }

    @Override
    public boolean applyTo(ModelType modelType) {
        // Applies exactly to the model types the extension defines, including those from another
        // instance with the same UUID.
        return extension.find(modelType) != null;
    }

    @Override
    public int getPriority() {
        return extension.getLookAndFeelPriority();
    }

    /**
     * @return an action that centers the vertex's label, for the symbol types the file names;
     * null for the others
     */
    @Override
    public Runnable getPlaceAction(final MTCompleteVertex vertex) {
        if (extension.isCenterLabelOnPlace(vertex.getType())) {
            // The action is not run here; it captures the vertex and sets its label centred when
            // the caller runs it.
            return () -> vertex.setCenterLabel(true);
        }
        return null;
    }
}
