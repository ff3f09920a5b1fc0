/*
 * Exports only the model on the selected binder page. It finds that model, asks for a target file,
 * and fills the MTExportConfig wrapped in the Config made by createConfig with the file, the
 * current languages and a one-model query. It then hands the config to
 * ExportServiceImpl.runExport. showExportDialog casts its config to ExportServiceImpl.Config
 * without a check, so it must receive one made by createConfig.
 */
package se.pelrabex.mt.exp;

import java.awt.Frame;
import java.io.File;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/**
 * The File &gt; Export entry that writes the model of the page shown to an export file (.bmt),
 * with the symbols and layer types it uses, through the export service of the export module.
 */
public class ExportCurrentImpl implements ExportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTExportService exportService;

    /**
     * @param exportService the service that writes the export file
     */
    public ExportCurrentImpl(MTExportService exportService) {
        this.exportService = exportService;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("ExportCurrentImpl.title");
    }

    @Override
    public ExportConfig createConfig() {
        // Wraps the export service's own config so showExportDialog can cast it back and reach
        // that config.
        return new ExportServiceImpl.Config(exportService.createConfig());
    }

    @Override
    public void showExportDialog(Frame owner, ExportConfig config) {
        MTModelHeader model = null;
        Binder binder = ExtensionFramework.getService(Binder.class);
        // If there is no Binder service, no selected page, or the page shows something other than
        // a model header, model stays null and the user only gets an information message.
        if (binder != null) {
            Page page = binder.getSelectedPage();
            if (page != null && page.getContent() instanceof MTModelHeader) {
                model = (MTModelHeader) page.getContent();
            }
        }
        if (model == null) {
            JOptionPane.showMessageDialog(owner, langBundle.getString("ExportCurrentImpl.noModel"),
                    langBundle.getString("ExportServiceImpl.messageTitle"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The file is asked for only after a model is known; cancelling leaves the config
        // untouched.
        File file = ExportServiceImpl.selectExportFile(owner);
        if (file == null) {
            return;
        }
        MTStore store = ExtensionFramework.getStore();
        MTExportConfig exportConfig = ((ExportServiceImpl.Config) config).getExportConfig();
        exportConfig.setExportFile(file);
        // This export always leaves out the removal history.
        exportConfig.setExportRemovalHistory(false);
        exportConfig.setLanguages(store.getCurrentLanguages());
        // Only the selected model's id goes into the query. Nothing else is added as content here,
        // so anything more in the file depends on the export service.
        exportConfig.addContent(MTCompleteModel.class,
                store.getCurrentWorkspace().createQuery().models().select(Collections.singletonList(model.getID())));
        ExportServiceImpl.runExport(owner, exportService, exportConfig, file);
    }
}
