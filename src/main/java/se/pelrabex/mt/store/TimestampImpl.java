/*
 * Holds one MT_TIMESTAMP row in memory. all loads every row ordered by time, and the setters
 * change only the in-memory title and time. save writes all four columns back through Db.save and
 * keeps the id it returns.
 */
package se.pelrabex.mt.store;

import java.util.Date;
import java.util.List;
import se.pelrabex.extensions.store.MTTimestamp;

/**
 * A named point in time of the repository, such as when an import was made.
 */
class TimestampImpl implements MTTimestamp {

    private final DerbyStore s;
    /**
     * The row id; save replaces it with the value Db.save returns, so a new timestamp learns its
     * id on its first save.
     */
    long id;
    private final String uuid;
    private final String kind;
    private String title;
    private Date time;

    TimestampImpl(DerbyStore s, long id, String uuid, String kind, String title, Date time) {
        this.s = s;
        this.id = id;
        this.uuid = uuid;
        this.kind = kind;
        this.title = title;
        this.time = time;
    }

    static List<TimestampImpl> all(DerbyStore s) {
        // getTimestamp gives a java.sql.Timestamp, which is a Date, so it fills time directly.
        return s.db().query("SELECT ID, UUID, KIND, TITLE, AT_TIME FROM MT_TIMESTAMP ORDER BY AT_TIME",
                rs -> new TimestampImpl(s, rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getTimestamp(5)));
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getType() {
        return kind;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void save() {
        id = s.db().save("MT_TIMESTAMP", new String[] {"UUID", "KIND", "TITLE", "AT_TIME"},
                new Object[] {uuid, kind, title, time}, id);
    }
}
