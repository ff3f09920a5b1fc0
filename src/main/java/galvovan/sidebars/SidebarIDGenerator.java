/*
 * Derives a string ID for a sidebar. getID(Sidebar) first looks for the sidebar among registered
 * Sidebar services and builds the ID from the registering bundle's headers. Failing that, a
 * DocumentExtensionSidebar is identified by the bundle that registered its DocumentService. Next,
 * known sidebar classes map to fixed sidebar.id constants, and finally the title is used.
 * getID(String) maps the localized Properties title to its constant.
 */
package galvovan.sidebars;

import galvovan.language.Babel;
import galvovan.sidebars.layersidebar.LayerSidebar;

import java.util.ResourceBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.list.gui.CustomRelationSidebar;
import se.pelrabex.list.gui.ListSidebar;

public class SidebarIDGenerator {

    private static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private static String layers = "sidebar.id.layers";
    private static String custom_relations = "sidebar.id.custom_relations";
    private static String lists = "sidebar.id.lists";

    private static String properties = "sidebar.id.properties";
    private static String models = "sidebar.id.models";
    private static String documents = "sidebar.id.documents";

    public static String getID(Sidebar s) {
        // use the bundle that registered the sidebar as a service, if found
        ServiceTracker st = ExtensionFramework.createServiceTracker(Sidebar.class.getName());
        st.open();
        Bundle definingBundle = null;
        if (st.getServiceReferences() != null) {
            for (ServiceReference sr : st.getServiceReferences()) {
                Sidebar foundSidebar = (Sidebar) st.getService(sr);
                if (foundSidebar == s) {
                    definingBundle = sr.getBundle();
                    break;
                }
            }
        }
        st.close();
        if (definingBundle != null) {
            Object symbolicName = definingBundle.getHeaders().get("Bundle-SymbolicName");
            Object version = definingBundle.getHeaders().get("Bundle-Version");
            // Symbolic names containing model-tree or document-sidebar map to the fixed models and
            // documents IDs. Any other registering bundle gives its symbolic name, Bundle-Version
            // header and sidebar title joined by dots. Because this runs first, a registered
            // sidebar gets a bundle-based ID even if it is one of the classes tested below.
            if ((symbolicName instanceof String) && ((String) symbolicName).contains("model-tree")) {
                return models;
            }
            if ((symbolicName instanceof String) && ((String) symbolicName).contains("document-sidebar")) {
                return documents;
            }
            return symbolicName.toString() + "." + version + "." + s.getTitle();
        }

        // special handling for DocumentExtensionSidebar: look up the bundle of its document service
        if (s instanceof DocumentExtensionSidebar) {
            DocumentExtensionSidebar des = (DocumentExtensionSidebar) s;
            DocumentService lookFor = des.getDocumentService();
            st = ExtensionFramework.createServiceTracker(DocumentService.class.getName());
            st.open();
            definingBundle = null;
            if (st.getServiceReferences() != null) {
                for (ServiceReference sr : st.getServiceReferences()) {
                    DocumentService found = (DocumentService) st.getService(sr);
                    if (found == lookFor) {
                        definingBundle = sr.getBundle();
                        break;
                    }
                }
            }
            st.close();
            if (definingBundle != null) {
                Object symbolicName = definingBundle.getHeaders().get("Bundle-SymbolicName");
                Object version = definingBundle.getHeaders().get("Bundle-Version");
                // Unlike the Sidebar case, this ID leaves out the title, so it depends only on the
                // document service's bundle.
                return symbolicName.toString() + "." + version;
            }
        }

        if (s instanceof LayerSidebar) {
            return layers;
        }

        if (s instanceof CustomRelationSidebar) {
            return custom_relations;
        }

        if (s instanceof ListSidebar) {
            return lists;
        }

        //Otherwise fall back to the sidebar's title.
        return s.getTitle();
    }

    public static String getID(String title) {
        // Compared against the loaded language's text for the Properties key, so only a title in
        // that language matches.
        if (langBundle.getString("Properties").equals(title)) {
            return properties;
        }
        return title;
    }
}
