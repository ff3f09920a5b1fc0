/*
 * Accepts a jar only if at least one of its file entries has a pattern extension, and only then
 * copies it into the manager's folder. A single lazily created instance fixes that folder when
 * instance() is first called. The folder itself is made on the first import rather than at
 * start-up.
 */
package se.pelrabex.mt.tools.text;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Keeps the hyphenation dictionaries the user has imported: jars of hyphenation patterns (entries
 * ending in .xml or .hyp), held in the "hyphenation" folder of the settings folder.
 */
public final class HyphenationManager {

    private static HyphenationManager instance;

    private final File directory;

    private HyphenationManager(File directory) {
        this.directory = directory;
    }

    /**
     * The manager for the settings folder named by the "2c8.appdata.settings" property.
     */
    public static synchronized HyphenationManager instance() {
        // Synchronized, so two threads can't make two managers. The property is read only on this
        // first call, so later changes to it don't move the folder. If it is unset, File(null,
        // child) resolves "hyphenation" against the working directory.
        if (instance == null) {
            instance = new HyphenationManager(new File(System.getProperty("2c8.appdata.settings"), "hyphenation"));
        }
        return instance;
    }

    /**
     * Imports a dictionary jar: checks that it is a readable jar holding hyphenation patterns and
     * copies it into the hyphenation folder, replacing an earlier import of the same name.
     *
     * @throws IOException when the file is no jar, holds no patterns, or can't be copied
     */
    public void importFile(File file) throws IOException {
        int patterns = 0;
        // A file that can't be opened as a jar makes this constructor throw, which ends the import
        // before anything is copied. try-with-resources closes the jar before the copy.
        try (JarFile jar = new JarFile(file, true)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Lower-cased, so names such as .XML or .Hyp also count.
                String name = entry.getName().toLowerCase();
                if (!entry.isDirectory() && (name.endsWith(".xml") || name.endsWith(".hyp"))) {
                    patterns++;
                }
            }
        }
        if (patterns == 0) {
            throw new IOException("No hyphenation patterns in " + file);
        }
        // An existing folder is used as it is. mkdirs also creates missing parent folders and
        // returns false on failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create folder: " + directory);
        }
        FileUtil.copy(file, new File(directory, file.getName()));
        Logger.getLogger(HyphenationManager.class.getName()).log(Level.INFO,
                "Imported {0} hyphenation patterns from {1}", new Object[]{patterns, file.getName()});
    }
}
