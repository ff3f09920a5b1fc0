/*
 * Produces one report file per publication in the form named by the FORM setting. The setting
 * defaults to the first entry of FORMS and is edited through a combo box whose choice is copied
 * back only when the editor's apply actions run. For HTML, every model is appended to one
 * in-memory document with its image embedded as a base64 data URL, and the document is written in
 * finish. For PDF, PdfReport opens the file at once and draws pages as models arrive. Its finish
 * closes the last page and the stream, so finish must always be called.
 */
package se.pelrabex.mt.publish;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

import se.pelrabex.extender.imageexport.ModelPainter;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The publish service of the custom-publish module: publishes the chosen models' content as one
 * report document, named after the profile, in the form the profile names: an HTML document
 * that holds its images, or a PDF with A4 pages.
 */
public class ReportPublishService extends AbstractPublishService {

    /**
     * The type of the report profiles.
     */
    public static final String PROFILE_TYPE = "2conciliate_report_profile";
    /**
     * Setting: the form of the report, one of {@link #FORMS}.
     */
    static final String FORM = "form";
    /**
     * The order matters: the first entry is the default form and the combo box lists the forms in
     * this order.
     */
    static final String[] FORMS = {"html", "pdf"};

    public ReportPublishService() {
        super(PROFILE_TYPE, "ReportPublishService.name", "document.png");
    }

    @Override
    protected Properties defaultSettings() {
        // Keeps the base defaults and only adds the report form.
        Properties settings = super.defaultSettings();
        settings.setProperty(FORM, FORMS[0]);
        return settings;
    }

    @Override
    protected void addEditorFields(JPanel panel, final Properties settings, List<Runnable> apply) {
        final JComboBox<String> form = new JComboBox<>(FORMS);
        // Shows the profile's current form.
        form.setSelectedItem(settings.getProperty(FORM));
        panel.add(new JLabel(langBundle.getString("ReportPublishService.form")));
        panel.add(form);
        // The setting changes only when this apply action runs, so cancelling the editor leaves
        // the form unchanged.
        apply.add(() -> settings.setProperty(FORM, (String) form.getSelectedItem()));
    }

    @Override
    protected Publication startPublication(PublishProfile profile, final Properties settings, File folder,
            final MTLanguage language) throws IOException {
        String form = settings.getProperty(FORM);
        // Characters that file names on common systems reject are replaced, so the title "Q1: a/b"
        // gives "Q1_ a_b". A null title, or one that is blank after trimming, falls back to
        // "report".
        String name = profile.getTitle() == null ? "" : profile.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // The extension is the form value itself, for example "Sales.pdf".
        final File file = new File(folder, (name.isEmpty() ? "report" : name) + "." + form);
        if ("pdf".equals(form)) {
            return new PdfReport(file, settings, language);
        }
        // Any other form value fails before anything is written.
        if (!"html".equals(form)) {
            throw new IOException("Unknown report form " + form);
        }
        // The whole report stays in memory until finish writes it.
        final StringBuilder html = new StringBuilder(htmlHead(profile.getTitle())).append("<h1>")
                .append(escape(profile.getTitle())).append("</h1>\n");
        return new Publication() {
            @Override
            public void add(MTCompleteModel model) throws IOException {
                // When images are off the stream stays empty, so appendModel receives the bare
                // prefix "data:image/png;base64," with no data.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                if (Boolean.parseBoolean(settings.getProperty(IMAGES))) {
                    writePng(model, language, png);
                }
                appendModel(html, model, language, settings,
                        "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
            }

            @Override
            public void finish() throws IOException {
                // Nothing is on disk until this runs, and an existing file of the same name is
                // replaced.
                Files.writeString(file.toPath(), html.append("</body></html>\n"), StandardCharsets.UTF_8);
            }
        };
    }

    /**
     * A report as PDF: each model starts an A4 page with its title and its image, fitted inside
     * the margins and half the page's height; its symbols' texts follow, onto further pages.
     */
    private static class PdfReport implements Publication {

        /**
         * PDF units are points (1/72 inch), and 595 by 842 points is A4.
         */
        private static final Dimension PAGE = new Dimension(595, 842);
        /**
         * Applied on both sides and at the bottom, so lines are at most 595 - 80 = 515 points
         * wide.
         */
        private static final int MARGIN = 40;
        private final OutputStream out;
        private final PDFGraphics2D g;
        private final Properties settings;
        private final MTLanguage language;
        /**
         * Whether a page has been opened and not yet closed, so newPage and finish know whether to
         * call closePage.
         */
        private boolean pageOpen;
        /**
         * Top of the next free line on the current page, measured downward from the page's top
         * edge.
         */
        private int y;

        PdfReport(File file, Properties settings, MTLanguage language) throws IOException {
            this.settings = settings;
            this.language = language;
            // The stream is opened here and closed only in finish; g writes the PDF into it.
            out = new FileOutputStream(file);
            g = new PDFGraphics2D(out, PAGE);
            UserProperties properties = new UserProperties();
            // A custom size equal to PAGE with no margins and no fitting makes one drawing unit
            // one point on the page.
            properties.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
            properties.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, PAGE);
            properties.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
            properties.setProperty(PDFGraphics2D.FIT_TO_PAGE, false);
            // Text stays PDF text instead of being turned into outlines.
            properties.setProperty(PDFGraphics2D.TEXT_AS_SHAPES, false);
            g.setProperties(properties);
            // In multi-page mode pages are opened and closed explicitly, and startExport must run
            // before the first openPage.
            g.setMultiPage(true);
            g.startExport();
        }

        @Override
        public void add(MTCompleteModel model) throws IOException {
            // Each model starts on a fresh page, which is given the model's title.
            newPage(model.getTitle(language));
            text(model.getTitle(language), new Font(Font.SANS_SERIF, Font.BOLD, 16));
            if (Boolean.parseBoolean(settings.getProperty(IMAGES))) {
                ModelPainter painter = new ModelPainter(model, language);
                Dimension size = painter.getSize();
                // Example: a 1000 x 600 image gives min(515/1000, 421/600) = 0.515. The factor is
                // never above 1, so small images are not enlarged.
                double scale = Math.min(1, Math.min((PAGE.width - 2.0 * MARGIN) / size.width,
                        PAGE.height / 2.0 / size.height));
                // A copy of the graphics, so the translation and scaling do not reach the text
                // drawn later.
                Graphics2D image = (Graphics2D) g.create();
                image.translate(MARGIN, y);
                image.scale(scale, scale);
                painter.paint(image);
                image.dispose();
                // The scaled height is rounded up, then a 10-point gap follows before the symbols'
                // texts.
                y += (int) Math.ceil(size.height * scale) + 10;
            }
            for (MTCompleteSymbol symbol : symbols(model)) {
                text(symbol.getTitle(language), new Font(Font.SANS_SERIF, Font.BOLD, 11));
                text(symbol.getType().getName(), new Font(Font.SANS_SERIF, Font.ITALIC, 10));
                if (Boolean.parseBoolean(settings.getProperty(ATTRIBUTES))) {
                    for (MTAttribute attribute : attributes(symbol)) {
                        text(attribute.getType().getTitle() + ": " + attributeText(symbol, attribute),
                                new Font(Font.SANS_SERIF, Font.PLAIN, 10));
                    }
                }
            }
        }

        /**
         * Writes the text in lines that fit between the margins, broken between words.
         */
        private void text(String text, Font font) throws IOException {
            g.setFont(font);
            FontMetrics metrics = g.getFontMetrics();
            String line = "";
            // A null text becomes one empty line, which still moves y down. Leading spaces give an
            // empty first word, and that word adds nothing.
            for (String word : (text == null ? "" : text).split("\\s+")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                // The first word of a line is always taken, so a single word wider than 515 points
                // is drawn past the margin instead of being split.
                if (!line.isEmpty() && metrics.stringWidth(longer) > PAGE.width - 2 * MARGIN) {
                    line(line, metrics);
                    longer = word;
                }
                line = longer;
            }
            // The last collected line is always drawn, even when it is empty.
            line(line, metrics);
        }

        private void line(String line, FontMetrics metrics) throws IOException {
            // Breaks when the line's bottom would pass 842 - 40 = 802. The continuation page has
            // no title, and the line's font is set again for it before drawing.
            if (y + metrics.getHeight() > PAGE.height - MARGIN) {
                newPage(null);
                g.setFont(metrics.getFont());
            }
            // drawString takes the baseline, so the ascent is added to the line's top.
            g.drawString(line, MARGIN, y + metrics.getAscent());
            y += metrics.getHeight();
        }

        private void newPage(String title) throws IOException {
            // The previous page is closed first.
            if (pageOpen) {
                g.closePage();
            }
            g.openPage(PAGE, title);
            // Each new page starts with black, which is the colour every text is drawn in.
            g.setColor(Color.BLACK);
            pageOpen = true;
            y = MARGIN;
        }

        @Override
        public void finish() throws IOException {
            // The stream is closed even when closing the page or ending the export throws.
            try {
                if (pageOpen) {
                    g.closePage();
                }
                g.endExport();
            } finally {
                out.close();
            }
        }
    }
}
