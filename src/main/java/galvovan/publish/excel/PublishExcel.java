package galvovan.publish.excel;

import galvovan.language.Babel;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.ArrayUtil;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Writes the selected models into one HSSF workbook: a summary sheet of symbols, plus, if
 * requested, one sheet per model with its picture and a RACI matrix. Cancelling is only checked
 * between models.
 */
public class PublishExcel implements IProgressBarMediator {
    // Write to this path.
    private String pathToDirectory;
    // The progress bar.
    private IProgressBarDialog progressBarDialog;
    // Should models be included.
    private boolean includeModels;
    // Should a more extended summary be generated or not.
    private boolean extendedSummary = true;
    // Selected models.
    private Set<Long> selectedModels;
    // Set of excluded description types.
    private Set<String> excludedDescriptionTypes;
    // The percent steps to raise the progress bar.
    private float mPercentPerModel;
    // The exporting workbook.
    private HSSFWorkbook mWorkbook = new HSSFWorkbook();
    // Flag if the publishing has been interrupted.
    private boolean mInterrupted;
    // All unique sheet names.
    private Map<String, Integer> mUniqueNames = new HashMap<String, Integer>();
    // The ExtensionsHelper to find the correct implementations.
    private ExtensionsHelperImpl helper = new ExtensionsHelperImpl(ExtensionFramework.getContext());
    // Constants.
    private final short COL_TITLE = 1;
    private final short COL_TYPE = 2;
    private final short COL_STATUS = 3;
    private final short COL_CATEGORY = 4;
    // These columns are only used when 'extendedSummary' is set to true.
    private final short COL_MODEL_TITLE = 0;
    private final short COL_MODEL_STATUS = 5;
    private final short COL_MODEL_CATEGORY = 6;
    /**
     * This is 7 with the extended summary, after model status 5 and model category 6, and 5
     * otherwise, right after category 4.
     */
    private final short COL_FIRST_DESCRIPTION;
    // Multi language support.
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    // Summary.
    private HSSFSheet summarySheet;
    /**
     * New description headings are added to this row as new attribute types appear.
     */
    private HSSFRow summaryHeading;

    /**
     * Creates a publisher that writes the selected models to an Excel file.
     *
     * @param aPathToDirectory
     * @param selectedModels
     * @param aIncludeModels
     * @param useExtendedSummary
     * @param excludedDescriptionTypes
     */
    public PublishExcel(String aPathToDirectory, Set<Long> selectedModels, boolean aIncludeModels, boolean useExtendedSummary, Set<String> excludedDescriptionTypes) {
        this.includeModels = aIncludeModels;
        this.pathToDirectory = aPathToDirectory;
        // Selected models.
        this.selectedModels = selectedModels;
        // Chosen description types to exclude.
        this.excludedDescriptionTypes = excludedDescriptionTypes;
        // Extended summary or not.
        this.extendedSummary = useExtendedSummary;
        // First column for descriptions depends on if we have an extended summary or not.
        if (extendedSummary) {
            COL_FIRST_DESCRIPTION = 7;
        } else {
            COL_FIRST_DESCRIPTION = 5;
        }
    }

    /**
     * This is also called from publish's finally block. It clears references but keeps mWorkbook.
     */
    public void dispose() {
        if (this.progressBarDialog != null) {
            this.progressBarDialog.hideDialog(true);
        }
        this.pathToDirectory = null;
        this.progressBarDialog = null;
        this.selectedModels = null;
    }

    // From IProgressBarMediator.
    @Override
    public void doCancel() {
        // This only sets a flag. The model being written finishes, and the loop stops before the
        // next one.
        progressBarDialog.setProgressText(langBundle.getString("Canceling..."));
        progressBarDialog.setDialogTitle(langBundle.getString("Operation_canceled"));
        mInterrupted = true;
    }

    // From IProgressBarMediator.
    @Override
    public void doOk() {
    }

    // From IProgressBarMediator.
    @Override
    public void setProgressBarDialog(IProgressBarDialog aDialog) {
        this.progressBarDialog = aDialog;
        this.progressBarDialog.setCancelButtonVisible(true);
        this.progressBarDialog.setOkButtonVisible(false);
        this.progressBarDialog.setDialogTitle(langBundle.getString("Publishing_to_Excel"));
        this.progressBarDialog.setProgress(0);
        this.progressBarDialog.setProgressText(langBundle.getString("Initializing..."));
    }

    /**
     * dispose() in the finally block clears selectedModels, so an instance supports a single
     * publish() call; a second call fails on selectedModels.size(). Cancelling or a write error
     * returns false, and nothing is written to disk in that case.
     */
    public boolean publish() throws Exception {
        mInterrupted = false;
        // progressBarDialog is assigned only in setProgressBarDialog, so the calls below depend on
        // createDialog having called back with the new dialog.
        ProgressBarDialog.createDialog(this);
        progressBarDialog.showDialog();
        // First, set progress bar indeterminate until we are sure how many models we have.
        progressBarDialog.setIndeterminate(true);
        // The number of percent points one model can be.
        mPercentPerModel = 100.0f / selectedModels.size();
        // Run the operation and display feedback to the user accordingly.
        boolean success = false;
        try {
            success = runPublish();
            if (success) {
                try {
                    // Write workbook to disk.
                    FileOutputStream fileOut = new FileOutputStream(pathToDirectory);
                    mWorkbook.write(fileOut);
                    fileOut.close();
                    // Progress is reported with count before it is incremented, so the loop stops
                    // one step short. With 4 models it shows 0, 25, 50 and 75, and this line
                    // completes it.
                    progressBarDialog.setProgress(100);
                } catch (IOException ex) {
                    Logger.getLogger(PublishExcel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, langBundle.getString("could_not_write_excel"), langBundle.getString("Error_writing_to_file"), JOptionPane.WARNING_MESSAGE);
                    // Should return false
                    success = false;
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            progressBarDialog.hideDialog(true);
            dispose();
        }
        return success;
    }

    /**
     * Starts the process of publishing.
     *
     * @return true if the publishing was successful.
     * @throws IOException
     */
    private boolean runPublish() throws IOException {
        // Counter to keep track of loaded items.
        int count = 0;
        // Prepare summary sheet.
        createSummarySheet();
        // The number of models is known, show determinate progress.
        this.progressBarDialog.setIndeterminate(false);
        // Run thru each item.
        for (Long modelId : selectedModels) {
            // Interrupted?
            if (mInterrupted) {
                return false;
            }
            // Get item.
            MTCompleteModel model = ExtensionFramework.getStore().getModelStore().findModel(modelId).load();
            // The flag is checked again after load(), so a cancel that arrives while a model is
            // loading skips that model.
            if (!mInterrupted) {
                // Progress text.
                progressBarDialog.setProgressText(String.format(langBundle.getString("Publishing_model"), model.getTitle()));
                if (includeModels) {
                    // Write model. All info are added into the columns.
                    writeModel(model);
                }
                // Add to summary.
                addToSummary(model);
            }
            // Display progress? Only if not interrupted.
            if (!mInterrupted) {
                // Count items and update progressbar.
                progressBarDialog.setProgress((int) ((count++) * mPercentPerModel));
            }
        }
        // Publishing is done, cancelling is no longer possible.
        this.progressBarDialog.setCancelButtonVisible(false);
        // Signalize that all is well.
        return true;
    }

    private HSSFRichTextString createHeadline(String aHeadline, HSSFFont aFont) {
        HSSFRichTextString toReturn = new HSSFRichTextString(aHeadline);
        toReturn.applyFont(aFont);
        return toReturn;
    }
    // Index to current row.
    private int summaryRowIndex = 0;
    // Bold font for the summary headings.
    private HSSFFont summaryFont;
    // Need to set line wrapping for the presented elements.
    private HSSFCellStyle summaryStyle;
    // Column mapping for the description columns.
    private List<MTAttributeTypeHeader> summaryDescriptionColumns;

    /**
     * This must run before any writeModel. That makes the summary the first sheet and registers
     * its name first, so a model with the same title gets the " (2)" suffix.
     */
    private void createSummarySheet() {
        progressBarDialog.setProgressText(langBundle.getString("Creating_summary..."));
        // Create summary sheet and formatting.
        String sheetName = convertSheetName(langBundle.getString("Summary"));
        summarySheet = mWorkbook.createSheet(sheetName);
        // Column widths are in 1/256 of a character: 3840 below is 15 characters, and the default
        // here is 30.
        summarySheet.setDefaultColumnWidth((short) 30);
        // Array to keep track of all found descriptions.
        summaryDescriptionColumns = new ArrayList<MTAttributeTypeHeader>();
        // Prepare a bold font for the headings.
        summaryFont = mWorkbook.createFont();
        summaryFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
        // The post-increment puts the heading in row 0 and the first data row in row 1.
        summaryHeading = summarySheet.createRow(summaryRowIndex++);
        summaryHeading.createCell(COL_TITLE).setCellValue(createHeadline(langBundle.getString("Object"), summaryFont));
        summaryHeading.createCell(COL_TYPE).setCellValue(createHeadline(langBundle.getString("Type"), summaryFont));
        summaryHeading.createCell(COL_STATUS).setCellValue(createHeadline(langBundle.getString("Status"), summaryFont));
        summaryHeading.createCell(COL_CATEGORY).setCellValue(createHeadline(langBundle.getString("Category"), summaryFont));
        // Need to add more items?
        if (extendedSummary) {
            // Column 0 is filled only with the extended summary; otherwise it stays empty.
            summaryHeading.createCell(COL_MODEL_TITLE).setCellValue(createHeadline(langBundle.getString("[Model]"), summaryFont));
            summaryHeading.createCell(COL_MODEL_STATUS).setCellValue(createHeadline(langBundle.getString("[Model_status]"), summaryFont));
            summaryHeading.createCell(COL_MODEL_CATEGORY).setCellValue(createHeadline(langBundle.getString("[Model_category]"), summaryFont));
        }
        // Modify columns.
        summarySheet.setColumnWidth(COL_TYPE, (short) 3840);
        summarySheet.setColumnWidth(COL_STATUS, (short) 3840);
        summarySheet.setColumnWidth(COL_CATEGORY, (short) 3840);
        // Need to set line wrapping for the presented elements.
        summaryStyle = mWorkbook.createCellStyle();
        summaryStyle.setWrapText(true);
    }

    /**
     * Adds a model to the summary of vertices.
     *
     * @param model
     */
    private void addToSummary(MTCompleteModel model) {
        for (MTCompleteVertex vertex : model.getVertices()) {
            addToSummary(vertex.getSymbol(), model);
        }
    }
    // Exists across all models. Keeps track of all the symbols that are mapped in the summary.
    private Set<String> symbolsInSummary = new HashSet<String>();

    /**
     * Adds a symbol with the model it belongs to into the summary.
     *
     * @param symbol
     */
    private void addToSummary(MTCompleteSymbol symbol, MTCompleteModel model) {
        // With the extended summary, a symbol gets one row per model it appears in. Otherwise it
        // gets one row for the whole run. Either way, several vertices of the same symbol in one
        // model give only one row.
        String id = extendedSummary ? symbol.getUUID() + model.getUUID() : symbol.getUUID();
        if (symbolsInSummary.contains(id)) {
            return;
        }
        // Create row.
        this.symbolsInSummary.add(id);
        // The row index advances only for rows that are actually added, so skipped duplicates
        // leave no gaps.
        HSSFRow row = summarySheet.createRow(summaryRowIndex++);
        // Write info to cells.
        createSymbolSummary(row, summaryHeading, summaryFont, summaryStyle, symbol, model, summaryDescriptionColumns, true);
    }

    /**
     * Fill in a row with details from a symbol.
     *
     * @param row
     * @param headingRow the heading row.
     * @param headingFont The font to use when creating headings.
     * @param style The style to use.
     * @param symbol The symbol.
     * @param model The model.
     * @param descrColumns The list with mapping of columns to description types.
     * @param printSymbolInfo true if the symbol title, type, category and status should be printed (if applicable).
     */
    private void createSymbolSummary(HSSFRow row, HSSFRow headingRow, HSSFFont headingFont, HSSFCellStyle style, MTCompleteSymbol symbol, MTCompleteModel model, List<MTAttributeTypeHeader> descrColumns, boolean printSymbolInfo) {
        if (printSymbolInfo) {
            // Create cells for the basic information about the symbol.
            row.createCell(COL_TITLE).setCellValue(new HSSFRichTextString(symbol.getTitle()));
            row.createCell(COL_TYPE).setCellValue(new HSSFRichTextString(symbol.getType().getName()));
            // Should fill in status? Do this if there is a status defined.
            MTStatusHeader status = symbol.getStatus();
            if (status != null) {
                row.createCell(COL_STATUS).setCellValue(new HSSFRichTextString(status.getTitle()));
            }
            // Any categories?
            List<MTCategoryHeader> categories = new ArrayList<MTCategoryHeader>(symbol.getCategories());
            if (!categories.isEmpty()) {
                // Build a string with the names.
                String text = "";
                for (int i = 0; i < categories.size(); i++) {
                    text += categories.get(i).getTitle();
                    if (i < categories.size() - 1) {
                        text += ", ";
                    }
                }
                row.createCell(COL_CATEGORY).setCellValue(new HSSFRichTextString(text));
            }
        }
        // Need to add more info?
        if (extendedSummary && model != null) {
            // Model status.
            MTStatusHeader modelStatus = model.getStatus();
            if (modelStatus != null) {
                row.createCell(COL_MODEL_STATUS).setCellValue(new HSSFRichTextString(modelStatus.getTitle()));
            }
            // Model category.
            List<MTCategoryHeader> categories = new ArrayList<MTCategoryHeader>(model.getCategories());
            if (!categories.isEmpty()) {
                // Build a string with the names.
                String text = "";
                for (int i = 0; i < categories.size(); i++) {
                    text += categories.get(i).getTitle();
                    if (i < categories.size() - 1) {
                        text += ", ";
                    }
                }
                row.createCell(COL_MODEL_CATEGORY).setCellValue(new HSSFRichTextString(text));
            }
            // Model title.
            row.createCell(COL_MODEL_TITLE).setCellValue(new HSSFRichTextString(model.getTitle()));
        }
        if (printSymbolInfo) {
            // Create cells for descriptions.
            for (MTAttribute attr : symbol.getAttributes()) {
                // excludedDescriptionTypes holds type UUIDs and must not be null, because it is
                // queried for every attribute.
                MTAttributeTypeHeader descrType = attr.getType();
                // Create new column if necessary.
                // The user maybe wants to exclude certain description types from the report.
                if (!excludedDescriptionTypes.contains(descrType.getUUID())) {
                    // indexOf returns -1 for a type not seen yet, which puts col one below
                    // COL_FIRST_DESCRIPTION; that is the test for giving the type a new column.
                    // With the extended summary the first new type gets column 7 and the next one
                    // 8. A type keeps its column for the whole run because
                    // summaryDescriptionColumns is shared by all models.
                    short col = (short) (COL_FIRST_DESCRIPTION + descrColumns.indexOf(descrType));
                    // Create new column reference if not already done.
                    if (col < COL_FIRST_DESCRIPTION) {
                        descrColumns.add(descrType);
                        col = (short) (COL_FIRST_DESCRIPTION + descrColumns.size() - 1);
                        // Create the headline for the new column.
                        String title = descrType.getTitle();
                        HSSFCell cell = headingRow.createCell(col);
                        cell.setCellValue(createHeadline(title, headingFont));
                    }
                    // Create the cell for the description.
                    HSSFCell cell = row.createCell(col);
                    cell.setCellStyle(style);
                    cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                    // Get a "human" presentation if this description data and fill in the cell with this value.
                    cell.setCellValue(new HSSFRichTextString(getStringPresentation(symbol.getUUID(), attr)));
                }
            }
        }
    }

    /**
     * Returns a "human" string presentation for an attribute. If no data type is set for the attribute type an empty string will be returned.
     *
     * @param attribute The attribute.
     * @return the string presentation or an empty string.
     */
    private String getStringPresentation(String objectUUID, MTAttribute attribute) {
        // Rich text is handled before any presenter lookup. A type with no matching data type
        // service gets a null dataType, finds no presenter, and yields "".
        AttributeDataType dataType = getDataTypeFor(attribute.getType());
        // If the datatype is rich text, then let's just unformat it and return text only.
        if (dataType != null && "se.pelrabex.rich.text".equals(dataType.getID())) {
            return StringUtil.removeTags(attribute.getData());
        }
        // Get a presenter for this type.
        AttributePresenter presenter = getPresenterFor(dataType);
        if (presenter != null) {
            // The object's UUID is passed so the presenter can resolve values that belong to this
            // symbol.
            PreparedAttribute preparedAttr = presenter.prepare(attribute.getData(), attribute.getType().getRefinement(), dataType, objectUUID);
            return presenter.stringPresentation(preparedAttr);
        }
        // Return empty string.
        return "";
    }

    /**
     * Returns an attribute datatype implementation for the specified attribute type.
     *
     * @param attributeType The attribute type.
     * @return the implementation of the attribute data type.
     */
    private AttributeDataType getDataTypeFor(MTAttributeTypeHeader attributeType) {
        // The first service whose ID matches wins, in the order the helper returns them. The list
        // is scanned again for every attribute.
        AttributeDataType toReturn = null;
        // Can only get the data type implementation if a type exists.
        if (attributeType != null) {
            // Iterate thru all the available data type services.
            for (AttributeDataType dataType : helper.getServices(AttributeDataType.class)) {
                // If the wanted data type id is matched, then use it.
                if (dataType.getID().equals(attributeType.getDataType())) {
                    toReturn = dataType;
                    break;
                }
            }
        }
        // Can be null.
        return toReturn;
    }

    /**
     * Returns a presenter implementation matching the specified attribute data type.
     *
     * @param dataType The attribute data type to match.
     * @return the presenter that can be used to show a string presentation for this type.
     */
    private AttributePresenter getPresenterFor(AttributeDataType dataType) {
        // The first presenter that reports support wins; there is no ranking among several
        // candidates.
        AttributePresenter toReturn = null;
        // Can only get presenter if we have a type to pass.
        if (dataType != null) {
            // Iterate thru all the available attribute presenters.
            for (AttributePresenter presenter : helper.getServices(AttributePresenter.class)) {
                // Match the wanted attribute data type with the presenter.
                if (presenter.isSupported(dataType)) {
                    toReturn = presenter;
                    break;
                }
            }
        }
        // Can be null.
        return toReturn;
    }

    /**
     * Removes all HTML tags from given string.
     *
     * @param aStr String to be filtered.
     * @return String without HTML tags.
     */
    private static String filterHTML(String aStr) {
        // Replace all html comments before anything else.
        int start = aStr.indexOf("<!--");
        int end = aStr.indexOf("-->");
        if (start != -1 && end != -1) {
            // end + 3 skips the three characters of "-->". Only the first comment span is removed.
            aStr = aStr.substring(0, start) + aStr.substring(end + 3);
        }
        // Keep BR tags.
        aStr = aStr.replace("<br>", "[brk/17]");
        // Replace any remaining tags.
        aStr = aStr.replaceAll("\\<.*?\\>", "").replaceAll("\n", " ").replaceAll("\r", "").replaceAll("\t", "").replaceAll("\\s{2,}", " ").replaceAll("&quot;", "\"").trim();
        // Now, replace BR's with new lines instead.
        aStr = aStr.replace("[brk/17]", "\n");
        // Make sure that possible character references are decoded correctly.
        aStr = StringUtil.decodeCharacterReferences(aStr);
        // The <br> placeholder survives the tag regex because it contains no angle brackets, and
        // newlines in the source become spaces. So only <br> yields line breaks: "<p>a<br>b</p>"
        // becomes "a\nb". The match is case-sensitive and exact, so "<BR>" and "<br/>" are
        // stripped like other tags.
        return aStr;
    }

    private void writeModel(MTCompleteModel model) throws IOException {
        // The temporary PNG is deleted in finally even if rendering or sheet creation throws.
        File file = File.createTempFile("Model", ".png");
        try {
            // Get the renderer service.
            RendererService rs = (RendererService) ExtensionFramework.getService(RendererService.class.getName(), null);
            // No renderer, no graphical presentation.
            if (rs == null) {
                // This escapes publish() unchanged through the rethrow, after the dialog is
                // hidden.
                throw new RuntimeException("No renderer installed");
            }
            ModelRenderer<Graphics2D> renderer = rs.createModelRenderer(rs.getDefaultFlavor());
            MTRepository currentRepository = ExtensionFramework.getStore().getCurrentRepository();
            MTLanguage lang = ExtensionFramework.getStore().getCurrentLanguage();
            ImageRendererUtil imageRenderer = new ImageRendererUtil(renderer, currentRepository, lang);
            Dimension dim = imageRenderer.renderToFile(model, file);
            // These are the default cell size in pixels (64 wide, 17 high) and the offset range
            // the anchor uses inside one cell (0..1023 across, 0..255 down).
            int excelPixelWidth = 64;
            int excelPixelHeight = 17;
            int excelPointWidth = 1023;
            int excelPointHeight = 255;
            int rows = dim.height / excelPixelHeight;
            int cols = dim.width / excelPixelWidth;
            // The leftover pixels are scaled to the offset range inside the last cell. For a 200 x
            // 50 image, cols is 3 with 8 px left, so fillWidth is 8 * 1023 / 64 = 127; rows is 2
            // with 16 px left, so fillHeight is 16 * 255 / 17 = 240.
            int fillWidth = (int) ((float) (dim.width % excelPixelWidth * excelPointWidth) / excelPixelWidth);
            int fillHeight = (int) ((float) (dim.height % excelPixelHeight * excelPointHeight) / excelPixelHeight);
            String sheetName = convertSheetName(model.getTitle());
            HSSFSheet sheet = mWorkbook.createSheet(sheetName);
            HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, fillWidth, fillHeight, (short) 0, 0, (short) cols, rows);
            // In POI's client anchor constants, 2 means the picture moves with cells but is not
            // resized.
            anchor.setAnchorType(2);
            patriarch.createPicture(anchor, loadPicture(file));
            // The picture ends in row rows, so rows + 1 stays blank and the matrix heading starts
            // at rows + 2.
            createRaciMatrix(sheet, rows + 2, model);
        } finally {
            file.delete();
        }
    }

    /**
     * Creates a RACI matrix.
     *
     * @param sheet
     * @param rowStart
     * @param model
     */
    private void createRaciMatrix(HSSFSheet sheet, int rowStart, MTCompleteModel model) {
        // Column positions.
        short firstColumn = 0;
        // Heading.
        HSSFRow roleHeading = sheet.createRow(rowStart);
        HSSFCellStyle verticalStyle = mWorkbook.createCellStyle();
        HSSFCellStyle center = mWorkbook.createCellStyle();
        HSSFCellStyle wrapText = mWorkbook.createCellStyle();
        HSSFCellStyle cellStyle = mWorkbook.createCellStyle();
        verticalStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        verticalStyle.setVerticalAlignment((short) 2);
        verticalStyle.setRotation((short) 90);
        center.setAlignment(HSSFCellStyle.ALIGN_CENTER);
        center.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        wrapText.setWrapText(true);
        wrapText.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_TOP);
        // First, get all edges that represent a raci connection.
        List<MTCompleteEdge> raciEdges = new ArrayList<MTCompleteEdge>();
        for (MTCompleteEdge edge : model.getEdges()) {
            // Only these four edge types take part in the matrix; all other edges are ignored.
            if (edge.getTypeID().equals("RACI_ACCOUNTABLE") || edge.getTypeID().equals("RACI_CONSULTANT") || edge.getTypeID().equals("RACI_INFORMED") || edge.getTypeID().equals("RACI_RESPONSIBLE")) {
                raciEdges.add(edge);
            }
        }
        // Second, get all connected vertices for each activity. The list will contain duplicates if an activity is connected to multiple actors thru different raci edges.
        Map<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> activityRoles = new HashMap<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>>();
        // The activity is the edge's target (getTo) and the role is its source (getFrom). Each key
        // pairs the activity with one edge, so the letter for a role is taken from that key's
        // edge.
        for (MTCompleteEdge raci : raciEdges) {
            MTCompleteVertex v = raci.getTo();
            List<MTCompleteVertex> roles = activityRoles.get(new Pair<MTCompleteVertex, MTCompleteEdge>(v, raci));
            if (roles == null) {
                roles = new ArrayList<MTCompleteVertex>();
                activityRoles.put(new Pair<MTCompleteVertex, MTCompleteEdge>(v, raci), roles);
            }
            roles.add(raci.getFrom());
        }
        // Third, create a mapping between each unique activity, the order between the row they will be presented and a complete edge they are connected to.
        short rolePos = 1;
        // Row rowStart holds the role headings, so activities start one row below it. Column 0
        // holds activity titles and roles start at column 1.
        int activityPos = rowStart + 1;
        List<Pair<MTCompleteVertex, MTCompleteEdge>> sorted = new ArrayList<Pair<MTCompleteVertex, MTCompleteEdge>>();
        // Activity rows follow PublishSorter.sortFlowOrder. Later steps look up a row for every
        // RACI target, so each target must appear in this order. Pairs of the same vertex come in
        // HashMap order.
        for (MTCompleteVertex v : PublishSorter.sortFlowOrder(model)) {
            for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> entry : activityRoles.entrySet()) {
                MTCompleteVertex activity = entry.getKey().getFirst();
                if (v.equals(activity)) {
                    sorted.add(new Pair<MTCompleteVertex, MTCompleteEdge>(activity, entry.getKey().getSecond()));
                }
            }
        }
        // Fourth, creates a mapping between the columns its roles (vertices) are connected to.
        List<MTCompleteSymbol> addedRoles = new ArrayList<MTCompleteSymbol>();
        List<MTCompleteSymbol> addedActivities = new ArrayList<MTCompleteSymbol>();
        Map<MTCompleteSymbol, Short> rolePositions = new HashMap<MTCompleteSymbol, Short>();
        Map<MTCompleteSymbol, Integer> activityPositions = new HashMap<MTCompleteSymbol, Integer>();
        for (Pair<MTCompleteVertex, MTCompleteEdge> p : sorted) {
            MTCompleteVertex activityVertex = p.getFirst();
            // Loop thru each role.
            for (MTCompleteVertex v : activityRoles.get(p)) {
                // No symbol added for the role? Then add it 2 the crossing.
                if (!addedRoles.contains(v.getSymbol())) {
                    // Roles are keyed by symbol, not vertex, so two vertices of one symbol share a
                    // column. Activities below likewise share a row.
                    addedRoles.add(v.getSymbol());
                    rolePositions.put(v.getSymbol(), rolePos);
                    HSSFCell role = roleHeading.createCell(rolePos);
                    HSSFRichTextString text = new HSSFRichTextString(v.getSymbol().getTitle());
                    role.setCellValue(text);
                    role.setCellStyle(verticalStyle);
                    // After the loop, rolePos is one past the last role column.
                    rolePos++;
                }
            }
            // No symbol added for the activity? Then add it to the crossing.
            if (!addedActivities.contains(p.getFirst().getSymbol())) {
                addedActivities.add(activityVertex.getSymbol());
                activityPositions.put(activityVertex.getSymbol(), activityPos);
                HSSFRow activity = sheet.createRow(activityPos);
                HSSFCell title = activity.createCell(firstColumn);
                HSSFRichTextString text = new HSSFRichTextString(activityVertex.getSymbol().getTitle());
                title.setCellValue(text);
                title.setCellStyle(cellStyle);
                activityPos++;
            }
        }
        // Fourth, insert acronyms in correct positions based on the raci edges.
        for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> e : activityRoles.entrySet()) {
            Pair<MTCompleteVertex, MTCompleteEdge> activityAndEdge = e.getKey();
            MTCompleteVertex activityVertex = activityAndEdge.getFirst();
            // Retrive the row to insert the character(s).
            Integer row = activityPositions.get(activityVertex.getSymbol());
            for (MTCompleteVertex role : e.getValue()) {
                // row, column
                short column = rolePositions.get(role.getSymbol());
                String output = acronymFor(activityAndEdge.getSecond().getTypeID());
                // Every activity row was created above, so only the cell can be missing. A new
                // cell's string value is empty, so the contains check below still works.
                HSSFCell cell = sheet.getRow(row).getCell(column);
                if (cell == null) {
                    cell = sheet.getRow(row).createCell(column);
                }
                // Get current text.
                String currentContent = cell.getRichStringCellValue().getString();
                // Don't insert the characters if it already exists in the cell.
                if (!currentContent.contains(output)) {
                    // Insert at first.
                    output = output + currentContent;
                    List<Character> tmp = ArrayUtil.toList(output.toCharArray());
                    // We want to sort the string in the order R, A, C, I.
                    final String order = "RACI";
                    Collections.sort(tmp, new Comparator<Character>() {

                        @Override
                        public int compare(Character o1, Character o2) {
                            if (o1.equals(o2)) {
                                return 0;
                            }
                            return order.indexOf(o1.toString()) < order.indexOf(o2.toString()) ? -1 : 1;
                        }
                    });
                    // Convert the character list back into a string.
                    output = "";
                    for (Character c : tmp) {
                        output += c;
                    }
                    cell.setCellValue(new HSSFRichTextString(output));
                    cell.setCellStyle(center);
                }
            }
        }
        // Adjust column width based on how much text we have inserted into each column.
        for (int i = firstColumn + 1; i < rolePos; i++) {
            // Rows rowStart + 1 to activityPos - 1 all exist, so getRow is never null here.
            int lengthiest = 0;
            for (int j = rowStart + 1; j < activityPos; j++) {
                HSSFCell cell = sheet.getRow(j).getCell((short) i);
                if (cell != null) {
                    int tmp = cell.getRichStringCellValue().getString().length();
                    if (tmp > lengthiest) {
                        lengthiest = tmp;
                    }
                }
            }
            // One or two letters get 768, which is 3 characters wide. Longer text gets one
            // character more than its length: "RACI" gives (1 + 4) * 256 = 1280.
            if (lengthiest <= 2) {
                sheet.setColumnWidth((short) i, (short) 768);
            } else {
                sheet.setColumnWidth((short) i, (short) ((1 + lengthiest) * 256));
            }
        }
        // Adjust first column based on the number of characters in the longest activity title.
        sheet.autoSizeColumn(firstColumn);
        // Add descriptions?
        // Fifth, add all available descriptions, if any, for each activity (will be a additional columns to the right).
        // 1. Create a headline (in the row which has activities)
        // with a map where we can find the column for a certain
        // description.
        HSSFRow headingRow = sheet.getRow(rowStart);
        // Description rows to the right.
        final int FIRST_DESC = COL_FIRST_DESCRIPTION + rolePos - 1;
        // This reuses the summary's description offset. With 3 roles, rolePos is 4: roles are in
        // columns 1-3, column 4 is empty, then type is 5, status 6 and category 7. Descriptions
        // start at 5 + 3 = 8, or at 7 + 3 = 10 with the extended summary.
        int LAST_DESC = FIRST_DESC;
        // Prepare to see us rows that will have to display additional information about the activities.
        boolean printStatusHeading = false;
        boolean printCategoryHeading = false;
        // An activity with several RACI edges appears in several entries. Its cells are rewritten
        // with the same values each time.
        for (Map.Entry<Pair<MTCompleteVertex, MTCompleteEdge>, List<MTCompleteVertex>> e : activityRoles.entrySet()) {
            Pair<MTCompleteVertex, MTCompleteEdge> activityAndEdge = e.getKey();
            MTCompleteVertex activity = activityAndEdge.getFirst();
            // The row comes from the activity's symbol, so the activity must have been placed by
            // the flow-order step.
            HSSFRow dataRow = sheet.getRow(activityPositions.get(activity.getSymbol()));
            // Status?
            MTStatusHeader status = activity.getSymbol().getStatus();
            if (status != null) {
                // The status column is rolePos + 2; with rolePos 4 that is column 6.
                HSSFCell dataCell = dataRow.createCell((short) (rolePos + 3 - 1));
                dataCell.setCellValue(new HSSFRichTextString(status.getTitle()));
                dataCell.setCellStyle(cellStyle);
                // Signalize that we will show status heading.
                printStatusHeading = true;
            }
            // Categories?
            List<MTCategoryHeader> categories = new ArrayList<MTCategoryHeader>(activity.getSymbol().getCategories());
            if (!categories.isEmpty()) {
                // Build a string with the names.
                String text = "";
                for (int i = 0; i < categories.size(); i++) {
                    text += categories.get(i).getTitle();
                    if (i < categories.size() - 1) {
                        text += ", ";
                    }
                }
                HSSFCell dataCell = dataRow.createCell((short) (rolePos + 4 - 1));
                dataCell.setCellValue(new HSSFRichTextString(text));
                dataCell.setCellStyle(cellStyle);
                // Signalize that we will show category heading.
                printCategoryHeading = true;
            }
            // Keep track of all descriptions we have found for this symbol.
            List<MTAttributeTypeHeader> descrColumns = new ArrayList<MTAttributeTypeHeader>();
            // Loop thru all descriptions for the current activity.
            for (MTAttribute descr : activity.getSymbol().getAttributes()) {
                // Description columns are numbered per activity. Its first attribute type goes to
                // FIRST_DESC and each further new type one column to the right.
                MTAttributeTypeHeader descrType = descr.getType();
                // Lets see if there is a column defined for this type?
                short col = (short) (FIRST_DESC + descrColumns.indexOf(descrType));
                // This column does not exist. Lets create it...
                if (col < FIRST_DESC) {
                    // Keep track of this column.
                    descrColumns.add(descrType);
                    col = (short) (FIRST_DESC + descrColumns.size() - 1);
                    // Write the heading.
                    String title = descrType.getTitle();
                    HSSFCell cell = headingRow.createCell(col);
                    cell.setCellValue(new HSSFRichTextString(title));
                    // Keep track of the last to minimize the number of column width adjustments.
                    if (col > LAST_DESC) {
                        // LAST_DESC starts at FIRST_DESC, so the width loop below always sets at
                        // least that one column.
                        LAST_DESC = col;
                    }
                }
                // Write the description.
                HSSFCell cell = dataRow.createCell(col);
                cell.setCellStyle(wrapText);
                cell.setCellType(HSSFCell.CELL_TYPE_STRING);
                // Matrix descriptions use filterHTML on the raw data, while the summary uses the
                // data type presenters.
                cell.setCellValue(new HSSFRichTextString(filterHTML(descr.getData())));
            }
            // Show the type of the activity always.
            HSSFCell dataCell = dataRow.createCell((short) (rolePos + 2 - 1));
            dataCell.setCellValue(new HSSFRichTextString(activity.getSymbol().getType().getName()));
            dataCell.setCellStyle(cellStyle);
        }
        // Should print status headline?
        if (printStatusHeading) {
            // The status and category headings appear only if at least one activity filled that
            // column; the type heading is always written.
            HSSFCell cell = headingRow.createCell((short) (rolePos + 3 - 1));
            cell.setCellValue(new HSSFRichTextString(langBundle.getString("Status")));
        }
        // Print category headline?
        if (printCategoryHeading) {
            HSSFCell cell = headingRow.createCell((short) (rolePos + 4 - 1));
            cell.setCellValue(new HSSFRichTextString(langBundle.getString("Category")));
        }
        // Symbol type always shown.
        HSSFCell cell = headingRow.createCell((short) (rolePos + 2 - 1));
        cell.setCellValue(new HSSFRichTextString(langBundle.getString("Object_type")));
        // Adjust the widths of the description columns.
        for (int i = FIRST_DESC; i <= LAST_DESC; i++) {
            // Set all description columns to 30 characters wide.
            sheet.setColumnWidth((short) i, (short) 7680);
        }
        // Adjust the size of each column to fit the column title.
        for (int i = rolePos; i < FIRST_DESC; i++) {
            // This covers the empty column at rolePos plus the type, status and category columns.
            sheet.autoSizeColumn((short) i);
        }
    }

    private String acronymFor(String edgeType) {
        // The letters come from the language bundle, but the sort order above compares them with
        // the literal "RACI".
        if ("RACI_CONSULTANT".equals(edgeType)) {
            return langBundle.getString("C");
        }
        if ("RACI_ACCOUNTABLE".equals(edgeType)) {
            return langBundle.getString("A");
        }
        if ("RACI_INFORMED".equals(edgeType)) {
            return langBundle.getString("I");
        }
        if ("RACI_RESPONSIBLE".equals(edgeType)) {
            return langBundle.getString("R");
        }
        return "";
    }

    /**
     * Converts passed String to a valid (unique) excel worksheet name.
     *
     * @param aName
     * @return
     */
    private String convertSheetName(String aName) {
        // A null title becomes the translated "Untitled", which then goes through the same length
        // and uniqueness rules.
        String fixed = aName != null ? aName : langBundle.getString("Untitled");
        // Worksheet names must not be longer than 31 characters. 
        if (fixed.length() > 31) {
            // Worksheet names are limited to 31 characters, so longer names are cut before
            // characters are replaced and uniqueness is checked.
            fixed = fixed.substring(0, 31);
        }
        // The characters \, /, *, ?, [ and ] are replaced.
        fixed = fixed.replace('\\', ' ');
        fixed = fixed.replace('/', ' ');
        fixed = fixed.replace('*', ' ');
        fixed = fixed.replace('?', ' ');
        fixed = fixed.replace('[', ' ');
        fixed = fixed.replace(']', ' ');
        // Make sure we have a unique name.
        if (mUniqueNames.containsKey(fixed.toLowerCase())) {
            // Names compare case-insensitively, so the map keys are lower case. The stored value
            // is the next suffix to try, starting at 2. Three models titled Plan become Plan, Plan
            // (2) and Plan (3). If Plan (2) is already taken, the next pass suffixes that name
            // instead, giving Plan (2) (2).
            do {
                // Get and update the next index.
                int nextIndex = mUniqueNames.get(fixed.toLowerCase());
                // The suffix is fitted inside the 31-character limit. A 31-character name that
                // repeats is cut to 27 characters, so that " (2)" brings it back to 31.
                mUniqueNames.put(fixed.toLowerCase(), nextIndex + 1);
                // Add the new string at the end and truncate if to long to fit the extra index.
                String extra = " (" + nextIndex + ")";
                // Ok, we will have to truncate our string so it does not exceed max length.
                if (fixed.length() + extra.length() > 31) {
                    // Find out how many characters to truncate.
                    int cut = fixed.length() + extra.length() - 31;
                    // Truncate our string.
                    fixed = fixed.substring(0, fixed.length() - cut);
                }
                // Add the string with index.
                fixed += extra;
            } // Is the string with index unique?
            // Create a new index if it still exists.
            // This loop will break when the name with a certain
            // index does not exist in the map with unique names.
            while (mUniqueNames.containsKey(fixed.toLowerCase()));
            // Update unique names. Next index is '2' for this string.
            mUniqueNames.put(fixed.toLowerCase(), 2);
        } else {
            // First time this name is used, add it to the map.
            mUniqueNames.put(fixed.toLowerCase(), 2);
        }
        return fixed;
    }

    /**
     * Loads an image into table.
     *
     * @param aImageFile Image file to load.
     * @return the index of the picture.
     * @throws IOException
     */
    private int loadPicture(File aImageFile) throws IOException {
        // The buffer is sized from the file length, and bytes are read one at a time until EOF.
        byte[] bytes = new byte[(int) aImageFile.length()];
        InputStream input = new BufferedInputStream(new FileInputStream(aImageFile));
        try {
            int offset = 0;
            int read = -1;
            while ((read = input.read()) != -1) { // EOF = -1
                bytes[offset++] = (byte) read;
            }
        } finally {
            input.close();
        }
        // The returned index is what createPicture uses to refer to the image.
        return mWorkbook.addPicture(bytes, HSSFWorkbook.PICTURE_TYPE_PNG);
    }
}
