/*
 * Writes colour profiles the user picks to a folder, one file per profile. showDialog lists the
 * server's profiles in a multi-select confirm dialog and asks for a folder. For each profile it
 * builds a file name with fileName, asks before overwriting, and writes the profile's data. A
 * failure on one file is reported and the loop goes on, and the count of files written decides
 * whether a closing message appears.
 */
package se.pelrabex.mt.colors;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTColorSchemeHeader;

/**
 * Exports colour profiles: the user picks profiles and a folder, and each profile is written
 * there as a {@code .clr} file named after it, holding the profile's data (the form the backup
 * and the local profile folder use).
 */
public final class ColorSchemeExporter {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private ColorSchemeExporter() {
    }

    /**
     * Asks which profiles to export and where, and writes them.
     */
    public static void showDialog() {
        // This is null when no window of the application is active; the option panes and file
        // chooser then fall back to a default frame.
        Component parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Read on the calling thread before any dialog shows.
        List<MTColorSchemeHeader> schemes = ExtensionFramework.getStore().getServer().findColorSchemes();
        JList<MTColorSchemeHeader> list = new JList<>(schemes.toArray(new MTColorSchemeHeader[schemes.size()]));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(l, ((MTColorSchemeHeader) value).getTitle(), index,
                        isSelected, cellHasFocus);
            }
        });
        list.setVisibleRowCount(10);
        int answer = JOptionPane.showConfirmDialog(parent, new Object[]{
            langBundle.getString("ColorSchemeExporter.choose"), new JScrollPane(list)},
                langBundle.getString("Export_Profiles"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Read after the dialog closes; nothing happens unless OK was chosen with at least one
        // profile selected.
        List<MTColorSchemeHeader> selected = list.getSelectedValuesList();
        if (answer != JOptionPane.OK_OPTION || selected.isEmpty()) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        // Only folders can be picked; each file gets its name from fileName inside the folder.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(langBundle.getString("Export_Profiles"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File directory = chooser.getSelectedFile();
        int written = 0;
        for (MTColorSchemeHeader header : selected) {
            File file = new File(directory, fileName(header.getTitle()));
            // An existing file is overwritten only after a Yes; any other answer skips that
            // profile, and it is not counted.
            if (file.exists() && JOptionPane.showConfirmDialog(parent,
                    String.format(langBundle.getString("ColorSchemeExporter.overwrite"), file.getName()),
                    langBundle.getString("Export_Profiles"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                continue;
            }
            // try-with-resources closes the stream even when writing fails.
            try (OutputStream out = new FileOutputStream(file)) {
                // The data is written in the platform charset, as the backup writes it.
                out.write(header.expand().getColorSchemeData().getBytes());
                // Counted only once the bytes have been written.
                written++;
            } catch (IOException ex) {
                Logger.getLogger(ColorSchemeExporter.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ColorSchemeExporter.failed"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        // No summary shows when nothing was written, for example when every overwrite was declined
        // or every write failed.
        if (written > 0) {
            JOptionPane.showMessageDialog(parent,
                    String.format(langBundle.getString("ColorSchemeExporter.done"), written, directory.getPath()),
                    langBundle.getString("Export_Profiles"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The profile's title with the characters a file name can't hold replaced, plus ".clr".
     */
    static String fileName(String title) {
        // Each of \ / : * ? " < > | becomes an underscore, so "Red/Blue" gives "Red_Blue.clr".
        // Titles that differ only in these characters map to the same file, so the second one
        // meets the overwrite question.
        return title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".clr";
    }
}
