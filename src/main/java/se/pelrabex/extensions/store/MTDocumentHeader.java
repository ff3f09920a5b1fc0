/*
 * The light form of a document for lists and trees: its identity, title, icon, type titles, dates,
 * and the names of its owner and last editor. expand gives the full MTDocument with its
 * per-language texts.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * The light form of a document: its identity and the few fields lists and trees show.
 */
public interface MTDocumentHeader {

    long getID();

    String getUUID();

    String getTitle();

    /**
     * @return the icon of the kind of document
     */
    URL getIcon();

    /**
     * @return the titles of the document types of this document
     */
    List<String> getTypeTitles();

    Date getCreated();

    Date getLastModified();

    String getOwnerName();

    String getLastModifiedByName();

    /**
     * @return the stored properties of this document
     */
    MTDocument expand();
}
