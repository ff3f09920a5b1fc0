package galvovan.language;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * A cell renderer for {@link MTLocale} values.
 */
public class FlagListCellRenderer extends UIListCellRenderer {

    /**
     * 
     * If the value is an {@link MTLocale} then it will render the proper locale flag/language to the
     * supplied label.
     */
    @Override
    public void updateRendererComponent(JLabel label, Object value) {

        // The superclass renders first so non-MTLocale values keep the default rendering; MTLocale
        // values then get their text and icon replaced.
        super.updateRendererComponent(label, value); 
        
        if (value instanceof MTLocale) {

            // Every constant name must have at least five characters or substring throws;
            // "FLAG_SWEDEN" becomes "SWEDEN" before enumToString.
            MTLocale locale = (MTLocale) value;
            // Skip the "FLAG_" prefix of the constant name
            String text = StringUtil.enumToString(locale.name().substring(5));
            label.setText(text);
            label.setIcon(new ImageIcon(locale.getIconURL()));
        }
    }
}
