/*
 * Contract for deciding whether a tree node is a leaf, bound to the tree model it serves.
 */
package ru.ep.sdo.tree;

public interface LeafCondition {

    public void setTreeListModel(MasterDetailTreeListModel treeListModel);

    public MasterDetailTreeListModel getTreeListModel();

    public boolean isLeaf(Object obj);

}
