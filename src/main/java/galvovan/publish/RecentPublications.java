/*
 * Keeps a bounded, most-recent-first list of publication targets in one string property of a
 * repository connection. Each operation reads the property afresh, edits a new list, and writes
 * the whole list back. No list is cached, so the property is the only shared state, and writes
 * made through another instance are seen on the next read. Entries are stored one a line as
 * URL-encoded title and address separated by a space. After dispose every call fails with
 * IllegalStateException.
 */
package galvovan.publish;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * The places the open repository was last published to, most recent first, kept in the
 * repository's "recentPublications" property; every change sets that property, which tells its
 * listeners (the workspace start page).
 */
public class RecentPublications {

    /**
     * The repository property holding the list.
     */
    public static final String PROPERTY = "recentPublications";

    /**
     * How many places are kept.
     */
    public static final int MAX_LOCATIONS = 10;

    /**
     * URLEncoder turns spaces into "+" and newlines into "%0A", so encoded fields never contain
     * the space or newline used as separators.
     */
    private static final String ENCODING = "UTF-8";

    private MTRepositoryConnection connection;

    /**
     * Works on the repository open in the store.
     */
    public RecentPublications() {
        // The connection is fetched once, here, and kept for the life of the object.
        this(ExtensionFramework.getStore().getRepositoryConnection());
    }

    public RecentPublications(MTRepositoryConnection connection) {
        this.connection = connection;
    }

    /**
     * @return the places, most recent first
     */
    public List<PublicationLocation> getLocations() {
        // The list is a fresh read each call, so the result is a snapshot that later changes do
        // not alter.
        return Collections.unmodifiableList(read());
    }

    /**
     * Puts the target of a finished publication first; an earlier entry for the same place is
     * dropped.
     */
    public void addLocation(UploadProfile profile) {
        URL url = profile.getURL();
        // A target that is browsable but not webbable is recorded by its browsable address; if
        // that address cannot be built, a warning is logged and the plain URL is kept.
        if (profile.isBrowsable() && !profile.isWebbable()) {
            try {
                url = profile.getBrowsableURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(RecentPublications.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        PublicationLocation location = new PublicationLocation(profile.getTitle(), url);
        List<PublicationLocation> locations = read();
        // Removal relies on equals (same title and address text): with [A, B, C], adding B again
        // gives [B, A, C].
        locations.remove(location);
        locations.add(0, location);
        // With ten entries, adding a new place makes eleven and the oldest, last one is dropped.
        while (locations.size() > MAX_LOCATIONS) {
            locations.remove(locations.size() - 1);
        }
        write(locations);
    }

    /**
     * Empties the list.
     */
    public void clearLocations() {
        write(new ArrayList<PublicationLocation>());
    }

    /**
     * Lets go of the repository; the object cannot be used afterwards.
     */
    public void dispose() {
        connection = null;
    }

    /**
     * The one guard that read and write share, so every path fails the same way after dispose.
     */
    private MTRepositoryConnection connection() {
        if (connection == null) {
            throw new IllegalStateException("No repository");
        }
        return connection;
    }

    /**
     * One entry a line: the encoded title, a space, and the encoded address (empty when there is
     * none).
     */
    private List<PublicationLocation> read() {
        List<PublicationLocation> result = new ArrayList<>();
        String value = connection().getStringProperty(PROPERTY);
        // An absent or empty property means an empty list.
        if (value == null || value.isEmpty()) {
            return result;
        }
        for (String line : value.split("\n")) {
            // The -1 limit keeps a trailing empty field, so "title " splits into two parts with an
            // empty address; lines with any other number of parts are skipped.
            String[] parts = line.split(" ", -1);
            if (parts.length != 2) {
                continue;
            }
            try {
                String title = URLDecoder.decode(parts[0], ENCODING);
                URL url = parts[1].isEmpty() ? null : new URL(URLDecoder.decode(parts[1], ENCODING));
                result.add(new PublicationLocation(title, url));
            } catch (UnsupportedEncodingException | MalformedURLException ex) {
                Logger.getLogger(RecentPublications.class.getName()).log(Level.WARNING, null, ex);
            }
        }
        return result;
    }

    private void write(List<PublicationLocation> locations) {
        StringBuilder buf = new StringBuilder();
        try {
            for (PublicationLocation location : locations) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                // A null title is stored as empty text, so it reads back as "" rather than null.
                buf.append(URLEncoder.encode(location.getTitle() == null ? "" : location.getTitle(), ENCODING));
                buf.append(' ');
                // A missing address leaves the second field empty, which read turns back into
                // null.
                if (location.getFileURL() != null) {
                    buf.append(URLEncoder.encode(location.getFileURL().toString(), ENCODING));
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure nothing is written and the property keeps its old value.
            Logger.getLogger(RecentPublications.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        connection().setStringProperty(PROPERTY, buf.toString());
    }

    /**
     * A place published to: the title of the upload target and the address to open it at.
     */
    public static class PublicationLocation {

        private final String title;
        private final URL fileURL;

        public PublicationLocation(String title, URL fileURL) {
            this.title = title;
            this.fileURL = fileURL;
        }

        public String getTitle() {
            return title;
        }

        /**
         * @return the address to open, or null when the target has none
         */
        public URL getFileURL() {
            return fileURL;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PublicationLocation)) {
                return false;
            }
            PublicationLocation other = (PublicationLocation) obj;
            // Addresses are compared as text because URL.equals may resolve host names; hashCode
            // uses the same text so equal entries hash alike.
            String url = fileURL == null ? null : fileURL.toString();
            String otherUrl = other.fileURL == null ? null : other.fileURL.toString();
            return java.util.Objects.equals(title, other.title) && java.util.Objects.equals(url, otherUrl);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(title, fileURL == null ? null : fileURL.toString());
        }
    }
}
