package se.pelrabex.extensions.actions;

import java.io.File;

/**
 * The script actions service: runs a script file on the open repository (the command line's
 * <code>-s</code>) and shows the script actions window to administrators.
 */
public interface Actions {

    /**
     * Runs the script in the given file on the current repository.
     * @param script the script file
     * @throws Exception if the script cannot be read or fails while it runs
     */
    void execute(File script) throws Exception;

    /**
     * Shows the script actions window.
     */
    void show();
}
