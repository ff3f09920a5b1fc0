package se.pelrabex.extensions.exportservice;

import java.io.File;
import java.util.Collection;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * What an export to an export file (.bmt) holds: the file, the languages and the content, added
 * type by type as queries on the workspace.
 */
public interface MTExportConfig {

    /**
     * @param file the export file to write
     */
    void setExportFile(File file);

    /**
     * @param exportRemovalHistory whether the history of removed objects is exported
     */
    void setExportRemovalHistory(boolean exportRemovalHistory);

    /**
     * @param languages the languages whose texts are exported
     */
    void setLanguages(Collection<? extends MTLanguage> languages);

    /**
     * Adds the objects of one type that a query selects.
     * @param <T> the type of the objects
     * @param type the type of the objects
     * @param query the query selecting them
     */
    <T> void addContent(Class<T> type, MTQuery query);
}
