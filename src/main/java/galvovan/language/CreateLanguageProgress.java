/*
 * Progress dialog for a language-creation job that calls this ProgressCallback from its own
 * thread. Every UI change is passed to the event thread with invokeLater. State shared between the
 * threads sits in the volatile flags and the synchronized warnings list. The dialog shows itself
 * on the event thread after construction unless the job has already ended. end() hides it and
 * reports an exception or the collected warnings, then runs onEnd.
 */
package galvovan.language;

import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the progress of creating a language, which copies the texts of another language and may
 * take a while. The job reports from its own thread; the dialog shows itself, lets the user abort,
 * closes when the job ends and then runs the given follow-up on the event thread.
 */
public class CreateLanguageProgress extends UIDialog implements ProgressCallback {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Runnable onEnd;
    private final JLabel stepLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final List<String> warnings = new ArrayList<>();
    /**
     * Set on the event thread by the abort button and read by the job through isUserAborting().
     */
    private volatile boolean aborting;
    /**
     * Set by the job's thread in end() and read on the event thread before showing, so a job that
     * ended early never shows the dialog.
     */
    private volatile boolean ended;
    /**
     * steps and currentStep are only touched inside invokeLater tasks, so they stay on the event
     * thread.
     */
    private int steps = 1;
    private int currentStep;

    /**
     * @param onEnd runs on the event thread when the job has ended, however it ended
     */
    public CreateLanguageProgress(Dialog parent, boolean modal, Runnable onEnd) {
        super(parent, modal);
        this.onEnd = onEnd;
        setTitle(langBundle.getString("Create_new_language..."));
        // Closing the window is ignored, so the dialog only goes away when the job ends.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        JButton abortButton = new JButton(new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only raises the flag; the job must poll isUserAborting() and then call
                // aborted(). Disabling the action greys the button so it is pressed only once.
                aborting = true;
                setEnabled(false);
            }
        });
        // Indeterminate until the job reports a step or a percentage.
        progressBar.setIndeterminate(true);

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        content.add(stepLabel, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(abortButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(400, 140);
        setLocationRelativeTo(parent);

        // Shown once the caller has started the job, since a modal dialog blocks until it closes.
        // A job that ended before then is not shown at all.
        SwingUtilities.invokeLater(() -> {
            if (!ended) {
                setVisible(true);
            }
        });
    }

    @Override
    public void startProgress(final int steps) {
        SwingUtilities.invokeLater(() -> {
            // Each step gets 100 units of the bar, so 3 steps give a maximum of 300. A count of 0
            // or less is treated as 1.
            this.steps = Math.max(1, steps);
            progressBar.setMaximum(this.steps * 100);
            progressBar.setValue(0);
        });
    }

    @Override
    public void startStep(final int step, final String description, final boolean indeterminate) {
        SwingUtilities.invokeLater(() -> {
            currentStep = step;
            stepLabel.setText(description);
            progressBar.setIndeterminate(indeterminate);
            // Moves the bar to the start of the step, e.g. step 1 of 3 gives 100 of 300.
            progressBar.setValue(step * 100);
        });
    }

    @Override
    public void stepDescription(final String description) {
        SwingUtilities.invokeLater(() -> stepLabel.setText(description));
    }

    @Override
    public void stepProgress(final int percent) {
        SwingUtilities.invokeLater(() -> {
            progressBar.setIndeterminate(false);
            // The percentage is clamped to 0–100 within the current step, so step 1 at 40% gives
            // 140, and 150% gives 200.
            progressBar.setValue(currentStep * 100 + Math.max(0, Math.min(100, percent)));
        });
    }

    @Override
    public void finished() {
        // Finishing and aborting end the same way: no exception, and any warnings are shown.
        end(null);
    }

    @Override
    public boolean isUserAborting() {
        return aborting;
    }

    @Override
    public void aborted() {
        end(null);
    }

    @Override
    public void exception(Exception ex) {
        end(ex);
    }

    @Override
    public void log(String msg) {
        Logger.getLogger(CreateLanguageProgress.class.getName()).log(Level.INFO, msg);
    }

    @Override
    public void logWarning(String msg) {
        Logger.getLogger(CreateLanguageProgress.class.getName()).log(Level.WARNING, msg);
        // Guarded because the job thread adds warnings while end() reads them on the event thread.
        synchronized (warnings) {
            warnings.add(msg);
        }
    }

    @Override
    public boolean isGUI() {
        return true;
    }

    /**
     * Closes the dialog, tells the user of an exception or of the warnings, and runs the
     * follow-up.
     */
    private void end(final Exception ex) {
        // Set at once on the calling thread, before the queued task, so a show still waiting in
        // the queue sees it.
        ended = true;
        SwingUtilities.invokeLater(() -> {
            setVisible(false);
            dispose();
            if (ex != null) {
                ExceptionHandler.show(ex);
            } else {
                String text;
                synchronized (warnings) {
                    text = String.join("\n", warnings);
                }
                if (!text.isEmpty()) {
                    // Shown over the owner, since this dialog is already disposed. Warnings are
                    // reported only when there was no exception.
                    JOptionPane.showMessageDialog(getOwner(), text, getTitle(), JOptionPane.WARNING_MESSAGE);
                }
            }
            if (onEnd != null) {
                // Runs after any message dialog has been closed, because those dialogs block until
                // dismissed.
                onEnd.run();
            }
        });
    }
}
