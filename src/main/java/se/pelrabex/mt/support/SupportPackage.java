/*
 * Packs an error report, the application log and, when a remote store is connected, the server log
 * into a zip file, and can upload that zip to a report server. saveReport writes the zip to a
 * caller-chosen file. sendReport writes it to a temporary file and posts it as a multipart upload.
 * Only a failure to write the report XML, or to fetch the server log, is logged instead of thrown,
 * so the zip is still produced with whatever was written.
 */
package se.pelrabex.mt.support;

import galvovan.logg.LoggZookeeper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.file.FileUtil;

public class SupportPackage {

    /**
     * Report supplied at construction; it is passed to createPackageFile on every save or send, so
     * repeated calls package the same report.
     */
    private final ErrorReportDetails report;
    /**
     * URL of server for uploading error report.
     */
    private final String host = "http://reports.example/error-report";
    
    /**
     * Log file location read once at construction; whether it exists is checked only when a
     * package is written.
     */
    private final File logfile;

    public SupportPackage(ErrorReportDetails report) {
        this.report = report;
        logfile = LoggZookeeper.getLogFile();
    }

    /**
     * Overwrites or creates the given file with the zip; I/O errors from opening or writing the
     * file propagate.
     */
    public void saveReport(File fname) throws IOException {
        createPackageFile(report, fname);
    }

    public void sendReport() throws IOException {
        // The zip is staged in a temporary file because the upload body is built from a file.
        File tempFile = File.createTempFile("support-package", ".zip");
        try {
            saveReport(tempFile);
            HttpClient httpclient = new DefaultHttpClient();
            // Post of binary data
            try {
                HttpPost httppost = new HttpPost(host);
                FileBody bin = new FileBody(tempFile);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("bin", bin);
                httppost.setEntity(reqEntity);
                // The response entity is consumed before the status is checked, so the connection
                // is released even when the status is rejected.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                StatusLine status = response.getStatusLine();
                EntityUtils.consume(resEntity);
                // Any status other than 200, including other 2xx codes, is reported as a failed
                // upload.
                if (status.getStatusCode() != 200) {
                    throw new IOException("Failed to upload file: "+status.getReasonPhrase()+
                            " ("+status.getStatusCode()+")");
                }
            } finally {
                // Shutdown errors are swallowed so that they cannot replace an upload exception
                // already being thrown.
                try {
                    httpclient.getConnectionManager().shutdown();
                }
                catch (Exception ignore) {
                }
            }
        } finally {
            // Runs whether the upload succeeds or fails, so no staged zip is left behind.
            tempFile.delete();
        }
    }

    /**
     * Entries are written in a fixed order: report XML first, then the application log if present,
     * then the server log if available.
     */
    private void createPackageFile(ErrorReportDetails report, File fname) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fname)))) {
            // first entry: the error report data
            zos.putNextEntry(new ZipEntry("error-report.xml"));
            writeErrorReportToPackageFile(report,zos);
            zos.closeEntry();
            // second entry: application log
            if (logfile.isFile()) {
                // This entry is written only when the log path refers to an existing regular file.
                zos.putNextEntry(new ZipEntry("2conciliate.log"));
                try (InputStream input = new BufferedInputStream(new FileInputStream(logfile))) {
                    FileUtil.copy(input, zos);
                }
                zos.closeEntry();
            }
            // third entry: remote server log
            try {
                // Any failure here, from a missing service to a network error, is caught below so
                // the package is still completed.
                MTStore store = ExtensionFramework.getService(MTStore.class);
                // The server log is requested only for a remote store that is currently connected;
                // a local store adds no third entry.
                if (store.isRemote() && store.isConnected()) {
                    String log = store.getServer().getServerLog();
                    zos.putNextEntry(new ZipEntry("server.log"));
                    FileUtil.copy(new StringReader(log),new OutputStreamWriter(zos));
                    zos.closeEntry();
                }
            }
            catch (Throwable t) {
                // Only a warning is logged; the zip keeps its earlier entries.
                Logger.getLogger(getClass().getName()).log(
		        Level.WARNING, "Failed to include server log.", t);
            }
        }
    }
    
    /**
     * Serialises the report's DOM straight into the current zip entry; any error is logged at
     * SEVERE rather than thrown, so the entry may be empty or partial.
     */
    private void writeErrorReportToPackageFile(ErrorReportDetails report,OutputStream output) throws IOException {
        try {
            // writes the error report as XML file to zipped file
            Document doc = report.toXML();
            // A default identity transformer copies the DOM as-is without extra formatting
            // options.
            Transformer transf = TransformerFactory.newInstance().newTransformer();
            transf.transform(new DOMSource(doc), new StreamResult(output));
        }
        catch (Throwable t) {
            Logger.getLogger(SupportPackage.class.getName()).log(
                    Level.SEVERE, "Failed to write error report to package", t);
        }
    }
}
