package se.pelrabex.mt.propertieseditor;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The editor factory of object properties: it edits the title, description, status and
 * categories of models and symbols, in the default context and the "description" context.
 */
public class PropertiesEditorFactory implements EditorFactory {

    /** The context that opens the editor on the description. */
    static final String DESCRIPTION_CONTEXT = "description";

    @Override
    public EditSupport getSupport(Object object, String requestedContext) {
        boolean context = requestedContext == null || requestedContext.isEmpty()
                || DESCRIPTION_CONTEXT.equals(requestedContext);
        boolean kind = object instanceof MTModelHeader || object instanceof MTSymbolHeader;
        return new PropertiesEditSupport(object, requestedContext, context && kind);
    }

    @Override
    public Editor getEditor(EditSupport support) {
        return new PropertiesEditor();
    }
}
