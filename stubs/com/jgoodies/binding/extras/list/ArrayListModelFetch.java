// A small working replacement for the maker's unavailable
// com.jgoodies.binding.extras.list.ArrayListModelFetch (that library cannot be had).
package com.jgoodies.binding.extras.list;

import com.jgoodies.binding.list.ObservableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * An ArrayList that is also a ListModel and reports every change to its ListDataListeners. The
 * served JGoodies ArrayListModel is final, so this class implements ObservableList itself.
 * Iterators read through get and size on every step and do not check for concurrent changes,
 * because a list may grow while it fetches.
 */
public class ArrayListModelFetch extends ArrayList implements ObservableList {

    private EventListenerList listenerList;

    public ArrayListModelFetch() {
        super();
    }

    //======================================= List changes =======================================//

    @Override
    public boolean add(Object element) {
        int index = size();
        super.add(element);
        fireIntervalAdded(index, index);
        return true;
    }

    @Override
    public void add(int index, Object element) {
        super.add(index, element);
        fireIntervalAdded(index, index);
    }

    @Override
    public boolean addAll(Collection c) {
        int index = size();
        boolean changed = super.addAll(c);
        if (changed) {
            fireIntervalAdded(index, index + c.size() - 1);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection c) {
        boolean changed = super.addAll(index, c);
        if (changed) {
            fireIntervalAdded(index, index + c.size() - 1);
        }
        return changed;
    }

    @Override
    public Object remove(int index) {
        Object removed = super.remove(index);
        fireIntervalRemoved(index, index);
        return removed;
    }

    @Override
    public boolean remove(Object o) {
        int index = indexOf(o);
        if (index == -1) {
            return false;
        }
        remove(index);
        return true;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        if (fromIndex < toIndex) {
            fireIntervalRemoved(fromIndex, toIndex - 1);
        }
    }

    @Override
    public Object set(int index, Object element) {
        Object previous = super.set(index, element);
        fireContentsChanged(index, index);
        return previous;
    }

    @Override
    public void clear() {
        int size = size();
        super.clear();
        if (size > 0) {
            fireIntervalRemoved(0, size - 1);
        }
    }

    /**
     * Replaces the contents with the given objects, in their order, and fires one contentsChanged
     * over the old and new rows. The element hooks of subclasses are not called.
     */
    public void set(Object[] objects) {
        int oldSize = size();
        super.clear();
        super.addAll(Arrays.asList(objects));
        int size = Math.max(oldSize, objects.length);
        if (size > 0) {
            fireContentsChanged(0, size - 1);
        }
    }

    @Override
    public Object clone() {
        // The copy starts without listeners.
        ArrayListModelFetch clone = (ArrayListModelFetch) super.clone();
        clone.listenerList = null;
        return clone;
    }

    //======================================= ListModel =======================================//

    public int getSize() {
        return size();
    }

    public Object getElementAt(int index) {
        return get(index);
    }

    public void addListDataListener(ListDataListener l) {
        getEventListenerList().add(ListDataListener.class, l);
    }

    public void removeListDataListener(ListDataListener l) {
        getEventListenerList().remove(ListDataListener.class, l);
    }

    public ListDataListener[] getListDataListeners() {
        return getEventListenerList().getListeners(ListDataListener.class);
    }

    protected void fireIntervalAdded(int index0, int index1) {
        fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1));
    }

    protected void fireIntervalRemoved(int index0, int index1) {
        fireListDataEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1));
    }

    protected void fireContentsChanged(int index0, int index1) {
        fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index0, index1));
    }

    private void fireListDataEvent(ListDataEvent e) {
        Object[] listeners = getEventListenerList().getListenerList();
        // Pairs of class and listener, walked from the end as Swing list models do.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListDataListener.class) {
                ListDataListener l = (ListDataListener) listeners[i + 1];
                if (e.getType() == ListDataEvent.INTERVAL_ADDED) {
                    l.intervalAdded(e);
                } else if (e.getType() == ListDataEvent.INTERVAL_REMOVED) {
                    l.intervalRemoved(e);
                } else {
                    l.contentsChanged(e);
                }
            }
        }
    }

    private synchronized EventListenerList getEventListenerList() {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        return listenerList;
    }

    //======================================= Iterators =======================================//

    @Override
    public Iterator iterator() {
        return new Itr(this);
    }

    @Override
    public ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator listIterator(int index) {
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return new ListItr(this, index);
    }

    /**
     * Iterator over a list through its size and get. It has no fail-fast check.
     */
    protected static class Itr implements Iterator {
        private final ArrayListModelFetch list;
        /** index of the element next() returns */
        protected int cursor;
        /** index of the element last returned, -1 if there is none */
        protected int lastRet = -1;

        protected Itr(ArrayListModelFetch list) {
            this.list = list;
        }

        public boolean hasNext() {
            return cursor < list.size();
        }

        public Object next() {
            if (cursor >= list.size()) {
                throw new NoSuchElementException();
            }
            Object next = list.get(cursor);
            lastRet = cursor++;
            return next;
        }

        public void remove() {
            if (lastRet == -1) {
                throw new IllegalStateException();
            }
            list.remove(lastRet);
            cursor = lastRet;
            lastRet = -1;
        }
    }

    private static class ListItr extends Itr implements ListIterator {

        ListItr(ArrayListModelFetch list, int index) {
            super(list);
            cursor = index;
        }

        public boolean hasPrevious() {
            return cursor > 0;
        }

        public Object previous() {
            if (cursor <= 0) {
                throw new NoSuchElementException();
            }
            Object previous = super.list.get(cursor - 1);
            lastRet = --cursor;
            return previous;
        }

        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return cursor - 1;
        }

        public void set(Object o) {
            if (lastRet == -1) {
                throw new IllegalStateException();
            }
            super.list.set(lastRet, o);
        }

        public void add(Object o) {
            super.list.add(cursor++, o);
            lastRet = -1;
        }
    }
}
