/*
 * Runs an import in three steps. createConfig hands out an empty Config. showImportDialog fills it
 * once the user has picked a file and answered the overwrite question. runImport then runs the
 * import on a SwingWorker while a ProgressMonitor shows the service's progress callbacks. Any
 * failure while preparing or running is logged, shown to the user, and ends that import.
 */
package se.pelrabex.mt.imp;

import java.awt.Frame;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * The File &gt; Import entry that reads an export file (.bmt) into the current workspace through
 * the import service of the import module. The file's languages go onto the repository languages
 * of the same UUID, the others onto the current language; the user decides once whether objects
 * the repository already holds are overwritten.
 */
public class ImportServiceImpl implements ImportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTImportService importService;

    /**
     * @param importService the service that reads the export file
     */
    public ImportServiceImpl(MTImportService importService) {
        this.importService = importService;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("ImportServiceImpl.title");
    }

    @Override
    public ImportConfig createConfig() {
        return new Config();
    }

    @Override
    public void showImportDialog(Frame owner, ImportConfig config) {
        File file = UISwingUtils.selectFile(owner, 0, null, langBundle.getString("ImportServiceImpl.chooseFile"),
                null, langBundle.getString("ExportServiceImpl.fileType"), new String[] {".bmt"});
        // A null file means the user cancelled the chooser.
        if (file == null) {
            return;
        }
        MTImportConfig importConfig;
        try {
            importConfig = importService.createConfig(file);
            // An export that fails isCompatibleVersion is refused before any validation or
            // mapping.
            if (!importConfig.isCompatibleVersion()) {
                JOptionPane.showMessageDialog(owner, langBundle.getString("ImportServiceImpl.newerVersion"),
                        langBundle.getString("ImportServiceImpl.messageTitle"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Validation and both mappings sit inside the try, so an exception from any of them
            // ends the import with the failure message.
            importConfig.validateXMLFiles();
            importConfig.setLanguageMapping(mapLanguages(importConfig.getImportFileLanguages()));
            // Each layer type in the file is mapped to itself by its UUID.
            Map<String, MTLayerType> layerMap = new HashMap<>();
            for (MTLayerType layerType : importConfig.getImportFileLayerTypes()) {
                layerMap.put(layerType.getUUID(), layerType);
            }
            importConfig.setLayerTypeMapping(layerMap);
        } catch (Exception ex) {
            showFailure(owner, ex);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(owner, langBundle.getString("ImportServiceImpl.overwrite"),
                langBundle.getString("ImportServiceImpl.messageTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
        // Cancel or closing the dialog aborts. Only Yes and No continue, and Yes means existing
        // objects are overwritten.
        if (answer != JOptionPane.YES_OPTION && answer != JOptionPane.NO_OPTION) {
            return;
        }
        importConfig.setAlwaysOverwrite(answer == JOptionPane.YES_OPTION);
        // These three options are switched off for every import started from here.
        importConfig.setCreateRevisions(false);
        importConfig.setImportCopies(false);
        importConfig.setKeepUsersFromImportFile(false);
        ((Config) config).setImportConfig(importConfig);
        // The casts require config to come from this class's createConfig; any other ImportConfig
        // throws ClassCastException.
        runImport(owner, (Config) config, file);
    }

    /**
     * @return for each file language, the repository language of the same UUID, or else the
     * current language for the file's default language (or its first one if none is the default)
     */
    private static Map<String, MTLanguage> mapLanguages(List<MTLanguage> fileLanguages) {
        MTStore store = ExtensionFramework.getStore();
        Map<String, MTLanguage> languageMap = new HashMap<>();
        // The first file language is the fallback when no language is marked default. An empty
        // list gives null here and returns an empty map.
        MTLanguage toCurrent = fileLanguages.isEmpty() ? null : fileLanguages.get(0);
        for (MTLanguage fileLanguage : fileLanguages) {
            if (fileLanguage.isDefaultLanguage()) {
                toCurrent = fileLanguage;
            }
            for (MTLanguage language : store.getCurrentLanguages()) {
                if (language.getUUID().equals(fileLanguage.getUUID())) {
                    languageMap.put(fileLanguage.getUUID(), language);
                }
            }
        }
        // Example: the file has A (default) and B, and the repository has B. B maps to the
        // repository's B, and A, having no match, maps to the current language. A default language
        // that found a match keeps it.
        if (toCurrent != null && !languageMap.containsKey(toCurrent.getUUID())) {
            languageMap.put(toCurrent.getUUID(), store.getCurrentLanguage());
        }
        return languageMap;
    }

    /**
     * Runs the import in the background, showing its progress, and tells the user the result.
     */
    private void runImport(final Frame owner, final Config config, final File file) {
        // The range 0 to 100 matches the percent values the callback publishes.
        final ProgressMonitor monitor = new ProgressMonitor(owner, getTitle(), "", 0, 100);
        new SwingWorker<Void, Object[]>() {
            @Override
            protected Void doInBackground() throws Exception {
                importService.runImport(config.getImportConfig(), new MTImportCallback() {
                    @Override
                    public void update(String message, boolean indeterminate, int percent) {
                        // Indeterminate steps are shown as 0 percent. The message and the percent
                        // travel together in one array.
                        publish(new Object[] {message, indeterminate ? 0 : percent});
                    }

                    // Whether stored objects are overwritten was asked before the import, so a
                    // conflict that reaches the callback keeps the stored object.
                    @Override
                    public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type,
                            MergeDifferences<T> differences) {
                        return MTMerger.MergeResult.SKIPPED;
                    }
                });
                return null;
            }

            @Override
            protected void process(List<Object[]> chunks) {
                // Several updates can arrive together in one call, and only the newest is shown.
                Object[] last = chunks.get(chunks.size() - 1);
                monitor.setNote((String) last[0]);
                monitor.setProgress((Integer) last[1]);
            }

            @Override
            protected void done() {
                // Runs on the event thread once the background work has ended, whether it
                // succeeded or threw.
                monitor.close();
                // The Documents sidebar shows the documents the import brought.
                DocumentServiceListener.reloadSidebars();
                // get rethrows a background failure wrapped in an ExecutionException.
                try {
                    get();
                    JOptionPane.showMessageDialog(owner,
                            MessageFormat.format(langBundle.getString("ImportServiceImpl.done"), file.getPath()),
                            langBundle.getString("ImportServiceImpl.messageTitle"), JOptionPane.INFORMATION_MESSAGE);
                } catch (InterruptedException | ExecutionException ex) {
                    // Unwraps the exception so the message shows the service's own cause; an
                    // exception with no cause is shown as it is.
                    showFailure(owner, ex.getCause() != null ? ex.getCause() : ex);
                }
            }
        }.execute();
    }

    private static void showFailure(Frame owner, Throwable ex) {
        // Logged with a null message so the full stack trace goes to the log, while the user sees
        // only the short text.
        Logger.getLogger(ImportServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
        JOptionPane.showMessageDialog(owner,
                MessageFormat.format(langBundle.getString("ImportServiceImpl.failed"), ex.getLocalizedMessage()),
                langBundle.getString("ImportServiceImpl.messageTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * One import run: the configuration of the import service, made once the file is chosen.
     */
    static final class Config implements ImportConfig {

        /**
         * Null until showImportDialog has read the file; runImport only starts after it is set.
         */
        private MTImportConfig importConfig;

        void setImportConfig(MTImportConfig importConfig) {
            this.importConfig = importConfig;
        }

        MTImportConfig getImportConfig() {
            return importConfig;
        }
    }
}
