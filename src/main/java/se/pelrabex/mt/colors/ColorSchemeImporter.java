/*
 * Turns each chosen .clr file into a new colour profile on the store's server. showDialog reads
 * every selected file and creates a profile with a title from title, made unique by freeTitle. It
 * sets the file's text as the profile's data and saves it. A failing file is logged and reported
 * while the rest still go, and the int returned tells the caller whether anything was imported.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTServer;

/**
 * Imports colour profiles from {@code .clr} files: each file becomes a new profile named after
 * the file, holding the file's data. A name already taken gets a number: "Blue (2)".
 */
public final class ColorSchemeImporter {

    /**
     * At least one profile was imported.
     */
    public static final int IMPORTED = 1;
    /**
     * Nothing was imported.
     */
    public static final int NOTHING_IMPORTED = 0;

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private ColorSchemeImporter() {
    }

    /**
     * Asks for the files and imports them.
     *
     * @return {@link #IMPORTED} or {@link #NOTHING_IMPORTED}
     */
    public static int showDialog() {
        Component parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setDialogTitle(langBundle.getString("Import_Profiles"));
        // The filter preselects .clr files; the chooser's all-files filter still lets other files
        // be picked.
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("ColorSchemeImporter.filter"), "clr"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return NOTHING_IMPORTED;
        }
        MTServer server = ExtensionFramework.getStore().getServer();
        int imported = 0;
        // Each file is handled on its own, so an exception from one doesn't stop the next.
        for (File file : chooser.getSelectedFiles()) {
            // RuntimeException is caught as well as IOException, so a store failure on one file is
            // reported the same way as a read error.
            try {
                // Read in the platform charset, as the backup writes it.
                String data = new String(Files.readAllBytes(file.toPath()));
                MTColorScheme scheme = server.createColorScheme();
                scheme.setTitle(freeTitle(server, title(file)));
                scheme.setColorSchemeData(data);
                scheme.save();
                // Counted only after save returns.
                imported++;
            } catch (IOException | RuntimeException ex) {
                Logger.getLogger(ColorSchemeImporter.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ColorSchemeImporter.failed"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        return imported > 0 ? IMPORTED : NOTHING_IMPORTED;
    }

    /**
     * The file name without ".clr".
     */
    static String title(File file) {
        String name = file.getName();
        // The suffix test ignores case, so "Blue.CLR" gives "Blue"; a name without the suffix,
        // such as "Blue.txt", is kept whole.
        return name.toLowerCase(Locale.ROOT).endsWith(".clr") ? name.substring(0, name.length() - 4) : name;
    }

    private static String freeTitle(MTServer server, String title) {
        String candidate = title;
        // Numbers start at 2 and always go onto the original title: with "Blue" and "Blue (2)"
        // taken, the result is "Blue (3)".
        for (int n = 2; server.findColorScheme(candidate) != null; n++) {
            candidate = title + " (" + n + ")";
        }
        return candidate;
    }
}
