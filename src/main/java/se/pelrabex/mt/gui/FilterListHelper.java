/*
 * Keeps one helper per result class and type string. Each helper runs a generated list script
 * against the store's current repository for a set of category and status filters. It caches each
 * result under the set of their UUIDs, behind a soft reference. A single shared listener, created
 * on the first create call and registered with the store, records added, removed and changed
 * symbols in the matching helper's pending sets. The next find folds these into every surviving
 * cached list before returning a copy. Closing a repository drops all helpers, so later create
 * calls bind new helpers to whichever repository is then current.
 */
package se.pelrabex.mt.gui;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * This class creates an API for creating filtered lists in the style of the
 * gui. Results from queries are cached for re-use. The query result gets
 * automatically updated if the underlying repository is modified.
 * @param <T> a type that resides in the server system
 */
public class FilterListHelper<T> {

    /**
     * Shared by every helper; it is created once under listenerLock and afterwards read without
     * the lock, which is why it is volatile.
     */
    private volatile static FilterCache filterCache = null;

    private static final Object listenerLock = new Object();

    private final MTRepository repository;
    private final Class<T> returnType;
    private final String type;
    /**
     * Keys merge the category and status UUIDs from toUUIDSet, so the order of arguments does not
     * matter. A value whose soft reference has been cleared is skipped by updateCache and replaced
     * by find.
     */
    private final Map<Set<String>, SoftReference<List<T>>> resultCache = new HashMap<Set<String>, SoftReference<List<T>>>();
    /**
     * Pending symbol changes, filled by FilterCache and drained by updateCache. A changed symbol
     * sits in both sets, so it is first removed and then re-added only where it still matches.
     */
    private final Set<MTSymbol> added, removed;
    /**
     * Every category UUID seen by toUUIDSet. doesSymbolMatch uses it to tell category UUIDs from
     * status UUIDs inside a cache key, and treats any UUID not found here as a status.
     */
    private final Set<String> categoryUUIDs;


    /**
     * The shared cache is created and registered as store listener at most once, under
     * listenerLock. Once it exists, the store passed on later calls is ignored.
     */
    public static <T> FilterListHelper<T> create(String type, Class<T> cls, MTStore store) {
        synchronized (listenerLock) {
            if (filterCache == null) {
                filterCache = new FilterCache(store);
                store.addRepositoryStateListener(filterCache);
                store.getSymbolStore().addMTSymbolStoreListener(filterCache);
            }
        }
        return filterCache.findOrCreate(type, cls);
    }

    /**
     * Clears the entire cache.
     */
    public static void clearAll() {
        // Drops every helper, so later create calls build new helpers with empty caches.
        if (filterCache != null) {
            filterCache.clear();
        }
    }

    private FilterListHelper(String type, Class<T> cls, MTRepository repo) {
        this.type = type;
        this.repository = repo;
        this.returnType = cls;
        this.added = Collections.synchronizedSet(new HashSet<MTSymbol>());
        this.removed = Collections.synchronizedSet(new HashSet<MTSymbol>());
        this.categoryUUIDs = new HashSet<String>();
    }

    /**
     * Removals are applied before additions; for a changed symbol this drops its old entry and
     * then re-adds it wherever it still matches. Both pending sets are emptied, so each change is
     * applied once.
     */
    private void updateCache() {
        if (!removed.isEmpty()) {
            for (Set<String> key : resultCache.keySet()) {
                final List<T> list = resultCache.get(key).get();
                if (list != null) {
                    list.removeAll(removed);
                }
            }
        }
        removed.clear();
        if (added.isEmpty()) {
            return;
        }
        for (Set<String> key : resultCache.keySet()) {
            final List list = resultCache.get(key).get();
            if (list == null) {
                continue;
            }
            for (MTSymbol symbol : added) {
                if (doesSymbolMatch(key, symbol)) {
                    list.add(symbol);
                }
            }
        }
        added.clear();
    }

    /**
     * Example: key {c1, s1} with c1 known as a category. A symbol with status s1 and only category
     * c2 gives statusMatch true and categoryMatch false, so it is not added.
     */
    private boolean doesSymbolMatch(Set<String> statusesAndCategories, MTSymbol symbol) {
        final Set<String> statuses = new HashSet<String>();
        final Set<String> categories = new HashSet<String>();
        for (String statusOrCategory : statusesAndCategories) {
            if (categoryUUIDs.contains(statusOrCategory)) {
                categories.add(statusOrCategory);
            } else {
                statuses.add(statusOrCategory);
            }
        }
        boolean statusMatch = false, categoryMatch = false;
        // The labeled break leaves the whole status check as soon as one UUID equals the symbol's
        // status. A symbol without a status never matches a non-empty status filter.
        outer: if (statuses.isEmpty()) {
            statusMatch = true;
        } else if (symbol.getStatus() != null) {
            for (String status : statuses) {
                if (symbol.getStatus().getUUID().equals(status)) {
                    statusMatch = true;
                    break outer;
                }
            }
        }
        if (categories.isEmpty()) {
            categoryMatch = true;
        } else {
            final Collection<MTCategoryHeader> symbolCategories = symbol.getCategories();
            if (!symbolCategories.isEmpty()) {
                for (String category : categories) {
                    for (MTCategoryHeader symbolCategory : symbolCategories) {
                        // This break ends only the inner loop; the outer loop keeps running, but
                        // the flag stays true.
                        if (symbolCategory.getUUID().equals(category)) {
                            categoryMatch = true;
                            break;
                        }
                    }
                }
            }
        }
        return statusMatch && categoryMatch;
    }

    /**
     * Returns a list of items of the given type that have at least one of
     * the given categories and at least one of the given statuses. An empty
     * filter matches everything.
     * @param categories the category filter
     * @param statuses the status filter
     * @return a list of items matching the search criteria.
     * @throws java.lang.Exception if the list query fails
     */
    public List<T> find(Collection<MTCategoryHeader> categories, Collection<MTStatusHeader> statuses) throws Exception {
        final Set<String> cacheKeyForArguments = toUUIDSet(categories, statuses);
        // On a live cache hit, pending changes are applied first and a copy is returned, so
        // callers may modify the result without touching the cache.
        if (resultCache.containsKey(cacheKeyForArguments)) {
            final SoftReference<List<T>> ref = resultCache.get(cacheKeyForArguments);
            final List<T> cached = ref.get();
            if (cached != null) {
                updateCache();
                return new ArrayList<T>(cached);
            }
            resultCache.remove(cacheKeyForArguments);
        }
        // need to create a new list and get the result.
        final MTList list = repository.createList(true, UUID.randomUUID().toString());
        final String script = buildListQuery(categories, statuses);
        list.setScript(script);
        final List<T> result = new ArrayList<T>();
        for (T item : list.execute(returnType)) {
            result.add(item);
        }
        // Pending changes go to the older cached lists before the fresh result is stored. The new
        // result is already current from the query, so it must not receive those changes a second
        // time.
        updateCache();
        resultCache.put(cacheKeyForArguments, new SoftReference<List<T>>(result));
        return new ArrayList<T>(result);
    }

    /**
     * Clears only this helper's state; the helper stays registered in FilterCache and keeps
     * collecting symbol changes.
     */
    public void clear() {
        resultCache.clear();
        added.clear();
        removed.clear();
        categoryUUIDs.clear();
    }

    /**
     * Each category and each status gets its own randomly named filter. Names are joined with " |
     * " within a group, and the two groups are joined with "&". Example: categories A and B with
     * status S give "(a | b) & (s)", followed by three filter lines.
     */
    private String buildListQuery(Collection<MTCategoryHeader> categories, Collection<MTStatusHeader> statuses) {
        if (categories.isEmpty() && statuses.isEmpty()) {
            // With neither filter given, one filter named f selects every item of the type.
            return String.format("list { actionobject is static; show all matching (f); filter f { sequence selecting any %s } }", type);
        }
        final Map<String,String> categoryFilters = new HashMap<String, String>();
        final Map<String, String> statusFilters = new HashMap<String, String>();

        for (MTCategoryHeader category : categories) {
            final String name = createRandomVariableName();
            final String filter = String.format("filter %s { sequence selecting any %s with(category:%s) }", name, type, category.getUUID());
            categoryFilters.put(name, filter);
        }
        for (MTStatusHeader status : statuses) {
            final String name = createRandomVariableName();
            final String filter = String.format("filter %s { sequence selecting any %s with(status:%s) }", name, type, status.getUUID());
            statusFilters.put(name, filter);
        }
        final String matchingCategories = StringUtil.join(categoryFilters.keySet(), " | ");
        final String matchingSatuses = StringUtil.join(statusFilters.keySet(), " | ");
        String matching = "";
        if (categories.isEmpty()) {
            matching = matchingSatuses;
        } else if (statuses.isEmpty()) {
            matching = matchingCategories;
        } else {
            matching = String.format("(%s) & (%s)", matchingCategories, matchingSatuses);
        }
        return String.format("list { \n" +
        "  actionobject is static; \n" +
        "  show all matching (%s); \n" +
        "  %s \n" +
        "  %s \n"+
        "}", matching, StringUtil.join(categoryFilters.values(), "\n  "), StringUtil.join(statusFilters.values(), "\n  "));
    }

    /**
     * Returns ten letters, each drawn uniformly from the fixed alphabet. Math.random() is below 1,
     * so the index always stays inside the string.
     */
    private static String createRandomVariableName() {
        final String characters = "abcdefghijklmnopqrstuvwyz";
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            final int index = (int) (Math.random() * characters.length());
            builder.append(characters.substring(index, index + 1));
        }
        return builder.toString();
    }

    /**
     * Objects that are neither category nor status headers are skipped. As a side effect, category
     * UUIDs are recorded in categoryUUIDs.
     */
    private Set<String> toUUIDSet(Collection ...list) {
        final Set<String> result = new HashSet<String>();
        for (Collection coll : list) {
            for (Object obj : coll) {
                if (obj instanceof MTCategoryHeader) {
                    final String categoryUUID = ((MTCategoryHeader)obj).getUUID();
                    categoryUUIDs.add(categoryUUID);
                    result.add(categoryUUID);
                } else if (obj instanceof MTStatusHeader) {
                    result.add(((MTStatusHeader) obj).getUUID());
                }
            }
        }
        return result;

    }

    /**
     * Helpers are keyed first by result class, then by type string. A symbol event reaches a
     * helper only if its key class is assignable from the symbol's class and its type string is
     * "s@" followed by the symbol's type ID.
     */
    private static class FilterCache implements MTRepositoryStateListener, MTSymbolStoreListener {

        private final MTStore store;
        private final Map<Class, Map<String, FilterListHelper>> cache = new HashMap<Class, Map<String, FilterListHelper>>();

        public FilterCache(MTStore store) {
            this.store = store;
        }

        public <T> FilterListHelper<T> findOrCreate(String type, Class<T> cls) {
            Map<String, FilterListHelper> helpersByType = cache.get(cls);
            if (helpersByType == null) {
                helpersByType = new HashMap<String, FilterListHelper>();
                cache.put(cls, helpersByType);
            }
            FilterListHelper result = helpersByType.get(type);
            if (result == null) {
                // A new helper is bound to the repository that is current at the moment of
                // creation.
                result = new FilterListHelper(type, cls, store.getCurrentRepository());
                helpersByType.put(type, result);
            }
            return result;
        }

        public void clear() {
            cache.clear();
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            /* void */
        }

        /**
         * Dropping all helpers on close makes the next create call bind new helpers to the
         * repository that is current then.
         */
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            clear();
        }

        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            for (Map.Entry<Class, Map<String, FilterListHelper>> e : cache.entrySet()) {
                if (e.getKey().isAssignableFrom(symbol.getClass())) {
                    final String type = "s@" + symbol.getTypeID();
                    final FilterListHelper helper = e.getValue().get(type);
                    if (helper != null) {
                        helper.added.add(symbol);
                    }
                }
            }
        }

        public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace, MTRepository repo) {
            /* void */
        }

        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            /* void */
        }

        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            /* void */
        }

        public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            for (Map.Entry<Class, Map<String, FilterListHelper>> e : cache.entrySet()) {
                if (e.getKey().isAssignableFrom(symbol.getClass())) {
                    final String type = "s@" + symbol.getTypeID();
                    final FilterListHelper helper = e.getValue().get(type);
                    if (helper != null) {
                        helper.removed.add(symbol);
                    }
                }
            }
        }

        /**
         * Only events whose type is 1 are queued; other symbol changes leave the cached lists as
         * they are.
         */
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
            // the symbol is removed from the cached lists and then re-added
            // so that it gets matched against the filters again.
            if (event.getEventType() == 1) {
                for (Map.Entry<Class, Map<String, FilterListHelper>> e : cache.entrySet()) {
                    if (e.getKey().isAssignableFrom(symbol.getClass())) {
                        final String type = "s@" + symbol.getTypeID();
                        final FilterListHelper helper = e.getValue().get(type);
                        if (helper != null) {
                            helper.removed.add(symbol);
                            helper.added.add(symbol);
                        }
                    }
                }
            }
        }
    }

}
