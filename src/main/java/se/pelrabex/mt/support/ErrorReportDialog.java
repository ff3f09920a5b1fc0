/*
 * Builds a dialog where the user types a description and, when an error is given, sees its stack
 * trace. Send and Save each build a support package from the current text and run the upload or
 * the zip writing on a SwingWorker. While that runs, Send and Save are disabled and the cursor
 * waits; on success the user is told and the dialog closes, on failure the error is logged and
 * shown and the dialog stays open, so the user may try again or take the other way.
 */
package se.pelrabex.mt.support;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.activation.Activation;

/**
 * Lets the user report an error to the support: the user describes what happened, and a support
 * package (the report with the licence details and the stack trace, the application log and, for
 * a server repository, the server log) is sent to the support or saved to a zip file.
 */
public class ErrorReportDialog extends JDialog {

    private final ResourceBundle langBundle;
    private final Activation activation;
    private final Throwable throwable;
    /**
     * Six rows by fifty columns; its trimmed text becomes the report's description each time a
     * package is built.
     */
    private final JTextArea descriptionArea = new JTextArea(6, 50);
    private final JButton sendButton;
    private final JButton saveButton;

    /**
     * @param owner the frame the dialog belongs to, or null
     * @param activation the licence the reporter is known by, or null
     * @param throwable the error to report
     */
    public ErrorReportDialog(Frame owner, Activation activation, Throwable throwable) {
        // Modal, with the texts from Babel's current language bundle.
        this(owner, true, Babel.getInstance().getLanguageBundle(), activation, throwable);
    }

    /**
     * @param owner the frame the dialog belongs to, or null
     * @param modal whether the dialog blocks its owner
     * @param langBundle the texts
     * @param activation the licence the reporter is known by, or null
     * @param throwable the error to report, or null for a support package without one
     */
    protected ErrorReportDialog(Frame owner, boolean modal, ResourceBundle langBundle, Activation activation,
            Throwable throwable) {
        super(owner, modal);
        this.langBundle = langBundle;
        this.activation = activation;
        this.throwable = throwable;
        // Without an error the dialog is a plain support package request and gets that title.
        setTitle(langBundle.getString(throwable == null ? "repository.manager.help.menu.support" : "Report_error"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel top = new JPanel(new BorderLayout(0, 4));
        top.add(new JLabel(langBundle.getString("ErrorReportDialog.describe")), BorderLayout.NORTH);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        top.add(new JScrollPane(descriptionArea), BorderLayout.CENTER);
        content.add(top, BorderLayout.NORTH);
        if (throwable != null) {
            JTextArea trace = new JTextArea(stackTrace(throwable));
            trace.setEditable(false);
            trace.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            // Keeps the view at the first line of the trace, where the exception and its message
            // are, rather than at the end.
            trace.setCaretPosition(0);
            JScrollPane scroll = new JScrollPane(trace);
            scroll.setPreferredSize(new Dimension(560, 200));
            JPanel details = new JPanel(new BorderLayout(0, 4));
            details.add(new JLabel(langBundle.getString("ErrorReportDialog.details")), BorderLayout.NORTH);
            details.add(scroll, BorderLayout.CENTER);
            content.add(details, BorderLayout.CENTER);
        } else {
            // Without an error the middle shows an explanation of the package instead of a trace.
            content.add(new JLabel(langBundle.getString("ErrorReportDialog.packageInfo")), BorderLayout.CENTER);
        }

        sendButton = new JButton(langBundle.getString("ErrorReportDialog.send"));
        sendButton.addActionListener(e -> send());
        saveButton = new JButton(langBundle.getString("ErrorReportDialog.save"));
        saveButton.addActionListener(e -> save());
        JButton closeButton = new JButton(langBundle.getString("Cancel"));
        // Cancel is never disabled, so the dialog can be closed while work runs; the worker is not
        // cancelled and still finishes.
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(sendButton);
        buttons.add(saveButton);
        buttons.add(closeButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
    }

    private SupportPackage createPackage() {
        // Reads the text area, so it must run on the event thread; send and save call it before
        // the work leaves that thread.
        return new SupportPackage(new ErrorReportDetails(activation, throwable, descriptionArea.getText().trim()));
    }

    /**
     * Uploads the package in the background and tells the user how it went.
     */
    private void send() {
        final SupportPackage supportPackage = createPackage();
        runInBackground(() -> {
            supportPackage.sendReport();
            return null;
        }, langBundle.getString("ErrorReportDialog.sent"), langBundle.getString("ErrorReportDialog.sendFailed"));
    }

    /**
     * Writes the package to a zip file the user chooses.
     */
    private void save() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("ErrorReportDialog.zipFiles"), "zip"));
        chooser.setSelectedFile(new File("support-package.zip"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File chosen = chooser.getSelectedFile();
        // A name that already ends in .zip, in any case, is kept; otherwise the extension is
        // appended: "report" becomes "report.zip", "Report.ZIP" stays.
        final File file = chosen.getName().toLowerCase().endsWith(".zip") ? chosen
                : new File(chosen.getParentFile(), chosen.getName() + ".zip");
        final SupportPackage supportPackage = createPackage();
        runInBackground(() -> {
            supportPackage.saveReport(file);
            return null;
        }, String.format(langBundle.getString("ErrorReportDialog.saved"), file.getPath()),
                langBundle.getString("ErrorReportDialog.saveFailed"));
    }

    /**
     * Sends or saves the package in the background with the dialog's input off; then tells the
     * user how it went and, when it went well, closes the dialog.
     *
     * @param work the sending or saving
     * @param doneMessage the message shown when it went well
     * @param failedMessage the message shown when it failed
     */
    private void runInBackground(final Callable<Void> work, final String doneMessage,
            final String failedMessage) {
        // Disables Send and Save before the worker starts, so a second click cannot start a second
        // run.
        setWorking(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Runs off the event thread; an exception is kept by the worker and rethrown by
                // get in done.
                return work.call();
            }

            @Override
            protected void done() {
                // done runs on the event thread, so buttons and message dialogs may be touched
                // here.
                setWorking(false);
                // get rethrows a failure of the work wrapped in an ExecutionException, which sends
                // control to the error branch instead of the success message.
                try {
                    get();
                    JOptionPane.showMessageDialog(ErrorReportDialog.this, doneMessage,
                            getTitle(), JOptionPane.INFORMATION_MESSAGE);
                    // Closes only after success.
                    dispose();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(ErrorReportDialog.class.getName()).log(Level.SEVERE, null, ex);
                    // After a failure the dialog stays open, so the typed description is not lost.
                    JOptionPane.showMessageDialog(ErrorReportDialog.this, failedMessage,
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void setWorking(boolean working) {
        sendButton.setEnabled(!working);
        saveButton.setEnabled(!working);
        setCursor(java.awt.Cursor.getPredefinedCursor(working ? java.awt.Cursor.WAIT_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
    }

    private static String stackTrace(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
