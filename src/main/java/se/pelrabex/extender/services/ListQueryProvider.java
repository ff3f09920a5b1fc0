/*
 * A bundle activator that receives the store service through a binder and registers itself as a
 * query provider. Each request for document, model or symbol queries scans the current
 * repository's static lists and wraps every list of the matching result type in a named query. The
 * wrapper builds its real query on each call from the current workspace and is identified by the
 * list's UUID.
 */
package se.pelrabex.extender.services;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTQueryProviderAdapter;
import se.pelrabex.mt.tools.URLS;

/**
 * Creates named queries based on static lists.
 *
 * @see  MTList
 * @see  MTQuery
 * @see  MTNamedQuery
 * @see  MTQueryProvider
 */
public class ListQueryProvider
        extends MTQueryProviderAdapter
        implements BundleActivator {

    /**
     * Set only through setStore; findQueries and getQuery both dereference it, so it must be bound
     * before any query method runs.
     */
    private MTStore store;

    public void start(BundleContext context) throws Exception {
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        // The binder finds the setter by the name "setStore", so renaming that method breaks the
        // binding.
        binder.bind(this, "setStore",
                ServiceFilter.forInterface(MTStore.class.getName()));
        context.registerService(MTQueryProvider.class.getName(), this, null);
    }

    public void stop(BundleContext context) throws Exception {
        System.out.println("Stopping list query provider...");
    }

    public void setStore(MTStore store) {
        this.store = store;
    }

    public List<MTNamedQuery> getDocumentQueries() {
        return findQueries(MTListHeader.ResultType.DOCUMENT);
    }

    public List<MTNamedQuery> getModelQueries() {
        return findQueries(MTListHeader.ResultType.MODEL);
    }

    public List<MTNamedQuery> getSymbolQueries() {
        return findQueries(MTListHeader.ResultType.SYMBOL);
    }

    /**
     * Creates new queries.
     *
     * @param resultType  query result type
     * @return new queries
     */
    private List findQueries(MTListHeader.ResultType resultType) {
        List result = new ArrayList();
        for (MTList list : store.getCurrentRepository().findStaticLists()) {
            // A list whose result type differs from the requested one is skipped, so each static
            // list appears under at most one of the three getters.
            if (resultType == list.getResultType()) result.add(new ListBasedNamedQuery(list));
        }
        return result;
    }

    /**
     * A named query based on a static list.
     *
     * @see  MTList
     */
    private class ListBasedNamedQuery
            implements MTNamedQuery {

        private final MTList list;


        /**
         * Creates a new query.
         *
         * @param list  static list
         */
        public ListBasedNamedQuery(MTList list) {
            this.list = list;
        }

        public UUID getUUID() {
            // The list's UUID string must be in standard UUID form, or this throws
            // IllegalArgumentException; equals and hashCode both go through here.
            return UUID.fromString(list.getUUID());
        }

        public String getName() {
            return list.getTitle();
        }

        public Icon getIcon() {
            return new ImageIcon(URLS.createURL("icon:o16/list.png"));
        }

        public Icon getIconSelected() {
            return getIcon();
        }

        public MTQuery getQuery() {
            // The workspace is read on every call, so the query follows whichever workspace is
            // current then, not the one current when the wrapper was made.
            switch (list.getResultType()) {
                case MODEL:
                    return store.getCurrentWorkspace().createQuery().models().select(list);
                case SYMBOL:
                    return store.getCurrentWorkspace().createQuery().symbols().select(list);
                case DOCUMENT:
                    return store.getCurrentWorkspace().createQuery().documents().select(list);
                default:
                    // Reached only for a result type other than the three handled cases.
                    throw new IllegalStateException("Unknown result type: "+list.getResultType());
            }
        }

        @Override
        public boolean equals(Object obj) {
            // Equality rests on the UUID alone, so any named query with the same UUID counts as
            // equal, matching hashCode below.
            return obj instanceof MTNamedQuery &&
                   getUUID().equals(((MTNamedQuery) obj).getUUID());
        }

        @Override
        public int hashCode() {
            return getUUID().hashCode();
        }
    }
}
