/*
 * Draws table cells holding a language as its title with its locale's icon; the inherited
 * rendering runs first for every value, and language cells then overwrite only the text and icon.
 */
package galvovan.language;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class LanguageTableCellRenderer extends UITableCellRenderer {

    @Override
    public void updateRendererComponent(JLabel label, Object value) {
        super.updateRendererComponent(label, value);
        if (value instanceof MTLanguage) {
            MTLanguage language = (MTLanguage) value;
            label.setText(language.getTitle());
            label.setIcon(new ImageIcon(language.getLocale().getIconURL()));
        }
    }

}
