/*
 * Final wizard page of the Excel path: collects an output path and two options, then runs
 * PublishExcel in a SwingWorker. The publishing flag is the page's state. setPublishing changes it
 * together with the wizard's loading state, Previous and the input widgets, and doNext ignores
 * calls while it is set, so one publication runs at a time. Next is recomputed on every edit of
 * the path field. chosenFile appends ".xls" when missing, and that path is what the overwrite
 * prompt, the field and the publisher all use.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.publish.excel.PublishExcel;
import galvovan.util.ExceptionHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The last wizard step of the Excel path: asks for the workbook file and the options (a sheet per
 * model, the extended summary), then writes the chosen models with {@link PublishExcel}.
 */
public class ExcelPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final String EXTENSION = "xls";

    private final PublishWizard wizard;
    private final JTextField fileField = new JTextField(30);
    private final JCheckBox includeModelsBox = new JCheckBox(langBundle.getString("ExcelPanel.includeModels"), true);
    private final JCheckBox extendedSummaryBox = new JCheckBox(langBundle.getString("ExcelPanel.extendedSummary"), true);
    /**
     * True from the start of a publication until its worker's done() runs.
     */
    private boolean publishing = false;

    public ExcelPanel(PublishWizard wizard) {
        this.wizard = wizard;
        initComponents();
    }

    /**
     * Prepares the panel for showing.
     */
    public void init() {
        wizard.setTitle(langBundle.getString("Publishing_to_Excel"));
        // If the page is shown again while a workbook is being written, Previous stays off.
        wizard.setPreviousEnabled(!publishing);
        updateNext();
    }

    /**
     * Writes the models to the chosen file in the background, with a progress dialog.
     *
     * @param models                   the IDs of the models to publish
     * @param excludedDescriptionTypes UUIDs of the description types to leave out
     */
    public void doNext(Set<Long> models, Set<String> excludedDescriptionTypes) {
        // A second Next while a publication runs does nothing.
        if (publishing) {
            return;
        }
        File file = chosenFile();
        // An empty field does nothing and shows no message.
        if (file == null) {
            return;
        }
        // The check runs on the completed name, so "report" is checked as "report.xls".
        if (file.exists()) {
            int answer = JOptionPane.showConfirmDialog(this,
                    String.format(langBundle.getString("ExcelPanel.overwrite"), file.getName()),
                    langBundle.getString("File_already_exists"), JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // The field is updated to show the path actually written, ending included.
        fileField.setText(file.getPath());
        // The two sets are copied and the boxes read here on the event thread, so the worker holds
        // fixed values.
        final PublishExcel publisher = new PublishExcel(file.getPath(), new HashSet<>(models),
                includeModelsBox.isSelected(), extendedSummaryBox.isSelected(),
                new HashSet<>(excludedDescriptionTypes));
        setPublishing(true);
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return publisher.publish();
            }

            @Override
            protected void done() {
                // Reset before reporting, so the widgets come back on failure too.
                setPublishing(false);
                try {
                    // Only a true result brings the confirmation; false shows nothing here.
                    if (get()) {
                        JOptionPane.showMessageDialog(ExcelPanel.this,
                                langBundle.getString("ExcelPanel.done"),
                                langBundle.getString("Publishing_to_Excel"), JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (InterruptedException ex) {
                    Logger.getLogger(ExcelPanel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    // A failure inside publish arrives wrapped in ExecutionException; it is logged
                    // and shown.
                    Logger.getLogger(ExcelPanel.class.getName()).log(Level.SEVERE, null, ex);
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * @return the file named in the field, with the workbook ending added when missing; null when
     *         the field is empty
     */
    private File chosenFile() {
        String path = fileField.getText().trim();
        if (path.isEmpty()) {
            return null;
        }
        // The match ignores case: "Book.XLS" is kept, while "book.xlsx" becomes "book.xlsx.xls".
        if (!path.toLowerCase(Locale.ROOT).endsWith("." + EXTENSION)) {
            path = path + "." + EXTENSION;
        }
        return new File(path);
    }

    private void setPublishing(boolean publishing) {
        this.publishing = publishing;
        wizard.setLoadingState(publishing);
        wizard.setPreviousEnabled(!publishing);
        fileField.setEnabled(!publishing);
        includeModelsBox.setEnabled(!publishing);
        extendedSummaryBox.setEnabled(!publishing);
        updateNext();
    }

    private void updateNext() {
        boolean typing = fileField.isFocusOwner();
        // Next needs text other than blanks and no publication running; a field of spaces keeps it
        // off.
        wizard.setNextEnabled(!publishing && !fileField.getText().trim().isEmpty());
        // The wizard hands Next the focus as it enables it; a user typing the file name keeps it.
        if (typing) {
            fileField.requestFocusInWindow();
        }
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("ExcelPanel.fileType"), EXTENSION));
        // The chooser opens on the current field content, ending already added.
        File current = chosenFile();
        if (current != null) {
            chooser.setSelectedFile(current);
        }
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The chooser's path is used without normalizing; chosenFile adds the ending when Next
            // is pressed.
            fileField.setText(chooser.getSelectedFile().getPath());
        }
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;

        c.gridx = 0;
        c.gridy = 0;
        add(new JLabel(langBundle.getString("ExcelPanel.file")), c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(fileField, c);
        // Every edit, including the setText calls in browse and doNext, runs updateNext.
        fileField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateNext();
            }
        });

        c.gridx = 2;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        JButton browseButton = new JButton(langBundle.getString("ExcelPanel.browse"));
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });
        add(browseButton, c);

        c.gridx = 1;
        c.gridy = 1;
        // The check boxes span the field and button columns; fill and weightx keep the values set
        // for the button.
        c.gridwidth = 2;
        add(includeModelsBox, c);

        c.gridy = 2;
        add(extendedSummaryBox, c);

        // Keeps the rows at the top.
        c.gridy = 3;
        c.weighty = 1;
        add(new JPanel(), c);
    }
}
