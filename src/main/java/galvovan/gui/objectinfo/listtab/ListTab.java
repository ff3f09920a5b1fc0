/*
 * Shows an object's lists as a tab in the object info panel. The constructor puts an empty
 * ListTabView in the tab, and each updateInfo call with a non-empty list passes that list,
 * together with the ID of the model's current object, to the view.
 */
package galvovan.gui.objectinfo.listtab;

import galvovan.gui.objectinfo.ObjectInfoModel;
import galvovan.gui.objectinfo.ObjectInfoTab;
import galvovan.gui.objectinfo.OrderedObjectTabType;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.tools.URLS;

public class ListTab extends ObjectInfoTab {

    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ListTabView view;

    public ListTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Lists, model);
        setLayout(new BorderLayout());
        // The view starts out empty; its contents only arrive through updateInfo.
        add(view = new ListTabView(new ArrayList<MTList>()));
    }

    @Override
    public String getTitle() {
        return langBundle.getString("CustomRelationTab.title");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/graph_connection_directed.png"));
    }

    @Override
    public boolean updateInfo(Object data, int info) {
        // Callers must pass a List of MTList here; any other object type fails the cast with a
        // ClassCastException.
        List<MTList> l = (List<MTList>) data;
        // An empty list leaves the view as it was and returns false. A non-empty list rebuilds the
        // view's tree model and returns true. The info argument is not read.
        if (l.isEmpty()) {
            return false;
        } else {
            view.updateModel(l, getModel().getCurrentObject().getID());
            return true;
        }
    }

    @Override
    public void disableUserInteraction() {
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }
}
