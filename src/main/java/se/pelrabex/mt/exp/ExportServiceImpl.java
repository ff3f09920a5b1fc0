/*
 * Exports everything in the current workspace. showExportDialog asks for a .bmt file and fills the
 * MTExportConfig held by the Config from createConfig with the file, the current languages and a
 * selectAll query for each content type. It then runs the export in the background.
 * selectExportFile and runExport are shared with ExportCurrentImpl, which differs only in the
 * content it adds. The config passed to showExportDialog must be a Config, because it is cast
 * without a check.
 */
package se.pelrabex.mt.exp;

import java.awt.Frame;
import java.io.File;
import java.util.ResourceBundle;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCategory;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStatus;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.ui.UISwingUtils;

/**
 * The File &gt; Export entry that writes the whole content of the current workspace to an export
 * file (.bmt) through the export service of the export module.
 */
public class ExportServiceImpl implements ExportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** The ending of export files. */
    static final String EXTENSION = ".bmt";

    private final MTExportService exportService;

    /**
     * @param exportService the service that writes the export file
     */
    public ExportServiceImpl(MTExportService exportService) {
        this.exportService = exportService;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("ExportServiceImpl.title");
    }

    @Override
    public ExportConfig createConfig() {
        return new Config(exportService.createConfig());
    }

    @Override
    public void showExportDialog(Frame owner, ExportConfig config) {
        // The file is chosen first; if the user cancels, nothing in the config is set.
        File file = selectExportFile(owner);
        if (file == null) {
            return;
        }
        MTStore store = ExtensionFramework.getStore();
        MTWorkspace ws = store.getCurrentWorkspace();
        MTExportConfig exportConfig = ((Config) config).getExportConfig();
        exportConfig.setExportFile(file);
        // This export always leaves out the removal history.
        exportConfig.setExportRemovalHistory(false);
        exportConfig.setLanguages(store.getCurrentLanguages());
        // Fourteen content types are added, each through its own fresh query from the workspace. A
        // type left out of this list is not written by this entry.
        exportConfig.addContent(MTVariable.class, ws.createQuery().variables().selectAll());
        exportConfig.addContent(MTImage.class, ws.createQuery().images().selectAll());
        exportConfig.addContent(MTTimestamp.class, ws.createQuery().timestamps().selectAll());
        exportConfig.addContent(MTColorScheme.class, ws.createQuery().colorSchemes().selectAll());
        exportConfig.addContent(MutablePublishProfile.class, ws.createQuery().publishProfiles().selectAll());
        exportConfig.addContent(MTCompleteSymbol.class, ws.createQuery().symbols().selectAll());
        exportConfig.addContent(MTDocument.class, ws.createQuery().documents().selectAll());
        exportConfig.addContent(MTDocumentType.class, ws.createQuery().documentTypes().selectAll());
        exportConfig.addContent(MTCompleteModel.class, ws.createQuery().models().selectAll());
        exportConfig.addContent(MTList.class, ws.createQuery().lists().selectAll());
        exportConfig.addContent(MTCategory.class, ws.createQuery().categories().selectAll());
        exportConfig.addContent(MTStatus.class, ws.createQuery().statuses().selectAll());
        exportConfig.addContent(MTLayerType.class, ws.createQuery().layerTypes().selectAll());
        exportConfig.addContent(MTAttributeType.class, ws.createQuery().attributeTypes().selectAll());
        runExport(owner, exportService, exportConfig, file);
    }

    /**
     * Asks for the file to export to; a name without the .bmt ending gets it.
     * @param owner the owner of the file chooser
     * @return the chosen file, or null if the user cancelled
     */
    static File selectExportFile(Frame owner) {
        File file = UISwingUtils.selectFile(owner, 1, null, langBundle.getString("ExportServiceImpl.chooseFile"),
                null, langBundle.getString("ExportServiceImpl.fileType"), new String[] {EXTENSION});
        // The check ignores case, so "Plan.BMT" is kept as it is, while "plan" becomes "plan.bmt"
        // in the same folder.
        if (file != null && !file.getName().toLowerCase().endsWith(EXTENSION)) {
            file = new File(file.getParentFile(), file.getName() + EXTENSION);
        }
        return file;
    }

    /**
     * Writes the export file in the background and tells the user the result.
     * @param owner the owner of the message
     * @param exportService the service that writes the file
     * @param exportConfig what the file holds
     * @param file the export file
     */
    static void runExport(Frame owner, MTExportService exportService, MTExportConfig exportConfig, File file) {
        // The lambda given to UISwingUtils.writeInBackground does the export; it returns null
        // because it has no result to pass on. The message title and the done and failed texts go
        // along for the user message.
        UISwingUtils.writeInBackground(owner, file, () -> {
            exportService.runExport(exportConfig);
            return null;
        }, langBundle.getString("ExportServiceImpl.messageTitle"), langBundle.getString("ExportServiceImpl.done"),
                langBundle.getString("ExportServiceImpl.failed"));
    }

    /**
     * One export run: the configuration of the export service, filled in by the dialog.
     */
    static final class Config implements ExportConfig {

        /**
         * Set once at construction. showExportDialog fills this same MTExportConfig, and the
         * export service then writes from it.
         */
        private final MTExportConfig exportConfig;

        Config(MTExportConfig exportConfig) {
            this.exportConfig = exportConfig;
        }

        /**
         * Package private, so only the export entries of this package reach the wrapped config.
         */
        MTExportConfig getExportConfig() {
            return exportConfig;
        }
    }
}
