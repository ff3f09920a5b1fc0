/*
 * Builds selectors on demand. The store, and for symbol selectors the icon factory service, are
 * looked up in the extension framework at each call, so each selector works on whatever store is
 * current when it is made.
 */
package se.pelrabex.mt.selectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;

/**
 * The content selector service: makes selectors over the current workspace of the store that
 * the extension framework holds when a selector is asked for.
 */
public class ContentSelectorFactoryImpl implements ContentSelectorFactory {

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type) {
        // The type passes straight through; ModelSelector treats null as every model type.
        return new ModelSelector(ExtensionFramework.getStore(), type);
    }

    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type) {
        return new SymbolSelector(ExtensionFramework.getStore(), type,
                ExtensionFramework.getService(DrawableIconFactory.class));
    }
}
