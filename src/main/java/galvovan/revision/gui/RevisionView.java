/*
 * Base panel for one displayed revision. Subclasses supply dispose, which the tree viewer calls
 * when it closes, and copyState, which it calls when one view replaces another. createInfoPanel
 * builds a read-only ObjectInfoPanel for a data object from the profile's visible tabs minus three
 * unsupported ones, then queues the data load on the event thread.
 */
package galvovan.revision.gui;

import galvovan.ApplicationProfileDudemeister;
import galvovan.gui.objectinfo.ObjectInfoModel;
import galvovan.gui.objectinfo.ObjectInfoPanel;
import galvovan.gui.objectinfo.OrderedObjectTabType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTDataObject;

public abstract class RevisionView extends JPanel {

    public abstract void dispose();

    public abstract void copyState(RevisionView other);

    protected ObjectInfoPanel createInfoPanel(final MTDataObject object) {
        List<OrderedObjectTabType.TabType> tabs = new ArrayList<OrderedObjectTabType.TabType>();
        for (OrderedObjectTabType t : ApplicationProfileDudemeister.instance().getOrderedObjectTabTypes()) {
            if (t.isVisible()) {
                tabs.add(t.getType());
            }
        }

        // Remove the tabs that we cannot use
        tabs.remove(OrderedObjectTabType.TabType.Relationships);
        tabs.remove(OrderedObjectTabType.TabType.Participates);
        tabs.remove(OrderedObjectTabType.TabType.Lists);

        // Each panel gets its own single-thread executor for its model.
        final ObjectInfoPanel infoPanel = new ObjectInfoPanel(new ObjectInfoModel(ExtensionFramework.getStore(), Executors.newSingleThreadExecutor()));
        infoPanel.reset(tabs);
        infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        infoPanel.disableUserInteraction();

        // The load is queued on the event thread rather than run inside this call; it uses the
        // same filtered tab list that reset received.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                infoPanel.getModel().loadDataObject(object, tabs, true);
            }
        });

        return infoPanel;
    }
}
