/*
 * Base for leaf tests that keeps the tree model they serve and, through it, looks up the session's
 * level metadata mapped to that tree's id.
 */
package ru.ep.sdo.tree;

import ru.ep.sdo.def.TreeMetaData;

public abstract class AbstractLeafCondition implements LeafCondition {

  private MasterDetailTreeListModel treeListModel;

  public MasterDetailTreeListModel getTreeListModel() {
    return treeListModel;
  }

  public void setTreeListModel(MasterDetailTreeListModel treeListModel) {
    this.treeListModel = treeListModel;
  }

  protected TreeMetaData getLevelManager() {
    if (getTreeListModel() != null) {
      return getTreeListModel().getSession().getSessionMetaData().getTreeMapping().getMapping(
          getTreeListModel().getId());
    } else {
      // Without a model there is no tree id to map, so no metadata.
      return null;
    }
  }

}
