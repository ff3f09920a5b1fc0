/*
 * Reads, writes and deletes the server's colour schemes as rows of MT_COLOR_SCHEME, leaving the
 * title and the text form of the colours to FileColorScheme.
 */
package se.pelrabex.mt.store;

import java.util.List;

/**
 * A colour scheme kept by a repository server ({@code MT_COLOR_SCHEME} of the server's database),
 * in the stored text form of a {@code .clr} file.
 */
class ServerColorScheme extends FileColorScheme {

    private final ServerConnection c;
    private long id;

    /**
     * @param id the id of the stored scheme, 0 for a new one
     */
    ServerColorScheme(ServerConnection c, long id, String title, String data) {
        // The base class gets nulls for its other arguments; id is kept here as well, because save
        // and remove change it.
        super(null, id, null);
        this.c = c;
        this.id = id;
        setTitle(title);
        // Null data, as createColorScheme passes, leaves the colour data unset.
        if (data != null) {
            setColorSchemeData(data);
        }
    }

    static List<ServerColorScheme> query(ServerConnection c, String where, Object... params) {
        return c.db().query("SELECT ID, TITLE, DATA FROM MT_COLOR_SCHEME" + (where == null ? "" : " WHERE " + where)
                + " ORDER BY TITLE", rs -> new ServerColorScheme(c, rs.getLong(1), rs.getString(2), rs.getString(3)),
                params);
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public void remove() {
        c.db().update("DELETE FROM MT_COLOR_SCHEME WHERE ID = ?", id);
        // An id of 0 marks the scheme as not stored, as for a new one.
        id = 0;
    }

    @Override
    public void save() {
        id = c.db().save("MT_COLOR_SCHEME", new String[] {"TITLE", "DATA"},
                new Object[] {getTitle(), getColorSchemeData()}, id);
    }
}
