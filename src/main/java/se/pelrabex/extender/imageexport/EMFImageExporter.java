/*
 * Writes a model as an EMF file. `ModelPainter` supplies the size and the drawing, and the FreeHEP
 * writer turns that drawing into the file on the caller's stream.
 */
package se.pelrabex.extender.imageexport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphicsio.emf.EMFGraphics2D;

import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Writes a model as an Enhanced Metafile (EMF), drawn as vectors by the FreeHEP graphics library. The format settings
 * given are those of the FreeHEP EMF writer; none given means its defaults.
 */
public class EMFImageExporter implements ImageExporter {

    @Override
    public String getMimeType() {
        return "image/x-emf";
    }

    @Override
    public void write(MTCompleteModel model, MTLanguage language, OutputStream out, Properties properties) throws IOException {
        // Throws an IOException when no renderer service is registered, before anything is
        // written.
        ModelPainter painter = new ModelPainter(model, language);
        // The wrapper keeps the caller's stream open when the writer closes its stream at the end
        // of the export.
        EMFGraphics2D g = new EMFGraphics2D(ModelPainter.unclosable(out), painter.getSize());
        if (properties != null && !properties.isEmpty()) {
            g.setProperties(properties);
        }
        g.startExport();
        try {
            painter.paint(g);
        } finally {
            // Runs even when painting throws, so the writer always finishes. The exception still
            // reaches the caller.
            g.endExport();
        }
        out.flush();
    }
}
