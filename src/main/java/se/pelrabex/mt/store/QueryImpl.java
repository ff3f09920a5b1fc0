/*
 * Builds a query on one kind of repository object, then runs it. The fluent with-methods append
 * SQL conditions to where and values to params, which must stay in the same order. execute adds
 * the workspace filter, narrows the result to the selection and sorts it, and stores the ids that
 * getIDs and the iterators read, so execute must come first. Colour schemes and publish profiles
 * have no table: their ids are 1-based positions in lists fetched again when loaded. Objects are
 * loaded one per iteration step, and setting-like kinds are read whole and cached per kind.
 */
package se.pelrabex.mt.store;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A query on one kind of object of the current workspace, built as SQL conditions on the
 * kind's table with the values as parameters, and its result: the ids found, read as objects
 * one at a time. A list's result is taken as the ids its execution gives as {@code Long}s.
 */
class QueryImpl implements MTModelQuery, MTSymbolQuery, MTDocumentQuery, MTQueryResult {

    /** The kinds of object a query is on, with their tables. */
    enum Kind {
        /**
         * A null table marks the kinds whose ids execute makes from list positions instead of a
         * query.
         */
        MODELS("MT_MODEL"), SYMBOLS("MT_SYMBOL"), DOCUMENTS("MT_DOCUMENT"), VARIABLES("MT_VARIABLE"),
        IMAGES("MT_IMAGE"), TIMESTAMPS("MT_TIMESTAMP"), COLOR_SCHEMES(null), PUBLISH_PROFILES(null),
        DOCUMENT_TYPES("MT_DOCUMENT_TYPE"), LISTS("MT_LIST"), CATEGORIES("MT_CATEGORY"), STATUSES("MT_STATUS"),
        LAYER_TYPES("MT_LAYER_TYPE"), ATTRIBUTE_TYPES("MT_ATTRIBUTE_TYPE");

        final String table;

        Kind(String table) {
            this.table = table;
        }
    }

    private final DerbyStore s;
    private final Kind kind;
    /**
     * Holds every condition, each starting with " AND ", added after the base WHERE in execute;
     * the nth ? in it binds the nth element of params.
     */
    private final StringBuilder where = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    /**
     * Null means no restriction; otherwise execute keeps only these ids, in this list's order.
     */
    private List<Long> selected;
    /**
     * Null keeps the ascending id order that execute's SQL gives.
     */
    private Comparator<Long> order;
    /**
     * Set by execute and replaced by each later execute.
     */
    private List<Long> ids;

    QueryImpl(DerbyStore s, Kind kind) {
        this.s = s;
        this.kind = kind;
    }

    /**
     * Takes the condition and its values in one call so placeholders and parameters can't drift
     * apart; every with-method goes through here.
     */
    private QueryImpl and(String condition, Object... values) {
        where.append(" AND ").append(condition);
        params.addAll(Arrays.asList(values));
        return this;
    }

    @Override
    public QueryImpl selectAll() {
        selected = null;
        return this;
    }

    @Override
    public QueryImpl select(List<Long> objectIDs) {
        // Copied, so later changes to the caller's list don't change the selection.
        selected = new ArrayList<>(objectIDs);
        return this;
    }

    @Override
    public QueryImpl select(MTList list) {
        selected = new ArrayList<>();
        // A list's execution is taken as giving Long ids, which become the selection.
        for (Long id : list.execute(Long.class)) {
            selected.add(id);
        }
        return this;
    }

    @Override
    public QueryImpl withWorkflowStates(WorkflowState... states) {
        // The cast makes the states array itself the varargs array, so each state is its own
        // parameter.
        return and("WORKFLOW_STATE IN (" + Db.marks(states.length) + ")", (Object[]) states);
    }

    @Override
    public QueryImpl withLockedRevisions(boolean negate) {
        // negate asks for unlocked revisions, matching 0 instead of 1.
        return and("REVISION_LOCKED = ?", negate ? 0 : 1);
    }

    @Override
    public QueryImpl withTypes(SymbolType... types) {
        // Each symbol type is matched by its id, one parameter per type.
        Object[] typeIDs = Arrays.stream(types).map(SymbolType::getID).toArray();
        return and("TYPE_ID IN (" + Db.marks(typeIDs.length) + ")", typeIDs);
    }

    @Override
    public QueryImpl withPattern(String pattern, MTLanguage language) {
        // Lowercases the pattern, then escapes the backslash first and % and _ after. Doing the
        // backslash first means the backslashes added for % and _ are not doubled. The result
        // matches literally under ESCAPE '\'. Example: A_b becomes %a\_b%, which matches only a
        // real underscore.
        String like = "%" + pattern.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%")
                .replace("_", "\\_") + "%";
        // Matches the object's title in the given language; both sides are lowercased, so case is
        // ignored.
        return and("UUID IN (SELECT OBJECT_UUID FROM MT_TEXT WHERE FIELD = ? AND LANGUAGE_ID = ?"
                + " AND LOWER(CONTENT) LIKE ? ESCAPE '\\')", Texts.TITLE, language.getID(), like);
    }

    @Override
    public QueryImpl withCategories(boolean negate, MTCategoryHeader... categories) {
        Object[] categoryIDs = Arrays.stream(categories).map(MTCategoryHeader::getID).toArray();
        // With negate, NOT goes before the whole subquery, so kept objects are those in none of
        // the given categories.
        return and((negate ? "NOT " : "") + "UUID IN (SELECT OBJECT_UUID FROM MT_OBJECT_CATEGORY WHERE CATEGORY_ID IN ("
                + Db.marks(categoryIDs.length) + "))", categoryIDs);
    }

    @Override
    public QueryImpl withStatuses(boolean negate, MTStatusHeader... statuses) {
        Object[] statusIDs = Arrays.stream(statuses).map(MTStatusHeader::getID).toArray();
        String in = "STATUS_ID IN (" + Db.marks(statusIDs.length) + ")";
        // A negated filter keeps rows with no status explicitly, because NOT IN on a null
        // STATUS_ID is unknown in SQL and would drop them. Example: negating status 3 keeps rows
        // with status 5 and rows with none.
        return and(negate ? "(STATUS_ID IS NULL OR NOT " + in + ")" : in, statusIDs);
    }

    @Override
    public QueryImpl sort(MTQuery.SortColumn column, boolean ascending, MTLanguage language, Locale locale) {
        // Orders by title in the given language, compared with the locale's collator.
        Collator collator = Collator.getInstance(locale);
        // The titles map is built at the first comparison, not when sort is called.
        Comparator<Long> byTitle = Comparator.comparing(id -> titles(language).getOrDefault(id, ""), collator);
        order = ascending ? byTitle : byTitle.reversed();
        return this;
    }

    /**
     * Built by the first titles call and reused for every later call on this query, whatever
     * language is passed then.
     */
    private Map<Long, String> titleCache;

    private Map<Long, String> titles(MTLanguage language) {
        if (titleCache == null) {
            titleCache = new HashMap<>();
            // One join of the kind's table with MT_TEXT gives every object id with its title in
            // that language.
            s.db().query("SELECT O.ID, T.CONTENT FROM " + kind.table + " O JOIN MT_TEXT T ON T.OBJECT_UUID = O.UUID"
                    + " WHERE T.FIELD = ? AND T.LANGUAGE_ID = ?", rs -> titleCache.put(rs.getLong(1), rs.getString(2)),
                    Texts.TITLE, language.getID());
        }
        return titleCache;
    }

    @Override
    public MTQueryResult execute() {
        List<Long> found;
        if (kind == Kind.COLOR_SCHEMES) {
            found = new ArrayList<>();
            // Ids are the positions 1 to n. load subtracts one to index a freshly fetched list, so
            // an id points at the right scheme only while that list keeps its order.
            for (int i = 1; i <= new LocalServer(s).findColorSchemes().size(); i++) {
                found.add((long) i);
            }
        } else if (kind == Kind.PUBLISH_PROFILES) {
            found = new ArrayList<>();
            for (int i = 1; i <= publishProfiles().size(); i++) {
                found.add((long) i);
            }
        } else {
            List<Object> all = new ArrayList<>();
            // WHERE 1 = 1 lets the workspace filter and every appended condition start with AND.
            String sql = "SELECT ID FROM " + kind.table + " WHERE 1 = 1";
            // Only models, symbols and documents are limited to the current workspace. Its
            // parameter goes first because its ? comes before those in where.
            if (kind == Kind.MODELS || kind == Kind.SYMBOLS || kind == Kind.DOCUMENTS) {
                sql += " AND WORKSPACE_ID = ?";
                all.add(s.ws().getID());
            }
            all.addAll(params);
            found = s.db().ids(sql + where + " ORDER BY ID", all.toArray());
        }
        if (selected != null) {
            // retainAll on a copy of the selection keeps the selection's order and drops ids the
            // query didn't find. Example: selected [9, 4, 7] and found [4, 7, 8] give [4, 7].
            List<Long> kept = new ArrayList<>(selected);
            kept.retainAll(found);
            found = kept;
        }
        if (order != null) {
            // Sorting comes after narrowing, so a set order replaces the selection's order too.
            found.sort(order);
        }
        ids = found;
        return this;
    }

    @Override
    public <T> List<Long> getIDs(Class<T> type) {
        // A read-only view of the list the last execute stored; a later execute assigns a new
        // list, which this view doesn't see.
        return Collections.unmodifiableList(ids);
    }

    @Override
    public <T> MTIterator<T> getIterator(Class<T> type) {
        // Each id is loaded only when the iterator reaches it. A type that doesn't fit the kind
        // fails with ClassCastException at that step.
        return new ListIteratorImpl<>(ids, id -> type.cast(load(id, false)));
    }

    @Override
    public <T> MTIterator<T> getCompleteIterator(Class<T> type) {
        // Complete loading differs only for models, which are fully loaded; every other kind loads
        // the same as in getIterator.
        return new ListIteratorImpl<>(ids, id -> type.cast(load(id, true)));
    }

    /**
     * Keyed by kind, but kind is final, so it holds at most this query's one kind.
     */
    private final Map<Kind, Map<Long, Object>> settings = new HashMap<>();

    private Object load(long id, boolean complete) {
        switch (kind) {
            case MODELS:
                ModelImpl m = ModelImpl.byId(s, id);
                return complete ? m.load() : m;
            case SYMBOLS:
                return SymbolImpl.byId(s, id);
            case DOCUMENTS:
                // Loads a one-element list and takes its only document.
                return DocumentImpl.load(s, Collections.singletonList(id)).get(0);
            case IMAGES:
                return ImageImpl.byId(s, id);
            case COLOR_SCHEMES:
                // Turns the 1-based position from execute into a list index.
                return new LocalServer(s).findColorSchemes().get((int) id - 1).expand();
            case PUBLISH_PROFILES:
                return publishProfiles().get((int) id - 1);
            default:
                // Every remaining kind is read whole by settingsOf at the first load and indexed
                // by id; an id not in it gives null.
                return settings.computeIfAbsent(kind, k -> byId(settingsOf(k))).get(id);
        }
    }

    /**
     * @return the publish profiles kept in the repository: those of the profile locators that
     *         can change them
     */
    private List<MutablePublishProfile> publishProfiles() {
        List<MutablePublishProfile> profiles = new ArrayList<>();
        for (PublishProfileLocatorService locator : s.services(PublishProfileLocatorService.class)) {
            try {
                for (PublishProfile profile : locator.findProfiles()) {
                    // Profiles that can't be changed are skipped, so positions count only mutable
                    // ones.
                    if (profile instanceof MutablePublishProfile) {
                        profiles.add((MutablePublishProfile) profile);
                    }
                }
            } catch (IOException ex) {
                // An IOException from any locator ends the whole lookup and is rethrown unchecked.
                throw new MTAccessException(ex);
            }
        }
        return profiles;
    }

    /**
     * Reached only for the setting-like kinds left over by load, so the default branch covers
     * ATTRIBUTE_TYPES.
     */
    private List<?> settingsOf(Kind k) {
        RepositoryImpl repo = s.repo();
        switch (k) {
            case VARIABLES:
                // Null asks for variables of every kind.
                return repo.findVariables(null);
            case TIMESTAMPS:
                return TimestampImpl.all(s);
            case DOCUMENT_TYPES:
                return NamedItem.documentTypes(s);
            case LISTS:
                return repo.findLists();
            case CATEGORIES:
                return NamedItem.categories(s);
            case STATUSES:
                return NamedItem.statuses(s);
            case LAYER_TYPES:
                return LayerTypeImpl.all(s);
            default:
                return AttributeTypeImpl.all(s);
        }
    }

    private Map<Long, Object> byId(List<?> objects) {
        Map<Long, Object> map = new HashMap<>();
        // The instanceof tests run in order, and anything not matched before is cast to
        // TimestampImpl, so an object of another class throws ClassCastException.
        Function<Object, Long> idOf = o -> o instanceof NamedItem ? ((NamedItem) o).id
                : o instanceof LayerTypeImpl ? ((LayerTypeImpl) o).id
                : o instanceof AttributeTypeImpl ? ((AttributeTypeImpl) o).id
                : o instanceof MTList ? ((MTList) o).getID()
                : o instanceof VariableImpl ? ((VariableImpl) o).id
                : ((TimestampImpl) o).id;
        for (Object o : objects) {
            // Two objects with the same id leave only the later one in the map.
            map.put(idOf.apply(o), o);
        }
        return map;
    }
}
