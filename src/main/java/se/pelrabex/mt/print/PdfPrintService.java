/*
 * Prints chosen models of the current workspace to one PDF file. The dialog lists every model of
 * the workspace sorted by title, preselects the model on the binder's selected page and the
 * current paper layout, and on Print asks for a file, closes itself and runs print through a
 * background writer. print loads each chosen header into a complete model and draws it with a
 * ModelPainter, one page per model, all between a single startExport and endExport on one
 * PDFGraphics2D. The dialog's background task opens and closes the output stream.
 */
package se.pelrabex.mt.print;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.imageexport.ModelPainter;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The print service of the print-pdf module (File &gt; Print to PDF): its dialog offers the
 * workspace's models, the one shown chosen, and the paper layouts of the repository
 * configuration, and writes one PDF with a page per chosen model, drawn by the renderer and
 * fitted inside the layout's margins.
 */
public class PdfPrintService implements PrintService {

    /**
     * Fetched once, when the class is initialised, so every text here comes from the bundle
     * current at that moment.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void showPrintDialog(Frame owner) {
        // A new dialog each time, so the model list and layouts are read afresh on every opening.
        new PrintDialog(owner).setVisible(true);
    }

    /**
     * Writes one page per model, in the current language, on paper of the layout's size.
     * @param models the models to print, in page order
     * @param layout the paper size and the margins the model is fitted inside
     * @param out where the PDF is written; it is closed when done
     * @throws IOException if no renderer is installed or the PDF cannot be written
     */
    public void print(List<? extends MTModelHeader> models, PaperLayout layout, OutputStream out) throws IOException {
        // This language decides both the texts the painter draws and each page's title.
        MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
        Dimension paper = new Dimension(layout.getWidth(), layout.getHeight());
        // Every page goes through this one graphics object, so the whole list ends up in a single
        // document.
        PDFGraphics2D g = new PDFGraphics2D(out, paper);
        UserProperties properties = new UserProperties();
        // PAGE_SIZE names CUSTOM_PAGE_SIZE, telling the exporter to take its size from the
        // property set on the next line; both come from the layout's width and height.
        properties.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
        properties.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, paper);
        properties.setProperty(PDFGraphics2D.PAGE_MARGINS, layout.getMargins());
        // With fitting on, each page's drawing is scaled into the paper less the layout's margins,
        // whatever size the painter reports.
        properties.setProperty(PDFGraphics2D.FIT_TO_PAGE, true);
        // Texts stay texts, so that the PDF can be searched.
        properties.setProperty(PDFGraphics2D.TEXT_AS_SHAPES, false);
        g.setProperties(properties);
        // Set before startExport, which begins the document in this mode, so each openPage and
        // closePage pair becomes its own page.
        g.setMultiPage(true);
        g.startExport();
        try {
            for (MTModelHeader header : models) {
                // Models are loaded one at a time; a load that throws ends the loop, and the later
                // models are not printed.
                MTCompleteModel model = header.load();
                ModelPainter painter = new ModelPainter(model, language);
                // The page is opened at the painter's own size and labelled with the model's title
                // in the current language; fitting then maps it onto the paper.
                g.openPage(painter.getSize(), model.getTitle(language));
                painter.paint(g);
                // Every openPage is closed before the next model starts.
                g.closePage();
            }
        } finally {
            // Runs even when loading or painting throws, so the export is ended before the
            // exception reaches the caller.
            g.endExport();
        }
    }

    /**
     * Chooses the models and the paper layout, then the file, and prints in the background.
     */
    private class PrintDialog extends UIDialog {

        /**
         * Allows several models to be selected; the selection is read back in list order.
         */
        private final JList<MTModelHeader> modelList;
        /**
         * Filled from the repository configuration's layout map, in that map's iteration order.
         */
        private final JComboBox<PaperLayout> layouts;

        PrintDialog(Frame owner) {
            super(owner, true);
            setTitle(langBundle.getString("Print_to_PDF"));
            List<MTModelHeader> models = new ArrayList<>();
            // All models of the current workspace, read as headers through the query's iterator.
            ExtensionFramework.getStore().getCurrentWorkspace().createQuery().models().selectAll().execute()
                    .getIterator(MTModelHeader.class).forEachRemaining(models::add);
            // Case-insensitive, so "alpha" comes before "Beta" and not after it.
            models.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
            modelList = new JList<>(models.toArray(new MTModelHeader[0]));
            // The list shows each header's title instead of its toString.
            modelList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                        boolean selected, boolean focus) {
                    return super.getListCellRendererComponent(list, ((MTModelHeader) value).getTitle(), index,
                            selected, focus);
                }
            });
            // With no binder service, or no selected page, no model starts out selected.
            Binder binder = ExtensionFramework.getService(Binder.class);
            Page page = binder == null ? null : binder.getSelectedPage();
            for (int i = 0; i < models.size(); i++) {
                // Matched by ID rather than by object, so the header on the page counts as the
                // same model as the one from the query.
                if (page != null && page.getContent() instanceof MTModelHeader
                        && ((MTModelHeader) page.getContent()).getID() == models.get(i).getID()) {
                    modelList.setSelectedIndex(i);
                }
            }
            layouts = new JComboBox<>(RepositoryConfigurationDudemeister.instance().getPaperLayouts().values()
                    .toArray(new PaperLayout[0]));
            PaperLayout current = Margin.instance().getCurrentPaperLayout();
            if (current != null) {
                // A non-editable JComboBox selects only an item equal to one in its list;
                // otherwise the first layout stays selected.
                layouts.setSelectedItem(current);
            }
            JPanel content = new JPanel(new BorderLayout(0, 6));
            content.add(new JLabel(langBundle.getString("PdfPrintService.models")), BorderLayout.NORTH);
            content.add(new JScrollPane(modelList), BorderLayout.CENTER);
            JPanel layoutRow = new JPanel(new BorderLayout(6, 0));
            layoutRow.add(new JLabel(langBundle.getString("PdfPrintService.paperLayout")), BorderLayout.WEST);
            layoutRow.add(layouts, BorderLayout.CENTER);
            content.add(layoutRow, BorderLayout.SOUTH);
            content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 0, 8));
            setContentWithButtons(content, new JButton(new AbstractAction(langBundle.getString("PdfPrintService.print")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    printChosen();
                }
            }), createDisposeButton(langBundle.getString("Cancel")));
            setSize(400, 400);
            setLocationRelativeTo(owner);
        }

        private void printChosen() {
            // In list order, which is title order, whatever order the user clicked the models in.
            final List<MTModelHeader> chosen = modelList.getSelectedValuesList();
            final PaperLayout layout = (PaperLayout) layouts.getSelectedItem();
            // With nothing selected, or no layout in the configuration, Print does nothing and the
            // dialog stays open.
            if (chosen.isEmpty() || layout == null) {
                return;
            }
            File chosenFile = UISwingUtils.selectFile(this, 1, null, langBundle.getString("Print_to_PDF"), null,
                    langBundle.getString("PdfPrintService.fileType"), new String[] {".pdf"});
            // Cancelling the file chooser leaves the dialog open with its choices.
            if (chosenFile == null) {
                return;
            }
            // The extension is checked case-insensitively: "plan.PDF" is kept as it is, and "plan"
            // becomes "plan.pdf" in the same folder.
            final File file = chosenFile.getName().toLowerCase().endsWith(".pdf") ? chosenFile
                    : new File(chosenFile.getParentFile(), chosenFile.getName() + ".pdf");
            // Taken before dispose, so the background writer still has a window to report to once
            // this dialog is gone.
            final Frame owner = (Frame) getOwner();
            dispose();
            UISwingUtils.writeInBackground(owner, file, () -> {
                // The file is opened only inside the background task; try-with-resources closes it
                // even when print throws, after print's own endExport.
                try (OutputStream out = new FileOutputStream(file)) {
                    PdfPrintService.this.print(chosen, layout, out);
                }
                // The task has no result to pass on.
                return null;
            }, langBundle.getString("Print_to_PDF"), langBundle.getString("PdfPrintService.done"),
                    langBundle.getString("PdfPrintService.failed"));
        }
    }
}
