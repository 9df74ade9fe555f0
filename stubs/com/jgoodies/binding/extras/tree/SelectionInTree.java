// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.tree.SelectionInTree (that library cannot be had).
package com.jgoodies.binding.extras.tree;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeListener;

import javax.swing.tree.TreePath;

/**
 * Holds the selected node of a TreeListModel as a ValueModel. The "value" property changes, with
 * this object as the source, only when another node (by identity) is selected.
 */
public class SelectionInTree extends Model implements ValueModel {

    public static final String PROPERTYNAME_VALUE = "value";

    private final TreeListModel treeListModel;
    private Object selection;

    public SelectionInTree(TreeListModel treeListModel) {
        this.treeListModel = treeListModel;
    }

    public TreeListModel getTreeListModel() {
        return treeListModel;
    }

    public Object getValue() {
        return selection;
    }

    public void setValue(Object newValue) {
        setSelection(newValue);
    }

    public void setSelection(Object node) {
        Object oldSelection = selection;
        if (oldSelection == node) {
            return;
        }
        selection = node;
        firePropertyChange(PROPERTYNAME_VALUE, oldSelection, node, true);
    }

    /**
     * Selects the last node of the path; a null path clears the selection.
     */
    public void setSelectionPath(TreePath path) {
        setSelection(path == null ? null : path.getLastPathComponent());
    }

    public TreePath getPathToRoot(Object node) {
        if (node == null) {
            return null;
        }
        return new TreePath(treeListModel.getPathToRoot(node));
    }

    public void addValueChangeListener(PropertyChangeListener l) {
        addPropertyChangeListener(PROPERTYNAME_VALUE, l);
    }

    public void removeValueChangeListener(PropertyChangeListener l) {
        removePropertyChangeListener(PROPERTYNAME_VALUE, l);
    }
}
