package se.pelrabex.extensions.ui;

/**
 * Receives the progress of a long job such as publishing or uploading, split into numbered steps,
 * and tells the job whether the user asks to abort it. A GUI shows it in a panel, the command line
 * prints it.
 */
public interface ProgressCallback {

    /**
     * Called once before the job begins. Callbacks with nothing to prepare keep this default,
     * which does nothing.
     */
    default void start() {
    }

    /**
     * The job has the given number of steps.
     */
    void startProgress(int steps);

    /**
     * The step with the given zero-based number begins; an indeterminate step reports no percent.
     */
    void startStep(int step, String description, boolean indeterminate);

    /**
     * The running step now does what the description says.
     */
    void stepDescription(String description);

    /**
     * The running step has reached the given percent.
     */
    void stepProgress(int percent);

    /**
     * The job has ended normally.
     */
    void finished();

    /**
     * Returns whether the user has asked to abort; the job polls it and stops when true.
     */
    boolean isUserAborting();

    /**
     * The job has stopped because the user aborted it.
     */
    void aborted();

    /**
     * The job has stopped on the given exception.
     */
    void exception(Exception ex);

    /**
     * Logs an information message of the job.
     */
    void log(String msg);

    /**
     * Logs a warning of the job, shown to the user.
     */
    void logWarning(String msg);

    /**
     * Returns whether the callback shows a graphical user interface (false on the command line).
     */
    boolean isGUI();
}
