/*
 * Runs at most one update query per session. runUpdateCheck marks the check as done at once, then
 * reads the server address and the on/off switch from the application profile. It fetches a
 * properties answer on a SwingWorker background thread. Back on the event thread, it compares the
 * offered version with the running one and, only if the offer is newer, tells the user, optionally
 * opening the download page in the browser.
 */
package galvovan.about;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import se.pelrabex.mt.server.ServerVersion;

/**
 * Asks the application update server, once a session and only when the profile asks for update
 * checks, whether a newer version of the program is offered, and if so tells the user where to
 * get it. The server answers with properties: {@code version} (e.g. "4.3.1") and {@code url}, the
 * page to download it from.
 */
public class UpdateChecker {

    /**
     * Used for both connecting and reading, so a silent server can stall the background task only
     * for a bounded time in each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Guarded by the class lock. It is set before the profile is checked, so turning checks on
     * later in the same session does not start a check.
     */
    private static boolean checked;

    private UpdateChecker() {
    }

    /**
     * Starts the check in the background unless it already ran this session or checks are off.
     */
    public static synchronized void runUpdateCheck() {
        if (checked) {
            return;
        }
        checked = true;
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        final String server = profile.getApplicationUpdateServer();
        if (!profile.isCheckApplicationUpdates() || server == null || server.trim().isEmpty()) {
            return;
        }
        new SwingWorker<Properties, Void>() {
            @Override
            protected Properties doInBackground() throws IOException {
                // The address is trimmed, so spaces around the configured value do not break the
                // URL. Any failure here is thrown and reaches done wrapped by get.
                URLConnection conn = new URL(server.trim()).openConnection();
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                Properties answer = new Properties();
                try (InputStream in = conn.getInputStream()) {
                    answer.load(in);
                }
                return answer;
            }

            @Override
            protected void done() {
                try {
                    // Any exception from get, or from reading the offered version, goes to the
                    // catch below and is only logged.
                    Properties answer = get();
                    String offered = answer.getProperty("version");
                    // An answer with no version property offers nothing.
                    if (offered != null && isNewer(ServerVersion.fromString(offered))) {
                        offerUpdate(offered, answer.getProperty("url"));
                    }
                } catch (Exception ex) {
                    // An unreachable update server must not bother the user.
                    Logger.getLogger(UpdateChecker.class.getName()).log(Level.INFO, null, ex);
                }
            }
        }.execute();
    }

    /**
     * @return true if the offered version is later than the running one
     */
    static boolean isNewer(ServerVersion offered) {
        ServerVersion running = new ServerVersion(Application.getMajorVersion(),
                Application.getMinorVersion(), Application.getTinyVersion());
        // Only a version that compares strictly greater is offered; one equal to the running
        // version is not.
        return offered.compareTo(running) > 0;
    }

    private static void offerUpdate(String version, String url) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String message = String.format(langBundle.getString("UpdateChecker.newVersion"),
                version, Application.getVersionName());
        // With no download address, or no desktop browsing support, there is nothing to open, so
        // only a plain message is shown.
        if (url == null || !Desktop.isDesktopSupported()) {
            JOptionPane.showMessageDialog(Application.getMainFrame(), message,
                    langBundle.getString("UpdateChecker.title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(Application.getMainFrame(),
                message + "\n" + langBundle.getString("UpdateChecker.openDownloadPage"),
                langBundle.getString("UpdateChecker.title"), JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
        // Only an explicit Yes opens the page; No, or closing the dialog, does nothing more.
        if (answer == JOptionPane.YES_OPTION) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException ex) {
                // A malformed address or a failed browser launch is only logged; the user sees no
                // further message.
                Logger.getLogger(UpdateChecker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
