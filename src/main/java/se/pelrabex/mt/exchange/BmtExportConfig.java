/*
 * Collects the settings that a BmtExportService run reads: the target file, the removal-history
 * flag, the languages and the queries grouped by content type. The service casts its config to
 * this class, then calls getContent once for each type it writes.
 */
package se.pelrabex.mt.exchange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * What one export to a .bmt file holds: the file, the languages and, type by type, the queries
 * that select the content.
 */
public class BmtExportConfig implements MTExportConfig {

    private File exportFile;
    private boolean exportRemovalHistory;
    private final List<MTLanguage> languages = new ArrayList<>();
    /**
     * LinkedHashMap keeps types in first-added order, and each list keeps its queries in the order
     * they were added, repeats included.
     */
    private final Map<Class<?>, List<MTQuery>> content = new LinkedHashMap<>();

    @Override
    public void setExportFile(File file) {
        this.exportFile = file;
    }

    public File getExportFile() {
        return exportFile;
    }

    @Override
    public void setExportRemovalHistory(boolean exportRemovalHistory) {
        this.exportRemovalHistory = exportRemovalHistory;
    }

    public boolean isExportRemovalHistory() {
        return exportRemovalHistory;
    }

    @Override
    public void setLanguages(Collection<? extends MTLanguage> languages) {
        // Replaces rather than adds, so a second call discards the languages given by the first.
        this.languages.clear();
        this.languages.addAll(languages);
    }

    public List<MTLanguage> getLanguages() {
        return languages;
    }

    @Override
    public <T> void addContent(Class<T> type, MTQuery query) {
        content.computeIfAbsent(type, t -> new ArrayList<>()).add(query);
    }

    /**
     * @param type a content type
     * @return the queries added for that type, empty if none
     */
    public List<MTQuery> getContent(Class<?> type) {
        List<MTQuery> queries = content.get(type);
        // A type with no queries yields a fresh empty list that is not stored in the map, so
        // adding to it changes nothing here.
        return queries == null ? new ArrayList<>() : queries;
    }
}
