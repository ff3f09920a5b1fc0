/*
 * Serves one workspace of the repository: it creates and finds models and symbols and hands out
 * query builders, all through the DerbyStore it was made with. Lookups by one column keep the
 * first hit. The symbol name search and the subset search run their own SQL, limited by
 * WORKSPACE_ID or by the workspace's model ids. Identity rests on the workspace id alone, so two
 * instances built for the same id compare equal whatever their title or lock flag.
 */
package se.pelrabex.mt.store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of the repository, where models and symbols are created, looked up and queried.
 */
class WorkspaceImpl implements MTWorkspace {

    private final DerbyStore s;
    private final long id;
    private final String title;
    /**
     * Fixed at construction: isLocked always returns this copy and never reads the flag again.
     */
    private final boolean locked;

    WorkspaceImpl(DerbyStore s, long id, String title, boolean locked) {
        this.s = s;
        this.id = id;
        this.title = title;
        this.locked = locked;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public MTQueryFactory createQuery() {
        // Every method builds a new QueryImpl of its kind, so two calls, even on the same factory,
        // never share a query object.
        return new MTQueryFactory() {
            @Override
            public MTModelQuery models() {
                return new QueryImpl(s, QueryImpl.Kind.MODELS);
            }

            @Override
            public MTSymbolQuery symbols() {
                return new QueryImpl(s, QueryImpl.Kind.SYMBOLS);
            }

            @Override
            public MTDocumentQuery documents() {
                return new QueryImpl(s, QueryImpl.Kind.DOCUMENTS);
            }

            @Override
            public MTQuery variables() {
                return new QueryImpl(s, QueryImpl.Kind.VARIABLES);
            }

            @Override
            public MTQuery images() {
                return new QueryImpl(s, QueryImpl.Kind.IMAGES);
            }

            @Override
            public MTQuery timestamps() {
                return new QueryImpl(s, QueryImpl.Kind.TIMESTAMPS);
            }

            @Override
            public MTQuery colorSchemes() {
                return new QueryImpl(s, QueryImpl.Kind.COLOR_SCHEMES);
            }

            @Override
            public MTQuery publishProfiles() {
                return new QueryImpl(s, QueryImpl.Kind.PUBLISH_PROFILES);
            }

            @Override
            public MTQuery documentTypes() {
                return new QueryImpl(s, QueryImpl.Kind.DOCUMENT_TYPES);
            }

            @Override
            public MTQuery lists() {
                return new QueryImpl(s, QueryImpl.Kind.LISTS);
            }

            @Override
            public MTQuery categories() {
                return new QueryImpl(s, QueryImpl.Kind.CATEGORIES);
            }

            @Override
            public MTQuery statuses() {
                return new QueryImpl(s, QueryImpl.Kind.STATUSES);
            }

            @Override
            public MTQuery layerTypes() {
                return new QueryImpl(s, QueryImpl.Kind.LAYER_TYPES);
            }

            @Override
            public MTQuery attributeTypes() {
                return new QueryImpl(s, QueryImpl.Kind.ATTRIBUTE_TYPES);
            }
        };
    }

    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        return ModelImpl.create(s, type, uuid);
    }

    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        return SymbolImpl.create(s, variant, uuid);
    }

    @Override
    public MTModel findModel(String uuid) {
        return ModelImpl.byUUID(s, uuid);
    }

    @Override
    public MTModelHeader findModelByPrefix(String prefix) {
        // The first model the condition matches, or null when none does; if several models share
        // the prefix, whichever ModelImpl.where lists first wins.
        List<ModelImpl> found = ModelImpl.where(s, "PREFIX = ?", prefix);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public MTModelHeader findModelByReferenceID(String referenceID) {
        // Same rule as for prefixes: the first match or null.
        List<ModelImpl> found = ModelImpl.where(s, "REFERENCE_ID = ?", referenceID);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuids) {
        // Resolves every UUID to its id first; UUIDs with no model are dropped without notice,
        // while the rest keep the order of the input list, duplicates included.
        List<Long> ids = new ArrayList<>();
        for (String uuid : uuids) {
            ModelImpl m = ModelImpl.byUUID(s, uuid);
            if (m != null) {
                ids.add(m.getID());
            }
        }
        return new ListIteratorImpl<>(ids, i -> ModelImpl.byId(s, i));
    }

    @Override
    public List<Long> findModelIDs() {
        // Ascending by id and limited to this workspace; findSubset uses this list as the set of
        // models it may visit.
        return s.db().ids("SELECT ID FROM MT_MODEL WHERE WORKSPACE_ID = ? ORDER BY ID", id);
    }

    @Override
    public List<Long> findSymbolIDs(SymbolType type, String titlePattern, MTLanguage language,
            MTCategoryHeader category) {
        // Starts from all symbols and narrows only by the arguments that are non-null, so a call
        // with all four null returns every symbol id the query yields.
        QueryImpl q = new QueryImpl(s, QueryImpl.Kind.SYMBOLS).selectAll();
        if (type != null) {
            q.withTypes(type);
        }
        if (titlePattern != null) {
            // A pattern without a language falls back to s.lang().
            q.withPattern(titlePattern, language == null ? s.lang() : language);
        }
        if (category != null) {
            q.withCategories(false, category);
        }
        return new ArrayList<>(q.execute().getIDs(MTSymbol.class));
    }

    @Override
    public MTSymbol findSymbol(String uuid) {
        return SymbolImpl.byUUID(s, uuid);
    }

    @Override
    public List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exact,
            boolean caseSensitive) {
        // A set, so a symbol whose title matches in several of the languages is listed once.
        Set<Long> found = new HashSet<>();
        // The name must not be null when case is ignored. Both sides are lowercased with
        // Locale.ROOT, so the result does not depend on the user's locale; with exact and
        // caseSensitive both false, "pump" matches the title "Main Pump".
        String wanted = caseSensitive ? name : name.toLowerCase(Locale.ROOT);
        for (MTLanguage l : languages) {
            s.db().query("SELECT S.ID, T.CONTENT FROM MT_SYMBOL S JOIN MT_TEXT T ON T.OBJECT_UUID = S.UUID"
                    + " WHERE S.WORKSPACE_ID = ? AND T.FIELD = ? AND T.LANGUAGE_ID = ?", rs -> {
                        // A row with null content is compared as an empty string, so it matches
                        // only an empty name; note that an empty name with exact false matches
                        // every title, since contains("") is true.
                        String t = rs.getString(2) == null ? "" : rs.getString(2);
                        t = caseSensitive ? t : t.toLowerCase(Locale.ROOT);
                        if (exact ? t.equals(wanted) : t.contains(wanted)) {
                            found.add(rs.getLong(1));
                        }
                        return null;
                    }, id, Texts.TITLE, l.getID());
        }
        List<Long> ids = new ArrayList<>(found);
        // Sorted ascending by natural order, because the HashSet gives none.
        ids.sort(null);
        return ids;
    }

    /**
     * @return those of the ids that are ids of models of this workspace, with the models that the
     *         symbols and edges in them break down into, and theirs in turn
     */
    @Override
    public Set<Long> findSubset(Set<Long> modelIDs) {
        // Read once; an id outside this set is neither returned nor followed.
        Set<Long> models = new HashSet<>(findModelIDs());
        Set<Long> subset = new HashSet<>();
        Deque<Long> next = new ArrayDeque<>(modelIDs);
        while (!next.isEmpty()) {
            long model = next.pop();
            // Set.add returns false for a model already taken, so each model is expanded once and
            // a cycle of breakdowns ends. Example: from {5}, where a symbol placed in model 5
            // breaks down into model 9 and an edge in 9 breaks down into 5, the loop adds 5, then
            // 9, meets 5 again and stops with {5, 9}.
            if (models.contains(model) && subset.add(model)) {
                // The first half finds the models that break down symbols placed as vertices in
                // this model, the second those that break down its edges; UNION drops ids found by
                // both.
                next.addAll(s.db().ids("SELECT B.MODEL_ID FROM MT_BREAKDOWN B JOIN MT_SYMBOL S ON S.UUID = B.OBJECT_UUID"
                        + " JOIN MT_VERTEX V ON V.SYMBOL_ID = S.ID WHERE V.MODEL_ID = ? UNION SELECT B.MODEL_ID"
                        + " FROM MT_BREAKDOWN B JOIN MT_EDGE E ON E.UUID = B.OBJECT_UUID WHERE E.MODEL_ID = ?", model, model));
            }
        }
        return subset;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the id, matching hashCode; title and lock flag are ignored.
        return o instanceof WorkspaceImpl && ((WorkspaceImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
