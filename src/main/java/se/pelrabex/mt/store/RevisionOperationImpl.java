/*
 * Carries out revision changes on one stored model or symbol. An operation is built with a target,
 * a kind and, for a revert, the revision to go back to. performOperation flushes the target's
 * queued changes and looks up in MT_REVISION which object holds the revision concerned. It then
 * keeps or copies content as the kind needs, and either adds a new MT_REVISION row or sets the
 * lock flag of the current one. The target's table row, the revision log and the listeners are
 * updated last, in that order. Info and LogEntry are plain read-only values.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A revision operation on one model or symbol: locking its revision, creating a new revision,
 * opening the locked revision for change again, or going back to an earlier revision (which
 * starts a new revision whose parent is that one, with that one's content). A revision that is
 * locked or left for a new one is kept as an object of its own, whose id its
 * {@link MTRevisionInfo} gives. Performing it records it in the revision log and tells the
 * listeners.
 */
class RevisionOperationImpl implements MTRevisionOperation {

    /** What an operation does to the revision. */
    enum Kind {
        LOCKED, CREATED, CHANGED, REVERTED
    }

    private final DataObjectImpl target;
    private final Kind kind;
    /**
     * Read only for REVERTED: the revision whose content is taken and which becomes the new
     * revision's parent.
     */
    private final int revertTo;

    RevisionOperationImpl(DataObjectImpl target, Kind kind, int revertTo) {
        this.target = target;
        this.kind = kind;
        this.revertTo = revertTo;
    }

    @Override
    public OperationType getOperationType() {
        switch (kind) {
            case LOCKED:
                return OperationType.LOCK_REVISION;
            case CREATED:
                return OperationType.CREATE_REVISION;
            case CHANGED:
                return OperationType.CHANGE_REVISION;
            default:
                return OperationType.REVERT_TO_REVISION;
        }
    }

    @Override
    public List<MTModel> getModels() {
        // A model target gives a one-element list and any other target an empty one; both lists
        // are immutable, so callers must not add to them.
        return target instanceof MTModel ? Collections.singletonList((MTModel) target) : Collections.<MTModel>emptyList();
    }

    @Override
    public List<MTSymbol> getSymbols() {
        return target instanceof MTSymbol ? Collections.singletonList((MTSymbol) target) : Collections.<MTSymbol>emptyList();
    }

    /**
     * A local repository has one user, so the operation always holds the locks it needs.
     */
    @Override
    public boolean hasLocks() {
        return true;
    }

    @Override
    public void performOperation(String message) {
        Db db = target.s.db();
        String table = target.table();
        // CREATED and REVERTED both end in a fresh revision number, while LOCKED and CHANGED only
        // set or clear the lock flag of the current one.
        boolean newRevision = kind == Kind.CREATED || kind == Kind.REVERTED;
        // The changes queued so far belong to the current revision.
        target.s.flush();
        // kept is the OBJECT_ID that MT_REVISION lists for the current revision, or for revertTo
        // on a revert; equal to target.id, it means that revision's content lives only in the
        // target itself.
        long kept = db.number("SELECT OBJECT_ID FROM MT_REVISION WHERE OBJECT_UUID = ? AND REVISION = ?",
                target.uuid, kind == Kind.REVERTED ? revertTo : target.revision);
        // Locking or leaving a revision still held only by the target: keepRevision gives the id
        // of the object that now holds it, and MT_REVISION is pointed there so later edits to the
        // target leave it alone.
        if ((kind == Kind.LOCKED || kind == Kind.CREATED) && kept == target.id) {
            keptAs(target.keepRevision());
        } else if (kind == Kind.CHANGED && kept != target.id) {
            // The revision is changed from here on, and kept again when next locked or left.
            target.stored(kept).removeRows();
            keptAs(target.id);
        } else if (kind == Kind.REVERTED && kept != target.id) {
            // Takes the old revision's content from its kept object; when that revision is still
            // held by the target itself, there is nothing to copy.
            target.takeContent(target.stored(kept));
        }
        if (newRevision) {
            // Example: a target at revision 3 with revisions 1 to 5 stored, reverted to 2, gets
            // revision 6 with parent 2; created instead, it gets 6 with parent 3. Using MAX over
            // all revisions keeps numbers unique after reverts.
            int parent = kind == Kind.CREATED ? target.revision : revertTo;
            int next = (int) db.number("SELECT MAX(REVISION) FROM MT_REVISION WHERE OBJECT_UUID = ?", target.uuid) + 1;
            db.update("INSERT INTO MT_REVISION (OBJECT_UUID, OBJECT_ID, REVISION, PARENT_REVISION) VALUES (?,?,?,?)",
                    target.uuid, target.id, next, parent);
            target.revision = next;
            target.revisionLocked = false;
        } else {
            // LOCKED sets the flag and CHANGED clears it, written both to the revision row here
            // and to the target's table row below, so the two agree.
            target.revisionLocked = kind == Kind.LOCKED;
            db.update("UPDATE MT_REVISION SET LOCKED = ? WHERE OBJECT_UUID = ? AND REVISION = ?",
                    target.revisionLocked, target.uuid, target.revision);
        }
        db.update("UPDATE " + table + " SET REVISION = ?, REVISION_LOCKED = ? WHERE ID = ?",
                target.revision, target.revisionLocked, target.id);
        // A new revision is logged with no event type. log reads EVENT_TYPE back with valueOf, so
        // the column must hold the constant's name.
        db.insert("INSERT INTO MT_REVISION_LOG (OBJECT_UUID, AT_TIME, USER_ID, MESSAGE, NEW_REVISION, EVENT_TYPE)"
                + " VALUES (?,?,?,?,?,?)", target.uuid, new Date(), target.s.user().getID(), message, newRevision,
                newRevision ? null : kind == Kind.LOCKED ? MTRevisionLogEntry.LogEventType.REVISION_LOCKED
                        : MTRevisionLogEntry.LogEventType.CHANGES_IN_REVISION);
        // Listeners hear of the change only after every row is written.
        target.fireRevision(kind);
    }

    /**
     * Records which object holds the content of the target's current revision.
     */
    private void keptAs(long objectID) {
        // Uses target.revision as it is now; performOperation calls this before moving the target
        // to a new number, so the revision being left is the one updated.
        target.s.db().update("UPDATE MT_REVISION SET OBJECT_ID = ? WHERE OBJECT_UUID = ? AND REVISION = ?",
                objectID, target.uuid, target.revision);
    }

    /**
     * @return the revision log of an object, oldest first
     */
    static List<MTRevisionLogEntry> log(DerbyStore s, String uuid) {
        List<MTRevisionLogEntry> entries = new ArrayList<>();
        // Any non-zero NEW_REVISION reads as true, and a null EVENT_TYPE, as written for a new
        // revision, stays null rather than reaching valueOf.
        s.db().query("SELECT AT_TIME, USER_ID, MESSAGE, NEW_REVISION, EVENT_TYPE FROM MT_REVISION_LOG"
                + " WHERE OBJECT_UUID = ? ORDER BY ID", rs -> entries.add(new LogEntry(rs.getTimestamp(1),
                        UserImpl.byId(s, rs.getLong(2)), rs.getString(3), rs.getInt(4) != 0,
                        rs.getString(5) == null ? null : MTRevisionLogEntry.LogEventType.valueOf(rs.getString(5)))), uuid);
        return entries;
    }

    /**
     * One revision of an object.
     */
    static class Info implements MTRevisionInfo {
        private final long id;
        private final int revision;
        private final int parent;
        private final boolean locked;

        Info(long id, int revision, int parent, boolean locked) {
            this.id = id;
            this.revision = revision;
            this.parent = parent;
            this.locked = locked;
        }

        @Override
        public long getID() {
            return id;
        }

        @Override
        public int getRevision() {
            return revision;
        }

        @Override
        public int getParentRevision() {
            return parent;
        }

        @Override
        public boolean isLocked() {
            return locked;
        }
    }

    /**
     * One entry of a revision log.
     */
    private static class LogEntry implements MTRevisionLogEntry {
        private final Date time;
        private final MTUserHeader user;
        private final String message;
        private final boolean newRevision;
        private final LogEventType type;

        LogEntry(Date time, MTUserHeader user, String message, boolean newRevision, LogEventType type) {
            this.time = time;
            this.user = user;
            this.message = message;
            this.newRevision = newRevision;
            this.type = type;
        }

        @Override
        public Date getTimestamp() {
            return time;
        }

        @Override
        public MTUserHeader getUser() {
            return user;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public boolean isNewRevision() {
            return newRevision;
        }

        @Override
        public LogEventType getEventType() {
            return type;
        }

        /**
         * Operations on a local repository act on one object, so no entry has a trigger.
         */
        @Override
        public MTRevisionLogEntry getTrigger() {
            return null;
        }
    }
}
