package se.pelrabex.extensions.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes a model as an image of one format (PNG, SVG, EMF, EPS, ...).
 */
public interface ImageExporter {

    /**
     * @return the MIME type of the images written, e.g. "image/png"
     */
    String getMimeType();

    /**
     * Writes the model's diagram as an image.
     * @param model the model
     * @param language the language of the texts shown
     * @param out where the image is written
     * @param properties settings of the format, empty for the defaults
     * @throws IOException if the image cannot be written
     */
    void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException;
}
