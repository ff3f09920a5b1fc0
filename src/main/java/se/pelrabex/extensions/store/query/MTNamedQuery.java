package se.pelrabex.extensions.store.query;

import java.util.UUID;

import javax.swing.Icon;

/**
 * A ready-made query with a name and icons, offered to the user by a {@link MTQueryProvider};
 * named queries are the same when their UUIDs are.
 */
public interface MTNamedQuery {

    /**
     * @return the UUID that tells this query apart
     */
    UUID getUUID();

    /**
     * @return the name shown to the user
     */
    String getName();

    /**
     * @return the icon shown with the name
     */
    Icon getIcon();

    /**
     * @return the icon shown with the name while the query is selected
     */
    Icon getIconSelected();

    /**
     * Makes the query on the current workspace.
     *
     * @return the query
     */
    MTQuery getQuery();
}
