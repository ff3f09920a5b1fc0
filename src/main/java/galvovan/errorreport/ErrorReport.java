/*
 * Builds an error report from the caller's stack trace and the activation details from the
 * extension framework, posts it as a form to a report server on a background thread, and offers to
 * open the address the server answers with. show opens an indeterminate progress dialog whose OK
 * button stays disabled until the worker thread has finished, so doOk only runs once mSuccess and
 * mAddress hold their final values. createInitReport sets mAddress only when the reply starts with
 * "200" and the rest is an http or https address; a missing address or any exception clears
 * mSuccess and turns the OK button into Close.
 */
package galvovan.errorreport;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.progressbar.IProgressBarDialog;
import galvovan.util.progressbar.IProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;

public class ErrorReport implements IProgressBarMediator {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Set through setProgressBarDialog; show uses it straight after createDialog, so it must
     * already be stored when that call returns.
     */
    private IProgressBarDialog mProgressBar;
    /**
     * Starts true and is only cleared by the worker thread in show; doOk opens the browser only
     * while it is still true.
     */
    private boolean mSuccess = true;
    /**
     * Report page address returned by the server; stays null unless the reply passed both checks
     * in createInitReport.
     */
    private String mAddress;

    /**
     * The cancel button is hidden by show, so there is nothing to undo here.
     */
    @Override
    public void doCancel() {
    }

    @Override
    public void doOk() {
        // The dialog is hidden in both outcomes; on failure the button reads Close and hiding is
        // all it does.
        mProgressBar.hideDialog(true);
        if (mSuccess) {
            try {
                URL url = new URL(mAddress);
                Desktop.getDesktop().browse(url.toURI());
            } catch (MalformedURLException ex) {
                Logger.getLogger(ErrorReport.class.getName()).log(Level.SEVERE, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(ErrorReport.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ErrorReport.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void setProgressBarDialog(IProgressBarDialog aDialog) {
        mProgressBar = aDialog;
    }

    public void show(final String aStackTrace) {
        ProgressBarDialog.createDialog(this);
        mProgressBar.setDialogTitle(langBundle.getString("Report_error"));
        mProgressBar.setIndeterminate(true);
        mProgressBar.setCancelButtonVisible(false);
        mProgressBar.setProgressText(langBundle.getString("Connecting_to_server..."));
        mProgressBar.setOkButtonVisible(true);
        // OK stays disabled until the worker thread enables it as its last step.
        mProgressBar.setOkButtonEnabled(false);
        mProgressBar.showDialog();

        // The network exchange runs off the calling thread; it settles the outcome first, then
        // sets the texts, then enables OK.
        Thread run = new Thread() {

            @Override
            public void run() {
                try {
                    createInitReport(aStackTrace);
                    // No exception but no address means the reply did not start with "200"
                    // followed by an http or https address.
                    if (mAddress == null) {
                        mSuccess = false;
                        mProgressBar.showMessage(langBundle.getString("Could_not_create_template_on_server"), langBundle.getString("Could_not_create_error_report"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception pEx) {
                    // Any exception from createInitReport, whether from connecting, reading,
                    // writing or building the form, is shown as a connection failure.
                    mSuccess = false;
                    Logger.getLogger(ErrorReport.class.getName()).log(Level.SEVERE, null, pEx);
                    mProgressBar.showMessage(langBundle.getString("Could_not_connect_to_the_internet"), langBundle.getString("Could_not_create_error_report"), JOptionPane.ERROR_MESSAGE);
                }
                if (mSuccess) {
                    mProgressBar.setProgressText(langBundle.getString("Template_created"));
                    mProgressBar.setOKButtonText(langBundle.getString("Open"));
                } else {
                    mProgressBar.setOKButtonText(langBundle.getString("Close"));
                    mProgressBar.setProgressText("");
                }
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(100);
                mProgressBar.setOkButtonEnabled(true);
            }
        };
        run.start();

    }

    private void createInitReport(String aStackTrace) throws Exception {
        // Send data
        URL url = new URL("https://www.reportserver.example/report/init.jsp");
        URLConnection urlConn = url.openConnection();
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);

        // The body is a URL-encoded form with the fields name, company, version and stacktrace.
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());

        //Setup the parameters
        Activation activation = ExtensionFramework.getService(Activation.class);
        String name = activation.getFirstName() + " " + activation.getLastName();
        String company = activation.getCompany();
        // The stacktrace field holds one labelled line per activation detail, then a blank line,
        // then the trace; null values print as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("License key: " + activation.getLicenseKey() + "\n");
        sb.append("Activation date: " + activation.getActivated() + "\n");
        sb.append("Expiration date: " + activation.getExpires() + "\n");
        sb.append("Version: " + activation.getVersion() + "\n");
        sb.append("Full name: " + activation.getFirstName() + " " + activation.getLastName() + "\n");
        sb.append("User name: " + activation.getUsername() + "\n");
        sb.append("Department: " + activation.getDepartment() + "\n");
        sb.append("Country: " + activation.getCountry() + "\n");
        sb.append("Email: " + activation.getEmail() + "\n");
        sb.append("Phone: " + activation.getPhone() + "\n");
        sb.append("Reference: " + activation.getReference() + "\n\n");
        sb.append(aStackTrace);

        String enc = "ISO-8859-1";
        String content = "name=" + URLEncoder.encode(name, enc) + "&company=" + URLEncoder.encode(company, enc) + "&version=" + URLEncoder.encode(Application.getVersionName(), enc) + "&stacktrace=" + URLEncoder.encode(sb.toString(), enc);

        // URL-encoded text is plain ASCII, so writeBytes, which keeps only the low byte of each
        // char, loses nothing.
        printout.writeBytes(content);
        printout.flush();
        // Closing the output finishes the request body before the response is read.
        printout.close();

        // Get the response
        StringBuffer result = new StringBuffer();
        DataInputStream input = new DataInputStream(urlConn.getInputStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        String line = null;

        // Each line is re-joined with a newline, so a non-empty reply ends in one; an empty reply
        // gives an empty string that fails the check below.
        while ((line = reader.readLine()) != null) {
            result.append(line + "\n");
        }
        String address = result.toString();

        System.out.println("Result from server: " + address);
        input.close();

        // The reply must begin with "200"; trim drops the trailing newline and substring(3) keeps
        // what follows, so "200" directly followed by an address yields just the address.
        if (address != null && address.indexOf("200") == 0) {
            String reportAddress = address.trim().substring(3);
            if (isWebAddress(reportAddress)) {
                mAddress = reportAddress;
            } else {
                System.err.println("Send error:" + address);
            }
        } else {
            System.err.println("Send error:" + address);
        }
    }

    /**
     * Accepts only strings java.net.URL can parse whose protocol is http or https in any case,
     * e.g. "HTTPS" passes while "ftp" or unparsable text gives false.
     */
    private static boolean isWebAddress(String aAddress) {
        try {
            String protocol = new URL(aAddress).getProtocol();
            return "https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol);
        } catch (MalformedURLException ex) {
            return false;
        }
    }
}
