/*
 * Decides, for an object and a requested context, whether the properties editor applies, and hands
 * out a new PropertiesEditor for each edit. Support needs both a known context and a model or
 * symbol header. The answer is always a PropertiesEditSupport, even when it does not support, so
 * the editor can later read back the object and context it was asked for.
 */
package se.pelrabex.mt.propertieseditor;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The editor factory of object properties: it edits the title, status, categories, descriptions,
 * attributes and permissions of models and symbols, and the documents linked to symbols, in the default context and in the contexts
 * that open the editor on one of those parts.
 */
public class PropertiesEditorFactory implements EditorFactory {

    /** The context that opens the editor on the description. */
    static final String DESCRIPTION_CONTEXT = "description";

    /** The context that opens the editor on the attributes that are no descriptions. */
    static final String ATTRIBUTES_CONTEXT = "attributes";

    /** The context that opens the editor on the permissions. */
    static final String PERMISSIONS_CONTEXT = "permissions";

    /** The context that opens the editor on the linked documents. */
    static final String DOCUMENTS_CONTEXT = "documents";

    @Override
    public EditSupport getSupport(Object object, String requestedContext) {
        // A null or empty context is the default one; any other string must equal one of the four
        // constants exactly, case included, so "Description" is not supported.
        boolean context = requestedContext == null || requestedContext.isEmpty()
                || DESCRIPTION_CONTEXT.equals(requestedContext) || ATTRIBUTES_CONTEXT.equals(requestedContext)
                || PERMISSIONS_CONTEXT.equals(requestedContext) || DOCUMENTS_CONTEXT.equals(requestedContext);
        boolean kind = object instanceof MTModelHeader || object instanceof MTSymbolHeader;
        return new PropertiesEditSupport(object, requestedContext, context && kind);
    }

    @Override
    public Editor getEditor(EditSupport support) {
        // The support is not looked at here, and a fresh editor is made for each call, so no state
        // is kept between edits.
        return new PropertiesEditor();
    }
}
