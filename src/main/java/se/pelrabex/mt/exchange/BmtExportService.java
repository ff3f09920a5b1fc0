/*
 * Gathers the content an export configuration selects and streams it as one XML document into the
 * first entry of a ZIP archive, then adds the repository configuration as a second entry when
 * there is one. runExport first collects models, symbols and layer types in memory, then writes
 * the sections in a fixed order through static helpers that all share one XMLStreamWriter. The
 * writer sits on a NonClosing wrapper, so closing it ends the XML without closing the archive. The
 * helpers skip null values, so missing data leaves out an attribute or element rather than writing
 * an empty one.
 */
package se.pelrabex.mt.exchange;

import static se.pelrabex.mt.exchange.BmtFormat.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.tools.URLS;

/**
 * Writes the content an export configuration selects to a .bmt file: languages, layer types,
 * attribute types (with the models and symbol types they are shown on), categories, statuses,
 * document types, variables, images, timestamps, colour schemes, publish profiles, documents
 * (with their titles and contents per language), lists, symbols (with their titles per language,
 * attribute values and documents) and models (with their titles, attribute values, layers,
 * vertices and edges), and the repository's configuration beside them. The symbols that the
 * exported models show are written with them.
 */
public class BmtExportService implements MTExportService {

    /**
     * Returns the config type that runExport casts to, so only configs made here can be passed
     * back.
     */
    @Override
    public MTExportConfig createConfig() {
        return new BmtExportConfig();
    }

    @Override
    public void runExport(MTExportConfig exportConfig) throws IOException, XMLStreamException {
        // A config made by another service's createConfig fails this cast with a
        // ClassCastException before any file is opened.
        BmtExportConfig config = (BmtExportConfig) exportConfig;
        MTStore store = ExtensionFramework.getStore();
        // The list is copied, so adding the fallback language below does not change the config.
        // With no language chosen, titles and contents are still written once, in the store's
        // current language.
        List<MTLanguage> languages = new ArrayList<>(config.getLanguages());
        if (languages.isEmpty()) {
            languages.add(store.getCurrentLanguage());
        }

        // Models stay in query order and are not deduplicated, so a model that two queries select
        // is written twice.
        List<MTCompleteModel> models = new ArrayList<>();
        for (MTQuery query : config.getContent(MTCompleteModel.class)) {
            for (MTCompleteModel model : query.execute().getCompleteIterator(MTCompleteModel.class)) {
                models.add(model);
            }
        }
        // Keyed by UUID, so a symbol that several queries select is written once. A later put
        // replaces the value but keeps the first-seen position in the LinkedHashMap.
        Map<String, MTCompleteSymbol> symbols = new LinkedHashMap<>();
        for (MTQuery query : config.getContent(MTCompleteSymbol.class)) {
            for (MTCompleteSymbol symbol : query.execute().getCompleteIterator(MTCompleteSymbol.class)) {
                symbols.put(symbol.getUUID(), symbol);
            }
        }
        Map<String, MTLayerType> layerTypes = new LinkedHashMap<>();
        Map<String, String> layerModelTypes = new LinkedHashMap<>();
        // The symbols that the models' vertices show are added only when absent, so an explicitly
        // selected symbol keeps its place. Each layer type records the type of the first model
        // that uses it: a layer type used by a model of type A and then by one of type B gets A.
        for (MTCompleteModel model : models) {
            for (MTCompleteVertex vertex : model.getVertices()) {
                symbols.putIfAbsent(vertex.getSymbol().getUUID(), vertex.getSymbol());
            }
            for (MTCompleteLayer layer : model.getLayers()) {
                layerTypes.putIfAbsent(layer.getLayerType().getUUID(), layer.getLayerType());
                layerModelTypes.putIfAbsent(layer.getLayerType().getUUID(), model.getTypeID());
            }
        }
        // Explicitly selected layer types come after the model-derived ones and get no model type
        // unless some exported model used them. Their A_MODEL_TYPE attribute is then skipped at
        // the write below.
        for (MTQuery query : config.getContent(MTLayerType.class)) {
            for (MTLayerType layerType : query.execute().getCompleteIterator(MTLayerType.class)) {
                layerTypes.putIfAbsent(layerType.getUUID(), layerType);
            }
        }

        // Closing the ZIP at the end of the try writes the archive's directory. An exception
        // part-way leaves a partial file behind.
        try (ZipOutputStream zip = new ZipOutputStream(
                java.nio.file.Files.newOutputStream(config.getExportFile().toPath()))) {
            zip.putNextEntry(new ZipEntry(CONTENT_ENTRY));
            // Wrapped so that out.close() below only flushes, leaving the ZIP open for closeEntry
            // and the configuration entry.
            XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(new NonClosing(zip), "UTF-8");
            out.writeStartDocument("UTF-8", "1.0");
            out.writeStartElement(ROOT);
            out.writeAttribute(A_VERSION, Integer.toString(VERSION));
            // The default colour scheme is recorded by title, and only when the repository has one
            // with a non-null title.
            MTColorSchemeHeader scheme = store.getCurrentRepository().findColorScheme();
            if (scheme != null && scheme.getTitle() != null) {
                out.writeAttribute(A_DEFAULT_COLOR_SCHEME, scheme.getTitle());
            }

            out.writeStartElement(LANGUAGES);
            for (MTLanguage language : languages) {
                out.writeEmptyElement(LANGUAGE);
                out.writeAttribute(A_UUID, language.getUUID());
                attribute(out, A_TITLE, language.getTitle());
                if (language.getLocale() != null) {
                    // The locale is written by its name(); a language without a locale simply has
                    // no A_LOCALE attribute.
                    out.writeAttribute(A_LOCALE, language.getLocale().name());
                }
                attribute(out, A_HYPHENATION, language.getHyphenationDictionary());
                out.writeAttribute(A_DEFAULT, Boolean.toString(language.isDefaultLanguage()));
            }
            out.writeEndElement();

            // Written in map order: layer types from model layers first, then the ones selected
            // directly.
            out.writeStartElement(LAYER_TYPES);
            for (MTLayerType layerType : layerTypes.values()) {
                out.writeEmptyElement(LAYER_TYPE);
                out.writeAttribute(A_UUID, layerType.getUUID());
                attribute(out, A_TITLE, layerType.getTitle());
                attribute(out, A_MODEL_TYPE, layerModelTypes.get(layerType.getUUID()));
            }
            out.writeEndElement();

            List<MTAttributeType> attributeTypes = content(config, MTAttributeType.class);
            out.writeStartElement(ATTRIBUTE_TYPES);
            for (MTAttributeType type : attributeTypes) {
                out.writeStartElement(ATTRIBUTE_TYPE);
                out.writeAttribute(A_UUID, type.getUUID());
                attribute(out, A_TITLE, type.getTitle());
                attribute(out, A_DATA_TYPE, type.getDataType());
                attribute(out, A_REFINEMENT, type.getRefinement());
                attribute(out, A_ICON, type.getIconURL() == null ? null : type.getIconURL().toString());
                // A model position is written only for types connected to models; each connected
                // symbol type follows as a child element carrying its own position.
                if (type.isConnectedToModels()) {
                    out.writeAttribute(A_MODEL_POSITION, Integer.toString(type.getConnectedToModelPosition()));
                }
                for (Map.Entry<SymbolType, Integer> symbolType : type.getConnectedSymbolTypes().entrySet()) {
                    out.writeEmptyElement(SYMBOL_TYPE);
                    out.writeAttribute(A_TYPE, symbolType.getKey().getID());
                    out.writeAttribute(A_POSITION, Integer.toString(symbolType.getValue()));
                }
                out.writeEndElement();
            }
            out.writeEndElement();

            // Categories, statuses and document types share one shape, UUID plus optional title,
            // written by named.
            out.writeStartElement(CATEGORIES);
            for (MTCategory category : content(config, MTCategory.class)) {
                named(out, CATEGORY, category.getUUID(), category.getTitle());
            }
            out.writeEndElement();

            out.writeStartElement(STATUSES);
            for (MTStatus status : content(config, MTStatus.class)) {
                named(out, STATUS, status.getUUID(), status.getTitle());
            }
            out.writeEndElement();

            out.writeStartElement(DOCUMENT_TYPES);
            for (MTDocumentType type : content(config, MTDocumentType.class)) {
                named(out, DOCUMENT_TYPE, type.getUUID(), type.getTitle());
            }
            out.writeEndElement();

            // The key is always written. A null value becomes empty text, so the element is still
            // written with a start and end tag.
            out.writeStartElement(VARIABLES);
            for (MTVariable variable : content(config, MTVariable.class)) {
                out.writeStartElement(VARIABLE);
                attribute(out, A_TYPE, variable.getType());
                out.writeAttribute(A_KEY, variable.getKey());
                attribute(out, A_TITLE, variable.getTitle());
                out.writeCharacters(variable.getValue() == null ? "" : variable.getValue());
                out.writeEndElement();
            }
            out.writeEndElement();

            out.writeStartElement(IMAGES);
            for (MTImage image : content(config, MTImage.class)) {
                out.writeStartElement(IMAGE);
                out.writeAttribute(A_UUID, image.getUUID());
                // Each image's bytes are read in full from the mt:image URL for its UUID and
                // Base64-encoded into the element text. The whole image is held in memory at once,
                // and the try closes the stream even if the write fails.
                try (InputStream in = URLS.createURL("mt:image/" + image.getUUID()).openStream()) {
                    out.writeCharacters(Base64.getEncoder().encodeToString(in.readAllBytes()));
                }
                out.writeEndElement();
            }
            out.writeEndElement();

            out.writeStartElement(TIMESTAMPS);
            for (MTTimestamp timestamp : content(config, MTTimestamp.class)) {
                out.writeEmptyElement(TIMESTAMP);
                out.writeAttribute(A_UUID, timestamp.getUUID());
                attribute(out, A_TYPE, timestamp.getType());
                attribute(out, A_TITLE, timestamp.getTitle());
                // The time is stored as the long number that getTime() of the timestamp's time
                // value returns.
                out.writeAttribute(A_TIME, Long.toString(timestamp.getTime().getTime()));
            }
            out.writeEndElement();

            out.writeStartElement(COLOR_SCHEMES);
            for (MTColorScheme colorScheme : content(config, MTColorScheme.class)) {
                out.writeStartElement(COLOR_SCHEME);
                attribute(out, A_TITLE, colorScheme.getTitle());
                // Colour scheme data goes out as plain text, empty when null.
                out.writeCharacters(colorScheme.getColorSchemeData() == null ? "" : colorScheme.getColorSchemeData());
                out.writeEndElement();
            }
            out.writeEndElement();

            out.writeStartElement(PUBLISH_PROFILES);
            for (MutablePublishProfile profile : content(config, MutablePublishProfile.class)) {
                out.writeStartElement(PUBLISH_PROFILE);
                attribute(out, A_TYPE, profile.getType());
                attribute(out, A_TITLE, profile.getTitle());
                attribute(out, A_DESCRIPTION, profile.getDescription());
                byte[] data = profile.getProfileData();
                // Binary profile data is Base64-encoded, and null data gives empty text.
                out.writeCharacters(Base64.getEncoder().encodeToString(data == null ? new byte[0] : data));
                out.writeEndElement();
            }
            out.writeEndElement();

            out.writeStartElement(DOCUMENTS);
            for (MTDocument document : content(config, MTDocument.class)) {
                writeDocument(out, document, languages);
            }
            out.writeEndElement();

            out.writeStartElement(LISTS);
            // Each list's script and each of its columns become separate text child elements after
            // the list's attributes.
            for (MTList list : content(config, MTList.class)) {
                out.writeStartElement(LIST);
                out.writeAttribute(A_UUID, list.getUUID());
                attribute(out, A_TITLE, list.getTitle());
                out.writeAttribute(A_STATIC, Boolean.toString(list.isStatic()));
                out.writeAttribute(A_UI_GENERATED, Boolean.toString(list.isUIGenerated()));
                out.writeStartElement(SCRIPT);
                out.writeCharacters(list.getScript());
                out.writeEndElement();
                for (String column : list.getColumns()) {
                    out.writeStartElement(COLUMN);
                    out.writeCharacters(column);
                    out.writeEndElement();
                }
                out.writeEndElement();
            }
            out.writeEndElement();

            // Symbols come before models in the file, and they include every symbol an exported
            // model's vertex shows, because of the collection step above.
            out.writeStartElement(SYMBOLS);
            for (MTCompleteSymbol symbol : symbols.values()) {
                writeSymbol(out, symbol, languages);
            }
            out.writeEndElement();

            out.writeStartElement(MODELS);
            // Model attribute values are looked up for every attribute type the repository holds
            // that is connected to models, not just for the attribute types this export selects.
            List<MTAttributeType> storedTypes = store.getCurrentRepository().findAttributeTypes();
            for (MTCompleteModel model : models) {
                writeModel(out, model, languages, storedTypes);
            }
            out.writeEndElement();

            // Closes the root, ends the document and flushes, so every XML byte reaches the ZIP
            // entry before closeEntry. The close only reaches NonClosing, which flushes.
            out.writeEndElement();
            out.writeEndDocument();
            out.flush();
            out.close();
            zip.closeEntry();
            // The configuration becomes a second UTF-8 entry, and only when the repository returns
            // one.
            String configuration = store.getCurrentRepository().getConfiguration();
            if (configuration != null) {
                zip.putNextEntry(new ZipEntry(CONFIGURATION_ENTRY));
                zip.write(configuration.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * @return the objects of a type that the configuration's queries select
     */
    private static <T> List<T> content(BmtExportConfig config, Class<T> type) {
        // Runs each of the config's queries for the type and appends the results in query order,
        // with no deduplication. With no queries the list is empty and the section is written with
        // no children.
        List<T> objects = new ArrayList<>();
        for (MTQuery query : config.getContent(type)) {
            for (T object : query.execute().getCompleteIterator(type)) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * The UUID and content source come first, as attributes. Then, per export language, a title
     * and a content element, each omitted when null. Document type references close the element.
     */
    private static void writeDocument(XMLStreamWriter out, MTDocument document, List<MTLanguage> languages)
            throws XMLStreamException {
        out.writeStartElement(DOCUMENT);
        out.writeAttribute(A_UUID, document.getUUID());
        attribute(out, A_CONTENT_SOURCE, document.getContentSource());
        for (MTLanguage language : languages) {
            title(out, language, document.getTitle(language));
            String content = document.getContent(language);
            if (content != null) {
                out.writeStartElement(CONTENT);
                out.writeAttribute(A_LANG, language.getUUID());
                out.writeCharacters(content);
                out.writeEndElement();
            }
        }
        for (MTDocumentTypeHeader type : document.getTypes()) {
            out.writeEmptyElement(DOCUMENT_TYPE);
            out.writeAttribute(A_UUID, type.getUUID());
        }
        out.writeEndElement();
    }

    /**
     * Status is written before any title, because it writes an attribute, which XMLStreamWriter
     * accepts only while the start tag is still open. Each attribute value is labelled with the
     * attribute's own type. Document references are written by UUID only, since the documents
     * themselves are in their own section.
     */
    private static void writeSymbol(XMLStreamWriter out, MTCompleteSymbol symbol, List<MTLanguage> languages)
            throws XMLStreamException {
        out.writeStartElement(SYMBOL);
        out.writeAttribute(A_UUID, symbol.getUUID());
        out.writeAttribute(A_TYPE, symbol.getTypeID());
        out.writeAttribute(A_VARIANT, symbol.getVariant().getID());
        attribute(out, A_PREFIX, symbol.getPrefix());
        attribute(out, A_REFERENCE, symbol.getReferenceID());
        status(out, symbol.getStatus());
        for (MTLanguage language : languages) {
            title(out, language, symbol.getTitle(language));
        }
        for (MTAttribute attribute : symbol.getAttributes()) {
            value(out, attribute.getType(), attribute);
        }
        categories(out, symbol.getCategories());
        for (MTDocumentHeader document : symbol.getDocuments()) {
            out.writeEmptyElement(DOCUMENT);
            out.writeAttribute(A_UUID, document.getUUID());
        }
        out.writeEndElement();
    }

    /**
     * A model's attribute values come from the given types rather than from the model, so a model
     * value is written only for types connected to models. Layers, vertices and edges follow as
     * children.
     */
    private static void writeModel(XMLStreamWriter out, MTCompleteModel model, List<MTLanguage> languages,
            List<MTAttributeType> attributeTypes) throws XMLStreamException {
        out.writeStartElement(MODEL);
        out.writeAttribute(A_UUID, model.getUUID());
        out.writeAttribute(A_TYPE, model.getTypeID());
        attribute(out, A_PREFIX, model.getPrefix());
        attribute(out, A_REFERENCE, model.getReferenceID());
        status(out, model.getStatus());
        for (MTLanguage language : languages) {
            title(out, language, model.getTitle(language));
        }
        for (MTAttributeType type : attributeTypes) {
            if (type.isConnectedToModels()) {
                value(out, type, model.getAttribute(type));
            }
        }
        categories(out, model.getCategories());
        for (MTCompleteLayer layer : model.getLayers()) {
            out.writeEmptyElement(LAYER);
            out.writeAttribute(A_TYPE, layer.getLayerType().getUUID());
            out.writeAttribute(A_OPACITY, Float.toString(layer.getOpacity()));
        }
        for (MTCompleteVertex vertex : model.getVertices()) {
            out.writeEmptyElement(VERTEX);
            out.writeAttribute(A_UUID, vertex.getUUID());
            out.writeAttribute(A_SYMBOL, vertex.getSymbol().getUUID());
            out.writeAttribute(A_VARIANT, vertex.getVariant().getID());
            // Bounds are split into four integer attributes: x, y, width and height.
            Rectangle bounds = vertex.getBounds();
            out.writeAttribute(A_X, Integer.toString(bounds.x));
            out.writeAttribute(A_Y, Integer.toString(bounds.y));
            out.writeAttribute(A_WIDTH, Integer.toString(bounds.width));
            out.writeAttribute(A_HEIGHT, Integer.toString(bounds.height));
            // A vertex's layer is referenced by its layer type's UUID, matching the A_TYPE that
            // the model's layer elements carry.
            if (vertex.getLayer() != null) {
                out.writeAttribute(A_LAYER, vertex.getLayer().getLayerType().getUUID());
            }
            if (vertex.getImageURL() != null) {
                out.writeAttribute(A_IMAGE, vertex.getImageURL().toString());
            }
        }
        // Edge endpoints are written as the UUIDs of their from and to objects, followed by titles
        // per language and the path's control points as child elements.
        for (MTCompleteEdge edge : model.getEdges()) {
            out.writeStartElement(EDGE);
            out.writeAttribute(A_UUID, edge.getUUID());
            out.writeAttribute(A_TYPE, edge.getTypeID());
            out.writeAttribute(A_FROM, edge.getFrom().getUUID());
            out.writeAttribute(A_TO, edge.getTo().getUUID());
            for (MTLanguage language : languages) {
                title(out, language, edge.getTitle(language));
            }
            for (Point point : edge.getPath().getControlPoints()) {
                out.writeEmptyElement(POINT);
                out.writeAttribute(A_X, Integer.toString(point.x));
                out.writeAttribute(A_Y, Integer.toString(point.y));
            }
            out.writeEndElement();
        }
        out.writeEndElement();
    }

    /**
     * The language is identified by its UUID, and a null title writes nothing for that language.
     */
    private static void title(XMLStreamWriter out, MTLanguage language, String title) throws XMLStreamException {
        if (title != null) {
            out.writeStartElement(TITLE);
            out.writeAttribute(A_LANG, language.getUUID());
            out.writeCharacters(title);
            out.writeEndElement();
        }
    }

    /**
     * Writes an attribute value of an object, unless it has none.
     */
    private static void value(XMLStreamWriter out, MTAttributeTypeHeader type, MTAttribute attribute)
            throws XMLStreamException {
        // Both a null attribute and an attribute with null data write nothing, so the model loop
        // can pass the result of getAttribute directly.
        if (attribute != null && attribute.getData() != null) {
            out.writeStartElement(ATTRIBUTE);
            out.writeAttribute(A_TYPE, type.getUUID());
            out.writeCharacters(attribute.getData());
            out.writeEndElement();
        }
    }

    /**
     * Writes a category, status or document type.
     */
    private static void named(XMLStreamWriter out, String element, String uuid, String title)
            throws XMLStreamException {
        // Writes an empty element, so the caller must not add children after it.
        out.writeEmptyElement(element);
        out.writeAttribute(A_UUID, uuid);
        attribute(out, A_TITLE, title);
    }

    /**
     * Adds an attribute to the element currently open, so it must run before any child is written;
     * a null status leaves the attribute out.
     */
    private static void status(XMLStreamWriter out, MTStatusHeader status) throws XMLStreamException {
        if (status != null) {
            out.writeAttribute(A_STATUS, status.getUUID());
        }
    }

    /**
     * A null category list is treated as empty.
     */
    private static void categories(XMLStreamWriter out, List<MTCategoryHeader> categories) throws XMLStreamException {
        if (categories != null) {
            for (MTCategoryHeader category : categories) {
                out.writeEmptyElement(CATEGORY);
                out.writeAttribute(A_UUID, category.getUUID());
            }
        }
    }

    /**
     * A null value leaves the attribute out entirely, rather than writing an empty string.
     */
    private static void attribute(XMLStreamWriter out, String name, String value) throws XMLStreamException {
        if (value != null) {
            out.writeAttribute(name, value);
        }
    }

    /**
     * Passes writes to the ZIP stream but leaves it open when the XML writer is closed.
     */
    private static final class NonClosing extends OutputStream {

        /**
         * The ZIP stream that every write is passed on to unchanged.
         */
        private final OutputStream target;

        NonClosing(OutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            target.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            target.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            target.flush();
        }

        @Override
        public void close() throws IOException {
            // Only flushes, so the underlying ZIP stays open after the XML writer closes; the
            // archive itself is closed by runExport's try.
            target.flush();
        }
    }
}
