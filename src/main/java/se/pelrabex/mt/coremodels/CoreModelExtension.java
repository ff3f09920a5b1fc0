/*
 * Builds the whole core modeling method once, in the constructor, from an XML resource beside this
 * class. It reads symbol types with their variants, then edge types, then model types, then
 * recommendations, then look-and-feel settings. Later sections resolve ids against maps filled by
 * earlier ones, so that order is required. Any fault in the file ends construction with an
 * IllegalStateException. After that the state is only read: the rules and the look and feel ask it
 * through find, defines and the recommendation queries.
 */
package se.pelrabex.mt.coremodels;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * The core modeling method: the process, swimlane, product, information and concept models with
 * their symbol and edge types, read from {@code core-models.xml} next to this class. Type ids are
 * looked up without regard to case.
 */
public class CoreModelExtension implements ModelExtension {

    /** The definition file, a resource beside this class. */
    static final String DEFINITION = "core-models.xml";

    private final UUID uuid;
    /**
     * Keyed case-insensitively, so "Task" and "task" name the same type, and two ids that differ
     * only in case count as a duplicate.
     */
    private final Map<String, CoreModelType> modelTypes = new TreeMap<String, CoreModelType>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, CoreSymbolType> symbolTypes = new TreeMap<String, CoreSymbolType>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, CoreEdgeType> edgeTypes = new TreeMap<String, CoreEdgeType>(String.CASE_INSENSITIVE_ORDER);
    /**
     * The lists keep the file's order, which the getters hand out; the maps are for lookup by id.
     */
    private final List<ModelType> modelTypeList = new ArrayList<ModelType>();
    private final List<SymbolType> symbolTypeList = new ArrayList<SymbolType>();
    private final List<EdgeType> edgeTypeList = new ArrayList<EdgeType>();
    private final List<Recommendation> recommendations = new ArrayList<Recommendation>();
    private final int lookAndFeelPriority;
    /**
     * Holds this extension's own symbol type objects, which is why isCenterLabelOnPlace maps a
     * given type to its own instance first.
     */
    private final Set<SymbolType> centerLabelOnPlace = new HashSet<SymbolType>();

    /**
     * Reads the definition file.
     *
     * @throws IllegalStateException if the file is missing, is not well-formed or names a type
     * it does not define
     */
    public CoreModelExtension() {
        Element root = readDefinition();
        // UUID.fromString throws IllegalArgumentException for a missing or malformed uuid
        // attribute.
        uuid = UUID.fromString(root.getAttribute("uuid"));
        for (Element e : children(child(root, "symbol-types"), "symbol-type")) {
            CoreSymbolType type = new CoreSymbolType(this, id(e), e.getAttribute("name"));
            for (Element v : children(e, "variant")) {
                // A variant without size-editable is editable; "false", or any value other than a
                // case-insensitive "true", makes it fixed.
                String editable = v.getAttribute("size-editable");
                // Integer.parseInt throws NumberFormatException for a missing or non-numeric width
                // or height.
                type.addVariant(new CoreSymbolVariant(type, id(v), v.getAttribute("name"),
                        Integer.parseInt(v.getAttribute("width")), Integer.parseInt(v.getAttribute("height")),
                        editable.isEmpty() || Boolean.parseBoolean(editable)));
            }
            if (type.getVariants().isEmpty()) {
                throw new IllegalStateException(DEFINITION + ": symbol type " + type.getID() + " has no variant");
            }
            put(symbolTypes, symbolTypeList, type);
        }
        // Edge types are read before model types, which resolve both symbol and edge ids.
        for (Element e : children(child(root, "edge-types"), "edge-type")) {
            put(edgeTypes, edgeTypeList, new CoreEdgeType(this, id(e), e.getAttribute("name"),
                    e.getAttribute("forward"), e.getAttribute("reverse")));
        }
        for (Element e : children(child(root, "model-types"), "model-type")) {
            // A LinkedHashSet drops a type listed twice in one model type and keeps the file's
            // order.
            Set<SymbolType> symbols = new LinkedHashSet<SymbolType>();
            for (Element s : children(e, "symbol")) {
                symbols.add(resolve(symbolTypes, s.getAttribute("type")));
            }
            Set<EdgeType> edges = new LinkedHashSet<EdgeType>();
            for (Element s : children(e, "edge")) {
                edges.add(resolve(edgeTypes, s.getAttribute("type")));
            }
            put(modelTypes, modelTypeList, new CoreModelType(this, id(e), e.getAttribute("name"), symbols, edges));
        }
        for (Element e : children(child(root, "recommendations"), "recommend")) {
            List<EdgeType> edges = new ArrayList<EdgeType>();
            // The edges attribute is a whitespace-separated list of edge type ids; each must be
            // defined above.
            for (String id : words(e.getAttribute("edges"))) {
                edges.add(resolve(edgeTypes, id));
            }
            // A from or to of "*" becomes null, which matches every symbol type; forced is false
            // unless the attribute is "true".
            recommendations.add(new Recommendation(symbolSet(e.getAttribute("from")), symbolSet(e.getAttribute("to")),
                    edges, Boolean.parseBoolean(e.getAttribute("forced"))));
        }
        // The look-and-feel element must occur exactly once; its priority must be an integer.
        Element laf = child(root, "look-and-feel");
        lookAndFeelPriority = Integer.parseInt(laf.getAttribute("priority"));
        // Only place elements with center-label true are recorded; the symbol is resolved only for
        // those, so an unknown symbol id on any other place is not noticed.
        for (Element e : children(laf, "place")) {
            if (Boolean.parseBoolean(e.getAttribute("center-label"))) {
                centerLabelOnPlace.add(resolve(symbolTypes, e.getAttribute("symbol")));
            }
        }
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public List<ModelType> getModelTypes() {
        // Read-only views of the lists; the same type objects are shared with the maps.
        return Collections.unmodifiableList(modelTypeList);
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypeList);
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypeList);
    }

    /**
     * The edge types of every recommendation that matches the pair, in the file's order; empty
     * when either type is not one of this extension's.
     */
    @Override
    public List<EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
        // A LinkedHashSet keeps the first position of each edge type: if one matching
        // recommendation gives e1 e2 and a later one gives e2 e3, the result is e1, e2, e3.
        Set<EdgeType> result = new LinkedHashSet<EdgeType>();
        if (defines(from) && defines(to)) {
            for (Recommendation r : recommendations) {
                if (r.matches(from, to)) {
                    result.addAll(r.edges);
                }
            }
        }
        return new ArrayList<EdgeType>(result);
    }

    /**
     * True when any recommendation that matches the pair is forced; false when either type is
     * not one of this extension's.
     */
    @Override
    public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
        if (defines(from) && defines(to)) {
            for (Recommendation r : recommendations) {
                // The first matching forced recommendation settles it; non-forced ones are skipped
                // without a match test.
                if (r.forced && r.matches(from, to)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param modelType a model type, or null
     * @return this extension's model type of that id, or null if the type is not one of this
     * extension's
     */
    CoreModelType find(ModelType modelType) {
        // Gives this extension's own instance for the id, even when the argument is a type object
        // from another instance with the same UUID.
        return defines(modelType) ? modelTypes.get(modelType.getID()) : null;
    }

    /**
     * @return the priority of the core look and feel
     */
    int getLookAndFeelPriority() {
        return lookAndFeelPriority;
    }

    /**
     * @param symbolType a symbol type
     * @return whether a symbol of that type gets its label centered when placed
     */
    boolean isCenterLabelOnPlace(SymbolType symbolType) {
        // Goes through the id lookup so a type object from another instance of this extension
        // finds this one's entry in the set.
        return defines(symbolType) && centerLabelOnPlace.contains(symbolTypes.get(symbolType.getID()));
    }

    /**
     * @return whether the type is one of those this extension defines (an extension of the same
     * UUID, read anew, counts as this one)
     */
    boolean defines(Type type) {
        // Types are told apart by the UUID of the extension that defined them, not by object
        // identity, and then by id within the matching kind of type.
        if (type == null || type.definedBy() == null || !uuid.equals(type.definedBy().getUUID())) {
            return false;
        }
        if (type instanceof ModelType) {
            return modelTypes.containsKey(type.getID());
        }
        if (type instanceof SymbolType) {
            return symbolTypes.containsKey(type.getID());
        }
        return type instanceof EdgeType && edgeTypes.containsKey(type.getID());
    }

    private Set<SymbolType> symbolSet(String ids) {
        // Only a lone "*", spaces around it allowed, means every type; "*" mixed with ids is
        // resolved as an id and fails.
        if (ids.trim().equals("*")) {
            return null;
        }
        Set<SymbolType> result = new HashSet<SymbolType>();
        for (String id : words(ids)) {
            result.add(resolve(symbolTypes, id));
        }
        return result;
    }

    private static Element readDefinition() {
        // The resource is looked up relative to this class's package; try-with-resources closes
        // the stream, and skips closing when it is null.
        try (InputStream in = CoreModelExtension.class.getResourceAsStream(DEFINITION)) {
            if (in == null) {
                throw new IllegalStateException(DEFINITION + " not found");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            Document document = factory.newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        } catch (IOException | ParserConfigurationException | SAXException ex) {
            throw new IllegalStateException(DEFINITION + " could not be read", ex);
        }
    }

    private static String id(Element e) {
        String id = e.getAttribute("id");
        // DOM getAttribute gives an empty string for an absent attribute, so absent and empty ids
        // are both refused.
        if (id.isEmpty()) {
            throw new IllegalStateException(DEFINITION + ": a " + e.getTagName() + " has no id");
        }
        return id;
    }

    private static <T extends Type, C extends T> void put(Map<String, C> byID, List<T> list, C type) {
        // Map.put returns the earlier value for the same key, which marks a duplicate; the id is
        // compared without regard to case.
        if (byID.put(type.getID(), type) != null) {
            throw new IllegalStateException(DEFINITION + ": " + type.getID() + " is defined twice");
        }
        list.add(type);
    }

    private static <T> T resolve(Map<String, ? extends T> byID, String id) {
        T type = byID.get(id);
        if (type == null) {
            throw new IllegalStateException(DEFINITION + ": " + id + " is not defined");
        }
        return type;
    }

    private static List<String> words(String text) {
        String trimmed = text.trim();
        // "a  b\n c" gives a, b, c; a blank text gives an empty list rather than the single empty
        // string that split would give.
        return trimmed.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(trimmed.split("\\s+"));
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        // Exactly one is required, so every section must be present, even when it is empty.
        if (list.size() != 1) {
            throw new IllegalStateException(DEFINITION + ": expected one " + name + " in " + parent.getTagName());
        }
        return list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Only direct children count, unlike getElementsByTagName, which would also find
            // nested elements.
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * One recommend element: the edge types recommended from some symbol types to others, and
     * whether only those may join them. A null set stands for every symbol type.
     */
    private static final class Recommendation {

        private final Set<SymbolType> from;
        private final Set<SymbolType> to;
        private final List<EdgeType> edges;
        private final boolean forced;

        Recommendation(Set<SymbolType> from, Set<SymbolType> to, List<EdgeType> edges, boolean forced) {
            this.from = from;
            this.to = to;
            this.edges = edges;
            this.forced = forced;
        }

        boolean matches(SymbolType fromType, SymbolType toType) {
            // Membership is tested by the sets' own equality on type objects, with null standing
            // for any type on that side.
            return (from == null || from.contains(fromType)) && (to == null || to.contains(toType));
        }
    }
}
