/*
 * Treats a node as a leaf when its level has no child levels in the tree's metadata, without
 * loading any children.
 */
package ru.ep.sdo.tree;

public class DefaultLeafCondition extends AbstractLeafCondition {

  public boolean isLeaf(Object node) {
    if (getTreeListModel() != null) {
      Object levelId = getTreeListModel().findLevelByNode(node);
      return getLevelManager().getChildLevels(levelId).length == 0;
    } else {
      return false;
    }
  }

}
