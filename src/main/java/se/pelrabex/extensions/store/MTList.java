/*
 * An editable stored list: a query script with titles per language, columns, the kind of object it
 * starts from, and whether it is static or a relation list. execute runs the script and returns an
 * MTIterator of the requested result class, with the list's parameters passed as strings. save
 * stores edits and remove deletes the list.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A list of the repository: a stored query script with its settings.
 */
public interface MTList extends MTListHeader {

    void setTitle(String title);

    void setTitle(MTLanguage language, String title);

    /**
     * @return the script in the list language
     */
    String getScript();

    /**
     * isCompilable tells whether the new script can be compiled; save stores it.
     */
    void setScript(String script);

    /**
     * @return true if the script can be compiled
     */
    boolean isCompilable();

    /**
     * @return true if the script was written by the list editor, false if typed by a user
     */
    boolean isUIGenerated();

    void setUIGenerated(boolean uiGenerated);

    /**
     * @return true if the list is shown in the list sidebar, false for a relation list
     */
    boolean isStatic();

    /**
     * @return the kind of object the list starts from, such as {@code "SELECTION@MODEL"}
     */
    String getActionObject();

    /**
     * @return the ids of the columns the results are shown with
     */
    List<String> getColumns();

    /**
     * Column ids are plain strings; the change is stored by save.
     */
    void setColumns(List<String> columns);

    /**
     * Runs the list.
     *
     * @param resultClass the class of the objects to return
     * @param parameters the values of the list's parameters, such as the id of the action object
     */
    <T> MTIterator<T> execute(Class<T> resultClass, String... parameters);

    void save();

    void remove();
}
