/*
 * Opens a .bmt file once, in the constructor, and parses its content entry into a DOM document
 * that every later call reads. The import framework can check the version and the required
 * sections, list the file's languages and layer types, and then hand back mappings and option
 * flags that the import reads through package-private getters. The static helpers optional, child
 * and children do the element lookups and treat missing attributes or sections as null or empty.
 */
package se.pelrabex.mt.exchange;

import static se.pelrabex.mt.exchange.BmtFormat.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;

/**
 * One import of a .bmt file: the file's content, read when the configuration is made, and how
 * it is mapped onto the repository.
 */
public class BmtImportConfig implements MTImportConfig {

    private final File file;
    private final Document document;
    /**
     * Starts empty and is replaced wholesale by setLanguageMapping; the map passed in is kept as
     * given, not copied.
     */
    private Map<String, MTLanguage> languageMapping = new HashMap<>();
    private Map<String, MTLayerType> layerTypeMapping = new HashMap<>();
    private boolean alwaysOverwrite;
    private boolean createRevisions;
    private boolean importCopies;
    private boolean keepUsersFromImportFile;

    /**
     * Reads the file's content.
     * @param file the export file
     * @throws IOException if the file cannot be read or is no .bmt file (a {@link ZipException}
     * if it is no ZIP archive)
     * @throws SAXException if the content is not well-formed XML
     */
    BmtImportConfig(File file) throws IOException, SAXException {
        this.file = file;
        this.document = parse(file);
    }

    private static Document parse(File file) throws IOException, SAXException {
        // The ZIP is closed on return; the DOM is fully built by then, so nothing read later needs
        // the archive.
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(CONTENT_ENTRY);
            if (entry == null) {
                // Using ZipException keeps the failure an IOException, so a ZIP without the
                // content entry is reported like one that cannot be read.
                throw new ZipException("No " + CONTENT_ENTRY + " in " + file);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // With this feature set, any content that declares a DOCTYPE fails to parse with a
                // SAXException instead of being processed.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                return builder.parse(in);
            } catch (ParserConfigurationException ex) {
                // Rethrown as IOException so the constructor declares only I/O and XML parse
                // failures.
                throw new IOException(ex);
            }
        }
    }

    public File getFile() {
        return file;
    }

    Element getRoot() {
        return document.getDocumentElement();
    }

    @Override
    public boolean isCompatibleVersion() {
        try {
            // A missing attribute gives an empty string, and that or a non-numeric value makes
            // parseInt throw, which returns false. For example, version 1 or 0 passes and 2 fails.
            return Integer.parseInt(getRoot().getAttribute(A_VERSION)) <= VERSION;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    @Override
    public void validateXMLFiles() throws SAXException, IOException {
        Element root = getRoot();
        if (!ROOT.equals(root.getTagName())) {
            throw new SAXException("Not an export file: root element " + root.getTagName());
        }
        // Only these four sections are required; an absent optional section is read as empty,
        // because children returns an empty list for a null parent.
        for (String section : new String[] {LANGUAGES, LAYER_TYPES, SYMBOLS, MODELS}) {
            if (child(root, section) == null) {
                throw new SAXException("Export file lacks the element " + section);
            }
        }
    }

    @Override
    public List<MTLanguage> getImportFileLanguages() {
        List<MTLanguage> languages = new ArrayList<>();
        for (Element e : children(child(getRoot(), LANGUAGES), LANGUAGE)) {
            MTLocale locale = null;
            if (e.hasAttribute(A_LOCALE)) {
                try {
                    // An unknown locale name makes valueOf throw; the language is then kept with a
                    // null locale rather than rejected.
                    locale = MTLocale.valueOf(e.getAttribute(A_LOCALE));
                } catch (IllegalArgumentException ex) {
                    locale = null;
                }
            }
            // A missing default attribute gives an empty string, which parseBoolean reads as
            // false; the title and hyphenation stay null when absent.
            languages.add(new FileLanguage(e.getAttribute(A_UUID), optional(e, A_TITLE), locale,
                    optional(e, A_HYPHENATION), Boolean.parseBoolean(e.getAttribute(A_DEFAULT))));
        }
        return languages;
    }

    @Override
    public List<MTLayerType> getImportFileLayerTypes() {
        List<MTLayerType> layerTypes = new ArrayList<>();
        for (Element e : children(child(getRoot(), LAYER_TYPES), LAYER_TYPE)) {
            // The uuid is taken as read, an empty string when missing, while the title and model
            // type stay null when absent.
            layerTypes.add(new FileLayerType(e.getAttribute(A_UUID), optional(e, A_TITLE), optional(e, A_MODEL_TYPE)));
        }
        return layerTypes;
    }

    @Override
    public String getDefaultColorSchemeTitle() {
        return optional(getRoot(), A_DEFAULT_COLOR_SCHEME);
    }

    @Override
    public void setLanguageMapping(Map<String, MTLanguage> languageMapping) {
        this.languageMapping = languageMapping;
    }

    Map<String, MTLanguage> getLanguageMapping() {
        return languageMapping;
    }

    @Override
    public void setLayerTypeMapping(Map<String, MTLayerType> layerTypeMapping) {
        this.layerTypeMapping = layerTypeMapping;
    }

    Map<String, MTLayerType> getLayerTypeMapping() {
        return layerTypeMapping;
    }

    @Override
    public void setAlwaysOverwrite(boolean alwaysOverwrite) {
        this.alwaysOverwrite = alwaysOverwrite;
    }

    boolean isAlwaysOverwrite() {
        return alwaysOverwrite;
    }

    @Override
    public void setCreateRevisions(boolean createRevisions) {
        this.createRevisions = createRevisions;
    }

    boolean isCreateRevisions() {
        return createRevisions;
    }

    @Override
    public void setImportCopies(boolean importCopies) {
        this.importCopies = importCopies;
    }

    boolean isImportCopies() {
        return importCopies;
    }

    @Override
    public void setKeepUsersFromImportFile(boolean keepUsers) {
        this.keepUsersFromImportFile = keepUsers;
    }

    boolean isKeepUsersFromImportFile() {
        return keepUsersFromImportFile;
    }

    /**
     * @return the value of the attribute, null if the element lacks it
     */
    static String optional(Element e, String attribute) {
        return e.hasAttribute(attribute) ? e.getAttribute(attribute) : null;
    }

    /**
     * @return the first child element of that name, null if none
     */
    static Element child(Element parent, String name) {
        // Walks direct children only and skips text and comment nodes, so nested elements with the
        // same name are ignored.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * @return the child elements of that name, empty if the parent is null
     */
    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        // A null parent comes from child finding no section, which lets callers chain the two
        // calls without a null check.
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                    result.add((Element) n);
                }
            }
        }
        return result;
    }
}
