/*
 * Copies single files through java.nio.file.Files and streams through a loop over an 8192-element
 * buffer; the folder copies all run one recursive method that differs only in its filter and in
 * whether it replaces existing files. Every failure, including a folder that cannot be created or
 * listed, is reported as an IOException.
 */
package se.pelrabex.mt.tools.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BiPredicate;

/**
 * File and stream helpers: copying files, streams and whole folders, deleting folders and making
 * temporary folders.
 */
public final class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    private FileUtil() {
    }

    /**
     * Copies a file; an existing target is replaced.
     */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes everything the stream holds to a file, replacing what it held, and closes the stream.
     */
    public static void copy(InputStream input, File target) throws IOException {
        // The try block closes both the stream passed in and the new file stream, even on failure;
        // FileOutputStream truncates an existing target.
        try (InputStream in = input; OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * Copies everything the input holds to the output. Neither stream is closed, so the output
     * can be, e.g., one entry of a zip stream.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        // read may return fewer bytes than the buffer holds, so only n are written; -1 marks the
        // end.
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        // Flushed so buffered data reaches the output, which is not closed here.
        output.flush();
    }

    /**
     * Copies every character the reader holds to the writer and flushes the writer. Neither is
     * closed.
     */
    public static void copy(Reader input, Writer output) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        output.flush();
    }

    /**
     * Copies a folder and everything in it into the target folder, which is created as needed.
     * Files that already exist in the target are kept as they are.
     */
    public static void copyDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, null, false);
    }

    /**
     * Like {@link #copyDirectory(File, File)}, but only the entries (files and folders, at any
     * depth) that the filter accepts are copied; a folder that is not accepted is skipped with
     * all it holds. The filter gets each entry and the place it would be copied to; null accepts
     * all.
     */
    public static void copyDirectory(File source, File target, BiPredicate<File, File> filter)
            throws IOException {
        copyDirectory(source, target, filter, false);
    }

    /**
     * Copies a folder and everything in it into the target folder, replacing files that already
     * exist there. Files in the target that the source does not hold are left alone.
     */
    public static void copyOverwriteDirectory(File source, File target) throws IOException {
        copyDirectory(source, target, null, true);
    }

    private static void copyDirectory(File source, File target, BiPredicate<File, File> filter,
            boolean overwrite) throws IOException {
        // Checked first, so nothing is created in the target for a missing source.
        if (!source.isDirectory()) {
            throw new IOException("Not a folder: " + source);
        }
        // An existing folder is accepted; otherwise mkdirs also creates missing parents.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Could not create folder: " + target);
        }
        File[] children = source.listFiles();
        // listFiles returns null on an I/O error, which is reported rather than taken for an empty
        // folder.
        if (children == null) {
            throw new IOException("Could not list folder: " + source);
        }
        for (File child : children) {
            File childTarget = new File(target, child.getName());
            // The filter sees the place the entry would take before anything is created there.
            if (filter != null && !filter.test(child, childTarget)) {
                continue;
            }
            if (child.isDirectory()) {
                copyDirectory(child, childTarget, filter, overwrite);
            } else if (overwrite || !childTarget.exists()) {
                copy(child, childTarget);
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. A file that does not exist is no error.
     *
     * @throws IOException when something could not be deleted
     */
    public static void deltree(File file) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link to a folder count as a file, so only the link is
        // removed and the folder it points to is left intact.
        if (Files.isDirectory(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            // When listing fails the children are skipped, and deleting the still-filled folder
            // then raises an IOException.
            if (children != null) {
                for (File child : children) {
                    deltree(child);
                }
            }
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * Creates a new empty folder in the system's temporary folder, its name starting with the
     * prefix.
     */
    public static File createTempDir(String prefix) throws IOException {
        // Made in the default temporary folder; it is not deleted on exit.
        return Files.createTempDirectory(prefix).toFile();
    }
}
