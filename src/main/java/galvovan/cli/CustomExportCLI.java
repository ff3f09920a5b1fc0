/*
 * Runs a custom export from the command line by pairing a publish profile with a publish service
 * that accepts it, then publishing into a local directory. The caller picks the profile first, by
 * title through setProfileName or from a file through setProfileFile; each sets both the profile
 * and the service fields. export refuses to run until both are set. Services are found through
 * OSGi service trackers that wait up to one minute for a first registration. Progress is printed
 * to standard output, and the nested CliFileUpload copies the published result into the output
 * directory.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

public class CustomExportCLI {

    private MTStore store = ExtensionFramework.getStore();
    private PublishService service;
    private PublishProfile profile;

    /**
     * Holds the -D key/value pairs given by the caller.
     */
    private Map<String,String> parameters;
    
    public CustomExportCLI(Map<String,String> parameters) {
      this.parameters = parameters;
        // The tracker opened here is kept in a local variable only.
        ServiceTracker st = ExtensionFramework.createServiceTracker(PublishService.class.getName());
        st.open();
    }

    public void setProfileFile(File profileFile) throws Exception {
        // A missing file is rejected before any service lookup.
        if (!profileFile.exists()) {
            throw new IllegalArgumentException("file does not exist: " + profileFile);
        }
        // The first service that accepts the file both becomes the service and imports the
        // profile. An import error is rethrown as an unchecked exception, and if no service
        // accepts the file, a RuntimeException is thrown.
        for (PublishService svc : waitForServices(PublishService.class)) {
            try {
                if (!svc.isImportCompatible(profileFile)) {
                    continue;
                }
                service = svc;
                profile = svc.importProfile(profileFile);
                return;
            } catch (PublishProfileException ex) {
                throw new RuntimeException(ex);
            }
        }
        throw new RuntimeException("Could not find a PublishService for the profile '" + profileFile + "'");
    }

  /**
   * Waits up to 60000 ms for at least one service, then copies the tracked services into a list.
   * If the wait is interrupted, the list is returned empty. The tracker is closed on every path.
   */
  private <T> List<T> waitForServices(Class<T> cls) {
    List<T> result = new ArrayList<>();
    ServiceTracker st = ExtensionFramework.createServiceTracker(cls.getName());
    st.open();
    try {
      st.waitForService(60000);
      for (Object s : st.getServices()) {
        result.add((T)s);
      }
    } catch (InterruptedException e) {
      return result;
    } finally {
      st.close();
    }
    return result;
  }

    public void setProfileName(String name) throws Exception {
        for (PublishProfileLocatorService locator : waitForServices(PublishProfileLocatorService.class)) {
            for (PublishProfile prof : locator.findProfiles()) {
                // Titles are compared without regard to case, so "Web" matches "WEB". If a
                // matching profile has no compatible service, profile is reset to null and the
                // search goes on with later profiles. The service list is fetched again, with its
                // wait, for each match.
                if (prof.getTitle().compareToIgnoreCase(name) == 0) {
                    profile = prof;
                    for (PublishService svc : waitForServices(PublishService.class)) {
                        try {
                            if (!svc.isCompatible(profile)) {
                                continue;
                            }
                            service = svc;
                            return;
                        } catch (PublishProfileException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                    Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, "Found a profile, but no service is compatible with it!");
                    profile = null;
                }
            }
        }
        // Reached when no profile with a matching title has a compatible service.
        throw new RuntimeException("Could not find profile with name: " + name);
    }

    public void export(UploadProfile outputDir) throws MTAccessException, CustomPublishException, IOException {
        // Both fields must be set by one of the setProfile methods before this call.
        if (profile == null) {
            throw new IllegalStateException("No profile selected, setProfile...() must be called first");
        }
        if (service == null) {
            throw new IllegalStateException("No service, setProfile...() must be called first");
        }
        service.publish(profile, outputDir, new ProgressCallback() {
            private int steps;
            private int nextPercent;

            @Override
            public void startProgress(int steps) {
                this.steps = steps;
            }

            @Override
            public void startStep(int step, String description, boolean indeterminate) {
                // The 10% threshold is reset at the start of each step.
                nextPercent = 10;
                // Steps arrive counted from zero, so step 0 of 3 prints "(1/3)".
                System.out.format("%n%s (%d/%d) %s %n", description, step+1, steps, new Date().toString());
            }

            @Override
            public void stepDescription(String description) {
            }

            @Override
            public void stepProgress(int percent) {
                // At most one threshold is printed per call. If percent jumps from 5 to 35, only
                // "10% " appears, and the next call at 20 or more prints "20% ".
                if (percent >= nextPercent) {
                    System.out.print(""+nextPercent+"% ");
                    nextPercent += 10;
                }
            }

            @Override
            public void finished() {
            }

            @Override
            public boolean isUserAborting() {
                // The command line never asks the export to abort.
                return false;
            }

            @Override
            public void aborted() {
                System.out.println("User aborted");
            }

            @Override
            public void exception(Exception ex) {
               System.out.println("Exception occurred: " + ex.getMessage());
            }

            @Override
            public void log(String msg) {
                System.out.println("Log: " + msg);
            }

            @Override
            public boolean isGUI() {
                return false;
            }

            @Override
            public void logWarning(String msg) {
                System.out.println("WARNING: " + msg);
            }

        }, null);
    }

    /**
     * Upload target that writes the export to a local file system path instead of a remote
     * service.
     */
    public static class CliFileUpload implements UploadProfile {

        private File output;

        public CliFileUpload(File output) {
            this.output = output;
        }

        public long getID() {
            // A fixed ID of 0, because this profile is never saved.
            return 0;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public void save() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void remove() throws IOException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getTitle() {
            return "CLI File Upload";
        }

        @Override
        public String getDescription() {
            return "CLI File Upload";
        }

        @Override
        public URL getURL() {
            try {
                // Turns the output path into a file URL. On failure the error is logged and null
                // is returned.
                return output.toURI().toURL();
            } catch (MalformedURLException ex) {
                Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }

        public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter, ProgressCallback progress) throws UploadException, IOException {
            // Copies the published directory tree into the output directory, overwriting existing
            // files.
            FileUtil.copyOverwriteDirectory(source, output);
        }

        @Override
        public Class<? extends UploadService> getUploadService() {
            // No upload service class, since the copy is done directly in upload.
            return null;
        }

        @Override
        public boolean isWebbable() {
            return false;
        }

        @Override
        public boolean isBrowsable() {
            return false;
        }

        @Override
        public URL getBrowsableURL() throws MalformedURLException {
            throw new UnsupportedOperationException("Not supported.");
        }

    }

}
