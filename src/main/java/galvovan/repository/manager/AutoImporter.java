/*
 * Runs an unattended import of an export file into the store's current repository. A caller first
 * picks a file with selectExportFile or passes one to setExportFile, and validateExportFile then
 * gets the import service, builds a config and reads the embedded configuration text. startImport
 * can only run after that, because importService is assigned only during validation. It opens the
 * connection, maps the file's languages and layer types, records a timestamp and runs the import,
 * resolving every merge conflict as merged. It then applies the default color scheme, stores the
 * model count on the repository and closes the connection.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.UISwingUtils;

public class AutoImporter {

    /**
     * Localized UI strings, loaded once for every instance.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Outcome of validateExportFile: no file set, the file is usable, its version is not
     * compatible (NEWER_VERSION), or reading it failed.
     */
    public static enum ValidationResult {
        NO_FILE_SELECTED,
        OK,
        NEWER_VERSION,
        ERROR
    }

    private final MTStore store;
    private final UIProgressBar pb;

    /**
     * Assigned only in validateExportFile, so startImport depends on validation having run first.
     */
    private MTImportService importService;

    private File importFile;
    /**
     * Rebuilt from importFile in both validateExportFile and startImport, and later given the
     * language and layer mappings.
     */
    private MTImportConfig config;
    /**
     * Raw text of the export's config.xml, or the value the caller passes to setExportFile.
     */
    private String configuration;
    /**
     * When true, the file's languages become repository languages. When false, only one of them is
     * mapped onto the current language.
     */
    private boolean createLanguages = true;

    public AutoImporter(UIProgressBar pb) {
        this.pb = pb;
        this.store = ExtensionFramework.getStore();
    }

    /**
     * Returns false when the chooser yields null. On a selection, remembers its directory under
     * "xmlImportPath" for the next dialog.
     */
    public boolean selectExportFile() {
        importFile = chooseFile();
        if (importFile != null) {
            ApplicationProperties.setProperty("xmlImportPath", importFile.getParent());
            return true;
        }
        return false;
    }

    public void setCreateLanguages(boolean createLanguages) {
        this.createLanguages = createLanguages;
    }

    
    /**
     * The caller's configuration is assigned after validation, so it replaces any text that
     * readConfiguration loaded from the file.
     */
    public ValidationResult setExportFile(File exportFile, String configuration) {
        this.importFile = exportFile;
        final ValidationResult result = validateExportFile();
        this.configuration = configuration;
        return result;
    }
    
    
    /**
     * On a compatible version the config.xml text is loaded into configuration. Otherwise
     * NEWER_VERSION is returned and configuration is left as it was.
     */
    public ValidationResult validateExportFile() {
        ValidationResult result = ValidationResult.OK;
        if (importFile != null) {
            try {
                importService = ExtensionFramework.getService(MTImportService.class);
                config = importService.createConfig(importFile);
                if (config.isCompatibleVersion()) {
                    readConfiguration(importFile);
                } else {
                    result = ValidationResult.NEWER_VERSION;
                }
            } catch (XMLStreamException | SAXException | IOException ex) {
                // ZipException is an IOException, so a file that is not a ZIP archive ends up here
                // and returns ERROR without hiding progress or showing an error dialog.
                if (ex instanceof ZipException) {
                    result = ValidationResult.ERROR;
                } else {
                    pb.hideProgress();
                    ExceptionHandler.show(ex);
                    result = ValidationResult.ERROR;
                }
            }     
        } else {
            result = ValidationResult.NO_FILE_SELECTED;
        }
        return result;
    }

    /**
     * Each failure, including an empty language list, is caught here and shown. The finally block
     * hides progress and closes the connection on both success and failure.
     */
    public void startImport(final MTRepositoryConnection rep) {
        try {
            // A progress value of -1 shows an indeterminate bar, matching how update maps
            // indeterminate callbacks.
            pb.showProgress(langBundle.getString("Connecting_to_repository"), -1);
            rep.open();
            pb.showProgress(langBundle.getString("Validating_export_file"), -1);
            // Builds a fresh config so the mappings set below apply to this run and not to the one
            // from validation.
            config = importService.createConfig(importFile);
            config.validateXMLFiles();
            setupLanguages();
            setupLayers();
            // Each run gets a new random UUID, so repeated imports leave separate timestamps
            // titled with the short date and time.
            MTTimestamp ts = store.getCurrentRepository().createTimestamp(UUID.randomUUID().toString(), "mt-exp-imp");
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            ts.setTitle("Auto-import: " + df.format(ts.getTime()));
            ts.save();
            pb.showProgress(langBundle.getString("AutoImporter.importingData"), -1);
            importService.runImport(config, new MTImportCallback() {

                @Override
                public void update(final String message, final boolean indeterminate, final int percent) {
                    pb.showProgress(message, indeterminate ? -1 : percent);
                }

                // Every conflict is answered MERGED without asking the user.
                @Override
                public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                    return MTMerger.MergeResult.MERGED;
                }

            });
            setCurrentColorScheme();
            // The count is read after the import, so it includes the models that were just
            // imported.
            int modelCount = store.getCurrentWorkspace().findModelIDs().size();
            rep.setIntegerProperty("modelCount", modelCount);
        } catch (Exception ex) {
            ExceptionHandler.show(ex);
        } finally {
            pb.hideProgress();
            rep.close();
        }
    }

    public String getConfiguration() {
        return configuration;
    }
    
    /**
     * Builds a map from import-language UUID to repository language and hands it to the config for
     * the import to use.
     */
    private void setupLanguages() {
        Map<String, MTLanguage> langMap = new HashMap<>();
        MTLanguage repoLang = store.getCurrentLanguage();
        List<MTLanguage> importLanguages = config.getImportFileLanguages();
        if (!createLanguages) {
            // Falls back to the first import language if none matches. An empty list makes get(0)
            // throw.
            MTLanguage mappedLanguage = importLanguages.get(0);
            /* See if we can find a better match */
            MTLocale repoLocale = repoLang.getLocale();
            for (MTLanguage importLanguage : importLanguages) {
                MTLocale importLocale = importLanguage.getLocale();
                // The first language wins if it matches the full locale, the language code or the
                // country code. Example: with a repository locale sv_SE and imports [en_GB,
                // sv_FI], en_GB fails all three tests and sv_FI matches on language, so sv_FI maps
                // to the current language.
                if (importLocale.equals(repoLocale)
                        || importLocale.getLanguageISOCode().equals(repoLocale.getLanguageISOCode())
                        || importLocale.getCountryISOCode().equals(repoLocale.getCountryISOCode())) {
                    mappedLanguage = importLanguage;
                    break;
                }
            }
            langMap.put(mappedLanguage.getUUID(), repoLang);
        } else {
            for (int i = 0; i < importLanguages.size(); i++) {
                MTLanguage impLang = importLanguages.get(i);
                // The first import language takes over the existing current language (title,
                // locale, dictionary, default flag) instead of creating a new one.
                if (i == 0) {
                    langMap.put(impLang.getUUID(), repoLang);
                    /* Change current language */
                    repoLang.setTitle(impLang.getTitle());
                    repoLang.setLocale(impLang.getLocale());
                    repoLang.setHyphenationDictionary(impLang.getHyphenationDictionary());
                    if (impLang.isDefaultLanguage()) {
                        repoLang.setAsDefaultLanguage();
                    }
                    repoLang.save();
                } else {
                    // Each further language is created with the import's UUID, so the map key and
                    // the new language's UUID are the same.
                    MTLanguage newRepoLang = store.getCurrentRepository().createLanguage();
                    newRepoLang.setUUID(UUID.fromString(impLang.getUUID()));
                    newRepoLang.setTitle(impLang.getTitle());
                    newRepoLang.setLocale(impLang.getLocale());
                    newRepoLang.setHyphenationDictionary(impLang.getHyphenationDictionary());
                    if (impLang.isDefaultLanguage()) {
                        newRepoLang.setAsDefaultLanguage();
                    }
                    langMap.put(impLang.getUUID(), newRepoLang);
                }
            }
        }
        config.setLanguageMapping(langMap);
    }
    
    /**
     * Maps each layer type UUID to the imported type itself. A duplicate UUID keeps the later
     * entry. A read failure is logged, and whatever was collected so far is still set on the
     * config.
     */
    private void setupLayers() {
        Map<String, MTLayerType> layerMap = new HashMap<>();
        try {
            for (MTLayerType importType : config.getImportFileLayerTypes()) {
                layerMap.put(importType.getUUID(), importType);
            }
        } catch (XMLStreamException | IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        config.setLayerTypeMapping(layerMap);
    }
    
    /**
     * Changes the repository only when the config names a default scheme and the server has a
     * scheme with that title.
     */
    private void setCurrentColorScheme() {
        String defaultColorSchemeTitle = config.getDefaultColorSchemeTitle();
        if (defaultColorSchemeTitle != null) {
            MTColorSchemeHeader scheme = store.getServer().findColorScheme(defaultColorSchemeTitle);
            if (scheme != null) {
                store.getCurrentRepository().setColorScheme(scheme);
                store.getCurrentRepository().save();
            }
        }
    }
    
    /**
     * Offers only ".bmt" files.
     */
    private File chooseFile() {
        return UISwingUtils.selectFile(null, JFileChooser.FILES_ONLY, null, 
                langBundle.getString("Create_from_export_file"), langBundle.getString("Create"), "MT Export", new String[]{".bmt"});
    }
        
    /**
     * If there is no config.xml entry, or the file is not a ZIP, configuration keeps its previous
     * value.
     */
    private void readConfiguration(File file) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            ZipEntry configEntry = zipFile.getEntry("config.xml");
            if (configEntry != null) {
                StringBuilder builder;
                // Decodes the entry with the platform's default charset.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(zipFile.getInputStream(configEntry)))) {
                    builder = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        // readLine drops each line ending, so each line is re-terminated with
                        // "\n". CRLF files come back with LF only, plus a trailing newline.
                        builder.append(line).append("\n");
                    }
                }
                this.configuration = builder.toString();
            }
        } catch (ZipException ex) {
            /* File is not a ZIP file! */
        }
    }
}
