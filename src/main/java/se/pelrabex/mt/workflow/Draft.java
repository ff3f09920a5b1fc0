/*
 * Captures everything needed to show and later import one model as a draft, computed eagerly in
 * the constructor from a complete model and a language. The preview image comes from the first PNG
 * image exporter, with a transparent 128-pixel square used as a fallback, and the thumbnail is
 * derived from that image. The model content is produced by running the export service on just
 * this model into a temporary file and keeping the bytes. Construction therefore needs the
 * extension framework, store and current workspace to be available, and an export failure makes
 * the constructor throw.
 */
package se.pelrabex.mt.workflow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;

/**
 * Data object describing a draft model uploaded to the pelrabex server.
 * 
 * The draft contains all information needed show the model in the draft manager and
 * import the model as a regular model.
 * The model content is transferred as a binary blob that has been originally created
 * by the export service.
 */
public class Draft {

    private final long id;
    private final String uuid;
    private final String title;
    private final MTUserHeader user;
    private final Date created;
    /**
     * Holds the newest revision log entry, and is empty when the log is empty or the newest entry
     * has no message.
     */
    private final Optional<MTRevisionLogEntry> logEntry;
    private final BufferedImage image;
    private final BufferedImage thumbnail;
    /**
     * Raw bytes of the export file; the getter hands out this same array.
     */
    private final byte[] exportData;
    private final ModelType modelType;

    /**
     * @param model the complete version of a single model
     * @param language the language used for the title and image
     */
    Draft(MTCompleteModel model, MTLanguage language) {
        id = model.getID();
        uuid = model.getUUID();
        title = model.getTitle(language);
        user = model.getCreatedBy();
        created = model.getCreated();
        modelType = model.getType();
        // Sorting with a negated comparison puts the latest timestamp first; the filter is applied
        // after picking it, so an older entry with a message is never used. Example: entries at
        // 10:00 with "fix" and 11:00 with a null message give an empty result.
        logEntry = model.getRevisionLog().stream()
                .sorted((a, b) -> -a.getTimestamp().compareTo(b.getTimestamp()))
                .findFirst().filter(e -> e.getMessage() != null);
        // The image must be built before the thumbnail, which scales it.
        image = createImage(model,language);
        thumbnail = createThumbnail(128, image);
        exportData = createExportData(model);
    }

    public long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public MTUserHeader getUser() {
        return user;
    }

    public Date getCreated() {
        return created;
    }

    public Optional<MTRevisionLogEntry> getLogEntry() {
        return logEntry;
    }

    public BufferedImage getThumbnail() {
        return thumbnail;
    }

    public BufferedImage getImage() {
        return image;
    }

    public byte[] getExportData() {
        return exportData;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Only the first registered exporter with MIME type image/png is used; the PNG bytes it writes
     * are decoded back into an image.
     */
    private BufferedImage createImage(MTCompleteModel model, MTLanguage language) {
        return ExtensionFramework.getServices(ImageExporter.class).stream()
                .filter(exp -> exp.getMimeType().equals("image/png"))
                .findFirst()
                .map(pngExp -> {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try {
                        pngExp.write(model, language, out, new Properties());
                        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                    // Reached after a logged failure, so a broken export yields a blank preview
                    // instead of an exception.
                    return createEmptyImage(128);
                })
                .orElse(createEmptyImage(128));
    }

    /**
     * Produces a square ARGB image filled with a fully transparent colour.
     */
    private BufferedImage createEmptyImage(int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Alpha 0 makes the fill transparent, so anything drawn later shows over nothing.
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, size, size);
        g.dispose();
        return img;
    }

    /**
     * The result is always size by size; a smaller image is drawn unscaled at the top-left corner
     * and the rest stays transparent.
     */
    private BufferedImage createThumbnail(int size, BufferedImage image) {
        BufferedImage result = createEmptyImage(size);
        // Scaling happens when either dimension exceeds the size, e.g. a 300 by 100 image with
        // size 128 is fitted, but a 100 by 100 image is not.
        if (image.getWidth() > size || image.getHeight() > size) {
            image = GraphicsUtil.fit(image, size, size);
        }
        Graphics2D g = result.createGraphics();
        g.setColor(new Color(230, 230, 230));
        g.drawImage(image, 0, 0, null);
        // Java2D outlines cover width plus one pixels, so size minus one keeps the light grey
        // border inside the image: for 128 it runs from pixel 0 to 127.
        g.drawRect(0, 0, size - 1, size - 1);
        g.dispose();
        return result;
    }

    /**
     * Exports only this model, selected by its ID in the current workspace, and returns the export
     * file's bytes.
     */
    private byte[] createExportData(MTCompleteModel model) {
        MTStore store = ExtensionFramework.getStore();
        MTExportService exportService = ExtensionFramework.getService(MTExportService.class);
        MTExportConfig config = exportService.createConfig();
        config.addContent(
                MTCompleteModel.class,
                store.getCurrentWorkspace()
                        .createQuery()
                        .models()
                        .select(Arrays.asList(model.getID())));

        try {
            
            // The export service writes to a file, so a temporary file is used and read back
            // whole.
            Path tmpFile = Files.createTempFile("draft-export", ".bmt");
            try {
                config.setExportFile(tmpFile.toFile());
                // Removal history is left out of the draft export.
                config.setExportRemovalHistory(false);
                // Only export the current language
                config.setLanguages(Arrays.asList(store.getCurrentLanguage()));
                exportService.runExport(config);
                return Files.readAllBytes(tmpFile);
            } finally {
                // Deleted in finally, so the temporary export does not remain after success or
                // failure.
                tmpFile.toFile().delete();
            }
        } catch (Exception ex) {
            // Checked failures become unchecked, which makes the Draft constructor fail.
            throw new RuntimeException(ex);
        }
    }
}
