/*
 * Keeps publish profiles as XML property sets inside the repository's plug-in data records.
 * `findProfiles` asks the current repository for the records of this locator's provider and key,
 * skips empty ones, and parses each of the rest into a profile. A profile made by `newProfile` has
 * no record until its first save, which creates one in the repository current at that moment.
 * Later saves rewrite that same record, and `remove` empties it. The profile's own settings are
 * opaque bytes, stored Base64-encoded under the property "data".
 */
package se.pelrabex.extender.publish.profile;

import galvovan.language.Babel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * Finds the publish profiles kept in the current repository. Each profile is one plug-in data
 * record of the repository, under this locator's provider UUID and the key {@value #KEY},
 * holding the profile's type, title, description and settings. The profiles found can be
 * changed and removed; new ones are added when first saved.
 */
public class RepositoryPublishProfileLocatorServiceImpl implements PublishProfileLocatorService {

    /**
     * The key of the plug-in data records that hold publish profiles.
     */
    static final String KEY = "publish-profile";
    /**
     * Records are looked up by this UUID and the key, so profiles saved under a different UUID are
     * not found.
     */
    private static final UUID PROVIDER_UUID = UUID.fromString("90883733-f5f2-4401-a292-5739875de4f4");
    /**
     * Volatile because the binder sets it on its own thread while profiles are found and saved on
     * others.
     */
    private volatile MTStore store;

    /**
     * Called by the service binder when the store is registered.
     * @param store the store
     */
    public void setStore(MTStore store) {
        this.store = store;
    }

    @Override
    public String getName() {
        // The name comes from the current language bundle, so it follows the user's language.
        return Babel.getInstance().getLanguageBundle().getString("RepositoryPublishProfileLocator.name");
    }

    /**
     * @return the profiles of the current repository, in the order they were first saved
     * @throws IOException if a stored profile cannot be read
     */
    @Override
    public Collection<PublishProfile> findProfiles() throws IOException {
        List<PublishProfile> result = new ArrayList<PublishProfile>();
        MTRepository repository = currentRepository();
        // The provider object only supplies the UUID; a fresh one is made for each lookup.
        for (MTPluginData data : repository.findPluginData(new ProfileDataProvider(), KEY)) {
            byte[] content = data.getBinaryContent();
            // A removed profile leaves an empty record.
            if (content != null && content.length > 0) {
                // A record that cannot be parsed throws out of the loop, so the caller gets an
                // exception instead of the readable profiles.
                result.add(new RepositoryPublishProfile(data, content));
            }
        }
        return result;
    }

    /**
     * @param type the profile type, the one of the publish service that reads the profile
     * @param title the profile's title
     * @return a new profile, added to the current repository when it is first saved
     */
    public MutablePublishProfile newProfile(String type, String title) {
        return new RepositoryPublishProfile(type, title);
    }

    private MTRepository currentRepository() throws IOException {
        // The store is null until the binder delivers it.
        if (store == null || store.getCurrentRepository() == null) {
            throw new IOException("No repository is open");
        }
        return store.getCurrentRepository();
    }

    /**
     * A publish profile kept in a plug-in data record of the repository.
     */
    private class RepositoryPublishProfile implements MutablePublishProfile {

        /**
         * Null for a profile that has not yet been saved; set on its first save and reused
         * afterwards.
         */
        private MTPluginData data;
        private final String type;
        private String title;
        private String description;
        /**
         * Null when the profile has no settings, either from `newProfile` or because the record
         * has no "data" property.
         */
        private byte[] profileData;

        RepositoryPublishProfile(MTPluginData data, byte[] content) throws IOException {
            this.data = data;
            Properties props = new Properties();
            // A record that is not in the Properties XML format makes `loadFromXML` throw an
            // IOException.
            props.loadFromXML(new ByteArrayInputStream(content));
            type = props.getProperty("type");
            title = props.getProperty("title", "");
            description = props.getProperty("description", "");
            String encoded = props.getProperty("data");
            try {
                // The basic Base64 decoder throws IllegalArgumentException on characters outside
                // its alphabet, which is reported as damaged settings.
                profileData = encoded == null ? null : Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException ex) {
                throw new IOException("The settings of publish profile " + title + " are damaged", ex);
            }
            // Checked after decoding, so the title is already known for the message. For example,
            // a record titled "Web" with no type fails with "Publish profile Web has no type".
            if (type == null) {
                throw new IOException("Publish profile " + title + " has no type");
            }
        }

        /**
         * Starts with no record, an empty description and no settings.
         */
        RepositoryPublishProfile(String type, String title) {
            this.type = type;
            this.title = title;
            this.description = "";
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public byte[] getProfileData() {
            // Returns the held array itself, so a caller that changes it changes what the next
            // save writes.
            return profileData;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setProfileData(byte[] data) {
            this.profileData = data;
        }

        @Override
        public void save() throws IOException {
            Properties props = new Properties();
            // The type must not be null, because `Properties` rejects null values with a
            // NullPointerException.
            props.setProperty("type", type);
            // Null title and description are stored as empty strings, which are the same defaults
            // the loading constructor uses.
            props.setProperty("title", title == null ? "" : title);
            props.setProperty("description", description == null ? "" : description);
            // When there are no settings, "data" is left out, and loading reads that back as null.
            if (profileData != null) {
                props.setProperty("data", Base64.getEncoder().encodeToString(profileData));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // No comment is written; the encoding is UTF-8.
            props.storeToXML(out, null, "UTF-8");
            if (data == null) {
                // The repository is fixed at the first save; later saves go to this record even if
                // another repository becomes current.
                data = currentRepository().createPluginData(new ProfileDataProvider(), KEY);
            }
            data.setBinaryContent(out.toByteArray());
            data.save();
        }

        /**
         * Empties the record; empty records are skipped when profiles are looked for.
         */
        @Override
        public void remove() throws IOException {
            if (data == null) {
                return;
            }
            // The object keeps its record, so saving it again after `remove` refills the same
            // record.
            data.setBinaryContent(new byte[0]);
            data.save();
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Names the plug-in data records of publish profiles; profiles belong to the repository, not
     * to models, symbols or documents, so there is nothing else for it to do.
     */
    private static class ProfileDataProvider implements MTDataProvider {

        @Override
        public UUID getProviderUUID() {
            return PROVIDER_UUID;
        }

        @Override
        public void imported() {
        }

        @Override
        public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
            return null;
        }

        @Override
        public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
            return null;
        }

        @Override
        public boolean hasData(MTCompleteModel model) {
            return false;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing) {
            return null;
        }

        @Override
        public boolean hasData(MTCompleteSymbol symbol) {
            return false;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing) {
            return null;
        }

        @Override
        public boolean hasData(MTDocument document) {
            return false;
        }

        @Override
        public Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing) {
            return null;
        }

        @Override
        public void vertexAdded(MTCompleteVertex vertex) {
        }

        @Override
        public void vertexRemoved(MTCompleteVertex vertex) {
        }

        @Override
        public void edgeAdded(MTCompleteEdge edge) {
        }

        @Override
        public void edgeRemoved(MTCompleteEdge edge) {
        }
    }
}
