/*
 * Names one edge type of the core modeling method in three ways: a type name, a forward name and a
 * reverse name, each a key in the language bundle.
 */
package se.pelrabex.mt.coremodels;

import galvovan.language.Babel;

import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge type of the core modeling method, named one way read from its source symbol and
 * another read from its target.
 */
final class CoreEdgeType extends CoreType implements EdgeType {

    private final String forwardKey;
    private final String reverseKey;

    CoreEdgeType(CoreModelExtension extension, String id, String nameKey, String forwardKey,
            String reverseKey) {
        super(extension, id, nameKey);
        this.forwardKey = forwardKey;
        this.reverseKey = reverseKey;
    }

    @Override
    public String getForwardName() {
        // Looked up on every call, so the name follows the bundle Babel currently gives;
        // ResourceBundle.getString throws MissingResourceException for an unknown key.
        return Babel.getInstance().getLanguageBundle().getString(forwardKey);
    }

    @Override
    public String getReverseName() {
        return Babel.getInstance().getLanguageBundle().getString(reverseKey);
    }
}
