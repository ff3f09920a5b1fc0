/*
 * Holds an image's UUID and name, turns a BufferedImage into PNG bytes in memory, and writes them
 * to MT_IMAGE through the store's Db on save. byId reads a row back without its content, so the
 * bytes live only in this object between setImageData and save.
 */
package se.pelrabex.mt.store;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTImage;

/**
 * An image stored in the repository as PNG, served at {@code mt:image/UUID}.
 */
class ImageImpl implements MTImage {

    private final DerbyStore s;
    final long id;
    private final String uuid;
    private String name;
    /**
     * PNG bytes from setImageData; null until it is called, and then save leaves the stored
     * content as it is.
     */
    private byte[] data;

    ImageImpl(DerbyStore s, long id, String uuid, String name) {
        this.s = s;
        this.id = id;
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * Reads only ID, UUID and NAME, so the image it gives has null data until setImageData is
     * called.
     */
    static ImageImpl byId(DerbyStore s, long id) {
        return s.db().first("SELECT ID, UUID, NAME FROM MT_IMAGE WHERE ID = ?",
                rs -> new ImageImpl(s, rs.getLong(1), rs.getString(2), rs.getString(3)), id);
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setImageData(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            data = out.toByteArray();
        } catch (IOException ex) {
            throw new MTAccessException(ex);
        }
    }

    /**
     * Stores the image; a new image (id 0) is inserted, or replaces one of the same UUID.
     */
    @Override
    public void save() {
        Db db = s.db();
        // The row is looked up by UUID, not by the id field, which plays no part in saving; the
        // branch below treats 0 as no row with this UUID.
        long existing = db.number("SELECT ID FROM MT_IMAGE WHERE UUID = ?", uuid);
        if (existing == 0) {
            // A new row takes data as it is, which is null if setImageData was never called.
            db.insert("INSERT INTO MT_IMAGE (UUID, NAME, CONTENT) VALUES (?,?,?)", uuid, name, data);
        } else if (data != null) {
            db.update("UPDATE MT_IMAGE SET NAME = ?, CONTENT = ? WHERE ID = ?", name, data, existing);
        } else {
            // Without new data only the name changes, so an image loaded by byId can be renamed
            // without reading its content.
            db.update("UPDATE MT_IMAGE SET NAME = ? WHERE ID = ?", name, existing);
        }
    }
}
