/*
 * Presents a complete symbol or a complete model through one set of operations, so the properties
 * dialog never branches on the kind of object. of picks the subclass and loads a complete object
 * when it is given only a header. Every getter and setter then forwards to that one object, so
 * changes build up in it until save stores them. Only symbols have documents: the base class
 * answers null and ignores additions and removals, and the dialog reads that null as having no
 * documents part. Descriptions are not stored separately; they are the rich-text subset of the
 * attribute types.
 */
package se.pelrabex.mt.propertieseditor;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;

/**
 * The properties of a model or a symbol as the properties dialog edits them, read from and
 * stored through the complete model or symbol of the store.
 */
abstract class EditedProperties {

    /**
     * @param object a model or symbol header, or a complete one
     * @return its properties, loaded from the store where the object is only a header
     */
    static EditedProperties of(Object object) {
        // Symbols are tested first; anything that is not a symbol header is treated as a model
        // header, and any other object fails the cast with a ClassCastException.
        if (object instanceof MTSymbolHeader) {
            MTSymbolHeader header = (MTSymbolHeader) object;
            // A complete symbol is used as given, so edits go into the caller's own object; a
            // plain header is expanded and then loaded.
            return new SymbolProperties(header instanceof MTCompleteSymbol
                    ? (MTCompleteSymbol) header : header.expand().load());
        }
        MTModelHeader header = (MTModelHeader) object;
        // The same choice for models: a complete model is used directly, and a header is loaded.
        return new ModelProperties(header instanceof MTCompleteModel ? (MTCompleteModel) header : header.load());
    }

    /**
     * @return the title in a language, without the prefix
     */
    abstract String getTitle(MTLanguage language);

    /**
     * Takes the text in the form getTitle answers it; both kinds pass it to their object
     * unchanged.
     */
    abstract void setTitle(MTLanguage language, String title);

    /**
     * The dialog treats null as no status, and passes null to setStatus when the user chooses no
     * status.
     */
    abstract MTStatusHeader getStatus();

    abstract void setStatus(MTStatusHeader status);

    /**
     * The dialog reads only the categories' IDs, once when it opens and again on OK, to find which
     * boxes changed.
     */
    abstract List<MTCategoryHeader> getCategories();

    /**
     * The dialog calls this only for a ticked category the object lacks, and removeCategory only
     * for an unticked one it has.
     */
    abstract void addCategory(MTCategoryHeader category);

    abstract void removeCategory(MTCategoryHeader category);

    /**
     * @return the attribute types of the repository that objects of this kind show
     */
    abstract List<MTAttributeType> findAttributeTypes(MTRepository repository);

    /**
     * The dialog calls getData on the answer for every type it shows and setData for a changed
     * one, so this must not answer null for any type that findAttributeTypes returns.
     */
    abstract MTAttribute getAttribute(MTAttributeType type);

    /**
     * Its isEditable decides whether the dialog allows any change at all.
     */
    abstract MTEditState getEditState();

    /**
     * Passed to attribute editors when they prepare a value.
     */
    abstract String getUUID();

    /**
     * @return the object's permissions, changed in place and stored by {@link #save()}
     */
    abstract MTPermissions getPermissions();

    /**
     * Stores every change made through this object; when it throws MTRemoteChangeException the
     * dialog stays open.
     */
    abstract void save() throws MTRemoteChangeException;

    /**
     * @return the documents linked to the object, or null when objects of this kind have none
     */
    List<MTDocumentHeader> getDocuments() {
        // Null rather than an empty list: the dialog then shows no documents part and skips
        // documents on OK.
        return null;
    }

    /**
     * Ignored here; only the symbol kind links documents.
     */
    void addDocument(MTDocumentHeader document) {
    }

    void removeDocument(MTDocumentHeader document) {
    }

    /**
     * @return the rich-text attribute types, the descriptions, that objects of this kind show
     */
    List<MTAttributeType> findDescriptionTypes(MTRepository repository) {
        // Keeps the order of findAttributeTypes; from the types text, rich text and number, only
        // the rich-text one is returned.
        List<MTAttributeType> result = new ArrayList<>();
        for (MTAttributeType type : findAttributeTypes(repository)) {
            // Matched on the data type's ID string, the same test the dialog's attributes part
            // uses to leave these types out.
            if (StandardDataType.RICH_TEXT.getID().equals(type.getDataType())) {
                result.add(type);
            }
        }
        return result;
    }

    /**
     * The properties of a symbol.
     */
    private static final class SymbolProperties extends EditedProperties {

        /**
         * The one symbol that every method reads and writes, loaded once in of and held as long as
         * this object lives.
         */
        private final MTCompleteSymbol symbol;

        SymbolProperties(MTCompleteSymbol symbol) {
            this.symbol = symbol;
        }

        @Override
        String getTitle(MTLanguage language) {
            // Read through getRawTitle, while the model kind strips a prefix itself.
            return symbol.getRawTitle(language);
        }

        @Override
        void setTitle(MTLanguage language, String title) {
            symbol.setTitle(language, title);
        }

        @Override
        MTStatusHeader getStatus() {
            return symbol.getStatus();
        }

        @Override
        void setStatus(MTStatusHeader status) {
            symbol.setStatus(status);
        }

        @Override
        List<MTCategoryHeader> getCategories() {
            return symbol.getCategories();
        }

        @Override
        void addCategory(MTCategoryHeader category) {
            symbol.addCategory(category);
        }

        @Override
        void removeCategory(MTCategoryHeader category) {
            symbol.removeCategory(category);
        }

        @Override
        List<MTAttributeType> findAttributeTypes(MTRepository repository) {
            // Only the attribute types the repository gives for this symbol's type.
            return repository.findAttributeTypes(symbol.getType());
        }

        @Override
        MTAttribute getAttribute(MTAttributeType type) {
            return symbol.getAttribute(type);
        }

        @Override
        MTEditState getEditState() {
            return symbol.getEditState();
        }

        @Override
        String getUUID() {
            return symbol.getUUID();
        }

        @Override
        MTPermissions getPermissions() {
            return symbol.getPermissions();
        }

        @Override
        void save() throws MTRemoteChangeException {
            symbol.save();
        }

        @Override
        List<MTDocumentHeader> getDocuments() {
            // The symbol's own list is returned; the dialog copies it into its list model and
            // later compares that copy with a fresh call.
            return symbol.getDocuments();
        }

        @Override
        void addDocument(MTDocumentHeader document) {
            symbol.addDocument(document);
        }

        @Override
        void removeDocument(MTDocumentHeader document) {
            symbol.removeDocument(document);
        }
    }

    /**
     * The properties of a model.
     */
    private static final class ModelProperties extends EditedProperties {

        /**
         * The one model that every method reads and writes, loaded once in of.
         */
        private final MTCompleteModel model;

        ModelProperties(MTCompleteModel model) {
            this.model = model;
        }

        /**
         * The model answers its title with the prefix before it; the prefix is taken off.
         */
        @Override
        String getTitle(MTLanguage language) {
            String title = model.getTitle(language);
            String prefix = model.getPrefix();
            // With prefix "A1", the title "A1 Sales" gives "Sales", but "A1Sales" has no space and
            // is returned whole; the title is also returned whole when the prefix is null or
            // empty.
            if (title != null && prefix != null && !prefix.isEmpty() && title.startsWith(prefix + " ")) {
                // Drops the prefix and the single space after it.
                return title.substring(prefix.length() + 1);
            }
            return title;
        }

        @Override
        void setTitle(MTLanguage language, String title) {
            model.setTitle(language, title);
        }

        @Override
        MTStatusHeader getStatus() {
            return model.getStatus();
        }

        @Override
        void setStatus(MTStatusHeader status) {
            model.setStatus(status);
        }

        @Override
        List<MTCategoryHeader> getCategories() {
            return model.getCategories();
        }

        @Override
        void addCategory(MTCategoryHeader category) {
            model.addCategory(category);
        }

        @Override
        void removeCategory(MTCategoryHeader category) {
            model.removeCategory(category);
        }

        @Override
        List<MTAttributeType> findAttributeTypes(MTRepository repository) {
            List<MTAttributeType> result = new ArrayList<>();
            // All of the repository's types, keeping only those connected to models, in the
            // repository's order.
            for (MTAttributeType type : repository.findAttributeTypes()) {
                if (type.isConnectedToModels()) {
                    result.add(type);
                }
            }
            return result;
        }

        @Override
        MTAttribute getAttribute(MTAttributeType type) {
            return model.getAttribute(type);
        }

        @Override
        MTEditState getEditState() {
            return model.getEditState();
        }

        @Override
        String getUUID() {
            return model.getUUID();
        }

        @Override
        MTPermissions getPermissions() {
            return model.getPermissions();
        }

        @Override
        void save() throws MTRemoteChangeException {
            model.save();
        }
    }
}
