/*
 * Imports a .bmt export into the store's current workspace and repository. `runImport` builds one
 * `Run`, which first indexes the model, symbol, variant and edge types that the registered
 * extensions offer. It then imports the repository settings and the documents and lists, and last
 * the symbols and then the models. Each step fills maps keyed by the file's UUIDs, and later steps
 * resolve references through them, so the order of steps in `run` matters. A model's vertices, for
 * example, can only be placed once `importSymbol` has filled `symbols`. Progress and conflicts go
 * through the callback.
 */
package se.pelrabex.mt.exchange;

import static se.pelrabex.mt.exchange.BmtFormat.*;
import static se.pelrabex.mt.exchange.BmtImportConfig.children;
import static se.pelrabex.mt.exchange.BmtImportConfig.child;
import static se.pelrabex.mt.exchange.BmtImportConfig.optional;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;

/**
 * Reads a .bmt file into the current workspace. The languages the mapping names that the
 * repository does not hold yet are stored; layer types, attribute types, categories, statuses and
 * document types are found by UUID, else by title, and created where the repository lacks them;
 * images, timestamps and colour schemes it lacks are added; variables (by key), publish profiles
 * (by type and title), documents, lists, symbols and models (by UUID) are created, or, where one
 * is already there, overwritten or kept as the configuration and the callback decide. Types and
 * variants are found by id among the registered model extensions; objects of a type no extension
 * defines are left out.
 */
public class BmtImportService implements MTImportService, MTMerger {

    /**
     * Shared by every run; gives the localized progress and revision texts by key.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Wraps the file in a `BmtImportConfig`, whose `getRoot` gives the element tree a run reads;
     * `runImport` needs a config made here.
     */
    @Override
    public MTImportConfig createConfig(File file) throws IOException, XMLStreamException, SAXException {
        return new BmtImportConfig(file);
    }

    @Override
    public void runImport(MTImportConfig importConfig, MTImportCallback callback) throws IOException, XMLStreamException {
        // Any other `MTImportConfig` type fails this cast with a `ClassCastException` before
        // anything is imported.
        BmtImportConfig config = (BmtImportConfig) importConfig;
        MTStore store = ExtensionFramework.getStore();
        // The workspace and repository are read once, so the whole run writes into the ones
        // current when it starts; each `Run` is used for one import only.
        new Run(config, callback, store, store.getCurrentWorkspace(), store.getCurrentRepository()).run();
    }

    /**
     * The state of one import run.
     */
    private final class Run {

        private final BmtImportConfig config;
        private final MTImportCallback callback;
        private final MTStore store;
        private final MTWorkspace ws;
        private final MTRepository repo;
        /**
         * Type lookups keyed by extension id, filled at the start of `run`.
         */
        private final Map<String, ModelType> modelTypes = new HashMap<>();
        private final Map<String, SymbolType> symbolTypes = new HashMap<>();
        /**
         * Keyed by symbol type id, a newline, then variant id; for type id T and variant id V the
         * key is "T\nV".
         */
        private final Map<String, SymbolVariant> variants = new HashMap<>();
        private final Map<String, EdgeType> edgeTypes = new HashMap<>();
        /**
         * Keyed by UUID as the file gives it, so a file UUID resolves to the stored object it was
         * matched to or created as.
         */
        private final Map<String, MTLayerType> layerTypes = new HashMap<>();
        /**
         * Besides the file's UUIDs, also holds every stored attribute type under its own UUID.
         */
        private final Map<String, MTAttributeType> attributeTypes = new HashMap<>();
        private final Map<String, MTCategoryHeader> categories = new HashMap<>();
        private final Map<String, MTStatusHeader> statuses = new HashMap<>();
        private final Map<String, MTDocumentTypeHeader> documentTypes = new HashMap<>();
        /**
         * Holds the stored documents under their UUIDs plus each imported document under its file
         * UUID, so symbols can refer to either.
         */
        private final Map<String, MTDocument> documents = new HashMap<>();
        /**
         * Filled by `importSymbol` under file UUIDs and read by `importModel` to place vertices.
         */
        private final Map<String, MTCompleteSymbol> symbols = new HashMap<>();
        private final Element root;

        Run(BmtImportConfig config, MTImportCallback callback, MTStore store, MTWorkspace ws, MTRepository repo) {
            this.config = config;
            this.callback = callback;
            this.store = store;
            this.root = config.getRoot();
            this.ws = ws;
            this.repo = repo;
        }

        void run() throws IOException {
            // `putIfAbsent` means that when two extensions register the same id, the first one
            // returned by the framework wins.
            for (ModelExtension extension : ExtensionFramework.getServices(ModelExtension.class)) {
                for (ModelType type : extension.getModelTypes()) {
                    modelTypes.putIfAbsent(type.getID(), type);
                }
                for (SymbolType type : extension.getSymbolTypes()) {
                    symbolTypes.putIfAbsent(type.getID(), type);
                    for (SymbolVariant variant : type.getVariants()) {
                        variants.putIfAbsent(type.getID() + '\n' + variant.getID(), variant);
                    }
                }
                for (EdgeType type : extension.getEdgeTypes()) {
                    edgeTypes.putIfAbsent(type.getID(), type);
                }
            }
            // Languages with id 0 are saved here, before any title or content is set in them by
            // the steps below.
            for (MTLanguage language : config.getLanguageMapping().values()) {
                if (language.getID() == 0) {
                    language.save();
                }
            }
            importLayerTypes();
            // Progress is reported only after layer types, since that step runs before this
            // update.
            callback.update(langBundle.getString("BmtImportService.importingSettings"), true, 0);
            importAttributeTypes();
            importNamed(CATEGORIES, CATEGORY, repo.findCategoryHeaders(), MTCategoryHeader::getUUID,
                    MTCategoryHeader::getTitle, repo::createCategory, categories);
            importNamed(STATUSES, STATUS, repo.findStatusHeaders(), MTStatusHeader::getUUID, MTStatusHeader::getTitle,
                    repo::createStatus, statuses);
            // The document type headers are copied into a list because `importNamed` searches a
            // `List`.
            List<MTDocumentTypeHeader> storedTypes = new ArrayList<>();
            repo.findDocumentTypeHeaders().forEach(storedTypes::add);
            importNamed(DOCUMENT_TYPES, DOCUMENT_TYPE, storedTypes, MTDocumentTypeHeader::getUUID,
                    MTDocumentTypeHeader::getTitle, repo::createDocumentType, documentTypes);
            importVariables();
            importImagesAndTimestamps();
            importColorSchemesAndProfiles();
            // Stored documents are preloaded so that `importDocument` finds the ones to overwrite,
            // and symbols can link to documents that are absent from the file.
            for (MTDocument document : repo.findDocuments()) {
                documents.put(document.getUUID(), document);
            }
            for (Element e : children(child(root, DOCUMENTS), DOCUMENT)) {
                importDocument(e);
            }
            importLists();

            // Symbols and models share one progress scale. For 3 symbols and 1 model, `total` is 4
            // and the updates report 0, 25, 50 and 75 percent, then 100.
            List<Element> symbolElements = children(child(root, SYMBOLS), SYMBOL);
            List<Element> modelElements = children(child(root, MODELS), MODEL);
            // Clamped to 1 so that a file with no symbols or models does not divide by zero.
            int total = Math.max(1, symbolElements.size() + modelElements.size());
            int done = 0;
            // Symbols must go first: `importModel` finds a vertex's symbol only in `symbols`.
            for (Element e : symbolElements) {
                callback.update(langBundle.getString("BmtImportService.importingSymbols"), false, done * 100 / total);
                importSymbol(e);
                done++;
            }
            for (Element e : modelElements) {
                callback.update(langBundle.getString("BmtImportService.importingModels"), false, done * 100 / total);
                importModel(e);
                done++;
            }
            callback.update(langBundle.getString("BmtImportService.importingModels"), false, 100);
        }

        private void importLayerTypes() {
            Map<String, MTLayerType> stored = new HashMap<>();
            // Stored layer types keyed by UUID, for matching the file's layer types.
            for (MTLayerType type : ws.createQuery().layerTypes().selectAll().execute().getIterator(MTLayerType.class)) {
                stored.put(type.getUUID(), type);
            }
            for (MTLayerType fileType : config.getImportFileLayerTypes()) {
                MTLayerType mapped = config.getLayerTypeMapping().get(fileType.getUUID());
                // A mapping to a stored layer type wins outright. A mapping to a `FileLayerType`,
                // or no mapping, falls through to matching by UUID, then by title, then to
                // creating one.
                if (mapped != null && !(mapped instanceof FileLayerType)) {
                    layerTypes.put(fileType.getUUID(), mapped);
                    continue;
                }
                MTLayerType type = stored.get(fileType.getUUID());
                if (type == null) {
                    // The first stored type with an equal title is used, even if its UUID differs.
                    type = find(new ArrayList<>(stored.values()), t -> Objects.equals(t.getTitle(), fileType.getTitle()));
                }
                if (type == null) {
                    // Creating a layer type needs the model type it belongs to. If no extension
                    // defines it, the layer type is skipped, and vertices and layers naming it
                    // later get no layer.
                    ModelType modelType = modelTypes.get(((FileLayerType) fileType).getModelTypeID());
                    if (modelType == null) {
                        Logger.getLogger(BmtImportService.class.getName()).log(Level.WARNING,
                                "Layer type {0} left out: no model type {1}",
                                new Object[] {fileType.getUUID(), ((FileLayerType) fileType).getModelTypeID()});
                        continue;
                    }
                    // Created under the file's UUID, so importing the same file again matches it
                    // by UUID.
                    type = repo.createLayerType(modelType, fileType.getUUID());
                    type.setTitle(fileType.getTitle());
                    type.save();
                }
                layerTypes.put(fileType.getUUID(), type);
            }
        }

        /**
         * Maps the file's attribute types onto the stored ones of the same UUID, else of the same
         * title and data type, creating those the repository lacks, and shows each on the models
         * and symbol types the file shows it on.
         */
        private void importAttributeTypes() {
            // Stored types are seeded in under their own UUIDs, so attributes that refer to a
            // stored UUID resolve even when the file does not list that type.
            List<MTAttributeType> stored = repo.findAttributeTypes();
            for (MTAttributeType type : stored) {
                attributeTypes.put(type.getUUID(), type);
            }
            for (Element e : children(child(root, ATTRIBUTE_TYPES), ATTRIBUTE_TYPE)) {
                String uuid = e.getAttribute(A_UUID);
                String title = optional(e, A_TITLE);
                String dataType = optional(e, A_DATA_TYPE);
                MTAttributeType type = find(stored, t -> t.getUUID().equals(uuid));
                if (type == null) {
                    // Title and data type may both be absent; `Objects.equals` then matches a
                    // stored type whose values are also null.
                    type = find(stored, t -> Objects.equals(t.getTitle(), title) && Objects.equals(t.getDataType(), dataType));
                }
                if (type == null) {
                    type = repo.createAttributeType(uuid, title, dataType, optional(e, A_REFINEMENT), optional(e, A_ICON));
                }
                // An existing model connection is left as it is; the file's position applies only
                // when the type is not yet connected.
                if (e.hasAttribute(A_MODEL_POSITION) && !type.isConnectedToModels()) {
                    type.connectToModels(integer(e, A_MODEL_POSITION));
                }
                // Ids of symbol types already connected, so no symbol type is connected twice.
                // Symbol type ids that no extension defines are skipped.
                Set<String> connected = new HashSet<>();
                type.getConnectedSymbolTypes().keySet().forEach(t -> connected.add(t.getID()));
                for (Element st : children(e, SYMBOL_TYPE)) {
                    SymbolType symbolType = symbolTypes.get(st.getAttribute(A_TYPE));
                    if (symbolType != null && !connected.contains(symbolType.getID())) {
                        type.connectToSymbolType(symbolType, integer(st, A_POSITION));
                    }
                }
                // Stored under the file's UUID, which makes it an alias for a type matched by
                // title.
                attributeTypes.put(uuid, type);
            }
        }

        /**
         * Maps the file's categories, statuses or document types onto the stored ones of the same
         * UUID, else of the same title, creating those the repository lacks.
         */
        private <T> void importNamed(String section, String element, List<T> stored, Function<T, String> uuidOf,
                Function<T, String> titleOf, BiFunction<String, String, T> create, Map<String, ? super T> mapped) {
            // Stored items are seeded in under their own UUIDs, so references to them resolve even
            // when the file does not list them.
            for (T item : stored) {
                mapped.put(uuidOf.apply(item), item);
            }
            for (Element e : children(child(root, section), element)) {
                String uuid = e.getAttribute(A_UUID);
                String title = optional(e, A_TITLE);
                // Matching looks only at what the repository held before the run, since created
                // items are never added to `stored`.
                T item = find(stored, t -> uuidOf.apply(t).equals(uuid));
                if (item == null) {
                    item = find(stored, t -> Objects.equals(titleOf.apply(t), title));
                }
                // For example, a file category with UUID X and title "Risk" maps X to a stored
                // category titled "Risk" under another UUID. With no match, `create` gets the
                // file's UUID and title.
                mapped.put(uuid, item != null ? item : create.apply(uuid, title));
            }
        }

        private void importVariables() {
            List<MTVariable> stored = repo.findVariables(null);
            for (Element e : children(child(root, VARIABLES), VARIABLE)) {
                // Variables match by key alone. For each match the configuration or the callback
                // decides whether it is overwritten.
                MTVariable variable = find(stored, v -> v.getKey().equals(e.getAttribute(A_KEY)));
                if (variable == null) {
                    // A new variable gets its type and key here; the title and value below are set
                    // for both new and overwritten variables.
                    variable = repo.createVariable(optional(e, A_TYPE), e.getAttribute(A_KEY));
                } else if (!overwrite(MTVariable.class)) {
                    continue;
                }
                variable.setTitle(optional(e, A_TITLE));
                // The value is the element's whole text content, including any whitespace in it.
                variable.setValue(e.getTextContent());
                variable.save();
            }
        }

        /**
         * Adds the images and timestamps whose UUIDs the repository does not hold; an image keeps
         * its UUID, so the symbols that show it find it.
         */
        private void importImagesAndTimestamps() throws IOException {
            // The same list also collects timestamp UUIDs later, so a file timestamp is skipped
            // when its UUID matches a stored image or a stored timestamp.
            List<String> storedUUIDs = new ArrayList<>();
            for (MTImage image : ws.createQuery().images().selectAll().execute().getIterator(MTImage.class)) {
                storedUUIDs.add(image.getUUID());
            }
            for (Element e : children(child(root, IMAGES), IMAGE)) {
                if (!storedUUIDs.contains(e.getAttribute(A_UUID))) {
                    MTImage image = repo.createImage(e.getAttribute(A_UUID));
                    // The text is decoded with the basic Base64 decoder, which rejects characters
                    // outside the alphabet, line breaks included. `ImageIO.read` returns null when
                    // no reader knows the format.
                    image.setImageData(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(e.getTextContent()))));
                    image.save();
                }
            }
            for (MTTimestamp timestamp : ws.createQuery().timestamps().selectAll().execute().getIterator(MTTimestamp.class)) {
                storedUUIDs.add(timestamp.getUUID());
            }
            for (Element e : children(child(root, TIMESTAMPS), TIMESTAMP)) {
                if (!storedUUIDs.contains(e.getAttribute(A_UUID))) {
                    MTTimestamp timestamp = repo.createTimestamp(e.getAttribute(A_UUID), optional(e, A_TYPE));
                    timestamp.setTitle(optional(e, A_TITLE));
                    // The time attribute is parsed as milliseconds since the epoch; a missing or
                    // non-numeric value throws `NumberFormatException`.
                    timestamp.setTime(new Date(Long.parseLong(e.getAttribute(A_TIME))));
                    timestamp.save();
                }
            }
        }

        /**
         * Adds the colour schemes of titles the server does not hold, and the publish profiles,
         * found by type and title among the repository's.
         */
        private void importColorSchemesAndProfiles() throws IOException {
            for (Element e : children(child(root, COLOR_SCHEMES), COLOR_SCHEME)) {
                // Schemes match by title on the server, not in the repository, and an existing
                // scheme is never overwritten.
                if (store.getServer().findColorScheme(e.getAttribute(A_TITLE)) == null) {
                    MTColorScheme scheme = store.getServer().createColorScheme();
                    scheme.setTitle(e.getAttribute(A_TITLE));
                    scheme.setColorSchemeData(e.getTextContent());
                    scheme.save();
                }
            }
            RepositoryPublishProfileLocatorServiceImpl locator = null;
            // If several repository locators are registered, the last one returned is used.
            for (PublishProfileLocatorService l : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
                if (l instanceof RepositoryPublishProfileLocatorServiceImpl) {
                    locator = (RepositoryPublishProfileLocatorServiceImpl) l;
                }
            }
            List<Element> profiles = children(child(root, PUBLISH_PROFILES), PUBLISH_PROFILE);
            // With no repository locator, the file's profiles are skipped without any warning.
            if (locator == null || profiles.isEmpty()) {
                return;
            }
            List<PublishProfile> stored = new ArrayList<>(locator.findProfiles());
            for (Element e : profiles) {
                // Type and title are both optional; a profile matches only when both equal the
                // file's values, null included.
                PublishProfile found = find(stored, p -> Objects.equals(p.getType(), optional(e, A_TYPE))
                        && Objects.equals(p.getTitle(), optional(e, A_TITLE)));
                MutablePublishProfile profile;
                if (found == null) {
                    profile = locator.newProfile(optional(e, A_TYPE), optional(e, A_TITLE));
                } else if (found instanceof MutablePublishProfile && overwrite(MutablePublishProfile.class)) {
                    profile = (MutablePublishProfile) found;
                } else {
                    continue;
                }
                profile.setDescription(optional(e, A_DESCRIPTION));
                // Profile data is Base64 text in the file, stored as the decoded bytes.
                profile.setProfileData(Base64.getDecoder().decode(e.getTextContent()));
                profile.save();
            }
        }

        private void importDocument(Element e) {
            String fileUUID = e.getAttribute(A_UUID);
            // When importing copies, no existing document is looked up, so every document is
            // created anew under a random UUID.
            MTDocument document = config.isImportCopies() ? null : documents.get(fileUUID);
            boolean created = document == null;
            if (!created && !overwrite(MTDocument.class)) {
                return;
            }
            if (created) {
                document = repo.createDocument(config.isImportCopies() ? UUID.randomUUID().toString() : fileUUID,
                        optional(e, A_CONTENT_SOURCE));
            }
            // Titles and contents in languages absent from the mapping are dropped.
            for (Element title : children(e, TITLE)) {
                MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                if (language != null) {
                    document.setTitle(language, title.getTextContent());
                }
            }
            for (Element content : children(e, CONTENT)) {
                MTLanguage language = config.getLanguageMapping().get(content.getAttribute(A_LANG));
                if (language != null) {
                    document.setContent(language, content.getTextContent());
                }
            }
            // Document types resolve through `documentTypes`; unknown UUIDs are skipped.
            List<MTDocumentTypeHeader> types = new ArrayList<>();
            for (Element t : children(e, DOCUMENT_TYPE)) {
                if (documentTypes.get(t.getAttribute(A_UUID)) != null) {
                    types.add(documentTypes.get(t.getAttribute(A_UUID)));
                }
            }
            // The document's types are replaced by the resolved list, not added to it.
            document.setTypes(types);
            document.save();
            // Keyed by the file UUID even for copies, so symbols in the same file link to the
            // copy.
            documents.put(fileUUID, document);
            // The callback hears only of documents created, not overwritten ones.
            if (created) {
                callback.entityCreated(MTDocument.class, document);
            }
        }

        private void importLists() {
            Map<String, MTList> stored = new HashMap<>();
            for (MTList list : repo.findLists()) {
                stored.put(list.getUUID(), list);
            }
            for (Element e : children(child(root, LISTS), LIST)) {
                // Lists match by UUID unless copies are imported, in which case each one is
                // created under a random UUID.
                MTList list = config.isImportCopies() ? null : stored.get(e.getAttribute(A_UUID));
                if (list != null && !overwrite(MTList.class)) {
                    continue;
                }
                if (list == null) {
                    // The static flag is set only at creation; an overwritten list keeps its own.
                    list = repo.createList(Boolean.parseBoolean(e.getAttribute(A_STATIC)),
                            config.isImportCopies() ? UUID.randomUUID().toString() : e.getAttribute(A_UUID));
                }
                list.setTitle(optional(e, A_TITLE));
                list.setScript(child(e, SCRIPT).getTextContent());
                // `parseBoolean` is false for anything but "true" in any case, including the empty
                // string that a missing attribute yields.
                list.setUIGenerated(Boolean.parseBoolean(e.getAttribute(A_UI_GENERATED)));
                List<String> columns = new ArrayList<>();
                for (Element c : children(e, COLUMN)) {
                    columns.add(c.getTextContent());
                }
                // Columns replace the list's columns in the file's order.
                list.setColumns(columns);
                list.save();
            }
        }

        /**
         * @return whether a stored object is overwritten with the imported one
         */
        private <T> boolean overwrite(Class<T> type) {
            // With always-overwrite set, no conflict reaches the callback.
            if (config.isAlwaysOverwrite()) {
                return true;
            }
            // The callback decides with this service as the merger; any result other than `MERGED`
            // keeps the stored object unchanged.
            return callback.conflict(BmtImportService.this, type, new MergeDifferences<T>() {
            }) == MergeResult.MERGED;
        }

        private void importSymbol(Element e) throws IOException {
            String fileUUID = e.getAttribute(A_UUID);
            String uuid = config.isImportCopies() ? UUID.randomUUID().toString() : fileUUID;
            // Symbols are found in the workspace by UUID; with copies, every symbol is new and has
            // a random UUID.
            MTSymbol existing = config.isImportCopies() ? null : ws.findSymbol(uuid);
            MTCompleteSymbol symbol;
            boolean created = false;
            if (existing != null) {
                symbol = existing.load();
                // An existing symbol is entered before the overwrite question, so models in the
                // file can still place it even when it is kept as stored.
                symbols.put(fileUUID, symbol);
                if (!overwrite(MTCompleteSymbol.class)) {
                    return;
                }
            } else {
                // The variant is looked up by the file's type and variant ids; a symbol whose
                // variant no extension defines is skipped, and vertices referring to it are later
                // skipped too.
                SymbolVariant variant = variants.get(e.getAttribute(A_TYPE) + '\n' + e.getAttribute(A_VARIANT));
                if (variant == null) {
                    Logger.getLogger(BmtImportService.class.getName()).log(Level.WARNING,
                            "Symbol {0} left out: no variant {1}", new Object[] {fileUUID, e.getAttribute(A_VARIANT)});
                    return;
                }
                symbol = ws.createSymbol(variant, uuid);
                // Keyed by the file UUID, because the file's vertices refer to that UUID even when
                // the symbol has a random one.
                symbols.put(fileUUID, symbol);
                created = true;
            }
            for (Element title : children(e, TITLE)) {
                MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                if (language != null) {
                    symbol.setTitle(language, title.getTextContent());
                }
            }
            // Only attributes the symbol has for that type are set; attribute types or attributes
            // it lacks are skipped.
            for (Element a : children(e, ATTRIBUTE)) {
                MTAttributeType type = attributeTypes.get(a.getAttribute(A_TYPE));
                if (type != null) {
                    MTAttribute attribute = symbol.getAttribute(type);
                    if (attribute != null) {
                        attribute.setData(a.getTextContent());
                    }
                }
            }
            // A missing status attribute gives a null key, which finds nothing, so the symbol's
            // status is left as it is.
            MTStatusHeader status = statuses.get(optional(e, A_STATUS));
            if (status != null) {
                symbol.setStatus(status);
            }
            for (Element c : children(e, CATEGORY)) {
                MTCategoryHeader category = categories.get(c.getAttribute(A_UUID));
                if (category != null) {
                    symbol.addCategory(category);
                }
            }
            // A remote change ends the whole run as an `IOException`; objects saved by earlier
            // steps stay saved.
            try {
                symbol.save();
            } catch (MTRemoteChangeException ex) {
                throw new IOException(ex);
            }
            // Document references resolve by file UUID or by stored UUID, since `documents` holds
            // both.
            for (Element d : children(e, DOCUMENT)) {
                MTDocumentHeader document = documents.get(d.getAttribute(A_UUID));
                if (document != null) {
                    symbol.addDocument(document);
                }
            }
            // When configured, a revision is made for each imported symbol with the localized
            // revision message.
            if (config.isCreateRevisions()) {
                symbol.createRevision().performOperation(langBundle.getString("BmtImportService.revisionMessage"));
            }
            if (created) {
                callback.entityCreated(MTCompleteSymbol.class, symbol);
            }
        }

        private void importModel(Element e) throws IOException {
            // With copies, the warning below logs the new random UUID, not the file's.
            String uuid = config.isImportCopies() ? UUID.randomUUID().toString() : e.getAttribute(A_UUID);
            MTModel existing = config.isImportCopies() ? null : ws.findModel(uuid);
            MTCompleteModel model;
            boolean created = false;
            if (existing != null) {
                // The overwrite question comes before loading, since a kept model is never needed
                // again in this run.
                if (!overwrite(MTCompleteModel.class)) {
                    return;
                }
                model = existing.load();
                // Copies of the edge and vertex lists are iterated so the model's own lists can
                // shrink during removal. Edges go first, so no vertex is removed while an edge
                // still joins it.
                for (MTCompleteEdge edge : new ArrayList<>(model.getEdges())) {
                    model.removeEdge(edge);
                }
                for (MTCompleteVertex vertex : new ArrayList<>(model.getVertices())) {
                    model.removeVertex(vertex);
                }
            } else {
                // A new model needs a model type from an extension; otherwise the model is skipped
                // with a warning.
                ModelType type = modelTypes.get(e.getAttribute(A_TYPE));
                if (type == null) {
                    Logger.getLogger(BmtImportService.class.getName()).log(Level.WARNING,
                            "Model {0} left out: no model type {1}", new Object[] {uuid, e.getAttribute(A_TYPE)});
                    return;
                }
                model = ws.createModel(type, uuid);
                created = true;
            }
            for (Element title : children(e, TITLE)) {
                MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                if (language != null) {
                    model.setTitle(language, title.getTextContent());
                }
            }
            // Prefix and reference are set only when present; an overwritten model keeps its own
            // when the file omits them.
            if (e.hasAttribute(A_PREFIX)) {
                model.setPrefix(e.getAttribute(A_PREFIX));
            }
            if (e.hasAttribute(A_REFERENCE)) {
                model.setReferenceID(e.getAttribute(A_REFERENCE));
            }
            // As with symbols, a missing or unknown status leaves the model's status unchanged.
            MTStatusHeader status = statuses.get(optional(e, A_STATUS));
            if (status != null) {
                model.setStatus(status);
            }
            for (Element a : children(e, ATTRIBUTE)) {
                MTAttributeType type = attributeTypes.get(a.getAttribute(A_TYPE));
                if (type != null) {
                    model.getAttribute(type).setData(a.getTextContent());
                }
            }
            for (Element c : children(e, CATEGORY)) {
                MTCategoryHeader category = categories.get(c.getAttribute(A_UUID));
                if (category != null) {
                    model.addCategory(category);
                }
            }
            // Keyed by the file's vertex UUIDs so that edge ends can be resolved below.
            Map<String, MTCompleteVertex> vertices = new HashMap<>();
            for (Element v : children(e, VERTEX)) {
                // Vertices whose symbol was skipped or is unknown are dropped, and so are the
                // edges that touch them.
                MTCompleteSymbol symbol = symbols.get(v.getAttribute(A_SYMBOL));
                if (symbol == null) {
                    continue;
                }
                Rectangle bounds = new Rectangle(integer(v, A_X), integer(v, A_Y), integer(v, A_WIDTH), integer(v, A_HEIGHT));
                // `addSymbol` takes only the location; the file's full bounds are applied after
                // any change of variant.
                MTCompleteVertex vertex = model.addSymbol(symbol, bounds.getLocation());
                // The variant key combines the placed symbol's type id with the vertex's variant
                // id; the variant is changed only when it differs from the vertex's current one.
                SymbolVariant variant = variants.get(symbol.getTypeID() + '\n' + v.getAttribute(A_VARIANT));
                if (variant != null && !variant.getID().equals(vertex.getVariant().getID())) {
                    vertex.setVariant(variant);
                }
                vertex.setBounds(bounds);
                MTLayerType layerType = layerTypes.get(optional(v, A_LAYER));
                if (layerType != null) {
                    vertex.setLayer(layerType);
                }
                // The image attribute is turned into a URL through `URLS.createURL`.
                if (v.hasAttribute(A_IMAGE)) {
                    vertex.setImageURL(URLS.createURL(v.getAttribute(A_IMAGE)));
                }
                vertices.put(v.getAttribute(A_UUID), vertex);
            }
            // For each layer element, every model layer whose layer type has the mapped UUID gets
            // the file's opacity, parsed as a float.
            for (Element l : children(e, LAYER)) {
                for (MTCompleteLayer layer : model.getLayers()) {
                    MTLayerType layerType = layerTypes.get(l.getAttribute(A_TYPE));
                    if (layerType != null && layerType.getUUID().equals(layer.getLayerType().getUUID())) {
                        layer.setOpacity(Float.parseFloat(l.getAttribute(A_OPACITY)));
                    }
                }
            }
            for (Element ed : children(e, EDGE)) {
                MTCompleteVertex from = vertices.get(ed.getAttribute(A_FROM));
                MTCompleteVertex to = vertices.get(ed.getAttribute(A_TO));
                EdgeType type = edgeTypes.get(ed.getAttribute(A_TYPE));
                // An edge is skipped when either end was dropped or no extension defines its type.
                if (from == null || to == null || type == null) {
                    continue;
                }
                List<Point> points = new ArrayList<>();
                // Bend points in file order; each needs numeric x and y.
                for (Element p : children(ed, POINT)) {
                    points.add(new Point(integer(p, A_X), integer(p, A_Y)));
                }
                MTCompleteEdge edge = model.addEdge(type, null, from, to, points);
                // Edge titles follow the same language mapping as other titles; unmapped languages
                // are dropped.
                for (Element title : children(ed, TITLE)) {
                    MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                    if (language != null) {
                        edge.setTitle(language, title.getTextContent());
                    }
                }
            }
            // As with symbols, a remote change aborts the run as an `IOException`.
            try {
                model.save();
            } catch (MTRemoteChangeException ex) {
                throw new IOException(ex);
            }
            if (config.isCreateRevisions()) {
                model.createRevision().performOperation(langBundle.getString("BmtImportService.revisionMessage"));
            }
            // Only created models are reported; overwritten ones are not.
            if (created) {
                callback.entityCreated(MTCompleteModel.class, model);
            }
        }

        /**
         * A missing attribute reads as an empty string in DOM, so it throws
         * `NumberFormatException` just as a non-numeric value does.
         */
        private int integer(Element e, String attribute) {
            return Integer.parseInt(e.getAttribute(attribute));
        }

        /**
         * @return the first of the objects that the condition holds for, or null
         */
        private <T> T find(List<T> objects, Predicate<T> condition) {
            // A linear scan in list order, so the first match wins when several objects qualify.
            return objects.stream().filter(condition).findFirst().orElse(null);
        }
    }
}
