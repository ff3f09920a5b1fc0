/*
 * Shows one clickable label for each category header of the model's current object, which is read
 * as either an MTCompleteModel or an MTCompleteSymbol. The tab reports itself as preloaded, so
 * updateInfo ignores its arguments and reads the categories straight from the model. A single
 * shared mouse listener is attached to every label. Releasing the mouse on a label opens the
 * current object in the Shell service's editor. The labels collection tracks the attached labels
 * so that clearLabels and disableUserInteraction can detach that listener again.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;

public class CategoryTab extends ObjectInfoTab {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private Collection<JLabel> labels = new ArrayList<JLabel>();
    /**
     * One listener instance is shared by all labels, so removing it by reference detaches it from
     * each label.
     */
    private MouseListener ml;

    public CategoryTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Category, model);
        setLayout(new VerticalLayout());

        ml = new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // The current object is re-read at release time, because it may have changed or
                // been cleared since the labels were built.
                if (getModel().getCurrentObject() != null) {
                    Shell shell = ExtensionFramework.getService(Shell.class);
                    shell.edit(getModel().getCurrentObject(), 0, 0, "");
                }
            }
        };
    }

    @Override
    public void disableUserInteraction() {
        // This only affects labels that exist now; addLabel gives any label built by a later
        // updateInfo the hand cursor and the listener again.
        for (JLabel label : labels) {
            label.setCursor(Cursor.getDefaultCursor());
            label.removeMouseListener(ml);
        }
    }

    @Override
    public String getTitle() {
        return langBundle.getString("CategoryTab.title");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/pin2.png"));
    }

    @Override
    public boolean isPreLoaded() {
        return true;
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        List<MTCategoryHeader> categories = new ArrayList<MTCategoryHeader>();

        // Any other object type, or a null one, leaves the list empty and the tab reports nothing
        // to show.
        if (getModel().getCurrentObject() instanceof MTCompleteModel) {
            for (MTCategoryHeader mce : ((MTCompleteModel)getModel().getCurrentObject()).getCategories())
                categories.add(mce);
        }
        else if (getModel().getCurrentObject() instanceof MTCompleteSymbol) {
            for (MTCategoryHeader sce : ((MTCompleteSymbol)getModel().getCurrentObject()).getCategories())
                categories.add(sce);
        }

        // Labels are cleared before the empty check, so an object without categories does not keep
        // the previous object's labels.
        clearLabels();

        if (categories.isEmpty()) {
            // DecoratorTab uses this result as the visibility of the whole decorated tab.
            return false;
        }

        for (MTCategoryHeader cat : categories)
            addLabel(cat);

        return true;
    }

    private void clearLabels() {
        // The listener is detached before the references are dropped, so the discarded labels no
        // longer trigger edits.
        for (JLabel label : labels) {
            label.removeMouseListener(ml);
        }
        labels.clear();
        removeAll();
    }

    private void addLabel(MTCategoryHeader category) {
        JLabel label = new JLabel(category.getTitle());
        labels.add(label);

        label.setIcon(new ImageIcon(URLS.createURL("icon:o16/pin2.png")));
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.addMouseListener(ml);
        add(label);
    }

}
