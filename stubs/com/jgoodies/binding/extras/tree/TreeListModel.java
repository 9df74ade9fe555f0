// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.tree.TreeListModel (that library cannot be had).
package com.jgoodies.binding.extras.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.ListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel whose children of a node are a ListModel, loaded on demand through
 * {@link #getChildNodes(Object)} and kept in {@link #nodesMap}. Changes of a loaded child list
 * become TreeModel events on the parent's path. Nodes are found in the child lists by identity.
 */
public class TreeListModel implements TreeModel {

    /** The root shared by all tree list models, so paths of different models start alike. */
    private static final Object ROOT = new Object() {
        public String toString() {
            return "root";
        }
    };

    /** node -> loaded child ListModel */
    protected Map nodesMap = new HashMap();
    /** node -> ListDataHandler created for it */
    private final Map handlers = new HashMap();
    private final EventListenerList listenerList = new EventListenerList();

    public TreeListModel() {
    }

    /**
     * Returns the children of the node as a ListModel, or null if it has none.
     */
    protected ListModel getChildNodes(Object parent) {
        return null;
    }

    /**
     * Keeps the loaded children of the node and listens to their changes.
     */
    protected void loadNodes(Object parent, ListModel nodes) {
        nodesMap.put(parent, nodes);
        nodes.addListDataListener(createListDataListener(parent));
    }

    protected ListDataListener createListDataListener(Object parentNode) {
        return new ListDataHandler(parentNode);
    }

    // loads the children of the node if they are not loaded yet
    private ListModel getNodes(Object parent) {
        if (!nodesMap.containsKey(parent)) {
            ListModel nodes = getChildNodes(parent);
            if (nodes != null) {
                loadNodes(parent, nodes);
            }
        }
        return (ListModel) nodesMap.get(parent);
    }

    //======================================= TreeModel =======================================//

    public Object getRoot() {
        return ROOT;
    }

    public Object getChild(Object parent, int index) {
        ListModel nodes = getNodes(parent);
        return nodes == null ? null : nodes.getElementAt(index);
    }

    public int getChildCount(Object parent) {
        ListModel nodes = getNodes(parent);
        return nodes == null ? 0 : nodes.getSize();
    }

    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public int getIndexOfChild(Object parent, Object child) {
        if (parent == null || child == null) {
            return -1;
        }
        int count = getChildCountFetched(parent);
        for (int i = 0; i < count; i++) {
            if (getChildFetched(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the new value in place of the path's last node, when its parent's children are a List.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        TreePath parentPath = path.getParentPath();
        if (parentPath == null) {
            return;
        }
        Object parent = parentPath.getLastPathComponent();
        Object nodes = nodesMap.get(parent);
        int index = getIndexOfChild(parent, path.getLastPathComponent());
        if (nodes instanceof List && index != -1) {
            ((List) nodes).set(index, newValue);
        }
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    //======================================= loaded nodes =======================================//

    /**
     * Returns the number of children loaded so far; fetches nothing.
     */
    public int getChildCountFetched(Object parent) {
        Object nodes = nodesMap.get(parent);
        if (nodes instanceof List) {
            return ((List) nodes).size();
        }
        return nodes == null ? 0 : ((ListModel) nodes).getSize();
    }

    /**
     * Returns a loaded child; fetches nothing.
     */
    public Object getChildFetched(Object parent, int index) {
        Object nodes = nodesMap.get(parent);
        if (nodes instanceof List) {
            return ((List) nodes).get(index);
        }
        return ((ListModel) nodes).getElementAt(index);
    }

    /**
     * Returns the parent among the loaded nodes, or null for the root and unknown nodes.
     */
    public Object getParent(Object node) {
        Object[] parents = nodesMap.keySet().toArray();
        for (int i = 0; i < parents.length; i++) {
            if (getIndexOfChild(parents[i], node) != -1) {
                return parents[i];
            }
        }
        return null;
    }

    public Object getNextSibling(Object node) {
        Object parent = getParent(node);
        if (parent == null) {
            return null;
        }
        int index = getIndexOfChild(parent, node);
        if (index + 1 < getChildCount(parent)) {
            return getChild(parent, index + 1);
        }
        return null;
    }

    /**
     * Returns the nodes from the root (or the highest known ancestor) down to the node.
     */
    public Object[] getPathToRoot(Object node) {
        LinkedList<Object> path = new LinkedList<Object>();
        for (Object aNode = node; aNode != null; aNode = getParent(aNode)) {
            path.addFirst(aNode);
        }
        return path.toArray();
    }

    /**
     * Depth-first successor of the node, loading children as it goes; null after the last node.
     */
    public Object getNextNode(Object node) {
        if (getChildCount(node) > 0) {
            return getChild(node, 0);
        }
        for (Object aNode = node; aNode != null; aNode = getParent(aNode)) {
            Object nextSibling = getNextSibling(aNode);
            if (nextSibling != null) {
                return nextSibling;
            }
        }
        return null;
    }

    /**
     * Iterates depth first over all nodes but the root, loading as it goes.
     */
    public Iterator iterator() {
        return new Iterator() {
            private Object current = getRoot();
            private Object next;
            private boolean nextFound = false;

            public boolean hasNext() {
                if (!nextFound) {
                    next = getNextNode(current);
                    nextFound = true;
                }
                return next != null;
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                current = next;
                nextFound = false;
                return current;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    //======================================= refresh =======================================//

    /**
     * Drops everything loaded; the structure changes at the root.
     */
    public void refresh() {
        Object[] nodes = nodesMap.keySet().toArray();
        for (int i = 0; i < nodes.length; i++) {
            removeNode(nodes[i], false);
        }
        fireTreeStructureChanged(this, new Object[] {getRoot()});
    }

    /**
     * Refreshes the node, drops its loaded subtree and reports a structure change at the node.
     */
    public void refresh(Object node) {
        Object newNode = refreshNode(node);
        removeNode(node, true);
        if (newNode != null) {
            fireTreeStructureChanged(this, getPathToRoot(newNode));
        }
    }

    /**
     * Returns the current value of the node.
     */
    protected Object refreshNode(Object node) {
        return node;
    }

    /**
     * Forgets the loaded children of the node and, if asked, of all its loaded descendants.
     */
    protected void removeNode(Object node, boolean deleteSubNodes) {
        ListModel nodes = (ListModel) nodesMap.get(node);
        if (nodes == null) {
            return;
        }
        if (deleteSubNodes) {
            int count = getChildCountFetched(node);
            List<Object> children = new ArrayList<Object>();
            for (int i = 0; i < count; i++) {
                children.add(getChildFetched(node, i));
            }
            for (Object child : children) {
                removeNode(child, true);
            }
        }
        nodesMap.remove(node);
        ListDataListener handler = (ListDataListener) handlers.remove(node);
        if (handler != null) {
            nodes.removeListDataListener(handler);
        }
    }

    //======================================= events =======================================//

    protected void fireTreeStructureChanged(Object source, Object[] path) {
        TreeModelEvent e = new TreeModelEvent(source, path);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }

    private void fireTreeNodesEvent(int type, Object parentNode, int index0, int index1) {
        int[] indices = new int[index1 - index0 + 1];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = index0 + i;
        }
        // Removed children are gone from the list, so only the indices are reported for them.
        Object[] children = null;
        if (type != ListDataEvent.INTERVAL_REMOVED) {
            children = new Object[indices.length];
            for (int i = 0; i < indices.length; i++) {
                children[i] = getChildFetched(parentNode, indices[i]);
            }
        }
        TreeModelEvent e = new TreeModelEvent(this, getPathToRoot(parentNode), indices, children);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                TreeModelListener l = (TreeModelListener) listeners[i + 1];
                if (type == ListDataEvent.INTERVAL_ADDED) {
                    l.treeNodesInserted(e);
                } else if (type == ListDataEvent.INTERVAL_REMOVED) {
                    l.treeNodesRemoved(e);
                } else {
                    l.treeNodesChanged(e);
                }
            }
        }
    }

    /**
     * Turns changes of a node's child list into TreeModel events on the node's path.
     */
    protected class ListDataHandler implements ListDataListener {
        protected Object parentNode;

        public ListDataHandler(Object parentNode) {
            this.parentNode = parentNode;
            // remembered so that removeNode can stop listening
            handlers.put(parentNode, this);
        }

        public void intervalAdded(ListDataEvent e) {
            fireTreeNodesEvent(ListDataEvent.INTERVAL_ADDED, parentNode, e.getIndex0(), e.getIndex1());
        }

        public void intervalRemoved(ListDataEvent e) {
            fireTreeNodesEvent(ListDataEvent.INTERVAL_REMOVED, parentNode, e.getIndex0(), e.getIndex1());
        }

        public void contentsChanged(ListDataEvent e) {
            if (e.getIndex0() < 0) {
                // the changed element is not in the list
                return;
            }
            if (e.getIndex0() == e.getIndex1() && e.getIndex0() < getChildCountFetched(parentNode)) {
                fireTreeNodesEvent(ListDataEvent.CONTENTS_CHANGED, parentNode, e.getIndex0(), e.getIndex1());
            } else {
                // several rows may have moved, as after a sort
                fireTreeStructureChanged(TreeListModel.this, getPathToRoot(parentNode));
            }
        }
    }
}
