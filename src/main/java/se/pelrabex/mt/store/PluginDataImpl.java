/*
 * Keeps one plug-in data row in memory: the provider UUID and key are fixed, only the content can
 * change, and save writes all three through the store's database.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTPluginData;

/**
 * Data a plug-in keeps in the repository under its provider UUID and a key.
 */
class PluginDataImpl implements MTPluginData {

    private final DerbyStore s;
    private long id;
    private final String providerUUID;
    private final String key;
    private byte[] content;

    PluginDataImpl(DerbyStore s, long id, String providerUUID, String key, byte[] content) {
        this.s = s;
        this.id = id;
        this.providerUUID = providerUUID;
        this.key = key;
        this.content = content;
    }

    @Override
    public byte[] getBinaryContent() {
        return content;
    }

    @Override
    public void setBinaryContent(byte[] content) {
        this.content = content;
    }

    @Override
    public void save() {
        // The id that Db.save returns replaces the held one, so each later save passes the id
        // returned by the previous save.
        id = s.db().save("MT_PLUGIN_DATA", new String[] {"PROVIDER_UUID", "DATA_KEY", "CONTENT"},
                new Object[] {providerUUID, key, content}, id);
    }
}
