/*
 * Tree model whose child lists can load on background threads, with a switch to load them
 * synchronously when a caller needs a count at once. The threaded flag is pushed to cached child
 * lists and to each list taken from the session. getChildCountImmediate raises a flag that makes
 * getNodes record each list's mode and force it synchronous, then restores the recorded modes
 * afterwards. When children arrive on a threaded multi-thread session, a listener queues a task
 * whose done step announces a structure change for the parent's path.
 */
package ru.ep.sdo.tree;

import com.jgoodies.binding.extras.Fetchable;
import com.jgoodies.binding.extras.tree.TreeListModel;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ru.ep.sdo.AsyncSession;
import ru.ep.sdo.Session;
import ru.ep.sdo.concurrent.AbstractCall;
import ru.ep.sdo.list.AsyncListModel;
import ru.ep.sdo.list.MasterDetailListModel;
import ru.ep.sdo.list.XMLListModel;


public class AsyncTreeListModel extends SDOTreeListModel {

  private boolean threaded = true;
  private boolean isGetChildCountImmediateFlag = false;

  /**
   * Parallel lists holding each list switched to synchronous loading and its previous mode at the
   * same index; revertThreadedLists empties both.
   */
  private ArrayList oldThreadedLists = new ArrayList();
  private ArrayList oldThreadedValues = new ArrayList();

  public AsyncTreeListModel(Session session, Object treeId) {
    super(session, treeId);
  }

  public boolean isThreaded() {
    return threaded;
  }

  public void setThreaded(boolean threaded) {
    if (this.threaded != threaded) {
      this.threaded = threaded;
      // Child lists already cached get the new mode too, not only those fetched later.
      Iterator iter = nodesMap.values().iterator();
      while (iter.hasNext()) {
        Object value = iter.next();
        if (value instanceof AsyncListModel) {
          ((AsyncListModel) value).setThreaded(threaded);
        }
      }
    }
  }

  @Override
  protected void loadNodes(Object parentNode, ListModel nodes) {
    if (nodes instanceof AsyncListModel) {
      ((AsyncListModel) nodes).setThreaded(threaded);
    }
    super.loadNodes(parentNode, nodes);
  }

  protected MasterDetailListModel getNodes(Object parentListId, Object listId,
      Object parentNode) {
    XMLListModel listModel = getListModel(listId);
    boolean listThreaded = listModel.isThreaded();
    if (isGetChildCountImmediateFlag) {
      // load synchronously for now; the previous mode is restored in revertThreadedLists()
      oldThreadedLists.add(listModel);
      oldThreadedValues.add(listModel.isThreaded());
      listModel.setThreaded(false);
    }
    // setMaster refreshes the new list in this thread: while a threaded refresh waits, the list
    // drops the fetch that loads the children
    listModel.setThreaded(false);
    listModel.setMaster(parentListId, parentNode);
    // Restore the list's mode after setMaster, unless an immediate count is running; in that case
    // it stays synchronous until revertThreadedLists.
    listModel.setThreaded(listThreaded && !isGetChildCountImmediateFlag);
    return listModel;
  }

  protected XMLListModel getListModel(Object id) {
    XMLListModel list = getSession().getListModel(id);
    list.setThreaded(isThreaded());
    return list;
  }

  private void revertThreadedLists() {
    for (int i = 0; i < oldThreadedLists.size(); i++) {
      XMLListModel listModel = (XMLListModel) oldThreadedLists.get(i);
      listModel.setThreaded(((Boolean) oldThreadedValues.get(i)).booleanValue());
    }
    oldThreadedLists.clear();
    oldThreadedValues.clear();
  }

  public int getChildCountImmediate(Object parent) {
    // Only a parent with no cached children is loaded here; a cached one goes straight to the
    // fetched count.
    if (!nodesMap.containsKey(parent)) {
      isGetChildCountImmediateFlag = true;
      try {
        ListModel nodes = getChildNodes(parent);
        if (nodes != null) {
          nodesMap.put(parent, nodes);
          nodes.addListDataListener(createListDataListener(parent));
          if (nodes instanceof Fetchable) {
            ((Fetchable) nodes).fetchAllImmediate();
          }
        }
      } finally {
        // The finally block clears the flag and restores the recorded modes even when loading
        // throws.
        isGetChildCountImmediateFlag = false;
        revertThreadedLists();
      }
    }
    return getChildCountFetched(parent);
  }

  /**
   * Depth-first successor that loads children as needed. It returns the first child if there is
   * one. Otherwise it returns the next sibling of the node or of its nearest ancestor that has
   * one. After the last node it returns null.
   */
  public Object getNextNode(Object node) {
    if (getChildCountImmediate(node) == 0) {
      Object nextSibling = getNextSibling(node);
      if (nextSibling == null) {
        Object aNode = getParent(node);
        while (aNode != null) {
          nextSibling = getNextSibling(aNode);
          if (nextSibling != null) return nextSibling;
          aNode = getParent(aNode);
        }
        return null;
      } else {
        return nextSibling;
      }
    } else {
      return getChild(node, 0);
    }
  }

  protected ListDataListener createListDataListener(Object parentNode) {
    return new ListDataHandler2(parentNode);
  }

  private class ListDataHandler2 extends TreeListModel.ListDataHandler {

    public ListDataHandler2(Object parentNode) {
      super(parentNode);
    }

    public void intervalAdded(ListDataEvent e) {
      super.intervalAdded(e);
      AsyncSession session = (AsyncSession) getSession();
      // Only a multi-thread session in threaded mode defers the notification; the task's call does
      // no work, so done just fires the change for the parent's path.
      if (session.getThreadModel() != AsyncSession.THREAD_MODEL_SINGLE && threaded) {
        final Object[] path = getPathToRoot(parentNode);
        session.runTask(
            new AbstractCall() {
              public Object longCall() throws Exception {
                return null;
              }
              public void done() {
                fireTreeStructureChanged(AsyncTreeListModel.this, path);
                super.done();
              }
            }, threaded);
      }
    }

  }

}
