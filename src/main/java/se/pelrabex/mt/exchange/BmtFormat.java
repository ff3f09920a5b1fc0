package se.pelrabex.mt.exchange;

/**
 * The names of the .bmt export file form that the export writes and the import reads: a ZIP
 * archive whose entry {@link #CONTENT_ENTRY} holds the content as one XML document.
 */
final class BmtFormat {

    /** The version this code writes and the newest it reads. */
    static final int VERSION = 1;

    static final String CONTENT_ENTRY = "content.xml";

    static final String ROOT = "mt-export";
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
    static final String ATTRIBUTE = "attribute";
    static final String LAYER = "layer";
    static final String VERTEX = "vertex";
    static final String EDGE = "edge";
    static final String POINT = "point";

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

    private BmtFormat() {
    }
}
