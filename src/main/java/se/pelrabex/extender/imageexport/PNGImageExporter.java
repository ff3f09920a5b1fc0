/*
 * Rasterises a model with `ModelPainter` into an RGB image of the painter's size and encodes it as
 * PNG with the standard ImageIO writer onto the caller's stream. The stream is flushed but not
 * closed.
 */
package se.pelrabex.extender.imageexport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes a model as a PNG image on a white background, one pixel per model unit. It takes no
 * format settings.
 */
public class PNGImageExporter implements ImageExporter {

    @Override
    public String getMimeType() {
        return "image/png";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException {
        // Throws an IOException when no renderer service is registered.
        ModelPainter painter = new ModelPainter(model, language);
        Dimension size = painter.getSize();
        BufferedImage image;
        try {
            // An RGB image uses four bytes per pixel, so a 10,000 x 10,000 model needs about 400
            // MB. Running out of memory is reported as an IOException, not an error.
            image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        } catch (OutOfMemoryError err) {
            throw new IOException("The model is too large for an image of " + size.width + " x " + size.height + " pixels", err);
        }
        Graphics2D g = image.createGraphics();
        try {
            // `TYPE_INT_RGB` has no transparency and starts black, so the background is filled
            // white before painting.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, size.width, size.height);
            painter.paint(g);
        } finally {
            // Frees the graphics even if painting throws.
            g.dispose();
        }
        // `ImageIO.write` returns false rather than throwing when no writer for the format is
        // registered.
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("No PNG writer available");
        }
        out.flush();
    }
}
