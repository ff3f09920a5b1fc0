/*
 * Keeps one list's row fields in memory and writes them with Db.save when the list is saved, and
 * its titles through Texts. Setting a script runs the interpreter over it once with ScriptReader,
 * to learn the action object and result type. execute interprets the script again with
 * SqlGenerator, binds the workspace and action-object parameters, and maps the ids the first query
 * finds to ids, models, documents or symbols. save and remove tell the store's list listeners,
 * logging any listener's RuntimeException so the others still hear. An id of 0 marks a list that
 * is not stored.
 */
package se.pelrabex.mt.store;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.truemesh.squiggle.SelectQuery;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.event.ListChangeEvent;
import se.pelrabex.extensions.store.event.MTListListener;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;

/**
 * A list of a local repository: a script of the list language with its titles, columns and
 * flags, a row of {@code MT_LIST}. Its action object and result type are read from the script
 * when it is set; it runs as the SQL that {@link SqlGenerator} makes of the script.
 */
class DerbyList implements MTList {

    /**
     * Column ids are joined with newlines in COLUMN_IDS, so an id holding a newline would read
     * back as two ids.
     */
    private static final String COLUMN_SEPARATOR = "\n";

    private final DerbyStore s;
    private final String uuid;
    private final boolean isStatic;
    /**
     * 0 until the first save. save inserts a row while it is 0, and remove sets it back to 0.
     */
    private long id;
    private String script = "";
    private boolean uiGenerated;
    /**
     * These defaults stay until a script reads without errors.
     */
    private String actionObject = DataType.STATIC.name();
    private ResultType resultType = ResultType.SYMBOL;
    private List<String> columns = new ArrayList<String>();
    /**
     * Null for a stored list until titles() reads the titles; a new list starts with an empty map.
     */
    private Map<Long, String> titles;

    /**
     * A new list, not yet stored; it is edited in the graphical editor until it is edited as a
     * script.
     */
    DerbyList(DerbyStore s, boolean isStatic, String uuid) {
        this.s = s;
        this.isStatic = isStatic;
        this.uuid = uuid;
        this.titles = new HashMap<Long, String>();
        this.uiGenerated = true;
    }

    /**
     * A stored list, read from the current row.
     */
    DerbyList(DerbyStore s, ResultSet rs) throws SQLException {
        this.s = s;
        this.id = rs.getLong("ID");
        this.uuid = rs.getString("UUID");
        this.isStatic = rs.getInt("IS_STATIC") != 0;
        // A NULL script reads as the empty one, just as setScript stores null.
        this.script = rs.getString("SCRIPT") == null ? "" : rs.getString("SCRIPT");
        this.uiGenerated = rs.getInt("UI_GENERATED") != 0;
        String ao = rs.getString("ACTION_OBJECT");
        this.actionObject = ao == null ? DataType.STATIC.name() : ao;
        String rt = rs.getString("RESULT_TYPE");
        // The name that Db.bind stored is turned back with valueOf; NULL gives SYMBOL.
        this.resultType = rt == null ? ResultType.SYMBOL : ResultType.valueOf(rt);
        String cols = rs.getString("COLUMN_IDS");
        // An empty COLUMN_IDS means no columns; without this check, split would give one empty id.
        if (cols != null && !cols.isEmpty()) {
            columns.addAll(Arrays.asList(cols.split(COLUMN_SEPARATOR)));
        }
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * @return the title in the current language, else in the default language, else any
     */
    @Override
    public String getTitle() {
        return Texts.pick(s, titles(), Texts.id(s.getCurrentLanguage()));
    }

    @Override
    public void setTitle(String title) {
        setTitle(s.getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        // A null language is ignored rather than stored.
        if (language != null) {
            titles().put(language.getID(), title);
        }
    }

    private Map<Long, String> titles() {
        if (titles == null) {
            titles = Texts.read(s.db(), uuid, Texts.TITLE);
        }
        return titles;
    }

    @Override
    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public String getScript() {
        return script;
    }

    /**
     * Sets the script and, when it reads without errors, the action object and result type it
     * gives.
     */
    @Override
    public void setScript(String script) {
        // The script is kept before it is read, so it stays set even when reading fails; the
        // action object and result type then keep their old values.
        this.script = script == null ? "" : script;
        ScriptReader reader = new ScriptReader();
        TppInterpreter interpreter = new TppInterpreter(this.script);
        interpreter.interpret(reader);
        if (!interpreter.hasErrors()) {
            actionObject = interpreter.getActionObject().name();
            // When the script has no top-level filter, the reader's resultType stays null, which
            // gives SYMBOL.
            resultType = reader.resultType == null ? ResultType.SYMBOL : reader.resultType;
        }
    }

    /**
     * @return true when the script reads and turns into SQL without errors
     */
    @Override
    public boolean isCompilable() {
        TppInterpreter interpreter = new TppInterpreter(script);
        try {
            // Only an InterpretationException or the errors the interpreter collects count; the
            // SQL that is made is not run.
            interpreter.interpret(new SqlGenerator());
        } catch (InterpretationException ex) {
            return false;
        }
        return !interpreter.hasErrors();
    }

    @Override
    public boolean isUIGenerated() {
        return uiGenerated;
    }

    @Override
    public void setUIGenerated(boolean uiGenerated) {
        this.uiGenerated = uiGenerated;
    }

    @Override
    public boolean isStatic() {
        return isStatic;
    }

    /**
     * @return {@code STATIC}, {@code SELECTION@MODEL} or the id of the symbol type the list is run
     *         for, in upper case
     */
    @Override
    public String getActionObject() {
        return actionObject;
    }

    /**
     * @return a copy of the column ids
     */
    @Override
    public List<String> getColumns() {
        return new ArrayList<String>(columns);
    }

    @Override
    public void setColumns(List<String> columns) {
        // Copied, so later changes to the caller's list do not reach this one.
        this.columns = new ArrayList<String>(columns);
    }

    /**
     * Runs the list in the current workspace.
     *
     * @param resultClass {@code Long.class} for the ids, else a class the list's objects (symbols,
     *                    models or documents, by its result type) are instances of
     * @param parameters  the id of the object the list is run for, if any
     * @throws MTAccessException when the script can't be run
     */
    @Override
    public <T> MTIterator<T> execute(Class<T> resultClass, String... parameters) {
        TppInterpreter interpreter = new TppInterpreter(script);
        SqlGenerator generator = new SqlGenerator();
        List<SelectQuery> queries;
        try {
            queries = interpreter.interpret(generator);
        } catch (InterpretationException ex) {
            throw new MTAccessException(ex.getMessage(), ex);
        }
        if (interpreter.hasErrors()) {
            throw new MTAccessException(interpreter.getErrorsAsString());
        }
        Long actionObjectID = null;
        if (parameters.length > 0 && parameters[0] != null && !parameters[0].trim().isEmpty()) {
            // The first parameter, trimmed, must be a whole number, or Long.valueOf throws
            // NumberFormatException. A missing, null or blank one leaves the action object null.
            actionObjectID = Long.valueOf(parameters[0].trim());
        }
        List<Object> values = new ArrayList<Object>();
        // The generator's parameters come in the order of the marks in its SQL. The two
        // placeholders are swapped for the workspace id and the action object id; any other value
        // passes through as it is.
        for (Object p : generator.getParameters()) {
            if (p == SqlGenerator.Parameter.WORKSPACE) {
                // With no workspace open, the parameter is bound as NULL.
                values.add(s.ws() == null ? null : s.ws().getID());
            } else if (p == SqlGenerator.Parameter.ACTION_OBJECT) {
                values.add(actionObjectID);
            } else {
                values.add(p);
            }
        }
        // Only the first query the generator makes is run, and its first column is read as the
        // ids.
        List<Long> ids = s.db().ids(queries.get(0).toString(), values.toArray());
        if (resultClass == Long.class) {
            // Long.class gets the ids themselves, whatever the result type is.
            return new ListIteratorImpl<T>(ids, i -> resultClass.cast(i));
        }
        switch (resultType) {
            case MODEL:
                return new ListIteratorImpl<T>(ids, i -> resultClass.cast(ModelImpl.byId(s, i)));
            case DOCUMENT:
                // Each document id is loaded on its own, through a one-element list.
                return new ListIteratorImpl<T>(ids, i -> resultClass.cast(DocumentImpl.load(s, List.of(i)).get(0)));
            default:
                return new ListIteratorImpl<T>(ids, i -> resultClass.cast(SymbolImpl.byId(s, i)));
        }
    }

    /**
     * Stores the list with its titles and tells the list listeners it was added or changed.
     */
    @Override
    public void save() {
        Db db = s.db();
        // Taken before save gives a new list its id, so that listAdded can be told from
        // listChanged.
        boolean added = id == 0;
        id = db.save("MT_LIST", new String[]{"UUID", "IS_STATIC", "RESULT_TYPE", "ACTION_OBJECT", "SCRIPT",
            "UI_GENERATED", "COLUMN_IDS"}, new Object[]{uuid, isStatic, resultType, actionObject, script,
            uiGenerated, String.join(COLUMN_SEPARATOR, columns)}, id);
        // titles() reads the stored titles first if none are loaded, so they are written back in
        // full.
        Texts.write(db, uuid, Texts.TITLE, titles());
        for (MTListListener l : s.listListeners()) {
            try {
                if (added) {
                    l.listAdded(this, s.getCurrentRepository());
                } else {
                    l.listChanged(this, new ListChangeEvent());
                }
            } catch (RuntimeException ex) {
                // A failing listener is logged, and the remaining listeners are still called.
                Logger.getLogger(DerbyList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Removes the stored list and its titles and tells the list listeners; a list never saved is
     * only forgotten.
     */
    @Override
    public void remove() {
        if (id == 0) {
            return;
        }
        Db db = s.db();
        db.update("DELETE FROM MT_LIST WHERE ID = ?", id);
        // Only the title texts under the UUID are deleted with the row.
        db.update("DELETE FROM MT_TEXT WHERE OBJECT_UUID = ? AND FIELD = ?", uuid, Texts.TITLE);
        // Back to 0, so saving the same object again inserts a new row and fires listAdded.
        id = 0;
        for (MTListListener l : s.listListeners()) {
            try {
                l.listRemoved(this, s.getCurrentRepository());
            } catch (RuntimeException ex) {
                Logger.getLogger(DerbyList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Lists are the same when their UUIDs are.
     */
    @Override
    public boolean equals(Object o) {
        // Only the UUID counts, so a new list and a stored list later read with the same UUID are
        // equal; hashCode agrees.
        return o instanceof DerbyList && ((DerbyList) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }

    /**
     * Reads the kind of object the first filter of a script selects.
     */
    private static class ScriptReader extends GeneratorAdapter {

        private ResultType resultType;

        @Override
        public void generate(Stack<Object> results, SequenceExpression exp) {
            // The first filter that is not a subsequence decides; once resultType is set, later
            // expressions change nothing.
            if (resultType == null && !exp.isSubsequence()) {
                if (exp.getType().isModel()) {
                    resultType = ResultType.MODEL;
                } else if (exp.getType().isDocument()) {
                    resultType = ResultType.DOCUMENT;
                } else {
                    resultType = ResultType.SYMBOL;
                }
            }
        }
    }
}
