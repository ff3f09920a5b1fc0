/*
 * Supplies Swing actions that open bundled documents in the desktop's default program. Each enum
 * constant builds its action once, with a localized label, a file in the doc folder of the working
 * directory and an optional icon; a failure to open shows a localized message instead of throwing.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class AppDocuments {
    
    private static final ResourceBundle langBundle = 
            Babel.getInstance().getLanguageBundle();
    
    private AppDocuments() {}
    
    public enum AppDocType {
        
        /**
         * The file name itself comes from the language bundle, so each language can point at its
         * own guide.
         */
        USER_GUIDE(langBundle.getString("User_guide"), langBundle.getString("User_guide.pdf"), createIcon("question.png")),
        LICENSE_AGREEMENT(langBundle.getString("License_agreement"), "EULA.pdf", null),
        SYSTEM_REQUIREMENTS(langBundle.getString("System_Requirements"), "System requirements.pdf", createIcon("stopwatch2.png"));
        
        private Action action;
        
        AppDocType(String name, String docPath, Icon icon) {
           // The path is fixed when the enum is initialised, so a later change of user.dir is not
           // seen; the concatenation relies on getDocsPath ending with a slash.
           File file = new File(getDocsPath() + docPath);
           action = new AbstractAction() {
               @Override
               public void actionPerformed(ActionEvent e) {
                   launchFile(file);
               }
           };
           action.putValue(Action.NAME, name);
           action.putValue(Action.SMALL_ICON, icon);
        }
        
        public Action getAction() {
            return action;
        }
        
    }
    
    private static void launchFile(File toOpen) {
        try {
            Desktop.getDesktop().open(toOpen);
        } catch (Throwable t) {
            JOptionPane.showMessageDialog(null, langBundle.getString("Could_not_open_file_in_default_program"),
                    langBundle.getString("No_default_program_found"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    public static Action getOpenDocAction(AppDocType type) {
        return type.getAction();
    }

    private static String getDocsPath() {
        return System.getProperty("user.dir") + "/doc/";
    }
    
    private static Icon createIcon(String name) {
        try{
        // A URL with the icon scheme needs a registered protocol handler; without one the
        // constructor throws and the action gets no icon.
        return new ImageIcon(new URL("icon:o16/" + name));
        } catch(MalformedURLException ex) {
            return null;
        }
    }
    
}
