/*
 * Holds the names of the .bmt format that export and import share: the two ZIP entry names, the
 * element names and the attribute names, which start with A_. BmtExportService writes with them
 * and BmtImportConfig reads with them, so changing a value changes both sides, and files written
 * before the change no longer match it.
 */
package se.pelrabex.mt.exchange;

/**
 * The names of the .bmt export file form that the export writes and the import reads: a ZIP
 * archive whose entry {@link #CONTENT_ENTRY} holds the content as one XML document, and whose
 * entry {@link #CONFIGURATION_ENTRY} holds the configuration of the exported repository, for a
 * repository made from the file.
 */
final class BmtFormat {

    /** The version this code writes and the newest it reads. */
    static final int VERSION = 1;

    /**
     * This entry must exist; BmtImportConfig throws ZipException when a file lacks it.
     */
    static final String CONTENT_ENTRY = "content.xml";
    /**
     * Optional entry: the export writes it only when the repository returns a non-null
     * configuration, stored as UTF-8 bytes.
     */
    static final String CONFIGURATION_ENTRY = "config.xml";

    /**
     * Name of the root element; validateXMLFiles rejects any document whose root has another tag.
     */
    static final String ROOT = "mt-export";
    /**
     * LANGUAGES, LAYER_TYPES, SYMBOLS and MODELS are the sections that validateXMLFiles requires;
     * the other sections may be absent.
     */
    static final String LANGUAGES = "languages";
    static final String LANGUAGE = "language";
    static final String LAYER_TYPES = "layerTypes";
    static final String LAYER_TYPE = "layerType";
    static final String ATTRIBUTE_TYPES = "attributeTypes";
    static final String ATTRIBUTE_TYPE = "attributeType";
    static final String CATEGORIES = "categories";
    static final String CATEGORY = "category";
    static final String STATUSES = "statuses";
    static final String STATUS = "status";
    static final String SYMBOLS = "symbols";
    static final String SYMBOL = "symbol";
    static final String MODELS = "models";
    static final String MODEL = "model";
    static final String TITLE = "title";
    /**
     * Also the tag of model and symbol attribute values, where A_TYPE holds the attribute type's
     * UUID.
     */
    static final String ATTRIBUTE = "attribute";
    static final String LAYER = "layer";
    static final String VERTEX = "vertex";
    static final String EDGE = "edge";
    static final String POINT = "point";
    static final String SYMBOL_TYPE = "symbolType";
    static final String DOCUMENT_TYPES = "documentTypes";
    static final String DOCUMENT_TYPE = "documentType";
    static final String VARIABLES = "variables";
    static final String VARIABLE = "variable";
    static final String IMAGES = "images";
    static final String IMAGE = "image";
    static final String TIMESTAMPS = "timestamps";
    static final String TIMESTAMP = "timestamp";
    static final String COLOR_SCHEMES = "colorSchemes";
    static final String COLOR_SCHEME = "colorScheme";
    static final String PUBLISH_PROFILES = "publishProfiles";
    static final String PUBLISH_PROFILE = "publishProfile";
    static final String DOCUMENTS = "documents";
    /**
     * Used both for a document's full element and for a symbol's empty reference to a document by
     * UUID.
     */
    static final String DOCUMENT = "document";
    static final String CONTENT = "content";
    static final String LISTS = "lists";
    static final String LIST = "list";
    static final String SCRIPT = "script";
    static final String COLUMN = "column";

    /**
     * Attribute names; several share a string with an element name (title, status, layer, image,
     * symbol), which XML keeps apart.
     */
    static final String A_VERSION = "version";
    static final String A_DEFAULT_COLOR_SCHEME = "defaultColorScheme";
    static final String A_UUID = "uuid";
    static final String A_TITLE = "title";
    static final String A_LOCALE = "locale";
    static final String A_HYPHENATION = "hyphenation";
    static final String A_DEFAULT = "default";
    static final String A_MODEL_TYPE = "modelType";
    static final String A_DATA_TYPE = "dataType";
    static final String A_TYPE = "type";
    static final String A_VARIANT = "variant";
    static final String A_STATUS = "status";
    static final String A_PREFIX = "prefix";
    static final String A_REFERENCE = "reference";
    /**
     * Holds a language UUID on title and content elements, linking them to an entry of the
     * languages section.
     */
    static final String A_LANG = "lang";
    static final String A_OPACITY = "opacity";
    static final String A_SYMBOL = "symbol";
    static final String A_LAYER = "layer";
    static final String A_X = "x";
    static final String A_Y = "y";
    static final String A_WIDTH = "width";
    static final String A_HEIGHT = "height";
    static final String A_FROM = "from";
    static final String A_TO = "to";
    static final String A_REFINEMENT = "refinement";
    static final String A_ICON = "icon";
    static final String A_MODEL_POSITION = "modelPosition";
    static final String A_POSITION = "position";
    static final String A_KEY = "key";
    static final String A_TIME = "time";
    static final String A_DESCRIPTION = "description";
    static final String A_CONTENT_SOURCE = "contentSource";
    static final String A_STATIC = "static";
    static final String A_UI_GENERATED = "uiGenerated";
    static final String A_IMAGE = "image";

    /**
     * Private so that no instances are made; the class only carries constants.
     */
    private BmtFormat() {
    }
}
