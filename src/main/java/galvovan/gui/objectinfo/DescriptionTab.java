/*
 * Shows the text of one attribute type, chosen through setDescriptionType, in a single clickable
 * label. The tab is not preloaded, so its data arrives through DecoratorTab's infoLoaded handling
 * as a map from attribute type headers to text. Only the entry for its own type is shown.
 * Releasing the mouse opens the current object in the Shell editor. It opens "description" for the
 * rich text data type and "attributes" for any other type.
 */
package galvovan.gui.objectinfo;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.ui.Shell;

public class DescriptionTab extends ObjectInfoTab {

    private JLabel label = new JLabel();
    private MTAttributeTypeHeader type;
    private MouseListener ml;

    public DescriptionTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Descriptions, model);
        setLayout(new BorderLayout());
        add(label, BorderLayout.CENTER);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The listener is stored in ml so that disableUserInteraction can remove this exact
        // instance.
        label.addMouseListener(ml = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (getModel().getCurrentObject() != null) {
                    Shell shell = ExtensionFramework.getService(Shell.class);
                    // This relies on setDescriptionType having been called before the label can be
                    // clicked.
                    if (type.getDataType().equals("se.pelrabex.rich.text"))
                        shell.edit(getModel().getCurrentObject(), 0, 0, "description");
                    else
                        shell.edit(getModel().getCurrentObject(), 0, 0, "attributes");
                }
            }
        });
    }

    public void setDescriptionType(MTAttributeTypeHeader type) {
        this.type = type;
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }
    
    @Override
    public void disableUserInteraction() {
        label.setCursor(Cursor.getDefaultCursor());
        label.removeMouseListener(ml);
    }

    @Override
    public String getTitle() {
        // Before a type is set, the title is empty rather than failing.
        return type == null ? "" : type.getTitle();
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(type.getIconURL());
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        Map<MTAttributeTypeHeader, String> toRender =
                (Map<MTAttributeTypeHeader, String>)data;
        // A missing entry returns false, which hides the decorated tab. The label keeps its
        // previous text.
        if (toRender.get(type) != null) {
            label.setText(toRender.get(type));
            return true;
        }
        return false;
    }
}
