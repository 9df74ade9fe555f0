// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.tree.MultiSelectionInTree (that library cannot be had).
package com.jgoodies.binding.extras.tree;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A TreeListModel together with the set of its selected nodes.
 */
public class MultiSelectionInTree {

    private final TreeListModel treeListModel;
    private final Set<Object> selection = new LinkedHashSet<Object>();

    public MultiSelectionInTree(TreeListModel treeListModel) {
        this.treeListModel = treeListModel;
    }
}
