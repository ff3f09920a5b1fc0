/*
 * Runs JavaScript against the open store, either from a file with output to standard output or
 * from a dialog that shows what the script printed. Both paths go through run, which gets a new
 * engine for each call, binds the file name and the store, and sends the engine's output and error
 * writers to the given writer. The dialog reads the script text on the event thread and evaluates
 * it in a SwingWorker. It then shows the printed text, followed by the failure's message if the
 * run failed.
 */
package se.pelrabex.mt.actions;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

import galvovan.Application;
import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The script actions of the actions module: runs JavaScript on the open repository, from a file
 * (the command line's <code>-s</code>) or in the script actions window. Scripts run on the
 * JavaScript engine that <code>javax.script</code> finds, with the open store bound under the name
 * {@link #STORE}; what they print goes to standard output, or to the window.
 */
public class ScriptActions implements Actions {

    /** The name the open {@link se.pelrabex.extensions.store.MTStore} is bound under in scripts. */
    public static final String STORE = "store";
    /**
     * Loaded once when the class initialises; all dialog labels and the file-type text come from
     * it.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void execute(File script) throws Exception {
        // Read as UTF-8. The file name becomes the name errors are reported under, and the null
        // writer keeps the engine's default output. The reader is closed even when eval throws.
        try (Reader reader = Files.newBufferedReader(script.toPath(), StandardCharsets.UTF_8)) {
            run(reader, script.getName(), null);
        }
    }

    /**
     * Runs a script on the open store.
     * @param script the script's text
     * @param name the name its errors are reported under
     * @param out where what it prints goes; null for standard output
     * @throws ScriptException if the script has a syntax error or fails while it runs
     */
    void run(Reader script, String name, Writer out) throws ScriptException {
        // A new manager and engine on each call, so no variables carry over between runs. Passing
        // this class's loader makes the manager look for engines visible to that loader.
        ScriptEngine engine = new ScriptEngineManager(ScriptActions.class.getClassLoader())
                .getEngineByName("javascript");
        // Missing engines surface as a ScriptException, the same type as script errors, so callers
        // need only one handler.
        if (engine == null) {
            throw new ScriptException("No JavaScript engine installed");
        }
        engine.put(ScriptEngine.FILENAME, name);
        // Looked up on every run, so the script always sees the store that is open at that moment.
        engine.put(STORE, ExtensionFramework.getStore());
        if (out != null) {
            // Error output goes to the same writer, so the dialog shows both streams in the order
            // they were written.
            engine.getContext().setWriter(out);
            engine.getContext().setErrorWriter(out);
        }
        // The script's result value is discarded; only its printed output and any exception reach
        // the caller.
        engine.eval(script);
    }

    @Override
    public void show() {
        // A new dialog for each call, so a typed script is not kept once the dialog is closed.
        new ScriptDialog().setVisible(true);
    }

    /**
     * A script, typed or opened from a file, above what its last run printed.
     */
    private class ScriptDialog extends UIDialog {

        private final JTextArea scriptArea = new JTextArea(14, 70);
        private final JTextArea output = new JTextArea(8, 70);

        ScriptDialog() {
            super(Application.getMainFrame());
            setTitle(langBundle.getString("ScriptActions.title"));
            scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            output.setFont(scriptArea.getFont());
            output.setEditable(false);
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(scriptArea),
                    new JScrollPane(output));
            // Extra height goes 60% to the script pane and 40% to the output pane when the split
            // resizes.
            split.setResizeWeight(0.6);
            setContentWithButtons(split, new JButton(new AbstractAction(langBundle.getString("ScriptActions.run")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runScript();
                }
            }), new JButton(new AbstractAction(langBundle.getString("ScriptActions.open")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    openScript();
                }
            }), createDisposeButton(langBundle.getString("Close")));
            // Packed before positioning, so the dialog is centred on the owner at its final size.
            pack();
            setLocationRelativeTo(getOwner());
        }

        private void openScript() {
            File file = UISwingUtils.selectFile(this, 0, null, langBundle.getString("ScriptActions.open"), null,
                    langBundle.getString("ScriptActions.fileType"), new String[] {".js"});
            // A null file means the chooser was cancelled, and the script area is left as it was.
            if (file != null) {
                try {
                    scriptArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    // Puts the caret at the start so the view shows the top of the opened script
                    // rather than its end.
                    scriptArea.setCaretPosition(0);
                } catch (IOException ex) {
                    Logger.getLogger(ScriptActions.class.getName()).log(Level.SEVERE, null, ex);
                    // On a read failure the script area keeps its old text and the message appears
                    // in the output pane.
                    output.setText(ex.getLocalizedMessage());
                }
            }
        }

        private void runScript() {
            // Read on the event thread before the worker starts; the background thread only ever
            // sees this copy.
            final String script = scriptArea.getText();
            final StringWriter printed = new StringWriter();
            setBusy(true);
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Qualified because SwingWorker has its own run(), which an unqualified call
                    // would reach. The dialog's title is the name errors are reported under.
                    ScriptActions.this.run(new StringReader(script), getTitle(), printed);
                    return null;
                }

                @Override
                protected void done() {
                    // done runs on the event thread. get() rethrows a failed run as
                    // ExecutionException, whose cause holds the script's own error.
                    setBusy(false);
                    try {
                        get();
                    } catch (InterruptedException | ExecutionException ex) {
                        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                        // The message is added after whatever the script printed: a script that
                        // prints "a" and then throws shows "a" followed by the error.
                        printed.write(cause.getLocalizedMessage());
                    }
                    // Replaces, not appends, so each run clears the previous run's output.
                    output.setText(printed.toString());
                }
            }.execute();
        }
    }
}
