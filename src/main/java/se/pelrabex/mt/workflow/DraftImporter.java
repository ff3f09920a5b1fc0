/*
 * Turns drafts held on the server into regular models, or sends them back to draft state.
 * connectToRepository opens a connection and loads the sorted user list that getUsers returns, so
 * it has to run before getUsers gives anything but null, and dispose closes that connection.
 * importDraft writes a draft's export bytes to a temporary file, imports them as new copies and,
 * through the import callback, stamps each created model with the chosen type, title, maintainer
 * and reviewer before archiving the draft under the given code. rejectDraft works on the local
 * copy of the model found by UUID in the current workspace.
 */
package se.pelrabex.mt.workflow;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.MTImportCallback;
import se.pelrabex.extensions.importservice.MTImportConfig;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.DisabledUserException;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MessageServiceException;
import se.pelrabex.extensions.store.connection.VersionException;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;

/**
 * Service for processing draft models downloaded from the server.
 */
public class DraftImporter {
    
    /**
     * Set by connectToRepository and closed by dispose; null until the first connect.
     */
    private MTRepositoryConnection repoConnection;
    /**
     * Users of the connected repository sorted by name; null before connecting and after dispose.
     */
    private List<MTUserHeader> users;

    /**
     * Connect to repository for draft.
     * @param repo the repository to connect to
     * @param workspace the workspace to use, or null
     */
    public void connectToRepository(MTRepository repo, MTWorkspaceHeader workspace) throws IOException, VersionException, DisabledUserException, MessageServiceException {
        // Without a workspace the connection is opened with whatever workspace it defaults to.
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        repoConnection = factory.connectToServerRepository(repo);
        if (workspace != null) {
            repoConnection.setWorkspaceID(workspace.getID());
        }
        repoConnection.open();
        users = repo.findUserHeaders();
        // Sort user headers in last and first name order
        Collections.sort(users, (a,b) -> {
            // Case-insensitive order by last name, with first name breaking ties; e.g. "de Vries,
            // Anna" sorts before "De Vries, Bo".
            int result = a.getLastName().compareToIgnoreCase(b.getLastName());
            return result == 0 ? a.getFirstName().compareToIgnoreCase(b.getFirstName()) : result;
        });
    }
    
    /**
     * Reject draft and reset it to draft state.
     */
    public void rejectDraft(Draft draft, String message) throws IOException, VersionException, DisabledUserException, MessageServiceException,
        MTRemoteChangeException {
        MTStore store = ExtensionFramework.getService(MTStore.class);
        MTConnectionFactory factory = ExtensionFramework.getService(MTConnectionFactory.class);
        // Create temporary connection to the lite repository
        MTRepository liteRepo = store.getServer().findLiteRepository();
        // A separate connection to the lite repository is opened for this call and closed at the
        // end, independent of repoConnection.
        MTRepositoryConnection conn = factory.connectToServerRepository(liteRepo);
        conn.open();
        // The model is looked up by the draft's UUID; if it is not in the current workspace
        // nothing is changed.
        MTModel model = store.getCurrentWorkspace().findModel(draft.getUuid());
        if (model != null) {
            // The state is saved before the revision operation so the operation sees the draft
            // state.
            model.setWorkflowState(WorkflowState.DRAFT);
            model.save();
            MTRevisionOperation op = model.changeRevision();
            // The revision is performed with the rejection message only when the operation holds
            // locks.
            if (op.hasLocks()) {
                op.performOperation(message);
            }
        }
        conn.close();
    }
    
    public void dispose() {
        // Users are cleared only when an open connection was closed here.
        if (repoConnection != null && repoConnection.isOpen()) {
            repoConnection.close();
            users = null;
        }
    }
    
    /**
     * Returns every model type from any model extension whose defining extension has the same UUID
     * as the given type's, sorted case-insensitively by name in a new mutable list.
     */
    public List<ModelType> getAllowedModelTypes(ModelType modelType) {
        UUID extensionUUID = modelType.definedBy().getUUID();
        return ExtensionFramework.getServices(ModelExtension.class).stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .filter(t -> t.definedBy().getUUID().equals(extensionUUID))
                .sorted((a,b) -> a.getName().compareToIgnoreCase(b.getName()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * @return list of users available on the repository
     */
    public List<MTUserHeader> getUsers() {
        // Returns the shared list itself, not a copy.
        return users;
    }
    
    /**
     * Imports the draft's export data as new models in the current store, then archives the draft
     * on the server; any failure is rethrown unchecked.
     */
    public void importDraft(Draft draft, String code, ModelType modelType, String title, MTUserHeader maintainer, MTUserHeader reviewer) {
        try {
            // The import service reads from a file, so the export bytes are copied into a
            // temporary file first.
            Path tmpFile = Files.createTempFile("draft-import", ".bmt");
            Files.copy(new ByteArrayInputStream(draft.getExportData()), tmpFile, StandardCopyOption.REPLACE_EXISTING);
            MTStore store = ExtensionFramework.getStore();
            MTImportService importService = ExtensionFramework.getService(MTImportService.class);
            MTImportConfig config = importService.createConfig(tmpFile.toFile());
            // Imported content is taken as copies, without overwriting or creating revisions, and
            // keeps the users recorded in the export.
            config.setAlwaysOverwrite(false);
            config.setCreateRevisions(false);
            config.setImportCopies(true);
            config.setKeepUsersFromImportFile(true);
            config.setLayerTypeMapping(new HashMap<>());
            Map<String,MTLanguage> languageMapping = new HashMap<>();
            // Only the first language in the export file is mapped, onto the current language; a
            // file with no languages makes get(0) throw, which ends the import before anything is
            // archived.
            languageMapping.put(
                    config.getImportFileLanguages().get(0).getUUID(), 
                    store.getCurrentLanguage());
            config.setLanguageMapping(languageMapping);
            // runImport is given a callback that ignores progress updates, skips every conflict
            // and adjusts each created model; the draft is archived only after runImport returns
            // without an exception.
            importService.runImport(config, new MTImportCallback() {
                @Override
                public void update(String message,boolean indeterminate,int percent) {
                }

                @Override
                public <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences) {
                    // The import will create new models only, thus no conflicts will occur
                    return MTMerger.MergeResult.SKIPPED;
                }

                @Override
                public <T> void entityCreated(Class<T> type, T entity) {
                    // Only created models are changed; other created entities are left as
                    // imported.
                    if (entity instanceof MTModel) {
                        MTModel model = (MTModel)entity;
                        model.setType(modelType);
                        // Always set all titles to model title
                        store.getCurrentLanguages().stream()
                                .forEach(language -> model.setTitle(language, title));
                        // If maintainer is set do not overwrite with importing user - set 
                        // user provided by protocol data
                        if (maintainer != null) {
                            // A given maintainer replaces the maintainers set with just that one
                            // user; with null the imported maintainers stay.
                            Set<MTUserHeader> maintainers = new HashSet<>();
                            maintainers.add(maintainer);
                            model.setMaintainers(maintainers);
                        }
                        if (reviewer != null) {
                            model.setReviewer(reviewer);
                        }
                        // Each adjusted model is saved at once; a remote change conflict escapes
                        // as an unchecked exception and aborts the import.
                        try {
                            model.save();
                        } catch (MTRemoteChangeException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            });
            // Archive the uploaded draft on the server
            store.getServer().archiveDraft(draft.getId(), code);
            
        } catch (Exception ex) {
            // Any exception here, including from the archive call, is wrapped so callers see a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }
}
