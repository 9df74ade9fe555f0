/*
 * Maps a tree path, possibly made of other objects, onto this model's own nodes by walking it from
 * the root and, at each step, asking the children's level lists to find the component. Children
 * are loaded at once, on the event thread when called from elsewhere. The result is null as soon
 * as a step has no children or no match.
 */
package ru.ep.sdo.tree;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ru.ep.sdo.AbstractFinder;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.list.SDOListModel;

public class DefaultTreeListModelFinder extends AbstractFinder {

  public DefaultTreeListModelFinder(MasterDetailTreeListModel treeListModel) {
    super(treeListModel);
  }

  public Object find(Object path) {
    return find((TreePath) path);
  }

  private Object find(TreePath path) {
    if (path == null) return null;

    final MasterDetailTreeListModel treeListModel = (MasterDetailTreeListModel) getSource();
    ArrayList<Object> newTreePath = new ArrayList<Object>();
    newTreePath.add(treeListModel.getRoot());
    for (int i = 0; i < path.getPathCount(); i++) {
      Object pathComponent = path.getPathComponent(i);
      // Root components are skipped because the rebuilt path already starts with this model's
      // root.
      if (pathComponent.equals(treeListModel.getRoot())) continue;
      final Object lastPathComponent = newTreePath.get(newTreePath.size() - 1);

      if (!SwingUtilities.isEventDispatchThread()) {
        try {
          // Off the event thread, the children are loaded on the event dispatch thread first, and
          // the count below runs after that load.
          SwingUtilities.invokeAndWait(new Runnable() {

            public void run() {
              treeListModel.getChildCountImmediate(lastPathComponent);
            }

          });
        } catch (Exception ex) {
          throw SDOException.createException(ex);
        }
      }

      int childCount = treeListModel.getChildCountImmediate(lastPathComponent);

      if (childCount == 0) {
        return null;
      }
      Object object = null;
      SDOListModel lastListModel = null;
      // Consecutive children from the same level list share it, so each run is searched once, and
      // the loop stops at the first match.
      for (int j = 0; j < childCount && object == null; j++) {
        Object child = treeListModel.getChild(lastPathComponent, j);
        SDOListModel listModel = treeListModel.findLevelListByNode(child);
        if (listModel != lastListModel) {
          lastListModel = listModel;
          object = listModel.find(pathComponent);
        }
      }
      if (object == null) return null;
      newTreePath.add(object);
    }

    return new TreePath(newTreePath.toArray());
  }

  /**
   * Only a MasterDetailTreeListModel is accepted, since find casts the source to it.
   */
  public void setSource(Object source) {
    if (source instanceof MasterDetailTreeListModel)
      super.setSource(source);
    else
      throw SDOException
          .createException(new IllegalArgumentException(
              "Source must be instance of MasterDetailTreeListModel"));
  }

}
