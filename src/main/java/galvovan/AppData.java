/*
 * Resolves where per-user application data lives and prepares a directory for the running version
 * under both a local and a roaming base. Each base comes from a system property when set,
 * otherwise from a search of candidate folders under the user's profile. When a version directory
 * does not exist yet, it is created and AppDataMigrator fills it from the highest older version
 * directory beside it, ordered by VersionComparator. The constructor then overwrites the four
 * system properties with resolved absolute paths, so other code reads the locations from them
 * after construction.
 */
package galvovan;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppData {
    
    /**
     * Before construction this can name the local base folder; afterwards it holds the local
     * version directory, one level deeper.
     */
    public static final String LOCAL_PROPERTY = "2c8.appdata.local";
    public static final String ROAMING_PROPERTY = "2c8.appdata.roaming";
    /**
     * Only written here, by the constructor: it is set to the settings folder inside the roaming
     * version directory.
     */
    public static final String SETTINGS = "2c8.appdata.settings";
    public static final String REPOS_PROPERTY = "2c8.appdata.repos";
    
    /**
     * Anchored at the start, so a name qualifies only if it begins with a digit; "4.2.1RC1"
     * matches "4.2.1" and "old4.2" does not match.
     */
    private static final Pattern VERSION_DIRECTORY_PATTERN =
            Pattern.compile("^(\\d+(\\.\\d+)*)");
    
    private final String userHome;
    private final File currentRoaming;
    private final File currentLocal;
    private final File legacyBase;
    
    /**
     * version becomes a directory name and is compared with sibling names by VersionComparator; if
     * it contains no digit, no sibling sorts below it and migration starts with no previous
     * version.
     */
    public AppData(String version) {
        this.userHome = System.getProperty("user.home");
        this.legacyBase = new File(System.getProperty("user.home"), ".2conciliate");
        File localBase;
        if (System.getProperty(LOCAL_PROPERTY, null) != null) {
            localBase = new File(System.getProperty(LOCAL_PROPERTY));
        } else {
            localBase = findLocalBase();
        }
        // The base is created before any version check so that findVersionDirectories lists a real
        // folder.
        localBase.mkdirs();
        File roamingBase;
        if (System.getProperty(ROAMING_PROPERTY, null) != null) {
            roamingBase = new File(System.getProperty(ROAMING_PROPERTY));
        } else {
            roamingBase = findRoamingBase();
        }
        roamingBase.mkdirs();
        this.currentRoaming = new File(roamingBase, version);
        this.currentLocal = new File(localBase, version);
        AppDataMigrator migrator = new AppDataMigrator();
        // Migration runs only when the version directory is new, so data is copied once on a
        // version's first start and an existing directory is never refreshed from older versions.
        if (!currentRoaming.exists()) {
            currentRoaming.mkdirs();
            // The list is ascending and holds only versions below this one, so its last element is
            // the nearest older version. Example: the base holds 4.1, 4.2RC1 and 4.3 and version
            // is 4.2; 4.3 is dropped, the sorted list is [4.1, 4.2RC1], and 4.2RC1 becomes the
            // source.
            List<File> previousDirectories = findVersionDirectories(roamingBase, currentRoaming);
            // With no older directory the migrator gets null and falls back to the legacy folder
            // in the user's home.
            Path previous = previousDirectories.isEmpty() ?
                    null : previousDirectories.get(previousDirectories.size() -1).toPath();
            migrator.migrateRoamingData(previous, currentRoaming.toPath());
        }
        if (!currentLocal.exists()) {
            currentLocal.mkdirs();
            // Local data is searched independently, so its previous version may differ from the
            // roaming one.
            List<File> previousDirectories = findVersionDirectories(localBase, currentLocal);
            Path previous = previousDirectories.isEmpty() ?
                    null : previousDirectories.get(previousDirectories.size() -1).toPath();
            migrator.migrateLocalData(previous, currentLocal.toPath());
        }
        
        File defaultRepos;
        // The default repository folder sits in the roaming base, not the version directory, so
        // every version shares it.
        if (System.getProperty(REPOS_PROPERTY, null) == null) {
           defaultRepos = new File(roamingBase, "repos");
        } else {
            defaultRepos = new File(System.getProperty(REPOS_PROPERTY));
        }
        // Written after migration, so these properties point at version directories that already
        // exist and are filled.
        System.setProperty(LOCAL_PROPERTY, currentLocal.getAbsolutePath());
        System.setProperty(ROAMING_PROPERTY, currentRoaming.getAbsolutePath());
        System.setProperty(SETTINGS, new File(currentRoaming, "settings").getAbsolutePath());
        System.setProperty(REPOS_PROPERTY, defaultRepos.getAbsolutePath());
        // The message uses MessageFormat placeholders, filled from the array in order.
        Logger.getLogger(AppData.class.getName()).log(Level.INFO, "AppData:\n" +
               "\t2c8.appdata.local={0}\n" +
               "\t2c8.appdata.roaming={1}", 
               new Object[] {System.getProperty(LOCAL_PROPERTY), System.getProperty(ROAMING_PROPERTY)});
        
    }

    public File getRoaming() {
        return currentRoaming;
    }
    
    public File getLocal(){
        return currentLocal;
    }
    
    
    /**
     * On Windows, tries candidate folders in a fixed order and returns the first that exists, with
     * the application's subfolder appended; that subfolder may not exist yet, and the constructor
     * creates it. Elsewhere, or when no candidate exists, it falls back to a local folder inside a
     * hidden directory in the user's home.
     */
    private File findLocalBase(){
        File appData;
        if (Application.WINDOWS) {
            String path = System.getenv("LOCALAPPDATA");
            if (path != null) {
                appData = new File(path);
                if (appData.exists()) {
                    return new File(appData, "2conciliate");
                }
            }
            
            appData = new File(userHome, "AppData/Local");
            if (appData.exists()) {
                return new File(appData, "2conciliate");
            }
            
            // Builds the conventional profile path on drive C from the user.name property,
            // independent of user.home.
            path = "C:/Users/%s/AppData/Local";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
               return new File(appData, "2conciliate"); 
            }
            // Older profile layouts are checked after the newer ones, so a newer folder wins when
            // both exist.
            appData = new File(userHome, "Application Data");
            if (appData.exists()) {
               return new File(appData, "2conciliate"); 
            }
            
            path = "C:/Documents and settings/%s/Application Data";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
               return new File(appData, "2conciliate"); 
            }
        }
        return new File(userHome, ".2conciliate/local");
    }

        /**
         * Same search as findLocalBase with the roaming variable and folders, but without the
         * older profile layouts; its fallback is a roaming folder in the same hidden home
         * directory.
         */
        private File findRoamingBase(){
        File appData;
        if (Application.WINDOWS) {
            
            String path = System.getenv("APPDATA");
            if (path != null) {
                appData = new File(System.getenv("APPDATA"));
                if (appData.exists()) {
                    return new File(appData, "2conciliate");
                }
            }
            appData = new File(userHome, "AppData/Roaming");
            if (appData.exists()) {
               return new File(appData, "2conciliate"); 
            }
            
            path = "C:/Users/%s/AppData/Roaming";
            appData = new File(String.format(path, System.getProperty("user.name")));
            if (appData.exists()) {
               return new File(appData, "2conciliate"); 
            }

        }
        return new File(userHome, ".2conciliate/roaming"); 
     }
    
    /**
     * Returns the subdirectories of base whose names start with a number, do not contain "Lite",
     * and sort strictly below currentVersion, in ascending version order. A missing or unreadable
     * base makes listFiles return null, which yields an empty list. Only names are compared, so
     * currentVersion need not lie inside base.
     */
    public static List<File> findVersionDirectories(File base, File currentVersion) {
        
        VersionComparator comp = new VersionComparator();
        List<File> result = new ArrayList();
        File[] files = base.listFiles();
        if (files != null) {
            for (File f : files) {
                // A name containing "Lite" anywhere is skipped, whatever its version.
                if (f.isDirectory() && !f.getName().contains("Lite")) {
                    Matcher m = VERSION_DIRECTORY_PATTERN.matcher(f.getName());
                    if (m.find()) {
                        // Strictly lower only: a directory whose version equals currentVersion,
                        // such as "4.2" against "4.2", is excluded.
                        if(comp.compare(f, currentVersion) < 0) {
                            result.add(f);
                        }
                    }
                }
            }
        }
        Collections.sort(result, comp);
        
        return result;
    }
    
    /**
     * Orders files by the version in their names: dot-separated numbers compare numerically, then
     * a trailing suffix decides, with BETA below RC below a plain release. Names with no digit
     * sort before all others and equal to each other.
     */
    public static class VersionComparator implements Comparator<File>  {
        
        private final static Pattern numericalPattern = Pattern.compile("(\\d+|\\.)+");
        
        @Override
        public int compare (File o1, File o2) {
            List<String> s1 = split(o1);
            List<String> s2 = split(o2);
            if (s1 == null && s2 != null) {
                return -1;
            } else if (s1 != null && s2 == null) {
                return 1;
            } else if (s1 == null && s2 == null) {
                return 0;
            } 
            return compare(s1, s2);
        }
        
        /**
         * Compares the split parts pairwise from the front. When one list runs out, the other's
         * next part decides: a BETA or RC suffix makes the longer list lower, anything else makes
         * it higher. Example: ["4","2"] against ["4","2","RC1"] gives 1, so 4.2 follows 4.2RC1,
         * while ["4","2"] against ["4","2","1"] gives -1.
         */
        public int compare(List<String> path1, List<String> path2) {
            if (path1.isEmpty() && path2.isEmpty()) {
                return 0;
            } else if (path1.isEmpty()) {
                String nextPart = path2.get(0);
                return  (nextPart.startsWith("RC") || 
                            nextPart.startsWith("BETA")) ? 1 : -1;
            } else if (path2.isEmpty()) {
                String nextPart = path1.get(0);
                return  (nextPart.startsWith("RC") || 
                            nextPart.startsWith("BETA")) ? -1 : 1;
            } 
            
            String n1 = path1.get(0);
            String n2 = path2.get(0);
            // Two suffixes of the same kind are ordered as plain strings, character by character.
            if (n1.startsWith("BETA")) {
                if (n2.startsWith("BETA")) {
                    return n1.compareTo(n2);
                } else {
                    return -1;
                }
            } else if (n1.startsWith("RC")) {
                if (n2.startsWith("BETA")) {
                    return 1;
                } else if (n2.startsWith("RC")) {
                    return n1.compareTo(n2);
                } else {
                    return -1;
                }
            } else {
                if (n2.startsWith("RC") || n2.startsWith("BETA")) {
                    return 1;
                } else {
                    // A suffix that starts with neither BETA nor RC is not a number, so the parts
                    // then compare as plain strings, e.g. "4.2-SNAPSHOT".
                    int c;
                    // Parts too long for an int also throw here and then compare as strings.
                    try {
                        c = Integer.compare(Integer.parseInt(n1), Integer.parseInt(n2));
                    } catch (NumberFormatException e) {
                        c = n1.compareTo(n2);
                    }
                    // subList gives views, so each equal leading part is dropped without copying
                    // and the comparison recurses on the rest.
                    return c == 0 ? compare(path1.subList(1, path1.size()), path2.subList(1, path2.size())) : c;
                }
            }
        }
        
        /**
         * Turns a name into its numeric parts plus at most one trailing suffix, or null when it
         * has no digit; "4.2.1 RC2" gives ["4","2","1","RC2"].
         */
        private List<String> split(File file) {
            String version = file.getName();
            String numerical = getNumerical(version);
            String extra =  getExtra(version);
            if (numerical == null) {
                return null;
            }
            // Empty pieces from doubled or trailing dots are dropped, so "4..2." gives ["4","2"].
            String[] digits = numerical.split("\\.");
            List<String> result = new ArrayList();
            for (String d : digits) {
                if (!d.trim().isEmpty()) {
                    result.add(d);
                }
            }
            if (!extra.trim().isEmpty()) {
                result.add(extra);
            }
            return result;
        }

        private String getNumerical(String version) {
            if (version == null) {
                return null;
            }
            // find() takes the first run of digits and dots anywhere in the name, so leading text
            // is ignored: "v4.2" yields "4.2".
            Matcher matcher = numericalPattern.matcher(version);
            return matcher.find() ? matcher.group() : null;
        }
        
        private String getExtra (String version) {
            if (version == null) {
                return null;
            }
            Matcher matcher = numericalPattern.matcher(version);
            // Everything after that first run is the suffix, trimmed, so "4.2 BETA" and "4.2BETA"
            // both give "BETA"; a name with no digit gives an empty string.
            return matcher.find() ? version.substring(matcher.end()).trim() : "";
        }

    }
}
