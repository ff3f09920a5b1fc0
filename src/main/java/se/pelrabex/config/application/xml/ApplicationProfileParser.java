/*
 * Parses a profile file into a new ApplicationProfile inside the constructor, so each object is
 * the result of one parse and getRootPreference only hands it out. The DOM tree is walked from the
 * root, carrying the path of element and attribute names seen so far. Each attribute, and each
 * text-bearing leaf element, is passed with its path to setSettingText, which converts the text to
 * the default's type. Server elements directly under servers are taken out of that walk and built
 * as separate entries for the server list. A value that doesn't fit its type surfaces as a
 * SAXException from the constructor.
 */
package se.pelrabex.config.application.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.config.Preference;
import se.pelrabex.config.application.ApplicationProfile;

/**
 * Reads an application profile file (.mtp) into an {@link ApplicationProfile}. The file is XML
 * with the root element "application-profile"; each setting is an element or an attribute named
 * as in {@link ApplicationSetting}, and a value is an attribute's value or the text of an element
 * without child elements:
 * <pre>
 * &lt;application-profile&gt;
 *     &lt;grid editable="true" default="true"/&gt;
 *     &lt;proxy editable="true" default="false"&gt;&lt;host&gt;&lt;/host&gt;...&lt;/proxy&gt;
 *     &lt;servers editable="true"&gt;&lt;server name="Main" host="srv" port="1527"/&gt;&lt;/servers&gt;
 * &lt;/application-profile&gt;
 * </pre>
 * Settings the file leaves out keep the built-in defaults.
 */
public class ApplicationProfileParser {

    private final ApplicationProfile profile;

    /**
     * Parses the profile the stream holds; the stream is read to its end but not closed.
     *
     * @throws SAXException when the stream holds no well-formed profile or a value of the wrong
     * type
     */
    public ApplicationProfileParser(InputStream in) throws SAXException, ParserConfigurationException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A profile may come from anywhere: no DTDs, no external entities.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Secure processing, on top of the refused doctype, keeps the parser's resource limits in
        // force.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        // Without namespaces, getTagName returns the name as written, prefix included, so a
        // prefixed element forms a path of its own.
        factory.setNamespaceAware(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The wrapper's empty close keeps the caller's stream open even if the builder closes what
        // it reads.
        Document document = builder.parse(new NonClosingInputStream(in));
        Element root = document.getDocumentElement();
        if (!ApplicationProfile.ROOT_NAME.equals(root.getTagName())) {
            throw new SAXException("Not an application profile: root element is '" + root.getTagName() + "'");
        }
        // Made only after the root is checked; it already holds the defaults, so each value the
        // file gives replaces one.
        profile = new ApplicationProfile();
        try {
            // The walk starts at the root with an empty path, so the names of the root's children
            // are the first steps.
            readElement(root, new ArrayList<>());
        } catch (IllegalArgumentException ex) {
            // The first ill-typed value ends the parse; because the constructor fails, no caller
            // gets the partly filled profile.
            throw new SAXException(ex.getMessage(), ex);
        }
    }

    /**
     * The parsed profile, an {@link ApplicationProfile}.
     */
    public Preference getRootPreference() {
        return profile;
    }

    /**
     * Attributes go first. Then the element's own text is set if it has no child elements;
     * otherwise its children are walked in document order with a path one name longer.
     */
    private void readElement(Element element, List<String> path) {
        readAttributes(element, path);
        List<Element> children = childElements(element);
        if (children.isEmpty()) {
            // A leaf's text is set when it has any, or when it has no attributes. So an empty host
            // element stores "", while a grid element with only editable and default attributes
            // sets just those two. The root itself is never set.
            if (!path.isEmpty() && (hasText(element) || !element.hasAttributes())) {
                profile.setSettingText(path, element.getTextContent().trim());
            }
            return;
        }
        // Only the servers element directly under the root has its server children read as list
        // entries; a server element anywhere else is walked like any other setting.
        boolean serverList = path.size() == 1
                && path.get(0).equals(ApplicationSetting.SERVERS.getXmlName());
        for (Element child : children) {
            if (serverList && child.getTagName().equals(ApplicationSetting.SERVER.getXmlName())) {
                profile.getServers().add(readServer(child));
            } else {
                // Each child recurses with its own copy of the path, so siblings never see each
                // other's names.
                List<String> childPath = new ArrayList<>(path);
                childPath.add(child.getTagName());
                readElement(child, childPath);
            }
        }
    }

    /**
     * Attribute values are passed untrimmed; an attribute and a child element with the same name
     * reach the same path.
     */
    private void readAttributes(Element element, List<String> path) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            List<String> attributePath = new ArrayList<>(path);
            attributePath.add(attribute.getName());
            profile.setSettingText(attributePath, attribute.getValue());
        }
    }

    /**
     * One server entry: its attributes and child elements become its settings.
     */
    private Preference readServer(Element element) {
        // Each entry is a separate node named after its element, holding plain Strings with no
        // type check, so a port stays the text "1527".
        Preference server = new Preference(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            server.getOrCreateChild(attribute.getName()).setValue(attribute.getValue());
        }
        for (Element child : childElements(element)) {
            // getTextContent joins the text of all descendants, so any deeper elements are
            // flattened into one trimmed String.
            server.getOrCreateChild(child.getTagName()).setValue(child.getTextContent().trim());
        }
        return server;
    }

    /**
     * Keeps only element nodes, in document order, dropping text, comments and processing
     * instructions.
     */
    private static List<Element> childElements(Element element) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static boolean hasText(Element element) {
        // Whitespace-only text, such as indentation, counts as none.
        return !element.getTextContent().trim().isEmpty();
    }

    /**
     * Keeps the XML parser from closing the caller's stream.
     */
    private static final class NonClosingInputStream extends java.io.FilterInputStream {

        NonClosingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() {
            // the caller closes the stream
        }
    }
}
