package se.pelrabex.extensions.ui.selectors;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A service that makes the selectors in which the user picks content of the current repository.
 */
public interface ContentSelectorFactory {

    /**
     * Returns a new selector of one model of the given type.
     */
    SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type);

    /**
     * Returns a new selector of one symbol of the given type.
     */
    SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type);
}
