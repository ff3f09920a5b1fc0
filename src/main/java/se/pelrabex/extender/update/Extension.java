package se.pelrabex.extender.update;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extender.ExtensionFramework;

/**
 * A class that contains information about an extension. 
 * The information can come from either registered extensions with description
 * in the manifest file or downloadable updates from update sites. 
 * 
 */
public class Extension {
    /**
     * Loaded once when the class initializes and shared by all instances.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle(); 
    private String name;
    private String id;
    private boolean licenseRequired;
    private String url;
    private String infoURL;
    private String description;
    private String vendor;
    private List<Version> versions;
    private Version thisVersion;
    private boolean visible = true;
    
    /**
     * Used only by makeCompatible. It leaves thisVersion null and the other fields unset until the
     * caller fills them.
     */
    private Extension(){
        // used for cloning
        versions = new LinkedList<Version>();
    }
    
    /**
     * Builds an extension with one non-downloadable version, empty description, vendor and url,
     * and a null info url.
     */
    Extension(String id, String name, boolean licenseRequired, String version, boolean visible){
        this.id = id;
        this.name = name;
        this.licenseRequired = licenseRequired;
        versions = new LinkedList<Version>();
        versions.add(new Version(version));
        thisVersion = versions.get(0);
        description = "";
        vendor = "";
        url = "";
        infoURL = null;
        this.visible = visible;
    }
    /**
     * Constructs an Extension object from a DOM node.
     * @param n The node.
     */
    Extension(Node n) throws ExtensionManagerException{
        // The list must exist before version() appends to it.
        versions = new LinkedList<Version>();
        
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        // id and licenseRequired never throw: on any failure they fall back to "n/a" and false.
        // The other readers throw only when an XPath expression fails.
        id(xpath,n);
        name(xpath, n);        
        licenseRequired(xpath, n);
        url(xpath,n);
        infoUrl(xpath,n);
        desc(xpath, n);
        vendor(xpath, n);
        version(xpath, n);
        
        // fetch latest version
        Collections.sort(versions);
        // At least one version element is required. With none, this throws
        // IndexOutOfBoundsException.
        thisVersion = versions.get(versions.size()-1);
    }
    
    /**
     * The id of the extension
     * @return a string
     */
    public String getId(){
        return id;
    }
    
    public boolean isLicenseRequired(){
        return licenseRequired;
    }
    
    public Version getVersion(){
        return thisVersion;
    }
    /**
     * Returns the name of the extension.
     * @return A string.
     */
    public String getName() {
        return name;
    }

    public boolean isVisible(){
        return visible;
    }
    /**
     * Returns a description of the extension.
     * @return A string.
     */
    public String getDescription() {
        // The description is stored raw and its whitespace is normalized on each call.
        return removeWhitespaces(description);
    }
    /**
     * Returns the url of the extension.
     * @return A string
     */
    public String getUrl() {
        return url;
    }
    /**
     * Returns the info url of the extension.
     * @return A string
     */
    public String getInfoURL() {
        return infoURL;
    }
    /**
     * Returns the vendor name of the extension.
     * @return A string
     */
    public String getVendor(){
        return vendor;
    }
    /**
     * Returns a list containing all the versions of the extension.
     * @return An unmodifiable list.
     */
    public List<Version> getVersions(){
        // The list view cannot be modified, but the Version objects inside it are the same
        // instances.
        return Collections.unmodifiableList(versions);
    }
    
    @Override
    public boolean equals(Object o){
        if(o instanceof Extension) {
            Extension other = (Extension) o;
            // Equality uses the name and the current version, not the id.
            if( other.name.equals(name) && other.getVersion().equals(getVersion()))
                return true;
            else return false;
        }
        else return false;
    }
    
    @Override
    public int hashCode(){
        int hash = 7;
        hash = 89 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash += getVersion().hashCode();
        return hash;
    }
    /**
     * Creates a copy of this Extension.
     * If this object contains any incompatible versions, they are removed.
     * @return An Extension object.
     */
    public Extension makeCompatible(){
        // visible is not copied, so the copy keeps its default of true.
        Extension copy = new Extension();
        copy.description = description;
        copy.id = id;
        copy.licenseRequired = licenseRequired;
        copy.name = name;
        copy.url = url;
        copy.infoURL = infoURL;
        copy.vendor = vendor;
        
        for(Version v: versions){
            // copy.new binds each copied Version to the copy. The no-arg constructor sets
            // downloadable, which the next lines overwrite.
            Version copyVersion = copy.new Version();
            copyVersion.downloadUrl = v.downloadUrl;
            copyVersion.downloadable = v.downloadable;
            copyVersion.extFromVersion = v.extFromVersion;
            copyVersion.extToVersion = v.extToVersion;
            copyVersion.openFrom = v.openFrom;
            copyVersion.openTo = v.openTo;
            copyVersion.updateInfo = v.updateInfo;
            copyVersion.versionNumber = v.versionNumber;
            // The resource list is copied so the two extensions do not share it. A null list stays
            // null.
            copyVersion.resources = v.resources == null ? null : new ArrayList<String>(v.resources);
            copy.versions.add(copyVersion);
        }
        
        // validate compatibility
        List<Version> toRemove = new LinkedList<Version>();
        // If no PackageAdmin service is found, no versions are removed.
        ServiceTracker st = ExtensionFramework.createServiceTracker(PackageAdmin.class.getName());
        st.open();
        if(st.getServiceReference() != null){
            PackageAdmin padmin = (PackageAdmin) st.getService();
            // Compatibility is checked against the exported version of the
            // se.pelrabex.extensions package.
            ExportedPackage exportPackage = padmin.getExportedPackage("se.pelrabex.extensions");
            for(Version version: copy.versions){
                if(!version.isCompatibleWith(exportPackage.getVersion())){
                    toRemove.add(version);
                }
            }
        }
        st.close();
        // Removals are collected first and applied after the loop, because removing while
        // iterating copy.versions would throw ConcurrentModificationException.
        for(Version version: toRemove){
            copy.versions.remove(version);
        }     
        Collections.sort(copy.versions);
        // thisVersion is null when no compatible version remains. hasResources and getResources
        // check for that.
        copy.thisVersion = copy.versions.isEmpty() ? null : copy.versions.get(copy.versions.size()-1);
        return copy;
    }
    
    
    /**
     * Gets the id of the extension from the node using the XPath expression
     * "./id". The node should be a RegisteredExtension node.
     * Sets the extension's id, or "n/a" if it cannot be read.
     *
     * @param node  A RegisteredExtesion node.
     */
    private void id(XPath xpath, Node node) throws ExtensionManagerException {
        try {
            XPathExpression expr = xpath.compile("./id");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // A missing id element makes the cast yield null. The broad catch then turns the
            // resulting exception into "n/a".
            id = ((Node) result).getTextContent();
        } catch (Exception ex) {
            id = "n/a";
        }
        
    }
    
    private void licenseRequired(XPath xpath,Node node) throws ExtensionManagerException{
        try {
            XPathExpression expr = xpath.compile("./licenseRequired");
            Object result = expr.evaluate(node, XPathConstants.NODE);
            // Only the text "true", in any case, gives true. A missing element falls to the catch
            // and gives false.
            licenseRequired = Boolean.valueOf(((Node) result).getTextContent());
        } catch (Exception ex) {
            licenseRequired = false;
        }
    }
    /**
     * Gets the name of the extension from the node using the XPath expression
     * "./name". The node should be a RegisteredExtension node.
     * Sets the extension's name.
     * 
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void name(XPath xpath,Node n) throws ExtensionManagerException{
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./name");
            result = expr.evaluate(n, XPathConstants.NODE);
            name = ((Node)result).getTextContent();
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }
    
    /**
     * Gets the url of the extension from the node using the XPath expression 
     * "./url". The node should be a RegisteredExtension node.
     * Sets the extension's url.
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void url(XPath xpath, Node n) throws ExtensionManagerException{
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./url");
            result = expr.evaluate(n, XPathConstants.NODE);
            // url, description and vendor are optional and default to "". infoUrl defaults to
            // null.
            if (result != null) {
                url = ((Node) result).getTextContent();
            } else {
                url = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(),ex, false);
        }
        
    }
    /**
     * Gets the info url of the extension from the node using the XPath expression 
     * "./infoUrl", the node should be a Registered Extension node.
     * Sets the extension's info url.
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void infoUrl (XPath xpath, Node n) throws ExtensionManagerException{
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./infoUrl");
            result = expr.evaluate(n, XPathConstants.NODE);
            if (result != null) {
                infoURL = ((Node) result).getTextContent();
            } else {
                infoURL = null;
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }
    /**
     * Gets the description of the extension from the node using the XPath  
     * expression "./description". The node should be a Registered Extension node.
     * Sets the extension's description.
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void desc(XPath xpath, Node n) throws ExtensionManagerException{
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./description");
            result = expr.evaluate(n, XPathConstants.NODE);
            if (result != null) {
                description = ((Node) result).getTextContent();
            } else {
                description = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex,false);
        }
    }
    /**
     * Gets the vendor name of the extension from the node using the XPath 
     * expression "./vendor". The node should be a Registered Extension node.
     * Sets the extension's vendor name.
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void vendor (XPath xpath, Node n) throws ExtensionManagerException{
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./vendor");
            result = expr.evaluate(n, XPathConstants.NODE);
            if(result!=null){
                vendor = ((Node)result).getTextContent();
            } else {
                vendor = "";
            }
        } catch (XPathExpressionException ex) {
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }
    /**
     * Gets the versions of the extension from the node using the XPath 
     * expression "./versions/version". The node should be a Registered 
     * Extension node.
     * Adds the extension's versions.
     * @param n  A RegisteredExtesion node.
     * @throws ExtensionManagerException if the expression cannot be evaluated
     */
    private void version(XPath xpath, Node n) throws ExtensionManagerException {
        XPathExpression expr;
        Object result;
        try {
            expr = xpath.compile("./versions/version");
            // Yields an empty node list when there are no version elements.
            result = expr.evaluate(n, XPathConstants.NODESET);
            NodeList versionNodes = (NodeList) result;
            
            
            for(int vi = 0; vi < versionNodes.getLength(); vi++){                
                Version v =  new Version(versionNodes.item(vi));
                versions.add(v);
                                
            }
        }
        catch (XPathExpressionException ex){
            throw new ExtensionManagerException(ex.getMessage(), ex, false);
        }
    }
    
    /**
     * A private help method to getDescription.
     * Replaces every run of whitespace between words with a single space
     * and drops leading and trailing whitespace.
     * "m  un   createrar" -> "m un createrar"
     *
     * @param string the string to clean up
     * @return the string with modified whitespaces
     */
    private String removeWhitespaces(String string){
        if(string.length()==0) return string;
        // Splitting on a single whitespace character leaves empty tokens inside runs of
        // whitespace. Those are skipped below.
        String [] fixingWhiteSpace = string.split("\\s");
            string ="";
            for(String s : fixingWhiteSpace){
                if(s.length()!=0)
                string +=s+" ";
            }
            // Input that is all whitespace ends up as "" here.
            if(string.length()==0) return string;
            return string.substring(0, string.length()-1);
    }
    
    boolean hasResources(){
        return thisVersion != null && !thisVersion.resources().isEmpty();
    }
    
    Iterable<String> getResources(){
        return thisVersion == null ? new ArrayList<String>() : thisVersion.resources();
    }
    
    public class Version implements Comparable<Version>{
        private String downloadUrl;
        private String versionNumber;
        private String updateInfo;
        private boolean downloadable;
                
        private String extFromVersion;
        private String extToVersion;
        private boolean openFrom;
        private boolean openTo;
        private List<String> resources;
        
        /**
         * A version from a registered extension: it is not downloadable and has no compatibility
         * range or resources.
         */
        Version(String versionNumber){
            downloadable = false;
            this.versionNumber = versionNumber;
        }
        
        Version(){
            downloadable = true;
        }
        
        Version(Node n) throws ExtensionManagerException{
            downloadable = true;
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            download(xpath, n);
            version(xpath, n);
            updateDesc(xpath, n);
            extFromVersion(xpath, n);
            extToVersion(xpath, n);
            try{
                XPathExpression resourcesXpath = xpath.compile("./resources/download");
                NodeList downloadNodes = (NodeList) resourcesXpath.evaluate(n, XPathConstants.NODESET);
                resources = new ArrayList<String>();
                for(int i = 0; i < downloadNodes.getLength(); i++){
                    // Each download element's text is trimmed, so surrounding whitespace in the
                    // XML is dropped.
                    resources.add(downloadNodes.item(i).getTextContent().trim());
                }
            }
            catch(XPathExpressionException ex){
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }            
        }
    
        /**
         * Returns the download url of this version.
         * @return A string
         */   
        public String getDownloadUrl()  throws ExtensionManagerException{ 
            // Only parsed or copied versions are downloadable. The exception carries a translated
            // message and is flagged true.
            if(downloadable){
                return downloadUrl;
            } else {
                throw new ExtensionManagerException(langBundle.getString("[Could_not_find_anywhere_to_download_extension/update_from]"),null, true);
            }
        }
        /**
         * Returns update info from the remote XML if there is any. 
         * @return A string.
         */
        public String getUpdateInfo(){
            return updateInfo; 
        }
        /**
         * Returns the version number of the Version object
         * @return A string
         */
        public String getVersionNumber(){
            return versionNumber;
        }

        /**
         * Builds interval notation. Example: openFrom true, "1.0", "2.0", openTo false gives
         * "(1.0,2.0]".
         */
        String getCompatibleFrameworkVersion() {
            StringBuilder version = new StringBuilder();
            version.append(openFrom ? "(" : "[");
            version.append(extFromVersion);
            version.append(",");
            version.append(extToVersion);
            version.append(openTo ? ")" : "]");
            return version.toString();
        }

        @Override
        public boolean equals(Object obj){
            if(obj instanceof Version) {
                Version other = (Version) obj;
                // Equality follows compareTo, so "1.0" equals "1".
                return compareTo(other) == 0;
            }
            else return false;
        }

        @Override
        public int hashCode(){
            int hashCode = 0;
            // Only the first character of each field counts, weighted by its index, so the first
            // field always adds 0. Example: "1.2.3" gives 2*1 + 3*2 = 8.
            String[] versionFields = versionNumber.split("\\.");
            for(int i=versionFields.length-1; i>=0; i--){
                hashCode += (versionFields[i].charAt(0) - '0')*i;
            }
            return hashCode;
        }
        /**
         * Compares one version against another and indicates if this is larger
         * or less than. 
         * @param v
         * @return an integer
         */
        public int compareTo(Version v) {
            String[] versionFields = versionNumber.split("\\.");
            String[] otherVersionFields = v.versionNumber.split("\\.");
            if(versionFields.length < otherVersionFields.length){
                String[] tmp = new String[otherVersionFields.length];
                int i=0;
                for(; i<versionFields.length; i++) tmp[i] = versionFields[i];
                for(; i<tmp.length; i++) tmp[i] = "0";
                versionFields = tmp;
            } else if(otherVersionFields.length < versionFields.length){
                String[] tmp = new String[versionFields.length];
                int i=0;
                for(; i<otherVersionFields.length; i++) tmp[i] = otherVersionFields[i];
                for(; i<tmp.length; i++) tmp[i] = "0";
                otherVersionFields = tmp;
            }
            for(int i=0; i<versionFields.length; i++){
                // Differing fields are compared as integers when both parse, so "1.10" is above
                // "1.9". Otherwise they are compared as strings.
                if(!versionFields[i].equals(otherVersionFields[i])){
                    try{
                        int ver = Integer.parseInt(versionFields[i]);
                        int otherVer = Integer.parseInt(otherVersionFields[i]);
                        return ver > otherVer ? 1 : -1;
                    } catch(NumberFormatException ex){
                        return versionFields[i].compareTo(otherVersionFields[i]) > 0 ? 1 : -1;
                    }
                }
            }
            return 0;
        }
        /**
         * Gets the download url of the version from the node using the 
         * XPath expression "./download". The node should be a Version node.
         * Sets the version's download url.
         * @param n  A Version node.
         * @throws ExtensionManagerException if the expression cannot be evaluated
         */
        private void download(XPath xpath,Node n) throws ExtensionManagerException{
            XPathExpression expr;
            Object result;
            try {
                expr = xpath.compile("./download");
                result = expr.evaluate(n, XPathConstants.NODE);
                downloadUrl = ((Node) result).getTextContent();
            } catch (XPathExpressionException ex) {
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }
    
        /**
         * Gets the version fromVersion of the extension from the node using 
         * the XPath expression "./fromVersion", and whether it is open from
         * "./fromVersion/@open".
         * Sets the extension's version fromVersion.
         *
         * @param n  A Version node.
         * @throws ExtensionManagerException if the expression cannot be evaluated
         */
        private void extFromVersion(XPath xpath, Node n) throws ExtensionManagerException{
            XPathExpression expr;
            XPathExpression attr;
            Object result;
            try {
                expr = xpath.compile("./fromVersion");
                attr = xpath.compile("./fromVersion/@open");
                result = expr.evaluate(n, XPathConstants.NODE);
                n.getAttributes().getNamedItem("version").getTextContent();
                extFromVersion = ((Node) result).getTextContent();
                // A missing open attribute evaluates to "", which parseBoolean reads as false, so
                // the bound is closed.
                result = attr.evaluate(n, XPathConstants.STRING);
                try{
                    openFrom = Boolean.parseBoolean( (String) result);
                } catch(Exception ex){
                    openFrom = false;
                }
            } catch(XPathExpressionException ex){
                throw new ExtensionManagerException(ex.getMessage(), ex, false);
            }
        }

        /**
         * Gets the version toVersion of the extension from the node using the 
         * XPath expression "./toVersion", and whether it is open from
         * "./toVersion/@open".
         * Sets the extension's version toVersion.
         *
         * @param n  A Version node.
         * @throws ExtensionManagerException if the expression cannot be evaluated
         */
        private void extToVersion(XPath xpath, Node n) throws ExtensionManagerException{
            XPathExpression expr;
            XPathExpression attr;
            Object result;
            try {
                expr = xpath.compile("./toVersion");
                attr = xpath.compile("./toVersion/@open");
                result = expr.evaluate(n, XPathConstants.NODE);
                extToVersion = ((Node) result).getTextContent();
                result = attr.evaluate(n, XPathConstants.STRING);
                try{
                    openTo = Boolean.parseBoolean( (String) result);
                } catch(Exception ex){
                    openTo = false;
                }
            } catch(XPathExpressionException ex){
                throw new ExtensionManagerException(ex.getMessage(), ex,false);
            }
        }

        /**
         * Checks if the given framework version lies within this version's
         * compatible range.
         * @param version
         * @return true if compatible.
         */
        private boolean isCompatibleWith(org.osgi.framework.Version version) {
            boolean aboveFromVersion, belowToVersion;
            try{
                org.osgi.framework.Version from = org.osgi.framework.Version.parseVersion(extFromVersion);
                org.osgi.framework.Version to = org.osgi.framework.Version.parseVersion(extToVersion);
                
                // Open bounds exclude the endpoint. Example: "(1.0,2.0]" rejects 1.0 and accepts
                // 1.5 and 2.0.
                if(openFrom) aboveFromVersion = version.compareTo(from) > 0;
                else aboveFromVersion = version.compareTo(from) >= 0;
                
                if(openTo) belowToVersion = version.compareTo(to) < 0;
                else belowToVersion = version.compareTo(to) <= 0;
            } catch(NumberFormatException ex){
                // Assume incompatible format to be incompatible versions.
                return false;
            }
            
            return aboveFromVersion && belowToVersion;
        }

        /**
         * Gets the version number of the version from the "version" attribute
         * of the node. The node should be a Version node.
         * Sets the version number.
         * @param n A Version node.
         */
        private void version(XPath xpath, Node n) throws ExtensionManagerException{
            // The version attribute is required on every version element.
            versionNumber = n.getAttributes().getNamedItem("version").getTextContent();
        }
        /**
         * Gets the information about the update from the node using the XPath  
         * expression "./updateinfo". The node should be a Version node.
         * Sets the update info of a downloadable Version object.
         * @param n A Version node.
         * @throws ExtensionManagerException if the expression cannot be evaluated
         */
        private void updateDesc (XPath xpath, Node n) throws ExtensionManagerException {
            XPathExpression expr;
            Object result;
            try {
                expr = xpath.compile("./updateinfo");
                result = expr.evaluate(n, XPathConstants.NODE);
                if (result != null) {
                    updateInfo = ((Node) result).getTextContent(); 
                } else {
                   updateInfo = null;
                }               
            } catch (XPathExpressionException ex) {                
                throw new ExtensionManagerException(ex.getMessage(),ex, false);                
            }            
        }

        public List<String> resources() {
            // Returns a copy, so callers cannot change this version's list.
            return resources == null ? new ArrayList<String>() : new ArrayList<String>(resources);
        }
    } // end of inner class Version
}
