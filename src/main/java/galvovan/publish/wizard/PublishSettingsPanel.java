/*
 * Wraps an editor component handed in from outside in a padded panel that fills its centre; the
 * panel never reads or keeps the editor's values itself. The wizard calls setup before showing the
 * step. setup sets the wizard's title and lays out and repaints the editor again.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The wizard step that shows the settings editor a publish service offers for the chosen profile
 * and target; what the editor sets goes into the properties the wizard hands to the publish.
 */
public class PublishSettingsPanel extends JPanel {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JComponent editor;

    public PublishSettingsPanel(PublishWizard wizard, JComponent editor) {
        this.wizard = wizard;
        this.editor = editor;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(editor, BorderLayout.CENTER);
    }

    /**
     * Prepares the panel for showing.
     */
    public void setup() {
        wizard.setTitle(langBundle.getString("PublishSettingsPanel.title"));
        // An editor whose content changed after it was added is laid out and drawn again before
        // the step shows.
        editor.revalidate();
        editor.repaint();
    }
}
