/*
 * Registers an Excel publish type that only describes itself: it reports the type
 * "2conciliate_excel", a display name and an icon, and treats ExcelProfile instances as
 * compatible. Creating, editing, importing, exporting, validating and publishing profiles each
 * throw UnsupportedOperationException. isCreatable and isEditable both return false, so callers
 * that check those flags stay away from the creation and editing calls.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishException;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.mt.tools.URLS;

public class PublishExcelService implements PublishService {

    @Override
    public MutablePublishProfile createProfile(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void editProfile(Window parent, MutablePublishProfile profile, Runnable editCallBack) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getProfileType() {
        // Matches the string that ExcelProfile.getType() returns.
        return "2conciliate_excel";
    }

    public String getDescription() {
        return "";
    }

    @Override
    public String getName() {
        return "Excel Publish";
    }

    @Override
    public Icon getSmallIcon() {
        // Builds a new icon from the icon:o24/tables.png resource on every call.
        // getSmallIconSelected reuses it, so the selected state looks the same.
        return new ImageIcon(URLS.createURL("icon:o24/tables.png"));
    }

    public Icon getSmallIconSelected() {
        return getSmallIcon();
    }

    @Override
    public PublishProfile importProfile(File zipFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isCompatible(PublishProfile profile) {
        // Compatibility is decided by class alone, so any ExcelProfile matches whatever its
        // contents.
        return profile instanceof ExcelProfile;
    }

    @Override
    public boolean isCreatable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean validateBeforePublish(PublishProfile mtProfile, InvalidMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JComponent getPublishSettingsEditor(PublishProfile profile, UploadProfile target, Map<String, Object> properties) {
        // Returns null, so this type offers no per-publish settings editor.
        return null;
    }

    @Override
    public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> props) throws PublishException, IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isImportCompatible(File zipFile) throws PublishProfileException {
        // Never claims a zip file, so importProfile is not reached through this check.
        return false;
    }

    @Override
    public void exportProfile(PublishProfile profile, File toFile) throws IOException, PublishProfileException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isAlwaysOverwrite(PublishProfile profile) {
        return false;
    }

    /**
     * Holds no data of its own. getProfileData returns null, and the title and description are
     * looked up in the language bundle on each call.
     */
    public static class ExcelProfile implements PublishProfile {

        @Override
        public byte[] getProfileData() {
            return null;
        }

        @Override
        public String getDescription() {
            return Babel.getInstance().getLanguageBundle().getString("ExcelService.description");
        }

        @Override
        public String getTitle() {
            return Babel.getInstance().getLanguageBundle().getString("ExcelService.title");
        }

        @Override
        public String getType() {
            return "2conciliate_excel";
        }
    }
}
