package se.pelrabex.mt.ui;

import java.util.EventListener;

import javax.swing.tree.TreePath;

/**
 * Is told when a tree list shows the children of another node.
 */
public interface UIViewingNodeChangedListener extends EventListener {

    /**
     * @param newViewingNode the node whose children are shown now.
     * @param pathToViewingNode the path from the root to that node.
     */
    void viewingNodeChanged(Object newViewingNode, TreePath pathToViewingNode);
}
