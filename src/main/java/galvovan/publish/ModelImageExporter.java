/*
 * Exports a model to an image file chosen in a Swing save dialog. The registered ImageExporter
 * services whose MIME type has a known file ending each become one file filter. The filter the
 * user leaves selected decides both the exporter and the ending added to the name. After the
 * overwrite check on the calling thread, a SwingWorker loads the full model if needed and streams
 * it to the file, showing a wait cursor until done() reports the outcome.
 */
package galvovan.publish;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.imageexport.ImageExporter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Saves a model as an image file: the user picks the file and, through its filter, the format
 * among the registered {@link ImageExporter} services (PNG, SVG, EMF, EPS); the model is drawn in
 * the current language.
 */
public final class ModelImageExporter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * File endings of the formats the exporters write, by MIME type.
     */
    private static final Map<String, String> EXTENSIONS = new LinkedHashMap<>();

    static {
        EXTENSIONS.put("image/png", "png");
        EXTENSIONS.put("image/svg+xml", "svg");
        EXTENSIONS.put("image/x-emf", "emf");
        // Several MIME types map to one ending, so an exporter is offered whichever of these
        // spellings it reports.
        EXTENSIONS.put("image/emf", "emf");
        EXTENSIONS.put("application/postscript", "eps");
        EXTENSIONS.put("image/x-eps", "eps");
        EXTENSIONS.put("application/eps", "eps");
    }

    private ModelImageExporter() {
    }

    /**
     * Asks for the file and format, then writes the model in the background.
     */
    public static void saveToImage(final MTModelHeader model) {
        // Exporters whose MIME type is not in EXTENSIONS are left out without notice.
        List<ExporterFilter> filters = new ArrayList<>();
        for (ImageExporter exporter : ExtensionFramework.getServices(ImageExporter.class)) {
            String extension = EXTENSIONS.get(exporter.getMimeType());
            if (extension != null) {
                filters.add(new ExporterFilter(exporter, extension));
            }
        }
        if (filters.isEmpty()) {
            JOptionPane.showMessageDialog(Application.getMainFrame(),
                    langBundle.getString("ModelImageExporter.noExporters"),
                    langBundle.getString("Export_To_Image..."), JOptionPane.ERROR_MESSAGE);
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(langBundle.getString("Export_To_Image..."));
        // With the accept-all filter gone, getFileFilter can only return one of the
        // ExporterFilters, which the cast below relies on.
        chooser.setAcceptAllFileFilterUsed(false);
        for (ExporterFilter filter : filters) {
            chooser.addChoosableFileFilter(filter);
        }
        chooser.setFileFilter(filters.get(0));
        // The suggested name uses the first filter's ending; for example, a title "Q1: plan" with
        // PNG first gives "Q1_ plan.png".
        chooser.setSelectedFile(new File(fileName(model.getTitle()) + "." + filters.get(0).extension));
        if (chooser.showSaveDialog(Application.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final ExporterFilter filter = (ExporterFilter) chooser.getFileFilter();
        File chosen = chooser.getSelectedFile();
        // A name lacking the selected ending gets it appended: "chart" under SVG becomes
        // "chart.svg", and "chart.png" under SVG becomes "chart.png.svg".
        if (!filter.accept(chosen)) {
            chosen = new File(chosen.getParentFile(), chosen.getName() + "." + filter.extension);
        }
        // The check runs after the ending is added, so it asks about the file that will actually
        // be written.
        if (chosen.exists()) {
            int answer = JOptionPane.showConfirmDialog(Application.getMainFrame(),
                    String.format(langBundle.getString("ModelImageExporter.overwrite"), chosen.getName()),
                    langBundle.getString("Export_To_Image..."), JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        final File file = chosen;
        // The language is read here, before the worker starts, so the image uses the language
        // current when the user confirmed.
        final MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
        Application.displayWaitCursor();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // A header that is already a complete model is used as is; otherwise load() runs
                // on the worker thread, not the event thread.
                MTCompleteModel complete = model instanceof MTCompleteModel ? (MTCompleteModel) model : model.load();
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                    // An empty Properties passes no exporter options.
                    filter.exporter.write(complete, language, out, new Properties());
                }
                return null;
            }

            @Override
            protected void done() {
                // The cursor is restored first, on success and failure alike.
                Application.hideWaitCursor();
                // get() rethrows a failure of doInBackground wrapped in ExecutionException; only
                // that case is shown to the user, while an interruption is only logged.
                try {
                    get();
                } catch (InterruptedException ex) {
                    Logger.getLogger(ModelImageExporter.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(ModelImageExporter.class.getName()).log(Level.SEVERE, null, ex);
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * The title with the characters that file systems refuse replaced.
     */
    private static String fileName(String title) {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets and pipe each
        // become an underscore, then the ends are trimmed: "a/b?" gives "a_b_", and a null or
        // blank title gives "model".
        String name = title == null ? "" : title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.isEmpty() ? "model" : name;
    }

    /**
     * Offers one exporter's format in the file chooser.
     */
    private static class ExporterFilter extends FileFilter {

        private final ImageExporter exporter;
        private final String extension;

        ExporterFilter(ImageExporter exporter, String extension) {
            this.exporter = exporter;
            this.extension = extension;
        }

        @Override
        public boolean accept(File f) {
            // Directories pass so the chooser can still navigate; the ending match ignores case,
            // so "Map.PNG" passes for png.
            return f.isDirectory() || f.getName().toLowerCase(Locale.ROOT).endsWith("." + extension);
        }

        @Override
        public String getDescription() {
            // For "svg" this gives "SVG (*.svg)".
            return extension.toUpperCase(Locale.ROOT) + " (*." + extension + ")";
        }
    }
}
