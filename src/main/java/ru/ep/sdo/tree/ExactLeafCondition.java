/*
 * Refines the level-based test: a node whose level allows children still counts as a leaf when
 * loading shows it has none.
 */
package ru.ep.sdo.tree;

public class ExactLeafCondition extends DefaultLeafCondition {

  public boolean isLeaf(Object node) {
    if (getTreeListModel() != null) {
      boolean leaf = super.isLeaf(node);
      if (!leaf) {
        leaf = getTreeListModel().getChildCountImmediate(node) == 0;
      }
      return leaf;
    } else {
      return false;
    }
  }

}
