/*
 * Static helpers that share one piece of state, lastDirectory, which selectFile reads and writes
 * across calls. initLAF installs Metal with the Ocean theme and can swap every default font for
 * the logical Dialog font. selectFile builds and shows a modal JFileChooser with an optional
 * extension filter. writeInBackground runs a Callable on a SwingWorker thread and reports the
 * outcome in a dialog on the event dispatch thread.
 */
package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

/**
 * Swing set-up and helpers of the application: installing its look and feel, asking the user
 * for a file, and writing one in the background.
 */
public final class UISwingUtils {

    /** The folder the last file was chosen in, where the next file chooser starts. */
    private static File lastDirectory;

    /**
     * Holds static methods only, so it cannot be instantiated.
     */
    private UISwingUtils() {
    }

    /**
     * Installs the application's look and feel: Swing's own cross-platform look (Metal, Ocean
     * theme) with plain rather than bold fonts. It needs no native look, so it works under any
     * display, Xvfb included, and without one.
     *
     * @param internationalFont whether every text is shown in the logical "Dialog" font, which
     *        covers the scripts of all installed fonts, instead of the theme's own fonts.
     */
    public static void initLAF(boolean internationalFont) {
        // Set before the look and feel is installed, so Metal builds its fonts plain.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        try {
            // The theme must be set before setLookAndFeel for Metal to use it.
            MetalLookAndFeel.setCurrentTheme(new OceanTheme());
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        } catch (UnsupportedLookAndFeelException ex) {
            // On failure the font change is skipped and the previous look and feel stays in place.
            Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        if (internationalFont) {
            UIDefaults defaults = UIManager.getLookAndFeelDefaults();
            // Keys are copied first, so the loop below works on a fixed snapshot while
            // UIManager.put adds entries.
            List<Object> keys = new ArrayList<>();
            for (Enumeration<Object> e = defaults.keys(); e.hasMoreElements();) {
                keys.add(e.nextElement());
            }
            for (Object key : keys) {
                Object value = defaults.get(key);
                // Only FontUIResource defaults are replaced, and each keeps its style and size: a
                // bold 12 point font becomes Dialog bold 12. UIManager.put makes the new value
                // override the look and feel's own.
                if (value instanceof FontUIResource) {
                    Font font = (Font) value;
                    UIManager.put(key, new FontUIResource(Font.DIALOG, font.getStyle(), font.getSize()));
                }
            }
        }
    }

    /**
     * Asks the user for a file in a modal file chooser.
     *
     * @param parent the component the chooser is shown over, or null.
     * @param mode 1 for a save dialog (as {@code JFileChooser.SAVE_DIALOG} and
     *        {@code FileDialog.SAVE}), any other value for an open dialog.
     * @param directory the folder the chooser starts in; null starts where the last file was
     *        chosen.
     * @param title the title of the chooser, or null for the default one.
     * @param approveText the text of the approve button, or null for the default one.
     * @param filterDescription the description of the file filter.
     * @param extensions the endings the filter accepts, e.g. ".bmt"; null or empty accepts all.
     * @return the chosen file, or null when the user cancelled.
     */
    public static File selectFile(Component parent, int mode, File directory, String title,
            String approveText, final String filterDescription, final String[] extensions) {
        // When both the argument and lastDirectory are null, JFileChooser opens in its default
        // directory.
        JFileChooser chooser = new JFileChooser(directory != null ? directory : lastDirectory);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Only a mode equal to SAVE_DIALOG, which is 1, gives a save dialog. Every other value
        // gives an open dialog.
        chooser.setDialogType(mode == JFileChooser.SAVE_DIALOG ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        if (extensions != null && extensions.length > 0) {
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Directories always pass, so the user can still navigate into folders.
                    if (f.isDirectory()) {
                        return true;
                    }
                    // Matching is by suffix and ignores case under Locale.ROOT, so "Data.BMT"
                    // passes the extension ".bmt".
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    for (String extension : extensions) {
                        if (name.endsWith(extension.toLowerCase(Locale.ROOT))) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDescription() {
                    // For "Maps" with {".bmt", ".txt"} the result is "Maps (*.bmt, *.txt)". A null
                    // description gives " (*.bmt, *.txt)".
                    StringBuilder sb = new StringBuilder(filterDescription != null ? filterDescription : "");
                    sb.append(" (");
                    for (int i = 0; i < extensions.length; i++) {
                        sb.append(i > 0 ? ", *" : "*").append(extensions[i]);
                    }
                    return sb.append(')').toString();
                }
            };
            chooser.addChoosableFileFilter(filter);
            // Makes the filter the active one. The chooser's accept-all filter stays available in
            // the list.
            chooser.setFileFilter(filter);
        }
        // With approveText, the chooser is shown through showDialog with that button text.
        // Otherwise mode chooses between the save and the open dialog.
        int result = approveText != null
                ? chooser.showDialog(parent, approveText)
                : mode == JFileChooser.SAVE_DIALOG ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        // Cancelling, closing the dialog or an error all return null and leave lastDirectory
        // unchanged.
        if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // Remembered for later calls that pass a null directory.
        lastDirectory = file.getParentFile();
        return file;
    }

    /**
     * Writes a file in the background, then tells the user that it was written or, logging the
     * cause, why it was not.
     *
     * @param owner the component the message is shown over.
     * @param file the file written.
     * @param write the writing.
     * @param title the title of the message.
     * @param donePattern the message when the file was written, {0} its path.
     * @param failedPattern the message when the writing failed, {0} the cause's message.
     */
    public static void writeInBackground(final Component owner, final File file, final Callable<Void> write,
            final String title, final String donePattern, final String failedPattern) {
        // doInBackground runs write off the event dispatch thread. done runs on the event dispatch
        // thread, so the dialogs are shown there.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // write returns null on success. Any exception it throws is kept by the worker for
                // get to rethrow.
                return write.call();
            }

            @Override
            protected void done() {
                try {
                    get();
                    JOptionPane.showMessageDialog(owner, MessageFormat.format(donePattern, file.getPath()), title,
                            JOptionPane.INFORMATION_MESSAGE);
                } catch (InterruptedException | ExecutionException ex) {
                    // An InterruptedException has no cause, so the exception itself is logged and
                    // shown.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    Logger.getLogger(UISwingUtils.class.getName()).log(Level.SEVERE, null, cause);
                    JOptionPane.showMessageDialog(owner, MessageFormat.format(failedPattern, cause.getLocalizedMessage()),
                            title, JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }
}
