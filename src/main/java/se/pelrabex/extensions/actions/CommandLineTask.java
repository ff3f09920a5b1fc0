package se.pelrabex.extensions.actions;

/**
 * A task that the command line runs by its id (<code>-ex ID</code>), registered as a service.
 */
public interface CommandLineTask {

    /**
     * The parsed command line as a task sees it.
     */
    interface CommandLine {

        /**
         * @param option the long name of an option
         * @return whether the option was given
         */
        boolean hasOption(String option);

        /**
         * @param option the long name of an option
         * @return the option's value, or null if it was not given
         */
        String getOptionValue(String option);
    }

    /**
     * @return the id given with <code>-ex</code> to run this task
     */
    String getId();

    /**
     * Runs the task.
     * @param commandLine the whole parsed command line
     */
    void run(CommandLine commandLine);
}
