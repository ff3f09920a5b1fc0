/*
 * Runs every statement of the store through one JDBC connection, preparing each one with ? marks
 * and binding the values in order. insert, update and query do the database work. first, ids,
 * string and number read single values through query, while save and copy build INSERT or UPDATE
 * text from column names and call insert or update. bind fixes how Java values are stored
 * (booleans as 1 or 0, Dates as Timestamps, enums by name), and the readers elsewhere turn them
 * back the same way. Only runUnsafe reports a failure as data instead of throwing.
 */
package se.pelrabex.mt.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import se.pelrabex.extensions.store.MTAccessException;

/**
 * The one helper for the store's JDBC work on a repository database: statements with their
 * values as parameters, inserts that return the generated id, and queries mapped row by row.
 * SQL failures become {@link MTAccessException}s. The store's queue and the program's threads
 * share the one connection, so statements run one at a time: in auto-commit mode a statement of
 * another thread, run between an insert and the reading of its generated key, leaves the key
 * unread (the row then stays without its id and is inserted again when next stored).
 * A connection of Derby's network client is not to be used by several threads at once either.
 */
public class Db {

    /**
     * Turns the current row of a result set into an object.
     */
    public interface RowMapper<T> {
        /**
         * Called once for each row, with the cursor already on that row.
         */
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The one connection that all statements share; Db itself has no call that closes it.
     */
    private final Connection connection;

    public Db(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs an insert and returns the id the database generated for the new row.
     */
    public synchronized long insert(String sql, Object... params) {
        // RETURN_GENERATED_KEYS makes the driver keep the generated value of the new row for
        // getGeneratedKeys.
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                // Gives 0 when the driver returns no key; save and copy then report 0 as the id.
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException ex) {
            // The SQL text goes with the cause, so the failing statement can be identified.
            throw new MTAccessException(sql, ex);
        }
    }

    /**
     * Runs an insert, update or delete and returns the number of rows it affected.
     */
    public synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new MTAccessException(sql, ex);
        }
    }

    public synchronized <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            List<T> result = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(mapper.map(rs));
                }
            }
            return result;
        } catch (SQLException ex) {
            throw new MTAccessException(sql, ex);
        }
    }

    /**
     * @return the first row mapped, or null when the query finds none
     */
    public <T> T first(String sql, RowMapper<T> mapper, Object... params) {
        // All rows are read and mapped before the first is taken.
        List<T> rows = query(sql, mapper, params);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return the ids (the first column) of the rows the query finds
     */
    public List<Long> ids(String sql, Object... params) {
        return query(sql, rs -> rs.getLong(1), params);
    }

    /**
     * @return the first column of the first row as a string, or null
     */
    public String string(String sql, Object... params) {
        return first(sql, rs -> rs.getString(1), params);
    }

    /**
     * @return the first column of the first row as a number, or 0 when there is no row
     */
    public long number(String sql, Object... params) {
        Long n = first(sql, rs -> rs.getLong(1), params);
        // A missing row gives 0, and so does a NULL value, since getLong reads NULL as 0.
        return n == null ? 0 : n;
    }

    /**
     * Stores a row: inserts it when its id is 0, else updates the row of that id.
     *
     * @return the id of the row
     */
    public long save(String table, String[] columns, Object[] values, long id) {
        if (id == 0) {
            return insert("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + marks(columns.length) + ")", values);
        }
        // The id becomes the last parameter, after the column values, to match the WHERE clause.
        Object[] params = java.util.Arrays.copyOf(values, values.length + 1);
        params[values.length] = id;
        // Joining with " = ?, " and ending with " = ?" gives, for columns A and B, "SET A = ?, B =
        // ? WHERE ID = ?".
        update("UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE ID = ?", params);
        return id;
    }

    /**
     * Copies the rows of a table where a column holds a value, each with the changes a function
     * makes to its values by column; an ID column is left for the database to number.
     *
     * @return the ids of the new rows by the ids of the rows copied, when the table has an ID
     */
    public synchronized Map<Long, Long> copy(String table, String column, Object value,
            Consumer<Map<String, Object>> change) {
        // The lock on the Db is held for the whole copy, so no other thread's statement runs
        // between the select and the inserts; the nested synchronized calls re-enter the same
        // lock. Each row becomes a map of column name to value in column order, so the insert
        // below lists columns and values in matching order.
        List<Map<String, Object>> rows = query("SELECT * FROM " + table + " WHERE " + column + " = ?", rs -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
            }
            return row;
        }, value);
        Map<Long, Long> ids = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // The ID is taken out so the database numbers the new row. remove gives null when the
            // table has no ID column or the value is NULL.
            Long id = (Long) row.remove("ID");
            // change may replace any value, as DataObjectImpl does with UUID and OBJECT_UUID.
            change.accept(row);
            String sql = "INSERT INTO " + table + " (" + String.join(", ", row.keySet()) + ") VALUES ("
                    + marks(row.size()) + ")";
            // Rows without an id need no generated key, so a plain update runs them.
            if (id == null) {
                update(sql, row.values().toArray());
            } else {
                // New ids are kept under the old ones; keepRevision uses this to find its copy.
                ids.put(id, insert(sql, row.values().toArray()));
            }
        }
        return ids;
    }

    /**
     * Runs SQL as typed by a user, in the result shapes of {@code MTStore.runUnsafeSQL}.
     */
    public synchronized List<Object> runUnsafe(String sql) {
        List<Object> result = new ArrayList<>();
        try (Statement st = connection.createStatement()) {
            // execute returns true when the statement produced a result set; otherwise there is an
            // update count.
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<Object> columns = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        columns.add(md.getColumnLabel(i));
                    }
                    // The first element is the list of column labels, and each following element
                    // is one row's values.
                    result.add(columns);
                    while (rs.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.add(rs.getObject(i));
                        }
                        result.add(row);
                    }
                }
            } else {
                // A statement without results gives a list holding only its update count.
                result.add(st.getUpdateCount());
            }
        } catch (SQLException ex) {
            // On failure any partial result is dropped, and the list holds only the error message.
            result.clear();
            result.add(ex.getMessage());
        }
        return result;
    }

    /**
     * Runs a script of statements separated by semicolons at line ends; lines starting with
     * {@code --} are comments.
     */
    public void runScript(String script) {
        StringBuilder sb = new StringBuilder();
        // A statement ends at a line whose trimmed text ends with a semicolon, so a semicolon
        // inside a line does not split it.
        for (String line : script.split("\r?\n")) {
            // Only whole comment lines are skipped; "--" after code on a line is passed to the
            // database.
            if (line.trim().startsWith("--")) {
                continue;
            }
            sb.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                String sql = sb.toString().trim();
                // The trailing semicolon is cut off before the statement runs. Text after the last
                // such line is never run.
                update(sql.substring(0, sql.length() - 1));
                sb.setLength(0);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p == null) {
                // setNull needs a SQL type, which is taken from the statement's parameter metadata
                // for that position.
                ps.setNull(i + 1, ps.getParameterMetaData().getParameterType(i + 1));
            } else if (p instanceof Boolean) {
                // Booleans are stored as 1 or 0, which the readers turn back with != 0.
                ps.setInt(i + 1, ((Boolean) p) ? 1 : 0);
            } else if (p instanceof Date && !(p instanceof Timestamp)) {
                // Plain Dates become Timestamps so the time of day is kept; a Timestamp goes to
                // setObject unchanged.
                ps.setTimestamp(i + 1, new Timestamp(((Date) p).getTime()));
            } else if (p instanceof Enum) {
                // Enums are stored by name, which the readers turn back with valueOf.
                ps.setString(i + 1, ((Enum<?>) p).name());
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }

    /**
     * @return the constants a column names, comma-separated; none for null or ""
     */
    static <E extends Enum<E>> EnumSet<E> enums(Class<E> type, String names) {
        EnumSet<E> set = EnumSet.noneOf(type);
        if (names != null && !names.isEmpty()) {
            for (String name : names.split(",")) {
                // Enum.valueOf throws IllegalArgumentException for a name that matches no constant
                // exactly, surrounding spaces included.
                set.add(Enum.valueOf(type, name));
            }
        }
        return set;
    }

    /**
     * @return the names of the constants, comma-separated, as a column keeps them
     */
    static String names(Set<? extends Enum<?>> constants) {
        StringBuilder sb = new StringBuilder();
        for (Enum<?> c : constants) {
            // The comma goes before every name but the first, so A and B give "A,B". An empty set
            // gives "", which enums reads back as no constants.
            sb.append(sb.length() == 0 ? "" : ",").append(c.name());
        }
        return sb.toString();
    }

    /**
     * @return the parameter marks for a number of values: "?,?,?"
     */
    public static String marks(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        // With no values the text is NULL rather than an empty list of marks.
        return sb.length() == 0 ? "NULL" : sb.toString();
    }
}
