/*
 * Draws list entries that are languages as their title with their locale's icon, and passes any
 * other value to the inherited rendering unchanged.
 */
package galvovan.language;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A Cell renderer for lists of {@link MTLanguage} objects.
 *
 */
public class LanguageListCellRenderer extends UIListCellRenderer {

    @Override
    public void updateRendererComponent(JLabel label, Object value) {
        if (value instanceof MTLanguage) {
            MTLanguage language = (MTLanguage) value;
            label.setText(language.getTitle());
            label.setIcon(new ImageIcon(language.getLocale().getIconURL()));
        } else {
            super.updateRendererComponent(label, value);
        }
    }
}
