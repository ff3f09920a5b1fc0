package se.pelrabex.mt.exchange;

import static se.pelrabex.mt.exchange.BmtFormat.*;
import static se.pelrabex.mt.exchange.BmtImportConfig.children;
import static se.pelrabex.mt.exchange.BmtImportConfig.child;
import static se.pelrabex.mt.exchange.BmtImportConfig.optional;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Reads a .bmt file into the current workspace: layer types it lacks are created, symbols and
 * models are created, or, where one with the same UUID is already there, overwritten or kept as
 * the configuration and the callback decide. Types and variants are found by id among the
 * registered model extensions; objects of a type no extension defines are left out.
 */
public class BmtImportService implements MTImportService, MTMerger {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public MTImportConfig createConfig(File file) throws IOException, XMLStreamException, SAXException {
        return new BmtImportConfig(file);
    }

    @Override
    public void runImport(MTImportConfig importConfig, MTImportCallback callback) throws IOException, XMLStreamException {
        BmtImportConfig config = (BmtImportConfig) importConfig;
        MTStore store = ExtensionFramework.getStore();
        new Run(config, callback, store.getCurrentWorkspace(), store.getCurrentRepository()).run();
    }

    /**
     * The state of one import run.
     */
    private final class Run {

        private final BmtImportConfig config;
        private final MTImportCallback callback;
        private final MTWorkspace ws;
        private final MTRepository repo;
        private final Map<String, ModelType> modelTypes = new HashMap<>();
        private final Map<String, SymbolVariant> variants = new HashMap<>();
        private final Map<String, EdgeType> edgeTypes = new HashMap<>();
        private final Map<String, MTLayerType> layerTypes = new HashMap<>();
        private final Map<String, MTAttributeType> attributeTypes = new HashMap<>();
        private final Map<String, MTCategoryHeader> categories = new HashMap<>();
        private final Map<String, MTStatusHeader> statuses = new HashMap<>();
        private final Map<String, MTCompleteSymbol> symbols = new HashMap<>();

        Run(BmtImportConfig config, MTImportCallback callback, MTWorkspace ws, MTRepository repo) {
            this.config = config;
            this.callback = callback;
            this.ws = ws;
            this.repo = repo;
        }

        void run() throws IOException {
            for (ModelExtension extension : ExtensionFramework.getServices(ModelExtension.class)) {
                for (ModelType type : extension.getModelTypes()) {
                    modelTypes.putIfAbsent(type.getID(), type);
                }
                for (SymbolType type : extension.getSymbolTypes()) {
                    for (SymbolVariant variant : type.getVariants()) {
                        variants.putIfAbsent(type.getID() + '\n' + variant.getID(), variant);
                    }
                }
                for (EdgeType type : extension.getEdgeTypes()) {
                    edgeTypes.putIfAbsent(type.getID(), type);
                }
            }
            for (MTAttributeType type : repo.findAttributeTypes()) {
                attributeTypes.put(type.getUUID(), type);
            }
            for (MTCategoryHeader category : repo.findCategoryHeaders()) {
                categories.put(category.getUUID(), category);
            }
            for (MTStatusHeader status : repo.findStatusHeaders()) {
                statuses.put(status.getUUID(), status);
            }
            importLayerTypes();

            Element root = config.getRoot();
            List<Element> symbolElements = children(child(root, SYMBOLS), SYMBOL);
            List<Element> modelElements = children(child(root, MODELS), MODEL);
            int total = Math.max(1, symbolElements.size() + modelElements.size());
            int done = 0;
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
            for (MTLayerType type : ws.createQuery().layerTypes().selectAll().execute().getIterator(MTLayerType.class)) {
                stored.put(type.getUUID(), type);
            }
            for (MTLayerType fileType : config.getImportFileLayerTypes()) {
                MTLayerType mapped = config.getLayerTypeMapping().get(fileType.getUUID());
                if (mapped != null && !(mapped instanceof FileLayerType)) {
                    layerTypes.put(fileType.getUUID(), mapped);
                    continue;
                }
                MTLayerType type = stored.get(fileType.getUUID());
                if (type == null) {
                    ModelType modelType = modelTypes.get(((FileLayerType) fileType).getModelTypeID());
                    if (modelType == null) {
                        Logger.getLogger(BmtImportService.class.getName()).log(Level.WARNING,
                                "Layer type {0} left out: no model type {1}",
                                new Object[] {fileType.getUUID(), ((FileLayerType) fileType).getModelTypeID()});
                        continue;
                    }
                    type = repo.createLayerType(modelType, fileType.getUUID());
                    type.setTitle(fileType.getTitle());
                    type.save();
                }
                layerTypes.put(fileType.getUUID(), type);
            }
        }

        /**
         * @return whether a stored object is overwritten with the imported one
         */
        private <T> boolean overwrite(Class<T> type) {
            if (config.isAlwaysOverwrite()) {
                return true;
            }
            return callback.conflict(BmtImportService.this, type, new MergeDifferences<T>() {
            }) == MergeResult.MERGED;
        }

        private void importSymbol(Element e) throws IOException {
            String fileUUID = e.getAttribute(A_UUID);
            String uuid = config.isImportCopies() ? UUID.randomUUID().toString() : fileUUID;
            MTSymbol existing = config.isImportCopies() ? null : ws.findSymbol(uuid);
            MTCompleteSymbol symbol;
            boolean created = false;
            if (existing != null) {
                symbol = existing.load();
                symbols.put(fileUUID, symbol);
                if (!overwrite(MTCompleteSymbol.class)) {
                    return;
                }
            } else {
                SymbolVariant variant = variants.get(e.getAttribute(A_TYPE) + '\n' + e.getAttribute(A_VARIANT));
                if (variant == null) {
                    Logger.getLogger(BmtImportService.class.getName()).log(Level.WARNING,
                            "Symbol {0} left out: no variant {1}", new Object[] {fileUUID, e.getAttribute(A_VARIANT)});
                    return;
                }
                symbol = ws.createSymbol(variant, uuid);
                symbols.put(fileUUID, symbol);
                created = true;
            }
            for (Element title : children(e, TITLE)) {
                MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                if (language != null) {
                    symbol.setTitle(language, title.getTextContent());
                }
            }
            for (Element a : children(e, ATTRIBUTE)) {
                MTAttributeType type = attributeTypes.get(a.getAttribute(A_TYPE));
                if (type != null) {
                    MTAttribute attribute = symbol.getAttribute(type);
                    if (attribute != null) {
                        attribute.setData(a.getTextContent());
                    }
                }
            }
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
            try {
                symbol.save();
            } catch (MTRemoteChangeException ex) {
                throw new IOException(ex);
            }
            if (config.isCreateRevisions()) {
                symbol.createRevision().performOperation(langBundle.getString("BmtImportService.revisionMessage"));
            }
            if (created) {
                callback.entityCreated(MTCompleteSymbol.class, symbol);
            }
        }

        private void importModel(Element e) throws IOException {
            String uuid = config.isImportCopies() ? UUID.randomUUID().toString() : e.getAttribute(A_UUID);
            MTModel existing = config.isImportCopies() ? null : ws.findModel(uuid);
            MTCompleteModel model;
            boolean created = false;
            if (existing != null) {
                if (!overwrite(MTCompleteModel.class)) {
                    return;
                }
                model = existing.load();
                for (MTCompleteEdge edge : new ArrayList<>(model.getEdges())) {
                    model.removeEdge(edge);
                }
                for (MTCompleteVertex vertex : new ArrayList<>(model.getVertices())) {
                    model.removeVertex(vertex);
                }
            } else {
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
            if (e.hasAttribute(A_PREFIX)) {
                model.setPrefix(e.getAttribute(A_PREFIX));
            }
            if (e.hasAttribute(A_REFERENCE)) {
                model.setReferenceID(e.getAttribute(A_REFERENCE));
            }
            MTStatusHeader status = statuses.get(optional(e, A_STATUS));
            if (status != null) {
                model.setStatus(status);
            }
            for (Element c : children(e, CATEGORY)) {
                MTCategoryHeader category = categories.get(c.getAttribute(A_UUID));
                if (category != null) {
                    model.addCategory(category);
                }
            }
            Map<String, MTCompleteVertex> vertices = new HashMap<>();
            for (Element v : children(e, VERTEX)) {
                MTCompleteSymbol symbol = symbols.get(v.getAttribute(A_SYMBOL));
                if (symbol == null) {
                    continue;
                }
                Rectangle bounds = new Rectangle(integer(v, A_X), integer(v, A_Y), integer(v, A_WIDTH), integer(v, A_HEIGHT));
                MTCompleteVertex vertex = model.addSymbol(symbol, bounds.getLocation());
                SymbolVariant variant = variants.get(symbol.getTypeID() + '\n' + v.getAttribute(A_VARIANT));
                if (variant != null && !variant.getID().equals(vertex.getVariant().getID())) {
                    vertex.setVariant(variant);
                }
                vertex.setBounds(bounds);
                MTLayerType layerType = layerTypes.get(optional(v, A_LAYER));
                if (layerType != null) {
                    vertex.setLayer(layerType);
                }
                vertices.put(v.getAttribute(A_UUID), vertex);
            }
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
                if (from == null || to == null || type == null) {
                    continue;
                }
                List<Point> points = new ArrayList<>();
                for (Element p : children(ed, POINT)) {
                    points.add(new Point(integer(p, A_X), integer(p, A_Y)));
                }
                MTCompleteEdge edge = model.addEdge(type, null, from, to, points);
                for (Element title : children(ed, TITLE)) {
                    MTLanguage language = config.getLanguageMapping().get(title.getAttribute(A_LANG));
                    if (language != null) {
                        edge.setTitle(language, title.getTextContent());
                    }
                }
            }
            try {
                model.save();
            } catch (MTRemoteChangeException ex) {
                throw new IOException(ex);
            }
            if (config.isCreateRevisions()) {
                model.createRevision().performOperation(langBundle.getString("BmtImportService.revisionMessage"));
            }
            if (created) {
                callback.entityCreated(MTCompleteModel.class, model);
            }
        }

        private int integer(Element e, String attribute) {
            return Integer.parseInt(e.getAttribute(attribute));
        }
    }
}
