/*
 * Shows the progress of one publishing run inside the publish wizard, and lets the user abort the
 * run or open the result afterwards. The publishing side drives it through the ProgressCallback
 * methods. It calls start, then startProgress with the step count, then startStep, stepDescription
 * and stepProgress for each step, and ends with finished, aborted or exception. Most of these
 * queue their Swing changes with SwingUtilities.invokeLater, so the changes run on the event
 * dispatch thread whichever thread calls them. Both profiles must be set before finished runs,
 * because finished dereferences them to choose which open buttons appear. The abort button only
 * sets a flag, which the caller reads through isUserAborting.
 */
package galvovan.publish.wizard;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;
import galvovan.util.ExceptionHandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.StyledDocument;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 *
 * @purpose Progress through the steps required by the publishing process
 */
public class ProgressPanel extends JPanel implements ProgressCallback {

    /**
     * Resolved once when the class loads, so every panel uses the language active at that moment.
     * Each key looked up below must exist in the bundle, or getString throws
     * MissingResourceException.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Set only when the user confirms the abort dialog, and cleared again by start().
     */
    private boolean aborted = false;
    private PublishWizard wizard;
    /**
     * Read by finished and by both open buttons. It stays null until setUploadProfile is called,
     * and those paths throw NullPointerException before then.
     */
    private UploadProfile uploadProfile;
    /**
     * Only its type is read, in finished, to decide whether the browser button may show.
     */
    private PublishProfile publishProfile;
    private StyledDocument document;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOpenBrowser;
    private javax.swing.JButton btnOpenFolder;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JLabel lblPublishProfile;
    private javax.swing.JLabel lblPublishTo;
    private javax.swing.JLabel lblStep;
    private javax.swing.JLabel lblTotal;
    private javax.swing.JProgressBar prgStep;
    private javax.swing.JProgressBar prgTotal;
    private javax.swing.JTextArea textWarning;

    /**
     * Create a progress panel with the option to abort the publishing progress
     *
     * @param wizard
     */
    public ProgressPanel(PublishWizard wizard) {
        // initComponents sets English default texts, and the lines below replace them with bundle
        // texts. All three buttons stay hidden until start or finished shows them.
        this.wizard = wizard;
        initComponents();
        lblPublishTo.setText(langBundle.getString("Publish_to:"));
        lblStep.setText(langBundle.getString("Current_step"));
        lblTotal.setText(langBundle.getString("Total_progress"));
        btnOpenBrowser.setText(langBundle.getString("Open_in_browser"));
        btnOpenBrowser.setVisible(false);
        btnOpenFolder.setText(langBundle.getString("Open_folder"));
        btnOpenFolder.setVisible(false);
        btnCancel.setText(langBundle.getString("Abort"));
        btnCancel.setVisible(false);

    }

    /**
     * The publishing side polls this to learn whether the user confirmed an abort. The panel
     * itself stops no work.
     */
    public boolean isUserAborting() {
        return aborted;
    }

    /**
     * Initialise the wizard
     */
    public void init() {
        // Resets the panel for a new run. It hides the result buttons, zeros both bars and clears
        // any warnings left from an earlier run.
        wizard.setTitle(langBundle.getString("PublishWizard.publishing"));
        btnOpenBrowser.setVisible(false);
        btnOpenFolder.setVisible(false);
        prgStep.setValue(0);
        prgStep.setIndeterminate(false);
        prgTotal.setValue(0);
        // set to the same font as the label
        textWarning.setFont(new JLabel().getFont());
        textWarning.setText("");

    }

    /**
     * The bundle text for "Publish_to:" serves as a format pattern, and its placeholder receives
     * the profile's toString(). The result is wrapped in html tags so the label renders it as
     * HTML.
     */
    public void setUploadProfile(UploadProfile uploadProfile) {
        this.uploadProfile = uploadProfile;
        lblPublishTo.setText(
                String.format("<html>%s</html>", String.format(
                langBundle.getString("Publish_to:"), this.uploadProfile.toString())));
    }

    /**
     * Follows the same pattern as setUploadProfile, filling the "Publish_profile:" text with the
     * profile title.
     */
    public void setPublishProfile(PublishProfile publishProfile) {
        this.publishProfile = publishProfile;
        lblPublishProfile.setText(
                String.format("<html>%s</html>", String.format(
                langBundle.getString("Publish_profile:"), this.publishProfile.getTitle())));
    }

    /**
     * Start progress
     */
    @Override
    public void start() {
        // Unlike the other callbacks, this one changes components directly rather than through
        // invokeLater, so it runs on whatever thread calls it. Going back stays disabled until
        // aborted or finished enables it again. The step bar spins as indeterminate while models
        // are listed.
        this.aborted = false;
        wizard.setPreviousEnabled(false);
        prgStep.setValue(0);
        prgTotal.setValue(0);
        btnCancel.setVisible(true);
        btnCancel.setEnabled(true);
        lblStep.setText(langBundle.getString("Listing_available_models"));
        prgStep.setIndeterminate(true);
        prgStep.setEnabled(true);
        prgTotal.setEnabled(true);
    }

    /**
     * The user has aborted the operation
     */
    @Override
    public void aborted() {
        // Leaves the wizard where the user can go back but not forward. Both bars are cleared so
        // no partial progress remains on screen.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                wizard.setPreviousEnabled(true);
                wizard.setNextEnabled(false);
                lblStep.setText(langBundle.getString("Aborted_by_user"));
                btnCancel.setVisible(false);
                btnOpenBrowser.setVisible(false);
                btnOpenFolder.setVisible(false);
                prgStep.setIndeterminate(false);
                prgStep.setValue(0);
                prgTotal.setValue(0);
            }
        });
    }

    /**
     * @param ex thrown
     */
    @Override
    public void exception(final Exception ex) {
        // An UploadException shows a modal error dialog on the calling thread, is logged, and
        // leaves the wizard open. Any other exception closes the whole wizard on the event thread
        // and hands the exception to ExceptionHandler.
        if (ex instanceof UploadException) {
            JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    wizard.dispose();
                    ExceptionHandler.show(ex);
                }
            });
        }
    }

    /**
     * Publishing finished
     */
    @Override
    public void finished() {
        // Fills both bars to their maximum. The browser button appears only when the target is
        // webbable and the profile type is exactly "2conciliate_html_profile", so a
        // "2conciliate_excel" profile never offers it. The folder button follows isBrowsable
        // alone.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                wizard.setPreviousEnabled(true);
                wizard.setNextEnabled(false);
                prgStep.setIndeterminate(false);
                prgStep.setValue(prgStep.getMaximum());
                prgTotal.setValue(prgTotal.getMaximum());
                lblStep.setText(langBundle.getString("Finished"));
                btnCancel.setVisible(false);
                if (uploadProfile.isWebbable()) {
                    if (publishProfile.getType().equals("2conciliate_html_profile")) {
                        btnOpenBrowser.setVisible(true);
                    } else {
                        btnOpenBrowser.setVisible(false);
                    }
                } else {
                    btnOpenBrowser.setVisible(false);
                }
                btnOpenFolder.setVisible(uploadProfile.isBrowsable());
                // Runs on every successful finish, so repeated publishes to the same target pass
                // it again each time.
                new RecentPublications().addLocation(uploadProfile);
            }
        });



    }

    @Override
    public boolean isGUI() {
        return true;
    }

    /**
     * Log an info message
     */
    @Override
    public void log(String msg) {
        // Info messages go only to the logger, while logWarning writes to the text the user sees
        // in the panel.
        Logger.getLogger(getClass().getName()).log(Level.INFO, msg);
    }

    public void logWarning(String msg) {
        // Each warning is prefixed with the localized "Warning:" text and followed by a blank
        // line, so successive warnings show as separate paragraphs. The text builds up until init
        // clears it. This append runs directly, not through invokeLater.
        textWarning.append(langBundle.getString("Warning:") + " " + msg + "\n\n");
    }

    /**
     * Start progress steps
     *
     * @param steps Number of steps to completion
     */
    @Override
    public void startProgress(final int steps) {
        // For example, with steps = 4 the total maximum becomes 5. A later startStep value of 4
        // then shows 80 percent, and only finished fills the bar.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // add one as we will step to 1 before next item is started
                prgTotal.setMaximum(steps + 1);
                prgStep.setEnabled(true);
                prgTotal.setEnabled(true);
            }
        });
    }

    /**
     * Start the next progression step
     *
     * @param step step count finished so far
     * @param description step description
     * @param indeterminate set step as indeterminate
     */
    @Override
    public void startStep(final int step, final String description, final boolean indeterminate) {
        // The total bar is set to the absolute count passed in rather than incremented, so the
        // caller fully controls its position. The step bar restarts at zero, or spins when
        // indeterminate is true.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                prgTotal.setValue(step);
                prgStep.setIndeterminate(indeterminate);
                prgStep.setValue(0);
                lblStep.setText(description);
            }
        });
    }

    /**
     * Changes only the step label and leaves both bars where they are.
     */
    @Override
    public void stepDescription(final String description) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                lblStep.setText(description);
            }
        });
    }

    /**
     * Show percent within this step
     *
     * @param percent
     */
    @Override
    public void stepProgress(final int percent) {
        // The step bar keeps the JProgressBar default range of 0 to 100, so percent maps straight
        // onto it. Values outside that range are clamped by the bar's model.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                prgStep.setValue(percent);
            }
        });
    }

    /**
     * Opens a URL with the platform's handler. Failures while converting or launching are logged
     * as warnings and not shown to the user.
     */
    private void browse(URL url) {
        try {
            URI uri = url.toURI();
            if (Application.WINDOWS && uri.toString().startsWith("file:////")) {
                String path = uri.toString().replace("file:////", "file://");
                uri = new URI(path);
            } else if (Application.MAC_OS_X && !uri.toString().startsWith("http://")
                    && !uri.toString().startsWith("https://")) {
                // Mac OS X
                ProcessBuilder pb = new ProcessBuilder("open", uri.getPath());
                // On Mac OS X, any URI that is not http or https is opened with the open command
                // on the URI's path, and Desktop is skipped. The started process is not waited on.
                pb.start();
                return;
            }

            // Reached on every platform, except for non-web URIs on Mac OS X.
            Desktop.getDesktop().browse(uri);
        } catch (IOException | URISyntaxException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // In the generated layout, jPanel1 stacks the step label and bar above the total label and
        // bar, and jPanel2 holds the three buttons in its default flow layout. The panel stacks
        // the profile label, target label, jPanel1, jPanel2 and the scrolling warning area, which
        // takes the leftover height.
        jPanel1 = new javax.swing.JPanel();
        lblStep = new javax.swing.JLabel();
        prgStep = new javax.swing.JProgressBar();
        lblTotal = new javax.swing.JLabel();
        prgTotal = new javax.swing.JProgressBar();
        lblPublishTo = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        btnOpenFolder = new javax.swing.JButton();
        btnOpenBrowser = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        lblPublishProfile = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        textWarning = new javax.swing.JTextArea();

        lblStep.setText("Current step...");

        prgStep.setEnabled(false);

        lblTotal.setText("Total progress");

        prgTotal.setEnabled(false);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(prgTotal, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                    .addComponent(prgStep, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                    .addComponent(lblStep, GroupLayout.Alignment.LEADING)
                    .addComponent(lblTotal, GroupLayout.Alignment.LEADING))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblStep)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prgStep, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(lblTotal)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(prgTotal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblPublishTo.setText("Publish to:");

        btnOpenFolder.setText("Open folder");
        btnOpenFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenFolderActionPerformed(evt);
            }
        });
        jPanel2.add(btnOpenFolder);

        btnOpenBrowser.setText("Open in browser");
        btnOpenBrowser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOpenBrowserActionPerformed(evt);
            }
        });
        jPanel2.add(btnOpenBrowser);

        btnCancel.setText("Abort");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        jPanel2.add(btnCancel);

        lblPublishProfile.setText("Publish profile:");

        jScrollPane2.setBorder(null);
        jScrollPane2.setOpaque(false);

        // The warning area is read-only, word-wrapped and transparent, so it reads like label text
        // on the panel background.
        textWarning.setEditable(false);
        textWarning.setColumns(20);
        textWarning.setLineWrap(true);
        textWarning.setRows(5);
        textWarning.setWrapStyleWord(true);
        textWarning.setOpaque(false);
        jScrollPane2.setViewportView(textWarning);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblPublishTo)
                            .addComponent(lblPublishProfile))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane2))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblPublishProfile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblPublishTo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 79, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

private void btnOpenBrowserActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenBrowserActionPerformed
    // Opens the target URL. This button is shown only after finished has found the target webbable
    // and the profile type HTML.
    browse(uploadProfile.getURL());
}//GEN-LAST:event_btnOpenBrowserActionPerformed

private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    // Abort needs a yes in the confirmation dialog. On yes the button is disabled so it cannot be
    // confirmed twice, and stopping the work is left to whoever reads isUserAborting.
    int result = JOptionPane.showConfirmDialog(this, langBundle.getString("ProgressPanel.abortMessage"),
            langBundle.getString("title"), JOptionPane.YES_NO_OPTION);
    if (result == JOptionPane.YES_OPTION) {
        aborted = true;
        btnCancel.setEnabled(false);
    }
}//GEN-LAST:event_btnCancelActionPerformed

private void btnOpenFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOpenFolderActionPerformed
    try {
        // getBrowsableURL can throw MalformedURLException, which is logged here, while browse logs
        // its own failures.
        browse(uploadProfile.getBrowsableURL());
    } catch (MalformedURLException ex) {
        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
    }
}//GEN-LAST:event_btnOpenFolderActionPerformed
}
