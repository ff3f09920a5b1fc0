/*
 * Decides whether an object can be edited in a given context and hands back a new DocumentEditor
 * for it. getSupport unwraps sidebar leaves and records whether the context asks to open. It marks
 * the support as supporting only for document headers in the default or properties context.
 * DocumentEditor later reads the document and the open flag from that same support object.
 */
package se.pelrabex.mt.documents;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;

/**
 * The editor factory of documents: in the default context it opens a document, a file in the
 * desktop's program for it and a link in the browser; in the properties context it edits the
 * document's title, types and target, and stores a new document. A document of the Documents
 * sidebar counts as its document of the repository.
 */
public class DocumentEditorFactory implements EditorFactory {

    /** The context that edits a document's title, types and target. */
    public static final String PROPERTIES_CONTEXT = "properties";

    @Override
    public EditSupport getSupport(Object object, String requestedContext) {
        // A sidebar Leaf is replaced by its repository document, so both reach the editor as the
        // same MTDocumentHeader.
        Object document = object instanceof RepositoryDocumentService.Leaf
                ? ((RepositoryDocumentService.Leaf) object).getDocument() : object;
        // A null or empty context is the default one, in which the document is opened rather than
        // edited.
        boolean open = requestedContext == null || requestedContext.isEmpty();
        // For example, a header with "properties" gives open false and supporting true. A header
        // with any other named context, or a non-document in any context, is unsupported.
        return new DocumentEditSupport(document, open,
                document instanceof MTDocumentHeader && (open || PROPERTIES_CONTEXT.equals(requestedContext)));
    }

    @Override
    public Editor getEditor(EditSupport support) {
        // The support is not read here; DocumentEditor reads it when startEdit is called.
        return new DocumentEditor();
    }

    /**
     * The factory's answer for one object in one context: whether it supports it, the document,
     * and whether it is to be opened or edited.
     */
    static final class DocumentEditSupport implements EditSupport {

        private final Object document;
        private final boolean open;
        private final boolean supporting;

        DocumentEditSupport(Object document, boolean open, boolean supporting) {
            this.document = document;
            this.open = open;
            this.supporting = supporting;
        }

        @Override
        public boolean isSupporting() {
            return supporting;
        }

        MTDocumentHeader getDocument() {
            // Valid only when supporting is true; for other objects this cast fails.
            return (MTDocumentHeader) document;
        }

        boolean isOpen() {
            return open;
        }
    }
}
