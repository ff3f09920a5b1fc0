/*
 * Holds one process-wide set of feature switches, paper layouts and allowed model IDs, parsed from
 * a repository's configuration XML. init registers the single instance as a repository state
 * listener on the store, so every repositoryOpened parses the opened repository's XML again. A
 * repository with a blank configuration falls back to the standard configuration, which the
 * constructor also reads, so the settings are filled before any repository opens. Parsing and the
 * getters synchronize on the instance. Each read replaces the map and set as a whole, so a
 * collection a caller already holds does not change under it.
 */
package galvovan;

import java.awt.Font;
import java.awt.Insets;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.measurement.PaperLayout;

/**
 * The configuration of the current repository: which features it offers (languages, layers,
 * lists, revisions, quickdraw, breakdown symbols, label fonts, swimlane settings), its paper
 * layouts and the model types it allows. It is read from the repository's configuration XML (the
 * "repository-profile" element of a .mtc file) each time a repository is opened; until then, and
 * for a repository that stored none, the standard configuration applies.
 */
public class RepositoryConfigurationDudemeister implements MTRepositoryStateListener {

    /** The font new symbol labels get. */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * The single live configuration. init swaps it, and it is guarded by the class lock.
     */
    private static RepositoryConfigurationDudemeister instance;

    private boolean languages;
    private boolean layers;
    private boolean lists;
    private boolean revisions;
    private boolean quickdraw;
    private boolean breakdownSymbols;
    private boolean copyBreakdownAttributes;
    private boolean editLabelFonts;
    private boolean swimlaneSettingsEditable;
    private boolean paperLayout;
    /**
     * Only read assigns this, and it always puts in a whole new unmodifiable map; the map is never
     * changed in place.
     */
    private Map<String, PaperLayout> paperLayouts = Collections.emptyMap();
    private boolean allModelsAllowed;
    private Set<String> allowedModelIDs = Collections.emptySet();

    private RepositoryConfigurationDudemeister() {
        read(RepositoryConfigurationFactory.getStandardConfiguration());
    }

    /**
     * Creates the configuration and makes it follow the repositories the store opens. A second
     * call replaces the listener of the first.
     *
     * @param store the store whose current repository is followed
     */
    public static synchronized void init(MTStore store) {
        // Unhooks the old instance, so only the newest one keeps getting repository events, as
        // long as each call passes the same store.
        if (instance != null) {
            store.removeRepositoryStateListener(instance);
        }
        instance = new RepositoryConfigurationDudemeister();
        store.addRepositoryStateListener(instance);
        // Reads the repository that is already open, so the settings match it without waiting for
        // the next repositoryOpened.
        if (store.isConnected() && store.getCurrentRepository() != null) {
            instance.read(store.getCurrentRepository());
        }
    }

    /**
     * @return the configuration, or null before {@link #init(MTStore)}
     */
    public static synchronized RepositoryConfigurationDudemeister instance() {
        return instance;
    }

    @Override
    public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        // expand turns the header into the full repository, whose stored configuration XML is then
        // read.
        read(repository.expand());
    }

    @Override
    public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
    }

    private void read(MTRepository repository) {
        String xml = repository.getConfiguration();
        // A null, empty or whitespace-only configuration all fall back to the standard
        // configuration.
        read(xml == null || xml.trim().isEmpty()
                ? RepositoryConfigurationFactory.getStandardConfiguration() : xml);
    }

    /**
     * Reads a configuration. A configuration that cannot be parsed is logged and leaves the
     * current settings as they were.
     */
    synchronized void read(String xml) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Secure processing, with entity references left unexpanded, limits what the parser
            // does with the text it is given.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            root = doc.getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            Logger.getLogger(RepositoryConfigurationDudemeister.class.getName()).log(Level.SEVERE, null, ex);
            // The method returns before any field is assigned, so every setting keeps the value
            // from the last good read.
            return;
        }
        // Each flag is read from a direct child element of the root. Only text that trims to
        // "true", in any case, turns it on. For example, <layers> TRUE </layers> turns layers on,
        // while <layers>yes</layers> or a missing element leaves it off.
        languages = flag(root, "languages");
        layers = flag(root, "layers");
        lists = flag(root, "lists");
        revisions = flag(root, "revisions");
        quickdraw = flag(root, "quickdraw");
        breakdownSymbols = flag(root, "breakdown-symbols");
        copyBreakdownAttributes = flag(root, "copy-breakdown-attributes");
        editLabelFonts = flag(root, "edit-label-fonts");
        swimlaneSettingsEditable = flag(root, "swimlane-settings-editable");

        Map<String, PaperLayout> layouts = new LinkedHashMap<>();
        Element layoutsElement = child(root, "paper-layouts");
        // Layouts are turned on only by enabled="true" on the paper-layouts element. A missing
        // attribute reads as an empty string, which Boolean.parseBoolean treats as false.
        paperLayout = layoutsElement != null && Boolean.parseBoolean(layoutsElement.getAttribute("enabled"));
        if (layoutsElement != null) {
            // getElementsByTagName finds paper-layout elements at any depth below paper-layouts,
            // not only direct children.
            NodeList nodes = layoutsElement.getElementsByTagName("paper-layout");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                try {
                    String name = e.getAttribute("name");
                    // Insets take top, left, bottom, right in that order. A later layout with the
                    // same name replaces the earlier value, but it keeps the earlier one's
                    // position in the LinkedHashMap.
                    layouts.put(name, new PaperLayout(name,
                            Integer.parseInt(e.getAttribute("width")),
                            Integer.parseInt(e.getAttribute("height")),
                            new Insets(Integer.parseInt(e.getAttribute("top")),
                                    Integer.parseInt(e.getAttribute("left")),
                                    Integer.parseInt(e.getAttribute("bottom")),
                                    Integer.parseInt(e.getAttribute("right")))));
                } catch (NumberFormatException ex) {
                    // A layout with a missing or non-numeric dimension is logged and skipped, and
                    // the remaining layouts are still read.
                    Logger.getLogger(RepositoryConfigurationDudemeister.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // With no layout to choose from, the margin menu has nothing to offer.
        if (layouts.isEmpty()) {
            paperLayout = false;
        }
        paperLayouts = Collections.unmodifiableMap(layouts);

        Element allowed = child(root, "allowed-models");
        Set<String> ids = new HashSet<>();
        // all="true" allows every installed model type; otherwise only the listed IDs are allowed.
        // With no allowed-models element, no type is allowed. The same ID listed twice collapses
        // into one entry.
        allModelsAllowed = allowed != null && Boolean.parseBoolean(allowed.getAttribute("all"));
        if (allowed != null) {
            NodeList nodes = allowed.getElementsByTagName("model");
            for (int i = 0; i < nodes.getLength(); i++) {
                ids.add(((Element) nodes.item(i)).getAttribute("id"));
            }
        }
        allowedModelIDs = Collections.unmodifiableSet(ids);
    }

    /**
     * Looks only at direct children and returns the first element with exactly that tag name.
     * Later elements with the same name, and text or comment nodes, are ignored.
     */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static boolean flag(Element parent, String name) {
        Element e = child(parent, name);
        return e != null && Boolean.parseBoolean(e.getTextContent().trim());
    }

    public synchronized boolean isLanguage() {
        return languages;
    }

    public synchronized boolean isLayers() {
        return layers;
    }

    public synchronized boolean isLists() {
        return lists;
    }

    public synchronized boolean isRevisions() {
        return revisions;
    }

    public synchronized boolean isQuickdraw() {
        return quickdraw;
    }

    public synchronized boolean isBreakdownSymbols() {
        return breakdownSymbols;
    }

    public synchronized boolean isCopyBreakdownAttributes() {
        return copyBreakdownAttributes;
    }

    public synchronized boolean canEditLabelFonts() {
        return editLabelFonts;
    }

    public synchronized boolean isSwimlaneSettingsEditable() {
        return swimlaneSettingsEditable;
    }

    /**
     * @return true if paper layouts (margins) are enabled and at least one is configured
     */
    public synchronized boolean isPaperLayout() {
        return paperLayout;
    }

    /**
     * @return the paper layouts by name, in the configuration's order
     */
    public synchronized Map<String, PaperLayout> getPaperLayouts() {
        return paperLayouts;
    }

    /**
     * @return the font new symbol labels get
     */
    public Font getDefaultFont() {
        return DEFAULT_FONT;
    }

    /**
     * @return the model types of the installed extensions that the configuration allows, every
     *         one when it allows all
     */
    public List<ModelType> getAllowedModels() {
        // Both fields are taken under the lock, so they come from the same read. The extensions
        // are then queried outside the lock, so the lookup does not hold up readers of the
        // configuration.
        boolean all;
        Set<String> ids;
        synchronized (this) {
            all = allModelsAllowed;
            ids = allowedModelIDs;
        }
        List<ModelType> result = new ArrayList<>();
        // Types come in the order the framework returns the extensions and each extension lists
        // its types. An ID that is allowed but belongs to no installed extension adds nothing.
        for (ModelExtension extension : ExtensionFramework.getServices(ModelExtension.class)) {
            for (ModelType type : extension.getModelTypes()) {
                if (all || ids.contains(type.getID())) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
