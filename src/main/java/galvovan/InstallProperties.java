/*
 * Applies a one-off install configuration, read from config/install.properties under the working
 * directory, to the application settings. checkProperties compares the file's modification time
 * with a timestamp kept in the given properties and acts only when the file is newer. In that case
 * it records the new timestamp, parses the file line by line and hands the result to
 * installProperties. installProperties writes the recognised keys into ApplicationProperties,
 * copies listed profile files into the settings directory and sets two JVM system properties. The
 * boolean result tells ApplicationProperties.createProperties whether the map changed and must be
 * stored.
 */
package galvovan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

public class InstallProperties {

    /**
     * When called from ApplicationProperties.createProperties, the map passed in is the same one
     * ApplicationProperties works on. That means the timestamp written below, and every value set
     * by installProperties, ends up in the map that storeProperties(false) then writes out.
     */
    public static boolean checkProperties(Properties properties) {

        try {
            File file = getInstallPropertiesFile();

            // A missing install file is the normal case and leaves the settings untouched.
            if (!file.exists()) {
                return false;
            }

            long lastModified = 0;
            // A map with no stored timestamp falls back to "0", so an existing file is applied on
            // first start. A non-numeric stored value throws, which is caught below and reported
            // as false.
            String lastModifiedStr = properties.getProperty(ApplicationProperties.INSTALL_PROPERTY_LAST_MODIFIED, "0");
            lastModified = Long.parseLong(lastModifiedStr);

            // Equal or older means this file was already applied: a stored 1000 with a file time
            // of 1000 is skipped, while a file time of 1500 is applied.
            if (file.lastModified() <= lastModified) {
                return false;
            }

            properties.setProperty(ApplicationProperties.INSTALL_PROPERTY_LAST_MODIFIED, Long.toString(file.lastModified()));

            FileReader reader = new FileReader(file);
            Properties prop = loadProperties(reader);
            reader.close();
            installProperties(prop);
            return true;

        } catch (Exception ex) {
            // Any failure, including a parse or read error, is logged and reported as "nothing
            // installed", so no store is triggered.
            Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, (String) null, ex);
            return false;
        }
    }

    /**
     * Splits each line at its first '=', so "A=b=c" gives key "A" and value "b=c". Lines without
     * '=' are ignored, and a repeated key keeps its last value. Unlike Properties.load there is no
     * trimming, escaping or comment handling, so "LIC = x" yields the key "LIC " and the value "
     * x".
     */
    private static Properties loadProperties(Reader input) throws IOException {
        Properties properties = new Properties();
        BufferedReader reader = (input instanceof BufferedReader) ? (BufferedReader) input : new BufferedReader(input);
        String line;

        while ((line = reader.readLine()) != null) {
            int first = line.indexOf("=");
            if (first != -1) {
                String key = line.substring(0, first);
                String value = line.substring(first + 1);
                properties.setProperty(key, value);
            }
        }
        return properties;
    }

    /**
     * Resolved against the JVM working directory ("user.dir"), not the settings directory.
     */
    private static File getInstallPropertiesFile() {
        File config = new File(System.getProperty("user.dir"), "config");
        return new File(config, "install.properties");
    }

    /**
     * Each recognised upper-case key feeds exactly one ApplicationProperties key, and an absent
     * key leaves the existing setting as it is. USER_HOME and LIC are taken literally, while the
     * rest pass through substEnv first. Each setProperty call notifies listeners only when the
     * value actually changes.
     */
    private static void installProperties(Properties properties) {

        String userHome = properties.getProperty("USER_HOME");
        if (userHome != null) {
            ApplicationProperties.setProperty(ApplicationProperties.USER_HOME, userHome);
        }

        String lic = properties.getProperty("LIC");
        if (lic != null) {
            ApplicationProperties.setProperty(ApplicationProperties.LICENSE_KEY, lic);
        }

        String repoHome = substEnv(properties.getProperty("REPOSITORY_HOME"));
        if (repoHome != null) {
            ApplicationProperties.setProperty(ApplicationProperties.REPOSITORIES_PATH, repoHome);
            // The repository directory is created if missing; the result of mkdirs is not checked.
            File file = new File(repoHome);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        String serverAddress = substEnv(properties.getProperty("SERVER_ADDRESS"));
        if (serverAddress != null) {
            ApplicationProperties.setProperty(ApplicationProperties.REMOTE_SERVER_NAME, serverAddress);
        }

        String serverPort = substEnv(properties.getProperty("SERVER_PORT"));
        if (serverPort != null) {
            ApplicationProperties.setProperty(ApplicationProperties.REMOTE_SERVER_PORT, serverPort);
        }

        String username = substEnv(properties.getProperty("USER_NAME"));
        if (username != null) {
            ApplicationProperties.setProperty(ApplicationProperties.REMOTE_USERNAME, username);
        }

        String password = substEnv(properties.getProperty("PASSWORD"));
        if (password != null) {
            ApplicationProperties.setProperty(ApplicationProperties.REMOTE_PASSWORD, password);
            // Supplying a password also sets the remember flag to "1", which getBoolean reads as
            // true.
            ApplicationProperties.setProperty(ApplicationProperties.REMOTE_REMEMBER_PASSWORD, "1");
        }

        // Remote server mode is switched on only when all four connection values are present.
        // Otherwise the stored USE_REMOTE_SERVER value is left as it was.
        if (serverAddress != null && serverPort != null && username != null && password != null) {
            ApplicationProperties.setBoolean(ApplicationProperties.USE_REMOTE_SERVER, true);

        }

        // The value is a semicolon-separated list of file paths.
        String colorProfiles = substEnv(properties.getProperty("COLOR_PROFILES"));
        if (colorProfiles != null) {
            copyColorProfiles(colorProfiles);
        }

        String exportProfiles = substEnv(properties.getProperty("EXPORT_PROFILES"));
        if (exportProfiles != null) {
            copyExportProfiles(exportProfiles);
        }

        String applicationProfile = substEnv(properties.getProperty("APPLICATION_PROFILE"));
        if (applicationProfile != null) {
            ApplicationProperties.setProperty(ApplicationProperties.APPLICATION_PROFILE, applicationProfile);
        }

        String autoInstalledPlugins = substEnv(properties.getProperty("AUTO_INSTALLED_PLUGINS"));
        if (autoInstalledPlugins != null) {
            ApplicationProperties.setProperty(ApplicationProperties.AUTO_INSTALLED_PLUGINS, autoInstalledPlugins);
        }

        String defaultColorProfile = substEnv(properties.getProperty("DEFAULT_COLOR_PROFILE"));
        if (defaultColorProfile != null) {
            ApplicationProperties.setProperty(ApplicationProperties.DEFAULT_COLOR_PROFILE, defaultColorProfile);
        }

        String defaultWebProfile = substEnv(properties.getProperty("DEFAULT_WEB_PROFILE"));
        if (defaultWebProfile != null) {
            ApplicationProperties.setProperty(ApplicationProperties.DEFAULT_WEB_PROFILE, defaultWebProfile);
        }

        String defaultConfig = substEnv(properties.getProperty("DEFAULT_REPOSITORY_CONFIGURATION"));
        if (defaultConfig != null) {
            ApplicationProperties.setProperty(ApplicationProperties.DEFAULT_REPOSITORY_CONFIGURATION, defaultConfig);
        }
        
      
        // These two values are copied without substitution into JVM system properties rather than
        // application settings.
        String oRBTCPReadTimeouts = properties.getProperty("ORB_TCP_READ_TIMEOUTS");
        if (oRBTCPReadTimeouts != null) {
            System.setProperty("com.sun.CORBA.transport.ORBTCPReadTimeouts", oRBTCPReadTimeouts);
        }

        String oRBTCPConnectTimeouts = properties.getProperty("ORB_TCP_CONNECT_TIMEOUTS");
        if (oRBTCPConnectTimeouts != null) {
            System.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts", oRBTCPConnectTimeouts);
        }
    }

    /**
     * Copies each listed file, keeping its file name, into "color profiles" under the settings
     * directory, creating that directory if needed. Each entry is substituted again on its own.
     * Missing files and failed copies are logged and skipped, so one bad entry does not stop the
     * rest. split drops trailing empty entries, so "a;b;" yields two entries.
     */
    private static void copyColorProfiles(String colorProfiles) {
        File settings = new File(System.getProperty("2c8.appdata.settings"));
        File profilesDir = new File(settings, "color profiles");
        if (!profilesDir.exists()) {
            profilesDir.mkdirs();
        }
        String[] profiles = colorProfiles.split(";");
        for (String profile : profiles) {
            File file = new File(substEnv(profile));
            if (file.exists()) {
                try {
                    FileUtil.copy(file, new File(profilesDir, file.getName()));
                } catch (Exception ex) {
                    Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Failed to copy color profile", ex);
                }
            } else {
                Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Could not install color profile, file not found: " + file.getPath());
            }
        }
    }

    /**
     * Same procedure as copyColorProfiles, but the target is the "export profiles" directory.
     */
    private static void copyExportProfiles(String exportProfiles) {
        File settings = new File(System.getProperty("2c8.appdata.settings"));
        File profilesDir = new File(settings, "export profiles");
        if (!profilesDir.exists()) {
            profilesDir.mkdirs();
        }
        String[] profiles = exportProfiles.split(";");
        for (String profile : profiles) {
            File file = new File(substEnv(profile));
            if (file.exists()) {
                try {
                    FileUtil.copy(file, new File(profilesDir, file.getName()));
                } catch (Exception ex) {
                    Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Failed to copy export profile", ex);
                }
            } else {
                Logger.getLogger(InstallProperties.class.getName()).log(Level.SEVERE, "Could not install export profile, file not found: " + file.getPath());
            }
        }
    }

    /**
     * Every substitution goes through this one helper so all keys are treated the same way.
     */
    private static String substEnv(String text) {
        return StringUtil.substituteEnviromentVariables(text);
    }
}
