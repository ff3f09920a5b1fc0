/*
 * Turns the Classifier hash strings produced by ResponsibilityModel into 16-pixel icons. Fixed
 * keys cover the user column, each responsibility kind with its greyed disabled variant, and
 * locked models; any other hash is treated as a model type ID and loaded from the model icon path.
 */
package se.pelrabex.mt.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableRenderer;

public class ResponsibilityRenderer implements WebTableRenderer {

    @Override
    public Icon getIcon(Classifier classifier) {
        // A new ImageIcon is built on every call; nothing is cached.
        switch (classifier.hash()) {
            case "user":
                return new ImageIcon(URLS.createURL("icon:o16/user.png"));
            case "maintainer":
                return new ImageIcon(URLS.createURL("icon:o16/wf_small_maintenance.png"));
            case "disabled-maintainer":
                // Disabled variants load the same image through an icon path with an added color
                // segment.
                return new ImageIcon(URLS.createURL("icon:o16/color1=bbbbbb&color2=bbbbbb/wf_small_maintenance.png"));
            case "reviewer":
                return new ImageIcon(URLS.createURL("icon:o16/wf_small_under_review.png"));
            case "disabled-reviewer":
                return new ImageIcon(URLS.createURL("icon:o16/color1=bbbbbb&color2=bbbbbb/wf_small_under_review.png"));
            case "maintainer-reviewer":
                return new ImageIcon(URLS.createURL("icon:o16/wf_maintainer_reviewer.png"));
            case "disabled-maintainer-reviewer":
                return new ImageIcon(URLS.createURL("icon:o16/color1=bbbbbb&color2=bbbbbb/wf_maintainer_reviewer.png"));
            case "locked":
                return new ImageIcon(URLS.createURL("icon:o16/lock.png"));
            default:
                String typeID = classifier.hash();
                try {
                    return new ImageIcon(URLS.createURL("icon:model/16/" + typeID));
                } catch (NullPointerException ex) {
                    // Occurs when the icon link is broken
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to find icon for model type: "+typeID);
                    // A type with no icon gives the caller null instead of an exception.
                    return null;
                }
        }
    }

}
