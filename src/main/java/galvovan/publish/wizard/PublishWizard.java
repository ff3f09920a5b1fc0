/*
 * Walks the user through publishing models in a step-by-step dialog that shows one panel at a time
 * in a scroll pane above Previous, Next and Close buttons. next() and previous() choose the
 * following panel from currentPanel. setPanel records that choice, prepares the panel and sets the
 * button states and labels. An ExcelProfile leads through choosing models, filtering them and an
 * Excel panel. Any other profile leads through upload profiles, an optional settings panel
 * supplied by the publish service, and the progress panel, where a StartPublishWorker validates
 * and publishes off the event thread. The panels call back into setNextEnabled, setPreviousEnabled
 * and setLoadingState to drive the buttons while they work.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * The Publish Wizard dialog, which contains the different MTProfile and UploadProfile panels
 * 
 */
public class PublishWizard extends UIDialog {

    /**
     * Source of every localized title and button label; each text is looked up by key through
     * getString.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Panel now on screen, compared by identity in next, previous and setPanel; it is null only
     * until the constructor's first call to next().
     */
    private Object currentPanel;
    private final ProfilesPanel profiles;
    private final UploadProfilesPanel uploadProfiles;
    /**
     * Built around the editor that settingsService supplied; both fields are null when the
     * selected service returned no editor.
     */
    private PublishSettingsPanel settingsPanel;
    private PublishService settingsService;
    private final ProgressPanel progress;
    /**
     * One map handed both to the service's settings editor and later to publish, so values the
     * editor stores there reach the publish run.
     */
    private final Map<String, Object> publishProperties = new HashMap<>();
    /**
     * Profile chosen when leaving the profiles panel; it decides whether the Excel route is taken.
     */
    private PublishProfile publishProfile;
    private final ChooseModelsPanel chooseModelsPanel;
    private final FilterModelsPanel filterModelsPanel;
    private final ExcelPanel excelPanel;
    /**
     * Animated icon that sits on the Next button while a panel is loading.
     */
    private final UIBarsLoadIcon ticker;

    /**
     * Creates new form PublishWizard
     *
     * @param parent the parent frame
     * @param modal true if modal
     */
    public PublishWizard(Frame parent, boolean modal) {
        // initComponents must run before anything below, because it creates the buttons and the
        // scroll pane used here.
        super(parent, modal);
        initComponents();

        Color fill = new Color(147, 159, 30);
        Color fill2 = new Color(57, 73, 0);
        Color border = new Color(80, 80, 80);
        ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        // Each of the three bars gets a paint interpolated between fill and fill2 with a factor of
        // 1.0 - 0.10 * i, so i = 0, 1, 2 gives 1.0, 0.9 and 0.8.
        for (int i = 0; i < 3; i++) {
            Color col = ticker.interpolate(fill, fill2, 1.0f - 0.10f * i);
            ticker.setPaint(col, border, i);
        }

        // get rid of the scrollPane border
        scrollPane.setBorder(null);

        setTitle(langBundle.getString("Publish_models"));
        btnCancel.setText(langBundle.getString("Close"));
        btnPrevious.setText(langBundle.getString("Previous"));
        btnNext.setText(langBundle.getString("Next"));

        // Each panel gets this wizard so it can call back into the button methods.
        profiles = new ProfilesPanel(this);
        uploadProfiles = new UploadProfilesPanel(this);
        progress = new ProgressPanel(this);
        chooseModelsPanel = new ChooseModelsPanel(this);
        filterModelsPanel = new FilterModelsPanel(this);
        excelPanel = new ExcelPanel(this);

        // show the first panel
        next();

        // With DO_NOTHING_ON_CLOSE set, closing the window only runs Close while that button is
        // enabled. The worker disables it until done(), so the window cannot be closed during a
        // publish.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (btnCancel.isEnabled()) {
                    btnCancel.doClick();
                }
            }
        });

        // Pressing Enter triggers Next.
        getRootPane().setDefaultButton(btnNext);
    }

    /**
     * Called by the panel to change the enabled state of the Next button
     *
     * @param b
     */
    void setNextEnabled(boolean b) {
        btnNext.setEnabled(b);

        // Focus moves to Next once it is enabled, so Enter or Space act on it straight away.
        if (b) {
            btnNext.requestFocusInWindow();
        }
    }

    /**
     * Called by the panel to change the enabled state of the Previous button
     *
     * @param b
     */
    void setPreviousEnabled(boolean b) {
        btnPrevious.setEnabled(b);
    }

    /**
     * Shows or hides the loading indicator on the Next button
     *
     * @param loading true if the panel is in a loading state
     */
    void setLoadingState(boolean loading) {
        if (loading) {
            // The ticker is started only when it is not already running, so repeated calls with
            // true do not restart it.
            if (!ticker.isRunning()) {
                ticker.start(new Component[]{btnNext});
            }
            // The disabled icon is set too because Next is usually disabled while loading, and
            // that icon is the one shown then.
            btnNext.setDisabledIcon(ticker);
            btnNext.setIcon(ticker);
        } else {
            btnNext.setDisabledIcon(null);
            btnNext.setIcon(null);
            // Icons are cleared before the ticker stops, so the button no longer shows it.
            ticker.stop();
        }
    }

    /**
     * Moves to the previous panel
     */
    private void previous() {
        // Mirrors next(): progress is reached from settingsPanel when one exists, otherwise
        // straight from uploadProfiles. On the profiles panel nothing happens, and Previous is
        // disabled there anyway.
        if (currentPanel == progress) {
            if (settingsPanel != null) {
                setPanel(settingsPanel);
            } else {
                setPanel(uploadProfiles);
            }
        } else if (currentPanel == settingsPanel) {
            setPanel(uploadProfiles);
        } else if (currentPanel == uploadProfiles) {
            setPanel(profiles);
        } else if (currentPanel == chooseModelsPanel) {
            setPanel(profiles);
        } else if (currentPanel == filterModelsPanel) {
            setPanel(chooseModelsPanel);
        } else if (currentPanel == excelPanel) {
            setPanel(filterModelsPanel);
        }
    }

    /**
     * Moves to the next panel
     */
    private void next() {
        // The constructor calls this with no current panel, which opens the profiles step.
        if (currentPanel == null) {
            setPanel(profiles);
        } else if (currentPanel == profiles) {
            // Read once here and checked again when leaving filterModelsPanel.
            publishProfile = profiles.getSelectedProfile();
            //if the selected profile is for Excel, set up the choose models panel
            if (publishProfile instanceof PublishExcelService.ExcelProfile) {
                setPanel(chooseModelsPanel);
            } else {
                setPanel(uploadProfiles);
            }
        } else if (currentPanel == uploadProfiles) {
            // Without a settings editor, the upload step publishes directly, which matches the
            // "Publish" label that setPanel put on Next.
            if (settingsPanel == null) {
                setPanel(progress);
                startPublish();
            } else {
                setPanel(settingsPanel);
            }
        } else if (currentPanel == settingsPanel) {
            setPanel(progress);
            startPublish();
        } else if (currentPanel == progress) {

        } else if (currentPanel == chooseModelsPanel) {
            // All buttons stay disabled and the ticker runs while models are calculated; the
            // callback restores them and only then switches to the filter panel.
            setLoadingState(true);
            setNextEnabled(false);
            setPreviousEnabled(false);

            chooseModelsPanel.calculateModels(new Runnable() {
                @Override
                public void run() {
                    setLoadingState(false);
                    setNextEnabled(true);
                    setPreviousEnabled(true);
                    setPanel(filterModelsPanel);
                }
            });
        } else if (currentPanel == filterModelsPanel) {
            // Filters are calculated from the models chosen in the previous step before the Excel
            // panel is shown.
            filterModelsPanel.calculateFilters(
                    chooseModelsPanel.getSelectedModels(),
                    chooseModelsPanel.getPreliminaryStartModelID());

            // The switch happens only for an Excel profile; otherwise the wizard stays on the
            // filter panel.
            if (publishProfile instanceof PublishExcelService.ExcelProfile) {
                setPanel(excelPanel);
            }
        } else if (currentPanel == excelPanel) {
            // The wizard does not change panel here; the Excel panel's doNext receives the
            // filtered models and the excluded description types.
            excelPanel.doNext(
                    filterModelsPanel.getSelectedModels(),
                    filterModelsPanel.getExcludedDescriptionTypes());
        }
    }

    /**
     * Sets the current panel
     *
     * @param panel the panel to set
     */
    private void setPanel(JPanel panel) {
        // Recorded first, so next and previous see the new panel even while its setup runs.
        currentPanel = panel;

        if (panel == profiles) {
            profiles.setup();

            btnPrevious.setEnabled(false);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Next"));
        } else if (panel == uploadProfiles) {
            //check if the selected PublishService has a custom settings panel
            PublishService service = profiles.getSelectedService();

            // The editor is requested again only when there is no settings panel or the selected
            // service has changed. For example, returning to this step with the same service keeps
            // the existing settingsPanel and its editor state. If that service earlier gave no
            // editor, it is asked again each time.
            if (settingsPanel == null || service != settingsService) {
                // Receives the selected publish profile, the upload profile currently selected and
                // the shared property map.
                JComponent editor = service.getPublishSettingsEditor(profiles.getSelectedProfile(),
                        uploadProfiles.getSelectedProfile(),publishProperties);

                if (editor != null) {
                    settingsPanel = new PublishSettingsPanel(this, editor);
                    settingsService = service;
                } else {
                    settingsPanel = null;
                    settingsService = null;
                }
            }

            uploadProfiles.setup();

            btnPrevious.setEnabled(true);
            // The label tells the user whether this step publishes or leads to the settings panel.
            btnNext.setText(langBundle.getString(settingsPanel == null ? "Publish" : "Next"));
        } else if (panel == settingsPanel) {
            btnPrevious.setEnabled(true);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Publish"));

            // Set up after the buttons, so the panel can still change their states through the
            // callbacks.
            settingsPanel.setup();
        } else if (panel == progress) {
            // Previous is enabled on the progress panel and ProgressPanel.start disables it while a
            // run is in progress, so the user can step back after a run and publish again.
            btnPrevious.setEnabled(true);

            progress.init();
        } else if (panel == chooseModelsPanel) {
            chooseModelsPanel.init();
        } else if (panel == filterModelsPanel) {
            filterModelsPanel.init();
        } else if (panel == excelPanel) {
            excelPanel.init();
        }

        // The chosen panel replaces the previous view in the scroll pane on every path.
        scrollPane.setViewportView(panel);
    }

    /**
     * Starts the Publish job
     */
    private void startPublish() {
        // A new worker is created for each run because a SwingWorker can execute only once.
        new StartPublishWorker().execute();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCancel = new JButton();
        btnPrevious = new JButton();
        btnNext = new JButton();
        scrollPane = new JScrollPane();
        jSeparator1 = new JSeparator();

        // Closing is left to the window listener added in the constructor, so a running publish
        // cannot be closed away.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnPrevious.setText("Previous");
        // Both Previous and Next start disabled; setPanel(profiles) enables Next when the first
        // step opens.
        btnPrevious.setEnabled(false);
        btnPrevious.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });

        btnNext.setText("Next");
        btnNext.setEnabled(false);
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 577, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnPrevious, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnNext, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jSeparator1, GroupLayout.DEFAULT_SIZE, 577, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Gives the three buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnNext, btnPrevious});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnNext)
                    .addComponent(btnPrevious))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes, for example the 577 by 360 scroll pane plus
        // separator and buttons.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // Close disposes of the dialog on every step, including after a run.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnNextActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        next();
    }//GEN-LAST:event_btnNextActionPerformed

    private void btnPreviousActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPreviousActionPerformed
        previous();
    }//GEN-LAST:event_btnPreviousActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnNext;
    private JButton btnPrevious;
    private JSeparator jSeparator1;
    private JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

    /**
     * Worker that validates the profiles and runs the publish job
     */
    private class StartPublishWorker extends SwingWorker<Void, Object> {

        /**
         * Snapshot of the selections taken on the thread that creates the worker, so the
         * background thread does not read the panels.
         */
        private UploadProfile uploadProfile;
        private UploadService uploadService;
        private PublishProfile mtProfile;
        private PublishService publishService;

        public StartPublishWorker() {
            mtProfile = profiles.getSelectedProfile();
            publishService = profiles.getSelectedService();
            uploadProfile = uploadProfiles.getSelectedProfile();
            uploadService = uploadProfiles.getSelectedService();

            progress.setUploadProfile(uploadProfile);
            progress.setPublishProfile(mtProfile);
            // Progress gets both profiles before starting, so they are set before any report from
            // publish.
            progress.start();

            // Close stays disabled until done(); its label is reset to "Close" in case it was
            // changed.
            btnCancel.setEnabled(false);
            btnCancel.setText(langBundle.getString("Close"));
            btnNext.setEnabled(false);
        }

        @Override
        protected Void doInBackground() throws Exception {

            // Collects whatever title and description the service sets while validating.
            final InvalidProfileDialog invalidDialog = new InvalidProfileDialog();
            boolean isValid = publishService.validateBeforePublish(mtProfile, invalidDialog);
            if (!isValid) {
                // invokeAndWait shows the dialog on the event thread and blocks this thread until
                // the dialog is closed and the progress panel is marked aborted; then the run ends
                // without publishing.
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        invalidDialog.showMessage();
                        progress.aborted();
                    }
                });
                return null;
            }

            // Whether the service always overwrites is passed on, so the upload service can choose
            // its warning; a null result means no question is asked.
            final UploadValidationMessage validationMessage = uploadService.getValidationMessage(
                    publishService.isAlwaysOverwrite(mtProfile), uploadProfile);
            if (validationMessage != null) {
                // A one-element array lets the event-thread runnable hand back the answer;
                // invokeAndWait ensures the value is written before it is read below.
                final boolean[] canContinue = new boolean[1];
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        canContinue[0] = validationMessage.showMessage();
                        if (!canContinue[0]) {
                            progress.aborted();
                        }
                    }
                });
                if (!canContinue[0]) {
                    return null;
                }
            }

            // Runs on the background thread, reporting to the progress panel and receiving the
            // properties the settings editor filled in.
            publishService.publish(mtProfile, uploadProfile, progress, publishProperties);
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any failure from doInBackground wrapped in an ExecutionException.
            try {
                get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();
                // Only an IOException two levels down with exactly this message hides the wizard
                // and shows the localized out-of-space dialog. The return skips
                // progress.exception, but the finally block still runs.
                if (cause.getCause() instanceof IOException) {
                    IOException ioCause = (IOException) cause.getCause();
                    if ("There is not enough space on the disk".equals(ioCause.getMessage())) {
                        setVisible(false);
                        JOptionPane.showMessageDialog(rootPane, langBundle.getString("PublishWizard.noSpaceLeft"), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                progress.exception(ex); // show error message to the user
            } catch (Exception ex) {
                // Covers the remaining failures of get(), such as interruption or cancellation.
                progress.exception(ex); // show error message to the user
            } finally {
                // Runs on every path, so after any outcome the user can close the dialog or step
                // back and publish again.
                btnCancel.setEnabled(true);
                btnPrevious.setEnabled(true);
            }
        }
    }

    /**
     * Collects the title and description of an invalid profile and shows
     * them in a message dialog
     */
    private class InvalidProfileDialog implements PublishService.InvalidMessage {

        /**
         * Defaults shown when the service sets neither the title nor the description.
         */
        private String title = "Invalid profile";
        private String description = "This profile is not valid";

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void showMessage() {
            // Shown as an information message parented to the wizard; the worker calls it on the
            // event thread.
            JOptionPane.showMessageDialog(PublishWizard.this, description, title, JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
