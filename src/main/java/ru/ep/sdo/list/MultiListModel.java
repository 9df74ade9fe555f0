/*
 * Presents an ordered series of member list models as one flat list, where an element's combined
 * index is its position in its member plus the sizes of all members before it. Index-based reads
 * find the member by walking accumulated sizes. Element-based writes and searches use the first
 * member whose elements have exactly the element's class. A single ListDataHandler is attached to
 * each member by addList; it shifts every member event by that member's offset and re-fires it
 * from the combined model, so listeners see combined indexes. A paging member that has not reached
 * eof cuts off getSize and the paged lookup, while size, toArray and the iterators still cover
 * every member.
 */
package ru.ep.sdo.list;

import com.jgoodies.binding.extras.Fetchable;
import com.jgoodies.binding.extras.callback.AsyncCallback;
import com.jgoodies.binding.extras.callback.MultiAsyncCallback;
import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Модель для объединения нескольких списков в один.
 */
public class MultiListModel extends ArrayListModelFetch implements Fetchable {

    /**
     * One handler instance serves all members, so removeList detaches the same object that addList
     * attached.
     */
    private ListDataListener listener = new ListDataHandler();
    /**
     * Members in combined order; a member's offset is the sum of the sizes of the members before
     * it.
     */
    private ArrayList<ArrayListModelFetch> lists = new ArrayList<ArrayListModelFetch>();

    /**
     * Becomes true at the first Fetchable member that reports loading, and the loop stops there.
     * Members that are not Fetchable count as not loading, and no members gives false.
     */
    public boolean isLoading() {
        boolean loading = false;
        Iterator<ArrayListModelFetch> iter = this.lists.iterator();
        while (iter.hasNext() && !loading) {
            ListModel list = iter.next();
            if (list instanceof Fetchable) {            
                loading = ((Fetchable) list).isLoading();
            }
        }

        return loading;
    }

    /**
     * Appends the member at the end of the combined order and starts forwarding its events; no
     * event is fired for the elements it already holds.
     */
    public void addList(ArrayListModelFetch list) {
        this.lists.add(list);
        this.installListeners(list);
    }

    /**
     * No interval-removed event is fired for the elements the detached member held.
     */
    public void removeList(ArrayListModelFetch list) {
        this.lists.remove(list);
        this.uninstallListeners(list);
    }

    /**
     * Returns a new array, so changing the array does not change the set of members.
     */
    public ArrayListModelFetch[] getLists() {
        return this.lists.toArray(new ArrayListModelFetch[this.lists.size()]);
    }

    /**
     * Регистрация слушателей 
     * @param list модель списка для регистрации
     */
    protected void installListeners(ListModel list) {
        list.addListDataListener(this.listener);
    }

    /**
     * Удаление слушателей 
     * @param list модель списка для удаления
     */
    protected void uninstallListeners(ListModel list) {
        list.removeListDataListener(this.listener);
    }

    /**
     * Finds the member by identity and sums the sizes of the members before it; with sizes 3, 5, 2
     * the third member gives 8. An object that is not a member gets the total size of all members.
     */
    private int getSizePreviousList(Object list) {
        int size = 0;
        for (int i = 0; i < this.lists.size() && this.lists.get(i) != list; i++) {
            size += this.lists.get(i).size();
        }

        return size;
    }

    /**
     * Locates the member with indexOf, which uses equals, and sums the sizes after it; with sizes
     * 3, 5, 2 the first member gives 7. If it is not found, indexOf gives -1 and the sum covers
     * every member.
     */
    private int getSizeNextList(Object list) {
        int size = 0;
        for (int i = this.lists.indexOf(list) + 1; i < this.lists.size(); i++) {
            size += this.lists.get(i).size();
        }

        return size;
    }

    /**
     * Получить ArrayListModel по индексу
     * @param index индекс
     * @return список
     */
    private ArrayListModelFetch getListByIndex(int index) {
        // Walks members while the running total stays at or below index, so the last member
        // visited is the one whose start is at or below index. With sizes 3, 5, 2, index 3 visits
        // the second member (3 <= 3), then stops at total 8, and returns it. Empty members never
        // stop the walk, so with sizes 3, 0, 5, index 3 returns the third member. An index past
        // the end returns the last member, and no members gives null.
        int indexList = -1;
        int i = 0;
        for (int size = 0; i < this.lists.size() && size <= index; i++) {            
            indexList = i;
            size += this.lists.get(i).size();
        }

        ArrayListModelFetch result = null;
        if (indexList > -1 && indexList < this.lists.size()) {
            result = this.lists.get(indexList);
        }
        
        return result;
    }
    
    /**
     * Получить ArrayListModel по индексу
     * с учетом того, что модель может быть постраничной
     * @param index индекс
     * @return список
     */
    private ArrayListModelFetch getListByIndexPaged(int index) {
        // Works like getListByIndex, but the walk also stops at the first PagingArrayListModel not
        // at eof. That member is returned for every index from its start on, and later members are
        // not chosen until it is fully loaded. No members gives null.
        Iterator<ArrayListModelFetch> iter = this.lists.iterator();
        int size = 0;
        boolean notAtEof = false;
        ArrayListModelFetch list = null;
        while (iter.hasNext() && size <= index && !notAtEof) {
            list = iter.next();
            size += list.size();
            if (list instanceof PagingArrayListModel) {
            	PagingArrayListModel paging = (PagingArrayListModel) list;
            	notAtEof = !paging.isEof();
            }
        }

        return list;
    }

    /**
     * Получить ArrayListModel по элементу
     * @param element элемент
     * @return список
     */
    private ArrayListModelFetch getListByElement(Object element) {
        // Picks the first member whose first element has exactly the element's class; subclasses
        // do not match. An empty member matches only if it is an SDOListModel with that element
        // class. When nothing matches, the result is null, and a null element makes getClass throw
        // NullPointerException once a member is checked.
        int indexList = -1;
        boolean isFound = false;
        for (int i = 0; i < this.lists.size() && !isFound; i++) {
            ArrayListModelFetch list = this.lists.get(i);
            if (list.size() > 0) {
                isFound = list.get(0).getClass() == element.getClass();
            } else if (list instanceof SDOListModel) {
                isFound = ((SDOListModel) list).getElementClass() == element.getClass();
            }

            if (isFound) {
                indexList = i;
            }
        }

        ArrayListModelFetch result = null;
        if (isFound) {
            result = this.lists.get(indexList);
        }
        
        return result;
    }
    
    /**
     * Преобразовать индекс из общей модели в индекс для вложенного списка
     * @param list вложенный список
     * @param index индекс общей модели
     * @return индекс вложенной модели
     */
    private int convertIndexToListIndex(ArrayListModelFetch list, int index) {
        // Subtracts the sizes of all earlier lists from the index. If the result is still past
        // this list's end, the sizes of all later lists are subtracted too. With sizes 3, 5, 2 and
        // the middle list, index 4 gives 1 and index 8 (its end) gives 5, while index 12 gives 9
        // and then 7.
        int result = index - this.getSizePreviousList(list);
        if (result > list.size()) {
            result = result - this.getSizeNextList(list);
        }
        
        return result;
    }

    /**
     * Sums getSize of the members up to and including the first paging member not at eof, and
     * hides the rest. With a paging member of 10 loaded rows not at eof followed by a plain member
     * of 5, it returns 10 while size() returns 15. A paging member's getSize can itself fetch rows
     * when that member is empty.
     */
    @Override
    public int getSize() {
        int size = 0;
        boolean notAtEof = false;

        for (int i = 0; i < this.lists.size() && !notAtEof; i++) {
            ArrayListModelFetch list = this.lists.get(i);
            size += list.getSize();
            if (list instanceof PagingArrayListModel) {
            	PagingArrayListModel paging = (PagingArrayListModel) list;
            	notAtEof = !paging.isEof();
            }
        }

        return size;
    }

    @Override
    public Object get(int index) {
        // Finds the member by loaded sizes alone, ignoring the paging cut-off that getElementAt
        // applies.
        if (this.lists.size() == 0) {
            return null;
        }

        ArrayListModelFetch list = getListByIndex(index);
        return list.get(convertIndexToListIndex(list, index));
    }
    
    @Override
    public Object getElementAt(int index) {
        if (this.lists.size() == 0) {
            return null;
        }
        
        // The paged lookup sends an index past an unfinished paging member's loaded rows to that
        // member, whose getElementAt can fetch more.
        ArrayListModelFetch list = getListByIndexPaged(index);
        return list.getElementAt(convertIndexToListIndex(list, index));
    }

    @Override
    public Object getElementAtImmediate(int index) {
        if (this.lists.size() == 0) {
            return null;
        }
        
        // Fetchable members answer through getElementAtImmediate; other members fall back to
        // getElementAt.
        ArrayListModelFetch list = getListByIndexPaged(index);
        if (list instanceof Fetchable) {
            return ((Fetchable) list).getElementAtImmediate(convertIndexToListIndex(list, index));
        } else {
            return list.getElementAt(convertIndexToListIndex(list, index));
        }
    }

    @Override
    public void fetchAll(AsyncCallback callback) {
        // Creates one sub-callback per Fetchable member, keyed by the member's position, before
        // any fetch starts. The second pass then starts the fetches, with indexCallback pairing
        // the k-th Fetchable member with the k-th callback, so both passes must skip the same
        // members. With no Fetchable members no fetch is started.
        MultiAsyncCallback multiAsyncCallback = new MultiAsyncCallback(callback);
        ArrayList<AsyncCallback> callbacks = new ArrayList<AsyncCallback>();
        int listCount = this.lists.size();
        for (int i = 0; i < listCount; i++) {
            ArrayListModelFetch listModel = this.lists.get(i);
            if (listModel instanceof Fetchable) {
                callbacks.add(multiAsyncCallback.createCallback(Integer.valueOf(i)));
            }
        }

        int indexCallback = -1;
        for (int i = 0; i < listCount; i++) {
            ArrayListModelFetch listModel = this.lists.get(i);
            if (listModel instanceof Fetchable) {
                indexCallback++;
                ((Fetchable) listModel).fetchAll(callbacks.get(indexCallback));
            }
        }
    }

    public void fetchAll() {
        // Each member that implements Fetchable fetches all its rows, in combined order; other
        // members are left as they are.
        Iterator<ArrayListModelFetch> iter = this.lists.iterator();
        while (iter.hasNext()) {
            ArrayListModelFetch list = iter.next();
            if (list instanceof Fetchable) {
                ((Fetchable) list).fetchAll();
            }
        }
    }

    @Override
    public void fetchAllImmediate() {
        // Same walk as fetchAll(), but through each Fetchable member's fetchAllImmediate.
        Iterator<ArrayListModelFetch> iter = this.lists.iterator();
        while (iter.hasNext()) {
            ArrayListModelFetch list = iter.next();
            if (list instanceof Fetchable) {
                ((Fetchable) list).fetchAllImmediate();
            }
        }
    }

    /**
     * Shifts both interval ends by the source member's offset; with sizes 3, 5, 2, an addition at
     * 0..1 in the second member is fired as 3..4. The offset is read after the member changed and
     * is still right, because only earlier members count toward it. The event source must be the
     * member itself, since the offset lookup compares by identity.
     */
    private class ListDataHandler implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            fireIntervalAdded(getSizePreviousList(e.getSource()) + e.getIndex0(),
                              getSizePreviousList(e.getSource()) + e.getIndex1());
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            fireIntervalRemoved(getSizePreviousList(e.getSource()) + e.getIndex0(),
                                getSizePreviousList(e.getSource()) + e.getIndex1());
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            fireContentsChanged(getSizePreviousList(e.getSource()) + e.getIndex0(),
                                getSizePreviousList(e.getSource()) + e.getIndex1());
        }
    }

    //======================================= List methods =======================================//
    
    @Override
    @SuppressWarnings("unchecked")
    public void add(int index, Object element) {
        // The member is chosen by the element's class, not by index, and the index is then made
        // relative to that member. With sizes 3, 5, 2 and an element matching the second member,
        // index 4 inserts at its position 1. With no matching member, list is null and the call
        // throws NullPointerException.
        ArrayListModelFetch list = getListByElement(element);        
        list.add(convertIndexToListIndex(list, index), element);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean add(Object o) {
        ArrayListModelFetch list = getListByElement(o);
        // Appends at the end of the matching member, which in combined order comes before the
        // elements of all later members.
        return list.add(o);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean addAll(Collection c) {
        // The whole collection goes to the member matched by its first element's class. An empty
        // collection makes next() throw NoSuchElementException.
        ArrayListModelFetch list = getListByElement(c.iterator().next());
        return list.addAll(c);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean addAll(int index, Collection c) {
        ArrayListModelFetch list = getListByElement(c.iterator().next());
        // Chooses the member as addAll(Collection) does, and makes the index relative to it as
        // add(int, Object) does.
        return list.addAll(convertIndexToListIndex(list, index), c);
    }

    @Override
    public void clear() {
        // Each member fires its own removal events. Earlier members are already empty by then, so
        // a later member's events are forwarded with offset 0.
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);
            list.clear();
        }
    }

    @Override
    public Object clone() {
        MultiListModel clone = (MultiListModel) super.clone();
        // The copy gets its own lists and its own handler, which fires the copy's events.
        clone.lists = new ArrayList<ArrayListModelFetch>();
        clone.listener = clone.new ListDataHandler();

        // Members are shared, not copied. Re-adding them through addList attaches the copy's
        // handler too, so each member then notifies both models.
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);
            clone.addList(list);
        }

        return clone;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean contains(Object elem) {
        // Searches only the member chosen by the element's class, so equal elements held by other
        // members are not found.
        ArrayListModelFetch list = getListByElement(elem);
        return list.contains(elem);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean containsAll(Collection c) {
        // Checks the whole collection against the single member matched by its first element; an
        // empty collection throws NoSuchElementException.
        ArrayListModelFetch list = getListByElement(c.iterator().next());
        return list.containsAll(c);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is identity only.
        return (o == this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int indexOf(Object elem) {
        // Searches the member chosen by class and adds that member's offset; with sizes 3, 5 and a
        // hit at 2 in the second member, it returns 5.
        ArrayListModelFetch list = getListByElement(elem);
        int index = list.indexOf(elem);
        return index == -1 ? -1 : getSizePreviousList(list) + index;
    }

    @Override
    public boolean isEmpty() {
        // Stops at the first non-empty member; no members counts as empty.
        boolean isEmpty = true;
        int i = 0;
        for (; i < this.lists.size() && isEmpty; i++) {
            ArrayListModelFetch list = this.lists.get(i);
            isEmpty = isEmpty && list.isEmpty();
        }

        return isEmpty;
    }

    @Override
    public Iterator iterator() {
        // Walks members in order with one member iterator at a time, created on first use. With no
        // members it stays null, so hasNext is false and next throws NoSuchElementException.
        return new Iterator() {
            private int currentList = 0;
            private Iterator iterator;

            private void validateIterator() {
                if (currentList < lists.size() && this.iterator == null) {
                    this.iterator = lists.get(currentList).listIterator();
                }
            }
            
            public boolean hasNext() {
                this.validateIterator();
                if (this.iterator == null) {
                    return false;
                }

                boolean hasNext = this.iterator.hasNext();

                // Later members are probed with fresh iterators, so empty members in between are
                // skipped without moving the current position.
                int i = currentList + 1;
                for (; i < lists.size() && !hasNext; i++) {
                    hasNext = hasNext || lists.get(i).iterator().hasNext();
                }

                return hasNext;
            }

            public Object next() {
                this.validateIterator();
                if (this.iterator == null) {
                    throw new NoSuchElementException();
                }

                // Moves on while the current member is exhausted. On the last member an exhausted
                // iterator's next throws NoSuchElementException, as the Iterator contract
                // requires.
                while (currentList < lists.size() - 1 && !this.iterator.hasNext()) {
                    this.currentList++;
                    this.iterator = lists.get(this.currentList).iterator();
                }

                return this.iterator.next();
            }

            public void remove() {
                this.validateIterator();
                if (this.iterator == null) {
                    throw new NoSuchElementException();
                }
                
                // Removes from the current member the element its iterator last returned.
                this.iterator.remove();
            }
        };
    }

    @Override
    public int lastIndexOf(Object elem) {
        // Same as indexOf, but takes the last occurrence within the chosen member.
        ArrayListModelFetch list = getListByElement(elem);
        int index = list.lastIndexOf(elem);
        return index == -1 ? -1 : getSizePreviousList(list) + index;
    }

    @Override
    public ListIterator listIterator() {
        // Same forward walk as iterator(), plus backward movement. previousListIterator only
        // records that next has run, and previous throws NoSuchElementException until then.
        return new ListIterator() {
            private int currentList = 0;
            private ListIterator listIterator;
            private ListIterator previousListIterator;

            private void validateIterator() {
                if (currentList < lists.size() && this.listIterator == null) {
                    this.listIterator = lists.get(currentList).listIterator();
                }
            }

            public void add(Object o) {
                this.validateIterator();
                if (this.listIterator == null) {
                    throw new NoSuchElementException();
                }
                
                // Inserts into the current member at its cursor.
                this.listIterator.add(o);
            }

            public boolean hasNext() {
                this.validateIterator();
                if (this.listIterator == null) {
                    return false;
                }

                boolean hasNext = this.listIterator.hasNext();

                int i = currentList + 1;
                for (; i < lists.size() && !hasNext; i++) {
                    hasNext = hasNext || lists.get(i).listIterator().hasNext();
                }

                return hasNext;
            }

            public boolean hasPrevious() {
                this.validateIterator();
                if (this.listIterator == null) {
                    return false;
                }

                boolean hasPrevious = this.listIterator.hasPrevious();

                int i = currentList - 1;
                for (; i > -1 && !hasPrevious; i--) {
                    // Earlier members count only when non-empty, and no iterator is created for
                    // them.
                    hasPrevious = hasPrevious || !lists.get(i).isEmpty();
                }

                return hasPrevious;
            }

            public Object next() {
                this.validateIterator();
                if (this.listIterator == null) {
                    throw new NoSuchElementException();
                }

                // Remembers that next() has been called, which previous() requires.
                this.previousListIterator = this.listIterator;

                while (currentList < lists.size() - 1 && !this.listIterator.hasNext()) {
                    this.currentList++;
                    this.listIterator = lists.get(this.currentList).listIterator();
                }

                return this.listIterator.next();
            }

            public int nextIndex() {
                this.validateIterator();
                if (this.listIterator == null) {
                    throw new NoSuchElementException();
                }

                // The combined index is the sizes of the members before the current one plus the
                // cursor inside it. With sizes 3, 5, three calls to next leave the first member
                // current and give 3. A fourth call moves to the second member with cursor 1,
                // giving 4.
                int size = 0;
                for (int i = 0; i < this.currentList; i++) {
                    size = size + lists.get(i).size();
                }

                return size + this.listIterator.nextIndex();
            }

            public Object previous() {
                if (this.previousListIterator == null) {
                    throw new NoSuchElementException();
                }
                
                // Moves back past the start of the current list into earlier ones, as next()
                // moves forward.
                while (currentList > 0 && !this.listIterator.hasPrevious()) {
                    this.currentList--;
                    ArrayListModelFetch list = lists.get(this.currentList);
                    // An earlier member's iterator starts at its end, so previous returns that
                    // member's last element.
                    this.listIterator = list.listIterator(list.size());
                }

                return this.listIterator.previous();
            }

            public int previousIndex() {
                this.validateIterator();
                if (this.listIterator == null) {
                    throw new NoSuchElementException();
                }

                // Uses the same offset as nextIndex, plus the cursor's previousIndex.
                int size = 0;
                for (int i = 0; i < this.currentList; i++) {
                    size = size + lists.get(i).size();
                }

                return size + this.listIterator.previousIndex();
            }

            public void remove() {
                this.validateIterator();
                if (this.listIterator == null) {
                    throw new NoSuchElementException();
                }
                
                this.listIterator.remove();
            }

            public void set(Object o) {
                // Replaces, in the current member, the element last returned; unlike the other
                // methods it does not call validateIterator.
                this.listIterator.set(o);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object remove(int index) {
        // Finds the member by loaded sizes as get does, then removes at the relative index.
        ArrayListModelFetch list = getListByIndex(index);
        return list.remove(convertIndexToListIndex(list, index));
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
        // Removes the first equal element from the member chosen by the element's class only.
        ArrayListModelFetch list = getListByElement(o);
        return list.remove(o);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean removeAll(Collection c) {
        // Only the member matched by the collection's first element loses elements; an empty
        // collection throws NoSuchElementException.
        ArrayListModelFetch list = getListByElement(c.iterator().next());
        return list.removeAll(c);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean retainAll(Collection c) {
        // Narrows only the matched member; all other members keep every element.
        ArrayListModelFetch list = getListByElement(c.iterator().next());
        return list.retainAll(c);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Object set(int index, Object element) {
        ArrayListModelFetch list = getListByElement(element);
        // The member is chosen by the new element's class, so the replaced element is whatever
        // sits at the relative index in that member.
        return list.set(convertIndexToListIndex(list, index), element);
    }

    public int size() {
        // Counts every member's rows, including those past a paging member's cut-off, so it can
        // exceed getSize.
        int size = 0;
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);
            size = size + list.size();
        }

        return size;
    }

    public Object[] toArray() {
        // The length comes from size() before copying, and the members' arrays are placed one
        // after another in combined order.
        Object[] result = new Object[size()];
        int pos = 0;
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);
            Object[] array = list.toArray();
            System.arraycopy(array, 0, result, pos, array.length);
            pos = pos + array.length;
        }

        return result;
    }

    public Object[] toArray(Object a[]) {
        int size = size();
        // A too-small array is replaced by a new one of the same component type. A larger array is
        // filled from the start, and slots after the last element keep their old values.
        if (a.length < size) {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        }

        int pos = 0;
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);
            Object[] array = list.toArray();
            System.arraycopy(array, 0, a, pos, array.length);
            pos = pos + array.length;
        }

        return a;
    }

    public String toString() {
        // Joins the members' strings with ", "; with no members the result is an empty string.
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < this.lists.size(); i++) {
            ArrayListModelFetch list = this.lists.get(i);

            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(list.toString());
        }
        
        return s.toString();
    }
}
