/*
 * Builds the Documents sidebar fresh from the store each time createHierarchy is called. It reads
 * the headers of all the current repository's documents and makes one folder for each document
 * type title. Each document is filed under every type title it has, and documents without types
 * come after the folders. The tree's leaves wrap the repository documents, so
 * DocumentEditorFactory can unwrap them again.
 */
package se.pelrabex.mt.documents;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;

/**
 * The documents of the store's current repository as a document service, which the main window shows as
 * the Documents sidebar: a folder a document type holding the documents of that type, then the
 * documents that have no type. A document is opened from the sidebar through the editor of
 * documents, which takes a {@link Leaf} for its document.
 */
public class RepositoryDocumentService implements DocumentService {

    @Override
    public String getServiceName() {
        return Babel.getInstance().getLanguageBundle().getString("Documents");
    }

    @Override
    public Icon getIcon(int size) {
        // The icon URL depends on the requested size; for example, size 16 gives
        // "icon:o16/document_empty.png".
        return new ImageIcon(URLS.createURL("icon:o" + size + "/document_empty.png"));
    }

    @Override
    public DocumentHierarchy createHierarchy() {
        MTStore store = ExtensionFramework.getStore();
        MTRepository repository = store.getCurrentRepository();
        List<MTDocumentHeader> documents = store.getDocumentStore().findDocumentHeaders(repository.findDocumentIDs());
        // Keyed by title, in the order the repository gives its types, so types with the same
        // title share one folder.
        Map<String, List<Object>> folders = new LinkedHashMap<>();
        MTIterator<MTDocumentTypeHeader> types = repository.findDocumentTypeHeaders();
        while (types.hasNext()) {
            // Every type gets a folder here, so folders with no documents still appear in the
            // sidebar.
            folders.put(types.next().getTitle(), new ArrayList<>());
        }
        List<Object> untyped = new ArrayList<>();
        for (MTDocumentHeader document : documents) {
            List<String> titles = document.getTypeTitles();
            for (String title : titles) {
                // Each of a document's type titles must be the title of a repository type, since
                // the folder is looked up by it. A document with two types shows in both folders
                // as separate leaves.
                folders.get(title).add(new Leaf(document));
            }
            if (titles.isEmpty()) {
                untyped.add(new Leaf(document));
            }
        }
        // Type folders come first, in repository order, then untyped documents in the order the
        // document store returned them.
        List<Object> top = new ArrayList<>();
        for (Map.Entry<String, List<Object>> folder : folders.entrySet()) {
            top.add(new Folder(folder.getKey(), folder.getValue()));
        }
        top.addAll(untyped);
        // The root is named after the service, so its name follows the language bundle at the time
        // the hierarchy is built.
        return new Folder(getServiceName(), top);
    }

    /**
     * A folder of the sidebar, read whole when the service's documents are read.
     */
    private static final class Folder implements DocumentHierarchy {

        private final String name;
        private final List<Object> children;

        Folder(String name, List<Object> children) {
            this.name = name;
            // The list is kept as given, not copied.
            this.children = children;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ImageIcon getIcon() {
            // Folders have no icon of their own.
            return null;
        }

        @Override
        public List<?> getChildren() {
            return children;
        }
    }

    /**
     * A document of the repository in the sidebar.
     */
    public static final class Leaf implements Document {

        private final MTDocumentHeader document;

        Leaf(MTDocumentHeader document) {
            this.document = document;
        }

        /**
         * @return the document of the repository
         */
        public MTDocumentHeader getDocument() {
            return document;
        }

        @Override
        public String getName() {
            return document.getTitle();
        }

        @Override
        public ImageIcon getIcon() {
            // A new ImageIcon is made on every call, and a document without an icon gives none.
            return document.getIcon() == null ? null : new ImageIcon(document.getIcon());
        }
    }
}
