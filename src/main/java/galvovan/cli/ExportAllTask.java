/*
 * Registers a command-line task with id export-all that exports the whole current workspace to one
 * file. It reads the output path through the adapter that CommandLineInterface passes in, gets an
 * export config from the export service, and adds every item of fourteen content kinds. It then
 * runs the export, leaving out removal history and using the store's current languages.
 */
package galvovan.cli;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;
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

/**
 * This task requires the output option, the file the repository content is exported to.
 */
public class ExportAllTask implements CommandLineTask {

  @Override
  public String getId() {
    // Compared with the -ex value, so "-ex export-all" selects this task.
    return "export-all";
  }

  @Override
  public void run(CommandLine cl) {

    // Returns quietly instead of throwing, so CommandLineInterface still exits with status 0.
    if ( !cl.hasOption("output") ) {
      System.out.println("No output path specified.");
      return;
    }

    MTStore store = ExtensionFramework.getStore();
    MTExportService exportService = ExtensionFramework.getService(MTExportService.class);
    // A missing export service is also reported without an exception.
    if ( exportService == null ) {
      System.out.println("The export service has not been registered.");
      return;
    }
    MTExportConfig config = exportService.createConfig();
    config.setExportFile(new File(cl.getOptionValue("output")));
    config.setExportRemovalHistory(false);
    config.setLanguages(store.getCurrentLanguages());

    // Each query selects all items of one kind from the current workspace. Every kind is
    // registered in the config before runExport reads it.
    MTWorkspace ws = store.getCurrentWorkspace();
    config.addContent(MTVariable.class, ws.createQuery().variables().selectAll());
    config.addContent(MTImage.class, ws.createQuery().images().selectAll());
    config.addContent(MTTimestamp.class, ws.createQuery().timestamps().selectAll());
    config.addContent(MTColorScheme.class, ws.createQuery().colorSchemes().selectAll());
    config.addContent(MutablePublishProfile.class, ws.createQuery().publishProfiles().selectAll());
    config.addContent(MTCompleteSymbol.class, ws.createQuery().symbols().selectAll());
    config.addContent(MTDocument.class, ws.createQuery().documents().selectAll());
    config.addContent(MTDocumentType.class, ws.createQuery().documentTypes().selectAll());
    config.addContent(MTCompleteModel.class, ws.createQuery().models().selectAll());
    config.addContent(MTList.class, ws.createQuery().lists().selectAll());
    config.addContent(MTCategory.class, ws.createQuery().categories().selectAll());
    config.addContent(MTStatus.class, ws.createQuery().statuses().selectAll());
    config.addContent(MTLayerType.class, ws.createQuery().layerTypes().selectAll());
    config.addContent(MTAttributeType.class, ws.createQuery().attributeTypes().selectAll());
    
    try {
      
      System.out.println("Exporting repository content...");
      exportService.runExport(config);
      
    } catch (Exception ex) {
      // Export failures are logged at SEVERE level and not rethrown, so the command line still
      // reports success.
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
    }
  }

}
