package se.pelrabex.mt.ui.tree;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.metal.MetalTreeUI;

/**
 * A tree whose model may change on any thread: the tree and its look hear of the model's changes
 * on the event dispatch thread, in the order they happened, whatever thread fired them.
 */
public class UIThreadedTree extends JTree {

    /**
     * Creates a tree with no model yet (not Swing's sample tree).
     */
    public UIThreadedTree() {
        super((javax.swing.tree.TreeModel) null);
    }

    @Override
    protected TreeModelListener createTreeModelListener() {
        return new EDTTreeModelListener(super.createTreeModelListener());
    }

    @Override
    public void updateUI() {
        // The Metal look gets the same treatment for the model listener of its UI.
        if (UIManager.getUI(this) instanceof MetalTreeUI) {
            setUI(new ThreadedTreeUI());
            invalidate();
        } else {
            super.updateUI();
        }
    }

    /**
     * The Metal tree look with its model listener moved onto the event dispatch thread.
     */
    private static class ThreadedTreeUI extends MetalTreeUI {

        @Override
        protected TreeModelListener createTreeModelListener() {
            return new EDTTreeModelListener(super.createTreeModelListener());
        }
    }

    /**
     * Hands each model event on to another listener on the event dispatch thread.
     */
    private static class EDTTreeModelListener implements TreeModelListener {

        private final AtomicInteger pending = new AtomicInteger();

        private final TreeModelListener target;

        EDTTreeModelListener(TreeModelListener target) {
            this.target = target;
        }

        private void onEDT(Runnable r) {
            if (SwingUtilities.isEventDispatchThread() && pending.get() == 0) {
                r.run();
            } else {
                pending.incrementAndGet();
                SwingUtilities.invokeLater(() -> {
                    try {
                        r.run();
                    } finally {
                        pending.decrementAndGet();
                    }
                });
            }
        }

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
            onEDT(() -> target.treeNodesChanged(e));
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            onEDT(() -> target.treeNodesInserted(e));
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
            onEDT(() -> target.treeNodesRemoved(e));
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            onEDT(() -> target.treeStructureChanged(e));
        }
    }
}
