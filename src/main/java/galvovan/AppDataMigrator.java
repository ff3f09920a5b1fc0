/*
 * Fills a new version directory from earlier data without overwriting anything already at the
 * target. Local data means extension bundles, taken from the previous version's ext folder or else
 * from the newest versioned folder in the legacy ext directory, filtered file by file. Roaming
 * data is the previous version's settings folder, plus a fixed list of legacy folders and files
 * copied into the new settings folder when there is no previous version or it sorts below 4.2.
 * Each copy step logs its IOException and continues, so one failure does not stop the rest.
 */
package galvovan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.file.FileUtil;

public class AppDataMigrator {
    
    /**
     * The legacy folder in the user's home, used as the source when no usable previous version
     * exists.
     */
    private final Path legacyBase;
    
    public AppDataMigrator() {
         this.legacyBase = Paths.get(System.getProperty("user.home"),".2conciliate");
    }
    
    public void migrateLocalData(Path oldPath, Path newPath) {
        // A previous version without an ext folder is treated like no previous version, so legacy
        // extensions are tried instead.
        if (oldPath != null && Files.exists(oldPath.resolve("ext"))) {
            copyExtensions(oldPath.resolve("ext"), newPath.resolve("ext"));
        } else {
            copyExtensionsLegacy(newPath);
        }
    }
    
    public void migrateRoamingData(Path oldPath, Path newPath) {
        // The whole settings folder is copied, and only when the target settings folder does not
        // already exist.
        if (oldPath != null && Files.isDirectory(oldPath.resolve("settings"))) {
           migrateDirectory(oldPath, newPath, "settings");
        } else if(oldPath != null) {
            try {
                // Otherwise an empty settings folder is created in the previous version directory;
                // a failure is only logged.
                Files.createDirectory(oldPath.resolve("settings"));
            } catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
        // These copies go inside the new settings folder and each is skipped when its target
        // exists, so items brought over with a previous settings folder take priority over legacy
        // ones.
        if(oldPath == null || 
                shouldCopyLegacyRoamingData(oldPath)) {
            Path newSettings = newPath.resolve("settings");
            migrateDirectory(legacyBase, newSettings, "actions");
            migrateDirectory(legacyBase, newSettings, "administrator");
            migrateDirectory(legacyBase, newSettings, "color profiles");
            migrateDirectory(legacyBase, newSettings, "export profiles");
            migrateDirectory(legacyBase, newSettings, "config");
            migrateDirectory(legacyBase, newSettings, "default-profiles");
            migrateDirectory(legacyBase, newSettings, "fileUpload");
            migrateDirectory(legacyBase, newSettings, "hyphenation");
            migrateDirectory(legacyBase, newSettings, "remote");
            migrateFile(legacyBase, newSettings, "2conciliate.properties");
            migrateFile(legacyBase, newSettings, "actualValues.properties");
            migrateFile(legacyBase, newSettings, "repPath");
            migrateFile(legacyBase, newSettings, "applicationProfile.mtp");
            migrateFile(legacyBase, newSettings, "stored_queries.txt");
    }
    }
    
    /**
     * Compares only by name against a sibling named 4.2, so previousPath needs a parent. Example:
     * 4.1.3 splits to ["4","1","3"] and its second part 1 is below 2, giving true; 4.2RC1 also
     * gives true, while 4.2 compares equal and gives false.
     */
    private boolean shouldCopyLegacyRoamingData(Path previousPath) {
        Path relocateVersion = previousPath.getParent().resolve("4.2");
        return new AppData.VersionComparator().compare(previousPath.toFile(), 
                relocateVersion.toFile()) < 0;
    }
    
    private void migrateFile(Path oldBase, Path newBase, String fileName) {
       try {
            Path oldFile = oldBase.resolve(fileName);
            Path newFile = newBase.resolve(fileName);
            // Copies only a regular source file to a target that does not yet exist; a missing
            // source is skipped without a log entry.
            if (Files.isRegularFile(oldFile) && !Files.exists(newFile)) {
                FileUtil.copy(oldFile.toFile(), newFile.toFile());
            }
        } catch(IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
     }

     /**
      * copyFilter is tested against each source path, and null accepts everything; the target
      * location given to the callback is ignored.
      */
     private void migrateDirectory(Path oldBase, Path newBase,
                                   String directoryName, Predicate<Path> copyFilter) {
        try {
            Path oldDir = oldBase.resolve(directoryName);
            Path newDir = newBase.resolve(directoryName);

            // The target must be absent, so an existing directory is left as it is rather than
            // merged.
            if (Files.isDirectory(oldDir) && !Files.exists(newDir) 
                    && Files.isDirectory(oldDir)) {
             FileUtil.copyDirectory(oldDir.toFile(), newDir.toFile(), 

                            (sourceLocation, targetLocation) ->
                                copyFilter == null ?
                                        true :
                                        copyFilter.test(sourceLocation.toPath()));
            }
        } catch(IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

     private void migrateDirectory(Path oldBase, Path newBase, String directoryName) {
        migrateDirectory(oldBase, newBase, directoryName, null);
     }

    private void copyExtensionsLegacy(Path newBase) {
        Path oldExt = legacyBase.resolve("ext");
            if (Files.exists(oldExt)) {
                // The new version directory's name is the bound, so only legacy ext subfolders
                // with a lower version qualify, and the last one is the newest of them.
                List<File> versions = AppData.findVersionDirectories(oldExt.toFile(), newBase.toFile());
                if (!versions.isEmpty()) {
                    copyExtensions(versions.get(versions.size() -1).toPath(), newBase.resolve("ext"));
                }
            }
    }

    private void copyExtensions(Path oldExt, Path newExt) {
        if(Files.exists(oldExt)) {
            try {
                if(!Files.exists(newExt)) {
                    // createDirectory makes only the last level, relying on the new version
                    // directory already existing.
                    Files.createDirectory(newExt);
                }
                // Files ending in .cfg are excluded, and every other file must also pass
                // shouldCopyBundle, which may open it as a jar.
                FileUtil.copyDirectory(oldExt.toFile(), newExt.toFile(), 
                        (sourceLocation, targetLocation) -> 
                            sourceLocation.isFile() &&
                                        !sourceLocation.getName().endsWith(".cfg") &&
                                        shouldCopyBundle(sourceLocation));
            } catch(IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    
    /**
     * Non-jars, flexiteBPMS jars and jars importing no se.pelrabex.extensions package are
     * copied. A jar that cannot be read gives false and is not copied.
     */
    private boolean shouldCopyBundle(File sourceLocation) {
        try {
            // Only names ending in .jar are inspected; any other file is copied.
            if (sourceLocation.getAbsolutePath().endsWith(".jar")) {
                if(sourceLocation.getName().contains("flexiteBPMS")) {
                    return true;
                }
                String imports;
                try (JarFile jf = new JarFile(sourceLocation)) {
                    // A jar without a manifest, or without an Import-Package header, has nothing
                    // to check and is copied.
                    Attributes attr = jf.getManifest() == null ? null : jf.getManifest().getMainAttributes();
                    imports = attr == null ? null : attr.getValue("Import-Package");
                }
                if(imports == null) {
                    return true;
                }
                if (!imports.contains("se.pelrabex.extensions")) {
                    return true;
                }
                // Every extension package import must carry its own version range
                int i = 0;
                // For each occurrence, "version" must come before the next comma. In
                // "se.pelrabex.extensions.a;version=1,se.pelrabex.extensions.b" the second
                // entry fails. Advancing i by one moves the search to the next occurrence.
                while ((i = imports.indexOf("se.pelrabex.extensions", i)) != -1) {
                    String check = imports.substring(i);
                    // indexOf searches the rest of the whole header, so a version found only in a
                    // later entry is rejected by the comma check below.
                    int indexOfNextVersionInfo = check.indexOf("version");
                    int indexOfNextDependency = check.indexOf(",");
                    if (indexOfNextDependency == -1) {
                        // With no further comma the occurrence is the last entry, and this bound
                        // lies beyond any index in check, so only a missing version can fail it.
                        indexOfNextDependency = imports.length() + 1;
                    }
                    if (indexOfNextVersionInfo < 0) {
                        return false;
                    }
                    if (indexOfNextVersionInfo > indexOfNextDependency) {
                        return false;
                    }
                    i++;
                }
                return true;
            } else {
                return true;
            }
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, ex.getMessage(), ex);
        }
        return false;
    }
    

}
