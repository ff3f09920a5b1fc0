/*
 * Carries the factory's answer for one object and context from PropertiesEditorFactory.getSupport
 * to PropertiesEditor.startEdit, which casts the support back to this type to read the object and
 * context. All three values are fixed at construction, and the constructor is package-private, so
 * only code of this package creates them.
 */
package se.pelrabex.mt.propertieseditor;

import se.pelrabex.extensions.ui.editors.EditSupport;

/**
 * The properties editor factory's answer for one object in one context: whether it can edit it,
 * and the object and context the editor is to open with.
 */
public class PropertiesEditSupport implements EditSupport {

    private final Object object;
    private final String requestedContext;
    private final boolean supporting;

    PropertiesEditSupport(Object object, String requestedContext, boolean supporting) {
        this.object = object;
        this.requestedContext = requestedContext;
        this.supporting = supporting;
    }

    @Override
    public boolean isSupporting() {
        return supporting;
    }

    /**
     * @return the model or symbol to edit
     */
    Object getObject() {
        return object;
    }

    /**
     * @return the part asked for ("description", "attributes", "permissions", or null or empty
     *         for the default)
     */
    String getRequestedContext() {
        return requestedContext;
    }
}
