/*
 * Implements the profile handling and the publish pipeline shared by publish services, leaving
 * only the writing of a publication to subclasses through startPublication and the Publication it
 * returns. Settings travel as properties XML bytes. defaultSettings gives the base, settings
 * overlays a profile's stored data on it, and toBytes and fromBytes convert both ways, also for
 * the two entries of an exported zip. publish gathers and sorts the chosen models and writes each
 * into a temporary folder. It always finishes the publication, uploads the folder and deletes it.
 * The static helpers build HTML sections that subclasses can write.
 */
package se.pelrabex.mt.publish;

import galvovan.language.Babel;
import galvovan.publish.wizard.ModelSelector;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * What the publish services of the html-publish and custom-publish modules share. Their profiles
 * are kept in the repository ({@link RepositoryPublishProfileLocatorServiceImpl}); a profile's data
 * is its settings as properties XML: which texts of the symbols and whether the model images are
 * published, and whether a publication always overwrites its folder. An exported profile
 * (.publishx) is a zip of profile.xml (type, title, description) and settings.xml. The settings
 * editor of a publication is the wizard's model chooser; a publication without one (the command
 * line) takes every model of the workspace. A publication is written to a temporary folder, one
 * step a model, and then uploaded to its target.
 */
public abstract class AbstractPublishService implements PublishService {

    /**
     * Setting: whether the model images are published.
     */
    static final String IMAGES = "images";
    /**
     * Setting: whether the symbols' attributes (descriptions) are published beside their titles.
     */
    static final String ATTRIBUTES = "attributes";
    /**
     * Setting: whether a publication overwrites a folder that has content without asking.
     */
    static final String OVERWRITE = "overwrite";
    /**
     * The publication setting that holds the wizard's model chooser.
     */
    static final String MODEL_SELECTOR = "modelSelector";
    /**
     * Entry names inside an exported profile zip; import looks them up by exact name.
     */
    static final String PROFILE_ENTRY = "profile.xml";
    static final String SETTINGS_ENTRY = "settings.xml";
    /**
     * The bundle is fetched once, when the class is initialised, and is shared by all instances.
     */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Set by each subclass; profileType decides which stored profiles and imported zips this
     * service accepts.
     */
    private final String profileType;
    private final String nameKey;
    private final String icon;

    /**
     * @param profileType the type of the profiles the service reads
     * @param nameKey the language key of the service's name
     * @param icon the name of the service's icon
     */
    protected AbstractPublishService(String profileType, String nameKey, String icon) {
        this.profileType = profileType;
        this.nameKey = nameKey;
        this.icon = icon;
    }

    /**
     * One publication being written: its models are added one at a time, in title order.
     */
    protected interface Publication {

        /**
         * Called once for each model, in title order, and only while the user has not aborted.
         */
        void add(MTCompleteModel model) throws IOException;

        /**
         * Writes what comes after the last model; called also when the user aborted.
         */
        void finish() throws IOException;
    }

    /**
     * @param profile the profile published with
     * @param settings the profile's settings
     * @param folder the temporary folder the publication is written to
     * @param language the language of the texts published
     */
    protected abstract Publication startPublication(PublishProfile profile, Properties settings, File folder,
            MTLanguage language) throws IOException;

    @Override
    public String getName() {
        return langBundle.getString(nameKey);
    }

    @Override
    public Icon getSmallIcon() {
        // A new icon is made on each call from the name under the "icon:o24/" location.
        return new ImageIcon(URLS.createURL("icon:o24/" + icon));
    }

    @Override
    public String getProfileType() {
        return profileType;
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * @return the settings of a new profile
     */
    protected Properties defaultSettings() {
        // settings() starts from these. A stored profile holding only images=false therefore still
        // reads attributes=true and overwrite=false.
        Properties settings = new Properties();
        settings.setProperty(IMAGES, "true");
        settings.setProperty(ATTRIBUTES, "true");
        settings.setProperty(OVERWRITE, "false");
        return settings;
    }

    /**
     * Adds the editor fields of settings of the service's own to the profile editor.
     * @param panel the editor, two columns wide
     * @param settings the settings edited
     * @param apply where to put what copies the fields to the settings on OK
     */
    protected void addEditorFields(JPanel panel, Properties settings, List<Runnable> apply) {
    }

    @Override
    public MutablePublishProfile createProfile(String name) {
        // A new profile is given the defaults at once, so its stored data already holds every base
        // key.
        MutablePublishProfile profile = locator().newProfile(profileType, name);
        profile.setProfileData(toBytes(defaultSettings()));
        return profile;
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallBack) {
        // Settings that cannot be read throw PublishProfileException before any dialog is shown.
        final Properties settings = settings(profile);
        JTextField title = new JTextField(profile.getTitle(), 30);
        JTextArea description = new JTextArea(profile.getDescription(), 3, 30);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        JPanel panel = new JPanel(new MigLayout("wrap 2", "[][grow,fill]"));
        panel.add(new JLabel(langBundle.getString("PublishProfileEditor.title")));
        panel.add(title);
        panel.add(new JLabel(langBundle.getString("PublishProfileEditor.description")), "top");
        panel.add(new JScrollPane(description));
        // Nothing reaches the profile before OK: the checkboxes change only their own state, and
        // these runnables copy them into the local settings.
        List<Runnable> apply = new ArrayList<>();
        // Each key gets a checkbox labelled by "PublishProfileEditor." plus the key. Any stored
        // value other than "true" (in any case) shows unchecked.
        for (final String key : new String[] {IMAGES, ATTRIBUTES, OVERWRITE}) {
            final JCheckBox box = new JCheckBox(langBundle.getString("PublishProfileEditor." + key),
                    Boolean.parseBoolean(settings.getProperty(key)));
            panel.add(box, "span 2");
            // key and box are captured per iteration, so each runnable writes back its own
            // checkbox.
            apply.add(() -> settings.setProperty(key, Boolean.toString(box.isSelected())));
        }
        // Subclass fields come after the three base boxes and share the same apply list, so they
        // too are applied only on OK.
        addEditorFields(panel, settings, apply);
        if (JOptionPane.showConfirmDialog(parent, panel, getName(), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // apply must run before toBytes so the stored data holds the new values. The title is
            // trimmed but the description is stored as typed, and the callback runs only on OK.
            apply.forEach(Runnable::run);
            profile.setTitle(title.getText().trim());
            profile.setDescription(description.getText());
            profile.setProfileData(toBytes(settings));
            editCallBack.run();
        }
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        return profileType.equals(profile.getType());
    }

    @Override
    public boolean isImportCompatible(File zipFile) throws PublishProfileException {
        try {
            byte[] head = readZip(zipFile).get(PROFILE_ENTRY);
            // A zip without profile.xml is just not compatible; only an unreadable zip or XML
            // throws.
            return head != null && profileType.equals(fromBytes(head).getProperty("type"));
        } catch (IOException ex) {
            throw new PublishProfileException("Could not read the publish profile " + zipFile, ex);
        }
    }

    @Override
    public PublishProfile importProfile(File zipFile) throws IOException, PublishProfileException {
        Map<String, byte[]> entries = readZip(zipFile);
        // A missing head gives PublishProfileException, and a head of another type gives
        // IncompatibleProfileException.
        if (entries.get(PROFILE_ENTRY) == null) {
            throw new PublishProfileException(zipFile + " holds no publish profile");
        }
        Properties head = fromBytes(entries.get(PROFILE_ENTRY));
        String type = head.getProperty("type");
        if (!profileType.equals(type)) {
            throw new IncompatibleProfileException(profileType, type);
        }
        // The imported profile is created through the repository locator; its title and
        // description are empty when the head lacks them.
        MutablePublishProfile profile = locator().newProfile(type, head.getProperty("title", ""));
        profile.setDescription(head.getProperty("description", ""));
        // settings.xml is kept as raw bytes without parsing. If the entry is absent the data is
        // null, which settings() reads as all defaults.
        profile.setProfileData(entries.get(SETTINGS_ENTRY));
        return profile;
    }

    @Override
    public void exportProfile(PublishProfile profile, File toFile) throws IOException, PublishProfileException {
        Properties head = new Properties();
        // The type is written as the profile reports it, so importing the file succeeds only in a
        // service of that same type.
        head.setProperty("type", profile.getType());
        head.setProperty("title", profile.getTitle() == null ? "" : profile.getTitle());
        head.setProperty("description", profile.getDescription() == null ? "" : profile.getDescription());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(toFile))) {
            zip.putNextEntry(new ZipEntry(PROFILE_ENTRY));
            zip.write(toBytes(head));
            zip.putNextEntry(new ZipEntry(SETTINGS_ENTRY));
            // The merged settings are written, so defaults the profile lacked are exported as
            // explicit values.
            zip.write(toBytes(settings(profile)));
            // putNextEntry closes the first entry; only the last one needs closing here.
            zip.closeEntry();
        }
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        // Any value other than "true" (in any case) means no overwrite.
        return Boolean.parseBoolean(settings(profile).getProperty(OVERWRITE));
    }

    /**
     * A profile is valid when its settings can be read.
     */
    @Override
    public boolean validateBeforePublish(PublishProfile profile, InvalidMessage message) {
        try {
            // Only whether the settings parse is checked, not their values.
            settings(profile);
            return true;
        } catch (PublishProfileException ex) {
            message.setTitle(profile.getTitle());
            message.setDescription(ex.getMessage());
            return false;
        }
    }

    /**
     * The wizard's model chooser; publish reads what is chosen in it.
     */
    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target, Map<String, Object> properties) {
        ModelSelector selector = new ModelSelector(false);
        selector.load();
        // publish finds the chooser again under this key in the same properties map.
        properties.put(MODEL_SELECTOR, selector);
        return selector;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress,
            Map<String, Object> properties) throws PublishException, IOException {
        MTStore store = ExtensionFramework.getStore();
        Properties settings = settings(profile);
        List<MTModelHeader> models = new ArrayList<>();
        for (long id : chosenModels(store, properties)) {
            models.add(store.getModelStore().findModel(id));
        }
        // Titles are compared ignoring case, so "alpha", "Beta" and "gamma" are published in that
        // order.
        models.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
        // There is one step per model plus a final upload step. With three models the steps are 0,
        // 1 and 2, and the upload is step 3.
        progress.startProgress(models.size() + 1);
        // The outer finally deletes this folder in every case, including an abort, a failed upload
        // or an exception while writing.
        File folder = FileUtil.createTempDir("publish");
        try {
            Publication publication = startPublication(profile, settings, folder, store.getCurrentLanguage());
            try {
                for (int i = 0; i < models.size(); i++) {
                    // The abort check runs before each model. On abort, finish still runs through
                    // the inner finally, the folder is deleted and nothing is uploaded.
                    if (progress.isUserAborting()) {
                        progress.aborted();
                        return;
                    }
                    progress.startStep(i, String.format(langBundle.getString("Publishing_model"),
                            models.get(i).getTitle()), true);
                    publication.add(models.get(i).load());
                }
            } finally {
                // finish runs even when add throws. An exception from finish then replaces the one
                // from add.
                publication.finish();
            }
            progress.startStep(models.size(), langBundle.getString("PublishService.uploading"), true);
            target.upload(folder, null, progress);
            progress.finished();
        } catch (UploadException ex) {
            progress.exception(ex);
        } finally {
            FileUtil.deltree(folder);
        }
    }

    /**
     * @return the IDs of the models chosen in the wizard's model chooser, or of all models of
     *         the workspace when it has none or all are chosen
     */
    private static List<Long> chosenModels(MTStore store, Map<String, Object> properties) {
        // A missing map or chooser, as in a command-line publication, or an export-all choice
        // gives every model ID of the current workspace.
        Object selector = properties == null ? null : properties.get(MODEL_SELECTOR);
        if (!(selector instanceof ModelSelector) || ((ModelSelector) selector).isExportAll()) {
            return store.getCurrentWorkspace().findModelIDs();
        }
        CompletableFuture<List<Long>> chosen = new CompletableFuture<>();
        // The chooser hands its selection to a consumer; completing the future there lets the
        // calling thread wait for the answer.
        Runnable retrieve = () -> ((ModelSelector) selector).retrieveSelectedModels(chosen::complete);
        // On the event thread the retrieval starts directly, because queuing it and then blocking
        // on the future would keep it from ever running. From any other thread it is queued on the
        // event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            retrieve.run();
        } else {
            SwingUtilities.invokeLater(retrieve);
        }
        try {
            // This blocks until the chooser completes; an interrupt or a failure becomes a
            // PublishException.
            return chosen.get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new PublishException(ex);
        }
    }

    /**
     * @return the profile's settings, the defaults for those it has none of
     * @throws PublishProfileException if its settings cannot be read
     */
    protected Properties settings(PublishProfile profile) {
        // Stored keys replace the defaults, and keys that are not stored keep their defaults. Null
        // or empty data means all defaults.
        Properties settings = defaultSettings();
        byte[] data = profile.getProfileData();
        if (data != null && data.length > 0) {
            try {
                settings.putAll(fromBytes(data));
            } catch (IOException ex) {
                // The exception is unchecked; validateBeforePublish catches it to report the
                // profile as invalid.
                throw new PublishProfileException("The settings of the publish profile " + profile.getTitle()
                        + " cannot be read", ex);
            }
        }
        return settings;
    }

    /**
     * @return the symbols of the model's vertices, each once, in the order of the vertices
     */
    protected static List<MTCompleteSymbol> symbols(MTCompleteModel model) {
        // Symbols are keyed by UUID in insertion order. Vertices A, B and then another of A give
        // the symbols A and B, each at its first vertex.
        Map<String, MTCompleteSymbol> symbols = new LinkedHashMap<>();
        for (MTCompleteVertex vertex : model.getVertices()) {
            symbols.putIfAbsent(vertex.getSymbol().getUUID(), vertex.getSymbol());
        }
        return new ArrayList<>(symbols.values());
    }

    /**
     * @return the symbol's attributes that have a value
     */
    protected static List<MTAttribute> attributes(MTCompleteSymbol symbol) {
        List<MTAttribute> attributes = new ArrayList<>();
        for (MTAttribute attribute : symbol.getAttributes()) {
            // Empty data counts as no value, just like null.
            if (attribute.getData() != null && !attribute.getData().isEmpty()) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * @return the attribute's value as text: its data type's presenter's, or its data without tags
     */
    protected static String attributeText(MTCompleteSymbol symbol, MTAttribute attribute) {
        // Null data is presented as empty text.
        String data = attribute.getData() == null ? "" : attribute.getData();
        // The data type is found by comparing each installed data type's ID with the attribute
        // type's data type ID. The first presenter, in service order, that supports it gives the
        // text.
        for (AttributeDataType dataType : ExtensionFramework.getServices(AttributeDataType.class)) {
            if (!dataType.getID().equals(attribute.getType().getDataType())) {
                continue;
            }
            for (AttributePresenter presenter : ExtensionFramework.getServices(AttributePresenter.class)) {
                if (presenter.isSupported(dataType)) {
                    return presenter.stringPresentation(presenter.prepare(data, attribute.getType().getRefinement(),
                            dataType, symbol.getUUID()));
                }
            }
        }
        // Falls back to the data with tags removed when no data type matches or no presenter
        // supports the one that does.
        return StringUtil.removeTags(data);
    }

    /**
     * Writes the model's image as PNG, through the PNG image exporter.
     */
    protected static void writePng(MTCompleteModel model, MTLanguage language, OutputStream out) throws IOException {
        for (ImageExporter exporter : ExtensionFramework.getServices(ImageExporter.class)) {
            // The first exporter that reports the PNG MIME type is used, with empty export
            // properties.
            if ("image/png".equals(exporter.getMimeType())) {
                exporter.write(model, language, out, new Properties());
                return;
            }
        }
        // Without a PNG exporter the model fails with an IOException instead of being skipped.
        throw new IOException("No PNG image exporter installed");
    }

    /**
     * Appends a model's section of HTML: its title, its image if the settings say so, and its
     * symbols' titles and types, with the attributes that have a value if the settings say so.
     */
    protected static void appendModel(StringBuilder html, MTCompleteModel model, MTLanguage language,
            Properties settings, String imageSource) {
        // The escaped title is used both as the heading and as the image's alt text.
        String title = escape(model.getTitle(language));
        html.append("<h2>").append(title).append("</h2>\n");
        if (Boolean.parseBoolean(settings.getProperty(IMAGES))) {
            // The image is only referred to, at imageSource; writing the file there is up to the
            // caller.
            html.append("<p><img src=\"").append(imageSource).append("\" alt=\"").append(title).append("\"></p>\n");
        }
        for (MTCompleteSymbol symbol : symbols(model)) {
            html.append("<h3>").append(escape(symbol.getTitle(language))).append("</h3>\n<p><i>")
                    .append(escape(symbol.getType().getName())).append("</i></p>\n");
            List<MTAttribute> attributes = attributes(symbol);
            // The list is left out both when the setting is off and when no attribute has a value,
            // so no empty list is written.
            if (Boolean.parseBoolean(settings.getProperty(ATTRIBUTES)) && !attributes.isEmpty()) {
                html.append("<dl>\n");
                for (MTAttribute attribute : attributes) {
                    html.append("<dt>").append(escape(attribute.getType().getTitle())).append("</dt><dd>")
                            .append(escape(attributeText(symbol, attribute))).append("</dd>\n");
                }
                html.append("</dl>\n");
            }
        }
    }

    /**
     * @return the start of an HTML page with the title, up to its open body
     */
    protected static String htmlHead(String title) {
        // Only the head and the opening body tag are made; closing body and html is left to the
        // caller.
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title)
                + "</title></head>\n<body>\n";
    }

    /**
     * Escapes the four characters that matter in HTML text and double-quoted attributes. "&" goes
     * first, so "a<b" becomes "a&lt;b" and not "a&amp;lt;b". Null becomes empty text.
     */
    protected static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * New and imported profiles are created only through the repository locator service; if it is
     * not installed, both throw.
     */
    private static RepositoryPublishProfileLocatorServiceImpl locator() {
        for (PublishProfileLocatorService locator : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
            if (locator instanceof RepositoryPublishProfileLocatorServiceImpl) {
                return (RepositoryPublishProfileLocatorServiceImpl) locator;
            }
        }
        throw new PublishProfileException("The repository's publish profiles are not available");
    }

    /**
     * Reads every entry fully into memory by name; a later entry with the same name replaces an
     * earlier one.
     */
    private static Map<String, byte[]> readZip(File file) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private static Properties fromBytes(byte[] xml) throws IOException {
        Properties properties = new Properties();
        // Expects the properties XML format that toBytes writes; other content throws an
        // IOException.
        properties.loadFromXML(new ByteArrayInputStream(xml));
        return properties;
    }

    private static byte[] toBytes(Properties properties) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The XML is stored as UTF-8 without a comment. Failures are thrown unchecked, so
            // callers such as createProfile declare no IOException.
            properties.storeToXML(out, null, "UTF-8");
        } catch (IOException ex) {
            throw new PublishProfileException(ex);
        }
        return out.toByteArray();
    }
}
